package com.talvevel.vibrationcontrol.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One-argument action usable where Kotlin expects a Function1 returning Unit.
 */
public abstract class FunctionI<Input> implements Function1<Input, Unit> {
	@Override
	public Unit invoke(Input input) {
		apply(input);
		return Unit.INSTANCE;
	}

	public abstract void apply(Input input);
}
