package com.zalnoren.mgui;

import com.zalnoren.mgui.app.AppContainer;
import com.zalnoren.mgui.app.AppFrame;
import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.event.AutoEvent;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseProxyController;
import com.zalnoren.mgui.event.WindowEvent;
import com.zalnoren.mgui.event.WindowListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.layout.BorderLayout;
import com.zalnoren.mgui.menu.PPopupMenu;
import com.zalnoren.mgui.utils.DataHasher;
import com.zalnoren.mgui.utils.Hashtable;

import java.util.Vector;

/**
* Base class for windows that support the standard window operations
* (close, maximize, minimize, restore, resize) and a window icon.
* <br/><br/>
* By default, the window is not visible. To make the window visible, call {@link
* AbstractWindow#setVisible(boolean) setVisible(true)}.
* By default, the size of a window is 0 by 0 pixels. An appropriate size may
* be set by calling {@link PComponent#setSize(int, int) setSize(int, int)}
* or {@link #pack() pack}. The minimum height of the root pane is at least
* 13 pixels.
* <br/>
* A window-opened event is fired every time the window is shown.
* The {@link com.zalnoren.mgui.event.WindowListener WindowListener} interface
* defines callbacks for every type of window event.
* <br/><br/>
* <b>Note:</b> While a modal child window is visible, attempts to show or
* hide this window are ignored. A non-modal window can be made blocking
* using method {@link #setNonModalBlocking(boolean) setNonModalBlocking(true)}.
* @see PComponent
* @see AbstractTitlePane
*
* Property WINDOW_CLOSABLE:
* <br ><b>Name:</b>       windowClosable
* <br><b>Type:</b>       boolean
* <br><b>Default:</b>    {@link Boolean#TRUE Boolean.TRUE}
* <br><b>Read only:</b>  no
*
* Property WINDOW_MAXIMIZABLE:<br/>
* <b>Name:</b>       windowMaximizable<br/>
* <b>Type:</b>       boolean<br/>
* <b>Default:</b>    {@link Boolean#FALSE Boolean.FALSE}, unless automatic maximizing is enabled<br/>
* <b>Read only:</b>  no<br/>
*
* Property WINDOW_RESIZABLE:
* <br><b>Name:</b>       windowResizable
* <br><b>Type:</b>       boolean
* <br><b>Default:</b>    {@link Boolean#TRUE Boolean.TRUE}
* <br><b>Read only:</b>  no
*
* Property WINDOW_RESTORABLE:<br/>
* <b>Name:</b>       windowRestorable<br/>
* <b>Type:</b>       boolean<br/>
* <b>Default:</b>    {@link Boolean#TRUE Boolean.TRUE}<br/>
* <b>Read only:</b>  no<br/>
*
* Property WINDOW_MINIMIZABLE:
* <br><b>Name:</b>       windowMinimizable
* <br><b>Type:</b>       boolean
* <br><b>Default:</b>    {@link Boolean#TRUE Boolean.TRUE}
* <br><b>Read only:</b>  no
*
* Property WINDOW_TITLE :
* <br><b>Name:</b>       title
* <br><b>Type:</b>       String
* <br><b>Default:</b>    null
* <br><b>Read only:</b>  no
*
* Property WINDOW_MODAL :
* <br><b>Name:</b>       modal
* <br><b>Type:</b>       boolean
* <br><b>Default:</b>    {@link Boolean#FALSE Boolean.FALSE}
* <br><b>Read only:</b>  no
*
* Property WINDOW_ICON_IMAGE :
* <br><b>Name:</b>       iconImage
* <br><b>Type:</b>       Image
* <br><b>Default:</b>    the parent window's icon or the look and feel window logo
* <br><b>Read only:</b>  no
*/
public abstract class AbstractWindow extends PPanel implements RootPaneContainer, MouseProxyController  {
  
//
// Class members
//    

  protected PRootPane rootPane;
  
  protected AbstractWindow parentWindow;
  
  protected Vector childWindows;
  
  protected AbstractTitlePane titlePane;
  
  /**
   * <code>INVALID_TOP_BOUNDS</code> is a constant that is used to indicate that
   * an instance of AbstractWindow overlaps another component and
   * therefore hardware bit blitting optimization cannot be applied.
   * @see AbstractWindow#getTopComponentBounds()
   */
  public static final Rectangle[] INVALID_TOP_BOUNDS = new Rectangle[0];
  
  /**
   * Indicates that the window is selected. A shortcut for
   * <code>{@link AbstractWindow#isSelected()}</code>.
   */
  public static final String WINDOW_SELECTED = "windowSelected";
  
  /**
   * Shows whether the window is maximized, restored or minimized. The default value
   * of this property is <bold>RESTORED</bold>.
   */
  public static final String WINDOW_STATE = "windowState";
  
  /**
   * Indicates whether the window can be closed. The default value of this property is
   * <bold>true</bold>.
   */
  public static final String WINDOW_CLOSABLE = "windowClosable";
  
  /**
   * Indicates whether the window can be maximized. The default value of this property is
   * <bold>false</bold>, unless automatic maximizing is enabled.
   */
  public static final String WINDOW_MAXIMIZABLE = "windowMaximizable";
  
  /**
   * Indicates whether the window can be resized. The default value of this property is
   * <bold>true</bold>.
   */
  public static final String WINDOW_RESIZABLE = "windowResizable";
  
  /**
   * Indicates whether the window can be restored. The default value of this property is
   * <bold>true</bold>.
   */
  public static final String WINDOW_RESTORABLE = "windowRestorable";
  
  /**
   * Indicates whether the window can be minimized. The default value of this property is
   * <bold>true</bold>.
   */
  public static final String WINDOW_MINIMIZABLE = "windowMinimizable";
  
  /**
   * Notifies about changing the window's title. See <code>{@link AbstractWindow#getTitle()}</code>.
   */
  public static final String WINDOW_TITLE = "title";
  
  /**
   * Indicates whether the window is modal. The default value of this property is
   * <bold>false</bold>.
   */
  public static final String WINDOW_MODAL = "modal";
  
  /**
   * Notifies about changing the window's icon. See <code>{@link AbstractWindow#getIconImage()}</code>.
   */
  public static final String WINDOW_ICON_IMAGE = "iconImage";
  
  public static final int RESTORED = 0;
  
  public static final int MAXIMIZED = 1;
  
  public static final int MINIMIZED = 2;
  
  protected int windowState;
  
  protected int windowPreviousState;
  
  protected boolean closable = true;
  
  protected boolean maximizable;
  
  protected boolean resizable = true;
  
  protected boolean restorable = true;
  
  protected boolean minimizable = true;
  
  protected Rectangle restoredBounds;
  
  protected Point minimizedLocation;
  
  protected String title;
  
  protected boolean modal = false;
  
  protected Image iconImage;
  
  protected boolean selected = false;
  
  protected AbstractBorder maximizedBorder;
  
  protected AbstractBorder restoredBorder;
  
  protected AbstractBorder minimizedBorder;
  
  protected PLayeredPane parentPane;
  
  protected ResizePanel resizePanel;
  
  protected boolean resizing = false;
  
  protected int resizeType;
  
  // Preset constants
  
  public static final int RESIZE_PANEL_SIZE = 13;
  
  public static final boolean SLOW_DRAG = Boolean.getBoolean("mgui.window.slowdrag");
  
  public static final boolean WINDOW_DEBUG = Boolean.getBoolean("mgui.window.debug");
  
  public static final boolean PARENT_PANE_CLIP = Boolean.getBoolean("mgui.window.parentpaneclip");
    
  public static final boolean AUTO_MAXIMIZE = Boolean.valueOf(System.getProperty("mgui.window.automaximize")).booleanValue(); 

  // Drag fields
  Point winLoc;
  
  Point cursorLoc;
  
  Point locPoint = Point.getPoint(0, 0);
  
  Point dragLocPoint = Point.getPoint(0, 0);
  
  int xoff, yoff;
  
  protected boolean auto_maximize;
  
  protected boolean autoRequestFocus;
  
  protected boolean packingFullTitle = false; 

  protected EventQueue modalityQueue;
  
  protected PComponent eventParent;
  
  protected Image rootPaneBGImage;
  
  protected Image rootPaneBGImageInactive;
  
  protected Hashtable registeredKeys = new Hashtable(10);
  
  // Also treat AWT event dispatch threads as application dispatch threads
  static boolean mAWT = Boolean.getBoolean("mgui.mawt");
  
  /**
   * Indicates whether showing a non-modal window goes through the blocking
   * (modal) event processing. The default value is <b>false</b>.
   */
  public static final String WINDOW_NON_MODAL_BLOCKING = "nonModalBlocking";
  
  protected boolean nonModalBlocking = false;
  
  /**
   * Indicates whether showing a modal window blocks the calling event dispatch
   * thread until the window is hidden. The default value is <b>true</b>.
   */
  public static final String WINDOW_MODAL_BLOCKING = "modalBlocking";
  
  protected boolean modalBlocking = true;
  
//
// Constructors
//    
  
  public AbstractWindow(AbstractWindow parentWindow) {
    this(parentWindow, parentWindow == null ? null : parentWindow.getParentPane());
  }
  
  public AbstractWindow(AbstractWindow parentWindow, PLayeredPane parentPane) {
    this(parentWindow, parentPane, parentWindow);
  }

