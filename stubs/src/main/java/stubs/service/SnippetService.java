// Stands in for the snippet web service: an in-memory HTTP server (JDK com.sun.net.httpserver) with
// every endpoint the library calls (OAuth tokens, OAuthUser, Access, Search, OAuthSnippets, Channel,
// Explore, SnippetHit, OAuthProperties), answering through the library's own server-side
// S2CSerializer wrappers and entities in the format the request's Accept header names.
package stubs.service;

import com.mirafen.entities.BaseEntity;
import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.Group;
import com.mirafen.entities.GroupPolicy;
import com.mirafen.entities.ShareOption;
import com.mirafen.entities.Snippet;
import com.mirafen.entities.SnippetComment;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.entities.Tag;
import com.mirafen.entities.User;
import com.mirafen.serialize.S2CRequestListBaseEntity;
import com.mirafen.serialize.S2CRequestListObj;
import com.mirafen.serialize.S2CRes;
import com.mirafen.serialize.S2CSerializer;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.SerialFormat;
import com.mirafen.utils.SortDirection;
import com.mirafen.utils.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jackson.map.ObjectMapper;
import org.xml.sax.InputSource;

public class SnippetService implements HttpHandler {
	private static final int EXPIRES_SECONDS = 3600;
	private static final String ONEALL_USERNAME = "$$$ONEALL$$$";
	private static final ObjectMapper mapper = new ObjectMapper();

	private final World world = new World();
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Set<String> requestTokens = new HashSet<String>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, String> refreshTokens = new HashMap<String, String>(); // refresh -> access token

	private record Session(int user, long expires) {
	}

	/** Ends a call with the status only. */
	private static class Fail extends RuntimeException {
		final ErrorCodes code;

		Fail(ErrorCodes code) {
			super(code.name(), null, false, false);
			this.code = code;
		}
	}

	/** One request: parameters, answer format, caller (null when not logged in). */
	private class Call {
		final Map<String, String> params;
		final SerialFormat fmt;
		final String token;
		final Integer userId;
		final long start = System.nanoTime();

		Call(Map<String, String> params, SerialFormat fmt, String token) {
			this.params = params;
			this.fmt = fmt;
			this.token = token;
			Session s = token == null ? null : sessions.get(token);
			userId = s != null && s.expires > System.currentTimeMillis() ? s.user : null;
		}

		String get(String name) {
			String v = params.get(name);
			if (v == null)
				throw new Fail(ErrorCodes.WRONG_INPUT);
			return v;
		}

		int getInt(String name) {
			return Integer.parseInt(get(name).trim());
		}

		long getLong(String name) {
			return Long.parseLong(get(name).trim());
		}

		int user() {
			if (userId == null)
				throw new Fail(ErrorCodes.NOT_LOGGED_IN);
			return userId;
		}

		double time() {
			return (System.nanoTime() - start) / 1e9;
		}

		String obj(Object o) {
			return new S2CSerializer(fmt, time(), ErrorCodes.OK, o).serializeObj();
		}

		String entity(BaseEntity e) {
			return new S2CSerializer(fmt, time(), ErrorCodes.OK, e).serializeBaseEntity();
		}

		String entities(List<? extends BaseEntity> list) {
			return entities(list, list.size(), null);
		}

		String entities(List<? extends BaseEntity> list, int totNum, HashMap<String, String> misc) {
			return new S2CSerializer(fmt, time(), ErrorCodes.OK, totNum, list.toArray(new BaseEntity[0]), misc)
					.serializeBaseEntityList();
		}

		String strings(List<String> list, int totNum) {
			return new S2CSerializer(fmt, time(), ErrorCodes.OK, totNum, list.toArray()).serializeListObj();
		}

		String fail(ErrorCodes code) throws IOException {
			S2CRes res = new S2CRes(time(), code, 0);
			return fmt == SerialFormat.XML ? res.getXMLContent() : res.getJsonContent();
		}
	}

