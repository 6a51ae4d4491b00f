package com.zennotec.ipp.core.properties.xml;

import java.lang.reflect.Type;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * This object creates {@link MetaDataDescriptor}s and pushes them into the {@link MetaDataManager}
 */
public interface MetaDataElementHandler
{
    /**
     * Tells caller if this handler can parse the specified type
     * 
     * @param tag
     *            The tag txt form the xml, like <code>"descriptor"</code>
     * @return <code>true</code>
     *         if <code>tag</code> is understood
     */
    boolean provides(String tag);
    /**
     * Creates a {@link MetaDataDescriptor} or alters one currently being created from the specified tag and attributes
     * 
     * @param tag
     *            The tag txt form the xml, like <code>"descriptor"</code>
     * @param attrs
     *            The tag attributes, can be <code>null</code>
     * @param genericTypes
     *            generic type of this tag if applicable, may be <code>null</code>
     * @return the generic type of <code>tag</code> if applicable, can be further overriden
     * @throws Exception
     */
    Type[] startElement(String tag, Attributes attrs, Type[] genericTypes) throws Exception;
    /**
     * Signals that the specified tag has come to an end
     * 
     * @param tag
     *            The tag txt form the xml, like <code>"descriptor"</code>
     * @param inner
     *            The object completed by the most recently ended tag
     * @return The object that has been completed by this tag, possibly the same as {@link #startElement(String,
     *          Attributes, Type[])}
     *         but can be different
     * @throws Exception
     */
    Object endElement(String tag, Object inner) throws Exception;
    /**
     * Returns the tags provided by this handler
     * 
     * @return the provided tags
     */
    List<String> providedTags();
}
