/*
 * Stand-in for AAHC's HTTP error (it.fluidware.aahc.HttpException), which no registry serves:
 * an answer outside 2xx, with its status code, reason phrase (the message) and body.
 */
package it.fluidware.aahc;

public class HttpException extends Exception {

	private final int mCode;
	private final String mBody;

	HttpException(int code, String reason, String body) {
		super(reason != null ? reason : "HTTP " + code);
		mCode = code;
		mBody = body;
	}

	public int getCode() {
		return mCode;
	}

	/**
	 * The answer's body, or null when it had none.
	 */
	public String getBody() {
		return mBody;
	}
}
