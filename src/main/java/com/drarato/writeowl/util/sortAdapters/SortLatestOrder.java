package com.drarato.writeowl.util.sortAdapters;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by last modified time, latest first.
 */
public class SortLatestOrder implements Comparator<File> {
	@Override
	public int compare(File f1, File f2) {
		// The arguments are swapped for latest first. A file that does not exist reports 0 and
		// comes last.
		return Long.compare(f2.lastModified(), f1.lastModified());
	}
}
