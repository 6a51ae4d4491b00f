/*
 * Applies a new list of fault-alarm message channels to a FaultAlarmApplication as an undoable
 * Eclipse operation, and can put back the earlier state. On the first execute, storeData takes a
 * snapshot of the application's configuration tree, its IPP properties, four localized strings per
 * channel and the group addresses of its data points. update then removes every old channel and
 * writes the new ones. Undo (resetData) rebuilds all of this from the snapshot, and redo calls
 * update again from the same cloned channel list. Each channel i owns two data points: number 2i
 * for the sensor address and 2i+1 for the confirmation address.
 */
package com.zennotec.ipp.impl.editors.app.fault;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.CPResourceManager;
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

/**
 * Each instance holds one snapshot: the fields below are filled once, on the first execute, and
 * are read by every later undo and by toString.
 */
public class UpdateOperation extends AbstractOperation implements IDoManagerOperation {

    /**
     * Channels to write, cloned in the constructor so that later edits to the caller's Vector do
     * not change what redo applies; the clone is shallow, so the Channel objects themselves are
     * shared.
     */
    private Vector<Channel> newChannels; 

    /**
     * Saved addresses keyed by data point number, holding at most the first group address of each;
     * an empty list marks a data point that had none.
     */
    private Hashtable<Integer, List<GroupAddress>> addresses;

    /**
     * Saved localized strings keyed by the full resource key (channel prefix, channel index and
     * suffix), with missing values replaced by "" or the default text.
     */
    private Hashtable<String, String> localizedProps;

    private FaultAlarmApplication application;

    /**
     * Copy of the configuration tree, data points included; it stays null until the first execute,
     * and storeData uses that null as its run-once guard.
     */
    private ConfigNode initialConfiguration;

    /**
     * Clone of the IPP properties taken with the snapshot, or null if the application had none at
     * that time.
     */
    private Properties ippProps;

    /**
     * Saved $ADDR properties of DATA_POINTS children numbered 1000 or higher, keyed first by data
     * point number and then by property key.
     */
    private Hashtable<Integer, Hashtable<String, GroupAddress>> addrsWithoutDPDs;

    /**
     * Localized-string store of the panel enclosing the application, resolved once in the
     * constructor and used for every read and write of channel texts.
     */
    private CPResourceManager manager = null;

