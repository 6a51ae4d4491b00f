package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.properties.db.DBAccessFactory;
import com.zennotec.ipp.core.properties.db.IDBAccess;
import com.zennotec.ipp.impl.core.Activator;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.query.Query;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.core.runtime.IStatus;

/**
 * This class converts from IPP version 2.7 to IPP version 2.8. The minor version upto which this converter does the
 * conversion is 8. The following operations will be effected on the payloadfile by this converter:
 * <ul>
 * <li>For each panel, the system prefs timezone entry will be set to {@code (GMT) Greenwich Mean Time}.</li>
 * <li>The properties database will be defragmented.</li>
 * </ul>
 *
 */
public class Converter2_7To2_8 extends AbstractConverter2 {

	/** The minor version to which this converter converts the project to. */
	private final static int MINOR_VERSION = 8;

	/** The system preferences directory. */
	private final static String CP_SYSPREFS_DIR = "configuration/always_present/applications/CP-SYS-PREFS";

	/** The name of the system preferences file. */
	private final static String CP_SYSPREFS_FILE = CP_SYSPREFS_DIR + "/config.xml";

	@Override
	protected int getMinorVersion() {
		return MINOR_VERSION;
	}

	@Override
	protected void parseProjectData(File[] files) throws IOException {
		// Defragmentation starts only after the base parsing has returned.
		super.parseProjectData(files);

		// defragment the properties database
		IDBAccess dao = DBAccessFactory.getDao(new File(TMP_DIR, "properties.db").getAbsolutePath());
		if (dao == null) {
			return;
		}

		// A defragmentation failure is logged rather than thrown, and the dao is still closed in
		// the finally block.
		try {
			dao.defragment();
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, "Error in defragmenting DB", e);
		} finally {
			dao.close();
		}
	}

	@Override
	protected void processPanel(File panel) throws IOException {
		File sysPrefsDir = new File(panel, CP_SYSPREFS_DIR);
		if (!sysPrefsDir.isDirectory()) {
			return;
		}

		File sysPrefs = new File(panel, CP_SYSPREFS_FILE);
		if (!sysPrefs.isFile() || sysPrefs.length() == 0) {
			return;
		}

		ConfigNode sysPrefsNode = ConverterUtil.loadConfigNode(sysPrefs);

		// get the panels's system prefs UID
		int sysPrefsUID = (Integer) sysPrefsNode.getProperty("IPP_UID");

		// now, we'll go through the db and change the properties of the object having
		// sysPrefsUID as its objectUid
		IDBAccess dao = DBAccessFactory.getDao(new File(TMP_DIR, "properties.db").getAbsolutePath());
		updateDBProps(sysPrefsUID, dao);
	}

	/**
	 * Updates the {@code UTF8Properties} objects whose objectUid is {@code sysPrefsUID} and {@code cfgName} is
	 * {@code CP-SYS-PREFS}; then change the value of the property {@code TIMEZONE.GMT} to
	 * {@code (GMT) Greenwich Mean Time}.
	 * 
	 * @param sysPrefsUID
	 *            The {@code objectUid} of the objects which needs to be updated.
	 * @param dao
	 *            The data access object.
	 */
	private void updateDBProps(int sysPrefsUID, IDBAccess dao) {
		ObjectContainer db = dao.getDB();
		Query q = db.query();

		q.constrain(UTF8Properties.class);
		q.descend("objectUid").constrain(sysPrefsUID);
		q.descend("cfgName").constrain("CP-SYS-PREFS");


		ObjectSet<UTF8Properties> res = q.execute();

		// All matches are collected before any object is stored.
		List<UTF8Properties> toUpdate = new ArrayList<UTF8Properties>();

		while (res.hasNext()) {
			UTF8Properties next = res.next();
			toUpdate.add(next);
		}

		for (UTF8Properties nextProps : toUpdate) {
			String gmtTimezone = "(GMT) Greenwich Mean Time";
			// Any existing TIMEZONE.GMT value is overwritten unconditionally.
			nextProps.put("TIMEZONE.GMT", gmtTimezone);
			db.store(nextProps);
			// Each object is committed on its own, so objects already stored stay committed if a
			// later store fails.
			db.commit();
		}

		// The container taken from the dao is closed when this call ends.
		db.close();
	}

}
