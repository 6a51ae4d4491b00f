/*
 * Holds one node of an editable tree for scenes and sequences. A node is either a scene that holds
 * child nodes, each with a delay time at the same index, or an address entry that holds up to ten
 * raw value slots with matching display texts. The GroupAddress objects are transient and are
 * rebuilt lazily from stored address strings through the active project. getConfigValue and
 * setConfigValue convert between the raw slots and typed datapoint objects, chosen by the
 * address's type and function code. clone deep-copies a tree and sameAs compares two trees
 * structurally, while fake nodes stand in for a reference to another sequence by number.
 */
package com.zennotec.ipp.core.editor;

import com.zennotec.cp.sys.dpe.DP2Bit;
import com.zennotec.cp.sys.dpe.DPColor;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.dpe.DPLanguage;
import com.zennotec.cp.sys.dpe.DPTime;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.impl.core.Activator;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.graphics.Color;

public class SceneData implements Serializable, Cloneable{

	/**
	 * A fixed serialVersionUID lets stored instances deserialize as long as this value stays the
	 * same.
	 */
	private static final long serialVersionUID = -8952958403399127560L;
	private String name;
	private int number;
	private boolean active;
	private String time;
	/**
	 * These are not serialized; getGA and getFeedback rebuild them from gaData and feedbackData on
	 * first use after loading.
	 */
	private transient GroupAddress GA, feedback;
	/**
	 * Ten raw slots; slot 0 holds the main value, and slot 1 holds a second part for types such as
	 * dimming step or time of day.
	 */
	private Object[] value;
	/**
	 * Parallel to delayElements: clone reads delayElements.get(i) for every child index, so each
	 * child needs a delay entry at the same position.
	 */
	private Vector<SceneData> elementsData;
	private Vector<DPTime> delayElements; // used for delay times if this is a sequence
	/**
	 * Address strings persisted in place of the transient GroupAddress objects; the full
	 * constructor sets them to the empty string.
	 */
	private String gaData, feedbackData;
	private byte behavior, sceneType, store;
	private boolean isStatic;
	private int timeFormat;
	/**
	 * Display texts parallel to value; setConfigValue writes only the indices its branch needs and
	 * leaves the others as they were.
	 */
	private String[] selectionTexts;
	/**
	 * Transient cache, but getConfigValue clears it on every call, so it never carries a value
	 * across calls.
	 */
	private transient Object configValue;
	private String root;
	/**
	 * fake marks a placeholder that refers to another sequence only by the number in its name.
	 */
	private boolean isScene, fake = false, released = true;
	/**
	 * Default 2; clone copies it but sameAs does not compare it.
	 */
	private byte startMode = 2;

	public int getTimeFormat() {
		return timeFormat;
	}

	/**
	 * A null argument is ignored, so the previous format (default 1) stays in place.
	 */
	public void setTimeFormat(Byte timeFormat) {
		if(timeFormat != null) {
			this.timeFormat = timeFormat.byteValue();
		}
	}

	Exception e = null;
	/**
	 * Sets empty address strings so the lazy getters skip lookup, uses 1 as the default for each
	 * byte setting, and allocates ten-slot value and text arrays.
	 */
	public SceneData(String root, boolean isScene){
		e = new Exception();
		this.time = "";
		this.value = new Object[10];
		this.elementsData = new Vector<SceneData>();
		this.delayElements = new Vector<DPTime>();
		this.active = true;
		this.gaData = "";
		this.feedbackData = "";
		this.isStatic = false;
		this.timeFormat = 1;
		this.selectionTexts = new String[10];
		this.behavior = 1;
		this.sceneType = 1;
		this.store = 1;
		this.root = root;
		this.isScene = isScene;
		this.released = true;
	}

	/**
	 * Builds a fake reference node whose number is the title's suffix after the fixed prefix, e.g.
	 * prefix plus "7" gives number 7; a shorter title or a non-numeric suffix throws. value,
	 * delayElements, gaData and root stay null, which is why sameAs compares fake nodes only by
	 * name and number.
	 */
	public SceneData(String title) {
		this.elementsData = new Vector<SceneData>();
		this.name = title;
		this.isScene = true;
		this.fake = true;
		this.number = Integer.parseInt(title.substring("SEQUENCE.CP-SCN$SEQUENCE".length()));
	}

