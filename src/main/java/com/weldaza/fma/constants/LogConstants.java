/*
 * A single flag; false keeps the screens' debug logging off.
 */
package com.weldaza.fma.constants;

/**
 * Switches for the debug logging that the screens write.
 */
public class LogConstants {

	public static final boolean DEBUG = false;
}
