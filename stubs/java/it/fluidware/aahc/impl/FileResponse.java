/*
 * Stand-in for AAHC's FileResponse (it.fluidware.aahc.impl.FileResponse), which no registry
 * serves: a 2xx body is streamed into the given file and done(file) follows; on a 304 to
 * ifModified, or a failure that no error listener takes, done(file) gets the file untouched.
 * getHeaders() holds the answer's headers, by case-insensitive name.
 */
package it.fluidware.aahc.impl;

import it.fluidware.aahc.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class FileResponse extends Response {

	private final File mFile;
	private Map<String, List<String>> mHeaders = Collections.emptyMap();

	public FileResponse(File file) {
		mFile = file;
	}

	public abstract void done(File file);

	public Map<String, List<String>> getHeaders() {
		return mHeaders;
	}

	@Override
	protected Object read(Map<String, List<String>> headers, InputStream body) throws IOException {
		mHeaders = headers;
		if (body == null)
			return mFile;
		OutputStream out = new FileOutputStream(mFile);
		try {
			byte[] buf = new byte[65536];
			int n;
			while ((n = body.read(buf)) > 0)
				out.write(buf, 0, n);
		} finally {
			out.close();
		}
		return mFile;
	}

	@Override
	protected Object failed() {
		return mFile;
	}

	@Override
	protected void deliver(Object result) {
		done((File) result);
	}
}
