/*
 * Splits at the first colon and parses both sides as integers.
 */
package com.zennotec.cp.app.web;

import org.welnetra.services.wgui.validator.ValidationException;
import org.welnetra.services.wgui.validator.Validator;

/**
 * Accepts a time "H:M": hours 0..23, minutes 0..59.
 */
public class TimeValidator implements Validator {

    public void validate(String value) throws ValidationException {
        int index = value == null ? -1 : value.indexOf(':');
        if (index < 0) {
            throw new ValidationException("Not a time: " + value);
        }
        try {
            // "7:5" passes as 7 and 5; ":30" or "1:2:3" fail to parse, and "24:00" fails the range
            // check.
            int hours = Integer.parseInt(value.substring(0, index));
            int minutes = Integer.parseInt(value.substring(index + 1));
            if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
                // Not caught by the NumberFormatException handler below, so it propagates as is.
                throw new ValidationException("Not a time: " + value);
            }
        } catch (NumberFormatException e) {
            throw new ValidationException("Not a time: " + value);
        }
    }
}
