/*
 * Lays out and paints an HTML rendering tree inside a scroll pane, and funnels all layout and
 * repaint work onto the application event queue. Other threads call needUpdate,
 * needUpdate(element), needRepaint or updateImage; these fill shared vectors or a merged clip
 * rectangle and post this object with invokeLater. Each run first handles image requests, then one
 * layout request (the scaled-image path when the browser view state is 4), then any pending
 * repaint. doLayoutView works out the body margins once, lays out the body or a positioned
 * subtree, resizes the view and wakes threads blocked in waitForUpdate. stopRepaintThread clears
 * paintThreadRunning, after which run, paint and doLayoutView return early.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.BrowserViewImpl;
import com.zalnoren.mbs.impl.browser.core.HTMLFocusManager;
import com.zalnoren.mbs.impl.browser.core.LoadAddressThread;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementWithNative;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.Render;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.RenderView;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mbs.impl.browser.core.settings.ColorPanel;
import com.zalnoren.mbs.impl.browser.core.settings.FontPanel;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PScrollPane;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.app.AbstractApp;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.FocusListener;
import com.zalnoren.mgui.event.InputEvent;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.KeyListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;

import java.util.Vector;

import org.w3c.dom.Node;

/**
 * This class represents the render view. It extends PComponent class and is a view for the RenderImpl
 * object. In its main function - paint, given as a method parameter Graphics object it delegates
 * the rendering calls of the draw methods to the HTMLRenderingElements in the internal representation
 * which already know how to render themselves. This view is located in the PScrollPane
 * render container.
 * In addition this class implements the Runnable interface; it is posted to the application event queue
 * to process the layout requests, the image update requests and the pending repaints.
 */
public class RenderViewImpl extends PComponent implements RenderView, Runnable, KeyListener, FocusListener, ActionListener {

    // signals that there are threads waiting for layout to finish
    private boolean hasMonitors;

    /**
     * Total layout time in milliseconds, summed by doLayoutView and doLayoutImages only when
     * isMakeTimeProfiling is true; it is never reset in this class.
     */
    public long layoutTime;

    /**
     * Debug switches shared by all instances; the static initializer below sets them from system
     * properties, and they only control console output and stack dumps.
     */
    static  boolean DOM_LAYOUT_DEBUG = false;
    static boolean PAINT_TIME_DEBUG = false;
    static  boolean LAYOUT_TIME_DEBUG = false;
    static boolean PAINT_REQUEST_DEBUG = false;
    static boolean LAYOUT_REQUEST_DEBUG = false;

    /**
     * Read once per instance at construction; when true, layout durations are measured and added
     * to layoutTime even if the timing debug output is off.
     */
    boolean isMakeTimeProfiling = Boolean.getBoolean("browser.plugin.siteloader.makeTimeProfiling");


    ////// TIMER STUFF ///////////////////////////////
    /**
     * How often check to see if it is necessary to refresh the render if parsing is not finished yet.
     */
    private static long MAX_TIME_BETWEEN_ADDS = 0;

    /**
     * How many components are added since the last layout update.
     */
    private int componentsForLayout = 0;

    /**
     * Holds the main HTML Renderer object
     * @see RenderImpl
     */
    private RenderImpl render = null;

    /**
     * The main layouted element from which the whole rendering tree of elements hangs.
     */
    private HTMLRenderingElementImpl frameBody = null;

    /**
     * Flag signaling that the renderer is occupied currently in painting.
     */
    private boolean nowPainting = false;

    /**
     * Flag signaling that the render is occupied currently in layouting.
     */
    private boolean nowLayouting = false;

    /**
     * Flag signaling that the render is occupied in updating.
     */
    private boolean nowUpdating = false;

    /**
     * Holds the incoming from other threads layout requests for processing.
     */
    private Vector updateRequests = new Vector();


    /**
     * Holds the update requests for the images, because this request are bypassing the normal
     * procedure. They are used to be loaded in a different way. The use of this connections
     * is that once we have an image loaded the layout of its parent cell is sufficient enough
     * to get the additional node layouted in the appropriate way.
     */
    private Vector imageRequests = new Vector();

    /**
     * Flag that the repaint operation is needed.
     */
    private boolean needRepaint = false;

    /**
     * Flag that signals that the view is occupied currently in repainting.
     */
    private boolean nowRepainting = false;

    /**
     * flag to track when there is repaint event in the specified clip.
     */
    private boolean repaintClipRectUsed = false;

    /**
     * Store the clip rectagle in which the renderer should be repainted next time.
     */
    private Rectangle repaintClip = new Rectangle();

    /**
     * synchronization lock over the rapaint clip.
     */
    private Object repaintClipLock = new Object();

    /**
     * Signal the thread for render processing that it should
     * continue and not stop.
     */
    private boolean paintThreadRunning = false;

    /**
     * Signals the dimensions of the parent component as in the last time.
     */
    private Dimension oldParentDim = new Dimension(0, 0);

    /**
     * The client size of the parent component in which the frame body is rendered.
     */
    private Dimension parentDim = null;

    /**
     * Current main element left spot.
     */
    private int locationX = 0;

    /**
     * Current top spot for the main element to be layouted.
     */
    private int locationY = 0;

    /**
     * Flag signaling that clip is already corrected.
     */
    private boolean clipCorrected = false;

    /**
     * Prop. left margin for the main element.
     */
    private int marginLeft = -30000;

    /**
     * Right prop. margin for the main element to be layouted.
     */
    private int marginRight = -30000;

    /**
     * Top margins for the main element, which is to be layouted.
     */
    private int marginTop = -30000;

    /**
     * Bottom margins for the main element to be layouted with.
     */
    private int marginBottom = -30000;

    /**
     * Background color holder.
     */
    private Color frameBackground = null;

    /**
     * Array holds all floated elements.
     */
    private Vector floatElements = new Vector();

    // set while a single image is scaled to fit the view
    private boolean layoutFitMode = false;

    // keeps the objects for debugging purposes.
    public static int objectsCreated = 0;
    public static int objectsCollected = 0;
    /**
     * Registry for objectCreated and objectCollected, guarded by the class lock because both
     * methods are static synchronized; objectsDump prints it.
     */
    private  static Vector objects = new Vector(1);

    /**
     * Set after a full body layout that finishes while the parser reports it has finished; from
     * then on the refresh timer stops itself and isLayoutAwaited looks at pending work instead of
     * always answering true.
     */
    private boolean layoutedAfterParserFinish = false;

    /**
     * Becomes true on the first doLayoutView call that gets past the running and re-entry checks;
     * until then doLayoutImages drops image requests and checkForUpdate requests nothing.
     */
    private boolean firstLayoutStart = false;

    /**
     * Max view width
     */
    private int maxWidth = -30000;

    /**
     * Created lazily with capacity 5 by addNativeElementWithOutForm; destroyed empties it and sets
     * it back to null.
     */
    public Vector nativeElementWithOutForm;

    /**
     * The timer used to refresh the view.
     */
    private Timer refreshTimer;

    /**
     * The HTML Layer that is kept in sync with the bounds of this view.
     */
    private HTMLLayer htmlLayer;

