/*
 * Records the panel or panels that own an object, with -1 meaning no single owner.
 */
package com.zennotec.ipp.impl.core.project;

import java.util.ArrayList;
import java.util.List;

public class ObjectId {
	int uid;
	
	int id;
	
	/** Panel id which this object belongs to.(sort of container) */
	private int panelId = -1;
	
	/** Multiple parenting list **/
	private List<Integer> panelIds;
	
	int getPanelId() {
		return panelId;
	}
	
	List<Integer> getPanelIds() {
		return panelIds;
	}
	
	boolean hasMultipleParents(){
		return panelIds != null;
	}
	
	/**
	 * addParent(3) sets panelId to 3. addParent(3) again changes nothing. addParent(5) gives
	 * panelIds [3, 5] and sets panelId to -1, and a repeated 5 is skipped.
	 */
	void addParent(int id){
		if(panelId == -1 && panelIds == null){
			panelId = id;
		}else if(panelId == id){
			panelId = id;
		}else{ //multiple parenting
			if(panelIds == null){
				panelIds = new ArrayList<Integer>();
				panelIds.add(panelId);
				panelId = -1;
			}
			if(!panelIds.contains(id)){
				panelIds.add(id);
			}
		}
	}
}
