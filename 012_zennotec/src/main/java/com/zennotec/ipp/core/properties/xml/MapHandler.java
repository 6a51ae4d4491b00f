package com.zennotec.ipp.core.properties.xml;

import com.zennotec.ipp.core.properties.MetaDataManager;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Handles map and entry tags, building Maps and registering them with the {@link MetaDataManager}
 */
public class MapHandler implements MetaDataElementHandler
{
    /** the map tag name, eg {@value} */
    private static final String MAP_TAG = "map"; //$NON-NLS-1$
    /** the map entry tag name, eg {@value} */
    private static final String ENTRY_TAG = "entry"; //$NON-NLS-1$
    /** Tags that this handler creates */
    private static final ArrayList<String> TAGS = new ArrayList<String>();
    // static initializer
    static
    {
        // Shared by all instances; providedTags hands out copies.
        TAGS.add(MAP_TAG);
        TAGS.add(ENTRY_TAG);
    }
    /** The id of this map */
    private String mapId;
    /** The map currently being constructed */
    private Map map;
    /** The current key being processed */
    private Object key;
    /** The current value being processed for this key */
    private Object value;
    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.ipp.core.properties.xml.MetaDataElementHandler#startElement(java.lang.String, org.xml.sax.Attributes,
     * java.lang.reflect.Type[])
     */
    public Type[] startElement(String tag, Attributes attrs, Type[] genericTypes) throws Exception
    {
        Type[] res = null;
        if (MAP_TAG.equals(tag))
        {
            res = createMap(attrs, genericTypes);
        }
        else if (ENTRY_TAG.equals(tag))
        {
            addMapEntry(attrs, genericTypes);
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
        if (MAP_TAG.equals(tag))
        {
            if (mapId != null && map != null)
            {
                // Registered only when the map tag had an id; a map without one is still returned
                // to the enclosing element as its result.
                MetaDataManager.addDescriptor(mapId, map);
            }
            res = map;
        }
        else if (ENTRY_TAG.equals(tag))
        {
            // Key and value were parsed at the start tag; under the Map contract, a duplicate key
            // replaces the earlier value.
            map.put(key, value);
            // The key, not the value, becomes the result passed on as inner.
            res = key;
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
        List<String> res = new ArrayList<String>();
        res.addAll(TAGS);
        return res;
    }
    /**
     * Creates a new Map, can be reused.
     * 
     * @param attrs
     *            The attributes for the map, should contain an id under key <code>"id"</code> but this is not required
     * @param genericTypes
     *            the Map types, the key and value type arguments must number <code>2</code>
     * @return the generic types for this entry, or <code>null</code> if the map is already created
     * @throws Exception
     *             if there is a problem constructing the new map, or the details are bad
     */
    @SuppressWarnings("rawtypes")
    private Type[] createMap(Attributes attrs, Type[] genericTypes) throws Exception
    {
        if (attrs != null)
        { // Check that the map exists
            mapId = attrs.getValue("id"); //$NON-NLS-1$
            // A map already registered under this id is not rebuilt; the null result gives its
            // entries no key or value types.
            if (MetaDataManager.contains(mapId))
            {
                map = new HashMap();
                mapId = null;
                return null;
            }
        }
        Type[] res = null;
        if (genericTypes != null && genericTypes.length != 0)
        {
            if (genericTypes[0] instanceof Class<?>)
            {
                // A plain class is instantiated directly and must be a Map implementation with a
                // public no-argument constructor.
                map = ((Class<Map>)genericTypes[0]).newInstance();
            }
            else if (genericTypes[0] instanceof ParameterizedType)
            {
                ParameterizedType pType = (ParameterizedType)genericTypes[0];
                map = ((Class<Map>)pType.getRawType()).newInstance();
                Type[] pArgs = pType.getActualTypeArguments();
                // A map takes exactly two type arguments, key then value.
                if (pArgs.length != 2)
                {
                    throw new Exception("Bad list generic type: " + genericTypes[0]); //$NON-NLS-1$
                }
                // For example HashMap<String, Integer> gives [String, Integer]; entries read index
                // 0 for the key and index 1 for the value.
                res = pArgs;
            }
            else
            {
                throw new Exception("Unsupported generic type: " + genericTypes[0]); //$NON-NLS-1$
            }
        }
        else
        {
            // Without generic information a HashMap is used and keys and values get no type.
            map = new HashMap();
        }
        return res;
    }
    /**
     * Creates a Map entry for the current map
     * 
     * @param attrs
     *            The attributes for this entry, keys <code>"key"</code> or <code>"refidkey"</code> and
     *            <code>"value"</code> or <code>"refid"</code> are used here
     * @param genericType
     *            the key and value types of this map, should be array of length <code>2</code>
     * @throws MetaDataFactoryException
     */
    private void addMapEntry(Attributes attrs, Type[] genericType) throws MetaDataFactoryException
    {
        // Key and value each fall back on their own: "key" before "refidkey", "value" before
        // "refid", and the fallback is parsed as a reference.
        String key = attrs.getValue("key"); //$NON-NLS-1$
        String value = attrs.getValue("value"); //$NON-NLS-1$
        boolean refidKey = false;
        if (key == null)
        {
            key = attrs.getValue("refidkey"); //$NON-NLS-1$
            refidKey = true;
        }
        boolean refidValue = false;
        if (value == null)
        {
            value = attrs.getValue("refid"); //$NON-NLS-1$
            refidValue = true;
        }
        this.key = MetaDataFactoryHelper.parse(key, refidKey, (genericType == null || genericType.length == 0) ? null
            : genericType[0]);
        // A non-empty genericType must hold at least two entries, since index 1 is read for the
        // value.
        this.value = MetaDataFactoryHelper.parse(value, refidValue,
            (genericType == null || genericType.length == 0) ? null : genericType[1]);
    }
}
