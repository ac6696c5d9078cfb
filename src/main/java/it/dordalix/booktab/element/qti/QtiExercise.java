/*
 * Turns a QTI assessment item into an Android view tree and drives the checking of its answers.
 * getView walks the itemBody DOM with the recursive deepParse. deepParse places text, media and
 * interaction widgets in relative layouts using a running view-id counter and a break flag, and
 * tags each answer widget with its responseIdentifier. verifyResponse, resolveExercise and
 * resetExercise later find those widgets by tag and dispatch on the response-processing template
 * to color, fill or clear them. Hottext marks live as spans on one selectable TextView and are
 * saved to SharedPreferences; when a state target exists they are also queued to
 * StateQueueManager, and loadState restores them once the view is built.
 */
package it.dordalix.booktab.element.qti;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.element.DraggableElement;
import it.dordalix.booktab.element.LinkTarget;
import it.dordalix.booktab.element.QtiBaseTarget;
import it.dordalix.booktab.element.Sheet;
import it.dordalix.booktab.element.SheetExercise;
import it.dordalix.booktab.element.Target;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.Video;
import it.dordalix.booktab.exception.QtiException;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.fragments.AudioPlayerFragment;
import it.dordalix.booktab.fragments.VideoPlayerFragment;
import it.dordalix.booktab.interfaces.ExerciseInterface;
import it.dordalix.booktab.interfaces.ExerciseListener;
import it.dordalix.booktab.interfaces.QtiListener;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.view.FlowLayout;
import it.dordalix.booktab.util.HtmlUtil;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.xml.QtiParser;
import it.dordalix.booktab.xml.UnitParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Call order the shown code requires: setContext and setExerciseListener before init, because init
 * reads mContext and asks the listener for the Activity. The assessment item must be set before
 * getView. verify, resolv, reset and saveState act on views that getView created and that still
 * sit under ll_qti_main.
 */
public class QtiExercise implements ExerciseInterface {

	/**
	 * Template identifiers compared with ResponseProcessing.getTemplate(); they choose how
	 * verifyResponse, resolveExercise and resetExercise treat each interaction. Any other template
	 * value ends in a short "Impossibile valutare risposta" toast.
	 */
	private static final String RESPONSE_PROCESSING_MATCHCORRECT = "http://www.imsglobal.org/question/qti_v2p1/rptemplates/match_correct";
	private static final String RESPONSE_PROCESSING_CORRECTMULTIPLE = "http://www.ydp.eu/qti/rptemplates/match_correct_multiple";
	private static final String RESPONSE_PROCESSING_MAPRESPONSE = "http://www.imsglobal.org/question/qti_v2p1/rptemplates/map_response";

	/**
	 * Prompt text size in dp and the top and bottom margins around prompts, converted to pixels
	 * with mScale wherever they are used.
	 */
	private static final float PROMPT_FONT_SIZE = 18;
	private static final float PROMPT_TOP_MARGIN = 15;
	private static final float PROMPT_BOTTOM_MARGIN = 15;

	private Context mContext;
	/**
	 * Absolute folder of the unit's assets, set by init or setBasePath. Images, audio, video and
	 * HTML objects are resolved relative to it.
	 */
	private String mUnitBasePath;
	/**
	 * Container filled by deepParse. Every later lookup by tag or id (text fields, spinners,
	 * choice groups, hotspots, the hottext view) searches under it.
	 */
	private LinearLayout ll_qti_main;
	/**
	 * Root of the itemBody content. deepParse compares its node argument against it to recognise
	 * its top-level call.
	 */
	private Node mContent;
	private AssessmentItem assessmentItem;
	private String btbid;
	private Video mVideo;
	/**
	 * Offset added to a radio option's id to get the id of its inline feedback TextView, so the
	 * feedback for the checked option can be found from getCheckedRadioButtonId().
	 */
	private int Shift_textview = 777;
	/**
	 * Running view-id counter, restarted at 20200 by getView. Builders give a view the current
	 * value and then increment it, so positioning rules can reach the previous view through
	 * arithmetic on this field.
	 */
	private int mViewId;
	private Sheet mRight;
	private Sheet mLeft;
	private Sheet mBottom;
	private Sheet mTop;
	/**
	 * SheetExercise wrappers built in getView for the top and bottom sheets. reset, resolv, verify
	 * and saveState are forwarded to them only when they are non-null.
	 */
	private SheetExercise mBottom_exercise;
	private SheetExercise mTop_exercise;
	private Activity mActivity;
	/**
	 * Prefix of the SharedPreferences file name; the volume and unit ids are appended with '#'
	 * separators.
	 */
	public static final String PREFS_NAME = "QtiPrefs";
	private QtiListener mListener;
	private boolean sendPDF = false;
	/**
	 * Each forced* flag is set to true by its matching setter alongside the value it guards. The
	 * has* values default to true.
	 */
	private boolean forcedSolution = false;
	private boolean hasSolution = true;
	private boolean forcedReset = false;
	private boolean hasReset = true;
	private boolean forcedVerify = false;
	private boolean hasVerify = true;
	private AccountManager mAccountManager;
	/**
	 * Identifier of the remote state target. It comes from AppManager, or from mVirtualClassId
	 * when that is not empty. While it is null, no state is queued.
	 */
	private String mCurrentState = null;
	private String mUnitId;
	private String mVolumeId;
	/**
	 * Created in init only when mCurrentState is non-null. saveHottextState tests mCurrentState
	 * before using it.
	 */
	private StateQueueManager mStateQueueManager = null;
	/**
	 * An empty string selects the app's own current state in init; any other value is used as the
	 * state target directly.
	 */
	private String mVirtualClassId = "";
	private Unit mUnit;
	/**
	 * Set in init when a virtual class is in use and the account role is exactly "student".
	 */
	private boolean mReadOnly = false;

	private ExerciseListener mExerciseListener;
	/**
	 * Index into QtiExerciseStatus.exerciseStatus (NORMAL, SOLVED or VERIFIED). saveHottextState
	 * stores it as the status string, and loadHottextState reads that string back to replay a
	 * solve or a verify.
	 */
	private int exerciseStatusIndex = 0;
	/**
	 * Set by any user mark or edit and by reset, resolv or verify. saveHottextState only queues
	 * remote state once this is true.
	 */
	private boolean mHottextTouched = false;
	/**
	 * Item body cached by getView. During the build it also receives the associate interaction and
	 * the type-4 div that the hottext code reads later.
	 */
	private ItemBody mItemBody;
	/**
	 * Typefaces loaded in getView. Text nodes pick one according to mIsBold and mIsItalic.
	 */
	private Typeface mTypefaceKindBold;
	private Typeface mTypefaceKindBoldItalic;
	private Typeface mTypefaceKindItalic;
	private Typeface mTypefaceKindRegular;
	/**
	 * Display density, used to turn dp into pixels as value * mScale + 0.5f, truncated. Example:
	 * 10dp at density 1.5 gives 15.5, stored as 15px.
	 */
	private float mScale = 1.0f;
	/**
	 * Current text size in dp for text nodes. Headings swap it for their subtree and put the
	 * previous value back afterwards.
	 */
	private int mTextSize = 20;

	/**
	 * True when the next inline view should start below the previous one instead of to its right.
	 * It is set by br, img and object, and cleared by the inline view that consumes it and at the
	 * end of each paragraph.
	 */
	private boolean hasBreak = false;
	/**
	 * Formatting state for text nodes, set by b and headings (bold) and by i and em (italic)
	 * around their recursive walk.
	 */
	private boolean mIsBold = false;
	private boolean mIsItalic = false;

	/**
	 * Hottext kind: -1 until decided, 1 for plain highlighting, 3 when an associate interaction
	 * supplies colored choices, 4 for editable ranges inside a hottext_type4 div.
	 */
	private int mHottextInteractionType = -1;

	/**
	 * Set while a type-4 solution is on screen. It blocks new selections, repeated resolves and
	 * hottext verification until resetExercise clears it.
	 */
	private boolean mLockedUntilReset = false;

	/**
	 * Paragraph padding in dp; deepParse applies only the top and bottom values to each paragraph
	 * container.
	 */
	private static final float P_LEFT_PADDING = 15;
	private static final float P_RIGHT_PADDING = 15;
	private static final float P_TOP_PADDING = 7;
	private static final float P_BOTTOM_PADDING = 7;
	private static final float TEXT_FONT_SIZE = 20;
	private static final float FEEDBACK_INLINE_FONT_SIZE = 16;
	/**
	 * Heading sizes in dp; deepParse uses the same numbers as literals for h1 to h5.
	 */
	private static final float H1_FONT_SIZE = 40;
	private static final float H2_FONT_SIZE = 32;
	private static final float H3_FONT_SIZE = 28;
	private static final float H4_FONT_SIZE = 24;
	private static final float H5_FONT_SIZE = 20;

	/**
	 * True only while the top-level deepParse restores saved state, so deferred hottext resolve
	 * and verify wait 2000ms instead of 300ms.
	 */
	private boolean mLoading = false;

	/**
	 * The listener is told state 0 at the start of every verifyResponse.
	 */
	public void setQtiListener(QtiListener listener) {
		mListener = listener;
	}

	@Override
	public void setExerciseListener(ExerciseListener exerciseListener) {
		mExerciseListener = exerciseListener;
	}

	public AssessmentItem getAssessmentItem() {
		return assessmentItem;
	}

	public void setAssessmentItem(AssessmentItem assessmentItem) {
		this.assessmentItem = assessmentItem;
	}

