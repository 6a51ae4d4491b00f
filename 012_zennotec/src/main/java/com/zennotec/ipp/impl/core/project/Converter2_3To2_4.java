package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.KnxUtil;
import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataTypePropertyDescriptor;
import com.zennotec.ipp.core.properties.db.DBAccessFactory;
import com.zennotec.ipp.core.properties.db.IDBAccess;
import com.zennotec.ipp.impl.core.Activator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.eclipse.core.runtime.IStatus;

/**
 * This converter removes CP-DATE resources, updates data logger channels, fixes CP-LOGIC datapoint datatypes
 * (removing GAs that are missing in eib or have a different type) and trims localized keys.
 */
public class Converter2_3To2_4 extends AbstractConverter2 {

    private static final int MINOR_VERSION = 4;

    private static final String CP_LOGIC_FILE = "configuration/always_present/services/CP-LOGIC/config.xml"; //$NON-NLS-N$

    private static final String CP_EIB_FILE = "../eib.bin"; //$NON-NLS-N$

    private static final String CP_DATE_DIR = "configuration/always_present/applications/CP-DATE"; //$NON-NLS-N$

    private static final String LOGIC_IPP_PREFIX = "IPP-"; //$NON-NLS-N$

    private static final String CP_AUTOMATION = "CP-AUTOMATION"; //$NON-NLS-N$

    private static final String COMMANDS = "COMMANDS"; //$NON-NLS-N$

    private static final String LOGIC = "LOGIC"; //$NON-NLS-N$

    private static final String CONDITIONS = "CONDITIONS"; //$NON-NLS-N$

    private static final String DP_CONDITIONS = "DP_CONDITIONS"; //$NON-NLS-N$

    private static final String RULES = "RULES"; //$NON-NLS-N$

    private static final String $CONDITION_TYPE_ID = "$CONDITION_TYPE_ID"; //$NON-NLS-N$

    /** If it is True, EIB system uses two-digits group addresses */
    private boolean twoDigitsEib = false;

    @Override
    protected void parseProjectData(File[] files) throws IOException {
        // The properties db is defragmented only after base parsing has run.
        super.parseProjectData(files);
        /* Finally defrag the properties db */
        IDBAccess dao = DBAccessFactory.getDao(new File(TMP_DIR, "properties.db").getAbsolutePath()); //$NON-NLS-N$
        // Without a db access object there is nothing to defragment.
        if (dao == null) {
            return;
        }
        try {
            // Any failure ends the method quietly. The finally block still closes the db.
            dao.defragment();
        } catch (Exception e) {
            return; // there is nothing to defrag
        } finally {
            dao.close();
        }
    }

