package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.DocumentImpl;
import com.zalnoren.mbs.impl.browser.core.HTMLFocusManager;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementWithNative;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLImageLoader;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.Render;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.ImageObserver;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.Node;

public class HTMLRenderingElementImpl extends HTMLElementImpl implements HTMLRenderingElement, HTMLImageLoader, ImageObserver {

	/**
	 * Read once when the class loads; when set, imageUpdate returns false even after a successful
	 * repaint.
	 */
	public static final boolean	STOP_ANIMATOR = Boolean.getBoolean("browser.images.animation.stop");
	private int					elementLeft	  = 0;
	private int					elementTop	  = 0;
	private int					elementWidth  = 0;
	private int					elementHeight = 0;
	private int					iFlags		  = 0;

	public void resetUpdateFromCSS() {
		setUpdatedFromCSS(false);
	}
	
	/**
	 * Marks the element as updated before reading anything. Values that match none of the listed
	 * keywords leave the earlier setting as it was.
	 */
	public void updateFromCSS(ContainerGeometry cg) {
		setUpdatedFromCSS(true);
		
		// FLOATS
		String value = getCSSPropertyValue(20392965);
		if(value.length()!=0){
			if(value=="left"){
				setFloatType(1);
			}
			else if(value=="right"){
				setFloatType(2);
			}
			else if(value=="center") {
				setFloatType(3);
			}
			else if(value=="middle") {
				setFloatType(3);
			}
		}
		
		// TEXT_ALIGN
		value = getCSSPropertyValue(13655300);
		if (value.length()!=0){
			if(value.equals("right")){
				setHorAlign(1);
			}
			else if(value.equals("center")){
				setHorAlign(2);
			}
			else if(value.equals("middle")) {
				setHorAlign(2);
			}
		}
		
		// right-to-left direction aligns to the right
		value = getCSSPropertyValue(13714696);
		// Checked after text-align, so a right-to-left direction overrides any text-align value.
		if (value.length()!=0 && value.equalsIgnoreCase("RTL")){
			setHorAlign(1);
		}
		
		// Vertical align
		value = getCSSPropertyValue(14011748);
		if (value.length()!=0){
			if(value.equals("top")){
				setVerAlign(0);
			}
			else if(value.equals("bottom")){
				setVerAlign(1);
			}
			else if(value.equals("center")){
				setVerAlign(2);
			}
			else if(value.equals("middle")) {
				setVerAlign(2);
			}
			else {
				// An unrecognised vertical-align value centres table cells only; other elements
				// keep their earlier vertical alignment.
				if(this instanceof HTMLTableCellElementImpl){
					setVerAlign(2); 
				}
			}
		}
		
		// Position type
		value = getCSSPropertyValue(14272974);
		if (value.length()!=0){
			if(value.equals("absolute")){
				setPositionType(1);
			}
			else if(value.equals("relative")){
				setPositionType(2);
			}
			else if(value.equals("fixed")){
				setPositionType(3);
			}
		}
		
		// Display
		value = getCSSPropertyValue(25665539);
		// A missing display value counts as displayed, so only "none" hides the element.
		if(value.length() != 0){
			if(value.equals("none")){
				setDisplayType(false);
			}
			else {
				setDisplayType(true);
			}
		}
		else {
			setDisplayType(true);
		}
		
		// Visibility
		value = getCSSPropertyValue(25446664);
		if(value.length() != 0){
			if(value.equals("hidden")){
				setVisibilityType(false);
			}
			else {
				setVisibilityType(true);
			}
		}
		else {
			setVisibilityType(true);
		}
		
		// white space
		value = getCSSPropertyValue(4988935);
		if (value.length()!=0){
			if(value.equals("nowrap")){
				setNoWrap(true);
			}
		}
	}
	
	/**
	 * Reaches rendering descendants only; a child of another type is skipped along with its whole
	 * subtree.
	 */
	public void setRecursiveInside(boolean value) {
	    setLastInside(value);
	    for(org.w3c.dom.Node child=getFirstChild(); child!=null; child=child.getNextSibling()){
	        if(child instanceof HTMLRenderingElementImpl){
	            ((HTMLRenderingElementImpl)child).setRecursiveInside(value);
	        }
	    }
	}

