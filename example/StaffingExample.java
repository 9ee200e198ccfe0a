/*
 * The start: does the runtime's part for one job, as the runtime is not rebuilt here. It registers
 * the module, sets up the processor that the first argument names from name=value arguments,
 * runs its lifecycle around one event and prints the resulting payload as JSON.
 */
import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.processor.MessageProcessor;
import org.mule.modules.workday.cash.processors.AbstractMessageProcessor;
import org.mule.modules.workday.staffing.adapters.StaffingModuleProcessAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class StaffingExample {

    public static void main(String[] args)
        throws Exception
    {
        // Exit status 2 marks a usage error, kept apart from the 1 used for a failed invoke.
        if (args.length == 0) {
            System.err.println("usage: StaffingExample putApplicant|getApplicants|hireEmployee|getWorkers|getPositions|getMantainEmployeeContracts [name=value ...]");
            System.exit(2);
        }
        StaffingModuleProcessAdapter module = new StaffingModuleProcessAdapter();
        // Each setting can be overridden with a -D system property.
        module.setEndpoint(System.getProperty("workday.endpoint", "http://localhost:8089/"));
        module.setUser(System.getProperty("workday.user", "admin"));
        module.setPassword(System.getProperty("workday.password", "secret"));
        MuleContext context = new MuleContext();
        // Registered before the processor runs, so a lookup of the module's class in the context's
        // registry returns this configured instance.
        context.registerObject(module);

        // The first argument selects the class by name. For example, getWorkers becomes
        // org.mule.modules.workday.staffing.processors.GetWorkersMessageProcessor, and an unknown
        // name fails with ClassNotFoundException.
        Object processor = Class.forName("org.mule.modules.workday.staffing.processors." + capitalized(args[0]) + "MessageProcessor").newInstance();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // The payload starts as null unless a payload=... argument replaces it.
        MuleEvent event = new MuleEvent(null);
        for (int i = 1; i < args.length; i++) {
            // Each argument must contain '=', because otherwise indexOf returns -1 and substring
            // throws. The split is at the first '=', so a value may itself contain '='.
            String name = args[i].substring(0, args[i].indexOf('='));
            String text = args[i].substring(args[i].indexOf('=') + 1);
            // JSON for maps and lists; anything else, an expression too, is the string itself
            Object value = (text.startsWith("{") || text.startsWith("[")) ? gson.fromJson(text, Object.class) : text;
            if (name.equals("payload")) {
                event.setPayload(value);
            } else {
                // Any other name becomes a setter that takes an Object, so references becomes
                // setReferences. A name with no such setter throws NoSuchMethodException.
                processor.getClass().getMethod("set" + capitalized(name), Object.class).invoke(processor, value);
            }
        }

        ((AbstractMessageProcessor<?>) processor).setMuleContext(context);
        ((Initialisable) processor).initialise();
        ((Startable) processor).start();
        // Only a MessagingException is held back, so stop and dispose still run before the exit
        // with status 1. Any other exception leaves main before those calls.
        MessagingException error = null;
        try {
            // process returns the event to use from here on, which replaces the one passed in.
            event = ((MessageProcessor) processor).process(event);
        } catch (MessagingException e) {
            error = e;
        }
        ((Stoppable) processor).stop();
        ((Disposable) processor).dispose();
        if (error != null) {
            System.err.println(error.getMessage());
            System.err.println("Caused by: " + error.getCause());
            System.exit(1);
        }
        // The payload is usually the nested maps and lists from the module, which Gson prints as
        // indented JSON.
        System.out.println(gson.toJson(event.getPayload()));
    }

    private static String capitalized(String name) {
        // An empty name, as from an argument that starts with '=', makes charAt(0) throw.
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

}
