/*
 * Records the state of an IR remote editor application before applying the editor's channels, so
 * the change can be undone and redone. The first execute takes a snapshot of the configuration
 * tree, the per-channel values, the IPP properties and each data point's first group address.
 * update then rebuilds the data points from channels that carry a group address, and rebuilds the
 * SCENES node from those that don't. undo restores the snapshot through resetData and fires a
 * group-address refresh event. redo only reruns update against the snapshot taken by the first
 * execute.
 */
package com.zennotec.ipp.impl.editors.app.irremote;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.editors.core.app.EditorUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class UpdateOperation extends AbstractOperation implements IDoManagerOperation {

    /**
     * Values read from the editor when the snapshot is taken, at the same index as the channel
     * they came from; update looks them up with the channel index.
     */
    private Vector<Object> values;

    private Vector<Channel> channels;

    private IRRemoteControlFunctionEditor editor;

    private IRRemoteEditorApplication application;

    /**
     * First group address and value of each data point, keyed by the loop index over the data
     * point list at snapshot time; the list is empty when the data point had no address.
     */
    private Hashtable<Integer, List<GroupAddressStructure>> addresses;

    /**
     * Snapshot of the application's configuration tree, data point nodes included; while it is
     * null no snapshot has been taken yet.
     */
    private ConfigNode initialConfiguration;

    /**
     * Copy of the application's IPP properties at snapshot time, or null if the application had
     * none.
     */
    private Properties ippProps;

    public UpdateOperation(String label, IRRemoteEditorApplication appl,
            IRRemoteControlFunctionEditor editor, Vector<Channel> channels) {
        super(label);
        this.application = appl;
        this.editor = editor;
        // Vector.clone is a shallow copy, so adding or removing channels in the caller's vector
        // later does not affect this operation, but the Channel objects themselves are shared.
        this.channels = (Vector<Channel>) channels.clone();
        addContext(DoManager.getDefaultContext());
    }

    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // The snapshot must be taken before update changes anything; storeData does nothing on
        // later calls, so the first state stays the one that undo restores.
        storeData();
        update();
        return Status.OK_STATUS;
    }

    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        update();
        return Status.OK_STATUS;
    }

    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // After the restore, an empty start/end property update carrying a GA_REFRESHED_EVENT
        // tells metadata listeners that group addresses changed.
        resetData();
        MetaDataEvent evt = new MetaDataEvent(null, MetaDataEvent.Type.GA_REFRESHED_EVENT);
        MetaDataManager.startPropertyUpdate(evt);
        MetaDataManager.endPropertyUpdate();
        return Status.OK_STATUS;
    }

    /**
     * Returns null, like getRemovedIObjects below, because this operation changes configuration
     * data rather than a single object.
     */
    public IObject getChangedIObject() {
        return null;
    }

    public List<IObject> getRemovedIObjects() {
        return null;
    }

    private void update() {

        // The flag stays true while data points and nodes are rewritten and is set back to false
        // at the end of update.
        application.setFlag(true);
        List<DataPointDescriptor> dps = application.getPropertyDescriptors().getDps();
        Vector<Channel> children = this.channels;

        // A missing list is replaced by an empty one stored on the descriptors, so the data points
        // created below have a list to be added to.
        if (dps == null) {
            dps = new ArrayList<DataPointDescriptor>();
            application.getPropertyDescriptors().setDps(dps);
        }

        for (int i = 0; i < dps.size(); i++) {

            DataPointDescriptor dpd = dps.get(i);
            List<GroupAddress> addresses = dpd.getAddresses(application);
            int addrSize = addresses.size();

            // Addresses are removed from the highest index down, so each removal leaves the lower
            // indexes still valid.
            for (int j = addrSize - 1; j >= 0; j--) {

                // History recording is paused around each data point change so these changes do
                // not appear as separate undo steps; the finally block restarts recording even if
                // the change throws.
                DoManager.getInstance().stopAddToHistoryState();
                try {
                    dpd.remove(application, j);
                } finally {
                    DoManager.getInstance().startAddToHistoryState();
                }
            }

            DoManager.getInstance().stopAddToHistoryState();
            try {
                dpd.setValue(application, null);
            } finally {
                DoManager.getInstance().startAddToHistoryState();
            }
        }

        // The old SCENES node is emptied and replaced by a fresh one, which is rebuilt from the
        // channels without a group address.
        ConfigNode scenesNode = application.getNode().getChild("SCENES");
        scenesNode.clearAll();
        application.getNode().remove(scenesNode);

        scenesNode = new ConfigNode();
        scenesNode.setName("SCENES");
        application.getNode().addChild(scenesNode);

        // The loop stops one short of the vector size, so the last channel is not processed: with
        // four channels only indexes 0 to 2 are visited.
        int childrenNumber = children.size() - 1;
        int dpChannelIndex = -1;
        int sceneChannelIndex = -1;

        for (int i = 0; i < childrenNumber; i++) {

            Channel child = children.get(i);
            GroupAddress ga = child.getGA();

            if (ga != null) {

                // Data point numbers count only the channels that have a group address. For
                // channels [GA, none, GA] the results are DP0, SCENE0 and DP1.
                dpChannelIndex++;
                int dpIndex = application.hasDPD(dps, dpChannelIndex);
                DataPointDescriptor dpd = null;

                // hasDPD returns -1 when no descriptor with this number exists; a new hidden input
                // data point is then created with the id, name and number derived from
                // dpChannelIndex.
                if (dpIndex == -1) {

                    dpd = new DataPointDescriptor();
                    dpd.setId("CP-CONTROL.DATA_POINTS.DP" + dpChannelIndex);
                    dpd.setType(DataPointDescriptor.DataPointType.IN);
                    dpd.setDataPointNameKey("Data Point " + dpChannelIndex);
                    dpd.setDpNumber(dpChannelIndex);
                    dpd.setVisibleCondition("false");
                    dpd.setKnxFlagsEx("T_PRI | C_EN | W_EN");
                    dpd.setAutoDataType(true);
                    dpd.setCompositeTypeProperty(true);
                    dps.add(dpd);
                } else {

                    dpd = dps.get(dpIndex);
                }

                DoManager.getInstance().stopAddToHistoryState();
                try {
                    dpd.add(application, ga);
                } finally {
                    DoManager.getInstance().startAddToHistoryState();
                }

                // The value is taken from the snapshot at the channel's own position i, not at
                // dpChannelIndex, which matches how storeData filled the vector.
                Object value = this.values.get(i);

                DoManager.getInstance().stopAddToHistoryState();
                try {
                    dpd.setValue(application, value);
                } finally {
                    DoManager.getInstance().startAddToHistoryState();
                }

                application.setValueFormatProperty(dpChannelIndex, ga);
            } else {

                // Scene nodes are numbered separately from data points, and each one refers to its
                // sequence through the channel's scene index.
                sceneChannelIndex++;

                ConfigNode scene = new ConfigNode();
                scene.setName("SCENE" + sceneChannelIndex);
                scene.setProperty("$SCENE_ID", "SEQUENCE.CP-SCN$SEQUENCE" + child.getSceneIndex());
                scenesNode.addChild(scene);
            }

        }

        application.setFlag(false);
    }

    private void resetData() {

        application.setFlag(true);
        List<DataPointDescriptor> dps = application.getPropertyDescriptors().getDps();

        // Every data point is stripped of its current addresses by removing index 0 repeatedly
        // before the snapshot is applied.
        for (int i = 0; i < dps.size(); i++) {

            List<GroupAddress> dpsAddresses = dps.get(i).getAddresses(application);

            for (int j = 0; j < dpsAddresses.size(); j++) {

                DoManager.getInstance().stopAddToHistoryState();
                try {
                    dps.get(i).remove(application, 0);
                } finally {
                    DoManager.getInstance().startAddToHistoryState();
                }
            }
        }

        // The node is cleared and refilled from the snapshot with copyDPs false, so data point
        // nodes are not copied back; the data points get their first address and value back from
        // the addresses table instead.
        application.getNode().clearAll();
        copy(this.initialConfiguration, application.getNode(), false);
        copyFromAddresses(this.addresses, dps);

        // The current properties object is emptied and refilled in place rather than replaced; if
        // the snapshot held none, it is simply left empty.
        Properties currentIpp = application.getIppProperties();
        if (currentIpp != null) {
            currentIpp.clear();
            if ( ippProps != null) {
                for (Object key : ippProps.keySet()) {
                    currentIpp.put(key, ippProps.get(key));
                }
            }
        }

        application.setFlag(false);
    }

    private void storeData() {

        // Only the first call takes a snapshot, so a redo after undo compares against the original
        // state.
        if (this.initialConfiguration == null) {

            this.initialConfiguration = new ConfigNode();
            copy(application.getNode(), initialConfiguration, true);
            Vector<Controls> ctrls = editor.getValueComposites();

            values = new Vector<Object>();
            for (int i = 0; i < ctrls.size(); i++) {
                // Values are read pairwise from the editor's value controls and the stored
                // channels with the same index.
                values.add(editor.getValueFromChannel(ctrls.get(i), channels.get(i)));
            }

            ippProps = application.getIppProperties() == null ? null : (Properties) application
                    .getIppProperties().clone();
            this.addresses = new Hashtable<Integer, List<GroupAddressStructure>>();
            copyToAddresses(addresses, application.getPropertyDescriptors().getDps());
        }
    }

    /**
     * Copies a ConfigNode tree to another one. Unless copyDPs is set, data point nodes are
     * skipped.
     * 
     * @param src
     * @param dst
     * @param copyDPs
     */
    private void copy(ConfigNode src, ConfigNode dst, boolean copyDPs) {

        // With copyDPs false, nodes with no name, the DATA_POINTS node and nodes whose name starts
        // with DP are skipped together with their subtrees. A skipped child keeps a null name and
        // so is not attached below.
        if (!copyDPs
                && (src.getName() == null || src.getName().equals("DATA_POINTS") || src.getName()
                        .startsWith("DP"))) {
            return;
        }

        dst.setName(src.getName());
        Enumeration<String> sourceProps = src.propertyKeys();

        if (sourceProps != null) {
            while (sourceProps.hasMoreElements()) {
                String key = sourceProps.nextElement();
                dst.setProperty(key, src.getProperty(key));
            }
        }

        int children = src.getChildrenCount();

        if (children > 0) {
            for (int i = 0; i < children; i++) {
                ConfigNode srcChild = src.getChildAt(i);
                ConfigNode dstChild = new ConfigNode();
                copy(srcChild, dstChild, copyDPs);

                // A child whose copied name is null is dropped in both modes. This covers skipped
                // nodes and source nodes that have no name.
                if (dstChild.getName() != null) {
                    dst.addChild(dstChild);
                }
            }
        }
    }

    /**
     * Restores the stored first group address and value of each data point.
     * 
     * @param src
     * @param dst
     */
    private void copyFromAddresses(Hashtable<Integer, List<GroupAddressStructure>> src,
            List<DataPointDescriptor> dst) {

        // Keys are read as 0 to size-1, the same numbers copyToAddresses used; hasDPD maps each
        // number back to a position in the current list.
        for (int i = 0; i < src.size(); i++) {

            List<GroupAddressStructure> srcAddresses = src.get(i);

            // Empty entries stand for data points that had no address, so nothing is restored for
            // them.
            if (srcAddresses.size() > 0) {

                GroupAddress ga = srcAddresses.get(0).getGa();

                DoManager.getInstance().stopAddToHistoryState();
                int dpIndex = application.hasDPD(dst, i);
                try {
                    dst.get(dpIndex).add(application, ga);
                } finally {
                    DoManager.getInstance().startAddToHistoryState();
                }

                Object value = srcAddresses.get(0).getValue();

                DoManager.getInstance().stopAddToHistoryState();
                try {
                    dst.get(dpIndex).setValue(application, value);
                } finally {
                    DoManager.getInstance().startAddToHistoryState();
                }
            }
        }
    }

    private void copyToAddresses(Hashtable<Integer, List<GroupAddressStructure>> dst,
            List<DataPointDescriptor> src) {

        // A null data point list leaves the table empty. Otherwise each data point number i is
        // resolved to its position through hasDPD before its first address and value are read.
        for (int i = 0; src != null && i < src.size(); i++) {

            int dpIndex = application.hasDPD(src, i);
            List<GroupAddress> addresses = src.get(dpIndex).getAddresses(application);

            List<GroupAddressStructure> addr = new ArrayList<GroupAddressStructure>();

            if (addresses.size() > 0) {

                GroupAddress ga = addresses.get(0);
                addr.add(new GroupAddressStructure(ga, src.get(dpIndex).getValue(application)));
            }

            // Every data point gets an entry, even an empty one, so the key range seen by
            // copyFromAddresses stays contiguous.
            dst.put(i, addr);
        }
    }

    @Override
    public String toString() {

        String result = new String();
        // Without configuration differences the result is an empty string. Otherwise it is a
        // header made of the config name and the object path joined with '>', one tab-indented
        // line per change, and an END marker.
        Vector<String> changes = EditorUtils.compareConfigs(this.initialConfiguration,
                this.application.getNode());

        if (changes.size() != 0) {

            result = "[" + application.getCfgName() + "]" + "["
                    + ObjectUtil.getPath(application, '>') + "]";

            for (String string : changes) {
                result += ("\t" + string + "\n");
            }

            result += ("[END OF " + application.getCfgName() + "]");
        }

        return result;
    }
}
