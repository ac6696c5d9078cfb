/*
 * Shows a volume's glossary: the dictionary entry is found in the volume's metadata, its
 * glossary.xml is parsed from local storage, and a letter bar plus a filtered term list is built,
 * whose entries open a detail pane with an HTML description, translations and optional audio. When
 * the file is missing or marked for update, the fragment asks a bound download service for it over
 * a Messenger, and a static handler sends progress, end and failure replies back into the
 * fragment, which reloads the glossary. setParams must run before onCreate on a fresh instance,
 * because onCreate at once resolves the volume and dictionary from those ids.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.dordalix.booktab.R;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.userinteraface.GlossaryViewEvent;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.dictionary.Dictionary;
import it.dordalix.booktab.element.dictionary.Glossario;
import it.dordalix.booktab.element.dictionary.Item;
import it.dordalix.booktab.element.dictionary.Lettera;
import it.dordalix.booktab.element.dictionary.Translation;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.service.DictionaryDownloaderService;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.xml.VolumeParser;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Fragment per la visualizzazione del glossario
 */
public class DictionaryFragment extends BooktabBaseFragment {

	//Tag fragment
	public static final String FRAGMENT_TAG_NAME = "f_dictionary";
	
	/**
	 * Bundle keys under which onSaveInstanceState stores the ids that onCreate reads back when the
	 * fragment is recreated.
	 */
	private static final String EXTRA_VOLUME_ID = "extraVolume";
	private static final String EXTRA_PLUSBOOK_ID = "extraPlusbook";
	private static final String EXTRA_DICTIONARY_ID = "extraDictionary";

	/**
	 * Host activity cast in onAttach; used to stop the host's own media playback before a term's
	 * audio starts.
	 */
	private MenuFragmentInterface mCallback;
	/**
	 * Created in onCreate and attached to the search field in initLayout; each text change clears
	 * the letter highlight and rebuilds the term list.
	 */
	private TextWatcher mTextWatcher;
	/**
	 * The letter button currently drawn green; null once typing has cleared the highlight.
	 */
	private View mCurrentButtonLetter;

	/**
	 * Entry from the volume's dictionary list whose id equals mDictionaryId; stays null if none
	 * matches.
	 */
	private Dictionary mDictionary;
	private Volume mVolume;
	private String mPlusbookId;
	private String mVolumeId;
	private String mDictionaryId;	
	/**
	 * Null until loadGlossario parses the file; onCreateView uses null to show the download or
	 * update panel instead of the list.
	 */
	private Glossario glossario;
	
	private EditText et_filtro;
	/**
	 * Set by loadGlossario when a .needupdate marker exists and the device is online; that first
	 * call returns without parsing, and later calls parse because the flag is already true.
	 */
	private boolean mNeedUpdate = false;
	
	private View mRlContainer;
	/**
	 * Player for the last opened term's audio; released before a new one is made and again in
	 * onDestroy.
	 */
	private MediaPlayer mAudioPlayer;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here at attach time, not later
			// when audio is played.
			mCallback = (MenuFragmentInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement MenuFragmentInterface");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The abort is sent only while progress messages have marked a download as running.
		if (isServiceDownloading()){
			// 9: stop the running download
			sendMessage(DictionaryDownloaderService.MSG_ABORT_DOWNLOAD);
		}
	}

	public String getDictionaryId(){
		return mDictionaryId;
	}

	/**
	 * Needed before onCreate on a fresh instance, since onCreate resolves volume and dictionary
	 * from these ids; a null or empty plusbook id keeps any earlier value.
	 */
	public void setParams(String volumeId, String plusbookId, String dictionaryId){
		mVolumeId = volumeId;
		mDictionaryId = dictionaryId;
		if (plusbookId != null && !"".equals(plusbookId)){
			mPlusbookId = plusbookId;
		}
	}

