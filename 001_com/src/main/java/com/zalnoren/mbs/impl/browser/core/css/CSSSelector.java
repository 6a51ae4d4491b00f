package com.zalnoren.mbs.impl.browser.core.css;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.ElementImpl;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLDocumentImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLElementImpl;

import java.util.Vector;

import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One simple selector of a style rule: optional tag, id, classes, pseudo classes and attribute
 * conditions, all of which must match. combinatorType relates this selector to the one that
 * follows it in the rule. Null fields impose no condition.
 */
public class CSSSelector {
	public static final int COMBINATOR_NOT_USED = 0;
	public static final int COMBINATOR_ANY_PARENT = 1;
	public static final int COMBINATOR_PREVIOUS_SIBLING = 2;
	public static final int COMBINATOR_FIRST_PARENT = 3;
	
	
	public String selectorTag;	//This covers the type selector
	public String selectorID;
	public String[] selectorClass;
	public String[] selectorPseudo;
	public CSSSelectorAttributes selectorAttributes;
	public int combinatorType;
	
	private boolean flagBefore;
	private boolean flagAfter;
	
	
	public CSSSelector() {
		combinatorType = COMBINATOR_NOT_USED;
	}
	
	/**
	 * Each call grows the array by one and keeps insertion order. Every added class must match.
	 */
	public void addSelectorClass(String sClass) {
		if (selectorClass == null) {
			selectorClass = new String[] {sClass};
		} else {
			String[] tmp = new String[selectorClass.length + 1];
			System.arraycopy(selectorClass, 0, tmp, 0, selectorClass.length);
			tmp[selectorClass.length] = sClass;
			selectorClass = tmp;
		}
	}
	
	/**
	 * Each call grows the array by one and keeps insertion order. Every added pseudo class must
	 * match.
	 */
	public void addSelectorPseudo(String pseudo) {
		if (selectorPseudo == null) {
			selectorPseudo = new String[] {pseudo};
		} else {
			String[] tmp = new String[selectorPseudo.length + 1];
			System.arraycopy(selectorPseudo, 0, tmp, 0, selectorPseudo.length);
			tmp[selectorPseudo.length] = pseudo;
			selectorPseudo = tmp;
		}
	}
	
