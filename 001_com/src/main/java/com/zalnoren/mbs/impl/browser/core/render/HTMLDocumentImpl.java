/*
 * Builds and runs the HTML document of a browser window. As the parser feeds tag codes in, it
 * creates the elements and keeps track of the form, map, table, anchor, object and applet that are
 * still open, so the following elements attach to them. It keeps lazily built element collections
 * and the list of style sheets, and uses them to compute each element's CSS property arrays. It
 * sends mouse and key events to the elements under the pointer, then to document-level script
 * handlers. It also exposes document properties and document.open, write and close to Rhino
 * scripts through switches on hashed names. resetObject clears the state of one load, and
 * destroyed drops every reference.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.impl.browser.core.AttrImpl;
import com.zalnoren.mbs.impl.browser.core.CDATASectionImpl;
import com.zalnoren.mbs.impl.browser.core.CommentImpl;
import com.zalnoren.mbs.impl.browser.core.DocumentFragmentImpl;
import com.zalnoren.mbs.impl.browser.core.DocumentImpl;
import com.zalnoren.mbs.impl.browser.core.DocumentTypeImpl;
import com.zalnoren.mbs.impl.browser.core.ElementImpl;
import com.zalnoren.mbs.impl.browser.core.EntityReferenceImpl;
import com.zalnoren.mbs.impl.browser.core.HTMLFocusManager;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.NodeListImpl;
import com.zalnoren.mbs.impl.browser.core.ProcessingInstructionImpl;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.XMLDocumentImpl;
import com.zalnoren.mbs.impl.browser.core.app.BrowserApp;
import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.CSSParser;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.css.CSSStyleSheetImpl;
import com.zalnoren.mbs.impl.browser.core.css.Lexer;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.js.JSGenericObject;
import com.zalnoren.mbs.impl.browser.core.js.JSStyle;
import com.zalnoren.mbs.impl.browser.core.js.mBrowserErrorReporter;
import com.zalnoren.mbs.impl.browser.core.parser.CharBuffer;
import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;
import com.zalnoren.mbs.impl.browser.core.parser.HashObjIntNS;
import com.zalnoren.mbs.impl.browser.core.parser.ParserConstants;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.ActiveEditor;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLAccessKeyListener;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInForm;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.Render;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mbs.impl.browser.core.settings.FontPanel;
import com.zalnoren.mbs.impl.browser.core.settings.PageStylePanel;
import com.zalnoren.mbs.impl.handler.base.Connection;
import com.zalnoren.mbs.impl.handler.base.ParseURL;
import com.zalnoren.mgui.event.InputEvent;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.MouseEvent;

import java.io.StringReader;
import java.net.URLConnection;
import java.util.Date;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * A single instance is both the DOM document and the script object for one window, so the parser,
 * the layout and event code, and page scripts all read and change the same fields.
 */
public class HTMLDocumentImpl extends DocumentImpl
{
  /**
   * Each diagnostic switch is read once, when the class loads, with Boolean.getBoolean, so it is
   * on only if its system property equals "true" (case ignored); setting the property later
   * changes nothing.
   */
  public static final boolean APPLET_DUMP = Boolean.getBoolean("browser.general.applet.exceptions");

  public static final boolean WRITE_DUMP = Boolean.getBoolean("browser.javascript.htmlwrite.dump");

  public static final boolean EVENT_DUMP = Boolean.getBoolean("browser.general.event.dump");

  public static final boolean EVENT_TRACE = Boolean.getBoolean("browser.general.event.trace");

  public static final boolean CONSUME_DUMP = Boolean.getBoolean("browser.general.event.consume.dump");

  public static final boolean CSS_BROKEN_RULE = Boolean.getBoolean("browser.css.rules.broken.dump");

  /**
   * Not final, unlike the other switches; when on, computeStyle adds the elapsed milliseconds to
   * the window's cssTime counter.
   */
  static boolean isMakeTimeProfiling = Boolean.getBoolean("browser.plugin.siteloader.makeTimeProfiling");

  /**
   * Decides whether applet elements may be created; createElementByTagID creates one only when
   * this is true and applets are enabled in the settings.
   */
  public static boolean isAWT = false;

  static
  {
    try
    {
      // A missing property counts as AWT, so a plain run without the property allows applets, and
      // so does any value containing "awt".
      String deimpl = System.getProperty("mgui.deimpl");
      if (deimpl == null || deimpl.indexOf("awt") != -1)
      {
        isAWT = true;
      }
    }
    catch (Throwable t)
    {
      // System.getProperty can throw a SecurityException; in that case the stack trace is printed
      // and isAWT stays false.
      t.printStackTrace();
    }

  }

  /**
   * Static, so it is shared by every document in the JVM: a consumed key-down in any document
   * suppresses key-up and key-press in all of them until the next key-down clears it.
   */
  private static boolean jsConsumedKey = false;

  /** The key code pressed */
  private static int jsKeyCode;

  /**
   * Percent value copied into each element and text node when it is created; nodes created earlier
   * keep the value they received.
   */
  public int scaleFactorValue = 100;

  /**
   * Passed only to text nodes, in createTextNode, alongside the general scale factor.
   */
  public int textOnlyScaleFactor = 100;

  public CSSProperties[] anchorCSSPropertiesLow = null;

  public CSSProperties[] anchorCSSPropertiesHigh = null;

  public String anchorOldBorderStyle = null;

  public String anchorOldBorderWidth = null;

  public String anchorOldBorderColor = null;

  /**
   * Never null, because setTitle replaces null with the empty string.
   */
  private String documentTitle = "";

  /**
   * Set at most once, by setBody. Mouse-up click resolution, z-index pruning, document key
   * handlers and the background colour accessors all rely on it, and several of them require it to
   * be non-null.
   */
  private HTMLElementImpl bodyElement = null;

  /**
   * Null means not built yet. The anchors, images, links and areasNoHref getters build their
   * collection by walking the tree, while forms and formElements start empty and are filled only
   * by addForm and by element creation.
   */
  private HTMLCollectionImpl forms = null;

  private HTMLCollectionImpl images = null;

  private HTMLCollectionImpl anchors = null;

  private HTMLCollectionImpl links = null;

  private HTMLCollectionImpl formElements = null;

  private HTMLCollectionImpl maps = null;

  private HTMLCollectionImpl areasNoHref = null;

  /**
   * Unlike the other collections these start non-null, so viewScrolled, displayApplets and
   * destroyPlugins can use them without a check until destroyed sets them to null.
   */
  private HTMLCollectionImpl applets = new HTMLCollectionImpl(2);

  private HTMLCollectionImpl embeds = new HTMLCollectionImpl(2);

  /**
   * Root of a tree of positioned elements: the root node holds no element, and each node nests
   * under the paint node of its nearest positioned ancestor. Later children are hit-tested first.
   */
  private PaintNode nonStatics = null;

  /**
   * Makes sure at most one head element is created; resetObject does not clear it, so a reused
   * document never creates a second head.
   */
  private boolean headCreated = false;

  /**
   * The anchor still open in parse order. Text nodes created while it is set, and it is not a
   * named anchor, are made as anchor text; the closing anchor code clears it.
   */
  private HTMLAnchorElementImpl lastAnchorCreated = null;

  /**
   * Order matters: computeStyle applies the sheets in this order, and createElementByTagID and
   * createStyleSheet append to the end.
   */
  private Vector styleSheetVector = new Vector();

  private String baseHref = null;

  private String target = "";

  /**
   * Scratch list of rule matches, cleared and refilled for each sheet group inside computeStyle;
   * that method is synchronized, so two calls on one document never interleave over it.
   */
  private StyleCoupleList stCoupleList = new StyleCoupleList();

  /**
   * Scratch list of the low-priority property sets for the element being styled; copied into a new
   * array before computeStyle returns.
   */
  private StyleCoupleList elementCSSLow = new StyleCoupleList();

  /**
   * Form still open in parse order; inputs, buttons, selects and text areas created while it is
   * set receive it, and the closing form code clears it.
   */
  private HTMLFormElementImpl elementForm = null;

  private HTMLMapElementImpl elementMap = null;

  /**
   * Innermost open table. When a table closes, the code walks up the parents to the next enclosing
   * table, or to null.
   */
  private Node elementTable = null;

  /**
   * Open applet and object, finished by their closing codes: the applet is initialised only if it
   * was attached, the object always gets initFinal.
   */
  private HTMLRenderingElementImpl elementApplet = null;

  private HTMLRenderingElementImpl elementObject = null;

  //for pseudo elements ":before" and ":after"
  public Vector pseudoBeforeCSSProperties = new Vector();

  public Vector pseudoAfterCSSProperties = new Vector();

  /**
   * Reused by each pointer event dispatch and emptied at its start. It holds the candidate
   * listener elements under the pointer, innermost first after sorting.
   */
  private Vector elementsInPoint = new Vector();

  /**
   * Snapshot (a clone) of the elements that last received onmouseover; onmouseout is later fired
   * to its first element, then it is emptied.
   */
  private Vector oldElementsInPoint = null;

  /**
   * Last over event, or the first move event. processMouseMove compares the new target with its
   * source element to detect when the pointer enters a different element.
   */
  private JSEvent oldBme;

  /**
   * Element that got the last mouse-down, used to pair the following mouse-up into a click;
   * cleared only once a click is fired.
   */
  private HTMLRenderingElement lastMousePressElm = null;

  private boolean shouldLayoutStop = false;

  private int needMorePixels = 0;

  /**
   * isClosed decides whether document.write wipes and reparses or appends to the running parse.
   * open and close do nothing until enableClose has set isLoaded.
   */
  private boolean isClosed = false;

  private boolean isLoaded = false;

  public boolean hasXMLFormat = false;

  private Vector accessKeyListeners = null;

  //Accelerate multiple object creation
  private Object[] args = new Object[1];

  /**
   * Cache for getAll; any element creation and resetObject set it back to null, so the next call
   * walks the tree again.
   */
  HTMLCollectionImpl allColection = null;

  /** The list of event listeners */
  private Vector listenerQueue = null;

  /** HashObjInt for event names and their masks */
  public static HashObjIntNS maskEventTable = new HashObjIntNS(14);

  /**
   * Masks are bit sets: mousedown 2, mouseup 4, click 14 = 2|4|8, move 16, over 48 = 16|32, out 80
   * = 16|64. The listener test ANDs masks, so a click listener (14) matches a mousedown event (14
   * & 2 = 2), and an over listener (48) matches move events (48 & 16 = 16).
   */
  public static final int ONMOUSEDOWN_EVENT = 2;

  public static final int ONMOUSEUP_EVENT = 4;

  public static final int ONCLICK_EVENT = 14;

  public static final int ONMOUSEMOVE_EVENT = 16;

  public static final int ONMOUSEOVER_EVENT = 48;

  public static final int ONMOUSEOUT_EVENT = 80;

  static
  {
    // Keys are the lowercase handler names that JSEvent names carry, so each dispatched event name
    // looks up its mask here.
    maskEventTable.put("onclick", ONCLICK_EVENT);
    maskEventTable.put("onmousedown", ONMOUSEDOWN_EVENT);
    maskEventTable.put("onmouseup", ONMOUSEUP_EVENT);
    maskEventTable.put("onmouseover", ONMOUSEOVER_EVENT);
    maskEventTable.put("onmousemove", ONMOUSEMOVE_EVENT);
    maskEventTable.put("onmouseout", ONMOUSEOUT_EVENT);
  }

  /**
   * Convenience form that passes no DOMImplementation to the full constructor.
   */
  public HTMLDocumentImpl(WindowImpl frameInfo, String namespaceURI, String p1, DocumentType p2)
  {
    this(frameInfo, namespaceURI, p1, p2, null);
  }

  public HTMLDocumentImpl(WindowImpl frameInfo, String namespaceURI, String p1, DocumentType p2,
      DOMImplementation domImpl)
  {
    super(frameInfo, namespaceURI, p1, p2, domImpl);
  }

