/*
 * Contract for the editor switcher, plus three groups of constants: editor ids, application ids
 * that EditorChanger.getApplicationID returns, and tab codes for setActiveTab.
 */
package com.zennotec.ipp.core.editor;

import com.zennotec.ipp.core.objects.IObject;

import java.util.Vector;

import org.eclipse.swt.widgets.Shell;

/**
 * Implemented by the class contributed to the "com.zennotec.ipp.core.editor.ieditorchanger" extension
 * point. Callers reach it through the static methods of EditorChanger.
 */
public interface IEditorChanger
{
	/**
	 * Editor id strings; they are separate from the application ids below.
	 */
	public static final String PANEL_EDITOR_ID = "panels.editor";

	public static final String NAVIGATION_EDITOR_ID = "navigation.editor";

	public static final String PAGE_EDITOR_ID = "page.editor";

	public static final String TEMPLATE_EDITOR_ID = "template.editor";

	/**
	 * Application ids; EditorChanger.getApplicationID returns all of them except ID_FLOOR_PLAN.
	 */
	public static final String ID_SIMULATED_PRESENCE = "SIMULATED PRESENCE";

	public static final String ID_REMOTE_CONTROL = "IR Remote Control";
	
	public static final String ID_CALENDAR = "Calendar";
	
	public static final String ID_ALARM = "Alarm";
	
	public static final String ID_FAULT = "Fault";
	
	public static final String ID_WEEKLY = "Weekly";
	
	public static final String ID_ACCESS = "Access Control";
	
	public static final String ID_FLOOR_PLAN = "FloorPlan";

	public static final String ID_LOGIC = "Logic";

	public static final String ID_SCENE = "Scene";
	
	public static final String ID_MOBILE = "Mobile";
	
	public static final String ID_SIMPLE_WEEKLY = "Simple Weekly";
	
	/**
	 * Tab codes for setActiveTab: controls 0, objects 1, and TAB_TOGGLE -1, which lies outside
	 * that pair.
	 */
	public static final int TAB_CONTROLS = 0;
	
	public static final int TAB_OBJECTS = 1;
	
	public static final int TAB_TOGGLE = -1;
	
	public void setActiveTab(int iActiveTab);
	
	public void setActiveEditor(String _sID, IObject frame);

	public IObject getActiveEditorObject();

	public String getActiveEditor();

	public void openEditorDialog(Shell sh, IObject frame, String sEditorID);

	public void regenerateEditor();

	/**
	 * Paste board without an editor name, as opposed to the per-editor overload below.
	 */
	public Vector<IObject> getPasteBoardData();

	public void updatePasteBoard();
	
	/**
	 * Paste board kept for the named editor; setPasteBoardData writes the same slot.
	 */
	public Vector<IObject> getPasteBoardData(String _sEditor);

	public void setPasteBoardData(String _sEditor, Vector<IObject> _pasteboard);
	
	public Vector<IObject> getCurrentSelection();

	public void setSelection(Vector<IObject> _vSelection);
}
