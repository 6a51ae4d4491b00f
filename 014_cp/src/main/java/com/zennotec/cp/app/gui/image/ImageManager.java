package com.zennotec.cp.app.gui.image;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.gfx.Image;

import java.io.File;
import java.util.Hashtable;

/**
 * The images of the panel applications, by group, skin and name: the file
 * &lt;group&gt;/&lt;skin&gt;/&lt;name&gt;.png under the images folder (system property
 * bje.cp.images, else ${mbs.storage.root}/images). Each image is loaded once.
 */
public class ImageManager {

	private static final Hashtable images = new Hashtable();

	/**
	 * @return the image, null when there is no such file
	 */
	public static Image getImage(String group, String skin, String name) {
		String key = group + '/' + skin + '/' + name;
		Image image = (Image) images.get(key);
		if (image == null) {
			String folder = System.getProperty("bje.cp.images", System.getProperty("mbs.storage.root") + "/images");
			File file = new File(folder, key + ".png");
			if (!file.isFile()) {
				return null;
			}
			image = Env.getShared().createImage(file.getPath());
			if (image != null) {
				images.put(key, image);
			}
		}
		return image;
	}
}