    /**
     * Creates the operation.
     * 
     * @param label Label of the operation.
     * @param appl {@link FaultAlarmApplication} instance.
     * @param editor {@link FaultAlarmMsgEditor} instance.
     * @param newChannels New channels configured for the Message Centre.
     */
    public UpdateOperation(String label, FaultAlarmApplication appl, FaultAlarmMsgEditor editor,
            Vector<Channel> newChannels) {
        super(label);
        this.application = appl;

        // The unchecked cast is needed because Vector.clone returns Object.
        this.newChannels = (Vector<Channel>) newChannels.clone();

        // Adding the default context places this operation in the shared DoManager undo history.
        addContext(DoManager.getDefaultContext());
        
        // Walks up from oldParent to the nearest enclosing IPanel; if no ancestor is a panel, the
        // loop ends with parent null and that null is what reaches getInstance.
        IGenericContainer parent = application.oldParent;
        while (parent != null) {
            if (parent instanceof IPanel) {
                break;
            }
            parent = parent.getParent();
        }
        manager = CPResourceManager.getInstance((IPanel)parent);
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.core.commands.operations.AbstractOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
     * org.eclipse.core.runtime.IAdaptable)
     */
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // storeData must run before update, because it reads the configuration that update is
        // about to overwrite; on any later execute it does nothing, since the snapshot already
        // exists.
        storeData();
        update();
        return Status.OK_STATUS;
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.core.commands.operations.AbstractOperation#redo(org.eclipse.core.runtime.IProgressMonitor,
     * org.eclipse.core.runtime.IAdaptable)
     */
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // Redo skips storeData, so the snapshot still describes the state before the first
        // execute, which is the state undo must return to.
        update();
        return Status.OK_STATUS;
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.core.commands.operations.AbstractOperation#undo(org.eclipse.core.runtime.IProgressMonitor,
     * org.eclipse.core.runtime.IAdaptable)
     */
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
    	resetData();
        
    	// After the restore, an empty start/end property update carrying GA_REFRESHED_EVENT lets
    	// MetaDataManager listeners see that group addresses were changed.
    	MetaDataEvent evt = new MetaDataEvent(null, MetaDataEvent.Type.GA_REFRESHED_EVENT);
    	MetaDataManager.startPropertyUpdate(evt);
    	MetaDataManager.endPropertyUpdate();
    	
        return Status.OK_STATUS;
    }

    /**
     * This operation can affect multiple objects, so no single changed object is returned.
     * 
     * @return A null object.
     */
    public IObject getChangedIObject() {
        return null;
    }


    /**
     * This operation can affect multiple objects, so no list of removed objects is returned.
     * 
     * @return A null object.
     */
    public List<IObject> getRemovedIObjects() {
        return null;
    }

    /**
     * Copies the meta-data from one Config Node to another.
     * 
     * @param src The source node.
     * @param dst The destination node.
     * @param copyDPs Whether or not to copy the DPDs.
     */
    @SuppressWarnings("unchecked")
	private void copy(ConfigNode src, ConfigNode dst, boolean copyDPs) {

        // When data points are not copied, skip unnamed nodes, DATA_POINTS and anything called DPxx
        if (!copyDPs) {
            // With copyDPs false, a node named DATA_POINTS, a node with any name starting with DP
            // (for example DP12), or an unnamed node returns here before it is given a name.
            if (src.getName() == null || src.getName().equals("DATA_POINTS") || src.getName().startsWith("DP")) {
                return;
            }
        }
        // dst is named only after the filter has passed, which is how the caller below tells a
        // copied child from a filtered one.
        dst.setName(src.getName());

        // Every property is copied key by key; a null enumeration means the source has no
        // properties and nothing is set.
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
                // Each source child gets a fresh destination node, so the recursion builds a new
                // tree that mirrors the source depth by depth.
                ConfigNode dstChild = new ConfigNode();
                copy(srcChild, dstChild, copyDPs);
                // Only children that received a name, that is, those that passed the filter, are
                // attached to dst.
                if (dstChild.getName() != null) {
                    dst.addChild(dstChild);
                }
            }
        }
    }

    /**
     * Stores the old configuration for undo purposes.
     */
    private void storeData() {
    	
        // The snapshot is taken once per operation; executing again keeps the state from before
        // the first execute.
        if (initialConfiguration == null) {

            initialConfiguration = new ConfigNode();
            // copyDPs is true here, so the snapshot keeps the DATA_POINTS subtree and toString's
            // comparison covers data points; resetData copies back with copyDPs false.
            copy(application.getNode(), initialConfiguration, true);

            // Properties.clone gives a new table, but its keys and values are the same objects as
            // the original's.
            ippProps = application.getIppProperties() == null ? null : (Properties) application.getIppProperties().clone();

            // Get the old localized strings
            localizedProps = new Hashtable<String, String>();
            // The channel count comes from the CP-MSGCNTR.CHANNELS property and must be an Integer
            // for this cast and unboxing to succeed.
            int channelCount = (Integer) application.getProperty("CP-MSGCNTR.CHANNELS");
            String defaultText = FaultAlarmApplication.DEFAULT_TEXT;
            for (int i = 0; i < channelCount; i++) {
                // Resource keys are built by concatenation, so channel 2 gives CHANNEL + "2" +
                // SCENE_NAME.
                String prop = FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SCENE_NAME;
                String manProp = manager.get(application, prop); 

                // A missing scene name or alarm name is saved as an empty string.
                localizedProps.put(prop, manProp == null ? "" : manProp);
                prop = FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.NAME_ALARM;
                manProp = manager.get(application, prop);
                localizedProps.put(prop, manProp == null ? "" : manProp);

                prop = FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SEND_TXT;
                manProp = manager.get(application, prop);
                // A missing confirmation text or report text is saved as DEFAULT_TEXT, so undo
                // writes that text back rather than an empty value.
                localizedProps.put(prop, manProp == null ? defaultText : manProp);

                prop = FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.TXT_MSG;
                manProp = manager.get(application, prop);
                localizedProps.put(prop, manProp == null ? defaultText : manProp);
            }

            // Get the old group addresses
            addresses = new Hashtable<Integer, List<GroupAddress>>();
            // Only the first address of each descriptor-backed data point is recorded.
            copyToAddresses(addresses, application.getPropertyDescriptors().getDps());
            
            // Now do the same for all the DPs that don't have DPDs
            addrsWithoutDPDs = new Hashtable<Integer, Hashtable<String, GroupAddress>>();
            // Data points numbered 1000 and up have no descriptors, so their $ADDR properties are
            // read straight from the node tree.
            copyToAddrsWithoutDPDs(addrsWithoutDPDs, application);
        	
        }
    }

    /**
     * Copies the given list of {@link GroupAddress} instances into the given list
     * of {@link DataPointDescriptor} instances.
     * 
     * @param src The source list of {@link GroupAddress} instances.
     * @param dst The destination list of {@link DataPointDescriptor} instances.
     */
    private void copyFromAddresses (Hashtable<Integer, List<GroupAddress>> src, List<DataPointDescriptor> dst) {
        // The keys of src are 0 to size-1 as written by copyToAddresses, so the int index
        // autoboxes to a matching key; a gap in the keys would yield a null list here.
        for (int i = 0; i < src.size(); i++) {
            List<GroupAddress> names = src.get(i);
            // Empty lists mark data points that had no address and are skipped.
            if (names.size() > 0) {
                GroupAddress ga = names.get(0);
                
                // History recording is suspended around the add, and the finally block resumes it
                // even if the lookup or the add throws, so the restore adds no undo entries of its
                // own.
                DoManager.getInstance().stopAddToHistoryState();
                try {
                	// hasDPD turns data point number i into the descriptor's position in dst.
                	int dpIndex = application.hasDPD(dst, i);
                	dst.get(dpIndex).add(application, ga);
                }
                finally {
                    DoManager.getInstance().startAddToHistoryState();                	
                }
            }
        }
    }

    /**
     * Copies the addressed in the list of {@link DataPointDescriptor} instances into 
     * the given list of {@link GroupAddress} instances.
     * 
     * @param dst The destination list of {@link GroupAddress} instances.
     * @param src The source list of {@link DataPointDescriptor} instances.
     */
    private void copyToAddresses(Hashtable<Integer, List<GroupAddress>> dst, List<DataPointDescriptor> src) {
        for (int i = 0; i < src.size(); i++) {
        	// i is used as a data point number, and hasDPD turns it into a list position; the two
        	// differ when the list is not in number order.
        	int dpIndex = application.hasDPD(src, i);
            List<GroupAddress> addresses = src.get(dpIndex).getAddresses(application);
            List<GroupAddress> addr = new ArrayList<GroupAddress>();
            // Only the first address is kept, so a data point with several addresses is restored
            // with one.
            if (addresses.size() > 0) {
                GroupAddress ga = addresses.get(0);
                addr.add(ga);
            }
            // The key is the data point number, which matches the lookup in copyFromAddresses.
            dst.put(i, addr);
        }
    }

    /**
     * Copies the group addresses ($ADDR properties) of the DATA_POINTS children
     * numbered 1000 or higher, which have no data point descriptors.
     * 
     * @param dst The destination table of group addresses, keyed by data point number.
     * @param src The object whose configuration node is read.
     */
    private void copyToAddrsWithoutDPDs(Hashtable<Integer, Hashtable<String, GroupAddress>> dst, IObject src) {
    	ConfigNode root = src.getNode();
    	// A missing DATA_POINTS node is created and attached to the live tree even though this
    	// method only reads data, so after storeData the application always has one.
    	ConfigNode dataPointsNode = root.getChild("DATA_POINTS");
    	if (dataPointsNode == null) { 
    		dataPointsNode = new ConfigNode();
    		dataPointsNode.setName("DATA_POINTS");
    		root.addChild(dataPointsNode);
    	}
    	
    	int children = dataPointsNode.getChildrenCount();
    	for (int i = 0; i < children; i++) {
    		ConfigNode dpChild = dataPointsNode.getChildAt(i);
    		String dpName = dpChild.getName();
    		// Every child must be named DP followed by an integer; DP1005 gives 1005 through
    		// substring(2), and any other form makes the parse throw.
    		int dpNumber = new Integer(dpName.substring(2));
    		// Lower numbers belong to descriptor-backed data points, which copyToAddresses already
    		// covers.
    		if (dpNumber >= 1000) {
    			Hashtable<String, GroupAddress> addrs = new Hashtable<String, GroupAddress>();;
    			@SuppressWarnings("unchecked")
                Hashtable<String, Object> props = dpChild.getProperties();
    			Iterator iter = props.keySet().iterator();
    			while (iter.hasNext()) {
    				String key = (String)iter.next();
    				// Only keys starting with $ADDR are kept, and their values are cast to
    				// GroupAddress.
    				if (key.startsWith("$ADDR")) {
    					GroupAddress value = (GroupAddress)props.get(key);
    					addrs.put(key, value);
    				}
    			}
    			// A data point with no $ADDR keys gets no entry, so the table stays empty when
    			// nothing is found.
    			if (addrs.size() > 0) {
    				dst.put(dpNumber, addrs);
    			}
    		}
    	}
    }

    /**
     * Writes the group addresses from the specified {@link Hashtable} back
     * to the DATA_POINTS children of the given object, creating the nodes if needed.
     * 
     * @param src The source table of group addresses, keyed by data point number.
     * @param dst The object whose configuration node is written.
     */
    private void copyFromAddrsWithoutDPDs(Hashtable<Integer, Hashtable<String, GroupAddress>> src, IObject dst) {
    	// An empty table returns before the tree is touched, so no DATA_POINTS node is created
    	// without need.
    	if (src.size() <= 0) {
    		return;
    	}
    	
    	ConfigNode root = dst.getNode();
    	ConfigNode dataPointsNode = root.getChild("DATA_POINTS");
    	if (dataPointsNode == null) { 
    		dataPointsNode = new ConfigNode();
    		dataPointsNode.setName("DATA_POINTS");
    		root.addChild(dataPointsNode);
    	}
    	
    	Iterator iter = src.keySet().iterator();
    	while (iter.hasNext()) {
    		Integer dpNumber = (Integer)iter.next();
    		Hashtable<String, GroupAddress> addrs = src.get(dpNumber);
    		if (addrs != null && addrs.size() != 0) {
    			// The child name uses the same DP-plus-number form that copyToAddrsWithoutDPDs
    			// parsed, so 1005 becomes DP1005.
    			ConfigNode child = dataPointsNode.getChild("DP" + dpNumber);
    			if (child == null) { 
    				child = new ConfigNode();
    				child.setName("DP" + dpNumber);
    				dataPointsNode.addChild(child);
    			}
    			Iterator iter2 = addrs.keySet().iterator();
    			while (iter2.hasNext()) {
    				String key = (String)iter2.next();
    				GroupAddress value = addrs.get(key);
    				// A property with the same key is overwritten, and the child's other
    				// properties are left as they are.
    				child.setProperty(key, value);
    			}
    		}
    	}
    }

    /**
     * Reset the data, and thereby restore the old values.
     */
    @SuppressWarnings("unchecked")
	private void resetData() {
        // setFlag(true) here and setFlag(false) at the end bracket the whole restore, as they do
        // in update.
        application.setFlag(true);
        List<DataPointDescriptor> dps = application.getPropertyDescriptors().getDps();
        // Remove any existing group addresses
        for (int i = 0; i < dps.size(); i++) {
            List<GroupAddress> dpsAddresses = dps.get(i).getAddresses(application);
            for (int j = 0; j < dpsAddresses.size(); j++) {
            	// Each pass removes the address at index 0 with history recording suspended; the
            	// finally block resumes recording even when the remove throws.
            	DoManager.getInstance().stopAddToHistoryState();
            	try {
                    dps.get(i).remove(application, 0);            		
            	}
            	finally {
            		DoManager.getInstance().startAddToHistoryState();            		
            	}
            }
        }
        // The live tree is emptied and rebuilt from the snapshot without data point nodes, and
        // those nodes come back below through the descriptors and the table of data points without
        // descriptors. The order of clear, copy and then addresses has to be kept.
        application.getNode().clearAll();
        copy(initialConfiguration, application.getNode(), false);

        // Restore the old group addresses
        copyFromAddresses(addresses, application.getPropertyDescriptors().getDps());

        // And restore the data points for objects that have none
        copyFromAddrsWithoutDPDs(addrsWithoutDPDs, (IObject)application);

        // The existing Properties object is cleared and refilled in place rather than replaced, so
        // any holder of it sees the restored values; it stays empty when the snapshot was null,
        // and nothing happens when the application has no IPP properties.
        Properties currentIpp = application.getIppProperties();
        if (currentIpp != null) {
            currentIpp.clear();
            if (ippProps != null) {
                Iterator iter = ippProps.keySet().iterator();
                while (iter.hasNext()) {
                    Object key = iter.next();
                    currentIpp.put(key, ippProps.get(key));
                }
            }
        }

        // The count is read after the configuration was restored above, and all four strings of
        // each of those channels are cleared before the saved ones are written.
        int channelCount = (Integer) application.getProperty("CP-MSGCNTR.CHANNELS");
        for (int i = 0; i < channelCount; i++) {
        	manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SCENE_NAME, null);
        	manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.NAME_ALARM, null);
        	manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SEND_TXT, null);
        	manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.TXT_MSG, null);
        }

        // Saved values are written back, including the "" and default-text placeholders that
        // storeData recorded.
        if (localizedProps != null) {
            Iterator iter = localizedProps.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                manager.set(application, key, localizedProps.get(key));
            }
        }
        application.setFlag(false);
    }

    /**
     * Updates the existing configType of the Message Centre with the configuration read from the
     * Message Centre Editor.
     */
    @SuppressWarnings("unchecked")
    private void update() {
        application.setFlag(true);

        // Only allow a maximum of 100 channels; a trailing channel without sensor address is ignored
        int childrenNumber = 0;
        Vector<Channel> children = newChannels;
        // Worked cases: 5 channels whose last has no sensor address give 4; 5 channels that all
        // have sensors give 5; 150 give 100; exactly 100 take the else branch and give 100 without
        // checking the last one; 0 give 100 here and are reset to 0 just below.
        if (children.size() > 0 && children.size() < 100) {
        	if (children.get(children.size() - 1).getGASensor() == null) {
        		childrenNumber = children.size() - 1;
        	}
        	else {
        		childrenNumber = children.size();
        	}
        }
        else {
            childrenNumber = 100;
        }
        if (children.size() == 0) {
            childrenNumber = 0;
        }

        // Delete all channels that were previously configured
        List<DataPointDescriptor> dps = application.getPropertyDescriptors().getDps();
        // The old channel count is read before anything is removed, and each of those channels
        // loses its node, its four strings and the addresses of its two data points.
        int channelsCount = application.getChannelsCount();
        List<GroupAddress> addresses = null;
        for (int i = 0; i < channelsCount; i++) {
            ConfigNode channel = application.getNode().getChild(FaultAlarmApplication.CHANNEL + i);
            if (channel != null) {
                application.getNode().remove(channel);
            }
        	manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SCENE_NAME, null);
        	manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.NAME_ALARM, null);
        	manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SEND_TXT, null);
        	manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.TXT_MSG, null);
        	
            // Remove the group addresses from both data points of the channel
            int dpIndex = application.hasDPD(dps, 2 * i);            
            // Data point 2i holds the sensor address; its addresses are removed one at a time from
            // index 0 with history recording suspended.
            addresses = dps.get(dpIndex).getAddresses(application);
            for (int j = 0; j < addresses.size(); j++) {
            	DoManager.getInstance().stopAddToHistoryState();
            	try {
            	    dps.get(dpIndex).remove(application, 0);
            	}
            	finally {
            		DoManager.getInstance().startAddToHistoryState();            		
            	}
            }
            
            // Data point 2i+1 holds the confirmation address and is cleared the same way.
            dpIndex = application.hasDPD(dps, 2 * i + 1);
            addresses = dps.get(dpIndex).getAddresses(application);
            for (int j = 0; j < addresses.size(); j++) {
            	DoManager.getInstance().stopAddToHistoryState();
            	try {
            	    dps.get(dpIndex).remove(application, 0);
            	}
            	finally {
            		DoManager.getInstance().startAddToHistoryState();            		
            	}
            }
        }

        // Reset the channel count before the new channels are written
        application.setProperty("CP-MSGCNTR.CHANNELS", new Integer(0));

        // A fresh descriptor list is created and registered when there is none and at least one
        // channel is to be written.
        if (childrenNumber != 0 && dps == null) {
            dps = new ArrayList<DataPointDescriptor>();
            application.getPropertyDescriptors().setDps(dps);
        }
        
        for (int i = 0; i < childrenNumber; i++) {
            Channel child = children.get(i);
            // The loop above removed the channel nodes of all old channels, so this node is
            // normally created here; the lookup keeps any node that is still present.
            ConfigNode channelNode = application.getNode().getChild(FaultAlarmApplication.CHANNEL + i);
            if (channelNode == null) {
                channelNode = new ConfigNode();
                channelNode.setName(FaultAlarmApplication.CHANNEL + i);
                application.getNode().addChild(channelNode);
            }

            // The four user texts go to the localized store, not to the channel node.
            manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SCENE_NAME, child.getSceneName());
            manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.NAME_ALARM, child.getAlarmName());
            manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SEND_TXT, child.getConfirmationText());
            manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.TXT_MSG, child.getReportText());

            // Only write a value if it's different to the default
            Byte tempValue = new Byte ((byte) (child.getReportType() + 1));
            // Byte values are stored one above the editor value, so report type 2 is stored as 3.
            // The property is written only when it differs from the default plus one, which means
            // a default setting leaves no property in the node.
            if (tempValue.compareTo(new Byte((byte)(((Integer)FaultAlarmApplication.DEFAULT_VALUES.get(FaultAlarmApplication.MSG_TYPE)).intValue() + 1))) != 0) {
                channelNode.setProperty(FaultAlarmApplication.MSG_TYPE, tempValue);
            }
            // Scene enable is not edited directly: it is true whenever the scene name is
            // non-empty.
            boolean temp = !child.getSceneName().equals("");
            if (temp != ((Boolean)FaultAlarmApplication.DEFAULT_VALUES.get(FaultAlarmApplication.SCENE_ENABLE)).booleanValue()) {
                channelNode.setProperty(FaultAlarmApplication.SCENE_ENABLE, temp);
            }
            temp = child.isBlip();
            if (temp != ((Boolean)FaultAlarmApplication.DEFAULT_VALUES.get(FaultAlarmApplication.BLIP_ENABLE)).booleanValue()) {
                channelNode.setProperty(FaultAlarmApplication.BLIP_ENABLE, temp);
            }
            temp = child.isEmail();
            if (temp != ((Boolean)FaultAlarmApplication.DEFAULT_VALUES.get(FaultAlarmApplication.EMAIL_ENABLE)).booleanValue()) {
                channelNode.setProperty(FaultAlarmApplication.EMAIL_ENABLE, temp);
            }
            // temp still holds isEmail here, so an address is written whenever email is enabled
            // and the address is non-empty, whether or not the enable flag equals its default.
            if (temp) {
                String emailAddress = child.getEmailAddress();
                if (!emailAddress.equals("")) {
                    channelNode.setProperty(FaultAlarmApplication.EMAIL_ADDRESS, emailAddress);
                }
            }

            temp = child.isAlarmSound();
            if (temp != ((Boolean)FaultAlarmApplication.DEFAULT_VALUES.get(FaultAlarmApplication.ALARM_SOUND)).booleanValue()) {
                channelNode.setProperty(FaultAlarmApplication.ALARM_SOUND, temp);
            }

            // The alarm duration follows the same plus-one rule as an int, so 4 is stored as 5.
            int duration = new Integer(child.getAlarmDuration()).intValue() + 1;
            if (duration != ((Integer)FaultAlarmApplication.DEFAULT_VALUES.get(FaultAlarmApplication.ALARM_DURATION)).intValue() + 1) {
                channelNode.setProperty(FaultAlarmApplication.ALARM_DURATION, duration);
            }

            // The data type and send-ack values use the same Byte plus-one rule against their
            // defaults.
            tempValue = new Byte((byte) (child.getDataType() + 1));
            if (tempValue.compareTo(new Byte((byte)(((Integer)FaultAlarmApplication.DEFAULT_VALUES.get(FaultAlarmApplication.MSG_DATATYPE)).intValue() + 1))) != 0) {
                channelNode.setProperty(FaultAlarmApplication.MSG_DATATYPE, tempValue);
            }

            tempValue = new Byte((byte) (child.getSendAck() + 1));
            if (tempValue.compareTo(new Byte((byte)(((Integer)FaultAlarmApplication.DEFAULT_VALUES.get(FaultAlarmApplication.SEND_ACK)).intValue() + 1))) != 0) {
                channelNode.setProperty(FaultAlarmApplication.SEND_ACK, tempValue);
            }

            DataPointDescriptor dpd = null;
            // For channel 3 this looks up data point 6 for the sensor; the confirmation below uses
            // data point 7.
            int dpIndex = application.hasDPD(dps, 2 * i);
            // A result of -1 means there is no descriptor with that number, so a hidden input
            // descriptor is built with id CP-MSGCNTR.DATA_POINTS.DP plus the number, for example
            // DP6.
            if (dpIndex == -1) {
                dpd = new DataPointDescriptor();
                dpd.setId("CP-MSGCNTR.DATA_POINTS.DP" + (2 * i));
                dpd.setType(DataPointDescriptor.DataPointType.IN);
                dpd.setDataPointNameKey("Data Point " + (2 * i));
                dpd.setDpNumber(2 * i);
                dpd.setKnxFlagsEx("T_PRI | C_EN | W_EN");
                dpd.setVisibleCondition("false");
                dpd.setAutoDataType(true);
                // The descriptor is inserted at position 2i, which keeps list positions equal to
                // data point numbers; List.add needs 2i to be no greater than the current list
                // size.
                dps.add(2 * i, dpd);
            }
            else {
            	dpd = dps.get(dpIndex);
            }
            // A channel with no sensor address leaves its data point without an address; when
            // there is one, it is added with history recording suspended.
            if (child.getGASensor() != null) {
            	DoManager.getInstance().stopAddToHistoryState();
            	try {
                    dpd.add(application, child.getGASensor());            		
            	}
            	finally {
            		DoManager.getInstance().startAddToHistoryState();            		
            	}
            }

            dpIndex = application.hasDPD(dps, 2 * i + 1);
            if (dpIndex == -1) {
                dpd = new DataPointDescriptor();
                dpd.setId("CP-MSGCNTR.DATA_POINTS.DP" + (2 * i + 1));
                dpd.setType(DataPointDescriptor.DataPointType.IN);
                dpd.setDataPointNameKey("Data Point " + (2 * i + 1));
                dpd.setDpNumber((2 * i + 1));
                dpd.setKnxFlagsEx("T_PRI | C_EN | W_EN");
                dpd.setVisibleCondition("false");
                dpd.setAutoDataType(true);
                dps.add(2 * i + 1, dpd);
            }
            else {
            	dpd = dps.get(dpIndex);
            }
            // The confirmation address is optional in the same way, and is added with recording
            // suspended and resumed in finally.
            if (child.getGAConfirmation() != null) {
            	DoManager.getInstance().stopAddToHistoryState();
            	try {
                    dpd.add(application, child.getGAConfirmation());            		
            	}
            	finally {
            		DoManager.getInstance().startAddToHistoryState();            		
            	}
            }
            
        }
        // The list is registered again so that a newly created list, or one with inserted
        // descriptors, is the one the application uses.
        application.getPropertyDescriptors().setDps(dps);
        // The real channel count is written only after all channel nodes and data points exist,
        // replacing the 0 set earlier.
        application.setProperty("CP-MSGCNTR.CHANNELS", new Integer(childrenNumber));
        application.setFlag(false);
    }
    

	/*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @SuppressWarnings("unchecked")
	public String toString() {

        // The result stays an empty string when neither the tree nor the localized strings differ
        // from the snapshot.
        String result = new String();

        // The snapshot includes data points, so differences under DATA_POINTS are reported as
        // well.
        Vector<String> changes = EditorUtils.compareConfigs(initialConfiguration, application.getNode());

        // Saved localized strings are compared against the values the manager currently holds for
        // the application.
        Vector<String> localChanges = EditorUtils.compareLocalizedProps(localizedProps, manager, application);
        int total = changes.size() + localChanges.size();
        if (total != 0) {
            // At least one property changed

            result = "[" + application.getCfgName() + "]" + "[" + ObjectUtil.getPath(application, '>') + "]";

            for (Iterator iterator = changes.iterator(); iterator.hasNext();) {
                String string = (String) iterator.next();
                result += "\t" + string + "\n";
            }

            for (Iterator iterator = localChanges.iterator(); iterator.hasNext();) {
                String string = (String) iterator.next();
                result += "\t" + string + "\n";
            }

            // A closing marker with the configuration name ends the report.
            result += "[END OF " + application.getCfgName() + "]";

        }
        return result;
    }
    
}
