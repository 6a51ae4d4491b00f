package com.zennotec.ipp.gui.print;

/**
 * A piece of a printout: a heading ({@link PrintHeadingData}), a table ({@link PrintTableData})
 * or an image ({@link PrintImageData}). {@link IPPPrintDocument} lays the pieces out in order.
 */
public interface IPrintData {
}
