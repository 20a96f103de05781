/*
 * Base request envelope that carries a numeric id and writes it out or reads it back as JSON or
 * XML. Subclasses add a Data payload through two hooks. getJsonContent writes an object with ID
 * first and then calls addJsonContent; getXMLContent builds a DOM document with a namespaced root,
 * adds an ID element, calls addXMLContent, and renders the text through Utils. The parse methods
 * set id only when an ID node exists, and subclasses call them first before reading Data. The
 * Jackson mapper, the JSON factory and one DocumentBuilder are static and shared by every
 * instance.
 */
package com.mirafen.serialize;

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
 * Serializable request content (in JSON or XML) <br>
 * It contains only ID field.
 *
 */
public class S2CRequest implements S2CSerializable {
    
    /**
     * Protected so subclasses log their own instantiation failures through it.
     */
    protected static Logger log = Logger.getLogger(S2CRequest.class);

    /**
     * These tag names are shared by the JSON field names and the XML element names.
     */
    public static final String ID_TAG_NAME = "ID";
    public static final String DATA_TAG_NAME = "Data";

    // Jackson JSON parser
    protected static final ObjectMapper mapper = new ObjectMapper();
    
    // XML parser
    private static final DocumentBuilderFactory factory = DocumentBuilderFactory
            .newInstance();
    private static DocumentBuilder builder;
    static {
        try {
            // A failure here makes class initialization fail instead of leaving builder null for
            // later calls.
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            log.fatal("Cannot create XML builder factory due to "+e);
            throw new RuntimeException("Cannot create XML builder factory", e);
        }
    }

    // JSON generator
    private static JsonFactory jsonFactory = new JsonFactory();

    /**
     * Stays 0 after the no-argument constructor until setId or a parse fills it.
     */
    private long id;

    public S2CRequest() {
    }

    public S2CRequest(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getJsonContent() throws IOException {
        StringWriter sw = new StringWriter();
        JsonGenerator g = jsonFactory.createJsonGenerator(sw);
        g.writeStartObject();
        // ID is always written before any subclass field, so id 35 begins the output as {"ID":35.
        g.writeNumberField(ID_TAG_NAME, id);
        // Subclasses write their Data field here, inside the still-open root object.
        addJsonContent(g);
        g.writeEndObject();
        // Closing flushes the generator into sw; without it the returned text could be incomplete.
        g.close();
        return sw.toString();
    }

    protected void addJsonContent(JsonGenerator g) throws IOException {
    }

    @Override
    public void parseJsonContent(JsonNode root, Class<?> cls)
            throws JsonParseException, JsonMappingException, IOException {
        JsonNode idNode = root.get(ID_TAG_NAME);
        // A missing ID node leaves the current id unchanged.
        if (idNode != null)
            id = idNode.getLongValue();
    }

    @Override
    public String getXMLContent() {
        Document doc = builder.newDocument();
        doc.setDocumentURI("http://www.codeshare.example/ns/snip");
        Element root = doc.createElementNS("http://www.codeshare.example/ns/snip",
                "s2c:S2CResponse");
        doc.appendChild(root);
        // Concatenating with "" gives the decimal text of id; for example, 35 becomes "35".
        Utils.createAndFillElement(doc, root, ID_TAG_NAME, id + "");
        // Subclass content is added after ID, under the same root element.
        addXMLContent(doc, root);
        return Utils.getXMLContent(doc);
    }

    protected void addXMLContent(Document doc, Element root) {
    }

    @Override
    public void parseXMLContent(Element root, Class<?> type) {
        Node idNode = Utils.getNode(root, ID_TAG_NAME);
        // parseLong throws NumberFormatException if the ID text is not a decimal long.
        if (idNode != null)
            id = Long.parseLong(idNode.getTextContent());
    }
}
