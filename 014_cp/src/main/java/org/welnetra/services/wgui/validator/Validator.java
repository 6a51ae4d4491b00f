package org.welnetra.services.wgui.validator;

/**
 * Checks a value typed in an input.
 */
public interface Validator {

    /**
     * @throws ValidationException when the value is not valid
     */
    void validate(String value) throws ValidationException;
}