	/**
	 * Returns true only if the element is alive, no load failure was reported, animation stopping
	 * is off, and any repaint needed for new pixels succeeded.
	 */
	public boolean imageUpdate(Image image, int infoFlags, int x, int y, int width, int height) {
		if (isDestroyed()) {
			return false;
		}
		// some bits, a frame or the whole image arrived
		if((infoFlags & 0x38)!=0 && !repaintImage(image)){
			return false;
		}	
		// loading failed or was aborted
		if((infoFlags & 0xc0)!=0){
			return false;
		}
		
		if(STOP_ANIMATOR){
			return false;
		}
		
		return true;
	}
	

	/**
	 * Any Throwable is swallowed and reported as false; the trace is printed only for a live
	 * element when image errors are enabled.
	 */
	protected boolean repaintImage(Image image) {
		try {
			if (isDestroyed()) {
				return false;
			}
			WindowImpl winInfo = ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo();
			if (winInfo == null) {
				return false;
			}
			Render render = winInfo.getRender();
			render.repaintNode(this);
			return true;
		}
		catch (Throwable th) {
			if (!isDestroyed() && HTMLImageElementImpl.IMAGES_ERRORS) {
				th.printStackTrace();
			}
		}
		return false;
	}
	
	public void observerStateChanged(Image source, boolean isActive) {
	    // doesn't matter ...
	}

	
	/**
	 * Returns silently when the element is destroyed or the document, window or render is missing.
	 * Every Throwable is caught here, so it never reaches the caller.
	 */
	public void propertyChange(int event_id, String newValue, String oldValue) {
		
		try {
			if (isDestroyed()) {
				return;
			}
			HTMLDocumentImpl doc = null;
			WindowImpl winInfo = null;
			Render render = null;
					
			doc = (HTMLDocumentImpl)(((NodeImpl)this).getOwnerDocument());
			if (doc == null) {
				return;
			}
			winInfo = (WindowImpl)(((DocumentImpl)doc).getFrameInfo());
			if (winInfo == null) {
				return;
			}
			render = winInfo.getRender();
			if (render == null) {
				return;
			}
			String value;
			switch(event_id){
				case 13655300:
					// text-align
					setHorAlign(0);
					resetUpdateFromCSS();
					render.needUpdate();					
					break;
				case 14272974:
					// reset the position type so that it is taken from CSS again
					setPositionType(0);
					resetUpdateFromCSS();
					render.removeNode(this);
					render.addNode(this);
					render.needUpdate();
					break;
				case 20392965:
					// reset the float type so that it is taken from CSS again
					setFloatType(0);
					resetUpdateFromCSS();
					render.removeNode(this);
					render.addNode(this);
					render.needUpdate();
					break;
				case 20091499:
					// left
					if (getPositionType() == 0
							|| getPositionType() == 3) {
						break;
					}
					// The old bounds are captured before the move so the repaint covers both the
					// old and the new area.
					Rectangle old_bounds = PoolManager.getRectangle();
					old_bounds.setBounds(elementLeft, elementTop, elementWidth, elementHeight);
					resetUpdateFromCSS();
					// A -30000 result is not scaled. The parent's left is added unless the parent
					// is the body.
					int offset = ParserTools.toPointParam(getCSSPropertyValue(20091499), 100, this);
					if(offset != -30000){
						offset = useScaleFactorOn(offset);
					}
					
					Node n = this.getParentNode();
					if (n != null && 
						n instanceof HTMLRenderingElement && 
						!(n instanceof HTMLBodyElementImpl)) {
						offset += ((HTMLRenderingElement)n).getElementLeft();
					}
					int delta;
					// For position type 1 the delta is measured from the current x. Example: CSS
					// left 40 plus parent left 100 gives 140; with an old x of 120 the element
					// moves by 20.
					if(getPositionType() == 1) {
						delta = offset - old_bounds.x;
					}
					else {
						int old_offset = ParserTools.toPointParam(oldValue, 100, this);
						if(old_offset == -30000) {
							old_offset = 0;
						}
						delta = offset - old_offset;
					}
					// Nothing moved, so there is nothing to repaint.
					if (delta == 0) {
						break;
					}
					
					this.moveElement(delta, 0);
					
					Rectangle new_bounds = PoolManager.getRectangle();
					new_bounds.setBounds(elementLeft, elementTop, elementWidth, elementHeight);
					Rectangle r = PoolManager.getRectangle();
					BrowserUtils.computeUnion(old_bounds, new_bounds, r);
					render.repaintRectangle(r);
					PoolManager.recycleRectangle(old_bounds);
					PoolManager.recycleRectangle(new_bounds);
					PoolManager.recycleRectangle(r);
					
					break;
				case 16207347:
					// top
					if (getPositionType() == 0
							|| getPositionType() == 3) {
						break;
					}
					old_bounds = PoolManager.getRectangle();
					old_bounds.setBounds(elementLeft, elementTop, elementWidth, elementHeight);
					resetUpdateFromCSS();
					offset = ParserTools.toPointParam(getCSSPropertyValue(16207347), 100, this);
					if(offset != -30000){
						offset = useScaleFactorOn(offset);
					}
					
					n = this.getParentNode();
					if (n != null && n instanceof HTMLRenderingElement
							&& !(n instanceof HTMLBodyElementImpl)) {
						offset += ((HTMLRenderingElement)n).getElementTop();
					}
					if(getPositionType() == 1) {
						delta = offset - old_bounds.y;
					}
					else {
						int old_offset = ParserTools.toPointParam(oldValue, 100, this);
						if(old_offset == -30000) {
							old_offset = 0;
						}
						delta = offset - old_offset;
					}
					if (delta == 0) {
						break;
					}
					this.moveElement(0, delta);
					
					new_bounds = PoolManager.getRectangle();
					new_bounds.setBounds(elementLeft, elementTop, elementWidth, elementHeight);
					r = PoolManager.getRectangle();
					BrowserUtils.computeUnion(old_bounds, new_bounds, r);
					render.repaintRectangle(r);
					PoolManager.recycleRectangle(old_bounds);
					PoolManager.recycleRectangle(new_bounds);
					PoolManager.recycleRectangle(r);
					
					break;
				case 6390191:
				case 16158304:
				case 20122752:
					render.needUpdate();
					break;
				case 25665539:
					// display
					if (newValue.equalsIgnoreCase("none")) {
						setDisplayType(false);
						hideNatives(this);
					}
					else {
						setDisplayType(true);
						showNatives(this);
					}
					// Position types 1 and 2 update only this node; any other type asks the
					// nearest rendering ancestor to re-lay out.
					int posType = getPositionType();
					if (posType == 1 || posType == 2) {
						render.needUpdate(this);
					}
					else {
						requestPartialLayout(render);
					}
					break;
					
				case 7447158:
				case 20123879:
					resetUpdateFromCSS();
					int pos_type = this.getPositionType();
					if (pos_type != 1 && pos_type != 2) {
						requestPartialLayout(render);
					}
					else {
						render.needUpdate(this);
					}
					break;
					
					
				case 4626818:
					this.checkForBackgroundImage();
					break;
					
				case 25446664:
					// visibility
					if(newValue.equals("hidden")){
						setVisibilityType(false);
					}
					else if (newValue.equals("visible")){
						setVisibilityType(true);
					}
					else {
						value = getCSSPropertyValue(25446664);
						if(value.length() != 0){
							if(value.equals("hidden")){
								setVisibilityType(false);
							}
							else {
								setVisibilityType(true);
							}
						}
						else {
							setVisibilityType(true);
						}
					}
					// Children receive an empty new value, so they take the CSS branch above and
					// then recurse into their own children the same way.
					propertyChangeOnChilds(25446664);
					
					if (getVisibilityType()) {
						showNatives(this);
					} else {
						hideNatives(this);
					}
					
					render.repaintNode(this);
					break;
				case 3705472:
				case 18258370:
					if(this instanceof HTMLBodyElementImpl){
						HTMLBodyElementImpl body = (HTMLBodyElementImpl)this;
						body.updateBackgroundColor();
						// repaint the body together with its margins
						Rectangle rect = PoolManager.getRectangle();
						getElementBounds(rect);
						
						rect.x -= body.getBodyMarginLeft();
						rect.y -= body.getBodyMarginTop();
						
						rect.width += body.getBodyMarginLeft() + body.getBodyMarginRight();
						rect.height += body.getBodyMarginTop() + body.getBodyMarginBottom();
						
						
						render.repaintRectangle(rect);
						PoolManager.recycleRectangle(rect);
						
						
					}
					else {
						render.repaintNode(this);
					}
					break;
					
				case 4994318:
					winInfo.updateTextAndLinks(this, false, true);
					render.needUpdate();
					break;
					
				case 18201026:
					winInfo.updateTextAndLinks(this, true, false);
					render.repaintNode(this);
					break;

				case 24567961:
					// Removing and re-adding re-registers the element with the document's
					// non-static set.
					doc.removeNonStatic(this);
					doc.addNonStatic(this);
					render.repaintNode(this);
					
					break;
				case 25343246:
					winInfo.updateTextAndLinks(this, false, true);
					render.needUpdate();
					break;
					
				default:
					render.repaintNode(this);
					break;
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		
	}

	protected Object executeEvent(JSEvent ev) {
	    return super.executeEvent(ev);
	}

	private void showNatives(Node node) {
		if (node instanceof HTMLElementWithNative) {
			((HTMLElementWithNative)node).showNative();
		}
		for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()){
			showNatives(child);
		}
	}

	private void hideNatives(Node node) {
		if (node instanceof HTMLElementWithNative) {
			((HTMLElementWithNative)node).hideNative();
		}
		for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()){
			hideNatives(child);
		}		
	}
	
