/*
 * Exercises the search dialog, the snippet view opened from a result, the find-and-replace dialog
 * and search-history autocomplete from the host's menu. Tests that need data seed snippets through
 * the web-service library as alice and then log out, so the UI starts logged out while the data is
 * already on the server. Interaction goes through synthetic mouse and key events dispatched on the
 * event thread, and private fields of the dialogs are read by reflection through the fixture.
 * Before each test the X primary selection is emptied so that middle clicks paste nothing.
 */
package com.mirafen.intellij.plugin.dialogs;

import static com.mirafen.intellij.plugin.PluginFixture.click;
import static com.mirafen.intellij.plugin.PluginFixture.closeDialogs;
import static com.mirafen.intellij.plugin.PluginFixture.components;
import static com.mirafen.intellij.plugin.PluginFixture.field;
import static com.mirafen.intellij.plugin.PluginFixture.onEdt;
import static com.mirafen.intellij.plugin.PluginFixture.waitFor;
import static com.mirafen.intellij.plugin.PluginFixture.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirafen.entities.Snippet;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.intellij.plugin.IdeaUtils;
import com.mirafen.intellij.plugin.PluginFixture;
import com.mirafen.intellij.plugin.RollableText;
import com.mirafen.intellij.plugin.S2CComboBox;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.SearchHistoryManager;
import com.mirafen.utils.Utils;
import com.mirafen.utils.WebConnector;
import com.mirafen.wsframework.SnippetsWS;
import com.mirafen.wsframework.UserWS;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.Before;
import org.junit.Test;

public class SearchJobsTest {

	/**
	 * Each snippet's name, description, code and tags contain the word, so a search for it matches
	 * every seeded snippet. Returns the id of the last one saved, or -1 when count is zero.
	 */
	private static long seeded(String word, int count) throws Exception {
		new UserWS().loginUser("alice", "alice-pw");
		long id = -1;
		for (int i = 0; i < count; i++) {
			Snippet s = new Snippet();
			s.setName(word + " title " + i);
			s.setDescr("about " + word);
			// For quillwort with i = 0 this gives "int quillwort = 0; // quillwort", the code the
			// clicked-result test expects to see and copy.
			s.setCode("int " + word + " = " + i + "; // " + word);
			s.setTags(Arrays.asList(word, "demo tag"));
			s.setProperties(Arrays.asList(new SnippetProperty("Language", "Java")));
			s.setTargetGroupID(0);
			id = new SnippetsWS().saveSnippet(s);
			assertTrue(id > 0);
		}
		// Logging out here means the dialog's search runs without the seeding session.
		IdeaUtils.logout();
		return id;
	}

	@Before
	public void setUp() throws Exception {
		PluginFixture.loggedOutHost();
		// a middle click in an editable text area also pastes the X selection: keep it empty
		Toolkit.getDefaultToolkit().getSystemSelection().setContents(new StringSelection(""), null);
	}

	/**
	 * Returns right after Enter, without waiting, so callers poll pages() for the result.
	 */
	static SearchView search(String text) throws Exception {
		click("MiraFen.Search");
		SearchView view = window(SearchView.class);
		JTextField box = type(view, text);
		key(box, KeyEvent.VK_ENTER);
		return view;
	}

	/** Clicks the search box's tip label (which shows the box) and types the text into the box. */
	private static JTextField type(SearchView view, String text) throws Exception {
		RollableText panel = field(view, "searchTextPanel");
		JTextField box = field(view, "searchText");
		// The tip label is the panel's first JLabel; the test waits until the box owns focus
		// before typing into it.
		press(components(panel, JLabel.class).get(0), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1);
		waitFor(() -> box.isFocusOwner());
		// replaceSelection inserts at the caret as typing would, replacing any selected text.
		onEdt(() -> box.replaceSelection(text));
		return box;
	}

