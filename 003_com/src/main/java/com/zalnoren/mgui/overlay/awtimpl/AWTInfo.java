/*
 * Finds the native window handle, and on X also the display, behind an AWT component by probing
 * runtime-specific internals through reflection. getDisplayInfo must run first: it stores the
 * component in shared static state and tries each probe in turn, stopping at the first that
 * returns true. Until one succeeds, getMainWindowHandle and getXDisplay return 0. Each probe
 * catches any Throwable, so a missing class or method only makes that probe report false.
 */
package com.zalnoren.mgui.overlay.awtimpl;

import java.awt.Component;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AWTInfo {
	static int _mainWND = 0;
	static int _display = 0;
	static boolean initialized = false;
	static protected boolean isX = false;
	static protected Component component = null;
	static { 
		// isX is true on any platform whose lowercased os.name does not contain "windows"; it
		// decides whether probes read an X drawable and display or a single window handle.
		final String os = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
		isX = (os != null) ? (os.indexOf("windows") == -1) : false;
	}
	
	public static void getDisplayInfo(Component comp) {
		// Only a successful call has lasting effect; while every probe fails, initialized stays
		// false and a later call replaces the stored component and retries.
		if (!initialized) {
			component = comp;
			// Probes run in this order: Sun AWT drawing surface, SWT widget, then getNearestHwnd,
			// and the last runs only when isX is false.
			if (checkSunAwt(isX)) initialized = true;
			else if (checkJ9Awt(isX)) initialized = true;
			else if (!isX && checkMsAwt()) initialized = true;
		}
	}

	public static int getMainWindowHandle() {
		return initialized ? _mainWND : 0;
	}

	public static int getXDisplay() {
		return initialized ? _display : 0;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	private static boolean checkJ9Awt(boolean isX) {
		try {
			final Class control_cls = Class.forName("org.eclipse.swt.widgets.Control"); //$NON-NLS-1$
            final Field handleCtrlFld = control_cls.getField("handle");  //$NON-NLS-1$
			
            // Reads the component's declared widget field, made accessible through a reflective
            // setAccessible call, and takes the int handle field of the SWT Control it holds.
            final Field widgetFld = Component.class.getDeclaredField("widget");  //$NON-NLS-1$
            
            /* invoke widgetFld.setAccessible(true) reflectively */
            final Method setAcc = Field.class.getMethod("setAccessible", new Class[]{boolean.class});   //$NON-NLS-1$
            if(setAcc == null){
            	return false;
            }
            setAcc.invoke(widgetFld, new Object[]{Boolean.TRUE});
            
            
            int ctrl = handleCtrlFld.getInt(widgetFld.get(component));
			if (!isX) {
				_mainWND = ctrl;
				return true;
			}

			// On X the control handle is converted with the Motif XtWindow and XtDisplay calls.
			try {//for X
				final Class os_cls = Class.forName("org.eclipse.swt.internal.motif.OS"); //$NON-NLS-1$
                final Method xtWnd = os_cls.getMethod("XtWindow", new Class[]{int.class}); //$NON-NLS-1$
                final Method xtDisp = os_cls.getMethod("XtDisplay", new Class[]{int.class}); //$NON-NLS-1$

                _mainWND = ((Integer)xtWnd.invoke(null, new Object[]{new Integer(ctrl)})).intValue();
				_display = ((Integer)xtDisp.invoke(null, new Object[]{new Integer(ctrl)})).intValue();
				return true;
			} catch (Throwable nr) {}
			
			// If those lookups fail, the probe still reports success with a window handle of 0, so
			// initialized becomes true and no other probe is tried.
			_mainWND = 0;
			return true;
		} catch (Throwable t) {}
		return false;
	}

	private static boolean checkMsAwt() {
		try {
			_mainWND = invokeIntMethod(getPeer(), "getNearestHwnd"); //$NON-NLS-1$
			return true;
		} catch (Throwable t) { }
		return false;
	}
	
	private static boolean checkSunAwt(boolean isX) {
		try {
			Object ds = invokeObjectMethod(getPeer(), "sun.awt.DrawingSurface", "getDrawingSurfaceInfo"); //$NON-NLS-1$//$NON-NLS-2$
			// The drawing surface is locked while its handles are read; the finally block unlocks
			// it even when a getter throws.
			invokeObjectMethod(ds, "lock"); //$NON-NLS-1$
			try {
				Object dS = invokeObjectMethod(ds, "getSurface"); //$NON-NLS-1$
				if (isX) {
					_mainWND = invokeIntMethod(dS, "getDrawable"); //$NON-NLS-1$
					_display = invokeIntMethod(dS, "getDisplay"); //$NON-NLS-1$
				} else {
					_mainWND = invokeIntMethod(dS, "getHWnd"); //$NON-NLS-1$
				}	
			} finally {
				invokeObjectMethod(ds, "unlock"); //$NON-NLS-1$
			}
			return true;		
		} catch (Throwable t) { }
		return false;
	}

	/**
	 * Component.getPeer() is looked up reflectively: runtimes from Java 9 on no longer have it,
	 * and then the probes fail and the handles stay 0.
	 */
	private static Object getPeer() throws Throwable {
		return invokeObjectMethod(component, "java.awt.Component", "getPeer"); //$NON-NLS-1$//$NON-NLS-2$
	}

	public static String dump() {
		String r = "AWTInfo { "; //$NON-NLS-1$
		if (!initialized) {
			return r + "not itialized }";//$NON-NLS-1$
		}
		// Handles are printed in hexadecimal, and the display is added only on X.
		r += "mainWnd="+Integer.toHexString(_mainWND); //$NON-NLS-1$
		if (isX) {
			r += ", Display="+Integer.toHexString(_display); //$NON-NLS-1$
		}

		return r + " }";//$NON-NLS-1$
	}

    private static final Object invokeObjectMethod(Object obj,
			String className, String methodName) throws Throwable {
		// With a null className the method is looked up on obj's runtime class; getMethod finds
		// only public methods, and a missing one throws and makes the calling probe fail.
		Class clazz = className != null ? Class.forName(className) : obj.getClass();
		final Method m = clazz.getMethod(methodName, new Class[]{});
		return m.invoke(obj, new Object[]{});
	}

	private static final Object invokeObjectMethod(Object obj,
			String methodName) throws Throwable {
		return invokeObjectMethod(obj, (String)null, methodName);
	}

	private static final int invokeIntMethod(Object obj,
			String methodName) throws Throwable {
		// A result that is not an Integer throws ClassCastException, which the probes treat as
		// failure.
		return ((Integer)invokeObjectMethod(obj, (String)null, methodName)).intValue();
	}
    
    /**
	 * Loads a class by name, rethrowing ClassNotFoundException as NoClassDefFoundError.
	 * @param name the fully qualified class name
	 * @return the loaded class
	 */
	static Class class$(String name) {
		try {
			return  Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	} 
}
