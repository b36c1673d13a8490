/*
 * Stand-in for the sign-in library's precondition helper (used by
 * com.google.android.gms.auth.api.signin.a.a): g fails on null and returns its argument.
 */
package com.google.android.gms.common.internal;

public final class o {

	public static <T> T g(T reference) {
		if (reference == null)
			throw new NullPointerException("null reference");
		return reference;
	}
}
