/*
 * Defines the CP-NOTIF application, which is always present and sits on the grid as a one-by-one
 * element. Its x and y are stored here and reset to -1 when it leaves its parent. Before saving
 * and during validation, updateRowCount counts the mail, message, phone and similar applications
 * on the panel and stores a row count at two cells per row. isValid then checks, on the welcome
 * screen's STANDARD node, that the column below the element's cell fits that many rows and holds
 * no CF node in that span. resetConfiguration clears the configuration through the undo manager.
 */
package com.zennotec.ipp.impl.objects.applications;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IGridElement;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.objects.applications.AlwaysPresentApplication;

import java.io.IOException;
import java.util.List;
import java.util.zip.ZipOutputStream;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.events.ControlListener;

public class NotificationCenter extends AlwaysPresentApplication implements IGridElement {

	private static final String GENERIC_ID = "NotificationCenter";

	static {
		MetaDataManager.load(GENERIC_ID, NotificationCenter.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/" + GENERIC_ID + "_properties.xml"),
				NotificationCenter.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/" + GENERIC_ID + "_" + MetaDataManager.getLocalizationLanguage() + ".properties"));
	}

	public NotificationCenter() throws IPPObjectOperationException {
		this(null, false);
	}

	public NotificationCenter(IGenericContainer parent, boolean libraryTemplate) throws IPPObjectOperationException {
		super(parent, libraryTemplate);

		setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_compact_1col.png");
		setIppProperty("IPP.HideInLibrary", Boolean.TRUE);
		setIppProperty("IPP.CompactFree", Boolean.TRUE);
	}

	@Override
	protected String getAppSavePath() {
		return "always_present/applications";
	}

	@Override
	protected String getCfgName() {
		return "CP-NOTIF";
	}

	@Override
	protected String getGenericID() {
		return GENERIC_ID;
	}

	@Override
	protected PropertyDescriptor getNamePD() {
		return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
	}

	public String getGroup() {
		return "app.group.system";
	}

	public boolean hasCustomEditor() {
		return false;
	}

	public boolean isCompact() {
		return true;
	}

	@Override
	public Status isValid() {
		return isValid(ObjectUtil.getParentPanel(this));
	}

	public void resetConfiguration() {
		Runnable op = new Runnable() {
			public void run() {
				configuration.clearAll();
			}
		};
		DoManager.getInstance().startBackwardBatch();
		DoManager.getInstance().execute(new ConfigurationUpdateOperation(this, op, true));
		DoManager.getInstance().stopBackwardBatch();
	}

	public void addControlListener(ControlListener l) {

	}

	public boolean canBeResized() {
		return false;
	}

	public int getHeight() {
		return 1;
	}

	/**
	 * Returns null rather than an empty list, so callers must handle null.
	 */
	public List<PropertyDescriptor> getSizeMutators() {
		return null;
	}

	public int getWidth() {
		return 1;
	}

	/**
	 * -1 marks a position not yet assigned; setParent restores it when the element is detached.
	 */
	private int x = -1; // uninitialized

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	private int y = -1; // uninitialized

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void removeControlListener(ControlListener l) {

	}

	// when parent is set to null, we erase the saved coordinates
	public void setParent(IGenericContainer parent) {
		super.setParent(parent);
		// Checks the field after super.setParent has run, so the reset reflects whatever parent
		// the base class stored.
		if (this.parent == null) {
			x = y = -1;
		}

	}

	@Override
	public void save(IPanel panel, ZipOutputStream out) throws IOException {
		// Refreshes $ROW_COUNT from the panel's current applications so that the saved value
		// matches them.
		updateRowCount(panel);
		super.save(panel, out);
	}

	/**
	 * Starts at one cell and adds one for each application whose node is CP-MAIL, CP-MSGCNTR,
	 * CP-PHONE, CP-DES, CP-GFXMSG or CP-VOICEMSG, and each duplicate counts again. It then rounds
	 * the cells up into rows of two: mail and phone give 3 cells and (3 + 1) / 2 = 2 rows, while
	 * none gives (1 + 1) / 2 = 1 row.
	 */
	public void updateRowCount(IPanel panel) {
		int additionalCells = 1; // one cell is always counted
		List<IApplication> apps = panel.getApplications();
		String appConfigName;
		for (IApplication app : apps) {
			appConfigName = app.getNode().getName();
			if (appConfigName.equals("CP-MAIL")) {
				additionalCells++;
			} else if (appConfigName.equals("CP-MSGCNTR")) {
				additionalCells++;
			} else if (appConfigName.equals("CP-PHONE")) {
				additionalCells++;
			} else if (appConfigName.equals("CP-DES")) {
				additionalCells++;
			} else if (appConfigName.equals("CP-GFXMSG")) {
				additionalCells++;
			} else if (appConfigName.equals("CP-VOICEMSG")) {
				additionalCells++;
			}
		}
		setProperty("$ROW_COUNT", Integer.valueOf((additionalCells + 1) / 2));

	}

	// VALIDATION API
	public Status isValid(IPanel panel) {
		// Recomputes the count first so the check below reads the current value; writing the
		// property is a side effect of validation.
		updateRowCount(panel);

		String errorMessage = "";
		Object rowsProperty = getProperty("CP-NOTIF.$ROW_COUNT");
		if (rowsProperty != null) {
			Integer iRows = ((Integer) rowsProperty);
			// A single row needs no extra space, so only counts above 1 are checked.
			if (iRows.intValue() > 1) {
				if (!isSpaceEnough(panel, iRows)) {
					errorMessage += Messages.getString("consistency.check.error.nospace.notif") + System.getProperty("line.separator");
				}
			}
		}

		if (!"".equals(errorMessage)) {
			return new Status(IStatus.ERROR, "dummy", errorMessage, this);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Finds this application's cell by matching $APP_TYPE to its node name among the STANDARD
	 * children. It fails if the span from y to y + rows - 1 goes past maxRows, or if that span
	 * contains the y of any CF node in the same column. With y 4, 2 rows and maxRows 5, the last
	 * row is 5, which is allowed, but a CF node at the same x with y 5 fails. A missing STANDARD
	 * node or an unmatched cell counts as enough space.
	 */
	private boolean isSpaceEnough(IPanel panel, int rows) {
		boolean res = true;
		ConfigNode nextChild;

		int x = -1, y = -1;

		int maxRows = panel.getPanelType().getMaxRowCount();

		IScreen welcome = panel.getWelcomeScreen();
		ConfigNode welcomeConfig = welcome.getNode();
		ConfigNode standardConfig = welcomeConfig.getChild("STANDARD");
		if (standardConfig == null) {
			return true;
		}
		for (int i = 0; i < standardConfig.getChildrenCount(); i++) {
			nextChild = standardConfig.getChildAt(i);
			if ((nextChild.getProperty("$APP_TYPE") != null) && (nextChild.getProperty("$APP_TYPE").equals(getNode().getName()))) {
				x = (((Integer) nextChild.getProperty("$CELL_X")).intValue());
				y = (((Integer) nextChild.getProperty("$CELL_Y")).intValue());
				break;
			}
		}

		if (x == -1) {
			return true;
		}

		if ((y + rows - 1) > maxRows) {
			return false;
		}

		for (int i = 0; i < standardConfig.getChildrenCount(); i++) {
			nextChild = standardConfig.getChildAt(i);
			// Only children whose names start with CF are tested, and each must carry $CELL_X and
			// $CELL_Y as Integers for the casts to succeed.
			if (nextChild.getName().startsWith("CF")) {
				int cfX = (((Integer) nextChild.getProperty("$CELL_X")).intValue());
				int cfY = (((Integer) nextChild.getProperty("$CELL_Y")).intValue());
				if (x == cfX) {
					if ((y <= cfY) && (cfY <= (y + rows - 1))) {
						return false;
					}
				}

			}
		}

		return res;
	}

	@Override
	protected String getPDName() {
		return null;
	}

	public boolean isEnabled(IPanel panel) { // should be opened always
		return true;
	}

	@Override
	public boolean isCrossReferenceSupported() {
		return false;
	}
}
