/*
 * Recursive-descent parser that turns the token stream of a Lexer into rules of a
 * CSSStyleSheetImpl, with one private method per grammar production. Every method works on the
 * shared lookahead field token: it tests token.type, consumes what it matches through
 * lexer.nextToken, and leaves the first unmatched token for the next method, returning false when
 * its production does not fit or an exception was swallowed by handleException. Selector methods
 * fill cssSelector and ruleSelectors and raise the rule's specificity, while declaration and its
 * helpers assemble the value string and store it in the current rule's CSSProperties. parse
 * handles a whole sheet, parseInlineStyle a style attribute and parseRule a single rule; an
 * @import is fetched and parsed by a nested CSSParser that writes into the same sheet.
 */
package com.zalnoren.mbs.impl.browser.core.css;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.parser.CharBuffer;
import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;
import com.zalnoren.mbs.impl.browser.core.parser.Parser;
import com.zalnoren.mbs.impl.browser.core.parser.ParserConstants;
import com.zalnoren.mbs.impl.browser.core.render.HTMLDocumentImpl;
import com.zalnoren.mbs.impl.handler.base.ParseURL;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * The parser of Cascading Style Sheets ( CSS ) code.
 */
public class CSSParser
  extends ParserConstants
  implements Parser {
  /**
   * Show debugging information during parsing
   */
  public static final boolean DEBUG = Boolean.getBoolean( "browser.css.parser.debug" );
  /**
   * Dump parse results to standard output
   */
  public static final boolean DUMP = Boolean.getBoolean( "browser.css.parser.dump" );
  /**
   * Dump recovery information of the style sheet loop
   */
  public static final boolean DUMP2 = Boolean.getBoolean( "browser.cssparser.fix.dump" );

  /**
   * Source of tokens; every production pulls the next token from it.
   */
  private Lexer lexer;
  /**
   * Current lookahead token. A production that succeeds leaves it on the first token after what it
   * matched; some productions that fail have already advanced it as well.
   */
  private Token token;

  /**
   * Document the parsed values are stored against through CSSProperties.put, also handed on to the
   * parsers of imported sheets.
   */
  private HTMLDocumentImpl htmlDoc;

  /**
   * Sheet that receives the finished rules; nested import parsers share this same instance, so
   * imported rules land in it too.
   */
  private CSSStyleSheetImpl cssStyleSheet;
  /**
   * Rule under construction. ruleset replaces it at each start and after each comma, and
   * parseInlineStyle uses a selector-less one as a holder for properties.
   */
  private CSSStyleRuleImpl currentStyleRule;
  /**
   * Properties of currentStyleRule, fetched again by declaration just before each store.
   */
  private CSSProperties currentCSSProperties;

  /**
   * Simple selectors collected by simple_selector for the selector being parsed; selector copies
   * them into the rule in source order and then empties this vector.
   */
  private Vector ruleSelectors = new Vector();
  /**
   * Simple selector being filled; created lazily by whichever part (tag, id, class, attribute,
   * pseudo) comes first, and set back to null by selector after each combinator so the next
   * compound starts fresh.
   */
  private CSSSelector cssSelector;
  /**
   * State of the latest attribute selector, carried from the parse of the bracket contents to the
   * addAttribute call.
   */
  private int lastAttrMatchType = 0;
  private String lastAttrName = null;
  private String lastAttrValue = null;

  /**
   * Text of the declaration value being assembled; declaration resets it to an empty string, and
   * term, unary_operator, operatorRule, function and hexcolor append to it.
   */
  private String value;
  private boolean importsEnded = false;
  private Vector importChain = new Vector();

  private boolean parserMustStop = false;

  /**
   * Set by simple_selector when whitespace followed the simple selector; combinator reads it to
   * recognise a descendant combinator, which has no token of its own.
   */
  private boolean spaceAfterSimpleSelector;
  /**
   * Whether the simple selector being parsed has matched any part; reset at the start of each
   * simple_selector call.
   */
  boolean hasSelector = false;

  private int parseState = -1;

  /**
   * Creates a parser.
   * 
   * @param lexer Lexer - The lexer.
   * @param cssStyleSheet CSSStyleSheetImpl - The CSS style sheet.
   * @param htmlDoc HTMLDocumentImpl - The HTML document.
   */
  public CSSParser( Lexer lexer, CSSStyleSheetImpl cssStyleSheet, HTMLDocumentImpl htmlDoc ) {
    // No tokens are read here; the first one is fetched by whichever entry point is called.
    this.lexer = lexer;
    this.cssStyleSheet = cssStyleSheet;
    this.htmlDoc = htmlDoc;
  }

  /**
   * Parses the style sheet.
   */
  public void parse() {
    // The lookahead is primed once, and a failure here is only reported before stylesheet runs.
    // parse returns nothing: the result lives in cssStyleSheet, and the boolean from stylesheet
    // only chooses the dump message.
    try {
      token = lexer.nextToken();
    } catch( Exception e ) {
      handleException( e );
    }
    if( stylesheet() ) {
      if( DUMP ) {
        System.out.println( "No Errors" );
        cssStyleSheet.dump();
      }
    } else {
      if( DUMP ) {
        System.out.print( "Sorry, but you must fix the css code" );
      }
    }
  }

  /**
   * Swallows every exception. IOExceptions are reported, with a dump of the sheet built so far,
   * only when the handler.http.exceptions system property is true; others print their stack trace
   * only when DUMP is on. Callers then return false from their production.
   */
  private void handleException( Exception e ) {
    if( e instanceof IOException ) {
      // connection problems in the middle of parsing...
      if( Boolean.getBoolean( "handler.http.exceptions" ) ) {
        System.out.println( "IO Exception while parsing CSS in document: " + htmlDoc );
        System.out.print( "Currently CSS sheet is: " );
        cssStyleSheet.dump();
      }
    } else {
      if( DUMP ) {
        e.printStackTrace();
      }
    }
  }

  /**
   * For inline styles Parses the HTML Style attribute like name of the attribute is of the form "property-name: value
   * [ ; property-name: value]"
   * 
   * @return The CSS properties.
   */
  public CSSProperties parseInlineStyle() {
    // Parses a brace-less declaration list such as 'color: red; margin: 0'. The properties collect
    // in a fresh selector-less rule that is not added to the sheet, and its CSSProperties is
    // returned; null comes back only when an exception escapes here. An empty attribute passes
    // because declaration accepts the empty production.
    try {
      // fetch first token
      token = lexer.nextToken();

      // owner node of the style sheet
      Element ownerNode = null;
      if( cssStyleSheet != null ) {
        ownerNode = ( Element )cssStyleSheet.getOwnerNode();
      }

      // inline style has no selectors
      currentStyleRule = new CSSStyleRuleImpl();

      // process all the properties; the style attribute can be an empty string
      if( !declaration() ) {
        if( DUMP ) {
          System.out.println( "inline style : ignore first declaration" );
        }
        skipWrongDeclaration();
      }

      // Type 0 is the semicolon (stylesheet reports 'no semi' for it) and 127 is whitespace. Each
      // pass consumes one semicolon, skips whitespace and parses the next declaration; a failing
      // declaration is skipped up to the next semicolon, '}' or type 21, so 'a: 1 ) ; b: 2' keeps
      // a and b. The loop ends at the first token after a declaration that is not a semicolon.
      while( token.type == 0 ) {
        token = lexer.nextToken();
        while( token.type == 127 ) {
          token = lexer.nextToken();
        }
        if( !declaration() ) {
          if( DUMP ) {
            System.out.println( "inline style : ignore declaration" );
          }
          skipWrongDeclaration();
        }
      }

      return currentStyleRule.getCSSProperties();
    } catch( Exception e ) {
      handleException( e );
      return null;
    }
  }

  /**
   * Parses the style sheet.
   * 
   * @return Rule - A CSS Style Declaration rule.
   */
  public CSSStyleRuleImpl parseRule() {
    // Parses one ruleset; its rules are also added to cssStyleSheet as they are parsed. For 'h1,
    // h2 { color: red }' the rule for h1 is added when the comma is read and the rule for h2 after
    // the block, and only the last one, for h2, is returned.
    try {

      // fetch first token
      token = lexer.nextToken();
      if( !ruleset( true ) ) {
        if( DUMP ) {
          System.out.println( "no rule" );
        }
        return null;
      }
      return currentStyleRule;
    } catch( Exception e ) {
      handleException( e );
      return null;
    }
  }

  /**
   * <stylesheet> ::= [ CHARSET_SYM STRING ';' ]? <br>
   * [S|CDO|CDC]* [ <import> [S|CDO|CDC]* ]* <br>
   * [ [ <ruleset> | <media> | <page> | <font_face>]<br>
   * [S|CDO|CDC]* ]*
   * 
   * @return True, if could parse style sheet.
   */
  private boolean stylesheet() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [1] StyleSheet" );
      }
      // Optional leading statement of the grammar: keyword type 115, a STRING (type 122) and a
      // semicolon. Any deviation makes the whole sheet fail, since stylesheet returns false before
      // reading a single rule.
      if( token.type == 115 ) {
        do {
          token = lexer.nextToken();
        } while( token.type == 127 );
        if( token.type != 122 ) {
          if( DEBUG ) {
            System.out.println( "Exit [1] StyleSheet : no STRING" );
          }
          return false;
        } else {
          do {
            token = lexer.nextToken();
          } while( token.type == 127 );
          if( token.type != 0 ) {
            if( DEBUG ) {
              System.out.println( "Exit [1] StyleSheet : no semi" );
            }
            return false;
          }
        }
        token = lexer.nextToken();
      }
      // Whitespace and the two other token types the grammar allows between statements are dropped
      // before the first statement.
      while( token.type == 127 || token.type == 126
             || token.type == 125 ) {
        token = lexer.nextToken();
      }
      // Reset so @import rules ahead of the first ruleset are fetched; ruleset sets it to true
      // once one completes.
      importsEnded = false;

      // Runs until a null token or type 21. Inside, the alternatives are tried in order and the
      // first match consumes its statement, after which filler between statements is skipped. When
      // no alternative accepts the current token, that token is dropped and the alternatives are
      // tried again on the next one, which is how junk between rules is passed over.
      while( token != null && token.type != 21 ) {
        // importRule is tried first and at_keyWord last, so known at-rules are parsed by their own
        // methods before an unknown at-rule is skipped with its block.
        while( importRule() ||
               ruleset( true ) ||
               media() ||
               page() ||
               font_face() ||
               at_keyWord() ) {
          while( token.type == 127 || token.type == 126 || token.type == 125 ) {
            token = lexer.nextToken();
          }
        }
        if( DUMP2 ) {
          System.out.println( "?? repeat ruleset before exit = " + token );
        }
        token = lexer.nextToken();
      }

    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [1] StyleSheet : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [1] StyleSheet" );
    }
    return true;
  }

  /**
   * <import> ::= IMPORT_SYM S* [STRING|URI] S* [ <medium> [ ',' <medium> ]* ]? ';' S*
   * 
   * @return True, if could parse import rule.
   */
  private boolean importRule() {
    try {
      if( DEBUG ) {
        System.out.println( "-----------------\nEnter [2] importRule " );
      }
      if( token.type != 119 ) {
        if( DEBUG ) {
          System.out.println( "Exit [2] importRule : no import" );
        }
        return false;
      }
      do {
        token = lexer.nextToken();
      } while( token.type == 127 );

      // Type 119 is the @import keyword, and the link must be a STRING or a URI (type 103). The
      // link text is captured here; importURLRule strips a url(...) wrapper if the text has one.
      String linkToImport = token.text;
      if( token.type != 122 && token.type != 103 ) {
        if( DEBUG ) {
          System.out.println( "Exit [2] importRule : no STRING or URI" );
        }
        return false;
      }
      do {
        token = lexer.nextToken();
      } while( token.type == 127 );

      // acceptedMedia stays false only when a media list is given and none of its names passes
      // BrowserUtils.isMediaSupported; with no list the import applies to all media. Example:
      // '@import "p.css" print, screen;' is fetched if either print or screen is supported.
      boolean acceptedMedia = false;
      CharBuffer charbuf = new CharBuffer();
      charbuf.resetStrBuffer();

      if( medium( charbuf ) ) {
        acceptedMedia = true;
        // The first medium sets acceptedMedia outright; each further name after a comma (type 10)
        // can only switch it on. charbuf is reset after each name so every check sees a single
        // medium.
        if( !BrowserUtils.isMediaSupported( charbuf.toString() ) ) {
          acceptedMedia = false;
        }
        charbuf.resetStrBuffer();
        if( token.type != 0 ) {
          while( token.type == 10 ) {
            do {
              token = lexer.nextToken();
            } while( token.type == 127 );
            if( !medium( charbuf ) ) {
              if( DEBUG ) {
                System.out.println( "Exit [2] importRule : no medium" );
              }
              return false;
            }
            acceptedMedia = acceptedMedia || BrowserUtils.isMediaSupported( charbuf.toString() );
            charbuf.resetStrBuffer();
          }
        }
      } else {
        // no media list: import for all media
        acceptedMedia = true;
      }

      while( token.type == 127 ) {
        token = lexer.nextToken();
      }
      // Without the closing semicolon the rule fails with the tokens read so far already consumed,
      // and stylesheet goes on with its other alternatives on the current token.
      if( token.type != 0 ) {
        if( DEBUG ) {
          System.out.println( "Exit [2] importRule : no semi" );
        }
        return false;
      }

      // start importing here
      if( !importsEnded && acceptedMedia ) {
        // The fetch happens during parsing, so the imported rules are added to the sheet ahead of
        // any rule that follows this @import. An @import after a ruleset, or for unsupported
        // media, is consumed with no effect.
        importURLRule( linkToImport );
      }

      token = lexer.nextToken();
    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [2] importRule : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [2] importRule" );
    }
    return true;
  }

  /**
   * <media> ::= MEDIA_SYM S* <medium> [ ',' S* <medium> ]* '{' S* <ruleset>* '}' S*
   * 
   * @return True, if could parse media.
   */
  private boolean media() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [3] media" );
      }
      if( token.type != 117 ) {
        if( DEBUG ) {
          System.out.println( "Exit [3] media : no media" );
        }
        return false;
      }
      do {
        token = lexer.nextToken();
      } while( token.type == 127 );

      boolean acceptedMedia = false;
      CharBuffer charbuf = new CharBuffer();
      charbuf.resetStrBuffer();

      if( !medium( charbuf ) ) {
        if( DEBUG ) {
          System.out.println( "Exit [3] media : no medium" );
        }
        return false;
      }
      // Type 117 is the @media keyword. acceptedMedia starts false, so this is just the support
      // check of the first medium; '@media print, screen { ... }' is accepted if either name is
      // supported.
      acceptedMedia = acceptedMedia || BrowserUtils.isMediaSupported( charbuf.toString() );

      charbuf.resetStrBuffer();
      while( token.type == 10 ) {
        do {
          token = lexer.nextToken();
        } while( token.type == 127 );
        if( !medium( charbuf ) ) {
          if( DEBUG ) {
            System.out.println( "Exit [3] media : no medium" );
          }
          return false;
        }
        acceptedMedia =
          acceptedMedia || BrowserUtils.isMediaSupported( charbuf.toString() );
        charbuf.resetStrBuffer();
      }
      if( token.type != 1 ) {
        if( DEBUG ) {
          System.out.println( "Exit [3] media : no left {" );
        }
        return false;
      }
      do {
        token = lexer.nextToken();
      } while( token.type == 127 );

      // Rulesets inside the block are always parsed so their tokens are consumed, but they reach
      // the sheet only when acceptedMedia is true. The loop ends at the first token that does not
      // start a ruleset.
      while( ruleset( acceptedMedia ) )
        ;

      // If that token is not '}', skipTheBlock treats the block's '{' as still open and consumes
      // through its matching '}', so stylesheet resumes after the @media block.
      if( token.type != 2 ) {
        if( DEBUG ) {
          System.out.println( "Exit [3] media : no right }" );
        }
        skipTheBlock();
        return false;
      }
      do {
        token = lexer.nextToken();
      } while( token.type == 127 );

    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [3] media : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [3] media" );
    }
    return true;
  }

  /**
   * <medium> ::= IDENT S*
   * 
   * @param charbuf CharBuffer - A buffer containing medium rule.
   * @return True, if could parse medium.
   */
  private boolean medium( CharBuffer charbuf ) {
    try {

      if( DEBUG ) {
        System.out.println( "Enter [4] medium" );
      }
      if( token.type != 121 ) {
        if( DEBUG ) {
          System.out.println( "Exit [4] medium : no ident" );
        }
        return false;
      }
      // charbuf is appended to, not replaced; callers reset it between names so each support check
      // sees one medium.
      charbuf.addString( token.text );
      do {
        token = lexer.nextToken();
      } while( token.type == 127 );

    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [4] medium : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [4] medium" );
    }
    return true;
  }

  /**
   * <page> ::= PAGE_SYM S* pseudo_page? '{' S* <declaration> [ ';' S* <declaration> ]* '}' S*
   * 
   * @return True, if could parse page.
   */
  private boolean page() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [5] page" );
      }
      if( token.type != 118 ) {
        if( DEBUG ) {
          System.out.println( "Exit [5] page : no page" );
        }
        return false;
      }
      do {
        token = lexer.nextToken();
      } while( token.type == 127 );
      // Type 118 is the @page keyword. IDENT tokens right after it are consumed and ignored, then
      // an optional ':' IDENT pseudo page whose absence is not an error.
      while( token.type == 121 ) {
        token = lexer.nextToken();
      }

      if( !pseudo_page() ) {
        // ignore pseudo page names
        ;
      }
      if( token.type != 1 ) {
        if( DEBUG ) {
          System.out.println( "Exit [5] page : no left {" );
        }
        return false;
      }
      do {
        token = lexer.nextToken();
      } while( token.type == 127 );

      // Declarations here are stored in currentStyleRule; when called from stylesheet, that is the
      // fresh rule created by the ruleset attempt that ran just before, and page itself adds no
      // rule to the sheet.
      if( !declaration() ) {
        if( DEBUG ) {
          System.out.println( "Exit [5] page : no declaration" );
        }
        return false;
      }
      // After each declaration a semicolon (type 0) leads to another declaration, '}' ends the
      // block and anything else fails. Because declaration accepts the empty production, 'a: 1; }'
      // passes: the empty declaration after the semicolon leaves '}' for the next round.
      while( true ) {
        if( token.type != 0 ) {
          if( token.type != 2 ) {
            if( DEBUG ) {
              System.out.println( "Exit [5] page : no right }" );
            }
            return false;
          }
          do {
            token = lexer.nextToken();
          } while( token.type == 127 );
          break;
        }
        do {
          token = lexer.nextToken();
        } while( token.type == 127 );
        if( !declaration() ) {
          if( DEBUG ) {
            System.out.println( "Exit [5] page : no declaration" );
          }
          return false;
        }
      }

    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [5] page : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [5] page" );
    }
    return true;
  }

  /**
   * <pseudo_page> ::= ':' IDENT
   * 
   * @return True, if could parse pseudo page.
   */
  private boolean pseudo_page() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [6] pseudo_page" );
      }
      if( token.type != 9 ) {
        if( DEBUG ) {
          System.out.println( "Exit [6] pseudo_page : no colon" );
        }
        return false;
      }
      // No whitespace is skipped between ':' and the name.
      token = lexer.nextToken();
      if( token.type != 121 ) {
        if( DEBUG ) {
          System.out.println( "Exit [6] pseudo_page : no ident" );
        }
        return false;
      }
      token = lexer.nextToken();

    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [6] pseudo_page : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [6] pseudo_page" );
    }
    return true;
  }

  /**
   * <font_face> ::= FONT_FACE_SYM S* '{' S* <declaration> [ ';' S* <declaration> ]* '}' S*
   */
  private boolean font_face() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [7] font_face" );
      }
      // Same block loop as page, keyed on type 116, with no page name part.
      if( token.type != 116 ) {
        if( DEBUG ) {
          System.out.println( "Exit [7] font_face : no font_face" );
        }
        return false;
      }
      do {
        token = lexer.nextToken();
      } while( token.type == 127 );
      if( token.type != 1 ) {
        if( DEBUG ) {
          System.out.println( "Exit [7] font_face : no left {" );
        }
        return false;
      }

      do {
        token = lexer.nextToken();
      } while( token.type == 127 );
      if( !declaration() ) {
        if( DEBUG ) {
          System.out.println( "Exit [7] font_face : no declaration" );
        }
        return false;
      }
      while( true ) {
        if( token.type != 0 ) {
          if( token.type != 2 ) {
            if( DEBUG ) {
              System.out.println( "Exit [7] font_face : no right }" );
            }
            return false;
          }

          do {
            token = lexer.nextToken();
          } while( token.type == 127 );
          break;
        }
        do {
          token = lexer.nextToken();
        } while( token.type == 127 );

        if( !declaration() ) {
          if( DEBUG ) {
            System.out.println( "Exit [7] font_face : no declaration" );
          }
          return false;
        }
      }

    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [7] font_face : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [7] font_face" );
    }
    return true;
  }

  /**
   * <operator>? ::= '/' S* | ',' S* | /* empty
   * 
   * @return True, if could parse operator rule.
   */
  private boolean operatorRule() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [8] operatorRule" );
      }
      // Types 11 and 10 are the '/' and ',' of the grammar; their text is appended with no added
      // space. The method returns true even when no operator is present, so the loop in expr ends
      // only when term fails; '1px/2px' builds the value '1px/2px'.
      if( token.type == 11 || token.type == 10 ) {
        value = value.concat( token.text );
        token = lexer.nextToken();
      }
      while( token.type == 127 ) {
        token = lexer.nextToken();
      }
    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [8] operatorRule : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [8] operatorRule" );
    }
    return true;
  }

  /**
   * <combinator> ::= '+' S* | '>' S*
   * 
   * @return True, if could parse combinator.
   */
  private boolean combinator() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [9] combinator" );
      }

      // A combinator is taken for '+' (type 12) or '>' (type 14), or, with no token of its own,
      // when whitespace followed the previous simple selector and the next token is not '{'. So
      // 'div p {' gives a descendant combinator before p, while 'div {' gives none.
      if( token.type == 12 || token.type == 14 ) {
        // explicit '+' or '>' combinator
      } else if( spaceAfterSimpleSelector && token.type != 1 ) {
        if( DEBUG ) {
          System.out.println( "descendant combinator for " + token );
        }
      } else {
        if( DEBUG ) {
          System.out.println( "Exit [9] no combinator " + token );
        }
        return false;
      }

      // The type is stored on the simple selector just finished, still held in cssSelector: 2 for
      // '+', 3 for '>', 1 for descendant. The '+' and '>' tokens are consumed; the descendant case
      // consumes nothing.
      if( token.type == 12 ) {
        cssSelector.combinatorType = 2;
        token = lexer.nextToken();
      } else if( token.type == 14 ) {
        cssSelector.combinatorType = 3;
        token = lexer.nextToken();
      } else {
        // descendant (whitespace) combinator
        cssSelector.combinatorType = 1;
      }

      while( token.type == 127 ) {
        token = lexer.nextToken();
      }
    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [9] combinator : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [9] combinator" );
    }
    return true;
  }

  /**
   * <unary_operator> ::= '-' | '+'
   * 
   * @return True, if could parse unary operator rule.
   */
  private boolean unary_operator() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [10] unary_operator" );
      }
      // Types 13 and 12 are '-' and '+'; the sign's text goes into value directly before the
      // term's text.
      if( token.type != 13 && token.type != 12 ) {
        if( DEBUG ) {
          System.out.println( "Exit [10] unary_operator : no unary_operator" );
        }
        return false;
      }

      value = value.concat( token.text );
      token = lexer.nextToken();
    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [10] unary_operator : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [10] unary_operator" );
    }
    return true;
  }

  /**
   * <property> ::= IDENT S*
   * 
   * @return True, if could parse property rule.
   */
  private boolean property() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [11] property" );
      }
      // Only checks and consumes the IDENT; declaration captured the property name before calling
      // this.
      if( token.type != 121 ) {
        if( DEBUG ) {
          System.out.println( "Exit [11] property : no ident" );
        }
        return false;
      }
      do {
        token = lexer.nextToken();
      } while( token.type == 127 );

    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [11] property : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [11] property" );
    }
    return true;
  }

  /**
   * <ruleset> ::= <rule> <br>
   * | <rule> ',' <ruleset> <br>
   * <rule> ::= <selector>+ '{' <declaration> [ ';' <declaration> ]* '}'
   * 
   * @param addRules True to add the parsed rule to the CSS style sheet.
   * @return True, if could parse the <ruleset> rule.
   */
  public boolean ruleset( boolean addRules ) {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [12] ruleset" );
      }

      // A fresh rule for every attempt; if selector fails, this rule is simply dropped.
      currentStyleRule = new CSSStyleRuleImpl();

      if( !selector() ) {
        if( DEBUG ) {
          System.out.println( "Exit [12] ruleset : no selector" );
        }
        return false;
      }
      // One pass per selector of a comma group: a comma (type 10) closes the current rule and
      // starts another, and any other token must lead into the declaration block.
      while( true ) {
        if( token.type != 10 ) {
          while( token.type == 127 ) {
            token = lexer.nextToken();
          }
          // Without '{' after the selectors, skipNextBlock drops tokens through the next block, so
          // a stray token between the selectors and '{' costs the whole rule, block included.
          if( token.type != 1 ) {
            if( DEBUG ) {
              System.out.println( "Exit [12] ruleset : no left {" );
            }
            skipNextBlock();
            return false;
          }
          do {
            token = lexer.nextToken();
          } while( token.type == 127 );

          // On failure skipWrongDeclaration moves to the next semicolon, '}' or type 21, so the
          // rest of the block is still read.
          if( !declaration() ) {
            if( DUMP ) {
              System.out.println( "[12] ruleset : ignore first declaration" );
            }
            skipWrongDeclaration();
          }
          while( true ) {
            // A semicolon leads to the next declaration. Any token that is neither semicolon, '}'
            // nor type 21 is junk after a declaration and is skipped; '{ a: 1 ) ; b: 2 }' keeps a
            // and b. At '}' the brace and trailing whitespace are consumed and the rule is added
            // when addRules is set; type 21 inside the block fails the rule.
            if( token.type != 0 ) {
              if( token.type != 2 && token.type != 21 ) {
                skipWrongDeclaration();
                while( token.type == 127 ) {
                  token = lexer.nextToken();
                }
                continue;
              }
              if( token.type != 2 ) {
                if( DEBUG ) {
                  System.out.println( "Exit [12] ruleset : no right }" );
                }
                return false;
              }
              do {
                token = lexer.nextToken();
              } while( token.type == 127 );
              if( addRules ) {
                cssStyleSheet.addRule( currentStyleRule );
              }

              break;
            }
            do {
              token = lexer.nextToken();
            } while( token.type == 127 );

            if( !declaration() ) {
              if( DUMP ) {
                System.out.println( "[12] ruleset : ignore declaration" );
              }
              skipWrongDeclaration();
            }
          }
          break;
        }
        else {
          // At a comma the rule for the selectors so far is added at once, before any of its
          // declarations has been read.
          if( addRules ) {
            cssStyleSheet.addRule( currentStyleRule );
          }

          // The next rule is constructed from the previous rule's CSSProperties, and the block's
          // declarations are later stored only through the last rule; what the earlier rules of
          // the group end up with depends on what this constructor does with the object it
          // receives.
          CSSProperties oldProps = currentStyleRule.getCSSProperties();
          currentStyleRule = new CSSStyleRuleImpl( oldProps );

          do {
            token = lexer.nextToken();
          } while( token.type == 127 );

          if( !selector() ) {
            if( DEBUG ) {
              System.out.println( "Exit [12] ruleset : no selector" );
            }
            return false;
          }
        }
      }
    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [12] ruleset : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [12] ruleset" );
    }

    // Reached only after a complete ruleset, rulesets inside @media included, so any later @import
    // is no longer fetched.
    importsEnded = true;
    return true;
  }

  /**
   * <selector> ::= <simple_selector> combinator? <br>
   * <selector> ::= <simple_selector> combinator? <selector>
   * 
   * @return True, if could parse <selector> rule.
   */
  private boolean selector() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [13] selector " + token );
      }
      if( !simple_selector() ) {
        if( DEBUG ) {
          System.out.println( "Exit [13] selector : no simple_selector" );
        }
        return false;
      }
      // Each combinator is stored on the last simple selector, then cssSelector is cleared so the
      // next simple_selector starts a new one. If no simple selector follows, the loop ends and
      // the combinator stays on the last one.
      while( combinator() ) {
        cssSelector = null;
        if( !simple_selector() ) {
          break;
        }
      }
      cssSelector = null;

    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [13] selector : " + e.getMessage() );
      }
      return false;
    }

    // Simple selectors go into the rule in source order, each carrying the combinator that follows
    // it; 'ul > li' gives [UL with type 3, LI]. Emptying the vector keeps the next selector of a
    // comma group separate.
    int numberOfSelectors = ruleSelectors.size();
    currentStyleRule.selectors = new CSSSelector[numberOfSelectors];
    ruleSelectors.copyInto( currentStyleRule.selectors );
    ruleSelectors.removeAllElements();
    if( DEBUG ) {
      System.out.println( "Exit [13] selector" );
    }
    return true;
  }

  /**
   * <simple_selector> ::= element_name [ HASH | class | attrib | pseudo ]* <br>
   * | [ HASH | class | attrib | pseudo ]+
   * 
   * @return True, if could parse <simple_selector> rule.
   */
  private boolean simple_selector() {
    try {

      if( DEBUG ) {
        System.out.println( "Enter [14] simple_selector" );
      }
      // After an optional element name, id (HASH, type 120), class, attribute and pseudo parts may
      // repeat in any order.
      hasSelector = false;

      if( element_name() ) {
        hasSelector = true;
      }

      while( ( token.type == 120 ) ||
             ( classRule() ) ||
             ( attrib() ) ||
             ( pseudo() ) ) {
        if( token.type == 120 ) {
          // The first character of the HASH text is dropped before it becomes the selector id; the
          // token itself is modified.
          token.text = token.text.substring( 1 );
          if( cssSelector == null ) {
            cssSelector = new CSSSelector();
          }
          cssSelector.selectorID = token.text;
          // Specificity weights are 10000 per id, 100 per class, attribute or pseudo and 1 per
          // element name; 'p#main .note' gives 1 + 10000 + 100 = 10101.
          currentStyleRule.incSpecificity( 10000 );

          token = lexer.nextToken();
        }

        hasSelector = true;
      }

      // Trailing whitespace is consumed here but remembered, since it may be a descendant
      // combinator that combinator still has to recognise.
      if( token.type == 127 ) {
        spaceAfterSimpleSelector = true;
        while( token.type == 127 ) {
          token = lexer.nextToken();
        }
      } else {
        spaceAfterSimpleSelector = false;
      }

      if( !hasSelector ) {
        if( DEBUG ) {
          System.out.println( "Exit [14] simple_selector : no simple_selector" );
        }
        return false;
      }

    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [14] simple_selector : " + e.getMessage() );
      }
      return false;
    }

    // The selector is appended only when some part matched. cssSelector is not cleared here, so
    // combinator can still set the combinator type on it.
    ruleSelectors.addElement( cssSelector );

    if( DEBUG ) {
      System.out.println( "Exit [14] simple_selector " + token );
    }
    return true;
  }

  /**
   * <class> ::= '.' IDENT
   * 
   * @return True, if could parse <class> rule.
   */
  private boolean classRule() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [15] classRule" );
      }
      // Type 8 is the dot. It is consumed before the IDENT check, so a '.' with no name fails with
      // the dot already read.
      if( token.type != 8 ) {
        if( DEBUG ) {
          System.out.println( "Exit [15] classRule : no dot" );
        }
        return false;
      }
      token = lexer.nextToken();
      if( token.type != 121 ) {
        if( DEBUG ) {
          System.out.println( "Exit [15] classRule : no ident" );
        }
        return false;
      }
      if( cssSelector == null ) {
        cssSelector = new CSSSelector();
      }

      cssSelector.addSelectorClass( token.text );
      currentStyleRule.incSpecificity( 100 );

      token = lexer.nextToken();
    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [15] classRule : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [15] classRule" );
    }

    return true;
  }

  /**
   * <element_name> ::= IDENT | '*'
   * 
   * @return True, if could parse <element_name> rule.
   */
  private boolean element_name() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [16] element_name" );
      }

      if( token.type != 121 && token.type != 15 ) {
        if( DEBUG ) {
          System.out.println( "Exit [16] element_name : no ident or star but token=" + token );
        }
        return false;
      }
      if( cssSelector == null ) {
        cssSelector = new CSSSelector();
      }
      // Upper-casing and interning make 'div' and 'DIV' give the same selectorTag instance; '*' is
      // stored as written.
      cssSelector.selectorTag = token.text.toUpperCase().intern();

      // '*' (type 15) marks the sheet as needing every rule checked and adds no specificity. A
      // named tag adds 1 and is registered with the sheet under its tagHash, computed from the
      // text as written.
      if( token.type == 15 ) {
        // universal selector: every rule has to be checked
        cssStyleSheet.checkAllRules = true;
      } else {
        currentStyleRule.incSpecificity( 1 );
        int tagHash = tagHash( token.text );
        cssStyleSheet.setTagInRulesSelectors( tagHash, true );
      }

      token = lexer.nextToken();
    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [16] element_name : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [16] element_name" );
    }
    return true;
  }

  /**
   * <attrib> ::= '[' S* IDENT S* [ [ '=' | INCLUDES | DASHMATCH ] S* [ IDENT | STRING ] S* ]? ']'
   * 
   * @return True, if could parse <attrib> rule.
   */
  private boolean attrib() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [17] attrib" );
      }
      if( token.type != 5 ) {
        if( DEBUG ) {
          System.out.println( "Exit [17] attrib : no left brack" );
        }
        return false;
      }
      do {
        token = lexer.nextToken();
      } while( token.type == 127 );
      if( token.type != 121 ) {
        if( DEBUG ) {
          System.out.println( "Exit [17] attrib : no IDENT" );
        }
        return false;
      }
      lastAttrName = token.text;
      do {
        token = lexer.nextToken();
      } while( token.type == 127 );
      // '=' (type 16) maps to match type 1, type 124 to 2 and type 123 to 3, and the value that
      // follows may be an IDENT or a STRING.
      if( token.type == 16 || token.type == 124 || token.type == 123 ) {
        switch( token.type ) {
          case 16:
            lastAttrMatchType = 1;
            break;
          case 123:
            lastAttrMatchType = 3;
            break;
          case 124:
            lastAttrMatchType = 2;
            break;
          default:
            break;
        }

        do {
          token = lexer.nextToken();
        } while( token.type == 127 );
        if( token.type != 121 && token.type != 122 ) {
          if( DEBUG ) {
            System.out.println( "Exit [17] attrib : no IDENT or STRING" );
          }
          return false;
        }
        lastAttrValue = token.text;
        do {
          token = lexer.nextToken();
        } while( token.type == 127 );
      }
      if( token.type != 6 ) {
        if( DEBUG ) {
          System.out.println( "Exit [17] attrib : no right brack" );
        }
        return false;
      }

      // Any attribute selector marks the sheet as needing every rule checked; the attribute goes
      // into the selector's CSSSelectorAttributes, created on first use.
      cssStyleSheet.checkAllRules = true;
      if( cssSelector == null ) {
        cssSelector = new CSSSelector();
      }
      if( cssSelector.selectorAttributes == null ) {
        cssSelector.selectorAttributes = new CSSSelectorAttributes();
      }
      cssSelector.selectorAttributes.addAttribute( lastAttrMatchType,
                                                   lastAttrName,
                                                   lastAttrValue );
      currentStyleRule.incSpecificity( 100 );

      token = lexer.nextToken();
    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [17] attrib : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [17] attrib" );
    }

    return true;
  }

  /**
   * <pseudo> ::= ':' [ IDENT | FUNCTION <expr> ')']
   * 
   * @return True, if could parse <pseudo> rule.
   */
  private boolean pseudo() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [18] pseudo" );
      }
      if( token.type != 9 ) {
        if( DEBUG ) {
          System.out.println( "Exit [18] pseudo : no colon" );
        }
        return false;
      }
      token = lexer.nextToken();
      if( token.type != 121 && token.type != 102 ) {
        if( DEBUG ) {
          System.out.println( "Exit [18] pseudo : no IDENT or STRING" );
        }
        return false;
      }
      // A functional pseudo such as ':lang(en)' accepts exactly one argument token followed by ')'
      // (type 4) and stores nothing on the selector.
      if( token.type == 102 ) {
        // function arguments are not evaluated
        do {
          token = lexer.nextToken();
        } while( token.type == 127 );
        if( token.type == 4 || token.type == 21 ) {
          if( DEBUG ) {
            System.out.println( "Exit [18] pseudo : no argument" );
          }
          return false;
        }

        do {
          token = lexer.nextToken();
        } while( token.type == 127 );
        if( token.type != 4 ) {
          if( DEBUG ) {
            System.out.println( "Exit [18] pseudo : no right parenthesis" );
          }
          return false;
        }
        token = lexer.nextToken();
      } else {
        if( cssSelector == null ) {
          cssSelector = new CSSSelector();
        }
        cssSelector.addSelectorPseudo( token.text );
        // For link, visited, hover and active only the fixed tag hash 1078144 is registered with
        // the sheet; any other pseudo name makes the sheet check all rules.
        if( isAnAnchorPseudo( token.text ) ) {
          cssStyleSheet
            .setTagInRulesSelectors( 1078144, true );
        } else {
          cssStyleSheet.checkAllRules = true;
        }
        token = lexer.nextToken();
      }
      // Both forms add 100 to the specificity.
      currentStyleRule.incSpecificity( 100 );
    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [18] pseudo : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [18] pseudo" );
    }
    return true;
  }

  /**
   * Case-insensitive test for the four names link, visited, hover and active.
   */
  private boolean isAnAnchorPseudo( String text ) {
    if( text.equalsIgnoreCase( "link" )
        || text.equalsIgnoreCase( "visited" )
        || text.equalsIgnoreCase( "hover" )
        || text.equalsIgnoreCase( "active" ) ) {
      return true;
    }
    return false;
  }

  /**
   * <declaration> ::= <property> ':' S* <expr> prio? | /* empty
   * 
   * @return True, if could parse the given declaration.
   */
  private boolean declaration() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [19] declaration" );
      }
      // The name is read before property consumes it. If no IDENT is there the method returns true
      // having consumed nothing, the empty production that lets callers accept ';;' and empty
      // style attributes.
      String propertyName = token.text;
      if( property() ) {
        if( token.type != 9 ) {
          // workaround for error in html code: "width = 250px" instead of
          // "width : 250px"
          if( token.type != 16 ) {
            if( DEBUG ) {
              System.out.println( "Exit [19] declaration : no colon or equal" );
            }
            return false;
          }
          if( DEBUG ) {
            System.out.println( "[19] declaration : equal instead colon" );
          }
        }

        do {
          token = lexer.nextToken();
        } while( token.type == 127 );

        // Reset per declaration; expr and its helpers append to it.
        value = "";

        if( !expr() ) {
          if( DEBUG ) {
            System.out.println( "Exit [19] declaration : no expr" );
          }
          return false;
        }

        boolean prio = prio();

        currentCSSProperties = currentStyleRule.getCSSProperties();

        // cssHash maps the name as written to a property id. Ids that cssGetKeyByValue does not
        // know are dropped, yet the declaration still counts as parsed.
        int propertyID = cssHash( propertyName );

        // unknown properties are ignored
        if( ParserConstants.cssGetKeyByValue( propertyID ) != null ) {
          // Trimming is needed because term appends a space for each whitespace token after a
          // term: 'margin: 0 auto ;' builds '0 auto ' and stores '0 auto'.
          currentCSSProperties.put( propertyID, value.trim(), htmlDoc, false );

          if( prio ) {
            currentCSSProperties.addImportant( propertyID );
          }
        }
      }
    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [19] declaration : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [19] declaration" );
    }

    return true;
  }

  /**
   * Consumes tokens up to, but not including, the next semicolon, '}' or type 21, so the caller's
   * block loop decides what follows.
   */
  private void skipWrongDeclaration() {
    try {
      if( DUMP ) {
        System.out.println( "Enter [19-2] wrong declaration" );
      }
      while( token.type != 21
             && token.type != 0
             && token.type != 2 ) {
        if( DUMP ) {
          System.out.println( "[19-2] wrong declaration : skip " + token );
        }
        token = lexer.nextToken();
      }
      if( DUMP ) {
        System.out.println( "Exit [19-2] wrong declaration" );
      }
    } catch( Exception e ) {
      handleException( e );
    }
  }

  /**
   * Skips the tokens up to and including the next block. Used for error recovery.
   */
  private void skipNextBlock() {
    try {
      if( DUMP ) {
        System.out.println( "Enter [26] skip next block " + token );
      }
      boolean wasLbraceBeenFound = false;
      int lbraceCount = 0;
      // Tokens are dropped until '{', '}' or type 21. At '{' the brace is consumed and
      // skipTheBlock removes the rest of that block, nested blocks included; a '}' met first is
      // left in place.
      while( token.type != 21
             && token.type != 2 ) {
        if( token.type == 1 ) {
          lbraceCount++;
          wasLbraceBeenFound = true;
          token = lexer.nextToken();
          break;
        }
        if( DUMP ) {
          System.out.println( "[26] skip token before block " + token );
        }
        token = lexer.nextToken();
      }
      if( wasLbraceBeenFound && lbraceCount > 0 ) {
        skipTheBlock();
      }
      if( DUMP ) {
        System.out.println( "Exit [26] skip next block" + token );
      }
    } catch( Exception e ) {
      handleException( e );
    }
  }

  /* last rbrace is skipped */
  private void skipTheBlock() {
    try {
      if( DUMP ) {
        System.out.println( "Enter [27] skip block " + token );
      }
      // Starts with one '{' counted as open. After '{', the tokens 'a { b } }' raise the open
      // count to 2 and the close count to 2, and the loop stops after the last '}', leaving token
      // on whatever follows it. Type 21 stops it early.
      int lbraceCount = 1;
      int rbraceCount = 0;
      while( token.type != 21 &&
             lbraceCount > rbraceCount ) {
        if( token.type == 2 )
          rbraceCount++;
        if( token.type == 1 )
          lbraceCount++;
        if( DUMP ) {
          System.out.println( "[27] skip in block " + token );
        }
        token = lexer.nextToken();
      }
      if( DUMP ) {
        System.out.println( "Exit [27] skip block " + token );
      }
    } catch( Exception e ) {
      handleException( e );
    }
  }

  /**
   * Unknown at-rules are skipped up to the end of their block. The method returns true after a
   * skip that read on, so the caller's inner loop goes on with the token that follows the block.
   */
  private boolean at_keyWord() {
    if( token.type == 114 ) {
      // Type 114 is the at-keyword; reference comparison of the Token objects tells whether
      // skipNextBlock advanced.
      Token atKeyword = token;
      if( DUMP ) {
        System.out.println( "Enter [25] at-keyword " + token );
      }
      skipNextBlock();
      if( DUMP ) {
        System.out.println( "Exit [25] at-keyword " + token );
      }
      return token != atKeyword;
    }
    return false;
  }

  private boolean prio() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [20] prio" );
      }
      // Type 113 is IMPORTANT_SYM; a match makes declaration call addImportant for the property.
      if( token.type != 113 ) {
        if( DEBUG ) {
          System.out.println( "Exit [20] prio : no IMPORTANT_SYM" );
        }
        return false;
      }
      do {
        token = lexer.nextToken();
      } while( token.type == 127 );

    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [20] prio : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [20] prio" );
    }
    return true;
  }

  private boolean expr() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [21] expr" );
      }
      // One or more terms joined by optional operators. The expression ends successfully at the
      // first token that cannot start a term, such as ';' or '}', so a failed term after at least
      // one success is no error.
      if( !term() ) {
        if( DEBUG ) {
          System.out.println( "Exit [21] expr : no term" );
        }
        return false;
      }
      while( operatorRule() ) {
        if( !term() ) {
          return true;
        }
      }
    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [21] expr : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [21] expr" );
    }
    return true;
  }

  private boolean term() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [22] term" );
      }
      // The optional sign is consumed and its text kept in value even if no term follows.
      unary_operator();
      Token oldToken = token;
      // The short-circuit order matters: function() and hexcolor() run only when the token is none
      // of the plain types listed before them, and each consumes its own tokens when it matches.
      if( token.type != 104 && token.type != 105 && token.type != 110
          && token.type != 112 && token.type != 111 && token.type != 109
          && token.type != 108 && token.type != 107
          && !function() && token.type != 122 && token.type != 121
          && token.type != 103 && token.type != 101 && !hexcolor() )
     {
        if( DEBUG ) {
          System.out.println( "Exit [22] term : no term" );
        }
        return false;
      }
      // function() and hexcolor() have already consumed their tokens
      if( token == oldToken ) {
        // The identity check separates plain single-token terms, whose text and trailing
        // whitespace are appended here, from function and hexcolor results that were already
        // appended.
        value = value.concat( token.text );
        token = lexer.nextToken();
        while( token.type == 127 ) {
          value = value.concat( " " );
          token = lexer.nextToken();
        }
      }
    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [22] term : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [22] term" );
    }

    return true;
  }

  private boolean function() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [23] function" );
      }
      if( token.type != 102 ) {
        if( DEBUG ) {
          System.out.println( "Exit [23] function : no FUNCTION" );
        }
        return false;
      } else {
        // The function token's text, the inner expression and the ')' text are appended in order,
        // with whitespace after the function token dropped. expr's result is ignored, so an empty
        // argument list still passes when ')' follows.
        value = value.concat( token.text );
      }
      do {
        token = lexer.nextToken();
      } while( token.type == 127 );

      expr();

      if( token.type != 4 ) {
        if( DEBUG ) {
          System.out.println( "Exit [23] function : no right parenthesis" );
        }
        return false;
      } else {
        value = value.concat( token.text );
      }
      do {
        token = lexer.nextToken();
      } while( token.type == 127 );

    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [23] function : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [23] function" );
    }
    return true;
  }

  private boolean hexcolor() {
    try {
      if( DEBUG ) {
        System.out.println( "Enter [24] hexcolor" );
      }
      if( token.type != 120 ) {
        if( DEBUG ) {
          System.out.println( "Exit [24] hexcolor : no HASH" );
        }
        return false;
      }
      // Unlike an id selector, the HASH text is kept whole, and each following whitespace token
      // adds one space to value.
      value = value.concat( token.text );
      token = lexer.nextToken();
      while( token.type == 127 ) {
        value = value.concat( " " );
        token = lexer.nextToken();
      }
    } catch( Exception e ) {
      handleException( e );
      if( DEBUG ) {
        System.out.println( "Exit [24] hexcolor : " + e.getMessage() );
      }
      return false;
    }
    if( DEBUG ) {
      System.out.println( "Exit [24] hexcolor" );
    }
    return true;
  }

  /**
   * Returns the parser state.
   * 
   * @return int : the parser state, -1 if it is not set.
   */
  public int getParseState() {
    return parseState;
  }

  public void mustStop() {
    // Sets the flag read by isStopped and swaps in the shared Token.CACHED_EOF as the lookahead.
    parserMustStop = true;
    token = Token.CACHED_EOF;
  }

  public boolean isStopped() {
    return parserMustStop;
  }

  /**
   * Fetches and parses an imported CSS file.
   * 
   * @param importUrl CSSStyleSheet URL to import.
   */
  public void importURLRule( String importUrl ) {
    // A url(...) wrapper is removed and the rest trimmed, so 'url( a.css )' becomes 'a.css'.
    if( importUrl.startsWith( "url(" ) && importUrl.endsWith( ")" ) ) {
      importUrl = importUrl.substring( 4, importUrl.length() - 1 ).trim();
    }

    NodeImpl ownerNode = cssStyleSheet.getOwnerNode();
    // The base for resolving is lastImportedCSSURL of the HTMLParser of the owner document's
    // frame. It is set to the imported URL during the nested parse, so imports inside that sheet
    // resolve against it, and restored to parentURL at the end, also after a failure.
    URL parentURL = ( ( HTMLParser )( ( HTMLDocumentImpl )ownerNode.getOwnerDocument() ).
      getFrameInfo().getParser() ).lastImportedCSSURL;
    try {
      String baseUrl = parentURL.toString();
      URL importedUrl = ParseURL.makeURL( baseUrl, importUrl );
      if( DUMP ) {
        System.out.println( "import: " + importedUrl + " from " + baseUrl
                            + "::: and :::" + importUrl );
      }
      // The chain is a copy of this parser's importChain plus the base URL, compared as strings.
      // The sheet with base B imports a.css with chain [B]; a.css imports b.css with chain [B,
      // a.css]; b.css importing a.css finds it in [B, a.css, b.css] and returns.
      Vector chain = new Vector( importChain );
      chain.addElement( baseUrl );
      if( chain.contains( importedUrl.toString() ) ) {
        // the sheet is already being imported by an enclosing sheet
        return;
      }
      URLConnection uc = importedUrl.openConnection();
      WindowImpl w = ( ( HTMLDocumentImpl )ownerNode.getOwnerDocument() ).getFrameInfo();
      WindowImpl.connect( uc, null );
      // A content type containing 'htm' means an HTML page came back; its stream is closed and
      // nothing is parsed.
      if( uc.getContentType().indexOf( "htm" ) != -1 ) {
        // imported external url is HTML, not CSS
        uc.getInputStream().close();
      } else {
        // The reader uses the window's encoding. The nested parser shares cssStyleSheet and
        // htmlDoc, so its rules are added to the same sheet, and it carries the extended chain for
        // its own imports.
        Reader r = w.getReader( uc, w.getEncoding() );
        try {
          Lexer lexer = new Lexer( r );
          ( ( HTMLParser )w.getParser() ).lastImportedCSSURL = importedUrl;
          CSSParser importParser = new CSSParser( lexer, cssStyleSheet, htmlDoc );
          importParser.importChain = chain;
          importParser.parse();
        } finally {
          r.close();
        }
      }
    } catch( Exception e ) {
      // A failure abandons only this import; the enclosing parse continues with the next token.
      if( DUMP ) {
        System.out.println( "cannot import css from " + importUrl );
      }
      handleException( e );
    }
    ( ( HTMLParser )( ( HTMLDocumentImpl )ownerNode.getOwnerDocument() ).getFrameInfo().getParser() ).lastImportedCSSURL =
      parentURL;
  }
}
