package com.zennotec.ipp.editors.core.screen;

import static org.junit.Assert.assertTrue;

import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.IPasteAction;
import com.zennotec.ipp.core.actions.IPrintAction;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class PageEditorTest {

	@Test
	public void printAndPasteOfThePageAnswerInsideIt() {
		Shell shell = new Shell(Display.getDefault());
		try {
			PageEditor editor = new PageEditor(shell, SWT.NONE);
			// the print item of a frame's menu asks the frame's parents for the print action
			Composite inside = new Composite(editor, SWT.NONE);
			ActionRegistry.setEditMenu(new MenuManager());
			ActionRegistry.setProjectMenu(new MenuManager());
			ActionRegistry.setFocusedComponentSimple(inside);
			assertTrue(ActionRegistry.getCurrentAction(IPrintAction.class) instanceof IPrintAction);
			assertTrue(ActionRegistry.getCurrentAction(IPasteAction.class) instanceof IPasteAction);
		} finally {
			shell.dispose();
		}
	}
}
