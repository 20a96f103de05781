/*
 * Builds an about dialog on S2CView from absolutely positioned components: a logo, the plugin
 * version, a contact line, a link to the site base path, a link to the current server, and a
 * settings row for changing the server URL. The CHANGE/UPDATE control uses the URL field's
 * editable flag as its state. An update pings the new URL, stores it in WebConnector, IdeaUtils
 * and SitePathObservable, and then logs in again with the stored username and password. The server
 * link is shown only when the active server path differs from the base path read at class load.
 */
package com.mirafen.intellij.plugin.dialogs;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.extensions.PluginId;
import com.mirafen.intellij.plugin.Icons;
import com.mirafen.intellij.plugin.IdeaUtils;
import com.mirafen.intellij.plugin.S2CMouseClickListener;
import com.mirafen.utils.AppConfig;
import com.mirafen.utils.SitePathObservable;
import com.mirafen.utils.Utils;
import com.mirafen.utils.WebConnector;
import com.mirafen.wsframework.UserWS;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class AboutView extends S2CView {

	protected static Logger log = Logger.getLogger(AboutView.class);

	/**
	 * This value is read once when the class loads, so later changes to the configured base path
	 * do not reach this dialog. It is the website link's target and the reference for hiding the
	 * server link.
	 */
	private static String s_originalBasePath = AppConfig.get().getSiteBasePath();
	
	/**
	 * Centred components are placed at (WINDOW_WIDTH - width) / 2. For example, a 240-pixel
	 * component starts at x = 115.
	 */
	final private int WINDOW_WIDTH = 470;

	private JLabel webAppLink = null;

	private Font labelFont = new Font("Verdana", Font.BOLD, 13);

	public AboutView() {

		setTitle("About Us");
		setSize(WINDOW_WIDTH, 450);

		// mirafen logo
		JLabel s2cLogo = new JLabel();
		s2cLogo.setBackground(Color.WHITE);
		s2cLogo.setText("S2C Logo");
		s2cLogo.setIcon(Icons.S2C_40);
		int width = 240;
		s2cLogo.setBounds((WINDOW_WIDTH - width) / 2, 40, width, 40);
		contentPane.add(s2cLogo);

		// version
		String ver = retrieveVersion().trim();
		JTextField lblVersion = new JTextField();
		lblVersion.setBackground(Color.WHITE);
		lblVersion.setForeground(LIGHT_GREY);
		lblVersion.setFont(labelFont);
		lblVersion.setBorder(BorderFactory.createLineBorder(Color.WHITE));
		lblVersion.setHorizontalAlignment(SwingConstants.CENTER);
		width = 240;
		lblVersion.setBounds((WINDOW_WIDTH - width) / 2, 95, width, 20);
		lblVersion.setText("Version: " + ver);
		lblVersion.setCursor(new Cursor(Cursor.TEXT_CURSOR));
		lblVersion.setEditable(false);
		contentPane.add(lblVersion);

		// contact-us
		JTextField contactUsMailLink = new JTextField();
		contactUsMailLink.setBackground(Color.WHITE);
		contactUsMailLink.setForeground(ORANGE);
		contactUsMailLink.setFont(labelFont);
		contactUsMailLink.setBorder(BorderFactory.createLineBorder(Color.WHITE));
		contactUsMailLink.setHorizontalAlignment(SwingConstants.CENTER);
		contactUsMailLink.setCursor(new Cursor(Cursor.TEXT_CURSOR));
		width = 280;
		contactUsMailLink.setBounds((WINDOW_WIDTH - width) / 2, 130, width, 20);
		contactUsMailLink.setText("Contact us at: info@codeshare.example");
		contactUsMailLink.setEditable(false);
		contentPane.add(contactUsMailLink);

		// web cite link
		JLabel webSiteLink = new JLabel();
		webSiteLink.setBackground(Color.WHITE);
		webSiteLink.setForeground(ORANGE);
		webSiteLink.setFont(labelFont);
		webSiteLink.setHorizontalAlignment(SwingConstants.CENTER);
		width = 190;
		webSiteLink.setBounds((WINDOW_WIDTH - width) / 2, 165, width, 20);
		webSiteLink.setText(IdeaUtils.html("<a>Visit www.codeshare.example</a>"));
		webSiteLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
		webSiteLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// This opens the base path captured at class load, not the server currently in
				// use.
				IdeaUtils.openBrowser(s_originalBasePath);
			}
		});
		contentPane.add(webSiteLink);

		// web app link
		webAppLink = new JLabel();
		webAppLink.setBackground(Color.WHITE);
		webAppLink.setForeground(ORANGE);
		webAppLink.setFont(labelFont);
		width = 190;
		webAppLink.setBounds((WINDOW_WIDTH - width) / 2, 200, width, 20);
		setWebAppLink();
		webAppLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
		webAppLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The path is read at click time, so after an update this opens the new server.
				String completeUrl = WebConnector.getServerPath();
				IdeaUtils.openBrowser(completeUrl);
			}
		});
		// make webapp link visible only if we're using a custom path
		webAppLink.setVisible(!s_originalBasePath.equalsIgnoreCase(WebConnector.getServerPath()));
		contentPane.add(webAppLink);

		// settings title
		JLabel label = new JLabel();
		// An empty full-width label placed between the links and the settings section.
		label.setBounds(0, 250, WINDOW_WIDTH, 10);
		contentPane.add(label);

		JLabel settingsTitleLbl = new JLabel();
		settingsTitleLbl.setText("Connection settings");
		settingsTitleLbl.setHorizontalAlignment(SwingConstants.CENTER);
		settingsTitleLbl.setForeground(LIGHT_GREY);
		settingsTitleLbl.setFont(new Font("Verdana", Font.BOLD, 20));
		settingsTitleLbl.setBackground(Color.WHITE);
		width = 240;
		settingsTitleLbl.setBounds((WINDOW_WIDTH - width) / 2, 270, width, 28);
		contentPane.add(settingsTitleLbl);

		// server url label
		JLabel apiServerUrlLbl = new JLabel();
		apiServerUrlLbl.setText("Server URL:");
		apiServerUrlLbl.setForeground(ORANGE);
		apiServerUrlLbl.setHorizontalAlignment(SwingConstants.RIGHT);
		apiServerUrlLbl.setFont(labelFont);
		apiServerUrlLbl.setBackground(Color.WHITE);
		apiServerUrlLbl.setBounds(0, 312, 102, 20);
		contentPane.add(apiServerUrlLbl);

		// server url value
		final JTextField apiServerUrlTxt = new JTextField();
		apiServerUrlTxt.setText(WebConnector.getServerPath());
		apiServerUrlTxt.setHorizontalAlignment(SwingConstants.LEFT);
		apiServerUrlTxt.setForeground(ORANGE);
		apiServerUrlTxt.setFont(labelFont);
		apiServerUrlTxt.setBackground(Color.WHITE);
		apiServerUrlTxt.setBorder(BorderFactory.createLineBorder(Color.WHITE));
		apiServerUrlTxt.setBounds(108, 312, 236, 20);
		apiServerUrlTxt.setEditable(false);
		contentPane.add(apiServerUrlTxt);

		// server url edit button
		final JLabel changeServerUrlBtn = new JLabel();
		changeServerUrlBtn.setHorizontalAlignment(SwingConstants.CENTER);
		changeServerUrlBtn.setBackground(LIGHT_GREY);
		changeServerUrlBtn.setForeground(Color.WHITE);
		changeServerUrlBtn.setFont(new Font("Verdana", Font.BOLD, 14));
		changeServerUrlBtn.setBounds(361, 310, 100, 25);
		changeServerUrlBtn.setText("CHANGE");
		changeServerUrlBtn.setIcon(Icons.CHANGE);
		changeServerUrlBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
		changeServerUrlBtn.addMouseListener(new S2CMouseClickListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				setErrorMessage("");
				// The field's editable flag is the button's state. Read-only means this click
				// starts editing; editable means this click submits the entered URL.
				if (!apiServerUrlTxt.isEditable()) {
					// let's change the url
					apiServerUrlTxt.setEditable(true);
					apiServerUrlTxt.setBackground(new Color(212, 212, 210));
					apiServerUrlTxt.setBorder(BorderFactory.createLineBorder(new Color(212, 212, 210)));
					apiServerUrlTxt.grabFocus();
					changeServerUrlBtn.setText("UPDATE");
					changeServerUrlBtn.setIcon(Icons.UPDATE);
				} else {
					// let's update the url
					String cleanUrl = apiServerUrlTxt.getText().trim();
					// A trailing slash is appended when missing. For example, an entry ending in
					// "/api" is stored ending in "/api/".
					if (!cleanUrl.endsWith("/")) {
						cleanUrl += "/";
					}
					// On a failed ping the method returns early. The field stays editable and the
					// button keeps reading UPDATE, so the user can correct the URL and click
					// again.
					if (!WebConnector.get().pingServer(cleanUrl)) {
						setErrorMessage("Cannot connect to the given server, please try another URL, or return to " + AppConfig.get().getSiteBasePath());
						return;
					}
					// The new path is set in WebConnector, persisted through IdeaUtils and
					// published on SitePathObservable only after the ping has succeeded.
					WebConnector.setServerPath(cleanUrl);
					IdeaUtils.setCustomSitePath(cleanUrl);
					SitePathObservable.get().setCurrentSitePath(cleanUrl);
					apiServerUrlTxt.setEditable(false);
					apiServerUrlTxt.setBackground(Color.WHITE);
					apiServerUrlTxt.setBorder(BorderFactory.createLineBorder(Color.WHITE));
					apiServerUrlTxt.setText(cleanUrl);
					changeServerUrlBtn.setText("CHANGE");
					changeServerUrlBtn.setIcon(Icons.CHANGE);
					setWebAppLink();
					// Visibility is recomputed against the new path. Pointing back at the original
					// base path, ignoring case, hides the server link again.
					webAppLink.setVisible(!s_originalBasePath.equalsIgnoreCase(WebConnector.getServerPath()));
					// we must refresh connection and user credentials
					UserWS userRepo = new UserWS();
					// The login status is reset first, then the stored username and password are
					// tried. A null result logs the user out and opens the login dialog.
					WebConnector.get().resetLoginStatus();
					if (userRepo.loginUser(UserWS.getUsername(), UserWS.getPassword()) == null) {
						IdeaUtils.logout();
						LoginView dialog = new LoginView();
						dialog.setVisible(true);
					}
				}
			}
		});
		contentPane.add(changeServerUrlBtn);

		// error message
		errorMsgLabel = new JLabel();
		errorMsgLabel.setBackground(Color.WHITE);
		errorMsgLabel.setFont(labelFont);
		errorMsgLabel.setHorizontalAlignment(SwingConstants.CENTER);
		errorMsgLabel.setForeground(Color.red);
		width = 300;
		errorMsgLabel.setBounds((WINDOW_WIDTH - width) / 2, 360, width, 50);
		setErrorMessage(null);
		contentPane.add(errorMsgLabel);

		webSiteLink.grabFocus();

	}

	/**
	 * Asks the plugin manager for the plugin that owns this class and uses its descriptor's
	 * version. When no plugin is found, or any Throwable is raised, the fixed fallback string is
	 * returned instead.
	 */
	private String retrieveVersion() {
		String version = "1.2.3"; // (fallback version)
		try {
			PluginId pluginId = PluginManager.getPluginByClassName(getClass().getName());
			if (pluginId != null) {
				IdeaPluginDescriptor plugin = PluginManager.getPlugin(pluginId);
				version = plugin.getVersion();
			}
		} catch (Throwable t) {
			version = "1.2.3"; // (fallback version)
		}
		return version;
	}

	private void setWebAppLink() {
		String textLink = WebConnector.getServerPath();
		textLink = textLink.replace("http://", "").replace("https://", "");
		if (textLink.endsWith("/")) {
			textLink = Utils.trimEnd(textLink, "/");
		}
		textLink = Utils.trimWithDots(textLink, 20);
		webAppLink.setText(IdeaUtils.html("<a>Visit " + textLink + "</a>"));
	}

	@Override
	public void doAction() {
		// not implemented

	}

}
