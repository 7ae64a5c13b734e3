/*
 * Provides a static method that ignores its boolean argument and returns.
 */
package com.service;

public class Utils {

	public static void doNothingButMakeHappyCompiler(boolean param) {
	}
}
