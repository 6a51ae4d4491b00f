/*
 * Builds the SWT rows of the library sidebar for the currently selected object, choosing the
 * content from selectionType and from the inherited type field. Panel selections list containers:
 * an empty container and a matching empty screen, or every fixed container. Screen selections list
 * operations grouped by subtype, or single link operations plus compact applications.
 * createElementsForType disposes the previous elementsComposite and replaces the lookup tables
 * before each build, then hands off to the superclass. Base-container rows are kept in
 * applBaseContainers so that a container-removal event from the panel held in listenedPanel can
 * redraw the matching row.
 */
package com.zennotec.ipp.impl.library.objects.base;

import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.library.core.LibraryView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class LibraryElementsComposite extends ObjectCommonComposite implements IObjectListener {

	/**
	 * Non-empty base-container rows recorded by createRowApplication and searched by
	 * iObjectStateChanged. It is not reset on a rebuild, so it can hold disposed widgets, which
	 * iObjectStateChanged skips; dispose clears it and sets it to null.
	 */
	Vector<ApplicationContainer> applBaseContainers = new Vector<>();
	/**
	 * Holds only the row most recently built by createRowApplication; every call overwrites it.
	 */
	ApplicationContainer backgroundComp;
	/** The panel this library listens to, so that a rebuild or dispose can stop listening. */
	private IPanel listenedPanel;

	/**
	 * Delegates with a type of 0.
	 */
	public LibraryElementsComposite(Composite parent, LibraryArea library) {
		this(parent, 0, library);
	}

	/**
	 * The type value goes to the superclass; the branches below test an inherited type field
	 * against 0 and 1.
	 */
	public LibraryElementsComposite(Composite parent, int type, LibraryArea library) {
		super(parent, type, library);
		allElements = new Vector<>();
	}

	@Override
	public void createElementsForType(IObject elObject, int selectionType) {
		// selObject must be set before the build, because createPanel and createScreen read it to
		// pick listeners and content.
		selObject = elObject;
		// Detaches from the panel of the previous build first, so a rebuild never leaves this
		// instance registered on a stale panel while createPanel may register on a new one.
		if (listenedPanel != null) {
			listenedPanel.removeIObjectChangeListener(this);
			listenedPanel = null;
		}
		createElementsComposite();
		ScrolledComposite scrolled = createScrolledComposite();
		Composite objectsComposite = createObjectsComposite(scrolled, selectionType);

		// Value 5 builds a P9 panel list and 6 a P12 panel list; 3 and 4 build screen content. Any
		// other value leaves the scrolled area without content from this class.
		if (selectionType == 5)
			createPanel(objectsComposite, scrolled, IPanel.Types.P9);
		if (selectionType == 6)
			createPanel(objectsComposite, scrolled, IPanel.Types.P12);
		if (selectionType == 3 || selectionType == 4)
			createScreen(objectsComposite, scrolled, selectionType);
		// The superclass runs after the rows exist, so it sees the filled tables.
		super.createElementsForType(elObject, selectionType);

		// An empty tab list takes the children out of keyboard tab traversal.
		elementsComposite.setTabList(new Control[0]);
	}

	private void createElementsComposite() {
		// On a rebuild the old widget tree is disposed and every lookup table is replaced, so no
		// table keeps references to disposed controls; the first call skips this block.
		if (elementsComposite != null) {
			elementsComposite.dispose();
			elementsComposite = null;
			allElements = new Vector<>();
			headersTable = new Hashtable<>();
			compositesTable = new Hashtable<>();
			baseContainerTable = new Hashtable<>();
			applicationTable = new Hashtable<>();
		}

		parent.setBackground(ColorHolder.libraryBackgroundColor);
		elementsComposite = new Composite(parent, SWT.NONE);
		GridLayout elLayout = new GridLayout();
		elLayout.marginWidth = 0;
		elLayout.marginHeight = 0;
		elementsComposite.setLayout(elLayout);
		elementsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		elementsComposite.setVisible(false);
	}

	/**
	 * Picks the first registered container with no children. With type 0 it shows that container
	 * as an empty row, then the first childless, non-welcome screen whose screen subtype fits the
	 * panel, and listens on the root panel of the selection. With type 1 it listens on the
	 * selection if it is a panel and adds a section for every fixed container.
	 */
	private void createPanel(Composite objectsComposite, ScrolledComposite scrolled, IPanel.Types pType) {
		IObject emptyContainerObj = null;
		IObject[] objects = ObjectsRegistry.getObject(IObject.Type.CONTAINER, null);
		for (int i = 0; i < objects.length; i++) {
			IObject object = objects[i];
			Vector<IObject> children = object.getChildren();
			if (children == null || children.size() == 0) {
				emptyContainerObj = object;
				break;
			}
		}

		if (type == 0) {
			if (emptyContainerObj != null) {
				createApplicationExpandComposite(objectsComposite, (IContainer) emptyContainerObj,
						Messages.getString("ObjectCommonComposite.EmptyContainer"));
			}

			IObject emptyScreenObj = null;
			objects = ObjectsRegistry.getObject(IObject.Type.SCREEN, null);
			for (int i = 0; i < objects.length; i++) {
				IObject object = objects[i];
				Vector<IObject> children = object.getChildren();
				if ((children == null || children.size() == 0)
						&& !object.getSubType().equals(IScreen.Types.WELCOME_SCREEN.toString())) {
					// P9 accepts only STANDARD screens and P12 only STANDARD5 screens; for
					// example, a childless STANDARD5 screen is skipped when pType is P9, and the
					// search goes on.
					if ((pType == IPanel.Types.P9
							&& ((IScreen) object).getScreenSubType() == CSType.STANDARD)
							|| (pType == IPanel.Types.P12
									&& ((IScreen) object).getScreenSubType() == CSType.STANDARD5)) {
						emptyScreenObj = object;
						break;
					}
				}
			}
			if (emptyScreenObj != null) {
				createEmptyScreenComposite(objectsComposite, (IScreen) emptyScreenObj,
						Messages.getString("ObjectCommonComposite.EmptyPage"));
			}
			// add change listener to selected panel
			IPanel selPanel = getRoot(selObject);
			// With no enclosing panel nothing is registered and listenedPanel stays null.
			if (selPanel != null){
				selPanel.addIObjectChangeListener(this);
				listenedPanel = selPanel;
			}

		} else if (type == 1) {
			if (selObject instanceof IPanel) {
				IPanel panel = (IPanel) selObject;
				panel.addIObjectChangeListener(this);
				listenedPanel = panel;
			}

			Map<String, IContainer> fixed = ObjectsRegistry.getFixedContainers();
			for (IContainer cnt : fixed.values()) {
				createApplicationExpandComposite(objectsComposite, cnt, cnt.getLocalizedGroup());
			}
		}

		// The composite is laid out and packed before setContent so the scrolled area takes its
		// computed size.
		objectsComposite.update();
		objectsComposite.layout(true);
		objectsComposite.pack();
		scrolled.setContent(objectsComposite);
	}
	
	/**
	 * Walks parent links until an object of type PANEL is found. It returns the object itself if
	 * it is a panel, and null when no ancestor is a panel.
	 */
	private IPanel getRoot(IObject o) {
		IObject tmp = o;
		while(tmp!=null && tmp.getType()!=IObject.Type.PANEL)
			tmp = tmp.getParent();
		return (IPanel)tmp;
	}

	/**
	 * Sorts the ordered operations, leaving out any that carry the hide property. Room, page,
	 * room-view, weblink, camera, KNX and Sonos operations go into single slots; the rest are
	 * grouped by subtype. The slots and groups are then placed according to the selected screen's
	 * subtype.
	 */
	private void createScreen(Composite objectsComposite, ScrolledComposite scrolled, int selectionType) {
		IObject[] objects = ObjectsRegistry.getOrderedOperations();

		// The order of this vector sets the header order in createExpandComposite. Groups whose
		// subtypes go into single slots below never get a table entry, so they produce no section
		// there.
		Vector<String> operationsGroups = new Vector<>();
		operationsGroups.addElement(OperationConstants.GROUP_PB1);
		operationsGroups.addElement(OperationConstants.GROUP_DIMMER);
		operationsGroups.addElement(OperationConstants.GROUP_SHUTTER);
		operationsGroups.addElement(OperationConstants.GROUP_PB4);
		operationsGroups.addElement(OperationConstants.GROUP_VAL_TXT);
		operationsGroups.addElement(OperationConstants.GROUP_RTC);
		operationsGroups.addElement(OperationConstants.GROUP_STEP_SWITCH);
		operationsGroups.addElement(OperationConstants.GROUP_PAGE);
		operationsGroups.addElement(OperationConstants.GROUP_WEBLINK);
		operationsGroups.addElement(OperationConstants.GROUP_ROOM_VIEW);
		operationsGroups.addElement("Camera");
		operationsGroups.addElement(OperationConstants.GROUP_KNX);
		operationsGroups.addElement(OperationConstants.GROUP_SONOS);
		Vector<IObject> operations = new Vector<>();
		Hashtable<String, Vector<IOperation>> operationsTable = new Hashtable<>();
		IOperation tmpOperation = null;
		IOperation roomOperation = null;
		IOperation pageLinkOperation = null;
		IOperation webLinkOperation1 = null;
		IOperation webLinkOperation2 = null;
		IOperation roomViewLinkOperation = null;
		IOperation cameraLinkOperation = null;
		IOperation sonosCtrlOperation = null;
		IOperation knxAudioOperation = null;
		for (int i = 0; i < objects.length; i++) {
			IObject object = objects[i];
			// Every element returned by getOrderedOperations is cast to IOperation, so the
			// registry must return operations only.
			tmpOperation = (IOperation) object;
			String subType = tmpOperation.getSubType();
			// operations flagged with this property are not shown in the library
			if (tmpOperation.getIppProperty("IPP" + ".HideInLibrary") == null) {
				if (subType.equals(OperationConstants.GROUP_ROOM)) {
					// For a single-slot subtype the last matching operation wins.
					roomOperation = tmpOperation;
				} else if (subType.equals(OperationConstants.GROUP_PAGE)) {
					pageLinkOperation = tmpOperation;
				} else if (subType.equals(OperationConstants.GROUP_ROOM_VIEW)) {
					roomViewLinkOperation = tmpOperation;
				} else if (subType.equals(OperationConstants.GROUP_WEBLINK)) {
					// The first weblink fills slot 1 and each later one overwrites slot 2; with
					// weblinks A, B and C, slot 1 holds A and slot 2 holds C.
					if (webLinkOperation1 == null) {
						webLinkOperation1 = tmpOperation;
					} else {
						webLinkOperation2 = tmpOperation;
					}
				} else if (subType.equals("Camera")) {
					cameraLinkOperation = tmpOperation;
				} else if (subType.equals(OperationConstants.GROUP_KNX)) {
					knxAudioOperation = tmpOperation;
				} else if (subType.equals(OperationConstants.GROUP_SONOS)) {
					sonosCtrlOperation = tmpOperation;
				}

				else {
					// An unknown subtype is appended once, after the predefined groups, in order
					// of first appearance.
					if (operationsGroups.indexOf(subType) == -1) {
						operationsGroups.addElement(subType);
					}
					// Builds each subtype's list in registry order, creating the list on first
					// use.
					Vector<IOperation> vector = operationsTable.get(subType);
					if (vector == null) {
						vector = new Vector<>();
					}
					vector.addElement(tmpOperation);
					operationsTable.put(subType, vector);
					operations.addElement(object);
				}
			}
		}

		// Type 0: plan screens show only the room operation; other screens show the grouped
		// sections, filtered by room icon when the screen is a room screen.
		if (type == 0) {
			if (selObject instanceof IScreen) {
				IScreen selScreen = (IScreen) selObject;
				Object screenSubType = selScreen.getScreenSubType();
				if (screenSubType == CSType.PLAN || screenSubType == CSType.PLAN5) {
					if (roomOperation != null) {
						createWelcomeScreenAppControl(objectsComposite, roomOperation, roomOperation.getSubType());
					}
				} else {
					boolean isRoomView = screenSubType == CSType.ROOM || screenSubType == CSType.ROOM5;
					createExpandComposite(objectsComposite, operationsGroups, operationsTable, isRoomView);
				}
			}
		} else if (type == 1) {
			// Type 1: room screens get the KNX and Sonos controls, and plan screens get a
			// not-available label. All other screens get the link operations in a fixed order,
			// each followed by a separator label.
			if (selObject instanceof IScreen) {
				IScreen selScreen = (IScreen) selObject;
				Object screenSubType = selScreen.getScreenSubType();
				if (screenSubType == CSType.PLAN || screenSubType == CSType.PLAN5
						|| screenSubType == CSType.ROOM || screenSubType == CSType.ROOM5) {
					if (screenSubType == CSType.ROOM || screenSubType == CSType.ROOM5) {
						if (knxAudioOperation != null) {
							createWelcomeScreenAppControl(objectsComposite, knxAudioOperation, OperationConstants.GROUP_KNX,
									true);
							createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
						}
						if (sonosCtrlOperation != null) {
							createWelcomeScreenAppControl(objectsComposite, sonosCtrlOperation, OperationConstants.GROUP_SONOS,
									true);
							createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
						}
					} else {
						createNotAvailableLabel(objectsComposite);
					}
				} else {
					ObjectUtil.getParentPanel(selScreen);
					if (pageLinkOperation != null) {
						createWelcomeScreenAppControl(objectsComposite, pageLinkOperation, OperationConstants.GROUP_PAGE);
						createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
					}
					if (roomViewLinkOperation != null) {
						createWelcomeScreenAppControl(objectsComposite, roomViewLinkOperation,
								OperationConstants.GROUP_ROOM_VIEW);
						createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
					}
					if (webLinkOperation1 != null) {
						// The weblinks are passed as a pair; the second entry is null when only
						// one weblink was found.
						createWelcomeScreenAppControls(objectsComposite, new IOperation[] { webLinkOperation1, webLinkOperation2 },
								OperationConstants.GROUP_WEBLINK);
						createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
					}
					if (cameraLinkOperation != null) {
						createWelcomeScreenAppControl(objectsComposite, cameraLinkOperation, "Camera");
						createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
					}
					if (knxAudioOperation != null) {
						createWelcomeScreenAppControl(objectsComposite, knxAudioOperation, OperationConstants.GROUP_KNX);
						createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
					}
					if (sonosCtrlOperation != null) {
						createWelcomeScreenAppControl(objectsComposite, sonosCtrlOperation, OperationConstants.GROUP_SONOS);
						createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
					}

					// Compact applications are added only for selectionType 3. Applications with a
					// null name, or whose class is the camera application class, are skipped.
					if (selectionType == 3) {
						for (IApplication app : compactApplications) {
							String name = app.getIppName();
							if (name != null && !app.getClass().getName()
									.equals("com.zennotec.ipp.impl.objects.applications.Camera")) {
								createWelcomeScreenAppControl(objectsComposite, app, name);
								createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
							}
						}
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
	 * Walks the groups in their given order and skips any with no table entry. In room view a
	 * group is shown only if at least one of its operations has a room library icon. For example,
	 * a group whose operations all lack that property is left out entirely.
	 */
	private void createExpandComposite(Composite parent, Vector<String> groups, Hashtable<String, Vector<IOperation>> table,
			boolean isRoomView) {
		for (int j = 0; j < groups.size(); j++) {

			String name = groups.elementAt(j);
			Vector<IOperation> vector = table.get(name);

			if (vector != null) {
				boolean visibleContainer = false;
				for (IOperation operation : vector) {
					if (operation.getIppProperty("com.zennotec.ipp.objects.operations.room.libicon") != null) {
						visibleContainer = true;
						break;
					}
				}
				if (visibleContainer || !isRoomView) {
					createFakeLabel(parent, 3, ColorHolder.libraryBackgroundColor);
					createHeaderComposite(parent, name, true);
					createFakeLabel(parent, 4, ColorHolder.libraryBackgroundColor);

					for (int i = 0; i < vector.size(); i++) {
						IOperation operation = vector.elementAt(i);
						createElementsComposite(parent, operation, name, isRoomView);
					}
					createFakeLabel(parent, 3, ColorHolder.libraryBackgroundColor);
					createFakeLabel(parent, 3, ColorHolder.expandItemTitleHeaderColor);
				}
			}
		}
	}

	/**
	 * Picks the image from the operation's icon property, the room icon in room view. Outside room
	 * view a default image is used when the property is missing. With no image, no row is added
	 * and compositesTable is not touched.
	 */
	private Composite createElementsComposite(Composite parent, IOperation operation, String name, boolean isRoomView) {
		// Reuses the group's existing control list, so repeated calls for one name accumulate rows
		// under it.
		Vector<Control> elements = compositesTable.get(name);
		if (elements == null) {
			elements = new Vector<>();
		}
		String imageKey = isRoomView ? "com.zennotec.ipp.objects.operations.room.libicon"
				: "com.zennotec.ipp.objects.operations.libicon";
		Image image = isRoomView ? null : ResourceManager.getImage("IP_LB_CF_light_1col.png", null);
		Object ippImageProp = operation.getIppProperty(imageKey);
		if (ippImageProp != null)
			image = ResourceManager.getImage((String) ippImageProp, null);

		if (image == null)
			return elementsComposite;

		createRowScreen(parent, operation, image, operation.getDisplayableOperationName(), elements);

		// Resets the transfer on every drag source each time, so sources created by this row also
		// get text transfer.
		for (int i = 0; i < dragSources.size(); i++) {
			dragSources.elementAt(i).setTransfer(new Transfer[] { TextTransfer.getInstance() });
		}

		compositesTable.put(name, elements);
		elementsComposite.addMouseListener(this);
		elementsComposite.addMouseMoveListener(this);
		elementsComposite.addMouseTrackListener(this);

		return elementsComposite;
	}

	/**
	 * The header is shown expanded only when the container has children. Any section except the
	 * empty-container one is skipped when the container has no fixed children.
	 */
	private void createApplicationExpandComposite(Composite parent, IContainer container, String name) {

		boolean isExpanded = true;
		Vector<IObject> children = container.getChildren();
		if (children == null || children.size() == 0) {
			isExpanded = false;
		}

		// The empty-container section is recognised by its localized title string, so both uses
		// must resolve the same message key.
		if (!name.equals(Messages.getString("ObjectCommonComposite.EmptyContainer"))) {
			Vector<IObject> fixedChildren = container.getFixedChildren();
			if (fixedChildren.size() == 0) {
				return;
			}
		}

		createFakeLabel(parent, 3, ColorHolder.libraryBackgroundColor);
		createHeaderComposite(parent, name, isExpanded);
		createFakeLabel(parent, 4, ColorHolder.libraryBackgroundColor);
		createApplicationElementsComposite(parent, container, name);
		createFakeLabel(parent, 3, ColorHolder.expandItemTitleHeaderColor);
	}

	/**
	 * The empty container becomes a single base row with hidden label text. Otherwise one row is
	 * built per fixed child with a non-null name, then one base row for the container that carries
	 * those child rows. Unlike createElementsComposite, this replaces the compositesTable entry
	 * for the name.
	 */
	private Composite createApplicationElementsComposite(Composite parent, IContainer container, String name) {

		Vector<Control> compElements = new Vector<>();
		ApplicationContainer baseContainer = null;
		ApplicationContainer appContainer = null;

		if (name.equals(Messages.getString("ObjectCommonComposite.EmptyContainer"))) {

			appContainer = createRowApplication(parent, container, name, compElements, true, true, true, null);
			appContainer.addMouseListener(this);
			allElements.addElement(appContainer);
		} else {

			Vector<IObject> children = container.getFixedChildren();
			Vector<ApplicationContainer> appChildrens = new Vector<>();
			// Children are built from last to first, so the child at index 0 is built last, just
			// before the base row.
			for (int i = children.size() - 1; i >= 0; i--) {
				IObject element = children.elementAt(i);
				appContainer = null;
				String elName = ((IApplication) element).getIppName();
				// Only the child at index 0 is built with isFirst true; the six-argument overload
				// passes false for the others.
				if (i == 0) {
					if (elName != null) {
						appContainer = createRowApplication(parent, element, elName, compElements, false, false, false, null, true);
					}
				} else {
					if (elName != null) {
						appContainer = createRowApplication(parent, element, elName, compElements, false, false);
					}
				}

				// appContainer is reset at the start of each iteration, so a child with a null name
				// adds no row.
				if (appContainer != null) {
					appContainer.addMouseListener(this);
					allElements.addElement(appContainer);

					// mark currently used application
					if (appContainer.getApplicationObject() != null && appContainer.getApplicationObject().getParent() != null) {
						appContainer
								.setUsedApplication(appContainer.getApplicationObject().getParent().equals(container));
					}
					appChildrens.addElement(appContainer);
				}
			}
			// A base row is built only if at least one child row exists; the eight-argument
			// overload gives it isFirst false.
			if (appChildrens.size() != 0) {
				baseContainer = createRowApplication(parent, container, "", compElements, false, true, false, appChildrens);
				baseContainer.addMouseListener(this);
				allElements.addElement(baseContainer);
			}
		}

		for (int i = 0; i < dragSources.size(); i++) {
			dragSources.elementAt(i).setTransfer(new Transfer[] { TextTransfer.getInstance() });
		}

		compositesTable.put(name, compElements);
		if (baseContainer != null) {
			baseContainerTable.put(name, baseContainer);
		}
		elementsComposite.addMouseListener(this);
		elementsComposite.addMouseMoveListener(this);
		elementsComposite.addMouseTrackListener(this);
		return elementsComposite;
	}

	/**
	 * Builds a row with no visible-text flag, no children and isFirst false.
	 */
	private ApplicationContainer createRowApplication(Composite parentComposite, IObject object, String iconTxt,
			Vector<Control> allElements, boolean isEmpty, boolean isBaseContainer) {
		return createRowApplication(parentComposite, object, iconTxt, allElements, isEmpty, isBaseContainer, false, null, false);
	}

	/**
	 * Derives isFirst as the inverse of isBaseContainer.
	 */
	private ApplicationContainer createRowApplication(Composite parentComposite, IObject object, String iconTxt,
			Vector<Control> allElements, boolean isEmpty, boolean isBaseContainer, boolean setIconText,
			Vector<ApplicationContainer> children) {
		return createRowApplication(parentComposite, object, iconTxt, allElements, isEmpty, isBaseContainer, setIconText,
				children, !isBaseContainer);
	}

	/**
	 * Adds a label cell, right-aligned and filling spare width, then the row container, indented
	 * by 7. The allElements parameter shadows the field of that name, so rows go into the caller's
	 * list; base rows are left out of it.
	 */
	private ApplicationContainer createRowApplication(Composite parentComposite, IObject object, String iconTxt,
			Vector<Control> allElements, boolean isEmpty, boolean isBaseContainer, boolean setIconText,
			Vector<ApplicationContainer> children, boolean isFirst) {

		GridData data = null;
		Label iconText = new Label(parentComposite, SWT.NONE);

		// Non-base rows show their text. Base rows get the text only when setIconText is set, and
		// then keep it hidden; otherwise their label stays empty.
		if (!isBaseContainer) {
			iconText.setText(iconTxt);
		} else if (isBaseContainer && setIconText) {
			iconText.setText(iconTxt);
			iconText.setVisible(false);
		}

		iconText.setBackground(ColorHolder.libraryBackgroundColor);

		data = new GridData(GridData.END);
		data.horizontalAlignment = GridData.END;
		data.verticalAlignment = GridData.CENTER;
		data.grabExcessHorizontalSpace = true;
		iconText.setLayoutData(data);

		if (!isBaseContainer) {
			allElements.addElement(iconText);
		}

		backgroundComp = new ApplicationContainer(parentComposite, iconTxt, isEmpty, isBaseContainer, isFirst);
		// Empty and non-base rows are not recorded in applBaseContainers.
		if (!isEmpty) {
			if (isBaseContainer)
				applBaseContainers.addElement(backgroundComp);
		}

		data = new GridData(GridData.BEGINNING);
		data.horizontalAlignment = GridData.BEGINNING;
		data.horizontalIndent = 7;
		backgroundComp.setLayoutData(data);
		backgroundComp.addDragListener(this);
		backgroundComp.setData(object);

		// A container row takes its child rows and is always marked used.
		if (object instanceof IContainer) {
			if (children != null) {
				backgroundComp.setChildren(children);
			}
			backgroundComp.setUsedApplication(true);// base containers are always opened.
		}

		int count = 0;
		if (children != null) {
			count = children.size();
		}
		backgroundComp.setChildCount(count);

		if (!isBaseContainer) {
			allElements.addElement(backgroundComp);
		}

		// A base row is followed by two empty labels, each with its own GridData with a height
		// hint of 10, to fill out the grid row.
		if (isBaseContainer) {
			Label label = new Label(parentComposite, SWT.NONE);
			data = new GridData();
			data.heightHint = 10;
			label.setLayoutData(data);
			label = new Label(parentComposite, SWT.NONE);
			data = new GridData();
			data.heightHint = 10;
			label.setLayoutData(data);
		}
		return backgroundComp;
	}

	/**
	 * Builds a collapsed header and one draggable screen row for an empty screen. The hidden label
	 * keeps the first grid column filled, and the two trailing labels complete the grid row.
	 * Unlike application rows, this row also gets a paint listener.
	 */
	private void createEmptyScreenComposite(Composite parent, IScreen screen, String name) {
		createFakeLabel(parent, 3, ColorHolder.libraryBackgroundColor);
		createHeaderComposite(parent, name, false);
		createFakeLabel(parent, 4, ColorHolder.libraryBackgroundColor);

		GridData data = null;

		Label iconText = new Label(parent, SWT.NONE);
		iconText.setText(name);
		iconText.setVisible(false);
		iconText.setBackground(ColorHolder.libraryBackgroundColor);

		data = new GridData(GridData.END);
		data.horizontalAlignment = GridData.END;
		data.verticalAlignment = GridData.CENTER;
		data.grabExcessHorizontalSpace = true;
		iconText.setLayoutData(data);

		ScreenApplicationContainer backgroundComp = new ScreenApplicationContainer(parent, true);

		data = new GridData(GridData.BEGINNING);
		data.horizontalAlignment = GridData.BEGINNING;
		data.horizontalIndent = 7;
		backgroundComp.setLayoutData(data);
		backgroundComp.setData(screen);
		backgroundComp.addDragListener(this);
		backgroundComp.addPaintListener(this);
		backgroundComp.addMouseListener(this);

		allElements.addElement(backgroundComp);

		new Label(parent, SWT.NONE);
		new Label(parent, SWT.NONE);
	}

	/**
	 * A container removal redraws the first live base row whose container has the same localized
	 * group, then stops searching. Application enable or disable events rebuild the whole library
	 * view; other events are ignored.
	 */
	@Override
	public void iObjectStateChanged(IObjectEvent evt) {
		IObject element = evt.getElement();
		IObjectEvent.Type eventType = evt.getType();
		if (element instanceof IContainer && eventType == IObjectEvent.Type.IOBJECT_REMOVE) {
			IContainer cnt = (IContainer) element;
			String group = cnt.getLocalizedGroup();
			if (group != null && applBaseContainers != null) {
				for (ApplicationContainer appContainer : applBaseContainers)
					if (!appContainer.isDisposed()) {
						IObject object = appContainer.getApplicationObject();
						if (object instanceof IContainer) {
							if (group.equals(((IContainer) object).getLocalizedGroup())) {
								appContainer.redraw();
								break;
							}
						}
					}
			}

		} else if (evt.getType().equals(IObjectEvent.Type.APPLICATION_ENABLED)
				|| evt.getType().equals(IObjectEvent.Type.APPLICATION_DISABLED)) {
			LibraryView.refreshElementsView();
		}
	}

	/**
	 * Runs the superclass dispose first, then detaches from the listened panel, so this instance
	 * stops getting panel events.
	 */
	@Override
	public void dispose() {
		super.dispose();
		if (listenedPanel != null) {
			listenedPanel.removeIObjectChangeListener(this);
			listenedPanel = null;
		}
		// The list is nulled after clearing. A later iObjectStateChanged then skips the loop
		// over it.
		if (applBaseContainers != null) {
			applBaseContainers.clear();
			applBaseContainers = null;
		}
		if (baseContainerTable != null) {
			baseContainerTable.clear();
		}
	}
	
	/**
	 * Shared by every instance and filled once, when the class is loaded; createScreen reads it
	 * for compact application rows.
	 */
	public static final List<IApplication> compactApplications = new ArrayList<IApplication>();

	/**
	 * Copies the compact applications that the registry returns when the class loads, and skips
	 * duplicates by equality. Applications registered later are not added by this code.
	 */
	private static void initStaticFields() {
		List<IApplication> allApps = ObjectsRegistry.getAllApplications();
		for (IApplication app : allApps) {
			if (app.isCompact() && !compactApplications.contains(app)) {
				compactApplications.add(app);
			}
		}
	}

	static { initStaticFields(); }
}