  public AbstractWindow(AbstractWindow parentWindow, PLayeredPane parentPane, 
                        PComponent eventParent) {
    super(new BorderLayout());

    // A given parent window always takes over as the event parent. The explicit event parent is
    // used only for windows without a parent.
    this.eventParent = parentWindow == null ? eventParent : parentWindow;
    this.parentWindow = parentWindow;
    this.parentPane = parentPane;
    
    autoRequestFocus = true;
    auto_maximize = AUTO_MAXIMIZE;  
    // With automatic maximizing, the window is maximizable by default.
    maximizable = auto_maximize;
    visible = false;
    childWindows = new Vector(3);
    
    setFlag(VALIDATE_ROOT, true);
    setOpaque(true);
    setRequestFocusEnabled(false);
    
    final boolean notDesktop = !(this instanceof Desktop);
    
    // Create the root pane
    PRootPane rootPane = createRootPane();
    setRootPane(rootPane);
    rootPane.setName("Window's root pane");
    // The window acts as mouse proxy controller for its own glass pane. canProxy always returns
    // true, so events on the glass pane are redirected to the window. Desktops keep their glass
    // pane hidden.
    rootPane.getGlassPane().addMouseProxyController(this);
    if (notDesktop) {
      rootPane.getGlassPane().setVisible(true);
    }
    
    if (parentWindow != null) {
      parentWindow.addChildWindow(this);
    }
    
    if (parentPane != null) {
      parentPane.add(this, getPreferredLayer(), 0);
    }
    setIconImage(parentWindow != null && parentWindow.getIconImage() != null 
                 ? parentWindow.getIconImage() : LookAndFeel.getLFImage("Window.Logo"));
                   
    
    windowState = RESTORED;
    windowPreviousState = RESTORED;
    
    this.rootPane.setFocusCycleRoot(true);
    this.rootPane.setRequestFocusEnabled(true);
    
    restoredBounds = Rectangle.getRectangle(0, 0, 0, 0);
    minimizedLocation = Point.getPoint(0, 0);

    if (notDesktop) {
      resizePanel = new ResizePanel();
      resizePanel.setRedirectInput(this);
      resizePanel.setVisible(isResizable());
      // The handle is placed on the palette layer of the root pane, above the content.
      rootPane.getLayeredPane().add(resizePanel, PComponent.PALETTE_LAYER, 0);
    }
    
    addTitlePane();

    // Called last, so look-and-feel images and colours apply to the root pane and resize panel
    // created above.
    updateUI();
  }

//
// Methods
//

  /**
   * Sets this component's bounds to the rectangle specified by the 
   * <code>x</code>, <code>y</code>, <code>width</code>, and <code>height</code> 
   * parameters.
   * 
   * @param x  the new <i> x</i>-coordinate of this component that specifies 
   *           the horizontal position of its top-left corner.
   * @param y  the new <i> y</i>-coordinate of this component that specifies 
   *           the vertical position of its top-left corner.
   * @param width  the new <code>width</code> of the component. 
   * @param height  the new <code>height</code> of the component.
   */
  public void setBounds(int x, int y, int width, int height) {
    // Do not allow to set windows bigger than parent pane size.
    boolean sizeChanged = width != _bounds.width || height != _bounds.height;
    // Clipping applies only when the size changes. A pure move never shrinks the window.
    if (PARENT_PANE_CLIP && sizeChanged && parentPane != null && !(this instanceof Desktop)) {
      width = width < parentPane._bounds.width ? width : parentPane._bounds.width;
      height = height < parentPane._bounds.height ? height : parentPane._bounds.height;
    }
    // Restored bounds are recorded only in the RESTORED state, so maximizing or minimizing does
    // not overwrite the bounds to return to.
    if (isRestored()) {
      setRestoredBounds(x, y, width, height);
    }
    super.setBounds(x, y, width, height);
    if (sizeChanged) {
      updateResizePanel();
    }
  }
  
//
// RootPaneContainer implementation
//
  
  /**
   * Updates the position and size of the panel that is responsible for resizing
   * of this window.
   */        
  protected void updateResizePanel() {
    if (resizePanel != null) {
      // The layout must be validated first, so the layered pane size is current. Example: a
      // 300x200 layered pane puts the handle at (287,187), 13x13.
      invalidate();
      validate();
      Rectangle bounds = getRootPane().getLayeredPane()._bounds;
      resizePanel.setBounds(bounds.width - RESIZE_PANEL_SIZE, bounds.height - RESIZE_PANEL_SIZE, 
                            RESIZE_PANEL_SIZE, RESIZE_PANEL_SIZE);
    }                        
  }
  
  public void updateUI() {
    super.updateUI();
    setOpaque(true);
    
    PComponent rootPane = getRootPane();
    if (rootPane != null && !(this instanceof Desktop)) {
      rootPaneBGImage = LookAndFeel.getLFImage("Window.PRootPane");
      rootPaneBGImageInactive = LookAndFeel.getLFImage("Window.PRootPane.Inactive");

      // The inactive background falls back to the active one. Without any image, a line border is
      // used instead.
      rootPaneBGImageInactive = rootPaneBGImageInactive == null ? rootPaneBGImage : rootPaneBGImageInactive;
      if (rootPaneBGImage == null) {
        rootPane.setBorder(new LineBorder(LookAndFeel.getLFColor("Defaults", "Dark shadow")));
      } else {
        rootPane.setBackgroundImage(isSelected() ? rootPaneBGImage : rootPaneBGImageInactive);
      }
      rootPane.setFitToBackgroundImage(false);
    }
    
    if (resizePanel != null) {
      resizePanel.setBackground(LookAndFeel.getLFColor("Defaults", "Background"));
    }
    
    if (!(this instanceof Desktop)) {
      // Window transparency taken from the mgui.window.alpha property
      int alpha = Integer.getInteger("mgui.window.alpha", -1).intValue();
      // Only values from 1 to 254 take effect. The default of -1, as well as 0 and 255, leave the
      // window untouched.
      if (alpha > 0 && alpha < 255) {
        setDoubleBuffered(true);
        setAlpha(alpha);
      }
    }
  }
  
  /**
   * Returns the contentpane of this window.
   *
   * @see com.zalnoren.mgui.PRootPane.getContentPane
   * @return root pane's content pane.
   */
  public PComponent getContentPane() {
    return rootPane.getContentPane();
  }
  
  /**
   * Returns the root pane for this window.
   *
   * @return this window's root pane.
   */
  public PRootPane getRootPane() {
    return rootPane;
  }
  
  /**
   * Replaces root pane of the window with the given one.
   *
   * @param rootPane the new root pane.
   */
  protected void setRootPane(PRootPane rootPane) {
    if (this.rootPane != null) {
      remove(this.rootPane);
    }
    this.rootPane = rootPane;
    if (this.rootPane != null) {
      add(this.rootPane, "Center");
      Dimension minSize = this.rootPane.getMinimumSize();
      // Keeps the root pane at least as tall as the resize handle. Example: a minimum height of 8
      // becomes 13.
      minSize.height = minSize.height > RESIZE_PANEL_SIZE ? minSize.height : RESIZE_PANEL_SIZE;
      this.rootPane.setMinimumSize(minSize);
      Recycler.recycle(minSize);
    }
  }
  
  protected PRootPane createRootPane() {
    return new PRootPane();
  }
 
//
// Public API
//  
  
  public AbstractWindow getParentWindow() {
    return parentWindow;
  }
  
  public void setParentWindow(AbstractWindow parentWindow) {
    // A null parent or the current parent changes nothing, but the pane check below still runs. A
    // visible window is hidden during the move and shown again afterwards.
    if (parentWindow != null && parentWindow != this.parentWindow) {
      boolean visible = isVisible();
      if (visible) {
        setVisible(false);
      }
      if (this.parentPane != null) {
        parentPane.deselectSelectedWindow(this);
        parentPane.remove(this);
      }
      if (this.parentWindow != null) {
        this.parentWindow.removeChildWindow(this);
      }
      
      this.parentWindow = parentWindow;
      this.parentWindow.addChildWindow(this);
      this.parentPane = this.parentWindow.getParentPane();
      if (this.parentPane != null) {
        this.parentPane.add(this, getPreferredLayer(), 0);
      }
      // The icon is always taken from the new parent, even when that icon is null.
      setIconImage(this.parentWindow.getIconImage());
      if (visible) {
        setVisible(true);
      }
    }
    checkParentPane(Env.getShared());
  }
  
  public PLayeredPane getParentPane() {
    return parentPane;
  }
  
  /**
   * Returns the title of the window.
   * @return The title of the window.
   */
  public String getTitle() {
    return title;
  }
  
  /**
   * Sets the title of the window.
   * @param title The title to set.
   */
  public void setTitle(String title) {
    if (this.title != title) {
      String oldTitle = this.title;
      this.title = title;
      firePropertyChange(WINDOW_TITLE, oldTitle, title);
    }
  }
  
  /**
   * Specifies whether this window will be modal. A modal window is one
   * which blocks input to another window or graphically blocks 
   * a parent window.
   * @return <code>true</code> if this window is modal; <code>false</code> otherwise.
   */
  public boolean isModal() {
    return modal;
  }
  
  /**
   * Sets modal property for the window.
   * @param modal The modal property
   */
  public void setModal(boolean modal) {
    if (this.modal != modal) {
      boolean oldModal = this.modal;
      this.modal = modal;
      firePropertyChange(WINDOW_MODAL, oldModal, modal);
    }
  }

  /**
   * Returns the images to display in the titlebar of the window.
   * @return The window's icon Image.
   */
  public Image getIconImage() {
    return iconImage;
  }

  /**
   * Sets the images to display in the title bar of the window.
   * @param iconImage The icon Image to set.
   */
  public void setIconImage(Image iconImage) {
    if (this.iconImage != iconImage) {
      Image oldIconImage = this.iconImage;
      // Observer registration follows the current icon, so the old image no longer reports to this
      // window.
      PGUIUtilities.removeObserver(this, oldIconImage);
      this.iconImage = iconImage;
      PGUIUtilities.addObserver(this, iconImage);
      firePropertyChange(WINDOW_ICON_IMAGE, oldIconImage, iconImage);
    }
  }

  /**
   * An auxiliary method used to obtain bounds of the image drawn at the top
   * of the specified component.
   * @param image an image which bounds are being to be obtained.
   * @return an instance of <code>Rectangle</code> that represents the bounds 
   * of the image or null if no image is drawn at the top of the component.
   */
  public Rectangle getImageBounds(Image image) {
    Rectangle bounds = null;
    if (image == iconImage) {
      if (titlePane != null) {
        bounds = titlePane.getIconImageBounds();
        if (bounds != null) {
          // Title pane coordinates are translated into this window's coordinates. Without a title
          // pane, the result is null.
          bounds.translate(titlePane.getX(), titlePane.getY());
        }
      }
    } else {
      bounds = super.getImageBounds(image);
    }
    return bounds;
  }

  public boolean isSelected() {
    // The flag alone is not enough: when attached to a pane, this window must also be that pane's
    // selected window.
    return selected && (parentPane == null ||
      parentPane.getSelectedWindow() == this);
  }
  
  protected void updateRootPane(boolean selected) {
    if (rootPane == null) {
      return;
    }
    if (rootPaneBGImage != null) {
      rootPane.setBackgroundImage(selected ? rootPaneBGImage : rootPaneBGImageInactive);
    }
  }
 