    @Override
    protected void processPanel(File panel) throws IOException {
        /* Remove CP-DATE resources */
        File date = new File(panel, CP_DATE_DIR);
        if (date.isDirectory()) {
            CPResourceManager.remove(date);
        }
        // process data logger config
        processDataLogger(panel);

        /* process "logic" against eib.bin */
        File logic = new File(panel, CP_LOGIC_FILE);
        // A missing or empty CP-LOGIC config ends processing here, after fixLocalizedKeys has run
        // for this panel.
        if (!logic.isFile() || (logic.length() == 0)) {
            fixLocalizedKeys(panel);
            return;
        }
        // The path is relative to the panel directory, so eib.bin is read from the panel's parent
        // directory.
        File eib = new File(panel, CP_EIB_FILE);
        // A missing or empty eib.bin also returns, after fixLocalizedKeys.
        if (!eib.isFile() || (eib.length() == 0)) {
            // not found eib anyway
            fixLocalizedKeys(panel);
            return;
        }
        ConfigNode eibNode = ConverterUtil.loadConfigNode(eib);
        // An unreadable eib file becomes an empty node, so every GA referenced in CP-LOGIC is then
        // gathered for removal.
        if (eibNode == null) {
            eibNode = new ConfigNode();
        } else {
            /* check GA format of "eib" node */
            if (eibNode.getChildrenCount() > 0) {
                // The GA format is judged from the first child only. "1/234" has one slash with
                // text after it and counts as two-level; "1/2/3" has a second slash and does not.
                String someGaName = eibNode.getChildAt(0).getName();
                int index = someGaName.indexOf('/');
                // twoDigitsEib is a field and is assigned only when eib has children, so otherwise
                // it keeps its previous value.
                twoDigitsEib = (index > 0) && ((someGaName.length() - 1) > index)
                        && (someGaName.indexOf('/', index + 1) < 0);
            }
        }
        ConfigNode logicNode = ConverterUtil.loadConfigNode(logic);
        boolean changed = false;
        // gather GAs for removing
        List<String> toRemove = new ArrayList<String>();
        // This first pass must run before fixDpxDatatype. setDPProps and getDatatype look GAs up
        // in eib and dereference the result, so GAs absent from eib have to be gone first.
        gatherGasForRemove(logicNode, eibNode, toRemove);
        changed = toRemove.size() != 0;
        removeGas(toRemove, logicNode);
        // Process CP-LOGIC
        for (int i = 0; i < logicNode.getChildrenCount(); i++) {
            ConfigNode schemeNode = logicNode.getChildAt(i);
            // IPP- schemes are the counterparts of the plain schemes and are updated through
            // removeGa, so they are not scanned here.
            if (!schemeNode.getName().startsWith(LOGIC_IPP_PREFIX)) {
                // This call adds GAs whose type differs from their DP's $ADDR0 type to toRemove,
                // after the GAs already gathered in the first pass.
                changed |= fixDpxDatatype(schemeNode, schemeNode, eibNode, toRemove);
            }
        }
        if (toRemove.size() > 0) { // we will remove
            // The list still contains the first-pass GAs, so they are passed to removeGa again
            // together with the new ones.
            removeGas(toRemove, logicNode);
            changed = true;
        }
        // Take care of those non-removed GAs
        changed |= Converter2_2To2_3.processLogicNode(logicNode);
        // Don't forget to save
        if (changed) {
            // The file is rewritten only if some step reported a change.
            ConverterUtil.storeConfigNode(logicNode, logic);
        }
        // Localized keys are trimmed even if CP-LOGIC was not changed.
        fixLocalizedKeys(panel);
    }

    /**
     * Recursively gathers GAs of DP nodes that are not present in eib.
     *
     * @param logic
     * @param eib
     * @param toRemove
     */
    private void gatherGasForRemove(ConfigNode logic, ConfigNode eib, List<String> toRemove) {
        // The DATA_POINTS child is scanned for DP nodes but is never recursed into. Every other
        // child is searched recursively.
        ConfigNode dps = logic.getChild("DATA_POINTS");
        if (dps != null) {
            /* process those in "$DPXadr" */
            for (int i = dps.getChildrenCount() - 1; i >= 0; i--) {
                ConfigNode child = dps.getChildAt(i);
                if ((child.getName() != null) && (child.getName().startsWith("DP"))) {
                    getGasToRemove(child, eib, toRemove);
                }
            }
        }

        for (int i = logic.getChildrenCount() - 1; i >= 0; i--) {
            ConfigNode child = logic.getChildAt(i);
            // Unlike the DP check above, this assumes every child has a non-null name.
            if (!child.getName().equals("DATA_POINTS")) {
                gatherGasForRemove(child, eib, toRemove);
            }
        }
    }

    /*
     * Adds GAs of given DP node that are missing in eib.
     */
    private void getGasToRemove(ConfigNode dp, ConfigNode eib, List<String> toRemove) {
        Map<String, Object> props = dp.getProperties();
        for (String key : props.keySet()) {
            // This matches every address key ($ADDR0, $ADDR1, ...). A GA already in the list is
            // not added twice.
            if (key.startsWith("$ADDR")) {
                String ga = (String) props.get(key);
                if (toRemove.contains(ga)) {
                    continue;
                }
                // The GA name follows the gateway id, so "gw//1/2/3" gives "1/2/3". Without "//",
                // indexOf is -1 and only the first character is dropped.
                String eibForm = ga.substring(ga.indexOf("//") + 2);
                if (twoDigitsEib) {
                    // In two-level mode the name is converted to the form used as eib child names.
                    eibForm = KnxUtil.to2DigitsString(KnxUtil.toAddress(eibForm));
                }
                if (eib.getChild(eibForm) == null) {
                    toRemove.add(ga);
                }
            }
        }

    }

