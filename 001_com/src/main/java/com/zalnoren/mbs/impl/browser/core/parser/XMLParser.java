/*
 * Parses markup read from a Reader into an XMLDocumentImpl element tree, then hands the result to
 * the owning window. parse() runs one pass: parseContent gathers text, collapsing whitespace and
 * replacing entities through substituteIsochars and do_subst, and on each '<' calls parseTag.
 * parseTag is a state machine over tag name, attribute name and attribute value that creates
 * elements and moves the lastContainer cursor down on start tags and up on end or self-closing
 * tags. All steps share the lookahead ch and the buffer behind readCh, so each must leave ch on
 * the next character still to be examined. A DOCTYPE followed by an HTML root aborts parsing and
 * replays the input into the window's HTML parser; otherwise a finished parse with
 * isProduceXMLTree set is rendered as a collapsible tree page.
 */
package com.zalnoren.mbs.impl.browser.core.parser;

import com.zalnoren.mbs.impl.browser.core.DOMExceptionImpl;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.XMLDocumentImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLDocumentImpl;
import com.zalnoren.mbs.impl.browser.core.render.XMLElementImpl;
import com.zalnoren.mbs.impl.browser.core.utils.ResourceManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.SocketException;
import java.net.URL;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <code>XMLParser</code> is responsible for parsing the HTML/XML pages
 */
public class XMLParser implements Parser {
	/**
	 * Used only when starting the window's HTML parser for the XHTML handoff or the tree page.
	 */
	private String encoding;
	private XMLDocumentImpl document;
	/**
	 * Element whose start tag was read most recently; addAttribute always writes to it.
	 */
	private Element lastElement;
	/**
	 * Parent for new elements and the target of putText; null until the first element whose name
	 * does not start with '?' becomes the document element.
	 */
	private Element lastContainer;
	/**
	 * Receives status text and the follow-up HTML parse; mustStop and the XHTML handoff set it to
	 * null, and the later uses in parse() check for that.
	 */
	private WindowImpl frameInfo;


	 // input stream parameters
	private int ch;
	/**
	 * Pending whitespace in content: a run of spaces, tabs or line breaks becomes at most one ' '
	 * before the next text character.
	 */
	private boolean space;
	
	/**
	 * Read once from system properties when the class loads; DUMP echoes every character read and
	 * prints the finished tree.
	 */
	public static final boolean DUMP = Boolean.getBoolean("browser.parser.xml.dump");
	public static final boolean DEBUG = Boolean.getBoolean("browser.xmlparser.debug");
	public static final boolean DUMP_EXCEPTION = Boolean.getBoolean("browser.parser.xml.exceptions");
	
	// text Parsing parameters
	private boolean flagPreformated = false;

	// tag Parsing parameters
	private CharBuffer tagName;
	private CharBuffer attrName = new CharBuffer();
	private CharBuffer attrValue = new CharBuffer();
	private CharBuffer isoString = new CharBuffer();
	private boolean xmlTag;
	/**
	 * Volatile so a mustStop call from another thread is seen; parseTag tests it after each tag's
	 * closing '>'.
	 */
	private volatile boolean parserMustStop = true;
	private boolean isDoctype = false;
	private boolean isXHTML = false;
	/**
	 * Reset to true after a DOCTYPE and after a '?' tag, so the element that follows still passes
	 * the first-tag checks for HTML and XML.
	 */
	private boolean isFirstTag = true;
	private boolean isProduceXMLTree;
	private CharBuffer text = new CharBuffer();
	
	private static final CharBuffer centerEndString = new CharBuffer(new char[]{'/', 'C', 'E', 'N', 'T', 'E', 'R'});
	private static final CharBuffer tableEndString = new CharBuffer(new char[]{'/', 'T', 'A', 'B', 'L', 'E'});
	private static final CharBuffer divEndString = new CharBuffer(new char[]{'/', 'D', 'I', 'V'});

	/**
	 * A tag name starting with "!--" opens a comment; the "--" test ends a comment that holds no
	 * whitespace, such as <!--x-->.
	 */
	private static final CharBuffer commentString = new CharBuffer(new char[]{'!', '-', '-'});
	private static final CharBuffer doubleDashString = new CharBuffer(new char[]{'-', '-'});

