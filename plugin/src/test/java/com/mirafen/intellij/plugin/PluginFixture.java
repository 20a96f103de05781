package com.mirafen.intellij.plugin;

import com.intellij.openapi.actionSystem.AnAction;
import com.mirafen.utils.WebConnector;
import com.mirafen.wsframework.BaseWS;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import stubs.ide.IdeHost;
import stubs.service.SnippetService;

/**
 * The plugin's jobs as a user meets them: the service stand-in on a free port, reached through the
 * stored custom server path, and the IDE stand-in hosting the plugin with Demo.java open, both started once
 * per test JVM.
 */
public class PluginFixture {

	private static SnippetService service;
	private static IdeHost host;

	public static synchronized IdeHost host() throws Exception {
		if (host == null) {
			// Port 0 lets the system pick a free port; serverUrl() reads the port back.
			service = SnippetService.start(0);
			// Cleared before the host starts, because stored credentials log in by themselves at
			// start.
			IdeaUtils.clearCredentials();
			IdeaUtils.setCustomSitePath(serverUrl());
			File demo = new File(System.getProperty("java.io.tmpdir"), "Demo.java");
			// The temp directory may not exist yet.
			demo.getParentFile().mkdirs();
			Files.writeString(demo.toPath(), "class Demo {}");
			host = new IdeHost(demo.getPath());
			host.start();
		}
		// Outside the if, so it also runs on calls after the first one.
		WebConnector.setServerPath(serverUrl());
		return host;
	}

	/** The host with no dialog open, nobody logged in, no credentials stored and no poller running. */
	public static IdeHost loggedOutHost() throws Exception {
		// Closes dialogs and stops the poller before logging out, so neither acts on the session
		// while it ends. Logs out only when a user is logged in.
		host();
		closeDialogs();
		LoginPoller.stop();
		if (BaseWS.getCurrentUser() != null) {
			IdeaUtils.logout();
		}
		IdeaUtils.clearCredentials();
		return host;
	}

	/** The service stand-in: holding the lock on its world keeps its answers waiting. */
	public static SnippetService service() {
		return service;
	}

	public static String serverUrl() {
		// Ends in a slash; callers append paths such as "OAuthUser/GetUser" directly.
		return "http://localhost:" + service.getPort() + "/";
	}

	/** The action's entry in the host's menus or editor popup, updated as the menu does before it shows. */
	public static JMenuItem menuItem(String actionId) throws Exception {
		AnAction action = host().getAction(actionId);
		return onEdt(() -> {
			List<JPopupMenu> menus = new ArrayList<JPopupMenu>();
			JMenuBar bar = host.getFrame().getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++) {
				menus.add(bar.getMenu(i).getPopupMenu());
			}
			menus.add(host.getEditorArea().getComponentPopupMenu());
			for (JPopupMenu menu : menus) {
				for (Component c : menu.getComponents()) {
					// Entries match the action by identity through their client property. Every
					// component in these menus is cast to JComponent.
					if (((JComponent) c).getClientProperty(AnAction.class) == action) {
						// Fires the listeners the menu runs before it shows. Without this, the
						// enabled state, visibility and text could reflect an earlier state.
						for (PopupMenuListener l : menu.getPopupMenuListeners()) {
							l.popupMenuWillBecomeVisible(new PopupMenuEvent(menu));
						}
						return (JMenuItem) c;
					}
				}
			}
			// An Error, so onEdt's catch does not take it. invokeAndWait passes it on wrapped.
			throw new AssertionError("no menu entry for " + actionId);
		});
	}

	/** Clicks the action's entry as a user does (nothing happens when it is disabled). */
	public static void click(String actionId) throws Exception {
		JMenuItem item = menuItem(actionId);
		// A zero press time. A disabled item ignores the click.
		onEdt(() -> item.doClick(0));
	}

	/**
	 * Runs the call on the event thread and rethrows its checked exception unchanged on the
	 * calling thread. Must not be called from the event thread, because invokeAndWait refuses
	 * that.
	 */
	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	public static void onEdt(Runnable run) throws Exception {
		SwingUtilities.invokeAndWait(run);
	}

	/** Waits (up to 10 s) for the condition, checked on the event thread. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 100 checks 100 ms apart give about 10 s, plus the time the checks take.
		for (int i = 0; i < 100; i++) {
			if (onEdt(condition)) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("condition not met in time");
	}

	/** The newest showing window of that class, waiting for it to appear. */
	public static <T extends Window> T window(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<T>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Keeps the last match in Window.getWindows() order. Once found, the result stays
				// set across later polls.
				if (type.isInstance(w) && w.isShowing()) {
					found.set(type.cast(w));
				}
			}
			return found.get() != null;
		});
		return found.get();
	}

	/** Closes every showing plugin dialog. */
	public static void closeDialogs() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				// Disposes every showing window except the host frame, not only plugin dialogs.
				// Needs host() to have run.
				if (w.isShowing() && w != host.getFrame()) {
					w.dispose();
				}
			}
		});
	}

	/** Every component of that class inside the container, in layout order. */
	public static <T extends Component> List<T> components(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth first, so a parent comes before its children.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(components((Container) c, type));
			}
		}
		return found;
	}

	/** A private field of a dialog, read as the dialog itself reads it. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField sees only one class's own fields, so the search walks up the
		// superclasses. The nearest declaration wins.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				// The cast is unchecked. A wrong T shows up as a ClassCastException at the caller.
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