  /**
   * Selects or deselects the window. The selected window is the current active window
   * on the screen. When selecting a window that has a visible modal child, the child
   * is selected instead.
   * @param selected The flag to set.
   */  
  public void setSelected(boolean selected) {
    // A minimized window never changes its selection state.
    if (isMinimized()) {
      return;
    }
    
    if (isSelected() != selected && isVisible() && isShowing()) {
      
      // Selecting a window that has a visible modal child selects the deepest such child instead,
      // and this window stays unselected.
      AbstractWindow modalWindow = selected ? getVisibleModalChild() : null;
      if (modalWindow != null) {
        modalWindow.setSelected(true);
        return;
      }
      
      PRootPane rootPane = getRootPane();


      FocusManager focusManager = FocusManager.getShared();
      PComponent focusedComponent = focusManager.getFocusedComponent();
      this.selected = selected;
      if (parentPane != null) {
        if (selected) {
          parentPane.setSelectedWindow(this);
        } else {
          parentPane.deselectSelectedWindow(this);
        }
      }
      updateRootPane(this.selected);

      firePropertyChange(WINDOW_SELECTED, !selected, selected);
      processWindowEvent(new WindowEvent(this, selected ? WindowEvent.WINDOW_SELECTED : WindowEvent.WINDOW_DESELECTED));


      // When focus is outside this window, the current owner is remembered in its own root pane so
      // that it can get focus back when its window is reselected. This window then gets its
      // previous focus owner, or its content pane if there is none.
      if (autoRequestFocus) {
        if (focusedComponent != null && !isAncestorOf(focusedComponent)) {
          PRootPane frp = PGUIUtilities.getRootPane(focusedComponent, true);
          if (selected) {
            PComponent previousFocusOwner = rootPane.getPreviousFocusOwner();
            focusManager.focusComponent(previousFocusOwner != null ? 
             previousFocusOwner : getContentPane());            
            if (frp != null) {
              frp.setPreviousFocusOwner(focusedComponent);
            }
          } else if (frp == rootPane) {
            rootPane.setPreviousFocusOwner(focusedComponent);
          }
        }
        if (focusedComponent == null && selected) { // Try to set focus owner on current window
          PComponent previousFocusOwner = rootPane.getPreviousFocusOwner();
          focusManager.focusComponent(previousFocusOwner != null ? 
           previousFocusOwner : getContentPane());          
        }
      }
      repaint();      
    } else if (!isShowing() && selected) {
      AbstractWindow lastChild = getLastVisibleChildWindow();
      
      // Makes the last added child to have the focus
      // so it'll have a chance to ask for its previous focus owner later
      if (lastChild != null) {
        lastChild.setSelected(true);
      }
    }
  }
  
  /**
   * Adds a WindowListener to the window.
   * @param listener The listener to add.
   * @see WindowEvent
   */
  public void addWindowListener(WindowListener listener) {
    listenerList.add(windowListenerClass == null ? 
    (windowListenerClass = classForName("com.zalnoren.mgui.event.WindowListener")) : 
    windowListenerClass, listener);
  }
  
  /**
   * Removes a WindowListener from the window.
   * @param listener The listener to remove.
   * @see WindowEvent
   */
  public void removeWindowListener(WindowListener listener) {
    listenerList.remove(windowListenerClass == null ? 
    (windowListenerClass = classForName("com.zalnoren.mgui.event.WindowListener")) : 
    windowListenerClass, listener);
  }
  
  protected boolean fireWindowEvent(WindowEvent e) {
    Object[] listeners = listenerList.getListenerList();
    int id = e.getID();
    // The listener list holds (class, listener) pairs and is walked from the end. Entries
    // registered under other classes are skipped.
    for (int i= listeners.length - 2; i >= 0; i-= 2) { 
      if (listeners[i] == null || listeners[i] != (windowListenerClass == null ? 
          (windowListenerClass = classForName("com.zalnoren.mgui.event.WindowListener")) : 
          windowListenerClass)) {
        continue;
      }
      try {
        switch (id) {
          case 0:
            ((WindowListener)listeners[i + 1]).windowOpened(e);
            break;
          case 1:
            ((WindowListener)listeners[i + 1]).windowClosing(e);
            break;
          case 2:
            ((WindowListener)listeners[i + 1]).windowClosed(e);
            break;
          case 3:
            ((WindowListener)listeners[i + 1]).windowMaximized(e);
            break;
          case 4:
            ((WindowListener)listeners[i + 1]).windowMinimized(e);
            break;
          case 5:
            ((WindowListener)listeners[i + 1]).windowRestored(e);
            break;
          case 6:
            ((WindowListener)listeners[i + 1]).windowSelected(e);
            break;
          case 7:
            ((WindowListener)listeners[i + 1]).windowDeselected(e);
            break;
          default:
            // An unknown event id returns false at the first window listener. With no window
            // listeners, the method returns true.
            return false;
        }
      } 
      catch (Throwable t) {
        if (Env.DEBUG) {
          PGUIUtilities.log(1, "fireWindowEvent", t);
        }
      }
    }
    return true;
  }  
  
  /**
   * Returns whether the window is currently being packed with its full title.
   * @return <code>true</code> while {@link #pack(boolean) pack(true)} is running.
   */
  public boolean isPackingFullTitle() {
    return packingFullTitle;
  }
  
  /**
   * Causes this Window to be sized to fit the preferred size and layout of its subcomponents.
   * If automatic maximizing is enabled, the window is maximized instead.
   * The Window will be validated after the preferredSize is calculated.
   *
   */
  public void pack() {
    pack(false);
  }
  
  /**
   * Causes this Window to be sized to fit the preferred size and layout of its subcomponents.
   * If automatic maximizing is enabled, the window is maximized instead.
   * The Window will be validated after the preferredSize is calculated.
   *
   * @param packingFullTitle whether the full title should be taken into account while packing.
   */
  public void pack(final boolean packingFullTitle) {
    try {
      // The flag is true only for the duration of the call and is cleared in finally, even on
      // failure. With automatic maximizing the window is maximized instead of sized to its
      // preferred size.
      this.packingFullTitle = packingFullTitle;
      if (auto_maximize) {
        setMaximized();
      }
      invalidate();
      if (!auto_maximize) {
        Dimension size = getPreferredSize();
        setSize(size);
        Dimension.recycle(size);
      }
      validate();
    }
    finally {
      this.packingFullTitle = false;
    }
  }
  
  /**
   * Returns last added child window which is visible and painting.
   * @return last added child window which is visible and painting.
   */
  public AbstractWindow getLastVisibleChildWindow() {
    int size = childWindows.size();
    if (size > 0) {
      for(int i = size - 1; i >= 0; i--) {
        AbstractWindow win = (AbstractWindow)childWindows.elementAt(i);
        if (win.isVisible() && !win.isMinimized() && win.isPainting()) {
          return win;
        }
      }
    }
    return null;
  }
  
  /**
   * Returns first added child window which is visible and painting.
   * @return First added child window which is visible and painting.
   */
  public AbstractWindow getFirstVisibleChildWindow() {
    int size = childWindows.size();
    if (size > 0) {
      for (int i = 0; i < size; i++) {
        AbstractWindow win = (AbstractWindow) childWindows.elementAt(i);
        if (win.isVisible() && !win.isMinimized() && win.isPainting()) {
          return win;
        }
      }
    }
    return null;
  }
  
  protected void addChildWindow(AbstractWindow window) {
    if (window != null) {
      // Each window appears only once. Re-adding a window moves it to the end, where the "last
      // visible" searches find it first.
      PGUIUtilities.removeFromVector(childWindows, window);
      childWindows.addElement(window);
    }
  }

  protected void removeChildWindow(AbstractWindow window) {
    if (window != null) {
      childWindows.removeElement(window);
    }
  }
  
  /**
   * Disposes this window and its child windows and releases the resources
   * held by this window.
   */
  public void dispose() {
    if (isDisposed()) {
      return;
    }
    // Iterates over a copy, because each child's dispose removes it from `childWindows` through
    // removeChildWindow. Children are disposed newest first, and one failure does not stop the
    // rest.
    Vector childs = (Vector) childWindows.clone();
    for (int i = childs.size() - 1; i >= 0; i--) {
      try {
        ((AbstractWindow) childs.elementAt(i)).dispose();
      } catch (Throwable t) {
        //Ignore exception if dispose fails.
      }
    }
    // Children are already gone at this point, so no visible modal child remains to make this hide
    // a no-op. If a consumed closing event vetoes the hide, the window is hidden directly.
    setVisible(false);
    if (visible) {
      setSelected(false);
      setVisibleReal(false);
      if (modalityQueue != null) {
        modalityQueue.removeModal(this);
      }
    }
    modalityQueue = null;

    setIconImage(null);

    if (parentPane != null) {
      parentPane.remove(this);
    }
    if (parentWindow != null) {
      parentWindow.removeChildWindow(this);
    }
    // Clears focus bookkeeping and drops pooled points and rectangles. isDisposed makes any
    // repeated call return immediately.
    if (rootPane != null) {
      rootPane.setPreviousFocusOwner(null);
      rootPane.setCurrentFocusOwner(null);
      rootPane = null;
    }
    if (resizePanel != null) {
      resizePanel.setRedirectInput(null);
      resizePanel = null;
    }
    if (titlePane != null) {
      titlePane.uninstall(this);
      titlePane = null;
    }
    Point.recycle(minimizedLocation);
    minimizedLocation = null;

    Point.recycle(winLoc);
    winLoc = null;
    Point.recycle(cursorLoc);
    cursorLoc = null;
    Point.recycle(locPoint);
    locPoint = null;
    Point.recycle(dragLocPoint);
    dragLocPoint = null;
    Rectangle.recycle(restoredBounds);
    restoredBounds = null;
    super.dispose();
  }
  
