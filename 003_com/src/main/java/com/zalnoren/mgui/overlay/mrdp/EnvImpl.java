/*
 * Runs a GUI environment whose screen lives on a remote client speaking the mRDP protocol. A
 * background thread accepts one TCP client at a time on a server socket and replays the desktop,
 * font, image and graphics state to it. It then runs the session loop, which calls back into this
 * class for keys, pointer input, clipboard, repaint and exit requests. Desktop operations such as
 * creating the desktop, cursor changes, desktop text and display updates go out as commands
 * through the single shared ServerSession. Incoming key and pointer input first reaches optional
 * filter listeners and then the event queue, while clipboard text flows both ways with a flag that
 * stops client data from being echoed back.
 */
package com.zalnoren.mgui.overlay.mrdp;

import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.EventQueue;
import com.zalnoren.mgui.EventQueueController;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.RepaintManager;
import com.zalnoren.mgui.clipboard.Clipboard;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.KeyListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.event.MouseMotionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.utils.StreamUtils;
import com.zalnoren.mgui.utils.font.pmf.PMFDecoder;
import com.zalnoren.mgui.utils.mrdp.ServerEnvListener;
import com.zalnoren.mgui.utils.mrdp.ServerInputListener;
import com.zalnoren.mgui.utils.mrdp.ServerKeyListener;
import com.zalnoren.mgui.utils.mrdp.ServerPointerListener;
import com.zalnoren.mgui.utils.mrdp.ServerSession;
import com.zalnoren.mgui.utils.mrdp.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Serves as the environment, its own event queue controller and the listener for every callback
 * the server session makes.
 */
