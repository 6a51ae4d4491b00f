/*
 * Configures the fault, alarm and hint messaging application of a panel. A static block loads its
 * metadata, localized labels and per-channel defaults. Constructing an instance builds a default
 * configuration tree and the first pair of data point descriptors. Channels live in `elements`:
 * readFromConfig fills it from the CHANNELn config nodes and their data points (sensor at DP 2i,
 * acknowledge at DP 2i+1) and appends one trailing channel with no sensor address. isValid checks
 * file, export path, acknowledge and email settings and reports errors and warnings in one Status.
 * resetConfiguration empties channels and configuration as one undoable batch, and getPrintInfo
 * turns the channels into print tables.
 */
package com.zennotec.ipp.impl.editors.app.fault;

import com.zennotec.cp.sys.config.ConfigNode;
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
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.core.util.ConsistencyChecker;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.gui.print.PrintTableData;
import com.zennotec.ipp.gui.print.PrintTableRowData;
import com.zennotec.ipp.impl.core.dialogs.IppPrintDetailsDialog;
import com.zennotec.ipp.impl.editors.app.scene.SceneEditor;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.applications.BasicApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;

public class FaultAlarmApplication extends BasicApplication implements MetaDataListener, IObjectListener
{
    /**
     * Channels edited and printed for this application. readFromConfig appends to it without
     * clearing first, so callers only run it on an empty list, as getPrintInfo does. clear swaps
     * in a new vector, while ClearElementsOperation empties the current one in place.
     */
    private Vector<Channel> elements;
    
    /**
     * Resource folder holding the metadata XML and its localized properties files that the static
     * block loads.
     */
    static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/fault";
    private static final String XML_ID = "FaultandAlarmMessaging";
    /**
     * Key prefix for this application's config and descriptor ids, e.g. "CP-MSGCNTR.CHANNELS" or
     * data point id "CP-MSGCNTR.DATA_POINTS.DP3". getMaxDPD and hasDPD parse the number that
     * follows "CP-MSGCNTR.DATA_POINTS.DP".
     */
    private static String CONFIG_NAME = "CP-MSGCNTR";
    private static final String[] ADD_CFGS = { "faultalarm" };
    
    /**
     * Channel i is stored as the child config node named "CHANNEL" + i, e.g. "CHANNEL0".
     */
    protected static String CHANNEL = "CHANNEL";
    /**
     * These four suffixes start with a dot because they are appended to a channel name to form
     * resource keys, e.g. "CHANNEL2.NAME_ALARM".
     */
    protected static String SCENE_NAME = ".$SCENE_NAME";
    protected static String NAME_ALARM = ".NAME_ALARM";
    protected static String SEND_TXT = ".SEND_TXT";
    protected static String TXT_MSG = ".TXT_MSG";
    /**
     * The keys from here on have no dot; they name properties read directly from a CHANNELn node.
     */
    protected static String MSG_TYPE = "MSG_TYPE";
    protected static String BLIP_ENABLE = "BLIP_ENABLE";
    protected static String EMAIL_ENABLE = "EMAIL_ENABLE";
    protected static String EMAIL_ADDRESS = "EMAIL_ADDR";
    protected static String ALARM_SOUND = "ALARM_SOUND";
    protected static String ALARM_DURATION = "ALARM_DURATION";
    protected static String MSG_DATATYPE = "MSG_DATATYPE";
    protected static String SEND_ACK = "SEND_ACK";
    protected static String SCENE_ENABLE = "SCENE_ENABLE";
    /**
     * Localized labels looked up by a channel's value: VALUES by report type (0 to 2), DATA_VALUES
     * by data type (0 to 1), SEND_VALUES by send-ack value (0 to 2). getSensors indexes them with
     * no range check.
     */
    protected static String[] VALUES = new String[3];
    protected static String[] DATA_VALUES = new String[2];
    protected static String[] SEND_VALUES = new String[3];
    
    /**
     * Shared default for each channel property key: the numeric ones are 0 and the flags false.
     */
    public static Hashtable<String, Object> DEFAULT_VALUES = new Hashtable<String, Object>();
    /**
     * Static and shared: only the first constructor that finds it null sets it, from the resource
     * manager's "Default.Text", falling back to "<Text>" when that returns null.
     */
    public static String DEFAULT_TEXT;
    
