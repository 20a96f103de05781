package com.mirafen.serialize;

import com.mirafen.entities.BaseEntity;
import com.mirafen.utils.ErrorCodes;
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
 * Class which represent the Server 2 Code Response protocol containing as data
 * content a BaseEntity object.
 * 
 * @param <T>
 *            the data class of the object related to the class
 * @see S2CRes
 * @see BaseEntity
 * 
 */
public class S2CResBaseEntity<T extends BaseEntity> extends S2CRes {

    /** The data object */
    private T data;

    /**
     * Instantiates a new s2 c res base entity.
     */
    public S2CResBaseEntity() {
        // Leaves data null until it is set or parsed.
        super();
    }

    /**
     * Instantiates a new s2 c res base entity.
     * 
     * @param execTime
     *            the execution time
     * @param res
     *            the response code
     * @param objectToSerialize
     *            the serializable object
     */
    public S2CResBaseEntity(double execTime, ErrorCodes res,
            BaseEntity objectToSerialize) {
        // The count passed to the parent is always 1, because this response carries exactly one
        // entity.
        super(execTime, res, 1);
        this.data = (T) objectToSerialize;
    }

    /**
     * Gets the data object.
     * 
     * @return the data object
     */
    public T getData() {
        return data;
    }

    /**
     * Sets the data object.
     * 
     * @param data
     *            the object to set
     */
    public void setData(T data) {
        this.data = data;
    }

    @Override
    protected void addJsonContent(JsonGenerator g) throws IOException {
        // adds the data object
        g.writeObjectFieldStart(DATA_TAG_NAME);
        // Requires data to be set. The entity writes its own fields inside the DATA object opened
        // above.
        data.addJsonContent(g);
        g.writeEndObject();
    }

    public void parseJsonContent(JsonNode root, Class<?> clazz)
            throws JsonParseException, JsonMappingException, IOException {
        // The parent reads the common header fields first. The DATA node is read after that.
        super.parseJsonContent(root, clazz);

        // parse json content
        JsonNode dataNode = root.get(DATA_TAG_NAME);
        // Without a DATA field, data keeps its previous value, which is null on a fresh instance.
        if (dataNode != null) {
            try {
                // clazz must be a concrete entity class with an accessible no-argument
                // constructor. If it cannot be created, data is left unchanged and nothing is
                // parsed.
                data = (T) clazz.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
                return;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return;
            }
            data.parseJsonContent(dataNode);
        }
    }

    @Override
    protected void addXMLContent(Document doc, Element root) {
        Element dataNode = Utils.createAndFillElement(doc, root, DATA_TAG_NAME,
                null);
        data.addXMLContent(doc, dataNode);
        root.appendChild(dataNode);

    }

    @SuppressWarnings("unchecked")
    public void parseXMLContent(Element root, Class<?> clazz) {
        super.parseXMLContent(root, clazz);

        // As with JSON, a missing DATA tag leaves data unchanged.
        Node dataNode = Utils.getNode(root, DATA_TAG_NAME);
        if (dataNode != null) {
            try {
                data = (T) clazz.newInstance();
            } catch (InstantiationException e) {
                log.error("Cannot create new instance due to " + e);
                return;

            } catch (IllegalAccessException e) {
                log.error("Cannot create new instance due to " + e);
                return;
            }

            data.parseXMLContent((Element) dataNode);
        }
    }

}
