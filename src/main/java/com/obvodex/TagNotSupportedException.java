package com.obvodex;

public class TagNotSupportedException extends Exception {

	/**
	 * The message is dropped and not passed to Exception.
	 */
	public TagNotSupportedException(String msg) {
	}

}
