/*
 * Holds the shared lookup data for the function-block editor: string keys and prefixes, two maps
 * that convert between element model class names and type identifiers such as LOG-AND-1_0,
 * per-class tables that pair connection labels with pin names, display names, and two drawing
 * values. Every table is keyed by the fully qualified name from Class.getName(), so one lookup key
 * gives an element's type id, its input and output pin tables and its label. All of it is built
 * once during class initialization, in textual order: the two type maps, then the empty inputMap
 * and outputMap, then the static block that fills them, then FUNCTION_NAME and the color. The type
 * maps and FUNCTION_NAME are read-only wrappers, while inputMap and outputMap are plain public
 * Hashtables.
 */
package com.zennotec.ipp.impl.editors.app.function;

import com.zennotec.ipp.impl.editors.app.function.model.ABSElement;
import com.zennotec.ipp.impl.editors.app.function.model.ADDERElement;
import com.zennotec.ipp.impl.editors.app.function.model.ANDElement;
import com.zennotec.ipp.impl.editors.app.function.model.CONSTElement;
import com.zennotec.ipp.impl.editors.app.function.model.COSINEElement;
import com.zennotec.ipp.impl.editors.app.function.model.COUNTElement;
import com.zennotec.ipp.impl.editors.app.function.model.CommentElement;
import com.zennotec.ipp.impl.editors.app.function.model.Connection;
import com.zennotec.ipp.impl.editors.app.function.model.DATEElement;
import com.zennotec.ipp.impl.editors.app.function.model.DELAYERElement;
import com.zennotec.ipp.impl.editors.app.function.model.DEMULTIPLEXElement;
import com.zennotec.ipp.impl.editors.app.function.model.DIVIDEElement;
import com.zennotec.ipp.impl.editors.app.function.model.EQUALElement;
import com.zennotec.ipp.impl.editors.app.function.model.EXPElement;
import com.zennotec.ipp.impl.editors.app.function.model.FILTERElement;
import com.zennotec.ipp.impl.editors.app.function.model.GRAPH2Element;
import com.zennotec.ipp.impl.editors.app.function.model.GRAPH4Element;
import com.zennotec.ipp.impl.editors.app.function.model.GREATEREQUALElement;
import com.zennotec.ipp.impl.editors.app.function.model.GREATERElement;
import com.zennotec.ipp.impl.editors.app.function.model.HOURSElement;
import com.zennotec.ipp.impl.editors.app.function.model.INElement;
import com.zennotec.ipp.impl.editors.app.function.model.INRANGEElement;
import com.zennotec.ipp.impl.editors.app.function.model.IPINElement;
import com.zennotec.ipp.impl.editors.app.function.model.IPOUTElement;
import com.zennotec.ipp.impl.editors.app.function.model.LNElement;
import com.zennotec.ipp.impl.editors.app.function.model.LOCKElement;
import com.zennotec.ipp.impl.editors.app.function.model.LOGElement;
import com.zennotec.ipp.impl.editors.app.function.model.MAXElement;
import com.zennotec.ipp.impl.editors.app.function.model.MEANElement;
import com.zennotec.ipp.impl.editors.app.function.model.MINElement;
import com.zennotec.ipp.impl.editors.app.function.model.MULTIPLEXElement;
import com.zennotec.ipp.impl.editors.app.function.model.MULTIPLYElement;
import com.zennotec.ipp.impl.editors.app.function.model.NOTEQUALElement;
import com.zennotec.ipp.impl.editors.app.function.model.NOTElement;
import com.zennotec.ipp.impl.editors.app.function.model.NUMBERElement;
import com.zennotec.ipp.impl.editors.app.function.model.ONOFFDELAYERElement;
import com.zennotec.ipp.impl.editors.app.function.model.ORElement;
import com.zennotec.ipp.impl.editors.app.function.model.OSCElement;
import com.zennotec.ipp.impl.editors.app.function.model.OUTElement;
import com.zennotec.ipp.impl.editors.app.function.model.OUTRANGEElement;
import com.zennotec.ipp.impl.editors.app.function.model.POWERElement;
import com.zennotec.ipp.impl.editors.app.function.model.RANDOMElement;
import com.zennotec.ipp.impl.editors.app.function.model.ROOTElement;
import com.zennotec.ipp.impl.editors.app.function.model.RSElement;
import com.zennotec.ipp.impl.editors.app.function.model.SINEElement;
import com.zennotec.ipp.impl.editors.app.function.model.SMALLEREQUALElement;
import com.zennotec.ipp.impl.editors.app.function.model.SMALLERElement;
import com.zennotec.ipp.impl.editors.app.function.model.SMATCHERElement;
import com.zennotec.ipp.impl.editors.app.function.model.STAIRElement;
import com.zennotec.ipp.impl.editors.app.function.model.SUBTRACTElement;
import com.zennotec.ipp.impl.editors.app.function.model.SUNElement;
import com.zennotec.ipp.impl.editors.app.function.model.TGENElement;
import com.zennotec.ipp.impl.editors.app.function.model.THRESHOLDElement;
import com.zennotec.ipp.impl.editors.app.function.model.TOKENIZERElement;
import com.zennotec.ipp.impl.editors.app.function.model.XORElement;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.swt.graphics.Color;

/**
 * Has only static members, so nothing here needs an instance. Every value is fixed the first time
 * any member is touched, because that first access runs the whole static initialization sequence
 * below.
 */
public class Constants {

