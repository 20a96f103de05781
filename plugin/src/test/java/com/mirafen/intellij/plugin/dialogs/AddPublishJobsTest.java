/*
 * Drives the add-snippet and publish dialogs through menu entries, the editor popup and dialog
 * fields read by reflection, then asks the service through SnippetsWS what was stored. Each test
 * starts from a logged-out host and logs in itself. Steps that change a dialog's rows are followed
 * by a second event-thread call that reads the rows again. Private helpers locate components by
 * class inside named fields, dispatch clicks and look saved snippets up by title.
 */
package com.mirafen.intellij.plugin.dialogs;

import static com.mirafen.intellij.plugin.PluginFixture.*;
import static org.junit.Assert.*;

import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.Snippet;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.intellij.plugin.Icons;
import com.mirafen.intellij.plugin.PluginFixture;
import com.mirafen.intellij.plugin.S2CComboBox;
import com.mirafen.intellij.plugin.S2CJPanel;
import com.mirafen.wsframework.SnippetsWS;
import com.mirafen.wsframework.UserWS;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Plugin jobs 5 (add a snippet, from the menu and from the editor's selection) and 6 (publish). */
public class AddPublishJobsTest {

	@Before
	public void knownState() throws Exception {
		// Closes dialogs, stops the login poller and ends any session, so menu state depends only
		// on each test's own login.
		loggedOutHost();
	}

	@After
	public void restore() throws Exception {
		// Dialogs a failed test left open are closed, and the editor is emptied so the selection
		// test's text reaches no other test.
		closeDialogs();
		JTextArea editor = host().getEditorArea();
		onEdt(() -> editor.setText(""));
	}

	@Test
	public void addFromMenuSavesTitleCodeTagsGroupAndPropertyRows() throws Exception {
		// Logs in through the web service directly rather than a dialog; without a user the menu
		// entries are disabled.
		new UserWS().loginUser("alice", "alice-pw");
		assertTrue(menuItem("MiraFen.AddSnippet").isEnabled());
		click("MiraFen.AddSnippet");
		AddSnippetView view = window(AddSnippetView.class);
		onEdt(() -> {
			fill(view, "Zebrafy a list quickly", "Sorts stripes", "list.sort(null);");
			// The quoted phrase stays one tag: the saved tags are "zebra", "read USB" and "tcp".
			type(view, "tagsPanel", "zebra \"read USB\" tcp");
			select(field(view, "groupsCombo"), "Java Developers");
			List<S2CJPanel> rows = rows(view); // the open file's Extension, the OS, an empty row
			assertEquals(3, rows.size());
			// Clicking the first label of each guessed row drops it, which is why the empty row's
			// names then offer Extension and OS again.
			clickOn(components(rows.get(0), JLabel.class).get(0));
			clickOn(components(rows.get(1), JLabel.class).get(0));
			assertEquals(Arrays.asList("", "Extension", "Language", "OS"), Arrays.asList(combo(rows.get(2), 0).getItems()));
			combo(rows.get(2), 0).setSelectedItem("Language");
			return null;
		});
		// After choosing Language, two rows are expected: the Language row with its value preset
		// to Java, and a new empty row whose names include JVM.
		onEdt(() -> {
			List<S2CJPanel> rows = rows(view);
			assertEquals(2, rows.size());
			S2CComboBox value = combo(rows.get(0), 1);
			assertTrue(value.isVisible() && "Java".equals(value.getSelectedItem()));
			assertTrue(Arrays.asList(combo(rows.get(1), 0).getItems()).contains("JVM"));
			combo(rows.get(1), 0).setSelectedItem("JVM");
			combo(rows.get(1), 1).setSelectedItem("17");
			view.doAction();
			return null;
		});
		// Waits for the dialog to close before asking the service what was saved.
		waitFor(() -> !view.isShowing());
		Snippet saved = find("Zebrafy a list quickly");
		assertEquals("Sorts stripes", saved.getDescr());
		assertEquals("list.sort(null);", saved.getCode());
		assertEquals(Arrays.asList("zebra", "read USB", "tcp"), saved.getTags());
		assertEquals(201, saved.getOwnerGroupID());
		assertEquals(Arrays.asList(new SnippetProperty("Language", "Java"), new SnippetProperty("JVM", "17")), saved.getProperties());
	}

	@Test
	public void selectionInEditorPopupPrefillsCodeAndGuessedProperties() throws Exception {
		new UserWS().loginUser("alice", "alice-pw");
		JTextArea editor = host().getEditorArea();
		onEdt(() -> {
			editor.setText("// head\n\t  int zebraSel = 42;\n// tail");
			// "// head\n" is 8 characters, so 8 to 29 selects "\t  int zebraSel = 42;"; the dialog
			// is expected to show it without the leading tab and spaces.
			editor.select(8, 29);
		});
		click("MiraFen.SelText");
		AddSnippetView view = window(AddSnippetView.class);
		// The OS value is the raw os.name, which matches guessDefaultProperties only when os.name
		// starts with neither the Windows prefix nor "Mac".
		List<SnippetProperty> guessed = Arrays.asList(new SnippetProperty("Extension", "java"),
				new SnippetProperty("OS", System.getProperty("os.name"))); // Linux here
		onEdt(() -> {
			assertEquals("int zebraSel = 42;", ((JTextArea) field(view, "codeStyledText")).getText());
			S2CJPanel second = rows(view).get(1);
			assertEquals("OS", combo(second, 0).getSelectedItem());
			assertEquals(guessed.get(1).getValue(), combo(second, 1).getSelectedItem());
			type(view, "titlePanel", "Zebra selection");
			type(view, "descriptionPanel", "From the editor");
			view.doAction();
			return null;
		});
		waitFor(() -> !view.isShowing());
		Snippet saved = find("Zebra selection");
		assertEquals("int zebraSel = 42;", saved.getCode());
		assertEquals(guessed, saved.getProperties());
		assertEquals(102, saved.getOwnerGroupID());
	}

	@Test
	public void publicSnippetIsPublishedThenItsChannelsChangedFromTheViewedSnippet() throws Exception {
		new UserWS().loginUser("alice", "alice-pw");
		click("MiraFen.AddSnippet");
		AddSnippetView view = window(AddSnippetView.class);
		onEdt(() -> {
			fill(view, "Zebra for everyone", "Public", "zebra();");
			// Choosing EVERYONE makes saving open the publish dialog next.
			select(field(view, "groupsCombo"), "EVERYONE");
			view.doAction();
			return null;
		});
		PublishView publish = window(PublishView.class);
		long id = find("Zebra for everyone").getId();
		onEdt(() -> {
			// Channel names come from the second label of each row in scrolledChannels.
			assertEquals(Arrays.asList("Algorithms", "Java Tips"), channelNames(publish));
			clickChannel(publish, "Algorithms");
			clickChannel(publish, "Java Tips");
			publish.doAction();
			return null;
		});
		waitFor(() -> !publish.isShowing());
		SnippetsWS snippets = new SnippetsWS();
		assertEquals(Arrays.asList(301, 303), snippets.getChannels(id));

		// Reaches the saved snippet through the search dialog; clicking the third label in the
		// results opens it for viewing.
		SearchView search = SearchJobsTest.search("zebra everyone");
		waitFor(() -> SearchJobsTest.pages(search).equals("Found 1 snippets"));
		CustomListBox results = field(search, "scrolledResults");
		SearchJobsTest.press(onEdt(() -> components(results, JLabel.class).get(2)), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1);
		AddSnippetView viewed = window(AddSnippetView.class);
		onEdt(() -> {
			List<JLabel> icons = new ArrayList<JLabel>();
			for (JLabel l : components(viewed.getContentPane(), JLabel.class)) {
				if (l.getIcon() == Icons.PUBLISH) {
					icons.add(l);
				}
			}
			// The viewed snippet shows exactly one publish icon, which reopens the publish dialog.
			assertEquals(1, icons.size());
			clickOn(icons.get(0));
			return null;
		});
		PublishView change = window(PublishView.class);
		onEdt(() -> {
			// Clicking one already chosen channel drops it, leaving a single channel id for the
			// snippet.
			clickChannel(change, "Algorithms");
			change.doAction();
			return null;
		});
		waitFor(() -> !change.isShowing());
		assertEquals(Arrays.asList(301), snippets.getChannels(id));
		// Searching by the Channel property checks the change also reached search: the dropped
		// channel finds nothing, the kept one finds the snippet.
		assertEquals(0, snippets.getSnippetsForSearch("everyone AND (" + DefaultProperty.Channel + "=303)").totNum);
		assertEquals(1, snippets.getSnippetsForSearch("everyone AND (" + DefaultProperty.Channel + "=301)").totNum);
	}

	@Test
	public void invalidTitleShowsItsMessageAndSavesNothing() throws Exception {
		new UserWS().loginUser("alice", "alice-pw");
		click("MiraFen.AddSnippet");
		AddSnippetView view = window(AddSnippetView.class);
		onEdt(() -> {
			// A two-character title is rejected; the dialog stays open and shows its message.
			fill(view, "Zb", "Too short a title", "short();");
			view.doAction();
			return null;
		});
		JLabel error = field(view, "errorMsgLabel");
		assertTrue(error.isVisible() && error.getText().contains("Please, give a valid title"));
		assertTrue(view.isShowing());
		// Scans up to 1000 snippets to confirm none was saved with that title.
		for (Snippet s : new SnippetsWS().findItems(0, 1000, true).list) {
			assertNotEquals("Zb", s.getName());
		}
	}

	@Test
	public void addSnippetEntriesAreDisabledWhenLoggedOut() throws Exception {
		// Both entries are disabled with nobody logged in.
		assertFalse(menuItem("MiraFen.AddSnippet").isEnabled());
		assertFalse(menuItem("MiraFen.SelText").isEnabled());
		// a dialog built with nobody logged in still offers EVERYONE
		AddSnippetView view = onEdt(() -> new AddSnippetView("code();", null, null));
		// The group combo is read on the event thread, like the dialog's own reads.
		assertEquals("EVERYONE", onEdt(() -> PluginFixture.<JComboBox<?>>field(view, "groupsCombo").getSelectedItem().toString()));
		onEdt(view::dispose);
	}

	/**
	 * Title and description go through their RollableText areas; the code area is set directly.
	 */
	private static void fill(AddSnippetView view, String title, String descr, String code) throws Exception {
		type(view, "titlePanel", title);
		type(view, "descriptionPanel", descr);
		((JTextArea) field(view, "codeStyledText")).setText(code);
	}

	/** Types into a RollableText's text area. */
	private static void type(AddSnippetView view, String panel, String text) throws Exception {
		((JTextArea) field(field(view, panel), "text")).setText(text);
	}

	/**
	 * Matches items by toString and fails when the label is absent.
	 */
	private static void select(JComboBox<?> combo, String label) {
		for (int i = 0; i < combo.getItemCount(); i++) {
			if (combo.getItemAt(i).toString().equals(label)) {
				combo.setSelectedIndex(i);
				return;
			}
		}
		throw new AssertionError("no " + label);
	}

	/**
	 * Every property row, in layout order.
	 */
	private static List<S2CJPanel> rows(AddSnippetView view) throws Exception {
		return components(field(view, "scrolledProperties"), S2CJPanel.class);
	}

	/**
	 * The i-th combo of a row: 0 is the property name, 1 its value.
	 */
	private static S2CComboBox combo(S2CJPanel row, int i) {
		return components(row, S2CComboBox.class).get(i);
	}

	/**
	 * Collects the rows' second labels in layout order.
	 */
	private static List<String> channelNames(PublishView publish) throws Exception {
		List<String> names = new ArrayList<String>();
		for (S2CJPanel row : components(field(publish, "scrolledChannels"), S2CJPanel.class)) {
			names.add(components(row, JLabel.class).get(1).getText());
		}
		return names;
	}

	/**
	 * Every row whose second label has that name is clicked.
	 */
	private static void clickChannel(PublishView publish, String name) throws Exception {
		for (S2CJPanel row : components(field(publish, "scrolledChannels"), S2CJPanel.class)) {
			JLabel label = components(row, JLabel.class).get(1);
			if (label.getText().equals(name)) {
				clickOn(label);
			}
		}
	}

	/**
	 * Dispatches one MOUSE_CLICKED with button 1 at (2, 2) straight to the component's listeners,
	 * which is the only event S2CMouseClickListener subclasses act on.
	 */
	private static void clickOn(Component c) {
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1));
	}

	/**
	 * Looks through the first 1000 snippets the service returns and fails when the title is
	 * absent.
	 */
	private static Snippet find(String name) {
		for (Snippet s : new SnippetsWS().findItems(0, 1000, true).list) {
			if (name.equals(s.getName())) {
				return s;
			}
		}
		throw new AssertionError("not saved: " + name);
	}
}
