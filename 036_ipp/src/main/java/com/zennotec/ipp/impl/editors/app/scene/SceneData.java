/*
 * Holds one node of a scene tree. Each node carries a start time and a delay, each split into
 * hours, minutes and seconds, plus the GAname string, a value with its type string, and child
 * nodes in elementsData with a back link to the parent. containsData walks the subtree depth first
 * to find a node. clone(Hashtable) deep-copies a subtree and shares one original-to-copy map
 * across the recursion, so each node is copied once and parent links point at copies.
 */
package com.zennotec.ipp.impl.editors.app.scene;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class SceneData implements Serializable, Cloneable {

	private static final long serialVersionUID = 3900319756708600074L;

	private String name;
	
	private int number;
	
	private boolean active;
	
	private String time = "";
	
	private SceneData parentSceneData;
	
	
	private int startingHour;
	
	private int startingMinute;
	
	private int startingSecond;
	
	private int delayHours;
	
	private int delayMinutes;
	
	private int delaySeconds;
	
	private String GAname;
	
	
	/**
	 * Defaults to the string "On". The constructor sets type to "string" to match.
	 */
	private Object value = "On";
	
	private String type;
	
	
	private SceneEditor editor;
	
	/**
	 * Starts as an empty vector, so leaf nodes need no special case in containsData or clone.
	 * setElementsData stores the given vector itself, so the caller and this node share it.
	 */
	private Vector<SceneData> elementsData;

	
	public SceneData() {
		startingHour = 0;
		startingMinute = 0;
		startingSecond = 0;
		
		delayHours = 0;
		delayMinutes = 0;
		delaySeconds = 0;
		
		elementsData = new Vector<SceneData>();
		
		active = true;
		
		GAname = "";
		
		type = "string";
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public SceneData getParentSceneData() {
		return parentSceneData;
	}

	public void setParentSceneData(SceneData scene) {
		parentSceneData = scene;
	}



	public int getDelayHours() {
		return delayHours;
	}

	public void setDelayHours(int delayHours) {
		this.delayHours = delayHours;
	}

	public int getDelayMinutes() {
		return delayMinutes;
	}

	public void setDelayMinutes(int delayMinutes) {
		this.delayMinutes = delayMinutes;
	}

	public int getDelaySeconds() {
		return delaySeconds;
	}

	public void setDelaySeconds(int delaySeconds) {
		this.delaySeconds = delaySeconds;
	}

	public int getStartingHour() {
		return startingHour;
	}

	public void setStartingHour(int startingHour) {
		this.startingHour = startingHour;
	}

	public int getStartingMinute() {
		return startingMinute;
	}

	public void setStartingMinute(int startingMinute) {
		this.startingMinute = startingMinute;
	}

	public int getStartingSecond() {
		return startingSecond;
	}

	public void setStartingSecond(int startingSecond) {
		this.startingSecond = startingSecond;
	}

	public String getGAname() {
		return GAname;
	}

	public void setGAname(String aname) {
		this.GAname = aname;
	}
	
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	

	public Vector<SceneData> getElementsData() {
		return elementsData;
	}
	public void setElementsData(Vector<SceneData> data) {
		elementsData = data;
	}
	/**
	 * Returns true when data is this node or lies anywhere below it. The check uses equals, which
	 * this class does not override, so it compares identity. The search is depth first and stops
	 * at the first hit.
	 */
	public boolean containsData(SceneData data) {
		if(this.equals(data)){
			return true;
		}
		boolean contains = false;
		for(SceneData sd : elementsData){
			if(sd.containsData(data)){
				return true;
			}
		}
		return false;
	}
	

	/**
	 * ht must not be null; pass an empty table to copy a whole subtree. A node already in ht
	 * returns its existing copy, so a node reachable twice is copied once.
	 */
	public SceneData clone(Hashtable<SceneData, SceneData> ht) {
		if(ht.get(this) != null){
			return ht.get(this);
		}
		SceneData sceneData = new SceneData();
		// The copy is registered before the children are cloned, so each child finds it during
		// recursion. For example, cloning R with child C stores R→R', then clones C; C's parent R
		// is found in ht, so C' gets parent R'.
		ht.put(this, sceneData);
		sceneData.setActive(active);
		sceneData.setDelayHours(delayHours);
		sceneData.setDelayMinutes(delayMinutes);
		sceneData.setDelaySeconds(delaySeconds);
		Vector<SceneData> elements = new Vector<SceneData>();
		for(SceneData data : elementsData){
			if(ht.get(data) != null){
				elements.add(ht.get(data));
			}else{
				elements.add(data.clone(ht));
			}
			
		}
		sceneData.setElementsData(elements);
		sceneData.setGAname(GAname);
		sceneData.setName(name);
		sceneData.setNumber(number);
		// The parent link is looked up in ht, so a cloned child points at its parent's copy. A node
		// whose parent was not cloned in this pass keeps the original parent.
		SceneData parentCopy = parentSceneData == null ? null : ht.get(parentSceneData);
		sceneData.setParentSceneData(parentCopy != null ? parentCopy : parentSceneData);
		sceneData.setStartingHour(startingHour);
		sceneData.setStartingMinute(startingMinute);
		sceneData.setStartingSecond(startingSecond);
		sceneData.setTime(time);
		sceneData.setType(type);
		// The value is assigned by reference, so the copy and the original share the same value
		// object.
		sceneData.setValue(value);
		return sceneData;
	}
	
	
}
