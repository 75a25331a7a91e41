/*
 * Where AdapterViewTransformer puts its zero line: start, centre or end.
 */
package com.dalrolia.view;

public enum Alignment {
	LEFT_OR_TOP, MIDDLE, RIGHT_OR_BOTTOM
}
