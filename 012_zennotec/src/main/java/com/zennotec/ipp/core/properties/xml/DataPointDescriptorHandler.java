package com.zennotec.ipp.core.properties.xml;

import com.zennotec.ipp.core.properties.DataPointDescriptor;

import java.lang.reflect.Type;

import org.xml.sax.Attributes;

/**
 * MetaDataElementHandler for {@link DataPointDescriptor}s
 */
public class DataPointDescriptorHandler extends ObjectHandler
{
    /** Tag for a {@link DataPointDescriptor} */
    private static final String DP_TAG = "dp"; //$NON-NLS-1$
    /** The description currently being created */
    private DataPointDescriptor dpd;
    /**
     * Constructs a new {@link DataPointDescriptorHandler}
     */
    public DataPointDescriptorHandler()
    {
        // Makes "dp" an alias of "object" in ObjectHandler.
        super.addAlias(DP_TAG, "object"); //$NON-NLS-1$
    }
    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.ipp.core.properties.xml.MetaDataElementHandler#startElement(java.lang.String, org.xml.sax.Attributes,
     * java.lang.reflect.Type[])
     */
    public Type[] startElement(String tag, Attributes atts, Type[] genericTypes) throws Exception
    {
        Type[] res = null;
        // A "dp" tag starts a new DataPointDescriptor filled from the attributes; every other tag
        // goes to ObjectHandler.
        if (DP_TAG.equals(tag))
        {
            dpd = new DataPointDescriptor();
            createObject(atts, genericTypes, dpd);
        }
        else
        {
            super.startElement(tag, atts, genericTypes);
        }
        // Always null, so nested tags get no generic types from this element.
        return res;
    }
}