	/**
	 * Clears the title and web content before swapping panes, so the previous description is gone
	 * when the next term opens.
	 */
	public void closeDictionaryDetail(){
		((TextView)mRlContainer.findViewById(R.id.tv_dictionary_definente)).setText("");
		((WebView)mRlContainer.findViewById(R.id.wv_dictionary_dettaglio)).loadData("<html/>", "text/html", "UTF-8");

		((View)mRlContainer.findViewById(R.id.ll_dictionary_dettaglio)).setVisibility(View.GONE);
		((View)mRlContainer.findViewById(R.id.ll_dictionary_elenco)).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Packs the volume id, the dictionary's isbn and src, and the unit id into a request; replies
	 * are later matched on the volume id and the unit id.
	 */
	private void sendMessage(int msg) {
		Log.d("BOOKTAB", "Sending message: " + msg);
		// 4: start download; postponed until the service is connected
		if (msg==DictionaryDownloaderService.MSG_START_DOWNLOAD && mService == null){
			Log.e("BOOKTAB", "[GLOSSARIO] mService \u00e8 nullo.....");
			// onServiceConnected checks this flag and resends the start request once the binding
			// exists; other message kinds are not deferred.
			mNeedDownload = true;
			return;
		}
		Bundle bundle = new Bundle();
        bundle.putString("isbn", mVolumeId);
        // Reads mDictionary, so any request needs the dictionary found in onCreate.
        bundle.putString("plusbook", mDictionary.getIsbn());
        bundle.putString("file", mDictionary.getSrc());
        bundle.putString("unitId", mDictionaryId);

        // replyTo is left unset; the service got the reply messenger in the register message sent
        // on connect.
        Message messageObj = new Message();
        messageObj.what = msg;
        messageObj.setData(bundle);
        try {
        	mService.send(messageObj);
        } catch (RemoteException e) {
        	Log.e("BOOKTAB", e.getMessage(), e);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On recreation the saved ids replace whatever setParams set; the plusbook id is restored
		// only if it was saved.
		if (savedInstanceState != null){
			mVolumeId = savedInstanceState.getString(EXTRA_VOLUME_ID);
			mDictionaryId = savedInstanceState.getString(EXTRA_DICTIONARY_ID);
			if (savedInstanceState.containsKey(EXTRA_PLUSBOOK_ID)){
				mPlusbookId = savedInstanceState.getString(EXTRA_PLUSBOOK_ID);
			}
		}

		// Volume metadata is parsed synchronously while the fragment is created.
		mVolume = new VolumeParser(getActivity(), mVolumeId).getVolume();

		List<Dictionary> dicts = mVolume.getDictionaries();
		// Linear search by id; the first matching dictionary wins.
		for(Dictionary dict: dicts){
			if (dict.getId().equals(mDictionaryId)){
				mDictionary = dict;
				break;
			}
		}
		// Binding is asynchronous, so a download requested soon after may find mService still null
		// and be deferred.
		doBindDownloaderService();
		// Loaded before the view exists so that onCreateView already knows which panel to show.
		loadGlossario();
		
		mTextWatcher = new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Text changes arriving after the fragment is detached stop here without
					// touching the views.
					if(isAdded()){
						Log.w("BOOKTAB", "fragment not detached");
					}
					else {
						Log.w("BOOKTAB", "fragment detached");
						return;
					}
					
					// Any new text, including the one a letter button sets, clears the highlight;
					// that button's click listener highlights itself again right after setText.
					if(mCurrentButtonLetter != null) {
						mCurrentButtonLetter.setBackgroundColor(Color.WHITE);
						mCurrentButtonLetter = null;
					}
					showElenco();
				}
			};
	}

	/**
	 * Dictionary files sit in a folder named after the dictionary id under the volume base path,
	 * e.g. base/ID/glossary.xml and base/ID/assets/.
	 */
	private File getDictionaryBasePath(){
		String glossaryBasePath = mVolume.getBasePath()+File.separator+mDictionary.getId();
		return new File(glossaryBasePath);
	}

