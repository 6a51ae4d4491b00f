package com.zennotec.ipp.parameters;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.PanelConfiguration;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.parameters.dialogs.PanelConfigurationWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.widgets.Shell;

/**
 * Utilities class
 * 
 */
public class ParamUtils {	
	
	/** all types */
	public static final int ALL_TYPES = 0;
	
	/** control frames */
	public static final int CONTROL_FRAMES = 1;
	
	/** screens */
	public static final int SCREENS = 2;
	
	/** applications */
	public static final int APPLICATIONS = 3;
	
	/** screens and applications */
	public static final int SCREENS_AND_APPLICATIONS = 4;
	
	/** Panels */
	public static final int PANELS = 5;
	
	/** Applications which have dialog pages */
	public static final int APPLICATIONS_WITH_PAGES = 6;
	
	/** Screens and Applications which have dialog pages */
	public static final int SCREENS_AND_APPLICATIONS_WITH_PAGES = 7;
	
	/**
	 * This method is used to display information, questions and error messages.
	 * @param aShell parent shell
	 * @param aCustom text appended to the message (any)
	 * @param aKey value to know which message to be shown
	 * @param aType message type 
	 * @return  id for ok, id for cancel, etc.
	 */
	public static int showMessage(Shell aShell, String aCustom, String aKey, int aType) {
		// Stays -1 when aType is not 0, 2 or 3 (type 1 included), and then no dialog is shown.
		int res = -1;	
		switch (aType){
			case 0:	/* Information message */ 	
				// When aCustom is given it is appended after one space, e.g. "<message> file.txt".
				res = MessageDialog.openInformationDialog(aShell, Messages.getString("PropertiesControlsManager.warning"), Messages.getString(aKey) 
						+ ((aCustom == null)? "" : (' ' + aCustom)));
				break;
			case 2: /* Question and Info */
				res = MessageDialog.openConfirmationDialog(aShell, Messages.getString("PropertiesControlsManager.question"), Messages.getString(aKey) 
						+ ((aCustom == null)? "" : (' ' + aCustom)));
				break;
			case 3: /* Error */	
				res = MessageDialog.openErrorDialog(aShell,Messages.getString("PropertiesControlsManager.error"), Messages.getString(aKey) 
						+ ((aCustom == null)? "" : (' ' + aCustom)));
				break;
			default:
				break;
		}
		return res;
	}

	
	/**
	 * Get only  applications with generic editors 
	 * @param applications List of Objects
	 * 
	 * @return Filtered List of Objects
	 */
	public static List<IApplication> getAppsWithGenericEditors(
			List<IApplication> applications) {
		
		// The custom-editor check runs on the object as given, before unwrapping. Duplicates are
		// detected on the unwrapped object with equals. applications must not be null.
		List<IApplication> apps = new ArrayList<IApplication>();
		for(IApplication app : applications) {
			/* if it has a custom editor, then avoid it. */
			if(app.hasCustomEditor())
				continue;
			
			/* if wrapped, take real */
			IApplication realApp = app;
			if(app instanceof IWrapper) 
				realApp = (IApplication)((IWrapper)app).getRealObject();
			
			/* avoid duplicates */
			if(!apps.contains(realApp))
				apps.add(realApp);
		}
		return apps;
	}
	

	/**
	 * Get all applications from panel which are not always present
	 * @param panel A IPanel
	 * @param applications List of Objects
	 * 
	 * @return list of objects
	 */
	public static List<IObject> getApps(IPanel panel, List<IObject> applications){
		// skip AlwaysPresentApplications
		List<IApplication> alwaysPresentAppls = panel
				.getAlwaysPresentApplications();

		// Appends to the caller's list and returns that same list. Always-present applications are
		// matched with equals.
		List<IApplication> allAddedAppls = panel.getApplications();

		for (int i = 0; i < allAddedAppls.size(); i++) {
			if (alwaysPresentAppls.contains(allAddedAppls.get(i)))
				continue;
			applications.add(allAddedAppls.get(i));
		}
		return applications;
	}
	
