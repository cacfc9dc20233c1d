package com.teltafen.utils;

/**
 * The message carries the numeric key code, e.g. "Unsupported Key Code: 23".
 */
public class UnsupportedKeyCodeException extends Exception {
	public UnsupportedKeyCodeException(int keyCode) {
		super("Unsupported Key Code: " + keyCode);
	}
}
