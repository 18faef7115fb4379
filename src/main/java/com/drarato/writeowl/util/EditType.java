package com.drarato.writeowl.util;

/**
 * One edit of the text: at startPosition, beforeState was replaced by afterState.
 */
public class EditType {
	/**
	 * All fields are final, and the CharSequences are stored exactly as given.
	 */
	public final int startPosition;
	public final CharSequence beforeState;
	public final CharSequence afterState;

	public EditType(int startPosition, CharSequence beforeState, CharSequence afterState) {
		this.startPosition = startPosition;
		this.beforeState = beforeState;
		this.afterState = afterState;
	}
}
