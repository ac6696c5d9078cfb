/*
 * Stand-in for AAHC's JSONObjectResponse (it.fluidware.aahc.impl.JSONObjectResponse), which no
 * registry serves: the body parsed as a JSON object; done(null) when it is empty or does not
 * parse, and on a failure that no error listener takes.
 */
package it.fluidware.aahc.impl;

import it.fluidware.aahc.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public abstract class JSONObjectResponse extends Response {

	public abstract void done(JSONObject result);

	@Override
	protected Object read(Map<String, List<String>> headers, InputStream body) throws IOException {
		if (body == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = body.read(buf)) > 0)
			out.write(buf, 0, n);
		try {
			return new JSONObject(out.toString("UTF-8"));
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	protected Object failed() {
		return null;
	}

	@Override
	protected void deliver(Object result) {
		done((JSONObject) result);
	}
}
