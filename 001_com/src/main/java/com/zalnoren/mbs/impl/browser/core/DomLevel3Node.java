package com.zalnoren.mbs.impl.browser.core;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

/**
 * The DOM level 3 members of {@link Node} that the browser's nodes do not support: no base URI,
 * namespaces, features or user data; a node is equal only to itself.
 */
public interface DomLevel3Node extends Node {

    default String getBaseURI() {
        return null;
    }

    default short compareDocumentPosition(Node other) throws DOMException {
        throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, "compareDocumentPosition");
    }

    default boolean isSameNode(Node other) {
        return this == other;
    }

    default String lookupPrefix(String namespaceURI) {
        return null;
    }

    default boolean isDefaultNamespace(String namespaceURI) {
        return false;
    }

    default String lookupNamespaceURI(String prefix) {
        return null;
    }

    default boolean isEqualNode(Node arg) {
        return this == arg;
    }

    default Object getFeature(String feature, String version) {
        return null;
    }

    default Object setUserData(String key, Object data, UserDataHandler handler) {
        throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, "setUserData");
    }

    default Object getUserData(String key) {
        return null;
    }
}
