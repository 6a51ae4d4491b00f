package com.zalnoren.mbs.impl.browser.core;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.TypeInfo;

/**
 * The DOM level 3 members of {@link Attr} for the browser's attributes: the text content is the
 * value; no attribute is an id and none has schema type information.
 */
public interface DomLevel3Attr extends Attr, DomLevel3Node {

    default boolean isId() {
        return false;
    }

    default TypeInfo getSchemaTypeInfo() {
        return null;
    }

    default String getTextContent() throws DOMException {
        return getValue();
    }

    default void setTextContent(String textContent) throws DOMException {
        setValue(textContent);
    }
}
