/*
 * Builds the library view of the user's own templates that fit the current selection.
 * createElementsForType replaces any earlier container, sorts the children of the library's
 * template tree into four vectors by template kind, and then fills a scrolled area. For a panel
 * selection it lists function screens or applications, depending on the constructor type. For
 * screen selections 3 and 4 it groups operation templates by sub-type and chooses what to show
 * from the selected screen's sub-type. The four vectors are shared state and must be emptied
 * before fillAllTemplates refills them.
 */
package com.zennotec.ipp.impl.library.objects.base;

import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.overview.tree.template.TemplateElement;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MyTemplatesComposite extends ObjectCommonComposite {
	/**
	 * Each vector receives one template kind from fillAllTemplates: funcScreens FUNCTION,
	 * appScreens APPLICATION, controlFrames CONTROL and sequences LOGIC. createPanel reads
	 * funcScreens when type is 0 and appScreens when type is 1; createScreen reads controlFrames.
	 */
	Vector<TemplateElement> funcScreens = new Vector<TemplateElement>();
	Vector<TemplateElement> appScreens = new Vector<TemplateElement>();
	Vector<TemplateElement> controlFrames = new Vector<TemplateElement>();
	Vector<TemplateElement> sequences = new Vector<TemplateElement>();
	
	public MyTemplatesComposite(Composite parent, LibraryArea library) {
		this(parent, 0, library);
	}
	
	public MyTemplatesComposite(Composite parent, int type, LibraryArea library) {
		super(parent, type, library);
		
		allElements = new Vector<Composite>();
	}
	
	/**
	 * Selection types 0, 3 and 4 add entries; any other value, such as 2, only builds the empty
	 * containers before the superclass call. With selection type 0, elObject must be an IPanel
	 * because it is cast.
	 */
	public void createElementsForType(IObject elObject, int selectionType) {
		selObject = elObject;
		
		// Must run before fillAllTemplates. Once a container exists, this call empties the four
		// vectors; without that, root-level templates, which are added with no duplicate check,
		// would appear twice on a second call.
		createElementsComposite();
		ScrolledComposite scrolled = createScrolledComposite();
		Composite objectsComposite = createObjectsComposite(scrolled, selectionType);

		TemplateElement myTemplates = library.getMyTemplates();
		fillAllTemplates(myTemplates);
		
		// 0 = panel, 3 / 4 = screen selections
		if (selectionType == 0)
			createPanel(objectsComposite, scrolled, (IPanel)selObject);
		if (selectionType == 3
				|| selectionType == 4) 
			createScreen(objectsComposite, scrolled, selectionType);
		
		super.createElementsForType(elObject, selectionType);
		
		// An empty tab list keeps keyboard traversal out of the template entries.
		elementsComposite.setTabList(new Control[] {});
	}

	/**
	 * The new container fills its parent with no margins or spacing and starts hidden.
	 */
	private void createElementsComposite() {
		if (elementsComposite != null) {
			elementsComposite.dispose();		
			elementsComposite = null;

			if (funcScreens != null)
				funcScreens.clear();
			if (appScreens != null)
				appScreens.clear();
			if (controlFrames != null)
				controlFrames.clear();
			if (sequences != null)
				sequences.clear();

			funcScreens = new Vector<TemplateElement>();
			appScreens = new Vector<TemplateElement>();
			controlFrames = new Vector<TemplateElement>();
			sequences = new Vector<TemplateElement>();
		}
		
		parent.setBackground(ColorHolder.libraryBackgroundColor);
		elementsComposite = new Composite(parent, SWT.NONE);
		GridLayout elementsLayout = new GridLayout();
		elementsLayout.horizontalSpacing = 0;
		elementsLayout.marginHeight = 0;
		elementsLayout.marginWidth = 0;
		elementsLayout.verticalSpacing = 0;
		elementsComposite.setLayout(elementsLayout);
		elementsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		elementsComposite.setVisible(false);
	}

	/**
	 * With type 0, a function screen is listed only if its template reports isPanelCompatible for
	 * the selected panel, and each listed composite gets this object as mouse listener. With type
	 * 1, applications are grouped by localized group instead; any other type adds nothing.
	 */
	private void createPanel(Composite objectsComposite, ScrolledComposite scrolled, IPanel panel) {
		if (type == 0) { 
			if (funcScreens.size()==0) {
				createNotAvailableLabel(objectsComposite, false);
			} else {
				for (int i = 0; i < funcScreens.size(); i++) {
					TemplateElement funcScr = funcScreens.elementAt(i);
					// The cast requires every FUNCTION template object to be an IScreen.
					IScreen templateObject = (IScreen) funcScr
							.getTemplateObject();
					if (templateObject.isPanelCompatible(panel)) {
						Composite comp = createPanelControlComposite(objectsComposite,
								templateObject, funcScr.getName());
						comp.addMouseListener(this);
						allElements.addElement(comp);
					}
				}
			}
		} else if (type == 1) { 
			if (appScreens.size() == 0) {
				createNotAvailableLabel(objectsComposite, false);
			}
			else {
				// Groups applications by localized group name and drops an application already in
				// its group. Example: A and B in "Lighting" and C in "Audio" give {Lighting: [A,
				// B], Audio: [C]}. Hashtable rejects null keys, so a null group would throw
				// NullPointerException.
				Hashtable<String, Vector<IObject>> appTable = new Hashtable<String, Vector<IObject>>();
				for (int i = 0; i < appScreens.size(); i++) {
					TemplateElement appScr = appScreens.elementAt(i);
					IApplication templateObject = (IApplication) appScr
							.getTemplateObject();
					
					String group = templateObject.getLocalizedGroup();
					Vector<IObject> vector = appTable.get(group);
					if (vector == null)
						vector = new Vector<IObject>();

                    if (vector.indexOf(templateObject) == -1)
						vector.addElement(templateObject);
					
					// The put is needed because a freshly created vector is not yet in the table.
					appTable.put(group, vector);
				}
				// Hashtable key order is not defined, so groups may appear in any order.
				Enumeration<String> keys = appTable.keys();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					Vector<IObject> vector = appTable.get(key);
					Vector<Composite> composites = createPanelApplicationComposite(objectsComposite,
							vector, key);
					for (int i = 0; i < composites.size(); i++) {
						Composite composite = composites.elementAt(i);
						allElements.addElement(composite);
					}
				}
			}
		}
		
		// Packing before setContent hands the scrolled composite content that already has its
		// computed size.
		objectsComposite.update();
		objectsComposite.layout(true);
		objectsComposite.pack();
		
		scrolled.setContent(objectsComposite);
	}
	
	/**
	 * Works in two steps: it sorts controlFrames by sub-type, then picks the display from the
	 * constructor type and the selected screen's sub-type. For selection 3 or 4, templates of five
	 * special sub-types go into their own lists rather than the group table.
	 */
	private void createScreen(Composite objectsComposite, ScrolledComposite scrolled, int selectionType) {
		Hashtable<String, Vector<IObject>> controlFrameTable = new Hashtable<String, Vector<IObject>>();
		// Each ...Operation variable keeps the last template of its sub-type, while the matching
		// list keeps all of them in tree order.
		IOperation pageLinkOperation = null;
		Vector<IObject> pageLinks = null;
		IOperation roomViewLinkOperation = null;
		Vector<IObject> roomViewLinks = null;
		IOperation webLinkOperation = null;
		Vector<IObject> webLinks = null;
		IOperation camLinkOperation = null;
		Vector<IObject> camLinks = null;
		Vector<IObject> knxAudios = null;
		IOperation knxAudioOperation = null;
		
		for (int i = 0; i < controlFrames.size(); i++) {

			TemplateElement controlFrame = controlFrames.elementAt(i);

			IOperation templateObject = (IOperation) controlFrame
					.getTemplateObject();
			// The sub-type is both the special-case test and the group key; a null sub-type would
			// fail at equals.
			String group = templateObject.getSubType();

			if (selectionType == 3
					|| selectionType == 4) {
				if (group.equals(com.zennotec.ipp.core.objects.OperationConstants.GROUP_PAGE)) {
					pageLinkOperation = templateObject;
					if (pageLinks == null)
						pageLinks = new Vector<IObject>(1);
					pageLinks.addElement(pageLinkOperation);
				} else if (group.equals(com.zennotec.ipp.core.objects.OperationConstants.GROUP_WEBLINK)) {
					webLinkOperation = templateObject;
					if (webLinks == null)
						webLinks = new Vector<IObject>(1);
					webLinks.addElement(webLinkOperation);
				} else if (group.equals(com.zennotec.ipp.core.objects.OperationConstants.GROUP_ROOM_VIEW)) {
					roomViewLinkOperation = templateObject;
					if (roomViewLinks == null)
						roomViewLinks = new Vector<IObject>(1);
					roomViewLinks.addElement(roomViewLinkOperation);
				}  else if (group.equals("Camera")) {
					camLinkOperation = templateObject;
					if (camLinks == null)
						camLinks = new Vector<IObject>(1);
					camLinks.addElement(camLinkOperation);
				} else if (group.equals(com.zennotec.ipp.core.objects.OperationConstants.GROUP_KNX)) {
					knxAudioOperation = templateObject;
					if (knxAudios == null)
						knxAudios = new Vector<IObject>(1);
					knxAudios.addElement(knxAudioOperation);
				} else {
					// Only templates in ordinary groups can be hidden by the IPP.HideInLibrary
					// property; the five special sub-types are kept regardless.
					if (templateObject.getIppProperty("IPP.HideInLibrary") != null)
						continue;
					
					Vector<IObject> vector = controlFrameTable.get(group);
					if (vector == null) {
						vector = new Vector<IObject>();
					}

					// A template seen twice in a group is kept once; controlFrames itself can hold
					// repeats from the root level.
					if (vector.indexOf(templateObject) == -1)
						vector.addElement(templateObject);
					
					controlFrameTable.put(group, vector);
				} 
			} else {
				Vector<IObject> vector = controlFrameTable.get(group);
				if (vector == null) {
					vector = new Vector<IObject>();
				}

				if (vector.indexOf(templateObject) == -1)
					vector.addElement(templateObject);

				controlFrameTable.put(group, vector);
			}
		}
		// With type 0 only the group table is used, so page, web link, room view, camera and KNX
		// templates are not shown for this type.
		if (type == 0) { 
			IScreen selScreen = (IScreen) selObject;
			Object screenSubType = selScreen.getScreenSubType();
			
			// Plan screens show only the not-available label. For room screens,
			// createExpandComposite shows only groups that carry a library icon.
			if (screenSubType == CSType.PLAN|| screenSubType == CSType.PLAN5) {
				createNotAvailableLabel(objectsComposite);
			} else {
				boolean isRoomView = screenSubType == CSType.ROOM || screenSubType == CSType.ROOM5;
				createExpandComposite(objectsComposite, controlFrameTable, isRoomView);
			}
		} else {
			// Any type other than 0 and 1, or type 1 with a selection that is not an IScreen, adds
			// nothing before the pack.
			if (type == 1 && selObject instanceof IScreen) {
				IScreen selScreen = (IScreen) selObject;
				Object screenSubType = selScreen.getScreenSubType();
				
				if (screenSubType == CSType.PLAN || screenSubType == CSType.PLAN5 ||
					screenSubType == CSType.ROOM || screenSubType == CSType.ROOM5) {
					
					// Room screens show only the KNX list, passed with the extra true flag; plan
					// screens show the not-available label.
					if (screenSubType == CSType.ROOM || screenSubType == CSType.ROOM5) {
						if (knxAudioOperation != null && knxAudios != null) {
							createScreenControlComposite(objectsComposite, 
									knxAudios, com.zennotec.ipp.core.objects.OperationConstants.GROUP_KNX,
									true);
							createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
						} else {
							createNotAvailableLabel(objectsComposite, false);
						}
					} else {
						createNotAvailableLabel(objectsComposite);
					}
				} else {
					// The label appears only when all five special lists are empty; ordinary
					// groups in the table are not shown for these screens.
					if (pageLinkOperation == null && pageLinks == null && 
						webLinkOperation == null && webLinks == null && 
						roomViewLinkOperation == null && roomViewLinks == null &&
						camLinks == null && knxAudios == null) {
						createNotAvailableLabel(objectsComposite, false);
					}
					
					// Special groups appear in a fixed order (page, room view, web link, camera,
					// KNX), each followed by a createFakeLabel call.
					if (pageLinkOperation != null && pageLinks != null) {
						createScreenControlComposite(objectsComposite, 
								pageLinks, com.zennotec.ipp.core.objects.OperationConstants.GROUP_PAGE);
						createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
					}
					if (roomViewLinkOperation != null && roomViewLinks != null) {
						createScreenControlComposite(objectsComposite, 
								roomViewLinks, com.zennotec.ipp.core.objects.OperationConstants.GROUP_ROOM_VIEW);
						createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
					}
					if (webLinkOperation != null && webLinks != null) {
						createScreenControlComposite(objectsComposite, 
								webLinks, com.zennotec.ipp.core.objects.OperationConstants.GROUP_WEBLINK);
						createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
					}
					if (camLinkOperation != null && camLinks != null) {
						createScreenControlComposite(objectsComposite, 
								camLinks, "Camera");
						createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
					}
					if (knxAudioOperation != null && knxAudios != null) {
						createScreenControlComposite(objectsComposite, 
								knxAudios, com.zennotec.ipp.core.objects.OperationConstants.GROUP_KNX);
						createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
					}
				}
			}
		}
		
		objectsComposite.update();
		objectsComposite.layout(true);
		objectsComposite.pack();
		
		scrolled.setContent(objectsComposite);
	}

	/**
	 * For room views, a group is shown only if at least one operation in it has the libicon
	 * property, and then the whole group is shown; other screens show every group. Example: {A:
	 * [op1 with icon, op2], B: [op3]} in a room view shows only A, with both operations. If no
	 * group is shown, the not-available label appears.
	 */
	private void createExpandComposite(Composite parent,
			Hashtable<String, Vector<IObject>> table, boolean isRoomView) {
		boolean operationToDisplay = false;
			Enumeration<String> keys = table.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				Vector<IObject> vector = table.get(key);
				
				if (vector == null)
					continue;
				
				boolean visibleContainer = false;
				for (IObject operation : vector) {
					if (operation.getIppProperty("com.zennotec.ipp.objects.operations.room.libicon") != null) {
						visibleContainer = true;
						break;
					}
				}
				
				if (visibleContainer || !isRoomView) {
					operationToDisplay = true;
					createScreenControlComposite(parent, vector, key, isRoomView);
				}
			}
		if (!operationToDisplay) {
			createNotAvailableLabel(parent, false);
		}
	}

	/**
	 * Only direct children of the root are examined. Folder kinds are searched recursively for
	 * their leaf kind, so a CONTROL_FOLDER fills controlFrames with its nested CONTROL elements.
	 * Leaf kinds found at the root are added without a duplicate check. Unlisted kinds are
	 * ignored.
	 */
	private void fillAllTemplates(TemplateElement myTemplates) {
		
		Vector<TemplateElement> children = myTemplates.getChildren();
		for (int i = 0; i < children.size(); i++) {
			TemplateElement te = children.elementAt(i);
			
			// A leaf template at the root is not searched below, and a folder yields only its own
			// leaf kind: a FUNCTION template inside a CONTROL_FOLDER is collected nowhere.
			int kind = te.getTemplateKind();
			
			// folder kinds are searched recursively for their template kind
			if (kind == TemplateElement.APPLICATION_FOLDER) {
				fillTemplates(te, TemplateElement.APPLICATION, appScreens);
			} else if (kind == TemplateElement.CONTROL_FOLDER) {
				fillTemplates(te, TemplateElement.CONTROL, controlFrames);
			} else if (kind == TemplateElement.FUNCTION_FOLDER) {
				fillTemplates(te, TemplateElement.FUNCTION, funcScreens);
			} else if (kind == TemplateElement.LOGIC_FOLDER) {
				fillTemplates(te, TemplateElement.LOGIC, sequences);
			} else if (kind == TemplateElement.APPLICATION) {
				appScreens.addElement(te);
			} else if (kind == TemplateElement.CONTROL) {
				controlFrames.addElement(te);
			} else if (kind == TemplateElement.FUNCTION) {
				funcScreens.addElement(te);
			} else if (kind == TemplateElement.LOGIC) {
				sequences.addElement(te);
			}

		}
	}

	/**
	 * Depth-first search of every child, including matched ones, so templates nested inside
	 * templates are also collected, and indexOf drops repeats. Example: a folder holding [C1
	 * containing C2, a subfolder containing C3] gives [C1, C2, C3].
	 */
	private void fillTemplates(TemplateElement item, int kind, Vector<TemplateElement> result) {
		Vector<TemplateElement> children = item.getChildren();
		for (int i = 0; i < children.size(); i++) {
			TemplateElement te = children.elementAt(i);
			int templKind = te.getTemplateKind();
			if (templKind == kind && result.indexOf(te) == -1)
				result.addElement(te);
			
			fillTemplates(te, kind, result);
		}
	}
}
