/*
 * Locates a volume's volume.xml under the app's local asset path, reads it with a DOM parser
 * (first as stored, then through the XOR decipher path if plain parsing fails) and fills a Volume
 * with book data, plusbooks, dictionaries, automatic indexes and, optionally, units. All the work
 * runs inside the constructor, and getVolume only hands back the result, which stays null when the
 * file is missing or empty, the stored volume cannot be loaded, or the XML cannot be read.
 * Children of the root are handled in document order, and the plusbook state set by the
 * hasplusbooks section (mHasPlusbook, mPlusbook, mPlusbookId, mPlusBookBaseId) is read by the
 * dictionary and unit parsing. That state is therefore in place only if hasplusbooks comes before
 * dictionaries and volume in the file. Units in pre-3.0 files are read here; 3.0 and later units
 * go to Volume3Parser.
 */
package it.dordalix.booktab.xml;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.element.AutomaticIndex;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.dictionary.Dictionary;
import it.dordalix.booktab.manager.EncryptionManager;
import it.dordalix.booktab.manager.UnitManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.util.BTLogger;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.VersionUtil;
import it.dordalix.booktab.util.XORCipher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Legge il volume.xml di un volume e ne ricava un oggetto Volume con i dati
 * del libro, dei plusbook, dei dizionari, degli indici automatici e delle unità.
 */
public class VolumeParser {
    private static final boolean DEBUG = false;

    public static final String TAG = "BOOKTAB.VP";

    /**
     * Default used for the plus unit, sheet and link modes when hasplusbooks lacks the attribute.
     * When the plus unit mode equals it, units that do not belong to the current plusbook are
     * removed instead of being shown with a default thumb.
     */
    public static final String K_PLUS_MODE_HIDDEN = "hidden";

    private Context mContext;

    /**
     * Assigned only after volume.xml is known to exist, so it stays null when the constructor
     * stops early.
     */
    private VolumeManager mVolumeManager;

    /**
     * Becomes true only after a hasplusbooks element with at least one plusbook descendant is
     * parsed. While false, every plusbook attribute on dictionaries and units is ignored.
     */
    private boolean mHasPlusbook;

    /**
     * ISBN of the plusbook being read. In a full parse it comes from the stored Volume. Otherwise,
     * or if it is empty, parseHasPlusBook sets it to the volume id when plusbooks exist.
     */
    private String mPlusbook;

    // l'id del plusbook
    private String mPlusbookId;

    /**
     * Id of the plusbook entry whose isbn equals the volume id; units listing this id are marked
     * as base.
     */
    private String mPlusBookBaseId;

    private String mVolumeId;

    /**
     * Each instance calls parse only once, so this is always null when parse checks it and is then
     * loaded from VolumeManager.
     */
    private Volume mVolumeDB;

    // il volume risultante dal parsing
    private Volume mVolume;

    // 1 = volume.xml cifrato con XOR
    private int mEncryptionType;

    /**
     * When true, the stored Volume is not looked up, so mPlusbook starts null.
     */
    private boolean mQuickParse;

    /**
     * When false, parseVolume stops after the settings block and no units are read.
     */
    private boolean mParseUnit;

    // la copia decifrata prodotta da getVolumeXml, se c'è
    private File mDecipheredFile;

    /**
     * Legge le informazioni contenute nel volume.xml del volume indicato.
     */
    public VolumeParser(Context context, String volumeId) {
        // Full parse, units included.
        this(context, volumeId, false);
    }

    public VolumeParser(Context context, String volumeId, boolean quickParse) {
        // By default a quick parse also skips units, and a full parse reads them.
        this(context, volumeId, quickParse, !quickParse);
    }

