/*
 * Logs the current user out. It stops LoginPoller, ends the session through UserWS, clears the
 * credentials stored by IdeaUtils, and stops the poller again. While a user is logged in, the menu
 * text carries that user's nickname; otherwise the action is hidden.
 */
package com.mirafen.intellij.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.mirafen.intellij.plugin.IdeaUtils;
import com.mirafen.intellij.plugin.LoginPoller;
import com.mirafen.wsframework.BaseWS;
import com.mirafen.wsframework.UserWS;

import org.apache.log4j.Logger;

public class LogoutAction extends AnAction {

	private static Logger log = Logger.getLogger(LogoutAction.class);

	private static UserWS s_userRepo = new UserWS();

	public LogoutAction() {
		super("Logout");
	}

	public void update(AnActionEvent e) {
		// Shown only when a user is logged in
		Presentation presentation = e.getPresentation();
		boolean userLoggedIn = BaseWS.getCurrentUser() != null;
		if (userLoggedIn) {
			presentation.setEnabledAndVisible(true);
			// The label is rebuilt on every update, so it follows a change of user. For example,
			// the nickname dev gives "Logout [dev]".
			presentation.setText("Logout [" + BaseWS.getCurrentUser().getNickName() + "]");
		} else {
			presentation.setEnabledAndVisible(false);
		}
	}

	public void actionPerformed(AnActionEvent event) {
		LoginPoller.stop();
		s_userRepo.logout();
		log.info("Removing stored credentials");
		IdeaUtils.clearCredentials();
		LoginPoller.stop();
	}

}
