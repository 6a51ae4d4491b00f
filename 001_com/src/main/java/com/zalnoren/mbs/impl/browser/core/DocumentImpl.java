/*
 * Implements the W3C Document on top of NodeImpl and shows three of its properties to scripts
 * through get and has. createElement gives an XMLElementImpl owned by this document, and the other
 * factory methods build their node objects directly. Tag-name and id lookups walk the whole tree
 * from this node through ElementImpl.addElementsByTagName on every call, so their cost grows with
 * the document. The namespace methods hand off to the plain ones, and only createElementNS keeps
 * the URI. The DOM level 3 members return null or false, ignore what they are given, or throw
 * NOT_SUPPORTED_ERR.
 */
package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.render.XMLElementImpl;

import org.mozilla.javascript.Scriptable;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Base of the documents. A document belongs to the window (frame) that shows it, null for a
 * document made through DOMImplementation.
 */
public class DocumentImpl extends NodeImpl implements Document {

	/** The window showing this document. */
	protected WindowImpl frameInfo = null;

	/**
	 * Set by the constructor or setDoctype, and read by getDoctype and by the script property at
	 * get.
	 */
	protected DocumentType documentType = null;

	/**
	 * Given to the constructor and never replaced; null for a document made with the no-argument
	 * constructor.
	 */
	protected DOMImplementation domImplementation = null;

	/**
	 * Null until setDocumentURI is called; nothing else here sets it.
	 */
	private String documentURI = null;

	/**
	 * Read by getClassName. Because the field is static, a subclass that hides it must also
	 * override getClassName to report its own name.
	 */
	public static String className = "Document";

	/**
	 * JSConstants codes of the Document methods: the two element lookups and the eight create
	 * methods defined below.
	 */
	public static int[] jsaMethods = {
		JSConstants.GET_ELEMENT_BY_TAG_NAME,
		JSConstants.GET_ELEMENT_BY_ID,
		JSConstants.CREATE_ATTRIBUTE,
		JSConstants.CREATE_ELEMENT,
		JSConstants.CREATE_CDATA_SECTION,
		JSConstants.CREATE_COMMENT,
		JSConstants.CREATE_DOCUMENT_FRAGMENT,
		JSConstants.CREATE_ENTITY_REFERENCE,
		JSConstants.CREATE_PROCESSING_INSTRUCTION,
		JSConstants.CREATE_TEXT_NODE,
	};

	/**
	 * Leaves the window, doctype and implementation null.
	 */
	public DocumentImpl() {
	}

	/**
	 * @param frameInfo the window showing the document, or null
	 * @param namespaceURI namespace of the document element
	 * @param qualifiedName name of the document element
	 * @param doctype the document type, or null
	 * @param impl the implementation that made the document
	 */
	public DocumentImpl(WindowImpl frameInfo, String namespaceURI, String qualifiedName,
			DocumentType doctype, DOMImplementation impl) {
		// Only the window, doctype, implementation and namespace URI are stored. qualifiedName
		// does not create a document element here, so getDocumentElement returns null until an
		// element child is appended.
		this.frameInfo = frameInfo;
		this.documentType = doctype;
		this.domImplementation = impl;
		setNamespaceURI(namespaceURI);
	}

	public String getClassName() {
		return className;
	}

	public WindowImpl getFrameInfo() {
		return frameInfo;
	}

	public void setDoctype(DocumentType doctype) {
		documentType = doctype;
	}

	public short getNodeType() {
		return Node.DOCUMENT_NODE;
	}

	public String getNodeName() {
		return "#document";
	}

	public DocumentType getDoctype() {
		return documentType;
	}

	public DOMImplementation getImplementation() {
		return domImplementation;
	}

