/*
 * Runs each Staffing processor against a local HTTP server that WorkdayStandInServer starts once
 * for the whole class. Every run gets a new context holding a StaffingModuleProcessAdapter aimed
 * at that server's port. Processors are configured with #[payload] expressions and JSON maps and
 * lists, then run through setMuleContext, initialise and process. The server keeps state across
 * calls, so a test reads back the applicants it put or hired earlier. Each test uses its own ids,
 * which keeps the tests independent of one another and of their order.
 */
package org.mule.modules.workday.staffing.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.processor.MessageProcessor;
import org.mule.modules.workday.cash.processors.AbstractMessageProcessor;
import org.mule.modules.workday.staffing.WorkdayStandInServer;
import org.mule.modules.workday.staffing.adapters.StaffingModuleProcessAdapter;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs each processor as the runtime would, against the Workday stand-in server.
 */
public class StaffingProcessorsTest {

    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which context reads back for the endpoint. The
        // user and password given here must match what context supplies for the calls meant to
        // succeed.
        server = WorkdayStandInServer.start(0, "admin", "secret");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * A new context per run means the registry holds only this module, so the processor's lookup
     * finds exactly this instance.
     */
    private static MuleContext context(String password) {
        StaffingModuleProcessAdapter module = new StaffingModuleProcessAdapter();
        module.setUser("admin");
        module.setPassword(password);
        module.setEndpoint("http://localhost:" + server.getAddress().getPort() + "/");
        MuleContext context = new MuleContext();
        context.registerObject(module);
        return context;
    }

    private static Object json(String text) {
        // Gson parses the text leniently, so unquoted keys and single quotes are accepted, and it
        // returns maps, lists and strings. Maps compare by their entries, so they equal the
        // module's LinkedHashMap results.
        return new Gson().fromJson(text, Object.class);
    }

    /**
     * Gives the processor its context, initialises it and processes one event with the payload.
     */
    private static Object run(MessageProcessor processor, MuleContext context, Object payload) throws Exception {
        ((AbstractMessageProcessor<?>) processor).setMuleContext(context);
        ((Initialisable) processor).initialise();
        // Only the context, initialise and process are used here; start, stop and dispose are not
        // called.
        return processor.process(new MuleEvent(payload)).getPayload();
    }

    private static MessagingException failure(MessageProcessor processor, MuleContext context, String operation) throws Exception {
        try {
            // A null payload is enough because each failing case fails before any expression needs
            // the payload.
            run(processor, context, null);
        } catch (MessagingException e) {
            assertEquals("Failed to invoke " + operation, e.getMessage());
            return e;
        }
        // fail throws an AssertionError, so the return below is reached only in the catch above.
        fail(operation + " did not fail");
        return null;
    }

    private static Object at(Object value, String path) {
        // Walks nested maps by key; a list at any step throws ClassCastException, so callers must
        // index into lists themselves.
        for (String name: path.split("\\.")) {
            value = ((Map<?,?>) value).get(name);
        }
        return value;
    }

    private static Object putApplicant(String id, String name) throws Exception {
        PutApplicantMessageProcessor processor = new PutApplicantMessageProcessor();
        // Both the id and the First_Name, which sits inside a nested JSON map, are expressions
        // evaluated against the payload map.
        processor.setApplicantId("#[payload.id]");
        processor.setApplicant(json("{Personal_Data: {First_Name: '#[payload.name]'}}"));
        return run(processor, context("secret"), json("{id: '" + id + "', name: '" + name + "'}"));
    }

    private static Object hire(String applicantId, String employeeId, String positionId) throws Exception {
        putApplicant(applicantId, "Hired");
        HireEmployeeMessageProcessor processor = new HireEmployeeMessageProcessor();
        // Applicant_ID takes the payload, which is the applicantId string. Contract_ID is derived
        // from the employee id, so E-con gives C-E-con for the contracts test.
        processor.setHireEmployeeData(json("{Applicant_Reference: {Applicant_ID: '#[payload]'}, Employee_ID: '" + employeeId
            + "', Position_Reference: {Position_ID: '" + positionId + "'}, Hire_Date: '2026-12-01', Employee_Contract_Data: {Contract_ID: 'C-" + employeeId + "'}}"));
        // A string that is accepted case-insensitively as a boolean; the getWorkers test reads it
        // back as true.
        processor.setAutoComplete("TRUE");
        processor.setRunNow(Boolean.FALSE);
        processor.setCommentData(json("{Comment: 'welcome'}"));
        return run(processor, context("secret"), applicantId);
    }

    @Test
    public void putApplicantIsReadBack() throws Exception {
        PutApplicantMessageProcessor processor = new PutApplicantMessageProcessor();
        processor.setApplicantId("#[payload.id]");
        // WID is passed as an Integer, but the response echoes it as the text 1001, since every
        // leaf comes back as a string.
        processor.setWorkdayId(Integer.valueOf(1001));
        processor.setApplicant(json("{Personal_Data: {First_Name: '#[payload.name]'}}"));
        Object result = run(processor, context("secret"), json("{id: 'A-put', name: 'Ann'}"));
        assertEquals(json("{Applicant_Reference: {Applicant_ID: 'A-put', WID: '1001'}}"), result);

        GetApplicantsMessageProcessor get = new GetApplicantsMessageProcessor();
        // The expression sits inside a map inside a list, which is evaluated at every level.
        get.setReferences(json("[{Applicant_ID: '#[payload]'}]"));
        Object applicant = at(run(get, context("secret"), "A-put"), "Response_Data.Applicant");
        assertEquals(json("{Applicant_Reference: {Applicant_ID: 'A-put', WID: '1001'}, Applicant_Data: {Personal_Data: {First_Name: 'Ann'}}}"), applicant);
    }

