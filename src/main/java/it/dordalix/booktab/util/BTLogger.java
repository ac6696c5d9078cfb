/*
 * Reports an error as a JSON document posted over HTTP from a new background thread. postLog
 * returns without sending when the context is null, the "btlogger" preference is off or there is
 * no connectivity. Otherwise it collects the account name, platform, connection type, run mode,
 * message, optional detail and stack trace, and posts them to the address stored in default shared
 * preferences. Exceptions raised while building or sending the report are logged rather than
 * passed to the caller.
 */
package it.dordalix.booktab.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.manager.AccountManager;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.impl.EmptyResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONObject;

public class BTLogger {
	
	public static final boolean BTLOG_DISABLED = false;

	private static final String K_LOG_URL = "http://reports.example/error_reporting/report.php";
	/**
	 * Default shared preference holding the address of the reports; when unset, K_LOG_URL.
	 */
	public static final String K_LOG_URL_PREF = "pref_log_url";
	
	public static void postLog(final Context context, final String message, JSONObject detail, Exception exception){
		if(context==null)
			return;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Reporting stays on when the preference was never written.
		if(!sp.getBoolean("btlogger", true))
			return;
		
		try {
			InternetHelper ihelper = new InternetHelper(context);
			
			if(!ihelper.checkConnectivity())
				return;
			
			AccountManager am = new AccountManager(context);
			
			final String logUrl = sp.getString(K_LOG_URL_PREF, K_LOG_URL);
			// Anonymous users are sent as " - ", and a missing exception gives an empty
			// exception_message.
			final JSONObject log=new JSONObject()
						.put("account", (am.isLogged() ? am.getAccount().getBtUsername() : " - "))						
						.put("platform", "android")
						.put("connectivity_type", ihelper.getConnectivityType())
						.put("run_mode", BooktabApplication.RUNNING_MODE)
						.put("message", message)
						.put("exception_message", (exception!=null)?exception.getMessage():"");
			if(detail!=null)
				log.put("detail", detail);
			if(exception!=null)
			{
					log.put("trace", getStackTrace(exception));
			}
			
			final Runnable runnable=new Runnable() {
				@Override
				public void run() {
					try {
						// Serialised with a three-space indent inside the thread; the HTTP
						// response is ignored.
						final String sLog=log.toString(3);						
						AAHC.use(context)
								.as(BooktabApplication.BT_USERAGENT)
								.toPost(logUrl, "application/json", sLog)
								.into(new EmptyResponse() {											
									@Override
									public void done(Boolean arg0) {
									}
								});
					} catch (Exception e) {
						Log.e("BOOKTAB", "postLog()", e);
					}
				}
			};
			Thread tr=new Thread(runnable);
			tr.start();
		} catch (Exception e) {
			Log.e("BOOKTAB", "postLog()", e);
		}
	}
	
	/**
	 * Prints the stack trace into a StringWriter to capture it as text.
	 */
	private static String getStackTrace(final Exception exception){
	    final Writer result = new StringWriter();
	    final PrintWriter printWriter = new PrintWriter(result);
	    exception.printStackTrace(printWriter);
	    return result.toString();
	}
	
}
