package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.impl.browser.core.app.BrowserApp;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.js.JSGenericObject;
import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;
import com.zalnoren.mbs.impl.browser.core.render.HTMLDocumentImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLText;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementWithNative;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.Render;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * NodeImpl
 */
public class NodeImpl extends JSGenericObject implements DomLevel3Node { 
	/**
	 * Read once per instance when the node is constructed; it controls whether appendChild adds to
	 * initTime.
	 */
	boolean isMakeTimeProfiling = Boolean.getBoolean("browser.plugin.siteloader.makeTimeProfiling");

	/**
	 * see org.w3c.dom.{@link Node#ELEMENT_NODE Node#ELEMENT_NODE}
	 */
	public static final short ELEMENT_NODE = Node.ELEMENT_NODE;

	/**
	 * see org.w3c.dom.{@link Node#ATTRIBUTE_NODE Node#ATTRIBUTE_NODE}
	 */
	public static final short ATTRIBUTE_NODE = Node.ATTRIBUTE_NODE;

	/**
	 * see org.w3c.dom.{@link Node#TEXT_NODE Node#TEXT_NODE}
	 */
	public static final short TEXT_NODE = Node.TEXT_NODE;

	/**
	 * see org.w3c.dom.{@link Node#CDATA_SECTION_NODE
	 * Node#CDATA_SECTION_NODE}
	 */
	public static final short CDATA_SECTION_NODE = Node.CDATA_SECTION_NODE;
   
	/**
	 * see org.w3c.dom.{@link Node#ENTITY_REFERENCE_NODE
	 * Node#ENTITY_REFERENCE_NODE}
	 */
	public static final short ENTITY_REFERENCE_NODE = Node.ENTITY_REFERENCE_NODE;
  
	/**
	 * see org.w3c.dom.{@link Node#ENTITY_NODE Node#ENTITY_NODE}
	 */
	public static final short ENTITY_NODE = Node.ENTITY_NODE;
  
	/**
	 * see org.w3c.dom.{@link Node#PROCESSING_INSTRUCTION_NODE
	 * Node#PROCESSING_INSTRUCTION_NODE}
	 */
	public static final short PROCESSING_INSTRUCTION_NODE = Node.PROCESSING_INSTRUCTION_NODE;
  
	/**
	 * see org.w3c.dom.{@link Node#COMMENT_NODE Node#COMMENT_NODE}
	 */
	public static final short COMMENT_NODE = Node.COMMENT_NODE;
  
	/** see org.w3c.dom.{@link Node#DOCUMENT_NODE Node#DOCUMENT_NODE} */
	public static final short DOCUMENT_NODE = Node.DOCUMENT_NODE;
  
	/**
	 * see org.w3c.dom.{@link Node#DOCUMENT_TYPE_NODE
	 * Node#DOCUMENT_TYPE_NODE}
	 */
	public static final short DOCUMENT_TYPE_NODE = Node.DOCUMENT_TYPE_NODE;
  
	/**
	 * see org.w3c.dom.{@link Node#DOCUMENT_FRAGMENT_NODE
	 * Node#DOCUMENT_FRAGMENT_NODE}
	 */
	public static final short DOCUMENT_FRAGMENT_NODE = Node.DOCUMENT_FRAGMENT_NODE;
  
	/**
	 * see org.w3c.dom.{@link Node#NOTATION_NODE Node#NOTATION_NODE}
	 */
	public static final short NOTATION_NODE = Node.NOTATION_NODE;

	/**
	 * ownerDocument
	 */
	private Document ownerDocument  = null;

	/**
	 * parentNode
	 */
	private NodeImpl parentNode  = null;

	/**
	 * nextSibling
	 */
	private NodeImpl nextSibling  = null;

	/**
	 * firstChild
	 */
	private NodeImpl firstChild  = null;

	/**
	 * lastChild
	 */
	private NodeImpl lastChild  = null;
   
   public NodeImpl() {
   }
   
