/*
 * Holds two values in final fields, with null-aware value equality and hashing, and offers mapX
 * and mapY as FunctionIO extractors that pull one side out of a tuple.
 */
package com.talvevel.vibrationcontrol.util;

public class Tuple<X, Y> {
	public final X x;
	public final Y y;

	public Tuple(X x, Y y) {
		this.x = x;
		this.y = y;
	}

	public static <X, Y> FunctionIO<Tuple<X, Y>, X> mapX() {
		return new FunctionIO<Tuple<X, Y>, X>() {
			@Override
			public X apply(Tuple<X, Y> t) {
				return t.x;
			}
		};
	}

	public static <X, Y> FunctionIO<Tuple<X, Y>, Y> mapY() {
		return new FunctionIO<Tuple<X, Y>, Y>() {
			@Override
			public Y apply(Tuple<X, Y> t) {
				return t.y;
			}
		};
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing exact classes means an instance of a subclass never equals a plain Tuple.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Tuple<?, ?> tuple = (Tuple<?, ?>) o;

		// A null x matches only a null x on the other side, and a non-null x is compared with its
		// own equals.
		if (x != null ? !x.equals(tuple.x) : tuple.x != null) {
			return false;
		}
		return y != null ? y.equals(tuple.y) : tuple.y == null;

	}

	@Override
	public int hashCode() {
		// Null sides hash as 0, so with a null x and a y whose hash is 5 the result is 31 * 0 + 5
		// = 5.
		int result = x != null ? x.hashCode() : 0;
		result = 31 * result + (y != null ? y.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
