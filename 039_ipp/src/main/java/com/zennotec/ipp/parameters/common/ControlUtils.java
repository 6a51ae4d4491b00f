package com.zennotec.ipp.parameters.common;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.properties.NumberedPropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorImpl;
import com.zennotec.ipp.core.properties.Type;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.ImageUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.objects.containers.BasicContainer;
import com.zennotec.ipp.parameters.LogUtils;
import com.zennotec.ipp.parameters.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Static helpers that build the SWT controls of the parameter pages and move values between those
 * controls and property descriptors. Combo indexes, allowed values and labels are kept aligned by
 * position.
 */
public class ControlUtils {

    /**
     * Gives a check box or radio button the background of its page. GTK paints a button's own
     * background over its tick or dot and shows the parent's background behind the button anyway,
     * so there the background is left to the parent.
     */
    public static void setButtonBackground(Button button, Color background) {
        if (!"gtk".equals(SWT.getPlatform())) {
            button.setBackground(background);
        }
    }

    /**
     * A check box is ticked for Boolean.TRUE, for the Byte 2 that a single BOOLEAN property reads
     * as, and for the "1" of a BIT property.
     */
    static boolean isChecked(Object value) {
        return Boolean.TRUE.equals(value) || Byte.valueOf((byte) 2).equals(value) || "1".equals(value);
    }

    public static void setFontStyle(Control control, int style) {
        control.setFont(FontsHolder.BOLD_8_FONT);
    }

    /**
     * Value of a property
     * 
     * @param prop the property to get the value for
     * @param resource the object to which this property belongs to
     * @return the value found
     */
    public static Object getValue(PropertyDescriptor prop, IObject resource) {
        // Falls back to the default when no current value is set. The result can still be null
        // when neither exists.
        Object value = prop.getCurrentValue(resource);
        if (value == null) {
            return prop.getDefaultValue(resource);
        }
        return value;
    }

    /**
     * Pads the string value with leading zeros up to the chars length of the property.
     * If the chars length is -1 or already reached, the value is returned unchanged.
     * @param prop
     *            the property giving the chars length
     * @param value
     *            the value to format
     * @return the value with leading zeros, or an empty string for a null value
     */
    public static String formatValue(PropertyDescriptor prop, Object value) {
        // Pads to the property's character length. With a length of 4, 42 becomes "0042". A longer
        // value, or a length of -1, is returned as is.
        String newText = ""; // don't return null, some methods want non null values as Strings (i.e. Control method setText(String))
        int charsLen;
        if (value != null) {
            charsLen = prop.getCharsLength();
            if ((charsLen == -1) || (value.toString().length() >= charsLen)) {
                return value.toString();
            }
            for (int i = value.toString().length(); i < charsLen; i++) {
                newText += "0";
            }
            newText += value.toString();
        }
        return newText;
    }

    /**
     * Set items to a Combo according to a PropertyDescriptor object and select the current value
     * 
     * @param prop the property
     * @param resource the object that implements the property
     * @param combo the Combo object to work with
     * @param checkSingle <code>true</code> If should check if type single
     */
    public static void setComboValues(PropertyDescriptor prop, IObject resource, Combo combo, boolean checkSingle) {
        List<Object> valueLabels = prop.getAllowedValuesLabels();
        boolean conditional = false; // true if label are conditional

        if (valueLabels == null) {

            // maybe labels are conditional
            valueLabels = prop.getAllowedValuesLabels(resource);
            if (valueLabels != null) {
                conditional = true; // yes, labels are conditional
            }
        }

        if (valueLabels != null) {
            setComboValues(prop, resource, combo, valueLabels, conditional);
            return;
        }

        // if value can be changed, follow the stated behavior
        List<Object> values = prop.getAllowedValues(resource);
        boolean addValueAdded = false;

        if (values == null) {

            // either from X to Y (numbers) or additional allowed value (string)
            values = new ArrayList<Object>();
            String addValue = prop.getAdditionalTypeLabelKey();
            if (addValue != null) {
                values.add(addValue);
                addValueAdded = true;
            }
            Object minValue = prop.getMinValue(resource);
            Object maxValue = prop.getMaxValue(resource);

            if ((minValue instanceof Number) && (maxValue instanceof Number)) {
                int start = ((Number) minValue).intValue();
                int end = ((Number) maxValue).intValue();

                // Bounds are inclusive, so a range of 1 to 3 adds the items "1", "2" and "3" after
                // any additional label.
                for (int i = start; i <= end; i++) {
                    values.add(i + ""); //$NON-NLS-1$
                }
            }
        }
        if ((values != null) && (values.size() > 0)) {
            int offset = prop.getSingleOffset();
            // The first offset values are not shown as items. Selection indexes are shifted by the
            // same offset elsewhere.
            combo.setItems(ControlUtils.listToArray(values, offset));

            // and the current value?
            Object value = getValue(prop, resource);

            if (value != null) {

                // do we want a subset of this values?
                Type extType = prop.getExtendedType(resource);
                boolean single = prop.isSingle();

                if (extType != null && extType.isOverridingSingle()) {
                    single = extType.isSingle();
                }
                if (checkSingle && single) {
                    try {
                        // Single values are stored 1-based and shifted by the offset. With offset
                        // 0, value "3" selects item 2; with offset 2, value 5 selects item 2,
                        // which shows values[4]. Non-numeric values must be Strings because of the
                        // cast below.
                        combo.select(new Integer(value.toString()).intValue() - offset - 1);
                    } catch (NumberFormatException nfe) {
                        combo.setText((String) value);
                    }
                } else {
                    if (addValueAdded) {
                        // the value to select has been added
                        Object addValue = prop.getAdditionalTypeValue();

                        // The first item holds the label key, not the raw additional value.
                        // Showing the key keeps the displayed text on that item.
                        if (value.equals(addValue)) {
                            // re-get the label to get the right combo
                            // item selected
                            value = prop.getAdditionalTypeLabelKey();
                        }
                    }
                    combo.setText(value.toString());
                }
            }
            combo.setToolTipText(combo.getText());
        }
    }

