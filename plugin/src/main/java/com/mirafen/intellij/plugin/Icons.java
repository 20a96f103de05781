/*
 * Loads the plugin's icons into public static fields through IntelliJ's IconLoader, once, when the
 * class is first initialized. Each path is an absolute classpath resource path, and PNG and JPG
 * resources are loaded the same way.
 */
package com.mirafen.intellij.plugin;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class Icons {

    public static Icon ADD_SNIP = IconLoader.getIcon("/addSnip.png");
    public static Icon CHANGE  = IconLoader.getIcon("/change.png");
    public static Icon CHANNEL  = IconLoader.getIcon("/channel.png");
    /**
     * The resource name contains a space, so the path string must match the file name exactly,
     * space included.
     */
    public static Icon EMPTY_PIC = IconLoader.getIcon("/emptyProfilePic 50x50.png");
    public static Icon INFO = IconLoader.getIcon("/info.png");
    public static Icon LOGIN = IconLoader.getIcon("/login.png");
    public static Icon LOGIN_TOOLBAR = IconLoader.getIcon("/loginToolbar.png");
    public static Icon LOGOUT = IconLoader.getIcon("/logout.png");
    public static Icon PUBLISH = IconLoader.getIcon("/publish.png");
    public static Icon PUBLISH_SNIP = IconLoader.getIcon("/publishSnippet.jpg");
    public static Icon REMOVE_PROP = IconLoader.getIcon("/removeProperty.png");
	public static Icon SAVE_SNIP = IconLoader.getIcon("/saveSnippet.png");
    public static Icon SEARCH = IconLoader.getIcon("/search.png");
    public static Icon SEARCH_BTN = IconLoader.getIcon("/search_btn.jpg");
    public static Icon SHARE = IconLoader.getIcon("/share.png");
    public static Icon S2C_16 = IconLoader.getIcon("/MiraFen16x16.png");
    /**
     * This resource name also contains a space that must be kept.
     */
    public static Icon S2C_40 = IconLoader.getIcon("/MiraFen 40x240.png");
    public static Icon SPACER = IconLoader.getIcon("/spacerAddSnippet.png");
    public static Icon TAGS = IconLoader.getIcon("/tagsTooltipBgr.png");
    public static Icon UPDATE = IconLoader.getIcon("/update.png");
}