    static {
        // Any failure while loading metadata or labels is logged and swallowed, so the class still
        // initializes; entries after the failing step are then left unset.
        try
        {
            // The second stream is the properties file for the current localization language,
            // named XML_ID + "_" + language + ".properties" in the same folder.
            MetaDataManager.load(XML_ID, FaultAlarmApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"), FaultAlarmApplication.class
                    .getResourceAsStream(PKG_PATH + "/" + XML_ID + "_" + MetaDataManager.getLocalizationLanguage()
                            + ".properties"));
                            
            VALUES[0] = Messages.getString("editors.fault.alarm");
            VALUES[1] = Messages.getString("editors.fault.hint");
            VALUES[2] = Messages.getString("editors.fault.fault");
            
            DATA_VALUES[0] = Messages.getString("editors.fault.dataValues0");
            DATA_VALUES[1] = Messages.getString("editors.fault.dataValues1");
            
            SEND_VALUES[0] = Messages.getString("editors.fault.sendValues0");
            SEND_VALUES[1] = Messages.getString("editors.fault.sendValues1");
            SEND_VALUES[2] = Messages.getString("editors.fault.sendValues2");
            
            DEFAULT_VALUES.put(MSG_TYPE, new Integer(0));
            DEFAULT_VALUES.put(ALARM_DURATION, new Integer(0));
            DEFAULT_VALUES.put(MSG_DATATYPE, new Integer(0));
            DEFAULT_VALUES.put(EMAIL_ENABLE, false);
            DEFAULT_VALUES.put(BLIP_ENABLE, false);
            DEFAULT_VALUES.put(SEND_ACK, new Integer(0));
            DEFAULT_VALUES.put(ALARM_SOUND, false);
            DEFAULT_VALUES.put(SCENE_ENABLE, false);
        }
        catch (Throwable t)
        {
            LogUtil.logError(FaultAlarmApplication.class, "Failed to load configuration XML", t);
        }
    }
    
    public FaultAlarmApplication() throws IPPObjectOperationException
    {
        this(null);
    }
    
    public FaultAlarmApplication(IGenericContainer parent) throws IPPObjectOperationException
    {
        super(parent, false);
        elements = new Vector<Channel>();
        
        // Walks up the parent chain to the nearest IPanel; with no panel above, ancestor ends as
        // null and getInstance receives null.
        IGenericContainer ancestor = getParent();
        while ((ancestor != null) && !(ancestor instanceof IPanel))
        {
            ancestor = ancestor.getParent();
        }
        CPResourceManager manager = CPResourceManager.getInstance((IPanel) ancestor);
        // Because DEFAULT_TEXT is static, later instances reuse the first one's text even if their
        // panel's resources differ.
        if (DEFAULT_TEXT == null)
        {
            DEFAULT_TEXT = manager.get(this, "Default.Text");
            if (DEFAULT_TEXT == null)
            {
                DEFAULT_TEXT = "<Text>";
            }
        }
        
        defaultConfig();
    }
    
    /**
     * Sets the channel count to 0, makes sure the nodes CP-AUTOMATION/SEQUENCES, DATA_POINTS and
     * CP-AUTOMATION/COMMANDS/DP_COMMANDS exist, copies the blip defaults and ensures at least two
     * data point descriptors. Nodes are created only when missing, so running it again, as
     * resetConfiguration does, adds no duplicates.
     */
    private void defaultConfig()
    {
        setProperty(CONFIG_NAME + ".CHANNELS", new Integer(0));
        
        // create config nodes "CP-AUTOMATION\SEQUENCES", "DATA_POINTS", "CP-AUTOMATION\COMMANDS\DP_COMMANDS"
        ConfigNode autoNode = getNode().getChild("CP-AUTOMATION");
        if (autoNode == null)
        {
            autoNode = new ConfigNode();
            autoNode.setName("CP-AUTOMATION");
            getNode().addChild(autoNode);
        }
        ConfigNode seqNode = autoNode.getChild("SEQUENCES");
        if (seqNode == null)
        {
            seqNode = new ConfigNode();
            seqNode.setName("SEQUENCES");
            autoNode.addChild(seqNode);
        }
        ConfigNode dataPointsNode = getNode().getChild("DATA_POINTS");
        if (dataPointsNode == null)
        {
            dataPointsNode = new ConfigNode();
            dataPointsNode.setName("DATA_POINTS");
            getNode().addChild(dataPointsNode);
        }
        // CP-AUTOMATION\COMMANDS\DP_COMMANDS
        ConfigNode commands = autoNode.getChild("COMMANDS");
        if (commands == null)
        {
            commands = new ConfigNode();
            commands.setName("COMMANDS");
            autoNode.addChild(commands);
        }
        ConfigNode dpCommands = commands.getChild("DP_COMMANDS");
        if (dpCommands == null)
        {
            dpCommands = new ConfigNode();
            dpCommands.setName("DP_COMMANDS");
            commands.addChild(dpCommands);
        }
        
        // Each of the three blip properties is written only when its descriptor default is
        // non-null and non-empty; otherwise the node keeps whatever value it already had.
        PropertyDescriptor alarmBlipPD = (PropertyDescriptor)MetaDataManager.get("CP-MSGCNTR.ALARM_BLIP");
        String value = (String) alarmBlipPD.getDefaultValue(null);
        if((value != null) && !"".equals(value))
            getNode().setProperty("ALARM_BLIP", value);
        PropertyDescriptor hintBlipPD = (PropertyDescriptor)MetaDataManager.get("CP-MSGCNTR.HINT_BLIP");
        value = (String) hintBlipPD.getDefaultValue(null);
        if((value != null) && !"".equals(value))
            getNode().setProperty("HINT_BLIP", hintBlipPD.getDefaultValue(null));
        PropertyDescriptor faultBlipPDPD = (PropertyDescriptor)MetaDataManager.get("CP-MSGCNTR.FAULT_BLIP");
        value = (String) faultBlipPDPD.getDefaultValue(null);
        if((value != null) && !"".equals(value))
            getNode().setProperty("FAULT_BLIP", faultBlipPDPD.getDefaultValue(null));
        
        // Two descriptors are DP0 and DP1, the sensor and acknowledge data points of channel 0.
        createDPDs(2);
    }
    
