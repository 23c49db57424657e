/*
 * Checked exception that carries only the message passed to its constructor.
 */
package com.obvodex;

public class NotRecognizedNDEFException extends Exception {

	public NotRecognizedNDEFException(String msg) {
		super(msg);
	}
}
