/*
 * Loads a downloaded volume's structure from XML files under its local asset folder and keeps the
 * result in memory for page, chapter and resource lookups. book_toc.xml gives the chapters, the
 * pages and an optional table-of-contents tree. toc.xml gives the annotated flag, the original
 * isbn, extra contents and the resources listed per chapter. asset_repository.xml gives asset
 * entries. parseBooktoc must run first because it sets mBasePath and mChapters, which the other
 * parsers, insertResources and the lookups read. Each successful book toc parse then starts a
 * background thread that fills a per-volume SQLite text-search database from search.json, locking
 * on the volume while it looks up pages.
 */
package it.dordalix.booktab.element;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.manager.KitabooTextSearchManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manifest.BTManifest;
import it.dordalix.booktab.manifest.BTResource;
import it.dordalix.booktab.toc.h1;
import it.dordalix.booktab.toc.h2;
import it.dordalix.booktab.toc.h3;
import it.dordalix.booktab.toc.unit;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.KitabooUtils;
import it.dordalix.booktab.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Volume whose chapters and pages come from book_toc.xml rather than from a unit list; every parse
 * method reads files below the volume folder named after isbn.
 */
public class KitabooVolume extends VolumeBase {

	private static final String TAG = "KITABOO";

    public static final float FIRST_GENERATION_VERSION_NUMBER = 2f;
	public static final float MAX_VERSION = (float) 3;

	/**
	 * Three-state annotated flag: ANNOTATED_DEFAULT means toc.xml has not yet been read
	 * successfully, so isAnnotated triggers parseToc lazily while the field still holds 0.
	 */
	private static final int NOT_ANNOTATED = 1;
	private static final int ANNOTATED = 2;
	private static final int ANNOTATED_DEFAULT = 0;

	/**
	 * Marker path returned as is by getNeedUpdatePath, unlike the other paths, which sit below
	 * base/OPS/.
	 */
	public static final String NEED_UPDATE = ".need_update";

    public static final String ASSET_REPOSITORY = "asset_repository.xml";

    /**
     * Folder of this volume, built as localAssetPath + separator + isbn by parseBooktoc and again
     * by the search thread; every toc, asset repository and chapter path is built on it.
     */
    private String mBasePath;
    /**
     * Null until a chapters element is parsed; each parseChapters call replaces it with a new list
     * in document order, which the lookups and insertResources iterate.
     */
    private ArrayList<Chapter> mChapters;
    /**
     * Stays null until parseBooktoc(true) meets a toc element; once it is non-null,
     * parseBooktoc(true) returns at once, and parseNodeUnit only appends to it.
     */
    private ArrayList<unit> mTocUnits;

    public static final String CONTENT_OPF = "content.opf";
	public static final String BASE_ZIP = "base.zip";
	public static final String BASE_PATH = "base/";
	public static final String OPS_PATH = "OPS/";

	public static final String TOC = "toc.xml";
	public static final String BOOK_TOC = "book_toc.xml";
	/**
	 * Extra contents in toc.xml whose type attribute is not in this list are skipped, so only
	 * "html" entries reach mExtraContents.
	 */
	private static List SUPPORTED_EXTRA_CONTENT_TYPE = Arrays
			.asList(new String[] { "html" });

    public static final String MANIFEST_LOG_ON_SERVER = "manifest.log";

    public static final String MANIFEST_LOG_PARSED = ".manifest.log.booktabfile";
    public static final String MANIFEST_LOG = "manifest.log.booktabfile";

    public static final String SEARCH_JSON = "search.json";
    /**
     * Key passed to the Blowfish decryption of the marked text inside each search.json entry,
     * before the Base64 decoding.
     */
    private static final String SEARCH_JSON_DEC_KEY = "SEARCH_JSON_KEY_PLACEHOLDER";


    /**
     * Any element with this tag name anywhere in toc.xml marks the volume as annotated.
     */
    private static String		annotatedTag = "answerOnOffPages";
    private int					mIsAnnotated = ANNOTATED_DEFAULT;
    private ArrayList<KitabooExtraContent> mExtraContents = new ArrayList<>();
    /**
     * Filled by parseToc from the id attribute of the first isbn element in toc.xml;
     * getOriginalIsbn reads toc.xml when it is still null.
     */
    private String 				mOriginalIsbn;

	// Book revision
	private double book_revision = -1;

	// Hash map contenente le associazioni tra pagine input dall'utente e uuid capitoli dove sono le pagine
    // Utilziaot per trovare rapidamente il capitolo che ha quella pagina
	private HashMap<String, String> mPagesChapters = new HashMap<>();

    public KitabooVolume(Context mContext, String isbn) {
		super(mContext, isbn);
	}

    /**
     * Estrae il contenuto dello zip nella cartella di output.
     * @param base_zip, File zip del volume
     * @param outputDirectory, Cartella di output
     * @throws IOException
     */
	public static void unzipBase(File base_zip, File outputDirectory)
            throws IOException {
        // Synchronous extraction of the volume zip, delegated entirely to FileUtil.
        FileUtil.unpackZip(base_zip, outputDirectory);
    }

    public static void unzipBase(File base_zip, File outputDirectory, FileUtil.UnzipProgressListener listener)
            throws IOException {
        // Same extraction through FileUtil.unpackZipAsync, which receives the progress listener.
        FileUtil.unpackZipAsync(base_zip, outputDirectory, listener);
    }


