/*
 * Builds an expandable parameter panel for one screen: a name field bound to the screen and,
 * depending on how many children the screen's container holds, a link-icon picker, a visibility
 * combo and an advanced-settings button bound to that container. The constructor resolves the
 * container first, and everything else depends on it: when no container is found, no widgets are
 * created and no listener is registered. Widget events come back through this object as their
 * listener and commit edits to the screen or the container. Container events trigger updateData to
 * re-read the icon and combo, and removal of the screen disposes the built widgets.
 */
package com.zennotec.ipp.parameters.navigator;

import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.ParamUtils;
import com.zennotec.ipp.parameters.common.ControlUtils;
import com.zennotec.ipp.parameters.common.IconChooserPropertiesDialog;
import com.zennotec.ipp.parameters.common.PropertiesDialog;
import com.zennotec.ipp.parameters.common.PropertyData;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ControlScreenNavigationComposite extends DefaultExpandComposite implements SelectionListener, FocusListener
	, KeyListener, IObjectListener, ModifyListener {

	/**
	 * Holds every child widget. It is null before building and after dispose, which makes a second
	 * dispose do nothing.
	 */
	private Composite elementsComposite;
	private CTextField nameText;
	private IScreen screenData;
	private Label linkIcon;
	private Button linkBrowse;
	/**
	 * True when the screen's parent is itself the container; false when the parent is a panel and
	 * the container is looked up in the panel's wrapper map.
	 */
	private boolean inContainer;
	/**
	 * Object whose properties the icon, combo and dialog edit, and whose events this composite
	 * listens to; when it is null, nothing is built.
	 */
	private IContainer container;
	private Button extraParamsButton;
	private Combo visibleCombo;
	
	/**
	 * Joins a node name to a property suffix to form a metadata key, so a node named N yields the
	 * key N.TITLE.
	 */
	final static String NAMES_SEPARATOR = "."; //$NON-NLS-N$
	
	public ControlScreenNavigationComposite(Composite parent, IScreen screen) {
		super(parent);
	
		initData(screen);
	}

	/**
	 * Order matters here: the container must be resolved before createComponents, because the
	 * builders read it, and the combo can only be filled after createComponents may have created
	 * it.
	 */
	private void initData(IScreen screen) {
		
		screenData = screen;
		
		inContainer = (screen.getParent() instanceof IContainer) ? true : false;
		
		if (inContainer) {
			container = (IContainer) screen.getParent();
		} else {
			// The parent must be an IPanel on this branch, otherwise the cast throws; a screen
			// missing from the wrapper map gives a null container and the early return below.
			container = ((IPanel) screen.getParent()).getWrappers().get(screen);
		}
		
		expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
		
		if (container == null) {
			return;
		}

		createComponents(expandComposite);
		
		container.addIObjectChangeListener(this);
		
		// visibleCombo exists only when createLinkGroup ran, so the combo is filled only in that
		// case.
		if (this.visibleCombo != null) {
			
			PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get("CP-CONT."
					+ IContainer.Keys.VISIBLE.getKey());
			ControlUtils.setComboValues(pd, container, visibleCombo, true);
		}
	}
	
	/**
	 * Re-reads the icon and the visibility value from the container; it runs after the advanced
	 * dialog returns a result and on repaint requests from the container, and it never touches the
	 * name field.
	 */
	private void updateData() {
		
		if (linkIcon != null) {
			setImage(linkIcon);
		}
		
		if (this.visibleCombo != null) {
			
			PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get("CP-CONT."
					+ IContainer.Keys.VISIBLE.getKey());
			ControlUtils.setComboValues(pd, container, visibleCombo, true);
		}
	}
	
	private void createComponents(Composite parent) {
		
		// create parameter group composite
		elementsComposite = new Composite(parent, SWT.NONE);
		
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;

		layout.marginBottom = 6;
		
		layout.numColumns = 3;
		elementsComposite.setLayout(layout);
		
		GridData data = new GridData(GridData.FILL_BOTH);
		data.grabExcessHorizontalSpace = true;
		
		elementsComposite.setLayoutData(data);
		elementsComposite.setBackground(ColorHolder.parametersBackgroundColor);
		
		// create left composite
		createLeftComposite(elementsComposite);
				
		// create right composite
        if (ParamUtils.hasDialogPropertiesToEdit(container) && container.getChildren().size() < 2) {
        
			createRightComposite(elementsComposite);
		}
	}
	
	private void createLeftComposite(Composite parent) {
		
		// The title descriptor key is built from the node name; with no such descriptor the method
		// returns before nameText is created, so nameText stays null and iObjectStateChanged
		// ignores container events.
		PropertyDescriptor namePd = (PropertyDescriptor) MetaDataManager.get(screenData.getNode().getName() 
		        + NAMES_SEPARATOR + "TITLE");
		
		if (namePd == null) {
			return;
		}
		
		Composite leftComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginLeft = 10;
		layout.marginHeight = 0;
		layout.numColumns = 3;
		layout.verticalSpacing = 4;
		
		leftComposite.setLayout(layout);
		
		// set background
		leftComposite.setBackground(ColorHolder.parametersBackgroundColor);
		
		GridData gridData = new GridData(GridData.FILL_VERTICAL | GridData.BEGINNING);
		gridData.heightHint = 3;
		gridData.widthHint = 295;
		leftComposite.setLayoutData(gridData);
		
		Label nameLabel = new Label(leftComposite, SWT.RIGHT);
		GridData nameLayoutData = new GridData();
		nameLabel.setText(namePd.getDescriptionKey(container));
		ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
		nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
		// The fixed 95-pixel label width matches the other labels in this three-column grid, so
		// the value controls line up.
		nameLayoutData.widthHint = 95;
		nameLabel.setLayoutData(nameLayoutData);
		
		nameText = ControlUtils.createText(leftComposite, this);
		GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
		// Spans the two remaining columns so the name field fills the row beside its label.
		nameData.horizontalSpan = 2;
		nameText.setLayoutData(nameData);
		nameText.setData(namePd);
		
		Object value = ControlUtils.getValue(namePd, screenData);
		nameText.setText(value == null ? "" : value.toString()); //$NON-NLS-N$
		
		// create link group
		if (!inContainer || container.getChildren().size() < 2) {
		    createLinkGroup(leftComposite);
		}
		
	}
	
	private void createRightComposite(Composite parent) {
		
		Composite rightComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 2;
		layout.marginWidth = 0;		
		layout.marginLeft = 15;
		layout.marginRight = 12;
		layout.marginHeight = 0;
		layout.numColumns = 2;
		
		rightComposite.setLayout(layout);
		
		// set background
		rightComposite.setBackground(ColorHolder.parametersBackgroundColor);
		
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.heightHint = 3;
		rightComposite.setLayoutData(gridData);
		
		// create separator
		ControlUtils.createSeparator(rightComposite, SWT.VERTICAL, 3);
		
		// create "Advanced Parameters" button
		extraParamsButton = new Button(rightComposite, SWT.PUSH);
		extraParamsButton.setText(Messages.getString("ControlFrameParamComposite.AdvancedSettings")); //$NON-NLS-N$
		
		extraParamsButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		GridData buttonData = new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END);
		extraParamsButton.setLayoutData(buttonData);
		extraParamsButton.setBackground(ColorHolder.parametersBackgroundColor);
		extraParamsButton.addSelectionListener(this);
	}
	
	/**
	 * Fills two rows of the three-column grid: a label, a 38 by 38 icon and a browse button, then
	 * a label and a visibility combo spanning two columns.
	 */
	private void createLinkGroup(Composite composite) {
		
	    PropertyDescriptor linkIconPd = container.getLinkIconPd(screenData);
		
		Label label = new Label(composite, SWT.RIGHT);
		label.setText(linkIconPd.getDescriptionKey(container));
		
		ControlUtils.setFontStyle(label, SWT.BOLD);
		
		GridData gridData = new GridData();
		gridData.widthHint = 95;
		label.setLayoutData(gridData);
		
		label.setBackground(ColorHolder.parametersBackgroundColor);		
		
		linkIcon = ControlUtils.createBorderLabel(composite, 38, 38, SWT.CENTER);
		
		linkIcon.setData(linkIconPd);
		setImage(linkIcon);
		
		linkBrowse = new Button(composite, SWT.PUSH);
		linkBrowse.setText(Messages.getString("ControlFrameParamComposite.BrowseIcon")); //$NON-NLS-N$
	    // The button carries both the descriptor and the icon label, so browseImageAction knows
	    // which property to edit and which label to refresh.
	    linkBrowse.setData(new PropertyData(linkIconPd, linkIcon));
		
		linkBrowse.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		GridData layoutComboGridData = new GridData();	
		layoutComboGridData.heightHint = 20;
		linkBrowse.setLayoutData(layoutComboGridData);

		linkBrowse.addSelectionListener(this);
		
		PropertyDescriptor visibleProp = (PropertyDescriptor) MetaDataManager.get("CP-CONT."
				+ IContainer.Keys.VISIBLE.getKey());
		Label visibleLabel = new Label(composite, SWT.RIGHT);
		GridData visibleLayoutData = new GridData();
		visibleLabel.setText(visibleProp.getDescriptionKey(container));
		ControlUtils.setFontStyle(visibleLabel, SWT.BOLD);
		visibleLabel.setBackground(ColorHolder.parametersBackgroundColor);
		visibleLayoutData.widthHint = 95;
		visibleLabel.setLayoutData(visibleLayoutData);
		
		this.visibleCombo = ControlUtils.createCombo(composite, this);
		GridData visibleData = new GridData(GridData.FILL_HORIZONTAL);
		visibleData.horizontalSpan = 2;
		visibleData.grabExcessHorizontalSpace = true;
		this.visibleCombo.setLayoutData(visibleData);
		this.visibleCombo.setData(visibleProp);
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {
	}
	
	/**
	 * Dispatches by event source, since this one listener serves both buttons.
	 */
	public void widgetSelected(SelectionEvent event) {
		
		Object src = event.getSource();
		
		 if (src.equals(extraParamsButton)) {
			 extraParamsAction();
		 } else if (src.equals(linkBrowse)) {
			 browseImageAction((Button)src);
		 }
	}
	
	/**
	 * Advanced parameters for control page were clicked
	 */
	protected void extraParamsAction() {

		
		PropertyDescriptorGroup descriptor = container.getPropertyDescriptors();
		
		PropertiesDialog dialog = new PropertiesDialog(parent.getShell(),
		        descriptor.getDialogSubGroups(), container);

		// Data is refreshed only when open returns non-null; otherwise the widgets keep their
		// values.
		if (dialog.open() != null) {
			
			updateData();
		}
	}
	
	public void focusGained(FocusEvent e) {
	}
	
	/**
	 * Leaving the field commits its text, the same as pressing Enter in keyPressed.
	 */
	public void focusLost(FocusEvent e) {
			
		Object src = e.getSource();
		
		if ((src instanceof Text) && (screenData != null)) {
			modifyTextField((Text)src);
		}
	}
	
	public void keyPressed(KeyEvent e) {
		
		Object src = e.getSource();
		
		if ((src instanceof Text) && (e.character == SWT.CR)) {
			modifyTextField((Text)src);
		}
	}
	
	/**
	 * A non-empty entry renames the screen. An empty one is rejected by putting the descriptor's
	 * current value back into the field, so this path never gives the screen an empty name.
	 */
	private void modifyTextField(Text textField) {
		
		String name = textField.getText();
		
		PropertyDescriptor pd = (PropertyDescriptor) textField.getData();		

		if(!"".equals(name)) { //$NON-NLS-N$
			
			screenData.setName(name);
		} else {
			
			Object current = pd.getCurrentValue(screenData);
			textField.setText(current == null ? "" : current.toString());
		}
	}

	public void keyReleased(KeyEvent e) {
	}
			
	/**
	 * Browse for image (icon) named was clicked
	 */
	private void browseImageAction(Button btn) {
		
		PropertyData data = (PropertyData) btn.getData();
	    
		// The result of open is ignored, so the icon is re-read from the container whether or not
		// a choice was confirmed.
		new IconChooserPropertiesDialog(parent.getShell(), data.getProp(), container).open();
		
		setImage((Label)data.getSwtControl());
		data.getSwtControl().redraw();
	}

	/**
	 * Set image to Label, if need use fit-in algorithm
	 * @param label label's to set image
	 */
	private void setImage(Label label) {
		
		// The descriptor is the one createLinkGroup stored in the label's data; a null value is
		// passed on as a null image name.
		PropertyDescriptor prop = (PropertyDescriptor) label.getData();
		
		Object value = ControlUtils.getValue(prop, container);
		String imageValue = null;
		if (value != null) {
		    imageValue = value.toString();
		}
		
		label.setImage(ControlUtils.imageFitIn(label, 
				ObjectUtil.getImage(imageValue, prop)));
		
		// Visibility follows the descriptor's rule for the container, so the icon can be hidden
		// while the browse button stays.
		boolean isVisible = prop.isVisible(container);
		label.setVisible(isVisible);
	}

    public void iObjectStateChanged(IObjectEvent evt) {
        IObject elem = evt.getElement();
        
        // Container events are handled only while the name field exists and is not disposed, which
        // covers events arriving after dispose or when the title descriptor was missing.
        if ((elem == container) && (nameText != null && !nameText.isDisposed())) {
            
            if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST) {
                updateData();
            }
            else if (evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE) {
                // Writes only when the text differs from the container name, so an equal name
                // leaves the field untouched.
                if (!nameText.getText().equals(elem.getName()))
                    nameText.setText(elem.getName());
            }
            
        }
               
        // if current screen removed
        if ((elem == screenData) && (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE)) {
            
            // Removal of the edited screen tears down this composite's widgets.
            dispose();
        }
    }
    
    /* (non-Javadoc)
     * @see com.zennotec.ipp.core.gui.expand.DefaultExpandComposite#dispose()
     */
    @Override
    public void dispose() {
       
        if (elementsComposite != null) {
            
            if (linkBrowse != null && !linkBrowse.isDisposed()) {
                
                // Moving focus from the name field to the browse button before disposal lets any
                // focus-lost handling on the name field run while the widgets still exist.
                if (nameText.isFocusControl()) {
                    linkBrowse.setFocus();
                }
            }
            
            // Unregisters before disposing, so later container events no longer reach this
            // composite.
            this.container.removeIObjectChangeListener(this);
            elementsComposite.dispose();
            elementsComposite = null;
        }
    }

    public void modifyText(ModifyEvent e) {
        
        Object src = e.getSource();
        
        if (src.equals(this.visibleCombo)) {
            
            // getSelectionIndex returns -1 when nothing is selected, and the byte cast keeps -1 as
            // -1, so the check below still works.
            byte selIndex = (byte) this.visibleCombo.getSelectionIndex();
            // The stored value is 1-based: selecting the first entry stores 1, and selecting the
            // third stores 3.
            if (selIndex != -1) {
             
                ((PropertyDescriptor)this.visibleCombo.getData()).setValue(this.container,
                        new Byte((byte) (selIndex + 1)));
            }
        }
    }
}
