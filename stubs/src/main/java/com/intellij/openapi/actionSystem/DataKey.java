package com.intellij.openapi.actionSystem;

/** Stands in for the IDE's API type DataKey: a typed name to read from a DataContext. */
public class DataKey<T> {

	private final String name;

	private DataKey(String name) {
		this.name = name;
	}

	/**
	 * A new key on each call, unlike the IDE, which reuses one key per name.
	 */
	public static <T> DataKey<T> create(String name) {
		return new DataKey<T>(name);
	}

	public String getName() {
		return name;
	}

	@SuppressWarnings("unchecked")
	public T getData(DataContext dataContext) {
		return (T) dataContext.getData(name);
	}
}
