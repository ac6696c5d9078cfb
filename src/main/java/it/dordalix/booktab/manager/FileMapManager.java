/*
 * Reads and writes rows of the filemap table, where each row links an original file name to a
 * stored file path for one volume and unit. The ids are fixed for each instance, though unitBtbid
 * can be replaced later. Each method checks the ids it needs and throws a RuntimeException before
 * any database access if one of them is null. The query and delete methods and the three-argument
 * insert open the database through DatabaseManager and close it in a finally block.
 */
package it.dordalix.booktab.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.dordalix.booktab.util.Log;

public class FileMapManager {
	
	private DatabaseManager mDbManager;
	private String volumeId = null;
	private String unitId = null;
	private String unitBtbid = null;
	
	public FileMapManager(String volumeId, String unitId, String unitBtbid) {
		this.volumeId = volumeId;
		this.unitId = unitId;
		this.unitBtbid = unitBtbid;
		mDbManager = DatabaseManager.getInstance();
	}
	
	/**
	 * Lets the btbid be supplied after construction; only insert requires it.
	 */
	public void setUnitBtbid(String unitBtbid) {
		this.unitBtbid = unitBtbid;
	}
	
	/**
	 * Pair this with closeDb, for example around a loop of insert(db, ...) calls over many files.
	 */
	public SQLiteDatabase getDb() 
	{
		return mDbManager.openDatabase();
	}
	
	public void closeDb() 
	{
		mDbManager.closeDatabase();
	}
	
	public void insert(String filePath, String fileOrig, String resource) 
	{
		SQLiteDatabase mDb = null; 
		try
		{
			mDb = mDbManager.openDatabase();
			insert(mDb, filePath, fileOrig, resource);
		} 
		finally
		{
			// Closes only when the open succeeded. A RuntimeException from the inner insert still
			// reaches the caller, after the close.
			if (mDb != null) 
			{
				try
				{
					mDbManager.closeDatabase();
				}
				catch(Exception ex) {}
			}			
		}		
	}
	
	/**
	 * Leaves mDb open, because the caller owns it. A failed insert is logged and swallowed, and
	 * the row id is dropped, so no result reaches the caller.
	 */
	public void insert(SQLiteDatabase mDb, String filePath, String fileOrig, String resource) 
	{		
		if (volumeId == null || unitId == null || unitBtbid == null) 
		{
			String msg = "inserting  "+volumeId+" "+unitId+" "+unitBtbid+" | filePath: "+filePath+" | fileOrig:"+fileOrig+" | resource: "+resource;
			Log.e("FILEMAP", msg);
			throw new RuntimeException("Impossibile inserire record, mancano dei dati");
		}
		
		try 
		{				
			ContentValues insertValues = new ContentValues();
			insertValues.put("volume_id", volumeId);
			insertValues.put("unit_id", unitId);
			insertValues.put("unit_btbid", unitBtbid);
			insertValues.put("resource_type", resource);
			insertValues.put("file_path", filePath);
			insertValues.put("file_orig", fileOrig);
			mDb.insert("filemap", null, insertValues);
		} 
		catch (SQLiteException ex) 
		{
			Log.e("BOOKTAB", ex.getMessage(), ex);
		}
	}

	/**
	 * Removes every row of this volume, whatever its unit. SQLite errors are dropped without
	 * logging, and true is returned on every path that does not throw.
	 */
	public boolean deleteByVolume() 
	{
		if (volumeId == null) 
		{
			Log.e("FILEMAP", "delete  "+volumeId);
			throw new RuntimeException("Impossibile cancellare record, mancano dei dati");
		}
		SQLiteDatabase mDb = null; 
		try 
		{				
			String where_clause = "volume_id = ? ";
			String[] where_args = {volumeId};	
			mDb = mDbManager.openDatabase();
			mDb.delete("filemap", where_clause, where_args);
		} 
		catch (SQLiteException ex) 
		{
			// Errore ignorato
		}
		finally
		{
			if (mDb != null) 
			{
				try
				{
					mDbManager.closeDatabase();
				}
				catch(Exception ex) {}
			}			
		}
		return true;
	}
	
