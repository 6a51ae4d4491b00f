/*
 * Defines the data logger application object: its property metadata is registered once per class,
 * and its instances validate, sync and react to edits through that metadata. The static
 * initializer collects the descriptors whose edits must repaint the object, and
 * iObjectStateChanged uses that list to fire repaint events and handles the day-count property.
 * isValid builds error and warning text from the export path, the file name fields, each channel's
 * min/max pairs and each channel's name and unit. load copies web-side edits back into the channel
 * nodes after a panel download, and setParent gives a default time window size once the object
 * sits under a panel.
 */
package com.zennotec.ipp.impl.objects.applications;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.applications.BasicApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

/**
 * Implementation of "Data Logger" CP object
 * 
 */
public class DataLogger extends BasicApplication {
    // short inner CP resource id
    private static final String GENERIC_ID = "DataLogger";
    // configuration name inside CP resource
    private static final String CFG_NAME = "CP-LOG";
    // configuration node name for a channel
    private static final String CHANNEL_NODE_NAME = "CHANNEL";
    // additional configurations
    private static final String[] ADD_CFGS = { "log" };
    // properties that are changed
    // on the panel side (through web interface)
    // but need to be synchronised with IPP
    private static final String[] WEB_CHANGED_PROPS = { "DEC_PLACES", "DISPLAY_MIN", "DISPLAY_MAX", "VALUE_MIN", "VALUE_MAX" };
    
    // properties which run custom mutator methods in GUI
    private final static List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();
    
