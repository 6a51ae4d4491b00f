/*
 * Turns HTML text from a Reader into a DOM tree under the window's HTMLDocumentImpl, one character
 * at a time. parse runs parseHTML and then parseContent, whose loop gathers text and sends each
 * '<' to parseTag. parseTag builds the element and its attributes, then processTag adjusts table
 * nesting and spacing and putInLastContainer inserts the element at lastContainer, the moving
 * insertion point. The shared field ch always holds the one character read ahead by readCh, and
 * the flags set by processTag switch the loop into raw readers for script, style, XML and textarea
 * content. insertReader runs a nested pass on inserted markup, saving and restoring the reader
 * state around it.
 */
package com.zalnoren.mbs.impl.browser.core.parser;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.DocumentImpl;
import com.zalnoren.mbs.impl.browser.core.DocumentTypeImpl;
import com.zalnoren.mbs.impl.browser.core.ElementImpl;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.XMLDocumentImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSParser;
import com.zalnoren.mbs.impl.browser.core.css.Lexer;
import com.zalnoren.mbs.impl.browser.core.render.EventListenerObject;
import com.zalnoren.mbs.impl.browser.core.render.HTMLAnchorElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLBodyElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLButtonElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLDocumentImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLFrameSetElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLHeadElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLHtmlElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLImageElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLInputElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLLIElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLNoFramesElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLNoScriptElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLOListElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLObjectElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLOptionElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLRenderingElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLScriptElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLSelectElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLStyleElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLTableCaptionElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLTableCellElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLTableElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLTableRowElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLTableSectionElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLText;
import com.zalnoren.mbs.impl.browser.core.render.HTMLTextAreaElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementWithNative;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mbs.impl.browser.core.utils.ResourceManager;
import com.zalnoren.mbs.impl.handler.base.ParseURL;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import com.zalnoren.mbs.impl.browser.core.js.JSGenericObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * An instance parses one reader; parse nulls tagName at its end, and only insertReader creates it
 * again.
 */
public class HTMLParser implements Parser {

	/**
	 * Taken from the window in the constructor, so that window must hold an HTMLDocumentImpl.
	 */
	private HTMLDocumentImpl document;
	/**
	 * The element most recently created by parseTag or placed by putInLastContainer; addAttribute
	 * writes into it and processTag inspects its type.
	 */
	private ElementImpl lastElement;
	/**
	 * Insertion point: new nodes are appended here. It moves down when a container is placed and
	 * up when an end tag or a raw section closes it.
	 */
	private ElementImpl lastContainer;
	private WindowImpl frameInfo;
	/**
	 * One-character lookahead shared by every parse method; each method returns with ch at the
	 * first character it has not consumed.
	 */
	private int ch;

	/**
	 * Whitespace seen but not yet written; appendSpace or putText turn it into at most one space
	 * before the next text.
	 */
	private boolean spaceToAdd = false;
	/**
	 * When true, the next pending space is swallowed once instead of written; set after block
	 * elements and cleared by ordinary text.
	 */
	private boolean spaceIgnoreNext = false;
	/**
	 * Starts as the window URL and is only used in the error messages printed by parse.
	 */
	public URL lastImportedCSSURL;

	public static final boolean DUMP = Boolean.getBoolean("browser.parser.dump");
	public static final boolean DUMP_EXCEPTION = Boolean.getBoolean("browser.parser.exceptions");
	public static final boolean WRITE_DUMP = Boolean.getBoolean("browser.javascript.htmlwrite.dump");
	
	public static final boolean QUOTES_DEBUG = Boolean.getBoolean("browser.parser.quotes.debug");
	public static final boolean QUOTES_SCRIPT_DEBUG = Boolean.getBoolean("browser.parser.quotesInScript.debug");
	public static final boolean SPACE_DEBUG = Boolean.getBoolean("browser.parser.spaces.debug");
	public static final boolean MISSING_TAGS_DEBUG = Boolean.getBoolean("browser.tags.missing.debug");
	public static final boolean MISSING_ATTRIBUTE_DEBUG = Boolean.getBoolean("browser.parser.attr.missing.debug");
	public static final boolean DOM_TREE_FIX_DEBUG = Boolean.getBoolean("browser.parser.dom.fix.debug");
	public static final boolean DOM_DEBUG = Boolean.getBoolean("browser.parser.dom.debug");
	public static final boolean DOM_TREE_DEBUG = Boolean.getBoolean("browser.parser.dom.tree.debug");
	public static final boolean ISO_DEBUG = Boolean.getBoolean("browser.parser.iso.debug");
	public static final boolean ISO_UNKNOWN_DEBUG = Boolean.getBoolean("browser.parser.iso.unkown");
	public static final boolean SPACE_ANCHOR_FIX = !Boolean.getBoolean("browser.parser.spaces.anchors.nofix");
	public static final boolean ONLY_VALID_ATTRIBUTES_SYSTEM = !Boolean.getBoolean("browser.loose.attributes");
	/**
	 * Per-instance copy of the system setting; while true, addAttribute drops attributes whose
	 * hash maps to no known key.
	 */
	public boolean ONLY_VALID_ATTRIBUTES = ONLY_VALID_ATTRIBUTES_SYSTEM;

	private static final CharBuffer divEndString =
		new CharBuffer(new char[] { '/', 'D', 'I', 'V' });
	private static final CharBuffer commentString =
		new CharBuffer(new char[] { '!', '-', '-' });
	private static final CharBuffer doubleDashString =
		new CharBuffer(new char[] { '-', '-' });

	private static final CharBuffer isoSEMIString =
		new CharBuffer(new char[] { ';' });

	/**
	 * One of TAG_NAME, ATTR_NAME or ATTR_VALUE. convertIntCodetoUnicodeChars also reads it to
	 * choose the buffer that receives expanded characters.
	 */
	private int state;
	/**
	 * Double-quote state, shared by parseTag and parseScript; parseStyle only reads it.
	 */
	private boolean inQuotes;
	
	// single quotes detection
	boolean inSQuotes = false;
	boolean inComment = false;
	boolean inDTD = false; 
	boolean skip = false;
	/**
	 * Set only when a real BODY is placed; parse uses it to report a page that cannot be
	 * displayed.
	 */
	private boolean seenBody = false;
	private boolean flagStyle = false;
	private boolean flagXml = false;
	private boolean flagScript = false;
	private boolean flagPreformated = false;
	private boolean fileListing = false;

	private static final int TAG_NAME = 1;
	private static final int ATTR_NAME = 2;
	private static final int ATTR_VALUE = 3;

	/**
	 * Reused buffer: holds the tag name while a tag is read, and also collects the raw content of
	 * script, style, XML and textarea sections.
	 */
	private CharBuffer tagName;
	private CharBuffer attrName = new CharBuffer();
	private CharBuffer attrValue = new CharBuffer();

	/**
	 * Entity name gathered by substituteIsochars, including its terminator, before do_subst
	 * decodes it.
	 */
	private CharBuffer isoString = new CharBuffer();

	private boolean fromScript = false;
	/**
	 * Volatile so that mustStop, called from another thread, is seen here. It is true until the
	 * constructor clears it, and it is checked at each '>' and at each script end, where an
	 * IOException unwinds the whole parse.
	 */
	private volatile boolean parserMustStop = true;
	/**
	 * Set by processTag when a textarea is placed; parseContent then reads its raw content through
	 * parseTextArea, which clears the field.
	 */
	private HTMLTextAreaElementImpl elementTextArea = null;


	/**
	 * openTables counts tables started and not yet closed. openCells counts cells, and processTag
	 * compares the two to tell whether the innermost table currently has an open cell.
	 */
	private int openCells = 0;
	private int openTables = 0;
	private int openTablesInPre =0;
	private ElementImpl lastCell = null;
	/**
	 * Elements that were placed straight into a table, row or section outside any cell; fixTable
	 * moves them in front of the table.
	 */
	private Vector containersToFix = new Vector(1);


	/**
	 * Character data not yet turned into a text node; putText flushes it before every tag.
	 */
	private CharBuffer text = new CharBuffer();
	private int parseState = -1;
	private URLConnection connection;
	private String encoding;
	private Reader readerToParse;
	/**
	 * Script elements with a for attribute, bound to their target's event after parsing ends.
	 */
	private Vector scriptForElements;
	/**
	 * Read buffer with its position and fill length, used by readCh; insertReader swaps all three
	 * out and back.
	 */
	private char[] buf = new char[8 * 1024];
	private int pos;
	private int len;
	/**
	 * Passed on to the window in setFinisedParsing when parsing ends.
	 */
	private boolean notifyWindow = true;
	boolean isMakeTimeProfiling = Boolean.getBoolean("browser.plugin.siteloader.makeTimeProfiling");

	public void setNotifyWindow(boolean notifyWindow) {
		this.notifyWindow = notifyWindow;
	}
	
	/**
	 * @see Parser#destroyed()
	 */
	public void destroyed() {
		readerToParse = null;
		document = null;
		frameInfo = null;
		lastElement = null;
		lastContainer = null;
		elementTextArea = null;
	}
	
	public void setFileListing(boolean fileListing) {
		this.fileListing = fileListing;
	}

	/**
	 * Clears the shared CharBuffer cache once its count reaches 199 and clears parserMustStop so
	 * that parsing can run. lastContainer may be given so that inserted markup continues inside an
	 * existing element.
	 */
	public HTMLParser(
		WindowImpl frameInfo,
		java.net.URLConnection connection,
		String encoding,
		Reader readerToParse,
		ElementImpl lastContainer,
		boolean fromScript) {
		this.connection = connection;
		this.encoding = encoding;
		if(CharBuffer.count >= 199)
			CharBuffer.clearCache();
		this.fromScript = fromScript;
		parserMustStop = false;
		this.frameInfo = frameInfo;
		this.readerToParse = readerToParse;
		document = (HTMLDocumentImpl) frameInfo.getDocument();
		this.lastContainer = lastContainer;
		lastImportedCSSURL = this.frameInfo.getURL();
	}

	public void setLastContainer(ElementImpl lastContainer) {
		if (DOM_DEBUG || DOM_TREE_FIX_DEBUG) {
			System.out.println("FIX DOM TREE !!! setLastContainer " + lastContainer);
			if(lastContainer == null) Thread.dumpStack();
		}
		// A null is ignored, so the insertion point is never set to null through this method.
		if(lastContainer == null)
			return;
		this.lastContainer = lastContainer;
	}

	public Element getLastContainer() {
		return lastContainer;
	}

	/**
	 * Returns the parse state: -1 before parsing, 0 if the document was only partially
	 * parsed, 1 if it was fully parsed.
	 * @return int
	 */
	public int getParseState() {
		return this.parseState;
	}

	/**
	 * Value returned by readCh when the reader is exhausted; every loop ends on it.
	 */
	static final int charEOF = -1;

