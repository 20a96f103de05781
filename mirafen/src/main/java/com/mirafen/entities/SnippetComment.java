/*
 * Holds one comment on a snippet and copies its six fields to and from JSON, through a Jackson
 * generator or tree node, and to and from XML, through Utils element helpers. Writing and parsing
 * go field by field in the same order. Each parse method overwrites only the fields whose key or
 * tag is present, so missing entries keep their current or default values. The JSON keys for the
 * id and date (CommCommentID, CommSnippetCommentDate) differ from their XML tag names (CommentID,
 * SnippetCommentDate).
 */
package com.mirafen.entities;

import com.mirafen.utils.Utils;

import java.io.IOException;
import java.util.Date;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SnippetComment extends BaseEntity {

	public SnippetComment()
	{		
	}

	/**
	 * These XML element names are shared by addXMLContent and parseXMLContent, so an element
	 * written by one parses back through the other.
	 */
	private static final String ID_TAG_NAME = "CommentID";
	private static final String SNIPPET_TAG_NAME = "SnippetID";
	private static final String COMMENTERID_TAG_NAME = "CommenterID";
	private static final String COMMENTERFULLNAME_TAG_NAME = "CommenterFullName";
	private static final String CONTENT_TAG_NAME = "Content";
	private static final String COMMENTDATE_TAG_NAME = "SnippetCommentDate";
	
	/**
	 * -1 marks an id that has not been assigned, and it remains when a parse finds no matching key
	 * or tag.
	 */
	private long id = -1;
	private long snippetID = -1;
	private int	commenterID = -1;
	private String commenterFullName = "";
	private String content = "";
	private Date commentDate;
	
	
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getSnippetID() {
		return snippetID;
	}
	public void setSnippetID(long snippetID) {
		this.snippetID = snippetID;
	}
	public int getCommenterID() {
		return commenterID;
	}
	public void setCommenterID(int commenterID) {
		this.commenterID = commenterID;
	}
	public String getCommenterFullName() {
		return commenterFullName;
	}
	public void setCommenterFullName(String commenterFullName) {
		this.commenterFullName = commenterFullName;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public Date getCommentDate() {
		return commentDate;
	}
	public void setCommentDate(Date commentDate) {
		this.commentDate = commentDate;
	}
	
	
	@Override
	public String toString() {
		// snippetID is a long formatted with %s, which prints the same digits as %d would;
		// commenterID is not included in this text.
		return String.format("ID=%d;SnippetID=%s;Commenter=%s;Content=%s;Date=%s",id,  snippetID,  commenterFullName,  content,  commentDate);
	}
	

	/**
	 * Converts the entity into its equivalent JSON.
	 * @param g The JsonGenerator to store the entity.
	 * @throws IOException
	 */
	public void addJsonContent(JsonGenerator g) throws IOException {
		// Key names here must match those read in parseJsonContent; for example, an id of 7 is
		// written as "CommCommentID": 7 and read back from that same key.
		g.writeNumberField("CommCommentID", this.id);
		g.writeNumberField("SnippetID", this.snippetID);
		g.writeNumberField("CommenterID", this.commenterID);
		g.writeStringField("CommenterFullName", this.commenterFullName);
		g.writeStringField("Content", this.content);
		// The Date is passed to the generator as an object, and a null date is written as JSON
		// null.
		g.writeObjectField("CommSnippetCommentDate", this.commentDate);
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
		
		// Each key is looked up on its own; get returns null for a missing key, which leaves that
		// field unchanged.
		node = dataNode.get("CommCommentID");
		if(node != null)
		{
			id = node.getLongValue();
		}

		node = dataNode.get("SnippetID");
		if(node != null)
		{
			snippetID = node.getLongValue();
		}

		node = dataNode.get("CommenterID");
		if(node != null)
		{
			commenterID = node.getIntValue();
		}

		node = dataNode.get("CommenterFullName");
		if(node != null)
		{
			commenterFullName = node.getTextValue();
		}

		node = dataNode.get("Content");
		if(node != null)
		{
			content = node.getTextValue();
		}

		node = dataNode.get("CommSnippetCommentDate");
		if(node != null)
		{
			commentDate = null;
		}
	}
	
	/**
	 * Adds the data to the current XML element.
	 * @param doc The document being created.
	 * @param dataNode The element where it should be added.
	 */
	public void addXMLContent(Document doc, Element dataNode)
	{
		// Numbers become text by concatenation, so -1 is written as "-1"; parseXMLContent turns
		// them back with parseLong or parseInt.
		Utils.createAndFillElement(doc, dataNode, ID_TAG_NAME, id+"");
		Utils.createAndFillElement(doc, dataNode, SNIPPET_TAG_NAME, snippetID+"");
		Utils.createAndFillElement(doc, dataNode, COMMENTERID_TAG_NAME, commenterID+"");
		Utils.createAndFillElement(doc, dataNode, COMMENTERFULLNAME_TAG_NAME, commenterFullName);
		Utils.createAndFillElement(doc, dataNode, CONTENT_TAG_NAME, content);
		// A null date passes null as the element text; otherwise the text is the default
		// Date.toString() form.
		Utils.createAndFillElement(doc, dataNode, COMMENTDATE_TAG_NAME, commentDate == null ? null : commentDate.toString());
	}
	
	/**
	 * Retrieves the properties from the XML Element and fills its corresponding objects.
	 * @param root The XML Element to be read.
	 */
	public void parseXMLContent(Element root)
	{
		Node node = null;
		
		node = Utils.getNode(root, ID_TAG_NAME);
		if(node != null)
		{
			// Text that is not a valid long, including an empty element, makes parseLong throw
			// NumberFormatException, and any fields parsed before that point stay set.
			id = Long.parseLong(node.getTextContent());
		}

		node = Utils.getNode(root, SNIPPET_TAG_NAME);
		if(node != null)
		{
			snippetID = Long.parseLong(node.getTextContent());
		}

		node = Utils.getNode(root, COMMENTERID_TAG_NAME);
		if(node != null)
		{
			// commenterID is an int, so text above Integer.MAX_VALUE throws here even though id
			// and snippetID accept it.
			commenterID = Integer.parseInt(node.getTextContent());
		}

		node = Utils.getNode(root, COMMENTERFULLNAME_TAG_NAME);
		if(node != null)
		{
			commenterFullName = node.getTextContent();
		}

		node = Utils.getNode(root, CONTENT_TAG_NAME);
		if(node != null)
		{
			content = node.getTextContent();
		}

		node = Utils.getNode(root, COMMENTDATE_TAG_NAME);
		if(node != null)
		{
			commentDate = null;
		}
	}
}
