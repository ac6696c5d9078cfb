/*
 * Stand-in for AAHC's response base (it.fluidware.aahc.Response), which no registry serves.
 * The app only uses it as a type; the subclasses in impl/ read the answer and call done(...).
 */
package it.fluidware.aahc;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public abstract class Response {

	/**
	 * Reads a successful answer on the request's thread; body is null for a 304 to ifModified.
	 * Returns what done(...) is given.
	 */
	protected abstract Object read(Map<String, List<String>> headers, InputStream body) throws IOException;

	/**
	 * What done(...) is given when the call fails and no error listener is set.
	 */
	protected abstract Object failed();

	/**
	 * Calls done(...) with the result, on the main thread.
	 */
	protected abstract void deliver(Object result);
}
