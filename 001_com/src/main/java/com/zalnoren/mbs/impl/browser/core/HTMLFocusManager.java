/*
 * Keeps keyboard focus for an embedded HTML browser on top of the geometric MGUI focus manager. It
 * holds one marked HTML element (oldMarkedNode) inside one current render view (rView), both
 * static and shared by every method. Arrow-key moves first go to focusUp/Down/Left/Right, which
 * ask processFocus to pick the nearest focusable link, form control or native element in that view
 * by a distance score. Only when that fails is the superclass asked to reach another component,
 * which is then searched from its edge. setFocusImpl and removeFocus move the mark, repaint the
 * affected bounds and fire script focus events, while checkNewView drops the mark when MGUI focus
 * leaves the view. getInstance, setFocus, setAutoFocus and getFocusedElement return null unless
 * mgui.fm.geom is true.
 */
package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.HTMLAnchorElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLCollectionImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLDocumentImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLInputElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLRenderingElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.RenderViewImpl;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementWithNative;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.RenderView;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mbs.impl.browser.core.utils.HotKeyObject;
import com.zalnoren.mbs.impl.browser.core.utils.HotKeySupport;
import com.zalnoren.mbs.impl.browser.core.utils.ResourceManager;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.FocusManagerGeom;
import com.zalnoren.mgui.Focusable;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Rectangle;

import java.util.Vector;

import org.w3c.dom.Node;

public class HTMLFocusManager extends FocusManagerGeom implements ActionListener {
	/**
	 * Boolean.getBoolean is true only when the system property exists and equals "true" ignoring
	 * case, so this and the other Boolean.getBoolean flags default to off.
	 */
	public static boolean FOCUS_DEBUG = Boolean.getBoolean("browser.general.focus.debug");

	public static Color focusColor = LookAndFeel.getLFColor("Defaults", "Focus");
	/**
	 * Kept as the text form of focusColor so that setFocusColor can name the color still in use
	 * when a new one is rejected.
	 */
	public static String focusColorString = ParserTools.colorToString(focusColor);

	public static int focusThicknes = 2;
	/**
	 * Stays null until setFocusColor or setFocusThickness runs; until then getFocusBorder falls
	 * back to the superclass border.
	 */
	public static AbstractBorder htmlFocusBorder;

	/**
	 * Scratch score shared by the search*2 helpers: the distance of the best candidate so far in
	 * the running search. It is only read after result has turned non-null, and the first
	 * candidate overwrites it, so it needs no reset between searches.
	 */
	public static int focusWinnerDistance;

	/**
	 * With this set, left and right walk DOM order through findPrevFocusNode/findNextFocusNode
	 * instead of a geometric search, and when they find nothing focusLeft/focusRight scroll the
	 * view up or down.
	 */
	public static boolean HORIZONTAL_ONLY = Boolean.getBoolean("browser.focus.2key");

	/**
	 * The HTML element currently marked as focused, or null; it belongs to rView's document and is
	 * replaced or cleared by setFocusImpl, checkNewView and clearFocus.
	 */
	public static HTMLRenderingElementImpl oldMarkedNode = null;

	/**
	 * Render view that owns oldMarkedNode and is searched by processFocus; the searchForAnchor*
	 * methods read its nativeElementWithOutForm list directly, so it must be set before a search
	 * runs.
	 */
	private static RenderViewImpl rView;

	private static boolean GEOM = Boolean.getBoolean("mgui.fm.geom");
	/**
	 * Display names for the navigation hotkeys, looked up with English fallbacks; their order
	 * fixes the hotKey indexes: 0 scroll up, 1 left, 2 down, 3 right, 4 page up, 5 page down, 6
	 * go.
	 */
	private static String[] names = { ResourceManager.getResourceString("Navigate_ScrollUp", "Navigate Scroll Up"),  //$NON-NLS-1$//$NON-NLS-2$
		ResourceManager.getResourceString("Navigate_ScrollLeft", "Navigate Scroll Left"),		 //$NON-NLS-1$//$NON-NLS-2$
		ResourceManager.getResourceString("Navigate_ScrollDown", "Navigate Scroll Down"),   //$NON-NLS-1$//$NON-NLS-2$
		ResourceManager.getResourceString("Navigate_ScrollRight", "Navigate Scroll Right"), //$NON-NLS-1$//$NON-NLS-2$
		ResourceManager.getResourceString("Navigate_PageUp", "Navigate Page Up"),          //$NON-NLS-1$//$NON-NLS-2$
		ResourceManager.getResourceString("Navigate_PageDown", "Navigate Page Down"),      //$NON-NLS-1$//$NON-NLS-2$
		ResourceManager.getResourceString("Navigate_GO", "Navigate GO") };                 //$NON-NLS-1$//$NON-NLS-2$
	/**
	 * Sized from names so each name gets one slot; the directional handlers and processFocus match
	 * key events against entries 0 to 3 by both key code and modifier.
	 */
	public static HotKeyObject[] hotKey = new HotKeyObject[names.length];
	

	static {
		// Each entry is registered under its display name with a default key code and modifier 0;
		// HotKeySupport supplies the object actually used.
		hotKey[0] = HotKeySupport.getHotKey(names[0], 38, 0);
		hotKey[1] = HotKeySupport.getHotKey(names[1], 37, 0);
		hotKey[2] = HotKeySupport.getHotKey(names[2], 40, 0);
		hotKey[3] = HotKeySupport.getHotKey(names[3], 39, 0);
		hotKey[4] = HotKeySupport.getHotKey(names[4], 33, 0);
		hotKey[5] = HotKeySupport.getHotKey(names[5], 34, 0);
		hotKey[6] = HotKeySupport.getHotKey(names[6], 10, 0);
	}

	/**
	 * Singleton, also assigned by the private constructor itself.
	 */
	private static HTMLFocusManager htmlInstance;
    
	private HTMLFocusManager() {
		htmlInstance = this;
		if (FOCUS_DEBUG)
			System.out.println("Creating Focus Manager " + htmlInstance); //$NON-NLS-1$
	}

	/**
	 * Lazily creates the single instance and returns null whenever geometric focus is disabled, so
	 * callers must handle null.
	 */
	public static HTMLFocusManager getInstance() {
		if (!enabled()) {
			return null;
		}

		if (htmlInstance == null) {
			htmlInstance = new HTMLFocusManager();
		}

		return htmlInstance;
	}

	public static boolean isGeometric() {
		return GEOM;
	}

	/**
	 * Unlike the other flags this one defaults to on: an unset property gives true, and any value
	 * other than "true" (ignoring case) turns auto focus off.
	 */
	public static boolean isAutoFocusEnabled() {
		String s = System.getProperty("browser.focus.auto");
		return s == null ? true : s.equalsIgnoreCase("true");
	}

	public AbstractBorder getFocusBorder() {
		if (htmlFocusBorder != null)
			return htmlFocusBorder;

		return super.focusBorder;
	}

	public int getFocusThickness() {
		return focusThicknes;
	}

