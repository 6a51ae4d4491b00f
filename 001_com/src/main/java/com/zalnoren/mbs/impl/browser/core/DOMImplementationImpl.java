/*
 * A minimal DOMImplementation. Its factory methods create DocumentTypeImpl and DocumentImpl
 * objects, and DocumentImpl gets this implementation as its last argument.
 */
package com.zalnoren.mbs.impl.browser.core;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

public class DOMImplementationImpl implements DOMImplementation {

    /**
     * Claims support for every feature and version, whatever is asked.
     */
    public boolean hasFeature(String feature, String version){
        return true;
    }

    public DocumentType createDocumentType(
            String qualifiedName, String publicID, String systemID)
                                                throws DOMException{
        return new DocumentTypeImpl(qualifiedName, publicID, systemID, null);
    }

    public Document createDocument(
            String namespaceURI, String qualifiedName, DocumentType doctype)
                                                throws DOMException{
        // The first constructor argument is always null here.
        return new DocumentImpl(null, namespaceURI, qualifiedName, doctype, this);
    }

    /**
     * No feature objects are offered; every request returns null.
     */
    public Object getFeature(String feature, String version) {
        return null;
    }
}
