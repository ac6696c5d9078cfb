/*
 * Holds the names of the app's SQLite tables and columns as string constants, one nested class per
 * table, so SQL built elsewhere uses a shared name instead of a literal. Each nested class
 * implements BaseColumns, which adds the standard _ID ("_id") and _COUNT ("_count") names to its
 * own. Many classes define two constants with the same column string, so either one builds the
 * same SQL, and renaming a column means changing every constant that holds its string. Tables
 * relate only through repeated column names such as volume_id, unit_id, note_uuid and state_uuid;
 * no keys or constraints are declared here.
 */
package it.dordalix.booktab.db;

import android.provider.BaseColumns;

/**
 * Nothing outside can construct the contract, and every nested table class is abstract, so the
 * names are reached only through static access such as BooktabContract.CropDbSchema.TABLE_NAME.
 */
public class BooktabContract {

    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
	private BooktabContract() {}

    /* Inner class that defines the table contents */

    public static abstract class CropDbSchema implements BaseColumns {
    	// Crop
        public static final String TABLE_NAME = "crop";
        /**
         * volume_id appears in most schema classes in this contract, so a query joining two of
         * these tables must qualify it with the table name or SQLite reports an ambiguous column.
         */
        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";
        public static final String COLUMN_NAME_CROP_UUID = "crop_uuid";
        public static final String COLUMN_NAME_W = "w";
        public static final String COLUMN_NAME_H = "h";
        public static final String COLUMN_NAME_METATAG = "metatag";
        public static final String COLUMN_NAME_CREATED = "created";
    }
    
    /**
     * Unlike the two queue tables below, this table has virtualclass_uuid and obj_type in place of
     * note_uuid, op, obj_class, obj_btbid and qplus_ref; volume_id, unit_btbid, state_uuid,
     * payload and created are common to all three.
     */
    public static abstract class StateWaitingDbSchema implements BaseColumns {
        public static final String TABLE_NAME = "statewaiting";
        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";
        public static final String COLUMN_NAME_UNIT_BTBID = "unit_btbid";
        public static final String COLUMN_NAME_VIRTUALCLASS_UUID = "virtualclass_uuid";
        public static final String COLUMN_NAME_STATE_UUID = "state_uuid";
        public static final String COLUMN_NAME_OBJ_TYPE = "obj_type";
        public static final String COLUMN_NAME_PAYLOAD = "payload";
        public static final String COLUMN_NAME_CREATED = "created";
    }

    
    /**
     * Uses exactly the same ten column strings as StateQueueDbSchema and differs only in
     * TABLE_NAME, so a row read from one queue can be written to the other with the same
     * constants, column for column.
     */
    public static abstract class StateTemporaryQueueDbSchema implements BaseColumns {
        public static final String TABLE_NAME = "statetemporaryqueue";
        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";
        public static final String COLUMN_NAME_UNIT_BTBID = "unit_btbid";
        public static final String COLUMN_NAME_STATE_UUID = "state_uuid";
        public static final String COLUMN_NAME_NOTE_UUID = "note_uuid";
        /**
         * OPERATION and OP both hold "op", so they name one column; if both are put into one
         * ContentValues, the later put replaces the earlier.
         */
        public static final String COLUMN_NAME_OPERATION = "op";
        public static final String COLUMN_NAME_OP = "op";
        /**
         * CLASS and OBJ_CLASS are two names for obj_class, in the same way as OPERATION and OP are
         * for op.
         */
        public static final String COLUMN_NAME_CLASS = "obj_class";
        public static final String COLUMN_NAME_OBJ_CLASS = "obj_class";
        public static final String COLUMN_NAME_OBJ_BTBID = "obj_btbid";
        public static final String COLUMN_NAME_QPLUS_REF = "qplus_ref";
        public static final String COLUMN_NAME_PAYLOAD = "payload";
        public static final String COLUMN_NAME_CREATED = "created";
    }
    