  /**
   * Drops the state of one load so the same object can hold new content, as open does when no
   * parser is running. The collections are destroyed before being nulled; bodyElement,
   * headCreated, the title, the open and close flags and documentType are left as they are.
   */
  public void resetObject()
  {
    if (forms != null)
    {
      forms.destroyed();
    }
    forms = null;
    if (anchors != null)
    {
      anchors.destroyed();
    }
    anchors = null;

    if (links != null)
    {
      links.destroyed();
    }
    links = null;

    if (areasNoHref != null)
    {
      areasNoHref.destroyed();
    }
    areasNoHref = null;

    if (images != null)
    {
      images.destroyed();
    }
    images = null;

    if (formElements != null)
    {
      formElements.destroyed();
    }
    formElements = null;

    if (nonStatics != null)
    {
      // Paint nodes are detached before the root is dropped, so no positioned element stays
      // reachable from the old tree.
      nonStatics.removeAllChilds();
      nonStatics = null;
    }

    styleSheetVector.removeAllElements();
    stCoupleList.removeAllElements();
    elementCSSLow.removeAllElements();

    applets = new HTMLCollectionImpl(2);
    embeds = new HTMLCollectionImpl(2);

    baseHref = null;

    elementForm = null;
    elementMap = null;
    elementTable = null;

    maps = null;

    lastAnchorCreated = null;

    listenerQueue = null;
    // Emptied rather than nulled because fireEvent reuses this vector without a null check.
    elementsInPoint.removeAllElements();
    oldElementsInPoint = null;
    oldBme = null;
    allColection = null;

    if (accessKeyListeners != null)
    {
      accessKeyListeners.removeAllElements();
      accessKeyListeners = null;
    }

  }

  /** Is called when the document is destroyed */
  public void destroyed()
  {
    //destroy all physical connections and other related stuff
    //destroy all HTML elements
    bodyElement = null;
    if (forms != null)
    {
      //destroy the forms that are not part of the document tree
      int size = forms.getLength();
      // The size is read once; destroying a detached form must not shrink the collection while
      // this loop runs.
      for (int i = 0; i < size; i++)
      {
        NodeImpl form = (NodeImpl) forms.item(i);
        if (form.getParentNode() == null)
        { //to be destroyed
          form.destroyed();
        }
      }
      forms.destroyed();
    }
    if (images != null)
    {
      images.destroyed();
    }

    if (anchors != null)
    {
      anchors.destroyed();
    }

    if (links != null)
    {
      links.destroyed();
    }

    if (areasNoHref != null)
    {
      areasNoHref.destroyed();
    }

    if (nonStatics != null)
    {
      nonStatics.removeAllChilds();
      nonStatics = null;
    }

    styleSheetVector.removeAllElements();

    // The document type is destroyed and released here, before super.destroyed runs.
    if (documentType != null)
    {
      ((DocumentTypeImpl) documentType).destroyed();
      documentType = null;
    }

    domImplementation = null;
    elementForm = null;
    elementMap = null;
    elementApplet = null;
    elementObject = null;
    maps = null;
    baseHref = null;
    elementTable = null;

    frameInfo = null;

    images = null;
    anchors = null;
    links = null;
    areasNoHref = null;
    forms = null;
    // The superclass teardown runs between the two groups of releases, so its code still sees
    // formElements, applets, embeds and the event fields.
    super.destroyed();

    formElements = null;
    applets = null;
    embeds = null;
    listenerQueue = null;
    elementsInPoint = null;
    oldElementsInPoint = null;
    oldBme = null;
    allColection = null;
    args = null;
  }

  /**
   * Returns the first child as the root element, or null for an empty document; the cast requires
   * that first child to be an Element.
   */
  public Element getDocumentElement()
  {
    return (Element) getFirstChild();
  }

  /**
   * Creates an element of the type specified. Note that the instance returned
   * implements the Element interface, so attributes can be specified directly
   * on the returned object.
   * 
   * @param tagName
   *          An element type, for example "IMG".
   * @return A new Element object.
   * @exception DOMException
   */
  public Element createElement(String tagName) throws DOMException
  {
    // The name is turned into the parser's numeric tag code, and all the work is done by
    // createElementByTagID, so a closing or unknown name gives null and may also change the
    // open-container state.
    Element element = createElementByTagID(ParserConstants.tagHash(new CharBuffer(tagName)));
    if (HTMLParser.DOM_DEBUG)
      System.out.println("document.createElement " + tagName + " = " + element);
    // Retries at most once per wrapping: "<div>" becomes "div" and is hashed again. A null result
    // for a name without brackets is returned as is.
    if (element == null && tagName != null && tagName.startsWith("<") && tagName.endsWith(">"))
    {
      //some sites put <> in the tag names, so retry with the name only
      if (HTMLParser.DOM_TREE_FIX_DEBUG)
        System.out.println("remove the < > from " + tagName + " and try with the name only ");
      element = createElement(tagName.substring(1, tagName.length() - 1));
    }
    return element;
  }

  /**
   * qualifiedName is used as a plain tag name, prefix included, so "svg:rect" is hashed as that
   * whole string.
   */
  public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException
  {
    //ignore namespace
    return createElement(qualifiedName);
  }

  /**
   * Creates the element for the given tag hash. Closing and unsupported tags
   * produce no element.
   */
  public Element createElementByTagID(int tagID) throws DOMException
  {

    Node el = null;

    switch (tagID)
    {
    // These six codes produce nothing and change no state.
    case -16133:
    case -15109:
    case -14085:
    case -13061:
    case -12037:
    case -11013:
      return null;
    case -505:
      // One container class serves many codes; only the type number given to getInstance differs,
      // and the same holds for the inline containers below.
      el = HTMLContainerImpl.getInstance(8);
      break;
    case -473:
      el = HTMLContainerImpl.getInstance(9);
      break;
    case -441:
      el = HTMLContainerImpl.getInstance(10);
      break;
    case -409:
      el = HTMLContainerImpl.getInstance(11);
      break;
    case -377:
      el = HTMLContainerImpl.getInstance(12);
      break;
    case -345:
      el = HTMLContainerImpl.getInstance(13);
      break;
    case 1078144:
      // Anchors never nest: a new one first makes the window's parser close the previous one. This
      // requires a window whose parser is an HTMLParser.
      if (lastAnchorCreated != null)
      {
        //close the previous anchor
        ((HTMLParser) frameInfo.getParser()).closeContainer(2125851, null);
      }
      lastAnchorCreated = (HTMLAnchorElementImpl) HTMLAnchorElementImpl.getInstance();
      el = lastAnchorCreated;
      break;
    case 1110913:
      el = HTMLInlineContainerImpl.getInstance(1);
      break;
    case 1340296:
      el = HTMLInlineContainerImpl.getInstance(9);
      break;
    case 1569679:
      el = HTMLContainerImpl.getInstance(6);
      break;
    case 1667986:
      el = HTMLInlineContainerImpl.getInstance(12);
      break;
    case 1733524:
      el = HTMLInlineContainerImpl.getInstance(20);
      break;
    case 2125851:
      // initAfter finishes the open anchor before it is forgotten, so text created after this code
      // is no longer anchor text.
      if (lastAnchorCreated != null)
      {
        lastAnchorCreated.initAfter();
      }
      //close the anchor container
      lastAnchorCreated = null;
      return null;
    case 2158651:
      return null;
    case 2224227:
      el = HTMLContainerImpl.getInstance(2);
      break;
    case 2224243:
      el = HTMLTableCellElementImpl.getInstance();
      break;
    case 2355443:
      el = HTMLTHElementImpl.getInstance();
      break;
    case 2388235:
      el = HTMLLIElementImpl.getInstance();
      break;
    case 2388251:
      return null;
    case 2486627:
      el = HTMLContainerImpl.getInstance(4);
      break;
    case 2486638:
      el = HTMLOListElementImpl.getInstance();
      break;
    case 2486644:
      el = HTMLUListElementImpl.getInstance();
      break;
    case 2519428:
      el = HTMLInlineContainerImpl.getInstance(6);
      break;
    case 2617851:
      return null;
    case 2683425:
      el = HTMLBRElementImpl.getInstance();
      break;
    case 2683431:
      el = HTMLHRElementImpl.getInstance();
      break;
    case 2683443:
      el = HTMLTableRowElementImpl.getInstance();
      break;
    case 2716251:
      return null;
    case 2749027:
      el = HTMLContainerImpl.getInstance(5);
      break;
    case 2749043:
      el = HTMLInlineContainerImpl.getInstance(19);
      break;
    case 2781851:
      return null;
    case 3180178:
      el = HTMLInlineContainerImpl.getInstance(17);
      break;
    case 3247146:
      el = HTMLInlineContainerImpl.getInstance(10);
      break;
    case 3247739:
      return null;
    case 3281455:
      el = HTMLContainerImpl.getInstance(7);
      break;
    case 3348737:
      el = HTMLInlineContainerImpl.getInstance(0);
      break;
    case 3348872:
    case 5374344:
      // Both codes give an image. addImage stores it only if the images collection already exists;
      // otherwise the first getImages walk finds it.
      el = HTMLImageElementImpl.getInstance();
      addImage((HTMLImageElementImpl) el);
      break;
    case 3382907:
    case 3416443:
    case 3517563:
      return null;
    case 3517571:
      el = HTMLInlineContainerImpl.getInstance(5);
      break;
    case 3517847:
      // A nested XML document node with empty arguments; like the others it gets this document as
      // owner after the switch.
      el = new XMLDocumentImpl("", "");
      break;
    case 3517890:
    case 3517915:
    case 3518107:
    case 3551387:
      return null;
    case 3585187:
      el = HTMLInlineContainerImpl.getInstance(4);
      break;
    case 3652620:
      // The new map becomes the current one, so the area elements that follow go into its area
      // list; it is also registered by name through addMap.
      elementMap = (HTMLMapElementImpl) HTMLMapElementImpl.getInstance();
      addMap(elementMap);
      el = elementMap;
      break;
    case 3653266:
      el = HTMLInlineContainerImpl.getInstance(18);
      break;
    case 3720213:
      el = HTMLInlineContainerImpl.getInstance(21);
      break;
    case 3720451:
      el = HTMLDirElementImpl.getInstance();
      break;
    case 3720827:
      return null;
    case 3754408:
      el = HTMLInlineContainerImpl.getInstance(8);
      break;
    case 3788411:
      return null;
    case 3855619:
      el = HTMLContainerImpl.getInstance(3);
      break;
    case 4198944:
      // An area with no open map triggers a recursive call with the map code, so elementMap is
      // never null at the next line. That map is registered but not inserted into the tree here.
      if (elementMap == null)
      {
        createElementByTagID(3652620);
      }
      el = HTMLAreaElementImpl.getInstance();
      elementMap.getAreas().addNode(el);
      break;
    case 4213900:
      el = HTMLMetaElementImpl.getInstance();
      break;
    case 4248155:
      return null;
    case 4292743:
      //only one HEAD element per document
      if (!headCreated)
      {
        el = HTMLHeadElementImpl.getInstance();
        headCreated = true;
      }
      break;
    case 4293979:
      return null;
    case 4328898:
      el = HTMLInlineContainerImpl.getInstance(3);
      break;
    case 4343291:
      return null;
    case 4343809:
      el = HTMLBaseElementImpl.getInstance();
      break;
    case 4345090:
      el = HTMLInlineContainerImpl.getInstance(2);
      break;
    case 4399163:
    case 4443148:
      return null;
    case 4535563:
      el = HTMLLinkElementImpl.getInstance();
      break;
    case 4558971:
      return null;
    case 4567655:
      el = HTMLHtmlElementImpl.getInstance();
      break;
    case 4567803:
      return null;
    case 4605381:
      // The new form becomes the context for the form controls created after it and is added to
      // the forms collection.
      elementForm = (HTMLFormElementImpl) HTMLFormElementImpl.getInstance();
      addForm(elementForm);
      el = elementForm;
      break;
    case 4620786:
      el = HTMLInlineContainerImpl.getInstance(14);
      break;
    case 4625531:
      return null;
    case 4686235:
      // Closing a map only forgets it; later areas create a new map.
      elementMap = null;
      return null;
    case 4698130:
      el = HTMLInlineContainerImpl.getInstance(11);
      break;
    case 4706907:
    case 4752059:
    case 4752845:
    case 4759675:
    case 4797723:
      return null;
    case 4830661:
      el = HTMLInlineContainerImpl.getInstance(7);
      break;
    case 4863116:
      el = HTMLMenuElementImpl.getInstance();
      break;
    case 4890747:
      return null;
    case 4984257:
      el = HTMLBodyElementImpl.getInstance();
      break;
    case 5260315:
      return null;
    case 5342596:
      el = HTMLEmbedElementImpl.getInstance();
      addEmbed((HTMLElementImpl) el);
      break;
    case 5345523:
      el = HTMLTableSectionElementImpl.getInstance(0);
      break;
    case 5345531:
      return null;
    case 5374501:
      el = HTMLFrameElementImpl.getInstance();
      break;
    case 5374995:
      el = HTMLTableElementImpl.getInstance();
      // The table becomes the innermost open table so its closing code can repair it and step
      // outward.
      elementTable = el;
      break;
    case 5382235:
    case 5388379:
      return null;
    case 5393683:
      el = HTMLTitleElementImpl.getInstance();
      break;
    case 5399154:
      el = HTMLStyleElementImpl.getInstance();
      break;
    case 5472667:
      return null;
    case 5603730:
      el = HTMLInlineContainerImpl.getInstance(13);
      break;
    case 5623035:
      return null;
    case 5650619:
      //close the last form
      elementForm = null;
      return null;
    case 5653519:
      el = HTMLParamElementImpl.getInstance();
      break;
    case 5684827:
    case 5735003:
    case 5814715:
      return null;
    case 5879987:
      el = HTMLTableSectionElementImpl.getInstance(2);
      break;
    case 5879995:
      return null;
    case 5881256:
      // The control is bound to whatever form is open now, possibly none.
      el = HTMLInputElementImpl.getInstance(elementForm);
      break;
    case 5902747:
      return null;
    case 6043699:
      el = HTMLTableSectionElementImpl.getInstance(1);
      break;
    case 6043707:
    case 6397563:
      return null;
    case 6423163:
      // A close with no open table does nothing. Otherwise the table's structure is repaired, then
      // the walk goes up the parents: for a table inside a cell of an outer table it passes the
      // cell and the row and stops at the outer table. A table that is not attached ends with
      // null.
      if (elementTable != null)
      {
        ((HTMLTableElementImpl) elementTable).fixTableStructure();
        do
        {
          elementTable = elementTable.getParentNode();
        }
        while (elementTable != null && !(elementTable instanceof HTMLTableElementImpl));
        return null;
      }
      return null;
    case 6431355:
      return null;
    case 6440104:
      el = HTMLIFrameElementImpl.getInstance();
      break;
    case 6440562:
      el = HTMLInlineContainerImpl.getInstance(15);
      break;
    case 6442587:
      return null;
    case 6506098:
      el = HTMLInlineContainerImpl.getInstance(16);
      break;
    case 6664795:
      return null;
    case 6737390:
      el = HTMLOptionElementImpl.getInstance();
      break;
    case 6737537:
      el = HTMLButtonElementImpl.getInstance(elementForm);
      break;
    case 6861954:
      el = HTMLContainerImpl.getInstance(3);
      ((HTMLContainerImpl) el).setAlign("center");
      break;
    case 6919803:
      return null;
    case 6923310:
      // The object becomes the open object until its closing code, and it joins the applets
      // collection, so scrolling, show/hide and plugin teardown reach it.
      elementObject = (HTMLRenderingElementImpl) HTMLObjectElementImpl.getInstance();
      el = elementObject;
      addApplet(elementObject);
      break;
    case 6925458:
      el = HTMLSelectElementImpl.getInstance(elementForm);
      break;
    case 6929888:
      // Loaded by reflection through a no-argument constructor, so the applet class is needed only
      // on this path. Any failure leaves el null, the tag produces no element, and the trace is
      // printed only with APPLET_DUMP.
      if (isAWT && AdvancedPanel.isAppletEnable())
      {
        try
        {
          elementApplet = (HTMLRenderingElementImpl) Class
              .forName("com.zalnoren.mbs.impl.browser.core.render.helpers.HTMLAppletElementImpl").getConstructor(null)
              .newInstance(null);
          el = elementApplet;
          addApplet(elementApplet);
        }
        catch (Exception e)
        {
          if (APPLET_DUMP)
            e.printStackTrace();
        }
      }
      break;
    case 6931538:
      el = HTMLScriptElementImpl.getInstance();
      break;
    case 7079547:
    case 7476507:
      return null;
    case 7488524:
      el = HTMLMarqueeElementImpl.getInstance();
      break;
    case 7491163:
    case 7548557:
    case 7556699:
      return null;
    case 7781378:
      el = HTMLTableCaptionElementImpl.getInstance();
      break;
    case 7781851:
    case 7786555:
    case 7901275:
      return null;
    case 7933024:
      el = HTMLContainerImpl.getInstance(0);
      break;
    case 7964123:
      //closing object
      if (elementObject != null)
      {
        ((HTMLObjectElementImpl) elementObject).initFinal();
        elementObject = null;
      }
      return null;
    case 7965275:
    case 7967323:
      return null;
    case 7978011:
      //closing applet
      if (elementApplet != null)
      {
        // An applet that was never attached is dropped without init. el stays null, so this code
        // returns null through the common exit.
        if (((NodeImpl) elementApplet).getParentNode() != null)
        {
          elementApplet.init();
        }
        elementApplet = null;
      }
      break;
    case 8412307:
      el = HTMLTextAreaElementImpl.getInstance(elementForm);
      break;
    case 8520091:
    case 8814683:
    case 8891842:
    case 8981531:
      return null;
    case 8984013:
      el = HTMLNoFramesElementImpl.getInstance();
      break;
    case 9011749:
      el = HTMLFrameSetElementImpl.getInstance();
      break;
    case 9030093:
      el = HTMLNoScriptElementImpl.getInstance();
      break;
    case 9441915:
    case 9943131:
    case 10041787:
    case 10074555:
    case 10077371:
      return null;
    case 10631521:
      el = HTMLContainerImpl.getInstance(1);
      break;
    case 11676731:
      return null;
    default:
      break;
    }
    // Common setup for every new element. allColection is dropped at once, even though the element
    // is not yet in the tree, so getAll rebuilds on its next call.
    if (el != null)
    {
      ((ElementImpl) el).setOwnerDocument(this);
      allColection = null;
      if (el instanceof HTMLElementImpl)
      {
        ((HTMLElementImpl) el).setScaleFactor(scaleFactorValue);
      }

      // The elements can be stylesheets
      if (el instanceof HTMLLinkElementImpl && ((HTMLLinkElementImpl) el).getSheet() != null)
      {
        styleSheetVector.addElement(((HTMLLinkElementImpl) el).getSheet());
      }

      if (el instanceof HTMLStyleElementImpl && ((HTMLStyleElementImpl) el).getSheet() != null)
      {
        styleSheetVector.addElement(((HTMLStyleElementImpl) el).getSheet());
      }

      // Form controls go into formElements, which getElementById searches by name when the
      // named-element table has no entry.
      if (el instanceof HTMLElementInForm)
      {
        getFormElements().addNode(el);
      }
    }
    return (Element) el;
  }

