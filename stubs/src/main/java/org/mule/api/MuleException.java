/* Stand-in for the integration runtime's API: only what this project calls. */
package org.mule.api;

/**
 * A checked failure of the runtime or of a processor.
 */
public class MuleException extends Exception {

    public MuleException(String message) {
        super(message);
    }

    public MuleException(String message, Throwable cause) {
        super(message, cause);
    }

}
