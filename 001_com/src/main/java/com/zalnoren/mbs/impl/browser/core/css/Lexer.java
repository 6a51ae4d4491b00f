/*
 * Turns a character stream of CSS text into Token objects, one per call to nextToken, for a caller
 * that pulls them on demand. readCh keeps a one-character lookahead in ch, folded to lower case.
 * Every recognizer (number, ident, string, url and the rest) tests ch, appends what it accepts to
 * tempString and leaves ch on the first character it did not take. nextToken resets tempString,
 * dispatches on ch and loops until a branch produces a token, so comments, stray characters and
 * incomplete constructs are consumed silently. Two flags carry state between calls: isOpenBracket
 * changes how digits are read, and inHtmlTag makes '/' be skipped.
 */
package com.zalnoren.mbs.impl.browser.core.css;

import com.zalnoren.mbs.impl.browser.core.parser.CharBuffer;
import com.zalnoren.mbs.impl.browser.core.parser.ParserConstants;

import java.io.IOException;
import java.io.Reader;

public class Lexer extends ParserConstants
{
	/**
	 * End-of-input marker, the char value 0xFFFF. Because it is above 128, nonascii() tests for it
	 * explicitly so that it is not taken as text.
	 */
	static final char charEOF = (char) -1;
	
	private Reader in;
	/**
	 * Current lookahead character, already lowercased by readCh; it becomes charEOF once the
	 * reader is exhausted.
	 */
	private char ch;
	/**
	 * Set by '{' or ':' and cleared by '}'. While it is set, number() accepts plain integers and
	 * nmstart() rejects a leading digit, so "12px" lexes as a number with a unit instead of as an
	 * identifier.
	 */
	private boolean isOpenBracket = false;
	/**
	 * Set by '<' and cleared by '>', by "<!" and by "-->".
	 */
	private boolean inHtmlTag = false;	// true if an HTML tag is open
	
	/**
	 * Text of the token being built; nextToken resets it at the start of every loop pass, and the
	 * recognizers only ever append to it.
	 */
	private CharBuffer tempString = new CharBuffer(); 
	
	/**
	 * Read-ahead chunk of up to 255 characters; pos is the next index to hand out and len is how
	 * many characters the last read filled.
	 */
	private char[] buf = new char[255];
	private int pos, len;
	
	public Lexer(Reader in) throws IOException
	{
		this.in = in;
		// Primes ch with the first character, since every recognizer inspects ch before consuming
		// anything.
		readCh();
	}
	
	private int readCh() throws IOException
	{
	    // Both start at 0, so the first call fills the chunk from the reader.
	    if (this.pos >= this.len)
	    {
	        this.len = in.read(this.buf);
	        
	        // read returns -1 at end of stream, so ch becomes charEOF. Since pos stays at or past
	        // len, every later call asks the reader again and keeps yielding charEOF.
	        if (this.len <= 0)
	        {
	            this.ch = Lexer.charEOF;
	            return Lexer.charEOF;
	        }
	        else
	        {
	            this.pos = 0;
	        }
	    }
	    this.ch = this.buf[this.pos];
		// Folds ASCII A-Z to lower case in ch only. Every comparison in this class therefore needs
		// only lower-case letters, and token text comes out lower-case, so "PX" is matched as
		// "px".
		this.ch = ((this.ch >= 'A') && (this.ch <= 'Z')) ? (char)('a' + this.ch - 'A') : this.ch;
	    return this.buf[this.pos++];
	}
	
