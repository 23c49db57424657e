/*
 * Checked exception whose only content is the message given to it.
 */
package com.obvodex;

public class InvalidNDEFException extends Exception {

	public InvalidNDEFException(String msg) {
		super(msg);
	}
}
