/*
 * Models a panel-held container that groups child objects and keeps its configuration node in step
 * with them. Children enter and leave through undoable AddOperation and RemoveOperation commands
 * run by DoManager, which call internalAdd and internalRemove. Those two methods rewrite the
 * configuration in one of two layouts: a single LINK_ID/LINK_TYPE pair on the root node for one
 * child, or one ENTRYn child node per element for two or more. A wrapper container is built around
 * one child and mirrors its title, icon and title style in both directions through the object and
 * metadata listener callbacks, with inNameSet stopping updates from echoing back. A fixed
 * container carries a group and accepts only applications of that group. load, loadFromClipboard,
 * save and saveInClipboard move the configuration, followed by each child, through zip entries or
 * clipboard files.
 */
package com.zennotec.ipp.objects.containers;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.NotSupportedFeatureException;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DeleteLocalizedPropertyOperation;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.gui.print.PrintTableData;
import com.zennotec.ipp.gui.print.PrintTableRowData;
import com.zennotec.ipp.impl.objects.IObjectManager;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.operations.BasicOperation;
import com.zennotec.ipp.objects.operations.OperationWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Listens to its children as an IObjectListener for name changes, and to the metadata manager as a
 * MetaDataListener for descriptor value changes. Both callbacks share the inNameSet flag with
 * setName, so a change this container starts is not handled again when it comes back as an event.
 */
