/*
 * An undoable operation in the DoManager default context that runs clearGAs on an AlarmApplication
 * and can restore the state from before it. The first execute or redo snapshots the application's
 * configuration tree, its ipp properties and the localized texts of each input, and later calls
 * keep that first snapshot. Undo clears the live tree, deep-copies the snapshot back into it,
 * refills the ipp properties in place, rewrites the localized texts and refreshes the template
 * editor's object tree.
 */
package com.zennotec.ipp.impl.editors.app.alarm;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.editors.core.EditorArea;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * <p>Implements undo/redo function for alarm editor.</p>
 */
public class RemoveOperation extends AbstractOperation implements IDoManagerOperation {
	
	/**
	 * Localized texts captured per input key; only non-null values are kept.
	 */
	private Hashtable<String, String> localizedProps;
	private AlarmApplication application;
	private MetaDataEvent evt;
	/**
	 * Deep copy of the application's node, taken once; null until storeData first runs.
	 */
	private ConfigNode initialConfiguration;
	private Properties ippProps;
	public RemoveOperation(String label, AlarmApplication appl, MetaDataEvent evt) {
		super(label);
		application = appl;
		this.evt = evt;
		addContext(DoManager.getDefaultContext());
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// The snapshot must be taken before clearGAs changes the application.
		storeData();
		application.clearGAs(evt);
		return Status.OK_STATUS;
	}

	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// storeData keeps the snapshot from execute, so redo does not replace it with the cleared
		// state.
		storeData();
		application.clearGAs(evt);
		return Status.OK_STATUS;
	}

	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		resetData();
		return Status.OK_STATUS;
	}

	public IObject getChangedIObject() {
		return null;
	}

	public List<IObject> getRemovedIObjects() {
		return null;
	}

	/**
	 * Copies the source into the destination. If source has children then copy will be called recursively until all tree is copied.
	 * @param src: source - the root of which must be copied.
	 * @param dst: the destination - where to place it.
	 */
	private void copy(ConfigNode src,ConfigNode dst){
		// Copies the name and each property value, then builds a new node for each child
		// recursively, so the result shares no ConfigNode with src.
		dst.setName(src.getName());
		Enumeration<String> sourceProps= src.propertyKeys();
		if(sourceProps!=null){
			while(sourceProps.hasMoreElements()) {
				String key= sourceProps.nextElement();
				dst.setProperty(key,src.getProperty(key));
			}
		}
		// Children are appended to dst, so dst must start empty; resetData clears the live node
		// before copying into it.
		int children=	src.getChildrenCount();
		if(children>0){
			for (int i=0; i<children; i++) {
				ConfigNode srcChild= src.getChildAt(i);
				ConfigNode dstChild=new ConfigNode();
				copy(srcChild,dstChild);
				dst.addChild(dstChild);
			}
		}
	}
	public void storeData() {
		// Takes the snapshot only once, so an operation that is undone and redone reuses the state
		// captured before its first execute.
		if(initialConfiguration==null){
			initialConfiguration=new ConfigNode();
			copy(application.getNode(),initialConfiguration);
			// The clone keeps the snapshot apart from later changes to the live Properties; a
			// missing Properties object is stored as null.
			ippProps = application.getIppProperties() == null ? null : (Properties)application.getIppProperties().clone();			localizedProps=new Hashtable<String, String>();
			// The panel is found by climbing from oldParent, and its resource manager supplies the
			// localized strings.
			IGenericContainer container=application.oldParent;
			while(container!=null && !(container instanceof IPanel)){
				container=container.getParent();
			}
			CPResourceManager r=CPResourceManager.getInstance((IPanel)container);
			int inputCount=application.getInputCount();
			for(int i=0; i<inputCount; i++){
				// Each key is the INPUT prefix, the input index and a suffix, with five texts read
				// per input; for example, inputCount 3 gives up to 15 entries.
				String prop= AlarmApplication.INPUT+i+AlarmApplication.IN_DSC;
				String manProp=r.get(application,prop);
				if(manProp!=null) localizedProps.put(prop, manProp);
				 prop= AlarmApplication.INPUT+i+AlarmApplication.IN_TXT_ON;
				 manProp=r.get(application,prop);
				if(manProp!=null) localizedProps.put(prop, manProp);
				 prop= AlarmApplication.INPUT+i+AlarmApplication.IN_TXT_FAIL;
				 manProp=r.get(application,prop);
				if(manProp!=null) localizedProps.put(prop, manProp);
				 prop= AlarmApplication.INPUT+i+AlarmApplication.IN_TXT_RELEASE;
				 manProp=r.get(application,prop);
				if(manProp!=null) localizedProps.put(prop, manProp);
				 prop= AlarmApplication.INPUT+i+AlarmApplication.IN_TXT_FAILURE;
				 manProp=r.get(application,prop);
				if(manProp!=null) localizedProps.put(prop, manProp);
			}

		}
	}

	public void resetData() {
		// Clearing first makes the copy produce exactly the snapshot tree instead of adding to the
		// current children.
		application.getNode().clearAll();
		copy(initialConfiguration,application.getNode());
		Properties currentIpp = application.getIppProperties();
		if (currentIpp != null) {
			// The live Properties object is refilled rather than replaced, so holders of it see
			// the restored values; with no snapshot it stays empty.
			currentIpp.clear();
			if (ippProps != null)
				for (Object key : ippProps.keySet())
					currentIpp.put(key, ippProps.get(key));
		}
		IGenericContainer container=application.oldParent;
		while(container!=null && !(container instanceof IPanel)){
			container=container.getParent();
		}
		CPResourceManager r=CPResourceManager.getInstance((IPanel)container);
		int inputCount=application.getInputCount();
		for(int i=0; i<inputCount; i++){
			// Each of the five texts per input is first set to null, so a text absent at snapshot
			// time does not survive the undo.
			r.set(application,AlarmApplication.INPUT+i+AlarmApplication.IN_DSC, null);
			r.set(application,AlarmApplication.INPUT+i+AlarmApplication.IN_TXT_ON, null);
			r.set(application,AlarmApplication.INPUT+i+AlarmApplication.IN_TXT_FAIL, null);
			r.set(application,AlarmApplication.INPUT+i+AlarmApplication.IN_TXT_RELEASE, null);
			r.set(application,AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_FAILURE, null);
		}
		// Then only the texts present at snapshot time are written back.
		if(localizedProps!=null){
			for (String key: localizedProps.keySet()) {
				r.set(application,key,localizedProps.get(key));
			}
		}
		// Redraws the object tree so it shows the restored state.
		EditorArea.getTemplateEditor().refreshObjectTree();
	}
}
