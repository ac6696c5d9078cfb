/*
 * Opens the virtual-classroom management page for one ISBN. onCreate reads the ISBN and configures
 * the WebView, then loadUrl uses a worker thread to build the provider and manager, read the auth
 * cookie and page URL, and join them into one address. WebHandler passes that address back to the
 * main thread, where onUrlDiscovered opens it in an ACTION_VIEW app and finishes. Back or the
 * close menu item runs onFinish, which reuses the manager that loadUrl's thread created.
 */
package it.dordalix.booktab.vcr.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.element.Account;
import it.dordalix.booktab.interfaces.json.OnJSONObjectListener;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.VirtualClassroomManager;
import it.dordalix.booktab.provider.VirtualClassroomProvider;
import it.dordalix.booktab.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class VirtualClassAdminActivity extends Activity {

	private VirtualClassroomProvider mVirtualClassroomProvider;
	private VirtualClassroomManager mVirtualClassroomManager;

	private AccountManager mAccountManager;
	private Account mCurrentAccount;
	
	private WebView mWebEngine;
	
	private String mIsbn;
	private Context mContext;
	
	/**
	 * Built on the main thread, so its messages are handled there; the worker thread in loadUrl
	 * uses it so startActivity and dialogs run on the main thread.
	 */
	WebHandler mHandler = new WebHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);

		mContext = this;

		mAccountManager = new AccountManager(mContext);

		mCurrentAccount = mAccountManager.getAccount();
		
		// The key must match the one getActionHandler writes; without the extra, mIsbn is null and
		// is passed on as is.
		mIsbn = getIntent().getStringExtra(EXTRA_ISBN); 

		mWebEngine = (WebView) findViewById(R.id.web_engine);
		mWebEngine.getSettings().setJavaScriptEnabled(true);
		mWebEngine.getSettings().setLoadWithOverviewMode(true);
		mWebEngine.getSettings().setUseWideViewPort(true);
		
		
		loadUrl(mIsbn);
	}


	private void loadUrl(final String isbn) {

		// Runs on a new thread so the provider calls stay off the main thread; the two manager
		// fields it sets are read later by onFinish.
		Runnable r = new Runnable() {

			@Override
			public void run() {

				mVirtualClassroomProvider = new VirtualClassroomProvider(mContext);
				mVirtualClassroomManager = new VirtualClassroomManager(
						(BooktabApplication)getApplication(), 
						mVirtualClassroomProvider);

				String cookie = mVirtualClassroomProvider.getAuthCookie();

				String locationUrl = mVirtualClassroomProvider.getClassroomManagementPage(isbn);
				// For a page P and cookie C the result is P?session=C.
				locationUrl += "?session=" + cookie;

				// This calls the handler's method, which only queues a message; the activity's
				// onUrlDiscovered then runs on the main thread.
				mHandler.onURLDiscovered(locationUrl);
			}
		};
		new Thread(r).start();

	}

	/**
	 * Reached only through a MSG_FAILED_URL_DISCOVERING message on the handler.
	 */
	private void onFailUrlDiscover() {		
		new AlertDialog.Builder(this)
		.setTitle("ATTENZIONE")
		.setMessage("Impossibile accedere al server di booktab in questo momento.\nSi prega di riprovare tra qualche minuto.")
		.setNegativeButton(R.string.ok, null)
		.create()
		.show();		
	}
	private void onUrlDiscovered(String locationUrl) {		
		
		// La query contiene il cookie di sessione: non va scritta nel log
		Log.d("BOOKTAB", "Admin URL: " + Uri.parse(locationUrl).buildUpon().clearQuery().build());
		
		// The full URL, including the session query, goes to whichever app handles ACTION_VIEW;
		// finish then closes this activity.
		startActivity(
				new Intent(Intent.ACTION_VIEW, 
						Uri.parse(locationUrl)));
		finish();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.browser_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		// The close item takes the same path as the back key.
		case R.id.mn_chiudi:
			onFinish();
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onBackPressed() {
		// Replaces the default back behaviour so the result and the class refresh also happen on
		// back.
		onFinish();
	}



	private void onFinish() {
		// Set before finish so the caller receives RESULT_OK.
		setResult(RESULT_OK);

		// Logs in again with the account read in onCreate, then refetches classes for mIsbn; the
		// listener ignores the JSON. finish does not wait for this thread.
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				mVirtualClassroomManager.doLogin(mCurrentAccount);
				mVirtualClassroomManager.fetchClasses(new OnJSONObjectListener() {
					
					@Override
					public void onObjectLoaded(JSONObject json) {
					}
				}, mIsbn);
			}
		};
		
		new Thread(r).start();
		finish();
	}



	private static final String EXTRA_ISBN = "extraIsbn";

	/**
	 * Builds the launch intent, storing the ISBN under EXTRA_ISBN for onCreate.
	 */
	public static Intent getActionHandler(Context context, String isbn) {
		Intent intent = new Intent(context, VirtualClassAdminActivity.class);
		intent.putExtra(EXTRA_ISBN, isbn);
		return intent;		
	}
	
	static class WebHandler extends Handler {

		static final int MSG_URL_DISCOVERED = 0;
		static final int MSG_FAILED_URL_DISCOVERING = 1;

		/**
		 * A weak reference keeps a queued message from holding a finished activity; if the
		 * activity has been collected, handleMessage drops the message.
		 */
		private final WeakReference<VirtualClassAdminActivity> mTarget;

		WebHandler(VirtualClassAdminActivity target) {
			mTarget = new WeakReference<VirtualClassAdminActivity>(target);
		}

		@Override
		public void handleMessage(Message msg) {

			VirtualClassAdminActivity target = mTarget.get();
			if (target == null) {
				return;
			}

			switch (msg.what) {
			case MSG_URL_DISCOVERED:
				target.onUrlDiscovered((String) msg.obj);
				break;

			case MSG_FAILED_URL_DISCOVERING:
				target.onFailUrlDiscover();
				break;

			}
		}

		public void onURLDiscovered(String url) {
			Message m = new Message();
			m.what = MSG_URL_DISCOVERED;
			m.obj = url;
			sendMessage(m);
		}
		public void sendFailURLDiscovering() {
			sendEmptyMessage(MSG_FAILED_URL_DISCOVERING);
		}

	}
}