	/**
	 * Get all Objects for a specific type of objects.
	 * 
	 * @param panel A IPanel
	 * @param objectType Type of Object
	 * @return a list of IObjects
	 */
	public static Vector<IObject> getAllObjectsForType(IPanel panel, IObject objectType) {
		/* if panel is null, check all levels and objects */
		if(panel == null) {
			/* get all objects */
			Vector<IObject> results = new Vector<IObject>();
			// A null panel means every panel on every level of the active project is searched, so
			// an active project is needed.
			Project project = Project.getActiveProject();
			Vector<String> levels = project.getLevels();
			if(levels != null) {
				
				for(String level : levels) {
					
					Vector<IPanel> panels = project.getPanels(level);
					
					if (panels != null) {
						for (IPanel nextPanel : panels) {
							getAllObjectsForType(nextPanel, objectType, results);
						}
					}
				}
			}	
			return results;
		}
		
		return getAllObjectsForType(panel, objectType, new Vector<IObject>());
	}

	/**
	 * Helper method for collecting all objects of a specific type for a panel 
	 * @param panel A IPanel
	 * @param objectType Type of Object
	 * @param results list of IObjects for the aPanel
	 * @return a list of IObjects
	 */
	private static Vector<IObject> getAllObjectsForType(IPanel panel, IObject objectType, Vector<IObject> results) {

		// Matching uses the exact runtime class, so subclasses of the type do not count.
		Class<?> objectClass = objectType.getClass();
		/* if application */
		if (objectType instanceof IApplication) {
			// Applications are compared by their own class without unwrapping. Container children
			// go through getCompatibleObject, which unwraps both sides.
			addAppsFromPanel(panel, objectType, objectClass, results);
		/* if container or screen */
		} else {
			Vector<IObject> children = panel.getChildren();
			IScreen welcome = panel.getWelcomeScreen();
			// The welcome screen's descendants are searched first. The welcome screen itself is
			// never added, and it must be non-null here.
			getContainerObjectsForType(objectType, objectClass, welcome, results);

			if (children != null) {
				for (IObject panelChild : children) {
					if (panelChild instanceof IGenericContainer) {
						getContainerObjectsForType(objectType, objectClass,
								(IGenericContainer) panelChild, results);
					}
				}
			}
		}
		return results;
	}

	/**
	 * Add all applications from panel which have the class of the given object
	 * but are not the object itself.
	 * @param aPanel some IPanel
	 * @param aObjectType the type of object
	 * @param aObjectClass specific class for a type of object
	 * @param aResults List of IObjects for some IPanel
	 */
	private static void addAppsFromPanel(IPanel aPanel, IObject aObjectType,
			Class<?> aObjectClass, Vector<IObject> aResults) {

		List<IApplication> apps = aPanel.getApplications();
		if (apps != null) {
			for (IObject app : apps) {
				/* look for same type, but different object */
				if (!(app != aObjectType) || !aObjectClass.equals(app.getClass())) continue;
				aResults.add((IApplication) app);
			}
		}
	}
	

	/**
	 * Add all objects of a container (and its nested containers) which are compatible
	 * with the given object type
	 * @param aObjectType some object type
	 * @param aObjectClass specific class for a type of object
	 * @param aCntr some IGenericContainer
	 * @param aResults List of IObjects in a IGenericContainer
	 */
	private static void getContainerObjectsForType(IObject aObjectType,
			Class<?> aObjectClass, IGenericContainer aCntr, Vector<IObject> aResults) {

		Vector<IObject> cntrChildren = aCntr.getChildren();

		if (cntrChildren != null) {
			/* look in container's children for some type of object */
			for (IObject cntrChild : cntrChildren) {
				/* recurse into nested containers */
				if (cntrChild instanceof IGenericContainer) {
					// A nested container is only recursed into. It is never tested or added
					// itself.
					getContainerObjectsForType(aObjectType, aObjectClass,
							(IGenericContainer) cntrChild, aResults);
					continue;
				}
				// This is the unwrapped object. The contains check keeps one entry when the same
				// real object appears behind several wrappers.
				cntrChild = getCompatibleObject(cntrChild, aObjectType);
				if (cntrChild == null || aResults.contains(cntrChild))
					continue;
				aResults.add(cntrChild);
			}
		}
	}
	
	/**
	 * Returns the unwrapped source if it has the same class as the unwrapped
	 * target but is not equal to it, otherwise null.
	 */
	private static IObject getCompatibleObject(IObject source, IObject target) {

		if (source == null)
			return null;

		/* extract real object */
		Object realSource = (source instanceof IWrapper) ? ((IWrapper) source)
				.getRealObject() : source;
		Object realTarget = (target instanceof IWrapper) ? ((IWrapper) target)
				.getRealObject() : target;

		// Both sides are unwrapped, so a wrapper and its real object compare as the same class and
		// are excluded as equal.
		if (realSource.getClass().equals(realTarget.getClass())) {
			/* don't return target */
			if (realSource.equals(realTarget))
				return null;
			else
				return (IObject) realSource;
		}
		return null;
	}


