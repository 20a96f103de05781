/*
 * Builds a login dialog with a username field and a password field, each shown through a
 * RollableText panel, a login image acting as a button, a progress bar, an error label, and links
 * that open server pages in a browser. On Windows it also embeds a JavaFX page for OneAll sign-in
 * that is keyed by BaseWS's ident token. Stored credentials from IdeaUtils prefill the fields and
 * the token. A click on the login image copies the fields and calls doAction, which runs
 * userRepo.loginUser on a worker thread; the OneAll popup instead calls loginUserWithOneAll once
 * it is hidden. Both paths store curUser and call checkLoggedUser on the Swing event thread, which
 * saves the credentials and disposes the dialog for a valid user, or shows an error otherwise.
 */
package com.mirafen.intellij.plugin.dialogs;

import com.mirafen.entities.User;
import com.mirafen.intellij.plugin.Icons;
import com.mirafen.intellij.plugin.IdeaUtils;
import com.mirafen.intellij.plugin.RollableText;
import com.mirafen.intellij.plugin.S2CKeyListener;
import com.mirafen.intellij.plugin.S2CMouseClickListener;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.Utils;
import com.mirafen.utils.WebConnector;
import com.mirafen.wsframework.BaseWS;
import com.mirafen.wsframework.UserWS;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.SecureRandom;
import java.util.StringTokenizer;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class LoginView extends S2CView {

	private static Logger log = Logger.getLogger(LoginView.class);

	private JTextField usernameText; 
	private JPasswordField pswText;	
	
	private RollableText userNamePanel;
	private RollableText pswPanel;
	
	private JLabel lblOneAll;
	
	private JLabel saveButton;
	 
	private String username = "";
	private String psw = "";
	
	/**
	 * This is written only on the Swing event thread, right before checkLoggedUser reads it;
	 * checkLoggedUser treats null like an invalid user.
	 */
	private User curUser = null;
	private JProgressBar progressBar;
	
	/**
	 * The repository is shared by every LoginView, and checkLoggedUser reads its last error code
	 * and message, so those values come from whichever login call finished last.
	 */
	private static UserWS userRepo = new UserWS();
	
	final private int LEFT_MARGIN = 30;
	final private int LEFT_MARGIN_TOOLTIP = LEFT_MARGIN + 9;
	
	final private int USUAL_WIDTH = 290;
	final private int TOOLTIP_HEIGHT = 20;
	
	final private int USER_PSW_HEIGHT = 25;
	
	final private int USERNAME_Y = 100;
	final private int PSW_Y = 135;
	final private int FORGOT_PSW_LBL_LEN = 135;
	final private int BOTTOM_LBL_HEIGHT = 21;
	final private int SIGNUP_LBL_LEN = 215;
		
	final private int FORGOT_PSW_Y = 260;
	final private int SIGNUP_Y = 280;
	/**
	 * With FORGOT_PSW_Y at 260, the OneAll label sits at 310 and the embedded browser panel at
	 * 330; the 200-pixel panel then ends at 530, inside the 560-pixel dialog.
	 */
	final private int ONEALL_LBL_Y = FORGOT_PSW_Y + 50;
	final private int ONEALL_Y = ONEALL_LBL_Y + 20;
	
	
	
	/**
	 * This also sets the reduced height: without the browser, the dialog is 360 wide and 360 - 6 =
	 * 354 high.
	 */
	final private int FORM_WIDTH = 360;
	
	
	private static final String NEWLINE = System.getProperty("line.separator");
	
	private static Font lblUserPsw = new Font("Verdana",Font.PLAIN,15);
	private static Font lblLinks = new Font("Verdana",Font.BOLD,11);
	
	public LoginView() {
				
		setTitle("Login");
		
		int dialogHeight = 560;
		
		//S2C logo
		JLabel s2cLogo = new JLabel();
		s2cLogo.setBackground(Color.WHITE);
		s2cLogo.setText("S2C Logo");
		s2cLogo.setIcon(Icons.S2C_40);		
		s2cLogo.setBounds(50, 40, 240, 40);
		
		contentPane.add(s2cLogo);
		
		// Only a four-entry array is accepted; entries 0 to 2 fill the username, the password and
		// the ident token, and entry 3 is not read here.
		String[] credentials = IdeaUtils.getCredentials();
		if(credentials != null && credentials.length == 4) {
			username = credentials[0];
			psw = credentials[1];
			BaseWS.setIdentToken(credentials[2]);
		}
		
		//username
		
		JLabel lblUsername = new JLabel();
		lblUsername.setBackground(Color.WHITE);
		lblUsername.setForeground(LIGHT_GREY);
		lblUsername.setFont(LBL_TEXT);
		lblUsername.setOpaque(true);
		lblUsername.setBounds(LEFT_MARGIN_TOOLTIP, USERNAME_Y + 30, 82, TOOLTIP_HEIGHT);
		lblUsername.setText("  Username");//2 more to move the text on the right with left border 
		
		usernameText = new JTextField();
		usernameText.setFont(LBL_TEXT);
		usernameText.setBackground(Color.WHITE);
		// Turning off focus traversal keys lets Tab reach keyReleased, where focus is moved by
		// hand to the password field.
		usernameText.setFocusTraversalKeysEnabled(false);
		usernameText.setBounds(LEFT_MARGIN, USERNAME_Y, USUAL_WIDTH, USER_PSW_HEIGHT);
		usernameText.addKeyListener(new S2CKeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {	
				
				if(e.getKeyCode() == KeyEvent.VK_TAB) {					
					pswPanel.showText();
					pswText.grabFocus();
				}
				
				saveInput();
				checkEnterKeyPressure(e);
				
			}
			
		});
		
		// RollableText receives the stored value, the field and the hint label, and the dialog
		// adds the panel rather than the bare field.
		userNamePanel = new RollableText(username, usernameText, lblUsername,false);
		userNamePanel.setBounds(LEFT_MARGIN, USERNAME_Y, USUAL_WIDTH, USER_PSW_HEIGHT);
		contentPane.add(userNamePanel);
		
		//password
		
		JLabel lblPassword = new JLabel();
		lblPassword.setBackground(Color.WHITE);
		lblPassword.setForeground(LIGHT_GREY);
		lblPassword.setFont(LBL_TEXT);
		lblPassword.setOpaque(true);
		lblPassword.setBounds(LEFT_MARGIN_TOOLTIP, PSW_Y + 3, 90, TOOLTIP_HEIGHT);
		lblPassword.setText("  Password");//2 more to move the text on the right with left border 
		
		pswText = new JPasswordField();
		pswText.setBackground(Color.WHITE);
		
		// As with the username field, Tab is delivered to the listener, which sends focus to the
		// login image.
		pswText.setFocusTraversalKeysEnabled(false);
		pswText.setBounds(LEFT_MARGIN, PSW_Y, USUAL_WIDTH, USER_PSW_HEIGHT);
		pswText.addKeyListener(new S2CKeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				
				if(e.getKeyCode() == KeyEvent.VK_TAB) {
					saveButton.grabFocus();
				}
												
				saveInput();
				checkEnterKeyPressure(e);
				
			}
			
		});
		
		pswPanel = new RollableText(psw, pswText, lblPassword ,false);
		pswPanel.setBounds(LEFT_MARGIN, PSW_Y, USUAL_WIDTH, USER_PSW_HEIGHT);
		contentPane.add(pswPanel);
		
		
		//save button
		saveButton = new JLabel();
		// A JLabel with an icon serves as the login button, and clicks reach it through the mouse
		// listener below.
		saveButton.setBounds(137, 173, 61, 25);
		saveButton.setIcon(Icons.LOGIN);
		saveButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		saveButton.addMouseListener(new S2CMouseClickListener() {
			
			@Override
			public void mouseClicked(MouseEvent e) {
				saveInput();
				doAction();
			}
		});
		contentPane.add(saveButton);
		
		//progress bar
		progressBar = new JProgressBar();
		progressBar.setBounds(80, 215, 200, 20);
		progressBar.setVisible(false);
		progressBar.setOpaque(true);
 		progressBar.setBackground(Color.WHITE);
		// The bar stays hidden until doAction shows it, and checkLoggedUser hides it again when a
		// result arrives.
		progressBar.setIndeterminate(true);
		contentPane.add(progressBar);
		
		errorMsgLabel = new JLabel();
		errorMsgLabel.setBackground(Color.WHITE);
		errorMsgLabel.setFont(new Font("Verdana",Font.BOLD,11));
		errorMsgLabel.setHorizontalAlignment(SwingConstants.CENTER);
		errorMsgLabel.setForeground(Color.red);
		errorMsgLabel.setOpaque(true);
		errorMsgLabel.setBounds(LEFT_MARGIN, 200, USUAL_WIDTH, 50);
		setErrorMessage(null);
		contentPane.add(errorMsgLabel);
		
		//at bottom forgot password
		JLabel lblForgotYourPassword = new JLabel();
		lblForgotYourPassword.setBackground(Color.WHITE);
		lblForgotYourPassword.setForeground(LIGHT_GREY);
		lblForgotYourPassword.setFont(lblLinks);
		lblForgotYourPassword.setBounds(LEFT_MARGIN, FORGOT_PSW_Y, FORGOT_PSW_LBL_LEN, BOTTOM_LBL_HEIGHT);
		lblForgotYourPassword.setText("Problem logging in?");
		
				
		contentPane.add(lblForgotYourPassword);
		
		JLabel retrievePswLink = new JLabel();
		retrievePswLink.setBackground(Color.WHITE);
		retrievePswLink.setForeground(ORANGE);
		retrievePswLink.setFont(lblLinks);
		retrievePswLink.setBounds(166, FORGOT_PSW_Y, 161, BOTTOM_LBL_HEIGHT);
		retrievePswLink.setText("<html><a>Retrieve your password</a></html>");
		retrievePswLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
		retrievePswLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				String completeUrl = WebConnector.getServerPath() + "Access/RetrievePassword";				
				IdeaUtils.openBrowser(completeUrl);
			}
		});
		
		contentPane.add(retrievePswLink);
		
		//signup 
		JLabel lblSignup = new JLabel();
		lblSignup.setBackground(Color.WHITE);
		lblSignup.setForeground(LIGHT_GREY);
		lblSignup.setFont(lblLinks);
		lblSignup.setBounds(LEFT_MARGIN, SIGNUP_Y, SIGNUP_LBL_LEN, BOTTOM_LBL_HEIGHT);
		lblSignup.setText("Don't have already an account?");
		contentPane.add(lblSignup);
		
		JLabel linkSignup = new JLabel();
		linkSignup.setBackground(Color.WHITE);
		linkSignup.setForeground(ORANGE);
		linkSignup.setFont(lblLinks);
		linkSignup.setBounds(251, SIGNUP_Y, 55, BOTTOM_LBL_HEIGHT);
		linkSignup.setText("<html><a>Signup!</a></html>");
		linkSignup.setCursor(new Cursor(Cursor.HAND_CURSOR));
		linkSignup.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				String completeUrl = WebConnector.getServerPath() + "Access/Signup";				
				IdeaUtils.openBrowser(completeUrl);
			}
		});
		contentPane.add(linkSignup);
		
		//oneall 
		lblOneAll = new JLabel();
		lblOneAll.setBackground(Color.WHITE);
		lblOneAll.setForeground(LIGHT_GREY);
		lblOneAll.setFont(lblLinks);
		lblOneAll.setBounds(LEFT_MARGIN, ONEALL_LBL_Y, 300, BOTTOM_LBL_HEIGHT);
		lblOneAll.setText("Or login using your account with:");
		contentPane.add(lblOneAll);
		
		
		boolean browserPaintOK = false;
		
		log.info("Detected OS:" + IdeaUtils.OS);
		
		// The embedded browser is tried only when the OS name starts with Windows; if the first
		// attempt throws, a second one follows, and if that also throws, the OneAll part is
		// dropped.
		if(IdeaUtils.OS.startsWith("Windows")) {
			try {
				JFXPanel browserPanel = new JFXPanel();
				browserPanel.setBounds(LEFT_MARGIN, ONEALL_Y, 300, 200);
				browserPaintOK = paintBrowser(browserPanel);
			}catch(Throwable t) {
				try {
					JFXPanel browserPanel = new JFXPanel();
					browserPanel.setBounds(LEFT_MARGIN, ONEALL_Y, 300, 200);
					browserPaintOK = paintBrowser(browserPanel);
				}catch(Throwable t1) {
					browserPaintOK = false;
				}
			}
		}
		
		//Javafx is not loaded!
		if(!browserPaintOK) {
			lblOneAll.setVisible(false);
			dialogHeight=FORM_WIDTH-6; 
		}
		
		saveButton.grabFocus();
		
		userNamePanel.switchRightCard();
		pswPanel.switchRightCard();
		
		// The size is set last because dialogHeight depends on whether the browser setup
		// succeeded.
		setSize(FORM_WIDTH, dialogHeight);
		
	}

	
	/**
	 * Makes sure an ident token exists, builds the OneAll URL from it and queues the browser
	 * build. It returns true as soon as the work is queued, so a later failure is handled inside
	 * the queued tasks, which hide the OneAll label and shrink the dialog to 354 pixels.
	 */
	private boolean paintBrowser(final JFXPanel browserPanel) {
		log.info("Start painting browser");
		
		if(Utils.isNullOrEmpty(BaseWS.getIdentToken())) {
			// A missing token is made from the current time in milliseconds, a random long and the
			// suffix _InJ, joined by underscores; the same token is later sent to
			// loginUserWithOneAll and saved with the credentials.
			BaseWS.setIdentToken(System.currentTimeMillis() + "_" + new SecureRandom().nextLong() + "_InJ");
		}
				
		final String url = WebConnector.getServerPath() + "Access/LoginOneAll?identToken=" + BaseWS.getIdentToken();
		
		log.info("calling url:" + url);
						
		SwingUtilities.invokeLater(new Runnable() {
		    @Override
		    public void run() {
				try {
					// Keeps the JavaFX runtime running after its last window closes, so closing
					// the OneAll popup does not end the platform that the embedded view still
					// uses.
					Platform.setImplicitExit(false);
					log.info("Ready to create the browser");
					asyncBuildBrowser(url, browserPanel);
				}catch(Throwable t) {
					log.warn(t.getMessage());
					lblOneAll.setVisible(false);
					setSize(FORM_WIDTH, FORM_WIDTH-6);
				}
			}
		});
		
		
		return true;
		
	}
	
	/**
	 * Moves the build onto the JavaFX application thread, where the WebView is created; any
	 * throwable there hides the OneAll label and shrinks the dialog.
	 */
	private void asyncBuildBrowser(String url, JFXPanel browserPanel) {
		
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					buildBrowser(url, browserPanel);
				}catch(Throwable t) {
					log.warn(t.getMessage());
					lblOneAll.setVisible(false);
					setSize(FORM_WIDTH, FORM_WIDTH-6);
				}
			}
		});
		
	}
	
	
	private void buildBrowser(String url, JFXPanel browserPanel) {		
		
		log.info("Creating the browser");
		
		WebView browser = new WebView();	
			
		final WebEngine webEngine = browser.getEngine();		
		webEngine.load(url);		
		webEngine.setJavaScriptEnabled(true);
		
		log.info("Browser created");
		
		// A page that opens a new window gets a separate utility Stage with its own WebView, and
		// returning that view's engine makes the new window's content load there.
		webEngine.setCreatePopupHandler(new Callback<PopupFeatures, WebEngine>(){

			@Override
			public WebEngine call(PopupFeatures p) {
				
				final Stage stage = new Stage(StageStyle.UTILITY);
				
				WebView popupView = new WebView();
				
				stage.setScene(new Scene(popupView));
				// The sign-in page closes its window once the user has signed in.
				popupView.getEngine().setOnVisibilityChanged(new EventHandler<WebEvent<Boolean>>() {
					@Override
					public void handle(WebEvent<Boolean> event) {
						if (!event.getData()) {
							stage.close();
						}
					}
				});
				stage.show();
				
				// When the popup is closed, a background thread asks the server whether the ident
				// token now belongs to a logged-in user.
				final Thread verifyThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
												
						log.debug("verifying user with OneAll; identToken is:" + Utils.trimNullSafe(BaseWS.getIdentToken()));

						final User user = userRepo.loginUserWithOneAll(BaseWS.getIdentToken());
						
						log.debug("Retrieved curUser with OneAll:" + Utils.printNullSafe(user));
						
						// The user is checked on the Swing thread; closing the stage has to happen
						// on the JavaFX thread, so the request passes on to Platform.runLater.
						SwingUtilities.invokeLater(new Runnable() {
							
							@Override
							public void run() {
								curUser = user;
								checkLoggedUser(true);
								
								log.debug("checkLoggedUser completed");
								
								Platform.setImplicitExit(false);

								Platform.runLater(new Runnable() {
									
									@Override
									public void run() {
										stage.close();
									}
								});
								
							}
						});
						
					}
				});
				stage.setOnHidden(new EventHandler<WindowEvent>() {
					@Override
					public void handle(WindowEvent event) {
						verifyThread.start();
					}
				});
				
				return popupView.getEngine();
								

			}
			
		});
		
		
		log.info("Setting scene for the browser");
		
		// The WebView sits in a Group inside an alice-blue scene, and that scene is placed in the
		// Swing-hosted JFXPanel.
		Group root  = new Group();  
		Scene scene = new Scene(root, javafx.scene.paint.Color.ALICEBLUE);       
		root.getChildren().add(browser);
		  
		browserPanel.setScene(scene);		
				
		// The panel joins the dialog on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				contentPane.add(browserPanel);
				contentPane.repaint();
			}
		});
		
		log.info("Browser added to the content pane");
		
		
		
	}
	
		
	/**
	 * Copies the current field contents; doAction and checkLoggedUser use these copies, not the
	 * fields themselves.
	 */
	private void saveInput() {
		username = usernameText.getText();
		psw = pswText.getText();
	}

	@Override
	protected void doAction() {
		
		log.debug("Logging with user:" + username);
		
		// Clears any earlier error and shows the progress bar while the request is pending.
		setErrorMessage(null);		
		progressBar.setVisible(true);
		
		// The login request runs on its own thread, so the dialog stays responsive; its result is
		// checked on the Swing event thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// This runs off the Swing thread, with username and psw as saveInput last left
				// them.
				final User user = userRepo.loginUser(username, psw);
				
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						curUser = user;
						checkLoggedUser(false);
					}
				});
				
			}
		}).start();
		
	}
	
	/**
	 * Runs on the Swing event thread after either login path, and useOneAll is only passed on to
	 * the saved credentials. A non-null valid user saves the credentials and closes the dialog.
	 * Anything else leaves the dialog open, with a message chosen from userRepo's last error code.
	 */
	protected void checkLoggedUser(boolean useOneAll) {
		
		progressBar.setVisible(false);
		
		boolean result = false;
		
		if(curUser != null && curUser.isValid()) {					
			
			log.debug("Saving credentials -> user:" + Utils.trimNullSafe(username) 
					+ ";useOneAll: " + useOneAll 
					+ ";identToken:" + Utils.trimNullSafe(BaseWS.getIdentToken()));
			
			
			// The credentials are stored together with the current ident token and the OneAll
			// flag.
			IdeaUtils.saveCredentials(username, psw, BaseWS.getIdentToken(), useOneAll);
			
			
			setErrorMessage(null);
			
			result = true;
			
		}else {
			
			log.error("Cannot login into the system -> user:" + username + ":" + userRepo.getLastErrorMessage());
			
			ErrorCodes errCode = userRepo.getLastErrorCode();
			
			switch(errCode) {
				// An OK code on this failure path just clears the label, leaving the dialog open
				// with no message.
				case OK:
					setErrorMessage(null);
					break;
				// These three codes share one generic message about checking the credentials.
				case NOT_LOGGED_IN:
				case FAIL:
				case WRONG_INPUT:
					setErrorMessage("Cannot login into the system. " + NEWLINE + "Please check credentials!!");
					break;
				default:
					//The msg can be longer ... split into more lines
					StringBuffer msg = new StringBuffer();
					StringTokenizer tok = new StringTokenizer(errCode.getErrMsg());
					final int MAX_CHAR_IN_LINE = 35;
					int numChars = 0;
					while (tok.hasMoreTokens()) {
						String word = tok.nextToken();
						if(Utils.isNullOrEmpty(word)) {
							continue;
						}
						// A word of 35 or more characters becomes its first 31 characters plus
						// "...", 34 characters in all, so it fits on a line by itself.
						if(word.length() >= MAX_CHAR_IN_LINE) { 
							word = word.substring(0, MAX_CHAR_IN_LINE - 4) + "...";
						}
						// A line breaks when the running count plus the next word would pass 35,
						// and each word adds its length plus one for the trailing space. Words of
						// 10, 10, 10 and 5 characters give counts of 11, 22 and 33; then 33 + 5 =
						// 38 > 35 moves the last word to a new line, where the count restarts at
						// 6.
						if (numChars + word.length() > MAX_CHAR_IN_LINE) {
							msg.append(NEWLINE);
							numChars = 0;
						}
						msg.append(word).append(' ');
						numChars += word.length() + 1;
					}
					setErrorMessage(msg.toString());
					break;
			}
				
		}
		
		// Only a valid user disposes the dialog; after a failure it stays open for another
		// attempt.
		if(result) {
			//remove window
			this.dispose();
		}
		
	}
}
