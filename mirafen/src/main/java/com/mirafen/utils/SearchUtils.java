/*
 * Turns GUI filter selections and free text into a query string and runs the matching SnippetsWS
 * call for a SearchContext. callRemoteSearch composes the query through composeSearchString and
 * getFilterValues; an empty query switches to browsing channel, own, public or group items,
 * otherwise the text is sent with the context's scope. retrieveDefaultValues supplies each
 * filter's choices, either from a lazily fetched, shared cache of default properties or from the
 * current user's groups, channels and group members. Selected values map labels to ids, which
 * getIntListFromFilter and getSelectedGroups turn into int arrays for scoping.
 */
package com.mirafen.utils;

import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.Group;
import com.mirafen.entities.GroupPolicy;
import com.mirafen.entities.Snippet;
import com.mirafen.entities.User;
import com.mirafen.wsframework.BaseWS;
import com.mirafen.wsframework.BaseWS.PaginatedList;
import com.mirafen.wsframework.PropertiesWS;
import com.mirafen.wsframework.SnippetsWS;
import com.mirafen.wsframework.UserWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SearchUtils {
	private static Logger log = Logger.getLogger(SearchUtils.class);

	private static SnippetsWS snipRepo = new SnippetsWS();
	private static UserWS userRepo = new UserWS();
	private static PropertiesWS propRepo = new PropertiesWS();
	private static Map<String, DefaultProperty> defaultProperties = null;
	/**
	 * Compared with the text of each composed clause in composeSearchString, not with filter
	 * names.
	 */
	private static List<String> FILTERS_TO_SKIP = new ArrayList<String>();

	static {
		FILTERS_TO_SKIP.add("Channel");
		FILTERS_TO_SKIP.add("Group");
	}

	/**
	 * Return the filter composite with the name 'nameToFind' if found, null otherwise
	 * 
	 * @param filters
	 * @param nameToFind
	 * @return
	 */
	public static IS2CGUIFilter findFilter(List<? extends IS2CGUIFilter> filters, String nameToFind) {
		if (Utils.isNullOrEmpty(nameToFind)) {
			return null;
		}
		// Names match ignoring case and the first match wins; the filter list itself must not be
		// null.
		for (IS2CGUIFilter filterCompo : filters) {
			if (nameToFind.equalsIgnoreCase(filterCompo.getFilterName())) {
				return filterCompo;
			}
		}
		return null;
	}

	/**
	 * Composes the search string which will be sent to the server based on the current search and filter composites
	 * 
	 * @return
	 */
	public static String composeSearchString(String search, List<? extends IS2CGUIFilter> filterCompos) {
		StringBuilder completeSearch = new StringBuilder();
		String filter;
		// Read the current searched and selected filters to build the search string
		for (IS2CGUIFilter filterCompo : filterCompos) {
			filter = getFilterValues(filterCompo);
			// Each non-empty clause is wrapped in parentheses and joined with AND, so Language
			// {Java} and Creator {bob} give "( (Language=…) ) AND ( (Creator=…) )", with values
			// quoted by Utils.printWithQuotes.
			if (!Utils.isNullOrEmpty(filter) && !FILTERS_TO_SKIP.contains(filter)) {
				if (completeSearch.length() > 0) {
					completeSearch.append(" AND ");
				}
				completeSearch.append("(").append(filter).append(")");
			}
		}
		String filtersSearch = completeSearch.toString();
		if (Utils.isNullOrEmpty(search)) {
			return filtersSearch;
		} else {
			if (Utils.isNullOrEmpty(filtersSearch)) {
				return search;
			} else {
				// Both sides are parenthesized so the text and the filter block are ANDed as whole
				// units, e.g. "a OR b" with filter block F gives "(a OR b) AND (F)".
				return "(" + search + ") AND (" + filtersSearch + ")";
			}
		}
	}

	private static String getFilterValues(IS2CGUIFilter filterCompo) {
		if (filterCompo == null) {
			return "";
		}
		String filterName = filterCompo.getFilterName();
		// Group selections carry ids and are applied as a scope through getSelectedGroups, not as
		// a query clause.
		if ("Group".equalsIgnoreCase(filterName)) {
			// Group values will be handled in a different way
			return "";
		}
		Map<String, Object> filterValues = filterCompo.getSelectedValues();
		if (Utils.isNullOrEmpty(filterValues)) {
			return "";
		}
		String finalFilterValue = "";
		// Channel uses the map's values (ids), not the labels, joined by commas: ids 3 and 7 give
		// " (Channel=3,7) " with DefaultProperty.Channel in its string form; null values are
		// skipped and the trailing comma trimmed.
		if ("Channel".equalsIgnoreCase(filterName)) {
			finalFilterValue = " (" + DefaultProperty.Channel + "=";
			Object val;
			for (String filValue : filterValues.keySet()) {
				val = filterValues.get(filValue);
				if (val != null) {
					finalFilterValue += val + ",";
				}
			}
			if (finalFilterValue.endsWith(",")) {
				finalFilterValue = finalFilterValue.substring(0, finalFilterValue.length() - 1);
			}
			finalFilterValue += ") ";
		} else {
			// Every other filter ORs one clause per selected label in map iteration order: Creator
			// {a, b} gives " (Creator=a)  OR  (Creator=b) " with quoted labels, while Keyword
			// emits only the quoted labels joined by OR.
			for (String filValue : filterValues.keySet()) {
				if (!Utils.isNullOrEmpty(finalFilterValue)) {
					finalFilterValue += " OR ";
				}
				if (!"Keyword".equalsIgnoreCase(filterName)) {
					finalFilterValue += " (" + filterName + "=";
				}
				finalFilterValue += Utils.printWithQuotes(filValue);
				if (!"Keyword".equalsIgnoreCase(filterName)) {
					finalFilterValue += ") ";
				}
			}
		}
		return finalFilterValue;
	}

	/**
	 * Retrieves from the cache or the server the possible values for a given filter. Returns a non null object in case of exceptional behavior
	 * (to avoid null-pointer-exception)
	 * 
	 * @param filterName
	 * @return
	 */
	public static Map<String, Object> retrieveDefaultValues(String filterName) {
		checkDefaultPropertyExistence();
		Map<String, Object> filterValuesMap = null;
		// A name found in the cached defaults takes priority over the built-in cases below, and
		// this lookup is case-sensitive while the others ignore case; labels map to null here, as
		// for Keyword and Creator, whereas Group and Channel map names to ids.
		if (defaultProperties != null && defaultProperties.containsKey(filterName)) {
			// Load it from the map
			DefaultProperty defProp = defaultProperties.get(filterName);
			if (defProp != null) {
				List<String> defaultPossibValues = defProp.getPossibleValues();
				if (defaultPossibValues != null) {
					filterValuesMap = new HashMap<String, Object>();
					for (String val : defaultPossibValues) {
						filterValuesMap.put(val, null);
					}
				}
			} else {
				log.warn("Cannot find the possible values of " + filterName);
			}
		} else if ("Keyword".equalsIgnoreCase(filterName)) {
			List<String> defaultPossibValues = snipRepo.getTagsOccurrence(50);
			if (defaultPossibValues != null) {
				filterValuesMap = new HashMap<String, Object>();
				for (String val : defaultPossibValues) {
					filterValuesMap.put(val, null);
				}
			}
		} else if ("Group".equalsIgnoreCase(filterName)) {
			filterValuesMap = new HashMap<String, Object>();
			if (BaseWS.getCurrentUser() != null) {
				List<Group> availGroups = BaseWS.getCurrentUser().getGroups(false);
				if (availGroups != null) {
					for (Group g : availGroups) {
						// Personal groups are left out of the choices.
						if (g.getPolicy() != GroupPolicy.Personal) {
							filterValuesMap.put(g.getName(), g.getId());
						}
					}
				}
			}
		} else if ("Channel".equalsIgnoreCase(filterName)) {
			filterValuesMap = new HashMap<String, Object>();
			List<Group> availChannels = null;
			// Without a logged-in user, the channels returned by searchChannels for an empty
			// string are offered instead.
			if (BaseWS.getCurrentUser() != null) {
				availChannels = BaseWS.getCurrentUser().getChannels(false);
			} else {
				// Load all the public channels
				availChannels = userRepo.searchChannels("");
			}
			if (availChannels != null) {
				for (Group ch : availChannels) {
					filterValuesMap.put(ch.getName(), ch.getId());
				}
			}
		} else if ("Creator".equalsIgnoreCase(filterName)) {
			filterValuesMap = new HashMap<String, Object>();
			// With no user logged in, Creator offers an empty map, as Group does.
			if (BaseWS.getCurrentUser() != null) {
				List<String> availMembers = userRepo.getGroupMembersOfUser(BaseWS.getCurrentUser().getId());
				if (availMembers != null) {
					for (String member : availMembers) {
						filterValuesMap.put(member, null);
					}
				}
			}
		}
		// A null map is replaced, so callers always get a non-null, possibly empty map.
		if (filterValuesMap == null) {
			log.warn("Cannot load possible values for filter:" + filterName);
			filterValuesMap = new HashMap<String, Object>();
		}
		return filterValuesMap;
	}

	private static void checkDefaultPropertyExistence() {
		// An empty cache counts as missing, so while the server returns nothing the fetch repeats
		// on every call.
		if (defaultProperties == null || defaultProperties.isEmpty()) {
			log.warn("Default properties are null or empty, try refreshing them...");
			defaultProperties = propRepo.getDefaultProperties();
			if (defaultProperties == null || defaultProperties.isEmpty()) {
				log.warn("Default properties are still null or empty after refresh");
			}
		}
	}

	/**
	 * Returns the selected values for a filter as a array of integer
	 * 
	 * @param filterCompos
	 * @param filterName
	 * @return
	 */
	public static int[] getIntListFromFilter(List<? extends IS2CGUIFilter> filterCompos, String filterName) {
		List<Integer> valIDs = new ArrayList<Integer>();
		IS2CGUIFilter filter = findFilter(filterCompos, filterName);
		boolean skippedValue = false;
		if (filter != null) {
			Map<String, Object> values = filter.getSelectedValues();
			if (values != null) {
				Object obj;
				for (String val : values.keySet()) {
					obj = values.get(val);
					if (obj instanceof Integer) {
						valIDs.add((Integer) obj);
					} else {
						skippedValue = true;
					}
				}
			}
		}
		// null signals that values were selected but none held an Integer id, e.g. {"Java": null};
		// {"A": 3, "B": null} gives [3], and a missing filter or empty selection never returns
		// null.
		if (valIDs.isEmpty() && skippedValue) {
			return null;
		}
		return Utils.getArrayFromIntList(valIDs);
	}

	/**
	 * Returns the list of selected group as the user specified...returns null in case of error
	 * 
	 * @return
	 */
	public static int[] getSelectedGroups(SearchContext selContext, List<? extends IS2CGUIFilter> filterCompos) {
		User curUser = BaseWS.getCurrentUser();
		List<Group> groups;
		List<Integer> groupIDs = new ArrayList<Integer>();
		switch (selContext) {
		case All:
			if (curUser != null) {
				groups = curUser.getGroups(false);
				if (groups != null) {
					for (Group g : groups) {
						groupIDs.add(g.getId());
					}
				}
			}
			// All always adds 0, so even a logged-out user gets {0}; the user's groups here
			// include Personal ones.
			groupIDs.add(0);
			break;
		case Channels:
			// NOT HERE
			break;
		case Groups:
			int[] res = getIntListFromFilter(filterCompos, "Group");
			// A Group selection with ids wins; null (a selection without ids) is passed up as an
			// error; an empty selection falls back to the user's non-Personal groups.
			if (!Utils.isNullOrEmpty(res)) {
				return res;
			} else if (res == null) {
				return null;
			}

			if (curUser != null) {
				groups = curUser.getGroups(false);
				if (groups != null) {
					for (Group g : groups) {
						if (g.getPolicy() != GroupPolicy.Personal) {
							groupIDs.add(g.getId());
						}
					}
				}
			}
			break;
		case My_Own:
			// NOT NEEDED
			break;
		}
		if (groupIDs.size() <= 0) {
			// An empty id list becomes {0} rather than an empty array, e.g. for Channels, My_Own,
			// or Groups with no user.
			return new int[1];
		}
		int[] res = new int[groupIDs.size()];
		for (int pos = 0; pos < groupIDs.size(); pos++) {
			res[pos] = groupIDs.get(pos);
		}
		return res;
	}

	public static PaginatedList<Snippet> callRemoteSearch(SearchContext selContext,
			List<? extends IS2CGUIFilter> filterCompos, String search, int startSearchParam, int maxResults) {

		String completeSearch = composeSearchString(search, filterCompos);

		log.info("Searching: " + completeSearch);

		PaginatedList<Snippet> result = null;
		// An empty query means browsing listings instead of text search; related keywords from the
		// 50-tag call are attached only in this mode.
		if (Utils.isNullOrEmpty(completeSearch)) {
			switch (selContext) {
			case Channels:
				// null from the Channel filter yields an empty page; the last argument is true
				// when no channel id is selected.
				int[] channelIDs = getIntListFromFilter(filterCompos, "Channel");
				if (channelIDs == null) {
					return new PaginatedList<Snippet>(new ArrayList<Snippet>(), 0, null);
				}
				return snipRepo.findChannelsItems(startSearchParam, maxResults, channelIDs,
						channelIDs.length == 0);
			case My_Own:
				return snipRepo.getSnippetsForSearch("*", maxResults, startSearchParam, true, 0);
			default:
				// Logged-out users get public items; for others, a null group list yields an empty
				// page.
				if (BaseWS.getCurrentUser() == null) {
					result = snipRepo.findPublicItems(startSearchParam, maxResults);
				} else {
					int[] groups = getSelectedGroups(selContext, filterCompos);
					if (groups == null) {
						return new PaginatedList<Snippet>(new ArrayList<Snippet>(), 0, null);
					}
					result = snipRepo.findGroupItems(startSearchParam, maxResults, groups);
				}
				break;
			}
			if (result != null) {
				List<String> tags = snipRepo.getTagsOccurrence(50);
				if (tags != null) {
					result.relatedKeywords = tags.toArray(new String[0]);
				}
			}
			return result;
		}
		// With query text, All and Channels search without a group scope, Groups passes the
		// selected group ids (possibly null), and My_Own passes true where All and Channels pass
		// false.
		switch (selContext) {
		case All:
			result = snipRepo.getSnippetsForSearch(completeSearch, maxResults, startSearchParam, false, 0);
			break;
		case Channels:
			result = snipRepo.getSnippetsForSearch(completeSearch, maxResults, startSearchParam, false, 0);
			break;
		case Groups:
			int[] groups = getSelectedGroups(selContext, filterCompos);
			result = snipRepo.getSnippetsForSearch(completeSearch, groups, maxResults, startSearchParam);
			break;
		case My_Own:
			result = snipRepo.getSnippetsForSearch(completeSearch, maxResults, startSearchParam, true, 0);
			break;
		}
		return result;
	}
}
