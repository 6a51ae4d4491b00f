/*
 * Groups connected logic elements into named schemes and keeps every scheme it knows of in a
 * static list. addElement moves an element, and recursively every element reached through its
 * connections in either direction, out of its old scheme and into this one; an old scheme left
 * empty drops out of the list. checkForLoop walks connections from a target to test whether a new
 * link would close a cycle, using each element's mark flag and clearing it afterwards. clear and
 * dispose tear schemes and their contents down.
 */
package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.impl.editors.app.function.ElementConnection;
import com.zennotec.ipp.impl.editors.app.function.ElementData;

import java.util.Vector;

public class Scheme {
	
	/**
	 * Shared registry of schemes, filled by the constructor and addScheme and emptied by
	 * removeElement, removeScheme and clear.
	 */
	private static Vector<Scheme> schemes = new Vector<Scheme>();
	
	private static long counter = 0;
	
	public Vector<Element> elements = new Vector<Element>();
	public Vector<ElementData> elementsData = new Vector<ElementData>();
	public Vector<ElementConnection> connections = new Vector<ElementConnection>();
	
	private String schemeName = null;
	
	public Scheme(String name) {
		// A running counter makes names differ: two schemes created as Logic become Logic 0 and
		// Logic 1, until clear resets the counter.
		this.schemeName = name + " " + counter++;
		schemes.add(this);
	}
	
	/**
	 * 
	 * Adds Element and connected elements to the Scheme
	 * 
	 * @param newElement
	 */
	public void addElement(Element newElement) {
		// Stops the recursion: an element already here is not processed again.
		if (elements.contains(newElement)) return;
		
		// The element must already belong to a scheme; removing it there may drop that scheme from
		// the registry.
		newElement.scheme.removeElement(newElement);
		elements.add(newElement);
		newElement.scheme = this;
		
		// Suche verbundene Elemente und Registriere diese
		Vector<Connection> srcConn = newElement.getSourceConnections();
		// Pulls in the elements this one drives, then below the elements that drive it, so the
		// whole connected group ends up here.
		for (int i=0; i<srcConn.size(); i++) {
			Element t = srcConn.get(i).getTarget();
			
			if (!elements.contains(t)) {
				this.addElement(t);
			}
		}
		
		Vector<Connection> trgConn = newElement.getTargetConnections();
		for (int i=0; i<trgConn.size(); i++) {
			Element s = trgConn.get(i).getSource();
			
			// Connections without a source are skipped.
			if (s==null) continue;
			
			if (!elements.contains(s)) {
				this.addElement(s);
			}
		}
	}
	
	public void removeElement(Element el) {
		// Once the last element is gone, the scheme leaves the registry.
		elements.remove(el);
		if (elements.size()==0)  
			schemes.remove(this);
	}
	
	public Vector<Element> getElements() {
		return elements;
	}
	
	// -------------------------------------------------------------------------------------------------------
	// Prüfe auf Schleifenbildung zwischen srcEl und trgEl
	public static boolean checkForLoop(Element srcEl, Element trgEl) {
	
		// A missing end means no loop.
		if (srcEl==null || trgEl==null) return false;
		
		boolean isLoop = _check_for_loop(srcEl, trgEl);
		// Marks are cleared in both schemes because the search sets mark on every element it
		// reaches.
		srcEl.scheme.unmarkAllElements();
		trgEl.scheme.unmarkAllElements();
		
		return isLoop;
	}
	
	// Rekursiv
	private static boolean _check_for_loop(Element srcEl, Element trgEl) {
		// Example: with A→B→C, checkForLoop(C, A) marks B, then finds C as B's target and returns
		// true.
		if (srcEl==trgEl) return true;
		
		boolean isLoop = false;
		
		// Durchsuche die von trgEl logisch folgenden Elementen auf srcEl
		Vector<Connection> conns = trgEl.getSourceConnections();
		for (int i=0; i<conns.size(); i++) {
			// Once a deeper call has found the loop, the next iteration returns at once.
			if (isLoop) return true;
			
			Element targetElement = conns.get(i).getTarget();
			if (targetElement==null) continue;
			// Marked elements were already visited; skipping them keeps the walk finite on cyclic
			// or shared paths.
			if (targetElement.mark) continue;
			
			if (targetElement==srcEl) return true;
			targetElement.mark = true;
			
			isLoop = _check_for_loop(srcEl, targetElement);
		}
		return isLoop;
	}
	
	private void unmarkAllElements(){
		for (int i=0; i<elements.size(); i++) {
			elements.get(i).mark = false;
		}
	}
	// -------------------------------------------------------------------------------------------------------

	public String getSchemeName() {
		return this.schemeName;
	}
	
	public void setSchemeName(String name) {
		this.schemeName = name;
	}
	
	public static void addScheme(Scheme newScheme) {
		schemes.add(newScheme);
	}
	
	public static void removeScheme(Scheme scheme) {
		schemes.remove(scheme);
	}
	
	public static void clear() {
		for (Scheme scheme : schemes) {
			scheme.dispose();
		}
		schemes.clear();
		// Resetting the counter makes the next new scheme's name end in 0 again.
		counter = 0;
	}
	
	private boolean disposed = false;
	public void dispose() {
		// A second call returns at once, so clear may meet schemes already disposed.
		if (disposed) return;
		disposed = true;
		
		for (Element element : elements) {
			element.dispose();
			element = null;
		}
		
		for (ElementData eData : elementsData) {
			eData.element.dispose();
			eData.element = null;
		}
		
		for (ElementConnection eConn : connections) {
			eConn.srcElement = null;
			eConn.trgElement = null;
		}
		
		elements.removeAllElements();
		elementsData.removeAllElements();
		connections.removeAllElements();
		
		// After this the vectors are null, so the scheme must not be used again.
		elements = null;
		elementsData = null;
		connections = null;
	}
}
