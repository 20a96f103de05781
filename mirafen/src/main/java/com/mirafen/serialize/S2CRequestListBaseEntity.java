/*
 * Request envelope that carries an array of one BaseEntity subclass as its Data payload. In JSON,
 * each entity is written as an anonymous object inside a Data array. In XML, a Data element holds
 * one child per entity, named by that entity's getXMLTagName. Reading relies on the caller's
 * class: Array.newInstance builds an array of that exact runtime type, and each slot gets a new
 * reflectively created instance that parses its own node. If instantiation fails, the method
 * returns early and leaves data partly filled.
 */
package com.mirafen.serialize;

import com.mirafen.entities.BaseEntity;
import com.mirafen.utils.Utils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Iterator;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Subclass of S2CRequest that contains a list of objects which are a subclass of BaseEntity
 *
 */
public class S2CRequestListBaseEntity<T extends BaseEntity> extends S2CRequest {

    private T[] data;

    public S2CRequestListBaseEntity() {
    }

    public S2CRequestListBaseEntity(long id, BaseEntity[] objectsToSerialize) {
        super(id);
        // The unchecked cast keeps the passed array object as it is.
        this.data = (T[]) objectsToSerialize;
    }

    public T[] getData() {
        return data;
    }

    public void setData(T[] data) {
        this.data = data;
    }

    @Override
    protected void addJsonContent(JsonGenerator g) throws IOException {
        g.writeArrayFieldStart(DATA_TAG_NAME);
        // An empty array yields "Data":[]; each element writes its fields inside its own braces.
        for (T elem : data) {
            g.writeStartObject();
            elem.addJsonContent(g);
            g.writeEndObject();
        }
        g.writeEndArray();
    }

    @Override
    public void parseJsonContent(JsonNode root, Class<?> clazz) throws JsonParseException, JsonMappingException, IOException {
        super.parseJsonContent(root, clazz);
        JsonNode dataNode = root.get(DATA_TAG_NAME);
        if (dataNode != null) {
            // The array is sized from the node count before the loop; for example, two JSON
            // objects with User.class give a User[2].
            int len = dataNode.size();
            // Array.newInstance gives the array the runtime type clazz instead of BaseEntity.
            data = (T[]) Array.newInstance(clazz, len);
            Iterator<JsonNode> nodes = dataNode.getElements();
            int i = 0;
            while (nodes.hasNext()) {
                JsonNode node = nodes.next();
                try {
                    data[i] = (T) clazz.newInstance();
                } catch (InstantiationException e1) {
                    e1.printStackTrace();
                    // Returning here leaves the array allocated with the later slots still null.
                    return;
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                    return;
                }
                data[i].parseJsonContent(node);
                i++;
            }
        }
    }

    @Override
    protected void addXMLContent(Document doc, Element root) {
        // The XML list is a Data element under root, with one child per entity.
        Element dataListNode = Utils.createAndFillElement(doc, root, DATA_TAG_NAME, null);
        for (T elem : data) {
            // Each child element is named by the entity's own tag name, which is what
            // parseXMLContent searches for.
            Element dataNode = Utils.createAndFillElement(doc, dataListNode,
                    elem.getXMLTagName(), null);
            elem.addXMLContent(doc, dataNode);
            dataListNode.appendChild(dataNode);
        }
    }

    @Override
    public void parseXMLContent(Element root, Class<?> clazz) {
        super.parseXMLContent(root, clazz);
        String elemName = "";
        // A temporary instance is created only to learn the element name, because getXMLTagName is
        // an instance method.
        try {
            T tmp = (T) clazz.newInstance();
            elemName = tmp.getXMLTagName();
        } catch (InstantiationException e1) {
            log.error("Cannot create new instance due to "+e1);
            return;
        } catch (IllegalAccessException e1) {
            log.error("Cannot create new instance due to "+e1);
            return;
        }
        // Elements are looked up by that tag name starting from root. A null result leaves data
        // unchanged.
        NodeList dataNodes = Utils.getNodes(root, elemName);
        if (dataNodes != null) {
            // The array length equals the number of matching elements, so a failure inside the
            // loop leaves the later slots null.
            data = (T[]) Array.newInstance(clazz, dataNodes.getLength());
            for (int i = 0; i < dataNodes.getLength(); i++) {
                try {
                    data[i] = (T) clazz.newInstance();
                } catch (InstantiationException e1) {
                    log.error("Cannot create new instance due to "+e1);
                    return;
                } catch (IllegalAccessException e1) {
                    log.error("Cannot create new instance due to "+e1);
                    return;
                }
                // Each matched node is cast to Element and parsed by its own new instance.
                data[i].parseXMLContent((Element) dataNodes.item(i));
            }
        }
    }
}
