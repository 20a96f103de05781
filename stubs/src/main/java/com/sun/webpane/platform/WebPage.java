package com.sun.webpane.platform;

/** Stands in for the old JavaFX-internal type WebPage, which the plugin only names. */
public class WebPage {
}