	public boolean isScene() {
		return isScene;
	}

	public String getRoot() {
		return root;
	}

	/**
	 * Address entries have no name of their own; their label comes from the group address, which
	 * is resolved lazily.
	 */
	public String getName() {
		if(!isScene) return GroupAddress.getAsLabel(getGA());
		else return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public int getNumber(){
		return this.number;
	}
	
	public void setNumber(int number){
		this.number = number;
	}
	
	public boolean isActive(){
		return this.active;
	}
	
	public void setActive(boolean active){
		this.active = active;
	}
	
	public String getTime(){
		return this.time;
	}
	
	public void setTime(String time){
		this.time = time;
	}
	
	public GroupAddress getGA() {
		// Looks up the address only when none is cached and gaData is neither null nor the empty
		// string set by the constructor; the result stays cached until setGA replaces it.
		if(GA == null && gaData != "" && gaData != null) GA = Project.getActiveProject().getGroupAddress(gaData);
		return GA;
	}

	public GroupAddress getFeedback() {
		if(feedback == null && feedbackData != "" && feedbackData != null) feedback = Project.getActiveProject().getGroupAddress(feedbackData);
		return feedback;
	}
	
	/**
	 * A non-null address replaces the value and text arrays with fresh ten-slot ones, since the
	 * old slots were shaped by the previous address type. A null argument leaves gaData unchanged,
	 * so the next getGA call resolves the old address again.
	 */
	public void setGA(GroupAddress GA) {
		if(GA != null) {
			setGaData(GA.getAddressAsString());
			this.value = new Object[10];
			this.selectionTexts = new String[10];
		}
		this.GA = GA;
	}

	/**
	 * Unlike setGA, this always rewrites the stored string; a null feedback stores "" so
	 * getFeedback skips lookup.
	 */
	public void setFeedback(GroupAddress feedback) {
		setFeedbackData(feedback != null ? feedback.getAddressAsString() : "" );
		this.feedback = feedback;
	}
	
	public Object[] getValue() {
		return value;
	}

	public Vector<SceneData> getElementsData() {
		return elementsData;
	}
	
	public void setElementsData(Vector<SceneData> elementsData) {
		this.elementsData = elementsData;
	}


	/**
	 * Depth-first search over this node and all of its descendants. equals is not overridden in
	 * this class, so a match means the same instance.
	 */
	public boolean containsData(SceneData data){
		if(equals(data)) return true;
		Iterator<SceneData> iter = elementsData.iterator();
		while(iter.hasNext()){
			SceneData sd = iter.next();
			if(sd.containsData(data)) return true;
		}
		return false;
	}
	
	/**
	 * The new root is set only on the top-level copy; the copied descendants keep their own root.
	 */
	public SceneData clone(Hashtable<SceneData, SceneData> ht, String root) {
		SceneData clone = clone(ht);
		clone.root = root;
		return clone;
	}
	
	/**
	 * ht maps each original to its copy. A node reached twice is copied once and shared, and
	 * because the entry is stored before the recursion, a node that contains itself does not
	 * recurse forever. Callers pass a fresh table for an independent copy.
	 */
	public SceneData clone(Hashtable<SceneData, SceneData> ht) {
		if(ht.get(this) != null) return ht.get(this);
		SceneData sceneData = new SceneData(root, isScene);
		ht.put(this, sceneData);
		sceneData.setActive(active);
		Vector<SceneData> v2 = new Vector<SceneData>();
		Vector<DPTime> v3 = new Vector<DPTime>();
		for(int i=0; i<elementsData.size(); i++) {
			SceneData data = elementsData.get(i);
			DPTime s1 = delayElements.get(i);
			// Each DPTime is rebuilt from its day, hours, minutes and seconds so the copy does not
			// share delay objects with the original.
			DPTime s2 = new DPTime(s1.getDay(),s1.getHours(),s1.getMinutes(),s1.getSeconds());
			v3.add(s2);
			v2.add(data.clone(ht));
		}
		sceneData.setDelayElements(v3);
		sceneData.setElementsData(v2);
		// setGA runs before setValue and setSelectionTexts because a non-null address resets both
		// arrays. setGaData then copies the string even when the address has not been resolved
		// yet.
		sceneData.setGA(GA);
		sceneData.setFeedback(feedback);
		sceneData.setGaData(gaData);
		sceneData.setFeedbackData(feedbackData);
		sceneData.setName(name);
		sceneData.setNumber(number);
		sceneData.setTime(time);
		// Shallow copy into a new ten-slot array: the slot objects are shared. A null source, as
		// in fake nodes, leaves every slot null.
		Object[] value2 = new Object[10];
		if(value != null) for(int i=0; i<10; i++) value2[i] = value[i];
		sceneData.setValue(value2);
		sceneData.setSceneType(sceneType);
		sceneData.setBehavior(behavior);
		sceneData.setStore(store);
		sceneData.setStartMode(startMode);
		sceneData.setTimeFormat((byte)timeFormat);
		String[] sArray = new String[10];
		if(selectionTexts != null) for(int i=0; i<10; i++) sArray[i] = selectionTexts[i];
		sceneData.setSelectionTexts(sArray);
		sceneData.setFake(fake);
		sceneData.setStatic(isStatic);
		sceneData.setReleased(released);
		return sceneData;
	}

	/**
	 * Compares structure rather than identity, and unlike equals it recurses into children. time,
	 * startMode, selectionTexts and configValue are not compared. GA and feedback are compared by
	 * their cached objects, so a node whose address is not yet resolved differs from one whose
	 * address is. Any RuntimeException, such as a null root, is logged as a warning and gives
	 * false.
	 */
	public boolean sameAs(Object obj) {

		try {

			if(obj == null) return false;
			if(!(obj instanceof SceneData)) return false;
			SceneData sd = (SceneData) obj;

			if(!fake) {

				if(delayElements.size() != sd.delayElements.size()) return false;
				for(int i=0; i<delayElements.size(); i++) {
					if(!delayElements.get(i).equals(sd.delayElements.get(i))) return false;
				}
				if(elementsData.size() != sd.elementsData.size()) return false;
				for(int i=0; i<elementsData.size(); i++) {
					if(!elementsData.get(i).sameAs(sd.elementsData.get(i))) return false;
				}
				if(value.length != sd.value.length) return false;
				for(int i=0; i<value.length; i++) {
					// Checks for a null on one side before calling equals, so equals is only
					// called on a non-null slot.
					if(value[i] == null && sd.value[i] != null ||
							value[i] != null && sd.value[i] == null) return false;
					if(value[i] != null && !value[i].equals(sd.value[i])) return false;
				}
				if(GA == null && sd.GA != null ||
						GA != null && sd.GA == null) return false;
				if(GA != null && sd.GA != null && !GA.equals(sd.GA)) return false;
				if(feedback == null && sd.feedback != null ||
						feedback != null && sd.feedback == null) return false;
				if(feedback != null && sd.feedback != null && !feedback.equals(sd.feedback))
					return false;
				return active  == sd.active &&
				behavior    == sd.behavior &&
				!sd.fake    &&
				gaData.equals(sd.gaData) &&
				feedbackData.equals(sd.feedbackData) &&
				isScene     == sd.isScene &&
				isStatic    == sd.isStatic &&
				(name == null ? sd.name == null : name.equals(sd.name)) &&
				number       == sd.number &&
				released == sd.released &&
				root.equals(sd.root) &&
				sceneType   == sd.sceneType &&
				store       == sd.store &&
				timeFormat  == sd.timeFormat;
			}
			else return sd.fake && name.equals(sd.name) &&
			number == sd.number;
		}
		catch(RuntimeException e) {
			// Fake nodes reach this catch when name is null, because the fake branch calls
			// name.equals directly.
			Activator.log(IStatus.WARNING, SceneData.class.getName() + " error in sameAs() for " + obj, e);
			return false;
		}
	}

	public String getGaData() {
		return gaData;
	}

	public String getFeedbackData() {
		return feedbackData;
	}

	public void setGaData(String gaData) {
		this.gaData = gaData;
	}

	public void setFeedbackData(String feedbackData) {
		this.feedbackData = feedbackData;
	}
	
	public byte getBehavior() {
		return behavior;
	}

	public void setBehavior(Byte behavior) {
		if(behavior != null) this.behavior = behavior.byteValue();
	}

	public byte getSceneType() {
		return sceneType;
	}

	public void setSceneType(Byte sceneType) {
		if(sceneType != null) this.sceneType = sceneType.byteValue();
	}

	public byte getStore() {
		return store;
	}

	public void setStore(Byte store) {
		if(store != null) this.store = store.byteValue();
	}
	
	public void setStatic(boolean st) {
		this.isStatic = st;
	}
	
	public boolean isStatic() {
		return this.isStatic;
	}

	public void setValue(Object[] value) {
		this.value = value;
	}

	public String[] getSelectionTexts() {
		return selectionTexts;
	}

	public void setSelectionTexts(String[] selectionTexts) {
		this.selectionTexts = selectionTexts;
	}
	
	public byte getStartMode() {
		return startMode;
	}

	public void setStartMode(byte startMode) {
		this.startMode = startMode;
	}

	/**
	 * Recomputes the typed value from the raw slots on each call, choosing a conversion from GA's
	 * type and function. It reads the GA field directly, so after deserialization getGA must run
	 * first or this throws. For UINT1, 0 gives false and any other value gives true.
	 */
	public Object getConfigValue() {
		configValue = null;
		if(configValue == null) {
			final String eibType = GA.getType();
			final String func = GA.getFunction();
			if(eibType.equals("UINT1")) {
				if(((Integer) value[0]).intValue() == 0)
					configValue = false;
				else configValue = true;
			}
			else if(eibType.equals("UINT2")) {
				DP2Bit result = null;
				// Inverse of the codes written by setConfigValue: 0 gives no control, 2 gives
				// control off and 3 gives control on. Code 1 or any other value leaves the result
				// null.
				switch((Integer) value[0]) {
				case 0   : result = new DP2Bit(false,false); break;
				case 2   : result = new DP2Bit(true,false); break;
				case 3   : result = new DP2Bit(true,true); break;
				}
				configValue = result;
			}
			else if(eibType.equals("UINT4")) {
				// Any non-zero slot 0 sets the control bit; slot 1 is narrowed to a byte step
				// value.
				boolean c = ((Integer) value[0]).intValue() != 0;
				byte v = ((Integer) value[1]).byteValue();
				configValue = new DPDimming(c, v);
			}
			else if(eibType.equals("UINT8")) {
				if(func.equals("5.003")) {
					// setConfigValue stores numbers as decimal strings, so the slot is parsed
					// through its string form; a non-numeric or null slot throws
					// NumberFormatException, which this method does not catch.
					Long result = new Long("" + value[0]);
					configValue = result;
				}
				else configValue = new Long("" + value[0]);
			}
			else if(eibType.equals("UINT16")) {
				// The listed function codes are handled as whole numbers (Long); every other
				// UINT16 function is parsed as a Double.
				if(func.equals("7.001") ||
						func.equals("7.010") ||
						func.equals("8.001") ||
						func.equals("7.005") ||
						func.equals("7.006") ||
						func.equals("7.012") ||
						func.equals("22.101"))
					configValue = new Long("" + value[0]);
				else configValue = new Double("" + value[0]);
			}
			else if(eibType.equals("BYTE3") && func.equals("10.001")) {
				// Slot 0 holds the day as an Integer and slot 1 holds "h:m:s". For example, day 2
				// and "8:5:30" give DPTime(2, 8, 5, 30); fewer than three parts throws.
				final String[] str = ("" + value[1]).split(":");
				configValue = new DPTime(((Integer) value[0]).intValue(),
						new Integer(str[0]).intValue(), new Integer(str[1]).intValue(),
						new Integer(str[2]).intValue());
			}
			else if(eibType.equals("BYTE3") && func.equals("11.001")) {
				// Splits the "day-month-year" text that setConfigValue writes and passes the parts
				// to DPDate in that order.
				final String[] str = ("" + value[0]).split("-");
				configValue = new DPDate(new Integer(str[0]).intValue(),
						new Integer(str[1]).intValue(), new Integer(str[2]).intValue());
			}
			else if(eibType.equals("BYTE3") && func.equals("232.600")) {
				// This slot holds an SWT Color object, not a string.
				final Color color = (Color) value[0];
				configValue = new DPColor(color.getRed(), color.getGreen(), color.getBlue());
			}
			else if(eibType.equals("FLOAT")) {
				String val = "" + value[0];
				// Only this branch maps an empty string to "0". A null slot becomes the text
				// "null" and fails to parse.
				val = val.length() == 0 ? "0" : val;
				if(func.equals("12.001") ||
						func.equals("13.001") ||
						func.equals("13.010") ||
						func.equals("13.012"))
					configValue = new Long(val);
				else if(func.equals("231.001"))
					configValue = new DPLanguage(val);
				else configValue = new Double(val);
			}
			else if(eibType.equals("BYTE8"))
				configValue = new Long("" + value[0]);
			else configValue = "" + value[0];
		}

		return configValue;
	}

	/**
	 * Converts a typed value back into raw slots and display texts. It always starts from a fresh
	 * ten-slot value array but keeps the existing text array. A function code is cut at its first
	 * space, e.g. "1.001 switch" becomes "1.001". A null GA throws before the try block, while a
	 * wrong cast inside it is only logged, leaving value partly filled.
	 */
	public void setConfigValue(Object configValue) {
		this.configValue = configValue;
		value = new Object[10];
		final String eibType = GA.getType();
		String func = GA.getFunction();
		if(func.indexOf(' ') > 0) func = func.substring(0, func.indexOf(' '));
		try {
			if(eibType.equals("UINT1")) {
				// true is stored as 1 and false as 0; the label key for slot 0 is picked by
				// function code, and unlisted codes leave the label unchanged.
				value[0] = ((Boolean) configValue).booleanValue()
				? 1 : 0;
				if(func.equals("1.001")) selectionTexts[0] =
					Messages.getString(((Boolean) configValue).booleanValue() ?
						"Value.1.001.1" : "Value.1.001.0");
				else if(func.equals("1.002")) selectionTexts[0] =
					Messages.getString(((Boolean) configValue).booleanValue() ?
						"Value.1.002.1" : "Value.1.002.0");
				else if(func.equals("1.003")) selectionTexts[0] =
					Messages.getString(((Boolean) configValue).booleanValue() ?
						"Value.1.003.1" : "Value.1.003.0");
				else if(func.equals("1.004")) selectionTexts[0] =
					Messages.getString(((Boolean) configValue).booleanValue() ?
						"Value.1.004.1" : "Value.1.004.0");
				else if(func.equals("1.005")) selectionTexts[0] =
					Messages.getString(((Boolean) configValue).booleanValue() ?
						"Value.1.005.1" : "Value.1.005.0");
				else if(func.equals("1.006")) selectionTexts[0] =
					Messages.getString(((Boolean) configValue).booleanValue() ?
						"Value.1.006.1" : "Value.1.006.0");
				else if(func.equals("1.007")) selectionTexts[0] =
					Messages.getString(((Boolean) configValue).booleanValue() ?
						"Value.1.007.1" : "Value.1.007.0");
				else if(func.equals("1.008")) selectionTexts[0] =
					Messages.getString(((Boolean) configValue).booleanValue() ?
						"Value.1.008.1" : "Value.1.008.0");
				else if(func.equals("1.009")) selectionTexts[0] =
					Messages.getString(((Boolean) configValue).booleanValue() ?
						"Value.1.009.1" : "Value.1.009.0");
				else if(func.equals("1.0010")) selectionTexts[0] =
					Messages.getString(((Boolean) configValue).booleanValue() ?
						"Value.1.0010.1" : "Value.1.0010.0");
				else if(func.equals("1.0011")) selectionTexts[0] =
					Messages.getString(((Boolean) configValue).booleanValue() ?
						"Value.1.0011.1" : "Value.1.0011.0");
				else if(func.equals("1.0012")) selectionTexts[0] =
					Messages.getString(((Boolean) configValue).booleanValue() ?
						"Value.1.0012.1" : "Value.1.0012.0");
				else if(func.equals("1.0013")) selectionTexts[0] =
					Messages.getString(((Boolean) configValue).booleanValue() ?
						"Value.1.0013.1" : "Value.1.0013.0");
				else if(func.equals("1.0014")) selectionTexts[0] =
					Messages.getString(((Boolean) configValue).booleanValue() ?
						"Value.1.0014.1" : "Value.1.0014.0");
			}
			else if(eibType.equals("UINT2")) {
				final DP2Bit result = (DP2Bit) configValue;
				// No control gives code 0 whatever the value bit is; otherwise off gives 2 and on
				// gives 3, matching getConfigValue. The labels reuse the 1.xxx message keys.
				if(!result.getControl()) {
					value[0] = 0;
					selectionTexts[0] =  Messages.getString("Value.DP2Bit.NoControl");
				}
				else if(!result.getValue()) {
					value[0] = 2;
					if(func.equals("2.001")) selectionTexts[0] =
						Messages.getString("Value.1.001.0");
					else if(func.equals("2.002")) selectionTexts[0] =
						Messages.getString("Value.1.002.0");
					else if(func.equals("2.003")) selectionTexts[0] =
						Messages.getString("Value.1.003.0");
					else if(func.equals("2.004")) selectionTexts[0] =
						Messages.getString("Value.1.004.0");
					else if(func.equals("2.005")) selectionTexts[0] =
						Messages.getString("Value.1.005.0");
					else if(func.equals("2.006")) selectionTexts[0] =
						Messages.getString("Value.1.006.0");
					else if(func.equals("2.007")) selectionTexts[0] =
						Messages.getString("Value.1.007.0");
					else if(func.equals("2.008")) selectionTexts[0] =
						Messages.getString("Value.1.008.0");
					else if(func.equals("2.009")) selectionTexts[0] =
						Messages.getString("Value.1.009.0");
					else if(func.equals("2.0010")) selectionTexts[0] =
						Messages.getString("Value.1.0010.0");
					else if(func.equals("2.0011")) selectionTexts[0] =
						Messages.getString("Value.1.0011.0");
					else if(func.equals("2.0012")) selectionTexts[0] =
						Messages.getString("Value.1.0012.0");
				}
				else if(result.getValue()) {
					value[0] = 3;
					if(func.equals("2.001")) selectionTexts[0] =
						Messages.getString("Value.1.001.1");
					else if(func.equals("2.002")) selectionTexts[0] =
						Messages.getString("Value.1.002.1");
					else if(func.equals("2.003")) selectionTexts[0] =
						Messages.getString("Value.1.003.1");
					else if(func.equals("2.004")) selectionTexts[0] =
						Messages.getString("Value.1.004.1");
					else if(func.equals("2.005")) selectionTexts[0] =
						Messages.getString("Value.1.005.1");
					else if(func.equals("2.006")) selectionTexts[0] =
						Messages.getString("Value.1.006.1");
					else if(func.equals("2.007")) selectionTexts[0] =
						Messages.getString("Value.1.007.1");
					else if(func.equals("2.008")) selectionTexts[0] =
						Messages.getString("Value.1.008.1");
					else if(func.equals("2.009")) selectionTexts[0] =
						Messages.getString("Value.1.009.1");
					else if(func.equals("2.0010")) selectionTexts[0] =
						Messages.getString("Value.1.0010.1");
					else if(func.equals("2.0011")) selectionTexts[0] =
						Messages.getString("Value.1.0011.1");
					else if(func.equals("2.0012")) selectionTexts[0] =
						Messages.getString("Value.1.0012.1");
				}
			}
			else if(eibType.equals("UINT4")) {
				// dimming values are not converted
			}
			else if(eibType.equals("UINT8")) {
				if(func.equals("5.003")) {
					// The Long is stored as its decimal string, e.g. 42 becomes "42", in both the
					// slot and the label.
					value[0] = ((Long) configValue).longValue()+"";
					selectionTexts[0] = ((Long) configValue).longValue()+"";
				}
				else {
					value[0] = ((Long) configValue).longValue()+"";
					selectionTexts[0] = ((Long) configValue).longValue()+"";
				}
			}
			else if(eibType.equals("UINT16")) {
				if(func.equals("7.001") ||
						func.equals("7.010") ||
						func.equals("8.001") ||
						func.equals("7.005") ||
						func.equals("7.006") ||
						func.equals("7.012") ||
						func.equals("22.101")) {
					value[0] = ((Long) configValue).longValue()+"";
					selectionTexts[0] = ((Long) configValue).longValue()+"";
				}
				else {
					// Double.toString output, e.g. 21.5 becomes "21.5", which getConfigValue
					// parses back.
					value[0] = ((Double) configValue).doubleValue()+"";
					selectionTexts[0] = ((Double) configValue).doubleValue()+"";
				}
			}
			else if(eibType.equals("BYTE3") && func.equals("10.001")) {
				final DPTime result = (DPTime) configValue;
				// Fields are joined without zero padding, e.g. 8:05:30 is stored as "8:5:30". Only
				// days 0 to 7 get a localized label; any other day leaves selectionTexts[0] as it
				// was.
				value[0] = result.getDay();
				value[1] = result.getHours()+":"+
				result.getMinutes()+":"+
				result.getSeconds();
				switch(result.getDay()) {
				case 0: selectionTexts[0] = Messages.getString("Value.10.001.0"); break;
				case 1: selectionTexts[0] = Messages.getString("Value.10.001.1"); break;
				case 2: selectionTexts[0] = Messages.getString("Value.10.001.2"); break;
				case 3: selectionTexts[0] = Messages.getString("Value.10.001.3"); break;
				case 4: selectionTexts[0] = Messages.getString("Value.10.001.4"); break;
				case 5: selectionTexts[0] = Messages.getString("Value.10.001.5"); break;
				case 6: selectionTexts[0] = Messages.getString("Value.10.001.6"); break;
				case 7: selectionTexts[0] = Messages.getString("Value.10.001.7"); break;
				}
				selectionTexts[1] = result.getHours()+":"+
				result.getMinutes()+":"+
				result.getSeconds();
			}
			else if(eibType.equals("BYTE3") && func.equals("11.001")) {
				final DPDate result = (DPDate) configValue;
				value[0] = result.getDay()+"-"+
				result.getMonth()+"-"+
				result.getYear();
				selectionTexts[0] = result.getDay()+"-"+
				result.getMonth()+"-"+
				result.getYear();
			}
			else if(eibType.equals("BYTE3") && func.equals("232.600")) {
				final DPColor result = (DPColor) configValue;
				// Creates a new SWT Color with a null device from the RGB parts; no display text
				// is written for colors.
				value[0] = new Color(null,
						result.getRed(),
						result.getGreen(),
						result.getBlue());
			}
			else if(eibType.equals("FLOAT")) {
				if(func.equals("12.001") ||
						func.equals("13.001") ||
						func.equals("13.010") ||
						func.equals("13.012"))  {
					value[0] = ((Long) configValue).longValue()+"";
					selectionTexts[0] = ((Long) configValue).longValue()+"";
				}
				else if(func.equals("231.001")) {
					// The DPLanguage object itself is stored; getConfigValue rebuilds one from its
					// string form.
					value[0] = configValue;
					selectionTexts[0] = ((DPLanguage) configValue).getAsString();
				}
				else {
					value[0] = ((Double) configValue).doubleValue()+"";
					selectionTexts[0] = ((Double) configValue).doubleValue()+"";
				}
			}
			else if(eibType.equals("BYTE8"))
			{
				value[0] = ((Long) configValue).longValue()+"";
				selectionTexts[0] = ((Long) configValue).longValue()+"";
			}
			else {
				// Unknown types keep the object as it is and show its string form.
				value[0] = configValue;
				selectionTexts[0] = configValue+"";
			}
		}
		catch(Exception e) {
			// A failed conversion is logged as an error and not rethrown, so callers get no signal
			// beyond the log.
			Activator.log(IStatus.ERROR, SceneData.class.getName() + " exception in setConfigValue() for " + configValue, e);
		}
	}

	public Vector<DPTime> getDelayElements() {
		return delayElements;
	}

	public void setDelayElements(Vector<DPTime> delayElements) {
		this.delayElements = delayElements;
	}

	public boolean isFake() {
		return fake;
	}


	/**
	 * Recursively checks whether any scene below this node refers to sequence number. A fake child
	 * matches when its name's suffix equals the decimal number, e.g. suffix "12" for 12. Fake
	 * children are not searched further, non-fake scenes are searched recursively, and address
	 * entries are skipped.
	 */
	public boolean containsReference(int number) {
		final Iterator<SceneData> iter = elementsData.iterator();
		while(iter.hasNext()) {
			final SceneData sd = iter.next();
			if(sd.isScene() && sd.isFake()) {
				if(sd.getName().substring("SEQUENCE.CP-SCN$SEQUENCE".length()).equals(number+"")) return true;
			}
			else if(sd.isScene() && sd.containsReference(number)) return true;
		}
		return false;
	}

	public void setFake(boolean fake) {
		this.fake = fake;
	}

	public boolean isReleased() {
		return released;
	}

	public void setReleased(boolean released) {
		this.released = released;
	}

}