  /**
   * Shows or hides this window depending on the value of parameter <code>b</code>.
   * @param b  if <code>true</code>, shows this window; 
   *      otherwise, hides this window.
   */
  public void setVisible(boolean b) {
    // While a visible modal child exists, both show and hide requests are silently dropped.
    if (getVisibleModalChild() != null) {
      return;
    }
    if (visible == b)
      return;
    // The closing event (id 1) is sent before any hide. A listener that consumes it vetoes this
    // hide; dispose() then hides the window directly.
    if (!b) {
      WindowEvent e = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
      processWindowEvent(e);      
      if (e.isConsumed()) {
        return;
      }
    }
    boolean updateParent = false;
    boolean fireEvents = true;
    Env env = Env.getShared();
    
    
    final boolean isModal = isModal();
    final boolean isBlocking = isModal ? isModalBlocking() : isNonModalBlocking();
    if (isModal || isBlocking) {
      if (b) {
        // The opened event is fired inside case 2 before any blocking starts, so the common event
        // at the end of the method must not fire it a second time.
        fireEvents = false;
        
        int action = 0; // 0 - use invokeAndWait
                        // 1 - use invokeLater
                        // 2 - show on the current dispatch thread
        boolean envEDT = PGUIUtilities.isEnvEventDispatchThread();

        EventDispatchThread appEDT = null;
        EventQueue modalEQ = null;
        EventQueueController ec = PGUIUtilities.getEventQueueControllerFor(this);
        EventQueue win_eq = null;
        EventQueueController appEC = Env.getShared().getEventQueueController();

        if (WINDOW_DEBUG) {
          PGUIUtilities.log(4, "[AbstractWindow] setVisible(): ec = " + ec + ", envEQC = " + appEC);
        }
        // The window belongs to a different event queue controller than the environment's, so
        // showing it has to happen on that queue's own dispatch thread.
        if (ec != null && ec != appEC) {
          modalEQ = (EventQueue) ec.getEventQueueObject();
          appEDT = modalEQ.getEventDispatchThread();
         
          // On the environment's dispatch thread the show is posted with invokeLater, so that
          // thread is never blocked waiting on another queue. On the window's own dispatch thread
          // (which can be an AWT dispatch thread when mgui.mawt is set) it is shown in place. Any
          // other thread waits with invokeAndWait.
          action = envEDT ? 1 : ( PGUIUtilities.isEventDispatchThread() || (mAWT && isAWTEDT(appEDT)) ? 
                                   (appEDT == Thread.currentThread() ? 2 : 0) : 0);
          win_eq = modalEQ;
          if (WINDOW_DEBUG) {
            PGUIUtilities.log(4, "[AbstractWindow] setVisible(): thread is EDT = " + PGUIUtilities.isEventDispatchThread());
            PGUIUtilities.log(4, "[AbstractWindow] setVisible(): thread is App EDT = " + (appEDT == Thread.currentThread()));
          }
        } else {
          // Same controller: the environment's dispatch thread shows the window in place, and any
          // other thread hands the call over with invokeAndWait.
          action = envEDT ? 2 : 0;
        }
        if (WINDOW_DEBUG) {
          PGUIUtilities.log(4, "[AbstractWindow] setVisible(): this = " + this);
          PGUIUtilities.log(4, "[AbstractWindow] setVisible(): modal = " + isModal + ", blocking = " + isBlocking
              + ", blockingMode = " + action + ", envThread = " + envEDT);
          PGUIUtilities.log(4, "[AbstractWindow] setVisible(): thread = " + Thread.currentThread() + ", hashCode: " + Thread.currentThread().hashCode());
          if (ec != null) {
            PGUIUtilities.log(4, "[AbstractWindow] setVisible(): EQ = " + modalEQ + ", EDT: " + appEDT + ", hashCode: " + (appEDT == null ? -1 : appEDT.hashCode()));
          }
          
          PGUIUtilities.log(4, "[AbstractWindow]");          
        }
        switch (action) {
          // Re-enters setVisible(true) on the target dispatch thread. `visible` is still false
          // there, so the nested call passes the early return and takes case 2. An interrupt while
          // waiting leaves the show request queued.
          case 0 : {
            try {
              final EventQueue eq = win_eq;
              PGUIUtilities.invokeAndWait(new Runnable() {
                  public void run() {
                    AbstractWindow.this.setVisible(true);
                  }
                }, eq);
            } catch (InterruptedException ex) {
              Thread.currentThread().interrupt();
            }
            break;
          }
          case 1 : {
            final EventQueue eq = win_eq;
            PGUIUtilities.invokeLater(new Runnable() {
                public void run() {
                  AbstractWindow.this.setVisible(true);
                }
              }, eq);
            break;
          }
          // Runs only on a dispatch thread, which the casts below rely on. The window must be
          // visible before it is selected, and it must be opened before the modal loop starts,
          // because a blocking loop does not return until the window is hidden.
          case 2 : {
            checkParentPane(env);
            setVisibleReal(true);
            setSelected(true);
            processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_OPENED));            
            
            if (isBlocking) {
              EventDispatchThread edt = (EventDispatchThread)Thread.currentThread();
              // Nested event loop. setVisible(true) does not return to the caller until this loop
              // ends.
              edt.processEventsModal(this, isModal);
            } else {
              // A non-blocking modal window is registered with the current queue instead. The hide
              // branch removes it through `modalityQueue`.
              EventDispatchThread edt = (EventDispatchThread)Thread.currentThread();
              modalityQueue = edt.getEventQueue();
              if (modalityQueue != null) {
                modalityQueue.addModal(this);
              }
            }
            break;
          }
        }
      } else {
        // Deselect before hiding: setSelected does nothing once the window is no longer visible or
        // showing.
        setSelected(false);
        setVisibleReal(false);
        if (modalityQueue != null) {
          modalityQueue.removeModal(this);
        }
        updateParent = true;
      }
    } else {
      if (b) {
        checkParentPane(env);
      } else {
        setSelected(false);
      }
      setVisibleReal(b);
      if (b) {
        setSelected(true);
      }
      updateParent = !b;
    }
    if (fireEvents) {
      WindowEvent we = new WindowEvent(this, b ? WindowEvent.WINDOW_OPENED : WindowEvent.WINDOW_CLOSED);
      processWindowEvent(we);      
    }
    // After a hide, selection passes to the first visible window of the pane. If there is none, it
    // passes to the parent window, but never to a Desktop.
    if (updateParent && parentWindow != null) {
      AbstractWindow win = parentPane.getFirstVisibleWindow();
      if (win == null && !(parentWindow instanceof Desktop)) {
        win = parentWindow;
      }
      if (win != null) {
        win.setSelected(true);
      }
    }
  }

  protected void setVisibleReal(boolean b) {
    // The window is maximized before it becomes visible, so it first appears at full size.
    if (b && auto_maximize && !isMinimized()) {
      setMaximized();
    }
    super.setVisible(b);
    if (parentPane != null) {
      parentPane.setVisibleWindow(this, b);
    }
    if (b) {
      addNotify();
      if (autoRequestFocus) {
        PComponent focusOwner = null;
        PComponent previousFocusOwner = null;
        
        FocusManager fm = FocusManager.getShared();
        focusOwner = fm.getFocusedComponent();
        
        // The current owner is recorded in its own root pane as that pane's previous owner. This
        // window's saved owner is only used when some component had focus; otherwise the content
        // pane gets focus.
        if (focusOwner != null) {
          previousFocusOwner = getRootPane().getPreviousFocusOwner();
          PRootPane rp = PGUIUtilities.getRootPane(focusOwner, true);
          if (rp != null) {
            rp.setPreviousFocusOwner(focusOwner);
          }
        } 
        if (previousFocusOwner == null) {
          previousFocusOwner = getContentPane();
        } 
        FocusManager.getShared().focusComponent(previousFocusOwner);            
      }
    } else {
      if (titlePane != null) {
        // The title-pane popup is shared across windows, so it is hidden only when it belongs to
        // this window's title pane.
        PPopupMenu inst = AbstractTitlePane.popup;
        if (inst != null && inst.isShowing() && inst.getEventParent() == titlePane) {
          inst.hidePopup();          
        }
      }
      removeNotify();
      AutoEvent  i = new AutoEvent (this, -1);
      Object o = null;
      EventQueueController ec = PGUIUtilities.getEventQueueControllerFor(this);
      // Falls back to the environment's controller when the window has no controller of its own.
      if (ec == null) {
        ec = Env.getShared().getEventQueueController();
      }
      ec.postEventQueueEvent(i, EventQueue.LOW_PRIORITY, true);
    }
  }
  
  protected void checkParentPane(Env env) {
    if (parentPane == null) {
      // A window created without a pane is attached to the current desktop the first time it is
      // shown or re-parented. addChildWindow ignores duplicates, so the repeated call below adds
      // nothing.
      if (parentWindow == null) {
        parentWindow = env.getCurrentDesktop();
        if (parentWindow != null) {
          parentPane = parentWindow.getParentPane();
          parentWindow.addChildWindow(this);
        }
      }
      if (parentPane != null) {
        parentPane.add(this, getPreferredLayer(), 0);        
        parentWindow.addChildWindow(this);
        int width = _bounds.width;
        int height = _bounds.height;
        // Example: a 1000x500 window in an 800x600 pane becomes 800x500 when
        // mgui.window.parentpaneclip is set.
        if (PARENT_PANE_CLIP) {
          width = Math.min(width, parentPane._bounds.width);
          height = Math.min(height, parentPane._bounds.height);
        }
        setSize(width, height);
      }
    }
  }
  
  public boolean isResizing() {
    return resizing;
  }
  
  /**
   * Processes mouse events occurring on this window. A mouse press selects the
   * window and may start resizing; a mouse release stops resizing.
   *
   * Parameters:
   * @param e the mouse event.
   */
  protected void processMouseEvent(MouseEvent e) {
    super.processMouseEvent(e);
    if(e.isConsumed()) {
      return;
    }
    Insets insets = getInsets();
    int id = e.getID();
    int x = e.getX(), y = e.getY();
    boolean resizable = isResizable();
    int resizeType = 0;
    if (id == MouseEvent.MOUSE_PRESSED) { // mouse pressed
      if (!isSelected()) {
        setSelected(true);
      }
      // A press inside the corner handle resizes south-east and remembers where inside the handle
      // it was grabbed. Elsewhere the border zone decides, with no grab offset. `resizing` stays
      // false for type 0.
      if (resizable && resizePanel != null) {
        Point p = e.getPoint();
        Point ep = PGUIUtilities.convertPoint(this, p, resizePanel);
        if (resizePanel.contains(ep)) {
          resizeType = 4; // south-east
          xoff = ep.x;
          yoff = ep.y;
        } else {
          resizeType = getResizeType(x, y, _bounds.width, _bounds.height, insets);
          xoff = 0;
          yoff = 0;
        }
        Recycler.recycle(p);
        Recycler.recycle(ep);
        this.resizeType = resizeType;
        resizing = resizable && resizeType != 0;
      }
    } else if (id == MouseEvent.MOUSE_RELEASED) { // mouse released
      // Any release ends resizing, even one that started outside this window.
      resizing = false;
      xoff = 0;
      yoff = 0;
    }
    Recycler.recycle(insets);
  }
  
  /**
   * Processes mouse motion events occurring on this window. 
   * Mouse motion events include mouse moving, and dragging events;
   *
   * Parameters:
   * @param e the mouse motion event.
   */
  protected void processMouseMotionEvent(MouseEvent e) {
    super.processMouseMotionEvent(e);
    if (e.isConsumed()) {
      return;
    }
    int id = e.getID();
    if (id == MouseEvent.MOUSE_DRAGGED && isResizing()) { // mouse dragged
      resizeWindow(e.getX(), e.getY());
    } 
  }
  
  protected void resizeWindow(int x, int y) {
    final int width = _bounds.width, height = _bounds.height;
    
    // Adjust for bounds
    int winLocX, winLocY;
    if (winLoc != null) {
      Recycler.recycle(winLoc);
    }
    winLoc = getLocationOnScreen();
    // The cursor is worked out in screen coordinates, then clamped so it stays inside the parent
    // pane on screen.
    winLocX = winLoc.x;
    winLocY = winLoc.y;
    if (cursorLoc == null) {
      cursorLoc = Point.getPoint(winLoc.x + x, winLoc.y + y);
    } else {
      cursorLoc.setLocation(winLoc.x + x, winLoc.y + y);
    }
    
    int newWidth = 0, newHeight = 0; 
    int newX = 0, newY = 0; // These are off-window coordinates
                            // they are translated to be subcomponent's coordinates later. 
    Dimension minSize = getMinimumSize();
    int minWidth = minSize.width, minHeight = minSize.height;
    
    PComponent parentPane = getParentPane();
    Point parentPaneScreenLocation = parentPane.getLocationOnScreen();
    Point maxParentPaneScreenLocation = Point.getPoint(parentPaneScreenLocation.x, parentPaneScreenLocation.y);
    maxParentPaneScreenLocation.translate(parentPane.getWidth() - 1, parentPane.getHeight() - 1);
    
    if (cursorLoc.x < parentPaneScreenLocation.x) {
      cursorLoc.x = parentPaneScreenLocation.x;
    } else if (cursorLoc.x > maxParentPaneScreenLocation.x) {
      cursorLoc.x = maxParentPaneScreenLocation.x;
    }
    
    if (cursorLoc.y < parentPaneScreenLocation.y) {
      cursorLoc.y = parentPaneScreenLocation.y;
    } else if (cursorLoc.y >= maxParentPaneScreenLocation.y) {
      cursorLoc.y = maxParentPaneScreenLocation.y;
    }
    
    
    // Translate for the grab offset and the root pane insets
    Insets insets = getRootPane().getInsets();
    // Adjusts the cursor by the resize panel size, the grab offset inside that panel and the root
    // pane insets.
    cursorLoc.x += RESIZE_PANEL_SIZE - xoff + insets.left;
    cursorLoc.y += RESIZE_PANEL_SIZE - yoff + insets.top;
    
    switch (resizeType) {
      case 1 : { // north
          newWidth = width;
          newHeight = height + (winLocY - cursorLoc.y);
          newX = winLocX;
          // Edges on the north and west move with the cursor. Once the minimum size is reached,
          // they stop so that the opposite edge stays put. Example: window at y=50, height 100,
          // minHeight 40, cursor y 130 gives height 20, so y becomes 50+100-40=110 with height 40,
          // and the bottom stays at 150.
          newY = (newHeight >= minHeight) ? cursorLoc.y : winLocY + height - minHeight;
          break;
        }
      case 2 : { // north-east
          newWidth = width - (winLocX + width - cursorLoc.x);
          newHeight = height + (winLocY - cursorLoc.y);
          newX = winLocX;
          newY = (newHeight >= minHeight) ? cursorLoc.y : winLocY + height - minHeight;
          break;
        }
      case 3 : { // east
          newWidth = width - (winLocX + width - cursorLoc.x);
          newHeight = height;
          newX = winLocX;
          newY = winLocY;
          break;
        }
      case 4 : { // south-east
          newWidth = width - (winLocX + width - cursorLoc.x);
          newHeight = height + (cursorLoc.y - (winLocY + height));
          newX = winLocX;
          newY = winLocY;
          break;
        }
      case 5 : { // south
          newWidth = width;
          newHeight = height + (cursorLoc.y - (winLocY + height));
          newX = winLocX;
          newY = winLocY;
          break;
        }
      case 6 : { // south-west
          newWidth = width + (winLocX - cursorLoc.x);
          newHeight = height + (cursorLoc.y - (winLocY + height));
          newX = (newWidth >= minWidth) ? cursorLoc.x : winLocX + width - minWidth;
          newY = winLocY;
          break;
        }
      case 7 : { // west
          newWidth = width + (winLocX - cursorLoc.x);
          newHeight = height;
          newX = (newWidth >= minWidth) ? cursorLoc.x : winLocX + width - minWidth;
          newY = winLocY;
          break;
        }
      case 8 : { // north-west
          newWidth = width + (winLocX - cursorLoc.x);
          newHeight = height + (winLocY - cursorLoc.y);
          newX = (newWidth >= minWidth) ? cursorLoc.x : winLocX + width - minWidth;
          newY = (newHeight >= minHeight) ? cursorLoc.y : winLocY + height - minHeight;
          break;
        }
    }
    if (newWidth < minWidth) {
      newWidth = minWidth;
    }
    if (newHeight < minHeight) {
      newHeight = minHeight;
    }
    // set on screen coordinates
    locPoint.x = newX;
    locPoint.y = newY;
    // translate to window parent's coordinates
    PGUIUtilities.convertPointFromScreen(locPoint, getParentPane());
    // Keeps at least the rightmost pixel of the window at x≥1 in the pane. Example: x=-50 with
    // width 30 widens the window to 51.
    if (locPoint.x + newWidth < 1) {
      newWidth = 1 - locPoint.x;
    }
    setBounds(locPoint.x, locPoint.y, newWidth, newHeight);
    Recycler.recycle(insets);
    Recycler.recycle(minSize);
    Recycler.recycle(parentPaneScreenLocation);
    Recycler.recycle(maxParentPaneScreenLocation);
  }
  
  /**
   * Returns the resize type for the given mouse position.
   * @param x mouse coordinate
   * @param y mouse coordinate
   * @param width of the window
   * @param height of the window
   * @param insets Insets of the window
   * @return the resize type: 0 none, 1 north, 2 north-east, 3 east, 4 south-east,
   *         5 south, 6 south-west, 7 west, 8 north-west.
   */
  public static int getResizeType(int x, int y, int width, int height, Insets insets) {
    // The sensitive border is the inset plus 13 px. Corners take precedence over edges, and west
    // is tested before east, so west wins in very narrow windows. Example: insets 2, window
    // 200x100, a press at (10,10) gives 8 (north-west), and a press at (190,50) gives 3 (east).
    // Null insets give 0.
    final int size = RESIZE_PANEL_SIZE;
    int resizeType = 0;
    
    if (insets != null) {
      if (x < insets.left + size) { // West
        if (y < insets.top + size) { // North
          resizeType = 8;
        } else if (height - y < insets.bottom + size) { // South
          resizeType = 6;
        } else {
          resizeType = 7;
        }
      } else if (width - x < insets.right + size) { // East
        if (y < insets.top + size) { // North
          resizeType = 2;
        } else if (height - y < insets.bottom + size) { // South
          resizeType = 4;
        } else {
          resizeType = 3;
        }
      } else if (y < insets.top + size) { // North
        resizeType = 1;
      } else if (height - y < insets.bottom + size) { // South
        resizeType = 5;
      }
    }
    return resizeType;
  }
  
  /**
   * Checks if mouse event can be proxied and in case of positive it returns true
   * and this component will redirect this event to its parent. Otherwise this method
   * returns false and mouse event will be processed in local coordinate system.
   *
   * @param e current mouse event.
   * @param local local component that issued mouse event.
   * @return true if mouse event can be proxied and otherwise false.
   */
  public boolean canProxy(final MouseEvent e, final PComponent local) {
    return true;
  }

  public String toString() {
    return getClass().getName() + "[title: " + getTitle()
            + ", modal: " + isModal() + ", resizable: "
            + isResizable() + ", selected: " + isSelected() + "]";
  }
  
  protected void processWindowEvent(WindowEvent e) {
    fireWindowEvent(e);
  }