    /**
     * String keys whose text mostly matches the identifier exactly. The exceptions are listed
     * below, so when adding a neighbour, compare against the literal rather than the constant's
     * name. CP_AUTOMATION is one of them: it holds a hyphen where the identifier has an
     * underscore.
     */
    public static final String CP_AUTOMATION = "CP-AUTOMATION";
    public static final String COMMANDS = "COMMANDS";
    public static final String LOGIC = "LOGIC";
    public static final String DATA_POINTS = "DATA_POINTS";
    public static final String CONDITIONS = "CONDITIONS";
    public static final String DP_CONDITIONS = "DP_CONDITIONS";
    public static final String IP_CONDITIONS = "IP_CONDITIONS";
    public static final String RULES = "RULES";
    public static final String IP_COMMAND = "IP_COMMAND";
    public static final String OP = "OP";
    public static final String NAME = "NAME";
    public static final String OUTPUTS = "OUTPUTS";
    public static final String INPUTS = "INPUTS";
    /**
     * The dollar sign is part of the stored text here, so $ADDR holds the five characters $ADDR,
     * not ADDR. Code that builds or matches these keys must keep the sign.
     */
    public static final String $ADDR = "$ADDR";
    public static final String $FLAGS = "$FLAGS";
    public static final String $STORE = "$STORE";
    public static final String $CONDITION_TYPE_ID = "$CONDITION_TYPE_ID";
    public static final String $COMMAND_TYPE_ID = "$COMMAND_TYPE_ID";
    /**
     * The stored text uses a period where the identifier has its second underscore:
     * DP_CONDITION_DP holds DP_CONDITION.DP and LOGIC_IP holds LOGIC.IP. Splitting one of these
     * keys on a period yields two parts, and splitting on an underscore does not.
     */
    public static final String DP_CONDITION_DP = "DP_CONDITION.DP";
    public static final String LOGIC_DP = "LOGIC.DP";
    public static final String IP_CONDITION_IP = "IP_CONDITION.IP";
    public static final String LOGIC_IP = "LOGIC.IP";
    /**
     * Pieces meant for concatenation. PREFIX_DP and PREFIX_$DP differ only by the leading dollar
     * sign. Joining PREFIX_DP with SUFFIX_DATATYPE yields DP_DATATYPE, and joining PREFIX_$IP with
     * it yields $IP_DATATYPE.
     */
    public static final String PREFIX_DP = "DP";
    public static final String PREFIX_$DP = "$DP";
    public static final String SUFFIX_DATATYPE = "_DATATYPE";
    public static final String PREFIX_IP = "IP";
    public static final String PREFIX_$IP = "$IP";
    /**
     * PREFIX_RULE is the one lower-case prefix, so matching it against upper-case text needs a
     * case-insensitive comparison. PREFIX_IPP already ends in a hyphen, so appending a name needs
     * no separator: PREFIX_IPP followed by A gives IPP-A.
     */
    public static final String PREFIX_RULE = "rule";
    public static final String PREFIX_IPP = "IPP-";
    /**
     * Parameter keys, each stored as text identical to its identifier. SEND_ON_CHANGE_ONLY, for
     * instance, holds exactly SEND_ON_CHANGE_ONLY.
     */
    public static final String SEND_ON_CHANGE_ONLY = "SEND_ON_CHANGE_ONLY";
    public static final String VALUE = "VALUE";
    public static final String INPUT_COUNT = "INPUT_COUNT";
    public static final String CYCLE_TIME = "CYCLE_TIME";
    public static final String PARAM_COUNT = "PARAM_COUNT";
    public static final String LOW_VALUE = "LOW_VALUE";
    public static final String HIGH_VALUE = "HIGH_VALUE";
    public static final String DELIMITER_BYTES = "DELIMITER_BYTES";
    public static final String PREAMBLE = "PREAMBLE";
    public static final String POSTAMBLE = "POSTAMBLE";
    public static final String INT_DATA_TYPE = "INT_DATA_TYPE";
    public static final String RANGE_MIN = "RANGE_MIN";
    public static final String RANGE_MAX = "RANGE_MAX";
    public static final String OUT_DATA_TYPE = "OUT_DATA_TYPE";
    public static final String OUT_VALUE = "OUT_VALUE";
    public static final String SMALLEST_INDEX = "SMALLEST_INDEX";
    public static final String UID = "UID";
    /**
     * This is a char, not a String. Joined with + onto a String it appends ':'. Added to another
     * char or an int it takes part in integer arithmetic instead, with ':' counting as 58.
     */
    public static final char COLUMN = ':';
    /**
     * Shared literals, so callers compare against one constant instead of repeating "" or " "
     * inline.
     */
    public static final String EMPTY_STRING = "";
    public static final String SPACE = " ";
    /**
     * Read from the JVM's line.separator system property once, when Constants is initialized. It
     * is usually \n on Unix-like systems and \r\n on Windows, so text built with it differs in
     * length between platforms.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Maps an element model class name to its type identifier. Double-brace initialization creates
     * an anonymous Hashtable subclass whose instance initializer runs these puts. The unmodifiable
     * wrapper then makes any later put or remove throw UnsupportedOperationException. Keys must be
     * the full name from getName(): ANDElement's name gives LOG-AND-1_0, and a class with no entry
     * here, such as Connection, gives null.
     */
    public static final Map<String, String> OP_CLASS_TYPE = Collections.unmodifiableMap(new Hashtable<String, String>() {
		{
            // The comment element is the one entry whose type string lacks both the LOG- prefix
            // and the -1_0 ending that every other identifier in this map carries.
            put(CommentElement.class.getName(), "COMMENT");
            put(INElement.class.getName(), "LOG-INGATE-1_0");
            put(OUTElement.class.getName(), "LOG-OUTGATE-1_0");
            put(IPINElement.class.getName(), "LOG-IP-INGATE-1_0");
            put(IPOUTElement.class.getName(), "LOG-IP-OUTGATE-1_0");
            put(CONSTElement.class.getName(), "LOG-CONST-1_0");
            put(ANDElement.class.getName(), "LOG-AND-1_0");
            put(ORElement.class.getName(), "LOG-OR-1_0");
            put(NOTElement.class.getName(), "LOG-NOT-1_0");
            put(XORElement.class.getName(), "LOG-XOR-1_0");
            // The comparison types insert hyphens that the class names lack. NOTEQUALElement maps
            // to LOG-NOT-EQUAL-1_0, and GREATEREQUALElement maps to LOG-GREATER-EQUAL-1_0.
            put(EQUALElement.class.getName(), "LOG-EQUAL-1_0");
            put(NOTEQUALElement.class.getName(), "LOG-NOT-EQUAL-1_0");
            put(GREATERElement.class.getName(), "LOG-GREATER-1_0");
            put(GREATEREQUALElement.class.getName(), "LOG-GREATER-EQUAL-1_0");
            put(SMALLERElement.class.getName(), "LOG-SMALLER-1_0");
            put(SMALLEREQUALElement.class.getName(), "LOG-SMALLER-EQUAL-1_0");
            put(INRANGEElement.class.getName(), "LOG-IN-RANGE-1_0");
            put(OUTRANGEElement.class.getName(), "LOG-OUT-RANGE-1_0");
            put(THRESHOLDElement.class.getName(), "LOG-THRESHOLD-1_0");
            put(ADDERElement.class.getName(), "LOG-ADDER-1_0");
            put(SUBTRACTElement.class.getName(), "LOG-SUBTRACT-1_0");
            put(MULTIPLYElement.class.getName(), "LOG-MULTIPLY-1_0");
            put(DIVIDEElement.class.getName(), "LOG-DIVIDE-1_0");
            put(SINEElement.class.getName(), "LOG-SINE-1_0");
            put(COSINEElement.class.getName(), "LOG-COSINE-1_0");
            put(ROOTElement.class.getName(), "LOG-ROOT-1_0");
            put(POWERElement.class.getName(), "LOG-POWER-1_0");
            put(LOGElement.class.getName(), "LOG-LOG-1_0");
            put(LNElement.class.getName(), "LOG-LN-1_0");
            put(EXPElement.class.getName(), "LOG-EXP-1_0");
            put(GRAPH2Element.class.getName(), "LOG-GRAPH2-1_0");
            put(GRAPH4Element.class.getName(), "LOG-GRAPH4-1_0");
            put(MINElement.class.getName(), "LOG-MIN-1_0");
            put(MAXElement.class.getName(), "LOG-MAX-1_0");
            put(ABSElement.class.getName(), "LOG-ABS-1_0");
            put(RANDOMElement.class.getName(), "LOG-RANDOM-1_0");
            put(MEANElement.class.getName(), "LOG-MEAN-1_0");
            put(COUNTElement.class.getName(), "LOG-COUNT-1_0");
            // Type strings do not always echo the class name. DELAYERElement maps to
            // LOG-DELAY-1_0, and ONOFFDELAYERElement maps to LOG-ONOFF-DELAY-1_0. So a type id
            // cannot be derived from a class name by string rules and must be looked up here.
            put(DELAYERElement.class.getName(), "LOG-DELAY-1_0");
            put(ONOFFDELAYERElement.class.getName(), "LOG-ONOFF-DELAY-1_0");
            put(STAIRElement.class.getName(), "LOG-STAIR-1_0");
            put(LOCKElement.class.getName(), "LOG-LOCK-1_0");
            put(FILTERElement.class.getName(), "LOG-FILTER-1_0");
            put(TOKENIZERElement.class.getName(), "LOG-TOKENIZER-1_0");
            put(SMATCHERElement.class.getName(), "LOG-SMATCHER-1_0");
            put(DEMULTIPLEXElement.class.getName(), "LOG-DEMULTIPLEX-1_0");
            put(MULTIPLEXElement.class.getName(), "LOG-MULTIPLEX-1_0");
            put(NUMBERElement.class.getName(), "LOG-NUMBER-1_0");
            put(RSElement.class.getName(), "LOG-RS-1_0");
            put(OSCElement.class.getName(), "LOG-OSC-1_0");
            put(TGENElement.class.getName(), "LOG-TGEN-1_0");
            put(HOURSElement.class.getName(), "LOG-HOURS-1_0");
            put(SUNElement.class.getName(), "LOG-SUN-1_0");
            put(DATEElement.class.getName(), "LOG-DATE-1_0");
        }
    });
    /**
     * The reverse of OP_CLASS_TYPE: each pair above appears here with key and value swapped. A
     * type read as LOG-DELAY-1_0 therefore resolves to DELAYERElement's class name. The two maps
     * are written out separately, so converting class to type and back returns the starting name
     * only while both lists are edited together. Adding an element type means adding a matching
     * line to each.
     */
    public static final Map<String, String> OP_TYPE_CLASS = Collections.unmodifiableMap(new Hashtable<String, String>() {
		{
            // Keys are case-sensitive strings. log-and-1_0 or an unknown identifier finds no entry
            // and gives null, so callers reading stored types must handle a missing class.
            put("COMMENT", CommentElement.class.getName());
            put("LOG-INGATE-1_0", INElement.class.getName());
            put("LOG-OUTGATE-1_0", OUTElement.class.getName());
            put("LOG-IP-INGATE-1_0", IPINElement.class.getName());
            put("LOG-IP-OUTGATE-1_0", IPOUTElement.class.getName());
            put("LOG-CONST-1_0", CONSTElement.class.getName());
            put("LOG-AND-1_0", ANDElement.class.getName());
            put("LOG-OR-1_0", ORElement.class.getName());
            put("LOG-NOT-1_0", NOTElement.class.getName());
            put("LOG-XOR-1_0", XORElement.class.getName());
            put("LOG-EQUAL-1_0", EQUALElement.class.getName());
            put("LOG-NOT-EQUAL-1_0", NOTEQUALElement.class.getName());
            put("LOG-GREATER-1_0", GREATERElement.class.getName());
            put("LOG-GREATER-EQUAL-1_0", GREATEREQUALElement.class.getName());
            put("LOG-SMALLER-1_0", SMALLERElement.class.getName());
            put("LOG-SMALLER-EQUAL-1_0", SMALLEREQUALElement.class.getName());
            put("LOG-IN-RANGE-1_0", INRANGEElement.class.getName());
            put("LOG-OUT-RANGE-1_0", OUTRANGEElement.class.getName());
            put("LOG-THRESHOLD-1_0", THRESHOLDElement.class.getName());
            put("LOG-ADDER-1_0", ADDERElement.class.getName());
            put("LOG-SUBTRACT-1_0", SUBTRACTElement.class.getName());
            put("LOG-MULTIPLY-1_0", MULTIPLYElement.class.getName());
            put("LOG-DIVIDE-1_0", DIVIDEElement.class.getName());
            put("LOG-SINE-1_0", SINEElement.class.getName());
            put("LOG-COSINE-1_0", COSINEElement.class.getName());
            put("LOG-ROOT-1_0", ROOTElement.class.getName());
            put("LOG-POWER-1_0", POWERElement.class.getName());
            put("LOG-LOG-1_0", LOGElement.class.getName());
            put("LOG-LN-1_0", LNElement.class.getName());
            put("LOG-EXP-1_0", EXPElement.class.getName());
            put("LOG-GRAPH2-1_0", GRAPH2Element.class.getName());
            put("LOG-GRAPH4-1_0", GRAPH4Element.class.getName());
            put("LOG-MIN-1_0", MINElement.class.getName());
            put("LOG-MAX-1_0", MAXElement.class.getName());
            put("LOG-ABS-1_0", ABSElement.class.getName());
            put("LOG-RANDOM-1_0", RANDOMElement.class.getName());
            put("LOG-MEAN-1_0", MEANElement.class.getName());
            put("LOG-COUNT-1_0", COUNTElement.class.getName());
            put("LOG-DELAY-1_0", DELAYERElement.class.getName());
            put("LOG-ONOFF-DELAY-1_0", ONOFFDELAYERElement.class.getName());
            put("LOG-STAIR-1_0", STAIRElement.class.getName());
            put("LOG-LOCK-1_0", LOCKElement.class.getName());
            put("LOG-FILTER-1_0", FILTERElement.class.getName());
            put("LOG-TOKENIZER-1_0", TOKENIZERElement.class.getName());
            put("LOG-SMATCHER-1_0", SMATCHERElement.class.getName());
            put("LOG-DEMULTIPLEX-1_0", DEMULTIPLEXElement.class.getName());
            put("LOG-MULTIPLEX-1_0", MULTIPLEXElement.class.getName());
            put("LOG-NUMBER-1_0", NUMBERElement.class.getName());
            put("LOG-RS-1_0", RSElement.class.getName());
            put("LOG-OSC-1_0", OSCElement.class.getName());
            put("LOG-TGEN-1_0", TGENElement.class.getName());
            put("LOG-HOURS-1_0", HOURSElement.class.getName());
            put("LOG-SUN-1_0", SUNElement.class.getName());
            put("LOG-DATE-1_0", DATEElement.class.getName());
        }
    });
    /**
     * For each element class name, a table from input labels to pin names, filled by the static
     * block below. It sits above that block because Java rejects simple-name uses of a static
     * field in an initializer placed before the field's declaration. The table stays a mutable
     * public Hashtable, so any code can change the shared data at run time.
     */
    public static final Hashtable<String, Hashtable<String, String>> inputMap = new Hashtable<String, Hashtable<String, String>>();
    /**
     * Same shape as inputMap, for outputs. The static block gives it an entry for every class that
     * has a type in OP_CLASS_TYPE, including the source elements, while inputMap leaves some of
     * them out.
     */
    public static final Hashtable<String, Hashtable<String, String>> outputMap = new Hashtable<String, Hashtable<String, String>>();

