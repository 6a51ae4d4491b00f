package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.browser.core.css.CSSStyleSheetImpl;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.render.HTMLElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.XMLElementImpl;

import java.util.Vector;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * @see org.w3c.dom.Document
 */
public class XMLDocumentImpl 
		extends HTMLElementImpl {

	private DOMImplementation domImplementation = null;
	
	private Vector styleSheetVector = new Vector();
	private Node root = null;
	 
	/**
	 * Resets the object data and reusable resources for re-rendering
	 */
	public void resetObject() {
		// Only the style sheet list is cleared; root and domImplementation are kept.
		styleSheetVector.removeAllElements();
	}

	/**
	 * Constructs a document object
	 * @param namespaceURI Namespace URI of the document
	 * @param qualifiedName Node name of the document
	 */
	public XMLDocumentImpl(String namespaceURI, String qualifiedName) {
		setNodeName(qualifiedName);
		setNamespaceURI(namespaceURI);
	}
	
	public void init()
	{
	    super.init();		
	}

	
	/**
	 * Only this constructor sets domImplementation; the others leave getImplementation returning
	 * null.
	 */
	public XMLDocumentImpl(String namespaceURI, String qualifiedName, DOMImplementation impl) {
		setNodeName(qualifiedName);
		setNamespaceURI(namespaceURI);
		domImplementation = impl;
	}
	// ===================== implementation of Document ==============================//
	
	
	
	public String getSrc() {
		// attribute id of "src"
		return getAttributeByID(2672722); 
	}
	public void destroyed( ){
		this.domImplementation = null;
		// Drops the implementation reference before the superclass tears the element down.
		super.destroyed();
	}
	
	public DOMImplementation getImplementation() {
		return domImplementation;
	}
	
	
	public Node getDocumentElement() {
		return root;
	}
	 public void setDocumentElement(Node element){
		 this.root = element;
	 }

	/**
	 * The new element is not attached to this document or to root.
	 */
	public Element createElement(String tagName) {
		return new XMLElementImpl(tagName);
	}

	public DocumentFragment createDocumentFragment() {
		return new DocumentFragmentImpl();
	}

	public Text createTextNode(String data) {
		//TODO: create a Text node factory
		return null;
	}

	public Comment createComment(String data) {
		return new CommentImpl(data);
	}

	public CDATASection createCDATASection(String data) throws DOMException {
		return new CDATASectionImpl(data);
	}

	public ProcessingInstruction createProcessingInstruction(String target,
			String data) throws DOMException {
		return new ProcessingInstructionImpl(target, data);
	}

	public Attr createAttribute(String name) throws DOMException {
		return new AttrImpl(name);
	}

	public EntityReference createEntityReference(String name) throws DOMException {
		return new EntityReferenceImpl(name);
	}

	public NodeList getElementsByTagName(String tagname) {
		// root must be set through setDocumentElement first, or this throws NullPointerException.
		// root itself is checked first, then its descendants. If nothing matches, an empty list is
		// returned.
		NodeListImpl elementList = new NodeListImpl();
		if (root instanceof Element && (tagname==null || ((Element)root).getTagName().equalsIgnoreCase(tagname))){
			elementList.addNode(root);
		}
		getElementsByTagName(tagname, root.getFirstChild(),  elementList);
		return elementList;
	}
	
	/**
	 * Visits the node, then its children, then its following siblings. Each sibling adds a
	 * recursion level, so long sibling runs deepen the stack. A null start node returns null.
	 */
	private NodeList getElementsByTagName(String tagname, Node nodeToSearch, NodeListImpl elementList){
		// check if the <code>search</code>-node matched  
		if (nodeToSearch != null){
			// A null tagname matches every Element. Otherwise names are compared without regard to
			// case.
			if (nodeToSearch instanceof Element && (tagname==null || ((Element)nodeToSearch).getTagName().equalsIgnoreCase(tagname))){
				elementList.addNode(nodeToSearch);								
			}
		}
		else
			return null;

		
		// search in children if possible
		getElementsByTagName(tagname, nodeToSearch.getFirstChild(), elementList);
		
		// search in next sibling
		getElementsByTagName(tagname, nodeToSearch.getNextSibling(), elementList);

		return elementList;
	}

	public Node importNode(Node importedNode, boolean deep) throws DOMException {
		//TODO: implement if needed
		return null;
	}

	public Element createElementNS(String namespaceURI, String qualifiedName)
			throws DOMException {
		//TODO: implement if needed
		return null;
	}

	public Attr createAttributeNS(String namespaceURI, String qualifiedName)
			throws DOMException {
		//TODO: implement if needed
		return null;
	}

	public org.w3c.dom.NodeList getElementsByTagNameNS(String namespaceURI,
			String localName) {
		//TODO: implement if needed
		return null;
	}

	public Element getElementById(String elementId) {
		NodeListImpl elementList = new NodeListImpl();
		// All elements are collected, but no id is matched and the method always returns null.
		getElementsByTagName(null, getFirstChild(),  elementList);
		return null;
	}

	/**
	 * Gets the Document reference
	 * @return Document reference
	 */
	public XMLDocumentImpl getStyleSheets() {

		return this;
	}


	
	/**
	 * @return Returns the length.
	 */
	public int getLength() {
		return 0;
	}

	
	/**
	 * @param index
	 */
	public CSSStyleSheetImpl item(int index) {
		// An index at or past the end gives null; a negative index lets Vector.elementAt throw.
		if (index >= styleSheetVector.size())
			return null;
		return (CSSStyleSheetImpl)styleSheetVector.elementAt(index);
	}
	
	/**
	 * @return Returns the document.
	 */
	public XMLDocumentImpl getDefaultView() {
		return this;
	}
	


	/**
	 * @see org.w3c.dom.Document#getDocument
	 */
	public XMLDocumentImpl getDocument() {
		return this;
	}

	public String getTagName() {
		// Always "XML", whatever qualifiedName the constructor received.
		return INPUT;
	}

	private static final String INPUT = "XML";

	// ===================== reflection section =============================
	
	public XMLDocumentImpl()
	{}
	
	public static int[] jsaMethods = { -446912255, 33118136, -1452047104,
			583680608, -484676940, -1098051133, -539936345, -544364020,
			-865620001, -81243669 };
	
	public static String className = "XMLDocument";
	
	public String getClassName()
	{
		return className;
	}
	
	/**
	 * Gets the value of a property
	 */

	public Object get(String name, Scriptable start) {
		Object result;
		// Dispatch uses the hash of the property name. The case values must stay identical to
		// those in has(), or a property is readable but reported missing, or the reverse.
		switch (JSConstants.jsHash(name)) {
			case 1470202209:
				result = getDocumentElement();
				break;
			case 1683336114:
				result = getImplementation(); 
				break;
			default:
				result = super.get(name, start);
		}		
		return result;
	}

	/**
	 * Check if a property is defined
	 */

	public boolean has(String name, Scriptable start) {
		// Both listed properties count as present even when their value is null.
		boolean has = true;
		switch (JSConstants.jsHash(name)) {
			case 1470202209: // documentElement
			case 1683336114: // implementation
				break;
			default:
				has = super.has(name, start);
		}
		return has;
	}

}
