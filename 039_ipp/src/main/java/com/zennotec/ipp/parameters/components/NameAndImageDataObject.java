package com.zennotec.ipp.parameters.components;

/**
 * One row of a sub-page table of a room-view, floor-plan or welcome screen: the sub-page name, its
 * image path and, for room views, a display timeout.
 */
public class NameAndImageDataObject {

	private String name;
	private String image;
	private int number;
	/** true when the row has a number column (display timeout) */
	private final boolean numbered;

	/**
	 * A row with a name and an image.
	 * @param name sub-page name
	 * @param image image path
	 */
	public NameAndImageDataObject(String name, String image) {
		this.name = name;
		this.image = image;
		this.numbered = false;
	}

	/**
	 * A row with a name, a number and an image.
	 * @param name sub-page name
	 * @param number number shown in its own column
	 * @param image image path
	 */
	public NameAndImageDataObject(String name, int number, String image) {
		this.name = name;
		this.number = number;
		this.image = image;
		this.numbered = true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	boolean isNumbered() {
		return numbered;
	}
}
