/*
 * Embeds a native OS window inside a lightweight PComponent tree and keeps its screen position,
 * size, visible region and optional shape in step with the component. The static initializer loads
 * the ncomp library and runs init(), which finds the main window handle that every instance needs.
 * A parent change seen in processHierarchyEvent calls create(), which starts a dedicated thread
 * and waits on lock. That thread's run() creates the native window and enters the native message
 * loop, and the loop's nativeCallback reports the start back to create(). Bounds, hierarchy and
 * visibility changes go through setClip, moveNativeWindow and setWindowGeometry. dispose() posts
 * CLOSE_ID to the loop and then destroys the window or joins the thread, while a static table
 * counts the live instances.
 */
package com.zalnoren.mgui.nativewm;

import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.RepaintManager;
import com.zalnoren.mgui.event.HierarchyEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.overlay.awtimpl.EnvImpl;
import com.zalnoren.mgui.utils.Hashtable;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Displays native content (win32, xwindow).
 *
 */
public class NComponent extends PComponent implements Runnable {

	/** Synchronization object used for initialization */
	protected Object lock = new Object();

	/**
	 * init() appends the value returned by getNativeHandle to this prefix to build a temporary
	 * desktop text, then looks the main window up by that text.
	 */
	private static final String WND_ID = "mgui-NComponentWindow#";

	// NWM stuff
	/** AWT/OS window handle */
    protected int nativeWnd = 0;

    /**
     * AWT/OS child window handle. Always spawned 0,0 for the parent if useClip is
     * used. Moved to expose clip region (if the entire "window" is not visible.
     * If no intermediate clipWnd is specified - points to creating OS pane.
     */
    protected int clipWnd = 0;

    /** AWT/OS window handle. */
    protected static int mainWnd = 0;

    // Win32 stuff
    /** X Stuff... */
	protected int Display = 0;

    /** Client coordinates in Screen */
    protected Rectangle _clientBounds = Rectangle.getRectangle(0, 0, 0, 0);

    /** visible region in local coords */
    protected Rectangle _clip = Rectangle.getRectangle(0, 0, 0, 0);

    // this is needed for delayed natives and for visibility
    protected Rectangle _old_clip = null;

    // Props
    public static boolean USE_CLIPWND = false;

    /**
     * Each flag below is read once, when the class loads, through Boolean.getBoolean. It is true
     * only when the named system property equals "true" (case ignored), and changing the property
     * later has no effect.
     */
    public static boolean DEBUG = Boolean.getBoolean("mgui.ncomp.debug");

    public static boolean DEBUG_TRACE = Boolean.getBoolean("mgui.ncomp.debug.trace");

    public static boolean DEBUG_HBE = Boolean.getBoolean("mgui.ncomp.hierarchy.debug");

    /**
     * When true, instances register with RepaintManager for obscure notifications, and obscured()
     * reshapes the native window region.
     */
    public static boolean USE_SHAPE = Boolean.getBoolean("mgui.ncomp.shape");

    /**
     * When true, obscured() ignores any obscuring component that is not opaque.
     */
    public static boolean USE_OPAQUE_HACK = Boolean.getBoolean("mgui.ncomp.shape.opaque");

    // Impl
    protected boolean nativeLoopStarted = false;

    /** Are we on the screen */
    protected boolean native_vis;

    /**
     * Set by dispose() and by nativeCallback when the native or clip window is destroyed. Once
     * set, isDisposed() reports true.
     */
    protected boolean disposing = false;

    static PrintStream dump = System.out;

    /**
     * Selects the dispose path (destroyWindow or a thread join) and whether a zero Display makes
     * the instance count as disposed.
     */
    static boolean isWin32;

    static {
    	// A null os.name counts as Windows. Only a name that does not start with "windows", in any
    	// case, gives false.
    	isWin32 = false;
		String osName = System.getProperty("os.name");
		if (osName != null && !osName.toLowerCase().startsWith("windows")) {
			isWin32 = false;
		} else {
			isWin32 = true;
		}

		// The library must be loaded before init(), because init() calls the native
		// getNativeHandle and initializeNativeEnv. If loading fails, the class fails to
		// initialize.
		System.loadLibrary("ncomp");
        init();
        if (DEBUG) {
            dump.println("NComponent initialized.. (Using " + (USE_CLIPWND ? 2 : 1) + " window(s) per instance, "
                    + (USE_SHAPE ? "SHAPE ext." : "")
                    + ")");
        }
    }

    /**
     * Sets mainWnd. When Env supplies no handle, it temporarily sets the desktop text to a unique
     * title, asks native code for the window carrying that title, and then restores the previous
     * text.
     */
    public static void init() {
        if (DEBUG) dump.println("NComponent->init()");

        mainWnd = Env.getShared().getMainWindowHandle();

        if (mainWnd == 0) {
            String currentIcon = Env.getShared().getDesktopText();

            if(DEBUG) dump.println("NComponent->getNativeHandle finding unique for " + currentIcon);


            // With unique=true, the returned int only serves as the suffix that makes the
            // temporary title distinct.
            String mgui = WND_ID + getNativeHandle(WND_ID, true);

            if(DEBUG) dump.println("NComponent->getNativeHandle found unique: " + mgui);

            Env.getShared().setDesktopTextIcon(mgui, null);
            mainWnd = getNativeHandle(mgui, false);
            Env.getShared().setDesktopTextIcon(currentIcon, null);
        }

        // TODO Don't whine over native calls! Check before that we have mainWnd and initialized native env!

        if(DEBUG) dump.println("NComponent->mainHandle=" + mainWnd);

        // The result is only logged. A non-zero or failing result does not stop initialization.
        int result = initializeNativeEnv(mainWnd, 0);

        if(DEBUG) dump.println("NComponent->initializeNativeEnv() result: " + result);
    }