	/**
	 * Only the nearest rendering ancestor is tried. If it returns a node, only that node is
	 * repainted; otherwise the whole render is updated.
	 */
	private void requestPartialLayout(Render render) {
		
		Node parent = this.getParentNode();
		Node parentToRelayout = null;
		while (parent != null) {
			if (parent instanceof HTMLRenderingElement) {
				HTMLRenderingElement r_elem = (HTMLRenderingElement)parent;
				parentToRelayout = r_elem.tryLayoutInSameSize();
				break;
			}
			parent = parent.getParentNode();
		}
		
		if (parentToRelayout != null) {
			render.repaintNode(parentToRelayout);
		}
		else {
			render.needUpdate();
		}
	}

	/**
	 * Direct children only; deeper levels are reached because each child's propertyChange calls
	 * this method again.
	 */
	private void propertyChangeOnChilds(int eventID){
		for(Node child=getFirstChild(); child!=null; child=child.getNextSibling()){
			if(child instanceof HTMLRenderingElementImpl){
				((HTMLRenderingElementImpl)child).propertyChange(eventID, "", null);
			}
		}
	}

	/**
	 * Get the document that owns this element.
	 * @return the owner document
	 */
	public Object getDocument() {
		return ((NodeImpl)this).getOwnerDocument();
	}
	
