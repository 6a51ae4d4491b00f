/*
 * Pairs a single-selection list of panel names with Add, Modify and Remove buttons, and keeps a
 * panel vector whose indices match the list rows. Add and Modify open ListObjectsDialogImpl and
 * copy the chosen objects into both the list and the vector; Remove deletes the same index from
 * both. A second set of caller-supplied buttons is enabled only while the list has items.
 * addButtons(Button[]) and addPanels must be called before the user can act, because the selection
 * handler touches both the buttons array and the panels vector.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.resources.FontsHolder;

import java.util.ArrayList;
import java.util.Vector;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

public class ListViewerComposite implements SelectionListener, ISelectionChangedListener {
	
	/**
	 * The only input type; the Add and Modify branches run only when inputType has this value.
	 */
	public static final int IOBJECTS_INPUT_VIEWER = 2;

	private Vector<IPanel> panels;
	private List swtList;
	private Button buttonAdd;
	private Button buttonRemove;
	private Button buttonModify;
	private String labelText;
	private int inputType = IOBJECTS_INPUT_VIEWER;
	/**
	 * Always true here, so an object whose name is already in the list is never added again.
	 */
	private boolean unique;
	
	/**
	 * Caller-owned buttons, separate from Add, Modify and Remove. enableButtons iterates this
	 * array, so it must be set before any enableButtons call.
	 */
	private Button[] buttons;
	
	private String helpId;
	
	public ListViewerComposite(Composite parent, String labelText, String helpId) {
	
		this.labelText = labelText;
		unique = true;
		this.helpId = helpId;
	
		Composite viewerComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.numColumns = 2;
		viewerComposite.setLayout(layout);
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		viewerComposite.setLayoutData(data);
		viewerComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);
		// The list is created before the button column so that it takes the first of the two grid
		// columns.
		init(viewerComposite);
		addButtons(viewerComposite);
	}

	public void addButtons(Button[] buttons) {
		this.buttons = buttons;
		enableButtons();
	}

	/**
	 * Stores the caller's vector rather than a copy, so later Add, Modify and Remove actions
	 * change that same vector.
	 */
	public void addPanels(Vector<IPanel> panels) {
		this.panels = panels;
		for (int i = 0; i < panels.size(); i++) {
			// Inserting at index i keeps each list row at the same position as its panel in the
			// vector.
			swtList.add(panels.get(i).getName(), i);
		}
		enableButtons();
	}
	
	private void init(Composite parent) {
		Composite viewerComp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1,false);
		viewerComp.setLayout(gl);
		
		ListViewer listViewer = new ListViewer(viewerComp, SWT.SINGLE | SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL);
		swtList = listViewer.getList();
		GridData data = new GridData();
		data.widthHint = 150;
		data.heightHint = 80;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		swtList.setLayoutData(data);
		listViewer.addSelectionChangedListener(this);
		swtList = listViewer.getList();
		
	}

	private void addButtons(Composite parent) {
		// create a parent for buttons
		Composite buttonsComp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1,false);
		buttonsComp.setLayout(gl);
		GridData gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		buttonsComp.setLayoutData(gd);

		buttonAdd = createButton(buttonsComp, Messages.getString("menu.PrintAll.add"));
		buttonModify = createButton(buttonsComp, Messages.getString("menu.PrintAll.modify"));
		buttonRemove = createButton(buttonsComp, Messages.getString("menu.PrintAll.remove"));
			
		buttonModify.setEnabled(false);
		buttonRemove.setEnabled(false);
	}
	
	private Button createButton(Composite parent, String name) {
		Button btn = new Button(parent, SWT.PUSH);
		btn.setText(name);
		btn.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData data = new GridData(16512);
		data.widthHint = 70;
		data.heightHint = 20;
		btn.setLayoutData(data);
		btn.addSelectionListener(this);
		return btn;
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {		
	}

	public void widgetSelected(SelectionEvent e) {
		Object src = e.getSource();

		if (src == buttonAdd) {
			if (inputType == IOBJECTS_INPUT_VIEWER) {
				ListObjectsDialogImpl dialog = new ListObjectsDialogImpl(swtList.getShell(), labelText, true, helpId);
				dialog.open();
				Vector<IObject> selected = dialog.getSelectedElements();
				
				if (selected != null) {
					for (IObject object: selected){
						// Duplicates are found by name only, so two different objects with the
						// same name can't both be added. Each selected object is cast to IPanel.
						if(!unique || !alreadyInside(object)) {
							swtList.add(object.getName());
							panels.add((IPanel)object);
						}
					}
				}
			} 
		} else if (src == buttonRemove) {
			// The list row index is also the vector index, which holds only while both are changed
			// together as they are here.
			int index = swtList.getSelectionIndex();
			if (index != -1) {
				swtList.remove(index);
				panels.remove(index);
			}
		} else if (src == buttonModify) {
			// Modify opens the dialog in single-selection mode. If the chosen name is already in
			// the list, including the row being replaced, nothing changes.
			int index = swtList.getSelectionIndex();
			if (index != -1) {
				if(inputType == IOBJECTS_INPUT_VIEWER) {
					ListObjectsDialogImpl dialog = new ListObjectsDialogImpl(swtList.getShell(), labelText, false, helpId);
					dialog.open();
					Vector<IObject> selected = dialog.getSelectedElements();
					
					if (selected != null) {
						for (IObject object: selected) {
							if (!unique || !alreadyInside(object)) {
								swtList.setItem(index, object.getName());
								panels.set(index, (IPanel)object);
							}
						}
					}
				} 
			}
		}
		// Button states are refreshed after every action, because Remove can clear the selection
		// or empty the list.
		updateButtonsState();
		enableButtons();
	}
	
	private void enableButtons() {
		for (int i = 0; i < buttons.length; i++) {
			// Each external button is enabled exactly when the list has at least one item.
			buttons[i].setEnabled(swtList.getItemCount() != 0);
		}
	}
	
	/**
	 * Compares the visible names, not the panel objects themselves.
	 */
	private boolean alreadyInside(IObject object){
		String[] list = swtList.getItems();
		for (String name : list) {
			if (name.equals(object.getName()))
				return true;
		}
		return false;
	}
	
	public void selectionChanged(SelectionChangedEvent event) {
		updateButtonsState();
	}

	private void updateButtonsState() {
		boolean hasSelection = swtList.getSelectionIndex() != -1;
		buttonModify.setEnabled(hasSelection);
		buttonRemove.setEnabled(hasSelection);
	}

	public Vector<IPanel> getData(){
		return panels;
	}
	
	/**
	 * Creates List from array. 
	 * @param array values
	 * @return list
	 */
	public static java.util.List<Object> arrayToList(Object[] array) {
		// Copies the elements in order; a null array throws NullPointerException.
		java.util.List<Object> result = new ArrayList<Object>();
		for (int i = 0; i < array.length; i++)
			result.add(array[i]);
		return result;
	}
	
	/**
	 * Creates String array from List.
	 * @param list
	 * @param startIndex
	 * @return String array
	 */
	public static String[] listToArray(java.util.List<Object> list, int startIndex) {
		if (list == null)
			return new String[0];			
		// The result holds the elements from startIndex to the end; for example, size 5 and
		// startIndex 2 give 3 elements, indices 2 to 4. A startIndex greater than the size makes
		// the array length negative, which throws.
		String[] result = new String[list.size() - startIndex];
		for (int i = startIndex; i < list.size(); i++)
			result[i - startIndex] = ( list.get(i) == null ? null : list.get(i).toString());
		return result;
	}
	
	/**
	 * Add follows the flag directly, while Modify and Remove also need a selected row. The
	 * external buttons are left unchanged.
	 */
	public void setEnabled(boolean enabled) {
		swtList.setEnabled(enabled);
		buttonAdd.setEnabled(enabled);
		boolean hasSelection = swtList.getSelectionIndex() != -1;
		buttonModify.setEnabled(enabled && hasSelection);
		buttonRemove.setEnabled(enabled && hasSelection);
  }
}
