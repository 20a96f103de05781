/*
 * Unlike the IDE, this host loads only the first META-INF/plugin.xml the context class loader
 * finds and shows actions only from MainMenu groups and the EditorPopupMenu group. Its data
 * context knows only the editor, project and file keys and gives null for any other.
 */
package stubs.ide;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stands in for the IDE hosting the plugin: reads META-INF/plugin.xml from the classpath, creates and
 * initializes its application components, then creates its actions and shows them in a window: the
 * groups added to MainMenu as menus, the actions added to EditorPopupMenu in the popup of an editor
 * area whose selection, file and project reach the actions through their DataContext. Each menu
 * updates its actions before it shows. Optional args[0]: a file to open in the editor.
 */
public class IdeHost {

	private final File file;
	private final VirtualFile virtualFile;
	private final JTextArea editorArea = new JTextArea(30, 100);
	private final Editor editor = () -> editorArea::getSelectedText;
	private final Project project = new Project() {
	};
	private final DataContext dataContext = this::getData;
	private final List<ApplicationComponent> components = new ArrayList<ApplicationComponent>();
	private final Map<String, AnAction> actions = new LinkedHashMap<String, AnAction>();
	private JFrame frame;

	public IdeHost(String fileOrNull) {
		file = fileOrNull == null ? null : new File(fileOrNull);
		virtualFile = file == null ? null : new VirtualFile() {
			public String getName() {
				return file.getName();
			}
		};
	}

	public static void main(String[] args) throws Exception {
		IdeHost host = new IdeHost(args.length > 0 ? args[0] : null);
		host.start();
		host.frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				host.dispose();
				System.exit(0);
			}
		});
	}

	/** Loads the plugin: its application components first (created and initialized), then its actions and the window. */
	public void start() throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL url = loader.getResource("META-INF/plugin.xml");
		if (url == null) {
			throw new IllegalStateException("No META-INF/plugin.xml on the classpath");
		}
		Element root;
		try (InputStream in = url.openStream()) {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		for (Element group : elements(root, "application-components")) {
			for (Element c : elements(group, "implementation-class")) {
				ApplicationComponent component = (ApplicationComponent) create(loader, c.getTextContent().trim());
				component.initComponent();
				components.add(component);
			}
		}
		for (Element a : elements(root, "action")) {
			AnAction action = (AnAction) create(loader, a.getAttribute("class"));
			if (action.getTemplatePresentation().getText() == null) {
				action.getTemplatePresentation().setText(a.getAttribute("text"));
			}
			actions.put(a.getAttribute("id"), action);
		}
		String text = file == null ? "" : Files.readString(file.toPath());
		onEdt(() -> {
			JMenuBar bar = new JMenuBar();
			for (Element g : elements(root, "group")) {
				if (!addedTo(g, "MainMenu")) {
					continue;
				}
				JMenu menu = new JMenu(g.getAttribute("text"));
				for (Element a : elements(g, "action")) {
					menu.add(item(actions.get(a.getAttribute("id"))));
				}
				menu.getPopupMenu().addPopupMenuListener(new Updater());
				bar.add(menu);
			}
			JPopupMenu popup = new JPopupMenu();
			for (Element a : elements(root, "action")) {
				if (addedTo(a, "EditorPopupMenu")) {
					popup.add(item(actions.get(a.getAttribute("id"))));
				}
			}
			popup.addPopupMenuListener(new Updater());
			editorArea.setComponentPopupMenu(popup);
			editorArea.setText(text);
			editorArea.setCaretPosition(0);
			frame = new JFrame(elements(root, "name").get(0).getTextContent() + " - IDE"
					+ (file == null ? "" : " - " + file.getName()));
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.setJMenuBar(bar);
			frame.add(new JScrollPane(editorArea));
			frame.pack();
			frame.setVisible(true);
		});
	}

	public AnAction getAction(String id) {
		return actions.get(id);
	}

	/** An event carrying the host's data context and a fresh presentation with the action's text. */
	public AnActionEvent createEvent(AnAction action) {
		return new AnActionEvent(dataContext, new Presentation(action.getTemplatePresentation().getText()));
	}

	public JTextArea getEditorArea() {
		return editorArea;
	}

	public JFrame getFrame() {
		return frame;
	}

	/** Closes the window and disposes the application components. */
	public void dispose() {
		onEdt(() -> {
			if (frame != null) {
				frame.dispose();
			}
		});
		for (ApplicationComponent component : components) {
			component.disposeComponent();
		}
		components.clear();
	}

	private Object getData(String dataId) {
		if (PlatformDataKeys.EDITOR.getName().equals(dataId)) {
			return editor;
		}
		if (PlatformDataKeys.PROJECT.getName().equals(dataId)) {
			return project;
		}
		return DataKeys.VIRTUAL_FILE.getName().equals(dataId) ? virtualFile : null;
	}

	private JMenuItem item(AnAction action) {
		JMenuItem item = new JMenuItem(action.getTemplatePresentation().getText());
		item.putClientProperty(AnAction.class, action);
		item.addActionListener(e -> {
			AnActionEvent event = createEvent(action);
			action.update(event);
			if (event.getPresentation().isEnabled()) {
				action.actionPerformed(event);
			}
		});
		return item;
	}

	/** Updates each action of a menu before it shows, and applies its text, enabled and visible state. */
	private class Updater implements PopupMenuListener {
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			for (Component c : ((JPopupMenu) e.getSource()).getComponents()) {
				JMenuItem item = (JMenuItem) c;
				AnAction action = (AnAction) item.getClientProperty(AnAction.class);
				AnActionEvent event = createEvent(action);
				action.update(event);
				item.setText(event.getPresentation().getText());
				item.setEnabled(event.getPresentation().isEnabled());
				item.setVisible(event.getPresentation().isVisible());
			}
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		}

		public void popupMenuCanceled(PopupMenuEvent e) {
		}
	}

	private static Object create(ClassLoader loader, String className) throws Exception {
		return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
	}

	private static List<Element> elements(Element root, String tag) {
		NodeList nodes = root.getElementsByTagName(tag);
		List<Element> list = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	/** Whether the element holds an add-to-group child naming groupId. */
	private static boolean addedTo(Element element, String groupId) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if ("add-to-group".equals(n.getNodeName()) && groupId.equals(((Element) n).getAttribute("group-id"))) {
				return true;
			}
		}
		return false;
	}

	private static void onEdt(Runnable task) {
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(task);
		} catch (Exception e) {
			throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
		}
	}
}