	private SnippetService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts the service on port (0: a free one). */
	public static SnippetService start(int port) throws IOException {
		return new SnippetService(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		SnippetService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 1515);
		System.out.println("Snippet service stand-in listening on http://localhost:" + service.getPort() + "/");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
		Map<String, String> params = new HashMap<String, String>();
		parseParams(ex.getRequestURI().getRawQuery(), params);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
			parseParams(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		String accept = ex.getRequestHeaders().getFirst("Accept");
		SerialFormat fmt = accept != null && accept.contains(SerialFormat.XML.getMimeType()) ? SerialFormat.XML : SerialFormat.JSON;
		String answer;
		synchronized (world) {
			Call c = new Call(params, fmt, cookie(ex));
			try {
				answer = dispatch(path, c);
			} catch (Fail f) {
				answer = c.fail(f.code);
			} catch (IllegalArgumentException e) { // bad numbers and enum names in the input
				answer = c.fail(ErrorCodes.WRONG_INPUT);
			} catch (RuntimeException e) {
				e.printStackTrace();
				answer = c.fail(ErrorCodes.FAIL);
			}
		}
		byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (path.startsWith("OAuth/") ? "application/json" : fmt.getMimeType()) + "; charset=UTF-8");
		ex.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static void parseParams(String raw, Map<String, String> params) {
		if (raw == null || raw.isEmpty())
			return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	/** Some callers send values unencoded (the token calls): those are kept as they are. */
	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String cookie(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("oauth_token"))
					return kv[1].replace("\"", "");
			}
		return null;
	}

