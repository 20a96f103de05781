/*
 * Describes a named property with a sort order, a list of allowed values and a list of
 * SnippetProperty dependencies, and converts it to and from JSON and XML. Both formats use the
 * same names for Name, Order, PossibleValues and DependsOn. XML adds a Value child for each
 * allowed value and a Property child for each dependency. Each dependency is written and read by
 * SnippetProperty's own hooks inside the container this class opens.
 */
package com.mirafen.entities;

import com.mirafen.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DefaultProperty extends BaseEntity {
	// -----------------------------------------------------------------
	// Property categories
	// -----------------------------------------------------------------
	public static String OS = "OS";
	/**
	 * These labels are public static but not final, so any code can reassign them; this class
	 * never reads them.
	 */
	public static String WindowsOS = "Windows";
	public static String MacOS = "Mac OS X";
	public static String Extension = "Extension";
	public static String Language = "Language";
	public static String NETFramework = ".NETFramework";
	public static String Framework = "Framework";
	public static String JVM = "JVM";
	public static String Browser = "Browser";
	public static String Technology = "Technology";
	public static String Architecture = "Architecture";

	public static String WindowsVersion = "Windows Version";
	public static String LinuxVersion = "Linux Version";
	public static String MacOSVersion = "MacOS Version";
	public static String AndroidVersion = "Android Version";

	public static String ChromeVersion = "Chrome Version";
	public static String IEVersion = "IE Version";
	public static String SafariVersion = "Safari Version";
	public static String OperaVersion = "Opera Version";
	public static String FirefoxVersion = "Firefox Version";

	public static String DBMS = "DBMS";
	public static String Source = "Source";

	public static String Channel = "S2CChannel";
	public static String S2CLink = "Related Snippet";
	public static String S2CNextSnippet = "Next Snippet";
	public static String S2CPrevSnippet = "Previous Snippet";

	// -----------------------------------------------------------------
	// Data members
	// -----------------------------------------------------------------
	private String name = "";
	private int order = 0;
	/**
	 * Both lists start empty, so a new instance writes empty arrays; a field is left out only
	 * after a setter stores null.
	 */
	private List<String> possibleValues = new ArrayList<String>();
	private List<SnippetProperty> dependsOn = new ArrayList<SnippetProperty>();

	// -----------------------------------------------------------------
	// Getters / Setters
	// -----------------------------------------------------------------
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public List<String> getPossibleValues() {
		// Returns the stored list itself, so changes by the caller change this entity.
		return possibleValues;
	}

	public void setPossibleValues(List<String> possibleValues) {
		this.possibleValues = possibleValues;
	}

	public List<SnippetProperty> getDependsOn() {
		return dependsOn;
	}

	public void setDependsOn(List<SnippetProperty> dependsOn) {
		this.dependsOn = dependsOn;
	}

	// -----------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------
	public String toString() {
		// Produces text such as "Name=OS;Order=2;possibleValues=...;dependsOn=...", with the list
		// parts formatted by Utils.print.
		return new StringBuilder("Name=").append(name).append(";Order=")
				.append(order).append(";").append("possibleValues=")
				.append(Utils.print(possibleValues)).append(";")
				.append("dependsOn=").append(Utils.print(dependsOn)).toString();
	}

	// ---------------------------------------------------------------------
	// Serialization
	// ---------------------------------------------------------------------
	@Override
	public void addJsonContent(JsonGenerator g) throws IOException {
		g.writeStringField("Name", name);
		g.writeNumberField("Order", order);

		// A null list leaves the key out entirely, while an empty list writes "PossibleValues":[].
		if (possibleValues != null) {
			g.writeArrayFieldStart("PossibleValues");
			for (String val : possibleValues)
				g.writeString(val);
			g.writeEndArray();
		}

		if (dependsOn != null) {
			g.writeArrayFieldStart("DependsOn");
			for (SnippetProperty prop : dependsOn) {
				// Each dependency needs its own braces because its addJsonContent, like every add
				// hook, writes only fields.
				g.writeStartObject();
				prop.addJsonContent(g);
				g.writeEndObject();
			}
			g.writeEndArray();
		}
	}

	@Override
	public void parseJsonContent(JsonNode dataNode) throws JsonParseException,
			JsonMappingException, IOException {
		// A key that is absent leaves its field at the current value, so parsing into a filled
		// instance merges rather than resets.
		JsonNode node = null;

		node = dataNode.get("Name");
		if (node != null)
			name = node.getTextValue();

		node = dataNode.get("Order");
		if (node != null)
			order = node.getIntValue();

		// Parse the list of possible values
		node = dataNode.get("PossibleValues");
		if (node != null) {
			// A fresh list replaces the old one, so values are never appended to earlier contents.
			possibleValues = new ArrayList<String>();

			// Browse the list of possible values
			Iterator<JsonNode> nodes = node.getElements();
			while (nodes.hasNext()) {
				possibleValues.add(nodes.next().getTextValue());
			}
		}

		// Parse the dependent properties
		node = dataNode.get("DependsOn");
		if (node != null) {
			dependsOn = new ArrayList<SnippetProperty>();

			// Browse all the dependencies
			Iterator<JsonNode> nodes = node.getElements();
			while (nodes.hasNext()) {
				JsonNode dependsOnNode = nodes.next();

				SnippetProperty prop = new SnippetProperty();
				prop.parseJsonContent(dependsOnNode);
				dependsOn.add(prop);
			}
		}
	}

	@Override
	public void addXMLContent(Document doc, Element dataNode) {
		Utils.createAndFillElement(doc, dataNode, NAME_TAG_NAME, name);
		// Order goes out as decimal text, e.g. 3 becomes "3"; the XML parser reads it with
		// Integer.parseInt, which throws NumberFormatException on any other text.
		Utils.createAndFillElement(doc, dataNode, ORDER_TAG_NAME, "" + order);

		if (possibleValues != null) {
			Element possValNode = Utils.createAndFillElement(doc, dataNode,
					POSSVALUES_TAG_NAME, null);
			for (String val : possibleValues)
				Utils.createAndFillElement(doc, possValNode,
						SINGLE_POSSVALUES_TAG_NAME, val);
		}

		if (dependsOn != null) {
			Element dependsOnNode = Utils.createAndFillElement(doc, dataNode,
					DEPENDSON_TAG_NAME, null);
			for (SnippetProperty prop : dependsOn) {
				// Each dependency gets its own Property element under DependsOn, and
				// SnippetProperty writes its fields into it.
				Element propNode = Utils.createAndFillElement(doc, dependsOnNode,
						SINGLE_DEPENDSON_TAG_NAME, null);
				prop.addXMLContent(doc, propNode);
				dependsOnNode.appendChild(propNode);
			}
		}
	}

	@Override
	public void parseXMLContent(Element root) {
		Node node = null;
		NodeList nodes = null;

		node = Utils.getNode(root, NAME_TAG_NAME);
		if (node != null)
			name = node.getTextContent();

		node = Utils.getNode(root, ORDER_TAG_NAME);
		if (node != null)
			order = Integer.parseInt(node.getTextContent());

		nodes = Utils.getNodes(root, POSSVALUES_TAG_NAME);
		// Every PossibleValues element found contributes its Value children to one list; two
		// wrappers holding 2 and 1 values give 3 entries.
		if (nodes != null) {
			possibleValues = new ArrayList<String>();
			for (int i = 0; i < nodes.getLength(); i++) {
				// The cast assumes Utils.getNodes returns only element nodes.
				Element possValElem = (Element) nodes.item(i);

				NodeList possValNodes = Utils.getNodes(possValElem,
						SINGLE_POSSVALUES_TAG_NAME);
				if (possValNodes != null) {
					for (int j = 0; j < possValNodes.getLength(); j++)
						possibleValues.add(possValNodes.item(j)
								.getTextContent());
				}
			}
		}

		// Parse the dependent properties
		nodes = Utils.getNodes(root, DEPENDSON_TAG_NAME);
		if (nodes != null) {
			// As with the allowed values, every DependsOn wrapper found adds its Property children
			// to one fresh list.
			dependsOn = new ArrayList<SnippetProperty>();

			// Browse all the dependencies
			for (int i = 0; i < nodes.getLength(); i++) {
				Element dependsOnValElem = (Element) nodes.item(i);

				NodeList dependsOnValNodes = Utils.getNodes(dependsOnValElem,
						SINGLE_DEPENDSON_TAG_NAME);
				if (dependsOnValNodes != null) {
					for (int j = 0; j < dependsOnValNodes.getLength(); j++) {

						SnippetProperty prop = new SnippetProperty();
						prop.parseXMLContent((Element) dependsOnValNodes
								.item(j));

						dependsOn.add(prop);
					}
				}
			}
		}
	}

	// -----------------------------------------------------------------
	// XML Tag names
	// -----------------------------------------------------------------
	private static final String NAME_TAG_NAME = "Name";
	private static final String ORDER_TAG_NAME = "Order";
	private static final String POSSVALUES_TAG_NAME = "PossibleValues";
	private static final String SINGLE_POSSVALUES_TAG_NAME = "Value";
	private static final String DEPENDSON_TAG_NAME = "DependsOn";
	private static final String SINGLE_DEPENDSON_TAG_NAME = "Property";

}