	private void loadGlossario(){
		File dictionaryBasePath = getDictionaryBasePath();
		File dictionaryFile = new File(dictionaryBasePath, "glossary.xml");
		if (dictionaryFile.exists()){
			File needUpdate = new File(dictionaryBasePath, ".needupdate");
			// Once mNeedUpdate is true the marker is ignored and the existing file is parsed,
			// which is how the skip button and the offline path load the old glossary.
			if (!mNeedUpdate && needUpdate.exists() && booktabApp.getInternetHelper().checkConnectivity()){
				mNeedUpdate = true;
				return;
			}
			Document document ; 
			try {
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				document = documentBuilder.parse(dictionaryFile);
				document.getDocumentElement().normalize();
				// If parsing throws, glossario keeps its previous value (null on the first load)
				// and the error is only logged.
				glossario = Glossario.fromXML(document.getDocumentElement());
			} catch (Exception e) {
				Log.e("BOOKTAB", "[GLOSSARIO] Errore parsando : "+e.getMessage(), e);
			}
		}
		else {
			// A missing file leaves glossario unchanged, which onCreateView reads as needing a
			// download.
			Log.e("BOOKTAB", "[GLOSSARIO] File glossario non presente: "+dictionaryFile.getAbsolutePath());
		}
	}
	

	/**
	 * Set when a start request comes before the service is bound; read in onServiceConnected.
	 */
	boolean mNeedDownload = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRlContainer = inflater.inflate(R.layout.fragment_dictionary, container, false);