public class EnvImpl extends Env
             implements EventQueueController, ServerInputListener, ServerKeyListener, 
                        ServerPointerListener, ServerEnvListener, ChangeListener {
    
    /**
	 * Cursor is not visible
	 */
	public static final int NO_CURSOR = 15;
    
    /**
     * Read once when the class loads; createDesktop uses it as the desktop text and falls back to
     * a fixed label when the property is unset.
     */
    static String TITLE = System.getProperty("mgui.title");
    
    /**
     * Created once and kept for the whole run; each accepted client only swaps its streams, and
     * sendCurrentState locks on this object while replaying state.
     */
    protected ServerSession server;

    protected EventQueue eventQueue;

    /**
     * Compared by reference in setDesktopState, not by value.
     */
    protected Integer desktopState;

    /**
     * Set by createDesktop: 0 when width is at least height, 1 otherwise.
     */
    protected int desktopOrientation = 0;
    
    protected String desktopText;

    protected Desktop currentDesktop;

    /**
     * cursor holds the value last sent; last_cursor holds the last one that was not NO_CURSOR, so
     * showing the cursor again restores its shape.
     */
    protected int cursor;
    protected int last_cursor;
    
    /**
     * x and y are only read in this class, so with their default zero values getDesktopBounds is
     * anchored at the origin.
     */
    protected int x, y;
    /**
     * Stored by createDesktop so sendCurrentState can recreate the same desktop for a client that
     * connects later; w and h also bound the disabled-state fill.
     */
    protected int w, h;
    protected int bpp;
    protected int opt;

    protected boolean cursorVisible = true;
    
    protected Graphics desktopGraphics;
    
    /**
     * Painted over the whole desktop when display updates are switched off; when null, no fill is
     * painted.
     */
    protected Color envDisabledBg;
    
    protected Image desktopIcon;
    
    /**
     * True only while envSetClipboard stores data received from the client, so stateChanged does
     * not send that same data back.
     */
    protected boolean clipboardForced;
    
    /**
     * Charset name used for desktop text and clipboard strings; Java's "Unicode" charset writes
     * UTF-16 with a byte-order mark.
     */
    public static String STRING_ENCODING = "Unicode";

    /**
     * Encoding type number sent with every encoded string so the client can decode it.
     */
    public static int STRING_ENCODING_TYPE = 0;
    
    /**
     * Taken from the mgui.mrdp.port property, 7777 by default.
     */
    int serverPort;
    
    /**
     * The port is bound here, on the caller's thread, so a bind failure is thrown from the
     * constructor as a RuntimeException carrying only the message, and no server thread starts.
     */
    public EnvImpl() {
        if(DEBUG) PGUIUtilities.log(4, "Using env DEBUG");
        
        useBitmapFonts = true;

        serverPort = Integer.getInteger("mgui.mrdp.port", 7777).intValue();

        try {
            PGUIUtilities.log(3, 
                                    "Starting mGUI mRDP server at port: " + serverPort);
            
            serverSocket = new ServerSocket(serverPort);
        } catch (Throwable ex) {
            PGUIUtilities.log(1, "Bind Error: " + ex.getMessage());
            if(DEBUG) PGUIUtilities.log(1, "", ex);
            // error creating socket
            throw new RuntimeException(ex.getMessage());
        }
        
        // The session starts with no streams; the accept loop attaches a fresh pair for every
        // client.
        server = new ServerSession(null, null);
        
        PMFDecoder.setShared(new MRDPFontDecoder(server));
        
        // With mgui.mrdp.waitclient set, this lock object makes the constructor block until the
        // first client has received its initial state; otherwise it is null and the constructor
        // returns at once.
        final Object monitor = Boolean.getBoolean("mgui.mrdp.waitclient") ? new Object() : null;
        
        // Loops forever, serving one client until runServer returns or throws, then pausing before
        // it accepts the next client.
        serverThread = new Thread(new Runnable() {
            public void run() {
                while(true) {
                    try {
                        PGUIUtilities.log(3, 
                            "Waiting for a client...");

                        outputSocket = serverSocket.accept();
                        
                        // Both directions use a buffer sized by mgui.mrdp.buffer, 16 * 1024 =
                        // 16384 bytes by default; the streams are also kept in fields so
                        // disposeConnection can close them.
                        server.setInputStream(
                                      inputStream = new BufferedInputStream(outputSocket.getInputStream(), 
                                                                            Integer.getInteger("mgui.mrdp.buffer", 16 * 1024).intValue()));
                        server.setOutputStream(
                                        outputStream = new BufferedOutputStream(outputSocket.getOutputStream(),
                                                                                Integer.getInteger("mgui.mrdp.buffer", 16 * 1024).intValue()));

                        
                        PGUIUtilities.log(3, "Initiating connection...");

                        server.open();
                        
                        PGUIUtilities.log(3, "Client accepted!");
                        
                        // set the listeners
                        server.addInputListener(EnvImpl.this);
                        server.addKeyListener(EnvImpl.this);
                        server.addPointerListener(EnvImpl.this);
                        server.addEnvListener(EnvImpl.this);

                        // send the current state to the client
                        sendCurrentState();

                        PGUIUtilities.log(3, "Initial data sent!");

                        // The wait in the constructor is released only after the initial state has
                        // gone out; on later connections no thread waits, so the notification has
                        // no effect.
                        if (monitor != null) {
                            synchronized (monitor) {
                                monitor.notifyAll();
                            }
                        }
                        
                        // register clipboard listener
                        getClipboard().addChangeListener(EnvImpl.this);
                        
                        // run the main loop
                        server.runServer();
                    } catch (Throwable ex) {
                        // On any failure the clipboard listener is removed and the socket and
                        // streams are closed before the loop retries.
                        getClipboard().removeChangeListener(EnvImpl.this);
                        
                        disposeConnection();
                        PGUIUtilities.log(1, "Error: " + ex.getMessage());
                        if(DEBUG) PGUIUtilities.log(1, "", ex);
                    }
                    
                    // sleep for 5 seconds in any case
                    try {
                        // 5 * 1000 = 5000 ms between client sessions.
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException ex) {
                        PGUIUtilities.log(4, "", ex);
                    }
                }
            }
        });

        // The thread starts while the lock is held, so its notifyAll cannot run until wait has
        // released the lock; this means the signal cannot be missed. An interrupt simply lets the
        // constructor return.
        if (monitor != null) {
            synchronized (monitor) {
                serverThread.start();

                try {
                    monitor.wait();
                } catch (InterruptedException ignore) {
                }
            }
        } else {
            serverThread.start();
        }
    }
    
    /**
     * Everything from sendProtoInitialize to sendProtoInitialized is sent while holding the
     * session lock. The desktop and its text are resent only if a desktop exists. Then fonts,
     * images and graphics are each replayed from their index, and the desktop is repainted after
     * the lock is released.
     */
    protected void sendCurrentState() throws IOException {
        synchronized (server) {
            server.sendProtoInitialize(true);
            
            if (desktopCreated) {
                server.sendEnvCreateDesktop(true, bpp, opt, w, h);
                String text = getDesktopText();
                if (text != null)
                    server.sendEnvDesktopText(true, STRING_ENCODING_TYPE, text.getBytes(STRING_ENCODING));
            }
                
                
            // clear the known states
            FontImpl.clearStates();
            GraphicsImpl.clearStates();
            ImageImpl.clearStates();
                
            // send the current state of all objects managed by the server
            // in order from the most important resources to objects
            Vector vec;
            // Each index is walked from its last key to its first; a null or empty vector skips
            // that kind of object.
            vec = FontImpl.INDEX_FONT.getKeysAsVector();
            if (vec != null && vec.size() > 0) {
                for (int i = vec.size()-1; i >=0; i--)
                    ((FontImpl)vec.elementAt(i)).sendCurrentState();
            }
                
            vec = ImageImpl.INDEX_IMAGE.getKeysAsVector();
            if (vec != null && vec.size() > 0) {
                for (int i = vec.size()-1; i >=0; i--)
                    ((ImageImpl)vec.elementAt(i)).sendCurrentState();                
            }
                
            vec = GraphicsImpl.INDEX_GRAPHICS.getKeysAsVector();
            if (vec != null && vec.size() > 0) {
                for (int i = vec.size()-1; i >=0; i--)
                    ((GraphicsImpl)vec.elementAt(i)).sendCurrentState();                
            }
                
            server.sendProtoInitialized(true);
        }

        // Runs outside the lock and paints the current desktop for the new client.
        repaint();
    }
    
    ServerSocket serverSocket;
    Socket outputSocket;
    InputStream inputStream;
    OutputStream outputStream;
    Thread serverThread;
    
    /**
     * Socket close errors are ignored. The stream fields and the session streams are set to null
     * so the next accept starts with no leftover connection.
     */
    private void disposeConnection() {
        StreamUtils.closeStream(inputStream);
        StreamUtils.closeStream(outputStream);
        
        try {
            outputSocket.close();
        } catch (Throwable ignore) {
        }
        
        server.setInputStream(inputStream = null);
        server.setOutputStream(outputStream = null);
        
        outputSocket = null;
    }
    
    /**
     * Runs only once until destroyDesktop clears desktopCreated; further calls are ignored. The
     * parameters are stored before the send so a client that connects later gets the same desktop,
     * and a failing send is only logged so local setup still completes.
     */
    public void createDesktop(int bpps, int options, int width, int height) {
        if (desktopCreated)
            return;
        
        // store desktop params
        this.bpp = bpps;
        this.opt = options;
        this.w = width;
        this.h = height;

        // create the desktop on the server
        try {
            server.sendEnvCreateDesktop(true, bpps, options, w, h);
        } catch (Throwable ex) {
            PGUIUtilities.log(1, ex.getMessage(), ex);
        }
        
        // init the desktop graphics
        desktopGraphics = new GraphicsImpl(server, 0, 0, width, height);
        
        // Restores the look and feel that destroyDesktop saved in lastLookAndFeel before it
        // cleared the current one.
        if (LookAndFeel.getLookAndFeel() == null) {
            LookAndFeel.setLookAndFeel(lastLookAndFeel);
        }

        // Read after the look and feel is restored, so the lookup does not find it null after an
        // earlier destroy.
        envDisabledBg = LookAndFeel.getLFColor("Defaults", "Env disabled background");
        
        setDesktopTextIcon(TITLE == null ? "mGUI: mRDP Overlay" : TITLE, null);
        
        // sendCurrentState checks this flag to decide whether to resend the desktop to a
        // reconnecting client.
        desktopCreated = true;
        
        // The queue is created once and reused if the desktop is destroyed and created again.
        if (eventQueue == null)
            eventQueue = new EventQueue("[Desktop]");

        // Goes through setCursorVisible, which sends both the visibility and NO_CURSOR to the
        // client.
        if(Boolean.getBoolean("mgui.nocursor")) {
            PGUIUtilities.log(3, "Disabling mouse cursor!");
            setCursorVisible(false);
        }
        
        // determinate desktop orientation (0 - horizontal, 1 - vertical)
        desktopOrientation = (width >= height ? 0 : 1);
    }
    
    /**
     * With mgui.exit=ignore this does nothing. Otherwise it clears the current desktop, which
     * paints the background, and fires destroyingDesktop. Without useSystemExit it stops there,
     * leaving the desktop and its graphics in place. Each later step catches its own failures so
     * the process still reaches System.exit.
     */
    public void destroyDesktop() {
        if("ignore".equalsIgnoreCase(System.getProperty("mgui.exit"))) {
            if (DEBUG) PGUIUtilities.log(4, 
                    "[destroyDesktop] Ignore destroy of desktop!");
            return;
        }
        
        try {
            if (DEBUG) PGUIUtilities.log(4, 
                    "[destroyDesktop] Set null current desktop!");
            setCurrentDesktop(null);
        } catch (Throwable e) {
            if (DEBUG) PGUIUtilities.log(1, "", e);
        }
        
        firePropertyChange("destroyingDesktop", Boolean.FALSE, Boolean.TRUE);
        
        if (!useSystemExit) {
            if (DEBUG) PGUIUtilities.log(4, 
                    "[destroyDesktop] No system exit!(do not destroy native desktop)");
            return;
        }

        // With no desktop ever created there is nothing to tear down, so the process exits at
        // once.
        if (!desktopCreated) {
            if (DEBUG) PGUIUtilities.log(4, 
                    "[destroyDesktop] Execute System exit!(native desktop was not created)");
            PGUIUtilities.log(3, 
                    "Desktop destroyed! (" + getOverlayName() + ")");
            System.exit(0);
            return;
        }

        // Saved so a later createDesktop can reinstate it.
        lastLookAndFeel = LookAndFeel.getLookAndFeel();
        LookAndFeel.setLookAndFeel(null);
           
        try {
            PGUIUtilities.stopAllGUIThreads();
        } catch (Throwable e) {
            if (DEBUG)  PGUIUtilities.log(1, "", e);
        }

        if (desktopGraphics != null) {
            if (DEBUG) PGUIUtilities.log(4, 
                    "[destroyDesktop]: " + desktopGraphics);

            try {
                desktopGraphics.dispose();
            } catch (Throwable e) {
                if (DEBUG) PGUIUtilities.log(1, e);
            }

            desktopGraphics = null;
        }

        // The new Throwable records the call stack in the debug log only; it is not thrown.
        if (DEBUG) PGUIUtilities.log(4, 
                "[destroyDesktop] Desktop Graphics is destoryed! (" + 
                                         getOverlayName() + ")", 
                                         new Throwable());

        // destroy the desktop on the server
        try {
            server.sendEnvDestroyDesktop(true);
        } catch (Throwable ex) {
            PGUIUtilities.log(1, ex.getMessage(), ex);
        }

        desktopCreated = false;

        if (DEBUG) PGUIUtilities.log(4, 
                "[destroyDesktop] Execute System exit!");
        PGUIUtilities.log(3, 
                "Desktop destroyed! (" + getOverlayName() + ")");
        System.exit(0);
    }

    /**
    * Returns the bounds of the desktop
    */
    public Rectangle getDesktopBounds() {
        // Callers in this class return the rectangle to Recycler once they have read it.
        return Rectangle.getRectangle(x, y, w, h);
    }
    
    /**
     * Returns the desktop orientation
     */
    public int getDesktopOrientation() {
        return desktopOrientation;
    }

    /**
     * Repaints the current desktop.
     */
    public void repaint() {
        // Paints the whole desktop into a fresh graphics copy, then disposes that copy and
        // recycles it.
        if(currentDesktop != null) {
            Graphics g = getGraphics();
            if (g != null) {
                currentDesktop.paint(g);
                g.dispose();
                Recycler.recycle(g);
            }
        }
    }
    
    /**
     * Makes repaint in specified region.
     */
    public void repaint(int x, int y, int width, int height) {
        if(currentDesktop != null) {
            Graphics g = getGraphics();
            if (g != null) {
                // The desktop still paints in full; the clip limits drawing to the requested
                // region.
                g.setClip(x, y, width, height);
                currentDesktop.paint(g);
                g.dispose();
                Recycler.recycle(g);
            }
        }
    }

    /**
     * Returns a new Graphics object for the desktop.
     */
    public Graphics getGraphics() {
        // Requires a created desktop, because desktopGraphics is null before createDesktop and
        // after destroyDesktop.
        return desktopGraphics.create();
    }

    /**
     * Creates an Image from the array of int pixels.
     */
    public Image createImage(int[] pixels, int pixelOffset, int scanlen, int alphaBitMask) {
        // Each image is bound to the shared session so it can be sent to the client.
        return new ImageImpl(server, pixels, pixelOffset, scanlen, alphaBitMask);
    }
    
    /**
     * Creates a writable Image.
     */
    public Image createImage(int width, int height) {
        return new ImageImpl(server, width, height);
    }
    
    /**
     * Constructs an image object from its 8 bit representation
     *
     * @param image8 the 8 bit representation of an image
     */
    public Image createImage8(byte[] image8, int w, int h) {
        return new ImageImpl(server, image8, w, h);
    }

    /**
     * Gets the current desktop.
     */
    public Desktop getCurrentDesktop() {
        return currentDesktop;
    }

    /**
     * Sets the current desktop.
     */
    public void setCurrentDesktop(Desktop desktop) {
        // Setting the same desktop again does nothing. The old desktop is deactivated and the
        // pending paint and validate queues are emptied before the switch, so no queued work for
        // the old desktop runs afterwards.
        if (currentDesktop != desktop) {
            if (currentDesktop != null) {
                currentDesktop.setActivated(false);
            }
            
            // clear repaint & validate queue
            RepaintManager.getShared().removeAllFromPaintQueue();
            RepaintManager.getShared().removeAllFromValidateQueue();
            
            Desktop old = currentDesktop;
            currentDesktop = desktop;
            
            if (currentDesktop != null) {
                currentDesktop.setActivated(true);
                Rectangle rect = getDesktopBounds();
                // The new desktop is sized to the full desktop bounds, w by h.
                currentDesktop.setSize(rect.width, rect.height);
                Recycler.recycle(rect);
            } else {
                // With no desktop, the area is filled with the look-and-feel background and pushed
                // to the client so the client does not keep showing the old desktop.
                Rectangle bnds = getDesktopBounds();
                Graphics g = getGraphics();
                g.setColor(LookAndFeel.getLFColor("Defaults", "Background"));
                g.fillRect(0,  0, bnds.width, bnds.height);
                updateDisplay(0, 0, bnds.width, bnds.height);
                g.dispose();
                Recycler.recycle(g);
                Recycler.recycle(bnds);
            }
            
            firePropertyChange("currentDesktop", old, currentDesktop);
        }
    }

    /**
     * Posts an event.
     */
    public void postEvent(Event event) {
        // Reads the queue once into a local. Before createDesktop there is no queue and events are
        // dropped silently.
        EventQueue rq = eventQueue;

        if (rq == null) {
            return;
        }

        // Key events are retargeted to the focused component, or to the current desktop if nothing
        // has focus. If the focused component's controller has a dispatching queue, the event goes
        // there instead of the desktop queue; all other events go to the desktop queue with their
        // original source.
        if (event instanceof KeyEvent) {
            // if an event is a KeyEvent we want to pass it directly to the
            // focused component.
            PComponent ce = FocusManager.getShared().getFocusedComponent();

            if (ce == null) {
                if (currentDesktop != null) {
                    ((KeyEvent)event).setSource(currentDesktop);
                }
            } else {
                ((KeyEvent)event).setSource(ce);

                EventQueueController r = PGUIUtilities.getEventQueueControllerFor(ce);
                if (r != null) {
                    if(r.isEventQueueStarted()) {
                        EventQueue cq = (EventQueue) r.getEventQueueObject();
                        rq = cq != null ? cq : rq;
                    }
                }
            }
        }
        
        rq.postEvent(event);
    }
    
    public EventQueue getEventQueue() {
        return eventQueue;
    }
        
    public int getCursor() {
        return cursor;
    }

    /**
     * Always sends the command, even when the value is unchanged. The value is cast to a byte, so
     * only its low 8 bits reach the client.
     */
    public void setCursor(int cur) {
        cursor = cur;
        
        // Example: setCursor(3) followed by hiding sends 15, then showing again sends 3, because
        // 15 is never stored as last_cursor.
        if (cur != NO_CURSOR) {
            last_cursor = cur;
        }
        
        // send command to set cursor
        try {
            server.sendEnvSetCursor(true, (byte)cur);
        } catch (Throwable ex) {
            PGUIUtilities.log(1, ex.getMessage(), ex);
        }
    }
    
    /**
     * Controls the display of the cursor.
     *
     * @param isVisible indicates if the cursor is visible
     */
    public void setCursorVisible(boolean isVisible) {
        // Does nothing when the visibility is unchanged. Otherwise it sends the visibility flag
        // and then the cursor shape, which is NO_CURSOR when hiding and last_cursor when showing.
        if (isVisible == cursorVisible) {
            return;
        }

        cursorVisible = isVisible;

        // send command to set cursor
        try {
            server.sendEnvSetCursorVisible(true, isVisible);
        } catch (Throwable ex) {
            PGUIUtilities.log(1, ex.getMessage(), ex);
        }
        
        setCursor(isVisible ? last_cursor : NO_CURSOR);
    }
    
    /**
     * Returns a flag which indicates whether the cursor is visible.
     *
     * @return whether the cursor is visible.
     */
    public boolean isCursorVisible() {
        return cursorVisible;
    }

    /**
     * Asks the client to refresh a region. It is skipped while updates are disabled or when there
     * is no desktop graphics.
     */
    public void updateDisplay(int x, int y, int w, int h) {
        if (updateDisplayEnabled && desktopGraphics != null) {
            try {
                server.sendEnvUpdateDisplay(true, x, y, w, h);
            } catch (Throwable ex) {
                PGUIUtilities.log(1, ex.getMessage(), ex);
            }
        }
    }
    
    public String getDesktopText() {
        return desktopText;
    }

    /**
     * Null text is stored as an empty string. The icon is kept only locally and is never sent to
     * the client.
     */
    public void setDesktopTextIcon(String desktopText, Image icon) {
        this.desktopText = desktopText == null ? "" : desktopText;
        
        // send command
        try {
            server.sendEnvDesktopText(true, STRING_ENCODING_TYPE, 
                this.desktopText.getBytes(STRING_ENCODING));
        } catch (Throwable ex) {
            PGUIUtilities.log(1, ex.getMessage(), ex);
        }
        
        desktopIcon = icon;
    }

    public void setDesktopState(Integer state) {
        Integer old = getDesktopState();        
        desktopState = state;
        
        // Compares references, so the event fires unless the same Integer object, or null, is
        // passed both times.
        if (old != state)
            firePropertyChange("desktopStateChanged", old, state);
    }

    public void setUpdateDisplayEnabled(boolean enable) {
        // Only the switch from enabled to disabled paints the disabled background. The condition
        // proves updateDisplayEnabled is still true here, so updateDisplay pushes the fill before
        // super turns updates off.
        if (envDisabledBg != null && enable != updateDisplayEnabled && !enable) {
            Graphics g = getGraphics();
            g.setColor(envDisabledBg);
            g.fillRect(0, 0, w, h);
            updateDisplay(0, 0, w, h);
            g.dispose();
            super.setUpdateDisplayEnabled(enable);
            
        } else {
            super.setUpdateDisplayEnabled(enable);           
        }
    }

    public Integer getDesktopState() {
        return desktopState;
    }

    public String getOverlayName() {
        return "mRDP";
    }

    /**
     * The controller methods below delegate to eventQueue, which exists only after createDesktop;
     * calling them earlier throws a NullPointerException.
     */
    public EventQueueController getEventQueueController() {
        return this;
    }

    // event queue controller methods    
    public void postEventQueueEvent(Object event, int id, boolean periodic) {
        // Anything that is not an Event fails the cast with a ClassCastException.
        eventQueue.postEvent((Event)event, id, periodic);
    }

    public boolean isEventQueueResponding() {
        return eventQueue.isResponding();
    }

    public boolean isEventQueueStarted() {
        return eventQueue.isDispatching();
    }

    public void restartEventQueueThread() {
        eventQueue.restartEventDispatchThread();
    }

    public void startEventQueueThread() {
        eventQueue.start();
    }

    public void stopEventQueueThread() {
        eventQueue.stop();
    }

    public void pauseEventQueueThread() {
        eventQueue.pauseQueue();
    }

    public void resumeEventQueueThread() {
        eventQueue.resumeQueue();
    }

    public boolean isPausedEventQueueThread() {
        return eventQueue.isPausedQueue();
    }

    public Object getEventQueueObject() {
        return eventQueue;
    }

    public Thread getEventQueueThread() {
        return eventQueue.getEventDispatchThread();
    }

    //--------------------------------------------------------------------------
    // ServerInputListener methods implementation
    //--------------------------------------------------------------------------
    
    public void inputDeviceChanged(boolean sync, int device) {
        // Only logged; the device change has no other effect.
        PGUIUtilities.log(3, 
                                "Input device changed: " + device);
    }

    //--------------------------------------------------------------------------
    // ServerKeyListener methods implementation
    //--------------------------------------------------------------------------
    
    public void keyPressed(boolean sync, long time, int key, int mod, int k) {
        // Runs on the server thread. The key code is wrapped with the current desktop as source
        // and the last value cast to char, and the event is posted only if the filter did not
        // claim it.
        KeyEvent e = new KeyEvent(currentDesktop, KeyEvent.KEY_PRESSED, time, key, mod, (char)k);
        if (!processKeyEvent(e)) {
            postEvent(e);        
        }
    }
    
    public void keyReleased(boolean sync, long time, int key, int mod, int k) {
        KeyEvent e = new KeyEvent(currentDesktop, KeyEvent.KEY_RELEASED, time, key, mod, (char)k);
        if (!processKeyEvent(e)) {
            postEvent(e);
        }
    }
    
    public void keyTyped(boolean sync, long time, int key, int mod, int k) {
        KeyEvent e = new KeyEvent(currentDesktop, KeyEvent.KEY_TYPED, time, key, mod, (char)k);
        if (!processKeyEvent(e)) {
            postEvent(e);
        }
    }
    
    /**
     * With filter mode off this returns false and the caller posts the event. With it on, every
     * registered KeyListener sees the event and exceptions from them are swallowed. If
     * Env.filterKeyEvents is set, the event is then always claimed; otherwise it is claimed only
     * when a listener consumed it.
     */
    protected boolean processKeyEvent(KeyEvent e) {
       
      if (filterModeEnabled) {
            
            Object listeners[] = listenerList.getListenerList();
            int length = listeners.length;
            int type = e.getID();
         
            if (length > 0) {
                // The listener array holds class-listener pairs, so stepping by 2 from length - 2
                // visits each pair from last to first; for example, length 6 gives i = 4, 2, 0.
                for (int i = length - 2; i >= 0; i -= 2) {
                    if (listeners[i] != null && listeners[i] == 
                                  (keyListenerClass == null ? keyListenerClass = classForName("com.zalnoren.mgui.event.KeyListener") : keyListenerClass)) {
                        try {
                            switch (type) {
                                case KeyEvent.KEY_PRESSED : {
                                    ((KeyListener)listeners[i + 1]).keyPressed(e);
                                    break;
                                }
                                case KeyEvent.KEY_RELEASED : {
                                    ((KeyListener)listeners[i + 1]).keyReleased(e);
                                    break;
                                }
                                case KeyEvent.KEY_TYPED : {
                                    ((KeyListener)listeners[i + 1]).keyTyped(e);
                                    break;
                                }
                            }
                        } catch (Throwable t) {
                        	if (DEBUG) PGUIUtilities.log(1, "", t);
                        }
                    }
                }
            }

            if (Env.filterKeyEvents) return true;
        }
        
        return filterModeEnabled ? e.isConsumed() : false;
    }
    
    //--------------------------------------------------------------------------
    // ServerPointerListener methods implementation
    //--------------------------------------------------------------------------
       
    public void pointerPressed(boolean sync, long time, int x, int y, int but, boolean dnd, int id) {
        // Pointer callbacks follow the same pattern as keys: build an event sourced at the current
        // desktop, offer it to the filter, and post it only if the filter did not claim it.
        MouseEvent e = new MouseEvent(currentDesktop, MouseEvent.MOUSE_PRESSED, time, x, y, but, id, dnd);
        if (!postFilteredMouseEvents(e)) {
            postEvent(e);
        }
    }
    
    public void pointerReleased(boolean sync, long time, int x, int y, int but, boolean dnd, int id) {
        MouseEvent e = new MouseEvent(currentDesktop, MouseEvent.MOUSE_RELEASED, time, x, y, but, id, dnd);
        if (!postFilteredMouseEvents(e)) {
            postEvent(e);
        }
    }
    
    public void pointerMoved(boolean sync, long time, int x, int y, int but, boolean dnd, int id) {
        MouseEvent e = new MouseEvent(currentDesktop, MouseEvent.MOUSE_MOVED, time, x, y, but, id, dnd);
        if (!postFilteredMouseEvents(e)) {
            postEvent(e);
        }
    }
    
    public void pointerDragged(boolean sync, long time, int x, int y, int but, boolean dnd, int id) {
        MouseEvent e = new MouseEvent(currentDesktop, MouseEvent.MOUSE_DRAGGED, time, x, y, but, id, dnd);
        if (!postFilteredMouseEvents(e)) {
            postEvent(e);
        }
    }

    /**
     * Forwards local clipboard changes to the client, except while envSetClipboard is storing data
     * the client itself sent.
     */
    public void stateChanged(ChangeEvent e) {
        if (!clipboardForced)
            sendClipboardData(((Clipboard)e.getSource()).getClipboardData(this));
    }

    //--------------------------------------------------------------------------    
    // ServerEnvListener methods implementation
    //--------------------------------------------------------------------------

    private void sendClipboardData(Object data) {
        // Only strings are sent, encoded with STRING_ENCODING and marked with clipboard type 0,
        // the same type envSetClipboard accepts. Other data and send failures are only logged.
        byte[] buf = null;

        if (data instanceof String) {
            try {
                buf = ((String)data).getBytes(STRING_ENCODING);
                server.sendEnvSetClipboard(true, (byte)0, 
                                      STRING_ENCODING_TYPE, buf);
                PGUIUtilities.log(3, 
                    "[mRDP Server] Clipboard sent: " + data);
            } catch (Throwable ex) {
                PGUIUtilities.log(1, 
                    "[mRDP Server] Sending clipboard failed: " + ex.getMessage(), ex);
            }
        } else
            PGUIUtilities.log(3, 
                "[mRDP Server] Clipboard not string: " + data);
    }

    /**
     * Client-requested repaints run on the server thread, not on the event queue.
     */
    public void envRepaint(boolean sync) {
        repaint();
    }
    
    public void envRepaintRegion(boolean sync, int x, int y, int w, int h) {
        repaint(x, y, w, h);
    }
    
    public void envExit(boolean sync) {
        PGUIUtilities.safeExit(null);
    }

    /**
     * Answers a client request with the current clipboard contents, passing through the same
     * string-only rule.
     */
    public void envGetClipboard(boolean sync) {
        sendClipboardData(getClipboard().getClipboardData(this));
    }

    public void envSetClipboard(boolean sync, int type, int encoding, byte[] data) {
        // Only type 0, text, is accepted; other types are ignored. The flag brackets the store so
        // the resulting change notification is not sent back to the client.
        if (type == 0) {
            clipboardForced = true;
            getClipboard().setClipboardData(Utils.getText(encoding, data), null);
            clipboardForced = false;
        }
    }
    
    /**
     * Only logged; no memory information is returned to the client.
     */
    public void envMemInfo(boolean sync, int type) {
        PGUIUtilities.log(3, 
            "[mRDP Server] Request: Memory info type " + type);
    }
    
    //--------------------------------------------------------------------------
    // Desktop Listeners
    //--------------------------------------------------------------------------

    public void addKeyListener(KeyListener listener) {
        // Listeners are stored under their interface Class so the filter methods can match them by
        // identity.
        listenerList.add(keyListenerClass == null ? keyListenerClass = classForName("com.zalnoren.mgui.event.KeyListener") : keyListenerClass, listener);
    }
    
    public void removeKeyListener(KeyListener listener) {
        listenerList.remove(keyListenerClass == null ? keyListenerClass = classForName("com.zalnoren.mgui.event.KeyListener") : keyListenerClass, listener);
    }
    
    public void addMouseListener(MouseListener listener) {
        listenerList.add(mouseListenerClass == null ? mouseListenerClass = classForName("com.zalnoren.mgui.event.MouseListener") : mouseListenerClass, listener);
    }
    
    public void removeMouseListener(MouseListener listener) {
        listenerList.remove(mouseListenerClass == null ? mouseListenerClass = classForName("com.zalnoren.mgui.event.MouseListener") : mouseListenerClass, listener);
    }
    
    public void addMouseMotionListener(MouseMotionListener listener) {
        listenerList.add(mouseMotionListenerClass == null ? mouseMotionListenerClass = classForName("com.zalnoren.mgui.event.MouseMotionListener") : mouseMotionListenerClass, 
            listener);
    }
    
    public void removeMouseMotionListener(MouseMotionListener listener) {
        listenerList.remove(mouseMotionListenerClass == null ? mouseMotionListenerClass = classForName("com.zalnoren.mgui.event.MouseMotionListener") : mouseMotionListenerClass, 
            listener);
    }

    /**
     * Works like processKeyEvent but checks each pair against both MouseListener and
     * MouseMotionListener. Press and release go to MouseListener, and move and drag go to
     * MouseMotionListener. This class only creates those four kinds, so the entered, exited and
     * clicked cases run only for events passed in from elsewhere.
     */
    protected boolean postFilteredMouseEvents(MouseEvent e) {
        if (filterModeEnabled) {
            Object listeners[] = listenerList.getListenerList();
            int length = listeners.length;
            int type = e.getID();
            
            if (length > 0) {
                for (int i = length - 2; i >= 0; i -= 2) {
                    try {
                        if (listeners[i] != null && listeners[i] == 
                                  (mouseListenerClass == null ? mouseListenerClass = classForName("com.zalnoren.mgui.event.MouseListener") : mouseListenerClass)) {
                            switch (type) {
                                case MouseEvent.MOUSE_PRESSED : {
                                    ((MouseListener)listeners[i + 1]).mousePressed(e);
                                    break;
                                }
                                case MouseEvent.MOUSE_RELEASED : {
                                    ((MouseListener)listeners[i + 1]).mouseReleased(e);
                                    break;
                                }
                                case MouseEvent.MOUSE_ENTERED : {
                                    ((MouseListener)listeners[i + 1]).mouseEntered(e);
                                    break;
                                }
                                case MouseEvent.MOUSE_EXITED : {
                                    ((MouseListener)listeners[i + 1]).mouseExited(e);
                                    break;
                                }
                                case MouseEvent.MOUSE_CLICKED : {
                                    ((MouseListener)listeners[i + 1]).mouseClicked(e);
                                    break;
                                }                           
                            }                           
                        }

                        if (listeners[i] != null && listeners[i] == 
                                  (mouseMotionListenerClass == null ? mouseMotionListenerClass = classForName("com.zalnoren.mgui.event.MouseMotionListener") : mouseMotionListenerClass)) {
                            switch (type) {
                                case MouseEvent.MOUSE_MOVED :
                                    ((MouseMotionListener)listeners[i + 1]).mouseMoved(e);
                                    break;
                                case MouseEvent.MOUSE_DRAGGED :
                                    ((MouseMotionListener)listeners[i + 1]).mouseDragged(e);
                                    break;
                            }
                        }
                    } catch (Throwable t) {
                        if (DEBUG) PGUIUtilities.log(1, "", t);
                    }
                }
            }
            
            // With Env.filterMouseEvents set, the event is claimed whether or not a listener
            // consumed it.
            if (Env.filterMouseEvents) return true;
        }
        
        return filterModeEnabled ? e.isConsumed() : false;
    }
    
    /**
     * Static caches shared by all instances, filled on first use by classForName.
     */
    static Class keyListenerClass, mouseListenerClass, mouseMotionListenerClass;

    /**
     * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError so the lazy
     * lookups above can be used inside expressions.
     */
    static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