	/**
	 * Distinguishing numbers which may be dimensions
	 * 
	 * @param buffer CharBuffer representing a number in which check for dimension units
	 * @return Token type
	 */
	protected byte checkDimension(CharBuffer buffer) throws Exception
	{
		// Called with ch on the first character after a number's digits. Each unit letter is
		// appended to buffer as it matches, and the code returned depends on the unit; with no
		// unit letter, the default branch returns 104 and leaves ch alone. A unit that begins like
		// a known one but then differs throws after some letters are already in buffer, so callers
		// catch it and append the rest with name(). Matching stops at the unit's end without
		// looking further: "12pxa" returns 110 with "12px" and leaves 'a' for the next token.
		switch (this.ch)
		{
			// time units
			case 's': // s
				buffer.addString(this.ch);
				readCh();
				return 108;
				
			case 'r': //rad
				buffer.addString(this.ch);
				readCh();
				if (this.ch == 'a')
				{
					buffer.addString(this.ch);
					readCh();
					if (this.ch == 'd')
					{
						buffer.addString(this.ch);
						readCh();
						return 109;
					}	
				}
				throw new Exception ();
				
			case 'g': //grad
				buffer.addString(this.ch);
				readCh();
				if (this.ch == 'r')
				{
					buffer.addString(this.ch);
					readCh();
					if (this.ch == 'a')
					{
						buffer.addString(this.ch);
						readCh();
						if (this.ch == 'd')
						{
							buffer.addString(this.ch);
							readCh();
							return 109;
						}
						break;
					}
				}
				throw new Exception ();
				
			case 'd': //deg
				buffer.addString(this.ch);
				readCh();
				if (this.ch == 'e')
				{
					buffer.addString(this.ch);
					readCh();
					if (this.ch == 'g')
					{
						buffer.addString(this.ch);
						readCh();
						return 109;
					}
				}
				throw new Exception ();
				
			case 'm': // ms, mm
				buffer.addString(this.ch);
				readCh();
				if (this.ch == 'm')
				{
					buffer.addString(this.ch);
					readCh();
					return 110;
				}
				if (this.ch == 's')
				{
					buffer.addString(this.ch);
					readCh();
					return 108;
				}
				throw new Exception ();
				
			case 'e': // em, ex
				buffer.addString(this.ch);
				readCh();
				if (this.ch == 'm')
				{
					buffer.addString(this.ch);
					readCh();
					return 112;
				}
				if (this.ch == 'x')
				{
					buffer.addString(this.ch);
					readCh();
					return 111;
				}
				throw new Exception ();
				
			case 'h': // hz 
				buffer.addString(this.ch);
				readCh();
				if (this.ch == 'z')
				{
					buffer.addString(this.ch);
					readCh();
					return 107;
				}
				throw new Exception ();
				
			case 'k': //khz 
				buffer.addString(this.ch);
				readCh();
				if (this.ch == 'h')
				{
					buffer.addString(this.ch);
					readCh();
					if (this.ch == 'z')
					{
						buffer.addString(this.ch);
						readCh();
						return 107;
					}
				}
				throw new Exception ();
				
			case 'p': // px, pt, pc 
				buffer.addString(this.ch);
				readCh();
				if (this.ch == 'x')
				{
					buffer.addString(this.ch);
					readCh();
					return 110;
				}
				if (this.ch == 't')
				{
					buffer.addString(this.ch);
					readCh();
					return 110;
				}
				if (this.ch == 'c')
				{
					buffer.addString(this.ch);
					readCh();
					return 110;
				}
				throw new Exception ();
	
			case 'i': // in
				buffer.addString(this.ch);
				readCh();
				if (this.ch == 'n')
				{
					buffer.addString(this.ch);
					readCh();
					return 110;
				}
				throw new Exception ();
			case 'c': // cm 
				buffer.addString(this.ch);
				readCh();
				if (this.ch == 'm')
				{
					buffer.addString(this.ch);
					readCh();
					return 110;
				}
				throw new Exception ();
	
			case '%': //%
				buffer.addString(this.ch);
				readCh();
				return 105;
			default:
				return 104;
		}
		// "gra" not followed by 'd' is not a known unit
		throw new Exception ();
	}
	
