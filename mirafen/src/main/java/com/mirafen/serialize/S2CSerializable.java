package com.mirafen.serialize;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.w3c.dom.Element;

/**
 * Interface S2CSerializable adds functionality to the serialization objects,
 * i.e. functionality for generating the content in a JSON STRING or In an XML
 * DOM Element. Moreover there are functionality for parsing the JSON or XML
 * document and setting the fields in the internal data structures.
 */
public interface S2CSerializable {

    /**
     * Gets the serialized json content.
     * 
     * @return the json content
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    String getJsonContent() throws IOException;

    /**
     * Parses the serialized json content.
     * 
     * @param root
     *            the root node of the json document
     * @param clazz
     *            the class representing the type of the elements of the class
     * @throws JsonParseException
     *             the json parse exception
     * @throws JsonMappingException
     *             the json mapping exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    void parseJsonContent(JsonNode root, Class<?> clazz)
            throws JsonParseException, JsonMappingException, IOException;

    /**
     * Gets the serialized xml content.
     * 
     * @return the xml content
     */
    String getXMLContent();

    /**
     * Parses the serialized xml content.
     * 
     * @param root
     *            the root node of the xml document
     * @param clazz
     *            the class representing the type of the elements of the class
     */
    void parseXMLContent(Element root, Class<?> clazz);

}
