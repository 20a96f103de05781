package com.intellij.ui.components;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/** Stands in for the IDE's API type JBScrollPane: a scroll pane whose viewport is a JBViewport. */
public class JBScrollPane extends JScrollPane {

	public JBScrollPane(Component view) {
		super(view);
	}

	protected JViewport createViewport() {
		return new JBViewport();
	}
}