//
// State management
//

  public boolean isClosable() {
    return closable;
  }
  
  public void setClosable(boolean closable) {
    if (this.closable == closable) {
      return;
    }
    this.closable = closable;
    firePropertyChange(WINDOW_CLOSABLE, !closable, closable);
  }
  
  public boolean isResizable() {
    // A maximized or minimized window is never resizable, whatever the flag says.
    return resizable && windowState == RESTORED;
  }
  
  public void setResizable(boolean resizable) {
    if (this.resizable == resizable) {
      return;
    }
    boolean oldResizable = this.resizable;
    this.resizable = resizable;

    if (resizable) {
      updateResizePanel();
    }
    // The handle's visibility follows isResizable(), which also takes the window state into account.
    resizePanel.setVisible(isResizable());
    firePropertyChange(WINDOW_RESIZABLE, oldResizable, resizable);
    if (!resizable) {
      resizing = false;
      repaint();
    }
  }
  
  public boolean isMinimizable() {
    return minimizable;
  }
  
  public void setMinimizable(boolean minimizable) {
    if (this.minimizable == minimizable) {
      return;
    }
    this.minimizable = minimizable;
    firePropertyChange(WINDOW_MINIMIZABLE, !minimizable, minimizable);
  }
  
  public boolean isMinimized() {
    return windowState == MINIMIZED;
  }
  
  public void setMinimized() {
    if (windowState == MINIMIZED || !isMinimizable()) {
      return;
    }
    // minimize all visible modal child windows
    int child_size = childWindows.size();
    AbstractWindow child_window;
    for(int i = 0; i < child_size; i++) {
      child_window = (AbstractWindow)childWindows.elementAt(i);
      if (child_window.isVisible() && child_window.isModal()) {
        child_window.setMinimized();
      }
    }    
    
    if (isRestored()) {
      setRestoredBounds(_bounds);
    }
    int oldValue = windowState;
    windowPreviousState = windowState;
    windowState = MINIMIZED;
    
    validate();
    
    if (isNotified()) {
      createHierarchyEvents(1400, this, parent, 4L, null);
    }
    
    boolean resizable = isResizable();
    if (resizable) {
      updateResizePanel();
    }
    resizePanel.setVisible(resizable);
    
    if (parent != null) {
      parent.repaint(_bounds);      
    }
    
    // Focus inside the window is released and remembered, so restoring can give it back.
    PComponent focusedComponent = FocusManager.getShared().getFocusedComponent();
    if (focusedComponent != null && isAncestorOf(focusedComponent)) {
      // On minimizing window allow focus to return to its previous owner
      rootPane.setPreviousFocusOwner(focusedComponent);
      FocusManager.getShared().focusComponent(null);
    }
    
    parentPane.deselectSelectedWindow(this);
    firePropertyChange(WINDOW_STATE, oldValue, windowState);
    processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_MINIMIZED));
    
    RepaintManager.manager.checkObscured(this, RepaintManager.CHECKOBSCURED_VISIBLE_CHANGE);
    
  }
  
  public boolean isRestorable() {
    // Under automatic maximizing a window can never be restored, so setRestored returns
    // immediately.
    return restorable && !auto_maximize;
  }
  
  public void setRestorable(boolean restorable) {
    if (this.restorable == restorable) {
      return;
    }
    boolean oldRestorable = this.restorable;
    this.restorable = restorable;
    firePropertyChange(WINDOW_RESTORABLE, oldRestorable, restorable);
  }
  
  public boolean isRestored() {
    return windowState == RESTORED;
  }
  
  public void setRestored() {
    if (!isRestorable() || windowState == RESTORED) {
      return;
    }
    // return minimized visible modal child windows to their previous state
    int child_count = childWindows.size();
    AbstractWindow child_window;
    for(int i = 0; i < child_count; i++) {
      child_window = (AbstractWindow)childWindows.elementAt(i);
      if (child_window.isVisible() && 
          child_window.isModal() && 
          child_window.isMinimized()) {
        child_window.setPreviousWindowState();
      }
    }    

    int oldValue = windowState;
    windowPreviousState = windowState;
    windowState = RESTORED;
    setBounds(restoredBounds);
    if (isNotified() && oldValue == MINIMIZED) {
      createHierarchyEvents(1400, this, parent, 4L, null);
    }
    repaint();
    if (resizePanel != null) {
      resizePanel.setVisible(isResizable());
    }
    
    if (autoRequestFocus) {    
      PComponent previousFocusOwner = rootPane.getPreviousFocusOwner();
      FocusManager.getShared().focusComponent(previousFocusOwner != null ? 
       previousFocusOwner : getContentPane());          
    }

    parentPane.setSelectedWindow(this);
    
    firePropertyChange(WINDOW_STATE, oldValue, windowState);
    processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_RESTORED));
    RepaintManager.manager.checkObscured(this, RepaintManager.CHECKOBSCURED_VISIBLE_CHANGE);
  }
  
  public boolean isMaximizable() {
    return maximizable;
  }
  
  public void setMaximizable(boolean maximizable) {
    if (this.maximizable == maximizable) {
      return;
    }
    this.maximizable = maximizable;
    firePropertyChange(WINDOW_MAXIMIZABLE, !maximizable, maximizable);
  }
  
  public boolean isMaximized() {
    return windowState == MAXIMIZED;
  }
  
  public void setMaximized() {
    if (windowState == MAXIMIZED || !isMaximizable()) {
      return;
    }
    // return minimized visible modal child windows to their previous state
    int child_count = childWindows.size();
    AbstractWindow child_window;
    for(int i = 0; i < child_count; i++) {
      child_window = (AbstractWindow)childWindows.elementAt(i);
      if (child_window.isVisible() && 
          child_window.isModal() && 
          child_window.isMinimized()) {
        child_window.setPreviousWindowState();
      }
    }    
    
    int oldValue = windowState;
    windowPreviousState = windowState;
    windowState = MAXIMIZED;
    adjustMaximizedBounds();
    if (resizePanel != null) {    
      resizePanel.setVisible(isResizable());
    }
    if (isNotified() && oldValue == MINIMIZED) {
      createHierarchyEvents(1400, this, parent, 4L, null);
    }
    // The state property change is announced only for visible windows, while the maximized event
    // is always sent.
    if (visible) {
      parentPane.setSelectedWindow(this);
      firePropertyChange(WINDOW_STATE, oldValue, windowState);
    }
    processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_MAXIMIZED));
  }
  
  public boolean isAutoMaximize() {
    return auto_maximize;
  }
  
  public void setAutoMaximize(boolean maximize) {
    // This also overwrites any earlier setMaximizable value.
    auto_maximize = maximize;
    maximizable = auto_maximize;
  }
  
  protected void adjustMaximizedBounds() {
    if (parentPane != null) {
      Insets insets = parentPane.getInsets();
      int w = parentPane.getWidth(), h = parentPane.getHeight();
      // Fills the pane inside its insets. Example: an 800x600 pane with 10 px insets gives bounds
      // (10,10,780,580).
      setBounds(insets.left, insets.top, 
                w - insets.left - insets.right, 
                h - insets.top - insets.bottom);
      invalidate();
      validate();
      repaint();
      Recycler.recycle(insets);
    }
  }
  
  public Rectangle getRestoredBounds() {
    // Returns a copy, so callers cannot alter the stored bounds.
    return Rectangle.getRectangle(restoredBounds.x, restoredBounds.y, 
                                  restoredBounds.width, restoredBounds.height);
  }

  public void setRestoredBounds(Rectangle bounds) {
    setRestoredBounds(bounds.x, bounds.y, bounds.width, bounds.height);
  }
  
  public void setRestoredBounds(int x, int y, int w, int h) {
    restoredBounds.x = x;
    restoredBounds.y = y;
    // x and y are always replaced, while a width or height of -1 keeps the stored value. Example:
    // (5,5,-1,90) on (0,0,300,200) gives (5,5,300,90).
    restoredBounds.width = w != -1 ? w : restoredBounds.width;
    restoredBounds.height = h != -1 ? h : restoredBounds.height;
  }
  
  public PComponent getEventParent() {
    // Without an event parent, events go to the container parent.
    return eventParent != null ? eventParent : parent;
  }
  
