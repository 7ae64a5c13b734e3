package com.service;

/**
 * Hex text of byte arrays, upper-case, two digits a byte.
 */
public class Hex {

	private Hex() {
	}

	public static String bytesToString(byte[] data) {
		return com.sdk.Util.bytesToHexString(data);
	}

	public static byte[] stringToBytes(String hex) {
		return com.sdk.Util.stringToHexByte(hex);
	}
}
