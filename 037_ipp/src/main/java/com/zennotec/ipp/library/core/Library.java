/*
 * Answers library lookups with fixed results: each Vector query returns a new empty Vector,
 * getObjects returns null, and change notifications are accepted and ignored, so the class can be
 * registered as an IChangeListener with no side effects.
 */
package com.zennotec.ipp.library.core;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.undo.IChangeListener;
import com.zennotec.ipp.core.undo.IChangeObject;

import java.util.Hashtable;
import java.util.Vector;

public class Library implements IChangeListener {
	
	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.undo.IChangeListener#changeOccured(int, com.zennotec.ipp.core.undo.IChangeObject)
	 */
	public void changeOccured(int type, IChangeObject obj)
	{
	}
	
	@SuppressWarnings("unchecked")
	public static Vector getCrossReferences(String eleURI)
	{
		return new Vector();
	}
	
	public static Hashtable<String, IObject> getObjects() {
		// Callers get null, not an empty table, and must check before use.
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public static Vector getPanels(String eleURI) {
		return new Vector();
	}
	
	@SuppressWarnings("unchecked")
	public static Vector getLevels()
	{
		return new Vector();
	}
	
	@SuppressWarnings("unchecked")
	public static Vector getTemplates(String eleURI)
	{
		return new Vector();
	}
	
}
