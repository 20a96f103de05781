/*
 * Represents a group's preferences, which hold no fields: every serialization hook is empty, so
 * JSON output is "{}" and an XML root gets no children. Only the XML tag name is overridden.
 */
package com.mirafen.entities;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GroupPreferences extends BaseEntity {
	// ---------------------------------------------------------------------
	// Serialization
	// ---------------------------------------------------------------------
	@Override
	public void addJsonContent(JsonGenerator g) throws IOException {
	}

	@Override
	public void parseJsonContent(JsonNode dataNode) throws JsonParseException,
			JsonMappingException, IOException {
	}

	@Override
	public void addXMLContent(Document doc, Element dataNode) {
	}

	@Override
	public void parseXMLContent(Element root) {
	}

	@Override
	public String getXMLTagName() {
		// Returns the same tag that Group uses for its nested preferences element.
		return PREFERENCES_TAG_NAME;
	}

	// -----------------------------------------------------------------
	// XML Tag names
	// -----------------------------------------------------------------
	private static final String PREFERENCES_TAG_NAME = "Preferences";
}
