package com.intellij.openapi.actionSystem;

/** Stands in for the IDE's API type AnAction: a menu entry the IDE updates and performs. */
public abstract class AnAction {

	private final Presentation templatePresentation = new Presentation();

	public AnAction() {
	}

	public AnAction(String text) {
		templatePresentation.setText(text);
	}

	/** The text/enabled/visible state each event's presentation starts from. */
	public Presentation getTemplatePresentation() {
		return templatePresentation;
	}

	public void update(AnActionEvent e) {
	}

	public abstract void actionPerformed(AnActionEvent e);
}
