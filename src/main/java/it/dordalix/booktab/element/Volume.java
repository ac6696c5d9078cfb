/*
 * Holds the parsed description of a downloaded book volume: table of contents, plus books, units,
 * dictionaries and automatic indexes, each kept in a container created on its first add. Units are
 * stored twice, in a SparseArray keyed by the position passed to addUnit and in a list of ids in
 * call order. Lookups by key, by sorted index, by id and by absolute position each read one of
 * these two stores. getResourceDownloads walks units, their resources and the resources' downloads
 * to build relative download paths. isReady only checks for the manifest file in the volume
 * folder.
 */
package it.dordalix.booktab.element;

import android.content.Context;
import android.util.SparseArray;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.element.dictionary.Dictionary;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Volume extends VolumeBase {


	/**
	 * Of these names only MANIFEST_FILE is read in this class, by isReady, under the volume's base
	 * path.
	 */
	public final static String MANIFEST_FILE = "manifest.log.booktabfile";
	public final static String CONFIG_FILE = "volume.xml";
	public final static String MANIFEST_PLUS_FILE = "plus_manifest.log.booktabfile";
	public final static String MANIFEST_FILE_ON_SERVER = "manifest.log";
	public final static String MANIFEST_PLUS_FILE_ON_SERVER = "plus_manifest.log";
	public final static String MANIFEST_NEED_UPDATE = ".man_needupdate";
	public final static String MANIFEST_PLUS_NEED_UPDATE = ".man_plus_needupdate";
	public final static String VOLUME_NEED_UPDATE = ".needupdate";

	private String tocVersion;
	private String toc;
	/**
	 * Only addPlusBook sets this flag, and it only sets it to true.
	 */
	private boolean plus = false;
	private String plusbook;
	private String plusLink;
	private String plusUnit;
	private String plusSheet;
	private HashMap<String, PlusBook> plusbooks;
	private String mVirtualClassId = "";
	private boolean uniqueBtbid = true;
	private boolean support_classes;
	private long lastModified = 0;
	private int inputFontSize;
	private int draggableFontSize;
	/**
	 * Keyed by the pos argument of addUnit; SparseArray keeps its keys sorted, so index order is
	 * ascending pos order, not the order of the calls.
	 */
	private SparseArray<UnitV> units;
	/**
	 * Unit ids in the order addUnit was called; getAbsoluteUnit reads it.
	 */
	private ArrayList<String> allunits;
	private ArrayList<Dictionary> mDictionaries;
	private ArrayList<AutomaticIndex> mAutomaticIndexes;

	public Volume(Context context, String isbn) {
		this(context, isbn, 0);
	}

	/**
	 * lastModified is 0 when the two-argument constructor is used; version is set to "2.0" after
	 * the base constructor has computed the folder path.
	 */
	public Volume(Context context, String isbn, long lastModified) {
		super(context,isbn);
		this.lastModified = lastModified;
		this.version = "2.0";
	}
	
	public void setTocVersion(String toct) {
		this.tocVersion = toct;
	}

	public String getTocVersion() {
		return this.tocVersion;
	}
	
	public void setToc(String toc) {
		this.toc = toc;
	}

	public String getToc() {
		return this.toc;
	}

	public void setVirtualClassId(String classid) {
		this.mVirtualClassId = classid;
	}

	public String getVirtualClassId() {
		return this.mVirtualClassId;
	}
	
	public void setUniqueBtbid(boolean unique) {
		uniqueBtbid = unique;
	}
	
	public boolean isUniqueBtbid() {
		return uniqueBtbid;
	}
	
	public void setLastModified(long val) {
		this.lastModified = val;
	}

	public long getLastModified() {
		return this.lastModified;
	}
	
	public int getInputFontSize() {
		return inputFontSize;
	}

	public void setInputFontSize(int inputFontSize) {
		this.inputFontSize = inputFontSize;
	}

	public int getDraggableFontSize() {
		return draggableFontSize;
	}

	public void setDraggableFontSize(int draggableFontSize) {
		this.draggableFontSize = draggableFontSize;
	}

	public String getPlusUnit() {
		return plusUnit;
	}

	public void setPlusUnit(String plusUnit) {
		this.plusUnit = plusUnit;
	}

	public String getPlusSheet() {
		return plusSheet;
	}

	public void setPlusSheet(String plusSheet) {
		this.plusSheet = plusSheet;
	}

	public String getPlusLink() {
		return plusLink;
	}

	public void setPlusLink(String plusLink) {
		this.plusLink = plusLink;
	}

	@Override
	public boolean isQuadernoPlus() {
		Log.d("BOOKTAB","Publisher: " + this.publisher + " minBooktab: " + this.getMinBooktab() );
		
		// A volume whose minimum Booktab is below 44 is never a plus notebook, whatever its
		// publisher.
		if (this.getMinBooktab() < 44)
			return false;
		
		// The first entry of QUADERNO_PLUS_PUBLISHERS found as a substring of the publisher,
		// lowercased with the Italian locale, makes this return true.
		String lowpublisher = this.publisher.toLowerCase(Locale.ITALIAN);
		for (int i=0; i<BooktabApplication.QUADERNO_PLUS_PUBLISHERS.length; i++)
			if (lowpublisher.indexOf(BooktabApplication.QUADERNO_PLUS_PUBLISHERS[i])>=0)
				return true;
		
		return false;
	}

	public boolean isPlus() {
		return plus;
	}

	public boolean isPlusV3() {
		// True only for a plus volume whose plusbook is set and differs from its own isbn, e.g.
		// isbn "A" with plusbook "B". Once getPlusbook has filled plusbook with the isbn, this
		// returns false.
		return (plus && plusbook != null && !plusbook.equals("") && !isbn.equals(plusbook));
	}
	
	/**
	 * The isbn fallback is written into the field, not only returned, so later calls and isPlusV3
	 * see it.
	 */
	public String getPlusbook() {
		// Se non c'e' il plusbook del volume setto lo stesso dell'isbn del libro base
		if (plus && (plusbook == null || "".equals(plusbook))) 
			this.plusbook = this.isbn;

		return plusbook;
	}

	public void setPlusbook(String plusbook) {
		this.plusbook = plusbook;
	}

	/**
	 * pos is a key given to addUnit, not an index; a key that is absent gives null.
	 */
	public UnitV getUnitByKey(int pos) {
		if (units == null)
			return null;
		
		return units.get(pos);
	}

	public UnitV getUnitByPos(int pos) {
		if (units == null)
			return null;

		// keyAt maps an index in sorted key order to its key: with keys 3, 7 and 10, pos 1 gives
		// key 7 and that unit. pos must be below units.size().
		int index = units.keyAt(pos);
		Log.d("BOOKTAB","Posizione: " + pos + " chiave: " + index);
		
		// This loop only logs each index and unit id; it does not affect the result.
		for (int i=0; i<units.size(); i++) {
			int key = units.keyAt(i);
			UnitV u = units.get(key);
			Log.d("BOOKTAB","Pos: " + i + " id : " + u.getId());
		}
		
		
		return units.get(index);
	}

	
	public UnitV getUnit(String id) {

		if (units == null)
			return null;

		// Linear scan in ascending key order; the first unit whose id equals the argument is
		// returned.
		for (int i=0; i<units.size(); i++) {
			int key = units.keyAt(i);
			UnitV u = units.get(key);
			if (u.getId().equals(id))
				return u;
		}


		return null;
	}

	public void addUnit(int pos, UnitV unit) {

		if (units == null) {
			units = new SparseArray<UnitV>();
		}
		Log.d("BOOKTAB","Adding unit " + unit.getId() + " in pos " + pos);
		// A repeated pos replaces the unit stored under that key, while the id below is still
		// appended, so allunits can hold more ids than units has entries.
		units.put(pos, unit);
		
		if (allunits == null)
			allunits = new ArrayList<String>();
		
		allunits.add(unit.getId());

	}

	public UnitV getAbsoluteUnit(int pos) {
		if (allunits == null) {
			return null;
		}
		
		// pos indexes the list of ids in call order, and the id is then resolved through getUnit,
		// so an id whose unit was removed or replaced yields null.
		String unitId = allunits.get(pos);
		
		return getUnit(unitId);
		
		
	}

	/**
	 * Removes the entry from the keyed array only; allunits keeps the id.
	 */
	public void removeUnit(int pos) {
		units.remove(pos);
	}

	/**
	 * With no units added, a new empty array is returned so callers can iterate without a null
	 * check; putting units into that array stores nothing in the volume.
	 */
	public SparseArray<UnitV> getUnits() {
		if (units == null)
			return new SparseArray<UnitV>();
		else
			return units;
	}

	public boolean isSupportClasses() {
		return support_classes;
	}

	public void setSupportClasses(boolean support_classes) {
		this.support_classes = support_classes;
	}

	public void addPlusBook(PlusBook book) {
		if (plusbooks == null)
			plusbooks = new HashMap<String, PlusBook>();

		// Adding any plus book marks the volume as plus; a book whose id is already present
		// replaces the earlier one.
		this.plus = true;
		plusbooks.put(book.getId(), book);

	}

	public PlusBook getPlusBook(String id) {

		if (plusbooks == null)
			return null;

		return plusbooks.get(id);
	}

	/**
	 * Null when no plus book was ever added, otherwise a new list in the HashMap's iteration
	 * order, which is unspecified.
	 */
	public ArrayList<PlusBook> getPlusBooks() {

		if (plusbooks == null)
			return null;

		ArrayList<PlusBook> books = new ArrayList<PlusBook>();
		
		for (String key : plusbooks.keySet()) {
			books.add(plusbooks.get(key));
		}
		
		return books;
	}

	public PlusBook getPlusBookByIsbn(String isbn) {

		if (plusbooks == null)
			return null;

		// Returns the first book in map order whose isbn equals the argument.
		for (String id : plusbooks.keySet()) {
			PlusBook book = plusbooks.get(id);
			if (book.getIsbn().equals(isbn))
				return book;
		}

		return null;
	}

	public void addDictionary(Dictionary dictionary) {
		if (mDictionaries == null)
			mDictionaries = new ArrayList<Dictionary>();
		mDictionaries.add(dictionary);
	}
	
	/**
	 * Null until the first dictionary is added.
	 */
	public ArrayList<Dictionary> getDictionaries() {
		return mDictionaries;
	}

	public void addAutomaticIndex(AutomaticIndex automaticIndex) {
		if (mAutomaticIndexes == null)
			mAutomaticIndexes = new ArrayList<AutomaticIndex>();
		mAutomaticIndexes.add(automaticIndex);
	}
	
	/**
	 * Null until the first automatic index is added.
	 */
	public ArrayList<AutomaticIndex> getAutomaticIndexes() {
		return mAutomaticIndexes;
	}
	
	/**
	 * A null btbid collects downloads from every unit, otherwise only from units whose id equals
	 * it. Each path is the unit's btbid, a separator and the download path: btbid "B1" with path
	 * "media/a.mp4" gives "B1/media/a.mp4" where the separator is "/". Null units, resources and
	 * downloads are skipped.
	 */
	public ArrayList<String> getResourceDownloads(String btbid) {
		ArrayList<String> paths = new ArrayList<String>();
		if (units != null) {
			for (int i = 0; i < units.size(); ++i) {
				UnitV unit = units.valueAt(i);
				if (unit != null && (btbid == null || unit.getId().equals(btbid))) {
					ArrayList<Resource> resources = unit.getResources();
					if (resources != null) {
						for (int j = 0; j < resources.size(); ++j) {
							Resource resource = resources.get(j);
							if (resource != null) {
								ArrayList<Resource.Download> downloads = resource.getDownloads();
								if (downloads != null) {
									for (int k = 0; k < downloads.size(); ++k) {
										Resource.Download download = downloads.get(k);
										if (download != null) {
											paths.add(unit.getBtbid() + File.separator + download.path);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return paths;
	}
	
	public class PlusBook {
		private String id;
		private String isbn;
		private String defaultSheet;
		private String defaultThumb;
		private boolean base;

		public void setBase(boolean base) {
			this.base = base;
		}

		public boolean isBase() {
			return base;
		}
		
		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getIsbn() {
			return isbn;
		}

		public void setIsbn(String isbn) {
			this.isbn = isbn;
		}

		public String getDefaultSheet() {
			return defaultSheet;
		}

		public void setDefaultSheet(String defaultSheet) {
			this.defaultSheet = defaultSheet;
		}

		public String getDefaultThumb() {
			return defaultThumb;
		}

		public void setDefaultThumb(String defaultThumb) {
			this.defaultThumb = defaultThumb;
		}
	}

	/**
	 * One unit entry of the volume; setHref derives its id as well as storing the href.
	 */
	public class UnitV {

		private String id;
		private String title;
		private String thumb;
		private String href;
		private String lastupdate;
		private String needPlus;
		private String btbid;
		private boolean base;
		/**
		 * Stays -1 until setPageGroup is called.
		 */
		private int pagegroup = -1;
		private ArrayList<Resource> resources;

		public void setResources(ArrayList<Resource> resources) {
			this.resources = resources;
		}

		public void setBase(boolean base) {
			this.base = base;
		}

		public boolean isBase() {
			return base;
		}
		
		public String getHref() {
			return href;
		}

		public void setHref(String href) {
			this.href = href;
			// href "unit01.zip" gives id "unit01"; the cut is made at the first ".zip", so
			// "a.zip.zip" gives "a". Any other href becomes the id unchanged.
			if (href.endsWith(".zip"))
				this.id = href.substring(0, href.indexOf(".zip"));
			else
				this.id = href;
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

		public String getThumb() {
			return thumb;
		}

		public void setThumb(String thumb) {
			this.thumb = thumb;
		}

		public String getLastupdate() {
			return lastupdate;
		}

		public void setLastupdate(String lastupdate) {
			this.lastupdate = lastupdate;
		}

		public String getId() {
			return id;
		}

		public void setNeedAnotherPlus(String needPlus) {
			this.needPlus = needPlus;
		}

		public String getNeedAnotherPlus() {
			return needPlus;
		}

		/**
		 * Joins btbid and id with a colon, e.g. "B1:unit01"; a btbid that was never set prints as
		 * "null".
		 */
		public String getBtbidUnitId() {
			return btbid + ":" + id;
		}

		public String getBtbid() {
			return btbid;
		}

		public void setBtbid(String btbid) {
			this.btbid = btbid;
		}

		public int getPageGroup() {
			return pagegroup;
		}

		public void setPageGroup(int pagegroup) {
			this.pagegroup = pagegroup;
		}
		
		public void addResource(Resource res) {
			if (resources == null) {
				resources = new ArrayList<Resource>();
			}
			resources.add(res);
		}
		
		public ArrayList<Resource> getResources() {
			return resources;
		}
		
		/**
		 * Returns the first resource whose type equals the argument, or null when none matches or
		 * no resource was added.
		 */
		public Resource getResource(String type) {
			
			
			if (resources == null)
				return null;
			for (Resource res : resources) {
				if (res.getType().equals(type))
					return res;
			}
			
			return null;
		}

	}

	

	@Override
	public boolean isReady() {
		// Ready means the manifest file exists in the volume folder; nothing else is checked.
		String manifestFile = this.getBasePath() + File.separator + MANIFEST_FILE;

		return new File(manifestFile).exists();
		
	}
}
