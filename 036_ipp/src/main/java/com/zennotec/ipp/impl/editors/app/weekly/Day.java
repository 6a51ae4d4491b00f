package com.zennotec.ipp.impl.editors.app.weekly;

/**
 * The Class Day.
 */
public class Day {
    
    /** The flags. */
    private int flags = 0;
    
	/**
	 * Sets the flags.
	 * 
	 * @param flags
	 *            the flags to set
	 */
	public void setFlags(int flags) {
		// Stores any int as given, with no masking; starts at zero.
		this.flags = flags;
	}

	/**
	 * Gets the flags.
	 * 
	 * @return the flags
	 */
	public int getFlags() {
		return flags;
	}
}