	/**
	 * The path getters return paths relative to the volume folder, e.g.
	 * "base/OPS/asset_repository.xml"; callers prefix mBasePath or getBasePath() and a separator.
	 */
	public static String getAssetRepositoryPath() {
		return BASE_PATH + OPS_PATH + ASSET_REPOSITORY;
	}

	public static String getBookTocPath() {
		return BASE_PATH + OPS_PATH + BOOK_TOC;
	}

	public static String getContentOpfPath() {
		return BASE_PATH + OPS_PATH + CONTENT_OPF;
	}

	public static String getNeedUpdatePath() {
		return NEED_UPDATE;
	}

	public static String getSearchJsonPath() {
        return BASE_PATH + OPS_PATH + SEARCH_JSON;
    }

	public static String getTocPath() {
		return BASE_PATH + OPS_PATH + TOC;
	}

	/**
	 * Holds -1 until setBookRevision is called; nothing in this class reads book toc data into it.
	 */
	public double getBookRevision() {
        return this.book_revision;
    }

	public void setBookRevision(double v)
	{
		this.book_revision = v;
	}


	public void parseBooktoc() throws IOException, ParserConfigurationException
    {
		// Parses chapters and pages only, leaving mTocUnits untouched.
		parseBooktoc(false);
	}

	/**
     * Legge il file book_toc.xml per recuperare i capitoli e le pagine del volume
     * @throws IOException
     * @throws ParserConfigurationException
     * @param parseToc, If true, also the toc node of the book toc will be parsed (skipped if already parsed)
     */
	public synchronized void parseBooktoc(boolean parseToc) throws IOException,
            ParserConfigurationException {

        // The early return applies only when the tree is requested and already built; a call with
        // parseToc false always re-reads chapters and pages and restarts the search indexing.
        if( parseToc && mTocUnits != null ) return;
		
		Log.d("PARSING BOOK TOC");
        
        // Carico il book toc del capitolo
        // Per Kitaboo la base della chiave (il relative path) è composto da cartella volume + file xml

        // Path base download
        BooktabApplication uabt = (BooktabApplication) mContext.getApplicationContext();
        // E.g. localAssetPath "/x/assets" with isbn "123" gives "/x/assets/123", so the book toc
        // is read from "/x/assets/123/base/OPS/book_toc.xml".
        mBasePath = uabt.getLocalAssetPath().getAbsolutePath() + File.separator + this.isbn;

		String bookTocPath = mBasePath + File.separator + getBookTocPath();
        File bookToc = new File(bookTocPath);

        Log.d("bookTocPath: " + bookTocPath);

        // A missing file is reported to Crashlytics under the volume_id key and raised as
        // IOException, so no chapters are parsed and no search indexing starts.
        if (!bookToc.exists()) {
            Crashlytics.log("[KitabooVolume::parseBooktoc(...)] Book TOC file does not exist at: " + bookTocPath);
            Crashlytics.setString("volume_id", this.isbn);
            throw new IOException("Impossibile aprire il book toc !bookToc.exists()");
        }

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

        Document doc;
        try {
            doc = documentBuilder.parse(bookToc);

            Element root = doc.getDocumentElement();
            NodeList contentOpfNodes = root.getChildNodes();

            Node pagesToParse = null;
            Node tocToParse = null;
            boolean chaptersParsed = false;

            // Pages need mPagesChapters and mChapters, and toc units call getChapterByUUID, so
            // both depend on chapters already being parsed; when they come before the chapters
            // element they are kept and parsed after the loop. E.g. order pages, chapters, toc:
            // the toc is parsed as soon as it is met, the pages after the loop.
            for (int i = 0; i < contentOpfNodes.getLength(); i++) {
                Node n = contentOpfNodes.item(i);

                if (n.getNodeType() != Node.ELEMENT_NODE) continue;

                n.getNodeName();

                if (n.getNodeName().equals("chapters")) {
                    parseChapters(n);
                    chaptersParsed = true;
                } else if (n.getNodeName().equals("pages") ) {
                    if(chaptersParsed) {
                        parsePages(n);
                    } else {
                        pagesToParse = n;
                    }
                } else if (n.getNodeName().equals("toc") && parseToc ) {
                    if(chaptersParsed) {
                        parseToc(n);
                    } else {
                        tocToParse = n;
                    }
                }
            }

            // Only one deferred pages node and one deferred toc node are kept; a later one of the
            // same name would replace the earlier.
            if(pagesToParse != null)
                parsePages(pagesToParse);

            if( tocToParse != null)
                parseToc(tocToParse);

        } catch (SAXException e) {
            Crashlytics.log("[KitabooVolume::parseBooktoc(...)] Caught SAXException while parsing Book TOC file: " + bookTocPath + ". Exception: " + e.getMessage());
            Crashlytics.setString("volume_id", this.isbn);
            // XML errors are turned into IOException so callers handle a single exception type for
            // a bad or missing book toc.
            throw new IOException("Book toc non valido. Errore xml");
        }

        // Runs only after a successful parse; it returns at once because the indexing itself runs
        // on its own thread.
        parseSearchJSON();
    }

    /**
     * Legge il toc e decodifica tutti i nodi
     * @param toc
     */
	private void parseToc( Node toc )
    {
        // Only child elements named "node" become top-level units; each call appends them to
        // mTocUnits without clearing it first.
        NodeList tocNodes = toc.getChildNodes();

        for(int j = 0; j < tocNodes.getLength(); j++)
        {
            Node n = tocNodes.item(j);

            if( n.getNodeType() != Node.ELEMENT_NODE ) continue;

            String btn_id = n.getNodeName();
            if( btn_id.equals("node")) {
                parseNodeUnit(n);
            }
        }
    }