	private String dispatch(String path, Call c) throws IOException {
		if (path.startsWith("SnippetHit/")) {
			item(c, Long.parseLong(path.substring("SnippetHit/".length()))).hits++;
			return c.obj(Boolean.TRUE);
		}
		switch (path) {
		// ---- login ----
		case "OAuth/RequestToken": {
			String token = UUID.randomUUID().toString();
			requestTokens.add(token);
			return mapper.writeValueAsString(Map.of("RequestToken", token));
		}
		case "OAuth/AccessToken": {
			Integer userId = null;
			String name = c.params.getOrDefault("username", ""), password = c.params.getOrDefault("password", "");
			if (requestTokens.remove(c.params.getOrDefault("oauth_token", ""))) {
				User u = world.findUser(name);
				if (ONEALL_USERNAME.equals(name))
					userId = world.oneAll.get(password);
				else if (u != null && Utils.computeMD5Hash(world.passwords.get(u.getId())).equalsIgnoreCase(password))
					userId = u.getId();
			}
			return grant(userId);
		}
		case "OAuth/RefreshToken": {
			String access = refreshTokens.remove(c.params.getOrDefault("refresh_token", ""));
			Session s = access == null ? null : sessions.remove(access);
			return grant(s == null ? null : s.user);
		}
		case "OAuthUser/GetUser":
			return c.entity(world.users.get(c.user()));
		case "OAuthUser/LoginWithOneAll":
			if (!Integer.valueOf(c.user()).equals(world.oneAll.get(c.get("identToken"))))
				throw new Fail(ErrorCodes.NOT_ALLOWED);
			return c.entity(world.users.get(c.userId));
		case "Access/Ping":
			return c.obj(Boolean.TRUE);
		case "Access/Logout":
			c.user();
			sessions.remove(c.token);
			refreshTokens.values().remove(c.token);
			return c.obj(Boolean.TRUE);
		// ---- groups and channels ----
		case "OAuthUser/GetGroups":
		case "OAuthUser/GetWritableGroups":
			return c.entities(world.groupsOf(self(c), false));
		case "OAuthUser/GetAdministeredGroups": {
			int userId = self(c);
			return c.entities(world.groupsOf(userId, false).stream().filter(g -> world.admins.get(g.getId()).contains(userId)).toList());
		}
		case "OAuthUser/GetChannels":
			return c.entities(world.groupsOf(self(c), true));
		case "OAuthUser/GetMembersOfGroups": {
			Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			for (Group g : world.groupsOf(self(c), false))
				for (int m : world.members.get(g.getId()))
					names.add(world.users.get(m).getNickName());
			return c.strings(new ArrayList<String>(names), names.size());
		}
		case "Channel/GetChannels": {
			String query = c.params.getOrDefault("query", "").toLowerCase();
			List<Group> found = new ArrayList<Group>();
			for (Group g : world.groups.values())
				if (g.getPolicy() == GroupPolicy.Channel && g.getName().toLowerCase().contains(query))
					found.add(g);
			found.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
			if (SortDirection.Descent.name().equals(c.params.get("direction")))
				Collections.reverse(found);
			return c.entities(page(found, c, "start", "maxNum"), found.size(), null);
		}
		case "Channel/GetChannelsById": {
			List<Group> found = new ArrayList<Group>();
			for (String id : c.get("ids").split(",")) {
				Group g = world.groups.get(Integer.parseInt(id.trim()));
				if (g != null && g.getPolicy() == GroupPolicy.Channel)
					found.add(g);
			}
			return c.entities(found);
		}
		case "OAuthProperties/GetDefaultProperties":
			return c.entities(world.defaultProperties);
		// ---- search and browse ----
		case "Search/Get": {
			boolean onlyCreated = Boolean.parseBoolean(c.params.get("onlyCreated"));
			int group = c.getInt("onlyOfGroup");
			List<World.Item> scope = world.visible(onlyCreated ? Integer.valueOf(c.user()) : c.userId, onlyCreated);
			return search(c, group > 0 ? filter(scope, it -> it.snip.getOwnerGroupID() == group) : scope);
		}
		case "Search/GetForGroups": {
			Set<Integer> groups = ints(c.get("groups"));
			return search(c, filter(world.visible(c.user(), false), it -> World.inGroups(it, groups)));
		}
		case "OAuthSnippets/FindItems": {
			c.user();
			List<Snippet> found = new ArrayList<Snippet>();
			for (String id : c.get("content").trim().split("\\s+")) {
				World.Item it = world.snippets.get(Long.parseLong(id));
				if (it != null && world.canSee(c.userId, it))
					found.add(out(c, it));
			}
			return c.entities(found);
		}
		case "OAuthSnippets/FindItemsPaged":
			return snippets(c, world.visible(c.user(), Boolean.parseBoolean(c.params.get("onlyOwned"))));
		case "OAuthSnippets/FindItemsIDPaged":
			return ids(c, world.visible(c.user(), Boolean.parseBoolean(c.params.get("onlyOwned"))));
		case "OAuthSnippets/FindPubItemsID":
			return ids(c, world.visible(null, false));
		case "OAuthSnippets/FindPubItems":
			return snippets(c, world.visible(null, false));
		case "OAuthSnippets/FindGroupItems":
		case "OAuthSnippets/FindGroupsItems": {
			Set<Integer> groups = ints(path.equals("OAuthSnippets/FindGroupItems") ? c.get("groupID") : c.get("content"));
			for (int g : groups)
				if (g != 0 && !world.isMember(c.user(), g))
					throw new Fail(ErrorCodes.NOT_ALLOWED);
			return snippets(c, filter(world.visible(c.user(), false), it -> World.inGroups(it, groups)));
		}
		case "OAuthSnippets/Count": {
			int group = c.getInt("groupID");
			if (group != -1 && group != 0 && !world.isMember(c.user(), group))
				throw new Fail(ErrorCodes.NOT_ALLOWED);
			return c.obj(group == -1 ? world.visible(c.user(), true).size()
					: filter(world.visible(c.user(), false), it -> World.inGroups(it, Set.of(group))).size());
		}
		// ---- one snippet ----
		case "OAuthSnippets/Get":
			c.user();
			return c.entity(out(c, item(c, c.getLong("snippetID"))));
		case "OAuthSnippets/GetTags": {
			c.user();
			World.Item it = item(c, c.getLong("id"));
			List<Tag> tags = new ArrayList<Tag>();
			for (String value : it.snip.getTags()) {
				Tag t = new Tag();
				t.setValue(value);
				t.setSnippetID(it.snip.getId());
				tags.add(t);
			}
			return c.entities(tags);
		}
		case "OAuthSnippets/GetTagsOccurrences": {
			Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
			Map<String, String> spelling = new HashMap<String, String>();
			for (World.Item it : world.visible(c.userId, false))
				for (String tag : it.snip.getTags()) {
					counts.merge(tag.toLowerCase(), 1, Integer::sum);
					spelling.putIfAbsent(tag.toLowerCase(), tag);
				}
			List<String> top = counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(Math.max(0, c.getInt("maxNum")))
					.map(e -> spelling.get(e.getKey())).collect(Collectors.toList());
			return c.strings(top, top.size());
		}
		case "OAuthSnippets/GetProperties":
			c.user();
			return c.entities(item(c, c.getLong("id")).snip.getProperties());
		case "OAuthSnippets/GetChannels": {
			List<String> ids = item(c, c.getLong("id")).channels.stream().map(String::valueOf).collect(Collectors.toList());
			return c.strings(ids, ids.size());
		}
		case "OAuthSnippets/GetComments": {
			c.user();
			List<SnippetComment> comments = new ArrayList<SnippetComment>();
			for (SnippetComment sc : item(c, c.getLong("id")).comments)
				comments.add(out(c, sc));
			return c.entities(comments);
		}
		case "OAuthSnippets/GetComment": {
			c.user();
			long id = c.getLong("commentID");
			return c.entity(out(c, comment(c, id, false)));
		}
		// ---- writes ----
		case "OAuthSnippets/Add":
			return c.obj(save(c));
		case "OAuthSnippets/Delete": {
			World.Item it = editable(c, c.getLong("snippetID"));
			world.snippets.remove(it.snip.getId());
			return c.obj(Boolean.TRUE);
		}
		case "OAuthSnippets/AddTags":
		case "OAuthSnippets/DeleteTags": {
			S2CRequestListObj<String> req = S2CSerializer.deserializeReqObjList(c.get("content"), c.fmt);
			if (req == null || req.getData() == null)
				throw new Fail(ErrorCodes.WRONG_INPUT);
			World.Item it = editable(c, req.getId());
			List<String> tags = new ArrayList<String>(it.snip.getTags());
			for (String tag : req.getData())
				if (path.endsWith("AddTags"))
					tags.add(tag);
				else
					tags.removeIf(t -> t.equalsIgnoreCase(tag.trim()));
			it.snip.setTags(distinctTags(tags));
			return c.obj(Boolean.TRUE);
		}
		case "OAuthSnippets/ClearTags":
			editable(c, c.getLong("snippetID")).snip.setTags(new ArrayList<String>());
			return c.obj(Boolean.TRUE);
		case "OAuthSnippets/AddProperties": {
			S2CRequestListBaseEntity<SnippetProperty> req = S2CSerializer.deserializeReqBaseEntityList(c.get("content"), c.fmt,
					SnippetProperty.class);
			if (req == null || req.getData() == null)
				throw new Fail(ErrorCodes.WRONG_INPUT);
			World.Item it = editable(c, req.getId());
			for (SnippetProperty p : req.getData())
				addProperty(it, p.getName(), p.getValue());
			return c.obj(Boolean.TRUE);
		}
		case "OAuthSnippets/AddProperty": {
			World.Item it = editable(c, c.getLong("snippetID"));
			String name = c.get("propName"), value = c.get("propValue"), old = c.params.getOrDefault("oldPropValue", "");
			if (!old.isEmpty())
				it.snip.getProperties().removeIf(p -> p.equals(new SnippetProperty(name, old)));
			addProperty(it, name, value);
			return c.obj(it.snip.getId());
		}
		case "OAuthSnippets/DeletePropertyByName": {
			World.Item it = editable(c, c.getLong("snippetID"));
			String name = c.get("name"), value = c.get("value");
			// the channels a snippet is published to are deleted as DefaultProperty.Channel properties
			boolean removed = name.equalsIgnoreCase(DefaultProperty.Channel) ? it.channels.remove(Integer.parseInt(value.trim()))
					: it.snip.getProperties().removeIf(p -> p.equals(new SnippetProperty(name, value)));
			return c.obj(removed);
		}
		case "OAuthSnippets/AddComment": {
			World.Item it = item(c, c.getLong("snippetID"));
			User u = world.users.get(c.user());
			if (c.get("comment").isBlank())
				throw new Fail(ErrorCodes.WRONG_INPUT);
			SnippetComment sc = new SnippetComment();
			sc.setId(world.nextCommentId++);
			sc.setSnippetID(it.snip.getId());
			sc.setCommenterID(u.getId());
			sc.setCommenterFullName((u.getName() + " " + u.getLastName()).trim());
			sc.setContent(c.get("comment"));
			sc.setCommentDate(new Date());
			it.comments.add(sc);
			return c.obj(Boolean.TRUE);
		}
		case "OAuthSnippets/DeleteComment": {
			SnippetComment sc = comment(c, c.getLong("commentID"), true);
			world.snippets.get(sc.getSnippetID()).comments.remove(sc);
			return c.obj(Boolean.TRUE);
		}
		case "OAuthSnippets/Rate": {
			World.Item it = item(c, c.getLong("snippetID"));
			int rating = c.getInt("rating");
			if (rating < 1 || rating > 5)
				throw new Fail(ErrorCodes.WRONG_INPUT);
			it.ratings.put(c.user(), rating);
			it.snip.setNumVote(it.ratings.size());
			it.snip.setAvgRating((float) it.ratings.values().stream().mapToInt(Integer::intValue).average().orElse(0));
			return c.obj(Boolean.TRUE);
		}
		case "OAuthSnippets/Publish": {
			World.Item it = editable(c, c.getLong("snippetID"));
			Set<Integer> channels = ints(c.get("channelsIDs"));
			for (int ch : channels)
				if (!world.groups.containsKey(ch) || world.groups.get(ch).getPolicy() != GroupPolicy.Channel || !world.isMember(c.userId, ch))
					throw new Fail(ErrorCodes.NOT_ALLOWED);
			it.snip.setVisib(ShareOption.Public); // a published snippet is public (PublishView warns so)
			it.channels.addAll(channels);
			return c.obj(Boolean.TRUE);
		}
		case "Explore/WhoCopy":
			item(c, c.getLong("snippetId")).copies++;
			return c.obj(Boolean.TRUE);
		case "Explore/WhoUse":
			item(c, c.getLong("snippetId")).uses++;
			return c.obj(Boolean.TRUE);
		default:
			return null;
		}
	}

