/*
 * Configures an infrared remote control application whose configuration node keeps a DATA_POINTS
 * child (one node per data point holding a group address and a value) and a SCENES child. The
 * editor dialog fills the elements vector with Channel entries, and printing reads those entries
 * or, when the vector is empty, rebuilds data point descriptors from the stored nodes. Metadata
 * events keep the configuration in line with group addresses: a changed address function resets
 * the matching data points, and a removed address starts an undoable RemoveOperation. The static
 * flag, the deleted field and DoManager's undo/redo state decide when those events are ignored.
 * resetConfiguration clears both the elements and the configuration as one undoable batch.
 */
package com.zennotec.ipp.impl.editors.app.irremote;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DP2Bit;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.dpe.DPTime;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.DataTypePropertyDescriptor;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.gui.print.PrintTableData;
import com.zennotec.ipp.gui.print.PrintTableRowData;
import com.zennotec.ipp.impl.core.dialogs.IppPrintDetailsDialog;
import com.zennotec.ipp.impl.editors.app.scene.SceneApplication;
import com.zennotec.ipp.objects.applications.BasicApplication;
import com.zennotec.ipp.objects.panels.Panel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;

/**
 * IR config data for each DP has the following format:
 * <br>
 * &nbsp;$ADDR0 <br>
 * &nbsp;$VALUE <br>
 */
