package com.talvevel.vibrationcontrol.storage.evolutions;

/**
 * One settings migration step; apply performs that step's changes.
 */
public interface Evolution {
	/**
	 * Applies the changes required by the current version
	 */
	void apply();
}
