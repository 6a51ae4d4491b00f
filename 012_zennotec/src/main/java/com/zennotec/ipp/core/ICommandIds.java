/*
 * Declares string ids for workbench commands, grouped by menu area as the middle part of each
 * value shows. Interface fields are implicitly public, static and final, so any class can read
 * them as ICommandIds members without an instance.
 */
package com.zennotec.ipp.core;

/**
 * Eclipse command identifiers. Contributions and handlers match them by exact string, so changing
 * a value breaks the binding even when the constant name stays the same. The values follow more
 * than one prefix (com.zennotec.ipp.*, com.zennotec.ui.*) and must be kept as they are.
 */
public interface ICommandIds {
	
	/**
	 * The trailing NON-NLS marker tells Eclipse string externalization to leave the literal
	 * untranslated. The same marker runs through every constant here.
	 */
	public static final String CMD_QUIT = "com.zennotec.ipp.quit"; //$NON-NLS-1$
	
	public static final String CMD_OPEN_PROJECT = "com.zennotec.ipp.core.open"; //$NON-NLS-1$
	public static final String CMD_CREATE_PROJECT = "com.zennotec.ui.newWizard"; //$NON-NLS-1$
	public static final String CMD_SAVE_PROJECT = "com.zennotec.ui.file.save"; //$NON-NLS-1$
	/**
	 * The value carries the saveAll id, so code using this constant binds to that command whatever
	 * the constant's name says.
	 */
	public static final String CMD_SAVEAS_PROJECT = "com.zennotec.ui.file.saveAll"; //$NON-NLS-1$
	public static final String CMD_LAST_PROJECT = "com.zennotec.ipp.core.last"; //$NON-NLS-1$
	public static final String CMD_CLOSE_PROJECT = "com.zennotec.ui.file.close"; //$NON-NLS-1$	
	/**
	 * This and CMD_PRINT are two separate ids, so a handler bound to one does not receive the
	 * other.
	 */
	public static final String CMD_PRINT_PROJECT = "com.zennotec.ui.core.print"; //$NON-NLS-1$
	public static final String CMD_INSERT_LEVEL = "com.zennotec.ipp.core.insertlevel"; //$NON-NLS-1$
	public static final String CMD_INSERT_PANEL = "com.zennotec.ipp.core.insertpanel"; //$NON-NLS-1$
	
	public static final String CMD_IMPORT_GA = "com.zennotec.ipp.core.gaimport"; //$NON-NLS-1$
	public static final String CMD_EXPORT_GA = "com.zennotec.ipp.core.gaexport"; //$NON-NLS-1$
	public static final String CMD_DELETE_UNUSED_GA = "com.zennotec.ipp.core.gadelete"; //$NON-NLS-1$
	
	public static final String CMD_IMPORT_TRANSLATION_TABLE = "com.zennotec.ipp.core.importtranslation"; //$NON-NLS-1$
	public static final String CMD_EXPORT_TRANSLATION_TABLE = "com.zennotec.ipp.core.exporttranslation"; //$NON-NLS-1$
	public static final String CMD_CHANGE_LANGUAGE = "com.zennotec.ipp.core.changelanguage"; //$NON-NLS-1$
	public static final String CMD_UPLOAD_PROJECT = "com.zennotec.ipp.core.upload"; //$NON-NLS-1$
	public static final String CMD_DOWNLOAD_PROJECT = "com.zennotec.ipp.core.download"; //$NON-NLS-1$
	public static final String CMD_PRINT = "com.zennotec.ui.file.print";//$NON-NLS-1$
	public static final String CMD_PROJECT_INFO = "com.zennotec.ipp.core.projectinfo"; //$NON-NLS-1$	
	public static final String CMD_OPTIONS = "com.zennotec.ipp.core.options"; //$NON-NLS-1$

