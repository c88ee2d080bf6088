package com.cyderex.xsd;

import java.util.Base64;

/**
 * Decodes the binary XML Schema types.
 */
public final class Binaries {

	private Binaries() {
	}

	/**
	 * hexBinary text is read as hex digits, any other type as base64.
	 */
	public static byte[] getBytes(String text, XsdBaseType baseType) {
		String value = text.trim();
		if (baseType != XsdBaseType.HEXBINARY) {
			// The MIME decoder skips the line breaks that long base64 values carry.
			return Base64.getMimeDecoder().decode(value);
		}
		// Each byte takes two hex digits, so an odd count cannot be decoded.
		if (value.length() % 2 != 0) {
			throw new IllegalArgumentException("Invalid hexBinary '" + text + "'");
		}
		byte[] bytes = new byte[value.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Parsed as an int and cast to a signed byte: "FF" gives -1. A non-hex digit throws
			// NumberFormatException.
			bytes[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