		// Three states: a parsed glossary shows the list, mNeedUpdate shows the update prompt, and
		// otherwise the download prompt appears.
		if (glossario != null) {
			initLayout();
		} else {
			if (mNeedUpdate){
				((View)mRlContainer.findViewById(R.id.ll_haveto_update_dictionary)).setVisibility(View.VISIBLE);
				((View)mRlContainer.findViewById(R.id.bt_update_dictionary)).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Online, the update is requested from the service; offline, the old file
						// is parsed instead, because mNeedUpdate is already true.
						if (booktabApp.getInternetHelper().checkConnectivity()){
							showProgressBar();
							Log.d("BOOKTAB", "[GLOSSARIO] lancio update_dictionary...");
							sendMessage(DictionaryDownloaderService.MSG_START_DOWNLOAD);
						} else {
							loadGlossario();
							if (glossario != null) {
								((View)mRlContainer.findViewById(R.id.ll_haveto_update_dictionary)).setVisibility(View.GONE);
								initLayout();
							}
						}
					}
				});
				((View)mRlContainer.findViewById(R.id.bt_dontupdate_dictionary)).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// Skipping the update parses the existing file, since mNeedUpdate makes
						// loadGlossario bypass the marker check.
						loadGlossario();
						if (glossario != null) {
							((View)mRlContainer.findViewById(R.id.ll_haveto_update_dictionary)).setVisibility(View.GONE);
							initLayout();
						}
					}
				});
			} else {
				((View)mRlContainer.findViewById(R.id.ll_haveto_download_dictionary)).setVisibility(View.VISIBLE);
				((View)mRlContainer.findViewById(R.id.bt_download_dictionary)).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (booktabApp.getInternetHelper().checkConnectivity()){
							showProgressBar();
							Log.d("BOOKTAB", "[GLOSSARIO] lancio download glossary...");
							sendMessage(DictionaryDownloaderService.MSG_START_DOWNLOAD);
						} else {
							// Without connectivity no request is sent and the prompt stays as it
							// is.
							Toast.makeText(getActivity(), "Connettivit\u00e0 Assente!", Toast.LENGTH_SHORT).show();
						}
						
					}
				});
			}
		}
		return mRlContainer;
	}
	
	/**
	 * The download panel doubles as the progress view for both fresh downloads and updates, with
	 * the update prompt and the download button hidden.
	 */
	private void showProgressBar(){
		((View)mRlContainer.findViewById(R.id.ll_haveto_update_dictionary)).setVisibility(View.GONE);
		((View)mRlContainer.findViewById(R.id.ll_haveto_download_dictionary)).setVisibility(View.VISIBLE);
		((View)mRlContainer.findViewById(R.id.bt_download_dictionary)).setVisibility(View.GONE);
		((View)mRlContainer.findViewById(R.id.progress_bar)).setVisibility(View.VISIBLE);
		((TextView)mRlContainer.findViewById(R.id.tv_info_glossario)).setText("Download in corso");
	}
	
	/**
	 * Fills the list pane once a glossary is loaded; reached from onCreateView, the update and
	 * skip buttons, and onGlossaryDownloaded.
	 */
	private void initLayout(){
		if(isAdded()){
			Log.w("BOOKTAB", "fragment not detached");
		}
		else {
			Log.w("BOOKTAB", "fragment detached");
			return;
		}
		
		((View)mRlContainer.findViewById(R.id.ll_haveto_download_dictionary)).setVisibility(View.GONE);
		((View)mRlContainer.findViewById(R.id.ll_dictionary_elenco)).setVisibility(View.VISIBLE);
		
		((TextView)mRlContainer.findViewById(R.id.tv_glossary_name)).setText(mDictionary.getName());
		et_filtro = (EditText)mRlContainer.findViewById(R.id.et_dictionary_search);
		// The watcher is attached before setText, so setting "a" runs it and fills the list with
		// terms starting with a.
		et_filtro.addTextChangedListener(mTextWatcher);
		et_filtro.setText("a");		
		LinearLayout ll_e_lettere = (LinearLayout)mRlContainer.findViewById(R.id.ll_dictionary_elenco_lettere);
		// getDimension returns pixels; each letter button is a square of that size.
		int rPx = (int)getActivity().getResources().getDimension(R.dimen.dictionary_btn_lettere);
		LinearLayout.LayoutParams ll_e_lettere_params =  new LinearLayout.LayoutParams(rPx, rPx);
		// 4 dp in pixels, e.g. 8 px at density 2.0.
		ll_e_lettere_params.topMargin = (int) (4 * mActivity.getResources().getDisplayMetrics().density);
		ll_e_lettere_params.gravity = Gravity.CENTER;
		List<Lettera> lettere = glossario.getLetters();
		for (Lettera lettera : lettere) {
			// A letter with no items gets no button.
			if (lettera.getItems().size() > 0){
				Button btn = new Button(getActivity());
				btn.setText(lettera.getTitoloLettera().toUpperCase(Locale.getDefault()));
				// The first button created gets the green highlight and the rest start white.
				if (mCurrentButtonLetter == null) {
					mCurrentButtonLetter = btn;
					btn.setBackgroundResource(R.drawable.button_green);
				} else {
					btn.setBackgroundColor(Color.WHITE);
				}
				btn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mCurrentButtonLetter != null) {
							mCurrentButtonLetter.setBackgroundColor(Color.WHITE);
						}
						// setText runs the watcher synchronously, which whitens and clears
						// mCurrentButtonLetter and rebuilds the list; only after that is this
						// button stored and highlighted.
						et_filtro.setText(((Button)v).getText());
						
						mCurrentButtonLetter = v;
						v.setBackgroundResource(R.drawable.button_green);
					}
				});
				ll_e_lettere.addView(btn, ll_e_lettere_params);
			}				
		}


		Button btn_back = (Button)mRlContainer.findViewById(R.id.btn_detail_close);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDictionaryDetail();
			}
		});
		
		// Each build of the list queues one glossary-view analytics event with session id, online
		// state and volume id.
		GlossaryViewEvent event  = new GlossaryViewEvent(booktabApp.getSessionId(), booktabApp.getInternetHelper().checkConnectivity(), mVolumeId);
		EventListener sender = EventListener.getInstance(getActivity());
		sender.queue(event);
	}

	/**
	 * Only the first letter whose title matches the filter's first character is scanned, and
	 * within it only terms starting with the whole filter are listed; e.g. filter "ca" scans
	 * letter "C", lists "cane" and skips "cielo".
	 */
	private void showElenco() {
		if(isAdded()){
			Log.w("BOOKTAB", "fragment not detached");
		}
		else {
			Log.w("BOOKTAB", "fragment detached");
			return;
		}
		final String filter = et_filtro.getText().toString().trim().toLowerCase();
		// An empty filter leaves the list empty through the early return below, so every later
		// displayAll test sees false.
		boolean displayAll = filter.equals("");
		
		LinearLayout elenco = (LinearLayout)mRlContainer.findViewById(R.id.ll_dictionary_elenco_lemmi);
		elenco.removeAllViews();
		if (displayAll){
			return;
		}

		File dictionaryBasePath = getDictionaryBasePath();
		
		// Lets relative image paths in descriptions resolve against the dictionary's assets
		// folder.
		final String BASE_URL = "file://"+new File(dictionaryBasePath, "assets").getAbsolutePath()+File.separator;

		List<Lettera> lettere = glossario.getLetters();

		// The scan stops after the first letter that matches, so a repeated letter title further
		// on is never read.
		boolean found = false;
		for (Lettera lettera : lettere) {
			if (found){
				break;
			} else {

				// The filter is not empty here, so substring(0, 1) is its first character.
				if (lettera.getItems().size() > 0 
						&& (displayAll || lettera.getTitoloLettera().equalsIgnoreCase(filter.substring(0, 1)))) 	{
					List<Item> items = lettera.getItems();
					for (final Item item : items) {
						String lemma = item.getTitolo();
						if (!displayAll && !lemma.toLowerCase().startsWith(filter)){
								continue;
						}	
						final TextView tv = new TextView(mActivity); 
						tv.setText(lemma);
						tv.setTextSize(20);
						// The tag carries the item to the click listener.
						tv.setTag(item);
						tv.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								((View)mRlContainer.findViewById(R.id.ll_dictionary_elenco)).setVisibility(View.GONE);

								final Item selectedItem = (Item)v.getTag();
								((TextView)mRlContainer.findViewById(R.id.tv_dictionary_definente)).setText(selectedItem.getTitolo());
								
								// The description's BBCode is turned into HTML and wrapped in a
								// UTF-8 page whose style floats images left of the text.
								final String DE_CONTENT = "<html><head><meta charset=\"UTF-8\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><style type=\"text/css\">img { float: left; margin-right: 5px;}</style></head><body>"+
										StringUtil.parseBBCode(selectedItem.getDescrizione()) +
										"</body></html>";
								((WebView)mRlContainer.findViewById(R.id.wv_dictionary_dettaglio)).loadDataWithBaseURL(BASE_URL, DE_CONTENT, "text/html", null, null);
								
								ArrayList<Translation> translations = selectedItem.getTranslations();
								LinearLayout tr_list = (LinearLayout)mRlContainer.findViewById(R.id.ll_dictionary_traduzioni);
								// Cleared first so translations from the previous term do not pile
								// up.
								tr_list.removeAllViews();
								if (translations!=null){
									for (Translation translation : translations) {
										TextView tv_trans = new TextView(getActivity());
										// e.g. lang "en" with text "dog" shows "[EN] dog".
										tv_trans.setText("["+translation.getLang().toUpperCase()+"] "+translation.getText());
										tr_list.addView(tv_trans);
									}
								}
														
								String audio_path = selectedItem.getFile();
								if (audio_path != null && !"".equals(audio_path)){			
									
									// Same assets folder as BASE_URL, joined with the item's file
									// name.
									final File audio_file = new File(mVolume.getBasePath()+File.separator+mDictionary.getId()+File.separator+"assets"+File.separator+audio_path);
									final Button bt_audio = (Button)mRlContainer.findViewById(R.id.bt_audio);

									if (audio_file.exists()){
										Uri audio_uri = Uri.fromFile(audio_file);
										bt_audio.setVisibility(View.VISIBLE);
										
										// Only one player is kept; the old one is released and the
										// button re-enabled, since it stays disabled during
										// playback.
										if (mAudioPlayer != null) {
											mAudioPlayer.release();
											bt_audio.setEnabled(true);
										}
										// MediaPlayer.create returns a prepared player, or null if
										// the file cannot be opened.
										final MediaPlayer mp = MediaPlayer.create(getActivity(), audio_uri);
										mAudioPlayer = mp;
										if (mp == null) {
											// a file the platform can't play gets no audio button
											bt_audio.setVisibility(View.INVISIBLE);
										} else {
											mp.setOnCompletionListener(new OnCompletionListener() {
												@Override
												public void onCompletion(MediaPlayer player) {
													// The button is disabled while a clip plays and
													// enabled again when it ends.
													bt_audio.setEnabled(true);
												}
											});
										}
										
										bt_audio.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												// A click during playback does nothing; otherwise
												// the host's player is stopped first so two sounds
												// never overlap.
												if (!mp.isPlaying()){
													if (mCallback.isMediaPlayerPlaying()){
														mCallback.terminateMediaPlayer();
													}
													bt_audio.setEnabled(false);
													mp.start();
												}
											}
										});
									} else {
										bt_audio.setVisibility(View.INVISIBLE);
									}
								} else {
									((View)mRlContainer.findViewById(R.id.bt_audio)).setVisibility(View.INVISIBLE);
								}
								((View)mRlContainer.findViewById(R.id.ll_dictionary_dettaglio)).setVisibility(View.VISIBLE);
							}
						});
						elenco.addView(tv);
						View divider = new View(mActivity);
						// A 1-pixel grey line with 5 px vertical margins separates entries.
						divider.setBackgroundColor(getResources().getColor(R.color.grey_lighter));
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
						params.setMargins(0, 5, 0, 5);
						elenco.addView(divider, params);
					}

					// Marks the search done after the first matching letter, even when none of its
					// terms matched the full filter.
					if (!displayAll){
						found = true;
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(EXTRA_VOLUME_ID, mVolumeId);
		if (mPlusbookId!=null){
			outState.putString(EXTRA_PLUSBOOK_ID, mPlusbookId);
		}
		outState.putString(EXTRA_DICTIONARY_ID, mDictionaryId);
		super.onSaveInstanceState(outState);
	}

	/****************** downloader **********************/
	private boolean mDownloaderBound;
	/**
	 * Bound through the application context; the flag records that an unbind is owed.
	 */
	protected void doBindDownloaderService() {
		Context context = getActivity().getApplicationContext();
		// BIND_AUTO_CREATE starts the service if it is not running.
		context.bindService(new Intent(getActivity(), DictionaryDownloaderService.class), mDownloaderConnection, Context.BIND_AUTO_CREATE);
		mDownloaderBound = true;
	}

	/**
	 * The flag keeps unbindService to one call per bind.
	 */
	protected void doUnbindDownloaderService() {
		if (mDownloaderBound) {
			Context context = getActivity().getApplicationContext(); 
			context.unbindService(mDownloaderConnection);
			mDownloaderBound = false;
		}
	}

	@Override
	public void onDestroy() {
		// The audio player is released before the service is unbound.
		if (mAudioPlayer != null) {
			mAudioPlayer.release();
			mAudioPlayer = null;
		}
		doUnbindDownloaderService();
		super.onDestroy();
	}

	Messenger mService = null;
	/**
	 * Reply channel handed to the service in the register and unregister messages; its handler
	 * holds the fragment only weakly.
	 */
	final Messenger mMessenger = new Messenger(new DictionaryHandler(this));
	private ServiceConnection mDownloaderConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Wraps the binder so requests can be sent as messages.
			mService = new Messenger(service);
			try {
				// 1: subscribe to the service
				Message msg = Message.obtain(null, DictionaryDownloaderService.MSG_REGISTER_CLIENT);
				// Registering first tells the service where to send progress; any start request
				// made before binding is sent right after.
				msg.replyTo = mMessenger;
				mService.send(msg);
				if (mNeedDownload)
					sendMessage(DictionaryDownloaderService.MSG_START_DOWNLOAD);
			} catch (RemoteException e) {
				//no messaggi da handler
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			try {
				// Detach our existing connection.
				Message msg = Message.obtain(null, DictionaryDownloaderService.MSG_UNREGISTER_CLIENT);
				msg.replyTo = mMessenger;
				// Sent before mService is cleared, while the messenger can still be used.
				mService.send(msg);
			} catch (RemoteException e) {
				// There is nothing special we need to do if the service
				// has crashed.
			}
			// With mService null, start requests are deferred again until the next connection.
			mService = null;
		}
	};

	/**
	 * The volume's isbn, compared with the volumeId in service replies.
	 */
	private String getVolumeId(){
		return mVolume.getIsbn();
	}

	/** handler **/
	static class DictionaryHandler extends Handler {
		final static int MSG_BIG_DOWNLOAD = 1;
		final static int MSG_ATTACH_PROGRESSBAR = 2;

		final static int MSG_COVER_DOWNLOADED = 0;

		/**
		 * A pending message does not keep a destroyed fragment alive; once it is collected, get()
		 * returns null and the message is dropped.
		 */
		private final WeakReference<DictionaryFragment> mTarget;

		DictionaryHandler(DictionaryFragment fragment) {
			mTarget = new WeakReference<DictionaryFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			// Every handled reply carries volumeId and is ignored unless it equals the fragment's
			// volume isbn.
			DictionaryFragment target = mTarget.get();
			if (target == null){
				return;
			}

			Bundle bundle;
			String volumeId;
			switch (msg.what) {
			case DictionaryDownloaderService.MSG_END_DOWNLOAD: // download finished
				Log.d("BOOKTAB", "MSG_END_DOWNLOAD");
				bundle = msg.getData();
				volumeId = bundle.getString("volumeId");
				// The unit id is then checked against this fragment's dictionary by
				// onGlossaryDownloaded.
				if (volumeId.equals(target.getVolumeId())){		
					target.onGlossaryDownloaded(bundle.getString("unitId"));
				}
				break;
			case DictionaryDownloaderService.MSG_PROGRESS_DOWNLOAD: // download progress
				bundle = msg.getData();
				volumeId = bundle.getString("volumeId");
				if (volumeId.equals(target.getVolumeId())){
					int progress = bundle.getInt("progress");
					target.onDictionaryProgressDownload(progress, bundle.getString("unitId"));
				}
				break;
			case DictionaryDownloaderService.MSG_FAILED_DOWNLOAD: // download failed
				Log.d("BOOKTAB", "MSG_FAILED_DOWNLOAD");
				bundle = msg.getData();
				volumeId = bundle.getString("volumeId");
				if (volumeId.equals(target.getVolumeId())){
					String errorMessage = bundle.getString("errorMessage");
					String unitId = bundle.getString("unitId");
					target.onUnitFailedDownload(unitId, errorMessage);
				}
				break;

			default:
				Log.w("BOOKTAB","[GLOSSARIO] Unkown msg.what: "+ msg.what);
				super.handleMessage(msg);
			}

		}
	}

	/**
	 * The downloading flag is cleared for any unit, but only this fragment's own dictionary is
	 * reloaded and laid out.
	 */
	private void onGlossaryDownloaded(final String idUnit){
		setServiceIsDownloading(false);
		if (idUnit.equals(mDictionaryId)){
			loadGlossario();
			if (glossario != null ) {
				initLayout();
			} else {
				Toast.makeText(getActivity(), "Fallito caricamento glossario", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void onDictionaryProgressDownload(final int progress, final String idUnit){
		setServiceIsDownloading(true);
		// Progress for another unit still marks the service busy without touching the views.
		if (idUnit.equals(mDictionaryId)){
			// The bar appears with the first progress message, e.g. when the download started
			// before this view was built.
			if (!((View)mRlContainer.findViewById(R.id.progress_bar)).isShown())
				showProgressBar();
			((ProgressBar)mRlContainer.findViewById(R.id.progress_bar)).setProgress(progress);
		}
	}

	/**
	 * True from a progress message until an end or failure message; onPause reads it.
	 */
	private boolean isServicedownloading = false;
	
	private void setServiceIsDownloading(boolean flag){
		isServicedownloading = flag;
	}

	public boolean isServiceDownloading(){
		return isServicedownloading;
	}
	
	/**
	 * Restores the download prompt with its button and a retry text; the unit id and error message
	 * are not shown.
	 */
	private void onUnitFailedDownload(String idUnit, String errorMessage){
		setServiceIsDownloading(false);
		((View)mRlContainer.findViewById(R.id.ll_haveto_download_dictionary)).setVisibility(View.VISIBLE);
		((View)mRlContainer.findViewById(R.id.bt_download_dictionary)).setVisibility(View.VISIBLE);
		((View)mRlContainer.findViewById(R.id.progress_bar)).setVisibility(View.GONE);
		((TextView)mRlContainer.findViewById(R.id.tv_info_glossario)).setText("Il download del glossario non ha avuto buon fine. Riprova.");
	}

}
