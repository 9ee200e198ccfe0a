package org.mule.modules.workday.staffing.adapters;

import org.mule.api.MuleEvent;
import org.mule.api.process.ProcessAdapter;
import org.mule.api.process.ProcessCallback;
import org.mule.api.process.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.modules.workday.staffing.StaffingModule;

/**
 * The Staffing module as a process adapter: its template runs a processor's callback on this
 * module and returns the callback's result.
 */
public class StaffingModuleProcessAdapter extends StaffingModule implements ProcessAdapter {

    public ProcessTemplate<Object, Object> getProcessTemplate() {
        return new ProcessTemplate<Object, Object>() {

            public Object execute(ProcessCallback<Object, Object> callback, MessageProcessor messageProcessor, MuleEvent event)
                throws Exception
            {
                return callback.process(StaffingModuleProcessAdapter.this);
            }

        };
    }

}
