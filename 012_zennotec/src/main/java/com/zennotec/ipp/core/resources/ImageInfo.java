package com.zennotec.ipp.core.resources;

import org.eclipse.swt.graphics.Image;

/**
 * An image of an image group together with the id (file name) it is listed under.
 */
public class ImageInfo {

	private final String id;
	private final Image image;

	public ImageInfo(String id, Image image) {
		this.id = id;
		this.image = image;
	}

	public String getId() {
		return id;
	}

	public Image getImage() {
		return image;
	}
}
