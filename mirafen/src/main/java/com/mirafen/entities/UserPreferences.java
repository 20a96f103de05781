package com.mirafen.entities;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds no fields yet. All four serialization methods write nothing and read nothing, so the
 * Preferences element or object is always empty, and a user's preferences round-trip only as their
 * presence or absence.
 */
public class UserPreferences extends BaseEntity {


	/**
	 * Converts the entity into its equivalent JSON.
	 * @param g The JsonGenerator to store the entity.
	 * @throws IOException
	 */
	public void addJsonContent(JsonGenerator g) throws IOException {
		
	}

	/**
	 * Parses the JSON object and fills the internal object from it.
	 * @param dataNode The JSON node containing the properties of the entity.
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	public void parseJsonContent(JsonNode dataNode) throws JsonParseException, JsonMappingException, IOException {
		
	}
	
	/**
	 * Adds the data to the current XML element.
	 * @param doc The document being created.
	 * @param dataNode The element where it should be added.
	 */
	public void addXMLContent(Document doc, Element dataNode)
	{
	}
	
	/**
	 * Retrieves the properties from the XML Element and fills its corresponding objects.
	 * @param root The XML Element to be read.
	 */
	public void parseXMLContent(Element root)
	{
	}
	
	/**
	 * This is the tag name for the element; User writes its own PREFERENCES_TAG_NAME, which has
	 * the same text.
	 */
	@Override
	public String getXMLTagName()
	{
		return "Preferences";
	}
	

}