    /**
     * Add/Fix "$DPXdatatype" and "$DPXvalueformat" for given CP-LOGIC schema. Also mark additional GAs for removing if
     * they have different than first GA type.
     *
     * @param logic
     * @param current
     * @param eib
     * @param gasToRemove
     * @return
     */
    private boolean fixDpxDatatype(ConfigNode logic, ConfigNode current, ConfigNode eib, List<String> gasToRemove) {
        boolean changed = false;
        ConfigNode dps = current.getChild("DATA_POINTS");
        if (dps == null) {
            return changed;
        }
        for (int i = dps.getChildrenCount() - 1; i >= 0; i--) {
            ConfigNode child = dps.getChildAt(i);
            if ((child.getName() != null) && (child.getName().startsWith("DP"))) {
                /* get DP index */
                String name = child.getName();
                int index = -1;
                try {
                    // "DP12" gives index 12. Names with a non-numeric suffix are logged and
                    // skipped.
                    index = Integer.parseInt(name.substring("DP".length()));
                } catch (NumberFormatException nfe) {
                    Activator.log(IStatus.ERROR, "[2.3 to 2.4] Incorrect name for DP node: " + name, null); //$NON-NLS-N$
                    continue;
                }

                String ga0 = (String) child.getProperty("$ADDR0");
                // The $ADDR0 type is the reference, and every other address of the DP is compared
                // with it.
                byte dpType = getDatatype(ga0, eib);
                if (index != -1) {
                    // The $DP<index>_ properties are written on the scheme root passed as logic,
                    // not on the DP node.
                    changed |= setDPProps(logic, index, ga0, eib);
                    // Now check all "$ADDR" properties
                    for (String key : child.getProperties().keySet()) {
                        // Only $ADDR0 itself is excluded from the comparison.
                        if (key.startsWith("$ADDR") && !key.equals("$ADDR0")) {
                            String otherGa = (String) child.getProperty(key);
                            byte otherDpType = getDatatype(otherGa, eib);
                            // Mismatching GAs are only collected here. The caller removes them
                            // from all schemes.
                            if ((otherDpType != dpType) && !gasToRemove.contains(otherGa)) {
                                changed = true;
                                gasToRemove.add(otherGa);
                            }
                        }
                    }
                }
            }
        }
        /* process child nodes */
        for (int i = current.getChildrenCount() - 1; i >= 0; i--) {
            ConfigNode child = current.getChildAt(i);
            if (!child.getName().equals("DATA_POINTS")) {
                // The scheme root is passed on unchanged, so nested DATA_POINTS write to the same
                // scheme node.
                changed |= fixDpxDatatype(logic, child, eib, gasToRemove);
            }
        }

        return changed;
    }

