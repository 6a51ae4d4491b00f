/*
 * Rejects null or any length other than four, then any character outside '0'..'9'.
 */
package com.zennotec.cp.app.web;

import org.welnetra.services.wgui.validator.ValidationException;
import org.welnetra.services.wgui.validator.Validator;

/**
 * Accepts a PIN: exactly four digits.
 */
public class PinValidator implements Validator {

    public static final int PIN_LENGTH = 4;

    public void validate(String value) throws ValidationException {
        if (value == null || value.length() != PIN_LENGTH) {
            throw new ValidationException("A PIN has " + PIN_LENGTH + " digits");
        }
        for (int i = 0; i < value.length(); i++) {
            // This is a plain char range, so signs, spaces and non-ASCII digits fail; "12a4" stops
            // at index 2.
            if (value.charAt(i) < '0' || value.charAt(i) > '9') {
                throw new ValidationException("A PIN has digits only");
            }
        }
    }
}
