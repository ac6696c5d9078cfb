package it.dordalix.booktab.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.manifest.BTManifest;
import it.dordalix.booktab.manifest.ManifestManager;
import it.dordalix.booktab.provider.CloudProvider;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.xml.UnitParser;
import it.dordalix.booktab.xml.VolumeParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConfigManager {
    public static void extractFileMap(Context context, String block, String unitId) {
        FileMapManager fileMapManager = new FileMapManager(block, unitId, null);
        // Existing rows are cleared first, so a null unit or one without a btbid ends with an
        // empty map for this unit.
        fileMapManager.deleteByUnit();

        UnitParser unitParser = new UnitParser(context, block, unitId, null, true);
        unitParser.parseFileMap();
        Unit unit = unitParser.getUnit();

        if (unit == null) {
            Log.e("BOOKTAB", "Hurgh...  Unit è nullo!!!!");
            return;
        }

        if (unit.getBtbid() == null) {
            return;
        }
        // The real btbid is stored in the manager and used as the folder prefix for manifest
        // lookups below.
        String unitBtbidReal = unit.getBtbidReal();
        fileMapManager.setUnitBtbid(unitBtbidReal);

        if (unit.isObfuscated()) {

            VolumeParser volumeParser = new VolumeParser(context, block);

            Volume v = volumeParser.getVolume();
            Volume.UnitV u = v.getUnit(unitId);

            VolumeManager volumeManager = new VolumeManager(context);

            ArrayList<String> downloads = v.getResourceDownloads(unitId);
            BTManifest plusManifest = null;

            // Only plus v3 volumes also have a plus manifest, which is checked before the main
            // manifest.
            if(v.isPlusV3()) {
                File cryptedPlusManifestFile = volumeManager
                        .getFile(v.getIsbn(), "plus_manifest.log.booktabfile");
                plusManifest = ManifestManager.parse(cryptedPlusManifestFile, downloads);
            }

            File cryptedManifestFile = volumeManager
                    .getFile(v.getIsbn(), "manifest.log.booktabfile");

            BTManifest manifest = ManifestManager.parse(cryptedManifestFile, downloads);

            String type = null;
            Resource res = null;


            SQLiteDatabase db = fileMapManager.getDb();

            Map<String, String> filesMapOrig = unit.getFilesMapOrig();

            Set set = filesMapOrig.entrySet();
            Iterator iterator = set.iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String filename = (String) entry.getKey();
                String filenameObfuscated = (String) entry.getValue();

                String manifestFilename = unitBtbidReal + "/" + filenameObfuscated;

                // res is reset on each pass so that a match from the previous file cannot carry
                // over. type is read only right after it is assigned.
                res = null;

                // Look up the resource type in the plus manifest first, then in the main one
                if (plusManifest != null && plusManifest.existsFile(manifestFilename)) {
                    type = plusManifest.getParentResourceType(manifestFilename);
                    res = u.getResource(type);
                }

                if (res == null) {
                    if (manifest != null && manifest.existsFile(manifestFilename)) {
                        type = manifest.getParentResourceType(manifestFilename);
                        res = u.getResource(type);
                    }
                }

                // A row is written even when neither manifest yields a resource, and its type is
                // then null.
                fileMapManager
                        .insert(db, filenameObfuscated, filename, (res == null) ? null : res.getType());
            }

            fileMapManager.closeDb();
        }
    }

    /**
     * Activates one unit. Each stage has its own try, so a failure in the file map or in the cloud
     * step does not undo the database update, and any exception is logged instead of thrown.
     */
    public static void activateConfig(final Context context, String block, String unitId,
                                      VolumeManager volumeManager) {
        try {
            extractFileMap(context, block, unitId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Parses the unit again with the plain constructor, separately from the parse inside
            // extractFileMap.
            UnitParser unitParser = new UnitParser(context, block, unitId);
            Unit unit = unitParser.getUnit();

            if (unit == null) {
                Log.e("BOOKTAB", "Hurgh...  Unit è nullo!!!!");
                return;
            }

            String btbid = unit.getBtbid();

            if (btbid != null) {
                VolumeParser volumeParser = new VolumeParser(context, block);

                Volume v = volumeParser.getVolume();

                try {
                    DatabaseManager manager = DatabaseManager.getInstance();
                    SQLiteDatabase db = manager.openDatabase();

                    Log.d("BOOKTAB", "Aggiorno DB unit");
                    ContentValues values = new ContentValues();
                    values.put("unit_btbid", btbid);
                    values.put("plusbook", "");
                    // Sets the btbid and clears plusbook on the row for this volume and unit. r is
                    // the number of rows changed.
                    int r = db.update("unit", values, "volume_id = ?  AND unit_id = ? ",
                            new String[]{block, unitId});
                    Log.d("BOOKTAB", "Aggiornata DB unit: " + r + " righe");

                    if (db != null) {
                        manager.closeDatabase();
                    }

                    // No existing row, so a new one is created with the title from the volume
                    // descriptor.
                    if (r == 0) {
                        Volume.UnitV u = v.getUnit(unitId);
                        UnitManager unitManager = new UnitManager(context);
                        unitManager.create(block, unitId, u.getTitle(), btbid);
                    }

                    volumeManager.updateVolumeUniqueBtbid(block, unit.isBtbidUnique());
                } catch (SQLiteException e) {
                    Log.e("BOOKTAB", e.getMessage(), e);
                }

                try {
                    BooktabApplication app = (BooktabApplication) context.getApplicationContext();
                    AppManager appManager = new AppManager(app);
                    String stateId = appManager.getCurrentState();

                    // The unit is added to the cloud state only when a current state is set, under
                    // that state's id.
                    if (stateId != null) {
                        Log.d("BOOKTAB", "Attivo stato per questa unit");

                        CloudProvider provider = new CloudProvider(context);
                        CloudManager cloudManager = new CloudManager(app, provider);
                        cloudManager.activateUnit(stateId, unit);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A unit without a btbid is neither written to the database nor activated in the
                // cloud state.
                Log.d("BOOKTAB", "NON Aggiorno DB unit perchè senza btbid");
            }
        } catch (Exception e) {
            Log.e("BOOKTAB", "Fallito inserimento record nella tabella unit", e);
        }
    }
}
