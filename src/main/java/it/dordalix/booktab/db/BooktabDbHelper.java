/*
 * Builds and migrates the app's local SQLite schema through Android's SQLiteOpenHelper. Each table
 * is written once as a CREATE TABLE string, assembled from the contract's column constants and a
 * few type fragments. onCreate runs those strings to build a fresh database. onUpgrade walks a
 * chain of steps, each gated on the stored version, that add the tables and columns introduced
 * after it. The createUnit flag carries state across that chain: once the unit and volume tables
 * have been recreated from their current definitions, later steps skip the ALTERs that would add
 * columns those definitions already hold. The helper keeps its Context because one upgrade step
 * hands it to a metadata manager.
 */
package it.dordalix.booktab.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import it.dordalix.booktab.db.BooktabContract.*;
import it.dordalix.booktab.manager.MetaInfManager;
import it.dordalix.booktab.util.Log;

/**
 * The SQLiteOpenHelper base class opens DATABASE_NAME lazily and calls onCreate when the file has
 * no schema yet. It calls onUpgrade or onDowngrade when the stored user version differs from
 * DATABASE_VERSION. It runs each callback inside one transaction and writes the new version only
 * when the callback returns without throwing.
 */
public class BooktabDbHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 150;
    /**
     * File name passed to the base class, which resolves it inside the app's database directory; a
     * different name would make the helper open a separate, empty database file.
     */
    public static final String DATABASE_NAME = "Booktab.db";

    /**
     * Context given to the constructor; within this class it is read only by the version 130
     * upgrade step, which builds a MetaInfManager from it.
     */
    private Context mContext;

    /**
     * Each type fragment starts with a space, so that column name plus fragment reads as a name
     * followed by its type inside the CREATE and ALTER strings; without the space the type would
     * merge into the column name.
     */
    private static final String TEXT_TYPE = " TEXT";
    /**
     * Integer fragment, used among others for every x, y, w, h and z coordinate column in the
     * tables below and for the created and updated columns.
     */
    private static final String INTEGER_TYPE = " INTEGER";
    /**
     * REAL fragment, used only for the ink stroke width and the shape rotation columns.
     */
    private static final String FLOAT_TYPE = " REAL";
    /**
     * SQLite accepts any type name. Under its affinity rules 'LONG' contains none of INT, CHAR,
     * CLOB, TEXT, BLOB, REAL, FLOA or DOUB, so these columns get NUMERIC affinity. Only the
     * lastmodified columns of the volume and volume copy tables use this fragment.
     */
    private static final String LONG_TYPE = " LONG";
    /**
     * Separator between column definitions; the last column of each table is followed instead by '
     * )' or by a table-level unique clause.
     */
    private static final String COMMA_SEP = ",";
    /**
     * _ID declared INTEGER PRIMARY KEY aliases the SQLite rowid, so an insert that leaves it out
     * gets the next free id; the same holds for every table below. Nothing here rejects two postit
     * rows with the same postit id. The pdf page map, ref and virtual class columns reach older
     * databases through the ALTERs at steps 17, 19 and 39.
     */
    private static final String SQL_CREATE_POSTIT =
            "CREATE TABLE " + PostitDbSchema.TABLE_NAME + " (" +
            PostitDbSchema._ID + " INTEGER PRIMARY KEY," +
            PostitDbSchema.COLUMN_NAME_POSTIT_ID + TEXT_TYPE + COMMA_SEP +
            PostitDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
            PostitDbSchema.COLUMN_NAME_UNIT_ID + TEXT_TYPE + COMMA_SEP +
            PostitDbSchema.COLUMN_NAME_PAGE_ID + INTEGER_TYPE + COMMA_SEP +
            PostitDbSchema.COLUMN_NAME_PDF_PAGE_MAP + TEXT_TYPE + COMMA_SEP +
            PostitDbSchema.COLUMN_NAME_REF_BTBID + TEXT_TYPE + COMMA_SEP +
            PostitDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + TEXT_TYPE + COMMA_SEP +
            PostitDbSchema.COLUMN_NAME_X + INTEGER_TYPE + COMMA_SEP +
            PostitDbSchema.COLUMN_NAME_Y + INTEGER_TYPE + COMMA_SEP +
            PostitDbSchema.COLUMN_NAME_TEXT + TEXT_TYPE + " )";
    /**
     * Note table with no unique clause. A database older than version 2 receives this full
     * definition in the first upgrade step, which is why the uuid and updated columns are added by
     * ALTER only when oldVersion is at least 2.
     */
    private static final String SQL_CREATE_NOTE =
            "CREATE TABLE " + NoteDbSchema.TABLE_NAME + " (" +
            NoteDbSchema._ID + " INTEGER PRIMARY KEY," +
            NoteDbSchema.COLUMN_NAME_UUID + TEXT_TYPE + COMMA_SEP +
            NoteDbSchema.COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
            NoteDbSchema.COLUMN_NAME_TEXT + TEXT_TYPE + COMMA_SEP +
            NoteDbSchema.COLUMN_NAME_CREATED + INTEGER_TYPE + COMMA_SEP +
            NoteDbSchema.COLUMN_NAME_UPDATED + INTEGER_TYPE + " )";
    /**
     * The version 6 step drops and recreates this table from this string. After that, the steps
     * that add the downloading, unit btbid and plusbook columns skip their ALTERs through
     * createUnit, because those columns are already listed here.
     */
    private static final String SQL_CREATE_UNIT =
            "CREATE TABLE " + UnitDbSchema.TABLE_NAME + " (" +
                    UnitDbSchema._ID + " INTEGER PRIMARY KEY," +
                    UnitDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
                    UnitDbSchema.COLUMN_NAME_UNIT_ID + TEXT_TYPE + COMMA_SEP +
                    UnitDbSchema.COLUMN_NAME_UNIT_BTBID + TEXT_TYPE + COMMA_SEP +
                    UnitDbSchema.COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
                    UnitDbSchema.COLUMN_NAME_FIRST_ACCESS + INTEGER_TYPE + COMMA_SEP +
                    UnitDbSchema.COLUMN_NAME_PLUSBOOK + TEXT_TYPE + COMMA_SEP +
                    UnitDbSchema.COLUMN_NAME_NEED_UPDATE + INTEGER_TYPE + COMMA_SEP +
                    UnitDbSchema.COLUMN_NAME_PATH + TEXT_TYPE + COMMA_SEP +
                    UnitDbSchema.COLUMN_NAME_DOWNLOADING + INTEGER_TYPE + " )";
    /**
     * The table-level unique (isbn) rejects a second row with the same non-null isbn, while SQLite
     * lets any number of NULL isbns coexist. volume_id is indexed as volume_id_idx right after
     * creation. The publisher, author, version, format, ordering and read-only columns that later
     * steps add by ALTER also appear here, so a freshly recreated table needs none of those
     * ALTERs.
     */
    private static final String SQL_CREATE_VOLUME =
            "CREATE TABLE " + VolumeDbSchema.TABLE_NAME + " (" +
            VolumeDbSchema._ID + " INTEGER PRIMARY KEY," +
            VolumeDbSchema.COLUMN_NAME_ISBN + TEXT_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_IS_READ_ONLY + INTEGER_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_FORMAT + TEXT_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_BOOK_REVISION + TEXT_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_VERSION + TEXT_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_LASTMODIFIED + LONG_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_BOOKTITLE + TEXT_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_VOLUMETITLE + TEXT_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_COVER + TEXT_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_MINBOOKTAB + INTEGER_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_POSITION + INTEGER_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_PROCESSED + INTEGER_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_PUBLISHER + TEXT_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_AUTHOR + TEXT_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_PLUSBOOK + TEXT_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + TEXT_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_UNIQUE_BTBID + TEXT_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_VIRTUALCLASS_ACTIVE + TEXT_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_STARRED + TEXT_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_LAST_PAGE + TEXT_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_LAST_UNIT + TEXT_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_ALL_ORD + INTEGER_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_DOWNLOADED_ORD + INTEGER_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_STAR_ORD + INTEGER_TYPE + COMMA_SEP +
            VolumeDbSchema.COLUMN_NAME_ERROR_HIDDEN + INTEGER_TYPE + COMMA_SEP +
            "unique (" + VolumeDbSchema.COLUMN_NAME_ISBN + ") " + " )";
    /**
     * Same layout as the volume table minus the virtual class uuid, virtual class active and error
     * hidden columns, and also unique on isbn; a select * between the two tables would therefore
     * not line up. onUpgrade ends by dropping and recreating this table, so after any upgrade it
     * matches this string and holds no rows.
     */
    private static final String SQL_CREATE_VOLUME_COPY =
            "CREATE TABLE " + VolumeCopyDbSchema.TABLE_NAME + " (" +
            VolumeCopyDbSchema._ID + " INTEGER PRIMARY KEY," +
            VolumeCopyDbSchema.COLUMN_NAME_ISBN + TEXT_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_IS_READ_ONLY + INTEGER_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_FORMAT + TEXT_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_BOOK_REVISION + TEXT_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_VERSION + TEXT_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_LASTMODIFIED + LONG_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_BOOKTITLE + TEXT_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_VOLUMETITLE + TEXT_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_COVER + TEXT_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_MINBOOKTAB + INTEGER_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_POSITION + INTEGER_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_PROCESSED + INTEGER_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_PUBLISHER + TEXT_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_AUTHOR + TEXT_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_PLUSBOOK + TEXT_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_UNIQUE_BTBID + TEXT_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_STARRED + TEXT_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_LAST_PAGE + TEXT_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_LAST_UNIT + TEXT_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_ALL_ORD + INTEGER_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_DOWNLOADED_ORD + INTEGER_TYPE + COMMA_SEP +
            VolumeCopyDbSchema.COLUMN_NAME_STAR_ORD + INTEGER_TYPE + COMMA_SEP +
            "unique (" + VolumeCopyDbSchema.COLUMN_NAME_ISBN + ") " + " )";
    /**
     * Unique on volume, unit, page and box ids taken together: two rows may share any three of
     * them but not all four. For example, box B on page 3 of unit U in volume V can appear only
     * once. Older databases get the toggle and virtual class columns at steps 23 and 39.
     */
    private static final String SQL_CREATE_PAGEBOX =
            "CREATE TABLE " + PageBoxDbSchema.TABLE_NAME + " (" +
            PageBoxDbSchema._ID + " INTEGER PRIMARY KEY," +
            PageBoxDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
            PageBoxDbSchema.COLUMN_NAME_UNIT_ID + TEXT_TYPE + COMMA_SEP +
            PageBoxDbSchema.COLUMN_NAME_PAGE_ID + INTEGER_TYPE + COMMA_SEP +
            PageBoxDbSchema.COLUMN_NAME_BOX_ID + TEXT_TYPE + COMMA_SEP +
            PageBoxDbSchema.COLUMN_NAME_TOGGLE_BTBID + TEXT_TYPE + COMMA_SEP +
            PageBoxDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + TEXT_TYPE + COMMA_SEP +
            PageBoxDbSchema.COLUMN_NAME_VISIBLE + INTEGER_TYPE + COMMA_SEP +
            "unique (" + PageBoxDbSchema.COLUMN_NAME_VOLUME_ID + COMMA_SEP +
                         PageBoxDbSchema.COLUMN_NAME_UNIT_ID + COMMA_SEP +
                         PageBoxDbSchema.COLUMN_NAME_PAGE_ID + COMMA_SEP +
                         PageBoxDbSchema.COLUMN_NAME_BOX_ID +
                        ") " + " )";

    // --- NOTES ---

    private static final String SQL_CREATE_NOTEZANICHELLIHEADER =
            "CREATE TABLE " + NoteZanichelliHeaderDbSchema.TABLE_NAME + " (" +
            NoteZanichelliHeaderDbSchema._ID + " INTEGER PRIMARY KEY," +
            NoteZanichelliHeaderDbSchema.COLUMN_NAME_NOTE_UUID + TEXT_TYPE + COMMA_SEP +
            NoteZanichelliHeaderDbSchema.COLUMN_NAME_VCR_STATUS + TEXT_TYPE + COMMA_SEP +
            NoteZanichelliHeaderDbSchema.COLUMN_NAME_CREATED + INTEGER_TYPE + COMMA_SEP +
            NoteZanichelliHeaderDbSchema.COLUMN_NAME_UPDATED + INTEGER_TYPE + COMMA_SEP +
                    "unique (" + NoteZanichelliHeaderDbSchema.COLUMN_NAME_NOTE_UUID + ") " + " )";
    /**
     * Unique on note uuid. The version 12 step creates the table only when probing its _ID column
     * fails, and the version 30 step drops and recreates it, so rows stored before version 30 do
     * not carry over.
     */
    private static final String SQL_CREATE_NOTEZANICHELLI =
            "CREATE TABLE " + NoteZanichelliDbSchema.TABLE_NAME + " (" +
            NoteZanichelliDbSchema._ID + " INTEGER PRIMARY KEY," +
            NoteZanichelliDbSchema.COLUMN_NAME_NOTE_UUID + TEXT_TYPE + COMMA_SEP +
            NoteZanichelliDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
            NoteZanichelliDbSchema.COLUMN_NAME_UNIT_ID + TEXT_TYPE + COMMA_SEP +
            NoteZanichelliDbSchema.COLUMN_NAME_PAGE_BTBID + TEXT_TYPE + COMMA_SEP +
            NoteZanichelliDbSchema.COLUMN_NAME_PAGE_ID + TEXT_TYPE + COMMA_SEP +
            NoteZanichelliDbSchema.COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
            NoteZanichelliDbSchema.COLUMN_NAME_CREATED + INTEGER_TYPE + COMMA_SEP +
            NoteZanichelliDbSchema.COLUMN_NAME_UPDATED + INTEGER_TYPE + COMMA_SEP +
                    "unique (" + NoteZanichelliDbSchema.COLUMN_NAME_NOTE_UUID + ") " + " )";
    /**
     * One row per page uuid: several pages may share a note uuid, but a page uuid appears at most
     * once.
     */
    private static final String SQL_CREATE_NOTEPAGEZANICHELLI =
            "CREATE TABLE " + NotePageZanichelliDbSchema.TABLE_NAME + " (" +
            NotePageZanichelliDbSchema._ID + " INTEGER PRIMARY KEY," +
            NotePageZanichelliDbSchema.COLUMN_NAME_NOTE_UUID + TEXT_TYPE + COMMA_SEP +
            NotePageZanichelliDbSchema.COLUMN_NAME_PAGE_UUID + TEXT_TYPE + COMMA_SEP +
            NotePageZanichelliDbSchema.COLUMN_NAME_CREATED + INTEGER_TYPE + COMMA_SEP +
                    "unique (" + NotePageZanichelliDbSchema.COLUMN_NAME_PAGE_UUID + ") " + " )";
    /**
     * Item rows are unique on item uuid. Each row carries the uuids of the note and page it
     * belongs to, a type, a box given by x, y, w, h and z, and a text value. No foreign key ties
     * items to the page or note tables.
     */
    private static final String SQL_CREATE_NOTEITEMZANICHELLI =
            "CREATE TABLE " + NoteItemZanichelliDbSchema.TABLE_NAME + " (" +
            NoteItemZanichelliDbSchema._ID + " INTEGER PRIMARY KEY," +
            NoteItemZanichelliDbSchema.COLUMN_NAME_NOTE_UUID + TEXT_TYPE + COMMA_SEP +
            NoteItemZanichelliDbSchema.COLUMN_NAME_PAGE_UUID + TEXT_TYPE + COMMA_SEP +
            NoteItemZanichelliDbSchema.COLUMN_NAME_ITEM_UUID + TEXT_TYPE + COMMA_SEP +
            NoteItemZanichelliDbSchema.COLUMN_NAME_ITEM_TYPE + TEXT_TYPE + COMMA_SEP +
            NoteItemZanichelliDbSchema.COLUMN_NAME_X + INTEGER_TYPE + COMMA_SEP +
            NoteItemZanichelliDbSchema.COLUMN_NAME_Y + INTEGER_TYPE + COMMA_SEP +
            NoteItemZanichelliDbSchema.COLUMN_NAME_W + INTEGER_TYPE + COMMA_SEP +
            NoteItemZanichelliDbSchema.COLUMN_NAME_H + INTEGER_TYPE + COMMA_SEP +
            NoteItemZanichelliDbSchema.COLUMN_NAME_Z + INTEGER_TYPE + COMMA_SEP +
            NoteItemZanichelliDbSchema.COLUMN_NAME_VALUE + TEXT_TYPE + COMMA_SEP +
            NoteItemZanichelliDbSchema.COLUMN_NAME_CREATED + INTEGER_TYPE + COMMA_SEP +
                    "unique (" + NoteItemZanichelliDbSchema.COLUMN_NAME_ITEM_UUID + ") " + " )";
    /**
     * Cache counterpart of the note table above, with the same columns and the same unique note
     * uuid, kept as a separate table.
     */
    private static final String SQL_CREATE_NOTEZANICHELLICACHE =
            "CREATE TABLE " + NoteZanichelliCacheDbSchema.TABLE_NAME + " (" +
            NoteZanichelliCacheDbSchema._ID + " INTEGER PRIMARY KEY," +
            NoteZanichelliCacheDbSchema.COLUMN_NAME_NOTE_UUID + TEXT_TYPE + COMMA_SEP +
            NoteZanichelliCacheDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
            NoteZanichelliCacheDbSchema.COLUMN_NAME_UNIT_ID + TEXT_TYPE + COMMA_SEP +
            NoteZanichelliCacheDbSchema.COLUMN_NAME_PAGE_BTBID + TEXT_TYPE + COMMA_SEP +
            NoteZanichelliCacheDbSchema.COLUMN_NAME_PAGE_ID + TEXT_TYPE + COMMA_SEP +
            NoteZanichelliCacheDbSchema.COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
            NoteZanichelliCacheDbSchema.COLUMN_NAME_CREATED + INTEGER_TYPE + COMMA_SEP +
            NoteZanichelliCacheDbSchema.COLUMN_NAME_UPDATED + INTEGER_TYPE + COMMA_SEP +
                    "unique (" + NoteZanichelliCacheDbSchema.COLUMN_NAME_NOTE_UUID + ") " + " )";
    /**
     * Cache counterpart of the note page table, unique on page uuid.
     */
    private static final String SQL_CREATE_NOTEPAGEZANICHELLICACHE =
            "CREATE TABLE " + NotePageZanichelliCacheDbSchema.TABLE_NAME + " (" +
            NotePageZanichelliCacheDbSchema._ID + " INTEGER PRIMARY KEY," +
            NotePageZanichelliCacheDbSchema.COLUMN_NAME_NOTE_UUID + TEXT_TYPE + COMMA_SEP +
            NotePageZanichelliCacheDbSchema.COLUMN_NAME_PAGE_UUID + TEXT_TYPE + COMMA_SEP +
            NotePageZanichelliCacheDbSchema.COLUMN_NAME_CREATED + INTEGER_TYPE + COMMA_SEP +
                    "unique (" + NotePageZanichelliCacheDbSchema.COLUMN_NAME_PAGE_UUID + ") " + " )";
    /**
     * Cache counterpart of the note item table, unique on item uuid. All three cache tables are
     * created in onCreate and recreated empty in the version 30 step, together with the tables
     * they mirror.
     */
    private static final String SQL_CREATE_NOTEITEMZANICHELLICACHE =
            "CREATE TABLE " + NoteItemZanichelliCacheDbSchema.TABLE_NAME + " (" +
            NoteItemZanichelliCacheDbSchema._ID + " INTEGER PRIMARY KEY," +
            NoteItemZanichelliCacheDbSchema.COLUMN_NAME_NOTE_UUID + TEXT_TYPE + COMMA_SEP +
            NoteItemZanichelliCacheDbSchema.COLUMN_NAME_PAGE_UUID + TEXT_TYPE + COMMA_SEP +
            NoteItemZanichelliCacheDbSchema.COLUMN_NAME_ITEM_UUID + TEXT_TYPE + COMMA_SEP +
            NoteItemZanichelliCacheDbSchema.COLUMN_NAME_ITEM_TYPE + TEXT_TYPE + COMMA_SEP +
            NoteItemZanichelliCacheDbSchema.COLUMN_NAME_X + INTEGER_TYPE + COMMA_SEP +
            NoteItemZanichelliCacheDbSchema.COLUMN_NAME_Y + INTEGER_TYPE + COMMA_SEP +
            NoteItemZanichelliCacheDbSchema.COLUMN_NAME_W + INTEGER_TYPE + COMMA_SEP +
            NoteItemZanichelliCacheDbSchema.COLUMN_NAME_H + INTEGER_TYPE + COMMA_SEP +
            NoteItemZanichelliCacheDbSchema.COLUMN_NAME_Z + INTEGER_TYPE + COMMA_SEP +
            NoteItemZanichelliCacheDbSchema.COLUMN_NAME_VALUE + TEXT_TYPE + COMMA_SEP +
            NoteItemZanichelliCacheDbSchema.COLUMN_NAME_CREATED + INTEGER_TYPE + COMMA_SEP +
                    "unique (" + NoteItemZanichelliCacheDbSchema.COLUMN_NAME_ITEM_UUID + ") " + " )";

    /**
     * With IF EXISTS, the drop does nothing when the table is missing. The bare drop table
     * statements of the version 30 step throw in that case instead, so each of them is wrapped in
     * its own try.
     */
    private static final String SQL_DROP_VOLUME =
            "DROP TABLE IF EXISTS " + VolumeDbSchema.TABLE_NAME;
    /**
     * Runs at the end of every upgrade, clearing the volume copy table before
     * SQL_CREATE_VOLUME_COPY rebuilds it.
     */
    private static final String SQL_DROP_VOLUME_COPY =
            "DROP TABLE IF EXISTS " + VolumeCopyDbSchema.TABLE_NAME;
    /**
     * Used only by the version 6 step, paired with SQL_DROP_VOLUME, before both tables are
     * recreated from their current definitions.
     */
    private static final String SQL_DROP_UNIT =
            "DROP TABLE IF EXISTS " + UnitDbSchema.TABLE_NAME;

    /**
     * Unique on ink uuid; points are stored as text and the stroke width as REAL. Databases older
     * than version 15 receive this full definition in the version 15 step, so the version 39 step
     * adds the virtual class column only when oldVersion is at least 15.
     */
    private static final String SQL_CREATE_INK =
            "CREATE TABLE " + InkDbSchema.TABLE_NAME + " (" +
            InkDbSchema._ID + " INTEGER PRIMARY KEY," +
            InkDbSchema.COLUMN_NAME_INK_UUID + TEXT_TYPE + COMMA_SEP +
            InkDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
            InkDbSchema.COLUMN_NAME_UNIT_ID + TEXT_TYPE + COMMA_SEP +
            InkDbSchema.COLUMN_NAME_REF_BTBID + TEXT_TYPE + COMMA_SEP +
            InkDbSchema.COLUMN_NAME_POINTS + TEXT_TYPE + COMMA_SEP +
            InkDbSchema.COLUMN_NAME_COLOR + TEXT_TYPE + COMMA_SEP +
            InkDbSchema.COLUMN_NAME_STROKE + FLOAT_TYPE + COMMA_SEP +
            InkDbSchema.COLUMN_NAME_LINETYPE + INTEGER_TYPE + COMMA_SEP +
            InkDbSchema.COLUMN_NAME_TYPE + INTEGER_TYPE + COMMA_SEP +
            InkDbSchema.COLUMN_NAME_ALPHA + INTEGER_TYPE + COMMA_SEP +
            InkDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + TEXT_TYPE + COMMA_SEP +
            InkDbSchema.COLUMN_NAME_CREATED + INTEGER_TYPE + COMMA_SEP +
            InkDbSchema.COLUMN_NAME_UPDATED + INTEGER_TYPE + COMMA_SEP +
            "unique (" + InkDbSchema.COLUMN_NAME_INK_UUID + ") " + " )";
    /**
     * Unique on shape uuid, with a box, a z order and a REAL rotation. The version 16 step creates
     * the table in full, so the virtual class ALTER at step 39 runs only for oldVersion 16 or
     * above.
     */
    private static final String SQL_CREATE_SHAPE =
            "CREATE TABLE " + ShapeDbSchema.TABLE_NAME + " (" +
            ShapeDbSchema._ID + " INTEGER PRIMARY KEY," +
            ShapeDbSchema.COLUMN_NAME_SHAPE_UUID + TEXT_TYPE + COMMA_SEP +
            ShapeDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
            ShapeDbSchema.COLUMN_NAME_UNIT_ID + TEXT_TYPE + COMMA_SEP +
            ShapeDbSchema.COLUMN_NAME_REF_BTBID + TEXT_TYPE + COMMA_SEP +
            ShapeDbSchema.COLUMN_NAME_SHAPETYPE + INTEGER_TYPE + COMMA_SEP +
            ShapeDbSchema.COLUMN_NAME_X + INTEGER_TYPE + COMMA_SEP +
            ShapeDbSchema.COLUMN_NAME_Y + INTEGER_TYPE + COMMA_SEP +
            ShapeDbSchema.COLUMN_NAME_W + INTEGER_TYPE + COMMA_SEP +
            ShapeDbSchema.COLUMN_NAME_H + INTEGER_TYPE + COMMA_SEP +
            ShapeDbSchema.COLUMN_NAME_Z + INTEGER_TYPE + COMMA_SEP +
            ShapeDbSchema.COLUMN_NAME_ROTATION + FLOAT_TYPE + COMMA_SEP +
            ShapeDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + TEXT_TYPE + COMMA_SEP +
            ShapeDbSchema.COLUMN_NAME_CREATED + INTEGER_TYPE + COMMA_SEP +
            ShapeDbSchema.COLUMN_NAME_UPDATED + INTEGER_TYPE + COMMA_SEP +
            "unique (" + ShapeDbSchema.COLUMN_NAME_SHAPE_UUID + ") " + " )";

    /**
     * This definition and SQL_CREATE_STATETEMPORARYQUEUE list the same columns in the same order.
     * The temporary queue rebuild in onUpgrade copies its rows by column position.
     */
    private static final String SQL_CREATE_STATEQUEUE =
            "CREATE TABLE " + StateQueueDbSchema.TABLE_NAME + " (" +
                    StateQueueDbSchema._ID + " INTEGER PRIMARY KEY," +
                    StateQueueDbSchema.COLUMN_NAME_STATE_UUID + TEXT_TYPE + COMMA_SEP +
                    StateQueueDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
                    StateQueueDbSchema.COLUMN_NAME_QPLUS_REF + TEXT_TYPE + COMMA_SEP +
                    StateQueueDbSchema.COLUMN_NAME_UNIT_BTBID + TEXT_TYPE + COMMA_SEP +
                    StateQueueDbSchema.COLUMN_NAME_NOTE_UUID + TEXT_TYPE + COMMA_SEP +
                    StateQueueDbSchema.COLUMN_NAME_OBJ_BTBID + TEXT_TYPE + COMMA_SEP +
                    StateQueueDbSchema.COLUMN_NAME_OP + TEXT_TYPE + COMMA_SEP +
                    StateQueueDbSchema.COLUMN_NAME_OBJ_CLASS + TEXT_TYPE + COMMA_SEP +
                    StateQueueDbSchema.COLUMN_NAME_PAYLOAD + TEXT_TYPE + COMMA_SEP +
                    StateQueueDbSchema.COLUMN_NAME_CREATED + INTEGER_TYPE + " )";
    /**
     * For oldVersion below 30, this table is first created empty in the version 30 step, so it
     * exists before the version 46 rebuild copies from it.
     */
    private static final String SQL_CREATE_STATETEMPORARYQUEUE =
            "CREATE TABLE " + StateTemporaryQueueDbSchema.TABLE_NAME + " (" +
                    StateTemporaryQueueDbSchema._ID + " INTEGER PRIMARY KEY," +
                    StateTemporaryQueueDbSchema.COLUMN_NAME_STATE_UUID + TEXT_TYPE + COMMA_SEP +
                    StateTemporaryQueueDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
                    StateTemporaryQueueDbSchema.COLUMN_NAME_QPLUS_REF + TEXT_TYPE + COMMA_SEP +
                    StateTemporaryQueueDbSchema.COLUMN_NAME_UNIT_BTBID + TEXT_TYPE + COMMA_SEP +
                    StateTemporaryQueueDbSchema.COLUMN_NAME_NOTE_UUID + TEXT_TYPE + COMMA_SEP +
                    StateTemporaryQueueDbSchema.COLUMN_NAME_OBJ_BTBID + TEXT_TYPE + COMMA_SEP +
                    StateTemporaryQueueDbSchema.COLUMN_NAME_OP + TEXT_TYPE + COMMA_SEP +
                    StateTemporaryQueueDbSchema.COLUMN_NAME_OBJ_CLASS + TEXT_TYPE + COMMA_SEP +
                    StateTemporaryQueueDbSchema.COLUMN_NAME_PAYLOAD + TEXT_TYPE + COMMA_SEP +
                    StateTemporaryQueueDbSchema.COLUMN_NAME_CREATED + INTEGER_TYPE + " )";
    /**
     * No unique clause. The version 24 step creates the table in full, so the version 42 step adds
     * the virtual class column only to tables that already existed, meaning oldVersion 24 to 41.
     */
    private static final String SQL_CREATE_STATEWAITING =
            "CREATE TABLE " + StateWaitingDbSchema.TABLE_NAME + " (" +
                    StateWaitingDbSchema._ID + " INTEGER PRIMARY KEY," +
                    StateWaitingDbSchema.COLUMN_NAME_STATE_UUID + TEXT_TYPE + COMMA_SEP +
                    StateWaitingDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + TEXT_TYPE + COMMA_SEP +
                    StateWaitingDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
                    StateWaitingDbSchema.COLUMN_NAME_UNIT_BTBID + TEXT_TYPE + COMMA_SEP +
                    StateWaitingDbSchema.COLUMN_NAME_OBJ_TYPE + TEXT_TYPE + COMMA_SEP +
                    StateWaitingDbSchema.COLUMN_NAME_PAYLOAD + TEXT_TYPE + COMMA_SEP +
                    StateWaitingDbSchema.COLUMN_NAME_CREATED + INTEGER_TYPE + " )";
    /**
     * Width, height and a metatag string per crop. There is no unique clause, so nothing prevents
     * two rows with one crop uuid. The table is created at step 25 and no later step alters it.
     */
    private static final String SQL_CREATE_CROP =
            "CREATE TABLE " + CropDbSchema.TABLE_NAME + " (" +
                    CropDbSchema._ID + " INTEGER PRIMARY KEY," +
                    CropDbSchema.COLUMN_NAME_CROP_UUID + TEXT_TYPE + COMMA_SEP +
                    CropDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
                    CropDbSchema.COLUMN_NAME_W + INTEGER_TYPE + COMMA_SEP +
                    CropDbSchema.COLUMN_NAME_H + INTEGER_TYPE + COMMA_SEP +
                    CropDbSchema.COLUMN_NAME_METATAG + TEXT_TYPE + COMMA_SEP +
                    CropDbSchema.COLUMN_NAME_CREATED + INTEGER_TYPE + " )";
    /**
     * Unique on volume, unit, page id and state uuid together, so inserting the same four values
     * twice violates the constraint. A row with NULL in any of the four never conflicts under
     * SQLite's NULL rules. The table is created in full at step 35.
     */
    private static final String SQL_CREATE_BOOKMARKS =
            "CREATE TABLE " + BookmarksDbSchema.TABLE_NAME + " (" +
                    BookmarksDbSchema._ID + " INTEGER PRIMARY KEY," +
                    BookmarksDbSchema.COLUMN_NAME_STATE_UUID + TEXT_TYPE + COMMA_SEP +
                    BookmarksDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
                    BookmarksDbSchema.COLUMN_NAME_UNIT_ID + TEXT_TYPE + COMMA_SEP +
                    BookmarksDbSchema.COLUMN_NAME_PAGE_ID + INTEGER_TYPE + COMMA_SEP +
                    BookmarksDbSchema.COLUMN_NAME_PAGE_BTBID + TEXT_TYPE + COMMA_SEP +
                    BookmarksDbSchema.COLUMN_NAME_CREATED + INTEGER_TYPE + COMMA_SEP +
                    "unique (" + BookmarksDbSchema.COLUMN_NAME_VOLUME_ID + COMMA_SEP +
                    BookmarksDbSchema.COLUMN_NAME_UNIT_ID + COMMA_SEP +
                    BookmarksDbSchema.COLUMN_NAME_PAGE_ID + COMMA_SEP +
                    BookmarksDbSchema.COLUMN_NAME_STATE_UUID +
                    ") " + " )";

    /**
     * Position, href and mime type per linker, with no unique clause. Step 36 creates the table;
     * step 41 adds the virtual class column only when oldVersion is 36 or more, since a table made
     * at step 36 already has it.
     */
    private static final String SQL_CREATE_LINKER =
            "CREATE TABLE " + LinkerDbSchema.TABLE_NAME + " (" +
                    LinkerDbSchema._ID + " INTEGER PRIMARY KEY," +
                    LinkerDbSchema.COLUMN_NAME_LINKER_ID + TEXT_TYPE + COMMA_SEP +
                    LinkerDbSchema.COLUMN_NAME_RESOURCE_ID + TEXT_TYPE + COMMA_SEP +
                    LinkerDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
                    LinkerDbSchema.COLUMN_NAME_UNIT_ID + TEXT_TYPE + COMMA_SEP +
                    LinkerDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + TEXT_TYPE + COMMA_SEP +
                    LinkerDbSchema.COLUMN_NAME_REF_BTBID + TEXT_TYPE + COMMA_SEP +
                    LinkerDbSchema.COLUMN_NAME_X + INTEGER_TYPE + COMMA_SEP +
                    LinkerDbSchema.COLUMN_NAME_Y + INTEGER_TYPE + COMMA_SEP +
                    LinkerDbSchema.COLUMN_NAME_HREF + TEXT_TYPE + COMMA_SEP +
                    LinkerDbSchema.COLUMN_NAME_MIMETYPE + TEXT_TYPE + " )";
    /**
     * Step 37 creates this table in full. For that reason the virtual class ALTER at step 41 is
     * limited to oldVersion 37 and up, and the minimized ALTER at step 51 is wrapped in a try.
     */
    private static final String SQL_CREATE_TEXTAREA =
            "CREATE TABLE " + TextAreaDbSchema.TABLE_NAME + " (" +
                    TextAreaDbSchema._ID + " INTEGER PRIMARY KEY," +
                    TextAreaDbSchema.COLUMN_NAME_AREA_ID + TEXT_TYPE + COMMA_SEP +
                    TextAreaDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
                    TextAreaDbSchema.COLUMN_NAME_UNIT_ID + TEXT_TYPE + COMMA_SEP +
                    TextAreaDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + TEXT_TYPE + COMMA_SEP +
                    TextAreaDbSchema.COLUMN_NAME_X + INTEGER_TYPE + COMMA_SEP +
                    TextAreaDbSchema.COLUMN_NAME_Y + INTEGER_TYPE + COMMA_SEP +
                    TextAreaDbSchema.COLUMN_NAME_W + INTEGER_TYPE + COMMA_SEP +
                    TextAreaDbSchema.COLUMN_NAME_H + INTEGER_TYPE + COMMA_SEP +
                    TextAreaDbSchema.COLUMN_NAME_REF_BTBID + TEXT_TYPE + COMMA_SEP +
                    TextAreaDbSchema.COLUMN_NAME_CONTENT + TEXT_TYPE + COMMA_SEP +
                    TextAreaDbSchema.COLUMN_NAME_MINIMIZED + INTEGER_TYPE + " )";
    /**
     * Unique on volume, unit, unit btbid, resource type and download name together. The sizes and
     * last-modified value are integers. Step 43 creates the table in full, so the decompressed
     * size ALTER at step 140 runs only for oldVersion 43 to 139.
     */
    private static final String SQL_CREATE_UNIT_RESOURCE =
            "CREATE TABLE " + UnitResourceDbSchema.TABLE_NAME + " (" +
                    UnitResourceDbSchema._ID + " INTEGER PRIMARY KEY," +
                    UnitResourceDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
                    UnitResourceDbSchema.COLUMN_NAME_UNIT_ID + TEXT_TYPE + COMMA_SEP +
                    UnitResourceDbSchema.COLUMN_NAME_UNIT_BTBID + TEXT_TYPE + COMMA_SEP +
                    UnitResourceDbSchema.COLUMN_NAME_RESOURCE_TYPE + TEXT_TYPE + COMMA_SEP +
                    UnitResourceDbSchema.COLUMN_NAME_DOWNLOAD_NAME + TEXT_TYPE + COMMA_SEP +
                    UnitResourceDbSchema.COLUMN_NAME_DOWNLOAD_ISBN + TEXT_TYPE + COMMA_SEP +
                    UnitResourceDbSchema.COLUMN_NAME_DOWNLOAD_STATE + INTEGER_TYPE + COMMA_SEP +
                    UnitResourceDbSchema.COLUMN_NAME_DOWNLOAD_TOTAL_SIZE + INTEGER_TYPE + COMMA_SEP +
                    UnitResourceDbSchema.COLUMN_NAME_DOWNLOAD_SIZE + INTEGER_TYPE + COMMA_SEP +
                    UnitResourceDbSchema.COLUMN_NAME_DECOMPRESSED_SIZE + INTEGER_TYPE + COMMA_SEP +
                    UnitResourceDbSchema.COLUMN_NAME_DOWNLOAD_LAST_MODIFIED + INTEGER_TYPE + COMMA_SEP +
                    "unique (" + UnitResourceDbSchema.COLUMN_NAME_VOLUME_ID + COMMA_SEP +
                    UnitResourceDbSchema.COLUMN_NAME_UNIT_ID + COMMA_SEP +
                    UnitResourceDbSchema.COLUMN_NAME_UNIT_BTBID + COMMA_SEP +
                    UnitResourceDbSchema.COLUMN_NAME_RESOURCE_TYPE + COMMA_SEP +
                    UnitResourceDbSchema.COLUMN_NAME_DOWNLOAD_NAME +
                    ") " + " )";

    /**
     * Unique on map uuid; each row names a parent map uuid and its page. The page id here is TEXT,
     * unlike the INTEGER page id of the postit, page box and bookmark tables.
     */
    private static final String SQL_CREATE_MAPS =
            "CREATE TABLE " + MapDbSchema.TABLE_NAME + " (" +
                    MapDbSchema._ID + " INTEGER PRIMARY KEY," +
                    MapDbSchema.COLUMN_NAME_STATE_UUID + TEXT_TYPE + COMMA_SEP +
                    MapDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
                    MapDbSchema.COLUMN_NAME_UNIT_ID + TEXT_TYPE + COMMA_SEP +
                    MapDbSchema.COLUMN_NAME_PAGE_BTBID + TEXT_TYPE + COMMA_SEP +
                    MapDbSchema.COLUMN_NAME_PAGE_ID + TEXT_TYPE + COMMA_SEP +
                    MapDbSchema.COLUMN_NAME_MAP_UUID + TEXT_TYPE + COMMA_SEP +
                    MapDbSchema.COLUMN_NAME_MAP_PARENT_UUID + TEXT_TYPE + COMMA_SEP +
                    MapDbSchema.COLUMN_NAME_MAP_TITLE + TEXT_TYPE + COMMA_SEP +
                    MapDbSchema.COLUMN_NAME_CREATED + INTEGER_TYPE + COMMA_SEP +
                    "unique (" + MapDbSchema.COLUMN_NAME_MAP_UUID + ") " + " )";

    /**
     * Unique on volume id. Step 100 creates the table in full. Step 130 adds the normalized title
     * and published date columns only where the table already existed (oldVersion 100 to 129),
     * then fills normalized titles through MetaInfManager.
     */
    private static final String SQL_CREATE_META_INF_DATA =
            "CREATE TABLE " + MetaInfDataSchema.TABLE_NAME + " (" +
                    MetaInfDataSchema._ID + " INTEGER PRIMARY KEY," +
                    MetaInfDataSchema.COLUMN_NAME_IDBOOKZ + TEXT_TYPE + COMMA_SEP +
                    MetaInfDataSchema.COLUMN_NAME_TOPIC + TEXT_TYPE + COMMA_SEP +
                    MetaInfDataSchema.COLUMN_NAME_PUBLISHER + TEXT_TYPE + COMMA_SEP +
                    MetaInfDataSchema.COLUMN_NAME_LEVEL + TEXT_TYPE + COMMA_SEP +
                    MetaInfDataSchema.COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
                    MetaInfDataSchema.COLUMN_NAME_NORMALIZED_TITLE + TEXT_TYPE + COMMA_SEP +
                    MetaInfDataSchema.COLUMN_NAME_PUBLISHER_GROUP + TEXT_TYPE + COMMA_SEP +
                    MetaInfDataSchema.COLUMN_NAME_AUTHOR + TEXT_TYPE + COMMA_SEP +
                    MetaInfDataSchema.COLUMN_NAME_COVER + TEXT_TYPE + COMMA_SEP +
                    MetaInfDataSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
                    MetaInfDataSchema.COLUMN_NAME_PUBLISHER_ID + INTEGER_TYPE + COMMA_SEP +
                    MetaInfDataSchema.COLUMN_NAME_PUBLISHED_DATE + INTEGER_TYPE + COMMA_SEP +
                    "unique (" + MetaInfDataSchema.COLUMN_NAME_VOLUME_ID + ") " + " )";

    /**
     * Per unit, stores the file path, file orig and resource type columns, with no unique clause;
     * the table is created at step 105.
     */
    private static final String SQL_CREATE_FILES_MAP =
            "CREATE TABLE " + FileMapSchema.TABLE_NAME + " (" +
                    FileMapSchema._ID + " INTEGER PRIMARY KEY," +
                    FileMapSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE + COMMA_SEP +
                    FileMapSchema.COLUMN_NAME_UNIT_ID + TEXT_TYPE + COMMA_SEP +
                    FileMapSchema.COLUMN_NAME_UNIT_BTBID + TEXT_TYPE + COMMA_SEP +
                    FileMapSchema.COLUMN_NAME_FILE_PATH + TEXT_TYPE + COMMA_SEP +
                    FileMapSchema.COLUMN_NAME_FILE_ORIG + TEXT_TYPE + COMMA_SEP +
                    FileMapSchema.COLUMN_NAME_RESOURCE_TYPE + TEXT_TYPE + " )";

    /**
     * Nothing is opened here; the base class opens or creates the file on the first
     * getWritableDatabase or getReadableDatabase call. The null CursorFactory selects its default
     * cursors, and DATABASE_VERSION is the value it compares against the stored version.
     */
    public BooktabDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Called only when the file has no schema version yet. The base class then stores
     * DATABASE_VERSION, so none of the onUpgrade steps run on this file until that constant is
     * raised.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // No table references another, so the creation order matters only for the index, which
        // needs the volume table first.
        db.execSQL(SQL_CREATE_POSTIT);
        db.execSQL(SQL_CREATE_NOTE);
        db.execSQL(SQL_CREATE_UNIT);
        db.execSQL(SQL_CREATE_VOLUME);
        // Written with literal names rather than the contract constants; the version 100 upgrade
        // step creates the same index name on upgraded databases.
        db.execSQL("CREATE INDEX volume_id_idx ON volume(volume_id)");
        // The volume copy table starts empty, just as it ends every upgrade.
        db.execSQL(SQL_CREATE_VOLUME_COPY);
        db.execSQL(SQL_CREATE_PAGEBOX);

        db.execSQL(SQL_CREATE_NOTEZANICHELLIHEADER);
        db.execSQL(SQL_CREATE_NOTEZANICHELLI);
        db.execSQL(SQL_CREATE_NOTEPAGEZANICHELLI);
        db.execSQL(SQL_CREATE_NOTEITEMZANICHELLI);

        db.execSQL(SQL_CREATE_NOTEZANICHELLICACHE);
        db.execSQL(SQL_CREATE_NOTEPAGEZANICHELLICACHE);
        db.execSQL(SQL_CREATE_NOTEITEMZANICHELLICACHE);

        db.execSQL(SQL_CREATE_INK);
        db.execSQL(SQL_CREATE_SHAPE);

        db.execSQL(SQL_CREATE_STATEQUEUE);
        db.execSQL(SQL_CREATE_STATETEMPORARYQUEUE);
        db.execSQL(SQL_CREATE_STATEWAITING);

        db.execSQL(SQL_CREATE_CROP);
        db.execSQL(SQL_CREATE_BOOKMARKS);

        db.execSQL(SQL_CREATE_LINKER);
        db.execSQL(SQL_CREATE_TEXTAREA);

        db.execSQL(SQL_CREATE_UNIT_RESOURCE);

        db.execSQL(SQL_CREATE_MAPS);

        db.execSQL(SQL_CREATE_META_INF_DATA);

        db.execSQL(SQL_CREATE_FILES_MAP);
    }

    /**
     * Steps run in ascending order of their gate, and each takes effect when oldVersion is below
     * it. For example, a database at version 120 skips everything up to the step for 110, then
     * runs the steps for 130, 140 and 150 and the final volume copy rebuild. Because the base
     * class wraps this method in one transaction, an uncaught exception rolls back every step and
     * keeps the stored version, so the next open retries from the same oldVersion. newVersion is
     * only logged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.d("BOOKTAB", "SQL upgrade: " + oldVersion + " >> " + newVersion);

        // Set by the version 6 step once unit and volume have been recreated from their current
        // definitions. Most later ALTERs on those two tables test this flag, because SQLite
        // rejects adding a column that already exists; the remaining ones probe first or catch the
        // failure. For oldVersion 5 the flag becomes true; from 6 upward it stays false and every
        // such ALTER runs.
        boolean createUnit = false;

        // Before version 2 the note table did not exist, so it is created here with its current
        // columns.
        if(oldVersion < 2){
            db.execSQL(SQL_CREATE_NOTE);
        }
        // Drops unit and volume together with their rows and recreates them empty, so data in
        // these two tables does not survive an upgrade from below 6.
        if(oldVersion < 6){
            db.execSQL(SQL_DROP_UNIT);
            db.execSQL(SQL_CREATE_UNIT);
            db.execSQL(SQL_DROP_VOLUME);
            db.execSQL(SQL_CREATE_VOLUME);
            createUnit = true;
        }
        // For oldVersion 5 the recreated unit table already has the downloading column, so only
        // oldVersion 6, 7 and 8 run this ALTER.
        if(oldVersion < 9){
           if(!createUnit)
               db.execSQL("alter table unit add " + UnitDbSchema.COLUMN_NAME_DOWNLOADING + INTEGER_TYPE);
        }
        // Page box is created here with its current columns, toggle and virtual class included;
        // steps 23 and 39 take that into account.
        if(oldVersion < 11){
            db.execSQL(SQL_CREATE_PAGEBOX);
        }
        // Each probe selects with an always-false condition, so it reads no rows. It fails with
        // SQLiteException only when the table or column is missing, and the catch then adds the
        // publisher column or creates the missing note or note item table.
        if(oldVersion < 12){
            try {
                db.execSQL("select " + VolumeDbSchema.COLUMN_NAME_PUBLISHER + " from " + VolumeDbSchema.TABLE_NAME + " where 1 = 2 ");
            }catch(SQLiteException e){
                db.execSQL("alter table " + VolumeDbSchema.TABLE_NAME + " add " + VolumeDbSchema.COLUMN_NAME_PUBLISHER + TEXT_TYPE);
            }
            try{
                db.execSQL("select " + NoteZanichelliDbSchema._ID + " from " + NoteZanichelliDbSchema.TABLE_NAME + "  where 1 = 2 ");
            }catch(SQLiteException sqle){
                db.execSQL(SQL_CREATE_NOTEZANICHELLI);
            }
            try{
                db.execSQL("select " + NoteItemZanichelliDbSchema._ID + " from " + NoteItemZanichelliDbSchema.TABLE_NAME + "  where 1 = 2 ");
            }catch(SQLiteException sqle){
                db.execSQL(SQL_CREATE_NOTEITEMZANICHELLI);
            }
        }
        // Ink and shape are created here in full, virtual class column included, which is why step
        // 39 limits its ALTERs on them by oldVersion.
        if(oldVersion < 15){
            db.execSQL(SQL_CREATE_INK);
        }
        if(oldVersion < 16){
            db.execSQL(SQL_CREATE_SHAPE);
        }
        if(oldVersion < 17){
            db.execSQL("alter table " + PostitDbSchema.TABLE_NAME + " add " + PostitDbSchema.COLUMN_NAME_PDF_PAGE_MAP + TEXT_TYPE);
            // Existing postits get an empty string rather than NULL in the new column.
            db.execSQL("update " + PostitDbSchema.TABLE_NAME + " set " + PostitDbSchema.COLUMN_NAME_PDF_PAGE_MAP + " = '' ");
        }
        // The lower bound skips databases whose note table was just created in the version 2 step
        // with these columns; for oldVersion 1 these ALTERs would fail on duplicate columns.
        if(oldVersion < 18 && oldVersion >= 2){
            db.execSQL("alter table " + NoteDbSchema.TABLE_NAME + " add " + NoteDbSchema.COLUMN_NAME_UUID + TEXT_TYPE);
            db.execSQL("alter table " + NoteDbSchema.TABLE_NAME + " add " + NoteDbSchema.COLUMN_NAME_UPDATED + INTEGER_TYPE);
        }
        if(oldVersion < 19){
            // Runs for every oldVersion below 19 without a guard, so the postit table must already
            // exist without this column; a failure here aborts the whole upgrade.
            db.execSQL("alter table " + PostitDbSchema.TABLE_NAME + " add " + PostitDbSchema.COLUMN_NAME_REF_BTBID + TEXT_TYPE);
        }
        if(oldVersion < 20 && !createUnit){
            db.execSQL("alter table " + UnitDbSchema.TABLE_NAME + " add " + UnitDbSchema.COLUMN_NAME_UNIT_BTBID + TEXT_TYPE);
        }
        // Created with the qplus ref and note uuid columns already present, which is why step 30
        // adds those two columns only for oldVersion 22 or more.
        if(oldVersion < 22){
            db.execSQL(SQL_CREATE_STATEQUEUE);
        }
        // For oldVersion below 11, page box was created at step 11 with this column, so the ALTER
        // throws and the exception is swallowed; for oldVersion 11 to 22 the column is added.
        if(oldVersion < 23){
            try {
                db.execSQL("alter table " + PageBoxDbSchema.TABLE_NAME + " add " + PageBoxDbSchema.COLUMN_NAME_TOGGLE_BTBID + TEXT_TYPE);
            }catch(Exception e){
                // the column may already exist
            }
        }
        if(oldVersion < 24){
            db.execSQL(SQL_CREATE_STATEWAITING);
        }
        if(oldVersion < 25){
            db.execSQL(SQL_CREATE_CROP);
        }

        // SQLiteException extends android.database.SQLException, so each catch handles a drop of a
        // missing table. Each drop has its own try, so one missing table does not stop the others.
        // All six tables are then recreated empty from their current definitions, discarding their
        // earlier rows.
        if(oldVersion < 30){
            try {
                db.execSQL("drop table " + NoteZanichelliDbSchema.TABLE_NAME);
            }catch(SQLException e){
                Log.e("BOOKTAB", e.getMessage());
            }
            try {
                db.execSQL("drop table " + NotePageZanichelliDbSchema.TABLE_NAME);
            }catch(SQLException e){
                Log.e("BOOKTAB", e.getMessage());
            }
            try {
                db.execSQL("drop table " + NoteItemZanichelliDbSchema.TABLE_NAME);
            }catch(SQLException e){
                Log.e("BOOKTAB", e.getMessage());
            }
            try {
                db.execSQL("drop table " + NoteZanichelliCacheDbSchema.TABLE_NAME);
            }catch(SQLException e){
                Log.e("BOOKTAB", e.getMessage());
            }
            try {
                db.execSQL("drop table " + NotePageZanichelliCacheDbSchema.TABLE_NAME);
            }catch(SQLException e){
                Log.e("BOOKTAB", e.getMessage());
            }
            try {
                db.execSQL("drop table " + NoteItemZanichelliCacheDbSchema.TABLE_NAME);
            }catch(SQLException e){
                Log.e("BOOKTAB", e.getMessage());
            }
            db.execSQL(SQL_CREATE_NOTEZANICHELLI);

            db.execSQL(SQL_CREATE_NOTEPAGEZANICHELLI);

            db.execSQL(SQL_CREATE_NOTEITEMZANICHELLI);

            db.execSQL(SQL_CREATE_NOTEZANICHELLICACHE);

            db.execSQL(SQL_CREATE_NOTEPAGEZANICHELLICACHE);

            db.execSQL(SQL_CREATE_NOTEITEMZANICHELLICACHE);

            // The temporary queue is first created here, already in its current form.
            db.execSQL(SQL_CREATE_STATETEMPORARYQUEUE);

            // Queues made at step 22 already hold these columns, so only older queue tables
            // (oldVersion 22 to 29) get them by ALTER.
            if(oldVersion >= 22){
                db.execSQL("alter table " + StateQueueDbSchema.TABLE_NAME + " add " + StateQueueDbSchema.COLUMN_NAME_QPLUS_REF + TEXT_TYPE);
                db.execSQL("alter table " + StateQueueDbSchema.TABLE_NAME + " add " + StateQueueDbSchema.COLUMN_NAME_NOTE_UUID + TEXT_TYPE);
            }
        }

        if(oldVersion < 31){
            // This alter is wrapped, so an existing plusbook column only logs a message. The
            // author alter in the next step is skipped when the volume table was just recreated.
            try {
                db.execSQL("alter table " + VolumeDbSchema.TABLE_NAME + " add " + VolumeDbSchema.COLUMN_NAME_PLUSBOOK + TEXT_TYPE);
            }catch(SQLException e){
                Log.e("BOOKTAB", "Fallito aggiornamento volume: " + e.getMessage());
            }
        }

        // Skipped when createUnit is set, since the volume recreated at step 6 already lists
        // author.
        if(oldVersion < 32 && !createUnit){
            db.execSQL("alter table " + VolumeDbSchema.TABLE_NAME + " add " + VolumeDbSchema.COLUMN_NAME_AUTHOR + TEXT_TYPE);
        }
        if(oldVersion < 33 && !createUnit){
            db.execSQL("alter table " + UnitDbSchema.TABLE_NAME + " add " + UnitDbSchema.COLUMN_NAME_PLUSBOOK + TEXT_TYPE);
        }
        // Literal table and column names are used here. Both statements share one try, so if the
        // ALTER fails the update is skipped as well and the error is only logged.
        if(oldVersion < 34){
            try {
                db.execSQL("alter table volume add uniquebtbid TEXT");
                db.execSQL("update volume set uniquebtbid = 'true' ");
            }catch(SQLException e){
                Log.e("BOOKTAB", e.getMessage());
            }
        }
        if(oldVersion < 35){
            // Created in full; no later step alters bookmarks.
            db.execSQL(SQL_CREATE_BOOKMARKS);
        }
        if(oldVersion < 36){
            db.execSQL(SQL_CREATE_LINKER);
        }
        if(oldVersion < 37){
            db.execSQL(SQL_CREATE_TEXTAREA);
        }
        // Adds the virtual class column wherever a table predates it, then sets it to '' in every
        // table. The ink, shape and page box ALTERs run only when oldVersion shows the table
        // existed before steps 15, 16 and 11 created it in full, but the updates always run. For
        // oldVersion 12, ink and shape were just created empty, so their updates change nothing.
        if(oldVersion < 39){
            db.execSQL("alter table " + PostitDbSchema.TABLE_NAME + " add " + PostitDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + TEXT_TYPE);
            db.execSQL("update " + PostitDbSchema.TABLE_NAME + " set " + PostitDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + " = '' ");
            if(!createUnit)
                db.execSQL("alter table " + VolumeDbSchema.TABLE_NAME + " add " + VolumeDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + TEXT_TYPE);
            db.execSQL("update " + VolumeDbSchema.TABLE_NAME + " set " + VolumeDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + " = '' ");
            if(oldVersion >= 15)
                db.execSQL("alter table " + InkDbSchema.TABLE_NAME + " add " + InkDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + TEXT_TYPE);
            db.execSQL("update " + InkDbSchema.TABLE_NAME + " set " + InkDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + " = '' ");
            if(oldVersion >= 16)
                db.execSQL("alter table " + ShapeDbSchema.TABLE_NAME + " add " + ShapeDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + TEXT_TYPE);
            db.execSQL("update " + ShapeDbSchema.TABLE_NAME + " set " + ShapeDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + " = '' ");
            if(oldVersion >= 11)
                db.execSQL("alter table " + PageBoxDbSchema.TABLE_NAME + " add " + PageBoxDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + TEXT_TYPE);
            db.execSQL("update " + PageBoxDbSchema.TABLE_NAME + " set " + PageBoxDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + " = '' ");
            // The note header table is first created here.
            db.execSQL(SQL_CREATE_NOTEZANICHELLIHEADER);
        }
        if(oldVersion < 40 && !createUnit){
            db.execSQL("alter table " + VolumeDbSchema.TABLE_NAME + " add " + VolumeDbSchema.COLUMN_NAME_VIRTUALCLASS_ACTIVE + TEXT_TYPE);
        }
        if(oldVersion < 41){
            // Linker and text area tables made at steps 36 and 37 already carry the column, hence
            // the lower bounds.
            if(oldVersion >= 36)
                db.execSQL("alter table " + LinkerDbSchema.TABLE_NAME + " add " + LinkerDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + TEXT_TYPE);
            if(oldVersion >= 37)
                db.execSQL("alter table " + TextAreaDbSchema.TABLE_NAME + " add " + TextAreaDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + TEXT_TYPE);
        }
        // A state waiting table created at step 24 already has the column, so only tables from
        // before this upgrade (oldVersion 24 to 41) need it.
        if(oldVersion < 42 && oldVersion >= 24){
            db.execSQL("alter table " + StateWaitingDbSchema.TABLE_NAME + " add " + StateWaitingDbSchema.COLUMN_NAME_VIRTUALCLASS_UUID + TEXT_TYPE);
        }
        if(oldVersion < 43){
            db.execSQL(SQL_CREATE_UNIT_RESOURCE);
        }
        // Existing rows get the fixed version string. When createUnit is set, both the ALTER and
        // the update are skipped, which loses nothing because the volume table recreated at step 6
        // is empty.
        if(oldVersion < 44 && !createUnit){
            db.execSQL("alter table " + VolumeDbSchema.TABLE_NAME + " add " + VolumeDbSchema.COLUMN_NAME_VERSION + TEXT_TYPE);
            String theVersion = "0.9";
            db.execSQL("update " + VolumeDbSchema.TABLE_NAME + " set " + VolumeDbSchema.COLUMN_NAME_VERSION + " = '" + theVersion + "'");
        }
        if(oldVersion < 45){
            db.execSQL(SQL_CREATE_MAPS);
        }
        // The queue tables are rebuilt by copy, drop, recreate and reinsert so they take the
        // current definition while keeping their rows. The state queue insert names its columns;
        // the temporary queue insert uses select *, so its columns are matched by position.
        if(oldVersion < 46){
            //StateQueue
            db.execSQL("create table sqtemp as select * from " + StateQueueDbSchema.TABLE_NAME);
            // create table as select keeps the rows but not the primary key; the copy lives only
            // until the reinsert below.
            db.execSQL("DROP TABLE IF EXISTS " + StateQueueDbSchema.TABLE_NAME);
            db.execSQL(SQL_CREATE_STATEQUEUE);
            // Naming all eleven columns on both sides copies the _ID values too, so row ids
            // survive the rebuild. The select needs every one of these columns in sqtemp, which
            // the step 22 definition or the step 30 ALTERs provide.
            String sqCols = StateQueueDbSchema._ID + COMMA_SEP +
                    StateQueueDbSchema.COLUMN_NAME_STATE_UUID + COMMA_SEP +
                    StateQueueDbSchema.COLUMN_NAME_VOLUME_ID + COMMA_SEP +
                    StateQueueDbSchema.COLUMN_NAME_QPLUS_REF + COMMA_SEP +
                    StateQueueDbSchema.COLUMN_NAME_UNIT_BTBID + COMMA_SEP +
                    StateQueueDbSchema.COLUMN_NAME_NOTE_UUID + COMMA_SEP +
                    StateQueueDbSchema.COLUMN_NAME_OBJ_BTBID + COMMA_SEP +
                    StateQueueDbSchema.COLUMN_NAME_OP + COMMA_SEP +
                    StateQueueDbSchema.COLUMN_NAME_OBJ_CLASS + COMMA_SEP +
                    StateQueueDbSchema.COLUMN_NAME_PAYLOAD + COMMA_SEP +
                    StateQueueDbSchema.COLUMN_NAME_CREATED;
            db.execSQL("insert into " + StateQueueDbSchema.TABLE_NAME + " (" + sqCols + ") select " + sqCols + " from sqtemp ");
            db.execSQL("DROP TABLE IF EXISTS sqtemp ");

            //StateTemporaryQueue
            db.execSQL("create table sttemp as select * from " + StateTemporaryQueueDbSchema.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + StateTemporaryQueueDbSchema.TABLE_NAME);
            db.execSQL(SQL_CREATE_STATETEMPORARYQUEUE);
            // select * feeds sttemp's columns in their stored order into the eleven positional
            // columns of the new table, _ID included; a column count mismatch makes this insert
            // fail and roll back the upgrade.
            db.execSQL("insert into " + StateTemporaryQueueDbSchema.TABLE_NAME + " select * from sttemp ");
            db.execSQL("DROP TABLE IF EXISTS sttemp ");
        }
        if(oldVersion < 47 && !createUnit){
            db.execSQL("alter table " + VolumeDbSchema.TABLE_NAME + " add " + VolumeDbSchema.COLUMN_NAME_ERROR_HIDDEN + INTEGER_TYPE);
            // Every existing volume starts with error hidden set to 0.
            db.execSQL("update " + VolumeDbSchema.TABLE_NAME + " set " + VolumeDbSchema.COLUMN_NAME_ERROR_HIDDEN + " = 0");
        }
        // For oldVersion below 37, the text area table was created with this column at step 37, so
        // the ALTER throws, the update is skipped and the exception is logged. For oldVersion 37
        // to 50, existing areas become minimized = 1.
        if(oldVersion < 51){
            try{
                db.execSQL("alter table " + TextAreaDbSchema.TABLE_NAME + " add " + TextAreaDbSchema.COLUMN_NAME_MINIMIZED + INTEGER_TYPE);
                db.execSQL("update " + TextAreaDbSchema.TABLE_NAME + " set " + TextAreaDbSchema.COLUMN_NAME_MINIMIZED + " = 1");
            }catch(Exception e){
                Log.e(e.getMessage(), e);
            }
        }
        // Adds the metadata table and extends volume and volume copy with the last unit, last page
        // and starred columns, three ordering columns, and volume id.
        if(oldVersion < 100){
            db.execSQL(SQL_CREATE_META_INF_DATA);

            // Volume
            if(!createUnit){
                db.execSQL("alter table " + VolumeDbSchema.TABLE_NAME + " add " + VolumeDbSchema.COLUMN_NAME_LAST_UNIT + TEXT_TYPE);
                db.execSQL("alter table " + VolumeDbSchema.TABLE_NAME + " add " + VolumeDbSchema.COLUMN_NAME_LAST_PAGE + TEXT_TYPE);
                db.execSQL("alter table " + VolumeDbSchema.TABLE_NAME + " add " + VolumeDbSchema.COLUMN_NAME_STARRED + TEXT_TYPE);

                db.execSQL("alter table " + VolumeDbSchema.TABLE_NAME + " add " + VolumeDbSchema.COLUMN_NAME_ALL_ORD + INTEGER_TYPE);
                db.execSQL("alter table " + VolumeDbSchema.TABLE_NAME + " add " + VolumeDbSchema.COLUMN_NAME_DOWNLOADED_ORD + INTEGER_TYPE);
                db.execSQL("alter table " + VolumeDbSchema.TABLE_NAME + " add " + VolumeDbSchema.COLUMN_NAME_STAR_ORD + INTEGER_TYPE);
                db.execSQL("alter table " + VolumeDbSchema.TABLE_NAME + " add " + VolumeDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE);
            }
            // Runs whether the columns were added just now or came with the recreated table: every
            // existing volume gets 9999 for the all and downloaded orderings and 0 for the star
            // ordering.
            db.execSQL("update " + VolumeDbSchema.TABLE_NAME + " set "+
                    VolumeDbSchema.COLUMN_NAME_ALL_ORD + " = 9999, " +
                    VolumeDbSchema.COLUMN_NAME_DOWNLOADED_ORD + " = 9999, " +
                    VolumeDbSchema.COLUMN_NAME_STAR_ORD + " = 0");
            // The volume_id backfill is split on PLUSBOOK. Empty or NULL values copy the isbn,
            // non-empty values copy the plusbook value.
            db.execSQL("update " + VolumeDbSchema.TABLE_NAME + " set "+
                    VolumeDbSchema.COLUMN_NAME_VOLUME_ID + " = " + VolumeDbSchema.COLUMN_NAME_ISBN + " WHERE PLUSBOOK = '' OR PLUSBOOK IS NULL ");
            db.execSQL("update " + VolumeDbSchema.TABLE_NAME + " set "+
                    VolumeDbSchema.COLUMN_NAME_VOLUME_ID + " = " + VolumeDbSchema.COLUMN_NAME_PLUSBOOK + " WHERE PLUSBOOK != '' ");

            // CREATE INDEX without IF NOT EXISTS fails when volume_id_idx already exists.
            // Databases made by onCreate store version 150 and never reach this step. For
            // oldVersion below 6, the step 6 drop removed any earlier index together with the
            // table.
            db.execSQL("CREATE INDEX volume_id_idx ON volume(volume_id)");
            // VolumeCopy
            db.execSQL("alter table " + VolumeCopyDbSchema.TABLE_NAME + " add " + VolumeCopyDbSchema.COLUMN_NAME_LAST_UNIT + TEXT_TYPE);
            // These volume copy ALTERs have no guard, so the table must exist here without these
            // columns; the final step of this method rebuilds it regardless.
            db.execSQL("alter table " + VolumeCopyDbSchema.TABLE_NAME + " add " + VolumeCopyDbSchema.COLUMN_NAME_LAST_PAGE + TEXT_TYPE);
            db.execSQL("alter table " + VolumeCopyDbSchema.TABLE_NAME + " add " + VolumeCopyDbSchema.COLUMN_NAME_STARRED + TEXT_TYPE);

            db.execSQL("alter table " + VolumeCopyDbSchema.TABLE_NAME + " add " + VolumeCopyDbSchema.COLUMN_NAME_ALL_ORD + INTEGER_TYPE);
            db.execSQL("alter table " + VolumeCopyDbSchema.TABLE_NAME + " add " + VolumeCopyDbSchema.COLUMN_NAME_DOWNLOADED_ORD + INTEGER_TYPE);
            db.execSQL("alter table " + VolumeCopyDbSchema.TABLE_NAME + " add " + VolumeCopyDbSchema.COLUMN_NAME_STAR_ORD + INTEGER_TYPE);
            db.execSQL("alter table " + VolumeCopyDbSchema.TABLE_NAME + " add " + VolumeCopyDbSchema.COLUMN_NAME_VOLUME_ID + TEXT_TYPE);
        }
        if(oldVersion < 105){
            // File Mapping (FileMap)
            db.execSQL(SQL_CREATE_FILES_MAP);
        }
        // Existing volumes are marked with a fixed format string and an empty book revision. The
        // guard works as in the other volume steps.
        if(oldVersion < 110 && !createUnit){
            db.execSQL("alter table " + VolumeDbSchema.TABLE_NAME + " add " + VolumeDbSchema.COLUMN_NAME_FORMAT + TEXT_TYPE);
            db.execSQL("alter table " + VolumeDbSchema.TABLE_NAME + " add " + VolumeDbSchema.COLUMN_NAME_BOOK_REVISION + TEXT_TYPE);
            db.execSQL("update " + VolumeDbSchema.TABLE_NAME + " set " + VolumeDbSchema.COLUMN_NAME_FORMAT + " = 'booktab' ");
            db.execSQL("update " + VolumeDbSchema.TABLE_NAME + " set " + VolumeDbSchema.COLUMN_NAME_BOOK_REVISION + " = '' ");
        }

        if(oldVersion < 130){
            // Below version 100 the metadata table was created in the version 100 step with both
            // columns, so only oldVersion 100 to 129 needs these ALTERs.
            if(oldVersion >= 100){
                db.execSQL("alter table " + MetaInfDataSchema.TABLE_NAME + " add " + MetaInfDataSchema.COLUMN_NAME_NORMALIZED_TITLE + TEXT_TYPE);
                db.execSQL("alter table " + MetaInfDataSchema.TABLE_NAME + " add " + MetaInfDataSchema.COLUMN_NAME_PUBLISHED_DATE + INTEGER_TYPE);
            }
            // Runs after the ALTERs above, so the normalized title column exists for any
            // oldVersion; the manager is passed the database being upgraded.
            MetaInfManager mim = new MetaInfManager(mContext);
            mim.updateNormalizedTitles(db);
        }
        if(oldVersion < 140 && oldVersion >= 43){
            db.execSQL("alter table " + UnitResourceDbSchema.TABLE_NAME + " add " + UnitResourceDbSchema.COLUMN_NAME_DECOMPRESSED_SIZE + INTEGER_TYPE);
        }
        // The volume ALTER is guarded by createUnit, while the volume copy ALTER is not; both
        // tables then get is_read_only = 0 on every row.
        if(oldVersion < 150){
            if(!createUnit)
                db.execSQL("alter table " + VolumeDbSchema.TABLE_NAME + " add " + VolumeDbSchema.COLUMN_NAME_IS_READ_ONLY + INTEGER_TYPE);
            db.execSQL("alter table " + VolumeCopyDbSchema.TABLE_NAME + " add " + VolumeCopyDbSchema.COLUMN_NAME_IS_READ_ONLY + INTEGER_TYPE);
            db.execSQL("update " + VolumeDbSchema.TABLE_NAME + " set " + VolumeDbSchema.COLUMN_NAME_IS_READ_ONLY + " = 0 ");
            db.execSQL("update " + VolumeCopyDbSchema.TABLE_NAME + " set " + VolumeCopyDbSchema.COLUMN_NAME_IS_READ_ONLY + " = 0 ");
        }
        // The volume copy table is always rebuilt with the current schema
        db.execSQL(SQL_DROP_VOLUME_COPY);
        // Runs for every oldVersion, after all gated steps, so whatever columns the steps above
        // added to volume copy are replaced by this definition, and the rows it held before the
        // upgrade are discarded.
        db.execSQL(SQL_CREATE_VOLUME_COPY);
    }

    /**
     * Overriding replaces SQLiteOpenHelper's default, which throws SQLiteException on a downgrade.
     * The base class still stores newVersion afterwards, so the tables and columns of the newer
     * schema stay in a file now marked with the lower version.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades leave the database unchanged.
    }
}
