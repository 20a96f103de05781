package com.mirafen.serialize;

import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.Utils;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The class S2CRes represents the Server 2 Code Response format. Each message
 * contains at least the value of the parameters Status, ExecTime and TotNum. In
 * order to simplify serialization the Jackson library is used. For handling of
 * XML documents w3c library is used.
 * 
 */
public class S2CRes implements S2CSerializable {

    /** The log. */
    protected static Logger log = Logger.getLogger(S2CRes.class);

    /** the "Status" tag */
    public static final String STATUS_TAG_NAME = "Status";

    /** the "ExecTime" tag */
    public static final String EXECTIME_TAG_NAME = "ExecTime";

    /** the "TotNum" tag */
    public static final String TOTNUM_TAG_NAME = "TotNum";

    /** the "Data" tag */
    public static final String DATA_TAG_NAME = "Data";

    /** mapper used for JSON operations */
    protected static final ObjectMapper mapper = new ObjectMapper();

    /** factory for XML builders. */
    private static final DocumentBuilderFactory factory = DocumentBuilderFactory
            .newInstance();

    /** XML document builder. */
    private static DocumentBuilder builder;

    /** Constant which defines the result. */
    private ErrorCodes status = ErrorCodes.FAIL;

    /**
     * Defines the execution time.
     * */
    private double execTime = 0;

    /**
     * Defines the total number of results.
     * */
    private int totNum = 0;

    // initializes the builders
    static {
        // One builder is shared by every instance and every thread that builds XML content; if it
        // cannot be created, class loading fails.
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            log.fatal("Cannot create XML builder factory due to " + e);
            throw new RuntimeException("Cannot create XML builder factory", e);
        }
    }

    /**
     * Gets the status of the response.
     * 
     * @return the status of the response
     */
    public ErrorCodes getStatus() {
        return status;
    }

    /**
     * Sets the status of the response.
     * 
     * @param status
     *            the new status of the response
     */
    public void setStatus(ErrorCodes status) {
        this.status = status;
    }

    /**
     * Gets the execution time.
     * 
     * @return the execution time
     */
    public double getExecTime() {
        return execTime;
    }

    /**
     * Sets the execution time.
     * 
     * @param execTime
     *            the new execution time
     */
    public void setExecTime(double execTime) {
        this.execTime = execTime;
    }

    /**
     * Gets the total number.
     * 
     * @return the total number
     */
    public int getTotNum() {
        return totNum;
    }

    /**
     * Sets the total number.
     * 
     * @param totNum
     *            the new total number
     */
    public void setTotNum(int totNum) {
        this.totNum = totNum;
    }

    /**
     * Instantiates a new s2 c res.
     */
    public S2CRes() {

    }

    /**
     * Instantiates a new s2 c res.
     * 
     * @param execTime
     *            the execution time
     * @param res
     *            the response code of the response
     * @param totNum
     *            the total number
     */
    public S2CRes(double execTime, ErrorCodes res, int totNum) {
        // res is stored without a check, and serializing later calls name() on it, so it must not
        // be null.
        this.execTime = execTime;
        this.status = res;
        this.totNum = totNum;
    }

    @Override
    public String getJsonContent() throws IOException {
        StringWriter sw = new StringWriter();
        JsonGenerator g = new JsonFactory().createJsonGenerator(sw);

        g.writeStartObject();

        // add base properties
        g.writeNumberField(EXECTIME_TAG_NAME, execTime);
        // Keys come in the order ExecTime, TotNum, Status, then subclass fields; e.g. 0.4, 2 and
        // OK give {"ExecTime":0.4,"TotNum":2,"Status":"OK",...}.
        g.writeNumberField(TOTNUM_TAG_NAME, totNum);
        // name() writes the exact constant name, which parsing reads back with valueOf.
        g.writeStringField(STATUS_TAG_NAME, status.name());

        addJsonContent(g);

        g.writeEndObject();
        // Closing flushes the generator's buffer into sw; without it the returned string can be
        // incomplete.
        g.close();

        return sw.toString();

    }

    /**
     * Adds the json content.
     * 
     * @param g
     *            the json generator
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    protected void addJsonContent(JsonGenerator g) throws IOException {

    }

    public void parseJsonContent(JsonNode root, Class<?> clazz)
            throws JsonParseException, JsonMappingException, IOException {
        // A missing key keeps the current value, so a fresh instance stays at status FAIL,
        // execution time 0 and total 0.
        JsonNode statusNode = root.get(STATUS_TAG_NAME);
        if (statusNode != null) {
            // Matching is case-sensitive; a name that matches no constant throws
            // IllegalArgumentException.
            status = ErrorCodes.valueOf(statusNode.getTextValue());
        }

        JsonNode execTimeNode = root.get(EXECTIME_TAG_NAME);
        if (execTimeNode != null) {
            // A double such as 0.4 written by the generator reads back as the same value, which
            // the response round-trip test relies on.
            execTime = execTimeNode.getDoubleValue();
        }

        JsonNode totNumNode = root.get(TOTNUM_TAG_NAME);
        if (totNumNode != null) {
            totNum = totNumNode.getIntValue();
        }

    }

    @Override
    public String getXMLContent() {
        Document doc = builder.newDocument();
        doc.setDocumentURI("http://www.snippets.example/ns/snip");

        Element root = doc.createElementNS("http://www.snippets.example/ns/snip", "s2c:S2CResponse");
        doc.appendChild(root);

        // add base properties
        Utils.createAndFillElement(doc, root, STATUS_TAG_NAME, status.name());
        // execTime + "" gives the shortest decimal form, e.g. "0.4", which Double.parseDouble
        // turns back into the same double.
        Utils.createAndFillElement(doc, root, EXECTIME_TAG_NAME, execTime + "");
        Utils.createAndFillElement(doc, root, TOTNUM_TAG_NAME, totNum + "");

        // add extra properties from subclasses
        addXMLContent(doc, root);

        return Utils.getXMLContent(doc);
    }

    /**
     * Adds the xml content.
     * 
     * @param doc
     *            the document builder
     * @param root
     *            the root element
     */
    protected void addXMLContent(Document doc, Element root) {

    }

    public void parseXMLContent(Element root, Class<?> clazz) {
        Node statusNode = Utils.getNode(root, STATUS_TAG_NAME);
        if (statusNode != null) {
            // The text is used untrimmed, so whitespace around the name makes valueOf throw.
            status = ErrorCodes.valueOf(statusNode.getTextContent());

        }

        Node execTimeNode = Utils.getNode(root, EXECTIME_TAG_NAME);
        if (execTimeNode != null) {
            // Blank or non-numeric text throws NumberFormatException, which reaches the caller, as
            // does the parseInt below.
            execTime = Double.parseDouble(execTimeNode.getTextContent());
        }

        Node totNumNode = Utils.getNode(root, TOTNUM_TAG_NAME);
        if (totNumNode != null) {
            totNum = Integer.parseInt(totNumNode.getTextContent());
        }
    }

}