	/**
	 * This method should be used to substitute the characters with escapes to normal characters
	 * e.g. &nbsp; will be substituted with a non-breaking space.
	 * @param curString the charBuffer to which the substituted characters are added.
	 * @return true if characters were added to curString
	 */
	private boolean substituteIsochars(CharBuffer curString) throws IOException {
		// Called with ch on the '&'; the first read moves past it. '#', letters and digits build
		// the name until a terminator arrives. It returns true when it has written something to
		// curString and false when nothing was written, for example at end of input. ch is left on
		// the character that ended the name, unless a ';' was consumed.
		isoString.resetStrBuffer();
		while (true) {
			ch = readCh();
			switch (ch) {
				case '#' :
					isoString.addString(ch);
					break;
				case '&' :
				case ' ' :
				case '<' :
				case '\n' :
				case '\t' :
				case '\u003b' : //';'
					{
						// A terminator directly after '&' gives a literal '&', and the terminator
						// stays in ch, so "& x" keeps both the ampersand and the space.
						if (isoString.length() == 0) {
							curString.addString('&');
							return true;
						}
						// The terminator goes into the name so that do_subst can tell whether it
						// was a ';': "&amp;" reaches do_subst as "amp;", while "&amp " reaches it
						// as "amp " and loses the space again there.
						isoString.addString(ch);
						do_subst(isoString, curString);
						return true;
					}
				default :
					if (ch == charEOF) return false;
					// "nbsp" followed directly by a letter or digit is still replaced, without
					// consuming that character: "&nbspx" gives a non-breaking space followed by
					// "x".
					if (isoString.length() == 4
						&& (char) ch != ';'
						&& isoString.equals("nbsp", false)) {
						curString.addString('\u00A0');
						return true;
					}
					// Any other non-alphanumeric character ends the entity without being added to
					// it, so "&amp." decodes "amp" and leaves '.' in ch.
					if (!ParserTools.isLetter((char) ch) && !ParserTools.isDigit((char) ch)) {
						// A non-alphanumeric character ends the name without being stored, so
						// do_subst removes nothing, and the character stays in ch for the caller.
						if (isoString.length() > 0) {
							do_subst(isoString, curString);
							return true;
						}
						return false;
					}
					isoString.addString(ch);
					break;
			}
		}
	}

	/**
	 * Substitutes valid ISO entity with its ISO value.
	 * @param iso the ISO entity which should be substituted.
	 * @param curString buffer to which the new character should be added.
	 */
	private boolean do_subst(CharBuffer iso, CharBuffer curString)
		throws IOException {
		// Decodes a named or numeric entity into curString. Unknown names are copied back
		// literally, and numeric newlines and tabs are turned into layout instead of characters.
		char ch1, ch2;
		ch1 = iso.charAt(0);
		if (ch1 == ' ')
			curString.addString('&');
			
			if(ISO_DEBUG)
				System.out.print("ISO subsitute entity: '"+iso+"'");
		boolean had_semi = false;
		// On a ';' the lookahead still holds that ';', so reading once more consumes it; had_semi
		// remembers it so that an unknown entity can put it back.
		if (iso.endsWith(isoSEMIString)) {
			ch = readCh();
			had_semi = true;
		}
		// Removes the trailing terminator (';', space, '<' and so on) so that only the name is
		// looked up or converted.
		ch1 = iso.charAt(iso.length() - 1);
		if (!ParserTools.isDigit(ch1) && !ParserTools.isLetter(ch1))
			iso.removeLastChars(1);

		// Named lookup through the ISOConstants hash; a result above zero means the name is known.
		ch2 = ISOConstants.getISOChar(ISOConstants.isoHash(iso));
		boolean foundISO = true;
		// '#x' is read as hex from index 2, and '#' alone as decimal from index 1. The code then
		// passes through convertIntCodetoUnicodeChars, so "&#150;" yields '-' in the same way as a
		// raw code 150 does.
		if (iso.length() >= 2 && iso.charAt(0) == '#') {
			if(iso.charAt(1) == 'x'){
				ch1 = convertIntCodetoUnicodeChars(ParserTools.hexStrToInt(iso, 2));
			} else {
				ch1 = convertIntCodetoUnicodeChars(ParserTools.decStrToInt(iso, 1));
			}

			// Numeric line breaks and tabs are not added as characters: inside PRE they become a
			// BR or four spaces, and elsewhere a pending space. foundISO is set to false to keep
			// them from being appended as well.
			switch(ch1){
			case '\n':
			case '\r': {
				if(flagPreformated){
				newLineInPre();
				} else {
				spaceToAdd = true;
				}
				foundISO = false;
				break;
				}
			case '\t': {
				if(flagPreformated) {
					text.addString("    ");
				} else {
					spaceToAdd = true;
				}
				foundISO = false;
				break;
			}
		 	}
			
		} else if (ch2 > 0) {
			ch1 = ch2;
		} else {
			// Unknown names are written back unchanged: "&foo;" gives '&', then "foo", then ';'
			// because had_semi is set.
			foundISO = false;
			if (ISO_DEBUG || ISO_UNKNOWN_DEBUG)
				System.out.println(" not valid ISO entity:  '"+iso+"'" );
			curString.addString('&');
			curString.addString(iso);
			if (had_semi)
				curString.addString(';');
		}
		if(foundISO){
			if(ISO_DEBUG)
				System.out.println(" with: '"+ch1+"'" );
			curString.addString(ch1);
		}
		// A decoded entity counts as text, so a space that is pending afterwards is written rather
		// than swallowed.
		spaceIgnoreNext = false;
		return foundISO;
	}

	/**
	 * Returns true if a space must not be added: there is no pending text and the current
	 * container is the body or a block element without any children yet.
	 * @return boolean
	 */
	private boolean denySpaceToAdd() {
		// Leading whitespace is dropped while nothing is buffered and the current body or block
		// container has no children yet. For containers other than BODY, lastContainer must be an
		// HTMLRenderingElementImpl.
		return text.isEmpty()
			&& !((NodeImpl) lastContainer).hasChildNodes()
			&& (lastContainer instanceof HTMLBodyElementImpl || ((HTMLRenderingElementImpl) lastContainer).isDisplayBlock());
	}

	/**
	 * Skip all the white space characters until the next character is not white.
	 */
	private boolean skipSpace() throws IOException {
		// Consumes spaces, tabs, LF, CR and CRLF starting at ch, leaves ch on the first other
		// character, and reports whether anything was skipped.
		boolean skipSpace = false;
		while (true) {
			switch (ch) {
				case ' ' :
				case '\t' :
					ch = readCh();
					skipSpace = true;
					break;
				case '\r' :
					ch = readCh();
					if (ch == '\n') // support DOS end line.
					ch = readCh();
					skipSpace = true;
					break;
				case '\n' :
					ch = readCh();
					skipSpace = true;
					break;
				default :
					return skipSpace;
			}
		}
	}

	/**
	 * A null insertion point means the end tag has nothing to close, and it is ignored.
	 */
	public void closeContainer(int closeTagID, CharBuffer closeTag) {
		if ( lastContainer == null ){
			if (DOM_TREE_FIX_DEBUG)
			System.out.println("TAG " + closeTag +" without opening tag!! Last Parsed Element: "+lastElement );
			if (DOM_TREE_FIX_DEBUG)
				Thread.dumpStack();
			return;
		}
		
		// When the current container matches, the insertion point moves to its parent, except for
		// the two IDs tested next, whose containers are left open. Any other end tag goes through
		// fixClosingTags.
		if (((HTMLContainer) lastContainer).equalsEndTag(closeTagID)) {
			// frameset tags stay open
			if(closeTagID==5623035 || closeTagID==6043707)
			{
				return;
			} else {
			
			lastContainer = (HTMLElementImpl) (((NodeImpl) lastContainer)
				.getParentNode());
			}
		} else {
			fixClosingTags(closeTagID, closeTag);
		}
	}

	/**
	 * Walks up from lastContainer and closes containers until one matching the end tag is closed.
	 * It stops at BODY, HEAD, HTML, TABLE or a row when the tag may not close them, and in that
	 * case restores the insertion point and returns false. Inline containers that were closed on
	 * the way are opened again empty inside the new insertion point.
	 */
	private boolean fixClosingTags(int closeTagID, CharBuffer closeTag) {
		if (DOM_TREE_FIX_DEBUG) {
			System
				.out
				.println(
					"TAGS NOT MATCH - close: "
						+ closeTag
						+ ", open: "
						+ lastContainer.getTagName()
						+ ", container: "
						+ lastContainer
						+ ", parent: "
						+ ((NodeImpl) lastContainer).getParentNode());
		}
		// Saved so that a rejected end tag can put the insertion point back exactly where it was.
		ElementImpl stayOpenContainer = lastContainer;
		ElementImpl newContainer = (HTMLElementImpl) lastContainer;
		boolean fee = false;
		while (true) {

			if (DOM_TREE_FIX_DEBUG && !((HTMLContainer) lastContainer).equalsEndTag(closeTagID)) {
				System.out.println(
					" ? "
						+ closeTag
						+ ", close: "
						+ lastContainer.getTagName()
						+ ", container = "
						+ lastContainer 
						+ " parent = ");
			}
			 // The fee flag marks an end tag that may not close the element reached. Only the ID
			 // 4984257 may close the body, and tables and rows accept only the IDs listed with
			 // them.
			 if (lastContainer == document.getBody() && !(closeTagID==4984257)) {
				fee = true;
				// don't close body
				if (DOM_TREE_FIX_DEBUG) {
					System.out.println(" dont close BODY with tag " + closeTag);
				}
				break;
			} else if (lastContainer instanceof HTMLHeadElementImpl && !(closeTagID==5345531)) {
				fee = true;
				if (DOM_TREE_FIX_DEBUG) {
					System.out.println(" dont close HEAD with tag that is not </HEAD> " + closeTag);
				}
				break;
			} else if (lastContainer instanceof HTMLHtmlElementImpl) {
				fee = true;
				// don't close html
				if (DOM_TREE_FIX_DEBUG) {
					System.out.println(" dont close HTML");
				}
				break;
			} else if (lastContainer instanceof HTMLTableElementImpl && !(closeTagID==6423163)) {
				fee = true;
				if (DOM_TREE_FIX_DEBUG) {
					System.out.println(" dont close table with tag that is not </TABLE>, tagID=" + closeTag);
				}
				break;
			} else if (lastContainer instanceof HTMLTableRowElementImpl && !(closeTagID==6423163 || closeTagID==3720827)) {
				fee = true;
				if (DOM_TREE_FIX_DEBUG) {
					System.out.println(" dont close TR with tag that is not <TR> or </TABLE>, tagID=" + closeTag);
				}
				break;
			}
			// newContainer is the element just closed, and lastContainer becomes its parent. The
			// loop ends once the closed element matches the end tag.
			newContainer = (HTMLElementImpl) lastContainer;
			lastContainer = (HTMLElementImpl) (((NodeImpl) lastContainer).getParentNode());
			if(lastContainer == null)
			 System.out.println( "??? changeContainer null at tag "+closeTag +" from "+newContainer );
			if (((HTMLContainer) newContainer).equalsEndTag(closeTagID)) {
				break;
			}
		}

		if (!fee) {

			if (DOM_TREE_FIX_DEBUG) {
				System
					.out
					.println(
						"FIXED for: "
							+ closeTag
							+ " with "
							+ newContainer.getTagName()
							+ ", stay open: "
							+ lastContainer);
				System.out.println(" Closed containers: ");
				Node element = stayOpenContainer;
				while (element != null && element != newContainer) {
					System.out.println("  " + element);
					element = element.getParentNode();
				}
			}
		
			// Closing a table part, HTML or BODY does not reopen the inline elements closed with
			// it.
			if ((newContainer instanceof HTMLTableElementImpl)
				|| (newContainer instanceof HTMLTableRowElementImpl)
				|| (newContainer instanceof HTMLTableCellElementImpl)
				|| (newContainer instanceof HTMLTableSectionElementImpl)
				|| (newContainer instanceof HTMLHtmlElementImpl)
				|| (newContainer instanceof HTMLBodyElementImpl)) {
				return !fee;
			}
			// reopen the inline containers that were closed implicitly
			Vector v = new Vector();
			Node element = stayOpenContainer;
			while (element != null && element != newContainer) {
				if (!(element instanceof HTMLLIElementImpl)
					&& !(element instanceof HTMLOListElementImpl)
					&& !(element instanceof HTMLOptionElementImpl)
					) {
					v.addElement(element);
				}
					
				if (element.getParentNode() == newContainer) {
					break;
				}
				element = element.getParentNode();
			}
			
			// Iterating from the end rebuilds the outermost copy first. "<b><i>x</b>y" ends as
			// b(i(x)) followed by a new i(y).
			for (int i = v.size() - 1; i >= 0; i--) {

				Object o = v.elementAt(i);
				if (o instanceof HTMLElementImpl) {
					String elementName = ((HTMLElementImpl) o).getTagName();

					if (DOM_TREE_FIX_DEBUG) {
						System.out.println("Duplicate: " + elementName);
					}
					// Each copy that is a container becomes the new lastContainer, so the
					// following copy nests inside it.
					putInLastContainer(document.createElement(elementName), false);
				}
			}
		} else {

			if (DOM_TREE_FIX_DEBUG) {
				if (closeTagID != 5623035 && closeTagID != 6043707) {
					System
						.out
						.println(
							"WRONG closing tag : "
								+ closeTag
								+ " stay open :"
								+ stayOpenContainer
								+ ", canceled at :"
								+ lastContainer);
				}
			}
			// A rejected end tag leaves the tree and the insertion point unchanged.
			lastContainer = stayOpenContainer;

		}
		return !fee;
	}

