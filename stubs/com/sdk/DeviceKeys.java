package com.sdk;

/**
 * Part of the device stand-in (stubs/), not of the SDK: the device derives a user's keys from a
 * pass phrase the way the SDK does, so the stand-in reads them through the SDK's own derivation.
 */
public final class DeviceKeys {
	private DeviceKeys() {
	}

	/** The KIC and KID that a pass phrase gives, 16 bytes each. */
	public static byte[][] derive(String passPhrase) {
		RemoteAuthenticator rao = new RemoteAuthenticator(passPhrase, null);
		return new byte[][] { Util.stringToHexByte(rao.getDerivedKic()), Util.stringToHexByte(rao.getDerivedKid()) };
	}
}
