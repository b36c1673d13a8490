/*
 * Stand-in for the sign-in library's account (read back by
 * com.google.android.gms.auth.api.signin.a.a): l builds it from the stored JSON, keeping its id
 * and e-mail; JSON that does not parse throws JSONException.
 */
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
	private final String id;
	private final String email;

	private GoogleSignInAccount(String id, String email) {
		this.id = id;
		this.email = email;
	}

	public static GoogleSignInAccount l(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		return new GoogleSignInAccount(o.optString("id", null), o.optString("email", null));
	}

	public String getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}
}
