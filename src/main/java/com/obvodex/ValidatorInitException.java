/*
 * Checked exception that passes only a message string on to Exception.
 */
package com.obvodex;

public class ValidatorInitException extends Exception {
    public ValidatorInitException(String msg) {
        super(msg);
    }
}
