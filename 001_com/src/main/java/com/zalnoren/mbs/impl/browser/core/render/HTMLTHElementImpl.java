/*
 * Header cell variant of the table cell element: it keeps all cell behaviour from
 * HTMLTableCellElementImpl and changes only its tag name, tag code and end-tag check, and it adds
 * CSSDefaultTables.thTable to the list passed to addDefaultTable.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;

import org.w3c.dom.Node;

public class HTMLTHElementImpl extends HTMLTableCellElementImpl {

    public static Node getInstance() {
        return new HTMLTHElementImpl();
    }

    public String getTagName() {
        return "TH";
    }

    public int getTagNameCode() {
        return 2355443;
    }

    public boolean equalsEndTag(int tag) {
        return tag == 3382907;
    }

    public void addDefaultTable(StyleCoupleList tables) {
        tables.addElement(CSSDefaultTables.thTable);
    }
}
