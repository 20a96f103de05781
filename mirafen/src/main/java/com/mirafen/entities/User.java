package com.mirafen.entities;

import com.mirafen.utils.Utils;
import com.mirafen.wsframework.UserWS;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.JsonMappingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * User entity that lazily loads its group lists through a UserWS repository and caches them on the
 * instance.
 */
public class User extends BaseEntity {

	private static final String ID_TAG_NAME = "ID";
	private static final String EMAIL_TAG_NAME = "EMail";
	private static final String NAME_TAG_NAME = "Name";
	private static final String LASTNAME_TAG_NAME = "LastName";
	private static final String NICKNAME_TAG_NAME = "NickName";
	private static final String PICTUREID_TAG_NAME = "PictureID";
	private static final String POINTS_TAG_NAME = "Points";
	private static final String ROLE_TAG_NAME = "Role";
	private static final String PERSONALGROUPID_TAG_NAME = "PersonalGroupID";
	private static final String DEFAULTGROUPID_TAG_NAME = "DefaultGroupID";
	private static final String PREFERENCES_TAG_NAME = "Preferences";
	
	
	
	//ElementsProviders
	private List<Group> m_groups = null;
	private List<Group> m_writableGroups = null;
	private List<Group> m_administeredGroups = null;
	private List<Group> m_channels = null;
	private UserWS m_repo = null;


