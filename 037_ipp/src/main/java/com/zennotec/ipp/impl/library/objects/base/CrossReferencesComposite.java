/*
 * Builds the cross-reference list for a selected panel or screen. Each createElementsForType call
 * rebuilds the elements composite and walks the library's cross-reference tree into three
 * name-sorted vectors: functional screens, application screens and control-frame operations. It
 * then fills a scrolled composite from those vectors. What is shown depends on the selection type
 * (0 panel, 3 welcome screen, 4 other screen) and on the composite's own type (0 or 1). Panels
 * list compatible functional screens or application screens by group, and screens list
 * control-frame operations by subtype. The three vectors and allElements are instance state,
 * replaced each time a previous elements composite is disposed.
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
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectElement;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.jface.util.Policy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CrossReferencesComposite extends ObjectCommonComposite {

	/**
	 * Filled by fillAllCrossRefs on each selection, then replaced by name-sorted copies; read by
	 * the two builder methods.
	 */
	Vector<ProjectElement> funcScreens = new Vector<>();
	Vector<ProjectElement> appScreens = new Vector<>();
	Vector<ProjectElement> controlFrames = new Vector<>();
	
	/**
	 * Set lazily by getComparator. sortVector needs it to be non-null, which fillAllCrossRefs
	 * ensures before sorting.
	 */
	Comparator<String> comparator = null;

	
	/** Creates a new instance of CrossReferencesComposite */
	public CrossReferencesComposite(Composite parent, LibraryArea library) {
		this(parent, 0, library);
	}

    public CrossReferencesComposite(Composite parent, int type, LibraryArea library) {
		super(parent, type, library);
		
		// allElements collects every composite created for an entry, so it needs a fresh vector
		// before the first selection.
		allElements = new Vector<>();
    }
    
    @Override
    public void createElementsForType(IObject selObject, int selectionType)
    {
		//
		// delete and recreate the cross reference elements' composite: 
		this.selObject = selObject;
		// This must run before fillAllCrossRefs: on a repeat call it replaces the three vectors,
		// otherwise entries from the previous selection would stay in them.
		createElementsComposite();
		//
		// create the scrolled composite
		ScrolledComposite scrolled = createScrolledComposite();
		//
		// create the composite holding all object cross references for this element/screen/panel
		Composite objectsComposite = createObjectsComposite(scrolled, selectionType);

		//if we have elements we must fill them into our collections
		ProjectElement crossReferences = library.getCrossReferences();
		// The vectors are collected for every selection type; with selection type 2 they are
		// gathered but neither builder below runs.
		fillAllCrossRefs(crossReferences);
		// selection type 0: panel
		if(selectionType == 0)
		{
			createCrossRefsPanel(selObject, objectsComposite, scrolled);
		}
		// selection types 3 and 4: welcome screen and other screens
		if(selectionType == 3 || 
				selectionType == 4)
			createCrossRefsScreen(objectsComposite, scrolled, selectionType);
		
		//create the controls for the elements, if we can create any, create the not available control when no 
		super.createElementsForType(selObject,selectionType);
        
        // set the tab list correctly
        elementsComposite.setTabList(new Control[0]);
	}

	private void createElementsComposite() {
		// On the first call there is nothing to dispose, and the field initializers already supply
		// empty vectors.
		if(elementsComposite != null) {
			elementsComposite.dispose();
			elementsComposite = null;
			allElements = new Vector<>();
			funcScreens = new Vector<>();
			appScreens = new Vector<>();
			controlFrames = new Vector<>();
		}
			
		parent.setBackground(ColorHolder.libraryBackgroundColor);
		this.elementsComposite = new Composite(parent, SWT.NONE);
		GridLayout elementsLayout = new GridLayout();
		elementsLayout.horizontalSpacing = 0;
		elementsLayout.marginHeight = 0;
		elementsLayout.marginWidth = 0;
		elementsLayout.verticalSpacing = 0;
		elementsComposite.setLayout(elementsLayout);
		elementsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		elementsComposite.setVisible(false);
	}

	// Display in "scrolled" (scrolled.objectsComposite) all cross references for "obj" object
	private void createCrossRefsPanel(IObject obj, Composite objectsComposite, ScrolledComposite scrolled) 
	{
		// Tracks whether any functional screen matched, so the not-available label appears only
		// when none did.
		boolean hasObjects = false;
		if (type == 0)
		{
			for(int i=0; i < funcScreens.size(); i++)
			{
				//
				//	process functional screens
				ProjectElement funcScr = funcScreens.elementAt(i);
				IScreen templateObject = (IScreen)funcScr.getProjectObject();
				// A non-panel object lists every functional screen; a panel lists only the screens
				// whose isPanelCompatible accepts it. Example: a panel with three functional
				// screens, one of which accepts it, yields one composite.
				if(!(obj instanceof IPanel) || templateObject.isPanelCompatible((IPanel)obj))
				{
					Composite panelComp = createPanelControlComposite(objectsComposite, templateObject,funcScr.getName());
					// Each entry composite reports its mouse events to this object and is kept in
					// allElements.
					panelComp.addMouseListener(this);
					allElements.addElement(panelComp);
					if(!hasObjects)
						hasObjects = true;
				}
			}
			
			if(!hasObjects)
				createNotAvailableLabel(objectsComposite, false);
	
		}
		else
		// Display in "scrolled" (scrolled.objectsComposite) all application screens grouped by their localized group
		if (type == 1)
		{
			// Groups application screens by localized group name and adds each screen at most once
			// per group. Within a group, screens keep the sorted order of appScreens.
			Hashtable<String, Vector<IObject>> appTable = new Hashtable<>();
			for(int i=0; i < appScreens.size(); i++)
			{
				//
				//	process application screens
				ProjectElement appScr = appScreens.elementAt(i);
				IApplication appObject = (IApplication)appScr.getProjectObject();
	
				String group = appObject.getLocalizedGroup();
				
				Vector<IObject> vector = appTable.get(group);
				if(vector == null)
					vector = new Vector<>();
				if(vector.indexOf(appObject) == -1)
					vector.addElement(appObject);
				appTable.put(group, vector);
			}
			
			if(appTable.size() == 0){
				// add "Not Available" to empty
				createNotAvailableLabel(objectsComposite, false);
			}
	
			// Hashtable key order is unspecified, so the groups appear in no fixed order.
			Enumeration<String> keys = appTable.keys();
			while(keys.hasMoreElements())
			{
				String key = keys.nextElement();
				Vector<IObject> vector = appTable.get(key);
				Vector<Composite> composites = createPanelApplicationComposite(objectsComposite, vector, key);
				for(int i=0; i < composites.size(); i++)
				{
					Composite composite = composites.elementAt(i);
					allElements.addElement(composite);
				}
			}
	
			
		}
		// This runs for every composite type, so a type other than 0 or 1 still gets an empty,
		// laid-out content.
		objectsComposite.update();
		objectsComposite.layout(true);	
		objectsComposite.pack();	
		scrolled.setContent(objectsComposite);	
	}

	// Display in "scrolled" (scrolled.objectsComposite) all cross references for a welcome screen or another screen
	private void createCrossRefsScreen(Composite objectsComposite, ScrolledComposite scrolled, int selectionType)
	{
		// Operations of generic subtypes go into this table. Five subtypes (page, room view, web
		// link, camera and KNX) are kept in separate lists instead.
		Hashtable<String, Vector<IObject>>  controlFrameTable = new Hashtable<>();
		
		Vector<IObject> pageLinks = null;
		Vector<IObject> webLinks = null;
		// Each of these variables holds the last operation seen of its subtype. It is non-null
		// exactly when the matching list is, so the later tests on both agree.
		IOperation pageLinkOperation = null;
		IOperation webLinkOperation = null;
		Vector<IObject> roomViewLinks = null;
		IOperation roomViewLinkOperation = null;
		Vector<IObject> camLinks = null;
		IOperation camLinkOperation = null;
		Vector<IObject> knxAudios = null;
		IOperation knxAudioOperation = null;
		for(int i=0; i < controlFrames.size(); i++)
		{
			ProjectElement controlFrame = controlFrames.elementAt(i);
			IOperation projectObject = (IOperation)controlFrame.getProjectObject();
			
			String group = projectObject.getSubType();
			if(group.equals(OperationConstants.GROUP_PAGE))
			{
				// In this class the method is only called with selection type 3 or 4, so these
				// checks always hold here.
				if(selectionType == 3 || 
						selectionType == 4)
				{
					pageLinkOperation = projectObject;
					
					if(pageLinks == null)
						pageLinks = new Vector<>(1);
					pageLinks.addElement(pageLinkOperation);
				}
			}
			else
			if(group.equals(OperationConstants.GROUP_ROOM_VIEW))
			{
				if(selectionType == 3 || 
						selectionType == 4)
				{
					roomViewLinkOperation = projectObject;
					
					if(roomViewLinks == null)
						roomViewLinks = new Vector<>(1);
					roomViewLinks.addElement(roomViewLinkOperation);
				}
			}
			else
				if(group.equals(OperationConstants.GROUP_WEBLINK))
				{
					if(selectionType == 3 || 
							selectionType == 4)
					{
						webLinkOperation = projectObject;

						if(webLinks == null)
							webLinks = new Vector<>(1);
						webLinks.addElement(webLinkOperation);
					}
				}
				else
					if(group.equals("Camera"))
					{
						if(selectionType == 3 || 
								selectionType == 4)
						{
							camLinkOperation = projectObject;
	
							if(camLinks == null)
								camLinks = new Vector<>(1);
							camLinks.addElement(camLinkOperation);
						}
					}
					else
						if(group.equals(OperationConstants.GROUP_KNX) )
						{
							if(selectionType == 3 || 
									selectionType == 4)
							{
								knxAudioOperation = projectObject;

								if(knxAudios == null)
									knxAudios = new Vector<>(1);
								knxAudios.addElement(knxAudioOperation);
							}
						}
						else
						{
							// put in table for expand composite
							if( !(selectionType == 3 || 
										selectionType == 4) ||
								projectObject.getIppProperty("IPP.HideInLibrary")==null)
							{
								// With selection type 3 or 4, operations whose IPP.HideInLibrary
								// property is set are left out. Each remaining operation is added
								// once to its subtype group.
								Vector<IObject> vector = controlFrameTable.get(group);
								if(vector == null)
									vector = new Vector<>();
								if(vector.indexOf(projectObject) == -1)
									vector.addElement(projectObject);
								controlFrameTable.put(group, vector); 								
							}
						}
		}
		
		// Type 0 shows only the generic subtype table; plan screens get the not-available label
		// instead.
		if(type == 0)
		{
			// The cast relies on selection types 3 and 4 coming from an IScreen selection, which
			// is how CrossReferencesFormPage assigns them.
			IScreen selScreen = (IScreen) selObject;
			Object screenSubType = selScreen.getScreenSubType();
			if (screenSubType == CSType.PLAN || screenSubType == CSType.PLAN5)
			{
				// add not Available LABEL
				createNotAvailableLabel(objectsComposite);
			}
			else
			{
				// For room screens, the table is limited to groups that carry the room library
				// icon property (see createExpandComposite).
				boolean isRoomView = (screenSubType == CSType.ROOM || screenSubType == CSType.ROOM5);
				createExpandComposite(objectsComposite, controlFrameTable, isRoomView);
			}
		}
		else 
		if(type == 1)
		{
          	// Type 1 shows the five separate lists rather than the table; a selection that is not
          	// a screen adds nothing.
          	if(selObject instanceof IScreen)
			{
				IScreen selScreen = (IScreen) selObject;
				Object screenSubType = selScreen.getScreenSubType();
				if(screenSubType == CSType.PLAN || screenSubType == CSType.PLAN5)
                {
					// add not Available LABEL
					createNotAvailableLabel(objectsComposite);
				}
				else 
				if(screenSubType == CSType.ROOM || screenSubType == CSType.ROOM5)
				{
					// Room screens list only the KNX operations, passing true as the extra flag,
					// or show the not-available label when there are none.
					if(knxAudioOperation != null && knxAudios != null)
					{
						// add only KNX XREFS
						createScreenControlComposite(objectsComposite, knxAudios, OperationConstants.GROUP_KNX, true);
						// set separator
						createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
						
					}
					else // create "Not Available"
						createNotAvailableLabel(objectsComposite, false);
				}
				else
				{
					// create groups
					if(pageLinkOperation == null && pageLinks == null &&
							webLinkOperation == null && webLinks == null &&
							roomViewLinkOperation == null && roomViewLinks == null &&
							camLinks == null &&
							knxAudios == null)
						createNotAvailableLabel(objectsComposite, false);
					// Other screens show each non-empty list in a fixed order (page, room view,
					// web link, camera, KNX), each followed by a separator label.
					if(pageLinkOperation != null && pageLinks != null)
					{
						createScreenControlComposite(objectsComposite, pageLinks, OperationConstants.GROUP_PAGE);
						// set separator
						createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
					}
					
					if(roomViewLinkOperation != null && roomViewLinks != null)
					{
						createScreenControlComposite(objectsComposite, roomViewLinks, OperationConstants.GROUP_ROOM_VIEW);
						// set separator
						createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
					}
					
					if(webLinkOperation != null && webLinks != null)
					{
						createScreenControlComposite(objectsComposite, webLinks, OperationConstants.GROUP_WEBLINK);
						// set separator
						createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
					}

					if(camLinkOperation != null && camLinks != null)
					{
						createScreenControlComposite(objectsComposite, camLinks, "Camera");
						// set separator
						createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
					}
					if(knxAudioOperation != null && knxAudios != null)
					{
						createScreenControlComposite(objectsComposite, knxAudios, OperationConstants.GROUP_KNX);
						// set separator
						createFakeLabel(objectsComposite, 3, ColorHolder.expandItemTitleHeaderColor);
					}
				}
			}
		}
	
		objectsComposite.update();
		objectsComposite.layout(true);	
		objectsComposite.pack();
		scrolled.setContent(objectsComposite);	
		
		// Clearing removes only the table's mappings; the grouped vectors already handed to the
		// builders are not emptied.
		controlFrameTable.clear();
		controlFrameTable = null;
	}

	private void createExpandComposite(Composite parent, Hashtable<String, Vector<IObject>>  table, boolean isRoomView)
	{
		// Set once any group is shown, so the not-available label is added only when the table was
		// empty or every group was filtered out.
		boolean operationToDisplay = false;
		
		Enumeration<String> keys = table.keys();
		while(keys.hasMoreElements())
		{
			String key = keys.nextElement();
			Vector<IObject> vector = table.get(key);
			
			if(vector == null)
				continue;
			
			boolean visibleContainer = false;
			// Stops at the first operation with the room library icon property, since one is
			// enough to show the whole group. Example: in a room view, group A with one such
			// operation is shown in full and group B with none is skipped.
			for(IObject operation : vector)
			{
				if(operation.getIppProperty("com.zennotec.ipp.objects.operations.room.libicon") != null)
				{
					visibleContainer = true;
					break;
				}
			}
					
			// For room view operations - include only groups with an operation carrying the room library icon property
			if(visibleContainer || !isRoomView)
			{
				operationToDisplay = true;
				createScreenControlComposite(parent, vector, key, isRoomView);
			}
		}
		
		if(!operationToDisplay)
			// add "Not Available" to empty
			createNotAvailableLabel(parent, false);
	}
	
	/**
	 * Only the direct children are examined, and crossRefs must not be null. The application,
	 * control and function folders are searched recursively. Their element kinds are added
	 * without a duplicate check, and other kinds are ignored.
	 */
	private void fillAllCrossRefs(ProjectElement crossRefs) {
		
		Vector<ProjectElement> children = crossRefs.getChildren();
		for(int i=0; i < children.size(); i++) {
			ProjectElement pe = children.elementAt(i);
			int kind = pe.getProjectKind();
			// folder kinds are searched recursively for their element kinds
			if(kind == ProjectElement.APPLICATION_FOLDER) {
				fillProject(pe, ProjectElement.APPLICATION, appScreens);
			} else if(kind == ProjectElement.CONTROL_FOLDER) {
				fillProject(pe, ProjectElement.CONTROL, controlFrames);
			} else if(kind == ProjectElement.FUNCTION_FOLDER) {
				fillProject(pe, ProjectElement.FUNCTION, funcScreens);
			} else if(kind == ProjectElement.APPLICATION) {
				appScreens.addElement(pe);
			} else if(kind == ProjectElement.CONTROL) {
				controlFrames.addElement(pe);
			} else if(kind == ProjectElement.FUNCTION) {
				funcScreens.addElement(pe);
			}
		}
		
		// Called for its side effect: it sets the comparator field that sortVector reads directly.
		getComparator();
		// sortVector returns new vectors, so the fields are reassigned rather than sorted in
		// place.
		appScreens = sortVector(appScreens);
		controlFrames = sortVector(controlFrames);
		funcScreens = sortVector(funcScreens);
		
	}
	
	private void fillProject(ProjectElement item, int kind, Vector<ProjectElement> result) {
		
		// Recurses into every child, including ones that matched, so elements of the wanted kind
		// nested below another match are also found. indexOf uses equals, so an element reached
		// twice is kept once.
		Vector<ProjectElement> children = item.getChildren();
		for(int i=0; i < children.size(); i++) {
			ProjectElement pe = children.elementAt(i);
			int prjKind = pe.getProjectKind();
			if(prjKind == kind) {
				if(result.indexOf(pe) == -1)
					result.addElement(pe);
			}
			fillProject(pe, kind, result);
		}
	}
	
	private Vector<ProjectElement> sortVector(Vector<ProjectElement> vector) {
		
		// Insertion sort on lower-cased names: each element goes after every placed element that
		// does not compare greater, so equal names keep their input order. Example: the names b,
		// A, a give [b], then [A, b], then a lands after A, yielding A, a, b.
		Vector<ProjectElement> tmpEls = new Vector<>();
		
		//for every element in input find the position where to place it
		for (ProjectElement el : vector) {
			String name = el.getName().toLowerCase();
			int compare = 0;
			int index = 0;
			for (ProjectElement tmpEl : tmpEls) {
				String tmpName = tmpEl.getName().toLowerCase();
				
				// An insertion may compare against every element already placed, so sorting n
				// names can take up to n(n-1)/2 comparisons.
				compare = comparator.compare(name, tmpName);
				
				if (compare < 0) {
					break;
				}
				index++;
			}
			
			tmpEls.insertElementAt(el, index);
			
		}
		return tmpEls;
	}
	
	private Comparator<String> getComparator() {
		if (this.comparator == null) {
			// Fetched once from JFace's Policy and reused for every later sort; the raw cast
			// adapts it to Comparator<String> without a check.
			this.comparator = (Comparator) Policy.getComparator();
		}
		return comparator;
	}
}
