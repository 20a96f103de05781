/*
 * Drives the plugin's login dialog, logout, startup auto-login and About dialog through the host's
 * menu, then checks each outcome both in the menu and on the server. Each test starts logged out,
 * and the cleanup logs out again and resets the custom site path, the connector's server path and
 * the observable current site path to the fixture's server URL, so a test that moves to another
 * server does not leak into the next. Helpers fill in the login dialog, read the connector's
 * private access token by reflection and ask the service which user owns that token. This lets a
 * test confirm that a session really exists on the server.
 */
package com.mirafen.intellij.plugin.dialogs;

import static com.mirafen.intellij.plugin.PluginFixture.click;
import static com.mirafen.intellij.plugin.PluginFixture.components;
import static com.mirafen.intellij.plugin.PluginFixture.field;
import static com.mirafen.intellij.plugin.PluginFixture.menuItem;
import static com.mirafen.intellij.plugin.PluginFixture.onEdt;
import static com.mirafen.intellij.plugin.PluginFixture.serverUrl;
import static com.mirafen.intellij.plugin.PluginFixture.service;
import static com.mirafen.intellij.plugin.PluginFixture.waitFor;
import static com.mirafen.intellij.plugin.PluginFixture.window;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirafen.entities.User;
import com.mirafen.intellij.plugin.IdeaUtils;
import com.mirafen.intellij.plugin.PluginFixture;
import com.mirafen.serialize.S2CResBaseEntity;
import com.mirafen.serialize.S2CSerializer;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.SerialFormat;
import com.mirafen.utils.SitePathObservable;
import com.mirafen.utils.WebConnector;
import com.mirafen.wsframework.BaseWS;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.ide.IdeHost;
import stubs.service.SnippetService;

/** Login, logout and About from the host's menu against the service stand-in. */
public class LoginAboutJobsTest {

	@Before
	public void loggedOut() throws Exception {
		PluginFixture.loggedOutHost();
	}

	@After
	public void restore() throws Exception {
		// Resetting all three paths matters after the About test, which points the plugin at a
		// second service that its finally block then stops.
		loggedOut();
		IdeaUtils.setCustomSitePath(serverUrl());
		WebConnector.setServerPath(serverUrl());
		onEdt(() -> SitePathObservable.get().setCurrentSitePath(serverUrl()));
	}

	/** The user the service binds to the access token, null when it refuses the token. */
	private static User userOfToken(String server, String token) throws Exception {
		// The token travels as an oauth_token cookie. An HTTP error status makes getInputStream
		// throw, which fails the test, so null comes back only when the body reports a status
		// other than OK.
		HttpURLConnection c = (HttpURLConnection) new URL(server + "OAuthUser/GetUser").openConnection();
		c.setRequestProperty("Cookie", "oauth_token=" + token);
		try (InputStream in = c.getInputStream()) {
			S2CResBaseEntity<User> resp = S2CSerializer.deserializeBaseEntity(
					new String(in.readAllBytes(), StandardCharsets.UTF_8), SerialFormat.JSON, User.class);
			// The logout test relies on this null for a token the service no longer binds to a
			// user.
			return resp.getStatus() == ErrorCodes.OK ? resp.getData() : null;
		}
	}

	private static String token() throws Exception {
		// The token is taken from the private m_accessToken field of the WebConnector singleton
		// through the fixture's reflective field helper.
		return field(WebConnector.get(), "m_accessToken");
	}

	private static void clickOn(Component c) throws Exception {
		// A single click at (5,5) with no modifiers, dispatched straight to the component on the
		// event thread, so no real pointer or focus is involved.
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
	}

	/**
	 * Returns as soon as Save is clicked, without waiting, so each caller decides whether to wait
	 * for the dialog to close or for its error.
	 */
	private static LoginView typeLogin(String user, String password) throws Exception {
		click("MiraFen.Login");
		LoginView view = window(LoginView.class);
		onEdt(() -> {
			PluginFixture.<JTextField>field(view, "usernameText").setText(user);
			PluginFixture.<JTextField>field(view, "pswText").setText(password);
			return null;
		});
		clickOn(field(view, "saveButton"));
		return view;
	}

	private static void assertLoggedInMenu(String nick) throws Exception {
		// The logout item carries the nickname in brackets, e.g. "Logout [alice]".
		assertEquals("Logout [" + nick + "]", menuItem("MiraFen.Logout").getText());
		assertTrue(menuItem("MiraFen.Logout").isVisible());
		assertFalse(menuItem("MiraFen.Login").isVisible());
		// Adding a snippet is enabled only while logged in; the logout test checks the reverse.
		assertTrue(menuItem("MiraFen.AddSnippet").isEnabled());
	}

	private static JLabel label(Window w, String text) {
		// findFirst().get() throws when no label has exactly this text, which fails the test.
		return components(w, JLabel.class).stream().filter(l -> text.equals(l.getText())).findFirst().get();
	}

	private static JTextField urlField(Window w) {
		// The URL field is found as the first text field whose text starts with "http", so it must
		// hold a URL when it is looked up.
		return components(w, JTextField.class).stream().filter(f -> f.getText().startsWith("http")).findFirst().get();
	}

