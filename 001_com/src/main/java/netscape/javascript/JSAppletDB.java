/*
 * Keeps a static table from each applet to its script scope, so that JSObject.getWindow can later
 * find the window object that was registered for an applet.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Hashtable;

import org.mozilla.javascript.Scriptable;

/**
 * Database that maps applets to their JS scopes.
 */
public class JSAppletDB {
    private static Hashtable scopes = new Hashtable(10);
	
	public static final Scriptable getScope(Applet applet) {
	    return (Scriptable) JSAppletDB.scopes.get(applet);
	}
	
	public static final void unregister(Applet applet) {
	    // Hashtable rejects null keys, so only this method guards against a null applet.
	    if (applet != null) {
		    JSAppletDB.scopes.remove(applet);
		}
	}
	
	public static final void register(Applet applet, Scriptable scope) {
	    JSAppletDB.scopes.put(applet, scope);
	}
}