    /**
     * Every step runs here, and exceptions from parse are only logged, so callers learn of failure
     * only through a null or partly filled getVolume.
     */
    public VolumeParser(Context context, String volumeId, boolean quickParse, boolean parseUnit) {
        mContext = context;
        mVolumeId = volumeId;
        mQuickParse = quickParse;
        mParseUnit = parseUnit;
        // The stored encryption type must be known before getVolumeXml is called, because type 1
        // makes it return a deciphered copy.
        mEncryptionType = new EncryptionManager(mContext).getEncryptionType(mVolumeId);
        // A missing or zero-length volume.xml leaves mVolume null and skips all further work.
        if (!existsVolumeXml()) {
            return;
        }
        mVolumeManager = new VolumeManager(mContext);

        if (!mQuickParse) {
            // Only the full parse needs the stored record, to learn which plusbook is currently in
            // use.
            Volume volume = (Volume) mVolumeManager.getVolume(volumeId);

            // Without a stored record the parse is abandoned; the exception is thrown and caught
            // here only to print a stack trace.
            if (volume == null) {
                try {
                    Log.e(TAG, "VolumeManager ha tornato il volume nullo");
                    throw new Exception();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return;
            }
            mPlusbook = volume.getPlusbook();
        }

        try {
            // Any exception escaping parse is logged here and not rethrown.
            parse();
        } catch (Exception e) {
            Log.e(TAG, "Errore nel parsing di " + volumeId, e);
        }
    }

    /**
     * Null if the constructor stopped early or parse failed before creating the Volume.
     */
    public Volume getVolume() {
        return mVolume;
    }

    /**
     * Parses the file from getVolumeXml into mVolume. It first tries the file as stored, and if
     * that fails and the volume is not yet marked as encrypted, it retries once on the deciphered
     * copy.
     */
    private void parse() {
        // For encryption type 1 this is the deciphered copy, not the original volume.xml.
        File configFile = getVolumeXml();
        // File.length is 0 for a file that does not exist, so this also covers a vanished file.
        if (configFile == null || configFile.length() <= 0) {
            Log.e(TAG, "getVolumeXml ritorna nullo");
            return;
        }

        if (!configFile.exists()) {
            Log.e(TAG, "Config per " + mVolumeId + " non esiste");
            return;
        }

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = null;
            try {
                // First attempt: read the file as it is.
                doc = dBuilder.parse(configFile);
            } catch (Exception e) {
                // A volume already marked as encrypted gets no second attempt.
                if (mEncryptionType != 0) {
                    Log.e(TAG, "Impòssibile parsare il volume xml");
                    Crashlytics.log("[VolumeParser::parse()] Caught Exception while parsing volume file: " + configFile.getAbsolutePath() + ". Exception: " + e.getMessage());
                    Crashlytics.setString("volume_id", mVolumeId);
                    return;
                }
                // non era leggibile in chiaro: riprovo considerandolo cifrato
                mEncryptionType = 1;
                // Second call to getVolumeXml now sees type 1 and returns a deciphered copy.
                // Example: type 0, plain parse throws, type becomes 1, the copy parses, and type 1
                // is stored so later parsers decipher on the first try.
                configFile = getVolumeXml();
                try {
                    doc = dBuilder.parse(configFile);
                    new EncryptionManager(mContext).
                            setEncryptionType(mVolumeId, 1);
                } catch (Exception e1) {
                    Log.e(TAG, "Impòssibile parsare il volume xml");
                    Crashlytics.log("[VolumeParser::parse()] Caught Exception while parsing volume file: " + configFile.getAbsolutePath() + ". Exception: " + e1.getMessage());
                    Crashlytics.setString("volume_id", mVolumeId);
                    return;
                }
            }

            if (doc == null) {
                Log.e(TAG, "Impòssibile parsare il volume xml");
                return;
            }

            // normalize text representation
            try {
                // Normalizing merges adjacent text nodes, so the getFirstChild().getNodeValue()
                // reads in the section parsers get the whole text of an element.
                doc.getDocumentElement().normalize();
            } catch (Exception e) {
                Log.e(TAG, "doc.getDocumentElement().normalize()");
                Crashlytics.log("[VolumeParser::parse()] Caught Exception while normalizing volume file: " + configFile.getAbsolutePath() + ". Exception: " + e.getMessage());
                Crashlytics.setString("volume_id", mVolumeId);
                return;
            }

            // l'elemento radice
            Element element = doc.getDocumentElement();

            // qui dovrei vedere se esiste già
            if (mVolumeDB == null) {
                // Reuses the stored Volume object so parsed values update it in place; a new one
                // is created only when none is stored.
                mVolumeDB = (Volume) mVolumeManager.getVolume(mVolumeId);
                // copio l'oggetto già caricato
                if (mVolumeDB != null) {
                    mVolume = mVolumeDB;
                }
            }

            // se non c'era, allora lo creo
            if (mVolume == null) {
                mVolume = new Volume(mContext, mVolumeId, configFile.lastModified());
            } else {
                mVolume.setLastModified(configFile.lastModified());
            }

            // memorizzo il plusbook attuale
            if (mPlusbook != null) {
                mVolume.setPlusbook(mPlusbook);
            }

            // The version decides which settings and which unit format parseVolume reads; files
            // without it are treated as 2.0.
            Node versionAttr = element.getAttributes().getNamedItem("version");

            // In alcuni volumi la versione non c'è
            if (versionAttr != null) {
                mVolume.setVersion(versionAttr.getNodeValue());
            } else {
                mVolume.setVersion("2.0");
            }

            // discendo l'albero dei nodi
            NodeList nl = element.getChildNodes();
            if (nl != null) {
                for (int i = 0; i < nl.getLength(); ++i) {
                    Node child = nl.item(i);

                    if (child.getNodeName().equals("book")) {
                        parseBook(child);
                    } else if (child.getNodeName().equals("volume")) {
                        parseVolume(child);
                    } else if (child.getNodeName().equals("hasplusbooks")) {
                        parseHasPlusBook(child);
                    } else if (child.getNodeName().equals("dictionaries")) {
                        parseDictionaries(child);
                    } else if (child.getNodeName().equals("automaticIndexes")) {
                        parseAutomaticIndexes(child);
                    }

                }
            }

        } catch (Exception e) {
            // Any failure while filling the Volume is logged to the local log, BTLogger and
            // Crashlytics, and the volume is then removed through VolumeManager.
            Log.e(TAG, VolumeParser.class.getSimpleName() + " Errore parsando " + mVolumeId + ": "
                    + e.getMessage(), e);
            BTLogger.postLog(mContext, "Errore parsando " + mVolumeId + ": " + e.getMessage(), null, e);
            Crashlytics.log("[VolumeParser::parse()] Caught Exception while parsing volume file: " + e.getMessage());
            Crashlytics.setString("volume_id", mVolumeId);

            // il volume non si riesce a leggere: lo rimuovo
            new VolumeManager(mContext).removeVolume(mVolumeId);
        } finally{
            // la copia decifrata non va lasciata su disco
            if(mEncryptionType == 1 && mDecipheredFile != null && mDecipheredFile.equals(configFile)){
                // Runs on every exit from the try, early returns included. The equals check means
                // only the deciphered copy is deleted, never the original volume.xml.
                configFile.delete();
            }
        }
    }