    /**
     * Same column strings as StateTemporaryQueueDbSchema, only declared in a different order; the
     * order of constants has no effect on the SQL built from them.
     */
    public static abstract class StateQueueDbSchema implements BaseColumns {
        public static final String TABLE_NAME = "statequeue";
        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";
        public static final String COLUMN_NAME_UNIT_BTBID = "unit_btbid";
        public static final String COLUMN_NAME_STATE_UUID = "state_uuid";
        public static final String COLUMN_NAME_NOTE_UUID= "note_uuid";
        public static final String COLUMN_NAME_CLASS = "obj_class";
        public static final String COLUMN_NAME_OBJ_CLASS = "obj_class";
        public static final String COLUMN_NAME_OBJ_BTBID = "obj_btbid";
        /**
         * As in the temporary queue, OPERATION/OP and CLASS/OBJ_CLASS are paired aliases, so this
         * class has twelve column constants but only ten distinct columns.
         */
        public static final String COLUMN_NAME_OPERATION = "op";
        public static final String COLUMN_NAME_OP = "op";
        public static final String COLUMN_NAME_QPLUS_REF = "qplus_ref";
        public static final String COLUMN_NAME_PAYLOAD = "payload";
        public static final String COLUMN_NAME_CREATED = "created";
    }

    /**
     * A row is located by volume_id, unit_id, page_id and box_id together, with virtualclass_uuid
     * as a further column; visible and toggle_btbid are the values stored for that box.
     */
    public static abstract class PageBoxDbSchema implements BaseColumns {

        public static final String TABLE_NAME = "pagebox";

        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";
        public static final String COLUMN_NAME_VIRTUALCLASS_UUID = "virtualclass_uuid";

        public static final String COLUMN_NAME_UNIT_ID = "unit_id";
        public static final String COLUMN_NAME_PAGE_ID = "page_id";

        public static final String COLUMN_NAME_BOX_ID = "box_id";
        public static final String COLUMN_NAME_VISIBLE = "visible";
        public static final String COLUMN_NAME_TOGGLE_BTBID = "toggle_btbid";
    }
    
    /**
     * Column strings match VolumeDbSchema one for one, so a change to a shared column name has to
     * be made in both classes or copies between the tables lose that column.
     */
    public static abstract class VolumeCopyDbSchema implements BaseColumns {