	/**
	 * Check whether this element intersects the given rectangle.
	 * @param r the rectangle to test
	 * @return true if this element intersects the rectangle
	 */
	
	public boolean isElementIntersecting(Rectangle r) {
		if (r == null)
			return false;
		// An inline container with children intersects if any rendering child does. Without
		// children it is tested by its own bounds, even when they are empty.
		if (this instanceof HTMLContainer && this.isDisplayInline()) {
			Node child = getFirstChild();
			if (child != null) {
				while (child != null) {
					if (child instanceof HTMLRenderingElement ) {
						if (((HTMLRenderingElement) child).isElementIntersecting(r))
							return true;					
					}
					child = child.getNextSibling();
				}
				return false;
			} else {
				// Edges are inclusive. Example: an element at x 0 with width 10 covers 0 to 9, so
				// a rectangle starting at x 10 does not intersect it.
				return (elementLeft + elementWidth - 1 >= r.x)
						&& (elementTop + elementHeight - 1 >= r.y)
						&& (elementLeft <= r.x + r.width - 1)
						&& (elementTop <= r.y + r.height - 1);
			}
		}
		// A zero-width or zero-height element never intersects.
		if ((elementWidth == 0) || (elementHeight == 0))
			return false;
		return (elementLeft + elementWidth - 1 >= r.x)
				&& (elementTop + elementHeight - 1 >= r.y)
				&& (elementLeft <= r.x + r.width - 1)
				&& (elementTop <= r.y + r.height - 1);
	}
	
	/**
	 * Get the top offset to its offsetParent.
	 * @return offset top
	 */
	public int getOffsetTop()
	{
		HTMLRenderingElement offsetParent = getOffsetParent();
		if(offsetParent!=null){
			// Waits for a pending layout of this element so the positions read next are current.
			getWindow().getRenderView().waitForUpdate(this);
			return getElementTop() - offsetParent.getElementTop();
		}
		// Without an offset parent the offset is 0.
		return 0;
	}
	
	/**
	 * Gets the left offset to its offsetParent.
	 * @return offset left
	 */
	public int getOffsetLeft()
	{
		HTMLRenderingElement offsetParent = getOffsetParent();
		if(offsetParent!=null){
			getWindow().getRenderView().waitForUpdate(this);
			return getElementLeft() - offsetParent.getElementLeft();
		}
		return 0;
	}
	
	/**
	 * Get the width of the left border, or 0 if the border is not visible.
	 * @return client left
	 */
	
