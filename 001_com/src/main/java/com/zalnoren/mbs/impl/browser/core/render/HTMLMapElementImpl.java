/*
 * Represents a MAP element that holds a collection of AREA elements. During layout it passes the
 * enclosing geometry to every area and then gives itself a zero-size box at the current position.
 * It registers itself with the window under both its id and its name, and attribute queries also
 * match against its name.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.DocumentImpl;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * This class represents the image map element
 */
public class HTMLMapElementImpl 
	extends HTMLRenderingElementImpl
	implements HTMLContainer, HTMLElementInBody
{
	/**
	 * Every item is cast to HTMLAreaElementImpl in layout and destruction, so this collection must
	 * hold only area elements; getAreas returns it directly rather than a copy.
	 */
	private HTMLCollectionImpl areas=new HTMLCollectionImpl();
	protected int imageLeft = 0;
	protected int imageTop = 0;
	
	public static NodeImpl getInstance() {
		return new HTMLMapElementImpl();
	}
	
	
	public void resetObject(){
		areas = new HTMLCollectionImpl();
	}

	public void destroyed(){
		for (int k = areas.getLength()-1; k >= 0; k--) {
			( ( HTMLAreaElementImpl ) areas.item( k ) ).destroyed();
		}
		areas.destroyed();
		areas = null;
		super.destroyed();
	}
	
	public void recalculateElementBoundsWithStaticChilds() {
	}
	
	/**
	 * Lays out the component.
	 * @param geom the geometry of the enclosing container.
	 */
	public void layoutElement(ContainerGeometry geom) {		
		for (int k=0, size = areas.getLength(); k<size; k++) {
			((HTMLAreaElementImpl)areas.item(k)).layoutElement(geom);
		}
		
		// Width and height are zero, so the map itself takes no room; only its areas are laid out
		// with the geometry.
		setElementBounds(geom.getCurrentX(),geom.getCurrentY(), 0,0);
	}
	
	/**
	 * Returns collection of AREA elements in this MAP element.
	 */
	public HTMLCollectionImpl getAreas(){
		return areas;
	}
	
	public String getName(){
		return getAttributeByID(4587661);
	}
	public void setName(String name){
		setAttributeByID(4587661, name);
	}

	public String getTagName() {
		return "MAP";
	}
	public int getTagNameCode() {
		return 3652620;
	}
	public boolean equalsEndTag(int code) {
		return code == 4686235;
	}
	
	/**
	 * Area children are still appended, but for them the call returns null instead of the result
	 * of super.appendChild; other nodes get that result back.
	 */
	public Node appendChild(Node newChild) throws DOMException {
		if(newChild instanceof HTMLAreaElementImpl){
			super.appendChild(newChild);
			return null;
		}
		return super.appendChild(newChild);
	}
	
	/**
	 * Matches when value equals, ignoring case, either the attribute with the given code or the
	 * name attribute, so a map named m1 matches m1 for any code; a null value throws
	 * NullPointerException.
	 */
	public boolean hasAttribute(int code,String value){
		if(value.equalsIgnoreCase(getAttributeByID(code)))
			return true;
		return value.equalsIgnoreCase(getAttributeByID(4587661));
	}
	
	protected void addNameInScope() {
		String id=getAttributeID();
		if(id!=null && id.length() != 0){
			((DocumentImpl)getOwnerDocument()).getFrameInfo().addNamedElement(id,this);
		}

		String name=getAttributeByID(4587661);
		// The name is registered only when it differs from the id, so an element whose id and name
		// are both m1 is added once.
		if(name!=null && name.length() != 0 && !name.equals(id) ){
			((DocumentImpl)getOwnerDocument()).getFrameInfo().addNamedElement(name,this);
		}
	}

	public boolean canAlign(){
		return false;
	}

	public void addDefaultTable(StyleCoupleList styleCoupleList) {
		styleCoupleList.addElement(CSSDefaultTables.plainInlineTable);
	}
}