    /** A private auxiliary method when labels should be used
     * @param prop a PropertyDescriptor object
     * @param resource the object that owns the property prop.
     * @param combo Combo to write
     * @param valueLabels values at the combo
     * @param conditional true if the labels depend on the resource
     */
    private static void setComboValues(PropertyDescriptor prop, IObject resource, Combo combo, List<Object> valueLabels,
            boolean conditional) {
        List<Object> values = prop.getAllowedValues(resource);

        // Select the item corresponding to the value
        Object value = ControlUtils.getValue(prop, resource);
        int valueIndex = -1; // none selected

        if (value != null) {
            // search for the value location
            for (int i = 0; i < values.size(); i++) {
                Object v = values.get(i);
                if (conditional) {
                    // convert to the property type before comparing
                    v = PropertyDescriptorImpl.convertToType(v, prop.getType());
                }
                if (value.equals(v)) {
                    valueIndex = i; // found !
                    break;
                }
            }
        }
        // write the combo and select the index
        combo.setItems(valueLabels.toArray(new String[valueLabels.size()]));
        // Combo.select ignores an out-of-range index, so -1 leaves nothing selected. values and
        // valueLabels are matched by index.
        combo.select(valueIndex);
        if (valueIndex >= 0) {
            combo.setToolTipText(valueLabels.get(valueIndex).toString());
        }
    }

    /**
     * For numbered propertydescriptors
     * 
     * @param propertyData (optionnal) is used to get the current value in the combo
     * @param numberedHelper a helper propertyDescriptor of a n-numbered list of properties
     * @param resource the container of the properties
     * @param combo the combo
     * @param subProperty the id of the subproperty propertyID(property id)subnumber
     */
    public static void setDependantComboValues(PropertyDescriptor propertyData, NumberedPropertyDescriptor numberedHelper, IObject resource, Combo combo,
            String subProperty) {
        String propId = numberedHelper.getId();
        String suffix = null;
        if (subProperty != null) {
            // The suffix is what follows the first occurrence of propId in subProperty. For propId
            // "P" and subProperty "P_N" it is "_N", so entry i = 2 looks for sub-property "P2_N".
            suffix = subProperty.substring(subProperty.indexOf(propId) + propId.length());
        }
        List<Object> values = new ArrayList<Object>();

        // number of properties of type propId

        Object defValue = numberedHelper.getDefaultValue(resource);
        Object minValue = numberedHelper.getMinValue(resource);
        // The upper bound is the helper's current value, the number of numbered entries in use,
        // not its maximum.
        Object maxValue = getValue(numberedHelper, resource);

        if ((minValue instanceof Number) && (maxValue instanceof Number)) {
            int start = ((Number) minValue).intValue();
            int end = ((Number) maxValue).intValue();

            // Entries are numbered from 1, and getSubProperties takes i - 1. Starting at 0 would
            // ask for index -1.
            if (start == 0) {
                start = 1;
            }

            for (int i = start; i <= end; i++) {
                if (subProperty == null) {
                    values.add(i + ""); //$NON-NLS-1$
                } else {
                    List<PropertyDescriptor> subs = numberedHelper.getSubProperties(i - 1);
                    for (PropertyDescriptor pd : subs) {
                        if (pd.getId().equals(propId + i + suffix)) {
                            values.add(pd.getCurrentValue(resource)); // a subproperty of this numbered property should be considered in the list
                        }
                    }
                }
            }
        }
        combo.setItems(ControlUtils.listToArray(values, 0));
        combo.setToolTipText(combo.getText());

        int selectionIndex = -1;
        if (propertyData != null) {

            // we need the current selection
            Object value = getValue(propertyData, resource);
            if (value != null) {
                try {
                    // The stored value is a 1-based entry number: "1" selects item 0. A
                    // non-numeric value leaves the index at -1, which the check below turns into a
                    // reset.
                    selectionIndex = new Integer(value.toString()).intValue() - 1;
                } catch (NumberFormatException nfe) {
                    combo.setText((String) value);
                }
            }
        } else {
            selectionIndex = combo.getSelectionIndex();
        }
        // change to defaut if no selection
        if ((selectionIndex < 0) || (selectionIndex >= values.size())) {
            selectionIndex = 0;
            if (propertyData != null) {
                // modify this value, it is no more valid
                propertyData.setValue(resource, defValue);
            }
        }
        combo.select(selectionIndex);
    }

