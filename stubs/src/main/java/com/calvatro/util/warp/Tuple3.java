package com.calvatro.util.warp;

/** Stand-in for the maker's com.calvatro.util library: an immutable triple; getA/getB/getC read _0/_1/_2. */
public class Tuple3<A, B, C> {

	public final A _0;
	public final B _1;
	public final C _2;

	public Tuple3(A a, B b, C c) {
		this._0 = a;
		this._1 = b;
		this._2 = c;
	}

	public A getA() {
		return _0;
	}

	public B getB() {
		return _1;
	}

	public C getC() {
		return _2;
	}
}