   /**
    * Tears down the whole subtree. The first child is read before the fields are cleared, and each
    * next sibling is read before recursing, because destroyed() nulls that child's nextSibling.
    */
   public void destroyed(){
        ownerDocument = null;
        parentNode = null;
        Node tmp = getFirstChild();
        firstChild = null;
        lastChild = null;
        nextSibling = null;
        
        while(tmp != null){
            NodeImpl ni = (NodeImpl)tmp;
            tmp = tmp.getNextSibling();
            ni.destroyed();
        }
   }     

   /**
    * Destroys every descendant rather than just detaching it; the children cannot be reinserted
    * intact afterwards.
    */
   public void removeChildren(){
        Node tmp = getFirstChild();
        while(tmp != null){
            NodeImpl ni = (NodeImpl)tmp;
            tmp = tmp.getNextSibling();
            ni.destroyed();
        }
        // Keeps the rule that firstChild and lastChild are either both null or both set.
        lastChild = firstChild = null;
   }


  /**
   * @see org.w3c.dom.{@link Node#getNodeName getNodeName} 
   * @return node name, default returns ""
   */
	public String getNodeName(){
		return "";
	}

  /**
   * Does nothing by default.
   */
	public void setNodeName(String newValue){
	}

  /**
   * @see org.w3c.dom.{@link Node#getNodeValue getNodeValue} 
   * @return node value, default returns ""
   */
	public String getNodeValue() throws DOMException{
		return "";
	}


	/**
	 * @see org.w3c.dom.{@link Node#setNodeValue setNodeValue} 
	 * 
	 */
	public void setNodeValue(String newValue) throws DOMException{
		// Nodes that carry a value must override this; by default every write fails with
		// NO_MODIFICATION_ALLOWED_ERR.
		throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Can't modify : " + this);
  }


	/**
	 * A code representing the type of the underlying object, as defined above.
	 * @see org.w3c.dom.{@link Node#getNodeType getNodeType} 
	 * @return node type, default returns <code>Node.ELEMENT_NODE</code>
	 */
	public short getNodeType() {
		return Node.ELEMENT_NODE;
	}


	/**
	 * Does nothing by default.
	 */
	public void setNodeType(short newValue) {
	}


	/**
	 * The parent of this node.
	 * @see org.w3c.dom.{@link Node#getParentNode getParentNode} 
	 * 
	 */
	public Node getParentNode(){
		return parentNode;
	}

  /**
	 * Sets the parent of this node.
	 */
	public void setParentNode(NodeImpl p){
		parentNode = p;
	}

	/**
	 * A NodeList that contains all children of this node.
	 * @see org.w3c.dom.{@link Node#getChildNodes getChildNodes} 
	 * 
	 */
	public NodeList getChildNodes() {
		// Returns a snapshot: later changes to the children are not reflected. With no children
		// the list has length 0.
		NodeListImpl nl = new NodeListImpl();
		if (firstChild != null){
			Node curr = firstChild;
			while(curr != null) {
				nl.addNode(curr);
				curr = curr.getNextSibling();
			}
		}
		return nl;
	}

	/**
	 * The first child of this node.
	 * @see org.w3c.dom.{@link Node#getFirstChild getFirstChild} 
	 * 
	 */
	public Node getFirstChild() {
		return firstChild;
	}

	/**
	 * The last child of this node.
	 * @see org.w3c.dom.{@link Node#getLastChild getLastChild} 
	 * 
	 */
	public Node getLastChild() {
		return lastChild;
	}