        /**
         * VolumeDbSchema has three columns that have no constant here (virtualclass_uuid,
         * error_hidden and virtualclass_active), so copying a volume row into this table can carry
         * only the shared columns.
         */
        public static final String TABLE_NAME = "volumecopy";
        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";
        public static final String COLUMN_NAME_UNIQUE_BTBID = "uniquebtbid";
        public static final String COLUMN_NAME_ISBN = "isbn";
        public static final String COLUMN_NAME_VOLUME_TITLE = "volumetitle";
        public static final String COLUMN_NAME_BOOK_TITLE= "booktitle";
        public static final String COLUMN_NAME_VERSION = "version";
        public static final String COLUMN_NAME_PUBLISHER = "publisher";
        public static final String COLUMN_NAME_AUTHOR = "author";
        /**
         * LAST_UNIT_OPENED and LAST_UNIT hold the same string, as do the other long and short
         * pairs below (VOLUME_TITLE/VOLUMETITLE, STARRED_ORDER/STAR_ORD and so on); the 32 column
         * constants here resolve to 23 distinct columns.
         */
        public static final String COLUMN_NAME_LAST_UNIT_OPENED = "last_unit";
        public static final String COLUMN_NAME_LAST_PAGE_OPENED = "last_page";
        public static final String COLUMN_NAME_IS_READ_ONLY = "is_read_only";
        public static final String COLUMN_NAME_BOOK_REVISION = "book_revision";
        public static final String COLUMN_NAME_LAST_MODIFIED = "lastmodified";
        public static final String COLUMN_NAME_MIN_BOOKTAB = "minbooktab";
        public static final String COLUMN_NAME_PLUSBOOK = "plusbook";
        public static final String COLUMN_NAME_FORMAT = "format";
        public static final String COLUMN_NAME_COVER = "cover";
        public static final String COLUMN_NAME_STARRED = "starred";
        /**
         * star_ord, downloaded_ord and all_ord are three separate columns, so a volume's place in
         * one ordering is stored independently of its place in the other two.
         */
        public static final String COLUMN_NAME_STARRED_ORDER = "star_ord";
        public static final String COLUMN_NAME_DOWNLOADED_ORDER = "downloaded_ord";
        public static final String COLUMN_NAME_ALL_BOOKS_ORDER = "all_ord";
        public static final String COLUMN_NAME_POSITION= "position";
        public static final String COLUMN_NAME_PROCESSED = "processed";
        /**
         * From here to the end of the class every constant repeats a string already defined above;
         * a change to one of those strings must be made to its alias too.
         */
        public static final String COLUMN_NAME_VOLUMETITLE = "volumetitle";
        public static final String COLUMN_NAME_BOOKTITLE = "booktitle";
        public static final String COLUMN_NAME_LAST_UNIT = "last_unit";
        public static final String COLUMN_NAME_LAST_PAGE = "last_page";
        public static final String COLUMN_NAME_LASTMODIFIED = "lastmodified";
        public static final String COLUMN_NAME_MINBOOKTAB = "minbooktab";
        public static final String COLUMN_NAME_STAR_ORD = "star_ord";
        public static final String COLUMN_NAME_DOWNLOADED_ORD = "downloaded_ord";
        public static final String COLUMN_NAME_ALL_ORD = "all_ord";
    }

    /**
     * Holds every column of VolumeCopyDbSchema plus virtualclass_uuid, error_hidden and
     * virtualclass_active; the 35 column constants resolve to 26 distinct columns because nine
     * short names repeat earlier ones.
     */
    public static abstract class VolumeDbSchema implements BaseColumns {

        public static final String TABLE_NAME = "volume";
        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";
        public static final String COLUMN_NAME_VIRTUALCLASS_UUID = "virtualclass_uuid";
        public static final String COLUMN_NAME_UNIQUE_BTBID = "uniquebtbid";
        public static final String COLUMN_NAME_ISBN = "isbn";
        public static final String COLUMN_NAME_VOLUME_TITLE = "volumetitle";
        public static final String COLUMN_NAME_BOOK_TITLE= "booktitle";
        public static final String COLUMN_NAME_VERSION = "version";
        public static final String COLUMN_NAME_PUBLISHER = "publisher";
        public static final String COLUMN_NAME_AUTHOR = "author";
        public static final String COLUMN_NAME_LAST_UNIT_OPENED = "last_unit";
        public static final String COLUMN_NAME_LAST_PAGE_OPENED = "last_page";
        public static final String COLUMN_NAME_IS_READ_ONLY = "is_read_only";
        public static final String COLUMN_NAME_BOOK_REVISION = "book_revision";
        public static final String COLUMN_NAME_LAST_MODIFIED = "lastmodified";
        public static final String COLUMN_NAME_MIN_BOOKTAB = "minbooktab";
        public static final String COLUMN_NAME_PLUSBOOK = "plusbook";
        public static final String COLUMN_NAME_FORMAT = "format";
        public static final String COLUMN_NAME_COVER = "cover";
        public static final String COLUMN_NAME_STARRED = "starred";
        public static final String COLUMN_NAME_STARRED_ORDER = "star_ord";
         public static final String COLUMN_NAME_DOWNLOADED_ORDER = "downloaded_ord";
        public static final String COLUMN_NAME_ALL_BOOKS_ORDER = "all_ord";
         public static final String COLUMN_NAME_POSITION= "position";
        public static final String COLUMN_NAME_PROCESSED = "processed";
        /**
         * These nine short names are aliases of the longer constants above, matching the same nine
         * aliases in VolumeCopyDbSchema, so both classes stay usable with the same identifiers.
         */
        public static final String COLUMN_NAME_VOLUMETITLE = "volumetitle";
        public static final String COLUMN_NAME_BOOKTITLE = "booktitle";
        public static final String COLUMN_NAME_LAST_UNIT = "last_unit";
        public static final String COLUMN_NAME_LAST_PAGE = "last_page";
        public static final String COLUMN_NAME_LASTMODIFIED = "lastmodified";
        public static final String COLUMN_NAME_MINBOOKTAB = "minbooktab";
        public static final String COLUMN_NAME_STAR_ORD = "star_ord";
        public static final String COLUMN_NAME_DOWNLOADED_ORD = "downloaded_ord";
        public static final String COLUMN_NAME_ALL_ORD = "all_ord";
        /**
         * error_hidden and virtualclass_active exist only on this table, not on volumecopy, so
         * they are not carried over by a copy between the two.
         */
        public static final String COLUMN_NAME_ERROR_HIDDEN = "error_hidden";
        public static final String COLUMN_NAME_VIRTUALCLASS_ACTIVE= "virtualclass_active";
    }
    
