package com.zennotec.ipp.gui.print;

/**
 * A heading line of a printout.
 */
public class PrintHeadingData implements IPrintData {

	/** Heading level; HEADING_1 is the largest. */
	public enum HeadingType {
		HEADING_1
	}

	private final HeadingType type;
	private final String text;

	public PrintHeadingData(HeadingType type, String text) {
		this.type = type;
		this.text = text;
	}

	public HeadingType getType() {
		return type;
	}

	public String getText() {
		return text;
	}
}
