/*
 * Turns four configured values into one call to the staffing module's getApplicants for each Mule
 * event. The setters store the configured objects as given. process resolves each of them against
 * the current event into the type declared by the matching _…Type field. It then passes a callback
 * to the process template of the module object, and that callback calls getApplicants on the
 * object the template supplies. The call's result replaces the event payload, and any failure is
 * raised as a MessagingException that carries the event.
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
 * Each configurable field is paired with a _…Type field whose declared type is what that value
 * must become before the call.
 */
public class GetApplicantsMessageProcessor extends AbstractMessageProcessor<Object> implements Disposable, Initialisable, Startable, Stoppable, MessageProcessor {

    /**
     * Configurable
     */
    protected Object employeeReference;
    /**
     * This field is never assigned or read. process looks it up by the literal name
     * "_employeeReferenceType", so renaming it makes getDeclaredField throw NoSuchFieldException,
     * which process wraps in a MessagingException.
     */
    protected Map<String,Object> _employeeReferenceType;
    /**
     * Configurable
     */
    protected Object references;
    /**
     * Its type, List<Map<String,Object>>, makes references resolve to a list of maps rather than
     * to a single map.
     */
    protected List<Map<String,Object>> _referencesType;
    /**
     * Configurable
     */
    protected Object filter;
    protected Map<String,Object> _filterType;
    /**
     * Configurable
     */
    protected Object group;
    protected Map<String,Object> _groupType;

    /**
     * The lifecycle hooks do nothing here; all the work happens inside process.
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
     * This only forwards to the superclass, whose context process reads back through
     * getMuleContext.
     */
    public void setMuleContext(MuleContext context) {
        super.setMuleContext(context);
    }

    public void setFlowConstruct(FlowConstruct flowConstruct) {
        super.setFlowConstruct(flowConstruct);
    }

    /**
     * Setters keep the value unevaluated, so an expression can resolve differently for each event
     * when process runs.
     */
    public void setReferences(Object value) {
        this.references = value;
    }

    public void setEmployeeReference(Object value) {
        this.employeeReference = value;
    }

    public void setGroup(Object value) {
        this.group = value;
    }

    public void setFilter(Object value) {
        this.filter = value;
    }

    public MuleEvent process(final MuleEvent event)
        throws MuleException
    {
        try {
            // It is called for its effect before getModuleObject is read below; its return value
            // is not kept.
            findOrCreate(StaffingModuleProcessAdapter.class, false, event);
            // the _...Type fields only supply the generic target type for the transformation
            final Map<String,Object> _transformedEmployeeReference = ((Map<String,Object> ) evaluateAndTransform(getMuleContext(), event, GetApplicantsMessageProcessor.class.getDeclaredField("_employeeReferenceType").getGenericType(), null, employeeReference));
            final List<Map<String,Object>> _transformedReferences = ((List<Map<String,Object>> ) evaluateAndTransform(getMuleContext(), event, GetApplicantsMessageProcessor.class.getDeclaredField("_referencesType").getGenericType(), null, references));
            final Map<String,Object> _transformedFilter = ((Map<String,Object> ) evaluateAndTransform(getMuleContext(), event, GetApplicantsMessageProcessor.class.getDeclaredField("_filterType").getGenericType(), null, filter));
            final Map<String,Object> _transformedGroup = ((Map<String,Object> ) evaluateAndTransform(getMuleContext(), event, GetApplicantsMessageProcessor.class.getDeclaredField("_groupType").getGenericType(), null, group));
            // The module object must implement ProcessAdapter; otherwise this cast throws
            // ClassCastException, which the generic catch wraps.
            final ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter) getModuleObject()).getProcessTemplate();
            // The transformed values are final locals so that the anonymous callback can capture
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
                    // The template supplies the object, which is cast to StaffingModule. The
                    // arguments go in the order employee reference, references, filter, group, and
                    // this order must match the parameters of getApplicants.
                    return ((StaffingModule) object).getApplicants(_transformedEmployeeReference, _transformedReferences, _transformedFilter, _transformedGroup);
                }

            }
            , this, event);
            // The template's result replaces the payload, and the same event instance is returned
            // rather than a new one.
            overwritePayload(event, resultPayload);
            return event;
        } catch (MessagingException messagingException) {
            messagingException.setProcessedEvent(event);
            throw messagingException;
        } catch (Exception e) {
            // Any other failure, including reflection lookups and casts, becomes a
            // MessagingException that names getApplicants.
            throw new MessagingException(CoreMessages.failedToInvoke("getApplicants"), event, e);
        }
    }

}