	private void parseNodeUnit( Node node )
    {
        // The title, chapterNumber and uuid attributes are required here; only id is optional.
        if(mTocUnits == null)
            mTocUnits = new ArrayList<>();

        NamedNodeMap nodeAttrs = node.getAttributes();

        Node titleNode = nodeAttrs.getNamedItem("title");
        Node uuidNode = nodeAttrs.getNamedItem("uuid");
        Node idNode = nodeAttrs.getNamedItem("id");
        Node chapterNumberNode = nodeAttrs.getNamedItem("chapterNumber");

        unit tocUnit = new unit();
        tocUnit.setTitle(titleNode.getTextContent());
        tocUnit.setCaption(chapterNumberNode.getTextContent());
        tocUnit.setBtbid(uuidNode.getTextContent());

        // Setto l'id di kitaboo per rendere univoco SOLO il TOC se necessario
        Chapter thisChapter = getChapterByUUID(tocUnit.getBtbid());
        tocUnit.setId( thisChapter.getId() );
        if(idNode != null)
            tocUnit.setKitabooTocId( idNode.getTextContent() );

        // Nested "node" elements form the tree unit > h1 > h2 > h3; every level reads title and
        // href, and href is stored as the entry's page.
        NodeList unitNodes = node.getChildNodes();

        for(int j = 0; j < unitNodes.getLength(); j++)
        {
            Node n = unitNodes.item(j);

            if( n.getNodeType() != Node.ELEMENT_NODE ) continue;

            String btn_id = n.getNodeName();
            if( btn_id.equals("node") ) {
                tocUnit.addH1( parseNodeH1(n));
            }
        }

        mTocUnits.add(tocUnit);

    }

	private h1 parseNodeH1( Node node )
    {
        h1 chapterEntry = new h1();

        NamedNodeMap nodeAttrs = node.getAttributes();

        Node titleNode = nodeAttrs.getNamedItem("title");
        Node hrefNode = nodeAttrs.getNamedItem("href");

        chapterEntry.setTitle(titleNode.getTextContent());
        chapterEntry.setPage(hrefNode.getTextContent());

        NodeList chapterNodes = node.getChildNodes();

        for(int j = 0; j < chapterNodes.getLength(); j++)
        {
            Node n = chapterNodes.item(j);

            if( n.getNodeType() != Node.ELEMENT_NODE ) continue;

            String btn_id = n.getNodeName();
            if( btn_id.equals("node") ) {
                chapterEntry.addH2( parseNodeH2(n) );
            }
        }

        return chapterEntry;
    }

	private h2 parseNodeH2( Node node )
    {
        h2 entry = new h2();

        NamedNodeMap nodeAttrs = node.getAttributes();

        Node titleNode = nodeAttrs.getNamedItem("title");
        Node hrefNode = nodeAttrs.getNamedItem("href");

        entry.setTitle(titleNode.getTextContent());
        entry.setPage(hrefNode.getTextContent());

        NodeList sectionNodes = node.getChildNodes();

        for(int j = 0; j < sectionNodes.getLength(); j++)
        {
            Node n = sectionNodes.item(j);

            if( n.getNodeType() != Node.ELEMENT_NODE ) continue;

            String btn_id = n.getNodeName();
            if( btn_id.equals("node") ) {
                entry.addH3( parseNodeH3(n) );
            }
        }

        return entry;
    }

	/**
	 * Leaf level: child nodes of an h3 entry are not read.
	 */
	private h3 parseNodeH3( Node node )
    {
        h3 entry = new h3();

        NamedNodeMap nodeAttrs = node.getAttributes();

        Node titleNode = nodeAttrs.getNamedItem("title");
        Node hrefNode = nodeAttrs.getNamedItem("href");

        entry.setTitle(titleNode.getTextContent());
        entry.setPage(hrefNode.getTextContent());

        return entry;
    }

    public ArrayList<unit> getTocUnits()
    {
        return mTocUnits;
    }

	/**
	 * Only child elements named "page" are parsed; each one attaches itself to its chapter as a
	 * side effect.
	 */
	private void parsePages( Node parent )
    {
		NodeList pageNodes = parent.getChildNodes();
		
		for(int i = 0; i < pageNodes.getLength(); i++) {
			Node n = pageNodes.item(i);
			if( n.getNodeType() != Node.ELEMENT_NODE ) continue;
			
			String btn_id = n.getNodeName();
			if( btn_id.equals("page") ) {
                parsePage(n);
			}
		}
	}

