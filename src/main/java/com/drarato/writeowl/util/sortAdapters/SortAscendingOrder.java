package com.drarato.writeowl.util.sortAdapters;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, A to Z.
 */
public class SortAscendingOrder implements Comparator<File> {
	@Override
	public int compare(File f1, File f2) {
		// Ignores case, so "b" comes before "C". Only names are compared.
		return f1.getName().compareToIgnoreCase(f2.getName());
	}
}
