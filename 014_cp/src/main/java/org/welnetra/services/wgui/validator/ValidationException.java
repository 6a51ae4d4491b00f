package org.welnetra.services.wgui.validator;

/**
 * A value was rejected.
 */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
