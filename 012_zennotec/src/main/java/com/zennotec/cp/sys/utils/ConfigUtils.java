/*
 * Gathers static helpers for configuration property values and project archives. Property values
 * move between three forms: a text value with a type name (createPropertyValue,
 * getPropertyTypeAsString), a tagged binary form written by writePropertyValue and read back by
 * readPropertyValue using the ConfigNode type-byte constants, and Java objects passed through
 * fromPool so that equal Boolean and Number values share one instance. Slash-separated paths are
 * split into and joined from string arrays, and byte and short arrays are decoded from comma
 * lists. validateCPProject checks a zip archive's summed entry CRCs against its manifest, and the
 * remaining helpers escape XML text, detect right-to-left characters and print a ConfigNode tree
 * with its properties.
 */
package com.zennotec.cp.sys.utils;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DP2Bit;
import com.zennotec.cp.sys.dpe.DPColor;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.dpe.DPLanguage;
import com.zennotec.cp.sys.dpe.DPScene;
import com.zennotec.cp.sys.dpe.DPTime;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ConfigUtils {
    /**
     * Result codes of validateCPProject; that method returns OK, INCORRECT or UNSUPPORTED.
     */
    public static final int PROJECT_STATUS_OK = 0;
    public static final int PROJECT_STATUS_INCORRECT = 1;
    public static final int PROJECT_STATUS_UNSUPPORTED = 2;
    public static final int PROJECT_STATUS_UNSUPPORTED_PANEL_SIZE = 3;


    /**
     * Markers that decodeByte tests for sign, radix prefix and a ".0" fraction.
     */
    public static final String MINUS_CHAR = "-";                // NOI18N
    public static final String DIEZ_CHAR = "#";                 // NOI18N
    public static final String ZERO_CHAR = "0";                 // NOI18N
    public static final String RAD16_0x = "0x";                 // NOI18N
    public static final String RAD16_0X = "0X";                 // NOI18N
    public static final String DOT_ZERO = ".0";                 // NOI18N


    // shared instances of Boolean and Number property values
    private static WeakHashMap pool = new WeakHashMap(101);


    /**
     * Lookup table indexed by character code below 128; a non-null entry is the XML entity that
     * escapeText substitutes for that character, and the remaining entries stay null so those
     * characters pass through unchanged.
     */
    private static final String[] chars = new String[128];

    static {
        // XML escapes for the special characters
        chars['&'] = "&amp;";    // NOI18N
        chars['<'] = "&lt;";    // NOI18N
        chars['>'] = "&gt;";    // NOI18N
        chars['"'] = "&quot;";    // NOI18N
        chars['\''] = "&#039;";    // NOI18N
    }

    /**
     * Builds a copy of s in which the five characters with table entries are replaced, e.g. a<b &
     * "c" becomes a&lt;b &amp; &quot;c&quot;. Characters at or above 128 are copied as they are
     * because the c < 128 test guards the table index.
     */
    public static String escapeText(String s) {
        StringBuffer escapedText = new StringBuffer();

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            if (c < 128 && chars[c] != null) {
                escapedText.append(chars[c]);
            } else {
                escapedText.append(c);

            }
        }
        return escapedText.toString();
    }


    /**
     * Maps a value's runtime class to the type name that createPropertyValue0 accepts, so a value
     * saved as text with this name can be parsed back. An unsupported class is printed and
     * rejected with IllegalArgumentException.
     */
    public static String getPropertyTypeAsString(Object value) {
        if (value instanceof String) {
            return "string";    // NOI18N
        } else if (value instanceof Integer) {
            return "int";        // NOI18N
        } else if (value instanceof Byte) {
            return "byte";    // NOI18N
        } else if (value instanceof Boolean) {
            return "boolean";    // NOI18N
        } else if (value instanceof Long) {
            return "long";        // NOI18N
        } else if (value instanceof Double) {
            return "double";    // NOI18N
        } else if (value instanceof Float) {
            return "float";        // NOI18N
        } else if (value instanceof byte[]) {
            return "byte[]";    // NOI18N
        } else if (value instanceof DP2Bit) {
            return "DP2Bit";    // NOI18N
        } else if (value instanceof DPDate) {
            return "DPDate";    // NOI18N
        } else if (value instanceof DPDimming) {
            return "DPDimming";    // NOI18N
        } else if (value instanceof DPScene) {
            return "DPScene";    // NOI18N
        } else if (value instanceof DPTime) {
            return "DPTime";    // NOI18N
        } else if (value instanceof DPLanguage) {
            return "DPLanguage";    // NOI18N
        } else if (value instanceof DPColor) {
            return "DPColor";    // NOI18N
        } else if (value instanceof short[]) {
            return "short[]";    // NOI18N
        } else {
            System.out.println("UNKNOWN PROPERTY CLASS TYPE: " + value.getClass().getName());    // NOI18N
            throw new IllegalArgumentException("Not supported config property value object: " + value.getClass().getName());    // NOI18N
        }
    }

    /**
     * Gives the ConfigNode type byte for plain Java values and the two array types. Unlike
     * writePropertyValue it has no branch for the DP value classes, so those, like any other
     * class, are printed and yield -1 instead of an exception.
     */
    public static byte getPropertyTypeAsByte(Object value) {
        if (value instanceof String) {
            return ConfigNode.STRING_PROPERTY_TYPE;
        } else if (value instanceof Integer) {
            return ConfigNode.INT_PROPERTY_TYPE;
        } else if (value instanceof Byte) {
            return ConfigNode.BYTE_PROPERTY_TYPE;
        } else if (value instanceof Boolean) {
            return ConfigNode.BOOLEAN_PROPERTY_TYPE;
        } else if (value instanceof Long) {
            return ConfigNode.LONG_PROPERTY_TYPE;
        } else if (value instanceof Double) {
            return ConfigNode.DOUBLE_PROPERTY_TYPE;
        } else if (value instanceof Float) {
            return ConfigNode.FLOAT_PROPERTY_TYPE;
        } else if (value instanceof byte[]) {
            return ConfigNode.BYTE_ARRAY_PROPERTY_TYPE;
        } else if (value instanceof short[]) {
            return ConfigNode.SHORT_ARRAY_PROPERTY_TYPE;
        } else {
            System.out.println("UNKNOWN PROPERTY CLASS TYPE: " + value.getClass().getName());    // NOI18N
            return -1;
        }
    }

    /**
     * Empties the Boolean/Number pool, so later fromPool calls start new shared instances; strings
     * are unaffected because they go through String.intern.
     */
    public static void resetPool() {
        pool.clear();
    }

    public static String fromPool(String s) {
        return s.intern();
    }

    /**
     * Returns an instance equal to o that is shared: strings are interned, and a Boolean or Number
     * is looked up in pool by equals. If a live equal instance is found it replaces o; otherwise o
     * itself becomes the pooled instance. Other objects, including arrays and DP values, are
     * returned unchanged.
     */
    public static Object fromPool(Object o) {

        if (o instanceof String) {
            o = fromPool((String) o);
        } else if (o instanceof Boolean || o instanceof Number) {
            // WeakHashMap holds its keys weakly and the stored value is a WeakReference, so a
            // pooled instance can be collected once nothing else refers to it; a cleared reference
            // reads as null and is replaced below.
            WeakReference ref = (WeakReference) pool.get(o);
            Object o1 = ref != null ? ref.get() : null;
            if (o1 != null) {
                o = null;
                o = o1;
            } else {
                pool.put(o, new WeakReference(o));
            }
        }
        return o;
    }

    /**
     * Parses a text value for the given type name and passes the result through fromPool, so the
     * same Integer text parsed twice comes back as the same object.
     */
    public static Object createPropertyValue(String valueStr, String type) {
        Object o = createPropertyValue0(valueStr, type);
        return fromPool(o);
    }

    /**
     * Chooses the parser from the first character and the length of the type name rather than
     * comparing whole strings; a null type means string. Any RuntimeException from a parser,
     * including the unsupported-type exception, is printed and rethrown as
     * IllegalArgumentException naming both the value and the type.
     */
    private static Object createPropertyValue0(String valueStr, String type) {
        try {
            if (type == null) {
                type = "string";    // NOI18N
            }

            int typeSize = type.length();
            // Example: "DPScene" starts with 'D', has length 7 and 'S' at index 2, so it is parsed
            // as DPScene; "long" is chosen by its 'l' alone.
            switch (type.charAt(0)) {
            // DP type names: length 6 with index 2 being '2', 'D' or 'T' selects DP2Bit, DPDate or
            // DPTime; length 7 with 'S' or 'C' selects DPScene or DPColor; lengths 9 and 10 select
            // DPDimming and DPLanguage. Any other 'D' name breaks out to the unsupported-type
            // exception.
            case 'D':
                if (typeSize == 6) {
                    char char3 = type.charAt(2);
                    if (char3 == '2') {
                        return new DP2Bit(valueStr);
                    }
                    if (char3 == 'D') {
                        return new DPDate(valueStr);
                    }
                    if (char3 == 'T') {
                        return new DPTime(valueStr);
                    }
                }
                if (typeSize == 7) {
                    char char3 = type.charAt(2);
                    if (char3 == 'S') {
                        return new DPScene(valueStr);
                    }
                    if (char3 == 'C') {
                        return new DPColor(valueStr);
                    }
                }
                if (typeSize == 9) {
                    return new DPDimming(valueStr);
                }
                if (typeSize == 10) {
                    return new DPLanguage(valueStr);
                }
                break;
            // Seven characters is "boolean", four is "byte", six is "byte[]".
            case 'b':    // boolean byte byte[]
                if (typeSize == 7) {
                    // Only the length of the value is checked: any four-character text such as
                    // "true" or "TRUE" gives TRUE, and everything else, including "false", gives
                    // FALSE.
                    return valueStr.length() == 4 ? Boolean.TRUE : Boolean.FALSE;
                } else if (typeSize == 4) {
                    // Byte.parseByte accepts decimal -128..127 only; hex and octal forms are
                    // handled by decodeByte in the byte[] branch.
                    return new Byte(Byte.parseByte(valueStr));
                } else if (typeSize == 6)    // byte[]
                {
                    byte[] value = null;
                    try {
                        // The byte[] text is a comma list such as "0x0A, 12, -1". A decoding
                        // failure is printed and turned into IllegalArgumentException, which the
                        // outer catch wraps again with the value and type.
                        value = ConfigUtils.decodeByteArray(valueStr);
                        return value;
                    } catch (Exception e) {
                        System.out.println("FAILED TO DECODE BYTE[] '" + valueStr + "'");    // NOI18N
                        throw new IllegalArgumentException(e.getMessage());
                    }
                }
            case 'd':
                return new Double(Double.parseDouble(valueStr));
            case 'f':
                return new Float(Float.parseFloat(valueStr));
            // Six characters is "string", returned as the text itself; seven is "short[]", a comma
            // list of decimal shorts.
            case 's':    // string short[]
                if (typeSize == 6) {
                    return valueStr;
                } else if (typeSize == 7)    // short[]
                {
                    short[] value = null;
                    try {
                        value = ConfigUtils.decodeShortArray(valueStr);
                        return value;
                    } catch (Exception e) {
                        System.out.println("FAILED TO DECODE SHORT[] '" + valueStr + "'");    // NOI18N
                        throw new IllegalArgumentException(e.getMessage());
                    }
                }
            case 'i':
                return new Integer(Integer.parseInt(valueStr));
            case 'l':
                return new Long(Long.parseLong(valueStr));
            default:
                break;
            }
            throw new IllegalArgumentException("Not supported property type '" + type + "'");    // NOI18N
        } catch (RuntimeException re) {
            String message = "Invalid value: '" + valueStr + "' or type: '" + type + "', problem: " + re.getMessage();    // NOI18N
            System.out.println(message);
            re.printStackTrace();
            throw new IllegalArgumentException(message);
        }
    }


    /**
     * Splits a path on '/' into its non-empty segments, because StringTokenizer skips empty
     * tokens: "/a//b/" gives {"a", "b"}, and an empty path gives a zero-length array. The array is
     * sized by countTokens before the loop fills it.
     */
    public static String[] pathToTree(String path) {
        StringTokenizer st = new StringTokenizer(path, "/");    // NOI18N
        String[] tree = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); i++) {
            tree[i] = st.nextToken();
        }
        return tree;
    }

    /**
     * StringTokenizer treats each character of deliter as a separate delimiter, so "/." splits on
     * either character.
     */
    public static String[] pathToTree(String path, String deliter) {
        StringTokenizer st = new StringTokenizer(path, deliter);
        String[] tree = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); i++) {
            tree[i] = st.nextToken();
        }
        return tree;
    }

    /**
     * Joins segments with '/' and no leading or trailing separator, so {"a", "b"} gives "a/b"; a
     * leading slash dropped by pathToTree is not restored. Null gives an empty string, and null
     * elements are appended as "null".
     */
    public static String treeToPath(String[] tree) {
        if (tree == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tree.length; i++) {
            sb.append(tree[i]);
            if (i < tree.length - 1) {
                sb.append("/");    // NOI18N
            }
        }
        return sb.toString();
    }

    public static String treeToPath(String[] tree, String deliter) {
        if (tree == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tree.length; i++) {
            sb.append(tree[i]);
            if (i < tree.length - 1) {
                sb.append(deliter);
            }
        }
        return sb.toString();
    }

    /**
     * Concatenates two segment arrays into a new array, tree first. When one argument is null the
     * other array itself is returned rather than a copy, and two nulls return null.
     */
    public static String[] combineTree(String[] tree, String[] subTree) {
        if (tree == null) {
            return subTree;
        }
        if (subTree == null) {
            return tree;
        }

        String[] newarray = new String[tree.length + subTree.length];
        System.arraycopy(tree, 0, newarray, 0, tree.length);
        System.arraycopy(subTree, 0, newarray, tree.length, subTree.length);
        return newarray;
    }

    /**
     * Creates an empty ConfigNode and fills it through its own readExternal, so the stream layout
     * is defined by ConfigNode, not here.
     */
    public static ConfigNode readConfigNode(DataInputStream in) throws Exception {
        ConfigNode configNode = new ConfigNode();
        configNode.readExternal(in);
        return configNode;
    }

    public static void writeConfigNode(DataOutputStream out, ConfigNode configNode) throws Exception {
        configNode.writeExternal(out);
    }

    /**
     * Same pattern for StateNode: construct it empty, then call readExternal.
     */
    public static StateNode readStateNode(DataInputStream in) throws Exception {
        StateNode stateNode = new StateNode();
        stateNode.readExternal(in);
        return stateNode;
    }

    public static void writeStateNode(DataOutputStream out, StateNode stateNode) throws Exception {
        stateNode.writeExternal(out);
    }

    /**
     *
     * @param in DataInput
     * @return Object
     * @throws IOException
     */
    public static Object readPropertyValue(DataInput in) throws IOException {
        // Reads one tagged value and passes it through fromPool, as createPropertyValue does for
        // text values.
        Object o = readPropertyValue0(in);
        return fromPool(o);
    }

    /**
     * Largest first allocation when reading an array whose length comes from the stream; the
     * buffer then grows only as data actually arrives.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * Reads exactly size bytes but allocates step by step: a length of 20000 starts with 8192
     * bytes, grows to 16384, then to min(20000, 32768) = 20000, reading the gap each time. A
     * length field far larger than the remaining data ends in EOFException from readFully instead
     * of one huge allocation up front. The final array is exactly size long; size 0 gives an empty
     * array and a negative size throws IOException.
     */
    private static byte[] readByteArray(DataInput in, int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid array size: " + size);    // NOI18N
        }
        byte[] value = new byte[Math.min(size, READ_CHUNK_SIZE)];
        int read = 0;
        while (read < size) {
            if (read == value.length) {
                // Doubling is computed in long and capped at size, so the new length cannot
                // overflow int or exceed the declared count.
                byte[] grown = new byte[(int) Math.min((long) size, (long) value.length * 2)];
                System.arraycopy(value, 0, grown, 0, read);
                value = grown;
            }
            int n = value.length - read;
            in.readFully(value, read, n);
            read += n;
        }
        return value;
    }

    /**
     * Short counterpart of readByteArray, reading one big-endian short per element with the same
     * capped doubling; for example, 10000 shorts allocate 8192 and then 10000.
     */
    private static short[] readShortArray(DataInput in, int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid array size: " + size);    // NOI18N
        }
        short[] value = new short[Math.min(size, READ_CHUNK_SIZE)];
        for (int i = 0; i < size; i++) {
            if (i == value.length) {
                short[] grown = new short[(int) Math.min((long) size, (long) value.length * 2)];
                System.arraycopy(value, 0, grown, 0, i);
                value = grown;
            }
            value[i] = in.readShort();
        }
        return value;
    }

    /**
     * Reads a one-byte type tag followed by the payload that writePropertyValue emits for that
     * tag. An unknown tag is printed and rejected with IllegalArgumentException rather than
     * IOException.
     */
    private static Object readPropertyValue0(DataInput in) throws IOException {
        byte type = in.readByte();

        switch (type) {
        case ConfigNode.STRING_PROPERTY_TYPE:
            return in.readUTF();
        case ConfigNode.INT_PROPERTY_TYPE:
            return new Integer(in.readInt());
        case ConfigNode.BYTE_PROPERTY_TYPE:
            return new Byte(in.readByte());
        case ConfigNode.BOOLEAN_PROPERTY_TYPE:
            return new Boolean(in.readBoolean());
        case ConfigNode.LONG_PROPERTY_TYPE:
            return new Long(in.readLong());
        case ConfigNode.DOUBLE_PROPERTY_TYPE:
            return new Double(in.readDouble());
        case ConfigNode.FLOAT_PROPERTY_TYPE:
            return new Float(in.readFloat());
        case ConfigNode.BYTE_ARRAY_PROPERTY_TYPE:
            // Array payloads are a four-byte count followed by the elements; readByteArray checks
            // and uses the count.
            int size = in.readInt();
            return readByteArray(in, size);
        case ConfigNode.DP2Bit_PROPERTY_TYPE:
            // Java evaluates constructor arguments left to right, so multi-field values are read
            // in the order they were written: control then value here, day, month, year for
            // DPDate, and day, hours, minutes, seconds for DPTime.
            return new DP2Bit(in.readBoolean(), in.readBoolean());
        case ConfigNode.DPDate_PROPERTY_TYPE:
            return new DPDate(in.readInt(), in.readInt(), in.readInt());
        case ConfigNode.DPDimming_PROPERTY_TYPE:
            return new DPDimming(in.readBoolean(), in.readByte());
        case ConfigNode.DPScene_PROPERTY_TYPE:
            return new DPScene(in.readByte(), in.readByte());
        case ConfigNode.DPTime_PROPERTY_TYPE:
            return new DPTime(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        case ConfigNode.SHORT_ARRAY_PROPERTY_TYPE:
            // read size
            int shortsize = in.readInt();

            // create needed size of short array and fill it
            return readShortArray(in, shortsize);

        case ConfigNode.DPLanguage_PROPERTY_TYPE:
            return new DPLanguage(in.readUTF());
        case ConfigNode.DPColor_PROPERTY_TYPE:
            return new DPColor(in.readUTF());
        default:
            System.out.println("UNKNOWN PROPERTY TYPE: " + type);

            throw new IllegalArgumentException("Not supported property type: " + type);
        }
    }

    /**
     *
     * @param out DataOutput
     * @param value Object
     * @throws IOException
     */
    public static void writePropertyValue(DataOutput out, Object value) throws IOException {
        // serialize value
        if (value instanceof String) {
            // Each branch writes the ConfigNode type byte first and then the payload that
            // readPropertyValue0 expects for that tag, so changing one side alone breaks reading
            // of existing data. Strings use writeUTF, which throws when the encoded form exceeds
            // 65535 bytes.
            String pValue = (String) value;
            out.writeByte(ConfigNode.STRING_PROPERTY_TYPE);
            out.writeUTF(pValue);
        } else if (value instanceof Integer) {
            int pValue = ((Integer) value).intValue();
            out.writeByte(ConfigNode.INT_PROPERTY_TYPE);
            out.writeInt(pValue);
        } else if (value instanceof Byte) {
            byte pValue = ((Byte) value).byteValue();
            out.writeByte(ConfigNode.BYTE_PROPERTY_TYPE);
            out.writeByte(pValue);
        } else if (value instanceof Boolean) {
            boolean pValue = ((Boolean) value).booleanValue();
            out.writeByte(ConfigNode.BOOLEAN_PROPERTY_TYPE);
            out.writeBoolean(pValue);
        } else if (value instanceof Long) {
            long pValue = ((Long) value).longValue();
            out.writeByte(ConfigNode.LONG_PROPERTY_TYPE);
            out.writeLong(pValue);
        } else if (value instanceof Double) {
            double pValue = ((Double) value).doubleValue();
            out.writeByte(ConfigNode.DOUBLE_PROPERTY_TYPE);
            out.writeDouble(pValue);
        } else if (value instanceof Float) {
            float pValue = ((Float) value).floatValue();
            out.writeByte(ConfigNode.FLOAT_PROPERTY_TYPE);
            out.writeFloat(pValue);
        } else if (value instanceof byte[]) {
            byte[] pValue = (byte[]) value;
            out.writeByte(ConfigNode.BYTE_ARRAY_PROPERTY_TYPE);
            out.writeInt(pValue.length);
            // The raw bytes follow their count with no per-element framing, so the reader relies
            // on the count alone.
            out.write(pValue);
        } else if (value instanceof DP2Bit) {
            DP2Bit pValue = (DP2Bit) value;
            out.writeByte(ConfigNode.DP2Bit_PROPERTY_TYPE);
            out.writeBoolean(pValue.getControl());
            out.writeBoolean(pValue.getValue());
        } else if (value instanceof DPDimming) {
            DPDimming pValue = (DPDimming) value;
            out.writeByte(ConfigNode.DPDimming_PROPERTY_TYPE);
            out.writeBoolean(pValue.getControl());
            // writeByte writes only the low eight bits of its argument, and the reader takes it
            // back with readByte.
            out.writeByte(pValue.getValue());
        } else if (value instanceof DPScene) {
            DPScene pValue = (DPScene) value;
            out.writeByte(ConfigNode.DPScene_PROPERTY_TYPE);
            out.writeByte(pValue.getSceneNumber());
            out.writeByte(pValue.getActionType());
        } else if (value instanceof DPTime) {
            DPTime pValue = (DPTime) value;
            out.writeByte(ConfigNode.DPTime_PROPERTY_TYPE);
            out.writeInt(pValue.getDay());
            out.writeInt(pValue.getHours());
            out.writeInt(pValue.getMinutes());
            out.writeInt(pValue.getSeconds());
        } else if (value instanceof DPDate) {
            DPDate pValue = (DPDate) value;
            out.writeByte(ConfigNode.DPDate_PROPERTY_TYPE);
            out.writeInt(pValue.getDay());
            out.writeInt(pValue.getMonth());
            out.writeInt(pValue.getYear());
        } else if (value instanceof DPColor) {
            DPColor pValue = (DPColor) value;
            out.writeByte(ConfigNode.DPColor_PROPERTY_TYPE);
            // DPColor and DPLanguage travel as their string form and are rebuilt through their
            // String constructors on read.
            out.writeUTF(pValue.getAsString());
        } else if (value instanceof DPLanguage) {
            DPLanguage pValue = (DPLanguage) value;
            out.writeByte(ConfigNode.DPLanguage_PROPERTY_TYPE);
            out.writeUTF(pValue.getAsString());
        } else if (value instanceof short[]) {
            short[] pValue = (short[])value;

            out.writeByte(ConfigNode.SHORT_ARRAY_PROPERTY_TYPE);

            out.writeInt(pValue.length);

            // iterate thru short-array and write each short value
            for (int i = 0; i < pValue.length; i++) {
                out.writeShort(pValue[i]);
            }
        } else {
            System.out.println("UNKNOWN PROPERTY CLASS VALUE: " + value.getClass().getName());    // NOI18N
            throw new IllegalArgumentException("Not supported property value object: " + value.getClass().getName());    // NOI18N
        }
    }


    /**
     *
     * @param bytestr String
     * @throws Exception
     * @return byte[]
     */
    public static byte[] decodeByteArray(String bytestr) throws Exception {
        // Parses a comma list such as "0x1F, 010, -3" into bytes through decodeByte, giving {31,
        // 8, -3}. Any element that decodeByte rejects aborts the whole array with
        // NumberFormatException.
        String[] str = parseArray(bytestr);
        return initByteArray(str);
    }

    /**
     *
     * @param shortstr String
     * @throws Exception
     * @return short[]
     */
    public static short[] decodeShortArray(String shortstr) throws Exception {
        // Parses a comma list of decimal shorts, e.g. " 1, -2 ,300" gives {1, -2, 300};
        // Short.parseShort rejects hex and out-of-range text.
        String[] str = parseArray(shortstr);
        return initShortArray(str);
    }

    /**
     * Splits on commas and trims each piece. StringTokenizer drops empty pieces, so "1,,2" has two
     * elements and an empty string yields a zero-length array.
     */
    private static String[] parseArray(String arraystr) throws Exception {
        StringTokenizer st = new StringTokenizer(arraystr, ",");    // NOI18N
        String[] str = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); i++) {
            str[i] = st.nextToken().trim();
        }
        return str;
    }

    private static byte[] initByteArray(String[] str) throws Exception {
        byte[] bytearray = new byte[str.length];
        for (int i = 0; i < str.length; i++) {
            bytearray[i] = decodeByte(str[i]);
        }
        return bytearray;
    }

    private static short[] initShortArray(String[] str) throws Exception {
        short[] shortarray = new short[str.length];
        for (int i = 0; i < str.length; i++) {
            shortarray[i] = Short.parseShort(str[i]);
        }
        return shortarray;
    }

    /**
     * Converts decimal, hex (0x, 0X or #) and octal (leading 0) text to a byte and also accepts a
     * ".0" fraction. The text is parsed as an int and then narrowed, so out-of-range input wraps
     * instead of failing: "255" gives -1 and "0x100" gives 0. Parse errors surface as
     * NumberFormatException naming the text after truncation.
     */
    public static byte decodeByte(String nm) throws NumberFormatException {
        int radix = 10;
        int index = 0;
        boolean negative = false;
        Integer result;

        // A leading minus is remembered and skipped; it is put back in front of the digits before
        // parsing so that Integer.valueOf applies the sign.
        if (nm.startsWith(MINUS_CHAR)) {
            negative = true;
            index++;
        }
        // Everything from the first ".0" onward is dropped, so "12.0" becomes "12"; this also cuts
        // "1.05" to "1".
        int ind = nm.indexOf(DOT_ZERO);
        if (ind != -1) {
            nm = nm.substring(0, ind);
        }

        // Check if radix is 16
        if (nm.startsWith(RAD16_0x, index) || nm.startsWith(RAD16_0X, index)) {
            index += 2;
            radix = 16;
        } else {
            // Check for radix specifier '#' that denote radix 16
            if (nm.startsWith(DIEZ_CHAR, index)) {
                index++;
                radix = 16;
            } else {
                // Check for radix 8
                if (nm.startsWith(ZERO_CHAR, index) && nm.length() > 1 + index) {
                    // A leading 0 means octal only when more characters follow, so "0" stays
                    // decimal zero while "010" is 8.
                    index++;
                    radix = 8;
                }
            }
        }
        // A second sign after the prefix, as in "0x-5" or "--5", is rejected here.
        if (nm.startsWith(MINUS_CHAR, index)) {
            throw new NumberFormatException("Negative sign in wrong position");
        }
        try {
            // Trace for "-0x1F": index is 1 after the sign and 3 after the prefix, and the
            // constant "-1F" in radix 16 gives -31.
            String constant = negative ? new String(MINUS_CHAR + nm.substring(index)) : nm.substring(index);
            result = Integer.valueOf(constant,radix);
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Can not cast to byte'" + nm + "'");
        }
        return result.byteValue();
    }


    public static String toHex(byte[] array) {
        if (array == null || array.length == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < array.length; i++) {
            // Masking with 0xff turns the signed byte into 0..255 so negatives print as two
            // digits, e.g. -1 becomes FF; single digits get a leading zero, giving output like
            // "0x0A, 0xFF", which decodeByteArray reads back to the same bytes.
            String bs = Integer.toHexString(array[i] & 0xff);
            bs = bs.toUpperCase();
            if (bs.length() == 1) {
                bs = "0" + bs;    // NOI18N
            }
            sb.append("0x").append(bs);
            if (i < array.length - 1) {
                sb.append(", ");
            }
        }

        return sb.toString();
    }

    private static final long NUM = 0x2848557cf9c5496aL;
    private static final long OK_CRC = 1715574034679341724L;

    /**
     * Manifest attribute names looked up by validateCPProject.
     */
    private static final String CONFIG_CHECKSUM_MF = "Config-Checksum";
    private static final String PANEL_VERSION_MF = "Panel-Version";
    public  static final String DISPLAY_SIZE_MF = "Display-Size";


    /**
     * Opens the archive, adds the CRC-32 of each entry except META-INF/manifest.mf into a long,
     * then reads the manifest. A missing manifest, checksum or version attribute, a non-numeric
     * checksum, any exception while reading, or a checksum mismatch gives INCORRECT. A version
     * other than R3.1 gives UNSUPPORTED before the checksum is compared. The zip file is closed on
     * each return path.
     */
    public static int validateCPProject(String file) {
        long crc = 0;
        ZipFile zFile = null;
        try {
            zFile = new ZipFile(file);
            Enumeration entries = zFile.entries();
            ZipEntry mf = null;

            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                // The name comparison is exact and case-sensitive, so a manifest stored under
                // another spelling is added to the sum like any other entry and is not found.
                if ("META-INF/manifest.mf".equals(entry.getName())) {    // NOI18N
                    mf = entry;
                    continue;
                }

                // The total does not depend on entry order, and overflow wraps silently in long
                // arithmetic.
                crc += entry.getCrc();
            }

            if (mf == null) {
                zFile.close();
                return PROJECT_STATUS_INCORRECT;
            }

            Hashtable manifest = parseManifest(zFile.getInputStream(mf));
            String crcS = (String) manifest.get(CONFIG_CHECKSUM_MF);
            String verS = (String) manifest.get(PANEL_VERSION_MF);
            String sizeS = (String) manifest.get(DISPLAY_SIZE_MF);

            zFile.close();

            if (crcS == null) {
                return PROJECT_STATUS_INCORRECT;
            }

            if (verS == null) {
                return PROJECT_STATUS_INCORRECT;
            }

            if (!verS.equals("R3.1")) {
                return PROJECT_STATUS_UNSUPPORTED;
            }

            // A NumberFormatException from parseLong is caught below and gives INCORRECT.
            long zCRC = Long.parseLong(crcS);
            // The archive passes when the stored checksum equals OK_CRC or equals the computed sum
            // XORed with NUM.
            if (zCRC == OK_CRC || (crc ^ NUM) == zCRC) {
                return PROJECT_STATUS_OK;
            } else {
                return PROJECT_STATUS_INCORRECT;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (zFile != null) {
                try {
                    zFile.close();
                } catch (Exception e) { ;}
            }

            return PROJECT_STATUS_INCORRECT;
        }
    }


    /**
     * Reads key: value lines into a Hashtable. Blank lines and lines starting with '#' are
     * skipped, and lines without a colon are ignored; the key is everything before the first
     * colon, untrimmed, and the value is the trimmed rest. A repeated key keeps the last value.
     * The stream is decoded with the platform default charset and is not closed here.
     */
    public static Hashtable parseManifest(InputStream in) throws Exception {
        Hashtable table = new Hashtable();
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        String line = null;
        while ((line = r.readLine()) != null) {
            if (line.length() == 0 || line.startsWith("#")) {    // NOI18N
                continue;
            }
            int index = line.indexOf(":");    // NOI18N
            if (index == -1) {
                continue;
            }
            String key = line.substring(0, index);
            String value = line.substring(index + 1, line.length()).trim();

            table.put(key, value);
        }

        return table;
    }

    public static void createDir(String dirPath) {
        File newdir = new File(dirPath);

        // If the directory does not exist, create it.
        if (!newdir.exists()) {
            newdir.mkdirs();
        }
    }


    /**
     * Returns true as soon as any character has strong right-to-left directionality (class R or
     * AL); an empty string, digits and neutral characters give false.
     */
    public static boolean isBidiText(String text) {
        for (int i = 0; i < text.length(); i++) {
            int dir = Character.getDirectionality(text.charAt(i));
            boolean isRTL = dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
            if (isRTL) {
                return true;
            }
        }

        return false;
    }


    //=========================================CONFIG QUERY TOOL===================================
    // ================== Add dump feature to view whole config xml tree =======================

    public static void printNodeTree(boolean dumpProps, ConfigNode node, PrintStream out) {
        out.println(node.getName());
        if (dumpProps) {
            // Root properties are treated as position 0 of childrenCount + 1, so they get a "|  "
            // rail whenever the root has children and a blank rail when it has none.
            printProps(" ", node, out, 0, node.getChildrenCount() + 1);
        }
        printNodeTree(" ", dumpProps, node, out);
    }

    /**
     * Draws each child as "+--name" under the current inset. The last child's subtree is indented
     * with spaces and the others with "|  ", so the vertical rail continues only while siblings
     * remain below.
     */
    private static void printNodeTree(String inset, boolean dumpProps, ConfigNode node, PrintStream out) {
        int c = node.getChildrenCount();
        for (int i = 0; i < c; i++) {
            ConfigNode temp = node.getChildAt(i);
            out.println(inset + "+--" + temp.getName());
            if (dumpProps) {
                printProps(inset, temp, out, i, c);
            }
            if (i == c - 1) {
                printNodeTree(inset + "   ", dumpProps, temp, out);
            } else {
                printNodeTree(inset + "|  ", dumpProps, temp, out);
            }
        }
    }

    /**
     * Prints each property of node, choosing the rail from the node's position currentDepth among
     * totalDepth siblings: the last one (totalDepth - 1) gets spaces instead of "|". A null key
     * enumeration prints nothing.
     */
    private static void printProps(String inset, ConfigNode node, PrintStream out, int currentDepth, int totalDepth) {
        Enumeration keys = node.propertyKeys();

        if (keys != null) {
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Object value = node.getProperty(key);
                if (currentDepth != totalDepth - 1) {
                    printProperty(inset + "|  +--", key, value, out);
                } else {
                    printProperty(inset + "   +--", key, value, out);
                }
            }
        }
    }

    /**
     * One line per property, in the form (key=value) {type}.
     */
    private static void printProperty(String inset, String key, Object value, PrintStream out) {
        String val = getValueAsString(value);
        String type = getValueType(value);
        out.println(inset + "(" + key + "=" + val + ") {" + type + "}");    // NOI18N
    }


    /**
     * Arrays are shown as [1, 2, 3] because their own toString prints only a type and identity
     * string; everything else uses toString.
     */
    private static String getValueAsString(Object value) {
        if (value instanceof byte[]) {
            return "[" + arrayToString((byte[]) value) + "]";    // NOI18N
        } else if (value instanceof short[]) {
            return "[" + arrayToString((short[]) value) + "]";    // NOI18N
        } else {
            return value.toString();
        }
    }

    /**
     * Array types get fixed names; for java.lang classes the first ten characters, "java.lang.",
     * are cut, so an Integer prints as Integer.
     */
    private static String getValueType(Object value) {
        if (value instanceof byte[]) {
            return "byte[]";    // NOI18N
        } else if (value instanceof short[]) {
            return "short[]";    // NOI18N
        } else {
            String className = value.getClass().getName();

            if (className.startsWith("java.lang")) {    // NOI18N
                return className.substring(10, className.length());
            } else if (className.startsWith("com.zennotec.cp.sys.dpe")) {    // NOI18N
                return className.substring(19, className.length());
            } else {
                return value.getClass().getName();
            }
        }
    }

    /**
     * Decimal, comma-separated rendering used by the tree dump; null and empty arrays both give an
     * empty string.
     */
    public static String arrayToString(byte[] array) {

        if (array == null || array.length == 0) {
            return "";    // NOI18N
        }

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < array.length; i++) {
            sb.append(array[i]);
            if (i < array.length - 1) {
                sb.append(", ");    // NOI18N
            }
        }

        return sb.toString();
    }

    public static String arrayToString(short[] array) {

        if (array == null || array.length == 0) {
            return "";    // NOI18N
        }

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < array.length; i++) {
            sb.append(array[i]);
            if (i < array.length - 1) {
                sb.append(", ");    // NOI18N
            }
        }

        return sb.toString();
    }
}