    /**
     * Set DataType and ValueFormat properties.
     *
     * @param node
     * @param index
     * @param ga
     * @param eib
     * @return
     */
    private boolean setDPProps(ConfigNode node, int index, String ga, ConfigNode eib) {
        boolean changed = false;
        // Process "datatype" property
        ga = ga.substring(ga.indexOf("//") + 2); // remove the GA's gateway id
        ga = twoDigitsEib ? KnxUtil.to2DigitsString(KnxUtil.toAddress(ga)) : ga;
        // This relies on the first pass having removed GAs that are absent from eib.
        ConfigNode child = eib.getChild(ga);
        String function = (String) child.getProperty("$FUNCTION");
        // $FUNCTION has the form "main.sub". For "5.010" the main type is 5.
        int func = Integer.parseInt(function.trim().substring(0, function.trim().indexOf(".")));
        byte type = DataTypePropertyDescriptor.convertEibTypeToDataType(func);

        String dpProp = "$DP" + index + "_DATATYPE"; //$NON-NLS-N$
        Byte nodeVal = (Byte) node.getProperty(dpProp);
        // The property is written only when it is absent or different, so an already correct
        // scheme reports no change.
        if ((nodeVal == null) || (nodeVal.byteValue() != type)) {
            changed = true;
            node.setProperty(dpProp, type);
        }
        // Process "value format" property
        String formatProp = "$DP" + index + "_VALUE_FORMAT";
        Byte toSet = null;
        // For UINT8_UNSIGNED the sub-function selects the format: 3 gives 3, 4 or 10 give 1, and
        // anything else gives no format.
        DataTypePropertyDescriptor.ExtendedEIBType extType = DataTypePropertyDescriptor.ExtendedEIBType.valueOf(type);
        if (extType == DataTypePropertyDescriptor.ExtendedEIBType.UINT8_UNSIGNED) {
            String subFunction = function.trim().substring(function.trim().indexOf('.') + 1);
            // If the sub-function cannot be parsed, -1 falls to the default case and leaves toSet
            // null.
            int subF = -1;
            try {
                subF = Integer.parseInt(subFunction);
            } catch (NumberFormatException nfe) {
                Activator.log(IStatus.ERROR, "[2.3 to 2.4] Failed to extract function from: " + //$NON-NLS-N$
                        function + " for: " + ga, nfe); //$NON-NLS-N$
            }
            switch (subF) {
                case 3:
                    toSet = (byte) 3;
                    break;
                case 4:
                case 10:
                    toSet = (byte) 1;
                    break;
                default:
                    break;
            }
        }
        nodeVal = (Byte) node.getProperty(formatProp);
        // A change is recorded when the computed format differs from the stored one, including a
        // stored format where none is computed.
        if (((toSet == null) && (nodeVal != null)) || ((toSet != null) && !toSet.equals(nodeVal))) {
            changed = true;
            node.setProperty(formatProp, toSet);
        }
        // Process DecPlaces
        if ((extType == DataTypePropertyDescriptor.ExtendedEIBType.UINT16_FLOAT)
                || (extType == DataTypePropertyDescriptor.ExtendedEIBType.FLOAT_FLOAT)) {
            /* Now we need to set DecPlaces value : -1 */
            StringBuilder prop = new StringBuilder();
            prop.append("$DP").append(index).append("_DEC_PLACES"); //$NON-NLS-N$//$NON-NLS-2$
            Object val = node.getProperty(prop.toString());
            // The stored value may be any Number, so it is compared as an int.
            if ((val == null) || (((Number) val).intValue() != -1)) {
                changed = true;
                node.setProperty(prop.toString(), (byte) -1);
            }
        }
        return changed;
    }

    /**
     * Gets Datatype for given GA
     *
     * @param ga
     * @param eib
     * @return
     */
    private byte getDatatype(String ga, ConfigNode eib) {
        // As in getGasToRemove, two-level names are converted to the eib form.
        String eibForm = ga.substring(ga.indexOf("//") + 2); // remove the GA's gateway id
        if (twoDigitsEib) {
            eibForm = KnxUtil.to2DigitsString(KnxUtil.toAddress(eibForm));
        }
        ConfigNode eibData = eib.getChild(eibForm);
        int eibType = -1;
        // Firstly check if we have $FUNCTION property
        String func = (String) eibData.getProperty("$FUNCTION");
        // Without $FUNCTION, the plain integer $TYPE is used. If it cannot be parsed, the type
        // stays -1.
        if (func == null) {
            String type = (String) eibData.getProperty("$TYPE");
            try {
                eibType = Integer.parseInt(type);
            } catch (NumberFormatException nfe) {
                Activator.log(IStatus.ERROR, "[2.3 to 2.4] Bad EIB $TYPE in " + ga + ": " + type, null); //$NON-NLS-N$
            }
        } else {
            eibType = Integer.parseInt(func.trim().substring(0, func.trim().indexOf(".")));
        }
        // An unknown type returns -1, so two GAs of unknown type compare as equal in
        // fixDpxDatatype.
        return eibType == -1 ? -1 : DataTypePropertyDescriptor.convertEibTypeToDataType(eibType);
    }

