package com.zalnoren.mgui.overlay.awtimpl.helpers;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.RepaintManager;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.overlay.awtimpl.EnvImpl;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * This class is a container for a applet, it is a bridge
 * between PGUI and AWT applet.
 */
public class PAppletContainer extends PPanel
  implements ComponentListener, ActionListener {

  protected Panel awtComponent;
  protected Applet applet;
  protected Frame frame;
  protected int width;
  protected int height;
  protected Timer timer;

  /**
   * Constructs an instance of this class.
   *
   * @param applet the applet
   * @param width - width
   * @param height - height
   */
  public PAppletContainer(Applet applet, int width, int height) {
    if (applet == null)
      throw new NullPointerException("Applet cannot be null!");

    this.applet = applet;
    this.width = width;
    this.height = height;

    awtComponent = new Panel();
    awtComponent.setLayout(null);
    awtComponent.add(applet);
    // The applet keeps its full width and height inside the null-layout panel; reshapeApplet later
    // sizes the panel to the visible part only.
    applet.reshape(0, 0, width, height);
    applet.validate();

    // This assumes the shared Env is an EnvImpl; any other Env makes this cast throw
    // ClassCastException.
    frame = ((EnvImpl)Env.getShared()).getFrame();
    frame.add(awtComponent);
    frame.addComponentListener(this);
  }

  /**
   * @return the applet.
   */
  public Applet getApplet() {
    return applet;
  }

  /**
   * @return awt container used to layout.
   */
  public Panel getAppletContainer() {
    return awtComponent;
  }

  public Frame getAppletFrame() {
    return frame;
  }

  /**
   * Sets the bounds and reshapes the AWT applet container.
   */
  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    reshapeApplet();
  }

  /**
   * Reshapes AWT applet container by factors as position and dimension
   * based on the main frame.
   */
  public void reshapeApplet() {
    // Places the panel at the screen position of the visible rectangle, shifted by the frame
    // insets. The applet moves by the opposite offset so that its visible part starts at the panel
    // origin. For example, a visible rectangle at (20,30) puts the applet at (-20,-30).
    Rectangle r = getVisibleRect();
    Point o = r.getLocation();
    Point pp = new Point(o);
    PGUIUtilities.convertPointToScreen(pp, this);
    Insets in = frame.getInsets();
    awtComponent.reshape(pp.x + in.left, pp.y + in.top, r.width, r.height);
    applet.setLocation(-o.x, -o.y);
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
    if (timer != null)
      timer.stop();

    timer = null;

    // remove the applet
    if (awtComponent != null)
      awtComponent.remove(applet);

    // remove the awt container
    if (frame != null) {
      frame.remove(awtComponent);
      // The listener is removed so that later frame resizes no longer reach this disposed
      // container.
      frame.removeComponentListener(this);
    }

    super.dispose();
  }

  /**
   * Makes notify invalid on delay.
   */
  public void componentResized(ComponentEvent ce) {
    // Only one timer is ever created; each further resize restarts it instead of reshaping at
    // once.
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
    // Pending validation runs first so that the visible rectangle reflects the new layout before
    // the reshape.
    RepaintManager.getShared().proceedValidateRequests();
    reshapeApplet();
  }
}
