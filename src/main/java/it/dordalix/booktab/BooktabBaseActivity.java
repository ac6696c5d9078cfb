/*
 * Base activity that, on creation, keeps itself as a Context, the BooktabApplication instance, and
 * a new API provider for subclasses; isOnline delegates to the application's InternetHelper.
 */
package it.dordalix.booktab;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import it.dordalix.booktab.provider.BooktabApiAAHCProvider;

public abstract class BooktabBaseActivity extends AppCompatActivity {

	protected BooktabApiAAHCProvider mApiProvider;
	protected Context mContext;
	protected BooktabApplication mApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		// The cast throws ClassCastException unless the manifest declares BooktabApplication as
		// the application class.
		mApplication = (BooktabApplication)getApplication();
		mApiProvider = new BooktabApiAAHCProvider(mContext);
	}

	public boolean isOnline() {
		return mApplication.getInternetHelper().checkConnectivity();
	}
}
