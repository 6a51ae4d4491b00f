/*
 * SceneApplication is the scenes-and-sequences application object: it loads its metadata once per
 * class load, keeps a fixed configuration tree under its node, and opens the shared SceneEditor
 * when its component is created. At construction it hides all 64 data points and adds any missing
 * DATA_POINTS, CP-AUTOMATION, COMMANDS, SEQUENCES and DP_COMMANDS nodes, then registers for
 * metadata events. Each load path, whether from a project, a template or the clipboard, hides the
 * data points again and shows only those matching a programmed sequence. It then moves an
 * application-level START_MODE_BIT into each sequence. A removed group address is also removed
 * from its data points unless a redo is running.
 */
package com.zennotec.ipp.impl.editors.app.scene;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.impl.core.dialogs.IppPrintDetailsDialog;
import com.zennotec.ipp.objects.applications.ApplicationWrapper;
import com.zennotec.ipp.objects.applications.BasicApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.eclipse.swt.widgets.Composite;

public class SceneApplication extends BasicApplication implements MetaDataListener {
    
    Vector<Scene> scenes = new Vector<Scene>();
    /**
     * Static and never changed here, so every instance stores the same "scenes numbering" value.
     */
    private static int sceneNumber = 0;
    
    static {
        // Runs once when the class is initialized and loads the XML metadata plus the properties
        // file for the current localization language, e.g.
        // "ScenesAndSequences_<language>.properties".
        MetaDataManager.load("ScenesAndSequences", SceneApplication.class.getResourceAsStream("ScenesAndSequences.xml"), 
                SceneApplication.class.getResourceAsStream("ScenesAndSequences_"+MetaDataManager.getLocalizationLanguage()+".properties"));
    }
    
    public SceneApplication(IGenericContainer parent) throws IPPObjectOperationException {
        // initConfiguration must run before the listener is registered, so the node skeleton
        // exists before any group-address event is handled.
        super(parent, false);
        initConfiguration();
        MetaDataManager.addMetaDataListener(this);        
    }
    
    public SceneApplication() throws IPPObjectOperationException {
        this(null);
    }
    
    @Override
    protected PropertyDescriptor getNamePD() {
        // Looks up the name descriptor under the "<cfgName>.TITLE" key.
        return (PropertyDescriptor)MetaDataManager.get(cfgName + "." + "TITLE");
    }

    @Override
    protected String getCfgName() {
        return "CP-SCN";
    }

    @Override
    protected String getAppSavePath() {
     return "singletons";
    }

    @Override
    protected String getGenericID() {
        return "ScenesAndSequences";
    }
    
    public String getGroup() {
        return "app.group.homeControl";
    }

    public boolean isCompact() {
        return false;
    }

    public Status isValid() {
        return Status.OK_STATUS;
    }    

    public void createComponent(Composite c) {
        // The composite argument is not used; the singleton editor loads this application's scenes
        // and opens on its own.
        SceneEditor se = SceneEditor.getInstance();
        se.loadScenes(this);
        se.open();
    }
    
    private static final String[] ADD_CFGS = 
    {
        "scenes"
    };    
    
    /**
     * Creates the default configuration nodes that are missing.
     */
    private void initConfiguration() {
        setIppProperty("scenes numbering", sceneNumber);
        // DP1 through DP64 start hidden; setVisibleDatapoints shows some of them again after a
        // load.
        for (int i = 1; i <= 64; i++) {
            setIppProperty("CP-SCN.DATA_POINTS.DP" + i + ".visible", "false");            
        }
        ConfigNode node = getNode();
        // The type is stored as a Byte on the node's "$DP0_DATATYPE" property.
        node.setProperty("$DP0_DATATYPE", new Byte((byte) 6));
        ConfigNode dataPoints = node.getChild("DATA_POINTS");
        // Each child is created only when missing, so a repeated call, for example from
        // resetConfiguration, keeps existing nodes and does not add duplicates.
        if (dataPoints == null) {
            dataPoints = new ConfigNode();
            dataPoints.setName("DATA_POINTS");
            node.addChild(dataPoints);
        }
        ConfigNode automation = node.getChild("CP-AUTOMATION");
        if (automation == null) {
            automation = new ConfigNode();
            automation.setName("CP-AUTOMATION");
            node.addChild(automation);
        }
        ConfigNode commands = automation.getChild("COMMANDS");
        if (commands == null) {
            commands = new ConfigNode();
            commands.setName("COMMANDS");
            automation.addChild(commands);
        }
        ConfigNode sequences = automation.getChild("SEQUENCES");
        if (sequences == null) {
            sequences = new ConfigNode();
            sequences.setName("SEQUENCES");
            automation.addChild(sequences);
        }
        ConfigNode dpCommands = commands.getChild("DP_COMMANDS");
        if (dpCommands == null) {
            dpCommands = new ConfigNode();
            dpCommands.setName("DP_COMMANDS");
            commands.addChild(dpCommands);
        }
    }
    
    public void resetConfiguration() {
        // Resources are deleted right away, outside the undoable operation that follows.
        CPResourceManager.delete(this);
        // Clearing the configuration and properties and rebuilding the skeleton run as one
        // operation, so the node is never left partly reset.
        Runnable op = new Runnable() {
            public void run() {
                configuration.clearAll();
                if (ippProps != null) ippProps.clear();
                initConfiguration();
            }
        };
        // The ConfigurationUpdateOperation is executed through DoManager between
        // startBackwardBatch and stopBackwardBatch.
        DoManager.getInstance().startBackwardBatch();
        DoManager.getInstance().execute(new ConfigurationUpdateOperation(SceneApplication.this, op, true));
        DoManager.getInstance().stopBackwardBatch();
    }

