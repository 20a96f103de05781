/*
 * Represents a code snippet record that can be written to and read from both JSON, through
 * Jackson's streaming generator and tree nodes, and XML DOM elements. The snippet's comments,
 * properties, tags and channels are loaded lazily from a SnippetsWS repository the first time they
 * are requested, but only for a stored snippet (id above zero). Those four lists are state shared
 * by the lazy getters, the setters and the serializers. The serializers write tags and properties
 * only when those lists have already been loaded or set. The class also provides static length
 * checks, edit and visibility permission checks against a User, case-insensitive property lookup,
 * a comparator ordering by code, and an MD5 hex digest of the code.
 */
package com.mirafen.entities;

import com.mirafen.utils.Utils;
import com.mirafen.wsframework.SnippetsWS;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Snippet extends BaseEntity {
	/**
	 * Length bounds passed to Utils.nameIsValid by the static validators below; descriptions may
	 * be empty, and both description and code are bounded above only by Integer.MAX_VALUE.
	 */
	public static final int MIN_NAME_LEN = 3;
	public static final int MAX_NAME_LEN = 255;
	public static final int MIN_DESCR_LEN = 0;
	public static final int MAX_DESCR_LEN = Integer.MAX_VALUE;
	public static final int MIN_CODE_LEN = 3;

	/**
	 * XML element names used by both addXMLContent and parseXMLContent, so renaming one changes
	 * the format in both directions and documents written with the old name will no longer be read
	 * back.
	 */
	private final static String ID_TAG_NAME = "ID";
	private final static String OWNERGROUP_TAG_NAME = "OwnerGroupID";
	private final static String CREATOR_TAG_NAME = "CreatorID";
	private final static String NAME_TAG_NAME = "Name";
	private final static String DESCR_TAG_NAME = "Description";
	private final static String CODE_TAG_NAME = "Code";
	private final static String CREATED_TAG_NAME = "Created";
	private final static String MODIFIED_TAG_NAME = "Modified";
	private final static String VISIB_TAG_NAME = "Visibility";
	private final static String RATING_TAG_NAME = "Rating";
	private final static String AVGRATING_TAG_NAME = "AvgRating";
	private final static String NUMVOTE_TAG_NAME = "NumVote";
	private final static String LINKSOURCE_TAG_NAME = "LinkToSource";
	private final static String PRICE_TAG_NAME = "PricePerView";
	private final static String TARGETGROUP_TAG_NAME = "TargetGroupID";
	private final static String TAGS_TAG_NAME = "Tags";
	private final static String SINGLE_TAG_TAG_NAME = "Tag";
	private final static String PROPERTIES_TAG_NAME = "Properties";
	private final static String SINGLE_PROPERTY_TAG_NAME = "Property";
	private final static String CREATORNAME_TAG_NAME = "CreatorName";
	private final static String OWNERGROUPNAME_TAG_NAME = "OwnerGroupName";
	private final static String CREATORIMGNUM_TAG_NAME = "CreatorImageNum";	
	
	/*
	 * =======  Collections =========
	 */
	private List<SnippetComment> m_comments = null;	
	/**
	 * Each list starts null, meaning not loaded yet; the matching getter fills it on first access,
	 * and setting it back to null makes the next getter call load it again.
	 */
	private List<SnippetProperty> m_properties = null;
	private List<String> m_tags = null;
	private List<Integer> m_channels = null;
	/**
	 * Repository that the lazy getters query by snippet id; each snippet instance creates its own.
	 */
	private SnippetsWS m_repo = new SnippetsWS();
	/*
	 * =======  Properties =========
	 */
	private long id = -1;
	private int ownerGroupID = -1;
	private int creatorID = -1;
	private String name = "";
	private String descr = "";
	private String code = "";
	private Date created, modified;
	private ShareOption visib = ShareOption.Private;
	private int rating = 0;
	private float avgRating = 0;
	private int numVote = 0;
	private String linkToSource = "";
	private double pricePerView = 0;
	private int targetGroupID = -1;
	// Helpers
	private String creatorName = "";
	private String ownerGroupName = "";
	private int creatorImageNum = 0;
	
	/*
	 * ===========  Getters/Setters  ============
	 */
	public List<SnippetComment> getComments() {
		// Loads comments once: a stored snippet asks the repository, while a null result or an
		// unstored snippet both leave an empty mutable list, so callers never receive null and
		// later calls return the same cached list.
		if (this.m_comments == null){
			if (this.id > 0)
				this.m_comments = this.m_repo.getComments(this.id);
			if (this.m_comments == null)
				this.m_comments = new ArrayList<SnippetComment>();
		}
		return this.m_comments;
	}
	public void setComments(List<SnippetComment> comments) {
		this.m_comments = comments;
	}
	
	public List<SnippetProperty> getProperties() {
		// Same lazy load as getComments; this cached list is what getPropertyValue searches and
		// what the serializers write.
		if (this.m_properties == null){
			if (this.id > 0)
				this.m_properties = this.m_repo.getProperties(this.id);	
			if (this.m_properties == null)
				this.m_properties = new ArrayList<SnippetProperty>();
		}
		return this.m_properties;
	}
	public void setProperties(List<SnippetProperty> properties) {
		this.m_properties = properties;
	}
	
	public List<String> getTags() {
		// Same lazy load as getComments; stringTags reads through here, so building the tag string
		// can trigger a repository call.
		if (this.m_tags == null){
			if (this.id > 0)
				this.m_tags = this.m_repo.getTags(this.id);	
			if (this.m_tags == null)
				this.m_tags = new ArrayList<String>();
		}
		return this.m_tags;
	}
	/**
	 * Builds a space-separated tag string, quoting tags that contain a space, e.g. tags ["java",
	 * "unit test"] become java "unit test"; trim removes the space after the last tag, and no tags
	 * give an empty string.
	 */
	public String stringTags() {
		StringBuilder res = new StringBuilder();
		List<String> tags = this.getTags(); 
		if (tags != null)
			for (String tag : tags){
				// if the tag contains white spaces, insert double quotes
				if (tag.indexOf(' ') > 0)
					res.append("\"" + tag + "\" ");
				else
					res.append(tag + " ");
			}
		return res.toString().trim();
	}
	public void setTags(List<String> tags) {
		this.m_tags = tags;
	}
	
	public List<Integer> getChannels() {
		// Same lazy load as getComments, for the channel ids.
		if (this.m_channels == null) {
			if (this.id > 0)
				this.m_channels = this.m_repo.getChannels(this.id);
			if (this.m_channels == null)
				this.m_channels = new ArrayList<Integer>();
		}
		return this.m_channels;
	}
	public void setChannels(List<Integer> channels) {
		this.m_channels = channels;
	}
	
	public long getId() {
		return this.id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	public int getOwnerGroupID() {
		return this.ownerGroupID;
	}
	public void setOwnerGroupID(int ownerGroupID) {
		this.ownerGroupID = ownerGroupID;
	}
	
	public int getCreatorID() {
		return this.creatorID;
	}
	public void setCreatorID(int creatorID) {
		this.creatorID = creatorID;
	}
	
	public String getName() {
		return this.name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescr() {
		return this.descr;
	}
	public void setDescr(String descr) {
		this.descr = descr;
	}
	
	public String getCode() {
		return this.code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	
	public Date getCreated() {
		return this.created;
	}
	public void setCreated(Date created) {
		this.created = created;
	}
	
	public Date getModified() {
		return this.modified;
	}
	public void setModified(Date modified) {
		this.modified = modified;
	}
	
	public ShareOption getVisib() {
		return this.visib;
	}
	public void setVisib(ShareOption visib) {
		this.visib = visib;
	}
	
	public int getRating() {
		return this.rating;
	}
	public void setRating(int rating) {
		this.rating = rating;
	}
	
	public float getAvgRating() {
		return this.avgRating;
	}
	public void setAvgRating(float avgRating) {
		this.avgRating = avgRating;
	}
	
	public int getNumVote() {
		return this.numVote;
	}
	public void setNumVote(int numVote) {
		this.numVote = numVote;
	}
	
	public String getLinkToSource() {
		return this.linkToSource;
	}
	public void setLinkToSource(String linkToSource) {
		this.linkToSource = linkToSource;
	}
	
	public double getPricePerView() {
		return this.pricePerView;
	}
	public void setPricePerView(double pricePerView) {
		this.pricePerView = pricePerView;
	}
	
	public int getTargetGroupID() {
		return this.targetGroupID;
	}
	public void setTargetGroupID(int targetGroupID) {
		this.targetGroupID = targetGroupID;
	}
	
	public String getCreatorName() {
		return this.creatorName;
	}
	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}
	
	public String getOwnerGroupName() {
		return this.ownerGroupName;
	}
	public void setOwnerGroupName(String ownerGroupName) {
		this.ownerGroupName = ownerGroupName;
	}
	
	public int getCreatorImageNum() {
		return this.creatorImageNum;
	}
	public void setCreatorImageNum(int creatorImageNum) {
		this.creatorImageNum = creatorImageNum;
	}
	
	/**
	 * Recreates the repository if the field was cleared, so callers of this accessor always
	 * receive a non-null instance; the lazy getters read m_repo directly.
	 */
	protected SnippetsWS getRepository(){
		if (this.m_repo == null)
			this.m_repo = new SnippetsWS();
		return this.m_repo;
	}
	
	@Override
	public String toString() {
		// Identifying summary only; description, code, dates and the collections are left out.
		return String.format("ID=%d;OwnerGroupID=%d;CreatorID=%d;Name=%s;Visibility=%s;TargetGroupID=%d", 
				this.id, this.ownerGroupID, this.creatorID, this.name, this.visib, this.targetGroupID);
	}

	/*
	 * ===========  Json Union/Parse  ============
	 */ 
	@Override
	public void addJsonContent(JsonGenerator generator) throws IOException {
		// The JSON keys differ from the XML tag names and several carry a Comm prefix;
		// parseJsonContent reads exactly these keys, so a rename must be made in both methods.
		generator.writeNumberField("CommID", this.id);
		generator.writeNumberField("CommOwnerGroupID", this.ownerGroupID);
		generator.writeNumberField("CommCreatorID", this.creatorID);
		generator.writeStringField("Name", this.name);
		generator.writeStringField("Description", this.descr);		
		generator.writeStringField("Code", this.code);
		// Dates and visibility are written only when non-null, so the key is absent rather than
		// null; the false flag given to Utils.formatDate must match the one parseJsonContent gives
		// to Utils.parseDate.
		if (this.created != null)
			generator.writeStringField("CommCreated", Utils.formatDate(this.created, false));
		if (this.modified != null)
			generator.writeStringField("CommModified", Utils.formatDate(this.modified, false));
		if (this.visib != null)
			generator.writeStringField("CommVisibility", this.visib.name());
		generator.writeNumberField("Rating", this.rating);
		generator.writeNumberField("CommAvgRating", this.avgRating);
		generator.writeNumberField("CommNumVote", this.numVote);		
		generator.writeStringField("LinkToSource", this.linkToSource);		
		generator.writeNumberField("PricePerView", this.pricePerView);	
		generator.writeNumberField("TargetGroupID", this.targetGroupID);	
		// Helpers
		generator.writeStringField("CreatorName", this.creatorName);
		generator.writeStringField("OwnerGroupName", this.ownerGroupName);
		generator.writeNumberField("CreatorImageNum", this.creatorImageNum);
		
		// Reads the fields directly and never triggers a repository call, so a snippet whose tags
		// or properties were not loaded or set is written without them; comments and channels are
		// not written at all.
		if (this.m_tags != null){
			generator.writeArrayFieldStart("CommTags");
			for (String tag : this.m_tags)
				generator.writeObject(tag);
			generator.writeEndArray();
		}
		if (this.m_properties != null){
			generator.writeArrayFieldStart("CommProperties");
			// Each property becomes a nested JSON object whose fields come from
			// SnippetProperty.addJsonContent.
			for (SnippetProperty prop : this.m_properties){
				generator.writeStartObject();
				prop.addJsonContent(generator);
				generator.writeEndObject();
			}
			generator.writeEndArray();
		}
	}
	@Override
	public void parseJsonContent(JsonNode dataNode) 
			throws JsonParseException, JsonMappingException, IOException {
		// Every key is optional: a missing key leaves the current value, so parsing into a fresh
		// instance keeps defaults such as id -1 and Private visibility.
		JsonNode node = null;
		
		node = dataNode.get("CommID");
		if (node != null)
			this.id = node.getLongValue();
		node = dataNode.get("CommOwnerGroupID");
		if (node != null)
			this.ownerGroupID = node.getIntValue();
		node = dataNode.get("CommCreatorID");
		if (node != null)
			this.creatorID = node.getIntValue();
		node = dataNode.get("Name");
		if (node != null)
			this.name = node.getTextValue();
		node = dataNode.get("Description");
		if (node != null)
			this.descr = node.getTextValue();
		node = dataNode.get("Code");
		if (node != null)
			this.code = node.getTextValue();
		node = dataNode.get("CommCreated");
		if (node != null)
			this.created = Utils.parseDate(node.getTextValue(), false);
		node = dataNode.get("CommModified");
		if (node != null)
			this.modified = Utils.parseDate(node.getTextValue(), false);
		node = dataNode.get("CommVisibility");
		// ShareOption.valueOf throws IllegalArgumentException if the text is not exactly the name
		// of a constant.
		if (node != null)
			this.visib = ShareOption.valueOf(node.getTextValue());
		node = dataNode.get("Rating");
		if (node != null)
			this.rating = node.getIntValue();
		node = dataNode.get("CommAvgRating");
		if (node != null)
			this.avgRating = (float)node.getDoubleValue();
		node = dataNode.get("CommNumVote");
		if (node != null)
			this.numVote = node.getIntValue();
		node = dataNode.get("LinkToSource");
		if (node != null)
			this.linkToSource = node.getTextValue();
		node = dataNode.get("PricePerView");
		if (node != null)
			this.pricePerView = node.getDoubleValue();
		node = dataNode.get("TargetGroupID");
		if (node != null)
			this.targetGroupID = node.getIntValue();
		// Helpers
		node = dataNode.get("CreatorName");
		if (node != null)
			this.creatorName = node.getTextValue();
		node = dataNode.get("OwnerGroupName");
		if (node != null)
			this.ownerGroupName = node.getTextValue();
		node = dataNode.get("CreatorImageNum");
		if (node != null)
			this.creatorImageNum = node.getIntValue();
		
		// Parsed tags are appended to any list already present rather than replacing it, so
		// parsing into an instance whose tags were loaded adds to them; once the list exists,
		// getTags no longer queries the repository.
		node = dataNode.get("CommTags");
		if (node != null){
			if (this.m_tags == null)
				this.m_tags = new ArrayList<String>();
			Iterator<JsonNode> nodes = node.getElements();
			while(nodes.hasNext()){
				JsonNode tagNode = nodes.next();
				this.m_tags.add(tagNode.getTextValue());
			}			
		}
		
		// Same append behaviour for properties, each element parsed into a new SnippetProperty.
		node = dataNode.get("CommProperties");
		if (node != null){
			if (this.m_properties == null)
				this.m_properties = new ArrayList<SnippetProperty>();
			Iterator<JsonNode> nodes = node.getElements();
			while(nodes.hasNext()){
				JsonNode propNode = nodes.next();
				SnippetProperty prop = new SnippetProperty();
				prop.parseJsonContent(propNode);
				this.m_properties.add(prop);
			}		
		} 
	}

	/*
	 * ===========  XML Union/Parse  ============
	 */
	@Override
	public void addXMLContent(Document doc, Element dataNode) {
		// Numbers become text by string concatenation, e.g. an avgRating of 4.5f gives "4.5" and
		// the default id gives "-1"; parseXMLContent turns them back with the matching parse
		// methods.
		Utils.createAndFillElement(doc, dataNode, Snippet.ID_TAG_NAME, "" + this.id);
		Utils.createAndFillElement(doc, dataNode, Snippet.OWNERGROUP_TAG_NAME, "" + this.ownerGroupID);
		Utils.createAndFillElement(doc, dataNode, Snippet.CREATOR_TAG_NAME, "" + this.creatorID);
		Utils.createAndFillElement(doc, dataNode, Snippet.NAME_TAG_NAME, this.name);
		Utils.createAndFillElement(doc, dataNode, Snippet.DESCR_TAG_NAME, this.descr);
		Utils.createAndFillElement(doc, dataNode, Snippet.CODE_TAG_NAME, this.code);
		// XML passes true as the date flag, unlike JSON, and parseXMLContent passes the same true
		// when reading.
		if (this.created != null)
			Utils.createAndFillElement(doc, dataNode, Snippet.CREATED_TAG_NAME, Utils.formatDate(this.created, true));
		if (this.modified != null)
			Utils.createAndFillElement(doc, dataNode, Snippet.MODIFIED_TAG_NAME, Utils.formatDate(this.modified, true));
		if (this.visib != null)
			Utils.createAndFillElement(doc, dataNode, Snippet.VISIB_TAG_NAME, this.visib.name());
		Utils.createAndFillElement(doc, dataNode, Snippet.RATING_TAG_NAME, "" + this.rating);
		Utils.createAndFillElement(doc, dataNode, Snippet.AVGRATING_TAG_NAME, "" + this.avgRating);
		Utils.createAndFillElement(doc, dataNode, Snippet.NUMVOTE_TAG_NAME, "" + this.numVote);
		Utils.createAndFillElement(doc, dataNode, Snippet.LINKSOURCE_TAG_NAME, this.linkToSource);
		Utils.createAndFillElement(doc, dataNode, Snippet.PRICE_TAG_NAME, "" + this.pricePerView);
		Utils.createAndFillElement(doc, dataNode, Snippet.TARGETGROUP_TAG_NAME, "" + this.targetGroupID);
		// Helpers
		Utils.createAndFillElement(doc, dataNode, Snippet.CREATORNAME_TAG_NAME, this.creatorName);
		Utils.createAndFillElement(doc, dataNode, Snippet.OWNERGROUPNAME_TAG_NAME, this.ownerGroupName);
		Utils.createAndFillElement(doc, dataNode, Snippet.CREATORIMGNUM_TAG_NAME, "" + this.creatorImageNum);
		// Tags
		if (this.m_tags != null) {
			Element tagsNode = Utils.createAndFillElement(doc, dataNode, Snippet.TAGS_TAG_NAME, null);
			for (String tag : this.m_tags)
				Utils.createAndFillElement(doc, tagsNode, Snippet.SINGLE_TAG_TAG_NAME, tag);
		}

		// properties
		if (this.m_properties != null) {
			// Each property gets its own element, named by the property itself and filled by
			// SnippetProperty.addXMLContent.
			Element propListNode = Utils.createAndFillElement(doc, dataNode, Snippet.PROPERTIES_TAG_NAME, null);
			for (SnippetProperty prop : this.m_properties) {
				Element propNode = Utils.createAndFillElement(doc, propListNode, prop.getXMLTagName(), null);
				prop.addXMLContent(doc, propNode);
				propListNode.appendChild(propNode);
			}
		}
	}
	@Override
	public void parseXMLContent(Element root) {
		// Missing elements leave fields unchanged; a present numeric element whose text is not a
		// valid number throws NumberFormatException, and an unknown visibility name throws
		// IllegalArgumentException, with the fields parsed before it already updated.
		Node node = null;

		node = Utils.getNode(root, Snippet.ID_TAG_NAME);
		if (node != null)
			this.id = Long.parseLong(node.getTextContent());
		node = Utils.getNode(root, Snippet.OWNERGROUP_TAG_NAME);
		if (node != null)
			this.ownerGroupID = Integer.parseInt(node.getTextContent());
		node = Utils.getNode(root, Snippet.CREATOR_TAG_NAME);
		if (node != null)
			this.creatorID = Integer.parseInt(node.getTextContent());
		node = Utils.getNode(root, Snippet.NAME_TAG_NAME);
		if (node != null)
			this.name = node.getTextContent();
		node = Utils.getNode(root, Snippet.DESCR_TAG_NAME);
		if (node != null)
			this.descr = node.getTextContent();
		node = Utils.getNode(root, Snippet.CODE_TAG_NAME);
		if (node != null)
			this.code = node.getTextContent();
		node = Utils.getNode(root, Snippet.CREATED_TAG_NAME);
		if (node != null)
			this.created = Utils.parseDate(node.getTextContent(), true);
		node = Utils.getNode(root, Snippet.MODIFIED_TAG_NAME);
		if (node != null)
			this.modified = Utils.parseDate(node.getTextContent(), true);
		node = Utils.getNode(root, Snippet.VISIB_TAG_NAME);
		if (node != null)
			this.visib = ShareOption.valueOf(node.getTextContent());
		node = Utils.getNode(root, Snippet.RATING_TAG_NAME);
		if (node != null)
			this.rating = Integer.parseInt(node.getTextContent());
		node = Utils.getNode(root, Snippet.AVGRATING_TAG_NAME);
		if (node != null)
			this.avgRating = Float.parseFloat(node.getTextContent());
		node = Utils.getNode(root, Snippet.NUMVOTE_TAG_NAME);
		if (node != null)
			this.numVote = Integer.parseInt(node.getTextContent());
		node = Utils.getNode(root, Snippet.LINKSOURCE_TAG_NAME);
		if (node != null)
			this.linkToSource = node.getTextContent();
		node = Utils.getNode(root, Snippet.PRICE_TAG_NAME);
		if (node != null)
			this.pricePerView = Double.parseDouble(node.getTextContent());
		node = Utils.getNode(root, Snippet.TARGETGROUP_TAG_NAME);
		if (node != null)
			this.targetGroupID = Integer.parseInt(node.getTextContent());
		// Helpers
		node = Utils.getNode(root, Snippet.CREATORNAME_TAG_NAME);
		if (node != null)
			this.creatorName = node.getTextContent();
		node = Utils.getNode(root, Snippet.OWNERGROUPNAME_TAG_NAME);
		if (node != null)
			this.ownerGroupName = node.getTextContent();
		node = Utils.getNode(root, Snippet.CREATORIMGNUM_TAG_NAME);
		if (node != null)
			this.creatorImageNum = Integer.parseInt(node.getTextContent());
		
		// Tags
		Node tagsNode = Utils.getNode(root, Snippet.TAGS_TAG_NAME);
		// Tags are appended to any existing list, one entry per Tag child, in document order.
		if (tagsNode != null && tagsNode instanceof Element) {
			NodeList tagsNodes = Utils.getNodes((Element) tagsNode, Snippet.SINGLE_TAG_TAG_NAME);
			if (tagsNodes != null) {
				if (this.m_tags == null)
					this.m_tags = new ArrayList<String>();
				for (int i = 0; i < tagsNodes.getLength(); i++)
					this.m_tags.add(tagsNodes.item(i).getTextContent());
			}
		}
		// properties
		Node propertiesNode = Utils.getNode(root, Snippet.PROPERTIES_TAG_NAME);
		// Properties are read only from children named Property, each parsed into a new
		// SnippetProperty and appended to any existing list.
		if (propertiesNode != null && propertiesNode instanceof Element) {
			NodeList propNodes = Utils.getNodes((Element) propertiesNode, Snippet.SINGLE_PROPERTY_TAG_NAME);
			if (propNodes != null) {
				if (this.m_properties == null)
					this.m_properties = new ArrayList<SnippetProperty>();
				for (int i = 0; i < propNodes.getLength(); i++) {
					SnippetProperty newProp = new SnippetProperty();
					newProp.parseXMLContent((Element) propNodes.item(i));
					this.m_properties.add(newProp);
				}
			}
		}
	}
	
	/*
	 *  ================  VALIDATION FOR SNIPPET  ================ 
	 */
	public static boolean snippetNameIsValid(String candidateName){
		// The three validators delegate to Utils.nameIsValid with the bounds above; code is
		// checked from MIN_CODE_LEN to MAX_DESCR_LEN, so it needs at least 3 characters but has no
		// practical maximum.
		return Utils.nameIsValid(
				candidateName, Snippet.MIN_NAME_LEN, Snippet.MAX_NAME_LEN, true);
	}
	public static boolean snippetCodeIsValid(String candidateText){
		return Utils.nameIsValid(
				candidateText, Snippet.MIN_CODE_LEN, Snippet.MAX_DESCR_LEN, true);
	}
	public static boolean snippetDescrIsValid(String candidateText){
		return Utils.nameIsValid(
				candidateText, Snippet.MIN_DESCR_LEN, Snippet.MAX_DESCR_LEN, true);
	}
	/*
	 * ======= authorization ===========
	 */
	public boolean canByEdited(User user, boolean forceRefresh) {
		// Decided in order: no user is refused; an unstored snippet may be edited by anyone; a
		// stored one may be edited by an administrator of its owner group, or by its creator if
		// the creator also belongs to that group. forceRefresh is passed through to the User group
		// checks.
		if (user == null)
			return false;
		else if (this.id <= 0)
			return true;
		else if (user.administerGroup(this.ownerGroupID, forceRefresh))
			return true;
		else if (user.getId() == this.creatorID
				&& user.belongsToGroup(this.ownerGroupID, forceRefresh))
			return true;
		else
			return false;
	}	
	public boolean isAllowedToChangeVisibility(User user, boolean forceRefresh) {
		// Stricter than canByEdited: for a stored snippet only an administrator of the owner group
		// may change visibility, and being the creator is not enough.
		if (user == null)
			return false;
		else if (this.id <= 0)
			return true;
		return user.administerGroup(this.ownerGroupID, forceRefresh);
	}
	
	/*
	 * ======= Get property value ===========
	 */
	public String getPropertyValue(String name) {
		// Returns the value of the first property whose trimmed name equals the trimmed argument
		// ignoring case, e.g. " Lang " matches a property named "lang"; a null or empty name, or
		// no match, gives an empty string. Reading the properties triggers their lazy load.
		if (Utils.isNullOrEmpty(name))
			return "";
		name = name.trim();
		for (SnippetProperty prop : this.getProperties())
			if (prop != null 
					&& prop.getName() != null 
					&& prop.getName().trim().equalsIgnoreCase(name))
				return prop.getValue();
		return "";
	}
	
	/*
	 * ======= order snippet by code===========
	 */
	public static Comparator<Snippet> CodeOrder = new Comparator<Snippet>() {
		@Override
		public int compare(Snippet o1, Snippet o2) {
			if (o1 == null){
				if (o2 == null)
					return 0;
				else
					return 1;				
			} else {
				if (o2 == null)
					return -1;
				else
					return o1.getCode().compareTo(o2.getCode());
			}
		}
	};
	
	/*
	 * ================  SNIPPET CODE HASH  ================ 
	 */
	public String getCodeHash(){
		// Returns the MD5 digest of the code as 32 lowercase hex digits, or null when the code is
		// null or MD5 is unavailable; getBytes uses the platform default charset, so the same code
		// can hash differently where defaults differ.
		if (this.code == null)
			return null;		
		// md5 
		MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			log.error("Cannot execute getHashCode()", e);
			return null;
		}
		m.reset();
		m.update(this.code.getBytes());
		byte[] digest = m.digest();
		// Signum 1 keeps the number non-negative, so toString(16) has no minus sign, but leading
		// zero nibbles vanish: a digest starting with byte 0x0a gives 31 digits, and the loop
		// below prepends one zero.
		BigInteger bigInt = new BigInteger(1,digest);
		String hashtext = bigInt.toString(16);
		// zero pad to the full 32 chars
		while(hashtext.length() < 32 )
		  hashtext = "0"+hashtext;
		return hashtext;
	}
}
