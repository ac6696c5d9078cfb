/*
 * Holds one parsed manifest: its size and timestamp, a list of top-level resources that may each
 * carry child resources, and a flat list of every path the parser saw. The flat list answers
 * existence checks quickly. The searches then walk the resource list in order and return the first
 * match, looking at most one level below the top.
 */
package it.dordalix.booktab.manifest;

import it.dordalix.booktab.util.Log;

import java.util.ArrayList;

public class BTManifest {

	private long size;
	private long last_modified;
	private ArrayList<BTResource> resources;
	/**
	 * Parent and child paths alike, in the order addFile received them; stays null until the first
	 * add, so existsFile reports false for an empty manifest.
	 */
	private ArrayList<String> files;


	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public long getLast_modified() {
		return last_modified;
	}
	public void setLast_modified(long last_modified) {
		this.last_modified = last_modified;
	}
	public ArrayList<BTResource> getResources() {
		return resources;
	}
	public void setResources(ArrayList<BTResource> resources) {
		this.resources = resources;
	}


	public void addResource(BTResource r) {
		if ( resources == null ) resources = new ArrayList<>();
		resources.add(r);
	}
	public void addFile(String fn) {
		if ( files == null ) files = new ArrayList<>();
		files.add(fn);
	}
	public boolean existsFile(String f) {
		if ( files == null ) {
			Log.e("BOOKTAB", "BTMAnifest, files è nullo");
			return false;
		}
		return files.contains(f);
	}
	public BTResource getResource(String path) {
		return getResource(path, false);
	}
	/**
	 * With recurr set, each top-level entry's direct children are checked right after that entry,
	 * so a child can match before a later top-level entry; grandchildren are never searched.
	 */
	public BTResource getResource(String path, boolean recurr) {
		if ( resources == null ) return null;
		for ( BTResource br : resources ) {
			if ( br.getPath().equals(path) ) {
				return br;
			}
			if ( recurr ) {
				ArrayList<BTResource> curres = br.getResources();
				if ( curres != null ) {
					for ( BTResource nbr : curres) {
						if ( nbr.getPath().equals(path) ) return nbr;
					}
				}
			}
		}
		return null;
	}
	/**
	 * A path matching a top-level entry yields that entry's type, and a path matching one of its
	 * direct children yields the parent's type, not the child's.
	 */
	public String getParentResourceType(String path) {
		if ( resources == null ) return null;
		for ( BTResource br : resources ) {
			if ( br.getPath().equals(path) ) {
				return br.getType();
			} else {
				ArrayList<BTResource> curres = br.getResources();
				if ( curres != null ) {
					for ( BTResource nbr : curres) {
						if ( nbr.getPath().equals(path) ) return br.getType();
					}
				}
			}
		}
		return null;
	}

}
