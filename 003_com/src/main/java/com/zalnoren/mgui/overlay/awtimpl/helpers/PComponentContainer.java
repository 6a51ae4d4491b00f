/*
 * Embeds an AWT component in the PGUI component tree. The component sits inside its own
 * null-layout AWT Panel, which is placed directly on the environment's AWT container and kept
 * aligned with this PPanel's visible screen area. reshapeClient moves the panel on setBounds, on
 * moves of ancestors and, after a timer delay, on AWT container resizes. Visibility follows
 * hierarchy and setVisible changes through setVisibleAWT. RepaintManager reports obscuring
 * components to obscured(), and doObscure then asks PNativeHWNDRgn to clip the panel's native
 * window around those areas, using a handle resolved once in the constructor.
 */
package com.zalnoren.mgui.overlay.awtimpl.helpers;

import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.RepaintManager;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.HierarchyEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.overlay.awtimpl.EnvImpl;
import com.zalnoren.mgui.overlay.awtimpl.EnvImpl2;
import com.zalnoren.mgui.overlay.awtimpl.EnvImplFullScreen;
import com.zalnoren.mgui.utils.Hashtable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is a container for component, it is a bridge
 * between PGUI and AWT component (forms/componens).
 *
 */
public class PComponentContainer extends PPanel
  implements ComponentListener, ActionListener {

  /**
   * Read once from the system property mgui.awtcontainer.debug; it enables logging and paints this
   * panel green when unclipped and red when clip regions apply.
   */
  static public boolean DEBUG = Boolean.getBoolean("mgui.awtcontainer.debug");

  protected java.awt.Panel awtComponent;
  protected java.awt.Component client;
  protected java.awt.Container container;
  protected int width;
  protected int height;
  protected Timer timer;
  
  /**
   * Maps each obscuring PComponent to its obscured area in screen coordinates; it is keyed by
   * source, so a repeated report from one component replaces the earlier one.
   */
  protected Hashtable obscured = new Hashtable();
  /**
   * Both caches start at -1 so the first reshapeClient call always applies bounds; actionPerformed
   * resets them the same way.
   */
  protected Rectangle lastVisible = Rectangle.getRectangle(-1, -1, -1, -1);
  protected Point lastScreenLocation = Point.getPoint(-1, -1);
  /**
   * Whether the AWT panel should be shown; setVisibleAWT only acts when this value changes.
   */
  protected boolean awt_vis = false;
  /**
   * Extra screen offsets added to the panel position; they are nonzero only when the environment
   * is EnvImplFullScreen.
   */
  protected int fullOffX;
  protected int fullOffY;
  /**
   * Native handle of the AWT panel used for region calls; it stays 0 when neither lookup finds it.
   */
  protected long awtHWND = 0;

  /**
   * Constructs an instance of this class.
   *
   * @param comp the component
   * @param width - width
   * @param height - height
   */
  public PComponentContainer(Component comp, int width, int height) {
    if (comp == null)
      throw new NullPointerException("Component cannot be null!");

    this.client = comp;
    this.width = width;
    this.height = height;
    fullOffX = 0;
    fullOffY = 0;

    awtComponent = new java.awt.Panel();
    awtComponent.setLayout(null);
    awtComponent.add(comp);
    // The client sits at the panel origin at full size; reshapeClient later shifts it so the panel
    // shows only the visible slice.
    comp.setBounds(0, 0, width, height);
    comp.validate();

    // Each supported environment type yields the AWT container differently; any other type is
    // rejected, since the panel cannot be placed without one.
    Env env = Env.getShared();
    if (env instanceof EnvImpl)
      container = ((EnvImpl)env).getFrame();
    else if (env instanceof EnvImplFullScreen){
      EnvImplFullScreen iime = ((EnvImplFullScreen)env);
      container = iime.getAwtContainer();
      fullOffX = iime.getFullOffX();
      fullOffY = iime.getFullOffY();
    }else if (env instanceof EnvImpl2)
      container = ((EnvImpl2)env).getAwtContainer(null);
    else
      throw new RuntimeException("Fail to get AWT Frame for current EnvImpl: " + env);

    // Index 0 puts the panel first in the container's child order, which AWT paints on top of
    // later children. Registering as listener makes container resizes reach componentResized.
    container.add(awtComponent, 0);
    container.addComponentListener(this);

    awtComponent.validate();

    // Clearing both AVOID flags lets events reach processHierarchyEvent and
    // processHierarchyBoundsEvent, which drive visibility and repositioning; dispose sets them
    // back.
    setFlag(AVOID_HIERARCHY_EVENTS, false);
    setFlag(AVOID_HIERARCHY_BOUNDS_EVENTS, false);
    awt_vis = false;

    if (DEBUG) {
      setOpaque(true);
      setBackground(Color.green);
    }
    
    // The reflective lookup is tried first; findAWTHandle is only a fallback when it yields 0.
    awtHWND = PNativeHWNDRgn.getAWTHandle(awtComponent);
    if (awtHWND == 0) {
      if (DEBUG)
        PGUIUtilities.log(4,
                          getName() + " Can not direct get AWT HWND try find");
      awtHWND = PNativeHWNDRgn.findAWTHandle(awtComponent);
    }

    if (DEBUG)
      PGUIUtilities.log(4,
                        getName() + " AWT HWND: 0x" + Long.toHexString(awtHWND));
  }

  /**
   * Applies the wanted AWT visibility. It returns early when disposed, when the value is
   * unchanged, or when asked to show while this component's own visible flag is false, so the
   * panel is not shown for a hidden PPanel. With no obscurers the clip region is cleared and the
   * panel shown; otherwise doObscure decides.
   */
  protected void setVisibleAWT(boolean vis) {
    if (isDisposed()) return;
    
    if (awt_vis == vis) return;
    
    if (!visible && vis) return;
    
    if (DEBUG)
      PGUIUtilities.log(4,
                        getName() + " change AWT visability" +
                        " awt_vis: " + awt_vis +
                        " obscured.size(): " + obscured.size());
    awt_vis = vis;
    
    if (awt_vis && obscured.size() == 0 ) {
      if (DEBUG)
        setBackground(Color.green);
      
      PNativeHWNDRgn.clearWindowRegion(awtHWND);
      awtComponent.setVisible(true);
    } else
      doObscure();
  }

  /**
   * Records the screen area of the given component that obscures this one;
   * a <code>null</code> rectangle removes the component's record.
   * @param src the obscuring component
   * @param obs the obscured area or <code>null</code>
   */
  public void obscured(PComponent src, Rectangle obs) {
    if (DEBUG)
      PGUIUtilities.log(4,
                        getName() + " notify obscure rect: " + obs + " comp: " + src);
    
    // A null rectangle means the source no longer covers this component.
    if (obs != null)
      obscured.put(src, obs);
    else
      obscured.remove(src);

    // Unlike setVisibleAWT there is no change check here, so every report either clears the clip
    // or re-applies it.
    if (awt_vis && obscured.size() == 0) {
      if (DEBUG)
        setBackground(Color.green);
      
      PNativeHWNDRgn.clearWindowRegion(awtHWND);
      awtComponent.setVisible(true);
    } else
      doObscure();
  }
  
  /**
   * Builds the clip region list: first this component's own area at (0,0), then each obscured
   * rectangle moved from screen to local coordinates by subtracting this component's screen
   * location. Example: location (100,200) and obscured (150,220,40,30) give (50,20,40,30). The
   * list goes to the native call in RGN_XOR mode; if that call fails, including when the library
   * is absent, the panel is hidden rather than shown unclipped.
   */
  protected void doObscure() {
    if (DEBUG)
      setBackground(Color.red);

    if (awt_vis) {
      Vector rgns = new Vector();
      
      Point pPoint = getLocationOnScreen();

      Rectangle rt = getBounds();
      rt.x = 0;
      rt.y = 0;
      
      rgns.addElement(rt);
      
      // Locked because obscured is enumerated here while reports may update it.
      synchronized (obscured) {
        Enumeration en = obscured.elements();
        while (en.hasMoreElements()) {
          Rectangle obs = (Rectangle)en.nextElement();
          Rectangle hr = Rectangle.getRectangle(obs.x - pPoint.x, obs.y - pPoint.y, obs.width, obs.height);
          rgns.addElement(hr);
        }
      }
      
      if (PNativeHWNDRgn.setWindowRegion(awtHWND, rgns, PNativeHWNDRgn.RGN_XOR))
        awtComponent.setVisible(true);
      else
        awtComponent.setVisible(false);

      // Every rectangle in the list, including the bounds copy, goes back to the pool once the
      // native call has consumed it.
      for (int i = 0; i < rgns.size(); i++)
        Rectangle.recycle((Rectangle)rgns.elementAt(i));

      Point.recycle(pPoint);
    } else
      awtComponent.setVisible(false);
  }

  /**
   * The PGUI visibility is set first because setVisibleAWT reads the visible flag.
   */
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    
    setVisibleAWT(visible);
  }

  public void addNotify() {
    super.addNotify();
    
    // add for notification
    RepaintManager.getShared().addNotifyObscured(this);
  }
  
  /**
   * Unregistering comes first so no further obscure reports arrive; clearing afterwards drops
   * stale rectangles that would otherwise clip the panel when it is added again.
   */
  public void removeNotify() {
    
    RepaintManager.getShared().removeNotifyObscured(this);
    
    super.removeNotify();
    
    obscured.clear();
  }

  /**
   * @return the component.
   */
  public Component getClient() {
    return client;
  }

  /**
   * @return awt container used to layout.
   */
  public Panel getClientContainer() {
    return awtComponent;
  }

  public Container getClientAWTContainer() {
    return container;
  }

  /**
   * Determine the minimum size.
   * @return minimum Dimension
   */
  public Dimension getMinimumSize() {
    return Dimension.getDimension(width, height);
  }

  /**
   * Determine the preferred size.
   * @return preferred Dimension
   */
  public Dimension getPreferredSize() {
    return Dimension.getDimension(width, height);
  }

  public void dispose() {
    if (DEBUG)
      PGUIUtilities.log(4,
                        getName() + " disposing...");

    // Repeated dispose calls return here, after the debug log.
    if (isDisposed()) return;

    Timer t = timer;
    timer = null;
    if (t != null)
      t.stop();

    // remove the client component
    if (awtComponent != null)
      awtComponent.remove(client);

    // remove the awt container
    if (container != null) {
      container.remove(awtComponent);
      container.removeComponentListener(this);
    }

    obscured.clear();

    // Restoring the AVOID flags stops hierarchy events from driving a disposed container.
    setFlag(AVOID_HIERARCHY_EVENTS, true);
    setFlag(AVOID_HIERARCHY_BOUNDS_EVENTS, true);

    super.dispose();
  }

  /**
   * Makes notify invalid on delay.
   */
  public void componentResized(ComponentEvent ce) {
    if (DEBUG)
      PGUIUtilities.log(4,
                        getName() + " componentResized from AWT ce: " + ce);
    
    // Resizes are ignored until this component is notified. The timer is created once, with this
    // container handed to it, and restarted on each later resize.
    if (isNotified()) {
      if (timer == null)
        timer = new Timer(500, 500, false, this, Integer.MIN_VALUE);

      timer.restart();
    }
  }

  public void componentMoved(ComponentEvent ce) {
  }

  public void componentShown(ComponentEvent ce) {
  }

  public void componentHidden(ComponentEvent ce) {
  }

  // ActionListener implementation
  public void actionPerformed(ActionEvent e) {
    RepaintManager.getShared().proceedValidateRequests();
    // Resetting the caches to -1 forces reshapeClient to reapply the panel bounds even when the
    // visible rect and screen location match the cached values.
    lastVisible.x = lastVisible.y = lastVisible.width = lastVisible.height = -1;
    lastScreenLocation.x = lastScreenLocation.y = -1;
    reshapeClient();
  }

  protected void processHierarchyEvent(HierarchyEvent evt) {
    super.processHierarchyEvent(evt);
    
    if (DEBUG) {
      PGUIUtilities.log(4,
			HierarchyEvent.dumpHierarchyBoundsEvent(this, evt));
    }
    
    // With change flag bit 4, visibility follows whether the changed component is showing and,
    // when it is an AbstractWindow, not minimized.
    if ((evt.getChangeFlags() & 4L) != 0) {
      boolean minz = false;
      if (evt.getChanged() instanceof AbstractWindow)
        minz = ((AbstractWindow)evt.getChanged()).isMinimized();
      
      setVisibleAWT(evt.getChanged().isShowing() && !minz);
    }
    // With change flag bit 2, visibility follows whether the changed parent is showing; a null
    // parent leaves it untouched.
    if ((evt.getChangeFlags() & 2L) != 0) {
      PComponent p = evt.getChangedParent();
      
      if (DEBUG) {
        Rectangle ph = evt.getChangedParent() != null ?
                       evt.getChangedParent().getBounds() : null;
        PGUIUtilities.log(4,
	                  "HC: flags=[" + evt.getChangeFlags() + "]" +
                        "\n   > bounds:" + Rectangle.dumpRect(_bounds) +
                        "\n   > parent.ch:" + Rectangle.dumpRect(ph));
        Recycler.recycle(ph);
      }
      
      if (p != null)
        setVisibleAWT(p.isShowing());
    }
  }
  
  protected void processHierarchyBoundsEvent(HierarchyEvent evt) {
    super.processHierarchyBoundsEvent(evt);
    
    // Nothing to align while this component has no area.
    if (_bounds == null
        || _bounds.width == 0
        || _bounds.height == 0) return;
    
    if (DEBUG)
      PGUIUtilities.log(4,
			HierarchyEvent.dumpHierarchyBoundsEvent(this, evt));
    
    PComponent p = evt.getChanged();
    Rectangle ho = evt.getOldBounds();
    if (ho != null) {
      Rectangle h = p.getBounds();

      // Only a pure move of the changed component triggers a reshape. Example: old (0,0,200,100)
      // to (30,0,200,100) reshapes; to (30,0,250,100) does not.
      if ((h.x != ho.x || h.y != ho.y)
          && h.width == ho.width && h.height == ho.height)
        reshapeClient();
    }
  }

  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    reshapeClient();
  }

  /**
   * Reshapes AWT client container by factors as position and dimension
   * based on the main frame.
   */
  public void reshapeClient() {
    // Converts the origin of this component's visible part to screen coordinates and moves the
    // panel only when that rect or screen point differs from the cached ones. The panel goes to
    // the screen point plus container insets and full-screen offsets, sized to the visible part,
    // and the client is shifted by the negative visible origin. Example: visible rect
    // (10,5,100,50) gives a 100x50 panel with the client at (-10,-5), so client pixel (10,5) lands
    // at the panel corner.
    Rectangle r = getVisibleRect();
    Point pp = r.getLocation();
    PGUIUtilities.convertPointToScreen(pp, this);
    
    if (lastVisible.width != r.width || lastVisible.height != r.height
        || lastVisible.x != r.x || lastVisible.y != r.y
        || lastScreenLocation.x != pp.x || lastScreenLocation.y != pp.y) {
      Insets in = container.getInsets();
      awtComponent.setBounds(fullOffX + pp.x + in.left,
			     fullOffY + pp.y + in.top,
			     r.width, r.height);
      client.setLocation(-r.x, -r.y);
    }
    
    // The caches are copied from pp and r before both are recycled, since the values must outlive
    // the pooled objects.
    lastScreenLocation.x = pp.x;
    lastScreenLocation.y = pp.y;
    
    Point.recycle(pp);
    lastVisible.x = r.x;
    lastVisible.y = r.y;
    lastVisible.width = r.width;
    lastVisible.height = r.height;
    
    Rectangle.recycle(r);
  }

}