    @Test
    public void getApplicantsEchoesFilterAndGroup() throws Exception {
        putApplicant("A-get1", "Bob");
        putApplicant("A-get2", "Cid");
        GetApplicantsMessageProcessor processor = new GetApplicantsMessageProcessor();
        processor.setReferences(json("[{Applicant_ID: 'A-get1'}, {Applicant_ID: 'A-get2'}]"));
        processor.setFilter(json("{Page: '#[payload.page]'}"));
        processor.setGroup(json("{Include_Personal_Data: 'true'}"));
        Object result = run(processor, context("secret"), json("{page: '1'}"));
        // Total_Results comes back as the text 2, not as a number.
        assertEquals("2", at(result, "Response_Results.Total_Results"));
        // Two Applicant elements in the response become a list, so at cannot walk through it;
        // index 1 is the second reference, A-get2.
        assertEquals("Cid", at(((List<?>) at(result, "Response_Data.Applicant")).get(1), "Applicant_Data.Personal_Data.First_Name"));
        assertEquals(json("{Page: '1'}"), at(result, "Response_Filter"));
        assertEquals(json("{Include_Personal_Data: 'true'}"), at(result, "Response_Group"));
    }

    @Test
    public void hireEmployeeCompletesTheEvent() throws Exception {
        assertEquals(json("{Employee_Reference: {Employee_ID: 'E-hire'}, Event_Status: 'Successfully Completed'}"), hire("A-hire", "E-hire", "P-hire"));

        GetApplicantsMessageProcessor get = new GetApplicantsMessageProcessor();
        get.setEmployeeReference(json("{Employee_ID: 'E-hire'}"));
        // Only one applicant matches the employee reference, so Applicant is a single map and the
        // dotted path reaches through it.
        assertEquals("A-hire", at(run(get, context("secret"), null), "Response_Data.Applicant.Applicant_Reference.Applicant_ID"));
    }

    @Test
    public void getWorkersMatchesReferencesAndCriteria() throws Exception {
        hire("A-work", "E-work", "P-work");
        GetWorkersMessageProcessor processor = new GetWorkersMessageProcessor();
        processor.setReferences(json("[{Employee_ID: '#[payload]'}]"));
        processor.setCriteria(json("{Position_ID: 'P-work'}"));
        Object worker = at(run(processor, context("secret"), "E-work"), "Response_Data.Worker");
        assertEquals("E-work", at(worker, "Worker_Reference.Employee_ID"));
        assertEquals("A-work", at(worker, "Worker_Data.Applicant_ID"));
        assertEquals("Hired", at(worker, "Worker_Data.Applicant_Data.Personal_Data.First_Name"));
        // TRUE arrives as the text true, and Boolean.FALSE as false.
        assertEquals(json("{Auto_Complete: 'true', Run_Now: 'false', Comment_Data: {Comment: 'welcome'}}"), at(worker, "Worker_Data.Business_Process_Parameters"));
    }

    @Test
    public void getPositionsOfHiredWorkers() throws Exception {
        hire("A-pos", "E-pos", "P-pos");
        GetPositionsMessageProcessor processor = new GetPositionsMessageProcessor();
        processor.setReferences(json("[{Position_ID: '#[payload]'}]"));
        Object result = run(processor, context("secret"), "P-pos");
        assertEquals(json("{Position_Reference: {Position_ID: 'P-pos'}, Position_Data: {Employee_ID: 'E-pos', Hire_Date: '2026-12-01'}}"), at(result, "Response_Data.Position"));
    }

    @Test
    public void getEmployeeContractsOfAWorker() throws Exception {
        hire("A-con", "E-con", "P-con");
        GetMantainEmployeeContractsMessageProcessor processor = new GetMantainEmployeeContractsMessageProcessor();
        processor.setEmployeeReference(json("[{Employee_ID: '#[payload]'}]"));
        Object result = run(processor, context("secret"), "E-con");
        assertEquals(json("{Employee_Reference: {Employee_ID: 'E-con'}, Employee_Contract_Data: {Contract_ID: 'C-E-con'}}"), at(result, "Response_Data.Employee_Contract"));
    }

    @Test
    public void failuresAreReportedAsFailedInvokeOfTheOperation() throws Exception {
        // An empty context has no module registered, so the failure's cause names the adapter
        // class it could not find.
        MessagingException noModule = failure(new GetPositionsMessageProcessor(), new MuleContext(), "getPositions");
        assertTrue(noModule.getCause().getMessage().contains(StaffingModuleProcessAdapter.class.getName()));

        HireEmployeeMessageProcessor hire = new HireEmployeeMessageProcessor();
        // The failure comes from converting maybe to a boolean, which happens before any request
        // is sent.
        hire.setAutoComplete("maybe");
        // a hire that reached the server would fail on the missing applicant instead
        assertTrue(failure(hire, context("secret"), "hireEmployee").getCause().getMessage().contains("maybe"));

        GetWorkersMessageProcessor workers = new GetWorkersMessageProcessor();
        // A plain string where a list of references is expected makes the cause a
        // ClassCastException.
        workers.setReferences("E-1");
        assertTrue(failure(workers, context("secret"), "getWorkers").getCause() instanceof ClassCastException);

        PutApplicantMessageProcessor put = new PutApplicantMessageProcessor();
        put.setApplicantId("A-fault");
        // A wrong password makes the server answer with a fault, whose faultstring call throws as
        // the cause's message.
        assertEquals("Invalid username or password", failure(put, context("wrong"), "putApplicant").getCause().getMessage());
    }

}
