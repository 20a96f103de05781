/*
 * Three sort direction constants with no behavior of their own.
 */
package com.mirafen.utils;

public enum SortDirection {
	Ascent, Descent, NoDir
}