    /**
     * Makes sure descriptors DP0 up to DP(max-1) exist, where max is the larger of maxValue and
     * getMaxDPD(); only missing numbers are added and existing ones are kept. Example: with DP0 to
     * DP3 present and maxValue 2, getMaxDPD gives 4, so DP0 to DP3 are checked and nothing is
     * added; with maxValue 6, DP4 and DP5 are added.
     */
    public void createDPDs(int maxValue)
    {
        List<DataPointDescriptor> dps = getPropertyDescriptors().getDps();
        if (dps == null)
        {
            dps = new ArrayList<DataPointDescriptor>();
            getPropertyDescriptors().setDps(dps);
        }
        // The list is set before this call because getMaxDPD reads the descriptor list again and
        // iterates it.
        int max = getMaxDPD();
        max = (max < maxValue) ? maxValue : max;
        for (int i = 0; i < max; i++)
        {
            if (hasDPD(dps, i) == -1)
            {
                // Each added descriptor is an input data point, hidden by the visible condition
                // "false", with automatic data type and the KNX flags string shown.
                DataPointDescriptor dpd = new DataPointDescriptor();
                dpd.setId(CONFIG_NAME + ".DATA_POINTS.DP" + i);
                dpd.setType(DataPointDescriptor.DataPointType.IN);
                dpd.setDataPointNameKey("Data Point " + i);
                dpd.setDpNumber(i);
                dpd.setKnxFlagsEx("T_PRI | C_EN | W_EN");
                dpd.setVisibleCondition("false");
                dpd.setAutoDataType(true);
                dps.add(dpd);
            }
        }
        getPropertyDescriptors().setDps(dps);
    }
    
    /**
     * Appends with no duplicate check.
     */
    public void addElement(Channel element)
    {
        elements.add(element);
    }
    
    public Vector<Channel> getElements()
    {
        return elements;
    }
    
    /**
     * Counts configured channels: the list size, less one when the last channel has no sensor
     * address, capped at 100. Example: 5 elements with a sensorless last one give 4; 100 or more
     * elements give 100 without looking at the last one.
     */
    public int getCount()
    {
        int childrenNumber = 0;
        if (elements.size() == 0)
            return childrenNumber;
        
        if (elements.size() < 100)
        {
            Channel channel = elements.get(elements.size() - 1);
            if (channel.getGASensor() == null)
            {
                childrenNumber = elements.size() - 1;
            } 
            else
            {
                childrenNumber = elements.size();
            }
        } 
        else
        {
            childrenNumber = 100;
        }
        
        return childrenNumber;
    }
    
    /**
     * Replaces the vector rather than clearing it, so a reference obtained earlier from
     * getElements keeps the old channels.
     */
    public void clear()
    {
        elements = new Vector<Channel>();
    }
    
    /**
     * Opens the editor on the parent's shell. The finally block runs the gathered undo operations
     * for this object whether open returns or throws, but only when the editor was created and has
     * a property manager.
     */
    public void createComponent(Composite parent)
    {
        FaultAlarmMsgEditor fault = null;
        try
        {
            fault = new FaultAlarmMsgEditor(parent.getShell(), this);
            fault.open();
        } 
        finally
        {
            if (fault != null && fault.getPropMngr() != null)
            {
                DoManager.getInstance().executeGatheredOperations(this);
            }
        }
    }
    
    @Override
    public IObject load(IPanel panel, ZipFile file, int id, Properties ippProps) throws IllegalArgumentException, IOException
    {
        return super.load(panel, file, id, ippProps);
    }
    
    /**
     * Looks up the TITLE descriptor under the inherited cfgName prefix.
     */
    protected PropertyDescriptor getNamePD()
    {
        return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
    }
    
    protected String getCfgName()
    {
        return CONFIG_NAME;
    }
    
    protected String getGenericID()
    {
        return XML_ID;
    }
    
    protected String getAppSavePath()
    {
        return "singletons";
    }
    
    public String getGroup()
    {
        return "app.group.settings";
    }
    
