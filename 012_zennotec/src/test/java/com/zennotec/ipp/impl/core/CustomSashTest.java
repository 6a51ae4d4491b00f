/*
 * Each test builds a shell holding a vertical CustomSash and a plain Composite attached to it. It
 * stores the x of the last selection event in a one-element array, where -1 means no event yet.
 * The first test checks that a toggle before any bounds are set changes nothing. Both tests then
 * set the bounds by hand and toggle twice, expecting a last selection at x 300. The second test
 * never sets a view.
 */
package com.zennotec.ipp.impl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.ipp.core.IView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Assume;
import org.junit.Test;

/**
 * Collapsing and reopening the attached pane brings the sash back to where it stood; a toggle
 * before the first layout leaves the pane and the sash alone (SWT under Xvfb).
 */
public class CustomSashTest {

	@Test
	public void reopenReturnsToLaidOutPlace() {
		Assume.assumeTrue("needs an X display", System.getenv("DISPLAY") != null);
		Shell shell = new Shell(Display.getDefault());
		try {
			CustomSash sash = new CustomSash(shell, SWT.VERTICAL);
			Composite help = new Composite(shell, SWT.NONE);
			sash.setAttachedControl(help);
			sash.setView(new IView() {
				public void createControl(Composite parent) {
				}
				public void openView() {
				}
				public void closeView() {
				}
			});
			// An array lets the lambda write a value that the test method then reads.
			int[] moved = { -1 };
			sash.addSelectionListener(e -> moved[0] = e.x);
			shell.open();
			// The shell is open but no bounds are set, so this toggle must keep the pane visible
			// and send no selection.
			sash.toggleAttached();
			assertTrue(help.getVisible());
			assertEquals(-1, moved[0]);

			shell.setSize(500, 300);
			// The sash stands at x 300 and is 6 wide, and the pane starts right after it, at 306.
			sash.setBounds(300, 0, 6, 200);
			help.setBounds(306, 0, 100, 200);
			// The first toggle collapses the pane and the second reopens it. The last event must
			// carry x 300, where the sash was laid out.
			sash.toggleAttached();
			sash.toggleAttached();
			assertTrue(help.getVisible());
			assertEquals(300, moved[0]);
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Same sequence as above, but without setView, so reopening must not depend on a view being
	 * set.
	 */
	@Test
	public void reopenWithoutAViewReturnsToLaidOutPlace() {
		Assume.assumeTrue("needs an X display", System.getenv("DISPLAY") != null);
		Shell shell = new Shell(Display.getDefault());
		try {
			CustomSash sash = new CustomSash(shell, SWT.VERTICAL);
			Composite help = new Composite(shell, SWT.NONE);
			sash.setAttachedControl(help);
			int[] moved = { -1 };
			sash.addSelectionListener(e -> moved[0] = e.x);
			shell.open();
			shell.setSize(500, 300);
			sash.setBounds(300, 0, 6, 200);
			help.setBounds(306, 0, 100, 200);
			sash.toggleAttached();
			sash.toggleAttached();
			assertEquals(300, moved[0]);
		} finally {
			shell.dispose();
		}
	}
}