    /**
     * Remove GAs from logic
     *
     * @param toRemove
     * @param logic
     */
    private void removeGas(List<String> toRemove, ConfigNode logic) {
        for (String ga : toRemove) {
            removeGa(ga, logic);
        }
    }

    /**
     * Remove given GA from logic
     *
     * @param ga
     * @param logic
     */
    private void removeGa(String ga, ConfigNode logic) {
        // Each plain scheme must have an "IPP-<name>" sibling containing
        // CP-AUTOMATION/COMMANDS/LOGIC, and its own DATA_POINTS node, because neither is
        // null-checked.
        for (int i = 0; i < logic.getChildrenCount(); i++) {
            ConfigNode schemeNode = logic.getChildAt(i);
            if (!schemeNode.getName().startsWith(LOGIC_IPP_PREFIX)) {
                ConfigNode schemeNode2 = logic.getChild(LOGIC_IPP_PREFIX + schemeNode.getName());
                List<String> dpsToRemove = new ArrayList<String>();
                ConfigNode dataPointsNode = schemeNode.getChild("DATA_POINTS");
                processDataPointsNode(dataPointsNode, ga, dpsToRemove);
                ConfigNode logic2 = schemeNode2.getChild(CP_AUTOMATION).getChild(COMMANDS).getChild(LOGIC);
                for (int j = 0; j < logic2.getChildrenCount(); j++) {
                    ConfigNode element = logic2.getChildAt(j);
                    ConfigNode dpsNode = element.getChild("DATA_POINTS");
                    if (dpsNode != null) {
                        // For IPP elements the emptied DP nodes are not recorded. A DATA_POINTS
                        // node left empty is dropped from its element.
                        processDataPointsNode(dpsNode, ga, null);
                        if (dpsNode.getChildrenCount() == 0) {
                            element.remove(dpsNode);
                        }
                    }
                }

                // Each DP that lost all its GAs also loses its $DPn_ properties, its DP condition,
                // its rules and its logic references in both trees.
                for (String dpn : dpsToRemove) {
                    // "DP2" gives the prefix "$DP2_".
                    String prefix = '$' + dpn + "_";
                    schemeNode.remove(prefix + "DATATYPE");
                    schemeNode.remove(prefix + "VALUE_FORMAT");
                    schemeNode.remove(prefix + "DEC_PLACES");
                    ConfigNode automationNode = schemeNode.getChild(CP_AUTOMATION);
                    // remove from conditions:DP_CONDITIONS
                    ConfigNode dpConditionsNode = automationNode.getChild(CONDITIONS).getChild(DP_CONDITIONS);
                    ConfigNode dpNode = dpConditionsNode.getChild(dpn);
                    if (dpNode != null) {
                        dpConditionsNode.remove(dpNode);
                    }
                    // remove from rules nodes with DPX conditions
                    // get all rules node and remove DPX rules
                    ConfigNode rulesNode = automationNode.getChild(RULES);
                    // Iterating backwards keeps the unvisited indices valid while rules are
                    // removed.
                    for (int k = rulesNode.getChildrenCount() - 1; k >= 0; k--) {
                        ConfigNode ruleNode = rulesNode.getChildAt(k);
                        /* check condition type for DP type */
                        if (((String) ruleNode.getProperty($CONDITION_TYPE_ID)).endsWith("." + dpn)) {
                            rulesNode.remove(ruleNode);
                        }
                    }
                    // get "commands->logic" nodes and remove all entries with DPX
                    // remove from COMMANDS:LOGIC elements
                    // scheme logic
                    ConfigNode logicNode = automationNode.getChild(COMMANDS).getChild(LOGIC);
                    removeDP(logicNode, dpn);
                    // IPP logic
                    removeDP(schemeNode2.getChild(CP_AUTOMATION).getChild(COMMANDS).getChild(LOGIC), dpn);
                }
            }
        }
    }

