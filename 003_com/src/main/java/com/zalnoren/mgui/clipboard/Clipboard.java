package com.zalnoren.mgui.clipboard;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ClipboardListener;
import com.zalnoren.mgui.event.EventListenerList;

import java.lang.reflect.Method;

/**
 * A <code>Clipboard</code> represents a holder
 * for transferable data.
 * <p>
 * When available, the data is passed to a native or an AWT
 * system clipboard, loaded by reflection.
 *
 * @see com.zalnoren.mgui.event.ClipboardListener
 */
public class Clipboard {

    /**
     * The <code>Clipboard</code>'s name.
     */
    protected String clipboardName;

    /**
     * The data, transferred using the <code>Clipboard</code>.
     */
    protected Object clipboardData;

    /**
     * The <code>ClipboardListener</code> attached to this <code>Clipboard</code>.
     */
    protected ClipboardListener clipboardListener;

    /**
     * A list of the registered listeners
     */
    protected EventListenerList listenerList;

    /**
     * Helper class picked once when this class loads and shared by every instance; null means each
     * Clipboard only keeps its data in clipboardData.
     */
    private static Class clipboardAWT;
    private static Method methodSetData;
    private static Method methodGetData;
    private Object clipObject;

    // enable  native access if desired (using mgui.native.clipboard on req.)
    // native clipboard will also be used for 'sdl' overlay
    static {
    	Env env = Env.getShared();
    	// The native helper is tried first, either when the mgui.native.clipboard property is true
    	// or when the overlay is "sdl".
    	if (Boolean.getBoolean("mgui.native.clipboard") || ("sdl".equalsIgnoreCase(env.getOverlayName()))) {
			try {
				clipboardAWT = Class.forName("com.zalnoren.mgui.clipboard.Win32Clipboard");
				
                if (clipboardAWT != null) {
              	  // This instance is discarded; creating it runs the Win32Clipboard format check,
              	  // whose Error lands in the catch below.
              	  clipboardAWT.newInstance();
              	  // The helpers expose setData(Object), so the lookup needs Object's Class, which
              	  // is cached in objectClass.
              	  methodSetData = clipboardAWT.getMethod("setData", Clipboard.objectClass == null ? (objectClass = classForName("java.lang.Object")) : Clipboard.objectClass);
              	  methodGetData = clipboardAWT.getMethod("getData");
              	  System.out.println("Using Native Clipboard!");
                }
			} catch (Throwable e) {
				// Resetting to null lets the AWT branch below run as the fallback.
				clipboardAWT = null;
			}
    	}
        // Reached when the native helper was not requested or could not be set up.
        if (clipboardAWT == null) {
            // check if system overlay is 'awt' or os is not linux, default enabled
        	if(Boolean.getBoolean("mgui.awt.clipboard.disabled") == false) {
			    // The AWT helper is used for the "awt" overlay or, with another overlay, when
			    // os.name is known and does not start with "Linux". Setting
			    // mgui.awt.clipboard.disabled to true skips it.
			    boolean awtOverlay = ("awt".equalsIgnoreCase(env.getOverlayName()));
				String os = null;
	
			    if (awtOverlay == false) {
			        os = System.getProperty("os.name");
			        awtOverlay = (os != null && os.startsWith("Linux") == false);
			    }

			    try {
					// The first Class.forName throws when java.awt.datatransfer is absent; the
					// catch then leaves clipboardAWT null.
					if ((awtOverlay &&
			        Class.forName("java.awt.datatransfer.Clipboard") != null) &&
		                                ((clipboardAWT = Class.forName("com.zalnoren.mgui.clipboard.ClipboardAWT")) != null)) {
					    methodSetData = clipboardAWT.getMethod("setData",
															Clipboard.objectClass == null ? (objectClass = classForName("java.lang.Object")) : Clipboard.objectClass);
					    methodGetData = clipboardAWT.getMethod("getData");
					}
				} catch (Throwable e) {
				}
        	}
        }
    }

