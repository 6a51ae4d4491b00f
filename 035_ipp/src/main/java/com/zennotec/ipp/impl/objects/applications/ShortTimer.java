/*
 * Implements a short-timer application whose configuration tree holds data points, automation
 * commands and two sequences per timer, all kept in step with the TIMER property. The constructor
 * builds the default tree and registers the object as a listener on its own config node and on
 * metadata events. load and loadFromClipboard do the same registration for the restored copy and
 * seed oldTimerCount. When ConfigNodeChanged sees the timer count rise, it appends empty sequences
 * directly. When the count falls, it runs an undoable operation that prunes the sequences,
 * commands, steps and data points of the dropped timers. setParent, isPanelCompatible and
 * saveAsTemplate treat P9 panels as holding at most four timers.
 */
package com.zennotec.ipp.impl.objects.applications;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.ConfigNodeListener;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.applications.ApplicationWrapper;
import com.zennotec.ipp.objects.applications.BasicApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class ShortTimer extends BasicApplication implements ConfigNodeListener, MetaDataListener {

    private static final String GENERIC_ID = "ShortTimer";

    /**
     * Filled once in the static block from this application's metadata root. iObjectStateChanged
     * compares event sources against this list with equals to decide whether to request a repaint.
     */
    private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();
    
    static
    {
        // Registers the descriptors under GENERIC_ID, with labels from the properties file for the
        // current localization language. This must run before the MetaDataManager.get call below,
        // which reads the group just loaded.
        MetaDataManager.load(GENERIC_ID, ShortTimer.class
            .getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/ShortTimer_properties.xml"), ShortTimer.class
            .getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/ShortTimer_"//$NON-NLS-1$
                + MetaDataManager.getLocalizationLanguage() + ".properties"));
        
        PropertyDescriptorGroup root = (PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID);
        
        fillGuiMutators(root, guiMutators);

    }

    /**
     * Handed out by getAdditionalConfigurations wrapped as a fixed-size list.
     */
    private static final String[] ADD_CFGS = new String[] { "stimer" };


    /**
     * Fallback timer count used when TIMER is unset. setParent lowers it to 4 on P9 panels and
     * sets it back to 5 on any other panel.
     */
    private byte maxTimers = 5;

    /**
     * Last timer count seen by ConfigNodeChanged. It lets that method tell a TIMER change from any
     * other node change and know how many timers existed before.
     */
    int oldTimerCount;

    public ShortTimer() throws IPPObjectOperationException {
        this(null, false);
    }

    public ShortTimer(IGenericContainer parent, boolean libraryTemplate) throws IPPObjectOperationException {
        super(parent, libraryTemplate);
        // Listening on its own node makes every configuration change reach ConfigNodeChanged,
        // which then checks the timer count.
        getNode().addConfigNodeListener(this);
        MetaDataManager.addWeakMetaDataListener(this);
        // Builds the default tree on the fresh node. oldTimerCount is still 0 here until load,
        // loadFromClipboard or a TIMER change sets it.
        initConfiguration();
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
        return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
    }

    @Override
    protected String getCfgName() {
        return "CP-SRTTMR";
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
        return Status.OK_STATUS;
    }

    @Override
    public IObject load(IPanel panel, ZipFile source, int id, Properties ippProps) throws IllegalArgumentException,
        IOException {
        IApplication app = (IApplication) super.load(panel, source, id, ippProps);

        // Wrapped applications are returned as they are, with no listener registration, no
        // oldTimerCount seeding and no resource extraction.
        if (app instanceof ApplicationWrapper) {
            return app;
        }

        ShortTimer res = (ShortTimer) app;

        if (res != null) {
            // The loaded copy is a separate object, so it must be registered as listener on its
            // own configuration, or timer changes on it would never be handled.
            res.configuration.addConfigNodeListener(res);
            // Seeds oldTimerCount from the stored TIMER byte, or from this instance's maxTimers
            // when the file has none. The first later change is then measured against the loaded
            // count.
            if (res.configuration.getProperty("TIMER") != null) { //$NON-NLS-1$
                res.oldTimerCount = ((Byte) res.configuration.getProperty("TIMER")).byteValue(); //$NON-NLS-1$
            } else {
                res.oldTimerCount = this.maxTimers;
            }

        }

        // Resources referenced by the descriptor tree are extracted from the archive and
        // registered for the loaded object and panel.
        PropertyDescriptorGroup root = getPropertyDescriptors();

        if (root != null) {
            extractAndRegisterResources(res, null, root, panel);
        }

        return res;

    }

    @Override
    public IObject loadFromClipboard(File source) {

        // Follows load for a clipboard file, but does not extract or register any resources.
        IApplication app = (IApplication) super.loadFromClipboard(source);

        if (app instanceof ApplicationWrapper) {
            return app;
        }

        ShortTimer res = (ShortTimer) app;

        if (res != null) {
            res.configuration.addConfigNodeListener(res);
            if (res.configuration.getProperty("TIMER") != null) { //$NON-NLS-1$
                res.oldTimerCount = ((Byte) res.configuration.getProperty("TIMER")).byteValue(); //$NON-NLS-1$
            } else {
                res.oldTimerCount = this.maxTimers;
            }

        }
        return res;
    }

    public boolean hasCustomEditor() {
        return false;
    }

    /**
     * Undoable operation that removes the automation data belonging to timers
     * dropped when the timer count is reduced.
     */
    private class StoreShortTimerScenesOperation extends AbstractOperation implements IDoManagerOperation {

        /**
         * Snapshots filled in execute. The old pair restores the state before pruning on undo, and
         * the new pair replays the pruned result on redo.
         */
        ConfigNode oldCPAutomationNode = new ConfigNode();
        ConfigNode newCPAutomationNode = new ConfigNode();

        ConfigNode oldDataPointsNode = new ConfigNode();
        ConfigNode newDataPointsNode = new ConfigNode();

        /**
         * Timer count after the change. Sequences below newTimer * 2 are kept.
         */
        private int newTimer;

        /**
         * Timer count before the change. Sequences from newTimer * 2 up to otc * 2 - 1 are
         * dropped.
         */
        private int otc;

        public StoreShortTimerScenesOperation(String label, int newTimer, int otc) {
            super(label);
            // Joining the DoManager default context places this operation in that context's undo
            // history.
            addContext(DoManager.getDefaultContext());
            this.newTimer = newTimer;
            this.otc = otc;

        }

        private void unassignGAs() {
            // release the group address of every data point from this application
            ConfigNode dataPoints = getNode().getChild("DATA_POINTS"); //$NON-NLS-1$
            for (int i = 0; i < dataPoints.getChildrenCount(); i++) {
                // Each data point is expected to carry a GroupAddress under $ADDR0.
                GroupAddress ga = (GroupAddress) dataPoints.getChildAt(i).getProperty("$ADDR0"); //$NON-NLS-1$
                ga.unassignFrom(ShortTimer.this);
            }
        }

        private void assignGAs() {
            // assign the group address of every data point to this application
            // and signal a refresh
            ConfigNode dataPoints = getNode().getChild("DATA_POINTS"); //$NON-NLS-1$
            GroupAddress tmpga = null;
            for (int i = 0; i < dataPoints.getChildrenCount(); i++) {
                GroupAddress ga = (GroupAddress) dataPoints.getChildAt(i).getProperty("$ADDR0"); //$NON-NLS-1$
                // The first address serves only as the source of the refresh event. With no data
                // points, the event is built with a null source.
                if (tmpga == null) {
                    tmpga = ga;
                }
                ga.assignTo(ShortTimer.this, ObjectUtil.getParentPanel(ShortTimer.this));
            }
            MetaDataEvent evt = new MetaDataEvent(tmpga, MetaDataEvent.Type.GA_REFRESHED_EVENT);
            // The update is opened with the refresh event and closed at once, with no property
            // change in between.
            MetaDataManager.startPropertyUpdate(evt);
            MetaDataManager.endPropertyUpdate();
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

            // Addresses are released before pruning, so data points removed below leave no
            // assignment behind. assignGAs at the end reassigns only the survivors.
            unassignGAs();

            // keep copies of the automation and data point sections for undo
            ConfigNode nd = getNode().getChild("CP-AUTOMATION"); //$NON-NLS-1$
            Util.copyConfigNode(nd, oldCPAutomationNode);

            nd = getNode().getChild("DATA_POINTS"); //$NON-NLS-1$
            Util.copyConfigNode(nd, oldDataPointsNode);

            if (getNode().getChild("CP-AUTOMATION") != null) { //$NON-NLS-1$
                // run through the automation nodes and remove ones referring to
                // the timers that don't exist any more
                ConfigNode sequences = getNode().getChild("CP-AUTOMATION").getChild("SEQUENCES"); //$NON-NLS-1$ //$NON-NLS-2$
                ConfigNode dpCommands = getNode().getChild("CP-AUTOMATION").getChild("COMMANDS") //$NON-NLS-1$ //$NON-NLS-2$
                    .getChild("DP_COMMANDS"); //$NON-NLS-1$
                ConfigNode dataPoints = getNode().getChild("DATA_POINTS"); //$NON-NLS-1$

                // Stays -1 when no removed sequence runs a data point command, which skips all
                // command and data point removal.
                int lastRemovedCommand = -1;

                // find the first data point command used by a removed sequence
                search:
                for (int i = newTimer * 2; i < otc * 2; i++) {
                    int stepNo = 0;
                    // Steps are numbered from $STEP0 without gaps, so the first missing number
                    // ends the sequence.
                    while (sequences.getChild("SEQUENCE" + i).getProperty("$STEP" + stepNo) != null) { //$NON-NLS-1$ //$NON-NLS-2$
                        if (((String) sequences.getChild("SEQUENCE" + i).getProperty("$STEP" + stepNo)) //$NON-NLS-1$ //$NON-NLS-2$
                            .startsWith("DP_COMMAND")) { //$NON-NLS-1$
                            lastRemovedCommand = Integer.parseInt(((String) sequences.getChild("SEQUENCE" + i) //$NON-NLS-1$
                                .getProperty("$STEP" + stepNo)).substring("DP_COMMAND.COMMAND".length())); //$NON-NLS-1$ //$NON-NLS-2$
                            break search;
                        }
                        stepNo++;
                    }
                }

                if (lastRemovedCommand != -1) {
                    // Every command index from the highest down to lastRemovedCommand is treated
                    // as belonging to a removed timer. Each one is looked up by its name COMMANDn.
                    for (int cmdIdx = dpCommands.getChildrenCount() - 1; cmdIdx >= lastRemovedCommand; cmdIdx--) {
                        // commands sharing a description with a kept command stay
                        boolean shared = false;
                        // Kept means positioned below lastRemovedCommand. For example, with
                        // lastRemovedCommand 4, COMMAND6 survives if its $DESCRIPTION equals that
                        // of any of COMMAND0 to COMMAND3.
                        for (int cmp = 0; cmp < lastRemovedCommand; cmp++) {
                            if (dpCommands.getChild("COMMAND" + cmdIdx).getProperty("$DESCRIPTION").equals( //$NON-NLS-1$ //$NON-NLS-2$
                                dpCommands.getChild("COMMAND" + cmp).getProperty("$DESCRIPTION"))) { //$NON-NLS-1$ //$NON-NLS-2$
                                shared = true;
                                break;
                            }
                        }
                        if (shared) {
                            continue;
                        }
                        // Searches from the end for the last data point whose number after "DP" is
                        // 1000 or more. For example, with DP3, DP1000, DP1001 it stops at DP1001;
                        // with none that high, dpIdx ends at -1.
                        int dpIdx = dataPoints.getChildrenCount() - 1;
                        while (dpIdx >= 0
                            && Integer.parseInt(dataPoints.getChildAt(dpIdx).getName().substring("DP".length())) < 1000) { //$NON-NLS-1$
                            dpIdx--;
                        }
                        // That data point is removed only if this command has a property named
                        // after it, such as $DP1001. The command itself is removed in either case.
                        if (dpIdx >= 0 && dpCommands.getChild("COMMAND" + cmdIdx).getProperty( //$NON-NLS-1$
                            "$" + dataPoints.getChildAt(dpIdx).getName()) != null) { //$NON-NLS-1$
                            dataPoints.remove(dpIdx);
                        }
                        dpCommands.remove(dpCommands.getChild("COMMAND" + cmdIdx)); //$NON-NLS-1$
                    }
                }

                // Rebuilds the steps of each kept sequence, dropping calls into removed sequences
                // and renumbering the rest without gaps so the $STEPn scan still reaches all of
                // them.
                for (int seqIdx = 0; seqIdx < newTimer * 2; seqIdx++) {
                    ConfigNode current = sequences.getChildAt(seqIdx);
                    int stepNo = 0;
                    int newStepNo = 0;
                    while (current.getProperty("$STEP" + stepNo) != null) { //$NON-NLS-1$
                        String step = current.getProperty("$STEP" + stepNo).toString(); //$NON-NLS-1$
                        Long delay = (Long) current.getProperty("$DELAY" + stepNo); //$NON-NLS-1$
                        // Each old step and delay is removed before the same or a lower number is
                        // written. No stale entry is left past the new end.
                        current.remove("$STEP" + stepNo); //$NON-NLS-1$
                        current.remove("$DELAY" + stepNo); //$NON-NLS-1$

                        if (step.startsWith("SEQUENCE.SEQUENCE")) { //$NON-NLS-1$
                            int sceneNumber = Integer.parseInt(step.substring("SEQUENCE.SEQUENCE".length())); //$NON-NLS-1$
                            // For example, with newTimer=3 a step "SEQUENCE.SEQUENCE7" is dropped
                            // because 7 >= 6, and a later step 2 is then written as step 1.
                            if (sceneNumber >= newTimer * 2) {
                                stepNo++;
                                continue;
                            }
                        }

                        // keep the step, renumbered
                        current.setProperty("$STEP" + newStepNo, step); //$NON-NLS-1$
                        current.setProperty("$DELAY" + newStepNo, delay); //$NON-NLS-1$
                        newStepNo++;
                        stepNo++;
                    }
                }

                // Renames the remaining commands COMMAND0, COMMAND1 and so on by position, closing
                // the gaps left by removal.
                int cmdNum = 0;

                for (int cmdPos = 0; cmdPos < dpCommands.getChildrenCount(); cmdPos++) {
                    dpCommands.getChildAt(cmdPos).setName("COMMAND" + cmdNum); //$NON-NLS-1$
                    cmdNum++;
                }

                // drop the sequences of the removed timers
                for (int removeIdx = newTimer * 2; removeIdx < otc * 2; removeIdx++) {
                    getNode().getChild("CP-AUTOMATION").getChild("SEQUENCES").remove( //$NON-NLS-1$ //$NON-NLS-2$
                        getNode().getChild("CP-AUTOMATION").getChild("SEQUENCES").getChild("SEQUENCE" + removeIdx)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }

            // Snapshots the pruned state for redo before the addresses are reassigned.
            nd = getNode().getChild("CP-AUTOMATION"); //$NON-NLS-1$
            Util.copyConfigNode(nd, newCPAutomationNode);

            nd = getNode().getChild("DATA_POINTS"); //$NON-NLS-1$
            Util.copyConfigNode(nd, newDataPointsNode);

            assignGAs();

            return Status.OK_STATUS;
        }

        /**
         * Replaces both sections with the snapshots taken at the end of execute, releasing and
         * reassigning addresses around the swap as execute does.
         */
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            unassignGAs();
            ConfigNode nd = getNode().getChild("CP-AUTOMATION"); //$NON-NLS-1$
            nd.clearAll();
            Util.copyConfigNode(newCPAutomationNode, nd);

            nd = getNode().getChild("DATA_POINTS"); //$NON-NLS-1$
            nd.clearAll();
            Util.copyConfigNode(newDataPointsNode, nd);

            assignGAs();
            return Status.OK_STATUS;
        }

        /**
         * Restores the snapshots taken before pruning. Runtime failures are logged and rethrown as
         * ExecutionException, so the operation framework sees that the undo failed.
         */
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                unassignGAs();
                ConfigNode nd = getNode().getChild("CP-AUTOMATION"); //$NON-NLS-1$
                nd.clearAll();
                Util.copyConfigNode(oldCPAutomationNode, nd);
                nd = getNode().getChild("DATA_POINTS"); //$NON-NLS-1$
                nd.clearAll();
                Util.copyConfigNode(oldDataPointsNode, nd);

                assignGAs();
            } catch (RuntimeException ree) {
                Util.log(IStatus.ERROR, "Failed to undo short scenes op", ree); //$NON-NLS-1$
                throw new ExecutionException("Failed to undo short scenes op", ree); //$NON-NLS-1$
            }
            return Status.OK_STATUS;
        }

        /**
         * Both methods return null: this operation reports no changed or removed objects.
         */
        public IObject getChangedIObject() {
            return null;
        }

        public List<IObject> getRemovedIObjects() {
            return null;
        }

    }

    /**
     * Called for any change on the listened node. It acts only when the TIMER value differs from
     * oldTimerCount, with an unset TIMER counting as maxTimers.
     */
    public void ConfigNodeChanged(ConfigNode node) {
        Byte newTimer = (Byte) getProperty("TIMER"); //$NON-NLS-1$

        if (newTimer == null) {
            newTimer = this.maxTimers;

        }

        if (newTimer.byteValue() != oldTimerCount) {

            int otc = oldTimerCount;
            // The new count is recorded before any pruning, so it is kept even when there is no
            // automation section and the method returns early.
            oldTimerCount = newTimer.byteValue();

            if (getNode().getChild("CP-AUTOMATION") == null) { //$NON-NLS-1$
                return;
            }

            if (newTimer.byteValue() > otc) {
                // timer count increased: add sequences for the new timers
                ConfigNode sequences = getNode().getChild("CP-AUTOMATION").getChild("SEQUENCES"); //$NON-NLS-1$ //$NON-NLS-2$
                // Adds two sequences per new timer. For example, going from 3 to 5 timers adds
                // SEQUENCE6 to SEQUENCE9.
                for (int i = otc * 2; i < newTimer.byteValue() * 2; i++) {
                    ConfigNode seq = new ConfigNode();
                    seq.setName("SEQUENCE" + i); //$NON-NLS-1$
                    sequences.addChild(seq);
                }
            } else {
                // we are reducing the # timers - we need to find actions
                // attached to removed timers and remove them

                DoManager.getInstance().execute(
                    new StoreShortTimerScenesOperation(Messages.getString("PropertyDescriptorImpl.setValueOp"), //$NON-NLS-1$
                        newTimer, otc));

            }
        }
    }

    public void resetConfiguration() {
        // Resources are deleted at once. Clearing and rebuilding the tree runs inside a DoManager
        // operation placed between startBackwardBatch and stopBackwardBatch, which must stay
        // paired.
        CPResourceManager.delete(this);

        Runnable op = new Runnable() {
            public void run() {
                ShortTimer.this.configuration.clearAll();
                initConfiguration();
            }
        };

        DoManager.getInstance().startBackwardBatch();
        DoManager.getInstance().execute(new ConfigurationUpdateOperation(this, op, true));
        DoManager.getInstance().stopBackwardBatch();

    }

    /**
     * Creates each section only when it is missing, but appends the sequence and timer child nodes
     * on every call.
     */
    private void initConfiguration() {

        ConfigNode node = getNode();

        ConfigNode dataPoints = node.getChild("DATA_POINTS"); //$NON-NLS-1$
        if (dataPoints == null) {
            dataPoints = new ConfigNode();
            dataPoints.setName("DATA_POINTS"); //$NON-NLS-1$
            node.addChild(dataPoints);
        }
        ConfigNode automation = node.getChild("CP-AUTOMATION"); //$NON-NLS-1$
        if (automation == null) {
            automation = new ConfigNode();
            automation.setName("CP-AUTOMATION"); //$NON-NLS-1$
            node.addChild(automation);
        }

        ConfigNode commands = automation.getChild("COMMANDS"); //$NON-NLS-1$
        if (commands == null) {
            commands = new ConfigNode();
            commands.setName("COMMANDS"); //$NON-NLS-1$
            automation.addChild(commands);
        }

        ConfigNode sequences = automation.getChild("SEQUENCES"); //$NON-NLS-1$
        if (sequences == null) {
            sequences = new ConfigNode();
            sequences.setName("SEQUENCES"); //$NON-NLS-1$
            automation.addChild(sequences);
        }

        // Ten sequences give two per timer for the five timers created below.
        for (int i = 0; i < 10; i++) {
            ConfigNode seq = new ConfigNode();
            seq.setName("SEQUENCE" + i); //$NON-NLS-1$
            sequences.addChild(seq);
        }

        ConfigNode dpCommands = commands.getChild("DP_COMMANDS"); //$NON-NLS-1$
        if (dpCommands == null) {
            dpCommands = new ConfigNode();
            dpCommands.setName("DP_COMMANDS"); //$NON-NLS-1$
            commands.addChild(dpCommands);
        }

        // Timer nodes are numbered from 1, unlike sequences. setParent removes TIMER5 again on P9
        // panels.
        for (int i = 1; i <= 5; i++) {
            ConfigNode timernode = new ConfigNode();
            timernode.setName("TIMER" + i); //$NON-NLS-1$
            node.addChild(timernode);
        }
    }
    
    @Override
    public void iObjectStateChanged(MetaDataEvent evt)
    {

        // Narrows the shared metadata stream to property-descriptor changes on this object before
        // checking for a repaint.
        if (evt.getUpdated() != this)
        {
            return;
        }
        
        if (evt.getSourceType() != MetaDataEvent.Source.PD)
        {
            return;
        }
        PropertyDescriptor src = (PropertyDescriptor) evt.getSource();

        if (src == null)
        {
            return;
        }

        // request a repaint when a property affecting the display changed
        if (guiMutators.contains(src))
        {
            IObjectEvent repaintEvent = new IObjectEvent(this, IObjectEvent.Type.CF_REPAINT_REQUEST, null, null);
            fireIObjectEvent(repaintEvent);
        }
    }
    
    @Override
    public List<String> getAdditionalConfigurations()
    {
        return Arrays.asList(ADD_CFGS);
    }
    
    @Override
    public void setParent(IGenericContainer parent)
    {
        // After reparenting, the current timer count is written back through setProperty and
        // maxTimers is matched to the panel type. Without a parent panel, nothing else happens.
        super.setParent(parent);
        try
        {
            IPanel panel = ObjectUtil.getParentPanel(this);
            if (panel == null)
            {
                return;
            }
            
            // Reads the count through its descriptor and writes the same value back under the
            // qualified key.
            PropertyDescriptor timer = (PropertyDescriptor) MetaDataManager.get("CP-SRTTMR.TIMER");
            byte count = ((Byte) timer.getCurrentValue(this)).byteValue();

            setProperty("CP-SRTTMR.TIMER", Byte.valueOf(count));

            if (panel.getPanelType() == IPanel.Types.P9)
            {
                // P9 panels hold at most four timers, so maxTimers drops to 4 and the TIMER5 node
                // is removed if present.
                maxTimers = 4;
                ConfigNode tmr = getNode().getChild("TIMER5");
                if (tmr != null)
                {
                    getNode().remove(tmr);
                }
            }
            else
            {
                maxTimers = 5;
            }
        }
        catch (Exception ree)
        {
            // Any exception while reading or writing the count is only logged, so the parent
            // change done above still stands.
            Util.log(IStatus.ERROR, "Failed to set value: ", ree);
        }        
    }
    
    /**
     * Rejects only five timers on a P9 panel. For example, four timers on P9, or five on any other
     * panel type, are compatible.
     */
    public boolean isPanelCompatible(IPanel panel)
    {
        PropertyDescriptor timer = (PropertyDescriptor) MetaDataManager.get("CP-SRTTMR.TIMER");
        byte count = ((Byte) timer.getCurrentValue(this)).byteValue();
        if (count == 5 && panel.getPanelType() == IPanel.Types.P9)
        {
            return false;
        }
        return true;
    }

    @Override
    public void saveAsTemplate(File file, boolean editTemplate) {
        // psize records the panel size in the template: 4 for P9 and 5 for any other panel.
        IPanel panel = ObjectUtil.getParentPanel(this);
        byte size;
        if (panel != null) {
            if (panel.getPanelType() == IPanel.Types.P9) {
                size = 4;
            } else {
                size = 5;
            }

        } else {
            // Without a parent panel, the existing psize is written back unchanged, so it must
            // already hold a Byte.
            size = ((Byte) getProperty("psize")).byteValue();

        }

        setProperty("psize", new Byte(size)); //$NON-NLS-1$

        super.saveAsTemplate(file, editTemplate);
    }

}
