/*
 * Removes fault-alarm channels whose even-numbered sensor data point has no group addresses, as an
 * undoable operation in the default undo context. execute first snapshots the application's config
 * node, its IPP properties and the four localized strings of each channel. It then deletes the
 * empty channels, shifts later channels with their strings and addresses down by one, and runs the
 * paired scene store operation. undo runs that operation's undo and restores the snapshot, while
 * redo runs its redo and re-applies the strings recorded right after the removal.
 */
package com.zennotec.ipp.impl.editors.app.fault;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.editor.SceneData;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.impl.editors.app.scene.SceneEditor;
import com.zennotec.ipp.library.core.LibraryView;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RemoveOperation extends AbstractOperation implements IDoManagerOperation {
   /**
    * Snapshot of each channel's scene name, alarm name, send text and message text taken before
    * removal; missing names are stored as empty strings and missing texts as DEFAULT_TEXT, so
    * resetData can write every key back.
    */
   private Hashtable<String, String> localizedProps;
   /**
    * Clone of the IPP properties before removal, or null when the application had none.
    */
   private Properties ippProps;
   /**
    * Application whose channels are removed; its node, IPP properties and channel count are read
    * and written throughout.
    */
   private FaultAlarmApplication application;
   private MetaDataEvent evt;
   /**
    * Deep copy of the application's config node; stays null until the first storeData, so the
    * snapshot is taken only once even if execute runs again.
    */
   private ConfigNode initialConfiguration;
   /**
    * Strings recorded after removal, keyed by the operation that removed them; the extra "count"
    * entry holds the channel count before removal.
    */
   private Hashtable<RemoveOperation, Hashtable<String, String>> channelsRemoved = new Hashtable<RemoveOperation, Hashtable<String, String>>();
   /**
    * Resource manager of the panel that contains the application, resolved once in the
    * constructor.
    */
   private CPResourceManager manager = null;
   /**
    * Scene editor operation run in step with this one: executed after the removal, undone before
    * the restore and redone before the strings are re-applied.
    */
   private SceneEditor.StoreAllOperation store;

   public RemoveOperation(String label, FaultAlarmApplication appl, MetaDataEvent evt, SceneEditor.StoreAllOperation store) {
      super(label);
      this.application = appl;
      this.evt = evt;
      this.store = store;
      // Registers the operation in the default undo context so it joins the shared undo history.
      this.addContext(DoManager.getDefaultContext());
      // Walks up from the application's previous parent to the nearest IPanel ancestor, whose
      // resource manager holds the channel strings.
      IGenericContainer parent = application.oldParent;
      while (parent != null && !(parent instanceof IPanel)) {
         parent = parent.getParent();
      }
      manager = CPResourceManager.getInstance((IPanel) parent);
   }

   public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
      // The snapshot must be taken before clearGAs changes the node, the data points and the
      // resource strings, otherwise undo would restore the already changed state.
      storeData();
      clearGAs(evt, this);
      IGenericContainer parent = application.getParent();
      while (parent != null && !(parent instanceof IPanel)) {
         parent = parent.getParent();
      }
      store.execute();
      return Status.OK_STATUS;
   }

   public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
      store.redo();
      resourceUpdate();
      return Status.OK_STATUS;
   }

   public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
      store.undo();
      // The scene store is undone first, then the node, properties and strings are restored from
      // the snapshot.
      resetData();
      return Status.OK_STATUS;
   }

   /**
    * Re-applies the strings recorded by clearExcessData. It first nulls the four strings of every
    * channel up to the pre-removal count, so values at the old top indices are cleared, then sets
    * each recorded key. Example: with 3 channels and one removed, count is 3, so indices 0 to 2
    * are cleared and only keys for 0 and 1 are set again. Does nothing when this operation
    * recorded no entry.
    */
   private void resourceUpdate() {
      Hashtable<String, String> props = getRemovedChannels(this);
      if (props != null) {
         // count is kept as text in the string table, so it is parsed back to a number here.
         int count = new Integer(props.get("count"));
         for (int i = 0; i < count; i++) {
            manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SCENE_NAME, null);
            manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.NAME_ALARM, null);
            manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SEND_TXT, null);
            manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.TXT_MSG, null);
         }
         Enumeration<String> keys = props.keys();
         while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            // Skips the bookkeeping entry, which is not a resource key.
            if (key.equals("count"))
               continue;
            manager.set(application, key, props.get(key));
         }
      }
   }

   /**
    * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getChangedIObject()
    */
   public IObject getChangedIObject() {
      // Always null; this operation reports no changed IObject through the IDoManagerOperation
      // interface.
      return null;
   }

   /**
    * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getRemovedIObjects()
    */
   public List<IObject> getRemovedIObjects() {
      return null;
   }

   /**
    * Deep copy: name, every property and, recursively, every child into new ConfigNode instances
    * added to dst. Existing content of dst is not removed, so callers clear it first when a full
    * replace is needed.
    */
   private void copy(ConfigNode src, ConfigNode dst) {
      // copy name
      dst.setName(src.getName());
      // copy properties
      Enumeration<String> sourceProps = src.propertyKeys();
      // A node may return no property enumeration; then only the name and children are copied.
      if (sourceProps != null) {
         while (sourceProps.hasMoreElements()) {
            String key = sourceProps.nextElement();
            dst.setProperty(key, src.getProperty(key));
         }
      }
      // copy children
      int children = src.getChildrenCount();
      if (children > 0) {
         for (int i = 0; i < children; i++) {
            ConfigNode srcChild = src.getChildAt(i);
            ConfigNode dstChild = new ConfigNode();
            copy(srcChild, dstChild);
            dst.addChild(dstChild);
         }
      }
   }

   public void storeData() {
      // The snapshot is taken only on the first call; later calls leave the stored pre-removal
      // state untouched.
      if (initialConfiguration == null) {
         // initialise config if not already there
         initialConfiguration = new ConfigNode();
         // store all config data in this instance
         copy(application.getNode(), initialConfiguration);
         // initialise ipp props if not already there
         ippProps = application.getIppProperties() == null ? null : (Properties) application.getIppProperties().clone();
         localizedProps = new Hashtable<String, String>();
         // Channel count before removal; one entry per channel and string kind is stored.
         int channelCount = ((Integer) application.getProperty("CP-MSGCNTR.CHANNELS")).intValue();
         String defaultText = FaultAlarmApplication.DEFAULT_TEXT;
         for (int i = 0; i < channelCount; i++) {
            String prop = FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SCENE_NAME;
            String manProp = manager.get(application, prop);
            // Names default to an empty string and texts to DEFAULT_TEXT, the same defaults
            // shiftChannelNodes and clearExcessData use for missing strings.
            localizedProps.put(prop, manProp == null ? "" : manProp);
            prop = FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.NAME_ALARM;
            manProp = manager.get(application, prop);
            localizedProps.put(prop, manProp == null ? "" : manProp);
            prop = FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SEND_TXT;
            manProp = manager.get(application, prop);
            localizedProps.put(prop, manProp == null ? defaultText : manProp);
            prop = FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.TXT_MSG;
            manProp = manager.get(application, prop);
            localizedProps.put(prop, manProp == null ? defaultText : manProp);
         }
         application.createDPDs(0);
      }
   }

   /**
    * Restores the snapshot taken by storeData; initialConfiguration must already be set, so
    * storeData has to run first.
    */
   public void resetData() {
      // reset store node
      application.getNode().clearAll();
      // The node is cleared first because copy only adds to its target; without clearing, children
      // would appear twice.
      copy(initialConfiguration, application.getNode());
      // reset store ipp props
      Properties currentIpp = application.getIppProperties();
      // If the application currently has no IPP property table, nothing is restored; otherwise its
      // contents are replaced in place by the saved entries.
      if (currentIpp != null) {
         currentIpp.clear();
         if (ippProps != null) {
            Iterator<Object> keys = ippProps.keySet().iterator();
            while (keys.hasNext()) {
               Object key = keys.next();
               currentIpp.put(key, ippProps.get(key));
            }
         }
      }
      // reset store resources
      int channelCount = ((Integer) application.getProperty("CP-MSGCNTR.CHANNELS")).intValue();
      // Every current channel's strings are nulled before the snapshot keys are written back, so
      // values moved by the channel shift do not survive the undo.
      for (int i = 0; i < channelCount; i++) {
         manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SCENE_NAME, null);
         manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.NAME_ALARM, null);
         manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SEND_TXT, null);
         manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.TXT_MSG, null);
      }
      if (localizedProps != null) {
         Iterator<String> keys = localizedProps.keySet().iterator();
         while (keys.hasNext()) {
            String key = keys.next();
            manager.set(application, key, localizedProps.get(key));
         }
      }
   }

   /**
    * Wraps clearExcessData between setFlag(true) and setFlag(false); the flag is reset on the
    * early return too, when the application has no data point list.
    */
   public void clearGAs(MetaDataEvent evt, RemoveOperation operation) {
      // start no event mode
      application.setFlag(true);

      List<DataPointDescriptor> dps = application.getPropertyDescriptors().getDps();
      if (dps == null) {
         application.setFlag(false);
         return;
      }
      // check and clear data
      clearExcessData(dps, operation);
      // stop no event mode
      application.setFlag(false);
   }

   /**
    * Walks the data points from the highest position down. An even-numbered point with no group
    * addresses marks channel number/2 as empty, for example DP4 marks channel 2. That channel
    * loses its config node, its four strings, the addresses of its confirmation point (number + 1)
    * and its scene data; then each later channel i moves to i - 1 and the channel count drops by
    * one. Afterwards the remaining strings are recorded for redo and the scenes are stored.
    */
   private void clearExcessData(List<DataPointDescriptor> dps, RemoveOperation operation) {
      int originCount = ((Integer) application.getProperty("CP-MSGCNTR.CHANNELS")).intValue();
      Hashtable<String, String> localizedProps = new Hashtable<String, String>();
      // The count before removal, which resourceUpdate uses to clear strings at indices that no
      // longer hold a channel.
      localizedProps.put("count", "" + originCount);
      SceneEditor sced = SceneEditor.getInstance();
      Vector<Vector<SceneData>> initialScenes = null;
      boolean isConfirmGADeleted = false;
      // load scenes
      sced.loadScenes(application);
      // Scenes are loaded before any change, so removeData and storeFaultScenes work on the same
      // set.
      initialScenes = sced.getInitialScnes();
      for (int k = dps.size() - 1; k >= 0; k--) {
         // Looks up the list position of the data point with number k.
         int dpIndex = application.hasDPD(dps, k);
         DataPointDescriptor dp = dps.get(dpIndex);
         String id = dp.getId();
         String prefix = "CP-MSGCNTR.DATA_POINTS.DP";
         int prefixLength = prefix.length();
         // The DP number is the numeric suffix of the id after the prefix, for example an id
         // ending in DP6 gives 6.
         int dpNumber = new Integer(id.substring(prefixLength)).intValue();
         // Re-read on every pass because a removal lowers the stored count, so later passes use
         // the reduced value.
         int channelCount = ((Integer) application.getProperty("CP-MSGCNTR.CHANNELS")).intValue();
         if (dpNumber % 2 == 0 && dp.getAddresses(application).size() == 0) {
            // even DP is empty - process
            int channelNumber = dpNumber / 2;
            // Data points beyond the current channel count are ignored, for example DP6 with 3
            // channels gives channel 3 and is skipped.
            if (channelNumber < channelCount) {
               // process DP and nodes
               // remove channel node
               ConfigNode chan = application.getNode().getChild(FaultAlarmApplication.CHANNEL + channelNumber);
               if (chan != null) {
                  application.getNode().remove(chan);
               }
               // clear resource strings
               manager.set(application, FaultAlarmApplication.CHANNEL + channelNumber + FaultAlarmApplication.SCENE_NAME, null);
               manager.set(application, FaultAlarmApplication.CHANNEL + channelNumber + FaultAlarmApplication.NAME_ALARM, null);
               manager.set(application, FaultAlarmApplication.CHANNEL + channelNumber + FaultAlarmApplication.SEND_TXT, null);
               manager.set(application, FaultAlarmApplication.CHANNEL + channelNumber + FaultAlarmApplication.TXT_MSG, null);
               int nextDpIndex = application.hasDPD(dps, dpNumber + 1);
               if (nextDpIndex != -1) {
                  // remove the confirmation addresses
                  DataPointDescriptor dp1 = dps.get(nextDpIndex);
                  List<GroupAddress> addresses = dp1.getAddresses(application);
                  // Always removes position 0, once per address present at the start, so the whole
                  // list is emptied while it shrinks.
                  for (int i = addresses.size() - 1; i >= 0; i--) {
                     dp1.remove(application, 0);
                     isConfirmGADeleted = true;
                  }
               }
               // remove the channel's scene data
               sced.removeData(initialScenes.get(2).get(channelNumber), initialScenes, true);
               // reverse shift channel nodes
               for (int i = channelNumber + 1; i < channelCount; i++) {
                  // shift data here
                  shiftChannelNodes(i);
                  // The data point moves in shiftDPs run with DoManager history recording stopped
                  // and restarted around them. Example: with 3 channels and channel 1 empty, i
                  // runs once with 2: CHANNEL2 is renamed CHANNEL1 and its sensor and confirmation
                  // addresses move from DP4 and DP5 to DP2 and DP3, then the count becomes 2.
                  DoManager.getInstance().stopAddToHistoryState();
                  shiftDPs(dps, i);
                  DoManager.getInstance().startAddToHistoryState();
               }
               // adjust dps in the node - reducing number of channels
               application.getPropertyDescriptors().setDps(dps);
               application.setProperty("CP-MSGCNTR.CHANNELS", channelCount - 1);
            }
         }
      }
      int channelCount = ((Integer) application.getProperty("CP-MSGCNTR.CHANNELS")).intValue();
      // Records every remaining channel's strings, with the same defaults as storeData, for
      // resourceUpdate to re-apply on redo.
      for (int i = 0; i < channelCount; i++) {
         String key = FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SCENE_NAME;
         String sceneName = manager.get(application, key);
         if (sceneName == null)
            sceneName = "";
         localizedProps.put(key, sceneName);
         key = FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.NAME_ALARM;
         String nameAlarm = manager.get(application, key);
         if (nameAlarm == null)
            nameAlarm = "";
         localizedProps.put(key, nameAlarm);
         key = FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SEND_TXT;
         String sendTxt = manager.get(application, key);
         if (sendTxt == null)
            sendTxt = FaultAlarmApplication.DEFAULT_TEXT;
         localizedProps.put(key, sendTxt);
         key = FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.TXT_MSG;
         String txtMsg = manager.get(application, key);
         if (txtMsg == null)
            txtMsg = FaultAlarmApplication.DEFAULT_TEXT;
         localizedProps.put(key, txtMsg);
      }
      // With a null operation nothing is recorded, and redo would find no strings to re-apply.
      if (operation != null) {
         channelsRemoved.put(operation, localizedProps);
      }
      sced.storeFaultScenes(initialScenes);
      // The library's address view is refreshed only when confirmation addresses were actually
      // removed.
      if (isConfirmGADeleted) {
         LibraryView.refreshGAs();
      }
   }

   /**
    * Finds the entry by equals over the keys; returns null when none was recorded for the
    * operation.
    */
   private Hashtable<String, String> getRemovedChannels(RemoveOperation operation) {
      Iterator<RemoveOperation> keys = channelsRemoved.keySet().iterator();
      while (keys.hasNext()) {
         RemoveOperation oper = keys.next();
         if (oper.equals(operation)) {
            return channelsRemoved.get(oper);
         }
      }
      return null;
   }

   /**
    * Moves channel sourceIndex to sourceIndex - 1: copies its four strings to the lower index,
    * with names defaulting to an empty string and texts to DEFAULT_TEXT, then renames its node.
    * Does nothing if the channel has no node.
    */
   private void shiftChannelNodes(int sourceIndex) {
      // shift node
      ConfigNode sourceChannel = application.getNode().getChild(FaultAlarmApplication.CHANNEL + sourceIndex);
      if (sourceChannel != null) {
         // get source resource strings
         String key = FaultAlarmApplication.CHANNEL + sourceIndex + FaultAlarmApplication.SCENE_NAME;
         String sceneName = manager.get(application, key);
         if (sceneName == null)
            sceneName = "";
         key = FaultAlarmApplication.CHANNEL + sourceIndex + FaultAlarmApplication.NAME_ALARM;
         String nameAlarm = manager.get(application, key);
         if (nameAlarm == null)
            nameAlarm = "";
         key = FaultAlarmApplication.CHANNEL + sourceIndex + FaultAlarmApplication.SEND_TXT;
         String sendTxt = manager.get(application, key);
         if (sendTxt == null)
            sendTxt = FaultAlarmApplication.DEFAULT_TEXT;
         key = FaultAlarmApplication.CHANNEL + sourceIndex + FaultAlarmApplication.TXT_MSG;
         String txtMsg = manager.get(application, key);
         if (txtMsg == null)
            txtMsg = FaultAlarmApplication.DEFAULT_TEXT;
         // set target resource strings
         key = FaultAlarmApplication.CHANNEL + (sourceIndex - 1) + FaultAlarmApplication.SCENE_NAME;
         manager.set(application, key, sceneName);
         key = FaultAlarmApplication.CHANNEL + (sourceIndex - 1) + FaultAlarmApplication.NAME_ALARM;
         manager.set(application, key, nameAlarm);
         key = FaultAlarmApplication.CHANNEL + (sourceIndex - 1) + FaultAlarmApplication.SEND_TXT;
         manager.set(application, key, sendTxt);
         key = FaultAlarmApplication.CHANNEL + (sourceIndex - 1) + FaultAlarmApplication.TXT_MSG;
         manager.set(application, key, txtMsg);
         // set node name
         sourceChannel.setName(FaultAlarmApplication.CHANNEL + (sourceIndex - 1));
      }
   }

   /**
    * Moves the first sensor address of DP 2*channelIndex to DP 2*channelIndex - 2 and the first
    * confirmation address of DP 2*channelIndex + 1 to DP 2*channelIndex - 1. Example: channelIndex
    * 3 moves DP6 to DP4 and DP7 to DP5. Any of the four descriptors missing from the list is
    * created as a hidden input point and inserted at the list position equal to its DP number.
    */
   private void shiftDPs(List<DataPointDescriptor> dps, int channelIndex) {
      // ref dp id's
      int dp1Index = application.hasDPD(dps, 2 * channelIndex - 2);
      int dp2Index = application.hasDPD(dps, 2 * channelIndex - 1);
      int dp3Index = application.hasDPD(dps, 2 * channelIndex);
      int dp4Index = application.hasDPD(dps, 2 * channelIndex + 1);
      DataPointDescriptor dp1 = null;
      DataPointDescriptor dp2 = null;
      DataPointDescriptor dp3 = null;
      DataPointDescriptor dp4 = null;
      // get existing or create missing dps
      if (dp1Index != -1) {
         dp1 = dps.get(dp1Index);
      } else {
         dp1 = new DataPointDescriptor();
         dp1.setId("CP-MSGCNTR.DATA_POINTS.DP" + (2 * channelIndex - 2));
         dp1.setType(DataPointDescriptor.DataPointType.IN);
         dp1.setDataPointNameKey("Data Point " + (2 * channelIndex - 2));
         dp1.setDpNumber(2 * channelIndex - 2);
         dp1.setKnxFlagsEx("T_PRI | C_EN | W_EN");
         dp1.setVisibleCondition("false");
         dp1.setAutoDataType(true);
         dps.add(2 * channelIndex - 2, dp1);
      }
      if (dp2Index != -1) {
         dp2 = dps.get(dp2Index);
      } else {
         dp2 = new DataPointDescriptor();
         dp2.setId("CP-MSGCNTR.DATA_POINTS.DP" + (2 * channelIndex - 1));
         dp2.setType(DataPointDescriptor.DataPointType.IN);
         dp2.setDataPointNameKey("Data Point " + (2 * channelIndex - 1));
         dp2.setDpNumber(2 * channelIndex - 1);
         dp2.setKnxFlagsEx("T_PRI | C_EN | W_EN");
         dp2.setVisibleCondition("false");
         dp2.setAutoDataType(true);
         dps.add(2 * channelIndex - 1, dp2);
      }
      if (dp3Index != -1) {
         dp3 = dps.get(dp3Index);
      } else {
         dp3 = new DataPointDescriptor();
         dp3.setId("CP-MSGCNTR.DATA_POINTS.DP" + (2 * channelIndex));
         dp3.setType(DataPointDescriptor.DataPointType.IN);
         dp3.setDataPointNameKey("Data Point " + (2 * channelIndex));
         dp3.setDpNumber(2 * channelIndex);
         dp3.setKnxFlagsEx("T_PRI | C_EN | W_EN");
         dp3.setVisibleCondition("false");
         dp3.setAutoDataType(true);
         dps.add(2 * channelIndex, dp3);
      }
      if (dp4Index != -1) {
         dp4 = dps.get(dp4Index);
      } else {
         dp4 = new DataPointDescriptor();
         dp4.setId("CP-MSGCNTR.DATA_POINTS.DP" + (2 * channelIndex + 1));
         dp4.setType(DataPointDescriptor.DataPointType.IN);
         dp4.setDataPointNameKey("Data Point " + (2 * channelIndex + 1));
         dp4.setDpNumber(2 * channelIndex + 1);
         dp4.setKnxFlagsEx("T_PRI | C_EN | W_EN");
         dp4.setVisibleCondition("false");
         dp4.setAutoDataType(true);
         dps.add(2 * channelIndex + 1, dp4);
      }
      // shift data
      // sensor
      List<GroupAddress> addresses = dp3.getAddresses(application);
      // Only the first address is moved, and nothing moves when the source point has none.
      if (addresses.size() > 0) {
         GroupAddress GASensor = addresses.get(0);
         dp3.remove(application, 0);
         dp1.add(application, GASensor);
      }
      // confirmation
      addresses = dp4.getAddresses(application);
      if (addresses.size() > 0) {
         GroupAddress GAConfirmation = addresses.get(0);
         dp4.remove(application, 0);
         dp2.add(application, GAConfirmation);
      }
   }

	@Override
	public String toString() {
		return super.toString();
	}

}
