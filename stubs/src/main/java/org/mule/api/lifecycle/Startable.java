/* Stand-in for the integration runtime's API: only what this project calls. */
package org.mule.api.lifecycle;

import org.mule.api.MuleException;

public interface Startable {

    void start() throws MuleException;

}
