/*
 * Unchecked, so it can be thrown during screen setup without a throws clause.
 */
package com.lanvobex.widget.base;

/** A skin theme that lacks a style the screens need. */
public class BadSkinException extends RuntimeException {
	public BadSkinException(String message) {
		super(message);
	}
}
