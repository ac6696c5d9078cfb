/*
 * Shows one PDF file that belongs to a book unit inside a zoomable PDFReader, and lays editable
 * annotations over each displayed page: ink strokes, square or circle shapes, and sticky notes.
 * onCreate resolves the unit from the intent or saved state. onResume opens the document once and
 * starts the reader. Each OnPageDisplayed callback then creates or resizes a per-page overlay,
 * found again by a view id made of a fixed prefix plus the page number. The shared mCurrentScale
 * converts between screen pixels and the unscaled page coordinates stored by the Postit, Ink and
 * Shape managers: stored values are divided by the scale and displayed values are multiplied by
 * it. Every stored annotation is keyed by the string built in getBtbid.
 */
package it.dordalix.booktab.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.userinteraface.PDFViewEvent;
import it.dordalix.booktab.core.Postit;
import it.dordalix.booktab.core.Shape;
import it.dordalix.booktab.core.Tratto;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.manager.InkManager;
import it.dordalix.booktab.manager.PostitManager;
import it.dordalix.booktab.manager.ShapeManager;
import it.dordalix.booktab.toc.resourceBase;
import it.dordalix.booktab.toc.unit;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnStoppableViewActionListener;
import it.dordalix.booktab.view.PDFReader;
import it.dordalix.booktab.view.Resizable;
import it.dordalix.booktab.view.ShapeView;
import it.dordalix.booktab.view.SvgDrawableView;
import it.dordalix.booktab.xml.UnitParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Activity that also serves as the listener for the post-it dialog, the shape views'
 * stop/resize/remove callbacks and the reader's page events, so all of those call back into this
 * instance.
 */
public class PDFZoomViewActivity extends VolumeBaseActivity implements PostitDialog.PostitDialogListener, OnStoppableViewActionListener, PDFReader.PDFReaderListener, OnResizableViewActionListener {

	/**
	 * Builds the launch intent; onCreate reads the same extra keys back unless a saved state
	 * bundle is present.
	 */
	public static Intent getActivityHandler(Context context, String volumeId, String unitId, String pageBtbid, String linkBtbid, String pdfId) {
		Intent intent = new Intent(context, PDFZoomViewActivity.class);
		intent.putExtra(EXTRA_VOLUME_ID, volumeId);
		intent.putExtra(EXTRA_UNIT_ID, unitId);
		intent.putExtra(EXTRA_PAGE_BTBID, pageBtbid);
		intent.putExtra(EXTRA_LINK_BTBID, linkBtbid);
		intent.putExtra(EXTRA_PDF_ID, pdfId);
		return intent;
	}

	private final static String EXTRA_LINK_BTBID = "linkBtbid";

	private final static String EXTRA_PAGE_BTBID = "pageBtbid";

	private static final String EXTRA_PDF_ID = "pdfId";

	private final static String EXTRA_UNIT_ID = "unitId";

	private final static String EXTRA_VOLUME_ID = "volumeId";

	/**
	 * Overlay views get ids of prefix plus page number. For page 3 that gives links layer 34503,
	 * drawing view 55403 and shapes layer 55603. Lookups by mPageId depend on this scheme.
	 */
	private final static int REL_LINKS_LAYER = 34500;

	/**
	 * The drawing and shape prefixes are 200 apart, so their id ranges stay apart only while page
	 * numbers are below 200.
	 */
	private static final int SHAPE_ID_PREFIX = 55600;

	private static final int DRW_ID_PREFIX = 55400;

	/**
	 * Current page, set only by OnPageChanged; every tool handler finds its overlay views through
	 * this value.
	 */
	private int mPageId = 0;

	private Context mContext;

	/**
	 * PDF file name relative to the unit base path; it also feeds the md5 used in annotation keys
	 * and the post-it queries.
	 */
	private String mPDFX;

	private String mUnitId;

	/**
	 * Md5 of the file name, set in startRender when the document is first opened; getBtbid uses
	 * it, so it stays null until then.
	 */
	private String pdfmd5;

	private PDFReader m_reader = null;

	/**
	 * Opened lazily in startRender and closed in onDestroy, so onResume does not reopen it.
	 */
	private Document m_doc = new Document();

	private String mPageBtbid;

	private String mLinkBtbid;

	/**
	 * Holds only the size of page 0, truncated to int.
	 */
	private int[][] mPagesSizes;

	private UnitBase mUnit;

	/**
	 * Defaults only; onCreate overwrites all three flags from boolean resources before the reader
	 * is initialised.
	 */
	private boolean mSideBySide = false;
	private boolean mFitWidth = true;
	private boolean mFitHeight = false;

	/**
	 * -1 means not yet known; it is read from the reader on the first OnPageDisplayed and kept
	 * after that.
	 */
	private float mMinScale = -1;

	/**
	 * Both page dimensions stay -1 until doRender reads page 0. The overlay sizing in
	 * OnPageDisplayed uses them for every page.
	 */
	private float mPDFPageWidth = -1;

	private float mPDFPageHeight = -1;

	/**
	 * Makes startUp hide the loading indicator only once, even though doRender runs on every
	 * resume.
	 */
	private boolean mStartingUp = true;

	private ShapeTouchListener mShapeTouchListener;

	private NoteTouchListener mNoteTouchListener;

	private RelativeLayout rl_container;

	/**
	 * Empty string passed as the class key to every manager call, so stored annotations are
	 * grouped under that key.
	 */
	private String mVirtualClassId = "";

	/**
	 * Last scale reported by the reader. Screen pixels equal page units times this value; for
	 * example, a stored x of 40 at scale 2 is drawn at 80.
	 */
	private float mCurrentScale = 1;

	private PostitManager mPostitManager = new PostitManager(this);

	private InkManager mInkManager = new InkManager(this);

	private ShapeManager mShapeManager = new ShapeManager(this);

	/**
	 * The one Resizable view that is currently active. Activating another view, or leaving move
	 * mode, deactivates it first.
	 */
	private View mTouchedView;

	/**
	 * True while move mode is on; onManinaClicked flips it on each call.
	 */
	private boolean mMovingObject = false;

	private ShapeMoverTouchListener mShapeMoverTouchListener;

	/**
	 * When true, post-it saves and deletes are ignored and the dialog is opened read-only.
	 */
	private boolean mReadOnly = false;

	/**
	 * Set when a second finger goes down. It makes ACTION_MOVE do nothing until the next
	 * ACTION_DOWN clears it.
	 */
	private boolean mDoubleTouch = false;

	/**
	 * A value of 0 or more in either field lifts the matching horizontal bound in
	 * ShapeMoverTouchListener.
	 */
	private int sideLeftPage = -1;
	private int sideRightPage = -1;

