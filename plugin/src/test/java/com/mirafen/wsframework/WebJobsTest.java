/*
 * Calls the library's user, snippet and property web-service classes directly, with no UI, against
 * a fresh SnippetService on a free port for each test. The connector is pointed at that service
 * before each test and back at the configured base path after it. Both service objects share the
 * library's login session read by BaseWS.getCurrentUser, so login() logs out first and tests
 * switch users by calling it again. Many assertions fix the service's seeded users, groups and
 * channels, and lists of snippets are expected in reverse order of saving.
 */
package com.mirafen.wsframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.Group;
import com.mirafen.entities.ShareOption;
import com.mirafen.entities.Snippet;
import com.mirafen.entities.SnippetComment;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.entities.User;
import com.mirafen.utils.AppConfig;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.IS2CGUIFilter;
import com.mirafen.utils.SearchContext;
import com.mirafen.utils.SearchUtils;
import com.mirafen.utils.WebConnector;
import com.mirafen.wsframework.BaseWS.PaginatedList;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.service.SnippetService;

/** The library's web jobs against the service stand-in, started afresh for each test. */
public class WebJobsTest {

	private SnippetService service;
	/**
	 * Both objects act under one shared session, while getLastErrorCode is asked of the object
	 * that made the call.
	 */
	private final UserWS users = new UserWS();
	private final SnippetsWS snippets = new SnippetsWS();

	@Before
	public void startService() throws IOException {
		service = SnippetService.start(0);
		WebConnector.setServerPath("http://localhost:" + service.getPort() + "/");
		// The session is process-wide, so logging out first keeps a session left by an earlier
		// test from leaking in.
		users.logout();
	}

	@After
	public void stopService() {
		users.logout();
		service.stop();
		// Restores the configured base path so later test classes do not call a stopped service.
		WebConnector.setServerPath(AppConfig.get().getSiteBasePath());
	}

	private User login(String name, String password) {
		users.logout();
		return users.loginUser(name, password);
	}

	/**
	 * Returns the id the service assigns, or -1 when the save is refused, as it is while logged
	 * out.
	 */
	private long save(String name, String code, int group, String... tags) {
		Snippet snippet = new Snippet();
		snippet.setName(name);
		snippet.setDescr("About " + name);
		snippet.setCode(code);
		snippet.setTargetGroupID(group);
		snippet.setTags(Arrays.asList(tags));
		// Properties are an empty list rather than null.
		snippet.setProperties(new ArrayList<SnippetProperty>());
		return snippets.saveSnippet(snippet);
	}

	private static List<Long> ids(List<Snippet> list) {
		return list.stream().map(Snippet::getId).collect(Collectors.toList());
	}

	private static List<String> names(List<Group> list) {
		return list.stream().map(Group::getName).collect(Collectors.toList());
	}

	/**
	 * The filter reports a fixed name and values and ignores default values.
	 */
	private static IS2CGUIFilter filter(final String name, final Map<String, Object> values) {
		return new IS2CGUIFilter() {
			public void setDefaultValues(String[] defValues) {
			}

			public Map<String, Object> getSelectedValues() {
				return values;
			}

			public String getFilterName() {
				return name;
			}
		};
	}

	@Test
	public void logInPingAndLogOut() throws IOException {
		// the service answers behind a front that records each request's query string
		List<String> queries = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 gives the front a free port; it records each raw query string and then lets the
		// service handle the exchange itself.
		HttpServer front = HttpServer.create(new InetSocketAddress(0), 0);
		front.createContext("/", ex -> {
			queries.add(ex.getRequestURI().getRawQuery());
			service.handle(ex);
		});
		front.start();
		WebConnector.setServerPath("http://localhost:" + front.getAddress().getPort() + "/");
		try {
			User admin = login("admin", "<password>");
			assertEquals("admin", admin.getNickName());
			assertSame(admin, BaseWS.getCurrentUser());
			assertTrue(users.ping());
			assertTrue(WebConnector.get().pingServer(WebConnector.getServerPath()));

			users.logout();
			assertNull(BaseWS.getCurrentUser());
			assertEquals("alice", users.loginUserWithOneAll("oneall-alice-0001").getNickName());
		} finally {
			front.stop(0);
		}
		// Checked after the front stops, every recorded query must lack a password and an ident
		// token; a request with no query records null, which passes.
		for (String query : queries) {
			assertTrue(query, query == null || !(query.contains("Password=") || query.contains("identToken=")));
		}
	}

