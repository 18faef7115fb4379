/*
 * Keeps an undo/redo list of edits with a cursor. Entries before position can be undone through
 * getPrevious, entries from position on can be redone through getNext, and clear resets both.
 */
package com.drarato.writeowl.util;

import java.util.LinkedList;

public class TextHistory {

	private static final int MAX_HISTORY_SIZE = -1;

	private final LinkedList<EditType> editHistory = new LinkedList<EditType>();
	private int position = 0;

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int size() {
		return editHistory.size();
	}

	public LinkedList<EditType> getList() {
		return editHistory;
	}

	/**
	 * Adding after undos drops the redo tail. With [a,b,c] and position 2, add(d) removes c,
	 * giving [a,b,d] and position 3.
	 */
	public void add(EditType item) {
		// remove redundant records
		while (editHistory.size() > position) {
			editHistory.removeLast();
		}
		editHistory.add(item);
		position++;
	}

	public void clear() {
		editHistory.clear();
		position = 0;
	}

	public EditType getPrevious() {
		if (position == 0) {
			return null;
		}
		position--;
		return editHistory.get(position);
	}

	public EditType getNext() {
		if (position >= editHistory.size()) {
			return null;
		}
		EditType item = editHistory.get(position);
		position++;
		return item;
	}
}
