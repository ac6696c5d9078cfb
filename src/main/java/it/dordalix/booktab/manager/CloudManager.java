/*
 * Converts the user's local data to and from a JSON state document, and applies incremental
 * patches to that data. createNewState and updateState gather notebooks, quaderni plus, maps,
 * crops, units and favourites into the state. restoreState writes a received state back into the
 * local managers. restorePatches applies single changes, sending quaderno plus patches to
 * restorePatchQuadernoPlus and queuing patches whose unit is not installed locally. loadVolumes
 * must run before getUnits, because getUnits walks mVolumes. doLogin only records when the cloud
 * login callback fired.
 */
package it.dordalix.booktab.manager;

import android.util.Base64;
import android.util.SparseArray;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.core.Shape;
import it.dordalix.booktab.core.Tratto;
import it.dordalix.booktab.element.Account;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.interfaces.OnLoginListener;
import it.dordalix.booktab.provider.CloudProvider;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.HttpUtilException;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.xml.UnitParser;
import it.dordalix.booktab.xml.VolumeParser;
import it.dordalix.booktab.zanichelli.core.NoteItem;
import it.dordalix.booktab.zanichelli.core.NoteItemDrawable;
import it.dordalix.booktab.zanichelli.core.NoteItemImage;
import it.dordalix.booktab.zanichelli.core.NoteItemShape;
import it.dordalix.booktab.zanichelli.core.NoteItemText;
import it.dordalix.booktab.zanichelli.core.NotePage;
import it.dordalix.booktab.zanichelli.core.QuadernoPlus;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited StateManager members: mVolumes, mQuadernoPlusManager, mVolumeManager,
 * mStateWaitingManager, mLastCloudLoginTime, and the get/put helpers for notebooks, maps, crops
 * and units.
 */
public class CloudManager extends StateManager {

    /**
     * Within this class, the stored provider is used only by doLogin.
     */
    public CloudManager(BooktabApplication application, CloudProvider cloudProvider) {
        super(application);
        this.mApplication = application;
        this.mCloudProvider = cloudProvider;
    }

    /**
     * Builds a brand new state with a random UUID as state_id and the same instant for created_at
     * and updated_at. The books and resources arrays start empty, and every other section is
     * filled from local data. It throws JSONException only if a put fails.
     */
    public JSONObject createNewState(String title) throws JSONException {
        // Fills mVolumes, which getUnits iterates, so it has to come before the units section is
        // built.
        loadVolumes();

        UUID uuid = UUID.randomUUID();
        Date date = new Date();
        // SDF_ISO8601 is a shared static formatter, so setting UTC here also affects later users
        // of it, such as getQuadernoPlus, which formats without setting a zone.
        DateUtils.SDF_ISO8601.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = DateUtils.SDF_ISO8601.format(date);

        JSONObject state =
                new JSONObject().put("state_id", uuid.toString()).put("title", title)
                        .put("created_at", timestamp).put("updated_at", timestamp)
                        .put("books", new JSONArray())
                        .put("generic_notebooks", getGenericNotebooks())
                        .put("zanichelli_schoolbooks", getQuaderniPlus())
                        .put("maps", getMaps()).put("resources", new JSONArray())
                        .put("crops", getCrops(0L)).put("units", getUnits())
                        .put("favourites_books", getFavourites());

        // Calls getFavourites a second time only to log it, so the logged value is computed
        // separately from the stored one.
        Log.d("FAVOURITES : " + getFavourites());

        return state;
    }

    /**
     * Delegates to the inherited three-argument overload, passing an empty string as the first
     * argument.
     */
    public boolean activateUnit(String stateId, Unit unit) {
        return activateUnit("", stateId, unit);
    }

