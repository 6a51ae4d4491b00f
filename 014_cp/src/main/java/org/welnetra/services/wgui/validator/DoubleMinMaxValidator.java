/*
 * Parses the trimmed text as a double and throws ValidationException when parsing fails, the
 * result is NaN, or the result lies outside the bounds.
 */
package org.welnetra.services.wgui.validator;

/**
 * Accepts a number from min to max, both included.
 */
public class DoubleMinMaxValidator implements Validator {

    private final double min;
    private final double max;

    public DoubleMinMaxValidator(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public void validate(String value) throws ValidationException {
        double v;
        try {
            v = Double.parseDouble(value.trim());
        } catch (RuntimeException e) {
            throw new ValidationException("Not a number: " + value);
        }
        // NaN needs its own check because every comparison with NaN is false, so the text "NaN"
        // would pass any range.
        if (Double.isNaN(v) || v < min || v > max) {
            throw new ValidationException(value + " is not in " + min + ".." + max);
        }
    }
}
