/*
 * Builds a row of four small text fields separated by dot labels for editing a dotted four-part
 * number held in one property of an object. setProperty must be called before the fields are used,
 * because it sets the property, object and first-field range that every handler reads. A Verify
 * listener vetoes keystrokes that would make a field invalid. Losing focus, Enter, or Right arrow
 * in the last field joins the four parts and writes them back through the property, then re-reads
 * them. Arrow keys and a completed three-digit entry move focus between fields.
 */
package com.zennotec.ipp.parameters.common;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.PropertyDescriptor;

import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class IPInputComposite implements FocusListener, KeyListener,
		Listener {

	/**
	 * Range used for the first field when the property gives no min or max; isValid always limits
	 * fields two to four to 0..255.
	 */
	public static final int DEFAULT_MIN_VALUE = 0;
	public static final int DEFAULT_MAX_VALUE = 255;

	private Text text1;
	private Text text2;
	private Text text3;
	private Text text4;

	private PropertyDescriptor property;
	private IObject object;

	/**
	 * Range for the first field only, replaced in setProperty from the property's min and max.
	 */
	private int text1MinValue = DEFAULT_MIN_VALUE;
	private int text1MaxValue = DEFAULT_MAX_VALUE;

	private Composite viewerComposite;
	private PropertiesUpdateManager updateManager;

	/**
	 * Seven grid columns hold the four fields interleaved with three dot labels; a span of 3 lets
	 * the row fill three columns of the parent's grid.
	 */
	public IPInputComposite(Composite parent, String labelText, PropertiesUpdateManager updateManager) {
		viewerComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.numColumns = 7;
		layout.horizontalSpacing = 1;
		viewerComposite.setLayout(layout);
		GridData data = new GridData();
		data.horizontalSpan = 3;
		data.grabExcessHorizontalSpace = true;
		viewerComposite.setLayoutData(data);

		addControls(viewerComposite);
		this.updateManager = updateManager;
	}

	/** An IP field whose edits update no other controls. */
	public IPInputComposite(Composite parent, String labelText) {
		this(parent, labelText, null);
	}

	/**
	 * All four fields share one GridData with a 25-pixel width hint, and each gets a Verify
	 * listener so handleEvent can cancel edits before they reach the field.
	 */
	private void addControls(Composite parent) {
		Label label = null;
		GridData data = new GridData();
		data.widthHint = 25;
		text1 = ControlUtils.createText(parent, this);
		text1.setLayoutData(data);
		text1.addListener(SWT.Verify, this);
		label = new Label(parent, SWT.NONE);
		label.setText(".");
		text2 = ControlUtils.createText(parent, this);
		text2.setLayoutData(data);
		text2.addListener(SWT.Verify, this);
		label = new Label(parent, SWT.NONE);
		text1.setLayoutData(data);
		label.setText(".");
		text3 = ControlUtils.createText(parent, this);
		text3.setLayoutData(data);
		text3.setData(text1);
		text3.addListener(SWT.Verify, this);
		label = new Label(parent, SWT.NONE);
		label.setText(".");
		text4 = ControlUtils.createText(parent, this);
		text4.setLayoutData(data);
		text4.addListener(SWT.Verify, this);
	}

	/**
	 * Bounds are parsed through toString into a Short, so a bound outside -32768..32767 or one
	 * that is not a whole number throws NumberFormatException.
	 */
	public void setProperty(PropertyDescriptor prop, IObject object) {
		property = prop;
		this.object = object;
		text1MinValue = prop.getMinValue(object) == null ? DEFAULT_MIN_VALUE : new Short(prop
				.getMinValue(object).toString()).intValue();
		text1MaxValue = prop.getMaxValue(object) == null ? DEFAULT_MAX_VALUE : new Short(prop
				.getMaxValue(object).toString()).intValue();
		setIPInputValue();
	}

	public void setEnabled(boolean enabled) {
		text1.setEnabled(enabled);
		text2.setEnabled(enabled);
		text3.setEnabled(enabled);
		text4.setEnabled(enabled);
	}

	public void setIPInputValue() {
		if (text1.isDisposed())
			return;
		String value = (String) property.getCurrentValue(object);
		if (value != null && !"".equals(value)) {
			StringTokenizer ipTokens = new StringTokenizer(value, ".");
			if (ipTokens.countTokens() == 4) {
				text1.selectAll();
				text1.setText(ipTokens.nextToken());
				text2.selectAll();
				text2.setText(ipTokens.nextToken());
				text3.selectAll();
				text3.setText(ipTokens.nextToken());
				text4.selectAll();
				text4.setText(ipTokens.nextToken());
			}
		} else {
			text1.setText("");
			text2.setText("");
			text3.setText("");
			text4.setText("");
		}
	}

	private void setPropertyValue() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("".equals(text1.getText()) ? text1MinValue : text1.getText());
		buffer.append(".");
		buffer.append("".equals(text2.getText()) ? "0" : text2.getText());
		buffer.append(".");
		buffer.append("".equals(text3.getText()) ? "0" : text3.getText());
		buffer.append(".");
		buffer.append("".equals(text4.getText()) ? "0" : text4.getText());
		
		String newValue = buffer.toString();
		property.setValue(object, newValue );
		setIPInputValue();
	}

	@Override
	public void handleEvent(Event e) {
		// The candidate text is the current text with the range e.start..e.end replaced by the
		// typed text. Typing "3" after "12" gives "123", while a further "4" gives "1234", which
		// isValid rejects for length.
		Text textField = (Text)e.widget;
		if (textField == e.widget) {
			String text = textField.getText();
			// Check possible action and create potential value
			String string = text.substring(0, e.start) + e.text
					+ text.substring(e.end, text.length());

			// An emptied field is allowed; focusLost handles it.
			if (!"".equals(string) && !isValid(textField, string)) {
				e.doit = false;
			}
		}
	}

	/**
	 * Accepts at most three characters, no minus sign, no leading zero unless the whole text is
	 * "0", and a value within the field's range. For example, "07" fails, "256" fails in fields
	 * two to four, and text that is not a number leaves value null and fails.
	 */
	private boolean isValid(Text textField, String string) {
		Short value = null;
		try {
			value = new Short(string);
		} catch (NumberFormatException nfe) {
			// Do not care
		}
		
		int minValue = textField == text1 ? text1MinValue : 0;
		int maxValue = textField == text1 ? text1MaxValue : 255;
		
		if (value == null || string.length() > 3 || string.startsWith("-")
				|| value < minValue || value > maxValue || (string.startsWith("0") && string.length() > 1))
			return false;
		return true;
	}

	@Override
	public void focusGained(FocusEvent e) {
		Object newFocused = e.getSource();
		if (newFocused == text1 || newFocused == text2 ||newFocused == text3 || newFocused == text4)
			((Text) newFocused).selectAll();
	}

	@Override
	public void focusLost(FocusEvent e) {
		// Invalid text is replaced by the field's minimum. If the field that lost focus is empty,
		// the whole property is set to null, so clearing one field clears all four, and the early
		// return also skips the updateManager call below.
		if (e.getSource() == text1 || e.getSource() == text2 || e.getSource() == text3 || e.getSource() == text4) {
			Text textField = (Text)e.getSource();
			if (textField.getText().length() != 0 && !isValid(textField, textField.getText())) {
				textField.selectAll();
				textField.setText(""+ (textField==text1 ? text1MinValue : 0));
			}
			if ( "".equals(textField.getText()) ) {
				property.setValue(object, null);
				setIPInputValue();
				return;
			}

			setPropertyValue();
		}
		
		if(updateManager != null)
			updateManager.updateProperties();
	}

	@Override
	public void keyPressed(KeyEvent e) {
		Object src = e.getSource();
		if (src instanceof Text) {
			// Enter commits all four fields.
			if (e.character == SWT.CR)
				setPropertyValue();
			else if (e.keyCode == SWT.ARROW_RIGHT) {
				Text textField = (Text)src;
				int poss = textField.getCaretPosition();
				if (textField == text1 && poss == text1.getText().length())
					text2.setFocus();
				else if (textField == text2 && poss == text2.getText().length())
					text3.setFocus();
				else if (textField == text3 && poss == text3.getText().length())
					text4.setFocus();
				else if (textField == text4)
					setPropertyValue();
			} else if (e.keyCode == SWT.ARROW_LEFT) {
				Text textField = (Text)src;
				int poss = textField.getCaretPosition();
				if (poss == 0) {
					if (textField == text2)
						text1.setFocus();
					else if (textField == text3)
						text2.setFocus();
					else if (textField == text4)
						text3.setFocus();
				}
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		Object src = e.getSource();
		if (src instanceof Text) {
			Text textField = (Text)src;
			int poss = textField.getCaretPosition();
			if (poss == 3 && textField.getText().length() == 3 && textField.getSelectionCount() != 3) {
				if (textField == text1)
					text2.setFocus();
				else if (textField == text2)
					text3.setFocus();
				else if (textField == text3)
					text4.setFocus();
			}
		}
	}
}