	/**
	 * The function compares the CSS selector versus an element. If they match
	 * true is returned.
	 * @param element The element to be compared against the selector
	 * @param elementTag The tag name of the element
	 * @param elementClass The class names of the element
	 * @param elementId The id of the element
	 * @param elementPseudo The pseudo classes of the element
	 * @param fetchFromElement If true these given parameters are not used for
	 * the check. They are fetched directly from the element
	 * @param cssProperties The cssProperties for that selector
	 * @return If they do match true is returned
	 */
	public boolean checkSelectorForElement(DocumentType docType,
			HTMLElementImpl element, String elementTag, String elementClass,
			String elementId, String elementPseudo, boolean fetchFromElement,
			CSSProperties cssProperties) {
		
		//Reset the flags
		flagBefore = false;
		flagAfter = false;
		
		// Tag names are compared by reference, not by text, so the selector and the element must
		// share the same String instance to match. The cached star instance matches any tag.
		if (selectorTag != null && selectorTag != Token.CACHED_STAR.text) {
			if (fetchFromElement) {
				elementTag = ((ElementImpl)element).getTagName();
			}
			if (selectorTag != elementTag) {
				return false;
			}
		}
		
		if (selectorID != null) {
			if (fetchFromElement) {
				elementId = ((ElementImpl)element).getAttributeID();
			}
			if (elementId == null) {
				return false;
			}
			//Id cannot start with a digit ('0' - '9')
			if (Character.isDigit(selectorID.charAt(0))) {
				return false;
			}
			if (cmpStringIgnoreCase(selectorID, elementId) == false) {
				return false;
			}
		}
		
		if (selectorClass != null) {
			if (fetchFromElement) {
				elementClass = ((ElementImpl)element).getAttributeClass();
			}
			if (elementClass == null) {
				return false;
			}
			
			//The final result of the following if-else statement can be
			//applied either to one or to many selector classes
			if (elementClass.indexOf(" ") == -1) {
				//This means that in this element is only one word for
				//class names
				for (int i = 0; i < selectorClass.length; i++) {
					// With a single-word class attribute, every selector class must equal that
					// whole word, so ".a.b" never matches class="a". The digit check applies only
					// when a doctype is given.
					if (docType != null && 
							Character.isDigit(selectorClass[i].charAt(0)) == true) {
						//<digit> is not allowed for <ident>
						return false;
					}
					if (cmpStringIgnoreCase(selectorClass[i], elementClass) == false) {
						return false;
					}
				}
			} else {
				//There are many space-separated words in elementClass
				Vector words = separateWords(elementClass);
				// Each selector class must equal at least one word, in any order: ".b.a" matches
				// class="a  b c".
				int wordsNumber = words.size();
				
				for (int i = 0; i < selectorClass.length; i++) {
					
					if (docType != null && 
							Character.isDigit(selectorClass[i].charAt(0)) == true) {
						//<digit> is not allowed for <ident>
						return false;
					}
					
					//Selector class must be found in at least one element word
					boolean match = false;
					for (int j = 0; j < wordsNumber; j++) {
						if (cmpStringIgnoreCase(
								selectorClass[i], (String)words.elementAt(j)
								) == true) {
							match = true;
							break;
						}
					}
					if (match == false) {
						return false;
					}
				}
			}
		}
		
		if (selectorPseudo != null) {
			if (elementPseudo != null) {
				//The final result of the following if-else statement can be
				//applied either to one or to many pseudo classes
				if (elementPseudo.indexOf(" ") == -1) {
					//This means that in this element is only one word for
					//pseudo classes
					for (int i = 0; i < selectorPseudo.length; i++) {
						// :first-child needs a parent that is an Element, and the element must be
						// that parent's first child node of any kind. The root element never
						// matches.
						if (cmpStringIgnoreCase(
								"first-child", selectorPseudo[i]) == true) {
							
							//Special check for the pseudo-class 'first-child'
							Node parent = ((NodeImpl)element).getParentNode();
							if (parent instanceof Element) {
								if (parent.getFirstChild() != element) {
									return false;
								}
							} else {
								return false;
							}
						} else if (cmpStringIgnoreCase(
								selectorPseudo[i], elementPseudo) == false) {
							return false;
						}
					}
				} else {
					Vector pseudoWords = separateWords(elementPseudo);
					int pseudoWordsNumber = pseudoWords.size();
					
					for (int i = 0; i < selectorPseudo.length; i++) {
						
						if (cmpStringIgnoreCase(
								"first-child", selectorPseudo[i]) == true) {
							
							//Special check for the pseudo-class 'first-child'
							Node parent = ((NodeImpl)element).getParentNode();
							if (parent instanceof Element) {
								if (parent.getFirstChild() != element) {
									return false;
								}
							} else {
								return false;
							}
						} else {
							//All the other cases
							boolean match = false;
							for (int j = 0; j < pseudoWordsNumber; j++) {
								if (cmpStringIgnoreCase(
										selectorPseudo[i], (String)pseudoWords.elementAt(j)) == true) {
									match = true;
									break;
								}
							}
							if (match == false) {
								return false;
							}
						}
					}
				}
			} else {
				//In this case the pseudo selectors must describe the before
				//and after generated content pseudo elements
				
				//This browser supports "before" & "after" pseudo elements but not the
				//very similar "first-letter" & "first-line" pseudo elements.
				//So there is either one or two(including first-child) selectors 
				//defined for this element pseudo
				
				if (cmpStringIgnoreCase(
						"before", selectorPseudo[0]
						) == true) {
					// Without element pseudo classes, only the first selector pseudo is examined.
					// before/after are only flagged here and acted on once the remaining checks
					// pass.
					flagBefore = true;
				} else if (cmpStringIgnoreCase(
						"after", selectorPseudo[0]
						) == true) {
					flagAfter = true;
				} else if (cmpStringIgnoreCase(
						"first-child", selectorPseudo[0]) == true) {
					Node parent = ((NodeImpl)element).getParentNode();
					if (parent instanceof Element) {
						if (parent.getFirstChild() != element) {
							return false;
						}
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		}
		
		if (selectorAttributes != null) {
			// The attribute arrays are parallel, so index i of each describes one condition, and
			// all conditions must hold.
			for (int i = 0; i < selectorAttributes.attributeName.length; i++) {
				//note that the case is ignored
				switch (selectorAttributes.attributeMatchType[i]) {
				
					case CSSSelectorAttributes.MATCH_NO_VALUE:
						if (((ElementImpl)element).hasAttribute(
								selectorAttributes.attributeName[i]) == false) {
							return false;
						}
						break;
					
					case CSSSelectorAttributes.MATCH_EXACT:
						String text = ((ElementImpl)element).getAttribute(
								selectorAttributes.attributeName[i]);
						
						if (cmpStringIgnoreCase(
								selectorAttributes.attributeValue[i], text
								) == false) {
							return false;
						}
						break;
					
					case CSSSelectorAttributes.MATCH_INCLUDE:
						text = ((ElementImpl)element).getAttribute(
								selectorAttributes.attributeName[i]);
						
						if (ruleAttrIncludes(
								selectorAttributes.attributeValue[i], text
								) == false) {
							return false;
						}
						break;
						
					case CSSSelectorAttributes.MATCH_START:
						text = ((ElementImpl)element).getAttribute(
								selectorAttributes.attributeName[i]);
						
						if (ruleAttrDashmatch(
								selectorAttributes.attributeValue[i], text
								) == false) {
							return false;
						}
						break;
				}
			}
		}
		
		// A matching :before or :after selector adds its properties to the owner document's list
		// and returns false, so they never apply to the element itself. The owner document must be
		// an HTMLDocumentImpl.
		if (flagBefore) {
			//Add these CSSProperties to the before elements list
			((HTMLDocumentImpl)((NodeImpl)element).getOwnerDocument())
					.pseudoBeforeCSSProperties.addElement(cssProperties);
			return false;
		}
		if (flagAfter) {
			//Add these CSSProperties to the after elements list
			((HTMLDocumentImpl)((NodeImpl)element).getOwnerDocument())
					.pseudoAfterCSSProperties.addElement(cssProperties);
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * This function is used for checking selector identifiers.
	 * They are case insensitive
	 */
	public boolean cmpStringIgnoreCase(String text1, String text2) {
		// Neither argument may be null, and strings of different length never match. Case is
		// folded by the ASCII offset 32: 'a' (97) in text1 matches 'A' (65) in text2.
		int length = text1.length();
		if (length != text2.length()) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			char ch1 = text1.charAt(i);
			char ch2 = text2.charAt(i);
			if (ch1 == ch2) {
				continue;
			}
			
			//Possible ranges
			if (ch1 > 'a' - 1 && ch1 < 'z' + 1) {
				if (ch1 - 32 != ch2) {
					return false;
				}
			} else if (ch1 < 'A' || ch1 > 'Z' || (ch1 + 32) != ch2) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * This function returns a Vector containing all the words in 'text' 
	 * separated by spaces
	 * @param text
	 * @return Vector A vector containing all the words separated by spaces
	 */
	private Vector separateWords(String text) {
		// Splits on the space character and skips runs of spaces: "a  b" gives ["a", "b"]. Tabs
		// and other whitespace stay inside words.
		Vector words = new Vector(2);
		int index;
		
		for (int i = 0; i < text.length(); i = index + 1) {
			index = text.indexOf(' ', i);
			if (index == -1) {
				index = text.length();
			}
			while (index == i) {
				i++;
				index = text.indexOf(' ', i);
			}
			if (index == -1) {
				index = text.length();
			}
			words.addElement(text.substring(i, index));
		}
		
		return words;
	}
	
	/**
	 * Character-level counterpart used by ruleAttrDashmatch. Identical characters always match.
	 */
	private boolean matchLetterIgnoreCase(int ch1, int ch2) {
		if (ch1 == ch2) {
			return true;
		}
		if (ch1 > 'a' - 1 && ch2 < 'z' + 1) {
			if (ch1 - 32 != ch2) {
				return false;
			}
		} else if ((ch1 + 32) != ch2) {
			return false;
		}
		return true;
	}
	/**
	 * Checks a value, that is contained in one of the attributes of the 
	 * element the rule is applied, using a case insensitive word comparison
	 * @param value The value of the rule need to be checked
	 * @param elementValue The value of the attribute from the element - can be
	 * a multiple-word string
	 * @return It is true if 'value' is one of the words from 'elementValue'
	 */
	private boolean ruleAttrIncludes(String value, String elementValue) {
		// True when value is one of the space-separated words of elementValue, ignoring case.
		return BrowserUtils.containsIgnoreCase(elementValue, value, ' ');
	}
	
	/**
	 * Checks a value, that is contained in one of the attributes of the 
	 * element the rule is applied, using its start value & '-' hyphen.
	 * It is used typically for language attributes.
	 * @param value The value of the rule that shall occur in 'rangeValue'
	 * as start value followed by a hyphen(-)
	 * @param rangeValue The value of the attribute from the element, for
	 * example the value of the attribute 'lang' for the element 'html'.
	 * @return true if 'rangeValue' equals 'value' or if it starts with
	 * 'value' and then a hyphen(-) follows
	 */
	private boolean ruleAttrDashmatch(String value, String rangeValue) {
		// "en" matches "en" and "en-US" but not "eng". A value longer than the attribute never
		// matches. Neither argument may be null.
		int exactLength = value.length();
		int rangeLength = rangeValue.length();
		if (exactLength > rangeLength) {
			//In this case it can't match
			return false;
		}
		for (int i = 0; i < rangeLength; i++) {
			if (i == exactLength) {
				if (rangeValue.charAt(i) == '-') {
					break;
				}
				return false;
			}
			
			//Check for letter match
			char value1 = rangeValue.charAt(i);
			char value2 = value.charAt(i);
			if (matchLetterIgnoreCase(value1, value2) == false) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The result might not be a completely valid CSS selector.
	 */
	public String toString() {
		// Parts are appended as tag, id, classes, pseudo classes, attributes and then the
		// combinator, so joining a rule's selectors reads left to right, e.g. "ul > li".
		String str = "";
		if (selectorTag != null) {
			str += selectorTag;
		}
		if (selectorID != null) {
			str += '#'+selectorID;
		}
		if (selectorClass != null) {
			for (int i = 0;  i < selectorClass.length; i++) {
				str += "."+selectorClass[i];
			}
		}
		if (selectorPseudo != null) {
			for (int i = 0; i < selectorPseudo.length; i++) {
				str += ":"+selectorPseudo[i];
			}
		}
		if (selectorAttributes != null) {
			str += selectorAttributes;
		}
		switch (combinatorType) {
			case CSSSelector.COMBINATOR_ANY_PARENT:
				str += " ";
				break;
			case CSSSelector.COMBINATOR_PREVIOUS_SIBLING:
				str += " + ";
				break;
			case CSSSelector.COMBINATOR_FIRST_PARENT:
				str += " > ";
				break;
		}
		return str;
	}
}