	/**
	 * Get all the apps with dialog pages for some panel
	 * @param pnl some panel
	 * @param objs List of Objects, (empty)
	 * @return fill objs for one type
	 */
	public static Vector<IObject> getAllApplicationsWithPages(IPanel pnl, Vector<IObject> objs) {

		// Returns null for a null panel instead of the passed list.
		if (pnl == null)
			return null;
		/* get applications with pages */
		objs = (Vector<IObject>) getApps(pnl, objs);
		// The three configuration wrappers always follow the applications in this order. Example:
		// 3 applications, 1 of them always present, gives 2 entries plus SYS_PREFS, IMPORT and
		// EXPORT, so 5 in total.
		objs.add(new PanelConfigurationWrapper(
				PanelConfiguration.SYS_PREFS, pnl));
		objs.add(new PanelConfigurationWrapper(PanelConfiguration.IMPORT,
				pnl));
		objs.add(new PanelConfigurationWrapper(PanelConfiguration.EXPORT,
				pnl));
		return objs;
	}


	/**
	 * Get all Objects for a specific type of objects.
	 *  
	 * @param panel A IPanel
	 * @param aType Type of Object
	 * @param aIncludeWelcomeScreen include welcome screen
	 * @return a list of IObjects
	 */
	public static Vector<IObject> getAllObjectsForType(IPanel panel, int aType, boolean aIncludeWelcomeScreen) {
				
		/* if panel is null, check all levels and panels and application dialogs */
		if(panel == null) {
			/* get all objects */
			Vector<IObject> results = new Vector<IObject>();
			Project project = Project.getActiveProject();
			Vector<String> levels = project.getLevels();
			if(levels != null) {
				
				for(String level : levels) {
					Vector<IPanel> panels = project.getPanels(level);
					
					// Levels with no panels are skipped.
					if(panels == null) continue;
					
					for (IPanel nextPanel : panels) {
						getAllObjectsForType(nextPanel, aType, aIncludeWelcomeScreen, results);
					}
				}
			}	
			return results;
		}
		
		return getAllObjectsForType(panel, aType, aIncludeWelcomeScreen, new Vector<IObject>());
	}
	
	/**
	 * Helper method for collecting all objects of a specific type for a panel 
	 * @param panel A IPanel
	 * @param aType Type of Object
	 * @param aIncludeWelcomeScreen include welcome screen
	 * @param aResults list of IObjects for the aPanel
	 * @return a list of IObjects
	 */
	private static Vector<IObject> getAllObjectsForType(IPanel panel, int aType, boolean aIncludeWelcomeScreen, Vector<IObject> aResults) {

		// CONTROL_FRAMES, PANELS and -1 from getType fall through to default and add nothing.
		// Applications come before screens, except for SCREENS_AND_APPLICATIONS_WITH_PAGES, where
		// screens come first.
		switch (aType) {
		/* if all types */
		case ALL_TYPES:
			addAppsFromPanel(panel, aResults);
			addScreensFromPanel(panel, aType, aIncludeWelcomeScreen, aResults);
			break;
		/* if only screens */
		case SCREENS:
			addScreensFromPanel(panel, aType, aIncludeWelcomeScreen, aResults);
			break;
			
		/* if only applications */
		case APPLICATIONS:
			addAppsFromPanel(panel, aResults);
			break;
			
		/* if screens and applications */
		case SCREENS_AND_APPLICATIONS:
			addAppsFromPanel(panel, aResults);
			addScreensFromPanel(panel, aType, aIncludeWelcomeScreen, aResults);
			break;
			
		/* if applications with pages */
		case APPLICATIONS_WITH_PAGES:
			getAllApplicationsWithPages(panel, aResults);
			break;
			
		/* if screens and applications with pages */
		case SCREENS_AND_APPLICATIONS_WITH_PAGES:
			addScreensFromPanel(panel, aType, aIncludeWelcomeScreen, aResults);
			getAllApplicationsWithPages(panel, aResults);
			break;
		default:
			break;
		}
		return aResults;
	}
	/**
	 * Add all screens's from panel for this type of object.
	 * @param panel some IPanel
	 * @param aType the type of object
	 * @param aIncludeWelcomeScreen include the welcome screen ?
	 * @param results
	 */
	private static void addScreensFromPanel(IPanel panel, int aType, boolean aIncludeWelcomeScreen, Vector<IObject> results) {
		
		Vector<IObject> children = panel.getChildren();
		
		/* add welcome screen */
		if (aIncludeWelcomeScreen) {
			IScreen welcome = panel.getWelcomeScreen();
			// Added first and without a duplicate check.
			results.add(welcome);
		}

		if (children != null) {
			for (IObject panelChild : children) {
				if (panelChild instanceof IGenericContainer) {
					getContainerObjectsForType(aType,(IGenericContainer) panelChild, results);
				}
			}
		}
	}
	
