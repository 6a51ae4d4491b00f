package com.zennotec.ipp.parameters.common;

import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorImpl;
import com.zennotec.ipp.parameters.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/** Class which prevents a user from entering text that is
 *  not valid for the type of the property, and applies
 *  valid values to the property
 *
 */
public class RangeNumberListener implements Listener, FocusListener, KeyListener {

	private IObject op;
	private Text textField;
	private PropertyDescriptor prop;
	private PropertiesUpdateManager updateMngr;

	public RangeNumberListener(Text textField, PropertyDescriptor prop, IObject op,PropertiesUpdateManager updateMngr) {
		this.textField=textField;
		this.prop=prop;
		this.op=op;
		this.updateMngr=updateMngr;
		textField.addListener(SWT.Verify, this);
		textField.addFocusListener(this);
		textField.addKeyListener(this);
	}

	/**
	 * Verify handler. It builds the text as it would be after the edit and vetoes the edit if that
	 * text does not convert to the property's type.
	 */
	public void handleEvent (Event e) {
		// extract property type
		PropertyDescriptor.DataType type = prop.getType(op);

		// Deletions have an empty e.text and always pass.
		if (e.text.length() > 0 && textField == e.widget) {
			// Get current text of the widget and the marked text
			String text = textField.getText();
			String marked = textField.getSelectionText();

			// special tweaking for float/double, to allow
			// to enter additional 'E'
			if (
					(type == PropertyDescriptor.DataType.FLOAT || type == PropertyDescriptor.DataType.DOUBLE) &&
					(text.endsWith ("e") || text.endsWith("E"))  //$NON-NLS-1$//$NON-NLS-2$
			) {
				// For FLOAT and DOUBLE, once the text ends in e or E every insert passes, so the
				// exponent can be typed.
				return;
			}

			// compose the resulting string
			String string;
			if (marked.equals(e.text)) {
				string = text;
			} else {
				// Replaces the range from e.start to e.end with the insert. For "12" with "3"
				// inserted at the end, this gives "123".
				string = text.substring (0, e.start) + e.text + text.substring (e.end, text.length ());
			}

			Object value = null;
			// special behavior for text
			if (type == PropertyDescriptor.DataType.BIT ||
					type == PropertyDescriptor.DataType.STRING
			) {
				value = prop.getValidValue (op, string);
			} else {
				// Try to convert the resulting string into the type and see if it
				// works.  If it does, the value is valid.
				try {
					// A lone "-" is checked as "-1", so a leading minus can be typed.
					if ("-".equals(string)) //$NON-NLS-1$
						string = "-1"; //$NON-NLS-1$

					value = PropertyDescriptorImpl.convertToType (string, type);
				} catch (NumberFormatException nfe) {
					// nothing to do
				}
			}

			// if the string is not valid by any means, prevent anything that is
			// not an E
			if (value == null &&
					!string.endsWith("e") && //$NON-NLS-1$
					!string.endsWith("E")) //$NON-NLS-1$
				e.doit = false;
		}
	}

	public void focusGained(FocusEvent e) {
	}

	/**
	 * Empty text resets the property to its default. A trailing E skips validation. inValidate
	 * stops re-entry while the information dialog holds focus.
	 */
	public void focusLost(FocusEvent e) {
		Text text = (Text) e.getSource();
		if ("".equals (text.getText().trim())) { //$NON-NLS-1$
			prop.setValue (op, prop.getDefaultValue(op));
			updateMngr.updateProperties();
		} else {
			// ignore out-of-focus requests on "E"
			if (text.getText().trim().endsWith("e") || text.getText().trim().endsWith("E")) //$NON-NLS-1$ //$NON-NLS-2$
				return;

			// otherwise validate
			if (!inValidate) {
				if (validateRange(e))
					setValidValue ();
			}
		}
	}

	boolean inValidate = false;

	/**
	 * Always returns true. For an invalid value it shows a message and puts back the current
	 * value, or else the default, or else the minimum.
	 */
	public boolean validateRange(TypedEvent e) {
		inValidate = true;
		Object value = prop.getValidValue (op, textField.getText().trim());
		if (value == null) {
			MessageDialog.openInformationDialog (textField.getShell(),
					Messages.getString("RangeNumberListener.IncorrectValue"), //$NON-NLS-1$
					prop.getDescriptionKey (op) + ": " + //$NON-NLS-1$
					Messages.getString("RangeNumberListener.PreviousWillBeUsed")); //$NON-NLS-1$

			Object defValue = prop.getCurrentValue(op);
			if (defValue == null) {
				defValue = prop.getDefaultValue(op);
				if (defValue == null)
					defValue = prop.getMinValue(op);
			}

			// replace previous value
			textField.selectAll();
			textField.setText(defValue.toString());
		}
		inValidate = false;
		return true;
	}

	/**
	 * Enter commits like focus loss. E keys are ignored here.
	 */
	public void keyPressed(KeyEvent e) {
		if (e.character == 'E' ||
				e.character == 'e')
			return;

		if (e.character == '\r' && textField == e.getSource()) {
			if ("".equals (textField.getText().trim())) { //$NON-NLS-1$
				prop.setValue (op, prop.getDefaultValue(op));
				updateMngr.updateProperties();
			} else {
				if (validateRange(e))
					setValidValue ();
			}
		}
	}

	/**
	 * An invalid value leaves the property as it is, but updateProperties is still called.
	 */
	private void setValidValue() {
		Object value = prop.getValidValue (op, textField.getText().trim());
		if (value != null)
			prop.setValue (op, value);
		updateMngr.updateProperties();
	}

	public void keyReleased(KeyEvent e) {
	}
}