	/** The token answer WebConnector parses: a new access and refresh token, or no success. */
	private String grant(Integer userId) throws IOException {
		if (userId == null)
			return mapper.writeValueAsString(Map.of("Success", false));
		String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
		sessions.put(access, new Session(userId, System.currentTimeMillis() + EXPIRES_SECONDS * 1000L));
		refreshTokens.put(refresh, access);
		return mapper.writeValueAsString(Map.of("Success", true, "AccessToken", access, "RefreshToken", refresh, "Expires", EXPIRES_SECONDS));
	}

	/** The ID parameter names the caller: a user's groups are told to that user only. */
	private static int self(Call c) {
		if (c.getInt("ID") != c.user())
			throw new Fail(ErrorCodes.NOT_ALLOWED);
		return c.userId;
	}

	private static Set<Integer> ints(String list) {
		Set<Integer> res = new TreeSet<Integer>();
		for (String s : list.trim().split("[\\s,]+"))
			res.add(Integer.parseInt(s));
		return res;
	}

	private static List<World.Item> filter(List<World.Item> items, Predicate<World.Item> p) {
		return items.stream().filter(p).collect(Collectors.toList());
	}

	private static <T> List<T> page(List<T> list, Call c, String startName, String countName) {
		int start = c.getInt(startName), count = c.getInt(countName);
		if (start < 0 || count < 0)
			throw new Fail(ErrorCodes.WRONG_INPUT);
		int from = Math.min(start, list.size());
		return list.subList(from, (int) Math.min(list.size(), (long) from + count));
	}

