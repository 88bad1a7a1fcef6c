/*
 * Lists the five ritual phases, from INVOCATION, the starting phase of HushRitualInstance, through
 * FAILED.
 */
package com.selranor.thehush.system.ritual;

public enum HushRitualPhase {
	INVOCATION,
	SEALS,
	BINDING,
	BANISHMENT,
	FAILED
}