  /**
   * Creates an empty DocumentFragment object.
   */
  public DocumentFragment createDocumentFragment()
  {
    return new DocumentFragmentImpl();
  }

  /**
   * Creates a Text node given the specified string.
   * 
   * @param data
   *          The data for the node.
   * @return The new Text object.
   */
  public Text createTextNode(String data)
  {
    // toCharArray means null data throws a NullPointerException.
    return createTextNode(data.toCharArray());
  }

  /**
   * Creates a Text node given the specified string.
   * 
   * @param data
   *          The data for the node. It will not be parsed.
   * @return The new Text object.
   */
  public Text createTextNode(char[] data)
  {
    Text text = null;
    boolean isAnchor = false;
    if (lastAnchorCreated != null
        && (!((HTMLRenderingElementImpl) lastAnchorCreated).isNamedAnchor()))
    {
      isAnchor = true;
    }
    text = (Text) createHTMLText(data, isAnchor);
    if (text != null)
    {
      ((NodeImpl) text).setOwnerDocument(this);
      ((HTMLText) text).setScaleFactor(scaleFactorValue);
      ((HTMLText) text).setTextOnlyScaleFactor(textOnlyScaleFactor);
    }
    return text;
  }

  /**
   * Overridable hook so a subclass can supply another text node type; createTextNode handles a
   * null result.
   */
  protected HTMLText createHTMLText(char[] data, boolean isAnchor)
  {
    return (HTMLText) HTMLText.getInstance(data, isAnchor);
  }

  /**
   * Creates a Comment object instance with a given text.
   * 
   * @param data
   *          The comment text.
   * @return The new Comment object.
   */
  public Comment createComment(String data)
  {
    return new CommentImpl(data);
  }

  /**
   * Creates a CDATASection object instance with a given data.
   * 
   * @param data
   *          The data for the node.
   * @return The new CDATASection object.
   */
  public CDATASection createCDATASection(String data) throws DOMException
  {
    return new CDATASectionImpl(data);
  }

  /**
   * Creates a ProcessingInstruction node given the specified name and data
   * strings.
   * 
   * @param target
   *          The target part of the processing instruction.
   * @param data
   *          The data for the node.
   * @return The new ProcessingInstruction object.
   */
  public ProcessingInstruction createProcessingInstruction(String target, String data)
      throws DOMException
  {
    return new ProcessingInstructionImpl(target, data);
  }

  /**
   * Creates an Attr of the given name. Note that the Attr instance can then be
   * set on an Element using the setAttrNode method.
   * 
   * @param name
   *          The name of the attribute.
   * @return A new Attr object.
   */
  public Attr createAttribute(String name) throws DOMException
  {
    return new AttrImpl(name);
  }

  /**
   * Creates an EntityReference object.
   * 
   * @param name
   *          The name of the entity to reference.
   * @return The new EntityReference object.
   */
  public EntityReference createEntityReference(String name) throws DOMException
  {
    return new EntityReferenceImpl(name);
  }

  /**
   * Collects all the Elements with a given tag name in the order in which they
   * are encountered in a preorder traversal of the Document tree.
   * 
   * @param tagname
   *          The name of the tag to match on. A null value matches all tags.
   * @return The filled list, or null if node is null.
   */
  protected static NodeList getNodeListByTagName(String tagname, Node node, NodeListImpl list)
  {
    if (node == null)
    {
      return null;
    }
    if (node instanceof Element && (tagname == null || //if tagname is null then we are searching for all nodes
    ((Element) node).getTagName().equalsIgnoreCase(tagname)))
    {
      list.addNode(node);
    }

    // Children are visited before siblings, which gives document order; the depth of recursion
    // grows with sibling count as well as nesting.
    getNodeListByTagName(tagname, node.getFirstChild(), list);
    getNodeListByTagName(tagname, node.getNextSibling(), list);
    return list;
  }

  /**
   * Returns the Element whose id is given by elementId. If no such elements
   * exists, returns null. Behavior is not defined if more than one element has
   * the same id attribute value.
   * 
   * @param elementId
   *          The unique id value for an element.
   * @return The matching element.
   */
  public Element getElementById(String elementId)
  {
    // Gives null for a document with no window. With scripts off the named-element table is not
    // kept, so the whole tree is searched instead.
    if (frameInfo == null)
      return null;

    //if javascript is disabled we can not use this hash table so we should search
    //all the elements
    if (!AdvancedPanel.isJavaScriptEnabled( getViewContext()))
    {
      return getElementById(elementId, getFirstChild());
    }

    // getElementById is tricky. We use 3 sources of information:
    // access by ID, by NAME, or access styled by
    // Explorer(form->elements_collection)

    if (frameInfo.getNamedElements() != null)
    { // ID, NAME
      // The window's table maps a name or id to one element, or to a collection when several share
      // it; then the first in the collection wins.
      Object obj = ((DocumentImpl) this).getFrameInfo().getNamedElements()
          .get(elementId);
      if (obj instanceof HTMLCollectionImpl)
      { // we can have many elements with
        // the same name
        obj = ((HTMLCollectionImpl) obj).item(0);
      }

      if (obj != null)
      {
        return (Element) obj;
      }
    }

    // The last lookup goes through form control names: a control named "q" is found here even
    // without an id.
    if (formElements != null)
    { // form->elements_collection
      Object obj = formElements.namedItem(elementId);
      if (obj != null && obj instanceof Element)
        return (Element) obj;
    }

    return null;
  }

  /**
   * Preorder search for the first element whose id equals elementId, ignoring case. For forms,
   * form controls, maps, images and anchors it also matches the attribute the inline comment calls
   * Name. Every Element reached is cast to HTMLElementImpl.
   */
  protected Element getElementById(String elementId, Node root)
  {
    if (root == null)
      return null;
    Element el = null;
    if (root instanceof Element)
    {
      if (elementId.equalsIgnoreCase(((HTMLElementImpl) root).getId())
          || ((root instanceof HTMLFormElementImpl
              || root instanceof HTMLElementInForm || root instanceof HTMLMapElementImpl || (root instanceof HTMLImageElementImpl) || root instanceof HTMLAnchorElementImpl) 
              && elementId.equalsIgnoreCase(((HTMLElementImpl) root)
                  .getAttributeByID(4587661)))) //in all this browsers Name is like Id for these elements
        return (Element) root;
    }

    if ((el = getElementById(elementId, root.getFirstChild())) != null)
    {
      return el;
    }
    // Siblings are searched only after the whole subtree of root, which keeps document order.
    return getElementById(elementId, root.getNextSibling());
  }

