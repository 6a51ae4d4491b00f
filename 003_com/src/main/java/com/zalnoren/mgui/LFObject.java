package com.zalnoren.mgui;

/**
 * The <code>LFObject</code> class is super class for all objects which appearance
 * depends on look and feel.
 */

public abstract class LFObject implements Recyclable {
	/** @see LFObject#disableRecycle */
	public static final int AVOID_RECYCLE_ON_DISPOSE = 1;

	/**
	 * Set by setHints. The meaning of each bit is left to subclasses and callers.
	 */
	protected int hints = 0;
	protected boolean lfDependent = false;

	public Object data;

	/**
	 * Tests whether current object is look and feel dependent, i.e parts have be changed at runtime.
	 * 
	 * @return <code>true</code> if current object depends on the look and feel,
	 * 		   <code>false</code> otherwise
	 * @see #setLFDependent
	 */
	public boolean isLFDependent() {
		return lfDependent;
	}

	/**
	 * Mark current object as a look and feel dependent.
	 * 
	 * @see #isLFDependent
	 */
	public void setLFDependent(boolean isDep) {
		this.lfDependent = isDep;
	}

	/**
	 * Sets special hints.
	 * 
	 * @param hints   the hints
	 */
	public void setHints(int hints) {
		this.hints = hints;
	}

	/**
	 * Returns the current hints.
	 * 
	 * @see #setHints
	 */
	public int getHints() {
		return hints;
	}

	/**
	 * No-op defaults for Recyclable. Subclasses that hold pooled state override them.
	 */
	public void initCycle() {}

	public void recycle() {}

	/**
	 * Checks if current object can be recycled
	 * when removed from component hierarchy.
	 * The default behavior is to avoid recycling 
	 * of components that are Look and Feel dependent.
	 * 
	 * @see #isLFDependent
	 */
 
	public boolean disableRecycle() {
		// The LF-dependent flag or the AVOID_RECYCLE_ON_DISPOSE hint decides this.
		return lfDependent || (hints & AVOID_RECYCLE_ON_DISPOSE) != 0;
	}

}
