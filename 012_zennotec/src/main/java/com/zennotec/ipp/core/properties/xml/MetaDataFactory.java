package com.zennotec.ipp.core.properties.xml;

import com.zennotec.ipp.impl.core.Activator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IStatus;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses in the specified data into {@link MetaDataDescriptor}s
 * <p>
 * In the case of nested tags, the stack will process these first ie, attrItem before attrItems
 * </p>
 */
public class MetaDataFactory extends DefaultHandler
{
    /** The resource listing the available handlers */
    private static final String HANDLERS_LIST = "handlers.txt"; //$NON-NLS-1$
    /** xml root for a meta data {@value} */
    private static final String XML_ROOT = "beans"; //$NON-NLS-1$
    /** The handlers */
    private static List<MetaDataElementHandler> handlers;
    /** The SAX parser factory, static so that they can be reused */
    private static SAXParserFactory parserFactory;
    /** The parser in usage */
    private static WeakReference<SAXParser> parser;
    /** The data to be loaded */
    private InputStream stream;
    /** The element stack */
    private LinkedList<MetaDataElementHandler> stack = new LinkedList<MetaDataElementHandler>();
    /** The type stack */
    private LinkedList<Type[]> typeStack = new LinkedList<Type[]>();
    /** The last generic value processed */
    private Object lastObject = null;
    /**
     * Constructs a new {@link MetaDataFactory} from the given stream.
     * 
     * @param stream
     *            the stream to parse, must be closed by the caller and cannot be <code>null</code>
     * @throws Exception
     *             if there is a problem with the input data or loading in the handlers
     */
    public MetaDataFactory(InputStream stream) throws Exception
    {
        if (stream == null)
        {
            // Fails before the handlers are loaded, so a null stream never reaches the parser.
            throw new NullPointerException("Input data can not be null"); //$NON-NLS-1$
        }
        // Handlers are static and loaded only once, then shared by every factory.
        loadHandlers();
        this.stream = stream;
    }
    /**
     * Loads the {@link MetaDataDescriptor}s into the {@link MetaDataManager}
     * 
     * @throws Exception
     *             if there is a problem parsing the input, or pushing in the handlers
     */
    public void load() throws Exception
    {
        SAXParser saxParser = null;
        synchronized (MetaDataFactory.class)
        {
            // The parser is held weakly, so it is reused across loads until garbage collection
            // reclaims it, then recreated.
            if (parser != null)
            { // try and reuse this instance
                saxParser = parser.get();
            }
            if (saxParser == null)
            { // create a new instance
                if (parserFactory == null)
                {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    // do not resolve external entities
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
                    // The factory is cached only after its features are set, so every parser it
                    // creates has them.
                    parserFactory = factory;
                }
                saxParser = parserFactory.newSAXParser();
                parser = new WeakReference<SAXParser>(saxParser);
            }

            // This instance receives the callbacks; the stream is left open for the caller to close.
            saxParser.parse(stream, this);
        }
    }
    /**
     * Starts an element in the xml
     * 
     * @param uri
     *            The URI of the namespace processing is being performed on (may be the empty string if not available)
     * @param localName
     *            The local name (without prefix), or the empty string if Namespace processing is not being performed
     * @param name
     *            The qualified name (with prefix), or the empty string if qualified names are not available
     * @param atts
     *            The attributes attached to the element. If there are no attributes, it shall be an empty Attributes
     *            object. The value of this object after startElement returns is undefined.
     * @throws SAXException
     *             if no logic for the tag could be found or there was a problem parsing the element
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String,
     *      org.xml.sax.Attributes)
     */
    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException
    {
        // The root tag pushes nothing, and endElement skips it as well, so both stacks stay
        // aligned.
        if (XML_ROOT.equals(name))
        { // Ignore the root tag
            return;
        }
        MetaDataElementHandler handler = null;
        boolean found = false;
        // Innermost open handler first, so "entry" goes to the enclosing list or map even though
        // ListHandler and MapHandler both provide it.
        for (int i = stack.size() - 1; i >= 0; i--)
        { // find the nested class first
            handler = stack.get(i);
            if (handler.provides(name))
            {
                found = true;
                break;
            }
        }
        if (!found)
        { // Look for coarser things now
            // Among the registered handlers the first match wins, so the order in handlers.txt
            // decides which handler gets a shared tag.
            handler = findHandler(name);
        }
        if (handler == null)
        {
            throw new SAXException("Unknown tag: " + name);
        }
        stack.add(handler);
        // Each element receives the generic types its parent's handler returned; top-level
        // elements get null.
        Type[] previousTypes = (typeStack.size() > 0) ? typeStack.getLast() : null;
        try
        {
            typeStack.add(handler.startElement(name, atts, previousTypes));
        }
        catch (Exception e)
        {
            Activator.log(
                IStatus.ERROR,
                this.getClass().getName() + " startElement(): error parsing element data: " + localName, e); //$NON-NLS-1$
            // Wrapped so the SAX parse stops at the first bad element.
            throw new SAXException(e);
        }
    }
    /**
     * Ends an element in the xml
     * 
     * @param uri
     *            The URI of the namespace processing is being performed on (may be the empty string if not available)
     * @param localName
     *            The local name (without prefix), or the empty string if Namespace processing is not being performed
     * @param name
     *            The qualified name (with prefix), or the empty string if qualified names are not available
     * @throws SAXException
     *             if there was a problem parsing the input data for this element
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement(String uri, String localName, String name) throws SAXException
    {
        if (XML_ROOT.equals(name))
        { // Ignore the root tag
            return;
        }
        // Popped in reverse order of startElement, matching the nesting of the document.
        MetaDataElementHandler handler = stack.removeLast();
        typeStack.removeLast();
        try
        {
            // The result of each ended element is passed as inner to the next one that ends, e.g.
            // an entry's result is what its enclosing list receives.
            this.lastObject = handler.endElement(name, lastObject);
        }
        catch (Exception e)
        {
            Exception toThrow = e;
            // An exception wrapped by reflection is unwrapped; when the target is an Error, it is
            // logged and the wrapper is thrown instead.
            if (e instanceof InvocationTargetException)
            { // try to extract the exception
                Throwable tmp = ((InvocationTargetException)e).getTargetException();
                if (!(tmp instanceof Exception))
                {
                    Activator.log(
                        IStatus.ERROR,
                        this.getClass().getName() + " endElement(): error creating element: " + localName, e); //$NON-NLS-1$
                }
                else
                {
                    toThrow = (Exception)tmp;
                }
            }
            throw new SAXException(toThrow);
        }
    }
    /**
     * Loads up the {@link MetaDataElementHandler}s
     */
    private synchronized static void loadHandlers() throws Exception
    {
        // Once loading has succeeded, later calls return without reading the resource again.
        if (handlers == null)
        {
            List<MetaDataElementHandler> loaded = new ArrayList<MetaDataElementHandler>();
            // Each line of handlers.txt, resolved relative to this class's package, must be a
            // fully qualified class name; Class.forName throws on anything else, including a blank
            // line.
            BufferedReader br = new BufferedReader(new InputStreamReader(MetaDataFactory.class
                .getResourceAsStream(HANDLERS_LIST)));
            try
            {
                for (String line = br.readLine(); line != null; line = br.readLine())
                { // Load in the classes
                    Class<?> clazz = Class.forName(line);
                    // Classes that do not implement MetaDataElementHandler are skipped, and a class
                    // listed twice is instantiated only once.
                    if (MetaDataElementHandler.class.isAssignableFrom(clazz))
                    {
                        boolean inHandlers = false;
                        for (MetaDataElementHandler h : loaded)
                        {
                            if (h.getClass() == clazz)
                            {
                                inHandlers = true;
                                break;
                            }
                        }
                        if (!inHandlers)
                        { // Found a valid handler
                            // Handlers need a public no-argument constructor.
                            MetaDataElementHandler h = (MetaDataElementHandler)clazz.newInstance();
                            loaded.add(h);
                        }
                    }
                }
            }
            finally
            {
                br.close();
            }
            handlers = loaded;
        }

    }
    /**
     * Finds a handler for the specified tag name
     * 
     * @param tag
     *            the tag to find a handler for
     * @return The handler, or <code>null</code> if the tag cannot be found
     */
    private MetaDataElementHandler findHandler(String tag)
    {
        MetaDataElementHandler res = null;
        for (MetaDataElementHandler h : handlers)
        { // Loop through the available handlers looking for the right one
            if (h.provides(tag))
            {
                res = h;
                break;
            }
        }
        return res;
    }
}
