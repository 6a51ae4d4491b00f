package com.zennotec.ipp.impl.library.overview;

import static org.junit.Assert.assertTrue;

import com.zennotec.ipp.impl.library.overview.tree.project.ProjectElement;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectElementFolder;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectTreeItemPaintListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Assume;
import org.junit.Test;

/**
 * The overview tree is as tall as its rows, the two-line panel rows included, so the scrolled
 * overview shows every row (SWT under Xvfb).
 */
public class TreeUtilitiesTest {

	@Test
	public void overviewTreeIsAsTallAsItsRows() {
		Assume.assumeTrue("needs an X display", System.getenv("DISPLAY") != null);
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			TreeUtilities.CTree tree = new TreeUtilities.CTree(shell, SWT.MULTI, false);
			ProjectTreeItemPaintListener paintListener = new ProjectTreeItemPaintListener();
			tree.addListener(SWT.MeasureItem, paintListener);
			tree.addListener(SWT.EraseItem, paintListener);
			tree.addListener(SWT.PaintItem, paintListener);
			TreeItem folder = new TreeItem(tree, SWT.NONE);
			folder.setText("Cross references");
			folder.setData(new ProjectElementFolder(null, "Cross references", ProjectElement.CROSS_REFERENCES_FOLDER));
			TreeItem panel = new TreeItem(tree, SWT.NONE);
			panel.setText("Living room");
			panel.setData(new ProjectElementFolder(null, "Living room", ProjectElement.PANEL));
			shell.setSize(300, 300);
			tree.setSize(250, 250);
			shell.open();
			while (display.readAndDispatch());

			Rectangle last = panel.getBounds();
			// the panel row holds a second line
			assertTrue(last.height > folder.getBounds().height);
			// one plain row and the panel row at its own height
			assertTrue(tree.computeSize(SWT.DEFAULT, SWT.DEFAULT).y >= tree.getItemHeight() + last.height);
		} finally {
			shell.dispose();
		}
	}
}
