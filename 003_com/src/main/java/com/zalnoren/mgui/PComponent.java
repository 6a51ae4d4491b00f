/*
 * Implements the base component of a lightweight GUI tree, where every component is also a
 * container for children. Each component holds its bounds, a children array, a layout manager, a
 * border, a UI delegate, listeners and a bit set of flags. Changes to bounds, visibility, children
 * or looks go through invalidate, revalidate and repaint, which queue work with RepaintManager;
 * validate then lays out from the topmost invalid ancestor down. Painting starts at an opaque
 * validate root or window and runs paint, paintComponent, paintBorder, paintChildren and
 * paintFocus, tiling through an offscreen buffer when one is used. Input enters through
 * dispatchEvent, and processEvent routes it by type to focus, mouse, key, component, container and
 * hierarchy handlers, which may redirect it, fire listeners, run keyboard bindings up the parent
 * chain or show a popup menu. addNotify and removeNotify bracket attachment to a displayed tree
 * and register or unregister window- and desktop-level key bindings.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ComponentEvent;
import com.zalnoren.mgui.event.ComponentListener;
import com.zalnoren.mgui.event.ContainerEvent;
import com.zalnoren.mgui.event.ContainerListener;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.event.EventListenerList;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.FocusListener;
import com.zalnoren.mgui.event.HierarchyBoundsListener;
import com.zalnoren.mgui.event.HierarchyEvent;
import com.zalnoren.mgui.event.HierarchyListener;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.KeyListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.event.MouseMotionListener;
import com.zalnoren.mgui.event.PaintEvent;
import com.zalnoren.mgui.event.PopupMenuEvent;
import com.zalnoren.mgui.event.PopupMenuListener;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.CompositeImage;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.ImageObserver;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.menu.PPopupMenu;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.utils.Hashtable;
import com.zalnoren.mgui.utils.Queue;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Children sit in components[0..componentCount); index 0 is the topmost child, because
 * paintChildren draws from the last index down and getComponentAt and the obscuring checks give
 * lower indices priority.
 */