    /**
     * unit_id and unit_btbid are two separate columns, so a unit can be looked up by either
     * identifier, and the unit resource and file map tables both carry the pair as well.
     */
    public static abstract class UnitDbSchema implements BaseColumns {
        public static final String TABLE_NAME = "unit";
        public static final String COLUMN_NAME_UNIT_ID = "unit_id";
        public static final String COLUMN_NAME_UNIT_BTBID= "unit_btbid";
        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";
        /**
         * UNIT_PATH and PATH both hold "path", and UNIT_TITLE and TITLE both hold "title", so this
         * class has 12 column constants but 10 distinct columns.
         */
        public static final String COLUMN_NAME_UNIT_PATH = "path";
        public static final String COLUMN_NAME_UNIT_TITLE = "title";
        public static final String COLUMN_NAME_PATH = "path";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_DOWNLOADING = "downloading";
        public static final String COLUMN_NAME_NEED_UPDATE = "need_update";
        public static final String COLUMN_NAME_FIRST_ACCESS = "first_access";
        public static final String COLUMN_NAME_PLUSBOOK = "plusbook";
        public static final String COLUMN_NAME_COVER = "cover";
    }
    
    /**
     * Identical column for column to the item table further down whose name lacks the cache
     * suffix; only TABLE_NAME differs, so rows can move between the two with the same constants.
     */
    public static abstract class NoteItemZanichelliCacheDbSchema implements BaseColumns {
        public static final String TABLE_NAME = "noteitemzanichellicache";
        /**
         * An item row points to its note through note_uuid and to a page of that note through
         * page_uuid, the same two strings used by the page and note tables that follow.
         */
        public static final String COLUMN_NAME_NOTE_UUID = "note_uuid";
        public static final String COLUMN_NAME_PAGE_UUID = "page_uuid";
        public static final String COLUMN_NAME_ITEM_UUID = "item_uuid";
        public static final String COLUMN_NAME_ITEM_TYPE = "item_type";
        public static final String COLUMN_NAME_VALUE = "value";
        public static final String COLUMN_NAME_X = "x";
        public static final String COLUMN_NAME_Y = "y";
        public static final String COLUMN_NAME_W = "w";
        public static final String COLUMN_NAME_H = "h";
        public static final String COLUMN_NAME_Z = "z";
        public static final String COLUMN_NAME_CREATED = "created";
    }
    
    /**
     * Same three columns as the page table further down without the cache suffix, differing only
     * in TABLE_NAME.
     */
    public static abstract class NotePageZanichelliCacheDbSchema implements BaseColumns {
        public static final String TABLE_NAME = "notepagezanichellicache";
        public static final String COLUMN_NAME_NOTE_UUID= "note_uuid";
        public static final String COLUMN_NAME_PAGE_UUID= "page_uuid";
        public static final String COLUMN_NAME_CREATED = "created";
    }
    
