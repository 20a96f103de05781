package com.mirafen.serialize;

import com.mirafen.entities.BaseEntity;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.Utils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class which represent the Server 2 Code Response Protocol containing a list
 * of BaseEntity objects.
 * 
 * @param <T>
 *            the data class related to the elements class
 * @see BaseEntity
 * @see S2CRes
 * 
 */
public class S2CResListBaseEntity<T extends BaseEntity> extends S2CRes {

    public static final String MISC_TAG_NAME = "Misc";
    public static final String MISCVAL_TAG_NAME = "MiscVal";
    /**
     * This is an attribute name, not an element. Each MiscVal element holds its map key in it and
     * its value as text.
     */
    public static final String MISCKEY_TAG_NAME = "key";
    public static final String SINGLE_DATA_TAG_NAME = "Obj";

    public static final String TOT_NUM_WITH_NON_DEF_OP = "TOT_NUM_WITH_NON_DEF_OP";
    public static final String RELATED_KEYWORDS = "RELATED_KEYWORDS";

    /** The list data */
    private T[] data;

    /** The additional (optional) information */
    private HashMap<String, String> misc;

    /**
     * Instantiates a new s2 c res list base entity.
     */
    public S2CResListBaseEntity() {
        super();
    }

    /**
     * Instantiates a new s2 c res list base entity.
     * 
     * @param execTime
     *            the execution time
     * @param res
     *            the response code
     * @param objectToSerialize
     *            the data object (as list)
     * @param totNum
     *            the total number
     * @param miscInfo
     *            the additional optional information
     */
    public S2CResListBaseEntity(double execTime, ErrorCodes res,
            BaseEntity[] objectToSerialize, int totNum, HashMap<String, String> miscInfo) {
        // totNum goes to the parent independently of the array length. Nothing here checks the two
        // against each other.
        super(execTime, res, totNum);
        this.data = (T[]) objectToSerialize;
        this.misc = miscInfo;
    }

    /**
     * Gets the list data.
     * 
     * @return the list data
     */
    public T[] getData() {
        return data;
    }

    /**
     * Sets the list data.
     * 
     * @param data
     *            the new list data
     */
    public void setData(T[] data) {
        this.data = data;
    }

    /**
     * Gets the miscellaneous information.
     * 
     * @return the misc
     */
    public HashMap<String, String> getMisc() {
        return misc;
    }

    /**
     * Sets the miscellaneous information.
     * 
     * @param misc
     *            the misc to set
     */
    public void setMisc(HashMap<String, String> misc) {
        this.misc = misc;
    }

    @Override
    protected void addJsonContent(JsonGenerator g) throws IOException {
        g.writeArrayFieldStart(DATA_TAG_NAME);

        // iterates generating for each element its content
        for (T elem : data) {
            g.writeStartObject();
            elem.addJsonContent(g);
            g.writeEndObject();
        }
        g.writeEndArray();

        // adds miscellaneous information (if any)
        if (misc != null) {
            g.writeObjectFieldStart(MISC_TAG_NAME);
            for (String key : misc.keySet()) {
                g.writeStringField(key, misc.get(key));
            }
            g.writeEndObject();
        }
    }

    @SuppressWarnings("unchecked")
    public void parseJsonContent(JsonNode root, Class<?> clazz)
            throws JsonParseException, JsonMappingException, IOException {
        super.parseJsonContent(root, clazz);

        // parse json content
        JsonNode dataNode = root.get(DATA_TAG_NAME);
        if (dataNode != null) {
            // The array is sized up front from the node's element count. It is full only if every
            // element below is created.
            int len = dataNode.size();
            data = (T[]) Array.newInstance(clazz, len);
            Iterator<JsonNode> nodes = dataNode.getElements();
            int i = 0;
            while (nodes.hasNext()) {
                JsonNode node = nodes.next();

                // If an element cannot be created, the method returns at once. That slot and all
                // later ones stay null, and the Misc section is not parsed.
                try {
                    data[i] = (T) clazz.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                    return;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return;
                }

                data[i].parseJsonContent(node);
                i++;
            }
        }

        // parses additional optional info if any
        JsonNode miscNode = root.get(MISC_TAG_NAME);
        if (miscNode != null) {
            // A present Misc field replaces any earlier map. An absent one keeps it.
            misc = new HashMap<String, String>();
            Iterator<String> fields = miscNode.getFieldNames();
            while (fields.hasNext()) {
                String fieldName = fields.next();
                JsonNode node = miscNode.get(fieldName);
                if (node != null) {
                    // getTextValue gives null for non-text JSON values, so a numeric misc value is
                    // stored as null.
                    misc.put(fieldName, node.getTextValue());
                }

            }
        }
    }

