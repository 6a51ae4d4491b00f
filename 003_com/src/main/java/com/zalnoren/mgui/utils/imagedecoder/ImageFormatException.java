package com.zalnoren.mgui.utils.imagedecoder;

/**
 * ImageFormatException - exception extender class, threw as error if Image format cannot be parsed
 */
public class ImageFormatException extends Error {

    public ImageFormatException() {
        super();
    }

    public ImageFormatException(String e) {
        super(e);
    }

}