	private void closeAllOpenContainers() {
		if (DOM_TREE_FIX_DEBUG && lastContainer != null && !(lastContainer instanceof HTMLBodyElementImpl)) {
			System.out.println("parser ends, but container is " + lastContainer);
		}
		// Climbs from the insertion point to BODY at the end of parsing; it stops early when a
		// parent is not an HTMLElementImpl.
		while (lastContainer != null && !(lastContainer instanceof HTMLBodyElementImpl)) {
			if (DOM_TREE_FIX_DEBUG) {
				System.out.println("generate closing tag for " + lastContainer.getTagName());
			}
			document.createElement("/".concat(lastContainer.getTagName()));
			Node parent = ((NodeImpl) lastContainer).getParentNode();
			if (parent instanceof HTMLElementImpl) {
				lastContainer = (HTMLElementImpl) parent;
			} else {
				break;
			}
		}
	}
	
	private void closedCell(){
		if(openCells > 0){
			// Sets openCells to one less than openTables. Every enclosing table is assumed to be
			// inside an open cell, so with 2 tables and 2 cells open, closing a cell leaves 1.
			openCells = openTables-1;
			lastCell = null;
		}
	}
	
	private void tableOpened(){
		openTables++;
		// A table started inside PRE suspends preformatted mode; openTablesInPre counts such
		// tables so that closedTable can turn PRE mode back on when the last of them closes.
		if(flagPreformated) {
			openTablesInPre++;
			flagPreformated = false;
		}
	}
	private void closedTable(){
		closedCell();
		openTables--;
		// Only when the count returns to zero is PRE mode restored, so nested tables inside PRE
		// stay unformatted until the outermost one closes.
		if(openTablesInPre > 0){
			openTablesInPre--;
			if(openTablesInPre == 0) { 
				flagPreformated = true;
			}
		}
	}
	
	private void fixTable(){
		if (DOM_TREE_FIX_DEBUG)
			System.out.println("must fix table when "+ lastElement);
		Node lastT = lastContainer;
		// Looks for the nearest enclosing table above the insertion point; the queued elements are
		// reinserted just in front of it.
		while(lastT != null && !(lastT instanceof HTMLTableElementImpl)){
			lastT = lastT.getParentNode();
		}
		Node tableParent = null;
		if(lastT != null) {
			tableParent = lastT.getParentNode();
		}
		// Without a table or a parent for it there is nowhere to move the elements, so the queue
		// is discarded.
		if(tableParent == null) {
			if (DOM_TREE_FIX_DEBUG)
				System.out.println("??? cannot fix table "+ lastT+" for "+containersToFix );
			containersToFix.removeAllElements();
			return;
		}
		int size = containersToFix.size();
		for(int i=0; i < size; i++){
			Node errorContainer = (Node)containersToFix.elementAt(i);
			if (DOM_TREE_FIX_DEBUG)
				System.out.println("FIX DOM TREE !!! extract from table "+errorContainer);
			Node parent = errorContainer.getParentNode();
			// Each moved element goes before the table, and the insertion point returns to the
			// table part it was removed from.
			if(parent != null) {
				parent.removeChild(errorContainer);
				tableParent.insertBefore(errorContainer, lastT);
				setLastContainer((ElementImpl)parent);
			}
		}
		containersToFix.removeAllElements();
	}

	/**
	 * Handles a completely read tag.
	 * @param selfClosingTag
	 */
	private void processTag(boolean selfClosingTag) {
		// Runs on the '>' of a normal tag. For an end tag it updates the cell and table counters
		// and closes containers. For a start tag, where parseTag has already created lastElement,
		// it adjusts table nesting and spacing, places the element and then sets the raw-content
		// flags from the tag ID.
		int tagID = ParserConstants.tagHash(tagName);
		
		if (DOM_DEBUG){
			System.out.println("tag "+tagName+" tagID= "+tagID);
		}
		if (tagName.isEndTag()) {
			try {
				// Outside NOSCRIPT, ID 3247739 ends a cell for the counters, and a table end tag
				// ends a table only while one is open.
				if(tagID == 3247739 
						&& ! (lastContainer instanceof HTMLNoScriptElementImpl)
													) {
					closedCell();
				} else if (tagID == 6423163 // </TABLE>
						&& ! (lastContainer instanceof HTMLNoScriptElementImpl)
														&& openTables > 0){
					closedTable();
				}
				// ID 7901275 is closed with ID 4890747 and the name in divEndString, not with its
				// own ID.
				if(tagID == 7901275) {
					closeContainer(4890747, divEndString);
				} else {
				closeContainer(tagID, tagName);
				}
			} catch (Exception e) {
				System.out.println("exception in tag " +tagName);
				e.printStackTrace();
			}
			
		} else {
			// A new table while a table is open and no cell of it is open (openCells < openTables)
			// cannot nest there. The enclosing table is closed, its structure rebuilt, and the new
			// table is inserted as its sibling.
			if (lastElement instanceof HTMLTableElementImpl
			 && !(lastContainer instanceof HTMLNoScriptElementImpl)){
				// check whether table is already opened	
				if(openTables>0
				  && openCells < openTables
				) {
				if (DOM_TREE_FIX_DEBUG)
					System.out.println("nested TABLE not in CELL closes the parent table");
				Node lt = lastContainer;
				while(lt != null && !(lt instanceof HTMLTableElementImpl)){
					lt = lt.getParentNode();
				}
				if(lt instanceof HTMLTableElementImpl){
					closedTable();
					((HTMLTableElementImpl)lt).fixTableStructure();
					setLastContainer((ElementImpl)lt.getParentNode());
				}
				}
				
			// Counted only after any enclosing table has been closed, so openTables matches the
			// tables still open.
			tableOpened();
			} else if (lastElement instanceof HTMLTableCellElementImpl
			&& !(lastContainer instanceof HTMLNoScriptElementImpl)){
			// A cell with no open table is dropped completely: the return comes before it is
			// placed.
			if (openTables==0)
				{if (DOM_TREE_FIX_DEBUG)
					System.out.println("Ignore TD without table ");
					return;
				}
				openCells++;
				lastCell = lastElement;
			} else 
			if (lastElement instanceof HTMLTableRowElementImpl
			&& !(lastContainer instanceof HTMLNoScriptElementImpl)){
			if (openTables==0)
				{if (DOM_TREE_FIX_DEBUG)
					System.out.println("Ignore TR without table ");
					return;
				}
			// A row arriving while the innermost table has an open cell (openCells == openTables)
			// does not go inside the cell. If that cell's row sits in a section, the cell is
			// closed and the new row is added to the section.
			if(openCells > 0
			&& openCells == openTables
			&& lastCell != null){
				if (DOM_TREE_FIX_DEBUG)
				System.out.println("TR in TD ");
				Node lt = ((NodeImpl)lastCell).getParentNode();
				if(lt instanceof HTMLTableRowElementImpl){
					Node ltpar = lt.getParentNode();
					if(ltpar instanceof HTMLTableSectionElementImpl){
						if (DOM_TREE_FIX_DEBUG)
						System.out.println("add ROW in SECTION not in TD, openCellsCount "+openCells);
						closedCell();
						setLastContainer((ElementImpl)ltpar);
					}
				}
			}
			} else 
			if (lastElement instanceof HTMLTableSectionElementImpl 
			&& !(lastContainer instanceof HTMLNoScriptElementImpl)){
			// Like cells and rows, a section without an open table is dropped.
			if (openTables==0) {
				if (DOM_TREE_FIX_DEBUG)
				System.out.println("Ignore TableSection without table ");
				return;
				}
			// A section arriving inside an open cell is moved up: the cell is closed and the
			// section goes straight into the enclosing table.
			if(openCells > 0
			&& openCells == openTables){
				if (DOM_TREE_FIX_DEBUG)
				System.out.println("TBODY in TD ");
				Node lt = lastContainer;
				while(lt != null && !(lt instanceof HTMLTableElementImpl)){
					lt = lt.getParentNode();
				}
				if(lt instanceof HTMLTableElementImpl){
					closedCell();
					// set container to table
					setLastContainer((ElementImpl)lt);
				}
			}
			} else 
		if (openTables > 0 
			&& openCells < openTables 
			&& lastElement != null
			&& !(lastElement instanceof HTMLTableCaptionElementImpl) 
			 && (lastContainer instanceof HTMLTableElementImpl
			 || lastContainer instanceof HTMLTableRowElementImpl
			 || lastContainer instanceof HTMLTableSectionElementImpl)
			 ) {
			if (DOM_TREE_FIX_DEBUG) {
				System.out.println("illegal element in table - \n element: "+lastElement+"\n container: "+lastContainer);
			}
			containersToFix.addElement(lastElement);
		}			
				if(lastElement != null){
					// The queued elements are moved while lastContainer still points into the
					// table, just before the next table part is placed.
					if((lastElement instanceof HTMLTableElementImpl 
							|| lastElement instanceof HTMLTableRowElementImpl 
							|| lastElement instanceof HTMLTableSectionElementImpl 
							|| lastElement instanceof HTMLTableCellElementImpl) && !containersToFix.isEmpty()){
						fixTable();
					}
					
			// spaces around the element
			if(lastElement instanceof HTMLContainer 
					&& !(lastElement instanceof HTMLElementWithNative)){
	// A pending space before an anchor is written as its own text node when the container already
	// has children, so that the link does not join the word before it.
	if(SPACE_ANCHOR_FIX
			&& spaceToAdd
			&& spaceIgnoreNext == false
			&& lastElement instanceof HTMLAnchorElementImpl 
			&& ((NodeImpl)this.lastContainer).getFirstChild() != null
	){
		if(SPACE_DEBUG)
		System.out.println("?? space to add before anchor "+lastElement);
		appendSpace();
		putText();
		spaceIgnoreNext = true;
	} 
	// Block containers absorb the surrounding whitespace: the pending space is dropped and the
	// first space after them is swallowed.
	if (lastElement instanceof HTMLContainer && ((HTMLRenderingElement)lastElement).isDisplayBlock()) {
		if(SPACE_DEBUG)
		System.out.println("?? remove space after element "+lastElement);
		spaceToAdd = false;
		spaceIgnoreNext = true;
    }
			} else {
			// Form controls and images keep a pending space before them. The exceptions are the
			// start of an empty block container and an image directly inside an anchor.
			if(lastElement instanceof HTMLInputElementImpl
					|| lastElement instanceof HTMLSelectElementImpl
					|| lastElement instanceof HTMLImageElementImpl
					|| lastElement instanceof HTMLTextAreaElementImpl
					|| lastElement instanceof HTMLButtonElementImpl){
					if(spaceToAdd
					&& !(lastElement instanceof HTMLImageElementImpl
					&&  this.lastContainer instanceof HTMLAnchorElementImpl	
					)
					){
					if( ! ((NodeImpl) lastContainer).hasChildNodes()
							&& (lastContainer instanceof HTMLBodyElementImpl || ((HTMLRenderingElementImpl) lastContainer).isDisplayBlock())
					) {
						if(SPACE_DEBUG)
						System.out.println("\n do not add space in block container without children "+lastContainer);
					} else {
					appendSpace();
					putText();
					if(SPACE_DEBUG)
					System.out.println("add space before element "+lastElement);
					}
				} else {
					if(SPACE_DEBUG)
						System.out.println("do not add space before "+lastElement);
				}
					spaceIgnoreNext = false;
				} else {
		// Other elements without children swallow the next space.
		spaceIgnoreNext = true;
		if(SPACE_DEBUG)
			System.out.println("%% remove space after element "+lastElement);
				}
			// Whichever path ran, the pending space has been used or dropped, so none carries past
			// the element.
			spaceToAdd = false;
	}
				
					// If the element did not end up in the tree, or the insertion point is missing
					// or detached, the method ends here and none of the raw-content flags below
					// are set.
					putInLastContainer(lastElement, selfClosingTag);
					if(((NodeImpl) lastElement).getParentNode() == null || lastContainer == null|| ((NodeImpl) lastContainer).getParentNode()==null)
						return;
				}
		}
			
		// From here on, parseContent reads the raw content of the textarea before anything else.
		if (lastElement instanceof HTMLTextAreaElementImpl)
			elementTextArea = (HTMLTextAreaElementImpl) lastElement;

		// These flags make parseContent hand over to parseStyle, parseXML or parseScript, and
		// control how parseContent treats whitespace in PRE.
		switch (tagID) {
			case 3281455 : // PRE
				flagPreformated = true;
				break;
			case 4343291 : // end of PRE
				flagPreformated = false;
				break;
			case 5399154 : // STYLE
				flagStyle = true;
				break;
			case 6442587 : // end of STYLE
				flagStyle = false;
				break;
			case 6931538 : // SCRIPT
				flagScript = true;				
				break;			
			case 7965275 : // end of SCRIPT
				flagScript = false;
				break;
			case 3517847 : // XML
				flagXml = true;
				break;		
			case 4567803 : // end of XML
				flagXml = false;
				break;		
		}
	}

