/*
 * Modal dialog for editing a panel's basic settings, with a sorted list of non-empty property
 * groups on the left and, on the right, a tab pane for the selected group plus a combo naming the
 * project's other panels. The constructor records each configuration's timestamp, and initContent
 * snapshots the property state. OK clears that snapshot and keeps the edits; closing the shell any
 * other way reverts both through the dispose listener. Selecting a list entry rebuilds the tabs
 * and returns to the previous entry if the rebuild fails.
 */
package com.zennotec.ipp.parameters.panel;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.common.PropertiesControlsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

public class PanelBasicSettingsDialog extends SettingDialog implements
		DisposeListener {

	/**
	 * All groups go to the properties manager unfiltered; only the list input drops empty ones.
	 */
	private List<PropertyDescriptorGroup> dialogProps;
    private IPanel pp;
    private PropertiesControlsManager propMngr;
    private ListViewer list;

    /**
     * Last group whose tabs were built successfully; it stays null until the first build, so the
     * first selection is never skipped.
     */
    private Object lastSelection= null;
    /**
     * Restores the list selection when building tabs for a newly picked group fails; it stays 0
     * until a build succeeds.
     */
    private int lastSelectedIndex;
	/**
	 * @param parent
	 * @param items
	 * @param panelData
	 */
	public PanelBasicSettingsDialog(final Shell parent, final List<PropertyDescriptorGroup> items, final IPanel panelData) {
		super(parent, Messages.getString("PanelBasicSettingsDialog.BasicSettings")); //$NON-NLS-1$
		dialogProps = items;
		pp = panelData;
		 // save active timestamp for every config, to revert it if user cancel changes
		for (ConfigNode node : pp.getConfigurations() ) {
			// The timestamps map already exists here because field initialisers run right after
			// the super constructor call; a non-Long property value would throw
			// ClassCastException.
			timestamps.put(node, (Long)node.getProperty("$UPDATED")); //$NON-NLS-1$
		}
	}

	protected void initContent(final Composite parent) {
		Composite mainComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		// Three columns: the list takes the first, and the bordered info area spans the other two.
		layout.numColumns=3;
		mainComposite.setLayout(layout);
		GridData data= new GridData(GridData.FILL_BOTH);
		mainComposite.setLayoutData(data);
		
    	createList(mainComposite);
		
		//Group
		Composite infoBorderComposite= new Composite(mainComposite, SWT.NONE);
		infoBorderComposite.setBackground(ColorHolder.outlineContentProjectDialogColor);
		GridLayout infoBorderLayout = new GridLayout();
		infoBorderLayout.horizontalSpacing=0;
		infoBorderLayout.marginWidth=1;
		infoBorderLayout.marginLeft=0;
		infoBorderLayout.marginHeight=1;
		infoBorderComposite.setLayout(infoBorderLayout);
		GridData infoBorderGridData = new GridData(GridData.FILL_BOTH);
		infoBorderGridData.horizontalSpan=2;
		infoBorderGridData.widthHint=450;
		infoBorderComposite.setLayoutData(infoBorderGridData);
		
		Composite infoComposite= new Composite(infoBorderComposite, SWT.NONE);
		GridLayout infoLayout = new GridLayout();
		infoLayout.horizontalSpacing=0;
		infoLayout.marginWidth=10;
		infoLayout.marginHeight=9;
		infoLayout.marginTop=2;
		infoLayout.marginBottom=1;
		infoLayout.numColumns=4;
		infoComposite.setLayout(infoLayout);
		infoComposite.setBackground(ColorHolder.backgroundPageColor);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan=3;
		gridData.horizontalIndent=0;
		infoComposite.setLayoutData(gridData);
		
		// The manager gets every group, not the filtered list, and markState takes the snapshot
		// that widgetDisposed reverts to.
		propMngr = new PropertiesControlsManager(shell, dialogProps, pp, backgroundBottom );
		propMngr.markState();
		
		Combo copyFromCombo = propMngr.createComboBox(infoComposite, Messages.getString("PropertiesControlsManager.CopySettings"), null, 130, 200); //$NON-NLS-1$
		// Collects every panel on every level except this one; no type check is applied.
		Vector<IObject> sameTypeObjects = getAllObjectsForType(pp);
		// Items are offset by one because of the blank first entry, so item k names element k-1 of
		// this data vector.
		copyFromCombo.setData(sameTypeObjects);
		copyFromCombo.setItems(convertToStringArray(sameTypeObjects));
		
		propMngr.createEmptyTabPane(infoComposite);
		// A programmatic setSelection does not notify SWT listeners, so a synthetic event is sent
		// to build the first group's tabs before the dialog appears; on an empty list the element
		// is null and no tabs are built.
		list.getList().setSelection(0);
		Event ev = new Event();
		ev.widget= list.getList();
		widgetSelected(new SelectionEvent(ev));
		shell.addDisposeListener(this);
	}

	
    private void createList(Composite parent){
		//Property group list composite
		Composite listComposite= new Composite(parent, SWT.NONE);
		listComposite.setBackground(ColorHolder.outlineContentProjectDialogColor);
		GridLayout layout = new GridLayout();
		
		layout.marginHeight= 1;
		layout.marginWidth=0;
		layout.marginLeft=1;
		layout.horizontalSpacing=0;
		layout.verticalSpacing=0;
		listComposite.setLayout(layout);
		GridData gridData = new GridData(GridData.BEGINNING| GridData.FILL_VERTICAL);
		listComposite.setLayoutData(gridData);
		
		list = new ListViewer(listComposite, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		
		GridData gd = new GridData(SWT.TOP, SWT.FILL, false, true);
		gd.widthHint= 249; 
		list.getList().setLayoutData(gd);
		list.getList().setBackground(ColorHolder.groupBackgroundColor);

		// getFontData returns copies, so the list's current font is not changed; the derived
		// 8-point Arial font is owned here and freed when the list is disposed.
		Font font = list.getList().getFont();
		FontData[] fontData = font.getFontData();
		for(int i=0; i < fontData.length; ++i) {
			  FontData fontData2 = fontData[i];
			  fontData2.setHeight(8);
			  fontData2.setName("Arial"); //$NON-NLS-1$
		}
		final Font f1 = new Font(null, fontData);
		list.getList().setFont(f1);
		list.getList().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				f1.dispose();
			}
		});

		
		list.setContentProvider(new ListPropertiesContentProvider());
		list.setLabelProvider(new ListPropertiesLabelProvider());
		list.setSorter(new ViewerSorter());

		// The content provider receives an array of the non-empty groups.
		list.setInput(removeEmptyPropGroups(dialogProps).toArray());
		// This dialog is the listener, and widgetSelected tells the list apart from the buttons by
		// event source.
		list.getList().addSelectionListener(this);

	
	}

	protected void okPressed() {
		if (propMngr != null) {
			 // An incomplete form leaves the dialog open with nothing cleared.
			 if ( !propMngr.isCompleted()  ) {
				return;
			}
			// The manager is nulled before the shell is disposed, so widgetDisposed sees null and
			// skips the revert; reversing this order would undo the accepted edits.
			propMngr.clearMarkedState();
			propMngr.dispose();
			propMngr = null;
		}
		shell.dispose();

	}

	public void widgetSelected(SelectionEvent event) {
		Object src = event.getSource();
		if( src == helpButton )
			HelpUtil.openHelp( "modal_defaultpanelsettings" ); //$NON-NLS-1$

		else if (src == list.getList()) {
			ISelection selection = list.getSelection();
			Object element = ((IStructuredSelection)selection).getFirstElement();
			int selectedIndex = list.getList().getSelectionIndex();
			// Clicking the group that is already shown does not rebuild its tabs.
			if (lastSelection != null && lastSelection.equals(element)) {
				return;
			}
			
			if (element instanceof PropertyDescriptorGroup) {
				PropertyDescriptorGroup el = (PropertyDescriptorGroup)element;
				// Width flags are reset so each group's controls are sized afresh.
				propMngr.setComboMaxWith(false);
				propMngr.setLabelComboMaxWidth(false);
				propMngr.setLabelRangeMaxWidth(false);
				if (propMngr.createTabItems(el.getDialogSubGroups())) { // success
					lastSelection= element;
					lastSelectedIndex= selectedIndex;
				} else {
					// A failed build puts the list back on the last good entry, and the old tabs
					// stay in place.
					list.getList().setSelection(lastSelectedIndex);
				}
			}
			
			
		} else {
			super.widgetSelected(event);
		}
	}

	protected void resizeShell(){
		// The dialog always opens at a fixed 1000 by 705 size.
		this.setSize(1000, 705);
	}

	public Object open() {
		try {
			return super.open();
		} finally {
			// If the manager still exists when open returns, its snapshot is dropped and it is
			// disposed with no revert.
			if (propMngr != null) {
				propMngr.clearMarkedState();
				propMngr.dispose();
				propMngr = null;
			}
		}
	}

	public void widgetDisposed(DisposeEvent e) {
		// A non-null manager means OK did not finish, for example after cancel or closing the
		// window, so properties and configuration timestamps both go back to their recorded
		// values.
		if (propMngr != null) {
			propMngr.revertState();
			propMngr.dispose();
			revertTimestamp();
			propMngr = null;
		}
		
	}
	private List<PropertyDescriptorGroup>removeEmptyPropGroups(final List<PropertyDescriptorGroup> groups)  {
		List<PropertyDescriptorGroup> result = new ArrayList<PropertyDescriptorGroup>();
		for (int i = 0; i < groups.size(); i++) {
			List<PropertyDescriptor> props = groups.get(i).getProperties();
			List<PropertyDescriptorGroup> subGroups = groups.get(i).getDialogSubGroups();
			// A group is dropped only when both its properties and its dialog subgroups are null
			// or empty; a group with no properties but one subgroup stays.
			if ((props == null || props.isEmpty()) && (subGroups == null || subGroups.isEmpty())) { 
				continue;
			}
			result.add(groups.get(i));
		}
		return result;
	}
	
	public Vector<IObject> getAllObjectsForType(IPanel currentPanel) {
		Vector<IObject> results = new Vector<IObject>();
		Project project = Project.getActiveProject();
		Vector<String> v = project.getLevels();
		// Null levels yield an empty vector, which leaves the combo with only its blank entry.
		if (v != null) {
			Iterator<String> it = v.iterator();
			while (it.hasNext()) {
				String level = it.next();
				Vector<IPanel> panels = project.getPanels(level);
				if (panels != null) {
					Iterator<IPanel> nodes = panels.iterator();
					while (nodes.hasNext()) {
						IPanel panel = nodes.next();
						// Panels are added in level order, and equals decides which one is the
						// current panel.
						if (!panel.equals(currentPanel)) {
							 results.add(panel);
						}
					}
				}
			}
		}
		return results;
	}
	
	private String[] convertToStringArray(final Vector<IObject>objects) {
		// Returns null for null input; initContent always passes a vector.
		if (objects == null ) {
			return null;
		}
		// The array has one slot more than the object count: with 3 panels it holds 4 items, a
		// blank entry and then the three slash-separated paths.
		String[] res= new String[objects.size() + 1];
		res[0]=""; //$NON-NLS-1$
		for (int i = 0; i < objects.size(); i++) {
			res[i+1] = ObjectUtil.getPath(objects.elementAt(i), '/');
		}
		return res;
	}
	
	private Map<ConfigNode, Long> timestamps = new HashMap<ConfigNode, Long>() ;
	
	private void revertTimestamp() {
		 Set<ConfigNode> keys = timestamps.keySet();
		for (Iterator<ConfigNode> iterator = keys.iterator(); iterator
				.hasNext();) {
			ConfigNode obj =  iterator.next();
			// Every value recorded by the constructor is written back, including null when a
			// configuration had none.
			obj.setProperty("$UPDATED", timestamps.get(obj)); //$NON-NLS-1$
		}
	}
	
}
