/*
 * Stand-in for AAHC's EmptyResponse (it.fluidware.aahc.impl.EmptyResponse), which no registry
 * serves: the body is ignored, done(true) on success, done(false) on a failure that no error
 * listener takes.
 */
package it.fluidware.aahc.impl;

import it.fluidware.aahc.Response;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public abstract class EmptyResponse extends Response {

	public abstract void done(Boolean result);

	@Override
	protected Object read(Map<String, List<String>> headers, InputStream body) {
		return Boolean.TRUE;
	}

	@Override
	protected Object failed() {
		return Boolean.FALSE;
	}

	@Override
	protected void deliver(Object result) {
		done((Boolean) result);
	}
}
