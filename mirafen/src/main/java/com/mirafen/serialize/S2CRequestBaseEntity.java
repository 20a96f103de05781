/*
 * Request envelope that carries one BaseEntity as its Data payload, built on S2CRequest's ID
 * handling. When writing, it wraps the entity in a Data object or element and lets the entity
 * write its own fields into it. When reading, the caller passes the concrete class. After super
 * has read ID, a new instance of that class is created reflectively and fills itself from the Data
 * node.
 */
package com.mirafen.serialize;

import com.mirafen.entities.BaseEntity;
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
 * Subclass of S2CRequest that contains a single object which is a
 * subclass of BaseEntity
 *
 */
public class S2CRequestBaseEntity<T extends BaseEntity> extends S2CRequest {

    private T data;

    public S2CRequestBaseEntity() {
    }

    public S2CRequestBaseEntity(long id, BaseEntity objectToSerialize) {
        super(id);
        // The unchecked cast stores the argument as T without any runtime check.
        this.data = (T) objectToSerialize;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    protected void addJsonContent(JsonGenerator g) throws IOException {
        // The entity's fields end up nested under Data, as in {"ID":35,"Data":{...}}.
        g.writeObjectFieldStart(DATA_TAG_NAME);
        data.addJsonContent(g);
        g.writeEndObject();
    }

    @Override
    public void parseJsonContent(JsonNode root, Class<?> clazz) throws JsonParseException, JsonMappingException, IOException {
        // ID is read before the payload.
        super.parseJsonContent(root, clazz);
        JsonNode dataNode = root.get(DATA_TAG_NAME);
        if (dataNode != null) {
            try {
                // clazz needs an accessible no-argument constructor. If creation fails, the stack
                // trace is printed and data keeps its earlier value.
                data = (T) clazz.newInstance();
            } catch (InstantiationException e1) {
                e1.printStackTrace();
                return;
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
                return;
            }
            data.parseJsonContent(dataNode);
        }
    }

    @Override
    protected void addXMLContent(Document doc, Element root) {
        Element dataNode = Utils.createAndFillElement(doc, root, DATA_TAG_NAME, null);
        // The entity writes its own child elements inside the Data element.
        data.addXMLContent(doc, dataNode);
        root.appendChild(dataNode);
    }

    @Override
    public void parseXMLContent(Element root, Class<?> clazz) {
        // ID is read first, as in the JSON path.
        super.parseXMLContent(root, clazz);
        Node dataNode = Utils.getNode(root, DATA_TAG_NAME);
        if (dataNode != null) {
            try {
                // Same reflective creation as in the JSON path, but failures here are logged
                // instead of printed.
                data = (T) clazz.newInstance();
            } catch (InstantiationException e1) {
                log.error("Cannot create new instance due to "+e1);
                return;
            } catch (IllegalAccessException e1) {
                log.error("Cannot create new instance due to "+e1);
                return;
            }
            // The Data node is cast to Element because the entity parses from an Element.
            data.parseXMLContent((Element) dataNode);
        }
    }
}
