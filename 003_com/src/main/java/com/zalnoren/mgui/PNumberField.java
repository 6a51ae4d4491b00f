/*
 * Builds a row of labeled integer entry fields sharing one pair of up/down arrow buttons, each
 * field with its own value and inclusive minimum/maximum. Every change, whether from typed text,
 * arrow keys, the arrow buttons or setters, ends in setValue, which clamps to that field's bounds,
 * rewrites the text, refreshes which buttons are enabled and fires a change event to registered
 * listeners. The field that last gained focus is tracked as current, and the buttons and arrow
 * keys act on it. Layout places labels and fields left to right and the two buttons at the right
 * edge.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.FocusListener;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.KeyListener;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.text.PTextField;

import java.util.StringTokenizer;

public class PNumberField extends PPanel implements ActionListener, FocusListener, KeyListener {
    public static final int DEFAULT_NUMBER_OF_FIELDS = 4;

    private final static int DEFAULT_INITIAL_VALUE = 0;

    private final static int DEFAULT_MINIMUM_VALUE = Integer.MIN_VALUE;

    private final static int DEFAULT_MAXIMUM_VALUE = Integer.MAX_VALUE;

    private final static int DEFAULT_NUMBER_OF_COLUMNS_IN_A_TEXTFIELD = 3;

    private final static String DEFAULT_LABEL_STRING = "";

    /**
     * Value arrays and component arrays are parallel: index i of each belongs to the same field,
     * and checkLengths enforces equal lengths at construction.
     */
    private int[] values;

    private int[] minValues;

    private int[] maxValues;

    private PLabel[] labels;
    
    private PTextField[] textFields;

    /**
     * Index of the field the buttons and keys operate on; starts at 0 and moves only when a text
     * field gains focus.
     */
    private int current;

    private PArrowButton upButton;

    private PArrowButton downButton;

    /**
     * Set to true by actionPerformed and by arrowButtonPressed; nothing in this class sets it back
     * to false except an explicit arrowButtonPressed(false).
     */
    public boolean isButtonPressed = false;

    // LISTENER MANAGEMENT
    static Class changeListenerClass;

    // The default constructor
    public PNumberField() {
        this(DEFAULT_NUMBER_OF_FIELDS);
    }

    // The constructor to specify the initial values
    public PNumberField(int[] _values) {
        // Each field gets the full int range and three columns; the caller's array becomes the
        // live values array, so later setValue calls write into it.
        int[] _minValues = new int[_values.length];
        int[] _maxValues = new int[_values.length];
        int[] _preferred = new int[_values.length];
        String[] _labels = new String[_values.length];
        for (int i = 0; i < _values.length; i++) {
            _minValues[i] = DEFAULT_MINIMUM_VALUE;
            _maxValues[i] = DEFAULT_MAXIMUM_VALUE;
            _preferred[i] = DEFAULT_NUMBER_OF_COLUMNS_IN_A_TEXTFIELD;
            _labels[i] = DEFAULT_LABEL_STRING;
        }

        init(_values, _minValues, _maxValues, _preferred, _labels);
    }

    // The constructor to specify the number of fields
    public PNumberField(int numberOfFields) throws NegativeArraySizeException {
        // A negative count fails in array creation before init runs; each field starts at 0.
        int[] _values = new int[numberOfFields];
        int[] _minValues = new int[numberOfFields];
        int[] _maxValues = new int[numberOfFields];
        int[] _preferred = new int[numberOfFields];
        String[] _labels = new String[numberOfFields];
        for (int i = 0; i < numberOfFields; i++) {
            _values[i] = DEFAULT_INITIAL_VALUE;
            _minValues[i] = DEFAULT_MINIMUM_VALUE;
            _maxValues[i] = DEFAULT_MAXIMUM_VALUE;
            _preferred[i] = DEFAULT_NUMBER_OF_COLUMNS_IN_A_TEXTFIELD;
            _labels[i] = DEFAULT_LABEL_STRING;
        }

        init(_values, _minValues, _maxValues, _preferred, _labels);
    }

    public PNumberField(int[] _values, int[] _minValues, int[] _maxValues, int[] _preferred, String[] _labels) {
        init(_values, _minValues, _maxValues, _preferred, _labels);
    }

    private void init(int[] _values, int[] _minValues, int[] _maxValues, int[] _preferred, String[] _labels) {
        // Validation happens before any field is assigned, so a length mismatch leaves no
        // half-built component.
        checkLengths(_values, _minValues, _maxValues, _preferred, _labels);

        values = _values;
        minValues = _minValues;
        maxValues = _maxValues;
        labels = new PLabel[values.length];
        textFields = new PTextField[values.length];
        for (int i = 0; i < textFields.length; i++) {
            textFields[i] = new PTextField(_preferred[i]);
            // The text shows the initial value unclamped; bounds are only applied once setValue or
            // valueCheck runs for that field.
            textFields[i].setText(Integer.toString(values[i]));
            // This panel listens to every field, so the focus and key handlers must find which
            // field fired by comparing sources.
            textFields[i].addFocusListener(this);
            textFields[i].addKeyListener(this);
            textFields[i].setInputSelectableMode(2);
            labels[i] = new PLabel(_labels[i]);
            add(textFields[i]);
            add(labels[i]);
        }
        // arrow directions: 3 = up, 7 = down
        upButton = new PArrowButton(3);
        downButton = new PArrowButton(7);
        add(upButton);
        add(downButton);

        // For action performed
        upButton.addActionListener(this);
        downButton.addActionListener(this);

        // adjustButtons is not called here, so both buttons keep their own initial enabled state
        // until the first focus or value change.
        current = 0;
    }

    public void doLayout() {
        
        setFlag(IS_LAYOUTING, true); // layout-in-progress flag, reset at the end of this method
        
        int x, y, w, h, wa;

        Insets insets = getInsets();
        h = _bounds.height - insets.top - insets.bottom;

        Dimension upOIpsz = upButton.getPreferredSize();
        // The up button sits flush against the right inset and the down button directly to its
        // left, both filling the inner height.
        x = _bounds.width - upOIpsz.width - insets.right;
        y = insets.top;
        upButton.setBounds(x, y, upOIpsz.width, h);

        Dimension downOIpsz = downButton.getPreferredSize();
        x = _bounds.width - insets.right - upOIpsz.width - downOIpsz.width;
        downButton.setBounds(x, y, downOIpsz.width, h);
        
        // x first accumulates the fixed width of both buttons plus every label, so w is the equal
        // share left for each text field. Example: width 200, zero insets, buttons 12 wide each,
        // empty labels of width 0, four fields: (200 - 24) / 4 = 44; any division remainder is
        // left as a gap before the buttons.
        x = upOIpsz.width + downOIpsz.width;
        for (int i = 0; i < labels.length; i++) {
            Dimension labelsIpsz = labels[i].getPreferredSize();
            x += labelsIpsz.width;
            Dimension.recycle(labelsIpsz);
        }
        w = (_bounds.width - insets.left - insets.right - x) / textFields.length;
        // x is reused as the running left edge, placing each label immediately before its text
        // field.
        x = insets.left;
        Recycler.recycle(upOIpsz);

        for (int i = 0; i < textFields.length; i++) {
            Dimension labelsIpsz = labels[i].getPreferredSize();
            labels[i].setBounds(x, y, labelsIpsz.width, h);
            x += labelsIpsz.width;

            textFields[i].setBounds(x, y, w, h);
            x += w;
            
            Recycler.recycle(labelsIpsz);
        }
        
        setFlag(IS_LAYOUTING, false);
        
        Recycler.recycle(insets);
        Recycler.recycle(downOIpsz);
    }

    public Dimension getPreferredSize() {
        Insets insets = getInsets();
        Dimension upOIpsz = upButton.getPreferredSize();
        Dimension downOIpsz = downButton.getPreferredSize();
        // Width is the plain sum of both buttons and every label and field, with no gaps; height
        // is the tallest of all those parts, then insets are added.
        int comulativeWidth = upOIpsz.width + downOIpsz.width;
        int heightProbe = upOIpsz.height;
        if (downOIpsz.height > heightProbe) {
            heightProbe = downOIpsz.height;
        }

        for (int i = 0; i < textFields.length; i++) {
            Dimension linpsz = labels[i].getPreferredSize();
            comulativeWidth += linpsz.width;
            if (linpsz.height > heightProbe) {
                heightProbe = linpsz.height;
            }
            Recycler.recycle(linpsz);

            Dimension fipsz = textFields[i].getPreferredSize();
            comulativeWidth += fipsz.width;
            if (fipsz.height > heightProbe) {
                heightProbe = fipsz.height;
            }
            Recycler.recycle(fipsz);
        }

        int ipszWidth = comulativeWidth + (insets.left + insets.right);
        int ipszHeight = heightProbe + (insets.top + insets.bottom);

        Recycler.recycle(insets);
        Recycler.recycle(upOIpsz);
        Recycler.recycle(downOIpsz);
        return Dimension.getDimension(ipszWidth, ipszHeight);
    }

    public Dimension getMinimumSize() {
        Insets insets = getInsets();
        Dimension upOImsz = upButton.getMinimumSize();
        Dimension downOImsz = downButton.getMinimumSize();
        // Same summing as getPreferredSize, but over minimum sizes.
        int comulativeWidth = upOImsz.width + downOImsz.width;
        int heightProbe = upOImsz.height;
        if (downOImsz.height > heightProbe) {
            heightProbe = downOImsz.height;
        }

        for (int i = 0; i < textFields.length; i++) {
            Dimension linmsz = labels[i].getMinimumSize();
            comulativeWidth += linmsz.width;
            if (linmsz.height > heightProbe) {
                heightProbe = linmsz.height;
            }
            Recycler.recycle(linmsz);

            Dimension fimsz = textFields[i].getMinimumSize();
            comulativeWidth += fimsz.width;
            if (fimsz.height > heightProbe) {
                heightProbe = fimsz.height;
            }
            Recycler.recycle(fimsz);
        }

        int imszWidth = comulativeWidth + (insets.left + insets.right);
        int imszHeight = heightProbe + (insets.top + insets.bottom);

        Recycler.recycle(insets);
        Recycler.recycle(upOImsz);
        Recycler.recycle(downOImsz);
        return Dimension.getDimension(imszWidth, imszHeight);
    }

    public void dispose() {
        super.dispose();
        upButton = null;
        downButton = null;
        textFields = null;
        labels = null;
        values = null;
        maxValues = null;
        minValues = null;
    }

    public int[] getValues() {
        // Returns a copy, so changing the result does not touch the stored values.
        int[] val = new int[values.length];
        System.arraycopy(values, 0, val, 0, values.length);
        return val;
    }

    public int getValue(int i) {
        return values[i];
    }

    public void setValues(int[] val) {
        // Only the overlapping prefix is applied; extra entries are ignored and fields past a
        // shorter array keep their values.
        int length = val.length < values.length ? val.length : values.length;
        for (int i = 0; i < length; i++) {
            setValue(i, val[i]);
        }
    }

    public void setMaximumValues(int[] maximumValues) {
        int length = maximumValues.length < maxValues.length ? maximumValues.length : maxValues.length;
        for (int i = 0; i < length; ++i) {
            setMaximumValue(i, maximumValues[i]);
        }
    }

    public void setMaximumValue(int i, int value) {
        // A maximum below the field's current minimum is ignored, keeping minimum <= maximum;
        // otherwise the text is re-read and clamped into the new range.
        if (value < minValues[i]) {
            return;
        }
        maxValues[i] = value;
        valueCheck(i);
    }

    public void setMinimumValues(int[] minimumValues) {
        int length = minimumValues.length < minValues.length ? minimumValues.length : minValues.length;
        for (int i = 0; i < length; ++i) {
            setMinimumValue(i, minimumValues[i]);
        }
    }

    public void setMinimumValue(int i, int value) {
        // A minimum above the current maximum is ignored, mirroring setMaximumValue.
        if (value > maxValues[i]) {
            return;
        }
        minValues[i] = value;
        valueCheck(i);
    }

    public int getNumberOfFields() {
        return values.length;
    }

    public int[] getMaximumValues() {
        int[] values = new int[maxValues.length];
        System.arraycopy(maxValues, 0, values, 0, values.length);
        return values;
    }

    public int[] getMinimumValues() {
        int[] values = new int[minValues.length];
        System.arraycopy(minValues, 0, values, 0, values.length);
        return values;
    }

    public int getMaximumFor(int index) {
        return maxValues[index];
    }

    public int getMinimumFor(int index) {
        return minValues[index];
    }

    public void arrowButtonPressed(boolean isButtonPressed) {
        this.isButtonPressed = isButtonPressed;
        return;
    }

    public boolean isArrowButtonPressed() {
        return isButtonPressed;
    }

    // EVENT HANDLING

    public void actionPerformed(ActionEvent e) {
        // The step starts from the parsed text, not the stored value, so unsaved typing is
        // committed plus or minus one; unparsable text falls back to the stored value.
        isButtonPressed = true;
        Object source = e.getSource();
        int oldValue = values[current];
        String s = textFields[current].getText().trim();
        int newValue = oldValue;
        try {
            newValue = parseInput(s);
        } catch (Exception exc) {
            newValue = oldValue;
        }

        if (source == upButton) {
            setValue(current, ++newValue);
        } else if (source == downButton) {
            setValue(current, --newValue);
        }
    }

    public void focusGained(FocusEvent e) {
        Object source = e.getSource();
        for (int i = 0; i < textFields.length; i++) {
            if (source == textFields[i]) {
                // Moving focus retargets the arrow buttons and re-evaluates their enabled state
                // against the new field's bounds.
                current = i;
                adjustButtons();
            }
        }
    }

    public void focusLost(FocusEvent e) {
        Object source = e.getSource();
        for (int i = 0; i < textFields.length; i++) {
            if (source == textFields[i]) {
                // Leaving a field commits whatever was typed, clamped, or restores the stored
                // value if the text does not parse.
                valueCheck(i);
            }
        }
    }

    protected void valueCheck(int which) {
        String s = textFields[which].getText().trim();
        int ivalue = values[which];
        try {
            ivalue = parseInput(s);
        } catch (Exception exc) {
            // unparsable text: keep the stored value
        }
        // Always goes through setValue, so even unchanged text is rewritten and a change event is
        // fired.
        setValue(which, ivalue);
    }

    public void setValue(int which, int newValue) {
        int oldValue = values[which];
        // Clamping order means a value below minimum becomes the minimum and one above maximum
        // becomes the maximum; e.g. bounds 0..255 turn 300 into 255 and -4 into 0.
        if (newValue < minValues[which]) {
            newValue = minValues[which];
        }
        if (newValue > maxValues[which]) {
            newValue = maxValues[which];
        }
        values[which] = newValue;
        
        textFields[which].setText(Integer.toString(values[which]));
        adjustButtons();
        // Fired on every call, including when oldValue equals the new value.
        fireChangeEvent(which, oldValue, values[which]);
    }

    protected void fireChangeEvent(int which, int oldValue, int newValue) {
        ChangeEvent e = new ChangeEvent(this, which, oldValue, newValue);
        Object[] listeners = listenerList.getListenerList();
        // The listener list holds class/listener pairs, so the loop walks from the last pair
        // backwards in steps of two and compares each key with the ChangeListener class.
        for (int i = listeners.length - 2; i >= 0; i -=2) {
            if (listeners[i] != null && listeners[i] == (changeListenerClass == null ? (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass)) {
                try {
                    ((ChangeListener)listeners[i+1]).stateChanged(e);
                } catch (Throwable exc) {
                    // A throwing listener is caught so the remaining listeners still receive the
                    // event; the failure is logged only in debug builds.
                    if (Env.DEBUG) {
                        PGUIUtilities.log(1, "", exc);
                    }
                }
            }
        }
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(changeListenerClass == null ? (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(changeListenerClass == null ? (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass, l);
    }

    public void setEnabled(boolean enabled) {
        boolean isEnabled = isEnabled();
        // Returns early when the state is unchanged; otherwise every field's enabled and editable
        // flags follow the panel.
        if (isEnabled == enabled) {
            return;
        }
        super.setEnabled(enabled);
        for (int i = 0; i < textFields.length; i++) {
            textFields[i].setEnabled(enabled);
            textFields[i].setEditable(enabled);
        }
        adjustButtons();
    }

    protected void adjustButtons() {
        int currentValue = values[current];
        boolean enabled = isEnabled();

        // Up is enabled only while the current value is below its maximum and down only while
        // above its minimum, both requiring the panel itself to be enabled.
        upButton.setEnabled(enabled && currentValue < maxValues[current]);
        downButton.setEnabled(enabled && currentValue > minValues[current]);
    }

    // Keeps a leading minus sign and drops any other '-' characters before parsing
    private int parseInput(String s) {
        StringBuffer sb = new StringBuffer();

        // Only a minus in the first position survives; every other '-' is removed by tokenizing on
        // it. Example: "-1-2" becomes "-12" and "5-" becomes "5". Empty or non-numeric text makes
        // Integer.parseInt throw NumberFormatException, which callers catch.
        if (s.indexOf('-') == 0) {
            sb.append('-');
        }

        StringTokenizer st = new StringTokenizer(s, "-");
        while (st.hasMoreTokens()) {
            sb.append(st.nextToken());
        }

        String t = sb.toString();
        int r = 0;
        return Integer.parseInt(t);
    }
    
    public void keyTyped(KeyEvent e) {
    }
    
    public void keyPressed(KeyEvent e) {
        int keyCode = e.getKeyCode();
        int oldValue = values[current];
        int newValue = oldValue;
        int k = 0;
        // Up and down add one or subtract one from the parsed text, Enter commits the text
        // unchanged, and any other key returns without touching the value.
        switch(keyCode) {
        	case KeyEvent.M_VK_UP: // up
        		k = +1;
        		break;
        	case KeyEvent.M_VK_DOWN: // down
        		k = -1;
        		break;
        	case KeyEvent.M_VK_ENTER: // enter
        		break;
        	case KeyEvent.M_VK_ESCAPE: // escape
        		// Escape first restores the stored value into the text, so the parse below
        		// reproduces it and the edit is discarded.
        		textFields[current].setText(Integer.toString(newValue));
        		break;
        	default:
        		return;
        }
        
        String s = textFields[current].getText().trim();
        try {
        	// If the text does not parse, k is dropped and the stored value is reapplied.
        	newValue = k + parseInput(s);
        } catch (Exception exc) {
            newValue = oldValue;
        }
        setValue(current, newValue);
    }
    
    public void keyReleased(KeyEvent e) {
    }

    public int getColumnsFor(int index) {
        return textFields[index].getColumns();
    }

    public int[] getColumns() {
        int[] results = new int[textFields.length];
        for (int i = 0; i < textFields.length; i++) {
            results[i] = textFields[i].getColumns();
        }
        return results;
    }

    public PArrowButton getDownButton() {
        return downButton;
    }

    public PArrowButton getUpButton() {
        return upButton;
    }

    public PTextField getTextField(int n) {
        return textFields[n];
    }

    private void checkLengths(int[] _values, int[] _minValues, int[] _maxValues, int[] _preferred, String[] _labels) {
        // The values array is the reference length; the first mismatching array, checked in the
        // order shown, determines the exception message.
        if (_minValues.length != _values.length) {
            throw new IllegalArgumentException("minValues.length should be equal to initialValues.length, (" + _values.length + "), but it appears " + _minValues.length);
        } else if (_maxValues.length != _values.length) {
            throw new IllegalArgumentException("maxValues.length should be equal to initialValues.length, (" + _values.length + "), but it appears " + _maxValues.length);
        } else if (_preferred.length != _values.length) {
            throw new IllegalArgumentException("preferredColumns.length should be equal to initialValues.length, (" + _values.length + "), but it appears " + _preferred.length);
        } else if (_labels.length != _values.length) {
            throw new IllegalArgumentException("labelStrings.length should be equal to initialValues.length, (" + _values.length + "), but it appears " + _labels.length);
        }
    }
   
    static Class classForName(String className)  {
	try {
	    return Class.forName(className);
	} 
        catch(ClassNotFoundException e) {
	    // The checked lookup failure is rethrown as an unchecked error, so listener registration
	    // and firing need no throws clause.
	    throw new NoClassDefFoundError(e.getMessage());
        }
    } 
}
