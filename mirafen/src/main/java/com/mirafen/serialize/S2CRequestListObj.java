/*
 * Request envelope that carries an array of plain values as its Data payload. JSON writes each
 * value through the generator into a Data array and reads each one back through the shared mapper.
 * XML writes each value's toString into an Obj element and converts that text back on reading. In
 * both formats the caller's class sets the runtime type of the rebuilt array, so a String[] sent
 * with String.class comes back as a String[].
 */
package com.mirafen.serialize;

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
 * Subclass of S2CRequest that contains a list of objects
 *
 */
public class S2CRequestListObj<T> extends S2CRequest {

    private T[] data;

    /**
     * Tag name for each value's element inside Data.
     */
    public static final String OBJ_TAG_NAME = "Obj";

    public S2CRequestListObj() {
    }

    public S2CRequestListObj(long id, Object[] objectToSerialize) {
        super(id);
        // The unchecked cast stores the given array as T[] with no runtime check.
        this.data = (T[]) objectToSerialize;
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
        for (T elem : data) {
            // writeObject writes each value as a JSON scalar; for example, "ciccio" becomes a JSON
            // string.
            g.writeObject(elem);
        }
        g.writeEndArray();
    }

    @Override
    public void parseJsonContent(JsonNode root, Class<?> clazz) throws JsonParseException, JsonMappingException, IOException {
        super.parseJsonContent(root, clazz);
        JsonNode dataNode = root.get(DATA_TAG_NAME);
        if (dataNode != null) {
            int len = dataNode.size();
            // Array.newInstance makes the runtime array type match clazz, sized from the node
            // count.
            data = (T[]) Array.newInstance(clazz, len);
            Iterator<JsonNode> nodes = dataNode.getElements();
            int i = 0;
            while (nodes.hasNext()) {
                JsonNode node = nodes.next();
                // Each node is converted through the shared Jackson mapper, e.g. "ciccio" read as
                // String.class.
                data[i] = (T) mapper.readValue(node, clazz);
                // The index follows iteration order, so the values keep the order in which they
                // were written.
                i++;
            }
        }
    }

    @Override
    protected void addXMLContent(Document doc, Element root) {
        Element dataListNode = Utils.createAndFillElement(doc, root, DATA_TAG_NAME, null);
        for (T elem : data) {
            // Only the toString text of each value is stored, so the type must be restored on
            // reading through clazz.
            Utils.createAndFillElement(doc, dataListNode, OBJ_TAG_NAME, elem.toString());
        }
    }

    @Override
    public void parseXMLContent(Element root, Class<?> clazz) {
        super.parseXMLContent(root, clazz);
        // Obj elements are searched for starting from root; a null result leaves data unchanged.
        NodeList dataNodes = Utils.getNodes(root, OBJ_TAG_NAME);
        if (dataNodes != null) {
            // The array is sized to the number of Obj elements before any conversion.
            data = (T[]) Array.newInstance(clazz, dataNodes.getLength());
            for (int i = 0; i < dataNodes.getLength(); i++) {
                try {
                    // The element text is converted to clazz, as the JSON path reads each value.
                    data[i] = (T) mapper.convertValue(dataNodes.item(i).getTextContent(), clazz);
                } catch (IllegalArgumentException e1) {
                    // A value that cannot be converted stops parsing here, leaving the remaining
                    // slots null.
                    log.error("Cannot create new instance due to "+e1);
                    return;
                }
            }
        }
    }
}
