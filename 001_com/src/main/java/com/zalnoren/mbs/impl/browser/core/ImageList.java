package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLImageLoader;
import com.zalnoren.mgui.gfx.Image;

import java.util.Vector;

/**
 * The containers waiting for the image of one URL. The image is loaded once and handed to each
 * of them; a container added after the load gets it at once.
 */
public class ImageList {

	/** Flag for printing debug information about the lists */
	public static final boolean DISPOSE_DEBUG = Boolean.getBoolean("browser.images.dispose.debug");

	private final Vector loaders = new Vector();

	private boolean finished = false;

	private Image image = null;

	public ImageList(HTMLImageLoader loader) {
		loaders.addElement(loader);
	}

	public synchronized void add(HTMLImageLoader loader) {
		loaders.addElement(loader);
		if (finished) {
			loader.setImage(image);
		}
	}

	/**
	 * Hands the loaded image, null when it could not be loaded, to every container.
	 */
	public synchronized void setFinish(Image image) {
		this.image = image;
		finished = true;
		for (int i = 0; i < loaders.size(); i++) {
			((HTMLImageLoader) loaders.elementAt(i)).setImage(image);
		}
	}

	/**
	 * Drops the containers of a frame.
	 * @return true when no container is left
	 */
	public synchronized boolean clear(int frameID) {
		for (int i = loaders.size() - 1; i >= 0; i--) {
			if (((HTMLImageLoader) loaders.elementAt(i)).getFrameID() == frameID) {
				loaders.removeElementAt(i);
			}
		}
		return loaders.isEmpty();
	}

	public String toString() {
		return "ImageList[" + loaders.size() + (finished ? ", loaded " + image : "") + "]";
	}
}