	@Test
	public void loginStoresCredentialsClosesAndSwitchesTheMenu() throws Exception {
		LoginView view;
		// The login answer is held back until this block releases the lock, so the checks inside
		// see the dialog in the middle of its request.
		synchronized (PluginFixture.<Object>field(service(), "world")) {
			view = typeLogin("alice", "alice-pw");
			// while the service keeps its answer waiting, the dialog stays responsive with its progress bar
			CountDownLatch eventThreadFree = new CountDownLatch(1);
			// If the login request ran on the event thread, this queued task could not run and the
			// await would time out after five seconds.
			SwingUtilities.invokeLater(eventThreadFree::countDown);
			assertTrue(eventThreadFree.await(5, TimeUnit.SECONDS));
			assertTrue(onEdt(() -> PluginFixture.<Component>field(view, "progressBar").isVisible()));
		}
		// Leaving the synchronized block lets the answer through, after which the dialog hides
		// itself.
		waitFor(() -> !view.isShowing());
		// The stored array is user, password, an empty third entry and "false", the same shape
		// that saveCredentials("bob", "bob-pw", "", false) writes in the startup test.
		assertArrayEquals(new String[] { "alice", "alice-pw", "", "false" }, IdeaUtils.getCredentials());
		assertEquals("alice", userOfToken(serverUrl(), token()).getNickName());
		assertLoggedInMenu("alice");
	}

	@Test
	public void wrongPasswordKeepsTheDialogOpenWithItsMessage() throws Exception {
		LoginView view = typeLogin("admin", "not-the-password");
		JLabel error = field(view, "errorMsgLabel");
		// Waiting on both conditions makes the checks run only after the request has finished, not
		// while the error is still being shown.
		waitFor(() -> error.isVisible() && !PluginFixture.<Component>field(view, "progressBar").isVisible());
		assertTrue(view.isShowing());
		assertTrue(error.getText().contains("Please check credentials"));
		assertNull(IdeaUtils.getCredentials());
		assertNull(BaseWS.getCurrentUser());
		assertTrue(menuItem("MiraFen.Login").isVisible());
	}

	@Test
	public void storedCredentialsLogInByThemselvesAtStart() throws Exception {
		// The credentials are saved before a fresh host starts, and that start alone must log in;
		// the host is disposed in finally so it does not outlive the test.
		IdeaUtils.saveCredentials("bob", "bob-pw", "", false);
		IdeHost ide = new IdeHost(null);
		try {
			ide.start();
			waitFor(() -> BaseWS.getCurrentUser() != null);
			assertEquals("bob", userOfToken(serverUrl(), token()).getNickName());
			assertLoggedInMenu("bob");
		} finally {
			ide.dispose();
		}
	}

	@Test
	public void logoutEndsTheSessionClearsCredentialsAndResetsTheMenu() throws Exception {
		typeLogin("bob", "bob-pw");
		waitFor(() -> BaseWS.getCurrentUser() != null);
		// The token is captured before logout so the service can be asked afterwards about the old
		// session.
		String token = token();
		click("MiraFen.Logout");
		assertNull(userOfToken(serverUrl(), token));
		assertNull(IdeaUtils.getCredentials());
		assertNull(BaseWS.getCurrentUser());
		assertTrue(menuItem("MiraFen.Login").isVisible());
		assertFalse(menuItem("MiraFen.Logout").isVisible());
		assertFalse(menuItem("MiraFen.AddSnippet").isEnabled());
	}

	@Test
	public void aboutShowsTheVersionAndMovesToAReachableServerLoggedInAgain() throws Exception {
		typeLogin("alice", "alice-pw");
		waitFor(() -> BaseWS.getCurrentUser() != null);
		// Port 0 gives the second service a free port.
		SnippetService second = SnippetService.start(0);
		try {
			String newUrl = "http://localhost:" + second.getPort() + "/";
			click("MiraFen.About");
			AboutView about = window(AboutView.class);
			assertTrue(components(about, JTextField.class).stream().anyMatch(f -> f.getText().equals("Version: 1.0")));
			clickOn(label(about, "CHANGE"));
			onEdt(() -> urlField(about).setText(newUrl.substring(0, newUrl.length() - 1)));
			clickOn(label(about, "UPDATE"));
			// These are checked right after the click, so the update takes effect before clickOn
			// returns.
			assertEquals(newUrl, WebConnector.getServerPath());
			assertEquals(newUrl, IdeaUtils.getCustomSitePath());
			assertEquals(newUrl, urlField(about).getText());
			assertFalse(urlField(about).isEditable());
			// The token is read again after the move, so this asks the second service whether the
			// new session belongs to alice.
			assertEquals("alice", userOfToken(newUrl, token()).getNickName());
			assertLoggedInMenu("alice");
		} finally {
			second.stop();
		}
	}

	@Test
	public void aboutRefusesAnUnreachableServer() throws Exception {
		int closedPort;
		// Binding port 0 and closing the socket at once yields a port on which nothing is very
		// likely to listen.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		click("MiraFen.About");
		AboutView about = window(AboutView.class);
		clickOn(label(about, "CHANGE"));
		onEdt(() -> urlField(about).setText("http://localhost:" + closedPort + "/"));
		clickOn(label(about, "UPDATE"));
		JLabel error = field(about, "errorMsgLabel");
		assertTrue(error.isVisible());
		assertTrue(error.getText().contains("Cannot connect to the given server"));
		// A refused URL changes neither path and leaves the field editable for another try.
		assertEquals(serverUrl(), WebConnector.getServerPath());
		assertEquals(serverUrl(), IdeaUtils.getCustomSitePath());
		assertTrue(urlField(about).isEditable());
	}
}