	private void parseScript() throws IOException {
		boolean isJS = true;
		// A non-empty language attribute that names none of the three JavaScript variants turns
		// off quote and comment tracking, and the collected text is thrown away when the script
		// tag closes.
		String scriptLang = lastElement.getAttributeByID(4863168); // language attribute
		if (scriptLang.length() > 0) {
			String lang = scriptLang.toLowerCase();
			if (lang.indexOf("javascript") == -1
				&& lang.indexOf("jscript") == -1
				&& lang.indexOf("jsscript") == -1) {
				isJS = false;
				if (JSGenericObject.DEBUG)
					System.out.println(
						"ignoring script which is not JavaScript, language = " + scriptLang);
			}
		}
		// tagName now collects the script body; parsing continues until checkClosingTag returns 2
		// or the input ends.
		state = TAG_NAME;
		tagName.resetStrBuffer();
		boolean escape = false;
		boolean multiLineComment = false;
		do {

			if (isJS) {
				// A backslash followed by another backslash or by a double quote sets escape, so
				// that this quote does not switch inQuotes. The backslash is stored here and the
				// next character further down.
				if (ch == '\\') {
					if (!escape) {
						ch = readCh();
						if (ch  == '\\' || ch == '\"'){
							escape = true;
						}
						tagName.addString('\\');
					} else
						escape = false;
				} else if (ch == '\"') {
					if (!escape) {
						inQuotes = !inQuotes;
						if (QUOTES_SCRIPT_DEBUG)
							System.out.println("\n" + "quotes changed to " + inQuotes);
					} else {
						escape = false;
					}
				} else if (escape) {
					escape = false;
				}
				if (multiLineComment) {
					if (ch != '*') {
						if (ch != '<')
							tagName.addString(ch);
						int ret = checkClosingTag(isJS, false);
						if (ret == 1)
							continue;
						if (ret == 2)
							return;
						ch = readCh();
						continue;
					}
					ch = readCh();
					if (ch != '/') {
						tagName.addString('*');
						continue;
					}
					multiLineComment = false;
					tagName.addString('*');
				} else if (ch == '/' && !inQuotes) {
					ch = readCh();
					if (ch == '*') {
						multiLineComment = true;
					}
					tagName.addString('/');
				}
			} //end JS	

			// Return 1 means a '<' and any partly matched tag text were stored and ch already
			// holds the next character, so the loop continues without reading. Return 2 means the
			// script has ended.
			int ret = checkClosingTag(isJS, false);
			if (ret == 1)
				continue;
			if (ret == 2)
				return;

			// An opening double quote is stored and the next character checked again for the end
			// tag. Inside a string, a doubled quote closes it: both quotes are kept unless a
			// letter or digit follows, in which case neither is.
			if (!escape) {
				if (!inQuotes) {
					if (ch == '\"') {
						ch = readCh();
						tagName.addString('\"');
						if (checkClosingTag(isJS, false) == 2)
							return;
						if (ch == '\"') {
							if (QUOTES_SCRIPT_DEBUG)
								System.out.println("\ntwo closing quotes, but dont skip one!!!???");
						}
					}
				} else {
					if (ch == '\"') {
						//watch closing backslash
						ch = readCh();
						if (ch != '\"') {
							tagName.addString('\"');
							if (ch  == '\\'){
							escape = !escape;
							}
						} else {
							ch = readCh();
							if (QUOTES_SCRIPT_DEBUG) {
								System.out.println(
									"\ntwo opening quotes before '"
										+ (char) ch
										+ "' ="
										+ ch
										+ " flag="
										+ inQuotes);
								System.out.println("closed quotes ");
							}
							inQuotes = false;
							if (ParserTools.isLetter((char) ch) || ParserTools.isDigit((char) ch)) {
								if (QUOTES_SCRIPT_DEBUG)
									System.out.println(
										"ignoring quote string before letter or gidit '"
											+ (char) ch
											+ "'?????");
							} else {
								if (QUOTES_SCRIPT_DEBUG)
									System.out.println("addin quote string ");
								tagName.addString('\"');
								tagName.addString('\"');
							}
						}
					}
				}
			}
			// Common path: store the current character and move the lookahead forward.
			tagName.addString(ch);
			ch = readCh();

		} while (ch != charEOF);
	}

	/**
	 * Checks whether the current character starts the closing script tag and, if so,
	 * runs the collected script.
	 * @param isJS
	 * @param skipQuotes
	 * @return 0 if no '<' was found, 1 if it is not the closing script tag,
	 * 2 if the closing script tag was detected
	 */
	private int checkClosingTag(boolean isJS, boolean skipQuotes) throws IOException {
		// Matches "</script>" without regard to case, one character at a time. On a mismatch it
		// stores the part already matched, with the letters in upper case ("</scx" stores "</SC"),
		// leaves ch on the mismatching character and returns 1.
		if (ch  == '<') {
			ch = readCh();
			if (ch  == '/') {
				ch = readCh();
				if (ch  == 's' || ch == 'S') {
					ch = readCh();
					if (ch  == 'c' || ch == 'C') {
						ch = readCh();
						if (ch  == 'r' || ch == 'R') {
							ch = readCh();
							if (ch  == 'i' || ch == 'I') {
								ch = readCh();
								if (ch  == 'p' || ch == 'P') {
									ch = readCh();
									if (ch  == 't' || ch == 'T') {
										ch = readCh();
										if (ch  == '>') {
											ch = readCh();
											// The script has ended. Every branch below moves the
											// insertion point back to the script's parent before
											// returning 2.
											flagScript = false;
											// Non-JavaScript content is never run.
											if (!isJS) {
												lastContainer =
													(HTMLElementImpl) (((NodeImpl) lastContainer)
														.getParentNode());
												return 2;
											}
											// A stop request raises an IOException here, before
											// any script runs, and parse catches it.
											if (parserMustStop)
												throw new IOException();

											// Scripts run only when the element is a script
											// element and JavaScript is enabled for this view.
											if (lastElement instanceof HTMLScriptElementImpl
												&& AdvancedPanel.isJavaScriptEnabled(this.frameInfo.getViewContext())) {
												String url =
													((HTMLScriptElementImpl) lastElement).getSrc();
												// An empty src means the inline text is run instead.
												if (!url.equals("")) {
													Reader r = null;
													try {
														// if src <> ""
														String href = document.getBaseHref();
														// A base href is applied first, and the result is
														// then resolved against the window's parsed URL.
														if(href != null){
															url = BrowserUtils.combineURLtoString(href, url);
														}
														URL curURL =
															ParseURL.makeURL(
																frameInfo.getParsedURL(),
																url);
														URLConnection curConn =
															frameInfo.openConnection(curURL);
														WindowImpl.connect(curConn,null);
														// An HTTP reply other than 200 skips the script.
														// Leaving it unrun is also the outcome of a failed
														// reader or a malformed URL.
														if (curConn instanceof HttpURLConnection
															&& ((HttpURLConnection) curConn)
																.getResponseCode()
																!= HttpURLConnection.HTTP_OK) {	
															lastContainer =	(HTMLElementImpl) (((NodeImpl) lastContainer).getParentNode());
															return 2;
														}
														try{
															curConn.getInputStream();
															r = frameInfo.getReader(curConn, encoding);
														}catch(Exception e){
															if (DUMP_EXCEPTION) {															
																System.out.println("ERROR with external JavaScript "+curURL);
																e.printStackTrace();
															}
															lastContainer =	(HTMLElementImpl) (((NodeImpl) lastContainer).getParentNode());
															return 2;
														}
													} catch (java.net.MalformedURLException e) {
														if (DUMP_EXCEPTION) {
															System.out.println(
																((HTMLScriptElementImpl) lastElement)
																	.getSrc());
															System.out.println( "combined at "+ frameInfo.getURL() );
															e.printStackTrace();
															}
														lastContainer =
														(HTMLElementImpl) (((NodeImpl) lastContainer)
															.getParentNode());
														return 2;
													}
													// The insertion point is restored before the
													// external script runs, so the script runs with the
													// insertion point on the script's parent.
													lastContainer =
														(HTMLElementImpl) (((NodeImpl) lastContainer)
															.getParentNode());
													frameInfo.runScript(r, null);

												} else if (tagName.length() > 0) {													
													// A non-empty for attribute defers the text: it is
													// stored on the element and bound to an event at the
													// end of parse.
													HTMLScriptElementImpl es =
														(HTMLScriptElementImpl) lastElement;
													String scriptText = tagName.toString();
													if (!es.getHtmlFor().equals("")) {
														if (scriptForElements == null) {
															scriptForElements = new Vector(5);
														}
														es.setText(scriptText);
														scriptForElements.addElement(lastElement);
														lastContainer =
															(HTMLElementImpl) (((NodeImpl) lastContainer)
																.getParentNode());

													} else {

														// The shared buffer is emptied before the script
														// runs, since it is reused once normal parsing
														// continues.
														tagName.resetStrBuffer();
														// Only the first "-->" is removed: "<!--\nx=1;\n-->"
														// becomes "<!--\nx=1;\n" before it runs.
														int idx = scriptText.indexOf("-->");
														if (idx != -1) {
															scriptText =
																scriptText.substring(0, idx).concat(
																	scriptText.substring(
																		idx + 3));
														}
														lastContainer =
															(HTMLElementImpl) (((NodeImpl) lastContainer)
																.getParentNode());
														frameInfo.runScript(scriptText, null);
													}
												} else {
													lastContainer =
														(HTMLElementImpl) (((NodeImpl) lastContainer)
															.getParentNode());
												}
											} else {
												lastContainer =
													(HTMLElementImpl) (((NodeImpl) lastContainer)
														.getParentNode());
											}
											return 2;
										}
										// The whole name matched but '>' did not follow; the text
										// is kept literally and ch holds the character that broke
										// the match.
										tagName.addString("</SCRIPT");
									} else
										tagName.addString("</SCRIPT".substring(0,7));
								} else
									tagName.addString("</SCRIPT".substring(0,6));
							} else
								tagName.addString("</SCRIPT".substring(0,5));
						} else
							tagName.addString("</SCRIPT".substring(0,4));
					} else
						tagName.addString("</SCRIPT".substring(0,3));
				} else
					tagName.addString("</SCRIPT".substring(0,2));
			} else
				tagName.addString('<');
			return 1;
		}
		return 0;
	}

