/* Stand-in for the integration runtime's API: only what this project calls. */
package org.mule.api;

/**
 * A failure while an event was being processed; it carries that event.
 */
public class MessagingException extends MuleException {

    private MuleEvent event;

    public MessagingException(String message, MuleEvent event, Throwable cause) {
        super(message, cause);
        this.event = event;
    }

    public void setProcessedEvent(MuleEvent event) {
        this.event = event;
    }

}
