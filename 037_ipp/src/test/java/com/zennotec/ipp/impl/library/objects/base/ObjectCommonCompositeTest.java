package com.zennotec.ipp.impl.library.objects.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.junit.Assume;
import org.junit.Test;

/**
 * A palette is rebuilt for every selection: each rebuild shows its tiles at their packed size and
 * keeps the shared context menu (SWT under Xvfb).
 */
public class ObjectCommonCompositeTest {

	@Test
	public void rebuiltPaletteKeepsItsSizeAndMenu() {
		Assume.assumeTrue("needs an X display", System.getenv("DISPLAY") != null);
		Shell shell = new Shell(Display.getDefault());
		try {
			Menu menu = new Menu(shell);
			ObjectCommonComposite palette = new ObjectCommonComposite(shell, 1, null) {
			};
			palette.setMenu(menu);
			for (int i = 0; i < 2; i++) {
				if (palette.elementsComposite != null)
					palette.elementsComposite.dispose();
				palette.elementsComposite = new Composite(shell, SWT.NONE);
				ScrolledComposite scrolled = palette.createScrolledComposite();
				Composite objects = palette.createObjectsComposite(scrolled, 2);
				// as the subclasses do once their tiles are in
				scrolled.setContent(objects);
				palette.createElementsForType(null, 2);
				assertTrue(objects.getSize().y > 0);
				assertFalse(menu.isDisposed());
			}
		} finally {
			shell.dispose();
		}
	}
}
