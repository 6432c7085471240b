/*
 * A no-argument contract whose apply returns an Output.
 */
package com.talvevel.vibrationcontrol.util;

public interface FunctionO<Output> {
	Output apply();
}
