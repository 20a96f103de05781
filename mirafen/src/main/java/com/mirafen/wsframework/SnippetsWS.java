package com.mirafen.wsframework;

import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.Snippet;
import com.mirafen.entities.SnippetComment;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.entities.Tag;
import com.mirafen.serialize.S2CResBaseEntity;
import com.mirafen.serialize.S2CResListBaseEntity;
import com.mirafen.serialize.S2CResListObj;
import com.mirafen.serialize.S2CResObj;
import com.mirafen.serialize.S2CSerializer;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The class is used to perform requests to the Snippet Service Web Interface.
 * Give the registration details to the class constructor.

 * The class is also used as a facade for all snippet-related web services

 * For retrieving snippets see:
 * {@link SnippetsWS#getSnippetsForSearch(String)} and
 * {@link SnippetsWS#getSnippetsForSearch(String, int[])}, and
 * {@link SnippetsWS#getSnippetsForSearch(String, int, int)} and
 * {@link SnippetsWS#getSnippetsForSearch(String, int[], int, int)}
 * {@link SnippetsWS#getSnippetsForSearch(String, boolean, int)}
 * {@link SnippetsWS#getSnippetsForSearch(String, int, int, boolean, int)}
 * {@link SnippetsWS#findItems()}

 * For adding and rating snippet to service see

 * {@link SnippetsWS#saveSnippet(Snippet)}.
 * {@link SnippetsWS#addSnippetTags(long, List)}
 * {@link SnippetsWS#rateSnippet(long, int)}
 * {@link SnippetsWS#storeHit(long)}

 * See all methods of the class for available operations on the snippet service.
 * */

public class SnippetsWS extends BaseWS
{
	// Read only interface
	private final String FIND_SNIPPETS_URL = "OAuthSnippets/" + "FindItems";
	private final String FINDPAGED_SNIPPETS_URL = "OAuthSnippets/" + "FindItemsPaged";
	private final String FINDPAGED_SNIPPETIDS_URL = "OAuthSnippets/" + "FindItemsIDPaged";
	private final String FINDPUB_SNIPPETSIDS_URL = "OAuthSnippets/" + "FindPubItemsID";
	private final String FINDPUB_SNIPPETS_URL = "OAuthSnippets/" + "FindPubItems";
	private final String FINDGROUP_SNIPPETS_URL = "OAuthSnippets/" + "FindGroupItems";
	private final String FINDGROUPS_SNIPPETS_URL = "OAuthSnippets/" + "FindGroupsItems";
	private final String GET_SNIPPET_URL = "OAuthSnippets/" + "Get";
	private final String GET_TAGS_URL = "OAuthSnippets/" + "GetTags";
	private final String GET_TAGSOCCURRENCES_URL = "OAuthSnippets/" + "GetTagsOccurrences";
	private final String GET_PROPERTIES_URL = "OAuthSnippets/" + "GetProperties";
	private final String GET_CHANNELS_URL = "OAuthSnippets/" + "GetChannels";
	private final String GET_COMMENTS_URL = "OAuthSnippets/" + "GetComments";
	private final String GET_COMMENT_URL = "OAuthSnippets/" + "GetComment";
	private final String COUNT_SNIPPET_URL = "OAuthSnippets/" + "Count";
	
	// Write interface
	private final String CREATE_SNIPPET_URL = "OAuthSnippets/" + "Add";
	private final String RATE_SNIPPET_URL = "OAuthSnippets/" + "Rate";
	private final String PUBLISH_SNIPPET_URL = "OAuthSnippets/" + "Publish";
	private final String ADD_TAGS_URL = "OAuthSnippets/" + "AddTags";
	private final String ADD_PROPERTY_URL = "OAuthSnippets/" + "AddProperty";
	private final String ADD_PROPERTIES_URL = "OAuthSnippets/" + "AddProperties";
	private final String ADD_COMMENT_URL = "OAuthSnippets/" + "AddComment";
	private final String CLEAR_TAGS_URL = "OAuthSnippets/" + "ClearTags";
	private final String DELETE_TAGS_URL = "OAuthSnippets/" + "DeleteTags";
	private final String DELETE_SNIPPET_URL = "OAuthSnippets/" + "Delete";
	private final String DELETE_PROPERTY_BYNAME_URL = "OAuthSnippets/" + "DeletePropertyByName";
	private final String DELETE_COMMENT_URL = "OAuthSnippets/" + "DeleteComment";
	
	// Search service implementation
	private final String SEARCH_SNIPPET_URL = "Search/" + "Get";
	private final String SEARCH_SNIPPET_OFGROUPS_URL = "Search/" + "GetForGroups";

	// Interface to track user interaction with snippets
	private final String COPY_SNIPPET_URL = "Explore/" + "WhoCopy";
	private final String USE_SNIPPET_URL = "Explore/" + "WhoUse";
	/**
	 * This endpoint has no service prefix. storeHit appends the snippet ID to it as a path
	 * segment.
	 */
	private final String HIT_SNIPPET_URL = "SnippetHit";
	

	/**
	 * Default empty constructor.
	 * */
	public SnippetsWS()
	{
		super();
	}
	
	/**
	 * Default constructor that takes user's credentials.
	 * */
	public SnippetsWS (String username, String password)
	{
		// No request is made here. The credentials are only stored, and methods that call
		// checkLogin log in when they need to.
		super();

		setUsername(username);
		setPassword(password);
	}

	
	/**
	 * Performs a search to a set of snippets.
	 * @param searchText The text to search. Could be a sentence, title words or tags
	 *                   prefixed with # character.
	 * @return A paginated list of Snippet objects.
	 * */
	public PaginatedList<Snippet> getSnippetsForSearch(String searchText)
	{
		// Default paging asks for up to Integer.MAX_VALUE results starting at 0. It sends
		// onlyCreated=false and 0 as onlyOfGroup.
		return getSnippetsForSearch(searchText, Integer.MAX_VALUE, 0, false, 0);
	}
	
	/**
	 * Performs a search to a subset of snippets starting from the start value.
	 * @param searchText The text to search. Could be a sentence, title words or tags
	 *           		 prefixed with # character.
	 * @param maxNum	 The maximum number of snippets to be returned.
	 * @param start      The start number of snippets.
	 * @return A paginated list of Snippets objects.
	 * */
	public PaginatedList<Snippet> getSnippetsForSearch(String searchText, int maxNum, int start)
	{
		return getSnippetsForSearch(searchText, maxNum, start, false, 0);
	}
	
	/**
	 * Performs a search within all snippet (if onlyCreated is false) or only within
	 * the user's snippets belonging to group: onlyOfGroup.
	 * @param searchText The text to search. Could be a sentence, title words or tags
	 *           		 prefixed with # character.
	 * @param onlyCreated Boolean value that indicates whether the search should be
	 * performed on all snippets seen (false value) or only on those created by the user
	 * @param onlyOfGroup The group ID
	 * @return A paginated list of Snippets.
	 * */
	public PaginatedList<Snippet> getSnippetsForSearch(String searchText, boolean onlyCreated,
													   int onlyOfGroup)
	{
		return getSnippetsForSearch(searchText, Integer.MAX_VALUE, 0, onlyCreated, onlyOfGroup);
	}
	
	/**
	 * Performs a search within a subset of all snippets (if onlyCreated is false) or only
	 * within a selected subset of user's snippets belonging to group: onlyOfGroup.
	 * @param searchText The text to search. Could be a sentence, title words or tags
	 *           		 prefixed with # character.
	 * @param maxNum	 The maximum number of snippets to be returned.
	 * @param start      The start number of snippets.
	 * @param onlyCreated Boolean value that indicates whether the search should be
	 * performed on all snippets seen (false value) or only on those created by the user
	 * @param onlyOfGroup The group ID
	 * @return A list of Snippet objects.
	 * */
	public PaginatedList<Snippet> getSnippetsForSearch(String searchText, int maxNum, int start,
													   boolean onlyCreated, int onlyOfGroup)
	{
		String querystring = "";
		try
		{
			// The search text is URL-encoded because it can contain spaces, '#', '&' and '='. A
			// null searchText makes URLEncoder.encode throw NullPointerException. Numbers and the
			// %b boolean ("true"/"false") need no encoding.
			querystring = String.format ("query=%s&maxNum=%d&start=%d&onlyCreated=%b&onlyOfGroup=%d", 
					URLEncoder.encode(searchText, "UTF-8"), maxNum, start, onlyCreated, onlyOfGroup);
		} 
		catch (UnsupportedEncodingException e1)
		{
			setLastErrorMessage(ErrorCodes.WRONG_INPUT, "Cannot encode search text:" + searchText);
			// Every Java platform supports UTF-8, so this branch is not expected to run. If it
			// does, the failure is recorded as the last error and an empty page with total 0 is
			// returned instead of throwing. Callers must check the last error to tell this apart
			// from an empty result.
			return new PaginatedList<Snippet>(new ArrayList<Snippet>(), 0, null);
		}
		
		S2CResListBaseEntity<Snippet> resp = sendReqListBaseEntity(SEARCH_SNIPPET_URL, querystring, false,
																   false, Snippet.class);
		return getPaginatedListFromResp(resp, Snippet.class);
	}
	
	/**
	 * Performs a search within a set of groups given by their IDs in the groups array
	 * @param searchText The text to search. Could be a sentence, words or tags prefixed
	 * by unique '#' character
	 * @param groups The array with IDs of groups. 
	 * @return A paginated list of Snippet objects.
	 * */
	public PaginatedList<Snippet> getSnippetsForSearch(String searchText, int[] groups)
	{
		return getSnippetsForSearch(searchText, groups, Integer.MAX_VALUE, 0);
	}
	
	/**
	 * Performs a search within a subset of groups given by their IDs in the groups array
	 * @param searchText The text to search. Could be a sentence, words or tags prefixed
	 * by unique '#' character
	 * @param groups The array with IDs of groups.
	 * @param maxNum	 The maximum number of snippets to be returned.
	 * @param start      The start number of snippets.
	 * @return A paginated list of Snippet objects.
	 * */
	public PaginatedList<Snippet> getSnippetsForSearch(String searchText, int[] groups, int maxNum, int start)
	{
		String querystring = "";
		// The group IDs are joined with a space as separator. The joined string is URL-encoded as
		// a whole below, so the separators survive the query string.
		String content = Utils.mergeIntoCommaSeparatedString(groups,  ' ');
		try
		{
			querystring = String.format ("query=%s&groups=%s&maxNum=%d&start=%d",
			   								URLEncoder.encode(searchText, "UTF-8"),
			   								URLEncoder.encode(content, "UTF-8"),
			   								maxNum, start);
		} 
		catch (UnsupportedEncodingException e1)
		{
			setLastErrorMessage(ErrorCodes.WRONG_INPUT, "Cannot encode search text:" + searchText);
			return new PaginatedList<Snippet>(new ArrayList<Snippet>(), 0, null);
		}
		
		S2CResListBaseEntity<Snippet> resp = sendReqListBaseEntity(SEARCH_SNIPPET_OFGROUPS_URL,
				querystring, false, Snippet.class);
			   
		return getPaginatedListFromResp(resp, Snippet.class);
	}
	
	/**
	 * Gets snippet with snippetID snippet ID
	 * @param snippetID - The snippet ID
	 * @return Snippet object or null if no such object found
	 * */
	public Snippet getSnippetByID(long snippetID)
	{
		S2CResBaseEntity<Snippet> resp = sendReqBaseEntity(GET_SNIPPET_URL, 
			   								"snippetID=" + snippetID, false, Snippet.class);
		return parseBaseEntityResponse(resp, Snippet.class);
	}
	
	/**
	 * Gets the list of Snippet object with IDs given as snippetsID params.
	 * @param snippetsID an array of snippet IDs.
	 * @return Either the list of Snippet objects or null if no object with given snippetID
	 * stored in the system.
	 * */
	public List<Snippet> findItems(long[] snippetsID)
	{
		// IDs are joined with a space and sent as a single encoded "content" parameter. On an
		// encoding failure an empty list is returned and the error is recorded.
		String content = Utils.mergeIntoCommaSeparatedString(snippetsID,  ' ');
		String querystring = "";
		try
		{
			querystring = "content=" + URLEncoder.encode(content, "UTF-8");
		} 
		catch (UnsupportedEncodingException e)
		{
			setLastErrorMessage(ErrorCodes.WRONG_INPUT, "Cannot encode content:" + content);
			return new ArrayList<Snippet>();
		}
		
		S2CResListBaseEntity<Snippet> resp = sendReqListBaseEntity(FIND_SNIPPETS_URL, querystring,
																   true, Snippet.class);
		return getListFromResp(resp, Snippet.class);
	}
	
	/**
	 * Gets the list of all Snippet objects visible by the user.
	 * @return Either the list of Snippet objects or empty list in case
	 * there is no any Snippet object assigned to the user.
	 * */
	public List<Snippet> findItems()
	{
		// This fetches everything visible from position 0, with no owner filter, and keeps only
		// the list, so the paging information is discarded.
		return findItems(0, Integer.MAX_VALUE, false).list;
	}
	
	/**
	 * Gets a paginated list of snippets starting from position start, and limited by count.
	 * @param start - start index
	 * @param count - maximum number of snippets to be returned
	 * @return A paginated list of retrieved snippets
	 * */
	public PaginatedList<Snippet> findItems(int start, int count, boolean onlyOwned)
	{
		// Only numbers and booleans go into this query, so no URL encoding is needed.
		String querystring = String.format("start=%d&count=%d&onlyOwned=%b", start, count, onlyOwned);
		
		S2CResListBaseEntity<Snippet> resp = sendReqListBaseEntity(FINDPAGED_SNIPPETS_URL,
																querystring, false, Snippet.class);
		return getPaginatedListFromResp(resp, Snippet.class);
	}
	
	/**
	 * Gets a list of snippet IDs starting from position start, and limited by count.
	 * @param start - start index
	 * @param count - maximum number of snippets to be returned
	 * @return A paginated list of longs representing the retrieved snippet IDs
	 * */
	public PaginatedIDList findItemsID(int start, int count, boolean onlyOwned)
	{
		String querystring = String.format("start=%d&count=%d&onlyOwned=%b", start, count, onlyOwned);
		
		// The server returns IDs as strings, and they are converted to longs when the paginated
		// result is built.
		S2CResListObj<String> resp = sendReqListObj(FINDPAGED_SNIPPETIDS_URL, querystring, false);
		return getPaginatedListOfLongsFromResp(resp);
	}
	
	/**
	 * Gets a paginated list of snippet IDs starting from position start, and limited by count.
	 * @param start - start index
	 * @param count - maximum number of snippets to be returned
	 * @return A paginated list of longs representing the retrieved snippet IDs
	 * */
	public PaginatedIDList findPublicItemsID(int start, int count)
	{
		String querystring = String.format("start=%d&count=%d", start, count);
		
		S2CResListObj<String> resp = sendReqListObj(FINDPUB_SNIPPETSIDS_URL, querystring, false);
		return getPaginatedListOfLongsFromResp(resp);
	}
	
	/**
	 * Gets a paginated list of public snippets starting from position start, and limited by count.
	 * @param start - start index
	 * @param count - maximum number of snippets to be returned
	 * @return A paginated list of retrieved public snippets
	 * */
	public PaginatedList<Snippet> findPublicItems(int start, int count)
	{
		String querystring = String.format("start=%d&count=%d", start, count);
		
		S2CResListBaseEntity<Snippet> resp = sendReqListBaseEntity(FINDPUB_SNIPPETS_URL, querystring,
																	false, false, Snippet.class);
		return getPaginatedListFromResp(resp, Snippet.class);
	}
	
	/**
	 * Gets a paginated list of all snippets that belongs to the personal group in the system
	 * starting from position start, and limited by count.
	 * @param start - start index
	 * @param count - maximum number of snippets to be returned
	 * @return A paginated list of personal snippets
	 * */
	public PaginatedList<Snippet> findPersonalItems(int start, int count)
	{
		if(!checkLogin())
		{
			setLastErrorMessage(ErrorCodes.NOT_LOGGED_IN, "Cannot login into the system");
			return new PaginatedList<Snippet>(new ArrayList<Snippet>(), 0, null);
		}
		
		// The personal group ID is read from the current user, which is why the login check above
		// must pass first. A failed login returns an empty page with total 0, and no group query
		// is sent.
		return findGroupItems(start, count, getCurrentUser().getPersonalGroupID());
	}
	
	/**
	 * Gets a paginated list of snippets that belongs to the group with groupID groupID in the
	 * system, starting from position start, and limited by count.
	 * @param start - start index
	 * @param count - maximum number of snippets to be returned
	 * @param groupID - ID of the group
	 * @return A paginated list of retrieved snippets that belongs to the group
	 * */
	public PaginatedList<Snippet> findGroupItems(int start, int count, int groupID)
	{
		String querystring = String.format("groupID=%d&start=%d&count=%d", 
				groupID, start, count);
		
		S2CResListBaseEntity<Snippet> resp = sendReqListBaseEntity(FINDGROUP_SNIPPETS_URL, querystring, false, true, Snippet.class);
		return getPaginatedListFromResp(resp, Snippet.class);
	}
	
	/**
	 * Gets a paginated list of snippets that belongs to the groups with groupIDs given as
	 * groupIDs array of IDs, starting from position start, and limited by count.
	 * @param start - start index
	 * @param count - maximum number of snippets to be returned
	 * @param groupIDs - array of IDs of the groups
	 * @return A paginated list of retrieved snippets that belongs to the groups
	 * */
	public PaginatedList<Snippet> findGroupItems(int start, int count, int[] groupIDs)
	{
		String content = Utils.mergeIntoCommaSeparatedString(groupIDs,  ' ');
		String querystring = "";
		try
		{
			querystring = String.format ("content=%s&start=%d&count=%d",
			   								URLEncoder.encode(content, "UTF-8"), start, count);
		} 
		catch (UnsupportedEncodingException e)
		{
			setLastErrorMessage(ErrorCodes.WRONG_INPUT, "Cannot encode content:" + content);
			return new PaginatedList<Snippet>(new ArrayList<Snippet>(), 0, null);
		}
		
		S2CResListBaseEntity<Snippet> resp = sendReqListBaseEntity(FINDGROUPS_SNIPPETS_URL,
			   				querystring, false, true, Snippet.class);
		
		return getPaginatedListFromResp(resp, Snippet.class);
	}
	
	/**
	 * Gets a paginated list of snippets that belongs to the channels with IDs channelIDs
	 * array or to all channels if findAllChannels is true, 
	 * starting from position start, and limited by count.
	 * @param start - start index
	 * @param count - maximum number of snippets to be returned
	 * @param channelIDs - array of IDs of the channels
	 * @param findAllChannels - boolean flag that indicates that the search should be done
	 * across all channels. If the flag is set to true, then channelIDs array should be ignored.
	 * @return A paginated list of retrieved snippets that belongs to the channels
	 * */
	public PaginatedList<Snippet> findChannelsItems(int start, int count,
													int[] channelIDs, boolean findAllChannels)
	{
		// The channel filter is built as a property search expression: the string form of
		// DefaultProperty.Channel, then "=", then either "*" for all channels or the IDs joined
		// with ','. For example, {3, 7} gives "...=3,7". When findAllChannels is true, channelIDs
		// is never read, so it may be null.
		String search = DefaultProperty.Channel + "=" +
						(findAllChannels ? "*" : Utils.mergeIntoCommaSeparatedString(channelIDs, ','));

		// The argument order changes here. This method takes (start, count), but the search
		// overload takes (maxNum, start). The whole expression, including '=', ',' and '*', is
		// URL-encoded by that overload.
		return getSnippetsForSearch(search, count, start);
	}
	
	/**
	 * Gets the snippet comment with commentID
	 * @param commentID - ID of the comment
	 * @return A SnippetComment object or null
	 * */
	public SnippetComment getComment(long commentID)
	{
		S2CResBaseEntity<SnippetComment> resp = sendReqBaseEntity(GET_COMMENT_URL, 
										"commentID=" + commentID, false,
										   				SnippetComment.class);
		return parseBaseEntityResponse(resp, SnippetComment.class);
	}
	
	/**
	 * Gets the list of comments for snippet with ID snippetID
	 * @param snippetID - ID of the snippet
	 * @return The list of SnippetComment objects or empty list
	 * */
	public List<SnippetComment> getComments(long snippetID)
	{
		S2CResListBaseEntity<SnippetComment> resp = sendReqListBaseEntity(GET_COMMENTS_URL,
												"id=" + snippetID, false, SnippetComment.class);
		return getListFromResp(resp, SnippetComment.class);
	}
	
	/**
	 * Gets the list of tags assigned to snippet given by the snippetID
	 * @param snippetID ID of the snippet
	 * @return The list of tags
	 * */
	public List<String> getTags(long snippetID)
	{
		S2CResListBaseEntity<Tag> resp = sendReqListBaseEntity(GET_TAGS_URL, 
				"id=" + snippetID, false, Tag.class);
		
		// The tag values are copied out in the order the response lists them.
		List<Tag> respList = getListFromResp(resp, Tag.class);
		ArrayList<String> res = new ArrayList<String>();
		for(Tag t: respList)
		{
			res.add(t.getValue());
		}
		
		return res;
	}
	
	/**
	 * Gets the list of the most used tags given by the maximum number in the parameter maxNum
	 * @param maxNum The maximum number of the returned tags
	 * @return The list of tags
	 */
	public List<String> getTagsOccurrence(int maxNum)
	{
		S2CResListObj<String> resp = sendReqListObj(GET_TAGSOCCURRENCES_URL, 
				"maxNum=" + maxNum, false, false);
		
		return getListOfStringsFromResp(resp);
	}
	
	/**
	 * Gets the list of properties assigned to snippet given by the snippetID
	 * @param snippetID ID of the snippet
	 * @return The list of SnippetProperty objects or empty list
	 * */
	public List<SnippetProperty> getProperties(long snippetID)
	{
		S2CResListBaseEntity<SnippetProperty> resp = sendReqListBaseEntity(GET_PROPERTIES_URL,
											"id=" + snippetID, false, SnippetProperty.class);
		return getListFromResp(resp, SnippetProperty.class);
	}
	
	/**
	 * Gets the list of IDs of channels of the snippet given by the snippetID
	 * @param snippetID ID of the snippet
	 * @return A list of integer IDs or empty list
	 * */
	public List<Integer> getChannels(long snippetID)
	{
		// Channel IDs come back as strings and are parsed into Integers.
		S2CResListObj<String> resp = sendReqListObj(GET_CHANNELS_URL, "id=" + snippetID, false, false);
		
		return getListOfIntFromResp(resp);
	}
	
	/**
	 * Gets the number of available snippets of the current user
	 * @return the number of available snippets of the current user, -1 is returned either
	 * if there is no snippet to consider or when login fails.
	 * */
	public int countSnippets()
	{
		// -1 is sent as groupID for the case where no group is given.
		return countSnippets(-1);
	}
	
	/**
	 * Gets the number of available snippets of the current user or of the set of members
	 * assigned to the group given by groupID.
	 * @return the number of available snippets, -1 is returned either if there is no snippet
	 * to consider, when the user does not belong to group given as groupID  or when login fails.
	 * */
	public int countSnippets(int groupID)
	{
		S2CResObj<Object> resp = sendReqObj(COUNT_SNIPPET_URL, "groupID=" + groupID, false);
		// The server count is parsed as a long and then narrowed to int, so only the low 32 bits
		// are kept. The -1 failure value stays -1.
		return (int)parseLongResponse(resp);
	}
	
	/**
	 * Creates a new snippet object in the system.
	 * Before adding the snippet, tags, keywords, properties or comments to store them, the operation
	 * should exist in system.
	 * @param snippet The snippet to be added. The important fields are title, reference
	 * and tags.
	 * @return The id of the new snippet or -1 in case of any server error.
	 * */
	public long saveSnippet(Snippet snippet)
	{
		// Login is checked before serialization. A failure returns -1 and sends no request.
		if(!checkLogin())
		{
			setLastErrorMessage(ErrorCodes.NOT_LOGGED_IN, "Cannot login into the system");
			return -1;
		}

		// The snippet is serialized in this instance's configured format and sent URL-encoded as
		// one "content" parameter. A null snippet throws here, before any request.
		String content = snippet.serialize(m_serialFormat);
		String contentToSend = "";
		try
		{
			contentToSend = "content=" + URLEncoder.encode(content, "UTF-8");
		} 
		catch (UnsupportedEncodingException e)
		{
			setLastErrorMessage(ErrorCodes.WRONG_INPUT, "Cannot encode content:" + content);
			return -1;
		}
		
		S2CResObj<Object> resp = sendReqObj(CREATE_SNIPPET_URL, contentToSend, true);
		
		// The new snippet ID is parsed from the response. -1 means failure.
		return parseLongResponse(resp);	
	}

	/**
	 * Adds tags given as tags list to the snippet given as snippetID.
	 * @param snippetID The ID of the snippet
	 * @param tags The list of snippet tags to be added
	 * @return true value for success or false for an error.
	 * */
	public boolean addSnippetTags (long snippetID, List<String> tags)
	{
		// The snippet ID and the tags are serialized together into one list payload. A null list
		// throws at toArray. An empty list still sends a request.
		S2CSerializer ser = new S2CSerializer(m_serialFormat, snippetID,
														tags.toArray());
		String content = ser.serializeListObj();
		String contentToSend = "";
		try
		{
			contentToSend = "content=" + URLEncoder.encode(content, "UTF-8");
		} 
		catch (UnsupportedEncodingException e)
		{
			setLastErrorMessage(ErrorCodes.WRONG_INPUT, "Cannot encode content:" + content);
			return false;
		}
		
		S2CResObj<Object> resp = sendReqObj(ADD_TAGS_URL, contentToSend, true);
		
		return parseBoolResponse(resp);	
	}
	
	/**
	 * Adds property given as properties list to the snippet given as snippetID.
	 * @param snippetID The ID of the snippet
	 * @param properties The list of snippet properties to be added
	 * @return true value for success or false for an error.
	 * */
	public boolean addSnippetProperties(long snippetID, List<SnippetProperty> properties)
	{
		// Like tag adding, the snippet ID and the list go in one payload; the SnippetProperty
		// objects are written as entities (a list of plain objects takes simple values only).
		S2CSerializer ser = new S2CSerializer(m_serialFormat, snippetID, 
														properties.toArray(new SnippetProperty[0]));
		String content = ser.serializeBaseEntityList();
		String contentToSend = "";
		try
		{
			contentToSend = "content=" + URLEncoder.encode(content, "UTF-8");
		} 
		catch (UnsupportedEncodingException e)
		{
			setLastErrorMessage(ErrorCodes.WRONG_INPUT, "Cannot encode content:" + content);
			return false;
		}
		
		S2CResObj<Object> resp = sendReqObj(ADD_PROPERTIES_URL, contentToSend, true);
		
		return parseBoolResponse(resp);	
	}
	
	/**
	 * Adds property given as property to the snippet given as snippetID.
	 * @param snippetID The ID of the snippet
	 * @param propName The property name
	 * @param propValue The property value
	 * @param oldPropValue The old property value to be replaced with
	 * @return succces -> ID else -> <0.
	 * */
	public long addSnippetProperty(long snippetID, String propName, String propValue,
																String oldPropValue)
	{
		// Name and value are checked before any request is sent. This failure is only logged and
		// does not update the last error message. oldPropValue is not checked here, but it is
		// passed to URLEncoder.encode below, so it must be non-null.
		if(Utils.isNullOrEmpty(propName) || Utils.isNullOrEmpty(propValue))
		{
			log.error("Property name or value are null or empty");
			return -1;
		}
		
		String contentToSend = "";
		try
		{
			contentToSend = String.format("snippetID=%d&propName=%s&propValue=%s&oldPropValue=%s",
											snippetID,
										   	URLEncoder.encode(propName, "UTF-8"),
										   	URLEncoder.encode(propValue, "UTF-8"),
										   	URLEncoder.encode(oldPropValue, "UTF-8"));
		} 
		catch (UnsupportedEncodingException e)
		{
			setLastErrorMessage(ErrorCodes.WRONG_INPUT,
									"Cannot encode property name or value due to " + e);
			return -1;
		}
		
		S2CResObj<Object> resp = sendReqObj(ADD_PROPERTY_URL, contentToSend, true);
		
		return parseLongResponse(resp);	
	}
	
	/**
	 * Adds comment to the snippet given as snippetID.
	 * @param snippetID The ID of the snippet
	 * @param comment The comment string to be added to the snippet
	 * @return true for success or false for an error.
	 * */
	public boolean addSnippetComment (long snippetID, String comment)
	{
		// An empty or null comment is rejected locally. The failure is logged but does not update
		// the last error message.
		if(Utils.isNullOrEmpty(comment))
		{
			log.error("comment is null or empty");
			return false;
		}
		
		String contentToSend = "";
		try
		{
			contentToSend = String.format("snippetID=%d&comment=%s",
											snippetID, URLEncoder.encode(comment, "UTF-8"));
		} 
		catch (UnsupportedEncodingException e)
		{
			setLastErrorMessage(ErrorCodes.WRONG_INPUT,
									"Cannot encode comment due to " + e);
			return false;
		}
		
		S2CResObj<Object> resp = sendReqObj(ADD_COMMENT_URL, contentToSend, true);
		
		return parseBoolResponse(resp);		
	}

	/**
	 * Rates the snippet given as snippetID with rating.
	 * @param snippetID The ID of the snippet
	 * @param rating The numerical value (rating) of the snippet
	 * @return true for success or false for an error.
	 * */
	public boolean rateSnippet(long snippetID, int rating)
	{
		String contentToSend = String.format("snippetID=%d&rating=%d", snippetID, rating);
		
		S2CResObj<Object> resp = sendReqObj(RATE_SNIPPET_URL, contentToSend, true);
		
		return parseBoolResponse(resp);	
	}
	
	/**
	 * Publishes the snippet given as snippetID to channels with IDs channelIDs
	 * @param snippetID The ID of the snippet
	 * @param channelIDs The list of channels IDs
	 * @return true for success or false for an error.
	 * */
	public boolean publishSnippet(long snippetID, List<Integer> channelIDs)
	{
		// Invalid input is rejected locally and no request is made. A snippet ID of 0 or less, or
		// a null or empty channel list, returns false.
		if(snippetID <= 0 || Utils.isNullOrEmpty(channelIDs))
		{
			log.error("Input error:" + " snippetID=" + snippetID + "; channelsIDs=" + Utils.print(channelIDs));
			return false;
		}
		
		// The IDs are Integers joined with ',', so the value is digits, minus signs and commas and
		// is sent without URL encoding. For example, snippet 12 with channels [4, 9] gives
		// "snippetID=12&channelsIDs=4,9".
		String content = Utils.mergeIntoCommaSeparatedString(channelIDs.toArray(new Integer[] {}), ',');
		String contentToSend = String.format("snippetID=%d&channelsIDs=%s", snippetID, content);
		
		S2CResObj<Object> resp = sendReqObj(PUBLISH_SNIPPET_URL, contentToSend, true);
		
		return parseBoolResponse(resp);
	}
	
	/**
	 * Stores the snippet hit on the MiraFen server.
	 * @param snippetID the snippet which is hit
	 * @return true if the action succeeded, false otherwise
	 * */
	public boolean storeHit(long snippetID)
	{
		// Non-positive IDs are rejected locally, so no hit is recorded for them.
		if (snippetID <= 0)
		{
			log.error("Input error:" + " snippetID=" + snippetID);
			return false;
		}
		
		// The snippet ID is sent as a path segment with an empty parameter string. For example, ID
		// 42 posts to "SnippetHit/42".
		S2CResObj<Object> resp = sendReqObj(HIT_SNIPPET_URL + "/" + snippetID, "", true, false);
		return parseBoolResponse(resp);
	}
	
	/**
	 * Stores the snippet copy action on the MiraFen server.
	 * @param snippetID the snippet which is copied
	 * @return true if the action succeeded, false otherwise
	 * */
	public boolean storeCopyAction(long snippetID)
	{
		if (snippetID <= 0)
		{
			log.error("Input error:" + " snippetID=" + snippetID);
			return false;
		}
		
		// This endpoint uses "snippetId" with a lowercase d, while the OAuthSnippets calls use
		// "snippetID". Keep each name exactly as it is here. The embedded flag is always sent as
		// false.
		S2CResObj<Object> resp = sendReqObj(COPY_SNIPPET_URL, 
				"snippetId=" + snippetID + "&embedded=false", true, false);
		return parseBoolResponse(resp);
	}
	
	/**
	 * Stores the snippet use action on the MiraFen server.
	 * @param snippetID the snippet which is used
	 * @return true if the action succeeded, false otherwise
	 * */
	public boolean storeUseAction(long snippetID)
	{
		if (snippetID <= 0)
		{
			log.error("Input error:" + " snippetID=" + snippetID);
			return false;
		}
		
		S2CResObj<Object> resp = sendReqObj(USE_SNIPPET_URL, "snippetId=" + snippetID, 
				true, false);
		return parseBoolResponse(resp);
	}

	/**
	 * Clears all tags from snippet with ID snippetID
	 * @param snippetID of the snippet for which all the tags should be deleted
	 * @return true for success or false for an error.
	 * */
	public boolean clearSnippetTags(long snippetID)
	{
		String contentToSend = "snippetID=" + snippetID;
		S2CResObj<Object> resp = sendReqObj(CLEAR_TAGS_URL, contentToSend, true);
		
		return parseBoolResponse(resp);
	}
	
	/**
	 * Deletes the list of tags from the snippet object.
	 * @param snippetID of the snippet object
	 * @param tags The list of tags to be deleted
	 * @return true for success or false for an error.
	 * */
	public boolean deleteSnippetTags(long snippetID, List<String> tags)
	{
		// This uses the same payload shape as addSnippetTags, but goes to the delete endpoint, so
		// only the listed tags are removed. clearSnippetTags removes all of them.
		S2CSerializer ser = new S2CSerializer(m_serialFormat, snippetID,
														tags.toArray());
		String content = ser.serializeListObj();
		String contentToSend = "";
		try
		{
			contentToSend = "content=" + URLEncoder.encode(content, "UTF-8");
		} 
		catch (UnsupportedEncodingException e)
		{
			setLastErrorMessage(ErrorCodes.WRONG_INPUT, "Cannot encode content:" + content);
			return false;
		}
		
		S2CResObj<Object> resp = sendReqObj(DELETE_TAGS_URL, contentToSend, true);
		
		return parseBoolResponse(resp);		
	}
	
	/**
	 * Deletes the snippet object given its ID.
	 * @param snippetID The ID of the snippet object
	 * @return true for success or false for an error.
	 * */
	public boolean deleteSnippet(long snippetID)
	{
		String contentToSend = "snippetID=" + snippetID;
		S2CResObj<Object> resp = sendReqObj(DELETE_SNIPPET_URL, contentToSend, true);
		
		return parseBoolResponse(resp);
	}
	
	/**
	 * Deletes snippet property given as name and value.
	 * @param snippetID the ID of the snippet object
	 * @param name the property name
	 * @param value the property value
	 * @return true for success or false for an error.
	 * */
	public boolean deleteSnippetProperty(long snippetID, String name, String value)
	{
		String contentToSend = "";
		try
		{
			// Name and value are not checked for null here, so both must be non-null for
			// URLEncoder.encode.
			contentToSend = String.format("snippetID=%d&name=%s&value=%s", snippetID,
																	URLEncoder.encode(name, "UTF-8"),
																	URLEncoder.encode(value, "UTF-8"));
		} 
		catch (UnsupportedEncodingException e)
		{
			setLastErrorMessage(ErrorCodes.WRONG_INPUT,
					"Cannot encode name:" + name + " or value:" + value);
			return false;
		}
		
		S2CResObj<Object> resp = sendReqObj(DELETE_PROPERTY_BYNAME_URL, contentToSend, true);
		
		return parseBoolResponse(resp);	
	}
		
	/**
	 * Deletes comment with ID commentID
	 * @param commentID The ID of the comment
	 * @return true for success or false for an error.
	 * */
	public boolean deleteComment(long commentID)
	{
		String contentToSend = "commentID=" + commentID;
		
		S2CResObj<Object> resp = sendReqObj(DELETE_COMMENT_URL, contentToSend, true);
		
		return parseBoolResponse(resp);	
	}
}
