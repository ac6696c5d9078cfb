/*
 * Stand-in for AAHC's request (it.fluidware.aahc.Request), which no registry serves. Written from
 * the app's calls: whenError / withHeader / withAuthorizationBearer / whileProgress / ifModified
 * each return the request, into(response) sends it over HttpURLConnection on a background thread.
 * A 2xx answer (or a 304 to ifModified) reaches the response's done(...) on the main thread; any
 * other status reaches the error listener as an HttpException with status, reason and body. With
 * no error listener set, a failure reaches done(...) with the response's failure value.
 */
package it.fluidware.aahc;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Request {

	static final String FORM = "application/x-www-form-urlencoded";
	static final String MULTIPART = "multipart/form-data";

	private final String mMethod;
	private final String mUrl;
	private final String mContentType;
	private final Object mBody;
	private final Map<String, String> mHeaders = new LinkedHashMap<>();
	private AAHC.ErrorListener mErrorListener;
	private AAHC.ProgressListener mProgressListener;
	private long mIfModified = -1;

	Request(String method, String url, String userAgent, String contentType, Object body) {
		mMethod = method;
		mUrl = url;
		mContentType = contentType;
		mBody = body;
		if (userAgent != null)
			mHeaders.put("User-Agent", userAgent);
	}

	public Request whenError(AAHC.ErrorListener listener) {
		mErrorListener = listener;
		return this;
	}

	public Request withHeader(String name, String value) {
		mHeaders.put(name, value);
		return this;
	}

	/**
	 * A null token sends no Authorization header.
	 */
	public Request withAuthorizationBearer(String token) {
		if (token != null)
			mHeaders.put("Authorization", "Bearer " + token);
		return this;
	}

	public Request whileProgress(AAHC.ProgressListener listener) {
		mProgressListener = listener;
		return this;
	}

	/**
	 * Sends If-Modified-Since with this time in milliseconds; zero or less sends none.
	 */
	public Request ifModified(long time) {
		mIfModified = time;
		return this;
	}

	public void into(final Response response) {
		final Handler main = new Handler(Looper.getMainLooper());
		AAHC.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Object result = null;
				Exception error = null;
				try {
					result = send(response, main);
				} catch (Exception e) {
					error = e;
				}
				final Object value = result;
				final Exception failure = error;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (failure == null)
							response.deliver(value);
						else if (mErrorListener != null)
							mErrorListener.onError(failure);
						else
							response.deliver(response.failed());
					}
				});
			}
		});
	}

	private Object send(Response response, Handler main) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			try {
				conn.setRequestMethod(mMethod);
			} catch (ProtocolException e) {
				// HttpURLConnection on a plain JVM refuses PATCH: it goes as POST with the override
				conn.setRequestMethod("POST");
				conn.setRequestProperty("X-HTTP-Method-Override", mMethod);
			}
			for (Map.Entry<String, String> h : mHeaders.entrySet())
				conn.setRequestProperty(h.getKey(), h.getValue());
			if (mIfModified > 0)
				conn.setIfModifiedSince(mIfModified);
			if (mBody != null)
				writeBody(conn);

			int code = conn.getResponseCode();
			Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet())
				if (h.getKey() != null)
					headers.put(h.getKey(), h.getValue());

			if (code == HttpURLConnection.HTTP_NOT_MODIFIED && mIfModified > 0)
				return response.read(headers, null);
			if (code < 200 || code > 299) {
				InputStream es = conn.getErrorStream();
				String body = es == null ? null : new String(readAll(es), "UTF-8");
				throw new HttpException(code, conn.getResponseMessage(), body);
			}
			InputStream in = conn.getInputStream();
			if (mProgressListener != null)
				in = new Progress(in, conn.getContentLengthLong(), main);
			Object result = response.read(headers, in);
			in.close();
			if (mProgressListener != null) {
				main.post(new Runnable() {
					@Override
					public void run() {
						mProgressListener.complete();
					}
				});
			}
			return result;
		} finally {
			conn.disconnect();
		}
	}

	@SuppressWarnings("unchecked")
	private void writeBody(HttpURLConnection conn) throws IOException {
		conn.setDoOutput(true);
		if (MULTIPART.equals(mContentType)) {
			String boundary = "aahc" + System.nanoTime();
			conn.setRequestProperty("Content-Type", MULTIPART + "; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			for (Map.Entry<String, Object> f : ((Map<String, Object>) mBody).entrySet()) {
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"";
				if (f.getValue() instanceof File) {
					File file = (File) f.getValue();
					out.write((head + "; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					InputStream fin = new FileInputStream(file);
					copy(fin, out);
					fin.close();
				} else {
					out.write((head + "\r\n\r\n" + f.getValue()).getBytes("UTF-8"));
				}
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			return;
		}
		InputStream body;
		if (FORM.equals(mContentType)) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Object> f : ((Map<String, Object>) mBody).entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(f.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(f.getValue()), "UTF-8"));
			}
			body = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
		} else if (mBody instanceof String) {
			body = new ByteArrayInputStream(((String) mBody).getBytes("UTF-8"));
		} else {
			body = (InputStream) mBody;
		}
		if (mContentType != null)
			conn.setRequestProperty("Content-Type", mContentType);
		OutputStream out = conn.getOutputStream();
		copy(body, out);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[65536];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}

	/**
	 * Counts the body's bytes as they are read and reports them to the progress listener on the
	 * main thread.
	 */
	private class Progress extends FilterInputStream {
		private final Handler mMain;
		private long mCount;

		Progress(InputStream in, final long total, Handler main) {
			super(in);
			mMain = main;
			if (total >= 0) {
				main.post(new Runnable() {
					@Override
					public void run() {
						mProgressListener.total(total);
					}
				});
			}
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b >= 0)
				count(1);
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n > 0)
				count(n);
			return n;
		}

		private void count(int n) {
			mCount += n;
			final long sofar = mCount;
			mMain.post(new Runnable() {
				@Override
				public void run() {
					mProgressListener.progress(sofar);
				}
			});
		}
	}
}
