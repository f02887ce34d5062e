package com.welnerio.mobile.billing;

/**
 * DEBUG defaults to false and can be changed at runtime.
 */
public class Constants {
	/** Set this to true to enable debug messages */
	public static boolean DEBUG;
}
