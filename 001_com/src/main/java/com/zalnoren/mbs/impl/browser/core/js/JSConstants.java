/*
 * Names fixed int hash values for JavaScript property and method names. Script-handling code can
 * hash an identifier once with jsHash and compare the resulting int against these constants, for
 * example as case labels in a switch, instead of comparing strings. The constants are grouped
 * loosely by the host object their names suggest. Both jsHash overloads pass straight through to
 * BrowserUtils.makeHash, and every value here has to agree with that function. Each field is a
 * static final int set from a literal, so it is a compile-time constant that Java copies into the
 * classes that use it; a changed value only reaches those classes after they are recompiled.
 */
package com.zalnoren.mbs.impl.browser.core.js;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.parser.CharBuffer;

/**
 * Hash codes of JavaScript property and method names, compared against the
 * results of {@link #jsHash}.
 */

public class JSConstants {
    /**
     * A constant is useful only while it equals the jsHash result for the name it stands for. A
     * wrong value still compiles, but that name then never matches. Compute a new entry's value
     * with jsHash instead of typing it by hand.
     */
    public static final int CSS_RULES = -1200054092;
    public static final int NEXT = 3377907;
    public static final int PREVIOUS = -1273775369;
    public static final int LENGTH = -1106363674;

    /**
     * URL component keys. Any two constants used as case labels in the same switch must hold
     * different values, because Java rejects duplicate case labels at compile time.
     */
    public static final int HASH = 3195150;
    public static final int HOST = 3208616;
    public static final int HOSTNAME = -299803597;
    public static final int HREF = 3211051;
    public static final int PATHNAME = 1235174448;
    public static final int PORT = 3446913;
    public static final int PROTOCOL = -989163880;
    public static final int SEARCH = -906336856;

    /**
     * Keys for navigator-style properties. Each entry has its own unrelated value, so code that
     * handles one of these names does not pick up the others by accident.
     */
    public static final int APP_CODE_NAME = -120255655;
    public static final int APP_MINOR_VERSION = -1805071324;
    public static final int APP_NAME = -794136500;
    public static final int APP_VERSION = 1484112759;
    public static final int BROWSER_LANGUAGE = -419267936;
    public static final int COOKIE_ENABLE = 1668923655;
    public static final int CPU_CLASS = 475529392;
    public static final int ON_LINE = -1013175693;
    public static final int PLATFORM = 1874684019;
    public static final int SYSTEM_LANGUAGE = 1153944231;
    public static final int USER_AGENT = 311430650;
    public static final int USER_LANGUAGE = 1913448515;
    public static final int PLUGINS = -475629664;
    public static final int MIME_TYPES = -206060379;

    /**
     * Keys for walking the node tree (children, siblings, parent, owner document) and for reading
     * the node type.
     */
    public static final int CHILD_NODES = 1339293429;
    public static final int CHILDREN = 1659526655;
    public static final int FIRST_CHILD = -187015092;
    public static final int LAST_CHILD = 1987092518;
    public static final int NEXT_SIBLING = -859534257;
    public static final int OWNER_DOCUMENT = -1756183314;
    public static final int PARENT_NODE = -244857396;
    public static final int PREVIOUS_SIBLING = -724365365;
    public static final int NODE_TYPE = 1123082332;

    /**
     * Screen-metric keys. HEIGHT and WIDTH are plain names that other groups, such as images or
     * frames, can reuse with the same value.
     */
    public static final int AVAIL_HEIGHT = -1618357514;
    public static final int AVAIL_WIDTH = -1285163497;
    public static final int COLOR_DEPTH = 1264308512;
    public static final int PIXEL_DEPTH = -53564451;
    public static final int HEIGHT = -1221029593;
    public static final int WIDTH = 113126854;
    public static final int WINDOW = -787751952;

    /**
     * Window property keys. SCREEN_X and SCREEN_Y differ only by one (1926385004 and 1926385005),
     * and so do SCROLL_X and SCROLL_Y, so an off-by-one slip in a value silently swaps the two
     * axes.
     */
    public static final int PARENT = -995424086;
    public static final int TOP = 115029;
    public static final int NAME = 3373707;
    public static final int OUTER_HEIGHT = 1857492354;
    public static final int OUTER_WIDTH = 1736454667;
    public static final int INNER_HEIGHT = -910281955;
    public static final int INNER_WIDTH = 815887632;
    public static final int SCREEN_X = 1926385004;
    public static final int SCREEN_Y = 1926385005;
    public static final int STATUS = -892481550;
    public static final int SCROLL_X = 1926689579;
    public static final int SCROLL_Y = 1926689580;
    public static final int LOCATION = 1901043637;

