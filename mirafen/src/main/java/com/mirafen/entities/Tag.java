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

/**
 * Tag text belonging to a snippet. The snippetID travels in JSON but is not written to XML.
 */
public class Tag extends BaseEntity {

	private static final String VALUE_TAG_NAME = "Value";
	private static final String SNIPPET_TAG_NAME = "SnippetID";

	private String value = "";
	public String getValue() {
		return value;
	}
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
	
	/**
	 * Returns the bare tag value, so it can be null if setValue(null) was called.
	 */
	public String toString()
	{
		return this.value;
	}


	/**
	 * Converts the entity into its equivalent JSON.
	 * @param g The JsonGenerator to store the entity.
	 * @throws IOException
	 */
	public void addJsonContent(JsonGenerator g) throws IOException {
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

		// Fields whose key is missing keep their current value.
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
		Utils.createAndFillElement(doc, dataNode, VALUE_TAG_NAME, value);
	}
	
	/**
	 * Retrieves the properties from the XML Element and fills its corresponding objects.
	 * @param root The XML Element to be read.
	 */
	public void parseXMLContent(Element root)
	{
		// Reads the text of the Value child, or the whole text of the element when it has none.
		Node node = Utils.getNode(root, VALUE_TAG_NAME);
		value = (node != null ? node : root).getTextContent();
	}
	
	@Override
	public String getXMLTagName()
	{
		return "Tag";
	}
}
