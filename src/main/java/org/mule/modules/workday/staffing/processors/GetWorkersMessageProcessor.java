/*
 * Maps four configured values (criteria, references, response filter, response group) onto one
 * getWorkers call of the staffing module per Mule event. The setters store configuration as given.
 * process evaluates and converts each value against the incoming event, using the declared generic
 * type of a matching _…Type field as the target. It then runs a callback through the module
 * object's process template, and the callback invokes getWorkers. The callback's result overwrites
 * the event payload, and errors leave as a MessagingException carrying the event.
 */
package org.mule.modules.workday.staffing.processors;

import java.util.List;
import java.util.Map;

import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.process.ProcessAdapter;
import org.mule.api.process.ProcessCallback;
import org.mule.api.process.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.config.i18n.CoreMessages;
import org.mule.modules.workday.cash.processors.AbstractMessageProcessor;
import org.mule.modules.workday.staffing.StaffingModule;
import org.mule.modules.workday.staffing.adapters.StaffingModuleProcessAdapter;

/**
 * Apart from state in the superclass, the processor holds only its configured values and the
 * type-carrier fields.
 */
public class GetWorkersMessageProcessor extends AbstractMessageProcessor<Object> implements Disposable, Initialisable, Startable, Stoppable, MessageProcessor {

    /**
     * Configurable
     */
    protected Object criteria;
    /**
     * No code assigns this field. process finds it by the literal string "_criteriaType", and a
     * rename would cause NoSuchFieldException at run time, reported as a MessagingException.
     */
    protected Map<String,Object> _criteriaType;
    /**
     * Configurable
     */
    protected Object references;
    /**
     * This makes references resolve to List<Map<String,Object>>, a list of maps rather than one
     * map.
     */
    protected List<Map<String,Object>> _referencesType;
    /**
     * Configurable
     */
    protected Object responseFilter;
    protected Map<String,Object> _responseFilterType;
    /**
     * Configurable
     */
    protected Object responseGroup;
    protected Map<String,Object> _responseGroupType;

    /**
     * The lifecycle callbacks are empty; per-event work is all inside process.
     */
    public void initialise() throws InitialisationException {
    }

    public void start() throws MuleException {
    }

    public void stop() throws MuleException {
    }

    public void dispose() {
    }

    /**
     * This delegates to the superclass, whose context process retrieves through getMuleContext.
     */
    public void setMuleContext(MuleContext context) {
        super.setMuleContext(context);
    }

    public void setFlowConstruct(FlowConstruct flowConstruct) {
        super.setFlowConstruct(flowConstruct);
    }

    /**
     * Setters store the value without evaluating it, so one configured expression can yield a
     * different value for each event.
     */
    public void setResponseFilter(Object value) {
        this.responseFilter = value;
    }

    public void setReferences(Object value) {
        this.references = value;
    }

    public void setCriteria(Object value) {
        this.criteria = value;
    }

    public void setResponseGroup(Object value) {
        this.responseGroup = value;
    }

    public MuleEvent process(final MuleEvent event)
        throws MuleException
    {
        try {
            // This is invoked for its effect before getModuleObject is read; its return value is
            // thrown away.
            findOrCreate(StaffingModuleProcessAdapter.class, false, event);
            // the _...Type fields only supply the generic target type for the transformation
            final Map<String,Object> _transformedCriteria = ((Map<String,Object> ) evaluateAndTransform(getMuleContext(), event, GetWorkersMessageProcessor.class.getDeclaredField("_criteriaType").getGenericType(), null, criteria));
            final List<Map<String,Object>> _transformedReferences = ((List<Map<String,Object>> ) evaluateAndTransform(getMuleContext(), event, GetWorkersMessageProcessor.class.getDeclaredField("_referencesType").getGenericType(), null, references));
            final Map<String,Object> _transformedResponseFilter = ((Map<String,Object> ) evaluateAndTransform(getMuleContext(), event, GetWorkersMessageProcessor.class.getDeclaredField("_responseFilterType").getGenericType(), null, responseFilter));
            final Map<String,Object> _transformedResponseGroup = ((Map<String,Object> ) evaluateAndTransform(getMuleContext(), event, GetWorkersMessageProcessor.class.getDeclaredField("_responseGroupType").getGenericType(), null, responseGroup));
            // The module object is cast to ProcessAdapter; any other type fails here and is
            // wrapped by the generic catch.
            final ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter) getModuleObject()).getProcessTemplate();
            // The resolved arguments are final locals, so the anonymous callback can capture them.
            final Object resultPayload = processTemplate.execute(new ProcessCallback<Object,Object>() {


                public List<Class> getManagedExceptions() {
                    return null;
                }

                public boolean isProtected() {
                    return false;
                }

                public Object process(Object object)
                    throws Exception
                {
                    // The argument order criteria, references, response filter, response group
                    // must line up with the parameters of getWorkers, because Java matches
                    // arguments by position.
                    return ((StaffingModule) object).getWorkers(_transformedCriteria, _transformedReferences, _transformedResponseFilter, _transformedResponseGroup);
                }

            }
            , this, event);
            // The payload is replaced by the returned value, and the original event object is
            // returned.
            overwritePayload(event, resultPayload);
            return event;
        } catch (MessagingException messagingException) {
            messagingException.setProcessedEvent(event);
            throw messagingException;
        } catch (Exception e) {
            // Other failures, such as a missing _…Type field or a failed cast, are wrapped with a
            // message naming getWorkers.
            throw new MessagingException(CoreMessages.failedToInvoke("getWorkers"), event, e);
        }
    }

}