//
// Auxiliary methods
// 
  
  // Subclasses install their title pane here
  protected void addTitlePane() {
  };
   
  public AbstractTitlePane getTitlePane() {
    return titlePane;
  }

//
// Keys management
// 
  
  public void registerTopKeyBinding(PComponent component, KeyStroke key, int condition) {
    DataHasher dataHasher = DataHasher.getDataHasher();
    dataHasher.addData(key);
    dataHasher.addData(condition);
    Vector comps = (Vector) registeredKeys.get(dataHasher);
    if (comps != null) {
      // Re-registering a component moves it to the end of the list, which processTopKeyBinding
      // tries first.
      PGUIUtilities.removeFromVector(comps, component);
      comps.addElement(component);
      DataHasher.recycle(dataHasher);
    } else {
      // the hasher becomes the table key, so it is not recycled
      comps = new Vector(5);
      comps.addElement(component);
      registeredKeys.put(dataHasher, comps);
    }
  }
  
  public void unregisterTopKeyBinding(PComponent component, KeyStroke key, int condition) {
    DataHasher dataHasher = DataHasher.getDataHasher();
    // Looks up by the same (key, condition) pair used at registration. An emptied vector stays in
    // the table.
    dataHasher.addData(key);
    dataHasher.addData(condition);
    Vector comps = (Vector) registeredKeys.get(dataHasher);
    if (comps != null && comps.size() > 0) {
      PGUIUtilities.removeFromVector(comps, component);
    }
    DataHasher.recycle(dataHasher);    
  }
  
  public boolean processTopKeyBinding(KeyEvent e, KeyStroke key, int condition) {
    if (PComponent.DEBUG_KBD) {
      PGUIUtilities.log(4, "[AbstractWindow] processTopKeyBinding(): this=" + this);
    }
    DataHasher dataHasher = DataHasher.getDataHasher();
    dataHasher.addData(key);
    dataHasher.addData(condition);
    Vector comps = (Vector) registeredKeys.get(dataHasher);
    boolean isDone = false;
    PComponent component = null;
    int count = 0;
    if (comps != null && (count = comps.size()) > 0) {
      if (PComponent.DEBUG_KBD) {
        PGUIUtilities.log(4, "[AbstractWindow] processTopKeyBinding(): component count=" + 
            count + ", hashCode=" + dataHasher.hashCode());
      }
      boolean isPressed = e.getID() == KeyEvent.KEY_PRESSED; // key pressed
      // The most recently registered component is tried first. Only showing components are asked,
      // and the first one that handles the key stops the loop.
      for (int i = count - 1; !isDone && i >= 0; i--) {
        component = (PComponent) comps.elementAt(i);
        if ((component.isShowing())
            && (isDone = component.processKeyBinding(
              e, key, condition, isPressed))
            && PComponent.DEBUG_KBD) {
          PGUIUtilities.log(4, "[AbstractWindow] processTopKeyBinding(): processed " +
              "in component=" + component);
        }
      }
    }
    DataHasher.recycle(dataHasher);
    boolean breakLookup = false;
    // An unhandled key in a modal window reports success. This stops the lookup from reaching
    // windows underneath, unless an AppFrame or AppContainer lies on the event-parent chain.
    if (!isDone && isModal()) {
      PComponent parent = getEventParent();
      breakLookup = true;
      while (parent != null) {
        if (parent instanceof AppFrame || parent instanceof AppContainer) {
          breakLookup = false;
          break;
        }
        parent = parent.getEventParent();
      }
      if (PComponent.DEBUG_KBD && breakLookup) {
        PGUIUtilities.log(4, "[AbstractWindow] processTopKeyBinding(): modality found. Processing stopped!");
      }
      if (breakLookup) {
        return true;
      }
    }
    return isDone;
  }
  
  /**
   * Returns the lowest visible modal child window. 
   * @return AbstractWindow 
   */
  protected AbstractWindow getVisibleModalChild() {
    int child_count = childWindows.size();
    if (child_count > 0) {
      AbstractWindow child_window;
      // Newest child first, then descends recursively, so the deepest visible modal window in that
      // chain is returned.
      for(int i = child_count - 1; i >= 0; i--) {
        child_window = (AbstractWindow)childWindows.elementAt(i);
        if (child_window.isVisible() && child_window.isModal()) {
          AbstractWindow temp = child_window.getVisibleModalChild();
          return temp == null ? child_window : temp;
        }
      }
    }
    return null;
  }
  
  public void closeChildWindows() {
    // Every child is asked to hide. The list is cleared even for children whose closing event was
    // consumed.
    int size = childWindows.size();
    for(int i = 0; i < size; i++) {
      ((AbstractWindow)childWindows.elementAt(i)).setVisible(false);      
    }
    childWindows.removeAllElements();
  }
  
