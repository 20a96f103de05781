package com.intellij.openapi.actionSystem;

/** Stands in for the IDE's API type AnActionEvent: the data context and presentation of one action call. */
public class AnActionEvent {

	private final DataContext dataContext;
	private final Presentation presentation;

	public AnActionEvent(DataContext dataContext, Presentation presentation) {
		this.dataContext = dataContext;
		this.presentation = presentation;
	}

	public Presentation getPresentation() {
		return presentation;
	}

	public DataContext getDataContext() {
		return dataContext;
	}

	public <T> T getData(DataKey<T> key) {
		return key.getData(dataContext);
	}
}
