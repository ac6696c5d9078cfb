/*
 * Converts per-unit user state between local stores and the JSON documents exchanged with a sync
 * server, in both directions. That state covers bookmarks, ink and arrow strokes, shapes, notes,
 * links, text areas, box toggles, exercise answers, maps, crops and generic notebooks. The get…
 * methods read the item managers and SharedPreferences files to build outgoing JSON. The put…
 * methods replace a unit's local rows from a full snapshot, and restorePatch applies one
 * incremental operation. patchState turns the queue of pending local changes into the outgoing
 * list of patches. Incoming data for a volume or unit that cannot be resolved locally is parked in
 * the waiting queue, and activateUnit replays it later. loadVolumes must run before
 * prepareUnitBtbid, which fills the btbid map that the JSON-driven putUnit relies on.
 */
package it.dordalix.booktab.manager;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Base64;
import android.util.SparseArray;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.core.Crop;
import it.dordalix.booktab.core.Postit;
import it.dordalix.booktab.core.QueueItem;
import it.dordalix.booktab.core.Shape;
import it.dordalix.booktab.core.Tratto;
import it.dordalix.booktab.core.WaitingItem;
import it.dordalix.booktab.element.BookMark;
import it.dordalix.booktab.element.DraggableItem;
import it.dordalix.booktab.element.Link;
import it.dordalix.booktab.element.LinkTarget;
import it.dordalix.booktab.element.Linker;
import it.dordalix.booktab.element.Option;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.QtiTarget;
import it.dordalix.booktab.element.Select;
import it.dordalix.booktab.element.Sheet;
import it.dordalix.booktab.element.Target;
import it.dordalix.booktab.element.TextArea;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.element.qti.QtiExercise;
import it.dordalix.booktab.exception.QtiException;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.exercise.SelectableExercise;
import it.dordalix.booktab.interfaces.OnLoginListener;
import it.dordalix.booktab.maps.MapManager;
import it.dordalix.booktab.maps.MapModel;
import it.dordalix.booktab.maps.MapProvider;
import it.dordalix.booktab.provider.CloudProvider;
import it.dordalix.booktab.util.BooktabColorUtil;
import it.dordalix.booktab.util.CoordsUtil;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.xml.QtiParser;
import it.dordalix.booktab.xml.UnitParser;
import it.dordalix.booktab.xml.VolumeParser;
import it.dordalix.booktab.zanichelli.core.NoteItemDrawable;
import it.dordalix.booktab.zanichelli.core.NoteItemImage;
import it.dordalix.booktab.zanichelli.core.NoteItemShape;
import it.dordalix.booktab.zanichelli.core.NoteItemText;
import it.dordalix.booktab.zanichelli.core.QuadernoPlus;
import it.dordalix.booktab.zanichelli.manager.QuadernoPlusManager;
import it.fluidware.aahc.impl.FileResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manage the JSON state object exchanged with the sync server
 */
public abstract class StateManager {

    /**
     * Every manager below is bound to this application instance, and each one owns the local rows
     * for one kind of user item.
     */
    protected BooktabApplication mApplication;
    protected VolumeManager mVolumeManager;
    protected StateQueueManager mStateQueueManager;
    protected StateWaitingManager mStateWaitingManager;
    /**
     * Not assigned in this class, so it must be set before putCrop or putResource run, because
     * both dereference it.
     */
    protected CloudProvider mCloudProvider;
    protected InkManager mInkManager;
    protected ShapeManager mShapeManager;
    protected PostitManager mPostitManager;
    protected PageBoxManager mBoxManager;
    protected NoteManager mNoteManager;
    protected CropManager mCropManager;
    protected QuadernoPlusManager mQuadernoPlusManager;
    protected MapManager mMapManager;
    private BookmarkManager mBookmarkManager;
    protected LinkerManager mLinkerManager;
    protected TextAreaManager mTextAreaManager;

    /**
     * Maps volume id to a second map of unit btbid to local unit id. prepareUnitBtbid rebuilds it
     * and the JSON-driven putUnit reads it. It stays null until prepareUnitBtbid has run.
     */
    private HashMap<String, HashMap<String, String>> mVolumeUnitBtbidMap;
    /**
     * Parsed units keyed as "volumeId:btbid". Only the first unit parsed for a key is kept. The
     * map is created once and keeps growing across calls to prepareUnitBtbid.
     */
    private HashMap<String, Unit> mVolumeUnits;

    /**
     * Absolute image file paths keyed by the listing position that loadImageArray assigns,
     * starting from 0. putCrops and getCrops then walk it by index.
     */
    protected SparseArray<String> mImages = new SparseArray<String>();
    /**
     * Volume ids returned by loadVolumes. prepareUnitBtbid iterates this list, so it must be
     * loaded first.
     */
    protected ArrayList<String> mVolumes;

    // per ottimizzazione
    private DraggableExercise mCachedDraggableExercise = null;

    // timestamp of the last cloud login
    protected long mLastCloudLoginTime = 0;

    /**
     * Builds one manager per item kind and the queue managers. mCloudProvider and the volume/btbid
     * maps are left unset and are prepared by later calls.
     */
    public StateManager(BooktabApplication application) {
        mApplication = application;

        mVolumeManager = new VolumeManager(mApplication);
        mStateQueueManager = new StateQueueManager(mApplication);
        mStateWaitingManager = new StateWaitingManager(mApplication);

        mInkManager = new InkManager(mApplication);
        mShapeManager = new ShapeManager(mApplication);
        mPostitManager = new PostitManager(mApplication);
        mBoxManager = new PageBoxManager(mApplication);
        mNoteManager = new NoteManager(mApplication);
        mCropManager = new CropManager(mApplication);
        mQuadernoPlusManager = new QuadernoPlusManager(mApplication);
        mMapManager = new MapManager(mApplication);
        mBookmarkManager = new BookmarkManager(mApplication);
        mLinkerManager = new LinkerManager(mApplication);
        mTextAreaManager = new TextAreaManager(mApplication);

    }


    /**
     * Fills mVolumes with the ids of volumes that have btbids, as reported by UnitManager.
     * prepareUnitBtbid needs this list first.
     */
    protected void loadVolumes() {
        UnitManager um = new UnitManager(mApplication);
        mVolumes = um.getVolumesWithBtbid();
    }

    /**
     * For every volume in mVolumes, parses the volume, then parses each unit that UnitManager
     * reports as present and that has a config.xml on disk. It records the unit btbid to unit id
     * pair for each one. Units whose btbid is null or empty are skipped. The outer map is replaced
     * on every call, while mVolumeUnits keeps accumulating.
     */
    protected void prepareUnitBtbid() {

        mVolumeUnitBtbidMap = new HashMap<String, HashMap<String, String>>();

        UnitManager um = new UnitManager(mApplication);

        if (mVolumeUnits == null)
            mVolumeUnits = new HashMap<String, Unit>();

        for (String volumeId : mVolumes) {

            VolumeParser vp = new VolumeParser(mApplication, volumeId);
            Volume volume = vp.getVolume();
            // A volume that cannot be parsed gets no entry at all. The JSON-driven putUnit then
            // sees a null map and queues that volume's units as waiting.
            if (volume == null) {
                Log.d("BOOKTAB", "volumeId: " + volumeId + " nullo proseguo");
                continue;
            }
            SparseArray<Volume.UnitV> unitsVolume = volume.getUnits();
            HashMap<String, String> btbidUnitMap = new HashMap<String, String>();

            for (int i = 0; i < unitsVolume.size(); i++) {
                int key = unitsVolume.keyAt(i);
                Volume.UnitV unit = unitsVolume.get(key);

                // A unit counts only when two things are true: the database lists it for this
                // ISBN, and its config.xml exists under the volume base path.
                if (um.exists(volume.getIsbn(), unit.getId())) {
                    String unitPath = volume.getBasePath() + File.separator + unit.getId() + File.separator + "config.xml";
                    File fPath = new File(unitPath);
                    if (fPath.exists()) {
                        try {
                            UnitParser up = new UnitParser(mApplication, volumeId, unit.getId());
                            Unit xunit = up.getUnit();

                            String ubtbid = xunit.getBtbid();

                            if (ubtbid != null && !ubtbid.equals("")) {

                                // With duplicate btbids inside a volume, the first parsed unit
                                // stays in mVolumeUnits, but btbidUnitMap below keeps the last
                                // unit id seen.
                                if (!mVolumeUnits.containsKey(volumeId + ":" + ubtbid))
                                    mVolumeUnits.put(volumeId + ":" + ubtbid, xunit);

                                btbidUnitMap.put(ubtbid, unit.getId());
                            }
                        } catch (Exception e) {
                            Log.e("BOOKTAB", e.getMessage(), e);
                        }
                    }
                }
            }

            // Parsed volumes get a map even when it is empty. This lets putUnit tell a missing
            // volume (null map) apart from a missing unit (null unit id).
            mVolumeUnitBtbidMap.put(volumeId, btbidUnitMap);

        }
    }