    /**
     * Note rows tie a note to a book location through volume_id, unit_id, page_id and page_btbid,
     * while item and page rows carry only note_uuid and page_uuid, so finding where in the book an
     * item sits goes through this table.
     */
    public static abstract class NoteZanichelliCacheDbSchema implements BaseColumns {
        public static final String TABLE_NAME = "notezanichellicache";
        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";
        public static final String COLUMN_NAME_UNIT_ID= "unit_id";
        public static final String COLUMN_NAME_PAGE_BTBID= "page_btbid";
        public static final String COLUMN_NAME_PAGE_ID= "page_id";
        public static final String COLUMN_NAME_NOTE_UUID= "note_uuid";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_CREATED = "created";
        /**
         * Note rows keep both created and updated, whereas item and page rows have only created.
         */
        public static final String COLUMN_NAME_UPDATED = "updated";
    }
    
    /**
     * Same column strings as the cache item table above; the two are told apart only by
     * TABLE_NAME.
     */
    public static abstract class NoteItemZanichelliDbSchema implements BaseColumns {
        public static final String TABLE_NAME = "noteitemzanichelli";
        public static final String COLUMN_NAME_NOTE_UUID = "note_uuid";
        public static final String COLUMN_NAME_PAGE_UUID = "page_uuid";
        public static final String COLUMN_NAME_ITEM_UUID = "item_uuid";
        public static final String COLUMN_NAME_ITEM_TYPE = "item_type";
        public static final String COLUMN_NAME_VALUE = "value";
        public static final String COLUMN_NAME_X = "x";
        public static final String COLUMN_NAME_Y = "y";
        public static final String COLUMN_NAME_W = "w";
        public static final String COLUMN_NAME_H = "h";
        public static final String COLUMN_NAME_Z = "z";
        public static final String COLUMN_NAME_CREATED = "created";
    }
    
    public static abstract class NotePageZanichelliDbSchema implements BaseColumns {
        public static final String TABLE_NAME = "notepagezanichelli";
        public static final String COLUMN_NAME_NOTE_UUID= "note_uuid";
        public static final String COLUMN_NAME_PAGE_UUID= "page_uuid";
        public static final String COLUMN_NAME_CREATED = "created";
    }
    
    /**
     * Same eight column strings as the cache note table above, differing only in TABLE_NAME.
     */
    public static abstract class NoteZanichelliDbSchema implements BaseColumns {
        public static final String TABLE_NAME = "notezanichelli";
        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";
        public static final String COLUMN_NAME_UNIT_ID= "unit_id";
        public static final String COLUMN_NAME_PAGE_BTBID= "page_btbid";
        public static final String COLUMN_NAME_PAGE_ID= "page_id";
        public static final String COLUMN_NAME_NOTE_UUID= "note_uuid";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_CREATED = "created";
        public static final String COLUMN_NAME_UPDATED = "updated";
    }
    
    /**
     * Shares note_uuid with the note tables and adds vcr_status; with no volume, unit or page
     * columns, a header row is found by its note_uuid alone.
     */
    public static abstract class NoteZanichelliHeaderDbSchema implements BaseColumns {
        public static final String TABLE_NAME = "notezanichelliheader";
        public static final String COLUMN_NAME_NOTE_UUID= "note_uuid";
        public static final String COLUMN_NAME_VCR_STATUS= "vcr_status";
        public static final String COLUMN_NAME_CREATED = "created";
        public static final String COLUMN_NAME_UPDATED = "updated";
    }
    
