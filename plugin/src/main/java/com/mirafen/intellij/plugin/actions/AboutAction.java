/*
 * An IDE action labelled "About". Each time it runs, it builds a new AboutView dialog, brings it
 * to the foreground and shows it.
 */
package com.mirafen.intellij.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.mirafen.intellij.plugin.dialogs.AboutView;

import org.apache.log4j.Logger;

public class AboutAction extends AnAction {

	private static Logger log = Logger.getLogger(AboutAction.class);

	public AboutAction() {
		super("About");
		log.debug("about action");

	}

	public void actionPerformed(AnActionEvent event) {

		AboutView dialog = new AboutView();
		dialog.ensureForegroundDisplay();
		dialog.setVisible(true);
	}

}
