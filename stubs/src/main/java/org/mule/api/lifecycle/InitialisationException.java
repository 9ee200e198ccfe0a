/* Stand-in for the integration runtime's API: only what this project calls. */
package org.mule.api.lifecycle;

import org.mule.api.MuleException;

public class InitialisationException extends MuleException {

    public InitialisationException(String message) {
        super(message);
    }

}
