/*
 * Checked exception that holds nothing beyond the message it is given.
 */
package com.obvodex;

public class TagNotSupportedException extends Exception {

	public TagNotSupportedException(String msg) {
		super(msg);
	}

}
