/*
 * Holds two private message strings and a constructor that throws AssertionError, so the class can
 * never be instantiated.
 */
package com.selranor.thehush.system.security;

public final class HushAntiTamper {

	private static final String FIRST_WARNING =
			"You found the part that was supposed to notice you.";

	private static final String SECOND_WARNING =
			"It did not need to run to know you would keep reading.";

	private HushAntiTamper() {
		throw new AssertionError("There is nobody here.");
	}

}
