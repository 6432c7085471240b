/*
 * Abstract Kotlin Function1 whose invoke forwards to apply, so subclasses implement only apply and
 * return its result.
 */
package com.talvevel.vibrationcontrol.util;

import kotlin.jvm.functions.Function1;

public abstract class FunctionIO<Input, Output> implements Function1<Input, Output> {
	@Override
	public Output invoke(Input input) {
		return apply(input);
	}

	public abstract Output apply(Input input);
}