    static {

        // The comment element's only pairing uses the label NoteIn. This same table object is
        // later stored as the comment element's output table too, so both maps hold one shared
        // instance, and changing it through either map changes both.
        Hashtable<String, String> CommentMapI = new Hashtable<String, String>();
        CommentMapI.put("NoteIn", "comment");

        // The output gate is the one element whose input table also carries the Note-to-comment
        // pairing next to its single input A. Its output table, further down, holds only that Note
        // pairing.
        Hashtable<String, String> outMapI = new Hashtable<String, String>();
        outMapI.put("Note", "comment");
        outMapI.put("A", "IN0");

        // The IP output gate has one input, A, and no Note pairing on its input side. Its output
        // table below holds only the Note entry.
        Hashtable<String, String> ipoutMapI = new Hashtable<String, String>();
        ipoutMapI.put("A", "IN0");

        // Inputs are labelled with consecutive capital letters from A and paired with IN plus a
        // zero-based position. The n-th letter, counting A as 0, maps to IN<n>, so H, the eighth
        // letter, gives IN7, and AND has eight inputs.
        Hashtable<String, String> andMapI = new Hashtable<String, String>();
        andMapI.put("A", "IN0");
        andMapI.put("B", "IN1");
        andMapI.put("C", "IN2");
        andMapI.put("D", "IN3");
        andMapI.put("E", "IN4");
        andMapI.put("F", "IN5");
        andMapI.put("G", "IN6");
        andMapI.put("H", "IN7");

        // Same eight-input A to H layout as AND. Each element gets its own table object, so
        // editing one element's table does not affect another's.
        Hashtable<String, String> orMapI = new Hashtable<String, String>();
        orMapI.put("A", "IN0");
        orMapI.put("B", "IN1");
        orMapI.put("C", "IN2");
        orMapI.put("D", "IN3");
        orMapI.put("E", "IN4");
        orMapI.put("F", "IN5");
        orMapI.put("G", "IN6");
        orMapI.put("H", "IN7");

        // XOR uses the same eight inputs, A through H, paired with IN0 through IN7.
        Hashtable<String, String> xorMapI = new Hashtable<String, String>();
        xorMapI.put("A", "IN0");
        xorMapI.put("B", "IN1");
        xorMapI.put("C", "IN2");
        xorMapI.put("D", "IN3");
        xorMapI.put("E", "IN4");
        xorMapI.put("F", "IN5");
        xorMapI.put("G", "IN6");
        xorMapI.put("H", "IN7");

        // Single-input element: only A is paired, with IN0.
        Hashtable<String, String> notMapI = new Hashtable<String, String>();
        notMapI.put("A", "IN0");

        // Two-input layout, A to IN0 and B to IN1. The same layout repeats for NOTEQUAL, GREATER,
        // GREATEREQUAL, SMALLER and SMALLEREQUAL.
        Hashtable<String, String> equalMapI = new Hashtable<String, String>();
        equalMapI.put("A", "IN0");
        equalMapI.put("B", "IN1");

        Hashtable<String, String> notEqualMapI = new Hashtable<String, String>();
        notEqualMapI.put("A", "IN0");
        notEqualMapI.put("B", "IN1");

        Hashtable<String, String> greaterMapI = new Hashtable<String, String>();
        greaterMapI.put("A", "IN0");
        greaterMapI.put("B", "IN1");

        Hashtable<String, String> greaterEqualMapI = new Hashtable<String, String>();
        greaterEqualMapI.put("A", "IN0");
        greaterEqualMapI.put("B", "IN1");

        Hashtable<String, String> smallerMapI = new Hashtable<String, String>();
        smallerMapI.put("A", "IN0");
        smallerMapI.put("B", "IN1");

        Hashtable<String, String> smallerEqualMapI = new Hashtable<String, String>();
        smallerEqualMapI.put("A", "IN0");
        smallerEqualMapI.put("B", "IN1");

        // Three inputs, A to C paired with IN0 to IN2. OUTRANGE and THRESHOLD repeat this layout,
        // which sets their first output pin at OUT3 further down.
        Hashtable<String, String> inRangeMapI = new Hashtable<String, String>();
        inRangeMapI.put("A", "IN0");
        inRangeMapI.put("B", "IN1");
        inRangeMapI.put("C", "IN2");

        Hashtable<String, String> outRangeMapI = new Hashtable<String, String>();
        outRangeMapI.put("A", "IN0");
        outRangeMapI.put("B", "IN1");
        outRangeMapI.put("C", "IN2");

        Hashtable<String, String> thresholdMapI = new Hashtable<String, String>();
        thresholdMapI.put("A", "IN0");
        thresholdMapI.put("B", "IN1");
        thresholdMapI.put("C", "IN2");

        // Eight inputs, A to H, the same count used by MULTIPLY, MIN, MAX, MEAN and NUMBER. All of
        // these place their result at OUT8.
        Hashtable<String, String> adderMapI = new Hashtable<String, String>();
        adderMapI.put("A", "IN0");
        adderMapI.put("B", "IN1");
        adderMapI.put("C", "IN2");
        adderMapI.put("D", "IN3");
        adderMapI.put("E", "IN4");
        adderMapI.put("F", "IN5");
        adderMapI.put("G", "IN6");
        adderMapI.put("H", "IN7");

        // Two inputs, so the single output of SUBTRACT lands on OUT2.
        Hashtable<String, String> subtractMapI = new Hashtable<String, String>();
        subtractMapI.put("A", "IN0");
        subtractMapI.put("B", "IN1");

        Hashtable<String, String> multiplyMapI = new Hashtable<String, String>();
        multiplyMapI.put("A", "IN0");
        multiplyMapI.put("B", "IN1");
        multiplyMapI.put("C", "IN2");
        multiplyMapI.put("D", "IN3");
        multiplyMapI.put("E", "IN4");
        multiplyMapI.put("F", "IN5");
        multiplyMapI.put("G", "IN6");
        multiplyMapI.put("H", "IN7");

        // Two inputs for DIVIDE, which gives its two outputs the pins OUT2 and OUT3.
        Hashtable<String, String> divideMapI = new Hashtable<String, String>();
        divideMapI.put("A", "IN0");
        divideMapI.put("B", "IN1");

        // One input, IN0. SINE, COSINE, ROOT, POWER, LOG, LN, EXP, ABS, RANDOM and FILTER all
        // share this single-input layout.
        Hashtable<String, String> sineMapI = new Hashtable<String, String>();
        sineMapI.put("A", "IN0");

        Hashtable<String, String> cosineMapI = new Hashtable<String, String>();
        cosineMapI.put("A", "IN0");

        Hashtable<String, String> rootMapI = new Hashtable<String, String>();
        rootMapI.put("A", "IN0");

        Hashtable<String, String> powerMapI = new Hashtable<String, String>();
        powerMapI.put("A", "IN0");

        Hashtable<String, String> logMapI = new Hashtable<String, String>();
        logMapI.put("A", "IN0");

        Hashtable<String, String> lnMapI = new Hashtable<String, String>();
        lnMapI.put("A", "IN0");

        Hashtable<String, String> expMapI = new Hashtable<String, String>();
        expMapI.put("A", "IN0");

        // Five inputs, A to E paired with IN0 to IN4, so GRAPH2's outputs start at OUT5.
        Hashtable<String, String> graph2MapI = new Hashtable<String, String>();
        graph2MapI.put("A", "IN0");
        graph2MapI.put("B", "IN1");
        graph2MapI.put("C", "IN2");
        graph2MapI.put("D", "IN3");
        graph2MapI.put("E", "IN4");

        Hashtable<String, String> graph4MapI = new Hashtable<String, String>();
        graph4MapI.put("A", "IN0");
        graph4MapI.put("B", "IN1");
        graph4MapI.put("C", "IN2");
        graph4MapI.put("D", "IN3");
        graph4MapI.put("E", "IN4");
        graph4MapI.put("F", "IN5");
        graph4MapI.put("G", "IN6");
        graph4MapI.put("H", "IN7");
        graph4MapI.put("I", "IN8");

        Hashtable<String, String> minMapI = new Hashtable<String, String>();
        minMapI.put("A", "IN0");
        minMapI.put("B", "IN1");
        minMapI.put("C", "IN2");
        minMapI.put("D", "IN3");
        minMapI.put("E", "IN4");
        minMapI.put("F", "IN5");
        minMapI.put("G", "IN6");
        minMapI.put("H", "IN7");

        Hashtable<String, String> maxMapI = new Hashtable<String, String>();
        maxMapI.put("A", "IN0");
        maxMapI.put("B", "IN1");
        maxMapI.put("C", "IN2");
        maxMapI.put("D", "IN3");
        maxMapI.put("E", "IN4");
        maxMapI.put("F", "IN5");
        maxMapI.put("G", "IN6");
        maxMapI.put("H", "IN7");

        Hashtable<String, String> absMapI = new Hashtable<String, String>();
        absMapI.put("A", "IN0");

        Hashtable<String, String> randomMapI = new Hashtable<String, String>();
        randomMapI.put("A", "IN0");

        Hashtable<String, String> meanMapI = new Hashtable<String, String>();
        meanMapI.put("A", "IN0");
        meanMapI.put("B", "IN1");
        meanMapI.put("C", "IN2");
        meanMapI.put("D", "IN3");
        meanMapI.put("E", "IN4");
        meanMapI.put("F", "IN5");
        meanMapI.put("G", "IN6");
        meanMapI.put("H", "IN7");

        // Four inputs, A to D paired with IN0 to IN3, so COUNT's single output is OUT4.
        Hashtable<String, String> countMapI = new Hashtable<String, String>();
        countMapI.put("A", "IN0");
        countMapI.put("B", "IN1");
        countMapI.put("C", "IN2");
        countMapI.put("D", "IN3");

        // Two inputs for DELAYER. ONOFFDELAYER and STAIR below take three, which shifts their
        // outputs to start at OUT3.
        Hashtable<String, String> delayerMapI = new Hashtable<String, String>();
        delayerMapI.put("A", "IN0");
        delayerMapI.put("B", "IN1");

        Hashtable<String, String> onoffdelayerMapI = new Hashtable<String, String>();
        onoffdelayerMapI.put("A", "IN0");
        onoffdelayerMapI.put("B", "IN1");
        onoffdelayerMapI.put("C", "IN2");

        Hashtable<String, String> stairMapI = new Hashtable<String, String>();
        stairMapI.put("A", "IN0");
        stairMapI.put("B", "IN1");
        stairMapI.put("C", "IN2");

        // Two inputs for LOCK, giving its output the pin OUT2.
        Hashtable<String, String> lockMapI = new Hashtable<String, String>();
        lockMapI.put("A", "IN0");
        lockMapI.put("B", "IN1");

        Hashtable<String, String> filterMapI = new Hashtable<String, String>();
        filterMapI.put("A", "IN0");

        // Two inputs for TOKENIZER, so its run of eleven outputs starts at OUT2.
        Hashtable<String, String> tokenizerMapI = new Hashtable<String, String>();
        tokenizerMapI.put("A", "IN0");
        tokenizerMapI.put("B", "IN1");

        // Ten inputs, A to J. J is the tenth letter, so it pairs with IN9, and SMATCHER's outputs
        // start at OUT10.
        Hashtable<String, String> smatcherMapI = new Hashtable<String, String>();
        smatcherMapI.put("A", "IN0");
        smatcherMapI.put("B", "IN1");
        smatcherMapI.put("C", "IN2");
        smatcherMapI.put("D", "IN3");
        smatcherMapI.put("E", "IN4");
        smatcherMapI.put("F", "IN5");
        smatcherMapI.put("G", "IN6");
        smatcherMapI.put("H", "IN7");
        smatcherMapI.put("I", "IN8");
        smatcherMapI.put("J", "IN9");

        // Two inputs for DEMULTIPLEX, followed by eight outputs from OUT2 to OUT9.
        Hashtable<String, String> demultiplexMapI = new Hashtable<String, String>();
        demultiplexMapI.put("A", "IN0");
        demultiplexMapI.put("B", "IN1");

        // Nine inputs, A to I, so MULTIPLEX's one output is OUT9.
        Hashtable<String, String> multiplexMapI = new Hashtable<String, String>();
        multiplexMapI.put("A", "IN0");
        multiplexMapI.put("B", "IN1");
        multiplexMapI.put("C", "IN2");
        multiplexMapI.put("D", "IN3");
        multiplexMapI.put("E", "IN4");
        multiplexMapI.put("F", "IN5");
        multiplexMapI.put("G", "IN6");
        multiplexMapI.put("H", "IN7");
        multiplexMapI.put("I", "IN8");

        Hashtable<String, String> numberMapI = new Hashtable<String, String>();
        numberMapI.put("A", "IN0");
        numberMapI.put("B", "IN1");
        numberMapI.put("C", "IN2");
        numberMapI.put("D", "IN3");
        numberMapI.put("E", "IN4");
        numberMapI.put("F", "IN5");
        numberMapI.put("G", "IN6");
        numberMapI.put("H", "IN7");

        // Two inputs for RS, followed by three outputs from OUT2 to OUT4.
        Hashtable<String, String> rsMapI = new Hashtable<String, String>();
        rsMapI.put("A", "IN0");
        rsMapI.put("B", "IN1");

        // Three inputs for OSC, so its outputs are OUT3 and OUT4.
        Hashtable<String, String> oscMapI = new Hashtable<String, String>();
        oscMapI.put("A", "IN0");
        oscMapI.put("B", "IN1");
        oscMapI.put("C", "IN2");

        // Eleven inputs, A to K. K pairs with IN10, the one input pin name here with two digits,
        // so pin names are not fixed width. Output names such as OUT10 to OUT12 also appear below.
        Hashtable<String, String> tgenMapI = new Hashtable<String, String>();
        tgenMapI.put("A", "IN0");
        tgenMapI.put("B", "IN1");
        tgenMapI.put("C", "IN2");
        tgenMapI.put("D", "IN3");
        tgenMapI.put("E", "IN4");
        tgenMapI.put("F", "IN5");
        tgenMapI.put("G", "IN6");
        tgenMapI.put("H", "IN7");
        tgenMapI.put("I", "IN8");
        tgenMapI.put("J", "IN9");
        tgenMapI.put("K", "IN10");

        // Single input for HOURS. SUN and DATE use the same one-input layout, and each places its
        // first output at OUT1.
        Hashtable<String, String> hoursMapI = new Hashtable<String, String>();
        hoursMapI.put("A", "IN0");

        Hashtable<String, String> sunMapI = new Hashtable<String, String>();
        sunMapI.put("A", "IN0");

        Hashtable<String, String> dateMapI = new Hashtable<String, String>();
        dateMapI.put("A", "IN0");

        // Registers each input table under its element's class name. IN, IPIN and CONST get no
        // entry, so inputMap.get returns null for those three classes and callers must handle that
        // case.
        inputMap.put(CommentElement.class.getName(), CommentMapI);
        inputMap.put(OUTElement.class.getName(), outMapI);
        inputMap.put(IPOUTElement.class.getName(), ipoutMapI);
        inputMap.put(ANDElement.class.getName(), andMapI);
        inputMap.put(ORElement.class.getName(), orMapI);
        inputMap.put(XORElement.class.getName(), xorMapI);
        inputMap.put(NOTElement.class.getName(), notMapI);
        inputMap.put(EQUALElement.class.getName(), equalMapI);
        inputMap.put(NOTEQUALElement.class.getName(), notEqualMapI);
        inputMap.put(GREATERElement.class.getName(), greaterMapI);
        inputMap.put(GREATEREQUALElement.class.getName(), greaterEqualMapI);
        inputMap.put(SMALLERElement.class.getName(), smallerMapI);
        inputMap.put(SMALLEREQUALElement.class.getName(), smallerEqualMapI);
        inputMap.put(INRANGEElement.class.getName(), inRangeMapI);
        inputMap.put(OUTRANGEElement.class.getName(), outRangeMapI);
        inputMap.put(THRESHOLDElement.class.getName(), thresholdMapI);
        inputMap.put(ADDERElement.class.getName(), adderMapI);
        inputMap.put(SUBTRACTElement.class.getName(), subtractMapI);
        inputMap.put(MULTIPLYElement.class.getName(), multiplyMapI);
        inputMap.put(DIVIDEElement.class.getName(), divideMapI);
        inputMap.put(SINEElement.class.getName(), sineMapI);
        inputMap.put(COSINEElement.class.getName(), cosineMapI);
        inputMap.put(ROOTElement.class.getName(), rootMapI);
        inputMap.put(POWERElement.class.getName(), powerMapI);
        inputMap.put(LOGElement.class.getName(), logMapI);
        inputMap.put(LNElement.class.getName(), lnMapI);
        inputMap.put(EXPElement.class.getName(), expMapI);
        inputMap.put(GRAPH2Element.class.getName(), graph2MapI);
        inputMap.put(GRAPH4Element.class.getName(), graph4MapI);
        inputMap.put(MINElement.class.getName(), minMapI);
        inputMap.put(MAXElement.class.getName(), maxMapI);
        inputMap.put(ABSElement.class.getName(), absMapI);
        inputMap.put(RANDOMElement.class.getName(), randomMapI);
        inputMap.put(MEANElement.class.getName(), meanMapI);
        inputMap.put(COUNTElement.class.getName(), countMapI);
        inputMap.put(DELAYERElement.class.getName(), delayerMapI);
        inputMap.put(ONOFFDELAYERElement.class.getName(), onoffdelayerMapI);
        inputMap.put(STAIRElement.class.getName(), stairMapI);
        inputMap.put(LOCKElement.class.getName(), lockMapI);
        inputMap.put(FILTERElement.class.getName(), filterMapI);
        inputMap.put(TOKENIZERElement.class.getName(), tokenizerMapI);
        inputMap.put(SMATCHERElement.class.getName(), smatcherMapI);
        inputMap.put(DEMULTIPLEXElement.class.getName(), demultiplexMapI);
        inputMap.put(MULTIPLEXElement.class.getName(), multiplexMapI);
        inputMap.put(NUMBERElement.class.getName(), numberMapI);
        inputMap.put(RSElement.class.getName(), rsMapI);
        inputMap.put(OSCElement.class.getName(), oscMapI);
        inputMap.put(TGENElement.class.getName(), tgenMapI);
        inputMap.put(HOURSElement.class.getName(), hoursMapI);
        inputMap.put(SUNElement.class.getName(), sunMapI);
        inputMap.put(DATEElement.class.getName(), dateMapI);

        // Output labels are decimal strings starting at "1", and the pin index continues after the
        // element's inputs, so the first output pin index equals the input count. IN has no
        // inputs, so its output 1 is OUT0. The Note-to-comment pairing sits beside the numbered
        // outputs in most of these tables.
        Hashtable<String, String> inMapO = new Hashtable<String, String>();
        inMapO.put("1", "OUT0");
        inMapO.put("Note", "comment");

        Hashtable<String, String> outMapO = new Hashtable<String, String>();
        outMapO.put("Note", "comment");

        // CONST has no inputs either, so its output 1 is OUT0, the same as IN.
        Hashtable<String, String> constMapO = new Hashtable<String, String>();
        constMapO.put("1", "OUT0");
        constMapO.put("Note", "comment");

        // IPIN has no inputs and two outputs, so labels 1 and 2 map to OUT0 and OUT1.
        Hashtable<String, String> ipinMapO = new Hashtable<String, String>();
        ipinMapO.put("1", "OUT0");
        ipinMapO.put("2", "OUT1");
        ipinMapO.put("Note", "comment");

        // The IP output gate has no numbered outputs, only the Note pairing. OUT's table just
        // above has the same shape.
        Hashtable<String, String> ipoutMapO = new Hashtable<String, String>();
        ipoutMapO.put("Note", "comment");

        // The eight inputs IN0 to IN7 push AND's two outputs to OUT8 and OUT9. OR and XOR below
        // follow the same numbering.
        Hashtable<String, String> andMapO = new Hashtable<String, String>();
        andMapO.put("Note", "comment");
        andMapO.put("1", "OUT8");
        andMapO.put("2", "OUT9");
        andMapO.put("Note", "comment");

        Hashtable<String, String> orMapO = new Hashtable<String, String>();
        orMapO.put("1", "OUT8");
        orMapO.put("2", "OUT9");
        orMapO.put("Note", "comment");

        Hashtable<String, String> xorMapO = new Hashtable<String, String>();
        xorMapO.put("1", "OUT8");
        xorMapO.put("2", "OUT9");
        xorMapO.put("Note", "comment");

        // One input, IN0, so NOT's output is OUT1: the index counts the single input before it.
        Hashtable<String, String> notMapO = new Hashtable<String, String>();
        notMapO.put("1", "OUT1");
        notMapO.put("Note", "comment");

        // Two inputs, so outputs 1 and 2 become OUT2 and OUT3. All six comparison elements share
        // this pattern.
        Hashtable<String, String> equalMapO = new Hashtable<String, String>();
        equalMapO.put("1", "OUT2");
        equalMapO.put("2", "OUT3");
        equalMapO.put("Note", "comment");

        Hashtable<String, String> notEqualMapO = new Hashtable<String, String>();
        notEqualMapO.put("1", "OUT2");
        notEqualMapO.put("2", "OUT3");
        notEqualMapO.put("Note", "comment");

        Hashtable<String, String> greaterMapO = new Hashtable<String, String>();
        greaterMapO.put("1", "OUT2");
        greaterMapO.put("2", "OUT3");
        greaterMapO.put("Note", "comment");

        Hashtable<String, String> greaterEqualMapO = new Hashtable<String, String>();
        greaterEqualMapO.put("1", "OUT2");
        greaterEqualMapO.put("2", "OUT3");
        greaterEqualMapO.put("Note", "comment");

        Hashtable<String, String> smallerMapO = new Hashtable<String, String>();
        smallerMapO.put("1", "OUT2");
        smallerMapO.put("2", "OUT3");
        smallerMapO.put("Note", "comment");

        Hashtable<String, String> smallerEqualMapO = new Hashtable<String, String>();
        smallerEqualMapO.put("1", "OUT2");
        smallerEqualMapO.put("2", "OUT3");
        smallerEqualMapO.put("Note", "comment");

        // Three inputs, so labels 1 to 3 map to OUT3 to OUT5, that is label k gives OUT(k+2).
        // OUTRANGE repeats this.
        Hashtable<String, String> inRangeMapO = new Hashtable<String, String>();
        inRangeMapO.put("1", "OUT3");
        inRangeMapO.put("2", "OUT4");
        inRangeMapO.put("3", "OUT5");
        inRangeMapO.put("Note", "comment");

        Hashtable<String, String> outRangeMapO = new Hashtable<String, String>();
        outRangeMapO.put("1", "OUT3");
        outRangeMapO.put("2", "OUT4");
        outRangeMapO.put("3", "OUT5");
        outRangeMapO.put("Note", "comment");

        // Three inputs and five outputs: labels 1 to 5 map to OUT3 to OUT7, for example 5 gives
        // OUT7.
        Hashtable<String, String> thresholdMapO = new Hashtable<String, String>();
        thresholdMapO.put("1", "OUT3");
        thresholdMapO.put("2", "OUT4");
        thresholdMapO.put("3", "OUT5");
        thresholdMapO.put("4", "OUT6");
        thresholdMapO.put("5", "OUT7");
        thresholdMapO.put("Note", "comment");

        // Eight inputs, so ADDER's single output is OUT8. MULTIPLY, MIN, MAX, MEAN and NUMBER use
        // the same pin.
        Hashtable<String, String> adderMapO = new Hashtable<String, String>();
        adderMapO.put("1", "OUT8");
        adderMapO.put("Note", "comment");

        // Two inputs, IN0 and IN1, so SUBTRACT's one output is OUT2.
        Hashtable<String, String> subtractMapO = new Hashtable<String, String>();
        subtractMapO.put("1", "OUT2");
        subtractMapO.put("Note", "comment");

        Hashtable<String, String> multiplyMapO = new Hashtable<String, String>();
        multiplyMapO.put("1", "OUT8");
        multiplyMapO.put("Note", "comment");

        // Two inputs and two outputs, so labels 1 and 2 map to OUT2 and OUT3.
        Hashtable<String, String> divideMapO = new Hashtable<String, String>();
        divideMapO.put("1", "OUT2");
        divideMapO.put("2", "OUT3");
        divideMapO.put("Note", "comment");

        // One input, so SINE's and COSINE's single output is OUT1.
        Hashtable<String, String> sineMapO = new Hashtable<String, String>();
        sineMapO.put("1", "OUT1");
        sineMapO.put("Note", "comment");

        Hashtable<String, String> cosineMapO = new Hashtable<String, String>();
        cosineMapO.put("1", "OUT1");
        cosineMapO.put("Note", "comment");

        // One input and two outputs, OUT1 and OUT2. POWER, LOG and LN repeat this, while EXP has
        // only OUT1.
        Hashtable<String, String> rootMapO = new Hashtable<String, String>();
        rootMapO.put("1", "OUT1");
        rootMapO.put("2", "OUT2");
        rootMapO.put("Note", "comment");

        Hashtable<String, String> powerMapO = new Hashtable<String, String>();
        powerMapO.put("1", "OUT1");
        powerMapO.put("2", "OUT2");
        powerMapO.put("Note", "comment");

        Hashtable<String, String> logMapO = new Hashtable<String, String>();
        logMapO.put("1", "OUT1");
        logMapO.put("2", "OUT2");
        logMapO.put("Note", "comment");

        Hashtable<String, String> lnMapO = new Hashtable<String, String>();
        lnMapO.put("1", "OUT1");
        lnMapO.put("2", "OUT2");
        lnMapO.put("Note", "comment");

        Hashtable<String, String> expMapO = new Hashtable<String, String>();
        expMapO.put("1", "OUT1");
        expMapO.put("Note", "comment");

        // Five inputs, so GRAPH2's outputs 1 and 2 are OUT5 and OUT6.
        Hashtable<String, String> graph2MapO = new Hashtable<String, String>();
        graph2MapO.put("1", "OUT5");
        graph2MapO.put("2", "OUT6");
        graph2MapO.put("Note", "comment");

        // Nine inputs, so GRAPH4's outputs 1 and 2 are OUT9 and OUT10.
        Hashtable<String, String> graph4MapO = new Hashtable<String, String>();
        graph4MapO.put("1", "OUT9");
        graph4MapO.put("2", "OUT10");
        graph4MapO.put("Note", "comment");

        Hashtable<String, String> minMapO = new Hashtable<String, String>();
        minMapO.put("1", "OUT8");
        minMapO.put("Note", "comment");

        Hashtable<String, String> maxMapO = new Hashtable<String, String>();
        maxMapO.put("1", "OUT8");
        maxMapO.put("Note", "comment");

        // ABS, RANDOM and FILTER each take one input and put their single output on OUT1.
        Hashtable<String, String> absMapO = new Hashtable<String, String>();
        absMapO.put("1", "OUT1");
        absMapO.put("Note", "comment");

        Hashtable<String, String> randomMapO = new Hashtable<String, String>();
        randomMapO.put("1", "OUT1");
        randomMapO.put("Note", "comment");

        Hashtable<String, String> meanMapO = new Hashtable<String, String>();
        meanMapO.put("1", "OUT8");
        meanMapO.put("Note", "comment");

        // Four inputs, IN0 to IN3, so COUNT's output is OUT4.
        Hashtable<String, String> countMapO = new Hashtable<String, String>();
        countMapO.put("1", "OUT4");
        countMapO.put("Note", "comment");

        // Two inputs, so DELAYER's two outputs are OUT2 and OUT3.
        Hashtable<String, String> delayerMapO = new Hashtable<String, String>();
        delayerMapO.put("1", "OUT2");
        delayerMapO.put("2", "OUT3");
        delayerMapO.put("Note", "comment");

        // Three inputs, so ONOFFDELAYER's outputs are OUT3 and OUT4. STAIR below matches.
        Hashtable<String, String> onoffdelayerMapO = new Hashtable<String, String>();
        onoffdelayerMapO.put("1", "OUT3");
        onoffdelayerMapO.put("2", "OUT4");
        onoffdelayerMapO.put("Note", "comment");

        Hashtable<String, String> stairMapO = new Hashtable<String, String>();
        stairMapO.put("1", "OUT3");
        stairMapO.put("2", "OUT4");
        stairMapO.put("Note", "comment");

        // Two inputs, so LOCK's single output is OUT2.
        Hashtable<String, String> lockMapO = new Hashtable<String, String>();
        lockMapO.put("1", "OUT2");
        lockMapO.put("Note", "comment");

        Hashtable<String, String> filterMapO = new Hashtable<String, String>();
        filterMapO.put("1", "OUT1");
        filterMapO.put("Note", "comment");

        // Two inputs and eleven outputs, with label k mapping to OUT(k+1), so 11 gives OUT12. The
        // labels are strings, and Hashtable iteration order is unspecified, so code that needs
        // outputs in numeric order must walk "1" to "11" itself rather than iterate the table.
        Hashtable<String, String> tokenizerMapO = new Hashtable<String, String>();
        tokenizerMapO.put("1", "OUT2");
        tokenizerMapO.put("2", "OUT3");
        tokenizerMapO.put("3", "OUT4");
        tokenizerMapO.put("4", "OUT5");
        tokenizerMapO.put("5", "OUT6");
        tokenizerMapO.put("6", "OUT7");
        tokenizerMapO.put("7", "OUT8");
        tokenizerMapO.put("8", "OUT9");
        tokenizerMapO.put("9", "OUT10");
        tokenizerMapO.put("10", "OUT11");
        tokenizerMapO.put("11", "OUT12");
        tokenizerMapO.put("Note", "comment");

        // Ten inputs, so SMATCHER's outputs 1 to 3 are OUT10 to OUT12.
        Hashtable<String, String> smatcherMapO = new Hashtable<String, String>();
        smatcherMapO.put("1", "OUT10");
        smatcherMapO.put("2", "OUT11");
        smatcherMapO.put("3", "OUT12");
        smatcherMapO.put("Note", "comment");

        // Two inputs and eight outputs, so labels 1 to 8 map to OUT2 to OUT9.
        Hashtable<String, String> demultiplexMapO = new Hashtable<String, String>();
        demultiplexMapO.put("1", "OUT2");
        demultiplexMapO.put("2", "OUT3");
        demultiplexMapO.put("3", "OUT4");
        demultiplexMapO.put("4", "OUT5");
        demultiplexMapO.put("5", "OUT6");
        demultiplexMapO.put("6", "OUT7");
        demultiplexMapO.put("7", "OUT8");
        demultiplexMapO.put("8", "OUT9");
        demultiplexMapO.put("Note", "comment");

        // Nine inputs, IN0 to IN8, so MULTIPLEX's single output is OUT9.
        Hashtable<String, String> multiplexMapO = new Hashtable<String, String>();
        multiplexMapO.put("1", "OUT9");
        multiplexMapO.put("Note", "comment");

        Hashtable<String, String> numberMapO = new Hashtable<String, String>();
        numberMapO.put("1", "OUT8");
        numberMapO.put("Note", "comment");

        // Two inputs and three outputs, so labels 1 to 3 map to OUT2 to OUT4.
        Hashtable<String, String> rsMapO = new Hashtable<String, String>();
        rsMapO.put("1", "OUT2");
        rsMapO.put("2", "OUT3");
        rsMapO.put("3", "OUT4");
        rsMapO.put("Note", "comment");

        // Three inputs, so OSC's two outputs are OUT3 and OUT4.
        Hashtable<String, String> oscMapO = new Hashtable<String, String>();
        oscMapO.put("1", "OUT3");
        oscMapO.put("2", "OUT4");
        oscMapO.put("Note", "comment");

        // Eleven inputs, IN0 to IN10, so TGEN's outputs are OUT11 and OUT12.
        Hashtable<String, String> tgenMapO = new Hashtable<String, String>();
        tgenMapO.put("1", "OUT11");
        tgenMapO.put("2", "OUT12");
        tgenMapO.put("Note", "comment");

        // One input, so HOURS outputs on OUT1. SUN and DATE add a second output on OUT2.
        Hashtable<String, String> hoursMapO = new Hashtable<String, String>();
        hoursMapO.put("1", "OUT1");
        hoursMapO.put("Note", "comment");

        Hashtable<String, String> sunMapO = new Hashtable<String, String>();
        sunMapO.put("1", "OUT1");
        sunMapO.put("2", "OUT2");
        sunMapO.put("Note", "comment");

        Hashtable<String, String> dateMapO = new Hashtable<String, String>();
        dateMapO.put("1", "OUT1");
        dateMapO.put("2", "OUT2");
        dateMapO.put("Note", "comment");


        // The comment element's output entry reuses CommentMapI rather than a separate output
        // table. Its output side therefore holds the NoteIn label instead of the Note label the
        // other output tables use.
        outputMap.put(CommentElement.class.getName(), CommentMapI);
        // Unlike inputMap, every class that has a type in OP_CLASS_TYPE is registered here,
        // including the source elements IN, IPIN and CONST.
        outputMap.put(INElement.class.getName(), inMapO);
        outputMap.put(OUTElement.class.getName(), outMapO);
        outputMap.put(IPINElement.class.getName(), ipinMapO);
        outputMap.put(IPOUTElement.class.getName(), ipoutMapO);
        outputMap.put(CONSTElement.class.getName(), constMapO);
        outputMap.put(ANDElement.class.getName(), andMapO);
        outputMap.put(ORElement.class.getName(), orMapO);
        outputMap.put(XORElement.class.getName(), xorMapO);
        outputMap.put(NOTElement.class.getName(), notMapO);
        outputMap.put(EQUALElement.class.getName(), equalMapO);
        outputMap.put(NOTEQUALElement.class.getName(), notEqualMapO);
        outputMap.put(GREATERElement.class.getName(), greaterMapO);
        outputMap.put(GREATEREQUALElement.class.getName(), greaterEqualMapO);
        outputMap.put(SMALLERElement.class.getName(), smallerMapO);
        outputMap.put(SMALLEREQUALElement.class.getName(), smallerEqualMapO);
        outputMap.put(INRANGEElement.class.getName(), inRangeMapO);
        outputMap.put(OUTRANGEElement.class.getName(), outRangeMapO);
        outputMap.put(THRESHOLDElement.class.getName(), thresholdMapO);
        outputMap.put(ADDERElement.class.getName(), adderMapO);
        outputMap.put(SUBTRACTElement.class.getName(), subtractMapO);
        outputMap.put(MULTIPLYElement.class.getName(), multiplyMapO);
        outputMap.put(DIVIDEElement.class.getName(), divideMapO);
        outputMap.put(SINEElement.class.getName(), sineMapO);
        outputMap.put(COSINEElement.class.getName(), cosineMapO);
        outputMap.put(ROOTElement.class.getName(), rootMapO);
        outputMap.put(POWERElement.class.getName(), powerMapO);
        outputMap.put(LOGElement.class.getName(), logMapO);
        outputMap.put(LNElement.class.getName(), lnMapO);
        outputMap.put(EXPElement.class.getName(), expMapO);
        outputMap.put(GRAPH2Element.class.getName(), graph2MapO);
        outputMap.put(GRAPH4Element.class.getName(), graph4MapO);
        outputMap.put(MINElement.class.getName(), minMapO);
        outputMap.put(MAXElement.class.getName(), maxMapO);
        outputMap.put(ABSElement.class.getName(), absMapO);
        outputMap.put(RANDOMElement.class.getName(), randomMapO);
        outputMap.put(MEANElement.class.getName(), meanMapO);
        outputMap.put(COUNTElement.class.getName(), countMapO);
        outputMap.put(DELAYERElement.class.getName(), delayerMapO);
        outputMap.put(ONOFFDELAYERElement.class.getName(), onoffdelayerMapO);
        outputMap.put(STAIRElement.class.getName(), stairMapO);
        outputMap.put(LOCKElement.class.getName(), lockMapO);
        outputMap.put(FILTERElement.class.getName(), filterMapO);
        outputMap.put(TOKENIZERElement.class.getName(), tokenizerMapO);
        outputMap.put(SMATCHERElement.class.getName(), smatcherMapO);
        outputMap.put(DEMULTIPLEXElement.class.getName(), demultiplexMapO);
        outputMap.put(MULTIPLEXElement.class.getName(), multiplexMapO);
        outputMap.put(NUMBERElement.class.getName(), numberMapO);
        outputMap.put(RSElement.class.getName(), rsMapO);
        outputMap.put(OSCElement.class.getName(), oscMapO);
        outputMap.put(TGENElement.class.getName(), tgenMapO);
        outputMap.put(HOURSElement.class.getName(), hoursMapO);
        outputMap.put(SUNElement.class.getName(), sunMapO);
        outputMap.put(DATEElement.class.getName(), dateMapO);
    }