	/**
	 * Undo and redo sit under the edit prefix, next to the other edit commands.
	 */
	public static final String CMD_EDIT_UNDO = "com.zennotec.ipp.edit.undo"; //$NON-NLS-1$
	public static final String CMD_EDIT_REDO = "com.zennotec.ipp.edit.redo"; //$NON-NLS-1$
	public static final String CMD_EDIT_TO_PASTEBOARD = "com.zennotec.ipp.edit.topasteboard"; //$NON-NLS-1$
	public static final String CMD_EDIT_SAVE_AS_TEMPLATE = "com.zennotec.ipp.edit.savetemplate"; //$NON-NLS-1$
	public static final String CMD_EDIT_CONVERT_TO_COPY = "com.zennotec.ipp.edit.tocopy"; //$NON-NLS-1$
	public static final String CMD_EDIT_CONVERT_TO_REFERENCE = "com.zennotec.ipp.edit.toreference"; //$NON-NLS-1$
	public static final String CMD_EDIT_SELECT_ALL = "com.zennotec.ipp.edit.selectall"; //$NON-NLS-1$
	public static final String CMD_EDIT_SEARCH = "com.zennotec.ipp.edit.search"; //$NON-NLS-1$
	public static final String CMD_EDIT_DELETE = "com.zennotec.ipp.edit.delete"; //$NON-NLS-1$
	public static final String CMD_EDIT_RENAME = "com.zennotec.ipp.edit.rename"; //$NON-NLS-1$
	public static final String CMD_EDIT_INSERT_LAYER = "com.zennotec.ipp.edit.insertlayer"; //$NON-NLS-1$
	public static final String CMD_EDIT_INSERT_ACTION = "com.zennotec.ipp.edit.insertaction"; //$NON-NLS-1$
	public static final String CMD_EDIT_EDIT_SELECTED = "com.zennotec.ipp.edit.editselected"; //$NON-NLS-1$
	public static final String CMD_EDIT_SET_GA_TRANSMITTING = "com.zennotec.ipp.edit.settransmitting"; //$NON-NLS-1$
	public static final String CMD_EDIT_DISCONNECT_GA = "com.zennotec.ipp.edit.dissconnect"; //$NON-NLS-1$
	public static final String CMD_EDIT_RESET_OBJECT = "com.zennotec.ipp.edit.reset"; //$NON-NLS-1$
	public static final String CMD_EDIT_INSERT_NOTE = "com.zennotec.ipp.edit.insertnote"; //$NON-NLS-1$
	public static final String CMD_EDIT_EDIT_NOTE = "com.zennotec.ipp.edit.editnote"; //$NON-NLS-1$
	public static final String CMD_EDIT_DELETE_NOTE = "com.zennotec.ipp.edit.deletenote"; //$NON-NLS-1$
	public static final String CMD_EDIT_MARK = "com.zennotec.ipp.edit.mark"; //$NON-NLS-1$
	public static final String CMD_EDIT_NOT_MARK = "com.zennotec.ipp.edit.notmark"; //$NON-NLS-1$
	
	/**
	 * Panel commands, all under com.zennotec.ipp.panel.
	 */
	public static final String CMD_PANEL_SETTINGS = "com.zennotec.ipp.panel.settings"; //$NON-NLS-1$
	public static final String CMD_PANEL_APPLICATION_SETTINGS = "com.zennotec.ipp.panel.appsettings"; //$NON-NLS-1$
	public static final String CMD_SIMULATED_PRESENCE = "com.zennotec.ipp.panel.simpresence"; //$NON-NLS-1$
	public static final String CMD_CALENDAR = "com.zennotec.ipp.panel.calendar"; //$NON-NLS-1$
	public static final String CMD_ALARM = "com.zennotec.ipp.panel.alarm"; //$NON-NLS-1$	
	public static final String CMD_FAULT_MESSAGING = "com.zennotec.ipp.panel.fault"; //$NON-NLS-1$
	public static final String CMD_WEEKLY_TIMERS = "com.zennotec.ipp.panel.timers"; //$NON-NLS-1$
	public static final String CMD_LOGIC = "com.zennotec.ipp.panel.function"; //$NON-NLS-1$
	public static final String CMD_ACCESS_CONTROL = "com.zennotec.ipp.panel.accesscontrol"; //$NON-NLS-1$
	public static final String CMD_SCENE = "com.zennotec.ipp.panel.scene"; //$NON-NLS-1$
	public static final String CMD_IR_REMOTE_CONTROL = "com.zennotec.ipp.panel.irremote"; //$NON-NLS-1$
	public static final String CMD_CAMERA = "com.zennotec.ipp.panel.camera"; //$NON-NLS-1$
	public static final String CMD_MOBILE = "com.zennotec.ipp.panel.mobile"; //$NON-NLS-1$
	/**
	 * This value adds a segment under panel.simple and shares no id with CMD_WEEKLY_TIMERS.
	 */
	public static final String CMD_SIMPLE_WEEKLY_TIMERS = "com.zennotec.ipp.panel.simple.weekly"; //$NON-NLS-1$
	