    /**
     * Keys for the objects a window exposes, plus its scroll and position offsets.
     */
    public static final int DOCUMENT = 861720859;
    public static final int FRAMES = -1266514778;
    public static final int NAVIGATOR = 752822871;
    public static final int BODY = 3029410;
    public static final int EVENT = 96891546;
    public static final int HISTORY = 926934164;
    public static final int SCREEN = -907689876;
    public static final int SELF = 3526476;
    public static final int SCREEN_LEFT = -417612141;
    public static final int SCREEN_TOP = 125083977;
    public static final int PAGE_X_OFFSET = 318905756;
    public static final int PAGE_Y_OFFSET = 1206409437;

    public static final int FORMS = 97618991;
    public static final int CLOSED = -1357520532;
    public static final int DEFAULT_STATUS = 973282707;

    /**
     * Keys for document-level properties and collections. _URL and URL_CONS are separate entries
     * with different values, so each matches a different hashed name.
     */
    public static final int DATA = 3076010;
    public static final int DOCUMENT_ELEMENT = 1470202209;
    public static final int DOC_TYPE = 1828894834;
    public static final int IMPLEMENTATION = 1683336114;

    public static final int TAG_NAME = -1549184699;
    public static final int STYLE = 109780401;
    public static final int ATTRIBUTES = 405645655;
    public static final int TEXT = 3556653;
    public static final int ANCHORS = -862612386;
    public static final int IMAGES = -1185250696;
    public static final int APPLETS = -793238695;
    public static final int EMBEDS = -1299739462;
    public static final int COOKIE = -1354757532;
    public static final int DOMAIN = -1326197564;
    public static final int URL_CONS = -170682048;
    public static final int REFERRER = -722568161;
    public static final int ALL = 96673;
    public static final int _URL = 84303;
    public static final int LINKS = 102977465;
    public static final int LAYERS = -1109732030;
    public static final int TITLE = 110371416;
    public static final int CHARSET = 739074380;
    public static final int DEFAULT_CHARSET = -1551775797;
    public static final int LAST_MODIFIED = 1959003007;
    public static final int BG_COLOR = -204859874;
    public static final int STYLE_SHEETS = -306475003;
    public static final int READY_STATE = 557287598;
    public static final int COMPAT_MODE = -843427771;

    /**
     * Keys for element geometry and identity: id, class, scroll, client and offset boxes.
     */
    public static final int ID = 3355;
    public static final int CLASS_NAME = -9888733;
    public static final int PARENT_ELEMENT = -1174439182;
    public static final int SCROLL_TOP = 417780552;
    public static final int SCROLL_LEFT = 66047092;
    public static final int SCROLL_WIDTH = 2057735929;
    public static final int SCROLL_HEIGHT = -1067690412;

    public static final int CURRENT_STYLE = 1457845176;
    public static final int NODE_NAME = 1122880429;
    public static final int NODE_VALUE = 456942735;
    public static final int DIR = 99469;

    public static final int CLIENT_WIDTH = -181407557;
    public static final int CLIENT_HEIGHT = -1761661742;
    public static final int CLIENT_LEFT = 1102195314;
    public static final int CLIENT_TOP = -1904099958;

    public static final int OFFSET_WIDTH = 1268432115;
    public static final int OFFSET_HEIGHT = 233695130;
    public static final int OFFSET_TOP = -1960691774;
    public static final int OFFSET_LEFT = -652150982;
    public static final int OFFSET_PARENT = 459300637;

    public static final int LANG = 3314158;

    /**
     * Keys for content and style-related element members.
     */
    public static final int INNER_TEXT = -527962973;
    public static final int INNER_HTML = -528338175;
    public static final int CAPTURE_EVENTS = 1562347519;
    public static final int CLIP = 3056464;
    public static final int FILTERS = -854547461;
    public static final int SHEET = 109403487;

