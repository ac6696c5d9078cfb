/*
 * Stand-in for the AAHC HTTP client's entry point (it.fluidware.aahc.AAHC), which no registry
 * serves. Written from the app's calls: use(context).as(userAgent) gives the factory whose to*
 * verbs build a Request; Request.into(...) does real HTTP over HttpURLConnection on a background
 * thread and answers on the main thread.
 */
package it.fluidware.aahc;

import android.content.Context;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AAHC {

	/**
	 * Gets the failure of a request: an HttpException for an answer outside 2xx, or the
	 * exception that stopped the call (no connection, I/O error).
	 */
	public interface ErrorListener {
		void onError(Exception e);
	}

	/**
	 * Follows a download: total(bytes) once when the length is known, progress(bytes read so
	 * far) after each read, complete() when the body is all read. Called on the main thread.
	 */
	public static abstract class ProgressListener {
		public void total(long total) {
		}

		public abstract void progress(long progress);

		public void complete() {
		}
	}

	static final Executor EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "aahc");
			t.setDaemon(true);
			return t;
		}
	});

	private String mUserAgent;

	public static AAHC use(Context context) {
		return new AAHC();
	}

	public AAHC as(String userAgent) {
		mUserAgent = userAgent;
		return this;
	}

	public Request toGet(String url) {
		return new Request("GET", url, mUserAgent, null, null);
	}

	public Request toHead(String url) {
		return new Request("HEAD", url, mUserAgent, null, null);
	}

	public Request toDelete(String url) {
		return new Request("DELETE", url, mUserAgent, null, null);
	}

	public Request toDelete(String url, String contentType, String body) {
		return new Request("DELETE", url, mUserAgent, contentType, body);
	}

	public Request toPost(String url, String contentType, String body) {
		return new Request("POST", url, mUserAgent, contentType, body);
	}

	public Request toPost(String url, String contentType, InputStream body) {
		return new Request("POST", url, mUserAgent, contentType, body);
	}

	/**
	 * Sends the fields as a form: multipart/form-data when multipart is set (a File value goes
	 * as a file part), else application/x-www-form-urlencoded.
	 */
	public Request toPost(String url, boolean multipart, Map<String, Object> fields) {
		return new Request("POST", url, mUserAgent, multipart ? Request.MULTIPART : Request.FORM, fields);
	}

	public Request toPut(String url, String contentType, String body) {
		return new Request("PUT", url, mUserAgent, contentType, body);
	}

	public Request toPut(String url, String contentType, InputStream body) {
		return new Request("PUT", url, mUserAgent, contentType, body);
	}

	public Request toPatch(String url, String contentType, String body) {
		return new Request("PATCH", url, mUserAgent, contentType, body);
	}
}
