/* Stand-in for the integration runtime's API: only what this project calls. */
package org.mule.api.lifecycle;

public interface Disposable {

    void dispose();

}
