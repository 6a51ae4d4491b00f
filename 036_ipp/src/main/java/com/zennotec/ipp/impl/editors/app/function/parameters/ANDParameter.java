/*
 * Panel that shows the editable parameters of an AND element, currently just an inputs-count
 * field. The panel fills its parent with a one-column grid that holds a single ElementInputsCount
 * child. Callers pass the figure and model element through setData with the keys "figure" and
 * "element". Each call is also handed on to the child, which uses the same keys to keep the
 * element and figure in step with the typed count.
 */
package com.zennotec.ipp.impl.editors.app.function.parameters;

import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.impl.editors.app.function.figures.ElementFigure;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.parameters.common.ElementInputsCount;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * This class represents the AND Element parameters. Available parameters are: inputs
 * count
 */
public class ANDParameter extends Composite {

    // ================================================================================
    // ========= F I E L D S ==========================================================
    // ================================================================================
    ElementFigure figure;
    Element element;

    ElementInputsCount inputsCount;

    // ================================================================================
    // ================================================================================
    // ================================================================================

    public ANDParameter(Composite parent, int style) {
        super(parent, style);
        setBackground(ColorHolder.backgroundContainerColor);
        setLayoutData(new GridData(GridData.FILL_BOTH));
        setLayout(new GridLayout(1, true));

        inputsCount = new ElementInputsCount(this, SWT.NONE);
        inputsCount.setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    /**
     * Stores the value on the widget as usual, keeps typed references for the two known keys, and
     * then passes every key to the child, including its "min" and "max".
     */
    public void setData(String key, Object value) {
        super.setData(key, value);
        if (key.equals("figure")) {
            figure = (ElementFigure) value;
        } else if (key.equals("element")) {
            element = (Element) value;
        }

        // The child reacts to "element" at once by showing its terminal count, so sending "figure"
        // first lets that first update also reach the figure.
        inputsCount.setData(key, value);
    }
}