	/** test if ch is [0-9a-f] and consume it
	 * @return true if a hex digit was read
	 */ 
	private boolean hexDigit() throws IOException
	{
		// Upper-case A-F are covered because readCh has already lowercased them.
		if (((this.ch >= 'a') && (this.ch <= 'f'))||
			((this.ch >= '0') && (this.ch <= '9')))
		{
			this.tempString.addString(this.ch);
			readCh();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/** test if ch is a non-ASCII character and consume it
	 * @return true if a non-ASCII character was read
	 */ 
	private boolean nonascii() throws IOException
	{
		// charEOF is excluded explicitly, since as a char it is larger than 128.
		if ((this.ch != Lexer.charEOF)&&(this.ch >= 128))
		{
			this.tempString.addString(this.ch);
			readCh();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Matches a backslash followed by one to six hex digits. The first hexDigit call decides
	 * whether it matches; the loop then makes up to five more attempts, which stop adding once a
	 * non-hex character appears. One trailing whitespace character is also consumed and ends the
	 * escape, so "\26 B" takes "\26 " and leaves 'b' unread even though 'b' is a hex digit.
	 */
	private boolean unicode() throws IOException
	{
		if (this.ch != '\\')
		{
			return false;
		}
		this.tempString.addString(this.ch);
		readCh();
		
		if (hexDigit())
		{
			for (int i = 2; i <= 6; i++)
			{
				hexDigit();
			}
			
			if ((this.ch == ' ')||(this.ch == '\t')||(this.ch == '\r')||(this.ch == '\n')||(this.ch == '\f'))
			{
				this.tempString.addString(this.ch);
				readCh();
			}
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/** returns {unicode}|\\[\040-\176]|\\{nonascii}
	 */
	private boolean escape() throws IOException
	{
	    // Test for escaped character
		if (this.ch != '\\')
		{
			return false;
		}
	    // Test for Unicode; the backslash is consumed even when no hex digit follows
		if (unicode())
		{
			return true;
		}
	
		// After unicode() fails, ch is the character after the backslash. Any printable ASCII
		// character, or any character from 128 up, is taken literally, so "\:" keeps both the
		// backslash and ':' in the text.
		if (((this.ch >= ' ')&&(this.ch <= '~'))||(this.ch >= 128))
		{
			this.tempString.addString(this.ch);
			readCh();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	/** returns [a-z]|[0-9] (outside of a block)|{nonascii}|{escape};
	 */
	private boolean nmstart() throws IOException
	{
		// Is it allowed character [a-z], or [0-9] outside of a block
		if (((this.ch >= 'a')&&(this.ch <= 'z'))||((!this.isOpenBracket)&&(this.ch >= '0')&&(this.ch <= '9')))
		{
			this.tempString.addString(this.ch);
			readCh();
			return true;
		}	
		// Is it nonascii
		if (nonascii())
		{
			return true;
		}
		// Is it escape
		if (escape())
		{
			return true;
		}
		return false;
	}
	
	/** Returns	[_a-z0-9-]|{nonascii}|{escape}
	 */
	private boolean nmchar() throws IOException
	{
		// Is it allowed character [_a-z0-9-]
		if (((this.ch >= 'a')&&(this.ch <= 'z'))||((this.ch >= '0')&&(this.ch <= '9'))||(this.ch == '-')||(this.ch == '_'))
		{
			this.tempString.addString(this.ch);
			readCh();
			return true;
		}
		else
		{
			// Is it nonascii
			if (nonascii ())
			{
				return true;
			}
			else
			{
				if (escape())
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
	}
	
	
	/**	Returns ('"'([\t !#$%&(-~]|\\{nl}|\'|{nonascii}|{escape})*'"')        
	 */
	private boolean doubleQuotedString() throws IOException
	{
		// Is it character "
		if (this.ch != '"')
	    {
	        return false;
	    }
		// The opening quote is consumed but not stored, so tempString receives only the contents.
		readCh();
		
		boolean repeat = true;
		
		while (repeat)
		{
			repeat = false;
			
			// The listed ranges cover every printable ASCII character except the double quote, the
			// single quote and the backslash, which are handled below. A control character such as
			// a raw newline matches nothing and ends the loop.
			if (((this.ch == ' ')||(this.ch == '\t')||(this.ch == '!')||(this.ch == '#')||(this.ch == '$')||(this.ch == '%')||(this.ch == '&')||((this.ch >= '(')&&(this.ch <= '~')&&(this.ch != '\\'))))
			{
				this.tempString.addString(this.ch);
				readCh();
				repeat = true;
			}
			else if (this.ch == '\\')
			{
				// For a backslash, escape() consumes it first. If a line break follows, escape
				// fails without giving the backslash back, and newline() then takes the break, so
				// a backslash-newline continues the string.
				if ((escape())||(newline()))
				{
					repeat = true;
				}
			}
			else if (this.ch == '\'')
			{
				this.tempString.addString(this.ch);
				readCh();
				repeat = true;
			}
			else if ((nonascii())||(escape()))
			{
				repeat = true;
			}
		}
		// Is it character "
		if (this.ch != '"')
	    {
	        // Reached for an unterminated string, after its contents have already been consumed
	        // and appended.
	        return false;
	    }
	    readCh();
	    return true;
	}
	
	/** Returns("'"([\t !#$%&(-~]|\\{nl}|\"|{nonascii}|{escape})*"'")
	 */
	private boolean singleQuotedString() throws IOException
	{
		// Is it character '
		if (this.ch != '\'')
	    {
	        return false;
	    }
		// Same scan as doubleQuotedString, with the roles of the two quote characters swapped.
		readCh();
		
		boolean repeat = true;
		
		while (repeat)
		{
			repeat = false;
			
			if (((this.ch == ' ')||(this.ch == '\t')||(this.ch == '!')||(this.ch == '#')||(this.ch == '$')||(this.ch == '%')||(this.ch == '&')||((this.ch >= '(')&&(this.ch <= '~')&&(this.ch != '\\'))))
			{
				this.tempString.addString(this.ch);
				readCh();
				repeat = true;
			}
			else if (this.ch == '\\')
			{
				if ((escape())||(newline()))
				{
					repeat = true;
				}
			}
			else if (this.ch == '"')
			{
				this.tempString.addString(this.ch);
				readCh();
				repeat = true;
			}
			else if ((nonascii())||(escape()))
			{
				repeat = true;
			}
		}
		// Is it character '
		if (this.ch != '\'')
	    {
	        return false;
	    }
	    readCh();
	    return true;
	}
	
	
	/** Returns {nmstart}{nmchar}*
	 */
	private boolean ident() throws IOException
	{
		if (!nmstart())
		{
    		 return false;
		}
		// After the first character, digits, '-' and '_' are accepted anywhere, whatever
		// isOpenBracket says.
		while (nmchar())
		{
		    //continue
		}
		return true;
	}

	/** Returns {nmchar}+
	 */
	private boolean name() throws IOException
	{
		if (!nmchar ())
		{
			return false;
		}
		while (nmchar ())
		{
		    // continue
		}
		return true;
	}
	
	/**	Returns [0-9]*\.[0-9]+; inside a block a number without fraction is accepted too
	 */
	private boolean number() throws IOException
	{
		// "0.5" gives true everywhere. "12" gives true only inside a block; outside, the digits
		// are consumed and false is returned. A leading '.' with no digits before it, as in ".5",
		// is accepted everywhere.
		boolean digitsSeen = false;
	    
		if (!(((this.ch >= '0')&&(this.ch <= '9'))||(this.ch == '.'))) 
		{
		    return false;
		}
		
		/* skip any numeric digits */
		while ((this.ch >= '0') && (this.ch <= '9')) 
		{
			this.tempString.addString(this.ch);
			readCh();
		    digitsSeen = true;
		}
		
		if (this.ch == '.') 
		{
			this.tempString.addString(this.ch);
			readCh();
		}
		else if (isOpenBracket)
	    {
	        // Inside a block an integer ends here; "12px" returns true with ch on 'p'.
	        return true;
	    }
		
		if ((!digitsSeen)&&((this.ch >= '0')&&(this.ch <= '9'))) 
		{
			// A leading '.', as in .001, is allowed
			digitsSeen = true;
		}
		
		if ((this.ch >= '0')&&(this.ch <= '9')) 
		{
			while (((this.ch >= '0')&&(this.ch <= '9'))) 
			{
				if (digitsSeen == false) 
				{
					return false;
				}
				this.tempString.addString(this.ch);
				readCh();
				digitsSeen = true;
			}
			return true;
		}
		// A '.' with no digit after it returns false with the '.' already consumed.
		return false;
	}
	
	// ( '"' ({stringchar}|{sq}){0,}* '"' )|( "'" ({stringchar}|{dq}){0,}* "'" )
	private boolean string() throws IOException
	{
		if ((!doubleQuotedString())&&(!singleQuotedString()))  
		{
	        return false;
	    }
		return true;
	}

	// Returns ([!#$%&*-~]|{nonascii}|{escape})*
	private boolean url() throws IOException
	{
		boolean repeat = true;
		while (repeat)
		{
			repeat = false;
			// The range '*'..'~' leaves out space, both quotes, '(' and ')', so an unquoted URL
			// stops at whitespace or at the closing parenthesis. The method returns true even when
			// it takes nothing.
			if ((this.ch == '!')||(this.ch == '#')||(this.ch == '$')||(this.ch == '%')||(this.ch == '&')||((this.ch >= '*')&&(this.ch <= '~')))
			{
				this.tempString.addString(this.ch);
				readCh();
				repeat = true;
			}
			else if ((nonascii())||(escape())) 
			{
				repeat = true;
			}
		}
		return true;
	}
	
	// Returns [ \t\r\n\f]*
	private boolean whitespace() throws IOException
	{
		// Returns true even when nothing matched, so callers can use it as an optional step.
		while ((this.ch == ' ')||(this.ch == '\t')||(this.ch == '\r')||(this.ch == '\n')||(this.ch == '\f'))
		{
			this.tempString.addString(this.ch);
			readCh();
		}
		return true;
	}
	
	// \n|\r\n|\r|\f
	private boolean newline() throws IOException
	{
		// Is the end of Unix - style line
		if ((this.ch == '\n')||(this.ch == '\f'))
		{
			this.tempString.addString(this.ch);
			readCh();
			return true;
		}
		else
		{
			// Is the end of the Dos - style'
			if (this.ch == '\r')
			{
				this.tempString.addString(this.ch);
				readCh();
				// "\r\n" is consumed as a single line break.
				if (this.ch == '\n')	// else '\r'
				{
					this.tempString.addString(this.ch);
					readCh();
				}
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	/** Move to the next token.
	 * @return the next token, or null if tokenizing failed
	 *
	 */
	public Token nextToken()
		throws IOException
	{
		Token outTk = null;
		byte tokValue;
		byte imgFormat;
		
		try 
		{
		    // A pass that yields no token, as for a comment or a lone '~', loops round and
		    // dispatches on the new ch.
		    while (outTk == null) 
			{
				this.tempString.resetStrBuffer();
		     	switch (this.ch) 
				{
				case ' ':
			   case '\r':
			   case '\n':
			   case '\t':
					// Form feed is not in this list; it falls to the default branch and is skipped
					// there without a token. A run of these characters collapses into one
					// CACHED_S.
					while ((this.ch == ' ')||(this.ch == '\t')||(this.ch == '\n')||(this.ch == '\r'))
					{
						readCh();
					}
			        outTk = Token.CACHED_S;
			        break;
				case '/':
						{
							// Inside an HTML tag, as after "<a", a '/' is dropped without a token.
							boolean skip = this.inHtmlTag;
					        if (!skip)
					        {
								tokValue = 11;
								
								this.tempString.resetStrBuffer();
								this.tempString.addString(this.ch);
								readCh();
								// A comment's text is gathered into tempString but yields no
								// token. The loop scans to each run of '*' and stops once '/'
								// follows the run or input ends.
								if (this.ch == '*')
								{
									// comment
									tokValue = 7;
									boolean endFound = false;
									
									while (!endFound)
									{
										// Scan text to the next * character
										while ((this.ch != '*')&&(this.ch != Lexer.charEOF))
										{
											this.tempString.addString(this.ch);
											readCh();
										}
										
										//Check for possibly end of the comment
										if (this.ch == '*')
										{
											while (this.ch == '*')
											{
												this.tempString.addString(this.ch);
												readCh();
											}
											
											// End of comment
											if (this.ch == '/')
											{
												endFound = true;
											}
										}
										
										if (this.ch == Lexer.charEOF)
										{
											endFound = true;
										}
									}
								}
								if (tokValue != 7)
								{
									outTk = new Token(tokValue, this.tempString.getString(true));
								}
					        }
							// Consumes the comment's closing '/', or the '/' seen inside an HTML
							// tag. A lone '/' elsewhere was already consumed above and became
							// token 11.
							if (outTk == null)
							{
								readCh();
							}
						}
			            break;
			        case '-':
			        	readCh();
			        	// "-->" yields CDC and also ends any open HTML tag. "--" and "-" otherwise
			        	// become token 122, so a leading '-' never starts an identifier: "-x"
			        	// lexes as "-" and then the identifier "x".
			        	if (this.ch == '-')
			        	{
			        		readCh();
			        		if (this.ch == '>')
			        		{
			        			this.inHtmlTag = false;
			        			readCh();
			        			outTk = Token.CACHED_CDC;
			        		}
			        		else
			        		{
			        			outTk = new Token(122, "--");
			        		}
			        	}
			        	else
			        	{
				        	outTk = new Token(122, "-");
			        	}
			            break;
			            
			        case '<':	// opened html tag
			        	// A lone '<' turns tag mode on and yields no token. "<!--" yields CDO, and
			        	// "<!" without "--" yields nothing and leaves tag mode off.
			        	this.inHtmlTag = true;
				
			        	readCh();
						if (this.ch == '!')
			        	{
				        	this.inHtmlTag = false;
				        	readCh();
				        	if (this.ch == '-')
				        	{
				        		readCh();
				        		if (this.ch == '-')
				        		{
				        			readCh();
					        		outTk = Token.CACHED_CDO;
				        		}
				        	}
						}
			            break;
			            
			        case '*':
			            readCh();
			            outTk = Token.CACHED_STAR;
			            break;
			            
			        case '+':
			            readCh();
			            outTk = Token.CACHED_PLUS;
			            break;
			            
			        case '>':
			        	this.inHtmlTag = false;
			            outTk = Token.CACHED_GT;
			            readCh();
			            break;
			            
			        case '[':
			            outTk = Token.CACHED_LBRACK;
			            readCh();
			            break;
			            
			        case ']':
			            outTk = Token.CACHED_RBRACK;
			            readCh();
			            break;
			        case '~':
			        	// Without a following '=', the '~' here (and the '|' below) is dropped and
			        	// no token results.
			        	readCh();
			        	if (this.ch == '=')
			        	{
			        		readCh();
			        		outTk = Token.CACHED_INCLUDES;	
			        	}
			            break;
					case '|':
						readCh();
						if (this.ch == '=')
						{
							readCh();
							outTk = Token.CACHED_DASHMATCH;
						}
			            break;
			        case '{':
			        	this.isOpenBracket = true;
			            outTk = Token.CACHED_LCURLY;
			            readCh();
			            break;
			            
			        case '}':
			        	this.isOpenBracket = false;
			            outTk = Token.CACHED_RCURLY;
			            readCh();
			            break;
			            
			        case '(':
			            outTk = Token.CACHED_LPAREN;
			            readCh();
			            break;
			            
			        case ')':
			            outTk = Token.CACHED_RPAREN;
			            readCh();
			            break;
			            
			        case ';':
			            outTk = Token.CACHED_SEMI;
			            readCh();
			            break;
			            
					case '=':
						outTk = Token.CACHED_EQUAL;
						readCh();
						break;

					case ',':
			            outTk = Token.CACHED_COMMA;
			            readCh();
			            break;
			             
			        case ':':
			        	// A colon also turns block mode on, so after it digits are read as numbers
			        	// until the next '}'.
			        	this.isOpenBracket = true;
			            outTk = Token.CACHED_COLON;
			            readCh();
			            break;
			            
			        case '.':
			            // number() consumes the '.' even when it fails, so CACHED_DOT needs no
			            // extra readCh. ".5em" yields type 112 with text ".5em".
			            if (number())
						{
							imgFormat = 104;
							try {
								imgFormat = checkDimension(this.tempString);
							} catch(Exception e) { name(); } // unknown unit, as in .5rem: a plain number with the unit's text
			 	   			outTk = new Token(imgFormat, this.tempString.getString(true));
			            }
			            else
			            {
			            	outTk = Token.CACHED_DOT;
			            }
			            break;	        

			        default:
						// STRING
						if (string())
						{
							imgFormat = 122;
		 	   				outTk = new Token(imgFormat, this.tempString.getString(true));
		 	   				break;
			            }
						// IDENT or URI or FUNCTION	
						else if (ident())
						{
							// FUNCTION      {ident}\(
							// URI        url\({w}{string}{w}\) ) | url\(([!#$%&*-~]|{escape})*\)
						    if (this.ch == '(')
						    {
								String tokValStr = this.tempString.getString(true);
							    this.tempString.addString(this.ch);
							    readCh();
						    	
						    	if (tokValStr.equalsIgnoreCase("url"))
						    	{
						    		// whitespace() and url() always return true, so the URI token
						    		// depends only on a ')' after the optional whitespace. "url(
						    		// a.png )" gives type 103; without the ')', no token is made
						    		// and the loop goes on.
						    		if (whitespace())
							    	{
							    		if ((string())||(url()))
							    		{
							    			if (whitespace())
							    			{
							    				if (this.ch == ')')	// URI
							    				{
							    					this.tempString.addString(this.ch);
							    					readCh();
							    					imgFormat = 103;
						 	   						outTk = new Token(imgFormat, this.tempString.getString(true));
							    				}
							    			}
							    		}
							    	}
						    		break;
						    	}				    			
						    	// Any other identifier directly followed by '(' gives type 102,
						    	// with the '(' consumed; an identifier not followed by '(' gives
						    	// 121.
						    	imgFormat = 102;
		 	   					outTk = new Token(imgFormat, this.tempString.getString(true));
							}
						    else
						    {
								imgFormat = 121;
	 	   						outTk = new Token(imgFormat, this.tempString.getString(true));
						    }
						    break;
			            }
			        	
						// HASH {name}
						if (this.ch == '#')
						{
							// The '#' goes into the token text. name() accepts a leading digit, so
							// "#123" forms a hash even outside a block.
							this.tempString.addString(this.ch);
							readCh();
							if (name())
							{
								imgFormat = 120;
		 	   					outTk = new Token(imgFormat, this.tempString.getString(true));
					            break;
							}
						}
			
						// Rules {atkeyword}
						if (this.ch == '@')
						{
							// The '@' is not included in the keyword text.
							readCh();
							if (ident())
							{
								String tokValStr = this.tempString.getString(true);
								// IMPORT_SYM {import}
								if (tokValStr.equalsIgnoreCase("import"))
								{
									imgFormat = 119;
									outTk = new Token(imgFormat, tokValStr);
					            	break;
								}
								// PAGE_SYM {page}
								if (tokValStr.equalsIgnoreCase("page"))
								{
									imgFormat = 118;
									outTk = new Token(imgFormat, tokValStr);
					            	break;
								}
								// MEDIA_SYM {media}
								if (tokValStr.equalsIgnoreCase("media"))
								{
									imgFormat = 117;
									outTk = new Token(imgFormat, tokValStr);
					            	break;
								}
								// FONT_FACE_SYM {font-face}
								if (tokValStr.equalsIgnoreCase("font-face"))
								{
									imgFormat = 116;
									outTk = new Token(imgFormat, tokValStr);
					            	break;
								}
								// CHARSET_SYM {charset}
								if (tokValStr.equalsIgnoreCase("charset"))
								{
									imgFormat = 115;
									outTk = new Token(imgFormat, tokValStr);
					            	break;
								}
								// other {atkeyword}
								imgFormat = 114;
								outTk = new Token(imgFormat, tokValStr);
				            	break;
							}
						}
													
						// IMPORTANT_SYM {important}
						if (this.ch == '!')
						{
							// Whitespace between '!' and the word is appended to tempString, hence
							// the trim below. An identifier other than "important" is consumed and
							// yields no token.
							readCh();
							whitespace();
							if (ident())
							{
					 			String tokValStr = this.tempString.getString(true).trim();
								if (tokValStr.equalsIgnoreCase("important"))
								{
									imgFormat = 113;
									outTk = new Token(imgFormat, tokValStr);
								}
					            break;
							}
						}
			        	
						// LENGTH {positive_num}{length_unit}
						// ANGLE {positive_num}{angle_unit}
						// FREQUENCY {positive_num}{freq_unit}
						// TIME {positive_num}{time_unit}
						// PERCENTAGE {positive_num}%
						// NUMBER
			        
						if (number())
						{
							// Inside a block, "12px" becomes type 110 with text "12px". "12pq"
							// hits the catch, stays type 104, and keeps the text "12pq".
							imgFormat = 104;
							try 	{
								imgFormat = checkDimension(this.tempString);
							} catch (Exception e) { name(); } // unknown unit: a plain number with the unit's text

 	   						outTk = new Token(imgFormat, this.tempString.getString(true));
			            	break;
						}
			            
			    		// At end of input, EOF is returned without reading, so later calls keep
			    		// returning it. Any other character that no branch accepted is skipped.
			    		if (this.ch ==Lexer.charEOF) 
						{
							outTk = Token.CACHED_EOF;
						} 
						else
						{
			            	readCh();
						}
			    		break;
			     }	// end of switch
			}	// end of while
	        
	    } 
		catch (IOException e) 
		{
			new Token(18);
			// I/O errors reach the caller.
			throw e;
	    }
		catch (Exception e) 
		{
			// Any other exception is printed, and the method returns whatever outTk holds, which
			// may be null.
			e.printStackTrace();
		}
		catch (ThreadDeath e)
		{
			e.printStackTrace();
			throw e;
		}

		if(CSSParser.DEBUG)
			System.out.println("CSS token: " + outTk);
	
    	return outTk;
	}

}