	private String search(Call c, List<World.Item> scope) {
		SnippetSearch search = new SnippetSearch(c.params.getOrDefault("query", ""));
		List<World.Item> found = filter(scope, search.matcher);
		HashMap<String, String> misc = found.isEmpty() ? search.suggestions(scope) : null;
		List<Snippet> page = new ArrayList<Snippet>();
		for (World.Item it : page(found, c, "start", "maxNum"))
			page.add(out(c, it));
		return c.entities(page, found.size(), misc == null || misc.isEmpty() ? null : misc);
	}

	private String snippets(Call c, List<World.Item> items) {
		List<Snippet> page = new ArrayList<Snippet>();
		for (World.Item it : page(items, c, "start", "count"))
			page.add(out(c, it));
		return c.entities(page, items.size(), null);
	}

	private String ids(Call c, List<World.Item> items) {
		List<String> page = new ArrayList<String>();
		for (World.Item it : page(items, c, "start", "count"))
			page.add(String.valueOf(it.snip.getId()));
		return c.strings(page, items.size());
	}

	/** The snippet, if the caller may see it. */
	private World.Item item(Call c, long id) {
		World.Item it = world.snippets.get(id);
		if (it == null)
			throw new Fail(ErrorCodes.WRONG_INPUT);
		if (!world.canSee(c.userId, it))
			throw new Fail(c.userId == null ? ErrorCodes.NOT_LOGGED_IN : ErrorCodes.NOT_ALLOWED);
		return it;
	}

	/** The snippet, if the caller may edit it. */
	private World.Item editable(Call c, long id) {
		World.Item it = item(c, id);
		if (!world.canEdit(c.user(), it))
			throw new Fail(ErrorCodes.NOT_ALLOWED);
		return it;
	}

	/** The comment, if the caller may see it (and delete it: its writer or an editor of the snippet). */
	private SnippetComment comment(Call c, long id, boolean toDelete) {
		for (World.Item it : world.snippets.values())
			for (SnippetComment sc : it.comments)
				if (sc.getId() == id) {
					item(c, it.snip.getId());
					if (toDelete && sc.getCommenterID() != c.user() && !world.canEdit(c.user(), it))
						throw new Fail(ErrorCodes.NOT_ALLOWED);
					return sc;
				}
		throw new Fail(ErrorCodes.WRONG_INPUT);
	}