	/**
	 * Only direct children are scanned, and the first Element wins. For children [comment,
	 * doctype, html] the loop skips the first two and returns html.
	 */
	public Element getDocumentElement() {
		for (Node n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	public Element createElement(String tagName) throws DOMException {
		XMLElementImpl element = new XMLElementImpl(tagName);
		// The owner link lets ElementImpl.addNameInScope reach the window through getOwnerDocument
		// and register the element by its id.
		element.setOwnerDocument(this);
		return element;
	}

	public DocumentFragment createDocumentFragment() {
		return new DocumentFragmentImpl();
	}

	public Text createTextNode(String data) {
		return new TextImpl(data);
	}

	public Comment createComment(String data) {
		return new CommentImpl(data);
	}

	public CDATASection createCDATASection(String data) throws DOMException {
		return new CDATASectionImpl(data);
	}

	public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
		return new ProcessingInstructionImpl(target, data);
	}

	public Attr createAttribute(String name) throws DOMException {
		return new AttrImpl(name);
	}

	public EntityReference createEntityReference(String name) throws DOMException {
		return new EntityReferenceImpl(name);
	}

	/**
	 * @return the elements with the tag name, in document order; "*" matches all
	 */
	public NodeList getElementsByTagName(String tagname) {
		NodeListImpl list = new NodeListImpl();
		// "*" is passed on as null, which addElementsByTagName takes as match-all. Other names are
		// compared case-insensitively, so "DIV" finds div. The recursion visits each node before
		// its children, which gives document order.
		ElementImpl.addElementsByTagName(this, "*".equals(tagname) ? null : tagname, list);
		return list;
	}

	/**
	 * Nodes are not copied between documents: the node itself is returned.
	 */
	public Node importNode(Node importedNode, boolean deep) throws DOMException {
		return importedNode;
	}

	public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
		// The whole qualified name becomes the tag name, so a prefix such as "svg:rect" stays in
		// it. The namespace URI is then set on the node. The cast relies on createElement
		// returning a NodeImpl subclass.
		Element element = createElement(qualifiedName);
		((NodeImpl) element).setNamespaceURI(namespaceURI);
		return element;
	}

	public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
		// The namespace URI is dropped, and the attribute is made from the full qualified name.
		return createAttribute(qualifiedName);
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		// The namespace URI is dropped, and localName is matched against tag names
		// case-insensitively.
		return getElementsByTagName(localName);
	}

	/**
	 * @return the first element whose id attribute is the given one, or null
	 */
	public Element getElementById(String elementId) {
		// Collects every element first and then scans in document order. The cast to Element holds
		// because addElementsByTagName adds only Element nodes.
		NodeList all = getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element element = (Element) all.item(i);
			if (elementId.equals(element.getAttribute("id"))) {
				return element;
			}
		}
		return null;
	}

	// DOM level 3

	public String getInputEncoding() {
		// Encoding, standalone and version are not tracked: the getters return null or false, and
		// the matching setters discard their argument.
		return null;
	}

	public String getXmlEncoding() {
		return null;
	}

	public boolean getXmlStandalone() {
		return false;
	}

	public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
	}

	public String getXmlVersion() {
		return null;
	}

	public void setXmlVersion(String xmlVersion) throws DOMException {
	}

	public boolean getStrictErrorChecking() {
		return false;
	}

	public void setStrictErrorChecking(boolean strictErrorChecking) {
	}

	public String getDocumentURI() {
		return documentURI;
	}

	public void setDocumentURI(String documentURI) {
		this.documentURI = documentURI;
	}

	public Node adoptNode(Node source) throws DOMException {
		// Always throws, so callers that move nodes between documents must catch DOMException.
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, "adoptNode");
	}

	public DOMConfiguration getDomConfig() {
		return null;
	}

	public void normalizeDocument() {
	}

	public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, "renameNode");
	}

	// ----------------- JavaScript Support ------------------------

	public Object get(String name, Scriptable start) {
		// The property name is hashed once with JSConstants.jsHash and switched on. Unknown names
		// fall through to NodeImpl. This list must stay in step with has below so a script sees
		// the same set of properties from both.
		switch (JSConstants.jsHash(name)) {
		case JSConstants.DOCUMENT_ELEMENT:
			return getDocumentElement();
		case JSConstants.DOC_TYPE:
			return getDoctype();
		case JSConstants.IMPLEMENTATION:
			return getImplementation();
		default:
			return super.get(name, start);
		}
	}

	public boolean has(String name, Scriptable start) {
		// Reports the same three names that get answers, and leaves all others to NodeImpl.
		switch (JSConstants.jsHash(name)) {
		case JSConstants.DOCUMENT_ELEMENT:
		case JSConstants.DOC_TYPE:
		case JSConstants.IMPLEMENTATION:
			return true;
		default:
			return super.has(name, start);
		}
	}
}