    /*
     * Constructs a <code>Clipboard</code>.
     *
     * @param clipboardName the <code>Clipboard</code>'s name.
     *
     */
    public Clipboard(String clipboardName) {
        this.clipboardName = clipboardName;
        listenerList = new EventListenerList();
        if (clipboardAWT != null) {
            try {
                // Each Clipboard gets its own helper instance. If creation fails, clipObject stays
                // null and only clipboardData is used.
                clipObject = clipboardAWT.newInstance();
            } catch (Throwable t) {
                /* we are using the simple clipboard functionality in this case */
            }
        }
    }

    /**
     * Gets this <code>Clipboard</code>'s name.
     *
     * @return <code>Clipboard</code>'s name
     */
    public String getClipboardName() {
        return clipboardName;
    }

    /**
     * Get the data currently owned by this
     * <code>Clipboard</code>.
     *
     * @param requestor the object requesting the clipboard
     * data.  This parameter is ignored
     * @return  <code>clipboardData</code> the data owned by the
     * <code>Clipboard</code> object.
     */
    public Object getClipboardData(Object requestor) {
        if (clipObject != null && (clipboardData == null || clipboardData instanceof String)) {
            try {
                // With a helper and no local non-text data, the system clipboard's content wins
                // over clipboardData. Any failure falls back to the local copy.
                return methodGetData.invoke(clipObject);
            } catch (Throwable t) {
                /* we are using the simple clipboard functionality in this case */
            }
        }
        return clipboardData;
    }

    /**
     * Notify the current listener that the data has been
     * replaced by another listener and install a new listener.
     *
     * @param contents the transferable data this <code>Clipboard</code>
     * holds
     * @param owner the source, putting this data in the clipboard
     */
    public void setClipboardData(Object contents,
                                 ClipboardListener owner) {
        boolean notify = true; // first, try to notify any owner
        Object oldClipboardData = clipboardData;
        // The local copy is updated even when a helper exists, so the read fallback has current
        // data.
        clipboardData = contents;

        if (clipObject != null && (contents == null || contents instanceof String)) {
            try {
                methodSetData.invoke(clipObject, contents);
                // When the helper call returns normally, the old owner is not told and
                // clipboardListener keeps its previous value.
                notify = false; // no need to notify anyone
            } catch (Throwable t) {
                /* ignore the case */
            }
       }

        if (notify == true) {
            // An owner replacing its own data is not notified.
            if ((clipboardListener != null) && (clipboardListener != owner)) {
                clipboardListener.clipboardDataChanged(this, oldClipboardData);
            }

            clipboardListener = owner;
        }
        // Change listeners are fired on both paths.
        fireChangeEvent();
    }

    /**
     * Adds the specified <code>ChangeListener</code> object to
     * this <code>Clipboard</code>. This method is used to handle changes on clipboard data.
     * @param listener the new listener, to be added to the listeners list
     */
    public void addChangeListener(com.zalnoren.mgui.event.ChangeListener listener) {
        listenerList.add(changeListenerClass == null ? (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass, listener);
    }

    /**
     * Removes the specified <code>ChangeListener</code>
     * object from the this <code>Clipboard</code>.
     * @param listener the listener to be removed
     */
    public void removeChangeListener(com.zalnoren.mgui.event.ChangeListener listener) {
        listenerList.remove(changeListenerClass == null ? (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass, listener);
    }

    protected ChangeEvent ce;

    /**
     * Send a <code>ChangeEvent</code> to those who are listening
     */
    protected void fireChangeEvent() {
        // One event is created on first use and reused for every later fire.
        ce = ce == null ? new ChangeEvent(this) : ce;
        Object[] listeners = listenerList.getListenerList();
        // notifier the listeners for the event
        for (int i=listeners.length-2; i>=0; i-=2) {
            if (listeners[i]!=null && listeners[i] == (changeListenerClass == null ? (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass)){
                try {
                	((com.zalnoren.mgui.event.ChangeListener)listeners[i+1]).stateChanged(ce);
                } catch (Throwable exc) {
                    // A failing listener does not stop the remaining ones from being notified.
                    if(Env.DEBUG) PGUIUtilities.log(1, "", exc);
                }
            }
        }
    }

    // ==================================================================
    // helpers

    static Class objectClass;
    static Class changeListenerClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked error, so it can be called inside
     * expressions without a try.
     */
    static Class classForName(String clsName) {
        try {
            return Class.forName(clsName);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // ==================================================================
}
