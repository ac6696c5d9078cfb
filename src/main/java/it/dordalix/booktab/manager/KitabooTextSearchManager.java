/*
 * Stores page text in a SQLite table named pages and runs full-text searches over it. A caller
 * opens the database with getWritableDatabase, fills it with insertEntry once per page, runs
 * selectEntry for queries, and finally passes the same handle to closeDatabase. entriesExist and
 * clearEntries let the caller check for existing rows or empty the table before refilling it. The
 * other methods use the caller's handle and never close it.
 */
package it.dordalix.booktab.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.dordalix.booktab.db.KitabooTextSearchDbHelper;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.lib.search.TextSearchItem;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;

public class KitabooTextSearchManager {
	public static boolean insertEntry(SQLiteDatabase database, int pageno, String foliono, String text, Chapter chapter, String pageUuid) {
		boolean isOk = false;
		try {
			ContentValues values = new ContentValues();
			values.put("pageno", pageno);
			values.put("foliono", foliono);
			values.put("text", text);
			values.put("chapterId", chapter.getId());
			values.put("chapterUuid", chapter.getBtbid());
			values.put("chapterTitle", chapter.getTitle());
			values.put("chapterCaption", chapter.getChapterCaption());
			values.put("pageUuid", pageUuid);

			// Insert the new row, returning the primary key value of the new row
			long newRowId = database.insert("pages", null, values);
			// SQLiteDatabase.insert returns -1 on failure instead of throwing, so only a positive
			// row id counts as success.
			isOk = (newRowId > 0);
		} catch (SQLiteException e) {
			Log.e("Failed to insert entry into the database.", e);
			isOk = false;
		}

		return isOk;
	}
	
	public static ArrayList<TextSearchItem> selectEntry(SQLiteDatabase database, String search) {
		ArrayList<TextSearchItem> results = new ArrayList<TextSearchItem>();
		// The appended asterisk turns MATCH into a prefix query, so a search for "frac" also finds
		// "fraction". MATCH and snippet() need pages to be an SQLite full-text table. snippet
		// returns the matching fragment with the hit marked, not the whole page text.
		Cursor cursor = database.rawQuery("SELECT pageno, foliono, snippet(pages) snippet, chapterId, chapterUuid, chapterTitle, chapterCaption, pageUuid FROM pages WHERE text MATCH ?", new String[]{search+"*"});
		while (cursor.moveToNext()) {
			int pageno = cursor.getInt(cursor.getColumnIndexOrThrow("pageno"));
			String foliono = cursor.getString(cursor.getColumnIndexOrThrow("foliono"));
			String snippet = cursor.getString(cursor.getColumnIndexOrThrow("snippet"));
			
			String chapterId = cursor.getString(cursor.getColumnIndexOrThrow("chapterId"));
			String chapterUuid = cursor.getString(cursor.getColumnIndexOrThrow("chapterUuid"));
			String chapterTitle = cursor.getString(cursor.getColumnIndexOrThrow("chapterTitle"));
			String chapterCaption = cursor.getString(cursor.getColumnIndexOrThrow("chapterCaption"));
			String pageUuid = cursor.getString(cursor.getColumnIndexOrThrow("pageUuid"));
			
			TextSearchItem item = new TextSearchItem();
			item.setUnitId(chapterId);
			item.setUnitUuid(chapterUuid);
			// A non-empty caption is put in front of the title: caption "Cap. 3" and title
			// "Fractions" become "Cap. 3 - Fractions". With an empty caption the title is used
			// alone.
			if(!chapterCaption.isEmpty())
				chapterTitle = chapterCaption.concat(" - ").concat(chapterTitle);
			item.setUnitTitle(chapterTitle);
			item.setPageId(pageno);
			item.setPageUuid(pageUuid);
			item.setPageLabel(foliono);
			item.setText(snippet);
			
			results.add(item);
		}
		cursor.close();
		return results;
	}
	
	/**
	 * Each call builds a new helper and opens a new handle, which the caller must later close,
	 * usually through closeDatabase.
	 */
	public static SQLiteDatabase getWritableDatabase(Context context, String dbname) {
		return new KitabooTextSearchDbHelper(context, dbname).getWritableDatabase();
	}
	
	/**
	 * Null is ignored and any failure while closing is swallowed, so cleanup code can call this
	 * without checks.
	 */
	public static void closeDatabase(SQLiteDatabase sqdb) {
		if(sqdb != null)
			try {sqdb.close();} catch (Exception e) {}
	}

	public static boolean entriesExist(SQLiteDatabase sqdb) {
		if(sqdb == null)
			return false;
		boolean exist = false;
		// LIMIT 1 reads at most one row, just enough to learn whether the table is empty.
		Cursor cursor = sqdb.rawQuery("SELECT foliono FROM pages LIMIT 1", new String[]{});
		if(cursor.getCount() > 0)
			exist = true;
		cursor.close();
		return exist;
	}
	
	public static void clearEntries(SQLiteDatabase sqdb) {
		if(sqdb == null)
			return;
		sqdb.execSQL("DELETE FROM pages");
	}
}
