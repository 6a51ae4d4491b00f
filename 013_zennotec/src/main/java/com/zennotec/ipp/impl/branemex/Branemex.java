package com.zennotec.ipp.impl.branemex;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.gui.print.PrintTableData;
import com.zennotec.ipp.impl.branemex.operations.BranemexOp1;
import com.zennotec.ipp.impl.core.dialogs.IppPrintDetailsDialog;
import com.zennotec.ipp.branemex.Messages;
import com.zennotec.ipp.objects.applications.AlwaysPresentApplication;
import com.zennotec.ipp.objects.containers.BasicContainer;
import com.zennotec.ipp.objects.operations.OperationWrapper;
import com.zennotec.ipp.objects.screens.ControlScreenWrapper;
import com.zennotec.ipp.parameters.common.ControlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

/**
 * Always-present application for the Branemex gateway. Its metadata is loaded once, in the static
 * initializer, when the class is first used.
 */
public class Branemex extends AlwaysPresentApplication {

	// primary metadata element name of this application
	private static final String GENERIC_ID = "Branemex";

	public static final String PKG_PATH = "/com/zennotec/ipp/impl/branemex";

	// folder used when saving into a ZipPackage
	static final String APP_SAVE_PATH = "always_present/services";
	
	public static final String CONFIG_NAME = "CP-BRANEMEX-GW";

	public static final String ENABLER_PD_ID = "CP-ADDAPPS.BRANEMEX_ACTIVE";

	// hard-coded (auto-generated) PD we use internally
	private static final PropertyDescriptor IP_ADDR_PD;
	private static final PropertyDescriptor PORT_PD;
	private static final PropertyDescriptor ROOT_PATH_PD;
	
	private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();

	
	static {

		// load the metadata resource
		MetaDataManager.load(GENERIC_ID,
                             Branemex.class.getResourceAsStream(PKG_PATH + '/' + GENERIC_ID + "_properties.xml"),
                             Branemex.class.getResourceAsStream(PKG_PATH + '/' + GENERIC_ID + '_'
                                                             + MetaDataManager.getLocalizationLanguage() + ".properties"));

		// mark the PDs of the generic group available for mutation (so they can be auto-converted into GUI widgets)
		PropertyDescriptorGroup gr = (PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID);
		// These lookups depend on the load above having run first, because the groups and PDs come
		// from that metadata.
		fillGuiMutators(gr, guiMutators);
		
		// put the activation PD into the group read by the
		// Additional Applications list
		PropertyDescriptorGroup ext = (PropertyDescriptorGroup) MetaDataManager
		.get("AdditionalApplications.dialog.externalapps");
		// Runs once per class load, so the enabler PD is added to the external apps group only
		// once.
		ext.addProperty(ENABLER_PD_ID);

		// primary configuration PDs
		IP_ADDR_PD = (PropertyDescriptor) MetaDataManager.get(CONFIG_NAME + "." + "IP_ADDR");
		PORT_PD = (PropertyDescriptor) MetaDataManager.get(CONFIG_NAME + "." + "PORT");
		ROOT_PATH_PD = (PropertyDescriptor) MetaDataManager.get(CONFIG_NAME + "." + "ROOT");
	}

	public Branemex() throws IPPObjectOperationException {
		// No parent, and dontInitNextAvail is false.
		this(null, false);
	}

	public Branemex(IGenericContainer parent, boolean dontInitNextAvail)
			throws IPPObjectOperationException {
		super(parent, dontInitNextAvail);

		// make this operation invisible to the user via Library Editor
		// the operation that gets internally created when adding this app
		// is not needed in a library per se, so it gets hidden
		setIppProperty("IPP.HideInLibrary", Boolean.TRUE);
		setIppProperty("AlwaysPresentConfirmation", Messages
				.getString("disable.confirm.msg"));
		// Renames an existing BranemexOp1 after the appliance type chosen on it.
		IObject mieleop = ObjectsRegistry.getObject("com.zennotec.ipp.impl.branemex.operations.BranemexOp1");
		if (mieleop != null) {
			PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get("CP-BRANEMEX.APPLIANCE_TYPE");
			if (pd != null) {
				Object val = ControlUtils.getValue(pd, mieleop);
				if (val != null) {
					byte valb = ((Byte) val).byteValue();
					// The stored type is a 1-based Byte index into the allowed values, e.g. value
					// 2 selects element 1.
					Object collv = pd.getAllowedValues().get(valb - 1);
					// History is paused around the rename so it is not recorded as an undo step.
					DoManager.getInstance().stopAddToHistoryState();
					mieleop.setName((String) collv);
					DoManager.getInstance().startAddToHistoryState();
				}
			}
		}
	}

