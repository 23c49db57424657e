package com.obvodex;

public class InvalidNDEFException extends Exception {

	/**
	 * The message is dropped and not passed to Exception.
	 */
	public InvalidNDEFException(String msg) {
	}
}