    /** Creates the canvas to add a lightWeight component to. */
    public NComponent() {

        // The static initializer has already run init(), so this check fails only when init()
        // found no main window handle.
        if (mainWnd == 0) throw new IllegalStateException("NComponent cannot be created before NComponent.init() was called!");

		// Hierarchy and hierarchy-bounds events are enabled because they drive native window
		// creation, showing and hiding, and repositioning when ancestors move.
		setFlag(AVOID_HWDB, true);
        setFlag(AVOID_HIERARCHY_EVENTS, false);
        setFlag(AVOID_HIERARCHY_BOUNDS_EVENTS, false);
        setOpaque(true);

        setBackground(Color.black);

        native_vis = false;

        // run() enters the message loop only when Display is non-zero, so on Windows Display is
        // forced to 1. Elsewhere it stays 0 unless native code sets it, and isDisposed() then
        // treats the instance as disposed.
        if(isWin32)     Display = 1;
    }

    /**
     * After super updates _bounds, this compares the screen location (shifted by the clip origin
     * when USE_CLIPWND) and the size against _clientBounds, the geometry last sent to native code.
     * A change of size or visible rectangle goes through setClip, which also refreshes
     * _clientBounds. A pure move only calls moveNativeWindow. For example, a move from screen
     * (100,50) to (120,50) with the same size and visible rectangle moves the native window to
     * (120,50).
     */
    public void setBounds(int x, int y, int w, int h) {
        // reactions to changes in View coordinates handled by processHierarchyBoundsEvent(HierarchyEvent ) method
        super.setBounds(x, y, w, h);
        Point p = getLocationOnScreen();

        if (USE_CLIPWND) {
            p.x += _clip.x;
            p.y += _clip.y;
        }

        boolean moved = (p.x != _clientBounds.x || p.y != _clientBounds.y);
        boolean sized = (_bounds.width != _clientBounds.width || _bounds.height != _clientBounds.height);

        boolean clip = false;
        Rectangle vr = getVisibleRect();

        // The visible rectangle is compared only when the size is unchanged, because a size change
        // already triggers setClip.
        if (!sized && (vr.x != _clip.x || vr.y != _clip.y || vr.width != _clip.width || vr.height != _clip.height)) clip = true;

        if (DEBUG) {
            dump.println(getName() + ".setBounds_IGD(" + Rectangle.dumpRect(_bounds) + ")(vr:" + Rectangle.dumpRect(vr) + "), moved:" + moved + ", resized:" + sized + ", forClip:" + clip);
        }

        if (sized || clip) {
            setClip(vr.x, vr.y, vr.width, vr.height, false);
        } else if (moved) {
            if (DEBUG) {
                dump.println(getName() + " on setB [move to (" + p.x + "," + p.y + ")]");
            }

            // The native move is skipped while disposed, hidden, or with any zero dimension.
            // _clientBounds is still updated, so a later setClip uses the new location.
            if (!isDisposed() && native_vis && _clientBounds.width != 0 && _clientBounds.height != 0 && _clip.width != 0 && _clip.height != 0) {
                moveNativeWindow(clipWnd, p.x, p.y, 0);
            }

            _clientBounds.x = p.x;
            _clientBounds.y = p.y;
        }

    	// The temporary rectangle and point from getVisibleRect and getLocationOnScreen are handed
    	// back once they are no longer read.
    	Recycler.recycle(vr);
    	Recycler.recycle(p);
    }

