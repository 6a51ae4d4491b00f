package com.zennotec.ipp.parameters.common;

import static org.junit.Assert.assertEquals;

import com.zennotec.ipp.core.actions.ActionRegistry;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Assume;
import org.junit.Test;

/**
 * The octet fields of an IP address setting (SWT under Xvfb).
 */
public class IPInputCompositeTest {

	@Test
	public void aSelectedDigitIsReplacedByTheTypedOne() {
		Assume.assumeTrue("needs an X display", System.getenv("DISPLAY") != null);
		Shell shell = new Shell(Display.getDefault());
		// the workbench's edit and project menus, which the text fields update
		ActionRegistry.setEditMenu(new MenuManager());
		ActionRegistry.setProjectMenu(new MenuManager());
		try {
			new IPInputComposite(shell, "");
			Text octet = (Text) ((Composite) shell.getChildren()[0]).getChildren()[0];
			octet.setText("101");
			octet.setSelection(2, 3);
			octet.insert("0");
			assertEquals("100", octet.getText());
		} finally {
			shell.dispose();
		}
	}
}
