/*
 * Builds a SOAP envelope for each Workday Staffing operation and posts it over HTTP to the
 * endpoint. The header holds a WS-Security UsernameToken with the user and password, and the body
 * holds the request map under a bsvc element named after the request. Each public operation builds
 * its request with entries, so parameters that are null or empty produce no element. append turns
 * maps and lists into XML elements, and toValue turns the parsed response back into nested maps,
 * lists and strings. The three setters must be called before any operation, because call reads the
 * fields on every request.
 */
package org.mule.modules.workday.staffing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Client of the Workday Staffing web service. Each operation posts one SOAP request to the
 * endpoint, signed with the user and password, and returns the response element as a map.
 */
public class StaffingModule {

    /**
     * Prefixes pair with these namespaces where elements are created, and append reuses a parent's
     * prefix for its children. So Username becomes wsse:Username and every request child gets the
     * bsvc prefix.
     */
    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String BSVC = "urn:com.workday/bsvc";

    private String user;
    private String password;
    private String endpoint;

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public Map<String,Object> putApplicant(String applicantId, String workdayId, Map<String,Object> applicant)
        throws Exception
    {
        // If both ids are null the inner map is empty, and the outer entries drops
        // Applicant_Reference. For example, an applicantId of A-put and a WID of 1001 give
        // Applicant_ID and WID elements whose text is A-put and 1001.
        return call("Put_Applicant_Request", entries("Applicant_Reference", entries("Applicant_ID", applicantId, "WID", workdayId), "Applicant_Data", applicant));
    }

    public Map<String,Object> getApplicants(Map<String,Object> employeeReference, List<Map<String,Object>> references, Map<String,Object> filter, Map<String,Object> group)
        throws Exception
    {
        // Each map in references becomes its own Applicant_Reference element under
        // Request_References. The single employeeReference map is wrapped in Request_Criteria.
        return call("Get_Applicants_Request", entries("Request_References", entries("Applicant_Reference", references), "Request_Criteria", entries("Employee_Reference", employeeReference), "Response_Filter", filter, "Response_Group", group));
    }

    public Map<String,Object> hireEmployee(Map<String,Object> hireEmployeeData, Boolean autoComplete, Boolean runNow, Map<String,Object> commentData)
        throws Exception
    {
        // Boolean values are written as their toString text, so autoComplete TRUE is sent as true.
        return call("Hire_Employee_Request", entries("Business_Process_Parameters", entries("Auto_Complete", autoComplete, "Run_Now", runNow, "Comment_Data", commentData), "Hire_Employee_Data", hireEmployeeData));
    }

    public Map<String,Object> getWorkers(Map<String,Object> criteria, List<Map<String,Object>> references, Map<String,Object> responseFilter, Map<String,Object> responseGroup)
        throws Exception
    {
        // An empty references list yields an empty map, so Request_References is left out
        // entirely.
        return call("Get_Workers_Request", entries("Request_References", entries("Worker_Reference", references), "Request_Criteria", criteria, "Response_Filter", responseFilter, "Response_Group", responseGroup));
    }

    public Map<String,Object> getPositions(Map<String,Object> criteria, List<Map<String,Object>> references, Map<String,Object> responseFilter, Map<String,Object> responseGroup)
        throws Exception
    {
        return call("Get_Positions_Request", entries("Request_References", entries("Position_Reference", references), "Request_Criteria", criteria, "Response_Filter", responseFilter, "Response_Group", responseGroup));
    }

    public Map<String,Object> getMantainEmployeeContracts(List<Map<String,Object>> employeeReference, Map<String,Object> responseFilterType)
        throws Exception
    {
        // Each map in the list becomes a separate Employee_Reference element.
        return call("Get_Employee_Contracts_Request", entries("Request_References", entries("Employee_Reference", employeeReference), "Response_Filter", responseFilterType));
    }

    /**
     * A map of the given names and values in order, leaving out the empty values.
     */
    static Map<String,Object> entries(Object... namesAndValues) {
        // Arguments alternate between a String name and its value; an odd count makes
        // namesAndValues[i + 1] throw. Because inner calls are evaluated first, a nested entries
        // call that drops all its values returns an empty map, which the enclosing call drops as
        // well. For example, entries("A", null, "B", emptyMap, "C", "x") gives {C=x}.
        Map<String,Object> map = new LinkedHashMap<String,Object>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            if (value != null && !(value instanceof Map && ((Map<?,?>) value).isEmpty()) && !(value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                map.put((String) namesAndValues[i], value);
            }
        }
        return map;
    }