	public String getBtbid() {
		return btbid;
	}

	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}

	public Sheet getTop() {
		return mTop;
	}

	public void setTop(Sheet top) {
		this.mTop = top;
	}

	public Sheet getBottom() {
		return mBottom;
	}

	public void setBottom(Sheet bottom) {
		this.mBottom = bottom;
	}

	public Sheet getRight() {
		return mRight;
	}

	public void setRight(Sheet right) {
		this.mRight = right;
	}

	public Sheet getLeft() {
		return mLeft;
	}

	public void setLeft(Sheet left) {
		this.mLeft = left;
	}

	/**
	 * context must be an Activity or the cast throws. The density read here is read again in
	 * getView.
	 */
	@Override
	public void setContext(Context context) {
		mContext = context;
		mActivity = (Activity) context;
		mScale = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Prepares everything except views. It loads the Unit, builds the unit folder as <local asset
	 * path>/<btbid>/<arg1>, chooses the state target and hands link's DOM node to QtiParser
	 * together with this exercise. page, numPagesExe and pos are not read. link must be a
	 * QtiBaseTarget or the cast throws. A missing file or a QtiException is only printed, so the
	 * caller is not told that parsing failed.
	 */
	@Override
	public void init(String btbid, String arg1, int page, int numPagesExe, int pos, LinkTarget link) {

		mVolumeId = btbid;
		mUnitId = arg1;

		UnitParser unitParser = new UnitParser(mContext, btbid, arg1);
		mUnit = unitParser.getUnit();

		mUnitBasePath = ((BooktabApplication) mContext.getApplicationContext())
			.getLocalAssetPath().getAbsolutePath()
			+ File.separator + btbid + File.separator + arg1;

		// Replaces the Activity taken from setContext with the one the listener supplies; with no
		// listener set this throws NullPointerException, so setExerciseListener has to come first.
		mActivity = mExerciseListener.getActivity();
		mAccountManager = new AccountManager(mContext);
		new VolumeManager(mContext);
		// With no virtual class, the app's current state is used. Otherwise the virtual class id
		// becomes the state target, and a "student" account becomes read-only.
		if (mVirtualClassId.equals("")) {
			AppManager appManager = new AppManager(
				(BooktabApplication) mActivity.getApplication());
			mCurrentState = appManager.getCurrentState();
		} else {
			mCurrentState = mVirtualClassId;
			if (mAccountManager.getAccount().getRole().equals("student"))
				mReadOnly = true;
		}
		// The queue manager exists only when there is somewhere to send state.
		if (mCurrentState != null) {
			mStateQueueManager = new StateQueueManager(mContext);
		}
		try {
			QtiParser.parse(mUnit, mUnitBasePath, mContext, ((QtiBaseTarget) link).getNode(), this);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (QtiException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void init(String arg0, String arg1, String arg2, String arg3, String arg4) {

	}

	/**
	 * Builds the complete view: inflates qti_exercise, optionally places a SheetExercise above and
	 * below, and fills ll_qti_cnt through deepParse, whose top-level call also restores saved
	 * hottext state. Returns null when the item has no itemBody, so callers must handle that. Each
	 * call restarts the view-id counter at 20200.
	 */
	@Override
	public View getView(ViewGroup container) {
		Log.d("BOOKTAB", "QTIExercise getView");
		mViewId = 20200;
		mScale = mContext.getResources().getDisplayMetrics().density;

		// The typefaces must exist before deepParse runs, because every text node chooses one of
		// them.
		mTypefaceKindRegular = Typeface.createFromAsset(mContext.getAssets(), String.format("fonts/%s", "Kind10-Regular.ttf"));
		mTypefaceKindBold = Typeface.createFromAsset(mContext.getAssets(), String.format("fonts/%s", "Kind10-Bold.ttf"));
		mTypefaceKindBoldItalic = Typeface.createFromAsset(mContext.getAssets(), String.format("fonts/%s", "Kind10-BoldItalic.ttf"));
		mTypefaceKindItalic = Typeface.createFromAsset(mContext.getAssets(), String.format("fonts/%s", "Kind10-Italic.ttf"));

		// Cached for the hottext code, which reads the associate interaction and the type-4 div
		// from it after the build.
		mItemBody = assessmentItem.getItemBody();
		if (mItemBody == null) {
			Log.e("BOOKTAB", "assessmentItem non ha itembody");
			return null;
		}
		mContent = mItemBody.getContent();

		LayoutInflater inflater = LayoutInflater.from(mContext);
		LinearLayout outer_lay = (LinearLayout) inflater.inflate(R.layout.qti_exercise, container, false);

		// The top sheet is an independent exercise initialised with -1 for page, page count and
		// position. It shares this exercise's listener and is added before the item body.
		if (mTop != null) {
			RelativeLayout rl_top = (RelativeLayout) outer_lay.findViewById(R.id.rl_qti_top);
			mTop_exercise = new SheetExercise();
			mTop_exercise.setContext(mContext);
			mTop_exercise.setExerciseListener(mExerciseListener);
			mTop_exercise.init(mVolumeId, mUnitId, -1, -1, -1, mTop);
			LinearLayout.LayoutParams top_lay_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rl_top.addView(mTop_exercise.getView(rl_top), top_lay_params);
			rl_top.setVisibility(View.VISIBLE);
		}

		ll_qti_main = (LinearLayout) outer_lay.findViewById(R.id.ll_qti_cnt);

		// The body is parsed after the top sheet and before the bottom sheet. deepParse's
		// top-level call ends by restoring hottext state, so the hottext view already exists when
		// that happens.
		deepParse(mContent, ll_qti_main);

		if (mBottom != null) {
			RelativeLayout rl_bottom = (RelativeLayout) outer_lay.findViewById(R.id.rl_qti_bottom);
			mBottom_exercise = new SheetExercise();
			mBottom_exercise.setContext(mContext);
			mBottom_exercise.setExerciseListener(mExerciseListener);
			mBottom_exercise.init(mVolumeId, mUnitId, -1, -1, -1, mBottom);
			LinearLayout.LayoutParams bottom_lay_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rl_bottom.addView(mBottom_exercise.getView(rl_bottom), bottom_lay_params);
			rl_bottom.setVisibility(View.VISIBLE);
		}

		return outer_lay;
	}

	/**
	 * Appends a header row to ll_qti_main: a bold identifier box with weight 0, then the title,
	 * whose zero width and weight 1 make it take the remaining space. Only
	 * resetdragDropInteractionDordalixMapRespose calls it, so this row appears after a drag-drop
	 * rebuild but not on first display.
	 */
	private void setAssessmentItemHeader() {
		LinearLayout ll_assessmentItem = new LinearLayout(mContext);
		ll_assessmentItem.setOrientation(LinearLayout.HORIZONTAL);
		TextView tv_identifier = new TextView(mContext);
		tv_identifier.setTypeface(mTypefaceKindBold);
		tv_identifier.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
		tv_identifier.setBackgroundResource(R.drawable.qti_assessmentitem_identifier);
		tv_identifier.setText("bla bla 1" + assessmentItem.getIdentifier());
		tv_identifier.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 0;
		ll_assessmentItem.addView(tv_identifier, params);
		TextView tv_title = new TextView(mContext);
		tv_title.setTypeface(mTypefaceKindBold);
		tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		tv_title.setText(assessmentItem.getTitle());
		params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (10 * mScale + 0.5f);
		params.weight = 1;
		ll_assessmentItem.addView(tv_title, params);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

		params.topMargin = (int) (10 * mScale + 0.5f);
		params.bottomMargin = (int) (10 * mScale + 0.5f);
		ll_qti_main.addView(ll_assessmentItem, params);

	}

	/**
	 * Removes the player fragments that addVideo and addAudio registered under the tags
	 * "videoplayer" and "audioplayer", if the fragment manager still holds them.
	 */
	public void releaseView() {
		FragmentManager fm = ((Activity) mContext).getFragmentManager();
		VideoPlayerFragment videoFragment = (VideoPlayerFragment) fm
			.findFragmentByTag("videoplayer");
		if (videoFragment != null) {
			fm.beginTransaction().remove(videoFragment).commit();
		}
		AudioPlayerFragment audioFragment = (AudioPlayerFragment) fm
			.findFragmentByTag("audioplayer");
		if (audioFragment != null)
			fm.beginTransaction().remove(audioFragment).commit();
	}

	public Video getVideo() {
		return mVideo;
	}

	/**
	 * Recursive renderer for itemBody markup. Element children are dispatched by exact tag name to
	 * builders or handled inline (paragraphs, headings, emphasis, breaks, quotes, images); text
	 * children become TextViews. Formatting travels through fields, not parameters: mTextSize,
	 * mIsBold and mIsItalic are set before recursing and reset after. hasBreak tells the next
	 * inline view whether to go below or to the right of the previous one. Any builder that
	 * assigns an id must increment mViewId, because later rules compute neighbour ids from it.
	 */
	private void deepParse(Node node, ViewGroup layout) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = child.getNodeName();

				// dragDropInteraction goes to the builder that produces a sentence with slot words
				// plus draggable chips. graphicOrderInteraction reuses the hotspot builder with
				// the flag set.
				if (nodeName.equals("textEntryInteraction")) {
					addTextEntryInteraction(child, layout);
				} else if (nodeName.equals("inlineChoiceInteraction")) {
					addInlineChoiceInteraction(child, layout);
				} else if (nodeName.equals("choiceInteraction")) {
					addChoiceInteraction(child, layout);
				} else if (nodeName.equals("hotspotInteraction")) {
					addhotspotInteraction(child, layout, false);
				} else if (nodeName.equals("graphicOrderInteraction")) {
					addhotspotInteraction(child, layout, true);
				} else if (nodeName.equals("dragDropInteraction")) {
					adddragdropDordalixInteraction(child, layout);
				} else if (nodeName.equals("dragdropDordalixInteraction")) {
					// non gestito
				} else if (nodeName.equals("rubricBlock")) {
					// layout ricevente per ottenere un child identifier
					RelativeLayout tmp_rl = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.qti_rubric_block_consegna, layout,
																								   false);
					// The rubric container takes an id from the counter so following siblings can
					// position against it; parseRubricBlock then adds the rendered text inside it.
					tmp_rl.setId(mViewId);
					mViewId++;
					layout.addView(tmp_rl);
					parseRubricBlock(child, tmp_rl);
				} else if (nodeName.equals("hottextInteraction")) {
					addHottextInteraction(child, layout);
				} else if (nodeName.equals("associateInteraction")) {
					// associateInteraction produces no view. It is parsed and stored on the item
					// body so the hottext menu can offer its choices and
					// checkHottetInteractionType can detect type 3. loadState runs only after the
					// whole walk, so this element may appear before or after the hottext.
					AssociateInteraction associateInteraction = new AssociateInteraction();
					associateInteraction.populateAssociateInteraction(child);
					mItemBody.setAssociateInteraction(associateInteraction);
				} else if (nodeName.equals("p")) {
					// Each paragraph becomes its own RelativeLayout with 7dp top and bottom
					// padding. Its first child therefore gets no positioning rule and starts at
					// the top left.
					RelativeLayout tmp_rl = new RelativeLayout(mContext);
					tmp_rl.setPadding(0, (int) (P_TOP_PADDING * mScale + 0.5f), 0, (int) (P_BOTTOM_PADDING * mScale + 0.5f));
					tmp_rl.setId(mViewId);
					mViewId++;
					layout.addView(tmp_rl);
					deepParse(child, tmp_rl);
					// Clearing hasBreak after the paragraph stops a break still pending at its end
					// from moving the next inline view in the outer layout.
					hasBreak = false;
				} else if (nodeName.equals("h1")) {
					// Headings render their text through the same walk, larger and in bold. The
					// size is saved and restored, while mIsBold is cleared to false afterwards.
					mIsBold = true;
					int textSize = mTextSize;
					mTextSize = 40;
					deepParse(child, layout);
					mTextSize = textSize;
					mIsBold = false;
				} else if (nodeName.equals("h2")) {
					mIsBold = true;
					int textSize = mTextSize;
					mTextSize = 32;
					deepParse(child, layout);
					mTextSize = textSize;
					mIsBold = false;
				} else if (nodeName.equals("h3")) {
					mIsBold = true;
					int textSize = mTextSize;
					mTextSize = 28;
					deepParse(child, layout);
					mTextSize = textSize;
					mIsBold = false;
				} else if (nodeName.equals("h4")) {
					mIsBold = true;
					int textSize = mTextSize;
					mTextSize = 24;
					deepParse(child, layout);
					mTextSize = textSize;
					mIsBold = false;
				} else if (nodeName.equals("h5")) {
					mIsBold = true;
					int textSize = mTextSize;
					mTextSize = 20;
					deepParse(child, layout);
					mTextSize = textSize;
					mIsBold = false;
				} else if (nodeName.equals("b")) {
					mIsBold = true;
					deepParse(child, layout);
					mIsBold = false;
				} else if (nodeName.equals("i") || nodeName.equals("em")) {
					mIsItalic = true;
					try {
						deepParse(child, layout);
					} catch (Throwable th) {
						throw th;
					}
					mIsItalic = false;
				} else if (nodeName.equals("object")) {
					parseObject(child, layout);
				} else if (nodeName.equals("br")) {
					// A first <br> only sets hasBreak, so the next inline view wraps below. A
					// second consecutive <br> finds hasBreak still true and inserts an empty 20dp
					// view, giving a blank line. Example: text (id 20210), br, br, text. The
					// spacer gets 20211 and sits below 20210, and the next text gets 20212 and
					// sits below 20211.
					if (hasBreak) {
						View v = new View(mContext);
						v.setId(mViewId);
						mViewId++;
						RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (20 * mScale
							+ 0.5f));
						// After the increment, mViewId - 1 is this view's own id, so (mViewId - 1)
						// - 1 is the id handed out just before it. The same expression appears in
						// every builder below.
						p.addRule(RelativeLayout.BELOW, (mViewId - 1) - 1);
						layout.addView(v, p);
					}
					hasBreak = true;
				} else if (nodeName.equals("blockquote")) {
					// A blockquote is a vertical LinearLayout indented 20dp. Its children stack
					// vertically, and RelativeLayout rules given to them have no effect.
					LinearLayout ll = new LinearLayout(mContext);
					ll.setId(mViewId);
					mViewId++;
					ll.setOrientation(LinearLayout.VERTICAL);
					ll.setPadding((int) (20 * mScale + 0.5f), 0, 0, 0);
					layout.addView(ll);
					deepParse(child, ll);
				} else if (nodeName.equals("img")) {
					// The image is decoded from the unit folder. An img without src only logs an
					// error and consumes no id.
					NamedNodeMap map = child.getAttributes();
					Node src = map.getNamedItem("src");
					if (src != null) {
						String filename = src.getNodeValue();
						ImageView iv_image = new ImageView(mContext);
						iv_image.setId(mViewId);
						mViewId++;
						iv_image.setImageBitmap(ImageUtil.getBitmapFromFile(mUnitBasePath + File.separator + filename));
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						// After a break the image goes below the previous view; otherwise it sits
						// to its right with tops aligned. The break is not consumed here.
						if (hasBreak) {
							params.addRule(RelativeLayout.BELOW, (mViewId - 1) - 1);
						} else {
							params.addRule(RelativeLayout.RIGHT_OF, (mViewId - 1) - 1);
							params.addRule(RelativeLayout.ALIGN_TOP, (mViewId - 1) - 1);
						}
						layout.addView(iv_image, params);
						// The image always leaves hasBreak set, so whatever follows starts on a
						// new row.
						hasBreak = true;
					} else
						Log.e("BOOKTAB", "img src NON settato!");
				} else {
					Log.w("BOOKTAB", "Nodo " + nodeName + " non gestito");
				}
			} else if (child.getNodeType() == Node.TEXT_NODE) {
				// Text nodes are normalised first. CR and LF are removed, and runs of spaces
				// shrink by repeated double-space replacement; each pass roughly halves a run, so
				// eight spaces become four, two, then one after three passes. The 20-pass cap only
				// guards the loop. Text that is only whitespace produces no view.
				String content = child.getNodeValue();
				content = content.replaceAll("[\n\r]", "");
				int count = 0;
				while (content.indexOf("  ") >= 0) {
					content = content.replaceAll("  ", " ");
					count++;
					if (count > 20) {
						Log.e("BOOKTAB", "ERRRORE LOOP RIMOZIONE SPAZI!!!!!");
						break;
					}
				}
				if (!content.trim().equals("")) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					TextView tv = new TextView(mContext);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
					// Bold and italic together use the bold-italic face; neither flag set means
					// regular.
					if (mIsBold) {
						if (mIsItalic)
							tv.setTypeface(mTypefaceKindBoldItalic);
						else
							tv.setTypeface(mTypefaceKindBold);
					} else if (mIsItalic)
						tv.setTypeface(mTypefaceKindItalic);
					else
						tv.setTypeface(mTypefaceKindRegular);

					tv.setId(mViewId);
					mViewId++;
					tv.setText(content);
					// The first view in a container gets no rule and sits at its top left. Later
					// views go below the previous id after a break, consuming it, or to its right
					// with tops aligned. The rules take effect only when the parent is a
					// RelativeLayout.
					boolean childrenFlag = false;
					if (layout instanceof RelativeLayout) {
						if (((RelativeLayout) layout).getChildCount() > 0)
							childrenFlag = true;
					} else if (layout instanceof LinearLayout) {
						if (((LinearLayout) layout).getChildCount() > 0)
							childrenFlag = true;
					}
					if (childrenFlag) {
						if (hasBreak) {
							params.addRule(RelativeLayout.BELOW, (mViewId - 1) - 1);
							hasBreak = false;
						} else {
							params.addRule(RelativeLayout.RIGHT_OF, (mViewId - 1) - 1);
							params.addRule(RelativeLayout.ALIGN_TOP, (mViewId - 1) - 1);
						}
					}
					layout.addView(tv, params);
				}
			}

		}

		// This runs at the end of the top-level deepParse call only, not the recursive ones for
		// nested elements. mLoading is true meanwhile, so delayed hottext work uses the longer delay.
		mLoading = true;
		if (node == mContent)
			loadState();
		mLoading = false;
	}

	/**
	 * Runs after the top-level walk has created every view, because it finds the hottext TextView
	 * by id. Only items that contain a hottextInteraction are affected. The hottext type is
	 * decided first because loadHottextState reads saved ranges differently for types 3 and 4.
	 */
	private void loadState() {
		Element root = (Element) assessmentItem.getItemBody().getContent();
		if (root == null)
			return;
		NodeList nl = root.getElementsByTagName("hottextInteraction");
		if (nl != null && nl.getLength() > 0) {
			checkHottetInteractionType();
			loadHottextState();
		}
	}

	/**
	 * Renders a rubric block as one TextView of spans built by HtmlUtil. The size comes from the
	 * qti_rubric_bloc_fontsize dimension in pixels and the color from blue_for_qti_testo. The
	 * TextView is added to the rubric container with no positioning rule.
	 */
	private void parseRubricBlock(Node node, ViewGroup layout) {
		TextView tv = new TextView(mContext);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.qti_rubric_bloc_fontsize));
		tv.setTypeface(mTypefaceKindBoldItalic, Typeface.BOLD_ITALIC);
		tv.setTypeface(mTypefaceKindBold, Typeface.BOLD);
		tv.setTypeface(mTypefaceKindItalic, Typeface.ITALIC);
		tv.setTypeface(mTypefaceKindRegular, Typeface.NORMAL);
		tv.setTextColor(mContext.getResources().getColor(R.color.blue_for_qti_testo));
		HtmlUtil htmlUtil = new HtmlUtil();
		// The handler claims <p> elements and renders their children into the same builder,
		// returning true so HtmlUtil applies no handling of its own. Every other tag returns false
		// and is left to HtmlUtil.
		htmlUtil.setTagHandler(new HtmlUtil.TagHandler() {
			@Override
			public boolean handleTag(SpannableStringBuilder out, Node node, HtmlUtil htmlUtil) {
				if (node.getNodeName().equals("p")) {
					htmlUtil.deepParse(out, node);
					return true;
				}
				return false;
			}
		});
		SpannableStringBuilder span = htmlUtil.getSpan(node);
		// A bold span over the whole text makes the rubric bold whatever the markup inside it
		// says.
		span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		tv.setText(span);
		layout.addView(tv);
	}

	/**
	 * Adds a VideoPlayerFragment inside a container sized width × height dp. Only the URI is kept
	 * in mVideo, which getVideo exposes.
	 */
	private void addVideo(ViewGroup layout, int width, int height, String uri) {
		mVideo = new Video();
		mVideo.setUri(uri);

		RelativeLayout video_layout = new RelativeLayout(mContext);
		// The container takes mViewId without incrementing it, because the fragment transaction
		// below needs the same id; the counter advances only at the end. Its BELOW rule therefore
		// targets mViewId - 1, the id handed out just before it.
		video_layout.setId(mViewId);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (width * mScale + 0.5f), (int) (height * mScale + 0.5f));
		boolean childrenFlag = false;
		if (layout instanceof RelativeLayout) {
			childrenFlag = true;
			if (childrenFlag) {
				params.addRule(RelativeLayout.BELOW, mViewId - 1);
			}
		}

		layout.addView(video_layout, params);

		FragmentManager fm = ((Activity) mContext).getFragmentManager();
		VideoPlayerFragment videoFragment = new VideoPlayerFragment();
		// The "videoplayer" tag is what releaseView looks for. commit() is asynchronous, so the
		// player appears after this method returns.
		fm.beginTransaction().add(mViewId, videoFragment, "videoplayer")
			.commit();

		mViewId++;
	}

	/**
	 * Wraps the decoded bitmap in a RelativeLayout sized width × height dp and tagged with the
	 * file name. The wrapper takes the next id and, inside a RelativeLayout parent, sits below the
	 * view numbered before it; hasBreak is neither read nor cleared here.
	 */
	private void addImage(ViewGroup layout, int width, int height, String filename) {
		ImageView iv_image = new ImageView(mContext);
		iv_image.setImageBitmap(ImageUtil.getBitmapFromFile(mUnitBasePath + File.separator + filename));
		RelativeLayout rl_image = new RelativeLayout(mContext);
		rl_image.setTag(filename);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (width * mScale + 0.5f), (int) (height * mScale + 0.5f));
		rl_image.addView(iv_image, params);
		rl_image.setId(mViewId);
		mViewId++;
		RelativeLayout.LayoutParams outerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (layout instanceof RelativeLayout) {
			outerParams.addRule(RelativeLayout.BELOW, (mViewId - 1) - 1);
		}
		layout.addView(rl_image, outerParams);

	}

	/**
	 * Shows an AudioPlayerFragment for a file in the unit folder, or an italic "Audio file non
	 * presente" notice when the file does not exist. The notice takes no id and no positioning
	 * rule.
	 */
	private void addAudio(ViewGroup layout, String filename) {
		String audioAbsFilename = mUnitBasePath + File.separator + filename;
		File audioFile = new File(audioAbsFilename);
		if (!audioFile.exists()) {
			Log.w("BOOKTAB", "Audio file non presente!");
			TextView tv = new TextView(mContext);
			tv.setTypeface(null, Typeface.ITALIC);
			tv.setText("Audio file non presente");
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
			int p = (int) (10 * mScale + 0.5f);
			tv.setPadding(p, p, p, p);
			layout.addView(tv, params);

		} else {
			RelativeLayout audio_layout = new RelativeLayout(mContext);
			audio_layout.setId(mViewId);
			// The player container is 400dp wide and wraps its height. Like addVideo, it holds
			// mViewId until the fragment has been added into it, then increments.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (400 * mScale + 0.5f), RelativeLayout.LayoutParams.WRAP_CONTENT);
			boolean childrenFlag = false;
			if (layout instanceof RelativeLayout) {
				childrenFlag = true;
			}
			if (childrenFlag) {
				params.addRule(RelativeLayout.BELOW, mViewId - 1);
			}
			layout.addView(audio_layout, params);

			FragmentManager fm = ((Activity) mContext).getFragmentManager();
			AudioPlayerFragment audioFragment = new AudioPlayerFragment();
			audioFragment.setAudioUri(audioAbsFilename, false, mVolumeId, "qti-btbid");
			// The "audioplayer" tag lets releaseView find and remove this fragment.
			fm.beginTransaction().add(mViewId, audioFragment, "audioplayer")
				.commit();

			mViewId++;
		}
	}

	/*
	 * <object data="assets/brunonotte.jpg" type="image/jpeg" width="400" height="365"> </object>
	 */
	private void parseObject(Node node, ViewGroup layout) {
		// Renders an <object> by the major part of its MIME type: video, audio, text/html (as a
		// WebView) or image. Other types are logged and skipped. Objects without type or data are
		// skipped before any field changes. width and height are integers in dp, and a missing or
		// 0 value becomes WRAP_CONTENT. A non-numeric value throws NumberFormatException out of
		// the walk.
		NamedNodeMap attrs = node.getAttributes();

		Node itemNode = attrs.getNamedItem("type");
		String type = null;
		if (itemNode != null)
			type = itemNode.getNodeValue();
		if (type == null) {
			Log.e("BOOKTAB", "Object senza type, skippo");
			return;
		}
		String data = null;
		itemNode = attrs.getNamedItem("data");
		if (itemNode != null)
			data = itemNode.getNodeValue();
		if (data == null) {
			Log.e("BOOKTAB", "Object senza data, skippo");
			return;
		}
		int width = 0;
		int height = 0;

		// Any object with type and data sets hasBreak, even when its type is then skipped, so the
		// next inline view starts below.
		hasBreak = true;
		itemNode = attrs.getNamedItem("width");
		if (itemNode != null)
			width = Integer.parseInt(itemNode.getNodeValue().trim());
		itemNode = attrs.getNamedItem("height");
		if (itemNode != null)
			height = Integer.parseInt(itemNode.getNodeValue().trim());

		if (width == 0) {
			width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		}
		if (height == 0) {
			height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		}
		// Example: "image/jpeg" splits into "image" and "jpeg" and goes to addImage. Only the text
		// branch looks at the subtype.
		String[] typearr = type.split("/");
		if (typearr[0].equals("video")) {

			addVideo(layout, width, height, data);

		} else if (typearr[0].equals("audio")) {

			addAudio(layout, data);

		} else if (typearr[0].equals("text")) {

			if (typearr[1].equals("html")) {
				// HTML objects load from the unit folder through a file: URL with JavaScript
				// enabled and a default WebChromeClient. The WebView takes the next id and sits
				// below the view numbered before it.
				WebView ob_tmp = new WebView(mContext);
				ob_tmp.setWebChromeClient(new WebChromeClient());
				ob_tmp.getSettings().setJavaScriptEnabled(true);
				ob_tmp.loadUrl("file://" + mUnitBasePath + File.separator + data);
				ob_tmp.setId(mViewId);
				mViewId++;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (width * mScale + 0.5f), (int) (height * mScale + 0.5f));

				if (layout instanceof RelativeLayout) {
					params.addRule(RelativeLayout.BELOW, (mViewId - 1) - 1);
				}
				layout.addView(ob_tmp, params);

			} else
				Log.w("BOOKTAB", "Object type " + type + " non gestito, skippo");
		} else if (typearr[0].equals("image")) {

			addImage(layout, width, height, data);

		} else
			Log.w("BOOKTAB", "Object type " + type + " non gestito, skippo");
	}

	/**
	 * Replaces the folder computed in init. Media, images and HTML objects resolved afterwards use
	 * the new path.
	 */
	public void setBasePath(String basePath) {
		mUnitBasePath = basePath;
	}

	/*
	 * <textEntryInteraction responseIdentifier="RESPONSE" expectedLength="30">  <responseIf> 	<not>
	 * 		<match>         <variable identifier="RESPONSE" />         <correct identifier="RESPONSE" />
	 *         </match>     </not>     <sequence>         <setOutcomeValue identifier="FEEDBACK">
	 * 			<baseValue baseType="identifier"> textEntryIncorrect </baseValue>         </setOutcomeValue>
	 * 	<setOutcomeValue identifier="SCORE">           <baseValue baseType="integer">0</baseValue>
	 * 		</setOutcomeValue>     </sequence>   </responseIf>   <responseElse>     <sequence>         <
	 * 		setOutcomeValue identifier="FEEDBACK">           <baseValue baseType="identifier">
	 * 			textEntryCorrect</baseValue>         </setOutcomeValue>         <setOutcomeValue
	 * 				identifier="SCORE">           <baseValue baseType="integer">1</baseValue>
	 * 					</setOutcomeValue>     </sequence>   </responseElse> </responseCondition>
	 */

	private void addTextEntryInteraction(Node node, ViewGroup wholeLayout) {
		// Adds a single-line EditText for a free-text answer. Its view tag is the
		// responseIdentifier, which is how verify, reset and resolve find it again with
		// findViewWithTag; without that attribute the field is never checked. Placement follows
		// the same break and right-of rules as text, and a pending break is consumed.
		final EditText et = new EditText(mContext);
		et.setId(mViewId);
		et.setSingleLine();
		// Any edit turns the text back to black, clearing the green or red that
		// verifyTextEntryInteraction painted. Reset and resolve go through setText, so they clear
		// it too.
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				et.setTextColor(mContext.getResources().getColor(android.R.color.black));
			}
		});

		// The id is consumed before the rules below, which point at the view numbered before this
		// field.
		mViewId++;
		NamedNodeMap attrs = node.getAttributes();
		Node itemNode = attrs.getNamedItem("responseIdentifier");
		if (itemNode != null)
			et.setTag(itemNode.getNodeValue());

		itemNode = attrs.getNamedItem("expectedLength");
		// Width in dp is expectedLength × 15, or 100 when the attribute is missing or not numeric.
		// Example: expectedLength="30" gives 450dp, which is 900px at density 2.0.
		int expectedLength = 100;
		if (itemNode != null) {
			String expectedLengthValue = itemNode.getNodeValue();
			try {
				expectedLength = (Integer.parseInt(expectedLengthValue)) * 15;
			} catch (NumberFormatException e) {
				Log.e("BOOKTAB", "expectedLength non numerico: " + expectedLengthValue);
			}
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			(int) (expectedLength * mScale + 0.5f), RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (hasBreak) {
			params.addRule(RelativeLayout.BELOW, (mViewId - 1) - 1);
			hasBreak = false;
		} else {
			params.addRule(RelativeLayout.RIGHT_OF, (mViewId - 1) - 1);
			params.addRule(RelativeLayout.ALIGN_TOP, (mViewId - 1) - 1);
		}

		wholeLayout.addView(et, params);

	}

	/*
	 * <choiceInteraction responseIdentifier="RESPONSE" maxChoices="1">   <prompt>Which of the following best
	 * represents the meaning of the word marked in <b>bold</b> in quote?</prompt>   <simpleChoice
	 * identifier="ChoiceA">No-hoper</simpleChoice>      <responseIf>         <match>   <variable
	 * identifier="RESPONSE" />   <baseValue baseType="identifier">ChoiceA</baseValue> </match>
	 * 			<setOutcomeValue identifier="SCORE">      <baseValue baseType="integer">1</baseValue>
	 * 			  </setOutcomeValue>       </responseIf>  </responseBlock> html per ora non supportato
	 * <simpleChoice identifier="ChoiceB">Noble savage</simpleChoice>  <responseIf>         <match>   <variable
	 * identifier="RESPONSE" />   <baseValue baseType="identifier">ChoiceB</baseValue> </match>
	 * 			 </responseIf>   </responseBlock> html per ora non supportato <simpleChoice
	 * identifier="ChoiceC">Slave</simpleChoice>  <responseIf>         <match>   <variable
	 * identifier="RESPONSE" />   <baseValue baseType="identifier">ChoiceC</baseValue> </match>
	 * 			 </responseIf>   </responseBlock> html per ora non supportato <simpleChoice
	 * identifier="ChoiceD">Faithful servant</simpleChoice>      <responseIf>         <match>   <variable
	 * identifier="RESPONSE" />   <baseValue baseType="identifier">ChoiceD</baseValue> </match>
	 * 			 </responseIf>   </responseBlock> html per ora non supportato           </choiceInteraction>
	 */

	private void addChoiceInteraction(Node node, ViewGroup layout) {

		// Builds a vertical block with the prompts followed by the options. maxChoices equal to 1
		// gives a RadioGroup of RadioButtons; any other value, or no attribute, gives a
		// LinearLayout of CheckBoxes. The options container carries the responseIdentifier as its
		// tag. The other choice methods branch on whether that tag leads to a RadioGroup or a
		// LinearLayout.
		LinearLayout ll_tmp = new LinearLayout(mContext);
		ll_tmp.setId(mViewId);
		mViewId++;

		ll_tmp.setOrientation(LinearLayout.VERTICAL);

		LinearLayout simpleChoices_layout = null;

		NamedNodeMap attrs = node.getAttributes();
		Node itemNode = attrs.getNamedItem("maxChoices");
		boolean isRadio = false;
		if (itemNode != null) {
			isRadio = (Integer.parseInt(itemNode.getNodeValue().trim()) == 1);
		}

		String responseIdentifier = null;
		itemNode = attrs.getNamedItem("responseIdentifier");
		if (itemNode != null)
			responseIdentifier = itemNode.getNodeValue();
		RadioGroup rg_options = null;
		if (isRadio) {
			rg_options = new RadioGroup(mContext);
			// The RadioGroup gets a fixed resource id, so every radio choice interaction in the
			// item has the same one. Lookups therefore use the tag.
			rg_options.setId(R.id.qti_simple_choice);
			// TAG
			if (responseIdentifier != null)
				rg_options.setTag(responseIdentifier);
		} else {
			simpleChoices_layout = new LinearLayout(mContext);
			simpleChoices_layout.setOrientation(LinearLayout.VERTICAL);

			// TAG
			if (responseIdentifier != null)
				simpleChoices_layout.setTag(responseIdentifier);

		}

		// Radio option ids start at 666 and rise by one per simpleChoice, and restart at 666 for
		// each choice interaction. Each feedback TextView takes its option's id plus
		// Shift_textview. Example: the third choice gets 668 and its feedback 1445.
		int x = 666;
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child != null) {
				if (child.getNodeName().equals("prompt")) {
					TextView tv_prompt = new TextView(mContext);
					tv_prompt.setTypeface(mTypefaceKindRegular);
					tv_prompt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, PROMPT_FONT_SIZE);
					tv_prompt.setText(child.getTextContent());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.topMargin = (int) (PROMPT_TOP_MARGIN * mScale + 0.5f);
					params.bottomMargin = (int) (PROMPT_BOTTOM_MARGIN * mScale + 0.5f);

					ll_tmp.addView(tv_prompt, params);
				} else if (child.getNodeName().equals("simpleChoice")) {

					String content = StringUtil.getCharacterDataFromElement(child).trim();

					Node itemNode2 = child.getAttributes().getNamedItem("identifier");

					// Each option's tag is its identifier, which the verify and resolve methods
					// pass to CorrectResponse.isCorrectResponse.
					if (isRadio) {
						RadioButton rb_tmp2 = new RadioButton(mContext);
						rb_tmp2.setText(content);
						rb_tmp2.setTypeface(mTypefaceKindRegular);
						rb_tmp2.setId(x);
						if (itemNode2 != null)
							rb_tmp2.setTag(itemNode2.getNodeValue());
						RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
						rg_options.addView(rb_tmp2, params2);
					} else {
						CheckBox cb_tmp = new CheckBox(mContext);
						cb_tmp.setTypeface(mTypefaceKindRegular);
						cb_tmp.setText(content);
						if (itemNode2 != null)
							cb_tmp.setTag(itemNode2.getNodeValue());
						simpleChoices_layout.addView(cb_tmp);
					}

					NodeList children2 = child.getChildNodes();

					for (int k = 0; k < children2.getLength(); k++) {

						Node child2 = children2.item(k);
						if (child2.getNodeType() == Node.ELEMENT_NODE) {
							if (child2.getNodeName().equals("feedbackInline")) {

								TextView tv_prompt = new TextView(mContext);
								tv_prompt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FEEDBACK_INLINE_FONT_SIZE);
								tv_prompt.setTypeface(mTypefaceKindRegular);
								tv_prompt.setText(child2.getTextContent());

								// Feedback starts INVISIBLE rather than GONE, so it keeps its
								// space in the group.
								tv_prompt.setId(x + Shift_textview);
								tv_prompt.setVisibility(View.INVISIBLE);

								// Feedback views are added only for radio options; in checkbox
								// mode they are built and then dropped.
								if (isRadio) {
									RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT);
									params.addRule(RelativeLayout.ALIGN_RIGHT, x);

									tv_prompt.setLayoutParams(params);
									rg_options.addView(tv_prompt, params);
								}
							}
						}
					}

					x++;
				}
			}
		}
		// The options container is added after the loop, so prompts always come before the
		// options, wherever they appear in the XML.
		if (isRadio)
			ll_tmp.addView(rg_options);
		else
			ll_tmp.addView(simpleChoices_layout);

		// posizionamento della view nel layout contenitore
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		boolean childrenFlag = false;
		// The block is positioned like inline text when the parent is a RelativeLayout. Nothing in
		// the loop advances the counter, so (mViewId - 1) - 1 still points at the view before the
		// block.
		if (layout instanceof RelativeLayout) {
			childrenFlag = true;
			if (childrenFlag) {
				if (hasBreak) {
					params.addRule(RelativeLayout.BELOW, (mViewId - 1) - 1);
					hasBreak = false;
				} else {

					params.addRule(RelativeLayout.RIGHT_OF, (mViewId - 1) - 1);
					params.addRule(RelativeLayout.ALIGN_TOP, (mViewId - 1) - 1);
				}
			}
		}

		layout.addView(ll_tmp, params);
	}

	/**
	 * Overlays ToggleButtons on an image for hotspot and graphic-order interactions. The
	 * RelativeLayout is tagged "RL_VIEW_" + responseIdentifier so the verify, resolve and reset
	 * methods can find it. It also carries its single-choice flag in a keyed tag that the toggle
	 * listener reads. Prompts, the <object> background and one button per hotspotChoice are added
	 * in document order, and buttons are placed by positioningCircles in dp from the container's
	 * top left.
	 */
	private void addhotspotInteraction(Node node, ViewGroup layout, boolean isGrapficOrder) {

		Log.d("BOOKTAB", "addhotspotInteraction or graficorderinteraction");

		final RelativeLayout rl_hotspotInteraction = new RelativeLayout(mContext);
		rl_hotspotInteraction.setId(mViewId);
		mViewId++;

		NamedNodeMap attrs = node.getAttributes();
		boolean isRadioMode = false;
		Node itemNode = attrs.getNamedItem("maxChoices");
		if (itemNode != null) {
			isRadioMode = (Integer.parseInt(itemNode.getNodeValue().trim()) == 1);
		}
		// The flag is stored on the view rather than captured, so every button's listener reads
		// the same value from the shared container.
		rl_hotspotInteraction.setTag(R.id.tag_hotspot_interaction_radiomode, isRadioMode);

		String responseIdentifier = null;
		itemNode = attrs.getNamedItem("responseIdentifier");
		if (itemNode != null)
			responseIdentifier = itemNode.getNodeValue();
		if (responseIdentifier != null)
			rl_hotspotInteraction.setTag("RL_VIEW_" + responseIdentifier);

		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child != null) {
				if (child.getNodeName().equals("prompt")) {
					TextView tv_prompt = new TextView(mContext);
					tv_prompt.setTypeface(mTypefaceKindRegular);
					tv_prompt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, PROMPT_FONT_SIZE);
					tv_prompt.setText(child.getTextContent());
					LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.topMargin = (int) (PROMPT_TOP_MARGIN * mScale + 0.5f);
					params.bottomMargin = (int) (PROMPT_BOTTOM_MARGIN * mScale + 0.5f);
					rl_hotspotInteraction.addView(tv_prompt, params);
				} else if (child.getNodeName().equals("object")) {
					parseObject(child, rl_hotspotInteraction);
				} else if (child.getNodeName().equals("hotspotChoice")) {

					NamedNodeMap attrs2 = child.getAttributes();
					final Node itemNode2 = attrs2.getNamedItem("shape");
					// Shapes other than "circle", including the "square" default, treat the first
					// two coordinates as the top-left corner.
					String shape = "square";
					if (itemNode2 != null)
						shape = itemNode2.getNodeValue();

					Node coordNode = attrs2.getNamedItem("coords");
					final Node identifier_node = attrs2.getNamedItem("identifier");
					ToggleButton tb = new ToggleButton(mContext);
					tb.setBackgroundColor(Color.TRANSPARENT);

					// Checked buttons turn gray and unchecked ones transparent. In single-choice
					// mode the tag tag_hotspot_interaction_on holds the identifier of the active
					// button. Checking a button while another is recorded undoes the new check,
					// and any uncheck in that mode clears the record.
					class OnCheckTogglesButton implements CompoundButton.OnCheckedChangeListener {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							final boolean isradio =
								((Boolean) rl_hotspotInteraction.getTag(R
									.id.tag_hotspot_interaction_radiomode)).booleanValue();
							if (!isChecked) {
								Log.d("BOOKTAB", "adesso non è checcato");
								buttonView.setBackgroundColor(Color.TRANSPARENT);
								if (isradio) {
									rl_hotspotInteraction.setTag(
										R.id.tag_hotspot_interaction_on, null);
								}
							} else {
								Log.d("BOOKTAB", "adesso è checcato");

								String activeHotspot = (String) rl_hotspotInteraction.getTag(
									R.id.tag_hotspot_interaction_on);
								Log.d("BOOKTAB", "activeHotspot: " + activeHotspot + " isradio: " +
									isradio);
								if (isradio) {
									if (activeHotspot == null) {
										buttonView.setBackgroundColor(Color.GRAY);
										Log.d("BOOKTAB", "v.tag " + buttonView.getTag());
										rl_hotspotInteraction.setTag(
											R.id.tag_hotspot_interaction_on,
											buttonView.getTag());

									} else {
										// setChecked(false) re-enters this listener with isChecked
										// false before returning.
										buttonView.setChecked(false);
									}
								} else
									buttonView.setBackgroundColor(Color.GRAY);
							}
						}
					}
					OnCheckTogglesButton hotspotOnClick = new OnCheckTogglesButton();
					tb.setOnCheckedChangeListener(hotspotOnClick);
					// positioningCircles also sets each button's tag to its hotspot identifier,
					// which verify and resolve compare with the correct response.
					rl_hotspotInteraction.addView(tb, positioningCircles(tb, identifier_node, coordNode, shape));
				}
			}

		}

		// The container is added with WRAP_CONTENT and no positioning rule, so its size comes from
		// the background object and the buttons' margins.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(rl_hotspotInteraction, params);

	}

	/*
	<dragDropInteraction responseIdentifier="RESPONSE" shuffle="false">
		<prompt>dragdrop interaction correct multiple </prompt>
		<contents>
			<p>Draw and drop correct answers below</p>
			<slot identifier="X">___</slot>
		</contents>
		<dragElement identifier="A">drag one</dragElement>
		<dragElement identifier="B">drag two</dragElement>
		<dragElement identifier="C">drag three</dragElement>
		<dragElement identifier="D">drag four</dragElement>
	</dragDropInteraction>
	*/
	private void adddragDropInteraction(Node node, ViewGroup layout) {

		// Builds a slot-and-chip layout. The vertical root is tagged with the responseIdentifier
		// and holds the <contents> block (text and gray slots) and the <sourcelist> row of
		// draggable elements, in document order. Other children such as prompt are not rendered.
		// resetDragdropInteractionCorrectMultiple and resolveDragdropInteractionCorrectMultiple
		// treat child 0 as the slot block and child 1 as the source row.
		Log.d("BOOKTAB", "adddragDropInteraction");
		LinearLayout ll_slot_root = new LinearLayout(mContext);
		ll_slot_root.setOrientation(LinearLayout.VERTICAL);

		NamedNodeMap attrs = node.getAttributes();
		Node itemNode = attrs.getNamedItem("responseIdentifier");
		if (itemNode != null)
			ll_slot_root.setTag(itemNode.getNodeValue());

		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child != null) {
				if (child.getNodeName().equals("contents")) {
					parseDropInteractionContent(child, ll_slot_root);
				} else if (child.getNodeName().equals("sourcelist")) {
					parseDropInteractionSourceList(child, ll_slot_root);
				}
			}
		}

		layout.addView(ll_slot_root);
	}

	/*
		<dragDropInteraction responseIdentifier="RESPONSE" shuffle="false">

		<prompt>dragdrop interaction map response </prompt>

		<contents>
			<p>Draw and drop correct answers below</p>
			<slot identifier="X">___</slot>
			<slot identifier="Y">___</slot>
		</contents>

		<dragElement identifier="A">drag one</dragElement>
		<dragElement identifier="B">drag two</dragElement>
		<dragElement identifier="C">drag three</dragElement>
		<dragElement identifier="D">drag four</dragElement>

		<mapping upperBound="0" lowerBound="1">
			<mapEntry mapKey="A X" mappedValue="1" />
			<mapEntry mapKey="B X" mappedValue="-1" />
			<mapEntry mapKey="C Y" mappedValue="1" />
			<mapEntry mapKey="D Y" mappedValue="-1" />
		</mapping>*/
	private void adddragdropDordalixInteraction(Node node, ViewGroup layout) {
		// Builder used for dragDropInteraction elements. The white root is tagged with the
		// responseIdentifier. parseDropInteractionDordalixContent turns <contents> into a flowing
		// sentence with slot words and stores the slot ids on the root.
		// parseDropInteractionDordalixSourceList turns <sourcelist> into chips and stores their
		// texts on the root. The padding is 30 raw pixels, not dp.
		Log.d("BOOKTAB", "adddragdropDordalixInteraction");

		LinearLayout ll_slot_root = new LinearLayout(mContext);
		ll_slot_root.setBackgroundColor(Color.WHITE);
		ll_slot_root.setPadding(30, 30, 30, 30);
		ll_slot_root.setOrientation(LinearLayout.VERTICAL);

		NamedNodeMap attrs = node.getAttributes();
		Node itemNode = attrs.getNamedItem("responseIdentifier");
		if (itemNode != null)
			ll_slot_root.setTag(itemNode.getNodeValue());

		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child != null) {
				if (child.getNodeName().equals("contents")) {
					parseDropInteractionDordalixContent(child, ll_slot_root);
				} else if (child.getNodeName().equals("sourcelist")) {
					parseDropInteractionDordalixSourceList(child, ll_slot_root);
				}
			}
		}

		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(ll_slot_root, parms);
	}

	/*	<hottextInteraction 	responseIdentifier="CORRIGI_L_ERRORE" 	minChoices="0" 	maxChoices="0">
		<div class="hottext_type4">
			<p>La temperatura del mare <span data-hottext-middle="1" style="text-decoration: underline;">si abbasa
				</span> <span data-hottext-middle="1" style="text-decoration: underline;">e ciò comporta </span>
				formazioni di ghiacci
				in superificie.</p>
		</div>
	</hottextInteraction>

	<hottextInteraction 	responseIdentifier="SCEGLI_NAZIONI_UE" 	minChoices="1" 	maxChoices="
	6">
		<p>Scegli tutte le nazioni che fanno parte
			<span class="green-marker">dell'Unione Europea</span>
		</p>
	</hottextInteraction>
	*/
	private void addHottextInteraction(Node node, ViewGroup layout) {
		// Renders a hottext interaction as one selectable TextView inside the inflated hottext
		// layout. HottextInteraction supplies the text and is kept as the TextView's tag, so
		// resolve, verify, reset and state code can reach it. Selecting text opens a custom action
		// mode that either highlights the selection or removes a highlight already covering it.
		// The TextView gets the fixed id tag_hottext_element, so lookups under ll_qti_main reach
		// the first hottext in the item.
		Log.d("BOOKTAB", "addhottextInteraction");
		RelativeLayout rl_bitmap = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.hottext, layout, false);
		HottextInteraction hottextInteraction = new HottextInteraction((Element) node, mContext, rl_bitmap);
		final TextView tv = (TextView) rl_bitmap.findViewById(R.id.tv_text);
		tv.setTypeface(mTypefaceKindBoldItalic, Typeface.BOLD_ITALIC);
		tv.setTypeface(mTypefaceKindBold, Typeface.BOLD);
		tv.setTypeface(mTypefaceKindItalic, Typeface.ITALIC);
		tv.setTypeface(mTypefaceKindRegular, Typeface.NORMAL);
		tv.setTag(hottextInteraction);
		// A selectable TextView keeps its text in a spannable buffer, which the SpannableString
		// casts in this class rely on.
		tv.setTextIsSelectable(true);
		tv.setId(R.id.tag_hottext_element);
		tv.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// The menu is rebuilt every time the action mode is prepared, replacing the
				// system's copy and select items.
				setMenu(menu);
				return true;
			}

			// With an associate interaction there is one menu item per associable choice, and the
			// item id is the choice's index; onActionItemClicked uses that id to pick the color.
			// The icon is ic_drawable_box tinted with the choice color through a MULTIPLY filter.
			// Finding an associate interaction here also fixes the hottext type at 3.
			private void setMenu(Menu menu) {
				menu.clear();
				final Bitmap original = BitmapFactory
					.decodeResource(mContext.getResources(), R.drawable.ic_drawable_box);

				if (mItemBody.getAssociateInteraction() != null) {
					mHottextInteractionType = 3;
					ArrayList<SimpleAssociableChoice> simpleChoices = mItemBody
						.getAssociateInteraction()
						.getmSimpleAssociableChoices();
					for (int i = 0; i < simpleChoices.size(); i++) {

						String value = simpleChoices.get(i).getContent();
						menu.add(Menu.NONE, i, i, value);
						Drawable d =
							new BitmapDrawable(mContext.getResources(), original);
						d.setColorFilter(simpleChoices.get(i).getColor(),
						                 PorterDuff.Mode.MULTIPLY);
						menu.findItem(i).setIcon(d)
							.setTitle(value)
							.setShowAsAction(
								MenuItem.SHOW_AS_ACTION_ALWAYS);
					}
					Log.d("HOTTEXT", "onCreateActionMode, dopo ho " + menu.size() + " items");
				} else {
					// Without associate choices there is a single highlight item with id 0. It
					// becomes a QTI_YELLOW highlight, and in type 4 hottext also adds the pencil
					// icon.
					menu.add(Menu.NONE, 0, 0, "EVIDENZIA");
					menu.getItem(0).setIcon(null);
				}
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// While a type-4 solution is shown the menu is refused, so the text cannot change
				// until resetExercise clears the lock.
				if (mLockedUntilReset) {
					return false;
				}
				// Any selection counts as user activity: the next save queues state, and the
				// status goes back to NORMAL, replacing a saved SOLVED or VERIFIED.
				mHottextTouched = true;
				exerciseStatusIndex = QtiExerciseStatus.NORMAL;
				int start = tv.getSelectionStart();
				int end = tv.getSelectionEnd();
				Log.d("QTI", "onCreateActionMode Selezionato " + start + "-" + end);
				// A selection that overlaps an existing highlight removes it and cancels the menu.
				// Touching a highlighted word therefore toggles it off instead of stacking a
				// second color.
				if (resetSpans(tv, start, end)) {//solo se è stata evidenziata, start e end indicano lo span
					mode.finish();
					return false;
				}
				mode.setTitle("BOOKTAB");

				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

				int start = tv.getSelectionStart();
				int end = tv.getSelectionEnd();
				SpannableString text = (SpannableString) tv.getText();
				// Highlights overlapping the new range are removed first, so no range ends up with
				// two background colors.
				resetSpans(tv, start, end);
				int color = BooktabApplication.QTI_YELLOW;
				if (mHottextInteractionType == 3) {
					AssociateInteraction associateInteraction =
						mItemBody.getAssociateInteraction();
					ArrayList<SimpleAssociableChoice> simpleChoices =
						associateInteraction.getmSimpleAssociableChoices();
					color = simpleChoices.get(item.getItemId()).getColor();
				}

				hottext(text, start, end, color);
				tv.setText(text);

				mode.finish();
				return true;
			}
		});

		tv.setText(hottextInteraction.getString());

		LinearLayout ll_container = new LinearLayout(mContext);
		ll_container.setBackgroundColor(Color.WHITE);
		ll_container.setOrientation(LinearLayout.VERTICAL);
		NamedNodeMap attrs = node.getAttributes();
		Node itemNode = attrs.getNamedItem("responseIdentifier");
		// The outer container carries the responseIdentifier, while the TextView's tag is the
		// HottextInteraction, so the two lookups never meet.
		if (itemNode != null)
			ll_container.setTag(itemNode.getNodeValue());
		ll_container.addView(rl_bitmap, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));

		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(ll_container, parms);
	}

	/**
	 * Clears all hottext marks. Every child of rl_bitmap (the pencil icons) is removed first, then
	 * every background span. For type 4, HottextInteraction.resetType4 runs before the span sweep.
	 * Always returns true.
	 */
	public boolean resetHotText() {

		TextView tv = (TextView) ll_qti_main.findViewById(R.id.tag_hottext_element);
		RelativeLayout rl_bitmap = (RelativeLayout) ll_qti_main.findViewById(R.id.rl_bitmap);
		if (rl_bitmap != null) {
			rl_bitmap.removeAllViews();
		}
		if (mHottextInteractionType == 4) {
			HottextInteraction hottextInteraction = (HottextInteraction) tv.getTag();
			if (hottextInteraction != null) {
				hottextInteraction.resetType4(tv);
				resetSpans(tv, 0, -1);
			}
		} else {
			resetSpans(tv, 0, -1);
		}

		return true;
	}

	/**
	 * Removes the BackgroundColorSpans overlapping start..end; a negative end means the end of the
	 * text, so (0, -1) clears everything. In type 4 the work is done on a SpannableStringBuilder
	 * copy, because replaced text has to be put back. Each span's RangeMarkSpan is dropped and,
	 * when its replacement is non-empty, the original text is restored; the copy is set once at
	 * the end. Returns true when at least one span was found.
	 */
	private boolean resetSpans(TextView tv, int start, int end) {
		SpannableString text = (SpannableString) tv.getText();
		BackgroundColorSpan[] backgroundSpans =
			text.getSpans(start, end < 0 ? text.length() : end, BackgroundColorSpan.class);
		boolean found = false;
		if (backgroundSpans != null && backgroundSpans.length > 0) {
			SpannableStringBuilder ssb = null;
			if (mHottextInteractionType == 4) {
				ssb = new SpannableStringBuilder(tv.getText());
			}

			found = true;
			RelativeLayout rl_bitmap = (RelativeLayout) ll_qti_main.findViewById(R.id.rl_bitmap);
			for (int i = 0; i < backgroundSpans.length; i++) {
				// Icons are matched by the tag "xxx<end>xxx" that addHottextEditIcon gives them. A
				// span ending at offset 42 removes the view tagged "xxx42xxx".
				if (rl_bitmap.getChildCount() > 0) {
					View bitmapView = rl_bitmap.findViewWithTag("xxx" + text
						.getSpanEnd(backgroundSpans[i]) + "xxx");
					if (bitmapView != null) {
						rl_bitmap.removeView(bitmapView);
					}
				}
				if (mHottextInteractionType == 4) {
					// Offsets are read from the copy on each pass, because an earlier restore in
					// this loop may already have shifted the text.
					int spanStart = ssb.getSpanStart(backgroundSpans[i]);
					int spanEnd = ssb.getSpanEnd(backgroundSpans[i]);
					RangeMarkSpan[] rangeSpans = ssb.getSpans(spanStart, spanEnd, RangeMarkSpan.class);
					ssb.removeSpan(backgroundSpans[i]);
					if (rangeSpans != null && rangeSpans.length > 0) {
						String originalText = rangeSpans[0].getOriginalText();
						ssb.removeSpan(rangeSpans[0]);
						// An empty replacement means the range was marked but never edited, so
						// only the mark goes and the text stays.
						if (!rangeSpans[0].getText().equals("")) {
							ssb.replace(spanStart, spanEnd, originalText);
						}
					}
				} else
					text.removeSpan(backgroundSpans[i]);

			}
			if (mHottextInteractionType == 4) {
				tv.setText(ssb);

			}

		}
		return found;
	}

	/**
	 * Shows the hottext solution by type. Types 3 and 1 delegate to HottextInteraction. Type 4
	 * first locks the exercise, wipes edits and marks, then lets resolveType4 apply the correct
	 * edits against the original div saved by checkHottetInteractionType. Returns false only when
	 * type 4 is already locked.
	 */
	public boolean resolveHottext() {
		TextView tvhottext = (TextView) ll_qti_main.findViewById(R.id.tag_hottext_element);
		HottextInteraction hottextInteraction = (HottextInteraction) tvhottext.getTag();
		if (mHottextInteractionType == 3) {
			AssociateInteraction assInteraction =
				mItemBody.getAssociateInteraction();
			hottextInteraction.resolveType3(tvhottext, assessmentItem
				.getResponseDeclarationByIdentifier(assInteraction.getResponseIdentifier()),
											assInteraction);
		} else if (mHottextInteractionType == 4) {
			if (mLockedUntilReset) {
				return false;
			}
			mLockedUntilReset = true;
			Node originalHottextnode =
				mItemBody.getHottextTextEntryInteraction();
			hottextInteraction.resetType4(tvhottext);
			resetSpans(tvhottext, 0, -1);

			hottextInteraction.resolveType4(tvhottext,
			                                assessmentItem
				                                .getResponseDeclarations(),
			                                originalHottextnode);
		} else
			hottextInteraction.resolve(tvhottext);
		return true;
	}

	/**
	 * Colors the user's marks through HottextInteraction's test methods. Type 3 passes the
	 * associate interaction's response declaration; type 4 passes all response declarations plus
	 * the original div. The type-4 lock is not checked here; verifyResponse checks it before
	 * calling.
	 */
	public void verifyHotText() {
		TextView tvhottext = (TextView) ll_qti_main.findViewById(R.id.tag_hottext_element);
		HottextInteraction hottextInteraction = (HottextInteraction) tvhottext.getTag();
		if (mHottextInteractionType == 3) {
			AssociateInteraction assInteraction =
				mItemBody.getAssociateInteraction();

			hottextInteraction.testType3(tvhottext, assessmentItem
				.getResponseDeclarationByIdentifier(assInteraction.getResponseIdentifier()),
										 assInteraction);
		} else if (mHottextInteractionType == 4) {
			Node originalHottextnode =
				mItemBody.getHottextTextEntryInteraction();
			hottextInteraction.testType4(tvhottext, assessmentItem
				.getResponseDeclarations(), originalHottextnode);
		} else {
			hottextInteraction.test(tvhottext);
		}
	}

	/**
	 * Applies one highlight color over start..end after clamping both ends into the text. Example:
	 * start -3 and end 50 on a 40-character text become 0..40, with a warning. In type 4 every
	 * highlight also gets a pencil icon at its end, which records the range and opens the edit
	 * dialog.
	 */
	private void hottext(SpannableString text, int start, int end,
	                     int color) {
		if (start < 0) {
			start = 0;
		}
		if (end > text.length()) {
			end = text.length();
			Log.w("BOOKTAB", "Attenzione range finisce oltre il testo ");

		}

		text.setSpan(new BackgroundColorSpan(color),
		             start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		if (mHottextInteractionType == 4) {
			TextView tv =
				(TextView) ll_qti_main.findViewById(R.id.tag_hottext_element);
			addHottextEditIcon(tv, start, end, (RelativeLayout)
								   ll_qti_main.findViewById(R.id.rl_bitmap),
							   R.drawable.qti_pen2);
		}
	}

	/**
	 * Convenience form for a new selection; loading=false makes the full method record a
	 * RangeMarkSpan.
	 */
	private void addHottextEditIcon(final TextView tv, final int startOffsetOfSpan,
	                                final int endOffsetOfSpanText,
	                                RelativeLayout rl_bitmaplayer,
	                                int resid) {
		addHottextEditIcon(tv, startOffsetOfSpan, endOffsetOfSpanText, rl_bitmaplayer, resid, false);
	}

	/*Aggiunge l'icona della matita che apre il dialog di modifica del testo evidenziato*/
	private void addHottextEditIcon(final TextView tv, final int startOffsetOfSpan,
	                                final int endOffsetOfSpanText,
	                                final RelativeLayout rl_bitmaplayer,
	                                int resid, boolean loading) {
		// Places a clickable pencil at the end of a marked range, positioned from the TextView's
		// Layout. It needs a laid-out TextView and returns quietly while getLayout is null. When
		// loading is false it also marks the range with a RangeMarkSpan holding the range in
		// original-text offsets, an empty replacement and the text currently shown.
		Layout l = tv.getLayout();
		if (l == null) {
			Log.e("BOOKTAB", "ATTENZIONE textview senza layout..");
			return;
		}
		Rect bounds = new Rect();
		if (!loading) {
			SpannableString textSpan = (SpannableString) tv.getText();
			// Example: an earlier edit made the text 3 characters longer, so a selection at 20..25
			// is recorded as "17-22". Passing start - 1 keeps marks that begin at this selection
			// out of the gap.
			int gap = getMarksGap(textSpan, startOffsetOfSpan - 1);
			textSpan.setSpan(new RangeMarkSpan((startOffsetOfSpan - gap) + "-" + (endOffsetOfSpanText - gap), "", textSpan.subSequence(
				startOffsetOfSpan, endOffsetOfSpanText).toString()),
							 startOffsetOfSpan, endOffsetOfSpanText, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		// The icon's x is the horizontal position of the range end minus 5dp, and its y is the top
		// of that line.
		float offset = l.getPrimaryHorizontal(endOffsetOfSpanText);
		l.getLineBounds(l.getLineForOffset(endOffsetOfSpanText), bounds);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (offset - 5 * mScale);
		params.topMargin = bounds.top;
		ImageView iv = new ImageView(mContext);
		iv.setImageResource(resid);
		// The tag ties the icon to the range's end offset; resetSpans and the save handler below
		// use it to remove the icon.
		iv.setTag("xxx" + endOffsetOfSpanText + "xxx");
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// start and end are captured when the icon is created. The click offers the text
				// currently between them for editing.
				CharSequence text = tv.getText().subSequence(startOffsetOfSpan, endOffsetOfSpanText);
				HottextTextInteractionDialog.newInstance(new HottextTextInteractionDialog.HottextTextInteractionDialogListener() {
					@Override
					public void onDialogPostSaveClick(String newText) {
						// An empty answer changes nothing, so a range cannot be blanked through
						// the dialog.
						if ("".equals(newText))
							return;
						mHottextTouched = true;
						exerciseStatusIndex = QtiExerciseStatus.NORMAL;
						// The edit works on a builder copy. The old mark at these offsets is
						// removed and the gap from earlier edits is measured. Then the text is
						// replaced, and a new mark over the new text records the original range,
						// the new text and the text it replaced.
						SpannableStringBuilder strBuilder = new SpannableStringBuilder(tv.getText());
						RangeMarkSpan[] rangeSpans = strBuilder.getSpans(startOffsetOfSpan, endOffsetOfSpanText, RangeMarkSpan.class);
						if (rangeSpans.length > 0) {
							strBuilder.removeSpan(rangeSpans[0]);
						}
						int gap =
							getMarksGap(strBuilder, startOffsetOfSpan - 1);

						String originalText =
							strBuilder
								.subSequence(startOffsetOfSpan, endOffsetOfSpanText)
								.toString();
						strBuilder.replace(startOffsetOfSpan, endOffsetOfSpanText,
										   newText);
						Log.d("BOOKTAB", "Seleziona corrente: " + startOffsetOfSpan + "-" +
							endOffsetOfSpanText);
						Log.d("BOOKTAB", "Selezione originale: " + ((startOffsetOfSpan - gap)) + "-" +
							((endOffsetOfSpanText - gap)));
						strBuilder.setSpan(new RangeMarkSpan(
							(startOffsetOfSpan - gap) + "-" +
								(endOffsetOfSpanText - gap),
							newText, originalText), startOffsetOfSpan,
										   startOffsetOfSpan +
											   newText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE
						);
						tv.setText(strBuilder);
						// Once edited, a range no longer shows a pencil; the icon is found by the
						// range's old end offset.
						View bitmapView = rl_bitmaplayer.findViewWithTag("xxx" + endOffsetOfSpanText + "xxx");
						if (bitmapView != null) {
							rl_bitmaplayer.removeView(bitmapView);
						}
					}

					@Override
					public void onDialogPostCancelClick() {

					}
				}
					, text.toString())
					.show(mActivity.getFragmentManager(), "HottextText");
			}
		});
		rl_bitmaplayer.addView(iv, params);
	}

	// scostamento tra posizione corrente e originale dovuto ai testi sostituiti prima di end
	private int getMarksGap(Spanned text, int end) {
		// Looks at every RangeMarkSpan overlapping 0..end and keeps the one that ends furthest
		// right. The gap is that span's current end minus the end stored in its "start-end" range
		// string. Example: a mark recorded as "10-15" that now ends at 19 gives 4. With no marks
		// the gap is 0.
		int gap = 0;
		RangeMarkSpan[] marks = text.getSpans(0, end, RangeMarkSpan.class);
		if (marks.length > 0) {
			int lastEnd = 0;
			for (int i = 0; i < marks.length; i++) {
				int spanEnd = text.getSpanEnd(marks[i]);
				Log.d("BOOKTAB", "Ho un mark precedente pos " + spanEnd);
				if (spanEnd > lastEnd) {
					gap = spanEnd - Integer.parseInt(marks[i].getRange().split("-")[1]);
					lastEnd = spanEnd;
				}
			}
			Log.d("BOOKTAB", "Ho mark precedenti, gap: " + gap);
		}
		return gap;
	}

	/*	<object data="brunonotte.jpg" type="image/jpeg" width="400" height="365"/>
	<textEntryInteraction 	responseIdentifier="CORRIGI_L_ERRORE_1" 	expectedLength="
	52" 	base="0" 	placeholderText="Scrivere non oltre 52 caratteri" 	class="example" />
	<hottextInteraction 	responseIdentifier="CORRIGI_L_ERRORE_2" 	minChoices="0" 	maxChoices="
	0">
		<div class="hottext_type4">
			<p>La temperatura del mare <span data-hottext-middle="1" style="text-decoration: underline;">
				si abbasa</span> <span data-hottext-middle="1" style="text-decoration: underline;">e ciò
					comporta</span> formazioni di ghiacci in superificie.</p>
		</div>
	</hottextInteraction>
	<textEntryInteraction 	responseIdentifier="CORRIGI_L_ERRORE_3" 	expectedLength="72" 	base="0" 	
	placeholderText="Scrivere non oltre 72 caratteri" 	class="example" />
	<textEntryInteraction 	responseIdentifier="CORRIGI_L_ERRORE_4" 	expectedLength="152" 	base="0" 	
	placeholderText="Scrivere non oltre 152 caratteri" /> 
	*/
	private void checkHottetInteractionType() {
		// Decides the hottext type once; later calls return at once because the field is no longer
		// negative. The type is 3 when an associate interaction was stored during the walk. It is
		// 4 when the first textEntryInteraction in the item sits directly inside a div whose class
		// list contains the token hottext_type4; that div is then kept as the original for resolve
		// and verify. Otherwise the type is 1. Example: class="box hottext_type4" matches,
		// class="hottext_type4x" does not.
		if (mHottextInteractionType < 0) {
			AssociateInteraction associate =
				mItemBody.getAssociateInteraction();
			if (associate != null) {
				mHottextInteractionType = 3;
			} else {
				Element root = (Element) assessmentItem.getItemBody().getContent();
				NodeList textEntry = root.getElementsByTagName("textEntryInteraction");
				if (textEntry != null && textEntry.getLength() > 0) {
					Node div = textEntry.item(0).getParentNode();
					if (div.getNodeName().equalsIgnoreCase("div")) {

						Node attrs = div.getAttributes().getNamedItem("class");
						if (attrs != null) {
							String classValue = attrs.getNodeValue();

							for (String s : classValue.split(" ")) {
								if (s.equals("hottext_type4")) {
									mHottextInteractionType = 4;
									mItemBody.setHottextTextEntryInteraction(div);
									break;
								}
							}

						}
					}
				}
				if (mHottextInteractionType < 0) {
					mHottextInteractionType = 1;

				}
			}
		}
	}

	/**
	 * Lays out a sentence as word TextViews, one wrapping FlowLayout per line. Words exactly equal
	 * to slotPlaceHolder become drop targets numbered from 0 in order. Each gets the
	 * ChoiceDragListener, item_type "slot", its index, the view tag "slot_" + the matching slot
	 * id, and item_drag_id -1 for empty. There must be at least as many slot ids as placeholder
	 * words, or slotIds.get throws.
	 */
	private LinearLayout addText(String text, String slotPlaceHolder,
	                             ArrayList<String> slotIds) {
		LinearLayout ll_textFragment = new LinearLayout(mContext);
		ll_textFragment.setOrientation(LinearLayout.VERTICAL);
		// The pattern \\\n matches a newline character, so the text splits into lines on newlines.
		String[] lines = text.split("\\\n");
		String[] words;
		int slotId = 0;
		for (int j = 0; j < lines.length; j++) {
			FlowLayout fl = new FlowLayout(mContext);
			// Words are split on single spaces, so two spaces in a row produce an empty word view.
			words = lines[j].split(" ");
			FlowLayout.LayoutParams params =
				new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.rightMargin = 10;
			for (String word : words) {
				TextView tv_word = new TextView(mContext);
				tv_word.setTextColor(Color.BLACK);
				tv_word.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_FONT_SIZE);
				if (word.equals(slotPlaceHolder)) {
					tv_word.setOnDragListener(new ChoiceDragListener());
					tv_word.setTag(R.id.item_type, "slot");
					tv_word.setTag(R.id.item_slot_id, slotId);
					tv_word.setTag("slot_" + slotIds.get(slotId));
					tv_word.setTag(R.id.item_drag_id, -1);
					slotId++;
				}
				tv_word.setText(word);
				tv_word.setPadding(0, 5, 10, 5);
				fl.addView(tv_word, params);

			}
			ll_textFragment.addView(fl);
		}
		return ll_textFragment;
	}

	/**
	 * Builds the slot block. Each text node becomes a plain TextView, and each <slot> a gray
	 * 250×75px TextView inside a 500×75px row with 20px margins. When the slot's very first child
	 * node is feedbackInline, the part of its identifier before the first ';' is stored as the
	 * expected drag identifier, which MyDragListener compares on drop. Slots start with no dragged
	 * identifier, which is what lets a drop fill them.
	 */
	private void parseDropInteractionContent(Node node, ViewGroup layout) {
		Log.d("BOOKTAB", "parseDropInteractionContent");
		NodeList children = node.getChildNodes();
		LinearLayout ll_tmp = new LinearLayout(mContext);
		ll_tmp.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child != null) {
				if (child.getNodeType() == Node.TEXT_NODE) {
					TextView tv = new TextView(mContext);
					tv.setText(child.getTextContent());
					ll_tmp.addView(tv);
				} else if (child.getNodeName().equals("slot")) {
					TextView tv_slot = new TextView(mContext);
					Node responseNode = child.getFirstChild();
					if (responseNode != null) {
						if (responseNode.getNodeName().equals("feedbackInline")) {
							String slotRspnse = responseNode.getAttributes().getNamedItem("identifier").getNodeValue();
							if (slotRspnse != null) {
								String[] slotResponseId = slotRspnse.split(";");
								tv_slot.setTag(R.id.tag_drag_element_slot_feedback, slotResponseId[0]);
							}
						}
					}
					tv_slot.setGravity(Gravity.CENTER);
					// Slots are both drop targets and touch-draggable, so a filled slot's text can
					// be moved on to another empty slot.
					tv_slot.setOnDragListener(new MyDragListener(true));
					tv_slot.setOnTouchListener(new ItemDraggableListener());
					tv_slot.setTag(R.id.tag_drag_element_identifier, null);
					tv_slot.setBackgroundColor(mContext.getResources().getColor(R.color
						.grey_darker));
					LinearLayout.LayoutParams lllp_outerSlot =
						new LinearLayout.LayoutParams(500, 75);
					lllp_outerSlot.setMargins(20, 20, 20, 20);
					LinearLayout.LayoutParams lllp_slot =
						new LinearLayout.LayoutParams(250, 75);
					LinearLayout ll_slot = new LinearLayout(mContext);
					ll_slot.setOrientation(LinearLayout.HORIZONTAL);
					ll_slot.setBackgroundColor(mContext.getResources().getColor(android.R
						.color.transparent));
					ll_slot.addView(tv_slot, lllp_slot);
					ll_tmp.addView(ll_slot, lllp_outerSlot);
				}
			}
		}
		layout.addView(ll_tmp);
	}

	/**
	 * Flattens <contents> into one string in which each <slot> becomes the placeholder [_____],
	 * then lets addText turn it into words. Only text nodes and slot elements contribute. Slot
	 * identifiers are collected in document order, so the n-th placeholder word maps to the n-th
	 * id; a slot without an identifier adds a placeholder but no id.
	 */
	private void parseDropInteractionDordalixContent(Node node, ViewGroup layout) {
		Log.d("BOOKTAB", "parseDropInteractionContent");

		ArrayList<String> slotIds = new ArrayList<String>();

		NodeList children = node.getChildNodes();
		String tmp_var = "";
		LinearLayout ll_contents = new LinearLayout(mContext);
		ll_contents.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child != null) {
				if (child.getNodeType() == Node.TEXT_NODE) {

					String textContent = child.getTextContent();
					if (textContent != null) {
						// A space goes after a placeholder when the next text does not start with
						// one, so split(" ") keeps the placeholder a separate word. Example: "The
						// " + slot + "cat" gives "The [_____] cat".
						if (tmp_var.endsWith("]") && !textContent.startsWith(" "))
							tmp_var += " ";
						tmp_var += textContent;
					}
				} else if (child.getNodeName().equals("slot")) {
					tmp_var += "[_____]";
					Node slotIdentifierNode = child.getAttributes().getNamedItem("identifier");

					if (slotIdentifierNode != null)
						slotIds.add(slotIdentifierNode.getNodeValue());
				}
			}
		}
		LinearLayout tmp_ll_textFragment = addText(tmp_var, "[_____]", slotIds);
		tmp_ll_textFragment.setBackgroundColor(Color.CYAN);
		LinearLayout.LayoutParams lp =
			new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The slot ids are stored on the interaction root so the map_response resolve and verify
		// code can read them from there.
		layout.setTag(R.id.slots_identifier_arrl, slotIds);
		layout.addView(tmp_ll_textFragment, lp);
	}

	/**
	 * Builds the horizontal row of draggable elements. Each dragElement becomes a gray 250×75px
	 * TextView with its text and identifier in keyed tags and its identifier as its plain tag. It
	 * can be dragged on touch and also accepts drops through a catch-all MyDragListener.
	 */
	private void parseDropInteractionSourceList(Node node, ViewGroup layout) {
		Log.d("BOOKTAB", "parseDropInteractionSourceList");
		NodeList children = node.getChildNodes();
		LinearLayout ll_tmp = new LinearLayout(mContext);
		ll_tmp.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child != null) {
				if (child.getNodeName().equals("dragElement")) {
					String tmp_var = child.getTextContent();
					NamedNodeMap attrsde_tmp = child.getAttributes();
					TextView tv_slot = new TextView(mContext);
					if (tmp_var != null) {
						tv_slot.setText(tmp_var);
						tv_slot.setTag(R.id.tag_drag_element_text, tmp_var);
					}

					String identifier = attrsde_tmp.getNamedItem("identifier").getNodeValue();
					if (identifier != null) {
						tv_slot.setTag(R.id.tag_drag_element_identifier, identifier);
						// The plain tag is the identifier, which is how
						// resetDragdropInteractionCorrectMultiple finds the element again.
						tv_slot.setTag(identifier);
					}
					tv_slot.setBackgroundColor(mContext.getResources().getColor(R.color.grey_darker));
					tv_slot.setGravity(Gravity.CENTER);
					LinearLayout.LayoutParams lllp_outerSlot =
						new LinearLayout.LayoutParams(250, 75);
					lllp_outerSlot.setMargins(20, 20, 20, 20);
					tv_slot.setOnTouchListener(new ItemDraggableListener());

					tv_slot.setOnDragListener(new MyDragListener(true));
					LinearLayout.LayoutParams lllp_slot =
						new LinearLayout.LayoutParams(250, 75);
					LinearLayout ll_slot = new LinearLayout(mContext);
					ll_slot.setBackgroundColor(mContext.getResources().getColor(R.color.grey_lighter));

					ll_slot.addView(tv_slot, lllp_slot);
					ll_tmp.addView(ll_slot, lllp_outerSlot);
				}
			}
		}
		layout.addView(ll_tmp);
	}

	/**
	 * First collects the dragElements in document order along with an id-to-text map, then builds
	 * one chip per collected id inside a wrapping FlowLayout. Chips get view ids from 3000 upward,
	 * item_type "drag", the identifier in two keyed tags and the view tag "drag_" + identifier. A
	 * repeated identifier appears twice in the list but once in the map, so both chips show the
	 * later text.
	 */
	private void parseDropInteractionDordalixSourceList(Node node, ViewGroup layout) {
		ArrayList<String> arrl_sourceId = new ArrayList<String>();
		String tmp_buff;
		Map<String, String> tmp_hs = new HashMap<String, String>();
		Log.d("BOOKTAB", "parseDropInteractionSourceList");
		NodeList children = node.getChildNodes();
		LinearLayout ll_tmp = new LinearLayout(mContext);
		ll_tmp.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child != null) {
				if (child.getNodeName().equals("dragElement")) {
					String textContent = child.getTextContent();
					NamedNodeMap attrsde_tmp = child.getAttributes();
					Node itemNode2 = attrsde_tmp.getNamedItem("identifier");
					String drop_identifier_tmp = itemNode2.getNodeValue();

					if (textContent != null && drop_identifier_tmp != null) {
						arrl_sourceId.add(drop_identifier_tmp);
						tmp_hs.put(drop_identifier_tmp, textContent);
					}
				}
			}
		}

		FlowLayout.LayoutParams params_float =
			new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		FlowLayout fl_tmp = new FlowLayout(mContext);
		// Dropping a filled slot onto the chip area returns its chip through ResetDragListener.
		fl_tmp.setOnDragListener(new ResetDragListener());
		params_float.topMargin = 20;
		params_float.rightMargin = 20;
		// Ids start at 3000 and so are positive; a slot's item_drag_id > 0 therefore means filled,
		// and -1 means empty.
		int sliceId = 3000;
		for (String sourceId : arrl_sourceId) {
			tmp_buff = tmp_hs.get(sourceId);
			if (tmp_buff == null)
				continue;
			Log.d("BOOKTAB", "string: " + tmp_buff);
			TextView tv_slot = new TextView(mContext);
			tv_slot.setId(sliceId);
			sliceId++;
			tv_slot.setTag(R.id.item_type, "drag");
			tv_slot.setTag(R.id.item_draggable_identifier, sourceId);
			tv_slot.setTag(R.id.item_dragged_response_onslot, sourceId);
			tv_slot.setTag("drag_" + sourceId);
			tv_slot.setText(tmp_buff);
			tv_slot.setBackgroundColor(Color.GRAY);
			tv_slot.setPadding(20, 20, 20, 20);
			tv_slot.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_FONT_SIZE);
			tv_slot.setOnTouchListener(new ItemDraggableListener());
			fl_tmp.addView(tv_slot, params_float);
		}
		ViewGroup.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams
			.WRAP_CONTENT);
		// The id-to-text map is stored on the interaction root under source_list_hashmap.
		layout.setTag(R.id.source_list_hashmap, tmp_hs);
		layout.addView(fl_tmp, parms);
	}

	/**
	 * Returns RelativeLayout params that place a hotspot button from its "x,y,r" coords in dp, and
	 * tags the button with its identifier. The button is a 2r × 2r square. For circles the margins
	 * are x - r and y - r, so the square is centred on x,y; other shapes use x,y as the top left.
	 * Example at density 1.5 with "100,50,20": 60px square, left margin 120px, top margin 45px.
	 * Without coords it returns null.
	 */
	private RelativeLayout.LayoutParams positioningCircles(View v, Node identifier_node, Node coordNode, String shape) {
		RelativeLayout.LayoutParams parms = null;

		if (identifier_node != null) {
			v.setTag(identifier_node.getNodeValue());
		}

		if (coordNode != null) {
			String[] coord = coordNode.getNodeValue().split(",");

			parms = new RelativeLayout.LayoutParams((int) (Integer.parseInt(coord[2]) * 2 * mScale), (int) (Integer.parseInt(coord[2]) * 2 * mScale));
			if (shape.equals("circle")) {
				parms.leftMargin = (int) ((Integer.parseInt(coord[0]) - Integer.parseInt(coord[2])) * mScale
					+ 0.5f);
				parms.topMargin = (int) ((Integer.parseInt(coord[1]) - Integer.parseInt(coord[2])) * mScale
						+ 0.5f);
				//SPOSTANDO COSì SI FORZA IL CENTRAMENTO
			} else {
				parms.leftMargin = (int) (Integer.parseInt(coord[0]) * mScale + 0.5f);
				parms.topMargin = (int) (Integer.parseInt(coord[1]) * mScale + 0.5f);
			}
		}
		return parms;
	}

	/**
	 * Shows the solution. It returns at once while a type-4 solution is locked. Otherwise it
	 * resets everything first, so the solution starts from empty widgets, then dispatches on the
	 * template. match_correct fills text entries, hottext, inline choices, choices and hotspots.
	 * map_response fills choice interactions or, when the item has none, drag-drop slots.
	 * correct_multiple shows nothing.
	 */
	public void resolveExercise() {

		if (mLockedUntilReset)
			return;
		// resetExercise clears mLockedUntilReset, so resolveHottext can set it again below. For
		// map_response drag-drop it also rebuilds the views that the resolve step then fills.
		resetExercise();
		ResponseProcessing resolveProcessing = assessmentItem.getResponseProcessing();
		if (resolveProcessing == null) {
			Toast.makeText(mContext, "Impossibile valutare risposta", Toast.LENGTH_SHORT).show();
			Log.e("BOOKTAB", "responseprocessing nullo");
			return;
		}
		String rp = resolveProcessing.getTemplate();
		if (rp == null) {
			Toast.makeText(mContext, "Impossibile valutare risposta", Toast.LENGTH_SHORT).show();
			Log.e("BOOKTAB", "Template nullo");
			return;
		} else

		if (rp.equals(RESPONSE_PROCESSING_MATCHCORRECT)) {
			Log.d("BOOKTAB", "RESPONSE_PROCESSING_MATCHCORRECT ");
			Element root = (Element) assessmentItem.getItemBody().getContent();
			NodeList nl = root.getElementsByTagName("textEntryInteraction");
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					resolveTextEntryInteraction(nl.item(i));
				}
			}

			nl = root.getElementsByTagName("hottextInteraction");
			if (nl != null && nl.getLength() > 0) {

				// Hottext is resolved once per item, not once per element, because every lookup
				// goes through the single tag_hottext_element view.
				resolveHottext();
			}

			nl = root.getElementsByTagName("inlineChoiceInteraction");
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					resolveInlineChoiceInteraction(nl.item(i));
				}
			}

			nl = root.getElementsByTagName("choiceInteraction");
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					resolveChoiceInteraction(nl.item(i));
				}
			}
			nl = root.getElementsByTagName("hotspotInteraction");
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					resolveHotspotInteraction(nl.item(i));
				}
			}

		} else if (rp.equals(RESPONSE_PROCESSING_MAPRESPONSE)) {
			Log.d("BOOKTAB", "RESPONSE_PROCESSING_MAPRESPONSE ");
			Element root = (Element) assessmentItem.getItemBody().getContent();
			NodeList nl = root.getElementsByTagName("choiceInteraction");
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					resolveChoiceInteractionMapRespose(nl.item(i));
				}
			} else {
				nl = root.getElementsByTagName("dragDropInteraction");
				if (nl != null && nl.getLength() > 0) {
					for (int i = 0; i < nl.getLength(); i++) {
						resolveDragdropInteractionDordalixMapResponse(
							nl.item(i));
					}
				}
			}
		} else if (rp.equals(RESPONSE_PROCESSING_CORRECTMULTIPLE)) {
			// nessuna soluzione da mostrare per questo template
		} else {
			Toast.makeText(mContext, "Impossibile valutare risposta", Toast.LENGTH_SHORT)
				.show();
			Log.e("BOOKTAB", "Template sconsciuto " + rp);
			return;
		}

	}

	/**
	 * Returns every widget to its unanswered state by template. It always clears the type-4 lock
	 * first, even when it then stops on a missing template. For map_response items without choice
	 * interactions, and for correct_multiple, the whole item is rebuilt instead of reset widget by
	 * widget.
	 */
	public void resetExercise() {

		mLockedUntilReset = false;

		ResponseProcessing resolveProcessing = assessmentItem.getResponseProcessing();
		if (resolveProcessing == null) {
			Toast.makeText(mContext, "Impossibile valutare risposta", Toast.LENGTH_SHORT).show();
			Log.e("BOOKTAB", "responseprocessing nullo");
			return;
		}
		String rp = resolveProcessing.getTemplate();
		if (rp == null) {
			Toast.makeText(mContext, "Impossibile valutare risposta", Toast.LENGTH_SHORT).show();
			Log.e("BOOKTAB", "Template nullo");
			return;
		} else if (rp.equals(RESPONSE_PROCESSING_MATCHCORRECT)) {
			Log.d("BOOKTAB", "RESPONSE_PROCESSING_MATCHCORRECT ");

			Element root = (Element) assessmentItem.getItemBody().getContent();
			NodeList nl = root.getElementsByTagName("textEntryInteraction");
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					resetTextEntryInteraction(nl.item(i));
				}
			}

			nl = root.getElementsByTagName("hottextInteraction");
			if (nl != null && nl.getLength() > 0) {
				resetHotText();
			}

			nl = root.getElementsByTagName("inlineChoiceInteraction");
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					resetInlineChoiceInteraction(nl.item(i));
				}
			}

			nl = root.getElementsByTagName("choiceInteraction");
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					resetChoiceInteraction(nl.item(i));
				}
			}

			nl = root.getElementsByTagName("hotspotInteraction");
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					resetHotspotInteraction(nl.item(i));
				}
			}

		} else if (rp.equals(RESPONSE_PROCESSING_MAPRESPONSE)) {

			Log.d("BOOKTAB", "RESPONSE_PROCESSING_MAPRESPONSE ");
			Element root = (Element) assessmentItem.getItemBody().getContent();
			NodeList nl = root.getElementsByTagName("choiceInteraction");
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					resetChoiceInteractionMapRespose(nl.item(i));
				}
			} else {
				// Rebuilding discards every view under ll_qti_main, not only the drag-drop, so any
				// other answers in the item are lost as well.
				resetdragDropInteractionDordalixMapRespose();
			}
		} else if (rp.equals(RESPONSE_PROCESSING_CORRECTMULTIPLE)) {
			Log.d("BOOKTAB", "RESPONSE_PROCESSING_CORRECTMULTIPLE ");
			Element root = (Element) assessmentItem.getItemBody().getContent();

			NodeList dradDropInteractionList = root.getElementsByTagName("dragDropInteraction");
			if (dradDropInteractionList != null) {
				// The drag-drop is built by the same builder as under map_response, so it is reset
				// the same way: rebuilt.
				resetdragDropInteractionDordalixMapRespose();
			}
		} else {
			Toast.makeText(mContext, "Impossibile valutare risposta", Toast.LENGTH_SHORT)
				.show();
			Log.e("BOOKTAB", "Template sconsciuto " + rp);
			return;
		}
	}

	/**
	 * Checks the current answers and colors them, dispatching on the same templates as
	 * resolveExercise. correct_multiple has no branch here and ends in the unknown-template toast.
	 */
	public void verifyResponse() {

		// The listener hears state 0 before any check, even when the check then stops early.
		if (mListener != null)
			mListener.onExcerciseChangeState(0);
		ResponseProcessing resolveProcessing = assessmentItem.getResponseProcessing();
		if (resolveProcessing == null) {
			Toast.makeText(mContext, "Impossibile valutare risposta", Toast.LENGTH_SHORT).show();
			Log.e("BOOKTAB", "responseprocessing nullo");
			return;
		}
		String rp = resolveProcessing.getTemplate();
		if (rp == null) {
			Toast.makeText(mContext, "Impossibile valutare risposta", Toast.LENGTH_SHORT).show();
			Log.e("BOOKTAB", "Template nullo");
			return;
		} else if (rp.equals(RESPONSE_PROCESSING_MATCHCORRECT)) {

			Log.d("BOOKTAB", "RESPONSE_PROCESSING_MATCHCORRECT ");

			Element root = (Element) assessmentItem.getItemBody().getContent();
			NodeList nl = root.getElementsByTagName("textEntryInteraction");
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					verifyTextEntryInteraction(nl.item(i));
				}
			}

			nl = root.getElementsByTagName("hottextInteraction");
			if (nl != null && nl.getLength() > 0) {
				// A locked type-4 hottext is skipped, so the solution that resolveHottext drew is
				// not graded as if it were the user's answer.
				if (!mLockedUntilReset)
					verifyHotText();
			}

			nl = root.getElementsByTagName("inlineChoiceInteraction");
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					verifyInlineChoiceInteraction(nl.item(i));
				}
			}

			nl = root.getElementsByTagName("choiceInteraction");
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					verifyChoiceInteraction(nl.item(i));
				}
			}

			nl = root.getElementsByTagName("hotspotInteraction");
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					verifyHotspotInteraction(nl.item(i));
				}
			}

		} else if (rp.equals(RESPONSE_PROCESSING_MAPRESPONSE)) {
			Log.d("BOOKTAB", "RESPONSE_PROCESSING_MAPRESPONSE ");
			Element root = (Element) assessmentItem.getItemBody().getContent();
			NodeList nl = root.getElementsByTagName("choiceInteraction");
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					verifyChoiceInteractionMapRespose(nl.item(i));
				}
			} else {
				nl = root.getElementsByTagName("dragDropInteraction");
				if (nl != null && nl.getLength() > 0) {
					for (int i = 0; i < nl.getLength(); i++) {
						verifyDragdropInteractionDordalixMapResponse(
							nl.item(i));
					}
				}
			}
		} else {
			Toast.makeText(mContext, "Impossibile valutare risposta", Toast.LENGTH_SHORT)
				.show();
			Log.e("BOOKTAB", "Template sconsciuto " + rp);
			return;
		}
	}

	/**
	 * Colors the field green or red by testing its current text with
	 * CorrectResponse.isCorrectResponse. Fields without an identifier, a view or a correct
	 * response are left alone. The next keystroke turns the text black again through the field's
	 * watcher.
	 */
	private void verifyTextEntryInteraction(Node node) {

		Node responseIdentifier =
			node.getAttributes().getNamedItem("responseIdentifier");
		if (responseIdentifier == null) {
			return;
		}
		String rIdentifier = responseIdentifier.getNodeValue();
		EditText editText =
			(EditText) ll_qti_main.findViewWithTag(rIdentifier);
		if (editText == null) {
			return;
		}
		String text = editText.getText().toString();
		CorrectResponse correctResponse =
			assessmentItem.getResponseDeclarationByIdentifier(rIdentifier)
				.getCorrectResponse();
		if (correctResponse != null) {
			if (correctResponse.isCorrectResponse(text))
				editText.setTextColor(mContext.getResources().getColor(R.color.green_light));
			else
				editText.setTextColor(mContext.getResources().getColor(R.color.red_light));
		}

	}

	private void resetTextEntryInteraction(Node node) {

		Node responseIdentifier =
			node.getAttributes().getNamedItem("responseIdentifier");
		if (responseIdentifier == null) {
			return;
		}
		String rIdentifier = responseIdentifier.getNodeValue();
		EditText editText =
			(EditText) ll_qti_main.findViewWithTag(rIdentifier);
		if (editText == null) {
			return;
		}
		// Clearing through setText also fires the watcher, which turns the text black.
		editText.setText("");
	}

	/**
	 * Writes the first correct value into the field; any other accepted values are not shown.
	 */
	private void resolveTextEntryInteraction(Node node) {

		Node responseIdentifier =
			node.getAttributes().getNamedItem("responseIdentifier");
		if (responseIdentifier == null) {
			return;
		}
		String rIdentifier = responseIdentifier.getNodeValue();
		EditText editText =
			(EditText) ll_qti_main.findViewWithTag(rIdentifier);
		if (editText == null) {
			return;
		}
		Log.d("BOOKTAB", "resolveTextEntryInteraction");
		CorrectResponse correctResponse =
			assessmentItem.getResponseDeclarationByIdentifier(rIdentifier)
				.getCorrectResponse();
		if (correctResponse != null) {
			if (correctResponse.getValues() != null) {
				Log
					.d("BOOKTAB",
					   "resolveTextEntryInteraction correctresponse != null && correctresponse.getValues() !=null");
				editText.setText(correctResponse.getValues().get(0));
			}
		}
	}

	/**
	 * For a RadioGroup, hides every feedback text, turns every option black, shows the feedback of
	 * the checked option and colors that option green or red. A LinearLayout under the same tag is
	 * a checkbox group and goes to verifyChoiceInteractionMapRespose. Unchecked options are never
	 * colored.
	 */
	private void verifyChoiceInteraction(Node node) {
		Log.d("BOOKTAB", "verifyChoiceInteraction");
		Node responseIdentifier =
			node.getAttributes().getNamedItem("responseIdentifier");
		if (responseIdentifier == null) {
			return;
		}
		String rIdentifier = responseIdentifier.getNodeValue();
		View choices = ll_qti_main.findViewWithTag(rIdentifier);
		if (!(choices instanceof RadioGroup)) {
			if (choices instanceof LinearLayout)
				verifyChoiceInteractionMapRespose(node);
			return;
		}
		RadioGroup rg = (RadioGroup) choices;

		for (int i = 0; i < rg.getChildCount(); i++) {
			// The exact-class test matters: RadioButton extends TextView, so an instanceof
			// TextView test would hide the options too.
			if (rg.getChildAt(i).getClass() == TextView.class) {

				rg.getChildAt(i).setVisibility(View.INVISIBLE);
			} else if (rg.getChildAt(i).getClass() == RadioButton.class) {

				((RadioButton)rg.getChildAt(i))
					.setTextColor(mContext.getResources().getColor(android.R.color.black));
			}

		}

		// feedback inline della risposta selezionata
		View tv_feedBackInline_on =
			rg.findViewById(rg.getCheckedRadioButtonId() + Shift_textview);
		// With nothing checked the id is -1 + 777 = 776, which no option or feedback under the
		// group uses, so no feedback is shown.
		if (tv_feedBackInline_on != null) {
			tv_feedBackInline_on.setVisibility(View.VISIBLE);
		}

		int rbCheckId = rg.getCheckedRadioButtonId();
		if (rbCheckId < 0) {
			return;
		}

		RadioButton rbcheck = (RadioButton) rg.findViewById(rbCheckId);

		String rbTag = null;
		if (rbcheck == null)
			return;

		rbTag = (String) rbcheck.getTag();

		if (rbTag == null) {
			return;
		}
		CorrectResponse correctResponse =
			assessmentItem.getResponseDeclarationByIdentifier(rIdentifier)
				.getCorrectResponse();
		// Without a correct response the checked option stays black.
		if (correctResponse != null) {
			if (correctResponse.isCorrectResponse(rbTag))
				rbcheck.setTextColor(mContext.getResources().getColor(R.color.green_light));
			else
				rbcheck.setTextColor(mContext.getResources().getColor(R.color.red_light));
		}
	}

	/**
	 * Colors only checked hotspots: green when the identifier is correct, red otherwise. Unchecked
	 * buttons keep whatever background they had.
	 */
	private void verifyHotspotInteraction(Node node) {
		Log.d("BOOKTAB", "verifyHotspotInteraction");
		Node responseIdentifier =
			node.getAttributes().getNamedItem("responseIdentifier");
		if (responseIdentifier == null) {
			return;
		}
		String rIdentifier = responseIdentifier.getNodeValue();
		RelativeLayout rl =
			(RelativeLayout) ll_qti_main.findViewWithTag("RL_VIEW_" + rIdentifier);

		CorrectResponse correctResponse =
			assessmentItem.getResponseDeclarationByIdentifier(rIdentifier)
				.getCorrectResponse();
		if (rl == null)
			return;

		for (int i = 0; i < rl.getChildCount(); i++) {
			if ((rl.getChildAt(i).getClass() == ToggleButton.class)) {
				ToggleButton tb = (ToggleButton) rl.getChildAt(i);
				String tb_tag = (String) tb.getTag();
				if (tb_tag != null && correctResponse != null) {

					if (correctResponse.isCorrectResponse(tb_tag) && tb.isChecked())
						tb.setBackgroundColor(Color.GREEN);
					else if (tb.isChecked()) tb.setBackgroundColor(Color.RED);
				}
			}

		}

	}

	/**
	 * Checks every hotspot whose identifier is a correct value and paints it blue. resolveExercise
	 * resets first, so in single-choice mode no button is recorded as active when the first
	 * correct one is checked.
	 */
	private void resolveHotspotInteraction(Node node) {

		Log.d("BOOKTAB", "resolveHotspotInteraction");
		Node responseIdentifier =
			node.getAttributes().getNamedItem("responseIdentifier");
		if (responseIdentifier == null) {
			return;
		}
		String rIdentifier = responseIdentifier.getNodeValue();
		RelativeLayout rl =
			(RelativeLayout) ll_qti_main.findViewWithTag("RL_VIEW_" + rIdentifier);

		CorrectResponse correctResponse =
			assessmentItem.getResponseDeclarationByIdentifier(rIdentifier)
				.getCorrectResponse();
		if (rl == null)
			return;

		for (int i = 0; i < rl.getChildCount(); i++) {
			if ((rl.getChildAt(i).getClass() == ToggleButton.class)) {
				ToggleButton tb = (ToggleButton) rl.getChildAt(i);
				String tb_tag = (String) tb.getTag();
				if (tb_tag != null && correctResponse != null) {
					if (correctResponse.isCorrectResponse(tb_tag)) {
						// Blue is applied after setChecked, because the toggle listener paints
						// checked buttons gray.
						tb.setChecked(true);
						tb.setBackgroundColor(Color.BLUE);
					}
				}
			}
		}

	}

	/**
	 * Unchecks every hotspot and makes it transparent. Each setChecked(false) also runs the toggle
	 * listener, which in single-choice mode clears the active-button record.
	 */
	private void resetHotspotInteraction(Node node) {

		Log.d("BOOKTAB", "resetHotspotInteraction");
		Node responseIdentifier =
			node.getAttributes().getNamedItem("responseIdentifier");
		if (responseIdentifier == null) {
			return;
		}
		String rIdentifier = responseIdentifier.getNodeValue();
		RelativeLayout rl =
			(RelativeLayout) ll_qti_main.findViewWithTag("RL_VIEW_" + rIdentifier);
		if (rl == null)
			return;
		for (int i = 0; i < rl.getChildCount(); i++) {
			if ((rl.getChildAt(i).getClass() == ToggleButton.class)) {
				ToggleButton tb = (ToggleButton) rl.getChildAt(i);
				tb.setChecked(false);
				tb.setBackgroundColor(Color.TRANSPARENT);
			}
		}

	}

	/**
	 * Clears the radio selection, hides every feedback text and turns every option black. Checkbox
	 * groups under the same tag go to resetChoiceInteractionMapRespose.
	 */
	private void resetChoiceInteraction(Node node) {
		Log.d("BOOKTAB", "resetChoiceInteraction");
		Node responseIdentifier =
			node.getAttributes().getNamedItem("responseIdentifier");
		if (responseIdentifier == null) {
			return;
		}
		String rIdentifier = responseIdentifier.getNodeValue();
		View choices = ll_qti_main.findViewWithTag(rIdentifier);
		if (!(choices instanceof RadioGroup)) {
			if (choices instanceof LinearLayout)
				resetChoiceInteractionMapRespose(node);
			return;
		}
		RadioGroup rg = (RadioGroup) choices;
		rg.clearCheck();
		for (int i = 0; i < rg.getChildCount(); i++) {
			if (rg.getChildAt(i).getClass() == TextView.class) {

				rg.getChildAt(i).setVisibility(View.INVISIBLE);

			} else if (rg.getChildAt(i).getClass() == RadioButton.class) {

				((RadioButton)rg.getChildAt(i))
					.setTextColor(mContext.getResources().getColor(android.R.color.black));
			}
		}
	}

	/**
	 * Checks each correct option and paints it blue. In a RadioGroup checking an option unchecks
	 * the previous one, so with several correct values only the last stays checked, although all
	 * are painted.
	 */
	private void resolveChoiceInteraction(Node node) {
		Log.d("BOOKTAB", "resolveChoiceInteraction");
		Node responseIdentifier =
			node.getAttributes().getNamedItem("responseIdentifier");
		if (responseIdentifier == null) {
			return;
		}
		String rIdentifier = responseIdentifier.getNodeValue();
		View choices = ll_qti_main.findViewWithTag(rIdentifier);
		if (!(choices instanceof RadioGroup)) {
			if (choices instanceof LinearLayout)
				resolveChoiceInteractionMapRespose(node);
			return;
		}
		RadioGroup rg = (RadioGroup) choices;

		CorrectResponse correctResponse =
			assessmentItem.getResponseDeclarationByIdentifier(rIdentifier)
				.getCorrectResponse();

		for (int i = 0; i < rg.getChildCount(); i++) {
			if (rg.getChildAt(i).getClass() == RadioButton.class) {
				Log.d("BOOKTAB",
					  "resolveChoiceInteraction rg.getChildAt(i).getClass() == RadioButton.class");
				RadioButton rb = (RadioButton) rg.getChildAt(i);
				if (rb != null) {
					String rbTag = (String) rb.getTag();
					if (rbTag != null && correctResponse != null) {
						if (correctResponse.isCorrectResponse(rbTag)) {
							rb.setTextColor(mContext.getResources().getColor(R.color.blue_light));
							rb.setChecked(true);
						}
					}
				}
			}
		}
	}

	/**
	 * For checkbox groups, checked boxes turn green or red. An unchecked correct box turns blue
	 * only if the user checked at least one box, so an untouched question shows no hints. A
	 * missing group, or one whose first child is not a CheckBox, shows an "Errore nell'xml" toast.
	 */
	private void verifyChoiceInteractionMapRespose(Node node) {
		Log.d("BOOKTAB", "verifyChoiceInteractionMapRespose");

		Node responseIdentifier =
			node.getAttributes().getNamedItem("responseIdentifier");
		if (responseIdentifier == null) {
			return;
		}
		String rIdentifier = responseIdentifier.getNodeValue();
		LinearLayout ll =
			(LinearLayout) ll_qti_main.findViewWithTag(rIdentifier);
		if (ll != null && ll.getChildAt(0) instanceof CheckBox) {

			for (int i = 0; i < ll.getChildCount(); i++) {
				CheckBox cb = (CheckBox) ll.getChildAt(i);
				if (cb != null) {
					cb.setTextColor(mContext.getResources().getColor(android.R.color.black));
					String cbTag = (String) cb.getTag();
					if (cbTag != null) {

						CorrectResponse correctResponse = assessmentItem.getResponseDeclarationByIdentifier
							(rIdentifier).getCorrectResponse();

						if (correctResponse != null) {
							if (cb.isChecked()) {
								if (correctResponse.isCorrectResponse(cbTag))
									cb.setTextColor(mContext.getResources().getColor(R.color.green_light));
								else
									cb.setTextColor(mContext.getResources().getColor(R.color.red_light));
							} else if (correctResponse.isCorrectResponse(cbTag) &&
								checkIfAtLeastOneIscheded(ll)) {
								cb.setTextColor(mContext.getResources().getColor(R.color.blue_light));
							}
						}
					}
				}
			}
		} else {
			Toast.makeText(mContext, "Errore nell'xml", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Every child is cast to CheckBox, which holds for the groups addChoiceInteraction builds in
	 * checkbox mode.
	 */
	private boolean checkIfAtLeastOneIscheded(LinearLayout ll) {
		for (int i = 0; i < ll.getChildCount(); i++) {
			CheckBox cb = (CheckBox) ll.getChildAt(i);
			if (cb != null) {
				if (cb.isChecked())
					return true;
			}
		}
		return false;
	}

	/**
	 * Unchecks every box and turns it black. It shows the same "Errore nell'xml" toast as
	 * verification when the group is missing or not a checkbox group.
	 */
	private void resetChoiceInteractionMapRespose(Node node) {
		Log.d("BOOKTAB", "verifyChoiceInteractionMapRespose");

		Node responseIdentifier =
			node.getAttributes().getNamedItem("responseIdentifier");
		if (responseIdentifier == null) {
			return;
		}
		String rIdentifier = responseIdentifier.getNodeValue();
		LinearLayout ll =
			(LinearLayout) ll_qti_main.findViewWithTag(rIdentifier);
		if (ll != null && ll.getChildAt(0) instanceof CheckBox) {

			for (int i = 0; i < ll.getChildCount(); i++) {
				CheckBox cb = (CheckBox) ll.getChildAt(i);
				if (cb != null) {
					cb.setTextColor(mContext.getResources().getColor(android.R.color.black));
					cb.setChecked(false);
				}
			}
		} else {
			Toast.makeText(mContext, "Errore nell'xml", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Rebuilds the whole item body. ll_qti_main is emptied, a 40dp header bar and the
	 * identifier/title row are added, and deepParse runs again from the item root, which also
	 * reloads saved hottext state. The view-id counter is not restarted, so the new views get ids
	 * after the old ones.
	 */
	private void resetdragDropInteractionDordalixMapRespose() {
		ll_qti_main.removeAllViews();
		View black_line = new View(mContext);
		black_line.setBackgroundResource(R.drawable.qti_assessmentitem_header);
		LinearLayout.LayoutParams black_line_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * mScale + 0.5f));
		ll_qti_main.addView(black_line, black_line_params);
		setAssessmentItemHeader();
		deepParse(mContent, ll_qti_main);
	}

	/**
	 * Works on the first interaction in the list, for the layout adddragDropInteraction builds. In
	 * child 0, each slot row's first TextView loses its text and its dragged identifier and text,
	 * and a view in second position (the feedback) is removed. In child 1, each element found by
	 * its identifier tag gets its text and tags back from the matching dragElement.
	 */
	private void resetDragdropInteractionCorrectMultiple(NodeList dradDropInteractionList) {
		Log.d("BOOKTAB", "resetDragdropInteractionCorrectMultiple");

		Node dragdrop;

		dragdrop = dradDropInteractionList.item(0);
		Toast.makeText(mContext, "dragdrop.getNodeName(): " + dragdrop.getNodeName(), Toast.LENGTH_SHORT).show();
		Node responseIdentifier_dragdrop = dragdrop.getAttributes().getNamedItem("responseIdentifier");

		String responseIdentifier_dragdrop_value = responseIdentifier_dragdrop.getNodeValue();

		LinearLayout ll =
			(LinearLayout) ll_qti_main.findViewWithTag(responseIdentifier_dragdrop_value);
		if (ll != null && ll.getChildAt(0) instanceof LinearLayout) {

			for (int i = 0; i < ll.getChildCount(); i++) {
				LinearLayout ll_child = (LinearLayout) ll.getChildAt(i);
				if (ll_child != null) {
					if (i == 0) {
						// svuota gli slot di rilascio
						for (int j = 0; j < ll_child.getChildCount(); j++) {
							if (ll_child.getChildAt(j) instanceof LinearLayout) {
								LinearLayout ll_slot = (LinearLayout) ll_child.getChildAt(j);
								if (ll_slot.getChildAt(0) instanceof TextView) {
									TextView slot_tv = (TextView) ll_slot.getChildAt(0);
									slot_tv.setText("");
									slot_tv.setTag(R.id.tag_drag_element_identifier, null);
									slot_tv.setTag(R.id.tag_drag_element_text, null);
									TextView feedbakcTextView = (TextView) ll_slot.getChildAt(1);
									if (feedbakcTextView != null) {
										ll_slot.removeView(feedbakcTextView);
									}
								}
							}
						}
					} else if (i == 1) {
						// riempie con il testo gli elementi trascinabili
						NodeList children = dragdrop.getChildNodes();
						for (int j = 0; j < children.getLength(); j++) {
							Node childNode_sourcelist = children.item(j);
							if (childNode_sourcelist != null && childNode_sourcelist.getNodeName().equals("sourcelist")) {
								Log.d("BOOKTAB", "trovata sourcelist: " + childNode_sourcelist.getNodeName());

								NodeList childNode_sourcelist_children = childNode_sourcelist.getChildNodes();
								for (int z = 0; z < childNode_sourcelist_children.getLength(); z++) {
									Node childNode_sourcelist_child = childNode_sourcelist_children.item(z);
									if (childNode_sourcelist_child != null && childNode_sourcelist_child.getNodeName().equals("dragElement")) {
										Log.d("BOOKTAB", "trovato dragelement: " + childNode_sourcelist_child.getNodeName());
										Node itemNode2Child = childNode_sourcelist_child.getAttributes().getNamedItem("identifier");

										String identifier_value = itemNode2Child.getNodeValue();
										Log.d("BOOKTAB", "tag identifier: " + identifier_value);
										if (itemNode2Child != null) {
											TextView source_tv = (TextView) ll_qti_main.findViewWithTag
												(identifier_value);
											if (source_tv != null) {
												source_tv.setText(childNode_sourcelist_child.getTextContent());
												source_tv.setTag(R.id.tag_drag_element_identifier,
												                 identifier_value);
												source_tv.setTag(R.id.tag_drag_element_text,
																 childNode_sourcelist_child.getTextContent
																	 ());
											}

										}
									} else
										Log.d("BOOKTAB", "non è dragelement ma: " +
											childNode_sourcelist_child.getNodeName());

								}

							} else
								Log.d("BOOKTAB", "non è sourcelist ma: " + childNode_sourcelist
									.getNodeName());
						}
					}
				} else {
					Toast.makeText(mContext, "Errore nell'xml", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Turns all boxes black, then checks every correct box and paints it blue. Other boxes keep
	 * their state, which after resolveExercise's reset means unchecked.
	 */
	private void resolveChoiceInteractionMapRespose(Node node) {
		Log.d("BOOKTAB", "resolveChoiceInteractionMapRespose");
		Node responseIdentifier =
			node.getAttributes().getNamedItem("responseIdentifier");
		if (responseIdentifier == null) {
			return;
		}
		String rIdentifier = responseIdentifier.getNodeValue();
		LinearLayout ll =
			(LinearLayout) ll_qti_main.findViewWithTag(rIdentifier);
		if (ll != null && ll.getChildAt(0) instanceof CheckBox) {

			for (int i = 0; i < ll.getChildCount(); i++) {
				CheckBox cb = (CheckBox) ll.getChildAt(i);
				if (cb != null) {
					cb.setTextColor(mContext.getResources().getColor(android.R.color.black));
					String cbTag = (String) cb.getTag();
					if (cbTag != null) {
						CorrectResponse correctResponse =
							assessmentItem.getResponseDeclarationByIdentifier(rIdentifier)
								.getCorrectResponse();
						if (correctResponse != null) {
							if (correctResponse.isCorrectResponse(cbTag)) {
								cb.setChecked(true);
								cb.setTextColor(mContext.getResources().getColor(R.color.blue_light));
							}
						}
					}
				}
			}
		} else {
			Toast.makeText(mContext, "Errore nell'xml", Toast.LENGTH_SHORT).show();
			return;
		}

	}

	/**
	 * Matches each dragElement of the sourcelist against every slot row of child 0. While correct
	 * values remain, each slot visited is labelled "element N", N being the 1-based index of the
	 * value consumed. The counter advances on every slot visit across all elements. With 2 slots
	 * and 2 correct values, the first element's pass uses both indexes and later elements change
	 * nothing.
	 */
	private void resolveDragdropInteractionCorrectMultiple(Node dragDropInteraction_correctRep_MatchCorrect) {
		Log.d("BOOKTAB", "resolveDragdropInteractionCorrectMultiple");

		Node responseIdentifier_dragdrop = dragDropInteraction_correctRep_MatchCorrect.getAttributes()
			.getNamedItem("responseIdentifier");
		String responseIdentifier_dragdrop_value = responseIdentifier_dragdrop.getNodeValue();

		LinearLayout ll =
			(LinearLayout) ll_qti_main.findViewWithTag(responseIdentifier_dragdrop_value);
		if (ll != null && ll.getChildAt(0) instanceof LinearLayout) {

			for (int i = 0; i < ll.getChildCount(); i++) {
				LinearLayout ll_child = (LinearLayout) ll.getChildAt(i);
				if (ll_child != null) {
					if (i == 0) {
						// incrocia gli identifier della sourcelist con le risposte corrette
						NodeList children = dragDropInteraction_correctRep_MatchCorrect.getChildNodes();
						int responseId_counter = 0;

						for (int j = 0; j < children.getLength(); j++) {
							Node childNode_sourcelist = children.item(j);
							if (childNode_sourcelist != null && childNode_sourcelist.getNodeName()
								.equals("sourcelist")) {
								Log.d("BOOKTAB", "trovata sourcelist: " + childNode_sourcelist.getNodeName());

								NodeList childNode_sourcelist_children = childNode_sourcelist.getChildNodes();
								Log.d("BOOKTAB", "z: childNode_sourcelist_children.getLength" + childNode_sourcelist_children.getLength());

								for (int z = 0; z < childNode_sourcelist_children.getLength(); z++) {

									Log.d("BOOKTAB", "z: " + z);
									Node childNode_sourcelist_child = childNode_sourcelist_children.item(z);

									if (childNode_sourcelist_child != null &&
										childNode_sourcelist_child.getNodeName()
											.equals("dragElement")) {
										Log.d("BOOKTAB",
											  "trovato dragelement: " + childNode_sourcelist_child
												  .getNodeName());
										Node itemNode2Child = childNode_sourcelist_child.getAttributes()
											.getNamedItem("identifier");

										Log.d("BOOKTAB", "tag identifier: " + itemNode2Child.getNodeValue());

										for (int y = 0; y < ll_child.getChildCount(); y++) {

											if (ll_child.getChildAt(y) instanceof LinearLayout) {
												LinearLayout ll_slot = (LinearLayout) ll_child.getChildAt(y);
												if (ll_slot.getChildAt(0) instanceof TextView && itemNode2Child != null) {
													TextView slot_tv = (TextView) ll_slot.getChildAt(0);
													CorrectResponse correctResponse_dragdrop = assessmentItem
														.getResponseDeclarationByIdentifier(responseIdentifier_dragdrop_value)
														.getCorrectResponse();
													ArrayList<String> correctResponseList = correctResponse_dragdrop.getValues();
													Log.d("BOOKTAB", "values.size() " + correctResponseList.size());
													if (correctResponse_dragdrop != null && responseId_counter < correctResponseList.size()) {
														int nextCounter = responseId_counter + 1;
														String correctResponseId = correctResponse_dragdrop
															.getValuefromArrayList(responseId_counter);
														Log.d("BOOKTAB", "{\n" +
															"correctresponseid: " + correctResponseId);
														Log.d("BOOKTAB", "identifier: " + itemNode2Child);

														Log.d("BOOKTAB",
															  "getCharacterDataFromElement(childNode_sourcelist_child): " +
																  StringUtil.getCharacterDataFromElement
																	  (childNode_sourcelist_child));
														Log.d("BOOKTAB",
															  "childNode_sourcelist_child.getNodeValue(): "
																  + childNode_sourcelist_child.getNodeValue() +
																  "\n" +
																  "}\n");

														slot_tv.setText("element " + nextCounter);

														if (itemNode2Child.equals(correctResponseId)) {
															slot_tv.setText(StringUtil
																				.getCharacterDataFromElement
																					(childNode_sourcelist_child));
														}
														responseId_counter = nextCounter;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				} else
					Toast.makeText(mContext, "Errore nell'xml", Toast.LENGTH_SHORT).show();
			}
		}
	}

	//metodo relativo al dragdropinteraction upgradato
	private void resolveDragdropInteractionDordalixMapResponse(
		Node dragddropInteraction) {
		// Fills the slots with the correct answers, starting from the root view tagged with the
		// responseIdentifier. Example: the value "C Y" moves the chip tagged "drag_C" into the
		// slot tagged "slot_Y" through fillSlot, which hides the chip. Pairs whose slot or chip
		// view is missing are skipped. Because resolveExercise resets (rebuilds) first, every chip
		// is visible and every slot empty beforehand.
		Log.d("BOOKTAB",
			  "resolveDragdropInteractionDordalixMapResponse");
		Node responseIdentifier = dragddropInteraction
			.getAttributes().getNamedItem("responseIdentifier");
		if (responseIdentifier != null)
		{
			String rIdentifier = responseIdentifier.getNodeValue();
			String tag = responseIdentifier.getNodeValue();
			LinearLayout ll_source =
				(LinearLayout) ll_qti_main.findViewWithTag(tag);
			ArrayList<String> slotIds = (ArrayList<String>) ll_source
				.getTag(R.id.slots_identifier_arrl);
			Map<String, String> sourceData = (Map<String, String>) ll_source
				.getTag(R.id.source_list_hashmap);
			CorrectResponse correctResponse = assessmentItem
				.getResponseDeclarationByIdentifier(rIdentifier)
				.getCorrectResponse();
			ArrayList<String> arrl = correctResponse.getValues();
			for (int i = 0; i < arrl.size(); i++) {
				Log.d("BOOKTAB", "arrl.get(i)" + arrl.get(i));
				String[] parts = arrl.get(i).split(" ");
				// ogni valore ha la forma "<drag> <slot>"
				String source = parts[0];
				String slot = parts[1];
				TextView tv_slot = (TextView) ll_source.findViewWithTag("slot_"
																			+ slot);
				if (tv_slot == null) {
					continue;
				}
				TextView tv_source = (TextView) ll_source
					.findViewWithTag("drag_" + source);
				if (tv_source == null)
					continue;
				fillSlot(tv_slot, tv_source, source);
			}
		}
	}

	private void verifyDragdropInteractionDordalixMapResponse(
		Node dragddropInteraction) {
		// For each correct "<drag> <slot>" pair, the slot is examined only when it is filled
		// (item_drag_id > 0). If the identifier recorded in the slot equals the expected drag, the
		// slot text turns green. Otherwise the chip whose view id the slot holds is shown again
		// and the slot is emptied. Example: pair "A X" with chip B in slot X makes B reappear and
		// X show the placeholder. Filled slots named in no pair are not checked.
		Log.d("BOOKTAB",
			  "resolveDragdropInteractionDordalixMapResponse");
		Node responseIdentifier = dragddropInteraction
			.getAttributes().getNamedItem("responseIdentifier");
		if (responseIdentifier != null)
		{
			String rIdentifier = responseIdentifier.getNodeValue();
			String tag = responseIdentifier.getNodeValue();
			LinearLayout ll_source =
				(LinearLayout) ll_qti_main.findViewWithTag(tag);
			ArrayList<String> slotIds = (ArrayList<String>) ll_source
				.getTag(R.id.slots_identifier_arrl);
			Map<String, String> sourceData = (Map<String, String>) ll_source
				.getTag(R.id.source_list_hashmap);
			CorrectResponse correctResponse = assessmentItem
				.getResponseDeclarationByIdentifier(rIdentifier)
				.getCorrectResponse();
			ArrayList<String> arrl = correctResponse.getValues();
			for (int i = 0; i < arrl.size(); i++) {
				Log.d("BOOKTAB", "arrl.get(i)" + arrl.get(i));
				String[] parts = arrl.get(i).split(" ");
				// ogni valore ha la forma "<drag> <slot>"
				String drag_element = parts[0];
				String slot_element = parts[1];
				TextView tv_slot = (TextView) ll_source.findViewWithTag("slot_"
																			+ slot_element);
				if (tv_slot == null) {
					continue;
				}
				TextView tv_source = (TextView) ll_source
					.findViewWithTag("drag_" + drag_element);
				Integer drag_id_popolated =
					(Integer) tv_slot
						.getTag(R.id.item_drag_id);
				if (drag_id_popolated > 0) {
					String correctRespforSlot =
						(String) tv_slot
							.getTag(R.id
										.item_dragged_response_onslot);
					if (correctRespforSlot != null) {
						Log.d("BOOKTAB",
							  "correctRespforSlot: " +
								  correctRespforSlot);
						Log.d("BOOKTAB", "slotX: " + slot_element);
						Log.d("BOOKTAB", "dragX: " + drag_element);
						if (correctRespforSlot.equals(drag_element)) {
							Log.d("BOOKTAB",
								  "RISPOSTA CORRETTA" +
									  tv_slot.getTag());
							tv_slot.setTextColor(Color
													 .GREEN);
						} else {
							Log.d("BOOKTAB",
								  "RISPOSTA ERRATA" +
									  tv_slot.getTag());
							// The chip is found through the whole window by the view id stored in
							// the slot.
							mActivity.findViewById(drag_id_popolated)
								.setVisibility(View.VISIBLE);
							resetSlot(tv_slot);
						}
					}
				}
			}
		}
	}

	/**
	 * Maps the selected spinner text back to an inlineChoice by exact text match, then colors the
	 * selected row green or red according to that choice's identifier. The "(Seleziona)"
	 * placeholder matches no choice, so nothing is colored. With duplicate texts, the first
	 * matching choice decides.
	 */
	private void verifyInlineChoiceInteraction(Node node) {
		Log.d("BOOKTAB", "verifyInlineChoiceInteraction");
		Node responseIdentifier =
			node.getAttributes().getNamedItem("responseIdentifier");
		if (responseIdentifier == null) {
			return;
		}
		String rIdentifier = responseIdentifier.getNodeValue();
		Spinner sp =
			(Spinner) ll_qti_main.findViewWithTag(rIdentifier);
		String value = (String) sp.getSelectedItem();
		SpinnerAdapter adapter = sp.getAdapter();
		Log.d("BOOKTAB", "verifyInlineChoiceInteraction value: " + value);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeName().equals("inlineChoice")) {
				String texContent = child.getTextContent();
				if (texContent.equals(value)) {
					Node itemNode2 =
						child.getAttributes().getNamedItem("identifier");
					if (itemNode2 != null) {
						String identifier = itemNode2.getNodeValue();
						Log.d("BOOKTAB",
							  "verifyInlineChoiceInteraction identifier: " +
								  identifier);
						CorrectResponse correctResponse =
							assessmentItem.getResponseDeclarationByIdentifier(rIdentifier)
								.getCorrectResponse();
						TextView tv_selectedSpinner =
							(TextView) sp.getSelectedView();
						if (correctResponse != null) {
							if (correctResponse.isCorrectResponse(identifier)) {
								tv_selectedSpinner.setTextColor(mContext.getResources().getColor(R.color
								                                                                  .green_light));

							} else {
								tv_selectedSpinner.setTextColor(mContext.getResources().getColor(R.color
								                                                                  .red_light));
							}
						}
						return;
					}
				}
			}
		}
	}

	private void resetInlineChoiceInteraction(Node node) {
		Log.d("BOOKTAB", "resetInlineChoiceInteraction");
		Node responseIdentifier =
			node.getAttributes().getNamedItem("responseIdentifier");
		if (responseIdentifier == null) {
			return;
		}
		String rIdentifier = responseIdentifier.getNodeValue();
		Spinner sp = (Spinner) ll_qti_main.findViewWithTag(rIdentifier);
		// Position 0 is the placeholder that addInlineChoiceInteraction always inserts first.
		sp.setSelection(0);
	}

	/**
	 * Selects the option showing the text of the first correct identifier. The lookup goes
	 * identifier → text → adapter position because the adapter holds only texts, possibly
	 * shuffled, with the placeholder at 0.
	 */
	private void resolveInlineChoiceInteraction(Node node) {
		Log.d("BOOKTAB", "resolveInlineChoiceInteraction");
		Node responseIdentifier =
			node.getAttributes().getNamedItem("responseIdentifier");
		if (responseIdentifier == null) {
			return;
		}
		String rIdentifier = responseIdentifier.getNodeValue();
		Spinner sp = (Spinner) ll_qti_main.findViewWithTag(rIdentifier);
		SpinnerAdapter adapter = sp.getAdapter();
		CorrectResponse correctResponse =
			assessmentItem.getResponseDeclarationByIdentifier(rIdentifier)
				.getCorrectResponse();
		ArrayList<String> arr = correctResponse.getValues();
		String rightChoiceIndentifier = arr.get(0);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeName().equals("inlineChoice")) {
				Node itemNode2 =
					child.getAttributes().getNamedItem("identifier");
				if (itemNode2 != null) {
					String identifier = itemNode2.getNodeValue();
					String texContent = child.getTextContent();
					Log.d("BOOKTAB",
						  "verifyInlineChoiceInteraction identifier: " +
							  identifier);
					if (identifier.equals(rightChoiceIndentifier)) {
						for (int k = 0; k < adapter.getCount(); k++) {
							String correctText = (String) adapter.getItem(k);
							Log.d("BOOKTAB", "item: " + correctText + " vs ");
							if (correctText.equals(texContent)) {
								sp.setSelection(k);
								return;
							}
						}
					}
				}
			}
		}
	}

	/*	<inlineChoiceInteraction responseIdentifier="SCEGLI_GIUSTO" shuffle="true">
		<prompt>Which of the Lion Guy's friends to have in your team.</prompt>
		<inlineChoice identifier="Choice_0">Beat Man</inlineChoice>
		<inlineChoice identifier="Choice_1">T'challa</inlineChoice>
		<inlineChoice identifier="Choice_2">Iron Gost</inlineChoice>
		<inlineChoice identifier="Choice_3">Deadpool</inlineChoice>
		<inlineChoice identifier="Choice_4">Isabella Swan</inlineChoice>
	</inlineChoiceInteraction>*/
	private void addInlineChoiceInteraction(Node child_inlineChoiceInteraction, ViewGroup layout) {

		// Adds a Spinner tagged with the responseIdentifier and filled with the inlineChoice
		// texts. Placement follows the same break and right-of rules as inline text, and a pending
		// break is consumed.
		Spinner sp = new Spinner(mContext);
		NamedNodeMap attrs_inlineChoiceInteraction = child_inlineChoiceInteraction.getAttributes();
		Node itemNode =
			attrs_inlineChoiceInteraction.getNamedItem("responseIdentifier");
		if (itemNode != null)
			sp.setTag(itemNode.getNodeValue());
		itemNode = attrs_inlineChoiceInteraction.getNamedItem("shuffle");
		boolean shuffle_isTrue = false;
		// shuffle="true" in any letter case shuffles the texts with a time-based seed, so the
		// order can differ on each rendering.
		if (itemNode != null)
			shuffle_isTrue =
				itemNode.getNodeValue().equalsIgnoreCase("true");
		ArrayList<String> inlineChoice_textContents_Array_list = new ArrayList<String>();
		NodeList children_inlineInteraction =
			child_inlineChoiceInteraction.getChildNodes();
		for (int i_inlineCI = 0; i_inlineCI < children_inlineInteraction.getLength(); i_inlineCI++) {
			Node child_inlineInteraction = children_inlineInteraction.item(i_inlineCI);
			if (child_inlineInteraction.getNodeName().equals("inlineChoice")) {
				inlineChoice_textContents_Array_list.add(child_inlineInteraction.getTextContent());
			}
		}
		if (shuffle_isTrue) {
			long seed = System.nanoTime();
			Collections.shuffle(inlineChoice_textContents_Array_list, new Random(seed));
		}
		// The placeholder goes in after shuffling, so it always stays at position 0.
		inlineChoice_textContents_Array_list.add(0, "  (Seleziona)  ");
		ArrayAdapter<String> aa_tmp =
			new ArrayAdapter<String>(mContext,
			                         R.layout.qti_spinner_item,
			                         inlineChoice_textContents_Array_list);
		aa_tmp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(aa_tmp);
		sp.setId(mViewId);
		mViewId++;
		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams
			.WRAP_CONTENT);
		if (hasBreak) {
			parms.addRule(RelativeLayout.BELOW, (mViewId - 1) - 1);
			hasBreak = false;
		} else {
			parms.addRule(RelativeLayout.RIGHT_OF, (mViewId - 1) - 1);
			parms.addRule(RelativeLayout.ALIGN_TOP, (mViewId - 1) - 1);
		}

		layout.addView(sp, parms);
	}

	/**
	 * Puts a chip's text into a slot. The slot records the chip's view id and the answer
	 * identifier, turns blue and becomes draggable itself, so its content can move to another slot
	 * or back to the chip list. The chip is made INVISIBLE, keeping its place in the flow.
	 */
	private void fillSlot(TextView tv_toFill, TextView tv_filling, String answer) {
		tv_toFill.setTag(R.id.item_drag_id, tv_filling.getId());
		tv_toFill.setTag(R.id.item_dragged_response_onslot, answer);
		tv_toFill.setText(tv_filling.getText());
		tv_toFill.setTextColor(Color.BLUE);
		tv_toFill.setOnTouchListener(new ItemDraggableListener());
		tv_filling.setVisibility(View.INVISIBLE);
	}

	/**
	 * Marks the slot empty with item_drag_id -1, shows the placeholder with a trailing space and
	 * removes the touch listener, so an empty slot cannot be dragged. item_dragged_response_onslot
	 * is left as it was; verifyDragdropInteractionDordalixMapResponse checks item_drag_id before
	 * reading it.
	 */
	private void resetSlot(TextView tv_slot) {
		tv_slot.setTag(R.id.item_drag_id, -1);
		tv_slot.setText("[_____] ");
		tv_slot.setTextColor(Color.BLACK);

		tv_slot.setOnTouchListener(null);
	}

	/**
	 * Resets this exercise and both sheets. Marking the hottext as touched makes the next
	 * saveState queue the NORMAL status remotely. Returns false, while resolv and verify return
	 * true.
	 */
	@Override
	public boolean reset() {
		exerciseStatusIndex = QtiExerciseStatus.NORMAL;
		if (mBottom_exercise != null)
			mBottom_exercise.reset();
		if (mTop_exercise != null)
			mTop_exercise.reset();
		mHottextTouched = true;
		resetExercise();
		return false;
	}

	@Override
	public boolean resolv() {
		// The status is SOLVED before resolveExercise runs, so a save right after stores SOLVED,
		// and the next loadHottextState replays the solution.
		exerciseStatusIndex = QtiExerciseStatus.SOLVED;
		if (mBottom_exercise != null)
			mBottom_exercise.resolv();
		if (mTop_exercise != null)
			mTop_exercise.resolv();
		mHottextTouched = true;
		resolveExercise();
		return true;
	}

	@Override
	public boolean verify() {
		// A saved VERIFIED status makes the next load re-apply the saved marks and then run the
		// verification again.
		exerciseStatusIndex = QtiExerciseStatus.VERIFIED;
		if (mBottom_exercise != null)
			mBottom_exercise.verify();
		if (mTop_exercise != null)
			mTop_exercise.verify();
		mHottextTouched = true;
		verifyResponse();
		return true;
	}

	@Override
	public boolean isHasSolution() {
		return hasSolution;
	}

	@Override
	public void setHasSolution(boolean hasSolution) {
		// Only the forced flag and the value change here; nothing else in this class reacts to the
		// call.
		forcedSolution = true;
		this.hasSolution = hasSolution;
	}

	@Override
	public boolean isHasVerify() {
		return hasVerify;
	}

	@Override
	public void setHasVerify(boolean hasVerify) {
		forcedVerify = true;
		this.hasVerify = hasVerify;
	}

	@Override
	public boolean isHasReset() {
		return hasReset;
	}

	@Override
	public void setHasReset(boolean hasReset) {
		forcedReset = true;
		this.hasReset = hasReset;
	}

	@Override
	public boolean isSendPDF() {
		Log.d("BOOKTAB", "isSendPDF() returns " + sendPDF);
		return sendPDF;
	}

	@Override
	public void setSendPDF(boolean sendPDF) {
		this.sendPDF = sendPDF;
	}

	/**
	 * Only hottext interactions persist state here; other widgets keep their answers only as long
	 * as their views live. Each sheet saves its own state.
	 */
	@Override
	public void saveState() {
		Element root = (Element) assessmentItem.getItemBody().getContent();
		NodeList nl = root.getElementsByTagName("hottextInteraction");
		if (nl != null && nl.getLength() > 0) {
			saveHottextState();
		}
		if (mBottom_exercise != null)
			mBottom_exercise.saveState();
		if (mTop_exercise != null)
			mTop_exercise.saveState();
	}

	/**
	 * Restores hottext marks from the preferences file "QtiPrefs#<volume>#<unit>": the JSON is
	 * under btbid and the status under btbid + "_status". A SOLVED status skips the saved marks
	 * and schedules resolveHottext. Otherwise each exercise_items entry with start and end is
	 * replayed: types 1 and 3 as highlights, type 4 as sorted ranges re-applied with their
	 * replacement texts. A VERIFIED status then schedules verifyHotText. Malformed JSON is
	 * printed, and any entries not yet applied are dropped.
	 */
	private void loadHottextState() {
		TextView tv = (TextView) ll_qti_main.findViewById(R.id.tag_hottext_element);
		if (tv == null)
			return;
		// Each volume-and-unit pair has its own preference file, so btbid keys only need to be
		// unique within one unit.
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME + "#" + mVolumeId + "#" + mUnitId, Context.MODE_PRIVATE);
		String status = settings.getString(btbid + "_status", null);
		Log.d("BOOKTAB", "loadHottextState STATUS: " + status);
		if (status != null && status.equals(QtiExerciseStatus.exerciseStatus[QtiExerciseStatus.SOLVED])) {
			Log.d("BOOKTAB", "loadHottextState Resolved, eseguo postResolveHottext");
			exerciseStatusIndex = QtiExerciseStatus.SOLVED;
			postResolveHottext();
			return;
		}
		String json = settings.getString(btbid, null);
		Log.d("BOOKTAB", "QTIexercise.loadHottextState settingsNew.getString: json:" + json);
		if (json != null) {
			try {
				JSONArray items = new JSONObject(json).getJSONArray("exercise_items");
				AssociateInteraction associateInteraction = mItemBody.getAssociateInteraction();
				ArrayList<Range> ranges = new ArrayList<Range>();
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					int start = item.getInt("start");
					int end = item.getInt("end");
					int color = BooktabApplication.QTI_YELLOW;
					// Type 3 entries name their associable choice, whose color replaces the
					// default yellow.
					if (mHottextInteractionType == 3) {
						color = associateInteraction.getSimpleAssociableChoiceByIdentifier(item.getString("choice"))
							.getColor();
					}
					SpannableString text = (SpannableString) tv.getText();
					// Type 4 entries carry "text"; a missing value reads as "", meaning the range
					// was marked but not edited.
					if (mHottextInteractionType == 4) {
						String newText = item.optString("text", "");
						Range range = new Range(start + "-" + end);
						range.setText(newText);
						ranges.add(range);
					} else
						hottext(text, start, end, color);
				}
				if (mHottextInteractionType == 4) {
					Collections.sort(ranges);
					loadHottextType4(tv, ranges);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (status != null && status.equals(QtiExerciseStatus.exerciseStatus[QtiExerciseStatus.VERIFIED])) {
				Log.d("BOOKTAB", "loadHottextState Verified, eseguo postVerifyHottext");
				exerciseStatusIndex = QtiExerciseStatus.VERIFIED;
				postVerifyHottext();
			}
		}
	}

	/**
	 * Re-applies type-4 edits in one pass over a builder copy. Saved ranges use original-text
	 * offsets, so extraChars shifts each range by the length change of the edits before it.
	 * Example: range 5-9 replaced by "abcdef" adds 2, so a later range 20-22 is applied at 22-24.
	 * Every range gets a RangeMarkSpan and a yellow highlight. Edited ranges have their text
	 * replaced; unedited ones are queued for a pencil icon.
	 */
	private void loadHottextType4(final TextView tv, ArrayList<Range> ranges) {
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(tv.getText());
		final ArrayList<Range> spunte = new ArrayList<Range>();
		int extraChars = 0;
		for (Range range : ranges) {
			int start = range.getStart() + extraChars;
			int end = range.getEnd() + extraChars;
			strBuilder.setSpan(new RangeMarkSpan(range.getStringRange(), range.getText(),
				strBuilder.subSequence(start, end).toString()), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			strBuilder.setSpan(new BackgroundColorSpan(BooktabApplication.QTI_YELLOW), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			String newText = range.getText();
			if (!newText.equals("")) {
				strBuilder.replace(start, end, newText);
				int delta = newText.length() - (end - start);
				Log.d("BOOKTAB", "Extrachars: " + delta);
				extraChars += delta;
				continue;
			}
			// range non ancora modificato: servirà l'icona di modifica
			spunte.add(new Range(start + "-" + end));
		}
		tv.setText(strBuilder);
		// The icons are added from a posted Runnable, after the new text has been set, because
		// addHottextEditIcon needs the TextView's Layout. loading=true stops it from adding a
		// second mark.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout rl_bitmap = (RelativeLayout) ll_qti_main.findViewById(R.id.rl_bitmap);
				for (Range range : spunte) {
					try {
						addHottextEditIcon(tv, range.getStart(), range.getEnd(), rl_bitmap,
							R.drawable.qti_pen2, true);
					} catch (NumberFormatException e) {
					}
				}
			}
		});
	}

	/**
	 * Serialises the hottext marks through HottextInteraction according to the type, then writes
	 * the JSON (or null) under btbid and the status under btbid + "_status", each with a
	 * synchronous commit. When a state target exists and the user has touched the exercise, the
	 * state is wrapped as {sheet_id, status, exercises: [state]} and queued on StateQueueManager.
	 * Returns the state, or null when there is no hottext view.
	 */
	private JSONObject saveHottextState() {
		TextView tv = (TextView) ll_qti_main.findViewById(R.id.tag_hottext_element);
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME + "#" + mVolumeId + "#" + mUnitId, Context.MODE_PRIVATE);
		JSONObject state = null;
		if (tv != null) {
			HottextInteraction hottextInteraction = (HottextInteraction) tv.getTag();
			if (mHottextInteractionType == 3) {
				AssociateInteraction associateInteraction = mItemBody.getAssociateInteraction();
				state = hottextInteraction.getStateType3(btbid, tv, associateInteraction);
			} else if (mHottextInteractionType == 4) {
				state = hottextInteraction.getStateType4(btbid, tv);
			} else {
				state = hottextInteraction.getState(btbid, tv);
			}
			// isNew is taken before the write below, so the first save for this btbid queues
			// "create" and later saves queue "update".
			boolean isNew = !settings.contains(btbid);
			if (state == null) {
				Log.d("BOOKTAB", "JSON hottext nullo");
				settings.edit().putString(btbid, null).commit();
			} else {
				Log.d("BOOKTAB", "JSON hottext:\n" + state);
				settings.edit().putString(btbid, state.toString()).commit();
			}
			// The status commit sits inside the log call's arguments, so it runs even though the
			// statement reads like logging.
			Log.d("BOOKTAB",
				"saveHottextState commit status on preferences: " + settings.edit()
					.putString(btbid + "_status", QtiExerciseStatus.exerciseStatus[exerciseStatusIndex]).commit()
					+ " status: " + QtiExerciseStatus.exerciseStatus[exerciseStatusIndex]);
			if (mCurrentState != null && mHottextTouched) {
				JSONObject exercise = new JSONObject();
				JSONArray exercises = new JSONArray();
				exercises.put(state);
				try {
					exercise.put("sheet_id", btbid).put("status", QtiExerciseStatus.exerciseStatus[exerciseStatusIndex])
						.put("exercises", exercises);
					if (isNew) {
						mStateQueueManager.queue(mCurrentState, btbid, "create", "exercise_state", mVolumeId,
							mUnit.getBtbid(), exercise.toString());
					} else {
						mStateQueueManager.queue(mCurrentState, btbid, "update", "exercise_state", mVolumeId,
							mUnit.getBtbid(), exercise.toString());
					}
					Log.d("BOOKTAB", "saveHottextState ACCODATO STATO JSONObject exercise: " + exercise.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Log.d("BOOKTAB",
					"saveHottextState mCurrentState: " + mCurrentState + " mHottextTouched: " + mHottextTouched);
			}
		}
		return state;
	}

	/**
	 * A no-argument Handler binds to the calling thread's looper, so the verification runs later
	 * on that thread: after 2000ms when called during deepParse's loading phase, after 300ms
	 * otherwise.
	 */
	private void postVerifyHottext() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				verifyHotText();
			}
		}, mLoading ? 2000L : 300L);
	}

	/**
	 * The same deferral for resolveHottext. A type-4 resolve scheduled this way also sets the
	 * lock, just like a direct call.
	 */
	private void postResolveHottext() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				resolveHottext();
			}
		}, mLoading ? 2000L : 300L);
	}

	// rilascio nell'area sorgente: riporta l'elemento trascinato da uno slot alla lista
	private class ResetDragListener implements View.OnDragListener {

		/**
		 * Accepts drags that start from a filled slot. Chips are refused by comparing item_type
		 * with the literal "drag" by reference, which matches because the tag was set from the
		 * same interned literal. Entering and leaving the area toggles a gray highlight. A drop
		 * shows the slot's chip again and empties the slot.
		 */
		@Override
		public boolean onDrag(View v, DragEvent event) {
			TextView tv_drag = (TextView) event.getLocalState();
			if (tv_drag.getTag(R.id.item_type) == "drag")
				return false;
			switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_ENTERED:
					v.setBackgroundColor(Color.LTGRAY);
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					v.setBackgroundColor(Color.WHITE);
					break;
				case DragEvent.ACTION_DROP:
					// The dragged slot's item_drag_id is the hidden chip's view id, or -1 when the
					// slot is empty.
					int drag_id_popolated = (Integer) tv_drag.getTag(R.id.item_drag_id);
					if (drag_id_popolated > 0) {
						mActivity.findViewById(drag_id_popolated).setVisibility(View.VISIBLE);
					}
					resetSlot(tv_drag);
					v.setBackgroundColor(Color.WHITE);
					break;
				default:
					break;
			}
			return true;
		}
	}

	/**
	 * Drop handling for slot words. If the target slot already holds a chip, that chip is shown
	 * again first. A drag from another slot moves that slot's chip id, answer and text into the
	 * target and empties the source. A drag from a chip fills the target through fillSlot.
	 * Returning true for every event keeps the slot registered to receive the drop.
	 */
	private class ChoiceDragListener implements View.OnDragListener {

		@Override
		public boolean onDrag(View v, DragEvent event) {

			final int action = event.getAction();
			switch (action) {

				case DragEvent.ACTION_DROP:
					final View view_drag = (View) event.getLocalState();
					final TextView tv_to_fill = (TextView) v;
					int drag_id_popolated = -1;
					final TextView tv_drag = (TextView) view_drag;
					// Every slot built by addText starts with item_drag_id -1, so this unboxing
					// always finds a value.
					drag_id_popolated = (Integer) tv_to_fill.getTag(R.id.item_drag_id);

					if (drag_id_popolated > 0) {
						View tv_prev = mActivity.findViewById(drag_id_popolated);
						tv_prev.setVisibility(View.VISIBLE);
					}

					if (tv_drag.getTag(R.id.item_type) == "slot") {
						tv_to_fill.setTag(R.id.item_drag_id, tv_drag.getTag(R.id.item_drag_id));
						tv_to_fill.setTag(R.id.item_dragged_response_onslot, tv_drag.getTag(R.id.item_dragged_response_onslot));
						tv_to_fill.setText(tv_drag.getText());
						tv_to_fill.setTextColor(Color.BLUE);
						tv_to_fill.setOnTouchListener(new ItemDraggableListener());
						resetSlot(tv_drag);
					} else {
						final String response_on_slot =
							(String) tv_drag.getTag(R.id.item_dragged_response_onslot);
						Log.d("BOOKTAB", "resp_on_slot: " + response_on_slot);
						fillSlot(tv_to_fill, tv_drag, response_on_slot);
					}
					break;

				default:
					break;
			}
			return true;
		}
	}

	/**
	 * Drop listener with two modes. Built with a DraggableExercise, it moves the dropped view into
	 * ll_qti_main at the element's scaled x and y and, when feedback is on, checks the drop by the
	 * exercise's version. Built with catchAll, as the slot-and-chip layout does, it copies the
	 * dragged text into an empty slot and gives immediate right or wrong feedback against the
	 * slot's expected identifier.
	 */
	class MyDragListener implements View.OnDragListener {
		private boolean catchAll = false;
		private DraggableExercise draggableExercise;
		private boolean feedback;
		private boolean multiple;

		public MyDragListener(DraggableExercise draggableExercise, Target target) {
			this.draggableExercise = draggableExercise;
			feedback = this.draggableExercise.isFeedback();
			multiple = target.isMultiple();
		}

		public MyDragListener(DraggableExercise draggableExercise, boolean multiple) {
			this.draggableExercise = draggableExercise;
			feedback = this.draggableExercise.isFeedback();
			this.multiple = multiple;
		}

		/**
		 * This constructor leaves draggableExercise null and feedback and multiple false, so only
		 * the text-copy branch of ACTION_DROP runs.
		 */
		public MyDragListener(boolean catchAll) {
			this.catchAll = catchAll;
		}

		@Override
		public boolean onDrag(View v, DragEvent event) {
			Log.d("BOOKTAB", "ONDRAG" + v.getClass().getCanonicalName());
			int action = event.getAction();
			final View view_source = (View) event.getLocalState();
			switch (action) {
				// A single-target LinearLayout or FlowLayout that already holds a child opts out
				// by returning false, and gets no further events for this drag.
				case DragEvent.ACTION_DRAG_STARTED:
					Log.d("BOOKTAB", "ACTION_DRAG_STARTED" + v.getClass().getCanonicalName());
					if (v instanceof LinearLayout) {
						LinearLayout ll_target = (LinearLayout) v;
						if (!multiple && ll_target.getChildCount() > 0)
							return false;
					}
					if (v instanceof FlowLayout) {
						FlowLayout fl_target = (FlowLayout) v;
						if (!multiple && fl_target.getChildCount() > 0)
							return false;
					}
					break;

				case DragEvent.ACTION_DROP:
					Log.d("BOOKTAB", "ACTION_DROP");
					// Dragged views whose tag is not a DraggableElement, or whose parent is a
					// RelativeLayout, are refused. Element coordinates are in dp and scaled with
					// mScale, and ImageViews keep the size stored in their original_w_pos and
					// original_h_pos tags.
					if (!catchAll) {
						DraggableElement element = (DraggableElement) view_source.getTag();
						if (element == null)
							return false;
						ViewGroup owner = (ViewGroup) view_source.getParent();
						if (owner instanceof RelativeLayout)
							return false;
						owner.removeView(view_source);
						int x = (int) (element.getX() * mScale);
						int y = (int) (element.getY() * mScale);
						RelativeLayout.LayoutParams params;
						if (view_source instanceof ImageView) {
							int w = (Integer) view_source.getTag(R.id.original_w_pos);
							int h = (Integer) view_source.getTag(R.id.original_h_pos);
							params = new RelativeLayout.LayoutParams(w, h);
						} else
							params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.leftMargin = x;
						params.topMargin = y;
						ll_qti_main.addView(view_source, params);
						view_source.setVisibility(View.VISIBLE);
						return true;
					}
					Log.d("BOOKTAB", "prova rilascio");
					String dragText = (String) view_source.getTag(R.id.tag_drag_element_text);
					Log.d("BOOKTAB", "prova rilascio: " + dragText);
					String dragIdentifier = (String) view_source.getTag(R.id.tag_drag_element_identifier);
					String slotFeedback = (String) v.getTag(R.id.tag_drag_element_slot_feedback);
					// A drop fills only a TextView that has no dragged identifier yet, and only
					// while the source still carries text. The source then loses its text and
					// tags, so the same content cannot be dropped twice.
					if (v instanceof TextView && dragText != null && v.getTag(R.id.tag_drag_element_identifier) == null) {
						Log.d("BOOKTAB", "beccata destinazione di rilascio");
						view_source.setTag(R.id.tag_drag_element_identifier, null);
						view_source.setTag(R.id.tag_drag_element_text, null);
						if (view_source instanceof TextView)
							((TextView) view_source).setText("");
						TextView tv_slot = (TextView) v;
						tv_slot.setText(dragText);
						// Right answer: a toast and a green "Corretta" view beside the slot,
						// created on the first correct drop and shown again on later ones. There
						// is one such view per item, found by its fixed id. Wrong answer: a toast,
						// and that feedback view is hidden only when the first view in its row has
						// empty text.
						if (slotFeedback != null && dragIdentifier.equals(slotFeedback)) {
							Toast.makeText(mContext, "Risposta corretta", Toast.LENGTH_SHORT).show();
							if (tv_slot.getParent() instanceof LinearLayout) {
								TextView tv_feedback = (TextView) ll_qti_main.findViewById(R.id.tag_drag_element_textview_response_feedback);
								if (tv_feedback == null) {
									LinearLayout ll_slot = (LinearLayout) tv_slot.getParent();
									TextView tv_correct = new TextView(mContext);
									tv_correct.setText("Corretta");
									LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(250, 75);
									tv_correct.setId(R.id.tag_drag_element_textview_response_feedback);
									tv_correct.setBackgroundColor(mContext.getResources().getColor(R.color.green_light));
									tv_correct.setGravity(Gravity.CENTER);
									ll_slot.addView(tv_correct, params);
								} else
									tv_feedback.setVisibility(View.VISIBLE);
							}
						} else {
							Toast.makeText(mContext, "Risposta non corretta", Toast.LENGTH_SHORT).show();
							TextView tv_feedback = (TextView) ll_qti_main.findViewById(R.id.tag_drag_element_textview_response_feedback);
							if (tv_feedback != null) {
								TextView tv_first = (TextView) ((LinearLayout) tv_feedback.getParent()).getChildAt(0);
								if (tv_first.getText().toString().trim().equals("")) {
									Toast.makeText(mContext, tv_first.getText().toString().trim(), Toast.LENGTH_SHORT)
										.show();
									tv_feedback.setVisibility(View.INVISIBLE);
								}
							}
						}
						tv_slot.setTag(R.id.tag_drag_element_identifier, dragIdentifier);
						tv_slot.setTag(R.id.tag_drag_element_text, dragText);
					}
					// Version 1 requires the source and target tags to be equal. Version 2
					// requires the target's id to be among the element's target ids. A failed
					// check shows error_wrong_answer and returns false.
					if (feedback) {
						if (draggableExercise.getVersion() == 1) {
							if (!((String) view_source.getTag()).equals((String) v.getTag())) {
								Toast.makeText(mContext, R.string.error_wrong_answer, Toast.LENGTH_SHORT).show();
								return false;
							}
						} else if (draggableExercise.getVersion() == 2) {
							Target target = (Target) v.getTag();
							boolean found = false;
							Iterator<Integer> iterator = ((DraggableElement) view_source.getTag()).getTargets()
								.iterator();
							while (iterator.hasNext()) {
								Integer targetId = iterator.next();
								if (target.getId() == targetId.intValue()) {
									found = true;
									break;
								}
							}
							if (!found) {
								Toast.makeText(mContext, R.string.error_wrong_answer, Toast.LENGTH_SHORT).show();
								return false;
							}
							return true;
						}
					}
					break;

				case DragEvent.ACTION_DRAG_ENDED:
					// A drag that ended without a successful drop makes a hidden source visible
					// again; the change is posted so it runs after this event has been handled.
					if (!event.getResult() && !view_source.isShown()) {
						view_source.post(new Runnable() {
							@Override
							public void run() {
								view_source.setVisibility(View.VISIBLE);
							}
						});
					}
					break;

				default:
					break;
			}
			return true;
		}
	}

	/**
	 * Starts a drag on finger down and passes the touched view as local state, which every drop
	 * listener here reads through getLocalState. The ClipData is empty because no listener here
	 * reads it. Other touch actions return false, so they are not consumed.
	 */
	private final class ItemDraggableListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				Log.d("BOOKTAB", "TOCCATA VIEW TOCCABILE");

				Log.d("BOOKTAB", "tag_drag_element_text: " + v.getTag(R.id.tag_drag_element_text));
				Log.d("BOOKTAB", "tag_drag_element_identifier: " + v.getTag(R.id.tag_drag_element_identifier));
				Log.d("BOOKTAB", "tag_drag_element_identifier: " + v.getTag(R.id.tag_drag_element_slot_feedback));
				// creating ClipData
				ClipData data = ClipData.newPlainText("", "");
				// creating DragShadowBuilder
				View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
				// starting drag
				v.startDrag(data, shadowBuilder, v, 0);

				return true;
			} else {
				return false;
			}
		}
	}
}