    /**
     * Display text per class name, fetched once through Resources.getString during class
     * initialization and fixed for the rest of the run. Hashtable refuses null values, so a null
     * result for any key would throw NullPointerException and abort initialization of Constants.
     * Resource keys are passed exactly as written and mix cases, for example Equal but NOTEQUAL.
     */
    public static final Map<String, String> FUNCTION_NAME = Collections.unmodifiableMap(new Hashtable<String, String>() {
		{
            put(CommentElement.class.getName(), Resources.getString("Note"));
            // Connection appears only in this map. OP_CLASS_TYPE, OP_TYPE_CLASS's values, inputMap
            // and outputMap all lack it, so type and pin lookups for a Connection return null.
            put(Connection.class.getName(), Resources.getString("Connection"));
            put(INElement.class.getName(), Resources.getString("Input"));
            put(CONSTElement.class.getName(), Resources.getString("Constant"));
            put(OUTElement.class.getName(), Resources.getString("Output"));
            put(IPINElement.class.getName(), Resources.getString("IPInput"));
            put(IPOUTElement.class.getName(), Resources.getString("IPOutput"));
            put(ANDElement.class.getName(), Resources.getString("AND"));
            put(ORElement.class.getName(), Resources.getString("OR"));
            put(XORElement.class.getName(), Resources.getString("XOR"));
            put(NOTElement.class.getName(), Resources.getString("NOT"));
            put(EQUALElement.class.getName(), Resources.getString("Equal"));
            put(NOTEQUALElement.class.getName(), Resources.getString("NOTEQUAL"));
            put(GREATERElement.class.getName(), Resources.getString("GREATER"));
            put(GREATEREQUALElement.class.getName(), Resources.getString("GREATEREQUAL"));
            put(SMALLERElement.class.getName(), Resources.getString("SMALLER"));
            put(SMALLEREQUALElement.class.getName(), Resources.getString("SMALLEREQUAL"));
            put(INRANGEElement.class.getName(), Resources.getString("INRANGE"));
            put(OUTRANGEElement.class.getName(), Resources.getString("OUTRANGE"));
            put(THRESHOLDElement.class.getName(), Resources.getString("THRESHOLD"));
            put(ADDERElement.class.getName(), Resources.getString("Adder"));
            put(SUBTRACTElement.class.getName(), Resources.getString("Subtract"));
            put(MULTIPLYElement.class.getName(), Resources.getString("Multiply"));
            put(DIVIDEElement.class.getName(), Resources.getString("Divide"));
            put(SINEElement.class.getName(), Resources.getString("Sine"));
            put(COSINEElement.class.getName(), Resources.getString("Cosine"));
            put(ROOTElement.class.getName(), Resources.getString("Root"));
            put(POWERElement.class.getName(), Resources.getString("Power"));
            put(LOGElement.class.getName(), Resources.getString("LOG"));
            put(LNElement.class.getName(), Resources.getString("LN"));
            put(EXPElement.class.getName(), Resources.getString("EXP"));
            put(GRAPH2Element.class.getName(), Resources.getString("GRAPH2"));
            put(GRAPH4Element.class.getName(), Resources.getString("GRAPH4"));
            put(MINElement.class.getName(), Resources.getString("MIN"));
            put(MAXElement.class.getName(), Resources.getString("MAX"));
            put(ABSElement.class.getName(), Resources.getString("ABS"));
            put(RANDOMElement.class.getName(), Resources.getString("RANDOM"));
            put(MEANElement.class.getName(), Resources.getString("MEAN"));
            put(COUNTElement.class.getName(), Resources.getString("COUNT"));
            put(DELAYERElement.class.getName(), Resources.getString("Delayer"));
            put(ONOFFDELAYERElement.class.getName(), Resources.getString("ONOFFDELAYER"));
            put(STAIRElement.class.getName(), Resources.getString("STAIR"));
            put(LOCKElement.class.getName(), Resources.getString("LOCK"));
            put(FILTERElement.class.getName(), Resources.getString("FILTER"));
            put(TOKENIZERElement.class.getName(), Resources.getString("TOKENIZER"));
            put(SMATCHERElement.class.getName(), Resources.getString("SMATCHER"));
            put(DEMULTIPLEXElement.class.getName(), Resources.getString("DEMULTIPLEX"));
            put(MULTIPLEXElement.class.getName(), Resources.getString("MULTIPLEX"));
            put(NUMBERElement.class.getName(), Resources.getString("NUMBER"));
            put(RSElement.class.getName(), Resources.getString("RS"));
            put(OSCElement.class.getName(), Resources.getString("OSC"));
            put(TGENElement.class.getName(), Resources.getString("TGEN"));
            put(HOURSElement.class.getName(), Resources.getString("HOURS"));
            put(SUNElement.class.getName(), Resources.getString("SUN"));
            put(DATEElement.class.getName(), Resources.getString("DATE"));

        }
    });
    /**
     * Color with red, green and blue each at 31 out of 255, a near-black gray. It is created
     * during class initialization and passes null as the device argument.
     */
    public static final Color ghostFillColor = new Color(null, 31, 31, 31);
    public static final int GRID_SIZE = 5;
}
