/*
 * Shows an editable name field and an advanced-settings button for one application object, and
 * keeps the field in step with that model. The constructor unwraps a wrapper to reach the real
 * application, fills the field from it, and registers as a change listener on the application and
 * on its parent; dispose removes both registrations. A typed name is written to the model on Enter
 * or when the field loses focus. Name-change and repaint events from the model rewrite the field,
 * and a remove event disposes the controls. The button either builds the application's own editor
 * or opens the shared applications settings dialog.
 */
package com.zennotec.ipp.parameters.controlframes;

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

public class ApplicationParametersComposite extends DefaultExpandComposite implements SelectionListener, FocusListener,
		KeyListener, IObjectListener {

	/**
	 * Root of all child controls, and also the live flag: dispose acts only while this is non-null
	 * and then sets it to null, so a second dispose call does nothing.
	 */
	private Composite elementsComposite;

	private Button extraParamsButton;

	/**
	 * Holds the real object when the passed application is an IWrapper, otherwise the passed
	 * object itself; names are read from and written to this object.
	 */
	private IApplication applicationData; // Defines model data

	/**
	 * Read once in initData, so a later change to whether the application has a custom editor does
	 * not change what the button does.
	 */
	private boolean isAppWithEditor;

	private CTextField nameText;

	/**
	 * Parent of the object as passed in (the wrapper, if any), kept so dispose can remove the
	 * listener added to it.
	 */
	private IGenericContainer appParent;

	/**
	 * The widgets must exist before initData runs, because it writes into nameText and may hide
	 * extraParamsButton; both are built by init(), and initData would fail with a
	 * NullPointerException if init() had not run by then.
	 */
	public ApplicationParametersComposite(Composite parent, IApplication operation) {
		super(parent);

		initData(operation);
	}

	@Override
	protected void init() {

		// Runs the base setup first; the lines below then colour expandComposite and build every
		// control inside it.
		super.init();

		expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
		createComponents(expandComposite);
	}

	private void initData(IApplication operation) {

		if (operation instanceof IWrapper) {
			applicationData = (IApplication) ((IWrapper) operation).getRealObject();
		} else {
			applicationData = operation;
		}

		// The parent is taken from the object as passed, not from the unwrapped one.
		appParent = operation.getParent();

		isAppWithEditor = applicationData.hasCustomEditor();

		nameText.setText(applicationData.getName());

		// From here until dispose, this composite receives the application's change events through
		// iObjectStateChanged.
		applicationData.addIObjectChangeListener(this);

		if (appParent != null) {
			appParent.addIObjectChangeListener(this);
		}

		// Any non-null value of this property hides the advanced-settings button; the button still
		// exists and keeps its listener.
		if (applicationData.getIppProperty("IPP.CompactFree") != null) {
			extraParamsButton.setVisible(false);
		}
	}

	private void createComponents(Composite parent) {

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

		// The left part is created first so it takes the first grid cell, and the right part
		// follows it.
		createLeftComposite(elementsComposite);

		createRightComposite(elementsComposite);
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
		leftComposite.setBackground(ColorHolder.parametersBackgroundColor);
		GridData gridData = new GridData(GridData.BEGINNING | GridData.FILL_VERTICAL);
		gridData.heightHint = 3;
		// Fixed width for the label and name field; the right part grabs the remaining horizontal
		// space.
		gridData.widthHint = 285;
		leftComposite.setLayoutData(gridData);

		Label nameLabel = new Label(leftComposite, SWT.RIGHT);
		GridData nameLayoutData = new GridData();
		nameLabel.setText(Messages.getString("DimmingControlFrameComposite.Name")); //$NON-NLS-1$
		ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
		nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
		nameLayoutData.widthHint = 65;
		nameLabel.setLayoutData(nameLayoutData);

		nameText = ControlUtils.createText(leftComposite, this);
		GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
		// Spans the two remaining columns of three, so the label and the field fill one row.
		nameData.horizontalSpan = 2;
		nameText.setLayoutData(nameData);
	}

	public void focusGained(FocusEvent e) {
		// Do nothing
	}

	/**
	 * Leaving the name field commits its text; the null check skips the commit while no
	 * application is set.
	 */
	public void focusLost(FocusEvent e) {
		Object src = e.getSource();

		if ((src instanceof Text) && (applicationData != null)) {
			modifyTextField((Text) src);
		}
	}

	public void keyPressed(KeyEvent e) {

		Object src = e.getSource();
		// SWT reports the Enter key as '\r', so Enter commits the name just as losing focus does.
		if ((src instanceof Text) && (e.character == '\r')) {
			modifyTextField((Text) src);
		}
	}

	/**
	 * Example: with a model name of "Pump", clearing the field and committing writes nothing and
	 * puts "Pump" back, while typing "Pump 2" calls setName("Pump 2"). Only an exactly empty
	 * string is rejected; a name of only spaces is stored.
	 */
	private void modifyTextField(Text textField) {

		String name = textField.getText();

		if (!"".equals(name)) {
			applicationData.setName(name);
		} else {
			textField.setText(applicationData.getName());
		}
	}

	public void keyReleased(KeyEvent e) {
		// No implementation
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
		rightComposite.setBackground(ColorHolder.parametersBackgroundColor);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.heightHint = 3;
		rightComposite.setLayoutData(gridData);

		// The separator and the button fill the two columns of this composite.
		ControlUtils.createSeparator(rightComposite, SWT.VERTICAL, 3);

		extraParamsButton = new Button(rightComposite, SWT.PUSH);
		extraParamsButton.setText(Messages.getString("ControlFrameParamComposite.AdvancedSettings")); //$NON-NLS-1$
		extraParamsButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData buttonData = new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_END
				| GridData.VERTICAL_ALIGN_END);
		extraParamsButton.setLayoutData(buttonData);
		extraParamsButton.setBackground(ColorHolder.parametersBackgroundColor);
		extraParamsButton.addSelectionListener(this);
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		// No implementation
	}

	public void widgetSelected(SelectionEvent event) {

		Object src = event.getSource();

		if (src.equals(extraParamsButton)) {

			// With a custom editor, the application builds its own component in the inherited
			// parent composite; otherwise the shared settings dialog opens.
			if (isAppWithEditor) {
				applicationData.createComponent(parent);
			} else {
				openAppSettingsDialog();
			}
		}
	}

	protected void openAppSettingsDialog() {

		IPanel panelData = null;
		// The panel is looked up from the model each time rather than cached.
		IGenericContainer container = applicationData.getParent();
		if (container instanceof IPanel) {
			panelData = (IPanel) container;
		} else if (container != null) {
			// A container that is not a panel is treated as sitting directly inside one, and its
			// parent is cast to IPanel; a null parent leads to the single-application branch.
			panelData = (IPanel) container.getParent();
		}

		if (panelData == null) { // it is a case when user builds single
									// application

			List<IApplication> apps = new ArrayList<IApplication>();
			apps.add(applicationData);

			// With no panel, the dialog gets a null panel and a list holding only this
			// application.
			ApplicationsSettingsDialog dialog = new ApplicationsSettingsDialog(parent.getShell(), panelData, apps);
			dialog.setSelection(applicationData);
			dialog.open();
		} else {

			// get all available applications
			List<IApplication> apps = ParamUtils.getAppsWithGenericEditors(panelData.getApplications());

			// If the helper yields no applications, the user sees only a notice, and this
			// application is not offered either.
			if ((apps == null) || (apps.size() == 0)) {
				MessageDialog.openInformationDialog(parent.getShell(),
						Messages.getString("PanelParamComposite.Warning"), Messages
								.getString("PanelParamComposite.NoApplications"));
			} else {

				// Example: if the helper returns [A, B] and this application is C, the dialog gets
				// [A, B, C] with C selected; if it returned [A, C], the list keeps two entries, as
				// contains compares with equals.
				if (!apps.contains(applicationData)) {
					apps.add(applicationData);
				}

				ApplicationsSettingsDialog dialog = new ApplicationsSettingsDialog(parent.getShell(), panelData, apps);
				dialog.setSelection(applicationData);
				dialog.open();
			}
		}
	}

	public void iObjectStateChanged(IObjectEvent evt) {

		// check if events are related to the application model element
		IObject elem = evt.getElement();

		// Compared by reference against the unwrapped object, so only events whose element is this
		// application pass; events naming the parent or any other object are ignored.
		boolean isSameObject = (applicationData instanceof IWrapper) ? (elem == ((IWrapper) applicationData)
				.getRealObject()) : (elem == applicationData);

		// Skipped once the field is disposed, so a late event cannot touch a disposed widget.
		if (isSameObject && (nameText != null) && (!nameText.isDisposed())) {

			IObjectEvent.Type type = evt.getType();
			if (type == IObjectEvent.Type.CF_REPAINT_REQUEST || type == IObjectEvent.Type.IOBJECT_NAME_CHANGE) {
				// update name on name change or repaint request

				if (!nameText.getText().equals(elem.getName())) {
					nameText.setText(elem.getName());
				}
			} else if (type == IObjectEvent.Type.IOBJECT_REMOVE) {
				// A remove event tears the controls down and unregisters this listener through
				// dispose.
				dispose();
			}
		}
	}

	@Override
	public void dispose() {

		if (elementsComposite != null) {

			// Moving focus off the name field first fires its focusLost, which commits any typed
			// name while the model listener is still registered.
			if ((!extraParamsButton.isDisposed()) && nameText.isFocusControl()) {
				extraParamsButton.setFocus();
			}

			applicationData.removeIObjectChangeListener(this);

			if (appParent != null) {
				appParent.removeIObjectChangeListener(this);
			}

			// Disposing the root also disposes the label, field, separator and button beneath it.
			elementsComposite.dispose();
			elementsComposite = null;
		}
	}
}
