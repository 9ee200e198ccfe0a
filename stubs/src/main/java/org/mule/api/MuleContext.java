/* Stand-in for the integration runtime's API: only what this project calls. */
package org.mule.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The runtime's registry, where objects are registered and looked up by type, and its expression
 * language: #[payload] is the event's payload, #[payload.a.b] walks nested maps by key.
 */
public class MuleContext {

    private final List<Object> registry = new ArrayList<Object>();

    public void registerObject(Object object) {
        registry.add(object);
    }

    /**
     * Returns the first registered object of the given type, or null when there is none.
     */
    public <T> T lookupObject(Class<T> type) {
        for (Object object: registry) {
            if (type.isInstance(object)) {
                return type.cast(object);
            }
        }
        return null;
    }

    public boolean isExpression(String value) {
        return value.startsWith("#[") && value.endsWith("]");
    }

    public Object evaluate(String expression, MuleEvent event)
        throws MuleException
    {
        String[] path = expression.substring(2, expression.length() - 1).trim().split("\\.", -1);
        if (!path[0].equals("payload")) {
            throw new MuleException("Cannot evaluate expression " + expression);
        }
        Object value = event.getPayload();
        for (int i = 1; i < path.length; i++) {
            if (!(value instanceof Map)) {
                throw new MuleException("Cannot evaluate expression " + expression + ": no map at " + path[i]);
            }
            value = ((Map<?,?>) value).get(path[i]);
        }
        return value;
    }

}
