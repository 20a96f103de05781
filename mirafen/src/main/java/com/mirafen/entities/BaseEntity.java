/*
 * Gives each entity one way to become a JSON or XML string. Subclasses override the hooks: the add
 * methods write fields into a JSON object or DOM element that serialize has already opened, and
 * the parse methods read fields back from a node the caller has already parsed. serialize picks
 * the format, opens the container, calls the matching add hook and returns the text.
 */
package com.mirafen.entities;

import com.mirafen.utils.SerialFormat;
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
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.JsonMappingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BaseEntity {

	// -----------------------------------------------------------------
	// Global static members
	// -----------------------------------------------------------------
	protected static Logger log = Logger.getLogger(BaseEntity.class);

	/**
	 * One factory and one builder are made at class load and shared by every XML serialize call;
	 * if the builder fails, the RuntimeException aborts class initialization, so no entity class
	 * can be used.
	 */
	private static final DocumentBuilderFactory factory = DocumentBuilderFactory
			.newInstance();
	private static DocumentBuilder builder;
	static {
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			log.fatal("Cannot create XML builder factory due to " + e);
			throw new RuntimeException("Cannot create XML builder factory", e);
		}
	}

	private static JsonFactory jsonFactory = new JsonFactory();

	// -----------------------------------------------------------------
	// Data members
	// -----------------------------------------------------------------
	protected boolean m_isValid = true;

	// -----------------------------------------------------------------
	// Getters / Setters
	// -----------------------------------------------------------------
	@JsonIgnore
	public boolean isValid() {
		// @JsonIgnore keeps this getter out of Jackson's bean mapping; no method in these entities
		// sets the flag to false.
		return m_isValid;
	}

	// -----------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------
	public BaseEntity() {
		m_isValid = true;
	}

	// -----------------------------------------------------------------
	// Serialize / Parse functions
	// -----------------------------------------------------------------
	public void addJsonContent(JsonGenerator g) throws IOException {
	}

	/**
	 * The hooks do nothing by default, so an entity that overrides none serializes to an empty
	 * JSON object or an empty root element and ignores anything given to parse.
	 */
	public void parseJsonContent(JsonNode dataNode)
			throws JsonParseException, JsonMappingException, IOException {
	}

	public void addXMLContent(Document doc, Element dataNode) {
	}

	public void parseXMLContent(Element root) {
	}

	public String getXMLTagName() {
		return getClass().getSimpleName();
	}

	public String serialize(SerialFormat format) {
		switch (format) {
		case JSON:
			StringWriter sw = new StringWriter();
			try {
				JsonGenerator g = jsonFactory.createJsonGenerator(sw);

				// serialize writes the enclosing braces, so add hooks must write only fields;
				// close flushes buffered output into sw.
				g.writeStartObject();

				addJsonContent(g);

				g.writeEndObject();

				g.close();
			} catch (IOException e) {
				log.error("Cannot create JSON content due to " + e);
				// A write failure returns an empty string rather than partial JSON.
				return "";
			}

			return sw.toString();
		case XML:
			Document doc = builder.newDocument();
			doc.setDocumentURI("http://www.codelibrary.example/ns/entity");

			// The root is named by the fixed prefix plus the simple class name, so a Group gets a
			// root ending in ":Group" that addXMLContent then fills.
			Element root = doc.createElementNS("http://www.codelibrary.example/ns/entity",
					"s2c:" + getClass().getSimpleName());
			doc.appendChild(root);

			addXMLContent(doc, root);

			return Utils.getXMLContent(doc);
		default:
			// A null format throws NullPointerException at the switch instead of reaching here.
			return "";
		}
	}

}