	/** The snippet as the caller gets it: with the caller's own rating. */
	private static Snippet out(Call c, World.Item it) {
		it.snip.setRating(c.userId == null ? 0 : it.ratings.getOrDefault(c.userId, 0));
		return it.snip;
	}

	/** JSON answers carry no date (their writer takes simple values only, and clients read none back). */
	private static SnippetComment out(Call c, SnippetComment sc) {
		SnippetComment res = new SnippetComment();
		res.setId(sc.getId());
		res.setSnippetID(sc.getSnippetID());
		res.setCommenterID(sc.getCommenterID());
		res.setCommenterFullName(sc.getCommenterFullName());
		res.setContent(sc.getContent());
		res.setCommentDate(c.fmt == SerialFormat.XML ? sc.getCommentDate() : null);
		return res;
	}

	/** Adds a new snippet, or replaces the one whose ID it carries; gives its ID. */
	private long save(Call c) {
		int userId = c.user();
		Snippet s = new Snippet();
		s.getTags(); // while the ID is unset this caches empty lists, which parsing then fills
		s.getProperties();
		try {
			if (c.fmt == SerialFormat.XML)
				s.parseXMLContent(DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new InputSource(new StringReader(c.get("content")))).getDocumentElement());
			else
				s.parseJsonContent(mapper.readTree(c.get("content")));
		} catch (Exception e) {
			throw new Fail(ErrorCodes.WRONG_INPUT);
		}
		int group = s.getTargetGroupID();
		if (!Snippet.snippetNameIsValid(s.getName()) || !Snippet.snippetCodeIsValid(s.getCode()) || (group != 0 && !world.groups.containsKey(group)))
			throw new Fail(ErrorCodes.WRONG_INPUT);
		for (SnippetProperty p : s.getProperties())
			if (!SnippetProperty.nameIsValid(p.getName()) || !SnippetProperty.valueIsValid(p.getValue()))
				throw new Fail(ErrorCodes.WRONG_INPUT);
		if (!world.canWrite(userId, group))
			throw new Fail(ErrorCodes.NOT_ALLOWED);
		World.Item it;
		if (s.getId() > 0) {
			it = editable(c, s.getId());
			s.setCreatorID(it.snip.getCreatorID());
			s.setCreated(it.snip.getCreated());
		} else {
			it = new World.Item();
			s.setId(world.nextSnippetId++);
			s.setCreatorID(userId);
			s.setCreated(new Date());
			world.snippets.put(s.getId(), it);
		}
		it.snip = s;
		s.setModified(new Date());
		// a public snippet is owned by its creator's personal group
		s.setOwnerGroupID(group == 0 ? world.users.get(s.getCreatorID()).getPersonalGroupID() : group);
		s.setVisib(group == 0 ? ShareOption.Public : world.groups.get(group).getPolicy() == GroupPolicy.Personal ? ShareOption.Private : ShareOption.Protected);
		s.setOwnerGroupName(world.groups.get(s.getOwnerGroupID()).getName());
		s.setCreatorName(world.users.get(s.getCreatorID()).getNickName());
		s.setNumVote(it.ratings.size());
		s.setAvgRating((float) it.ratings.values().stream().mapToInt(Integer::intValue).average().orElse(0));
		s.setTags(distinctTags(s.getTags()));
		List<SnippetProperty> props = new ArrayList<SnippetProperty>(s.getProperties());
		s.setProperties(new ArrayList<SnippetProperty>());
		for (SnippetProperty p : props)
			addProperty(it, p.getName(), p.getValue());
		return s.getId();
	}

	private static void addProperty(World.Item it, String name, String value) {
		if (!SnippetProperty.nameIsValid(name) || !SnippetProperty.valueIsValid(value))
			throw new Fail(ErrorCodes.WRONG_INPUT);
		SnippetProperty p = new SnippetProperty(name.trim(), value.trim());
		p.setSnippetID(it.snip.getId());
		if (!it.snip.getProperties().contains(p))
			it.snip.getProperties().add(p);
	}

	/** Trimmed, non-empty, each once (ignoring case). */
	private static List<String> distinctTags(List<String> tags) {
		Map<String, String> res = new LinkedHashMap<String, String>();
		for (String t : tags)
			if (!t.isBlank())
				res.putIfAbsent(t.trim().toLowerCase(), t.trim());
		return new ArrayList<String>(res.values());
	}
}
