/*
 * Filter deciding which cached files get deleted: true means delete.
 */
package com.dalrolia.util;

import java.io.File;

public interface FileMatcher {
	public boolean accept(File file);
}
