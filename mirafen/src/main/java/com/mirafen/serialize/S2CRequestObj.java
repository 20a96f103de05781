/*
 * Carries one typed payload object alongside the request fields handled by S2CRequest, writing it
 * under the Data tag for both JSON and XML and reading it back. Each parse method first lets the
 * superclass read its own fields, then fills data from the Data node if present; an absent node
 * leaves data as it was. The XML form keeps only data's toString text, which the shared mapper
 * converts back into the requested class.
 */
package com.mirafen.serialize;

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
 * Class which represent the Server 2 Code Request protocol containing the data
 * payload of an associated object.
 * 
 * @param <T>
 *            the elements class
 * @see S2CRequest
 * 
 */
public class S2CRequestObj<T> extends S2CRequest {

    private T data;

    public S2CRequestObj() {
        super();
    }

    public S2CRequestObj(long id, Object objectToSerialize) {
        super(id);
        // The cast is unchecked under erasure, so an object of the wrong type is stored without
        // error here.
        this.data = (T) objectToSerialize;
    }

    /**
     * Gets the data.
     * 
     * @return the data
     */
    public T getData() {
        return data;
    }

    /**
     * Sets the data.
     * 
     * @param data
     *            the new data
     */
    public void setData(T data) {
        this.data = data;
    }

    @Override
    protected void addJsonContent(JsonGenerator g) throws IOException {
        g.writeObjectField(DATA_TAG_NAME, data);

    }

    public void parseJsonContent(JsonNode root, Class<?> clazz)
            throws JsonParseException, JsonMappingException, IOException {
        super.parseJsonContent(root, clazz);
        JsonNode dataNode = root.get(DATA_TAG_NAME);
        if (dataNode != null) {
            // The clazz argument, not T, decides the type the Data subtree is bound to.
            data = (T) mapper.readValue(dataNode, clazz);
        }

    }

    @Override
    protected void addXMLContent(Document doc, Element root) {
        if (data != null) {
            Element dataNode = Utils.createAndFillElement(doc, root, DATA_TAG_NAME, data.toString());
            root.appendChild(dataNode);
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public void parseXMLContent(Element root, Class<?> clazz) {
        super.parseXMLContent(root, clazz);

        Node dataNode = Utils.getNode(root, DATA_TAG_NAME);
        if (dataNode != null) {
            try {
                // The element text is always a String here, so convertValue only succeeds for
                // classes the mapper can build from a single string value.
                data = (T) mapper.convertValue(dataNode.getTextContent(), clazz);
            } catch (IllegalArgumentException e) {
                log.error("Cannot create new instance due to " + e);
                return;
            }
        }

    }

}
