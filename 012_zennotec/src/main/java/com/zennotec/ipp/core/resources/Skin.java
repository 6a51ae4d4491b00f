package com.zennotec.ipp.core.resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a skin to personalize the CF. It has an id and is composed of the files that
 * personalize the CF.
 */
public class Skin {
	private int id;
	private List<String> files;

	/**
	 * The given list is stored as is, not copied. It is shared with the caller and must be mutable
	 * for addSkinFile.
	 */
	public Skin (int id, List<String> files) {
		this.id = id;
		this.files = files;
	}	
	
	/**
	 * Returns the id of the skin
	 */
	public int getId () {
		return this.id;
	}	
	
	/**
	 * The files that are used by this skin and replace the default files
	 * @return A new list of the files managed by the skin. Modifications of the list will not have effects on the skin.
	 */
	public List<String> getSkinFiles() {
		return new ArrayList<String>(this.files);
	}
	
	/**
	 * Null names and names already present are ignored, so this method adds no duplicates.
	 */
	public void addSkinFile (String name) {
		if (name == null) {
			return;
		}
		if (!this.files.contains(name)) {
			this.files.add(name);
		}
	}

	@Override
	public String toString () {
		return "[Skin] id:" + this.id + " files:" + this.files;
	}
}
