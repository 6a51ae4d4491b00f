package com.zennotec.cp.sys.rm.client;

/**
 * Requests a panel (e.g. the preview) sends back to the configuration tool.
 */
public interface IPPHandler {

	/** The panel asks the tool to show the navigation editor of the previewed panel. */
	void showNavigationEditor();

	/** The panel asks the tool to show the editor of the named screen. */
	void showScreenEditor(String screen);
}
