/*
 * Checked exception that only passes its message on to Exception.
 */
package com.obvodex;

public class InvalidArgumentException extends Exception {

	public InvalidArgumentException(String msg) {
		super(msg);
	}

}
