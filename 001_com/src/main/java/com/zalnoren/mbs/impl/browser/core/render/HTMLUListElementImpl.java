/*
 * Reuses the ordered-list element's behaviour for unordered lists, changing only the tag name, tag
 * codes and default style table.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;

import org.w3c.dom.Node;

public class HTMLUListElementImpl extends HTMLOListElementImpl {

    public static Node getInstance() {
        return new HTMLUListElementImpl();
    }

    /**
     * When isCreatedByUs is true the ulUserTable defaults are added, otherwise ulTable.
     */
    public void addDefaultTable(StyleCoupleList styleCoupleList) {
        if (isCreatedByUs())
            styleCoupleList.addElement(CSSDefaultTables.ulUserTable);
        else
            styleCoupleList.addElement(CSSDefaultTables.ulTable);
    }

    public String getTagName() {
        return "UL";
    }

    public int getTagNameCode() {
        return 2486644;
    }

    public boolean equalsEndTag(int tagNameCode) {
        return tagNameCode == 3518107;
    }
}
