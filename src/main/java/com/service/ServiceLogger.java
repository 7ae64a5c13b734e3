package com.service;

/**
 * Console output of the service client, like com.sdk.Logger.
 */
public class ServiceLogger {

	private ServiceLogger() {
	}

	public static void console(String text) {
		System.out.println(text);
	}
}