	public static final String CMD_TOOLS_NOTES = "com.zennotec.ipp.tools.notes"; //$NON-NLS-1$
	public static final String CMD_TOOLS_CONSISTENCY_CHECK = "com.zennotec.ipp.tools.consistency"; //$NON-NLS-1$
	public static final String CMD_TOOLS_TEMPLATES = "com.zennotec.ipp.tools.templates"; // $NON-NLS-1$
	public static final String CMD_TOOLS_REFRESH_UPNP = "com.zennotec.ipp.tools.refresh.upnp"; // $NON-NLS-1$
	public static final String CMD_TOOLS_PLUGINS = "com.zennotec.ipp.tools.plugins"; // $NON-NLS-1$
	
	public static final String CMD_VIEW_PREVIEW = "com.zennotec.ipp.view.preview"; //$NON-NLS-1$
	/**
	 * view.show is a leading part of view.show.object. An equality check tells the two apart, but
	 * a prefix test would not.
	 */
	public static final String CMD_VIEW_SHOW_ALL = "com.zennotec.ipp.view.show"; //$NON-NLS-1$
	public static final String CMD_VIEW_HIDE_ALL = "com.zennotec.ipp.view.hide"; //$NON-NLS-1$
	public static final String CMD_VIEW_SHOW_OBJECT = "com.zennotec.ipp.view.show.object"; //$NON-NLS-1$
	
	/**
	 * Help commands, all under com.zennotec.ipp.help.
	 */
	public static final String CMD_HELP_OPEN = "com.zennotec.ipp.help.open"; //$NON-NLS-1$
	public static final String CMD_HELP_ABOUT = "com.zennotec.ipp.help.about"; //$NON-NLS-1$
	public static final String CMD_HELP_BJE_ONLINE = "com.zennotec.ipp.help.bjeonline"; //$NON-NLS-1$
	public static final String CMD_HELP_BJE_CONTACT = "com.zennotec.ipp.help.bjecontact"; //$NON-NLS-1$
	public static final String CMD_HELP_FORUMS = "com.zennotec.ipp.help.forums"; //$NON-NLS-1$
	public static final String CMD_HELP_PANEL_LOG = "com.zennotec.ipp.help.panellog"; //$NON-NLS-1$
	public static final String CMD_HELP_PANEL_DEBUG = "com.zennotec.ipp.help.paneldebug"; //$NON-NLS-1$
	public static final String CMD_HELP_PROJECT_LOG = "com.zennotec.ipp.help.projectlog"; //$NON-NLS-1$
	public static final String CMD_HELP_SEARCH_UPDATES = "com.zennotec.ipp.help.updates"; //$NON-NLS-1$
	/**
	 * These three differ only in their middle segment before the final part.
	 */
	public static final String CMD_HELP_CHECK_IPP_UPDATES = "com.zennotec.ipp.help.check.ipp.updates"; //$NON-NLS-1$
	public static final String CMD_HELP_CHECK_CP_UPDATES = "com.zennotec.ipp.help.check.cp.updates"; //$NON-NLS-1$
	public static final String CMD_HELP_CHECK_HELP_UPDATES = "com.zennotec.ipp.help.check.help.updates"; //$NON-NLS-1$
	
	/**
	 * This sits directly under the ipp prefix and is a separate command from CMD_EDIT_SEARCH.
	 */
	public static final String CMD_SEARCH = "com.zennotec.ipp.search"; //$NON-NLS-1$
}