    /**
     * Parse del nodo di una pagina
     */
	private void parsePage( Node node )
    {
		// Every attribute is optional; a page missing one simply keeps the Page default for that
		// field.
		it.dordalix.booktab.element.kitaboo.Page page = new it.dordalix.booktab.element.kitaboo.Page();

		NamedNodeMap attributes = node.getAttributes();
		
		Node folioNumberNode = attributes.getNamedItem("folioNumber");
		if(folioNumberNode != null) page.setFolioNumber(folioNumberNode.getTextContent());
		
		Node sequenceNumberNode = attributes.getNamedItem("sequenceNumber");
		if(sequenceNumberNode != null) {
            try {
                // A sequenceNumber that is not an integer is logged and left unset, and the page
                // is still added.
                page.setSequenceNumber( Integer.parseInt( sequenceNumberNode.getTextContent() ) );
            } catch(NumberFormatException e) {
                Log.e("Invalid sequenceNumber: " + sequenceNumberNode.getTextContent() );
            }
        }
		
		Node srcNode = attributes.getNamedItem("src");
		if(srcNode != null) page.setSrc(srcNode.getTextContent());

        Node thumbSrcNode = attributes.getNamedItem("thumbsrc");
        if(thumbSrcNode != null) page.setThumbsrc(thumbSrcNode.getTextContent());

		Node uuidNode = attributes.getNamedItem("uuid");
		if(uuidNode != null) page.setUuid(uuidNode.getTextContent());
		
		// Ho una pagina associa questa pagina al capitolo a sui essa appartiene
		String chapter_uuid = this.mPagesChapters.get(page.getFolioNumber());

		page.setChapter_uuid(chapter_uuid);

		// Trovo il capitolo corretto e lo associo alla pagina
        for( Chapter chapter: this.mChapters )
        {
            if( chapter.getUuid().equals(chapter_uuid) ) {
                chapter.addPage(page);
            }
        }
	}

    /**
     * Cicla per parsare i vari capitoli dal xml
     * @param chapters
     */
	private void parseChapters( Node chapters )
    {
		// The index counts only "chapter" elements, starting at 0, so it matches the chapter's
		// position in mChapters.
		int chapterIndex = 0;
		
		// Parso i capitoli
		mChapters = new ArrayList<>();

        NodeList chaptersNodes = chapters.getChildNodes();

        for(int j = 0; j < chaptersNodes.getLength(); j++) {
            Node n = chaptersNodes.item(j);

            if( n.getNodeType() != Node.ELEMENT_NODE ) continue;

            String btn_id = n.getNodeName();
            Log.d("KITABOO", "Found in chapters: " + btn_id);

            if( btn_id.equals("chapter") ) {

                parseChapter(n, chapterIndex);
                chapterIndex++;
            }
        }
	}

