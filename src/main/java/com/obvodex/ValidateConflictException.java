package com.obvodex;

public class ValidateConflictException extends Exception {

	/**
	 * The message is dropped and not passed to Exception.
	 */
	public ValidateConflictException(String msg) {
	}
}
