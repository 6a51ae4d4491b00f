package com.zennotec.ipp.objects.operations;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IGridElement;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.properties.CPResourceDescriptor;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.NumberedPropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.BoardUtil;
import com.zennotec.ipp.core.util.GuiUtil;
import com.zennotec.ipp.impl.objects.Activator;
import com.zennotec.ipp.impl.objects.IObjectManager;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Base class of the component functions (CFs) that are placed on screens.
 */
public abstract class BasicOperation extends AbstractObject implements IOperation, IGridElement, MetaDataListener {

    /** The path to save the CF to */
    public static final String SAVE_PATH = "configuration/multiples";

    /** The default height in grid cells */
    public static final int DEFAULT_HEIGHT = 1;

    /** The default width in grid cells */
    public static final int DEFAULT_WIDTH = 1;

    /** An index indicating a unique ID for this object */
    protected int instanceId = 0;

    /** The IPP id */
    protected String id;

    /** The listeners to this CF */
    protected CopyOnWriteArrayList<ControlListener> controlListeners;

    /** The package path */
    protected String pkgPath;

    /** The key for the name of this CF */
    protected String nameKey;

    /** The CF definition name */
    protected String cfgName;

    /** The ID of this CF in the resource bundle */
    protected String genericId;

    /** The sub type of this CF */
    protected String subType;

    /** The number of grid cells high this CF is */
    protected int height = DEFAULT_HEIGHT;

    /** The number of grid cells wide this CF is */
    protected int width = DEFAULT_WIDTH;

    /** A flag indicating if this instance is a template */
    protected boolean template;

    /** A flag indicating if this is a cross reference instance */
    protected boolean crossReference;

    /** The number of copies make from this object */
    protected int copyCount = 0;

    /** The parent the copy was made from - used so that data points can be removed from the copy */
    private IGenericContainer prevParent;

    /** The list of previous cross reference parents to check */
    private List<IObject> previousCRs;

    /** A global save count of this object */
    private int savesCount;

    /** A global save count of this object per panel to which this cross references is attached to */
    private Hashtable<IPanel, Integer> savesCountTable;

    /** The list of property descriptors that are marked as size mutators */
    private List<PropertyDescriptor> sizeMutators;

    /** The grid based x position */
    private int x = -1;

    /** The grid based y position */
    private int y = -1;

    /**
     * Instantiates a new operation in the specified screen.
     *
     * @param screen
     *            The Screen which holds the operation
     * @param id
     *            The operations resource ID
     * @param uid
     *            A unique ID for this object
     * @param libraryTemplate
     *            A flag indicating if this instance is a library template
     */
    public BasicOperation(IGenericContainer screen, int id, int uid, boolean libraryTemplate) throws IPPObjectOperationException {
        super(screen, uid);
        // init() runs before the subclass's own field initializers, so anything it assigns to a
        // subclass field that has an initializer is overwritten afterwards. It must leave nameKey
        // non-null, since the next line dereferences it. A key without a dot is prefixed: "name"
        // with cfgName "X" becomes "X.name".
        init();

        // prepend the config name to the name key if needed
        if (nameKey.indexOf(".") == -1) //$NON-NLS-1$
            nameKey = cfgName + "." + nameKey; //$NON-NLS-1$

        // register the link type of this operation
        IObjectManager.getInstance().addLinkType(cfgName, this, false);

        // name the configuration after the CF definition
        configuration.setName(cfgName);

        // set a unique instance ID
        instanceId = IObjectManager.getInstance().getNextID(this, id);
        // Library templates get no listener list and are not added to a screen, so
        // addControlListener() must not be called on them.
        if (!libraryTemplate) {
            controlListeners = new CopyOnWriteArrayList<ControlListener>();
            // A null screen is allowed. A non-screen container throws, after init() and ID
            // allocation have already run.
            if (screen != null) {
                if (screen instanceof IScreen)
                    screen.add(this);
                else
                    throw new IllegalArgumentException("CFs can only be added to Screens");
            }
        }

        // Scanned once at construction. canBeResized() depends on the resulting list being
        // non-null.
        setSizeMutators(getPropertyDescriptors());

        // Registered last because iObjectStateChanged() reads the size mutators set up just above.
        MetaDataManager.addWeakMetaDataListener(this);
    }

    /**
     * @see com.zennotec.ipp.core.objects.IGridElement#createComponent(org.eclipse.swt.widgets.Composite)
     */
    public void createComponent(Composite parent) {}

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#dispose()
     */
    @Override
    public void dispose() {}