  public Vector getStyleSheets()
  {
    // Returns the live vector; changes made by a caller affect later style computation.
    return styleSheetVector;
  }

  public DocumentImpl getDefaultView()
  {
    return this;
  }

  /**
   * Fills the element's three property arrays. cssPropertiesLow gets, in this order, the element's
   * default table, matches from a low-priority user sheet, properties taken from attributes, and
   * matches from page sheets. cssProperties comes from the inline style, and cssPropertiesHigh
   * from a high-priority user sheet. An array whose source is empty keeps its previous value. It
   * ends by attaching collected :before and :after properties.
   */
  public synchronized void computeStyle(Element currentElement, String pseudoElementTag,
      boolean parseInline)
  {
    if (currentElement instanceof HTMLElementImpl == false)
      return;
    HTMLElementImpl current = (HTMLElementImpl) currentElement;

    CSSStyleSheetImpl cssStyleSheetImpl = null;
    String tag = ((ElementImpl) current).getTagName();
    String classStr = ((ElementImpl) current).getAttributeClass();
    String id = ((ElementImpl) current).getAttributeID();

    elementCSSLow.myClear();
    // The element's own default table is always first, ahead of any sheet or attribute.
    current.addDefaultTable(elementCSSLow);

    //computes style depending on all css property

    if (PageStylePanel.getCSSStyleSheetState() == BrowserContext.PAGE_CSS_PRIORITY_VALUE_LOW
        && PageStylePanel.getCssStyleSheet() != null)
    { // CSS LOW PRIORITY
      stCoupleList.myClear();
      cssStyleSheetImpl = PageStylePanel.getCssStyleSheet();
      // parseSheet appends only rules that apply to this element, so count can be zero even when
      // the sheet has rules.
      parseSheet(cssStyleSheetImpl, stCoupleList, current, tag, classStr, id, pseudoElementTag);
      int count = stCoupleList.size();
      if (count > 0)
      {
        for (int i = 0; i < count; i++)
        {
          elementCSSLow.addElement(stCoupleList.getStyleCouple(i).cssProperties);
        }
      }
    }

    //  properties computed from the element's attributes
    CSSProperties cssAttributes = current.getCSSPropertiesFromAttributes();

    if (cssAttributes != null)
    {
      //compress the arrays if needed
      cssAttributes.minimizeCapacity();
      elementCSSLow.addElement(cssAttributes);
    }

    int count = styleSheetVector.size();
    if (count > 0)
    {
      // Cleared once before all page sheets, so the matches from every sheet pile up in sheet
      // order: two sheets with two and three matches add five entries.
      stCoupleList.myClear();

      for (int i = 0; i < count; i++)
      {
        cssStyleSheetImpl = (CSSStyleSheetImpl) styleSheetVector.elementAt(i);
        parseSheet(cssStyleSheetImpl, stCoupleList, current, tag, classStr, id, pseudoElementTag);
      }

      count = stCoupleList.size();
      if (count > 0)
      {
        for (int i = 0; i < count; i++)
        {
          elementCSSLow.addElement(stCoupleList.getStyleCouple(i).cssProperties);
        }
      }
    }

    count = elementCSSLow.size();
    if (count > 0)
    {
      // A new array is built only when there is something to store; with nothing, the element
      // keeps its earlier cssPropertiesLow.
      current.cssPropertiesLow = new CSSProperties[count];
      for (int i = 0; i < count; i++)
      {
        current.cssPropertiesLow[i] = (CSSProperties) elementCSSLow.elementAt(i);
      }
    }

    // the style attribute
    if (parseInline)
    {
      // Reads the style attribute; the code requires the getter to give a non-null value, because
      // it checks length next.
      String style = ((ElementImpl) current).getAttributeByID(5000562);
      if (style.length() != 0)
      {
        if (style.charAt(0) == '{')
        {
          // Handles values written in braces: "{color:red}" becomes "color:red". Only the first
          // character is checked, and the last is removed without checking it.
          style = style.substring(1, style.length() - 1);
        }
        StringReader sReader = new StringReader(style);
        try
        {
          long start = 0;
          if (HTMLDocumentImpl.isMakeTimeProfiling)
          {
            // The timing covers building the lexer and the parser, and is added to the window's
            // cssTime counter.
            start = System.currentTimeMillis();
          }
          Lexer lexer = new Lexer(sReader);
          CSSParser parser = new CSSParser(lexer, null, this);
          if (HTMLDocumentImpl.isMakeTimeProfiling)
          {
            ((DocumentImpl) this).getFrameInfo().cssTime += System.currentTimeMillis() - start;
          }
          // On a parse failure the exception is printed and cssProperties keeps its previous
          // value.
          current.cssProperties = parser.parseInlineStyle();

        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    //CSS HIGH PRIORITY
    if (PageStylePanel.getCSSStyleSheetState() == BrowserContext.PAGE_CSS_PRIORITY_VALUE_HIGH
        && PageStylePanel.getCssStyleSheet() != null)
    {
      stCoupleList.myClear();
      cssStyleSheetImpl = PageStylePanel.getCssStyleSheet();
      parseSheet(cssStyleSheetImpl, stCoupleList, current, tag, classStr, id, pseudoElementTag);
      count = stCoupleList.size();
      if (count > 0)
      {

        // As with the low array, a new high array is set only when the user sheet matched.
        current.cssPropertiesHigh = new CSSProperties[count];
        for (int i = 0; i < count; i++)
        {
          current.cssPropertiesHigh[i] = stCoupleList.getStyleCouple(i).cssProperties;
        }
      }
    }

    if (pseudoBeforeCSSProperties.size() > 0)
    {
      // The :before content is a fresh inline container of type 22, appended as the last child of
      // the styled element. Its properties start with the plain inline table so the collected
      // rules apply on top of it.
      HTMLRenderingElementImpl el = (HTMLRenderingElementImpl) HTMLInlineContainerImpl
          .getInstance(22);
      ((NodeImpl) el).setOwnerDocument(this);
      ((HTMLElementImpl) el).setScaleFactor(scaleFactorValue);
      ((NodeImpl) current).appendChild(el);

      pseudoBeforeCSSProperties
          .insertElementAt(CSSDefaultTables.plainInlineTable, 0);
      el.initPseudoBefore(pseudoBeforeCSSProperties);
      // Emptied after use so the next element starts with no :before rules.
      pseudoBeforeCSSProperties.removeAllElements();
    }
    if (pseudoAfterCSSProperties.size() > 0)
    {
      // :after properties are applied only to rendering elements; for others they are thrown away,
      // since the vector is emptied anyway.
      if (current instanceof HTMLRenderingElementImpl)
      {
        pseudoAfterCSSProperties.insertElementAt(CSSDefaultTables.plainInlineTable, 0);
        HTMLRenderingElementImpl el = (HTMLRenderingElementImpl) current;
        CSSProperties[] arr = new CSSProperties[pseudoAfterCSSProperties.size()];
        pseudoAfterCSSProperties.copyInto(arr);
        el.preInitPseudoAfter(arr);
      }
      pseudoAfterCSSProperties.removeAllElements();
    }
  }

  /*
   * parseSheet Will add new css_properties to coupleList only if they are
   * applicable to current element.
   */

  public void parseSheet(CSSStyleSheetImpl cssStyleSheetImpl, StyleCoupleList couples,
      HTMLElementImpl current, String tag, String classStr, String id, String pseudoElementTag)
  {

    int tag_id = ((ElementImpl) current).getTagNameCode();
    if (tag_id == 0)
    {
      System.out.println("Tag with no tagNameCode : " + current);
    }

    // check if a rule can be applied to current element

    // Fast Skip : If the stylesheet does not contain a single rule
    // for id, class or current tag, no need to check the rules.
    if (cssStyleSheetImpl.checkAllRules || ((ElementImpl) current).hasClassOrId()
        || cssStyleSheetImpl.isTagInRulesSelectors(tag_id))
    {

      int len = cssStyleSheetImpl.getLength();
      for (int i = 0; i < len; i++)
      {
        cssStyleSheetImpl.item(i).checkRuleForElement(this.documentType, couples, current, tag, classStr, id,
            pseudoElementTag);
      }
    }
  }

  public DocumentImpl getDocument()
  {
    return this;
  }

  /** Returns the MAP with the given name, or null. */
  public HTMLMapElementImpl getMap(String name)
  {
    if (name != null && maps != null)
    {
      Object map = maps.namedItem(name);
      if (map instanceof HTMLCollectionImpl)
      { // we can have many elements with the
        // same name
        map = ((HTMLCollectionImpl) map).item(0);
      }
      return (HTMLMapElementImpl) map;
    }
    return null;
  }

  public void addMap(HTMLMapElementImpl map)
  {
    // Created on first use; resetObject sets it back to null.
    if (maps == null)
      maps = new HTMLCollectionImpl();
    maps.addNode(map);
  }

  /** Returns the collection of all MAPs for this document. */
  public HTMLCollectionImpl getMaps()
  {
    return maps;
  }

  /** Sets the base href for this document. */
  public void setBaseHref(String href)
  {
    baseHref = href;
  }

  /** Returns the base href for this document. */
  public String getBaseHref()
  {
    return baseHref;
  }

  /**
   * Layers are not supported: the getter always gives false and the setter ignores its argument.
   */
  public boolean getLayers()
  {
    return false;
  }

  public void setLayers(boolean b)
  {

  }

  /**
   * Built with a full preorder walk on first use, then kept until element creation or resetObject
   * clears the cache.
   */
  public HTMLCollectionImpl getAll()
  {
    if (allColection != null)
      return allColection;
    allColection = allElementsByTagName(null, getFirstChild(),
        new HTMLCollectionImpl());
    return allColection;
  }

  /**
   * Adds the registered listener elements that apply to this event and point, newest registration
   * first. An element is kept if its mask shares a bit with the event's mask, it is not destroyed,
   * it contains the point and it is visible. When a topmost positioned element exists, the element
   * must also be a proper descendant of it with the same z-index.
   */
  private void addDeclareEventListenersInPoint(JSEvent event, int zIndex,
      HTMLRenderingElementImpl zIndexElm)
  {
    if (listenerQueue == null)
      return;
    int len = listenerQueue.size();
    int eventMask = maskEventTable.get(event.getName());
    for (int i = len - 1; i >= 0; i--)
    {
      EventListenerObject obj = (EventListenerObject) listenerQueue.elementAt(i);
      // A mouseup event (mask 4) matches a listener whose mask is click (14, since 14 & 4 = 4) but
      // not a mouseover listener (48 & 4 = 0).
      if ((obj.getEventMask() & eventMask) <= 0)
      {
        continue;
      }

      HTMLRenderingElementImpl e = obj.getElement();
      if (!e.isDestroyed() && e.isElementInside(event.getX(), event.getY()) && e.isVisible()
          && (zIndexElm == null
              || (e.getZIndex() == zIndex && isParent(zIndexElm, e) && zIndexElm != e)))
      {
        elementsInPoint.addElement(e);
      }
    }
  }

  /**
   * Links and href-less areas act as listeners by default; addEventListenerObject refuses anchors
   * and areas, so they are reached only through these collections.
   */
  private void addDefaultEventListenersInPoint(Vector listeners, int x, int y, int zIndex,
      HTMLRenderingElementImpl zIndexElm)
  {
    getElementsInPoint(links, listeners, x, y, zIndex, zIndexElm);
    getElementsInPoint(areasNoHref, listeners, x, y, zIndex, zIndexElm);
  }

  /**
   * Dispatches one pointer event. It collects the candidate elements under the point, sorts them
   * innermost first, and fires the event from the first one up through its ancestors. Depending on
   * the event number it then handles the over/out changes, focus or click pairing, and finally the
   * document's own handler. Exceptions are printed, except while the window is being destroyed and
   * EVENT_DUMP is off.
   */
  public void fireEvent(JSEvent bme)
  {
    try
    {
      if (EVENT_DUMP)
        System.out.println("document firing event " + bme);

      // The event number also set for onmouseout in processMouseMove short-circuits here: it goes
      // only to the elements that last got onmouseover, and becomes the reference event for the
      // next move.
      if (bme.getCssEventNumber() == 20525517 && oldElementsInPoint != null
          && oldElementsInPoint.size() > 0)
      {//fire onmouse out event
        fireEvent(oldElementsInPoint, bme);
        oldElementsInPoint.removeAllElements();
        oldBme = bme;
        return;
      }

      elementsInPoint.removeAllElements();

      // The topmost positioned element under the point comes first and then limits the other
      // candidates to its own z-index level.
      HTMLRenderingElementImpl zIndexElm = (HTMLRenderingElementImpl) getElementWithBigZIndexInPoint(
          bme.getX(), bme.getY());
      if (EVENT_DUMP)
        System.out.println("zIndexElm " + zIndexElm);
      if (zIndexElm != null)
      {
        elementsInPoint.addElement(zIndexElm);
      }

      int zIndex = zIndexElm != null ? zIndexElm.getZIndex() : 0;

      addDeclareEventListenersInPoint(bme, zIndex, zIndexElm);
      addDefaultEventListenersInPoint(elementsInPoint, bme.getX(), bme.getY(), zIndex, zIndexElm);

      if (EVENT_DUMP)
      {
        for (int i = 0; i < elementsInPoint.size(); i++)
        {
          Object obj = elementsInPoint.elementAt(i);
          System.out.println("listener Element " + obj);
        }
      }

      HTMLRenderingElement elementForEventFire = null;
      if (elementsInPoint.size() > 0)
      {
        // Sorting can remove unrelated elements, so the size is checked again before element 0 is
        // taken as the innermost target and event source.
        sortEvents(elementsInPoint);
        if (elementsInPoint.size() > 0)
        {
          elementForEventFire = (HTMLRenderingElement) elementsInPoint.elementAt(0);
          bme.setSrcElement(elementForEventFire);
        }
      }

      // Only the first element and its ancestors receive the event; other candidates are reached
      // only if they are among those ancestors.
      fireEvent(elementsInPoint, bme);

      switch (bme.getCssEventNumber())
      {

      case 4796877:
        // The first move only becomes the reference event, so over/out detection starts with the
        // second move.
        if (oldBme != null)
        {
          processMouseMove(bme, elementForEventFire);
        }
        else
          oldBme = bme;
        break;
      case 14234061:
      case 19376269:
        // Both codes route to the mouse-down handling; one of them is also used as the key-press
        // event number in fireKeyEvent.
        processMouseDown(bme, elementForEventFire);
        break;

      case 16396429:
        processMouseUp(bme, elementForEventFire);
        break;
      }

      // The document handler runs after element dispatch for every event that gets past the early
      // return, including those with no target element.
      executeEventOnDocument(bme,getEventContext());

    }
    catch (Exception e)
    {
      if (frameInfo == null || frameInfo.isDestroying())
      {
        if (EVENT_DUMP)
        {
          System.out.println("Exception while firing event in destroying page " + frameInfo);
          e.printStackTrace();
        }
      }
      else
        e.printStackTrace();
    }

  }

  /**
   * Remembers the pressed element so mouse-up can pair it into a click, and moves focus to it, or
   * to the document when nothing was hit.
   */
  private void processMouseDown(JSEvent bme, HTMLRenderingElement elementForEventFire)
  {
    lastMousePressElm = elementForEventFire;

    //set focus
    if (elementForEventFire != null)
    {
      HTMLFocusManager.setFocus((HTMLRenderingElementImpl) elementForEventFire, false);
    }
    else
      HTMLFocusManager.setFocus(this, false);

  }

  /**
   * Turns a release into onclick. From the release target it walks up to the pressed element, the
   * body, or the top. For example, pressing a link and releasing on a span inside it fires the
   * click from the link, while releasing elsewhere fires it from the body. Nothing fires if no
   * target is found, and then the pressed element stays remembered.
   */
  private void processMouseUp(JSEvent bme, HTMLRenderingElement elementForEventFire)
  {
    bme.setName("onclick");

    // If there was a press but the release hit nothing, the method does nothing.
    if (lastMousePressElm == null || elementForEventFire != null)
    {
      Node current = elementForEventFire;
      while (elementForEventFire != null && current != bodyElement
          && elementForEventFire != lastMousePressElm)
      {
        // Each parent must be a rendering element for this cast to hold.
        current = elementForEventFire.getParentNode();
        elementForEventFire = (HTMLRenderingElement) current;
      }
      bme.setCssEventNumber(10859598);

      if (elementForEventFire != null)
      {
        if (elementForEventFire == null)
          bme.setSrcElement((HTMLRenderingElement) getBody());
        else
          bme.setSrcElement(elementForEventFire);

        // fire the lastMousePressElm event
        frameInfo.setEvent(bme);
        // The click bubbles from the resolved element through its ancestors, like any other event.
        fireEvent(elementForEventFire, bme);

        lastMousePressElm = null;
      }
    }

  }

  /**
   * Fires over and out only when the target changes: the new target is a different element, or the
   * pointer left every element. The old set gets onmouseout with the previous event object, the
   * current set gets onmouseover, and a clone of the current set is kept for the next out.
   */
  private void processMouseMove(JSEvent bme, HTMLRenderingElement elementForEventFire)
  {
    if (((elementForEventFire != null) && (elementForEventFire != oldBme.getSrcElement()))
        || ((elementForEventFire == null) && (oldBme.getSrcElement() != null)))
    {
      if (oldElementsInPoint != null)
      {
        oldBme.setName("onmouseout");
        oldBme.setCssEventNumber(20525517);
        fireEvent(oldElementsInPoint, oldBme);
        oldElementsInPoint.removeAllElements();
      }

      bme.setName("onmouseover");
      bme.setCssEventNumber(18428589);
      fireEvent(elementsInPoint, bme);
      // A clone is needed because elementsInPoint is emptied at the start of the next dispatch.
      oldElementsInPoint = (Vector) elementsInPoint.clone();
      oldBme = bme;
    }
  }

  /**
   * Reorders in place so that descendants come before their ancestors: e1 being an ancestor of e2
   * swaps them. An element unrelated to the one before it is removed, and sorting goes on.
   */
  private static Vector sortEvents(Vector elementsInPoint)
  {
    int len = elementsInPoint.size();
    int end_i = len;
    for (int i = 0; i < end_i; i++)
    {
      for (int j = 0; j < len - i - 1; j++)
      {
        HTMLRenderingElement e1 = (HTMLRenderingElement) elementsInPoint.elementAt(j);
        HTMLRenderingElement e2 = (HTMLRenderingElement) elementsInPoint.elementAt(j + 1);
       
        if (isParent(e1, e2))
        {
          elementsInPoint.setElementAt(e1, j + 1);
          elementsInPoint.setElementAt(e2, j);
        } else if (!isParent(e2, e1)) //remove element that is not in any parent
        {
          if (j + 1 < len)
          {
            if (EVENT_DUMP)
              System.out.println("Removed non parent-child element "
                  + elementsInPoint.elementAt(j + 1));
            elementsInPoint.removeElementAt(j + 1);
            len--;
            j--;
          }
        }
      }
    }
    return elementsInPoint;
  }

  /**
   * Does nothing while the window is being destroyed. The event is set on the window before
   * bubbling so handlers can read it, and only element 0 starts the bubble.
   */
  private void fireEvent(Vector vect, JSEvent event)
  {
    if (frameInfo == null || frameInfo.isDestroying())
      return;
    if (vect.size() > 0)
    {
      frameInfo.setEvent(event);
      fireEvent((Node) vect.elementAt(0), event);
    }
  }

  /**
   * The walk climbs parents while they are rendering elements and stops at the first one that is
   * not, such as the document itself. A destroyed element is skipped without stopping the walk.
   */
  private void fireEvent(Node n, JSEvent bme)
  {
    if (EVENT_DUMP)
    {
      System.out.println("START FIRE " + bme.getName() + " to : " + getLevel(n, 1) + " = " + n);
      if (EVENT_TRACE)
        Thread.dumpStack();
    }

    while (n instanceof HTMLRenderingElementImpl)
    {
      HTMLRenderingElementImpl elm = (HTMLRenderingElementImpl) n;
      if (!elm.isDestroyed())
        elm.executeEvent(bme);
      else if (EVENT_DUMP)
      {
        System.out.println("Skip FIRE event to destroyed element, event: " + bme.getName()
            + ", element: " + elm);
        Thread.dumpStack();
      }

      n = n.getParentNode();
    }
  }

  /**
   * Depth counted upward from level: a node whose parent is the root gives 2 when called with 1.
   * Used only in debug output.
   */
  public static int getLevel(Node n, int level)
  {
    if (n.getParentNode() != null)
      return getLevel(n.getParentNode(), level + 1);
    else
      return level;
  }

  /**
   * Null when the document has no window; executeEventOnDocument then creates its own context.
   */
  public Context getEventContext()
  {
    Context cx = null;
    DocumentImpl doc = this;
    WindowImpl windowImpl = doc.getFrameInfo();
    if (windowImpl != null)
    {
      cx = windowImpl.getEventContext();
    }
    return cx;

  }

  /**
   * Runs the document's handler, read with superGet under the event name, only if it is a function
   * and some visible element in the body contains the point. A requirement follows: a document
   * with such a handler must have a body. The handler gets a copy of the event whose source is the
   * first element found, and it runs inside an entered Rhino context.
   */
  public void executeEventOnDocument(JSEvent event, Context cx)
  {
    Object value = ((JSGenericObject) this).superGet(event.getName(), this);
    if (value != Scriptable.NOT_FOUND && value instanceof Function)
    {
      Vector elementsInPoint = new Vector(5);
      // The body walk adds children before parents, so element 0 is the first deepest element
      // containing the point, not the topmost by z-index.
      getElementsInPoint(getBody(), elementsInPoint, event.getX(), event.getY());

      if (elementsInPoint.size() > 0)
      {
        HTMLRenderingElement elementForEventFire = (HTMLRenderingElement) elementsInPoint
            .elementAt(0);
        JSEvent eventCopy = new JSEvent(event.getName(), event.getCssEventNumber());
        eventCopy.setPoint(event.getX(), event.getY());
        eventCopy.setSrcElement(elementForEventFire);

        Context jsContext = Context.enter(cx);
        mBrowserErrorReporter.set(jsContext);
        // With no window context, the context just entered is stored on the application as its
        // event context and used for this call.
        if (cx == null)
        {
          ((BrowserApp) ((DocumentImpl) this).getFrameInfo().getBrowserView().getApplication())
              .setEventContext(jsContext);
          cx = jsContext;
        }
        jsContext.setOptimizationLevel(WindowImpl.JS_OPTIMISATION_LEVEL);
        try
        {

          Function fun = (Function) value;
          if (EVENT_DUMP)
            System.out.println("FIRE " + eventCopy.getName() + " to : " + this);

          ((DocumentImpl) this).getFrameInfo().setEvent(eventCopy);

          args[0] = eventCopy;
          // The single-slot args array is reused, so slot 0 is overwritten on every document
          // handler call.
          fun.call(cx, this, this, args);
        }
        catch (Throwable t)
        {
          if (AdvancedPanel.isReportJS())
          {
            t.printStackTrace();
          }
        }
        finally
        {
          // Balances Context.enter whether the handler returns or throws; handler errors are
          // printed only when script error reporting is on.
          Context.exit();
        }
      }
    }
  }

  /** Search for elements in bme point which has biggest ZIndex. */
  private HTMLRenderingElement getElementWithBigZIndexInPoint(int x, int y)
  {
    HTMLRenderingElement selectedElm = null;
    if (nonStatics != null)
    {
      selectedElm = getElementWithBigZIndexInPoint2(x, y, nonStatics);
    }
    return selectedElm;
  }

  /**
   * A node that contains the point and is visible wins without looking at its children. Otherwise
   * the children are tried from last to first and the first hit is returned. The root holds no
   * element, so the search always goes on to its children.
   */
  private HTMLRenderingElement getElementWithBigZIndexInPoint2(int x, int y, PaintNode pn)
  {
    HTMLRenderingElement selectedElm = null;
    HTMLRenderingElement pnElm = pn.getElement();
    if (pnElm != null && pnElm.isElementInside(x, y) && pnElm.getVisibilityType())
    {
      selectedElm = pnElm;
    }
    else
    {
      // search the children, topmost first
      Vector childs = pn.getChilds();
      if (childs != null)
      {
        for (int i = childs.size() - 1; i >= 0; i--)
        {
          PaintNode chPn = (PaintNode) childs.elementAt(i);
          selectedElm = getElementWithBigZIndexInPoint2(x, y, chPn);
          if (selectedElm != null)
          {
            break;
          }
        }
      }
    }
    return selectedElm;
  }

  /**
   * Drops candidates below the selected element's z-index. For an image with a map, areas are kept
   * whatever their z-index so the map stays clickable; otherwise the selected element and the body
   * are kept. With no selected element, and no image case, nothing is removed.
   */
  private Vector removeElementsWithLowerZIndex(Vector elementsInPoint,
      HTMLRenderingElement selectedElm)
  {
    int zIndex = selectedElm != null ? selectedElm.getZIndex() : 0;
    int len = elementsInPoint.size();
    if (len > 0)
    {
      if (selectedElm instanceof HTMLImageElementImpl
          && (((HTMLImageElementImpl) selectedElm).getAssignedMap()) != null)
      {
        for (int i = len - 1; i >= 0; i--)
        {
          if (((HTMLRenderingElement) elementsInPoint.elementAt(i)).getZIndex() < zIndex
              && !(elementsInPoint.elementAt(i) instanceof HTMLAreaElementImpl))
          {
            elementsInPoint.removeElementAt(i);
          }
        }

      }
      else
      {
        if (selectedElm != null)
        {
          for (int i = len - 1; i >= 0; i--)
          {
            HTMLRenderingElement tElm = (HTMLRenderingElement) elementsInPoint.elementAt(i);
            // remove elements with small Z indexes than selected element.
            if (tElm != selectedElm && tElm != bodyElement && tElm.getZIndex() < zIndex)
            {
              elementsInPoint.removeElementAt(i);
            }
          }

        }
      }

    }
    return elementsInPoint;
  }

  /**
   * Inclusive ancestor test: an element counts as its own parent. Null on either side gives false.
   */
  public static boolean isParent(Node parent, Node child)
  {
    if (child == null || parent == null)
      return false;
    if (parent == child)
    {
      return true;
    }
    return isParent(parent, child.getParentNode());
  }

  /**
   * Adds each live, visible element of the collection that contains the point. When a topmost
   * element is given, a candidate must differ from it and either share its z-index or descend from
   * it, so listeners inside a raised element still fire.
   */
  public static Vector getElementsInPoint(HTMLCollectionImpl list, Vector elementsInPoint, int x,
      int y, int zIndex, HTMLRenderingElementImpl zIndexElm)
  {
    if (list != null)
    {
      int size = list.getLength();
      for (int i = 0; i < size; i++)
      {
        HTMLRenderingElementImpl element = (HTMLRenderingElementImpl) list.item(i);
        if (element.isDestroyed())
        {
          if (EVENT_DUMP)
            System.out.println("skipped destroyed element " + element);
          continue;
        }
        if (element.isElementInside(x, y))
        {
          if (element.isVisible())
          {
            if (zIndexElm == null
                || (zIndexElm != element && (element.getZIndex() == zIndex || isParent(zIndexElm,
                    element))))//the second expression is for the cases the attached listener is over its parent
            {
              elementsInPoint.addElement(element);
            }
            else
            {
              if (EVENT_DUMP)
              {
                System.out.println("Skipped event listener elm: " + element
                    + " small zIndex than " + zIndexElm);
                System.out.println("!!!!!!!");
                System.out.println("isParent(zIndexElm,elm) = "
                    + isParent(zIndexElm, element));
              }
            }
          }
          else
          {
            if (EVENT_DUMP)
              System.out.println("Skipped not visible event listener " + element);
          }
        }
      }
    }
    return elementsInPoint;
  }

  /**
   * Post-order walk, children before the node, so deeper matches come first. It filters on
   * getVisibilityType, not on isVisible as the collection version does.
   */
  public static Vector getElementsInPoint(Node n, Vector elementsInPoint, int x, int y)
  {
    Node child = n.getFirstChild();
    while (child != null)
    {
      getElementsInPoint(child, elementsInPoint, x, y);
      child = child.getNextSibling();
    }

    if (n instanceof HTMLRenderingElementImpl)
    {
      HTMLRenderingElement e = (HTMLRenderingElement) n;
      if (e.isElementInside(x, y))
      {
        if (e.getVisibilityType())
          elementsInPoint.addElement(e);
      }
    }
    return elementsInPoint;
  }

  /** Executes the right button mouse event on all elements under the mouse. */
  public void executeMouseRightButtonEvent(MouseEvent be)
  {
    // mouse down
    JSEvent bme = new JSEvent("onmousedown", 14234061);
    bme.setPoint(be.getX(), be.getY());
    // The window's current event is set to a mousedown built from the right-click position before
    // any element is notified.
    this.frameInfo.setEvent(bme);

    Vector elementsInPoint = new Vector();
    getElementsInPoint(getImages(), elementsInPoint, be.getX(), be.getY(), 0, null);
    addDefaultEventListenersInPoint(elementsInPoint, be.getX(), be.getY(), 0, null);
    if (elementsInPoint.size() > 0)
    {
      HTMLRenderingElement selectedElm = getElementWithBigZIndexInPoint(be.getX(), be.getY());

      elementsInPoint = removeElementsWithLowerZIndex(elementsInPoint, selectedElm);
      if (elementsInPoint.size() > 0)
      {
        sortEvents(elementsInPoint);

        int len = elementsInPoint.size();
        for (int i = 0; i < len; i++)
        {
          HTMLRenderingElementImpl n = (HTMLRenderingElementImpl) elementsInPoint.elementAt(i);
          n.mouseRightButtonClicked(be);
        }

      }

    }

  }

  public String getTitle()
  {
    return documentTitle;
  }

  public void setTitle(String title)
  {
    // A null title is stored as the empty string; the browser view is updated only while the
    // document has a window.
    if (title == null)
      title = "";
    documentTitle = title;
    if (frameInfo != null)
      frameInfo.getBrowserView().setDocumentTitle(documentTitle);
  }

  /** URL of the document that linked to the active document. */
  public String getReferrer()
  {
    // Requires a window; the value comes from it, not from the document.
    return frameInfo.getReferrer();
  }

  /** The domain name of the server that served the document. */
  public String getDomain()
  {
    // Strips the port from the network location: "host:8080" gives "host", and a location without
    // a colon is returned unchanged.
    ParseURL purl = new ParseURL(getURL());
    String netloc = purl.getNetLoc();
    int index = netloc.indexOf(':');
    return (index == -1) ? netloc : netloc.substring(0, index);
  }

  /** The complete URL of the active document. */
  public String getURL()
  {
    return frameInfo.getURL().toString();
  }

  /** The Body element object of current document. */
  public HTMLElementImpl getBody()
  {
    return bodyElement;
  }

  /**
   * The first body or frameset passed in wins; later calls and any other element type are ignored,
   * even after resetObject.
   */
  public void setBody(HTMLElementImpl el)
  {
    if (bodyElement == null
        && (el instanceof HTMLBodyElementImpl || el instanceof HTMLFrameSetElementImpl))
    {
      bodyElement = el;
    }
  }

  /** A collection of all IMG elements in the document. */
  public HTMLCollectionImpl getImages()
  {
    // After the first walk the collection is kept current only by addImage and removeImage, not by
    // tree changes.
    if (images == null)
    {
      images = this.allElementsByTagName("IMG", getFirstChild(),
          new HTMLCollectionImpl());
    }
    return images;
  }

  /**
   * Collects all the Elements with a given tag name in the order in which they
   * are encountered in a preorder traversal of the Document tree.
   * 
   * @param tagname
   *          The name of the tag to match on. A null value matches all tags.
   * @return The filled collection.
   */
  protected HTMLCollectionImpl allElementsByTagName(String tagname, Node node, HTMLCollectionImpl list)
  {
    if (node == null)
    {
      return list;
    }
    if (node instanceof Element && (tagname == null || //if tagname is null then we are searching for all nodes
    ((Element) node).getTagName().equalsIgnoreCase(tagname)))
    {
      list.addNode(node);
    }

    allElementsByTagName(tagname, node.getFirstChild(), list);
    allElementsByTagName(tagname, node.getNextSibling(), list);
    return list;
  }

  /**
   * Adds an image to the images collection, if it is already built.
   */
  public void addImage(HTMLImageElementImpl image)
  {
    // Skipping while the collection is unbuilt loses nothing if the image is in the tree when
    // getImages first walks it.
    if (images != null)
    {
      images.addNode(image);
    }
  }

  public void removeImage(HTMLImageElementImpl image)
  {
    if (images != null)
    {
      images.removeElement(image);
    }
  }

  /**
   * A collection of the applet and object elements in the document.
   */
  public HTMLCollectionImpl getApplets()
  {
    return applets;
  }

  public void addApplet(HTMLElementImpl applet)
  {
    // Rebuilt on demand only after destroyed has set it to null; otherwise it always exists.
    if (applets == null)
      applets = new HTMLCollectionImpl();
    applets.addNode(applet);
  }

  /** Embeded objects */
  public HTMLCollectionImpl getEmbeds()
  {
    return embeds;
  }

  public void addEmbed(HTMLElementImpl embed)
  {
    if (embeds == null)
      embeds = new HTMLCollectionImpl();
    embeds.addNode(embed);
  }

  /** A collection of all FORM element in this document. */
  public HTMLCollectionImpl getForms()
  {
    // Created empty with capacity 5 and filled only by addForm, never by a tree walk.
    if (forms == null)
      forms = new HTMLCollectionImpl(5);
    return forms;
  }

  /** A collection of all FORM-related elements in this document. */
  public HTMLCollectionImpl getFormElements()
  {
    if (formElements == null)
      formElements = new HTMLCollectionImpl(5);
    return formElements;
  }

  public void addForm(HTMLFormElementImpl form)
  {
    getForms().addNode(form);
  }

  /**
   * The nearest ancestor with a position type above zero, that is a non-static element, or null
   * when only static ancestors exist.
   */
  private HTMLRenderingElement getNonStaticParentFor(HTMLRenderingElement elm)
  {
    Node parent = elm.getParentNode();
    while (parent != null)
    {
      if (parent instanceof HTMLRenderingElement
          && ((HTMLRenderingElement) parent).getPositionType() > 0)
      {
        return (HTMLRenderingElement) parent;
      }
      parent = parent.getParentNode();
    }
    return null;
  }

  /**
   * Depth-first search from the root in child order for the node holding the element; null when
   * nothing is positioned or the element is not registered.
   */
  public PaintNode findPaintNodeWithElement(HTMLRenderingElement element)
  {
    PaintNode selectedElm = null;
    if (nonStatics != null)
    {
      selectedElm = findPaintNodeWithElement2(element, nonStatics);
    }
    return selectedElm;
  }

  private PaintNode findPaintNodeWithElement2(HTMLRenderingElement element, PaintNode pn)
  {
    PaintNode selectedElm = null;
    if (pn.getElement() == element)
    {
      selectedElm = pn;
    }
    else
    {
      // search the children
      Vector childs = pn.getChilds();
      if (childs != null)
      {
        for (int i = 0; i < childs.size(); i++)
        {
          PaintNode chPn = (PaintNode) childs.elementAt(i);
          selectedElm = findPaintNodeWithElement2(element, chPn);
          if (selectedElm != null)
          {
            break;
          }
        }
      }
    }
    return selectedElm;
  }

  /**
   * Puts a positioned element into the paint tree under the node of its nearest positioned
   * ancestor, or at the root. Ancestors must be added first: if the ancestor has no paint node
   * yet, the element is dropped without notice. Appending makes newer elements win hit tests among
   * siblings.
   */
  public void addNonStatic(Node node)
  {
    if (node instanceof HTMLRenderingElementImpl)
    {
      HTMLRenderingElementImpl elm = (HTMLRenderingElementImpl) node;

      // Find first parent
      HTMLRenderingElement parent = getNonStaticParentFor(elm);
      if (parent != null)
      {//add to parent children
        PaintNode ppn = findPaintNodeWithElement(parent);
        if (ppn != null)
        {
          ppn.addChild(new PaintNode(elm, ppn));
        }

      }
      else
      {//add to document
        if (nonStatics == null)
        {
          nonStatics = new PaintNode(null, null);
        }
        nonStatics.addChild(new PaintNode(elm, nonStatics));
      }
    }
  }

  /**
   * Detaches the element's paint node from its parent; an element not found in the tree is
   * ignored.
   */
  public void removeNonStatic(Node node)
  {
    if (node instanceof HTMLRenderingElement)
    {

      PaintNode pn = findPaintNodeWithElement((HTMLRenderingElement) node);
      if (pn != null)
      {
        PaintNode parent = pn.getParent();
        parent.removeChild(pn);
      }
    }
  }

  public PaintNode getNonStatics()
  {
    return nonStatics;
  }

  /** Returns a collection of all A elements. */
  public HTMLCollectionImpl getAnchors()
  {
    // The walk runs only while the collection is null; once addAnchor has created it, this getter
    // returns only the anchors added that way.
    if (anchors == null)
    {
      anchors = this.allElementsByTagName("A", getFirstChild(),
          new HTMLCollectionImpl());
    }
    return anchors;
  }

  public void addAnchor(HTMLAnchorElementImpl anchor)
  {
    if (anchors == null)
      anchors = new HTMLCollectionImpl();
    anchors.addNode(anchor);
  }

  public void removeAnchor(HTMLAnchorElementImpl anchor)
  {
    if (anchors != null)
    {
      anchors.removeElement(anchor);
    }
  }

  /** A collection of all AREA and A elements that have a value for HREF */
  public HTMLCollectionImpl getLinks()
  {
    // Links are anchors and areas that carry the attribute the inline comment calls HREF; as with
    // anchors, addLinks creating the collection first stops the walk.
    if (links == null)
    {
      links = getAllLinks(getFirstChild(), new HTMLCollectionImpl());
    }
    return links;
  }

  public void addLinks(HTMLRenderingElementImpl linkOrAreaWithHref)
  {
    if (links == null)
      links = new HTMLCollectionImpl();
    links.addNode(linkOrAreaWithHref);
  }

  public void removeLink(HTMLRenderingElementImpl link)
  {
    if (links != null)
    {
      links.removeElement(link);
    }
  }

  /**
   * Preorder walk through subtree and siblings that keeps the tag codes for A and AREA, as the
   * inline comment says, when they carry that attribute.
   */
  protected HTMLCollectionImpl getAllLinks(Node root, HTMLCollectionImpl list)
  {
    if (root == null)
    {
      return list;
    }
    if (root instanceof HTMLElementImpl)
    {
      HTMLElementImpl element = (HTMLElementImpl) root;
      // AREA or A with an HREF attribute
      if ((element.getTagNameCode() == 4198944 || element.getTagNameCode() == 1078144)
          && element.hasAttribute(5391527))
        list.addNode(root);
    }
    getAllLinks(root.getFirstChild(), list);
    getAllLinks(root.getNextSibling(), list);
    return list;
  }

  /**
   * The complement of getAllLinks for areas: an area without the attribute is kept, and anchors
   * are never kept.
   */
  protected HTMLCollectionImpl getAllAreas(Node root, HTMLCollectionImpl list)
  {
    if (root == null)
    {
      return list;
    }
    if (root instanceof HTMLElementImpl)
    {
      HTMLElementImpl element = (HTMLElementImpl) root;
      // AREA without an HREF attribute
      if (element.getTagNameCode() == 4198944
          && !element.hasAttribute(5391527))
        list.addNode(root);
    }
    getAllAreas(root.getFirstChild(), list);
    getAllAreas(root.getNextSibling(), list);
    return list;
  }

  /**
   * These areas take part in pointer dispatch as default listeners even though they are not links.
   */
  public HTMLCollectionImpl getAreasNoHref()
  {
    if (areasNoHref == null)
    {
      areasNoHref = getAllAreas(getFirstChild(), new HTMLCollectionImpl());
    }
    return areasNoHref;
  }

  public void addAreaNoHref(HTMLRenderingElementImpl area)
  {
    if (areasNoHref == null)
      areasNoHref = new HTMLCollectionImpl();
    areasNoHref.addNode(area);
  }

  public void removeAreaNoHref(HTMLRenderingElementImpl area)
  {
    if (areasNoHref != null)
    {
      areasNoHref.removeElement(area);
    }
  }

  /** Returns the cookies associated with this document. */
  public String getCookie()
  {
    // The empty string stands for no cookies: returned for a connection of another type, or when
    // getCookies gives null.
    String ret = "";
    URLConnection con = frameInfo.getConnection();
    if (con instanceof Connection)
    {
      String c = ((Connection) con).getCookies();
      if (c != null)
        ret = c;
    }
    return ret;
  }

  /** Sets a cookie for this document. */
  public void setCookie(String cookie)
  {
    // Ignored when cookies are disabled or the window's connection is not the browser's own
    // Connection type.
    if (AdvancedPanel.isCookiesEnable())
    {
      URLConnection con = frameInfo.getConnection();
      if (con instanceof Connection)
      {
        ((Connection) con).setCookie(cookie);
      }
    }
  }

  /** Opens a document stream for write method calls using the MIME format. */
  public void open()
  {
    open("text/html", "replace");
  }

  /** Opens a document stream for write method calls using the MIME format */
  public void open(String type)
  {
    open(type, "replace");
  }

  /** Opens a document stream for write method calls using the MIME format */
  public void open(String type, String replace)
  {
    // A no-op until enableClose. When no parser is running, the body is emptied and the state of
    // the load is reset first, so the window can start a new document that keeps the current
    // title.
    if (!isLoaded)
    {
      return;
    }
    String title = getTitle();
    if (frameInfo.getParser() == null)
    {
      if (bodyElement != null)
      {
        ((HTMLBodyElementImpl) bodyElement).setInnerHTML("");
      }
      resetObject();
    }
    if (frameInfo != null)
    {
      frameInfo.openNewDocument(title);
    }
  }

  /** Static method */
  public static void open(Context cx, Scriptable scope, Object[] args, Function ctorObj)
  {
    // Script binding: type and replace are optional positional arguments cast to String, so a
    // non-string argument throws ClassCastException; scope must be this document class.
    String type = "text/html";
    String replace = "replace";

    int index = 0;
    if (args.length > index)
      type = (String) args[index++];
    if (args.length > index)
      replace = (String) args[index++];
    ((HTMLDocumentImpl) scope).open(type, replace);
  }

  /** enable next close() call to work */
  public void enableClose()
  {
    // Until this is called, open and close return without effect.
    isLoaded = true;
  }

  /** Closes a document stream opened by a call to the open method. */
  public void close()
  {
    if (!isLoaded)
    {
      return;
    }
    // Only marks the document closed; the next write sees the flag and starts a fresh document.
    isClosed = true;
  }

  /** Writes a string of text to a document stream. */
  public static void write(Context cx, Scriptable scope, Object[] args, Function ctorObj)
  {
    // Script binding that joins every argument with Rhino's string conversion and writes the text.
    // It does nothing if the document has no window.
    HTMLDocumentImpl doc = (HTMLDocumentImpl) scope;
    WindowImpl frameInfo = ((DocumentImpl) doc).getFrameInfo();
    StringBuffer buff = new StringBuffer();
    for (int i = 0; i < args.length; i++)
    {
      buff.append(Context.toString(args[i]));
    }

    if (WRITE_DUMP)
      System.out.println("\n[document.write] " + buff.toString() + " [in window] "
          + ((frameInfo != null) ? frameInfo.getURL() : null));

    if (frameInfo == null)
      return;

    // After close, the write clears the document through open and parses the text as a new page
    // under the old title.
    if (doc.isClosed)
    {
      //clear the document and write the buffer to it

      String title = doc.getTitle();
      if (WRITE_DUMP)
        System.out.println("[document.write] CLEAR DOCUMENT");
      doc.open();
      frameInfo.parse(buff.toString(), "text/html", false, title, false);

    }
    else
    {
      //if we have already a parser than try to insert the string
      //in the pending tokens
      //in other case create a new parser
      if (WRITE_DUMP)
        System.out.println("[document.write] KEEP DOCUMENT");
      HTMLParser parser = (HTMLParser) frameInfo.getParser();
      if (parser != null)
      {
        // While parsing is still going on, the text is inserted into the parser's pending input,
        // so it appears where the writing script sits in the page.
        parser.insertReader(new StringReader(buff.toString()), true);
      }
      else
      {
        String title = doc.getTitle();
        frameInfo.parse(buff.toString(), "text/html", false, title, false);

      }
    }
    // Asks the renderer to check for changes so the written content can show without waiting for
    // other triggers.
    Render render = frameInfo.getRender();
    if (render != null)
    {
      render.checkForUpdate();
    }
  }

  /** Writes a string of text to a document stream */
  public static void writeln(Context cx, Scriptable scope, Object[] args, Function ctorObj)
  {
    // Adds "\n" as one extra argument, so write("a","b") through writeln produces "ab\n".
    Object[] objArgs = new Object[args.length + 1];
    System.arraycopy(args, 0, objArgs, 0, args.length);
    objArgs[objArgs.length - 1] = "\n";
    write(cx, scope, objArgs, ctorObj);
  }

  /** Returns the node with attribute Name=name */
  public NodeList getElementsByName(String name)
  {
    NodeListImpl list = new NodeListImpl();
    getElementsByName(name, list, getFirstChild());
    return list;
  }

  /**
   * Preorder walk through subtree and siblings that casts each Element to HTMLElementImpl and
   * keeps those whose attribute with this code has the given value.
   */
  private void getElementsByName(String name, NodeListImpl l, Node n)
  {
    if (n == null)
      return;
    if (n instanceof Element)
    {
      if (((HTMLElementImpl) n).hasAttribute(3252328, name))
      {
        l.addNode(n);
      }
    }
    getElementsByName(name, l, n.getFirstChild());
    getElementsByName(name, l, n.getNextSibling());
  }

  /** Returns the Location object for this document. */
  public Object getLocation()
  {
    return frameInfo.getLocation();
  }

  public void setLocation(Object loc)
  {
    frameInfo.setLocation(loc);
  }

  /** Date this document was last modified. */
  public String getLastModified()
  {
    String ret = "";
    // Requires a window with a connection. A last-modified value of 0 means unknown, so the
    // current time is reported instead, formatted with Date.toString.
    long lastModified = frameInfo.getConnection().getLastModified();
    if (lastModified == 0)
      lastModified = System.currentTimeMillis();
    return new Date(lastModified).toString();
  }

  /** Returns the background color of the document. */
  public String getBgColor()
  {
    // The instanceof check also covers a null body, which gives the empty string.
    if (bodyElement instanceof HTMLElementImpl)
    {
      JSStyle style = bodyElement.getStyle();
      return (String) style.get("background", style);
    }
    else
      return "";
  }

  /** Sets the background color of the document. */
  public void setBgColor(String color)
  {
    if (bodyElement instanceof HTMLElementImpl)
    {
      JSStyle style = bodyElement.getStyle();
      // Writes the body's background style and repaints at once; this requires the window to have
      // a renderer.
      style.put("background", style, color);
      frameInfo.getRender().getRenderView().paintImmediately();
    }
  }

  /* Called when view is scrolled. */
  public void viewScrolled(int x, int y)
  {
    // Every member of applets must implement ActiveEditor, or the cast fails.
    int l = applets.getLength();
    for (int i = 0; i < l; i++)
    {
      ((ActiveEditor) applets.item(i)).activeScrolled(x, y);
    }
  }

  /** Display or Hides all plugins */
  public void displayApplets(boolean state)
  {
    // Shows or hides applets, objects and embeds together; each one must implement ActiveEditor.
    int applLen = applets.getLength();
    int embLen = embeds.getLength();
    if (state) // show applets
    {
      for (int i = 0; i < applLen; i++)
        ((ActiveEditor) applets.item(i)).activeShow();
      for (int i = 0; i < embLen; i++)
        ((ActiveEditor) embeds.item(i)).activeShow();
    }
    else
    // hide applets
    {
      for (int i = 0; i < applLen; i++)
        ((ActiveEditor) applets.item(i)).activeHide();
      for (int i = 0; i < embLen; i++)
        ((ActiveEditor) embeds.item(i)).activeHide();
    }
  }

  public void setShouldLayoutStop(boolean b)
  {
    shouldLayoutStop = b;
  }

  public boolean getShouldLayoutStop()
  {
    return shouldLayoutStop;
  }

  public void setNeedMorePixels(int value)
  {
    needMorePixels = value;
  }

  public int getNeedMorePixels()
  {
    return needMorePixels;
  }

  public void addEventListenerObject(EventListenerObject listener)
  {
    // Anchors and areas are refused because pointer dispatch reaches them through the links and
    // areas collections. A listener with the same element and mask as one already queued is
    // ignored, even if it is a different object.
    HTMLRenderingElementImpl elm = listener.getElement();
    // anchor and area elements are already handled through the
    // links and areas collections
    if ((elm instanceof HTMLAnchorElementImpl) || (elm instanceof HTMLAreaElementImpl))
      return;
    if (listenerQueue == null)
      listenerQueue = new Vector();
    for (int i = 0; i < listenerQueue.size(); i++)
    {
      EventListenerObject obj = (EventListenerObject) listenerQueue.elementAt(i);

      if (obj.getElement() == listener.getElement()
          && obj.getEventMask() == listener.getEventMask())
      {
        return;
      }
    }
    listenerQueue.addElement(listener);
  }

  public void removeEventListenerObject(EventListenerObject listener)
  {
    if (listenerQueue == null)
      return;
    // Walking backwards keeps the indexes valid while matches are removed; every entry equal to
    // the listener goes.
    for (int i = listenerQueue.size() - 1; i >= 0; i--)
    {
      EventListenerObject obj = (EventListenerObject) listenerQueue.elementAt(i);
      if (listener.equals(obj))
        listenerQueue.removeElementAt(i);
    }
  }

  public void focus()
  {
    // Fires the document's onfocus handler with the window's event context; this requires the
    // document to have a window.
    executeEventOnDocument(new JSEvent("onfocus", 19347086),
        ((DocumentImpl) this).getFrameInfo().getEventContext());
  }

  public static CSSStyleSheetImpl createStyleSheet(Context cx, Scriptable scope, Object[] args,
      Function ctorObj)
  {
    // The sheet's owner is the calling node when scope is a node. Only a document scope puts the
    // sheet in the list that computeStyle applies to later elements.
    CSSStyleSheetImpl sheet = null;
    if (scope instanceof NodeImpl)
    {
      sheet = new CSSStyleSheetImpl((NodeImpl) scope);
    }
    else
    {
      sheet = new CSSStyleSheetImpl(null);
    }

    if (scope instanceof HTMLDocumentImpl)
    {
      ((HTMLDocumentImpl) scope).styleSheetVector.addElement(sheet);
    }

    return sheet;
  }

  /**
   * Accepted and ignored, so scripts that call it do not fail.
   */
  public void captureEvents(Object events)
  {

  }

  public Object elementFromPoint(int x, int y)
  {
    // With no body there is nothing to search and null is returned.
    if (bodyElement == null)
      return null;
    return elementFromPoint(x, y, (HTMLRenderingElementImpl) bodyElement,
        (HTMLRenderingElementImpl) bodyElement);
  }

  /**
   * Gives the last rendering element in preorder that contains the point, or prevElm when none
   * does. Children are searched even when their parent misses the point. For body > div > span
   * with both containing the point, the span is returned.
   */
  private HTMLRenderingElementImpl elementFromPoint(int x, int y, HTMLRenderingElementImpl elm,
      HTMLRenderingElementImpl prevElm)
  {
    Node node = elm.getFirstChild();
    while (node != null)
    {
      if (node instanceof HTMLRenderingElementImpl)
      {
        HTMLRenderingElementImpl n = (HTMLRenderingElementImpl) node;
        if (n.isElementInside(x, y))
        {
          prevElm = n;
        }
        prevElm = elementFromPoint(x, y, n, prevElm);
      }
      node = node.getNextSibling();
    }
    return prevElm;
  }

  public HTMLDocumentImpl()
  {

  }

  /**
   * Class name reported to Rhino through getClassName.
   */
  public static String className = "HTMLDocument";

  //Javascript functions
  public static int[] jsaMethods =
  {
      113399775, 1603004833, 3417674, 94756344, 2082053199, 97604824, 1954195530,
      1562347519, -1049254806
  };

  public String getClassName()
  {
    return className;
  }

  /**
   * Script property read, chosen by Rhino hash of the name. Known codes are served from the
   * document and window. One code is forced to NOT_FOUND, and another always reports "BackCompat".
   * Anything else tries the superclass, then getElementById, so an element's id or name reads as a
   * document property.
   */
  public Object get(String name, Scriptable start)
  {
    Object result = Scriptable.NOT_FOUND;
    int hash = JSConstants.jsHash(name);
    switch (hash)
    {
    case -1551775797:
      // An empty encoding setting is reported as "Auto".
      result = FontPanel.getCurrentEncoding( getViewContext());
      if (result.equals(""))
      {
        result = "Auto";
      }
      break;
    case -1354757532:
      result = getCookie();
      break;
    case -1326197564:
      result = getDomain();
      break;
    case -1299739462:
      result = getEmbeds();
      break;
    case -1266514778:
      result = frameInfo.getFrames(null);
      break;
    case -1185250696:
      result = getImages();
      break;
    case -1109732030:
      result = Scriptable.NOT_FOUND;
      break;
    case -862612386:
      result = getAnchors();
      break;
    case -843427771:
      result = "BackCompat";
      break;
    case -793238695:
      result = getApplets();
      break;
    case -722568161:
      result = getReferrer();
      break;
    case -306475003:
      // A new collection is wrapped around the live sheet vector on every read.
      result = new HTMLCollectionImpl(styleSheetVector);
      break;
    case -204859874:
      result = getBgColor();
      break;
    case -170682048:
      result = getURL();
      break;
    case 84303:
      // Unlike the getURL case, this one returns "" when the window has no URL instead of failing.
      result = ((DocumentImpl) this).getFrameInfo().getURL() != null ? ((DocumentImpl) this)
          .getFrameInfo().getURL().toString() : "";
      break;
    case 96673:
      result = getAll();
      break;
    case 3029410:
      result = getBody();
      break;
    case 97618991:
      result = getForms();
      break;
    case 102977465:
      result = getLinks();
      break;
    case 110371416:
      result = getTitle();
      break;
    case 557287598:
      // The readiness is either "complete", once close has been called, or "uninitialized"; no
      // other state is ever reported.
      result = isClosed ? "complete" : "uninitialized";
      break;
    case 739074380:
      result = frameInfo.getEncoding();
      if (result.equals(""))
      {
        // An empty window encoding falls back to the JVM's file.encoding property.
        result = System.getProperty("file.encoding");
      }
      break;
    case 1901043637:
      result = ((DocumentImpl) this).getFrameInfo().getLocation();
      break;
    case 1959003007:
      result = getLastModified();
      break;
    default:
      result = super.get(name, start);
      if (result == Scriptable.NOT_FOUND)
      {
        result = getElementById(name);
        if (result == null)
        {
          result = Scriptable.NOT_FOUND;
        }
      }
    }
    return result;
  }

  /**
   * Script property write for the few writable codes; values are cast to String, except for the
   * title, which uses toString. Two codes both navigate by setting the location href. Everything
   * else is stored by the superclass.
   */
  public void put(String name, Scriptable start, Object value)
  {
    int hash = JSConstants.jsHash(name);
    switch (hash)
    {
    case -1354757532:
      setCookie((String) value);
      break;
    case -204859874:
      setBgColor((String) value);
      break;
    case 84303:
    case 1901043637:
      ((DocumentImpl) this).getFrameInfo().getLocation().setHref((String) value);
      break;
    case 110371416:
      setTitle(value.toString());
      break;
    case 739074380:
      frameInfo.setEncoding((String) value);
      break;
    default:
      super.put(name, start, value);
    }
  }

  /**
   * Reports true for the listed codes without computing their value, so `in` tests do not trigger
   * tree walks; other names go to the superclass.
   */
  public boolean has(String name, Scriptable start)
  {
    int hash = JSConstants.jsHash(name);
    switch (hash)
    {
    case -862612386:
    case -1185250696:
    case -793238695:
    case -1299739462:
    case 97618991:
    case -1354757532:
    case -1326197564:
    case -170682048:
    case -722568161:
    case 96673:
    case 3029410:
    case 84303:
    case 1901043637:
    case 102977465:
    case -1109732030:
    case 110371416:
    case 739074380:
    case 1959003007:
    case -1266514778:
    case -204859874:
    case -306475003:
    case 557287598:
    case -843427771:
      return true;
    default:
      return super.has(name, start);
    }
  }

  public void setTarget(String target)
  {
    this.target = target;
  }

  public String getTarget()
  {
    return target;
  }

  /**
   * The loops only print each plugin in debug mode. The actual teardown is destroyed on each
   * collection, which leaves both collections in place.
   */
  public void destroyPlugins()
  {
    if (HTMLEmbedElementImpl.DEBUG)
      System.out.println("document.destroyPlugins");
    int l = applets.getLength();
    for (int i = 0; i < l; i++)
    {
      if (HTMLEmbedElementImpl.DEBUG)
        System.out.println("destroyPlugin(Applet): " + applets.item(i));
    }
    applets.destroyed();
    l = embeds.getLength();
    for (int i = 0; i < l; i++)
    {
      if (HTMLEmbedElementImpl.DEBUG)
        System.out.println("destroyPlugin(Embed): " + embeds.item(i));
    }
    embeds.destroyed();
  }

  /**
   * Fires a key event on the specified element. Consumed key-down events
   * prevent the appearance of respective key-press and key-up events.
   * 
   * @param eventNumber
   *          the type of the fired event
   * @param keyevent
   *          the key event object
   * @param element
   *          the component to fire the event on
   * @return <code>true</code> if the key event should be consumed,
   *         <code>false</code> otherwise
   */
  public boolean fireKeyEvent(int eventNumber, KeyEvent keyevent,
      HTMLRenderingElementImpl element)
  {
    // With scripts disabled no key event is fired and nothing is consumed.
    if (!AdvancedPanel.isJavaScriptEnabled( getViewContext())) {
      return false;
    }
    JSEvent e = null;

    switch (eventNumber)
    {
    case 14428621:
      // Each key-down clears the shared consumed flag and records the key code that key-up and
      // key-press reuse, since those events do not read their own code.
      e = new JSEvent("onkeydown", eventNumber);

      if (CONSUME_DUMP && jsConsumedKey)
        System.out.println("KeyDown RESET CONSUME");

      jsConsumedKey = false;
      jsKeyCode = keyevent.getKeyCode(); // assuming one key down triggers only one key press
      if (jsKeyCode == KeyEvent.M_VK_ENTER)
        jsKeyCode = 13; // report Line Feed (enter) as Carriage Return
      break;
    case 15873678:
      // If the key-down was consumed, key-up and key-press are reported as consumed without
      // running any handler.
      if (jsConsumedKey)
        return true;
      e = new JSEvent("onkeyup", eventNumber);
      break;
    case 19376269:
      if (jsConsumedKey)
        return true;
      e = new JSEvent("onkeypress", eventNumber);
      break;
    }

    // An unknown event number fires nothing and returns the flag as left by earlier events.
    if (e != null)
    {
      e.setSrcElement(element);
      e.setKeyCode(jsKeyCode);
      e.setKeyModifiers((((InputEvent) keyevent)).getModifiers());

      this.getWindow().setEvent(e);

      if (EVENT_DUMP)
        System.out.println("FIRE " + e.getName() + " to : " + getLevel(element, 1) + " = "
            + element);

      Object res = element.executeEvent(e);

      // A handler returning false consumes the key; any other result leaves the flag unchanged.
      if (res instanceof Boolean)
        jsConsumedKey = !((Boolean) res).booleanValue();

      if (CONSUME_DUMP && jsConsumedKey)
        System.out.println("KeyEvent CONSUMED " + e);

      // Execute onkey events on the document object
      executeKeyOnDocument(e);
    }

    return jsConsumedKey;
  }

  /**
   * The document-level key handler is run through the body element, so the document must have a
   * body when such a handler exists.
   */
  private void executeKeyOnDocument(JSEvent ev)
  {
    Object obj = ((JSGenericObject) this).superGet(ev.getName(), this);
    if (obj != Scriptable.NOT_FOUND && obj instanceof Function)
    {
      Function func = (Function) obj;
      bodyElement.executeEvent(func, getEventContext());
    }
  }

  /**
   * Same lookup as getElementById, under another name.
   */
  public Element showElementById(String id)
  {
    return getElementById(id);
  }

  /**
   * Requires a window; scrolls it to the top-left corner.
   */
  public void scrollToBegin()
  {
    getWindow().scrollTo(0, 0);
  }

  public WindowImpl getWindow()
  {
    return ((DocumentImpl) this).getFrameInfo();
  }

  /**
   * Passes the pressed key to all the HTMLAccessKeyListeners.
   * 
   * @param keyevent
   */
  public void keyPressed(KeyEvent keyevent)
  {
    // The size is re-read on each step, so a listener added during dispatch is also called for
    // this key.
    if (accessKeyListeners != null)
    {
      for (int i = 0; i < accessKeyListeners.size(); i++)
      {
        ((HTMLAccessKeyListener) accessKeyListeners.elementAt(i)).accessKeyPressed(keyevent);
      }
    }
  }

  public void addAccessKeyListener(HTMLAccessKeyListener listener)
  {
    if (accessKeyListeners == null)
      accessKeyListeners = new Vector();
    // No duplicate check: a listener added twice is called twice per key.
    accessKeyListeners.addElement(listener);
  }

  public void removeAccessKeyListener(HTMLAccessKeyListener l)
  {
    if (accessKeyListeners != null)
      accessKeyListeners.removeElement(l);
  }

  public void removeAllAccessKeyListeners()
  {
    // Empties the vector but keeps it, unlike resetObject, which drops it.
    if (accessKeyListeners != null)
      accessKeyListeners.removeAllElements();
  }

}