    static {
        // Boolean.getBoolean is true only when the named system property exists and equals "true",
        // ignoring case. The catch keeps an error while reading properties from aborting class
        // initialization, in which case the flags keep their false defaults.
        try {
            if (Boolean.getBoolean("browser.render.layout.time")) {
                LAYOUT_TIME_DEBUG = true;
            }
            if (Boolean.getBoolean("browser.render.paint.time")) {
                PAINT_TIME_DEBUG = true;
            }
            if (Boolean.getBoolean("browser.render.paint.debug")) {
                PAINT_REQUEST_DEBUG = true;
            }
            if (Boolean.getBoolean("browser.render.layout.debug")) {
                LAYOUT_REQUEST_DEBUG = true;
            }
            if (Boolean.getBoolean("browser.render.layout.debug.dom")) {
                DOM_LAYOUT_DEBUG = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The property value is a delay in milliseconds; for example "500" makes each constructed
        // view run a 500 ms refresh timer. A missing, zero, negative or unparseable value leaves
        // MAX_TIME_BETWEEN_ADDS at 0 and no timer is created.
        String timeout = System.getProperty("browser.render.layout.timeout");
        if (timeout != null) {
            try {
                MAX_TIME_BETWEEN_ADDS = Integer.parseInt(timeout);
                if(LAYOUT_REQUEST_DEBUG || LAYOUT_TIME_DEBUG) {
                    System.out.println("MAX TIME BETWEEN ADDS " + MAX_TIME_BETWEEN_ADDS + " ms");
                }
            } catch (Throwable t) {
                // an invalid value leaves the refresh timer disabled
            }
        }
    }

    /**
     * To supporte native element without form
     */
    public void addNativeElementWithOutForm(HTMLElementWithNative e) {
        // Created only on first use, so views without such elements never allocate the vector.
        if (nativeElementWithOutForm == null ) {
            nativeElementWithOutForm = new Vector(5);
        }
        nativeElementWithOutForm.addElement(e);
    }

    /**
     * Used for debugging purposes. Registers objects creation.
     * @param object
     */
    protected  static synchronized void objectCreated(Object object) {
        objects.addElement(object);
    }

    /**
     * Used for debugging purposes.
     * Registers the objects collection.
     * @param object
     */
    protected static synchronized void objectCollected(Object object){
        // removeElement drops the first element equal to the argument; a message is printed when
        // the object was never registered or was already removed.
        if(!objects.removeElement(object)) {
            System.out.println("not same object : "+object);
        }
    }

    public static synchronized void objectsDump() {
        // Printing is gated by WindowImpl.FINALIZE_DUMP, so this call does nothing unless that
        // flag is set.
        if(WindowImpl.FINALIZE_DUMP) {
            System.out.println(objects);
        }
    }

    /**
     * Constructs the RenderViewImpl.
     */
    public RenderViewImpl(String name, RenderImpl render, HTMLRenderingElementImpl frameBody) {
        // frameBody is the root of every full layout and is expected to be an HTMLBodyElementImpl,
        // since doLayoutView and layoutScalledImage cast it. The null layout manager means this
        // component does not arrange its children itself.
        this.frameBody = frameBody;
        setLayout(null);
        setBackground(null);
        this.render = render;
        // The HTML layer starts hidden and flagged AVOID_REVALIDATE; setBounds keeps its bounds
        // equal to this view's bounds.
        htmlLayer = new HTMLLayer(this);
        htmlLayer.setFlag(PComponent.AVOID_REVALIDATE, true);
        htmlLayer.setVisible(false);
        // Must be true before any run, paint or layout call does work; stopRepaintThread is the
        // only method that clears it.
        paintThreadRunning = true;
        // The timer exists only when a positive timeout was configured. It calls actionPerformed
        // every delay milliseconds until actionPerformed or stopRepaintThread stops it.
        if(MAX_TIME_BETWEEN_ADDS>0) {
            int delay = (int)MAX_TIME_BETWEEN_ADDS;
            refreshTimer = new Timer(delay, this);
            if(LAYOUT_REQUEST_DEBUG|| LAYOUT_TIME_DEBUG){
                System.out.println("start refresh check timer "+refreshTimer);
            }
            refreshTimer.start();
        }
        super.setFocusTraversable(true);
    }

    /**
     * Destroys the Render View.
     */
    public void destroyed() {
        // The window is read before render is cleared, because getWindow goes through render. Once
        // render is null, getWindow and getBrowserView return null and invokeLater stops posting
        // this view.
        WindowImpl window  = getWindow();
        if (window != null) {
            window.notifyPaintFinish();
        }
        htmlLayer = null;
        render = null;
        frameBody = null;
        updateRequests = null;
        imageRequests = null;
        floatElements = null;
        if(nativeElementWithOutForm != null) {
            nativeElementWithOutForm.removeAllElements();
            nativeElementWithOutForm = null;
        }
        HTMLFocusManager.clearFocus(this);
    }

    /**
     * maxWidth follows three cases in doLayoutView: -30000 (the default) lays out to the viewport
     * width, -1 uses the viewport width but marks it fixed, and any other value is used as the
     * fixed width.
     */
    public void setMaxWidth (int w) {
        maxWidth = w;
    }

    public int getMaxWidth () {
        return maxWidth;
    }
    /**
     * Performs the layout for the next queued update request. On the first call the body
     * margins are computed. Exceptions during the layout are caught.
     */
    private void doLayoutView() {
        // -30000 means the margins are not computed yet, so this block runs once per view. Left
        // and right margins are resolved against the container width and top and bottom against
        // its height, using the default font size as the em unit. Image-viewer frames get zero
        // margins. The property identifiers passed to getCSSPropertyValue are used as given.
        if (marginLeft == -30000) {
            PComponent renderContainer = render.getRenderContainer();
            int W = renderContainer.getWidth();
            int H = renderContainer.getHeight();
            HTMLBodyElementImpl body = (HTMLBodyElementImpl)frameBody;
            if(render.getFrameInfo().isImageViewer()) {
                marginLeft = marginRight = marginTop = marginBottom = 0;
            } else {
                int em = FontPanel.DEFAULT_FONT_SIZE;
                marginLeft = ParserTools.toPointParam(
                    body.getCSSPropertyValue(20366464), W, em);
                marginRight = ParserTools.toPointParam(
                    body.getCSSPropertyValue(20715712), W, em);

                marginTop = ParserTools.toPointParam(
                    body.getCSSPropertyValue(16172640), H, em);
                marginBottom = ParserTools.toPointParam(
                    body.getCSSPropertyValue(13376096), H, em);
            }

            body.setBodyMargins(marginLeft, marginRight, marginTop, marginBottom);
        }


        // This check comes after the margin setup, so the margins are computed even on a view that
        // is already stopped.
        if(!paintThreadRunning) {
            return;
        }

        Node startNode = null;
        long start = 0;

        // Checking and setting nowLayouting under the view's lock lets only one layout run at a
        // time. A call made while a layout runs returns at once and leaves its request queued; the
        // recursive call at the end of the running layout then handles it.
        synchronized(this) {
            if(nowLayouting) {
                if(LAYOUT_REQUEST_DEBUG|| LAYOUT_TIME_DEBUG) {
                    System.out.println("While layouting update-->buffer this request");
                }
                return;
            }
            nowLayouting = true;
        }

        try {
            if(!firstLayoutStart) {
                firstLayoutStart = true;
            }

            // Requests are served oldest first, one per call. An empty queue clears nowLayouting
            // and returns before any timing or layout work.
            synchronized (updateRequests) {
                if(updateRequests.size()>0) {
                    startNode = (Node)updateRequests.elementAt(0);
                    updateRequests.removeElementAt(0);

                } else {
                    if(LAYOUT_REQUEST_DEBUG) {
                        System.out.println("WRONG REQUEST in "+render);
                    }

                    nowLayouting = false;
                    return;
                }
            }

            if(LAYOUT_TIME_DEBUG || isMakeTimeProfiling) {
                start = System.currentTimeMillis();

                if(LAYOUT_TIME_DEBUG) {
                    System.out.println("[render] start layouting... "+startNode+" in "+render.getFrameInfo().getURL());
                }
            }

            // Only a full body layout shows the layouting status message; partial layouts of
            // positioned elements do not.
            if(startNode == frameBody) {
                ((HTMLDocumentImpl)((NodeImpl)frameBody).getOwnerDocument()).getFrameInfo().
                                getBrowserView().setDefaultStatus("Layouting ...");
            }

            // -30000 marks "no size computed"; it survives when a partial request arrives while
            // the body still has zero width or height, and then the view size is left unchanged.
            int frameBodyW = -30000;
            int frameBodyH = -30000;

            // Both flags start at 1. For a full layout each becomes 1 when getScrollBarVisibility
            // returns 0 and 0 otherwise; only the vertical flag is used later, to decide whether
            // scrollbar width is reserved.
            int vScrollableFlag = 1;
            int hScrollableFlag = 1;

            // The geometry object comes from a pool and must be returned with recycleCG once the
            // layout branch is done, as happens below.
            ContainerGeometry cg = PoolManager.getCG();

            if(startNode == frameBody) {

                // now calculate the page height
                // if page height < body height => calculate for smaller body width
                vScrollableFlag = ((PScrollPane)render.getRenderContainer()).getScrollBarVisibility(1);
                vScrollableFlag = (vScrollableFlag==0) ? 1:0;
                hScrollableFlag = ((PScrollPane)render.getRenderContainer()).getScrollBarVisibility(0);
                hScrollableFlag = (hScrollableFlag==0) ? 1:0;

                // The client area is the scroll pane size minus its insets. For example a 240x320
                // pane with 2-pixel insets on every side gives 236x316. If the vertical flag is 0
                // and fit mode is off, the vertical scrollbar's preferred width is also taken off,
                // so a 10-pixel bar leaves 226.
                parentDim = ((PScrollPane)render.getRenderContainer()).getSize();

                Insets pin = ((PScrollPane)render.getRenderContainer()).getInsets();
                parentDim.width -= (pin.left + pin.right);
                parentDim.height -= (pin.top + pin.bottom);

                if(!layoutFitMode && vScrollableFlag==0) {
                    int sWidth = ((PComponent)((PScrollPane)render.getRenderContainer()).getScrollBar(1)).getPreferredSize().width;
                    parentDim.width -= sWidth;
                }

                // The container width is the available width minus both horizontal margins. With
                // width 226 and margins 8 and 8 the body gets 210 and may grow; with maxWidth 400
                // it gets 384 and setFixedWidth(true) is set.
                if(maxWidth == -30000) {
                    cg.setContainerWidth(parentDim.width - (marginLeft + marginRight));
                    cg.setBodyHorizontalMargins(marginLeft + marginRight);
                } else if(maxWidth == -1){
                    cg.setContainerWidth(parentDim.width - (marginLeft + marginRight));
                    cg.setBodyHorizontalMargins(marginLeft + marginRight);
                    cg.setFixedWidth(true);
                } else {
                    cg.setContainerWidth(maxWidth - (marginLeft + marginRight));
                    cg.setBodyHorizontalMargins(marginLeft + marginRight);
                    cg.setFixedWidth(true);
                }
                // The layout origin and starting pen position are the top-left margin corner, so
                // body content starts inside the margins.
                cg.setContainerHeight(parentDim.height - (marginTop + marginBottom));
                cg.setBodyVerticalMargins(marginTop + marginBottom);
                cg.setContainerX(marginLeft);
                cg.setContainerY(marginTop);
                cg.setCurrentX(marginLeft);
                cg.setCurrentY(marginTop);

                // First layout pass, made with scrollbar space reserved when the vertical flag is
                // 0.
                frameBody.layoutElement(cg);

                // The view size is the body size plus the margins on each axis.
                frameBodyW = frameBody.getElementWidth() + marginLeft + marginRight;
                frameBodyH = frameBody.getElementHeight() + marginTop + marginBottom;

                // The fit test uses the body's getSmallHeight plus the vertical margins rather
                // than the full element height; a body of another type falls back to the viewport
                // height, which never passes the fit test.
                int frameBodyHeight = parentDim.height;
                if (frameBody instanceof HTMLBodyElementImpl) {
                    frameBodyHeight = ((HTMLBodyElementImpl)frameBody).getSmallHeight() + marginTop + marginBottom;
                }

                if(!layoutFitMode) {
                    // A second pass runs only when scrollbar space was reserved but the page is
                    // shorter than the viewport. For example a small height of 200 plus 16 of
                    // margins is below 316, so the 10 reserved pixels are given back and the body
                    // is laid out again on a reset geometry at the full width.
                    if(vScrollableFlag==0 && frameBodyHeight < parentDim.height) {
                        if(LAYOUT_TIME_DEBUG) {
                            System.out.println("[render] page height < viewport height, layout without v. scrollbar ...");
                        }
                        int sWidth = ((PComponent)((PScrollPane)render.getRenderContainer()).getScrollBar(1)).getPreferredSize().width;
                        parentDim.width += sWidth;

                        cg.reset();
                        if(maxWidth == -30000) {
                            cg.setContainerWidth(parentDim.width - (marginLeft + marginRight));
                            cg.setBodyHorizontalMargins(marginLeft + marginRight);
                        } else if(maxWidth == -1){
                            cg.setContainerWidth(parentDim.width - (marginLeft + marginRight));
                            cg.setBodyHorizontalMargins(marginLeft + marginRight);
                            cg.setFixedWidth(true);
                        } else {
                            cg.setContainerWidth(maxWidth - (marginLeft + marginRight));
                            cg.setBodyHorizontalMargins(marginLeft + marginRight);
                            cg.setFixedWidth(true);
                        }
                        cg.setContainerHeight(parentDim.height - (marginTop + marginBottom));
                        cg.setBodyVerticalMargins(marginTop + marginBottom);
                        cg.setContainerX(marginLeft);
                        cg.setContainerY(marginTop);
                        cg.setCurrentX(marginLeft);
                        cg.setCurrentY(marginTop);

                        frameBody.layoutElement(cg);

                        frameBodyW = frameBody.getElementWidth() + marginLeft + marginRight;
                        frameBodyH = frameBody.getElementHeight() + marginTop + marginBottom;
                    }
                }
            }
            else if (frameBody.getElementWidth() != 0 && frameBody.getElementHeight() != 0) {
                // A partial layout needs a body with a known non-zero size. The geometry gets the
                // body size as container size and the element's current left and top as both
                // container origin and starting position.
                int wildWidth = frameBody.getElementWidth();
                int wildHeight = frameBody.getElementHeight();

                int containerX = ((HTMLRenderingElement)startNode).getElementLeft();
                int containerY = ((HTMLRenderingElement)startNode).getElementTop();

                cg.init(wildWidth, wildHeight, containerX, containerY, containerX, containerY);

                ((HTMLRenderingElement)startNode).layoutElement(cg);
                // The body can grow but never shrink here. For example a 300x500 body whose
                // geometry reports 300x650 after the element's layout is resized to 300x650, and
                // then the margins are added for the view size.
                frameBodyW = Math.max(frameBody.getElementWidth(), cg.getContainerWidth());
                frameBodyH = Math.max(frameBody.getElementHeight(), cg.getContainerHeight());

                if(frameBody.getElementWidth() != frameBodyW || frameBody.getElementHeight() != frameBodyH) {
                    frameBody.setElementSize(frameBodyW, frameBodyH);
                }
                frameBodyW += marginLeft + marginRight;
                frameBodyH += marginTop + marginBottom;
            }
            // The geometry goes back to the pool and must not be used after this point.
            PoolManager.recycleCG(cg);

            if(frameBodyW != -30000 && frameBodyH != -30000) {
                // The scroll pane is flagged AVOID_REVALIDATE only around setSize and the flag is
                // cleared right after. In fit mode the size is not changed here, so the bounds set
                // by layoutScalledImage stay in place.
                boolean newSize = getWidth() != frameBodyW || getHeight() != frameBodyH;
                if(!layoutFitMode && newSize) {
                    render.getRenderContainer().setFlag(PComponent.AVOID_REVALIDATE, true);
                    setSize(frameBodyW, frameBodyH);
                    render.getRenderContainer().setFlag(PComponent.AVOID_REVALIDATE, false);
                }
            }

            render.getRenderContainer().validate();
        } catch(Exception exc){
            // Layout exceptions are swallowed and printed only when DUMP is on. Control still
            // reaches the code below, so nowLayouting is cleared and waiting threads are woken
            // even after a failed layout.
            if(render!=null && render.getFrameInfo()!=null) {
                if (HTMLRenderingElementImpl.DUMP) exc.printStackTrace();
            }
        }

        // start is set only when the same condition held at the start of the layout; on an empty
        // request queue the method returned before reaching here.
        if(LAYOUT_TIME_DEBUG|| isMakeTimeProfiling) {
            long end = System.currentTimeMillis();
            if(LAYOUT_TIME_DEBUG) {
                System.out.println("[render] layout time - "+(end - start)+" ms startNode "+startNode);
            }

            if(isMakeTimeProfiling) {
                layoutTime += end - start;
            }
        }

        if (DOM_LAYOUT_DEBUG) {
            ((NodeImpl) startNode).dump("");
        }

        // This is cleared before the notifications and repaint, so a request queued by them is
        // taken by the recursive call below and not dropped by the re-entry check.
        nowLayouting = false;

        // Only a completed full body layout marks the parser-finished state and notifies the
        // frame; partial layouts notify nobody.
        if(startNode==frameBody && !frameBody.isDestroyed()) {
            if (render!=null && render.getFrameInfo().isFinishedParsing() ) {
                layoutedAfterParserFinish = true;
            }
            ((HTMLDocumentImpl)((NodeImpl)frameBody).getOwnerDocument()).getFrameInfo().notifyLayoutFinish();
        }

        // check if there are threads waiting for layout to finish
        synchronized (this) {
            // Wakes the threads blocked in waitForUpdate; hasMonitors avoids a notifyAll when
            // nobody called wait.
            if (hasMonitors) {
                hasMonitors = false;
                notifyAll();
            }
        }

        // Validation runs from the browser view component down to this view, followed by a repaint
        // of the whole scroll pane.
        if(!isDisposed()) {
            getBrowserView().getComponent().validate();
            ((PScrollPane)render.getRenderContainer()).validate();
            validate();
        }

        if(!isDisposed()){
            ((PScrollPane)render.getRenderContainer()).repaint();
        }

        startNode = null;

        // Each call handles one request, so the remaining queue is drained by recursion, one
        // nesting level per queued node.
        if(updateRequests.size()>0) {
            doLayoutView();
        }
    }

    /**
     * This is the implementation of the draw method of the PComponent class.
     * A paint coming from a thread other than the event dispatch thread while painting
     * or layouting is in progress is reposted as a repaint request.
     *
     * @param g - the graphics object for painting the view.
     */
    public void paint(Graphics g) {
        // A stopped view draws nothing, not even its background.
        if(!paintThreadRunning) {
            return;
        }
        WindowImpl window = getWindow();

        try {
            long start = System.currentTimeMillis();

            Rectangle rect = PoolManager.getRectangle();

            // find clip, the "dirty" retangle
            g.getClipBounds(rect);

            // Painting off the event dispatch thread is allowed only when that thread is not a
            // LoadAddressThread and no paint or layout is running. In the other cases the clip is
            // sent back through repaint and this call returns without drawing.
            if(Thread.currentThread() != ((AbstractApp)render.getFrameInfo().getBrowserView().getBrowserApp()).getEventQueue().getEventDispatchThread()) {
                if(Thread.currentThread() instanceof LoadAddressThread || nowPainting || nowLayouting) {
                    if(PAINT_REQUEST_DEBUG) {
                        System.out.println("wrong paint from thread "+Thread.currentThread());
                        System.out.println("now painting = "+nowPainting+", now layouting = "+nowLayouting);
                        Thread.dumpStack();
                        System.out.println("repost paint request in normal thread, clip: "+rect);
                    }

                    repaint(rect);
                    PoolManager.recycleRectangle(rect);
                    return;
                } else {
                    if(PAINT_REQUEST_DEBUG) {
                        System.out.println("additional paint from thread "+Thread.currentThread());
                    }
                }
            }

            if(PAINT_REQUEST_DEBUG) {
                System.out.println("paint with clip "+rect+" in Thread "+Thread.currentThread());
            }

            // A paint that overlaps another paint or a layout is not drawn now. Its clip is merged
            // into the pending repaint clip, and needRepaint posts run to repaint it later.
            if(nowPainting || nowLayouting) {
                if(nowLayouting) {
                    if(PAINT_TIME_DEBUG) {
                        System.out.println("[render] additional fill "+rect);
                        Thread.dumpStack();
                    }
                    System.out.println("[render] no additional fill "+rect);

                }
                else {
                    if(PAINT_TIME_DEBUG) {
                        System.out.println("[render] buffer additional paint "+rect);
                    }
                    System.out.println("[render] ? buffer additional paint "+rect);
                }

                needRepaint(rect);
                return;

            } else {
                // Set before any drawing and cleared at the end of the method, after the catch, so
                // an exception while painting does not leave it set.
                nowPainting = true;

                if(PAINT_TIME_DEBUG) {
                    start = System.currentTimeMillis();
                }

                // An explicit frame background wins; otherwise the default background of the
                // browser view's context is used. The fill covers exactly the dirty clip
                // rectangle.
                if (frameBackground != null) {
                   g.setColor(frameBackground);
                }
                else {
                    g.setColor(ColorPanel.getBG_COLOR(window.getBrowserView().getContext()));
                }
                g.fillRect(rect.x, rect.y, rect.width, rect.height);

                ((HTMLRenderingElement)render.getBody()).paintElement(g, rect);

                // Paint order sets the stacking: body tree, then floats, then non-static layers
                // with z-index 0 or more, then the child components via super.paint. paint never
                // calls paintNonStaticsNegative.
                paintFloatElements(g, rect); //floaters can be in/out NonStatics
                // When the browser.render.paint.ingore.mgui property is true, validation and
                // super.paint are skipped, so child components are not drawn by this method.
                if(!Boolean.getBoolean("browser.render.paint.ingore.mgui")) {
                    paintNonStaticsPositive(g,rect);
                    if(!isValid()) {
                        validate();
                    }
                    super.paint(g);
                } else {
                    paintNonStaticsPositive(g,rect);
                }

                if(PAINT_TIME_DEBUG) {
                    long end = System.currentTimeMillis();
                    System.out.println("[render] last paint - "+(end - start)+" ms "+rect);
                }

                PoolManager.recycleRectangle(rect);
            }

        } catch (Throwable t) {
            // Exceptions are reported only with DUMP on and only while the frame is not being
            // destroyed; painting problems never reach the caller.
            if(render!=null && render.getFrameInfo() !=null && !render.getFrameInfo().isDestroying()) {
                if (HTMLRenderingElementImpl.DUMP) {
                    System.out.println(" exception while painting " + (render != null ? render.getFrameInfo() : null));
                    t.printStackTrace();
                }
            }
        }

        // The window is told that painting ended on every path that reaches this point, including
        // after an exception.
        if (window != null) {
            window.notifyPaintFinish();
        }

        nowPainting = false;
    }

    /**
     * Only floats that intersect the clip are painted. The browser.render.paint.ingore.float
     * property turns float painting off, and after destroyed the null vector skips it.
     */
    private void paintFloatElements(Graphics g, Rectangle rect) {
        if(floatElements!= null && Boolean.getBoolean("browser.render.paint.ingore.float")==false) {
            for(int i=0; i<floatElements.size(); i++) {
                HTMLRenderingElement e = (HTMLRenderingElement)floatElements.elementAt(i);
                if(e.isElementIntersecting(rect)) {
                    e.paintElement(g, rect);
                }
            }
        }
    }

    /**
     * Paints only the leading run of top-level layers with negative z-index and stops at the first
     * layer with z-index 0 or more, so it relies on the children being ordered by ascending
     * z-index.
     */
    public void paintNonStaticsNegative(Graphics g, Rectangle rect) {
        if(render == null) {
            return;
        }
        PaintNode root = render.getNonStatics();
        if(root==null || Boolean.getBoolean("browser.render.paint.ingore.layers")) {
            return;
        }

        Vector childsVtr = root.getChilds();
        if(childsVtr == null) {
            return;
        }

        for (int i = 0; i < childsVtr.size(); i++) {
            PaintNode e = (PaintNode)childsVtr.elementAt(i);
            if(e.getZIndex() >= 0) {
                break;
            }
            paintNonStaticRecoursively(g, rect, e);
        }
    }

      /**
       * Unlike the negative pass, this scans every top-level layer and paints each one with a
       * z-index of 0 or more, whatever the order of the children.
       */
      public void paintNonStaticsPositive(Graphics g, Rectangle rect) {
            if(render == null) {
                return;
            }
            PaintNode root = render.getNonStatics();
            if(root==null || Boolean.getBoolean("browser.render.paint.ingore.layers")) {
                return;
            }

            Vector childsVtr = root.getChilds();
            if(childsVtr == null) {
                return;
            }

            for (int i = 0; i < childsVtr.size(); i++) {
                PaintNode e = (PaintNode)childsVtr.elementAt(i);
                if(e.getZIndex() >= 0) {
                    paintNonStaticRecoursively(g, rect, e);
                }
            }

      }

      /**
       * Each node is painted before its children. Children are visited even when the node has no
       * element or does not intersect the clip, so a child lying outside its parent's bounds is
       * still painted.
       */
      private void paintNonStaticRecoursively(Graphics g, Rectangle rect, PaintNode pNode) {
          HTMLRenderingElement e = pNode.getElement();
          if(e != null && e.isElementIntersecting(rect) ) {
              e.paintElement(g, rect);
          }
          Vector childsVtr = pNode.getChilds();
          if(childsVtr == null) {
              return;
          }
          for (int i = 0; i < childsVtr.size(); i++) {
              paintNonStaticRecoursively(g, rect, (PaintNode)childsVtr.elementAt(i));
          }
      }

      /**
       * Performs partial layout for updated images. For each queued image the parent table cell
       * is looked up and laid out in its current size. If this is not possible, the remaining
       * image requests are dropped and a layout of the whole view is requested.
       */
      private void doLayoutImages() {
          Node parent = null;

          // Before the first layout the image requests are thrown away, because no table cell has
          // a layout that could be redone at the same size.
          if(!firstLayoutStart) {
              synchronized (imageRequests) {
                  if(LAYOUT_TIME_DEBUG) {
                      System.out.println("[render] ignore layouting images "+imageRequests.size()+" in "+render.getFrameInfo().getURL());
                  }
                  imageRequests.removeAllElements();
              }
              return;
          }

          HTMLImageElementImpl image = null;

          long start = 0;
          if(LAYOUT_TIME_DEBUG || isMakeTimeProfiling) {
              start = System.currentTimeMillis();
              System.out.println("[render] start layouting images "+imageRequests.size()+" in "+render.getFrameInfo().getURL());
          }

          Node partialParent = null;
          // 1. Find the parent cell node which can be laidout.
          while(imageRequests.size() > 0) {
              // Only the removal is under the lock; updateImage can append more images while this
              // loop runs, and they are handled in the same loop.
              synchronized (imageRequests) {
                  image = (HTMLImageElementImpl) imageRequests.firstElement();
                  imageRequests.removeElementAt(0);
              }

              parent = image.getParentNode();
              // Each successful image repaints the cell that was laid out. The first failure stops
              // the loop, and the block below then clears the rest of the queue and requests a
              // full layout, which covers every image still waiting.
              partialParent = tryLayoutInParentCell(parent);
              if(partialParent == null) {
                  break;
              } else {
                  render.repaintNode(partialParent);
              }
          }

          if(LAYOUT_TIME_DEBUG || isMakeTimeProfiling) {
              long end = System.currentTimeMillis();
              System.out.println("[render] layout images "+((partialParent!=null) ? "" : " NOT")+" successfull for time - "+(end-start) +" ms");
              System.out.println("[render] partial layout parent "+partialParent);
              if(isMakeTimeProfiling) {
                  layoutTime += end - start;
                  if(LAYOUT_TIME_DEBUG) {
                      System.out.println("[render] layout time for additional images : "+(end - start)+" ms");
                  }
              }
          }

          if(DOM_LAYOUT_DEBUG) {
              if(partialParent!=null) {
                  System.out.println("image causing partial layout : "+image+" \n parent for partial layout "+partialParent);
                  if(parent!=null) {
                      ((NodeImpl) parent).dump("");
                  }
              } else {
                  System.out.println("image causing whole layout : "+image);
              }
          }

          if(partialParent == null) {
              synchronized (imageRequests) {
                  imageRequests.removeAllElements();
              }

              needUpdate();
          }
      }

      /**
       * Tries to perform a partial layout on the given node. It looks up in the hierarhy for table cell.
       * @param parent - the node to start the search from.
       * @return the container of the layout or null if the operation can not be performed.
       */
      private Node tryLayoutInParentCell(Node parent) {
          // Only the nearest table cell ancestor is tried; further cells are not searched. The
          // result is null when there is no cell ancestor or when tryLayoutInSameSize returns
          // null, and callers treat null as needing a full layout.
          Node retval = null;
          while(parent != null) {
              if(parent instanceof HTMLTableCellElementImpl) {
                  retval = ((HTMLTableCellElementImpl)parent).tryLayoutInSameSize();
                  break;
              }
              parent = parent.getParentNode();
          }
          return retval;
    }

    /**
     * Implementation of the runnable interface, posted to the application event queue. It handles
     * the image update requests, the layout requests and the pending repaints.
     */
    public void run() {
        // Once stopped, posted runs do nothing, and the queues are left as they are.
        if(!paintThreadRunning) {
            return;
        }

        try {
            // Image requests are handled before layout requests, so a full layout queued by a
            // failed image layout is served in this same run.
            if(imageRequests.size() != 0) {
                // 1. Check for the laoding of some image queries.
                doLayoutImages();
            }

            // 2. Check for the update operations,
            if (updateRequests.size() > 0) {
                // One layout request is handled per run, and never while a repaint is being
                // issued. A request left waiting is served by a later run posted by the next
                // request.
                if (!nowUpdating) {
                    if (!nowRepainting) {
                        if(paintThreadRunning) {
                            nowUpdating = true;

                            // When the browser view state is 4, the scaled-image layout replaces
                            // the normal layout.
                            if (getBrowserView().getViewState() == 4) {
                                layoutScalledImage();
                            } else {
                                doLayoutView();
                            }

                            nowUpdating = false;
                        }
                    }
                }
            }

            //3.
            if (needRepaint) {
                if (!nowUpdating) {
                    if (!nowRepainting) {
                        if(paintThreadRunning) {
                            // The merged clip is issued and reset under repaintClipLock. A
                            // concurrent needRepaint therefore either adds to the clip before it
                            // is issued or starts a new clip afterwards, and no area is lost.
                            synchronized (repaintClipLock) {
                                nowRepainting = true;
                                needRepaint = false;
                                repaint(repaintClip);
                                repaintClipRectUsed = false;
                            }
                            nowRepainting = false;
                        }
                    }
                }
            }
        } catch(Throwable t) {
            // After a stop, errors are ignored silently; before that the stack trace is printed
            // and the run ends.
            if (!paintThreadRunning) {
                return;
            }
            t.printStackTrace();
        }
    }

    /**
     * Refresh timer callback. Requests a layout when components were added and parsing is slow;
     * stops the timer once the view was layouted after the parser finished.
     */
    public void actionPerformed(ActionEvent ae) {
        // The timer stops itself for good once the view is stopped or has been laid out after the
        // parser finished.
        if (!paintThreadRunning || layoutedAfterParserFinish) {
            if(refreshTimer != null) {
                if(LAYOUT_REQUEST_DEBUG || LAYOUT_TIME_DEBUG){
                    System.out.println("!! stop refresh timer "+refreshTimer+ " because already layouted after parser finish in thread "+Thread.currentThread());
                }
                refreshTimer.stop();
                refreshTimer = null;
            }
            return;
        }

        // A full layout is requested only when components were added since the last request and
        // the configured time has passed since the last addition or request. For example, with a
        // 500 ms timeout, three added components and the last addition 600 ms ago, needUpdate
        // runs.
        if(componentsForLayout>0 &&  MAX_TIME_BETWEEN_ADDS>0 &&
           System.currentTimeMillis() - lastAddition >= MAX_TIME_BETWEEN_ADDS) {
            if(LAYOUT_REQUEST_DEBUG || LAYOUT_TIME_DEBUG){
                System.out.println("!! refresh timer: additional layout for low-speed parsing "+
                                   (System.currentTimeMillis() - lastAddition)+">="+MAX_TIME_BETWEEN_ADDS+" components "+componentsForLayout);
            }
            needUpdate();
        }
    }

    /**
     * Stops the repainting processes for the renderer. This is done
     * when rendering is stopped for the current page.
     */
    public void stopRepaintThread() {
        // A second call returns at once. Order: stop the timer, clear the running flag, wake every
        // waiter, then tell the document to stop its layout.
        if(!paintThreadRunning) {
            return;
        }

        if(PAINT_REQUEST_DEBUG || LAYOUT_REQUEST_DEBUG) {
        System.out.println("[render] stop Thread for "+(frameBody!=null ? (((NodeImpl)frameBody).getOwnerDocument() !=null ? ((HTMLDocumentImpl)((NodeImpl)frameBody).getOwnerDocument()).getFrameInfo() : null) : null));
        }

        if(refreshTimer != null) {
            if(LAYOUT_REQUEST_DEBUG || LAYOUT_TIME_DEBUG) {
                System.out.println("stop refresh timer "+refreshTimer);
            }
            refreshTimer.stop();
            refreshTimer = null;
        }

        paintThreadRunning = false;

        // Without this, a thread blocked in waitForUpdate would never be woken, because
        // doLayoutView returns early once the running flag is cleared.
        synchronized (this) {
            hasMonitors = false;
            notifyAll();
        }

        if (frameBody != null) {
            HTMLDocumentImpl doc = (HTMLDocumentImpl)((NodeImpl)frameBody).getOwnerDocument();
            if(doc!=null) {
                doc.setShouldLayoutStop(true);
            }
        }
    }

    /**
     * A full layout replaces all queued partial requests with frameBody alone, since it covers
     * them. The table min and max width caches of the whole tree are reset first, and the addition
     * counter and timestamp restart.
     */
    public void needUpdate() {
        resetAllMinMaxWidth();
        synchronized (updateRequests) {
            updateRequests.removeAllElements();
            updateRequests.addElement(frameBody);
        }
        componentsForLayout =  0;
        lastAddition = System.currentTimeMillis();
        if(LAYOUT_REQUEST_DEBUG){
            System.out.println("[render] update ");
            Thread.dumpStack();
        }
        invokeLater();
    }

    /**
     * Requests a layout for the given element. Positioned elements are queued via their offset
     * parent; other elements are laid out in their parent table cell or, if that fails, the whole view.
     *
     * @param element the element to be laid out
     */
    public void needUpdate(HTMLRenderingElement element) {

        // null is ignored. A request for anything except the body is dropped while the body has
        // not been laid out, because the first full layout will cover it.
        if(element==null) {
            return;
        }
        if(element!=frameBody && !frameBody.isLayouted()) {
             // Do not layout any elements if frame body is not laid out.
             return;
        }
        // Elements whose position type is neither 0 nor 3 are queued for partial layout. Their
        // subtree's table caches are reset first, and their offset parent is queued in their place
        // unless that parent is the body.
        if(element.getPositionType() != 0 && element.getPositionType() != 3) {
            if(element instanceof Node) {
                resetAllMinMaxWidth2((Node)element);
            }
            if(element instanceof HTMLRenderingElementImpl) {
                HTMLRenderingElement tmp = ((HTMLRenderingElementImpl)element).getOffsetParent();
                if(!(tmp instanceof HTMLBodyElementImpl)) {
                    element = tmp;
                }
            }
            synchronized (updateRequests) {
                updateRequests.addElement(element);
            }

            componentsForLayout =  0;
            lastAddition = System.currentTimeMillis();

            if(LAYOUT_REQUEST_DEBUG){
                System.out.println("[render] update node "+element);
                Thread.dumpStack();
            }
            invokeLater();
            return;
        }
        // look for the nearest positioned ancestor
        Node parent = ((NodeImpl)element).getParentNode();
        // For other elements, the nearest ancestor whose position type is neither 0 nor 3 replaces
        // the element, searching only through rendering elements. A table-cell layout is then
        // tried from that element's parent: success repaints the cell, and failure falls back to a
        // full layout.
        while(parent!=null && parent instanceof HTMLRenderingElement) {
            if(((HTMLRenderingElement)parent).getPositionType() != 0 &&
                ((HTMLRenderingElement)parent).getPositionType() != 3) {
                element = (HTMLRenderingElement)parent;
                break;
            }
            parent = parent.getParentNode();
        }
        parent = tryLayoutInParentCell(((NodeImpl)element).getParentNode());
        if(parent!=null) {
            render.repaintNode(parent);
        } else {
            needUpdate();
        }
    }

    /**
     * Time in milliseconds of the last addNode or layout request; actionPerformed measures the
     * refresh timeout from it.
     */
    private long lastAddition = 0;

    /**
     * Checks if there is a need to set an update request.
     */
    public void checkForUpdate() {
        // A full layout is requested only if components were added and some layout has already
        // started.
        if(componentsForLayout>0 && firstLayoutStart) {
            needUpdate();
        }
    }

    /**
     * Waits for update operation to follow.
     *
     * @param waitObject
     *        unused.
     */
    public void waitForUpdate(Object waitObject) {
        // Only waits when there is work: added components, a running layout or queued requests. A
        // full layout is requested unless one is running. The event dispatch thread never blocks,
        // since it is the thread that runs the layout; other threads wait on this object until
        // doLayoutView or stopRepaintThread calls notifyAll.
        if(componentsForLayout>0 || nowLayouting || updateRequests.size()>0){
            synchronized(this) {
                if(!nowLayouting) {
                    needUpdate();
                }
                if(paintThreadRunning && Thread.currentThread() != ((AbstractApp)render.getFrameInfo().getBrowserView().getBrowserApp()).getEventQueue().getEventDispatchThread()) {
                    try {
                        hasMonitors = true;
                        wait();
                    } catch(Throwable t){
                        t.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Adds a new repaint request for the specified retangle.
     * The operation is performed as soon as possible on the application event queue.
     *
     * @param clip
     *        the rectangle for repaint to be done.
     */
    public void needRepaint(Rectangle clip) {
        // The first clip is copied into repaintClip; later clips are merged into it by
        // BrowserUtils.computeUnion until run issues the repaint and clears repaintClipRectUsed.
        synchronized (repaintClipLock) {
            if(!repaintClipRectUsed) {
                repaintClip.setBounds(clip);
                repaintClipRectUsed = true;
            }
            else {
                BrowserUtils.computeUnion(clip.x,clip.y,clip.width,clip.height,repaintClip);
            }
            needRepaint = true;
        }
        if(PAINT_REQUEST_DEBUG){
            System.out.println("[render] repaint "+clip);
            Thread.dumpStack();
        }
        invokeLater();
    }

    /**
     * A float is removed from floatElements, or, if it was not there because addNode registered it
     * as non-static, from the document's non-statics. A non-float with position type other than 0
     * is removed from the non-statics.
     */
    public void removeNode (Node node) {
        if(node == null) {
            return;
        }
        Node firstChild = node.getFirstChild();

        if(node instanceof HTMLRenderingElement) {
            if( ((HTMLRenderingElement)node).isFloat()) {
                if(!floatElements.removeElement(node)) {
                    ((HTMLDocumentImpl)render.getFrameInfo().getDocument()).removeNonStatic(node);
                }
            } else {
                if(((HTMLRenderingElement)node).getPositionType() != 0) {
                    ((HTMLDocumentImpl)render.getFrameInfo().getDocument()).removeNonStatic(node);
                }
            }
        }
    }

    /**
     * Every added node counts toward the refresh timer, whatever its type.
     */
    public void addNode (Node node) {
        componentsForLayout++;
        lastAddition = System.currentTimeMillis();

        if(node instanceof HTMLRenderingElement) {
            // A float inside an ancestor whose position type is not 0 goes into the document's
            // non-statics when its own position type is 0, so it is painted with that layer. Other
            // floats are kept in floatElements for paintFloatElements.
            if( ((HTMLRenderingElement)node).isFloat()) {
                // check if a parent is non-static
                Node parent = node.getParentNode();
                boolean rightPlace = false;
                while(parent!=null && parent instanceof HTMLRenderingElement) {
                    if(((HTMLRenderingElement)parent).getPositionType() != 0) {
                        rightPlace = true;
                        break;
                    }
                    parent = parent.getParentNode();
                }

                if(rightPlace) {
                    if(((HTMLRenderingElement)node).getPositionType() == 0) {
                        ((HTMLDocumentImpl)render.getFrameInfo().getDocument()).addNonStatic(node);
                    }
                } else {
                    floatElements.addElement(node);
                }
            }
        }
    }

    /**
     * Images are only queued here; run lays out their table cells through doLayoutImages.
     */
    public void updateImage(Node image) {
        synchronized(imageRequests) {
            imageRequests.addElement(image);
        }
        invokeLater();
    }

    /*
     * Tells whether a layout is still expected after the parser has finished.
    */
    public boolean isLayoutAwaited() {
        // Answers true until the parser-finished layout has happened. After that it answers true
        // only while a layout is running, requests are queued or components were added since the
        // last request.
        boolean identify = true;
        if(layoutedAfterParserFinish) {
            identify = !(!nowUpdating && updateRequests.size()==0 && componentsForLayout == 0);
        }
        return identify;
    }

    public PComponent getRenderViewContainer() {
        return this;
    }

    /**
     * Sets opaqueness directly from the flag, unless the browser.render.opaque.ignore property is
     * true, in which case it only logs the value.
     */
    public void setSmallClip(boolean isSmallClip) {
        if (Boolean.getBoolean("browser.render.opaque.ignore")) {
            System.out.println("ignore SmallClip=" + isSmallClip);
        }
        else {
            setOpaque(isSmallClip);
        }
    }

    /**
     * Sets the bounds for this view and the HTML layer. If the upper left point
     * of the view changes, the document is notified that the view was scrolled.
     */
    public void setBounds(int x, int y, int width, int height) {
        // The old position is saved before super.setBounds overwrites it. A change of origin is
        // reported as a scroll delta; for example moving from y 0 to y -40 calls viewScrolled(0,
        // -40). The HTML layer always gets the same bounds.
        boolean p = false;
        if(super._bounds.x != x || super._bounds.y != y) {
            p = true;
        }
        int oldX = super._bounds.x;
        int oldY = super._bounds.y;
        super.setBounds(x, y, width, height);
        htmlLayer.setBounds(x, y, width, height);
        if(p) {
            ((HTMLDocumentImpl)render.getFrameInfo().getDocument()).viewScrolled(x - oldX, y - oldY);
        }
    }

    /**
     * Layout image scalled to fit the screen.
     * The first image child of the body is sized to the client area of the render container.
     */
    private void layoutScalledImage() {
        // Only the first image that is a direct child of the body is scaled. Fit mode makes
        // doLayoutView skip the scrollbar reservation, the second pass and the resize, so the view
        // keeps the client-area bounds set here. The image is then forced to the client size.
        // Without such a child nothing happens and the queued request stays.
        NodeImpl html_body = (HTMLBodyElementImpl)frameBody;
        Dimension scrSiz = ((PScrollPane)render.getRenderContainer()).getSize();

        Insets pin = ((PScrollPane)render.getRenderContainer()).getInsets();
        scrSiz.width -= (pin.left + pin.right);
        scrSiz.height -= (pin.top + pin.bottom);

        Node cGo = html_body.getFirstChild();
        while(cGo!=null){
            if(cGo instanceof HTMLImageElementImpl) {
                layoutFitMode = true;
                render.getRenderView().setBounds(0, 0, scrSiz.width, scrSiz.height);
                doLayoutView();
                ((HTMLImageElementImpl)cGo).setElementSize(scrSiz.width, scrSiz.height);
                render.repaintNode(cGo);
                return;
            }
            cGo = cGo.getNextSibling();
        }
    }

    /**
     * Leaving fit mode clears the flag before the full layout request, so that layout resizes the
     * view to the content again.
     */
    public void scaleImage(boolean fit) {
        if(fit) {
             layoutScalledImage();
        } else {
            layoutFitMode = false;
            needUpdate();
        }
    }

    //-----------------  KEYLISTENER IFACE : ---------------------------

    public void keyTyped(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
        // Key codes 33 and 34 fire nothing. The event goes to the marked node if it is a rendering
        // element, otherwise to the body; the event identifier is passed as given.
        if(e.getKeyCode() == 33 ||
           e.getKeyCode() == 34) {
            return;
        }
        HTMLRenderingElementImpl activeNode;
        if(HTMLFocusManager.oldMarkedNode != null &&
           HTMLFocusManager.oldMarkedNode instanceof HTMLRenderingElementImpl) {
               activeNode = HTMLFocusManager.oldMarkedNode;
        } else {
                activeNode = (HTMLRenderingElementImpl)render.getBody();
        }
        ((HTMLDocumentImpl)getWindow().getDocument()).fireKeyEvent(15873678, e, activeNode);
    }

    public void keyPressed(KeyEvent e) {
        int keyCode = e.getKeyCode();
        int keyModifiers = ((InputEvent)e).getModifiers();
        // The document sees every key press first. Script key events are fired only when
        // JavaScript is enabled and the key is not 33 or 34.
        HTMLDocumentImpl doc = (HTMLDocumentImpl)getWindow().getDocument();
        doc.keyPressed(e);
        if(keyCode != 33 && keyCode != 34 &&
           AdvancedPanel.isJavaScriptEnabled(getWindow().getViewContext())) {
          HTMLRenderingElementImpl activeNode;
          if(HTMLFocusManager.oldMarkedNode != null &&
             HTMLFocusManager.oldMarkedNode instanceof HTMLRenderingElementImpl) {
                 activeNode = HTMLFocusManager.oldMarkedNode;
          } else {
                  activeNode = (HTMLRenderingElementImpl)render.getBody();
          }
          doc.fireKeyEvent(14428621, e, activeNode);
          doc.fireKeyEvent(19376269, e, activeNode);
        }
        // The hot key at index 6 clicks the centre of the marked node. For example left 10, width
        // 50, top 100 and height 20 give the point (35, 110).
        if(keyCode == HTMLFocusManager.hotKey[6].getKeyCode()) {
            if(HTMLFocusManager.oldMarkedNode instanceof HTMLRenderingElementImpl) {
                HTMLRenderingElementImpl ren = HTMLFocusManager.oldMarkedNode;

                // click in the middle of the marked element
                JSEvent event = new JSEvent("onclick", 10859598);
                event.setPoint(ren.getElementLeft() + ren.getElementWidth()/2, ren.getElementTop() + ren.getElementHeight()/2);
                ren.executeEvent(event);
            }
        }
        // Key scrolling is done here only when the shared focus manager is not an
        // HTMLFocusManager.
        if(!(FocusManager.getShared() instanceof HTMLFocusManager)) {
            doKeyScroll(keyCode, keyModifiers);
        }
    }

    public boolean canScrollUp() {
        if(render.getVerticalAdjustableValue() > ((PScrollPane)render.getRenderContainer()).getScrollBar(1).getMinimum()) {
            return true;
        }
        return false;
    }

    /**
     * Scrolling down is possible while the value is below the maximum minus the visible clip
     * height. For example with a maximum of 1000 and a 300-pixel clip, values up to 699 can scroll
     * further.
     */
    public boolean canScrollDown() {
        if(render.getVerticalAdjustableValue() < (((PScrollPane)render.getRenderContainer()).getScrollBar(1).getMaximum() - render.getRenderClip().getHeight())) {
            return true;
        }
        return false;
    }

    /**
     * Each of the hot keys at indexes 0 to 3 scrolls 10 pixels, up, left, down or right in that
     * order, and only when key code and modifiers both match exactly and the axis can scroll.
     */
    public void doKeyScroll(int keyCode, int keyModifiers) {
        WindowImpl win = render.getFrameInfo();
        if(win == null) {
            return;
        }
        if(keyCode == HTMLFocusManager.hotKey[0].getKeyCode() &&
           keyModifiers == HTMLFocusManager.hotKey[0].getModifier()) {
            if(render.isVerticalScrollable()) {
                win.scrollBy(0, -1*10);
            }
        }
        else if(keyCode == HTMLFocusManager.hotKey[2].getKeyCode() &&
                keyModifiers == HTMLFocusManager.hotKey[2].getModifier()) {
            if(render.isVerticalScrollable()) {
                win.scrollBy(0, 1*10);
            }
        }
        else if(keyCode == HTMLFocusManager.hotKey[1].getKeyCode() &&
                keyModifiers == HTMLFocusManager.hotKey[1].getModifier()) {
            if(render.isHorizontalScrollable()) {
                win.scrollBy(-1*10, 0);
            }
        }
        else if(keyCode == HTMLFocusManager.hotKey[3].getKeyCode() &&
                keyModifiers == HTMLFocusManager.hotKey[3].getModifier()) {
            if(render.isHorizontalScrollable()) {
                win.scrollBy(1*10, 0);
            }
        }

    }

    /**
     * The visible area is the viewport size placed at the negated view origin. With a 300-pixel
     * viewport and the view at y -100, rows 100 to 399 are visible. An element above is revealed
     * by exactly the gap, and the horizontal fix follows. An element below scrolls down only 20
     * pixels, skips the horizontal fix and returns the marked node. For example an element at y
     * 420 of height 30 is 50 pixels past the bottom but moves up only 20. Every other path returns
     * null.
     */
    public HTMLRenderingElement scrollToNewMarkPosition(HTMLRenderingElement ren) {
        if(ren!=null) {
            Rectangle repElemRect = PoolManager.getRectangle();
            ren.getElementBounds(repElemRect);
            Rectangle curRect = PoolManager.getRectangle();
            ((PComponent)((PScrollPane)render.getRenderContainer()).getViewport()).getBounds(curRect);
            Rectangle bodyBounds = PoolManager.getRectangle();
            getRenderViewContainer().getBounds(bodyBounds);
            curRect.x = - bodyBounds.x;
            curRect.y = - bodyBounds.y;
            PoolManager.recycleRectangle(bodyBounds);

            if(repElemRect.y < curRect.y) {
                int delta = curRect.y - repElemRect.y;
                render.setVerticalAdjustableValue(render.getVerticalAdjustableValue() - delta);
            } else if (repElemRect.y + repElemRect.height > curRect.y + curRect.height) {
                int delta = repElemRect.y + repElemRect.height - (curRect.y + curRect.height);
                if(HTMLFocusManager.FOCUS_DEBUG) System.out.println("selection too far "+delta+" so scroll small amount");
                int offset = 20;
                HTMLRenderingElementImpl lastMark = HTMLFocusManager.oldMarkedNode;
                render.setVerticalAdjustableValue(render.getVerticalAdjustableValue() + offset);
                    PoolManager.recycleRectangle(curRect);
                    PoolManager.recycleRectangle(repElemRect);
                return lastMark;
            }
            if(repElemRect.x < curRect.x) {
                    int delta = curRect.x - repElemRect.x;
                    render.setHorizontalAdjustableValue(render.getHorizontalAdjustableValue() - delta);
            } else if(repElemRect.x + repElemRect.width > curRect.x + curRect.width) {
                    int delta = repElemRect.x + repElemRect.width - (curRect.x + curRect.width);
                    render.setHorizontalAdjustableValue(render.getHorizontalAdjustableValue() + delta);
            }

            PoolManager.recycleRectangle(curRect);
            PoolManager.recycleRectangle(repElemRect);
        }
        return null;
    }

    /**
     * break cache for table layouting
     */
    public void resetAllMinMaxWidth() {
        // Resets the table min and max width caches of the whole body tree before a full layout.
        resetAllMinMaxWidth2(frameBody);
    }

    /**
     * Recurses depth-first over the descendants only, so the node passed in is not itself reset
     * even if it is a table or cell.
     */
    private void resetAllMinMaxWidth2(Node node) {
        if(node==null) {
            return;
        }
        Node child = node.getFirstChild();
        while(child!=null) {
            if(child instanceof HTMLTableElementImpl) {
                ((HTMLTableElementImpl)child).resetMinMaxWidth();
            }
            else if(child instanceof HTMLTableCellElementImpl) {
               ((HTMLTableCellElementImpl)child).resetMinMaxWidth();
            }
            resetAllMinMaxWidth2(child);
            child = child.getNextSibling();
        }
    }


    private void paintFocusBorder() {
    }

    public void focusGained(FocusEvent e) {}

    public void focusLost(FocusEvent e) {}

    /**
     * The view always accepts focus, which fits its key handling and its focus-traversable setup
     * in the constructor.
     */
    public boolean canReceiveFocus() {
        return true;
    }

    public boolean isFocusTraversable() {
        return true;
    }

    public void setFrameBackground(Color color) {
        frameBackground = color;
    }

    public Color getFrameBackground() {
        return frameBackground;
    }

    /**
     * Both lookups go through render and return null after destroyed, which invokeLater relies on
     * to stop posting.
     */
    private WindowImpl getWindow () {
        return (render != null) ? render.getFrameInfo() : null;
    }

    private BrowserViewImpl getBrowserView () {
        return (render != null && render.getFrameInfo() != null) ? render.getFrameInfo().getBrowserView() : null;
    }

    /**
     * Posts this Runnable for an asynchronous run. Several posts before a run are harmless, since
     * each run checks the queues again and does nothing when they are empty.
     */
    private void invokeLater() {
        BrowserViewImpl view = getBrowserView();
        if (view == null) {
            return;
        }
        AbstractApp app = view.getApplication();
        if (app != null) {
            PGUIUtilities.invokeLater(this, app.getEventQueue());
        }
    }

    /**
     * Blocks the caller until run has executed on the event queue; an interruption is only
     * printed.
     */
    private void invokeAndWait() {
        AbstractApp app = getBrowserView().getApplication();
        try {
            PGUIUtilities.invokeAndWait(this, app.getEventQueue());
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public HTMLRenderingElementImpl getFrameBody() {
        return frameBody;
    }

    public Render getRender() {
        return render;
    }

    /**
     * Returns the internal vector itself, not a copy, so callers see later additions; it is null
     * after destroyed.
     */
    public Vector getFloatElements() {
        return floatElements;
    }
}
