/*
 * Stores and loads freehand strokes (Tratto objects) in the SQLite "ink" table through the shared
 * DatabaseManager. Every public method opens the database, runs one insert, update, delete or
 * query, and calls closeDatabase in a finally block. SQLiteException is caught, and the method
 * falls back to a default result, sometimes logging the error. Point lists are written as
 * "x,y|x,y" text by getPoints, and each read method parses that text back with the same loop.
 * Inserting a new stroke also queues an analytics event through the application context.
 */
package it.dordalix.booktab.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Point;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.tools.ArrowAnnotationEvent;
import it.dordalix.booktab.analytic.events.tools.InkAnnotationEvent;
import it.dordalix.booktab.core.Tratto;
import it.dordalix.booktab.util.BooktabColorUtil;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class InkManager {
	
	/**
	 * Obtained from the singleton. Each openDatabase here is paired with exactly one closeDatabase
	 * in the same method's finally block.
	 */
	private DatabaseManager mDbManager;

	/**
	 * The context is kept only for registerAnalyticsEvent, which casts its application context to
	 * BooktabApplication, so that cast must hold for create to finish.
	 */
	public InkManager(Context mContext) {
		mDbManager = DatabaseManager.getInstance();
		this.mContext = mContext;
	}
	private Context mContext;
	
	/**
	 * Does nothing, because no database handle or cursor is held between calls.
	 */
	public void close(){
		
	}
	
	/**
	 * Upsert keyed on ink_uuid. The existence check and the write use two separate open/close
	 * cycles rather than one transaction. On the update path uid, volume_id, unit_id and vdi_id
	 * are ignored, and ref_btbid comes from the stroke itself.
	 */
	public void save(String uid,String vdi_id,String volume_id,String unit_id,Tratto tratto){
		if(exists(tratto.getUUID())){
			save(tratto);
		}else{
			create(uid,vdi_id,volume_id,unit_id,tratto);
		}
	}
	/**
	 * Returns false both when no row matches and when the query throws SQLiteException, so a
	 * database error makes save take the insert path.
	 */
	private boolean exists(String uuid){
		boolean exists = false;
		String[] args = new String[1];
		args[0] =  uuid;
		String[] columns={"ink_uuid"};
		SQLiteDatabase mDatabase = null;
		try{
			mDatabase = mDbManager.openDatabase();
	    	Cursor cursor = mDatabase.query("ink", columns, "ink_uuid = ?", args, null, null, null);
	    	if(cursor.getCount() > 0 ){
	    		exists = true;
	    	}
	    	cursor.close();
		}catch (SQLiteException se){
	    	
    	} finally{
			// The null check skips closeDatabase when openDatabase threw, so the manager is closed
			// only after a successful open.
			if(mDatabase != null){
				try{
					mDbManager.closeDatabase();
				}catch (Exception e) {
				}
			}
		}
		return exists;
	}
	/**
	 * Inserts the full row, storing vdi_id in the ref_btbid column. The analytics event is queued
	 * after the finally block, so it is sent whether or not the insert succeeded.
	 */
	private void create(String uid,String vdi_id,String volume_id,String unit_id, Tratto tratto){
		SQLiteDatabase mDatabase = null;
		try{
			mDatabase = mDbManager.openDatabase();
			// One timestamp, in milliseconds since the epoch, is used for both created and
			// updated, so a fresh row has equal values.
			Date now = new Date();
			
			ContentValues values = new ContentValues();
	        values.put("virtualclass_uuid", uid);
	        values.put("ink_uuid", tratto.getUUID());
	        values.put("volume_id",volume_id);
	        values.put("unit_id",unit_id);
	        values.put("ref_btbid",vdi_id);
	        
	        // The read methods fetch color as a string and run it through Integer.parseInt, so the
	        // stored value must come back as decimal integer text.
	        values.put("color",tratto.getColor());
	        values.put("stroke",tratto.getStroke());
	        values.put("linetype",tratto.getLinetype());
	        values.put("type",tratto.getType());
	        values.put("alpha", tratto.getAlpha());
	        
	        
	        //VETTORIALE
	        String points = getPoints(tratto);
	        // For points (10,20) and (30,40) this stores "10,20|30,40".
	        values.put("points",points);
	        
	        values.put("created", now.getTime());
    		values.put("updated", now.getTime());
	        
	        // SQLiteDatabase.insert reports most failures by returning -1 rather than throwing,
	        // and that return value is not checked here.
	        mDatabase.insert("ink", null, values);

		}catch (SQLiteException ex) {
           Log.e("BOOKTAB",ex.getMessage(), ex);
        } finally{
			if(mDatabase != null){
				try{
					mDbManager.closeDatabase();
				}catch (Exception e) {
				}
			}
		}
		
		//ANALYTICS EVENT
		registerAnalyticsEvent(volume_id, unit_id, vdi_id, tratto);
	}
	
	
	
	/**
	 * Updates only the point list, the updated timestamp and, when present, ref_btbid. Color,
	 * stroke, type, linetype and alpha keep their inserted values. Returns true only when exactly
	 * one row matched; an unknown uuid or a SQLite error gives false.
	 */
	public boolean save(Tratto tratto){
		boolean returnValue = false;
		Date now = new Date();
		
        ContentValues values = new ContentValues();
    	
    	values.put("updated", now.getTime());
        String points = getPoints(tratto);
        values.put("points",points);
        
        String btbid = tratto.getBTBID();
        // A null or empty BTBID leaves the stored ref_btbid as it is instead of clearing it.
        if(btbid != null && !"".equals(btbid)){
        	values.put("ref_btbid", btbid);
        }
        
        String[] args = new String[1];
        args[0] =  tratto.getUUID();
        SQLiteDatabase mDatabase = null;
        try{
        	mDatabase = mDbManager.openDatabase();
        	int result = mDatabase.update("ink", values,"ink_uuid = ?", args );
        	returnValue = (result == 1);
        }catch(SQLiteException ex){
        	
        } finally{
			if(mDatabase != null){
				try{
					mDbManager.closeDatabase();
				}catch (Exception e) {
				}
			}
		}
        return returnValue;
	}
	/**
	 * Joins each point as "x,y" with "|" between points and no trailing separator. An empty list
	 * gives "", which the read methods split into one empty part, log as a point without two axes
	 * and skip, so the stroke comes back with no points.
	 */
	private String getPoints(Tratto tratto){
		StringBuilder sb = new StringBuilder("");
		boolean isFirst=true;
		ArrayList<Point> points = tratto.getPoints();
		for(Point p : points){
			if(!isFirst){
				sb.append("|");
			}else{
				isFirst=false;
			}
			sb.append(p.x + "," + p.y );
		}
		return sb.toString();
	}
	
	/* CANCELLAZIONE */
	public boolean deleteByVolume(String uuid,String volume_id){

		// Stays true on every path; the deleted row count is not read and SQLiteException is
		// caught silently.
		boolean returnValue = true;
			
		String[] args = new String[2];
		args[0] =  uuid;
		args[1] =  volume_id;
		SQLiteDatabase mDatabase = null;
		try{
			
			mDatabase = mDbManager.openDatabase();
			// Removes every stroke of that owner in the volume, across all units.
			mDatabase.delete("ink","virtualclass_uuid = ? AND volume_id = ? ",args);

		}catch (SQLiteException ex) {
          
       } finally{
			if(mDatabase != null){
				try{
					mDbManager.closeDatabase();
				}catch (Exception e) {
				}
			}
		}

		return returnValue;

	}
	/**
	 * Same as deleteByVolume narrowed to one unit. It returns true on every path, and errors are
	 * logged with their stack trace.
	 */
	public boolean deleteByUnit(String uuid,String volume_id,String unit_id){
		boolean returnValue = true;
		
		String[] args = new String[3];
		args[0] =  uuid;
		args[1] =  volume_id;
		args[2] =  unit_id;
		SQLiteDatabase mDatabase = null;
		try{
			
			mDatabase = mDbManager.openDatabase();
			mDatabase.delete("ink","virtualclass_uuid = ? AND volume_id = ? AND unit_id = ? ", args);
		}catch(SQLiteException ex){
			Log.e("BOOKTAB",ex.getMessage(), ex);
		} finally{
			if(mDatabase != null){
				try{
					mDbManager.closeDatabase();
				}catch (Exception e) {
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * Has no virtualclass_uuid condition, so it removes the unit's strokes for every owner in that
	 * volume.
	 */
	public boolean deleteByUnit_TO_BE_RESTORED(String volume_id,String unit_id){
		boolean returnValue = true;
		
		String[] args = new String[2];
		args[0] =  volume_id;
		args[1] =  unit_id;
		SQLiteDatabase mDatabase = null;
		try{
			
			mDatabase = mDbManager.openDatabase();
			mDatabase.delete("ink","volume_id = ? AND unit_id = ? ", args);
		}catch(SQLiteException ex){
			Log.e("BOOKTAB",ex.getMessage(), ex);
		} finally{
			if(mDatabase != null){
				try{
					mDbManager.closeDatabase();
				}catch (Exception e) {
				}
			}
		}
		return returnValue;
	}
	
	
	/**
	 * Deletes the strokes tied to one referenced element of the volume for one owner. Errors log
	 * only the message, without the stack trace.
	 */
	public boolean deleteByBtBid(String vuid, String volume_id, String btbid) {
		boolean returnValue = true;
		
		String[] args = new String[3];
		args[0] =  vuid;
		args[1] =  volume_id;
		args[2] =  btbid;
		SQLiteDatabase mDatabase = null;
		try{
			
			mDatabase = mDbManager.openDatabase();
			mDatabase.delete("ink","virtualclass_uuid = ? AND volume_id = ? AND ref_btbid = ? ", args);
		}catch(SQLiteException ex){
			Log.e("BOOKTAB","Errore cancellazione tratti: " + ex.getMessage());
		} finally{
			if(mDatabase != null){
				try{
					mDbManager.closeDatabase();
				}catch (Exception e) {
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * Returns true only when exactly one row was deleted. result stays 0 when the delete throws,
	 * so an error also yields false.
	 */
	public boolean delete(String uuid){
		boolean returnValue = false;
		
		String[] args = new String[1];
		args[0] =  uuid;
		SQLiteDatabase mDatabase = null;
		int result = 0;
		try{
			mDatabase = mDbManager.openDatabase();
			result = mDatabase.delete("ink","ink_uuid = ?", args );
		}catch (SQLiteException ex) {
            
        } finally{
			if(mDatabase != null){
				try{
					mDbManager.closeDatabase();
				}catch (Exception e) {
				}
			}
		}
		returnValue = (result == 1);
		return returnValue;
	}
	
	/**
	 * Clears the whole ink table for every owner and volume. Returns false only on a SQLite
	 * error.
	 */
	public boolean deleteAll(){
		boolean returnValue = false;
			
		SQLiteDatabase mDatabase = null;
		try{
			mDatabase = mDbManager.openDatabase();
			mDatabase.delete("ink",null,null);
			// Set after delete returns, so an already empty table also counts as success.
			returnValue = true;
		}catch (SQLiteException ex) {

        } finally{
			if(mDatabase != null){
				try{
					mDbManager.closeDatabase();
				}catch (Exception e) {
				}
			}
		}
		return returnValue;	
	}

	/* QUERY */
	public ArrayList<Tratto> getTratti(String uid){
		// Passes null for both volume_id and vdi_id, so the three-argument version takes its
		// owner-only branch, ordered by volume_id then unit_id.
		return getTratti(uid, null, null);
	}
	
	/**
	 * Filters by volume only, with no owner condition, and is the only reader that fills UnitBtbid
	 * from unit_id. On SQLiteException it returns whatever strokes were collected before the
	 * error.
	 */
	public ArrayList<Tratto> getTrattiByVolume(String volume_id){
		ArrayList<Tratto> tratti = new ArrayList<Tratto>();
		SQLiteDatabase mDatabase = null;
		try{
			mDatabase = mDbManager.openDatabase();
			String[] args = new String[1];
			args[0] =  volume_id;
			String[] columns={"_id","ink_uuid","volume_id","unit_id","ref_btbid","color","stroke","linetype","type","alpha","points"};
			
			// Ordering by ref_btbid keeps strokes of the same referenced element next to each
			// other in the result.
			Cursor cursor = mDatabase.query("ink", columns,"volume_id = ? " ,args,null,null,"ref_btbid");
			while (cursor.moveToNext()){
				
				Tratto tratto = new Tratto();
				
				tratto.setUUID( cursor.getString(cursor.getColumnIndexOrThrow("ink_uuid")) );
				tratto.setUnitBtbid( cursor.getString(cursor.getColumnIndexOrThrow("unit_id")) );
				tratto.setBTBID( cursor.getString(cursor.getColumnIndexOrThrow("ref_btbid")) );
				tratto.setAlpha( cursor.getInt(cursor.getColumnIndexOrThrow("alpha")) );
				tratto.setLinetype( cursor.getInt(cursor.getColumnIndexOrThrow("linetype")) );
				tratto.setType( cursor.getInt(cursor.getColumnIndexOrThrow("type")) );
				
				String color_str = cursor.getString(cursor.getColumnIndexOrThrow("color"));
				// A color value that is not decimal integer text throws NumberFormatException.
				// That is not a SQLiteException, so it propagates to the caller after the finally
				// block closes the database.
				int color = Integer.parseInt(color_str);
				tratto.setColor(color);

				
				tratto.setStroke( cursor.getFloat( cursor.getColumnIndexOrThrow("stroke") ) );
				//Prendo i points
				String points = cursor.getString(cursor.getColumnIndexOrThrow("points"));
				// For "10,20|30,40" this yields the parts "10,20" and "30,40", giving points
				// (10,20) and (30,40). A part such as "5" or "1,2,3" is logged and skipped. A part
				// such as "a,b" fails parseInt, is logged and skipped, and the rest of the stroke
				// is kept.
				String[] ts = points.split("\\|");
				for(int j=0;j<ts.length;j++){
					String[] ps = ts[j].split(",");
					if(ps.length!=2){
						
						Log.e("Booktab.Sheet","Ho un punto senza 2 assi " + ts[j] );
					}else{
						try{
							Point point = new Point(Integer.parseInt(ps[0]),Integer.parseInt(ps[1]));
							tratto.addPoint(point);

						}catch(NumberFormatException nfee){
							Log.e("Booktab.Sheet","Ho un punto non intero: " + ts[j] );
						}
					}
				}
				 
				tratti.add(tratto);
			}
			// Reached only when the loop finishes without an exception.
			cursor.close();	
		}catch(SQLiteException ek){
			
		} finally{
			if(mDatabase != null){
				try{
					mDbManager.closeDatabase();
				}catch (Exception e) {
				}
			}
		}

		return tratti;	
	}
	
	/**
	 * Filters by owner, volume and unit, ordered by ref_btbid. Unlike getTrattiByVolume it does
	 * not set UnitBtbid on the strokes.
	 */
	public ArrayList<Tratto> getTrattiByUnit(String vuid,String volume_id,String unit_id){
		ArrayList<Tratto> tratti = new ArrayList<Tratto>();
		SQLiteDatabase mDatabase = null;
		try{
			mDatabase = mDbManager.openDatabase();
			String[] args = new String[3];
			args[0] =  vuid;
			args[1] =  volume_id;
			args[2] =  unit_id;
			String[] columns={"_id","ink_uuid","volume_id","unit_id","ref_btbid","color","stroke","linetype","type","alpha","points"};
			
			Cursor cursor = mDatabase.query("ink", columns,"virtualclass_uuid = ? AND volume_id = ? AND unit_id = ? ",args,null,null,"ref_btbid");
			while (cursor.moveToNext()){
				
				Tratto tratto = new Tratto();
				
				tratto.setUUID( cursor.getString(cursor.getColumnIndexOrThrow("ink_uuid")) );
				tratto.setBTBID( cursor.getString(cursor.getColumnIndexOrThrow("ref_btbid")) );
				tratto.setAlpha( cursor.getInt(cursor.getColumnIndexOrThrow("alpha")) );
				tratto.setLinetype( cursor.getInt(cursor.getColumnIndexOrThrow("linetype")) );
				tratto.setType( cursor.getInt(cursor.getColumnIndexOrThrow("type")) );
				
				String color_str = cursor.getString(cursor.getColumnIndexOrThrow("color"));
				int color = Integer.parseInt(color_str);
				tratto.setColor(color);

				
				tratto.setStroke( cursor.getFloat( cursor.getColumnIndexOrThrow("stroke") ) );
				//Prendo i points
				String points = cursor.getString(cursor.getColumnIndexOrThrow("points"));
				String[] ts = points.split("\\|");
				for(int j=0;j<ts.length;j++){
					String[] ps = ts[j].split(",");
					if(ps.length!=2){
						
						Log.e("Booktab.Sheet","Ho un punto senza 2 assi " + ts[j] );
					}else{
						try{
							Point point = new Point(Integer.parseInt(ps[0]),Integer.parseInt(ps[1]));
							tratto.addPoint(point);

						}catch(NumberFormatException nfee){
							Log.e("Booktab.Sheet","Ho un punto non intero: " + ts[j] );
						}
					}
				}
				 
				tratti.add(tratto);
			}
			cursor.close();	
		}catch(SQLiteException ek){
			
		} finally{
			if(mDatabase != null){
				try{
					mDbManager.closeDatabase();
				}catch (Exception e) {
				}
			}
		}

		return tratti;	
	}
	
	/**
	 * Never returns null. When no row matches or the query fails, the caller gets a freshly
	 * constructed Tratto with none of the row fields set.
	 */
	public Tratto getTratto(String uuid){
		Tratto tratto = new Tratto();
		
		SQLiteDatabase mDatabase = null;
		try{
			mDatabase = mDbManager.openDatabase();
			String[] args = new String[1];
			args[0] =  uuid;
			String[] columns={"_id","ink_uuid","volume_id","unit_id","ref_btbid","color","stroke","linetype","type","alpha","points"};
			
			Cursor cursor = mDatabase.query("ink", columns,"ink_uuid = ? ",args,null,null,null);
			// Reads only the first row, since save treats ink_uuid as the key of a single stroke.
			if (cursor.moveToNext()){
				tratto.setUUID( cursor.getString(cursor.getColumnIndexOrThrow("ink_uuid")) );
				tratto.setBTBID( cursor.getString(cursor.getColumnIndexOrThrow("ref_btbid")) );
				tratto.setAlpha( cursor.getInt(cursor.getColumnIndexOrThrow("alpha")) );
				tratto.setLinetype( cursor.getInt(cursor.getColumnIndexOrThrow("linetype")) );
				tratto.setType( cursor.getInt(cursor.getColumnIndexOrThrow("type")) );
				
				String color_str = cursor.getString(cursor.getColumnIndexOrThrow("color"));
				int color = Integer.parseInt(color_str);
				tratto.setColor(color);

				
				tratto.setStroke( cursor.getFloat( cursor.getColumnIndexOrThrow("stroke") ) );
				//Prendo i points
				String points = cursor.getString(cursor.getColumnIndexOrThrow("points"));
				String[] ts = points.split("\\|");
				for(int j=0;j<ts.length;j++){
					String[] ps = ts[j].split(",");
					if(ps.length!=2){
						
						Log.e("BOOKTAB","Ho un punto senza 2 assi " + ts[j] );
					}else{
						try{
							Point p = new Point(Integer.parseInt(ps[0]),Integer.parseInt(ps[1]));
							tratto.addPoint(p);

						}catch(NumberFormatException nfee){
							Log.e("BOOKTAB","Ho un punto non intero: " + ts[j] );
						}
					}
				}
			}
			cursor.close();	
		}catch(SQLiteException ek){
			
		}
		finally{
			if(mDatabase != null){
				try{
					mDbManager.closeDatabase();
				}catch (Exception e) {
				}
			}
		}

		return tratto;	
	}
	/**
	 * With vdi_id set, filters by owner, volume and ref_btbid in unspecified order. With vdi_id
	 * null, filters by owner alone and ignores volume_id even when it is given.
	 */
	public ArrayList<Tratto> getTratti(String uid,String volume_id,String vdi_id){
		ArrayList<Tratto> tratti = new ArrayList<Tratto>();
		
		SQLiteDatabase mDatabase = null;
		try{
			mDatabase = mDbManager.openDatabase();
			
			String[] columns={"_id","ink_uuid","volume_id","unit_id","ref_btbid","color","stroke","linetype","type","alpha","points"};
			
			Cursor cursor;
			// The presence of vdi_id alone chooses the branch; a null volume_id with a non-null
			// vdi_id is bound as the volume argument.
			if(vdi_id != null){
				String[] args = new String[3];
				args[0] =  uid;
				args[1] =  volume_id;
				args[2] =  vdi_id;			
				cursor = mDatabase.query("ink", columns,"virtualclass_uuid = ? AND volume_id = ? AND ref_btbid = ? ",args,null,null,null);

			}else{
				String[] args = new String[1];
				args[0] =  uid;
				// Sorting by volume_id then unit_id groups the owner's strokes per volume and
				// unit.
				cursor = mDatabase.query("ink", columns,"virtualclass_uuid = ? ",args,null,null,"volume_id,unit_id");
			}
			while (cursor.moveToNext()){
				Tratto tratto = new Tratto();
				
				tratto.setUUID( cursor.getString(cursor.getColumnIndexOrThrow("ink_uuid")) );
				tratto.setBTBID( cursor.getString(cursor.getColumnIndexOrThrow("ref_btbid")) );
				tratto.setAlpha( cursor.getInt(cursor.getColumnIndexOrThrow("alpha")) );
				tratto.setLinetype( cursor.getInt(cursor.getColumnIndexOrThrow("linetype")) );
				tratto.setType( cursor.getInt(cursor.getColumnIndexOrThrow("type")) );
				
				String color_str = cursor.getString(cursor.getColumnIndexOrThrow("color"));
				int color = Integer.parseInt(color_str);
				tratto.setColor(color);

				
				tratto.setStroke( cursor.getFloat(cursor.getColumnIndexOrThrow("stroke")) );
				//Prendo i points
				String points = cursor.getString(cursor.getColumnIndexOrThrow("points"));
				String[] ts = points.split("\\|");
				for(int j=0;j<ts.length;j++){
					String[] ps = ts[j].split(",");
					if(ps.length!=2){
						
						Log.e("Booktab.Sheet","Ho un punto senza 2 assi " + ts[j] );
					}else{
						try{
							Point p = new Point(Integer.parseInt(ps[0]),Integer.parseInt(ps[1]));
							
							tratto.addPoint(p);

						}catch(NumberFormatException nfee){
							Log.e("Booktab.Sheet","Ho un punto non intero: " + ts[j] );
						}
					}
				}
				tratti.add(tratto);
			}
			cursor.close();	
		}catch(SQLiteException ek){
			
		}
		finally{
			if(mDatabase != null){
				try{
					mDbManager.closeDatabase();
				}catch (Exception e) {
				}
			}
		}

		return tratti;	
	}
	
	/**
	 * Uses the same filters and ordering as getTratti(uid, volume_id, vdi_id) but returns only the
	 * ink_uuid of each row, for example to compare ids without loading points.
	 */
	public ArrayList<String> getTrattiListByRef(String vuid,String volume_id,String vdi_id){
		ArrayList<String> tratti = new ArrayList<String>();
		
		SQLiteDatabase mDatabase = null;
		try{
			mDatabase = mDbManager.openDatabase();
			
			String[] columns={"ink_uuid"};
			
			Cursor cursor;
			if(vdi_id != null){
				String[] args = new String[3];
				args[0] =  vuid;
				args[1] =  volume_id;
				args[2] =  vdi_id;			
				cursor = mDatabase.query("ink", columns,"virtualclass_uuid = ? AND volume_id = ? AND ref_btbid = ? ",args,null,null,null);

			}else{
				String[] args = new String[1];
				args[0] =  vuid;
				cursor = mDatabase.query("ink", columns,"virtualclass_uuid = ? ",args,null,null,"volume_id,unit_id");
			}
			while (cursor.moveToNext()){

				
				String ink_uuid = cursor.getString(cursor.getColumnIndexOrThrow("ink_uuid") );
				tratti.add(ink_uuid);
				
				
			}
			cursor.close();	
		}catch(SQLiteException ek){
			
		}
		finally{
			if(mDatabase != null){
				try{
					mDbManager.closeDatabase();
				}catch (Exception e) {
				}
			}
		}

		return tratti;	
	}
	
	/**
	 * Registro gli events Booktab utilizzati per analytics
	 */
	private void registerAnalyticsEvent(String volume_id,String unit_id, String ref_btbid,  Tratto tratto){
		// Throws ClassCastException if the application context is not a BooktabApplication.
		BooktabApplication app = (BooktabApplication)mContext.getApplicationContext();
		
		// Type 4 gives a one-way arrow event and type 5 a two-way arrow event. Any other type, for
		// example 1, is reported as an ink event carrying the stroke width.
		int annotation_type = tratto.getType();
		
		// Only linetype 1 counts as dotted; every other value is reported as a solid line.
		boolean dotted = (tratto.getLinetype() == 1);
		
		String color_rgba = BooktabColorUtil.trattoColorToRgbaString(tratto);
		
		if(annotation_type == 4 ||
		  annotation_type == 5){
			
			String direction = (annotation_type == 4) ? "oneway" : "twoway" ;
			
			// Connectivity is sampled when the event is built, and the event is handed to the
			// EventListener singleton's queue rather than sent here.
			ArrowAnnotationEvent event = new ArrowAnnotationEvent(app.getSessionId(),app.getInternetHelper().checkConnectivity(),volume_id,unit_id,ref_btbid,color_rgba,direction,dotted);
			EventListener.getInstance(mContext).queue(event);
		}else{
			
			// Unlike the arrow event, the ink event carries the stroke width and no direction.
			InkAnnotationEvent event = new InkAnnotationEvent(app.getSessionId(),app.getInternetHelper().checkConnectivity(),volume_id,unit_id,ref_btbid,color_rgba,tratto.getStroke(),dotted);
			EventListener.getInstance(mContext).queue(event);
		}
		
	}
}
