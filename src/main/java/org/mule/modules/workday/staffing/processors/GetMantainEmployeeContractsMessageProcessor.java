/*
 * Adapts a Mule event into a call to the staffing module's getMantainEmployeeContracts with two
 * configured values. The setters hold the values as configured. Each time process runs, it
 * resolves them against the event into the types of their _…Type fields. It then runs a callback
 * through the module object's process template and writes the returned value over the event
 * payload. Failures come back as a MessagingException tied to the event.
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
 * Each configurable value has a _…Type companion that exists only to carry the target type for the
 * transformation.
 */
public class GetMantainEmployeeContractsMessageProcessor extends AbstractMessageProcessor<Object> implements Disposable, Initialisable, Startable, Stoppable, MessageProcessor {

    /**
     * Configurable
     */
    protected Object employeeReference;
    /**
     * The employee reference is typed List<Map<String,Object>>, so it resolves to a list of maps,
     * not to one map.
     */
    protected List<Map<String,Object>> _employeeReferenceType;
    /**
     * Configurable
     */
    protected Object responseFilterType;
    /**
     * It is found by the literal name "_responseFilterTypeType". That name is the field
     * responseFilterType plus the _…Type suffix, so the string must change whenever either field
     * is renamed, or the lookup throws NoSuchFieldException.
     */
    protected Map<String,Object> _responseFilterTypeType;

    /**
     * These lifecycle methods are empty; the processor needs no setup or teardown beyond what the
     * superclass does.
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
     * This only delegates, so the superclass holds the context that getMuleContext returns in
     * process.
     */
    public void setMuleContext(MuleContext context) {
        super.setMuleContext(context);
    }

    public void setFlowConstruct(FlowConstruct flowConstruct) {
        super.setFlowConstruct(flowConstruct);
    }

    /**
     * The value is stored unevaluated, and resolution against the event happens later in process.
     */
    public void setEmployeeReference(Object value) {
        this.employeeReference = value;
    }

    public void setResponseFilterType(Object value) {
        this.responseFilterType = value;
    }

    public MuleEvent process(final MuleEvent event)
        throws MuleException
    {
        try {
            // This call is made for its effect before the module object is read; its result is
            // discarded.
            findOrCreate(StaffingModuleProcessAdapter.class, false, event);
            // the _...Type fields only supply the generic target type for the transformation
            final List<Map<String,Object>> _transformedEmployeeReference = ((List<Map<String,Object>> ) evaluateAndTransform(getMuleContext(), event, GetMantainEmployeeContractsMessageProcessor.class.getDeclaredField("_employeeReferenceType").getGenericType(), null, employeeReference));
            final Map<String,Object> _transformedResponseFilterType = ((Map<String,Object> ) evaluateAndTransform(getMuleContext(), event, GetMantainEmployeeContractsMessageProcessor.class.getDeclaredField("_responseFilterTypeType").getGenericType(), null, responseFilterType));
            // If the module object does not implement ProcessAdapter, the cast fails and the
            // generic catch wraps the failure.
            final ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter) getModuleObject()).getProcessTemplate();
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
                    // The employee reference list comes first and the response filter map second,
                    // matching the positional parameters of getMantainEmployeeContracts.
                    return ((StaffingModule) object).getMantainEmployeeContracts(_transformedEmployeeReference, _transformedResponseFilterType);
                }

            }
            , this, event);
            // The same event is returned after its payload is replaced with the callback's result.
            overwritePayload(event, resultPayload);
            return event;
        } catch (MessagingException messagingException) {
            messagingException.setProcessedEvent(event);
            throw messagingException;
        } catch (Exception e) {
            // Reflection, cast and callback failures that are not already MessagingExceptions are
            // wrapped with the operation name getMantainEmployeeContracts.
            throw new MessagingException(CoreMessages.failedToInvoke("getMantainEmployeeContracts"), event, e);
        }
    }

}