    /**
     * Builds <local asset path>/<volumeId>/volume.xml and returns null if it does not exist. For
     * type 1 it returns the file made by XORCipher.cipherFile and records it in mDecipheredFile
     * for deletion. If that call throws, it logs and returns the original file.
     */
    private File getVolumeXml() {
        BooktabApplication app = (BooktabApplication) mContext.getApplicationContext();
        String baseDirName = app.getLocalAssetPath().getAbsolutePath();
        String bookPath = baseDirName + File.separator + mVolumeId;
        String volumeXmlPath = bookPath + File.separator + "volume.xml";
        File toRet = new File(volumeXmlPath);

        if (toRet.exists()) {

            if (mEncryptionType == 1) {
                try {
                    File out = XORCipher.cipherFile(toRet);
                    toRet = out;
                    mDecipheredFile = out;
                } catch (IOException e) {
                    Log.e(TAG, "Impossibile aprire il volume.xml, errore sulla decifratura" + e.getMessage());
                }
            }
        } else {
            toRet = null;
        }
        return toRet;
    }

    /**
     * Same path as getVolumeXml but never deciphers; it requires the file to exist and to be
     * non-empty.
     */
    private boolean existsVolumeXml() {
        BooktabApplication app = (BooktabApplication) mContext.getApplicationContext();
        String baseDirName = app.getLocalAssetPath().getAbsolutePath();
        String bookPath = baseDirName + File.separator + mVolumeId;
        String volumeXmlPath = bookPath + File.separator + "volume.xml";
        File toRet = new File(volumeXmlPath);
        return toRet.exists() && toRet.length() != 0;
    }


