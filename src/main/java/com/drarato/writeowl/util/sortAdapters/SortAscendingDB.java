package com.drarato.writeowl.util.sortAdapters;

import com.dropbox.core.v2.files.Metadata;

import java.util.Comparator;

/**
 * Orders Dropbox entries by name, A to Z.
 */
public class SortAscendingDB implements Comparator<Metadata> {
	@Override
	public int compare(Metadata m1, Metadata m2) {
		// Ignores case, so "b.txt" comes before "C.txt".
		return m1.getName().compareToIgnoreCase(m2.getName());
	}
}