    /**
     * Refreshes the given state in place and returns the same object. books and resources are
     * copied from the cached copy of this state, or set to empty arrays when there is no cache or
     * a key is absent. Every other section is regenerated, and both timestamps are set to now.
     * favourites_books is not rewritten, so it keeps whatever the passed state held.
     */
    public JSONObject updateState(JSONObject state) throws JSONException {
        AppManager appManager = new AppManager(mApplication);
        // getString throws JSONException when the incoming state has no state_id, before anything
        // is changed.
        JSONObject cachedState = appManager.loadStateCache(state.getString("state_id"));

        JSONArray cachedBooks = new JSONArray();
        JSONArray cachedResources = new JSONArray();

        if (cachedState != null) {
            if (cachedState.has("books")) {
                cachedBooks = cachedState.getJSONArray("books");
            }

            if (cachedState.has("resources")) {
                cachedResources = cachedState.getJSONArray("resources");
            }
        }

        // Must precede getUnits below, which reads mVolumes.
        loadVolumes();

        Date date = new Date();
        DateUtils.SDF_ISO8601.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = DateUtils.SDF_ISO8601.format(date);

        state.put("created_at", timestamp).put("updated_at", timestamp).put("books", cachedBooks)
                .put("generic_notebooks", getGenericNotebooks())
                .put("zanichelli_schoolbooks", getQuaderniPlus()).put("maps", getMaps())
                .put("crops", getCrops(0L)).put("resources", cachedResources)
                .put("units", getUnits());

        return state;
    }

    /**
     * Lists a unit only if all of the following hold: its volume parses, UnitManager knows the
     * unit, its config.xml exists on disk, and its parsed btbid is non-empty. A parse failure for
     * one unit is logged and the loop moves on to the next.
     */
    private JSONArray getUnits() {
        JSONArray result = new JSONArray();

        UnitManager unitManager = new UnitManager(mApplication);

        for (String volumeId : mVolumes) {
            VolumeParser volumeParser = new VolumeParser(mApplication, volumeId);
            Volume volume = volumeParser.getVolume();

            // A volume whose descriptor cannot be parsed is skipped, and its units are not
            // considered.
            if (volume == null) {
                Log.d("BOOKTAB", "volumeId: " + volumeId + " nullo proseguo");
                continue;
            }
            SparseArray<Volume.UnitV> units = volume.getUnits();
            // Walks the SparseArray by index and looks each unit up by its key. The keys are the
            // values keyAt returns, not 0..n-1.
            for (int i = 0; i < units.size(); i++) {
                Volume.UnitV unitV = units.get(units.keyAt(i));
                if (!unitManager.exists(volume.getIsbn(), unitV.getId())) {
                    continue;
                }

                // For example, with base path /data/vol and unit id u1 this gives
                // /data/vol/u1/config.xml.
                String configFileLocation =
                        volume.getBasePath() + File.separator + unitV.getId() + File.separator
                                + "config.xml";
                File f = new File(configFileLocation);

                if (!f.exists()) {
                    continue;
                }

                try {
                    UnitParser unitParser = new UnitParser(mApplication, volumeId, unitV.getId());
                    Unit unit = unitParser.getUnit();

                    String btbid = unit.getBtbid();
                    if (btbid != null && !btbid.equals("")) {
                        // The unit is serialized by the inherited getUnit, with an empty string as
                        // the first argument.
                        result.put(getUnit("", unit));
                    }
                } catch (Exception e) {
                    Log.e("BOOKTAB", e.getMessage(), e);
                }
            }
        }

        return result;
    }

    private JSONArray getQuaderniPlus() {
        JSONArray result = new JSONArray();

        // Asks for notes with all three filter arguments null, then serializes each one.
        ArrayList<QuadernoPlus> notes = mQuadernoPlusManager.getNotes(null, null, null);

        for (QuadernoPlus note : notes) {
            JSONObject qplus = getQuadernoPlus(note);
            if (qplus != null) {
                result.put(qplus);
            }
        }

        return result;
    }

