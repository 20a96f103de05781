package com.mirafen.intellij.plugin;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.entities.User;
import com.mirafen.utils.Utils;
import com.mirafen.wsframework.UserWS;

import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Plugin-wide helpers: the local temp folder, the settings kept across restarts (credentials and
 * custom server path), login/logout, editor data and small html/ui helpers.
 */
public class IdeaUtils {
	protected static Logger log = Logger.getLogger(IdeaUtils.class);

	/**
	 * A subfolder of the JVM temp directory. The config files, the log, the manifest and the
	 * search history are kept here.
	 */
	public static final String LOCAL_TEMP_PATH = System.getProperty("java.io.tmpdir") + File.separator + "mirafen";
	public static final String OS = System.getProperty("os.name");

	private static final String USER_KEY = "user";
	private static final String PASSWORD_KEY = "password";
	private static final String IDENT_TOKEN_KEY = "identToken";
	private static final String USE_ONEALL_KEY = "useOneAll";
	private static final String CUSTOM_SITE_PATH_KEY = "customSitePath";

	/**
	 * Per-user preferences node for this package, so the values persist across IDE restarts.
	 */
	private static Preferences prefs = Preferences.userNodeForPackage(IdeaUtils.class);

	/**
	 * Null when no credentials are stored, else [user, password, ident token, OneAll flag as
	 * "true"/"false"].
	 */
	public static String[] getCredentials() {
		String user = prefs.get(USER_KEY, null);
		if (user == null) {
			return null;
		}
		// A missing password or token reads as "", and a missing flag reads as "false".
		return new String[] { user, prefs.get(PASSWORD_KEY, ""), prefs.get(IDENT_TOKEN_KEY, ""),
				prefs.get(USE_ONEALL_KEY, "false") };
	}

	/**
	 * The user key is always written, even for a null user (as ""). After this call,
	 * getCredentials returns an array instead of null.
	 */
	public static void saveCredentials(String user, String password, String identToken, boolean useOneAll) {
		put(USER_KEY, user);
		put(PASSWORD_KEY, password);
		put(IDENT_TOKEN_KEY, identToken);
		put(USE_ONEALL_KEY, String.valueOf(useOneAll));
	}

	public static void clearCredentials() {
		// All four keys are removed, so getCredentials returns null afterwards.
		prefs.remove(USER_KEY);
		prefs.remove(PASSWORD_KEY);
		prefs.remove(IDENT_TOKEN_KEY);
		prefs.remove(USE_ONEALL_KEY);
	}

	public static String getCustomSitePath() {
		return prefs.get(CUSTOM_SITE_PATH_KEY, null);
	}

	/**
	 * Null is stored as "", and getCustomSitePath then returns "" rather than null, so callers
	 * check with isNullOrEmpty.
	 */
	public static void setCustomSitePath(String path) {
		put(CUSTOM_SITE_PATH_KEY, path);
	}

	/** Preferences refuse null values, so null is stored as "". */
	private static void put(String key, String value) {
		prefs.put(key, value == null ? "" : value);
	}

	public static User login(String user, String password) {
		return new UserWS().loginUser(user, password);
	}

	public static User loginWithOneAll(String identToken) {
		return new UserWS().loginUserWithOneAll(identToken);
	}

	/**
	 * Ends the session on the server and clears the local one.
	 */
	public static void logout() {
		new UserWS().logout();
	}

	public static String getSelectedText(Editor editor) {
		return editor == null ? null : editor.getSelectionModel().getSelectedText();
	}

	/**
	 * The properties the editor can tell: the file's extension (when there is a file with one) and
	 * the OS the IDE runs on.
	 */
	public static List<SnippetProperty> guessDefaultProperties(VirtualFile file, Project project) {
		List<SnippetProperty> properties = new ArrayList<SnippetProperty>();
		// A file without an extension adds no Extension property.
		if (file != null && !Utils.isNullOrEmpty(file.getExtension())) {
			properties.add(new SnippetProperty(DefaultProperty.Extension, file.getExtension()));
		}
		String os = OS;
		// Any os.name starting with the WindowsOS value, or with "Mac", collapses to a single
		// value. Other names are kept as reported.
		if (OS.startsWith(DefaultProperty.WindowsOS)) {
			os = DefaultProperty.WindowsOS;
		} else if (OS.startsWith("Mac")) {
			os = DefaultProperty.MacOS;
		}
		properties.add(new SnippetProperty(DefaultProperty.OS, os));
		return properties;
	}

	public static String html(String text) {
		return "<html>" + text + "</html>";
	}

	/**
	 * The text in an html body with the given left and top margins, in pixels.
	 */
	public static String marginLabel(String text, int left, int top) {
		return html("<body style=\"margin-left: " + left + "px; margin-top: " + top + "px\">" + text + "</body>");
	}

	public static void openBrowser(String url) {
		// When there is no desktop or no browse support, the failure is only logged and nothing is
		// thrown to the caller.
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			log.error("No browser available to open " + url);
			return;
		}
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (IOException e) {
			log.error("Cannot open the browser on " + url + " due to " + e, e);
		} catch (URISyntaxException e) {
			log.error("Wrong url " + url + " due to " + e, e);
		}
	}

	/**
	 * The service serves no user pictures, so every user gets the empty picture at the asked size.
	 */
	public static Icon getImageOfUser(int userId, int size, int imageNum) {
		Icon pic = Icons.EMPTY_PIC;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// The casts avoid integer division. For example, a 40-pixel icon at size 20 is scaled by
		// 0.5, whereas 20 / 40 in int would give 0.
		g.scale((double) size / pic.getIconWidth(), (double) size / pic.getIconHeight());
		pic.paintIcon(null, g, 0, 0);
		g.dispose();
		return new ImageIcon(image);
	}
}