public class IRRemoteEditorApplication extends BasicApplication implements
        MetaDataListener, IObjectListener {

    /**
     * Used as the generic ID, as the metadata key in the static loader, and as the base name of
     * the XML and localized properties resources loaded next to this class.
     */
    private static final String XML_ID = "IRRemoteControl"; //$NON-NLS-1$

    /**
     * Returned by getCfgName; hasDPD and loadDPs build and strip the same "CP-CONTROL" prefix by
     * hand, so a different value here would not reach them.
     */
    private static String CONFIG_NAME = "CP-CONTROL"; //$NON-NLS-1$

    // this is the list of additional config nodes to validate for this
    // application
    private static final String[] ADD_CFGS = { "irda" };

    /**
     * Set by resetConfiguration and cleared only by an IOBJECT_ADD event for this object; while it
     * is true, every metadata event except a group address function change is ignored.
     */
    private boolean deleted = false;

    /**
     * The last configuration of all data point descriptors.
     */
    private Vector<Channel> elements;

    /**
     * This represents the path to the resource location for this class. It is
     * used as a relative path for various resource loading operations.
     */
    static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/irremote"; //$NON-NLS-1$

    /**
     * Constructor
     * 
     * @throws IPPObjectOperationException
     */
    public IRRemoteEditorApplication()
            throws IPPObjectOperationException {
        this(null);
    }

    /**
     * Constructor
     * 
     * @param parent
     *            the parent object
     * @throws IPPObjectOperationException
     */
    public IRRemoteEditorApplication(IGenericContainer parent)
            throws IPPObjectOperationException {
        
        super(parent, false);
        
        // Starts empty, so getPrintInfo reads from the stored configuration until the editor adds
        // channels.
        elements = new Vector<Channel>();

        // A configuration that already has the DATA_POINTS and SCENES children keeps them; only
        // missing children are created.
        defaultConfig();
    }

    /**
     * Adds only the children that are missing, so repeated calls never duplicate them;
     * resetConfiguration calls it again after clearAll so the node keeps both children.
     */
    private void defaultConfig() {

        ConfigNode n1 = getNode().getChild("DATA_POINTS");

        if (n1 == null) {

            n1 = new ConfigNode();

            n1.setName("DATA_POINTS");

            getNode().addChild(n1);
        }

        ConfigNode n2 = getNode().getChild("SCENES");

        if (n2 == null) {

            n2 = new ConfigNode();

            n2.setName("SCENES");

            getNode().addChild(n2);
        }
    }

    /**
     * If dpd nr equals the dpd has, return index of this dpd
     * 
     * @param dpd
     *            the dpd list
     * @param nr
     *            the DP number
     * @return the data point index
     */
    public int hasDPD(List<DataPointDescriptor> dpd, int nr) {

        // Each descriptor ID loses its first 25 characters (the length of the prefix below) and
        // the rest is parsed as a number; e.g. "CP-CONTROL.DATA_POINTS.DP3" with nr 3 returns that
        // entry's list position, and -1 comes back when no suffix matches.
        for (int i = 0; i < dpd.size(); i++) {
            
            DataPointDescriptor dp = dpd.get(i);
            
            String s1 = dp.getId();
            
            String c1 = "CP-CONTROL.DATA_POINTS.DP"; //$NON-NLS-1$
            
            int len = c1.length();

            // The prefix itself is not compared, and a suffix that is not a decimal number makes
            // new Integer throw NumberFormatException.
            int temp = new Integer(s1.substring(len));

            if (temp == nr) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Gets the inner data points and scene addresses from the GUI for each
     * data point descriptor.
     * 
     * @param element
     *            the info from the dialog
     */
    public void addElement(Channel element) {
        // Appends with no duplicate check; the order of addition is the order in which
        // readFromCollection prints the entries.
        elements.add(element);
    }

    /**
     * Gets the vector containing the data point descriptors and the scene
     * addresses.
     * 
     * @return the vector from the dialog
     */
    public Vector<Channel> getElements() {
        // Returns the live vector, so changes a caller makes go straight into this object's state.
        return elements;
    }

    /**
     * Clears the vector containing the data point descriptors.
     */
    public void clear() {
        // Replaces the vector instead of emptying it, so a vector obtained earlier from
        // getElements keeps its old entries; ClearElementsOperation empties it in place instead.
        elements = new Vector<Channel>();
    }

    /**
     * Opens the function editor, then hands every operation gathered for this object to DoManager.
     */
    @Override
    public void createComponent(Composite parent) {

        IRRemoteControlFunctionEditor remote = null;

        try {

            remote = new IRRemoteControlFunctionEditor(parent.getShell(), this);

            remote.open();

        } finally {
            // The gathered operations run after open returns or throws, but only if the editor was
            // constructed.
            if (remote != null) {
                DoManager.getInstance().executeGatheredOperations(this);
            }
        }
    }

    /**
     * Registers this object with the new parent so that IOBJECT_ADD events for it reach
     * iObjectStateChanged(IObjectEvent) and clear the deleted mark.
     */
    @Override
    public void setParent(IGenericContainer parent) {
        super.setParent(parent);
        if (parent != null) {
            parent.addIObjectChangeListener(this);
        }
    }

    @Override
    protected PropertyDescriptor getNamePD() {

        // The name descriptor is looked up in the metadata under the config name followed by
        // ".TITLE".
        return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE"); //$NON-NLS-1$
    }

    @Override
    protected String getCfgName() {
        return CONFIG_NAME;
    }

    @Override
    protected String getGenericID() {
        return XML_ID;
    }

    @Override
    protected String getAppSavePath() {
        return "singletons";
    }

    @Override
    public String getGroup() {
        return "app.group.settings";
    }

    @Override
    public boolean isCompact() {
        return false;
    }

    @Override
    public Status isValid() {
        // Returns OK no matter what the configuration holds.
        return Status.OK_STATUS;
    }

    @Override
    public boolean hasCustomEditor() {
        return true;
    }

    /**
     * Set value format property
     * 
     * @param dpdIndex
     *            DPD index in config hierarchy
     * @param ga
     *            GroupAddress
     */
    public void setValueFormatProperty(final int dpdIndex, final GroupAddress ga) {
        
        // A null address clears the format property; e.g. dpdIndex 4 clears "$DP4_VALUE_FORMAT".
        if (ga == null) {
            
            this.setProperty("$DP" + dpdIndex + "_VALUE_FORMAT", null);
            
            return;
        }
        
        // Only sub-function BYTE1_UNSIGNED gets a format byte: 5.001 gives 2, 5.003 gives 3, 5.004
        // and 5.010 give 1. Any other 5.x function leaves the existing property as it is.
        if (ga.getSubFunction() == GroupAddress.BYTE1_UNSIGNED) {
            
            if (ga.getFunction().equals("5.001")) {
                
                this.setProperty("$DP" + dpdIndex + "_VALUE_FORMAT", 
                                 new Byte((byte) 2));
            
            } else if (ga.getFunction().equals("5.003")) {
                
                this.setProperty("$DP" + dpdIndex + "_VALUE_FORMAT", 
                                 new Byte((byte) 3));
            
            } else if (ga.getFunction().equals("5.004") 
                    || ga.getFunction().equals("5.010")) {
                
                this.setProperty("$DP" + dpdIndex + "_VALUE_FORMAT", 
                                 new Byte((byte) 1));
            }
            
        } else {
            
            // Any sub-function other than BYTE1_UNSIGNED also clears the format byte.
            this.setProperty("$DP" + dpdIndex + "_VALUE_FORMAT", null);
        }
    }

    /**
     * Change data point if GA function was changed
     * 
     * @param newGA new GA
     */
    private void editGAFunction(GroupAddress newGA) {
        
        // Works from the cached descriptors; when none have been set yet there are no data points
        // to update, so it returns.
        List<DataPointDescriptor> dps = getPropertyDescriptors().getDps();
        
        if (dps == null) {
            
            return;
        }
        
        // Walks DP numbers 0..n-1 and maps each number to its list position with hasDPD, because
        // the list order need not follow the numbering.
        for (int i = 0; i < dps.size(); i++) {
        
            int dpIndex = hasDPD(dps, i);
            
            DataPointDescriptor dpd = dps.get(dpIndex);
        
            List<GroupAddress> addresses = dpd.getAddresses(this);
        
            // Every address of the data point equal to the changed one counts, so a data point
            // holding the address twice is updated twice.
            for (int j = addresses.size() - 1; j >= 0; j--) {
                GroupAddress ga = addresses.get(j);

                if (newGA.equals(ga)) {
                
                    // The stored value is replaced by the default for the new function, because
                    // the old value may not fit the new type.
                    Object value = IRRemoteControlFunctionEditor.getDefaultDPValue(newGA);
                    dpd.setValue(this, value);
                    setValueFormatProperty(i, ga);
                
                    String f = ga.getFunction();
                    // The function string is turned into an EIB type and then into a data type
                    // code, stored as "$DP<n>_DATATYPE" with n the DP number.
                    int type = ObjectUtil.getFunctionType(f);
                    
                    type = DataTypePropertyDescriptor.convertEibTypeToDataType(type);
                    
                    final String compositeTypeProperty = "$DP" + i + "_DATATYPE";
                    
                    setProperty(compositeTypeProperty, type);
                }
            }
        }
    }

    /**
     * Moves the remaining group addresses down over the data points left without one, as the
     * removal operation does.
     */
    public void clearGAs(MetaDataEvent evt) {
        // The RemoveOperation is only used for its clearGAs step and is not passed to DoManager
        // here.
        new RemoveOperation("", this).clearGAs(); //$NON-NLS-1$
    }
    
    /**
     * Group address function changes are handled first, before the deleted, undo/redo and flag
     * checks, so they apply even to a reset object; only GA removal events go on to the guarded
     * path.
     */
    public void iObjectStateChanged(MetaDataEvent evt) {

        if (evt.getSourceType() == MetaDataEvent.Source.GROUP_ADDRESS
                && evt.getType() == MetaDataEvent.Type.GA_CHANGED_EVENT) {
            
            GroupAddress ga = (GroupAddress) evt.getSource();
            
            String propName = evt.getNumberedPropertyName();
            
            // Only the "function" property counts; other group address changes end at the return
            // below.
            if (propName.equals("function")) {
                
                String oldFunction = (String) evt.getOldValue();
                
                // Nothing is rewritten when the function was set to its current value.
                if (!oldFunction.equals(ga.getFunction())) {
                    
                    editGAFunction(ga);
                }
            }
            
            return;
        }

        // A reset object ignores removals until it is added again.
        if (deleted == true) {
            return;
        }

        // if we're in the middle of an undo / redo, do nothing
        if (DoManager.getInstance().isPerformingRedo() || DoManager.getInstance().isPerformingUndo()) {
            return;
        }

        // The flag is static and shared by every instance, so events raised while any instance
        // handles a removal are dropped.
        if (getFlag()) {
            return;
        }

        // Set before the work and reset in the finally block, so an exception cannot leave the
        // events blocked.
        setFlag(true);

        try {

            if (evt.getType() == MetaDataEvent.Type.GA_REMOVED_EVENT
                    && evt.getSourceType() == MetaDataEvent.Source.GROUP_ADDRESS) {

                // only for right application

                if (getParent() instanceof Panel || getParent() == null) {

                    // The old value of a removal event is taken to be the list of objects that
                    // used the address; the cast is not checked.
                    ArrayList<IObject> appls = (ArrayList<IObject>) evt.getOldValue();

                    if (foundGroupAddress(appls)) {

                        // The operation label joins the generic removal text, " in " and the
                        // editor title.
                        DoManager.getInstance().execute(
                                new RemoveOperation(Messages
                                        .getString("editors.removeOp") + " in "
                                        + Messages
                                                .getString("editors.irremote.titleBarName"),
                                        this));
                        return;
                    }
                }
            }

        } finally {
            setFlag(false);
        }
    }

    /**
     * True if this object is in Application array; false otherwise
     * 
     * @param appls
     *            array of IObjects
     * @return true if this object is in Application array; false otherwise
     */
    private boolean foundGroupAddress(ArrayList<IObject> appls) {
        // A null list means no user, so nothing is removed.
        if (appls == null) {
            return false;
        }

        for (int i = 0; i < appls.size(); i++) {
            // Compares references, so only this exact instance matches, not an equal copy.
            if (appls.get(i) == this) {
                return true;
            }
        }

        return false;
    }

    /**
     * Static, so the in-progress state is shared by all instances of this class.
     */
    private static boolean flag = false;

    /**
     * Set the in-progress flag
     * 
     * @param b
     *            the new state
     */
    public void setFlag(boolean b) {
        // Public, so any caller can block or unblock event handling for all instances.
        flag = b;
    }

    /**
     * Is the in-progress flag set?
     * 
     * @return true if the in-progress flag is set
     */
    private boolean getFlag() {
        return flag;
    }

    /**
     * Reset the complete configuration for the object and the application
     */
    public void resetConfiguration() {

        // set the deleted flag
        deleted = true;

        // Called directly rather than through an operation, so this step is not part of the undo
        // batch below.
        CPResourceManager.delete(this);

        // Runs inside ConfigurationUpdateOperation; after wiping the configuration and properties
        // it recreates the DATA_POINTS and SCENES children, so an undo batch leaves a usable node.
        Runnable op = new Runnable() {

            public void run() {

                configuration.clearAll();

                if (ippProps != null) {
                    ippProps.clear();
                }

                defaultConfig();
            }
        };

        // Both operations run inside one DoManager batch, the element list first and then the
        // configuration.
        DoManager.getInstance().startBackwardBatch();
        DoManager.getInstance().execute(new ClearElementsOperation());
        DoManager.getInstance().execute(
                new ConfigurationUpdateOperation(this, op, true));
        DoManager.getInstance().stopBackwardBatch();
    }

    /**
     * Undoable operation that clears the element list.
     */
    private class ClearElementsOperation extends AbstractOperation
            implements IDoManagerOperation {

        /**
         * A snapshot of the elements taken on the first execute; Vector.clone is shallow, so the
         * Channel objects are shared with the live list.
         */
        private Vector<Channel> initialElements;

        ClearElementsOperation() {
            super(Messages.getString("editors.irremote.updateElements"));
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {

            // The snapshot is taken only once, so a later execute cannot replace it with an
            // already emptied list.
            if (initialElements == null) {
                initialElements = (Vector<Channel>) (elements == null ? null
                        : elements.clone());
            }
            if (elements != null) {
                elements.clear();
            }
            return Status.OK_STATUS;
        }

        /**
         * Empties the list again without touching the snapshot, so a later undo still restores the
         * original entries.
         */
        public IStatus redo(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {

            if (elements != null) {
                elements.clear();
            }
            return Status.OK_STATUS;
        }

        /**
         * Refills the same vector instance, so references obtained from getElements see the
         * restored entries.
         */
        public IStatus undo(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {

            if (elements != null) {
                elements.clear();
                if (initialElements != null) {
                    elements.addAll(initialElements);
                }
            }
            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {
            return IRRemoteEditorApplication.this;
        }

        public List<IObject> getRemovedIObjects() {
            // The operation removes no objects, so it reports none.
            return null;
        }
    }

    static {
        // Runs once when the class loads; with localization language "en" it loads
        // IRRemoteControl.xml and IRRemoteControl_en.properties from this class's package.
        try {
            MetaDataManager.load(XML_ID, IRRemoteEditorApplication.class
                    .getResourceAsStream(XML_ID + ".xml"), //$NON-NLS-1$
                    IRRemoteEditorApplication.class
                            .getResourceAsStream(XML_ID
                                    + "_"
                                    + MetaDataManager.getLocalizationLanguage()
                                    + ".properties")); //$NON-NLS-1$
        } catch (RuntimeException e) {
            // The error is logged and not rethrown, so the class still loads without its metadata.
            LogUtil.logError(IRRemoteEditorApplication.class,
                    "error loading configuration XML", e); //$NON-NLS-1$
        }
    }

    /**
     * Only an IOBJECT_ADD event whose element is this object clears the deleted mark; every other
     * event is ignored.
     */
    public void iObjectStateChanged(IObjectEvent evt) {

        if (evt.getElement() == this) {

            if (evt.getType() == IObjectEvent.Type.IOBJECT_ADD) {
                deleted = false;
            }
        }
    }

    /**
     * Only the first address is used; a data point with no addresses leaves the channel unchanged,
     * and a null stored value becomes the default for that address.
     */
    private void setInfoToChannel(DataPointDescriptor dp, Channel info) {

        List<GroupAddress> addresses = dp.getAddresses(this);

        if (addresses.size() > 0) {

            GroupAddress action = addresses.get(0);

            info.setGA(action);

            Object DPValue = dp.getValue(this);

            if (DPValue == null) {
                DPValue = IRRemoteControlFunctionEditor.getDefaultDPValue(action);
            }

            info.setDPValue(DPValue);
        }
    }

    /**
     * Returns the localized sequence name when the scene application has a node SEQUENCE<index>,
     * and otherwise the missing-scene message numbered from one.
     */
    private String getSceneName(final int index, final String type, 
                                final SceneApplication sceneAppl) {

        String scene = "";
        
        if (sceneAppl != null) {
            
            // Expects the scene application's node to have a CP-AUTOMATION child.
            ConfigNode n1 = (sceneAppl.getNode()
                    .getChild("CP-AUTOMATION"))
                    .getChild("SEQUENCES");

            if (n1.getChild("SEQUENCE" + index) != null) {
                
                // get panel
                IGenericContainer obj = getParent();

                // Climbs the parent chain to the enclosing panel, whose resource manager holds the
                // sequence names.
                while (obj != null && !(obj instanceof IPanel)) {
                    obj = obj.getParent();
                }

                CPResourceManager rm = CPResourceManager.getInstance((IPanel) obj);
                
                // The resource key has the form "SEQUENCE.<index>", e.g. "SEQUENCE.2".
                scene = rm.get(sceneAppl, "SEQUENCE" + "." + index);
                return scene;
            }
        }

        // The number is shifted by one, so a missing index 2 prints as scene 3.
        scene = Messages.getString("consistency.check.error.default.scene.missing")
                + (index + 1);

        return scene;
    }

    /**
     * Contains the Data Point Descriptors for the current IR Remote Control
     * Application.
     * 
     * @return the list of data point descriptors
     */
    private List<DataPointDescriptor> loadDPs() {

        // Creates DATA_POINTS if it is missing, then builds one descriptor per child in child
        // order, taking $ADDR0 as its address and $VALUE as its value.
        List<DataPointDescriptor> dps = new ArrayList<DataPointDescriptor>();

        ConfigNode dper = getNode().getChild("DATA_POINTS");

        if (dper == null) {

            dper = new ConfigNode();

            dper.setName("DATA_POINTS");

            getNode().addChild(dper);
        }

        int dpers = dper.getChildrenCount();

        for (int i = 0; i < dpers; i++) {

            ConfigNode n1 = dper.getChildAt(i);

            GroupAddress ga = (GroupAddress) n1
                    .getProperty("$ADDR0");

            Object value = n1.getProperty("$VALUE");

            DataPointDescriptor dpd = new DataPointDescriptor();

            // The ID and DP number come from the child's position, not its name; the ID carries
            // the prefix hasDPD strips, so hasDPD(dps, i) finds i at position i in this list.
            dpd.setId("CP-CONTROL.DATA_POINTS.DP" + i); //$NON-NLS-1$
            
            dpd.setType(DataPointDescriptor.DataPointType.IN);
            dpd.setDataPointNameKey("Data Point " + i);
            dpd.setDpNumber(i);
            // Descriptors built here are hidden, inbound, and marked with automatic composite data
            // types.
            dpd.setVisibleCondition("false");
            dpd.setKnxFlagsEx("T_PRI | C_EN | W_EN");

            dpd.setAutoDataType(true);
            dpd.setCompositeTypeProperty(true);
            dpd.add(this, ga);
            dpd.setValue(this, value);

            dps.add(dpd);
        }

        return dps;
    }

    /**
     * Sets the DPValue for the current data point.
     * 
     * @param DPValue
     *            the data point value
     * @param eibType
     *            the EIB type
     * @param functionCode
     *            the function code
     * @return the appropriately formatted object for a given eibtype and
     *         functionCode
     */
    private Vector<Object> setDPValueToVector(Object DPValue, String eibType,
                                              String functionCode) {

        // Splits a raw data point value into display parts: combo entries matched by integer value
        // from Controls.getValue(functionCode, 0), or the raw objects themselves; a part with no
        // matching combo entry is simply left out.
        Vector<Object> result = new Vector<Object>();

        if (eibType.equals("UINT1")) {

            Vector<ComboElement> values = Controls.getValue(functionCode, 0);
            // Expects a Boolean; true looks for the combo entry whose value is 1, false for 0.
            int intDPValue = ((Boolean) DPValue).booleanValue() ? 1 : 0;

            for (int j = 0; j < values.size(); j++) {

                if (values.get(j).getValue().equals(intDPValue)) {
                    result.add(values.get(j));
                    break;
                }
            }

        } else if (eibType.equals("UINT2")) {

            Vector<ComboElement> values = Controls.getValue(functionCode, 0);
            DP2Bit bitsValue = (DP2Bit) DPValue;

            // The control bit becomes bit 1 and the value bit becomes bit 0; e.g. control true and
            // value false give 2.
            int intDPValue = ((bitsValue.getControl() ? 1 : 0) << 1)
                    + (bitsValue.getValue() ? 1 : 0);

            for (int j = 0; j < values.size(); j++) {

                if (values.get(j).getValue().equals(intDPValue)) {
                    result.add(values.get(j));
                    break;
                }
            }

        } else if (eibType.equals("UINT4")) {

            DPDimming dimmingValue = (DPDimming) DPValue;

            // The control flag is matched as 0 or 1 first, then the step value is handled
            // separately.
            int firstValue = dimmingValue.getControl() ? 1 : 0;
            int secondValue = dimmingValue.getValue();

            Vector<ComboElement> values = Controls.getValue(functionCode, 0);

            for (int j = 0; j < values.size(); j++) {

                if (values.get(j).getValue().equals(firstValue)) {
                    result.add(values.get(j));
                    break;
                }
            }

            // For 3.007 and 3.008 the step value is appended as a plain number; other functions
            // look it up in the same combo list.
            if ((functionCode.equals("3.007"))
                    || (functionCode.equals("3.008"))) {

                result.add(secondValue);

            } else {

                Vector<ComboElement> vals = Controls.getValue(functionCode, 0);

                for (int j = 0; j < vals.size(); j++) {

                    if (vals.get(j).getValue().equals(secondValue)) {
                        
                        result.add(vals.get(j));
                        break;
                    }
                }
            }

        } else if (eibType.equals("BYTE3")) {

            // Function 10.001 contributes the matching day entry followed by the DPTime itself,
            // 11.001 contributes only the DPDate, and any other BYTE3 function gives an empty
            // result.
            if (functionCode.equals("10.001")) {
            
                DPTime dpTime = (DPTime) DPValue;
                
                Vector<ComboElement> values = Controls.getValue(functionCode, 0);
                
                for (int j = 0; j < values.size(); j++) {
                    
                    if (values.get(j).getValue().equals(dpTime.getDay())) {
                        
                        result.add(values.get(j));
                        break;
                    }
                }
                
                result.add(dpTime);
                
            } else if (functionCode.equals("11.001")) {
                
                DPDate dpDate = (DPDate) DPValue;
            
                result.add(dpDate);
            }

        } else {
            // Any other EIB type is passed through unchanged as a single part.
            result.add(DPValue);
        }

        return result;
    }

    /**
     * Print DP data
     * 
     * @param result Object to print in
     * @param ga GroupAddress
     * @param DPValue DP value 
     * @param i number of DP
     * @param index number of DPD
     */
    private void printDP(PrintTableData result, GroupAddress ga, Object DPValue,
                         int i, int index) {

        // Joins the parts from setDPValueToVector with ", " into the third column of a row; the
        // first column uses index, not i.
        String function = ga.getFunction();
        String eibType = ga.getType();

        Vector<Object> values = setDPValueToVector(DPValue, eibType, function);

        String value = "";

        for (int j = 0; j < values.size(); j++) {

            if (values.get(j) instanceof ComboElement) {
                value += ((ComboElement) values.get(j)).getVisualisation();

            } else if (values.get(j) instanceof DPTime) {
                
                DPTime time = (DPTime) values.get(j);
                // The first three characters of the time string are dropped from the printed text.
                value += time.getAsString().substring(3);
            
            } else if (values.get(j) instanceof DPDate) {
                
                DPDate time = (DPDate) values.get(j);
                value += time.getAsString();
                
            } else {
                value += values.get(j);
            }

            if (j != (values.size() - 1)) {
                value += ", ";
            }
        }

        List<Object> objects = new ArrayList<Object>();

        objects.add(com.zennotec.ipp.core.Messages.getString("printAll.value")
                + " " + index);
        
        objects.add(GroupAddress.getAsLabel(ga));
        objects.add(value);

        // Row kind 0 carries the three cells: label, address label and value text.
        result.addRowData(new PrintTableRowData((byte) 0, objects));
    }

    @Override
    public List<IPrintData> getPrintInfo(boolean printChildrenInfo,
            int infoToPrint) {

        // Without APPLICATIONS, null is returned instead of an empty list.
        if ((infoToPrint & IppPrintDetailsDialog.APPLICATIONS) < 1) {
            return null;
        }

        List<IPrintData> printableTables = new ArrayList<IPrintData>();
        
        // The table header is the subtype, " : ", then the object's path joined with '/'.
        String tableHeader = getSubType() + " : "
            + ObjectUtil.getPath(this, '/');
        
        PrintTableData result = new PrintTableData(tableHeader, new String[]{
                com.zennotec.ipp.core.Messages.getString("printAll.property"),
                com.zennotec.ipp.core.Messages.getString("printAll.value"), " "});

        // The three column widths add up to 100.
        result.setColWidths(new byte[]{33, 33, 34});

        result.addRowData((new PrintTableRowData((byte) 2, Messages.getString("editors.GeneralSettings"))));

        PropertyDescriptorGroup propDscrs = getPropertyDescriptors();
        
        // The general settings come from the dialog sub-groups of the property descriptors, added
        // at row kind 1.
        ObjectUtil.getGroupsData(this, propDscrs.getDialogSubGroups(), result, (byte) 1);

        List<Object> titles = new ArrayList<Object>();

        titles.add(com.zennotec.ipp.core.Messages.getString("printAll.property"));
        titles.add(com.zennotec.ipp.core.Messages.getString("printAll.command"));
        titles.add(com.zennotec.ipp.core.Messages.getString("printAll.value"));

        result.addRowData(new PrintTableRowData((byte) 1, titles));
        result.addRowData((new PrintTableRowData((byte) 2, Messages.getString("editors.irremote.functions"))));

        // An empty element list, as after reset or before the editor runs, makes printing fall
        // back to the stored configuration.
        if (elements.size() == 0) {
            readFromConfig(result);
        } else {
            readFromCollection(result);
        }

        printableTables.add(result);
        
        return printableTables;
    }

    /**
     * Read DP data from config file
     * @param result object to print in
     */
    private void readFromConfig(PrintTableData result) {

        result.addRowData((new PrintTableRowData((byte) 2,
                Messages.getString("editors.common.datapoints"))));

        // The descriptors are built only when none are cached and are stored back, so
        // editGAFunction later works on the same list.
        List<DataPointDescriptor> dps = getPropertyDescriptors().getDps();
        
        if (dps == null) {

            dps = loadDPs();
        
            getPropertyDescriptors().setDps(dps);
        }

        // Visits DP numbers 0..n-1 and skips data points with no address.
        for (int i = 0; i < dps.size(); i++) {

            int dpIndex = hasDPD(dps, i);
            
            DataPointDescriptor dpd = dps.get(dpIndex);

            List<GroupAddress> addresses = dpd.getAddresses(this);

            if (addresses.size() == 0) {
                continue;
            }

            Channel info = new Channel();
            
            // copy the data point's address and value into the channel
            setInfoToChannel(dpd, info);
            
            // The printed label uses the list position returned by hasDPD, not the DP number.
            printDP(result, info.getGA(), info.getDPValue(), i, dpIndex);
        }

        // get scenes from config
        result.addRowData((new PrintTableRowData((byte) 2,
                Messages.getString("editors.scene.scenes"))));

        // Expects a Panel among the ancestors; the cast below needs one.
        IGenericContainer obj = getParent();

        while (obj != null && !(obj instanceof IPanel)) {
            obj = obj.getParent();
        }

        List<IApplication> appls = ((Panel) obj).getApplications();
        
        SceneApplication sceneAppl = null;

        // The scene application is picked by node name "CP-SCN"; the loop does not stop, so the
        // last match wins.
        for (IApplication appl : appls) {
            if (appl.getNode().getName().equals("CP-SCN")) {
                sceneAppl = (SceneApplication) appl;
            }
        }

        // A missing SCENES child is created, so the scene loop then simply prints nothing.
        ConfigNode n2 = getNode().getChild("SCENES");

        if (n2 == null) {
            n2 = new ConfigNode();
            n2.setName("SCENES");
            getNode().addChild(n2);
        }

        int scenesCount = n2.getChildrenCount();
        
        for (int i = 0; i < scenesCount; i++) {
            
            // The scene children are looked up by name SCENE0 to SCENE<count-1>, so the names must
            // run without gaps.
            ConfigNode n1 = n2.getChild("SCENE" + i);
            
            String propKey = "$SCENE_ID";
            
            String propValue = (String) n1.getProperty(propKey);
            
            String prefix = "SEQUENCE.CP-SCN$SEQUENCE";
            
            // The sequence index is whatever follows the 24-character prefix; e.g.
            // "SEQUENCE.CP-SCN$SEQUENCE5" gives 5.
            int sequenceIndex = new Integer(propValue.substring(prefix.length()));
            
            String name = getSceneName(sequenceIndex, "custom group", sceneAppl);
            
            getScenes(result, name, sequenceIndex);
        }
    }

    /**
     * Read DP data from elements
     * @param result object to print in
     */
    private void readFromCollection(PrintTableData result) {

        result.addRowData((new PrintTableRowData((byte) 2,
                Messages.getString("editors.common.datapoints"))));

        int index = 0;
        
        // Entries with a group address are data points and entries without one are scenes; each
        // section numbers its own rows from 0. Both loops run over every element.
        for (int i = 0; i < elements.size(); i++) {
            
            GroupAddress ga = elements.get(i).getGA();

            if (ga != null) {

                Object DPValue = elements.get(i).getDPValue();

                // printDP receives the element position i, but the row label uses the running data
                // point number.
                printDP(result, ga, DPValue, i, index);

                index++;
            }
        }

        result.addRowData((new PrintTableRowData((byte) 2,
                Messages.getString("editors.scene.scenes"))));
        
        index = 0;

        for (int i = 0; i < elements.size(); i++) {

            GroupAddress ga = elements.get(i).getGA();

            if (ga == null) {

                // Scene entries carry their own names, so no scene application lookup is needed
                // here.
                String name = elements.get(i).getSceneName();

                getScenes(result, name, index);

                index++;
            }
        }
    }

    /**
     * Get scene name for printing
     * @param result object to print in
     * @param name scene name
     * @param index number
     */
    private void getScenes(PrintTableData result, String name, int index) {

        // Adds one row with the scene label and number and the name; nothing is returned.
        List<Object> objects = new ArrayList<Object>();

        objects.add(Messages.getString("editors.fault.scene") + " " + index);
        
        objects.add(name);

        result.addRowData(new PrintTableRowData((byte) 0, objects));
    }

    @Override
    public List<String> getAdditionalConfigurations() {
        // Arrays.asList gives a fixed-size view backed by the static array, so set calls on it
        // would change ADD_CFGS for every instance.
        return Arrays.asList(ADD_CFGS);
    }
}