    /** 
     * Look for correspondence between value and label at allowed values lists, and set property value
     * @param prop
     * @param resource
     * @param combo
     * @param checkSingle
     */
    public static void setPropertySelectedValue(PropertyDescriptor prop, IObject resource, Combo combo, boolean checkSingle) {

        List<Object> valueLabels = prop.getAllowedValuesLabels();
        boolean conditional = false;

        if (valueLabels == null) {
            // may be labels are conditional
            valueLabels = prop.getAllowedValuesLabels(resource);
            if (valueLabels != null) {
                conditional = true;
            }
        }
        if (valueLabels != null) {
            // change the associated value
            int index = combo.getSelectionIndex();
            List<Object> values = prop.getAllowedValues(resource);
            Object value = values.get(index);
            if (conditional) {
                value = PropertyDescriptorImpl.convertToType(value, prop.getType());
            }
            PropertyDescriptor.SizeMutator mutator = prop.getSizeMutator();
            if (mutator != null) {
                // change size of controls
                List<Object> sizeValues = prop.getMutatorValues(resource);
                // sizeValues runs parallel to the allowed values. A null entry means the value
                // itself is the new size.
                Object sizeValue = sizeValues.get(index);
                int newSize = 0;
                if (sizeValue != null) {
                    newSize = Integer.parseInt((String) sizeValue);
                } else {
                    newSize = ((Number) value).intValue();
                }
                IGenericContainer parent = resource.getParent();
                IPanel panel = null;
                if (parent instanceof IPanel) {
                    panel = (IPanel) parent;
                } else if (parent instanceof BasicContainer) {
                    panel = (IPanel) parent.getParent();
                }
                // The size is checked against the screen that directly holds the resource, or
                // against the panel's welcome screen when the resource is one of its children. A
                // refused size shows an error, restores the old text and leaves the property
                // unchanged.
                if (((parent instanceof IScreen) && !((IScreen) parent).canResize(resource, mutator, newSize))
                        || (panel != null) && panel.getWelcomeScreen().getChildren().contains(resource) && !panel.getWelcomeScreen().canResize(resource, mutator, newSize)) {
                    MessageDialog.openErrorDialog(combo.getShell(), Messages.getString("ControlUtils.IncorrectValue"), Messages.getString("ControlUtils.UnableToResizeControlFrame")); //$NON-NLS-1$ //$NON-NLS-2$
                    Object oldValue = getValue(prop, resource);
                    combo.setText(oldValue.toString());
                    return;
                }
            }

            prop.setValue(resource, value);
            return; // everything done

        } // fi labels are specified

        // but maybe the allowed values list has been specified (or completed) in
        // control resource especially (like in a group box for example)

        List<Object> values = prop.getAllowedValues(resource);

        if (values == null) {

            // either from X to Y (numbers) or additional allowed value (string)
            values = new ArrayList<Object>();
            Object addValue = prop.getAdditionalTypeValue();
            if (addValue != null) {
                values.add(addValue);
            }
            Object minValue = prop.getMinValue(resource);
            Object maxValue = prop.getMaxValue(resource);

            if ((minValue instanceof Number) && (maxValue instanceof Number)) {
                byte start = ((Number) minValue).byteValue();
                byte end = ((Number) maxValue).byteValue();

                for (int i = start; i <= end; i++) {
                    values.add(new Byte((byte) i));
                }
            }
        }
        if ((values != null) && (values.size() > 0)) {

            // properties like chars that have no list, need this offset
            int offset = prop.getSingleOffset();
            // Transform value index into value
            int selIndex = combo.getSelectionIndex();
            Object value = null;
            if (selIndex != -1) {

                // do we want a subset of this values?
                Type extType = prop.getExtendedType(resource);
                boolean single = prop.isSingle();

                if (extType != null && extType.isOverridingSingle()) {
                    single = extType.isSingle();
                }
                if (checkSingle && single) {
                    PropertyDescriptor.DataType type = prop.getType(resource);
                    PropertyDescriptor.SizeMutator mutator = prop.getSizeMutator();
                    // The combo items were built from values starting at the offset, so combo item
                    // selIndex is values[selIndex + offset].
                    value = values.get(selIndex + offset);
                    if (mutator != null) {
                        // change size of controls
                        int newSize = 0;
                        // Z_MUTATOR values are "<x>x<y>" strings packed as (x << 4) | y, so "3x2"
                        // gives 48 | 2 = 50. y is expected to fit in 4 bits; a larger y would
                        // overlap the bits of x.
                        if (mutator == PropertyDescriptor.SizeMutator.Z_MUTATOR) {
                            String[] dimensions = ((String) value).split("x");
                            int x = Integer.parseInt(dimensions[0]);
                            int y = Integer.parseInt(dimensions[1]);
                            newSize = newSize | x;
                            newSize = newSize << 4;
                            newSize = newSize | y;
                        } else if (value instanceof String) {
                            // string values?
                            if (type == PropertyDescriptor.DataType.BYTE) {
                                newSize = new Byte((String) value).intValue();
                            } else if (type == PropertyDescriptor.DataType.INT) {
                                newSize = new Integer((String) value);
                            }
                        } else {
                            newSize = ((Number) value).intValue();
                        }
                        // A cross reference never stores a new value here. If the size would
                        // change, the user sees an error and the old text comes back. If the size
                        // is the same, the method still returns without calling setValue.
                        if (resource.isCrossReference()) {
                            /* cross references are never resized - show only error dialog */
                            Object oldValue = getValue(prop, resource);
                            if (((Number) oldValue).intValue() != newSize) {
                                MessageDialog.openErrorDialog(combo.getShell(), Messages.getString("ControlUtils.IncorrectValue"), Messages.getString("ControlUtils.UnableToResizeControlFrame")); //$NON-NLS-1$ //$NON-NLS-2$
                                combo.setText(oldValue.toString());
                            }
                            return;
                        }
                        IGenericContainer parent = resource.getParent();
                        IPanel panel = null;
                        if (parent instanceof IPanel) {
                            panel = (IPanel) parent;
                        } else if (parent instanceof BasicContainer) {
                            panel = (IPanel) parent.getParent();
                        }
                        if (((parent instanceof IScreen) && !((IScreen) parent).canResize(resource, mutator, newSize))
                                || (panel != null) && panel.getWelcomeScreen().getChildren().contains(resource) && !panel.getWelcomeScreen().canResize(resource, mutator, newSize)) {
                            MessageDialog.openErrorDialog(combo.getShell(), Messages.getString("ControlUtils.IncorrectValue"), Messages.getString("ControlUtils.UnableToResizeControlFrame")); //$NON-NLS-1$ //$NON-NLS-2$
                            Object oldValue = getValue(prop, resource);
                            combo.setText(oldValue.toString());
                            return;
                        }
                    }
                    // What is type?
                    if ((type == PropertyDescriptor.DataType.BYTE) || (type == PropertyDescriptor.DataType.BOOLEAN)) {
                        // maybe the next property needs also a selection
                        IPanel panel = ObjectUtil.getParentPanel(resource);
                        IApplication appl = findApplication(panel, prop);
                        // The first item of a byte or boolean property that enables an
                        // always-present application needs confirmation. Any answer other than YES
                        // moves the combo back to the second item and leaves the property
                        // unchanged.
                        if ((appl != null) && appl.isEnabled(panel) && (selIndex == 0)) {

                            // ////////////////////////////////////////////////
                            // this is needed for applications which have a
                            // global choice of present
                            // ////////////////////////////////////////////////

                            Object msg = appl.getIppProperty("AlwaysPresentConfirmation"); //$NON-NLS-1$
                            if (msg != null) {
                                int overwrite = MessageDialog.openConfirmationDialog(combo.getShell(), "", (String) msg); //$NON-NLS-1$
                                if (overwrite != MessageDialog.YES) {
                                    combo.select(1);
                                    return; // do not set any value
                                }
                            }
                        }
                        // Stored numbers are 1-based and shifted by the offset, the inverse of
                        // select(value - offset - 1) in setComboValues. With offset 0, the first
                        // item stores 1; with offset 2, it stores 3.
                        prop.setValue(resource, new Byte((byte) (selIndex + offset + 1)));
                    } else if (type == PropertyDescriptor.DataType.STRING) {
                        // use value at combo, can be modified
                        prop.setValue(resource, combo.getItem(selIndex));
                    } else {
                        prop.setValue(resource, new Integer(selIndex + offset + 1));
                    }

                } else {
                    value = values.get(selIndex);
                    IPanel panel = ObjectUtil.getParentPanel(resource);
                    // USER_LEVEL properties with a non-"0" value are stored only if the
                    // access-control application defines a matching level.
                    if ((panel != null) && !"0".equals(value.toString()) && (prop.getId().indexOf("USER_LEVEL") != -1)) { //$NON-NLS-1$ //$NON-NLS-2$
                        setUserAccessLevel(prop, resource, value, combo, panel);
                    } else {
                        // An empty string entry clears the property instead of storing "".
                        if ((value instanceof String) && "".equals(value)) { //$NON-NLS-1$
                            prop.setValue(resource, null);
                        } else {
                            prop.setValue(resource, value);
                        }
                    }
                }
            } // fi something selected
        } // fi values found
    }

