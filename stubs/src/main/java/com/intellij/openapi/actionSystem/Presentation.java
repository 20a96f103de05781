package com.intellij.openapi.actionSystem;

/** Stands in for the IDE's API type Presentation: an action's text and enabled/visible state. */
public class Presentation {

	private String text;
	private boolean enabled = true;
	private boolean visible = true;

	public Presentation() {
	}

	public Presentation(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setEnabledAndVisible(boolean enabledAndVisible) {
		enabled = enabledAndVisible;
		visible = enabledAndVisible;
	}
}