//
// Properties
//   
  
  public boolean getAutoRequestFocus() {
    return autoRequestFocus;
  }
  
  public void setAutoRequestFocus(boolean autoRequstFocus) {
    this.autoRequestFocus = autoRequstFocus;
  }
  
//
// Utilities methods
//   
  
  // Modal windows go to the modal layer, all others to the palette layer.
  public Integer getPreferredLayer() {
    // Evaluated only when the window is added to a pane. setModal does not move an already added
    // window to another layer.
    return isModal() ? PComponent.MODAL_LAYER : PComponent.PALETTE_LAYER;
  }
  
  /**
   * Returns all windows added to this window.
   * @return All windows added to this window.
   */
  public Vector getChildWindows() {
    return (Vector) childWindows.clone();
  }
  
  /**
   * Returns the current state of the window.
   * @return The current state of the window.
   */
  public int getWindowState() {
    return windowState;
  }

  /**
   * Sets the window to be in one of the states RESTORED, MAXIMIZED or MINIMIZED.
   * @param state The state to set.
   */
  public void setWindowState(int state) {
    switch (state) {
    case RESTORED:
      setRestored();
      break;
    case MAXIMIZED:
      setMaximized();
      break;
    case MINIMIZED:
      setMinimized();
      break;
    default:
      throw new IllegalArgumentException("Wrong window state: " + state);
    }
  }
  
  public void setPreviousWindowState() {
    // Example: RESTORED, then MAXIMIZED, then MINIMIZED returns to MAXIMIZED here. After that, the
    // previous state is MINIMIZED.
    setWindowState(windowPreviousState);
  }
  
  public boolean isPainting() {
    // Hidden and minimized windows never paint.
    return super.isPainting() && visible && windowState != MINIMIZED;
  }
    
  public int getPreviousWindowState() {
    return windowPreviousState;
  }
  
  public void dragTo(
    Point point,
    Point startLoc,
    Point offset) {
    dragTo(point, startLoc, offset, true, false);
  }
  
  public void dragTo(
    Point point,
    Point startLoc,
    Point offset,
    boolean restricted,
    boolean all) {
    if (point == null || startLoc == null || offset == null) {
      return;
    }
    // The new location is the start location plus how far the pointer moved (point - offset),
    // converted from screen to pane coordinates.
    dragLocPoint.setLocation(startLoc.x + point.x - offset.x, 
                             startLoc.y + point.y - offset.y);
    PComponent parentPane = getParentPane();
    PGUIUtilities.convertPointFromScreen(dragLocPoint, parentPane);
    // Keeps the grabbed point at least 3 px inside the pane on every side. Example: pane width
    // 400, offset.x 20, a proposed x of 390 is clamped to 400-20-1-3 = 376, which puts the grab
    // point at 396.
    if (restricted) {
      int winBoundX = dragLocPoint.x + offset.x;
      int winBoundY = dragLocPoint.y + offset.y;
      int width = parentPane.getWidth();
      int height = parentPane.getHeight();
      if (winBoundX >= width - 3) { // right and bottom edges
        dragLocPoint.x = width - offset.x - 1 - 3;
      }
      if (winBoundY >= height - 3) {
        dragLocPoint.y = height - offset.y - 1 - 3;
      }
      if (winBoundX < 3) { // left and top edges
        dragLocPoint.x = -offset.x + 3;
      }
      if (winBoundY < 3) {
        dragLocPoint.y = -offset.y + 3;
      }
    }
    dragWindow(dragLocPoint.x, dragLocPoint.y, all);
  }
  
  protected void dragWindow(int x, int y, boolean all) {
    
    final PComponent parentPane = getParentPane();
    // The blit path needs every moved pixel fully opaque. Dragging all, slow drag, having no pane,
    // being non-opaque or having alpha other than 255 all fall back to a plain setLocation.
    if (all || SLOW_DRAG 
        || parentPane == null || !isOpaque() || getAlpha() != 255) {
      setLocation(x, y);
      return;
    }
    final Env env = Env.getShared();
    final boolean isHWDBEnabled = env.isHWDBEnabled();
    // Taken before the move. Any overlap, before or after the move, forces repainting instead of
    // copying pixels.
    Rectangle[] compBoundsArray = getTopComponentBounds(); // may be null or INVALID_TOP_BOUNDS
    Rectangle oldBounds = getBounds();
    Rectangle currBounds = Rectangle.getRectangle(oldBounds.x, oldBounds.y, oldBounds.width, oldBounds.height);
    Rectangle parentBounds = parentPane.getVisibleRect();
    
    // From here on `oldBounds` holds the target bounds, not the previous ones.
    oldBounds.x = x;
    oldBounds.y = y;
    
    //coordinates are parent relative
    Rectangle intersection = PGUIUtilities.computeIntersection(currBounds.x, currBounds.y, 
                                          currBounds.width, currBounds.height, 
                                          Rectangle.getRectangle(
                                          parentBounds.x, parentBounds.y, 
                                          parentBounds.width, parentBounds.height));
    boolean boundsChanged = ! intersection.equals(currBounds);
    
    boolean moved = currBounds.intersects(oldBounds);    
    boolean isOverlapped = compBoundsArray != null && 
                           (compBoundsArray == INVALID_TOP_BOUNDS || compBoundsArray.length > 0);
        
    RepaintManager rm = RepaintManager.manager;
    PComponent paintRoot = rm.getPaintRoot(parentPane);
    PComponent paintTarget = paintRoot != null ? paintRoot : parentPane;
    
    setBounds(oldBounds);
    
    // Drops queued repaints, so the immediate painting below is not redone later.
    rm.removeFromPaintQueue(paintTarget);
    rm.removeFromPaintQueue(parentPane);
    rm.removeFromPaintQueue(this);

    // If the old bounds were outside the visible area and the new ones are not,
    // paint the window at its new place and stop.
    Rectangle outsideBounds = null;
    // The window was entirely outside the visible area and now partly enters it. There is nothing
    // to copy, so only the newly visible part is painted before returning.
    if (intersection.isEmpty() && !(outsideBounds = PGUIUtilities.computeIntersection(oldBounds.x, oldBounds.y, 
                                          oldBounds.width, oldBounds.height, 
                                          Rectangle.getRectangle(
                                          parentBounds.x, parentBounds.y, 
                                          parentBounds.width, parentBounds.height))).isEmpty()) {
      if (paintTarget != parentPane) {
        Rectangle tempRect = outsideBounds;
        outsideBounds = PGUIUtilities.convertRectangle(parentPane, outsideBounds, paintTarget);
        Recycler.recycle(tempRect);
      }
      paintTarget.paintImmediatelyImpl(outsideBounds.x, outsideBounds.y, outsideBounds.width, outsideBounds.height);
      Recycler.recycle(outsideBounds);
      return;
    }
    Recycler.recycle(outsideBounds);
    Rectangle[] newCompBoundsArray = getTopComponentBounds();
    boolean overlapped = isOverlapped || 
                         !(newCompBoundsArray == null || (newCompBoundsArray != INVALID_TOP_BOUNDS && newCompBoundsArray.length <= 0));
    Rectangle combinedArea = null;
    
    if (!overlapped) {
      final Graphics  g = parentPane.getGraphics();
      // Shifts the visible pixels by (x - currBounds.x, y - currBounds.y). For example, moving
      // from x=100 to x=130 copies the area 30 px to the right.
      g.copyArea(intersection.x, intersection.y, intersection.width, intersection.height,
                 x - currBounds.x, y - currBounds.y);
      g.dispose();
      Graphics.recycle(g);
      
      // With hardware double buffering, the union of the source and destination areas is converted
      // to desktop coordinates and flushed. The flush is delayed when parts were off-screen, so
      // those areas can be merged into one update at the end.
      if (isHWDBEnabled) {
        Rectangle tempInter = Rectangle.getRectangle(
                                  intersection.x + x - currBounds.x, intersection.y + y - currBounds.y,
                                  intersection.width, intersection.height);
        Rectangle inter2 = PGUIUtilities.computeUnion(intersection.x, intersection.y, intersection.width, intersection.height, tempInter);
        combinedArea = PGUIUtilities.convertRectangle(parentPane, inter2, env.getCurrentDesktop());
        Recycler.recycle(inter2);
        if (!boundsChanged) {
          env.updateDisplay(combinedArea.x, combinedArea.y, combinedArea.width, combinedArea.height);
          Recycler.recycle(combinedArea);
          combinedArea = null;
        }
      }
    } else if (newCompBoundsArray == null || newCompBoundsArray == INVALID_TOP_BOUNDS) {
      if (paintTarget != parentPane) {
        Rectangle tempRect = oldBounds;
        oldBounds = PGUIUtilities.convertRectangle(parentPane, oldBounds, paintTarget);
        Recycler.recycle(tempRect);
      }
      paintTarget.paintImmediatelyImpl(oldBounds.x, oldBounds.y, oldBounds.width, oldBounds.height);
    } else {
      Rectangle screen = Rectangle.getRectangle(0, 0, getWidth(), getHeight());
      Rectangle[] diffs = PGUIUtilities.getDifferences(screen, newCompBoundsArray);
      if (diffs != null && diffs.length > 0) {
        for (int i = 0; i < diffs.length; i++) {
          final Rectangle diff = diffs[i];
          Rectangle paintRect = PGUIUtilities.convertRectangle(this, diff, paintTarget);
          Recycler.recycle(diff);
          paintTarget.paintImmediatelyImpl(paintRect.x, paintRect.y, paintRect.width, paintRect.height);
          Recycler.recycle(paintRect);
        }
      }
      Recycler.recycle(screen);
    }
    
    // Old and new bounds overlap. Only the uncovered strips of the old area (old minus new) are
    // repainted. Flag 16 is forced on during painting and restored in finally, even if painting
    // throws.
    if (moved) {
      Rectangle[] rects = PGUIUtilities.computeDifference(currBounds, oldBounds);
      if (rects.length > 0) {
        Rectangle union = Rectangle.getRectangle(rects[0].x, rects[0].y, rects[0].width, rects[0].height);
        boolean dbEnabled = paintTarget.getFlag(PComponent.AVOID_HWDB);
        try {
          paintTarget.setFlag(PComponent.AVOID_HWDB, true);
          for (int i = 0; i < rects.length; i++) {
            Rectangle r = rects[i];
            if (isHWDBEnabled && i > 0) {
              PGUIUtilities.computeUnion(r.x, r.y, r.width, r.height, union);
            }
            
            if (paintTarget != parentPane) {
              Rectangle tempRect = r;
              r = PGUIUtilities.convertRectangle(parentPane, r, paintTarget);
              Recycler.recycle(tempRect);
              paintTarget.paintImmediatelyImpl(r.x, r.y, r.width, r.height);
              Recycler.recycle(r);
            } else {
              paintTarget.paintImmediatelyImpl(r.x, r.y, r.width, r.height);
                Recycler.recycle(r);
            }
          }
        }
        finally {
          paintTarget.setFlag(PComponent.AVOID_HWDB, dbEnabled);
          if (isHWDBEnabled) {
            Rectangle tempUnion = union;
            union = PGUIUtilities.convertRectangle(
              parentPane, union, env.getCurrentDesktop());
            Recycler.recycle(tempUnion);
            combinedArea = 
              combinedArea == null ?
              union : PGUIUtilities.computeUnion(union.x, union.y, 
                union.width, union.height, combinedArea);
          }
          if (combinedArea != union) {
            Recycler.recycle(union);
          }
        }
      }
    } else {
      // No overlap between old and new bounds, so the whole previously visible area is repainted.
      // The rectangle is converted for an ancestor paint root and then put back into pane
      // coordinates.
      Rectangle union = intersection;
      boolean asynch = paintTarget != parentPane;
      if (asynch) {
        intersection = PGUIUtilities.convertRectangle(
          parentPane, union, paintTarget);
      }
      paintTarget.paintImmediately(intersection.x, intersection.y,
                                   intersection.width, intersection.height);
      if (asynch) {
        intersection.setBounds(union);
        Recycler.recycle(union);
      }
    }
    // Parts that were outside the visible area were not copied. They are repainted at their new
    // place, shifted by the same dx and dy as the copy.
    if (boundsChanged) { // if the window was partly outside the visible area
      Rectangle[] rects = PGUIUtilities.computeDifference(currBounds, intersection);
      
      
      if (rects.length > 0) {
        Rectangle union = Rectangle.getRectangle(rects[0].x, rects[0].y, rects[0].width, rects[0].height);
        int dx = x - currBounds.x;
        int dy = y - currBounds.y;
        union.x += dx;
        union.y += dy;
        boolean dbEnabled = paintTarget.getFlag(PComponent.AVOID_HWDB);
        try {
          paintTarget.setFlag(PComponent.AVOID_HWDB, true);
          for (int i = 0; i < rects.length; i++) {
            Rectangle r = rects[i];
            r.x += dx;
            r.y += dy;          
            if (isHWDBEnabled && i > 0) {
              PGUIUtilities.computeUnion(r.x, r.y, r.width, r.height, union);
            }
            
            if (paintTarget != parentPane) {
              Rectangle tempRect = r;
              r = PGUIUtilities.convertRectangle(parentPane, r, paintTarget);
              Recycler.recycle(tempRect);
              paintTarget.paintImmediatelyImpl(r.x, r.y, r.width, r.height);
              Recycler.recycle(r);
            } else {
              paintTarget.paintImmediatelyImpl(r.x, r.y, r.width, r.height);
              Recycler.recycle(r);
            }
          }
        }
        finally {
          paintTarget.setFlag(PComponent.AVOID_HWDB, dbEnabled);
          if (isHWDBEnabled) {
            Rectangle tempUnion = union;
            union = PGUIUtilities.convertRectangle(
              parentPane, union, env.getCurrentDesktop());
            Recycler.recycle(tempUnion);
            combinedArea = 
              combinedArea == null ?
              union : PGUIUtilities.computeUnion(union.x, union.y, 
                union.width, union.height, combinedArea);
          }
          if (combinedArea != union) {
            Recycler.recycle(union);
          }
        }
      }
    }

    
    if (isHWDBEnabled && combinedArea != null) {
      env.updateDisplay(combinedArea.x, combinedArea.y, combinedArea.width, combinedArea.height);
    }
    
    // Cleanup
    if (compBoundsArray != null && compBoundsArray != INVALID_TOP_BOUNDS) {
      for (int i = 0; i < compBoundsArray.length; i++) {
        Recycler.recycle(compBoundsArray[i]);
      }      
    }
    if (newCompBoundsArray != null && newCompBoundsArray != INVALID_TOP_BOUNDS) {
      for (int i = 0; i < newCompBoundsArray.length; i++) {
        Recycler.recycle(newCompBoundsArray[i]);
      }      
    }
    Recycler.recycle(intersection);
    Recycler.recycle(oldBounds);
    Recycler.recycle(currBounds);
    Recycler.recycle(parentBounds);
    Recycler.recycle(combinedArea);
  }
  
  /**
   * Helper method used for optimized dragging and returns an instance of <code>Rectangle[]</code>
   * containing bounding boxes for all components that overlap with this window. All overlapped component should
   * be opaque and have alpha set to 255.
   * @return an instance of <code>Rectangle[]</code>
   * containing bounding boxes for components that overlap, or null if there are none or the window is
   * not showing. Invalid return value is INVALID_TOP_BOUNDS, which means that at least one overlapping
   * component is not opaque or its alpha is not 255. 
   */
  public Rectangle[] getTopComponentBounds() {
    if(!isShowing()) {
      return null;
    }
    Vector result = new Vector(10);
    int x = 0, y = 0;
    // The window frame, re-expressed in each ancestor's coordinates as the loop climbs from this
    // window to the top.
    Rectangle frame = Rectangle.getRectangle(0, 0, _bounds.width, _bounds.height);
    Rectangle parentCurrent = frame;
    PComponent parent = this;
    PComponent child = null;
    Rectangle parentBounds;
    PComponent sibling;
    while(parent != null) {
      parentBounds = parent._bounds;
      // get components that intersects with the frame
      if(child != null) {
        // search child at the parent
        int index = 0;
        for(int i = parent.getComponentCount() - 1; i >= 0; i--) {
          if(parent.getComponent(i) == child) {
            // Lower indices are painted in front, so only siblings at indices below the child's
            // can cover it. If the child is not found, index stays 0 and only component 0 is
            // checked.
            index = i - 1;
            break;
          }
        }
        // if child was found index now points to the sibling in front of the child
        for(int i = index; i >= 0; i--) {
          sibling = parent.getComponent(i);
          if(sibling instanceof PGlassPane || !sibling.isVisible() || !sibling.isPainting()) {
            continue;
          }
          Rectangle siblingBounds = sibling._bounds;
          Rectangle temp = PGUIUtilities.computeIntersection(siblingBounds.x, siblingBounds.y,
                                                 siblingBounds.width, siblingBounds.height, 
                                                 Rectangle.getRectangle(
                                                 parentCurrent.x, parentCurrent.y, 
                                                 parentCurrent.width, parentCurrent.height));
          // if intersects then add to the result list
          if(!temp.isEmpty()) {
            // A single translucent or non-opaque overlapping component invalidates the whole
            // result. Everything collected so far is recycled first.
            if(!sibling.isOpaque() || sibling.getAlpha() != 255) {
              for (int k = 0; k < result.size(); k++) {
                Recycler.recycle((Rectangle) result.elementAt(k));
              }
              Recycler.recycle(temp);
              Recycler.recycle(parentCurrent);
              return INVALID_TOP_BOUNDS;
            }
            // Converts from ancestor coordinates to this window's coordinates. x and y hold the
            // window's accumulated offset within `parent`.
            temp.translate(-x, -y);
            result.addElement(temp);
          } else {
            Recycler.recycle(temp);
          }
        }
      }
                                
      x += parentBounds.x;
      y += parentBounds.y;
      parentCurrent.translate(parentBounds.x, parentBounds.y);
      child = parent;
      parent = parent.getParent();
    }
    Recycler.recycle(parentCurrent);
    Rectangle[] rects = null;
    // Returns null rather than an empty array when nothing overlaps.
    if(result.size() > 0) {
      rects = new Rectangle[result.size()];
      result.copyInto(rects);
    }
    return rects;
  }
  
  static boolean isAWTEDT(EventDispatchThread thread) {
    // Recognised only by the thread name prefix. A null thread is never treated as an AWT dispatch
    // thread.
    return thread != null && thread.getName().startsWith("AWT-EventQueue");
  }
  