	/**
	 * Should return package/path/to a xml file with configuration PDs.
	 * @return a path to a directory
	 */
	protected String getAppSavePath() {
		return APP_SAVE_PATH;
	}

	/**
	 * Should return the configuration name.
	 * @return a simple string without dots
	 */
	protected String getCfgName() {
		return CONFIG_NAME;
	}


	/**
	 * Should return the name of a generic metadata.
	 * @return a simple string
	 */
	protected String getGenericID() {
		return GENERIC_ID;
	}

	/**
	 * Should return enabler PD fully qualified ID: part1.part2
	 * @return a string with two non-empty part separated by a dot
	 */
	public String getPDName() {
		return ENABLER_PD_ID;
	}	
	
	/**
	 * Title PD is used to set the generic name for this app, i.e. the one which
	 * is visible in the list of additional applications.
	 */
	protected PropertyDescriptor getNamePD() {
		return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
	}

	/**
	 * Returns a key for a group name of this application.
	 * @return a string with format part1.part2 for a metadata resource lookup.
	 */
	public String getGroup() {
		return GENERIC_ID + ".localizedGroup";
	}

	public String getLocalizedGroup() {
		// The null check covers overrides of getGroup. Here it always returns a key.
		return getGroup() == null ? null : Messages.getString(getGroup());
	}

	public boolean hasCustomEditor() {
		return false;
	}

	public boolean isCompact() {
		return false;
	}


	@Override
	public void save(IPanel panel, ZipOutputStream out) throws IOException {
		Vector<IObject> verete = ObjectUtil.getPanelsWithApp(this, panel);
		StringBuffer buf = new StringBuffer();
		if (verete != null) {
			for (IObject iObject : verete) {
				buf.append(iObject.getName());
				buf.append(',');
			}
		}

		super.save(panel, out);
	}

	/**
	 * Only the gateway IP address is checked. A null or whitespace-only value yields an error
	 * Status, otherwise OK_STATUS.
	 */
	public Status isValid() {
		// the gateway IP address is mandatory
		String mandatory = (String) (getProperty(CONFIG_NAME + "." + "IP_ADDR"));
		String vrLatd = "";
		if (mandatory == null || "".equals(mandatory.trim())) {
			vrLatd += Messages
					.getString("consistency.check.error.ipaddr");
		}

		// An empty message means every check passed.
		if (!"".equals(vrLatd)) {
			return new Status("com.zennotec.ipp.branemex", vrLatd, "", this);

		}
		return Status.OK_STATUS;
	}

	
	/**
	 * The stored resources are deleted directly, outside the undo batch. Only the clearing of PD
	 * presets goes through DoManager.
	 */
	public void resetConfiguration() {
		// clear any 3rd party storage
		CPResourceManager.delete(this);
		
		//clear PD presets
		Runnable r = new Runnable() {
			public void run() {
				Branemex.this.configuration.clearAll();
			}
		};
		DoManager.getInstance().startBackwardBatch();
		DoManager.getInstance().execute(new ConfigurationUpdateOperation(this, r, true));
		DoManager.getInstance().stopBackwardBatch();
	}
	
	
	/**
	 * Repaint is requested only when the enabler PD exists. History is paused so the event is not
	 * recorded.
	 */
	protected void appEnabled() {
		PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(ENABLER_PD_ID);
		if (pd != null) {
			DoManager.getInstance().stopAddToHistoryState();
			IObjectEvent ev = new IObjectEvent(this, IObjectEvent.Type.CF_REPAINT_REQUEST, null, null);
			fireIObjectEvent(ev);
			DoManager.getInstance().startAddToHistoryState();
		}
	}

	/**
	 * Acts only when the parent is a panel.
	 */
	public void appDisabled() {
		// ops and panel cleanup as they don't get updated automatically
		IGenericContainer par = getParent();
		if (par != null && par instanceof IPanel) {
			DeleteOperation delOP = new DeleteOperation("test", (IPanel) par);
			DoManager.getInstance().startBackwardBatch();
			DoManager.getInstance().execute(delOP);
			DoManager.getInstance().stopBackwardBatch();
		}
	}
	
