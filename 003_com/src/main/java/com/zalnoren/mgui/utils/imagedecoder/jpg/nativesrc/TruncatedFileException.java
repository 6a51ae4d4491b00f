/*
 * Unchecked error whose message reports a premature end of input.
 */
package com.zalnoren.mgui.utils.imagedecoder.jpg.nativesrc;

public class TruncatedFileException extends RuntimeException {

	public TruncatedFileException(Object o) {
		super("Premature end of input file " + o);
	}
}
