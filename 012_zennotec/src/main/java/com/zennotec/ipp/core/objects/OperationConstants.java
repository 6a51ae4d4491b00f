/*
 * Pairs the display group names of operation types with the config node names used for them, as
 * constants shared across plugins. Groups read through Messages are looked up once, when the
 * interface is first initialized, so they keep the locale active at that moment. The remaining
 * group names are fixed English text.
 */
package com.zennotec.ipp.core.objects;

import com.zennotec.ipp.core.Messages;

/**
 * Constants for different Operations types. This interface
 * can be used by each plugin to have unified naming
 * of fixed group names and config node group names.
 */
public interface OperationConstants {
	/**
	 * Each GROUP_ value names a group, and the CONFIG_NAME_ value after it names the matching
	 * config node. Config names are literal strings that do not depend on the locale.
	 */
	String GROUP_PB1 = Messages.getString("OperationContstants.pushButtons");
	String CONFIG_NAME_PB1 = "CP-PB1";
	
	String GROUP_PB2 = "Push button type 2"; 
	String CONFIG_NAME_PB2 = "CP-PB2";
	
	String GROUP_PB3 = "Push button type 3";
	String CONFIG_NAME_PB3 = "CP-PB3";
	
	String GROUP_PB4 = Messages.getString("OperationContstants.sceneSequence");
	String CONFIG_NAME_PB4 = "CP-PB4";
	
	String GROUP_STEP_SWITCH = Messages.getString("OperationContstants.stepSwitches");
	String CONFIG_NAME_STEP_SWITCH = "CP-STEPSWITCH";
	
	String GROUP_DIMMER = Messages.getString("OperationContstants.dimmers");
	String CONFIG_NAME_DIMMER = "CP-DIM";
	
	String GROUP_SHUTTER = Messages.getString("OperationContstants.shutterBlind");
	String CONFIG_NAME_SHUTTER = "CP-BLINDS";
	
	String GROUP_VAL_TXT = Messages.getString("OperationContstants.valueText");
	String CONFIG_NAME_VAL_TXT = "CP-VALTXT";
	
	/**
	 * Page links and room view links have separate groups and separate config nodes.
	 */
	String GROUP_PAGE = Messages.getString("OperationContstants.pageLink");
	String GROUP_ROOM_VIEW = Messages.getString("OperationContstants.roomViewLink");
	String CONFIG_NAME_PAGE = "CP-LINK";
	String CONFIG_NAME_ROOM_VIEW = "CP-RVLINK";
	
	String GROUP_WEBLINK = Messages.getString("OperationContstants.webLink");
	String CONFIG_NAME_WEBLINK = "CP-WEBLINK";
	
	String GROUP_RTC = Messages.getString("OperationContstants.RTC");
	String CONFIG_NAME_RTC = "CP-RTC";
	
	/**
	 * Extras has no config node name here, and the room node name lacks the CP- prefix shared by
	 * the other config names.
	 */
	String GROUP_EXTRAS = "Extras";
	String GROUP_ROOM = Messages.getString("OperationContstants.Room");
	String CONFIG_NAME_ROOM = "ROOM";

	String GROUP_CAMERA = "Camera";
	String CONFIG_NAME_CAMERA = "CP-CAMLINK";
	
	String GROUP_SONOS = Messages.getString("OperationContstants.SonosCtrl");
	String CONFIG_NAME_VSCTRL = "CP-VSCTRL";

	String GROUP_RGB = Messages.getString("OperationContstants.RGB"); 
	String CONFIG_NAME_RGB = "CP-RGB";
	
	String GROUP_KNX = Messages.getString("OperationContstants.KNX"); 
	String CONFIG_NAME_KNX = "CP-KNXAUDIO";
}
