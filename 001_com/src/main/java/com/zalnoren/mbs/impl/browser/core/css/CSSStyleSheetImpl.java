/*
 * Keeps a style sheet's rules in order and exposes them to Rhino scripts. Property lookups go
 * through get and has, which hash the property name. The static insertRule and addRule methods
 * take script arguments, parse the rule text with Lexer and CSSParser against the owning HTML
 * document, and then walk that document's tree to test the new rule against every element.
 * Separately, a fixed array of per-tag flags records whether each known tag code is used in rule
 * selectors. getPositionInTagNamesList maps each tag code to its slot in that array.
 */
package com.zalnoren.mbs.impl.browser.core.css;

import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.js.JSGenericObject;
import com.zalnoren.mbs.impl.browser.core.render.HTMLCollectionImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLDocumentImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLElementImpl;

import java.io.StringReader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CSSStyleSheetImpl extends JSGenericObject {

    /**
     * Either the document itself or a node inside it. The script methods find the HTML document
     * from this node, and toString reads its id when it is an element.
     */
    private NodeImpl ownerNode;

    /**
     * Rules are kept in sheet order. item, getLength and the script insertRule all index into this
     * collection directly.
     */
    private HTMLCollectionImpl cssRules = new HTMLCollectionImpl();
    public boolean checkAllRules = false;

    /**
     * One flag per slot returned by getPositionInTagNamesList. The highest slot it returns is 87,
     * so 88 entries cover every slot.
     */
    private boolean[] tagNamesUsedInRules = new boolean[88];

    public CSSStyleSheetImpl(NodeImpl ownerNode) {
        this.ownerNode = ownerNode;
    }

    /**
     * A tag code with no slot is ignored, so setting it has no effect and later queries still
     * report true.
     */
    public void setTagInRulesSelectors(int tagName, boolean value) {
        int tagIndex = getPositionInTagNamesList(tagName);
        
        if (tagIndex != UNSUPPORTED_INTERVAL)
            tagNamesUsedInRules[tagIndex] = value;
    }

    
    /**
     * An unknown tag code answers true, so callers treat the tag as used rather than skipping it.
     * A code with a slot answers whatever was last set for it, which is false by default.
     */
    public boolean isTagInRulesSelectors(int tagName) {
        int tagIndex = getPositionInTagNamesList(tagName);
        
        if (tagIndex == UNSUPPORTED_INTERVAL) {
            if (CSSParser.DEBUG) {
                System.out.println( "Tag name not found in CSSStyleSheetImpl.getPositionInTagNamesList() tagCode:" + tagName);
                Thread.dumpStack();
            }
            return true;//to be always parsed
        }
        
        return tagNamesUsedInRules[tagIndex]; 
    }
    
    /**
     * Script-facing insertRule(rule, index); it returns the new rule count, not the index. A
     * non-numeric index throws before anything is parsed. A rule that does not parse returns the
     * rule count without moving any rule.
     */
    public static int insertRule(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        // Any argument count other than two returns -1, which cannot be mistaken for a rule count.
        if (args.length != 2)
            return -1;

        String newRule = args[0].toString();
        // This parse sits outside the try, so a non-numeric index escapes as NumberFormatException
        // and is not turned into a returned count.
        int index = Integer.parseInt(args[1].toString());
        
        CSSStyleSheetImpl cssStyleSheet = (CSSStyleSheetImpl) thisObj;
        NodeImpl owner = cssStyleSheet.getOwnerNode();

        try {
            Lexer lexer = new Lexer(new StringReader(newRule.toString()));
            
            // If the owner is the document, it is used as is; otherwise its owner document is
            // used. A cast failure here is caught below and returns the current count.
            HTMLDocumentImpl document = null;
            if(owner instanceof HTMLDocumentImpl)
                document = (HTMLDocumentImpl) owner;
            else
                document = (HTMLDocumentImpl) owner.getOwnerDocument();
                
            if (new CSSParser(lexer, cssStyleSheet, document).parseRule() == null)
                return cssStyleSheet.getLength();
        } catch(Exception e) {
            e.printStackTrace();
            return cssStyleSheet.getLength();
        }        
        
        // The code treats the last rule in the collection as the one just parsed. For example,
        // with rules A, B, New and index 1, New is removed from slot 2 and reinserted at slot 1,
        // giving A, New, B, and the method returns 3.
        HTMLCollectionImpl cssRules = ((CSSStyleSheetImpl) thisObj).cssRules;
        
        //only work is to move this element at proper index
        if( index < cssRules.getLength() ) {
            int i = cssRules.getLength() - 1;
            Object r = cssRules.item(i);
            cssRules.removeElementAt(i);
            cssRules.insertElementAt(r, index);
            ((CSSStyleSheetImpl) thisObj).jsChangedRules((CSSStyleRuleImpl)r);
        } else
            System.out.println("NOT ADDED RULE");
        
        return ((CSSStyleSheetImpl) thisObj).cssRules.getLength();
    }

    /**
     * Unlike the script version, this returns the position it was given, not the rule count.
     */
    public int insertRule(CSSStyleRuleImpl newRule, int index) throws DOMException {
        cssRules.insertElementAt(newRule, index);
        return index;
    }
        
    public void addRule(CSSStyleRuleImpl rule) {        
        cssRules.addNode(rule);
    }
    
    public static void addRule(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        if (args.length != 2)
            return;

        // Both arguments are cast to String outside the try, so a non-string argument throws
        // ClassCastException to the script caller.
        String selector = (String)args[0];
        String style = (String)args[1];
        
        StringBuffer code = new StringBuffer();
        // Joins the parts into one rule text. For example, "p" and "color:red" become
        // "p{color:red}", which parseRule reads as a single rule.
        code.append(selector).append('{').append(style).append('}');

        CSSStyleSheetImpl cssStyleSheet = (CSSStyleSheetImpl) thisObj;
        NodeImpl owner = cssStyleSheet.getOwnerNode(); 
        // Any failure while parsing or matching is swallowed, so the script gets no sign that the
        // rule was rejected.
        try {
            Lexer lexer = new Lexer(new StringReader(code.toString()));
            
            HTMLDocumentImpl document = null;
            if(owner instanceof HTMLDocumentImpl)
                document = (HTMLDocumentImpl) owner;
            else
                document = (HTMLDocumentImpl) owner.getOwnerDocument();
                
            CSSStyleRuleImpl r = new CSSParser(lexer, cssStyleSheet, document).parseRule();
            ((CSSStyleSheetImpl) thisObj).jsChangedRules(r);
        } catch(Exception e) {
        }
    }
        
    public void deleteRule(int index) throws DOMException {
        cssRules.removeElementAt(index);
    }

    public int getLength() {
        return cssRules.getLength();
    }

    public CSSStyleRuleImpl item(int index) {
        return (CSSStyleRuleImpl) cssRules.item(index);
    }
    
    public NodeImpl getOwnerNode() {
        return ownerNode;
    }
    
    /**
     * Prints each rule on its own line using the rule's toString.
     */
    public void dump() {
        int length = cssRules.getLength();
        for (int i = 0; i < length; i++)
            System.out.println( (CSSStyleRuleImpl) cssRules.item(i));
    }

    
    /**
     * Maps a tag code to its flag slot. A code not listed in the switch returns
     * UNSUPPORTED_INTERVAL, which both flag methods check before indexing the array.
     */
    private static int getPositionInTagNamesList(int tagName) {
        
        switch (tagName) {
            case -505:
                return 0;
           case -473:
             return 1;
           case -441:
             return 2;
           case -409:
             return 3;
           case -377:
             return 4;
           case -345:
             return 5;
           case 1078144:
             return 6;
           case 1110913:
             return 7;
           case 1340296:
             return 8;
           case 1569679:
             return 9;
           case 1667986:
             return 10;
           case 1733524:
             return 11;
           case 2224227:
             return 12;
           case 2224243:
             return 13;
           case 2355443:
             return 14;
           case 2388235:
             return 15;
           case 2486627:
             return 16;
           case 2486638:
             return 17;
           case 2486644:
             return 18;
           case 2519428:
             return 19;
           case 2683425:
             return 20;
           case 2683431:
             return 21;
           case 2683443:
             return 22;
           case 2749027:
             return 23;
           case 2749043:
             return 24;
           case 3180178:
             return 25;
           case 3247146:
             return 26;
           case 3281455:
             return 27;
           case 3348737:
             return 28;
           case 3348872:
             return 29;
           case 3517571:
             return 30;
           case 3517847:
             return 31;
           case 3517890:
             return 32;
           case 3585187:
             return 33;
           case 3652620:
             return 34;
           case 3653266:
             return 35;
           case 3720213:
             return 36;
           case 3720451:
             return 37;
           case 3754408:
             return 38;
           case 3855619:
             return 39;
           case 4198944:
             return 40;
           case 4213900:
             return 41;
           case 4292743:
             return 42;
           case 4328898:
             return 43;
           case 4343809:
             return 44;
           case 4345090:
             return 45;
           case 4443148:
             return 46;
           case 4535563:
             return 47;
           case 4567655:
             return 48;
           case 4605381:
             return 49;
           case 4620786:
             return 50;
           case 4698130:
             return 51;
           case 4752845:
             return 52;
           case 4830661:
             return 53;
           case 4863116:
             return 54;
           case 4984257:
             return 55;
           case 5345523:
             return 56;
           case 5374344:
             return 57;
           case 5374501:
             return 58;
           case 5374995:
             return 59;
           case 5393683:
             return 60;
           case 5399154:
             return 61;
           case 5603730:
             return 62;
           case 5653519:
             return 63;
           case 5879987:
             return 64;
           case 5881256:
             return 65;
           case 6043699:
             return 66;
           case 6440104:
             return 67;
           case 6440562:
             return 68;
           case 6506098:
             return 69;
           case 6737390:
             return 70;
           case 6737537:
             return 71;
           case 6861954:
             return 72;
           case 6923310:
             return 73;
           case 6925458:
             return 74;
           case 6929888:
             return 75;
           case 6931538:
             return 76;
           case 7488524:
             return 77;
           case 7781378:
             return 78;
           case 7933024:
             return 79;
           case 8412307:
             return 80;
           case 8891842:
             return 82;
           case 8984013:
             return 83;
           case 9011749:
             return 84;
           case 9030093:
             return 85;
           case 10631521:
             return 86;
           case 5342596:
             return 87;
        }
       
        return UNSUPPORTED_INTERVAL;
    }

    /**
     * With this constructor ownerNode stays null, so toString falls back to the superclass and
     * jsChangedRules returns at once.
     */
    public CSSStyleSheetImpl() {}

    /**
     * The class name is returned by getClassName and shared by all instances.
     */
    public static String className = "StyleSheet";
    public String getClassName() { return className; }

    /**
     * Dispatches on the name's jsHash. The name whose hash is the constant below yields the live
     * rule collection, so script changes to it affect this sheet; every other name goes to the
     * superclass.
     */
    public Object get(String name, Scriptable start) {
        Object result;
        switch (JSConstants.jsHash(name)) {
            case -1200054092: result = cssRules; break;
            default: result = super.get(name, start); break;
        }
        return result;
    }

    /**
     * Must stay in step with get, so the same hashed name is reported as present.
     */
    public boolean has(String name, Scriptable start) {
        if (JSConstants.jsHash(name)==-1200054092) return true; else return super.has(name, start);
    }

    public static int[] jsaMethods = {-1148630211, 966117717};

   /**
     * Returns string representation of the object. In particular, this method returns value of the id
     * attribute of the owner element.
     *
     * @return string representation of the object
     */
    public String toString() {
        // Only an element owner supplies an id. A document owner or a null owner falls through to
        // the superclass text.
        if(ownerNode != null && ownerNode instanceof HTMLElementImpl) 
            return ((HTMLElementImpl) ownerNode).getId();
            
        return super.toString();
    }    

    // Checks the rule against all elements of the owner document
    private void jsChangedRules(CSSStyleRuleImpl rule) {
        if (CSSParser.DEBUG)
            System.out.println("jsChangedRules with " + rule);

        HTMLElementImpl e = null;
        
        // Without an owner there is no document to search, so no element is checked.
        if(ownerNode == null)
            return;
        
        // The doctype is passed along because isMatched takes it with each element.
        Document doc = ownerNode instanceof Document ? (Document) ownerNode : ownerNode.getOwnerDocument();
        DocumentType dt = doc.getDoctype();
        Element rt = doc.getDocumentElement();

        check(rt, rule, doc, dt);                
    }
    
    // Performs full traverse over document tree
    private void check(Node root, CSSStyleRuleImpl rule, Document doc, DocumentType dt) {
        
        // Walks the siblings in a loop and descends into each node's first child by recursion.
        // Every element is tested once, and recursion depth grows with tree depth. A match is only
        // printed; no element or rule is changed.
        for( ; root != null; root = root.getNextSibling() ) {
        if(root instanceof HTMLElementImpl && rule.isMatched(dt, (HTMLElementImpl)root)) { 
            System.out.println("matched for " + root);
        }
        
            check( root.getFirstChild(), rule, doc, dt);
        }
    }

   /**
    * A negative sentinel that lies outside the slot range 0 to 87, so it never collides with a
    * real array index.
    */
   private static final int UNSUPPORTED_INTERVAL = -30000; 

}
