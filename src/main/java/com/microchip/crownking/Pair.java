/*
 * A mutable pair compared by value: equals accepts any Pair and compares both fields with
 * Objects.equals (nulls allowed), hashCode hashes the same two fields, and clone uses the copy
 * constructor, so the clone shares the original's field objects.
 */
package com.microchip.crownking;

import java.util.Objects;

public class Pair<A, B> implements Cloneable {
	public A first;
	public B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public Pair(Pair<A, B> other) {
		this(other.first, other.second);
	}

	@Override
	public Pair<A, B> clone() {
		return new Pair<A, B>(this);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(first, p.first) && Objects.equals(second, p.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
