// Stand-in for the Hue SDK class of the same name (the SDK is served by no registry): an answer of a bridge that could not be read.
package com.philips.lighting.model;

public class PHHueParsingError {
    private final int code;
    private final String message;

    public PHHueParsingError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
