/*
 * Resolves a book path to a stored file path through a string map, given either as a plain HashMap
 * or as a FileMapManager, with the same logic for both. guessExtension tries the path as given and
 * then with .pdf, .jpg and .png appended. It returns a PathObject holding the mapped path and a
 * pdf flag, or logs and returns null when no variant is in the map.
 */
package it.dordalix.booktab.xml;

import it.dordalix.booktab.element.PathObject;
import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.util.Log;

import java.util.HashMap;

/*
 * Usata per l'offuscamento. La struttura dati Ã¨ una HashMap che contiene corrispondenze
 * tra il nome del file "offuscato" e quello originale
 */
public class LookUp {

	public static String lookup(HashMap<String, String> fileMap,String path) {
		return fileMap.get(path);
	}
	/**
	 * Example: for "p/a" with only "p/a.jpg" mapped, the first two lookups give null and the third
	 * succeeds, so the result holds that mapped path with the pdf flag false. An exact hit sets
	 * the flag only if path itself ends in .pdf, while a hit on the .pdf variant always sets it. A
	 * key mapped to null counts as absent.
	 */
	public static PathObject guessExtension(HashMap<String, String> fileMap,String path) {
		boolean ispdf=false;
		String mpath=fileMap.get(path);
		if (mpath==null) {
			mpath=fileMap.get(path+".pdf");
			if (mpath==null) {
				mpath=fileMap.get(path+".jpg");
				if (mpath==null) {
					mpath=fileMap.get(path+".png");
					if (mpath==null) {
						Log.e("BOOKTAB", "[OFFUSCAMENTO] Path non trovato nella hashmap: "+path);
						return null;
					}
				}
			} else ispdf=true;
		} else if (path.endsWith(".pdf")) {
			ispdf=true;
		}
		PathObject pathObj=new PathObject();
		pathObj.setMispdf(ispdf);
		pathObj.setPath(mpath);
		return pathObj;
	}
	
	public static String lookup(FileMapManager fm,String path) {
		return fm.get(path);
	}
	/**
	 * Same search order and pdf rule as the HashMap overload, but every read goes through fm.get.
	 */
	public static PathObject guessExtension(FileMapManager fm,String path) {
		boolean ispdf=false;
		String mpath=fm.get(path);
		if (mpath==null) {
			mpath=fm.get(path+".pdf");
			if (mpath==null) {
				mpath=fm.get(path+".jpg");
				if (mpath==null) {
					mpath=fm.get(path+".png");
					if (mpath==null) {
						Log.e("BOOKTAB", "[OFFUSCAMENTO] Path non trovato nella hashmap: "+path);
						return null;
					}
				}
			} else ispdf=true;
		} else if (path.endsWith(".pdf")) {
			ispdf=true;
		}
		PathObject pathObj=new PathObject();
		pathObj.setMispdf(ispdf);
		pathObj.setPath(mpath);
		return pathObj;
	}

}
