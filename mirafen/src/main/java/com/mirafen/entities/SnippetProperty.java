package com.mirafen.entities;

import com.mirafen.utils.Utils;

import java.io.IOException;
import java.util.Locale;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A name/value pair attached to a snippet. Equality and hashing ignore snippetID.
 */
public class SnippetProperty extends BaseEntity {

	/**
	 * These limits count UTF-16 chars, as returned by String.length().
	 */
	public static final int MAX_NAME_LEN = 50;
	public static final int MAX_VALUE_LEN = 50;
	
	private static final String NAME_TAG_NAME = "Name";
	private static final String VALUE_TAG_NAME = "Value";
	private static final String SNIPPET_TAG_NAME = "SnippetID";
	
	
	private String name = "";
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	private String value = "";
	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	private long snippetID = -1;
	/**
	 * @return the snippetID
	 */
	public long getSnippetID() {
		return snippetID;
	}

	/**
	 * @param snippetID the snippetID to set
	 */
	public void setSnippetID(long snippetID) {
		this.snippetID = snippetID;
	}

	public SnippetProperty()
	{		
	}
	
	public SnippetProperty(String name, String value)
	{
		this.name = name;
		this.value = value;
	}
	
	/**
	 * Tells if a given name of a property is valid.
	 * @param name The name of the property.
	 * @return true if the name is valid, false otherwise.
	 */
	public static boolean nameIsValid(String name)
	{
		// A name of exactly 50 chars passes the check. A null name, an empty name or one of 51
		// chars fails it.
		if(!Utils.isNullOrEmpty(name) && name.length() <= MAX_NAME_LEN)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Tells if a given value of a property is valid.
	 * @param value The value of the property.
	 * @return true if the value is valid, false otherwise.
	 */
	public static boolean valueIsValid(String value)
	{
		if(!Utils.isNullOrEmpty(value) && value.length() <= MAX_VALUE_LEN)
		{
			return true;
		}
		
		return false;
	}

	@Override
	public String toString() {
		return String.format("Name=%s;Value=%s;Snippet=%d", name, value, snippetID);
	}
	
	public String ToFriendlyString(){
		return Utils.printWithQuotes(name) + "=" + Utils.printWithQuotes(value);
	}
	
	/**
	 * Like equals, the hash ignores the case of name and value, so "A"="x" and "a"="x" hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode());
		result = prime * result + ((value == null) ? 0 : value.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SnippetProperty other = (SnippetProperty) obj;
		// Names and values are compared with equalsIgnoreCase, so a property "Lang"="Java" equals
		// "lang"="JAVA".
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equalsIgnoreCase(other.name))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else
			if (!value.equalsIgnoreCase(other.value))
				return false;
		return true;
	}
	/**
	 * Converts the entity into its equivalent JSON.
	 * @param g The JsonGenerator to store the entity.
	 * @throws IOException
	 */
	public void addJsonContent(JsonGenerator g) throws IOException {
		g.writeStringField("Name", this.name);
		g.writeStringField("Value", this.value);
		g.writeNumberField("SnippetID", this.snippetID);
	}

	/**
	 * Parses the JSON object and fills the internal object from it.
	 * @param dataNode The JSON node containing the properties of the entity.
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	public void parseJsonContent(JsonNode dataNode) throws JsonParseException, JsonMappingException, IOException {
		JsonNode node = null;

		node = dataNode.get("Name");
		if(node != null)
		{
			name = node.getTextValue();
		}

		node = dataNode.get("Value");
		if(node != null)
		{
			value = node.getTextValue();
		}

		node = dataNode.get("SnippetID");
		if(node != null)
		{
			snippetID = node.getLongValue();
		}
	}

	/**
	 * Adds the data to the current XML element.
	 * @param doc The document being created.
	 * @param dataNode The element where it should be added.
	 */
	public void addXMLContent(Document doc, Element dataNode)
	{
		// In XML the name is stored as an attribute and the value as a child element.
		// parseXMLContent reads the attribute and the text of that child.
		Utils.createAndFillAttribute(doc, dataNode, NAME_TAG_NAME, name);
		Utils.createAndFillElement(doc, dataNode, VALUE_TAG_NAME, value);
	}

	/**
	 * Retrieves the properties from the XML Element and fills its corresponding objects.
	 * @param root The XML Element to be read.
	 */
	public void parseXMLContent(Element root)
	{
		// The value is the text of the Value child, or the whole text of the root when it has none.
		name = Utils.getAttribute(root, NAME_TAG_NAME);
		Node node = Utils.getNode(root, VALUE_TAG_NAME);
		value = (node != null ? node : root).getTextContent();
	}

	@Override
	public String getXMLTagName()
	{
		return "Property";
	}
	

}