    /**
     * Parso un capitolo
     * @param chapter
     * @param chapterIndex
     */
	private void parseChapter( Node chapter,  int chapterIndex )
    {
		Log.d("PARSING CHAPTER CHAPTER INDEX " + chapterIndex);

		// Child elements set the matching chapter fields; unknown element names are ignored.
		NodeList _chapter_nodes = chapter.getChildNodes();
		Chapter newChapter = new Chapter(isbn, mBasePath, chapterIndex);

		for (int k = 0; k < _chapter_nodes.getLength(); k++) {
			Node _node = _chapter_nodes.item(k);

			if (_node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			String _node_name = _node.getNodeName();

			if (_node_name.equals("id")) {
				Log.d("PARSING CHAPTER CHAPTER INDEX " + chapterIndex + " CHAPTERID " + _node.getTextContent() );
                newChapter.setId(_node.getTextContent());
			}else if (_node_name.equals("title")) {
                newChapter.setTitle(_node.getTextContent());
            }else if(_node_name.equals("pageRange")) {
                newChapter.setPageRange(_node.getTextContent());
            }else if(_node_name.equals("displayPages")) {
                newChapter.setDisplayPages(_node.getTextContent());

			}else if(_node_name.equals("uuid")) {
                newChapter.setUuid(_node.getTextContent());

			}else if(_node_name.equals("pagePosition")) {
				// Only "right" (trimmed, any case) changes the first page parity; any other value
				// keeps the Chapter default.
				if(_node.getTextContent().trim().equalsIgnoreCase("right"))
                    newChapter.setFirstPageEven(false);

			}else if (_node_name.equals("chapterPagesFile")) {
				newChapter.setChapterPagesFile(_node.getTextContent());

			}else if (_node_name.equals("chapterAudioFile")) {
				newChapter.setChapterAudioFile(_node.getTextContent());

			}else if (_node_name.equals("chapterVideoFile")) {
				newChapter.setChapterVideoFile(_node.getTextContent());

			}else if (_node_name.equals("chapterOtherFile")) {
				newChapter.setChapterOtherFile(_node.getTextContent());

			}else if (_node_name.equals("chapterNumber")) {
				Log.d("KITABOO", "Found CAPTION IN CHAPTER: " + newChapter.getTitle() + " VALUE: " + _node.getTextContent());
				newChapter.setChapterCaption(_node.getTextContent());
			}

		}

        // Processo le display pages per associare le pagine visibili con gli uuid dei capitoli a cui appartengono
        parseDisplayPages( newChapter.getUuid(), newChapter.getDisplayPages() );

        // Aggiungo il capitolo
		mChapters.add(newChapter);
	}



	/**
	 * Requires parseBooktoc to have filled mChapters; the BASE pages file is registered for every
	 * chapter, while the AUDIO, VIDEO and ALTRO files are registered only when the chapter names
	 * one.
	 */
	public void insertResources(UnitResourceManager urm, BTManifest m) {

		Iterator<Chapter> it = mChapters.iterator();

		while (it.hasNext()) {

			Chapter chapter = it.next();

			String id = chapter.getId();
			String btbid = chapter.getUuid();

			String chapterPagesFile = chapter.getChapterPagesFile();
			String chapterAudioFile = chapter.getChapterAudioFile();
			String chapterVideoFile = chapter.getChapterVideoFile();
			String chapterOtherFile = chapter.getChapterOtherFile();

			// Chapter PAGES file
			insertUpdateResource(urm, id, btbid, "BASE", chapterPagesFile,
					m.getResource(chapterPagesFile));

			// Chapter AUDIO file
			if (chapterAudioFile != null)
				insertUpdateResource(urm, id, btbid, "AUDIO",
						chapterAudioFile,
						m.getResource(chapterAudioFile));

			// Chapter VIDEO file
			if (chapterVideoFile != null)
				insertUpdateResource(urm, id, btbid, "VIDEO",
						chapterVideoFile,
						m.getResource(chapterVideoFile));

			// Chapter OTHER file
			if (chapterOtherFile != null)
				insertUpdateResource(urm, id, btbid, "ALTRO",
						chapterOtherFile,
						m.getResource(chapterOtherFile));

		}

	}


	/**
	 * Upserts one resource row keyed by isbn, chapter id, uuid and type; the BTResource comes from
	 * the manifest lookup by file name and must not be null.
	 */
	private void insertUpdateResource( UnitResourceManager UnitResourceManager, String id,
			String btbid, String type, String file_name, BTResource resource) {

		Log.d("String id " + id + " String btbid " + btbid
				+ " String resourceType " + type + " String downloadName " + file_name);

		int state = UnitResourceManager.getResourceStateNew(isbn, id,
				btbid, type);

		// A state of zero or more means a row already exists; a negative state leads to inserting
		// a new row with the manifest's size and last modified value.
		if (state >= 0) {
			Log.d("Updating resource information.");
			// The stored download time is read before updateResources overwrites it with the
			// manifest value; reversing these steps would always compare the manifest with itself.
			long last_modified = UnitResourceManager
					.getDownloadLastModified(isbn, id, btbid, type,
							file_name);
			long last_modified_resource = resource.getLast_modified();
			UnitResourceManager.updateResources(isbn, id, btbid, type,
					file_name, resource.getSize(),
					resource.getDecompressedSize(),
					last_modified_resource);
            // E.g. stored 1000, manifest 2000 and state 1: the row is set to state 125 and size 0.
            // With state 0, or a manifest time that is not newer, only the metadata changes.
            if (last_modified_resource > last_modified && state > 0) {
                UnitResourceManager.updateState(isbn, id, btbid, type,
                        file_name, 125);
                UnitResourceManager.updateSize(isbn, id, btbid, type,
                        file_name, 0);
            }
		} else {
			UnitResourceManager.insert(isbn, id, btbid, type, file_name,
					isbn, resource.getLast_modified(),
					resource.getSize(), resource.getDecompressedSize());
		}
	}

	public ArrayList<Chapter> getChapters() {
		return mChapters;
	}

	/**
	 * Linear scan in chapter order with a case-insensitive id match; returns the first match, or
	 * null when none matches.
	 */
	public Chapter getChapterById(String id)
    {
        Chapter ch = null;

        for(Chapter c: mChapters)
        {
            if( c.getId().equalsIgnoreCase(id) ) {
                ch = c;
                break;
            }
        }

        return ch;
    }

	/**
	 * Same scan on uuid, also ignoring case; parseNodeUnit and the search thread rely on it.
	 */
	public Chapter getChapterByUUID(String uuid)
    {
        Chapter ch = null;

        for(Chapter c: mChapters)
        {
            if( c.getUuid().equalsIgnoreCase(uuid) ) {
                ch = c;
                break;
            }
        }

        return ch;

    }

    /**
     * Associa ogni pagina visualizzata all'uuid del capitolo a cui appartiene
     */
	private void parseDisplayPages( String chapter_uuid, String displayPages )
    {
        // Values are split on commas without trimming, so "1, 2" stores the key " 2"; keys must
        // match folioNumber text exactly.
        String[] pages_array = displayPages.split(",");
        for(int i = 0; i < pages_array.length; i++) {
            mPagesChapters.put(pages_array[i], chapter_uuid);
        }
	}

    /**
     * Ritorno la pagina Page dato il src, escludendo il capitolo con btbid uguale a excludeChapter
     * @param src
     * @param excludeChapter
     * @return
     */
	public it.dordalix.booktab.element.kitaboo.Page getPageBySrc(String src, String excludeChapter)
    {
        // Chapters are compared on getBtbid; the first page found in chapter order is returned.
        it.dordalix.booktab.element.kitaboo.Page p;
        for(int i = 0; i < this.mChapters.size(); i ++) {

            if(this.mChapters.get(i).getBtbid().equals(excludeChapter)) continue;

            p = this.mChapters.get(i).getPageBySrc(src);
            if(p != null) return p;
        }

        return null;
    }

    public it.dordalix.booktab.element.kitaboo.Page getPageBySequenceNumber(int sequenceNumber, String excludeChapter)
    {
        it.dordalix.booktab.element.kitaboo.Page p;
        for(int i = 0; i < this.mChapters.size(); i ++) {

            // A null excludeChapter searches every chapter; the search thread passes null.
            if(excludeChapter == null || !this.mChapters.get(i).getBtbid().equals(excludeChapter)) {
                p = this.mChapters.get(i).getPageBySequenceNumber(sequenceNumber);
                if (p != null) return p;
            }
        }

        return null;
    }

	/**
	 * The path is expected to start with "/", e.g. "/images/a.pdf" gives
	 * "<base>/<uuid>/OPS/images/a.pdf"; when that file is missing, "<base>/base/OPS/images/a.pdf"
	 * is returned whether it exists or not.
	 */
	public File getFileByPath( String uuid, String path )
    {
        // Il path che resisice  es. /images/1375-3365-1-10-20150115.pdf

        // content/{{CHAPTER_UUID}}/OPS{{path}}
	   File file = new File(getBasePath(), uuid);
       file = new File(file, "OPS" + path );

       // Se non esiste prendo il file base
       if( !file.exists() ) {
           File basePath = new File(getBasePath(), BASE_PATH);
           file = new File(basePath, "OPS" + path);
       }


        return file;

    }

	/**
	 * Errors are only logged. A missing toc.xml throws before the flag is set, so the flag stays
	 * at 0, this call returns false and the next call tries again.
	 */
	public boolean isAnnotated() {
		if (mIsAnnotated == ANNOTATED_DEFAULT) {
			try {
				parseToc();
			} catch (IOException e) {
				Log.e(e.getMessage());
			} catch (ParserConfigurationException e) {
				Log.e(e.getMessage());
			}
		}

		return mIsAnnotated == ANNOTATED;
	}
	
	/**
	 * Reads toc.xml below mBasePath, which parseBooktoc or the search thread must have set; it
	 * fills the annotated flag, mOriginalIsbn and mExtraContents.
	 */
	public void parseToc() throws IOException,
			ParserConfigurationException {

		String tocPath = mBasePath + File.separator + getTocPath();

		Log.d("tocPath " + tocPath);

		File toc = new File(tocPath);
		if (!toc.exists()) {
			Log.d("IL TOC.XML NON ESISTE sul path: " + tocPath);
            Crashlytics.log("[KitabooVolume::parseToc()] TOC file does not exist at: " + tocPath);
            Crashlytics.setString("volume_id", isbn);
            throw new IOException("IL TOC.XML NON ESISTE sul path: " + tocPath);
		}

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder documentBuilder = documentBuilderFactory
				.newDocumentBuilder();
		Document doc;
		try {
			doc = documentBuilder.parse(toc);

			NodeList answerOnOffNodes = doc
					.getElementsByTagName(annotatedTag);
			if (answerOnOffNodes.getLength() > 0) {
				Log.d("Il volume " + isbn + " è un ANNOTATO ");

				// The flag only ever moves to ANNOTATED here, or from 0 to NOT_ANNOTATED at the
				// end, so once a volume is found annotated it stays annotated on later parses.
				mIsAnnotated = ANNOTATED;
			} else {
				Log.d("Il volume " + isbn + " NON è un ANNOTATO ");
			}

			// toc.xml needs at least one isbn element; only the first one is read.
			NodeList isbns = doc.getElementsByTagName("isbn");

			Node item = isbns.item(0);

			if (item.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) item;
				mOriginalIsbn = e.getAttribute("id");
				}
			
			if (mOriginalIsbn == null) {
				mOriginalIsbn = isbn;
			}
			
			// Cleared before refilling so that repeated parses do not duplicate entries.
			mExtraContents.clear();
			
			NodeList extraContentsList = doc.getElementsByTagName("extraContents");
			if (extraContentsList.getLength() > 0) {
				 NodeList childNodes = extraContentsList.item(0).getChildNodes();
				 for (int i = 0; i < childNodes.getLength(); i++) {
					 
					 Node node = childNodes.item(i);
					 if (node.getNodeType() == Node.ELEMENT_NODE) {
						 Element er = (Element) node;
						 String type = er.getAttribute("type");
						 if (!SUPPORTED_EXTRA_CONTENT_TYPE.contains(type)) continue;
						 String label = er.getAttribute("label");
						 String src = er.getAttribute("src");
						 String conf = er.getAttribute("configuration");
						 // An html entry without src is dropped; other src values are made
						 // absolute, e.g. "extra/index.html" becomes "/extra/index.html", the form
						 // getFileByPath expects.
						 if (type.equals("html") && src.isEmpty()) continue;
						 if (!src.startsWith("/")) src = "/" + src;
						 mExtraContents.add(new KitabooExtraContent(type, label, src, conf));
					 }
				 }
			}
				 
		} catch (SAXException e) {
            // XML errors are logged and not rethrown; the method still finishes and marks the
            // volume NOT_ANNOTATED if no tag was found.
            Crashlytics.log("[KitabooVolume::parseToc()] Caught SAXException while parsing TOC file: " + tocPath + ". Exception: " + e.getMessage());
            Crashlytics.setString("volume_id", this.isbn);
			e.printStackTrace();
		}

		if (mIsAnnotated == ANNOTATED_DEFAULT) {
			mIsAnnotated = NOT_ANNOTATED;
		}
		
	}

