/*
 * Applies the channel list edited in the alarm editor to an alarm application as an undoable
 * operation in the Eclipse operation framework. On the first execute it snapshots the
 * application's configuration tree, IPP properties, localized input texts, data point group
 * addresses and circuit names into its fields. Undo writes that snapshot back, while execute and
 * redo rebuild the inputs, circuit mapping, circuit visibility and circuit count from newChannels.
 * Address changes run with DoManager history recording suspended, and each rebuild or restore sits
 * between setFlag(true) and setFlag(false) on the application.
 */
package com.zennotec.ipp.impl.editors.app.alarm;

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

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Class that represents the undoable modifications done to 
 * Alarm Composite.  
 */
public class UpdateOperation extends AbstractOperation implements IDoManagerOperation
{
	/**
	 * Target state that every execute and redo writes into the application; it is never changed
	 * after construction.
	 */
	private Vector<Channel> newChannels;
	
	/**
	 * Snapshot of group addresses keyed by data point index. Indices 15 to 74 hold at most their
	 * first address, and the other indices hold copies of the application's object address
	 * vectors.
	 */
	private Hashtable<Integer, Vector<GroupAddress>> addresses;
	/**
	 * Localized input texts from the snapshot, keyed by INPUT + index + suffix; keys whose value
	 * was null are absent.
	 */
	private Hashtable<String, String> localizedProps;
	
	private AlarmApplication application;
	private AlarmEditor editor;
	
	/**
	 * Deep copy of the application's configuration tree; once it is non-null it also marks the
	 * snapshot as taken.
	 */
	private ConfigNode initialConfiguration;
	private Properties ippProps;
	/**
	 * Eight circuit names from the snapshot, where an empty string stands for a name that was not
	 * set.
	 */
	private String[] messCircuitNames;
	
	/**
	 * Constructs {@link UpdateOperation} object.
	 * @param label Label of this operation.
	 * @param appl AlarmApplication that needs to be updated.
	 * @param editor AlarmEditor - the object where the application changes are initiated by user.
	 * @param newChannels Channels containing the desired application inputs.
	 */
	public UpdateOperation(String label, AlarmApplication appl, AlarmEditor editor,
		Vector<Channel> newChannels)
	{
		super(label);
		
		this.application = appl;
		this.editor = editor;
		this.newChannels = newChannels;
		
		// Registers the operation under the DoManager default undo context so that history can
		// undo and redo it.
		addContext(DoManager.getDefaultContext());
	}
	
	// Public interfaces
	
	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// storeData only captures on the first run, so executing again keeps the state from before
		// the first change.
		storeData();
		update();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// The snapshot from execute stays valid, so redo only re-applies the channels.
		update();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// After the restore, a refresh event with no source is sent inside a start/end property
		// update pair so listeners reload group addresses.
		resetData();
		// Notify that group addresses were restored
		MetaDataEvent evt = new MetaDataEvent(null, MetaDataEvent.Type.GA_REFRESHED_EVENT);
		MetaDataManager.startPropertyUpdate(evt);
		MetaDataManager.endPropertyUpdate();
		
