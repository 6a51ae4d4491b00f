/*
 * Removes the CP-WEB component from a project being converted to minor version 5. For each panel
 * with a CP-WEB directory holding a non-empty config, the user is told of the removal, the
 * component's IPP_UID is read, its config.xml is deleted, and every properties-db record with that
 * objectUid is deleted. For IPP panels, the CP-WEB.-1.properties file is deleted, and the
 * BROWSER_ACTIVE entry is cut out of the CP-ADDAPPS value in panel properties files. After the
 * base parsing has run, the properties database is defragmented.
 */
package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.properties.db.DBAccessFactory;
import com.zennotec.ipp.core.properties.db.IDBAccess;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.query.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * This converter does following:<br/>
 * Removes CP-WEB component <br/>
 *
 */
public class Converter2_4To2_5 extends AbstractConverter2 {

    private static final int MINOR_VERSION = 5;

    private static final String CP_WEB_DIR = "configuration/singletons/CP-WEB";

    private static final String CP_WEB_FILE = CP_WEB_DIR + "/config.xml"; //$NON-NLS-N$

    private static final String CP_WEB_ADDITIONAL = "BROWSER_ACTIVE"; //$NON-NLS-N$

    @Override
    protected void parseProjectData(File[] files) throws IOException {
        // The base parsing runs first, so defragmentation comes only after its changes to
        // properties.db.
        super.parseProjectData(files);
        /* Finally defrag the properties db */
        IDBAccess dao = DBAccessFactory.getDao(new File(TMP_DIR, "properties.db").getAbsolutePath()); //$NON-NLS-N$
        if (dao == null) {
            return;
        }
        try {
            dao.defragment();
        } catch (Exception e) {
            return; // there is nothing to defrag
        } finally {
            dao.close();
        }
    }

    @Override
    protected void processPanel(File panel) throws IOException {
        File webDir = new File(panel, CP_WEB_DIR);
        if (webDir.isDirectory()) {
            File web = new File(panel, CP_WEB_FILE);
            // A missing or empty config.xml skips the whole removal for this panel, even though
            // the CP-WEB directory exists.
            if (!web.isFile() || (web.length() == 0)) {
                return;
            }

            // show info dialog
            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            // The dialog opens before anything is deleted, and it needs an active workbench
            // window.
            MessageDialog.openInformationDialog(shell,
                    // Warning
                    Messages.getString("info.remove.webbrowser.title"),
                    // message body
                    Messages.getString("info.remove.webbrowser.msg"));

            ConfigNode webNode = ConverterUtil.loadConfigNode(web);
            /* get IPP UID */
            int webUID = (Integer) webNode.getProperty("IPP_UID");
            IDBAccess dao = DBAccessFactory.getDao(new File(TMP_DIR, "properties.db").getAbsolutePath()); //$NON-NLS-N$
            /* delete CP-WEB config file */
            web.delete();
            /* delete CP-WEB application info from properties db */
            updateDBProps(webUID, dao);
        }
    }

    @Override
    protected void processIPPPanel(File ippPanel) {
        /* Remove CP-WEB IPP properties file */
        File webFile = new File(ippPanel, "CP-WEB.-1.properties"); //$NON-NLS-N$
        if (webFile.exists()) {
            webFile.delete();
        }
    }

    @Override
    protected void processIPPPanelProperties(File file) {
        /* this code is needed to remove CP-WEB data entries from config file */
        Properties props = new Properties();
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                props.load(in);
            } finally {
                in.close();
            }

            Object value = props.get("CP-ADDAPPS"); // string
            if (value != null) {
                /* check additional apps values */
                String res = parseAdditionalApps((String) value);
                // The key is written back even when nothing was cut, so the value stays unchanged
                // in that case.
                props.put("CP-ADDAPPS", res);
            }

            FileOutputStream out = new FileOutputStream(file);
            try {
                // The whole file is rewritten with an empty header comment, even when it has no
                // CP-ADDAPPS key.
                props.store(out, "");
            } finally {
                out.close();
            }
        } catch (FileNotFoundException ex1) {
        } catch (IOException ex2) {
        }
    }

    /**
     * Removes 'BROWSER_ACTIVE' entry in given string.
     *
     * @param additional
     * @return String
     */
    private String parseAdditionalApps(final String additional) {
        String result = additional;
        int index = result.indexOf(CP_WEB_ADDITIONAL);
        // Only the first occurrence is cut. The kept text ends 15 characters before the match and
        // resumes 33 characters after the match ends.
        if (index != -1) {
            String s1 = result.substring(0, index - 15);
            String s2 = result.substring(index + CP_WEB_ADDITIONAL.length() + 33);
            result = s1 + s2;
        }
        return result;
    }

    /**
     * Deletes DB properties of the given object UID.
     *
     * @param webUID
     * @param dao
     */
    private void updateDBProps(final int webUID, final IDBAccess dao) {
        @SuppressWarnings({"unused", "unchecked" })
        List<UTF8Properties> appdsProps = new ArrayList();
        ObjectContainer db = dao.getDB();
        Query q = db.query();
        q.constrain(UTF8Properties.class);
        q.descend("objectUid").constrain(webUID);
        // The matches are copied into a list first, so deletion starts only after the query
        // results have been read.
        ObjectSet<UTF8Properties> res = q.execute();
        List<UTF8Properties> toDelete = new ArrayList<UTF8Properties>();
        while (res.hasNext()) {
            UTF8Properties next = res.next();
            toDelete.add(next);
        }
        for (UTF8Properties nextProps : toDelete) {
            // Each record is deleted and committed one at a time.
            db.delete(nextProps);
            db.commit();
        }
    }

    @Override
    protected int getMinorVersion() {
        return MINOR_VERSION;
    }

}
