/*
 * A DOM document fragment node; everything but its node type comes from NodeImpl.
 */
package com.zalnoren.mbs.impl.browser.core;

import org.w3c.dom.DocumentFragment;

public class DocumentFragmentImpl extends NodeImpl implements DocumentFragment {

    public short getNodeType(){
        return NodeImpl.DOCUMENT_FRAGMENT_NODE;
    }
}
