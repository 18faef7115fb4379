package com.drarato.writeowl.util.sortAdapters;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, Z to A.
 */
public class SortDescendingOrder implements Comparator<File> {
	@Override
	public int compare(File f1, File f2) {
		// The arguments are swapped to reverse the order; case is ignored.
		return f2.getName().compareToIgnoreCase(f1.getName());
	}
}
