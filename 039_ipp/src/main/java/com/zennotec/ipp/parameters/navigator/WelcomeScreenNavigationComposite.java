/*
 * Shows one text field for the start-button label of the panel that owns the screen. The label
 * lives in the panel's resource store under SHELL_START_BUTTON_NAME, not in the screen. The field
 * is read from that store when built and when repaint or rename events for the panel arrive, and
 * is written back when focus leaves it or Enter is pressed. Entries over twelve characters raise
 * an error dialog and are not stored; empty entries are replaced by the stored value.
 */
package com.zennotec.ipp.parameters.navigator;

import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.common.ControlUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class WelcomeScreenNavigationComposite extends DefaultExpandComposite implements FocusListener
	, KeyListener, IObjectListener {

    /**
     * Resource key under which the panel stores the start-button label; every read and write in
     * this class uses it.
     */
    public static final String SHELL_START_BUTTON_NAME = "CP-SHELL.BUTTON_START"; //$NON-NLS-N$

	private Composite elementsComposite;
	private CTextField nameText;
	private IScreen screenData;

    private IPanel panel;
	
	public WelcomeScreenNavigationComposite(Composite parent, IScreen screen) {
		super(parent);
	
		initData(screen);
	}

	private void initData(IScreen screen) {
		
		screenData = screen;
		
		// The screen's parent must be an IPanel; that panel owns the stored label and is the only
		// object whose events are acted on.
		panel = (IPanel) screen.getParent();
		
		expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
		

		createComponents(expandComposite);

	}
	
	/**
	 * Re-reads the stored label into the field, showing a missing entry as an empty string.
	 */
	private void updateData() {
           Object startProp = CPResourceManager.getInstance(panel).get(panel, SHELL_START_BUTTON_NAME);
	    
	       nameText.setText(startProp == null ? "" : startProp.toString());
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
				
	}
	
	private void createLeftComposite(Composite parent) {
		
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
		nameLabel.setText("Start button name");//CP-SHELL.BUTTON_START
		ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
		nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
		nameLayoutData.widthHint = 95;
		
		nameLabel.setLayoutData(nameLayoutData);
		
		// The field is filled from the resource store, with an absent value shown as empty.
		nameText = ControlUtils.createText(leftComposite, this);
		GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
		nameData.horizontalSpan = 2;
		
		nameText.setLayoutData(nameData);	
		
		String name = CPResourceManager.getInstance(panel).get(panel, SHELL_START_BUTTON_NAME);
	    
        nameText.setText(name == null ? "" : name);
		
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {
	}
	
	public void focusGained(FocusEvent e) {
	}
	
	public void focusLost(FocusEvent e) {
			
		Object src = e.getSource();
		
		// Committing on focus loss mirrors the Enter handling in keyPressed.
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
	
	private void modifyTextField(Text textField) {
		
		String name = textField.getText();
		
		// Length limit of 12: a 13-character entry shows the error and returns, leaving the typed
		// text in the field but the stored label unchanged, while a 12-character entry is stored.
		if(name.length() > 12) {
		  MessageDialog.openErrorDialog(parent.getShell(),
               Messages.getString("PropertiesControlsManager.error"), //$NON-NLS-N$
               Messages.getString("Parameters.max.lenght") + 12);
			return;
		}
		
		// Empty input is not stored; the field is reset to the current stored label instead.
		if(!"".equals(name)) { //$NON-NLS-N$
			
		      CPResourceManager.getInstance(panel).set(panel, SHELL_START_BUTTON_NAME, name);
		} else {
			
		      String currentName = CPResourceManager.getInstance(panel).get(panel, SHELL_START_BUTTON_NAME);
			
		      nameText.setText(currentName == null ? "" : currentName);
		}
	}

	public void keyReleased(KeyEvent e) {
	}

    public void iObjectStateChanged(IObjectEvent evt) {
        IObject elem = evt.getElement();
        
        // Only events about the owning panel matter, and only while the field is alive; both
        // repaint and rename re-read the stored label.
        if ((elem == this.panel) && (nameText != null && !nameText.isDisposed())) {
            
            if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST) {
                updateData();
            }
            else if (evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE) {
                updateData();
            }
            
        }
    }
    
    @Override
    public void dispose() {
       
        // The null check on elementsComposite makes a second dispose do nothing.
        if (elementsComposite != null) {
            
            if (nameText != null && !nameText.isDisposed()) {
                
                if (nameText.isFocusControl()) {
                    nameText.setFocus();
                }
            }
            
            this.panel.removeIObjectChangeListener(this);
            elementsComposite.dispose();
            elementsComposite = null;
        }
    }
}
