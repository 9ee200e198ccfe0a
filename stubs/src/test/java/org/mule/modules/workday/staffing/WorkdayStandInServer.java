/*
 * Stand-in for the Workday Staffing web service: a small SOAP server on the JDK's HTTP server that
 * keeps applicants and workers in memory and answers the module's six requests.
 */
package org.mule.modules.workday.staffing;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class WorkdayStandInServer implements HttpHandler {

    /**
     * A request that Workday refuses, answered with a fault.
     */
    static class Fault extends Exception {
        Fault(String message) {
            super(message);
        }
    }

    private final String user;
    private final String password;
    /**
     * Applicants and workers live only in these two maps, so each server starts empty and loses
     * everything it was sent when it stops, unlike Workday, which keeps a tenant's data between
     * sessions.
     */
    private final Map<String,Map<String,Object>> applicants = new LinkedHashMap<String,Map<String,Object>>();
    private final Map<String,Map<String,Object>> workers = new LinkedHashMap<String,Map<String,Object>>();

    public WorkdayStandInServer(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * Starts a server on the port (0: any free one) of this machine.
     */
    public static HttpServer start(int port, String user, String password)
        throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // The one handler answers on every path, so the tenant and service parts of a Workday
        // endpoint URL are ignored here, unlike Workday, which serves each tenant's Staffing
        // service at its own path.
        server.createContext("/", new WorkdayStandInServer(user, password));
        server.start();
        return server;
    }

    public static void main(String[] args)
        throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, args.length > 1 ? args[1] : "admin", args.length > 2 ? args[2] : "secret");
        System.out.println("Workday stand-in listening on http://localhost:" + port + "/");
    }

    public void handle(HttpExchange exchange)
        throws IOException
    {
        int status = 200;
        Document answer;
        try {
            Document document;
            try {
                document = StaffingModule.read(exchange.getRequestBody());
            } catch (Exception e) {
                throw new Fault("Malformed request: " + e.getMessage());
            }
            Element token = StaffingModule.firstElement(StaffingModule.firstElement(StaffingModule.firstElement(document.getDocumentElement(), "Header"), "Security"), "UsernameToken");
            if (!user.equals(StaffingModule.firstElement(token, "Username").getTextContent()) || !password.equals(StaffingModule.firstElement(token, "Password").getTextContent())) {
                throw new Fault("Invalid username or password");
            }
            Element request = StaffingModule.firstElement(StaffingModule.firstElement(document.getDocumentElement(), "Body"), null);
            Map<String,Object> fields = map(StaffingModule.toValue(request));
            answer = envelope(StaffingModule.BSVC, "wd:" + request.getLocalName().replace("_Request", "_Response"), answer(request.getLocalName(), fields));
        } catch (Fault fault) {
            status = 500;
            answer = envelope(StaffingModule.SOAP, "soapenv:Fault", StaffingModule.entries("faultcode", "soapenv:Client", "faultstring", fault.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, 0);
        try {
            StaffingModule.write(answer, exchange.getResponseBody());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Document envelope(String namespace, String name, Map<String,Object> content) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element envelope = (Element) document.appendChild(document.createElementNS(StaffingModule.SOAP, "soapenv:Envelope"));
            Element body = (Element) envelope.appendChild(document.createElementNS(StaffingModule.SOAP, "soapenv:Body"));
            StaffingModule.append(body, namespace, name, content);
            return document;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String,Object> answer(String request, Map<String,Object> fields)
        throws Fault
    {
        if (request.equals("Put_Applicant_Request")) {
            return putApplicant(fields);
        } else if (request.equals("Hire_Employee_Request")) {
            return hireEmployee(fields);
        } else if (request.equals("Get_Applicants_Request")) {
            return getApplicants(fields);
        } else if (request.equals("Get_Workers_Request")) {
            Map<String,Map<String,Object>> items = select(workers, ids(fields, "Worker_Reference", "Employee_ID"), map(fields.get("Request_Criteria")));
            return response(fields, "Worker", items("Worker_Reference", "Employee_ID", "Worker_Data", items));
        } else if (request.equals("Get_Positions_Request")) {
            Map<String,Map<String,Object>> positions = new LinkedHashMap<String,Map<String,Object>>();
            for (Map<String,Object> worker: workers.values()) {
                if (worker.get("Position_ID") != null) {
                    positions.put((String) worker.get("Position_ID"), StaffingModule.entries("Employee_ID", worker.get("Employee_ID"), "Hire_Date", worker.get("Hire_Date")));
                }
            }
            Map<String,Map<String,Object>> items = select(positions, ids(fields, "Position_Reference", "Position_ID"), map(fields.get("Request_Criteria")));
            return response(fields, "Position", items("Position_Reference", "Position_ID", "Position_Data", items));
        } else if (request.equals("Get_Employee_Contracts_Request")) {
            Map<String,Map<String,Object>> items = new LinkedHashMap<String,Map<String,Object>>();
            for (String id: ids(fields, "Employee_Reference", "Employee_ID")) {
                if (!workers.containsKey(id)) {
                    throw new Fault("No worker with Employee_ID " + id);
                }
                items.put(id, map(workers.get(id).get("Employee_Contract_Data")));
            }
            return response(fields, "Employee_Contract", items("Employee_Reference", "Employee_ID", "Employee_Contract_Data", items));
        }
        throw new Fault("Unknown request element " + request);
    }

    private Map<String,Object> putApplicant(Map<String,Object> fields)
        throws Fault
    {
        Map<String,Object> reference = map(fields.get("Applicant_Reference"));
        String id = (String) reference.get("Applicant_ID");
        if (id == null || id.isEmpty()) {
            throw new Fault("Applicant_ID is required");
        }
        Map<String,Object> stored = StaffingModule.entries("Applicant_ID", id, "WID", reference.get("WID") != null ? reference.get("WID") : UUID.randomUUID().toString());
        applicants.put(id, StaffingModule.entries("Applicant_Reference", stored, "Applicant_Data", fields.get("Applicant_Data")));
        return StaffingModule.entries("Applicant_Reference", stored);
    }

    private Map<String,Object> getApplicants(Map<String,Object> fields) {
        List<String> ids = ids(fields, "Applicant_Reference", "Applicant_ID");
        Object employeeId = path(fields, "Request_Criteria", "Employee_Reference", "Employee_ID");
        if (employeeId != null) {
            Map<String,Object> worker = workers.get(employeeId);
            List<String> hired = worker == null ? Collections.<String>emptyList() : Collections.singletonList((String) worker.get("Applicant_ID"));
            if (ids.isEmpty()) {
                ids = hired;
            } else {
                ids.retainAll(hired);
            }
        }
        return response(fields, "Applicant", new ArrayList<Map<String,Object>>(select(applicants, ids, null).values()));
    }

    private Map<String,Object> hireEmployee(Map<String,Object> fields)
        throws Fault
    {
        Map<String,Object> data = map(fields.get("Hire_Employee_Data"));
        Object applicantId = path(data, "Applicant_Reference", "Applicant_ID");
        Map<String,Object> applicant = applicants.get(applicantId);
        if (applicant == null) {
            throw new Fault("No applicant with Applicant_ID " + applicantId);
        }
        Object employeeId = data.get("Employee_ID") != null ? data.get("Employee_ID") : UUID.randomUUID().toString();
        workers.put((String) employeeId, StaffingModule.entries("Employee_ID", employeeId, "Applicant_ID", applicantId,
            "Position_ID", path(data, "Position_Reference", "Position_ID"), "Hire_Date", data.get("Hire_Date"),
            "Employee_Contract_Data", data.get("Employee_Contract_Data"), "Applicant_Data", applicant.get("Applicant_Data"),
            "Business_Process_Parameters", fields.get("Business_Process_Parameters")));
        return StaffingModule.entries("Employee_Reference", StaffingModule.entries("Employee_ID", employeeId),
            "Event_Status", "true".equals(path(fields, "Business_Process_Parameters", "Auto_Complete")) ? "Successfully Completed" : "In Progress");
    }

    /**
     * The items named by ids (all when none are named) whose values equal every criteria entry.
     */
    private static Map<String,Map<String,Object>> select(Map<String,Map<String,Object>> all, List<String> ids, Map<String,Object> criteria) {
        Map<String,Map<String,Object>> selected = new LinkedHashMap<String,Map<String,Object>>();
        for (String id: ids.isEmpty() ? new ArrayList<String>(all.keySet()) : ids) {
            Map<String,Object> item = all.get(id);
            if (item != null && (criteria == null || matches(item, criteria))) {
                selected.put(id, item);
            }
        }
        return selected;
    }

    private static boolean matches(Map<String,Object> item, Map<String,Object> criteria) {
        for (Map.Entry<String,Object> entry: criteria.entrySet()) {
            if (!entry.getValue().equals(item.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * One item per entry of items, holding its reference and its data.
     */
    private static List<Map<String,Object>> items(String referenceName, String idName, String dataName, Map<String,Map<String,Object>> items) {
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        for (Map.Entry<String,Map<String,Object>> item: items.entrySet()) {
            list.add(StaffingModule.entries(referenceName, StaffingModule.entries(idName, item.getKey()), dataName, item.getValue()));
        }
        return list;
    }

    /**
     * A Get_ answer: the echoed filter and group, the count, and one element per item.
     */
    private static Map<String,Object> response(Map<String,Object> fields, String itemName, List<Map<String,Object>> list) {
        // Response_Results holds only Total_Results and every match comes back at once, unlike
        // Workday, which also returns Total_Pages, Page_Results and Page and splits large results
        // into pages.
        return StaffingModule.entries("Response_Filter", fields.get("Response_Filter"), "Response_Group", fields.get("Response_Group"),
            "Response_Results", StaffingModule.entries("Total_Results", list.size()), "Response_Data", StaffingModule.entries(itemName, list));
    }

    /**
     * The ids named by Request_References/referenceName/idName, one reference or several.
     */
    private static List<String> ids(Map<String,Object> fields, String referenceName, String idName) {
        Object references = path(fields, "Request_References", referenceName);
        List<String> ids = new ArrayList<String>();
        for (Object reference: references instanceof List ? (List<?>) references : Collections.singletonList(references)) {
            Object id = map(reference).get(idName);
            if (id != null) {
                ids.add((String) id);
            }
        }
        return ids;
    }

    private static Object path(Object value, String... names) {
        for (String name: names) {
            value = map(value).get(name);
        }
        return value;
    }

    /**
     * The value as a map; anything else, such as an empty element's text, as an empty map.
     */
    @SuppressWarnings("unchecked")
    private static Map<String,Object> map(Object value) {
        return value instanceof Map ? (Map<String,Object>) value : new LinkedHashMap<String,Object>();
    }

}
