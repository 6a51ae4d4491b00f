/*
 * Writes a 788 by 318 pixel, 24-bit PNG to a temporary file, opens ImageEditorDialog on it for a
 * room view and expects the same path back, meaning the image is accepted without editing.
 */
package com.zennotec.ipp.parameters.components;

import static org.junit.Assert.assertEquals;

import com.zennotec.ipp.core.objects.CSType;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Assume;
import org.junit.Test;

/**
 * The room view page takes its image through the image editor (SWT under Xvfb).
 */
public class ImageEditorDialogTest {

	@Test
	public void imageOfTheRoomViewSizeIsTakenWithoutEditing() throws Exception {
		// The test is skipped rather than failed when no X display is set, since SWT needs one to
		// create the shell.
		Assume.assumeTrue("needs an X display", System.getenv("DISPLAY") != null);
		File file = File.createTempFile("room", ".png");
		file.deleteOnExit();
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { new ImageData(788, 318, 24, new PaletteData(0xFF, 0xFF00, 0xFF0000)) };
		loader.save(file.getPath(), SWT.IMAGE_PNG);
		Shell shell = new Shell(Display.getDefault());
		try {
			assertEquals(file.getPath(), new ImageEditorDialog(shell).open(file.getPath(), CSType.ROOM));
		} finally {
			shell.dispose();
		}
	}
}
