/*
 * Models one chapter of a Kitaboo book as a UnitBase, answering the unit interface from fields
 * filled by setters. The volume id comes from the isbn, and the base path is built from isbnPath
 * and uuid. Pages are held as kitaboo Page objects in insertion order and converted on demand into
 * the shared element Page type by getPages. Setting the audio, video or other file marks the
 * chapter as having extra resources, and nothing in the class clears that flag again.
 */
package it.dordalix.booktab.element.kitaboo;

import android.util.SparseArray;

import it.dordalix.booktab.element.UnitBase;

import java.io.File;
import java.util.ArrayList;

/**
 * Un oggetto che rappresenta un Capitolo del Kitaboo.
 */
public class Chapter extends UnitBase {

	/**
	 * Key and display label pairs for each kind of chapter archive: browsable pages, audio, video
	 * and additional material.
	 */
	public static final String BASE_ZIP = "BASE";
	public static final String BASE_ZIP_LABEL = "Sfogliabile";
	public static final String AUDIO_ZIP = "AUDIO";
	public static final String AUDIO_ZIP_LABEL = "Audio";
	public static final String VIDEO_ZIP = "VIDEO";
	public static final String VIDEO_ZIP_LABEL = "Video";
	public static final String OTHER_ZIP = "ALTRO";
	public static final String OTHER_ZIP_LABEL = "Materiali aggiuntivi";

	private String id;
	private String title;
	private String pageRange;
	private String displayPages;
	private String uuid;
	private int chapterIndex;
	private String chapterPagesFile;
	private String chapterAudioFile;
	private String chapterVideoFile;
	private String chapterOtherFile;
	private String chapterCaption;
	/**
	 * Stays true unless setFirstPageEven changes it.
	 */
	private boolean firstPageEven = true;
	private ArrayList<Page> pages = new ArrayList<Page>();
	private boolean hasExtraResources = false;
	private String isbn, isbnPath;
	
	public Chapter(String isbn, String isbnPath, int chapterIndex){
		this.isbn = isbn;
		this.isbnPath = isbnPath;
		this.chapterIndex = chapterIndex;
	}
	
	public int getChapterIndex(){
		return this.chapterIndex;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPageRange() {
		return pageRange;
	}

	public void setPageRange(String pageRange) {
		this.pageRange = pageRange;
	}

	public String getDisplayPages() {
		return displayPages;
	}

	public void setDisplayPages(String displayPages) {
		this.displayPages = displayPages;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getChapterPagesFile() {
		return chapterPagesFile;
	}

	public void setChapterPagesFile(String chapterPagesFile) {
		this.chapterPagesFile = chapterPagesFile;
	}

	public String getChapterAudioFile() {
		return chapterAudioFile;
	}

	public void setChapterAudioFile(String chapterAudioFile) {
		this.chapterAudioFile = chapterAudioFile;
		// The flag is set whatever value is passed, null included.
		this.hasExtraResources = true;
	}

	public String getChapterVideoFile() {
		return chapterVideoFile;
	}

	public void setChapterVideoFile(String chapterVideoFile) {
		this.chapterVideoFile = chapterVideoFile;
		this.hasExtraResources = true;
	}

	public String getChapterOtherFile() {
		return chapterOtherFile;
	}

	public void setChapterOtherFile(String chapterOtherFile) {
		this.chapterOtherFile = chapterOtherFile;
		this.hasExtraResources = true;
	}

	public boolean hasExtraResources() {
		return hasExtraResources;
	}

	public void addPage(Page page) {
		this.pages.add(page);
	}

	public ArrayList<Page> getKitabooPages() {
		return this.pages;
	}

	@Override
	public String getUnitId() {
		return this.id;
	}

	@Override
	public String getVolumeId() {
		return this.isbn;
	}

	@Override
	public int getFirstPage() {
		// The first page is always reported as 0, whatever the sequence numbers of the pages are.
		return 0;
	}

	@Override
	public int getLastPage() {
		// Uses the sequence number of the last page added, not the largest one; with no pages,
		// get(-1) throws IndexOutOfBoundsException.
		return this.pages.get(this.pages.size() - 1).getSequenceNumber();
	}

	public void setFirstPageEven(boolean evenfirst) {
		this.firstPageEven = evenfirst;
	}

	@Override
	public SparseArray<it.dordalix.booktab.element.Page> getPages() {
		// Keys are list positions, not sequence numbers: pages with sequence numbers 5 and 6 end
		// up under keys 0 and 1. Each call builds new element Page objects.
		SparseArray<it.dordalix.booktab.element.Page> pms = new SparseArray<it.dordalix.booktab.element.Page>();
		for(int i = 0; i < pages.size(); i++){
			Page pg = pages.get(i);
			it.dordalix.booktab.element.Page pb = new it.dordalix.booktab.element.Page(pg.getSequenceNumber(), pg.getFolioNumber());
			pb.setBtbid(pg.getUuid());
			pms.put(i, pb);
		}
		return pms;
	}

	@Override
	public String getBtbid() {
		return this.uuid;
	}

	@Override
	public String getBtbidReal() {
		return this.uuid;
	}

	@Override
	public String getUnitBasePath() {
		// For isbnPath P and uuid U this gives P, the platform separator, then U followed by
		// "/OPS".
		return this.isbnPath + File.separator + this.uuid + "/OPS";
	}

	@Override
	public boolean isPdfAnnotated() {
		return false;
	}

	@Override
	public boolean isFirstPageEven() {
		return firstPageEven;
	}

	/**
	 * Linear search that returns the first page whose src equals the argument, or null; a page
	 * whose src is null makes the comparison throw NullPointerException.
	 */
	public Page getPageBySrc(String src) {
		for (int i = 0; i < pages.size(); i++) {
			Page pg = pages.get(i);
			if (pg.getSrc().equals(src)) {
				return pg;
			}
		}
		return null;
	}

	/**
	 * Returns the first page with that sequence number, or null when none matches.
	 */
	public Page getPageBySequenceNumber(int sequenceNumber) {
		for (int i = 0; i < pages.size(); i++) {
			Page pg = pages.get(i);
			if (pg.getSequenceNumber() == sequenceNumber) {
				return pg;
			}
		}
		return null;
	}

	public String getChapterCaption() {
		return chapterCaption;
	}

	public void setChapterCaption(String chapterCaption) {
		this.chapterCaption = chapterCaption;
	}

}