	/**
	 * Reads textarea content as raw text into tagName, which parseTag has just emptied, until
	 * "</textarea>". Tags inside are not parsed, but entities are decoded.
	 */
	private void parseTextArea() throws IOException {
		// A line break directly after the start tag (CR, LF or CRLF) is not part of the value.
		if (ch  == '\r') {
			ch = readCh();
		}
		if (ch  == '\n') {
			ch = readCh();
		}
		do {
			if (ch  == '<') {
				ch = readCh();
				if (ch  == '/') {
					ch = readCh();
					if (ch  == 't' || ch == 'T') {
						ch = readCh();
						if (ch  == 'e' || ch == 'E') {
							ch = readCh();
							if (ch  == 'x' || ch == 'X') {
								ch = readCh();
								if (ch  == 't' || ch == 'T') {
									ch = readCh();
									if (ch  == 'a' || ch == 'A') {
										ch = readCh();
										if (ch  == 'r' || ch == 'R') {
											ch = readCh();
											if (ch  == 'e' || ch == 'E') {
												ch = readCh();
												if (ch  == 'a' || ch == 'A') {
													ch = readCh();
													if (ch  == '>') {
														ch = readCh();

														// The collected text becomes the default value.
														// Clearing elementTextArea stops parseContent from
														// calling this method again.
														elementTextArea.setDefaultValue(
															tagName.toString());
														elementTextArea = null;
														return;
													}
													// As with scripts, a partly matched end tag is
													// stored with upper-case letters and ch holds the
													// character that broke the match.
													tagName.addString("</TEXTAREA");
												} else
													tagName.addString("</TEXTARE");
											} else
												tagName.addString("</TEXTARE".substring(0,8));
										} else
											tagName.addString("</TEXTARE".substring(0,7));
									} else
										tagName.addString("</TEXTARE".substring(0,6));
								} else
									tagName.addString("</TEXTARE".substring(0,5));
							} else
								tagName.addString("</TEXTARE".substring(0,4));
						} else
							tagName.addString("</TEXTARE".substring(0,3));
					} else
						tagName.addString("</TEXTARE".substring(0,2));
				} else {
					tagName.addString('<');
				}
			} else {
				// When substituteIsochars returns true, ch is already on the next character, so
				// reading is skipped. On false the character in ch is consumed without being
				// stored.
				if(ch == '&'){
					if(substituteIsochars(tagName)) continue;
				} else {
				tagName.addString(ch);
				}
				ch = readCh();
			}
		} while (ch != charEOF);

	}

