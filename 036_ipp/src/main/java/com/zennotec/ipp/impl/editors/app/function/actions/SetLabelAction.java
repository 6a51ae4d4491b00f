/*
 * Lets the user rename a single selected input or output element through a text dialog. Enablement
 * requires exactly one selected edit part whose model is an INElement or OUTElement. On run, the
 * dialog result is put into the extended data of a reused request under the key "value", and the
 * command the edit part returns is wrapped in a compound command. That command is executed only
 * when the value is non-null and differs from the name recorded by getCommand, so getCommand must
 * run before that comparison.
 */
package com.zennotec.ipp.impl.editors.app.function.actions;

import com.zennotec.ipp.editors.app.function.ICompositePart;
import com.zennotec.ipp.editors.app.function.actions.SelectionAction;
import com.zennotec.ipp.impl.editors.app.function.model.INElement;
import com.zennotec.ipp.impl.editors.app.function.model.OUTElement;

import java.util.HashMap;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class SetLabelAction extends SelectionAction {

	public static final String SET_TEXT_REQUEST	= "SetNewText"; //$NON-NLS-1$
	
	public static final String SET_TEXT = "SetNewText"; //$NON-NLS-1$
	

	/**
	 * Built once and reused on each run; only its extended data is replaced per invocation.
	 */
	private Request request;

	/**
	 * Filled by getCommand with the element's current name and read by run to skip unchanged
	 * values.
	 */
	private String oldValue = null;
	
	public SetLabelAction(ICompositePart part) {
		super(part);
		request = new Request(SET_TEXT_REQUEST);
		setText("Set new text"); //$NON-NLS-1$
		setId(SET_TEXT);
		setToolTipText("Sets new text value"); //$NON-NLS-1$
		setHoverImageDescriptor(getImageDescriptor());
	}
	
	@Override
	protected boolean calculateEnabled() {
		return canPerformAction();
	}
	
	/**
	 * Multi-selections always disable the action, even when every selected part is an input or
	 * output element.
	 */
	private boolean canPerformAction() {
		if ( getSelectedObjects().isEmpty()) return false;
		
		List<?> parts = getSelectedObjects(); 
		EditPart part = null;
		
		if ( parts.size() == 1 ) {
			Object o = parts.get(0);
			if ( !(o instanceof EditPart)) return false;
			part = (EditPart)o;
			if ( part.getModel() instanceof INElement || part.getModel() instanceof OUTElement )
				return true;
		}
		
		return false;
	}
	
	private Command getCommand(String newValue) {
		List<?> editparts = getSelectedObjects();
		CompoundCommand cc = new CompoundCommand();
		cc.setDebugLabel( "Ste new text to the element" ); //$NON-NLS-1$

		// Relies on canPerformAction having ensured a single EditPart selection.
		EditPart part = (EditPart)editparts.get(0);
		Object element = part.getModel();
			
		if ( element instanceof INElement )
			oldValue = ((INElement)element).getName();
		else if ( element instanceof OUTElement )
			oldValue = ((OUTElement)element).getName();
		
		HashMap<String, String> data = new HashMap<String,String>();
		data.put("value",newValue); //$NON-NLS-1$
		request.setExtendedData(data);
		cc.add(part.getCommand(request));	
		return cc;
	}
	
	@Override
	public void run() {
		
		// Mirrors the workbench window's orientation, so a right-to-left window gives a
		// right-to-left dialog.
		Shell shell = new Shell( (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getStyle() & SWT.MIRRORED)!=0?
				SWT.RIGHT_TO_LEFT:SWT.NONE );
		
		Command command = null;
		String newValue = null;
		SetTextDialog dialog = new SetTextDialog(shell);
		if ( dialog.open() == IDialogConstants.OK_ID ) {
			newValue = dialog.getResult();
			command = getCommand(newValue);
			if ( newValue != null && !newValue.equals(oldValue))
				execute(command);
		}
		// Disposed on both the OK and cancel paths.
		shell.dispose();
	}
	
}
