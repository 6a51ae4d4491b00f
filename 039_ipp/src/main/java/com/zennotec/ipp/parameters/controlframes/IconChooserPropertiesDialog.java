/*
 * Lets the user pick one value for a property from a grid of radio buttons and writes the choice
 * back to the edited object on OK. initContent builds the buttons: an optional text button for the
 * property's additional type value, then one image button per image in each group named by the
 * allowed values. createButton keeps allowedIds index-aligned with radioButtons, which lets
 * selectCurrentIcon map the current value to a button.
 */
package com.zennotec.ipp.parameters.controlframes;

import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ImageGroupHolder;
import com.zennotec.ipp.core.resources.ImageInfo;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.parameters.common.ControlUtils;

import java.util.ArrayList;
import java.util.List;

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

public class IconChooserPropertiesDialog extends SettingDialog implements SelectionListener {

	private Label heading = null;

	Composite outerMainComposite;

	private ArrayList radioButtons;

	private Button selectedButton = null;

	private Composite radioBtnsContainer;

	private PropertyDescriptor prop;
	
	private IObject resource;
	
	/**
	 * One id per button in creation order, so index i here matches index i in radioButtons.
	 */
	private List<String> allowedIds = new ArrayList<String>();

	public IconChooserPropertiesDialog(Shell parent, PropertyDescriptor property, IObject resource) {
		super(parent, property.getDescriptionKey(resource));
		this.prop = property;
		this.resource = resource;
	}

	protected void initContent(Composite parent) {
		radioBtnsContainer = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 30;
		layout.verticalSpacing = 15;
		layout.marginLeft = 6;
		layout.marginRight = 6;
		layout.marginBottom = 6;
		layout.marginTop = 19;
		layout.numColumns = 4;

		radioBtnsContainer.setLayout(layout);
		radioBtnsContainer.setBackground(ColorHolder.backgroundContentProjectDialogColor);

		radioBtnsContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
		radioBtnsContainer.addPaintListener(this);

		radioButtons = new ArrayList();
		
		// The additional value, when present, is created first, so it takes index 0 and becomes
		// the default selection when the current value matches no id.
		if (prop.getAdditionalTypeValue() != null)  {
			createButton(radioBtnsContainer, radioButtons, prop.getAdditionalTypeValue(), prop.getAdditionalTypeLabelKey(), false);
		}
		
		List<Object> allowedValues = prop.getAllowedValues();
		if (allowedValues != null) {
			for (int i = 0; i < allowedValues.size(); i++) {
				// Each allowed value's string form is used as a group key; a group that yields
				// null adds no buttons.
				List<ImageInfo> imagesData = ImageGroupHolder.getImages(allowedValues.get(i).toString());

				if (imagesData != null) {

					for (int j = 0; j < imagesData.size(); j++) {
						createButton(radioBtnsContainer, radioButtons, imagesData.get(j), "", true);
					}

				}
			}
			
			// Runs after all buttons exist, since it indexes radioButtons by the position found in
			// allowedIds.
			selectCurrentIcon();
		}

	}

	private void createButton(Composite parent, ArrayList radioButtons, Object value, String name, boolean isImage) {
		Button btn = new Button(parent, SWT.RADIO);
		// Image buttons carry the ImageInfo itself as data, text buttons carry the value's string
		// form, so setNewIcon can tell the two kinds apart by type.
		if (isImage) {
			ImageInfo image = (ImageInfo) value;
			btn.setImage(image.getImage());
			btn.setData(image); // store the ImageInfo in the Button
			allowedIds.add(image.getId());
		} else {
			btn.setText(name);
			btn.setData(value.toString());
			allowedIds.add(value.toString());
		}
		
		btn.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		btn.addSelectionListener(this);
		btn.setBackground(ColorHolder.backgroundContentProjectDialogColor);
		radioButtons.add(btn);

		// Set the layout data for the radio buttons
		GridData labelData1 = new GridData(GridData.FILL_BOTH);
		btn.setLayoutData(labelData1);
	}

	protected void okPressed() {
		// Reads the selection before the shell is disposed, since disposed SWT buttons can no
		// longer be queried.
		setNewIcon();

		shell.dispose();

	}

	public Object getSelectedData() {
		return selectedButton == null ? null : selectedButton.getData();
	}

	public void widgetDefaultSelected(SelectionEvent e) {

	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		super.widgetSelected(e);
		// The superclass handles its own buttons first; only the help button gets extra handling
		// here.
		if (e.getSource() == helpButton) {
			HelpUtil.openHelp("modal_advancedsettings");
		}

	}

	@Override
	public void paintControl(PaintEvent e) {
		super.paintControl(e);
		if (e.widget.equals(radioBtnsContainer)) {
			e.gc.setForeground(ColorHolder.outlineContentProjectDialogColor);
			// Subtracting one keeps the outline inside the container: for a 200x100 container the
			// rectangle spans pixels 0 to 199 and 0 to 99.
			e.gc.drawRectangle(0, 0, radioBtnsContainer.getBounds().width - 1,
					radioBtnsContainer.getBounds().height - 1);
		}
	}

	/**
	 * Select the radio button whose id matches the current property value
	 * (the first one if none matches).
	 */
	private void selectCurrentIcon() {
		Object value = ControlUtils.getValue(prop, resource);
		String image = null;
		// This falls back to the first button when the value is null or matches no id, and
		// selects nothing when radioButtons is empty. With duplicate ids the first match wins.
		int selIndex = 0;
		if (value != null)  {
			image = value.toString();
			for (int i = 0; i < allowedIds.size(); i++) {
				if (image.equals(allowedIds.get(i))) {
					selIndex = i;
					break;
				}
			}
		}
		
		if (!radioButtons.isEmpty()) {
			((Button)radioButtons.get(selIndex)).setSelection(true);
		}
	}

	private void setNewIcon() {
		
		for (int i = 0; i < radioButtons.size(); i++) {
			
			// Radio buttons sharing one parent allow a single selection, so the first selected
			// button is the choice; if none is selected the property keeps its value.
			if (((Button) radioButtons.get(i)).getSelection()) {
				Object image = ((Button) radioButtons.get(i)).getData();
				if (image instanceof ImageInfo) {
					// The property receives the image id, not the ImageInfo, matching the strings
					// selectCurrentIcon compares against.
					prop.setValue(resource, ((ImageInfo)image).getId());
				} else {
					prop.setValue(resource, image);
				}
				break;
			}
		}
	}
	
}
