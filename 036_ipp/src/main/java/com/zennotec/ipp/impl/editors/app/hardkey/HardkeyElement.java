/*
 * Builds one row of the hardkey table: a numbered key label followed by read-only combos that
 * cascade. create() builds the fixed part, which is the number, a separator and the Mode combo.
 * modifyText, registered on every combo the row makes, grows or shrinks the row along Mode, Page,
 * Function and the Show checkbox. The value fields record each combo's last choice, so a repeated
 * event with unchanged text does nothing. After every change the parent is packed and then forced
 * back to 552x32.
 */
package com.zennotec.ipp.impl.editors.app.hardkey;

import com.zennotec.ipp.core.resources.FontsHolder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;

public class HardkeyElement implements ModifyListener {

	/**
	 * Shared by all instances and never reset, so row numbers keep climbing across dialogs.
	 */
	private static int counter = 0;
	
	private int key;
	private Combo mode;
	private Combo page;
	private Combo function;
	private Button show;
	private Composite parent;
	private String modeValue;
	private String pageValue;
	private String functionValue;
	private Color color;
	/**
	 * A single GridData reused for every separator in the row.
	 */
	private GridData sepData;
	private Label sep1;
	private Label sep2;
	
	/**
	 * Stores the arguments and takes the next number; no widgets exist until create() runs.
	 */
	public HardkeyElement(Composite parent,Color color) {
		this.color = color;
		this.parent = parent;
		key = ++counter;
	}
	
	public void create() {
		GridLayout layout = new GridLayout();
		// Nine columns hold the full chain: number, separator, Mode, separator, Page, separator,
		// Function, separator, Show.
		layout.numColumns = 9;
		layout.marginTop = -5;
		layout.marginBottom = 6;
		layout.marginLeft = 0;
		layout.horizontalSpacing = 3;
		parent.setBackground(color);
		parent.setLayout(layout);
				
		sepData = new GridData();
		sepData.heightHint = 32;
		sepData.horizontalIndent = 8;
		
		Label keyLabel = new Label(parent,SWT.NONE);
		keyLabel.setText(""+key);
		keyLabel.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		keyLabel.setBackground(color);
		GridData keyLabelGridData = new GridData();
		keyLabelGridData.widthHint = 23;
		keyLabel.setLayoutData(keyLabelGridData);
		
		Label sep = new Label(parent,SWT.SEPARATOR|SWT.VERTICAL);
		sep.setLayoutData(sepData);
		
		mode = new Combo(parent,SWT.READ_ONLY);
		GridData modeData = new GridData();
		modeData.widthHint = 65;
		mode.setLayoutData(modeData);
		mode.setItems(new String[] {"1","2"});
		mode.select(0);
		modeValue = "1";
		// The listener is added after select(0), and modeValue already matches that choice.
		mode.addModifyListener(this);
		
		Label sep1 = new Label(parent,SWT.SEPARATOR|SWT.VERTICAL);
		sep1.setLayoutData(sepData);
		
		// Matches the 552x32 layout data that the editor gives each row composite.
		parent.setSize(552,32);		
	}
	
	// Choosing "2" adds the next column of controls; choosing "1" removes it and every column after it.
	public void modifyText(ModifyEvent e) {
		Widget src = e.widget;
		
		if (src.equals(mode)) {
			String value = ((Combo)src).getText();
			// Example: Mode going from 1 to 2 appends the Page combo and its separator and sets
			// modeValue to 2. Going back to 1 disposes Show, then Function with its separator,
			// then Page with its separator, undoing the chain from the end.
			if (!value.equals(modeValue)) {
				if (value.equals("2")) {
					page = new Combo(parent,SWT.READ_ONLY);
					GridData pageData = new GridData();
					pageData.widthHint = 148;
					page.setLayoutData(pageData);
					page.setItems(new String[] {"1","2"});
					page.select(0);
					pageValue = "1";
					page.addModifyListener(this);
					
					sep1 = new Label(parent,SWT.SEPARATOR|SWT.VERTICAL);
					sep1.setLayoutData(sepData);
					
					// pack lays out the newly added children; setSize then restores the fixed row
					// size that pack would otherwise change.
					parent.pack();
					parent.setSize(552,32);
					modeValue = "2";
				}
				else {
					if (show != null)
						show.dispose();
					
					if (function != null) {
						function.dispose();
						sep2.dispose();
					}
					
					if (page != null) {
						page.dispose();
						sep1.dispose();
					}

					modeValue = "1";
					
					parent.pack();
					parent.setSize(552,32);
				}
			}
		}
		else if (src.equals(page)) {
			String value = ((Combo)src).getText();
			if (!value.equals(pageValue)) {
				// Choosing 2 in Page appends the Function combo; choosing 1 removes Show and
				// Function but keeps Page.
				if (value.equals("2")) {
					function = new Combo(parent,SWT.READ_ONLY);
					GridData functionData = new GridData();
					functionData.widthHint = 88;
					function.setLayoutData(functionData);
					function.setItems(new String[] {"1","2"});
					function.select(0);
					functionValue = "1";
					function.addModifyListener(this);
					
					sep2 = new Label(parent,SWT.SEPARATOR|SWT.VERTICAL);
					sep2.setLayoutData(sepData);
					
					pageValue = "2";
					
					parent.pack();
					parent.setSize(552,32);
				}
				else {
					if (show != null)
						show.dispose();
					
					if (function != null) {
						function.dispose();
						sep2.dispose();
					}
					pageValue = "1";
					
					parent.pack();
					parent.setSize(552,32);
				}
			}
		}
		else if (src.equals(function)) {
			String value = ((Combo)src).getText();
			if (!value.equals(functionValue)) {
				if (value.equals("2")) {
					show = new Button(parent,SWT.CHECK);
					GridData showData = new GridData();
					showData.horizontalIndent = 25;
					show.setLayoutData(showData);
					functionValue = "2";
					
					parent.pack();
					parent.setSize(552,32);
				}
				else {
					// Choosing 1 in Function changes the row only if a Show checkbox exists to
					// remove.
					if (show != null) {
						show.dispose();
						functionValue = "1";
						
						parent.pack();
						parent.setSize(552,32);
					}
				}
			}
		}
	}
}