    /**
     * Only direct children named automaticIndex are read; nested ones are not searched.
     */
    private void parseAutomaticIndexes(Node child) {
        NodeList nl3 = child.getChildNodes();
        for (int j = 0; j < nl3.getLength(); ++j) {
            Node child3 = nl3.item(j);
            if (child3.getNodeName().equals("automaticIndex")) {
                parseAutomaticIndex(child3);
            }
        }
    }

    /**
     * Adds an AutomaticIndex when both type and label are present and the device list allows this
     * app. No device attribute means every device. Otherwise the comma-separated entries are
     * compared exactly, without trimming: "ios,android" matches, while "ios, tablet" does not,
     * because its second entry is " tablet".
     */
    private void parseAutomaticIndex(Node child3) {

        NamedNodeMap attrs = child3.getAttributes();

        Node type = attrs.getNamedItem("type");
        String typeText = null;
        if (type != null) {
            typeText = type.getTextContent();
        }

        Node label = attrs.getNamedItem("label");
        String labeltext = null;
        if (label != null) {
            labeltext = label.getTextContent();
        }

        Node device = attrs.getNamedItem("device");
        String[] supportedDevices;
        boolean isThisDeviceSupported = false;
        if (device != null) {
            supportedDevices = device.getTextContent().split(",");
            for (int i = 0; i < supportedDevices.length; i++) {
                if (supportedDevices[i].equals("tablet") || supportedDevices[i].equals("android")) {
                    isThisDeviceSupported = true;
                    break;
                }

            }
        } else {
            isThisDeviceSupported = true;
        }

        if (isThisDeviceSupported) {
            if (typeText != null && labeltext != null) {
                mVolume.addAutomaticIndex(new AutomaticIndex(typeText, labeltext));
            }
        }
    }

    /**
     * Only direct hasDictionary children are read.
     */
    private void parseDictionaries(Node child) {
        NodeList nl3 = child.getChildNodes();
        for (int j = 0; j < nl3.getLength(); ++j) {
            Node child3 = nl3.item(j);
            if (child3.getNodeName().equals("hasDictionary")) {
                parseHasDictionary(child3);
            }
        }
    }

    /**
     * Builds one Dictionary per hasDictionary entry, filtering by the current plusbook when the
     * volume has plusbooks. A plusbook attribute lists plusbook ids. Example: plusbook="2,3" with
     * current plusbook id 3 keeps the entry and uses mPlusbook as its isbn. If the current
     * plusbook is not found by isbn, any entry with that attribute is skipped.
     */
    private void parseHasDictionary(Node child3) {
        Volume.PlusBook plusbook = null;
        if (this.mHasPlusbook) {
            plusbook = mVolume.getPlusBookByIsbn(mPlusbook);
        }

        NamedNodeMap attrs = child3.getAttributes();


        boolean ok = true;
        // Without a matching plusbook attribute, the dictionary belongs to the volume itself.
        String isbn = mVolumeId;
        if (mHasPlusbook) {
            Node hidden = attrs.getNamedItem("plusbook");
            if (hidden != null) {
                // il dizionario vale solo per i plusbook elencati
                ok = false;
                if (plusbook != null) {
                    String[] plusbooksStrings = hidden.getTextContent().split(",");

                    int i = 0;
                    for (i = 0; i < plusbooksStrings.length; i++) {
                        if (plusbooksStrings[i].equals(plusbook
                                .getId())) {
                            isbn = mPlusbook;
                            ok = true;
                            break;
                        }
                    }
                } else {
                    Log.e(TAG, "[GLOSSARIO] ho il plusbook!!! skippo");
                }
            }
        }

        if (!ok) {
            return;
        }

        // prendo l'id
        Node id = attrs.getNamedItem("id");
        // Missing id or name attributes become empty strings.
        String idS = "";
        if (id != null) {
            idS = id.getTextContent();
        }

        // prendo il titolo
        Node name = attrs.getNamedItem("name");
        String nameS = "";
        if (name != null) {
            nameS = name.getTextContent();
        }

        Dictionary dictionary = new Dictionary();
        dictionary.setId(idS);
        dictionary.setName(nameS);
        dictionary.setIsbn(isbn);
        NodeList nl4 = child3.getChildNodes();

        // Only the first dictionary child that passes the same plusbook filter supplies src. If
        // none passes, the Dictionary is still added without a src.
        for (int k = 0; k < nl4.getLength(); ++k) {
            Node child4 = nl4.item(k);
            if (child4.getNodeName().equals("dictionary")) {
                // controllo che ci sia la chiave plusbook e corrisponda
                ok = true;
                NamedNodeMap attrs2 = child4.getAttributes();
                if (mHasPlusbook) {
                    Node hidden = attrs2.getNamedItem("plusbook");
                    if (hidden != null) {
                        String plusBookHiddenValue = hidden.getTextContent();
                        ok = false;
                        if (plusbook != null) {
                            String[] plusbooksStrings = plusBookHiddenValue.split(",");

                            int i = 0;
                            for (i = 0; i < plusbooksStrings.length; i++) {
                                if (plusbooksStrings[i].equals(plusbook
                                        .getId())) {
                                    ok = true;
                                    break;
                                }
                            }
                        } else {
                            Log.e(TAG, "[GLOSSARIO] Trovato nodo plusbook "
                                    + plusBookHiddenValue + " io sono " + mPlusbook
                                    + " ma pb è nullo");
                        }
                    }
                }

                // Without plusbooks, ok is always true here, so the first dictionary child is
                // taken.
                if (mHasPlusbook && !ok) {
                    continue;
                }


                Node src = attrs2.getNamedItem("src");

                String srcS;
                srcS = src.getTextContent();

                dictionary.setSrc(srcS);
                // basta il primo dizionario valido
                break;
            }
        }
        // Added even when no dictionary child matched.
        mVolume.addDictionary(dictionary);
    }