    /**
     * Finally processes given DataPoints node.
     *
     * @param dataPoints
     * @param toRemove
     */
    private void processDataPointsNode(final ConfigNode dataPoints, final String toRemove,
            List<String> dpNodesToRemove) {
        // Iterating backwards lets DP nodes be removed during the loop.
        for (int j = dataPoints.getChildrenCount() - 1; j >= 0; j--) {
            ConfigNode dpNode = dataPoints.getChildAt(j);
            Map<String, Object> props = dpNode.getProperties();
            List<String> stayingGA = new ArrayList<String>();
            // The keys are copied because address properties are removed while iterating. The
            // addresses are read in index order, so the staying ones keep their order.
            List<String> keys = new ArrayList<String>(props.keySet());
            keys.sort(Comparator.comparingInt(key -> key.startsWith("$ADDR") ? Integer.parseInt(key.substring(5)) : -1));
            boolean removed = false;
            for (String key : keys) {
                if (!key.startsWith("$ADDR")) {
                    continue;
                }
                String currGA = (String) dpNode.getProperty(key);
                if (toRemove.equals(currGA)) {
                    dpNode.remove(key);
                    removed = true;
                } else {
                    stayingGA.add(currGA);
                }
            }
            // A DP that does not use the removed GA stays as it is.
            if (!removed) {
                continue;
            }
            // check if staying GAs are ok
            if (stayingGA.size() == 0) {
                // remove node
                if ((dpNodesToRemove != null) && !dpNodesToRemove.contains(dpNode.getName())) {
                    dpNodesToRemove.add(dpNode.getName());
                }
                // A DP with no GA left is dropped and, if a list is given, its name is recorded
                // once.
                dataPoints.remove(dpNode);
            } else {
                // Keep name property if any
                Object name = dpNode.getProperty("NAME");
                // clear all properties
                dpNode.clearAll();
                // set name if it existed
                if (name != null) {
                    dpNode.setProperty("NAME", name);
                }
                // now add all staying GA
                for (int k = 0; k < stayingGA.size(); k++) {
                    // The remaining GAs are renumbered from 0 in their old order. Removing b
                    // from a, b, c leaves a as $ADDR0 and c as $ADDR1.
                    dpNode.setProperty("$ADDR" + k, stayingGA.get(k));
                }
            }
        } // for j
    }

