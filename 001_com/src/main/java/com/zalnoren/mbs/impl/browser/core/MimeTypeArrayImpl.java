/*
 * Holds MimeTypeImpl entries in insertion order; the list starts empty and addSupportMimeTypes
 * fills it with six fixed image, HTML, XML and plain-text types, read back by position with item
 * or by exact type string with namedItem.
 */
package com.zalnoren.mbs.impl.browser.core;

import java.util.Vector;

public class MimeTypeArrayImpl {
	
    Vector vmt = null;

    public MimeTypeArrayImpl () {
    	vmt = new Vector(6);
    }

    public int getLength() {
    	return vmt.size();
    }

    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to
     * getLength()-1.
     */
    public MimeTypeImpl item(int index) {
        return (MimeTypeImpl)vmt.elementAt (index);
    }

    public MimeTypeImpl namedItem (String name ) {
	    for (int i=0; i< vmt.size(); i++) {
    		if (name.equals (item(i).getType())) {
				return item(i);
			}
    	}
    	return null;
    }

    /**
     * Each call appends all six again, so a second call creates duplicates and namedItem returns
     * the first copy.
     */
    public void addSupportMimeTypes() {
    	MimeTypeImpl temp;

    	temp = new MimeTypeImpl("JPEG Image", null, "jpeg, jpg, jpe", "image/jpeg");			
    	vmt.addElement(temp);
    	
    	temp = new MimeTypeImpl("GIF Image", null, "gif", "image/gif");			
    	vmt.addElement(temp);
    	
    	temp = new MimeTypeImpl("PNG Image", null, "png", "image/png");			
    	vmt.addElement(temp);
    	
    	temp = new MimeTypeImpl("HTML document", null, "html, htm", "text/html");			
    	vmt.addElement(temp);
    	
    	temp = new MimeTypeImpl("XML document", null, "xml", "text/xml");			
    	vmt.addElement(temp);

    	temp = new MimeTypeImpl("Plain text", null, "txt", "text/plain");			
    	vmt.addElement(temp);
    }
}
