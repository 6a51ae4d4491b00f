/*
 * Creates a TemplateEditor in a temporary shell and checks its two tab labels, then checks the
 * title and finish button texts after setData(null). It reads the tabFolder, title and finish
 * fields directly.
 */
package com.zennotec.ipp.editors.core.template;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class TemplateEditorTest {

	@Test
	public void anEmptyTemplateEditorShowsItsTabsAndTitles() {
		Shell shell = new Shell(Display.getDefault());
		try {
			TemplateEditor editor = new TemplateEditor(shell, SWT.NONE);
			assertEquals("Control elements", editor.tabFolder.getItem(0).getText());
			assertEquals("Objects", editor.tabFolder.getItem(1).getText());
			editor.setData(null);
			assertEquals("Template", editor.title.getText());
			assertEquals("Done", editor.finish.getText());
		} finally {
			shell.dispose();
		}
	}
}
