package com.zalnoren.mgui.utils.imagedecoder;

/**
 * ImageDecoderAbortError - exception extender class, threw as Error if
 * image cannot be decoded and match certain conditions
 */
public class ImageDecoderAbortError extends Error {
	/**
	 * @serial exception cause
	 */	
    private Throwable cause;

	public ImageDecoderAbortError() {
		super();
	}
	
	/**
	 * @param message error desciption
	 */
	public ImageDecoderAbortError(String message) {
		super(message);
	}
}
