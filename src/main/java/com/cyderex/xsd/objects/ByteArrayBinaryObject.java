package com.cyderex.xsd.objects;

/**
 * A named binary value, read from or written as base64Binary or hexBinary text.
 */
public class ByteArrayBinaryObject {

	private final String name;
	private final byte[] bytes;

	public ByteArrayBinaryObject(String name, byte[] bytes) {
		this.name = name;
		// The array is kept as given, so later changes to it show in the value.
		this.bytes = bytes;
	}

	public String getName() {
		return name;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
