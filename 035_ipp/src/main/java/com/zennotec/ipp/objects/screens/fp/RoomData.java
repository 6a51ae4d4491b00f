package com.zennotec.ipp.objects.screens.fp;

/**
 * The shape of a room on a floor plan (polygon corners in IPP pixels) with the positions of its
 * name and state labels.
 */
public class RoomData {

	private final int[] x;
	private final int[] y;
	private int nameX;
	private int nameY;
	private int stateX;
	private int stateY;
	private boolean stateLeft;
	private boolean stateRight;
	private boolean stateSize;
	private String name;

	/**
	 * The name and state labels start in the middle of the polygon's bounds.
	 */
	public RoomData(int[] x, int[] y) {
		this.x = x;
		this.y = y;
		nameX = stateX = middle(x);
		nameY = stateY = middle(y);
	}

	private static int middle(int[] values) {
		if (values == null || values.length == 0)
			return 0;
		int min = values[0], max = values[0];
		for (int v : values) {
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		return (min + max) / 2;
	}

	public int[] getX() {
		return x;
	}

	public int[] getY() {
		return y;
	}

	public int getNameX() {
		return nameX;
	}

	public void setNameX(int nameX) {
		this.nameX = nameX;
	}

	public int getNameY() {
		return nameY;
	}

	public void setNameY(int nameY) {
		this.nameY = nameY;
	}

	public int getStateX() {
		return stateX;
	}

	public void setStateX(int stateX) {
		this.stateX = stateX;
	}

	public int getStateY() {
		return stateY;
	}

	public void setStateY(int stateY) {
		this.stateY = stateY;
	}

	public void setStateLeft(boolean stateLeft) {
		this.stateLeft = stateLeft;
	}

	public void setStateRight(boolean stateRight) {
		this.stateRight = stateRight;
	}

	public void setStateSize(boolean large) {
		this.stateSize = large;
	}

	public void setName(String name) {
		this.name = name;
	}
}