    /**
     * Parsing di <book>
     * @param child
     */
    private void parseBook(Node child) {
        // ora non so in quanti modi ci può essere l'autore o l'editore o
        // l'edizione, bisogna stare attenti

        Element eElement = (Element) child;

        // autore
        Node author = null;

        // getElementsByTagName searches all descendants, so the first author anywhere inside book
        // is used, and likewise for publisher and android below.
        NodeList authors = eElement.getElementsByTagName("author");
        if (authors.getLength() > 0) {
            author = authors.item(0);
            mVolume.setAuthor(author.getFirstChild().getNodeValue());
        }

        // editore
        Node publisher = null;
        NodeList publishers = eElement.getElementsByTagName("publisher");
        if (publishers.getLength() > 0) {
            publisher = publishers.item(0);
            mVolume.setPublisher(publisher.getFirstChild().getNodeValue());
        }

        // android
        NodeList androidNodes = eElement.getElementsByTagName("android");
        if (androidNodes.getLength() > 0) {

            Node android = androidNodes.item(0);
            NamedNodeMap attributes = android.getAttributes();

            // prendo la versione di booktab minima per l'uso del volume
            String minBooktabText = attributes.getNamedItem("minBooktab").getNodeValue();

            int minBooktab = 1;
            try {
                // An unparsable value is logged and setMinBooktab is not called, so the Volume
                // keeps its previous minimum.
                minBooktab = Integer.parseInt(minBooktabText);
                mVolume.setMinBooktab(minBooktab);
            } catch (NumberFormatException e) {
                Log.e(TAG, "minBooktab: "+ e.getMessage(), e);
            }
        }
    }