	@Test
	public void wrongPasswordOrIdentTokenIsRefused() {
		// A refused login returns null, sets NOT_LOGGED_IN and leaves no session.
		assertNull(users.loginUser("admin", "wrong"));
		assertEquals(ErrorCodes.NOT_LOGGED_IN, users.getLastErrorCode());
		assertNull(BaseWS.getCurrentUser());
		assertNull(users.loginUserWithOneAll("unbound-token"));
	}

	@Test
	public void writesAndOwnSearchesNeedALogin() {
		assertEquals(-1, save("Logged out", "nothing();", 0));
		assertEquals(ErrorCodes.NOT_LOGGED_IN, snippets.getLastErrorCode());
		// The own-snippets search reports zero results rather than failing, with the same error
		// code.
		assertEquals(0, snippets.getSnippetsForSearch("*", true, 0).totNum);
		assertEquals(ErrorCodes.NOT_LOGGED_IN, snippets.getLastErrorCode());
	}

	@Test
	public void searchSnippets() {
		login("admin", "<password>");
		long sort = save("Quick sort in Java", "void quickSort(int[] a) {}", 0, "sorting", "java");
		long read = save("Read a file", "Files.readAllLines(path);", 0, "io", "java");
		snippets.addSnippetProperty(read, "Language", "Java", "");

		// "QUICK" in upper case still finds "Quick sort", so the search ignores case; "#java"
		// searches the tag both snippets carry.
		PaginatedList<Snippet> found = snippets.getSnippetsForSearch("QUICK");
		assertEquals(Arrays.asList(sort), ids(found.list));
		assertEquals(2, snippets.getSnippetsForSearch("#java").totNum);
		// The numbers act as start offset and count: of [read, sort], starting at 1 and taking 1
		// gives sort, while totNum still counts both.
		PaginatedList<Snippet> page = snippets.getSnippetsForSearch("*", 1, 1);
		assertEquals(2, page.totNum);
		assertEquals(Arrays.asList(sort), ids(page.list));
		// Only read has the property Language = Java, so adding that filter to "java" leaves just
		// it.
		String withFilter = SearchUtils.composeSearchString("java",
				Arrays.asList(filter("Language", Collections.<String, Object> singletonMap("Java", null))));
		assertEquals(Arrays.asList(read), ids(snippets.getSnippetsForSearch(withFilter).list));

		// Nothing matches "quik", and misc maps that word to the suggestion "quick".
		PaginatedList<Snippet> none = snippets.getSnippetsForSearch("quik");
		assertEquals(0, none.totNum);
		assertEquals("quick", none.misc.get("quik"));
	}

	@Test
	public void callRemoteSearchByContext() {
		User admin = login("admin", "<password>");
		long pub = save("Grep a log", "grep -i error app.log", 0, "shell");
		snippets.publishSnippet(pub, Arrays.asList(302));
		long mine = save("My own grep", "grep -r TODO .", admin.getPersonalGroupID(), "shell");

		List<IS2CGUIFilter> keyword = Arrays.asList(filter(IS2CGUIFilter.KEYWORD_FAKE_NAME,
				Collections.<String, Object> singletonMap("shell", null)));
		// Both snippets are tagged shell and contain grep, and the later-saved mine comes first.
		assertEquals(Arrays.asList(mine, pub), ids(SearchUtils.callRemoteSearch(SearchContext.All, keyword, "grep", 0, 10).list));
		// An empty query with no filters browses everything and reports the snippets' only
		// keyword, "shell", as related.
		PaginatedList<Snippet> browsed = SearchUtils.callRemoteSearch(SearchContext.All, Collections.<IS2CGUIFilter> emptyList(), "", 0, 10);
		assertEquals(2, browsed.totNum);
		assertEquals(Arrays.asList("shell"), Arrays.asList(browsed.relatedKeywords));
		// Only pub was published to a channel; under My_Own both come back since admin created
		// both.
		assertEquals(Arrays.asList(pub),
				ids(SearchUtils.callRemoteSearch(SearchContext.Channels, Collections.<IS2CGUIFilter> emptyList(), "", 0, 10).list));
		assertEquals(Arrays.asList(mine, pub),
				ids(SearchUtils.callRemoteSearch(SearchContext.My_Own, Collections.<IS2CGUIFilter> emptyList(), "", 0, 10).list));
	}

