/*
 * A DOM CDATA section node: it keeps all of TextImpl's text handling and reports
 * CDATA_SECTION_NODE as its type.
 */
package com.zalnoren.mbs.impl.browser.core;

import org.w3c.dom.CDATASection;

public class CDATASectionImpl extends TextImpl implements CDATASection {

    public CDATASectionImpl(){
        super();
    }
    
    public CDATASectionImpl(String text){
        super(text);
    }
    
    public short getNodeType(){
        return NodeImpl.CDATA_SECTION_NODE;
    }
}
