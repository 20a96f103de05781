// Stands in for the snippet web service's data: its world (users, groups, channels, default
// properties, OneAll bindings, read from world.json) and the snippets clients store, in memory.
package stubs.service;

import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.Group;
import com.mirafen.entities.GroupPolicy;
import com.mirafen.entities.ShareOption;
import com.mirafen.entities.Snippet;
import com.mirafen.entities.SnippetComment;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.entities.User;
import com.mirafen.entities.UserRole;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

class World {

	/** A stored snippet and what clients attached to it. */
	static class Item {
		Snippet snip;
		Map<Integer, Integer> ratings = new HashMap<Integer, Integer>();
		Set<Integer> channels = new TreeSet<Integer>();
		List<SnippetComment> comments = new ArrayList<SnippetComment>();
		int hits, copies, uses;
	}

	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<Integer, String> passwords = new HashMap<Integer, String>();
	final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
	final Map<Integer, Set<Integer>> members = new HashMap<Integer, Set<Integer>>();
	final Map<Integer, Set<Integer>> admins = new HashMap<Integer, Set<Integer>>();
	final Map<String, Integer> oneAll = new HashMap<String, Integer>();
	final List<DefaultProperty> defaultProperties = new ArrayList<DefaultProperty>();
	final TreeMap<Long, Item> snippets = new TreeMap<Long, Item>();
	long nextSnippetId = 1, nextCommentId = 1;

	World() throws IOException {
		JsonNode root;
		try (InputStream in = World.class.getResourceAsStream("world.json")) {
			root = new ObjectMapper().readTree(in);
		}
		for (JsonNode n : root.get("users")) {
			User u = new User();
			u.setId(n.get("id").getIntValue());
			u.setNickName(n.get("nickName").getTextValue());
			u.setEmail(n.get("email").getTextValue());
			u.setName(n.get("name").getTextValue());
			u.setLastName(n.get("lastName").getTextValue());
			u.setRole(UserRole.valueOf(n.get("role").getTextValue()));
			u.setPersonalGroupID(n.get("personalGroupID").getIntValue());
			u.setDefaultGroupID(u.getPersonalGroupID());
			users.put(u.getId(), u);
			passwords.put(u.getId(), n.get("password").getTextValue());
			addGroup(u.getPersonalGroupID(), u.getNickName(), GroupPolicy.Personal, u.getId(), u.getId());
		}
		for (JsonNode n : root.get("groups")) {
			Group g = addGroup(n.get("id").getIntValue(), n.get("name").getTextValue(),
					GroupPolicy.valueOf(n.get("policy").getTextValue()));
			for (JsonNode m : n.get("members"))
				members.get(g.getId()).add(m.getIntValue());
			for (JsonNode m : n.get("admins"))
				admins.get(g.getId()).add(m.getIntValue());
		}
		for (JsonNode n : root.get("oneAll"))
			oneAll.put(n.get("identToken").getTextValue(), n.get("user").getIntValue());
		for (JsonNode n : root.get("defaultProperties")) {
			DefaultProperty p = new DefaultProperty();
			p.setName(n.get("name").getTextValue());
			p.setOrder(n.get("order").getIntValue());
			for (JsonNode v : n.get("possibleValues"))
				p.getPossibleValues().add(v.getTextValue());
			if (n.has("dependsOn"))
				for (JsonNode d : n.get("dependsOn"))
					p.getDependsOn().add(new SnippetProperty(d.get("name").getTextValue(), d.get("value").getTextValue()));
			defaultProperties.add(p);
		}
	}

	private Group addGroup(int id, String name, GroupPolicy policy, Integer... memberIds) {
		Group g = new Group();
		g.setId(id);
		g.setName(name);
		g.setPolicy(policy);
		groups.put(id, g);
		members.put(id, new TreeSet<Integer>(List.of(memberIds)));
		admins.put(id, new TreeSet<Integer>(List.of(memberIds)));
		return g;
	}

	/** The user whose nickname or e-mail is name (ignoring case), or null. */
	User findUser(String name) {
		for (User u : users.values())
			if (u.getNickName().equalsIgnoreCase(name) || u.getEmail().equalsIgnoreCase(name))
				return u;
		return null;
	}

	boolean isMember(int userId, int groupId) {
		Set<Integer> m = members.get(groupId);
		return m != null && m.contains(userId);
	}

	/** Groups (channels apart) or channels the user belongs to. */
	List<Group> groupsOf(int userId, boolean channels) {
		List<Group> res = new ArrayList<Group>();
		for (Group g : groups.values())
			if (isMember(userId, g.getId()) && (g.getPolicy() == GroupPolicy.Channel) == channels)
				res.add(g);
		return res;
	}

	/** Public: everybody; else the owner group's members (personal groups included). */
	boolean canSee(Integer userId, Item it) {
		return it.snip.getVisib() == ShareOption.Public || (userId != null && isMember(userId, it.snip.getOwnerGroupID()));
	}

	/** Admins of the owner group, or the creator while in it (as Snippet.canByEdited). */
	boolean canEdit(int userId, Item it) {
		int gid = it.snip.getOwnerGroupID();
		return admins.getOrDefault(gid, Set.of()).contains(userId) || (it.snip.getCreatorID() == userId && isMember(userId, gid));
	}

	/** Owned by one of the groups, or public when they hold 0. */
	static boolean inGroups(Item it, Set<Integer> groups) {
		return groups.contains(it.snip.getOwnerGroupID()) || (groups.contains(0) && it.snip.getVisib() == ShareOption.Public);
	}

	/** Public (0) or a group (not a channel) the user belongs to. */
	boolean canWrite(int userId, int groupId) {
		return groupId == 0 || (isMember(userId, groupId) && groups.get(groupId).getPolicy() != GroupPolicy.Channel);
	}

	/** Snippets the user can see, newest first; only the user's own when onlyCreated. */
	List<Item> visible(Integer userId, boolean onlyCreated) {
		List<Item> res = new ArrayList<Item>();
		for (Item it : snippets.descendingMap().values())
			if (canSee(userId, it) && (!onlyCreated || (userId != null && it.snip.getCreatorID() == userId)))
				res.add(it);
		return res;
	}
}