	@Override
	public boolean hasCustomEditor() {
		return true;
	}    
    
    public void iObjectStateChanged(MetaDataEvent evt) {
        // Reacts only to group-address removal events, and only when this application has a
        // parent.
        if ((evt.getType() == MetaDataEvent.Type.GA_REMOVED_EVENT)
                && (evt.getSourceType() == MetaDataEvent.Source.GROUP_ADDRESS)
                && (getParent() != null)) {
            
            // During a redo the event is ignored, so links are not removed a second time.
            if (DoManager.getInstance().isPerformingRedo()) {
                return;
            }
            
            GroupAddress gaForDelete = (GroupAddress)evt.getSource();
            // Each data point descriptor is searched, and every address equal to the removed one
            // is removed at its current index.
            for (DataPointDescriptor dpd : getPropertyDescriptors().getDps()) {
                for (GroupAddress ga : dpd.getAddresses(this)) {
                    if (ga.equals(gaForDelete)) {
                        dpd.remove(this, dpd.getAddresses(this).indexOf(ga));
                    }
                }
            }
        }
    }
    
    /**
     * Returns the scenes table for printing, or null when scenes are not requested.
     */
    public List<IPrintData> getPrintInfo(boolean printChildrenInfo, int infoToPrint) {
            // APPLICATIONS in infoToPrint requests the scenes.
            if ((infoToPrint & IppPrintDetailsDialog.APPLICATIONS) < 1) {
                return null;
            }
            // The table comes from the editor's printScenes for this application, wrapped in a
            // single-entry list.
            List<IPrintData> tables = new ArrayList<IPrintData>();
            tables.add(SceneEditor.getInstance().printScenes(this));
            return tables;
    }

    public List<String> getAdditionalConfigurations() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(ADD_CFGS);
    }    
    
    @Override
    public IObject load(IPanel l, ZipFile zipFile, int version, Properties ippProps) throws IllegalArgumentException, IOException {
        // Each load path runs the same two steps after the base load: refresh visibility, then
        // migrate the start mode.
        IObject obj = super.load(l, zipFile, version, ippProps);
        // check which sequences have been programmed
        setVisibleDatapoints(obj);
        return updateAfterLoad(obj);
    }
    
    @Override
    public IObject loadFromTemplate(File ctmFile) throws IllegalArgumentException {
        IObject obj = super.loadFromTemplate(ctmFile);
        setVisibleDatapoints(obj);
        return updateAfterLoad(obj);
    }

    @Override
    public IObject loadFromClipboard(File cobFile) {
        IObject obj = super.loadFromClipboard(cobFile);
        setVisibleDatapoints(obj);
        return updateAfterLoad(obj);
    }
    
    private void setVisibleDatapoints(IObject obj) {
        // All 64 data points are hidden first; if CP-AUTOMATION or SEQUENCES is missing they stay
        // hidden.
        for (int i = 1; i <= 64; i++) {
            obj.setIppProperty("CP-SCN.DATA_POINTS.DP" + i + ".visible", "false");            
        }
        ConfigNode automation = obj.getNode().getChild("CP-AUTOMATION");
        if (automation == null) {
            return;
        }
        ConfigNode sequences = automation.getChild("SEQUENCES");
        if (sequences == null) {
            return;
        }
        
        int count = sequences.getChildrenCount();
        for (int i = 0; i < count; i++) {
            ConfigNode current = sequences.getChildAt(i);
            // The number after the "SEQUENCE" prefix is 0-based while data points start at 1, so
            // "SEQUENCE0" shows DP1 and "SEQUENCE63" shows DP64. A name without a number after the
            // prefix throws NumberFormatException.
            int number = Integer.parseInt(current.getName().substring("SEQUENCE".length()));
            obj.setIppProperty("CP-SCN.DATA_POINTS.DP" + (number + 1) + ".visible", "true");
        }
    }
    
    private SceneApplication updateAfterLoad(IObject obj) {
        // A wrapper is unwrapped so the real SceneApplication is cast and returned.
        if (obj instanceof ApplicationWrapper) {
            obj = ((ApplicationWrapper) obj).getRealObject();
        }
        SceneApplication app = (SceneApplication) obj;
        ConfigNode node = app.getNode();

        // A START_MODE_BIT stored on the application node is expected to be a Byte.
        Object oldStartMode = node.getProperty("START_MODE_BIT");

        if (oldStartMode != null) {
            Byte value = (Byte)oldStartMode;
            ConfigNode seqNode = node.getChild("CP-AUTOMATION").getChild("SEQUENCES");
            if (seqNode != null) {
                for (int i = 0; i < seqNode.getChildrenCount(); i++) {
                  // Every child sequence is visited, whatever its number.
                  ConfigNode next = seqNode.getChildAt(i);
                  // Only sequences without their own "$START_MODE_BIT" get the application value,
                  // so existing per-sequence values are kept.
                  if (next != null && next.getProperty("$START_MODE_BIT") == null) {
                      next.setProperty("$START_MODE_BIT", value);
                  }
                }
            }

            // The application-level property is set to null after copying, so a later load finds
            // nothing to migrate.
            node.setProperty("START_MODE_BIT", null);
        }
        
        return app;
    }    
}
