/*
 * Shows the newest message from MessageManager in a web view; the close button deletes that
 * message and removes the fragment. The manager is obtained in onAttach, before onCreateView reads
 * from it. A JSON error, including an empty message list, removes the fragment at once.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.manager.MessageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesFragment extends BooktabBaseFragment {

	public static final String TAG = "f_messages";

	private MessageManager mMessageManager;
	/**
	 * The message being shown; the close handler deletes this same object.
	 */
	private JSONObject mMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.messages_fragment, container, false);

		WebView wv = (WebView) view.findViewById(R.id.wv_message);
		JSONArray messages = mMessageManager.getMessages();
		try {
			// permetto di visualizzare un solo messaggio per volta
			mMessage = messages.getJSONObject(messages.length() - 1);
			// The message text is placed inside a fixed HTML page with an inline style and no base
			// URL.
			wv.loadDataWithBaseURL(null, "<html><head><style>body {background-color: #ff9105; color: #333;}</style><body>" + mMessage.getString("message") + "</body></html>",
			        "text/html", "UTF-8", null);

			view.findViewById(R.id.btn_close_message).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mMessageManager.deleteMessage(mMessage);
					closeFragment();
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
			closeFragment();
		}

		return view;
	}

	private void closeFragment() {
		// Removes only this fragment, through a transaction on the host activity's fragment
		// manager.
		mActivity.getFragmentManager().beginTransaction().remove(this).commit();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mMessageManager = MessageManager.getInstance(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