    /**
     * Replaces every bookmark of the unit. It first deletes the existing ones, then creates one
     * for each page whose btbid appears in the array, storing the page's position in the
     * SparseArray rather than its key. Example: pages at keys 10, 20, 30 with btbids p1, p2, p3
     * and bookmarks ["p3"] give a bookmark with page index 2. A btbid listed twice creates two
     * bookmarks. Always returns true.
     */
    protected boolean putBookmarks(String virtualclassId, Unit unit, JSONArray bookmarks) {

        mBookmarkManager.deleteByUnit(virtualclassId, unit.getVolumeId(), unit.getUnitId());

        SparseArray<Page> pages = unit.getPages();
        ArrayList<String> pagesBookmarked = new ArrayList<String>();
        for (int i = 0; i < pages.size(); i++) {
            Page p = pages.get(pages.keyAt(i));

            for (int k = 0; k < bookmarks.length(); k++) {
                String pageBtbid = bookmarks.optString(k);
                if (pageBtbid != null) {
                    if (p.getBtbid().equals(pageBtbid)) {
                        pagesBookmarked.add("" + i);
                        mBookmarkManager.create(virtualclassId, unit.getVolumeId(), unit.getUnitId(), pageBtbid, i);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Deletes all ink, shape, note, linker and text-area rows of the unit before re-adding each
     * annotation of the snapshot. Items absent from the snapshot therefore disappear. Bookmarks
     * and toggles are handled by their own methods.
     */
    protected boolean putAnnotations(String virtualclassId, Unit unit, JSONArray annotations) {

        mInkManager.deleteByUnit(virtualclassId, unit.getVolumeId(), unit.getBtbid());
        mShapeManager.deleteByUnit(virtualclassId, unit.getVolumeId(), unit.getBtbid());
        mPostitManager.deleteByUnit(unit.getVolumeId(), unit.getBtbid());
        mLinkerManager.deleteByUnit (unit.getVolumeId(), unit.getBtbid());
        mTextAreaManager.deleteByUnit(unit.getVolumeId(), unit.getBtbid());

        for (int i = 0; i < annotations.length(); i++) {
            // optJSONObject gives null for entries that are not objects, and putAnnotation returns
            // false for those without touching the stores.
            JSONObject annotation = annotations.optJSONObject(i);
            putAnnotation(virtualclassId, unit.getVolumeId(), unit.getBtbid(), annotation);
        }

        return true;
    }

    /**
     * Dispatches on annotation_type and stores the annotation in the matching manager. Returns
     * false only for a null annotation. Unknown types are logged and still return true. Notes,
     * links and text areas are deleted by id before being created again, so receiving the same id
     * twice replaces the item instead of duplicating it.
     */
    protected boolean putAnnotation(String virtualclassId, String volumeId, String unitBtbid, JSONObject annotation) {

        if (annotation == null)
            return false;

        String type = annotation.optString("annotation_type");

        Log.d("BOOKTAB", "annotation_type: "+type);

        // Ink and arrow share the Tratto model. getTrattoFromAnnotation tells them apart through
        // type codes 0, 4 and 5.
        if (type.equals("ink") || type.equals("arrow")) {
            Tratto tratto = getTrattoFromAnnotation(annotation, type);
            mInkManager.save(virtualclassId, tratto.getBTBID(), volumeId, unitBtbid, tratto);
        } else if (type.equals("shape")) {
            Shape shape = getShapeFromAnnotation(annotation);
            mShapeManager.save(virtualclassId, shape.getBTBID(), volumeId, unitBtbid, shape);
        } else if (type.equals("note")) {
            Postit post = new Postit();
            post.hash = annotation.optString("id");
            post.volumeId = volumeId;
            post.unitId = unitBtbid;
            post.text = annotation.optString("text");
            post.refbtbid = annotation.optString("ref");
            post.virtualclassId = virtualclassId;

            // Position is "x,y" with float parts that are truncated to int, so "12.7,30.2" gives
            // x=12 and y=30. A missing or malformed position makes Float.parseFloat throw
            // NumberFormatException, which is not caught here.
            String position = annotation.optString("position");
            String[] coords = position.split(",");
            float _x = Float.parseFloat(coords[0]);
            float _y = Float.parseFloat(coords[1]);
            post.x = (int) _x;
            post.y = (int) _y;
            // Removes any existing note with this hash so that saveMod inserts the incoming
            // version in its place.
            mPostitManager.delete(post.hash);
            mPostitManager.saveMod(post);
        } else if (type.equals("link")) {

            Linker linker = getLinkerFromAnnotation(annotation, volumeId, unitBtbid);
            mLinkerManager.delete (linker.getId());
            mLinkerManager.create(linker, virtualclassId);

            // An href that does not start with "http" (including the empty default) is treated as
            // a local resource file, and that file has to exist in the resource data folder.
            if (!linker.getHref().startsWith("http")) { // controllo se esiste file

                Log.d("BOOKTAB", "[LINKER] check risorsa risorsa: " + linker.getResourceId());

                File dir = mApplication.getLocalResourceDataPath();
                File targetFile = new File(dir, linker.getResourceId());
                // The resource id is resolved against the resource folder. If it lands outside it
                // after canonicalisation, or names the folder itself, no download is attempted.
                // The linker row has already been saved and true is still returned.
                if (!isInsideFolder(dir, targetFile)) {
                    Log.e("BOOKTAB", "[LINKER] resource id non valido: " + linker.getResourceId());
                    return true;
                }

                // in caso lo recupero
                Log.d("BOOKTAB", "[LINKER] resource " + targetFile.getAbsolutePath());
                // Downloads only when the file is missing. A download error is logged and the
                // linker row is kept.
                if (!targetFile.exists()) {
                    try {
                        putResource(linker.getResourceId(), targetFile);
                    } catch (Exception e) {
                        Log.e("BOOKTAB", e.getMessage(), e);
                    }
                } else
                    Log.d("BOOKTAB", "[LINKER] resource exists");
            }
        }

        else if (type.equals("text")) {
            Log.d("BOOKTAB", "[TEXTAREA] Sto creando una TextArea ");
            TextArea textArea = getTextAreaFromAnnotation(annotation, volumeId, unitBtbid);
            mTextAreaManager.delete(textArea.getId());
            mTextAreaManager.create(textArea, virtualclassId);

        }

        else {
            Log.i("BOOKTAB", "annotation_type " + type + " non gestita");
        }

        return true;

      }

    /**
     * Builds a Linker from a link annotation. The coordinates are truncated to int exactly as for
     * notes. The "src" object must be present, because its fields are read without a null check.
     * href and mime_type default to "".
     */
    private Linker getLinkerFromAnnotation(JSONObject annotation, String volumeId, String unitBtbid) {

        Linker linker = new Linker();
        linker.setVolumeId(volumeId);
        linker.setUnitId(unitBtbid);
        linker.setId(annotation.optString("id"));
        String position = annotation.optString("position");
        String[] coords = position.split(",");
        float _x = Float.parseFloat(coords[0]);
        float _y = Float.parseFloat(coords[1]);
        linker.setX((int) _x);
        linker.setY((int) _y);
        linker.setRefbtbid(annotation.optString("ref"));
        JSONObject src = annotation.optJSONObject("src");
        linker.setHref(src.optString("href", ""));
        linker.setResourceId(src.optString("id"));
        linker.setMimeType(src.optString("mime_type", ""));
        return linker;
    }

    /**
     * Builds a TextArea from a text annotation. frame must hold four comma-separated floats
     * "x,y,w,h", each truncated to int. minimized defaults to true when absent. content is copied
     * unchanged.
     */
    private TextArea getTextAreaFromAnnotation(JSONObject textarea, String volumeId, String unitBtbid){

        TextArea textArea = new TextArea();
        textArea.setVolumeId(volumeId);
        textArea.setUnitId(unitBtbid);
        textArea.setId(textarea.optString("id"));
        textArea.setRefbtbid(textarea.optString("ref"));
        textArea.setMiniminzed(textarea.optBoolean("minimized", true));


        String frame = textarea.optString("frame");
        String[] coordinates = frame.split(",");
        float linexCoord = Float.parseFloat(coordinates[0]);
        float lineyCoord = Float.parseFloat(coordinates[1]);
        float mWidth = Float.parseFloat(coordinates[2]);
        float mHeight = Float.parseFloat(coordinates[3]);

        textArea.setX((int) linexCoord);
        textArea.setY((int) lineyCoord);
        textArea.setW((int) mWidth);
        textArea.setH((int) mHeight);
        textArea.setContent(textarea.optString("content"));

        return textArea;
    }

    /**
     * Builds a Shape from a shape annotation. shape_type "rect" maps to 0 and any other value to
     * 1. The frame is "x,y,w,h" truncated to int. ref becomes the BTBID and id the UUID.
     */
    protected Shape getShapeFromAnnotation(JSONObject poi) {

        String type = poi.optString("shape_type");
        Log.d("BOOKTAB", "Salvo annotazione tipo shape " + type);
        Shape shape = new Shape();

        shape.setUUID(poi.optString("id"));
        shape.setBTBID(poi.optString("ref"));
        shape.setType(type.equals("rect") ? 0 : 1);

        String frame = poi.optString("frame"); // x,y,w,h
        String[] coords = frame.split(",");
        float _x = Float.parseFloat(coords[0]);
        float _y = Float.parseFloat(coords[1]);
        float _w = Float.parseFloat(coords[2]);
        float _h = Float.parseFloat(coords[3]);
        shape.setX((int) _x);
        shape.setY((int) _y);
        shape.setW((int) _w);
        shape.setH((int) _h);
        // The server sends rotation in radians and Shape keeps degrees, so 1.5708 becomes about
        // 90.0. A missing rotation gives 0.
        shape.setRotation((float) Math.toDegrees(poi.optDouble("rotation", 0.0)));

        return shape;
    }

    /**
     * Serialises a Shape back to the format getShapeFromAnnotation reads. Type 0 becomes "rect"
     * and every other type "oval". The colour is always written as opaque black. A JSONException
     * is only logged, and the object filled so far is returned.
     */
    protected JSONObject getAnnotationFromShape(Shape shape) {

        JSONObject annotation = new JSONObject();

        try {
            Log.d("BOOKTAB", "Aggiungo annotation shape: " + shape.getUUID());

            annotation.put("id", shape.getUUID())
                    .put("ref", shape.getBTBID())
                    .put("annotation_type", "shape")
                    .put("shape_type", shape.getType() == 0 ? "rect" : "oval")
                    .put("color", "0,0,0,1")
                    .put("frame", shape.getX() + "," + shape.getY() + "," + shape.getW() + "," + shape.getH())
                    .put("rotation", "" + Math.toRadians(shape.getRotation()))
                    .put("is_between_two_pages", true);


        } catch (JSONException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        }
        return annotation;
    }

    /**
     * Builds a Tratto from an ink or arrow annotation. color is "r,g,b,a" with integer RGB and a
     * fractional alpha. dashed maps to linetype 1, otherwise 0. line_width defaults to 0. Any
     * other type passed in leaves the point list empty.
     */
    protected Tratto getTrattoFromAnnotation(JSONObject poi, String type) {

        Tratto t = new Tratto();

        t.setUUID(poi.optString("id"));
        t.setBTBID(poi.optString("ref"));
        t.setLinetype(poi.optBoolean("dashed", false) ? 1 : 0);

        String color = poi.optString("color"); // r,g,b,a
        String[] rgba = color.split(",");
        // Alpha is scaled from 0..1 to 0..255 and truncated, so "255,0,0,0.5" gives alpha 127 and
        // red as the colour.
        int alpha = (int) (255 * Float.parseFloat(rgba[3]));

        t.setAlpha(alpha);
        t.setColor(Color.rgb(Integer.parseInt(rgba[0]), Integer.parseInt(rgba[1]), Integer.parseInt(rgba[2])));

        ArrayList<Point> points = new ArrayList<Point>();

        if (type.equals("ink")) {
            Log.d("BOOKTAB", "Salvo annotazione tipo ink " + t.getUUID());

            t.setType(0);
            // Ink needs a points array of "x,y" strings. Each coordinate is parsed as a float and
            // truncated, so "3.9,4.2" becomes Point(3,4).
            JSONArray pointsArray = poi.optJSONArray("points");
            for (int k = 0; k < pointsArray.length(); k++) {
                String tratt[] = pointsArray.optString(k).split(",");
                points.add(new Point((int) Float.parseFloat(tratt[0]), (int) Float.parseFloat(tratt[1])));
            }
        } else if (type.equals("arrow")) {

            String atype = poi.optString("arrow_type");

            // Only "oneway" gives type 4. Any other arrow_type, including a missing one, is stored
            // as two-way with type 5.
            if (atype.equals("oneway")) {
                Log.d("BOOKTAB", "Salvo annotazione tipo arrow / oneway " + t.getUUID());
                t.setType(4);
            } else {
                Log.d("BOOKTAB", "Salvo annotazione tipo arrow / twoway " + t.getUUID());
                t.setType(5);
            }

            // An arrow is stored as exactly two points, the from point first and the to point
            // second. getAnnotationFromTratto relies on this order.
            String fromPoint = poi.optString("from_point");
            String toPoint = poi.optString("to_point");
            String tratt[] = fromPoint.split(",");
            String tratt2[] = toPoint.split(",");
            points.add(new Point((int) Float.parseFloat(tratt[0]), (int) Float.parseFloat(tratt[1])));
            points.add(new Point((int) Float.parseFloat(tratt2[0]), (int) Float.parseFloat(tratt2[1])));
        }

        t.setStroke(poi.optInt("line_width"));
        t.setPoints(points);

        return t;
    }

    /**
     * Serialises a Tratto back to an ink or arrow annotation. Types 4 and 5 become arrows, and
     * every other type is written as ink. The colour string comes from the colour util so that it
     * matches the "r,g,b,a" format parsed above.
     */
    protected JSONObject getAnnotationFromTratto(Tratto tratto) {

        JSONObject annotation = new JSONObject();

        try {

            int lineType = tratto.getType();
            String color = BooktabColorUtil.trattoColorToRgbaString(tratto);
            annotation.put("id", tratto.getUUID())
                    .put("ref", tratto.getBTBID())
                    .put("dashed", tratto.getLinetype() == 1)
                    .put("color", color)
                    .put("is_between_two_pages", true)
                    .put("line_width", tratto.getStroke());

            if (lineType == 4 || lineType == 5) { // arrow
                annotation.put("annotation_type", "arrow");
                if (lineType == 4) {
                    annotation.put("arrow_type", "oneway");
                } else {
                    annotation.put("arrow_type", "twoway");
                }
                // Arrows must hold at least two points. Element 0 is sent as from_point and
                // element 1 as to_point.
                ArrayList<Point> aPack = tratto.getPoints();
                Point fromPoint = aPack.get(0);
                Point toPoint = aPack.get(1);
                annotation.put("from_point", fromPoint.x + "," + fromPoint.y)
                        .put("to_point", toPoint.x + "," + toPoint.y);
            } else { // ink
                annotation.put("annotation_type", "ink");
                ArrayList<Point> aPack = tratto.getPoints();
                // Ink points are written as integer "x,y" strings in stored order, so the server
                // sees the same stroke path.
                JSONArray points = new JSONArray();
                for (Point p : aPack) {
                    points.put(p.x + "," + p.y);
                }
                annotation.put("points", points);
            }


        } catch (JSONException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        }

        return annotation;

    }

    /**
     * Returns getUnit's JSON for every unit of the volume that passes the same filters as
     * prepareUnitBtbid: listed by UnitManager, config.xml present, parsable, and a non-empty
     * btbid. Returns null when the volume cannot be parsed, and an empty array when no unit
     * qualifies.
     */
    protected JSONArray getUnits(String virtualclassId, UnitManager um, String volumeId) {

        VolumeParser vp = new VolumeParser(mApplication, volumeId);
        Volume volume = vp.getVolume();
        if (volume == null) {
            Log.d("BOOKTAB", "volumeId: " + volumeId + " nullo proseguo");
            return null;
        }

        JSONArray jUnits = new JSONArray();

        SparseArray<Volume.UnitV> unitsVolume = volume.getUnits();

        for (int i = 0; i < unitsVolume.size(); i++) {
            int key = unitsVolume.keyAt(i);
            Volume.UnitV unit = unitsVolume.get(key);

            if (um.exists(volume.getIsbn(), unit.getId())) {

                String unitPath = volume.getBasePath() + File.separator + unit.getId() + File.separator + "config.xml";

                File fPath = new File(unitPath);
                if (fPath.exists()) {
                    try {
                        UnitParser up = new UnitParser(mApplication, volumeId, unit.getId());
                        Unit xunit = up.getUnit();

                        String ubtbid = xunit.getBtbid();

                        if (ubtbid != null && !ubtbid.equals("")) {
                            JSONObject jUnit = getUnit(virtualclassId, xunit);
                            jUnits.put(jUnit);
                        }
                    } catch (Exception e) {
                        Log.e("BOOKTAB", e.getMessage(), e);
                    }
                }
            }
        }
        return jUnits;
    }

    /**
     * Assembles the full state of one unit with the same keys the snapshot putUnit reads: btbid,
     * book, bookmarks, annotations, exercises_state and toggles.
     */
    protected JSONObject getUnit(String virtualclassId, Unit unit) {

        JSONObject jObj = new JSONObject();

        try {

            JSONArray annotations = getAnnotations(virtualclassId, unit);
            JSONArray exercisesState = getExercises(unit);

            jObj.put("btbid", unit.getBtbid())
                    .put("book", unit.getVolumeId())
                    .put("bookmarks", getBookmarks(virtualclassId, unit))
                    .put("annotations", annotations)
                    .put("exercises_state", exercisesState)
                    .put("toggles", getToggles(unit));

        } catch (JSONException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        }
        return jObj;
    }

    /**
     * Turns stored bookmarks into an array of page btbids. Each stored page_id is looked up as a
     * key in the unit's pages, so it must match an existing page or getBtbid is called on null.
     */
    private JSONArray getBookmarks(String virtualclassId, Unit unit) {

        JSONArray jBookmarks = new JSONArray();

        ArrayList<BookMark> pages = mBookmarkManager.getBookMarks(virtualclassId, unit.getVolumeId(), unit.getUnitId(), null);
        for (BookMark bookMark : pages) {
            SparseArray<Page> pu = unit.getPages();
            Page page = pu.get(bookMark.page_id);
            jBookmarks.put(page.getBtbid());
        }

        return jBookmarks;
    }

    /**
     * Converts the unit's box visibility map into objects of the form {toggle_id, state}. An entry
     * that fails to serialise is skipped.
     */
    private JSONArray getToggles(Unit unit) {

        JSONArray jToggles = new JSONArray();

        for (Map.Entry<String, Boolean> entry : mBoxManager.getVisibilityByUnit(unit.getVolumeId(), unit.getBtbid()).entrySet()) {
            JSONObject jToggle = new JSONObject();
            try {
                jToggle.put("toggle_id", entry.getKey())
                        .put("state", entry.getValue());
                jToggles.put(jToggle);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jToggles;
    }

    /**
     * Reads the per-unit QtiPrefs file, where each key holds one QTI exercise's JSON and the
     * companion key "<id>_status" holds its status. Each exercise is wrapped in its own sheet.
     * Example: "q1" plus "q1_status"="done" gives
     * {"sheet_id":"q1","status":"done","exercises":[…]}. A value that is not a JSON object is
     * logged and skipped. This is the inverse of putQTIExercise.
     */
    private JSONArray getQtis(Unit unit) {

        JSONArray jQtis = new JSONArray();

        SharedPreferences spQti = mApplication.getSharedPreferences("QtiPrefs#" + unit.getVolumeId() + "#" + unit.getUnitId(), android.content.Context.MODE_PRIVATE);

        for (Map.Entry<String, ?> entry : spQti.getAll().entrySet()) {
            Log.d("BOOKTAB", "QTI " + entry.getKey() + ": " + entry.getValue().toString());
            String exercise_id = entry.getKey();
            String value = entry.getValue().toString();

            // lo stato generico è salvato a parte con suffisso _status
            if (exercise_id.endsWith("_status"))
                continue;

            try {
                JSONObject jExercise = new JSONObject(value);
                JSONObject jSheet = new JSONObject();
                JSONArray jExercises = new JSONArray();
                jExercises.put(jExercise);
                jSheet.put("sheet_id", exercise_id)
                        .put("status", spQti.getString(exercise_id + "_status", "normal"))
                        .put("exercises", jExercises);
                jQtis.put(jSheet);
            } catch (JSONException e) {
                Log.e("BOOKTAB", e.getMessage(), e);
            }
        }

        return jQtis;
    }

    /**
     * Rebuilds the exercises_state array from the per-unit SheetPrefs#new# file. Entries are keyed
     * by item btbid and hold JSON with exercise_btbid and type. Entries are grouped by
     * exercise_btbid into one sheet per exercise. Each sheet holds a single exercise whose items
     * carry one answer each. The sheets are emitted in first-seen order and followed by the QTI
     * sheets from getQtis.
     */
    private JSONArray getExercises(Unit unit) {

        JSONArray jExercisesState = new JSONArray();

        Map<String, ?> prefs = mApplication.getSharedPreferences("SheetPrefs#new#" + unit.getVolumeId() + "#" + unit.getUnitId(), android.content.Context.MODE_PRIVATE).getAll();

        // mantiene l'ordine in cui gli esercizi sono stati trovati
        ArrayList<String> exerciseOrder = new ArrayList<String>();
        HashMap<String, JSONObject> sheets = new HashMap<String, JSONObject>();

        for (Map.Entry<String, ?> entry : prefs.entrySet()) {
            Log.d("BOOKTAB", "ESERCIZIO: \n key: " + entry.getKey() + " value: " + entry.getValue().toString());
            String item = entry.getKey();
            String value = entry.getValue().toString();

            try {
                JSONObject jState = new JSONObject(value);
                // Entries without exercise_btbid are not exercise answers and are skipped.
                String exercise_btbid = jState.optString("exercise_btbid", null);
                if (exercise_btbid == null)
                    continue;

                String type = jState.optString("type", null);

                JSONObject jSheet;
                // The first entry of an exercise creates its sheet skeleton. sheet_id falls back
                // to the exercise btbid when the stored state has none.
                if (!sheets.containsKey(exercise_btbid)) {
                    exerciseOrder.add(exercise_btbid);
                    jSheet = new JSONObject();
                    JSONArray jSheetExercises = new JSONArray();
                    JSONObject jNewExercise = new JSONObject();
                    jNewExercise.put("exercise_id", exercise_btbid)
                            .put("exercise_items", new JSONArray());
                    jSheetExercises.put(jNewExercise);
                    jSheet.put("sheet_id", jState.optString("sheet_id", exercise_btbid))
                            .put("exercises", jSheetExercises);
                    sheets.put(exercise_btbid, jSheet);
                } else {
                    jSheet = sheets.get(exercise_btbid);
                }

                JSONObject jExercise = (JSONObject) jSheet.getJSONArray("exercises").get(0);
                JSONArray exercise_items = jExercise.getJSONArray("exercise_items");

                // The entry stored under the exercise btbid by putExerciseSingle carries only the
                // overall status. It sets the sheet status and adds no item.
                if (type.equals("exercise_status")) {
                    jSheet.put("status", jState.optString("status", "normal"));
                } else {
                    // exercise_type is overwritten by every item, so all items of one exercise are
                    // expected to share one type.
                    jExercise.put("exercise_type", type);

                    if (type.equals("hidden")) {
                        JSONObject jItem = new JSONObject();
                        // The stored "visible" flag is inverted into "hidden". A missing visible
                        // flag therefore exports as hidden=true.
                        boolean hidden = !jState.optBoolean("visible", false);
                        jItem.put("item", item).put("hidden", hidden);
                        exercise_items.put(jItem);
                    } else if (type.equals("input")) {
                        JSONObject jItem = new JSONObject();
                        String text = jState.optString("text", "");
                        jItem.put("item", item).put("text", text);
                        exercise_items.put(jItem);
                    } else if (type.equals("tick")) {
                        JSONObject jItem = new JSONObject();
                        boolean checked = jState.optBoolean("checked", false);
                        jItem.put("item", item).put("checked", checked);
                        exercise_items.put(jItem);
                    } else if (type.equals("drag")) {
                        JSONObject jItem = new JSONObject();
                        jItem.put("item", item)
                                .put("target", jState.optString("target"))
                                .put("pos", jState.optString("position", "-1,-1"));
                        exercise_items.put(jItem);
                    } else if (type.equals("select")) {
                        // Only curPos greater than 0 is exported, so option position 0 counts as
                        // no selection. To send the option value rather than its index, the select
                        // is looked up through every page link target. For Sheets it uses their
                        // selectable exercises, and for QTI targets it parses the QTI on the fly.
                        // If nothing matches, no item is added.
                        int curPos = jState.optInt("curPos", 0);
                        if (curPos > 0) {
                            // cerco la select per ricavare il valore dell'opzione scelta
                            SparseArray<Page> pages = unit.getPages();
                            boolean found_select = false;
                            for (int j = 0; j < pages.size() && !found_select; j++) {
                                for (Link link : pages.get(pages.keyAt(j)).getLinks()) {
                                    if (found_select)
                                        break;
                                    SparseArray<LinkTarget> target = link.getTarget();
                                    for (int j1 = 0; j1 < target.size() && !found_select; j1++) {
                                        LinkTarget lt = target.get(target.keyAt(j1));
                                        if (lt == null)
                                            continue;

                                        ArrayList<SelectableExercise> selectable_exercises = null;
                                        if (lt instanceof Sheet) {
                                            selectable_exercises = ((Sheet) lt).getSelectableExercises();
                                        } else if (lt instanceof QtiTarget) {
                                            QtiExercise qti = new QtiExercise();
                                            try {
                                                // QTI parse errors are only printed. A QTI without a
                                                // bottom part yields no selectable exercises and is
                                                // skipped.
                                                QtiParser.parse(unit, unit.getUnitBasePath(), mApplication, ((QtiTarget) lt).getNode(), qti, true);
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            } catch (QtiException e) {
                                                e.printStackTrace();
                                            }
                                            if (qti.getBottom() != null)
                                                selectable_exercises = qti.getBottom().getSelectableExercises();
                                        }

                                        if (selectable_exercises == null)
                                            continue;

                                        for (SelectableExercise selectable : selectable_exercises) {
                                            if (selectable == null || !selectable.getBtbid().equals(exercise_btbid))
                                                continue;

                                            for (Select select : selectable.getSelects()) {
                                                if (select.getBtbid().equals(item)) {
                                                    // Example: options with values ["", "a", "b"] and
                                                    // curPos 2 export selection "b". putExerciseSingle
                                                    // maps "b" back to position 2.
                                                    String selection = select.getOptions().get(curPos).getValue();
                                                    JSONObject jItem = new JSONObject();
                                                    jItem.put("item", item).put("selection", selection);
                                                    exercise_items.put(jItem);
                                                    found_select = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                jExercise.put("exercise_items", exercise_items);
            } catch (JSONException e) {
                Log.e("BOOKTAB", e.getMessage(), e);
            }
        }

        for (String exercise_btbid : exerciseOrder) {
            jExercisesState.put(sheets.get(exercise_btbid));
        }

        // QTI sheets follow the regular sheets in the array, each holding its single stored
        // exercise.
        JSONArray qtis = getQtis(unit);
        if (qtis != null) {
            for (int i = 0; i < qtis.length(); i++) {
                try {
                    jExercisesState.put(qtis.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return jExercisesState;
    }

    /**
     * Collects the unit's annotations from four stores in a fixed order: ink/arrows, shapes,
     * notes, then text areas. Each store's items are filtered by volume, unit btbid and virtual
     * class.
     */
    protected JSONArray getAnnotations(String virtualclassId, Unit unit)
    {
        JSONArray jAnnotations = new JSONArray();

        ArrayList<Tratto> trattos = mInkManager.getTrattiByUnit(virtualclassId, unit.getVolumeId(), unit.getBtbid() );

        for (Tratto t : trattos)
            jAnnotations.put(getAnnotationFromTratto(t));

        ArrayList<Shape> shapes = mShapeManager.getShapesByUnit(virtualclassId, unit.getVolumeId(), unit.getBtbid());
        for (Shape sh : shapes)
            jAnnotations.put(getAnnotationFromShape(sh));

        ArrayList<Postit> postits = mPostitManager.getPostitUnitMod(unit.getVolumeId(), unit.getBtbid(), virtualclassId);
        for (Postit postit : postits)
            jAnnotations.put(getAnnotationNote(postit));

        ArrayList <TextArea> textareas = mTextAreaManager.getTextAreas(unit.getVolumeId(), unit.getBtbid(), virtualclassId);
        for (TextArea ta : textareas)
            jAnnotations.put(getAnnotationTextArea(ta));

        return jAnnotations;
    }

    /**
     * Uses the Linker's own toJSON serialisation.
     */
    protected JSONObject getAnnotationLinker(Linker link) {

        JSONObject note = new JSONObject();
        Log.d("BOOKTAB", "Aggiungo annotation linker: " + link.getId());
        return (link.toJSON());
    }

    /**
     * Uses the TextArea's own toJSON serialisation.
     */
    protected JSONObject getAnnotationTextArea (TextArea textArea){

        JSONObject jTextArea = new JSONObject();
        Log.d("TextArea", "Aggiungo annotation textarea: " + textArea.getId());

        return (textArea.toJSON());
    }


    /**
     * Serialises a note with an integer "x,y" position, scaled=true and
     * is_between_two_pages=false. Concatenating with "" forces the text into a String, so a null
     * text is sent as "null".
     */
    protected JSONObject getAnnotationNote(Postit postit) {

        JSONObject note = new JSONObject();

        try {
            Log.d("BOOKTAB", "Aggiungo annotation note: " + postit.hash);
            note.put("id", postit.hash)
                    .put("ref", postit.refbtbid)
                    .put("annotation_type", "note")
                    .put("text", "" + postit.text)
                    .put("position", postit.x + "," + postit.y)
                    .put("scaled", true)
                    .put("is_between_two_pages", false);

        } catch (JSONException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        }
        return note;
    }

    /**
     * Parses the unit directly from its volume and unit id. If parsing fails, the whole unit JSON
     * is queued as a "full" waiting item keyed by entity, volume and btbid for activateUnit to
     * replay later. Returns true in both cases.
     */
    protected boolean putUnit(String virtualclassId, String volumeId, String unitId, String unitBtbid, String uuidEntity, JSONObject unit) {
        UnitParser up = new UnitParser(mApplication, volumeId, unitId, true, null);
        Unit u = up.getUnit();
        if (u == null) {
            Log.e("BOOKTAB", "Unit nulla, accodo in waiting mancante " + unitBtbid);
            mStateWaitingManager.queue(uuidEntity, volumeId, unitBtbid, "full", unit.toString(), virtualclassId);
            return true;
        }

        return putUnit(virtualclassId, u, unit);

    }

    /**
     * Applies each unit of a snapshot in order. Unresolved units end up in the waiting queue
     * instead of stopping the loop, and the per-unit results are not used.
     */
    protected boolean putUnits(String virtualclassId, String uuidEntity, JSONArray units) {

        for (int i = 0; i < units.length(); i++) {
            JSONObject unit = units.optJSONObject(i);
            putUnit(virtualclassId, uuidEntity, unit);
        }

        return true;
    }

    /**
     * Resolves the server's book and btbid to a local unit id through mVolumeUnitBtbidMap, so
     * prepareUnitBtbid must have run first. A missing volume or unit queues the JSON as a "full"
     * waiting item and returns true. A resolved unit is delegated and then false is returned.
     * Missing book or btbid keys are logged and also return false.
     */
    protected boolean putUnit(String virtualclassId, String uuidEntity, JSONObject unit) {


        try {

            String volumeId = unit.getString("book");
            String unitBtbid =  unit.getString("btbid");

            HashMap<String, String> btbidUnitMap = mVolumeUnitBtbidMap.get(volumeId);

            if (btbidUnitMap == null) {
                Log.e("BOOKTAB", "Ho un'associazione con il volume " + volumeId + " mancante");
                mStateWaitingManager.queue(uuidEntity, volumeId, unitBtbid, "full", unit.toString(), virtualclassId);
                return true; // esce su volume mancante
            }

            String unitId = btbidUnitMap.get(unitBtbid);

            if (unitId == null) {
                Log.e("BOOKTAB", "Unit non trovata, accodo in waiting mancante " + unitBtbid);
                mStateWaitingManager.queue(uuidEntity, volumeId, unitBtbid, "full", unit.toString(), virtualclassId);
                return true;
            }

            putUnit(virtualclassId, volumeId, unitId, unitBtbid, uuidEntity, unit);


        } catch (JSONException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        }

        return false;
    }

    /**
     * Applies bookmarks, annotations, exercises and toggles in that order. All four arrays are
     * required. A missing one throws JSONException, which stops the remaining steps and leaves the
     * earlier ones already applied. Always returns true.
     */
    protected boolean putUnit(String virtualclassId, Unit unit, JSONObject unitState) {

        try {

            Log.d("BOOKTAB", " >>> Bookmark ");
            putBookmarks(virtualclassId, unit, unitState.getJSONArray("bookmarks"));

            Log.d("BOOKTAB", " >>> annotations ");
            putAnnotations(virtualclassId, unit, unitState.getJSONArray("annotations"));

            Log.d("BOOKTAB", " >>> exercises ");
            putExercises(unit, unitState.getJSONArray("exercises_state"));

            Log.d("BOOKTAB", " >>> toggles ");
            putToggles(unit, unitState.getJSONArray("toggles"));

        } catch (JSONException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        }

        return true;
    }

    /**
     * A sheet counts as QTI when its first exercise has exercise_type "hottext". An empty
     * exercises array gives false, so it is stored as a regular sheet. The exercises key must be
     * present.
     */
    private boolean isQtiExercise(JSONObject exercisesState) {
        // controllo se questo state di exercises è di tipo qti
        JSONArray exercises = exercisesState.optJSONArray("exercises");
        return (exercises.length() > 0 && exercises.optJSONObject(0).optString("exercise_type").equals("hottext"));
    }

    /**
     * Applies one incremental patch of the form {id, op, class, payload} to local stores,
     * branching on class and then op. When id is empty the id is taken from the payload, either
     * the payload string itself or payload.id. Example:
     * {"op":"delete","class":"annotation","payload":{"id":"a1"}} deletes item "a1". Unknown
     * classes or ops do nothing.
     */
    protected void restorePatch(String virtualclassId, String volumeId, String unitBtbid, String uuidEntity, JSONObject patch) throws JSONException {

        String idpatch = "";
        idpatch = patch.optString("id", "");
        if ("".equals(idpatch) && patch.has("payload")) {
            Object oPayload = patch.get("payload");
            if (oPayload instanceof String)
                idpatch = (String) oPayload;
            else if (oPayload instanceof JSONObject) {
                JSONObject jPayload = (JSONObject) oPayload;
                idpatch = jPayload.optString("id", "");
            }
        }

        String op = patch.optString("op");
        String clazz = patch.optString("class");

        if (clazz.equals("annotation")) {

            // Create and update are handled the same way, because putAnnotation replaces any
            // existing item with the same id.
            if (op.equals("create") || op.equals("update")) {
                JSONObject poi = patch.getJSONObject("payload");
                putAnnotation(virtualclassId, volumeId, unitBtbid, poi);
            } else if (op.equals("delete")) {
                // A delete without an id is rejected with JSONException and goes back to the
                // caller.
                if ("".equals(idpatch))
                    throw new JSONException("ID non valorizzato");

                // Which store owns the id is not known, so each store is tried in turn until one
                // reports a deletion: ink, shape, note, linker, then text area.
                if (!mInkManager.delete(idpatch)) {
                    if (!mShapeManager.delete(idpatch)) {
                        if (!mPostitManager.delete(idpatch)) {
                            if (!mLinkerManager.delete(idpatch)) {
                                mTextAreaManager.delete(idpatch);
                            }
                        }
                    }
                }

            }
        } else if (clazz.equals("toggle")) {

            // The payload is read before op is checked, so toggle patches need a payload even for
            // delete. The state boolean is stored as 1 or 0.
            JSONObject poi = patch.getJSONObject("payload");

            String toggle_id = poi.optString("toggle_id");
            int state = poi.optBoolean("state", false) ? 1: 0;

            if (op.equals("create") || op.equals("update")) {
                mBoxManager.create(volumeId, unitBtbid, toggle_id, state);
            } else if (op.equals("delete")) {
                if ("".equals(idpatch))
                    throw new JSONException("ID non valorizzato");
                mBoxManager.delete(volumeId, idpatch);
            }

        } else if (clazz.equals("bookmark")) {

            // The unit id is whatever follows the first ":" in the unit btbid, so "vol:u12" gives
            // "u12". Without a ":" indexOf returns -1 and the whole string is used.
            String unitId = unitBtbid.substring(unitBtbid.indexOf(":") + 1);
            UnitParser up = new UnitParser(mApplication, volumeId, unitId);
            Unit unit = up.getUnit();
            // A unit that cannot be parsed yet is not lost. The patch is queued as a "patch"
            // waiting item and replayed by activateUnit.
            if (unit == null) {
                Log.e("BOOKTAB", "Impossibile caricare bookmark per " + volumeId + " " + unitId + " " + unitBtbid);
                mStateWaitingManager.queue(uuidEntity, volumeId, unitBtbid, "patch", patch.toString(), virtualclassId);
                return;
            }

            String pageBtbid = "";
            // Create carries the page btbid in payload and delete carries it in id. Any other op
            // leaves it empty, so no page matches.
            if (op.equals("create"))
                pageBtbid = patch.getString("payload");
            else if (op.equals("delete"))
                pageBtbid = patch.getString("id");

            Log.d("BOOKTAB", " BOOKMARK cerco pagina " + pageBtbid);

            SparseArray<Page> pages = unit.getPages();
            String pos = "";
            int i = 0;
            // The page index is the position within the SparseArray, the same convention
            // putBookmarks uses, so creates and deletes refer to the same stored value.
            for (i = 0; i < pages.size(); i++) {
                Page p = pages.get(pages.keyAt(i));
                if (p.getBtbid().equals(pageBtbid)) {
                    pos = "" + i;
                    Log.d("BOOKTAB", "BOOKMARK pagina " + pageBtbid + " pos " + pos);
                    break;
                }
            }

            // A page btbid not found in the unit leaves pos empty and the patch is ignored.
            if (!"".equals(pos)) {
                try {
                    int pPos = Integer.parseInt(pos);
                    if (op.equals("create")) {
                        mBookmarkManager.create(virtualclassId, volumeId, unitId, pageBtbid, pPos);
                    } else if (op.equals("delete"))
                        mBookmarkManager.delete(virtualclassId, volumeId, unitId, pPos);
                } catch (NumberFormatException e) {
                }
            }

        } else if (clazz.equals("generic_notebook")) {
            // Create and update delete the note by payload id before recreating it, so an update
            // fully replaces the note.
            if (op.equals("create") || op.equals("update")) {

                JSONObject poi = patch.getJSONObject("payload");

                mNoteManager.delete(poi.optString("id"));
                putGenericNotebook(poi);
            } else if (op.equals("delete")) {
                mNoteManager.delete(idpatch);
            }
        } else if (clazz.equals("crop")) {

            // Every crop patch must name an id that resolves to a file inside the local image
            // folder. Otherwise it is rejected (missing id) or ignored (path outside the folder).
            if ("".equals(idpatch))
                throw new JSONException("ID non valorizzato");

            File dir = mApplication.getLocalImageDataPath();
            if (!isInsideFolder(dir, new File(dir, idpatch))) {
                Log.e("BOOKTAB", "Ricevuto patch crop con id non valido: " + idpatch);
                return;
            }
            if (op.equals("create")) {

                File targetFile = new File(dir, idpatch);
                JSONObject jEntity = patch.getJSONObject("payload");

                // Starts the download and registers the crop metadata once the file arrives.
                putCrop(jEntity, idpatch, targetFile);

            } else if (op.equals("delete")) {

                File targetFile = new File(dir, idpatch);
                // A delete for a crop whose file does not exist is only logged. Otherwise both the
                // crop row and the image file are removed.
                if (!targetFile.exists()) {
                    Log.e("BOOKTAB", "Ricevuto patch per cancellazione crop insesistente");
                } else {
                    mCropManager.delete(idpatch);
                    targetFile.delete();
                }
            }

        } else if (clazz.equals("unit")) {
            // Only delete is handled for units. The volume is looked up from UnitManager's btbid
            // map using the patch id. The unit's exercise preference files are then cleared,
            // followed by every manager's rows for the unit. Nothing happens if the unit cannot be
            // parsed.
            if (op.equals("delete")) {
                String unitId = idpatch.substring(idpatch.indexOf(":") + 1);

                UnitManager um = new UnitManager(mApplication);
                String volumeID = (String) um.getVolumesUnitsBtbid().get(idpatch);

                UnitParser upp = new UnitParser(mApplication, volumeID, unitId);
                Unit unit = upp.getUnit();
                if (unit == null)
                    return;

                // elimino preferences esercizi e qti
                SharedPreferences spSheet = mApplication.getSharedPreferences("SheetPrefs" + volumeID + "#" + unit.getUnitId(), android.content.Context.MODE_PRIVATE);
                spSheet.edit().clear().commit();
                SharedPreferences spQti = mApplication.getSharedPreferences("QtiPrefs#" + volumeID + "#" + unit.getUnitId(), android.content.Context.MODE_PRIVATE);
                spQti.edit().clear().commit();
                spSheet = mApplication.getSharedPreferences("SheetPrefs#new#" + volumeID + "#" + unit.getUnitId(), android.content.Context.MODE_PRIVATE);
                spSheet.edit().clear().commit();

                mInkManager.deleteByUnit(virtualclassId, volumeID, unitBtbid);
                mShapeManager.deleteByUnit(virtualclassId, volumeID, unitBtbid);
                mPostitManager.deleteByUnit(virtualclassId, volumeID, unitBtbid);
                mBoxManager.deleteByUnit(volumeID, unitBtbid);
                mLinkerManager.deleteByUnit(volumeID, unitBtbid, virtualclassId);
                mTextAreaManager.deleteByUnit(volumeID, unitBtbid, virtualclassId);
                mBookmarkManager.deleteByUnit(virtualclassId, volumeID, unit.getUnitId());

            }
        } else if (clazz.equals("exercise_state")) {

            // Same "prefix:unitId" split as for bookmarks. If the unit cannot be parsed, this
            // patch is logged and dropped rather than queued.
            String unitId = unitBtbid.substring(unitBtbid.indexOf(":") + 1);
            UnitParser up = new UnitParser(mApplication, volumeId, unitId);
            Unit unit = up.getUnit();
            if (unit == null) {
                Log.e("BOOKTAB", "Impossibile caricare exercise_state per <" + volumeId + "> <" + unitId + "> <" + unitBtbid + ">");
                return;
            }

            SharedPreferences spSheet = mApplication.getSharedPreferences("SheetPrefs#new#" + unit.getVolumeId() + "#" + unit.getUnitId(), android.content.Context.MODE_PRIVATE);
            SharedPreferences spQti = mApplication.getSharedPreferences("QtiPrefs#" + unit.getVolumeId() + "#" + unit.getUnitId(), android.content.Context.MODE_PRIVATE);


            if (op.equals("update") || op.equals("create")) {
                JSONObject sheetState = patch.getJSONObject("payload");

                // Only the keys carried by this payload are written, and nothing is cleared first.
                // Other exercises stored for the unit are kept, unlike putExercises, which clears
                // both files.
                if (isQtiExercise(sheetState)) {
                    SharedPreferences.Editor editorQti = spQti.edit();
                    putQTIExercise(unit, sheetState, editorQti);
                    editorQti.commit();
                } else {
                    SharedPreferences.Editor editorSheet = spSheet.edit();
                    putExercise(unit, sheetState, editorSheet);
                    editorSheet.commit();
                }

            }
        } else if (clazz.equals("map")) {

            // Maps created through a patch are stored with an empty virtual class id, and a map
            // delete only needs the map id.
            if (op.equals("create")) {
                JSONObject jMap = patch.getJSONObject("payload");
                putMap("", jMap);
            } else if (op.equals("delete")) {
                mMapManager.delete(idpatch);
            }
        } else if (clazz.equals("mapProps") || clazz.equals("node") || clazz.equals("edge")) {

            // For mapProps the patch id is the map id and the map is renamed when mapName is
            // non-empty. For node and edge patches the map id comes from the "map" field instead.
            if (clazz.equals("mapProps")) {

                JSONObject props = patch.getJSONObject("payload");
                String name = props.optString("mapName", "");
                if (!name.equals(""))
                    mMapManager.update(idpatch, name);
            } else {
                idpatch = patch.getString("map");
            }


            MapModel map = mMapManager.getMap(idpatch);

            if (map == null) {
                Log.w("BOOKTAB", "Impossibile trovare mappa: \"" + idpatch + "\"");
                return;
            }

            // accodo la patch nella coda della mappa
            File f = MapProvider.getQueueFile(map.getPath(mApplication));
            JSONArray array = MapProvider.getQueue(f);
            if (array == null)
                array = new JSONArray();
            array.put(patch);
            MapProvider.putQueue(array, f);

        } else if (clazz.equals("favourites_books")) {


            VolumeManager vm = new VolumeManager(mApplication);

            // Favourite patches must carry an isbn. Create stars the volume with "1" and delete
            // unstars it with "0".
            String isbn = patch.optString("isbn", "");

            if (isbn.equals(""))
            {
               Log.e("Ho una patch per favourites_books senza isbn");
               return;
            }

            if (op.equals("create")) {
                vm.setStarred(isbn, "1");
            } else if (op.equals("delete")) {
                vm.setStarred(isbn, "0");
            }



        }
    }

    /**
     * Replays the waiting items parked for this entity and unit in stored order. A "full" item
     * goes to the snapshot putUnit and a "patch" item goes to restorePatch. An item that fails is
     * logged. The whole queue for the entity and unit is then cleared, failed items included.
     * Always returns true.
     */
    protected boolean activateUnit(String virtualclassId, String uuidEntity, Unit unit) {

        ArrayList<WaitingItem> queue = mStateWaitingManager.getQueue(uuidEntity, unit.getVolumeId(), unit.getBtbid());

        for (WaitingItem item : queue) {

            try {

                JSONObject jItem = new JSONObject(item.getPayload());
                String type = item.getObjectType();

                if (type.equals("full")) {
                    putUnit(virtualclassId, unit, jItem);
                } else if (type.equals("patch")) {
                    restorePatch(virtualclassId, unit.getVolumeId(), unit.getBtbid(), uuidEntity, jItem);
                }
            } catch (JSONException e) {
                Log.e("BOOKTAB", e.getMessage());
            }
        }

        mStateWaitingManager.clearQueue(uuidEntity, unit.getVolumeId(), unit.getBtbid());

        return true;
    }

    /**
     * Same replay as above, but across virtual classes. Each item carries its own virtual class
     * id, which is passed both as the class and as the entity for restorePatch.
     */
    public boolean activateUnit(Unit unit) {

        ArrayList<WaitingItem> queue = mStateWaitingManager.getVirtualClassQueue(unit.getVolumeId(), unit.getBtbid());

        for (WaitingItem item : queue) {

            try {

                JSONObject jItem = new JSONObject(item.getPayload());
                String type = item.getObjectType();
                String virtualClass = item.getVirtual_class_id();

                if (type.equals("full")) {
                    putUnit(virtualClass, unit, jItem);
                } else if (type.equals("patch")) {
                    restorePatch(virtualClass, unit.getVolumeId(), unit.getBtbid(), virtualClass, jItem);
                }
            } catch (JSONException e) {
                Log.e("BOOKTAB", e.getMessage());
            }
        }

        mStateWaitingManager.clearVirtualClassQueue(unit.getVolumeId(), unit.getBtbid());

        return true;
    }

    /**
     * Replaces every local map. All maps are deleted first, then each map in the array is created.
     * A map that fails is logged and skipped.
     */
    protected void putMaps(String virtualclassId, JSONArray maps) {
        mMapManager.deleteAll();
        for (int i = 0; i < maps.length(); i++) {
            try {
                putMap(virtualclassId, maps.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requires id, isbn and content, while ref defaults to "". The database row is created using
     * the name loaded from the content. The raw content JSON is then written to the path the model
     * computes. Parse errors are caught and logged here.
     */
    protected void putMap(String virtualclassId, JSONObject jMap) throws JSONException {

        try {
            String uuid = jMap.getString("id");
            String isbn = jMap.getString("isbn");

            String ref = jMap.optString("ref", "");
            JSONObject jContent = jMap.getJSONObject("content");

            MapModel map = new MapModel();
            map.setMap_uuid(uuid);
            map.setVolume_id(isbn);
            map.setParent_btbid(ref);
            map.load(jContent);

            mMapManager.create(virtualclassId, isbn, "", "", "", uuid, ref, map.getName());

            File path = map.getPath(mApplication);
            MapProvider.saveMap(jContent.toString(), path.getAbsolutePath());

        } catch (JSONException e) {
            Log.e(e.getMessage());
        }

    }

    /**
     * Returns the ISBNs of the volumes that VolumeManager.getVolumes lists for these arguments, in
     * the order it returns them.
     */
    protected JSONArray getFavourites() {

        VolumeManager vm = new VolumeManager(mApplication);
        ArrayList<VolumeBase> volumes = vm.getVolumes(false, true, null, 0, 0, 0);

        JSONArray jVolumes = new JSONArray();
        for (VolumeBase vb : volumes) {
            jVolumes.put(vb.getIsbn());
        }

        return jVolumes;
    }

    /**
     * Serialises every stored map with getMap. Maps whose file is missing or unreadable give null
     * and are left out.
     */
    protected JSONArray getMaps() {
        MapManager mm = new MapManager(mApplication);
        ArrayList<MapModel> maps = mm.getMaps(null);
        JSONArray jMaps = new JSONArray();
        for (MapModel map : maps) {
            JSONObject jMap = getMap(map);
            if (jMap != null)
                jMaps.put(jMap);
        }
        return jMaps;
    }

    /**
     * Reloads the map content from its file and wraps it with the creation date, which is sent as
     * both created_at and updated_at in ISO 8601. Returns null when the file does not exist. A
     * JSON error after the wrapper is created returns the object filled so far.
     */
    protected JSONObject getMap(MapModel map) {

        JSONObject jMap = null;

        String date = DateUtils.SDF_ISO8601.format(new Date(map.getCreated_at()));

        try {
            File path = map.getPath(mApplication);
            Log.d("BOOKTAB", "CERCO MAPPA IN "+path);
            if (path.exists()) {
                JSONObject jMapLoaded = MapProvider.loadMap(path.getAbsolutePath());
                map.load(jMapLoaded);
                jMap = new JSONObject();
                jMap.put("created_at", date)
                        .put("updated_at", date)
                        .put("isbn", map.getVolume_id())
                        .put("id", map.getMap_uuid())
                        .put("ref", map.getParent_btbid() == null ? "" : map.getParent_btbid())
                        .put("content", map.getMap());
            }
            else
            {
                Log.w("BOOKTAB","Ho una mappa che non esiste su FS");
                return null;
            }
        } catch (FileNotFoundException e) {
            Log.e("BOOKTAB", "Mappa non trovata");
        } catch (JSONException e) {
            Log.e("BOOKTAB", "Creazione oggetto mappa", e);
        }

        return jMap;
    }

    /**
     * Syncs local crops with the server list in two passes. The first pass deletes local images
     * whose file name is not a crop id. The second downloads listed crops that are missing
     * locally. Example: local files a and b with server ids [b, c] delete a and download c. Every
     * array entry must be a JSON object.
     */
    public boolean putCrops(JSONArray crops) {
        File dir = mApplication.getLocalImageDataPath();

        // cancello guid non referenziati
        loadImageArray(dir);
        for (int i = 0; i < mImages.size(); i++) {
            int key = mImages.keyAt(i);

            String localImagePath = mImages.get(key);
            File f = new File(localImagePath);
            String guid = f.getName();
            boolean trovato = false;
            // The whole list is scanned for each local file, giving files × crops comparisons.
            for (int k = 0; k < crops.length(); k++) {

                String thisGuid = crops.optJSONObject(k).optString("id");
                if (guid.equals(thisGuid))
                    trovato = true;
            }

            if (!trovato)
            {
                mCropManager.delete(localImagePath);
                f.delete();
            }
        }

        // scarico i crop non presenti in locale
        for (int i = 0; i < crops.length(); i++) {
            JSONObject jEntity = crops.optJSONObject(i);

            String guid = jEntity.optString("id");
            Log.d("BOOKTAB","Cerco crop "+guid);
            // try to find file
            File targetFile = new File(dir, guid);
            // A crop id that resolves outside the image folder is logged and skipped, and the
            // other crops are still processed.
            if (!isInsideFolder(dir, targetFile))
            {
                Log.e("BOOKTAB", "Crop con id non valido: " + guid);
                continue;
            }
            if (!targetFile.exists())
            {
                // scarico il file
                putCrop(jEntity, guid, targetFile);
            }


        }
        return true;
    }

    /**
     * Downloads a crop image and records its metadata. A cloud login is started first when more
     * than 60000 ms have passed since the last one. With the last login at 0 and the time now at
     * 61000, it logs in. At 30000 it does not. The login is asynchronous, and the download is
     * requested right after without waiting for it.
     */
    protected void putCrop(final JSONObject crop, final String guid, File outFile) {

        Log.d("BOOKTAB", "Downaload crop "+guid);

        Date now = new Date();

        // login se ultimo tempo supera 60 sec
        boolean doLogin = (now.getTime() - mLastCloudLoginTime > 60000);

        if (doLogin) {
            Log.d("BOOKTAB", "Effettuo nuovo login");
            mCloudProvider.doLogin(null, new OnLoginListener() {
                @Override
                public void onLogin(boolean newUser) {
                    mLastCloudLoginTime = (new Date()).getTime();
                }

                @Override
                public void onLoginError(int status,  String msg) { }

                @Override
                public void onLoginSuccess(JSONObject state) { }
            });
        }

        mCloudProvider.getResource(new FileResponse(outFile) {

            @Override
            public void done(File file) {

                // inJustDecodeBounds reads only the image header, giving width and height without
                // loading the pixels.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                int imageHeight = options.outHeight;
                int imageWidth = options.outWidth;

                JSONObject meta = crop.optJSONObject("meta");

                // Missing metadata is stored as an empty string. ref from the crop JSON is used as
                // the volume id of the crop row.
                String json_meta = meta == null ? "" : meta.toString();
                String guid = crop.optString("id");
                String volumeId = crop.optString("ref");
                if (guid != null && volumeId != null)
                    mCropManager.create(guid, volumeId, imageHeight, imageWidth, json_meta);
            }
        }, guid);
    }

    /**
     * Downloads a link resource into outFile using the same 60-second login rule as putCrop.
     * Nothing is recorded when the download completes.
     */
    public void putResource(final String resourceId, File outFile) {

        Log.d("BOOKTAB", "[LINKER] Downaload resource " + resourceId);

        Date now = new Date();

        // login se ultimo tempo supera 60 sec
        boolean doLogin = (now.getTime() - mLastCloudLoginTime > 60000);

        if (doLogin) {
            Log.d("BOOKTAB", "Effettuo nuovo login");
            mCloudProvider.doLogin(null, new OnLoginListener() {
                @Override
                public void onLogin(boolean newUser) {
                    mLastCloudLoginTime = (new Date()).getTime();
                }

                @Override
                public void onLoginError(int status,  String msg) { }

                @Override
                public void onLoginSuccess(JSONObject state) { }
            });
        }

        mCloudProvider.getResource(new FileResponse(outFile) {

            @Override
            public void done(File file) {
            }
        }, resourceId);
    }


    /**
     * Replaces all generic notebooks. Everything is deleted first, then each entry is created, and
     * a failing entry is logged and skipped.
     */
    protected void putGenericNotebooks(JSONArray notebooks) {

        mNoteManager.deleteAll();

        for (int i = 0; i < notebooks.length(); i++) {
            try {
                putGenericNotebook(notebooks.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * id, title and content are required and their absence is thrown to the caller. The timestamps
     * are optional ISO 8601 strings. If parsing stops at updated_at, created_at keeps its parsed
     * value and updated_at keeps the current time.
     */
    protected void putGenericNotebook(JSONObject notebook) throws JSONException {

        String id = notebook.getString("id");
        String title = notebook.getString("title");
        String text = notebook.getString("content");

        Date dCreatedAt = new Date();
        Date dUpdateAt = new Date();
        try {
            String createdAt = notebook.getString("created_at");
            dCreatedAt = DateUtils.SDF_ISO8601.parse(createdAt);
            String lastModifiedAt = notebook.getString("updated_at");
            dUpdateAt = DateUtils.SDF_ISO8601.parse(lastModifiedAt);
        } catch (IndexOutOfBoundsException | ParseException | JSONException e) {
        }

        mNoteManager.create(id, title, text, dCreatedAt.getTime(), dUpdateAt.getTime());

    }

    /**
     * Builds the outgoing patch list for a virtual class in two parts. First, each queued unit
     * missing from sinceInfo's units gets a "create" patch of class "unit" with empty arrays. Then
     * every queued change becomes a patch with id, op, class, optional unit fields and a
     * class-specific payload. Items of volumes not present locally are skipped. Items whose source
     * object has vanished are dropped with continue.
     */
    public JSONArray patchState(String virtualClassId, JSONObject sinceInfo) throws JSONException {

        ArrayList<String> virtualClassBtbid = mStateQueueManager.getVolumeUnits(virtualClassId);

        JSONArray patch = new JSONArray();

        // Appendo una patch di creazione per le unit non ancora presenti tra quelle ricevute

        JSONArray jUnits = sinceInfo.getJSONArray("units");
        VolumeManager vm = new VolumeManager(mApplication);

        for (String ids : virtualClassBtbid) {

            if (ids == null)
                continue;

            // Each entry must have the form "btbid;isbn". Fewer parts throw
            // ArrayIndexOutOfBoundsException.
            String _ids[] = ids.split(";");
            String ubtbid = _ids[0];
            String visbn = _ids[1];

            Log.d("BOOKTAB", "XYXYXY ubtbid: " + ubtbid + " visbn: " + visbn);

            VolumeBase vbase = vm.getVolume(visbn);

            if (vbase == null) // salto il dato
                continue;

            boolean trovato = false;
            for (int k = 0; k < jUnits.length(); k++) {
                JSONObject jUnit = jUnits.getJSONObject(k);
                String elemBtbId = jUnit.optString("btbid", "");
                String elemisbn = jUnit.optString("book", "");

                // A unit counts as already known only when both btbid and book match one of the
                // units the server sent.
                if (elemBtbId.equals(ubtbid) && elemisbn.equals(visbn)) {
                    trovato = true;
                    break;
                }
            }

            if (!trovato) {
                JSONArray annotationArray = new JSONArray();
                JSONArray bookmarkArray = new JSONArray();
                JSONArray exerciseArray = new JSONArray();
                JSONArray togglerArray = new JSONArray();

                JSONObject jPayload = new JSONObject();
                jPayload.put("btbid", ubtbid)
                        .put("book", visbn)
                        .put("annotations", annotationArray)
                        .put("bookmarks", bookmarkArray)
                        .put("exercises_state", exerciseArray)
                        .put("toggles", togglerArray);

                JSONObject jPatch = new JSONObject();
                jPatch.put("id", ubtbid)
                        .put("op", "create")
                        .put("class", "unit")
                        .put("unit", ubtbid)
                        .put("payload", jPayload);

                // isbn is added only for volumes whose btbids are not unique, so the server can
                // tell which volume the unit btbid belongs to.
                if (vbase instanceof Volume) {
                    Volume volume = (Volume) vbase;

                    // aggiungo campo isbn solo nel caso di avolumi con btbid non univoci
                    if (!volume.isUniqueBtbid()) {
                        Log.d("BOOKTAB", "NON E' BTBID UNIVOCO");
                        jPatch.put("isbn", visbn);
                    }
                }

                patch.put(jPatch);
            }
        }

        // prendo tutti gli elementi sulle unit da mettere in sync dalla tabella di syncState
        ArrayList<QueueItem> queue = mStateQueueManager.getQueue(virtualClassId);

        // appendo delta in base al syncState
        for (QueueItem item : queue) {

            VolumeBase vbase = vm.getVolume(item.getVolumeId());

            if (vbase == null) // salto il dato
                continue;

            JSONObject jPatch = new JSONObject();

            String uuid = item.getObjectUUID();
            String op = item.getOperation();
            String etype = item.getClazz();

            jPatch.put("id", uuid)
                    .put("op", op)
                    .put("class", etype);

            String ubtbid = item.getUnitBTBID();
            if (ubtbid != null && !ubtbid.equals("")) {
                String volumeId = item.getVolumeId();

                if (vbase instanceof Volume) {
                    Volume volume = (Volume) vbase;

                    // aggiungo campo isbn solo nel caso di avolumi con btbid non univoci
                    if (!volume.isUniqueBtbid()) {
                        Log.d("BOOKTAB", "NON E' BTBID UNIVOCO");
                        jPatch.put("isbn", volumeId);
                    }
                }
                jPatch.put("unit", ubtbid);
            }

            // getQplus_ref must be non-null, with an empty string meaning no reference. The same
            // holds for getNote_uuid below.
            if (!item.getQplus_ref().equals("")) {
                jPatch.put("ref", item.getQplus_ref());
            }

            boolean zanichelli_item = false;
            // A non-empty note uuid marks an item that belongs to a schoolbook note. Ink and shape
            // payloads are then read from the note-item manager instead of the regular stores.
            if (!item.getNote_uuid().equals("")) {
                Log.d("BOOKTAB", "Patch item zanichelli_schoolbook");
                jPatch.put("zanichelli_schoolbook", item.getNote_uuid());
                zanichelli_item = true;
            }

            if (item.getClazz().equals("unit") && op.equals("delete") && vbase instanceof Volume) {

                Volume volume = (Volume) vbase;

                // aggiungo campo isbn solo nel caso di avolumi con btbid non univoci
                if (!volume.isUniqueBtbid()) {
                    Log.d("BOOKTAB", "NON E' BTBID UNIVOCO");
                    jPatch.put("isbn", item.getVolumeId());
                }
            }

            if (item.getClazz().equals("annotation")) {

                if (op.equals("create") || op.equals("update")) {
                    String poipayload = item.getPayload();

                    // For annotation items the queued payload holds the annotation kind, not JSON.
                    // The current object is loaded by uuid at send time, so the latest local
                    // version is sent.
                    if (poipayload.equals("ink")) {

                        Tratto tratto;
                        if (zanichelli_item)
                        {
                            NoteItemDrawable item_zt = (NoteItemDrawable) mQuadernoPlusManager.getNoteItem(uuid);
                            if (item_zt == null)
                                continue;
                            tratto = item_zt.getOriginalValue();
                        }
                        else
                        {
                            tratto = mInkManager.getTratto(uuid);
                        }

                        jPatch.put("payload", getAnnotationFromTratto(tratto));
                    } else if (poipayload.equals("shape")) {
                        if (zanichelli_item)
                        {
                            NoteItemShape item_sn = (NoteItemShape) mQuadernoPlusManager.getNoteItem(uuid);
                            if (item_sn == null)
                                continue;
                            jPatch.put("payload", getNoteItemShapeAnnotation(item_sn.getPage_uuid(), item_sn));
                        }
                        else
                        {
                            Shape shape = mShapeManager.getShape(uuid);
                            jPatch.put("payload", getAnnotationFromShape(shape));
                        }

                    } else if (poipayload.equals("note")) {

                        Postit postit = mPostitManager.getPostit(uuid);
                        jPatch.put("payload", getAnnotationNote(postit));

                    } else if (poipayload.equals("text")) {

                        // Text and image annotations are read only from the note-item manager. A
                        // missing item skips the patch.
                        NoteItemText item_txt = (NoteItemText) mQuadernoPlusManager.getNoteItem(uuid);

                        if (item_txt == null)
                            continue;

                        JSONObject note_text = getNoteItemTextAnnotation (item_txt.getPage_uuid(), item_txt);
                        jPatch.put("payload", note_text);
                    }

                    else if (poipayload.equals("image")) {

                        NoteItemImage item_img = (NoteItemImage) mQuadernoPlusManager.getNoteItem(uuid);

                        if (item_img == null)
                            continue;

                        JSONObject note_image = getNoteItemImageAnnotation (item_img.getPage_uuid(), item_img);
                        jPatch.put("payload", note_image);
                    }
                }
            } else if (item.getClazz().equals("favourites_books")) {
                Log.d("TROVATA CHIAVE favourites_books , CREAZIONE PATCH isbn " + item.getVolumeId());
                jPatch.put("isbn", item.getVolumeId());
            } else if (item.getClazz().equals("bookmark")) {
                // A bookmark create sends the raw page btbid as the payload, and a delete sends
                // only id and op.
                if (op.equals("create")) {
                    jPatch.put("payload", item.getPayload());
                }
            } else if (item.getClazz().equals("toggle")) {

                // For toggle items the uuid is the toggle id and the payload is "1" or "0". Only
                // "1" becomes true.
                String state = item.getPayload();

                JSONObject toggle = new JSONObject();
                try {
                    toggle.put("toggle_id", uuid);
                    toggle.put("state", state.equals("1"));

                    jPatch.put("payload", toggle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (item.getClazz().equals("generic_notebook")) {

                // A notebook delete carries no payload. Create and update send the current note,
                // which may get a new UUID from getGenericNotebook.
                if (!op.equals("delete")) {

                    NoteManager.Note note = mNoteManager.getNote(uuid);
                    JSONObject jBook = getGenericNotebook(note);
                    jPatch.put("payload", jBook);
                }
            } else if (item.getClazz().equals("crop")) {
                // Only creates send crop metadata. If the file is gone the item is skipped
                // entirely, so no patch is emitted for it.
                if (op.equals("create")) {
                    File dir = mApplication.getLocalImageDataPath();
                    File f = new File(dir, uuid);
                    if (!f.exists())
                    {
                        Log.d("Trovato un CROP ma file non esiste");
                        continue;
                    }
                    JSONObject jCrop = getCrop(f);
                    jPatch.put("payload", jCrop);
                }
            } else if (item.getClazz().equals("exercise_state")) {

                // l'ID deve essere incluso nelle informazioni dell'esercizio (SheetPrefs)
                JSONObject jState = new JSONObject(item.getPayload());
                String sheetId = jState.optString("sheet_id", "");
                if (!sheetId.equals(""))
                    jPatch.put("id", sheetId);
                jPatch.put("payload", jState);
            } else if (item.getClazz().equals("zanichelli_schoolbook")) {
                // A create is rebuilt from the stored notebook with empty pages and annotations,
                // and a missing notebook skips the item. An update forwards the queued JSON as it
                // is.
                if (op.equals("create")) {
                    QuadernoPlus quaderno = mQuadernoPlusManager.getNote(uuid);
                    if (quaderno == null) {
                        Log.d("BOOKTAB", "Ho in coda una create per un quaderno che non esiste: " + uuid);
                        continue;
                    }

                    String created = DateUtils.SDF_ISO8601.format(new Date(quaderno.created));
                    String updated = DateUtils.SDF_ISO8601.format(new Date(quaderno.updated));

                    JSONObject nookbook = new JSONObject();
                    nookbook.put("id", uuid)
                            .put("title", quaderno.title)
                            .put("isbn", quaderno.volume_id)
                            .put("created_at", created)
                            .put("updated_at", updated)
                            .put("ref", item.getQplus_ref())
                            .put("pages", new JSONArray())
                            .put("annotations", new JSONArray());
                    jPatch.put("payload", nookbook);

                } else if (op.equals("update")) {
                    JSONObject jState = new JSONObject(item.getPayload());
                    jPatch.put("payload", jState);
                }
            } else if (item.getClazz().equals("page")) {

                Log.d("BOOKTAB", "zanichelli_schoolbook : " + item.getNote_uuid());


                if (op.equals("create")) {
                    JSONObject jState = new JSONObject(item.getPayload());
                    jPatch.put("payload", jState);
                }
            } else if (item.getClazz().equals("map")) {
                // A map create sends the queued content, not the file. created_at is used for both
                // timestamps. unit is filled only when the map has a non-empty parent ref.
                if (op.equals("create")) {
                    JSONObject jMap = new JSONObject();
                    MapModel map = mMapManager.getMap(item.getObjectUUID());
                    if (map == null)
                        continue;

                    String created = DateUtils.SDF_ISO8601.format(new Date(map.getCreated_at()));
                    String updated = DateUtils.SDF_ISO8601.format(new Date(map.getCreated_at()));
                    String _ref = map.getParent_btbid();
                    String unit_id = "";
                    if (_ref == null)
                        _ref = "";
                    else if (!_ref.equals(""))
                        unit_id = item.getUnitBTBID();

                    jMap.put("created_at", created)
                            .put("updated_at", updated)
                            .put("isbn", item.getVolumeId())
                            .put("id", item.getObjectUUID())
                            .put("ref", _ref)
                            .put("unit", unit_id)

                            .put("content", new JSONObject(item.getPayload()));

                    jPatch.put("payload", jMap);
                }
            } else if (item.getClazz().equals("mapProps")) {

                jPatch.put("payload", new JSONObject(item.getPayload()));

            } else if (item.getClazz().equals("node") || item.getClazz().equals("edge")) {

                // For node and edge items the queue uuid is the map id and the patch id becomes
                // the node's or edge's own id. Deletes carry no payload.
                JSONObject _jNode = new JSONObject(item.getPayload());
                String _id = _jNode.optString("id");

                jPatch.put("map", uuid)
                        .put("id", _id);

                if (op.equals("create") || op.equals("update"))
                    jPatch.put("payload", _jNode);

            }

            patch.put(jPatch);
            // toString(3) only indents the JSON for the log, and the array stores the object
            // itself.
            Log.d("BOOKTAB", jPatch.toString(3));
        }

        return patch;
    }

    /**
     * Drawable note items keep their original Tratto, so they serialise exactly like regular ink.
     */
    protected JSONObject getNoteItemDrawableAnnotation (String page_uuid, NoteItemDrawable item_drw) {
        return getAnnotationFromTratto(item_drw.getOriginalValue());
    }

    /**
     * Builds a temporary Shape from the note item's geometry, using the page uuid as ref, and
     * reuses getAnnotationFromShape. "degree" in the original JSON is read as degrees and sent
     * converted to radians. "type" defaults to 0 (rect).
     */
    protected JSONObject getNoteItemShapeAnnotation (String page_uuid, NoteItemShape item_shape) {

        JSONObject jSource = item_shape.getOriginalValue();
        Shape shape = new Shape();

        shape.setUUID(item_shape.getUUID());
        shape.setBTBID(page_uuid);

        shape.setY(item_shape.getY());
        shape.setW (item_shape.getW());
        shape.setH (item_shape.getH());
        shape.setX (item_shape.getX());
        shape.setY (item_shape.getY());

        shape.setRotation (jSource.optInt("degree", 0)) ;
        shape.setType (jSource.optInt("type", 0)); // 0 rect - 1 oval

        return this.getAnnotationFromShape(shape);
    }

    /**
     * Converts a note text item to a "text" annotation. Legacy HTML font size attributes are
     * rewritten as CSS pixel sizes. The HTML is then Base64-encoded with Base64.DEFAULT, which
     * adds line breaks, using the platform default charset. The frame is sent as "x,y,w,h".
     */
    protected JSONObject getNoteItemTextAnnotation (String page_uuid, NoteItemText item_text) {

        JSONObject jText = new JSONObject();

        try {
            String content = item_text.getOriginalValue();

            // correggo font size
            for (int k = 1; k<8; k++)
            {
                Log.d("BOOKTAB","Sostituisco font size per "+k);
                // Size k maps to 14 + 2k − 2 = 12 + 2k px, so size="1" gives 14px and size="7"
                // gives 26px. Only the exact quoted values 1 to 7 are matched.
                content = content.replaceAll("size=\"" + k + "\"", "style=\"font-size: " + (14 + k * 2 - 2) + "px\"");
            }

            Log.d("BOOKTAB","Content:\n"+content);

            String escapedContent = new String(Base64.encode(content.getBytes(), Base64.DEFAULT));

            jText.put("id", item_text.getUUID())
                 .put("ref", page_uuid)
                 .put("annotation_type", "text")
                 .put("content", escapedContent)
                 .put("frame", item_text.getX() + "," + item_text.getY() + "," + item_text.getW() + "," + item_text.getH())
                 .put("is_between_two_pages", false);

        } catch (JSONException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        }

        return jText;
    }

    /**
     * image_id carries the item's stored value, and the frame is sent as "x,y,w,h".
     */
    protected JSONObject getNoteItemImageAnnotation (String page_uuid, NoteItemImage item_img) {

        JSONObject jImg = new JSONObject();

        try {
            jImg.put("id", item_img.getUUID())
                .put("ref", page_uuid)
                .put("annotation_type", "image")
                .put("image_id", item_img.getValue())
                .put("frame", item_img.getX() + "," + item_img.getY() + "," + item_img.getW() + "," + item_img.getH());

        } catch (JSONException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        }

        return jImg;
    }

    /**
     * Serialises every note the note manager returns, in that order.
     */
    protected JSONArray getGenericNotebooks() {
        JSONArray notes = new JSONArray();
        ArrayList<NoteManager.Note> arr_notes = mNoteManager.getNotes();
        for (NoteManager.Note note : arr_notes) {
            notes.put(getGenericNotebook(note));
        }
        return notes;
    }

    /**
     * A note without a UUID gets a random one. It is persisted before serialising, so later syncs
     * send the same id. Both timestamps are formatted as ISO 8601.
     */
    protected JSONObject getGenericNotebook(NoteManager.Note note) {
        JSONObject book = new JSONObject();
        try {
            if (note.uuid == null || "".equals(note.uuid))
            {
                UUID u = UUID.randomUUID();
                mNoteManager.updateUUID(note._id, u.toString());
                note.uuid = u.toString();
            }

            String created = DateUtils.SDF_ISO8601.format(new Date(note.created));
            String updated = DateUtils.SDF_ISO8601.format(new Date(note.updated));
            String content = note.text;

            book.put("id", note.uuid)
                    .put("title", note.title)
                    .put("content", content)
                    .put("created_at", created)
                    .put("updated_at", updated);

        } catch (JSONException e) {
            Log.e("BOOKTAB", "Creazione note: " + e.getMessage());
        }
        return book;
    }

    /**
     * Reloads the image listing and returns crop JSON for files modified at or after since, in
     * epoch milliseconds. Files without a crop row give null and are left out.
     */
    protected JSONArray getCrops(long since) {

        File folder = mApplication.getLocalImageDataPath();
        loadImageArray(folder);

        JSONArray jCrops = new JSONArray();

        for (int i = 0; i < mImages.size(); i++) {
            int key = mImages.keyAt(i);
            String path = mImages.get(key);
            File f = new File(path);
            if (f.exists()) {
                if (f.lastModified() >= since) {
                    JSONObject jCrop = getCrop(f);
                    if (jCrop != null)
                        jCrops.put(jCrop);
                }
            }
        }

        return jCrops;
    }

    /**
     * Builds crop JSON from the file and its database row. The mime type comes from a bounds-only
     * decode and is null for files that are not decodable images. Returns null when no crop row
     * exists. An error is logged, and the object filled so far is returned.
     */
    protected JSONObject getCrop(File f) {

        JSONObject jCrop = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), options);
            String contentType = options.outMimeType;

            Crop crop = mCropManager.getCrop(f.getName());
            if (crop != null) {
                jCrop = new JSONObject();

                String created = DateUtils.SDF_ISO8601.format(new Date(f.lastModified()));

                jCrop.put("id", f.getName())
                        .put("ref", crop.getVolumeId())
                        .put("mime_type", contentType)
                        .put("size", f.length())
                        .put("created_at", created);

                String meta = crop.getMetatag();
                // Stored metadata is re-parsed so it is sent as a JSON object rather than a
                // string.
                if (meta != null && !"".equals(meta))
                {
                    jCrop.put("meta", new JSONObject(meta));
                }
            }
        } catch (Exception e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        }

        return jCrop;
    }

    /**
     * Tells whether file lies strictly below folder after canonicalisation, which resolves ".."
     * and symbolic links. With folder /data/img, /data/img/abc gives true, /data/img/../x (that is
     * /data/x) gives false, and the folder itself gives false. A null folder means the current
     * directory. An I/O error gives false.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            File base = folder == null ? new File("") : folder;
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Adding the separator keeps a sibling such as /data/img2/x from matching the prefix
            // /data/img.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix) && filePath.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Puts every visible regular file of the folder into mImages under positions 0, 1, 2 and so
     * on. Subdirectories and names starting with "." are skipped. Nothing happens if the path is
     * not a directory.
     */
    protected void loadImageArray(File folder) {
        if (folder.isDirectory()) {
            int position = 0;

            File[] entries = folder.listFiles();
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].isFile() && !entries[i].getName().startsWith(".")) {
                    mImages.put(position++, entries[i].getAbsolutePath());
                }
            }	// end of loop over all entries
        }
    }


    /**
     * Replaces the unit's toggles. All existing ones are deleted, then one is created per entry,
     * with state stored as 1 or 0 and defaulting to false. Each entry must be a JSON object.
     */
    private boolean putToggles(Unit unit, JSONArray toggles) {

        mBoxManager.deleteByUnit(unit.getVolumeId(), unit.getBtbid());

        for (int i = 0; i < toggles.length(); i++) {

            JSONObject jToggle = toggles.optJSONObject(i);
            String toggle_id = jToggle.optString("toggle_id");
            boolean state = jToggle.optBoolean("state", false);
            mBoxManager.create(unit.getVolumeId(), unit.getBtbid(), toggle_id, state ? 1:0);
        }

        return true;
    }

    /**
     * Rewrites both per-unit exercise files from a snapshot. SharedPreferences applies clear
     * before the puts at commit, whatever the call order, so exercises absent from the snapshot
     * are removed. Sheets go to SheetPrefs#new# and QTI exercises to QtiPrefs.
     */
    private boolean putExercises(Unit unit, JSONArray exercises) {
        SharedPreferences sheetNew = mApplication.getSharedPreferences("SheetPrefs#new#" + unit.getVolumeId() + "#" + unit.getUnitId(), android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editorSheet = sheetNew.edit();
        editorSheet.clear();

        SharedPreferences qtiprefs = mApplication.getSharedPreferences("QtiPrefs#" + unit.getVolumeId() + "#" + unit.getUnitId(), android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editorQti = qtiprefs.edit();
        editorQti.clear();

        for (int i = 0; i < exercises.length(); i++) {

            JSONObject exercisesState = exercises.optJSONObject(i);

            if (isQtiExercise(exercisesState)) {
                putQTIExercise(unit, exercisesState, editorQti);
            } else {
                putExercise(unit, exercisesState, editorSheet);
            }

        }

        editorSheet.commit();
        editorQti.commit();

        return true;
    }

    /**
     * Stores each QTI exercise's full JSON under its exercise_id and the sheet status under
     * "<exercise_id>_status". This is the layout getQtis reads back. A missing status is stored as
     * "".
     */
    private void putQTIExercise(Unit unit, JSONObject exercisesState, SharedPreferences.Editor editor) {
        JSONArray exercises = exercisesState.optJSONArray("exercises");
        String status = exercisesState.optString("status"); // recupero subito lo stato generico
        for (int k = 0; k < exercises.length(); k++) {
            JSONObject exercise = exercises.optJSONObject(k);
            String exercise_id = exercise.optString("exercise_id");
            // carico lo stato JSON con tutte le preferenze necessarie per eseguire il QTI
            editor.putString(exercise_id, exercise.toString());

            Log.d("BOOKTAB", "QtiExercise StateManager putQTIExercise: " + status);

            editor.putString(exercise_id + "_status", status);
        }
    }

    /**
     * Stores every exercise of the sheet, passing the sheet-level status to each one. A missing
     * status becomes "".
     */
    private void putExercise(Unit unit, JSONObject exercisesState, SharedPreferences.Editor editorSheet) {
        JSONArray exercises = exercisesState.optJSONArray("exercises");

        for (int k = 0; k < exercises.length(); k++) {
            JSONObject exercise = exercises.optJSONObject(k);
            putExerciseSingle(unit, exercise, exercisesState.optString("status", ""), editorSheet);
        }

    }

    /**
     * Writes one exercise into the sheet editor using the layout getExercises reads. The status
     * entry is keyed by the exercise btbid, and each answer is keyed by its item btbid. The
     * exercise type selects how items are converted. An unknown type stores only the status.
     */
    private void putExerciseSingle(Unit unit, JSONObject exercise_struct, String status, SharedPreferences.Editor editorSheet) {

        SparseArray<Page> pages;
        SelectableExercise selectable_found = null;

        SparseArray<LinkTarget> target;

        String exercise_btbid = exercise_struct.optString("exercise_id");
        String type = exercise_struct.optString("exercise_type"); // hidden, input, tick, select, drag

        // salvo lo stato in generale dell'esercizio
        String val = "{"
                + "\"exercise_btbid\":\"" + exercise_btbid + "\","
                + "\"type\": \"" + "exercise_status" + "\", "
                + "\"status\": \"" + status + "\""
                + "}";
        // The status entry is built by string concatenation, so the btbid and status are inserted
        // into the JSON without escaping.
        editorSheet.putString(exercise_btbid, val);

        if (type.equals("hidden")) {

            JSONArray exercise_items = exercise_struct.optJSONArray("exercise_items");
            for (int k1 = 0; k1 < exercise_items.length(); k1++) {
                try {
                    JSONObject exercise_item = exercise_items.optJSONObject(k1);
                    JSONObject item_btbid = new JSONObject();

                    String item = exercise_item.optString("item");
                    // A missing hidden flag defaults to true, which stores visible=false.
                    boolean isHidden = exercise_item.optBoolean("hidden", true);

                    item_btbid.put("exercise_btbid", exercise_btbid).put("type", "hidden").put("visible", !isHidden);
                    Log.d("BOOKTAB", "Ripristino hidden: " + item_btbid.toString());
                    editorSheet.putString(item, item_btbid.toString());
                } catch (JSONException e) {
                    Log.e("BOOKTAB", e.getMessage(), e);
                }
            }
        } else if (type.equals("input")) {

            JSONArray exercise_items = exercise_struct.optJSONArray("exercise_items");
            for (int k1 = 0; k1 < exercise_items.length(); k1++) {

                try {
                    JSONObject exercise_item = exercise_items.optJSONObject(k1);
                    Log.d("LETTO ITEM = " + exercise_item.toString());
                    JSONObject item_btbid = new JSONObject();

                    String item = exercise_item.optString("item");
                    // A missing text is stored as "VUOTO", and input answers are always stored
                    // with black colour.
                    String text = exercise_item.optString("text", "VUOTO");
                    Log.d("LETTO TEXTO = " + text);
                    item_btbid.put("exercise_btbid", exercise_btbid)
                            .put("type", "input")
                            .put("text", text)
                            .put("color", Color.BLACK);

                    Log.d("BOOKTAB", "XXXX INPUT " + item + " = " + item_btbid.toString());

                    editorSheet.putString(item, item_btbid.toString());

                } catch (JSONException e) {
                    Log.e("BOOKTAB", e.getMessage(), e);
                }
            }
        } else if (type.equals("tick")) {

            Log.d("BOOKTAB", "ripristino esercizio tick");

            JSONArray exercise_items = exercise_struct.optJSONArray("exercise_items");
            for (int k1 = 0; k1 < exercise_items.length(); k1++) {
                try {
                    JSONObject exercise_item = exercise_items.optJSONObject(k1);
                    JSONObject item_btbid = new JSONObject();

                    String item = exercise_item.optString("item");
                    boolean checked = exercise_item.optBoolean("checked", false);

                    Log.d("BOOKTAB", "Tick " + item + " checked " + checked);


                    item_btbid.put("exercise_btbid", exercise_btbid)
                            .put("type", "tick")
                            .put("checked", checked);

                    editorSheet.putString(item, item_btbid.toString());
                } catch (JSONException e) {
                    Log.e("BOOKTAB", e.getMessage(), e);
                }
            }
        } else if (type.equals("select")) {

            // Finds the selectable exercise with this btbid, searching Sheets and QTI targets
            // (parsed on the fly) across every page link, and stops at the first match. Each
            // item's selection value is then turned back into an option position. The last option
            // with an equal value wins. No match gives position 0, which getExercises treats as no
            // selection.
            Log.d("BOOKTAB", "ripristino esercizio select");
            pages = unit.getPages();
            boolean found_selectable = false;
            // cerco il selectableExercise
            for (int j = 0; j < pages.size() && !found_selectable; j++) {
                Page pu = pages.get(pages.keyAt(j));
                ArrayList<Link> links = pu.getLinks();
                for (Link link : links) {
                    if (found_selectable)
                        break;
                    target = link.getTarget();
                    for (int j1 = 0; j1 < target.size() && !found_selectable; j1++) {
                        LinkTarget lt = target.get(target.keyAt(j1));

                        if (lt == null)
                            continue;

                        if (lt instanceof Sheet) {
                            Sheet sh = (Sheet) lt;

                            ArrayList<SelectableExercise> selectable_exercises = sh.getSelectableExercises();
                            if (selectable_exercises == null)
                                continue;

                            for (int i = 0; i < selectable_exercises.size(); i++) {
                                SelectableExercise selectable = selectable_exercises.get(i);

                                if (selectable == null)
                                    continue;

                                if (selectable.getBtbid().equals(exercise_btbid)) {
                                    found_selectable = true;
                                    selectable_found = selectable;
                                    break;
                                }
                            }
                        }
                        else if (lt instanceof QtiTarget)
                        {
                            // carica tutto il QTI (catturo eccezioni)
                            QtiExercise qti = new QtiExercise();
                            try {
                                QtiParser.parse(unit, unit.getUnitBasePath(), mApplication, ((QtiTarget) lt).getNode(), qti, true);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (QtiException e) {
                                e.printStackTrace();
                            }

                            if (qti.getBottom() == null)
                                continue;

                            ArrayList<SelectableExercise> selectable_exercises = qti.getBottom().getSelectableExercises();
                            if (selectable_exercises == null)
                                continue;

                            for (int i = 0; i < selectable_exercises.size(); i++) {
                                SelectableExercise selectable = selectable_exercises.get(i);

                                if (selectable == null)
                                    continue;

                                if (selectable.getBtbid().equals(exercise_btbid)) {
                                    found_selectable = true;
                                    selectable_found = selectable;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // If the selectable exercise cannot be found, its items are not restored and only the
            // status entry remains.
            if (selectable_found != null) {

                JSONArray exercise_items = exercise_struct.optJSONArray("exercise_items");
                for (int k1 = 0; k1 < exercise_items.length(); k1++) {
                    JSONObject exercise_item = exercise_items.optJSONObject(k1);
                    JSONObject item_btbid = new JSONObject();

                    String item = exercise_item.optString("item");
                    String selection = exercise_item.optString("selection");

                    Log.d("BOOKTAB", "select " + item + ": " + selection);

                    ArrayList<Select> selects = selectable_found.getSelects();
                    for (Select select : selects) {
                        if (select.getBtbid().equals(item)) {
                            ArrayList<Option> options = select.getOptions();
                            int selectPos = 0;
                            for (int k2 = 0; k2 < options.size(); k2++) {
                                Option option = options.get(k2);
                                if (option.getValue().equals(selection))
                                    selectPos = k2;
                            }

                            try {
                                item_btbid.put("exercise_btbid", selectable_found.getBtbid())
                                        .put("type", "select")
                                        .put("curPos", selectPos)
                                        .put("isV", false)
                                        .put("isS", false);

                                Log.d("BOOKTAB", "item_btbid: " + item_btbid.toString());

                                editorSheet.putString(item, item_btbid.toString());
                            } catch (JSONException e) {
                                Log.e("BOOKTAB", e.getMessage(), e);
                            }

                            break;
                        }

                    }

                }
            } else {
                Log.d("Ho un selectable da ripristinare ma non lo trovo nella pagina!! " + exercise_btbid);
            }
        } else if (type.equals("drag")) {

            Log.d("BOOKTAB", "ripristino esercizio drag");


            // cerco DraggableExercise
            if (mCachedDraggableExercise == null || !mCachedDraggableExercise.getBtbid().equals(exercise_btbid)) {
                pages = unit.getPages();
                boolean found_draggable = false;
                for (int j = 0; j < pages.size() && !found_draggable; j++) {
                    Page pu = pages.get(pages.keyAt(j));
                    ArrayList<Link> links = pu.getLinks();
                    for (Link link : links) {
                        if (found_draggable)
                            break;
                        target = link.getTarget();
                        for (int j1 = 0; j1 < target.size() && !found_draggable; j1++) {
                            LinkTarget lt = target.get(target.keyAt(j1));
                            if (lt == null)
                                continue;

                            if (lt instanceof Sheet) {
                                Sheet sh = (Sheet) lt;

                                DraggableExercise draggable_exercise = sh.getDraggableExercise();
                                if (draggable_exercise == null)
                                    continue;

                                if (draggable_exercise.getBtbid().equals(exercise_btbid)) {
                                    found_draggable = true;
                                    mCachedDraggableExercise = draggable_exercise;
                                }
                            }
                        }
                    }
                }
            }

            JSONArray exercise_items = exercise_struct.optJSONArray("exercise_items");
            for (int k1 = 0; k1 < exercise_items.length(); k1++) {
                try {
                    JSONObject exercise_item = exercise_items.optJSONObject(k1);
                    JSONObject item_btbid = new JSONObject();

                    String item = exercise_item.optString("item");
                    String ipos = exercise_item.optString("pos", "");
                    String target_btbid = exercise_item.optString("target", null);


                    // An item without a target but with a "x,y" position is matched to the target
                    // whose rectangle, widened by 2 on every side, contains the point. A target at
                    // 100,50 with size 40×20 is tested as 98,48 with size 44×24. Version-1
                    // exercises search each item's own target, and other versions search the
                    // exercise's target list.
                    if (target_btbid == null) { // significa che è posizionata in un punto preciso, non ho più il riferimento al target
                        // An item with neither target nor position carries no answer and is not
                        // stored.
                        if (ipos.equals(""))
                            continue;
                        String _p[] = ipos.split(",");
                        int xp = (int) Float.parseFloat(_p[0]);
                        int yp = (int) Float.parseFloat(_p[1]);

                        if (mCachedDraggableExercise == null) {
                            Log.e("BOOKTAB", "mCachedDraggableExercise è nullo");
                        } else {

                            if (mCachedDraggableExercise.getVersion() == 1) {

                                ArrayList<DraggableItem> aItems = mCachedDraggableExercise.getItems();
                                boolean found = false;
                                for (DraggableItem draggableItem : aItems) {
                                    Target t = draggableItem.getTarget();
                                    if (t != null) {
                                        if (CoordsUtil.isPointIntoRect(t.getX() - 2, t.getY() - 2, t.getW() + 4, t.getH() + 4, xp, yp)) {
                                            target_btbid = t.getBtbid();
                                            found = true;
                                            break;
                                        }
                                    }
                                }

                                if (!found)
                                    target_btbid = "";


                            } else {
                                ArrayList<Target> aTarget = mCachedDraggableExercise.getTargets();
                                if (aTarget != null) {
                                    for (int i = 0; i < aTarget.size(); i++) {
                                        Target t = aTarget.get(i);
                                        if (t != null) {
                                            if (CoordsUtil.isPointIntoRect(t.getX() - 2, t.getY() - 2, t.getW() + 4, t.getH() + 4, xp, yp)) {
                                                target_btbid = t.getBtbid();
                                                break;
                                            }
                                        }
                                    }
                                }

                            }
                        }

                        // No matching rectangle leaves an empty target, and the raw position is
                        // still stored below.
                        if (target_btbid == null)
                            target_btbid = "";
                    }


                    item_btbid.put("exercise_btbid", exercise_btbid)
                            .put("type", "drag")
                            .put("target", target_btbid)
                            .put("position", ipos);


                    Log.d("BOOKTAB", "Drag item: " + item_btbid.toString());

                    editorSheet.putString(item, item_btbid.toString());
                } catch (JSONException e) {
                    Log.e("BOOKTAB", e.getMessage(), e);
                }
            }
        }
    }
}
