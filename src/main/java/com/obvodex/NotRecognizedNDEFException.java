package com.obvodex;

public class NotRecognizedNDEFException extends Exception {

	/**
	 * The message is dropped and not passed to Exception.
	 */
	public NotRecognizedNDEFException(String msg) {
	}
}