    static {
        // Runs once when the class loads, so the XML descriptor and the language-specific
        // properties are registered under GENERIC_ID before the MetaDataManager.get lookups below
        // and before any instance reads them.
        MetaDataManager.load(GENERIC_ID,
                DataLogger.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/DataLogger_properties.xml"),
                DataLogger.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/DataLogger_"
                               + MetaDataManager.getLocalizationLanguage() + ".properties"));
        //    Fill list of properties which run custom mutator methods in GUI        
        PropertyDescriptorGroup group = (PropertyDescriptorGroup)MetaDataManager.get(GENERIC_ID);
        // Seeds guiMutators from the group's descriptors; the loop below then adds the per-channel
        // DATATYPE and GRAPH_COUNT descriptors for channels 1 to 8.
        fillGuiMutators(group, guiMutators);
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(CFG_NAME).append(".").append(CHANNEL_NODE_NAME);
        // pos is the index of the channel digit in "CP-LOG.CHANNEL0.", so each pass replaces
        // exactly one character; this only works for single-digit channel numbers, which 1 to 8
        // are.
        int pos = keyBuilder.length();
        keyBuilder.append(0).append(".");
        for (int i = 1; i <= 8; i++) {
            // For i = 3 the prefix becomes "CP-LOG.CHANNEL3.", so the lookups are for
            // "CP-LOG.CHANNEL3.DATATYPE" and "CP-LOG.CHANNEL3.GRAPH_COUNT".
            keyBuilder.setCharAt(pos, Character.forDigit(i, 10));
            // Copies the prefix so that appending the suffix leaves keyBuilder unchanged for the
            // next iteration.
            StringBuilder datatypeString = new StringBuilder(keyBuilder);
            datatypeString.append("DATATYPE");
            PropertyDescriptor pd = (PropertyDescriptor)MetaDataManager.get(datatypeString.toString());
            // Skips keys with no registered descriptor, and does not add a descriptor that
            // fillGuiMutators or an earlier pass already put in the list.
            if (pd != null && !guiMutators.contains(pd)) {
                guiMutators.add(pd);
            }
            StringBuilder graphCountString = new StringBuilder(keyBuilder);
            graphCountString.append("GRAPH_COUNT");
            pd = (PropertyDescriptor)MetaDataManager.get(graphCountString.toString());
            if (pd != null && !guiMutators.contains(pd)) {
                guiMutators.add(pd);
            }
        }
    }
    
    /**
     * Creates an instance with no parent that is not a library template.
     */
    public DataLogger() throws IPPObjectOperationException {
        this(null, false);
    }
    
    public DataLogger(IGenericContainer parent, boolean libraryTemplate) throws IPPObjectOperationException {
        super(parent, libraryTemplate);
        
        // Under release "R1" the object is only hidden in the library and gets no channel node;
        // otherwise it starts with one empty channel node.
        if (IPPCore.BJE_RELEASE.equals("R1")) {
            setIppProperty("IPP.HideInLibrary", Boolean.TRUE);
        } else {       
            // add default empty channel node
            ConfigNode channel1 = new ConfigNode();
            // Channel nodes are numbered from 1, matching the getChild(CHANNEL_NODE_NAME + i)
            // lookups in isValid and synchProperty.
            channel1.setName(CHANNEL_NODE_NAME + "1");
            configuration.addChild(channel1);
        }
        // request properties refresh from panel
        setIppProperty(CFG_NAME + "." + "TIME_WINDOW_SIZE", true);
    }

    @Override
    protected String getAppSavePath() {
        return "singletons";
    }

    @Override
    protected String getGenericID() {
        return GENERIC_ID;
    }

    @Override
    protected PropertyDescriptor getNamePD() {
        // The TITLE descriptor under the inherited cfgName prefix supplies the object's name.
        return (PropertyDescriptor)MetaDataManager.get(cfgName + "." + "TITLE");
    }

    @Override
    protected String getCfgName() {
        return CFG_NAME;
    }

    @Override
    public String getGroup() {
        return "app.group.extras";
    }

    @Override
    public boolean isCompact() {
        return false;
    }

    @Override
    public Status isValid() {
        // Validates against the root container that getRoot returns for this object.
        return isValid(getRoot(this));
    }
    
    /**
     * Errors and warnings are gathered in separate strings, each entry ending with the system line
     * separator. The result is OK_STATUS only when both strings are empty; otherwise it is a
     * Status that carries both.
     */
    @Override
    public Status isValid(IPanel panel) {
        // check 1: file export path
        String errorMessage = "";
        Object mandatoryProperty = getProperty(CFG_NAME + "." + "EXPORT_PATH");
        // A missing or blank export path gives one error and skips all the path-specific checks in
        // the else branch.
        if(mandatoryProperty == null || "".equals(mandatoryProperty.toString().trim()) ) {
            errorMessage = errorMessage + Messages.getString("consistency.check.error.invalid.share.path") + System.getProperty("line.separator");
        } else {
            List<IApplication> apps = panel.getApplications();
            IApplication fBrowser = null;
            for( IApplication app: apps ) {
                // The CP-FILE application is matched on its unwrapped node name, but fBrowser
                // keeps the wrapper returned by the panel.
                IApplication tmp = Util.getRealApp(app);
                if( tmp.getNode().getName().equals("CP-FILE") ) {
                    fBrowser = app;
                    break;
                }
            }
            String path = (String)mandatoryProperty;
            
            // A SHARE path is an error only when a CP-FILE application exists and has no child
            // node named by the full path; with no such application the check passes.
            if( path.startsWith("SHARE") 
                && fBrowser != null 
                && fBrowser.getNode().getChild(((String) mandatoryProperty)) == null ) {
                errorMessage = errorMessage + Messages.getString("consistency.check.error.invalid.share.path") + " " + mandatoryProperty +  System.getProperty("line.separator");
            }
            
            // storageEnabled stays 0 for paths that start with neither "USB" nor "SD". A value of
            // 1 from the matching CP-FILE storage-enable property reports the path as an error.
            int storageEnabled = 0;
            if( path.startsWith("USB") ) {
                storageEnabled = Integer.parseInt(getValue("CP-FILE.STORAGE_USB_ENABLE", fBrowser).toString());
            }
            if( path.startsWith("SD") ) {
                storageEnabled = Integer.parseInt(getValue("CP-FILE.STORAGE_SD_ENABLE", fBrowser).toString());
            }           
            if( storageEnabled == 1 ) {
                errorMessage = errorMessage + Messages.getString("consistency.check.error.invalid.share.path") + " " + path +  System.getProperty("line.separator");
            }
            
            if (mandatoryProperty.toString().trim().equals("")) {
                errorMessage = errorMessage + Messages.getString("consistency.check.error.invalid.share.path") + " " + path +  System.getProperty("line.separator");
            }
        }
        // Log. file name
        mandatoryProperty = getProperty(CFG_NAME + "." + "FILENAME");
        // The file name is an error when it is null, blank or holds any character that
        // hasWrongUserSymbols rejects.
        if(mandatoryProperty == null || "".equals(mandatoryProperty.toString().trim()) 
                || hasWrongUserSymbols((String) mandatoryProperty)) {
            errorMessage = errorMessage + Messages.getString("consistency.check.error.invalid.file.name") + System.getProperty("line.separator");
        }
        // Log. filename extension
        mandatoryProperty = getProperty(CFG_NAME + "." + "FILENAME_EXTENSION");
        if(mandatoryProperty == null || "".equals(mandatoryProperty.toString().trim()) 
                || hasWrongUserSymbols((String) mandatoryProperty)) {
            errorMessage = errorMessage + Messages.getString("consistency.check.error.invalid.file.ext") + System.getProperty("line.separator");
        }
        // check min max
        errorMessage = errorMessage + getMinMaxErrors();
        
        // check name and unit
        IGenericContainer container = getParent();
        // Climbs parents until it reaches an IPanel; if none is found, container ends up null and
        // that null is passed to CPResourceManager.getInstance.
        while( container != null && !(container instanceof IPanel)) {
            container = container.getParent();
        }
        CPResourceManager manager = CPResourceManager.getInstance((IPanel)container);
        
        String warningMessage = "";
        // The channel count is stored as a Byte, and channels are checked from 1 to that count
        // inclusive. A channel without its node gets both the name and the unit warning.
        int value =  ((Byte)getProperty(CFG_NAME + "." + CHANNEL_NODE_NAME)).byteValue();
        for( int i = 1; i <= value; i ++ ) {
            ConfigNode child = getNode().getChild(CHANNEL_NODE_NAME + i);
            if( child == null ) {
                warningMessage = warningMessage + Messages.getString("consistency.check.warn.invilid.name") + System.getProperty("line.separator");
                warningMessage = warningMessage + Messages.getString("consistency.check.warn.invilid.unit") + System.getProperty("line.separator");
            } else {
                
                // The channel name is read through the resource manager and only a blank value
                // warns; a null name adds no warning, unlike the unit check below.
                mandatoryProperty =  manager.get(this, CFG_NAME + "." + CHANNEL_NODE_NAME + i + "." + "CH_NAME");
                if(mandatoryProperty != null && "".equals(mandatoryProperty.toString().trim())) {
                    warningMessage = warningMessage + Messages.getString("consistency.check.warn.invilid.name") + System.getProperty("line.separator");
                }
                
                mandatoryProperty = child.getProperty("CH_UNIT");
                if(mandatoryProperty == null || "".equals(mandatoryProperty.toString().trim())) {
                    // Unlike the name warning, the unit warning adds the channel number.
                    warningMessage = warningMessage + Messages.getString("consistency.check.warn.invilid.unit") + " " + i + System.getProperty("line.separator");
                }
            }
        }
        
        // return consistency check status result
        if(errorMessage.equals("") && warningMessage.equals("")) {
            return Status.OK_STATUS;
        }
        // return a warning as well as an error
        return new Status("dummy", errorMessage, warningMessage, this);
    }

    /**
     * For each channel from 1 to the count, the datatype is read from the 0-based key
     * "$DP<i-1>_DATATYPE" while the limits come from the 1-based "CHANNEL<i>" node. For example,
     * channel 2 reads CP-LOG.$DP1_DATATYPE and CP-LOG.CHANNEL2.VALUE_MIN. Each pair with min
     * greater than max adds its message followed by the channel number; equal values pass.
     */
    private String getMinMaxErrors() {
        String result = "";
        int value =  ((Byte)getProperty(CFG_NAME + "." + CHANNEL_NODE_NAME)).byteValue();
        for( int i = 1; i <= value; i ++ ) {
            Object datatypeProp = getValue(CFG_NAME + "." + "$DP" + (i - 1) + "_DATATYPE",
                                           this);
            Object valueMinProp = getValue(CFG_NAME + "." + CHANNEL_NODE_NAME + i + "."
                                           + "VALUE_MIN", this);
            Object valueMaxProp = getValue(CFG_NAME + "." + CHANNEL_NODE_NAME + i + "."
                                           + "VALUE_MAX", this);
            Object displayMinProp = getValue(CFG_NAME + "." + CHANNEL_NODE_NAME + i + "."
                                             + "DISPLAY_MIN", this);
            Object displayMaxProp = getValue(CFG_NAME + "." + CHANNEL_NODE_NAME + i + "."
                                             + "DISPLAY_MAX", this);
            Object yMinProp = getValue(CFG_NAME + "." + CHANNEL_NODE_NAME + i + "."
                                       + "MIN_YAXIS_VAL", this);
            Object yMaxProp = getValue(CFG_NAME + "." + CHANNEL_NODE_NAME + i + "."
                                       + "MAX_YAXIS_VAL", this);
            // A missing datatype value is treated as 9, which selects the floating-point
            // comparison.
            byte datatype = datatypeProp != null ? ((Byte) datatypeProp).byteValue() : (byte) 9;
            // datatypes 9 and 12 are compared as floating point values
            if (datatype == 9 || datatype == 12) {
                double valueMin = ((Number)valueMinProp).doubleValue();
                double valueMax = ((Number)valueMaxProp).doubleValue();
                if(valueMin > valueMax) {
                    result += Messages.getString("cons.check.error.value.min.max") + i + System.getProperty("line.separator");
                }
                double displayMin = ((Number)displayMinProp).doubleValue();
                double displayMax = ((Number)displayMaxProp).doubleValue();
                if(displayMin > displayMax) {
                    result += Messages.getString("cons.check.error.display.min.max") + i + System.getProperty("line.separator");
                }
                double yMin = ((Number)yMinProp).doubleValue();
                double yMax = ((Number)yMaxProp).doubleValue();
                if(yMin > yMax) {
                    result += Messages.getString("cons.check.error.yaxis.min.max") + i + System.getProperty("line.separator");
                }
            } else {
                // Other datatypes are compared as long, so fractions are cut off first: limits of
                // 2.7 and 2.2 both become 2 and raise no error.
                long valueMin = ((Number)valueMinProp).longValue();
                long valueMax = ((Number)valueMaxProp).longValue();
                if(valueMin > valueMax) {
                    result += Messages.getString("cons.check.error.value.min.max") + i + System.getProperty("line.separator");
                }
                long displayMin = ((Number)displayMinProp).longValue();
                long displayMax = ((Number)displayMaxProp).longValue();
                if(displayMin > displayMax) {
                    result += Messages.getString("cons.check.error.display.min.max") + i + System.getProperty("line.separator");
                }
                long yMin = ((Number)yMinProp).longValue();
                long yMax = ((Number)yMaxProp).longValue();
                if(yMin > yMax) {
                    result += Messages.getString("cons.check.error.yaxis.min.max") + i + System.getProperty("line.separator");
                }
            }
        }
        return result;
    }

    /**
     * Returns the descriptor's current value for the resource, or the descriptor's default when
     * the current value is null, and null when no descriptor is registered under the key. isValid
     * also calls it with the CP-FILE application as the resource.
     */
    public Object getValue(String key, IObject resource) {
        PropertyDescriptor pd = (PropertyDescriptor)MetaDataManager.get(key);
        if (pd != null) {
            Object value = pd.getCurrentValue(resource);
            if(value == null) {
                return pd.getDefaultValue(resource);
            }
            return value;
        }
        return null;
    }

    /**
     * Returns true at the first character that is one of " * / : < > ? \ |; null and empty strings
     * return false.
     */
    private boolean hasWrongUserSymbols(String toCheck) {
        if (toCheck != null) {
            for (int i = 0; i < toCheck.length(); i ++) {
                char next = toCheck.charAt(i);
                if (next == '"' || next == '*' || next == '/' || next == ':' || next == '<' || next == '>' || next == '?' || next == '\\' || next == '|') {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasCustomEditor() {
        return false;
    }

    /**
     * Deletes the CP resource first, then clears the configuration through a
     * ConfigurationUpdateOperation that DoManager executes between startBackwardBatch and
     * stopBackwardBatch.
     */
    public void resetConfiguration() {
        // delete resource (filled icon)
        CPResourceManager.delete(this);
        // delete other cfg trees and restore defaults
        Runnable op = new Runnable() {
            public void run() {
                configuration.clearAll();
            }
        };
        DoManager.getInstance().startBackwardBatch();
        DoManager.getInstance().execute(new ConfigurationUpdateOperation(this, op, true));
        DoManager.getInstance().stopBackwardBatch();
    }

    @Override
    public void iObjectStateChanged(final MetaDataEvent evt) {
        // Reacts only to descriptor-sourced events whose updated object is this instance.
        if (evt.getUpdated() == this && evt.getSourceType() == MetaDataEvent.Source.PD) {
            PropertyDescriptor src = (PropertyDescriptor)evt.getSource();
            if (src == null) {
                return;
            }
            //    fire event to repaint CF during each usable (being displayed onscreen) property change
            if (guiMutators.contains(src)) {
                // Edits to a listed descriptor fire CF_REPAINT_REQUEST, and the list is then
                // refilled from the group.
                IObjectEvent repaintEvent = new IObjectEvent(this, IObjectEvent.Type.CF_REPAINT_REQUEST, null, null);
                this.fireIObjectEvent(repaintEvent);
                PropertyDescriptorGroup group = (PropertyDescriptorGroup)MetaDataManager.get(GENERIC_ID);
                fillGuiMutators(group, guiMutators);
            }
            //    handle changing TIME_WINDOW_SIZE
            if (src.getId().equals(CFG_NAME + "." + "$TIME_WINDOW_DAYS")) {
                byte number = ((Byte)src.getCurrentValue(this)).byteValue();
                PropertyDescriptor helper = (PropertyDescriptor)MetaDataManager.get(CFG_NAME + "." + "TIME_WINDOW_SIZE" + ".HELPER");
                
                if (number == 0) {
                    // request properties refresh from panel
                    setIppProperty(CFG_NAME + "." + "TIME_WINDOW_SIZE", true);
                } else {
                    // request no refresh from panel
                    setIppProperty(CFG_NAME + "." + "TIME_WINDOW_SIZE", null);
                }
                if (number == 15) {
                    helper.setValue(this, Boolean.FALSE);
                } else {
                    helper.setValue(this, Boolean.TRUE);
                }
            }
        }
    }

    @Override
    public List<String> getAdditionalConfigurations() {
        return Arrays.asList(ADD_CFGS);
    }

    @Override
    public IObject load(IPanel panel, ZipFile file, int id, Properties ippProps) throws IOException {
        // Loads through the base class first; the sync below runs only when the save context is a
        // panel download.
        IObject loaded = super.load(panel, file, id, ippProps);
        if (CPResourceManager.getSaveContext() == CPResourceManager.SaveContext.PANEL_DOWNLOAD) {
            //	this code is used to sync IPP-side of web changes
            //	after panel download. Changes done on web are not
            //	picked up by an IPP application on download
            DoManager.getInstance().stopAddToHistoryState();
            try {
                PropertyDescriptor numbered = (PropertyDescriptor)MetaDataManager.get(CFG_NAME + "." + CHANNEL_NODE_NAME);
                int channels = numbered.getNumberedNodesCount(loaded);
                for (int i = 0; i < channels; i++) {
                    // Channels are indexed from 0 here, and each one gets every WEB_CHANGED_PROPS
                    // key synced against its sub-descriptors.
                    List<PropertyDescriptor> subProps = numbered.getSubProperties(i);
                    for (String prop : WEB_CHANGED_PROPS) {
                        synchProperty(loaded, prop, i, subProps);
                    }
                }
            } finally {
                DoManager.getInstance().startAddToHistoryState();
            }
        }
        return loaded;
    }
    
    /**
     * For index 0 and key DEC_PLACES, this compares the base node's "$DP0_DEC_PLACES" with the
     * CHANNEL1 node's DEC_PLACES. If both are null nothing changes. If only the $DP value is null,
     * the channel value is cleared. Otherwise the $DP value is converted from its string form by
     * getValidValue and written through the descriptor. It returns early when no descriptor or
     * channel node matches.
     */
    private void synchProperty(IObject obj, String key, int index, List<PropertyDescriptor> props) {
        PropertyDescriptor pd = getPd(key, props);
        if (pd == null) {
            return;
        }
        ConfigNode base = obj.getNode();
        ConfigNode channelNode = base.getChild(CHANNEL_NODE_NAME + (index + 1));
        if (channelNode == null) {
            return;
        }
        String dpX = "$DP" + index + '_' + key;
        Object pdVal = base.getProperty(dpX);
        Object nodeVal = channelNode.getProperty(key);
        if (pdVal == null && nodeVal == null) {
            return;
        }
        if (pdVal == null) {
            channelNode.setProperty(key, null);
        } else {
            pdVal = pd.getValidValue(obj, pdVal.toString());
            pd.setValue(obj, pdVal);
        }
    }

    /**
     * Returns the first descriptor whose id ends with the key, or null, so when several ids share
     * that suffix the list order decides which one is used.
     */
    private PropertyDescriptor getPd(String key, List<PropertyDescriptor> props) {
        PropertyDescriptor res = null;
        for (PropertyDescriptor pd : props) {
            if (pd.getId().endsWith(key)) {
                res = pd;
                break;
            }
        }
        return res;
    }

    @Override
    public void setParent(IGenericContainer parent) {
        super.setParent(parent);
        if (parent != null) {
            Object prop = configuration.getProperty("TIME_WINDOW_SIZE");
            if (prop == null) {
                IPanel panel = ObjectUtil.getParentPanel(parent);
                if (panel != null) {
                    IPanel.Types panelType = panel.getPanelType();
                    PropertyDescriptor pd = (PropertyDescriptor)MetaDataManager.get(CFG_NAME + ".TIME_WINDOW_SIZE");
                    DoManager.getInstance().stopAddToHistoryState();
                    pd.setValue(this, panelType == IPanel.Types.P12 ? 888 : 504);
                    DoManager.getInstance().startAddToHistoryState();
                }
            }
        }
    }
}