    /**
     * Keys for link and area attributes.
     */
    public static final int REL = 112793;
    public static final int ACCESS_KEY = -2115058085;
    public static final int COORDS = -1354750946;
    public static final int HREFLANG = 1948910489;
    public static final int REV = 112803;
    public static final int SHAPE = 109399969;
    public static final int TARGET = -880905839;
    public static final int TYPE = 3575610;
    
    /**
     * Keys for image attributes, followed by layout attributes shared by several element kinds.
     */
    public static final int ALT = 96681;
    public static final int IS_MAP = 100472786;
    public static final int LONG_DESC = -2074895571;
    public static final int LOW_SRC = -1096879632;
    public static final int SRC = 114148;
    public static final int USE_MAP = -836065707;
    
    public static final int ALIGN = 92903173;
    public static final int BORDER = -1383304148;
    public static final int HSPACE = -1207897698;
    public static final int VSPACE = -807089584;
    
    /**
     * Keys for inline event-handler properties. Only click, focus and blur handlers have entries,
     * so any other handler name hashes to a value that matches none of these.
     */
    public static final int ONCLICK = -1322349815;
    public static final int ONFOCUS = -1319495079;
    public static final int ONBLUR = -1012517178;
    
    
    
    /**
     * Keys for form controls and form elements. VALUE, DISABLED and FORM are shared by every
     * control type that uses these names.
     */
    public static final int FORM = 3148996;
    public static final int DEFAULT_VALUE = -659125328;
    public static final int DISABLED = 270940796;
    public static final int TAB_INDEX = -927470019;
    public static final int VALUE = 111972721;
    
    public static final int ENCTYPE = -1607197932;
    public static final int ACCEPT_CHARSET = -838726876;
    public static final int ACTION = -1422950858;
    public static final int ELEMENTS = -8339209;
    public static final int METHOD = -1077554975;
    
    /**
     * Keys for frame attributes.
     */
    public static final int FRAME_BORDER = -630684679;
    public static final int MARGIN_HEIGHT = -126973835;
    public static final int MARGIN_WIDTH = 979702968;
    public static final int NO_RESIZE = 608666069;
    public static final int SCROLLING = 417800693;
    
    
    /**
     * Keys for input, option and select members.
     */
    public static final int ACCEPT = -1423461112;
    public static final int CHECKED = 742313895;
    public static final int DEFAULT_CHECKED = 739015593;
    public static final int MAX_LENGTH = -791400086;
    public static final int READ_ONLY = -867683742;
    public static final int SIZE = 3530753;
    
    public static final int DEFAULT_SELECTED = -1105306628;
    public static final int SELECTED = 1191572123;
    public static final int LABEL = 102727412;
    public static final int INDEX = 100346066;
    public static final int SCROLL_AMOUNT = -1260513915;
    
    public static final int MULTIPLE = 653829648;
    public static final int OPTIONS = -1249474914;
    public static final int SELECTED_INDEX = 1436069623;
    
    /**
     * Keys for table structure and attributes.
     */
    public static final int CAPTION = 552573414;
    public static final int CELL_PADDING = -2005837745;
    public static final int CELL_SPACING = 1083310209;
    public static final int FRAME = 97692013;
    public static final int ROWS = 3506649;
    public static final int RULES = 108873975;
    public static final int SUMMARY = -1857640538;
    public static final int T_BODIES = 1866329940;
    public static final int T_FOOT = 109324034;
    public static final int T_HEAD = 109373556;
    
    public static final int BACKGROUND = -1332194002;
    public static final int COLS = 3059443;
    
    public static final int DISABLE = 1671308008;
    
    public static final  int CELLS = 94544721;
    
    public static final  int SPECIFIED = -1694614096;
    
    /**
     * Keys for mouse and keyboard event fields. X and Y, PAGE_X and PAGE_Y, CLIENT_X and CLIENT_Y,
     * and OFFSET_X and OFFSET_Y each differ by exactly one, so check the axis carefully when
     * copying a value.
     */
    public static final int X = 120;
    public static final int Y = 121;
    public static final int PAGE_X = 106426281;
    public static final int PAGE_Y = 106426282;
    public static final int CLIENT_X = 860587501;
    public static final int CLIENT_Y = 860587502;
    public static final int SRC_ELEMENT = -274247560;
    