    /**
     * Shape, ink, text area, linker and postit rows all carry volume_id, unit_id,
     * virtualclass_uuid and ref_btbid, so one filter on those four columns works across all five
     * tables.
     */
    public static abstract class ShapeDbSchema implements BaseColumns {
        public static final String TABLE_NAME = "shape";
        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";
        public static final String COLUMN_NAME_UNIT_ID = "unit_id";
        public static final String COLUMN_NAME_VIRTUALCLASS_UUID = "virtualclass_uuid";
        public static final String COLUMN_NAME_SHAPE_UUID = "shape_uuid";
        public static final String COLUMN_NAME_X = "x";
        public static final String COLUMN_NAME_Y = "y";
        public static final String COLUMN_NAME_W = "w";
        public static final String COLUMN_NAME_H = "h";
        public static final String COLUMN_NAME_Z = "z";
        public static final String COLUMN_NAME_SHAPETYPE = "shapetype";
        /**
         * Besides the x, y, w, h and z columns also used by the note item tables, shape rows add
         * shapetype and rotation.
         */
        public static final String COLUMN_NAME_ROTATION = "rotation";
        public static final String COLUMN_NAME_REF_BTBID = "ref_btbid";
        public static final String COLUMN_NAME_CREATED = "created";
        public static final String COLUMN_NAME_UPDATED = "updated";
    }
    
    /**
     * Ink rows have no x, y, w or h columns; their stored geometry is the points column, together
     * with color, stroke, alpha, type and linetype.
     */
    public static abstract class InkDbSchema implements BaseColumns {
        public static final String TABLE_NAME = "ink";
        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";
        public static final String COLUMN_NAME_UNIT_ID = "unit_id";
        public static final String COLUMN_NAME_VIRTUALCLASS_UUID = "virtualclass_uuid";
        public static final String COLUMN_NAME_INK_UUID = "ink_uuid";
        public static final String COLUMN_NAME_COLOR = "color";
        public static final String COLUMN_NAME_STROKE = "stroke";
        public static final String COLUMN_NAME_ALPHA = "alpha";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_POINTS = "points";
        public static final String COLUMN_NAME_LINETYPE = "linetype";
        public static final String COLUMN_NAME_REF_BTBID = "ref_btbid";
        public static final String COLUMN_NAME_CREATED = "created";
        public static final String COLUMN_NAME_UPDATED = "updated";
    }
    
	/**
	 * This note table has no volume, unit or page columns, and its identifier column is uuid
	 * rather than the note_uuid used by the tables above, so a join between them has to pair the
	 * two names explicitly.
	 */
	public static abstract class NoteDbSchema implements BaseColumns {
        public static final String TABLE_NAME = "note";
        public static final String COLUMN_NAME_UUID = "uuid";
        public static final String COLUMN_NAME_TITLE= "title";
        public static final String COLUMN_NAME_TEXT= "text";
        public static final String COLUMN_NAME_CREATED = "created";
        public static final String COLUMN_NAME_UPDATED = "updated";
    }

    public static abstract class TextAreaDbSchema implements BaseColumns {
        public static final String TABLE_NAME = "textarea";
        /**
         * ID and AREA_ID both hold "textarea_id", so they name the same column.
         */
        public static final String COLUMN_NAME_ID = "textarea_id";
        public static final String COLUMN_NAME_AREA_ID = "textarea_id";
        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";
        public static final String COLUMN_NAME_UNIT_ID = "unit_id";
        public static final String COLUMN_NAME_VIRTUALCLASS_UUID = "virtualclass_uuid";
        public static final String COLUMN_NAME_X = "x";
        public static final String COLUMN_NAME_Y = "y";
        public static final String COLUMN_NAME_W = "w";
        public static final String COLUMN_NAME_H = "h";
        public static final String COLUMN_NAME_MINIMIZED= "minimized";
        public static final String COLUMN_NAME_CONTENT = "content";
        public static final String COLUMN_NAME_REF_BTBID = "ref_btbid";
    }

