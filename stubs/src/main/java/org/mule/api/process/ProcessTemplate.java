/* Stand-in for the integration runtime's API: only what this project calls. */
package org.mule.api.process;

import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;

public interface ProcessTemplate<P, O> {

    P execute(ProcessCallback<P, O> callback, MessageProcessor messageProcessor, MuleEvent event) throws Exception;

}