	@Test
	public void browseSnippets() {
		User admin = login("admin", "<password>");
		long one = save("Public one", "one();", 0);
		long two = save("Public two", "two();", 0);
		long personal = save("Personal", "mine();", admin.getPersonalGroupID());
		long group = save("Group", "group();", 201);
		snippets.publishSnippet(one, Arrays.asList(301));

		assertEquals(Arrays.asList(one, personal), ids(snippets.findItems(new long[] { one, personal })));
		// All four in reverse order of saving are [group, personal, two, one], so the first two
		// are group and personal.
		PaginatedList<Snippet> paged = snippets.findItems(0, 2, false);
		assertEquals(Arrays.asList(group, personal), ids(paged.list));
		assertEquals(4, paged.totNum);
		// Starting at offset 1 and taking 2 from [group, personal, two, one] gives personal and
		// two, returned as ids.
		assertEquals(Arrays.asList(personal, two), snippets.findItemsID(1, 2, true).list);
		// Public items are those saved to group 0, so personal and group 201 are left out.
		assertEquals(Arrays.asList(two, one), ids(snippets.findPublicItems(0, 10).list));
		assertEquals(Arrays.asList(two, one), snippets.findPublicItemsID(0, 10).list);
		assertEquals(Arrays.asList(personal, two, one), ids(snippets.findPersonalItems(0, 10).list));
		assertEquals(Arrays.asList(group), ids(snippets.findGroupItems(0, 10, 201).list));
		// Groups 201 and 0 together hold group, one and two: 3.
		assertEquals(3, snippets.findGroupItems(0, 10, new int[] { 201, 0 }).totNum);
		assertEquals(Arrays.asList(one), ids(snippets.findChannelsItems(0, 10, new int[] { 301 }, false).list));
		assertEquals(4, snippets.countSnippets());
		assertEquals(1, snippets.countSnippets(201));
		assertEquals(-1, snippets.countSnippets(202));
	}

	@Test
	public void readOneSnippetAndItsParts() {
		login("admin", "<password>");
		Snippet snippet = new Snippet();
		snippet.setName("Read properties file");
		snippet.setCode("props.load(in);");
		snippet.setTargetGroupID(0);
		snippet.setTags(Arrays.asList("java", "io"));
		snippet.setProperties(Arrays.asList(new SnippetProperty("Language", "Java")));
		// Saved without the save helper so it can carry a Language property.
		long id = snippets.saveSnippet(snippet);
		save("Another", "other();", 0, "java");

		Snippet read = snippets.getSnippetByID(id);
		assertEquals("Read properties file", read.getName());
		assertEquals("admin", read.getCreatorName());
		// Saving to group 0 makes the snippet Public; moving it to the personal group later makes
		// it Private.
		assertEquals(ShareOption.Public, read.getVisib());
		assertEquals(Arrays.asList("java", "io"), snippets.getTags(id));
		// "java" is on both saved snippets and "io" on one, and only "java" comes back for 1.
		assertEquals(Arrays.asList("java"), snippets.getTagsOccurrence(1));
		assertEquals(Arrays.asList(new SnippetProperty("Language", "Java")), snippets.getProperties(id));
		snippets.publishSnippet(id, Arrays.asList(301, 302));
		assertEquals(Arrays.asList(301, 302), snippets.getChannels(id));
		snippets.addSnippetComment(id, "Nice one");
		List<SnippetComment> comments = snippets.getComments(id);
		assertEquals("Nice one", comments.get(0).getContent());
		assertEquals("Nice one", snippets.getComment(comments.get(0).getId()).getContent());
	}

