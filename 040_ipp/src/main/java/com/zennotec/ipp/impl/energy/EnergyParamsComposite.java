/*
 * Builds the SWT panel that edits an energy application's name, meter-controller IP address and
 * port, with a button that opens the advanced application settings dialog. The constructor creates
 * the widgets, loads them from the application's properties, then registers for metadata and
 * object events; a dispose listener undoes those registrations. User edits are committed on focus
 * loss or Enter through modifyTextField into property descriptors, and incoming change events flow
 * back through updateData. connectMUCController asks an OSGi Device service for the controller's
 * meter list and writes the meter count and IDs into the application's numbered METER nodes.
 */
package com.zennotec.ipp.impl.energy;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.NumberedPropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.energy.Messages;
import com.zennotec.ipp.energy.mucc.Device;
import com.zennotec.ipp.parameters.ParamUtils;
import com.zennotec.ipp.parameters.applications.ApplicationsSettingsDialog;
import com.zennotec.ipp.parameters.common.ControlUtils;
import com.zennotec.ipp.parameters.common.IPInputComposite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class EnergyParamsComposite extends DefaultExpandComposite implements
		EventListener, SelectionListener, FocusListener, KeyListener,
		MetaDataListener, IObjectListener {

	/**
	 * Descriptors are resolved once, at class load, by their metadata keys; widgets carry them via
	 * setData so handlers can find the property behind each field.
	 */
	static final PropertyDescriptor NAME_PD = (PropertyDescriptor) MetaDataManager
			.get("CP-ENERGY.TITLE");

	static final PropertyDescriptor MUC_IP_PD = (PropertyDescriptor) MetaDataManager
			.get("CP-ENERGY.MUC_IP");

	static final PropertyDescriptor MUC_PORT_PD = (PropertyDescriptor) MetaDataManager
			.get("CP-ENERGY.MUC_PORT");

	/**
	 * Numbered descriptor for the meter list; resetMeters and updateMeters write its value, and
	 * metadata events on it refresh the stored meter count.
	 */
	static final NumberedPropertyDescriptor METER = (NumberedPropertyDescriptor) MetaDataManager
			.get("CP-ENERGY.METER");

	private Composite elementsComposite;

	private Text nameText;

	private IPInputComposite ipField;

	private Text portText;

	private Button metersButton;

	private IApplication energyApp;

	private Button extraParamsButton;

	/**
	 * Captured in initData; kept so its listener registration can be undone on dispose and so
	 * removal of the parent disposes this panel too.
	 */
	private IGenericContainer appParent;

	/**
	 * initContent must run before initData because initData writes into nameText, ipField and
	 * portText; listener registration comes last so events never arrive before the widgets exist.
	 */
	public EnergyParamsComposite(Composite parent, IApplication app)
	{
		super(parent);
		this.energyApp = app;
		initContent();
		initData();
		MetaDataManager.addMetaDataListener(this);
		expandComposite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				MetaDataManager.removeMetaDataListener(EnergyParamsComposite.this);
				energyApp.removeIObjectChangeListener(EnergyParamsComposite.this);
				// Matches initData, which registers on the parent only when it is not null.
				if (appParent != null) {
					appParent.removeIObjectChangeListener(EnergyParamsComposite.this);
				}
			}
		});
	}

	@Override
	protected void init() {
		// Both computeSize overrides print a stack trace when a layout asks an already disposed
		// composite for its size, then still delegate to the normal computation.
		this.expandComposite = new Composite(parent, SWT.NONE) {
			@Override
			public Point computeSize(int hint, int hint2) {
				if (isDisposed())
					Thread.dumpStack();
				return super.computeSize(hint, hint2);
			}

			@Override
			public Point computeSize(int hint, int hint2, boolean changed) {
				if (isDisposed())
					Thread.dumpStack();
				return super.computeSize(hint, hint2, changed);
			}
		};

		// One column with no margins or spacing, so elementsComposite fills the expandable area
		// edge to edge.
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		expandComposite.setLayout(layout);

		GridData data = new GridData(GridData.FILL_BOTH);
		data.grabExcessHorizontalSpace = true;
		expandComposite.setLayoutData(data);
	}

	/**
	 * Three-column grid; the left (name) and right (connection) composites take the first two
	 * cells.
	 */
	private void initContent() {
		elementsComposite = new Composite(expandComposite, SWT.NONE);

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
		this.expandComposite
				.setBackground(ColorHolder.parametersBackgroundColor);

		createLeftComposite(elementsComposite);
		createRightComposite(elementsComposite);
	}

	private void initData() {
		Object value = ControlUtils.getValue(NAME_PD, this.energyApp);
		this.appParent = this.energyApp.getParent();
		// A stored name equal to the descriptor's default localization value is treated as unset,
		// so the text box stays empty instead of showing the default.
		if (value != null && !value.equals(NAME_PD.getDefaultLocalizationValue())) {
			nameText.setText(value.toString());
		}
		PropertyDescriptor ipPD = (PropertyDescriptor) MetaDataManager
				.get("CP-ENERGY.MUC_IP");
		// Binds the IP widget to the property and application first; setIPInputValue then loads
		// the current value into it.
		ipField.setProperty(ipPD, this.energyApp);
		ipField.setIPInputValue();

		PropertyDescriptor portPD = (PropertyDescriptor) MetaDataManager
				.get("CP-ENERGY.MUC_PORT");
		
		value = ControlUtils.getValue(portPD, energyApp);
		// With no port stored yet, the text box's current content is written as the initial value
		// while undo history recording is paused, so opening the panel does not create an undo
		// step; start must follow stop or history stays off.
		if (value==null){
			DoManager.getInstance().stopAddToHistoryState();
			portPD.setValue(energyApp, portText.getText());
			DoManager.getInstance().startAddToHistoryState();
		}
				
		// A missing port displays as an empty box rather than the text "null".
		portText.setText(value==null?"":value.toString());

		energyApp.addIObjectChangeListener(this);
		if (this.appParent != null){
			appParent.addIObjectChangeListener(this);
		}

	}

	private void createLeftComposite(Composite parent) {
		Composite leftComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginLeft = 10;
		layout.marginHeight = 0;
		// Three columns: a fixed 65-pixel label, then the name text spanning the remaining two.
		layout.numColumns = 3;
		layout.verticalSpacing = 4;
		leftComposite.setLayout(layout);
		leftComposite.setBackground(ColorHolder.parametersBackgroundColor);

		GridData gridData = new GridData(GridData.FILL_VERTICAL | SWT.BEGINNING);
		gridData.heightHint = 3;
		gridData.widthHint = 285;
		leftComposite.setLayoutData(gridData);

		// Application name
		Label nameLabel = new Label(leftComposite, SWT.RIGHT);
		GridData nameLayoutData = new GridData();
		nameLabel.setText(Messages.getString("Application.Name"));
		ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
		nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
		nameLayoutData.widthHint = 65;
		nameLabel.setLayoutData(nameLayoutData);
		nameText = ControlUtils.createText(leftComposite, this);
		GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
		nameData.horizontalSpan = 2;
		nameText.setLayoutData(nameData);
		// Lets modifyTextField recover the name descriptor from the widget itself.
		nameText.setData(NAME_PD);
	}

	/**
	 * Lays out a vertical separator, a four-column grid holding the IP and port fields, and the
	 * advanced settings button aligned to the bottom right.
	 */
	private void createRightComposite(Composite parent) {
		Composite rightComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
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

		ControlUtils.createSeparator(rightComposite, SWT.VERTICAL, 3);

		Composite rightParamComp = new Composite(rightComposite, SWT.NONE);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginLeft = 10;
		layout.marginHeight = 0;
		layout.numColumns = 4;
		layout.verticalSpacing = 4;
		rightParamComp.setLayout(layout);

		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		rightParamComp.setLayoutData(gd);

		rightParamComp.setBackground(ColorHolder.parametersBackgroundColor);

		// IP
		Label ipLabel = new Label(rightParamComp, SWT.NONE);
		GridData ipData = new GridData();
		ipData.widthHint = 65;
		ipLabel.setText(Messages.getString("Energy.MUC.IP"));
		ipLabel.setLayoutData(ipData);
		ControlUtils.setFontStyle(ipLabel, SWT.BOLD);

		ipLabel.setBackground(ColorHolder.parametersBackgroundColor);
		ipField = new IPInputComposite(rightParamComp, Messages
				.getString("Energy.MUC.IP"));
		
		
		//  Port
		Label portLabel = new Label(rightParamComp, SWT.NONE);
		GridData portData = new GridData();
		portData.widthHint = 65;
		portLabel.setText(Messages.getString("Energy.MUC.PORT"));
		portLabel.setLayoutData(portData);
		ControlUtils.setFontStyle(portLabel, SWT.BOLD);
		portLabel.setBackground(ColorHolder.parametersBackgroundColor);
		portText = ControlUtils.createText(rightParamComp, this);
		GridData portTextData = new GridData();
		portTextData.horizontalSpan = 2;
		portTextData.widthHint = 85;
		portText.setLayoutData(portTextData);
		// Same role as NAME_PD on nameText; setOldPortValue and updateData re-attach it before
		// rewriting the text.
		portText.setData(MUC_PORT_PD);
		
		// Advanced Settings button
		this.extraParamsButton = new Button(rightComposite, SWT.PUSH);
		this.extraParamsButton.setText(com.zennotec.ipp.parameters.Messages
				.getString("ControlFrameParamComposite.AdvancedSettings"));
		this.extraParamsButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData buttonData = new GridData(GridData.FILL_BOTH
				| GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END);
		this.extraParamsButton.setLayoutData(buttonData);
		this.extraParamsButton
				.setBackground(ColorHolder.parametersBackgroundColor);
		// Clicks reach widgetSelected, which checks the source before acting.
		this.extraParamsButton.addSelectionListener(this);

	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent e) {
		Object src = e.getSource();
		// Only the advanced settings button is handled; selections from any other source are
		// ignored.
		if (src.equals(this.extraParamsButton)) {
			performExtraParamsAction();
		}

	}

	/**
	 * Looks up the Device service; if it is missing, only an error dialog appears. If meters are
	 * already configured the user must confirm overwriting, and CANCEL leaves everything
	 * untouched.
	 */
	private void connectMUCController() {
		BundleContext bc = Activator.getDefault().getBundleContext();
		ServiceReference ref = bc.getServiceReference(Device.class.getName());
		if (ref == null) {
			MessageDialog.openErrorDialog(elementsComposite.getShell(),
					Messages.getString("Energy.MUCC.error.title"), //$NON-NLS-1$
					Messages.getString("Energy.MUCC.error.msg")); //$NON-NLS-1$
		} else {
			if (this.hasMetersConfiguration()) {
				int res = MessageDialog.openConfirmationDialog(elementsComposite.getShell(),
						Messages.getString("Energy.MUCC.overwrite.title"), //$NON-NLS-1$
						Messages.getString("Energy.MUCC.overwrite.msg"));//$NON-NLS-1$
				// CANCEL returns before anything is reset, leaving the existing meter
				// configuration as it was.
				if (res == MessageDialog.CANCEL) {
					return;
				}
			}
			// Meters are reset before the controller is queried, so an IOException from listMeters
			// leaves the default meter configuration rather than the previous one.
			resetMeters();
			Device device = (Device) bc.getService(ref);
			// IP and port are read from the application's current property values, not from the
			// text widgets, so uncommitted edits are not used.
			Integer port = (Integer) (EnergyParamsComposite.MUC_PORT_PD
					.getCurrentValue(this.energyApp));
			try {
				String[] meters = device.listMeters(
						(String) (EnergyParamsComposite.MUC_IP_PD
								.getCurrentValue(this.energyApp)), port);
				updateMeters(meters);
			} catch (IOException ex) {
				MessageDialog
						.openErrorDialog(
								elementsComposite.getShell(),
								Messages.getString("Energy.MUCC.error.title"), Messages.getString("Energy.MUCC.error.msg")); //$NON-NLS-1$
				Activator.log(IStatus.ERROR,
						"IOException occurred while trying to list meters.", ex);
			}
		}
	}

	/**
	 * Reads the raw METER property from the config node; any non-null value other than Integer 0
	 * counts as an existing configuration.
	 */
	private boolean hasMetersConfiguration() {
		boolean result = false;
		ConfigNode config = this.energyApp.getNode();
		Object metersNum = config.getProperty("METER");
		if (metersNum != null && !(metersNum.equals(Integer.valueOf(0)))) {
			result = true;
		}
		return result;
	}

	private void resetMeters() {
		METER.setValue(this.energyApp, METER.getDefaultValue(this.energyApp));
	}

	/**
	 * Picks how many meters to store: more than 15 shows an error and keeps 15, 1 to 15 keeps all,
	 * none or null stores 0. For example, 20 returned IDs give maxNum 15, and only the first 15
	 * are written.
	 */
	private void updateMeters(String[] meters) {
		byte maxNum = 0;
		if (meters != null && meters.length != 0) {
			// limit max number of meters to 15.
			if (meters.length > 15) {
				MessageDialog.openErrorDialog(elementsComposite.getShell(),
						Messages.getString("Energy.MUCC.moremeters.title"), //$NON-NLS-1$
						Messages.getString("Energy.MUCC.moremeters.msg")); //$NON-NLS-1$
				maxNum = 15;
				Activator.log(IStatus.ERROR,
						"The number of meters should be less or equal to 15.",
						null);
			} else {
				MessageDialog.openInformationDialog(elementsComposite
						.getShell(), Messages
						.getString("Energy.MUCC.meters.title"), //$NON-NLS-1$
						Messages.getString("Energy.MUCC.meters.msg")); //$NON-NLS-1$
				// The byte cast is safe here because this branch only runs for 1 to 15 meters.
				maxNum = (byte) (meters.length);
			}
		} else {
			// no meters returned
			MessageDialog.openErrorDialog(elementsComposite.getShell(),
					Messages.getString("Energy.MUCC.nometers.title"), //$NON-NLS-1$
					Messages.getString("Energy.MUCC.nometers.msg")); //$NON-NLS-1$
			maxNum = 0;
			Activator.log(IStatus.ERROR, "No meters available.", null);
		}
		// max number of meters available (but not more than 15).
		METER.setValue(this.energyApp, maxNum);
		// The same count is also kept in a separate application property alongside the numbered
		// METER descriptor.
		this.energyApp.setProperty("CP-ENERGY.METERS_COUNT", maxNum);
		// Child nodes are numbered from 1 while the array starts at 0, so METER1 gets meters[0];
		// with maxNum 0 the loop body never runs, so a null array is never read.
		for (int i = 1; i <= maxNum; i++) {
			this.energyApp.getNode().getChild("METER" + i).setProperty(
					"METER_ID", meters[i - 1]);
		}
	}

	public void focusGained(FocusEvent e) {
	}

	/**
	 * Losing focus commits the text, but only while an application is bound.
	 */
	public void focusLost(FocusEvent e) {
		Object src = e.getSource();
		if (src instanceof Text && this.energyApp != null) {
			modifyTextField((Text) src);
		}
	}

	/**
	 * The name box clears the property to null when emptied. The port box must parse as an integer
	 * no greater than the descriptor's maximum; otherwise the stored port is restored via
	 * setOldPortValue, for example pasted text such as "12a" raising NumberFormatException.
	 */
	private void modifyTextField(Text textField) {
		String txt = textField.getText();
		PropertyDescriptor pd = (PropertyDescriptor) textField.getData();

		if (textField.equals(nameText)) {
			if (!"".equals(txt)) {
				pd.setValue(energyApp, txt);
			} else {
				// Clearing the text again normalizes the box after the property was set to null.
				pd.setValue(energyApp, null);
				textField.setText("");
			}
		} else if (textField.equals(portText)) {
			try {
				Integer iValue = new Integer(txt);
				if (iValue.intValue() <= ((Integer)pd.getMaxValue(energyApp)).intValue()){				
					pd.setValue(energyApp, iValue);
				} else {
					setOldPortValue(pd);
				}
			} catch (NumberFormatException ex) {
				setOldPortValue(pd);
				Activator
						.log(IStatus.ERROR,
								"Port cannot be cast to integer: " + txt, ex); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Tells the user the entry was rejected and that the previous value stays, then rewrites the
	 * port box from the stored property value.
	 */
	private void setOldPortValue(PropertyDescriptor pd) {
		MessageDialog.openInformationDialog(portText.getShell(),
		com.zennotec.ipp.parameters.Messages.getString("ControlUtils.IncorrectValue"),
		pd.getDescriptionKey(energyApp) +": " +
		com.zennotec.ipp.parameters.Messages.getString("RangeNumberListener.PreviousWillBeUsed"));
		portText.setData(MUC_PORT_PD);
		portText.setText(((Integer) MUC_PORT_PD.getCurrentValue(energyApp)).toString());
	}
	/**
	 * Enter commits any text field immediately. In the port box every key that is neither a digit
	 * nor a control character is vetoed through doit, so backspace and Enter still work.
	 */
	public void keyPressed(KeyEvent e) {
		Object src = e.getSource();
		if (src instanceof Text && e.character == SWT.CR) {
			modifyTextField((Text) src);
		}
		if (src.equals(portText)) {
			if (!Character.isDigit(e.character)
					&& Character.getType(e.character) != Character.CONTROL) {
				e.doit = false;
			}
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void performExtraParamsAction() {
		openAppSettingsDialog();
	}

	/**
	 * Finds the owning panel: the parent itself when it is a panel, otherwise the parent's parent,
	 * cast to a panel. Without a panel the dialog opens for this application alone.
	 */
	protected void openAppSettingsDialog() {
		IPanel panelData = null;
		IGenericContainer container = this.energyApp.getParent();
		if (container instanceof IPanel)
			panelData = (IPanel) container;
		else if (container != null){
			panelData = (IPanel) container.getParent();
		}
		if (panelData == null) {
			List<IApplication> apps = new ArrayList<IApplication>();
			apps.add(this.energyApp);
			ApplicationsSettingsDialog dialog = new ApplicationsSettingsDialog(
					parent.getShell(), panelData, apps);
			dialog.setSelection(this.energyApp);
			dialog.open();

			return;
		}

		// Only applications that have generic editors are offered; if none qualify, a warning
		// appears instead of the dialog.
		List<IApplication> apps = ParamUtils.getAppsWithGenericEditors(panelData
				.getApplications());
		if (apps != null && apps.size() != 0) {
			// Adds this application when it lacks a generic editor, so setSelection can still
			// select it.
			if (!apps.contains(this.energyApp)) {
				apps.add(this.energyApp);
			}
			ApplicationsSettingsDialog dialog = new ApplicationsSettingsDialog(
					parent.getShell(), panelData, apps);
			dialog.setSelection(this.energyApp);
			dialog.open();
		} else {
			MessageDialog
					.openInformationDialog(
							parent.getShell(),
							com.zennotec.ipp.parameters.Messages
									.getString("PanelParamComposite.Warning"),
							com.zennotec.ipp.parameters.Messages
									.getString("PanelParamComposite.NoApplications"));
		}
	}

	/**
	 * Ignores events for other objects; a wrapped application is compared by its real object
	 * because the event reports the underlying instance.
	 */
	public void iObjectStateChanged(MetaDataEvent evt) {
		IObject elem = evt.getUpdated();
		boolean isSameObject = (this.energyApp instanceof IWrapper) ? elem == ((IWrapper) this.energyApp)
				.getRealObject() : elem == this.energyApp;

		if (!isSameObject) {
			return;
		}

		updateData();

		// When the meter descriptor changed, the number of numbered meter nodes is recounted and
		// stored so the count follows additions and removals.
		if (evt.getSource().equals(EnergyParamsComposite.METER)) {
			NumberedPropertyDescriptor npd = EnergyParamsComposite.METER;
			int number = npd.getNumberedNodesCount(this.energyApp);
			this.energyApp.setProperty("CP-ENERGY.$METERS_NUMBER", number);
		}

	}

	/**
	 * With a live name box, repaint requests refresh the fields, renames update the name box only
	 * when it differs (avoiding a redundant setText), and removal disposes the panel. With the
	 * name box gone but the IP field present, any event for this application refreshes the fields.
	 * Removal of the parent container also disposes the panel.
	 */
	public void iObjectStateChanged(IObjectEvent evt) {
		IObject elem = evt.getElement();
		boolean isSameObject = (this.energyApp instanceof IWrapper) ? elem == ((IWrapper) this.energyApp)
				.getRealObject() : elem == this.energyApp;
		if (isSameObject && nameText != null && !nameText.isDisposed()) {
			if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST) {
				updateData();
			} else if (evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE) {
				if (!this.nameText.getText()
						.equals(elem.getName())) {
					this.nameText.setText(elem.getName());
				}
			} else if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE) {
				dispose();
			}
		} else if (isSameObject && this.ipField != null) {			
			updateData();
		} else if (elem == this.appParent && evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE) {
			this.dispose();
		}
	}
	
	/**
	 * Re-attaches descriptors and reloads the IP and port from stored properties; the name box is
	 * not reloaded here, since renames arrive as IOBJECT_NAME_CHANGE events.
	 */
	private void updateData(){
		if (this.nameText != null && !this.nameText.isDisposed()){
			nameText.setData(NAME_PD);
		}
		if (this.ipField != null){
			this.ipField.setIPInputValue();
		}
		if (this.portText != null && !portText.isDisposed()) {
			this.portText.setData(MUC_PORT_PD);
			// Casts the current port to Integer, so this expects a port value to be stored when
			// the panel refreshes.
			this.portText.setText(((Integer) MUC_PORT_PD.getCurrentValue(this.energyApp)).toString());
		}		
	}

}