    /**
     * @see com.zennotec.ipp.core.objects.IObject#getChildren()
     */
    public Vector<IObject> getChildren() {
        // Returns null, not an empty vector.
        return null;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#getID()
     */
    public String getID() {
        return id;
    }

    /**
     * @return The descriptor that describe all properties that can be set on this operation.
     */
    public PropertyDescriptorGroup getPropertyDescriptors() {
        return (PropertyDescriptorGroup) MetaDataManager.get(genericId);
    }

    /**
     * @see com.zennotec.ipp.core.objects.IObject#getSavePath()
     */
    public String getSavePath() {
        // Matches the last segment of SAVE_PATH.
        return "multiples"; //$NON-NLS-1$
    }

    /**
     * @return the subType
     */
    public String getSubType() {
        return subType;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IObject#getType()
     */
    public IObject.Type getType() {
        return IObject.Type.OPERATION;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#isCrossReference()
     */
    public boolean isCrossReference() {
        return crossReference;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#isTemplate()
     */
    public boolean isTemplate() {
        return template;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#setTemplate(boolean)
     */
    public void setTemplate(boolean b) {
        template = b;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#setCrossReference(boolean)
     */
    public void setCrossReference(boolean b) {
        setCrossReference(Util.getRoot(this), b);
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#setCrossReference(com.zennotec.ipp.core.objects.IPanel, boolean)
     */
    public void setCrossReference(IPanel currentPanel, boolean b) {
        // Only switching on registers with the project. Switching off leaves the project's cross
        // references untouched here.
        if (b)
            Project.getActiveProject().addCrossReference(this);

        IPanel root = currentPanel != null ? currentPanel : Util.getRoot(this);

        crossReference = b;
        // When neither this object nor its parent is a cross reference, the panel's count moves
        // into the global one. For example, a table of {A:3} with root A gives savesCount 3.
        // Without an entry the count is 0, so the next save writes the object.
        if (!crossReference && (parent == null || !parent.isCrossReference())) {
            // transfer the save count to the global save count
            if (savesCountTable != null && savesCountTable.containsKey(root)) {
                savesCount = savesCountTable.get(root);
            }
            else {
                // set global save count to 0 since cross reference is no longe linked to a panel
                savesCount = 0;
            }
            savesCountTable = null;
        }
        else {
            // make sure that the table exists and init it with current value
            savesCountTable = new Hashtable<IPanel, Integer>();
            // Switching on replaces the table, keeping only the root panel's count.
            if (root != null) {
                savesCountTable.put(root, savesCount);
            }
        }

        // The event fires only when the flag is switched on.
        if (crossReference) {
            IObjectEvent evt = new IObjectEvent(null, this, IObjectEvent.Type.CROSS_REFERENCE, 0);
            fireIObjectEvent(evt);
        }
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#getInstanceID(com.zennotec.ipp.core.objects.IPanel)
     */
    public int getInstanceID(IPanel currentPanel) {
        // The panel is ignored, so every panel sees the same instanceId.
        return instanceId;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IObject#load(IPanel, ZipFile, int, Properties)
     */
    @SuppressWarnings("unchecked")
    public IObject load(IPanel currentPanel, ZipFile zipfile, int id, Properties props) throws IllegalArgumentException, IOException {

        // load config
        ZipEntry entry = zipfile.getEntry(SAVE_PATH + '/' + cfgName + '/' + id + ".xml"); //$NON-NLS-1$
        // The entry path has the form "configuration/multiples/<cfgName>/<id>.xml", the same one
        // save() writes.
        ConfigNode node = ConfigNode.fromXML(zipfile.getInputStream(entry));

        // In a panel download, stored cross-reference indices are shifted by
        // BoardUtil.crossReferenceCount. For example, a stored 2 with a count of 5 becomes 7.
        if (CPResourceManager.getSaveContext() == CPResourceManager.SaveContext.PANEL_DOWNLOAD && node.getProperty("CROSS_REFERENCE") != null) { //$NON-NLS-1$
            node.setProperty("CROSS_REFERENCE", ((Integer) node.getProperty("CROSS_REFERENCE")) + BoardUtil.crossReferenceCount); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // A cross reference found here skips the fresh-instance branch, including loadResources().
        // IS_ROOT is still defaulted below.
        IObject res = getSavedCrossReference(configuration.getName(), currentPanel, id, props, node);

        if (res == null) {
            try {
                // Subclasses need an accessible no-argument constructor for newInstance().
                res = this.getClass().newInstance();
            }
            catch (IllegalAccessException iae) {
            // ignore it
            }
            catch (InstantiationException ie) {
                Util.log(IStatus.ERROR, "Failed to instantiate " + this.getClass().getName(), ie); //$NON-NLS-1$
            }
            ((BasicOperation) res).instanceId = IObjectManager.getInstance().getNextID(res, id);
            ((BasicOperation) res).configuration = node;

            // assign the IPP unique ID
            if (node != null) {
                // ippInstanceId is reassigned only when the node carries IPP_UID, which save() and
                // saveInClipboard() always write.
                Integer uid = (Integer) node.getProperty("IPP_UID"); //$NON-NLS-1$
                if (uid != null)
                    ((BasicOperation) res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
            }

            // load any CP resources referenced from this object
            ((BasicOperation) res).loadResources(currentPanel);
        }

        // in case the IS_ROOT property is not set
        Object isRootProperty = res.getProperty("IS_ROOT"); //$NON-NLS-1$
        // A configuration without IS_ROOT is treated as a root.
        if (isRootProperty == null) {
            res.setProperty("IS_ROOT", true); //$NON-NLS-1$
        }

        return res;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#loadResources(IPanel)
     */
    public void loadResources(IPanel currentPanel) {
        PropertyDescriptorGroup root = getPropertyDescriptors();
        if (root != null) {
            extractAndRegisterResources(this, null, root, currentPanel);
        }
    }

    /**
     * @see com.zennotec.ipp.core.objects.IObject#loadFromClipboard(File)
     */
    @SuppressWarnings("unchecked")
    public IObject loadFromClipboard(File clipboard) {
        IObject res = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(clipboard);
            ConfigNode node = ConfigNode.fromXML(in);

            // With id -1 and no props, a cross reference is found only through a CROSS_REFERENCE
            // property in the clipboard node.
            res = getSavedCrossReference(configuration.getName(), null, -1, null, node);

            if (res == null) {
                try {
                    res = this.getClass().newInstance();
                }
                catch (IllegalAccessException iae) {
                // ignore it
                }
                catch (InstantiationException ie) {
                    Util.log(IStatus.ERROR, "Failed to instantiate " + this.getClass().getName(), ie); //$NON-NLS-1$
                }
                ((BasicOperation) res).instanceId = IObjectManager.getInstance().getNextID(res, -1);
                ((BasicOperation) res).configuration = node;

                // assign the IPP unique ID
                if (node != null) {
                    Integer uid = (Integer) node.getProperty("IPP_UID"); //$NON-NLS-1$
                    if (uid != null)
                        ((BasicOperation) res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
                }
            }
        }
        catch (IOException ioe) {
            Util.log(IStatus.ERROR, "Failed to load from clipboard!", ioe); //$NON-NLS-1$
        }
        finally {
            MetaDataManager.tryClosing(in);
        }

        return res;
    }

    /**
     * Find the cross references for this instance if there are any in the saved project.  If a cross reference was saved, create and retrieve it, if not, return null.
     *
     * @param type
     *            the key type of the cross reference
     * @param currentPanel
     *            the panel to add this cross reference to
     * @param id
     *            the id of the cross reference
     * @param props
     *            a Properties containing information about cross references
     * @param node
     *            the current ConfigNode
     *
     * @return the newly saved cross reference if it exists or null if not.
     *
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    private IObject getSavedCrossReference(String type, IPanel currentPanel, int id, Properties props, ConfigNode node) throws IOException {

        // check for previous cross reference
        int crossRefIndex = -1;
        IObject res = null;

        // A CROSS_REFERENCE property in the node takes precedence over props. With neither
        // present, the method returns null at once.
        if (node.getProperty("CROSS_REFERENCE") != null) { //$NON-NLS-1$
            crossRefIndex = ((Integer) node.getProperty("CROSS_REFERENCE")).intValue(); //$NON-NLS-1$
        }
        else if (props != null) {

            // "cross.references" is a comma-separated list of "type=id;index" tokens. For example,
            // with "X=7;2,Y=3;0", type "X" and id 7 give crossRefIndex 2.
            String crossReferences = props.getProperty("cross.references"); //$NON-NLS-1$
            if (crossReferences != null) {

                String searchPattern = type + "="; //$NON-NLS-1$
                if (crossReferences.contains(searchPattern)) {
                    StringTokenizer tokenizer = new StringTokenizer(crossReferences, ","); //$NON-NLS-1$
                    while (tokenizer.hasMoreTokens()) {
                        String crossReference = tokenizer.nextToken();
                        // There is no break, so when several tokens match, the last one wins.
                        if (crossReference.startsWith(searchPattern) && id == Integer.valueOf(crossReference.substring(searchPattern.length(), crossReference.indexOf(";")))) { //$NON-NLS-1$
                            crossRefIndex = Integer.valueOf(crossReference.substring(crossReference.indexOf(";") + 1, crossReference.length())); //$NON-NLS-1$
                        }
                    }
                }
            }
        }
        else {
            return null;
        }

        // -1 means the object is not a cross reference, and null is returned.
        if (crossRefIndex != -1) {
            Project active = Project.getActiveProject();
            Map<Integer, List<IObject>> map = active.getCrossReferences();

            // The first object loaded for an index becomes the real instance stored under that
            // index. Every later load for the same index gets a wrapper around it, so all of them
            // share one configuration.
            if (map.get(crossRefIndex) == null || map.get(crossRefIndex).isEmpty()) {
                // this is first instance
                BasicOperation bRes = null;
                try {
                    res = bRes = this.getClass().newInstance();
                }
                catch (IllegalAccessException iae) {
                // ignore it
                }
                catch (InstantiationException ie) {
                    Util.log(IStatus.ERROR, "Failed to instantiate " + this.getClass().getName(), ie); //$NON-NLS-1$
                }
                bRes.instanceId = IObjectManager.getInstance().getNextID(res, id);
                bRes.configuration = node;
                // Set directly rather than through setCrossReference(), so no event is fired and
                // no per-panel save table is created.
                bRes.crossReference = true;

                // assign the IPP unique ID
                if (bRes.configuration != null) {
                    Integer uid = (Integer) bRes.configuration.getProperty("IPP_UID"); //$NON-NLS-1$
                    if (uid != null)
                        bRes.ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
                }

                // load any CP resources referenced from this object
                bRes.loadResources(currentPanel);

                // register the new cross reference list under its index
                List<IObject> newCrossRefList = new ArrayList<IObject>();
                newCrossRefList.add(res);
                map.put(crossRefIndex, newCrossRefList);
            }
            else {
                IObject temp = map.get(crossRefIndex).get(0);
                // The wrapped object is unwrapped first, so a wrapper always points at the real
                // BasicOperation and wrappers never nest.
                res = new OperationWrapper((BasicOperation) (temp instanceof IWrapper ? ((IWrapper) temp).getRealObject() : temp));
                active.addCrossReference(res);
            }
        }
        return res;
    }

    /**
     * @see org.eclipse.swt.widgets.Control#addControlListener(org.eclipse.swt.events.ControlListener)
     */
    public void addControlListener(ControlListener listener) {
        if (listener != null)
            controlListeners.add(listener);
    }

    /**
     * @see org.eclipse.swt.widgets.Control#removeControlListener(org.eclipse.swt.events.ControlListener)
     */
    public void removeControlListener(ControlListener listener) {
        if (listener != null)
            controlListeners.remove(listener);
    }

    /** Returns true if this Component Function can be re-sized */
    public boolean canBeResized() {
        // True as soon as the list exists, even if it is empty.
        return sizeMutators != null;
    }

    /** Returns the list of size mutators related to this component function */
    public List<PropertyDescriptor> getSizeMutators() {
        return sizeMutators;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IGridElement#getHeight()
     */
    @Override
    public int getHeight() {
        // The height field is only the fallback when no Y mutator gives a value.
        return getDimension(PropertyDescriptor.SizeMutator.Y_MUTATOR, height);
    }

    /**
     * @see com.zennotec.ipp.core.objects.IGridElement#getWidth()
     */
    @Override
    public int getWidth() {
        return getDimension(PropertyDescriptor.SizeMutator.X_MUTATOR, width);
    }

    /**
     * @see com.zennotec.ipp.core.objects.IGridElement#getX()
     */
    public int getX() {
        return x;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IGridElement#setX(int)
     */
    public void setX(int x) {
        this.x = x;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IGridElement#getY()
     */
    public int getY() {
        return y;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IGridElement#setY(int)
     */
    public void setY(int y) {
        this.y = y;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IObject#save(com.zennotec.ipp.core.objects.IPanel, java.util.zip.ZipOutputStream)
     */
    public void save(IPanel currentPanel, ZipOutputStream out) throws IOException {
        // For cross references the save is counted against the panel being saved, not the object's
        // own root.
        IPanel root = Util.getRoot(this);

        if (isCrossReference() || (parent != null && parent.isCrossReference())) {
            root = currentPanel;

            if (savesCountTable == null) {
                savesCountTable = new Hashtable<IPanel, Integer>();
            }
            // A panel seen for the first time starts at 0, so it is written on its first save with
            // a number above 0.
            if (!savesCountTable.containsKey(root)) {
                savesCountTable.put(root, 0);
            }
        }

        // Objects that are cross references, or sit on one, keep a count per panel; all others
        // share the single savesCount.
        int sCount = isCrossReference() || (parent != null && parent.isCrossReference()) ? savesCountTable.get(root) : savesCount;
        // A cross reference can be reached through several screens in one save pass, and
        // ZipOutputStream rejects a second entry with the same name with a "duplicate entry"
        // ZipException. So the object is written only when the root's current save number is above
        // the last one recorded. For example, recorded 3 and current 4 writes the entry and
        // records 4; a second visit in the same pass sees 4 > 4 and skips. A null root always
        // writes.
        if (root == null || root.getCurrentSaveNumber() > sCount) {
            // this object has not yet been saved
            getNode().setProperty("IPP_UID", ippInstanceId); //$NON-NLS-1$

            // store configuration
            ZipEntry zEntry = new ZipEntry(SAVE_PATH + '/' + cfgName + '/' + instanceId + ".xml"); //$NON-NLS-1$
            // The entry name uses instanceId, and load() reads it back by the same path, so its id
            // argument is the saved instanceId.
            out.putNextEntry(zEntry);

            // CROSS_REFERENCE is present in the stored node exactly when the object was a cross
            // reference at save time. That is what getSavedCrossReference() looks for on load.
            if (isCrossReference()) {
                // store cross reference count in properties

                Project project = Project.getActiveProject();
                Integer index = project.getCrossReferencesIndexByType(this);
                // Without a project index the property keeps whatever value it already had.
                if (index != null) {
                    configuration.setProperty("CROSS_REFERENCE", index); //$NON-NLS-1$
                }
            }
            else {
                configuration.remove("CROSS_REFERENCE"); //$NON-NLS-1$
            }

            // If writing fails, the exception leaves before the count below is updated, so the
            // next save tries again.
            ConfigNode.toXML(getNode(), out);
            out.closeEntry();
            out.flush();

            if (root != null) {
                int value = root.getCurrentSaveNumber();
                if (isCrossReference() || parent.isCrossReference()) {
                    savesCountTable.put(root, value);
                }
                else {
                    savesCount = value;
                }
            }
        }
        else {
            // make sure that global save count is synchronized
            sCount = root.getCurrentSaveNumber();
            // Only the skip branch reaches here, so root is non-null. The recorded count is set to
            // the current save number even if it was higher.
            if (isCrossReference() || parent.isCrossReference()) {
                savesCountTable.put(root, sCount);
            }
            else {
                savesCount = sCount;
            }
        }
    }

    /** @see com.zennotec.ipp.core.objects.IOperation#saveInClipboard(ZipOutputStream) */
    public void saveInClipboard(ZipOutputStream out) {

        // stream line CF for clipboard
        try {
            if (isCrossReference()) {
                Project project = Project.getActiveProject();
                Integer index = project.getCrossReferencesIndexByType(this);
                if (index != null) {
                    configuration.setProperty("CROSS_REFERENCE", index); //$NON-NLS-1$
                }
            }
            else {
                configuration.remove("CROSS_REFERENCE"); //$NON-NLS-1$
            }

            getNode().setProperty("IPP_UID", ippInstanceId); //$NON-NLS-1$
            // Clipboard entries carry no SAVE_PATH prefix.
            ZipEntry zEntry = new ZipEntry(cfgName + '/' + instanceId + ".xml"); //$NON-NLS-1$
            out.putNextEntry(zEntry);
            ConfigNode.toXML(getNode(), out);
            out.closeEntry();
            out.flush();
        }
        catch (ZipException ze) {
            // A duplicate entry for a cross reference is ignored, keeping the copy already in the
            // stream. Every other ZipException is logged.
            if (!(ze.getMessage().contains("duplicate entry") && isCrossReference())) //$NON-NLS-1$
                Util.log(IStatus.ERROR, "Failed to save in clipboard CF: " + getNode().getName(), ze); //$NON-NLS-1$
        }
        catch (IOException ioe) {
            Util.log(IStatus.ERROR, "Failed to save in clipboard CF: " + getNode().getName(), ioe); //$NON-NLS-1$
        }
    }

    /**
     * @see com.zennotec.ipp.core.objects.IObject#setName(java.lang.String)
     */
    public void setName(String name) {
        copyCount = 0;
        if (name == null) {
            // A null name becomes genericId_instanceId, for example "G_12".
            name = genericId + "_" + instanceId; //$NON-NLS-1$
        }

        // When the name key is a registered descriptor, the name is set through it. Otherwise it
        // is stored in the configuration, and an event is fired only if listeners are attached.
        Object pdo = MetaDataManager.get(nameKey);
        if (null != pdo && pdo instanceof PropertyDescriptor) {
            ((PropertyDescriptor) pdo).setValue(this, name);
        }
        else {
            configuration.setProperty(nameKey, name);

            if (hasAttachedObjectListeners()) {
                // fire the name change event
                IObjectEvent evt = new IObjectEvent(null, this, IObjectEvent.Type.IOBJECT_NAME_CHANGE, -1);
                fireIObjectEvent(evt);
            }
        }
    }

    /**
     * @see com.zennotec.ipp.core.objects.IObject#setParent(com.zennotec.ipp.core.objects.IGenericContainer)
     */
    @Override
    public void setParent(IGenericContainer parent) {
        // Only screens, or null for detaching, are accepted as parents.
        if (parent != null && !(parent instanceof IScreen)) {
            throw new IllegalArgumentException("Bad parent: CFs can only added to screens");
        }

        IGenericContainer prevParent = getPreviousParent();
        List<IObject> previousCrossReferences = getPreviousCrossReferences();

        // A copy landing back in the container it was copied from, or in one of the recorded cross
        // references, loses its copied data points. This does not apply in the PREVIEW context.
        // History is suspended so the removal is not an undo step, and it is resumed even if the
        // removal throws.
        if (((prevParent != null && parent != null && prevParent == parent && previousCrossReferences == null) || (previousCrossReferences != null && Util.checkPreviousCrossReferences(parent, previousCrossReferences, false)))
                && !CPResourceManager.getSaveContext().equals(CPResourceManager.SaveContext.PREVIEW)) {
            // copy or undo copy
            DoManager.getInstance().stopAddToHistoryState();
            try {
                removeDPs();
            }
            finally {
                DoManager.getInstance().startAddToHistoryState();
            }
        }

        // Cleared on every call, so the data point removal happens at most once per copy.
        setPreviousParent(null);
        setPreviousCrossReferences(null);

        // Setting the same parent again does nothing unless that parent is a template or a cross
        // reference. The copy cleanup above has already run by then.
        if (parent != null && parent == this.parent && !parent.isTemplate() && !parent.isCrossReference()) {
            return;
        }

        super.setParent(parent);

        // without a parent, set x and y back to default
        if (this.parent == null) {
            // -1 marks a grid element that is not placed.
            x = -1;
            y = -1;
        }
    }

    /**
     * @see com.zennotec.ipp.core.objects.IObject#getName()
     */
    public String getName() {
        Object pdo = MetaDataManager.get(nameKey);
        if (null != pdo && pdo instanceof PropertyDescriptor) {
            return (String) ((PropertyDescriptor) pdo).getCurrentValue(this);
        }
        return (String) configuration.getProperty(nameKey);
    }

    /**
     * @see com.zennotec.ipp.core.objects.IObject#getIppName()
     */
    public String getIppName() {
        return null;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#create(com.zennotec.ipp.core.objects.IGenericContainer)
     */
    public IObject create(IGenericContainer parentContainer) throws IPPObjectOperationException {
        // A cross reference is not copied. The wrapper shares this object and is registered with
        // the project.
        if (isCrossReference()) {
            OperationWrapper wrapper = new OperationWrapper(this);
            wrapper.setParent(parentContainer);

            Project.getActiveProject().addCrossReference(wrapper);
            return wrapper;
        }

        BasicOperation operation = null;
        try {
            operation = (BasicOperation) this.getClass().newInstance();
        }
        catch (InstantiationException e) {
            Util.log(IStatus.ERROR, "Failed to instantiate CF: " + getNode().getName(), e); //$NON-NLS-1$
            return null;
        }
        catch (IllegalAccessException e) {
            Util.log(IStatus.ERROR, "Failed to instantiate CF: " + getNode().getName(), e); //$NON-NLS-1$
            return null;
        }

        List<IObject> allCrossReferences = Project.getActiveProject().getAllCrossReferencesByType(this);

        // A parentless original with no cross references yields a fresh instance with its own
        // configuration, unless it is a template.
        if (getParent() == null && allCrossReferences == null) {

            if (isTemplate()) {
                operation.configuration = new ConfigNode();
                Util.copyConfigNode(getNode(), operation.getNode());
            }
        }
        else {
            // remember where the copy comes from so that its data points can be removed
            operation.setPreviousParent(getParent());
            // These two values must be set before setParent() below, which uses them to strip the
            // data points carried over with the copied configuration.
            operation.setPreviousCrossReferences(allCrossReferences);

            operation.configuration = new ConfigNode();
            Util.copyConfigNode(getNode(), operation.getNode());

            // copyCount counts only copies that took this configuration. setName() resets it to 0.
            copyCount++;
        }

        if (parentContainer != null)
            operation.setParent(parentContainer);

        // copy the CP resources to the new operation
        DoManager.getInstance().stopAddToHistoryState();
        // Copying resources and IPP properties is kept out of the undo history.
        CPResourceManager.copy(this, operation, parentContainer);

        // copy most recent IPP properties
        if (ippProps != null) {
            // The clone gives the copy its own table, so later changes to either object's IPP
            // properties stay separate.
            operation.ippProps = (Properties) ippProps.clone();
        }

        DoManager.getInstance().startAddToHistoryState();

        return operation;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#createTemplate()
     */
    public IObject createTemplate() {
        BasicOperation template = null;

        boolean crossRef = this.isCrossReference();

        try {
            // Cleared for the duration of create(), so it builds a real copy rather than a
            // wrapper. The finally block restores the flag even on failure.
            this.crossReference = false;
            // create template/editable CF
            template = (BasicOperation) create(null);
        }
        catch (IPPObjectOperationException e) {
            Util.log(IStatus.ERROR, "Failed to create template: " + this.getClass().getName(), e); //$NON-NLS-1$
            return null;
        }
        finally {
            this.crossReference = crossRef;
        }

        // copy the configuration
        template.configuration = new ConfigNode();
        // The configuration is copied again because create() copies it only in some of its
        // branches.
        Util.copyConfigNode(getNode(), template.getNode());

        // remove all data points
        DoManager.getInstance().stopAddToHistoryState();
        try {
            // A template never carries data points.
            template.removeDPs();
        }
        finally {
            DoManager.getInstance().startAddToHistoryState();
        }

        template.template = true;

        return template;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#saveAsTemplate(java.io.File)
     */
    public void saveAsTemplate(File file) {
        saveAsTemplate(file, false);
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#saveAsTemplate(java.io.File, boolean)
     */
    public void saveAsTemplate(File file, boolean editTemplate) {
        BasicOperation template = (BasicOperation) createTemplate();
        try {

            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
            String ippVersion = System.getProperty("IPP.version"); //$NON-NLS-1$
            // "3.0" is written when the IPP.version system property is unset.
            manifest.getMainAttributes().putValue("IPP-Plugin-Version", ippVersion == null ? "3.0" : ippVersion); //$NON-NLS-1$ //$NON-NLS-2$
            Util.addPluginsInfo(manifest, Activator.bc.getBundles());

            ZipOutputStream templateZip = new JarOutputStream(new FileOutputStream(file), manifest);
            boolean written = false;
            try {

            // save the configuration part in an entry named after the file
            ZipEntry configEntry = new ZipEntry(file.getName());
            // Entry names come from the file name: "t.zip" holds "t.zip" and "t.zip_props".
            // loadFromTemplate() looks them up by the name of the file it is given, so the file
            // must keep the name it was saved under.
            templateZip.putNextEntry(configEntry);
            ConfigNode.toXML(template.getNode(), templateZip);
            templateZip.closeEntry();
            templateZip.flush();

            // save the localization part
            ZipEntry propsEntry = new ZipEntry(file.getName() + "_props");
            templateZip.putNextEntry(propsEntry);
            // Localization is taken from this object, not from the template copy.
            Util.saveLocalizationProps(this, templateZip);
            templateZip.closeEntry();
            templateZip.flush();

            // save resources
            CPResourceManager.storeResourcesToTemplateZip(template, templateZip);

            templateZip.close();
            written = true;
            }
            finally {
                if (!written) {
                    try {
                        templateZip.close();
                    }
                    catch (IOException ignored) {
                        // the original error is reported below
                    }
                    file.delete();
                }
            }
        }
        catch (IOException e) {
            Util.log(IStatus.ERROR, "Failed to save template: " + this.getClass().getName(), e); //$NON-NLS-1$
            return;
        }

        // templatePath is set only while the event is dispatched, and no event is fired when
        // writing failed.
        setIppProperty("templatePath", file.getPath()); //$NON-NLS-1$
        IObjectEvent evt = null;
        if (editTemplate)
            evt = new IObjectEvent(null, this, IObjectEvent.Type.EDIT_TEMPLATE, 0);
        else
            evt = new IObjectEvent(null, this, IObjectEvent.Type.TEMPLATE, 0);

        fireIObjectEvent(evt);
        setIppProperty("templatePath", null); //$NON-NLS-1$
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#loadFromTemplate(java.io.File)
     */
    @SuppressWarnings("unchecked")
    public IObject loadFromTemplate(File file) throws IllegalArgumentException {
        BasicOperation template = null;

        boolean crossRef = this.isCrossReference();

        try {
            // Same temporary clearing as in createTemplate(), so create() does not return a
            // wrapper.
            this.crossReference = false;

            template = (BasicOperation) create(null);
            // The configuration from create() is replaced by an empty one and filled only from the
            // zip.
            template.configuration = new ConfigNode();

            ZipFile zip = new ZipFile(file);
            try {

            // read config from entry named after the file
            ZipEntry configEntry = zip.getEntry(file.getName());
            if (configEntry == null) {
                throw new IOException("Template configuration entry not found: " + file.getName()); //$NON-NLS-1$
            }
            Util.copyConfigNode(ConfigNode.fromXML(zip.getInputStream(configEntry)), template.getNode());

            // import localization properties
            ZipEntry propsEntry = zip.getEntry(file.getName() + "_props");
            Util.loadLocalizationProps(template, zip.getInputStream(propsEntry));

            template.template = true;

            PropertyDescriptorGroup root = getPropertyDescriptors();
            if (root != null) {
                // Resources are extracted from the template zip with no panel.
                extractAndRegisterResources(template, zip, root, null);
            }
            }
            finally {
                zip.close();
            }
        }
        catch (IOException e) {
            Util.log(IStatus.ERROR, "Error loading template: " + file, e); //$NON-NLS-1$
            return null;
        }
        catch (IPPObjectOperationException e) {
            Util.log(IStatus.ERROR, "Error loading template: " + file, e); //$NON-NLS-1$
            return null;
        }
        finally {
            this.crossReference = crossRef;
        }

        // The project is marked dirty only when loading succeeded.
        Project.getActiveProject().setDirty(true);
        return template;
    }

    /** @see com.zennotec.ipp.core.properties.MetaDataListener#iObjectStateChanged(com.zennotec.ipp.core.properties.MetaDataEvent) */
    public void iObjectStateChanged(MetaDataEvent evt) {

        // Only descriptor events about this object are handled.
        if (!(evt.getUpdated() == this && evt.getSourceType() == MetaDataEvent.Source.PD))
            return;

        PropertyDescriptor src = (PropertyDescriptor) evt.getSource();

        if (src == null)
            return;

        IObjectEvent evt1 = null;
        // The new value wins, falling back to the current one. Without a parent the resize is
        // always accepted; otherwise the screen may veto it.
        if (sizeMutators != null && sizeMutators.contains(src)) {
            // set CF size
            Number value = evt.getNewValue() != null ? (Number) evt.getNewValue() : (Number) src.getCurrentValue(this);
            if (parent == null || ((IScreen) parent).canResize(this, src.getSizeMutator(), value.intValue())) {
                evt1 = new IObjectEvent(this, IObjectEvent.Type.CF_SIZE_CHANGE, evt.getOldValue(), value);
            }
        }
        else {
            if (src.getEditorType(null) == PropertyDescriptor.PropertyEditor.TEXT) {
                String id = src.getId();
                // A text change to the name key only signals a name change and skips the repaint
                // check.
                if (id != null && id.equals(nameKey)) {
                    // don't check for gui updates just name change
                    evt1 = new IObjectEvent(null, this, IObjectEvent.Type.IOBJECT_NAME_CHANGE, -1);
                }
                else {
                    evt1 = checkForGuiUpdate(evt);
                }
            }
            else
                evt1 = checkForGuiUpdate(evt);
        }

        if (evt1 != null)
            fireIObjectEvent(evt1);
    }

    /** Called on construction to set up required internal state */
    abstract protected void init();

    /** Checks to see if a property change been makes it necessary to perform some GUI update */
    protected IObjectEvent checkForGuiUpdate(MetaDataEvent evt) {
        IObjectEvent res = null;
        PropertyDescriptor pd = (PropertyDescriptor) evt.getSource();
        // getGuiMutators() must not return null.
        if (getGuiMutators().contains(pd)) {
            res = new IObjectEvent(this, IObjectEvent.Type.CF_REPAINT_REQUEST, null, null);
            res.setAdditionalData(evt);
        }

        return res;
    }

    /**
     * Returns a list of gui mutators for this CF.
     *
     * @return A list of property descriptor that update the ui.
     */
    protected abstract List<PropertyDescriptor> getGuiMutators();

    /**
     * Sets the parent the copy was made from. The copy method sets this value in order to be able to remove DPs.
     *
     * @param parent
     *            the parent the copy comes from
     */
    protected void setPreviousParent(IGenericContainer parent) {
        prevParent = parent;
    }

    /** @return Returns the parent the copy was made from. */
    protected IGenericContainer getPreviousParent() {
        return prevParent;
    }

    /**
     * Sets the previous cross reference parent this CF was dropped into for which DPs needs to be removed in case of a copy operation.
     *
     * @param previousCR
     *            a list of objects of the previous cross references
     */
    @SuppressWarnings("hiding")
    protected void setPreviousCrossReferences(List<IObject> previousCR) {
        previousCRs = previousCR;
    }

    /**
     * Gets the list of previous cross reference parents this CF was dropped into for which DPs needs to be removed in case of a copy operation.
     *
     * @return a list of objects of the previous cross references
     */
    protected List<IObject> getPreviousCrossReferences() {
        return previousCRs;
    }

    /** Removes all DPs that were added to this CF. This method is used so that DPs will not get registered on a copy operation. */
    protected void removeDPs() {
        List<DataPointDescriptor> dps = getPropertyDescriptors().getDps();
        for (DataPointDescriptor dpd : dps) {
            int size = dpd.getAddresses(this).size();
            // Addresses are removed from the last index down, so earlier indices do not shift.
            // Three addresses are removed as 2, 1, 0.
            for (int i = size - 1; i >= 0; i--) {
                dpd.remove(this, i);
            }
        }
    }

    /**
     * Set the PDs that has an impact on the Size of the Component Function.
     *
     * @param pd
     *            The property descriptors that modify this CF's size.
     */
    synchronized protected void addSizeMutator(PropertyDescriptor pd) {
        // The list is created before pd is checked, so any call makes canBeResized() true even
        // when nothing is added.
        if (sizeMutators == null) {
            sizeMutators = new ArrayList<PropertyDescriptor>();
        }

        if (pd != null && !sizeMutators.contains(pd) && pd.getSizeMutator() != null) {
            sizeMutators.add(pd);
        }
    }

    /**
     * Returns the dimension for the specified mutator for this CF.
     *
     * @param mutator
     *            The size mutator of this CF
     * @param defaultValue
     *            The default value of the returned dimension
     *
     * @return the dimension for this CF
     */
    private int getDimension(PropertyDescriptor.SizeMutator mutator, int defaultValue) {
        int res = defaultValue;

        if (sizeMutators == null)
            return res;

        // The first mutator of the requested axis decides. A null value keeps the default.
        for (Iterator<PropertyDescriptor> it = sizeMutators.iterator(); it.hasNext();) {
            PropertyDescriptor sm = it.next();
            if (sm.getSizeMutator() == mutator) {
                Object o = sm.getCurrentValue(this);
                res = o == null ? res : ((Number) o).intValue();
                break;
            }
        }

        return res;
    }

    protected String getID(String name) {
        // Builds keys the way the constructor prefixes nameKey, for example "X.name".
        return cfgName + "." + name; //$NON-NLS-1$
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#getPropertyDescriptor(com.zennotec.ipp.core.objects.IOperation.GeneralPDKeys)
     */
    public PropertyDescriptor getPropertyDescriptor(GeneralPDKeys generalKey) {
        return null;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#getLayoutKind()
     */
    public LTKeys getLayoutKind() {
        return LTKeys.MIDDLE_BUTTON_LAYOUT;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#getDefaultButtonText(int)
     */
    public String getDefaultButtonText(int buttonIndex) {
        return ""; //$NON-NLS-1$
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#getDefaultButtonImage(int)
     */
    public Image getDefaultButtonImage(int buttonIndex) {
        return null;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#getDisplayableOperationName()
     */
    public String getDisplayableOperationName() {
        String result = null;
        if (genericId != null) {
            String name = Messages.getString(genericId);
            // A message lookup that returns null falls back to the raw genericId.
            result = name == null ? genericId : name;
        }
        else {
            result = getName();
        }
        return result;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#resetConfiguration()
     */
    public void resetConfiguration() {
        // Cross references keep their CP resources.
        if (!crossReference)
            CPResourceManager.delete(this);
    }

    /**
     * Set this object's sizeMutator list if it has some.
     *
     * @param group
     *            The group to scan for size mutators
     */
    private void setSizeMutators(PropertyDescriptorGroup group) {
        // Editor subgroups, then dialog subgroups, then the group's own properties. The contains
        // check stops a descriptor shared by several groups from being listed twice.
        if (group != null) {
            List<PropertyDescriptorGroup> subGroups = group.getEditorSubGroups();
            if (subGroups != null) {
                for (PropertyDescriptorGroup g : subGroups)
                    setSizeMutators(g);
            }

            subGroups = group.getDialogSubGroups();
            if (subGroups != null) {
                for (PropertyDescriptorGroup g : subGroups)
                    setSizeMutators(g);
            }

            List<PropertyDescriptor> props = group.getProperties();
            if (props != null) {
                for (PropertyDescriptor pd : props) {
                    if (pd.getSizeMutator() != null) {
                        if (sizeMutators == null)
                            sizeMutators = new ArrayList<PropertyDescriptor>();

                        if (!sizeMutators.contains(pd))
                            sizeMutators.add(pd);
                    }
                }
            }
        }
    }

    protected static void fillGuiMutators(PropertyDescriptorGroup group, List<PropertyDescriptor> list) {
        if (group != null) {
            List<PropertyDescriptorGroup> subGroups = group.getEditorSubGroups();

            if (subGroups != null) {
                for (PropertyDescriptorGroup g : subGroups)
                    fillGuiMutators(g, list);
            }

            subGroups = group.getDialogSubGroups();

            if (subGroups != null) {
                for (PropertyDescriptorGroup g : subGroups)
                    fillGuiMutators(g, list);
            }

            List<PropertyDescriptor> props = group.getProperties();

            if (props != null) {
                for (PropertyDescriptor pd : props) {
                    if (pd.isGuiMutator() && !list.contains(pd))
                        list.add(pd);

                    if (pd instanceof NumberedPropertyDescriptor) {
                        // Only the sub-properties of index 0 are collected.
                        List<PropertyDescriptor> subProperties = ((NumberedPropertyDescriptor) pd).getSubProperties(0);
                        if (subProperties != null) {
                            for (PropertyDescriptor subPd : subProperties) {
                                if (subPd.isGuiMutator() && !list.contains(subPd))
                                    list.add(subPd);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#getParamsComposite(org.eclipse.swt.widgets.Composite, com.zennotec.ipp.core.objects.IObject)
     */
    public DefaultExpandComposite getParamsComposite(Composite parent, IObject obj) {
        return null;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#isVisible(com.zennotec.ipp.core.objects.IPanel)
     */
    public boolean isVisible(IPanel panel) {
        return true;
    }

    /**
     * Check whether the CF is supported by the provided screen.
     *
     * @param screen
     *            The screen to test for compatibility with this CF
     */
    public boolean isScreenCompatible(IScreen screen) {
        // room screens only accept CFs that have a room library icon
        if ((screen.getScreenSubType() == CSType.ROOM || screen.getScreenSubType() == CSType.ROOM5) && getIppProperty("com.zennotec.ipp.objects.operations.room.libicon") == null) //$NON-NLS-1$
            return false;

        return true;
    }

    /**
     * Gets the ID of the plugin which defines this object.
     *
     * @return the ID of the plugin
     */
    public String getPluginId() {
        return "com.zennotec.ipp.objects";
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#isCrossReferenceSupported()
     */
    public boolean isCrossReferenceSupported() {
        return true;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#isTemplateSupported()
     */
    public boolean isTemplateSupported() {
        return true;
    }

    /**
     * @see com.zennotec.ipp.core.objects.IOperation#isPasteboardSupported()
     */
    public boolean isPasteboardSupported() {
        return true;
    }

    /**
     * Recursively scan a property descriptor group for resources and register them with the CP.
     *
     * @param obj
     *            The operation for which to register resources
     * @param zip
     *            An open handle to the zip file that contains the resources if available
     * @param group
     *            The property descriptor group to scan for resources
     * @param panel
     *            The panel to which this resource relates, likely to be null unless called from load(IPanel,...)
     */
    @SuppressWarnings("unchecked")
    protected static void extractAndRegisterResources(IObject obj, ZipFile zip, PropertyDescriptorGroup group, IPanel panel) {
        List<PropertyDescriptorGroup> subGroups = group.getEditorSubGroups();
        if (subGroups != null) {
            for (PropertyDescriptorGroup subGroup : subGroups)
                extractAndRegisterResources(obj, zip, subGroup, panel);
        }

        subGroups = group.getDialogSubGroups();
        if (subGroups != null) {
            for (PropertyDescriptorGroup subGroup : subGroups)
                extractAndRegisterResources(obj, zip, subGroup, panel);
        }

        List<PropertyDescriptor> props = group.getProperties();
        if (props != null) {
            for (PropertyDescriptor pd : props) {
                if (pd instanceof CPResourceDescriptor) {
                    extractAndRegisterResource(obj, zip, (CPResourceDescriptor) pd, panel);
                }
                else if (pd.isNumberedNode()) {
                    // Each numbered node has its own sub-properties, and the count is taken per
                    // object.
                    int nodes = pd.getNumberedNodesCount(obj);
                    for (int i = 0; i < nodes; i++) {
                        List<PropertyDescriptor> subProps = pd.getSubProperties(i);
                        for (PropertyDescriptor subPd : subProps) {
                            if (subPd instanceof CPResourceDescriptor)
                                extractAndRegisterResource(obj, zip, (CPResourceDescriptor) subPd, panel);
                        }
                    }
                }
            }
        }
    }

    /**
     * Extract a resource from the templates zip and register it.
     *
     * @param obj
     *            The object to which the resource belongs
     * @param zip
     *            An open handle to the zip file
     * @param pd
     *            The CP property descriptor that describes this resource
     * @param panel
     *            The panel to which this resource relates, likely to be null unless called from load(IPanel,...)
     */
    private static void extractAndRegisterResource(IObject obj, ZipFile zip, CPResourceDescriptor pd, IPanel panel) {
        String resName = (String) pd.getCurrentValue(obj);
        // A null or empty resource name registers nothing.
        if (resName == null || resName.length() <= 0)
            return;

        // With no zip, or no matching entry, the resource is registered by name only, against the
        // given panel.
        ZipEntry entry = zip == null ? null : zip.getEntry(pd.getResourceType().dir + '/' + resName);
        if (entry != null) {
            // Each object extracts into its own directory, WORK_PATH/<hashCode>/<resName>.
            File tmpFile = new File(CPResourceManager.WORK_PATH + '/' + obj.hashCode());
            tmpFile.mkdirs();
            File workDir = tmpFile;
            tmpFile = new File(tmpFile, resName);
            boolean ok = true;

            try {
                // A resource name such as "../x" resolves outside workDir and is rejected. The
                // name is then registered without a file and with a null panel.
                if (!isInsideDirectory(workDir, tmpFile))
                    throw new IOException("Resource name resolves outside of the work directory: " + resName); //$NON-NLS-1$
                InputStream in = zip.getInputStream(entry);
                FileOutputStream out = new FileOutputStream(tmpFile);
                CPResourceManager.copy(in, out, new Closeable[] { out });
            }
            catch (IOException ioe) {
                ok = false;
                Util.log(IStatus.ERROR, "Failed to extract template file: " + entry, ioe); //$NON-NLS-1$
            }

            if (ok) {
                try {
                    CPResourceManager.getInstance(panel).addPanelResource(tmpFile, pd.getResourceType(), obj, pd.getId());
                }
                catch (IOException ioe) {
                    Util.log(IStatus.ERROR, "Failed to register resource: " + tmpFile, ioe); //$NON-NLS-1$
                }
            }
            else
                CPResourceManager.registerResource(pd.getResourceType(), obj.getIppInstanceId(), pd.getId(), resName, null);
        }
        else {
            CPResourceManager.registerResource(pd.getResourceType(), obj.getIppInstanceId(), pd.getId(), resName, panel);
        }
    }

    /**
     * Checks whether a file lies within the given directory.
     *
     * @param dir
     *            The directory
     * @param file
     *            The file to check
     *
     * @return true if the file is located below the directory
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/work/123" from matching the base
        // "/work/12". Canonical paths resolve ".." before the prefix test.
        if (!base.endsWith(File.separator))
            base += File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Check the text size to prevent display outside of the buttons boundaries
     *
     * @param panel
     *            the current panel
     * @param parent
     *            the screen which holds the CF
     */
    protected String calcWidth(IPanel panel, IGenericContainer parent) {
        String errorMessage = ""; //$NON-NLS-1$
        if (panel != null) {
            IPanel.Types panelType = panel.getPanelType();
            boolean isCF = true;

            // Room screens are not treated as CFs, and a width of 0 is passed for them.
            if (parent != null && (parent instanceof IScreen) && (((IScreen) parent).getScreenSubType() == CSType.ROOM || ((IScreen) parent).getScreenSubType() == CSType.ROOM5)) {
                isCF = false;
            }
            boolean isRocker = false;
            Object rocker = getProperty("IS_ROCKER"); //$NON-NLS-1$
            if (rocker != null && (Boolean) rocker) {
                isRocker = true;
            }
            // The base getPropertyDescriptor() returns null, so without an override both entries
            // are skipped and the result is "".
            PropertyDescriptor[] pds = { getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_TEXT_1_PD), getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_TEXT_2_PD) };

            for (int i = 0; i < pds.length; i++) {
                PropertyDescriptor pd = pds[i];
                if (pd != null) {
                    boolean isVisible = pd.isVisible(this);
                    if (isVisible) {
                        String text = (String) pd.getCurrentValue(this);
                        // check that the text fits
                        if (!(GuiUtil.calcWidth(panelType, isCF, text, isRocker, isCF ? getWidth() : 0))) {
                            // One line per visible text that does not fit. An empty result means
                            // every text fits.
                            errorMessage += Messages.format("consistency.check.error.operation.check.width", new Object[] { text }) + System.getProperty("line.separator"); //$NON-NLS-1$//$NON-NLS-2$
                        }
                    }
                }
            }
        }
        return errorMessage;
    }

}