public abstract class PComponent
	implements PGUIConstants, Focusable, ImageObserver, PopupMenuListener, InputSelectable {

	// layers
	public static final Integer	DEFAULT_LAYER = new Integer(0);
	/**
	 * getLayer(int) maps these numbers back to the shared Integer instances and boxes any other
	 * number as a new Integer.
	 */
	public static final Integer	PALETTE_LAYER = new Integer(100);
	public static final Integer	MODAL_LAYER = new Integer(200);
	public static final Integer	POPUP_LAYER = new Integer(300);
	public static final Integer	DRAG_LAYER = new Integer(400);
	public static final Integer	MAX_LAYER_VALUE = DRAG_LAYER;
	/**
	 * Integer.MIN_VALUE puts this layer below every other layer, and it is the starting value of
	 * the layer field.
	 */
	public static final Integer	FRAME_CONTENT_LAYER = new Integer(Integer.MIN_VALUE);

	// FocusCondition constants
	public static final int UNDEFINED_CONDITION = -1;
	/**
	 * Conditions are ordered: getBinding rejects a binding when the requested condition is greater
	 * than the one it was registered with. A WHEN_FOCUSED binding therefore matches only the
	 * focused lookup, while a WHEN_IN_ACTIVE_DESKTOP binding matches all four; a negative
	 * condition such as UNDEFINED_CONDITION skips the check.
	 */
	public static final int WHEN_FOCUSED = 0;
	public static final int WHEN_ANCESTOR_OF_FOCUSED_COMPONENT = 1;
	public static final int WHEN_IN_FOCUSED_WINDOW = 2;
	public static final int WHEN_IN_ACTIVE_DESKTOP = 3;

	/**
	 * getImageDrawingStyle matches these strings ignoring case and turns them into the numeric
	 * draw styles below.
	 */
	public static final String IMAGE_CENTERED_STRING = "CENTERED";
	public static final String IMAGE_TILED_STRING = "TILED";
	public static final String IMAGE_STRETCHED_STRING = "STRETCHED";

	// BackgroundImageDrawStyle constants
	public static final int IMAGE_CENTERED = 3;
	/**
	 * The field default is IMAGE_STRETCHED, while getImageDrawingStyle falls back to
	 * IMAGE_CENTERED for a null, empty or unknown string.
	 */
	public static final int IMAGE_TILED = 4;
	public static final int IMAGE_STRETCHED = 5;

	/**
	 * Property names passed to firePropertyChange by setPopupLocation and setPopupMenu.
	 */
	public static final String POPUP_LOCATION = "popupLocation";
	public static final String POPUP_MENU = "popupMenu";
	/* flags constants */
	public static final int REQUEST_FOCUS_ENABLED = 0;
	/**
	 * Each constant is a bit position in the long flags field, so flag n is the mask 1 << n.
	 * IS_LAYOUTING, ANCESTOR_USE_BUFFER and PAINTING_TILE are set only for the length of a layout
	 * or buffered paint, and the AVOID_ flags tested in this class turn off the matching repaint,
	 * revalidate, notification or display update.
	 */
	public static final int IS_FOCUS_CYCLE_ROOT = 1;
	public static final int IS_MANAGING_FOCUS = 2;
	public static final int IS_OPAQUE = 3;
	public static final int DOUBLE_BUFFERED = 4;
	public static final int ANCESTOR_USE_BUFFER = 5;
	public static final int PAINTING_TILE = 6;
	public static final int FOCUS_TRAVERSABLE = 7;
	public static final int VALIDATE_ROOT = 8;
	public static final int IS_LAYOUTING = 9;
	public static final int AVOID_HIERARCHY_EVENTS = 10;
	public static final int AVOID_HIERARCHY_BOUNDS_EVENTS = 11;
	public static final int AVOID_REPAINT = 12;
	public static final int AVOID_REVALIDATE = 13;
	public static final int AVOID_BOUNDS_NOTIFY = 14;
	public static final int AVOID_MODALITY_CHECK = 15;
	public static final int AVOID_HWDB = 16;
	// flags constants - end

	public static final int ALPHA_FULL = 255;
	/**
	 * setAlpha accepts only values from ALPHA_NONE to ALPHA_FULL; a translucent double-buffered
	 * component at ALPHA_NONE draws nothing in paint.
	 */
	public static final int ALPHA_NONE = 0;

	// Optimization for HierarchyEvent firing
	int hierarchyListeners = 0;
	int hierarchyBoundsListeners = 0;
	/**
	 * Number of listening components in the subtree below this one, kept up to date by
	 * adjustListeningChildren. createHierarchyEvents and createChildHierarchyEvents use these
	 * counts to skip subtrees that would dispatch nothing.
	 */
	int hierarchyChildrenListeners = 0;
	int hierarchyChildrenBoundsListeners = 0;

	/**
	 * Opacity from 0 to 255; anything below ALPHA_FULL makes paint use the offscreen buffer when
	 * double buffering is on and the buffer exists.
	 */
	protected int alpha = ALPHA_FULL;
	/**
	 * Bit set read through getFlag and written through setFlag using the flag constants as bit
	 * positions; getFlags prints it as a binary string.
	 */
	private long flags = 3073L;

	protected PComponent parent;
	protected int componentCount;
	/**
	 * Only the first componentCount slots are used. addImpl doubles the array when it is full (5,
	 * 10, 20...), and remove shifts the tail down and nulls the freed last slot.
	 */
	protected PComponent[] components = new PComponent[5];
	protected LayoutManager layout;
	protected AbstractBorder border;
	protected ComponentUI ui;
	protected String uiKey;
	/**
	 * Created on the first putClientProperty call; null values remove their key instead of being
	 * stored.
	 */
	protected Hashtable clientProperties;
	protected boolean optimizedHierarchy = false;

	protected PComponent nextFocusableComponent;
	protected PComponent previousFocusableComponent;

	/**
	 * Holds every listener type of this component as class/listener pairs; the fire methods scan
	 * it from the end.
	 */
	protected EventListenerList listenerList = new EventListenerList();

	/**
	 * Position relative to the parent and size. setBounds changes it in place, and dispose
	 * recycles it and sets it to null.
	 */
	protected Rectangle _bounds =
		Rectangle.getRectangle(0, 0, 0, 0);

	/**
	 * A null foreground or background is inherited from the parent chain by the getters.
	 */
	protected Color foreground =
		LookAndFeel.getLFColor("Defaults", "Foreground");
	protected Color background =
		LookAndFeel.getLFColor("Defaults", "Background");
	protected Font font;

	/**
	 * Defaults to the short class name of the concrete subclass.
	 */
	protected String name = PGUIUtilities.getShortClassName(this);

	/**
	 * True between addNotify and removeNotify; addImpl notifies a new child and
	 * registerKeyboardAction registers top-level bindings only while this is set.
	 */
	protected boolean notified = false;
	protected boolean visible = true;
	protected boolean enabled = true;
	/**
	 * Cleared by invalidate and set by validateTree after doLayout; addImpl, remove and setLayout
	 * invalidate only while it is true.
	 */
	protected boolean valid = false;
	protected boolean disposed = false;
	protected boolean painting = true;
	protected boolean rightToLeft = false;
	/**
	 * When set on an invalid component, addNotify calls revalidate; validateTree clears it.
	 */
	protected boolean skipValidate = false;
	protected Image backgroundImage;
	protected int backgroundImageDrawStyle = IMAGE_STRETCHED;
	/**
	 * Images whose observer state says this component is in use, tracked by observerStateChanged
	 * so dispose can detach this observer from each one.
	 */
	protected Queue maintainedImages;
	protected Image mask;
	protected boolean fitToBackgroundImage = true;

	/**
	 * When set, key and mouse events are forwarded to this component in its place; popupMenuEvent
	 * points it at the popup's list while the popup is shown.
	 */
	protected PComponent redirectInput;
	/**
	 * When true, this component's own listeners see an event first and the event moves on to
	 * redirectInput only if they leave it unconsumed.
	 */
	protected boolean redirectDispatch = false;

	/**
	 * One-shot switch: the next mouse or mouse-motion event is dropped and the switch is cleared.
	 */
	protected boolean ignoreMouseEvent = false;
	protected boolean dragMaintained = true;

	protected AbstractBorder focusBorder;

	/**
	 * Fixed popup position; when set, the popup opens there instead of at the click point.
	 */
	protected Point popupLocation = null;
	protected PPopupMenu popupMenu;
	/**
	 * Tick count taken when the popup last reported an event with an ID other than 0;
	 * showPopupMenu compares it with the current tick.
	 */
	protected long popupHideTime;
	protected int popupMenuDelay;
	protected Timer popupTimer;
	/**
	 * True while a delayed popup is pending; a mouse release, a drag outside the component or
	 * setPopupMenu(null) clears it, and PopupDelayAction then does nothing.
	 */
	protected boolean popupTrigger = false;
	/**
	 * Press location kept for the delayed popup; replaced on each press after the old point is
	 * recycled.
	 */
	protected Point popupTriggerLocation;

	/**
	 * Explicit size overrides, kept as private copies; null means the getters ask the UI, then the
	 * layout.
	 */
	protected Dimension minimumSize;
	protected Dimension preferredSize;
	protected Dimension maximumSize;

	/**
	 * Plain int layer value, set by setLayer, which fires a "layer" property change.
	 */
	protected int layer = PComponent.FRAME_CONTENT_LAYER;

	/**
	 * Bindings keyed by KeyStroke, so registering the same stroke again replaces the earlier
	 * binding in this table.
	 */
	protected Hashtable registeredActions;

	/**
	 * Cache of references to the children's live _bounds objects, not copies, used by the covering
	 * tests while painting; paintChildren resets it to null when it finishes.
	 */
	protected Rectangle[] componentsBounds;

	/**
	 * These two flags only trigger revalidate when changed; this class reads them nowhere else.
	 */
	protected boolean componentFitsWidth = true;
	protected boolean componentFitsHeight = true;

	protected int inputSelectableMode = 0;

	/**
	 * Reusable result array for rectanglesContained, replaced only when its length no longer
	 * matches.
	 */
	boolean[] cachedBooleans;
	/**
	 * Set by paint and by paintChildren on each child so the next paintChildren rebuilds
	 * componentsBounds; isOverlapped clears it.
	 */
	boolean updateBounds;
	/**
	 * Set while dispose detaches observers, so observerStateChanged returns at once and
	 * imageUpdate returns false.
	 */
	boolean avoidImageNotify = false;
	/**
	 * Insets of the focus border, filled by setFocusBorder. getInsets adds them, and paintBorder
	 * draws the normal border inside them.
	 */
	protected Insets tempFocusInsets =
		Insets.getInsets(0, 0, 0, 0);

	/**
	 * Read once from a JVM system property when the class loads; it switches on the key-processing
	 * trace logs in processKeyEvent and the binding methods.
	 */
	public static boolean DEBUG_KBD =
		Boolean.getBoolean("mgui.kbd.debug");

	public static boolean CHECK_MOUSE_EVENTS =
		Boolean.getBoolean("mgui.mouse.checkvisible");

	/**
	 * Passed as the ID of every ActionEvent that processKeyBinding sends to a binding's listener.
	 */
	protected int actionID = Integer.MIN_VALUE;
	/**
	 * Static and shared by every component; when set, each dispatchEvent asks it first and drops
	 * any event it filters.
	 */
	protected static EventFilterQueue currentEventFilterQueue = null;
	/**
	 * Recorded from the last focus event; a temporary gain does not scroll the component into
	 * view.
	 */
	protected boolean temporaryFocus;
	protected boolean focusBorderPainted =
		LookAndFeel.getLFBoolean("Defaults", "Focus Painted");

	public static final boolean FOCUS_REREQUEST_ENABLED =
		Boolean.getBoolean("mgui.focus.rerequest");

	/**
	 * True only while processEvent paints for a PaintEvent; the old value is restored in finally
	 * so nested paints keep the outer value.
	 */
	boolean paintFromRM = false;

	public boolean getComponentFitsHeight() {
		return componentFitsHeight;
	}

	/**
	 * Relayout is requested only on a real change; the width setter below works the same way.
	 */
	public void setComponentFitsHeight(boolean componentFitsHeight) {
		if (this.componentFitsHeight != componentFitsHeight) {
			this.componentFitsHeight = componentFitsHeight;

			revalidate();
		}
	}

	public boolean getComponentFitsWidth() {
		return componentFitsWidth;
	}

	public void setComponentFitsWidth(boolean componentFitsWidth) {
		if (this.componentFitsWidth != componentFitsWidth) {
			this.componentFitsWidth = componentFitsWidth;

			revalidate();
		}
	}

	/**
	 * Order of sources: explicit copy, then UI, then layout, then the current size. With nothing
	 * set, no UI, no layout and a size of 80x20 the result is 80x20. The explicit value is
	 * returned as a fresh copy, so callers may change or recycle it.
	 */
	public Dimension getMinimumSize() {
		Dimension result = minimumSize;

		if (result == null) {
			if (ui != null) {
				result = ui.getMinimumSize(this);
			}

			if (result == null && layout != null) {
				result = layout.getMinimumLayoutSize(this);
			}
		}
		else {
			result = Dimension.getDimension(result.width, result.height);
		}

		return result != null ? result : getSize();
	}

	/**
	 * The old stored dimension is recycled and a copy of the argument is stored, so the caller
	 * keeps ownership of the object it passed.
	 */
	public void setMinimumSize(Dimension size) {
		if (minimumSize != null) {
			Recycler.recycle(minimumSize);
		}
		minimumSize = size == null ? null : Dimension.getDimension(size.width, size.height);
	}

	/**
	 * Uses the same UI-then-layout order as getMinimumSize but falls back to getMinimumSize, so
	 * with no sources at all it also ends up at the current size.
	 */
	public Dimension getPreferredSize() {
		Dimension result = preferredSize;

		if (result == null) {
			if (ui != null) {
				result = ui.getPreferredSize(this);
			}

			if (result == null && layout != null) {
				result = layout.getPreferredLayoutSize(this);
			}
		}
		else {
			result = Dimension.getDimension(result.width, result.height);
		}

		return result != null ? result : getMinimumSize();
	}

	public void setPreferredSize(Dimension size) {
		if (preferredSize != null) {
			Recycler.recycle(preferredSize);
		}
		preferredSize = size == null ? null : Dimension.getDimension(size.width, size.height);
	}

	/**
	 * Without an explicit value, UI or layout, each side defaults to Short.MAX_VALUE, that is
	 * 32767.
	 */
	public Dimension getMaximumSize() {
		Dimension result = maximumSize;

		if (result == null) {
			if (ui != null) {
				result = ui.getMaximumSize(this);
			}

			if (result == null && layout != null) {
				result = layout.getMaximumLayoutSize(this);
			}
		}
		else {
			result = Dimension.getDimension(result.width, result.height);
		}

		return result != null ? result : Dimension.getDimension(Short.MAX_VALUE, Short.MAX_VALUE);
	}

	/**
	 * Unlike the minimum and preferred setters, an existing stored object is reused through
	 * setSize rather than recycled and replaced.
	 */
	public void setMaximumSize(Dimension maximumSize) {
		if (maximumSize == null) {
			if (this.maximumSize != null) {
				Recycler.recycle(this.maximumSize);
			}
			this.maximumSize = null;
		}
		else if (this.maximumSize == null) {
			this.maximumSize =
				Dimension.getDimension(maximumSize.width, maximumSize.height);
		}
		else {
			this.maximumSize.setSize(maximumSize.width, maximumSize.height);
		}
	}

	public Font getFont() {
		return font;
	}

	/**
	 * Fonts are compared by identity, so an equal but distinct Font object still triggers
	 * revalidate and repaint.
	 */
	public void setFont(Font font) {
		if (this.font != font) {
			this.font = font;
			revalidate();

			repaint();
		}
	}

	/**
	 * Walks up while the color is null; a root with a null foreground returns null.
	 */
	public Color getForeground() {
		PComponent parent = this.parent;

		return foreground == null && parent != null ? parent.getForeground() : foreground;
	}

	public void setForeground(Color color) {
		if (this.foreground != color) {
			this.foreground = color;

			repaint();
		}
	}

	public Color getBackground() {
		PComponent parent = this.parent;

		return background == null && parent != null ? parent.getBackground() : background;
	}

	public void setBackground(Color color) {
		if (this.background != color) {
			this.background = color;
			repaint();
		}
	}

	public PComponent getParent() {
		return parent;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Only repaints. Disabling also stops processKeyBinding from running this component's
	 * bindings.
	 */
	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			repaint();
		}
	}

	/**
	 * Builds a graphics object by recursion from the root: each level translates by its own
	 * location, clips to its own size and sets its font. It returns null when there is no parent,
	 * painting is off, or an ancestor returns null.
	 */
	public Graphics getGraphics() {
		if (parent == null || !isPainting()) {
			return null;
		}

		Graphics g = parent.getGraphics();
		if (g == null) {
			return null;
		}

		g.translate(_bounds.x, _bounds.y);
		g.setClip(0, 0, _bounds.width, _bounds.height);
		g.setFont(getFont());
		
		return g;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Order on change: hierarchy events to the subtree, a shown or hidden event, a synchronous
	 * relayout of the parent, a repaint of the area this component covers in the parent, and
	 * finally the obscured check.
	 */
	public void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;

			// Hierarchy events are produced only for components attached to a displayed tree.
			if (isNotified()) {
				createHierarchyEvents(
					HierarchyEvent.HIERARCHY_CHANGED,
					this,
					parent,
					HierarchyEvent.SHOWING_CHANGED,
					null
				);
			}

			if (listenerList.getListenerCount(ComponentListener.class) > 0) {
				dispatchEvent(
					new ComponentEvent(
						this,
						visible ? ComponentEvent.COMPONENT_SHOWN : ComponentEvent.COMPONENT_HIDDEN
					)
				);
			}

			// The parent is invalidated and validated right away here instead of queued through
			// revalidate.
			if (parent != null) {
				if (!getFlag(AVOID_REVALIDATE)) {
					parent.invalidate();
					parent.validate();
				}

				if (!getFlag(AVOID_REPAINT)) {
					parent.repaint(_bounds.x, _bounds.y, _bounds.width, _bounds.height);
				}
			}

			RepaintManager.manager.checkObscured(this, RepaintManager.CHECKOBSCURED_VISIBLE_CHANGE);
		}
	}

	public boolean isValidateRoot() {
		return getFlag(VALIDATE_ROOT);
	}

	public boolean isNotified() {
		return notified;
	}

	/**
	 * Requires this component and every ancestor to be visible and painting. A parentless
	 * component shows only if it is the current desktop, so a tree that is not attached to the
	 * desktop never shows.
	 */
	public boolean isShowing() {
		if (!visible || !painting) {
			return false;
		}

		PComponent parent = this.parent;

		return parent != null ? parent.isShowing() && parent.isPainting() : this == Env.getShared().getCurrentDesktop();
	}

	/**
	 * Tells FocusManager about the change before the listeners run. A permanent gain also asks the
	 * ancestors to scroll the whole component into view.
	 */
	protected void processFocusEvent(FocusEvent e) {
		int id = e.getID();
		temporaryFocus = e.isTemporary();

		switch (id) {
			case FocusEvent.FOCUS_GAINED :
				com.zalnoren.mgui.FocusManager.getShared().focusGained(this, temporaryFocus);

				if (!temporaryFocus) {
					Rectangle visibleRect =
						Rectangle.getRectangle(0, 0, _bounds.width, _bounds.height);
					scrollRectToVisible(visibleRect);
					Recycler.recycle(visibleRect);
				}

				break;

			case FocusEvent.FOCUS_LOST :
				com.zalnoren.mgui.FocusManager.getShared().focusLost(this, temporaryFocus);

				break;
		}

		fireFocusEvent(e);
	}

	/**
	 * Children are notified before this component, so their hierarchy events and binding
	 * registrations come first.
	 */
	public void addNotify() {
		notified = true;

		for (int i = 0; i < componentCount; i++) {
			PComponent child = components[i];

			if (child != null) {
				child.addNotify();
			}
		}

		// A component marked to skip validation while it was detached requests its layout now.
		if (!valid && skipValidate) {
			revalidate();
		}

		// This dispatches directly to this component only; the subtree already got its own events
		// through the recursive calls above.
		if (hierarchyListeners > 0 || !getFlag(AVOID_HIERARCHY_EVENTS)) {
			dispatchEvent(
				new HierarchyEvent(
					this,
					HierarchyEvent.HIERARCHY_CHANGED,
					this,
					parent,
					HierarchyEvent.DISPLAYABILITY_CHANGED | (isShowing() ? HierarchyEvent.SHOWING_CHANGED : 0),
					null));
		}

		// Bindings are registered last, once the chain up to the window can be resolved.
		registerBindings();
	}

	/**
	 * Mirrors addNotify: children first, then a synchronous focus-lost if this component has
	 * focus, then hierarchy events, then binding removal.
	 */
	public void removeNotify() {
		notified = false;

		for (int i = 0; i < componentCount; i++) {
			PComponent child = components[i];

			if (child != null) {
				child.removeNotify();
			}
		}

		if (hasFocus()) {
			dispatchEvent(new FocusEvent(this, FocusEvent.FOCUS_LOST, false));
		}

		if (hierarchyListeners > 0 || !getFlag(AVOID_HIERARCHY_EVENTS)) {
			dispatchEvent(
				new HierarchyEvent(
					this,
					HierarchyEvent.HIERARCHY_CHANGED,
					this,
					parent,
					HierarchyEvent.DISPLAYABILITY_CHANGED | (isShowing() ? HierarchyEvent.SHOWING_CHANGED : 0),
					null));
		}

		unregisterBindings();
	}

	/**
	 * Only WHEN_IN_FOCUSED_WINDOW and WHEN_IN_ACTIVE_DESKTOP bindings need registering elsewhere;
	 * the other two are found by walking up from the focused component in processKeyBindings.
	 */
	protected void registerBindings() {
		if (registeredActions == null || registeredActions.isEmpty()) {
			return;
		}

		PComponent root = PGUIUtilities.getWindow(this);

		if (root != null) {
			AbstractWindow desktop = Env.getShared().getCurrentDesktop();
			AbstractWindow thisWindow = (AbstractWindow) root;

			Enumeration e = registeredActions.elements();

			while (e.hasMoreElements()) {
				KeyboardBinding kb = (KeyboardBinding) e.nextElement();
				int condition = kb.getCondition();

				// Window-level bindings go to the enclosing window, desktop-level ones to the
				// current desktop; other conditions are skipped.
				if (condition == WHEN_IN_FOCUSED_WINDOW) {
					thisWindow.registerTopKeyBinding(this, kb.getKeyStroke(), condition);
				}
				else if (condition == WHEN_IN_ACTIVE_DESKTOP) {
					desktop.registerTopKeyBinding(this, kb.getKeyStroke(), condition);
				}
			}
		}
	}

	protected void unregisterBindings() {
		if (registeredActions == null || registeredActions.isEmpty()) {
			return;
		}

		PComponent root = PGUIUtilities.getWindow(this);

		if (root != null) {
			AbstractWindow desktop = Env.getShared().getCurrentDesktop();
			AbstractWindow thisWindow = (AbstractWindow) root;

			Enumeration e = registeredActions.elements();

			while (e.hasMoreElements()) {
				KeyboardBinding kb = (KeyboardBinding) e.nextElement();
				int condition = kb.getCondition();

				if (condition == WHEN_IN_FOCUSED_WINDOW) {
					thisWindow.unregisterTopKeyBinding(this, kb.getKeyStroke(), condition);
				}
				else if (condition == WHEN_IN_ACTIVE_DESKTOP) {
					desktop.unregisterTopKeyBinding(this, kb.getKeyStroke(), condition);
				}
			}
		}
	}

	/**
	 * Hook for subclasses, called only when no key listener consumed the event.
	 */
	protected void processComponentKeyEvent(KeyEvent e) {
	}

	/**
	 * Stages, each able to stop processing by consuming: early redirect, FocusManager, key
	 * listeners, processComponentKeyEvent, key bindings, the default button on Enter, then a late
	 * redirect of anything still unconsumed.
	 */
	protected void processKeyEvent(KeyEvent e) {
		if (PComponent.DEBUG_KBD) {
			PGUIUtilities.log(4, "DEBUG_KBD: PComponent: " + this);
			PGUIUtilities.log(4, "DEBUG_KBD: processKeyEvent=" + e);
		}

		PComponent rInp = getRedirectInput();

		// Without redirectDispatch the event goes straight to the redirect target with its source
		// changed, and this component does nothing with it.
		if (!redirectDispatch && rInp != null) {
			e.setSource(rInp);

			if (PComponent.DEBUG_KBD) {
				PGUIUtilities.log(4, "DEBUG_KBD: redirecting to=" + rInp);
			}

			rInp.processKeyEvent(e);

			return;
		}

		int id = e.getID();
		int keyCode = e.getKeyCode();
		// FocusManager sees the key before any listener; if it consumes the event, listeners and
		// bindings never run.
		if (FocusManager.isFocusManagerEnabled()) {
			FocusManager fm = FocusManager.getShared();

			if (PComponent.DEBUG_KBD) {
				PGUIUtilities.log(4, "DEBUG_KBD: processing in focusManager=" + fm);
			}

			fm.processKeyEvent(this, e);

			if (e.isConsumed()) {
				if (PComponent.DEBUG_KBD) {
					PGUIUtilities.log(4, "DEBUG_KBD: focusManager consumed!");
				}
				return;
			}
		}

		fireKeyEvent(e);

		if (!e.isConsumed()) {
			processComponentKeyEvent(e);
		}
		else {
			if (PComponent.DEBUG_KBD) {
				PGUIUtilities.log(4, "DEBUG_KBD: consumed by listeners!");
			}
		}

		if (e.isConsumed()) {
			if (PComponent.DEBUG_KBD) {
				if (e.isConsumed()) {
					PGUIUtilities.log(4, "DEBUG_KBD: consumed by processComponentKeyEvent!");
				}
				else {
					PGUIUtilities.log(
						4, "DEBUG_KBD: will not process event - isManagingFocus and hasTemporaryFocus and hasFocus!");
				}
			}

			return;
		}

		int mods = e.getModifiers();

		boolean pressed = id == KeyEvent.KEY_PRESSED;
		// Typed keys are looked up by character only; pressed and released keys by code, modifiers
		// and a release flag, so a binding made for the press does not match the release of the
		// same key.
		KeyStroke key =
			id == KeyEvent.KEY_TYPED
				? KeyStroke.getKeyStroke(e.getKeyChar())
				: KeyStroke.getKeyStroke(keyCode, mods, !pressed);

		boolean consumed = processKeyBindings(e, key, pressed);

		// an unmodified Enter press activates the default button of the enclosing root pane
		if (
			!consumed
				&& e != null
				&& !e.isConsumed()
				&& pressed
				&& keyCode == KeyEvent.M_VK_ENTER
				&& mods == 0) {
			// Walks every ancestor; a PRootPane whose default button is missing, disabled, hidden
			// or not default-capable does not stop the search for an outer root pane.
			PComponent parent = getParent();

			while (parent != null) {
				if (parent instanceof PRootPane) {
					AbstractButton defButton = ((PRootPane) parent).getDefaultButton();

					if (
						defButton != null
							&& defButton.isEnabled()
							&& defButton.isVisible()
							&& defButton.isDefaultCapable()) {
						defButton.doClick();
						consumed = true;

						if (PComponent.DEBUG_KBD) {
							PGUIUtilities.log(
								4, "DEBUG_KBD: processed in default button=" + defButton);
						}

						break;
					}
				}

				parent = parent.getParent();
			}
		}

		if (consumed) {
			if (PComponent.DEBUG_KBD) {
				PGUIUtilities.log(4, "DEBUG_KBD: consumed by processKeyBindings!");
			}

			e.consume();
		}
		else {
			// Late redirect when the event is still unconsumed, which is where it ends up when
			// redirectDispatch let this component handle it first.
			if (!e.isConsumed()) {
				PComponent ri = getRedirectInput();

				if (ri != null) {
					e.setSource(ri);

					if (PComponent.DEBUG_KBD) {
						PGUIUtilities.log(4, "DEBUG_KBD: redirecting to=" + ri);
					}

					ri.processKeyEvent(e);
				}
			}
		}
	}

	/**
	 * Searches outward: this component with WHEN_FOCUSED, each ancestor below the window with
	 * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, the window's top bindings, then the desktop's. For a
	 * button in a panel in a window, the button's own binding wins over the panel's, and the
	 * panel's over the window's.
	 */
	protected boolean processKeyBindings(KeyEvent e, KeyStroke key, boolean pressed) {
		if (PComponent.DEBUG_KBD) {
			PGUIUtilities.log(
				4,
				"DEBUG_KBD: processKeyBindings: keyEvent="
					+ e
					+ ", keyStromg="
					+ key
					+ ", pressed="
					+ pressed);
		}

		boolean processed = processKeyBinding(e, key, WHEN_FOCUSED, pressed);

		if (!processed) {
			PComponent parent = getParent();

			// The ancestor walk stops at the first AbstractWindow, which is then asked for
			// window-level bindings. If no window is found the loop ends with parent null, and the
			// window and desktop levels are skipped.
			while (parent != null && !(parent instanceof AbstractWindow)) {
				processed =
					parent.processKeyBinding(e, key, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, pressed);

				if (processed) {
					if (PComponent.DEBUG_KBD) {
						PGUIUtilities.log(4, "DEBUG_KBD: processed in parent=" + parent);
					}

					return true;
				}

				parent = parent.getParent();
			}

			if (parent != null) {
				processed =
					((AbstractWindow) parent).processTopKeyBinding(e, key, WHEN_IN_FOCUSED_WINDOW);

				if (!processed) {
					AbstractWindow desktop = Env.getShared().getCurrentDesktop();

					if (desktop != null) {
						processed = desktop.processTopKeyBinding(e, key, WHEN_IN_ACTIVE_DESKTOP);
					}
				}
			}
		}

		return processed;
	}

	/**
	 * Disabled components never run bindings. The listener gets an ActionEvent whose source is
	 * this component, carrying the binding's command, this component's actionID and the key
	 * event's modifiers.
	 */
	protected boolean processKeyBinding(KeyEvent e, KeyStroke key, int condition, boolean pressed) {
		if (PComponent.DEBUG_KBD) {
			PGUIUtilities.log(4, "DEBUG_KBD: processKeyBinding in this=" + this);
		}

		boolean processed = false;

		if (isEnabled()) {
			KeyboardBinding binding = getBinding(key, condition);

			if (binding != null) {
				ActionListener listener = binding.getActionListener();

				if (listener != null) {
					listener.actionPerformed(
						new ActionEvent(
							this,
							ActionEvent.ACTION_PERFORMED,
							binding.getActionCommand(),
							getActionID(),
							e.getModifiers()));

					processed = true;

					if (PComponent.DEBUG_KBD) {
						PGUIUtilities.log(
							4, "DEBUG_KBD: binding processed in listener=" + listener);
					}
				}
			}
		}

		return processed;
	}

	/**
	 * Returns the binding stored for the stroke, or null when the requested condition is wider
	 * than the registered one or the listener is an Action that reports itself disabled for this
	 * component.
	 */
	public KeyboardBinding getBinding(KeyStroke key, int condition) {
		KeyboardBinding result = null;

		if (registeredActions != null) {
			result = (KeyboardBinding) registeredActions.get(key);

			// Negative conditions skip both checks and return whatever is stored.
			if (result != null && condition >= WHEN_FOCUSED) {
				ActionListener listener = result.getActionListener();
				boolean isAction = listener instanceof Action;

				if (condition > result.getCondition()
					|| (isAction && !((Action) listener).isEnabled(this))) {
					result = null;
				}
			}
		}

		return result;
	}

	public void registerKeyboardAction(ActionListener anAction, KeyStroke aKeyStroke, int aCondition) {
		registerKeyboardAction(anAction, null, aKeyStroke, aCondition);
	}

	/**
	 * A null action or stroke is ignored without error. The stroke is stored in the local table at
	 * once, but window and desktop registration happens now only when notified; otherwise
	 * addNotify does it through registerBindings.
	 */
	public void registerKeyboardAction(
		ActionListener anAction,
		String aCommand,
		KeyStroke aKeyStroke,
		int aCondition) {
		if (anAction == null || aKeyStroke == null) {
			return;
		}

		if (registeredActions == null) {
			registeredActions = new Hashtable(10);
		}

		KeyboardBinding binding = new KeyboardBinding(aKeyStroke, aCondition, anAction, aCommand);
		registeredActions.put(aKeyStroke, binding);

		// Conditions of WHEN_IN_FOCUSED_WINDOW and above are the ones looked up through the window
		// or desktop, so only they need registering there.
		if (aCondition >= WHEN_IN_FOCUSED_WINDOW) {
			PComponent root = !notified ? null : PGUIUtilities.getWindow(this);

			if (root != null) {
				AbstractWindow desktop = Env.getShared().getCurrentDesktop();

				if (desktop != null) {
					AbstractWindow thisWindow = (AbstractWindow) root;

					if (aCondition == WHEN_IN_FOCUSED_WINDOW) {
						thisWindow.registerTopKeyBinding(this, aKeyStroke, aCondition);
					}
					else if (aCondition == WHEN_IN_ACTIVE_DESKTOP) {
						desktop.registerTopKeyBinding(this, aKeyStroke, aCondition);
					}
				}
			}
		}
	}

	/**
	 * Removes the local binding and, when attached, the matching window or desktop registration
	 * chosen by the condition the binding was stored with.
	 */
	public void unregisterKeyboardAction(KeyStroke aKeyStroke) {
		if (registeredActions == null) {
			return;
		}

		KeyboardBinding binding = (KeyboardBinding) registeredActions.remove(aKeyStroke);

		if (binding == null) {
			return;
		}

		int condition = binding.getCondition();

		if (condition >= WHEN_IN_FOCUSED_WINDOW) {
			PComponent root = !notified ? null : PGUIUtilities.getWindow(this);

			if (root != null) {
				AbstractWindow desktop = Env.getShared().getCurrentDesktop();

				if (desktop != null) {
					AbstractWindow thisWindow = (AbstractWindow) root;

					if (condition == WHEN_IN_FOCUSED_WINDOW) {
						thisWindow.unregisterTopKeyBinding(this, aKeyStroke, condition);
					}
					else if (condition == WHEN_IN_ACTIVE_DESKTOP) {
						desktop.unregisterTopKeyBinding(this, aKeyStroke, condition);
					}
				}
			}
		}
	}

	public void unregisterAllKeyboardActions() {
		if (registeredActions != null) {
			registeredActions.clear();
		}
	}

	/**
	 * Returns null if no binding was ever registered and an empty array if all were removed; the
	 * order follows the hashtable's key enumeration.
	 */
	public KeyStroke[] getRegisteredKeyStrokes() {
		KeyStroke[] result = null;

		if (registeredActions != null) {
			result = new KeyStroke[registeredActions.size()];
			int i = 0;

			for (Enumeration e = registeredActions.keys(); e.hasMoreElements();) {
				result[i++] = (KeyStroke) e.nextElement();
			}
		}

		return result;
	}

	public boolean isRightToLeft() {
		return rightToLeft;
	}

	public void setRightToLeft(boolean rightToLeft) {
		this.rightToLeft = rightToLeft;
	}

	public boolean getIgnoreMouseEvent() {
		return ignoreMouseEvent;
	}

	public void setIgnoreMouseEvent(boolean ignoreMouseEvent) {
		this.ignoreMouseEvent = ignoreMouseEvent;
	}

	/**
	 * Handles clicks, presses, releases, enters and exits, either locally or by forwarding to
	 * redirectInput.
	 */
	protected void processMouseEvent(MouseEvent e) {
		if (ignoreMouseEvent) {
			ignoreMouseEvent = false;

			return;
		}

		// With the mouse check enabled, presses and releases on a component that is not showing
		// are consumed and logged instead of delivered.
		if (
			CHECK_MOUSE_EVENTS
				&& ((e.getID() == MouseEvent.MOUSE_PRESSED) || (e.getID() == MouseEvent.MOUSE_RELEASED))
				&& !isShowing()) {
			e.consume();

			PGUIUtilities.log(
				4, "[processMouseEvent] PComponent not showing! Ignored " + e + "");

			return;
		}

		PComponent rInp = getRedirectInput();

		// Without a redirect, listeners run first; an unconsumed press then opens the popup menu,
		// and an unconsumed release cancels a pending delayed popup.
		if (rInp == null) {
			fireMouseEvent(e);

			if (popupMenu != null && !e.isConsumed() && e.getID() == MouseEvent.MOUSE_PRESSED) {
				showPopupMenu(e);
			}

			if (popupTrigger && !e.isConsumed() && e.getID() == MouseEvent.MOUSE_RELEASED) {
				popupTrigger = false;
			}
		}
		else {
			if (redirectDispatch) {
				fireMouseEvent(e);

				if (e.isConsumed()) {
					return;
				}
			}

			// Coordinates are converted into the target's space before forwarding; the converted
			// point is recycled after setPoint.
			Point p = PGUIUtilities.convertPoint(this, e.getX(), e.getY(), rInp);
			e.setPoint(p);
			Recycler.recycle(p);
			e.setSource(rInp);
			rInp.processMouseEvent(e);
		}
	}

	protected void processMouseMotionEvent(MouseEvent e) {
		if (ignoreMouseEvent) {
			ignoreMouseEvent = false;

			return;
		}

		PComponent rInp = getRedirectInput();

		if (rInp == null) {
			fireMouseMotionEvent(e);

			// Dragging out of the component before the delay ends cancels the pending popup.
			if (
				popupTrigger
					&& !e.isConsumed()
					&& e.getID() == MouseEvent.MOUSE_DRAGGED
					&& !contains(e.getX(), e.getY())) {
				popupTrigger = false;
			}
		}
		else {
			if (redirectDispatch) {
				fireMouseMotionEvent(e);

				if (e.isConsumed()) {
					return;
				}
			}

			Point p = PGUIUtilities.convertPoint(this, e.getX(), e.getY(), rInp);
			e.setPoint(p);
			Recycler.recycle(p);
			e.setSource(rInp);
			rInp.processMouseMotionEvent(e);
		}
	}

	protected void processComponentEvent(ComponentEvent e) {
		fireComponentEvent(e);
	}

	protected void processContainerEvent(ContainerEvent e) {
		fireContainerEvent(e);
	}

	/**
	 * Single entry point for events: events to disposed components, events the shared filter
	 * rejects and events already consumed are dropped before processEvent.
	 */
	final public void dispatchEvent(Event e) {
		if (disposed) {
			return;
		}

		EventFilterQueue filter = getCurrentEventFilterQueue();

		if (filter != null && filter.isEventFiltered(e)) {
			return;
		}

		if (e.isConsumed()) {
			return;
		}

		processEvent(e);
	}

	/**
	 * Dispatches by event class; mouse events are split by ID into the button handler and the
	 * motion handler.
	 */
	protected void processEvent(Event e) {
		if (e instanceof PaintEvent) {
			boolean old = paintFromRM;

			try {
				paintFromRM = true;
				Rectangle area = ((PaintEvent) e).getArea();

				if (area == null) {
					return;
				}

				// Paints the requested area, then clears and recycles it so the same PaintEvent
				// cannot paint twice.
				paintImmediatelyImpl(area.x, area.y, area.width, area.height);
				((PaintEvent) e).setArea(null);
				Rectangle.recycle(area);
			}
			finally {
				paintFromRM = old;
			}
		}
		else if (e instanceof FocusEvent) {
			processFocusEvent((FocusEvent) e);
		}
		else if (e instanceof MouseEvent) {
			switch (e.getID()) {
				case MouseEvent.MOUSE_CLICKED :
				case MouseEvent.MOUSE_PRESSED :
				case MouseEvent.MOUSE_RELEASED :
				case MouseEvent.MOUSE_ENTERED :
				case MouseEvent.MOUSE_EXITED :
					processMouseEvent((MouseEvent) e);

					break;

				case MouseEvent.MOUSE_MOVED :
				case MouseEvent.MOUSE_DRAGGED :
					processMouseMotionEvent((MouseEvent) e);

					break;
			}
		}
		else if (e instanceof KeyEvent) {
			processKeyEvent((KeyEvent) e);
		}
		else if (e instanceof ComponentEvent) {
			processComponentEvent((ComponentEvent) e);

			// After the listeners, a move or resize sends bounds-changed hierarchy events to
			// descendants, but only when some descendant listens.
			switch (e.getID()) {
				case ComponentEvent.COMPONENT_MOVED :
				case ComponentEvent.COMPONENT_RESIZED :
					if (hierarchyChildrenBoundsListeners > 0) {
						createChildHierarchyEvents(HierarchyEvent.HIERARCHY_BOUNDS_CHANGED, 0L, null);
					}

					break;
			}
		}
		else if (e instanceof ContainerEvent) {
			processContainerEvent((ContainerEvent) e);
		}
		else if (e instanceof HierarchyEvent) {
			switch (e.getID()) {
				case HierarchyEvent.HIERARCHY_CHANGED :
					processHierarchyEvent((HierarchyEvent) e);

					break;

				case HierarchyEvent.HIERARCHY_BOUNDS_CHANGED :
					processHierarchyBoundsEvent((HierarchyEvent) e);

					break;
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns a new Dimension on each call, so changing it does not resize the component.
	 */
	public Dimension getSize() {
		return Dimension.getDimension(_bounds.width, _bounds.height);
	}

	public void setSize(Dimension size) {
		if (size != null) {
			setBounds(_bounds.x, _bounds.y, size.width, size.height);
		}
	}

	public void setSize(int aWidth, int aHeight) {
		setBounds(_bounds.x, _bounds.y, aWidth, aHeight);
	}

	public Point getLocation() {
		return Point.getPoint(_bounds.x, _bounds.y);
	}

	public int getX() {
		return _bounds.x;
	}

	/**
	 * Each single-coordinate setter skips setBounds when the value is unchanged.
	 */
	public void setX(int x) {
		if (x != _bounds.x) {
			setBounds(x, _bounds.y, _bounds.width, _bounds.height);
		}
	}

	public int getY() {
		return _bounds.y;
	}

	public void setY(int y) {
		if (y != _bounds.y) {
			setBounds(_bounds.x, y, _bounds.width, _bounds.height);
		}
	}

	public int getWidth() {
		return _bounds.width;
	}

	public void setWidth(int w) {
		if (w != _bounds.width) {
			setBounds(_bounds.x, _bounds.y, w, _bounds.height);
		}
	}

	public int getHeight() {
		return _bounds.height;
	}

	public void setHeight(int h) {
		if (h != _bounds.height) {
			setBounds(_bounds.x, _bounds.y, _bounds.width, h);
		}
	}
	
	/**
	 * Converts this component's origin to screen coordinates through the ancestor chain.
	 */
	public Point getLocationOnScreen() {
		Point result = Point.getPoint(0, 0);

		PGUIUtilities.convertPointToScreen(result, this);

		return result;
	}
	
	public void setLocation(Point location) {
		if (location != null) {
			setBounds(location.x, location.y, _bounds.width, _bounds.height);
		}
	}

	public void setLocation(int x, int y) {
		setBounds(x, y, _bounds.width, _bounds.height);
	}

	public Rectangle getBounds() {
		return Rectangle.getRectangle(_bounds.x, _bounds.y, _bounds.width, _bounds.height);
	}

	/**
	 * Reuses the caller's rectangle when one is given, avoiding an allocation.
	 */
	public Rectangle getBounds(Rectangle r) {
		if (r == null) {
			r = Rectangle.getRectangle(_bounds.x, _bounds.y, _bounds.width, _bounds.height);
		}
		else {
			r.setBounds(_bounds);
		}

		return r;
	}

	public void setBounds(Rectangle r) {
		if (r != null) {
			setBounds(r.x, r.y, r.width, r.height);
		}
	}

	/**
	 * Order: repaint the old and new area in the parent, store the new bounds, run the obscured
	 * check, send hierarchy bounds events, relayout on resize, then fire resized and moved events.
	 */
	public void setBounds(int x, int y, int w, int h) {
		if (x == _bounds.x && y == _bounds.y && w == _bounds.width && h == _bounds.height) {
			return;
		}

		// Bounds are stored silently: no repaint, relayout, events or obscured check.
		if (getFlag(AVOID_BOUNDS_NOTIFY)) {
			_bounds.setBounds(x, y, w, h);
			return;
		}

		boolean sizeChanged = w != _bounds.width || h != _bounds.height;
		boolean locationChanged = x != _bounds.x || y != _bounds.y;

		// One repaint covers both positions. Moving a 10x10 component from (0,0) to (20,0) gives
		// the union (0,0,30,10) in the parent.
		if (!getFlag(AVOID_REPAINT) && isShowing()) {
			PComponent parent = getParent();

			if (parent != null) {
				Rectangle union =
					Rectangle.getRectangle(_bounds.x, _bounds.y, _bounds.width, _bounds.height);
				PGUIUtilities.computeUnion(x, y, w, h, union);
				parent.repaint(union.x, union.y, union.width, union.height);
				Rectangle.recycle(union);
			}
		}

		// The old bounds are copied before _bounds is changed in place, and only when descendants
		// listen for bounds events.
		Rectangle oldBounds =
			(sizeChanged || locationChanged) && hierarchyChildrenBoundsListeners > 0
				? Rectangle.getRectangle(_bounds.x, _bounds.y, _bounds.width, _bounds.height)
				: null;
		_bounds.setBounds(x, y, w, h);

		// A resize is reported as a size change even if the location also moved; a pure move is
		// reported as a location change.
		if (sizeChanged) {
			RepaintManager.manager.checkObscured(this, RepaintManager.CHECKOBSCURED_SIZE_CHANGE);
		}

		if (!sizeChanged && locationChanged) {
			RepaintManager.manager.checkObscured(this, RepaintManager.CHECKOBSCURED_LOCATION_CHANGE);
		}

		if (oldBounds != null) {
			createChildHierarchyEvents(HierarchyEvent.HIERARCHY_BOUNDS_CHANGED, 0L, oldBounds);
		}

		if (sizeChanged) {
			PComponent parent = getParent();

			// While the parent is laying out, AVOID_REVALIDATE is set for the call so invalidate
			// does not climb into the parent being laid out and nothing is queued; the previous
			// flag value is restored afterwards.
			if (parent != null && parent.isLayouting()) {
				boolean val = getFlag(AVOID_REVALIDATE);
				setFlag(AVOID_REVALIDATE, true);
				invalidate();
				setFlag(AVOID_REVALIDATE, val);
			}
			else {
				revalidate();
			}

			if (listenerList.getListenerCount(ComponentListener.class) > 0) {
				dispatchEvent(new ComponentEvent(this, ComponentEvent.COMPONENT_RESIZED));
			}
		}

		if (locationChanged && listenerList.getListenerCount(ComponentListener.class) > 0) {
			dispatchEvent(new ComponentEvent(this, ComponentEvent.COMPONENT_MOVED));
		}
	}

	public boolean hasFocus() {
		return FocusManager.getShared().getFocusedComponent() == this;
	}

	public boolean hasTemporaryFocus() {
		return temporaryFocus;
	}

	/**
	 * Repaints the whole component; the null check covers disposed components.
	 */
	public void repaint() {
		if (_bounds != null) {
			repaint(0, 0, _bounds.width, _bounds.height);
		}
	}

	public void repaint(Rectangle r) {
		if (r != null) {
			repaint(r.x, r.y, r.width, r.height);
		}
	}

	/**
	 * Coordinates are in this component's space. Empty or negative areas, hidden or non-painting
	 * components and AVOID_REPAINT skip the request; otherwise RepaintManager queues it.
	 */
	public void repaint(int x, int y, int w, int h) {
		if (!getFlag(AVOID_REPAINT) && isVisible() && isPainting() && w > 0 && h > 0) {
			RepaintManager.manager.addPaintRequest(this, x, y, w, h);
		}
	}

	/**
	 * AVOID_REVALIDATE ignores the call completely.
	 */
	public void revalidate() {
		if (getFlag(AVOID_REVALIDATE)) {
			return;
		}
		
		// A parentless component other than a Desktop is only marked invalid and no layout is
		// queued.
		if (parent == null && !(this instanceof Desktop)) {
			invalidate();
		}
		else {
			invalidate();
			RepaintManager.manager.addValidateRequest(this);
		}
	}

	public void paintImmediately() {
		paintImmediately(0, 0, _bounds.width, _bounds.height);
	}

	/**
	 * Walks up until it finds an opaque component that is a validate root or a window and is not
	 * obscured, and paints from there so ancestors' backgrounds show through.
	 */
	public void paintImmediately(int x, int y, int w, int h) {
		if (!isShowing()) {
			return;
		}

		PComponent uBuf = null;

		if (!(this instanceof Desktop)) {
			PComponent comp = this;

			while (comp != null) {
				if (
					comp.isOpaque()
						&& (comp.isValidateRoot() || comp instanceof AbstractWindow)
						&& !comp.isObscured()) {
					uBuf = comp;

					break;
				}

				// Offsets add up before each step up, so x and y end in the coordinates of the
				// ancestor that will paint. A request at (0,0,10,10) on a child at (5,7) of such a
				// window becomes (5,7,10,10) on the window.
				x += comp._bounds.x;
				y += comp._bounds.y;
				comp = comp.parent;
			}

			// If no qualifying ancestor exists, nothing is painted.
			if (uBuf == null) {
				return;
			}
		}
		else {
			uBuf = this;
		}

		uBuf.paintImmediatelyImpl(x, y, w, h);
	}

	/**
	 * AVOID_HWDB is cleared for this paint so doPaint pushes the area to the display, and the
	 * previous value is restored in finally.
	 */
	protected void paintImmediatelyImpl(int x, int y, int w, int h) {
		boolean hwdb = getFlag(AVOID_HWDB);

		try {
			setFlag(AVOID_HWDB, getFlag(AVOID_HWDB));
			setFlag(AVOID_HWDB, false);

			// doPaint needs the caller to hold the shared RepaintManager lock.
			synchronized (RepaintManager.getShared()) {
				doPaint(x, y, w, h, ALPHA_FULL);
			}
		}
		finally {
			setFlag(AVOID_HWDB, hwdb);
		}
	}

	public void paintImmediately(Rectangle r) {
		if (r != null) {
			paintImmediately(r.x, r.y, r.width, r.height);
		}
	}

	// you should be synchronized in RepaintManager when calling this
	private void doPaint(int x, int y, int w, int h, int alpha) {
		// Clips the request to the part of the component that is visible on screen before drawing.
		Rectangle area = Rectangle.getRectangle(x, y, w, h);
		Rectangle vis = getVisibleRect();

		PGUIUtilities.computeIntersection(vis.x, vis.y, vis.width, vis.height, area);

		boolean dbEnabled = RepaintManager.manager.isDoubleBufferingEnabled();
		Graphics g = null;
		alpha = ALPHA_FULL;

		try {
			g = getGraphics();

			if (g == null) {
				return;
			}

			// Paints directly through the clipped graphics when double buffering is off or the
			// buffer is missing or empty; otherwise it goes through the tiled buffered path.
			Image buffer =
				dbEnabled ? RepaintManager.manager.getOffscreenBuffer(this) : null;

			if (buffer == null || buffer.getWidth() <= 0 || buffer.getHeight() <= 0) {
				g.setClip(area.x, area.y, area.width, area.height);
				this.paint(g);
			}
			else {
				doPaintWithBuffer(this, g, area, buffer, alpha);
			}

			// After painting, the area is converted into desktop coordinates and Env is asked to
			// update that part of the display, unless AVOID_HWDB is set.
			if (!getFlag(AVOID_HWDB)) {
				Env env = Env.getShared();

				if (env.isHWDBEnabled()) {
					try {
						Rectangle tmpArea = area;
						area = PGUIUtilities.convertRectangle(this, area, env.getCurrentDesktop());
						Recycler.recycle(tmpArea);

						env.updateDisplay(area.x, area.y, area.width, area.height);
					}
					catch (Throwable ex) {
						// display update failures are ignored
					}
				}
			}
		}
		finally {
			// Graphics and rectangles come from pools and go back to them here, on every exit
			// path.
			if (g != null) {
				g.dispose();
				Graphics.recycle(g);
				g = null;
			}

			Recycler.recycle(area);
			Recycler.recycle(vis);
		}
	}

	/**
	 * Paints area through a buffer that may be smaller than the area by cutting it into tiles. For
	 * a 250x120 area at (0,0) and a 100x100 buffer, columns are 100, 100 and 50 wide and rows 100
	 * and 20 high, giving six tiles.
	 */
	private void doPaintWithBuffer(
		PComponent c,
		Graphics g,
		Rectangle area,
		Image buf,
		int alpha) {
		buf.setAlpha(alpha != ALPHA_FULL ? alpha : ALPHA_FULL);
		Graphics bufGraphics = RepaintManager.manager.getOffscreenBufferGraphics(c);

		// paint the component in the offscreenBuffer
		int endX = area.x + area.width;
		int endY = area.y + area.height;
		int rectWidth = buf.getWidth();
		int rectHeight = buf.getHeight();

		// A tile never exceeds the area, so a buffer larger than the area is used as a single
		// tile.
		if (rectWidth > area.width) {
			rectWidth = area.width;
		}

		if (rectHeight > area.height) {
			rectHeight = area.height;
		}

		try {
			// ANCESTOR_USE_BUFFER stops paint from starting another buffered pass inside this one,
			// and paintChildren copies it to each child.
			c.setFlag(ANCESTOR_USE_BUFFER, true);
			c.setFlag(PAINTING_TILE, false);

			for (int pX = area.x; pX < endX; pX += rectWidth) {
				int pWidth =
					(pX + rectWidth) > endX ? (endX - pX) : rectWidth;

				for (int pY = area.y; pY < endY; pY += rectHeight) {
					int pHeight =
						(pY + rectHeight) > endY ? (endY - pY) : rectHeight;
					// Shifting by minus the tile origin makes the tile's top-left land at the
					// buffer's (0,0); the tile is then drawn back at (pX,pY), clipped to the tile,
					// and the shift undone.
					bufGraphics.translate(-pX, -pY);
					bufGraphics.setClip(pX, pY, pWidth, pHeight);
					c.paint(bufGraphics);

					g.setClip(pX, pY, pWidth, pHeight);
					g.drawImage(buf, pX, pY);

					bufGraphics.translate(pX, pY);
				}
			}
		}
		finally {
			c.setFlag(ANCESTOR_USE_BUFFER, false);
			c.setFlag(PAINTING_TILE, false);

			bufGraphics.dispose();
			Graphics.recycle(bufGraphics);
		}
	}

	/**
	 * Sets this component's color and font, then paints background, border, children and focus
	 * ring in that order, or hands the whole paint to the buffer when the component is
	 * translucent.
	 */
	public void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();

		if (width <= 0 || height <= 0) {
			return;
		}

		g.setColor(getForeground());
		g.setFont(getFont());

		Rectangle clipBounds = g.getClipBounds();
		boolean newClip = false;

		// With no clip the whole component is painted; otherwise the clip is capped at the
		// component's width and height, leaving its position unchanged.
		if (clipBounds == null) {
			clipBounds = Rectangle.getRectangle(0, 0, width, height);
			newClip = true;
		}
		else {
			clipBounds.width = clipBounds.width > width ? width : clipBounds.width;
			clipBounds.height = clipBounds.height > height ? height : clipBounds.height;
		}

		if (clipBounds.width <= 0 || clipBounds.height <= 0) {
			Recycler.recycle(clipBounds);
			return;
		}

		RepaintManager rp = RepaintManager.manager;
		updateBounds = true;

		int alphaValue = getAlpha();

		// Translucent double-buffered components paint themselves into the buffer and blend it in;
		// at ALPHA_NONE nothing is drawn.
		if (
			!getFlag(ANCESTOR_USE_BUFFER)
				&& getAlpha() != ALPHA_FULL
				&& isDoubleBuffered()
				&& rp.getOffscreenBuffer(this) != null) {
			if (alphaValue != ALPHA_NONE) {
				doPaintWithBuffer(this, g, clipBounds, rp.getOffscreenBuffer(this), alphaValue);
			}
		}
		else {
			// isOptimizedDrawingEnabled returns false in this class, so here optimizedChildren is
			// false unless a subclass overrides it.
			boolean optimizedChildren = getComponentCount() > 0 && isOptimizedDrawingEnabled();

			if (!optimizedChildren) {
				componentsBounds = getComponentsBounds();
			}

			if (newClip) {
				g.setClip(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
			}

			// The background is skipped when one visible, painting, opaque, fully opaque child
			// covers the whole clip.
			if (!optimizedChildren && !rectangleContained(clipBounds, componentsBounds, getComponentCount())) {
				paintComponent(g);
			}

			paintBorder(g);
			paintChildren(g);
			paintFocus(g);
		}

		Recycler.recycle(clipBounds);
	}

	private boolean[] rectanglesContained(
			Rectangle[] area,
			Rectangle[] compsBounds,
			int cCount)
	{
		boolean[] result = null;
		if (compsBounds != null && compsBounds.length > 1 && getComponentCount() > 0)
		{
			boolean initCache = (cachedBooleans == null || cachedBooleans.length != cCount + 1);
			result = (initCache ? new boolean[cCount + 1] : cachedBooleans);

			for (int i = 0; i < result.length; ++i) {
				result[i] = false;
			}
			cachedBooleans = result;

			for (int i = 1; i < cCount; ++i) {
				if (area[i] != null) {
					for (int j = 0; j < i; ++j) {
						if (PGUIUtilities.isRectangleContainingRectangle(compsBounds[j], area[i])) {
							PComponent child = this.getComponent(j);

							if (
								child.isVisible()
									&& child.isPainting()
									&& child.isOpaque()
									&& child.getAlpha() == ALPHA_FULL) {
								result[i] = true;
								break;
							}
						}
					}
				}
				else {
					result[i] = true;
				}
			}
		}

		return result;
	}

	/**
	 * Looks at children with index below cCount, which are the ones drawn above, and decides by
	 * the first visible painting one whose bounds contain area: true only if it is opaque at full
	 * alpha. Returns false when compsBounds has one entry or none.
	 */
	private boolean rectangleContained(Rectangle area, Rectangle[] compsBounds, int cCount) {
		PComponent child;
		if (compsBounds.length > 1 && getComponentCount() > 0) {
			for (int j = 0; j < cCount; ++j) {
				if (PGUIUtilities.isRectangleContainingRectangle(compsBounds[j], area)) {
					child = components[j];
					if (child == null) {
						continue;
					}

					if (child.isVisible()
						&& child.isPainting()) {
						return (
							child.isOpaque()
								&& child.getAlpha() == ALPHA_FULL);
					}
				}
			}
		}

		return false;
	}

	/**
	 * Draws children from the last index to the first, skipping any child whose visible part a
	 * sibling above fully covers; each child gets its own translated and clipped graphics.
	 */
	protected void paintChildren(Graphics g) {
		int cnt = componentCount - 1;

		if (cnt < 0) {
			return;
		}

		PComponent c = null;
		Graphics clipedG = g;
		Rectangle clipBounds = null;
		Object[] oldBoundsArray = null;

		try {
			clipBounds = g.getClipBounds();

			// componentsBounds is rebuilt when paint marked it stale or it was cleared by the
			// previous call.
			if (updateBounds || componentsBounds == null) {
				componentsBounds = getComponentsBounds();
			}

			Rectangle compArea = Rectangle.getRectangle(0, 0, 0, 0);

			for (; cnt >= 0; --cnt) {
				c = components[cnt];

				// Children that are not attached, visible and painting are skipped; a null slot is
				// skipped too.
				if (
					c == null
						|| !c.isNotified()
						|| !c.isVisible()
						|| !c.isPainting()) {
					continue;
				}

				Rectangle tmp = c._bounds;

				// compArea becomes the part of the child that intersects the current clip, in this
				// component's coordinates.
				if (clipBounds == null) {
					compArea.setBounds(tmp);
				}
				else {
					compArea.setBounds(clipBounds);
					PGUIUtilities.computeIntersection(tmp.x, tmp.y, tmp.width,
							tmp.height, compArea);
				}

				if (!compArea.isEmpty()) {
					// Passing cnt limits the covering test to siblings with lower indices, which
					// paint over this child.
					if (!rectangleContained(compArea, componentsBounds, cnt)) {
						// actual painting of the child
						clipedG.clipRect(tmp.x, tmp.y, tmp.width, tmp.height);
						clipedG.translate(tmp.x, tmp.y);
						clipedG.clipRect(compArea.x - tmp.x, compArea.y - tmp.y,
								compArea.width, compArea.height);
						clipedG.setColor(c.getForeground());
						clipedG.setFont(c.getFont());
						try {
							// The child inherits the buffered-paint flags only while its paint
							// runs, then both are cleared.
							c.setFlag(ANCESTOR_USE_BUFFER, getFlag(ANCESTOR_USE_BUFFER));
							c.setFlag(PAINTING_TILE, getFlag(PAINTING_TILE));
							c.updateBounds = true;
							c.paint(clipedG);
						}
						finally {
							c.setFlag(ANCESTOR_USE_BUFFER, false);
							c.setFlag(PAINTING_TILE, false);
						}
						// The translation is undone and the saved clip reset so the next sibling
						// starts from the parent's state.
						clipedG.translate(-tmp.x, -tmp.y);
						// restore graphics; setClip() works relative to origin
						clipedG.setClip(clipBounds);
					}
				}
			}

			// Cleared so the next paint recomputes bounds instead of using references to stale
			// children.
			componentsBounds = null;

			Recycler.recycle(compArea);
		}
		catch (ArrayIndexOutOfBoundsException ae) {
			if (Env.DEBUG) {
				PGUIUtilities.log(1, "", ae);
			}
		}

		Rectangle.recycle(clipBounds);

		if (oldBoundsArray != null) {
			for (int i = 0; i < oldBoundsArray.length; ++i) {
				Recycler.recycle((Recyclable) oldBoundsArray[i]);
				oldBoundsArray[i] = null;
			}
		}
	}

	/**
	 * The array holds the children's own live _bounds objects, reallocated only when the child
	 * count changes.
	 */
	protected Rectangle[] getComponentsBounds() {
		if (componentsBounds == null || componentsBounds.length != componentCount) {
			componentsBounds = new Rectangle[componentCount];
		}

		for (int i = 0; i < componentCount; i++) {
			PComponent child = components[i];

			if (child != null && child._bounds != null) {
				componentsBounds[i] = child._bounds;
			}
			else {
				if (Env.DEBUG) {
					PGUIUtilities.log(
						1,
						"\r\n[Fatal ERROR] this PComponent[" + this + "] hase \nchild[" + child + "] which is disposed !!!");
				}
				// A missing child gets an empty rectangle so the covering tests never see a null
				// entry.
				componentsBounds[i] = Rectangle.getRectangle(0, 0, 0, 0);
			}
		}

		return componentsBounds;
	}

	/**
	 * True when the content area inside the insets is fully covered by an opaque child; with
	 * insets of 2 on a 100x40 component the tested area is (2,2,96,36).
	 */
	protected boolean isOverlapped() {
		Insets insets = getInsets();

		Rectangle bounds = Rectangle.getRectangle(
			insets.left,
			insets.top,
			_bounds.width - insets.left - insets.right,
			_bounds.height - insets.top - insets.bottom);
		componentsBounds = getComponentsBounds();

		boolean consume = rectangleContained(bounds, componentsBounds, getComponentCount());

		Recycler.recycle(bounds);
		Recycler.recycle(insets);

		updateBounds = false;

		return consume;
	}

	/**
	 * Background and content drawing is handed to the UI delegate; without one nothing is drawn.
	 */
	protected void paintComponent(Graphics g) {
		if (ui != null) {
			ui.update(g, this);
		}
	}

	/**
	 * A composite background image can turn off the border; any other image, or none, leaves the
	 * border painted.
	 */
	public boolean isBorderPainted() {
		Image image = getBackgroundImage();
		return
			image == null
			||
			!(image instanceof CompositeImage)
			||
			((CompositeImage) image).isBorderNeeded(this);
	}

	/**
	 * The border is drawn inside the focus insets, leaving the outer ring for paintFocus. A 100x40
	 * component with focus insets of 2 gets its border at (2,2,96,36).
	 */
	protected void paintBorder(Graphics g) {
		if (isBorderPainted()) {
			AbstractBorder border = getBorder();

			if (border != null) {
				border.paint(this, g, tempFocusInsets.left, tempFocusInsets.top,
						_bounds.width - tempFocusInsets.left - tempFocusInsets.right,
						_bounds.height - tempFocusInsets.top - tempFocusInsets.bottom);
			}
		}
	}

	/**
	 * All three must hold: painting is switched on, this component has focus and FocusManager
	 * allows focus painting.
	 */
	public boolean isFocusBorderPainted() {
		return
				focusBorderPainted
				&&
				hasFocus() && FocusManager.getShared().isFocusPainted();
	}

	public void setFocusBorderPainted(boolean focusPainted) {
		if (focusBorderPainted != focusPainted) {
			focusBorderPainted = focusPainted;

			repaint();
		}
	}

	/**
	 * A focus border whose insets are all zero is never painted.
	 */
	protected void paintFocus(Graphics g) {
		if (!tempFocusInsets.isEmpty() && isFocusBorderPainted()) {
			focusBorder.paint(this, g, 0, 0, _bounds.width, _bounds.height);
		}
	}

	public AbstractBorder getFocusBorder() {
		return focusBorder;
	}

	/**
	 * The focus insets are computed once here and kept, and a null border zeroes them; no relayout
	 * or repaint is requested.
	 */
	public void setFocusBorder(AbstractBorder focusBorder) {
		if (focusBorder != this.focusBorder) {
			if (focusBorder == null) {
				tempFocusInsets.setInsets(0, 0, 0, 0);
			}
			else {
				tempFocusInsets = focusBorder.getBorderInsets(this, tempFocusInsets);
			}

			this.focusBorder = focusBorder;
		}
	}

	public AbstractBorder getBorder() {
		return border;
	}

	/**
	 * A border change always repaints but relayouts only when the insets differ or one side of the
	 * change is null.
	 */
	public void setBorder(AbstractBorder border) {
		if (this.border != border) {
			AbstractBorder oldBorder = this.border;
			this.border = border;

			// With both borders present, their insets are compared before deciding on revalidate,
			// and both temporary Insets are recycled.
			if (border != null && oldBorder != null) {
				Insets newInsets = border.getBorderInsets(this);
				Insets oldInsets = oldBorder.getBorderInsets(this);

				if (!newInsets.equals(oldInsets)) {
					revalidate();
				}

				Insets.recycle(newInsets);
				Insets.recycle(oldInsets);
			}
			else {
				revalidate();
			}

			repaint();
		}
	}

	/**
	 * Case-insensitive lookup of the three style strings; anything else yields IMAGE_CENTERED.
	 */
	public static int getImageDrawingStyle(String style) {
		int result = IMAGE_CENTERED;

		if (style == null || style.length() <= 0) {
			return result;
		}

		if (style.equalsIgnoreCase(IMAGE_CENTERED_STRING)) {
			result = IMAGE_CENTERED;
		}
		else if (style.equalsIgnoreCase(IMAGE_TILED_STRING)) {
			result = IMAGE_TILED;
		}
		else if (style.equalsIgnoreCase(IMAGE_STRETCHED_STRING)) {
			result = IMAGE_STRETCHED;
		}

		return result;
	}

	public static EventFilterQueue getCurrentEventFilterQueue() {
		return currentEventFilterQueue;
	}

	public static void setCurrentEventFilterQueue(EventFilterQueue aQueue) {
		currentEventFilterQueue = aQueue;
	}

	/**
	 * The int mask 1 << flagID is widened to long. For DOUBLE_BUFFERED (4) the mask is 16.
	 */
	public boolean getFlag(int flagID) {
		return (flags & 1 << flagID) != 0L;
	}

	/**
	 * Changing one of the two hierarchy opt-out flags changes whether this component counts as
	 * listening. Clearing AVOID_HIERARCHY_EVENTS adds one to the parent's and every ancestor's
	 * count, and setting it subtracts one.
	 */
	public void setFlag(int flagID, boolean avoid) {
		long oldFlags = flags;
		flags = avoid ? flags | 1 << flagID : flags & ~(1 << flagID);
		// 32768 and 65536 are the hierarchy and hierarchy bounds listening masks
		long changedFlag =
			oldFlags == flags
				? 0L
				: (flagID == AVOID_HIERARCHY_EVENTS ? 32768L : 0L)
					| (flagID == AVOID_HIERARCHY_BOUNDS_EVENTS ? 65536L : 0L);

		if (changedFlag != 0L && parent != null) {
			parent.adjustListeningChildren(changedFlag, avoid ? -1 : 1);
		}
	}

	/**
	 * A focus border always makes the component count as non-opaque, so paintImmediately and the
	 * covering tests look past it.
	 */
	public boolean isOpaque() {
		Image image = getBackgroundImage();

		return
			focusBorder == null
				&& getFlag(IS_OPAQUE)
				&& (
					!(image instanceof CompositeImage)
						|| ((CompositeImage) image).isComponentOpaque(this));
	}

	/**
	 * Fires an "opaque" property change; no repaint is requested.
	 */
	public void setOpaque(boolean isOpaque) {
		boolean old = getFlag(IS_OPAQUE);

		if (old != isOpaque) {
			setFlag(IS_OPAQUE, isOpaque);
			firePropertyChange("opaque", old, isOpaque);
		}
	}

	public boolean isFocusTraversable() {
		return getFlag(FOCUS_TRAVERSABLE);
	}

	public void setFocusTraversable(boolean focusTraversable) {
		boolean old = getFlag(FOCUS_TRAVERSABLE);

		if (old != focusTraversable) {
			setFlag(FOCUS_TRAVERSABLE, focusTraversable);
			firePropertyChange("focusTraversable", old, focusTraversable);
		}
	}

	public boolean isOptimizedDrawingEnabled() {
		return false;
	}

	public boolean isDoubleBuffered() {
		return getFlag(DOUBLE_BUFFERED);
	}

	/**
	 * Repaints even when the value did not change.
	 */
	public void setDoubleBuffered(boolean db) {
		setFlag(DOUBLE_BUFFERED, db);
		repaint();
	}

	/**
	 * Insets come from a composite background image first, then the border, else zero, and the
	 * focus insets are added on top. A 1-pixel border with 2-pixel focus insets gives 3 on each
	 * side. isOverlapped recycles the returned object.
	 */
	public Insets getInsets() {
		Insets result;
		Image image = getBackgroundImage();

		if (image != null && image instanceof CompositeImage) {
			result = ((CompositeImage) image).getImageInsets(this);
		}
		else if (border != null) {
			result = border.getBorderInsets(this);
		}
		else {
			result = Insets.getInsets(0, 0, 0, 0);
		}

		if (!tempFocusInsets.isEmpty()) {
			result.addInsets(
					tempFocusInsets.top,
					tempFocusInsets.left,
					tempFocusInsets.bottom,
					tempFocusInsets.right
			);
		}

		return result;
	}


	/**
	 * Variant that fills the caller's object when there is neither a composite image nor a border;
	 * otherwise the image or border handles it.
	 */
	public Insets getInsets(Insets insets) {
		Image image = getBackgroundImage();
		if (image != null && image instanceof CompositeImage) {
			insets = ((CompositeImage) image).getImageInsets(this, insets);
		}
		else if (border != null) {
			insets = border.getBorderInsets(this, insets);
		}
		else if (insets == null) {
			insets = Insets.getInsets(0, 0, 0, 0);
		} else {
			insets.setInsets(0, 0, 0, 0);
		}

		if (!tempFocusInsets.isEmpty()) {
			insets.addInsets(
					tempFocusInsets.top,
					tempFocusInsets.left,
					tempFocusInsets.bottom,
					tempFocusInsets.right
			);
		}

		return insets;
	}

	public void requestFocus() {
		requestFocus(false);
	}

	public void requestFocus(boolean temporary) {
		requestFocus(temporary, false);
	}

	/**
	 * Ignored when REQUEST_FOCUS_ENABLED is clear; otherwise FocusManager decides whether focus
	 * really moves.
	 */
	public void requestFocus(boolean temporary, boolean modifiedFocusManager) {
		if (!isRequestFocusEnabled()) {
			return;
		}

		FocusManager fm = FocusManager.getShared();

		fm.setFocusedComponent(this, temporary, modifiedFocusManager);
	}

	public int getComponentCount() {
		return componentCount;
	}

	/**
	 * Identity search from the end; -1 for null or a component that is not a direct child.
	 */
	public int getComponentIndex(PComponent comp) {
		if (comp != null) {
			for (int i = getComponentCount() - 1; i >= 0; i--) {
				if (getComponent(i) == comp) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Unlike addImpl and remove(int), a bad index throws ArrayIndexOutOfBoundsException here.
	 */
	public PComponent getComponent(int n) {
		if (n < 0 || n >= componentCount) {
			throw new ArrayIndexOutOfBoundsException("No child at index: " + n);
		}

		return components[n];
	}

	/**
	 * Returns a copy, so changing the child list afterwards does not change it; disposeChildren
	 * iterates such a copy while removing.
	 */
	public PComponent[] getComponents() {
		PComponent[] result = new PComponent[componentCount];

		if (componentCount > 0) {
			System.arraycopy(components, 0, result, 0, componentCount);
		}

		return result;
	}

	/**
	 * Looks one level deep, with x and y in this component's coordinates. It returns the first
	 * visible, painting child containing the point, or this component, or null when the point is
	 * outside or the component is disposed.
	 */
	public PComponent getComponentAt(int x, int y) {
		if (disposed || !contains(x, y)) {
			return null;
		}

		PComponent compAt = this;

		for (int i = 0; i < componentCount; i++) {
			PComponent comp = components[i];

			// The point is shifted into the child's coordinates before calling its contains.
			if (
				comp != null
					&& comp.isVisible()
					&& comp.isPainting()
					&& comp.contains(x - comp._bounds.x, y - comp._bounds.y)) {
				compAt = comp;

				break;
			}
		}

		return compAt;
	}

	/**
	 * Strict test: a component is not its own ancestor.
	 */
	public boolean isAncestorOf(PComponent c) {
		if (c != null) {
			for (PComponent parent = c.parent; parent != null; parent = parent.parent) {
				if (parent == this) {
					return true;
				}
			}
		}

		return false;
	}

	public PComponent add(PComponent comp) {
		addImpl(comp, null, -1);

		return comp;
	}

	public PComponent add(PComponent comp, int index) {
		addImpl(comp, null, index);

		return comp;
	}

	public PComponent add(PComponent comp, Object constraints) {
		addImpl(comp, constraints, -1);
		
		return comp;
	}
	
	public PComponent add(Object constraints, PComponent comp) {
		addImpl(comp, constraints, -1);

		return comp;
	}

	public PComponent add(PComponent comp, Object constraints, int index) {
		addImpl(comp, constraints, index);

		return comp;
	}

	/**
	 * Index -1 appends. The component is rejected if null, out of range, this component itself or
	 * one of its ancestors, and it is removed from any earlier parent first.
	 */
	protected void addImpl(PComponent comp, Object constraints, int index) {
		if (comp == null) {
			throw new IllegalArgumentException("Cannot add null child");
		}

		if (index > componentCount || index < -1) {
			throw new IllegalArgumentException("Illegal position: " + index);
		}

		if (comp == this) {
			throw new IllegalArgumentException("Cannot add component to itself");
		}

		// Adding an ancestor would create a cycle in the parent chain.
		if (comp.isAncestorOf(this)) {
			throw new IllegalArgumentException("Cannot add component's parent to component");
		}

		if (comp.parent != null) {
			if (comp.parent == this) {
				if (Env.DEBUG) {
					PGUIUtilities.log(
						2,
						"Trying to add again already added component!!!!",
						new Throwable()
					);
				}
			}

			comp.parent.remove(comp);
		}

		// Doubles the capacity when full: a sixth child grows the array from 5 to 10 slots.
		if (componentCount == components.length) {
			PComponent[] temp = new PComponent[componentCount * 2];
			System.arraycopy(components, 0, temp, 0, componentCount);
			components = temp;
		}

		// Inserting shifts the tail right: with 3 children and index 1, slots 1 and 2 move to 2
		// and 3.
		if (index == -1 || index == componentCount) {
			components[componentCount] = comp;
		}
		else {
			System.arraycopy(
				components,
				index,
				components,
				index + 1,
				componentCount - index
			);
			components[index] = comp;
		}

		componentCount++;
		comp.parent = this;
		// The new child's listening total, its own plus its subtree's, is added to this component
		// and every ancestor.
		adjustListeningChildren(32768L, comp.numListening(32768L));
		adjustListeningChildren(65536L, comp.numListening(65536L));

		if (valid) {
			invalidate();
		}

		// A child added to an attached tree is attached at once; otherwise it waits for this
		// component's addNotify.
		if (notified) {
			comp.addNotify();
		}

		// The layout is told before the componentAdded hook, the container event and the hierarchy
		// events.
		if (layout != null) {
			layout.addLayoutComponent(comp, constraints);
		}

		componentAdded(comp, index);

		RepaintManager.manager.checkObscured(comp, RepaintManager.CHECKOBSCURED_HIERARCHY_CHANGE);

		if (listenerList.getListenerCount(ContainerListener.class) > 0) {
			dispatchEvent(new ContainerEvent(this, ContainerEvent.COMPONENT_ADDED, comp));
		}

		// Hierarchy events go to the added child's subtree with this component as the new parent.
		comp.createHierarchyEvents(HierarchyEvent.HIERARCHY_CHANGED, comp, this, HierarchyEvent.PARENT_CHANGED, null);

		revalidate();
	}

	/**
	 * Moves an existing child to a new index without removing it; a component with another parent
	 * is added instead.
	 */
	public void reposition(PComponent comp, int index) {
		if (comp == null) {
			throw new IllegalArgumentException("Cannot reposition a null child");
		}

		// For an existing child, index == componentCount is rejected because the child already
		// occupies one of the slots.
		if (index > componentCount || index < -1 || (comp.parent == this && index == componentCount)) {
			throw new IllegalArgumentException("Illegal position: " + index);
		}

		if (comp.parent != this) {
			addImpl(comp, null, index);
		}
		else {
			// Index -1 means the last slot. Moving index 0 to 2 in a list of 4 shifts slots 1 and
			// 2 down to 0 and 1 and puts the child at 2.
			int newIndex = index == -1 ? componentCount - 1 : index;

			int oldIndex = getComponentIndex(comp);

			if (oldIndex != -1 && oldIndex != newIndex) {
				if (oldIndex < newIndex) {
					System.arraycopy(
						components,
						oldIndex + 1,
						components,
						oldIndex,
						newIndex - oldIndex
					);
				}
				else {
					System.arraycopy(
						components,
						newIndex,
						components,
						newIndex + 1,
						oldIndex - newIndex
					);
				}
				components[newIndex] = comp;

				RepaintManager.manager.checkObscured(comp, RepaintManager.CHECKOBSCURED_HIERARCHY_CHANGE);

				if (valid) {
					invalidate();
				}
			}
		}
	}

	/**
	 * Order: removeNotify while the child still has its parent link, so its window bindings can be
	 * found, then layout removal, listener counts, unlinking and compaction of the array.
	 */
	public void remove(int index) {
		if (index >= componentCount || index < 0) {
			throw new IllegalArgumentException("Illegal index: " + index);
		}

		PComponent comp = components[index];

		if (comp == null) {
			return;
		}

		// Only an attached child gets removeNotify, mirroring addImpl.
		if (notified) {
			comp.removeNotify();
		}

		if (layout != null) {
			layout.removeLayoutComponent(comp);
		}

		// Subtracts exactly what addImpl added for this child.
		adjustListeningChildren(32768L, -comp.numListening(32768L));
		adjustListeningChildren(65536L, -comp.numListening(65536L));

		comp.parent = null;
		// Shifts the tail left by one; the freed last slot is nulled below.
		System.arraycopy(components, index + 1, components, index, componentCount - index - 1);
		componentCount--;
		components[componentCount] = null;

		if (valid) {
			invalidate();
		}

		componentRemoved(comp, index);

		RepaintManager.manager.checkObscured(comp, RepaintManager.CHECKOBSCURED_HIERARCHY_CHANGE);

		if (listenerList.getListenerCount(ContainerListener.class) > 0) {
			dispatchEvent(new ContainerEvent(this, ContainerEvent.COMPONENT_REMOVED, comp));
		}

		comp.createHierarchyEvents(HierarchyEvent.HIERARCHY_CHANGED, comp, this, HierarchyEvent.PARENT_CHANGED, null);

		revalidate();
	}

	/**
	 * Does nothing when the component is not a direct child; otherwise removes it by index,
	 * searching from the end.
	 */
	public void remove(PComponent comp) {
		if (comp == null) {
			throw new IllegalArgumentException("Cannot remove null child");
		}

		if (comp.parent != this) {
			return;
		}

		for (int i = componentCount - 1; i >= 0; --i) {
			if (components[i] == comp) {
				remove(i);

				break;
			}
		}
	}

	/**
	 * The children's listener totals are subtracted once up front, and children are removed from
	 * the last index down, so no array shifting is needed.
	 */
	public void removeAll() {
		if (componentCount > 0) {
			// while decreasing dont adjust every comp
			adjustListeningChildren(32768L, -hierarchyChildrenListeners);
			adjustListeningChildren(65536L, -hierarchyChildrenBoundsListeners);

			// Each slot is nulled before its component is notified, so the array never holds a
			// detached component.
			while (componentCount > 0) {
				final PComponent comp = components[componentCount - 1];
				components[componentCount - 1] = null;

				if (comp != null) {

					if (notified) {
						comp.removeNotify();
					}

					if (layout != null) {
						layout.removeLayoutComponent(comp);
					}

					comp.parent = null;
					// The hook receives the index the child had before the count drops.
					componentRemoved(comp, componentCount - 1);

					if (listenerList.getListenerCount(ContainerListener.class) > 0) {
						dispatchEvent(new ContainerEvent(this, ContainerEvent.COMPONENT_REMOVED, comp));
					}

					comp.createHierarchyEvents(HierarchyEvent.HIERARCHY_CHANGED, comp, this, HierarchyEvent.PARENT_CHANGED, null);
				}

				componentCount--;
			}

			if (valid) {
				invalidate();
			}

			revalidate();
		}
	}

	protected void componentAdded(PComponent comp, int index) {
	}

	protected void componentRemoved(PComponent comp, int index) {
	}

	public LayoutManager getLayout() {
		return layout;
	}

	/**
	 * Only invalidates, without queueing layout; existing children are not handed to the new
	 * layout manager.
	 */
	public void setLayout(LayoutManager layout) {
		if (this.layout != layout) {
			this.layout = layout;

			if (valid) {
				invalidate();
			}
		}
	}

	/**
	 * IS_LAYOUTING is set for the layout so children resized by it invalidate without
	 * revalidating, and validateTree does not run again.
	 */
	public void doLayout() {
		LayoutManager lm = layout;

		if (lm != null) {
			setFlag(IS_LAYOUTING, true);

			try {
				lm.layout(this);
			}
			finally {
				setFlag(IS_LAYOUTING, false);
			}
		}
	}

	public boolean isLayouting() {
		return getFlag(IS_LAYOUTING);
	}

	/**
	 * Marks this component invalid and climbs the parent chain until a parent that is already
	 * invalid, a component with AVOID_REVALIDATE or a validate root stops it.
	 */
	public void invalidate() {
		if (valid) {
			LayoutManager lm = layout;

			if (lm != null) {
				lm.invalidateLayout(this);
			}

			valid = false;
		}

		// A validate root keeps its own invalidation from spreading to its parent.
		if (parent != null
				&&
				parent.valid
				&&
				!getFlag(AVOID_REVALIDATE)
				&&
				!getFlag(VALIDATE_ROOT)) {
			parent.invalidate();
		}
	}

	/**
	 * Invalidates depth first, children before their parent.
	 */
	public void invalidateTree() {
		for (int i = 0; i < componentCount; ++i) {
			PComponent child = components[i];

			if (child != null) {
				child.invalidateTree();
			}
		}

		if (valid) {
			invalidate();
		}
	}

	/**
	 * If the parent is invalid too, validation starts at the topmost invalid ancestor in the
	 * unbroken chain. With R, P and C all invalid, C.validate validates R, whose validateTree then
	 * reaches P and C.
	 */
	public void validate() {
		if (!valid) {
			PComponent p = getParent();

			if (p != null && !p.valid) {
				// validate starting from the topmost invalid ancestor
				PComponent root = p;

				while (root != null && !root.valid) {
					p = root;
					root = root.getParent();
				}

				p.validate();
			}
			else {
				validateTree();
			}
		}
	}

	/**
	 * Returns early if valid or already laying out. The component is marked valid before its
	 * children validate, so they see a valid parent and run their own validateTree instead of
	 * climbing back up.
	 */
	protected void validateTree() {
		if (valid) {
			return;
		}

		if (getFlag(IS_LAYOUTING)) {
			return;
		}

		// Layout runs before children validate, so children lay themselves out with their final
		// sizes.
		doLayout();
		valid = true;
		skipValidate = false;

		for (int i = 0; i < componentCount; ++i) {
			PComponent c = components[i];

			if (c != null) {
				c.validate();
			}
		}
	}

	/**
	 * Fires even when the old and new values are equal. Listeners run from most recently added
	 * back, one throwing listener does not stop the others, and the event object is returned to
	 * its pool afterwards.
	 */
	public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		Object[] listeners = listenerList.getListenerList();
		PropertyChangeEvent evt = PropertyChangeEvent.getInstance(this, propertyName, oldValue, newValue);

		PropertyChangeListener l;

		// The listener list is stored as class/listener pairs, hence the step of 2.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] != null && listeners[i] == PropertyChangeListener.class) {
				l = (PropertyChangeListener) listeners[i + 1];

				try {
					l.propertyChange(evt);
				}
				catch (Throwable ex) {
					if (Env.DEBUG) {
						PGUIUtilities.log(1, "", ex);
					}
				}
			}
		}

		PropertyChangeEvent.recycle(evt);
	}

	/**
	 * The primitive overloads fire only when the values differ and some listener of any type is
	 * registered, and box the values first.
	 */
	public void firePropertyChange(String propertyName, byte oldValue, byte newValue) {
		if (oldValue != newValue && listenerList.getListenerCount() > 0) {
			firePropertyChange(propertyName, new Byte(oldValue), new Byte(newValue));
		}
	}

	public void firePropertyChange(String propertyName, char oldValue, char newValue) {
		if (oldValue != newValue && listenerList.getListenerCount() > 0) {
			firePropertyChange(propertyName, new Character(oldValue), new Character(newValue));
		}
	}

	public void firePropertyChange(String propertyName, short oldValue, short newValue) {
		if (oldValue != newValue && listenerList.getListenerCount() > 0) {
			firePropertyChange(propertyName, new Short(oldValue), new Short(newValue));
		}
	}

	public void firePropertyChange(String propertyName, int oldValue, int newValue) {
		if (oldValue != newValue && listenerList.getListenerCount() > 0) {
			firePropertyChange(propertyName, new Integer(oldValue), new Integer(newValue));
		}
	}

	public void firePropertyChange(String propertyName, long oldValue, long newValue) {
		if (oldValue != newValue && listenerList.getListenerCount() > 0) {
			firePropertyChange(propertyName, new Long(oldValue), new Long(newValue));
		}
	}

	/**
	 * Checks only that the values differ, without the listener count, and uses the shared Boolean
	 * constants.
	 */
	public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
		if (oldValue != newValue) {
			firePropertyChange(
				propertyName,
				oldValue ? Boolean.TRUE : Boolean.FALSE,
				newValue ? Boolean.TRUE : Boolean.FALSE
			);
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		listenerList.add(PropertyChangeListener.class, l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		listenerList.remove(PropertyChangeListener.class, l);
	}

	public Object getClientProperty(Object key) {
		if (clientProperties == null || key == null) {
			return null;
		}
		
		return clientProperties.get(key);
	}

	/**
	 * A null key is ignored. A null value removes the key, and a property change named after the
	 * key's string form fires every time, even when nothing changed.
	 */
	public void putClientProperty(Object key, Object value) {
		if (key == null) {
			return;
		}
		
		clientProperties = clientProperties == null ? new Hashtable(2) : clientProperties;

		Object oldValue = clientProperties.get(key);

		if (value != null) {
			clientProperties.put(key, value);
		}
		else {
			clientProperties.remove(key);
		}

		firePropertyChange(key.toString(), oldValue, value);
	}

	/**
	 * Moves the observer registration from the old image to the new one before announcing the
	 * change and relayouting.
	 */
	public void setBackgroundImage(Image image) {
		if (image != backgroundImage) {
			Image oldImage = backgroundImage;
			PGUIUtilities.removeObserver(this, oldImage);
			backgroundImage = image;
			PGUIUtilities.addObserver(this, backgroundImage);

			firePropertyChange("backgroundImage", oldImage, image);
			revalidate();
			repaint();
		}
	}

	public Image getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImageDrawStyle(int style) {
		if (backgroundImageDrawStyle != style) {
			int oldDrawStyle = backgroundImageDrawStyle;
			backgroundImageDrawStyle = style;

			firePropertyChange("backgroundImageDrawStyle", oldDrawStyle, style);
			repaint();
		}
	}

	public int getBackgroundImageDrawStyle() {
		return backgroundImageDrawStyle;
	}

	public void removeMouseListener(MouseListener l) {
		listenerList.remove(MouseListener.class, l);
	}

	public void addMouseListener(MouseListener l) {
		listenerList.add(MouseListener.class, l);
	}

	/**
	 * Fires to mouse listeners from the most recently added back; a throwing listener is logged in
	 * debug mode and the rest still run. The motion, key, focus, component and container fire
	 * methods below work the same way.
	 */
	protected void fireMouseEvent(MouseEvent e) {
		int id = e.getID();
		Object[] listeners = listenerList.getListenerList();
		MouseListener ml;

		// The same event object goes to every listener, so a listener can see earlier listeners'
		// consume.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] != null && listeners[i] == MouseListener.class) {
				ml = (MouseListener) listeners[i + 1];

				try {
					switch (id) {
						case MouseEvent.MOUSE_CLICKED :
							ml.mouseClicked(e);

							break;

						case MouseEvent.MOUSE_PRESSED :
							ml.mousePressed(e);

							break;

						case MouseEvent.MOUSE_RELEASED :
							ml.mouseReleased(e);

							break;

						case MouseEvent.MOUSE_ENTERED :
							ml.mouseEntered(e);

							break;

						case MouseEvent.MOUSE_EXITED :
							ml.mouseExited(e);

							break;
					}
				}
				catch (Throwable ex) {
					if (Env.DEBUG) {
						PGUIUtilities.log(1, "", ex);
					}
				}
			}
		}
	}

	public void removeMouseMotionListener(MouseMotionListener l) {
		listenerList.remove(MouseMotionListener.class, l);
	}

	public void addMouseMotionListener(MouseMotionListener l) {
		listenerList.add(MouseMotionListener.class, l);
	}

	protected void fireMouseMotionEvent(MouseEvent e) {
		int id = e.getID();
		Object[] listeners = listenerList.getListenerList();
		MouseMotionListener ml;

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] != null && listeners[i] == MouseMotionListener.class) {
				ml = (MouseMotionListener) listeners[i + 1];

				try {
					if (id == MouseEvent.MOUSE_MOVED) {
						ml.mouseMoved(e);
					}
					else if (id == MouseEvent.MOUSE_DRAGGED) {
						ml.mouseDragged(e);
					}
				}
				catch (Throwable ex) {
					if (Env.DEBUG) {
						PGUIUtilities.log(1, "", ex);
					}
				}
			}
		}
	}

	public void removeKeyListener(KeyListener l) {
		listenerList.remove(KeyListener.class, l);
	}

	public void addKeyListener(KeyListener l) {
		listenerList.add(KeyListener.class, l);
	}

	protected void fireKeyEvent(KeyEvent e) {
		int id = e.getID();
		Object[] listeners = listenerList.getListenerList();
		KeyListener kl;

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] != null && listeners[i] == KeyListener.class) {
				kl = (KeyListener) listeners[i + 1];

				try {
					if (id == KeyEvent.KEY_PRESSED) {
						kl.keyPressed(e);
					}
					else if (id == KeyEvent.KEY_RELEASED) {
						kl.keyReleased(e);
					}
					else if (id == KeyEvent.KEY_TYPED) {
						kl.keyTyped(e);
					}
				}
				catch (Throwable ex) {
					if (Env.DEBUG) {
						PGUIUtilities.log(1, "", ex);
					}
				}
			}
		}
	}

	public void removeFocusListener(FocusListener l) {
		listenerList.remove(FocusListener.class, l);
	}

	public void addFocusListener(FocusListener l) {
		listenerList.add(FocusListener.class, l);
	}

	protected void fireFocusEvent(FocusEvent e) {
		int id = e.getID();
		Object[] listeners = listenerList.getListenerList();
		FocusListener fl;

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] != null && listeners[i] == FocusListener.class) {
				fl = (FocusListener) listeners[i + 1];

				try {
					if (id == FocusEvent.FOCUS_GAINED) {
						fl.focusGained(e);
					}
					else {
						fl.focusLost(e);
					}
				}
				catch (Throwable ex) {
					if (Env.DEBUG) {
						PGUIUtilities.log(1, "", ex);
					}
				}
			}
		}
	}

	public void removeComponentListener(ComponentListener l) {
		listenerList.remove(ComponentListener.class, l);
	}

	public void addComponentListener(ComponentListener l) {
		listenerList.add(ComponentListener.class, l);
	}

	protected void fireComponentEvent(ComponentEvent e) {
		int id = e.getID();
		Object[] listeners = listenerList.getListenerList();
		ComponentListener cl;

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] != null && listeners[i] == ComponentListener.class) {
				cl = (ComponentListener) listeners[i + 1];

				try {
					switch (id) {
						case ComponentEvent.COMPONENT_MOVED :
							cl.componentMoved(e);

							break;

						case ComponentEvent.COMPONENT_RESIZED :
							cl.componentResized(e);

							break;

						case ComponentEvent.COMPONENT_SHOWN :
							cl.componentShown(e);

							break;

						case ComponentEvent.COMPONENT_HIDDEN :
							cl.componentHidden(e);

							break;
					}
				}
				catch (Throwable ex) {
					if (Env.DEBUG) {
						PGUIUtilities.log(1, "", ex);
					}
				}
			}
		}
	}

	public void removeContainerListener(ContainerListener l) {
		listenerList.remove(ContainerListener.class, l);
	}

	public void addContainerListener(ContainerListener l) {
		listenerList.add(ContainerListener.class, l);
	}

	protected void fireContainerEvent(ContainerEvent e) {
		int id = e.getID();
		Object[] listeners = listenerList.getListenerList();
		ContainerListener cl;

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] != null && listeners[i] == ContainerListener.class) {
				cl = (ContainerListener) listeners[i + 1];

				try {
					if (id == ContainerEvent.COMPONENT_ADDED) {
						cl.componentAdded(e);
					}
					else if (id == ContainerEvent.COMPONENT_REMOVED) {
						cl.componentRemoved(e);
					}
				}
				catch (Throwable ex) {
					if (Env.DEBUG) {
						PGUIUtilities.log(1, "", ex);
					}
				}
			}
		}
	}

	/**
	 * Refreshes only the border's UI.
	 */
	public void updateUI() {
		AbstractBorder ab = getBorder();

		if (ab != null) {
			ab.updateBorderUI(this);
		}
	}

	public ComponentUI getUI() {
		return ui;
	}

	/**
	 * The old delegate is uninstalled before the new one is installed, so both are never installed
	 * on this component at once.
	 */
	public void setUI(ComponentUI newUI) {
		if (ui != null) {
			ui.uninstallUI(this);
		}

		ComponentUI oldUI = ui;
		ui = newUI;

		if (ui != null) {
			ui.installUI(this);
		}

		firePropertyChange("UI", oldUI, newUI);
		revalidate();
		repaint();
	}

	public int getLayer() {
		return layer;
	}

	/**
	 * Fires a property change even when the layer is unchanged, since the int overload skips equal
	 * values.
	 */
	public void setLayer(int layer) {
		int oldLayer = this.layer;
		this.layer = layer;

		firePropertyChange("layer", oldLayer, layer);
	}

	/**
	 * Known values return the shared constant, so 100 yields PALETTE_LAYER while 50 yields a new
	 * Integer.
	 */
	public Integer getLayer(int layerID) {
		switch (layerID) {
			case 0 :
				return DEFAULT_LAYER;

			case 100 :
				return PALETTE_LAYER;

			case 200 :
				return MODAL_LAYER;

			case 300 :
				return POPUP_LAYER;

			case 400 :
				return DRAG_LAYER;

			default :
				return new Integer(layerID);
		}
	}

