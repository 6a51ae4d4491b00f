/*
 * Builds the parameter panel of an appliance operation: a row with a read-only UID field and a
 * scan button, placed above the controls the base class adds. Pressing scan finds the gateway
 * application among the panel's always-present applications. It then asks a newly built
 * BranemexManagerImpl for the appliances of the operation's configured type at the gateway URL and
 * shows them in a DeviceSelectionDialog. The chosen UID is written both to the operation's UID
 * property and to the field. Controls are built only once initData has supplied the operation
 * data.
 */
package com.zennotec.ipp.impl.branemex.operations;

import com.zennotec.cp.impl.sys.mielegw.BranemexManagerImpl;
import com.zennotec.cp.sys.mielegw.BranemexAppliance;
import com.zennotec.cp.sys.mielegw.BranemexManager;
import com.zennotec.ipp.branemex.Messages;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.branemex.Branemex;
import com.zennotec.ipp.impl.branemex.HttpConnectionImpl;
import com.zennotec.ipp.parameters.common.ControlUtils;
import com.zennotec.ipp.parameters.common.DefCFParametersComposite;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Parameters of a Branemex appliance operation: the UID of the appliance, chosen from the
 * appliances that the panel's gateway lists, and the advanced settings.
 */
public class BranemexOpParamsComposite extends DefCFParametersComposite {

	/**
	 * Read-only, so the UID changes only through a scan; kept as a field so a scan result can be
	 * shown at once.
	 */
	private Text uidText;
	private Button scanButton;

	public BranemexOpParamsComposite(Composite parent, BranemexOp1 operation, IObject wrapper) {
		// A template wrapper is edited in place of the operation.
		super(parent, wrapper instanceof IOperation ? (IOperation) wrapper : operation);
	}

	/**
	 * The controls need the operation, so they are created once it is known.
	 */
	@Override
	protected void initData(IOperation operation) {
		// Runs before the controls are made, because createComponents returns early while
		// operationData is null.
		super.initData(operation);
		createComponents(expandComposite);
	}

	@Override
	protected void createComponents(Composite parent) {
		// Without operation data there is no UID to show, so nothing is built; initData calls this
		// again once the data is set.
		if (operationData == null)
			return;

		Composite uidComposite = new Composite(parent, SWT.NONE);
		// Three columns hold the label, the UID field and the scan button on one row.
		uidComposite.setLayout(new GridLayout(3, false));
		uidComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		uidComposite.setBackground(ColorHolder.parametersBackgroundColor);

		Label uidLabel = new Label(uidComposite, SWT.RIGHT);
		uidLabel.setText(Messages.getString("BranemexOpParamsComposite.uid"));
		uidLabel.setBackground(ColorHolder.parametersBackgroundColor);

		uidText = new Text(uidComposite, SWT.BORDER | SWT.READ_ONLY);
		GridData uidData = new GridData(GridData.FILL_HORIZONTAL);
		uidData.widthHint = 185;
		uidText.setLayoutData(uidData);
		// A missing UID property shows as an empty field.
		Object uid = operationData.getProperty("UID");
		uidText.setText(uid == null ? "" : uid.toString());

		scanButton = new Button(uidComposite, SWT.PUSH);
		scanButton.setText(Messages.getString("BranemexOpParamsComposite.scan"));
		scanButton.addSelectionListener(this);

		// Called last so the UID row sits above the controls the base class adds to the same
		// parent.
		super.createComponents(parent);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Only the scan button is handled here; every other source goes to the base class.
		if (event.getSource().equals(scanButton))
			scanAppliances();
		else
			super.widgetSelected(event);
	}

	/**
	 * Lists the appliances of the operation's type that the gateway knows, lets the user choose
	 * one and stores its UID.
	 */
	protected void scanAppliances() {
		// No panel, no gateway application or a gateway without a URL all end in the same address
		// error below.
		Branemex gateway = findGateway(ObjectUtil.getParentPanel(operationData));
		String gwUrl = (gateway == null) ? null : gateway.getGwUrl();
		if (gwUrl == null) {
			MessageDialog.openErrorDialog(parent.getShell(), Messages.getString("DeviceSelectionDialog.title"),
					Messages.getString("consistency.check.error.ipaddr"));
			return;
		}
		BranemexAppliance[] appliances;
		try {
			// A new manager and parser are built for each scan. Any exception from building or
			// scanning is treated like a null result, which gives the scan-failed message naming
			// the gateway URL.
			BranemexManagerImpl manager = new BranemexManagerImpl(SAXParserFactory.newInstance().newSAXParser());
			manager.setHttpConnection(new HttpConnectionImpl());
			appliances = manager.scanAvailableAppliances(gwUrl, BranemexManager.getTypeByTypeIndex(getApplianceType()));
		} catch (Exception e) {
			appliances = null;
		}
		if (appliances == null) {
			MessageDialog.openErrorDialog(parent.getShell(), Messages.getString("DeviceSelectionDialog.title"),
					Messages.format("BranemexOpParamsComposite.scan.failed", new Object[] { gwUrl }));
			return;
		}
		DeviceSelectionDialog dialog = new DeviceSelectionDialog(parent.getShell(), appliances);
		dialog.open();
		String uid = dialog.getSelectedUid();
		// Null means no choice came back, and then the property and the field keep their old UID.
		if (uid != null) {
			operationData.setProperty("UID", uid);
			uidText.setText(uid);
		}
	}

	/**
	 * @return the type index of the operation's appliance (1 = washing machine …), 0 when unset.
	 */
	private byte getApplianceType() {
		Object value = ControlUtils.getValue((PropertyDescriptor) MetaDataManager.get(BranemexOp1.CONFIG_NAME + ".APPLIANCE_TYPE"), operationData);
		// An unset type gives 0; a set value is expected to be a Byte.
		return value == null ? 0 : ((Byte) value).byteValue();
	}

	/**
	 * @return the gateway application of the panel, or null when it has none.
	 */
	static Branemex findGateway(IPanel panel) {
		if (panel == null)
			return null;
		for (IApplication app : panel.getAlwaysPresentApplications()) {
			// Wrapped applications are tested by their real object, so a wrapped gateway is still
			// found; the first Branemex in the list is returned.
			Object real = (app instanceof IWrapper) ? ((IWrapper) app).getRealObject() : app;
			if (real instanceof Branemex)
				return (Branemex) real;
		}
		return null;
	}
}
