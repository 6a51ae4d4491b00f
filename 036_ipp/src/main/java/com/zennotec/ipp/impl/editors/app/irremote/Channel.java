/*
 * Holds the state of one channel: a group address, a data point value, a scene name and index, a
 * type string, and a table of values keyed by integer index. The indexed getType and setType read
 * and write that table, not the type field, and clone gives the copy its own table holding the
 * same entries.
 */
package com.zennotec.ipp.impl.editors.app.irremote;

import com.zennotec.ipp.core.objects.GroupAddress;

import java.util.Hashtable;

public class Channel {
	private GroupAddress ga;
	private Hashtable<Integer, Object> values;
	private Object DPValue;
	private String sceneName;
	private int sceneIndex;
	private String type;

	public Channel() {
		super();
		values = new Hashtable<Integer, Object>();
		ga = null;
		DPValue = null;
		sceneName = null;
		sceneIndex = 0;
		type = null;
	}

	
	public GroupAddress getGA() {
		return ga;
	}

	public void setGA(GroupAddress ga) {
		this.ga = ga;
	}

	public String getSceneName() {
		return sceneName;
	}

	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}

	/**
	 * Looks the index up in the values table and returns null when no entry exists for it.
	 */
	public Object getType(int index) {
		return values.get(index);
	}

	/**
	 * Hashtable rejects nulls, so a null value throws NullPointerException; an existing index is
	 * overwritten.
	 */
	public void setType(int index, Object value) {
		this.values.put(index, value);
	}
	
	@Override
	public String toString() {
		return this.getClass().getName() + ':' + this.values.toString();
	}


	public int getValuesCount() {
		return values.size();
	}
	
	/**
	 * Returns the live table, so changes made through it change this channel and getValuesCount.
	 */
	public Hashtable<Integer, Object> getValues() {
		return values;
	}


	public Object getDPValue() {
		return DPValue;
	}
	
	public void setDPValue(Object value) {
		DPValue = value;
	}


	public int getSceneIndex() {
		return sceneIndex;
	}


	public void setSceneIndex(int sceneIndex) {
		this.sceneIndex = sceneIndex;
	}


	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}

	@Override
	public Channel clone() {
		Channel clone = new Channel();
		
		clone.ga = this.ga;
		clone.DPValue = this.DPValue;
		clone.sceneIndex = this.sceneIndex;
		clone.sceneName = ((sceneName == null)? null : (new String(sceneName)));
		clone.type = ((type == null)? null : (new String(type)));		
		clone.values = new Hashtable<Integer,Object>();
		
		if (values != null)
			for (Integer key : values.keySet())
				clone.values.put(key, values.get(key));
		
		return clone;
	}
}