	/**
	 * Only these all-upper and all-lower spellings are compared in do_subst; any other name goes
	 * to the ISOConstants lookup.
	 */
	private static final CharBuffer isoLTString = new CharBuffer(new char[]{'L', 'T'});
	private static final CharBuffer isoGTString = new CharBuffer(new char[]{'G', 'T'});
	private static final CharBuffer isoAMPString = new CharBuffer(new char[]{'A', 'M', 'P'});
	private static final CharBuffer isoQUOTString = new CharBuffer(new char[]{'Q', 'U', 'O', 'T'});
	private static final CharBuffer isoCOPYString = new CharBuffer(new char[]{'C', 'O', 'P', 'Y'});
	private static final CharBuffer isoREGString = new CharBuffer(new char[]{'R', 'E', 'G'});

	private static final CharBuffer isoltString = new CharBuffer(new char[]{'l', 't'});
	private static final CharBuffer isogtString = new CharBuffer(new char[]{'g', 't'});
	private static final CharBuffer isoampString = new CharBuffer(new char[]{'a', 'm', 'p'});
	private static final CharBuffer isoquotString = new CharBuffer(new char[]{'q', 'u', 'o', 't'});
	private static final CharBuffer isocopyString = new CharBuffer(new char[]{'c', 'o', 'p', 'y'});
	private static final CharBuffer isoregString = new CharBuffer(new char[]{'r', 'e', 'g'});

	private static final CharBuffer isoSEMIString = new CharBuffer(new char[]{';'});

	/**
	 * -1 until parse() ends, 1 when content reached end of input or a stop was honored at a tag
	 * end, 0 otherwise.
	 */
	private int parseState = -1;
	private Reader readerToParse;
	/**
	 * Escaped XML declaration and DOCTYPE text collected by parseXmlDeclaration and shown at the
	 * top of the tree page.
	 */
	private CharBuffer xmlDeclaration = new CharBuffer();

	private static final int TAG_NAME = 1;
	private static final int ATTR_NAME = 2;
	private static final int ATTR_VALUE = 3;
	private boolean inQuotes;
	private int quoteChar;
	private int state;
	boolean inSQuotes = false;
	/**
	 * inComment and inDTD persist across parseTag's loop and make it skip to a comment end or to
	 * the next '>'; skip records whether the last skipSpace consumed anything.
	 */
	boolean inComment = false;
	boolean inDTD = false;
	boolean skip = false;

	public XMLParser(XMLDocumentImpl document, WindowImpl frameInfo, String encoding, Reader readerToParse) {
		this(document, frameInfo, encoding, readerToParse, false);
	}

	/**
	 * With xmlTag true the tree page starts off and only a first element named XML turns it on; a
	 * null document is replaced by a new empty one.
	 */
	public XMLParser(XMLDocumentImpl document, WindowImpl frameInfo, String encoding, Reader readerToParse, boolean xmlTag) {
		this.parserMustStop = false;
		this.encoding = encoding;
		this.frameInfo = frameInfo;
		this.readerToParse = readerToParse;
		this.xmlTag = xmlTag;
		this.isProduceXMLTree = !xmlTag;
		this.lastContainer = null;
		if(document == null) {
			document = new XMLDocumentImpl("", "");
		}
		this.document = document;
	}

	/**
	 * After this parse() returns at once, because readerToParse is null.
	 */
	public void destroyed() {
		readerToParse = null;
		document = null;
		frameInfo = null;
		lastElement = null;
		lastContainer = null;
	}
	
	public Element getLastContainer() { return lastContainer; }
	public int getParseState() { return parseState; }

	/**
	 * Called with ch on '&'; reads the entity name up to a space, tab, LF, '&', ';' or '<'. For
	 * "&lt;b", isoString becomes "lt;", do_subst advances ch to 'b' and returns '<'. When nothing
	 * matches, text gets '&' plus the name, and ch stays on the terminator for parseContent. Input
	 * that ends inside the name adds nothing.
	 */
	private void substituteIsochars()throws IOException {
		isoString.resetStrBuffer();
		while(true) {
		  switch (ch = readCh()) {
				case ' ':
				case 9:
				case 10:
				case 38:
				case 59:
				case 60:
					isoString.addString(ch);
					char do_subst = do_subst(isoString);
					if (do_subst != '*') {
					  text.addString(do_subst);
					} else {
					  text.addString('&');
					  text.addString(isoString);
					}
					return;
				case -1:
					return;
				default:
					isoString.addString(ch);
					break;
		   }
		}
	}

