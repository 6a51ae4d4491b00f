package com.zalnoren.mgui.overlay.awtimpl;

import com.zalnoren.mgui.gfx.Font;

import java.awt.FontMetrics;

/**
 * FontAWT, keeps a Font instance for internal use.
 * 
 * @see com.zalnoren.mgui.gfx.Font
 */
public class FontAWT extends Font {

	java.awt.Font  realFont;
	java.awt.FontMetrics realMetrics;
	
	protected String 		name;
	protected int			size;
	protected int			ascent, descent;
	protected int 			maxAdvance;
	protected int 			style;
	
	protected boolean	disposed = false;

	static boolean isPJava;
	static {
		String vm = System.getProperty("java.vm.name");
		// Only VMs whose name starts with "pjava" get the exception-tolerant width methods.
		isPJava = (vm != null && vm.startsWith("pjava"));
	}

	/**
	 * Creates a new FontAWT instance with a reference to an AWT's Font
	 * instance.
	 * @param font the AWT's Font instance
	 * @param fm the AWT's FontMetrics instance
	 * @param name a Font's name set by user
	 */
	public FontAWT(java.awt.Font font, java.awt.FontMetrics fm, String name) {
		this.realMetrics = fm;
		this.realFont = font;

		// This is the name given by the caller, which getName returns instead of the AWT font's
		// own name.
		this.name = name;
		this.ascent = fm.getAscent();
		this.descent = fm.getDescent();
		this.maxAdvance = fm.getMaxAdvance();
		this.style = font.getStyle();
	}
	
	/**
	 * Returns the name of the Font.
	 * @return the Font's name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Overrides the method from Font.
	 * @return the Font's point size
	 */
	public int getSize() {
		// The size comes from the live AWT font, so it must not be called after dispose.
		return realFont.getSize();
	}
	
	/**
	 * Overrides the method from Font. A result can
	 * affect of FontMetrics implementations.
	 * @return the Font's line height
	 */
	public int getHeight() {
		return realMetrics.getHeight();
	}
	
	/**
	 * Overrides the method from Font. A result can
	 * affect of FontMetrics implementations.
	 * @return the Font's ascent
	 */
	public int getAscent() {
		return realMetrics.getAscent();
	}
	
	/**
	 * Overrides the method from Font. A result depends of
	 * FontMetrics implementations.
	 * @return the Font's descent
	 */
	public int getDescent() {
		return realMetrics.getDescent();
	}
	
	/**
	 * Overrides the method from Font. A result depends of
	 * FontMetrics implementations.
	 * @return the Font's maximum advance
	 */
	public int getMaxAdvance() {
		return realMetrics.getMaxAdvance();
	}
	
	/**
	 * Overrides the method from Font. On pJava a failing
	 * FontMetrics.stringWidth() is reported as zero width.
	 * @param str a string element
	 */
	public int getStringWidth(String str) {
        // On pJava any Throwable yields width 0. Elsewhere, exceptions from the metrics propagate
        // to the caller.
        if(isPJava) {
            try {
                return realMetrics.stringWidth(str);
            }catch(Throwable t) {
                return 0;
            }
        }
		return realMetrics.stringWidth(str);
	}
	
	/**
	 * Overrides the method from Font. On pJava a failing
	 * FontMetrics.charWidth() is reported as zero width.
	 * @param ch a character element
	 */
	public int getCharWidth(char ch) {
        if(isPJava) {
            try {
                return realMetrics.charWidth(ch);
            }catch(Throwable t) {
                return 0;
            }
        }
		return realMetrics.charWidth(ch);
	}
	
	/**
	 * Gets widths of first 256 characters of the Font.
	 * @return an integer array of width's
	 */
	public int[] getWidths() {
		// This returns the AWT metrics array unchanged.
		return realMetrics.getWidths();
	}
	
	/**
	 * Gets a AWT's Font instance.
	 * @return the AWT's Font instance
	 */
	public java.awt.Font getRealFont() {
		return realFont;
	}

	/**
	 * Style is copied at construction, so it stays readable after dispose.
	 */
	public int getStyle() {
		return style;
	}
	
	public FontMetrics getRealMetrics(){
		return realMetrics;
	}
	
	public boolean isDisposed() {
		return disposed;
	}

	public void dispose() {
		// After this, the metric, size and width methods throw, and getName returns null.
		disposed = true;
		realMetrics = null;
		realFont = null;
		name = null;
	}

	/**
	 * Nothing is cached here, so there is nothing to release.
	 */
	public void disposeCache() {
	}

}
