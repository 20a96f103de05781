/*
 * An editor action that opens the add-snippet dialog with the editor's current selection,
 * prefilled with properties guessed from the file and project. The IDE passes the editor directly
 * to the nested handler. The update hook enables the action only while a user is logged in.
 */
package com.mirafen.intellij.plugin.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorAction;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.intellij.plugin.IdeaUtils;
import com.mirafen.intellij.plugin.dialogs.AddSnippetView;
import com.mirafen.wsframework.BaseWS;

import java.util.List;

import org.apache.log4j.Logger;

public class SelTextAction extends EditorAction {

	private static Logger log = Logger.getLogger(SelTextAction.class);

	/**
	 * The handler is static so it can be created inside the constructor's super call, before any
	 * outer instance exists.
	 */
	private static class SelTextHandler extends EditorActionHandler {
		public void execute(Editor editor, DataContext dataContext) {

			// The selected text is read outside the try block. A failure here is therefore not
			// caught and no dialog opens, unlike in AddSnippetAction.
			String text = IdeaUtils.getSelectedText(editor);
			log.debug("Selected: " + text);

			
			List<SnippetProperty> detectedProperties = null;
			try {
				VirtualFile currentFile = null;
				Project project = null;
				// Without a data context, both the file and the project stay null and are passed
				// to guessDefaultProperties that way.
				if (dataContext != null) {
					// we are probably running this event from the editors popup menu
					currentFile = DataKeys.VIRTUAL_FILE.getData(dataContext);
					project = PlatformDataKeys.PROJECT.getData(dataContext);
				}
				detectedProperties = IdeaUtils.guessDefaultProperties(currentFile, project);
			} catch (Throwable t) {
				log.info("Cannot load text and/or properties due to " + t.getMessage());
			}
			AddSnippetView dialog = new AddSnippetView(text, null, detectedProperties);
			dialog.ensureForegroundDisplay();
			dialog.setVisible(true);

		}
	}

	public SelTextAction() {
		super(new SelTextHandler());
	}

	public void update(AnActionEvent e) {
		// Enabled only when a user is logged in
		Presentation presentation = e.getPresentation();
		boolean userLoggedIn = BaseWS.getCurrentUser() != null;
		presentation.setEnabled(userLoggedIn);
	}
}
