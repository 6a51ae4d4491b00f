package com.zennotec.ipp.core.options;

import org.eclipse.swt.widgets.Composite;

/**
 * An interface that provide method for treating custom options
 *
 */
public interface IOptionsPage {
    /**
     * The page builds its controls inside the given parent composite.
     */
    public void init(Composite parent);
    public boolean isValid();
    public boolean performOK();
    public boolean performCancel();
}