    public static abstract class LinkerDbSchema implements BaseColumns {
        public static final String TABLE_NAME = "linker";
        /**
         * ID and LINKER_ID both hold "linker_id", so they name the same column.
         */
        public static final String COLUMN_NAME_ID = "linker_id";
        public static final String COLUMN_NAME_LINKER_ID = "linker_id";
        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";
        public static final String COLUMN_NAME_UNIT_ID = "unit_id";
        public static final String COLUMN_NAME_VIRTUALCLASS_UUID = "virtualclass_uuid";
        public static final String COLUMN_NAME_X = "x";
        public static final String COLUMN_NAME_Y= "y";
        public static final String COLUMN_NAME_RESOURCE_ID = "resource_id";
        public static final String COLUMN_NAME_HREF = "href";
        public static final String COLUMN_NAME_MIMETYPE = "mimetype";
        public static final String COLUMN_NAME_REF_BTBID = "ref_btbid";
    }

    public static abstract class PostitDbSchema implements BaseColumns {
        public static final String TABLE_NAME = "postit";
        public static final String COLUMN_NAME_POSTIT_ID = "postit_id";
        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";
        public static final String COLUMN_NAME_UNIT_ID = "unit_id";
        public static final String COLUMN_NAME_VIRTUALCLASS_UUID = "virtualclass_uuid";
        /**
         * Of the five tables that share volume_id, unit_id, virtualclass_uuid and ref_btbid, only
         * postit also has page_id and page_pdf columns.
         */
        public static final String COLUMN_NAME_PAGE_ID = "page_id";
        public static final String COLUMN_NAME_PAGE_PDF = "page_pdf";
        /**
         * PAGE_PDF and PDF_PAGE_MAP both hold "page_pdf", so they name one column.
         */
        public static final String COLUMN_NAME_PDF_PAGE_MAP = "page_pdf";
        public static final String COLUMN_NAME_X = "x";
        public static final String COLUMN_NAME_Y= "y";
        public static final String COLUMN_NAME_TEXT = "text";
        public static final String COLUMN_NAME_REF_BTBID = "ref_btbid";
    }
    
    /**
     * Rows carry both unit_id and unit_btbid, like the unit table, so a resource can be matched to
     * its unit by either identifier.
     */
    public static abstract class UnitResourceDbSchema implements BaseColumns {
        public static final String TABLE_NAME = "unitresource";
        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";
        public static final String COLUMN_NAME_UNIT_ID = "unit_id";
        public static final String COLUMN_NAME_UNIT_BTBID = "unit_btbid";
        public static final String COLUMN_NAME_RESOURCE_TYPE = "resource_type";
        public static final String COLUMN_NAME_DOWNLOAD_ISBN= "download_isbn";
        public static final String COLUMN_NAME_DOWNLOAD_NAME = "download_name";
        public static final String COLUMN_NAME_DOWNLOAD_STATE = "download_state";
        /**
         * download_size, decompressed_size and download_total_size are three separate columns, so
         * each size is read and written on its own.
         */
        public static final String COLUMN_NAME_DOWNLOAD_SIZE = "download_size";
        public static final String COLUMN_NAME_DECOMPRESSED_SIZE = "decompressed_size";
        public static final String COLUMN_NAME_DOWNLOAD_TOTAL_SIZE = "download_total_size";
        public static final String COLUMN_NAME_DOWNLOAD_LAST_MODIFIED = "download_last_modified";
    }
    
    /**
     * Shares volume_id, unit_id, unit_btbid and resource_type with the unitresource table, so file
     * rows can be matched to resource rows on those four columns.
     */
    public static abstract class FileMapSchema implements BaseColumns {
        public static final String TABLE_NAME = "filemap";
        /**
         * The prefix is spelled COLUME_ here and on file_orig; COLUMN_NAME_FILE_PATH and
         * COLUMN_NAME_FILE_ORIG below name the same two column strings.
         */
        public static final String COLUME_NAME_FILE_PATH = "file_path";
        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";
        public static final String COLUMN_NAME_UNIT_ID = "unit_id";
        public static final String COLUMN_NAME_UNIT_BTBID = "unit_btbid";
        public static final String COLUMN_NAME_RESOURCE_TYPE = "resource_type";
        public static final String COLUME_NAME_FILE_ORIG = "file_orig";
        public static final String COLUMN_NAME_FILE_PATH = "file_path";
        public static final String COLUMN_NAME_FILE_ORIG = "file_orig";
    }
    
