/*
 * Tracks one file being downloaded: its name and path, its unit and volume ids, size, a progress
 * value, a failure flag and two flags about base content. getId combines the volume id and file
 * name into a single key.
 */
package it.dordalix.booktab.element;

public class DownloadingFile {

	private String mFileName;
	private String mFilePath;
	private String mUnitId;
	/**
	 * Holds the volume id exposed through getVolumeId and setVolumeId and used as the first part
	 * of getId.
	 */
	private String mISBN;
	private int mSize;
	private int mDownloadProgress;
	private boolean mDownloadFailed;
	private boolean mHasBase;
	private boolean mBaseUpdate;
	private String mPlusBook;
	
	/**
	 * A new download starts with progress 0 and not failed; the failure flag changes only through
	 * setDownloadFailed and resetDownloadFailed.
	 */
	public DownloadingFile() {
		mDownloadFailed = false;
		mDownloadProgress = 0;
	}
	
	public String getVolumeId() {
		return mISBN;
	}
	
	public void setVolumeId(String mISBN) {
		this.mISBN = mISBN;
	}

	public String getPlusBook() {
		return mPlusBook;
	}

	public void setPlusBook(String mPlusBook) {
		this.mPlusBook = mPlusBook;
	}

	public void setHasBase(boolean b) {
		this.mHasBase = b;
	}

	public boolean hasBase() {
		return this.mHasBase;
	}
	
	public void setBaseUpdate(boolean b) {
		this.mBaseUpdate = b;
	}
	
	public boolean isBaseUpdate() {
		return this.mBaseUpdate;
	}

	public String getUnitId() {
		return mUnitId;
	}

	public void setUnitId(String mUnitId) {
		this.mUnitId = mUnitId;
	}

	public void setFileName(String s) {
		mFileName = s;
	}
	
	/**
	 * The only setter for the path returned by getFilePath.
	 */
	public void setPodcastPath(String s) {
		mFilePath = s;
	}
	
	public String getFilePath() {
		return mFilePath;
	}
	
	public String getFileName() {
		return mFileName;
	}
	
	public void setDownloadProgress(int i) {
		mDownloadProgress = i;
	}
	
	public int getDownloadProgress() {
		return mDownloadProgress;
	}
	
	public void setSize(int i) {
		mSize = i;
	}
	
	public int getSize() {
		return mSize;
	}
	
	public void setDownloadFailed() {
		mDownloadFailed = true;
	}
	
	public boolean getDownloadFailed() {
		return mDownloadFailed;
	}
	
	public void resetDownloadFailed() {
		mDownloadFailed = false;
	}
	
	public String getId() {
		// Example: volume id 123 and file name a.zip give 123#a.zip; an unset part appears as the
		// text null.
		return mISBN + "#" + mFileName;
	}
}