    /**
     * Posts the request and returns the body's first element as a map; a fault is thrown with its
     * faultstring.
     */
    @SuppressWarnings("unchecked")
    private Map<String,Object> call(String requestName, Map<String,Object> request)
        throws Exception
    {
        // A builder that is not namespace-aware is enough here, because every element is created
        // with createElementNS.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element envelope = (Element) document.appendChild(document.createElementNS(SOAP, "soapenv:Envelope"));
        Element header = (Element) envelope.appendChild(document.createElementNS(SOAP, "soapenv:Header"));
        Element security = (Element) header.appendChild(document.createElementNS(WSSE, "wsse:Security"));
        Element token = (Element) security.appendChild(document.createElementNS(WSSE, "wsse:UsernameToken"));
        // These have no namespace argument, so they inherit wsse and its prefix from the token
        // element.
        append(token, "Username", user);
        append(token, "Password", password);
        Element body = (Element) envelope.appendChild(document.createElementNS(SOAP, "soapenv:Body"));
        // With the bsvc prefix on the request element, every nested element that append creates
        // from the map also gets bsvc.
        append(body, BSVC, "bsvc:" + requestName, request);

        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        // write closes the output stream, which completes the request body before the response
        // code is read.
        write(document, connection.getOutputStream());
        // Only status 500 is read as a SOAP fault. For other error codes getInputStream throws an
        // IOException without parsing the body.
        boolean fault = connection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR;
        InputStream in = fault ? connection.getErrorStream() : connection.getInputStream();
        Object response;
        try {
            // Body is matched by local name, which is available because read parses with
            // namespaces. Its first child element, such as the operation's response element, is
            // converted, and that element's own name is not kept.
            response = toValue(firstElement(firstElement(read(in).getDocumentElement(), "Body"), null));
        } finally {
            in.close();
        }
        if (fault) {
            // The fault element converts to a map, and its faultstring text becomes the exception
            // message, for example the rejection of a wrong password. If faultstring is absent,
            // String.valueOf gives "null".
            throw new IOException(String.valueOf(((Map<String,Object>) response).get("faultstring")));
        }
        return (Map<String,Object>) response;
    }

    static Document read(InputStream in)
        throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getLocalName returns null for parsed nodes, and
        // firstElement and toValue match names by local name.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }

    static void write(Document document, OutputStream out)
        throws Exception
    {
        try {
            // Serializes the DOM with an identity transformer.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        } finally {
            out.close();
        }
    }

    /**
     * The first child element of parent with the given local name, or of any name when it is null.
     */
    static Element firstElement(Element parent, String localName) {
        // Text and whitespace nodes between elements are skipped; only Element nodes can match.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * Appends value under parent as an element of parent's namespace and prefix.
     */
    static void append(Element parent, String name, Object value) {
        // A parent without a prefix gives an unqualified child name, still in the parent's
        // namespace.
        String prefix = parent.getPrefix() == null ? "" : parent.getPrefix() + ":";
        append(parent, parent.getNamespaceURI(), prefix + name, value);
    }

    /**
     * A map gives one child element per entry, a list one element per item under the same name,
     * null nothing, anything else its text.
     */
    static void append(Element parent, String namespace, String qualifiedName, Object value) {
        if (value == null) {
            return;
        }
        // Each list item is appended under the same name, so a list of two maps gives two sibling
        // elements; a nested list is flattened the same way.
        if (value instanceof List) {
            for (Object item: (List<?>) value) {
                append(parent, namespace, qualifiedName, item);
            }
            return;
        }
        Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(namespace, qualifiedName));
        if (value instanceof Map) {
            for (Map.Entry<?,?> entry: ((Map<?,?>) value).entrySet()) {
                // Map keys become element names through String.valueOf, and a null entry value
                // adds no element.
                append(element, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else {
            // Any value that is not a list or map is written as toString text; for example,
            // Integer 1001 becomes 1001.
            element.setTextContent(value.toString());
        }
    }

    /**
     * An element with child elements is a map by local name, a repeated name giving a list; one
     * without is its text.
     */
    @SuppressWarnings("unchecked")
    static Object toValue(Element element) {
        // A leaf element becomes its text, which is an empty string for an empty element. An
        // element that has child elements loses any text mixed between them.
        if (firstElement(element, null) == null) {
            return element.getTextContent();
        }
        Map<String,Object> map = new LinkedHashMap<String,Object>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Object value = toValue((Element) node);
                // toValue only returns a String or a Map, never null or a List, so a List under a
                // key can only come from a repeated name. The first occurrence is stored directly;
                // the second wraps both values in a list, and any later one is appended. For
                // example, two Applicant children give a list of two maps.
                Object previous = map.get(node.getLocalName());
                if (previous == null) {
                    map.put(node.getLocalName(), value);
                } else if (previous instanceof List) {
                    ((List<Object>) previous).add(value);
                } else {
                    List<Object> list = new ArrayList<Object>();
                    list.add(previous);
                    list.add(value);
                    map.put(node.getLocalName(), list);
                }
            }
        }
        return map;
    }

}
