package com.zennotec.ipp.gui.print;

import org.eclipse.swt.graphics.Image;

/**
 * An image (e.g. a snapshot of an editor) with a title and an optional description.
 */
public class PrintImageData implements IPrintData {

	private final String title;
	private final String description;
	private final Image image;

	public PrintImageData(String title, String description, Image image) {
		this.title = title;
		this.description = description;
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Image getImage() {
		return image;
	}
}
