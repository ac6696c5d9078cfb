/*
 * Holds one unit of a volume: its ids, page range, icons, pages and the name of its content file
 * under basePath, and works out where that content lives on disk. When xmlVersion is 3.0 or later,
 * content names are translated through a FileMapManager built lazily from volumeId, unitId and
 * btbid, so those ids should be set before any path or map lookup. getContentHiddenFullPath moves
 * the content file into the unit's cache directory under an MD5-derived name and leaves an empty
 * file at the old path. The same cache directory also holds per-page thumbnails, and
 * isPdfAnnotated stores the resolved annotated file that getAnnotatedFileContent returns.
 */
package it.dordalix.booktab.element;

import android.util.SparseArray;

import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.util.VersionUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class Unit extends UnitBase {
	public static final String CONFIG_FILE = "config.xml";
	public static final String BOOKMARK_FILE = "bookmark.xml";
	/**
	 * Version threshold: an xmlVersion equal to or after this sends content lookups through the
	 * file map and enables the annotated PDF check.
	 */
	private static final String MIN_OBFUSCATED = "3.0";

	private String unitId;
	private String volumeId;
	private String content;	

	private int firstPage;
	private int lastPage;

	private HashMap<String, String> icons;
	private SparseArray<Page> pages;

	private String xmlVersion;

		
	private String basePath;
	
	private HashMap<String, String> fileMaps;
	private FileMapManager mFileMapManager;	

	private boolean btbidUnique = true;
	
	private String btbid;
	/**
	 * Set only as a side effect of an isPdfAnnotated call that finds an entry; null until then.
	 */
	private File annotatedContent;

	// Costruttore
	public Unit(String uid, String p) 
	{
		super();
		this.unitId = uid;
		this.basePath = p;
	}

	// Getters & Setters
	// Unit id
	public String getUnitId() 
	{
		return unitId;
	}

	public void setUnitId(String uid) 
	{
		this.unitId = uid;
	}
	
	public void setBtbid(String btbid) 
	{
		this.btbid = btbid;
	}
	
	public String getBtbidReal() 
	{
		return this.btbid;
	}
	
	/**
	 * Returns the btbid qualified with the unit id, e.g. btbid "B1" and unitId "u3" give "B1:u3";
	 * null when no btbid is set, while getBtbidReal returns the bare value.
	 */
	public String getBtbid() 
	{	
		return btbid==null ? null : btbid+":"+unitId;
	}

	public boolean isBtbidUnique() {
		return btbidUnique;
	}

	public void setBtbidUnique(boolean btbidUnique) {
		// Reads volumeId, so setVolumeId must have run before this setter.
		if (volumeId.equals("test-btb"))
			Log.d("BOOKTAB", "setBtbidUnique: " + btbidUnique);
		this.btbidUnique = btbidUnique;
	}

	public boolean makeContentHidden()
	{
		return true;
	}
	
	private String getContentFullPath()
	{
		// For version 3.0 and later the content name goes through the file map; if the map has no
		// entry, the plain content name is used as for older versions.
		if (isObfuscated())
		{
			String resolvedPath = getEntryFileMap(content);
			if (resolvedPath != null)
			{
				Log.d("BOOKTAB", "Versione config.xml 3.0 - resolvedPath: " + resolvedPath);
				return basePath + File.separator + resolvedPath;
			}
		}
			
		return basePath + File.separator + content;
	}
	
	@Override
	public String getUnitBasePath() 
	{
		return basePath;
	}

	@Override
	public boolean isFirstPageEven() 
	{
		// Torna TRUE se la prima pagina da visualizzare e' pari
		return firstPage % 2 == 0;
	}

	public String getUnitCachePath()
	{
		return getUnitBasePath() + File.separator + "cache";
	}
	
	public File getContentHiddenFullPath() throws IOException {		
		return getContentHiddenFullPath(false);
	}
	
	/**
	 * Moves the unit's content into cache/<md5(volumeId+unitId)>.dat and replaces the original
	 * with an empty file, so the real bytes live only in the cache copy; the cache file is
	 * returned whether or not a move happened.
	 */
	public File getContentHiddenFullPath(boolean force) throws IOException 
	{
		String filename = StringUtil.getMd5(volumeId + unitId);

		boolean done = true;
		
		String hiddenPath = getUnitCachePath() + File.separator + filename + ".dat";
		
		File hiddenFile = new File(hiddenPath);
		
		// First call: no cache file yet, so the content is renamed into it.
		if (!hiddenFile.exists())
		{			
			File source = new File(getContentFullPath());
		                    
		    File dir = hiddenFile.getParentFile();
		    // renameTo needs the target directory to exist first.
		    if (!dir.exists())
		    {
		    	dir.mkdirs();
		    }
		    
			if(source.renameTo(hiddenFile)) 
			{
				// Recreate the source path as an empty placeholder, so later calls see length 0
				// there.
				new File(getContentFullPath()).createNewFile();
			} 
			else 
			{
				Log.d("BOOKTAB", "Fallito spostamento");
				
				done = false;
			}
		} 
		else 
		{
			// Cache file already present: a non-empty source means new content has arrived since
			// the last move, so it is moved over the cache file again; an empty source is the
			// earlier placeholder and sets done to false.
			File source = new File(getContentFullPath());
			if (source.length()>0)
			{
				source.renameTo(hiddenFile);
				new File(getContentFullPath()).createNewFile();
			}
			else
				done = false;
		}
		
		// With force, the move is tried once more after a failure; if the source is empty it is
		// only logged.
		if (!done && force)
		{
			File source = new File(getContentFullPath());
			if (source.length()>0)
			{
				source.renameTo(hiddenFile);
				new File(getContentFullPath()).createNewFile();
			}
			else
				Log.e("Booktab.U", "Ho force ma il file sorgente è vuoto... ");			
		}
		
		// A fresh File for the cache path is returned even when nothing moved.
		return new File(hiddenPath);
	}

	public void setContent(String c) 
	{
		this.content = c;
	}

	// Icons
	public HashMap<String, String> getIcons() 
	{
		return icons;
	}

	public void setIcons(HashMap<String, String> icons) 
	{
		this.icons = icons;
	}

	// First page
	public int getFirstPage() 
	{
		return firstPage;
	}

	public void setFirstPage(int firstPage) 
	{
		this.firstPage = firstPage;
	}

	// Last page
	public int getLastPage() 
	{
		return lastPage;
	}

	public void setLastPage(int lastPage) 
	{
		this.lastPage = lastPage;
	}

	// Pages
	public SparseArray<Page> getPages() 
	{
		return pages;
	}

	public void setPages(SparseArray<Page> pages) 
	{
		this.pages = pages;
	}

	public String getVolumeId() 
	{
		return volumeId;
	}

	public void setVolumeId(String volumeId) 
	{
		this.volumeId = volumeId;
	}

	public String getXmlVersion() 
	{
		return xmlVersion;
	}

	public void setXmlVersion(String xmlVersion) 
	{
		this.xmlVersion = xmlVersion;
	}
	
	public boolean isObfuscated()
	{
		// True for 3.0 and for any version VersionUtil reports as after it.
		return  VersionUtil.isEqual(xmlVersion, MIN_OBFUSCATED) || VersionUtil.isNext(xmlVersion, MIN_OBFUSCATED);
	}
	
	public File getThumbFile(int pageNumber, boolean annoteted)
	{
		// ID thumbnail = md5 di volumeId#unitId#page
		String thumbId = StringUtil.getMd5(volumeId+"#"+unitId+"#"+pageNumber+(annoteted ? "anno" : ""));
		
		// The cache directory is created with mkdir, one level only; the hash input gains an
		// "anno" suffix for annotated thumbnails, e.g. "v1#u2#5anno" for page 5.
		File f = new File(getUnitCachePath());
		if (!f.exists())
			f.mkdir();

		return new File(f, thumbId);
	}
	
	// File mapping Map 
	public String addEntryFileMap(String references, String entry) 
	{
		// The map is created on first insert; put returns the previous entry stored for the same
		// reference, or null.
		if (fileMaps == null)
		{
			fileMaps = new HashMap<String, String>();
		}			
				
		return fileMaps.put(references, entry);
	}

	public String getEntryFileMap(String references) 
	{
		// Ensures the lazily built manager exists before the lookup.
		getFilesMap();
		return mFileMapManager.get(references);
	}
	
	@Override
	public boolean isPdfAnnotated()
	{
		// Units with a version before 3.0 never report an annotated PDF.
		if (VersionUtil.isPrevious(xmlVersion, MIN_OBFUSCATED))
			return false;
		
		String cleanFileName = null;

		// For content "book.pdf" the lookup key becomes "book-annotato.pdf".
		if (content.endsWith(".pdf")) {
			cleanFileName = content.substring(0, content.lastIndexOf(".pdf"));
		}
		
		String returnValue = cleanFileName + "-annotato.pdf";

		Log.d("BOOKTAB", "Cerco annotato: " + returnValue);
		
		String entry = getEntryFileMap(returnValue);
		
		if (entry == null)
		{
			Log.d("BOOKTAB", "Annotato non trovato: " + returnValue);
			return false;
		}
		else
		{
			// Entry found: keep the mapped file under basePath for getAnnotatedFileContent.
			annotatedContent = new File(basePath + File.separator + entry);
			return true;
		}
	}

	public File getAnnotatedFileContent() {
		return annotatedContent;
	}
	
	public FileMapManager getFilesMap() {
		// Null for versions before 3.0; otherwise the manager is built once from volumeId, unitId
		// and btbid, so later changes to those ids do not reach an existing manager.
		if (!isObfuscated()) return null;
		
		if (mFileMapManager==null)
		{
			mFileMapManager = new FileMapManager(volumeId, unitId, btbid);
		}
		
		return mFileMapManager;
	}

	/**
	 * Returns the map filled by addEntryFileMap, which is separate from the FileMapManager that
	 * getEntryFileMap reads; null until the first add.
	 */
	public HashMap<String, String> getFilesMapOrig() {
		return fileMaps;
	}
}