public class BasicContainer extends AbstractObject implements IContainer,
        IObjectListener, MetaDataListener {
    /**
     * Key under which the container metadata is loaded and looked up. It also forms part of the
     * container's string id.
     */
    private static final String SUB_TYPE = "Container";

    /**
     * IPP property key, stored on a wrapped child, that holds the ippInstanceId of the wrapper
     * around it. The wrapping constructor reads it to copy resources from an earlier wrapper, and
     * setIppInstanceId keeps it current.
     */
    public static final String WRAPPER_IPP_ID = "wrapper.ipp.id";

    // static constants to load the configuration from the jar file
    static final String PKG_PATH = "/com/zennotec/ipp/objects/containers";

    /**
     * Filled once by setGuiMutators from the container descriptor group. A metadata change whose
     * source is in this list makes the container fire a repaint request.
     */
    private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();

    /**
     * Icon descriptor of the single-link layout, resolved in the static block from "CP-CONT." plus
     * the LINK_ICON key.
     */
    private static final PropertyDescriptor BASE_ICON_PD;

    private static final PropertyDescriptor TITLE_FONTSIZE_PD;

    private static final PropertyDescriptor TITLE_ALIGNMENT_PD;

    private static final PropertyDescriptor TITLE_TEXTCOLOR_PD;

    private static final PropertyDescriptor VISIBLE_PD;

    /**
     * The five descriptors (base icon, title font size, title alignment, title text color,
     * visible) that a wrapper copies from its child when it is created. It pushes them back to the
     * child and shares them with other wrappers of the same cross reference.
     */
    private static final List<PropertyDescriptor> CNT_PROPS_PDS = new ArrayList<PropertyDescriptor>();

    // the elements of the collection, contains IObjects
    private Vector<IObject> elements = new Vector<IObject>(6, 1);

    /**
     * Type string, subtype and instanceId joined with no separator.
     */
    private String id;

    /**
     * Per-type number given by IObjectManager. It names this container's zip entry
     * configuration/multiples/CP-CONT/<instanceId>.xml and is returned by getInstanceID.
     */
    private int instanceId;

    /**
     * For a fixed container, one application per type of the group. create copies these,
     * internalAdd swaps in an added element of the same real class, and getLocalizedGroup reads
     * the first one.
     */
    private Vector<IObject> fixedChildren = new Vector<IObject>();

    /**
     * Non-null marks a fixed container: there is no MAX_CHILDREN limit, and only IApplications of
     * this group are accepted.
     */
    private String group;

    /**
     * True while this container is itself writing a name or a mirrored property. Listener
     * callbacks triggered by that write return or skip their mirroring step, so the update does
     * not bounce between container and child.
     */
    private boolean inNameSet;

    /**
     * Set by the wrapping constructor or setWrapper, and saved as WRAPPER. When true, element 0 is
     * treated as the wrapped child, and renames and container properties are pushed to it.
     */
    private boolean wrapper;

    /**
     * While true, both add overloads return without doing anything. create sets it on the new copy
     * around each fixed child's create call, so a child that adds itself to the parent it was
     * given does not land in elements. The copy then records it through addFixedChild.
     */
    private boolean disableAdd;
    static {
        // Loads the container metadata, the XML descriptors plus the localized texts for the
        // current language. This must run before the MetaDataManager.get lookups below, which read
        // what it registers.
        MetaDataManager.load(SUB_TYPE, BasicContainer.class
                .getResourceAsStream(PKG_PATH + '/' + SUB_TYPE
                        + "_properties.xml"), BasicContainer.class
                .getResourceAsStream(PKG_PATH + '/' + SUB_TYPE + '_'
                        + MetaDataManager.getLocalizationLanguage()
                        + ".properties"));

        // Collects every GUI-mutating descriptor from the whole container group tree into
        // guiMutators.
        setGuiMutators((PropertyDescriptorGroup) MetaDataManager
                .get(BasicContainer.SUB_TYPE));

        // Reuses one builder for each "CP-CONT.<key>" id. pos stores the prefix length (8 for
        // "CP-CONT."), and every delete(pos, length) trims back to that prefix before the next key
        // is appended.
        StringBuilder id = new StringBuilder();
        id.append("CP-CONT").append('.');
        int pos = id.length();
        id.append(PDType.LINK_ICON.getKey().getKey());
        BASE_ICON_PD = (PropertyDescriptor) MetaDataManager.get(id.toString());
        CNT_PROPS_PDS.add(BASE_ICON_PD);
        id.delete(pos, id.length());

        id.append(IContainer.Keys.TITLE_FONTSIZE.name());
        TITLE_FONTSIZE_PD = (PropertyDescriptor) MetaDataManager.get(id
                .toString());
        CNT_PROPS_PDS.add(TITLE_FONTSIZE_PD);
        id.delete(pos, id.length());

        id.append(IContainer.Keys.TITLE_ALIGNMENT.name());
        TITLE_ALIGNMENT_PD = (PropertyDescriptor) MetaDataManager.get(id
                .toString());
        CNT_PROPS_PDS.add(TITLE_ALIGNMENT_PD);
        id.delete(pos, id.length());

        id.append(IContainer.Keys.TITLE_TEXTCOLOR.name());
        TITLE_TEXTCOLOR_PD = (PropertyDescriptor) MetaDataManager.get(id
                .toString());
        CNT_PROPS_PDS.add(TITLE_TEXTCOLOR_PD);
        id.delete(pos, id.length());

        id.append(IContainer.Keys.VISIBLE.name());
        VISIBLE_PD = (PropertyDescriptor) MetaDataManager.get(id.toString());
        // VISIBLE is the last key, so the builder is not trimmed afterwards.
        CNT_PROPS_PDS.add(VISIBLE_PD);
    }

    public BasicContainer() throws IPPObjectOperationException {
        // Passes a null parent and -1 for both the requested instance id and the uid.
        this(null, -1, -1);
    }

    /**
     * Rejects any parent that is not a panel, names the configuration node CP-CONT, takes an
     * instance id from IObjectManager (which is given the requested id), and registers for
     * metadata events so that descriptor changes reach iObjectStateChanged(MetaDataEvent).
     */
    public BasicContainer(IGenericContainer parent, int id, int uid)
            throws IPPObjectOperationException {
        super(parent, uid);
        if (parent != null && !(parent instanceof IPanel)) {
            throw new IllegalArgumentException(
                    "Bad parent: containers can only added to panels");
        }
        configuration.setName("CP-CONT");
        this.instanceId = IObjectManager.getInstance().getNextID(this, id);
        this.id = getType().toString() + getSubType() + instanceId;
        MetaDataManager.addWeakMetaDataListener(this);
    }

    /**
     * Builds a wrapper around one element. History recording is stopped for the whole setup and
     * restarted in the finally block, so the property writes below do not become undo steps. The
     * parent field is assigned directly rather than through setParent.
     */
    public BasicContainer(IObject parent, IObject element)
            throws IPPObjectOperationException {
        this(null, -1, -1);
        this.parent = (IGenericContainer) parent;
        try {
            DoManager.getInstance().stopAddToHistoryState();
            // The element keeps the panel as its parent. That is why internalAdd is called with
            // setParent false below.
            element.setParent((IGenericContainer) parent);
            this.setProperty(IContainer.Keys.LINK_TYPE.getKey(), element.getNode().getName());
            this.setProperty(IContainer.Keys.LINK_ID.getKey(), element.getInstanceID(Util.getRoot(this)));
            // The flag is set before internalAdd so that its last step,
            // setName(element.getName()), runs and the title is pushed back to the element.
            wrapper = true;
            internalAdd(element, elements.size(), false);
            // An element wrapped before carries the earlier wrapper's ippInstanceId. That
            // wrapper's resources are copied into this one under the WRAPPER_CREATE context, and
            // the context is restored to NORMAL even if the copy fails.
            boolean hasPreviousWrapper = element.getIppProperty(WRAPPER_IPP_ID) != null;
            if (hasPreviousWrapper) {
                CPResourceManager.setCopyOperationContext(CPResourceManager.CopyOperationContext.WRAPPER_CREATE);
                try {
                    CPResourceManager.copy((Integer)element.getIppProperty(WRAPPER_IPP_ID), this);
                } finally{
                    CPResourceManager.setCopyOperationContext(CPResourceManager.CopyOperationContext.NORMAL);
                }
            } else {
                // Without a previous wrapper, the name is taken from the element's title property,
                // or from its own name when that property is absent.
                this.setName(element.getIppProperty(IScreen.Keys.TITLE.getKey()) == null ? element
                        .getName()
                        : (String) element.getIppProperty(IContainer.Keys.TITLE.getKey()));
            }
            // Copies each container-level property the element carries onto this container. The
            // property is keyed by the last segment of the descriptor id, so "CP-CONT.VISIBLE"
            // reads key "VISIBLE".
            for(PropertyDescriptor pd : CNT_PROPS_PDS) {
                String key = getKey(pd);
                if(element.getIppProperty(key) != null) {
                    pd.setValue(this, element.getIppProperty(key));
                }
            }
            // The element is stamped with this wrapper's id unless it is a cross reference that
            // already had a wrapper. Such a cross reference stays tied to its first wrapper.
            if(!element.isCrossReference() || !hasPreviousWrapper){
                element.setIppProperty(WRAPPER_IPP_ID, ippInstanceId);
            }
        } finally{
            DoManager.getInstance().startAddToHistoryState();
        }
    }

    /**
     * Builds a copy of this container under parent. A grouped container recreates its fixed
     * children and adds the copies the panel does not yet hold. An ungrouped container lets each
     * element create itself against the copy. Properties are then copied, and finally the copy is
     * added to the parent as the single recorded undo step.
     */
    public IObject create(IGenericContainer parent)
            throws IPPObjectOperationException {
        // True when this instance is one of the registry's fixed container prototypes. The copy
        // then takes the localized group as its name instead of copying resources.
        boolean baseFixed = ObjectsRegistry.getFixedContainers()
                .containsValue(this);
        BasicContainer bc = new BasicContainer(parent, -1, -1);
        DoManager.getInstance().stopAddToHistoryState();
        try {
            if (getGroup() != null) {
                bc.setGroup(getGroup());
                // Applications already on the panel; copies of those types are not added later.
                // With no parent the list is empty.
                final List<IApplication> apps = parent == null ? Collections.<IApplication>emptyList() : ((IPanel) parent).getApplications();
                // Slot i will hold the copy of elements[i], so the copies are added in the same
                // order as the originals.
                IApplication[] newChildren = new IApplication[elements.size()];
                for (int i = 0; i < fixedChildren.size(); i++) {
                    IObject child = fixedChildren.get(i);
                    bc.disableAdd = true;
                    IObject newChild = child.create(bc);
                    bc.disableAdd = false;
                    bc.addFixedChild(newChild);
                    if (elements.contains(child)) {
                        newChildren[elements.indexOf(child)] = (IApplication) newChild;
                        // Any other element that is a cross reference to the same real object,
                        // matched by ippInstanceId, gets its own copy created from this child at
                        // its own position.
                        if(child.isCrossReference()) {
                            IObject realObject = child instanceof IWrapper ? ((IWrapper)child).getRealObject() : child; 
                            for(int j = 0; j< elements.size(); j++) {
                                IObject tmp = elements.get(j);
                                if(tmp != child && tmp.isCrossReference()) {
                                    if(tmp.getIppInstanceId() == realObject.getIppInstanceId()) {
                                        newChildren[elements.indexOf(tmp)] = (IApplication) child.create(bc);
                                    }
                                }
                            }
                        }
                    }
                }
                // Adds the copies in element order, skipping any whose real application class the
                // panel already holds.
                for (IObject child : newChildren) {
                    if (!containsAppType(apps, (IApplication) child)) {
                        child.setName(child.getName());
                        bc.add(child);
                    }
                }
            } else {
                // Every element's create runs with the copy as parent, but only cross-reference
                // copies are added here. Screen cross references are skipped during a PREVIEW
                // save.
                for (IObject element : elements) {
                    IObject nw = element.create(bc);
                    if (element.isCrossReference()) {
                        if (element instanceof IScreen && CPResourceManager
                                .getSaveContext() == CPResourceManager.SaveContext.PREVIEW) {
                            continue;
                        }
                        bc.add(nw);
                    }
                }
            }
            if (baseFixed) {
                bc.setName(getLocalizedGroup());
            } else {
                CPResourceManager.copy(this, bc);
            }
            // Copies the configuration properties except keys starting with '$'. A null property
            // map copies nothing.
            Map<String, Object> props = configuration.getProperties();
            if (props != null) {
                for (String key : props.keySet()) {
                    if (key.charAt(0) != '$') {
                        bc.setProperty(key, props.get(key));
                    }
                }
            }
            // Cloned so that the copy and the original do not share one properties table.
            if (ippProps != null) {
                bc.ippProps = (Properties) ippProps.clone();
            }
            if(parent !=null){
                // History is enabled only around parent.add, so adding the copy is the one
                // recorded step. It is stopped again afterwards, and the outer finally restarts
                // it.
                DoManager.getInstance().startAddToHistoryState();
                try{
                    parent.add(bc);
                } finally{
                    DoManager.getInstance().stopAddToHistoryState();
                }
            }
        } finally {
            bc.disableAdd = false;
            DoManager.getInstance().startAddToHistoryState();
        }

        return bc;
    }

    /**
     * Returns true when the list holds the same real application, or another one of the same
     * class. Wrappers are unwrapped on both sides through Util.getRealApp.
     */
    private boolean containsAppType(List<IApplication> apps, IApplication app) {
        boolean res = false;
        app = Util.getRealApp(app);
        for(IApplication tmp : apps) {
            tmp = Util.getRealApp(tmp);
            if(tmp == app || tmp.getClass() == app.getClass()) {
                res = true;
                break;
            }
        }
        return res;
    }

    public IObject createTemplate() {
        // Containers cannot act as templates, so this call always throws.
        throw new UnsupportedOperationException(
                "Containers can not be used as templates");
    }

    public Vector<IObject> getChildren() {
        // Returns the live vector. Edits made directly to it skip the undo operations and the
        // configuration rewrite in internalAdd/internalRemove.
        return elements;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        // Reads the title through the CP-CONT title descriptor when it is registered, and
        // otherwise falls back to the raw TITLE property.
        PropertyDescriptor namePd = (PropertyDescriptor) MetaDataManager
                .get("CP-CONT." + IContainer.Keys.TITLE.getKey());
        return namePd == null ? (String) getProperty(IContainer.Keys.TITLE.getKey())
                : (String) namePd.getCurrentValue(this);
    }

    /**
     * Writes the title through the descriptor, fires a name-change event carrying the old and new
     * value, and for a wrapper also renames the wrapped child. For a null name, the event carries
     * the descriptor's current value instead. inNameSet stays true throughout, so the metadata and
     * child events caused by these writes are not mirrored back.
     */
    public void setName(String name) {
        inNameSet = true;
        try {
            PropertyDescriptor namePd = (PropertyDescriptor) MetaDataManager
                    .get("CP-CONT." + IContainer.Keys.TITLE.getKey());
            String oldName = (String) namePd.getCurrentValue(this);
            namePd.setValue(this, name);
            if (hasAttachedObjectListeners()) {
                IObjectEvent evt = new IObjectEvent(
                        this, IObjectEvent.Type.IOBJECT_NAME_CHANGE,
                        oldName, name == null ? namePd.getCurrentValue(this)
                                : name);
                fireIObjectEvent(evt);
            }
            if (wrapper && elements.size() > 0) {
                elements.get(0).setName(name);
                elements.get(0).setIppProperty(IContainer.Keys.TITLE.getKey(), name);
            }
        } finally {
            inNameSet = false;
        }
    }

    public String getSavePath() {
        // Matches the "multiples" folder used in the zip entry names of save and load.
        return "multiples";
    }

    public String getSubType() {
        return SUB_TYPE;
    }

    public IObject.Type getType() {
        return IObject.Type.CONTAINER;
    }

    public boolean isCrossReference() {
        return false;
    }

    public boolean isTemplate() {
        return false;
    }

    public Status isValid() {
        // Returns the first child status with the highest severity, or OK when no child exceeds
        // it. For example, children with WARNING, ERROR, WARNING yield the ERROR status, and an
        // empty container yields OK.
        Status status = Util.makeStatus(IStatus.OK, null, null);
        if (elements.size() != 0) {
            for (IObject child : elements) {
                Status childStatus = child.isValid();
                if (childStatus.getSeverity() > status.getSeverity()) {
                    status = childStatus;
                }
            }
        }
        return status;
    }

    /**
     * Reads configuration/multiples/CP-CONT/<id>.xml from the zip and builds a container with that
     * instance id. A stored IPP_UID is passed through getNextIppInstanceId, and -1 is used when
     * none is stored. Each linked child is then loaded from the same zip.
     */
    public IObject load(IPanel panel, ZipFile file, int id, Properties ippProp)
            throws IllegalArgumentException, IOException,
            NotSupportedFeatureException {

        ZipEntry entry = file
                .getEntry("configuration/multiples/CP-CONT/" + id + ".xml");
        InputStream entryIn = file.getInputStream(entry);
        ConfigNode cfgNode;
        try {
            cfgNode = ConfigNode.fromXML(entryIn);
        } finally {
            entryIn.close();
        }
        Integer uid = null;
        if(cfgNode != null) {
            uid = ((Integer) cfgNode.getProperty("IPP_UID"));
        }
        BasicContainer res = null;
        try {
            res = new BasicContainer(panel, id, uid == null ? -1 : AbstractObject
                    .getNextIppInstanceId(uid));
        } catch (IPPObjectOperationException e) {
            // A construction failure is rethrown as an IOException, with the original exception
            // kept as its cause.
            throw (IOException) new IOException("Failed to create Container: " + id).initCause(e);
        }
        res.configuration = cfgNode;
        int children = res.configuration.getChildrenCount();
        // No child nodes means the single-link layout: a LINK_TYPE/LINK_ID pair on the root, or
        // nothing at all for an empty container. Otherwise each ENTRYn node names one child.
        if (children == 0) {
            String linkType = (String) res.configuration
                    .getProperty(IContainer.Keys.LINK_TYPE.getKey());
            if (linkType != null) {
                int linkID = (Integer) res.configuration
                        .getProperty(IContainer.Keys.LINK_ID.getKey());
                // For CP-CS links the panel size is appended to the type, so the child class
                // matching the panel's size is chosen.
                if (linkType.equals("CP-CS")) {
                    res.loadContainerEntry(panel, file, linkType
                            + panel.getPanelType().getPanelSize(), linkID,
                            ippProp);
                } else {
                    res.loadContainerEntry(panel, file, linkType, linkID,
                            ippProp);
                }
            }
        } else {
            for (int i = 0; i < children; i++) {
                ConfigNode linkNode = res.configuration.getChildAt(i);
                int linkID = ((Integer) linkNode
                        .getProperty(IContainer.Keys.LINK_ID.getKey()))
                        .intValue();
                String linkType = (String) linkNode
                        .getProperty(IContainer.Keys.LINK_TYPE.getKey());
                if ("CP-CS".equals(linkType)) {
                    linkType += panel.getPanelType().getPanelSize();
                }
                res.loadContainerEntry(panel, file, linkType, linkID, ippProp);
            }
        }
        // IS_ROOT defaults to TRUE when the saved configuration does not set it.
        final Object isRootProperty = res.getProperty("IS_ROOT");
        if (isRootProperty == null) {
            res.setProperty("IS_ROOT", Boolean.TRUE);
        }
        return res;
    }

    /**
     * Loads a container from a clipboard file laid out as <root>/CP-CONT/<id>.xml. Linked children
     * are read from <root>/<linkType>/<linkID>.xml. For example, .../clip/CP-CONT/3.xml with a
     * link CP-XY, id 7 reads .../clip/CP-XY/7.xml.
     */
    public IObject loadFromClipboard(File file)
            throws IllegalArgumentException, NotSupportedFeatureException {
        FileInputStream in = null;
        BasicContainer res = null;
        try {
            in = new FileInputStream(file);
            ConfigNode cfgNode = ConfigNode.fromXML(in);
            Integer uid = null;
            if (cfgNode != null) {
                uid = ((Integer) cfgNode.getProperty("IPP_UID"));
            }
            try {
                res = new BasicContainer(null, -1, uid == null ? -1 : AbstractObject
                        .getNextIppInstanceId(uid));
            } catch (IPPObjectOperationException e) {
                Util.log(IStatus.ERROR,
                        "Failed to load from clipboard Container: "
                                + getNode().getName(), e);
                return null;
            }
            res.configuration = cfgNode;
            int children = res.configuration.getChildrenCount();
            if (children == 0) {
                String linkType = (String) res.configuration
                        .getProperty(IContainer.Keys.LINK_TYPE.getKey());
                if (linkType != null) {
                    int linkID = ((Integer) res.configuration
                            .getProperty(IContainer.Keys.LINK_ID.getKey()))
                            .intValue();
                    IObject obj = null;
                    try {
                        int ptype = -1;
                        // For CP-CS links, the screen's stored P_TYPE selects the class as
                        // "CP-CS"+P_TYPE. When the file or the property is missing, the plain link
                        // type is used.
                        if (linkType.equals("CP-CS")) {
                            ptype = checkScreenType(file.getParentFile()
                                    .getParentFile(), linkType + "/" + linkID
                                    + ".xml");
                        }
                        String pageType = ptype != -1 ? linkType + ptype
                                : linkType;
                        Class objClass = IObjectManager.getInstance()
                                .getIObjectClass(pageType, false);
                        // The new instance serves only as a prototype: the object actually kept is
                        // the one its loadFromClipboard returns.
                        obj = (IObject) objClass.newInstance();
                    } catch (NotSupportedFeatureException nsfe) {
                        throw nsfe;
                    } catch (Exception e) {
                        Util.log(IStatus.ERROR, "Failed to load container entry: "
                                + linkType + ':' + linkID, e);
                        // Any failure other than NotSupportedFeatureException is logged, and the
                        // container is returned with the children loaded so far.
                        return res;
                    }
                    File objFile = new File(file.getParentFile()
                                    .getParentFile(), linkType + "/" + linkID
                                        + ".xml");
                    obj = obj.loadFromClipboard(objFile);
                    // The child is appended directly rather than through internalAdd, so the
                    // configuration is not rebuilt. Only LINK_ID is rewritten to the loaded
                    // child's new instance id.
                    res.elements.add(obj);
                    res.configuration.setProperty(
                                    IContainer.Keys.LINK_ID.getKey(),
                                    obj.getInstanceID(null));
                    obj.setParent(res);
                    obj.addIObjectChangeListener(res);
                }
            } else {
                for (int i = 0; i < children; i++) {
                    ConfigNode linkNode = res.configuration.getChildAt(i);
                    int linkID = ((Integer) linkNode
                            .getProperty(IContainer.Keys.LINK_ID.getKey()))
                            .intValue();
                    String linkType = (String) linkNode
                            .getProperty(IContainer.Keys.LINK_TYPE.getKey());

                    IObject obj = null;
                    try {
                        int ptype = -1;
                        if (linkType.equals("CP-CS")) {
                            ptype = checkScreenType(file.getParentFile()
                                    .getParentFile(), linkType + "/" + linkID
                                    + ".xml");
                        }
                        String pageType = ptype != -1 ? linkType + ptype
                                : linkType;
                        Class objClass = IObjectManager.getInstance()
                                .getIObjectClass(pageType, false);
                        obj = (IObject) objClass.newInstance();
                    } catch (NotSupportedFeatureException nsfe) {
                        throw nsfe;
                    } catch (Exception e) {
                        Util.log(IStatus.ERROR, "Failed to load container entry: "
                                + linkType + ':' + linkID, e);
                        return res;
                    }
                    File objFile = new File(file.getParentFile()
                                    .getParentFile(), linkType + "/" + linkID
                                        + ".xml");
                    obj = obj.loadFromClipboard(objFile);
                    res.elements.add(obj);
                    linkNode.setProperty(
                                    IContainer.Keys.LINK_ID.getKey(),
                                    obj.getInstanceID(null));
                    obj.setParent(res);
                    obj.addIObjectChangeListener(res);
                }
            }
        } catch (IOException e) {
            Util.log(IStatus.ERROR,
                    "Failed to load from clipboard Container: "
                            + getNode().getName(), e);
            // Returns whatever was built. This is null when reading the container file itself
            // failed.
            return res;
        } finally {
            MetaDataManager.tryClosing(in);
        }
        return res;
    }
    
    /**
     * Resolves s below f, turning '/' into the platform separator, and returns that file's P_TYPE.
     * It returns -1 when the file does not exist or has no P_TYPE.
     */
    private int checkScreenType(File f, String s) throws IOException {
        s = s.replace("/", File.separator);
        File file = new File(f.getPath() + File.separator + s);
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            ConfigNode node;
            try {
                node = ConfigNode.fromXML(fis);
            } finally {
                fis.close();
            }
            Integer t = (Integer) node.getProperty("P_TYPE");
            if (t != null) {
                return t;
            }
        }
        return -1;
    }

    public IObject loadFromTemplate(File file)
            throws IllegalArgumentException {
        // Containers are not loaded from templates, so this returns null.
        return null;
    }

    /**
     * Writes this container's entry first and then each element's own entries into the same
     * stream. IPP_UID, WRAPPER and, for a fixed container, FIXED_CONTAINER are set on the live
     * configuration before it is serialized, so they stay on it.
     */
    public void save(IPanel panel, ZipOutputStream out) throws IOException {
        ZipEntry zEntry = new ZipEntry("configuration/multiples/CP-CONT/"
                + instanceId + ".xml");
        out.putNextEntry(zEntry);
        configuration.setProperty("IPP_UID", ippInstanceId);
        configuration.setProperty("WRAPPER", Boolean.valueOf(wrapper));
        if (getGroup() != null) {
            configuration.setProperty("FIXED_CONTAINER", getGroup());
        }
        ConfigNode.toXML(configuration, out);
        out.closeEntry();
        out.flush();
        for (IObject element : elements) {
            element.save(panel, out);
        }
    }

    public void saveAsTemplate(File file) {
        // no op
    }

    public void saveAsTemplate(File file, boolean editTemplate) {
        // no op
    }

    /**
     * Writes CP-CONT/<instanceId>.xml, followed by each element's clipboard entries. An
     * IOException is logged, not thrown.
     */
    public void saveInClipboard(ZipOutputStream out) {
        try {
            ZipEntry zEntry = new ZipEntry("CP-CONT/"
                    + instanceId + ".xml");
            out.putNextEntry(zEntry);
            configuration.setProperty("IPP_UID", ippInstanceId);
            configuration.setProperty("WRAPPER", Boolean.valueOf(wrapper));
            if (getGroup() != null) {
                configuration
                        .setProperty("FIXED_CONTAINER", getGroup());
            }
            // The link-id rewrite runs on a copy, so -1 LINK_IDs are replaced only in the
            // clipboard output and not in the live configuration.
            ConfigNode dstNode = new ConfigNode();
            configuration.copyTo(dstNode);
            changeApplicationLinkIds(dstNode);
            ConfigNode.toXML(dstNode, out);
            out.closeEntry();
            out.flush();

            for (IObject element : elements) {
                element.saveInClipboard(out);
            }
        } catch (IOException ioe) {
            Util.log(IStatus.ERROR, "Failed to save in clipboard Container: "
                    + getNode().getName(), ioe);
        }
    }

    public void setCrossReference(boolean b) {
        throw new UnsupportedOperationException(
                "Containers can not be used as cross references");
    }

    public String getGroup() {
        return group;
    }

    /**
     * Takes the localized group from the first fixed child. It returns null when the container has
     * no group.
     */
    public String getLocalizedGroup() {
        String res = null;
        if (group != null) {
            res = ((IApplication) fixedChildren.get(0)).getLocalizedGroup();
        }
        return res;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setParent(IGenericContainer parent) {
        // Applies the same panel-only rule as the constructor, for later re-parenting.
        if (parent != null && !(parent instanceof IPanel)) {
            throw new IllegalArgumentException(
                    "Bad parent: containers can only added to panels");
        }
        super.setParent(parent);
    }

    public void setWrapper(boolean wrapper) {
        this.wrapper = wrapper;
    }

    public boolean isWrapper() {
        return wrapper;
    }

    /**
     * Appends at the end, through the undoable add.
     */
    public void add(IObject element) throws IPPObjectOperationException {
        if (disableAdd) {
            return;
        }
        add(element, elements.size());
    }

    public void add(IObject element, IObject point, int index)
            throws IPPObjectOperationException {
        // Insertion relative to another object is not supported, so this overload always throws.
        throw new UnsupportedOperationException();
    }

    public void add(IObject element, int index)
            throws IPPObjectOperationException {
        if (disableAdd) {
            return;
        }
        // Failures inside internalAdd (limit, duplicate, wrong group) are caught and logged by
        // AddOperation.execute, which returns CANCEL_STATUS. They do not reach this method's
        // caller.
        AddOperation operation = new AddOperation(Messages
                .getString("menu.undo.addOp"), element, index, this);
        DoManager.getInstance().execute(operation);
    }

    public boolean remove(IObject obj, boolean clearConfiguration) {
        // Looks the object up with equals. Returns false when it is absent or when the removal
        // returns nothing.
        int index = elements.indexOf(obj);
        return index != -1 ? (remove(index, clearConfiguration) != null)
                : false;
    }

    /**
     * Returns the element at index, or null without any operation when index is out of range. The
     * removal runs between startBackwardBatch and stopBackwardBatch on DoManager.
     */
    public IObject remove(int index, boolean clearConfiguration) {
        IObject res = null;
        if (index >= 0 && index < elements.size()) {
            res = elements.get(index);
        }
        if (res == null) {
            return res;
        }
        RemoveOperation operation = new RemoveOperation(Messages
                .getString("menu.undo.removeOp"), index, this,
                clearConfiguration);
        DoManager.getInstance().startBackwardBatch();
        DoManager.getInstance().execute(operation);
        DoManager.getInstance().stopBackwardBatch();

        return res;
    }

    public int getInstanceID(IPanel panel) {
        // Ignores the panel argument and always returns this container's own instance number.
        return instanceId;
    }

    public Vector<IObject> getCurrentPageChildren() {
        return getChildren();
    }

    public boolean isEnabled(IPanel panel) {
        // A grouped container reports false once the panel already holds a container of the same
        // group. Ungrouped containers, or a null panel, always report true.
        if (panel != null && group != null) {
            boolean res = true;
            for (IObject obj : panel.getChildren()) {
                if (obj instanceof IContainer) {
                    if (group.equals(((IContainer) obj).getGroup())) {
                        res = false;
                        break;
                    }
                }
            }
            return res;
        } else {
            return true;
        }
    }

    /**
     * Applications are rejected on a group mismatch, and otherwise the parent panel decides (OK
     * when there is no parent). Screens are refused by fixed containers, by panels they are
     * incompatible with, and when any direct or wrapped BasicOperation among their control frames
     * is not visible on the panel. Other objects return OK.
     */
    public IStatus canAdd(IObject obj, IObject source,
            IGenericContainer.OperationType op) {
        IStatus result = Status.OK_STATUS;

        if (obj instanceof IApplication) {
            if (group != null
                    && !group.equals(((IApplication) obj).getGroup())) {
                result = Status.CANCEL_STATUS;
            } else if (parent != null) {
                IPanel panel = (IPanel) parent;
                result = panel.canAdd(obj, source, op);
            }
        } else if (obj instanceof IScreen && group != null) {
            // containers cannot contain screens in Fixed Containers
            result = Status.CANCEL_STATUS;
        } else {
            // can not add screens incompatible with the panel or with hidden operations
            if (obj instanceof IScreen) {
                IScreen screen = (IScreen) obj;
                IPanel panel = (IPanel) getParent();
                if (!screen.isPanelCompatible(panel)) {
                    return Status.CANCEL_STATUS;
                }

                Vector<IObject> controlFrames = screen.getChildren();
                for (int i = 0; i < controlFrames.size(); i++) {
                    BasicOperation oper = null;
                    if (controlFrames.get(i) instanceof BasicOperation) {
                        oper = (BasicOperation) controlFrames.get(i);
                    } else if (controlFrames.get(i) instanceof OperationWrapper) {
                        IOperation opObj = ((OperationWrapper) controlFrames
                                .get(i)).getRealObject();
                        if (opObj instanceof BasicOperation) {
                            oper = (BasicOperation) opObj;
                        }
                    }
                    if (oper != null && !oper.isVisible(panel)) {
                        result = Status.CANCEL_STATUS;
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * For a wrapper, a name change from the wrapped child (both sides unwrapped before comparing)
     * renames the container. The inNameSet check skips changes that setName itself started.
     */
    public void iObjectStateChanged(IObjectEvent evt) {
        if (wrapper && !inNameSet
                && evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE && elements.size() > 0) {
            if(changeToRealObject(evt.getElement()) == changeToRealObject(elements.elementAt(0))) {
                setName(evt.getElement().getName());
                return;
            }
        }
        IObject realObj = null;
        int index = -1;
        // Finds the element whose real object sent the event. Events from objects that are not
        // elements return here.
        for (int i = 0; i < elements.size(); i++) {
            if (evt.getElement() == (realObj = changeToRealObject(elements
                    .elementAt(i)))) {
                index = i;
                break;
            }
        }
        if (index == -1) { // Not a link of ours
            return;
        }
    }

    /**
     * Handles only events that update this container with a known source descriptor, plus changes
     * on other wrappers of the same cross reference. Returns at once while this container is
     * writing a value itself.
     */
    public void iObjectStateChanged(MetaDataEvent evt) {
        if (inNameSet) {
            return;
        }
        if (evt.getUpdated() == this && evt.getSource() != null) {
            if (wrapper && elements.size() > 0) {
                IObject wrapped = elements.get(0);
                // Matched against the wrapped child's own title descriptor, which pushes the
                // container name into the child's name and TITLE property. A match on the icon
                // descriptor, or on any of CNT_PROPS_PDS, copies the new value into the child's
                // IPP property of the same key.
                if (evt.getSource() == getLinkNamePd(wrapped)) {
                    inNameSet = true;
                    try {
                        final String name = getName();
                        wrapped.setName(name);
                        wrapped.setIppProperty(IContainer.Keys.TITLE.getKey(), name);
                    } finally {
                        inNameSet = false;
                    }
                } else if (evt.getSource() == getLinkIconPd(wrapped)) {
                    wrapped.setIppProperty(IContainer.Keys.ICON.getKey(), evt.getNewValue());
                } else if(CNT_PROPS_PDS.contains(evt.getSource())){
                    wrapped.setIppProperty(getKey(evt.getSource()), evt.getNewValue());
                }
            } else {
                // A change to the container title descriptor is announced as a name-change event.
                if (evt.getSource() == MetaDataManager.get("CP-CONT"
                        + '.' + IContainer.Keys.TITLE.getKey())) {
                    inNameSet = true;
                    try {
                        fireIObjectEvent(new IObjectEvent(this,
                                IObjectEvent.Type.IOBJECT_NAME_CHANGE,
                                evt.getOldValue(), evt.getNewValue()));
                    } finally {
                        inNameSet = false;
                    }
                }
            }
            // A change to any element's own title descriptor renames that element, but only when
            // the new non-null value differs from its current name.
            if (elements.size() > 0) {
                int index = -1;
                IObject app = null;
                for (int i = 0; i < elements.size(); i++) {
                    if (evt.getSource() == getLinkNamePd(elements.get(i))) {
                        app = elements.get(i);
                        index = i;
                        break;
                    }
                }
                if (app != null) {
                    inNameSet = true;
                    try {
                        if (evt.getNewValue() != null) {
                            String name = (String) evt.getNewValue();
    
                            if (name != null && !name.equals(app.getName())) {
                                app.setName(name);
                                app.setIppProperty(IContainer.Keys.TITLE.getKey(), name);
                            }
                        }
                    } finally {
                        inNameSet = false;
                    }
                }
            }
            
            if (guiMutators.contains(evt.getSource())) {
                fireIObjectEvent(new IObjectEvent(null, this,
                        IObjectEvent.Type.CF_REPAINT_REQUEST, -1));
            }
        } else if(wrapper && CNT_PROPS_PDS.contains(evt.getSource()) && elements.get(0).isCrossReference() && evt.getUpdated() instanceof IContainer && ((IContainer) evt.getUpdated()).isWrapper() &&((IContainer) evt.getUpdated()).getChildren().get(0).isCrossReference()){

            IObject myCR = elements.get(0);
            myCR = myCR instanceof IWrapper ? ((IWrapper)myCR).getRealObject() : myCR;
            IObject otherCR = ((IContainer) evt.getUpdated()).getChildren().get(0);
            otherCR = otherCR instanceof IWrapper ? ((IWrapper)otherCR).getRealObject() : otherCR;
            if(myCR == otherCR){
                try{
                    inNameSet = true;
                    PropertyDescriptor pd = (PropertyDescriptor)evt.getSource();
                    pd.setValue(this, pd.getCurrentValue(evt.getUpdated()));
                    fireIObjectEvent(new IObjectEvent(null, this,
                            IObjectEvent.Type.CF_REPAINT_REQUEST, -1));
                } finally{
                    inNameSet = false;
                }
            }
        }
    }
    
    /**
     * Returns the id segment after the last dot, or the whole id when there is none. For example,
     * "CP-CONT.TITLE_FONTSIZE" becomes "TITLE_FONTSIZE".
     */
    private String getKey(Object obj){
        PropertyDescriptor pd = (PropertyDescriptor)obj;
        String id = pd.getId();
        int pos = id.lastIndexOf(".");
        return pos == -1 ? id : id.substring(pos + 1);
    }

    /**
     * Returns the element's own "<nodeName>.TITLE" descriptor, or null for objects that are not
     * elements.
     */
    public PropertyDescriptor getLinkNamePd(IObject obj) {
        return elements.indexOf(obj) != -1 ? getObjectNamePd(obj) : null;
    }

    /**
     * Builds the id from the object's node name, so every object with the same node name shares
     * one title descriptor.
     */
    private PropertyDescriptor getObjectNamePd(IObject obj) {
        StringBuilder id = new StringBuilder();
        id.append(obj.getNode().getName()).append('.');
        id.append("TITLE");
        return (PropertyDescriptor) MetaDataManager.get(id.toString());
    }

    /**
     * With a single element this is "CP-CONT.<icon key>". With three elements, the one at index 1
     * maps to "CP-CONT.ENTRY2.<icon key>". Returns null for objects that are not elements.
     */
    public PropertyDescriptor getLinkIconPd(IObject obj) {
        return elements.indexOf(obj) != -1 ? getPd(getIndex(obj),
                PDType.LINK_ICON) : null;
    }

    public PropertyDescriptor getActiveIconPd(IObject obj) {
        return elements.indexOf(obj) != -1 ? getPd(getIndex(obj),
                PDType.ACTIVE_ICON) : null;
    }

    /**
     * Falls back to the wrapped real object when the wrapper itself is not found among the
     * elements. Returns -1 when neither is found.
     */
    private int getIndex(IObject element) {
        int index = elements.indexOf(element);
        if(index == -1 && element instanceof IWrapper) {
            element = ((IWrapper)element).getRealObject();
            index = elements.indexOf(element);
        }
        return index;
    }

    /**
     * Keeps the wrapped child's WRAPPER_IPP_ID pointing at this wrapper's new id.
     */
    public void setIppInstanceId(int newId) {
        super.setIppInstanceId(newId);
        if(wrapper && elements.size() > 0) {
            elements.get(0).setIppProperty(WRAPPER_IPP_ID, ippInstanceId);
        }
    }

    /**
     * Maps each per-entry descriptor kind to the IContainer key that getPd appends to the
     * descriptor id.
     */
    private enum PDType {
        LINK_TITLE(IContainer.Keys.TITLE), LINK_ICON(IContainer.Keys.ICON), ACTIVE_ICON(
                IContainer.Keys.ACTIVE_ICON);

        IContainer.Keys key;

        PDType(IContainer.Keys key) {
            this.key = key;
        }

        IContainer.Keys getKey() {
            return key;
        }
    }

    /**
     * Adds an ENTRY<index+1> segment only when there are two or more elements, matching the two
     * configuration layouts written by internalAdd.
     */
    private PropertyDescriptor getPd(int index, PDType type) {
        StringBuilder id = new StringBuilder();
        id.append("CP-CONT").append('.');
        if (elements.size() > 1) {
            id.append("ENTRY").append(index + 1).append('.');
        }
        id.append(type.getKey().getKey());
        return (PropertyDescriptor) MetaDataManager.get(id.toString());
    }

    private void ensureAddition(IObject element)
            throws IPPObjectOperationException {
        // A non-fixed container holds at most MAX_CHILDREN elements. A fixed (grouped) container
        // has no limit but accepts only IApplications of its own group. Duplicates are found with
        // equals.
        if (elements.size() == MAX_CHILDREN && group == null) {
            // The checks run in this order, so a full ungrouped container reports the limit even
            // when the element is also a duplicate.
            throw new IPPObjectOperationException(
                    "Maximum number of elements in the container reached", null);
        } else if (elements.contains(element)) {
            throw new IPPObjectOperationException(
                    "Element already added: " + element, null);
        } else if (group != null
                && (!(element instanceof IApplication) || !group
                        .equals(((IApplication) element).getGroup()))) {
            throw new IPPObjectOperationException("This container accepts only"
                    + " IApplications with group " + group
                    + " attempted to add: " + element, null);
        }
    }

    /**
     * Names the node ENTRY<index+1> (index 0 gives ENTRY1). It stores the element's instance id
     * relative to the root and the element's node name as the link type.
     */
    private void setContainerEntry(ConfigNode node, IObject element, int index) {
        element.getName();
        ConfigNode elementConfig = element.getNode();
        node.setName("ENTRY" + (index + 1));
        node.setProperty(IContainer.Keys.LINK_ID.getKey(), element
                .getInstanceID(Util.getRoot(this)));
        node.setProperty(IContainer.Keys.LINK_TYPE.getKey(), elementConfig
                .getName());
    }

    /**
     * Creates a prototype of the class registered for linkType, loads the real child from the zip,
     * and appends it directly with this container as parent and listener.
     * NotSupportedFeatureException passes through unchanged. Other creation failures are logged
     * and rethrown as an IOException with the original cause.
     */
    private void loadContainerEntry(IPanel root, ZipFile file, String linkType,
            int id, Properties ippProp) throws IOException,
            NotSupportedFeatureException {

        IObject obj = null;
        try {
            Class objClass = IObjectManager.getInstance()
                    .getIObjectClass(linkType, false);
            obj = (IObject) objClass.newInstance();
        } catch (NotSupportedFeatureException nsfe) {
            throw nsfe;
        } catch (Exception e) {
            Util.log(IStatus.ERROR,
                    "Failed to load container entry: " + linkType + ':' + id, e);
            throw (IOException) new IOException("Failed to load container entry: "
                    + linkType + ':' + id).initCause(e);
        }
        obj = obj.load(root, file, id, ippProp);
        elements.add(obj);
        obj.setParent(this);
        obj.addIObjectChangeListener(this);

    }

    public PropertyDescriptorGroup getPropertyDescriptors() {
        return (PropertyDescriptorGroup) MetaDataManager.get(BasicContainer.SUB_TYPE);
    }

    public PropertyDescriptor getPropertyDescriptor(IContainer.Keys generalKey) {
        return (PropertyDescriptor) MetaDataManager.get("CP-CONT." + generalKey.getKey());
    }

    public void addFixedChild(IObject child) throws IPPObjectOperationException {
        // Appends without limit, duplicate or group checks.
        fixedChildren.addElement(child);
    }

    public Vector<IObject> getFixedChildren() {
        return fixedChildren;
    }

    /**
     * A non-wrapper removes its elements from last to first, so the remaining indexes stay valid;
     * each removal is its own undoable operation. A wrapper keeps its child. Either way, the
     * container's resources are then deleted.
     */
    public void resetConfiguration() {
        if (!wrapper) {
            for (int i = elements.size() - 1; i >= 0; i--) {
                remove(elements.get(i), true);
            }
        }
        CPResourceManager.delete(this);
    }

    /************************************************************************
     * Helper classes for the Undo framework
     */

    private class AddOperation extends AbstractOperation implements
            IDoManagerOperation {
        /**
         * Element being added. It is kept so that undo and toString can still refer to it.
         */
        private IObject element;

        private int index;

        private BasicContainer container;

        /**
         * Holds the last failure. toString appends it as a trailing bracket.
         */
        private Exception exception = null;

        public AddOperation(String label, IObject element, int index,
                BasicContainer container) {
            super(label);
            // Registers the operation in DoManager's default undo context.
            addContext(DoManager.getDefaultContext());
            this.element = element;
            this.index = index;
            this.container = container;
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                // Recording stays off during internalAdd, so the property writes it performs do
                // not become separate undo steps.
                DoManager.getInstance().stopAddToHistoryState();
                try {
                    internalAdd(element, index, true);
                } finally {
                    DoManager.getInstance().startAddToHistoryState();
                }
            } catch (Exception e) {
                exception = e;
                Util.log(IStatus.ERROR, "Failed to execute add element", e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IStatus redo(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                internalAdd(element, index, true);
            } catch (Exception e) {
                exception = e;
                Util.log(IStatus.ERROR, "Failed to redo add element", e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IStatus undo(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                // Removes the element at the stored index.
                internalRemove(index, false);
            } catch (Exception e) {
                exception = e;
                Util.log(IStatus.ERROR, "Failed to undo add element", e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {
            return container;
        }

        public List<IObject> getRemovedIObjects() {
            // Adding removes nothing, so this returns null.
            return null;
        }

        /**
         * Produces "[nodeName][elementPath][Add to container][containerPath]", followed by
         * "[exception]" when one occurred.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append('[');
            sb.append(element.getNode().getName());
            sb.append("][");
            sb.append(ObjectUtil.getPath(element, '/'));
            sb.append("][");
            sb.append("Add to container");
            sb.append("][");
            sb.append(ObjectUtil.getPath(container, '/'));
            sb.append(']');
            if (exception != null) {
                sb.append("[" + exception + "]");
            }
            return sb.toString();
        }
    }

    private class RemoveOperation extends AbstractOperation implements
            IDoManagerOperation {
        private IObject element;

        private int index;

        private boolean clearRemovedCfg;

        private BasicContainer container;

        private Exception exception = null;
        
        private DeleteLocalizedPropertyOperation delPropertyOperation;
        
        private DeleteLocalizedPropertyOperation delPropertyOperation2;

        /**
         * Captures the element at index now, so the operation must be built before the removal
         * happens. It prepares deletion of the entry's localized ENTRY<index+1>.TITLE.
         */
        public RemoveOperation(String label, int index,
                BasicContainer container, boolean clearRemovedCfg) {
            super(label);
            addContext(DoManager.getDefaultContext());
            this.index = index;
            this.element = elements.elementAt(index);
            this.container = container;
            this.clearRemovedCfg = clearRemovedCfg;
            delPropertyOperation = new DeleteLocalizedPropertyOperation(container, "CP-CONT.ENTRY" + (index + 1) + ".TITLE");
            // With exactly two elements, the removal collapses to the single-link layout, so the
            // other entry's title is deleted as well. For example, index 0 deletes ENTRY1.TITLE
            // and ENTRY2.TITLE. Reassigning the parameter index leaves the field set above
            // unchanged.
            if(elements.size() == 2) {
                index = index == 1 ? 0 : 1;
                delPropertyOperation2 = new DeleteLocalizedPropertyOperation(container, "CP-CONT.ENTRY" + (index + 1) + ".TITLE");
            }
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                // The localized titles are deleted before internalRemove rewrites the entry nodes.
                delPropertyOperation.execute(null, null);
                if(delPropertyOperation2 != null) {
                    delPropertyOperation2.execute(null, null);
                }
                BasicContainer.this.internalRemove(index, clearRemovedCfg);
            } catch (Exception e) {
                exception = e;
                Util.log(IStatus.ERROR, "Failed to execute remove element", e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IStatus redo(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                delPropertyOperation.redo(null, null);
                if(delPropertyOperation2 != null) {
                    delPropertyOperation2.redo(null, null);
                }
                BasicContainer.this.internalRemove(index, clearRemovedCfg);
            } catch (Exception e) {
                exception = e;
                Util.log(IStatus.ERROR, "Failed to redo remove element", e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IStatus undo(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            try {
                // Reinserts the element first, then restores the deleted titles. It then fires a
                // name-change event carrying the element and its index, so listeners pick up the
                // restored title.
                BasicContainer.this.internalAdd(element, index, true);
                delPropertyOperation.undo(null, null);
                if(delPropertyOperation2 != null) {
                    delPropertyOperation2.undo(null, null);
                }
                if (hasAttachedObjectListeners()) {
                    IObjectEvent evt = new IObjectEvent(
                            container, element,
                            IObjectEvent.Type.IOBJECT_NAME_CHANGE, index);
                    BasicContainer.this.fireIObjectEvent(evt);
                }
            } catch (Exception e) {
                exception = e;
                Util.log(IStatus.ERROR, "Failed to undo remove element", e);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {
            return container;
        }

        public List<IObject> getRemovedIObjects() {
            // Returns a new list holding only the removed element.
            List<IObject> list = new ArrayList<IObject>();
            list.add(element);
            return list;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append('[');
            sb.append(element.getNode().getName());
            sb.append("][");
            sb.append(ObjectUtil.getPath(element, '/'));
            sb.append("][");
            sb.append("Remove from container");
            sb.append("][");
            sb.append(ObjectUtil.getPath(container, '/'));
            sb.append(']');
            if (exception != null) {
                sb.append("[" + exception + "]");
            }
            return sb.toString();
        }
    }

    /**
     * Walks the editor subgroups, then the dialog subgroups, recursively, before the group's own
     * properties. Each GUI-mutating descriptor is added once, and later duplicates are skipped.
     */
    private static void setGuiMutators(PropertyDescriptorGroup group) {
        if (group != null) {
            List<PropertyDescriptorGroup> subGroups = group.getEditorSubGroups();
            if (subGroups != null) {
                for (PropertyDescriptorGroup g : subGroups) {
                    setGuiMutators(g);
                }
            }
            subGroups = group.getDialogSubGroups();
            if (subGroups != null) {
                for (PropertyDescriptorGroup g : subGroups) {
                    setGuiMutators(g);
                }
            }

            List<PropertyDescriptor> props = group.getProperties();
            if (props != null) {
                for (PropertyDescriptor pd : props) {
                    if (pd.isGuiMutator() && !guiMutators.contains(pd)) {
                        guiMutators.add(pd);
                    }
                }
            }
        }
    }

    /**
     * Recursively replaces each LINK_ID of -1 that has a LINK_TYPE with the ippInstanceId of the
     * first element whose node name equals that type. For example, LINK_ID -1 and LINK_TYPE X,
     * with an element named X of id 42, becomes 42. Nodes without a match keep -1.
     */
    private void changeApplicationLinkIds(ConfigNode node) {
        Hashtable<String, Object> props = node.getProperties();
        for (String key : props.keySet()) {
            if (IContainer.Keys.LINK_ID.getKey().equals(key)
                    && ((Integer) props.get(key)).intValue() == -1
                    && props.get(IContainer.Keys.LINK_TYPE.getKey()) != null) {
                for (IObject application : elements) {
                    if (application.getNode().getName().equals(
                            props.get(IContainer.Keys.LINK_TYPE.getKey()))) {
                        props.put(key, application.getIppInstanceId());
                        break;
                    }
                }
            }
        }
        int childrenCount = node.getChildrenCount();
        for (int i = 0; i < childrenCount; i++) {
            changeApplicationLinkIds(node.getChildAt(i));
        }
    }

    /**
     * Validates the element, optionally sets its parent, rewrites the configuration for the new
     * layout, inserts the element, renumbers the entries, starts listening, updates the fixed
     * children, fires an add event and, for a wrapper, takes the element's name.
     */
    private void internalAdd(IObject element, int index, boolean setParent)
            throws IPPObjectOperationException {
        // check the limit, duplicates and the group
        ensureAddition(element);

        if(setParent) {
            element.setParent(this);
        }

        // An index past the end is clamped. For example, index 9 with 3 elements becomes 3.
        index = (index > elements.size()) ? elements.size() : index;
        String nameToMove = null;
        ConfigNode elementConfig = element.getNode();
        // The switch uses the element count before insertion. With 0 elements the root holds the
        // link pair. With 1, the existing element moves into its own entry node, the root pair is
        // cleared, and control deliberately falls through to the default case, which inserts the
        // new element's node.
        switch (elements.size()) {
        case 0:
            configuration.setProperty(IContainer.Keys.LINK_ID.getKey(), element
                    .getInstanceID(Util.getRoot(element)));
            configuration.setProperty(IContainer.Keys.LINK_TYPE.getKey(),
                    elementConfig.getName());
            break;
        case 1:
            IObject firstElement = elements.get(0);
            ConfigNode firstConfig = new ConfigNode();
            configuration.addChild(firstConfig);
            setContainerEntry(firstConfig, firstElement, 0);
            configuration.setProperty(IContainer.Keys.LINK_ID.getKey(), null);
            configuration.setProperty(IContainer.Keys.LINK_TYPE.getKey(), null);
        default:
            ConfigNode elementNode = new ConfigNode();
            configuration.insertChildAt(elementNode, index);
            setContainerEntry(elementNode, element, index);
            break;
        }
        elements.insertElementAt(element, index);

        // Renames the entry nodes from the insertion point on. For example, with A alone, adding B
        // at index 0 appends A's node, inserts B's node before it, and then renames the nodes
        // ENTRY1 (B) and ENTRY2 (A).
        if (index < elements.size() - 1 && configuration.getChildrenCount() > 0) {
            for (int i = index; i < elements.size(); i++) {
                ConfigNode cfgNode = configuration.getChildAt(i);
                cfgNode.setName("ENTRY" + (i + 1));
            }
        }
        element.addIObjectChangeListener(this);

        // replace the fixed child of the same application type
        if (group != null) {
            // A grouped container replaces the fixed child of the same real application class with
            // the added element.
            IApplication elementApp = Util.getRealApp((IApplication) element);
            for (int i = 0; i < fixedChildren.size(); i++) {
                if (elementApp.getClass()
                        == Util.getRealApp((IApplication) fixedChildren.get(i)).getClass()) {
                    fixedChildren.set(i, element);
                    break;
                }
            }
        }

        if (hasAttachedObjectListeners()) {
            IObjectEvent evt = new IObjectEvent(
                    this, element, IObjectEvent.Type.IOBJECT_ADD,
                    index);
            fireIObjectEvent(evt);
        }

        if (wrapper) {
            // A wrapper is renamed after its child, which through setName also writes that name
            // back into the child's TITLE property.
            setName(element.getName());
        }
    }

    /**
     * Detaches the element at index and rewrites the configuration for the remaining count.
     * Returns null with no changes when the index is out of range.
     */
    private IObject internalRemove(int index, boolean clearConfiguration) {
        clearConfiguration = false;
        IObject res = null;
        if (index >= 0 && index < elements.size()) {
            res = elements.remove(index);
        }

        if (res == null) {
            return res;
        }

        if (!clearConfiguration) {
            // On this path the removed element's parent is cleared.
            res.setParent(null);
        } else {
            if (!wrapper && !res.isCrossReference()) {
                res.resetConfiguration();
            }
        }
        
        // The configuration rewrite runs with history recording off and restarts it even on
        // failure.
        DoManager.getInstance().stopAddToHistoryState();
        try{
            // The switch uses the count after removal. With 0 left the link pair is cleared. With
            // 1 left, the remaining element is moved back to the root pair and every entry node is
            // dropped; the node count is read before the loop because each remove(0) shrinks it.
            switch (elements.size()) {
            case 0:
                configuration.setProperty(IContainer.Keys.LINK_ID.getKey(), null);
                configuration.setProperty(IContainer.Keys.LINK_TYPE.getKey(), null);
                break;
            case 1:
                configuration.setProperty(IContainer.Keys.LINK_ID.getKey(), elements
                        .get(0).getInstanceID(Util.getRoot(this)));
                configuration.setProperty(IContainer.Keys.LINK_TYPE.getKey(),
                        elements.get(0).getNode().getName());
                int entryConfigs = configuration.getChildrenCount();
                for (int i = 0; i < entryConfigs; i++) {
                    configuration.remove(0);
                }
                break;
            default:
                // With two or more left, the removed element's node is dropped and the later ones
                // are renamed. For example, removing index 0 of three renames the remaining nodes
                // ENTRY1 and ENTRY2.
                configuration.remove(index);
                for (int i = index; i < configuration.getChildrenCount(); i++) {
                    configuration.getChildAt(i).setName("ENTRY" + (i + 1));
                }
                break;
            }
        } finally{
            DoManager.getInstance().startAddToHistoryState();
        }
        // Stops listening to the removed element, so later changes on it are no longer mirrored
        // here.
        res.removeIObjectChangeListener(this);

        if (hasAttachedObjectListeners()) {
            IObjectEvent evt = new IObjectEvent(
                    this, res, IObjectEvent.Type.IOBJECT_REMOVE, -1);
            fireIObjectEvent(evt);
        }
        return res;
    }
    
    private IObject changeToRealObject(IObject obj) {
        // Unwraps an IWrapper to its real object. Any other object is returned as is.
        if(obj instanceof IWrapper){
            return ((IWrapper)obj).getRealObject();
        }
        return obj;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(this.getClass().getName()).append(']').append(
                "ID:").append(instanceId).append(';').append("UID:").append(
                ippInstanceId).append('\n').append(configuration);
        return sb.toString();
    }
    
    

    /**
     * Builds one two-column table (70/30 width) with a header row for the container's path and
     * icon. When there is more than one element, each element gets a subtype row and a title row,
     * with the title taken from its own title descriptor or its name. Each element's own tables
     * follow the container table.
     */
    @Override
    public List<IPrintData> getPrintInfo(boolean printChildrenInfo, int infoToPrint) {
        List<IPrintData> printableTables = new ArrayList<IPrintData>();
        List<IPrintData> childTables = new ArrayList<IPrintData>();
        PrintTableData table = new PrintTableData(com.zennotec.ipp.core.Messages.getString("printAll.container") + ": " + ObjectUtil.getPath(this,  '/'), new String[] {com.zennotec.ipp.core.Messages.getString("printAll.name"), com.zennotec.ipp.core.Messages.getString("printAll.value")});
        table.setColWidths(new byte[] {70, 30});
        PropertyDescriptor iconPd = (PropertyDescriptor)MetaDataManager.get("CP-CONT." + IContainer.Keys.ICON.getKey());
        PrintTableRowData containerRow = table.addRow(ObjectUtil.getPath(this, '/'), ObjectUtil.getImage((String)iconPd.getCurrentValue(this), iconPd));
        containerRow.setRowStyle((byte) 1);
        PropertyDescriptor contNamePd = (PropertyDescriptor) MetaDataManager
                .get("CP-CONT." + IContainer.Keys.TITLE.getKey());
        if(elements.size() > 0) {
            for (IObject element : elements) {
                if(elements.size() != 1) {
                    table.addRowData(new PrintTableRowData((byte) 2, element.getLocalizedSubType()));
                    String description = contNamePd.getDescriptionKey(this);
                    Object value = null;
                    PropertyDescriptor namePd = getLinkNamePd(element);
                    if(namePd != null) {
                        value = namePd.getCurrentValue(element);
                    }
                    if(value == null) {
                        value = element.getName();
                    }
                    table.addRow(description, value);
                }
                List<IPrintData> tables = element.getPrintInfo(printChildrenInfo, infoToPrint);
                if(tables != null) {
                    childTables.addAll(tables);
                }
            }
        }
        printableTables.add(table);
        printableTables.addAll(childTables);
        
        return printableTables;
    }

    /**
     * Returns false as soon as any screen element is incompatible with the panel. Elements that
     * are not screens are not checked.
     */
    public boolean isPanelCompatible(IPanel panel) {
        if (elements != null && elements.size() != 0) {
            for (Iterator<IObject> iter = elements.iterator(); iter.hasNext();) {
                IObject next = iter.next();
                if (next instanceof IScreen) {
                    if (!(((IScreen) next).isPanelCompatible(panel))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Returns true only when every element supports the pasteboard. An empty container returns
     * true.
     */
    public boolean isPasteboardSupported(){
        if(elements != null && elements.size() != 0){
            for(Iterator<IObject> iter = elements.iterator(); iter.hasNext(); ){
                IObject next = iter.next();
                if(!next.isPasteboardSupported()){
                    return false;
                }
            }
        }
        return true;
    }
}