	public int getClientLeft(){
		
		// An unusable width falls back to 4 before scaling; a border style that isn't visible
		// gives 0 regardless of width.
		int border_left_width = ParserTools.filterBorderWidth(getCSSPropertyValue(7475921), this);
		if(border_left_width == -30000)
			border_left_width = 4;
		
		border_left_width = useScaleFactorOn(border_left_width);
		
		String value = getCSSPropertyValue(4330065);
		if (!isBorderVisible(getBorderStyleAsInt(value))) {
			border_left_width = 0;
		}			
		
		return border_left_width;
	
	}
	
	/**
	 * Get the width of the top border, or 0 if the border is not visible.
	 * @return client top
	 */

	public int getClientTop(){
		this.getCSSPropertyValueOfFontSize();
		
		int border_top_width = ParserTools.filterBorderWidth(getCSSPropertyValue(7803153), this);
		if(border_top_width == -30000)
			border_top_width = 4;
		border_top_width = useScaleFactorOn(border_top_width);
		
		String value = getCSSPropertyValue(4657777);
		if (!isBorderVisible(getBorderStyleAsInt(value))) {
			border_top_width = 0;
		}
		
		return border_top_width;
	}
	
	/**
	 * The collection counters are updated only when finalize dumping is on; super.finalize always
	 * runs.
	 */
	public void finalize() throws Throwable{
	    if(WindowImpl.FINALIZE_DUMP){
            try {
                RenderViewImpl.objectsCollected++;
                RenderViewImpl.objectCollected(super.toString());
                super.finalize();
            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }
	    }
	    else {
	        super.finalize();	        
	    }
	}

	/**
	 * Creation counters are kept only when finalize dumping is on.
	 */
	public HTMLRenderingElementImpl() {
		if(WindowImpl.FINALIZE_DUMP){
			RenderViewImpl.objectsCreated++;
			RenderViewImpl.objectCreated(super.toString());
		}
	}

	public boolean isDisplayBlock() {
		if (getCSSPropertyValueOfDisplay().equals("block")) {
			return true;
		}
		return false;
	}

	public boolean isDisplayInline() {
		if (getCSSPropertyValueOfDisplay().equals("inline")) {
			return true;
		}
		return false;
	}

	/**
	 * Each event attribute present adds its bits, and several masks overlap. A listener is
	 * registered only when at least one bit is set.
	 */
	public void createEventFromAttr() {
		HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
		int eventMask = 0;
		if (getAttributeByID(10859598) != "") {
			eventMask |= 0xe;
		}
		if (getAttributeByID(14234061) != "") {
			eventMask |= 2;
		}
		if (getAttributeByID(16396429) != "") {
			eventMask |= 4;
		}
		if (getAttributeByID(18428589) != "") {
			eventMask |= 0x30;
		}
		if (getAttributeByID(4796877) != "") {
			eventMask |= 0x10;
		}
		if (getAttributeByID(20525517) != "") {
			eventMask |= 0x50;
		}
		if (eventMask > 0) {
			doc.addEventListenerObject(new EventListenerObject(eventMask, this));
		}
	}

	public boolean canReceiveFocus() {
		// Height is not checked; a visible element with zero height but positive width can still
		// take focus.
		return getVisibilityType() && elementWidth > 0;
	}

	public void unmarkIt() {
	}

	public void markIt(boolean mark) {
	}

	/**
	 * Style bits: 2 for italic and 1 for bold, so a bold italic font gets 3. Only values set on
	 * this element are used, not inherited ones.
	 */
	protected Font calculateFont() {
		String fontFamily = getCSSPropertyValueOfFontFamilyNoInherit();
		int style = 0;
		// anything but a normal font style counts as italic
		String fontStyle = getCSSPropertyValueNoInherit(4798222);
		if (fontStyle != null && fontStyle.length() != 0
				&& !fontStyle.equalsIgnoreCase("normal")) {
			style += 2;
		}
		String fontWeight = getCSSPropertyValueNoInherit(20657358);
		if (fontWeight != null && fontWeight.length() != 0
				&& BrowserUtils.isBold(fontWeight, this)) {
			style++;
		}
		return BrowserUtils.getFont(fontFamily, style, useScaleFactorOn(getCSSPropertyValueOfFontSizeMGUI()));
	}

	public void updateFont() {
	}

	public boolean canAlign() {
		// True only when none of the 0x1007 bits are set in iFlags.
		return (iFlags & 0x1007) == 0;
	}

	public void blur() {
		HTMLFocusManager.removeFocus(this);
	}

	public void focus() {
		HTMLFocusManager.setAutoFocus(this, false);
	}
}