    /**
     * Removes references to given DP from inputs and outputs of logic elements.
     *
     * @param logicNode
     * @param dp
     *            DP node name : 'DP0', 'DP2' etc
     */
    private void removeDP(ConfigNode logicNode, String dp) {
        // Process "Logic"
        for (int k = logicNode.getChildrenCount() - 1; k >= 0; k--) {
            ConfigNode element = logicNode.getChildAt(k);
            ConfigNode inputs = element.getChild("INPUTS");
            if (inputs != null) {
                Hashtable<String, Object> props = inputs.getProperties();
                if (props != null) {
                    Enumeration<String> keys = props.keys();
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        // Values are compared with "$DP2", for example. Every property value must
                        // be non-null.
                        if (props.get(key).equals("$" + dp)) {
                            inputs.remove(key);
                        }
                    }
                }
            }

            ConfigNode outputs = element.getChild("OUTPUTS");
            if (outputs != null) {
                Hashtable<String, Object> props = outputs.getProperties();
                if (props != null) {
                    Enumeration<String> keys = props.keys();
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        if (props.get(key).equals("$" + dp)) {
                            outputs.remove(key);
                        }
                    }
                }
            }

        }
    }

    /**
     * Trims leading and trailing white spaces of the localized keys of given panel.
     *
     * @param panel
     */
    private void fixLocalizedKeys(File panel) {
        /* get panelId from IPP data folder name */
        String name = panel.getName();
        // The panel id is the text before the first '_', or else before the first '.'. "12_x"
        // gives 12 and "7.ipp" gives 7. With neither character, substring throws and the panel is
        // logged and skipped.
        int pos = name.indexOf('_');
        if (pos == -1) {
            pos = name.indexOf('.');
        }
        int panelId = -1;
        try {
            panelId = Integer.parseInt(name.substring(0, pos));
        } catch (Exception e) {
            Activator.log(IStatus.ERROR, "[2.3 to 2.4]Failed to parse panel ID : " + name, e); //$NON-NLS-N$
            return;
        }
        IDBAccess dao = DBAccessFactory.getDao(new File(TMP_DIR, "properties.db").getAbsolutePath()); //$NON-NLS-N$
        if (dao == null) {
            return;
        }
        try {
            List<UTF8Properties> props = dao.getAllByPanel(panelId);
            for (UTF8Properties prop : props) {
                List<Object> keys = new ArrayList<Object>(prop.keySet());
                for (Object k : keys) {
                    String key = (String) k;
                    // Each key is removed and put back trimmed. If two keys trim to the same text,
                    // the one processed last keeps its value.
                    String value = (String) prop.remove(key);
                    key = key.trim();
                    prop.put(key, value);
                }
                // Every properties object of the panel is stored, whether or not a key changed.
                dao.store(prop);
            }
        } finally {
            dao.close();
        }
    }

    /**
     * Updates data logger channel nodes.
     *
     * @param panel
     */
    private void processDataLogger(File panel) throws IOException {
        File dataLogger = new File(panel, "configuration/singletons/CP-LOG/config.xml"); //$NON-NLS-N$
        if (dataLogger.isFile()) {
            ConfigNode node = ConverterUtil.loadConfigNode(dataLogger);
            if (node != null) {
                for (int i = 0; i < node.getChildrenCount(); i++) {
                    ConfigNode child = node.getChildAt(i);
                    if (child.getName().startsWith("CHANNEL")) {
                        // The logger root is the base node, and the channel's DP datatype is read
                        // from it.
                        processDLChannelNode(node, child);
                    }
                }
                // The logger config is rewritten whenever it loads, even without changes.
                ConverterUtil.storeConfigNode(node, dataLogger);
            }
        }
    }

    /**
     * Sets the 'DATATYPE' property of given channel node to 2 when the matching DP datatype of the base node is 5.
     *
     * @param {@link ConfigNode} - base node for processing;
     * @param {@link ConfigNode} - node for updating;
     */
    private void processDLChannelNode(ConfigNode base, ConfigNode node) {
        /* Do not process nodes with DATATYPE property */
        if (node.getProperty("DATATYPE") != null) {
            // An existing DATATYPE is never overwritten.
            return;
        }
        /* Update only <code>zero</code> conditional nodes */
        boolean update = true;
        // Channels that carry any DL_VAL_PROPS value are left unchanged.
        for (String key : Converter2_2To2_3.DL_VAL_PROPS) {
            if (node.getProperty(key) != null) {
                update = false;
                break;
            }
        }
        if (update) {
            /* Update type */
            int channelNum = -1;
            try {
                /* parse channel number */
                channelNum = Integer.parseInt(node.getName().substring("CHANNEL".length()));
            } catch (NumberFormatException nfe) {
                Activator.log(IStatus.ERROR, "Bad DataLogger node name: " + //$NON-NLS-N$
                        node.getName() + ", skipping node", null); //$NON-NLS-N$
                return;
            }
            // Channels are numbered from 1 and DPs from 0, so CHANNEL3 reads $DP2_DATATYPE.
            channelNum--;
            Number dpxDatatype = (Number) base.getProperty("$DP" + channelNum + '_'
                    + "DATATYPE");
            if ((dpxDatatype != null) && (dpxDatatype.intValue() == 5)) {
                node.setProperty("DATATYPE", (byte) 2);
            }
        }
    }

    @Override
    protected int getMinorVersion() {
        return MINOR_VERSION;
    }

}