    private void parseVolume(Node child) {
        // elemento
        Element elemento = (Element) child;

        // tag settings
        Node settings = null;
        // Only the first settings descendant is read; every value below it uses the text of the
        // first matching element.
        NodeList settingsList = elemento.getElementsByTagName("settings");
        if (settingsList.getLength() > 0) {
            settings = settingsList.item(0);

            NodeList extraLanguagesList = ((Element) settings).getElementsByTagName("extraLanguage");
            if (extraLanguagesList.getLength() > 0) {
                mVolume.setExtraLanguage(extraLanguagesList.item(0).getFirstChild().getNodeValue());
            }

            // la dimensione del box di input per la nota.
            NodeList inputSizeList = ((Element) settings).getElementsByTagName("androidInputSize");
            if (inputSizeList.getLength() > 0) {
                // Trimmed before parsing. A non-numeric value throws a NumberFormatException that
                // is not caught here and reaches parse's outer catch, which removes the volume.
                // The same applies to the draggable font size below.
                int inputFontSize = Integer.parseInt(inputSizeList.item(0).getFirstChild()
                        .getNodeValue().trim());
                mVolume.setInputFontSize(inputFontSize);
            }

            // la dimensione del testo dei box draggabili
            NodeList draggableFontSizeList = ((Element) settings)
                    .getElementsByTagName("androidDraggableFontSize");
            if (draggableFontSizeList.getLength() > 0) {
                int draggableFontSize = Integer.parseInt(draggableFontSizeList.item(0)
                        .getFirstChild().getNodeValue().trim());
                mVolume.setDraggableFontSize(draggableFontSize);
            }

            // These settings exist only from format 3.0. Boolean.parseBoolean gives true only for
            // "true", ignoring case.
            if (VersionUtil.isEqualOrNext(mVolume.getVersion(), "3.0")) {
                NodeList uniqueBTBIDList = ((Element) settings)
                        .getElementsByTagName("uniqueBTBID");
                if (uniqueBTBIDList.getLength() > 0) {
                    boolean uniqueBTBID = Boolean.parseBoolean(uniqueBTBIDList.item(0)
                            .getFirstChild().getNodeValue());
                    mVolume.setUniqueBtbid(uniqueBTBID);
                }

                NodeList tocNodeList = ((Element) settingsList.item(0)).getElementsByTagName("toc");
                if (tocNodeList.getLength() > 0) {
                    // The whole text content of toc is stored, including that of nested nodes.
                    mVolume.setToc(tocNodeList.item(0).getTextContent());
                    Node versionAttr = tocNodeList.item(0).getAttributes().getNamedItem("version");
                    if (versionAttr != null) {
                        mVolume.setTocVersion(versionAttr.getNodeValue().trim());
                    }
                }
            }
        }

        if (!mParseUnit) {
            return;
        }

        // unità: formato precedente alla 3.0 o formato 3.0
        NodeList unitsList = elemento.getElementsByTagName("units");
        Node units = unitsList.item(0);
        if (unitsList.getLength() > 0) {
            if (VersionUtil.isPrevious(mVolume.getVersion(), "3.0")) {
                parseUnits(units);
            } else if (VersionUtil.isEqualOrNext(mVolume.getVersion(), "3.0")) {
                Volume3Parser.parseUnits3(mContext, mVolume, mHasPlusbook, mPlusbook, mPlusbookId, units);
            }
        }
    }

    /**
     * Legge le impostazioni dei plusbook (unit, sheet, link) e l'elenco dei plusbook.
     * Se il plusbook corrente non è impostato, si usa il volume stesso.
     *
     * @param child
     */
    private void parseHasPlusBook(Node child) {
        // Each missing mode attribute falls back to K_PLUS_MODE_HIDDEN.
        NamedNodeMap attrs = child.getAttributes();

        Node hasUnit = attrs.getNamedItem("unit");
        if (hasUnit != null) {
            mVolume.setPlusUnit(hasUnit.getNodeValue());
        } else {
            mVolume.setPlusUnit(K_PLUS_MODE_HIDDEN);
        }

        Node hasSheet = attrs.getNamedItem("sheet");
        if (hasSheet != null) {
            mVolume.setPlusSheet(hasSheet.getNodeValue());
        } else {
            mVolume.setPlusSheet(K_PLUS_MODE_HIDDEN);
        }

        Node hasLink = attrs.getNamedItem("link");
        if (hasLink != null) {
            mVolume.setPlusLink(hasLink.getNodeValue());
        } else {
            mVolume.setPlusLink(K_PLUS_MODE_HIDDEN);
        }

        // vado a prendere i plusbook
        NodeList pbListList = ((Element) child).getElementsByTagName("plusbook");
        // With no plusbook descendants, mHasPlusbook stays false and mPlusbook is left unchanged.
        if (pbListList.getLength() > 0) {

            if (mPlusbook == null || "".equals(mPlusbook)) {
                // With no plusbook chosen, the volume reads itself as the current plusbook, so
                // entries whose isbn equals the volume id are both base and current.
                mPlusbook = mVolumeId;
            }

            parsePlusBook(pbListList);

            // Set only after the list is parsed, so every later section sees the complete plusbook
            // list.
            mHasPlusbook = true;
        }
    }

