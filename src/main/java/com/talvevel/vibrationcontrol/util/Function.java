package com.talvevel.vibrationcontrol.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Lets Java code supply a no-result action where Kotlin expects Function0.
 */
public abstract class Function implements Function0<Unit> {
	@Override
	public Unit invoke() {
		apply();
		return Unit.INSTANCE;
	}

	public abstract void apply();
}
