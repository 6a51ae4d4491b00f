/*
 * Builds a settings dialog that lists entries as radio buttons in a two-column grid under two bold
 * headings, then reports which entry was chosen. initContent fills the grid, and createButton
 * stores on each button the value handed back later. okPressed scans the buttons for a selected
 * one and hides the shell, after which getSelectedData returns that button's stored value.
 * paintControl outlines the grid, and widgetSelected opens help for the help button.
 */
package com.zennotec.ipp.parameters.components;

import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.common.ControlUtils;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog letting the user pick an icon through a set of radio buttons.
 */
public class IconChooserDialog extends SettingDialog implements SelectionListener {
	Composite outerMainComposite;
	/**
	 * Buttons are kept in creation order, which is the order okPressed scans.
	 */
	private ArrayList<Button> radioButtons;
	/**
	 * Stays null until okPressed finds a selected button, so getSelectedData returns null when
	 * nothing was picked.
	 */
	private Button selectedButton = null;
	private Composite radioBtnsContainer;

	public IconChooserDialog(Shell parent) {
		super(parent, "Side \"Kitchen\"");
	}

	@Override
	protected void initContent(Composite parent) {
		radioBtnsContainer = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 16;
		layout.marginLeft = 6;
		layout.marginRight = 6;
		layout.marginBottom = 6;
		layout.marginTop = 19;
		layout.numColumns = 2;
		radioBtnsContainer.setLayout(layout);
		radioBtnsContainer.setBackground(ColorHolder.backgroundContentProjectDialogColor);
		radioBtnsContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Registering this dialog as paint listener is what lets paintControl draw the outline on
		// this composite.
		radioBtnsContainer.addPaintListener(this);

		// The grid fills row by row, so these two headings top the left and right columns, and the
		// following entries alternate between them: Lighting left, Kitchen right, Shutter left,
		// Bedroom right.
		Label functionLabel = createLabel(radioBtnsContainer, Messages.getString("IconChooserDialog.FunctionSide"), 30);
		ControlUtils.setFontStyle(functionLabel, SWT.BOLD);
		Label roomSide = createLabel(radioBtnsContainer, Messages.getString("IconChooserDialog.RoomSide"), 30);
		ControlUtils.setFontStyle(roomSide, SWT.BOLD);
		radioButtons = new ArrayList<Button>();
		createButton(radioBtnsContainer, "Lighting", radioButtons, "IP_NB_light_def_BK.png");
		createButton(radioBtnsContainer, "Kitchen", radioButtons, null);
		createButton(radioBtnsContainer, "Shutter", radioButtons, "IP_NB_jalousie_def_BK.png");
		createButton(radioBtnsContainer, "Bedroom", radioButtons, null);
		createButton(radioBtnsContainer, "Heating", radioButtons, null);
		createButton(radioBtnsContainer, "Dining-room", radioButtons, null);
		createButton(radioBtnsContainer, "Scene", radioButtons, "IP_NB_scene_def_BK.png");
		createButton(radioBtnsContainer, "Work room", radioButtons, null);
		// An empty label takes the left cell, so the remaining room entries stay in the right
		// column.
		createLabel(radioBtnsContainer, "", -1);
		createButton(radioBtnsContainer, "Children's room 1", radioButtons, null);
		createLabel(radioBtnsContainer, "", -1);
		createButton(radioBtnsContainer, "Children's room 2", radioButtons, null);
		createLabel(radioBtnsContainer, "", -1);
		createButton(radioBtnsContainer, "Children's room 3", radioButtons, null);

	}

	/**
	 * Builds a small two-column composite holding the radio button and its text label, and adds
	 * the button to the given list.
	 */
	private void createButton(Composite parent, String name, ArrayList<Button> radioButtons, String image) {
		Composite btnComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginLeft = 0;
		layout.marginHeight = 0;
		layout.numColumns = 2;
		btnComposite.setLayout(layout);
		btnComposite.setBackground(ColorHolder.backgroundContentProjectDialogColor);
		btnComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// ligne bouton
		Button btn = new Button(btnComposite, SWT.RADIO);
		// Entries with no image of their own show none.
		if (image != null) {
			btn.setImage(ResourceManager.getImage(image, null));
		}
		// The image file name, or the entry's name when it has no image, is the value the dialog
		// hands back to callers.
		btn.setData(image != null ? image : name);
		btn.addSelectionListener(this);
		btn.setBackground(ColorHolder.backgroundContentProjectDialogColor);
		radioButtons.add(btn);

		// ligne textLabel
		createLabel(btnComposite, name, -1);
	}

	/**
	 * A heightHint of -1 leaves the height unset; the headings pass 30.
	 */
	private Label createLabel(Composite parent, String name, int heightHint) {
		Label result = new Label(parent, SWT.NONE);
		result.setText(name);
		result.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		result.setBackground(ColorHolder.backgroundContentProjectDialogColor);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		if (heightHint != -1) {
			data.heightHint = heightHint;
		}
		result.setLayoutData(data);
		result.pack();
		return result;
	}

	/**
	 * The first selected button in list order wins; if none is selected, selectedButton keeps its
	 * earlier value.
	 */
	protected void okPressed() {
		for (int i = 0; i < radioButtons.size(); i++) {
			if (radioButtons.get(i).getSelection()) {
				selectedButton = radioButtons.get(i);
				break;
			}
		}
		shell.setVisible(false);
	}

	/**
	 * Yields the image file name or entry name set in createButton, or null before any selection
	 * was recorded.
	 */
	public Object getSelectedData() {
		return selectedButton == null ? null : selectedButton.getData();
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The base handling runs first, then the help button gets the extra help page.
		super.widgetSelected(e);
		if (e.getSource() == helpButton) {
			HelpUtil.openHelp("modal_advancedsettings");
		}
	}

	@Override
	public void paintControl(PaintEvent e) {
		super.paintControl(e);
		if (e.widget.equals(radioBtnsContainer)) {
			e.gc.setForeground(ColorHolder.outlineContentProjectDialogColor);
			// Subtracting 1 keeps the outline inside the composite, since drawRectangle spans
			// width plus one pixels: a width of 200 draws columns 0 through 199.
			e.gc.drawRectangle(0, 0, radioBtnsContainer.getBounds().width - 1, radioBtnsContainer.getBounds().height - 1);
		}
	}
}