    /**
     * Reacts to two change bits: showing changes show or hide the native window, and parent
     * changes create it once.
     */
    public void processHierarchyEvent(HierarchyEvent he) {
        super.processHierarchyEvent(he);

        if (DEBUG) dump.println(HierarchyEvent.dumpHierarchyBoundsEvent(this, he));

        // showing changed
        if ((he.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
            if (DEBUG) dump.println(getName() + " process HC.SHOWING_CHANGED(" + he.getChanged().isShowing() + ") : "+ _old_clip);

            // A minimized AbstractWindow counts as not showing, even if isShowing() is true.
            boolean minimized = false;
            if (he.getChanged() instanceof AbstractWindow) {
                minimized = ((AbstractWindow)he.getChanged()).isMinimized();
            }

            // Passing the same state again is a no-op in setVisibleNative, so repeated events are
            // harmless.
            setVisibleNative(he.getChanged().isShowing() && !minimized);
        }

        // parent changed
        if ((he.getChangeFlags() & 2L) != 0) {
            // Parent changed to null : Native window should be in Shared AWT Thread - Core will suggest it.
            // Parent is not null : Self-contained AWT Thread.

            PComponent parent = he.getChangedParent();

            if (DEBUG) {
                Rectangle parent_r = (he.getChangedParent() != null) ? he.getChangedParent().getBounds() : null;
                dump.println("HC: flags=[" + he.getChangeFlags() + "]\n"
                    + "   > bounds:" + Rectangle.dumpRect(_bounds) + "\n"
                    + "   > parent.ch:" + Rectangle.dumpRect(parent_r)
                );

                Recycler.recycle(parent_r);
            }

            // nativeLoopStarted stops repeated creation. With a parent, the window is created only
            // when that parent is showing; with a null parent, it is created whenever the loop has
            // not started. create() throws for zero size, so bounds must be set before this event
            // arrives.
            if (parent != null) {
                if (parent.isShowing() && !nativeLoopStarted) {
                    create(_bounds.x, _bounds.y, _bounds.width, _bounds.height, 0);
                }
            } else {
                if (!nativeLoopStarted)
                    create(_bounds.x, _bounds.y, _bounds.width, _bounds.height, 0);
            }
        }
    }

    /**
     * Same move, resize and clip logic as setBounds, run when an ancestor's bounds change. It is
     * skipped entirely while either dimension is zero or negative.
     */
    public void processHierarchyBoundsEvent(HierarchyEvent he) {
        super.processHierarchyBoundsEvent(he);

        if (_bounds.width > 0 && _bounds.height > 0) {

            if (DEBUG_HBE) dump.println(HierarchyEvent.dumpHierarchyBoundsEvent(this, he));

            Point p = getLocationOnScreen();

            if (USE_CLIPWND) {
                p.x += _clip.x;
                p.y += _clip.y;
            }

            boolean moved = (p.x != _clientBounds.x || p.y != _clientBounds.y);
            boolean sized = (_bounds.width != _clientBounds.width || _bounds.height != _clientBounds.height);

            boolean clip = false;
            Rectangle vr = getVisibleRect();

            if (!sized && (vr.x != _clip.x || vr.y != _clip.y
            	|| vr.width != _clip.width || vr.height != _clip.height)) clip = true;

            if (clip || sized) {
                setClip(vr.x, vr.y, vr.width, vr.height, false);
            } else if (moved) {
                if (DEBUG) {
                    dump.println(getName() + " on pHCB [move to (" + p.x + "," + p.y + ")]");
                }

                // This guard uses > 0 where setBounds uses != 0, so a negative size also blocks
                // the native move.
                if (!isDisposed() && native_vis && _clientBounds.width > 0 && _clientBounds.height > 0 && _clip.width > 0 && _clip.height > 0) {
                    moveNativeWindow(clipWnd, p.x, p.y, 0);
                }

                _clientBounds.x = p.x;
                _clientBounds.y = p.y;
            }


        	Recycler.recycle(vr);
        	Recycler.recycle(p);
        }
    }

    /** Will initialize the core/window and create the new AWT/Native loop thread. */
    protected void create(int x, int y, int w, int h, int style) {

        // Preconditions: init() must have found the main window, and the size must be positive.
        // Otherwise no thread is started.
        if (mainWnd == 0) throw new IllegalStateException("NComponent cannot be created before NComponent.init() was called!");

        if (w <= 0 || h <= 0) {
            throw new IllegalStateException("Set non-zero bounds for NComponent before showing it's parent! w,h=(" + w + "," + h + ").");
        }

        // updateCoordinates copies the screen location and the new size into _clientBounds, which
        // run() passes to createNativeWindow.
        _bounds.setBounds(x,y,w,h);
        updateCoordinates();

        // The starting clip is the current visible rectangle in local coordinates, and it is sent
        // to native code once the loop has started.
        _clip = getVisibleRect();

        if (DEBUG) {
            dump.println(getName() + " create(" + x + "," + y + "," + w + "," + h + ")" + "/ clipped" + Rectangle.dumpRect(_clip));
            if (DEBUG_TRACE) Thread.dumpStack();
        }

        // Names use the creation counter before it is incremented. The first instance gets
        // "NComponent GUI Thread #0" and "NComponent#0", and leaves NCCreated at 1.
        guiThread = new Thread(this, "NComponent GUI Thread #"+ NCCreated);
        this.setName("NComponent#"+ NCCreated);

        ++NCCreated;

        // The thread is registered under the nc monitor. It is unregistered either by run()'s
        // finally block or by the timeout path below, and each path decrements NCActive only if it
        // actually removed the entry.
        synchronized (nc) {
	        nc.put(this, guiThread);
	        ++NCActive;
	        if (DEBUG) {
	            dump.println("### " + getName() + " GUI Th created. Active=" + NCActive);
	            if (NCActive >= 2) {
                    // Dump all components...
                    dump.println("\n\n########################### WARNING ###########################\nCreated multiple ncomp instances : \n"  + nc + "\n\n");
                    Thread.dumpStack();
                }
	        }
        }

        try {
            // lock is held from before start() until wait() releases it. nativeCallback must take
            // lock to set nativeLoopStarted and notify, so its notification cannot arrive before
            // this thread is waiting. wait(10000) returns on notify or after 10 s, and
            // nativeLoopStarted tells the two apart.
            synchronized (lock) {
                guiThread.start();
                    Thread.sleep(100);

                if(DEBUG)dump.println(getName() + " create() waiting for native loop callback...\n Current TH: " + Thread.currentThread());

                lock.wait(10000);

                // On timeout, the thread is interrupted, unregistered and reported, and create()
                // throws instead of returning.
                if (!nativeLoopStarted) {
                    if (guiThread != null) {
                        guiThread.interrupt();
                    }

                    synchronized (nc) {
                    	Thread removed = (Thread)nc.remove(this);
                    	if (removed != null) --NCActive;

                    	if (DEBUG) {
                    	    dump.println("### " + getName() + " GUI Th exitted. Active=" + NCActive + " / removed=" + removed);
                    	}
                    }

                    dump.println(getName() + " NComponent's GUI thread failed to start in 10s.");
                    Thread.dumpStack();

                    // Unable to start native win thread
                    throw new RuntimeException(getName() + " NComponent's GUI thread failed to start in 10s.");

                }

                // ok, started - sync clip
                if (_clip.width != _clientBounds.width || _clip.height != _clientBounds.height || _clip.x != 0 || _clip.y != 0) {
                    // Force re-sync when started at wait lock, then notified by the native thread.
                    Rectangle r = Rectangle.getRectangle(_clip.x, _clip.y, _clip.width, _clip.height);
                    // _clip is zeroed so that setClip sees a difference and sends geometry with
                    // bits=1. For example, a starting clip of (10,0,50,40) on a 60x40 component
                    // has x != 0, so it is reset and resent, intersected with the current visible
                    // rectangle.
                    _clip.setBounds(0, 0, 0, 0);
                    setClip(r.x, r.y, r.width, r.height, true);
                    Recycler.recycle(r);
                }

	            if (DEBUG) dump.println(getName() + " create() notified");
            }
        } catch (InterruptedException e) {
            // An interruption of the sleep or the wait also ends in a RuntimeException.
            throw new RuntimeException("NComponent's gui thread failed to start - " + e);
        }
    }

    /**
     * If isDisposed() is already true (the loop never started, or native code reported a destroyed
     * window), only the lightweight cleanup runs, and only once, guarded by disposed. Otherwise it
     * stops events, posts CLOSE_ID, marks disposing, and then destroys the window on Windows or
     * waits for the thread elsewhere.
     */
    public void dispose() {

        if (DEBUG) {
            dump.println(getName() + " disposing...");
            if (DEBUG_TRACE) Thread.dumpStack();
        }

        if (isDisposed()) {
            if (!disposed) {
                if (USE_SHAPE) RepaintManager.getShared().removeNotifyObscured(this);
                obscured.clear();
                super.dispose();
            }
            return;
        }

		// Events are turned off first so that teardown cannot re-enter setClip or create().
		setFlag(AVOID_HIERARCHY_EVENTS, true);
		setFlag(AVOID_HIERARCHY_BOUNDS_EVENTS, true);

        if (USE_SHAPE) {
            RepaintManager.getShared().removeNotifyObscured(this);
        }

        obscured.clear();

        // CLOSE_ID - will exit the native thread loop & clear all
        if (DEBUG) dump.println(getName() + " notifyMsgLoop(th:" + guiThreadID + ", CLOSE_ID)");

        int res;
        // Locks the NComponent Class object, resolved on first use, so CLOSE_ID and WAKE_ID posts
        // are serialized across all instances. The synchronized native also takes this instance's
        // monitor.
        synchronized (nativeComponentClass != null ? nativeComponentClass : (nativeComponentClass = classForName("com.zalnoren.mgui.nativewm.NComponent"))) {
			res = notifyMsgLoop(guiThreadID, CLOSE_ID);
        }

        if (DEBUG) dump.println(getName() + " dispose() SET disposing=true");
        // From here isDisposed() is true, so setClip, setVisibleNative and the region updates
        // become no-ops.
        disposing = true;

        if (DEBUG) dump.println(getName() + " destroyWindow(wnd: 0x" + Integer.toHexString(nativeWnd) + ", clip: 0x" + Integer.toHexString(clipWnd) + ") res=" + res);

        // We must notify destroyWindow() for win32 platform (outside synch. block to desynchronize)
        // But for other plaforms - wait for guiThread to finish
        if (isWin32) {
            if (DEBUG) dump.println(getName() + " destroyWindow(" + Integer.toHexString(nativeWnd) + ")");
            destroyWindow(nativeWnd, clipWnd);
        } else {
            if (DEBUG) dump.println(getName() + " guiThread.join()");
            try {
                // join(10000) returns after at most 10 s whether or not the thread has ended. Only
                // an interruption reaches the catch.
                guiThread.join(10000);
                guiThread = null;
            } catch (InterruptedException e) {
                dump.println(getName() + " guiThread join timeouted!!!! (wnd: 0x" + Integer.toHexString(nativeWnd) + ", clip: 0x" + Integer.toHexString(clipWnd) + ") res=" + res);
                throw new RuntimeException();
            }
            if (DEBUG) dump.println(getName() + " guiThread died!");
        }

        // The handles are cleared and the thread ID reset, so isDisposed() stays true and
        // getHandle() returns 0.
        clipWnd = 0;
        nativeWnd = 0;
        guiThreadID = -1;

        super.dispose();

    	if (DEBUG) dump.println(getName() + " disposed NComponent : " + this);
    }

    /** GUI thread. Creates the native window and runs the native message loop. Started by create(). */
    public void run() {

        // Runs on the thread started by create(). It records the native thread ID, creates the
        // window at _clientBounds, and blocks in the native loop. nativeCallback runs during that
        // loop and releases create() on CALLBACK_EVENT_INITNOTIFY.
        try {
            // The ID is stored before the window exists so that notifyMsgLoop can target this loop
            // from other threads.
            guiThreadID = getThreadID();

            if (DEBUG) dump.println(getName() + " [run-TH" + Integer.toHexString(guiThreadID) + "] createNativeWindow (" + Rectangle.dumpRect(_clientBounds) + "/ clipped" + Rectangle.dumpRect(_clip));

            // Create Win32/X Window (style 0x40000000 = WS_CHILD)
            nativeWnd = createNativeWindow(mainWnd, _clientBounds.x, _clientBounds.y, _clientBounds.width, _clientBounds.height, 0x40000000);

            // clipWnd is not assigned in Java here, so it must have been filled in as a side
            // effect of the JNI call.
            if (clipWnd == 0) throw new IllegalStateException("clipWnd was not set corectly after JNI call!");

            if (DEBUG) {
                dump.println(getName() + " creating (" + Rectangle.dumpRect(_clientBounds)
                        + "/ clipped" + Rectangle.dumpRect(_clip));
            }

            // Start native loop
            try {
                if (DEBUG) dump.println("[!]" + getName() + "> starting OS event loop... Dpy:0x" + Integer.toHexString(Display));
                int msgLoopResult = -1;

                // The loop is entered only when Display is non-zero. Otherwise msgLoopResult stays
                // -1 and the thread ends at once.
                if (Display != 0) {
                    msgLoopResult = nativeMsgLoop();
                }

                if (DEBUG) dump.println("[!]" + getName() + "> OS event loop was stopped! :" + msgLoopResult);
                // Any result other than 42 clears native_vis and nativeLoopStarted, which makes
                // isDisposed() report true.
                if (msgLoopResult != 42) {
                    native_vis = false;
                    nativeLoopStarted = false;
                }
            } catch (Throwable t) {
                // Anything thrown from the loop is swallowed and printed only under Env.DEBUG, and
                // the finally block still runs.
                if (Env.DEBUG) t.printStackTrace();
            }
        } finally {
            // Runs even when createNativeWindow or the clipWnd check throws. The null check keeps
            // NCActive from dropping twice when create()'s timeout path already removed the entry.
            synchronized (nc) {
            	Thread removed =(Thread)nc.remove(this);
            	if (removed != null) --NCActive;

            	if (DEBUG) {
            	    dump.println("### " + getName() + " GUI Th exitted. Active=" + NCActive + " / removed=" + removed);
            	}
            }
        }
    }

    /**
     * Posts WAKE_ID to this instance's loop under the same class-wide monitor that dispose() uses.
     */
    public void wake() {

        synchronized (nativeComponentClass != null ? nativeComponentClass : (nativeComponentClass = classForName("com.zalnoren.mgui.nativewm.NComponent"))) {
        	notifyMsgLoop(guiThreadID, WAKE_ID);
        }
    }

    /** Will check if it's in the thread of the native loop */
    public boolean isValidThread() {
        // False on every other thread, including any call after a non-Windows dispose() has set
        // guiThread to null.
        return (Thread.currentThread() == guiThread);
    }

    /**
     * Also true before the native loop has reported its start, so geometry and region calls made
     * before that are ignored.
     */
    public boolean isDisposed() {
        return disposed || disposing || !nativeLoopStarted || clipWnd == 0 || nativeWnd == 0 ||
            (!isWin32 && Display == 0);
    }

    /**
     * Unlike setBounds, this does not add the clip offset to the screen location.
     */
    private void updateCoordinates() {
        Point p = getLocationOnScreen();
        _clientBounds.x = p.x;
        _clientBounds.y = p.y;
        _clientBounds.width = _bounds.width;
        _clientBounds.height = _bounds.height;

    	Recycler.recycle(p);
    }

    /**
     * With USE_SHAPE, registration means RepaintManager can later call obscured() for components
     * that overlap this one.
     */
    public void addNotify() {
        if (DEBUG) dump.println("NComp : addNotify()");
        super.addNotify();

        if (USE_SHAPE) {
            if (DEBUG) dump.println("NComp : addNotifyObscured() " + this);
            RepaintManager.getShared().addNotifyObscured(this);
        }
    }

    /**
     * Maps each obscuring component to its rectangle. doObscure subtracts this component's screen
     * location from these rectangles, so they are treated as screen coordinates.
     */
    protected Hashtable obscured = new Hashtable(13);

    /**
     * Records or drops one obscurer, then either clears the native region (nothing obscures a
     * visible window) or rebuilds it through doObscure.
     */
    public void obscured(PComponent who, Rectangle obRect) {
        // update Window's shape only if perfomance is not critical..
        if (!USE_SHAPE) return;

        // Performance hack:
        if (USE_OPAQUE_HACK && !who.isOpaque()) return;

        // Sync disposing.
        if (isDisposed()) { // Can use isDisposed flag in subclass! Disposed may happen w/o isDisposed
            if(DEBUG) dump.println("obscured() called on disposed NComp! - " + this);
            return;
        }

        if (DEBUG) dump.println(this + " | \n   Obscured by :" + who + " \n   obRect=" + Rectangle.dumpRect(obRect));

        // A null rectangle means the component no longer obscures this one.
        if (obRect != null) { // allocation
            obscured.put(who, obRect);
        } else {
            obscured.remove(who);
        }


        if (native_vis && obscured.size() == 0) { // Simple, just reset the region 0
        	if (DEBUG) setBackground(Color.green);

			// The instance monitor is also held by the synchronized natives and by nativeCallback
			// when it sets disposing. Re-checking isDisposed() here stops a region being applied
			// after the native side has marked the window disposing.
			synchronized (this) {
        		if (!isDisposed()) {
        			PNativeRgn.clearWindowRegion(Display, nativeWnd);
        		}
			}
        } else {
            doObscure();
        }
    }

    /**
     * Builds the list for PNativeRgn: the component's own bounds at the origin, then each obscurer
     * moved into local coordinates, applied with RGN_XOR. For example, at screen (100,100) with
     * size 200x100 and one obscurer at (150,120,40,30), the list is (0,0,200,100) and
     * (50,20,40,30).
     */
    protected void doObscure() {
    	if (DEBUG) setBackground(Color.red);

        if (native_vis) {
            Vector tho = new Vector(4 + 4 * obscured.size(), 16);

            Point tt = getLocationOnScreen();
            Rectangle b = getBounds();
            b.x = 0;
            b.y = 0;

            tho.addElement(b);

            synchronized (obscured) {
                for (Enumeration en = obscured.elements(); en.hasMoreElements();) {
                    Rectangle r = (Rectangle) en.nextElement();
                    tho.addElement(Rectangle.getRectangle(r.x - tt.x, r.y - tt.y, r.width, r.height));
                }
            }

			synchronized (this) {
	            if (!isDisposed()) {
	                if ( PNativeRgn.setWindowRegion(Display, nativeWnd, tho, PNativeRgn.RGN_XOR) ) {
	        			if (DEBUG) dump.println("PNativeRgn.setWindowRegion -> true. Setting Visible!");
	                    // setVisible(true) calls setVisibleNative, which returns at once because
	                    // native_vis is already true.
	                    setVisible(true);
	        		} else {
	        			if (DEBUG) dump.println("PNativeRgn.setWindowRegion -> false. Setting NOT-Visible!");
	                }
	            }
			}

        	// Every rectangle in the list, including the copy from getBounds, is handed back. The
        	// point from getLocationOnScreen follows.
        	for (int i = 0; i < tho.size(); i++) {
        		Rectangle.recycle((Rectangle)tho.elementAt(i));
        	}


        	Point.recycle(tt);
        } else {
            // While the native window is hidden, the region is left unchanged and the component
            // itself is hidden too.
            setVisible(false);
        }
    }

    /**
     * Removes any shape on the visible native window by clearing its region under the instance
     * monitor.
     */
    protected void doResetShape() {
        if (native_vis) {
            Rectangle b = getBounds();
			synchronized (this) {
	            if (!isDisposed()) {

	                boolean b1 = PNativeRgn.clearWindowRegion(Display, nativeWnd);
	                if (DEBUG) dump.println("[doResetShape] PNativeRgn.clearWindowRegion() -> " + b1);
	            }
			}

        	Rectangle.recycle(b);
        }
    }

    /**
     * Unregisters from obscure notifications, forgets all obscurers, and resets notified.
     */
    public void removeNotify() {
        // Workaround : remove NC component from shape when being removed
        if (USE_SHAPE) {
            if(DEBUG) dump.println("NComp : removeNotify() " + this);

            RepaintManager.getShared().removeNotifyObscured(this);
        }

        obscured.clear();
        notified = false;
    }

    /** Should never be invoked! */
    protected void addImpl(PComponent comp, Object constraints, int index) {
        throw new IllegalArgumentException("Native Component cannot have children! adding " + comp + "," + index);
    }

    /**
     * Clamps the requested local visible rectangle to the component's client size, stores it in
     * _clip, and sends it with the client bounds to native code. For example, with a 200x100
     * client, a request of (-10,20,50,200) becomes (0,20,40,200) after the x clamp and then
     * (0,20,40,80) after the height clamp. While hidden, only _old_clip is updated.
     */
    protected void setClip(int x, int y, int width, int height, boolean nested) {
        if (isDisposed()) return;

        updateCoordinates();

        if (DEBUG) dump.println(getName() + " setClip(" + x + ", " + y + ", " + width + ", " + height + ")");

        // In nested mode, the request is first intersected with the current visible rectangle, and
        // computeIntersection writes the result into visible.
        if(nested) {

            Rectangle visible = getVisibleRect();

            PGUIUtilities.computeIntersection(x, y, width, height, visible);
            x = visible.x;
	        y = visible.y;
	        width = visible.width;
	        height = visible.height;

	    	Recycler.recycle(visible);
        }

        if (x < 0) {
            width += x;
            x = 0;
        }

        if (y < 0) {
            height += y;
            y = 0;
        }

        if (width < 0) width = 0;

        if (height < 0)  height = 0;

        // A rectangle starting at or past the right or bottom edge collapses to zero width or
        // height at that edge.
        if (x >= _clientBounds.width) {
            x = _clientBounds.width;
            width = 0;
        }

        if (y >= _clientBounds.height) {
            y = _clientBounds.height;
            height = 0;
        }

        if (width > _clientBounds.width - x) width = _clientBounds.width - x;

        if (height > _clientBounds.height - y) height = _clientBounds.height - y;

        // Tells native code, as 1 or 0, whether the visible part differs from the last one sent.
        boolean bits = false;
        if (x != _clip.x
                || y != _clip.y
                || width != _clip.width
                || height != _clip.height) bits = true;


        if (native_vis) {
            _clip.setBounds(x, y, width, height);

			synchronized (this) {
	            if (!isDisposed()) {
	               setWindowGeometry(nativeWnd, clipWnd, _clientBounds.x, _clientBounds.y, _clientBounds.width, _clientBounds.height, x, y, width, height, (bits) ? (1) : (0));
	            }
			}
        } else {
            // While hidden, the latest clip is saved so that setVisibleNative(true) restores it
            // instead of the one taken when hiding.
            if (_old_clip != null) {
                _old_clip.setBounds(x, y, width, height);
            }
        }
    }

    /** Shows/hides the native window. */
    protected void setVisibleNative(boolean visible) {
        // Showing restores the clip saved when hiding and reapplies the shape. Hiding saves the
        // clip and sends zero-size geometry, so the native window stays alive but shows nothing.
        if (isDisposed()) return;

        if (native_vis == visible) return;

        // A request to show is ignored while the component's own visible flag is false.
        if (!this.visible && visible) return; // parent

        native_vis = visible;

        if(visible) {

            if (DEBUG) dump.println(getName() + " restoring visibility : " + Rectangle.dumpRect(_old_clip));
            PComponent parent = getParent();

            // An invisible parent cancels the show and leaves native_vis false.
            if (parent != null && !parent.isVisible()) {
                native_vis = false;
                return;
            }

            // Without a saved clip, native_vis becomes true but no geometry is resent.
            if (_old_clip == null) return;

            // nested=true intersects the saved clip with the current visible rectangle, which may
            // have changed while hidden.
            setClip(_old_clip.x, _old_clip.y, _old_clip.width, _old_clip.height, true);

            Recycler.recycle(_old_clip);
            _old_clip = null;

            if (USE_SHAPE) {
                if (native_vis && obscured.size() == 0) {
                	if (DEBUG) setBackground(Color.blue);
                    doResetShape();
                } else if (native_vis) { // No fun here.. set the 0 region.
                    doObscure();
                }
            }
        } else {
            _old_clip = Rectangle.getRectangle(_clip.x, _clip.y, _clip.width, _clip.height);
            if (DEBUG) dump.println(getName() + " hiding : " + Rectangle.dumpRect(_old_clip));
            // The origin is kept and only the size is zeroed, so _clip still records where the
            // visible part started.
            _clip.setBounds(_clip.x, _clip.y, 0, 0);

			synchronized (this) {
	            if (!isDisposed()) {
	                setWindowGeometry(nativeWnd, clipWnd, _clientBounds.x, _clientBounds.y, 0, 0, _clip.x, _clip.y, 0, 0, 0);
	            }
			}
        }
    }

    /**
     * The lightweight state is updated first, so the this.visible check in setVisibleNative sees
     * the new value.
     */
    public void setVisible(boolean v) {
        super.setVisible(v);

        setVisibleNative(v);
    }

    /** Returns the AWT window as an HWND. This is the parent window for our widget */
    protected static int getAWTHandle() {
        // Reads the native handle of the frame held by EnvImpl, using reflection on the SunToolkit
        // method getNativeWindowHandleFromComponent. Any exception, including a missing class or
        // method or an Env that is not an EnvImpl, is printed and gives 0.
        try {
            Class cls = Class.forName("java.awt.Toolkit");
            if (cls == null) {
    			if (DEBUG) System.err.println("getAWTHandle() Failed (can't find java.awt.Toolkit)");
                return 0;
            }

            Class[] noParams = new Class[0];
            Object[] noArgs = new Object[0];
            Object tk = cls.getDeclaredMethod("getDefaultToolkit", noParams).
                                invoke(cls, noArgs);

            Class stkCls = Class.forName("sun.awt.SunToolkit");

            // Obtain Java AWTFrame
            Class compCls = Class.forName("java.awt.Component");


            // Retrieving the Frame
            Method getCompHandle = stkCls.getDeclaredMethod("getNativeWindowHandleFromComponent", new Class[] { compCls });
            Env cl = Env.getShared();

            // Requires the shared Env to be an EnvImpl. Otherwise the cast throws and the catch
            // returns 0.
            Object frame = ((EnvImpl)cl).getFrame();

            return ((Integer)getCompHandle.invoke(tk, new Object[] { frame })).intValue();
        } catch (Exception e) {
    			dump.println("getAWTHandle() Failed - " + e.getMessage());
    			return 0;
        }
    }

    /**
     * -1 until run() stores the native thread ID, and again after dispose().
     */
    protected int guiThreadID = -1;
    protected Thread guiThread = null;

    /**
     * Message IDs sent to the native loop through notifyMsgLoop.
     */
    public static final int WAKE_ID = 0;
    public static final int CLOSE_ID = 1;

    /**
     * Event IDs that the native loop passes to nativeCallback.
     */
    public static final int CALLBACK_EVENT_IDLELOOP = 0;
    public static final int CALLBACK_EVENT_RUNASYNCHLOOP = 1;
    public static final int CALLBACK_EVENT_INITNOTIFY = 2;
    public static final int CALLBACK_EVENT_DESTROYEDWIN = 3;

    /**
     * Called on the native loop thread. The return value goes back to native code: 0 normally, -1
     * after an exception, and a special code when the main native window is destroyed. Idle events
     * return at once, before any logging.
     */
    protected int nativeCallback(int eventID, int a1, int a2, int a3, int a4) {
        if (eventID == CALLBACK_EVENT_IDLELOOP) return 0;

        if (DEBUG) {
            dump.println(getName() + " nativeCallback(" + eventID + ") from thread loop :" + Integer.toHexString(guiThreadID) + " args[" + a1 + "," + a2 + "," + a3 + "," + a4 + "]");
        }

        if (mainWnd == 0) return 0;

        try {
            // Honoured only the first time. It sets the flags that make isDisposed() false and
            // wakes create() waiting on lock.
            if (eventID == CALLBACK_EVENT_INITNOTIFY && !nativeLoopStarted) {
                synchronized(lock) {
                    if(DEBUG) dump.println(getName() + " nativeCallback() for thread " + guiThread.getName());

                    nativeLoopStarted = true;
                    native_vis = true;

                    lock.notifyAll();
                }
            } else if (eventID == CALLBACK_EVENT_DESTROYEDWIN) {
                int dw = a1; // event

                if (DEBUG) dump.println(getName() + " nativeCallback() for thread " + guiThread.getName() + ". Destroyed nativeWND:0x" + Integer.toHexString(dw));

                // If the main window is destroyed, the nat loop is aborted.
                if (dw == nativeWnd) {
                    if (DEBUG) dump.println(getName() + " Main window disposed! Aborting native loop. nativeWnd=0");

					// disposing is set under the instance monitor, so it cannot change in the
					// middle of a guarded region or geometry update.
					synchronized (this) {
                        this.disposing = true;
						if (DEBUG) dump.println(getName() + " : SET disposing=true");
                    }

                    return 0xFFFFFF83; // -123 result from msg loop thread.
                } else if (dw == clipWnd) {
                    if (DEBUG) dump.println(getName() + " Clip window disposed! clipWnd=0");

                    synchronized (this) {
                        this.disposing = true;
                        // Clearing clipWnd keeps isDisposed() true even if disposing were reset.
                        clipWnd = 0;
                        if (DEBUG) dump.println(getName() + " : SET disposing=true");
                    }

                    return 0;
                }

                // Don't care about other window destroyed.
            }
        } catch (Throwable t) {
            if (Env.DEBUG) {
                dump.println(getName() + " nativeCallback() caused an exception");
                t.printStackTrace();
            }
            // Exceptions are not rethrown into native code. They are reported there as -1.
            return -1;
        }

        return 0;
    }

    /**
     * 0 before the native window is created and after dispose().
     */
    public int getHandle() {
        return nativeWnd;
    }

    // -------------------------------------------------------------
	// --- Native API ----------------------------------------------
	// -------------------------------------------------------------

    protected native int nativeMsgLoop();

    /**
     * The synchronized natives take the instance monitor, the same one the synchronized (this)
     * blocks and nativeCallback use.
     */
    protected synchronized native int notifyMsgLoop(int type, int id);

    protected synchronized native int createNativeWindow(int parentWnd, int x, int y, int w, int h, int style);

    protected synchronized native int moveNativeWindow(int window, int x, int y, int offs);

    protected synchronized native int setWindowGeometry(int wndHandle, int clipHandle, int cx, int cy, int cw, int ch, int visX, int visY, int wr1, int wr2, int bits);

	protected synchronized native int nativeRepaint(int wnd, int x, int y, int w, int h);

    protected synchronized native int destroyWindow(int i, int j);

    protected static native int getNativeHandle(String title, boolean unique);

    /** Initialize native environment using the apropriate java.awt.Frame handle */
    protected static native int initializeNativeEnv(int guiThreadID, int flags);

    protected native int getThreadID();

    protected native int setRegion(long nativeRgn, int[] rects, int mode);

	// -------------------------------------------------------------

	private static Hashtable nc = new Hashtable();
	/**
	 * Counts every create() call and supplies the suffix of thread and component names.
	 */
	protected static int NCCreated = 0;
	/**
	 * Number of registered GUI threads, changed only while holding the nc monitor.
	 */
	private static int NCActive = 0;
	protected static Thread sharedThread = null;

    /**
     * Resolved on first use by dispose() or wake() and used only as their shared lock.
     */
    static Class nativeComponentClass;
	/**
	 * Turns a ClassNotFoundException into NoClassDefFoundError so that callers need no
	 * checked-exception handling.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException c) {
			throw new NoClassDefFoundError(c.getMessage());
		}
    }
}
