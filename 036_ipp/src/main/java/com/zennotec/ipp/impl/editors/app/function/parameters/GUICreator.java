/*
 * Builds SWT parameter controls from a list of property descriptors and applies combo selections
 * back to the edited object. createComponents walks the descriptors in order and checks each one's
 * editor type. Only combo-box descriptors lead to createComboBox, which adds a label followed by a
 * read-only drop-down combo to the parent. Each combo keeps its descriptor and object as widget
 * data, and this class acts as its modify listener. When the selection changes, the chosen value
 * is written to the object and the assigned figure's input count is updated.
 */
package com.zennotec.ipp.impl.editors.app.function.parameters;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.impl.editors.app.function.figures.ElementFigure;
import com.zennotec.ipp.parameters.common.ControlUtils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * One instance can serve many combos, because each change event carries its own descriptor and
 * object on the source combo.
 */
public class GUICreator implements ModifyListener {

    private final int COMBO_LONG_WIDTH = 200;
    private final int LABEL_COMBO_LONG_WIDTH = 270;
    private int comboMaxWidth = COMBO_LONG_WIDTH;
    private int labelComboMaxWidth = LABEL_COMBO_LONG_WIDTH;
    private Color background = ColorHolder.parametersBackgroundColor;

    /**
     * Must be set before any combo built here changes selection, because modifyText calls it
     * without a null check.
     */
    public ElementFigure elementFigure = null;

    /**
     * A null descriptor list creates nothing, and no control is added for a numbered-node
     * descriptor, whatever its editor type.
     */
    public void createComponents(final Composite parent, List<PropertyDescriptor> props,
        IObject object) {

        if (props != null) {
            for (int i = 0; i < props.size(); i++) {
                PropertyDescriptor prop = props.get(i);
                PropertyDescriptor.PropertyEditor editorType = prop.getEditorType(object);

                // only combo box properties get a control here
                if (prop.isNumberedNode()) {
                    if (editorType == PropertyDescriptor.PropertyEditor.RANGE_NUMBER) {
                    }
                } else if (editorType == PropertyDescriptor.PropertyEditor.CHECK_BOX) {
                } else if (editorType == PropertyDescriptor.PropertyEditor.TEXT) {
                } else if (editorType == PropertyDescriptor.PropertyEditor.PASSWORD) {
                } else if (editorType == PropertyDescriptor.PropertyEditor.RANGE_NUMBER) {
                } else if (editorType == PropertyDescriptor.PropertyEditor.COMBO_BOX) {
                    createComboBox(parent, "", prop, labelComboMaxWidth, comboMaxWidth,
                        object);
                } else if (prop.getEditorType(object) == PropertyDescriptor.PropertyEditor.RADIO) {
                } else if (prop.getEditorType(object) == PropertyDescriptor.PropertyEditor.ICON) {
                } else if (prop.getEditorType(object) == PropertyDescriptor.PropertyEditor.IMAGE) {
                } else if (prop.getEditorType(object) == PropertyDescriptor.PropertyEditor.COLOR_CHOOSER) {
                } else if (prop.getEditorType(object) == PropertyDescriptor.PropertyEditor.SEPARATOR) {
                } else if (editorType == PropertyDescriptor.PropertyEditor.TIME) {
                } else if (editorType == PropertyDescriptor.PropertyEditor.LIST) {
                } else if (editorType == PropertyDescriptor.PropertyEditor.CP_RESOURCE_CHOOSER) {
                } else if (editorType == PropertyDescriptor.PropertyEditor.APPLICATION_CHOOSER
                    || editorType == PropertyDescriptor.PropertyEditor.SCREEN_CHOOSER) {
                } else if (editorType == PropertyDescriptor.PropertyEditor.IP) {
                }
            }
        }
    }

    // =============================================================
    // =============================================================
    // =============================================================
    public Combo createComboBox(Composite parent, String name,
        PropertyDescriptor propertyData, int nameWidth, int comboWidth, IObject object) {
        // The passed name is used only when there is no descriptor. Otherwise the label shows the
        // descriptor's description key, or its id when that key is null.
        if (propertyData != null) {
            name = propertyData.getDescriptionKey(object) != null ? propertyData
                .getDescriptionKey(object) : propertyData.getId();
        }
        Label label = createLabel(parent, name, nameWidth, -1);

        // With a null descriptor, the combo is left empty and enabled, with no listener and no
        // stored data, so its changes are never applied.
        Combo combo = createCombo(parent, this);
        if (propertyData != null) {
            // Values are filled in before the listener is attached, so filling the combo does not
            // trigger modifyText.
            ControlUtils.setComboValues(propertyData, object, combo, true);
            boolean visibleState = propertyData.isVisible(object);
            label.setEnabled(visibleState);
            combo.setEnabled(visibleState);
            // The keys "p" and "o" are the ones modifyText reads back to find what this combo
            // edits.
            combo.setData("p", propertyData);
            combo.setData("o", object);

            combo.addModifyListener(this);
        }
        GridData layoutComboGridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
        layoutComboGridData.grabExcessHorizontalSpace = true;
        layoutComboGridData.horizontalIndent = 80;
        layoutComboGridData.heightHint = 20;

        // A width of -1 means no explicit width, which becomes 80 pixels; createComponents passes
        // the 200-pixel default.
        if (comboWidth == -1) {
            comboWidth = 80;
        }
        layoutComboGridData.widthHint = comboWidth;
        combo.setLayoutData(layoutComboGridData);
        combo.setBackground(background);

        return combo;
    }

    private Label createLabel(Composite parent, String name, int widthHint, int heightHint) {
        return createLabel(parent, name, widthHint, -1, 1);
    }

    /**
     * Width and height hints of -1 leave the layout's own sizing in place, and a null name gets
     * fixed placeholder text.
     */
    private Label createLabel(Composite parent, Object name, int widthHint, int heightHint,
        int horizontalSpan) {
        Label result = new Label(parent, SWT.NONE);
        result.setText(name == null ? "5555" : name.toString());
        result.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        result.setBackground(background);

        GridData data = new GridData();

        if (widthHint != -1) {
            data.widthHint = widthHint;
        }

        if (heightHint != -1) {
            data.heightHint = heightHint;
        }

        result.setLayoutData(data);
        result.pack();

        return result;
    }

    public static Combo createCombo(Composite parent, ModifyListener listener) {
        Combo result = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
        result.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        return result;
    }

    /**
     * The property is updated first, and then the figure is resized to the selection position plus
     * one, so index 0 gives 1 input and index 3 gives 4.
     */
    public void modifyText(ModifyEvent e) {
        Object src = e.getSource();
        if (src instanceof Combo) {
            Combo c = (Combo) src;
            PropertyDescriptor p = (PropertyDescriptor) c.getData("p");
            IObject o = (IObject) c.getData("o");
            ControlUtils.setPropertySelectedValue(p, o, c, true);
            elementFigure.setInputsCount(c.getSelectionIndex() + 1, true);
        }
    }

}
