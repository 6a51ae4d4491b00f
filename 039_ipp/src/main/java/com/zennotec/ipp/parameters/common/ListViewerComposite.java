/*
 * Shows a variable-length list property as a multi-select list with Add, Modify and Remove
 * buttons. setProperty binds the descriptor and object, chooses the input mode (free strings
 * through InputPropertiesDialog, or object names through ListObjectsDialogImpl) and takes the item
 * limit from the property's maximum. Every edit writes the whole item list back through
 * setPropertyValues, which then reloads the list from the property. updateButtonsState afterwards
 * enables Add only below the limit, Modify only with exactly one selected item, and Remove with
 * any selection.
 */
package com.zennotec.ipp.parameters.common;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.VarLenListPropertyDescriptor;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.ParamUtils;
import com.zennotec.ipp.parameters.controlframes.InputPropertiesDialog;
import com.zennotec.ipp.parameters.dialogs.ListObjectsDialogImpl;

import java.util.Iterator;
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

/**
 * List for string values You can add new items, delete or modify them
 */
public class ListViewerComposite implements SelectionListener,
		ISelectionChangedListener {

	/**
	 * Input modes passed as the type argument of setProperty.
	 */
	public static final int STRINGS_INPUT_VIEWER = 1;
	public static final int IOBJECTS_INPUT_VIEWER = 2;

	private List swtList;

	private Button buttonAdd;
	private Button buttonRemove;
	private Button buttonModify;
	private String labelText;

	private VarLenListPropertyDescriptor property;
	private IObject object;

	/**
	 * Default of 2 until setProperty replaces it with the property's maximum; Add does nothing
	 * once the item count reaches it.
	 */
	private int limitCount = 2; // Limit for user list
	private int inputType = STRINGS_INPUT_VIEWER; // Strings input by default
	private IObject.Type objectType;
	/**
	 * Set to true only for panel object types in object mode, and no later setProperty call sets
	 * it back to false.
	 */
	private boolean unique;
	private String helpId;

	/**
	 * Two grid columns: the list on the left spanning three rows, and a one-column button stack on
	 * the right.
	 */
	public ListViewerComposite(Composite parent, String labelText,
			String helpId) {
		this.labelText = labelText;
		this.helpId = helpId;

		Composite viewerComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.numColumns = 2;
		viewerComposite.setLayout(layout);
		GridData data = new GridData();
		data.horizontalSpan = 3;
		data.grabExcessHorizontalSpace = true;
		viewerComposite.setLayoutData(data);

		init(viewerComposite);
		addButtons(viewerComposite); // Add button list
	}

	/**
	 * Init list using JFace API
	 * 
	 * @param parent
	 */
	private void init(Composite parent) {

		// Called from the constructor while property is still null, so the list starts empty until
		// setProperty fills it. MULTI allows several items to be removed at once.
		ListViewer listViewer = new ListViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.MULTI | SWT.BORDER);
		swtList = listViewer.getList();
		GridData data = new GridData();
		data.widthHint = 90;
		data.heightHint = 80;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.verticalSpan = 3;
		swtList.setLayoutData(data);

		if (property != null)
			setData((java.util.List) property.getCurrentValue(object));

		listViewer.addSelectionChangedListener(this);

		swtList = listViewer.getList();
	}

	/**
	 * Used for creating list buttons
	 * 
	 * @param parent
	 */
	private void addButtons(Composite parent) {
		Composite buttonsComp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		buttonsComp.setLayout(gl);
		GridData gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		buttonsComp.setLayoutData(gd);

		buttonAdd = createButton(buttonsComp, Messages.getString("ListViewerComposite.Add")); //$NON-NLS-1$
		buttonModify = createButton(buttonsComp, Messages.getString("ListViewerComposite.Modify")); //$NON-NLS-1$
		buttonRemove = createButton(buttonsComp, Messages.getString("ListViewerComposite.Remove")); //$NON-NLS-1$
		// Modify and Remove start disabled because nothing is selected yet.
		buttonModify.setEnabled(false);
		buttonRemove.setEnabled(false);
	}

	private Button createButton(Composite parent, String name) {
		Button btn = new Button(parent, SWT.PUSH);
		btn.setText(name);
		btn.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData data = new GridData(SWT.LEFT | GridData.HORIZONTAL_ALIGN_END);
		data.widthHint = 70;
		data.heightHint = 20;
		btn.setLayoutData(data);
		btn.addSelectionListener(this);
		return btn;
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {

	}

	@Override
	public void widgetSelected(SelectionEvent e) {

		Object src = e.getSource();
		String newTxt = "";

		// Add button
		if (src == buttonAdd && swtList.getItemCount() < limitCount) {
			// A null input value adds nothing and leaves the property unchanged.
			if (inputType == STRINGS_INPUT_VIEWER) {
				// Input strings
				InputPropertiesDialog input = new InputPropertiesDialog(
						swtList.getShell(), labelText);
				input.open();
				newTxt = input.getInputValue();
				if (newTxt != null) {
					swtList.add(newTxt);
					setPropertyValues();
				}
			} else if (inputType == IOBJECTS_INPUT_VIEWER) {
				// Input IObjects
				int type = ParamUtils.getType(objectType);
				IPanel parentPanel = ObjectUtil.getParentPanel(object);
				ListObjectsDialogImpl dialog = new ListObjectsDialogImpl(
						swtList.getShell(), labelText, true, parentPanel,
						object, type, false, helpId);
				dialog.open();
				Vector<IObject> selected = dialog.getSelectedElements();
				// Each chosen object's name is appended in order until the list is full. With
				// unique set, a name already in the list is skipped. The property is written after
				// each append.
				if (selected != null) {
					Iterator<IObject> it = selected.iterator();
					IObject object;
					while (it.hasNext()) {
						object = it.next();

						// Skip it if it must be unique and is already inside,
						// or if the list is full
						if ((unique && (!unique || alreadyInside(object)))
								|| swtList.getItemCount() >= limitCount)
							continue;

						swtList.add(object.getName());
						setPropertyValues();

					}
				}
			}
		} else if (src == buttonRemove) { // Remove button
			// Indices are removed from highest to lowest so earlier removals don't shift the ones
			// still pending. For example, a selection of [1, 3] removes 3 and then 1.
			int[] selection = swtList.getSelectionIndices();
			for (int i = selection.length - 1; i >= 0; i--) {
				swtList.remove(selection[i]);
				setPropertyValues();
			}
		} else if (src == buttonModify) { // Modify button
			int index = swtList.getSelectionIndex();
			if (index != -1) {
				if (inputType == STRINGS_INPUT_VIEWER) {
					InputPropertiesDialog input = new InputPropertiesDialog(
							swtList.getShell(), labelText);
					input.setValue(swtList.getItem(index));
					input.open();
					newTxt = input.getInputValue();
					if (newTxt != null) {
						swtList.setItem(index, newTxt);
						setPropertyValues();
					}
				} else if (inputType == IOBJECTS_INPUT_VIEWER) {
					// Input IObjects
					int type = ParamUtils.getType(objectType);
					IPanel parentPanel = ObjectUtil.getParentPanel(object);
					ListObjectsDialogImpl dialog = new ListObjectsDialogImpl(
							swtList.getShell(), labelText, false, parentPanel,
							object, type, false, helpId);
					dialog.open();
					Vector<IObject> selected = dialog.getSelectedElements();
					// Each returned object overwrites the same index in turn, so the last
					// non-skipped object is the one that remains.
					if (selected != null) {
						Iterator<IObject> it = selected.iterator();
						IObject object;
						while (it.hasNext()) {
							object = it.next();

							// Skip it if it must be unique and is already inside
							if (unique && (!unique || alreadyInside(object)))
								continue;

							swtList.setItem(index, object.getName());
							setPropertyValues();
						}
					}
				}
			}
		}

		updateButtonsState();
	}

	/**
	 * Check if IObject inside the list of not
	 * 
	 * @param object
	 *            IObject
	 * @return true if an item with the object's name is in the list
	 */
	private boolean alreadyInside(IObject object) {
		// Duplicates are judged by display name, so two objects sharing a name count as the same
		// item.
		String[] list = swtList.getItems();
		for (String name : list) {
			if (name.equals(object.getName()))
				return true;
		}

		return false;
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {

		updateButtonsState();
	}

	private void updateButtonsState() {

		buttonAdd.setEnabled(swtList.getItemCount() < limitCount);
		int[] selection = swtList.getSelectionIndices();
		buttonModify.setEnabled(selection.length == 1);
		buttonRemove.setEnabled(selection.length > 0);
	}

	/**
	 * Set values for table
	 * 
	 * @param prop
	 * @param object
	 * @param type
	 */
	public void setProperty(PropertyDescriptor prop, IObject object, int type) {
		// The descriptor is cast to VarLenListPropertyDescriptor and its maximum to Number; other
		// types throw ClassCastException.
		this.property = (VarLenListPropertyDescriptor) prop;
		this.object = object;
		this.inputType = type;
		this.limitCount = ((Number) property.getMaxValue(object)).intValue();

		if (property != null) {
			setData((java.util.List) property.getCurrentValue(object));

			if (type == IOBJECTS_INPUT_VIEWER) {
				objectType = property.getObjectType();
				if( objectType == IObject.Type.PANEL )
					unique = true;
			}
		}
	}

	public void setData(java.util.List<Object> values) {
		String[] oldList = swtList.getItems();
		// The list widget is reset only when the item strings differ, compared in order.
		String[] newList = ControlUtils.listToArray(values, 0);
		if (!equalLists(oldList, newList))
			swtList.setItems(newList);
	}

	/**
	 * Check if both list are equal
	 * 
	 * @param first
	 * @param second
	 * @return true if both lists have equal content
	 */
	private boolean equalLists(String[] first, String[] second) {
		// Lists count as equal only when they have the same length and equal strings at every
		// position.
		if (first.length != second.length)
			return false;
		int length = first.length;
		for (int i = 0; i < length; i++)
			if (!first[i].equals(second[i]))
				return false;
		return true;
	}

	public java.util.List<Object> getData() {
		return ControlUtils.arrayToList(swtList.getItems());
	}

	private void setPropertyValues() {
		// The full item list is written, then reloaded, so the widget shows the list as the
		// property stored it.
		property.setValue(object, getData());
		if (property != null)
			setData((java.util.List) property.getCurrentValue(object));
	}

	public void setEnabled(boolean enabled) {

		// Add is enabled here without the limit check; widgetSelected still refuses to add once
		// the limit is reached.
		swtList.setEnabled(enabled);
		buttonAdd.setEnabled(enabled);
		boolean hasSelection = swtList.getSelectionIndex() != -1;
		buttonModify.setEnabled(enabled && hasSelection);
		buttonRemove.setEnabled(enabled && hasSelection);
	}
}