		return Status.OK_STATUS;
	}
	
	/**
	 * Reports no single changed object to the DoManager.
	 */
	public IObject getChangedIObject() {
		return null;
	}

	public List<IObject> getRemovedIObjects() {
		return null;
	}
	
	//Internals
	
	private void copy(ConfigNode src, ConfigNode dst, boolean copyDPs)
	{		
		// The root call from resetData passes false so that the restored tree keeps out the
		// DATA_POINTS section and unnamed nodes.
		if (copyDPs == false)
		{			
			// An early return leaves dst unnamed, and the caller's name check then keeps that
			// child out of the tree.
			if (src.getName() == null || src.getName().equals("DATA_POINTS"))
				return;
		}
		
		// Copy the name of the source node to destination
		dst.setName(src.getName());
		// Copy properties of the source node to destination
		Enumeration<String> sourceProps = src.propertyKeys();
		
		if (sourceProps != null)
		{
			while (sourceProps.hasMoreElements())
			{
				String key = sourceProps.nextElement();
				
				dst.setProperty(key, src.getProperty(key));
			}
		}
		
		// Copy Children ConfigNodes to destination
		int children = src.getChildrenCount();

		if (children > 0)
		{
			for (int i = 0; i < children; i++)
			{
				ConfigNode srcChild = src.getChildAt(i);
				ConfigNode dstChild = new ConfigNode();
				
				// Children are copied depth-first into fresh nodes and are attached only if the
				// recursive copy gave them a name.
				copy(srcChild, dstChild, copyDPs);
				if (dstChild.getName() != null)
					dst.addChild(dstChild);
			}
		}
	}
	
	/**
	 * Retrieves and stores data from arrays during the operation processing.
	 */
	private void storeData()
	{
		// The guard makes the snapshot a one-time capture tied to the first execute.
		if (initialConfiguration == null)
		{	
			initialConfiguration = new ConfigNode();
			// DATA_POINTS is copied here as well, although resetData leaves that section out when
			// it writes the tree back.
			copy(application.getNode(), initialConfiguration, true);
			
			// Store IPP properties
			ippProps = (application.getIppProperties() == null ? null : (Properties)application.getIppProperties().clone());
			
			// Store input localized properties
			localizedProps = new Hashtable<String, String>();
			// The resource manager belongs to the enclosing panel, found by walking up from
			// oldParent until an IPanel or null.
			IGenericContainer parent = application.oldParent;
			
			while (parent != null && ! (parent instanceof IPanel))
				parent = parent.getParent();
			
			CPResourceManager manager = CPResourceManager.getInstance((IPanel) parent);
			int inputCount = application.getInputCount();
			
			// For each current input, five localized texts are read: description, on, fail,
			// release and failure.
			for (int i = 0; i < inputCount; i++)
			{
				String prop = AlarmApplication.INPUT + i + AlarmApplication.IN_DSC;				
				String manProp = manager.get(application, prop);
				
				if (manProp != null) localizedProps.put(prop, manProp);
				
				prop = AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_ON;
				manProp = manager.get(application, prop);
				
				if (manProp != null) localizedProps.put(prop, manProp);
				
				prop = AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_FAIL;
				manProp = manager.get(application, prop);
				
				if (manProp != null) localizedProps.put(prop, manProp);
				
				prop = AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_RELEASE;
				manProp = manager.get(application, prop);
				
				if (manProp != null) localizedProps.put(prop, manProp);
				
				prop = AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_FAILURE;
				manProp = manager.get(application, prop);
				
				if (manProp != null) localizedProps.put(prop, manProp);
			}
			
			// Also store addresses
			addresses = new Hashtable<Integer, Vector<GroupAddress>>();
			// Addresses come from the application's data point descriptors plus its object address
			// table; see copyToAddresses.
			copyToAddresses(addresses, application.getPropertyDescriptors().getDps());
			
			// CircuitNames
			messCircuitNames = new String[8];
			
			for (int i = 0; i < 8; i++)
			{
				// Circuit names use keys Circuit1.Name to Circuit8.Name.
				String manProp = manager.get(application, "Circuit" + (i + 1) + ".Name");
				
				messCircuitNames[i] = (manProp == null ? "" : manProp);
			}
		}
	}
	
	private void copyFromAddresses(Hashtable<Integer, Vector<GroupAddress>> src, List<DataPointDescriptor> dst)
	{
		// Keys are assumed to run from 0 to size-1 so they line up with descriptor indices. Only
		// the first address of each vector is restored, which matches copyToAddresses keeping one
		// address for inputs.
		for (int i = 0; i < src.size(); i++)
		{
			Vector<GroupAddress> srcAddresses = src.get(i);
			
			if (srcAddresses.size() > 0)
			{
				GroupAddress ga = srcAddresses.get(0);			
				// Avoid putting this operation in history
				DoManager.getInstance().stopAddToHistoryState();
				try
				{
					// The add runs in try/finally so history recording is turned back on even if
					// the add throws.
					dst.get(i).add(application, ga);
				}
				finally
				{
					// Restore adding to history
					DoManager.getInstance().startAddToHistoryState();
				}
			}
		}
	}
	
	private void copyToAddresses(Hashtable<Integer, Vector<GroupAddress>> dst, List<DataPointDescriptor> src)
	{
		// Every descriptor index gets an entry, and the entry is empty when the index is outside
		// 15 to 74 or has no address.
		for (int i = 0; i < src.size(); i++)
		{
			List<GroupAddress> addresses = src.get(i).getAddresses(application);
			Vector<GroupAddress> addr = new Vector<GroupAddress>();
				
			// Only the first address of an input data point is kept
			if (addresses.size() > 0 && i >= 15 && i <= 74)
			{
				GroupAddress ga = addresses.get(0);
				
				addr.add(ga);
			}
			// An index outside 15 to 74 is overwritten below by a clone of its object address
			// vector, if the object table has that index.
			dst.put(i, addr);
		}
		//\ Also addresses from HashTable from objectsGAs are stored
		Hashtable<Integer, Vector<GroupAddress>> objectsGAs = application.getObjectsGAs();
		
		// The object table is read by index 0 to size-1, and only indices outside the input range
		// 15 to 74 are taken from it.
		for(int i=0;i<objectsGAs.size();i++)
		{
			if (i < 15 || i > 74)
			{	
				Vector<GroupAddress> addrs = objectsGAs.get(i);		
				// The vector is cloned so later changes to the application's table do not alter
				// the snapshot.
				dst.put(i, (Vector<GroupAddress>)addrs.clone());
			}	
		}
		//\
	}
	
	/**
	 * Restores initial data to original values.
	 */
	private void resetData()
	{	
		// Initiate flag setting
		application.setFlag(true);
		
		// Only the input data points 15 to 74 are cleared here; other descriptors get their
		// addresses back through copyFromAddresses.
		List<DataPointDescriptor> dps = application.getPropertyDescriptors().getDps();
		
		for (int i = 0; i < dps.size(); i++)
		{
			if (i >= 15 && i <= 74)
			{
				List<GroupAddress> dpsAddresses = dps.get(i).getAddresses(application);	
				
				for (int j = 0; j < dpsAddresses.size(); j++)
				{
					// Remove address
					// Avoid putting this operation in history
					DoManager.getInstance().stopAddToHistoryState();
					try
					{
						// Each removal takes the current first address of the descriptor.
						dps.get(i).remove(application, 0);
					}
					finally
					{
						// Restore adding to history
						DoManager.getInstance().startAddToHistoryState();
					}
				}
			}
		}
		
		// Copy config without replacing DPS section
		application.getNode().clearAll();
		// clearAll runs first so that the copy gives exactly the snapshot tree minus DATA_POINTS,
		// with no children left over from update.
		copy(initialConfiguration, application.getNode(), false);
		
		// Set addresses that were present when DO was initiated
		copyFromAddresses(addresses, application.getPropertyDescriptors().getDps());
		
		// Copy IPP properties
		Properties currentIpp = application.getIppProperties(); 
		
		// If the application has no IPP properties object, none are restored. If the snapshot had
		// none, the current ones are only cleared.
		if (currentIpp != null)
		{		
			currentIpp.clear();
			
			if (ippProps != null)
			{
				Set<Object> keys = ippProps.keySet();
				
				for (Object key : keys)
				{
					currentIpp.put(key, ippProps.get(key));
				}
			}
		}
		
		// Update localized strings
		IGenericContainer parent = application.oldParent;
		
		while (parent != null && ! (parent instanceof IPanel))
			parent = parent.getParent();
		
		CPResourceManager manager = CPResourceManager.getInstance((IPanel) parent);
		int inputCount = application.getInputCount();
		
		// Texts are cleared for the current input count, which may be larger than the snapshot's,
		// and then only the captured keys are written back.
		for (int i = 0; i < inputCount; i++)
		{
			manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_DSC, null);			
			manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_ON, null);
			manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_FAIL, null);
			manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_RELEASE, null);
			manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_FAILURE, null);
		}
				
		if (localizedProps != null)
		{
			Set<String> keys = localizedProps.keySet();
			
			for (String key : keys)
			{
				manager.set(application, key, localizedProps.get(key));
			}
		}
		
		// Restore old circuit names 
		for (int i = 0; i < 8; i++)
		{
			// Circuit names are written for all eight slots, and a name that was missing in the
			// snapshot comes back as an empty string.
			manager.set(application, "Circuit" + (i + 1) + ".Name", messCircuitNames[i]);
		}
		
		// Finish flag setting
		application.setFlag(false);
	}
	
	/**
	 * Changes application properties to match the new channels.
	 */
	private void update()
	{
		// Initiate flag setting
		application.setFlag(true);
		// Unlike storeData and resetData, the panel is found from the current parent and not from
		// oldParent.
		IGenericContainer parent = application.getParent();
		
		while (parent != null && ! (parent instanceof IPanel))
			parent = parent.getParent();
		
		CPResourceManager manager = CPResourceManager.getInstance((IPanel) parent);
		Vector<Channel> children = newChannels;
		int childrenNumber = 0;
		// With 1 to 29 channels, a trailing channel with no sensor address is dropped: five
		// channels with a last one lacking a sensor give 4 inputs. With 30 or more the count is
		// capped at 30, and with none it becomes 0 below.
		if (children.size() > 0 && children.size() < 30)
		{
			// A trailing channel without sensor address is not counted
			if (children.get(children.size() - 1).getGAsensor() == null) childrenNumber = children.size()-1;
			else childrenNumber = children.size();
		}
		else
		{
			childrenNumber = 30;
		}
		//\ No channels at all
		if (children.size() == 0 ) childrenNumber = 0;
		//\ 
		int inputCount = application.getInputCount();
		List<DataPointDescriptor> dps = application.getPropertyDescriptors().getDps();
		List<GroupAddress> addresses = null;
		
		// Delete existing inputs
		
		for (int i = 0; i < inputCount; i++)
		{
			// Input i uses data point 15+2i for the sensor and 16+2i for enable, so 30 inputs
			// cover indices 15 to 74.
			addresses = dps.get(15 + 2 * i).getAddresses(application);	
			
			for (int j = 0; j < addresses.size(); j++)
			{
				// Remove address
				// Avoid putting this operation in history
				DoManager.getInstance().stopAddToHistoryState();
				try
				{
					dps.get(15 + 2 * i).remove(application, 0);
				}
				finally
				{
					// Restore adding to history
					DoManager.getInstance().startAddToHistoryState();
				}
			}
			
			addresses = dps.get(16 + 2 * i).getAddresses(application);
			
			for (int j = 0; j < addresses.size(); j++)
			{
				// Remove address
				// Avoid putting this operation in history
				DoManager.getInstance().stopAddToHistoryState();
				try
				{
					dps.get(16 + 2 * i).remove(application, 0);
				}
				finally
				{
					// Restore adding to history
					DoManager.getInstance().startAddToHistoryState();
				}
			}
			
			// The input node and its five localized texts are dropped too, so inputs beyond the
			// new count do not remain.
			application.getNode().remove(application.getNode().getChild(AlarmApplication.INPUT + i));
			
			manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_DSC, null);
			manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_ON, null);
			manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_FAIL, null);
			manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_RELEASE, null);
			manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_FAILURE, null);
		}
		
		// The mapping node is created if it is missing, and all eight circuit entries are then
		// reset to empty before inputs are assigned again.
		if (application.getNode().getChild(AlarmApplication.MAPPING) == null)
		{
			ConfigNode mapping = new ConfigNode();
			
			mapping.setName(AlarmApplication.MAPPING);
			application.getNode().addChild(mapping);
		}
		
		for (int i = 1; i <= 8; i++)
		{
			application.getNode().getChild(AlarmApplication.MAPPING).setProperty(AlarmApplication.CIRCUIT + i, "");
		}
				
		// Bit set of the circuits used by the new inputs, counted later into MES_CTS_NUM.
		int circuitBits = 0;
		
		// Create new inputs
		
		for (int i = 0; i < childrenNumber; i++)
		{
			Channel child = children.get(i);
			if ( child.getGAsensor() != null)
			{
				// Avoid putting this operation in history
				DoManager.getInstance().stopAddToHistoryState();
				try
				{
					dps.get(15 + 2 * i).add(application, child.getGAsensor());
				}
				finally
				{
					// Restore adding to history
					DoManager.getInstance().startAddToHistoryState();
				}
			}
			if (child.getGAenable() != null)
			{
				// Avoid putting this operation in history
				DoManager.getInstance().stopAddToHistoryState();
				try
				{
					dps.get(16 + 2 * i).add(application, child.getGAenable());
				}
				finally
				{
					// Restore adding to history
					DoManager.getInstance().startAddToHistoryState();
				}
			}
			
			// The input node is usually gone after the deletion loop and is then recreated with
			// the name INPUT + i.
			ConfigNode inputNode = application.getNode().getChild(AlarmApplication.INPUT + i);
			
			if (inputNode == null)
			{
				inputNode = new ConfigNode();
				
				inputNode.setName(AlarmApplication.INPUT + i);
				application.getNode().addChild(inputNode);
			}
			
			manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_DSC, child.getDescr());
			manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_ON, child.getOn());
			manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_FAIL, child.getFailure());
			manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_RELEASE, child.getAtReleasing());
			manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_FAILURE, child.getAtFailure());
			
			//\ Write to properties value only if default differs
			Byte tempValue = new Byte((byte) (child.getTypeEntry() + 1));
			
			// The type is stored one-based, so entry 0 becomes 1, and it is written only when it
			// differs from the one-based default.
			if(tempValue.compareTo((byte)((Integer)AlarmEditor.DEFAULT_VALUES.get("IN_TYPE") + 1)) != 0)
				inputNode.setProperty("IN_TYPE", tempValue);		
			//\
			
			if (child.getMonitoring() != (Integer)AlarmEditor.DEFAULT_VALUES.get("IN_MON_CYC"))
			{
				// The stored value is a boolean that tells whether the monitoring label at that
				// index equals the localized allowed2 text.
				inputNode.setProperty("IN_MON_CYC",  
						editor.getMonitorValues()[child.getMonitoring()].equals(MetaDataManager.getLocalizedString("CP-ALCU.IN_MON_CYC.allowed2")));
			}
			
			// Circuits are one-based here: circle 0 maps to circuit 1.
			int circuit = child.getCircle() + 1;  
			
			// Circuit c sets bit c+1, for example circuit 1 gives 4 and circuit 3 gives 16, so
			// each distinct circuit gives a distinct bit.
			circuitBits |= 2 << circuit;
			
			// Update mapping
			
			String oldValue = (String)application.getNode().getChild(AlarmApplication.MAPPING).getProperty(
				AlarmApplication.CIRCUIT + circuit);
			
			// Appends the input index to the comma list: "" with input 3 gives ",3", which is
			// trimmed to "3", and "3" with input 5 gives "3,5".
			String newValue = oldValue + "," + i;
			
			if (newValue.charAt(0) == ',')
				newValue = newValue.substring(1);
			
			application.getNode().getChild(AlarmApplication.MAPPING).setProperty(AlarmApplication.CIRCUIT + circuit, newValue);
		}
		
		// Modify visibility
		
		boolean[] visibleToShow = new boolean[8];
		
		// Data points DP75 to DP82 are shown only for circuits 1 to 8 that have at least one input
		// mapped.
		for (int i = 0; i < 8; i++)
		{
			String inputs = (String)application.getNode().getChild(AlarmApplication.MAPPING).getProperty(
				AlarmApplication.CIRCUIT + (i + 1));
			
			// Set visibility value
			visibleToShow[i] = ! inputs.equals("");
			
			application.setIppProperty("CP-ALCU.DATA_POINTS.DP" + (75 + i) + ".visible", "" + visibleToShow[i]);			
		}
		
		//\ Restore addresses of the object data points
		Hashtable<Integer, Vector<GroupAddress>> objectGAs = application.getObjectsGAs();
		
		// Object data points are reset to the addresses held in the application's object table:
		// existing addresses are removed first, then the table's addresses are added.
		for(Integer i : objectGAs.keySet())
		{
			DataPointDescriptor dpd = dps.get(i);
			
			List<GroupAddress> dpdAddrs=null;
			if(dpd!=null) 
			{
				dpdAddrs = dps.get(i).getAddresses(application);
			}
			else 
			{
				// A null descriptor is replaced by a new detached one, so these adds do not reach
				// the descriptor list.
				dpd = new DataPointDescriptor();
			}
			
			if(dpdAddrs!=null)
			{
				for(GroupAddress groupAddress:dpdAddrs)
				{
					dpd.remove(application, 0);
				}
				
				// The DP83 value format is cleared whenever its addresses are removed, and it is
				// set to 1 below only if addresses remain after the re-add.
				if (i == 83)
					application.setProperty("$DP83_VALUE_FORMAT", null);
			}
				
			Vector<GroupAddress> objAddrs = objectGAs.get(i);
			
			if(objAddrs!=null)
			{
				for(GroupAddress groupAddress:objAddrs)
				{
					dpd.add(application,groupAddress);
				}
				
				if (i == 83 && dpd.getAddresses(application).size() > 0) {
					application.setProperty("$DP83_VALUE_FORMAT", (byte) 1);
				}
			}
		}
		//\

		// Finally - set MES_CTS_NUM
		
		int mesCtsNum = 0;
		
		// Counts the set bits: circuits 1 and 3 give 4+16=20, which is binary 10100, so two
		// circuits.
		while (circuitBits != 0)
		{
			mesCtsNum += (circuitBits % 2);
			circuitBits /= 2;
		}
		
		// The circuit count is stored as a Byte property.
		application.setProperty("CP-ALCU.MES_CTS_NUM", new Byte((byte)mesCtsNum));
		
		// Set Circuit names
		String[] circuits = editor.getOverviewComposite().getCircuitNames();
		
		for (int i = 0; i < 8; i++)
		{
			// Circuit names come from the editor's overview composite, which must supply at least
			// eight entries.
			manager.set(application, "Circuit" + (i + 1) + ".Name", circuits[i]);
		}
		
		// Finish flag setting
		application.setFlag(false);
	}
}