	/**
	 * Collects STYLE content until "</style>" and then parses it as CSS into the element's style
	 * sheet.
	 */
	private void parseStyle() throws IOException {
		state = TAG_NAME;
		do {
			if (ch == '<') {
				ch = readCh();
				if (ch == '/') {
					ch = readCh();
					if (ch == 's' || ch == 'S') {
						ch = readCh();
						if (ch == 't' || ch == 'T') {
							ch = readCh();
							if (ch == 'y' || ch == 'Y') {
								ch = readCh();
								if (ch == 'l' || ch == 'L') {
									ch = readCh();
									if (ch  == 'e' || ch == 'E') {
										ch = readCh();
										if (ch == '>') {
											ch = readCh();
											// An unsupported media value discards the collected
											// rules. Parse errors are printed and not passed on,
											// so the HTML parse continues.
											flagStyle = false;
											try {
												if (!BrowserUtils.isMediaSupported(((HTMLStyleElementImpl)lastElement).getMedia())){
													return;
												}
												// The content was stored lower case, which is why
												// the CDATA check compares with a lower-case prefix.
												cdataTagCkeck( this.tagName );
												StringReader reader = new StringReader(tagName.toString());
												//CSSParser
												Lexer cssLexer = new Lexer(reader);
												try {
													CSSParser cssParser =
														new CSSParser(
															cssLexer,
															((HTMLStyleElementImpl) lastElement).getSheet(),
															document);
													cssParser.parse();
												} catch (Exception e) {
													e.printStackTrace();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
											return;
										}
										tagName.addString("</STYLE");
									} else
										tagName.addString("</STYL");
								} else
									tagName.addString("</STYL".substring(0,5));
							} else
								tagName.addString("</STYL".substring(0,4));
						} else
							tagName.addString("</STYL".substring(0,3));
					} else
						tagName.addString("</STYL".substring(0,2));
				} else
					tagName.addString('<');
			} else {
			// inQuotes is not changed while style content is read; it keeps the value the last tag
			// left, and only when it is false is text lowered.
			if (!inQuotes) {
				tagName.addString(toLowerCase(ch));
			} else {
				tagName.addString(ch);
			}
				ch = readCh();
			}
		} while (ch != charEOF);
	}
	
	/**
	 * Only ASCII letters are changed; Lower_Upper is 32, so 'A' (65) becomes 'a' (97).
	 */
	private static int toLowerCase(int i){
		if(i >= 'A' && i <= 'Z') {
			return i += Lower_Upper; 
		}
		return i;
	}
	
	private static int toUpperCase(int i){
		if(i >= 'a' && i <= 'z') {
			return i -= Lower_Upper; 
		}
		return i;
	}
	/**
	 * 
	 * Check if style includes the c data tags and removes them.
	 * @param cd
	 */
	private void cdataTagCkeck(CharBuffer cd){
		// Removes a surrounding CDATA wrapper from the collected CSS. Spaces are skipped before
		// each character of the prefix and of the suffix, so "  <![cdata[ ... ]]>  " is unwrapped.
		String tmp = "<![cdata[";
		int k=0;
		for(int i=0; i< tmp.length(); i++){
			// Fails at the first character that differs, and the buffer is then left as it is.
			while( cd.charAt( k ) == ' ') { k++; }
			if(tmp.charAt(i) != cd.charAt( k )) return;
			k++;
		}
		// The matched prefix is cut here, before the suffix is checked, so if the suffix does not
		// match the prefix stays removed.
		cd.subString(k);
		tmp = "]]>";
		int nn = tmp.length();
		int count = 0;
		int length = cd.length();
		// Checks "]]>" backwards from the end; count grows by the trailing spaces and the three
		// suffix characters, and is the number removed.
		while( nn-- != 0){
			while(cd.charAt( length - count - 1 ) == ' ') {count++;}
			if(cd.charAt(length - count - 1) !=  tmp.charAt(nn)) return;
			count++;
		}
		
		cd.removeLastChars(count);
	}

	/**
	 * Collects inline XML until "</xml>". A src attribute is loaded into the same XMLDocumentImpl
	 * first, and the inline content is then parsed into it, each by an XMLParser on this thread.
	 */
	private void parseXML() throws IOException {
		state = TAG_NAME;
		do {
			if (ch == '<') {
				ch = readCh();
				if (ch == '/') {
					ch = readCh();
					if (ch  == 'x' || ch == 'X') {
						ch = readCh();
						if (ch  == 'm' || ch == 'M') {
							ch = readCh();
							if (ch  == 'l' || ch == 'L') {
								ch = readCh();
								if (ch  == '>') {
									ch = readCh();
									flagXml = false;
									try{
										// lastElement must be an XMLDocumentImpl here; any
										// exception, including a failed cast, is printed and
										// parsing goes on.
										if( ! ((XMLDocumentImpl)lastElement).getSrc().equals("")){
											// import the document
											URL url = null;
											URLConnection conn;
											try{
												url = ParseURL.makeURL(frameInfo.getParsedURL(), ((XMLDocumentImpl)lastElement).getSrc());
												conn = frameInfo.openConnection(url);
											} catch (MalformedURLException mfue){
												if (DUMP_EXCEPTION) {
													System.out.println(((XMLDocumentImpl)lastElement).getSrc()); System.out.println( "combined at "+ frameInfo.getURL() );
													mfue.printStackTrace();
												}
												// A malformed src returns before the inline content
												// is parsed.
												return;
											}
											Reader in = frameInfo.getReader(conn, frameInfo.getEncoding()); 

											Parser p = new XMLParser( (XMLDocumentImpl) lastElement, frameInfo, encoding, in, true);
											// let the Parser run in the current thread
											p.parse();
										}
										// parse the content
										if(tagName.length() > 0) {
											// Inline content is parsed after the external
											// document, into the same element.
											String xmlContent = tagName.toString();
											XMLParser p = new XMLParser( (XMLDocumentImpl) lastElement, frameInfo, encoding, new StringReader(xmlContent), true);
											// let the Parser run in the current thread
											p.parse();
										}
									}catch(Exception e){
										e.printStackTrace();
									}
									return;
								}
								tagName.addString("</XML");
							} else
								tagName.addString("</XML".substring(0,4));
						} else
							tagName.addString("</XML".substring(0,3));
					} else
						tagName.addString("</XML".substring(0,2));
				} else
					tagName.addString('<');
			} else {
				tagName.addString(ch);
				ch = readCh();
			}
		} while (ch != charEOF);
	}

	/**
	 * Checks for the end of a comment: two or more dashes followed by '>'.
	 * @return true if the comment end was found
	 */
	private boolean parseComment() throws IOException {
		// Checks for "--" with any number of further dashes and then '>'. On success ch is left on
		// the '>' for the caller to skip. On failure the caller skips the character that broke the
		// match.
		if (ch  != '-') {
			return false;
		}
		ch = readCh();

		if (ch  != '-') {
			return false;
		}

		ch = readCh();
		// Extra dashes are accepted, so "--->" also ends a comment.
		while (ch  == '-') {
			ch = readCh();
		}
		if (ch  == '>') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * Parse the tags in a normal HTML style with state and attributes.
	 * @param firstTag true to start a new tag, false to continue the tag that is already being parsed.
	 * @throws IOException
	 */
	private void parseTag(boolean firstTag) throws IOException {
		// A state machine over tag name, attribute name and attribute value that runs until '>'
		// outside quotes. Names are stored upper case and attribute names lower case; values keep
		// their case, turn line breaks into spaces and decode entities. With firstTag false it
		// continues a tag left open by the outer reader.
		boolean selfClosingTag = false;
		// ch is the first character after '<'; it becomes the first character of the name.
		if (firstTag) {
			state = TAG_NAME;
			tagName.resetStrBuffer();
			tagName.addString(toUpperCase(ch));
			inQuotes = false;
			inSQuotes = false;
			inComment = false;
			inDTD = false;
			skip = false;
		}
		ch = readCh();
		do {
			// Inside a comment every character is dropped until parseComment finds the end;
			// nothing is created.
			if (inComment) {
				// if end of comment --> return	
				if (parseComment()) {
					ch = readCh();
					inComment = false;
					tagName.resetStrBuffer();
					state = TAG_NAME;
					return;					
				}
				ch = readCh();
			} else if(inDTD){
				// Everything up to '>' is gathered into attrName and not used further. The doctype
				// is created from the tag name alone, for example "!DOCTYPE".
				state = ATTR_NAME;
				attrName.addString(ch);
				if(ch  == '>') {
					((DocumentImpl)document).setDoctype(new DocumentTypeImpl(tagName.getString(true),null,null,null));
					ch = readCh();
					inDTD = false;
					tagName.resetStrBuffer();
					state = TAG_NAME;
					return;
				}
				ch = readCh();
			} else {
			if (QUOTES_DEBUG)
				System.out.println(
					"parse tag char '"
						+ (char) ch
						+ "' inQuotes="
						+ inQuotes
						+ ", inSQuotes="
						+ inSQuotes
						+ " state "
						+ (state==TAG_NAME?"TAG_NAME" : (state==ATTR_NAME?"ATTR_NAME":"ATTR_VALUE")));
			// '>' always ends single quoting, and ends double quoting only while an attribute name
			// is being read, so a lost quote cannot swallow the rest of the page.
			if (ch  == '>') {
				inSQuotes = false;
				if(state == ATTR_NAME) {
				inQuotes = false;
				}
			}
			// A single quote outside double quotes switches single quoting; when it closes, the
			// value is stored. A second quote directly after the closing one is skipped.
			if (ch  == '\'' && (!inQuotes || inSQuotes)) {
				ch = readCh();
				// check for ''
				if (inSQuotes) {
					if (ch  == '\''){
						ch = readCh();
					}
				}
				inSQuotes = !inSQuotes;
				inQuotes = inSQuotes;

				if (!inQuotes) {
					state = ATTR_NAME;
					addAttribute(attrName, attrValue);
					attrValue.resetStrBuffer();
					attrName.resetStrBuffer();
				}
			} else if (!inSQuotes && ch ==  '\"') {
				// Double quotes in a tag name or attribute name are skipped. So is a quote after
				// unquoted value text, such as a="x"y".
				if (state == TAG_NAME || state == ATTR_NAME) {
					ch = readCh();
				} else if (state == ATTR_VALUE && !attrValue.isEmpty() && !inQuotes) {
					ch = readCh();
				} else {
					// When the value closes but is still empty and a letter follows, quoting
					// reopens: a=""b" gives the value b. A following '/' marks a self-closing tag.
					inQuotes = !inQuotes;
					if (!inQuotes) {
						ch = readCh();
						if(ch != '/' && ch != '>' && !skipSpace() && attrValue.isEmpty() && ch != '^') {
							// an empty quoted value followed directly by text: keep parsing it as quoted value
							inQuotes = !inQuotes;
							if(QUOTES_DEBUG)
								System.out.println("ignore double quotes in TAG "+tagName);
						} else {							
						if(ch == '/') {
							selfClosingTag = true;
						}
						state = ATTR_NAME;
						addAttribute(attrName, attrValue);
						attrValue.resetStrBuffer();
						attrName.resetStrBuffer();
						}
					} else {
						// Right after an opening quote ch still holds that quote, so this consumes
						// the quote itself.
						if(skipSpace()){
							// skip all spaces before next state
						} else {
							ch = readCh(); 
						}
					}
				}
			} else {
				// Outside quotes, whitespace, '>' or '/' ends the current token; skip records
				// whether whitespace was consumed.
				if (!inQuotes && ((skip = skipSpace()) || ch == '>' || ch == '/')) {
					if (state == TAG_NAME) {
						// A name that starts with "!--" opens a comment, whether it ends with a
						// space or reaches "-->" directly as in "<!--x-->".
						if (tagName.startsWith(commentString)) {
							state = ATTR_NAME;

							inComment = true;

							// This is the case inputTag == "<!--" && ch == '>'
							if (tagName.endsWith(doubleDashString) && ch  == '>') {
								ch = readCh();
								inComment = false;
								tagName.resetStrBuffer();
								state = TAG_NAME;
								return;
							}

							continue;
						}
						// Any other name starting with '!' is treated as a doctype.
						if (tagName.isFirstChar('!')) {
							state = ATTR_NAME;
							inDTD = true;
							continue;
						}

						// Only a '/' right after the name, as in "<br/>", marks the tag as
						// self-closing here.
						if(ch  == '/') {
							selfClosingTag = true;
						}

						int tagID = ParserConstants.tagHash(tagName);
						try {
							long startDomTime = 0;
							if (isMakeTimeProfiling) {
								startDomTime = System.currentTimeMillis();
							}
							
							// The element is created before its attributes are read, so
							// addAttribute can write into lastElement. A failure is only printed,
							// and lastElement then keeps its previous value.
							lastElement = (ElementImpl) document.createElementByTagID(tagID);
							
							if (isMakeTimeProfiling) {
								frameInfo.domTime += System.currentTimeMillis() - startDomTime;
							}
							
							
							// keepSameRow was set by putText when no space came before this tag,
							// so the element continues the current row.
							if(keepSameRow && lastElement instanceof HTMLRenderingElement){
								((HTMLRenderingElement)lastElement).setBeginAtCurrentRow(true);
							}
							
							} catch (Exception e) {
								if (DUMP_EXCEPTION) {
									System.out.println("!!!exception while creating element : "+tagName);
									e.printStackTrace();
								}
							}

						state = ATTR_NAME;
						attrValue.resetStrBuffer();
						attrName.resetStrBuffer();
					} else if (state == ATTR_VALUE) {
						// Inside an unquoted value a '/' does not end the value, so href=/a/b
						// keeps its slashes.
						if (ch  != '/') {
							state = ATTR_NAME;
							addAttribute(attrName, attrValue);
							attrValue.resetStrBuffer();
							attrName.resetStrBuffer();
						}
					} else if (state == ATTR_NAME) {
						// "name = value": when the whitespace after a name is followed by '=', the
						// value is read next. Otherwise the name is stored with an empty value, as
						// for "checked".
						if (ch  != '>') {
							if (ch  == '='){
								state = ATTR_VALUE;
								ch = readCh();
								skipSpace();
								continue;	
							}
						}	
							state = ATTR_NAME;
							addAttribute(attrName, attrValue);
							attrValue.resetStrBuffer();
							attrName.resetStrBuffer();	
					}
					// After skipped whitespace the new ch has not been looked at yet, so the loop
					// starts again with it.
					if (skip) 	continue;

				}
				if (!inQuotes && ch  == '=' && state == ATTR_NAME) {
					state = ATTR_VALUE;
					ch = readCh();
					skipSpace();
				} else if (!inQuotes && ch  == '>') {
					ch = readCh();
					// A stop request ends parsing at a tag boundary; parseState 1 counts the page
					// as fully parsed.
					if (parserMustStop) {
						parseState = 1;
						throw new IOException();
					}
					processTag(selfClosingTag);

					tagName.resetStrBuffer();
					state = TAG_NAME;
					return;
				} else {
									
					// A '/' that reaches an attribute name becomes a name starting with '/', which
					// addAttribute ignores.
					if (state == ATTR_NAME) {
						attrName.addString(toLowerCase(ch));
					} else if (state == ATTR_VALUE) {

							// Line breaks inside values become spaces.
							if (ch  == '\r' || ch  == '\n')
								ch = ' ';
							// entities in attribute values
							if(ch  == '&'){
								// The entity is decoded into the value and ch already holds the
								// next character, so the loop continues without reading.
								substituteIsochars(attrValue);
								continue;
							}
							attrValue.addString(ch);
						
					} else if (state == TAG_NAME) {
						tagName.addString(toUpperCase(ch));
					}
					ch = readCh();
				}
			}
			}

		} while (ch != charEOF);
	}

	/**
	 * Main loop over character data. A raw section pending from the previous tag is handled first.
	 * Whitespace is reduced to one pending space outside PRE, entities are decoded into text, and
	 * each '<' flushes text and starts a tag.
	 */
	private void parseContent() throws IOException {
		while (true) {

			// Each raw reader consumes input up to its end tag, so the flags are checked before
			// every character.
			if (flagStyle) {
				long startCSSTime = 0;
				if (isMakeTimeProfiling) {
					startCSSTime = System.currentTimeMillis();
				}
				parseStyle();
				if (isMakeTimeProfiling) {
					frameInfo.cssTime += System.currentTimeMillis() - startCSSTime;
				}
			}
			if(flagXml){
				parseXML();
			}
			if (flagScript) {
				long startJSTime = 0;
				if (isMakeTimeProfiling) {
					startJSTime = System.currentTimeMillis();
				}

				parseScript();
				if (isMakeTimeProfiling) {
					frameInfo.jsTime += System.currentTimeMillis() - startJSTime;
				}
			}
			// Set by processTag when a textarea was placed by the tag just read.
			if (elementTextArea != null) {
				parseTextArea();
			}

			// Outside PRE, every whitespace branch only marks a space as pending; denySpaceToAdd
			// keeps it away from the start of an empty block.
			switch (ch) {
				case ' ' :
					if (flagPreformated) {
						text.addString(ch);
					} else {
						if(!denySpaceToAdd()){
						spaceToAdd = true;
						}
					}
					ch = readCh();
					break;
				case '&' :
					// A pending space is written before an entity only when text is already
					// buffered.
					if (spaceToAdd) {
						if (!text.isEmpty()) {
							appendSpace();
						}
						spaceToAdd = false;
					}
					substituteIsochars(text);
					break;
				case '<' :
					ch = readCh();
					// "<>" and "< " are plain text: a literal '<' is stored, and the character
					// after it is handled on the next pass.
					if (ch  == '>' || ch ==' ') {
						spaceToAdd = false;
						text.addString('<');
						break;
					}
					// Text must become a node before the tag, so that document order is kept.
					putText();
					parseTag(true);
					break;
				case '\t' :
					if (flagPreformated) {
						text.addString("    ");
					} else {
						// ignore space if previous child does not exists
						if(!denySpaceToAdd()){
						spaceToAdd = true;
						}
						}
					ch = readCh();
					break;
				case '\n' :
					if (flagPreformated) {
						newLineInPre();
					} else {
						if(!denySpaceToAdd()){
						spaceToAdd = true;
						}
					}
					ch = readCh();
					break;
				case '\r' :
					if (flagPreformated) {
						newLineInPre();
					} else {
						if(!denySpaceToAdd()){
						spaceToAdd = true;
						}
					}
					ch = readCh();
					if (ch  == '\n'){ // support DOS end line.
					ch = readCh();
					}
					break;
				case charEOF :
					// Reaching the end is the only normal way out of this loop.
					putText();
					return;
				default :
					// Ordinary text writes a pending space first, so "a   b" stores "a b". Without
					// one, a swallowed space no longer applies.
					if (spaceToAdd) {
						if(SPACE_DEBUG)
							System.out.println("space in text char "+ch+ " ='"
							+ (char) ch+ "' after "+text);
						appendSpace();
					} else {
						if(SPACE_DEBUG && spaceIgnoreNext)
							System.out.println("restore space ignore in text char "+ch+ " ='"
							+ (char) ch+ "' after "+text);
						spaceIgnoreNext = false;
					}
					text.addString(ch);
					ch = readCh();
					break;
			}
		}
	}
	
	private static final int Lower_Upper = (int)'a' - (int)'A';
	
	boolean keepSameRow;
	/**
	 * Inside PRE a line break ends the current text node and inserts a BR element.
	 */
	private void newLineInPre() {
		putText();
		putInLastContainer(document.createElementByTagID( 2683425 ), false); // BR
		 
	}
	
	/**
	 * Creates the shared buffer, reads the first character and runs the main loop. parseState
	 * becomes 1 only when the input ends without an exception.
	 */
	public void parseHTML() throws IOException {
		tagName = new CharBuffer();
		ch = readCh();
		parseContent();
		if(fileListing)
		sortFolders();
		parseState = 1;
		readerToParse.close();
	}
	
	/**
	 * Runs the whole parse and reports the result to the window. A stop request counts as
	 * cancelled, and other exceptions are kept for the status line. Open containers are always
	 * closed in the finally block, after which script-for bindings are made.
	 */
	public void parse() throws IOException {
		if (readerToParse == null)
			return;
	
		boolean parsingSuccessful = true;
		IOException ex = null;
		Throwable ex2 = null;
		try {
			parseHTML();

		} catch (java.io.IOException e) {
			// The IOException from a stop request is expected: the window is marked cancelled and
			// no error is kept.
			if (parserMustStop) {
				if (frameInfo != null) {
					frameInfo.setStatusCanceled();
				}
				parsingSuccessful = false;
			} else {
				ex = e;
				if (DUMP_EXCEPTION) {
					System.out.println(
						"IO exception while parsing "
							+ lastImportedCSSURL
							+ " in "
							+ frameInfo);
					e.printStackTrace();
				}
			}

		} catch (Throwable e) {
			// errors are reported only if the parsing was not stopped intentionally
			if (!parserMustStop) {
				ex2 = e;
				if (DUMP_EXCEPTION) {
					System.out.println(
						"Throwable exception while parsing "
							+ lastImportedCSSURL
							+ " in "
							+ frameInfo);
					e.printStackTrace();
				}
			}
		} finally {
			// Runs after success, stop or failure alike.
			closeAllOpenContainers();
			CharBuffer.clearCache();
			try {
				// 1 = fully parsed, 0 = partially parsed
				if (this.parseState != 1) {
					// Anything less than reaching the end counts as partly parsed.
					this.parseState = 0;
				}
				readerToParse.close();
			} catch (Exception e) {
			}
			if (DOM_TREE_DEBUG) {
				System.out.println("[HTML Parsed]");
				((NodeImpl) document).dump("");
			}
			// Status messages are set only when no stop was requested.
			if (!parserMustStop) {
				if (this.parseState == 0) {
					if (frameInfo != null) {
						frameInfo.setDefaultStatus(
							" "
								+ ResourceManager.getResourceString(
									"Not_Fully_Loaded",
									"Page not fully loaded"));
					}
					parsingSuccessful &= false;
				} else if (
					!seenBody
						&& !fromScript
						&& document.getBody() == null
						&& !frameInfo.isFrameset()) {
					// A page that ended without BODY or FRAMESET, and was not written by a script,
					// is reported as impossible to display.
					frameInfo.setStatusCanceled();
					frameInfo.setDefaultStatus(
						" "
							+ ResourceManager.getResourceString(
								"Can_Not_Displayed",
								"Page can not be displayed"));
					parsingSuccessful &= false;
				}
			}
			this.tagName = null;
		}
		// Binds deferred script-for elements now that the whole tree exists: for="document"
		// targets the body and any other value an element ID.
		if (scriptForElements != null) {
			for (int i = 0; i < scriptForElements.size(); i++) {
				HTMLScriptElementImpl es =
					(HTMLScriptElementImpl) scriptForElements.elementAt(i);
				HTMLDocumentImpl curDoc =  (HTMLDocumentImpl) frameInfo.getDocument(); 
				String forAttr = es.getHtmlFor();
				HTMLRenderingElementImpl elm;
				if (forAttr.equals("document")) {
					elm =  (HTMLRenderingElementImpl)curDoc.getBody();
				} else {
					elm =  (HTMLRenderingElementImpl)curDoc.getElementById(forAttr);
				}
				if (elm != null) {
					String event;
					// The script text becomes the event attribute, and a listener is registered
					// with the ID looked up for that event in maskEventTable.
					if (( event =  es.getEvent() ) != null ) {
						((ElementImpl) elm).setAttribute(event, es.getText());
					int eventId = HTMLDocumentImpl.maskEventTable.get(event);
					 curDoc.addEventListenerObject(new  EventListenerObject(eventId,elm));
					
					}
				}
				es.setText(null);
			}
			scriptForElements = null;
		}
		try {
			// The window is told whether parsing worked. An IOException whose text contains
			// "Malformed" or "Char" is shown as an encoding error page instead of the content.
			if (frameInfo != null)
		frameInfo.setFinisedParsing(parsingSuccessful, notifyWindow, this.notifyWindow);
			if (ex != null) {
				if(ex instanceof IOException){
					String mes = ex.toString();
					if(mes.indexOf("Malformed") != -1 || mes.indexOf("Char") !=-1){
						String result =
						"<HTML><BODY><h2>File encoding does not match: " 
						+ encoding +"</h2>Please change the current encoding.</BODY></HTML>";
							if(Boolean.getBoolean("handler.encoding.debug")){
								System.out.println(result); ex.printStackTrace();
							}
					frameInfo.parse(result, "text/html", true, "Error", true);
					 }
				}
				if (frameInfo != null) frameInfo.setDefaultStatus(ex.toString());
			} else if (ex2 != null) {
				if (frameInfo != null) frameInfo.setDefaultStatus(ex2.toString());
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void mustStop() {
		// Only sets the flag and drops the window. The parsing thread reacts at the next tag end
		// or script end by throwing an IOException.
		parserMustStop = true;
		if (frameInfo != null) {
			frameInfo = null;
		}
	}
	public boolean isStopped(){
		return parserMustStop;
	}
	
	/**
	 * Appends newElement at the insertion point and moves the insertion point into it when it is a
	 * container. Before a body exists it creates BODY where content needs one, and it merges extra
	 * HTML or BODY elements into the existing ones rather than nesting them.
	 */
	private void putInLastContainer(Element newElement, boolean selfClosingTag) {
		if (DOM_DEBUG) {
			System.out.println("put " + newElement + "\n in " + lastContainer);
		}
		// While JavaScript is on, content inside NOSCRIPT is dropped before a body exists, and
		// again further down.
		if (!seenBody) {
			if (
				(lastContainer instanceof HTMLNoScriptElementImpl) 
					&&  AdvancedPanel.isJavaScriptEnabled(this.frameInfo.getViewContext())
					)
				return;

			// The first BODY becomes the document body and marks the window's document as real.
			if (!this.parserMustStop
				&& newElement instanceof HTMLBodyElementImpl
				&& document.getBody() == null
				) {
				document.setBody((HTMLElementImpl) newElement);
				seenBody = true;
				frameInfo.setRealDocument();
			} else if (newElement instanceof HTMLFrameSetElementImpl && document.getBody() == null) {
				// A FRAMESET takes the body role when no body exists yet.
				document.setBody((HTMLElementImpl) newElement);
			} else if (
				newElement instanceof HTMLElementInBody
					&& !(newElement instanceof HTMLBodyElementImpl)
					&& document.getBody() == null) {
				if (
					(lastContainer instanceof HTMLNoScriptElementImpl) 
							&& 	AdvancedPanel.isJavaScriptEnabled(this.frameInfo.getViewContext())
							)
					return;
					
				// Content that needs a body, arriving with no body yet, first creates one through
				// this same method, then continues inside it.
				putInLastContainer(
					document.createElementByTagID(4984257), // BODY
					false);
			}
		}
		// A further HTML element only adds its style to the root element and is never inserted.
		if (newElement instanceof HTMLHtmlElementImpl) {
			((HTMLHtmlElementImpl) ((NodeImpl)document).getFirstChild())
				.addHtmlStyle((HTMLHtmlElementImpl)newElement);
			return;
		}
		if (newElement != null) {
			if ((lastContainer instanceof HTMLNoScriptElementImpl) 
					&& AdvancedPanel.isJavaScriptEnabled(this.frameInfo.getViewContext())
					)
				return;

			lastElement = (ElementImpl) newElement;
			if (lastContainer == null) {
				lastContainer = (ElementImpl) newElement;
			} else {
						// A second BODY adds its style to the existing body, except inside OBJECT
						// or inside an HTML element whose parent is an OBJECT, where it is
						// inserted normally.
						if(newElement instanceof HTMLBodyElementImpl 
								&& document.getBody() instanceof HTMLBodyElementImpl
								) {
					if( newElement != document.getBody()){
				// a further BODY only adds its style to the existing body
				if (!((lastContainer instanceof HTMLObjectElementImpl) || (lastContainer instanceof HTMLHtmlElementImpl && ((NodeImpl)lastContainer).getParentNode() instanceof HTMLObjectElementImpl))) {
						HTMLBodyElementImpl sampleBody = (HTMLBodyElementImpl)document.getBody();
						sampleBody.addBodyStyle((HTMLBodyElementImpl)newElement);
					return;
				}
					} else if (newElement == lastContainer){
						return;
					}
				}
				// appendChild2 may refuse the child, and then the insertion point stays unchanged.
				if (((NodeImpl) lastContainer).appendChild2(lastElement, this) == null) {
					if (DOM_TREE_FIX_DEBUG || DOM_DEBUG) {
						System
							.out
							.println(
								"NOT ADDED IN THE DOM TREE "
									+ lastElement.getTagName()
									+ " to "
									+ lastContainer);
					}
					return;
				}
			}
			if (DOM_DEBUG) {
				if (lastElement != ((NodeImpl) lastContainer).getLastChild()) {
					System.out.println(
						"!!!!! DOM Tree changed: "
							+ lastElement.getTagName()
							+ " put in "
							+ ((NodeImpl) lastElement).getParentNode());
				}
				System.out.println("lastElement " + lastElement);
				System.out.println("lastContainer " + lastContainer);
			}

			// Containers become the new insertion point, except for self-closing tags in
			// XML-format documents.
			if (lastElement instanceof HTMLContainer
			 &&  (!document.hasXMLFormat || ((!selfClosingTag))) ) {
				lastContainer = lastElement;
			}
		}
	}

	/**
	 * Turns pending text into one text node under the insertion point. Buffered text gets a
	 * trailing pending space unless that space is swallowed. Without a pending space, both the
	 * text node and the next tag are marked to continue on the current row.
	 */
	private void putText() {
		keepSameRow = false;
		boolean checkIgnoredSpace = false;
		if(spaceToAdd){
			if(!text.isEmpty() && !spaceIgnoreNext) {
				// condition to check if there is already space to avoid
				// spaces duplication
				appendSpace();
				checkIgnoredSpace = true;
			} 
		} else {
			// keepSameRow is also read by parseTag for the element of the next tag.
			keepSameRow = true;
		}

		if (!text.isEmpty()) {
			// A space written here means the next space must be swallowed, so that text and the
			// following tag are not both separated by a space.
			spaceIgnoreNext = checkIgnoredSpace;
			 Text textNode = document.createTextNode(text.getChars());
			if(textNode != null){
				if(keepSameRow){
					((HTMLText)textNode).setBeginAtCurrentRow(true);
				}
			if (isValidContainer()) {
				// Text before any body creates one. Text sitting inside a head script first climbs
				// to the HTML element, and text directly in HTML gets a BODY.
				if (document.getBody() == null) {
					// Assumes an HTML element lies above the script; the climb has no other stop.
					if(lastContainer instanceof HTMLScriptElementImpl){
						while(!(lastContainer instanceof HTMLHtmlElementImpl)){
							lastContainer = (ElementImpl) ((NodeImpl)lastContainer).getParentNode();
						}
						putInLastContainer(
						document.createElementByTagID(4984257), // BODY
						false);
					}
					if(lastContainer instanceof HTMLHtmlElementImpl)
					putInLastContainer(
						document.createElementByTagID(4984257), // BODY
						false);
				}
				((NodeImpl) lastContainer).appendChild(textNode);

			}
			}
			// Text dropped because the container is not valid is discarded here as well.
			text.resetStrBuffer();
		}
	}

	/**
	 * Text is not placed inside NOFRAMES, nor inside NOSCRIPT while JavaScript is on.
	 */
	private boolean isValidContainer() {
		return lastContainer != null
				 && !(lastContainer instanceof HTMLNoFramesElementImpl) 
				 &&   (!AdvancedPanel.isJavaScriptEnabled(this.frameInfo.getViewContext())
									|| ! (lastContainer instanceof HTMLNoScriptElementImpl) )
				;
	}

	

	/**
	 * Adds attribute to the last parsed Element.
	 * @param key the attribute name
	 * @param val the attribute value
	 */
	private void addAttribute(CharBuffer key, CharBuffer val) {
		if (lastElement == null || key == null || key.length() <= 0)
			return;
		// Names starting with '/' come from the slash of a self-closing tag and are ignored.
		if(key.charAt(0) == '/') return;
		// Names are matched by hash; an ID with a known key is stored by ID.
		int attrCSSID = ParserConstants.cssHash(key);

		if (ParserConstants.cssGetKeyByValue(attrCSSID) != null) {
			// Two IDs are stored with getString(false), and all other known IDs with
			// getString(true).
			if (attrCSSID != 5391527 && attrCSSID != 2672722) {
				lastElement.setAttributeByID(attrCSSID, val.getString(true));
			} else {
				lastElement.setAttributeByID(attrCSSID, val.getString(false));
			}
		} else {
			if (MISSING_ATTRIBUTE_DEBUG) {		
				if(ONLY_VALID_ATTRIBUTES)
				System.out.println("UNKNOWN_ATTRIBUTE '" + key + "'='" + val + "'");
				else
				System.out.println("ADD UNKNOWN_ATTRIBUTE '" + key + "'='" + val + "'");		
			}
			// Unknown names are kept only in loose mode, when ONLY_VALID_ATTRIBUTES is false.
			if(!ONLY_VALID_ATTRIBUTES)
			lastElement.setAttributeByID(attrCSSID, val.getString(false));
		}

	}
	
	/**
	 * Reads the next character from the source, converting special character codes
	 * and skipping control characters below backspace.
	 * @throws IOException
	 */
	private  final int readCh() throws IOException { 
		// Refills the 8 KB buffer when it is used up. A read of zero or fewer characters returns
		// charEOF and leaves pos beyond len, so the next call tries the reader again.
		if (pos >= len) {
			try {
				len = readerToParse.read(buf);
			} catch (InterruptedIOException ex2) {
				throw ex2;
			} catch (SocketException ex3) {
				throw ex3;
			}
			if (len <= 0) { 
				return charEOF;
			} else {
				pos = 0;
			}
		}
		// Every character passes through convertIntCodetoUnicodeChars, which may already append
		// characters to the active buffer before this one is returned.
		char ch2 = convertIntCodetoUnicodeChars(buf[pos++]);


		// Codes below '\b' (0 to 7) are dropped. The characters read in this loop skip the
		// conversion above, and a ' ' is returned if the loop runs to the end of the data read.
		while ( ch2 < '\b'){
			// filter control characters
		if(DUMP)
			System.out.print(ch2);
			// Characters below '\b' are skipped. The one that replaces them is taken without
			// conversion, and if the buffer runs out during the skip a space is returned without a
			// refill.
			if(pos >= len) return ' ';
			ch2 = buf[pos++];
		} 
		if(DUMP)
			System.out.print(ch2);
		return ch2;
	}
	
	public boolean isStopping(){
		return parserMustStop;
	}
	
public void insertReader(Reader creader, boolean inTag) {
	// Saves the reader, buffer, position, length and lookahead so that outer parsing can continue
	// where it stopped once the inserted markup is done.
	Reader prevReader = readerToParse;
	char[] prevBuf = buf;
	int prevPos = pos;
	int prevLen = len;
	int prevCh = ch;
	// A fresh buffer means the inserted text is read completely before any outer input.
	buf = new char[8 * 1024];
	pos = 0;
	len = 0;
	readerToParse = creader;
	ElementImpl prevElement = lastElement;
	ElementImpl prevContainer = lastContainer;
	if (WRITE_DUMP) {
		System.out.println(
			"[document.write] after "
				+ lastElement
				+ "\n[document.write] in "
				+ lastContainer);
	}
	if(DOM_TREE_DEBUG)
					System.out.println("[START document.write]");
									
		
	try {
		try {
			if (tagName == null)
				tagName = new CharBuffer();
			// Markup inserted while a tag is open continues that tag's attributes instead of
			// starting over as content.
			if (inTag && (state == ATTR_VALUE || state == ATTR_NAME))
				parseTag(false);
			else
				ch = readCh();
			this.parseContent();

		} catch (Throwable e) {
			// Errors in inserted markup are swallowed; the outer parse continues.
			if(DUMP || DUMP_EXCEPTION) {
					System.out.println("Exception occured: ");
					e.printStackTrace();
			}
		}
	} finally {
		try {
			readerToParse.close();
		} catch (Exception e) {
		}
	}
	// Only the reader state is restored. lastElement and lastContainer keep whatever the inserted
	// markup left.
	readerToParse = prevReader;
	buf = prevBuf;
	pos = prevPos;
	len = prevLen;
	ch = prevCh;
	
	if (DOM_TREE_DEBUG) {
		System.out.println("\n[END document.write]");
		((NodeImpl) lastContainer).dump("");
	}

}
	
	// moves the directory entries of a file listing before the first file entry
	private void sortFolders(){
		HTMLImageElementImpl img;
		Node body = document.getBody();
		Node child = body.getFirstChild();
		Node firstFile = null;
		Node lastFile = null;
		while(child != null){
			
			if(child instanceof HTMLImageElementImpl){
				
			// A listing entry is a group of sibling nodes starting with an image; an image whose
			// src ends in "directory.gif" is a directory entry.
			if ((img = (HTMLImageElementImpl)child).getSrc().endsWith("directory.gif")){
				// A directory found after the first file: its image and the next two siblings are
				// moved in front of the first file, and the fourth node is linked after the last
				// file's closing node.
				if(firstFile != null)  {
					// order of 3 nodes is fixed
					Node dir0 = child;
					//img 1
					child = child.getNextSibling();
					Node dir1 = child;
					Node text = child.getNextSibling();
					Node BR = text.getNextSibling();
					((NodeImpl) lastFile).setNextSibling(BR );
					child = BR;
					body.insertBefore(dir0, firstFile);
					body.insertBefore(dir1, firstFile);
					body.insertBefore(text, firstFile);
					continue;
				}
			} else {
				//img 1
				if(firstFile == null)
					firstFile = child;
				//img2
				child = child.getNextSibling();
				// A file entry is taken as image, text and BR; firstFile keeps the first such
				// image and lastFile the latest BR.
				Node text = child;
				//BR
				child = child.getNextSibling();
				Node BR = child;
				lastFile = BR;
				child = BR;
			} // else if folder
			} // end if image node
			child = child.getNextSibling();
		}// end while
	}
	
/**
 * Writes a pending space into the given buffer before characters that the conversion appends
 * directly, since those bypass parseContent's space handling.
 */
private void checkSpace(CharBuffer textString){
	if(spaceToAdd){
		textString.addString(' ');
		spaceToAdd = false;
	}
}

/**
 * Writes one pending space, or swallows it when spaceIgnoreNext is set; the swallow is used up
 * either way.
 */
private void appendSpace() {
	if (!spaceIgnoreNext) {
		text.addString(' ');
	} else {
		if(SPACE_DEBUG)System.out.println("%% restore ignored space");
		spaceIgnoreNext = false;
	}
	spaceToAdd = false;
}	

/**
 * Replaces codes 128 to 159 and a few codes above 8210 with single characters. Where more than one
 * character is needed, the leading ones go straight into the active buffer and the last is
 * returned, so code 153 gives "TM" and code 133 gives "...".
 */
private char convertIntCodetoUnicodeChars(int code){
	char c;
	// The active buffer depends on the parser state at read time: attrValue while in ATTR_VALUE,
	// tagName while a script is being collected, otherwise the text buffer.
	CharBuffer textString = (state == ATTR_VALUE) ? attrValue : (flagScript ? tagName : text ); 
	// The active buffer is chosen when the character is read, so the extra characters land in the
	// value, script or text buffer.
	switch (code){
	// Code 128 becomes U+20AC.
	case 128:
	c = 0x20ac;
	break;	
	case 130:
	c = ',';
	break;
	case 131:
	c = 'f';
	break;
	case 132:
	checkSpace( textString );
	textString.addString(',');
	c = ',';
	break;
	// ".." is appended and '.' returned, giving three dots, with any pending space written before
	// them.
	case 133:
	checkSpace( textString );
	textString.addString("..");
	c = '.';
	break;
	case 134:
	c = '+';
	break;
	case 135:
	c = '|';
	break;
	case 136:
	c = '^';
	break;
	case 137:
	checkSpace( textString );
	textString.addString("o/o");
	c = 'o';
	break;
	case 138:
	c = 'S';
	break;
	case 139:
	c = '<';
	break;
	case 140:
	checkSpace( textString );
	textString.addString('C');
	c = 'E';
	break;
	case 142:
	c = 'Z';
	break;
	case 145:
	c = '`';
	break;
	case 146:
	c = '\'';
	break;
	case 147:
	c = '"';
	break;
	case 148:
	c = '"';
	break;
	case 149:
	c = '.';
	break;
	case 150:
	c = '-';
	break;
	case 151:
	checkSpace( textString );
	textString.addString('-');
	c = '-';
	break;
	case 152:
	c = '~';
	break;
	case 153:
	checkSpace( textString );
	textString.addString('T');
	c = 'M';
	break;
	case 154:
	c = 's';
	break;
	case 155:
	c = '>';
	break;
	case 156:
	checkSpace( textString );
	textString.addString('c');
	c = 'e';
	break;
	case 158:
	c = 'z';
	break;
	case 159:
	c = 'Y';
	break;
	// unicode style minus
	case 8211:
	// Writes a pending space before the '-' so that it is not lost when the dash is added.
	checkSpace( textString );
	c = '-';
	break;
	// unicode style single quote
	case 8217:
	c = '\'';
	break;
	// unicode style double quotes
	case 8220:
	// Code 8220 becomes two single quotes: one appended here and one returned.
	checkSpace( textString );
	textString.addString('\'');
	c = '\'';
	break;
	case 8221:
	c = '"';
	break;
	case 8222:
	checkSpace( textString );
	textString.addString(',');
	c = ',';
	break;
	case 8226:
	c = '*';
	break;
	// Every other code is returned unchanged as a char.
	default: 
		c = ((char) code);
	}
	return c;
	
}
}
