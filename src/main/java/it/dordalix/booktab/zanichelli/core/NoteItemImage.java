/*
 * Shows an image note whose value is a file name under the application's local image directory.
 * getView builds a ResizableImageView. When the file is missing or cannot be decoded, it starts a
 * cloud download on a background thread and shows a loading placeholder. The download callback
 * records crop dimensions and posts to ImageHandler, which runs onImageReady on the handler's
 * thread to set the bitmap and size the view by mScale. getView must run before any download path,
 * because those paths use mApplication and mImageView, which are set there.
 */
package it.dordalix.booktab.zanichelli.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.CropManager;
import it.dordalix.booktab.provider.CloudProvider;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.ResizableImageView;
import it.dordalix.booktab.zanichelli.activity.ZanichelliNoteActivity;
import it.fluidware.aahc.impl.FileResponse;

import java.io.File;
import java.lang.ref.WeakReference;

public class NoteItemImage extends NoteItem<String> {

	public static final String ITEM_TYPE = "image";

	private BooktabApplication mApplication;
	private ResizableImageView mImageView;
	private File mFile;
	private ImageHandler mHandler;

	/**
	 * Contatore errori di scaricamento risorse. Si arresta i download al terzo colpo.
	 */
	private int mErrorCounter = 0;

	/**
	 * Set to true only when a bitmap decodes in onImageReady, and never set back to false.
	 */
	private boolean mImageAvailable = false;
	
	/**
	 * Holds the item through a WeakReference so queued messages do not keep it alive. It is
	 * created on the thread that builds the view and delivers messages there, which lets the
	 * download thread hand the UI work back.
	 */
	private static class ImageHandler extends Handler {
		static final int MSG_IMAGE_LOADED = 0;
		static final int MSG_IMAGE_NOT_LOADED = 1;
		private final WeakReference<NoteItemImage> mTarget;


		ImageHandler(NoteItemImage noteItemImage) {
			mTarget = new WeakReference<NoteItemImage>(noteItemImage);
		}

		
		@Override
		public void handleMessage(Message msg) {
			// A message arriving after the item is collected is dropped.
			NoteItemImage noteItemImage = mTarget.get();
			if (noteItemImage == null) {
				return;
			}
			switch (msg.what) {
			case MSG_IMAGE_LOADED:
				noteItemImage.onImageReady(true);
				break;
			case MSG_IMAGE_NOT_LOADED:
				noteItemImage.onImageNotAvailable();
				break;
			default:
				break;
			}		
		}
		
		public void imageDownloaded() {
			sendEmptyMessage(MSG_IMAGE_LOADED);
		}		
		
		public void imageFailedDownload() {
			sendEmptyMessage(MSG_IMAGE_NOT_LOADED);
		}
	}

	/**
	 * Multiplies the stored width and height when a downloaded image is laid out; it defaults to
	 * 1.
	 */
	private float mScale = 1.0F;

	public NoteItemImage(Context context) {
		super(context);
		this.type = ITEM_TYPE;
	}
	
