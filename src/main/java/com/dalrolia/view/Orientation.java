/*
 * Axis for AdapterViewTransformer: VERTICAL uses heights and Y translation.
 */
package com.dalrolia.view;

public enum Orientation {
	HORIZONTAL, VERTICAL;
}
