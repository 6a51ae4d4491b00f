/*
 * Configures an alarm application whose 30 input channels sit in data point pairs 15..74 and whose
 * eight circuits map to data points 75..82. The constructor applies defaults, and createComponent
 * snapshots group addresses before opening an AlarmEditor. The metadata listener reacts when group
 * addresses are removed or when DP83 changes. When a channel loses its address, clearExcessData
 * deletes its INPUT node and texts, renames later INPUT nodes one slot down, compacts the data
 * point pairs and rewrites the MAPPING circuits, while a flag keeps the listener from re-entering
 * itself.
 */
package com.zennotec.ipp.impl.editors.app.alarm;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.editors.core.EditorArea;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.library.core.LibraryView;
import com.zennotec.ipp.objects.applications.BasicApplication;
import com.zennotec.ipp.objects.panels.Panel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;

public class AlarmApplication extends BasicApplication implements
	MetaDataListener, IObjectListener {

    // FIELDS

    private Vector<Channel> elements;

    /**
     * Snapshot of the addresses of data points 0..14 and 75 onward, keyed by data point index,
     * taken by loadObjectGAs each time the editor opens; it stays null until the first
     * createComponent.
     */
    private Hashtable<Integer, Vector<GroupAddress>> objectsGAs;

    /**
     * Addresses collected through addGaToRefresh; loadObjectGAs replaces it with an empty vector
     * on each editor open.
     */
    private Vector<GroupAddress> gaToRefresh = null;

    static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/alarm";

    // metadata id, also the prefix of the metadata resource files
    private static final String XML_ID = "AlarmCU";

    /**
     * Configuration prefix for every property and data point path built in this class, such as
     * CP-ALCU.DATA_POINTS.DP75.
     */
    private static String CONFIG_NAME = "CP-ALCU"; //$NON-NLS-1$

    // Field XML path terminators
    protected static String INPUT = "INPUT"; //$NON-NLS-1$

    protected static String IN_DSC = ".IN_DSC"; //$NON-NLS-1$

    protected static String IN_TXT_ON = ".IN_TXT_ON"; //$NON-NLS-1$

    protected static String IN_TXT_FAIL = ".IN_TXT_FAIL"; //$NON-NLS-1$

    protected static String IN_TXT_RELEASE = ".IN_TXT_RELEASE"; //$NON-NLS-1$

    protected static String IN_TXT_FAILURE = ".IN_TXT_FAILURE"; //$NON-NLS-1$

    protected static String MAPPING = "MAPPING"; //$NON-NLS-1$

    /**
     * Prefix of the MAPPING node properties $CIRCUIT1..$CIRCUIT8, each holding a comma-separated
     * list of input numbers.
     */
    protected static String CIRCUIT = "$" + "CIRCUIT"; //$NON-NLS-1$ //$NON-NLS-2$

    int counter = 0;

    public AlarmApplication(IGenericContainer parent)
	    throws IPPObjectOperationException {
	super(parent, false);

	elements = new Vector<Channel>();

	// Runs after elements is created; defaultConfig relies on the static hiddenDPs list, which is
	// already filled when the class initialises.
	defaultConfig();
    }

    /**
     * Performed in constructor and when resetting application to default
     * properties
     */
    private void defaultConfig() {
	// Data points DP75..DP82, one per circuit, are filtered and hidden at first; setMapping later
	// shows only those whose circuit has inputs.
	setIppProperty("FILTERED_DPS", hiddenDPs);
	for (int i = 0; i < 8; i++) {
	    setIppProperty(CONFIG_NAME + ".DATA_POINTS.DP" + (75 + i)
		    + ".visible", "false");
	}

	// set default ring tone (if exists)
	PropertyDescriptor ringtonePD = (PropertyDescriptor) MetaDataManager
		.get(CONFIG_NAME + ".RINGTONE");
	// The ringtone is only written to the node when the metadata gives a non-empty default, so no
	// empty RINGTONE property is created.
	String value = (String) ringtonePD.getDefaultValue(null);
	if ((value != null) && !"".equals(value)) {
	    getNode().setProperty("RINGTONE", value);
	}
    }

    public AlarmApplication() throws IPPObjectOperationException {
	this(null);
    }

    public void addElement(Channel element) {
	elements.add(element);
    }

    public Vector<Channel> getElements() {
	return elements;
    }

    /**
     * Counts the channels to report: the last element is left out while it has no sensor address,
     * and the result never exceeds 30. For example, 5 elements whose last has a null getGAsensor
     * give 4, and 35 elements give 30.
     */
    public int getCount() {
	int childrenNumber = 0;

	if (elements.size() == 0) {
	    return childrenNumber;
	} else if (elements.size() < 30) {

	    if (elements.get(elements.size() - 1).getGAsensor() == null) {
		childrenNumber = elements.size() - 1;

	    } else {
		childrenNumber = elements.size();
	    }
	} else {
	    childrenNumber = 30;
	}

	return childrenNumber;

    }

    public void clear() {
	// Replaces the list instead of emptying it, so a vector obtained earlier from getElements
	// keeps its old contents.
	elements = new Vector<Channel>();
    }

    static Vector<String> hiddenDPs = new Vector<String>();

    static {
	// Builds the names CP-ALCU.DATA_POINTS.DP75 to DP82, matching the eight entries that
	// defaultConfig hides.
	for (int i = 75; i < 83; i++) {
	    hiddenDPs.add(CONFIG_NAME + ".DATA_POINTS.DP" + i);
	}
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // NAME/GENERIC HANDLERS
    // ///////////////////////////////////////////////////////////////////////////////////////////
    protected PropertyDescriptor getNamePD() {
	return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
    }

    protected String getGenericID() {
	return CONFIG_NAME;
    }

    protected String getCfgName() {
	return CONFIG_NAME;
    }

    protected String getAppSavePath() {
	return "singletons";
    }

    public String getGroup() {
	return "app.group.safety"; //$NON-NLS-1$
    }

    public boolean hasCustomEditor() {
	return true;
    }

    /**
     * Return if this app should appear in a 'compact' library view (ie: as a
     * single line: icon+name on a single line)
     * 
     * @return true if compact, false (default) otherwise.
     */
    public boolean isCompact() {
	return false;
    }

    public Status isValid() {
	return Status.OK_STATUS;
    }

    public IObject loadFromClipboard(ZipEntry entry)
	    throws IllegalArgumentException {
	return null;
    }

    public void saveInClipboard(ZipFile file) {
    }

    /**
     * Opens the alarm editor on the shell of the parent
     * 
     * @param parent
     *                the composite whose shell hosts the editor
     */
    public void createComponent(Composite parent) {
	AlarmEditor editor = null;
	try {
	    // The address snapshot has to exist before the editor is built, because the editor can
	    // read it through getObjectsGAs.
	    loadObjectGAs();

	    editor = new AlarmEditor(parent.getShell(), this);

	    try {
		editor.open();
	    } catch (RuntimeException e) {

		// A runtime failure inside the editor is only printed, so the finally block still runs.
		e.printStackTrace();
	    }
	} finally {
	    // Gathered operations run only if the editor was created and has a property manager, so a
	    // failed construction records nothing.
	    if (editor != null && editor.getPropMngr() != null) {
		DoManager.getInstance().executeGatheredOperations(this);
	    }
	}
    }

    private void loadObjectGAs() {
	objectsGAs = new Hashtable<Integer, Vector<GroupAddress>>();
	List<DataPointDescriptor> dps = getPropertyDescriptors().getDps();
	for (int i = 0; i < dps.size(); i++) {
	    // skip the input data points 15..74
	    if (i <= 14 || i >= 75) {
		DataPointDescriptor dpd = dps.get(i);
		Vector<GroupAddress> addresses = convertListToVector(dpd
			.getAddresses(this));
		objectsGAs.put(i, addresses);
	    }

	}
	gaToRefresh = new Vector<GroupAddress>();

    }

    public Vector<GroupAddress> convertListToVector(
	    List<GroupAddress> addresses) {
	Vector<GroupAddress> result = new Vector<GroupAddress>();
	for (GroupAddress groupAddress : addresses) {
	    result.add(groupAddress);
	}
	return result;
    }

    public List<GroupAddress> convertVectorToList(
	    Vector<GroupAddress> addresses) {
	List<GroupAddress> result = new ArrayList<GroupAddress>();
	for (GroupAddress groupAddress : addresses) {
	    result.add(groupAddress);
	}
	return result;
    }

    /**
     * Keeps the last non-null parent, because setParent(null) does not clear it, and
     * clearExcessData starts its panel search here after the application has been detached.
     */
    public IGenericContainer oldParent = null;

    @Override
    public void setParent(IGenericContainer parent) {
	super.setParent(parent);
	if (parent != null) {
	    oldParent = parent;
	    // Registering here is what delivers IObjectEvents to this object, so an IOBJECT_ADD can
	    // clear the deleted mark.
	    parent.addIObjectChangeListener(this);
	}
    }

    public void iObjectStateChanged(MetaDataEvent evt) {

	// Events are ignored after resetConfiguration until an IOBJECT_ADD for this object arrives.
	if (deleted)
	    return;

	// The handler changes metadata itself (setProperty, RemoveOperation), which can raise new
	// events; the flag makes those nested calls return at once, and the finally block always
	// resets it.
	if (getFlag())
	    return;
	setFlag(true);

	try {

	    DataPointDescriptor dpd;
	    List<DataPointDescriptor> dps;

	    // while an undo/redo is being performed the removal of group
	    // addresses must not trigger a new remove operation
	    if (!(DoManager.getInstance().isPerformingRedo() || DoManager
		    .getInstance().isPerformingUndo())) {

		// first case
		// a group address used by this application was removed
		if (evt.getType() == MetaDataEvent.Type.GA_REMOVED_EVENT
			&& evt.getSourceType() == MetaDataEvent.Source.GROUP_ADDRESS
			&& (getParent() instanceof Panel || getParent() == null)
			&& foundGroupAddress((ArrayList) evt.getOldValue())) {
		    // The remove operation goes through DoManager, so it takes part in undo, and it is
		    // skipped while an undo or redo replays the removal.
		    DoManager.getInstance().execute(
			    new RemoveOperation(Messages
				    .getString("editors.removeOp") //$NON-NLS-1$
				    + " in " //$NON-NLS-1$
				    + Messages
					    .getString("editors.alarm.titleBarName"), //$NON-NLS-1$
				    this, evt));
		}

	    }

	    // second case
	    // only for DP83: update DP83_VALUE_FORMAT when its GA changes
	    if (evt.getType() == MetaDataEvent.Type.GA_ADDED_EVENT
		    && evt.getSourceType() == MetaDataEvent.Source.DATAPOINT
		    && (getParent() instanceof Panel || getParent() == null)) {
		// Reacts only when this application is the updated object and the descriptor sits at index
		// 83; the size check keeps indexOf from being compared against a list that has no index
		// 83.
		if (this.equals(evt.getUpdated())) {
		    if (evt.getSource() != null) {
			if (evt.getSource() instanceof DataPointDescriptor) {
			    dpd = (DataPointDescriptor) evt.getSource();
			    dps = getPropertyDescriptors().getDps();
			    if (dps != null && dps.size() > 83
				    && dps.indexOf(dpd) == 83) {
				// GA added, set the DP83 value format
				setProperty("$DP83_VALUE_FORMAT", (byte) 1);
			    }
			}
		    }
		}
	    } else if (evt.getType() == MetaDataEvent.Type.GA_REMOVED_EVENT
		    && evt.getSourceType() == MetaDataEvent.Source.DATAPOINT
		    && (getParent() instanceof Panel || getParent() == null)
		    && this.equals(evt.getUpdated())) {
		if (evt.getSource() != null) {
		    if (evt.getSource() instanceof DataPointDescriptor) {
			dpd = (DataPointDescriptor) evt.getSource();
			dps = getPropertyDescriptors().getDps();
			if (dps != null && dps.size() > 83
				&& dps.indexOf(dpd) == 83) {
			    // The format is cleared only when the last address is gone; removing one of
			    // several addresses leaves it set.
			    if (dps.get(83).getAddresses(this).size() == 0) {
				// last GA removed, so clear the DP83
				// value format
				setProperty("$DP83_VALUE_FORMAT", null);
			    }
			}
		    }
		}
	    }
	} finally {
	    setFlag(false);
	}
    }

    /**
     * Compares by identity, so it is true only when this exact instance is in the list of
     * applications that used the removed address; a null list gives false.
     */
    private boolean foundGroupAddress(ArrayList<IObject> appls) {

	if (appls == null)
	    return false;

	for (int i = 0; i < appls.size(); i++) {
	    if (appls.get(i) == this) {
		return true;
	    }
	}
	return false;
    }

    public void clearGAs(MetaDataEvent evt) {
	List<DataPointDescriptor> dps = getPropertyDescriptors().getDps();
	clearExcessData(dps);
    }

    private void clearExcessData(List<DataPointDescriptor> dps) {

	// find the panel holding this application
	IGenericContainer panel = oldParent;
	// Climbs the container chain until it reaches an IPanel; if none is found, the resource
	// manager is requested with null.
	while (panel != null && !(panel instanceof IPanel)) {
	    panel = panel.getParent();
	}
	CPResourceManager manager = CPResourceManager.getInstance((IPanel) panel);

	// Read the current input-to-circuit mapping
	int[] messCircuits = initCircuits();

	boolean isEnableGADeleted = false;
	// Walks down from the top so that, when later INPUT nodes are shifted down, the channels above
	// the current one have already been handled. Only odd indices are channel data points: for
	// example, i = 19 is channel (19 - 15) / 2 = 2, and i + 1 = 20 is its partner.
	for (int i = 74; i >= 15; i--) {
	    DataPointDescriptor dpd = dps.get(i);
	    // Recounted on every pass because removing an INPUT node below lowers the count.
	    int inputCount = getInputCount();
	    if ((i % 2) != 0) {
		if (dpd.getAddresses(this).size() == 0) {
		    // is a channel
		    int removedUncfChannelnbr = (i - 15) / 2;
		    // Channels at or above the number of INPUT nodes were never configured, so an empty
		    // address there is expected and nothing is removed.
		    if (removedUncfChannelnbr >= inputCount) {
			// this channel wasn't configured -- we must work only
			// with
			// the configured channels

			continue;
		    }
		    // a free channel was detected
		    messCircuits[removedUncfChannelnbr] = 0;

		    ConfigNode input = getNode().getChild(
			    INPUT + removedUncfChannelnbr);

		    // the removed channel was configured -- remove it
		    if (input != null) {
			getNode().remove(input);
		    }

		    // Clears all five localized texts of the removed input, so none of them is left under
		    // its now-free number.
		    manager.set(this, INPUT + removedUncfChannelnbr + IN_DSC,
			    null);
		    manager.set(this, INPUT + removedUncfChannelnbr + IN_TXT_ON,
			    null);
		    manager.set(this, INPUT + removedUncfChannelnbr
			    + IN_TXT_FAIL, null);
		    manager.set(this, INPUT + removedUncfChannelnbr
			    + IN_TXT_RELEASE, null);
		    manager.set(this, INPUT + removedUncfChannelnbr
			    + IN_TXT_FAILURE, null);

		    // clear the addresses of DP+1
		    List<GroupAddress> addresses = dps.get(i + 1).getAddresses(
			    this);
		    // Always removes index 0, once for each address present, which empties the partner
		    // data point whatever its length.
		    for (int k = addresses.size() - 1; k >= 0; k--) {
			dps.get(i + 1).remove(this, 0);
			isEnableGADeleted = true;
		    }

		    // adjust the following channels
		    for (int k = removedUncfChannelnbr + 1; k < inputCount; k++) {
			shiftInputNodes(manager, k);
		    }

		}
	    }
	}

	// Data point addresses are compacted only after the node loop, so the loop's indices refer to
	// the original layout.
	adjustDPs(dps);
	setMapping(messCircuits);

	// update the DP83 value format, or clear it if DP83 has no GA
	if (dps.get(83) != null && dps.get(83).getAddresses(this) != null) {
	    if (dps.get(83).getAddresses(this).size() > 0) {
		setProperty("$DP83_VALUE_FORMAT", (byte) 1);
	    } else {
		setProperty("$DP83_VALUE_FORMAT", null);
	    }
	}

	// if a group address has been deleted, the GAs tree viewer has to be
	// refreshed to reflect the changes
	if (isEnableGADeleted) {
	    LibraryView.refreshGAs();
	}
    }

    /**
     * Adjust the channel position after deletion circuit, but only if the
     * previous channels are free.
     */
    private void adjustDPs(List<DataPointDescriptor> dps) {
	// Number of occupied channels seen so far, and therefore the slot the next occupied channel
	// should hold. For example, if DP15 and DP19 have addresses and DP17 is empty, DP15 matches
	// slot 0 and DP19 is moved to 15 + 1 * 2 = 17.
	int channel = 0;
	for (int i = 15; i < 75; i++) {
	    DataPointDescriptor dp = dps.get(i);
	    if ((i % 2) != 0) {
		// it's a GA channel
		if (dp.getAddresses(this).size() != 0) {
		    if (dp.equals(dps.get(15 + channel * 2))) {

			// the channel is the one we want, we must continue to
			// next
			// one

		    } else {
			// the channel isn't correct -- therefore a free
			// channel must
			// be above it

			// keep these changes out of the undo history
			DoManager.getInstance().stopAddToHistoryState();

			try {
			    // And now we start to move the GAs from the
			    // current channel to the corresponding one so that
			    // all useless channels are suppressed.
			    shiftDPs(dps, i, 15 + channel * 2);
			} finally {
			    DoManager.getInstance().startAddToHistoryState();
			}
		    }
		    channel++;
		}
	    }
	}

    }

    private void shiftDPs(List<DataPointDescriptor> dps, int i, int j) {
	// Empties source pair (i, i+1) from the last address to the first, adding to target pair (j,
	// j+1) only while the target is still empty, so at most one address, the last one, reaches
	// each target data point.
	List<GroupAddress> addresses = dps.get(i).getAddresses(this);
	for (int k = addresses.size() - 1; k >= 0; k--) {
	    GroupAddress ga = addresses.get(k);
	    dps.get(i).remove(this, k);
	    if (dps.get(j).getAddresses(this).size() == 0) {
		dps.get(j).add(this, ga);
	    }
	}

	addresses = dps.get(i + 1).getAddresses(this);
	for (int k = addresses.size() - 1; k >= 0; k--) {
	    GroupAddress ga = addresses.get(k);
	    dps.get(i + 1).remove(this, k);
	    if (dps.get(j + 1).getAddresses(this).size() == 0) {
		dps.get(j + 1).add(this, ga);
	    }
	}

    }

    /**
     * Returns a 30-entry table indexed by input number whose values are circuit numbers 1..8, with
     * 0 meaning unmapped. For example, $CIRCUIT3 = "0,4" sets entries 0 and 4 to 3. Without a
     * MAPPING node every entry stays 0.
     */
    private int[] initCircuits() {
	int[] result = new int[30];
	ConfigNode mappingNode = getNode().getChild(MAPPING);
	if (mappingNode == null) {
	    return result;
	}

	for (int i = 1; i <= 8; i++) {
	    String inputsSequence = (String) mappingNode.getProperty(CIRCUIT
		    + i);
	    StringTokenizer st = new StringTokenizer(inputsSequence, ",");
	    while (st.hasMoreTokens()) {
		String input = st.nextToken();
		result[new Integer(input).intValue()] = i;
	    }
	}
	return result;

    }

    private void setMapping(int[] messCircuits) {
	// reset mapping

	if (getNode().getChild(MAPPING) == null) {
	    return;
	}

	// Empties all eight circuit lists first, so each later append starts from "".
	for (int i = 1; i <= 8; i++) {
	    getNode().getChild(MAPPING).setProperty(CIRCUIT + i, "");
	}
	int circuitBits = 0;
	int inputNumber = 0;
	for (int i = 0; i < 30; i++) {
	    int circuit = messCircuits[i];
	    if (circuit != 0) {

		// Sets one bit per distinct circuit used (bit circuit + 1); the counting loop below adds
		// up these bits to get the number of circuits in use.
		circuitBits |= (0x1 << (circuit + 1));

		// fill in the mapping with the channel i corresponding to the
		// circuit

		String oldValue = (String) getNode().getChild(MAPPING)
			.getProperty(CIRCUIT + circuit);
		// Inputs are numbered consecutively, counting only mapped ones, so the slots freed by
		// removed inputs close up. For example, the table [1, 0, 2, 1] gives $CIRCUIT1 = "0,2" and
		// $CIRCUIT2 = "1". The leading comma from appending to an empty list is cut off.
		String newValue = oldValue + "," + inputNumber;
		if (newValue.charAt(0) == ',') {
		    newValue = newValue.substring(1);
		}
		getNode().getChild(MAPPING).setProperty(CIRCUIT + circuit,
			newValue);
		inputNumber++;
	    }
	}

	boolean[] visibleToShow = new boolean[8];

	for (int i = 0; i < 8; i++) {
	    String inputs = (String) getNode().getChild(MAPPING).getProperty(
		    CIRCUIT + (i + 1));
	    // A circuit's data point DP(75+i) is shown only if its input list is non-empty, and the
	    // object tree is refreshed so it picks up the change.
	    visibleToShow[i] = !inputs.equals("");
	    setIppProperty(CONFIG_NAME + ".DATA_POINTS.DP" + (75 + i)
		    + ".visible", visibleToShow[i] + "");
	}
	// Update Tree to specify the new channels visibility.
	EditorArea.getTemplateEditor().refreshObjectTree();

	int mesCtsNum = 0;
	// Counts the set bits. For example, circuits 1 and 2 set bits 2 and 3, giving 12, so
	// MES_CTS_NUM becomes 2.
	while (circuitBits != 0) {
	    mesCtsNum += circuitBits % 2;
	    circuitBits = circuitBits / 2;
	}

	setProperty(CONFIG_NAME + ".MES_CTS_NUM", new Byte((byte) mesCtsNum));

    }

    /**
     * Counts the configured inputs as the node's children whose names start with INPUT;
     * clearExcessData uses this as the upper limit on channel numbers.
     */
    public int getInputCount() {
	int count = 0;
	ConfigNode node = getNode();
	int nodeChildrenCount = node.getChildrenCount();
	for (int i = 0; i < nodeChildrenCount; i++) {
	    ConfigNode childNode = node.getChildAt(i);
	    if (childNode.getName().startsWith(INPUT)) {
		count++;
	    }
	}
	return count;
    }

    /**
     * Moves input sourceIndex one slot down: the five texts are copied to sourceIndex - 1, the
     * source entries are nulled and the node is renamed. The caller must have emptied slot
     * sourceIndex - 1 first. A missing node is skipped.
     */
    private void shiftInputNodes(CPResourceManager manager, int sourceIndex) {

	// rename the "INPUTx" node one position down
	ConfigNode sourceInput = getNode().getChild(INPUT + sourceIndex);

	if (sourceInput != null) {
	    String dsc = manager.get(this, INPUT + sourceIndex + IN_DSC);
	    String on = manager.get(this, INPUT + sourceIndex + IN_TXT_ON);
	    String fail = manager.get(this, INPUT + sourceIndex + IN_TXT_FAIL);
	    String release = manager.get(this, INPUT + sourceIndex
		    + IN_TXT_RELEASE);
	    String failure = manager.get(this, INPUT + sourceIndex
		    + IN_TXT_FAILURE);

	    manager.set(this, INPUT + (sourceIndex - 1) + IN_DSC, dsc);
	    manager.set(this, INPUT + (sourceIndex - 1) + IN_TXT_ON, on);
	    manager.set(this, INPUT + (sourceIndex - 1) + IN_TXT_FAIL, fail);
	    manager.set(this, INPUT + (sourceIndex - 1) + IN_TXT_RELEASE,
		    release);
	    manager.set(this, INPUT + (sourceIndex - 1) + IN_TXT_FAILURE,
		    failure);

	    manager.set(this, INPUT + sourceIndex + IN_DSC, null);
	    manager.set(this, INPUT + sourceIndex + IN_TXT_ON, null);
	    manager.set(this, INPUT + sourceIndex + IN_TXT_FAIL, null);
	    manager.set(this, INPUT + sourceIndex + IN_TXT_RELEASE, null);
	    manager.set(this, INPUT + sourceIndex + IN_TXT_FAILURE, null);

	    sourceInput.setName(INPUT + (sourceIndex - 1));
	}
    }

    /**
     * Re-entrancy guard for the metadata handler; the setter is public, so code outside this class
     * can also set it.
     */
    private boolean flag = false;

    public void setFlag(boolean flag) {
	this.flag = flag;
    }

    private boolean getFlag() {
	return flag;
    }

    public void resetConfiguration() {

	// Marks the application deleted first, so metadata events raised during the reset are ignored.
	deleted = true;
	CPResourceManager.delete(this);

	// RUN the restore operation
	Runnable op = new Runnable() {
	    // Runs inside the ConfigurationUpdateOperation: it wipes the configuration and IPP
	    // properties, then applies the same defaults as the constructor.
	    public void run() {
		configuration.clearAll();
		if (ippProps != null) {
		    ippProps.clear();
		}
		defaultConfig();
	    }
	};

	// The element clearing and the configuration reset are executed between startBackwardBatch and
	// stopBackwardBatch.
	DoManager.getInstance().startBackwardBatch();

	DoManager.getInstance().execute(new ClearElementsOperation());

	DoManager.getInstance().execute(
		new ConfigurationUpdateOperation(this, op, true));

	DoManager.getInstance().stopBackwardBatch();
    }

    private class ClearElementsOperation extends AbstractOperation implements
	    IDoManagerOperation {
	/**
	 * Shallow copy of the element list taken on the first execute only, so a later redo cannot
	 * overwrite the state that undo restores.
	 */
	private Vector initialElements;

	ClearElementsOperation() {
	    super(Messages.getString("editors.weekly.updateElements")); //$NON-NLS-1$
	}

	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
		throws ExecutionException {

	    // save for later
	    if (initialElements == null) {
		initialElements = elements == null ? null
			: (Vector) elements.clone();
	    }

	    if (elements != null) {
		// clear the elements
		elements.clear();
	    }

	    return Status.OK_STATUS;
	}

	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
		throws ExecutionException {

	    if (elements != null) {
		// clear the elements
		elements.clear();
	    }

	    return Status.OK_STATUS;
	}

	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
		throws ExecutionException {
	    if (elements != null) {
		// clear the elements
		elements.clear();
		// Undo restores the saved elements into the same vector instance, so existing references
		// to it see them again.
		if (initialElements != null) {
		    // restore the elements
		    elements.addAll(initialElements);
		}
	    }

	    return Status.OK_STATUS;
	}

	public IObject getChangedIObject() {
	    return AlarmApplication.this;
	}

	public List<IObject> getRemovedIObjects() {
	    return null;
	}
    }

    private boolean deleted = false;

    static {
	try {
	    // Loads the AlarmCU metadata file and the properties file for the current language from
	    // this class's package; a runtime failure is only printed, so the class still loads.
	    MetaDataManager.load(XML_ID, AlarmApplication.class
		    .getResourceAsStream(XML_ID + "_properties.xml"),
		    AlarmApplication.class.getResourceAsStream(XML_ID + "_"
			    + MetaDataManager.getLocalizationLanguage()
			    + ".properties"));
	} catch (RuntimeException e) {
	    e.printStackTrace();
	}
    }

    public void iObjectStateChanged(IObjectEvent evt) {
	// Only an IOBJECT_ADD for this instance, for example when it is added back, clears the deleted
	// mark that resetConfiguration set.
	if (evt.getElement() == this
		&& evt.getType() == IObjectEvent.Type.IOBJECT_ADD) {
	    deleted = false;
	}
    }

    public Hashtable<Integer, Vector<GroupAddress>> getObjectsGAs() {
	return objectsGAs;
    }

    public void addGaToRefresh(GroupAddress ga) {
	// Created lazily because the field starts null until the first loadObjectGAs.
	if (gaToRefresh == null) {
	    gaToRefresh = new Vector<GroupAddress>();
	}
	gaToRefresh.add(ga);
    }

    public Vector<GroupAddress> getRefreshed() {
	return gaToRefresh;
    }

}