	private static void key(Component c, int code) throws Exception {
		// Only pressed and released events are sent, with no KEY_TYPED and an undefined key char,
		// so the handlers under test must react to the key code.
		for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED }) {
			onEdt(() -> c.dispatchEvent(new KeyEvent(c, id, 0, 0, code, KeyEvent.CHAR_UNDEFINED)));
		}
	}

	/** The count or suggestion line, as shown (read on the event thread). */
	static String pages(SearchView view) throws Exception {
		JEditorPane lbl = field(view, "lblPages");
		// Reads the document's text, not getText(), so HTML markup is left out; a hidden label
		// yields "", which the unreachable-server test relies on.
		return lbl.isVisible() ? lbl.getDocument().getText(0, lbl.getDocument().getLength()).trim() : "";
	}

	static void press(Component c, int id, int button) throws Exception {
		// Clicks land at (5,5) with no modifiers; the button argument tells left and middle clicks
		// apart.
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, 0, 0, 5, 5, 1, false, button)));
	}

	@Test
	public void searchShowsFoundCountAndShowMoreFetchesNextPage() throws Exception {
		// 25 snippets exceed the first page of 20, so Show More has 5 left to fetch: 20 + 5 = 25.
		seeded("zephyrquill", 25);
		SearchView view = search("zephyrquill");
		waitFor(() -> pages(view).contains("Found 25 snippets: these are the first 20 ones"));
		CustomListBox results = field(view, "scrolledResults");
		// The rows map holds one entry per result row shown, so its size counts the rows
		// displayed.
		Map<?, ?> rows = field(results, "rows");
		assertEquals(20, rows.size());
		JLabel more = field(view, "btnShowMore");
		assertTrue(more.isVisible());
		press(more, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1);
		waitFor(() -> rows.size() == 25);
		// Once every result is shown, the line drops its "first 20" part and the button hides.
		assertEquals("Found 25 snippets", onEdt(() -> pages(view)));
		assertFalse(more.isVisible());
	}

	@Test
	public void misspeltWordOffersCorrectionWhoseLinkRunsTheCorrectedSearch() throws Exception {
		seeded("mandolinex", 1);
		// "mandolinx" is one letter short of the seeded "mandolinex"; the suggestion repeats the
		// whole query with only that word corrected.
		SearchView view = search("about mandolinx");
		waitFor(() -> pages(view).equals(SearchView.STARTING_LABEL + "about mandolinex"));
		JEditorPane lbl = field(view, "lblPages");
		// getText() returns the HTML source here, so the link markup with the corrected word as
		// its href is visible.
		assertTrue(onEdt(() -> lbl.getText().contains("<a href=\"mandolinex\">")));
		// Firing ACTIVATED with the description "mandolinex" and no URL does what clicking the
		// link would; it reruns the search and rewrites the box.
		onEdt(() -> lbl.fireHyperlinkUpdate(new HyperlinkEvent(lbl, HyperlinkEvent.EventType.ACTIVATED, null, "mandolinex")));
		waitFor(() -> pages(view).equals("Found 1 snippets"));
		JTextField box = field(view, "searchText");
		assertEquals("about mandolinex", onEdt(() -> box.getText()));
	}

	@Test
	public void searchBoxAutocompletesFromTheSavedHistory() throws Exception {
		search("xylocarp grove");
		// Entries in the history file are preceded by a comma, hence the leading comma in the
		// check.
		String saved = Utils.readFileAsString(IdeaUtils.LOCAL_TEMP_PATH + File.separator + SearchHistoryManager.SEARCH_HISTORY_FILENAME);
		assertTrue(saved.contains(",xylocarp grove"));
		closeDialogs();
		click("MiraFen.Search");
		SearchView view = window(SearchView.class);
		// The upper-case middle fragment "LOCAR" still matches "xylocarp grove", so matching
		// ignores case and need not start at the beginning.
		JTextField box = type(view, "LOCAR");
		waitFor(() -> popupList() != null);
		assertEquals("1 xylocarp grove", onEdt(() -> popupList().getModel().getSize() + " " + popupList().getModel().getElementAt(0)));
		// Down selects the only entry and Enter copies it into the box and closes the popup.
		key(box, KeyEvent.VK_DOWN);
		key(box, KeyEvent.VK_ENTER);
		assertEquals("xylocarp grove", onEdt(() -> box.getText()));
		assertTrue(onEdt(() -> popupList() == null));
	}

	@Test
	public void clickedResultShowsTheSnippetInViewModeCopiesItsCodeAndCountsAHit() throws Exception {
		long id = seeded("quillwort", 1);
		SearchView view = search("quillwort");
		waitFor(() -> pages(view).equals("Found 1 snippets"));
		CustomListBox results = field(view, "scrolledResults");
		// Index 2 is the title label, going by the order in the trailing comment.
		JLabel title = onEdt(() -> components(results, JLabel.class).get(2)); // picture, author, title, description
		press(title, MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1);
		AddSnippetView snip = window(AddSnippetView.class);
		RSyntaxTextArea code = field(snip, "codeStyledText");
		RollableText tags = field(snip, "tagsPanel");
		JLabel author = field(snip, "lblAuthor");
		// All five values are read in one event-thread call; the space in "demo tag" makes it show
		// in quotes, and the property shows as one combo holding its name and another holding its
		// value.
		assertEquals(Arrays.asList("View Snippet", "int quillwort = 0; // quillwort", "quillwort \"demo tag\"", "Author: alice",
				"[Language, Java]"), onEdt(() -> Arrays.asList(snip.getTitle(), code.getText(), tags.getTextContent(),
				author.getText(), components(snip, S2CComboBox.class).stream().map(c -> c.getSelectedItem()).toList().toString())));
		JLabel copy = onEdt(() -> components(snip, JLabel.class).stream().filter(l -> "COPY CODE".equals(l.getText())).findFirst().get());
		// The copy reacts to a press, not a click, and the clipboard is read without waiting, so
		// the copy finishes before press returns.
		press(copy, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1);
		assertEquals("int quillwort = 0; // quillwort", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		// The hit is polled for because it may reach the service after the view has opened.
		waitFor(() -> hits(id) == 1);
	}

	@Test
	public void middleClickInCodeOpensFindReplaceAndReplaceChangesEveryOccurrence() throws Exception {
		// Logs in through the library so the Add Snippet action is enabled without the login
		// dialog.
		IdeaUtils.login("alice", "alice-pw");
		click("MiraFen.AddSnippet");
		AddSnippetView snip = window(AddSnippetView.class);
		RSyntaxTextArea code = field(snip, "codeStyledText");
		onEdt(() -> code.setText("a = a + b;"));
		// With text present, a middle click opens find-and-replace with the whole text filled into
		// the old-text field.
		press(code, MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON2);
		FindReplaceView dialog = window(FindReplaceView.class);
		JTextField oldText = field(dialog, "oldText");
		JTextField newText = field(dialog, "newText");
		assertEquals("a = a + b;", onEdt(() -> oldText.getText()));
		onEdt(() -> {
			oldText.setText("a");
			newText.setText("count");
		});
		press(field(dialog, "replaceButton"), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1);
		// Every "a" is replaced: "a = a + b;" becomes "count = count + b;".
		assertEquals("count = count + b;", onEdt(() -> code.getText()));
	}

	@Test
	public void unreachableServerShowsTheCommunicationErrorAndNoCount() throws Exception {
		click("MiraFen.Search");
		SearchView view = window(SearchView.class);
		// The path changes only after the dialog opened, so just the search request goes to port
		// 1; finally restores it for later tests.
		WebConnector.setServerPath("http://localhost:1/");
		try {
			key(type(view, "anything"), KeyEvent.VK_ENTER);
			JLabel error = field(view, "errorMsgLabel");
			waitFor(() -> error.isVisible());
			// The error message is shown wrapped in html tags.
			assertEquals("<html>" + ErrorCodes.COMMUNICATION_ERROR.getErrMsg() + "</html>", onEdt(() -> error.getText()));
			assertEquals("", onEdt(() -> pages(view)));
		} finally {
			WebConnector.setServerPath(PluginFixture.serverUrl());
		}
	}

	@Test
	public void onlyAMiddleClickOnSomeCodeOpensFindReplace() throws Exception {
		IdeaUtils.login("alice", "alice-pw");
		click("MiraFen.AddSnippet");
		RSyntaxTextArea code = field(window(AddSnippetView.class), "codeStyledText");
		// The middle click lands on an empty area and the left click on code; neither may leave a
		// find-and-replace dialog showing.
		press(code, MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON2);
		onEdt(() -> code.setText("x = 1;"));
		press(code, MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1);
		assertFalse(onEdt(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof FindReplaceView && w.isShowing())));
	}

	/** The views the service stand-in counted for the snippet (the library reads no count back). */
	private static int hits(long id) throws Exception {
		// The fixture keeps its service in a private static field, so the chain reads service,
		// then world, then the snippets map keyed by id, then the hits field.
		Field service = PluginFixture.class.getDeclaredField("service");
		service.setAccessible(true);
		Map<?, ?> snippets = field(field(service.get(null), "world"), "snippets");
		return PluginFixture.<Integer>field(snippets.get(id), "hits");
	}

	/** The autocomplete list when it shows. */
	private static JList<?> popupList() {
		// Scans every window and returns the first showing list, or null once the popup is gone.
		for (Window w : Window.getWindows()) {
			for (JList<?> l : components(w, JList.class)) {
				if (l.isShowing()) {
					return l;
				}
			}
		}
		return null;
	}
}