	//returns null if PD value is not set
	public String getGwUrl(){
		String ip = (String)IP_ADDR_PD.getCurrentValue(this);
		if (ip==null) return null;
		Number port = (Number)PORT_PD.getCurrentValue(this);
		String rootPath = (String)ROOT_PATH_PD.getCurrentValue(this);
		StringBuilder res = new StringBuilder();
		res.append("http://").append(ip).append(':').append(port);
		if (rootPath!=null && rootPath.length()!=0){
			res.append('/').append(rootPath);
		}
		return res.toString();
	}
	
	public String getPluginId() {
		return "com.zennotec.ipp.branemex";
	}
	
	/**
	 * It allows to filter some values of properties due to criterium
	 * seperately for the given property
	 */
	@Override
	public Object getIppProperty(String propertyId) {
		// The confirmation message is returned only when a BranemexOp1 sits on some screen of the
		// root panel. Otherwise null is returned, so no confirmation is shown.
		if (propertyId != null		&& propertyId.equals("AlwaysPresentConfirmation")) {
			IPanel _root = getRoot(this);
			boolean allowConfirmation = checkPanel(_root);
			if (allowConfirmation) {
				return super.getIppProperty(propertyId);
			} else
				return null;
		}

		return super.getIppProperty(propertyId);
	}

	/**
	 * Searches the panel's children, one level into BasicContainers, and then the welcome screen.
	 */
	private boolean checkPanel(IPanel panel) {
		Vector<IObject> ch = panel.getChildren();
		for (int i = 0; i < ch.size(); i++) {
			IObject _ch = ch.get(i);
			if (_ch instanceof BasicContainer) {
				Vector<IObject> __ch = _ch.getChildren();
				for (int ii = 0; ii < __ch.size(); ii++) {
					IObject ___ch = __ch.get(ii);
					if (checkScreen(___ch))
						return true;
				}
			} else {
				if (checkScreen(_ch))
					return true;
			}
		}
		IScreen _screen = panel.getWelcomeScreen();
		// A null welcome screen fails both instanceof tests in checkScreen and gives false.
		if (checkScreen(_screen))
			return true;
		return false;
	}

	/**
	 * Accepts an IScreen, or a ControlScreenWrapper unwrapped to its screen. Anything else gives
	 * false.
	 */
	private boolean checkScreen(IObject _object) {

		IScreen _screen = null;
		if (_object instanceof IScreen) {
			_screen = (IScreen) _object;
		}
		if (_object instanceof ControlScreenWrapper) {
			_screen = ((ControlScreenWrapper) _object).getRealObject();
		}
		if (_screen == null) {
			return false;
		}
		// used childern here, bcs the getOperations only takes only wrapped
		// opereations and contains only a VectorsetOfOperationWrapper..
		Vector<IObject> allOp = _screen.getChildren();
		for (int _i = 0; _i < allOp.size(); _i++) {
			IOperation op = null;
			if (allOp.get(_i) instanceof IOperation)
				op = (IOperation) allOp.get(_i);
			// Wrapped operations are unwrapped so BranemexOp1 can be matched.
			if (allOp.get(_i) instanceof OperationWrapper)
				op = ((OperationWrapper) allOp.get(_i))
						.getRealObject();

			if (op == null)
				continue;

			if (op instanceof BranemexOp1) {
				// given the confirmation here
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Arrays.asList returns a fixed-size view, so callers cannot add to or remove from this list.
	 */
	private static final String[] ADD_CFGS = { "branemex" };

	public List<String> getAdditionalConfigurations() {
		return Arrays.asList(ADD_CFGS);
	}
	
	public List<IPrintData> getPrintInfo(boolean printChildrenInfo, int infoToPrint) {
		//build app info as a table
		if((infoToPrint & IppPrintDetailsDialog.APPLICATIONS) < 1) {
    		return null;
    	}
			List<IPrintData> printableTables = null;
			printableTables = new ArrayList<IPrintData>();
			String appName = getSubType() + " : " + ObjectUtil.getPath(this, '/');
			PrintTableData result = new PrintTableData(appName,
			                                           new String[] { com.zennotec.ipp.core.Messages.getString("printAll.property"),
			                                                         com.zennotec.ipp.core.Messages.getString("printAll.value") });
			// Property column 70, value column 30.
			result.setColWidths(new byte[] { 70, 30 });
			PropertyDescriptorGroup propDscrs = getPropertyDescriptors();

			ObjectUtil.getGroupsData(this, propDscrs
					.getDialogSubGroups(), result,
					(byte) 2);
			printableTables.add(result);
			return printableTables;
		}
	
}