	@Test
	public void createAndEditSnippet() {
		User admin = login("admin", "<password>");
		long id = save("Edit me", "edit();", 0, "one");
		// Tags keep their order: one, then one, two, three, then two, three once one is deleted.
		assertTrue(snippets.addSnippetTags(id, Arrays.asList("two", "three")));
		assertTrue(snippets.deleteSnippetTags(id, Arrays.asList("one")));
		assertEquals(Arrays.asList("two", "three"), snippets.getTags(id));
		assertTrue(snippets.clearSnippetTags(id));
		assertTrue(snippets.getTags(id).isEmpty());

		assertTrue(snippets.addSnippetProperties(id,
				Arrays.asList(new SnippetProperty("OS", "Linux"), new SnippetProperty("Language", "Shell"))));
		// The fourth argument names the value to replace, so OS Linux becomes OS Windows; deleting
		// Language Shell then leaves only that.
		assertTrue(snippets.addSnippetProperty(id, "OS", "Windows", "Linux") > 0);
		assertTrue(snippets.deleteSnippetProperty(id, "Language", "Shell"));
		assertEquals(Arrays.asList(new SnippetProperty("OS", "Windows")), snippets.getProperties(id));

		Snippet edited = snippets.getSnippetByID(id);
		edited.setTargetGroupID(admin.getPersonalGroupID());
		// Saving a snippet that already exists keeps its id.
		assertEquals(id, snippets.saveSnippet(edited));
		assertEquals(ShareOption.Private, snippets.getSnippetByID(id).getVisib());

		assertTrue(snippets.deleteSnippet(id));
		assertNull(snippets.getSnippetByID(id));
	}

	@Test
	public void commentRatePublishAndTrack() {
		login("admin", "<password>");
		long id = save("Rate me", "rate();", 0);
		assertTrue(snippets.addSnippetComment(id, "first"));
		assertTrue(snippets.deleteComment(snippets.getComments(id).get(0).getId()));
		assertTrue(snippets.getComments(id).isEmpty());
		assertTrue(snippets.publishSnippet(id, Arrays.asList(301)));
		assertEquals(Arrays.asList(301), snippets.getChannels(id));
		// Admin rates 4 and alice 2, so the average is 3 over two votes, and getRating gives the
		// current user's 2.
		assertTrue(snippets.rateSnippet(id, 4));

		login("alice", "alice-pw");
		assertTrue(snippets.rateSnippet(id, 2));
		Snippet rated = snippets.getSnippetByID(id);
		assertEquals(3f, rated.getAvgRating(), 0.001);
		assertEquals(2, rated.getNumVote());
		assertEquals(2, rated.getRating());
		assertTrue(snippets.storeHit(id));
		assertTrue(snippets.storeCopyAction(id));
		assertTrue(snippets.storeUseAction(id));
	}

	@Test
	public void groupsAndChannelsOfTheUser() {
		User alice = login("alice", "alice-pw");
		// These groups and the channels below are seeded by the service, not created by the test.
		assertEquals(Arrays.asList("alice", "Java Developers", "Acme Company"), names(users.getGroupsOfUser(alice.getId())));
		assertEquals(Arrays.asList("alice", "Java Developers", "Acme Company"), names(users.getWritableGroupsOfUser(alice.getId())));
		assertEquals(Arrays.asList("alice"), names(users.getAdministeredGroupsOfUser(alice.getId())));
		assertEquals(Arrays.asList("Java Tips", "Algorithms"), names(users.getChannelsOfUser(alice.getId())));
		assertEquals(Arrays.asList("admin", "alice", "bob"), users.getGroupMembersOfUser(alice.getId()));
		// An empty query lists every channel by name, and "JAVA" in upper case still finds "Java
		// Tips".
		assertEquals(Arrays.asList("Algorithms", "Java Tips", "Shell One-Liners"), names(users.searchChannels("")));
		assertEquals(Arrays.asList("Java Tips"), names(users.searchChannels("JAVA")));
		assertEquals(Arrays.asList("Shell One-Liners"), names(users.getChannels(new int[] { 302 })));
	}

	@Test
	public void defaultProperties() {
		// Runs with no login, since each test starts logged out.
		Map<String, DefaultProperty> props = new PropertiesWS().getDefaultProperties();
		assertEquals(Arrays.asList("Windows", "Linux", "Mac OS X", "Android"), props.get("OS").getPossibleValues());
		assertEquals(Arrays.asList(new SnippetProperty("OS", "Windows")), props.get("Windows Version").getDependsOn());
		// With OS = Windows chosen, a property that depends on it is offered and one depending on
		// OS = Linux is not.
		List<String> offered = PropertiesWS.getDefaultPropertiesNames(props.values(),
				Arrays.asList(new SnippetProperty("OS", "Windows")));
		assertTrue(offered.contains("Windows Version"));
		assertFalse(offered.contains("Linux Version"));
		assertTrue(SearchUtils.retrieveDefaultValues("OS").containsKey("Linux"));
	}
}
