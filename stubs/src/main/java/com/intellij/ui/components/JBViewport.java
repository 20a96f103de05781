package com.intellij.ui.components;

import javax.swing.JViewport;

/** Stands in for the IDE's API type JBViewport: the viewport of a JBScrollPane. */
public class JBViewport extends JViewport {
}
