/*
 * Static facade that sends editor, selection, tab and paste board calls to one IEditorChanger,
 * built from the extension registry by whichever of these methods runs first. All of them share
 * the static instance field, so callers need no set-up call and no fixed call order.
 * getApplicationID is the exception: it never touches the instance and maps an application to one
 * of the ID_ constants of IEditorChanger by its node name or its class name.
 */
package com.zennotec.ipp.core.editor;

import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.impl.core.Activator;

import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Shell;

/**
 * Static entry point to the single IEditorChanger contributed to the extension point
 * "com.zennotec.ipp.core.editor.ieditorchanger". Each method creates that implementation on first use
 * and reuses it after that.
 */
public class EditorChanger
{
	/**
	 * Package-private and shared by every method; it is set only when createExecutableExtension
	 * succeeds, and nothing in this class clears it again.
	 */
	static IEditorChanger instance;
	
	/**
	 * iTab is passed through unchanged; IEditorChanger defines TAB_CONTROLS 0, TAB_OBJECTS 1 and
	 * TAB_TOGGLE -1 for it.
	 */
	public static void setActiveTab(int iTab)
	{
		if (instance == null)
		{
			// Returns every contribution to the extension point, but only element 0 is used, so
			// when there are several, the registry's order picks the implementation.
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
					"com.zennotec.ipp.core.editor.ieditorchanger");

			try
			{
				// Instantiates the class named in the "class" attribute of that contribution.
				instance = (IEditorChanger) elements[0].createExecutableExtension("class");
			} catch (CoreException e)
			{
				// Logs at ERROR with the method name in the message; instance stays null, so the
				// next call to any method tries creation again.
				Activator.log(IStatus.ERROR, EditorChanger.class.getName() + " setActiveTab(): error", e);
			}

		}
		instance.setActiveTab(iTab);
	}
	
	/**
	 * The vector is handed on as given, without a copy being made here.
	 */
	public static void setSelection(Vector<IObject> _vSelection)
	{
		if (instance == null)
		{
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
					"com.zennotec.ipp.core.editor.ieditorchanger");

			try
			{
				instance = (IEditorChanger) elements[0].createExecutableExtension("class");
			} catch (CoreException e)
			{
				Activator.log(IStatus.ERROR, EditorChanger.class.getName() + " setSelection(): error", e);
			}

		}
		instance.setSelection(_vSelection);	
	}

	public static void setActiveEditor(String _sID, IObject frame)
	{
		if (instance == null)
		{
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
					"com.zennotec.ipp.core.editor.ieditorchanger");

			try
			{
				instance = (IEditorChanger) elements[0].createExecutableExtension("class");
			} catch (CoreException e)
			{
				Activator.log(IStatus.ERROR, EditorChanger.class.getName() + " setActiveEditor(): error", e);
			}

		}
		instance.setActiveEditor(_sID, frame);

	}

	/**
	 * Overload without an editor name; the String overload further down works per editor and pairs
	 * with setPasteBoardData.
	 */
	public static Vector<IObject> getPasteBoardData()
	{
		if (instance == null)
		{
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
					"com.zennotec.ipp.core.editor.ieditorchanger");

			try
			{
				instance = (IEditorChanger) elements[0].createExecutableExtension("class");
			} catch (CoreException e)
			{
				Activator.log(IStatus.ERROR, EditorChanger.class.getName() + " getPasteBoardData(): error", e);
			}

		}
		return instance.getPasteBoardData();
	}
	
	public static Vector<IObject> getCurrentSelection()
	{
		if (instance == null)
		{
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
					"com.zennotec.ipp.core.editor.ieditorchanger");

			try
			{
				instance = (IEditorChanger) elements[0].createExecutableExtension("class");
			} catch (CoreException e)
			{
				Activator.log(IStatus.ERROR, EditorChanger.class.getName() + " getCurrentSelection(): error", e);
			}

		}
		return instance.getCurrentSelection();

	}


	public static void updatePasteBoard()
	{
		if (instance == null)
		{
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
					"com.zennotec.ipp.core.editor.ieditorchanger");

			try
			{
				instance = (IEditorChanger) elements[0].createExecutableExtension("class");
			} catch (CoreException e)
			{
				Activator.log(IStatus.ERROR, EditorChanger.class.getName() + " updatePasteBoard(): error", e);
			}

		}
		instance.updatePasteBoard();
	}

	/**
	 * Returns whatever editor id string the implementation reports; getActiveEditorObject gives
	 * the matching IObject.
	 */
	public static String getActiveEditor()
	{
		if (instance == null)
		{
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
					"com.zennotec.ipp.core.editor.ieditorchanger");

			try
			{
				instance = (IEditorChanger) elements[0].createExecutableExtension("class");
			} catch (CoreException e)
			{
				Activator.log(IStatus.ERROR, EditorChanger.class.getName() + " getActiveEditor(): error", e);
			}

		}

		return instance.getActiveEditor();
	}
	
	public static IObject getActiveEditorObject()
	{
		if (instance == null)
		{
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
					"com.zennotec.ipp.core.editor.ieditorchanger");

			try
			{
				instance = (IEditorChanger) elements[0].createExecutableExtension("class");
			} catch (CoreException e)
			{
				Activator.log(IStatus.ERROR, EditorChanger.class.getName() + " getActiveEditorObject(): error", e);
			}

		}

		return instance.getActiveEditorObject();
	}

	/**
	 * Argument order matches IEditorChanger.openEditorDialog, so the call is a direct
	 * pass-through.
	 */
	public static void openEditorDialog(Shell shell, IObject frame, String sEditorID)
	{
		if (instance == null)
		{
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
					"com.zennotec.ipp.core.editor.ieditorchanger");

			try
			{
				instance = (IEditorChanger) elements[0].createExecutableExtension("class");
			} catch (CoreException e)
			{
				Activator.log(IStatus.ERROR, EditorChanger.class.getName() + " openEditorDialog(): error", e);
			}

		}
		instance.openEditorDialog(shell, frame, sEditorID);
	}

	/**
	 * Tests run in order and the first match wins. Node names CP-TPRG and CP-PIN are checked
	 * before any class name, so an application on node CP-PIN returns ID_ACCESS even if its class
	 * name contains AlarmApplication.
	 */
	public static String getApplicationID(IApplication application)
	{
		if (application.getNode().getName().equals("CP-TPRG"))
		{
			return IEditorChanger.ID_WEEKLY;
		} else if (application.getNode().getName().equals("CP-PIN"))
		{
			return IEditorChanger.ID_ACCESS;
		} else if (application.getClass().getName().indexOf("FaultAlarmApplication") >= 0)
		{
			return IEditorChanger.ID_FAULT;
		} else if (application.getClass().getName().indexOf("AlarmApplication") >= 0)
		{
			return IEditorChanger.ID_ALARM;
		} else if (application.getNode().getName().equals("CP-CAL"))
		{
			return IEditorChanger.ID_CALENDAR;
		} else if (application.getNode().getName().equals("CP-LOGIC"))
		{
			return IEditorChanger.ID_LOGIC;
		} else if (application.getNode().getName().equals("CP-CONTROL"))
		{
			return IEditorChanger.ID_REMOTE_CONTROL;
		} else if (application.getNode().getName().equals("CP-SCN"))
		{
			return IEditorChanger.ID_SCENE;
		} else if (application.getNode().getName().equals("CP-SIM"))
		{
			return IEditorChanger.ID_SIMULATED_PRESENCE;
		} else if (application.getNode().getName().equals("CP-MOBILE"))
		{
			return IEditorChanger.ID_MOBILE;
		} else if (application.getNode().getName().equals("CP-SIMTPRG"))
		{
			return IEditorChanger.ID_SIMPLE_WEEKLY;
		}
		// Null when neither the node name nor the class name matches, so callers must handle a
		// missing id.
		return null;
	}
	
	public static void regenerateEditor()
	{
		if (instance == null)
		{
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
					"com.zennotec.ipp.core.editor.ieditorchanger");

			try
			{
				instance = (IEditorChanger) elements[0].createExecutableExtension("class");
			} catch (CoreException e)
			{
				Activator.log(IStatus.ERROR, EditorChanger.class.getName() + " regenerateEditor(): error", e);
			}

		}
		instance.regenerateEditor();
	}




	/**
	 * Same lazy creation as the methods above, but it asks for the paste board of the named
	 * editor.
	 */
	public static Vector<IObject> getPasteBoardData(String _sEditor)
	{
		if (instance == null)
		{
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
					"com.zennotec.ipp.core.editor.ieditorchanger");

			try
			{
				instance = (IEditorChanger) elements[0].createExecutableExtension("class");
			} catch (CoreException e)
			{
				Activator.log(IStatus.ERROR, EditorChanger.class.getName() + " getPasteBoardData(): error", e);
			}

		}
		return instance.getPasteBoardData(_sEditor);
	}


	/**
	 * Stores the vector for the named editor through the implementation; getPasteBoardData(String)
	 * reads it back.
	 */
	public static void setPasteBoardData(String _sEditor, Vector<IObject> _pasteboard)
	{
		if (instance == null)
		{
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
					"com.zennotec.ipp.core.editor.ieditorchanger");

			try
			{
				instance = (IEditorChanger) elements[0].createExecutableExtension("class");
			} catch (CoreException e)
			{
				Activator.log(IStatus.ERROR, EditorChanger.class.getName() + " setPasteBoardData(): error", e);
			}

		}
		instance.setPasteBoardData(_sEditor, _pasteboard);
	}
}
