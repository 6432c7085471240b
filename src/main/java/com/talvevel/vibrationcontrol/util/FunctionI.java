/*
 * Adapts a one-argument void apply to Kotlin's Function1, so invoke runs it and returns Unit.
 */
package com.talvevel.vibrationcontrol.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface FunctionI<Input> extends Function1<Input, Unit> {
	@Override
	default Unit invoke(Input input) {
		apply(input);
		return Unit.INSTANCE;
	}

	void apply(Input input);
}
