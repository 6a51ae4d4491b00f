/*
 * Modal settings dialog that lays out radio buttons in a five-column grid and, on OK, writes the
 * chosen icon id or value back into a property of a resource. initContent creates an optional text
 * button for the property's additional type value first, then one image button per image in each
 * group named by the property's allowed values. If the resource's config node has IS_ROCKER, only
 * images whose ids appear in rockerImageIds are shown; otherwise images whose ids appear in
 * skippedImageIds are left out. Each created button appends its id to allowedIds, so index i in
 * allowedIds matches index i in radioButtons, which selectCurrentIcon relies on.
 */
package com.zennotec.ipp.parameters.common;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ImageGroupHolder;
import com.zennotec.ipp.core.resources.ImageInfo;
import com.zennotec.ipp.core.util.HelpUtil;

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
import org.eclipse.swt.widgets.Shell;

public class IconChooserPropertiesDialog extends SettingDialog implements
		SelectionListener {

	Composite outerMainComposite;
	private ArrayList<Button> radioButtons;
	private Button selectedButton = null;
	private Object selectedData = null;
	private Composite radioBtnsContainer;
	private PropertyDescriptor prop;
	private IObject resource;

	/**
	 * Parallel to radioButtons: entry i is the image id or text value carried by button i.
	 */
	private List<String> allowedIds = new ArrayList<>();
	private static final List<String> rockerImageIds = new ArrayList<>();
	private static final List<String> skippedImageIds = new ArrayList<>();
	
	static {
		rockerImageIds.add("043");
		rockerImageIds.add("044");
		rockerImageIds.add("050");
		rockerImageIds.add("051");
		rockerImageIds.add("052");
		rockerImageIds.add("053");
		rockerImageIds.add("054");
		rockerImageIds.add("055");
		rockerImageIds.add("091");
		rockerImageIds.add("092");
		rockerImageIds.add("120");
		rockerImageIds.add("121");
		rockerImageIds.add("122");
		rockerImageIds.add("123");
		rockerImageIds.add("124");
		rockerImageIds.add("125");
		rockerImageIds.add("126");
		rockerImageIds.add("127");
		rockerImageIds.add("128");
		rockerImageIds.add("129");
		rockerImageIds.add("130");
		
		skippedImageIds.add("043");
		skippedImageIds.add("044");
	}
	
	public IconChooserPropertiesDialog(Shell parent,
			PropertyDescriptor property, IObject resource) {
		// The dialog title comes from the property's description key for this resource.
		super(parent, property.getDescriptionKey(resource));
		prop = property;
		this.resource = resource;
	}

	@Override
	protected void initContent(Composite parent) {
		radioBtnsContainer = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 30;
		layout.verticalSpacing = 15;
		layout.marginLeft = 6;
		layout.marginRight = 6;
		layout.marginBottom = 6;
		layout.marginTop = 19;

		layout.numColumns = 5;
		radioBtnsContainer.setLayout(layout);
		radioBtnsContainer.setBackground(ColorHolder.backgroundContentProjectDialogColor);
		radioBtnsContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Registering this dialog as paint listener lets paintControl draw the container's
		// outline.
		radioBtnsContainer.addPaintListener(this);

		radioButtons = new ArrayList<Button>();
		// Create button for the additional type value

		if (prop.getAdditionalTypeValue() != null) {
			// Created first so it has index 0, which selectCurrentIcon also falls back to when the
			// current value matches nothing.
			createButton(radioBtnsContainer, radioButtons,
					prop.getAdditionalTypeValue(),
					prop.getAdditionalTypeLabelKey(), false);
		}
		
		
		List<Object> allowedValues = prop.getAllowedValues();
		if (allowedValues != null) {
			for (int i =0; i < allowedValues.size(); i++) {
				List<ImageInfo> imagesData = ImageGroupHolder.getImages(allowedValues.get(i).toString());
				if( imagesData != null ){
					if (isRocker()) {
						for (int j=0; j < imagesData.size(); j++) {
							if (rockerImageIds.contains(imagesData.get(j).getId())) {
								createButton(radioBtnsContainer, radioButtons,
										imagesData.get(j), "", true);

							}
						}
					} else {
						for (int j=0; j < imagesData.size(); j++) {
							if (!skippedImageIds.contains(imagesData.get(j).getId())) {
								createButton(radioBtnsContainer, radioButtons,
										imagesData.get(j), "", true);
							}
						}
					}
				}
			}
			
			// Runs only when allowed values exist, after every button and its allowedIds entry
			// have been added.
			selectCurrentIcon();
		}
	}
	
	/**
	 * True only when there is a resource and its node has a non-null IS_ROCKER property; the
	 * property's value itself is not examined.
	 */
	private boolean isRocker() {
		boolean res = false;
		if (resource != null) {
			ConfigNode node = resource.getNode();
			if (node.getProperty("IS_ROCKER") != null) {
				res = true;
			}
		}

		return res;
	}

	/**
	 * Used for creating radio buttons
	 * 
	 * @param parent
	 * @param radioButtons
	 * @param value
	 * @param name
	 * @param isImage
	 */
	private void createButton(Composite parent, ArrayList<Button> radioButtons,
			Object value, String name, boolean isImage) {
		// Image buttons carry their ImageInfo as data, and text buttons carry the value's string
		// form. Both append their id to allowedIds in creation order.
		Button btn = new Button(parent, SWT.RADIO);

		if (isImage) {
			ImageInfo image = (ImageInfo) value;
			btn.setImage(image.getImage());
			btn.setData(image);
			allowedIds.add(image.getId());
		} else {
			btn.setText(name);
			btn.setData(value.toString());
			allowedIds.add(value.toString());
		}
		btn.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		btn.addSelectionListener(this);
		ControlUtils.setButtonBackground(btn, ColorHolder.backgroundContentProjectDialogColor);
		radioButtons.add(btn);
		btn.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	@Override
	protected void okPressed() {
		// The property is updated before the shell is disposed, so the selection is read while the
		// buttons still exist.
		setNewIcon();
		shell.dispose();
	}

	public Object getSelectedData() {
		return selectedData;
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent e) {
		// The superclass handles the event first, and the help button additionally opens the
		// "modal_advancedsettings" help topic.
		super.widgetSelected(e);
		if (e.getSource() == helpButton) {
			HelpUtil.openHelp("modal_advancedsettings");
		}
	}

	public void paintControl(PaintEvent e) {
		super.paintControl(e);
		if (e.widget.equals(radioBtnsContainer)) {
			e.gc.setForeground(ColorHolder.outlineContentProjectDialogColor);
			// The width-1 and height-1 arguments keep the outline inside the container, since
			// SWT's drawRectangle covers one pixel more than the given size.
			e.gc.drawRectangle(0, 0, radioBtnsContainer.getBounds().width - 1,
					radioBtnsContainer.getBounds().height - 1);
		}
	}

	/**
	 * Select icon which defined at property
	 */
	private void selectCurrentIcon() {
		// The current value's string is matched against allowedIds, and the first match wins. For
		// example, a match at the third entry selects button 2. A null value or no match selects
		// button 0.
		Object value = ControlUtils.getValue(prop, resource);

		String image = null;
		int selIndex = 0;
		if (value != null) {
			image = value.toString();

			for (int i = 0; i < allowedIds.size(); i++) {
				if (image.equals(allowedIds.get(i))) {
					selIndex = i;
					break;
				}
			}
		}

		radioButtons.get(selIndex).setSelection(true);
	}

	/**
	 * Set property value by new selected icon
	 */
	private void setNewIcon() {
		// The first selected button wins. An ImageInfo stores its id, while a text button stores
		// its string. Both are also kept for getSelectedData. If no button is selected, the
		// property and selectedData stay unchanged.
		for (int i = 0; i < radioButtons.size(); i++) {
			if (radioButtons.get(i).getSelection()) {
				Object image = radioButtons.get(i).getData();
				selectedButton = radioButtons.get(i);
				selectedData = image;

				if (image instanceof ImageInfo) {
					prop.setValue(resource, ((ImageInfo) image).getId());
				} else {
					prop.setValue(resource, image);
				}

				break;
			}
		}
	}
}