    public static final int OFFSET_X = -1548407259;
    public static final int OFFSET_Y = -1548407258;
    public static final int KEY_CODE = -815957780;
    public static final int BUTTON = -1377687758;
    public static final int ALT_KEY = -1414668298;
    public static final int CTRL_KEY = 1098106868;
    public static final int SHIFT_KEY = -525380995;

    
    /**
     * Keys for position and pixel style properties.
     */
    public static final int POS_LEFT = -392397701;
    public static final int POS_TOP = -982481311;
    public static final int PIXEL_LEFT = -140037203;
    public static final int PIXEL_TOP = -143056657;
    public static final int PIXEL_WIDTH = -35909920;
    public static final int PIXEL_HEIGHT = -1546202291;
    public static final int LEFT = 3317767;
    public static final int RIGHT = 108511772;
    public static final int BOTTOM = -1383228885;
    
    

    /**
     * Method keys start here. A method name is hashed the same way as a property name, so the
     * caller's context, not the value, decides whether a match is a call or a read.
     */
    public static final int JAVA_ENABLED = -307548481;
    public static final int TAINT_ENABLED = -469878145;

    
    /**
     * Keys for character-data methods, followed by style-sheet rule methods.
     */
    public static final int SUBSTRING_DATA = 1255031195;
    public static final int APPEND_DATA = -2139875868;
    public static final int INSERT_DATA = 965681667;
    public static final int DELETE_DATA = 1764105205;
    public static final int REPLACE_DATA = 429694078;
    public static final int GET_DATA = -75605984;
    
    public static final int ADD_RULE = -1148630211;
    public static final int INSERT_RULE = 966117717;
    
    /**
     * Keys for document lookup and node factory methods.
     */
    public static final int GET_ELEMENT_BY_TAG_NAME = -446912255;
    public static final int GET_ELEMENT_BY_ID = 33118136;
    public static final int CREATE_ATTRIBUTE = -1452047104;
    public static final int CREATE_ELEMENT = 583680608;
    public static final int CREATE_ELEMENT_NS = -1723648987;
    public static final int CREATE_CDATA_SECTION = -484676940;
    public static final int CREATE_COMMENT = -1098051133;
    public static final int CREATE_DOCUMENT_FRAGMENT = -539936345;
    public static final int CREATE_ENTITY_REFERENCE = -544364020;
    public static final int CREATE_PROCESSING_INSTRUCTION = -865620001;
    public static final int CREATE_TEXT_NODE = -81243669;
    
    
    /**
     * Keys for attribute access, location reload and replace, string conversion, and child-list
     * editing.
     */
    public static final int GET_ATTRIBUTE = 3480550;
    public static final int GET_ATTRIBUTE_NODE = 1727912712;
    public static final int REMOVE_ATTRIBUTE = 2124686968;
    public static final int REMOVE_ATTRIBUTE_NODE = -1428075366;
    public static final int SET_ATTRIBUTE = 1552473178;
    public static final int SET_ATTRIBUTE_NODE = -103530116;
    public static final int RELOAD = -934641255;
    public static final int REPLACE = 1094496948;
    public static final int TO_STRING = -1776922004;
    public static final int APPEND_CHILD = -1912367582;
    public static final int HAS_CHILD_NODES = 2028762415;
    public static final int INSERT_BEFORE = 253181848;
    public static final int REMOVE_CHILD = -319766792;
    public static final int REPLACE_CHILD = 434889416;
    public static final int CLONE_NODE = -625800961;
    
    public static final int HAS_ATTRIBUTE = -1073052382;
    public static final int ITEM = 3242771;
    
    public static final int NEXT_NODE = 1424227221;
    
    public static final int RESET = 108404047;
    
    public static final int NAMED_ITEM = 1237221868;
    public static final int TAGS = 3552281;
    
