/*
 * Three public, mutable fields set by the constructor, with no equals or hashCode of its own.
 */
package com.microchip.crownking;

public class ThreeTuple<A, B, C> {
	public A first;
	public B second;
	public C third;

	public ThreeTuple(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