    /**
     * Rows are tied to a volume by volume_id; publisher, publisher_id and publishergroup are three
     * separate columns, the last spelled without an underscore.
     */
    public static abstract class MetaInfDataSchema implements BaseColumns {
        public static final String TABLE_NAME = "metainfdata";
        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_NORMALIZED_TITLE = "normalized_title";
        public static final String COLUMN_NAME_AUTHOR = "author";
        public static final String COLUMN_NAME_PUBLISHED_DATE = "published_date";
        public static final String COLUMN_NAME_PUBLISHER = "publisher";
        public static final String COLUMN_NAME_PUBLISHER_ID = "publisher_id";
        public static final String COLUMN_NAME_TOPIC = "topic";
        public static final String COLUMN_NAME_LEVEL = "level";
        public static final String COLUMN_NAME_COVER = "cover";
        public static final String COLUMN_NAME_PUBLISHER_GROUP = "publishergroup";
        public static final String COLUMN_NAME_IDBOOKZ = "idbookz";
    }
    
    public static abstract class BookmarksDbSchema implements BaseColumns {
        /**
         * Table name
         */
        public static final String TABLE_NAME = "bookmarks";
        /**
         * Page Id
         */
        public static final String COLUMN_NAME_PAGE_ID = "page_id";
        /**
         * Book Id
         */
        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";

        /**
         * In this table the virtual-class constant holds "state_uuid", the same string as
         * STATE_UUID, so code written with either constant reads and writes the one state_uuid
         * column; no virtualclass_uuid column is named here.
         */
        public static final String COLUMN_NAME_VIRTUALCLASS_UUID = "state_uuid";
        public static final String COLUMN_NAME_STATE_UUID = "state_uuid";
        /**
         * Unit id
         */

        public static final String COLUMN_NAME_UNIT_ID = "unit_id";

        /**
         * bookMarked Page
         */
        public static final String COLUMN_NAME_PAGE_BTBID = "page_btbid";
        /**
         * create entry
         */
        public static final String COLUMN_NAME_CREATED = "created";

    }
    
    public static abstract class MapDbSchema implements BaseColumns {
        /**
         * Table name
         */
        public static final String TABLE_NAME = "maps";
        /**
         * Unique id
         */
        public static final String COLUMN_NAME_MAP_UUID = "map_uuid";
        /**
         * Title for the map
         */
        public static final String COLUMN_NAME_MAP_TITLE = "map_title";
        /**
         * Book Id
         */
        public static final String COLUMN_NAME_VOLUME_ID = "volume_id";

        /**
         * As in the bookmarks table, VIRTUALCLASS_UUID and STATE_UUID both hold "state_uuid" and
         * so name a single column.
         */
        public static final String COLUMN_NAME_VIRTUALCLASS_UUID = "state_uuid";
        public static final String COLUMN_NAME_STATE_UUID = "state_uuid";

        public static final String COLUMN_NAME_PAGE_ID = "page_id";
        
        public static final String COLUMN_NAME_MAP_PARENT_UUID = "map_parent_uuid";
        /**
         * Unit id
         */

        public static final String COLUMN_NAME_UNIT_ID = "unit_id";

        /**
         * Map rows, like bookmark rows, locate a page by volume_id, unit_id, page_id and
         * page_btbid, so the same page filter applies to both tables.
         */
        public static final String COLUMN_NAME_PAGE_BTBID = "page_btbid";
        /**
         * create entry
         */
        public static final String COLUMN_NAME_CREATED = "created";

    }
}