	/**
	 * The node immediately preceding this node.
	 * @see org.w3c.dom.{@link Node#getPreviousSibling getPreviousSibling} 
	 * 
	 */
	public Node getPreviousSibling(){
		// Siblings are linked forward only, so this walks from the parent's first child, costing
		// time linear in the position. Returns null for the first child, for a node without a
		// parent, and when this node is not among its parent's children.
		if( getParentNode() != null) { 
			Node tmp = getParentNode().getFirstChild();
			if(tmp == this){
				return null;
			} else {
				while(tmp.getNextSibling() != null){
					if(tmp.getNextSibling() == this){
						return tmp;
					} else {
						tmp = tmp.getNextSibling();					
					}
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Does nothing; the previous sibling is computed from the parent.
	 */
	public void setPreviousSibling(NodeImpl p){
	}


	/**
	 * The node immediately following this node.
	 * @see org.w3c.dom.{@link Node#getNextSibling getNextSibling} 
	 * 
	 */
	public Node getNextSibling() {
		return nextSibling;
	}

	
  /**
   * Sets the node immediately following this node.
   */
	public void setNextSibling(Node nextNode) {
		// Accepts null to end the chain; any other value must be a NodeImpl.
		nextSibling = (NodeImpl)nextNode;
	}


	/**
	 * A NamedNodeMap containing the attributes of this node (if it is an
	 * Element) or <code>null</code> otherwise.
	 * @see org.w3c.dom.{@link Node#getAttributes getAttributes} 
	 * @return <code>null</code>, node with attributes should override this 
	 * 
	 */
	public NamedNodeMap getAttributes() {
		return null;
	}


	/**
	 * The <code>Document</code> object associated with this node.
	 * @see org.w3c.dom.{@link Node#getOwnerDocument getOwnerDocument} 
	 * 
	 */
	public Document getOwnerDocument() {
		return ownerDocument;
	}

  /**
   * Sets ownerDocument 
   * 
   */
	public void setOwnerDocument(Document doc){
		ownerDocument = doc;
	}

  /**
   * @see org.w3c.dom.{@link Node#insertBefore insertBefore} 
   * 
   */
	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		// Only NodeImpl nodes other than HTMLDocumentImpl may be inserted; anything else gets
		// HIERARCHY_REQUEST_ERR. A null refChild means append.
		if((newChild instanceof NodeImpl) && !(newChild instanceof HTMLDocumentImpl)){
			if(refChild == null){
				return appendChild(newChild);
			} else {
				Node tmp = firstChild;
				Node prev = null;
				while(tmp != null){ 
					if(tmp == refChild){
			      // Detaching happens only once refChild is found, so NOT_FOUND_ERR leaves
			      // newChild where it was. It must come before relinking, or newChild would stay
			      // linked under its old parent too.
			      Node parent =  newChild.getParentNode();
			      if(parent != null){
			        parent.removeChild(newChild);
			      }
			      if(prev == newChild) prev = refChild.getPreviousSibling();

						NodeImpl nc = (NodeImpl)newChild;
						if(prev == null){ //first node
							firstChild = nc;
						} else { //middle node
							((NodeImpl)prev).setNextSibling(newChild);
						}
						// lastChild never changes here, because the new node always lands before
						// an existing child.
						nc.setNextSibling(refChild);
						nc.setParentNode(this);
            // Initialization runs after the node is fully linked, and only for the inserted node,
            // not its descendants.
            nc.initInternal();
						return newChild;
					} else {
						prev = tmp;
						tmp = tmp.getNextSibling();
					}
				}
				throw new DOMExceptionImpl(DOMException.NOT_FOUND_ERR, "Specified node not found : " + refChild);
			}
		} else {
			throw new DOMExceptionImpl(DOMException.HIERARCHY_REQUEST_ERR, "Can't put : " + newChild + " in " + this);
		}
  }

  /**
   * @see org.w3c.dom.{@link Node#replaceChild replaceChild} 
   * 
   */
  public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
	  // Same type rules as insertBefore. Returns oldChild.
	  if((newChild instanceof NodeImpl) && !(newChild instanceof HTMLDocumentImpl)){
			Node tmp = firstChild;
			Node prev = null;
			while(tmp != null){
				if(tmp == oldChild){
					Node parent =  newChild.getParentNode();
					if(parent != null){
						parent.removeChild(newChild);
					}
					if(prev == newChild) prev = tmp.getPreviousSibling();
					// The successor is read after newChild is detached, since detaching may have
					// relinked this list.
					Node next = tmp.getNextSibling();

					NodeImpl nc = (NodeImpl)newChild;
					if(prev == null){ //first node
						firstChild = nc;
					} else { //middle node
						((NodeImpl)prev).setNextSibling(newChild);
					}

					// Replacing the last child moves lastChild to the new node.
					if(next == null){ //last node
						lastChild = nc;
					} else { //middle node
						nc.setNextSibling(next);
					}
					((NodeImpl)oldChild).setNextSibling(null);
					((NodeImpl)oldChild).setParentNode(null);
					nc.setParentNode(this);
          nc.initInternal();
					return oldChild;
				} else {
					prev = tmp;
					tmp = tmp.getNextSibling();
				}
			}
			throw new DOMExceptionImpl(DOMException.NOT_FOUND_ERR, "Specified node not found : " + oldChild);
		} else {
			throw new DOMExceptionImpl(DOMException.HIERARCHY_REQUEST_ERR, "Can't put : " + newChild + " in " + this);
		}
  }


	/**
	 * Removes the child node indicated by <code>oldChild</code> from the list
	 * of children, and returns it.
	 * @see org.w3c.dom.{@link Node#removeChild removeChild} 
	 * 
	 */
  public Node removeChild(Node oldChild) throws DOMException {
		// Clears the removed node's sibling and parent links so it can be inserted elsewhere. Its
		// subtree is not destroyed.
		Node tmp = firstChild;
		Node prev = null;
		while(tmp != null){
			if(tmp == oldChild){
				Node next = tmp.getNextSibling();
				if(prev == null){ //found node is first
					firstChild = (NodeImpl)next;
				} else {
					((NodeImpl)prev).setNextSibling(next);
				}
				// Removing the last child makes its predecessor the new last; that is null when
				// the list becomes empty.
				if(next == null){ //found node is last
					lastChild = (NodeImpl)prev;
				}
				((NodeImpl)oldChild).setNextSibling(null);
  			((NodeImpl)oldChild).setParentNode(null);
				return oldChild;
			}
			prev = tmp;
			tmp = tmp.getNextSibling();
		}
      // Reached only when oldChild is not a direct child of this node.
      throw new DOMExceptionImpl(DOMException.NOT_FOUND_ERR, "Specified node not found : " + oldChild);
  }

	/**
	 * Adds the node <code>newChild</code> to the end of the list of children of
	 * this node.
	 * @see org.w3c.dom.{@link Node#appendChild appendChild} 
	 * 
	 */
	public Node appendChild(Node newChild) throws DOMException {
    // The clock is read only while profiling is on. The total goes into the static initTime and is
    // shared by all nodes.
    long start = 0;
    if( isMakeTimeProfiling) start = System.currentTimeMillis();
		if((newChild instanceof NodeImpl)){
	    // Detaching comes first, so a node moved between parents is never linked twice.
	    NodeImpl parent =  (NodeImpl)newChild.getParentNode();
	    if(parent != null){
        parent.removeChild(newChild);
      }
			NodeImpl nc = (NodeImpl)newChild;
			nc.setParentNode(this);
			// An empty list is recognised by a null firstChild; otherwise the tail is extended
			// through lastChild.
			if(firstChild == null){
				firstChild = nc;
			} else {
				lastChild.setNextSibling(nc);
			}
			lastChild = nc;
      // Runs after the node is linked as the new last child.
      nc.initInternal();
      if( isMakeTimeProfiling) initTime += System.currentTimeMillis() - start;
			return newChild;
		} else {
			throw new DOMExceptionImpl(DOMException.HIERARCHY_REQUEST_ERR, "Can't put : " + newChild + " in " + this);
		}
	}
   
  /**
   * The parser argument is not used here.
   */
  public Node appendChild2(Node newChild, HTMLParser parser) throws DOMException {
    return appendChild(newChild);
  }
  
  /**
   * Total time spent in appendChild while time profiling is enabled.
   */
  public static long initTime = 0;

	/**
	 * This is a convenience method to allow easy determination of whether a node
	 * has any children.
	 * @see org.w3c.dom.{@link Node#hasChildNodes hasChildNodes} 
	 * 
	 */
	public boolean hasChildNodes() {
		return firstChild != null;
	}


	/**
	 * Returns a duplicate of this node.
	 *	@see org.w3c.dom.{@link Node#cloneNode cloneNode} 
	 */
	public Node cloneNode(boolean deep) {
		Node clonedNode  = null;
		try {
			// Returns null if clone() throws CloneNotSupportedException.
			clonedNode = (Node)this.clone(); //shallow copy
			if(deep){
				NodeImpl copy = (NodeImpl)clonedNode;
				copy.firstChild = null;
				copy.lastChild = null;
				Node currentNode = firstChild;
				while(currentNode != null) {
					NodeImpl childCopy = (NodeImpl)currentNode.cloneNode(deep);
					childCopy.nextSibling = null;
					childCopy.parentNode = copy;
					if(copy.lastChild == null){
						copy.firstChild = childCopy;
					} else {
						copy.lastChild.nextSibling = childCopy;
					}
					copy.lastChild = childCopy;
					currentNode = currentNode.getNextSibling();
				}
			}
		} catch (CloneNotSupportedException ex){
			// cloning not supported: returns null
		}
		return clonedNode;
	}


	/**
	 * Does nothing in this implementation.
	 * @see org.w3c.dom.{@link Node#normalize normalize} 
	 * 
	 */
  public void normalize() {
	}


	/**
	 * Tests whether the DOM implementation implements a specific feature and that
	 * feature is supported by this node. Always returns true.
	 * @see org.w3c.dom.{@link Node#isSupported isSupported} 
	 * 
	 */
	public boolean supports(java.lang.String feature, java.lang.String version) {
		return true;
	}

  /**
	 *  The namespace URI of this node, or <code>null</code> if it is
	 * unspecified.
	 * @see org.w3c.dom.{@link Node#getNamespaceURI getNamespaceURI} 
	 * 
	 */
	public String getNamespaceURI() {
		return null;
	}

	/**
	 * Does nothing by default.
	 * @param namespaceURI namespace URI to set
	 */
	public void setNamespaceURI(String namespaceURI){
	}

  /**
	 * The namespace prefix of this node, or <code>null</code> if it is
	 * unspecified.
	 * @see org.w3c.dom.{@link Node#getPrefix getPrefix} 
	 * 
	 */
	public String getPrefix() {
		return null;
	}

  /**
	 * Does nothing by default.
	 * @param prefix prefix to set
	 * @see org.w3c.dom.{@link Node#setPrefix setPrefix} 
	 */
	public void setPrefix(String prefix) throws DOMException {
	}

  /**
	 * Returns the local part of the qualified name of this node.
	 * @see org.w3c.dom.{@link Node#getLocalName getLocalName} 
	 * 
	 */
	public String getLocalName() {
  	return null;
  }

  /**
   * Prints the indent length, the indent, then the node; each level adds two spaces. For example,
   * "    " prints as "4    " before the node.
   */
  public void dump(String ident){
    System.out.println(ident.length() + ident + this);
    Node tmp = getFirstChild();
    while(tmp != null){
      ((NodeImpl)tmp).dump(ident + "  ");
	    tmp = tmp.getNextSibling();
    }
  }

  /**
	 * Tests whether the DOM implementation implements a specific feature and that
	 * feature is supported by this node. Always returns true.
	 * @see org.w3c.dom.{@link Node#isSupported isSupported} 
	 * 
	 */
  public boolean isSupported(java.lang.String feature, String version) {
    return true;
  }

  /**
	 * Returns whether this node (if it is an element) has any attributes.
	 * @see org.w3c.dom.{@link Node#hasAttributes hasAttributes} 
	 * 
	 */
  public boolean hasAttributes() {
    return false;
  }

  // ----------------- DOM level 3 ------------------------

  /**
   * The text of the descendants, or the node value of a node without children.
   */
  public String getTextContent() throws DOMException {
    if (firstChild == null) {
      return getNodeValue();
    }
    StringBuffer text = new StringBuffer();
    for (Node n = firstChild; n != null; n = n.getNextSibling()) {
      String part = n.getTextContent();
      if (part != null) {
        text.append(part);
      }
    }
    return text.toString();
  }

  public void setTextContent(String textContent) throws DOMException {
    throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, "setTextContent");
  }

    
    /**
     * Requires ownerDocument to be a DocumentImpl, or null, which skips initialization. With a
     * render available, native-backed elements get the render view, other elements and text are
     * initialized plainly, and the node is then registered with the render.
     */
    private void initInternal() {
        if(ownerDocument == null){
            return;
        }
        DocumentImpl doc = (DocumentImpl) ownerDocument;
        WindowImpl fi = doc.getFrameInfo();
        if(fi!=null){
            Render render = fi.getRender();
            if (render != null) {
                long start = System.currentTimeMillis() ;
                if(this instanceof HTMLElementWithNative){
                    ((HTMLElementWithNative)this).init(render.getRenderView());
                } else {
                    if(this instanceof HTMLElementImpl){
                        ((HTMLElementImpl)this).init();
                    } else if (this instanceof HTMLText){
                        ((HTMLText)this).init();
                    }
                }
                render.addNode(this);
                long finish = System.currentTimeMillis() ;
                return;
            }
        }
        // Without a window or render, only HTMLElementImpl nodes are initialized, and nothing is
        // registered.
        if(this instanceof HTMLElementImpl)
    		((HTMLElementImpl)this).init();
    }

   public java.lang.String getClassName(){
    return className;
  }

	public static String className = "Node";

	public static int[] jsaMethods = {
	    -1912367582,
	    2028762415,
	    253181848,
	    -319766792,
	    434889416,
	    -625800961,
 	};

	/**
	 * The node type is returned boxed as an Integer. Names not listed go to the generic object.
	 */
	public java.lang.Object get(java.lang.String s, Scriptable scriptable){
    Object rez = null;
	  switch(JSConstants.jsHash(s)){
        case 1123082332:
            rez = new Integer(getNodeType()); break;

        case 1339293429:
            rez = getChildNodes(); break;

        case -187015092:
            rez = getFirstChild(); break;

        case 1987092518:
            rez = getLastChild(); break;

        case -859534257:
            rez = getNextSibling(); break;

        case -244857396:
            rez = getParentNode(); break;

        case -724365365:
            rez = getPreviousSibling(); break;

        case -1756183314:
            rez = getOwnerDocument(); break;
      default: rez = super.get(s, scriptable); 
    }
    return rez;
	}


	public void put(java.lang.String s, Scriptable scriptable, Object o){
		switch(JSConstants.jsHash(s)){
        // A script write to this property goes to setNodeValue, which throws unless a subclass
        // overrides it.
        case 456942735:
            setNodeValue(o.toString());
            break;
        default: 
            super.put(s, scriptable, o);
		}
	}

  /**
   * Must accept the same hashes as get().
   */
  public boolean has(String s, Scriptable scriptable) {
    boolean rez;
    switch(JSConstants.jsHash(s)){
                    case 1339293429:
      case -187015092:
                case 1987092518:
                case -859534257:
      case 1123082332:
      case -244857396:
      case -1756183314:
                case -724365365:
        rez = true; break;
      default: rez = super.has(s, scriptable);
    }
    return rez;  
  }
  
  public WindowImpl getWindow(){
    // Requires the owner document to be an HTMLDocumentImpl or null.
    DocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
    if(doc == null){
      return null;
    }
    return doc.getFrameInfo();
  }
  
  public BrowserContext getViewContext(){
    WindowImpl fi = getWindow();
    if(fi == null){
      // A node not attached to a window uses the default browser context.
      return BrowserContext.getDefaultBrowserContext();
    } else {
      return fi.getBrowserView().getContext();
    }
  }  

/*
 * 	getOwnerDocument() -> d
  d.getFrameInfo() -> fi
  fi.getBrowserView() -> view
  view.getApplication()
  BrowserApp.getEventContext() 
 */

  public Context getEventContext(){
    // Returns null as soon as any link in the chain, from document to window, view or application,
    // is missing.
    DocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
    if(doc == null){
      return null;
    }
    WindowImpl fi = doc.getFrameInfo();
    if(fi == null){
      return null;
    }
    BrowserViewImpl bv = null;
    bv = fi.getBrowserView();

    if(bv == null){
      return null;
    }
    BrowserApp ba =(BrowserApp) bv.getApplication();
    if(ba == null){
      return null;
    }
    return ba.getEventContext();
  }
}
