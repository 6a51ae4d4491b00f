package com.zennotec.ipp.impl.editors.app.alarm;

import com.zennotec.ipp.core.objects.GroupAddress;

/**
 * One input channel of the alarm central unit: its sensor and enable group addresses, the message
 * circuit it belongs to (one of eight), its type and monitoring combo indexes, and its texts.
 */
public class Channel {

	private static final int CIRCLES = 8;

	private GroupAddress gaSensor;
	private GroupAddress gaEnable;
	private boolean[] circles = new boolean[CIRCLES];
	private int typeEntry;
	private int monitoring;
	private String descr;
	private String on;
	private String failure;
	private String atFailure;
	private String atReleasing;

	public GroupAddress getGAsensor() {
		return gaSensor;
	}

	public void setGA1(GroupAddress ga) {
		gaSensor = ga;
	}

	public GroupAddress getGAenable() {
		return gaEnable;
	}

	public void setGA2(GroupAddress ga) {
		gaEnable = ga;
	}

	/**
	 * The first message circuit (0-7) the channel belongs to, -1 for none.
	 */
	public int getCircle() {
		for (int i = 0; i < CIRCLES; i++) {
			if (circles[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sets whether the channel belongs to message circuit <code>circle</code> (0-7).
	 */
	public void setValue(int circle, boolean value) {
		circles[circle] = value;
	}

	public void setCircle1(boolean value) {
		setValue(0, value);
	}

	public void setCircle2(boolean value) {
		setValue(1, value);
	}

	public void setCircle3(boolean value) {
		setValue(2, value);
	}

	public void setCircle4(boolean value) {
		setValue(3, value);
	}

	public void setCircle5(boolean value) {
		setValue(4, value);
	}

	public void setCircle6(boolean value) {
		setValue(5, value);
	}

	public void setCircle7(boolean value) {
		setValue(6, value);
	}

	public void setCircle8(boolean value) {
		setValue(7, value);
	}

	public int getTypeEntry() {
		return typeEntry;
	}

	public void setTypeEntry(int typeEntry) {
		this.typeEntry = typeEntry;
	}

	public int getMonitoring() {
		return monitoring;
	}

	public void setMonitoring(int monitoring) {
		this.monitoring = monitoring;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getOn() {
		return on;
	}

	public void setOn(String on) {
		this.on = on;
	}

	public String getFailure() {
		return failure;
	}

	public void setFailure(String failure) {
		this.failure = failure;
	}

	public String getAtFailure() {
		return atFailure;
	}

	public void setAtFailure(String atFailure) {
		this.atFailure = atFailure;
	}

	public String getAtReleasing() {
		return atReleasing;
	}

	public void setAtReleasing(String atReleasing) {
		this.atReleasing = atReleasing;
	}
}