	private char do_subst(CharBuffer buffer) throws IOException {
			int semi = 0;
			char key = '*';
			// A ';' belongs to the entity, so it is consumed by reading ahead; any other
			// terminator stays in ch.
			if(buffer.endsWith(isoSEMIString)) {
				ch = readCh();
				semi = 1;
			}
			// Drops the terminator so only the entity name is compared.
			buffer.removeLastChars(1);
			int isochar = ISOConstants.getISOChar(ISOConstants.isoHash(buffer));
			// Order: named entities, then '#' followed by at least one character via
			// ParserTools.decStrToInt from index 1, then the ISOConstants value computed above;
			// '*' means no match.
			if(buffer.equals(isoLTString) || buffer.equals(isoltString))
					key = '<';
			else if(buffer.equals(isoGTString) ||buffer.equals(isogtString))
					key = '>';
			else if(buffer.equals(isoAMPString) || buffer.equals(isoampString))
					key = '&';
			else if(buffer.equals(isoQUOTString) || buffer.equals(isoquotString))
					key = '"';
			else if(buffer.equals(isoCOPYString) || buffer.equals(isocopyString))
					key = (char)169;
			else if(buffer.equals(isoREGString) || buffer.equals(isoregString))
					key = (char)174;
			else if((buffer.length() >= 2) && (buffer.charAt(0) == '#'))
	        key = (char) ParserTools.decStrToInt(buffer, 1);
			else if(isochar > 0)
					key = (char)isochar;
			// Restores ';' so an unmatched entity is copied back into the text unchanged.
			if (semi != 0)
					buffer.addString(';');
			return key;
	}

	/**
	 * Consumes tab, space, LF, CR and CRLF from ch onward and reports whether any were seen; ch
	 * ends on the first other character.
	 */
	private boolean skipSpace() throws IOException{
		boolean space = false;

		while(true) {
			switch(ch) {
				case 9:
				case ' ':
					ch = readCh();
					space = true;
					break;
				case 10:
					ch = readCh();
				    space = true;
				    break;
				case 13:
					ch = readCh();
					if (ch == 10)
					{
						ch = readCh();
					}
					space = true;
					break;
				default :
					return space;
			}
		}
	}

