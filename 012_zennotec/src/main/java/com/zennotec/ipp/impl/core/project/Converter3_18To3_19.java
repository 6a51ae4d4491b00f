/*
 * Upgrades an extracted project to minor version 19 by removing or restructuring its CP-DES
 * configuration. parseProjectData first reads panel id-to-name pairs from the project tree, then
 * hands off to the base conversion and finally lists, in a dialog, every panel whose DES
 * configuration was dropped. For each panel, processPanel either deletes the CP-DES config and
 * everything linked to it, or regroups its flat outdoor-station properties into DES apps with
 * STATION children, renaming the matching localized keys in the properties database and the data
 * points. The per-UID verdicts cached in isDesToBeRemoved and isContToBeRemoved are shared with
 * processPasteBoard and processIPPPanel, which delete the matching objects there.
 */
package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.XMLUtils;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.db.DBAccessFactory;
import com.zennotec.ipp.core.properties.db.IDBAccess;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.util.XMLProjectUtil;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.query.Query;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Converter3_18To3_19 extends AbstractConverter2 {

    /**
     * Returned by getMinorVersion as the version this converter produces.
     */
    private static final int MINOR_VERSION = 19;

    /**
     * Used in four roles: file-name prefix in IPP panel directories, directory name in the
     * extracted pasteboard, config name in the pasteboard "objects" list, and LINK_TYPE value in
     * container configs.
     */
    private static final String DES_NODE = "CP-DES";

    /*
     * Old Non-wrapper properties
     */
    private static final String PROPERTY_ALLEGRO_EXTRA_LONG_RESET_TIMER = "ALLEGRO_EXTRA_LONG_RESET_TIMER";
    /**
     * processGeneralProperties moves each ALLEGRO_ key to the matching WELCOME_ key and each
     * YANGTZE_ key to the matching WELCOME8_ key; the WELCOME and WELCOME8 keys are only ever
     * written.
     */
    private static final String PROPERTY_WELCOME_EXTRA_LONG_RESET_TIMER = "WELCOME_EXTRA_LONG_RESET_TIMER";
    private static final String PROPERTY_YANGTZE_EXTRA_LONG_RESET_TIMER = "YANGTZE_EXTRA_LONG_RESET_TIMER";
    private static final String PROPERTY_WELCOME8_EXTRA_LONG_RESET_TIMER = "WELCOME8_EXTRA_LONG_RESET_TIMER";
    private static final String PROPERTY_ALLEGRO_LONG_RESET_TIMER = "ALLEGRO_LONG_RESET_TIMER";
    private static final String PROPERTY_WELCOME_LONG_RESET_TIMER = "WELCOME_LONG_RESET_TIMER";
    private static final String PROPERTY_YANGTZE_LONG_RESET_TIMER = "YANGTZE_LONG_RESET_TIMER";
    private static final String PROPERTY_WELCOME8_LONG_RESET_TIMER = "WELCOME8_LONG_RESET_TIMER";
    private static final String PROPERTY_ALLEGRO_RINGING_TIMER = "ALLEGRO_RINGING_TIMER";
    private static final String PROPERTY_WELCOME_RINGING_TIMER = "WELCOME_RINGING_TIMER";
    private static final String PROPERTY_YANGTZE_RINGING_TIMER = "YANGTZE_RINGING_TIMER";
    private static final String PROPERTY_WELCOME8_RINGING_TIMER = "WELCOME8_RINGING_TIMER";
    private static final String PROPERTY_YANGTZE_LEVELBUTTON_RESET_TIMER = "YANGTZE_LEVELBUTTON_RESET_TIMER";
    private static final String PROPERTY_WELCOME8_LEVELBUTTON_RESET_TIMER = "WELCOME8_LEVELBUTTON_RESET_TIMER";

    /**
     * These DES-level values are read once and copied into every station created by
     * processStations, then removed from the DES node.
     */
    private static final String PROPERTY_RINGTONEIPP = "RINGTONEIPP";
    private static final String PROPERTY_RINGTONE = "RINGTONE";
    private static final String PROPERTY_IP_GW_ADDR = "IP_GW_ADDR";
    private static final String PROPERTY_IP_GW_USER = "IP_GW_USER";
    private static final String PROPERTY_IP_GW_PASS = "IP_GW_PASS";
    private static final String PROPERTY_OUTDOOR_STATION = "OUTDOOR_STATION";

    /*
     * Wrapper properties
     */
    private static final String PROPERTY_DES_SYSTEMS_COUNT = "DES_SYSTEMS_COUNT";
    /**
     * Combined into keys of the form DES<n>.STATION<m>.NAME for localized names and used as
     * child-node names, such as "DES2" and "STATION1".
     */
    private static final String PROPERTY_DES = "DES";
    private static final String PROPERTY_NAME = "NAME";
    private static final String PROPERTY_TYPE = "TYPE";
    private static final String PROPERTY_ID = "ID";
    private static final String PROPERTY_IP = "IP";
    private static final String PROPERTY_USER = "USER";
    private static final String PROPERTY_PASS = "PASS";
    private static final String PROPERTY_STATION_COUNT = "STATION_COUNT";
    private static final String PROPERTY_STATION = "STATION";

    /**
     * Both are removed from every converted DES node at the end of processDPs.
     */
    private static final String PROPERTY_$DP11_VALUE_FORMAT = "$DP11_VALUE_FORMAT";
    private static final String PROPERTY_$DP12_VALUE_FORMAT = "$DP12_VALUE_FORMAT";

    /**
     * Paths are relative to an extracted panel directory.
     */
    private static final String CP_CONT_CONFIGS_DIR = "configuration/multiples/CP-CONT";
    private static final String SHELL_FILE = "configuration/always_present/applications/CP-SHELL/config.xml";

    public static final String DES_FILE = "configuration/singletons/CP-DES/config.xml";

    /**
     * Keyed by the old RINGTONE value; a ringtone with no entry here becomes null in
     * processStations.
     */
    private static final Hashtable<String, String> mapOldtoNewRingtones = new Hashtable<String, String>();
    static {
        /*
         * Map of old ringtones to new ones for DES settings
         */
        mapOldtoNewRingtones.put("1.wav", "10_des_sound_logo.wav");
        mapOldtoNewRingtones.put("2.wav", "11_des_echo.wav");
        mapOldtoNewRingtones.put("3.wav", "12_des_gong.wav");
        mapOldtoNewRingtones.put("4.wav", "13_des_xylopohone.wav");
        mapOldtoNewRingtones.put("5.wav", "14_des_tinkerbell.wav");
        mapOldtoNewRingtones.put("6.wav", "15_des_gong_digital.wav");
    }

    /**
     * Caches the checkIfToBeRemoved verdict per DES IPP_UID, so a DES config is tested once
     * whether it is reached from a panel or from the pasteboard; cleared at the start of each
     * parseProjectData.
     */
    private Hashtable<Integer, Boolean> isDesToBeRemoved = new Hashtable<Integer, Boolean>();
    /**
     * Keyed by container IPP_UID; removeDESReferences puts FALSE for every container it sees and
     * TRUE only for wrapper containers linked to CP-DES, which processIPPPanel then deletes.
     */
    private Hashtable<Integer, Boolean> isContToBeRemoved = new Hashtable<Integer, Boolean>();

    /**
     * Both are static, so they are shared by all converter instances; the handler writes
     * panelNames, keyed by panel id.
     */
    private static PanelNameHandler handler = new PanelNameHandler();
    private static Hashtable<String, String> panelNames = new Hashtable<String, String>();

    /*
     * List of panel names from which DES systems were cleared as a part of the
     * conversion
     */
    private Vector<String> clearedPanels = new Vector<String>();

    /**
     * Splits the name attribute of each "panel" element at its last underscore. For example,
     * "Lobby_Main_42" stores id "42" with name "Lobby_Main". Each panel name must therefore
     * contain '_', or substring throws.
     */
    private static class PanelNameHandler extends DefaultHandler {

        private static final String ATTR_NAME = "name";

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            // Matches on qName, so a namespace prefix on the element would keep it from matching.
            if (qName.equals("panel")) {
                String name = attributes.getValue(ATTR_NAME);
                int sepIndex = name.lastIndexOf('_');
                String panelName = name.substring(0, sepIndex);
                String panelId = name.substring(sepIndex + 1);
                panelNames.put(panelId, panelName);
            }
        }

        /**
         * Nothing is needed on element end; all data comes from start-tag attributes.
         */
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
        }

    }

    /**
     * Resets the per-run state, fills panelNames from the first project_tree_r2.xml among the
     * files, and runs the base conversion. If any DES system was cleared, it then opens a dialog
     * on the active workbench shell.
     */
    @Override
    protected void parseProjectData(File[] files) throws IOException {
        // The converter instance may be reused, so the verdict caches and the cleared list from an
        // earlier run must not leak into this one.
        clearedPanels.clear();
        isDesToBeRemoved.clear();
        isContToBeRemoved.clear();
        for (File file : files) {
            String name = file.getName();
            // Only the first file with this exact name is parsed; the break stops the search
            // there.
            if (name.equals("project_tree_r2.xml")) {
                try {
                    InputStream cached = XMLProjectUtil
                            .cacheInputStream(new FileInputStream(file));
                    XMLUtils.getParser().parse(cached, handler);
                } catch (SAXException se) {
                    // Only the SAX message is kept; the original exception is not chained.
                    throw new IOException(se.getMessage());
                }
                break;
            }

        }
        // panelNames must already be filled here, because processPanel looks up the names of
        // cleared panels in it.
        super.parseProjectData(files);

        // The dialog is opened only if at least one panel lost its DES system, and it needs an
        // active workbench window.
        if (clearedPanels.size() > 0) {
            Shell shell = PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow().getShell();
            new DESRemovedDialog(shell,
                    Messages.getString("info.remove.des.title"),
                    Messages.getString("info.remove.des.msg"),
                    clearedPanels).open();
        }
    }

    @Override
    protected int getMinorVersion() {
        return MINOR_VERSION;
    }

    /*
     * Remove CP-DES containers associated to removed DES App
     */
    @Override
    protected void processIPPPanel(File ippPanel) {
        // Each file whose name starts with CP-DES is read as a serialized Properties object. The
        // file is deleted when its "wrapper.ipp.id" maps to TRUE in isContToBeRemoved, so only
        // containers already recorded by removeDESReferences are matched. The lookup uses equals
        // against Integer keys, so the stored id must be an Integer to match.
        if (ippPanel.exists() && ippPanel.isDirectory()) {
            Vector<File> toRemove = new Vector<File>();

            File[] files = ippPanel.listFiles();
            for (File file : files) {
                if (file.getName().startsWith(DES_NODE)) {

                    ObjectInputStream ois = null;
                    try {
                        ois = new ObjectInputStream(new BufferedInputStream(
                                new FileInputStream(file)));
                        Properties props = (Properties) ois.readObject();
                        Object wrapperIppId = props.get("wrapper.ipp.id");

                        if (wrapperIppId != null) {
                            Boolean isToRemove = isContToBeRemoved
                                    .get(wrapperIppId);
                            if (Boolean.TRUE.equals(isToRemove)) {
                                toRemove.add(file);
                            }
                        }
                    } catch (Exception e) {
                        Activator.log(Status.ERROR, "Error processing "
                                + file.getName(), e);
                    } finally {
                        if (ois != null) {
                            try {
                                ois.close();
                            } catch (IOException e) {
                            }
                        }
                    }

                }
            }
            // Deletion is deferred until the listing loop is done, so files are never removed
            // during the scan.
            for (File f : toRemove) {
                f.delete();
            }

        }

    }

    /*
     * Remove CP-DES custom objects of removed DES systems from the pasteboard
     * and drop their entries from the pasteboard file.
     */
    @Override
    protected void processPasteBoard(File file) {
        // The pasteboard archive is unpacked into "<name>.uncmp" under TMP_DIR, for example
        // "pb.cmp" into "pb.cmp.uncmp". After the edits it is zipped back over the original file,
        // and the work directory is deleted.
        String dirName = new StringBuilder().append(file.getName())
                .append('.').append("uncmp").toString();

        ZipFile zFile = null;
        File extractDir = null;
        try {
            zFile = new ZipFile(file);
            extractDir = new File(TMP_DIR, dirName);
            ConverterUtil.extract(zFile, extractDir);
        } catch (IOException ioe) {
            Activator.log(Status.ERROR, "Error extracting ZIP: "
                    + file.getName(), ioe);
            // If extraction fails, the pasteboard file is left untouched.
            return;
        } finally {
            if (zFile != null) {
                try {
                    zFile.close();
                } catch (IOException ioe) {
                    // Ignore
                }
            }
        }

        /*
         * Process custom objects
         */
        File desDir = new File(extractDir, DES_NODE);
        if (desDir.exists() && desDir.isDirectory()) {
            File[] files = desDir.listFiles();

            Vector<File> toRemove = new Vector<File>();
            for (File f : files) {
                String name = f.getName();
                // Only the .xml configs are examined; the .properties file of a removed object is
                // queued alongside it by IPP_UID.
                if (name.endsWith(".xml")) { // custom object config
                    ConfigNode node = ConverterUtil.loadConfigNode(f);
                    Integer ippUID = (Integer) node.getProperty("IPP_UID");

                    Boolean isToRemove = isDesToBeRemoved.get(ippUID);
                    // A cached verdict from processPanel or from an earlier pasteboard object
                    // avoids checking the same DES system twice.
                    if (isToRemove == null) {
                        isToRemove = checkIfToBeRemoved(node, ippUID);
                    }
                    if (isToRemove) {
                        toRemove.add(f);
                        toRemove.add(new File(desDir, ippUID + ".properties")); // remove
                                                                                // associated
                                                                                // DB
                                                                                // props
                    }
                }
            }
            for (File f : toRemove) {
                f.delete();
            }

            // remove dir if empty
            if (desDir.listFiles().length == 0) {
                desDir.delete();
            }
        }

        /*
         * Update pasteboard file
         */
        File pbFile = new File(extractDir, "pasteboard.properties");
        if (pbFile.exists()) {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                fis = new FileInputStream(pbFile);
                Properties props = new Properties();
                props.load(fis);

                // "objects" is a comma-separated list of "config;id" pairs. For example,
                // "CP-DES;7,CP-CONT;9" with DES 7 marked for removal becomes "CP-CONT;9", and the
                // property keyed "7" is removed.
                String objects = props.getProperty("objects");
                StringTokenizer objectsTokenizer = new StringTokenizer(objects,
                        ",");
                StringBuffer objectsToStore = new StringBuffer();
                while (objectsTokenizer.hasMoreTokens()) {
                    String objectInfo = objectsTokenizer.nextToken();
                    String cfgName = objectInfo.substring(0,
                            objectInfo.indexOf(";"));
                    // The id is parsed as an int and boxed again for the lookup, so it matches the
                    // Integer IPP_UID keys written by checkIfToBeRemoved.
                    int id = Integer.valueOf(objectInfo.substring(objectInfo
                            .indexOf(";") + 1));
                    Boolean isToRemove = isDesToBeRemoved.get(id);
                    if (cfgName.equals(DES_NODE)
                            && Boolean.TRUE.equals(isToRemove)) {
                        props.remove(Integer.toString(id)); // get rid of
                                                            // entry in
                                                            // pasteboard list
                    } else {
                        objectsToStore.append(objectInfo).append(",");
                    }
                }
                // Drops the trailing comma that the loop appends after every kept entry.
                if (objectsToStore.length() > 0) {
                    objectsToStore.setLength(objectsToStore.length() - 1);
                }
                if (!objectsToStore.toString().equals(objects)) {
                    props.setProperty("objects", objectsToStore.toString());
                }

                // The file is rewritten even when nothing changed, and props.store also writes a
                // timestamp comment.
                fos = new FileOutputStream(pbFile);
                props.store(fos, "");
            } catch (Exception e) {
                Activator.log(Status.ERROR, "Error processing "
                        + pbFile.getName(), e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        /*
         * Zip content and create cmp file
         */
        ZipOutputStream dst = null;
        try {
            // Opening this stream truncates the original pasteboard file, so a failure while
            // archiving leaves it partly written.
            dst = new ZipOutputStream(new FileOutputStream(file));
            /*
             * Create entry for each item in extracted file
             */
            for (File f : extractDir.listFiles()) {
                if (f.isDirectory()) {
                    // The prefix passed in is the extracted directory itself, so entry names keep
                    // the subfolder. For example, ".../pb.cmp.uncmp/CP-DES/7.xml" becomes
                    // "CP-DES/7.xml".
                    addDirToZip(dst, f, f.getPath().substring(
                            0,
                            f.getPath().length() - f.getName().length()
                                    - 1));
                    continue;
                }

                // Top-level files are stored under their bare names.
                ZipEntry entry = new ZipEntry(f.getName());
                dst.putNextEntry(entry);
                FileInputStream in = new FileInputStream(f);
                try {
                    ConverterUtil.copy(in, dst);
                    dst.closeEntry();
                    dst.flush();
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            Activator.log(Status.ERROR, "Error archiving ZIP: "
                    + file.getName(), e);
        } finally {
            if (dst != null) {
                try {
                    dst.close();
                } catch (IOException ioe) {
                    // Ignore
                }
            }
        }
        // Runs even when archiving failed, so the extracted copy never survives the call.
        ConverterUtil.deleteDirectory(extractDir);
    }

    /**
     * Recursively adds every regular file under dir. initDir stays fixed through the recursion, so
     * each entry name is the path relative to initDir, with '/' separators. Empty directories
     * produce no entries.
     */
    private void addDirToZip(ZipOutputStream out, File dir, String initDir)
            throws IOException {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                addDirToZip(out, file, initDir);
                continue;
            }

            String entryName = file.getPath().substring(
                    initDir.length() + 1);
            ZipEntry entry = new ZipEntry(
                    ConverterUtil.convertToUnixPath(entryName));
            out.putNextEntry(entry);
            FileInputStream in = new FileInputStream(file);
            try {
                ConverterUtil.copy(in, out);
                out.closeEntry();
                out.flush();
            } finally {
                in.close();
            }

        }
    }

    /*
     * Update CP-DES for configurator v3 Remove outdoor station objects
     * associated to removed DES Apps
     */
    @Override
    protected void processPanel(File panel) throws IOException {
        // A DES config that checkIfToBeRemoved marks for removal is deleted, together with its
        // database properties, its wrapper containers, their nav-bar entries and any links to it
        // in other containers, and the panel name is recorded. Any other DES config is converted
        // in place and stored again.
        File configFile = new File(panel, DES_FILE);
        if (configFile.exists()) {
            ConfigNode node = ConverterUtil.loadConfigNode(configFile);
            Integer ippUID = (Integer) node.getProperty("IPP_UID");

            // The verdict may already be cached if a pasteboard object with the same IPP_UID was
            // handled first.
            Boolean isToRemove = isDesToBeRemoved.get(ippUID);
            if (isToRemove == null) {
                isToRemove = checkIfToBeRemoved(node, ippUID);
            }
            if (isToRemove) {
                configFile.delete();
                // Deleting the parent directory succeeds only if the config was its sole file.
                configFile.getParentFile().delete();
                deleteDBProps(ippUID);

                Vector<File> toRemove = new Vector<File>();
                // Every container config goes through removeDESReferences. This also records a
                // verdict for each container in isContToBeRemoved, which processIPPPanel needs
                // later. Only configs whose links were edited are stored again; wrapper containers
                // linked to CP-DES are queued in toRemove instead.
                File f = new File(panel, CP_CONT_CONFIGS_DIR);
                if (f.exists() && f.isDirectory()) {
                    File[] conts = f.listFiles();
                    for (File cont : conts) {
                        ConfigNode contNode = ConverterUtil
                                .loadConfigNode(cont);
                        boolean toStore = removeDESReferences(contNode,
                                cont, toRemove);
                        if (toStore) {
                            ConverterUtil.storeConfigNode(contNode, cont);
                        }
                    }
                }
                if (toRemove.size() > 0) {
                    File shellFile = new File(panel, SHELL_FILE);
                    if (shellFile.exists()) {
                        ConfigNode shellNode = ConverterUtil
                                .loadConfigNode(shellFile);
                        ConfigNode navNode = shellNode.getChild("NAV_BAR");

                        for (File file : toRemove) {
                            file.delete();

                            String name = file.getName();
                            // The container id is the config file name without ".xml", for example
                            // "15.xml" gives "15".
                            String contId = name.substring(0,
                                    name.indexOf(".xml"));
                            int index = 1;
                            Vector<String> removedContainers = new Vector<String>();
                            ConfigNode containerNode = null;
                            // Scans CONTAINER1, CONTAINER2 and so on until a name is missing,
                            // removing the matching entry and shifting later entries down to close
                            // the gap. For example, with three entries where CONTAINER2 matches,
                            // CONTAINER2 is removed and CONTAINER3 is renamed CONTAINER2, so the
                            // next lookup of CONTAINER4 ends the loop.
                            while ((containerNode = navNode
                                    .getChild("CONTAINER" + index++)) != null) {
                                String id = ((Integer) containerNode
                                        .getProperty(IPanel.Keys.NAVBAR_CONT_ID
                                                .getKey())).toString();
                                if (contId.equals(id)) {
                                    navNode.remove(containerNode);
                                    removedContainers.add(containerNode
                                            .getName());
                                    continue;
                                }
                                if (removedContainers.size() > 0) {
                                    String oldName = containerNode.getName();
                                    containerNode.setName(removedContainers
                                            .remove(0));
                                    removedContainers.add(oldName);
                                }
                            }
                        }
                        // The shell config is stored once, after all removed containers have been
                        // taken out of the nav bar.
                        ConverterUtil.storeConfigNode(shellNode, shellFile);
                    }
                }

                // keep a list of full DES systems that were removed
                String fileName = panel.getName();
                // The panel directory name must end in ".zip.uncmp"; for example "42.zip.uncmp"
                // gives panel id "42", which is looked up in panelNames.
                String panelId = fileName.substring(0,
                        fileName.lastIndexOf(".zip.uncmp"));
                String panelName = panelNames.get(panelId);
                clearedPanels.add(panelName);
                // A removed DES config is not converted.
                return;
            }

            // Conversion works on the in-memory node, which is then written back over the same
            // file.
            processDESApp(node);
            ConverterUtil.storeConfigNode(node, configFile);
        }
    }

    /**
     * Deletes every UTF8Properties object whose objectUid equals desUID from properties.db in
     * TMP_DIR. The results are first copied into a list, so the result set is not iterated while
     * objects are being deleted. Each deletion is committed separately.
     */
    private void deleteDBProps(int desUID) {
        IDBAccess dao = DBAccessFactory.getDao(new File(TMP_DIR,
                "properties.db").getAbsolutePath());
        ObjectContainer db = dao.getDB();
        Query q = db.query();
        q.constrain(UTF8Properties.class);
        q.descend("objectUid").constrain(desUID);
        ObjectSet<UTF8Properties> res = q.execute();
        List<UTF8Properties> tmpList = new ArrayList<UTF8Properties>();
        while (res.hasNext()) {
            UTF8Properties next = res.next();
            tmpList.add(next);
        }
        for (UTF8Properties nextProps : tmpList) {
            db.delete(nextProps);
            dao.commit();
        }
        dao.close();
    }

    /**
     * @param node
     * @param f
     * @param toRemove
     * @return should the config file be stored
     */
    private boolean removeDESReferences(ConfigNode node, File f,
            Vector<File> toRemove) {
        // Returns true only when this non-wrapper container was changed and must be stored again.
        // Every container is first marked FALSE, so the later lookup in processIPPPanel finds a
        // verdict for it. WRAPPER must be present as a Boolean, or the unboxing below throws.
        Integer ippUID = (Integer) node.getProperty("IPP_UID");
        isContToBeRemoved.put(ippUID, Boolean.FALSE);

        Object linkType = node.getProperty(IContainer.Keys.LINK_TYPE.getKey());

        Object wrapper = node.getProperty("WRAPPER");
        boolean isWrapper = ((Boolean) wrapper).booleanValue();

        /*
         * If container is a wrapper...
         */
        if (isWrapper) {
            // A wrapper linked to CP-DES is queued for deletion and its verdict set to TRUE. A
            // wrapper is never stored here, whatever it links to.
            if (DES_NODE.equals(linkType)) { // no need to store file since it
                                             // will be removed
                toRemove.add(f);
                isContToBeRemoved.put(ippUID, Boolean.TRUE);
            }
            return false;
        }

        /*
         * If container is not a wrapper, but has CP-DES linked child...
         */
        if (DES_NODE.equals(linkType)) {
            node.remove(IContainer.Keys.LINK_TYPE.getKey());
            node.remove(IContainer.Keys.LINK_ID.getKey());
            return true;
        }

        boolean changed = false;
        int index = 1;
        Vector<String> removedEntries = new Vector<String>();
        ConfigNode entryNode = null;
        // Removes every ENTRY<n> linked to CP-DES and renumbers the remaining entries to stay
        // contiguous. For example, if ENTRY1 is linked to CP-DES and ENTRY2 is not, ENTRY1 is
        // removed and ENTRY2 becomes ENTRY1.
        while ((entryNode = node.getChild("ENTRY" + index++)) != null) {
            linkType = entryNode.getProperty(IContainer.Keys.LINK_TYPE.getKey());
            if (DES_NODE.equals(linkType)) {
                node.remove(entryNode);
                removedEntries.add(entryNode.getName());
                changed = true;
            } else if (removedEntries.size() > 0) {
                String oldName = entryNode.getName();
                entryNode.setName(removedEntries.remove(0));
                removedEntries.add(oldName);
            }
        }
        return changed;
    }

    /*
     * Convert OLD DES props to WRAPPER DES props
     */
    private void processDESApp(ConfigNode node) {

        // The order matters: processStations fills the two maps, convertDBProps uses the
        // localized-name map, and processDPs uses the station-index map.
        processGeneralProperties(node);

        /*
         * Move existing outdoor stations into DES App objects. For every
         * outdoor station moved, save old name for processing of localized
         * props for DB props.
         */
        Object stations = node.getProperty(PROPERTY_OUTDOOR_STATION);
        // A missing OUTDOOR_STATION count is treated as a single station.
        byte stationCount = 1;
        if (stations != null) {
            stationCount = ((Byte) stations).byteValue();
        }

        /*
         * Saves old name to new name to be used for processing localized props
         */
        Hashtable<String, String> localizedChanges = new Hashtable<String, String>();
        /*
         * Maps an old station index to a newly created station index.
         * Information will be used when processing DPs
         */
        Hashtable<Integer, Integer> oldStationToNew = new Hashtable<Integer, Integer>();

        processStations(node, stationCount, localizedChanges, oldStationToNew);

        Integer ippUID = (Integer) node.getProperty("IPP_UID");
        convertDBProps(ippUID, localizedChanges);

        processDPs(node, stationCount, oldStationToNew);
    }

    /**
     * Moves each old timer value to its new key only when the old key is present, overwriting any
     * value already stored under the new key. For example, ALLEGRO_RINGING_TIMER=30 becomes
     * WELCOME_RINGING_TIMER=30.
     */
    private void processGeneralProperties(ConfigNode node) {
        Object obj = node.getProperty(PROPERTY_ALLEGRO_EXTRA_LONG_RESET_TIMER);
        if (obj != null) {
            node.remove(PROPERTY_ALLEGRO_EXTRA_LONG_RESET_TIMER);
            node.setProperty(PROPERTY_WELCOME_EXTRA_LONG_RESET_TIMER, obj);
        }

        obj = node.getProperty(PROPERTY_YANGTZE_EXTRA_LONG_RESET_TIMER);
        if (obj != null) {
            node.remove(PROPERTY_YANGTZE_EXTRA_LONG_RESET_TIMER);
            node.setProperty(PROPERTY_WELCOME8_EXTRA_LONG_RESET_TIMER, obj);
        }

        obj = node.getProperty(PROPERTY_ALLEGRO_LONG_RESET_TIMER);
        if (obj != null) {
            node.remove(PROPERTY_ALLEGRO_LONG_RESET_TIMER);
            node.setProperty(PROPERTY_WELCOME_LONG_RESET_TIMER, obj);
        }

        obj = node.getProperty(PROPERTY_YANGTZE_LONG_RESET_TIMER);
        if (obj != null) {
            node.remove(PROPERTY_YANGTZE_LONG_RESET_TIMER);
            node.setProperty(PROPERTY_WELCOME8_LONG_RESET_TIMER, obj);
        }

        obj = node.getProperty(PROPERTY_ALLEGRO_RINGING_TIMER);
        if (obj != null) {
            node.remove(PROPERTY_ALLEGRO_RINGING_TIMER);
            node.setProperty(PROPERTY_WELCOME_RINGING_TIMER, obj);
        }

        obj = node.getProperty(PROPERTY_YANGTZE_RINGING_TIMER);
        if (obj != null) {
            node.remove(PROPERTY_YANGTZE_RINGING_TIMER);
            node.setProperty(PROPERTY_WELCOME8_RINGING_TIMER, obj);
        }

        obj = node.getProperty(PROPERTY_YANGTZE_LEVELBUTTON_RESET_TIMER);
        if (obj != null) {
            node.remove(PROPERTY_YANGTZE_LEVELBUTTON_RESET_TIMER);
            node.setProperty(PROPERTY_WELCOME8_LEVELBUTTON_RESET_TIMER, obj);
        }
    }

    /**
     * Turns the first station of each type into a DES app: the OUTDOOR_STATION<i> node is renamed
     * to DES<n> and given a STATION1 child. Later stations of type 3 or 4 are merged as extra
     * STATION children into the first app of their type, and their old nodes are removed. For
     * example, station types 4, 4, 1 give DES1 with two stations and DES2 with one,
     * DES_SYSTEMS_COUNT 2, and index mapping 1 to 1, 2 to 2 and 3 to 13.
     */
    private void processStations(ConfigNode node, int stationCount,
            Hashtable<String, String> localizedChanges,
            Hashtable<Integer, Integer> oldStationToNew) {
        Object ringtoneIpp = node.getProperty(PROPERTY_RINGTONEIPP);
        Object ringtone = node.getProperty(PROPERTY_RINGTONE);
        if (ringtone != null) {
            // The ringtone is translated once and the same value goes to every station.
            ringtone = mapOldtoNewRingtones.get(ringtone);
        }
        Object ipGwAddr = node.getProperty(PROPERTY_IP_GW_ADDR);
        Object ipGwUser = node.getProperty(PROPERTY_IP_GW_USER);
        Object ipGwPass = node.getProperty(PROPERTY_IP_GW_PASS);

        Vector<ConfigNode> toRemove = new Vector<ConfigNode>();
        ConfigNode welcomeNode = null;
        ConfigNode welcome8Node = null;
        int currentDesIndex = 1;
        // Requires OUTDOOR_STATION1 through OUTDOOR_STATION<stationCount> to exist as children; a
        // missing one makes getProperty throw.
        for (int i = 1; i <= stationCount; i++) {

            ConfigNode station = node.getChild(PROPERTY_OUTDOOR_STATION
                    + i);

            // No Allegro loc images
            Object typeValue = station.getProperty(PROPERTY_TYPE);
            // A missing TYPE counts as 4. A type of 1 is rewritten to 4 in the node, but the local
            // type stays 1. That station therefore always starts its own DES app, is never used as
            // a merge target, and gets no gateway values.
            Byte type = (byte) 4;
            if (typeValue != null) {
                type = (Byte) typeValue;
                if (type.equals((byte) 1)) {
                    station.setProperty(PROPERTY_TYPE, (byte) 4); // allegro
                                                                  // replaced
                                                                  // w/
                                                                  // welcome
                }
            }

            /*
             * Further Welcome and Welcome8 stations are merged into the first
             * DES App created for their type.
             */
            if (!type.equals((byte) 1) &&
                    (!type.equals((byte) 3) || welcome8Node != null) &&
                    (!type.equals((byte) 4) || welcomeNode != null)) {
                /*
                 * will be merged to one of existing DES App
                 */
                ConfigNode desNode = null;
                if (type.equals((byte) 3)) { // welcome8 station
                    desNode = welcome8Node;
                } else if (type.equals((byte) 4)) { // welcome station
                    desNode = welcomeNode;
                }

                // find DES counter
                int desIndex = Integer.valueOf(desNode.getName()
                        .substring(PROPERTY_DES.length()));
                Object currentStations = desNode
                        .getProperty(PROPERTY_STATION_COUNT);

                Byte curStations = (Byte) currentStations;
                curStations = (byte) (curStations.byteValue() + 1);
                desNode.setProperty(PROPERTY_STATION_COUNT, curStations);

                // For example, the third old station merged as the second station of DES1 maps
                // "OUTDOOR_STATION3.NAME" to "DES1.STATION2.NAME".
                localizedChanges.put(PROPERTY_OUTDOOR_STATION + i + "."
                        + PROPERTY_NAME, PROPERTY_DES + desIndex + "."
                        + PROPERTY_STATION + curStations + "." + PROPERTY_NAME);

                ConfigNode stationNode = new ConfigNode();
                stationNode.setName(PROPERTY_STATION + curStations);
                desNode.addChild(stationNode);

                // Each DES app has 12 flat station slots: station 2 of DES1 maps to 2 and station
                // 1 of DES2 maps to 13. processDPs uses this index.
                oldStationToNew.put(i, (desIndex - 1) * 12
                        + curStations.byteValue());

                /*
                 * Grab ID
                 */
                Object idValue = station.getProperty(PROPERTY_ID);
                Integer id = 0;
                if (idValue != null) {
                    id = (Integer) idValue;
                }
                // A missing ID becomes 0, and the value 100000001 becomes null.
                if (id.equals(100000001)) {
                    id = null;
                }
                stationNode.setProperty(PROPERTY_ID, id);

                stationNode.setProperty(PROPERTY_RINGTONEIPP, ringtoneIpp);
                stationNode.setProperty(PROPERTY_RINGTONE, ringtone);
                stationNode.setProperty(PROPERTY_IP, ipGwAddr);
                stationNode.setProperty(PROPERTY_USER, ipGwUser);
                stationNode.setProperty(PROPERTY_PASS, ipGwPass);
                // The merged station nodes are only removed from the DES node after the loop.
                toRemove.add(station);
                continue;
            }

            // convert station to DES App 1 representation
            // Rename name property
            localizedChanges.put(PROPERTY_OUTDOOR_STATION + i + "."
                    + PROPERTY_NAME, PROPERTY_DES + currentDesIndex + "."
                    + PROPERTY_STATION + "1" + "." + PROPERTY_NAME);

            ConfigNode station1 = new ConfigNode();
            station1.setName(PROPERTY_STATION + "1");
            station.addChild(station1);

            // The first station of DES app n always takes flat slot (n - 1) * 12 + 1, for example
            // 13 for DES2.
            oldStationToNew.put(i, (currentDesIndex - 1) * 12 + 1);

            /*
             * Grab ID
             */
            Object idValue = station.getProperty(PROPERTY_ID);
            Integer id = 0;
            if (idValue != null) {
                id = (Integer) idValue;
            }
            if (id.equals(100000001)) {
                id = null;
            }
            // The ID moves from the app level down to its STATION1 child.
            station.remove(PROPERTY_ID);
            station1.setProperty(PROPERTY_ID, id);

            station1.setProperty(PROPERTY_RINGTONEIPP, ringtoneIpp);
            station1.setProperty(PROPERTY_RINGTONE, ringtone);

            // Gateway address, user and password stay on the app node, but only for apps whose
            // original type was not 1.
            if (!type.equals((byte) 1)) {
                station.setProperty(PROPERTY_IP, ipGwAddr);
                station.setProperty(PROPERTY_USER, ipGwUser);
                station.setProperty(PROPERTY_PASS, ipGwPass);
            }

            station.setName(PROPERTY_DES + (currentDesIndex++));

            station.setProperty(PROPERTY_STATION_COUNT, (byte) 1);

            if (type.equals((byte) 3)) { // welcome8 station
                welcome8Node = station;
            } else if (type.equals((byte) 4)) { // welcome station
                // Type 4 apps drop TYPE, which matches the default of 4 used when TYPE is absent.
                station.remove(PROPERTY_TYPE);
                welcomeNode = station;
            }
        }

        for (ConfigNode child : toRemove) {
            node.remove(child);
        }

        // The station count is replaced by the number of DES apps created, and the DES-level
        // values now copied into stations are removed.
        node.remove(PROPERTY_OUTDOOR_STATION);
        node.setProperty(PROPERTY_DES_SYSTEMS_COUNT,
                (byte) (currentDesIndex - 1));
        node.remove(PROPERTY_RINGTONEIPP);
        node.remove(PROPERTY_RINGTONE);
        node.remove(PROPERTY_IP_GW_ADDR);
        node.remove(PROPERTY_IP_GW_USER);
        node.remove(PROPERTY_IP_GW_PASS);
    }

    /**
     * For every UTF8Properties object of this DES UID, each old localized key that is present is
     * renamed to its new key, and the object is stored and committed. Old keys start with
     * OUTDOOR_STATION and new keys start with DES, so a value renamed during the loop is never
     * matched again as an old key.
     */
    private void convertDBProps(int desUID,
            Hashtable<String, String> localizedChanges) {
        IDBAccess dao = DBAccessFactory.getDao(new File(TMP_DIR,
                "properties.db").getAbsolutePath());
        ObjectContainer db = dao.getDB();
        Query q = db.query();
        q.constrain(UTF8Properties.class);
        q.descend("objectUid").constrain(desUID);
        ObjectSet<UTF8Properties> res = q.execute();
        List<UTF8Properties> tmpList = new ArrayList<UTF8Properties>();
        while (res.hasNext()) {
            UTF8Properties next = res.next();
            tmpList.add(next);
        }
        for (UTF8Properties nextProps : tmpList) {
            for (String oldKey : localizedChanges.keySet()) {
                String value = nextProps.getProperty(oldKey);
                if (value != null) {
                    nextProps.remove(oldKey);
                    nextProps.setProperty(
                            localizedChanges.get(oldKey),
                            value);
                }
            }
            dao.store(nextProps);
            dao.commit();
        }
        dao.close();
    }

    private void processDPs(ConfigNode node, int stationCount,
            Hashtable<Integer, Integer> oldStationToNew) {
        // Every old station i has five data points: 9 + 2(i - 1), 10 + 2(i - 1), 18 + i, 23 + i
        // and 28 + i, for example 9, 10, 19, 24 and 29 for i = 1. They are renamed to 20 + (n - 1)
        // * 20 + 1 through 5 for flat slot n, for example 21 to 25 for slot 1 and 261 to 265 for
        // slot 13.
        ConfigNode dataPoints = node.getChild("DATA_POINTS");
        if (dataPoints != null) {
            /*
             * To prevent overriding of nodes by the time we are done, process
             * in reverse order as stations are processed
             */
            for (int i = stationCount; i >= 1; i--) {

                int old1 = 8 + (i - 1) * 2 + 1;
                int old2 = 8 + i * 2;
                int old3 = 18 + i;
                int old4 = 23 + i;
                int old5 = 28 + i;

                // processStations puts an entry for every index from 1 to stationCount, so this
                // unboxing has a value for each i.
                int newIndex = oldStationToNew.get(i);
                int new1 = 20 + (newIndex - 1) * 20 + 1;
                int new2 = 20 + (newIndex - 1) * 20 + 2;
                int new3 = 20 + (newIndex - 1) * 20 + 3;
                int new4 = 20 + (newIndex - 1) * 20 + 4;
                int new5 = 20 + (newIndex - 1) * 20 + 5;

                ConfigNode dpNode = dataPoints.getChild("DP" + old1);
                if (dpNode != null) {
                    dpNode.setName("DP" + new1);
                }

                dpNode = dataPoints.getChild("DP" + old2);
                if (dpNode != null) {
                    dpNode.setName("DP" + new2);
                }

                dpNode = dataPoints.getChild("DP" + old3);
                if (dpNode != null) {
                    dpNode.setName("DP" + new3);
                }

                dpNode = dataPoints.getChild("DP" + old4);
                if (dpNode != null) {
                    dpNode.setName("DP" + new4);
                }

                dpNode = dataPoints.getChild("DP" + old5);
                if (dpNode != null) {
                    dpNode.setName("DP" + new5);
                }
            }
        }

        // These keys are removed even when the node has no DATA_POINTS child.
        node.remove(PROPERTY_$DP11_VALUE_FORMAT);
        node.remove(PROPERTY_$DP12_VALUE_FORMAT);
    }

    /**
     *
     * @return if the DES system can be removed
     */
    private boolean checkIfToBeRemoved(ConfigNode node, Integer ippUID) {
        boolean welcomeFound = false, welcome8Found = false;
        Object stations = node.getProperty(PROPERTY_OUTDOOR_STATION);
        byte stationCount = 1;
        if (stations != null) {
            stationCount = ((Byte) stations).byteValue();
        }
        for (int i = 1; i <= stationCount; i++) {
            ConfigNode station = node.getChild(PROPERTY_OUTDOOR_STATION
                    + i);

            Object typeValue = station.getProperty(PROPERTY_TYPE);
            Byte type = (byte) 4;
            if (typeValue != null) {
                type = (Byte) typeValue;
            }

            if (type.byteValue() == 4) { // welcome station
                welcomeFound = true;
            }
            if (type.byteValue() == 3) { // welcome8 station
                welcome8Found = true;
            }

            if (welcomeFound && welcome8Found) {
                // Can remove the DES system
                isDesToBeRemoved.put(ippUID, Boolean.TRUE);
                return true;
            }

        }
        isDesToBeRemoved.put(ippUID, Boolean.FALSE);
        return false;
    }
}