//
// Property accessors
//   

  public boolean isNonModalBlocking() {
    return nonModalBlocking;
  }

  public void setNonModalBlocking(boolean value) {
    if (nonModalBlocking != value) {
      nonModalBlocking = value;
      firePropertyChange(WINDOW_NON_MODAL_BLOCKING, !value, value);
    }
  }
  
  public boolean isModalBlocking() {
    return modalBlocking;
  }

  public void setModalBlocking(boolean value) {
    if (modalBlocking != value) {
      modalBlocking = value;
      firePropertyChange(WINDOW_MODAL_BLOCKING, !value, value);
    }
  }
  
  //
  // Static inner classes
  //  
  
  /**
   * Corner handle used to resize the window.
   */
  public static class ResizePanel extends PPanel {
    
    protected Color shadowColor;
    protected Color backgroundColor;
    
    public ResizePanel() {
      setOpaque(false);
    }
    
    public boolean contains(int x, int y) {
      // Only the triangle strictly below the anti-diagonal counts as a hit. Example: (1,12) hits,
      // but (0,12) and (12,0) do not.
      return super.contains(x, y) && y > RESIZE_PANEL_SIZE - 1 - x;
    }

    protected void paintComponent(final Graphics g) {
      boolean flag = true;
      // Draws diagonal stripes two lines wide, alternating background and shadow colour and
      // starting with background. The loop runs for i = 0, 2, ..., 12, giving seven stripes.
      for (int i = 0; i < RESIZE_PANEL_SIZE; i += 2) {
        g.setColor(flag ? backgroundColor : shadowColor);
        flag = !flag;
        g.drawLine(i, RESIZE_PANEL_SIZE, RESIZE_PANEL_SIZE, i);
        g.drawLine(i + 1, RESIZE_PANEL_SIZE, RESIZE_PANEL_SIZE, i + 1);        
      }
    }
    
    public void updateUI() {
      super.updateUI();
      shadowColor = LookAndFeel.getLFColor("Defaults", "Shadow");
      backgroundColor = LookAndFeel.getLFColor("Defaults", "Background");
    }
    
  }
  static Class windowListenerClass;
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      // A missing listener class is turned into an error, so callers need no checked exception
      // handling.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
