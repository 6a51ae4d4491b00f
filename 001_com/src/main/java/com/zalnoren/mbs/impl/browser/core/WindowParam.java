/*
 * Holds what is needed to load or restore one window or frame: URL, request properties, cache
 * reload mode, scroll position, referrer and history flags, with frameContents nesting one entry
 * per frame of a frameset. Each instance takes a distinct id from a static counter; clone gives
 * the copy a new id and keeps the source's id in oldID, so getID and equals treat copy and source
 * as one entry. dispose, dump and equalsWithChildren recurse through frameContents.
 */
package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.handler.base.Connection;

import java.net.URL;
import java.util.Vector;

public class WindowParam implements Cloneable{
	
	/**
	 * Ids start at 1, so an oldID of 0 means the object came from the constructor, not from clone.
	 */
	private static int lastID = 0;
	
	public URL url = null;
	public Vector properties = null;
	public int reloadCondition = Connection.CACHE_CORECT_RESPONCE;	
	public boolean addInHistory = true;
	public int scrollPos = 0;
	public WindowParam[] frameContents = null;	
	public String referrer = "";
	private int id;
	public int oldID = 0;
	public boolean isFrameset = false, 
				   isBackward = false;
	public int currentChild = 0;
	
	/**
	 * Disposes each frame entry before dropping the array, releasing a whole frameset tree from
	 * its root.
	 */
	public void dispose(){
		if(DEBUG){
			System.out.println("[WP] DISPOSE " + this);
			Thread.dumpStack();
		}
		this.url = null;
		if(properties != null)
			this.properties = null;
		if(frameContents != null){
			for(int i = 0; i < frameContents.length; i++)
				frameContents[i].dispose();
			frameContents = null;
		}
		referrer = null;
	}
	
	public void dump (String ident){		
		System.out.println(ident + "--------" + this.hashCode() + "----------");
		System.out.println(ident + "hash: " + id + " : " + "oldhash " + oldID);
		System.out.println(ident + "url : " + url);
		// Any value other than the three named constants is printed as FULL_RELOAD_RESPONSE.
		System.out.println(ident + "reloadCondition : " + (reloadCondition==Connection.USE_STALE_RESPONSE?"USE_STALE_RESPONSE":
			(reloadCondition==Connection.CACHE_CORECT_RESPONCE?"CACHE_CORECT_RESPONCE":(reloadCondition==Connection.RELOAD_RESPONSE?"RELOAD_RESPONSE":"FULL_RELOAD_RESPONSE"))));
		System.out.println(ident + "addInHistory :" + addInHistory);
		System.out.println(ident + "scrollPos : " + scrollPos);
		System.out.println(ident + "referrer : " + referrer);
		System.out.println(ident + "properties : " + properties);
		System.out.println(ident + "frameContents : " + frameContents);
		if(frameContents != null){
			for(int i = 0; i < frameContents.length; i++)
				frameContents[i].dump(ident + "   ");
			return;
		}		
	}
	
	public WindowParam(){	
		this.id = getUnequalID();
		if(DEBUG){
			System.out.println("[WP] NEW " + this);
			Thread.dumpStack();
		}
	}
	
	protected Object clone() throws CloneNotSupportedException {
		WindowParam other = (WindowParam)super.clone();
		if(DEBUG){
			System.out.println("[WP] CLONE " + this + " to " + other);
			Thread.dumpStack();
		}
		// Object.clone is shallow, so the copy shares the frameContents array and properties
		// Vector with this object; only the ids are fresh.
		other.id = WindowParam.getUnequalID();
		other.oldID = this.id;
		return other;
	}
	
	public WindowParam [] clearFrameContents(){
		if(frameContents != null)
			for( int i=0; i < frameContents.length; i++)
				frameContents [i] = null;
		return frameContents;
	}
	
	/**
	 * Example: an object with id 5 cloned gives a copy with id 6 and oldID 5, so both return 5
	 * here.
	 */
	public int getID(){
		return (oldID == 0)?id:oldID;
	}
		
	public boolean equals(Object obj) {	
		if(obj instanceof WindowParam){
			WindowParam compared = (WindowParam) obj;
			// Uses this object's own id against the other's getID, so the object with id 5 equals
			// its clone from the example above.
			return id == compared.getID();
		}
		else
			return false;
	}
	
	public boolean equalsWithChildren(WindowParam compared) {	
		boolean result = equals(compared);
		// Children are compared only when both arrays exist with equal length; otherwise equals
		// alone decides.
		if(result && frameContents != null && compared.frameContents != null &&
				frameContents.length == compared.frameContents.length	)
			for(int i =0;result && i < frameContents.length; i++)
				result &= (frameContents[i].equalsWithChildren(compared.frameContents[i]));
		return result;
	}
	
	public boolean equalsContents(WindowParam compared) {
		// URLs match by string form and properties by Vector.equals; with a null URL on either
		// side, url and properties must be the same references.
		if(this.url != null && compared.url != null){
			if(this.properties != null)
				return url.toString().equals(compared.url.toString()) && properties.equals(compared.properties);
			else
				return url.toString().equals(compared.url.toString()) && compared.properties == null;
		}
		else{
			return this.url == compared.url && this.properties == compared.properties;
		}
	}
	
	private static int getUnequalID(){
		return ++lastID;
	}
	private boolean DEBUG = Boolean.getBoolean("browser.general.windowparam.debug");
}