	/**
	 * Inside a comment, succeeds on two or more '-' followed by '>', leaving ch on the '>'; on
	 * failure the caller reads one more character and tries again.
	 */
	private boolean parseComment() throws IOException {
		if(ch == '-') {
			ch = readCh();
			if(ch == '-') {
				ch = readCh();
				while(ch == '-') {
					ch = readCh();
				}
				if(ch == '>') {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Entered with ch on the first character after '<'. It returns with ch on the character after
	 * the tag's '>', or at end of input, or by throwing to abort.
	 */
	private void parseTag(boolean startTag) throws IOException {
		boolean singleTag = false;
		
		// "<?...": parseXmlDeclaration reads to the closing '?', so the tag name becomes just "?"
		// and putInLastContainer keeps it out of the tree.
		if (isFirstTag && (ch == '?')) {
			parseXmlDeclaration(true);
		}
		if(startTag) {
			state = TAG_NAME;
			tagName.resetStrBuffer();
			tagName.addString(ch);
			inQuotes = false;
			inSQuotes = false;
			inComment = false;
			inDTD  = false;
			skip = false;
		}

		// The first name character was stored above, so scanning resumes at the next one.
		ch = readCh();
		do {
			if(inComment) {
				if(parseComment()) {
					ch = readCh();
					inComment = false;
					tagName.resetStrBuffer();
					state = TAG_NAME;
					return;
				} else {
					ch = readCh();
				}
			} else if(inDTD) {
				if (ch=='>') {
					ch = readCh();
					inDTD = false;
					tagName.resetStrBuffer();
					state = TAG_NAME;
					return;
				}
				ch = readCh();
			} else {
				if(ch == '>') {
					inSQuotes = false;
				}
				
				// Starts or ends a quoted value; only the same quote character that opened it can
				// close it.
				if((!inSQuotes) && ((!inQuotes && ((ch == '"') || (ch == '\''))) || (inQuotes && (ch == quoteChar)))) {
					if(!inQuotes) {
						quoteChar = ch;
					}
					inQuotes = !inQuotes;
					if(!inQuotes) {
						ch = readCh();
						// The value is recorded once the quote is followed by '/', '>', whitespace
						// or a non-empty value. With a="" directly followed by b, the quotes
						// reopen and b is read as value text.
						if((ch == '/') || (ch == '>') || skipSpace() || (!attrValue.isEmpty())) {
							state = ATTR_NAME;
							addAttribute(attrName, attrValue);
							attrValue.resetStrBuffer();
							attrName.resetStrBuffer();
						} else {
							inQuotes = !inQuotes;
						}
					} else {
						// ch is the opening quote here, so skipSpace finds nothing and the next
						// character is read.
						if(!skipSpace()) {
							ch = readCh();
						}
					}
				} else {
					// Outside quotes, whitespace or '>' ends the current token; skipSpace has
					// already moved ch past any whitespace.
					if((!inQuotes && (skip = skipSpace())) || (!inQuotes && (ch == '>'))) {
						if(state == TAG_NAME) {
							if(tagName.startsWith(commentString)) {
								state = ATTR_NAME;
								inComment = true;
								if(tagName.endsWith(doubleDashString) && (ch == '>')) {
									ch = readCh();
									inComment = false;
									tagName.resetStrBuffer();
									state = TAG_NAME;
									return;
								}
								continue;
							} else if(tagName.isFirstChar('!')) {
								// Any other "<!" construct is skipped to the next '>'.
								if(tagName.equals("!DOCTYPE", false)) {
									parseXmlDeclaration(false);
									isDoctype = true;
									isFirstTag = true;
								}
								state = ATTR_NAME;
								inDTD  = true;
								continue;
							}  else if(!tagName.isFirstChar('/')) {
								// An HTML root after a DOCTYPE means XHTML; the IOException
								// unwinds to parse(), which hands the input to the HTML parser.
								if(isFirstTag && isDoctype && tagName.equals("HTML", true)) {
									isXHTML  = true;
									isFirstTag = false;
									parserMustStop = true;
									throw new IOException();
								} else if (isFirstTag && tagName.equals("XML", true)) {
									isProduceXMLTree = true;
								}
								isFirstTag = false;
								lastElement = document.createElement(tagName.toString());
								putInLastContainer(lastElement);
								if (XMLParser.DEBUG) {
									System.out.println("add TAG " + lastElement + " in " + lastContainer);
								}
								// Descends, so later elements and text go inside this one.
								if(lastContainer != null) {
									lastContainer = lastElement;
								}
							} else {
								// End tag: the name after '/' must match the open container, then
								// the cursor moves to its parent.
								checkCorrectTags();
								if(XMLParser.DEBUG) {
									System.out.println("closing TAG " + tagName + " with " + lastContainer.getParentNode());
								}
								lastContainer = (Element) lastContainer.getParentNode();
							}
							state = ATTR_NAME;
							attrValue.resetStrBuffer();
							attrName.resetStrBuffer();
						} else if(state == ATTR_VALUE) {
							state = ATTR_NAME;
							addAttribute(attrName, attrValue);
							attrValue.resetStrBuffer();
							attrName.resetStrBuffer();
						} else if(state == ATTR_NAME) {
							// For "a = b" the value follows; a name followed by anything else is
							// dropped, so attributes without '=' are not stored.
							if((ch != '>') && (ch == '=')) {
								state = ATTR_VALUE;
								ch = readCh();
								skipSpace();
								continue;
							} else {
								state = ATTR_NAME;
								attrValue.resetStrBuffer();
								attrName.resetStrBuffer();
							}
						}
						// Whitespace was consumed, so ch is a fresh character and the loop
						// restarts; otherwise ch is '>' and is handled below.
						if(skip) {
							continue;
						}
					}
					if(!inQuotes && (ch == '=') && (state == ATTR_NAME)) {
						state = ATTR_VALUE;
						ch = readCh();
						skipSpace();
					} else {
						if (!inQuotes && (ch == '>')) {
							ch = readCh();
							// A stop request is honored only at a tag end: parseState becomes 1
							// and the IOException unwinds to parse().
							if(parserMustStop) {
								parseState = 1;
								throw new IOException();
							}
							// Self-closing tags such as <br/> undo the descent made when the
							// element was created.
							if(singleTag) {
								if(XMLParser.DEBUG) {
									System.out.println("? SINGLE TAG " + lastContainer);
								}
								if(lastContainer != null) {
									lastContainer = (Element) lastContainer.getParentNode();
								}
							}
							tagName.resetStrBuffer();
							state = TAG_NAME;
							return;
						} else {
							// '/' also enters the attribute name, which is why getTagContent skips
							// a "/" name.
							if(state == ATTR_NAME) {
								if(ch == '/') {
									singleTag = true;
								}
								attrName.addString(ch);
							} else if(state == ATTR_VALUE) {
								// Line breaks inside values become spaces.
								if((ch == 10) || (ch == 13)) {
									ch = ' ';
								}
								attrValue.addString(ch);
							} else if(state == TAG_NAME) {
								// A '/' after the first character of a start tag marks it
								// self-closing and is not part of the name.
								if((ch == '/') && !tagName.isFirstChar('!') && !tagName.isFirstChar('/')) {
									singleTag = true;
								} else {
									tagName.addString(ch);
								}
							}
							ch = readCh();
						}
					}
				}
			}
		} while(ch != -1);
	}

	/**
	 * For "<a> hi  there </a>" the text set on a is " hi there ": each whitespace run becomes one
	 * space, and putText adds the trailing one.
	 */
	private void parseContent() throws IOException {
		ch = readCh();
		while(true) {
			switch (ch) {
				case '<':
					putText();
					ch = readCh();
					parseTag(true);
					space = false;
					break;
				case '&':
					// Unlike plain characters, an entity adds the pending space only when text is
					// not empty.
					if(space && !(flagPreformated)) {
						if(!text.isEmpty()) {
							text.addString(' ');
						}
						space = false;
					}
					substituteIsochars();
					break;
				case ' ':
					if (flagPreformated) {
						text.addString(ch);
					}
					ch = readCh();
					space = true;
					break;
				case 9:
					// A tab becomes four spaces when preformatted text is kept.
					if (flagPreformated) {
						text.addString("    ");
					}
					ch = readCh();
					space = true;
					break;
				// Line breaks only mark pending whitespace and are never copied into text.
				case 13:
					ch = readCh();
					if(ch == 10) {
						ch = readCh();
					}
					space = true;
					break;
				case 10:
					ch = readCh();
					space = true;
					break;
				case -1:
					putText();
					return;
				default:
				  if(space && !(flagPreformated)) {
						text.addString(' ');
					}
				  text.addString(ch);
					space = false;
					ch = readCh();
					break;
			}
		} 
	}
	
	/**
	 * Runs the whole parse, then decides in the finally block whether to hand off XHTML, show the
	 * tree page or report an incomplete load. tagName exists only while this runs.
	 */
	public void parse() throws IOException {
		if(readerToParse == null) { return; }
			
		boolean loadedInBackground = true;
		tagName = new CharBuffer();
		try {
			parseContent();
			parseState = 1;
			readerToParse.close();;
		} catch(IOException e) {
			// Returning here still runs the finally block and its XHTML handoff, but skips the
			// setFinisedParsing call at the end.
			if(isDoctype && parserMustStop) {
				// parsing was stopped after an XHTML doctype
				return;
			}
		}catch (DOMException e) {
			// A DOM error leaves no document element.
			document.setDocumentElement(null);
			if (XMLParser.DUMP_EXCEPTION) {
				e.printStackTrace();
			}
		} catch(Throwable e) {
		  if (!parserMustStop && XMLParser.DUMP_EXCEPTION) {
				e.printStackTrace();
			}
		} finally {
			CharBuffer.clearCache();
			try {
				// Anything that did not reach end of input counts as incomplete.
				if(parseState != 1) parseState = 0;
				// isXHTML is set only by the HTML-after-DOCTYPE check. The document is flagged as
				// XML-formatted, the input is replayed into the HTML parser, and frameInfo is
				// cleared so the steps below skip their window calls.
				if(!isXHTML) {
				  readerToParse.close();
				} else {
					((HTMLDocumentImpl)frameInfo.getDocument()).hasXMLFormat = true;
					frameInfo.startHTMLParser(createXHTMLReader(), this.encoding);
					parserMustStop = true;
					readerToParse.close();
					readerToParse = null;
					frameInfo = null;
				}
			} catch (Exception e) {
			}
			//handle XML tree parsing in the same window
			if (isProduceXMLTree && parseState == 1 && frameInfo != null) {
				// Skipped after the XHTML handoff or a mustStop call, because both leave frameInfo
				// null.
				frameInfo.startHTMLParser(produceXMLTree(), this.encoding);
			}
			if (XMLParser.DUMP) {
				System.out.print("================ XML TREE: ================ \n");
				((NodeImpl) document.getDocumentElement()).dump(" ");
			}
			// An unrequested early end marks the page "not fully loaded" and suppresses the
			// finished-parsing notice below.
			if(!parserMustStop && (parseState == 0)) {
				if(frameInfo != null && !isXHTML) { //Window is null when stop
					frameInfo.setDefaultStatus(" " + ResourceManager.getResourceString("Not_Fully_Loaded", "Page not fully loaded"));
				}
				loadedInBackground = false;
			}
			tagName = null;
		}
		if((null != frameInfo) && (null != frameInfo.getBrowserView()) &&  loadedInBackground) {
			frameInfo.setFinisedParsing(!parserMustStop, false, true);
		}
	}

	/**
	 * Copies buf from index 0 to len, which includes characters of the current block already
	 * consumed, then appends the rest of the reader block by block until read returns -1. A read
	 * error prints its trace and returns what was gathered.
	 */
	private Reader createXHTMLReader() {
		StringBuffer sb = new StringBuffer();
		while (this.len != -1) {
			try {
				sb.append(this.buf, 0, this.len);
				this.len = readerToParse.read(this.buf);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			} 
		}
		return new StringReader(sb.toString());
	}

	/**
	 * parse() sees the flag at the next tag end; with frameInfo cleared, its finally block neither
	 * builds the tree page nor reports status.
	 */
	public void mustStop() {
		parserMustStop = true;
	  frameInfo.setStatusCanceled();
		frameInfo = null;
	}

	public boolean isStopped() {
		return parserMustStop;
	}

	/**
	 * The first element whose name does not start with '?' becomes the document element and the
	 * container. A '?' element is left out of the tree, turns on tree output unless xmlTag was
	 * given, and keeps isFirstTag true.
	 */
	private void putInLastContainer(Element lastElement) {
		if(lastElement == null) {
			return;
		}
		this.lastElement = lastElement;
		if(lastContainer == null) {
			if(((XMLElementImpl)lastElement).getTagName().startsWith("?")) {
				if (!xmlTag) {
					isProduceXMLTree = true;
				}
				if (!isFirstTag) {
					isFirstTag = true;
				}
			} else {
				if (XMLParser.DEBUG) {
					System.out.println("!!!setLastContainer = " + lastElement);
				}
				lastContainer = lastElement;
				document.setDocumentElement(lastElement);
			}
		} else {
			// Once a container exists, every new element is appended to it.
			Node node = lastContainer.appendChild(this.lastElement);
			if(node == null) {
				return;
			}
		}
	}

	/**
	 * Text is set on the current container, and only once a container exists, so text before
	 * the root is discarded.
	 */
	private void putText() {
    // Pending whitespace is kept only as a trailing space after existing text.
    if(space && !(flagPreformated) && !text.isEmpty()) {
      text.addString(' ');
    }
		if(!text.isEmpty()) {
		  if(lastContainer != null) {
			  ((XMLElementImpl)lastContainer).setText(text.toString());
			}
			text.resetStrBuffer();
    } 
	}

	/**
	 * Attributes always go to lastElement, the element whose start tag is being read.
	 */
	private void addAttribute(CharBuffer name, CharBuffer value) {
		if(name == null) {
			return;
		}
		if(XMLParser.DEBUG) {
			System.out.println("name:" + name.toString() + " value:" + value.toString());
		}
		((XMLElementImpl)lastElement).setAttribute(name.toString(), value.toString());
	}

	/**
	 * Filled by readCh. pos is the next index to return and len the count from the last read; both
	 * start at 0, so the first readCh call reads.
	 */
	private char[] buf = new char[8129];
	private int pos, len;

	// return next char
	private final int readCh() throws IOException {
		// Refills only once every buffered character has been returned. A read of 0 or fewer
		// characters returns -1 and leaves pos as it is, so the next call reads again.
		if(pos >= len) {
			try {
				len = readerToParse.read(buf);
			} catch(InterruptedIOException iioe) {
				throw iioe;
			} catch(SocketException se) {
				throw se;
			}
			if(len <= 0) {
				return -1;
			}
			pos = 0;
		}
		if (XMLParser.DUMP)
		{
			System.out.print(buf[pos]);
		}
		return buf[pos++];
	}
	
	public boolean isStopping() {
		return parserMustStop;
	}
	
	/**
	 * For "</b>" inside container "a", "b" from index 1 is compared with "a"; the mismatch sets
	 * the stop flag and the exception leaves parseTag for parse().
	 */
	private void checkCorrectTags() {
		if ((lastContainer != null) && !tagName.equalsAfterChar(1, lastContainer.getTagName())) {
			parserMustStop = true;	
			String nodeName =  lastContainer.getTagName();
			throw new DOMExceptionImpl(DOMException.WRONG_DOCUMENT_ERR, "Illegal closing tag '" + tagName + "' for '" + nodeName + "' !");
		}
	}
	
	/**
	 * URLs of the expanded (minus) and collapsed (plus) marker images in the tree page; they stay
	 * empty when the resources are not found.
	 */
	static String plusImageLocation = "";
	static String minusImageLocation = "";
	/**
	 * Numbers tree nodes in dump order so the ids key_n and content_n pair up; produceXMLTree
	 * resets it.
	 */
	private int idCounter;
	
	static Class resourceHolderClass;
	
	static {
		// The second lookup reuses the class loaded by the first. Any failure, including
		// NoClassDefFoundError from loadClass, is printed and swallowed, so loading XMLParser
		// still succeeds.
		URL plusUrl = null;
		URL minusUrl = null;
		try {
			plusUrl = (resourceHolderClass == null?
					(resourceHolderClass = loadClass("com.zalnoren.mbs.impl.browser.core.resources.ResourceHolder")):
						resourceHolderClass).getResource("images/plus.png"); 
			minusUrl = (resourceHolderClass == null?
					(resourceHolderClass = loadClass("com.zalnoren.mbs.impl.browser.core.resources.ResourceHolder")):
						resourceHolderClass).getResource("images/minus.png"); 
			if (plusUrl != null) {
				plusImageLocation = plusUrl.toString();
			}
			if (minusUrl != null) {
				minusImageLocation = minusUrl.toString();
			}
		}catch(Throwable t) {
			t.printStackTrace();
		}
	}

	
	/**
	 * The tree markup is built first so node numbers start at 0; then the head, the XML
	 * declaration and the script are put in front of it. toggleState(n) looks up key_n and
	 * content_n and swaps the image between minus and plus while showing or hiding the block.
	 */
	private Reader produceXMLTree() {
		StringBuffer sb = new StringBuffer();
		XMLElementImpl elem = (XMLElementImpl) document.getDocumentElement();
		idCounter = 0;
		if (elem != null) {
			dump(sb, elem, 0);
		}
		StringBuffer scrRes = new StringBuffer();
		scrRes.append(" <head>")
		.append("<title>New Document</title>")
		.append("</head>")
		.append("<body>")
		.append(xmlDeclaration)
		.append("<script>")
			.append("function toggleState(level) { ")
				.append("if (eval(\"key_\" + level).src.indexOf(\"minus.png\") != -1) { ")
					.append("eval(\"key_\" + level).src = \"").append(plusImageLocation).append("\";") 
					.append("eval(\"content_\" + level).style.display = \"none\";")
				.append("} else {")
					.append("eval(\"key_\" + level).src = \"").append(minusImageLocation).append("\";")
					.append("eval(\"content_\" + level).style.display = \"block\";")			
				.append("}")
			.append("}")
		.append("</script> ");
		
		sb.insert(0, scrRes.toString());
		sb.append("</body></html>");
		return new StringReader(sb.toString());
	}
	
	/**
	 * Writes elements in pre-order, casting each child to XMLElementImpl. A parent gets a spacer
	 * of depth*16 pixels and a 16-pixel toggle image; a leaf gets depth*16+16, so at depth 1 both
	 * start their text 32 pixels in.
	 */
	public void dump(StringBuffer sb, XMLElementImpl element, int dumpspace) {
		XMLElementImpl firstChild = (XMLElementImpl) ((NodeImpl)element).getFirstChild();
		if (((NodeImpl)element).hasChildNodes()) {
			sb.append(genEmptyImg(dumpspace*16)) 						//first image has no key
			.append(genNameImg(idCounter))							//next are keys
			.append(getTagContent(element)).append("<br>")			//add element content
			.append(addDIV(idCounter)).append("\n");				//add div tag 
		} else {															//do not add key for nodes without children
			sb.append(genEmptyImg(dumpspace*16+16))
			.append(getTagContent(element))							//add element content
			.append("<br>\n");
		}
		idCounter++;
		dumpspace++;

		while (firstChild != null) {
			dump(sb, firstChild, dumpspace);
			firstChild = (XMLElementImpl) ((NodeImpl)firstChild).getNextSibling();
		}
		
		// The end tag is written before the div closes, so collapsing a node hides its end tag
		// too.
		if (((NodeImpl)element).hasChildNodes()) {
			sb.append(genEmptyImg((dumpspace-1)*16+16))
			.append("<b>&lt;/").append(escapeHtml(element.getTagName())).append("&gt;</b>")	//closeTag
			.append("<br>\n");
			sb.append("</div>\n"); 					//close div
		}
	}
	private String genEmptyImg(int count) {
		return "<img width=\"" + (count) + "\" height=\"16\">"; 
	}
	private String genNameImg(int idCounter) {
		return "<img id=\"key_" + idCounter + "\" width=\"16\" height=\"16\" src=\"" + minusImageLocation + "\"" +
		" onClick=\"toggleState('" + idCounter + "');\">";
	}
	private String addDIV(int idCounter) {
		return "<div id=\"content_" + idCounter + "\" style=\"display:block;\">";
	}
	
	/**
	 * Renders the start tag, its attributes and its text as escaped HTML. The tag is shown
	 * self-closed only when the element has no text and no children, and a leaf with text gets its
	 * end tag on the same line.
	 */
	private String getTagContent(XMLElementImpl element) {
		StringBuffer temp = new StringBuffer();
		
		String tagName = escapeHtml(element.getTagName());
		Vector attributeNames = element.getAllAttributeNames();
		int attrCount = attributeNames.size();
		if (attrCount != 0) {
			temp.append(" <b>&lt;").append(tagName).append("</b> ");
			
			for(int i = 0; i < attrCount; i++){
				// The value is looked up by the trimmed name, but the name is printed as stored.
				String atrName = attributeNames.elementAt(i).toString().trim();
				if (atrName.compareTo("") != 0 && atrName.compareTo("/") != 0) {
					temp.append(" ").append(escapeHtml(attributeNames.elementAt(i).toString())).append("=\"").append(escapeHtml(element.getAttributeNode(atrName).getValue())).append("\"");
				}
			}
			
			if (element.getText() != null || ((NodeImpl)element).hasChildNodes()) {
				temp.append("<b>&gt;</b>");
			} else {
				temp.append(" <b>/&gt;</b>");          //final closed tag
			}
		} else {
			if (element.getText() != null || ((NodeImpl)element).hasChildNodes()) {
				temp.append(" <b>&lt;").append(tagName).append("&gt;</b>");
			} else {
				temp.append(" <b>&lt;").append(tagName).append(" /&gt;</b>"); //final closed tag
			}
		}
		
		if (element.getText() != null) {
			temp.append(escapeHtml(element.getText()));
			if (!((NodeImpl)element).hasChildNodes()) {
				temp.append("<b>&lt;/").append(tagName).append("&gt;</b>");
			}
		}
		return temp.toString();
	}

	/**
	 * Escapes the five characters with meaning in HTML; null stays null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Reads up to the closing '?' or '>' into xmlDeclaration. A '<' or end of input calls mustStop
	 * and throws DOMExceptionImpl, so a DOCTYPE whose body holds '<' is rejected. Read errors are
	 * ignored.
	 */
	private void parseXmlDeclaration(boolean xmlTag) {
		try { //load xml version tag <?...> 
			if (xmlTag) {
				xmlDeclaration.addString("&lt;?");
				do {
					ch = readCh();
					xmlDeclaration.addString(ch);
					if (ch == '<' || ch == '>' || ch == -1) { 
						mustStop();
						throw new DOMExceptionImpl(DOMException.WRONG_DOCUMENT_ERR, "Not Valid XML declaration! ");
					}
				} while (ch != '?');
				xmlDeclaration.addString("&gt; <br>");
			} else { //load doctype tag <!DOCTYPE...>
				// ch is on the first character after "!DOCTYPE" and its whitespace, so it is
				// written first.
				xmlDeclaration.addString("&lt; !DOCTYPE " + (char) ch);
				do {
					ch = readCh();
					xmlDeclaration.addString(ch);
					if (ch == '<' || ch == -1) { 
						mustStop();
						throw new DOMExceptionImpl(DOMException.WRONG_DOCUMENT_ERR, "Not Valid XML declaration! ");
					}
				} while (ch != '>');
				xmlDeclaration.addString("<br>");
			} 
		}catch(IOException ioe) { 
		}
	}
 
	/**
	 * Turns a missing class into NoClassDefFoundError, which the static block catches.
	 */
	static Class loadClass(String className) {
		try { return Class.forName(className); }
		 catch(ClassNotFoundException ex) {
			 throw new NoClassDefFoundError(ex.getMessage());
		 }
	}
}
