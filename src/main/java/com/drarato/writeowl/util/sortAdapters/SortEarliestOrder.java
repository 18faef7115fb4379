package com.drarato.writeowl.util.sortAdapters;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by last modified time, earliest first.
 */
public class SortEarliestOrder implements Comparator<File> {
	@Override
	public int compare(File f1, File f2) {
		// Long.compare avoids overflow. A file that does not exist reports 0 and comes first.
		return Long.compare(f1.lastModified(), f2.lastModified());
	}
}