	@Override
	public String getValue() {
		return this.value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public void setOriginalValue(String value) {
		this.value = value;
	}

	public void setScale(float scale) {
		this.mScale = scale;
	}

	public boolean isImageAvailable() {
		return this.mImageAvailable;
	}
	
	@Override
	public ResizableImageView getView() {
		// The context must be a ZanichelliNoteActivity, or this cast throws ClassCastException.
		this.mApplication = (BooktabApplication) ((ZanichelliNoteActivity) this.mContext).getApplication();
		this.mImageView = new ResizableImageView(this.mContext);
		// Riferimento a questo oggetto
		this.mImageView.setTag(this);
		
		File path = this.mApplication.getLocalImageDataPath();
		this.mFile = new File(path, this.getValue());

		if(!this.mFile.exists()) {
			// The handler must exist before the download starts, because the download callback
			// calls mHandler.imageDownloaded.
			this.mHandler = new ImageHandler(this);
			Log.e("BOOKTAB", "Riferimento all'immagine " + mFile.getAbsolutePath() + " mancante");
			Log.d("BOOKTAB", "Provo a scaricarla dal cloud ");
			// True means a download thread was started. False means the device is offline or the
			// attempt limit has been reached.
			if (startDownloadResourceThread(this.getValue(), this.mFile)) {
				this.mImageView.setImageResource(R.drawable.placeholder_loading_image);
			} else {
				this.mImageView.setImageResource(R.drawable.placeholder_unavailable_image);

			}
			return this.mImageView;
		}
		// Passing false leaves the layout size alone on this first display.
		onImageReady(false);
				
		return this.mImageView;
	}

	public int getScaleType() {
		return SCALE_KEEP_RATIO;
	}

	private boolean startDownloadResourceThread(final String resource_uuid, final File image) {
		// Being offline returns false without using up an attempt.
		if(!this.mApplication.getInternetHelper().checkConnectivity()) {
			// Non devo scaricare alcunché
			return false;
		}
		if(this.mErrorCounter > 2) {
			Log.e("BOOKTAB", "Gi\u00e0 fatto 3 tentativi di downlad, #glieladosu");
			onImageNotAvailable();
			return false;
		}

		// The counter goes up before each start, so attempts 1 to 3 run. On the fourth call the
		// counter is 3, and the unavailable placeholder is shown instead.
		this.mErrorCounter++;

		Toast.makeText(mApplication, mContext.getString(R.string.allineamento_immagini_mancanti), Toast.LENGTH_SHORT).show();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				AccountManager accountManager = new AccountManager(NoteItemImage.this.mContext);
				accountManager.getAccount();
				CloudProvider cloudProvider = new CloudProvider(NoteItemImage.this.mContext);

				cloudProvider.getResource(new FileResponse(image) {
					@Override
					public void done(File f) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Decoding with inJustDecodeBounds reads only the width and height,
						// without loading the pixels.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(f.getAbsolutePath(), options);
						int imageHeight = options.outHeight;
						int imageWidth = options.outWidth;

						CropManager cm = new CropManager(NoteItemImage.this.mContext);
						// A crop record is created only when none exists yet for this resource.
						if(cm.getCrop(resource_uuid) == null) {
							cm.create(resource_uuid, "demo0", imageHeight, imageWidth, "");
						}
						// This runs on the download thread, so the view update is posted through
						// the handler rather than done here.
						NoteItemImage.this.mHandler.imageDownloaded();
					}
				}, resource_uuid);
			}
		};
		new Thread(r).start();

		return true;
	}

	private void onImageNotAvailable() {
		this.mImageView.setImageResource(R.drawable.placeholder_unavailable_image);
	}

	/**
	 * Display image
	 * @param fromThread true se l'immagine è appena stata scaricata
	 */
	private void onImageReady(boolean fromThread) {
		Bitmap bitmap = ImageUtil.getBitmapFromFile(this.mFile.getAbsolutePath());
		if(bitmap == null) {
			Log.e("BOOKTAB", "Bitmap nulla per " + this.mFile.getAbsolutePath());
			// The file that cannot be decoded is deleted so the retry writes a fresh copy. A
			// handler is created here too, because getView creates one only when the file is
			// missing.
			this.mFile.delete();
			Log.d("BOOKTAB", "Provo a scaricarla dal cloud ");
			if(this.mHandler == null) {
				this.mHandler = new ImageHandler(this);
			}
			// The retry result is ignored. Each retry uses up an attempt, so repeated undecodable
			// downloads stop after three.
			startDownloadResourceThread(this.getValue(), this.mFile);
			return;
		}
		Log.d("BOOKTAB", "Bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());

		this.mImageAvailable = true;
		this.mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		this.mImageView.setBackgroundColor(Color.TRANSPARENT);

		this.mImageView.setImageBitmap(bitmap);
		// Only a freshly downloaded image resizes the view. For example, getW 200 and mScale 1.5
		// give a width of 300. The cast assumes the view's layout params are RelativeLayout ones.
		if(fromThread) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.mImageView.getLayoutParams();

			int finalWidth = (int) (this.getW() * this.mScale);
			int finalHeight = (int) (this.getH() * this.mScale);

			layoutParams.width = finalWidth;
			layoutParams.height = finalHeight;
		}
	}

	public boolean canRotate() {
		return false;
	}
}
