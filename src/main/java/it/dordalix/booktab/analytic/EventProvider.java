/*
 * Sends analytics traffic to the server whose base URL comes from EventManager. getConfig builds a
 * GET for /api/config carrying the device id and, when someone is logged in, the URL-encoded
 * username, and returns the Request with no listeners attached. postCollect turns a JSONObject
 * into a JSON POST to /api/collect and reports the outcome to an optional listener. Both build
 * their address through buildAnalyticsURL on the same mBaseURL.
 */
package it.dordalix.booktab.analytic;

import android.content.Context;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.util.Log;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.Request;
import it.fluidware.aahc.impl.EmptyResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Classe EventProvider
 */
public class EventProvider extends BooktabApiAAHCProvider {

	private static final String ANALYTICS_COLLECT = "/collect";
	private static final String ANALYTICS_CONFIG = "/config";
    private static final String ANALYTICS_BASE_PATH = "/api";

    /**
     * Callbacks for postCollect: onError is driven by the AAHC error listener and onSuccess by the
     * response handler.
     */
    public interface OnPostCollectListener {
        void onSuccess();

        void onError(Exception e);
    }

	public EventProvider(Context context) {
		super(context);
	}

    /**
     * Plain concatenation: base "B" and "/config" give "B/api/config", so a trailing slash on
     * mBaseURL would yield a double slash.
     */
    protected String buildAnalyticsURL(String uri) {
        return mBaseURL + ANALYTICS_BASE_PATH + uri;
    }

	/**
	 * Fills mBaseURL from EventManager, so every URL built here targets the analytics base
	 * address.
	 */
	@Override
	protected void loadBaseURL() {
		EventManager eventManager = EventManager.getInstance(mContext);
		mBaseURL = eventManager.getAnalyticBaseUrl();
	}

	public Request getConfig(){
		String q = buildAnalyticsURL(ANALYTICS_CONFIG);
		
		q += "?deviceid="+mDeviceId;
		if (mAccountManager.isLogged()) {
			// The account is looked up once and cached in mAccount for later calls.
			if (mAccount == null) {
				mAccount = mAccountManager.getAccount();
			}
			// If encoding fails, only the userid parameter is dropped; the request is still built
			// with deviceid alone.
			try {
				q += "&userid="+URLEncoder.encode(mAccount.getBtUsername(), "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				Log.e("BTANALYTICS", ex.getMessage(), ex);
			}
		}
		
		return AAHC.use(mContext)
        		.as(BooktabApplication.BT_USERAGENT)
        		.toGet(q);
	}

    public void postCollect(JSONObject jsonObject) {
        postCollect(jsonObject, null);
    }

    public void postCollect(JSONObject jsonObject, final OnPostCollectListener callback) {
        String q = buildAnalyticsURL(ANALYTICS_COLLECT);
        String payload = jsonObject.toString();

        AAHC.use(mContext)
                .as(BooktabApplication.BT_USERAGENT)
                .toPost(q, "application/json", payload)
                    .withHeader("Connection", "close")
                    .whenError(new AAHC.ErrorListener() {
                        @Override
                        public void onError(Exception e) {
                            if (callback != null) {
                                callback.onError(e);
                            }
                        }
                    })
                    .into(new EmptyResponse() {
                        @Override
                        public void done(Boolean callResult) {
                            // onSuccess runs whatever Boolean the call reports, false included;
                            // only the error path reaches onError.
                            Log.d("COLLECT RESPONSE: " + callResult.toString());
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    });
    }

}
