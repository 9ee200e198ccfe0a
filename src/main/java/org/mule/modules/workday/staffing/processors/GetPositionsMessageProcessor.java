/*
 * Calls the staffing module's getPositions once per Mule event with four configured values:
 * criteria, references, response filter and response group. Configuration arrives through setters
 * and is kept unevaluated. In process, each value is resolved against the event into the generic
 * type declared by its _…Type field. A callback is then executed through the module object's
 * process template. The template's result becomes the new payload of the same event, and errors
 * are surfaced as MessagingException.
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
 * The configurable fields and their _…Type partners are the processor's only state of its own; the
 * context and flow are held by the superclass.
 */
public class GetPositionsMessageProcessor extends AbstractMessageProcessor<Object> implements Disposable, Initialisable, Startable, Stoppable, MessageProcessor {

    /**
     * Configurable
     */
    protected Object criteria;
    /**
     * This field is never read or written. Its name "_criteriaType" is used as a string in
     * process, so renaming it breaks the lookup at run time and not at compile time.
     */
    protected Map<String,Object> _criteriaType;
    /**
     * Configurable
     */
    protected Object references;
    /**
     * Because this type is List<Map<String,Object>>, references resolve to a list of maps.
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
     * This does nothing; there is nothing to prepare before process is first called.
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
     * This passes the context to the superclass so that getMuleContext works during process.
     */
    public void setMuleContext(MuleContext context) {
        super.setMuleContext(context);
    }

    public void setFlowConstruct(FlowConstruct flowConstruct) {
        super.setFlowConstruct(flowConstruct);
    }

    /**
     * The value may be an expression; it is kept as given and only evaluated per event.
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
            // It runs before getModuleObject is called below; the returned object is ignored.
            findOrCreate(StaffingModuleProcessAdapter.class, false, event);
            // the _...Type fields only supply the generic target type for the transformation
            final Map<String,Object> _transformedCriteria = ((Map<String,Object> ) evaluateAndTransform(getMuleContext(), event, GetPositionsMessageProcessor.class.getDeclaredField("_criteriaType").getGenericType(), null, criteria));
            final List<Map<String,Object>> _transformedReferences = ((List<Map<String,Object>> ) evaluateAndTransform(getMuleContext(), event, GetPositionsMessageProcessor.class.getDeclaredField("_referencesType").getGenericType(), null, references));
            final Map<String,Object> _transformedResponseFilter = ((Map<String,Object> ) evaluateAndTransform(getMuleContext(), event, GetPositionsMessageProcessor.class.getDeclaredField("_responseFilterType").getGenericType(), null, responseFilter));
            final Map<String,Object> _transformedResponseGroup = ((Map<String,Object> ) evaluateAndTransform(getMuleContext(), event, GetPositionsMessageProcessor.class.getDeclaredField("_responseGroupType").getGenericType(), null, responseGroup));
            // This cast requires the module object to be a ProcessAdapter; a ClassCastException
            // here is wrapped by the generic catch.
            final ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter) getModuleObject()).getProcessTemplate();
            // The four resolved values are final so that the anonymous ProcessCallback can use
            // them.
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
                    // The template passes in the target object, which is cast to StaffingModule.
                    // The argument order is criteria, references, response filter, response group,
                    // and this order must match getPositions.
                    return ((StaffingModule) object).getPositions(_transformedCriteria, _transformedReferences, _transformedResponseFilter, _transformedResponseGroup);
                }

            }
            , this, event);
            // The result overwrites the payload, and process hands back the event it received.
            overwritePayload(event, resultPayload);
            return event;
        } catch (MessagingException messagingException) {
            messagingException.setProcessedEvent(event);
            throw messagingException;
        } catch (Exception e) {
            // All other exceptions are wrapped with a message naming getPositions and the event
            // that failed.
            throw new MessagingException(CoreMessages.failedToInvoke("getPositions"), event, e);
        }
    }

}
