package com.obvodex;

public class InvalidArgumentException extends Exception {

	/**
	 * The message is dropped and not passed to Exception.
	 */
	public InvalidArgumentException(String msg) {
	}

}
