/*
 * Shows a dialog that edits the sub-properties of one entry of a numbered property on an object.
 * initContent wraps those sub-properties in a single PropertyDescriptorGroup, marks the manager's
 * state and builds one tab pane. okPressed refuses to close while the manager reports it is not
 * completed. okPressed, the finally block of open and widgetDisposed each release the manager and
 * null the field, so whichever runs first does the cleanup and the others skip it. Only
 * widgetDisposed reverts the edited values and the "$UPDATED" timestamp.
 */
package com.zennotec.ipp.parameters.common;

import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.NumberedPropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.parameters.LogUtils;
import com.zennotec.ipp.parameters.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class PropertiesEditorDialog extends SettingDialog implements DisposeListener {

	/** Manager of the property controls */
	private PropertiesControlsManager propMngr;

	private IObject iObject;

	private PropertyData propData;

	private long timestamp;

	private boolean hasTimestamp;

	private int parentIndex;

	private int selectionIndex;

	public PropertiesEditorDialog(Shell parent, IObject iObject, PropertyData propData, int parentIndex, int selectionIndex) {
		super(parent, Messages.getString("ApplicationsSettingsDialog.Parameters")); //$NON-NLS-1$
		this.iObject = iObject;
		this.propData = propData;
		this.parentIndex = parentIndex;
		this.selectionIndex = selectionIndex;
		// "$UPDATED" may be missing on the object; then there is no timestamp to restore.
		Long updated = (Long)this.iObject.getProperty("$UPDATED"); //$NON-NLS-1$
		// hasTimestamp is kept separately, so a stored value of 0 is still restored.
		this.hasTimestamp = updated != null;
		if (this.hasTimestamp)
			this.timestamp = updated;
	}

	protected void initContent(Composite parent){
		//Main composite
		Composite mainComposite = new Composite(parent,SWT.NONE);
		GridLayout layout=new GridLayout();
		layout.horizontalSpacing = 0;
		layout.marginWidth=0;
		layout.marginHeight=0;
		mainComposite.setLayout(layout);
		mainComposite.setBackground(ColorHolder.applicationBackgroundColor);
		GridData data=new GridData(GridData.FILL_BOTH);
		mainComposite.setLayoutData(data);

		/* Info area */
		Composite infoBorderComposite=new Composite(mainComposite,SWT.NONE);
		infoBorderComposite.setBackground(ColorHolder.outlineContentProjectDialogColor);
		GridLayout infoBorderLayout = new GridLayout();
		infoBorderLayout.horizontalSpacing = 0;
		infoBorderLayout.marginWidth = 1;
		infoBorderLayout.marginLeft = 0;
		infoBorderLayout.marginHeight = 1;
		infoBorderComposite.setLayout(infoBorderLayout);
		GridData infoBorderGridData = new GridData(GridData.FILL_BOTH);
		infoBorderGridData.widthHint = 450;
		infoBorderComposite.setLayoutData(infoBorderGridData);

		Composite infoComposite = new Composite(infoBorderComposite,SWT.NONE);
		GridLayout infoLayout = new GridLayout();
		infoLayout.horizontalSpacing = 0;
		infoLayout.marginWidth = 10;
		infoLayout.marginHeight = 9;
		infoLayout.marginTop = 2;
		infoLayout.marginBottom = 1;
		infoLayout.numColumns = 4;
		infoComposite.setLayout(infoLayout);
		infoComposite.setBackground(ColorHolder.backgroundPageColor);

		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		gridData.horizontalIndent = 0;
		infoComposite.setLayoutData(gridData);

		//populate properties group
		PropertyDescriptor pd =  propData.getProp();
		ArrayList<PropertyDescriptorGroup> propsGroups = new ArrayList<PropertyDescriptorGroup>();
		PropertyDescriptorGroup group = new PropertyDescriptorGroup();

		NumberedPropertyDescriptor numPD = pd.getNumberedHelper();
		// Uses the description key, or the id when there is none, plus the 1-based index: key
		// "Channel" with selectionIndex 0 gives "Channel 1".
		String name = (numPD.getDescriptionKey(iObject) != null ? numPD.getDescriptionKey(iObject) : numPD.getId()) + " " + (selectionIndex+1);

		PropertyDescriptor numberedParent = numPD.getNumberedParent();
		if (numberedParent != null) {
			String parentName = (numberedParent.getDescriptionKey(iObject) != null ? numberedParent.getDescriptionKey(iObject) : numberedParent.getId());
			// With a numbered parent, the parent's label and 1-based index go in front: parent
			// "Port" with parentIndex 2 gives "Port 3 Channel 1".
			name =  parentName + " " + (parentIndex+1) + " " + name;
		}

		group.setNameKey(name);
		// Only the sub-properties of the selected entry become the group's property ids, so the
		// tab pane shows just that entry.
		List<PropertyDescriptor> pds = numPD.getSubProperties(selectionIndex);
		for (PropertyDescriptor subPd : pds) {
			group.addProperty(subPd.getId());
		}
		propsGroups.add(group);
		propMngr = new PropertiesControlsManager(shell,propsGroups,iObject,backgroundBottom);
		// Marks state before any control is created, so revertState can undo every later edit.
		propMngr.markState();
		propMngr.createTabPane(infoComposite);

		parent.addDisposeListener(this);
	}

	public void widgetSelected(SelectionEvent event) {

		Object src = event.getSource();

		if(src==helpButton)
			HelpUtil.openHelp("modal_appprogramming");

		super.widgetSelected(event);
	}

	protected void okPressed(){
		if (propMngr != null) {
			// Returning here keeps the shell open and the manager alive, so the user can correct
			// the values.
			if(!propMngr.isCompleted()) //don't allow to close the dialog on errors
				return;

			propMngr.clearMarkedState();
			propMngr.dispose();
			propMngr = null;
		}

		// The shell is hidden rather than disposed. If it is disposed later, widgetDisposed finds
		// propMngr null and never touches the iObject nulled by release.
		shell.setVisible(false);
		release();
	}

	private void release(){
		iObject = null;
	}

	protected void resizeShell () {
		setSize(600,690);
	}

	public Object open() {
		try {
			return super.open();
		} catch (Exception e) {
			LogUtils.log(IStatus.ERROR,"Error in open()", e); //$NON-NLS-1$
			return null;
		} finally {
			// Still non-null only if neither okPressed nor widgetDisposed already released the
			// manager.
			if (propMngr != null) {
				propMngr.clearMarkedState();
				propMngr.dispose();
				propMngr = null;
			}
		}
	}

	public void widgetDisposed(DisposeEvent e) {
		// The null check makes this a no-op after OK, so accepted edits and the timestamp are not
		// reverted.
		if (propMngr != null) {
			propMngr.revertState();
			propMngr.dispose();
			revertTimestamp();
			propMngr = null;
		}
	}

	private void revertTimestamp() {
		if (hasTimestamp)
			iObject.setProperty("$UPDATED", timestamp); //$NON-NLS-1$
	}
}