	private int id = -1;
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	private String email = "";
	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}
	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	private String name = "";
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}


	private String lastName = "";
	/**
	 * @return the lastName
	 */
	public String getLastName() {
		return lastName;
	}
	/**
	 * @param lastName the lastName to set
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	private String nickName = "";
	/**
	 * @return the nickName
	 */
	public String getNickName() {
		return nickName;
	}
	/**
	 * @param nickName the nickName to set
	 */
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	
	private UserPreferences preferences;
	public UserPreferences getPreferences() {
		return preferences;
	}
	public void setPreferences(UserPreferences preferences) {
		this.preferences = preferences;
	}
	
	private long pictureID = -1;
	/**
	 * @return the pictureID
	 */
	public long getPictureID() {
		return pictureID;
	}

	/**
	 * @param pictureID the pictureID to set
	 */
	public void setPictureID(long pictureID) {
		this.pictureID = pictureID;
	}
	private int points = 0;

	/**
	 * @return the points
	 */
	public int getPoints() {
		return points;
	}

	/**
	 * @param points the points to set
	 */
	public void setPoints(int points) {
		this.points = points;
	}

	private UserRole role = UserRole.Normal;

	/**
	 * @return the role
	 */
	public UserRole getRole() {
		return role;
	}

	/**
	 * @param role the role to set
	 */
	public void setRole(UserRole role) {
		this.role = role;
	}

	private int personalGroupID = 0;
	public int getPersonalGroupID() {
		return personalGroupID;
	}
	public void setPersonalGroupID(int personalGroupID) {
		this.personalGroupID = personalGroupID;
	}
	private int defaultGroupID = 0;
	public int getDefaultGroupID() {
		return defaultGroupID;
	}
	public void setDefaultGroupID(int defaultGroupID) {
		this.defaultGroupID = defaultGroupID;
	}
	/**
	 * The cached list is reloaded when forceRefresh is true, and also whenever it is null or
	 * empty. This means an empty result is fetched again on every call.
	 */
	@JsonIgnore
	public List<Group> getGroups(boolean forceRefresh)
	{
		if(forceRefresh || Utils.isNullOrEmpty(m_groups))
		{
			m_groups = getRepository().getGroupsOfUser(this.id);
		}
		
		return m_groups;
	}
	/**
	 * Matches on group id. Null entries and a null list both lead to false.
	 */
	public boolean belongsToGroup(int groupID, boolean forceRefresh)
	{
		List<Group> groups = getGroups(forceRefresh);
		if(groups != null)
		{
			for (Group g : groups) {
				if(g != null && g.getId() == groupID)
				{
					return true;
				}
			}			
		}
		
		return false;
	}
	
	@JsonIgnore
	public List<Group> getAdministeredGroups(boolean forceRefresh)
	{
		if(forceRefresh || Utils.isNullOrEmpty(m_administeredGroups))
		{
			m_administeredGroups = getRepository().getAdministeredGroupsOfUser(this.id);
		}
		
		return m_administeredGroups;
	}
	/**
	 * Tells if this user has the permissions to admin the given group.
	 * @param groupID The group to check.
	 * @param forceRefresh true to force the refresh of the cached information.
	 * @return true if the user administers the group, false otherwise.
	 */
	public boolean administerGroup(int groupID, boolean forceRefresh)
	{
		List<Group> groups = getAdministeredGroups(forceRefresh);
		if(groups != null)
		{
			for (Group g : groups) {
				if(g != null && g.getId() == groupID)
				{
					return true;
				}
			}			
		}
		
		return false;
	}

	@JsonIgnore
	public List<Group> getWritableGroups(boolean forceRefresh)
	{
		if(forceRefresh || Utils.isNullOrEmpty(m_writableGroups))
		{
			m_writableGroups = getRepository().getWritableGroupsOfUser(this.id);
		}
		
		return m_writableGroups;
	}

	
	/**
	 * Tells if this user has the permissions to share using the given group.
	 * @param groupID The group to check.
	 * @param forceRefresh true to force the refresh of the cached information.
	 * @return true if the user can share on the group, false otherwise.
	 */
	public boolean canShareOnGroup(int groupID, boolean forceRefresh)
	{
		List<Group> groups = getWritableGroups(forceRefresh);
		if(groups != null)
		{
			for (Group g : groups) {
				if(g != null && g.getId() == groupID)
				{
					return true;
				}
			}			
		}
		
		return false;
	}

	
	@JsonIgnore
	public List<Group> getChannels(boolean forceRefresh)
	{
		if(forceRefresh || Utils.isNullOrEmpty(m_channels))
		{
			m_channels = getRepository().getChannelsOfUser(this.id);
		}
		
		return m_channels;
	}
	

	public User()
	{		
	}
	
	/**
	 * Sets m_isValid, a flag inherited from BaseEntity.
	 */
	public User(boolean isValid)
	{
		m_isValid = isValid;		
	}
	
	/**
	 * Creates the repository on first use and reuses it afterwards.
	 */
	protected UserWS getRepository()
	{
		if(m_repo == null)
		{
			m_repo = new UserWS();
		}

		return m_repo;
	}
	
	@Override
	public String toString() {
		return String.format("ID=%d;EMail=%s;Name=%s;NickName=%s;PictureID=%d;PersonalGroupID=%d",id,  email,  name + " " + lastName,  nickName,  pictureID, personalGroupID);
	}

	/**
	 * Converts the entity into its equivalent JSON.
	 * @param g The JsonGenerator to store the entity.
	 * @throws IOException
	 */
	public void addJsonContent(JsonGenerator g) throws IOException {
		g.writeNumberField("CommID", this.id);
		g.writeStringField("CommEMail", this.email);
		g.writeStringField("Name", this.name);
		g.writeStringField("LastName", this.lastName);
		g.writeStringField("CommNickName", this.nickName);
		// Preferences are written as a nested object only when they are present. parseJsonContent
		// creates new preferences only if that key exists.
		if(this.preferences != null)
		{
			g.writeObjectFieldStart("CommPreferences");
			this.preferences.addJsonContent(g);
			g.writeEndObject();
		}
		g.writeNumberField("CommPictureID", this.pictureID);
		g.writeNumberField("CommPoints", this.points);
		// The role is written by its enum name, such as "Admin", and not by its int code.
		if(this.role != null)
		{
			g.writeStringField("CommRole", this.role.name());
		}
		g.writeNumberField("CommPersonalGroupID", this.personalGroupID);
		g.writeNumberField("DefaultGroupID", this.defaultGroupID);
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

		node = dataNode.get("CommID");
		if(node != null)
		{
			id = node.getIntValue();
		}

		node = dataNode.get("CommEMail");
		if(node != null)
		{
			email = node.getTextValue();
		}
		
		node = dataNode.get("Name");
		if(node != null)
		{
			name = node.getTextValue();
		}

		node = dataNode.get("LastName");
		if(node != null)
		{
			lastName = node.getTextValue();
		}

		node = dataNode.get("CommNickName");
		if(node != null)
		{
			nickName = node.getTextValue();
		}

		node = dataNode.get("CommPreferences");
		if(node != null)
		{
			this.preferences = new UserPreferences();
			this.preferences.parseJsonContent(node);
		}

		node = dataNode.get("CommPictureID");
		if(node != null)
		{
			pictureID = node.getLongValue();
		}

		node = dataNode.get("CommPoints");
		if(node != null)
		{
			points = node.getIntValue();
		}

		node = dataNode.get("CommRole");
		if(node != null)
		{
			// UserRole.valueOf is case-sensitive and throws IllegalArgumentException for any name
			// that is not an enum constant.
			role = UserRole.valueOf(node.getTextValue());
		}

		node = dataNode.get("CommPersonalGroupID");
		if(node != null)
		{
			personalGroupID = node.getIntValue();
		}

		node = dataNode.get("DefaultGroupID");
		if(node != null)
		{
			defaultGroupID = node.getIntValue();
		}
	}
	
	/**
	 * Adds the data to the current XML element.
	 * @param doc The document being created.
	 * @param dataNode The element where it should be added.
	 */
	public void addXMLContent(Document doc, Element dataNode)
	{
		Utils.createAndFillElement(doc, dataNode, ID_TAG_NAME, id+"");
		Utils.createAndFillElement(doc, dataNode, EMAIL_TAG_NAME, email);
		Utils.createAndFillElement(doc, dataNode, NAME_TAG_NAME, name);
		Utils.createAndFillElement(doc, dataNode, LASTNAME_TAG_NAME, lastName);
		Utils.createAndFillElement(doc, dataNode, NICKNAME_TAG_NAME, nickName);
		
		if(preferences != null)
		{
			// The preferences element is created through Utils with a null text and then appended
			// to dataNode again.
			Element prefNode = Utils.createAndFillElement(doc, dataNode, PREFERENCES_TAG_NAME, null);
			preferences.addXMLContent(doc, prefNode);
			dataNode.appendChild(prefNode);
		}
		Utils.createAndFillElement(doc, dataNode, PICTUREID_TAG_NAME, pictureID+"");
		Utils.createAndFillElement(doc, dataNode, POINTS_TAG_NAME, points+"");
		if(role != null)
		{
			Utils.createAndFillElement(doc, dataNode, ROLE_TAG_NAME, role.name());
		}
		Utils.createAndFillElement(doc, dataNode, PERSONALGROUPID_TAG_NAME, personalGroupID+"");
		Utils.createAndFillElement(doc, dataNode, DEFAULTGROUPID_TAG_NAME, defaultGroupID+"");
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
			// A non-numeric id throws NumberFormatException, and the fields after it stay
			// unchanged.
			id = Integer.parseInt(node.getTextContent());
		}

		node = Utils.getNode(root, EMAIL_TAG_NAME);
		if(node != null)
		{
			email = node.getTextContent();
		}
		
		node = Utils.getNode(root, NAME_TAG_NAME);
		if(node != null)
		{
			name = node.getTextContent();
		}

		node = Utils.getNode(root, LASTNAME_TAG_NAME);
		if(node != null)
		{
			lastName = node.getTextContent();
		}

		node = Utils.getNode(root, NICKNAME_TAG_NAME);
		if(node != null)
		{
			nickName = node.getTextContent();
		}
		
		node = Utils.getNode(root, PREFERENCES_TAG_NAME);
		if(node != null)
		{
			preferences = new UserPreferences();
			// Cast to Element, which assumes Utils.getNode returns an element node for this tag.
			preferences.parseXMLContent((Element)node);
		}
		

		node = Utils.getNode(root, PICTUREID_TAG_NAME);
		if(node != null)
		{
			pictureID = Long.parseLong(node.getTextContent());
		}

		node = Utils.getNode(root, POINTS_TAG_NAME);
		if(node != null)
		{
			points = Integer.parseInt(node.getTextContent());
		}

		node = Utils.getNode(root, ROLE_TAG_NAME);
		if(node != null)
		{
			// The role must be the exact enum name, for example "S2CAdmin". Otherwise
			// IllegalArgumentException is thrown.
			role = UserRole.valueOf(node.getTextContent());
		}

		node = Utils.getNode(root, PERSONALGROUPID_TAG_NAME);
		if(node != null)
		{
			personalGroupID = Integer.parseInt(node.getTextContent());
		}

		node = Utils.getNode(root, DEFAULTGROUPID_TAG_NAME);
		if(node != null)
		{
			defaultGroupID = Integer.parseInt(node.getTextContent());
		}
	}

}
