/*
 * Exports translated values and their keys to a tab-delimited text table, and imports such a table
 * back into per-language property sets that are written through a database access object. An
 * export writes a "Languages" header of language codes, then one line per value: its keys joined
 * by ';', a tab, and the value. An import needs loadTable before storeLoaded. loadTable walks the
 * active project to map hashed identifiers to object UIDs, reads the table in the first encoding
 * whose header parses, and fills allProps from keys of the form
 * ID:panelId.configName.[instanceId.]propertyKey. storeLoaded then deletes the old entries, stores
 * the loaded ones, commits and defragments.
 */
package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.PanelConfiguration;
import com.zennotec.ipp.core.properties.db.IDBAccess;
import com.zennotec.ipp.core.util.GuiUtil;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.dialogs.ProgressDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class TranslationTableUtil {

    /**
     * Separates the keys column from the value columns, the value columns from each other, and the
     * header tokens.
     */
    static final char DELIM = '\t';
    /**
     * Entries under this configuration name take their real configuration name from the key, up to
     * its first dot (see addPropertyObjects).
     */
    static final String SYSTEM_MESSAGES_HEADER = "_system_";
    /**
     * openTable tries these in this order. Export always writes with the first one, so exported
     * tables are found on the first attempt.
     */
    private static final String[] ENCODINGS = new String[]{"UTF-8", "UTF-16LE", "UTF-16BE"};
    private static final int UTF8 = 0;
    private static final String LANGS_HEADER = "Languages";
    private static final char KEY_SEPARATOR = ';';
    /**
     * Once the accumulated keys pass this many characters, exportTable writes a line and starts
     * another with the same value. One value can therefore span several lines, each carrying its
     * own subset of keys. Import treats every line on its own, so this round-trips.
     */
    private static final int MAX_KEYS_COLUMN_LENGTH = 30000;

    /**
     * Parser states of processKeySequence, in the order the parts appear in a key. INSTANCE_ID is
     * entered only when the segment after the configuration name is all digits.
     */
    enum ParseState {
        START, PANEL_ID, CONFIGURATION, INSTANCE_ID, KEY, FINISHED
    }

    private File table;

    /**
     * Language codes from the header in column order. They are set by parseLangsLine and sized
     * into every parseValues result.
     */
    private String[] langs;
    /* keys are encoded identifiers, values are the properties per language */
    private Map<Long, List<UTF8Properties>> allProps;
    /* keys are encoded identifiers, values are UIDs of objects */
    private Map<Long, Integer> hashToUid;
    /* keys are instance IDs (instance IDs 1, 2, 3, etc., not real UIDs),
     * values are UIDs of panels */
    private Map<Integer, Integer> panelUids;

    /**
     * Only stores the file; no I/O happens until exportTable or loadTable.
     */
    TranslationTableUtil(File table) {
        this.table = table;
    }

    /**
     * Export keys from project into a translation table
     *
     * @param langs
     *            A list of all the languages to export
     * @param table
     *            key is a value field in the translation table, value
     *            specifies set of keys where value field shall be used.
     * @param shell
     *            parent shell for the result dialogs
     */
    public void exportTable(List<String> langs,
            Map<String, List<String>> table, Shell shell) {
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(this.table);
            StringBuilder line = new StringBuilder();

            // Header line: "Languages" followed by one tab-separated language code per entry of
            // langs.
            line.append(LANGS_HEADER);
            for (String lang : langs) {
                line.append(DELIM).append(lang);
            }
            line.append('\n');
            // Each line is encoded as UTF-8 on its own and no byte-order mark is written.
            fOut.write(line.toString().getBytes(ENCODINGS[0]));

            // Line order follows the iteration order of the map's key set.
            for (String valPart : table.keySet()) {
                line = new StringBuilder();
                for (String key : table.get(valPart)) {
                    // Every key gets a trailing separator; writeLine removes the last one. The
                    // limit is checked after appending, so a line can exceed it by one key.
                    line.append(key).append(KEY_SEPARATOR);
                    if (line.length() > MAX_KEYS_COLUMN_LENGTH) {
                        writeLine(line, valPart, fOut);
                        line = new StringBuilder();
                    }
                }
                // Writes the remaining keys; a value with an empty key list produces no line.
                if (line.length() > 0) {
                    writeLine(line, valPart, fOut);
                }
            }
            // The cursor is reset on both the success path and the error path before the dialog
            // opens.
            GuiUtil.setCursor(SWT.CURSOR_ARROW);
            MessageDialog.openInformationDialog(shell, Messages
                    .getString("title.translation.export.finish.dialog"), Messages
                    .getString("info.translation.export.dialog.msg"));
        } catch (IOException e) {
            GuiUtil.setCursor(SWT.CURSOR_ARROW);
            MessageDialog.openInformationDialog(shell, Messages
                    .getString("title.translation.export.finish.dialog"), Messages
                    .getString("info.translation.export.dialog.error"));
            Activator.log(IStatus.ERROR,
                    "Error exporting translation table", e);
        } finally {
            // The stream is closed whether or not a write failed.
            MetaDataManager.tryClosing(fOut);
        }
    }

    private void writeLine(StringBuilder keys, String valPart, FileOutputStream fOut)
            throws IOException {
        // Drops the trailing ';'. Both callers pass a non-empty builder that ends with it.
        keys.deleteCharAt(keys.length() - 1);
        keys.append(DELIM);
        // escape line breaks in the value
        if (valPart.indexOf('\n') != -1) {
            valPart = valPart.replace("\n", "\\n");
        }
        // The value is written without quoting. parseValues turns the "\n" escape back into a line
        // break on import.
        keys.append(valPart);
        keys.append('\n');
        fOut.write(keys.toString().getBytes(ENCODINGS[0]));
    }

    /**
     * Populate allProps with data from translation table. It will invoke the
     * ProgressDialog.setTaskName() method
     *
     * @throws IOException
     */
    public void loadTable() throws IOException {
        // Must run first, because addPropertyObjects resolves every parsed key through hashToUid
        // and panelUids.
        getUidMap();

        // Returns a reader that has already consumed the header, so langs is set before
        // parseValues sizes its arrays.
        BufferedReader reader = openTable();

        ProgressDialog.setTaskName(Messages
                .getString("progress.subtask.loading.information"));

        // Each load starts from an empty map; results of an earlier load are discarded.
        allProps = new HashMap<Long, List<UTF8Properties>>();
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                parsePropsLine(line, hashToUid);
            }
        } finally {
            MetaDataManager.tryClosing(reader);
        }
    }

    private BufferedReader openTable() throws IOException {
        BufferedReader reader = null;
        boolean ok = false;
        try {
            // parseLangsLine throws IllegalArgumentException when the first line doesn't start
            // with the header token, for example when a UTF-16 file is decoded as UTF-8. That
            // triggers the next encoding.
            for (String enc : ENCODINGS) {
                try {
                    reader = new BufferedReader(new InputStreamReader(
                            new FileInputStream(table), enc));
                    parseLangsLine(reader.readLine());
                    ok = true;
                    break;
                } catch (IllegalArgumentException e) {
                    // The failed reader is closed before the next attempt opens a new stream.
                    reader.close();
                    // throw exception if UTF-16BE failed
                    if (enc.equals(ENCODINGS[ENCODINGS.length - 1])) {
                        // The last encoding also failed, so the header error reaches the caller.
                        throw e;
                    }
                }
            }
            return reader;
        } finally {
            // On success the caller owns the reader and closes it; only an exception path closes
            // it here.
            if (!ok) {
                MetaDataManager.tryClosing(reader);
            }
        }
    }

    private void parsePropsLine(String line, Map<Long, Integer> idMap) {
        // Only the first tab matters here. Everything before it is keys; everything after it is
        // values.
        int firstDelim = line.indexOf(DELIM);

        // When a quote sits right before the tab, the last key ends one character earlier so that
        // the quote is excluded.
        boolean endQuote = firstDelim > 0 && (line.charAt(firstDelim - 1) == '"');

        if (firstDelim == -1) {
            Activator.log(IStatus.WARNING,
                    "[TTLoader] Line does not contain delimiters: " + line, null);
            return;
        }
        int start = line.charAt(0) == '"' ? 1 : 0;
        int end = 0;
        Map<Long, List<String>> idsAndKeys = new HashMap<Long, List<String>>();
        // Each ';' ends one key. When none is left, the key runs to the tab, or to the quote
        // before it. For "ID:3.Title.text;ID:3.Menu.2.label<tab>Hi", the first pass gets [0,15)
        // and the second gets [16,tab), after which end passes the tab and the loop stops.
        do {
            end = line.indexOf(KEY_SEPARATOR, end);
            end = end < 0 ? (endQuote ? firstDelim - 1 : firstDelim) : end;
            processKeySequence(line, start, end, idsAndKeys);
            end++;
            start = end;
        } while (end < firstDelim);

        String[] values = parseValues(line.substring(firstDelim + 1));
        // Column i fills the i-th property set of every identifier found on this line, with each
        // of that identifier's property keys.
        for (int i = 0; i < values.length; i++) {
            for (Long key : idsAndKeys.keySet()) {
                List<String> propertyKeys = idsAndKeys.get(key);
                for (String propertyKey : propertyKeys) {
                    if (propertyKey == null) {
                        continue;
                    }

                    List<UTF8Properties> list = allProps.get(key);
                    // No list exists when the key failed to parse or its identifier had no UID,
                    // and a list can be shorter than the columns.
                    if (list != null && list.size() > i && list.get(i) != null) {
                        UTF8Properties props = list.get(i);
                        // Empty cells set nothing, so that language simply lacks the property.
                        if (values[i] != null && values[i].length() > 0) {
                            props.setProperty(propertyKey, values[i]);
                        }
                    }
                }
            }
        }
    }

    private void processKeySequence(String line, int start, int end,
            Map<Long, List<String>> idsAndKeys) {
        // determine all ids
        // keys are of form:
        // ID:panelId.configName.[instanceId<Numeric>.]propertyKey
        ParseState state = ParseState.START;

        int panelId = -1;
        int instanceId = -1;
        String cfgName = null;
        String key = null;
        int keyStart = start;
        // Steps start forward over leading whitespace.
        for (; start < end && Character.isWhitespace(line.charAt(start)); start++) {

        }

        // Steps end back over whitespace.
        for (; start < end && Character.isWhitespace(line.charAt(end)); end--) {

        }
        // A blank key is logged and contributes no identifier.
        if (start >= end) {
            Activator.log(IStatus.ERROR, "[TTLoader] Empty key around " + start
                    + " at: " + line, null);
            return;
        }

        // pos is the read cursor. current collects the characters of the segment being read.
        int pos = 0;
        StringBuilder current = new StringBuilder();
        while (state != ParseState.FINISHED) {
            switch (state) {
            case START:
                // Every key must begin with "ID:"; anything else is logged as malformed.
                if (line.charAt(start) == 'I' && (end - start >= 2)
                        && line.charAt(start + 1) == 'D'
                        && line.charAt(start + 2) == ':') {
                    start += 3;
                    pos = start;
                    state = ParseState.PANEL_ID;
                } else {
                    processKeyError(line, keyStart, end);
                    return;
                }
                break;
            case PANEL_ID:
                // Reaching the end before a '.' means the key has no configuration part.
                if (pos >= end) {
                    processKeyError(line, keyStart, end);
                    return;
                }
                if (line.charAt(pos) == '.') {
                    try {
                        // "ID:3.Title.text" gives panelId 3; a non-numeric panel part such as
                        // "ID:x.Title.text" is rejected.
                        panelId = Integer.parseInt(current.toString());
                    } catch (NumberFormatException nfe) {
                        processKeyError(line, keyStart, end);
                        return;
                    }
                    pos++;
                    start = pos;
                    state = ParseState.CONFIGURATION;
                    current = new StringBuilder();
                } else {
                    current.append(line.charAt(pos++));
                }
                break;
            case CONFIGURATION:
                if (pos >= end) {
                    processKeyError(line, keyStart, end);
                    return;
                }
                if (line.charAt(pos) == '.') {
                    cfgName = current.toString();
                    if (cfgName.length() == 0) {
                        processKeyError(line, keyStart, end);
                        return;
                    }
                    pos++;
                    start = pos;
                    current = new StringBuilder();
                    int nextSep = line.indexOf('.', pos);
                    int nextPropSep = line.indexOf(KEY_SEPARATOR, pos);
                    // If the next ';' comes before the next '.', that dot belongs to a later key,
                    // so no instance segment follows. With no further dot, the rest is the key.
                    if ((nextPropSep != -1 && nextPropSep <= nextSep)
                            || nextSep == -1) {
                        state = ParseState.KEY;
                    } else {
                        state = ParseState.INSTANCE_ID;
                        // "ID:3.Menu.2.label" reads instance 2 and key "label".
                        // "ID:3.Menu.sub.label" has a non-digit segment, so the key becomes
                        // "sub.label".
                        for (int i = pos; i < nextSep; i++) {
                            if (!Character.isDigit(line.charAt(i))) {
                                state = ParseState.KEY;
                                break;
                            }
                        }
                    }
                } else {
                    current.append(line.charAt(pos++));
                }
                break;
            case INSTANCE_ID:
                // A '.' is guaranteed ahead, because CONFIGURATION saw one after a run of digits.
                if (line.charAt(pos) == '.') {
                    try {
                        instanceId = Integer.parseInt(current.toString());
                    } catch (NumberFormatException nfe) {
                        processKeyError(line, keyStart, end);
                        return;
                    }
                    pos++;
                    start = pos;
                    state = ParseState.KEY;
                    current = new StringBuilder();
                } else {
                    current.append(line.charAt(pos++));
                }
                break;
            case KEY:
                // The key runs to ';', tab, quote or end of line, not to end; dots stay part of
                // the key.
                if ((pos < line.length() && line.charAt(pos) != KEY_SEPARATOR)
                        && line.charAt(pos) != DELIM && line.charAt(pos) != '"') {
                    current.append(line.charAt(pos++));
                } else {
                    key = current.toString();
                    if (key.length() == 0) {
                        processKeyError(line, keyStart, end);
                        return;
                    }
                    state = ParseState.FINISHED;
                }
                break;
            default:
                processKeyError(line, keyStart, end);
                return;
            }
        }

        // Only a key that reached FINISHED gets here; every error path returned earlier.
        addPropertyObjects(key, cfgName, panelId, instanceId, idsAndKeys);
    }

    /**
     * Logs the key as it was before whitespace trimming.
     */
    private void processKeyError(String line, int start, int end) {
        Activator.log(IStatus.ERROR,
                "[TTLoader] Malformed key: " + line.substring(start, end), null);
    }

    private void addPropertyObjects(String key, String cfgName, int panelId,
            int instanceId, Map<Long, List<String>> idsAndKeys) {
        // add key to id -> keys map and map entry for id
        boolean sysCont = instanceId == 12345 && "CP-CONT".equals(cfgName);
        boolean system = !sysCont && SYSTEM_MESSAGES_HEADER.equals(cfgName);

        if (system) { // System messages take the configuration name from the key, up to the first dot
            // "Foo.title" becomes configuration "Foo" with key "title". A key with no dot, or with
            // a dot first or last, is rejected.
            int mark = key.indexOf('.');
            if (mark <= 0 || mark == key.length() - 1) {
                Activator.log(IStatus.ERROR,
                        "[TTLoader] Bad system entry: " + cfgName + '.' + key, null);
                return;
            }
            cfgName = key.substring(0, mark);
            key = key.substring(mark + 1, key.length());
        }

        // This is the same hash addIdMapEntry used, so the lookup in hashToUid matches the project
        // object.
        long idKey = calculateIdHash(cfgName, instanceId, panelId, sysCont);
        List<String> propertyKeys = idsAndKeys.get(idKey);
        if (propertyKeys == null) {
            propertyKeys = new ArrayList<String>();
            idsAndKeys.put(idKey, propertyKeys);
        }

        // Within one line a repeated key is listed once per identifier.
        if (!propertyKeys.contains(key)) {
            propertyKeys.add(key);
        }

        List<UTF8Properties> props;
        // Property sets are created only the first time an identifier appears anywhere in the
        // table. Later lines reuse them, so properties from several lines accumulate.
        props = allProps.get(idKey);
        if (props == null) {
            List<UTF8Properties> toAdd = new ArrayList<UTF8Properties>();
            for (String lang : langs) {
                UTF8Properties prop = new UTF8Properties();
                prop.cfgName = cfgName;
                prop.locale = lang;
                prop.panelId = panelId;
                prop.objectId = instanceId;
                Integer uid = hashToUid.get(idKey);
                // Without a UID, a panel-level entry (instanceId -1) falls back to its panel's
                // UID; other entries skip that language and log once per language.
                if (uid == null && (instanceId != -1 || !panelUids.containsKey(panelId))) {
                    Activator.log(IStatus.ERROR,
                            "Could not find UID for: " + cfgName + ':' + instanceId,
                            null);
                    continue;
                }
                prop.objectUid = uid == null ? panelUids.get(panelId) : uid;
                toAdd.add(prop);
            }
            // Stored even when empty, so the identifier isn't built again and its values are
            // ignored.
            allProps.put(idKey, toAdd);
        }
    }

    private long calculateIdHash(String cfgName,
                                 int id,
                                 int panelId,
                                 boolean sysCont) {
        // The upper 32 bits hold the configuration name's hashCode. The lower bits hold the
        // instance ID for objects, Integer.MAX_VALUE - panelId for panel-level entries (panel 3
        // gives 2147483644), or id | panelId for the "CP-CONT" case.
        return ((long) cfgName.hashCode()) << 32
                | (sysCont ? id | panelId
                           : id == -1
                                   ? Integer.MAX_VALUE - panelId // panel-level entry
                                   : id); // object entry
    }

    /**
     * Splits the value columns on tabs, one slot per language; columns beyond langs are dropped. A
     * quote that starts a field opens it, so tabs inside are kept. A doubled quote yields one
     * literal quote. A quote followed by a tab or the end of the line closes the field.
     */
    private String[] parseValues(String line) {
        String[] res = new String[langs.length];
        int index = 0;
        int lang = 0;
        int i = 0;
        int j = 0;
        boolean in = false;
        boolean escape = false;
        boolean quote = false;
        StringBuilder value = new StringBuilder();
        for (i = index; i < line.length(); i++) {
            char ch = line.charAt(i);
            switch (ch) {
            // Outside quotes a tab ends the current column.
            case DELIM:
                if (!in) {
                    if (lang < res.length) {
                        res[lang] = value.toString();
                    }
                    lang++;
                    value = new StringBuilder();
                    j++;
                } else {
                    quote = false;
                    value.append(ch);
                }
                break;
            case '"':
                if (!in) {
                    // A quote opens a quoted field only at the field's start; a quote in the
                    // middle of an unquoted value is not copied.
                    if (value.length() == 0) {
                        in = true;
                    }
                } else if (i > 1 && line.charAt(i - 1) == '"' && quote) {
                    value.append(ch);
                    quote = false;
                } else {
                    // A quote that isn't followed by a tab or the end may be the first of a
                    // doubled pair; the next character decides.
                    if (line.length() > i + 1 && line.charAt(i + 1) != DELIM) {
                        quote = true; // could be an end - next char will tell
                    } else {
                        quote = false;
                        in = false;
                    }
                }
                break;
            case '\\':
                // Backslash followed by n becomes a line break and sets escape so that the n is
                // skipped. Any other backslash is kept as is.
                if (i + 1 < line.length() && 'n' == line.charAt(i + 1)) {
                    escape = true;
                    value.append('\n');
                } else {
                    value.append(ch);
                }
                quote = false;
                break;
            case '\u2026':
                // An ellipsis character is written as three periods.
                value.append('.');
                value.append('.');
                value.append('.');
                quote = false;
                break;
            default:
                // Drops the n of a backslash-n pair.
                if (escape) {
                    escape = false;
                    break;
                }
                quote = false;
                value.append(ch);
            }
        }
        // The text after the final tab goes into the slot of its own column. Slots without a column
        // stay null and are skipped by the caller.
        if (lang < res.length) {
            res[lang] = value.toString();
        }
        return res;
    }

    private void parseLangsLine(String line) {
        // Decoding with a fixed byte order leaves a byte-order mark as the first character, so it
        // is removed before the header check.
        if (line.charAt(0) == 0xFEFF) { // byte-order mark
            line = line.substring(1);
        }
        // StringTokenizer skips empty tokens, so consecutive tabs in the header produce no empty
        // language.
        StringTokenizer st = new StringTokenizer(line,
                Character.toString(DELIM));
        String[] split = new String[st.countTokens()];
        for (int i = 0; i < split.length; i++) {
            split[i] = st.nextToken();
        }
        // The header token is matched case-insensitively and must be followed by at least one
        // language. Otherwise the IllegalArgumentException makes openTable try the next encoding.
        if (split.length >= 2 && LANGS_HEADER.equalsIgnoreCase(split[0])) {
            String[] langs = new String[split.length - 1];
            System.arraycopy(split, 1, langs, 0, langs.length);
            this.langs = langs;
        } else {
            throw new IllegalArgumentException("Invalid first line of TT");
        }
    }

    private void getUidMap() {
        // Both maps are rebuilt from the active project on every load.
        hashToUid = new HashMap<Long, Integer>();
        panelUids = new HashMap<Integer, Integer>();
        Project p = Project.getActiveProject();
        Map<String, UTF8Properties> alwaysPresent = LocalizationUtil
                .getAlwaysPresent(Messages.getLocale().toString());
        for (String level : p.getLevels()) {
            for (IPanel panel : p.getPanels(level)) {
                // Maps the panel's instance ID to its UID, the fallback used for panel-level
                // entries without their own hash.
                panelUids.put(panel.getInstanceID(null),
                        panel.getIppInstanceId());
                addToIdMap(panel, hashToUid, alwaysPresent);
                List<IObject> children = panel.getChildren();
                if (children != null) {
                    for (IObject child : children) {
                        // Child objects are registered under the value of
                        // panel.getInstanceID(panel) as their panel ID.
                        addToIdMap(child, panel.getInstanceID(panel), hashToUid);
                    }
                }
            }
        }
    }

    private void addToIdMap(IPanel panel, Map<Long, Integer> map,
            Map<String, UTF8Properties> alwaysPresent) {
        int instanceId = panel.getInstanceID(null);
        int uid = panel.getIppInstanceId();
        // Each configuration that isn't IPP-only is registered as a panel-level entry (id -1) that
        // maps to the panel's UID.
        for (PanelConfiguration cfg : PanelConfiguration.values()) {
            if (cfg.isIppOnly()) {
                continue;
            }
            addIdMapEntry(cfg.getName(), -1, instanceId, uid, map);
        }

        for (String cfgName : alwaysPresent.keySet()) {
            // always present configurations belong to the panel
            addIdMapEntry(cfgName, -1, instanceId, uid, map);
        }

        // Applications, wrappers and the welcome screen are registered as objects under this
        // panel's instance ID.
        for (IApplication app : panel.getApplications()) {
            addToIdMap(app, instanceId, map);
        }

        for (IContainer wrapper : panel.getWrappers().values()) {
            addToIdMap(wrapper, instanceId, map);
        }

        addToIdMap(panel.getWelcomeScreen(), instanceId, map);

        // Registers the fixed "CP-CONT" pairing with instance 12345, which addPropertyObjects
        // resolves through the same sysCont hash.
        addIdMapEntry("CP-CONT", 12345, instanceId, uid, map);
    }

    private void addToIdMap(IObject obj, int panelId, Map<Long, Integer> map) {
        int instanceId = obj.getInstanceID(null);
        int uid = obj.getIppInstanceId();
        // The object's node name serves as its configuration name, and each additional
        // configuration gets its own entry with the same UID.
        addIdMapEntry(obj.getNode().getName(), instanceId, panelId, uid, map);
        for (String addCfg : obj.getAdditionalConfigurations()) {
            addIdMapEntry(addCfg, instanceId, panelId, uid, map);
        }

        List<IObject> children = obj.getChildren();
        if (children != null) {
            for (IObject child : children) {
                // Descendants keep the panel ID of the panel being walked.
                addToIdMap(child, panelId, map);
            }
        }
    }

    private void addIdMapEntry(String cfgName, int id, int panelId, int uid,
            Map<Long, Integer> map) {
        // Uses the same sysCont test as addPropertyObjects so that both sides compute identical
        // hashes. A later entry with an equal hash replaces an earlier one.
        boolean sysCont = id == 12345 && "CP-CONT".equals(cfgName);
        long hash = calculateIdHash(cfgName, id, panelId, sysCont);
        map.put(hash, uid);
    }

    /**
     * Store the properties loaded by invoking {@link #loadTable()}
     *
     * @param dao
     *            The database connection
     */
    public void storeLoaded(IDBAccess dao) {
        // Nothing is stored unless loadTable has run.
        if (allProps == null) {
            return;
        }

        // Each property set is counted twice, once for the delete and once for the store, plus
        // 1000 for the final steps. For 10 identifiers in 3 languages, t is 60 and the maximum is
        // 1060.
        int t = 0;
        for (List<UTF8Properties> list : allProps.values()) {
            t += list.size();
        }
        t *= 2;
        ProgressDialog.setMax(t + 1000);

        // All deletes run before any store, so no stored set is followed by a delete for the same
        // UID and locale. Several identifiers, such as a panel's configurations, share one UID.
        for (List<UTF8Properties> list : allProps.values()) {
            for (UTF8Properties prop : list) {
                ProgressDialog.setProgress(ProgressDialog.IMPORT_TT,
                        ProgressDialog.getProgress() + 1);
                dao.delete(prop.objectUid, prop.locale);
            }
        }

        for (List<UTF8Properties> list : allProps.values()) {
            for (UTF8Properties prop : list) {
                dao.store(prop);
                ProgressDialog.setProgress(ProgressDialog.IMPORT_TT,
                        ProgressDialog.getProgress() + 1);
            }
        }
        // A single commit covers every delete and store.
        dao.commit();
        ProgressDialog.setProgress(ProgressDialog.IMPORT_TT, ProgressDialog
                .getProgress() + 100);

        // Defragmenting happens after the commit; each of these final steps adds 100 to the
        // progress.
        dao.defragment();
        ProgressDialog.setProgress(ProgressDialog.IMPORT_TT, ProgressDialog
                .getProgress() + 100);
    }

    /**
     * Returns the first language column, or null while no header has been read.
     */
    public String getDefaultLanguage() {
        return langs == null || langs.length == 0 ? null : langs[0];
    }
}
