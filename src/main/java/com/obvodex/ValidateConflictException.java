/*
 * Checked exception that only forwards its message to Exception.
 */
package com.obvodex;

public class ValidateConflictException extends Exception {

	public ValidateConflictException(String msg) {
		super(msg);
	}
}
