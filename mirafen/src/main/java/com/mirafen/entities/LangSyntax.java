/*
 * Pairs a language name with its inline comment marker and converts the pair to and from JSON and
 * XML. In JSON both values are plain string fields. In XML the language is an attribute on the
 * entity's own element, while the comment marker is a child element.
 */
package com.mirafen.entities;

import com.mirafen.utils.Utils;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LangSyntax extends BaseEntity {
	// -----------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------
	public static final String INLINECOMMENT_PLACEHOLDER = "blockcomment";

	// -----------------------------------------------------------------
	// Data members
	// -----------------------------------------------------------------
	private String lang = "";
	private String inlineComment = "";

	// -----------------------------------------------------------------
	// Getters / Setters
	// -----------------------------------------------------------------
	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getInlineComment() {
		return inlineComment;
	}

	public void setInlineComment(String inlineComment) {
		this.inlineComment = inlineComment;
	}

	// -----------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------
	public String toString() {
		// Produces text such as "Lang=java;inlineComment=//".
		return new StringBuilder("Lang=").append(lang)
				.append(";inlineComment=").append(inlineComment).toString();
	}

	// ---------------------------------------------------------------------
	// Serialization
	// ---------------------------------------------------------------------
	@Override
	public void addJsonContent(JsonGenerator g) throws IOException {
		g.writeStringField("Lang", lang);
		g.writeStringField("InlineComment", inlineComment);
	}

	@Override
	public void parseJsonContent(JsonNode dataNode) throws JsonParseException,
			JsonMappingException, IOException {

		JsonNode node = null;

		node = dataNode.get("Lang");
		if (node != null)
			lang = node.getTextValue();

		node = dataNode.get("InlineComment");
		// A key that is absent keeps the current value.
		if (node != null)
			inlineComment = node.getTextValue();
	}

	@Override
	public void addXMLContent(Document doc, Element dataNode) {
		// The language goes on dataNode itself as an attribute, not as a child.
		Utils.createAndFillAttribute(doc, dataNode, LANG_TAG_NAME, lang);
		Utils.createAndFillElement(doc, dataNode, INLINECOMMENT_TAG_NAME,
				inlineComment);
	}

	@Override
	public void parseXMLContent(Element root) {
		Node node = null;

		// The language is always replaced by whatever Utils.getAttribute returns, while the inline
		// comment keeps its value when the element is absent.
		lang = Utils.getAttribute(root, LANG_TAG_NAME);

		node = Utils.getNode(root, INLINECOMMENT_TAG_NAME);
		if (node != null)
			inlineComment = node.getTextContent();
	}

	// -----------------------------------------------------------------
	// XML Tag names
	// -----------------------------------------------------------------
	private static final String LANG_TAG_NAME = "Lang";
	private static final String INLINECOMMENT_TAG_NAME = "InlineComment";

}