	public boolean deleteByUnit() 
	{
		if (volumeId == null || unitId == null) 
		{
			Log.e("FILEMAP", "delete  "+volumeId+" "+unitId+" "+unitBtbid);
			throw new RuntimeException("Impossibile cancellare record, mancano dei dati");
		}
		SQLiteDatabase mDb = null; 
		try 
		{
			// Only rows of this unit are removed; unitBtbid is logged but is not part of the
			// match.
			String where_clause = "volume_id = ? AND unit_id = ? ";
			String[] where_args = {volumeId, unitId};
			
			mDb = mDbManager.openDatabase();
			mDb.delete("filemap", where_clause, where_args);
		} 
		catch (SQLiteException ex) 
		{
			Log.e("BOOKTAB", ex.getMessage(), ex);
		}
		finally
		{
			if (mDb != null) 
			{
				try
				{
					mDbManager.closeDatabase();
				}
				catch(Exception ex) {}
			}			
		}
		return true;
	}
	
	public boolean isParsed() 
	{
		if (volumeId == null || unitId == null) 
		{
			Log.e("FILEMAP", "parse  "+volumeId+" "+unitId);
			throw new RuntimeException("Impossibile verificare presenza record, mancano dei dati");
		}
		boolean parsed = false;
		SQLiteDatabase mDb = null; 
		try 
		{
			String[] columns = {"file_path"};
			String where_clause = "volume_id = ? AND unit_id = ? ";
			String[] where_args = {volumeId, unitId};
			// One row is enough to answer, so the query stops at the first match; true means at
			// least one mapping exists for this volume and unit.
			String limit = "1";
			mDb = mDbManager.openDatabase();
			Cursor cursor = mDb.query("filemap", columns, where_clause, where_args, null, null, null, limit);
			if (cursor.moveToNext()) 
			{
				parsed = true;
			}
			cursor.close();
		} 
		catch (SQLiteException ex) 
		{
			Log.e("BOOKTAB", ex.getMessage(), ex);
		} 
		finally 
		{
			if (mDb != null) 
			{
				try
				{
					mDbManager.closeDatabase();
				}
				catch(Exception ex) {}
			}
		}
		return parsed;		 
	}

	public String get(String fileOrig) 
	{
		if (volumeId == null || unitId == null) 
		{
			Log.e("FILEMAP", "get  "+volumeId+" "+unitId);
			throw new RuntimeException("Impossibile recuperare record, mancano dei dati");
		}
		String filePath = null;
		SQLiteDatabase mDb = null; 
		try 
		{
			String[] columns = {"file_path"};
			// If several rows match, the first row from the cursor wins; null means there is no
			// mapping, or a SQLite error was logged.
			String where_clause = "volume_id = ? AND unit_id = ? AND file_orig = ? ";
			String[] where_args = {volumeId, unitId, fileOrig};
			mDb = mDbManager.openDatabase();
			Cursor cursor = mDb.query("filemap", columns, where_clause, where_args, null, null, null);
			if (cursor.moveToNext()) 
			{
				filePath = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
			}
			cursor.close();
		} 
		catch (SQLiteException ex) 
		{
			Log.e("BOOKTAB", ex.getMessage(), ex);
		}  
		finally 
		{
			if (mDb != null) 
			{
				try
				{
					mDbManager.closeDatabase();
				}
				catch(Exception ex) {}
			}
		}
		return filePath;		 
	}

	public boolean clear()
	{
		// A null where clause makes delete remove every row of filemap, for all volumes and units,
		// so this method needs none of the ids.
		String where_clause = null;
		String[] where_args = new String[]{};
		SQLiteDatabase mDb = null; 
		try 
		{
			mDb = mDbManager.openDatabase();
			mDb.delete("filemap", where_clause, where_args);
		} 
		catch (SQLiteException ex) 
		{
			// Errore ignorato
		}
		finally
		{
			if (mDb != null) 
			{
				try
				{
					mDbManager.closeDatabase();
				}
				catch(Exception ex) {}
			}			
		}
		return true;
	}
}