	/**
	 * Returns one map per chapter with the keys chapterId, chapterTitle and resources, the last
	 * being a list of string maps. Only child elements of the first resources element with type
	 * "Chapter" are read, and toc.xml must contain that element.
	 */
	public ArrayList<Map<String, Object>> parseTocResources()
			throws IOException, ParserConfigurationException {

        String tocPath = mBasePath + File.separator + getTocPath();

		ArrayList<Map<String, Object>> chapters = new ArrayList<Map<String, Object>>();

		Log.d("tocPath " + tocPath);

		File toc = new File(tocPath);
		if (!toc.exists()) {
			Log.d("IL TOC.XML NON ESISTE sul path: " + tocPath);
            Crashlytics.log("[KitabooVolume::parseTocResources()] TOC file does not exist at: " + tocPath);
            Crashlytics.setString("volume_id", isbn);
            throw new IOException("IL TOC.XML NON ESISTE sul path: " + tocPath);
		}

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document doc;
		try {
			doc = documentBuilder.parse(toc);
			NodeList nodelist = doc.getElementsByTagName("resources");
			Node child = nodelist.item(0);
			NodeList grandchild = child.getChildNodes();
			for (int i = 0; i < grandchild.getLength(); i++) {
				Node n = grandchild.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) n;
					if (e.getAttribute("type").equals("Chapter")) {
						Map<String, Object> _resources = new HashMap<String, Object>();
						ArrayList<Map<String, String>> resource = new ArrayList<Map<String, String>>();
						String chapterId = e.getAttribute("id");
						String chapterTitle = e.getAttribute("title");
						NodeList nl = n.getChildNodes();
						for (int k = 0; k < nl.getLength(); k++) {
							Node _n = nl.item(k);
							if (_n.getNodeType() == Node.ELEMENT_NODE) {
								Element _e = (Element) _n;
								String assetPath = _e.getAttribute("type");
								String displayOnTOR = _e.getAttribute("displayUnderTOR");
								// Only children with type "Resource" and displayUnderTOR exactly
								// "true" are kept; a chapter with none of them is left out of the
								// result.
								if (assetPath.equals("Resource")
										&& displayOnTOR.equals("true")) {
									assetPath = _e.getAttribute("assetPath");
									String page = _e.getAttribute("href");
									String type = _e.getAttribute("typeId");
									String title = _n.getTextContent();
									String btbId = _e.getAttribute("uuid");
									// The uuid attribute may hold a comma-separated list; only the
									// first item is kept, e.g. "u1,u2" gives "u1".
									String _btbId = btbId.split(",")[0];
									String resourceId = _e.getAttribute("resourceId");
									Map<String, String> res = new HashMap<String, String>();
									res.put("assetPath", assetPath);
									res.put("btbId", _btbId);
									res.put("resourceId", resourceId);
									res.put("page", page);
									res.put("type", type);
									res.put("title", title);
									resource.add(res);
								}
							}
						}
						_resources.put("chapterId", chapterId);
						_resources.put("chapterTitle", chapterTitle);
						_resources.put("resources", resource);
						if(!resource.isEmpty())
							chapters.add(_resources);
					}
				}
			}
		} catch (SAXException e) {
            // On XML errors the chapters collected so far are returned.
            Crashlytics.log("[KitabooVolume::parseTocResources()] Caught SAXException while parsing TOC file: " + tocPath + ". Exception: " + e.getMessage());
            Crashlytics.setString("volume_id", this.isbn);
            e.printStackTrace();
		}

		return chapters;
	}

    /**
     * Each child element of the first book element becomes one entry; a missing attribute gives an
     * empty string through getAttribute. An XML error returns the entries collected so far.
     */
    public ArrayList<KitabooAssetRepositoryEntry> parseAssetRepository()
            throws IOException, ParserConfigurationException
    {
        ArrayList<KitabooAssetRepositoryEntry> entries = new ArrayList<KitabooAssetRepositoryEntry>();

        String assetRepositoryPath;
        assetRepositoryPath = mBasePath + File.separator + getAssetRepositoryPath();
        Log.d("Parsing asset repository file: " + assetRepositoryPath);

        File assestRepository = new File(assetRepositoryPath);

        if (!assestRepository.exists()) {
            Log.d("Il file \"asset_repository.xml\" non esiste in: " + assetRepositoryPath);
            throw new IOException("Il file \"asset_repository.xml\" non esiste in: " + assetRepositoryPath);
        }

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document doc;

        try {
            doc = documentBuilder.parse(assestRepository);
            NodeList nodelist = doc.getElementsByTagName("book");
            Node child = nodelist.item(0);
            NodeList grandchild = child.getChildNodes();

            for (int i = 0; i < grandchild.getLength(); i++) {
                Node n = grandchild.item(i);

                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    Element e = (Element) n;

                    String uuid         = e.getAttribute("uuid");
                    String chapter_uuid = e.getAttribute("chapter_uuid");
                    String page_uuid    = e.getAttribute("page_uuid");
                    String path         = e.getAttribute("path");

                    KitabooAssetRepositoryEntry entry = new KitabooAssetRepositoryEntry();
                    entry.setUuid( uuid );
                    entry.setChapterUuid( chapter_uuid );
                    entry.setPageUuid( page_uuid );
                    entry.setPath( path );

                    entries.add( entry );

                }
            }
        } catch (SAXException e) {
            e.printStackTrace();
        }

        return entries;
    }
	
	/**
	 * Parse errors are caught and logged here, so the declared exceptions never leave this method;
	 * the result can still be null if toc.xml could not be read.
	 */
	public String getOriginalIsbn() throws IOException, ParserConfigurationException {
		if (mOriginalIsbn == null) {
			try {
				parseToc();
			} catch (IOException e) {
				Log.e(e.getMessage());
			} catch (ParserConfigurationException e) {
				Log.e(e.getMessage());
			}
		}
		
		return mOriginalIsbn;
	}

    /**
     * Reads the whole file and parses it as a JSON array; returns null for a missing file, a read
     * error or invalid JSON.
     */
    private JSONArray getQueue(File file) {

        JSONArray array = null;
        if (file.exists()) {
            InputStream in = null;
            BufferedReader reader = null;

            try {
                in = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(in));

                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    // Line breaks are dropped while joining, which JSON parsing does not need.
                    sb.append(line);
                }

                array = new JSONArray(sb.toString());
            } catch (IOException e) {
                Log.e("Failed to read cache for " + file.getAbsolutePath() + ": " + e.getMessage());
            } catch (JSONException e) {
                Log.e("Failed to parse cache for " + file.getAbsolutePath() + ": " + e.getMessage());
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return array;
    }

    /**
     * Analizza e popola il database contenente i contenuti di search.json usati per fare la ricerca di testo
     */
    public void parseSearchJSON() {

        // Each volume has its own database; the handle is owned by this method until the thread
        // starts and by the thread afterwards, which closes it in its finally block.
        final SQLiteDatabase db = KitabooTextSearchManager.getWritableDatabase(mContext, this.isbn);

        // Indexing runs only while the database holds no entries; resetSearchDB clears them so the
        // next call rebuilds the index.
        if (KitabooTextSearchManager.entriesExist(db)) {
            KitabooTextSearchManager.closeDatabase(db);
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Path base download
                    BooktabApplication uabt = (BooktabApplication) mContext.getApplicationContext();
                    File baseLocalAssetPath = uabt.getLocalAssetPath();

                    // Recomputes the same volume folder as parseBooktoc.
                    mBasePath = baseLocalAssetPath.getAbsolutePath() + File.separator + isbn;

                    String searchJsonPath = mBasePath + File.separator + getSearchJsonPath();
                    File searchJsonFile = new File(searchJsonPath);

                    // A missing search.json ends the thread through the IOException handler below,
                    // leaving the index empty.
                    if (!searchJsonFile.exists()) {
                        KitabooTextSearchManager.closeDatabase(db);
                        throw new IOException("The file does not exist.");
                    }

                    final JSONArray queue = getQueue(searchJsonFile);

                    if (queue != null) {

                        for (int i = 0; i < queue.length(); ++i) {
                            try {
                                JSONObject json = queue.getJSONObject(i);
                                // optInt gives 0 and optString gives "" for missing keys, so such
                                // items fall through to the lookups and are skipped with a warning
                                // or for lacking markers.
                                int pageno = json.optInt("pageno");
                                String foliono = json.optString("foliono");
                                String textData = json.optString("textData");
                                String content = null;

                                // Locks the same monitor as the synchronized parseBooktoc, so a
                                // reparse that replaces mChapters cannot run during a lookup; the
                                // thread also waits until the parseBooktoc call that started it
                                // has returned.
                                synchronized (KitabooVolume.this) {
                                    // The JSON pageno is matched against page sequence numbers
                                    // across all chapters.
                                    it.dordalix.booktab.element.kitaboo.Page page = getPageBySequenceNumber(pageno, null);
                                    if (page != null) {
                                        String chapterUuid = page.getChapter_uuid();
                                        Chapter chapter = getChapterByUUID(chapterUuid);

                                        if (chapter != null) {
                                            String pageUuid = page.getUuid();
                                            // Il testo cifrato è racchiuso tra i marcatori $:$
                                            Pattern pattern = Pattern.compile("\\$:\\$(.*?)\\$:\\$");
                                            // The non-greedy pattern takes the first marked span
                                            // only, e.g. "x$:$ABC$:$y" yields "ABC"; an entry
                                            // without markers is skipped without logging.
                                            Matcher matcher = pattern.matcher(textData);
                                            if (matcher.find()) {
                                                String encDecrText = matcher.group(1);
                                                try {
                                                    // Decoding order: Blowfish-decrypt the marked text
                                                    // with the key, Base64-decode the result, then build
                                                    // a String with the default charset.
                                                    content = new String(Base64.decode(KitabooUtils.decryptBlowFish(encDecrText.getBytes(), SEARCH_JSON_DEC_KEY), Base64.DEFAULT));
                                                    KitabooTextSearchManager.insertEntry(db, pageno, foliono, content, chapter, pageUuid);
                                                } catch (Exception e) {
                                                    Log.e("Exception while decoding or decrypting the text.", e);

                                                    Crashlytics.log("[KitabooVolume::parseSearchJSON()] Caught Exception while decoding or decrypting the search.json file: " + e.getMessage());
                                                    Crashlytics.setString("volume_id", isbn);

                                                    // If the decryption/decoding fails, stop here!
                                                    break;
                                                }
                                            }
                                        } else {
                                            Log.w("Could not get chapter for the following UUID: " + chapterUuid);
                                        }
                                    } else {
                                        Log.w("Could not get page for the following sequence number: " + pageno);
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e("Exception while parsing the file.", e);

                                Crashlytics.log("[KitabooVolume::parseSearchJSON()] Caught Exception while parsing the search.json file: " + e.getMessage());
                                Crashlytics.setString("volume_id", isbn);

                                // A malformed JSON item skips only that item; the loop carries on
                                // with the next one.
                                continue;
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e(e.getMessage(), e);
                } finally {
                    KitabooTextSearchManager.closeDatabase(db);
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    public static void resetSearchDB( Context context, String referenceId ) {
        // Static so the index can be cleared by reference id without building a volume; the
        // database is opened, emptied and closed in that order.
        SQLiteDatabase db = KitabooTextSearchManager.getWritableDatabase(context, referenceId);
        KitabooTextSearchManager.clearEntries(db);
        KitabooTextSearchManager.closeDatabase(db);
    }

    public ArrayList<KitabooExtraContent> getExtraContent()
    {
    	return mExtraContents;
    }
    
    /**
     * The volume counts as ready as soon as book_toc.xml exists below getBasePath(); its content
     * is not checked.
     */
    @Override
    public boolean isReady() {
    	String bookTocPath = this.getBasePath() + File.separator + getBookTocPath();
    	File f = new File(bookTocPath);
    	return f.exists();
    }

	/**
	 * Always true for this volume type.
	 */
	@Override
	public boolean isQuadernoPlus()
	{
		return true;
	}
}