    /**
     * Keys for document stream and lookup methods. IS_HOME_PAGE and IS_HOMEPAGE, SET_HOME_PAGE and
     * SET_HOMEPAGE, and NAVIGATE_HOME_PAGE and NAVIGATE_HOMEPAGE are different spellings with
     * different hashes. A lookup must list both of a pair to accept either spelling.
     */
    public static final int WRITE = 113399775;
    public static final int WRITELN = 1603004833;
    public static final int OPEN = 3417674;
    public static final int CLOSE = 94756344;
    public static final int GET_ELEMENT_BY_NAME = 2082053199;
    public static final int FOCUS = 97604824;
    public static final int CREATE_STYLE_SHEET = 1954195530;
    public static final int ELEMENT_FROM_POINT = -1049254806;
    public static final int CONTAINS = -567445985;
    public static final int IS_HOME_PAGE = -1279595688;
    public static final int IS_HOMEPAGE = -1278642376;
    public static final int SET_HOME_PAGE = 1502995088;
    public static final int SET_HOMEPAGE = 1503948400;
    public static final int NAVIGATE_HOME_PAGE = -2096157537;
    public static final int NAVIGATE_HOMEPAGE = -2095204225;
    
    
    /**
     * Keys for element methods: event attachment, adjacent insertion and bounding-box queries.
     */
    public static final int CLICK = 94750088;
    public static final int BLUR = 3027047;
    public static final int ADD_EVENT_LISTENER = -625809843;
    public static final int REMOVE_EVENT_LISTENER = -541487286;
    public static final int ATTACH_EVENT = -775440555;
    public static final int DETACH_EVENT = 1076375239;
    public static final int INSERT_ADJACENT_ELEMENT = 972811105;
    public static final int INSERT_ADJACENT_HTML = -134700730;
    public static final int INSERT_ADJACENT_TEXT  = -134325528;
    public static final int ADD_BEHAVIOR  = 536632851;
    public static final int GET_BOUNDING_CLIENT_RECT  = -32609527;
    
    
    /**
     * Keys for media playback, form actions and list add and remove.
     */
    public static final int PLAY  = 3443508;
    public static final int PAUSE  = 106440182;
    public static final int STOP  = 3540994;

    public static final int SUBMIT  = -891535336;
    public static final int SELECT  = -906021636;
    public static final int START  = 109757538;
    public static final int ADD  = 96417;
    public static final int REMOVE  = -934610812;
    
    
    /**
     * Keys for table row and cell editing and for text splitting.
     */
    public static final int INSERT_ROW  = -384477087;
    public static final int DELETE_ROW  = -358721489;
    public static final int INSERT_CELL  = 965655483;
    public static final int DELETE_CELL  = 1764079021;
    
    public static final int SPLIT_TEXT  = 404338535;
    
    /**
     * Keys for the global escape and unescape functions.
     */
    public static final int ESCAPE  = -1294172031;
    public static final int UNESCAPE  = -407668646;
  
    /**
     * Keys for window methods: dialogs, scrolling, timers, resizing, moving and history
     * navigation.
     */
    public static final int ALERT = 92899676;
    public static final int CONFIRM = 951117504;
    public static final int PROMPT = -979805852;
    public static final int SCROLL_TO = -402165208;
    public static final int SCROLL_BY = -402165756;
    public static final int SCROLL_BY_LINES = 777146715;
    public static final int SCROLL_BY_PAGES = 780595744;
    public static final int SET_INTERVAL = -1735228601;
    public static final int CLEAR_INTERVAL = -167812558;
    public static final int SET_TIMEOUT = 1659754143;
    public static final int CLEAR_TIMEOUT = -1337725356;
    public static final int SCROLL = -907680051;
    public static final int RESIZE_TO = -346469809;
    public static final int RESIZE_BY = -346470357;
    public static final int MOVE_TO = -1068263892;
    public static final int MOVE_BY = -1068264440;
    public static final int DUMP = 3095028;
    public static final int GO = 3304;
    public static final int FORWARD = -677145915;
    public static final int BACK = 3015911;
    public static final int CURRENT = 1126940025;
    
    /**
     * Keys for named-item map methods.
     */
    public static final int GET_NAMED_ITEM = 1227617078;
    public static final int SET_NAMED_ITEM = -1518357590;
    public static final int REMOVE_NAMED_ITEM = -946143800;

    /**
     * Hashes characters held in a CharBuffer so a caller can match them against the constants
     * above. Hashing maps many names into 32 bits, so two different names can share a value: equal
     * hashes are needed for a match but do not prove the names are equal. A name read into a
     * CharBuffer matches the same constant as that name passed as a String only if both makeHash
     * overloads agree on the same characters.
     */
    public static int jsHash(CharBuffer cb) {
        return BrowserUtils.makeHash(cb);
    }

    /**
     * Gives the String form of the same hash. Its result must equal the CharBuffer overload's
     * result for identical text, or a name would match through one path and not the other.
     */
    public static int jsHash(String s) {
        return BrowserUtils.makeHash(s);
    }

}
