/*
 * Opens the add-snippet dialog, prefilled with the editor's selected text and with snippet
 * properties guessed from the current file and project. The action is enabled only while BaseWS
 * reports a logged-in user. The dialog still opens when reading the text or the properties fails.
 */
package com.mirafen.intellij.plugin.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.intellij.plugin.IdeaUtils;
import com.mirafen.intellij.plugin.dialogs.AddSnippetView;
import com.mirafen.wsframework.BaseWS;

import java.util.List;

import org.apache.log4j.Logger;

public class AddSnippetAction extends DumbAwareAction {

	private static Logger log = Logger.getLogger(AddSnippetAction.class);

	public AddSnippetAction() {
		super("Add Snippet");
	}

	public void update(AnActionEvent e) {
		// Enabled only when a user is logged in
		Presentation presentation = e.getPresentation();
		boolean userLoggedIn = BaseWS.getCurrentUser() != null;
		presentation.setEnabled(userLoggedIn);
	}

	public void actionPerformed(AnActionEvent event) {

		// retrieve selected text if any
		DataContext dataContext = event.getDataContext();
		// These are the values the dialog gets when there is no data context or an early step
		// throws: an empty text and a null property list.
		String text = "";
		List<SnippetProperty> detectedProperties = null;
		try {
			VirtualFile currentFile = null;
			if (dataContext != null) {
				// we are probably running this event from the editors popup
				// menu
				text = IdeaUtils.getSelectedText(PlatformDataKeys.EDITOR
						.getData(dataContext));
				currentFile = DataKeys.VIRTUAL_FILE
						.getData(dataContext);
			}

			// check for a current project

			Project project = event.getData(PlatformDataKeys.PROJECT);
			// currentFile is still null here when the event carried no data context, and the
			// project comes straight from the event either way.
			detectedProperties = IdeaUtils.guessDefaultProperties(currentFile, project);
		} catch (Throwable t) {
			log.info("Cannot load text and/or properties due to "
					+ t.getMessage());
		}
		AddSnippetView dialog = new AddSnippetView(text, null, detectedProperties);
		log.info("dialog successfully created");
		dialog.ensureForegroundDisplay();
		log.info("Ensured foreground display");
		dialog.setVisible(true);
	}

}