    /**
     * Aggiunge al volume i plusbook elencati, segnando quello base e
     * memorizzando l'id del plusbook corrente.
     */
    private void parsePlusBook(NodeList pbListList) {
        // ci possono essere più plusbook
        for (int i = 0; i < pbListList.getLength(); ++i) {
            Node subChild = pbListList.item(i);

            // questa è un elemento xml
            NamedNodeMap attrs2 = subChild.getAttributes();

            // istanzio il mio oggetto plusbook
            Volume.PlusBook pb = mVolume.new PlusBook();

            // An entry without id keeps the empty id, and that empty value is what mPlusBookBaseId
            // or mPlusbookId receive if its isbn matches.
            String id = "";
            Node idNode = attrs2.getNamedItem("id");
            if (idNode != null) {
                id = idNode.getNodeValue();
                pb.setId(id);
            }

            // isbn
            Node isbn = attrs2.getNamedItem("isbn");
            if (isbn != null) {
                String isbnS = isbn.getNodeValue();
                pb.setIsbn(isbnS);
                // se sono uguali, vuol dire che questo è il libro "base"
                if (isbnS.equals(mVolumeId)) {
                    pb.setBase(true);
                    mPlusBookBaseId = id;
                }

                // vedo se è uguale a quello in lettura
                if (isbnS.equals(mPlusbook)) {
                    mPlusbookId = id;
                }
            }

            // sheet default
            Node defaultSheet = attrs2.getNamedItem("defaultSheet");
            if (defaultSheet != null) {
                pb.setDefaultSheet(defaultSheet.getNodeValue());
            }

            // immagine default
            Node defaultThumb = attrs2.getNamedItem("defaultThumb");
            if (defaultThumb != null) {
                pb.setDefaultThumb(defaultThumb.getNodeValue());
            }

            mVolume.addPlusBook(pb);
        }
    }

