/*
 * Declares login callbacks: an error flag, an error code with its message, and success with a
 * JSONObject response.
 */
package it.dordalix.booktab.interfaces;

import org.json.JSONObject;

public interface OnLoginListener {
	void onLogin(boolean error);
	void onLoginError(int code, String message);
	void onLoginSuccess(JSONObject response);
}
