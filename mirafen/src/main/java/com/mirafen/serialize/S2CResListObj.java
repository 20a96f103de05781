package com.mirafen.serialize;

import com.mirafen.utils.ErrorCodes;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class which represent the Server 2 Code Response protocol containing the data
 * payload of an array of typed objects.
 * 
 * @param <T> the datatype of the object present in the list
 * @see S2CRes
 * 
 */
public class S2CResListObj<T> extends S2CRes {

	/* the data array */
	private T[] data;

	/** the single data object tag */
	public static final String SINGLE_DATA_TAG_NAME = "Obj";

	/**
	 * Instantiates a new s2c res list object.
	 */
	public S2CResListObj() {
		super();
	}

	/**
	 * Instantiates a new s2c res list object.
	 * 
	 * @param execTime
	 *            the execution time
	 * @param res
	 *            the response code
	 * @param objectToSerialize
	 *            the object to serialize (in array)
	 * @param totNum
	 *            the total number
	 */
	public S2CResListObj(double execTime, ErrorCodes res, Object[] objectToSerialize, int totNum) {
		super(execTime, res, totNum);
		// The caller's array is held without a copy, so later changes to it show up in the output.
		this.data = (T[]) objectToSerialize;
	}

	/**
	 * Gets the data.
	 * 
	 * @return the array data of the object
	 */
	public T[] getData() {
		return data;
	}

	/**
	 * Sets the data.
	 * 
	 * @param data
	 *            the new array data
	 */
	public void setData(T[] data) {
		this.data = data;
	}

	@Override
	protected void addJsonContent(JsonGenerator g) throws IOException {
		// data must be non-null and hold no null elements for XML output. For example, "ciccio"
		// and "pippo" give "Data":["ciccio","pippo"] after the base fields.
		g.writeArrayFieldStart(DATA_TAG_NAME);
		// iterates generating for each element its content
		for (T elem : data) {
			// direct object serialization
			g.writeObject(elem);
		}
		g.writeEndArray();
	}

	public void parseJsonContent(JsonNode root, Class<?> clazz) throws JsonParseException, JsonMappingException,
			IOException {
		super.parseJsonContent(root, clazz);

		// parse json content
		JsonNode dataNode = root.get(DATA_TAG_NAME);
		if (dataNode != null) {
			int len = dataNode.size();
			// The array gets one slot per JSON element, with clazz as the component type.
			data = (T[]) Array.newInstance(clazz, len);
			Iterator<JsonNode> nodes = dataNode.getElements();
			int i = 0;
			while (nodes.hasNext()) {
				JsonNode node = nodes.next();
				// Each value is read as clazz, so a value that does not fit that class throws.
				data[i] = (T) mapper.readValue(node, clazz);
				i++;
			}
		}

	}

	@Override
	protected void addXMLContent(Document doc, Element root) {
		// set the data tag list containing the data entries
		Element dataListNode = Utils.createAndFillElement(doc, root, DATA_TAG_NAME, null);

		// add the single entries info (nested inside data_list_tag)
		for (T elem : data) {
			Element dataNode = Utils.createAndFillElement(doc, dataListNode, SINGLE_DATA_TAG_NAME, elem.toString());
			dataListNode.appendChild(dataNode);
		}
	}

	@SuppressWarnings("unchecked")
	public void parseXMLContent(Element root, Class<?> clazz) {
		// Base fields are parsed first, so they are kept even when an item later fails to convert.
		super.parseXMLContent(root, clazz);

		// retrieves the data list tag
		Node dataNode = Utils.getNode(root, DATA_TAG_NAME);
		// Obj items are looked up only under the Data element; without Data, data is left
		// unchanged.
		if (dataNode != null) {

			// retrieves all the nodes
			NodeList dataNodes = Utils.getNodes((Element) dataNode, SINGLE_DATA_TAG_NAME);
			if (dataNodes != null) {

				// set the data objects
				data = (T[]) Array.newInstance(clazz, dataNodes.getLength());
				for (int i = 0; i < dataNodes.getLength(); i++) {

					try {
						// Each item's text is converted to clazz, e.g. "pippo" with String.class
						// stays "pippo".
						data[i] = (T) mapper.convertValue(dataNodes.item(i).getTextContent(), clazz);
					} catch (IllegalArgumentException e) {
						// Slots after the failing item stay null, and no exception reaches the
						// caller.
						log.error("Cannot create new instance due to " + e);
						return;
					}
				}
			}
		}

	}

}
