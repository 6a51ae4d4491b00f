package com.zalnoren.mbs.impl.browser.core.css;

import com.zalnoren.mbs.impl.browser.core.ElementImpl;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLElementImpl;

import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;

/**
 * A style rule: its chain of selectors, plus the properties and specificity that a match
 * contributes.
 */
public class CSSStyleRuleImpl {
	
	/**
	 * The selectors of the rule, from left to right. The combinator of each
	 * selector relates it to the selector that follows it.
	 */
	public CSSSelector[] selectors;
	
	private CSSProperties cssProperties;
	private int specificity;
	
	public CSSStyleRuleImpl() {
		cssProperties = new CSSProperties(3);
	}
	
	public CSSStyleRuleImpl(CSSProperties cssProperties) {
		this.cssProperties = cssProperties;
	}
	
	public CSSProperties getCSSProperties() {
		return cssProperties;
	}
	
	public int getSpecificity() {
		return specificity;
	}
	/**
	 * The caller sets or raises the specificity, and it is copied into each StyleCouple on a
	 * match.
	 */
	public void setSpecificity(int specificity) {
		this.specificity = specificity;
	}
	public void incSpecificity(int i) {
		specificity += i;
	}
	
	/**
	 * Checks if the selectors of the rule match the given element, using the
	 * element's tag name, class name and id and no pseudo classes.
	 * @param docType Needed for the check for first digit letter
	 * @param element The DOM tree leaf which style is to be checked
	 * @return true if the rule matches the DOM tree leaf otherwise false
	 */
	public boolean isMatched(DocumentType docType, HTMLElementImpl element) {
		// A fresh list serves only as the match signal. A :before or :after selector still records
		// its properties on the document and counts as no match.
		StyleCoupleList styleCoupleList = new StyleCoupleList();
		checkRuleForElement(docType, styleCoupleList, element, 
				((ElementImpl)element).getTagName(), 
				element.getElementClassName(), element.getId(), null);
		return styleCoupleList.size() > 0;
	}
	
	/**
	 * This function uses the "top to bottom, right to left" principle of 
	 * checking for element-rule match
	 * @param styleCoupleList A list with StyleCouple - contains the 
	 * specificity & cssProperties of the selected rule
	 * @param element The initial element whose style is to be checked
	 * @param elementTag
	 * @param elementClass
	 * @param elementId
	 * @param elementPseudo
	 */
	public void checkRuleForElement(DocumentType docType,
			StyleCoupleList styleCoupleList, HTMLElementImpl element,
			String elementTag, String elementClass, String elementId,
			String elementPseudo) {
		
		HTMLElementImpl previousElement;
		// selectors must not be null. With no selectors the loop is skipped and the rule always
		// matches.
		int selectorIndex = selectors.length - 1;
		
		for (int i = selectorIndex; i >= 0; i--) {
			if (i == selectorIndex) {
				// Only the rightmost selector uses the passed values and pseudo. Earlier ones read
				// tag, class and id from the element and get no pseudo.
				if (selectors[i].checkSelectorForElement(
							docType, element, elementTag, elementClass, 
							elementId, elementPseudo, false, cssProperties
							) == false) {
						return;
				}
			} else {
				// The combinator is read from the left-hand selector, which relates it to the
				// element already matched on its right.
				switch (selectors[i].combinatorType) {
					// Walks up to the nearest ancestor that matches selector i and continues from
					// it. Farther ancestors are not tried if a later selector fails.
					case CSSSelector.COMBINATOR_ANY_PARENT:
						previousElement = element;
						Node node = ((NodeImpl)previousElement).getParentNode();
						boolean match = false;
						while (node != null) {
							if (node instanceof HTMLElementImpl) {
								element = (HTMLElementImpl)node;
								if (selectors[i].checkSelectorForElement(
										docType, element, null, null, null, null, true, 
										cssProperties)) {
									match = true;
									break;
								}
							}
							node = node.getParentNode();
						}
						
						if (match == false) {
							return;
						}
						break;
						
					// Only the immediately preceding sibling node is tested. A text or other
					// non-element node there means no match.
					case CSSSelector.COMBINATOR_PREVIOUS_SIBLING:
						previousElement = element;
						node = ((NodeImpl)previousElement).getPreviousSibling();
						if (node instanceof HTMLElementImpl) {
							element = (HTMLElementImpl)node;
							if (selectors[i].checkSelectorForElement(
									docType, element, null, null, null, null, true, 
									cssProperties) == false) {
								return;
							}
						} else {
							return;
						}
						break;
					
					// Only the direct parent is tested.
					case CSSSelector.COMBINATOR_FIRST_PARENT:
						previousElement = element;
						node = ((NodeImpl)previousElement).getParentNode();
						if (node instanceof HTMLElementImpl) {
							element = (HTMLElementImpl)node;
							if (selectors[i].checkSelectorForElement(
									docType, element, null, null, null, null, true, 
									cssProperties) == false) {
								return;
							}
						} else {
							return;
						}
						break;
				}
			}
		}
		
		//The function comes here if there are no problems
		styleCoupleList.addStyleCouple(
				new StyleCouple(specificity, cssProperties));
	}
	
	/**
	 * The result might not be a completely valid CSS selector.
	 */
	public String toString() {
		String value = "";
		if (selectors != null) {
			for (int i = 0; i < selectors.length; i++) {
				value += selectors[i];
			}
		}
		value += " "+ cssProperties;
		return value;
	}
}
