package org.cynolio.tm2.event;

import org.cynolio.tm2.errors.Errors;

/**
 * Event is the data container for a top level event.
 * The 'validate' method aims to validate the model.
 * Any validation errors should be logged in the passed in 'errors'
 * object
 */
public interface Event {

    /**
     * Validates the current event
     *
     * @param errors an <code>Errors</code> instance
     * @return a <code>boolean</code> value of true or false indicating
     * the success/failure of the validation
     */
    public boolean validate(Errors errors);
}