    /**
     * Reads the pre-3.0 unit list into mVolume, keyed by order. It decides for each unit whether
     * it is shown for the current plusbook, and it removes the units that are not shown when the
     * plus unit mode is hidden.
     */
    private void parseUnits(Node units) {
        // prendo tutti i tag unit
        NodeList unitsList = ((Element) units).getElementsByTagName("unit");
        // Order keys of units to drop, removed only after all units are added.
        ArrayList<Integer> toRemove = new ArrayList<Integer>();

        UnitManager unitManager = new UnitManager(mContext);

        // ciclo sui tag unit
        for (int i = 0; i < unitsList.getLength(); ++i) {

            Node unit = unitsList.item(i);

            // istanzio la unit, che è interna al book
            Volume.UnitV unitV = mVolume.new UnitV();

            NamedNodeMap attrs = unit.getAttributes();

            // recupero l'href
            Node href = attrs.getNamedItem("href");
            // Each unit is expected to have an href attribute.
            unitV.setHref(href.getNodeValue());

            // presumo di no
            boolean showThisUnit = false;
            // isbn del primo plusbook a cui appartiene la unit, serve
            // per indicare l'add-on richiesto
            String needAnother = "";
            // id del primo plusbook a cui appartiene la unit
            String firstPlusbook = "";

            if (mHasPlusbook) {
                // Trovo il plusbook a cui questa unit appartiene
                String plusbook = "";
                Node pb = attrs.getNamedItem("plusbook");
                if (pb != null) {
                    plusbook = pb.getNodeValue();
                }

                // se non ce l'ha, allora è come se fosse ovunque
                if (plusbook.equals("")) {

                    // A unit without a plusbook attribute belongs to every plusbook and counts as
                    // base.
                    showThisUnit = true;
                    unitV.setBase(true);

                } else {
                    // estraggo gli id dei plusbook ai quali l'unità appartiene
                    String[] plusbooks = plusbook.split(",");

                    showThisUnit = true;
                    // A questo punto devo dire se vanno mostrate
                    for (int j = 0; j < plusbooks.length; j++) {

                        String thisOne = mVolume.getPlusBook(plusbooks[j]).getIsbn();

                        // salvo il primo plusbook al quale l'unit appartiene
                        if (j == 0) {
                            firstPlusbook = plusbooks[j];
                            needAnother = thisOne;
                        }

                        // la unit appartiene al libro base
                        if (plusbooks[j].equals(mPlusBookBaseId)) {
                            unitV.setBase(true);
                        }

                        // vedo se la unit appartiene al plusbook corrente
                        if (thisOne.equals(mPlusbook)) {
                            // ho il plusbook richiesto, mostro l'unita
                            showThisUnit = true;
                            break;
                        } else {
                            showThisUnit = false;
                        }
                    }

                    // A plusbook saved for this unit in UnitManager keeps it visible even when its
                    // ids do not include the current plusbook.
                    if (!showThisUnit) {
                        // se per la unit è salvato un plusbook, la mostro comunque
                        String plusbookSetting = unitManager.getPlusbook(mVolumeId, unitV.getId());
                        if (plusbookSetting != null && !"".equals(plusbookSetting)) {
                            showThisUnit = true;
                        }
                    }
                }
            } else {
                showThisUnit = true;
            }

            // Titolo
            NodeList list2 = ((Element) unit).getElementsByTagName("unittitle");
            if (list2.getLength() > 0) {
                // inserisco il titolo nell'unità attuale
                String title = list2.item(0).getFirstChild().getNodeValue();

                unitV.setTitle(title);
            }

            // se esiste un tag displaytitle, lo uso invece dell'unittitle
            NodeList list3 = ((Element) unit).getElementsByTagName("displaytitle");
            if (list3.getLength() > 0) {
                // inserisco il titolo nell'unità attuale
                String title = list3.item(0).getFirstChild().getNodeValue();
                unitV.setTitle(title);
            }

            // il tag "unitorder" definisce un ordinamento ASSOLUTO.
            NodeList nodeOrder = ((Element) unit).getElementsByTagName("unitorder");
            int unitOrder = -1;
            if (nodeOrder.getLength() > 0) {
                String sUnitOrder = nodeOrder.item(0).getFirstChild().getNodeValue().trim();
                // Trimmed but not guarded: a non-numeric value throws into parse's outer catch,
                // which removes the volume.
                unitOrder = Integer.parseInt(sUnitOrder);
            }

            // Immagine. Se non ha il plusbook che contiene questa unita
            // di cui sopra, allora prendere l'immagine di default.
            if (!showThisUnit) {
                // thumb di default del primo plusbook a cui appartiene la unit
                if (!mVolume.getPlusUnit().equals(K_PLUS_MODE_HIDDEN)) {
                    unitV.setThumb(mVolume.getPlusBook(firstPlusbook).getDefaultThumb());

                }

            } else {
                // metto l'immagine dell'unità
                NodeList thumbList = ((Element) unit).getElementsByTagName("thumb");
                if (thumbList.getLength() > 0) {
                    // La miniatura viene passata come stringa. Ad es.
                    // 34_1.png -> 34_1@2x.png
                    String thumbIcon = thumbList.item(0).getTextContent();
                    String thumbIcon2x = thumbIcon.contains(".png")
                            ? thumbIcon.substring(0, thumbIcon.indexOf(".png")) + "@2x.png"
                            : thumbIcon;
                    unitV.setThumb(thumbIcon2x);
                }
            }

            // inserisco l'ultimo update
            NodeList list4 = ((Element) unit).getElementsByTagName("lastupdate");
            if (list4.getLength() > 0) {
                String lastUpdate = list4.item(0).getFirstChild().getNodeValue();
                unitV.setLastupdate(lastUpdate);
            }

            // senza unitorder valido vale la posizione nel file
            if (unitOrder <= 0)
                unitOrder = i;

            if (!showThisUnit) {
                // In hidden mode the unit is queued for removal by its order key. Otherwise it
                // stays, marked with the isbn of the first plusbook it needs.
                if (mVolume.getPlusUnit().equals(K_PLUS_MODE_HIDDEN)) {
                    // unit nascoste: questa va eliminata
                    toRemove.add(unitOrder);
                } else {
                    unitV.setNeedAnotherPlus(needAnother);
                }
            }

            // Units to be removed are still added here and dropped after the loop.
            mVolume.addUnit(unitOrder, unitV);
        }

        // showThisUnit is false only when plusbooks exist, so toRemove is empty whenever this
        // check fails.
        if (mHasPlusbook) {
            // elimino le unit da nascondere
            for (Integer elementToRemove : toRemove) {
                mVolume.removeUnit(elementToRemove);
            }
        }
    }

}
