/*
 * Builds the parameter panel for a Hue application: a bold name label and text field on the left,
 * and Search and Advanced Settings buttons on the right. A name edit is committed when the field
 * loses focus or Enter is pressed, and an empty name is rejected. Object events from the
 * application keep the field in step, and the panel is disposed when the application is removed.
 * The Search button creates one Controller on first use, shared by all instances, registers its
 * listener with the Hue SDK, and starts a bridge search feeding a PhilipsDialog unless a search is
 * already running.
 */
package com.zennotec.ipp.impl.philips;

import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.ParamUtils;
import com.zennotec.ipp.parameters.applications.ApplicationsSettingsDialog;
import com.zennotec.ipp.parameters.common.ControlUtils;
import com.zennotec.ipp.philips.hue.Controller;
import com.philips.lighting.hue.sdk.PHHueSDK;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Acts as its own listener for button selection, name-field focus and keys, and object-change
 * events, so each handler below branches on the event source.
 */
public class PhilipsComposite extends DefaultExpandComposite
		implements SelectionListener, FocusListener, KeyListener, IObjectListener {

	private Composite elementsComposite;
	private Button extraParamsButton;
	private Button searchButton;
	private IApplication applicationData;
	private CTextField nameText;
	private IGenericContainer appParent;
	/**
	 * Static, so one Controller and its SDK listener registration serve every panel; it is created
	 * on the first Search click and never reset here.
	 */
	private static Controller controller = null;
	
	public PhilipsComposite(final Composite parent, final IApplication app) {
		super(parent);
		// Runs after super(parent) and writes to nameText and extraParamsButton, so init must
		// already have built those controls by this point.
		initData(app);
	}

	@Override
	protected void init() {
		super.init();
		expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
		createComponents(expandComposite);
	}
	
	private void initData(final IApplication app) {
		// Unwraps a wrapper so name edits and listener registration go to the underlying
		// application, while appParent is still read from the object passed in.
		if (app instanceof IWrapper) {
			applicationData = (IApplication) ((IWrapper) app).getRealObject();
		} else {
			applicationData = app;
		}
		appParent = app.getParent();
		// initialize name control
		nameText.setText(applicationData.getName());
		// Listening on both the application and its parent lets iObjectStateChanged react to
		// renames and removal; dispose unregisters both.
		applicationData.addIObjectChangeListener(this);
		if (appParent != null) {
			appParent.addIObjectChangeListener(this);
		}
		// Any non-null value of this property hides the advanced-settings button; the value itself
		// is not inspected.
		if (applicationData.getIppProperty("IPP.CompactFree") != null) { //$NON-NLS-1$
			extraParamsButton.setVisible(false);
		}
	}
	
	private void createComponents(final Composite parent) {
		elementsComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		// The outer grid has no spacing or margins except 6 pixels at the bottom; each side
		// composite sets its own margins.
		layout.marginBottom = 6;
		layout.numColumns = 3;
		elementsComposite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.grabExcessHorizontalSpace = true;
		elementsComposite.setLayoutData(data);
		elementsComposite.setBackground(ColorHolder.parametersBackgroundColor);
		// left composite
		createLeftComposite(elementsComposite);
		// right composite
		createRightComposite(elementsComposite);
	}
	
	private void createLeftComposite(final Composite parent) {
		Composite leftComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginLeft = 10;
		layout.marginHeight = 0;
		layout.numColumns = 3;
		layout.verticalSpacing = 4;
		leftComposite.setLayout(layout);
		leftComposite.setBackground(ColorHolder.parametersBackgroundColor);
		GridData gridData = new GridData(GridData.FILL_VERTICAL | SWT.BEGINNING);
		gridData.heightHint = 3;
		// The left side is fixed at 285 pixels wide: the label takes 65 of them and the text spans
		// the remaining two grid columns.
		gridData.widthHint = 285;
		leftComposite.setLayoutData(gridData);
		// create name label
		Label nameLabel = new Label(leftComposite, SWT.RIGHT);
		GridData nameLayoutData = new GridData();
		nameLabel.setText(Messages.getString("DimmingControlFrameComposite.Name")); //$NON-NLS-1$
		ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
		nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
		nameLayoutData.widthHint = 65;
		nameLabel.setLayoutData(nameLayoutData);
		// create name text
		nameText = ControlUtils.createText(leftComposite, this);
		GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
		nameData.horizontalSpan = 2;
		nameText.setLayoutData(nameData);
	}
	
	@Override
	public void focusGained(final FocusEvent e) {
		// nothing
	}

	@Override
	public void focusLost(final FocusEvent e) {
		Object src = e.getSource();
		// applicationData stays null until initData has run, so a focus loss before then does
		// nothing.
		if (src instanceof Text && applicationData != null) {
			modifyTextField((Text) src);
		}
	}

	@Override
	public void keyPressed(final KeyEvent e) {
		Object src = e.getSource();
		// Only Enter (carriage return) commits; every other key just edits the text.
		if (src instanceof Text && e.character == '\r') {
			modifyTextField((Text) src);
		}
	}
	
	private void modifyTextField(final Text textField) {
		String name = textField.getText();
		// An empty name is never stored: the field is reset to the current name, so clearing it
		// and leaving restores the old value.
		if (!"".equals(name)) { //$NON-NLS-1$
			applicationData.setName(name);
		} else {
			textField.setText(applicationData.getName());
		}
	}
	
	@Override
	public void keyReleased(final KeyEvent e) {
		// nothing
	}

	private void createRightComposite(final Composite parent) {
		Composite rightComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 2;
		layout.marginWidth = 0;
		layout.marginLeft = 15;
		layout.marginRight = 12;
		layout.marginHeight = 0;
		layout.numColumns = 2;
		rightComposite.setLayout(layout);
		rightComposite.setBackground(ColorHolder.parametersBackgroundColor);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.heightHint = 3;
		rightComposite.setLayoutData(gridData);
		// The separator fills the first of the two columns and the button composite fills the
		// second.
		ControlUtils.createSeparator(rightComposite, SWT.VERTICAL, 3);
		
		Composite aa = new Composite(rightComposite, SWT.NONE);
		layout = new GridLayout();
		layout.verticalSpacing = 2;
		layout.marginWidth = 0;
		layout.marginLeft = 15;
		layout.marginRight = 0;
		layout.marginHeight = 0;
		layout.numColumns = 2;
		aa.setLayout(layout);
		// Filling the cell and aligning to the end pushes both buttons to the bottom right of the
		// panel.
		GridData buttonData = new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END);
		aa.setLayoutData(buttonData);
		aa.setBackground(ColorHolder.parametersBackgroundColor);
		
		searchButton = new Button(aa, SWT.PUSH);
		searchButton.setText(com.zennotec.ipp.philips.Messages.getString("button.search")); //$NON-NLS-1$
		searchButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		buttonData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END);
		searchButton.setLayoutData(buttonData);
		searchButton.setBackground(ColorHolder.parametersBackgroundColor);
		searchButton.addSelectionListener(this);

		extraParamsButton = new Button(aa, SWT.PUSH);
		extraParamsButton.setText(Messages.getString("ControlFrameParamComposite.AdvancedSettings")); //$NON-NLS-1$
		extraParamsButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		buttonData = new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END);
		extraParamsButton.setLayoutData(buttonData);
		extraParamsButton.setBackground(ColorHolder.parametersBackgroundColor);
		extraParamsButton.addSelectionListener(this);
	}
	
	@Override
	public void widgetDefaultSelected(final SelectionEvent e) {
		// nothing
	}

	@Override
	public void widgetSelected(final SelectionEvent event) {
		Object src = event.getSource();
		if (src.equals(extraParamsButton)) {
			openAppSettingsDialog();
		} else if (src.equals(searchButton)) {
			// The first Search click, from any panel, creates the SDK instance and the shared
			// Controller; later clicks reuse them, so the SDK listener is registered only once.
			if (controller == null) {
                PHHueSDK phHueSDK = PHHueSDK.create();

                controller = new Controller(phHueSDK);

                // Register the PHSDKListener to receive callbacks from the bridge.
                phHueSDK.getNotificationManager().registerSDKListener(controller.getListener());
            }
			// Only one search may run at a time; clicking during a search shows an information
			// message instead.
			if (!controller.isCurrentlySearching()) {
				// The dialog is handed to the controller instead of being opened here; the cast
				// requires the edited application to be a Philips object.
				PhilipsDialog dialog = new PhilipsDialog(parent.getShell(), com.zennotec.ipp.philips.Messages.getString("button.search"), (Philips)applicationData, ""); //$NON-NLS-1$
	            controller.setDialog(dialog);
          		controller.findBridges();
			} else {
				 MessageDialog.openInformationDialog(parent.getShell(), 
						 com.zennotec.ipp.philips.Messages.getString("info.dialog.title.already.running"), //$NON-NLS-1$
						 com.zennotec.ipp.philips.Messages.getString("info.dialog.msg.already.running")); //$NON-NLS-1$
			}
		}
	}
		
	
	protected void openAppSettingsDialog() {
		// first, check the panel, to show applications in that panel
		IPanel panelData = null;
		// Looks at the parent first, then at the grandparent, which is cast to a panel; a null
		// parent leaves panelData null.
		IGenericContainer container = applicationData.getParent();
		if (container instanceof IPanel) {
			panelData = (IPanel) container;
		} else {
			if (container != null) {
				panelData = (IPanel) container.getParent();
			}
		}
		if (panelData == null) {
			// No panel found: show only this application
			List<IApplication> apps = new ArrayList<IApplication>();
			apps.add(applicationData);
			// panelData is null on this branch, so the dialog receives no panel and a list holding
			// only this application.
			ApplicationsSettingsDialog dialog = new ApplicationsSettingsDialog(parent.getShell(), panelData, apps);
			dialog.setSelection(applicationData);
			dialog.open();
		} else {
			// Only applications with generic editors are offered; if none qualify, a warning is
			// shown and no dialog opens.
			List<IApplication> apps = ParamUtils.getAppsWithGenericEditors(panelData.getApplications());
			if (apps == null || apps.size() == 0) {
				MessageDialog.openInformationDialog(
						parent.getShell(), 
						Messages.getString("PanelParamComposite.Warning"), //$NON-NLS-1$
						Messages.getString("PanelParamComposite.NoApplications")); //$NON-NLS-1$
			} else {
				// Make sure the application is in the list
				if (!apps.contains(applicationData)) {
					// Adds this application when the filter left it out, so the list given to the
					// dialog includes the application it selects.
					apps.add(applicationData);
				}
				ApplicationsSettingsDialog dialog = new ApplicationsSettingsDialog(parent.getShell(), panelData, apps);
				dialog.setSelection(applicationData);
				dialog.open();
			}
		}
	}

	@Override
	public void iObjectStateChanged(final IObjectEvent evt) {
		IObject elem = evt.getElement();
		// Compares by identity; when the stored application is a wrapper, the event's element must
		// be its wrapped object.
		boolean isSameObject = (applicationData instanceof IWrapper) ? elem == ((IWrapper) applicationData).getRealObject() : elem == applicationData;
		if (isSameObject && nameText != null && !nameText.isDisposed()) {
			// A repaint request refreshes the name the same way a name-change event does; events
			// arriving after the field is disposed are ignored.
			if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST || evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE) {
				if (!nameText.getText().equals(elem.getName())) {
					nameText.setText(elem.getName());
				}
			} else if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE) {
				// Removal of the application tears this panel down.
				dispose();
			}
		}
	}
	
	@Override
	public void dispose() {
		// elementsComposite is set to null at the end, so a second call, for example a later
		// dispose after a remove event, does nothing.
		if (elementsComposite != null) {
			// Moving focus off the name field fires its focusLost, which commits a pending edit
			// while applicationData and the listeners are still in place.
			if (!extraParamsButton.isDisposed() && nameText.isFocusControl()) {
				extraParamsButton.setFocus();
			}
			applicationData.removeIObjectChangeListener(this);
			if (appParent != null) {
				appParent.removeIObjectChangeListener(this);
			}
			elementsComposite.dispose();
			elementsComposite = null;
		}
	}

}
