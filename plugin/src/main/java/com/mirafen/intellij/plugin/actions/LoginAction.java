/*
 * An IDE action that opens the login dialog. Its update hook shows and enables it only while
 * BaseWS has no current user. LogoutAction uses the opposite test, so exactly one of the two is
 * visible at a time.
 */
package com.mirafen.intellij.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.mirafen.intellij.plugin.dialogs.LoginView;
import com.mirafen.wsframework.BaseWS;
import com.mirafen.wsframework.UserWS;

import org.apache.log4j.Logger;

public class LoginAction extends AnAction {

	private static Logger log = Logger.getLogger(LoginAction.class);

	private static UserWS s_userRepo = new UserWS();

	public LoginAction() {
		super("Login");
	}

	public void update(AnActionEvent e) {
		// Shown only when no user is logged in
		Presentation presentation = e.getPresentation();
		boolean userLoggedIn = BaseWS.getCurrentUser() != null;
		presentation.setEnabledAndVisible(!userLoggedIn);
	}

	public void actionPerformed(AnActionEvent event) {
		// A fresh LoginView is built on every run and brought to the front before it is shown.
		LoginView dialog = new LoginView();
		dialog.ensureForegroundDisplay();
		dialog.setVisible(true);
	}

}