    /**
     * Serializes one quaderno plus: its metadata, the UUIDs of its pages, and each supported item
     * as an annotation. If a JSONException occurs, it is logged and the partly filled object is
     * still returned.
     */
    private JSONObject getQuadernoPlus(QuadernoPlus qplus) {
        JSONObject result = new JSONObject();

        // Formatted outside the try, with whatever time zone the shared formatter currently has.
        String created_at = DateUtils.SDF_ISO8601.format(new Date(qplus.created));
        String updated_at = DateUtils.SDF_ISO8601.format(new Date(qplus.updated));

        try {
            // Encodes where the notebook belongs, and putQuadernoPlus splits it on commas. Volume
            // 978X, unit u1 and page p3 give "978X,u1,p3". A null or empty page_btbid gives just
            // "978X", and the unit is then dropped.
            String ref = !(qplus.page_btbid == null || "".equals(qplus.page_btbid)) ?
                    qplus.volume_id + "," + qplus.unit_id + "," + qplus.page_btbid :
                    qplus.volume_id;

            result.put("id", qplus.note_uuid).put("title", qplus.title).put("isbn", qplus.volume_id)
                    .put("created_at", created_at).
                    put("updated_at", updated_at).put("ref", ref);

            JSONArray pages = new JSONArray();
            ArrayList<NotePage> notePages = mQuadernoPlusManager.getNotePages(qplus.note_uuid);
            for (NotePage page : notePages) {
                pages.put(page.getUUID());
            }

            result.put("pages", pages);

            JSONArray annotations = new JSONArray();
            // Passing null as the second argument fetches items for the notebook without naming a
            // page. Each item carries its own page UUID.
            ArrayList<NoteItem<?>> noteItems = mQuadernoPlusManager.getNoteItems(qplus.note_uuid, null);
            for (NoteItem item : noteItems) {
                Log.d("BOOKTAB", "Qplus " + qplus.note_uuid + " pagina" + item.getPage_uuid() +
                        " item type: " + item.getType());
                // Each item type string selects a converter and the cast that goes with it. Types
                // other than tratti, shape, text and image add no annotation.
                if (item.getType().equals("tratti")) {
                    annotations
                            .put(getNoteItemDrawableAnnotation(item.getPage_uuid(), (NoteItemDrawable) item));
                } else if (item.getType().equals("shape")) {
                    annotations.put(getNoteItemShapeAnnotation(item.getPage_uuid(), (NoteItemShape) item));
                } else if (item.getType().equals("text")) {
                    annotations.put(getNoteItemTextAnnotation(item.getPage_uuid(), (NoteItemText) item));
                } else if (item.getType().equals("image")) {
                    annotations
                            .put(getNoteItemImageAnnotation(item.getPage_uuid(), (NoteItemImage) item));
                }
            }

            result.put("annotations", annotations);
        } catch (JSONException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        }

        return result;
    }

    /**
     * Each patch takes one of three routes. Quaderno plus patches are applied directly. Patches
     * for a unit missing from the local btbid map are queued under the mother state. Everything
     * else goes to the inherited restorePatch. A null array does nothing, and a non-object entry
     * throws and stops the loop.
     */
    public void restorePatches(String motherStateId, JSONArray patches) throws JSONException {
        if (patches == null) {
            return;
        }

        UnitManager unitManager = new UnitManager(mApplication);
        // Maps a unit btbid to the id of the volume that contains it. This is how a patch that
        // names only a unit finds its volume.
        HashMap<String, String> btbids = unitManager.getVolumesUnitsBtbid();

        for (int i = 0; i < patches.length(); i++) {
            JSONObject patch = patches.getJSONObject(i);

            Log.d("BOOKTAB", "PATCH: " + patch.toString());

            // The test matches either the notebook class or any patch carrying a
            // zanichelli_schoolbook key. Page and annotation patches arrive by the second
            // condition.
            if ("zanichelli_schoolbook".equals(patch.optString("class")) ||
                    patch.has("zanichelli_schoolbook")) {
                restorePatchQuadernoPlus(patch);
                continue;
            }

            String volumeId = "";
            String unit = patch.optString("unit", "");

            // The unit is looked for in this order: the top-level unit field, then unit_btbid,
            // then payload.unit_id, then payload.unit. The first source that is present wins, even
            // if its value is empty.
            if ("".equals(unit)) {
                if (patch.has("unit_btbid")) {
                    unit = patch.optString("unit_btbid", "");
                } else if (patch.has("payload")) {
                    JSONObject payload = patch.getJSONObject("payload");
                    if (payload.has("unit_id")) {
                        unit = payload.optString("unit_id", "");
                    } else if (payload.has("unit")) {
                        unit = payload.optString("unit", "");
                    }
                }
            }

            String isbn = patch.optString("isbn", "");

            // Example: a patch {"unit":"B1"} with no isbn, where btbids maps B1 to 978X, gets
            // volumeId 978X. An isbn present in the patch is kept even if the map disagrees. A
            // patch with no unit keeps volumeId empty.
            if (!unit.equals("")) {
                if (btbids.containsKey(unit)) {
                    if (isbn.equals("")) {
                        isbn = btbids.get(unit);
                    }
                    Log.d("BOOKTAB", "Volume per btbid " + unit + " è " + isbn);
                    volumeId = isbn;
                } else {
                    // Unit not available locally: queue the patch for later
                    Log.d("BOOKTAB", "Accodo unit " + unit);
                    // The queued record keeps the isbn as found in the patch, which may be empty,
                    // so the patch can be replayed once the unit is installed.
                    mStateWaitingManager.queue(motherStateId, isbn, unit, "patch", patch.toString(), "");
                    continue;
                }
            }

            restorePatch("", volumeId, unit, motherStateId, patch);
        }
    }

