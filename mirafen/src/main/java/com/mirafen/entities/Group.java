/*
 * Holds a group's id, name, sharing policy and optional preferences, and writes and reads them as
 * JSON and XML. The two formats use different names: JSON has CommID and CommPreferences, while
 * XML has ID and Preferences. The policy is stored by its constant name in both formats.
 * Preferences are nested through GroupPreferences' own hooks.
 */
package com.mirafen.entities;

import com.mirafen.utils.Utils;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Group extends BaseEntity {
	// -----------------------------------------------------------------
	// Data members
	// -----------------------------------------------------------------
	private int id;
	private String name;
	private GroupPolicy policy;
	private GroupPreferences preferences;

	// -----------------------------------------------------------------
	// Getters / Setters
	// -----------------------------------------------------------------
	public Group() {
		// A new group starts with id -1 and the Personal policy; preferences stay null, so both
		// serializers omit them until set.
		id = -1;
		name = "";
		policy = GroupPolicy.Personal;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public GroupPolicy getPolicy() {
		return policy;
	}

	public void setPolicy(GroupPolicy policy) {
		this.policy = policy;
	}

	public GroupPreferences getPreferences() {
		return preferences;
	}

	public void setPreferences(GroupPreferences preferences) {
		this.preferences = preferences;
	}

	// -----------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------
	public String toString() {
		// Yields text such as "ID=7;Name=Dev;Policy=OpenSource"; preferences are not included.
		return String.format("ID=%d;Name=%s;Policy=%s", id, name,
				policy);
	}

	// ---------------------------------------------------------------------
	// Serialization
	// ---------------------------------------------------------------------
	@Override
	public void addJsonContent(JsonGenerator g) throws IOException {
		g.writeNumberField("CommID", id);
		g.writeStringField("Name", name);

		// The policy is written by constant name, not by its toInt code.
		if (policy != null)
			g.writeStringField("Policy", policy.name());

		if (preferences != null) {
			g.writeObjectFieldStart("CommPreferences");
			preferences.addJsonContent(g);
			g.writeEndObject();
		}
	}

	@Override
	public void parseJsonContent(JsonNode dataNode) throws JsonParseException,
			JsonMappingException, IOException {

		JsonNode node = null;

		node = dataNode.get("CommID");
		if (node != null)
			id = node.getIntValue();

		node = dataNode.get("Name");
		if (node != null)
			name = node.getTextValue();

		node = dataNode.get("Policy");
		if (node != null)
			policy = GroupPolicy.valueOf(node.getTextValue());

		node = dataNode.get("CommPreferences");
		if (node != null) {
			// A fresh GroupPreferences is built whenever the key is present, replacing any earlier
			// one.
			preferences = new GroupPreferences();
			preferences.parseJsonContent(node);
		}
	}

	@Override
	public void addXMLContent(Document doc, Element dataNode) {
		// The id goes out as decimal text; the parser turns it back with Integer.parseInt, e.g. -1
		// becomes "-1" and back.
		Utils.createAndFillElement(doc, dataNode, ID_TAG_NAME, "" + id);
		Utils.createAndFillElement(doc, dataNode, NAME_TAG_NAME, name);

		if (policy != null)
			Utils.createAndFillElement(doc, dataNode, POLICY_TAG_NAME,
					policy.name());

		if (preferences != null) {
			Element prefNode = Utils.createAndFillElement(doc, dataNode,
					PREFERENCES_TAG_NAME, null);
			preferences.addXMLContent(doc, prefNode);
			dataNode.appendChild(prefNode);
		}
	}

	@Override
	public void parseXMLContent(Element root) {
		Node node = null;

		node = Utils.getNode(root, ID_TAG_NAME);
		if (node != null)
			id = Integer.parseInt(node.getTextContent());

		node = Utils.getNode(root, NAME_TAG_NAME);
		if (node != null)
			name = node.getTextContent();

		node = Utils.getNode(root, POLICY_TAG_NAME);
		if (node != null)
			policy = GroupPolicy.valueOf(node.getTextContent());

		node = Utils.getNode(root, PREFERENCES_TAG_NAME);
		if (node != null) {
			preferences = new GroupPreferences();
			// The cast requires Utils.getNode to return an element node for the Preferences tag.
			preferences.parseXMLContent((Element) node);
		}
	}

	// -----------------------------------------------------------------
	// XML Tag names
	// -----------------------------------------------------------------
	private static final String ID_TAG_NAME = "ID";
	private static final String NAME_TAG_NAME = "Name";
	private static final String POLICY_TAG_NAME = "Policy";
	private static final String PREFERENCES_TAG_NAME = "Preferences";
}
