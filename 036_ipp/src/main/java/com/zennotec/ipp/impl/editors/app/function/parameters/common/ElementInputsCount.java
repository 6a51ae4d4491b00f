/*
 * Lets the user type how many inputs an element has, within a minimum and maximum, and applies the
 * count to both the model element and its figure. Configuration arrives through setData keys, and
 * the "element" key fills the field with the element's current terminal count. Every keystroke
 * re-parses the text, and in-range values are applied at once. Empty, non-numeric or out-of-range
 * text is corrected when the field loses focus.
 */
package com.zennotec.ipp.impl.editors.app.function.parameters.common;

import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.impl.editors.app.function.figures.ElementFigure;
import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Defines the available parameters for AND element.
 */
public class ElementInputsCount extends Composite implements FocusListener, ModifyListener {

    // ================================================================================
    // ========= F I E L D S ==========================================================
    // ================================================================================
    private ElementFigure figure;
    private Element element;
    private Text text;

    /**
     * Default range of 2 to 8 inputs, replaced through the "min" and "max" keys. These should
     * arrive before "element", since its initial text is checked against the range in force at
     * that moment.
     */
    private int min = 2;
    private int max = 8;

    // ================================================================================
    // ================================================================================
    // ================================================================================
    public ElementInputsCount(Composite parent, int style) {
        super(parent, style);
        setBackground(ColorHolder.backgroundContainerColor);
        setLayout(new GridLayout(2, true));

        Label label = new Label(this, SWT.NONE);
        label.setBackground(ColorHolder.backgroundContainerColor);
        label.setText("InputsCount");
        label.setFont(FontsHolder.BOLD_8_FONT);

        text = new Text(this, SWT.BORDER);

        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        text.addFocusListener(this);
        text.addModifyListener(this);
    }

    public void setData(String key, Object value) {
        super.setData(key, value);
        if (key.equals("figure")) {
            figure = (ElementFigure) value;
        } else if (key.equals("element")) {
            element = (Element) value;
            // This setText fires modifyText, so a current count within range is written straight back
            // to the element and to the figure if one is already set. A figure set after "element" misses
            // this first update.
            text.setText("" + element.getInTerminals().length);
        } else if (key.equals("min")) {
            min = (Integer) value;
        } else if (key.equals("max")) {
            max = (Integer) value;
        }
    }

    public void focusGained(FocusEvent e) {
    }

    /**
     * Leaving the field forces a full update, which also clamps or replaces text that keystrokes
     * left unapplied.
     */
    public void focusLost(FocusEvent e) {
        updateInputsCount();
    }

    /**
     * Keystrokes apply only values within range. Text left empty or out of range is replaced when
     * the field loses focus.
     */
    public void modifyText(ModifyEvent e) {
        try {
            int parsed = Integer.parseInt(text.getText());
            if (parsed >= min && parsed <= max) {
                updateInputsCount();
            }
        } catch (NumberFormatException ex) {
            // Incomplete input is left as typed until focus is lost.
        }
    }

    /**
     * Clamps to the range and applies the result. For example, with max 8, text "12" sets 8
     * terminals, and the field is then rewritten from the element. That setText fires modifyText
     * again, but the rewritten value is in range and unchanged, so the second pass does not
     * rewrite it again.
     */
    private void updateInputsCount() {
        String countString = text.getText();
        try {
            int parsed = Integer.parseInt(countString);
            int newValue = parsed;
            if (newValue > max) {
                newValue = max;
            }

            if (newValue < min) {
                newValue = min;
            }

            if (element != null) {
                element.setInTerminalsCount(newValue);
            }

            if (figure != null) {
                figure.setInputsCount(newValue, true);
            }

            if (parsed != newValue) {
                text.setText("" + element.getInTerminals().length);
            }
        } catch (NumberFormatException e) {
            text.setText("" + element.getInTerminals().length);
        }

    }
}