    /**
     * Dispatches on class and op. zanichelli_schoolbook handles create, update (title only) and
     * delete of a notebook. page handles creating or deleting a page. Any other class is treated
     * as an annotation of the notebook named in the patch. Unrecognised ops do nothing.
     */
    private void restorePatchQuadernoPlus(JSONObject patch) throws JSONException {
        String op = patch.optString("op");
        String clazz = patch.optString("class");

        Log.d("BOOKTAB", "QPLUS RESTORE " + clazz + " " + op);

        if (clazz.equals("zanichelli_schoolbook")) {
            if (op.equals("create")) {
                putQuadernoPlus(patch.getJSONObject("payload"));
            } else if (op.equals("update")) {
                String id = patch.getString("id");
                JSONObject payload = patch.getJSONObject("payload");
                String title = payload.getString("title");
                mQuadernoPlusManager.save(id, title);
            } else if (op.equals("delete")) {
                String id = patch.getString("id");
                mQuadernoPlusManager.delete(id);
            }
        } else if (clazz.equals("page")) {
            if (op.equals("create")) {
                String qplusUUID = patch.getString("zanichelli_schoolbook");
                String pageUUID = patch.getString("id");
                mQuadernoPlusManager.addNotePage(qplusUUID, pageUUID);
            } else if (op.equals("delete")) {
                String pageUUID = patch.getString("id");
                mQuadernoPlusManager.deleteNotePage(pageUUID);
            }
        } else {
            // This branch is reached only because the patch carried a zanichelli_schoolbook key,
            // since its class was not zanichelli_schoolbook, so getString finds the key.
            String qplusUUID = patch.getString("zanichelli_schoolbook");

            if (op.equals("create")) {

                putQuadernoPlusAnnotation(qplusUUID, patch.getJSONObject("payload"));
            } else if (op.equals("delete")) {
                String uuid = patch.getString("id");
                mQuadernoPlusManager.deleteNotePageItem(uuid);
            } else if (op.equals("update")) {
                // An update is applied as delete then re-create under the payload's id, so the
                // item is fully replaced rather than merged.
                String uuid = patch.getString("id");
                mQuadernoPlusManager.deleteNotePageItem(uuid);
                putQuadernoPlusAnnotation(qplusUUID, patch.getJSONObject("payload"));
            }
        }
    }

    /**
     * generic_notebooks, zanichelli_schoolbooks, crops and units are required, and a missing one
     * throws JSONException. Sections applied before the failing read stay written. For example, a
     * state without units has already restored its notebooks, favourites and crops when it fails.
     */
    public void restoreState(JSONObject state) throws JSONException {
        String stateId = state.optString("state_id");

        putGenericNotebooks(state.getJSONArray("generic_notebooks"));
        putQuaderniPlus(state.getJSONArray("zanichelli_schoolbooks"));

        JSONArray favourites = state.optJSONArray("favourites_books");
        // Favourites are cleared even when the state carries none, so a state without
        // favourites_books leaves every volume unstarred.
        resetFavourites();
        if(favourites != null) {
            putFavourites(favourites);
        }


        putCrops(state.getJSONArray("crops"));

        JSONArray units = state.getJSONArray("units");
        if (state.has("maps")) {
            putMaps("", state.getJSONArray("maps"));
        }

        // putUnits depends on the volume list and the unit btbids, so these two calls must come
        // right before it.
        loadVolumes();
        prepareUnitBtbid();

        putUnits("", stateId, units);
    }

