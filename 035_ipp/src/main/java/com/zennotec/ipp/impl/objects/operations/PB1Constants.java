package com.zennotec.ipp.impl.objects.operations;

/**
 * Constants used in the PB1 implementation.
 */
public interface PB1Constants {

	// the path to the package in which all operation implementations are
	// stored
	String PKG_PATH = "/com/zennotec/ipp/impl/objects/operations";

	// the configuration name of the PB1 objects
	String CONFIG_NAME = "CP-PB1";
	/**
	 * Joined with CONFIG_NAME and NAMES_SEPARATOR, this gives "CP-PB1.FRAME_SIZE", the id PB1
	 * looks up for its size mutator.
	 */
	String FRAME_SIZE = "FRAME_SIZE";

	// the node names in the XML with the configuration data
	String SCENE_NODE_NAME = "SCENE";
	/**
	 * These are the first-child names that PB1's load paths switch on to pick the subclass.
	 */
	String SWITCH_NODE_NAME = "SWITCH";
	String VALUE_NODE_NAME = "VALUE";

	// the separator for a full qualified properties key (or PD id)
	String NAMES_SEPARATOR = ".";	//$NON-NLS-1$

	// language keys
	String NAME_PROP = "HEADLINE_TEXT";
	String GENERAL_TEXT_1_PD = "BUTTON_TEXT_STATIC";
	String GENERAL_TEXT_2_PD = "BUTTON_TEXT_SAVE";
	String GENERAL_ICON_TYPE = "BUTTON_ICON_TYPE";
	String GENERAL_ICON_STATE1 = "BUTTON_ICON_STATE1";
	String GENERAL_ICON_STATE2 = "BUTTON_ICON_STATE2";
	String GENERAL_ICON_STATE3 = "BUTTON_ICON_STATE3";
	String GENERAL_TEXT_STATE1 = "BUTTON_TEXT_STATE1";
	String GENERAL_TEXT_STATE2 = "BUTTON_TEXT_STATE2";

}
