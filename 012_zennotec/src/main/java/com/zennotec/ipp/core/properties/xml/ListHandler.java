package com.zennotec.ipp.core.properties.xml;

import com.zennotec.ipp.core.properties.MetaDataManager;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Handles list and entry tags, building Lists and registering them with the {@link MetaDataManager}
 */
public class ListHandler implements MetaDataElementHandler
{
    /** the list tag name, eg {@value} */
    private static final String LIST_TAG = "list"; //$NON-NLS-1$
    /** the list entry tag name, eg {@value} */
    private static final String ENTRY_TAG = "entry"; //$NON-NLS-1$
    /** Tags that this handler creates */
    private static final ArrayList<String> TAGS = new ArrayList<String>();
    // static initializer
    static
    {
        // Shared by all instances; providedTags hands out copies.
        TAGS.add(LIST_TAG);
        TAGS.add(ENTRY_TAG);
    }
    /** The id of this list */
    private String listId;
    /** The list currently being constructed */
    private List list;
    /** The current entry being processed */
    private Object entry;
    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.ipp.core.properties.xml.MetaDataElementHandler#startElement(java.lang.String, org.xml.sax.Attributes,
     * java.lang.reflect.Type[])
     */
    public Type[] startElement(String tag, Attributes attrs, Type[] genericTypes) throws Exception
    {
        Type[] res = null;
        if (LIST_TAG.equals(tag))
        {
            res = createList(attrs, genericTypes);
        }
        else if (ENTRY_TAG.equals(tag))
        {
            addListEntry(attrs, genericTypes);
        }
        else
        {
            throw new RuntimeException(new StringBuilder("[") //$NON-NLS-1$
                /*  */.append(getClass().getName())
                /*  */.append(']')
                /* */.append(" Unsupported tag: ") //$NON-NLS-1$
                /* */.append(tag).toString());
        }
        return res;
    }
    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.ipp.core.properties.xml.MetaDataElementHandler#endElement(java.lang.String, java.lang.Object)
     */
    public Object endElement(String tag, Object inner)
    {
        Object res = null;
        if (LIST_TAG.equals(tag))
        {
            if (listId != null && list != null)
            {
                // Registered only when the list tag had an id; a list without one is still
                // returned to the enclosing element as its result.
                MetaDataManager.addDescriptor(listId, list);
            }
            res = list;
        }
        else if (ENTRY_TAG.equals(tag))
        {
            // The entry is parsed at its start tag and appended at its end tag, so entries keep
            // document order.
            if (list != null)
            {
                list.add(entry);
            }
            res = entry;
        }
        else
        {
            throw new RuntimeException(new StringBuilder("[") //$NON-NLS-1$
                /*  */.append(getClass().getName())
                /*  */.append(']')
                /* */.append(" Unsupported tag: ") //$NON-NLS-1$
                /* */.append(tag).toString());
        }
        return res;
    }
    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.ipp.core.properties.xml.MetaDataElementHandler#provides(java.lang.String)
     */
    public boolean provides(String tag)
    {
        boolean res = false;
        for (String ownTag : TAGS)
        {
            if (ownTag.equals(tag))
            {
                res = true;
                break;
            }
        }
        return res;
    }
    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.ipp.core.properties.xml.MetaDataElementHandler#providedTags()
     */
    public List<String> providedTags()
    {
        // A copy, so callers cannot change the shared TAGS list.
        return (List<String>)TAGS.clone();
    }
    /**
     * Creates a new List, can be reused.
     * 
     * @param attrs
     *            The attributes for the list, should contain an id under key <code>"id"</code> but this is not required
     * @param genericTypes
     *            the List entry types, length for this list must be <code>1</code>
     * @return the generic types for this entry, or <code>null</code> if the list is already created
     * @throws Exception
     *             if there is a problem constructing the new list, or the details are bad
     */
    @SuppressWarnings("rawtypes")
    private Type[] createList(Attributes attrs, Type[] genericTypes) throws Exception
    {
        if (attrs != null)
        { // Check that the list exists
            listId = attrs.getValue("id"); //$NON-NLS-1$
            // A list already registered under this id is not rebuilt; the null result gives its
            // entries no element type.
            if (MetaDataManager.contains(listId))
            {
                list = null;
                return null;
            }
        }
        Type[] res = null;
        if (genericTypes != null && genericTypes.length != 0)
        {
            if (genericTypes[0] instanceof Class<?>)
            {
                // A plain class is instantiated directly and must be a List implementation with a
                // public no-argument constructor.
                list = ((Class<List>)genericTypes[0]).newInstance();
            }
            else if (genericTypes[0] instanceof ParameterizedType)
            {
                ParameterizedType pType = (ParameterizedType)genericTypes[0];
                list = ((Class<List>)pType.getRawType()).newInstance();
                Type[] pArgs = pType.getActualTypeArguments();
                // A list takes exactly one type argument.
                if (pArgs.length != 1)
                {
                    throw new Exception("Bad list generic type: " + genericTypes[0]); //$NON-NLS-1$
                }
                // Pushed on the factory's type stack for the entry tags, e.g. ArrayList<Integer>
                // gives [Integer], so entries parse as Integer.
                res = pArgs;
            }
            else
            {
                throw new Exception("Unsupported generic type: " + genericTypes[0]); //$NON-NLS-1$
            }
        }
        else
        {
            // Without generic information an ArrayList is used and entries get no type.
            list = new ArrayList();
        }
        return res;
    }
    /**
     * Creates a List entry for the current list
     * 
     * @param attrs
     *            The attributes for this entry, keys <code>"value"</code> or <code>"refid"</code> are used here
     * @param genericType
     *            the generic type of this list, should be array of length <code>1</code>
     * @throws MetaDataFactoryException
     */
    private void addListEntry(Attributes attrs, Type[] genericType) throws MetaDataFactoryException
    {
        // "value" takes precedence; without it "refid" is used and the text is treated as a
        // reference.
        String value = attrs.getValue("value"); //$NON-NLS-1$
        boolean refid = false;
        if (value == null)
        {
            value = attrs.getValue("refid"); //$NON-NLS-1$
            refid = true;
        }
        entry = MetaDataFactoryHelper.parse(value, refid, (genericType == null || genericType.length == 0) ? null
            : genericType[0]);
    }
}
