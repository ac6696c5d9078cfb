/*
 * Base state shared by book volumes: catalog fields such as title, publisher and cover, reading
 * progress flags, and the local folder built from the application's asset path and the isbn.
 * getCover(float) picks the cover variant for the screen density and the current session.
 * setBlurredCover uses that name to show a blurred cover, reading a cached ".blur" file next to
 * the cover or creating it through the handler it is given when the cache is absent. Subclasses
 * supply isReady and isQuadernoPlus.
 */
package it.dordalix.booktab.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class VolumeBase {
	protected Context mContext;
	private String basePath;
	protected String isbn;
	protected String cover;
	protected String volumeTitle;
	protected String version;
	protected String format;
	protected String publisher;
	protected String author;	
	protected String level;
	protected boolean isReadOnly;
	protected String topic;
	/**
	 * Defaults to 1 until setMinBooktab is called.
	 */
	protected int minBooktab = 1;
	private int lastpageopened;
	private String lastunitopened;
	private boolean downloaded;
	private boolean opened;
	private boolean starred;
	private String extraLanguage;
	private AccountManager mAccountManager;

	public VolumeBase(Context context, String isbn) {
		super();
		mAccountManager = new AccountManager(context);
		this.mContext = context;
		// The context's application must be a BooktabApplication for this cast. basePath is fixed
		// here, so a later setIsbn changes isbn but not the folder.
		basePath = ((BooktabApplication) context.getApplicationContext()).getLocalAssetPath().getAbsolutePath() + File.separator + isbn;
		this.isbn = isbn;
	}
	
	public boolean isReadOnly() {
		return isReadOnly;
	}

	public void setIsReadOnly(boolean isbnReadOnly) {
		this.isReadOnly = isbnReadOnly;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
	
	public String getCover() {
		return cover;
	}
	
    public String getCover(float screenDensity) {
        String coverCopy = this.cover;
        if (screenDensity < 2) {
        	coverCopy = coverCopy.replace("@2x", "");
        } else if (coverCopy.indexOf("@2x") < 0) {
        	coverCopy = coverCopy.replace(".png", "@2x.png");
        }
        if (mAccountManager.getSessionId() != null) {
        	if (coverCopy.startsWith("api/v3")) {
            	coverCopy = coverCopy.replace("api/v3", "api/v5");
        	}
        }
        return coverCopy;
    }	

	public void setCover(String cover) {
		this.cover = cover;
	}
	
	public abstract boolean isReady();
	
	public abstract boolean isQuadernoPlus();

	public String getBasePath() {
		return basePath;
	}

	public String getVolumeTitle() {
		return volumeTitle;
	}

	public void setVolumeTitle(String volumeTitle) {
		this.volumeTitle = volumeTitle;
	}

	public void setMinBooktab(int minBoot) {
		Log.d("BOOKTAB","setMinBooktab " + minBoot);
		this.minBooktab = minBoot;
	}

	public int getMinBooktab() {
		return minBooktab;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getPublisher() {
		return publisher;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthor() {
		return author;
	}
	
	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public int getLastpageopened() {
		return lastpageopened;
	}

	public String getLastunitopened() {
		return lastunitopened;
	}

	public void setLastpageopened(int lastpageopened) {
		this.lastpageopened = lastpageopened;
	}
	
	public void setLastunitopened(String lastunitopened) {
		this.lastunitopened = lastunitopened;
	}
	
	public void setOpened(boolean opened) {
		this.opened = opened;
	}
	
	public boolean isOpened() {
		return this.opened;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}
	
	public boolean isStarred() {
		return this.starred;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
	
	public boolean isDownloaded() {
		return this.downloaded;
	}

	public String getTitle() {
		return volumeTitle;
	}

	public void setBlurredCover(final ImageView iv, final Handler postHandler) {

		Log.d("setBlurredCover");

		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

		// Both the cover and its cache use the name chosen for the density, so each density
		// variant gets its own blurred file.
		final String pCover = this.getBasePath()+File.separator+getCover(metrics.density);
		File coverFile = new File(pCover);
		Log.d("setBlurredCover:" + pCover);
		
		if (coverFile.exists()) {

			final String bPath = this.getBasePath()+File.separator+getCover(metrics.density)+".blur";
			File blurred = new File(bPath);
			Log.d("setBlurredCover: blurred " + bPath);
			
			if (!blurred.exists()) {
				
				// Cover blurred non esiste, la calcolo
				
				final File fblur = blurred;

				// Creation is posted to postHandler with a 500 ms delay. The blurred bitmap is
				// shown through a second post to the same handler before it is written as JPEG at
				// quality 90, so the image still appears if writing the cache fails.
				Runnable t = new Runnable() {
					@Override
					public void run() {

						Runnable r = new Runnable() {

							@Override
							public void run() {
								// OutOfMemoryError and runtime exceptions while decoding or
								// blurring are logged and not rethrown.
								try {

									Log.d("setBlurredCover Cover: " + pCover);

									Bitmap resizedBitmap = ImageUtil.getBitmapFromFile(pCover);

									FileOutputStream out = null;
									
									final Bitmap finalBlurred;
									try {

										finalBlurred = ImageUtil.fastblur(resizedBitmap, 5f, 50);

										postHandler.post(new Runnable() {
											@Override
											public void run() {
												if (iv != null)
													iv.setImageBitmap(finalBlurred);
											}
										});

										out = new FileOutputStream(fblur);

										finalBlurred.compress(Bitmap.CompressFormat.JPEG, 90, out);

									} catch (IOException e) {
										Log.e(e.getMessage(), e);
									} finally {
										try {
											if (out != null) out.close();
										} catch (IOException ignored) {
										}
									}

								} catch (OutOfMemoryError e) {
									Log.e("setBlurredCover " + e.getMessage(), e);
								} catch (RuntimeException e) {
									Log.e("setBlurredCover " + e.getMessage(), e);
								}
							}

						};

						postHandler.postDelayed(r, 500);

					}
				};


				new Thread(t).run();


			} else {
				
				// Cover blurred esiste, setto
				if (iv != null) {
					Log.d("setBlurredCover: setto blurred ");
					// The cached file is decoded and set on the calling thread, without using
					// postHandler.
					Bitmap resizedBitmap = ImageUtil.getBitmapFromFile(bPath);
					iv.setImageBitmap(resizedBitmap);
				} else {
					Log.d("setBlurredCover: Iv nullo ");
				} 
					
			}
			
		} else {
			// With no cover file the method only logs, and iv is left untouched.
			Log.e("NON ESISTE IMMAGINE COVER! " + pCover);
		}

	}
	
	public void setExtraLanguage(String extraLanguage) {
		this.extraLanguage = extraLanguage;
	}

	public String getExtraLanguage() {
		return this.extraLanguage;
	}

	/**
	 * Only the extra language "greek" yields a typeface, loaded from the app's assets "fonts"
	 * folder on every call; any other value, or null, returns null.
	 */
	public Typeface getExtraLanguageTypeFace() {
		Typeface typeface = null;
		if (this.extraLanguage != null && this.extraLanguage.equals("greek")) {
			typeface = Typeface.createFromAsset(
				mContext.getAssets(), 
				String.format("fonts/%s", "TheanoDidot-Regular.ttf") 
			);
		}
		return typeface;
	}
}
