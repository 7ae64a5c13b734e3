package com.service;

/**
 * Base64 of the service: the standard alphabet, and the URL-safe one without padding that tokens use.
 */
public class Base64 {

	public static final int BASE64_MQTT_SCHEME = 1;

	private Base64() {
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text, int scheme) throws ServiceException {
		try {
			if (BASE64_MQTT_SCHEME == scheme) {
				return java.util.Base64.getUrlDecoder().decode(text);
			}
			return java.util.Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new ServiceException(ServiceException.SERVICE_NOT_BASE_64_ENCODED);
		}
	}
}
