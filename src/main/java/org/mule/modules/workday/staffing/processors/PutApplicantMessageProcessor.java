/*
 * Sends one applicant record to the staffing module's putApplicant for each Mule event, together
 * with two string identifiers. The setters record the configured values. process evaluates each
 * against the event and converts it to the declared type of its _…Type field, which is String for
 * the identifiers and a map for the applicant. It then executes a callback through the module
 * object's process template. The returned value overwrites the event payload, and failures are
 * reported as a MessagingException with the event.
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
 * Each configured value has a _…Type field whose declared type is the only thing process reads
 * from it.
 */
public class PutApplicantMessageProcessor extends AbstractMessageProcessor<Object> implements Disposable, Initialisable, Startable, Stoppable, MessageProcessor {

    /**
     * Configurable
     */
    protected Object applicantId;
    /**
     * Declaring String here makes applicantId resolve to a String. The field is found by the
     * literal name "_applicantIdType", so it must not be renamed on its own.
     */
    protected String _applicantIdType;
    /**
     * Configurable
     */
    protected Object workdayId;
    /**
     * The Workday identifier is likewise converted to a String through this field's declared type.
     */
    protected String _workdayIdType;
    /**
     * Configurable
     */
    protected Object applicant;
    protected Map<String,Object> _applicantType;

    /**
     * These lifecycle hooks are empty; configuration is only consumed inside process.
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
     * This delegates to the superclass, which supplies the context later returned by
     * getMuleContext.
     */
    public void setMuleContext(MuleContext context) {
        super.setMuleContext(context);
    }

    public void setFlowConstruct(FlowConstruct flowConstruct) {
        super.setFlowConstruct(flowConstruct);
    }

    /**
     * The value is stored as configured, so an expression is evaluated anew for each event.
     */
    public void setWorkdayId(Object value) {
        this.workdayId = value;
    }

    public void setApplicantId(Object value) {
        this.applicantId = value;
    }

    public void setApplicant(Object value) {
        this.applicant = value;
    }

    public MuleEvent process(final MuleEvent event)
        throws MuleException
    {
        try {
            // It is called for its effect before the module object is read; the return value is
            // unused.
            findOrCreate(StaffingModuleProcessAdapter.class, false, event);
            // the _...Type fields only supply the generic target type for the transformation
            final String _transformedApplicantId = ((String) evaluateAndTransform(getMuleContext(), event, PutApplicantMessageProcessor.class.getDeclaredField("_applicantIdType").getGenericType(), null, applicantId));
            final String _transformedWorkdayId = ((String) evaluateAndTransform(getMuleContext(), event, PutApplicantMessageProcessor.class.getDeclaredField("_workdayIdType").getGenericType(), null, workdayId));
            final Map<String,Object> _transformedApplicant = ((Map<String,Object> ) evaluateAndTransform(getMuleContext(), event, PutApplicantMessageProcessor.class.getDeclaredField("_applicantType").getGenericType(), null, applicant));
            // A module object that is not a ProcessAdapter makes this cast fail, and the generic
            // catch wraps the failure.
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
                    // The arguments go in the order applicant ID, Workday ID, applicant map. The
                    // two strings share a type, so swapping them would compile yet send the wrong
                    // identifiers.
                    return ((StaffingModule) object).putApplicant(_transformedApplicantId, _transformedWorkdayId, _transformedApplicant);
                }

            }
            , this, event);
            // The value returned by putApplicant replaces the payload of the event that process
            // returns.
            overwritePayload(event, resultPayload);
            return event;
        } catch (MessagingException messagingException) {
            messagingException.setProcessedEvent(event);
            throw messagingException;
        } catch (Exception e) {
            // Other failures are wrapped in a MessagingException whose message names putApplicant.
            throw new MessagingException(CoreMessages.failedToInvoke("putApplicant"), event, e);
        }
    }

}
