package com.zalnoren.mgui.text;

import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;

/**
 * The keyboard actions of an {@link Editor}. Editor binds its keys to the three shared
 * listeners below with the action names as commands; the event's source is the editor.
 * <ul>
 * <li>commonAction: cut-to-clipboard, copy-to-clipboard, paste-from-clipboard,
 * delete-previous, delete-next, insert-break, insert-tab;</li>
 * <li>navigation: caret-forward, caret-backward, caret-up, caret-down, caret-begin-line,
 * caret-end-line, page-up, page-down, select-all;</li>
 * <li>selectionNavigation: the caret moves of navigation, extending the selection.</li>
 * </ul>
 * Actions that change the text do nothing on an editor that is not editable.
 */
public class EditorKit implements ActionListener {

	public static final ActionListener commonAction = new EditorKit(false, false);

	public static final ActionListener navigation = new EditorKit(true, false);

	public static final ActionListener selectionNavigation = new EditorKit(true, true);

	private final boolean navigating;

	private final boolean selecting;

	private EditorKit(boolean navigating, boolean selecting) {
		this.navigating = navigating;
		this.selecting = selecting;
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		String command = e.getActionCommand();
		if (!(source instanceof Editor) || command == null) {
			return;
		}
		Editor editor = (Editor)source;
		if (navigating) {
			navigate(editor, command);
		} else if ("copy-to-clipboard".equals(command)) {
			editor.copy();
		} else if (editor.isEditable()) {
			edit(editor, command);
		}
	}

	private void edit(Editor editor, String command) {
		if ("cut-to-clipboard".equals(command)) {
			editor.cut();
		} else if ("paste-from-clipboard".equals(command)) {
			editor.paste();
		} else if ("delete-previous".equals(command)) {
			editor.delete(false);
		} else if ("delete-next".equals(command)) {
			editor.delete(true);
		} else if ("insert-break".equals(command)) {
			editor.insert('\n');
		} else if ("insert-tab".equals(command)) {
			editor.insert('\t');
		}
	}

	private void navigate(Editor editor, String command) {
		if ("caret-forward".equals(command)) {
			editor.cursorMove(true, selecting);
		} else if ("caret-backward".equals(command)) {
			editor.cursorMove(false, selecting);
		} else if ("caret-up".equals(command)) {
			editor.cursorMoveUp(selecting);
		} else if ("caret-down".equals(command)) {
			editor.cursorMoveDown(selecting);
		} else if ("caret-begin-line".equals(command)) {
			editor.cursorMoveHomeEnd(false, selecting);
		} else if ("caret-end-line".equals(command)) {
			editor.cursorMoveHomeEnd(true, selecting);
		} else if ("page-up".equals(command)) {
			editor.cursorMovePgUpDown(true, selecting);
		} else if ("page-down".equals(command)) {
			editor.cursorMovePgUpDown(false, selecting);
		} else if ("select-all".equals(command)) {
			editor.selectAll();
		}
	}
}