    public boolean isCompact()
    {
        return false;
    }
    
    /**
     * Validates against the root panel of this object.
     */
    public Status isValid()
    {
        return isValid(getRoot(this));
    }
    
    /**
     * Collects error lines for the file name, extension and export path, and warning lines per
     * channel for the acknowledge data point and email settings. Each line ends with the system
     * line separator, and any non-empty text yields a Status carrying both texts.
     */
    public Status isValid(IPanel panel)
    {
        Object mandatoryProperty = getProperty("CP-MSGCNTR.FILENAME");
        String errorMessage = ""; //$NON-NLS-1$
        String warningMessage = ""; //$NON-NLS-1$
        boolean vis = ConsistencyChecker.checkAppPropVisibility("CP-MSGCNTR.FILENAME", this);
        // Mandatoryproperty check for savefile name
        if (vis && (mandatoryProperty == null || "".equals(mandatoryProperty.toString().trim()) || hasWrongUserSymbols((String) mandatoryProperty)))
        {
            errorMessage += Messages.getString("consistency.check.error.invalid.file.name") + System.getProperty("line.separator"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Fileextension check for savefile name
        mandatoryProperty = getProperty("CP-MSGCNTR.FILENAME_EXTENSION");
        // Visibility is read for the FILENAME key again, so the extension check follows the file
        // name's visibility.
        vis = ConsistencyChecker.checkAppPropVisibility("CP-MSGCNTR.FILENAME", this);
        if (vis && (mandatoryProperty == null || "".equals(mandatoryProperty.toString().trim()) || hasWrongUserSymbols((String) mandatoryProperty)))
        {
            errorMessage += Messages.getString("consistency.check.error.invalid.file.ext") + System.getProperty("line.separator"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Mandatory property check for save path
        mandatoryProperty = getProperty("CP-MSGCNTR.EXPORT_PATH");
        // An export path is checked only when set; the else branch covers a missing path.
        if (mandatoryProperty != null)
        {
            List<IApplication> apps = panel.getApplications();
            IApplication fBrowser = null;
            // Picks the first application whose underlying class is the file browser, compared by
            // class name; fBrowser stays null when there is none.
            for (IApplication app : apps)
            {
                IApplication realApp = Util.getRealApp(app);
                if ("com.zennotec.ipp.impl.objects.applications.FileBrowser".equals(realApp.getClass().getName()))
                {
                    fBrowser = app;
                    break;
                }
            }
            String path = (String) mandatoryProperty;
            // A "SHARE" path must exist as a child node of the file browser's node; without a file
            // browser this check is skipped.
            if (path.startsWith("SHARE") && fBrowser != null)
            {
                if (fBrowser.getNode().getChild((String) mandatoryProperty) == null) // the manually added object is not
                // available in node tree
                {
                    errorMessage += Messages.getString("consistency.check.error.invalid.share.path") + " " + mandatoryProperty + System.getProperty("line.separator"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            
            // For "USB" or "SD" paths the matching storage enable value is read with the file
            // browser as resource, and a value of 1 counts as an invalid path. Example: path
            // "USB/log" with STORAGE_USB_ENABLE 1 adds one error line.
            int value = 0;
			if (path.startsWith("USB"))
            	value = Integer.parseInt(getValue("CP-FILE.STORAGE_USB_ENABLE", fBrowser).toString());
			if (path.startsWith("SD"))
            	value = Integer.parseInt(getValue("CP-FILE.STORAGE_SD_ENABLE", fBrowser).toString());		
			if(value == 1)
			{
            	errorMessage += Messages.getString("consistency.check.error.invalid.share.path") + " " + path + System.getProperty("line.separator");
			}
			
            // for empty string
            if(mandatoryProperty.toString().trim().equals("")){
            	errorMessage += Messages.getString("consistency.check.error.invalid.share.path") + " " + path + System.getProperty("line.separator"); 
            }
        } else
        {
        	//check if export enabled
            Object exportEnableProperty = getProperty("CP-MSGCNTR.EXPORT_ENABLE");
        	// Without an export path, export being enabled is an error; the property is compared
        	// by its text "true".
        	if(exportEnableProperty.toString().equals("true"))
        		errorMessage += Messages.getString("consistency.check.error.invalid.share.path")+ System.getProperty("line.separator");
        }
        
        // Email data check
        ConfigNode child;
        // Channels are scanned from CHANNEL0 upward and the scan stops at the first missing index,
        // so channels after a gap are not checked.
        int i = 0;    
        while ((child = getNode().getChild(CHANNEL + i)) != null)
        {
        	boolean gaConnected = false;

        	//check whether the acknowledge data point exists when an acknowledge is to be sent
			mandatoryProperty = child.getProperty(SEND_ACK);
			// SEND_ACK values 2 or 3 need the acknowledge node DP(2i+1) under DATA_POINTS.
			// Example: channel 1 with SEND_ACK 3 and no DP3 node yields a warning.
			if(mandatoryProperty != null){
        		int value = Integer.parseInt(mandatoryProperty.toString());
        		gaConnected = getNode().getChild("DATA_POINTS").getChild("DP" + (i*2+1)) != null;
        		
        		if((value == 2 || value == 3) && !gaConnected){
        			warningMessage += Messages.getString("consistency.check.warn.sendAck") + System.getProperty("line.separator");
        		}
			}
			
            mandatoryProperty = child.getProperty(EMAIL_ENABLE);
            
            // Only a Boolean true counts as enabled; i is incremented before the continue so
            // skipped channels still advance the scan.
            boolean activeMail = mandatoryProperty != null && mandatoryProperty.equals(true);
            
            i++;
            
            if (!activeMail)
            	continue;
            
            mandatoryProperty = child.getProperty(EMAIL_ADDRESS);
            // A non-empty address needs an EMail application in the panel, matched by class name,
            // else a warning; a missing or empty address gives a different warning.
            if (mandatoryProperty != null && !"".equals(mandatoryProperty))
            {
                List<IApplication> apps = panel.getApplications();
                IApplication mailAppl = null;
                for (IApplication app : apps)
                {
                    IApplication realApp = Util.getRealApp(app);
                    if ("com.zennotec.ipp.impl.objects.applications.EMail".equals(realApp.getClass().getName()))
                    {
                        mailAppl = app;
                        break;
                    }
                }
                if (mailAppl == null)
                {
                    warningMessage += Messages.getString("consistency.check.warn.mail.present") + System.getProperty("line.separator"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            } 
            else
            {
                warningMessage += Messages.getString("consistency.check.warn.mail.config") + System.getProperty("line.separator"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        
        if (!errorMessage.equals("") || !warningMessage.equals("")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            return new Status("dummy", errorMessage, warningMessage, this); //$NON-NLS-1$
        } 
        else
        {
            return Status.OK_STATUS;
        }
    }
    
    /**
     * Returns true if the string contains any of the nine characters listed below; null returns
     * false, so callers test null themselves.
     */
    private boolean hasWrongUserSymbols(String toCheck)
    {
        if (toCheck != null)
        {
            for (int i = 0; i < toCheck.length(); i++)
            {
                char next = toCheck.charAt(i);
                // < (less than) / > (greater than) / " (double quote) / * (asterisk) / ? (question mark) / | (pipe) / \ (backslash) / / (forward slash) / : (colon)
                if (next == '"' || next == '*' || next == '/' || next == ':' || next == '<' || next == '>' || next == '?' || next == '\\' || next == '|')
                    return true;
            }
        }
        return false;
    }
    
    /*
     * Gets the property value for the PropertyDescriptor with the provided key. If the value is still null returns its default value.
     * Otherwise returns the value.
     */
    public Object getValue(String key, IObject resource)
    {
        PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(key);
        if (pd != null)
        {
            Object value = pd.getCurrentValue(resource);
            if (value == null)
                return pd.getDefaultValue(resource);
            else
                return value;
        }
        // Null when no descriptor is registered for the key.
        return null;
    }
    
    public boolean hasCustomEditor()
    {
        return true;
    }
    
    /**
     * Last non-null parent given to setParent; passing null leaves it unchanged.
     */
    IGenericContainer oldParent = null;
    
    @Override
    public void setParent(IGenericContainer parent)
    {
        super.setParent(parent);
        // Each non-null new parent gets this object registered as a change listener, which is how
        // IOBJECT_ADD events reach the IObjectEvent handler below.
        if (parent != null)
        {
            oldParent = parent;
            parent.addIObjectChangeListener(this);
        }
    }

    /**
     * Removes the channels whose sensor data point has no group address left, as the removal
     * operation does; a null operation records nothing for redo.
     */
    public void clearGAs(MetaDataEvent evt, RemoveOperation operation) {
        new RemoveOperation("", this, evt, null).clearGAs(evt, operation); //$NON-NLS-1$
    }
    
    @Override
    public void iObjectStateChanged(MetaDataEvent evt)
    {
        // Returns early while the object is marked deleted, during undo or redo, or while the
        // reentrancy flag is already set.
        if (deleted)
        {
            return;
        }
        
        if (DoManager.getInstance().isPerformingRedo() || DoManager.getInstance().isPerformingUndo())
        {
            return;
        }
        
        if (getFlag())
            return;
        
        setFlag(true);
        
        setFlag(false);
    }
    
    /**
     * Returns the smallest even number above the highest data point number below 1000, or 0 when
     * there is none. Example: highest DP3 gives 4, highest DP4 gives 6, so the result always
     * covers a whole sensor and acknowledge pair. Numbers of 1000 or more are ignored.
     */
    public int getMaxDPD()
    {
        List<DataPointDescriptor> dps = getPropertyDescriptors().getDps();
        
        int maxSize = -1;
        for (int i = 0; i < dps.size(); i++)
        {
            DataPointDescriptor dp = dps.get(i);
            String id = dp.getId();
            String prefix = CONFIG_NAME + ".DATA_POINTS.DP";
            int prefixLength = prefix.length();
            int dpNumber = new Integer(id.substring(prefixLength)).intValue();
            if (dpNumber >= 1000)
                continue;
            if (maxSize < dpNumber)
                maxSize = dpNumber;
        }
        
        if (maxSize == -1)
            return 0;
        
        if (maxSize % 2 == 0)
            maxSize += 2;
        else
            maxSize += 1;
        
        return maxSize;
    }
    
    /**
     * Returns the list position of the descriptor whose number equals index, or -1; the first
     * match wins. Example: for list [DP1, DP0] and index 0 the result is 1.
     */
    public int hasDPD(List<DataPointDescriptor> dps, int index)
    {
        int i = -1;
        for (i = 0; i < dps.size(); i++)
        {
            DataPointDescriptor dp = dps.get(i);
            String id = dp.getId();
            String prefix = CONFIG_NAME + ".DATA_POINTS.DP";
            int prefixLength = prefix.length();
            int dpNumber = new Integer(id.substring(prefixLength)).intValue();
            if (dpNumber == index)
                break;
        }
        
        return i == dps.size() ? -1 : i;
    }
    
    /**
     * Counts every child node whose name starts with "CHANNEL", wherever it sits, unlike isValid's
     * scan, which stops at the first gap.
     */
    public int getChannelsCount()
    {
        int channelsCount = 0;
        
        for (int i = getNode().getChildrenCount() - 1; i >= 0; i--)
        {
            if (getNode().getChildAt(i).getName().startsWith(CHANNEL))
                channelsCount++;
        }
        
        return channelsCount;
    }
    
    /**
     * Reentrancy guard checked by iObjectStateChanged; the public setter lets other code set it
     * too.
     */
    private boolean flag = false;
    
    public void setFlag(boolean flag)
    {
        this.flag = flag;
    }
    
    private boolean getFlag()
    {
        return flag;
    }
    
    /**
     * Marks the object deleted so metadata events are ignored until an IOBJECT_ADD event for it
     * clears the mark, then deletes its resources. Clearing the channels and rebuilding the
     * default configuration run inside one backward batch, in that order.
     */
    public void resetConfiguration()
    {
        deleted = true;
        CPResourceManager.delete(this);
        Runnable op = new Runnable()
        {
            public void run()
            {
                configuration.clearAll();
                if (ippProps != null)
                    ippProps.clear();
                defaultConfig();
            }
        };
        DoManager.getInstance().startBackwardBatch();
        DoManager.getInstance().execute(new ClearElementsOperation());
        DoManager.getInstance().execute(new ConfigurationUpdateOperation(this, op, true));
        DoManager.getInstance().stopBackwardBatch();
    }
    
    /**
     * Undoable clearing of the channel list: the first execute takes a shallow snapshot and clears
     * in place, redo clears again, and undo restores the snapshot. It always works on the current
     * elements field.
     */
    private class ClearElementsOperation extends AbstractOperation implements IDoManagerOperation
    {
        private Vector<Channel> initialElements;
        
        ClearElementsOperation()
        {
            super(Messages.getString("editors.fault.updateElements"));
        }
        
        /*
         * (non-Javadoc)
         * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
         */
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
        {
            // Only the first execute takes the snapshot, so executing again keeps the original
            // channels for undo.
            if (initialElements == null)
                initialElements = (elements == null) ? null : (Vector<Channel>) elements.clone();
            if (elements != null)
                elements.clear();
            return Status.OK_STATUS;
        }
        
        /*
         * (non-Javadoc)
         * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
         */
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
        {
            if (elements != null)
                elements.clear();
            return Status.OK_STATUS;
        }
        
        /*
         * (non-Javadoc)
         * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
         */
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
        {
            if (elements != null)
            {
                elements.clear();
                if (initialElements != null)
                    elements.addAll(initialElements);
            }
            return Status.OK_STATUS;
        }
        
        /*
         * (non-Javadoc)
         * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getChangedIObject()
         */
        public IObject getChangedIObject()
        {
            return FaultAlarmApplication.this;
        }
        
        /*
         * (non-Javadoc)
         * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getRemovedIObjects()
         */
        public List<IObject> getRemovedIObjects()
        {
            // Clearing channels removes no IObjects, so null is reported.
            return null;
        }
    }
    
    /**
     * Set by resetConfiguration and cleared by an IOBJECT_ADD event for this object.
     */
    private boolean deleted = false;
    
    public void iObjectStateChanged(IObjectEvent evt)
    {
        // Only add events whose element is this object itself clear the mark.
        if (evt.getElement() == this && evt.getType() == IObjectEvent.Type.IOBJECT_ADD)
            deleted = false;
    }
    
    public List<IPrintData> getPrintInfo(boolean printChildrenInfo, int infoToPrint)
    {
        // When the APPLICATIONS bit is not set in infoToPrint, nothing is printed for this object.
        if ((infoToPrint & IppPrintDetailsDialog.APPLICATIONS) < 1)
            // no bit in infoToPrint set to true. means application info was 
            // not required to be printed.
            return null;
            
        List<IPrintData> printableTables = new ArrayList<IPrintData>();
        
        // table header with the object's path
        String tableHeader = this.getSubType() + " : " + ObjectUtil.getPath(this, '/');
        PrintTableData result = new PrintTableData(tableHeader, new String[] { com.zennotec.ipp.core.Messages.getString("printAll.property"),
                com.zennotec.ipp.core.Messages.getString("printAll.value") });
        // The property column gets width 70 and the value column 30.
        result.setColWidths(new byte[] { 70, 30 });
        
        
        // General
        result.addRowData(new PrintTableRowData((byte) 2, Messages.getString("editors.GeneralSettings")));
        PropertyDescriptorGroup propDscrs = getPropertyDescriptors();
        ObjectUtil.getGroupsData(this, propDscrs.getDialogSubGroups(), result, (byte) 1);
        
        // Sensors
        result.addRowData(new PrintTableRowData((byte) 2, Messages.getString("editors.fault.sensors")));
        // Channels are read from config only when none are loaded yet, which keeps readFromConfig
        // from appending a second copy.
        if (elements.size() == 0)
        {
            readFromConfig();
        }
        // The last element is left out because it is the trailing channel readFromConfig appends.
        // Example: 3 elements print sensors 1 and 2.
        for (int i = 0; i < elements.size() - 1; i++)
        {
            getSensors(result, i);
        }
        printableTables.add(result);
        
        // get additional data  
        PrintTableData additional = (PrintTableData)SceneEditor.getInstance().printScenes(this);
        printableTables.add(additional);
        return printableTables;
    }
    
    /**
     * Appends one channel's rows, numbered i + 1. The report type, data type and send-ack values
     * index the label arrays directly, so they must lie in those arrays' ranges.
     */
    private void getSensors(PrintTableData result, int i)
    {
        Channel channel = elements.get(i);
        result.addRowData(new PrintTableRowData((byte) 2, Messages.getString("editors.fault.sensor") + " " + (i + 1)));
        
        //data Points
        result.addRowData(new PrintTableRowData((byte) 1, Messages.getString("editors.common.datapoints")));
        GroupAddress ga = channel.getGASensor();
        result.addRow(com.zennotec.ipp.core.Messages.getString("printAll.channel") + " " + (i + 1), GroupAddress.getAsLabel(ga));
        // The sensor address row is always written, but the acknowledge row only when a
        // confirmation address exists.
        ga = channel.getGAConfirmation();
        if (ga != null)
            result.addRow(com.zennotec.ipp.core.Messages.getString("printAll.acknowledge.channel") + " " + (i + 1), GroupAddress.getAsLabel(ga));
            
        // Parameters
        result.addRowData(new PrintTableRowData((byte) 1, com.zennotec.ipp.parameters.Messages.getString("ApplicationsSettingsDialog.Parameters")));
        
        result.addRow(Messages.getString("editors.fault.reportType"), VALUES[channel.getReportType()]);
        result.addRow(Messages.getString("editors.fault.blip"),  
                (channel.isBlip() ? Messages.getString("Value.1.003.1") : Messages.getString("Value.1.003.0")));
        result.addRow(Messages.getString("editors.fault.email"),
        		(channel.isEmail() ? Messages.getString("Value.1.003.1") : Messages.getString("Value.1.003.0")));
        
        result.addRow(Messages.getString("editors.fault.nameLabel"), channel.getAlarmName());
        // The alarm duration is printed as a number followed by the localized minutes unit.
        result.addRow(Messages.getString("editors.fault.alarmSound"), channel.getAlarmDuration() +  " " 
                + Messages.getString("editors.scene.mins"));
        
        result.addRow(Messages.getString("editors.fault.emailLabel"), channel.getEmailAddress());
        
        result.addRow(Messages.getString("editors.fault.label1"), DATA_VALUES[channel.getDataType()]);
        result.addRow(Messages.getString("editors.fault.label2"), SEND_VALUES[channel.getSendAck()]);
        
        result.addRow(Messages.getString("editors.fault.reportText"), channel.getReportText());
        result.addRow(Messages.getString("editors.fault.confirmText"), channel.getConfirmationText());
        
        // scene name
        PrintTableRowData p = new PrintTableRowData();
        p.setRowStyle((byte) 0);
        ArrayList<Object> b = new ArrayList<Object>();
        b.add(Messages.getString("editors.weekly.scene.name"));
        b.add(channel.getSceneName());
        p.setRowCellsData(b);
        result.addRowData(p);
    }
    
    /**
     * Rebuilds channels from config and appends them to elements. Each channel i uses descriptors
     * DP(2i) for the sensor and DP(2i+1) for the acknowledge, and only the first address of each
     * is taken. Channels without a node or without a sensor address are skipped.
     */
    void readFromConfig()
    {
        // DataPoints being setup
        List<DataPointDescriptor> dps = getPropertyDescriptors().getDps();
        if (dps == null)
        {
            dps = new ArrayList<DataPointDescriptor>();
            getPropertyDescriptors().setDps(dps);
        }
        
        IGenericContainer ancestor = getParent();
        while ((ancestor != null) && !(ancestor instanceof IPanel))
        {
            ancestor = ancestor.getParent();
        }
        CPResourceManager manager = CPResourceManager.getInstance((IPanel) ancestor);
        
        int channelsCount = getChannelsCount();
        // Makes sure both descriptors of every channel exist, so the hasDPD lookups below find an
        // entry; e.g. 3 channels need DP0 to DP5.
        createDPDs(channelsCount * 2);
        
        for (int i = 0; i < channelsCount; i++)
        {
            List<GroupAddress> addresses = dps.get(hasDPD(dps, i * 2)).getAddresses(this);
            GroupAddress sensor = null;
            if (addresses != null && addresses.size() > 0)
                sensor = addresses.get(0);
            addresses = dps.get(hasDPD(dps, (i * 2 + 1))).getAddresses(this);
            GroupAddress confirm = null;
            if (addresses != null && addresses.size() > 0)
                confirm = addresses.get(0);
            ConfigNode channelNode = getNode().getChild(CHANNEL + i);
            // A channel is kept with a null confirmation address, but never without a sensor
            // address.
            if (channelNode == null || sensor == null)
                continue;
                
            Channel info = new Channel();
            
            // Stored numbers are one above Channel's values: MSG_TYPE 2 becomes report type 1.
            // MSG_TYPE, MSG_DATATYPE and SEND_ACK are read as Byte, ALARM_DURATION as Integer.
            if (channelNode.getProperty(MSG_TYPE) != null)
                info.setReportType(((Byte) channelNode.getProperty(MSG_TYPE)).byteValue() - 1);
            if (channelNode.getProperty(BLIP_ENABLE) != null)
                info.setBlip(((Boolean) channelNode.getProperty(BLIP_ENABLE)).booleanValue());
            if (channelNode.getProperty(EMAIL_ENABLE) != null)
                info.setEmail(((Boolean) channelNode.getProperty(EMAIL_ENABLE)).booleanValue());
            if (channelNode.getProperty(ALARM_SOUND) != null)
                info.setAlarmSound(((Boolean) channelNode.getProperty(ALARM_SOUND)).booleanValue());
            if (channelNode.getProperty(ALARM_DURATION) != null)
                info.setAlarmDuration(((Integer) channelNode.getProperty(ALARM_DURATION)).intValue() - 1);
            if (channelNode.getProperty(MSG_DATATYPE) != null)
                info.setDataType(((Byte) channelNode.getProperty(MSG_DATATYPE)).byteValue() - 1);
            if (channelNode.getProperty(SEND_ACK) != null)
                info.setSendAck(((Byte) channelNode.getProperty(SEND_ACK)).byteValue() - 1);
            if (channelNode.getProperty(EMAIL_ADDRESS) != null)
                info.setEmailAddress((String) channelNode.getProperty(EMAIL_ADDRESS));
                
            // The texts come from the resource manager, keyed by channel name plus suffix, e.g.
            // "CHANNEL2.$SCENE_NAME".
            String propKey = CHANNEL + i + SCENE_NAME;
            String propValue = manager.get(this, propKey);
            if (propValue != null)
                info.setSceneName(propValue);
            propKey = CHANNEL + i + NAME_ALARM;
            propValue = manager.get(this, propKey);
            if (propValue != null)
                info.setAlarmName(propValue);
            propKey = CHANNEL + i + TXT_MSG;
            propValue = manager.get(this, propKey);
            if (propValue != null)
                info.setReportText(propValue);
            propKey = CHANNEL + i + SEND_TXT;
            propValue = manager.get(this, propKey);
            if (propValue != null)
                info.setConfirmationText(propValue);
                
            info.setGASensor(sensor);
            info.setGAConfirmation(confirm);
            addElement(info);
        }
        
        // A trailing channel with no sensor address is appended after the loop; getPrintInfo's
        // loop stops before it.
        Channel info = new Channel();
        addElement(info);
    }
    
    /**
     * Returns a fixed-size list view of ADD_CFGS.
     */
    public List<String> getAdditionalConfigurations()
    {
        return Arrays.asList(ADD_CFGS);
    }

}
