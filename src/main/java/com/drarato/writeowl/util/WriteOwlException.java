/*
 * A message-carrying checked throwable that extends Throwable directly, not Exception.
 */
package com.drarato.writeowl.util;

public class WriteOwlException extends Throwable {

	public WriteOwlException(String string) {
		super(string);
	}
}