    private static IApplication findApplication(IPanel panel, PropertyDescriptor prop) {
        if (panel == null) {
            return null;
        }
        List<IApplication> appls = panel.getAlwaysPresentApplications();
        for (int i = 0; i < appls.size(); i++) {
            IApplication app = appls.get(i);
            if (prop.getId().equals(app.getEnablingProperty())) {
                return app;
            }
        }
        return null;
    }

    private static void setUserAccessLevel(PropertyDescriptor prop, IObject resource, Object value, Combo combo, IPanel panel) {
        if ((panel == null) || (prop.getId().indexOf("USER_LEVEL") == -1)) { //$NON-NLS-1$
            return;
        }
        boolean isAccessControlFound = false;
        IApplication accessControl = null;
        ConfigNode level = null;
        if (panel.getApplications() == null) {
            MessageDialog.openErrorDialog(combo.getShell(), Messages.getString("ControlUtils.IncorrectValue"), Messages.getString("ControlUtils.UnableToSetUserLevel")); //$NON-NLS-1$ //$NON-NLS-2$
            Object oldValue = getValue(prop, resource);
            combo.setText(oldValue.toString());
            return;
        } else {
            accessControl = ObjectUtil.getApplication(panel, "CP-PIN"); //$NON-NLS-1$
            if (accessControl != null) {
                isAccessControlFound = true;
                // The level node is named "LEVEL" plus the value, so value 2 looks up child
                // "LEVEL2". The property is set only when that child exists.
                level = accessControl.getNode().getChild("LEVEL" + value.toString()); //$NON-NLS-1$
                if (level == null) {
                    MessageDialog.openErrorDialog(combo.getShell(), Messages.getString("ControlUtils.IncorrectValue"), Messages.getString("ControlUtils.UnableToSetUserLevel")); //$NON-NLS-1$ //$NON-NLS-2$
                    Object oldValue = getValue(prop, resource);
                    combo.setText(oldValue.toString());
                    return;
                } else {
                    prop.setValue(resource, value);
                }
            }
        }
        // Reached with the flag still false only when the panel has applications but none named
        // "CP-PIN". The value is then not stored.
        if (!isAccessControlFound) {
            MessageDialog.openErrorDialog(combo.getShell(), Messages.getString("ControlUtils.IncorrectValue"), Messages.getString("ControlUtils.AccessControlNotActivated")); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Creates a text
     * 
     * @param parent the Composite parent
     * @param listener can be <code>null</code>
     * @return the CTextField
     */
    public static CTextField createText(Composite parent, EventListener listener) {
        // A non-null listener must implement both FocusListener and KeyListener, or the casts
        // throw ClassCastException.
        CTextField result = new CTextField(parent, SWT.BORDER);
        result.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        if (listener != null) {
            result.addFocusListener((FocusListener) listener);
            result.addKeyListener((KeyListener) listener);
        }
        return result;
    }

    /**
     * creates a textarea, non wrapping
     * 
     * @param parent the Composite parent
     * @param listener can be <code>null</code>
     * @param textLimit Maximum number of characters that can be entered into the text widget. Use this method to limit the amount of characters a user can enter into the text
     *            widget. Set to -1 for unlimited text
     * @return the CTextField
     */
    public static CTextField createTextArea(Composite parent, EventListener listener, int textLimit) {
        // Only focus events are wired here, so the listener needs to be a FocusListener only.
        CTextField result = new CTextField(parent, SWT.BORDER | SWT.V_SCROLL);
        result.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        result.setBounds(10, 10, 150, 70);
        if (textLimit != -1) {
            result.setTextLimit(textLimit);
        }
        if (listener != null) {
            result.addFocusListener((FocusListener) listener);
        }
        return result;
    }

    /**
     * Creates a time insert field
     * 
     * @param parent the Composite parent
     * @param listener can be <code>null</code>
     * @param isShort short hour (HH:mm) for instance
     * @return the DateTime
     */
    public static DateTime createTime(Composite parent, EventListener listener, boolean isShort) {
        int style = SWT.BORDER | SWT.TIME;
        // SWT.SHORT shows hours and minutes without seconds.
        DateTime result = new DateTime(parent, isShort ? style | SWT.SHORT : style);
        result.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        if (listener != null) {
            result.addFocusListener((FocusListener) listener);
            result.addKeyListener((KeyListener) listener);
        }
        return result;
    }

    /**
     * sets DateTime timervalue
     * 
     * @param prop
     * @param resource
     * @param time
     */
    public static void setTimerValue(PropertyDescriptor prop, IObject resource, DateTime time) {
        Object value = prop.getCurrentValue(resource);
        if (value == null) {
            // get the default value
            value = prop.getDefaultValue(resource);
        }

        if (prop.getType(resource) == PropertyDescriptor.DataType.INT) {
            if (value != null) {
                int sec;
                int min;
                int hours;
                // Splits seconds into a clock time. 3725 gives 1 h 2 min 5 s. Hours are not
                // wrapped at 24, and the value must be an Integer.
                int timeInSec = ((Integer) value).intValue();
                sec = timeInSec % 60;
                min = ((timeInSec - sec) / 60) % 60;
                hours = timeInSec / 3600;
                time.setSeconds(sec);
                time.setMinutes(min);
                time.setHours(hours);
            } else {
                time.setSeconds(0);
                time.setMinutes(0);
                time.setHours(0);
            }
        } else if (prop.getType(resource) == PropertyDescriptor.DataType.STRING && prop.getTimeFormat() == PropertyDescriptor.TimeFormat.SHORT) {
            // "<hh:mm>"
            String strFormatValue = (String) value;
            int hours = 0;
            int min = 0;
            try {
                hours = new Integer(strFormatValue.substring(0, 2)).intValue();
                min = new Integer(strFormatValue.substring(3, 5)).intValue();
            } catch (Exception e) {
                // keep what could be parsed
            }
            time.setMinutes(min);
            time.setHours(hours);
        }
    }

    /**
     * sets field to time field
     * 
     * @param prop
     * @param resource
     * @param time
     * @return true if value has been set, false otherwise
     */
    public static boolean setPropTimeValue(PropertyDescriptor prop, IObject resource, DateTime time) {
        if (prop.getType(resource) == PropertyDescriptor.DataType.INT) {
            // Total seconds, checked inclusively against min and max when both are set. Out of
            // range returns false and nothing is stored.
            int inputValue = time.getSeconds() + time.getMinutes() * 60 + time.getHours() * 3600;
            if (prop.getMinValue(resource) != null && prop.getMaxValue(resource) != null) {
                if (inputValue < ((Integer) prop.getMinValue(resource)).intValue() || inputValue > ((Integer) prop.getMaxValue(resource)).intValue()) {
                    return false;
                }
            }
            prop.setValue(resource, inputValue);
        } else if (prop.getType(resource) == PropertyDescriptor.DataType.STRING && prop.getTimeFormat() == PropertyDescriptor.TimeFormat.SHORT) {
            int hours = time.getHours();
            int mins = time.getMinutes();
            // Hours and minutes are zero-padded to two digits: 7:05 is stored as "07:05". Seconds
            // are dropped.
            prop.setValue(resource, (hours > 9 ? hours : "0" + hours) + ":" + (mins > 9 ? mins : "0" + mins)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return true;
    }

    /**
     * Creates a combo
     * 
     * @param parent the Composite parent
     * @param listener can be <code>null</code>
     * @return the Combo
     */
    public static Combo createCombo(Composite parent, ModifyListener listener) {
        // Read-only, so the user can only pick from the items. Programmatic setText is used for
        // display.
        Combo result = new Combo(parent, SWT.SINGLE | SWT.READ_ONLY);
        result.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        if (listener != null) {
            result.addModifyListener(listener);
        }
        return result;
    }

    /**
     * Creates a listviewer
     * 
     * @param parent the Composite parent
     * @param listener not used
     * @return the ListViewer
     */
    public static ListViewer createList(Composite parent, ModifyListener listener) {
        return new ListViewer(parent, SWT.SINGLE);
    }

    /**
     * Creates a separator
     *
     * @param parent
     *            the Composite parent
     * @param type
     *            SWT.VERTICAL of SWT.HORIZONTAL
     * @param span
     *            the span of the grid data
     * @return the Label
     */
    public static Label createSeparator(Composite parent, int type, int span) {
        Label sep = new Label(parent, SWT.SEPARATOR | type);
        GridData sepData;
        if (type == SWT.VERTICAL) {
            sepData = new GridData(GridData.BEGINNING | GridData.FILL_VERTICAL);
            sepData.widthHint = 1;
            sepData.verticalSpan = span;
        } else {
            sepData = new GridData(GridData.BEGINNING | GridData.FILL_HORIZONTAL);
            sepData.heightHint = 1;
            sepData.horizontalSpan = span;
        }
        sep.setLayoutData(sepData);
        sep.setBackground(ColorHolder.parametersBackgroundColor);
        return sep;
    }

    /**
     * Creates a label inside a border
     * 
     * @param parent parent
     * @param widthHint width of the label
     * @param heightHint height of the label
     * @param alignment style of the label
     * @return Label
     */
    public static Label createBorderLabel(Composite parent, int widthHint, int heightHint, int alignment) {
        Composite borderComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 1;
        layout.marginHeight = 1;
        layout.numColumns = 1;
        borderComposite.setLayout(layout);
        borderComposite.setBackground(ColorHolder.borderContainerColor);

        Label result = new Label(borderComposite, alignment);
        GridData data = new GridData();
        data.widthHint = widthHint;
        data.heightHint = heightHint;
        result.setLayoutData(data);
        result.setBackground(ColorHolder.backgroundContentProjectDialogColor);

        result.pack();

        return result;
    }

    /**
     * Make image fit in the label size if needed
     * 
     * @param label :
     *            destination label
     * @param image :
     *            the image to create
     * 
     * @return An SWT Image
     */
    public static Image imageFitIn(Label label, Image image) {
        if (image == null) {
            return null;
        }

        // Get label dimensions
        int labelHeight = ((GridData) label.getLayoutData()).heightHint;
        int labelWidth = ((GridData) label.getLayoutData()).widthHint;

        Rectangle imgSize = image.getBounds();
        float factor = 1f;

        // Resize images bigger than Label
        int newWidth, newHight;
        newWidth = imgSize.width;
        newHight = imgSize.height;

        // Width is fitted first, then height on the already reduced size. An image of 400x100 in a
        // 200x80 label becomes 200x50 after the width pass. Hints of 0 or less disable scaling.
        if (labelWidth > 0 && labelHeight > 0) {
            if (newWidth > labelWidth) {
                factor = (float) newWidth / (float) labelWidth;
                newWidth = (int) ((float) newWidth / factor);
                newHight = (int) ((float) newHight / factor);
            }
            if (newHight > labelHeight) {
                factor = (float) newHight / (float) labelHeight;
                newWidth = (int) ((float) newWidth / factor);
                newHight = (int) ((float) newHight / factor);
            }

            if ((imgSize.height > labelHeight) || (imgSize.width > labelWidth)) {
                // Scaling yields one pixel less in each dimension, so 200x50 ends up as 199x49.
                // The result is a new Image the caller must dispose, in addition to the image
                // passed in.
                ImageData scaledImage = image.getImageData().scaledTo(newWidth - 1, newHight - 1);
                image = new Image(null, scaledImage);
            }
        }
        return image;
    }

    /**
     * <p>Check if image needs resize</p>
     * 
     * 
     * @param f : File
     * @param shell : Shell whose display loads the image
     * @param maxWidth : image max Width
     * @param maxHeight : image max Height
     * @param isSmallerResized true if images smaller than the maximum size should also be resized
     * @return true if the image needs to be resized
     */
    public static boolean imageResizeNeeded(File f, Shell shell, int maxWidth, int maxHeight, boolean isSmallerResized) {
        InputStream in = null;
        Image newImage = null;
        // Files over 10,000,000 bytes count as needing a resize without being decoded.
        if (f.length() > 10 * 1000 * 1000) {
            return true;
        }
        try {
            in = new FileInputStream(f);
            // An undecodable file raises an SWT exception that is not caught here and reaches the
            // caller. The decoded image is only measured and is disposed in finally.
            newImage = new Image(shell.getDisplay(), in);
            int fileExtType = ImageUtil.getExtType(f.getName());
            if (newImage != null) {
                boolean isGIF = fileExtType == SWT.IMAGE_GIF;
                Rectangle bounds = newImage.getBounds();
                boolean bothDimensionsBigger = bounds.width > maxWidth && bounds.height > maxHeight;
                boolean oneDimensionBigger = (!bothDimensionsBigger) && (bounds.width > maxWidth || bounds.height > maxHeight);
                boolean oneDimensionSmaller = bounds.width < maxWidth || bounds.height < maxHeight;
                // With a 100x100 maximum, 150x100 always needs a resize, and 150x50 needs one only
                // when not a GIF. A smaller image is resized only when isSmallerResized is set and
                // it is not a GIF.
                if (bothDimensionsBigger || (oneDimensionBigger && !oneDimensionSmaller) || (oneDimensionBigger && !isGIF) || (isSmallerResized && !isGIF && oneDimensionSmaller)) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        LogUtils.log(IStatus.ERROR, "Error in checkImageSize()", e); //$NON-NLS-1$
                    }
                    return true;
                }
                return false;
            }
        } catch (FileNotFoundException e) {
            LogUtils.log(IStatus.ERROR, "Error in checkImageSize()", e); //$NON-NLS-1$
            return false;
        } finally {
            if (newImage != null) {
                newImage.dispose();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtils.log(IStatus.ERROR, "Error in checkImageSize()", e); //$NON-NLS-1$
                }
            }
        }
        return false;
    }

    /**
     * Checks if Image respects maximum image's dimensions
     * 
     * @param f : File
     * @param shell : Shell to attached eventual error dialog
     * @param maxWidth : image max Width
     * @param maxHeight : image max Height
     * @return true if the image fits in the maximum dimensions
     */
    public static boolean checkImageSize(File f, Shell shell, int maxWidth, int maxHeight) {
        InputStream in = null;
        Image newImage = null;
        // Oversized files are rejected before decoding, with the same message as for oversized
        // dimensions.
        if (f.length() > 10 * 1000 * 1000) {
            MessageDialog.openErrorDialog(shell, Messages.getString("PanelParamComposite.Warning"), //$NON-NLS-1$
                    Messages.getString("PropertiesControlsManager.file.max.bounds") + " " + maxWidth + "x" + maxHeight); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return false;
        }
        try {
            in = new FileInputStream(f);
            newImage = new Image(shell.getDisplay(), in);
            // Limits are inclusive: a 100x100 image passes a 100x100 maximum.
            if ((newImage == null) || (newImage.getBounds().width <= maxWidth) && (newImage.getBounds().height <= maxHeight)) {
                return true;
            } else {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtils.log(IStatus.ERROR, "Error in checkImageSize()", e); //$NON-NLS-1$
                }
                MessageDialog.openErrorDialog(shell, Messages.getString("PanelParamComposite.Warning"), //$NON-NLS-1$
                        Messages.getString("PropertiesControlsManager.file.max.bounds") + " " + maxWidth + "x" + maxHeight); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                return false;
            }
        } catch (FileNotFoundException e) {
            LogUtils.log(IStatus.ERROR, "Error in checkImageSize()", e); //$NON-NLS-1$
            return false;
        } finally {
            if (newImage != null) {
                newImage.dispose();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtils.log(IStatus.ERROR, "Error in checkImageSize()", e); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Translates a list of Objects in the array of its toString() values
     *
     * @param list
     *            the list to translate
     * @param startIndex
     *            the start index
     * @return the array of toString() values
     */
    public static String[] listToArray(List<Object> list, int startIndex) {
        if (list == null) {
            return new String[0];
        }
        // startIndex skips leading elements and must not exceed the list size, or the array size
        // turns negative. Null elements stay null.
        String[] result = new String[list.size() - startIndex];
        for (int i = startIndex; i < list.size(); i++) {
            result[i - startIndex] = (list.get(i) == null) ? null : list.get(i).toString();
        }
        return result;
    }

    /*
     * Returns a list containing elements of array
     */
    public static List<Object> arrayToList(Object[] array) {
        // Returns a new modifiable list, so callers may add to it without touching the array.
        List<Object> result = new ArrayList<Object>();
        for (int i = 0; i < array.length; i++) {
            result.add(array[i]);
        }
        return result;
    }

    /**
     * Params :
     * - number : the number to format
     * - prop : PropertyDescriptor (used for the size of the text).
     *
     * Returns :
     * - The String representation of the number (ex: <code>"1.28E3"</code> for floats)
     * - Representation for floats and doubles : exponential format with 3 digits (max) after the dot
     * @param number number to format
     * @param prop descriptor
     * @return String value
     */
    public static String formatNumber(Object number, PropertyDescriptor prop) {
        String result;
        if ((number instanceof Float) || (number instanceof Double)) {
            // At most three fraction digits in scientific form with US symbols, so 1280.0 gives
            // "1.28E3" under any locale. The result is then zero-padded like other values.
            String pattern = "0.###E0"; //$NON-NLS-1$
            DecimalFormatSymbols decSymb = new DecimalFormatSymbols(Locale.US);
            NumberFormat nf = new DecimalFormat(pattern, decSymb);
            result = nf.format(number);
        } else {
            result = number.toString();
        }
        result = formatValue(prop, result);
        return result;
    }

    /**
     * Returns "r,g,b" text: 1 is red, 2 is green, 3 is blue, and anything else is black.
     */
    public static String convertByteToStringColor(byte colorIndex) {
        String result;
        switch (colorIndex) {
        case 1:
            result = "255,0,0"; //$NON-NLS-1$
            break;
        case 2:
            result = "0,255,0"; //$NON-NLS-1$
            break;
        case 3:
            result = "0,0,255"; //$NON-NLS-1$
            break;
        default:
            result = "0,0,0"; //$NON-NLS-1$
            break;
        }
        return result;
    }

    /**
     * get the time format expected by the user
     * 
     * @param control the control
     * @return the user's time format, or a default one if it cannot be read
     */
    public static String getTimeFormat(Control control) {
        // The medium time pattern of the user's locale, written in the form shown to the user
        // ("tt" for the am/pm marker), e.g. "h:mm:ss tt" or "HH:mm:ss".
        DateFormat format = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        return format instanceof SimpleDateFormat
                ? ((SimpleDateFormat) format).toPattern().replace("a", "tt") //$NON-NLS-1$ //$NON-NLS-2$
                : "h:mm:ss tt"; //$NON-NLS-1$
    }

}
