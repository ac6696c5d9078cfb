/*
 * Creates and versions a SQLite database per given name holding one FTS4 full-text table, pages,
 * whose rows store page numbering, page text and chapter fields for searching with MATCH.
 */
package it.dordalix.booktab.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KitabooTextSearchDbHelper extends SQLiteOpenHelper {

    private static final String CREATE_TABLE_PAGES = "CREATE VIRTUAL TABLE pages USING fts4(foliono, pageno, text, chapterId, chapterUuid, chapterTitle, chapterCaption, pageUuid)";
    private static final String DROP_TABLE_PAGES = "DROP TABLE pages";

    public static final int DATABASE_VERSION = 2;
    private Context mContext;

    public KitabooTextSearchDbHelper(Context context, String dbName) {
    	super(context, dbName+".db", null, DATABASE_VERSION);

    	mContext = context;
    }
    
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_PAGES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases older than version 2 have the pages table dropped and rebuilt empty, so all
		// indexed text is lost and has to be loaded again.
		if (oldVersion < 2) {
			db.execSQL(DROP_TABLE_PAGES);
			db.execSQL(CREATE_TABLE_PAGES);
		}
	}
}
