/*
 * Shows a modal settings dialog for one Element, built from the given property groups, and writes
 * the edited values back into that element. Its top row is a copy-from combo that lists other
 * objects of the same type; picking one copies that object's settings through an undoable
 * operation. The controls manager marks state when the content is built, reverts it when the
 * dialog is disposed, and clears the mark when OK is pressed or open returns. Each text change is
 * pushed into the element's properties and then into the outer parameters-area manager, if one was
 * given.
 */
package com.zennotec.ipp.impl.editors.app.function;

import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.editors.app.function.actions.CopyFromOperation;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.common.PropertiesControlsManager;

import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class PropertiesDialog extends SettingDialog implements DisposeListener,
		SelectionListener, ModifyListener {

	/**
	 * Property groups that drive the tabs; more than 6 groups switches to the deferred tab layout
	 * with a fixed shell size.
	 */
	private List<PropertyDescriptorGroup> dialogProps;

	private Element op;

	private PropertiesControlsManager propMngr;

	/**
	 * Manager of the surrounding parameters area, refreshed after every edit; may be null, in
	 * which case that refresh is skipped.
	 */
	private PropertiesControlsManager paramsAreaPropMngr;

	public PropertiesDialog(Shell parent,
			List<PropertyDescriptorGroup> dialogProps, Element operationData,
			PropertiesControlsManager paramsAreaPropMngr) {
		super(parent, Messages.getString("PropertiesDialog.Parameters"));
		this.dialogProps = dialogProps;
		this.op = operationData;
		this.paramsAreaPropMngr = paramsAreaPropMngr;
	}

	protected void initContent(Composite parent) {
		Composite mainComposite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 10;
		layout.marginWidth = 0; 
		layout.marginHeight = 0;
		layout.numColumns = 4;
		mainComposite.setLayout(layout);

		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		mainComposite.setLayoutData(data);
		
		// Subclass the manager so changes in the copy-from combo trigger a copy, while every other
		// change keeps the default handling.
		propMngr = new PropertiesControlsManager(shell, dialogProps, op,
				backgroundBottom) {
			public void modifyText(ModifyEvent e) {
				Object src = e.getSource();
				// The copy-from combo is recognised by its Vector data; changes made while the
				// manager is still initialising are not treated as copy requests.
				if (!inInit && src instanceof Combo
						&& ((Combo) src).getData() instanceof Vector) {
					Combo combo = (Combo) src;
					// Index 0 is the blank entry added by convertToStringArray, so index n maps to
					// element n-1; for example, index 2 copies from the second listed object.
					if (combo.getSelectionIndex() > 0) {
						Element dataObject = ((Vector<Element>) combo.getData())
								.get(combo.getSelectionIndex() - 1);
						PropertiesDialog.this.copyFromObject(dataObject, PropertiesDialog.this.op, combo);
					}
				} else {
					super.modifyText(e);
				}
			};
		};
		// The mark is taken before any control exists, so the state that revertState restores on
		// dispose is the one from before editing.
		propMngr.markState();
		Combo copyFromCombo = propMngr.createComboBox(mainComposite,
				Messages.getString("PropertiesControlsManager.CopySettings"),
				null, 150, 200);
		// The Vector is kept as the combo's data so that a selection index can be mapped back to
		// its Element.
		Vector<Element> sameTypeObjects = LogicEditorApplication.editor
				.getAllObjectsForType(op);
		copyFromCombo.setData(sameTypeObjects);
		copyFromCombo.setItems(convertToStringArray(sameTypeObjects));

		// With many groups only an empty tab pane is made here, and its tabs are filled in
		// postOpen.
		if (dialogProps.size() > 6) {
			propMngr.createEmptyTabPane(mainComposite);
		} else {
			propMngr.createTabPane(mainComposite);
		}

		// The dialog also listens, so selecting a source pushes the values into the element and
		// the parameters area as well.
		copyFromCombo.addModifyListener(this);

		parent.addDisposeListener(this);
	}

	/**
	 * Runs the copy as one batched undoable operation and then reloads the controls from the
	 * updated element.
	 */
	private void copyFromObject(Element source, Element dist, Combo combo) {
		IDoManagerOperation operation = new CopyFromOperation(source, dist,
				shell);
		// A copy that cannot run resets the combo to its blank entry and records nothing.
		if (!operation.canExecute()) {
			combo.select(0);
			return;
		}
		DoManager.getInstance().startRecursiveBackwardBatch();
		DoManager.getInstance().execute(operation);
		DoManager.getInstance().stopRecursiveBackwardBatch();
		propMngr.updateProperties();
	}

	/**
	 * Clears the mark with history recording switched off, then turns recording back on before
	 * disposing; disposal triggers widgetDisposed.
	 */
	protected void okPressed() {
		DoManager.getInstance().stopAddToHistoryState();
		propMngr.clearMarkedState();
		DoManager.getInstance().startAddToHistoryState();
		propMngr.dispose();
		shell.dispose();
	}

	public Object open() {
		try {
			return super.open();
		} finally {
			// propMngr is null when the dialog closes before initContent has run.
			if (propMngr != null) {
				propMngr.clearMarkedState();
			}
		}
	}

	protected void resizeShell() {
		if (dialogProps.size() > 6) {
			setSize(630, 660);
		} else {
			super.resizeShell();
		}
	}

	/**
	 * The deferred tab items for the many-groups layout are created only after the base postOpen
	 * has run.
	 */
	protected void postOpen() {
		if (dialogProps.size() > 6) {
			super.postOpen();
			propMngr.createTabItems(dialogProps);
		}
	}

	/**
	 * Reverts the manager to its marked state, then pushes the current control values back into
	 * the element; modifyText never reads its event, so null is allowed.
	 */
	public void widgetDisposed(DisposeEvent e) {
		propMngr.revertState();
		modifyText(null);
	}

	/**
	 * Builds the combo items with a leading empty string, so two objects give three items. An
	 * object without a NAME property is shown as its function name followed by its hash code. A
	 * null list gives a null array.
	 */
	private String[] convertToStringArray(Vector<Element> objects) {
		if (objects == null) {
			return null;
		}
		String[] res = new String[objects.size() + 1];
		res[0] = "";
		for (int i = 0; i < objects.size(); i++) {
			String name = (String) objects.elementAt(i).getProperty("NAME");
			if (name == null) {
				name = Constants.FUNCTION_NAME.get(objects.elementAt(i)
						.getClass().getName())
						+ " " + objects.elementAt(i).hashCode();
			}
			res[i + 1] = name;
		}
		return res;
	}

	public void widgetSelected(SelectionEvent e) {
		super.widgetSelected(e);
		if (e.getSource() == helpButton) {
			HelpUtil.openHelp("modal_logiceditor"); //$NON-NLS-1$
		}
	};

	/**
	 * Copies the current value of each GUI-mutator descriptor, first from the dialog groups and
	 * then from the element's own editor subgroups, into the element.
	 */
	public void modifyText(ModifyEvent e) {
		// update all declared values
		for (int i = 0; i < dialogProps.size(); i++) {
			List<PropertyDescriptor> descrList = dialogProps.get(i)
					.getProperties();
			for (int j = 0; j < descrList.size(); j++) {
				PropertyDescriptor descr = descrList.get(j);
				if (descr.isGuiMutator()) {
					op.setProperty(descr.getId(),
							descr.getCurrentValue(op));
				}
			}
		}
		for (int i = 0; i < op.getPropertyDescriptors()
				.getEditorSubGroups().size(); i++) {
			List<PropertyDescriptor> descrList = op.getPropertyDescriptors()
					.getEditorSubGroups().get(i).getProperties();
			for (int j = 0; j < descrList.size(); j++) {
				PropertyDescriptor descr = descrList.get(j);
				if (descr.isGuiMutator()) {
					op.setProperty(descr.getId(),
							descr.getCurrentValue(op));
				}
			}
		}
		// The -1 argument is passed as is to updateComponents along with the editor subgroups.
		if (paramsAreaPropMngr != null) {
			paramsAreaPropMngr.updateComponents(op.getPropertyDescriptors().getEditorSubGroups(),
					-1);
		}
	}

}