// + Focus stuff

	public void setRequestFocusEnabled(boolean enabled) {
		// Clearing this makes requestFocus return at once and canReceiveFocus false.
		setFlag(REQUEST_FOCUS_ENABLED, enabled);
	}

	public boolean isRequestFocusEnabled() {
		return getFlag(REQUEST_FOCUS_ENABLED);
	}

	public boolean isManagingFocus() {
		return getFlag(IS_MANAGING_FOCUS);
	}

	public void setFocusCycleRoot(boolean focusCycleRoot) {
		setFlag(IS_FOCUS_CYCLE_ROOT, focusCycleRoot);
	}

	public boolean isFocusCycleRoot() {
		return getFlag(IS_FOCUS_CYCLE_ROOT);
	}

	public PComponent getNextFocusableComponent() {
		return nextFocusableComponent;
	}

	public void setNextFocusableComponent(PComponent nextFocusableComponent) {
		this.nextFocusableComponent = nextFocusableComponent;
	}

	public PComponent getPreviousFocusableComponent() {
		return previousFocusableComponent;
	}

	public void setPreviousFocusableComponent(PComponent previousFocusableComponent) {
		this.previousFocusableComponent = previousFocusableComponent;
	}

// - Focus stuff

	public PComponent getRedirectInput() {
		return redirectInput;
	}

	public void setRedirectInput(PComponent redirectInput) {
		this.redirectInput = redirectInput;
	}

	public String getUIKey() {
		return uiKey;
	}

	/**
	 * Returns a new rectangle computed by PGUIUtilities for this component.
	 */
	public Rectangle getVisibleRect() {
		Rectangle result = Rectangle.getRectangle(0, 0, 0, 0);

		PGUIUtilities.computeVisibleRect(this, result);

		return result;
	}

	public boolean isObscured() {
		return isObscured(true);
	}

	/**
	 * Walks up the parent chain, translating this component's rectangle into each ancestor's
	 * space. It is obscured when the parent clips it, when a visible, painting sibling drawn above
	 * intersects it, or when the chain does not end at a Desktop.
	 */
	public boolean isObscured(boolean includeParent) {
		boolean result = !isShowing();

		if (!result) {
			Rectangle visibleRect = Rectangle.getRectangle(0, 0, _bounds.width, _bounds.height);
			Rectangle unclipped = Rectangle.getRectangle(0, 0, 0, 0);

			PComponent parent = this;
			PComponent child = null;

			while (parent != null) {
				Rectangle parBounds = parent._bounds;

				// At the parent level the rectangle is already in the parent's coordinates; a
				// component 50 wide at x 90 in a parent 100 wide is clipped to 10 wide and counts
				// as obscured.
				if (includeParent && parent == getParent()) {
					unclipped.setBounds(visibleRect);

					PGUIUtilities.computeIntersection(0, 0, parBounds.width, parBounds.height, visibleRect);

					if (!visibleRect.equals(unclipped)) {
						result = true;

						break;
					}
				}

				if (child != null) {
					int compIndex = 0;

					// Finds the child's index; compIndex becomes the index just above it in
					// drawing order, and -1 when the child is topmost.
					for (int j = parent.getComponentCount() - 1; j >= 0; j--) {
						if (parent.getComponent(j) == child) {
							compIndex = j - 1;

							break;
						}
					}

					// Glass panes never count as covering.
					for (int i = compIndex; i >= 0; i--) {
						PComponent brother = parent.getComponent(i);
						if (
							!(brother instanceof PGlassPane)
								&& brother.isVisible()
								&& brother.isPainting()
								&& brother._bounds.intersects(visibleRect)) {
							result = true;

							break;
						}
					}

					if (result) {
						break;
					}
				}

				// Moves the rectangle into the next ancestor's coordinates for the following
				// level.
				visibleRect.translate(parBounds.x, parBounds.y);
				child = parent;
				parent = parent.getParent();
			}

			// A chain that ends anywhere but at a Desktop means the component is not on screen.
			if (parent == null && !(child instanceof Desktop)) {
				result = true;
			}

			Recycler.recycle(visibleRect);
			Recycler.recycle(unclipped);
		}

		return result;
	}

	/**
	 * Same walk as isObscured without the parent-clipping test. For every covering sibling it
	 * stores the covered part, in screen coordinates, under that sibling in allObscures.
	 */
	public boolean findAllObscures(Hashtable allObscures) {
		if (allObscures == null) {
			throw new IllegalArgumentException("allObscures must not be null!");
		}

		boolean result = false;

		if (isShowing()) {
			Rectangle visibleRect = Rectangle.getRectangle(0, 0, _bounds.width, _bounds.height);

			PComponent parent = this;
			PComponent child = null;

			while (parent != null) {
				Rectangle parBounds = parent._bounds;

				if (child != null) {
					int compIndex = 0;

					for (int j = parent.getComponentCount() - 1; j >= 0; j--) {
						if (parent.getComponent(j) == child) {
							compIndex = j - 1;

							break;
						}
					}

					for (int i = compIndex; i >= 0; i--) {
						PComponent sib = parent.getComponent(i);

						if (sib == null) {
							PGUIUtilities.log(
								1,
								"[findAllObscures] WARNING! parent:"
									+ parent
									+ " has null child,index="
									+ i,
								null
							);

							continue;
						}

						if (
							sib instanceof PGlassPane
								|| !sib.isVisible()
								|| !sib.isPainting()) {
							continue;
						}

						Rectangle sibBounds = sib._bounds;

						if (sibBounds.intersects(visibleRect)) {
							Rectangle covered =
								Rectangle.getRectangle(
									visibleRect.x,
									visibleRect.y,
									visibleRect.width,
									visibleRect.height);

							PGUIUtilities.computeIntersection(
								sibBounds.x,
								sibBounds.y,
								sibBounds.width,
								sibBounds.height,
								covered);

							// The sibling's screen position minus its local position is the screen
							// offset of its parent. With the parent at screen (100,50), a sibling
							// at (10,10) is at (110,60), so (100,50) is added to the covered
							// rectangle.
							Point p = sib.getLocationOnScreen();
							int xFix = p.x - sibBounds.x;
							int yFix = p.y - sibBounds.y;

							Point.recycle(p);
							p = null;

							covered.x += xFix;
							covered.y += yFix;

							allObscures.put(sib, covered);
							result = true;
						}
					}
				}

				visibleRect.translate(parBounds.x, parBounds.y);
				child = parent;
				parent = parent.getParent();
			}

			Recycler.recycle(visibleRect);
		}

		return result;
	}

	/**
	 * Decides whether the branch holding ancestor is drawn above this component and overlaps it on
	 * screen. The branch's top child is reported in obsAncestor, and area, when given, receives
	 * the screen overlap.
	 */
	public boolean findObscureAncestor(
			PComponent ancestor,
			PComponent[] obsAncestor,
			Rectangle area) {
		if (
			!isShowing()
				|| ancestor == null
				|| !ancestor.isShowing()
				|| ancestor == this
				|| ancestor.isAncestorOf(this)) {
			return false;
		}

		PComponent mutualParent = null;
		Object parentsHierarchy1 = null;
		Object parentsHierarchy2 = null;
		PComponent comp1;
		PComponent comp2;

		// Siblings are compared directly; otherwise both hierarchy lists are searched for the
		// first shared component.
		if (ancestor.parent != parent) {
			Vector parentsHierarchy1Vect = PGUIUtilities.getComponentHierarchy(ancestor, (Vector) Recycler.getRecycled(Vector.class));
			Vector parentsHierarchy2Vect = PGUIUtilities.getComponentHierarchy(this, (Vector) Recycler.getRecycled(Vector.class));

			int i1 = -1;
			int i2 = -1;

			for (int i = 0; i < parentsHierarchy1Vect.size(); i++) {
				PComponent candidate = (PComponent) parentsHierarchy1Vect.elementAt(i);

				int index = parentsHierarchy2Vect.indexOf(candidate, 0);

				if (index >= 0) {
					mutualParent = candidate;
					i1 = i;
					i2 = index;

					break;
				}
			}

			if (mutualParent == null) {
				Recycler.recycle(parentsHierarchy1Vect);
				Recycler.recycle(parentsHierarchy2Vect);
				parentsHierarchy1Vect = null;
				parentsHierarchy2Vect = null;
				return false;
			}

			// The entry just before the shared ancestor in each list is taken as the child of that
			// ancestor on each branch.
			comp1 = (PComponent) parentsHierarchy1Vect.elementAt(i1 - 1);
			comp2 = (PComponent) parentsHierarchy2Vect.elementAt(i2 - 1);

			Recycler.recycle(parentsHierarchy1Vect);
			Recycler.recycle(parentsHierarchy2Vect);
			parentsHierarchy1Vect = null;
			parentsHierarchy2Vect = null;
		}
		else {
			mutualParent = parent;
			comp1 = ancestor;
			comp2 = this;
		}

		int index1 = mutualParent.getComponentIndex(comp1);
		int index2 = mutualParent.getComponentIndex(comp2);

		// A larger index means that branch is drawn below this one and cannot cover it, though it
		// is still reported.
		if (index1 > index2) {
			if (obsAncestor != null && obsAncestor.length >= 1) {
				obsAncestor[0] = comp1;
			}

			return false;
		}

		if (comp1 instanceof PGlassPane) {
			return false;
		}

		// Both bounds are moved to screen coordinates so components in different branches can be
		// compared.
		Rectangle thisBounds = getBounds();
		Point location = getLocationOnScreen();
		thisBounds.x = location.x;
		thisBounds.y = location.y;

		Point.recycle(location);
		location = null;
		Rectangle compBounds = comp1.getBounds();
		location = comp1.getLocationOnScreen();
		compBounds.x = location.x;
		compBounds.y = location.y;

		Point.recycle(location);
		location = null;
		boolean result = false;

		if (obsAncestor != null && obsAncestor.length >= 1) {
			obsAncestor[0] = comp1;
		}

		// Without an area only overlap is tested; with one, an all-zero intersection is treated as
		// no overlap.
		if (area == null) {
			if (compBounds.intersects(thisBounds)) {
				result = true;
			}
		}
		else {
			area.x = compBounds.x;
			area.y = compBounds.y;
			area.width = compBounds.width;
			area.height = compBounds.height;

			PGUIUtilities.computeIntersection(
				thisBounds.x,
				thisBounds.y,
				thisBounds.width,
				thisBounds.height,
				area);

			if (!(area.x == 0 && area.y == 0 && area.width == 0 && area.height == 0)) {
				result = true;
			}
		}

		Rectangle.recycle(thisBounds);
		thisBounds = null;
		Rectangle.recycle(compBounds);
		compBounds = null;
		return result;
	}

	/**
	 * Hook for subclasses; empty here.
	 */
	public void obscured(PComponent obsComp, Rectangle obsArea) {
	}

	/**
	 * r is in this component's coordinates; it is translated into the parent's coordinates and
	 * passed up, so any ancestor can do the scrolling. This class does no scrolling itself.
	 */
	public void scrollRectToVisible(Rectangle r) {
		// The walk stops below a CellRendererPane parent.
		PComponent parent = this.parent instanceof CellRendererPane ? null : this.parent;
		if (parent != null) {
			r = Rectangle.getRectangle(r.x, r.y, r.width, r.height);
			r.translate(_bounds.x, _bounds.y);

			parent.scrollRectToVisible(r);

			Recycler.recycle(r);
		}
	}

	/**
	 * Default answer of false for any point.
	 */
	public boolean captures(int x, int y) {
		return false;
	}

	/**
	 * Event parent defaults to the layout parent.
	 */
	public PComponent getEventParent() {
		return parent;
	}

	public boolean isDragMaintained() {
		return dragMaintained;
	}

	public void setDragMaintained(boolean dragMaintained) {
		this.dragMaintained = dragMaintained;
	}

	public boolean isOptimizedHierarchy() {
		return optimizedHierarchy;
	}

	public void setOptimizedHierarchy(boolean optimizedHierarchy) {
		this.optimizedHierarchy = optimizedHierarchy;
	}

	public PPopupMenu getPopupMenu() {
		return popupMenu;
	}

	/**
	 * This component listens to its popup so it can redirect input while the popup is shown;
	 * clearing the popup also cancels any pending delayed show.
	 */
	public void setPopupMenu(PPopupMenu popupMenu) {
		if (popupMenu != this.popupMenu) {
			PPopupMenu oldPopupMenu = this.popupMenu;

			if (oldPopupMenu != null) {
				oldPopupMenu.removePopupMenuListener(this);
			}

			this.popupMenu = popupMenu;

			if (popupMenu != null) {
				popupMenu.addPopupMenuListener(this);
			}
			else {
				popupTrigger = false;

				if (popupTimer != null) {
					popupTimer.stop();
					popupTimer = null;
				}
			}

			firePropertyChange(POPUP_MENU, oldPopupMenu, popupMenu);
		}
	}

	public int getPopupMenuDelay() {
		return popupMenuDelay;
	}

	/**
	 * A positive delay creates or updates the timer that runs PopupDelayAction; zero or less drops
	 * the timer, so the popup opens on the press itself.
	 */
	public void setPopupMenuDelay(int delay) {
		if (delay == popupMenuDelay) {
			return;
		}

		popupMenuDelay = delay;

		if (delay > 0) {
			if (popupTimer == null) {
				popupTimer = new Timer(delay, delay, false, new PopupDelayAction(), Integer.MIN_VALUE);
			}
			else {
				popupTimer.setDelay(delay);
			}
		}
		else {
			popupTimer = null;
		}
	}

	/**
	 * popupLocation, when set, overrides the press position.
	 */
	protected void showPopupMenu(int x, int y) {
		popupMenu.showPopup(this, popupLocation == null ? x : popupLocation.x, popupLocation == null ? y : popupLocation.y);
	}

	/**
	 * Without a timer the popup opens at once; with one, the press position is saved, popupTrigger
	 * is set and the timer started. The press is consumed on either path.
	 */
	protected void showPopupMenu(MouseEvent e) {
		if (popupTimer == null) {
			// A press arriving within one tick of the popup hiding does not reopen it.
			if ((PGUIUtilities.getTickCount() - popupHideTime) > 1L) {
				if (popupTriggerLocation != null) {
					Recycler.recycle(popupTriggerLocation);
				}
				popupTriggerLocation = e.getPoint();

				e.consume();

				showPopupMenu(popupTriggerLocation.x, popupTriggerLocation.y);
			}
		}
		else {
			// The previous saved point goes back to its pool before a new one is taken from the
			// event.
			if (popupTriggerLocation != null) {
				Recycler.recycle(popupTriggerLocation);
			}
			popupTriggerLocation = e.getPoint();
			popupTrigger = true;
			popupTimer.start();
			e.consume();
		}
	}

	/**
	 * For its own popup, an event with ID 0 redirects input to the popup's list; any other ID
	 * clears the redirect and records the hide time used by showPopupMenu.
	 */
	public void popupMenuEvent(PopupMenuEvent event) {
		if (event.getSource().equals(popupMenu)) {
			if (event.getID() == 0) {
				setRedirectInput(popupMenu.getList());
			}
			else {
				setRedirectInput(null);
				popupHideTime = PGUIUtilities.getTickCount();
			}
		}
	}

	public Point getPopupLocation() {
		return popupLocation;
	}

	/**
	 * Stores the caller's point itself, not a copy; dispose recycles it.
	 */
	public void setPopupLocation(Point p) {
		if (popupLocation == p) {
			return;
		}

		Point old = popupLocation;
		popupLocation = p;
		firePropertyChange(POPUP_LOCATION, old, popupLocation);
	}

	public boolean getFitToBackgroundImage() {
		return fitToBackgroundImage;
	}

	/**
	 * Relayout and repaint happen only when a background image exists.
	 */
	public void setFitToBackgroundImage(boolean fitToBackgroundImage) {
		if (this.fitToBackgroundImage != fitToBackgroundImage) {
			this.fitToBackgroundImage = fitToBackgroundImage;

			if (getBackgroundImage() != null) {
				revalidate();
				repaint();
			}
		}
	}

	/**
	 * Posts dispose to the Env event queue instead of running it now; an exception from dispose is
	 * logged in debug mode only.
	 */
	public void disposeLater() {
		Env.getShared().postEvent(
			PGUIUtilities.RunEvent.getRunEvent(
				new Runnable() {
					public void run() {
						try {
							dispose();
						}
						catch (Throwable ex) {
							if (Env.DEBUG) {
								PGUIUtilities.log(1, "", ex);
							}
						}
					}
				}, null, false));
	}

	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * Runs only once. dispatchEvent and contains check the disposed flag, so later events and hit
	 * tests do nothing.
	 */
	public void dispose() {
		if (!isDisposed()) {

			disposed = true;

			PPopupMenu pm = popupMenu;

			if (pm != null && !pm.isDisposed()) {
				pm.removePopupMenuListener(this);
				popupMenu = null;
			}

			if (popupLocation != null) {
				Recycler.recycle(popupLocation);
				popupLocation = null;
			}

			if (popupTriggerLocation != null) {
				Recycler.recycle(popupTriggerLocation);
				popupTriggerLocation = null;
			}

			// Popup menus are not removed from their parent here.
			if (parent != null && !(this instanceof PPopupMenu)) {
				parent.remove(this);
			}

			// The UI is uninstalled before the children are disposed and the layout dropped.
			setUI(null);
			disposeChildren();

			setLayout(null);

			listenerList.removeAllListeners();

			if (maintainedImages != null) {
				// avoidImageNotify makes observerStateChanged return at once, so removing
				// observers does not change the queue while it is being walked.
				avoidImageNotify = true;

				// Walks the circular queue from tail to head, wrapping from CUR_MAX - 1 back to 0.
				for (int i = maintainedImages.tail; i != maintainedImages.head; i = i == maintainedImages.CUR_MAX - 1 ? 0 : i + 1) {
					Object obj = maintainedImages.queue[i];
					if (obj != null) {
						PGUIUtilities.removeObserver(this, (Image)obj);
						maintainedImages.queue[i] = null;
					}
				}
				maintainedImages.justEmpty();
				avoidImageNotify = false;
				Recycler.recycle(maintainedImages);
				maintainedImages = null;
			}

			if (minimumSize != null) {
				Recycler.recycle(minimumSize);
				minimumSize = null;
			}

			if (preferredSize != null) {
				Recycler.recycle(preferredSize);
				preferredSize = null;
			}

			if (maximumSize != null) {
				Recycler.recycle(maximumSize);
				maximumSize = null;
			}

			if (tempFocusInsets != null) {
				Recycler.recycle(tempFocusInsets);
				tempFocusInsets = null;
			}

			if (_bounds != null) {
				Recycler.recycle(_bounds);
				_bounds = null;
			}

			if (registeredActions != null) {
				registeredActions.clear();
				registeredActions = null;
			}

			RepaintManager rm = RepaintManager.manager;
			if (rm != null) {
				rm.removeNotifyObscured(this);
			}

		}
	}

	/**
	 * Each child is removed and then disposed; the loop works on a copy so removal does not shift
	 * the entries still to visit.
	 */
	public void disposeChildren() {
		if (componentCount > 0) {
			final PComponent[] comps = getComponents();

			for (int i = 0; i < comps.length; ++i) {
				PComponent comp = comps[i];

				if (comp != null) {
					remove(comp);
					comp.dispose();
				}
			}
		}
	}

	public boolean getControlsChildSizes() {
		return false;
	}

	public Dimension getChildSizeFor(PComponent child, Object constraint, boolean maximum) {
		return null;
	}

	public boolean getRedirectDispatch() {
		return redirectDispatch;
	}

	public void setRedirectDispatch(boolean redirectDispatch) {
		this.redirectDispatch = redirectDispatch;
	}

	protected void prepareVisuals() {
	}

	public Image getMask() {
		return mask;
	}

	/**
	 * The previous mask is disposed when replaced, so this component owns the mask it holds.
	 */
	public void setMask(Image mask) {
		if (this.mask != mask) {
			if (this.mask != null) {
				this.mask.dispose();
			}
			this.mask = mask;
		}
	}

	public boolean contains(Point p) {
		return !disposed && p != null ? contains(p.x, p.y) : false;
	}

	/**
	 * Inside the mask's extent the mask's opacity decides; outside it, the UI's contains, else the
	 * bounds. With a 50x50 mask on a 100x100 component, (10,10) is decided by the mask and (70,70)
	 * by the UI or the bounds.
	 */
	public boolean contains(int x, int y) {
		if (disposed) {
			return false;
		}

		// Negative coordinates and points beyond the mask skip the mask test.
		if (mask != null && x >= 0 && y >= 0 && x < mask.getWidth() && y < mask.getHeight()) {
			return mask.isOpaque(x, y);
		}

		if (ui != null) {
			return ui.contains(this, x, y);
		}

		return x >= 0 && x < _bounds.width && y >= 0 && y < _bounds.height;
	}

	/**
	 * Repaints the area getImageBounds gives when certain info bits are set. It returns false,
	 * asking for no more updates, while disposing or when certain other bits are set.
	 */
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		if ((infoflags & 0x38) != 0) {
			Rectangle bounds = getImageBounds(img);

			if (bounds != null) {
				repaint(bounds);
			}
		}

		return !avoidImageNotify && (infoflags & 0xc0) == 0;
	}

	/**
	 * Keeps maintainedImages free of duplicates; the queue is taken from the pool or created on
	 * first use.
	 */
	public void observerStateChanged(Image image, boolean used) {
		if (avoidImageNotify) {
			return;
		}

		if (used) {
			if (maintainedImages == null) {
				maintainedImages = (Queue) Recycler.getRecycled(Queue.class);
				maintainedImages = maintainedImages == null ? new Queue() : maintainedImages;
				maintainedImages.append(image, true);
			}
			else if (!maintainedImages.contains(image)) {
				maintainedImages.append(image, true);
			}
		}
		else if (maintainedImages != null) {
			maintainedImages.remove(image);
		}
	}

	/**
	 * Default area for image repaints is the whole component, whatever the image.
	 */
	public Rectangle getImageBounds(Image image) {
		return Rectangle.getRectangle(0, 0, _bounds.width, _bounds.height);
	}

	public boolean isPainting() {
		return painting;
	}

	/**
	 * Turning painting off hides the component from paint, hit tests and isShowing while leaving
	 * visible unchanged; the parent repaints the area it covered.
	 */
	public void setPainting(boolean painting) {
		if (this.painting != painting) {
			this.painting = painting;

			PComponent p = parent;

			if (p != null) {
				p.repaint(_bounds);
			}

			RepaintManager.manager.checkObscured(this, RepaintManager.CHECKOBSCURED_PAINT_CHANGE);
		}
	}

	public int getInputSelectableMode() {
		return inputSelectableMode;
	}

	public void setInputSelectableMode(int inputSelectable) {
		this.inputSelectableMode = inputSelectable;
	}

	public Object getInputSelectableValue() {
		return null;
	}

	public void setInputSelectableValue(Object value) {
	}

	public PComponent getInputSelectableComponent() {
		return this;
	}

	public int getActionID() {
		return actionID;
	}

	public void setActionID(int newActionID) {
		if (actionID != newActionID) {
			int old = actionID;
			actionID = newActionID;

			firePropertyChange("actionID", old, newActionID);
		}
	}

	public int getAlpha() {
		return alpha;
	}

	/**
	 * The range check runs only when the value changes; 300 throws IllegalArgumentException.
	 */
	public void setAlpha(int a) {
		if (a != alpha) {
			if (a < ALPHA_NONE || a > ALPHA_FULL) {
				throw new IllegalArgumentException("Alpha must be within [" + ALPHA_NONE + ";" + ALPHA_FULL + "] interval, not: " + a);
			}
			alpha = a;
			revalidate();
			repaint();
		}
	}

	public void removeHierarchyListener(HierarchyListener l) {
		if (listenerList.remove(HierarchyListener.class, l) && parent != null) {
			parent.adjustListeningChildren(32768L, -1);
		}
	}

	/**
	 * Only a listener that was actually added counts, and only the parent chain's totals change,
	 * not this component's own counters.
	 */
	public void addHierarchyListener(HierarchyListener l) {
		if (listenerList.add(HierarchyListener.class, l) && parent != null) {
			parent.adjustListeningChildren(32768L, 1);
		}
	}

	/**
	 * Runs hierarchy listeners from the most recently added back, catching and, in debug mode,
	 * logging their exceptions.
	 */
	protected void fireHierarchyEvent(HierarchyEvent e) {
		Object[] listeners = listenerList.getListenerList();
		HierarchyListener hl;

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] != null && listeners[i] == HierarchyListener.class) {
				hl = (HierarchyListener) listeners[i + 1];

				try {
					hl.hierarchyChanged(e);
				}
				catch (Throwable ex) {
					if (Env.DEBUG) {
						PGUIUtilities.log(1, "", ex);
					}
				}
			}
		}
	}

	public void removeHierarchyBoundsListener(HierarchyBoundsListener l) {
		if (listenerList.remove(HierarchyBoundsListener.class, l) && parent != null) {
			parent.adjustListeningChildren(32768L, -1);
		}
	}

	public void addHierarchyBoundsListener(HierarchyBoundsListener l) {
		if (listenerList.add(HierarchyBoundsListener.class, l) && parent != null) {
			parent.adjustListeningChildren(32768L, 1);
		}
	}

	protected void fireHierarchyBoundsEvent(HierarchyEvent e) {
		Object[] listeners = listenerList.getListenerList();
		HierarchyBoundsListener hl;

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] != null && listeners[i] == HierarchyBoundsListener.class) {
				hl = (HierarchyBoundsListener) listeners[i + 1];

				try {
					hl.hierarchyBoundsChanged(e);
				}
				catch (Throwable ex) {
					if (Env.DEBUG) {
						PGUIUtilities.log(1, "", ex);
					}
				}
			}
		}
	}

	protected void processHierarchyEvent(HierarchyEvent e) {
		fireHierarchyEvent(e);
	}

	protected void processHierarchyBoundsEvent(HierarchyEvent e) {
		fireHierarchyBoundsEvent(e);
	}

	/**
	 * Counts one for this component when it has listeners or has not opted out, plus the subtree's
	 * total for the same mask. With the flag cleared and two listening descendants the result is
	 * 3.
	 */
	int numListening(long mask) {
		int retValue = 0;

		if (
			mask == 32768L && (hierarchyListeners > 0 || !getFlag(AVOID_HIERARCHY_EVENTS))
				|| mask == 65536L
					&& (hierarchyBoundsListeners > 0 || !getFlag(AVOID_HIERARCHY_BOUNDS_EVENTS))) {
			retValue++;
		}

		if (mask == 32768L) {
			retValue += hierarchyChildrenListeners;
		}
		else if (mask == 65536L) {
			retValue += hierarchyChildrenBoundsListeners;
		}

		return retValue;
	}

	/**
	 * Adds count to this component and every ancestor; 0x8000 equals 32768 and 0x10000 equals
	 * 65536, the masks used elsewhere in this class.
	 */
	void adjustListeningChildren(long mask, int count) {
		if (count == 0) {
			return;
		}

		// A mask with both bits set adjusts both counters.
		if ((mask & 0x8000L) != 0L) {
			hierarchyChildrenListeners += count;
		}

		if ((mask & 0x10000L) != 0L) {
			hierarchyChildrenBoundsListeners += count;
		}

		if (parent != null) {
			parent.adjustListeningChildren(mask, count);
		}
	}

	/**
	 * Sends the event to the whole subtree depth first, children before this component. The return
	 * value is the subtree listener count plus one when this component dispatched, and callers
	 * subtract it from their budget.
	 */
	int createHierarchyEvents(
		int eventID,
		PComponent changed,
		PComponent changedParent,
		long changeFlags,
		Rectangle oldRectangle) {
		int count = 0;

		switch (eventID) {
			case HierarchyEvent.HIERARCHY_CHANGED :
				count = hierarchyChildrenListeners;

				break;

			case HierarchyEvent.HIERARCHY_BOUNDS_CHANGED :
				count = hierarchyChildrenBoundsListeners;

				break;
		}

		// Every child is visited; the return values of the children are not summed here.
		for (int i = 0; i < componentCount; i++) {
			PComponent child = components[i];

			if (child != null) {
				child.createHierarchyEvents(eventID, changed, changedParent, changeFlags, oldRectangle);
			}
		}

		return count + createHierarchyEventsImpl(eventID, changed, changedParent, changeFlags, oldRectangle);
	}

	/**
	 * Dispatches to this component only if it has listeners or has not opted out, returning 1 if
	 * it did and 0 otherwise.
	 */
	int createHierarchyEventsImpl(
		int eventID,
		PComponent changed,
		PComponent changedParent,
		long changeFlags,
		Rectangle oldRectangle) {
		switch (eventID) {
			case HierarchyEvent.HIERARCHY_CHANGED :
				if (!(hierarchyListeners > 0 || !getFlag(AVOID_HIERARCHY_EVENTS))) {
					break;
				}

				dispatchEvent(
					new HierarchyEvent(
						this,
						eventID,
						changed,
						changedParent,
						changeFlags,
						oldRectangle));

				return 1;

			case HierarchyEvent.HIERARCHY_BOUNDS_CHANGED :
				if (!(hierarchyBoundsListeners > 0 || !getFlag(AVOID_HIERARCHY_BOUNDS_EVENTS))) {
					break;
				}

				// Bounds events carry no change flags, only the old rectangle.
				dispatchEvent(new HierarchyEvent(this, eventID, changed, changedParent, 0L, oldRectangle));

				return 1;
		}

		return 0;
	}

	/**
	 * Sends hierarchy events to the children with this component as the changed one, stopping once
	 * the children have reported as many events as the subtree listener count, so later children
	 * without listeners are not visited.
	 */
	void createChildHierarchyEvents(int eventID, long changeFlags, Rectangle oldRectangle) {
		int childrenEvents = 0;

		switch (eventID) {
			case HierarchyEvent.HIERARCHY_CHANGED :
				childrenEvents = hierarchyChildrenListeners;

				break;

			case HierarchyEvent.HIERARCHY_BOUNDS_CHANGED :
				childrenEvents = hierarchyChildrenBoundsListeners;

				break;
		}

		// The counter is the loop condition; it falls as each child reports how many events its
		// subtree produced.
		for (int i = 0; childrenEvents > 0; i++) {
			PComponent child = components[i];

			if (child != null) {
				childrenEvents -=
					child.createHierarchyEvents(
						eventID,
						this,
						parent,
						changeFlags,
						oldRectangle);
			}
		}
	}

	/**
	 * Every one of the four conditions must hold.
	 */
	public boolean canReceiveFocus() {
		return isRequestFocusEnabled()
				&&
				isFocusTraversable()
				&&
				isShowing()
				&&
				isEnabled();
	}

	public Focusable getFocusableParent() {
		return parent;
	}

	/**
	 * Collects every focusable descendant with positive size as a rectangle in this component's
	 * coordinates, tagged with its component in data; returns null when there are none.
	 */
	public Rectangle[] getFocusableChildrenAndBounds() {
		Vector buffer = getFocusableChildrenAndBoundsImpl(this, this, null);
		Rectangle[] focusables = null;

		if (buffer != null && buffer.size() > 0) {
			focusables = new Rectangle[buffer.size()];
			buffer.copyInto(focusables);
		}

		return focusables;
	}

	/**
	 * Walks children from the last index down, adding each focusable child before descending into
	 * it, so a child always comes before its own descendants.
	 */
	protected Vector getFocusableChildrenAndBoundsImpl(Focusable root, Focusable current, Vector buffer) {
		if (buffer == null) {
			buffer = new Vector(30);
		}
		Focusable childComp = null;
		PComponent actual = (PComponent)current;

		for (int i = actual.componentCount - 1; i >= 0; --i) {
			childComp = actual.components[i];

			if (childComp != null) {
				if (childComp.canReceiveFocus() && childComp.getWidth() > 0 && childComp.getHeight() > 0) {
					Rectangle r;
					// A child inside a PViewport contributes only its visible part, moved to the
					// child's location.
					if (childComp instanceof PComponent && ((PComponent)childComp).getParent() instanceof PViewport) {
						r = ((PComponent)childComp).getVisibleRect();
						r.translate(childComp.getX(), childComp.getY());
					}
					else {
						r = Rectangle.getRectangle(
								childComp.getX(),
								childComp.getY(),
								childComp.getWidth(),
								childComp.getHeight()
						);
					}

					LFObject temp = PGUIUtilities.convertRectangle(current, r, root);
					temp.data = childComp;
					buffer.addElement(temp);

					Recycler.recycle(r);
				}

				// Descends even when the child itself cannot take focus, so focusable
				// grandchildren are still found.
				buffer = getFocusableChildrenAndBoundsImpl(root, childComp, buffer);
			}
		}

		return buffer;
	}

	/**
	 * Prints the flags most significant bit first without leading zeros; flags of 5 give "101" and
	 * flags of 0 give an empty buffer.
	 */
	public StringBuffer getFlags() {
		StringBuffer buf = new StringBuffer(32);

		for (long tmp = flags; tmp != 0L; tmp >>= 1) {
			if ((tmp & 1L) != 0L) {
				buf.insert(0, '1');
			}
			else {
				buf.insert(0, '0');
			}
		}

		return buf;
	}

	/**
	 * Timer callback for the delayed popup: shows it at the saved press position only if no
	 * release or drag has cancelled the trigger in the meantime.
	 */
	public class PopupDelayAction extends ActionImpl {
		public void actionPerformed(ActionEvent e) {
			if (popupTrigger) {
				popupTrigger = false;
				showPopupMenu(popupTriggerLocation.x, popupTriggerLocation.y);
			}
		}
	}

	/**
	 * Interface used for filterring events
	 */
	public interface EventFilterQueue {
		/**
		 * Determines, if the given Event should be filtered
		 * 
		 * @param   event	Event
		 * @return true - if the event is to be filterred, false otherwise
		 */

		boolean isEventFiltered(Event event);
	}

}
