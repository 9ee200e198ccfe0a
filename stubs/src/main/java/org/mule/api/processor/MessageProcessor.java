/* Stand-in for the integration runtime's API: only what this project calls. */
package org.mule.api.processor;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;

public interface MessageProcessor {

    MuleEvent process(MuleEvent event) throws MuleException;

}
