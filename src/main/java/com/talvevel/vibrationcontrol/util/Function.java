/*
 * Adapts a Java void apply() to Kotlin's Function0, so invoke runs it and returns Unit.
 */
package com.talvevel.vibrationcontrol.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface Function extends Function0<Unit> {
	@Override
	default Unit invoke() {
		apply();
		return Unit.INSTANCE;
	}

	void apply();
}
