package com.zalnoren.mgui.ui.impl;

import com.zalnoren.mgui.BoundaryModel;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PProgressBar;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.border.ColorBorder;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.ComponentUIImpl;
import com.zalnoren.mgui.ui.ProgressBarUI;

/**
 * A Base component implementation of
 * {@link com.zalnoren.mgui.ui.ProgressBarUI ProgressBarUI}.
 * 
 */
public class ProgressBarUIImpl extends ComponentUIImpl implements ProgressBarUI,
    PropertyChangeListener, ChangeListener {
        
  /** The progress bar used. */
  protected PProgressBar progressBar;
  
  /**
   * Mirrors the bar's indeterminate flag. It is read when painting and in stateChanged, and
   * updated by the "indeterminated" property event.
   */
  protected boolean indeterminated;
  protected Color selectedForeground;
  protected Color unselectedForeground;
  protected Color selectedBackground;
  
  protected BoundaryModel model;
  private int cachedPercent;
  private int cachedCellLength;
  
  /**
   * Animation step for the indeterminate pattern. It is incremented on every model change and used
   * modulo the cell thickness, so wrapping is harmless.
   */
  private short rotation = 0;
  
  /** Default progress bar width. */  
  public final static int PREFERRED_WIDTH = 50;
  /** Default progress bar height. */  
  public final static int PREFERRED_HEIGHT = 12;
  
  /**
   * Constructs new <code>ComponentUI</code> for <code>component</code>.
   * 
   * @param component the component for which to create the <code>ComponentUI</code>
   * @return a new <code>ComponentUI</code> created 
   */    
  public static ComponentUI createUI(PComponent component) {
    return new ProgressBarUIImpl();
  }
  
  /**
   * Installs this <code>ComponentUI</code> options and listeners on the
   * specified <code>component</code>
   * 
   * @param component the component on which to install
   */
  public void installUI(PComponent component) {
    super.installUI(component);
    // The field must be set before the next two calls, because both dereference progressBar.
    this.progressBar = (PProgressBar)component;
    
    installListeners(component);
    installDefaults(component);
  }

  /**
   * Reverses what {@link #installUI(PComponent) installUI} has done.
   * 
   * @param component the component on which to uninstall.
   * @see #installUI(PComponent)
   */
  public void uninstallUI(PComponent component) {
    super.uninstallUI(component);

    uninstallDefaults(component);
    uninstallListeners(component);
    
    // Cleared only after uninstallListeners, which still needs the reference to detach this
    // listener.
    this.progressBar = null;
  }  

  /**
   * Initializes {@link com.zalnoren.mgui.PProgressBar PProgressBar} defaults that needed. This 
   * method will also initialize default properties.
   * 
   * @param component the component for which the defaults should be installed
   */  
  protected void installDefaults(PComponent component) {
    indeterminated = progressBar.isIndeterminated();
    
    //Installs default colors and font if default properties should be
    //installed
    if(progressBar.isDefaultSetNeeded()) {
      progressBar.setFont(LookAndFeel.getLFFont("Defaults", "Font"));
      progressBar.setForeground(LookAndFeel.getLFColor("Defaults", "Foreground"));
      progressBar.setBackground(LookAndFeel.getLFColor("Defaults", "Background"));	  
    } else {
      // When defaults are skipped, the flag is re-armed so the next install applies them again.
      progressBar.setDefaultSetNeeded(true);
    }
    
    Color shadow = LookAndFeel.getLFColor("Defaults", "Shadow");
    Color lightHighlight = LookAndFeel.getLFColor("Defaults", "Light highlight");
    progressBar.setBorder(new ColorBorder(shadow, shadow, lightHighlight, lightHighlight));  

    selectedForeground = LookAndFeel.getLFColor("Defaults", "Selection foreground");
    unselectedForeground = LookAndFeel.getLFColor("Defaults", "Foreground");

    selectedBackground = LookAndFeel.getLFColor("Defaults", "Selection background");
    
    // Cached here and refreshed by the "cellLength" property event, so paint avoids querying the
    // bar each time.
    cachedCellLength = progressBar.getCellLength();      
    model = progressBar.getModel();
  }

  /**
   * Reverses what {@link #installDefaults(PComponent) installDefaults} has
   * done.
   * 
   * @param component the component for which the defaults should be
   *          uninstalled
   * @see #installDefaults(PComponent)
   */  
  protected void uninstallDefaults(PComponent component) {
    model = null;
  }
    
  /**
   * Registers all necessary listeners.
   * 
   * @param component the component on which to install the listeners to
   * @see #uninstallListeners(PComponent)
   */
  protected void installListeners(PComponent component) {
    progressBar.addChangeListener(this);
    progressBar.addPropertyChangeListener(this);
  }

  /**
   * Reverses what {@link #installListeners(PComponent) installListeners} has
   * done.
   * 
   * @param component the component from which to uninstall listeners from
   * @see #installListeners(PComponent)
   */
  protected void uninstallListeners(PComponent component) {
    progressBar.removeChangeListener(this);
    progressBar.removePropertyChangeListener(this);
  }
  
  /** 
   * Returns the number of pixels to display based on the PProgressBar's current 
   * percent complete.  Based on the PProgressBar's minimum and maximum values, its 
   * percent complete and the width or height of the display area, this 
   * method computes the number of pixels to display.
   */
  protected int getAmountFull(int width,int height) {
    // Indeterminate mode counts as 100%, so the pattern covers the whole bar. A zero min/max range
    // yields 0 and nothing is drawn. For example, a width of 80 at 25% gives 20 pixels.
    int amountFull = 0;

    int percent = indeterminated? 100: progressBar.getPercentComplete();
    if (indeterminated || progressBar.getMaximum() - progressBar.getMinimum() != 0) {
      amountFull = progressBar.isHorizontal()?
              width * percent / 100:
              height * percent / 100;    
    }

    return amountFull;
  }
  
  /**
   * Returns the preferred size of {@link com.zalnoren.mgui.PProgressBar PProgressBar}.
   * The method should be only be called for the UI delegate
   * {@link #installUI(PComponent) installed} on the specified
   * <code>component</code>.
   * 
   * @param component the component for which the preferred size should be
   *          computed
   * @return the preferred size for <code>ProgressBar</code>
   */
  public Dimension getPreferredSize(PComponent component) {
    Insets insets = component.getInsets();
    Dimension d = Dimension.getDimension(0,0);

    Font f = progressBar.getFont();
    
    if(progressBar.isHorizontal()) {
      d.width = PREFERRED_WIDTH;
  
      // Horizontal height is the font's ascent plus descent, with a floor of PREFERRED_HEIGHT.
      // Ascent 9 and descent 2 give 11, which is raised to 12, before insets are added.
      d.height = f != null? f.getAscent() + f.getDescent(): 0;
      d.height = (d.height < PREFERRED_HEIGHT)?PREFERRED_HEIGHT:d.height;
    } else {
      d.height = PREFERRED_WIDTH;

      String s = progressBar.getString();
      // A vertical bar is as wide as its string, or PREFERRED_HEIGHT when there is no font or
      // string.
      d.width = f != null && s != null?f.getStringWidth(s):PREFERRED_HEIGHT;
    }
    
    d.width += insets.left + insets.right;
    d.height += insets.top + insets.bottom;
    
    Recycler.recycle(insets);
    return d;    
  }

  /**
   * Renders the UI of this <code>ComponentUI</code> on the passed in
   * <code>g</code> graphics object.
   * <p>
   * Note: The method should be only be called for the UI delegate
   * {@link #installUI(PComponent) installed} on the specified
   * <code>component</code>.
   * 
   * @param g the graphics object onto which to render the UI
   * @param component the component for which to render the UI
   */
  public void paint(Graphics g, PComponent component) {
    Insets b = progressBar.getInsets(); // area for border
    int barRectWidth = progressBar.getWidth() - (b.left + b.right);
    int barRectHeight = progressBar.getHeight() - (b.top + b.bottom);
    
    //amount of progress to draw in pixel
    int amountFull = getAmountFull(barRectWidth, barRectHeight);
    
    if(amountFull > 0) {
      if(progressBar.isHorizontal()) {
        // In cell mode, only whole cells that fit inside the filled length are painted. A trailing
        // partial cell is drawn only when the fill reaches the bar's far edge. With a width of
        // 100, cells of 30 and a full bar, cells start at 0, 30 and 60, then a 10-pixel step at 90
        // ends the loop.
        if(cachedCellLength != 0 && !indeterminated) {
          int left = b.left, right = b.left + amountFull,
              _cellLen = Math.min(cachedCellLength,barRectWidth),
              _dLength = 0;
           
          while(left + _cellLen <= right) {
            paintTrack(g,progressBar,left,b.top,_cellLen,barRectHeight);
            // _dLength marks the shortened last step, so the loop stops after painting it.
            if(_dLength != 0)
              break;
            
            left += _cellLen;
            
            if(left < right && 
               right == b.left + barRectWidth &&
               left + _cellLen > right) {
              _cellLen = (right - left);
              _dLength = 1;
            }
          }    
        } else {
          paintTrack(g,progressBar,b.left,b.top,amountFull,barRectHeight);
        }
      } else {
        if(cachedCellLength != 0 && !indeterminated) {
          // Vertical bars fill from the bottom upward, so cells are stacked from the bottom edge
          // toward top.
          int top = b.top + barRectHeight - amountFull,
              bottom = b.top + barRectHeight,
              _cellLen = Math.min(cachedCellLength,barRectHeight),
              _dLength = 0;
           
          while(bottom - _cellLen >= top) {
            paintTrack(g,progressBar,b.left,bottom - _cellLen,barRectWidth,_cellLen);
            if(_dLength != 0)
              break;
            
            bottom -= _cellLen;
            
            if(bottom > top && 
               top == b.top && 
               bottom - _cellLen < top 
               ) {
              //reduce height to fill amountFull
              _cellLen = (bottom - top);
              //update loop state
              _dLength = 1;
            }
          }
        } else {
          paintTrack(g,progressBar,b.left,b.top + barRectHeight - amountFull,barRectWidth,amountFull);
        }
      }
    }

    if (progressBar.isStringPainted()) {
      paintString(g,b.left,b.top,barRectWidth,barRectHeight,amountFull);
    }

    Recycler.recycle(b);
  }
  
  /**
   * Paints given cell filled. In indeterminated mode a moving pattern of
   * squares is painted instead.
   */
  protected void paintTrack(Graphics g,PComponent component,int x,int y,int width,int height) {
    // This guard also keeps height and width non-zero for the modulo operations below.
    if (width < 1 || height < 1) {
      return;
    }
    
    g.setColor(selectedBackground);
    
    if (!indeterminated) {
      g.fillRect(x, y, width, height);
    }
    else { // Indeterminate
      // Length covered by the moving pattern
      int dot = width + height;
      
      Rectangle oldClip = g.getClipBounds();
      g.clipRect(x, y, width, height);
      
      switch(progressBar.getOrientation()) {
      case 0 :
        // Squares are half the thickness, repeat every thickness and shift by rotation. With a
        // height of 12 and a rotation of 17, the squares are 6x6 and offset by 5.
        int offsetRight = (int) rotation % height;
        
        int shortSideRight = height >> 1;
        for (int i=0; i<dot; i+=height) {
          g.fillRect(i-height+offsetRight, y            , shortSideRight, shortSideRight);
          g.fillRect(i-shortSideRight+offsetRight, y+shortSideRight, shortSideRight, shortSideRight);
        }
        g.setClip(oldClip);
      break;
      case 1 :
        int offsetUp = (int) rotation % width;
        
        int shortSideUp = width >> 1;
        for (int i=0; i<dot; i+=width) {
          g.fillRect(x,           i-width+offsetUp, shortSideUp, shortSideUp);
          g.fillRect(x+shortSideUp, i-shortSideUp+offsetUp,shortSideUp, shortSideUp);
        }
        g.setClip(oldClip);
      break;
      default :
        break;
      }
      
      // getClipBounds may return null when no clip is set, so only a real rectangle is recycled.
      if(oldClip != null) {
        Recycler.recycle(oldClip);
      }
    }
  }
  
  /**
   * Paints ProgressString onto <code>Graphics</code>
   * @param g
   * @param x
   * @param y
   * @param width
   * @param height
   * @param amountFull
   */
  protected void paintString(Graphics g, int x, int y, int width, int height, int amountFull) {
    String progressString = progressBar.getString();
    if (progressString == null || progressString.length() == 0) {
      return;
    }
    
    g.setFont(progressBar.getFont());
    Point char_origin = getStringLocation(g, progressString, x, y, width, height);
    // The string is drawn twice under complementary clips. The filled part uses the selected
    // foreground and the rest uses the unselected one, so the colour changes where the text
    // crosses the fill edge.
    Rectangle oldClip = g.getClipBounds();
     
    if(progressBar.isHorizontal()) {
      if(amountFull >= char_origin.x - x) {
        g.setColor(selectedForeground);

        g.clipRect(x, y, amountFull, height);
        g.drawString(progressString, char_origin.x, char_origin.y);
        g.setClip(oldClip);
      }
      g.setColor(unselectedForeground);

      g.clipRect(x + amountFull, y, width - amountFull, height);
    } else {
      // Vertical fill grows from the bottom. The unfilled upper area is drawn first, and only when
      // the fill lies below the text's baseline offset.
      if(amountFull < char_origin.y - y) {
        g.setColor(unselectedForeground);
        g.clipRect(x, y, width, height - amountFull);
        g.drawString(progressString, char_origin.x, char_origin.y);
        g.setClip(oldClip);
      }
      if(amountFull > 0) {
        g.setColor(selectedForeground);
        g.clipRect(x, y + height - amountFull, width, amountFull);
      }
    }
    g.drawString(progressString, char_origin.x, char_origin.y);
    g.setClip(oldClip);
    
    Recycler.recycle(oldClip);
    Recycler.recycle(char_origin);
  }  
  
  /**
   * Compute and return the location of the anchor point of the progress
   * string. This roughly centers the text in the available progress-bar.
   */
  protected Point getStringLocation(Graphics g, String progressString, int x, int y, int width, int height) {
    Font font = progressBar.getFont();

    int stringWidth = font.getStringWidth(progressString);
    int strHeight = font.getHeight();

    // Centres the text and returns its baseline point. A width of 100 and a string width of 40
    // give x+30. A height of 20, a font height of 12 and a descent of 3 give y+13.
    return Point.getPoint(x + Math.round(((width - stringWidth) >> 1)), y +
        (Math.round(((height + strHeight) >> 1) - font.getDescent())));
  }
  
  /*-------------------------------------------------
   * Listeners implementation
   -------------------------------------------------*/  
  /**
   * Updates current model state change and updates
   * progress bar value if needed 
   */
  public void stateChanged(ChangeEvent e) {
    if(indeterminated) {
      rotation++;
      progressBar.repaint();
    } else {
      // Repaints only when the integer percent, 100*value/(max-min), changes. With a range of 200,
      // values 100 and 101 both give 50, so the second triggers no repaint. A range of zero or
      // less gives 0.
      int progressAmplitude = progressBar.getMaximum() - progressBar.getMinimum();
      int lastCachedPercent = cachedPercent;
      int progressPercent = progressAmplitude > 0?
          100*progressBar.getValue()/progressAmplitude:0;
          
      if (progressPercent != lastCachedPercent) {
        cachedPercent = progressPercent;
        progressBar.repaint();
      }
    }
  }
  
  public void propertyChange(PropertyChangeEvent event) {
    String name = event.getPropertyName();

    if (name.equals("string") ||
        name.equals("stringPainted")) {
      progressBar.repaint();    
    } else if (name.equals("cellLength")) {
      // The new value's hashCode is taken as the cell length. For an Integer this equals its int
      // value.
      cachedCellLength = event.getNewValue().hashCode();
      progressBar.repaint();
    } else if (name.equals("indeterminated")) {
      // Only the flag is updated here, and it takes effect on later paint and stateChanged calls.
      indeterminated = ((Boolean)event.getNewValue()).booleanValue();
    }
  }
}