	/**
	 * Add all applications for the IPanel
	 * @param aPanel some IPanel
	 * @param aResults
	 */
	private static void addAppsFromPanel(IPanel aPanel, Vector<IObject> aResults) {

		List<IApplication> apps = aPanel.getApplications();
		if (apps != null) {
			for (IObject app : apps) {
				// Unlike getAppsWithGenericEditors, nothing here is unwrapped, filtered or
				// deduplicated.
				aResults.add((IApplication) app);
			}
		}
	}
	
	/**
	 * Add all screens of a container and its nested containers
	 * @param aType some object type
	 * @param aCntr some IGenericContainer
	 * @param aResults List of IObjects in a IGenericContainer
	 */
	private static void getContainerObjectsForType(int aType, IGenericContainer aCntr, Vector<IObject> aResults) {

		Vector<IObject> cntrChildren = aCntr.getChildren();

		if (cntrChildren != null) {
			/* look in container's children for some type of object */
			for (IObject cntrChild : cntrChildren) {
				/* recurse into nested containers */
				if (cntrChild instanceof IGenericContainer) {
					// Post-order: nested screens are added before the screen that holds them.
					// Example: screen A holding screen B gives [B, A].
					getContainerObjectsForType(aType,(IGenericContainer) cntrChild, aResults);
				}
			}
		}
		// Containers that are not screens contribute only their descendants. Children that are not
		// containers are never added.
		if(aCntr instanceof IScreen) 
			aResults.add(aCntr);
	}
	
	/**
	 *  Get the value for specific domain
	 * @param type
	 * @return value for some domain
	 */
	public static int getType(IObject.Type type){
		
		// CONTAINER and SCREEN both map to SCREENS. CUSTOM, OPERATION and any other type give -1,
		// which selects nothing in getAllObjectsForType.
		if(type == IObject.Type.APPLICATION){
			return APPLICATIONS;
		}
		else if(type == IObject.Type.CONTAINER){
			return SCREENS;
		}
		else if(type == IObject.Type.CUSTOM){
			return -1;			
		}
		else if(type == IObject.Type.OPERATION){
			return -1;
		}
		else if(type == IObject.Type.PANEL){
			return PANELS;
		}
		else if(type == IObject.Type.SCREEN){
			return SCREENS;
		}else{
			return -1;
		}
	}
	/**
	 * 
	 * Method for testing if a property can has dialog properties to edit.
	 *  
	 * @param object root object
	 * @return boolean true if an object has properties to edit from the dialog, otherwise false
	 */
	public static boolean hasDialogPropertiesToEdit(IObject object) {
		// object must not be null. The flag is read once for the whole scan.
		boolean isBje = IPPCore.BJE_PROPS;
		PropertyDescriptorGroup descriptor = object.getPropertyDescriptors();
		if(descriptor == null)
			return false;

		List<PropertyDescriptorGroup> subGroups = 
			descriptor.getDialogSubGroups();

		if (subGroups != null) {
			for (PropertyDescriptorGroup propertyDscrGroup : subGroups) {

				// Groups marked BJE-only count only when the BJE_PROPS flag is on.
				if (!isBje && propertyDscrGroup.isBjeOnly()) {
					// keep looking as the dialog tabs could include bje/non-bje properties
					continue;
				}

				// The first group with at least one property decides the result. Groups that are
				// null or empty are passed over.
				if (propertyDscrGroup.getProperties() != null
						&& propertyDscrGroup.getProperties().size() > 0) {
					// stop looking once we hit on one dialog property
					return true;
				}
			}
		}
		return false;
	}
}