	/**
	 * An unparsable color keeps the previous focusColor and string and only logs; the border is
	 * rebuilt either way, which is also what makes getFocusBorder switch to the HTML border.
	 */
	public static void setFocusColor(String color) {
		Color newColor = BrowserUtils.getColor(color);

		if (newColor != null) {
			focusColorString = color;
			focusColor = newColor;
		} else {
			System.out.println("invalid color '" + color + "' use default '" + focusColorString + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		htmlFocusBorder = new LineBorder(focusColor, focusThicknes);
	}

	public static void setFocusThickness(int thickness) {
		focusThicknes = thickness;
		htmlFocusBorder = new LineBorder(focusColor, focusThicknes);
	}

	public void focusComponent(Focusable c, boolean focused) {
		if (FOCUS_DEBUG)
			System.out.println("FOCUSMANAGER: set MGUI Focus " + c + " = " + focused); //$NON-NLS-1$ //$NON-NLS-2$

		super.focusComponent(c, focused);
	}

	/**
	 * Returns the marked HTML element, or null when geometric focus is off or nothing is marked.
	 */
	public static Object getFocusedElement() {
		if (enabled())
			return oldMarkedNode;

		return null;
	}

	/**
	 * Delegates and then always reports the direction as handled, whatever the superclass did.
	 */
	protected boolean focusDirection(Focusable parent, boolean focused, int direction) {
		if (FOCUS_DEBUG)
			System.out.println("focusDirection " + parent + ", " + focused + ", " + direction); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		super.focusDirection(parent, focused, direction);

		return true;
	}

	/**
	 * Walks up the component parents, comp included, to the nearest enclosing RenderViewImpl; null
	 * when comp is null or sits outside any render view.
	 */
	private static RenderViewImpl getRenderView(PComponent comp) {
		while (comp != null) {
			if (comp instanceof RenderViewImpl) {
				return (RenderViewImpl) comp;
			}
			comp = comp.getParent();
		}

		return null;
	}

	/**
	 * Moving down has three stages. First the current view is searched from the marked node and a
	 * hit ends the move. Next the superclass moves geometrically, and if that lands on a render
	 * view it becomes rView and is searched from its edge (null start node). If both fail the
	 * previous mark stays and true is still returned, so the key is consumed whenever focus starts
	 * inside a render view; components outside any view use only the superclass.
	 */
	protected boolean focusDown(Rectangle rect, Rectangle[] bounds, boolean focused) {
		if (FOCUS_DEBUG)
			System.out.println("focusDown " + rect + ", " + bounds + ", " + focused); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		boolean changeFM = false;

		RenderViewImpl rv = getRenderView((PComponent) focusedComponent);

		if (FOCUS_DEBUG)
			System.out.println("focus down rv " + rv + ", focusedComp " + focusedComponent); //$NON-NLS-1$//$NON-NLS-2$
		if (rv != null) {
			if (FOCUS_DEBUG)
				System.out.println("RENDERVIEW navigate..."); //$NON-NLS-1$

			// processFocus also scrolls rView by this key when its search finds nothing, so a miss
			// here may already have scrolled the page before the superclass is asked.
			HTMLRenderingElement resultNode = processFocus(hotKey[2].getKeyCode(), hotKey[2].getModifier(), oldMarkedNode, focused);
			if (resultNode != null) {
				if (FOCUS_DEBUG)
					System.out.println("down - view has focus for " + resultNode); //$NON-NLS-1$
				return true;
			}

			// focusedComponent is read again after the superclass call because that call may have
			// moved MGUI focus; only a move onto a RenderViewImpl starts the second search.
			if (super.focusDown(rect, bounds, focused) && (focusedComponent instanceof RenderViewImpl)) {
				if (FOCUS_DEBUG)
					System.out.println("DOWN FOCUSED NEW RENDERVIEW"); //$NON-NLS-1$
				// The new view must become rView before the search, because processFocus and the
				// search helpers read the static field.
				rView = (RenderViewImpl) focusedComponent;

				resultNode = processFocus(hotKey[2].getKeyCode(), hotKey[2].getModifier(), null, focused);
				if (resultNode != null) {
					if (FOCUS_DEBUG)
						System.out.println("down - view has focus for " + resultNode); //$NON-NLS-1$
					return true;
				}
			}

			if (FOCUS_DEBUG)
				System.out.println("down - NO focus in view " + oldMarkedNode); //$NON-NLS-1$

			//revert back to old focused node
			if (oldMarkedNode != null) {
				// setFocusImpl returns at once when asked for the node that is already marked, so
				// this keeps the existing mark without firing onfocus again.
				setFocus(oldMarkedNode, focused);
			}
			changeFM = true;
		} else {
			changeFM = super.focusDown(rect, bounds, focused);
		}

		return changeFM;
	}

	/**
	 * Same three stages as focusDown with the left hotkey; in two-key mode a failed move scrolls
	 * the view up when it can, before the mark is kept.
	 */
	protected boolean focusLeft(Rectangle rect, Rectangle[] bounds, boolean focused) {
		if (FOCUS_DEBUG)
			System.out.println("focusLeft " + rect + ", " + bounds + ", " + focused); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		boolean changeFM = false;

		RenderViewImpl rv = getRenderView((PComponent) focusedComponent);
		if (rv != null) {
			if (FOCUS_DEBUG)
				System.out.println("RENDERVIEW navigate..."); //$NON-NLS-1$

			HTMLRenderingElement resultNode = processFocus(hotKey[1].getKeyCode(), hotKey[1].getModifier(), oldMarkedNode, focused);
			if (resultNode != null) {
				if (FOCUS_DEBUG)
					System.out.println("left - view has focus for " + resultNode); //$NON-NLS-1$
				return true;
			}

			if (super.focusLeft(rect, bounds, focused) && (focusedComponent instanceof RenderViewImpl)) {
				if (FOCUS_DEBUG)
					System.out.println("LEFT FOCUSED NEW RENDERVIEW"); //$NON-NLS-1$
				rView = (RenderViewImpl) focusedComponent;

				resultNode = processFocus(hotKey[1].getKeyCode(), hotKey[1].getModifier(), null, focused);
				if (resultNode != null) {
					if (FOCUS_DEBUG)
						System.out.println("left - view has focus for " + resultNode); //$NON-NLS-1$
					return true;
				}
			}

			// In two-key mode left doubles as backward navigation, so running out of earlier
			// elements scrolls the page up instead.
			if (HORIZONTAL_ONLY && rv.canScrollUp()) {
				rv.doKeyScroll(hotKey[0].getKeyCode(), hotKey[0].getModifier());
				return true;
			}

			if (FOCUS_DEBUG)
				System.out.println("left - NO focus in view "); //$NON-NLS-1$

			if (oldMarkedNode != null) {
				setFocus(oldMarkedNode, focused);
			}
			changeFM = true;
		} else {
			changeFM = super.focusLeft(rect, bounds, focused);
		}

		return changeFM;
	}

	/**
	 * Mirror of focusLeft with the right hotkey; in two-key mode running out of later elements
	 * scrolls the page down.
	 */
	protected boolean focusRight(Rectangle rect, Rectangle[] bounds, boolean focused) {

		if (FOCUS_DEBUG)
			System.out.println("focusRight " + rect + ", " + bounds + ", " + focused); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		boolean changeFM = false;

		RenderViewImpl rv = getRenderView((PComponent) focusedComponent);
		if (rv != null) {
			if (FOCUS_DEBUG)
				System.out.println("RENDERVIEW navigate..."); //$NON-NLS-1$

			HTMLRenderingElement resultNode = processFocus(hotKey[3].getKeyCode(), hotKey[3].getModifier(), oldMarkedNode, focused);
			if (resultNode != null) {
				if (FOCUS_DEBUG)
					System.out.println("right - view has focus for " + resultNode); //$NON-NLS-1$
				return true;
			}

			if (super.focusRight(rect, bounds, focused) && (focusedComponent instanceof RenderViewImpl)) {
				if (FOCUS_DEBUG)
					System.out.println("RIGHT FOCUSED NEW RENDERVIEW"); //$NON-NLS-1$
				rView = (RenderViewImpl) focusedComponent;

				resultNode = processFocus(hotKey[3].getKeyCode(), hotKey[3].getModifier(), null, focused);
				if (resultNode != null) {
					if (FOCUS_DEBUG)
						System.out.println("rigth - view has focus for " + resultNode); //$NON-NLS-1$
					return true;
				}
			}

			if (HORIZONTAL_ONLY && rv.canScrollDown()) {
				rv.doKeyScroll(hotKey[2].getKeyCode(), hotKey[2].getModifier());
				return true;
			}

			if (FOCUS_DEBUG)
				System.out.println("right - NO focus in view "); //$NON-NLS-1$
			if (oldMarkedNode != null) {
				setFocus(oldMarkedNode, focused);
			}

			changeFM = true;
		} else {
			changeFM = super.focusRight(rect, bounds, focused);
		}

		return changeFM;
	}

	/**
	 * Same three stages as focusDown with the up hotkey, with no scroll fallback.
	 */
	protected boolean focusUp(Rectangle rect, Rectangle[] bounds, boolean focused) {

		if (FOCUS_DEBUG)
			System.out.println("focusUp " + rect + ", " + bounds + ", " + focused); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		boolean changeFM = false;

		RenderViewImpl rv = getRenderView((PComponent) focusedComponent);
		if (rv != null) {
			if (FOCUS_DEBUG)
				System.out.println("RENDERVIEW navigate..."); //$NON-NLS-1$

			HTMLRenderingElement resultNode = processFocus(hotKey[0].getKeyCode(), hotKey[0].getModifier(), oldMarkedNode, focused);
			if (resultNode != null) {
				if (FOCUS_DEBUG)
					System.out.println("up - view has focus for " + resultNode); //$NON-NLS-1$
				return true;
			}

			if (super.focusUp(rect, bounds, focused) && (focusedComponent instanceof RenderViewImpl)) {
				if (FOCUS_DEBUG)
					System.out.println("UP FOCUSED NEW RENDERVIEW"); //$NON-NLS-1$
				rView = (RenderViewImpl) focusedComponent;
				resultNode = processFocus(hotKey[0].getKeyCode(), hotKey[0].getModifier(), null, focused);
				if (resultNode != null) {
					if (FOCUS_DEBUG)
						System.out.println("down - view has focus for " + resultNode); //$NON-NLS-1$
					return true;
				}

			}

			if (FOCUS_DEBUG)
				System.out.println("up - NO focus in view "); //$NON-NLS-1$
			//revert back to old node
			if (oldMarkedNode != null) {
				setFocus(oldMarkedNode, focused);
			}

			changeFM = true;
		} else {
			changeFM = super.focusUp(rect, bounds, focused);
		}

		return changeFM;
	}

	/**
	 * Depth-first pre-order search returning the first node, doc itself included, that has a
	 * native component; null if the subtree has none.
	 */
	private HTMLElementWithNative getFirstElementWithNative(org.w3c.dom.Node doc) {
		if (doc instanceof HTMLElementWithNative)
			return (HTMLElementWithNative) doc;

		for (org.w3c.dom.Node child = doc.getFirstChild(); child != null; child = child.getNextSibling()) {
			HTMLElementWithNative res = getFirstElementWithNative(child);
			if (res != null)
				return res;
		}

		return null;
	}

	/**
	 * When an MGUI component that is not a render view holds focus, focus moves geometrically from
	 * it. Otherwise, given a view, the mark jumps to the first native-backed element in the view's
	 * body and its component gets focus; only when the body has no such element does it move
	 * geometrically from the view's component. With a null or render-view focus and a null view
	 * nothing happens.
	 */
	public void focusForward(BrowserView view) {
		if (FOCUS_DEBUG)
			System.out.println("FM.focusForward");
		if(focusedComponent != null && !(focusedComponent instanceof RenderView)){
			if (FOCUS_DEBUG)
				System.out.println("focusing using " + focusedComponent);
			
			focusDirection(focusedComponent, true, 39);
		}else if(view != null){
		// The element is also stored as the mark, so it must be an HTMLRenderingElementImpl;
		// focusedComponent is assigned directly, so setFocusedComponent and its checkNewView are
		// not run here.
		HTMLElementWithNative element = getFirstElementWithNative(((HTMLDocumentImpl) view
					.getDocument()).getBody());
			if (element != null) {
				oldMarkedNode = (HTMLRenderingElementImpl) element;
				focusedComponent = element.getNativeComponent();
				focusedComponent.requestFocus(true);

			} else {
				if (FOCUS_DEBUG)
					System.out.println("focusing using " + view.getComponent());
				focusDirection(view.getComponent(), true, 39);
			}
		}
	}

	/**
	 * Mirror of focusForward with the other direction code; its fallback also picks the first
	 * native-backed element of the body.
	 */
	public void focusBackward(BrowserView view) {
		if (FOCUS_DEBUG)
			System.out.println("FM.focusBackward");
		if(focusedComponent != null && !(focusedComponent instanceof RenderView)){
			if (FOCUS_DEBUG)
				System.out.println("focusing using " + focusedComponent);
			
			focusDirection(focusedComponent, true, 37);
		}else if(view != null){
		
			HTMLElementWithNative element = getFirstElementWithNative(((HTMLDocumentImpl) view
						.getDocument()).getBody());
				if (element != null) {
					oldMarkedNode = (HTMLRenderingElementImpl) element;
					focusedComponent = element.getNativeComponent();
					focusedComponent.requestFocus(true);

				} else {
					if (FOCUS_DEBUG)
						System.out.println("focusing using " + view.getComponent());
					focusDirection(view.getComponent(), true, 37);
				}
		}
	}

	/**
	 * Script key events fire only when the mark is an anchor, JavaScript is enabled and a window
	 * is attached. onkeyup fires before the superclass handles a release, while onkeydown then
	 * onkeypress fire after it handles a press; the second check reads oldMarkedNode again, so if
	 * the press moved the mark, the new anchor receives them.
	 */
	public void processKeyEvent(Focusable f, KeyEvent kev) {
		if (oldMarkedNode != null  
				&& oldMarkedNode instanceof HTMLAnchorElementImpl
				&& AdvancedPanel.isJavaScriptEnabled(((NodeImpl)oldMarkedNode).getViewContext())) {
			if (kev.getID() == KeyEvent.KEY_RELEASED 
					&& ((NodeImpl)oldMarkedNode).getWindow() != null) {
				((HTMLElementImpl)oldMarkedNode).executeEvent(
						"onkeyup", 15873678);
			}
		} 

		super.processKeyEvent(f, kev);
              
        if (oldMarkedNode != null 
        		&& oldMarkedNode instanceof HTMLAnchorElementImpl
                && AdvancedPanel.isJavaScriptEnabled(((NodeImpl)oldMarkedNode).getViewContext())) {
        
            if (kev.getID() == KeyEvent.KEY_PRESSED 
            		&& ((NodeImpl)oldMarkedNode).getWindow() != null
            		) {
            	((HTMLElementImpl)oldMarkedNode).executeEvent(
            			"onkeydown", 14428621);
            	((HTMLElementImpl)oldMarkedNode).executeEvent(
            			"onkeypress", 19376269);
            }
        } 
        
	}

	/**
	 * Both overloads run checkNewView before the superclass, so a mark left in another view is
	 * removed, with its onblur, before MGUI focus moves.
	 */
	public void setFocusedComponent(Focusable comp, boolean focused, boolean events) {
		if (FOCUS_DEBUG) {
			System.out.println();
			System.out.println("setFocusedComponent1 " + comp + ", " + focused + "," + events); //$NON-NLS-1$ //$NON-NLS-2$
			System.out.println("last focusedComponent " + focusedComponent); //$NON-NLS-1$
		}

		checkNewView(comp);
		super.setFocusedComponent(comp, focused, events);

		if (FOCUS_DEBUG) {
			System.out.println("current FocusedComponent1 " + focusedComponent); //$NON-NLS-1$
			System.out.println("current RenderView " + rView); //$NON-NLS-1$
		}
	}

	/**
	 * Example: with rView A, focusing a component inside A keeps the mark; one inside view B, or
	 * outside any view, unmarks the element and makes rView B or null.
	 */
	private void checkNewView(Focusable comp) {
		RenderViewImpl newView = getRenderView((PComponent) comp);
		if (rView != newView || newView == null) {
			rView = newView;
			if (oldMarkedNode != null) {
				removeFocus(oldMarkedNode);
				oldMarkedNode = null;
			}
		}
	}

	/**
	 * Returns false without doing anything when view is already current; otherwise gives it MGUI
	 * focus with focused false, which through checkNewView also unmarks the old element.
	 */
	public boolean focusRenderView(RenderView view) {
		if (rView == view)
			return false;

		setFocusedComponent((Focusable) view, false);
		return true;
	}

	public void setFocusedComponent(Focusable comp, boolean focused) {		
		if (FOCUS_DEBUG) {
			System.out.println();
			System.out.println("setFocusedComponent2 " + comp + ", " + focused); //$NON-NLS-1$ //$NON-NLS-2$
			System.out.println("last focusedComponent " + focusedComponent); //$NON-NLS-1$
		}

		checkNewView(comp);		
		super.setFocusedComponent(comp, focused);

		if (FOCUS_DEBUG) {
			System.out.println("current FocusedComponent2 " + focusedComponent); //$NON-NLS-1$
			System.out.println("current RenderView " + rView); //$NON-NLS-1$
		}
	}

	/**
	 * Scores every candidate from links (named anchors skipped), then forms, then rView's native
	 * elements outside forms, and keeps the lowest score; ties go to the earlier candidate because
	 * replacement needs a strictly smaller score. The origin is the horizontal centre of node at
	 * its bottom edge. Without a node it is x = (getX() + getWidth()) / 2 on renderView's bottom
	 * row, e.g. X 0 and width 240 give x 120, y = Y + height - 1. Returns null when nothing
	 * qualifies.
	 */
	public static HTMLRenderingElement searchForAnchorUp(PComponent main, HTMLCollectionImpl links, HTMLCollectionImpl forms,
			HTMLRenderingElement node, PComponent renderView) {
		HTMLRenderingElement result = null;
		int height = main.getHeight();

		int x = 0;
		int y = 0;
		if (node != null) {
			int left = node.getElementLeft();
			int right = node.getElementMostRight();
			// Centre of the node, e.g. left 40 and right 100 give x 70.
			x = left + (right - left) / 2;
			y = node.getElementMostBottom();
		} else {
			x = (renderView.getX() + renderView.getWidth()) / 2;
			y = renderView.getY() + renderView.getHeight() - 1;
		}

		if (FOCUS_DEBUG)
			System.out.println("Search HTML up from " + x + ", " + y + " for " + node);
		if (links != null) {
			int size = links.getLength();
			for (int i = 0; i < size; i++) {
				HTMLRenderingElement link = (HTMLRenderingElement) links.item(i);
				if (!((HTMLRenderingElementImpl) link).isNamedAnchor())
					result = searchForAnchorUp2(link, result, y, x, node, height);
			}
		}

		if (forms != null) {
			int size = forms.getLength();
			for (int j = 0; j < size; j++) {
				HTMLRenderingElement element = (HTMLRenderingElement) forms.item(j);
				result = searchForAnchorUp2(element, result, y, x, node, height);
			}
		}

		Vector v = rView.nativeElementWithOutForm;
		if (v != null) {
			int size = v.size();
			for (int k = 0; k < size; k++) {
				HTMLRenderingElement element = (HTMLRenderingElement) v.elementAt(k);
				result = searchForAnchorUp2(element, result, y, x, node, height);
			}
		}

		return result;
	}

	private static HTMLRenderingElement searchForAnchorUp2(HTMLRenderingElement node, HTMLRenderingElement result, int y, int x,
			HTMLRenderingElement startNode, int height) {

		// The start node and anything that cannot take focus are skipped; a candidate counts only
		// if its bottom lies above y, and it wins only with a strictly smaller calculateYUp score.
		if (startNode != null && startNode == node) {
			return result;
		}

		if (!node.canReceiveFocus()) {
			return result;
		}

		if (node.getElementMostBottom() < y) {
			int nodeDist = calculateYUp(node, x, y, height, startNode);

			if (result == null) {
				result = node;
				focusWinnerDistance = nodeDist;
			} else {
				if (nodeDist < focusWinnerDistance) {
					result = node;
					focusWinnerDistance = nodeDist;
				}
			}
		}
		return result;
	}

	/**
	 * Same collection order and tie rule as searchForAnchorUp, but the origin is the centre of
	 * node's top edge, or without a node renderView's top row, and candidates must start below it.
	 */
	public static HTMLRenderingElement searchForAnchorDown(PComponent main, HTMLCollectionImpl links, HTMLCollectionImpl forms,
			HTMLRenderingElement node, PComponent renderView) {
		HTMLRenderingElement result = null;
		int height = main.getHeight();

		int x = 0;
		int y = 0;

		if (node != null) {
			int left = node.getElementLeft();
			int right = node.getElementMostRight();
			x = left + (right - left) / 2;
			y = node.getElementTop();
		} else {
			x = (renderView.getX() + renderView.getWidth()) / 2;
			y = renderView.getY();
		}

		if (FOCUS_DEBUG)
			System.out.println("Search HTML down from " + x + ", " + y + " for " + node);

		if (links != null) {
			int size = links.getLength();
			for (int i = 0; i < size; i++) {
				HTMLRenderingElement link = (HTMLRenderingElement) links.item(i);

				if (!((HTMLRenderingElementImpl) link).isNamedAnchor())
					result = searchForAnchorDown2(link, result, y, x, node, height);
			}
		}

		if (forms != null) {
			int size = forms.getLength();
			for (int j = 0; j < size; j++) {
				HTMLRenderingElement form = (HTMLRenderingElement) forms.item(j);
				result = searchForAnchorDown2(form, result, y, x, node, height);
			}
		}

		Vector v = rView.nativeElementWithOutForm;
		if (v != null) {
			int size = v.size();
			for (int k = 0; k < size; k++) {
				HTMLRenderingElement element = (HTMLRenderingElement) v.elementAt(k);
				result = searchForAnchorDown2(element, result, y, x, node, height);
			}
		}

		return result;
	}

	private static HTMLRenderingElement searchForAnchorDown2(HTMLRenderingElement node, HTMLRenderingElement result, int y, int x,
			HTMLRenderingElement startNode, int height) {
		if (startNode != null && startNode == node) {
			return result;
		}
		if (!node.canReceiveFocus())
			return result;

		// Strictly greater, so an element starting on the origin row is never a downward
		// candidate.
		if (node.getElementTop() > y) {
			if (FOCUS_DEBUG)
				System.out.println("node BELLOW " + node);
			int nodeDist = calculateYDown(node, x, y, height, startNode);

			if (result == null) {
				result = node;
				focusWinnerDistance = nodeDist;
			} else {
				if (nodeDist < focusWinnerDistance) {
					result = node;
					focusWinnerDistance = nodeDist;
				}
			}

		} else {
			if (FOCUS_DEBUG)
				System.out.println("node ABOVE " + node);
		}

		return result;
	}

	/**
	 * Origin is node's right edge at its vertical centre, or without a node renderView's rightmost
	 * column at mid-height; main's width is handed to the scorer as its penalty unit.
	 */
	public static HTMLRenderingElement searchForAnchorLeft(PComponent main, HTMLCollectionImpl links,
			HTMLCollectionImpl forms, HTMLRenderingElement node, PComponent renderView) {
		HTMLRenderingElement result = null;
		int width = main.getWidth();

		int x = 0;
		int y = 0;

		if (node != null) {
			x = node.getElementMostRight();
			int top = node.getElementTop();
			int bottom = node.getElementMostBottom();
			y = top + (bottom - top) / 2;
		} else {
			x = renderView.getX() + renderView.getWidth() - 1;
			y = renderView.getY() + renderView.getHeight() / 2;
		}

		if (FOCUS_DEBUG)
			System.out.println("Search HTML left from " + x + ", " + y + " for " + node);

		if (links != null) {
			int size = links.getLength();
			for (int i = 0; i < size; i++) {
				HTMLRenderingElement link = (HTMLRenderingElement) links.item(i);
				if (!((HTMLRenderingElementImpl) link).isNamedAnchor())
					result = searchForAnchorLeft2(link, result, y, x, node, width);
			}
		}

		if (forms != null) {
			int size = forms.getLength();
			for (int j = 0; j < size; j++) {
				HTMLRenderingElement element = (HTMLRenderingElement) forms.item(j);
				result = searchForAnchorLeft2(element, result, y, x, node, width);
			}
		}

		Vector v = rView.nativeElementWithOutForm;
		if (v != null) {
			int size = v.size();
			for (int k = 0; k < size; k++) {
				HTMLRenderingElement element = (HTMLRenderingElement) v.elementAt(k);
				result = searchForAnchorLeft2(element, result, y, x, node, width);
			}
		}

		return result;
	}

	private static HTMLRenderingElement searchForAnchorLeft2(HTMLRenderingElement node, HTMLRenderingElement result,
			int y, int x, HTMLRenderingElement startNode, int width) {
		if (startNode != null && startNode == node) {
			return result;
		}
		if (!node.canReceiveFocus())
            return result;

		// Outside two-key mode a candidate whose right edge reaches x is skipped; in two-key mode
		// every node is scored, and calculateXLeft returns -1 for those it rejects.
		if (!HORIZONTAL_ONLY && node.getElementMostRight() >= x) {
			if (FOCUS_DEBUG)
				System.out.println("node RIGHT " + node);
		} else {
			if (FOCUS_DEBUG)
				System.out.println("node LEFT " + node);

			int nodeDist = calculateXLeft(node, x, y, width, startNode);

			if (nodeDist != -1) {
				if (result == null) {
					result = node;
					focusWinnerDistance = nodeDist;
				} else {
					if (nodeDist < focusWinnerDistance) {
						result = node;
						focusWinnerDistance = nodeDist;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Origin is node's left edge at its vertical centre, or without a node renderView's left edge
	 * at mid-height.
	 */
	public static HTMLRenderingElement searchForAnchorRight(PComponent main, HTMLCollectionImpl links,
			HTMLCollectionImpl forms, HTMLRenderingElement node, PComponent renderView) {
		HTMLRenderingElement result = null;
		int width = main.getWidth();

		int x = 0;
		int y = 0;

		if (node != null) {
			x = node.getElementLeft();
			int top = node.getElementTop();
			int bottom = node.getElementMostBottom();
			y = top + (bottom - top) / 2;
		} else {
			x = renderView.getX();
			y = renderView.getY() + renderView.getHeight() / 2;
		}

		if (FOCUS_DEBUG)
			System.out.println("Search HTML right from " + x + ", " + y + " for " + node);

		if (links != null) {
			int size = links.getLength();
			for (int i = 0; i < size; i++) {
				HTMLRenderingElement link = (HTMLRenderingElement) links.item(i);
				if (!((HTMLRenderingElementImpl) link).isNamedAnchor())
					result = searchForAnchorRight2(link, result, y, x, node, width);
			}
		}

		if (forms != null) {
			int size = forms.getLength();
			for (int j = 0; j < size; j++) {
				HTMLRenderingElement element = (HTMLRenderingElement) forms.item(j);
				result = searchForAnchorRight2(element, result, y, x, node, width);
			}
		}

		Vector v = rView.nativeElementWithOutForm;
		if (v != null) {
			int size = v.size();
			for (int k = 0; k < size; k++) {
				HTMLRenderingElement element = (HTMLRenderingElement) v.elementAt(k);
				result = searchForAnchorRight2(element, result, y, x, node, width);
			}
		}

		return result;
	}

	private static HTMLRenderingElement searchForAnchorRight2(HTMLRenderingElement node, HTMLRenderingElement result,
			int y, int x, HTMLRenderingElement startNode, int width) {
		if (startNode != null && startNode == node) {
			return result;
		}
		if (!node.canReceiveFocus())
            return result;

		// Outside two-key mode the candidate must start strictly right of x; in two-key mode
		// calculateXRight alone decides through its -1 result.
		if (!HORIZONTAL_ONLY && node.getElementLeft() <= x) {
			if (FOCUS_DEBUG)
				System.out.println("node LEFT " + node);
		} else {
			if (FOCUS_DEBUG)
				System.out.println("node RIGHT " + node);
			int nodeDist = calculateXRight(node, x, y, width, startNode);

			if (nodeDist != -1) {

				if (result == null) {
					result = node;
					focusWinnerDistance = nodeDist;
				} else {
					if (nodeDist < focusWinnerDistance) {
						result = node;
						focusWinnerDistance = nodeDist;
					}
				}

			}
		}

		return result;
	}

	/**
	 * True when the horizontal extents of target and focused overlap, touching edges included, or
	 * when there is no focused node. Example: target 10..50 and focused 40..80 overlap since 50 >=
	 * 40; target 90..120 does not, since 90 > 80.
	 */
	private static boolean intersectByX(HTMLRenderingElement target, HTMLRenderingElement focused) {
		if (focused == null)
			return true;

		if (target.getElementLeft() == focused.getElementLeft())
			return true;

		if (target.getElementLeft() > focused.getElementLeft()) {
			if (target.getElementLeft() <= focused.getElementMostRight())
				return true;
		} else if (target.getElementLeft() < focused.getElementLeft()) {
			if (target.getElementMostRight() >= focused.getElementLeft())
				return true;
		}
		return false;
	}

	/**
	 * Vertical counterpart of intersectByX: true when the top-to-bottom extents overlap or touch,
	 * or when there is no focused node.
	 */
	private static boolean intersectByY(HTMLRenderingElement target, HTMLRenderingElement focused) {
		if (focused == null)
			return true;

		if (target.getElementTop() == focused.getElementTop())
			return true;

		if (target.getElementTop() > focused.getElementTop()) {
			if (target.getElementTop() <= focused.getElementMostBottom())
				return true;
		} else if (target.getElementTop() < focused.getElementTop()) {
			if (target.getElementMostBottom() >= focused.getElementTop())
				return true;
		}
		return false;
	}

	/**
	 * Score is the vertical gap from y down to the candidate's top. A candidate overlapping the
	 * focused node's columns scores that gap alone, and with no focused node intersectByX is true,
	 * so the gap alone is used there too. Otherwise the squared distance between horizontal
	 * centres plus 50000 is added, so off-column candidates rank behind the overlapping ones
	 * nearby. Example: gap 100 and centres 100 apart give 100 + 10000 + 50000 = 60100.
	 */
	private static int calculateYDown(HTMLRenderingElement node, int x, int y, int height, HTMLRenderingElement focused) {
		int yDist = node.getElementTop() - y;

		if (intersectByX(node, focused)) {
			return yDist;
		}

		int left = node.getElementLeft();
		int right = node.getElementMostRight();
		int elemPos = left + (right - left) / 2;
		int xDist = x - elemPos;

		if (focused != null) {
			xDist *= xDist;
			yDist += xDist + 50000;
		} else {
			yDist += BrowserUtils.abs(xDist);
		}
		return yDist;
	}

	/**
	 * Same rule as calculateYDown, with the gap measured from the candidate's bottom up to y.
	 */
	private static int calculateYUp(HTMLRenderingElement node, int x, int y, int height, HTMLRenderingElement focused) {
		int yDist = y - node.getElementMostBottom();

		if (intersectByX(node, focused)) {
			return yDist;
		}

		int left = node.getElementLeft();
		int right = node.getElementMostRight();
		int elemPos = left + (right - left) / 2;
		int xDist = x - elemPos;

		if (focused != null) {
			xDist *= xDist;
			yDist += xDist + 50000;
		} else {
			yDist += BrowserUtils.abs(xDist);
		}
		return yDist;
	}

	/**
	 * Candidates sharing a row with the focused node, or any candidate when there is none, score
	 * their horizontal gap, or -1 if they start left of x. Off-row candidates get the squared
	 * vertical centre distance plus width added. In two-key mode only rows below the origin
	 * qualify, scoring width + left + ((top - y) / 8) * width. Example: width 240, left 30, top 20
	 * below y gives 240 + 30 + 2 * 240 = 750; rows above return -1.
	 */
	private static int calculateXRight(HTMLRenderingElement node, int x, int y, int width, HTMLRenderingElement focused) {
		int xDist = node.getElementLeft() - x;

		if (intersectByY(node, focused)) {
			return xDist < 0 ? -1 : xDist;
		}

		if (!HORIZONTAL_ONLY) {
			int top = node.getElementTop();
			int bottom = node.getElementMostBottom();
			int elemPos = top + (bottom - top) / 2;
			int yDist = y - elemPos;

			if (focused != null) {
				yDist *= yDist;
				xDist += yDist + width;
			} else {
				xDist += BrowserUtils.abs(yDist);
			}
		} else {
			int top = node.getElementTop();
			if (y < top) {
				// elements further down rank after the nearer rows
				xDist = width + node.getElementLeft() + ((top - y) / 8) * width;

			} else
				return -1;
		}

		return xDist;
	}

	/**
	 * Gap is x minus the candidate's left edge, with the same row rule and penalty as
	 * calculateXRight. In two-key mode only rows above the origin qualify, scoring width + (width
	 * - right) + ((y - top) / 8) * width, so elements further right rank first within a row.
	 * Example: width 240, right 200, top 20 above y gives 240 + 40 + 480 = 760.
	 */
	private static int calculateXLeft(HTMLRenderingElement node, int x, int y, int width, HTMLRenderingElement focused) {
		int xDist = x - node.getElementLeft();

		if (intersectByY(node, focused)) {
			return xDist < 0 ? -1 : xDist;
		}

		if (!HORIZONTAL_ONLY) {
			int top = node.getElementTop();
			int bottom = node.getElementMostBottom();
			int elemPos = top + (bottom - top) / 2;
			int yDist = y - elemPos;

			if (focused != null) {
				yDist *= yDist;
				xDist += yDist + width;
			} else {
				xDist += BrowserUtils.abs(yDist);
			}
		} else {
			int top = node.getElementTop();
			if (top < y) {
				// elements further up rank after the nearer rows
				xDist = width;
				xDist += (width - node.getElementMostRight()) + ((y - top) / 8) * width;
			} else
				return -1;
		}

		return xDist;
	}

	/**
	 * The blink timer toggles focusPainted; when an element is marked in a render view only that
	 * element's bounds are repainted, otherwise the MGUI focused component. Other action sources
	 * go to the superclass.
	 */
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == blinker) {
			focusPainted = !focusPainted;
			if (rView != null) {
				HTMLRenderingElement hre = oldMarkedNode;
				if (hre != null) {
					// Pooled rectangle, handed back to the pool after the repaint and not kept.
					Rectangle rect = PoolManager.getRectangle();
					hre.getElementBounds(rect);
					((PComponent) rView).repaint(rect);
					PoolManager.recycleRectangle(rect);
					return;
				}
			}

			Focusable f = focusedComponent;
			if (f != null)
				repaintFocus(f);
		} else {
			super.actionPerformed(evt);
		}
	}

	protected void repaintFocus(Focusable f) {
		super.repaintFocus(f);
	}

	public void focusNextComponent(Focusable comp, boolean focused) {
		super.focusNextComponent(comp, focused);
	}

	public void focusPreviousComponent(Focusable comp, boolean focused) {
		super.focusPreviousComponent(comp, focused);
	}

	private static boolean enabled() {
		return GEOM;
	}

	/**
	 * Returns the element marked after the call, which may be the previous mark when the request
	 * is ignored, or null when geometric focus is off.
	 */
	public static HTMLRenderingElementImpl setFocus(NodeImpl node, boolean byUser) {
		if (enabled())
			return getInstance().setFocusImpl(node, byUser);

		return null;
	}
	/**
	 * Used for focus requests not made by navigation; they also need browser.focus.auto to be
	 * unset or true.
	 */
	public static HTMLRenderingElementImpl setAutoFocus(NodeImpl node, boolean byUser) {
		if (enabled() && isAutoFocusEnabled())
			return setFocus(node, byUser);

		return null;
	}

	/**
	 * Moves the mark to rtNode and returns the newly marked element, or null when rtNode is null,
	 * has no render view or is not a rendering element. A request for the node already marked
	 * returns at once without events; otherwise the old mark is removed, firing onblur. With no
	 * mark and MGUI focus on something other than rView, that component loses focus unless it is
	 * rtNode's own native component. Then rView switches to rtNode's view, and the node is
	 * flagged, repainted and sent onfocus.
	 */
	public HTMLRenderingElementImpl setFocusImpl(NodeImpl rtNode, boolean byUser) {

		if (FOCUS_DEBUG)
			System.out.println("FOCUSMANAGER: setHTML Focus " + rtNode + ",\n old " + oldMarkedNode + ",\n MGUI "
					+ focusedComponent); //$NON-NLS-1$

		if (oldMarkedNode != null) {
			if (FOCUS_DEBUG)
				System.out.println("REMOVE Focus from HTML " + oldMarkedNode); //$NON-NLS-1$

			if (rtNode == oldMarkedNode && isGeometric()) {
				if (FOCUS_DEBUG)
					System.out.println("Ignore HTML focus for " + rtNode);
				return oldMarkedNode;
			}
			removeFocus(oldMarkedNode);
		} else if (focusedComponent != rView) {
			if (FOCUS_DEBUG)
				System.out.println("REMOVE Focus from MGUI " + focusedComponent); //$NON-NLS-1$
			if (rtNode instanceof HTMLElementWithNative) {
				PComponent comp = ((HTMLElementWithNative) rtNode).getNativeComponent();

				// MGUI focus already sits on rtNode's own component, so nothing is removed and the
				// absent mark, null, is returned.
				if (focusedComponent == comp && isGeometric()) {
					if (FOCUS_DEBUG)
						System.out.println("Ignore MGUI focus for " + rtNode);
					return oldMarkedNode;
				}
			}

			removeFocus(focusedComponent);
		}

		// A null node clears the mark after the old focus has been removed, so setFocus(null, ...)
		// unmarks without marking anything.
		if (rtNode == null) {
			oldMarkedNode = null;
			return null;
		}

		// Resolves through the NodeImpl overload, via the node's document and that document's
		// frame window.
		rView = getRenderView(rtNode);

		if (rView == null)
			return null;

		//focus associated render view
		if (!(rtNode instanceof HTMLElementWithNative)) {
			//rtNode has no native component, so its render view gets the focus
			rView.requestFocus();
		}

		if (rtNode instanceof HTMLRenderingElement) {
			HTMLRenderingElementImpl node = (HTMLRenderingElementImpl) rtNode;

			node.setFocused(true, byUser);

			// Pooled rectangle, recycled right after the repaint.
			Rectangle rect = PoolManager.getRectangle();
			node.getElementBounds(rect);

			//repaint new focused node
			rView.getRender().repaintRectangle(rect);
			
			PoolManager.recycleRectangle(rect);

			// Re-marking the same element does not repeat the script event.
			if(node != oldMarkedNode)
				((HTMLElementImpl)node).executeEvent("onfocus", 19347086);

			oldMarkedNode = node;
			return node;
		}

		return null;
	}

	/**
	 * Unmarks el: clears its focused flag, sends FOCUS_LOST to its native component where the
	 * check below allows, fires onblur when JavaScript is on, and repaints its bounds. The render
	 * view comes from the owner document's frame window, so without one the flag is cleared and
	 * onblur fires, but the native component keeps focus and nothing is repainted.
	 */
	public static void removeFocus(HTMLRenderingElementImpl el) {
		HTMLDocumentImpl doc = (HTMLDocumentImpl) ((NodeImpl)el).getOwnerDocument();
		RenderViewImpl rv = null;
		if (doc != null) {
			if (((DocumentImpl)doc).getFrameInfo() != null) {
				rv = (RenderViewImpl) ((DocumentImpl)doc).getFrameInfo().getRenderView();
			}
		}

		if (doc != null && el != null) {
			el.setFocused(false, false);
			if ((el instanceof HTMLElementWithNative) && rv != null) {
			
				// the native component of an input of type 9 keeps its focus
				if (!(el instanceof HTMLInputElementImpl && ((HTMLInputElementImpl) el).getInputType() == HTMLInputElementImpl.TYPE_FILE)) {
					removeFocus(((HTMLElementWithNative) el).getNativeComponent());
				}				
			}

			// calls the js onblur event
			if (AdvancedPanel.isJavaScriptEnabled(((NodeImpl)doc).getViewContext())) {
				((HTMLElementImpl)el).executeEvent("onblur", 
						18200206);
			}

			if (rv != null) {
				//repaint node
				Rectangle rect = PoolManager.getRectangle();
				el.getElementBounds(rect);

				rv.getRender().repaintRectangle(rect);
				
				PoolManager.recycleRectangle(rect);

			}
		}
	}

	/**
	 * Dispatches a FOCUS_LOST event to c; null is ignored.
	 */
	public static void removeFocus(Focusable c) {
		if (c != null) {
			c.dispatchEvent(new FocusEvent(c, FocusEvent.FOCUS_LOST, false));
		}
	}

	/** PUBLIC API ***/
	public HTMLRenderingElement processFocus(int keyCode, int modifier, HTMLRenderingElement currentNode, boolean byUser) {

		// Chooses the next mark for the four direction hotkeys, matched by key code and modifier;
		// any other key leaves the result at currentNode. Up and down search geometrically, and so
		// do left and right except in two-key mode, which walks DOM order. When the document is
		// missing or has neither links nor form elements, currentNode comes back unchanged, and
		// callers treat any non-null return as handled. A null result scrolls rView by the key
		// instead, and a new node goes through changeFocusNode.
		HTMLRenderingElement resultNode = currentNode;
		HTMLDocumentImpl doc = null;

		if (rView != null) {
			// The document is the owner of rView's frame body, so the search covers rView's page
			// whatever currentNode is.
			org.w3c.dom.Node node = rView.getFrameBody();
			doc = (HTMLDocumentImpl) ((NodeImpl)node).getOwnerDocument();
		}

		if (doc != null) {
			HTMLCollectionImpl links = doc.getLinks();
			HTMLCollectionImpl forms = doc.getFormElements();

			if (links != null || forms != null) {

				if (keyCode == hotKey[0].getKeyCode() && modifier == hotKey[0].getModifier()) {
					// The focused MGUI component is passed as renderView and only supplies the
					// origin when currentNode is null.
					resultNode = searchForAnchorUp(rView, links, forms, currentNode, (PComponent) focusedComponent);
				} else if (keyCode == hotKey[2].getKeyCode() && modifier == hotKey[2].getModifier()) {
					resultNode = searchForAnchorDown(rView, links, forms, currentNode, (PComponent) focusedComponent);
				} else if (keyCode == hotKey[1].getKeyCode() && modifier == hotKey[1].getModifier()) {
					if (!HORIZONTAL_ONLY) {
						resultNode = searchForAnchorLeft(rView, links, forms, currentNode, (PComponent) focusedComponent);
					} else {
						// In two-key mode the DOM walk starts from oldMarkedNode, not from
						// currentNode.
						resultNode = findPrevFocusNode();
						if (FOCUS_DEBUG)
							System.out.println("PrevNode from " + currentNode + "\n is " + resultNode + "\n in " + rView);
					}
				} else if (keyCode == hotKey[3].getKeyCode() && modifier == hotKey[3].getModifier()) {
					if (!HORIZONTAL_ONLY) {
						resultNode = searchForAnchorRight(rView, links, forms, currentNode, (PComponent) focusedComponent);
					} else {
						resultNode = findNextFocusNode();
						if (FOCUS_DEBUG)
							System.out.println("NextNode from " + currentNode + "\n is " + resultNode + "\n in " + rView);
					}
				}
			}
		}

		// scroll the rview view if no new focus node is changed
		if (resultNode == null && rView != null)
			rView.doKeyScroll(keyCode, modifier);

		// set focus on rtNode
		if (resultNode != null && resultNode != currentNode) {
			// When rView.scrollToNewMarkPosition returns a node, changeFocusNode returns that node
			// instead and the mark does not move.
			resultNode = changeFocusNode(resultNode, false, byUser);
		}

		return resultNode;
	}

	/**
	 * Finds the node's document (the node itself if it is one), then the frame window's render
	 * view; null when either is missing. Java overload resolution picks this one for NodeImpl
	 * arguments and the static PComponent version for components.
	 */
	private RenderViewImpl getRenderView(NodeImpl node) {		
		HTMLDocumentImpl doc = getHTMLDocument(node);
		if (doc != null) {
			WindowImpl win = ((DocumentImpl)doc).getFrameInfo();
			if (win != null) {			
				return (RenderViewImpl) win.getRenderView();
			}
		}
		
		return null;
	}

	private HTMLDocumentImpl getHTMLDocument(NodeImpl node) {
	    
	    if(node instanceof HTMLDocumentImpl) {
	        return (HTMLDocumentImpl) node;	        
	    } else {
	        return (HTMLDocumentImpl) node.getOwnerDocument();
	    }	    
	}

	/**
	 * scrollBoth is false at the only call, so rView.scrollToNewMarkPosition always runs first; a
	 * non-null return from it is returned as is and nothing is marked, otherwise resultNode is
	 * marked through setFocus.
	 */
	private HTMLRenderingElement changeFocusNode(HTMLRenderingElement resultNode, boolean scrollBoth, boolean byUser) {
		HTMLRenderingElement outNode = resultNode;

		if (resultNode != null && !scrollBoth) {
			HTMLRenderingElement oldNode = rView.scrollToNewMarkPosition(resultNode);
			if (oldNode != null) {
				outNode = oldNode;
				if (FOCUS_DEBUG)
					System.out.println("new focus node is NOT visibile " + resultNode + "\n return old" + outNode);
				return outNode;
			}
		}

		if (FOCUS_DEBUG)
			System.out.println(">>>> setFOCUS NODE " + resultNode);

		return setFocus((NodeImpl) resultNode, byUser);
	}

	/**
	 * Forgets the mark and the current view only when view is the current one, without unmarking
	 * the element or firing events.
	 */
	public static void clearFocus(RenderViewImpl view) {
		if (view == rView) {
			rView = null;
			oldMarkedNode = null;
		}
	}

	/**
	 * Scrolls rView one step with the down hotkey when it can scroll further; false with no
	 * current view or nothing left to scroll.
	 */
	public boolean tryScrollDown() {
		if ((rView != null) && rView.canScrollDown()) {
			if (FOCUS_DEBUG)
				System.out.println("rView scroll down");
			rView.doKeyScroll(hotKey[2].getKeyCode(), hotKey[2].getModifier());
			return true;
		}

		if (FOCUS_DEBUG)
			System.out.println("cannot ScrollDown in render " + rView);
		return false;
	}

	/**
	 * Counterpart of tryScrollDown using the up hotkey.
	 */
	public boolean tryScrollUp() {
		if (rView != null && rView.canScrollUp()) {
			if (FOCUS_DEBUG)
				System.out.println("rView scroll up");
			rView.doKeyScroll(hotKey[0].getKeyCode(), hotKey[0].getModifier());
			return true;
		}

		if (FOCUS_DEBUG)
			System.out.println("cannot ScrollUp in render " + rView);
		return false;
	}

	/**
	 * Decides focusability by the element's tag name code for the DOM-order walks: two codes
	 * accept unless the element is a named anchor, four codes always accept, one accepts unless
	 * the element is a hidden input, and every other code refuses. The casts rely on each code
	 * belonging to the matching implementation class.
	 */
	public static boolean canReceiveFocus(HTMLElementImpl node) {
		// switch on the element's tag name code
		switch (((ElementImpl)node).getTagNameCode()) {
		case 1078144:
		case 6850976:
			if (((HTMLRenderingElementImpl) node).isNamedAnchor()) {
				return false;
			} else
				return true;
		case 4198944:
		case 6737537:
		case 6925458:
		case 8412307:
			return true;
		case 5881256:
			if (((HTMLInputElementImpl) node).getInputType() != HTMLInputElementImpl.TYPE_HIDDEN) {
				return true;
			}
			return false;
		}

		return false;
	}
	

	/**
	 * Starts after the marked element, or inside the frame body when nothing is marked; checkSelf
	 * false keeps the start node itself from being returned. Returns null with no render view.
	 */
	private HTMLRenderingElementImpl findNextFocusNode() {
		HTMLRenderingElementImpl startNode = oldMarkedNode;

		if (oldMarkedNode == null) {
			if (rView == null) { 
				if (FOCUS_DEBUG)
					System.out.println("no RenderView");
				return null;
			} else {
				if (FOCUS_DEBUG)
					System.out.println("reset to body");
				startNode = rView.getFrameBody();
			}
		}

		Node next = findNextFocusNode(startNode, /*checkSelf*/false, /*checkParent*/true, /*checkChildren*/true);

		return (HTMLRenderingElementImpl) next;
	}

	/**
	 * Pre-order walk: the node itself when checkSelf, then its subtree, then each following
	 * sibling with its subtree; with checkParent it climbs to the parent without rechecking it or
	 * its children. Example: body holding container c with focusable e1, then focusable e2,
	 * starting at e1: no children or next sibling, so it climbs to c and c's next sibling e2 is
	 * returned. Past the root it returns null.
	 */
	public Node findNextFocusNode(Node node, boolean checkSelf, boolean checkParent, boolean checkChildren) {
		if (node == null) {
			return null;
		}
		
		if (FOCUS_DEBUG)
            System.out.println("search next focus node " + node);
		
		if (checkSelf) {			
			if (node instanceof HTMLElementImpl && canReceiveFocus((HTMLElementImpl) node)) {
				return node;
			}						
		}

		if (checkChildren) {			
			Node result = findNextFocusNode(node.getFirstChild(), true, false, true);
			if (result != null) {
				return result;
			}
		}				
		
		// Siblings are searched with checkParent false, so only the level that started with
		// checkParent climbs the tree.
		Node result = findNextFocusNode(node.getNextSibling(), true, false, true);
		if (result != null) {			
			return result;
		}		
		
		if (checkParent) {
			return findNextFocusNode(node.getParentNode(), /*checkSelf*/false, /*checkParent*/true, /*checkChildren*/false);
		}
		
		return null;
	}

	/**
	 * Starts before the marked element; with no mark it starts from the deepest last descendant of
	 * the frame body, or the body if that has no children, and skipSelf, passed as checkSelf, lets
	 * that leaf itself be chosen. checkChildren false keeps the start node's own subtree out.
	 */
	private HTMLRenderingElementImpl findPrevFocusNode() {
		Node startNode = oldMarkedNode;
		boolean skipSelf = false;

		if (oldMarkedNode == null) {
			if (rView == null) {
				if (FOCUS_DEBUG)
					System.out.println("no RenderView");
				return null;
			} else {
				if (FOCUS_DEBUG)
					System.out.println("reset to last element");
				startNode = getLastLeaf(rView.getFrameBody());												
				if (startNode == null) {
					startNode = rView.getFrameBody();
				}
				if (FOCUS_DEBUG)
					System.out.println("> last element " + startNode);
				skipSelf = true;
			}
		}
		
		Node prev = findPrevFocusNode(startNode, skipSelf, /*checkParent*/true, /*checkChildren*/false);

		return (HTMLRenderingElementImpl) prev;
	}

	
	/**
	 * Reverse document order: descendants from last to first before the node itself, then
	 * preceding siblings the same way, then with checkParent the parent. Example: body holding
	 * focusable e1, then a non-focusable container c with e2, starting at e2: no previous sibling,
	 * so it climbs to c, which fails the check, and c's previous sibling e1 is returned.
	 */
	public Node findPrevFocusNode(Node node, boolean checkSelf, boolean checkParent, boolean checkChildren) {
		if (node == null) {
			return null;
		}
		
		Node parent = null;
		
		if (FOCUS_DEBUG)
            System.out.println("search prev focus node " + node);
        
		if (checkChildren) {
			Node lastChild = node.getLastChild();
			Node result = findPrevFocusNode(lastChild, true, false, true);			
			if (result != null) {
				return result;
			}
		}
		
		
		if (checkSelf) {			
			if (node instanceof HTMLElementImpl && canReceiveFocus((HTMLElementImpl) node)) {
				return node;
			}						
		}

		Node prev = findPrevFocusNode(node.getPreviousSibling(), true, false, true);
		if (prev != null) {
			return prev;
		}
		
		parent = node.getParentNode();		
		if (checkParent && parent != null) {
			// The parent is checked itself because in reverse order it comes before its children,
			// but its children are not searched again.
			return findPrevFocusNode(parent, /*checkSelf*/true, /*checkParent*/true, /*checkChildren*/false);
		}
	
		return null;
	}

	/**
	 * Follows last children down to the deepest one; returns null when node has no children.
	 */
	private Node getLastLeaf(Node node) {
		Node child = node.getLastChild();
		Node prevChild = null;
		while(child != null) {
			// descend to the deepest last child
			prevChild = child;
			child = child.getLastChild();			
		}
		
		return prevChild;
	}
}
