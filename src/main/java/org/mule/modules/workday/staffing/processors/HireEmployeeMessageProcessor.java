/*
 * Performs a hireEmployee call on the staffing module for each Mule event. It uses hire data, two
 * flags and comment data taken from configuration. The setters store the configured objects.
 * process resolves each against the event into the type declared by its _…Type field: maps for the
 * data and comments, and boolean for the two flags. The call runs inside a callback executed by
 * the module object's process template, and its result replaces the event payload. Failures become
 * a MessagingException tied to the event.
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
 * Each configurable value is paired with a _…Type field that tells the transformation what type to
 * produce.
 */
public class HireEmployeeMessageProcessor extends AbstractMessageProcessor<Object> implements Disposable, Initialisable, Startable, Stoppable, MessageProcessor {

    /**
     * Configurable
     */
    protected Object hireEmployeeData;
    /**
     * This field is only looked up by the name "_hireEmployeeDataType" in process, so its name and
     * that string must stay identical.
     */
    protected Map<String,Object> _hireEmployeeDataType;
    /**
     * Configurable
     */
    protected Object autoComplete;
    /**
     * The declared type is the primitive boolean, so getGenericType returns boolean.class as the
     * conversion target for autoComplete.
     */
    protected boolean _autoCompleteType;
    /**
     * Configurable
     */
    protected Object runNow;
    /**
     * Like the autoComplete flag, runNow is converted toward the primitive boolean type.
     */
    protected boolean _runNowType;
    /**
     * Configurable
     */
    protected Object commentData;
    protected Map<String,Object> _commentDataType;

    /**
     * This does nothing; the processor needs no initialisation of its own.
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
     * This forwards to the superclass, which is where getMuleContext reads the context during
     * process.
     */
    public void setMuleContext(MuleContext context) {
        super.setMuleContext(context);
    }

    public void setFlowConstruct(FlowConstruct flowConstruct) {
        super.setFlowConstruct(flowConstruct);
    }

    /**
     * The value is kept as configured and evaluated against each event only when process runs.
     */
    public void setCommentData(Object value) {
        this.commentData = value;
    }

    public void setRunNow(Object value) {
        this.runNow = value;
    }

    public void setAutoComplete(Object value) {
        this.autoComplete = value;
    }

    public void setHireEmployeeData(Object value) {
        this.hireEmployeeData = value;
    }

    public MuleEvent process(final MuleEvent event)
        throws MuleException
    {
        try {
            // It runs first for its effect; whatever it returns is not stored.
            findOrCreate(StaffingModuleProcessAdapter.class, false, event);
            // the _...Type fields only supply the generic target type for the transformation
            final Map<String,Object> _transformedHireEmployeeData = ((Map<String,Object> ) evaluateAndTransform(getMuleContext(), event, HireEmployeeMessageProcessor.class.getDeclaredField("_hireEmployeeDataType").getGenericType(), null, hireEmployeeData));
            // The conversion target is primitive boolean, but the result is cast to Boolean
            // because evaluateAndTransform returns an Object, which can only hold the boxed
            // wrapper.
            final Boolean _transformedAutoComplete = ((Boolean) evaluateAndTransform(getMuleContext(), event, HireEmployeeMessageProcessor.class.getDeclaredField("_autoCompleteType").getGenericType(), null, autoComplete));
            final Boolean _transformedRunNow = ((Boolean) evaluateAndTransform(getMuleContext(), event, HireEmployeeMessageProcessor.class.getDeclaredField("_runNowType").getGenericType(), null, runNow));
            final Map<String,Object> _transformedCommentData = ((Map<String,Object> ) evaluateAndTransform(getMuleContext(), event, HireEmployeeMessageProcessor.class.getDeclaredField("_commentDataType").getGenericType(), null, commentData));
            // The cast requires the module object to be a ProcessAdapter, and a mismatch is
            // wrapped by the generic catch.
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
                    // The arguments are passed as hire data, auto-complete flag, run-now flag,
                    // comment data, in that order, to match the positional parameters of
                    // hireEmployee.
                    return ((StaffingModule) object).hireEmployee(_transformedHireEmployeeData, _transformedAutoComplete, _transformedRunNow, _transformedCommentData);
                }

            }
            , this, event);
            // The hire result becomes the payload of the same event that is returned.
            overwritePayload(event, resultPayload);
            return event;
        } catch (MessagingException messagingException) {
            messagingException.setProcessedEvent(event);
            throw messagingException;
        } catch (Exception e) {
            // Any other exception is wrapped, with the message naming hireEmployee.
            throw new MessagingException(CoreMessages.failedToInvoke("hireEmployee"), event, e);
        }
    }

}
