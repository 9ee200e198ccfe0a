/* Stand-in for the integration runtime's API: only what this project calls. */
package org.mule.api;

/**
 * One message going through a flow; it carries the payload.
 */
public class MuleEvent {

    private Object payload;

    public MuleEvent(Object payload) {
        this.payload = payload;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

}