    @Override
    protected void addXMLContent(Document doc, Element root) {
        // set the data tag list containing the data entries
        Element dataListNode = Utils.createAndFillElement(doc, root,
                DATA_TAG_NAME, null);

        // add the single entries info (nested inside data_list_tag)
        for (T elem : data) {
            // Each entry tag is named after the entity's own XML tag name. The parser looks
            // entries up by that same name.
            Element dataNode = Utils.createAndFillElement(doc, dataListNode,
                    elem.getXMLTagName(), null);
            elem.addXMLContent(doc, dataNode);
            dataListNode.appendChild(dataNode);
        }

        // insert miscellaneous node (if any)
        if (misc != null) {
            // iterates and fills
            Element miscNode = Utils.createAndFillElement(doc, root,
                    MISC_TAG_NAME, null);
            for (String key : misc.keySet()) {
                Element miscEntryNode = Utils.createAndFillElement(doc,
                        miscNode, MISCVAL_TAG_NAME, misc.get(key));
                miscEntryNode.setAttribute(MISCKEY_TAG_NAME, key);
                miscNode.appendChild(miscEntryNode);
            }

        }
    }

    @SuppressWarnings("unchecked")
    public void parseXMLContent(Element root, Class<?> clazz) {
        super.parseXMLContent(root, clazz);

        // A throwaway instance supplies the entry tag name. If it cannot be created, only the
        // parent header is parsed, and both data and misc are left unchanged.
        String elemName = "";
        try {
            T tmp = (T) clazz.newInstance();
            elemName = tmp.getXMLTagName();
        } catch (InstantiationException e) {
            log.error("Cannot create new instance due to " + e);
            return;

        } catch (IllegalAccessException e) {
            log.error("Cannot create new instance due to " + e);
            return;
        }

        // retrieves the data list tag
        Node dataNode = Utils.getNode(root, DATA_TAG_NAME);
        if (dataNode != null) {

            // retrieves all the nodes
            NodeList dataNodes = Utils.getNodes((Element) dataNode, elemName);
            if (dataNodes != null) {

                // set the data objects
                data = (T[]) Array.newInstance(clazz, dataNodes.getLength());
                for (int i = 0; i < dataNodes.getLength(); i++) {

                    try {
                        data[i] = (T) clazz.newInstance();
                    } catch (InstantiationException e) {
                        log.error("Cannot create new instance due to " + e);
                        return;
                    } catch (IllegalAccessException e) {
                        log.error("Cannot create new instance due to " + e);
                        return;
                    }

                    // An instantiation failure in this loop returns early, leaving later slots
                    // null and skipping Misc.
                    data[i].parseXMLContent((Element) dataNodes.item(i));
                }
            }

        }

        // parses all the miscellaneous info
        Node miscNode = Utils.getNode(root, MISC_TAG_NAME);
        // Misc is read only when the node is an Element. It then replaces the earlier map, even if
        // no valid entries follow.
        if (miscNode != null && miscNode instanceof Element) {
            misc = new HashMap<String, String>();

            NodeList miscEntriesNodes = Utils.getNodes((Element) miscNode,
                    MISCVAL_TAG_NAME);
            if (miscEntriesNodes != null) {
                for (int i = 0; i < miscEntriesNodes.getLength(); i++) {
                    Node miscEntryNode = miscEntriesNodes.item(i);
                    if (miscEntryNode instanceof Element) {
                        String key = Utils.getAttribute((Element) miscEntryNode,
                                MISCKEY_TAG_NAME);
                        // Entries with a missing or empty key attribute are dropped. For a
                        // repeated key, the last value wins.
                        if (!Utils.isNullOrEmpty(key)) {
                            misc.put(key, miscEntryNode.getTextContent());
                        }
                    }
                }
            }
        }
    }

}