	/**
	 * Armed on the links layer by onNoteClicked. The first touch event of any kind creates a note,
	 * and addPostIt then calls onNoteDone, which removes this listener. Touch coordinates are
	 * divided by the scale, so a touch at (300,150) with scale 1.5 stores (200,100).
	 */
	class NoteTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int x = (int) (event.getX() / mCurrentScale);
			int y = (int) (event.getY() / mCurrentScale);
			RelativeLayout layerLinks = (RelativeLayout) view;
			addPostIt(layerLinks, x, y);
			return true;
		}
	}

	/**
	 * Drags and activates shape views while move mode is on. Positions are the view's left and top
	 * margins, and finger motion is tracked in raw screen coordinates so moving the view does not
	 * shift the reference point.
	 */
	class ShapeMoverTouchListener implements View.OnTouchListener {

		private int _startX;

		private int _startY;

		private boolean mViewConsumer = false;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// The bounds checks below need the parent's size, so a detached view is rejected.
			RelativeLayout parent = (RelativeLayout) view.getParent();
			if (parent == null) {
				Log.e("BOOKTAB", "Il parent della view toccata è nulla!?");
				return false;
			}

			// Masking strips the pointer index, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
			// whichever finger they belong to.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mDoubleTouch = false;
				// A touch on a different view deactivates the old one and falls through to
				// activate this one. A touch on the same view first records the start point and
				// lets the view's own gesture handler claim the gesture; if it does, later moves
				// go to that handler.
				if (mTouchedView != null) {
					if (mTouchedView != view) {
						if (mTouchedView instanceof Resizable) {
							((Resizable) mTouchedView).setActive(false);
							mTouchedView.invalidate();
						}
						mTouchedView = null;
					} else {
						_startX = (int) event.getRawX();
						_startY = (int) event.getRawY();

						if (view instanceof Resizable) {
							mViewConsumer = ((Resizable) view).gestureHandler(event);
							if (mViewConsumer)
								return true;
						}
					}
				}
				// Activation brings the view to the front and tells the page's drawing view about
				// the change.
				if (mTouchedView == null) {
					if (view instanceof Resizable) {
						mTouchedView = view;
						view.bringToFront();
						((Resizable) view).setActive(true);

						_startX = (int) event.getRawX();
						_startY = (int) event.getRawY();

				        SvgDrawableView rl_lp_drawable = (SvgDrawableView) findViewById(mPageId + DRW_ID_PREFIX);
						if (rl_lp_drawable != null) {
							rl_lp_drawable.setChangedActiveView(view);
						}

					}
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				mDoubleTouch = true;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				mViewConsumer = false;
				break;
			case MotionEvent.ACTION_UP:
				mViewConsumer = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Two-finger gestures never move the shape.
				if (mDoubleTouch) {
					break;
				}

				// A gesture claimed on ACTION_DOWN keeps going to the view until a finger lifts.
				if (mViewConsumer) {
					if (view instanceof Resizable) {
						return ((Resizable) view).gestureHandler(event);
					}
				}

				// Marks the shape as touched, so saveShapes will store it when move mode ends.
				if (view instanceof ShapeView) {
					((ShapeView) view).setTouched(true);
				}

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				int x = layoutParams.leftMargin;
				int y = layoutParams.topMargin;

				int newX = (int) event.getRawX();
				int newY = (int) event.getRawY();

				int w = parent.getWidth();
				int h = parent.getHeight();

				// Worked example: a leftMargin of 100, a start raw x of 500 and a current raw x of
				// 520 give newLeft = 100 - (500 - 520) = 120.
				int newLeft = x - (_startX - newX);
				int newTop = y - (_startY - newY);

				// The view stays inside the parent horizontally unless a side page index lifts
				// that bound. The start x only advances when a move is accepted, so a rejected
				// move does not build up an offset.
				if (sideLeftPage >= 0 || newLeft >= 0) {
					if (sideRightPage >= 0 || newLeft + view.getWidth() <= w) {
						x = newLeft;
						_startX = newX;
					}
				}
				// Vertically the whole view must stay inside the parent; the start y advances
				// under the same rule as x.
				if (newTop >= 0 && newTop + view.getHeight() <= h) {
					y = newTop;
					_startY = newY;
				}

				layoutParams.leftMargin = x;
				layoutParams.topMargin = y;

				view.setLayoutParams(layoutParams);

				break;
			}

			view.invalidate();
			return true;
		}
	}

	/**
	 * Armed on the shapes layer by attachShapeListener(true). It converts the touch to unscaled
	 * page coordinates and adds a shape of the type selected in the shapes bar.
	 */
	class ShapeTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int x = (int) (event.getX() / mCurrentScale);
			int y = (int) (event.getY() / mCurrentScale);
			addShape(x, y);
			return true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over intent extras. If both are missing, the ids stay null and the unit
		// lookup below fails.
		Bundle extras = getIntent().getExtras();

		if (savedInstanceState != null) {
			mUnitId = savedInstanceState.getString(EXTRA_UNIT_ID);
			mPageBtbid = savedInstanceState.getString(EXTRA_PAGE_BTBID);
			mLinkBtbid = savedInstanceState.getString(EXTRA_LINK_BTBID);
			mPDFX = savedInstanceState.getString(EXTRA_PDF_ID);
		} else if (extras != null) {
			mUnitId = extras.getString(EXTRA_UNIT_ID);
			mPageBtbid = extras.getString(EXTRA_PAGE_BTBID);
			mLinkBtbid = extras.getString(EXTRA_LINK_BTBID);
			mPDFX = extras.getString(EXTRA_PDF_ID);
		}

		mContext = this;

		// Inizializzo radaee se non già fatto
		BooktabApplication booktabApplication = (BooktabApplication) getApplication();
		// The PDF library must be set up before the Document is opened in startRender.
		booktabApplication.initRadaee(this);

		setContentView(R.layout.pdf_single_full);

		rl_container = (RelativeLayout) findViewById(R.id.rl_container);

		m_reader = (PDFReader) findViewById(R.id.view);

		Resources resources = getResources();
		mSideBySide = resources.getBoolean(R.bool.side_by_side);
		mFitHeight = resources.getBoolean(R.bool.fit_height);
		mFitWidth = resources.getBoolean(R.bool.fit_width);

		try {
			// A Volume parses the unit with UnitParser. Any other volume is cast to KitabooVolume,
			// its table of contents is parsed, and the chapter whose id equals mUnitId becomes the
			// unit.
			if (mVolumeBase instanceof Volume) {
				UnitParser unitParser = new UnitParser(this, mVolumeId, mUnitId, null);
				mUnit = unitParser.getUnit();
			} else {
				// A parse failure shows a message and closes the activity before any view work
				// begins.
				try {
					((KitabooVolume) mVolumeBase).parseBooktoc();
				} catch (IOException e) {
					Log.d("Impossibile aprire il volume. IOException from ((KitabooVolume)mVolumeBase).parseBooktoc();" + e.getMessage());
					Toast.makeText(this, "Impossibile aprire il volume.\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
					finish();
					return;
				} catch (ParserConfigurationException e) {
					Log.d("Impossibile aprire il volume. ParserConfigurationException from ((KitabooVolume)mVolumeBase).parseBooktoc();" + e.getMessage());
					Toast.makeText(this, "Impossibile aprire il volume.", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}

				ArrayList<Chapter> chapters = ((KitabooVolume) mVolumeBase).getChapters();

				// Takes the first chapter with a matching id. If none matches, or the list is
				// null, mUnit stays null and the check below closes the activity.
				if (chapters != null) {
					for (Chapter chapter : chapters) {
						Log.d("Checking " + chapter.getId() + " vs " + mUnitId);
						if (chapter.getId().equals(mUnitId)) {
							mUnit = chapter;
							break;
						}
					}
				}
			}

		} catch (Exception e) {
			Log.e("BOOKTAB", "Errore nel parsing della configurazione della unit: " + e.getMessage(), e);
		}

		if (null == mUnit) {
			Toast.makeText(this, getString(R.string.error_unit_null), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Queues an analytics event for opening this PDF, with the session id, the connectivity
		// state and the volume, unit, page and link ids.
		PDFViewEvent event = new PDFViewEvent(booktabApplication.getSessionId(), booktabApplication.getInternetHelper().checkConnectivity(), mVolumeId, mUnit.getBtbidReal(), mPageBtbid, mLinkBtbid);
		EventListener.getInstance(mContext).queue(event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume. The document is opened only once, but the reader is initialised
		// again each time.
		startRender();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the same keys that onCreate reads first when it restores.
		outState.putString(EXTRA_VOLUME_ID, mVolumeId);
		outState.putString(EXTRA_UNIT_ID, mUnitId);
		outState.putString(EXTRA_PAGE_BTBID, mPageBtbid);
		outState.putString(EXTRA_LINK_BTBID, mLinkBtbid);
		outState.putString(EXTRA_PDF_ID, mPDFX);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Closes any open tool bar through its Done button so pending annotations are saved before
		// the menu action runs.
		if (!mReadOnly) {
			resetBarraStrumenti();
		}

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		// The reader and the document are closed whenever this instance is destroyed.
		if (null != m_reader) {
			m_reader.doPDFClose();
		}
		if (null != m_doc) {
			m_doc.Close();
		}
		super.onDestroy();
	}

	/**
	 * Builds the path from the unit base path and the file name, for example "/units/u1" + "/" +
	 * "doc.pdf". A missing file closes the activity before the Document is touched.
	 */
	private void startRender() {
		if (!m_doc.IsOpened()) {
			String pdfTarget = mUnit.getUnitBasePath() + File.separator + mPDFX;
			Log.d("BOOKTAB", "mUnit.getUnitBasePath(): " + mUnit.getUnitBasePath());
			Log.d("BOOKTAB", "mPDFX: " + mPDFX);
			Log.d("BOOKTAB", "PDFTARGET: " + pdfTarget);

			File pdfFile = new File(pdfTarget);
			if (!pdfFile.exists()) {
				Toast.makeText(this, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			// The md5 comes from the file name, not the file content, so renaming the file changes
			// every annotation key.
			pdfmd5 = StringUtil.getMd5(mPDFX);
			m_doc.SetCache(Global.tmp_path + "/temppdf.dat");
			// Opened with a null password; the cache file in the library's temp path is set before
			// opening.
			m_doc.Open(pdfFile.getAbsolutePath(), null);
		}
		doRender();
	}

	private void doRender() {
		// Zero or fewer pages counts as a failed open and closes the activity.
		int pageCount = m_doc.GetPageCount();
		if (pageCount <= 0) {
			Log.d("BOOKTAB", "m_doc.GetPageCount() = " + pageCount);
			Toast.makeText(this, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Only page 0 is measured. Every page's overlay uses these dimensions.
		mPDFPageWidth = m_doc.GetPageWidth(0);
		mPDFPageHeight = m_doc.GetPageHeight(0);

		m_reader.init(m_doc, this, mSideBySide, mFitWidth, mFitHeight, true, mPageId);

		mPagesSizes = new int[][] { { (int) mPDFPageWidth, (int) mPDFPageHeight } };

		startUp();

		// On page 0 the page-change callback is called directly, so the title is still set when no
		// navigation happens.
		if (mPageId > 0) {
			m_reader.gotoPDFPage(mPageId);
		} else {
			OnPageChanged(mPageId);
		}
	}

	private void startUp() {
		if (!mStartingUp) {
			return;
		}
		findViewById(R.id.pb_loading).setVisibility(View.GONE);
		mStartingUp = false;
	}

	/**
	 * Leaves note mode: the tools bar comes back and the note listener is removed from the current
	 * page's links layer.
	 */
	public void onNoteDone(View view) {
		View noteBar = findViewById(R.id.notebar);
		findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
		noteBar.setVisibility(View.GONE);

		RelativeLayout lp_links_layer = (RelativeLayout) findViewById(REL_LINKS_LAYER + mPageId);
		if (lp_links_layer != null) {
			// Disattivo il touchListener sul post-it layer
			lp_links_layer.setOnTouchListener(null);
		}
	}

	@Override
	public void onOpenUnit(String id, String code, String subject) {
	}

	@Override
	public void onOpenUnit(String id, String code, int showUnit) {

	}

	@Override
	public void showFragmentDownloading(String volumeId, View v) {

	}

	@Override
	protected void doCompleteLogout() {

	}

	/**
	 * Locks or unlocks reader scrolling so drawing and dragging gestures are not taken as scrolls.
	 */
	@Override
	public void changeStopScrollStatus(boolean pStop) {
		m_reader.setScrollLocked(pStop);
	}

	/**
	 * The page number comes from the layer id, for example 34503 - 34500 = 3. It creates the
	 * stored note, adds its button, leaves note mode and opens the editor dialog.
	 */
	private void addPostIt(RelativeLayout layerLinks, int x, int y) {
		int pageId = layerLinks.getId() - REL_LINKS_LAYER;
		String hash = mPostitManager.create(mVolumeId, mUnitId, "", pageId, mPDFX, x, y, mVirtualClassId);
		addPostIt(hash, layerLinks, x, y);
		onNoteDone(null);
		openPostIt(hash);
	}

	/**
	 * Square maps to type 0 and circle to type 1; with any other selection nothing is added.
	 */
	private void addShape(int x, int y) {
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.shapeType);
		int checked = radioGroup.getCheckedRadioButtonId(); 

		switch (checked) {
		case (R.id.shapeSquare):			
			addShape(x, y, 0);
			break;
		case (R.id.shapeCircle):
			addShape(x, y, 1);
			break;
		}
	}

	/**
	 * Creates a 150 by 150 shape in unscaled units and stores it first. The view is then sized by
	 * the scale, so at scale 2 a shape at x 40 sits at margin 80 and is 300 pixels wide.
	 */
	private void addShape(int x, int y, int shapeType) {
		int w = 150;
		int h = 150;

		UUID uuid = UUID.randomUUID();

		String btbid = getBtbid(mPageId);

		Shape ds = new Shape();
		ds.setBTBID(btbid);
		ds.setUUID(uuid.toString());
		ds.setX(x);
		ds.setY(y);
		ds.setW(w);
		ds.setH(h);
		ds.setRotation(0);
		ds.setType(shapeType);

		mShapeManager.save(mVirtualClassId, btbid, mVolumeId, mUnitId, ds);

		// The shapes layer of the current page must already exist; renderLinksLayer creates it.
		RelativeLayout shapesLayer = (RelativeLayout) rl_container.findViewById(SHAPE_ID_PREFIX + mPageId);

		w = (int) (w * mCurrentScale);
		h = (int) (h * mCurrentScale);
		x = (int) (x * mCurrentScale);
		y = (int) (y * mCurrentScale);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
		layoutParams.topMargin = y;
		layoutParams.leftMargin = x;

        ShapeView shapeView = new ShapeView(this);
        shapeView.setShape(ds.getType());
        shapeView.setRotation(ds.getRotation());
        shapeView.setTag(ds);
        shapeView.setTag(R.id.shape_starting_offset, 0);
        shapeView.setOnChangeActiveViewListener(this);

		shapesLayer.addView(shapeView, layoutParams);

		// Clicking the shapes bar's Done button runs the same handler as a user tap on it.
		LinearLayout layout = (LinearLayout) findViewById(R.id.shapesbar);

		if (layout != null) {
			View buttonDone = layout.findViewById(R.id.btn_done);
			buttonDone.performClick();
		}

		// Switches on move mode and makes the new shape the active view at once, so it can be
		// dragged straight away.
		View maninaView = findViewById(R.id.manina);
		if (maninaView != null) {
			onManinaClicked(maninaView);
			shapeView.setActive(true);
			mTouchedView = shapeView;
		}

	}

	/**
	 * The button's tag is the note hash. The click handler uses it to open the note, and deletion
	 * uses it in findViewWithTag. The 30-unit icon is scaled, so at scale 1.5 it becomes 45
	 * pixels.
	 */
	private void addPostIt(String hash, RelativeLayout lp_pages, int x, int y) {
		ImageButton imgPostIt = new ImageButton(this);
		imgPostIt.setTag(hash);
		imgPostIt.setBackgroundColor(Color.TRANSPARENT);
		imgPostIt.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		imgPostIt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String hash = (String) v.getTag();
				openPostIt(hash);
			}
		});

		float size = 30 * mCurrentScale;
		int dimen = (int) size;
		RelativeLayout.LayoutParams llp2 = new RelativeLayout.LayoutParams(dimen, dimen);
		llp2.topMargin = (int) (y * mCurrentScale);
		llp2.leftMargin = (int) (x * mCurrentScale);

		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.notes_yellow);
		bm = ImageUtil.resizeBitmap(bm, size, size);

		imgPostIt.setImageBitmap(bm);
		lp_pages.addView(imgPostIt, llp2);
	}

	/**
	 * An unknown hash opens nothing.
	 */
	private void openPostIt(String hash) {
		Postit item = mPostitManager.getPostit(hash);
		if (item == null)
			return;
		PostitDialog dialog = PostitDialog.newInstance(PDFZoomViewActivity.this, item, mReadOnly);
		dialog.show(getFragmentManager(), "PostitDialog");
	}

	/**
	 * Only the current page's shapes layer gets or loses the shape-adding listener; one listener
	 * instance is reused.
	 */
	private void attachShapeListener(boolean onOff) {
		View shapesLayer = rl_container.findViewById(SHAPE_ID_PREFIX + mPageId);
		if (shapesLayer == null) {
			Log.e("ZOOM", "view per pagina " + mPageId + " nullo");
		} else {
			if (onOff) {
				if (mShapeTouchListener == null) {
					mShapeTouchListener = new ShapeTouchListener();
				}
				shapesLayer.setOnTouchListener(mShapeTouchListener);
			} else {
				shapesLayer.setOnTouchListener(null);
			}
		}
	}

	/**
	 * The four arrow handlers differ only in type (4 or 5) and line type (0 or 1). They must set
	 * these after doActivateDrawableArea, which resets type to 0 and size to 3.
	 */
	public void onDrawArrowClicked(View view) {
		attachShapeListener(false);
		doActivateDrawableArea(Color.BLACK, 255);
		SvgDrawableView rl_lp_drawable = (SvgDrawableView) findViewById(mPageId + DRW_ID_PREFIX);
		if (rl_lp_drawable != null) {
			rl_lp_drawable.setSize(6);
			rl_lp_drawable.setType(4);
			rl_lp_drawable.setLineType(0);
		} else {
			Log.d("BOOKTAB", "SvgDrawableView per " + mPageId + " è nullo!!!");
		}
	}

	public void onDrawArrowDoubleClicked(View view) {
		attachShapeListener(false);
		doActivateDrawableArea(Color.BLACK, 255);
		SvgDrawableView rl_lp_drawable = (SvgDrawableView) findViewById(mPageId + DRW_ID_PREFIX);
		if (rl_lp_drawable != null) {
			rl_lp_drawable.setSize(6);
			rl_lp_drawable.setType(5);
			rl_lp_drawable.setLineType(0);
		} else {
			Log.d("BOOKTAB", "SvgDrawableView per " + mPageId + " è nullo!!!");
		}
	}

	public void onDrawArrowDottedClicked(View view) {
		attachShapeListener(false);
		doActivateDrawableArea(Color.BLACK, 255);
		SvgDrawableView rl_lp_drawable = (SvgDrawableView) findViewById(mPageId + DRW_ID_PREFIX);
		if (rl_lp_drawable != null) {
			rl_lp_drawable.setSize(6);
			rl_lp_drawable.setType(4);
			rl_lp_drawable.setLineType(1);
		}
	}

	public void onDrawArrowDoubleDottedClicked(View view) {
		attachShapeListener(false);
		doActivateDrawableArea(Color.BLACK, 255);
		SvgDrawableView rl_lp_drawable = (SvgDrawableView) findViewById(mPageId + DRW_ID_PREFIX);
		if (rl_lp_drawable != null) {
			rl_lp_drawable.setSize(6);
			rl_lp_drawable.setType(5);
			rl_lp_drawable.setLineType(1);
		}
	}

	/**
	 * Locks scrolling and enables drawing on the current page. Opacity below 255 gives size 6,
	 * otherwise 3; for example, the highlighter passes 90 and gets 6.
	 */
	private void doActivateDrawableArea(int color, int opacity) {
		changeStopScrollStatus(true);
		SvgDrawableView rl_lp_drawable = (SvgDrawableView) findViewById(mPageId + DRW_ID_PREFIX);
		if (rl_lp_drawable != null) {
			rl_lp_drawable.setPenColorAlpha(color, opacity);
			rl_lp_drawable.setTouchActive(true);
			rl_lp_drawable.setType(0);
			if (opacity < 255) {
				rl_lp_drawable.setSize(6);
			} else {
				rl_lp_drawable.setSize(3);
			}
		}
	}

	/**
	 * Highlighter sizes are 12 and 6, twice the pen's 6 and 3. The handler only acts for the
	 * button that became checked.
	 */
	public void onChangeHighlightSizeClicked(View view) {
		SvgDrawableView rl_lp_drawable = (SvgDrawableView) findViewById(mPageId + DRW_ID_PREFIX);
		if (rl_lp_drawable == null)
			return;
		boolean checked = ((RadioButton) view).isChecked();
		switch (view.getId()) {
		case R.id.radioLarge:
			if (checked)
				rl_lp_drawable.setSize(12);
			break;
		case R.id.radioSmall:
			if (checked)
				rl_lp_drawable.setSize(6);
			break;
		}
	}

	/**
	 * Saves only while touch is active. A second Done call therefore does not save the strokes
	 * twice, and it only unlocks scrolling.
	 */
	private void doDeactivateDrawableArea() {
		changeStopScrollStatus(false);
		SvgDrawableView rl_lp_drawable = (SvgDrawableView) findViewById(mPageId + DRW_ID_PREFIX);
		if (rl_lp_drawable != null) {
			if (rl_lp_drawable.isTouchActive()) {
				saveDrawableArea(rl_lp_drawable);
				rl_lp_drawable.setTouchActive(false);
			}
		}
	}

	/**
	 * Stores every stroke the view holds and then deletes the strokes the view marked as removed,
	 * both under the current page's key.
	 */
	private void saveDrawableArea(SvgDrawableView rl_lp_drawable) {
		String btbid = getBtbid(mPageId);

		ArrayList<Tratto> tratti = rl_lp_drawable.getTratti();
		for (Tratto tratto : tratti) {
			Log.d("BOOKTAB", "SALVO TRATTO: " + btbid + ", " + mVolumeId + ", " + mUnitId);
			mInkManager.save(mVirtualClassId, btbid, mVolumeId, mUnitId, tratto);
		}
		for (String uuid : rl_lp_drawable.getDeletedTratti()) {
			mInkManager.delete(uuid);
		}
	}

	/**
	 * Hides the move bar, shows the tools bar and toggles move mode off through onManinaClicked.
	 */
	public void onManinaDoneClicked(View view) {
		View maninaView = findViewById(R.id.maninabar);
		findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
		maninaView.setVisibility(View.GONE);

		View btnView = findViewById(R.id.manina);
		if (btnView != null) {
			onManinaClicked(btnView);
		}
	}
	
	/**
	 * Toggles move mode. Other toggled buttons are switched off first. Turning it off deactivates
	 * the active view and saves drawings and shapes. Either way, every ShapeView on the current
	 * page gets or loses the drag listener and scrolling follows the mode.
	 */
	public void onManinaClicked(View view) {
		untoggleBrothers(view);

		mMovingObject = !mMovingObject;
		
		if (mMovingObject) {
			View maninaView = findViewById(R.id.maninabar);
			findViewById(R.id.toolsbar).setVisibility(View.GONE);
			maninaView.setVisibility(View.VISIBLE);
		}

		// untoggleBrothers reads this tag to decide whether the button needs a click to switch
		// off.
		view.setTag(R.id.imagebutton_toggled, Boolean.valueOf(mMovingObject));

		((ImageButton)view).setImageResource(R.drawable.qz2_move);
		
		changeStopScrollStatus(mMovingObject);

		SvgDrawableView rl_lp_drawable = (SvgDrawableView) findViewById(mPageId + DRW_ID_PREFIX);

		if (!mMovingObject) {
			if (mTouchedView != null) {
				if (mTouchedView instanceof Resizable) {
					((Resizable) mTouchedView).setActive(false);
				}
				mTouchedView.invalidate();
				mTouchedView = null;
			}
			
			doDeactivateDrawableArea();
			saveShapes();
		}

		if (rl_lp_drawable != null) {
			rl_lp_drawable.setTouchMoving(mMovingObject);
		}

		if (mShapeMoverTouchListener == null) {
			mShapeMoverTouchListener = new ShapeMoverTouchListener();
		}

		RelativeLayout shapesLayer = (RelativeLayout) rl_container.findViewById(SHAPE_ID_PREFIX + mPageId);

		if (null != shapesLayer) {
			for (int i = 0; i < shapesLayer.getChildCount(); i++) {
				View child = shapesLayer.getChildAt(i);

				if (child instanceof ShapeView) {
					if (mMovingObject) {
						child.setOnTouchListener(mShapeMoverTouchListener);
					} else {
						child.setOnTouchListener(null);
					}
				}
			}
		}
		
		m_reader.setScrollLocked(mMovingObject);
	}

	/**
	 * Writes back only shapes marked as touched, converting margins and sizes back to unscaled
	 * units. The z order is the child index; for example, a leftMargin of 90 at scale 1.5 is
	 * stored as 60.
	 */
	private void saveShapes() {
		RelativeLayout shapesLayer = (RelativeLayout) rl_container.findViewById(SHAPE_ID_PREFIX + mPageId);

		if (null == shapesLayer) {
			Log.e("BOOKTAB", "shapesLayer di pag " + mPageId + " nulla");
		} else {
			for (int i = 0; i < shapesLayer.getChildCount(); i++) {
				View child = shapesLayer.getChildAt(i);

				if (child instanceof ShapeView) {
					ShapeView stv = (ShapeView) child;

					LayoutParams lp = (LayoutParams) child.getLayoutParams();
					Shape dst = (Shape) child.getTag();

					if (dst == null) {
						Log.d("BOOKTAB", "Trovato figlio di tipo " + child.getClass().getCanonicalName() + " ma senza UUID");
					} else {
						if (stv.isTouched()) {
							dst.setX(getNotScaledLength(lp.leftMargin));
							dst.setBTBID(getBtbid(mPageId));
							dst.setY(getNotScaledLength(lp.topMargin));
							dst.setW(getNotScaledLength(lp.width));
							dst.setH(getNotScaledLength(lp.height));
							dst.setZ(i);
							dst.setRotation(child.getRotation());
							
							mShapeManager.save(dst);
						} 
						else {
							Log.d("BOOKTAB", "ShapeView non toccata");
						}
					}
				}
			}
		}
	}

	/**
	 * Truncates toward zero, so 89 at scale 1.5 gives 59, not 59.33.
	 */
	private int getNotScaledLength(float l) {
		return (int) (l / mCurrentScale);
	}

	/**
	 * Clicks every sibling ImageButton whose toggled tag is true, so its own handler switches it
	 * off. Buttons without the tag are left alone.
	 */
	private void untoggleBrothers(View button) {
		ViewGroup parent = (ViewGroup) button.getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View childAt = parent.getChildAt(i);
			if (!childAt.equals(button)) {
				if (childAt instanceof ImageButton) {
					ImageButton imageButton = (ImageButton) childAt;
					Object tagModificato = imageButton.getTag(R.id.imagebutton_toggled);
					if (tagModificato != null && tagModificato instanceof Boolean) {
						Boolean status = (Boolean) tagModificato;
						if (status) {
							imageButton.performClick();
						}
					}
				}
			}
		}
	}

	/**
	 * Called when a shape view reports a change of active view; it clears the current selection.
	 */
	@Override
	public void setChangedActiveView(View view) {
		onResetTouchedView();
	}

	private void onResetTouchedView() {
		if (mTouchedView != null) {

			if (mTouchedView instanceof Resizable) {
				((Resizable) mTouchedView).setActive(false);
				mTouchedView.invalidate();
			}
		}

		mTouchedView = null;
	}

	/**
	 * Removes the view from its parent first. The stored shape is deleted only when the object is
	 * a Shape, using its UUID.
	 */
	@Override
	public void removeItem(View view, Object object) {
		RelativeLayout parent = (RelativeLayout) view.getParent();
		parent.removeView(view);
		if (object != null && object instanceof Shape) {
			Shape shape = (Shape) object;
			String uuid = shape.getUUID();
			mShapeManager.delete(uuid);
		} else {
			if (object == null) {
				Log.e("BOOKTAB", "removeItem chiamato ma item è nullo ");
			} else {
				Log.w("BOOKTAB", "removeItem chiamato ma item non è uno shape: " + object.getClass().getCanonicalName());
			}
		}
	}

	@Override
	public void OnSelectEnd(String pTextSelect) {

	}

	@Override
	public void OnSelecting() {

	}

	@Override
	public void OnLongPress() {
	}

	/**
	 * Records the new current page; the title is fixed text chosen by the application's running
	 * mode.
	 */
	@Override
	public void OnPageChanged(int pageId) {
		mPageId = pageId;

		if (BooktabApplication.RUNNING_MODE == 50) {
			setTitle("TEST");
		} else {
			setTitle("Booktab");
		}
	}

	/**
	 * Called for each drawn page. It creates the page's links layer once, first sized at the
	 * minimum scale, and later resizes and rebuilds it when the zoom changes. Margins follow draw
	 * size minus delta, so the layer tracks the page as it pans.
	 */
	@Override
	public void OnPageDisplayed(Canvas canvas, int pageno, int deltaX, int deltaY, int draw_width, int draw_height, float scale) {
		// Dimensione minima alla quale la pagina può essere ridotta (quella
		// della pagina aperta così come viene modificata quando si fa zoom
		// out)
		if (mMinScale < 0) {
			mMinScale = m_reader.getMinScale();
		}

		mCurrentScale = scale;

		RelativeLayout rl_lp_page_content = rl_container;

		// aggiungo il layer con i link della pagina
		RelativeLayout rl_lp_links_layer = (RelativeLayout) rl_lp_page_content.findViewById(REL_LINKS_LAYER + pageno);
		if (rl_lp_links_layer == null) {
			Log.d("BOOKTAB", "Creo rl_links_layer per pagina " + pageno);
			// creo il layer
			rl_lp_links_layer = new RelativeLayout(PDFZoomViewActivity.this);
			rl_lp_links_layer.setId(REL_LINKS_LAYER + pageno);

			// layoutParams per il rl_links_layer
			RelativeLayout.LayoutParams rl_lp_links_layer_lp = new RelativeLayout.LayoutParams((int) (mPDFPageWidth * mMinScale), (int) (mPDFPageHeight * mMinScale));
			rl_lp_links_layer_lp.leftMargin = draw_width - deltaX;
			rl_lp_links_layer_lp.topMargin = draw_height - deltaY;

			renderLinksLayer(rl_lp_links_layer, pageno, scale, true);

			rl_lp_page_content.addView(rl_lp_links_layer, rl_lp_links_layer_lp);

		}

		if (rl_lp_links_layer == null)
			return;

		RelativeLayout.LayoutParams rl_lp_links_layer_lp = (RelativeLayout.LayoutParams) rl_lp_links_layer.getLayoutParams();
		// Above the minimum scale the layer follows the page size; for example, width 600 at scale
		// 1.2 gives 720 and a rebuild. At or below it, an enlarged layer shrinks back to the
		// minimum size, and a rebuild happens only then.
		if (scale > mMinScale) {
			if (rl_lp_links_layer_lp.width != (int) (mPDFPageWidth * scale)) {
				rl_lp_links_layer_lp.width = (int) (mPDFPageWidth * scale);
				rl_lp_links_layer_lp.height = (int) (mPDFPageHeight * scale);
				renderLinksLayer(rl_lp_links_layer, pageno, scale, false);
			}
		} else if (rl_lp_links_layer_lp.width > (int) (mPDFPageWidth * mMinScale)) {
			Log.d("BOOKTAB", "Reset rl_lp_links_layer.width ...");
			rl_lp_links_layer_lp.width = (int) (mPDFPageWidth * mMinScale);
			rl_lp_links_layer_lp.height = (int) (mPDFPageHeight * mMinScale);
			renderLinksLayer(rl_lp_links_layer, pageno, scale, false);
		}

		rl_lp_links_layer_lp.leftMargin = draw_width - deltaX;
		rl_lp_links_layer_lp.topMargin = draw_height - deltaY;

		// assegno i nuovi lp al layer
		rl_lp_links_layer.setLayoutParams(rl_lp_links_layer_lp);

		rl_lp_page_content.invalidate();
	}

	/**
	 * The first run creates the drawing view, keeps it in the layer tag and loads stored strokes.
	 * Later runs clear the layer and re-add the same drawing view at the new scale. Each run
	 * builds a new shapes layer and note buttons from storage, so they show stored positions.
	 */
	private void renderLinksLayer(RelativeLayout rl_lp_links, int page_no, float scale, boolean first_run) {
		Log.d();

		if (first_run) {
			SvgDrawableView rl_lp_drawable = new SvgDrawableView(this, scale);

			LayoutParams svg_lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			rl_lp_drawable.setId(DRW_ID_PREFIX + page_no);

			rl_lp_links.setTag(R.id.tag_svgdrawable_recicle, rl_lp_drawable);

			rl_lp_links.addView(rl_lp_drawable, svg_lp);

			loadTratti(rl_lp_drawable, page_no);
		} else {
			SvgDrawableView rl_lp_drawable = (SvgDrawableView) rl_lp_links.getTag(R.id.tag_svgdrawable_recicle);
			rl_lp_drawable.setScale(scale);
			// Removing all views also drops the old shapes layer and note buttons, which are
			// recreated below.
			rl_lp_links.removeAllViews();
			rl_lp_links.addView(rl_lp_drawable);
		}

		LayoutParams rl_lp_links_layer_LP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		RelativeLayout shapesLayer = new RelativeLayout(this);
		shapesLayer.setId(SHAPE_ID_PREFIX + page_no);

		loadShapes(shapesLayer, page_no);

		rl_lp_links.addView(shapesLayer, rl_lp_links_layer_LP);

		showPageObjects(rl_lp_links, page_no, first_run);
	}

	/**
	 * Loads the page's stored strokes into the drawing view under the same key that
	 * saveDrawableArea uses.
	 */
	private void loadTratti(SvgDrawableView rl_lp_drawable, int pageid) {
		String btbid = getBtbid(pageid);
		ArrayList<Tratto> tratti = mInkManager.getTratti(mVirtualClassId, mVolumeId, btbid);

		Log.d("BOOKTAB", "CARICO TRATTI: " + btbid + ", " + mVolumeId + ", " + mUnitId + " trovati: " + tratti.size());
		rl_lp_drawable.setTratti(tratti);
	}

	private void loadShapes(RelativeLayout shapesLayer, int pageid) {
		String btbid = getBtbid(pageid);
		ArrayList<Shape> shapes = mShapeManager.getShapes(mVirtualClassId, mVolumeId, btbid);
		Log.d("BOOKTAB", "Pag " + pageid + " Trovato " + shapes.size() + " forme");
		for (Shape s : shapes) {
			addShape(shapesLayer, s, 0);
		}
	}

	/**
	 * Scales the stored geometry to screen pixels and shifts the left margin by the starting
	 * offset, which is also kept in a tag; loadShapes passes 0.
	 */
	private void addShape(RelativeLayout shapesLayer, Shape s, int startingOffset) {
        ShapeView shapeView = new ShapeView(this);
        shapeView.setShape(s.getType());
        shapeView.setRotation(s.getRotation());
        shapeView.setOnChangeActiveViewListener(this);
        shapeView.setTag(s);
        shapeView.setTag(R.id.shape_starting_offset, startingOffset);
        
		int w = (int) (s.getW() * mCurrentScale);
		int h = (int) (s.getH() * mCurrentScale);
		int x = (int) (s.getX() * mCurrentScale);
		int y = (int) (s.getY() * mCurrentScale);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
		layoutParams.topMargin = y;
		layoutParams.leftMargin = x + startingOffset;

		shapesLayer.addView(shapeView, layoutParams);
	}

	/**
	 * Builds the annotation key. For volume "v1", unit "u2", page 3 and md5 "abc" it gives
	 * "urn:v1:u2:3:abc:3".
	 */
	private String getBtbid(int pageId) {
		return "urn:" + mVolumeId + ":" + mUnitId + ":" + pageId + ":" + pdfmd5 + ":" + pageId;
	}

	/**
	 * Fetches the page entry by index, then adds the page's notes.
	 */
	private void showPageObjects(RelativeLayout lp_pages, int pageno, boolean rl_lp_apply_note_listener) {
		Page page = (Page) mUnit.getPages().get(pageno);

		addPostIts(lp_pages, pageno);
	}

	/**
	 * The page number goes to the note query only when the unit has no btbid; otherwise -1 is
	 * passed.
	 */
	private void addPostIts(RelativeLayout lp_pages, int pageno) {
		// recupero del btbid dell'unita di pagina
		String unit_btbid = mUnit.getBtbid();
		String pageBtbid = getBtbid(pageno);
		String pagesBtbids = null;
		int pages = pageno;
		if (unit_btbid == null) {
			pagesBtbids = mUnitId;
		} else {
			pages = -1;
		}

		ArrayList<Postit> elencoPostIt = mPostitManager.getPostitListMod(mVolumeId, mUnitId, "", pages, mPDFX, mVirtualClassId);
		if (elencoPostIt.size() > 0) {
			// ciclo per gli annotation object
			for (Postit item : elencoPostIt) {
				addPostIt(item.hash, lp_pages, item.x, item.y);
			}
		}
	}

	/**
	 * For each tool bar that is shown, clicks its Done button so that bar's close handler runs,
	 * including any saving.
	 */
	private void resetBarraStrumenti() {

		LinearLayout layout = (LinearLayout) findViewById(R.id.shapesbar);
		if (layout != null && layout.isShown()) {
			Button button = (Button) layout.findViewById(R.id.btn_done);
			button.performClick();
		}
		layout = (LinearLayout) findViewById(R.id.penbar);
		if (layout != null && layout.isShown()) {
			Button button = (Button) layout.findViewById(R.id.btn_done);
			button.performClick();
		}
		layout = (LinearLayout) findViewById(R.id.highlighterbar);
		if (layout != null && layout.isShown()) {
			Button button = (Button) layout.findViewById(R.id.btn_done);
			button.performClick();
		}
		layout = (LinearLayout) findViewById(R.id.eraserbar);
		if (layout != null && layout.isShown()) {
			Button button = (Button) layout.findViewById(R.id.btn_done);
			button.performClick();
		}

		layout = (LinearLayout) findViewById(R.id.notebar);
		if (layout != null && layout.isShown()) {
			Button button = (Button) layout.findViewById(R.id.btn_done);
			button.performClick();
		}

		layout = (LinearLayout) findViewById(R.id.maninabar);
		if (layout != null && layout.isShown()) {
			Button button = (Button) layout.findViewById(R.id.btn_done);
			button.performClick();
		}
	}

	/**
	 * Resets the pen bar to black, small and free style, then turns on opaque black drawing with
	 * line type 0.
	 */
	public void onDrawingPenClicked(View view) {
		untoggleBrothers(view);

		View penView = findViewById(R.id.penbar);

		findViewById(R.id.toolsbar).setVisibility(View.GONE);
		((RadioGroup) penView.findViewById(R.id.radioColor)).check(R.id.radioBlack);
		((RadioGroup) penView.findViewById(R.id.radioDimensions)).check(R.id.radioSmall);
		((RadioGroup) penView.findViewById(R.id.radioStyle)).check(R.id.radioFree);
		penView.setVisibility(View.VISIBLE);

		doActivateDrawableArea(Color.BLACK, 255);
		SvgDrawableView rl_lp_drawable = (SvgDrawableView) findViewById(mPageId + DRW_ID_PREFIX);
		if (rl_lp_drawable != null) {
			rl_lp_drawable.setLineType(0);
		}
	}

	public void onDrawingPenDone(View view) {
		findViewById(R.id.penbar).setVisibility(View.GONE);
		findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
		doDeactivateDrawableArea();

	}

	/**
	 * The eraser uses a transparent pen at full opacity on the same drawing view.
	 */
	public void onDrawingEraserClicked(View view) {
		untoggleBrothers(view);

		View eraserView = findViewById(R.id.eraserbar);
		findViewById(R.id.toolsbar).setVisibility(View.GONE);
		eraserView.setVisibility(View.VISIBLE);

		doActivateDrawableArea(Color.TRANSPARENT, 255);
	}

	public void onDrawingEraserDone(View view) {
		findViewById(R.id.eraserbar).setVisibility(View.GONE);
		findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
		doDeactivateDrawableArea();

	}

	/**
	 * Asks for confirmation first; "Sì" clears strokes, shapes and notes on the current page.
	 */
	public void onDrawingBinClicked(View view) {
		untoggleBrothers(view);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Vuoi cancellare tutte le annotazioni grafiche su questa pagina?").setCancelable(false).setPositiveButton("Sì", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				onDrawingBinConfirmed(true);
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	public void onDrawingHighlighterClicked(View view) {
		untoggleBrothers(view);

		View hlView = findViewById(R.id.highlighterbar);
		findViewById(R.id.toolsbar).setVisibility(View.GONE);
		((RadioGroup) hlView.findViewById(R.id.radioColor)).check(R.id.radioYellow);
		((RadioGroup) hlView.findViewById(R.id.radioDimensions)).check(R.id.radioSmall);
		((RadioGroup) hlView.findViewById(R.id.radioStyle)).check(R.id.radioFree);
		hlView.setVisibility(View.VISIBLE);

		// Yellow with alpha 90, which also selects the wider highlighter size in
		// doActivateDrawableArea.
		doActivateDrawableArea(BooktabApplication.PEN_YELLOW, 90);
		SvgDrawableView rl_lp_drawable = (SvgDrawableView) findViewById(mPageId + DRW_ID_PREFIX);
		if (rl_lp_drawable != null) {
			rl_lp_drawable.setLineType(0);
		}
	}

	public void onDrawingHighlighterDone(View view) {
		findViewById(R.id.highlighterbar).setVisibility(View.GONE);
		findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
		doDeactivateDrawableArea();

	}

	public void onChangePenColorClicked(View view) {
		SvgDrawableView drawable = (SvgDrawableView) findViewById(mPageId + DRW_ID_PREFIX);
		setChangePenColorClicked(view, drawable);
	}

	/**
	 * A radio click fires for the button just pressed, and only a checked button changes the
	 * color. A missing drawing view makes it do nothing.
	 */
	private void setChangePenColorClicked(View view, SvgDrawableView drawable) {
		boolean checked = ((RadioButton) view).isChecked();
		if (drawable == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.radioBlack:
			if (checked)
				drawable.setColor(Color.BLACK);
			break;
		case R.id.radioRed:
			if (checked)
				drawable.setColor(BooktabApplication.PEN_RED);
			break;
		case R.id.radioGreen:
			if (checked)
				drawable.setColor(BooktabApplication.PEN_GREEN);
			break;
		case R.id.radioBlue:
			if (checked)
				drawable.setColor(BooktabApplication.PEN_BLUE);
			break;
		case R.id.radioYellow:
			if (checked)
				drawable.setColor(BooktabApplication.PEN_YELLOW);
			break;
		}
	}

	public void onChangeHighlightColorClicked(View view) {
		SvgDrawableView drawable = (SvgDrawableView) findViewById(mPageId + DRW_ID_PREFIX);
		setChangeHighlightColorClicked(view, drawable);
	}

	public void setChangeHighlightColorClicked(View view, SvgDrawableView drawable) {
		boolean checked = ((RadioButton) view).isChecked();
		if (drawable == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.radioYellow:
			if (checked)
				drawable.setColor(BooktabApplication.PEN_YELLOW);
			break;
		case R.id.radioGreen:
			if (checked)
				drawable.setColor(BooktabApplication.PEN_GREEN);
			break;
		case R.id.radioBlue:
			if (checked)
				drawable.setColor(BooktabApplication.PEN_BLUE);
			break;
		case R.id.radioOrange:
			if (checked)
				drawable.setColor(BooktabApplication.PEN_ORANGE);
			break;
		case R.id.radioViolet:
			if (checked)
				drawable.setColor(BooktabApplication.PEN_MAGENTA);
			break;
		}
	}

	public void onChangeSizeClicked(View view) {
		SvgDrawableView drawable = (SvgDrawableView) findViewById(mPageId + DRW_ID_PREFIX);

		setChangeSizeClicked(view, drawable);
	}

	/**
	 * Pen sizes are 6 for large and 3 for small, matching the size doActivateDrawableArea sets for
	 * opaque pens.
	 */
	private void setChangeSizeClicked(View view, SvgDrawableView drawable) {
		boolean checked = ((RadioButton) view).isChecked();
		if (drawable == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.radioLarge:
			if (checked)
				drawable.setSize(6);
			break;
		case R.id.radioSmall:
			if (checked)
				drawable.setSize(3);
			break;
		}
	}

	/**
	 * Deletes the stored ink, shapes and optional notes for the current page, then clears the
	 * page's shape views.
	 */
	private void onDrawingBinConfirmed(boolean deletePostIt) {
		deleteDrawable(mPageId);
		mShapeManager.deleteByBtBid(mVirtualClassId, mVolumeId, getBtbid(mPageId));
		if (deletePostIt)
			deletePostits(mPageId);

		RelativeLayout shapesLayer = (RelativeLayout) findViewById(SHAPE_ID_PREFIX + mPageId);
		if (shapesLayer != null) {
			shapesLayer.removeAllViews();
		}

	}

	/**
	 * Deletes each of the page's notes from storage and removes its button, found by its hash tag.
	 */
	private void deletePostits(int pageno) {
		RelativeLayout lp_pages_links = (RelativeLayout) findViewById(REL_LINKS_LAYER + pageno);
		ArrayList<Postit> elencoPostIt = mPostitManager.getPostitListMod(mVolumeId, mUnitId, "", pageno, mPDFX, mVirtualClassId);
		if (elencoPostIt.size() > 0) {
			for (Postit item : elencoPostIt) {
				String hash = item.hash;
				mPostitManager.delete(hash);
				View postIT = lp_pages_links.findViewWithTag(hash);
				lp_pages_links.removeView(postIT);
			}
		}
	}

	/**
	 * After deleting, it reloads strokes from the manager so the view shows what storage now
	 * holds.
	 */
	private void deleteDrawable(int page_no) {
		mInkManager.deleteByBtBid(mVirtualClassId, mVolumeId, getBtbid(page_no));
		SvgDrawableView rl_lp_drawable = (SvgDrawableView) findViewById(DRW_ID_PREFIX + page_no);

		rl_lp_drawable.setTratti(mInkManager.getTratti(mVirtualClassId, mVolumeId, getBtbid(page_no)));
	}

	/**
	 * Captures the PDF area into "screenshot.jpg" in the local data path, replacing any earlier
	 * file. It saves at JPEG quality 95 and opens ScreenshotActivity with the file path and the
	 * ids. The bitmap is created before the drawing cache is disabled.
	 */
	public void onCropClicked(View arg0) {
		BooktabApplication booktabApplication = (BooktabApplication) getApplication();
		
		File mCurrentPhotoFileWithCopyright = new File(booktabApplication.getLocalDataPath(), "screenshot.jpg");

		if (mCurrentPhotoFileWithCopyright.exists()) {
			mCurrentPhotoFileWithCopyright.delete();
		}

		try {
			View v = findViewById(R.id.rl_ext_pdf);

			if (v != null) {
				v.setDrawingCacheEnabled(true);
				Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
				v.setDrawingCacheEnabled(false);
				OutputStream fOutputStream = new FileOutputStream(mCurrentPhotoFileWithCopyright);

				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fOutputStream);

				fOutputStream.close();
				bitmap.recycle();

				Intent intent = ScreenshotActivity.getActionHandler(this, mCurrentPhotoFileWithCopyright.getAbsolutePath(), mVolumeId, mUnit.getBtbid(), mPageBtbid);
				
				startActivity(intent);

			} else {
				Toast.makeText(this, "ATTENZIONE: Non riesco a creare lo screenshot", Toast.LENGTH_SHORT).show();
			}
		} catch (IOException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
			Toast.makeText(this, "ATTENZIONE: Non riesco a creare lo screenshot", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Writes only when the text changed.
	 */
	@Override
	public void onDialogPostSaveClick(String hash, String text) {
		if (mReadOnly)
			return;

		Postit item = mPostitManager.getPostit(hash);
		if (!item.text.equals(text)) {
			mPostitManager.save(hash, text);
		}
	}
	/**
	 * Removes the stored note and, if present, its button on the current page's links layer.
	 */
	@Override
	public void onDialogPostDeleteClick(String hash) {
		if (mReadOnly)
			return;

		mPostitManager.delete(hash);
		RelativeLayout links_layer = (RelativeLayout) rl_container.findViewById(REL_LINKS_LAYER + mPageId);
		View postIT = links_layer.findViewWithTag(hash);
		if (postIT != null) {
			links_layer.removeView(postIT);
		}
	}
	
	/**
	 * Enters note mode: the next touch on the current page's links layer creates a note there.
	 */
	public void onNoteClicked(View view) {
		untoggleBrothers(view);

		if (mNoteTouchListener == null) {
			mNoteTouchListener = new NoteTouchListener();
		}
		findViewById(R.id.toolsbar).setVisibility(View.GONE);
		findViewById(R.id.notebar).setVisibility(View.VISIBLE);

		RelativeLayout lp_links_layer = (RelativeLayout) findViewById(REL_LINKS_LAYER + mPageId);
		if (lp_links_layer != null) {
			lp_links_layer.setOnTouchListener(mNoteTouchListener);
		}
	}
	
	/**
	 * Opens the shapes bar with square preselected and arms shape placement straight away.
	 */
	public void onAddShapeClick(View view) {
		untoggleBrothers(view);

		View shapesView = findViewById(R.id.shapesbar); 
		findViewById(R.id.toolsbar).setVisibility(View.GONE);
		((RadioGroup) shapesView.findViewById(R.id.shapeType)).check(R.id.shapeSquare); 
		shapesView.setVisibility(View.VISIBLE);

		onDrawShapeClicked(null);
	}

	/**
	 * Hides the shapes bar, saves any active drawing and stops placing shapes on touch.
	 */
	public void onAddShapeDone(View view) {
		findViewById(R.id.shapesbar).setVisibility(View.GONE);
		findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
		doDeactivateDrawableArea();
		attachShapeListener(false);
	}

	/**
	 * Saves and disables drawing first, so ink touches and shape placement are not active
	 * together, then locks scrolling and arms the shapes layer.
	 */
	public void onDrawShapeClicked(View view) {
		doDeactivateDrawableArea();
		changeStopScrollStatus(true);
		attachShapeListener(true);
	}

	@Override
	protected void openResource(unit pUnit, resourceBase pResourceBase) {
		
	}
}
