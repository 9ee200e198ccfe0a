package org.mule.modules.workday.cash.processors;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.construct.FlowConstruct;

/**
 * Base of the message processors: holds the context, the flow construct and the module object the
 * processor calls, and evaluates and converts the configured values for each event.
 */
public abstract class AbstractMessageProcessor<O> {

    private MuleContext muleContext;
    private FlowConstruct flowConstruct;
    /**
     * The module object, taken from the context's registry on the first event.
     */
    private O moduleObject;

    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }

    public void setFlowConstruct(FlowConstruct flowConstruct) {
        this.flowConstruct = flowConstruct;
    }

    public MuleContext getMuleContext() {
        return muleContext;
    }

    public O getModuleObject() {
        return moduleObject;
    }

    /**
     * Takes the registered module object of the given class, or creates and registers one when
     * shouldAutoCreate is set. Without either, the event cannot be processed.
     */
    protected void findOrCreate(Class<? extends O> moduleClass, boolean shouldAutoCreate, MuleEvent event)
        throws MuleException, InstantiationException, IllegalAccessException
    {
        if (moduleObject != null) {
            return;
        }
        moduleObject = muleContext.lookupObject(moduleClass);
        if (moduleObject == null) {
            if (!shouldAutoCreate) {
                throw new MuleException("Cannot find object of type " + moduleClass.getName() + " in the registry");
            }
            moduleObject = moduleClass.newInstance();
            muleContext.registerObject(moduleObject);
        }
    }

    /**
     * Evaluates the expressions in source against the event, inside lists and maps too, and
     * converts the result to the raw class of expectedType. The mime type is not used.
     */
    protected Object evaluateAndTransform(MuleContext muleContext, MuleEvent event, Type expectedType, String mimeType, Object source)
        throws MuleException
    {
        Object value = evaluate(muleContext, event, source);
        if (value == null) {
            return null;
        }
        Type rawType = (expectedType instanceof ParameterizedType) ? ((ParameterizedType) expectedType).getRawType() : expectedType;
        if ((rawType == boolean.class || rawType == Boolean.class) && value instanceof String) {
            if (((String) value).equalsIgnoreCase("true") || ((String) value).equalsIgnoreCase("false")) {
                return Boolean.valueOf((String) value);
            }
            throw new MuleException("Cannot convert \"" + value + "\" to boolean");
        }
        if (rawType == String.class) {
            return value.toString();
        }
        return value;
    }

    private Object evaluate(MuleContext muleContext, MuleEvent event, Object source)
        throws MuleException
    {
        if (source instanceof String && muleContext.isExpression((String) source)) {
            return muleContext.evaluate((String) source, event);
        }
        if (source instanceof List) {
            List<Object> list = new ArrayList<Object>();
            for (Object item: (List<?>) source) {
                list.add(evaluate(muleContext, event, item));
            }
            return list;
        }
        if (source instanceof Map) {
            Map<Object,Object> map = new LinkedHashMap<Object,Object>();
            for (Map.Entry<?,?> entry: ((Map<?,?>) source).entrySet()) {
                map.put(entry.getKey(), evaluate(muleContext, event, entry.getValue()));
            }
            return map;
        }
        return source;
    }

    protected void overwritePayload(MuleEvent event, Object payload) {
        event.setPayload(payload);
    }

}