    /**
     * Unstars every volume returned by the listing query by writing "0", the value putFavourites
     * replaces with "1".
     */
    private void resetFavourites() {
        ArrayList<VolumeBase> volumes = mVolumeManager.getVolumes(false, true, null, 0, 0, 0);
        JSONArray result = new JSONArray();

        for (VolumeBase volume : volumes) {
            mVolumeManager.setStarred(volume.getIsbn(), "0");
        }
    }

    /**
     * Stars each listed book id. An entry that fails to read is printed and skipped without
     * stopping the rest.
     */
    private void putFavourites(JSONArray favourites) {
        VolumeManager volumeManager = new VolumeManager(mApplication);

        for(int i = 0; i < favourites.length(); i++) {
            try {
                String bookId = (String) favourites.get(i);
                volumeManager.setStarred(bookId,"1");
                Log.d("PUTTING FAVOURITES " + bookId);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Replaces all local quaderni plus with the given ones. A malformed entry is printed and
     * skipped, so the others are still restored.
     */
    private void putQuaderniPlus(JSONArray quadernoPlusArray) {
        mQuadernoPlusManager.deleteAll();

        for (int i = 0; i < quadernoPlusArray.length(); i++) {
            try {
                putQuadernoPlus(quadernoPlusArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recreates one notebook from the shape getQuadernoPlus writes. id, title and ref are
     * required. pages and annotations are optional, and annotations are stored after the pages.
     */
    private void putQuadernoPlus(JSONObject qPlus) throws JSONException {
        String uuid = qPlus.getString("id");

        Log.d("BOOKTAB", "putQuadernoPlus " + uuid);

        String title = qPlus.getString("title");

        String ref = qPlus.getString("ref");
        // "978X,vol:u1,p3" gives isbn 978X, unitId u1 (the text after the first colon) and pageId
        // p3. A unit token with no colon is kept whole, since indexOf returns -1 and substring
        // starts at 0.
        String[] tokens = ref.split(",");
        String isbn = tokens[0];
        String unitId = "";
        String pageId = "";

        if (tokens.length > 1) {
            unitId = tokens[1].substring(tokens[1].indexOf(":") + 1);
            if (tokens.length > 2) {
                pageId = tokens[2];
            }
        }

        // Both dates default to now. If created_at parses but updated_at does not, created keeps
        // the parsed value and updated stays now.
        Date created = new Date();
        Date updated = new Date();

        try {
            created = DateUtils.SDF_ISO8601.parse(qPlus.optString("created_at"));
            updated = DateUtils.SDF_ISO8601.parse(qPlus.optString("updated_at"));
        } catch (IndexOutOfBoundsException | ParseException e) {
        }

        long status = mQuadernoPlusManager
                .create(uuid, isbn, unitId, pageId, "", title, created, updated);
        Log.d("BOOKTAB", "Inserito record per qplus " + status);

        JSONArray pages = qPlus.optJSONArray("pages");
        if (pages != null) {
            for (int i = 0; i < pages.length(); i++) {
                String pageUuid = pages.getString(i);
                mQuadernoPlusManager.addNotePage(uuid, pageUuid);
            }
        }

        JSONArray annotations = qPlus.optJSONArray("annotations");
        if (annotations != null) {
            for (int i = 0; i < annotations.length(); i++) {
                JSONObject annotation = annotations.getJSONObject(i);
                putQuadernoPlusAnnotation(uuid, annotation);
            }
        }
    }

    /**
     * An unknown annotation_type leaves item null, and the annotation is then skipped.
     */
    private void putQuadernoPlusAnnotation(String qplusUUID, JSONObject annotation)
            throws JSONException {
        // optString returns "" for a missing type, so such an annotation matches no branch and is
        // skipped.
        String type = annotation.optString("annotation_type");

        Log.d("BOOKTAB", "annotation_type: " + type);

        NoteItem item = null;

        // ink and arrow both become a drawable stroke with an all-zero box. The stroke itself
        // comes from getTrattoFromAnnotation, which also receives the type.
        if (type.equals("ink") || type.equals("arrow")) {
            Tratto tratto = getTrattoFromAnnotation(annotation, type);

            item = new NoteItemDrawable(mApplication);
            item.setX(0);
            item.setY(0);
            item.setW(0);
            item.setH(0);
            item.setZ(0);

            ((NoteItemDrawable) item).setValue(tratto);
        } else if (type.equals("shape")) {
            Shape shape = getShapeFromAnnotation(annotation);

            item = new NoteItemShape(mApplication);
            item.setX(shape.getX());
            item.setY(shape.getY());
            item.setW(shape.getW());
            item.setH(shape.getH());
            JSONObject value = new JSONObject();
            try {
                // Shapes are always restored in opaque black with zero rotation, whatever the
                // annotation held. A JSONException while building the value is swallowed, and the
                // item is stored without it.
                value.put("color", 0xFF000000);
                value.put("type", shape.getType());
                value.put("degree", 0);
                ((NoteItemShape) item).setValue(value);
            } catch (JSONException e) {
            }
        } else if (type.equals("image")) {
            item = new NoteItemImage(mApplication);

            // frame is "x,y,w,h", and each part is truncated toward zero: "10.7,20.2,100.9,50"
            // gives 10, 20, 100, 50. A missing frame or non-numeric parts make parseFloat throw
            // NumberFormatException. Fewer than four parts throw ArrayIndexOutOfBoundsException.
            String frame[] = annotation.optString("frame").split(",");

            item.setX((int) Float.parseFloat(frame[0]));
            item.setY((int) Float.parseFloat(frame[1]));
            item.setW((int) Float.parseFloat(frame[2]));
            item.setH((int) Float.parseFloat(frame[3]));
            item.setZ(0);

            String content = annotation.optString("image_id");
            Log.d("BOOKTAB", "image_id: " + content);

            Log.d("BOOKTAB", "x: " + item.getX() + " y: " + item.getY() + " w: " + item.getW() +
                    " h: " + item.getH());

            ((NoteItemImage) item).setValue(content);
        } else if (type.equals("text")) {
            item = new NoteItemText(mApplication);

            String frame[] = annotation.optString("frame").split(",");

            item.setX((int) Float.parseFloat(frame[0]));
            item.setY((int) Float.parseFloat(frame[1]));
            item.setW((int) Float.parseFloat(frame[2]));
            item.setH((int) Float.parseFloat(frame[3]));
            item.setZ(0);

            String content = "";
            String encoded = annotation.optString("content", "");

            if (!encoded.equals("")) {
                // The content is Base64 text, decoded to bytes and then to a String using the
                // platform default charset.
                byte[] raw = encoded.getBytes();
                content = new String(Base64.decode(raw, Base64.DEFAULT));

                // Convert pixel font sizes back to size levels
                for (int i = 1; i < 8; i++) {
                    Log.d("BOOKTAB", "Sostituisco font style per " + i);
                    // Level i maps to 12 + 2i pixels: i=1 is 14px, i=3 is 18px and i=7 is 26px. So
                    // style="font-size: 18px" becomes size="3". Other pixel sizes are left as they
                    // are.
                    content = content.replaceAll("style=\"font-size: " + (14 + i * 2 - 2) + "px\"",
                            "size=\"" + i + "\"");
                }

                Log.d("BOOKTAB", "Content:\n" + content);
            }
            ((NoteItemText) item).setValue(content);
        }

        if (item == null) {
            return;
        }

        // ref holds the page UUID and id the item UUID. A missing one throws JSONException before
        // the item is stored.
        item.setPage_uuid(annotation.getString("ref"));
        item.setNote_uuid(qplusUUID);
        item.setUUID(annotation.getString("id"));

        mQuadernoPlusManager.addNoteItem(item);
    }

    /**
     * The listener only stamps mLastCloudLoginTime in onLogin, whether logged is true or false.
     * The success and error callbacks do nothing here.
     */
    public void doLogin(Account account) throws HttpUtilException {
        mCloudProvider.doLogin(account, new OnLoginListener() {
            @Override
            public void onLogin(boolean logged) {
                Date now = new Date();
                mLastCloudLoginTime = now.getTime();
            }

            @Override
            public void onLoginSuccess(JSONObject responseObject) {
            }

            @Override
            public void onLoginError(int statusCode, String errorMessage) {
            }
        });
    }
}
