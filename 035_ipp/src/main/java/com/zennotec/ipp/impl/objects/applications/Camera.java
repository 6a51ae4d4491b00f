package com.zennotec.ipp.impl.objects.applications;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.applications.ApplicationWrapper;
import com.zennotec.ipp.objects.applications.BasicApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;
import org.eclipse.core.runtime.IStatus;

public class Camera extends BasicApplication {

	private static final String GENERIC_ID = "Camera";
	private static final String[] ADD_CFGS = {"camera"};
	

	static {
		// Runs once before any instance exists; the localized file name depends on the current
		// language.
		MetaDataManager
				.load(GENERIC_ID,
						Camera.class
								.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/Camera_properties.xml"),
						Camera.class
								.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/Camera_"
										+ MetaDataManager
												.getLocalizationLanguage()
										+ ".properties"));
	}

	/**
	 * PDs which can change the GUI
	 */
	private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();

	static {
		// Static blocks run in textual order, so the metadata is already loaded when the "Camera"
		// group is looked up here.
		fillGuiMutators(
				(PropertyDescriptorGroup) MetaDataManager.get("Camera"),
				guiMutators);
	}

	public Camera() throws IPPObjectOperationException {
		// A null parent is passed, and the object is not a library template.
		this(null, false);
	}

	public Camera(IGenericContainer parent, boolean libraryTemplate)
			throws IPPObjectOperationException {
		super(parent, libraryTemplate);
		// Sets the library icon shown for this application.
		setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_compact_1col.png");
		// The (byte) cast makes the value boxed as a Byte.
		setProperty("CP-CAM.CAMERA1.TYPE", (byte)1);		
		setProperty("CP-CAM.CAMERA1.ADDRESS", "1.0.0.0");	
	}

	@Override
	protected String getAppSavePath() {
		return "singletons";
	}

	@Override
	protected String getCfgName() {
		return "CP-CAM";
	}

	@Override
	protected String getGenericID() {
		return GENERIC_ID;
	}

	@Override
	protected PropertyDescriptor getNamePD() {
		return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
	}

	@Override
	public String getGroup() {
		return "app.group.safety";
	}

	public boolean hasCustomEditor() {
		return false;
	}

	@Override
	public boolean isCompact() {
		return false;
	}

	public Status isValid() {
		// The count is parsed from toString(), so it works whether the stored value is a Byte or a
		// String. Cameras are numbered from 1, e.g. a count of 2 checks CAMERA1 and CAMERA2.
		int countCam = Integer.parseInt(getProperty("CP-CAM.CAMERA")
				.toString());
		String errorMessage = "";
		for (int i = 0; i < countCam; i++) {
			Object mandatoryProperty = getProperty("CP-CAM.CAMERA" + (i + 1)
					+ ".ADDRESS");
			// A missing or whitespace-only address is reported.
			if (mandatoryProperty == null
					|| ((String) mandatoryProperty).trim().equals("")) {
				errorMessage += Messages.getString("consistency.check.error.invalid.camera.address")
						+ " " + (i + 1) + System.getProperty("line.separator");
			}
			mandatoryProperty = getProperty("CP-CAM.CAMERA" + (i + 1)
					+ ".$USERNAME");
			// Username and password are checked only when present; isCorrectUser accepts only
			// ASCII letters, digits and '_'.
			if (mandatoryProperty != null
					&& !isCorrectUser(mandatoryProperty.toString())) {
				errorMessage += Messages.getString("consistency.check.error.mail.user.id.special.chars")
						+ " " + (i + 1) + System.getProperty("line.separator");
			}
			mandatoryProperty = getProperty("CP-CAM.CAMERA" + (i + 1)
					+ ".$PASSWORD");
			if (mandatoryProperty != null
					&& !isCorrectUser(mandatoryProperty.toString())) {
				errorMessage += Messages.getString("consistency.check.error.mail.pass.special.chars")
						+ " " + (i + 1) + System.getProperty("line.separator");
			}

			// A SHARE_NAME starting with "SHARE" must name a child node of the first FileBrowser
			// found among the root's applications.
			mandatoryProperty = getProperty("CP-CAM.CAMERA" + (i + 1)
					+ ".SHARE_NAME");
			if (mandatoryProperty != null
					&& ((String) mandatoryProperty).startsWith("SHARE")) {
				List<IApplication> apps = getRoot(this).getApplications();
				IApplication fBrowser = null;
				for (IApplication app : apps) {
					// Wrapped apps are unwrapped for the type test, but the original app is kept,
					// and its node is searched.
					IApplication tmp = Util.getRealApp(app);
					if (tmp.getClass() == FileBrowser.class) {
						fBrowser = app;
						break;
					}
				}
				// a share without a file browser is an invalid location too
				if (fBrowser == null || fBrowser.getNode().getChild(
						(String) mandatoryProperty) == null) {
					errorMessage += Messages.getString("consistency.check.error.invalid.storage.location")
							+ " "
							+ (i + 1)
							+ System.getProperty("line.separator");
				}
			}
			// USB and SD locations must be enabled in every CP-FILE application on the parent
			// panel, with a value of "1". Without a parent panel this check is skipped, and each
			// non-enabling CP-FILE app adds its own message.
			if (mandatoryProperty != null
					&& (((String) mandatoryProperty).startsWith("USB") || ((String) mandatoryProperty)
							.startsWith("SD"))) {
				IPanel panel = ObjectUtil.getParentPanel(this);
				List<IApplication> applications = panel != null ? panel.getApplications() : null;
				if (applications != null) {

					for (IApplication app : applications) {
						ConfigNode appNode = app.getNode();
						if ("CP-FILE".equals(appNode.getName())) {
							String value = "";
							if (((String) mandatoryProperty).startsWith("USB")) {
								value = Camera.getValue("CP-FILE.STORAGE_USB_ENABLE", app)
										.toString();
							}
							if (((String) mandatoryProperty).startsWith("SD")) {
								value = Camera.getValue("CP-FILE.STORAGE_SD_ENABLE", app)
										.toString();
							}
							if (!value.equals("1")) {
								errorMessage += Messages.getString("consistency.check.error.invalid.storage.location")
										+ " "
										+ (i + 1)
										+ System
												.getProperty("line.separator");
							}
						}
					}
				}
			}
		}
		// Any collected text turns the result into an ERROR status that carries all messages.
		if (!errorMessage.equals("")) {
			// The error carries every collected message. Each message ends with its 1-based
			// camera number and a line separator.
			return new Status(IStatus.ERROR, "dummy", errorMessage, this);
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Returns the current value for the given key, falling back to the default
	 * value if none is set.
	 * 
	 * @return stored value or default value, or null if the key is not found
	 */
	private static Object getValue(String key, IObject resource) {
		// Returns null when the key has no descriptor; otherwise returns the current value, or the
		// default when the current value is null.
		PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(key);
		if (pd != null) {
			Object value = pd.getCurrentValue(resource);
			if (value == null)
				return pd.getDefaultValue(resource);
			else
				return value;
		}
		return null;
	}

	private boolean isCorrectUser(String toCheck) {

		if (toCheck != null) {

			// A null or empty string passes, because the loop never runs; the first character
			// outside [A-Za-z0-9_] fails the check.
			for (int i = 0; i < toCheck.length(); i++) {
				char next = toCheck.charAt(i);

				if (next >= 'A' && next <= 'Z' || next >= 'a' && next <= 'z'
						|| next == '_' || next >= '0' && next <= '9') {
					continue;
				}
				return false;
			}

		}
		return true;
	}

	public void resetConfiguration() {
		// This runs before, and outside of, the undoable operation.
		CPResourceManager.delete(this);
		Runnable op = new Runnable() {
			public void run() {
				// first clear all PDs in the config
				configuration.clearAll();
				// then set up the first camera
				setProperty("CP-CAM.CAMERA1.TYPE", (byte)1);		
				// After clearing, only camera 1 is seeded again, with the same values the
				// constructor sets.
				setProperty("CP-CAM.CAMERA1.ADDRESS", "1.0.0.0");				
			}
		};
		DoManager.getInstance().startBackwardBatch();
		DoManager.getInstance().execute(
				new ConfigurationUpdateOperation(this, op, true));
		DoManager.getInstance().stopBackwardBatch();

	}

	/**
	 * requests a repaint when a GUI changing PD of this camera is updated
	 */
	@Override
	public void iObjectStateChanged(MetaDataEvent evt) {
		// Only descriptor changes on this very object are handled; all other events are ignored.
		if (evt.getUpdated() == this
				&& evt.getSourceType() == MetaDataEvent.Source.PD) {

			PropertyDescriptor src = (PropertyDescriptor) evt.getSource();
			if (src == null)
				return;

			// Matching uses List.contains, so equals decides membership.
			if (guiMutators.contains(src)) {
				IObjectEvent repaintEvent = new IObjectEvent(this,
						IObjectEvent.Type.CF_REPAINT_REQUEST, null, null);
				fireIObjectEvent(repaintEvent);
				// re-calculate the set of GUI mutators in the Camera group
				fillGuiMutators(
						(PropertyDescriptorGroup) MetaDataManager.get("Camera"),
						guiMutators);
			}
		}
	}

	public List<String> getAdditionalConfigurations() {
		return Arrays.asList(ADD_CFGS);
	}
	
	@Override
	public IObject load(IPanel panel, ZipFile file, int id, Properties ippProps)	throws IllegalArgumentException, IOException {
		
		// The superclass may return a wrapper, and only an unwrapped Camera gets its child nodes
		// patched.
		IApplication app = (IApplication) super.load(panel, file, id, ippProps);

		// a wrapped application is returned as is
		if (app instanceof ApplicationWrapper) {
			return app;
		}
		
		Camera res = (Camera) app;

		if (res != null) {
			int childrenCount;
			ConfigNode node = res.getNode();
			if (node != null) {
				// Scans the direct children and gives each CAMERA* entry without an ADDRESS the
				// constructor's default address.
				childrenCount = node.getChildrenCount();
				for (int i = 0; i < childrenCount; i++) {
					ConfigNode child = node.getChildAt(i);
					String name = child.getName();
					// cameras without an address get the default one
					if (name.startsWith("CAMERA")) {
						if (child.getProperty("ADDRESS") == null) {
							child.setProperty("ADDRESS", "1.0.0.0");
						}
					}
				}
			}
		}
		return res;
	}
	
	public void setParent(IGenericContainer parent) {
		// Only delegates to the superclass.
		super.setParent(parent);
	}
	
	public boolean isPanelCompatible(IPanel panel) {
		PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(cfgName + "."
				+ "CAMERA");
		// The current CAMERA value is cast to Byte. A count of 10 on a P9 panel makes the app
		// incompatible; every other combination is allowed.
		byte count = ((Byte)pd.getCurrentValue(this)).byteValue();
		if (count == (byte)10 && panel.getPanelType() == IPanel.Types.P9) {
			return false;
		}
		else { 
			return true;
		}
	}
	
	public void saveAsTemplate(File file, boolean editTemplate) {
		IPanel panel = ObjectUtil.getParentPanel(this);
		byte size;
		// "psize" becomes 8 on a P9 panel and 10 on any other panel type. Without a parent panel,
		// the stored psize is written back unchanged before saving.
		if (panel != null) {
			if (panel.getPanelType() == IPanel.Types.P9) {
				size = 8;
			}
			else {
				size = 10;
			}
		}
		else {
			size = (Byte) getProperty("psize");
		}
		setProperty("psize", new Byte(size));
		super.saveAsTemplate(file, editTemplate);
	}
}
