/*
 * An IDE action labelled "Search Snippets" that opens a new SearchView dialog each time it runs.
 * It overrides no update hook, so its enabled state is not tied to login here.
 */
package com.mirafen.intellij.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.mirafen.intellij.plugin.dialogs.SearchView;

import org.apache.log4j.Logger;

public class SearchAction extends AnAction {

	private static Logger log = Logger.getLogger(SearchAction.class);

	public SearchAction() {
		super("Search Snippets");
		log.debug("Search Snippet action");

	}

	public void actionPerformed(AnActionEvent event) {

		SearchView dialog = new SearchView();
		dialog.ensureForegroundDisplay();
		dialog.setVisible(true);
	}

}
