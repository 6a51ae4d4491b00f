/*
 * Undoable operation whose execute makes no change and which only acts on undo and redo. Undo
 * first snapshots the application's ConfigNode tree and its IPP properties, then calls clearGAs
 * with the stored event. Redo rebuilds the live node and properties from that snapshot. resetData
 * therefore needs storeData to have run first, which the undo-before-redo order provides.
 */
package com.zennotec.ipp.impl.editors.app.irremote;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;

import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class AddOperation extends AbstractOperation implements IDoManagerOperation {

	private IRRemoteEditorApplication application;
	private MetaDataEvent evt;

	private ConfigNode initialConfiguration;
	private Properties ippProps;

	public AddOperation(String label, IRRemoteEditorApplication appl,
			MetaDataEvent evt) {
		super(label);
		this.application = appl;
		this.evt = evt;
		// Adds the operation to the DoManager default context, so it belongs to the history kept
		// for that context.
		this.addContext(DoManager.getDefaultContext());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.operations.AbstractOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
	 */
	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// Nothing happens here. The work is done in undo (snapshot then clear) and redo (restore).
		return Status.OK_STATUS;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.operations.AbstractOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
	 */
	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		resetData();
		return Status.OK_STATUS;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.operations.AbstractOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
	 */
	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// Snapshot the current configuration before clearing, so redo can restore it.
		storeData();
		application.clearGAs(evt);
		return Status.OK_STATUS;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getChangedIObject()
	 */
	public IObject getChangedIObject() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getRemovedIObjects()
	 */
	public List<IObject> getRemovedIObjects() {
		return null;
	}

	/**
	 * Deep copy: sets the name, copies every property, then recurses into a fresh ConfigNode for
	 * each child. It only adds and never removes existing children of target. For example, a
	 * source with 2 children that each have 1 child adds 4 new nodes under target.
	 */
	private void copy(ConfigNode source, ConfigNode target) {
		target.setName(source.getName());
		Enumeration<String> eum = source.propertyKeys();
		if (eum != null) {
			while (eum.hasMoreElements()) {
				String key = eum.nextElement();
				target.setProperty(key, source.getProperty(key));
			}
		}
		int count = source.getChildrenCount();
		if (count > 0) {
			for (int i=0; i<count; i++) {
				ConfigNode sn = source.getChildAt(i);
				ConfigNode tn = new ConfigNode();
				copy(sn,tn);
				target.addChild(tn);
			}
		}
	}

	public void storeData() {
		// Only the first undo takes a snapshot, so after undo, redo and undo again the original
		// snapshot is kept.
		if (this.initialConfiguration == null) {
			this.initialConfiguration = new ConfigNode();
			copy(this.application.getNode(),this.initialConfiguration);
			// Stores a clone so later puts and removes on the live properties leave the snapshot
			// unchanged.
			this.ippProps = application.getIppProperties() == null ? null : (Properties)application.getIppProperties().clone();
		}
	}

	public void resetData() {
		// The node is cleared first because copy only adds children and would otherwise duplicate
		// them.
		this.application.getNode().clearAll();
		copy(this.initialConfiguration,this.application.getNode());
		Properties props = this.application.getIppProperties();
		if (props != null) {
			// The same Properties object is cleared and refilled in place. If no snapshot of the
			// properties exists, it is left empty.
			props.clear();
			if (this.ippProps != null) {
				for (Object object : this.ippProps.keySet()) {
					props.put(object,this.ippProps.get(object));
				}
			}
		}
	}
}
