package com.mirafen.wsframework;

import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.serialize.S2CResListBaseEntity;
import com.mirafen.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Facade for the default properties (names, possible values, dependencies) the service offers.
 * */
public class PropertiesWS extends BaseWS
{
	private final String GET_DEFAULT_PROPERTIES_URL = "OAuthProperties/" + "GetDefaultProperties";

	public PropertiesWS()
	{
		super();
	}

	/**
	 * Gets the default properties; they need no login.
	 * @return The default properties keyed by name, empty when the service gives none.
	 * */
	public Map<String, DefaultProperty> getDefaultProperties()
	{
		// GET with needsLogin false, so no login is attempted even when credentials are stored.
		S2CResListBaseEntity<DefaultProperty> resp = sendReqListBaseEntity(GET_DEFAULT_PROPERTIES_URL, "",
																			false, false, DefaultProperty.class);
		// LinkedHashMap keeps the server's order. A repeated name keeps its first position, but
		// the later property replaces the earlier one.
		Map<String, DefaultProperty> res = new LinkedHashMap<String, DefaultProperty>();
		for (DefaultProperty defProp : getListFromResp(resp, DefaultProperty.class))
		{
			res.put(defProp.getName(), defProp);
		}
		return res;
	}

	/**
	 * Gets the names of the default properties on offer given the properties already set: a
	 * default property that depends on others is offered only when one of them is set.
	 * @return A new list of names.
	 * */
	public static List<String> getDefaultPropertiesNames(Collection<DefaultProperty> defaultProperties,
														 List<SnippetProperty> properties)
	{
		List<String> names = new ArrayList<String>();
		for (DefaultProperty defProp : defaultProperties)
		{
			// Collections.disjoint compares by equals, so one shared element is enough. A null
			// properties list throws NullPointerException when dependsOn has elements.
			if (Utils.isNullOrEmpty(defProp.getDependsOn()) || !Collections.disjoint(defProp.getDependsOn(), properties))
			{
				names.add(defProp.getName());
			}
		}
		return names;
	}
}
