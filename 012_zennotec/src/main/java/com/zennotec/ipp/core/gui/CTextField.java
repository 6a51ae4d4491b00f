/*
 * Gives a Text field edit actions (copy, paste, cut, delete, select all) that sit on top of the
 * widget's own clipboard calls. The constructor registers each action with ActionRegistry under
 * this field and the action's interface. Key-release, mouse-up and text-change events make the
 * registry refresh them, so each action's isEnabled is checked again after every change to the
 * selection, text or clipboard. All fields share one Clipboard object.
 */
package com.zennotec.ipp.core.gui;

import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.ICopyAction;
import com.zennotec.ipp.core.actions.ICutAction;
import com.zennotec.ipp.core.actions.IDeleteAction;
import com.zennotec.ipp.core.actions.IPasteAction;
import com.zennotec.ipp.core.actions.ISelectAllAction;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class CTextField extends Text implements KeyListener, MouseListener, ModifyListener {

	/**
	 * One clipboard for all fields, built on the display of the first field constructed. Paste
	 * enablement reads from it.
	 */
	private static Clipboard clipboard;
	
	private CopyAction copyAction;
	private PasteAction pasteAction;
	private DeleteAction deleteAction;
	private CutAction cutAction;
	private SelectAllAction selectAllAction;
	
	public CTextField(Composite parent, int style) {
		super(parent, style);
		
		// Created only on first construction, so later fields reuse it.
		if(clipboard == null) {
			clipboard = new Clipboard(getDisplay());
		}
		
		copyAction = new CopyAction();
		pasteAction = new PasteAction();
		deleteAction = new DeleteAction();
		cutAction = new CutAction();
		selectAllAction = new SelectAllAction();
		addKeyListener(this);
		addMouseListener(this);
		addModifyListener(this);
		// Each action is registered under this field and its interface type.
		ActionRegistry.registerAction(this, copyAction, ICopyAction.class);
		ActionRegistry.registerAction(this, pasteAction, IPasteAction.class);
		ActionRegistry.registerAction(this, deleteAction, IDeleteAction.class);
		ActionRegistry.registerAction(this, cutAction, ICutAction.class);
		ActionRegistry.registerAction(this, selectAllAction, ISelectAllAction.class);
	}
	
	// Force allowing subclass
	public void checkSubclass() {
		
	}

	public void keyPressed(KeyEvent e) {

	}

	/**
	 * Selection can change through the keyboard without the text changing, so the registry is
	 * refreshed after each key release as well as after mouse-up.
	 */
	public void keyReleased(KeyEvent e) {
		ActionRegistry.updateEditActions();
	}

	public void mouseDoubleClick(MouseEvent e) {

	}

	public void mouseDown(MouseEvent e) {

	}

	public void mouseUp(MouseEvent e) {
		ActionRegistry.updateEditActions();
	}

	public class CopyAction extends Action implements ICopyAction {

		public void copy(Control c) {
			CTextField.this.copy();
		}

		public void run() {
			// The Control argument is ignored by every action here. Each acts on its enclosing
			// field, so passing null is fine.
			copy(null);
		}

		public boolean isEnabled() {
			// Copy, cut and delete are enabled only while some text is selected.
			return getSelectionCount() > 0;
		}

	} 
	
	public class PasteAction extends Action implements IPasteAction {

		public void paste(Control c) {
			CTextField.this.paste();
		}

		public void run() {
			paste(null);
		}

		public boolean isEnabled() {
			// Enabled only while the clipboard holds text. Non-text contents count as nothing to
			// paste.
			return clipboard.getContents(TextTransfer.getInstance()) != null;
		}

	}
	
	public class CutAction extends Action implements ICutAction {

		public void cut(Control c) {
			CTextField.this.cut();
		}

		public void run() {
			cut(null);
		}

		public boolean isEnabled() {
			return getSelectionCount() > 0;
		}

	}
	
	public class DeleteAction extends Action implements IDeleteAction {

		/**
		 * Removes the selected text on whichever side of the caret it lies. For "abcdef" with "cd"
		 * selected and caret 2, the text after the caret starts with "cd", giving "abef". With
		 * caret 4 it does not, so the two characters before the caret are cut. The caret is then
		 * placed where the removed text began.
		 */
		public void delete(Control c) {
			int caretPosition = getCaretPosition();
			String deleteText = getSelectionText();
			String text = CTextField.this.getText();
			if(text.substring(caretPosition).startsWith(deleteText)) {
				text = text.substring(0, caretPosition) + text.substring(caretPosition + deleteText.length());
			}
			else {
				text = text.substring(0, caretPosition - deleteText.length()) + text.substring(caretPosition);
				caretPosition -= deleteText.length();
			}
			CTextField.this.setText(text);
			// Collapses the selection to an empty range at the new caret, so nothing stays
			// highlighted.
			setSelection(caretPosition, caretPosition);
		}

		public void run() {
			delete(null);
		}

		public boolean isEnabled() {
			return getSelectionCount() > 0;
		}

	} 
	
	public class SelectAllAction extends Action implements ISelectAllAction {

		public void selectAll(Control c) {
			CTextField.this.selectAll();
		}

		/**
		 * SelectAllAction keeps JFace Action's default isEnabled.
		 */
		public void run() {
			selectAll(null);
		}
		
	}

	/**
	 * setText in DeleteAction also fires this event, so enablement is refreshed after a delete
	 * too.
	 */
	public void modifyText(ModifyEvent e) {
		ActionRegistry.updateEditActions();		
	}
}
