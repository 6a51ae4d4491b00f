/*
 * Parses the trimmed text as a decimal int and throws ValidationException when that fails or the
 * result lies outside the bounds.
 */
package org.welnetra.services.wgui.validator;

/**
 * Accepts an integer from min to max, both included.
 */
public class IntegerMinMaxValidator implements Validator {

    private final int min;
    private final int max;

    public IntegerMinMaxValidator(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public void validate(String value) throws ValidationException {
        int v;
        try {
            v = Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            throw new ValidationException("Not an integer: " + value);
        }
        // With min greater than max, no value passes.
        if (v < min || v > max) {
            throw new ValidationException(value + " is not in " + min + ".." + max);
        }
    }
}
