/*
 * Wraps one concrete screen object (a StandardControlScreen, SwapScreen, RoomView or FloorPlan)
 * behind a stable IScreen. Nearly every call is forwarded to that object. When a screen changes
 * kind, only the object inside is replaced, so parents, wrappers and listeners keep pointing at
 * the same proxy. Each kind change runs as an undoable DoManager operation. It builds the new
 * screen, moves or drops children, releases or reassigns group addresses and clears or restores
 * the CPResourceManager used resources. It ends in convertToNewscreenAndFireEvent, which copies
 * listeners and selected ipp properties, swaps realObject and subType, and fires a change event.
 * Loading from a project zip, the clipboard or a template picks the concrete class from the saved
 * subtype name and the panel type, resolves cross references through the active Project's map, and
 * wraps the result through the abstract createNewProxy. The proxy's own ippInstanceId is written
 * as IPP_UID on save and fed back as the uid on load.
 */
package com.zennotec.ipp.objects.screens;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.ConfigNodeListener;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IGridElement;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectEventDispatcher;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.NotSupportedFeatureException;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.properties.ResourceEntry;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.BoardUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.gui.print.PrintTableData;
import com.zennotec.ipp.impl.core.dialogs.IppPrintDetailsDialog;
import com.zennotec.ipp.impl.objects.IObjectManager;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.operations.BasicOperation;
import com.zennotec.ipp.objects.operations.OperationWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.graphics.Point;

/**
 * Implements MetaDataListener only for iObjectStateChanged; the constructor registers each
 * instance as a weak metadata listener.
 */
public abstract class ScreenProxy implements IScreen, MetaDataListener {
	
	/**
	 * Log messages for load failures: the first when the real screen cannot be built, the second
	 * when the proxy around it cannot be created.
	 */
	static final String FAILED_INST_MESSAGE = "Failed to instantiate new CS, should not happen";
	static final String FAILED_INST_SC_MESSAGE = "Failed to instantiate new ScreenProxy, should not happen";
	static final String CONVERT_OP_KEY = "ScreenProxy.convert.operation";
	
	IScreen.Types type; // The control screen type (e.g. CONTROL_SCREEN or FLOOR_PLAN_SCREEN)
	CSType subType; // The subtype of the control screen (e.g. STANDARD, STANDARD5, etc)
	/**
	 * The screen every delegating method forwards to; convertToNewscreenAndFireEvent replaces it
	 * on a kind change, and it stays null if the constructor gets no object and a type other than
	 * CONTROL_SCREEN.
	 */
	IScreen realObject;
	/**
	 * The proxy's own parent, returned by getParent only when the real object reports none;
	 * setParent keeps it in step with the real object's parent.
	 */
	IGenericContainer parent;
	ControlScreenWrapper wrapper;
	
	// Don't load cross reference children in recursive canResize calls
	private static boolean inCanResizeCrossReference;

	// The id of this screen that is unique per project instance run
    protected int ippInstanceId;

	/**
	 * 
	 * @param type the control screen sub type
	 * @param parent the parent container
	 */
	public ScreenProxy(CSType type, IObject parent) throws IPPObjectOperationException {
		// Always builds a new CONTROL_SCREEN with no existing object and no copy flag; the uid -1
		// is passed on unchanged to AbstractObject.getNextIppInstanceId, and parent must be an
		// IGenericContainer or the cast fails.
		this((IGenericContainer) parent, IScreen.Types.CONTROL_SCREEN, type, null, false, -1);
	}
	
	/**
	 * With obj null a new real object is created from subType and the proxy adds itself to parent;
	 * with obj given, that object is adopted, pointed back at this proxy and renamed to its own
	 * name, and it is added to parent only for a copy not already there.
	 */
	protected ScreenProxy(IGenericContainer parent, IScreen.Types type, CSType subType, IScreen obj, boolean copy, int uid) throws IPPObjectOperationException {
		this.type = type;
		this.subType = subType; 
		this.parent = parent;
		// The id is taken first so that every later registration of this proxy, including resource
		// entries keyed by getIppInstanceId, sees its final value.
		ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
		// A weak registration, so the metadata manager's list does not by itself keep this proxy
		// reachable.
		MetaDataManager.addWeakMetaDataListener(this);
		
		// don't add link type for welcome screen - its not a link screen
		if ( ! (this.getClass().getName().contains("WelcomeScreen")) ) { 
			this.addLinkType();
		}
		
		if (obj == null) {
			// Only CONTROL_SCREEN builds a real object here; any other type leaves realObject
			// null.
			switch(type){
				case CONTROL_SCREEN:
					createControlScreen();
					break;
				default:
			}
			// The proxy is added to its parent only after its real object exists, since add and
			// most other calls are forwarded to it.
			if (parent != null) {
				parent.add(this);
			}
		} else {

			realObject = obj;
			// The name is read before setProxy so that the same value can be applied again once
			// the object points at this proxy.
			String name = obj.getName();

			// Any object that is neither a StandardControlScreen nor a RoomView is cast to
			// FloorPlan here.
			if(realObject instanceof StandardControlScreen)
				((StandardControlScreen)realObject).setProxy(this);
			else if(realObject instanceof RoomView)
				((RoomView)realObject).setProxy(this);
			else//(FLOOR_PLAN_SCREEN
				((FloorPlan)realObject).setProxy(this);
			
			// The name is applied again with history recording stopped, so this rename adds no
			// undo entry; recording is started again right after.
			DoManager.getInstance().stopAddToHistoryState();
			realObject.setName(name);
			DoManager.getInstance().startAddToHistoryState();
			
			// The contains check keeps a copy from being added to the same parent twice.
			if (copy && parent != null && !parent.getChildren().contains(this)){
				parent.add(this);
			}
		}
	}

    /**
     * Registers this screen under the "CP-CS" link type in the {@link IObjectManager}.
     */
    protected void addLinkType() {
        IObjectManager.getInstance().addLinkType("CP-CS", this, false);
	}

	/**
	 * Maps subType to a fresh real object with no parent and points it back at this proxy; a
	 * subtype without a case leaves realObject as it was.
	 */
	protected void createControlScreen() throws IPPObjectOperationException{
		
		switch (subType) {
			case STANDARD:
				realObject = new StandardControlScreen(CSType.STANDARD, null);
				break;
			case STANDARD5:
				realObject = new StandardControlScreen(CSType.STANDARD5, null);
				break;
			case ROOM:
				realObject = new RoomView(null);
				break;
			case SWAP:
				realObject = new SwapScreen(CSType.SWAP, null);
				break;
			case SWAP5:
				realObject = new SwapScreen(CSType.SWAP5, null);
				break;
			case PLAN:
				// Only the PLAN case deletes this proxy's CPResourceManager entries before the new
				// floor plan is built; PLAN5 does not.
				CPResourceManager.delete(this);
				realObject = new FloorPlan(CSType.PLAN, null, false);
				break;
			case PLAN5:
				realObject = new FloorPlan(CSType.PLAN5, null, false);
				break;
			default:
		}
		
		// The same three-way setProxy dispatch as in the constructor, where anything not standard
		// or room is treated as a FloorPlan.
		if(realObject instanceof StandardControlScreen)
			((StandardControlScreen)realObject).setProxy(this);
		else if(realObject instanceof RoomView)
			((RoomView)realObject).setProxy(this);
		else//(FLOOR_PLAN_SCREEN
			((FloorPlan)realObject).setProxy(this);
		
	}	
	
	/**
	 * Stores the wrapper for callers of getWrapper; nothing else in this class reads it.
	 */
	public void setWrapper(ControlScreenWrapper wrapper) {
		this.wrapper = wrapper;
	}

	public ControlScreenWrapper getWrapper() {
		return wrapper;
	}

	public void add(IObject element) throws IPPObjectOperationException {
		realObject.add(element);
	}
	
	/**
	 * Forwards to the single-argument add of the real object, so index does not reach it.
	 */
	public void add(IObject element, int index) throws IPPObjectOperationException {
		realObject.add(element);
	}
	
	/**
	 * Inserts relative to point with the given offset, as the real object defines it.
	 */
	public void add(IObject element, IObject point, int offset) throws IPPObjectOperationException {
		realObject.add(element, point, offset);
	}

	/**
	 * 
	 * @param name - Name for new page
	 * @param id - id of the new page
	 * @return the {@link Status} of the requested operation
	 */
	public Status addSubPage(String name, int id) {
		
		// Special hack to change a STANDARD(5) control screen to a SWAP(5) when addSubPage is called on it
		
		if (this.type == IScreen.Types.CONTROL_SCREEN && this.subType == CSType.STANDARD) {
			
			Status res = null;
			List<IObject> removed = null;

			// The OK status carries the list from convertStandardToSwap, which holds the standard
			// screen's children. If the operation itself fails it logs, returns CANCEL_STATUS and
			// leaves that list null, so null is what the status carries. The ERROR status is built
			// only when DoManager throws IPPObjectOperationException.
			try {
				removed = convertStandardToSwap(CSType.SWAP);
				res = Util.makeStatus(Status.OK, null, removed);
			}
			catch (IPPObjectOperationException e) {
				res = Util.makeStatus(Status.ERROR, -1, "Failed to convert object", removed, e);
			}

 
			return res;

		}	else if (this.type == IScreen.Types.CONTROL_SCREEN && this.subType == CSType.STANDARD5) {
			
			Status res = null;
			List<IObject> removed = null;

			// Same conversion as above for the five-column variant, ending in SWAP5.
			try {
				removed = convertStandardToSwap(CSType.SWAP5);
				res = Util.makeStatus(Status.OK, null, removed);
			}
			catch (IPPObjectOperationException e) {
				res = Util.makeStatus(Status.ERROR, -1, "Failed to convert object", removed, e);
			}
 
			return res;

		} else {
			// Any other screen, including one that is already a swap screen, adds the page itself.
			return realObject.addSubPage(name, id);
		}
	}

	public IStatus canAdd(IObject element, IObject source, IGenericContainer.OperationType op) {
		return realObject.canAdd(element, source, op);
	}

	/**
	 * For a cross-reference element, one size change must fit everywhere the shared object
	 * appears. The project's cross-reference list whose first entry is the same underlying object
	 * is found, and the parent of each listed copy is asked. Other elements, and any call made
	 * while the static flag is set, go straight to the real object.
	 */
	public boolean canResize(IObject element, PropertyDescriptor.SizeMutator mutator, int newSize) {
		/*
		 * Check if we have cross reference child that has already been loaded.
		 */
		if (element.isCrossReference() && !inCanResizeCrossReference) {
			inCanResizeCrossReference = true;
			try {
				// OperationWrapper instances are unwrapped on both sides so the comparison is
				// between the underlying objects.
				IObject realObjectEl = element instanceof OperationWrapper ? 
						((OperationWrapper)element).getRealObject() : element;
				Map<Integer, List<IObject>> crossReferences = Project.getActiveProject().getCrossReferences();
				// Each map value lists every instance of one cross reference; only its first entry
				// is compared with the element.
				for (List<IObject> crossRefTypes : crossReferences.values()) {
					IObject firstEl = crossRefTypes.get(0) instanceof OperationWrapper ? 
							((OperationWrapper)crossRefTypes.get(0)).getRealObject() : crossRefTypes.get(0);
					if (realObjectEl.equals(firstEl)) {
						for (IObject crossRef : crossRefTypes) {
							// Copies that have no parent, or whose parent no longer lists them,
							// are skipped; a parent that is not an IScreen makes the cast fail.
							if (crossRef.getParent() != null && ((IScreen)crossRef.getParent()).getChildren().contains(crossRef) 
									&& !((IScreen)crossRef.getParent()).canResize(crossRef, mutator, newSize)) {
								// A single refusal from any copy's screen refuses the resize for
								// all.
								return false;
							}
						}
						// When every copy fits, true is returned without asking this proxy's own
						// real object; if no list matches, the code falls through to it.
						return true;
					}
				}
			} finally {
				// Cleared in finally so that an early return or an exception does not leave every
				// later canResize skipping the cross-reference walk.
				inCanResizeCrossReference = false;
			}
		}
		return realObject.canResize(element, mutator, newSize);
	}

	public boolean canSet(IObject element, int x, int y) {
		return realObject.canSet(element, x, y);
	}

	public Point getCoordinates(IObject element) {
		return realObject.getCoordinates(element);
	}
	
	public IObject getElement(Point p) {
		return realObject.getElement(p);
	}

	public String getImagePath() {
		
		return realObject.getImagePath();
	}

	
	public String[] getSubPageNames() {
		return realObject.getSubPageNames();
	}
	
	public String getTitle() {
		
		return realObject.getTitle();
	}

	public boolean remove(IObject child, boolean resetConfig) {
		return realObject.remove(child, resetConfig);
	}

	public IObject remove(int index, boolean resetConfig) {
		return realObject.remove(index, resetConfig);
	}

	public IObject remove(int x, int y) {
		return realObject.remove(x, y);
	}
	
	/**
	 * A SWAP or SWAP5 screen that has exactly its minimum page count is converted to STANDARD or
	 * STANDARD5 instead of losing a page. The elements of the dropped page are moved onto the new
	 * grid where space allows, and those left over are returned. Any other screen removes the page
	 * itself.
	 */
	public List<IObject> removeSubPage(int index) throws IPPObjectOperationException {
		
		// Special hack to change a SWAP control screen that only has the required
		// number of pages to a STANDARD(5) screen when removeSubPage is called on it
		if (this.type == IScreen.Types.CONTROL_SCREEN && (this.subType == CSType.SWAP || this.subType == CSType.SWAP5) 
				&& this.realObject.getSubPageNames().length == this.subType.getMinSubPageCount()) {
			
			// The bounds check guards only the conversion path; on the other path the index is
			// left to the real object.
			if (index >= 0 && index < this.realObject.getSubPageNames().length) {
				List<IObject> res = null;
				res = convertSwapToStandard(index);
				return res;
			} else {
				throw new IndexOutOfBoundsException("Index outside page count: " + index); //$NON-NLS-1$
			}
			
		} else { // any other case
			return realObject.removeSubPage(index);
		}
	
		
	}
	
	/**
	 * Resolves the first page whose name equals name exactly and delegates to the index version,
	 * so the swap-to-standard conversion applies here too. It returns null when the screen reports
	 * no page names and throws when no page matches.
	 */
	public List<IObject> removeSubPage(String name) throws IPPObjectOperationException {

		String[] names = realObject.getSubPageNames();
		if(names == null){
			return null;
		}

		int index = -1;
		// Test if the provided page name is correct
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)){
				index = i;
				break;
			}
		}

		if (index == -1) {
			throw new IPPObjectOperationException("This screen does not have a sub page named: " + name, null);
		}

		return removeSubPage(index);
	}

	public void resize(IObject element, PropertyDescriptor.SizeMutator mutator, int newSize) {
		realObject.resize(element, mutator, newSize);
	}

	public boolean selectSubPage(String name, int index) {
		return realObject.selectSubPage(name, index);
	}

	public List<IObject> set(IObject element, int x, int y, boolean allowOverwrite) throws IPPObjectOperationException {
		return realObject.set(element, x, y, allowOverwrite);
	}

	public Status setImagePath(String path) {
		return realObject.setImagePath(path);
	}
	
	/**
	 * If no panel is given and this is not a template, the root panel (or, for a
	 * cross reference, the using panel) is looked up.
	 */
	Status setImagePath(String path, IPanel panel) {
		if (panel == null && !isTemplate()) {
			panel = Util.getRoot(this);
			if (panel == null && isCrossReference()) {
				panel = Util.findUsingPanel(this);
			}
		}
		// Only a SwapScreen receives the panel; every other screen takes the one-argument path and
		// the panel is not used.
		return (realObject instanceof SwapScreen) ? ((SwapScreen)realObject).setImagePath(path, panel) : setImagePath(path);
	}

	public Status setSubPage(String name, int id, int index) {
		return realObject.setSubPage(name, id, index);
	}

	public void addIObjectChangeListener(IObjectListener l) {
		realObject.addIObjectChangeListener(l);		
	}

	/**
	 * Always returns null; proxies are built by the constructors or by a subclass's
	 * createNewProxy.
	 */
	public IObject create(IGenericContainer parent) throws IPPObjectOperationException {
		return null;
	}

	public IObject createTemplate() {
		return realObject.createTemplate();
	}

	public Vector<IObject> getChildren() {
		return realObject.getChildren();
	}
	
	public Object getScreenSubType() {
		return realObject.getScreenSubType();
	}

	public String getID() {
		return realObject.getID();
	}

	public int getLastCopyID() {
		return realObject.getLastCopyID();
	}

	public int getInstanceID(IPanel panel) {
		return realObject.getInstanceID(panel);
	}
	
	/**
	 * Get the IPP instance ID of this object, assigned at creation time.
	 * 
	 * @return the IPP instance id
	 */
	public int getIppInstanceId() {
	    return this.ippInstanceId;
	}
	
	/**
	 * Change the IPP instance ID of this object.
	 * 
	 * @param newId the requested id
	 */
	public void setIppInstanceId(int newId) {
		/*
		 * This will make sure the id counter will not regenerate an id that is smaller than the
		 * new uid that was set
		 */
		int ippInstanceId = AbstractObject.getNextIppInstanceId(newId);
		// The resource manager is given both the old and the new id, so this call has to come
		// before the field is overwritten.
		CPResourceManager.ippIdChanged(this, this.ippInstanceId, ippInstanceId);
	    this.ippInstanceId = ippInstanceId;
	}

    public Properties getIppProperties() {
        return realObject.getIppProperties();
    }

    public Object getIppProperty(String key) {
        return realObject.getIppProperty(key);
    }
	
	public String getName() {
		return realObject.getName();
	}
	
	public List<String> getAdditionalConfigurations() {
		
		return realObject.getAdditionalConfigurations();
	}

	public ConfigNode getNode() {
		return realObject.getNode();
	}

	public IGenericContainer getParent() {
		// The real object's parent wins; the proxy's own field is the fallback when the real
		// object has none.
		return realObject.getParent() != null ? realObject.getParent() : parent;
	}

	public Object getProperty(String key) {
		return realObject.getProperty (key);
	}

	public IScreen.Types getScreenType() {
		return realObject.getScreenType();
	}
	
	public String getSubType() {
		return realObject.getSubType();
	}

	public String getLocalizedSubType() {
		return realObject.getLocalizedSubType();
	}

	public IObject.Type getType() {
		return realObject.getType();
	}

	public boolean isCrossReference() {
		return realObject.isCrossReference();
	}

	public boolean isTemplate() {
		return realObject.isTemplate();
	}

	public Status isValid() {
		return realObject.isValid();
	}
	
	public Status isValid(IPanel panel) {
		return realObject.isValid(panel);
	}

	/**
	 * Wrap a new ScreenProxy around the returned IScreen instance
	 */
	public IObject load(IPanel panel, ZipFile file, int id, Properties ippProps) throws IOException, NotSupportedFeatureException {
		// The entry path is built from id; for id 7 it is "configuration/multiples/CP-CS/7.xml".
		ZipEntry tre = file.getEntry("configuration/multiples/CP-CS/" + id + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
		ConfigNode node = ConfigNode.fromXML( file.getInputStream(tre));

		ConfigNode child;
		IScreen newObject;
		IObject res;
		
		// The uid saved by save is handed to createNewProxy, so the rebuilt proxy's instance id is
		// derived from it.
		Integer uid = (Integer) node.getProperty("IPP_UID");
		
		/* 
		 * Increment the already saved crossreference number by the number of cross references found
		 * so the new created crossreference wont clash
		 */
		if (CPResourceManager.getSaveContext() == CPResourceManager.SaveContext.PANEL_DOWNLOAD && node.getProperty("CROSS_REFERENCE") != null) {
			// Example: a saved index of 3 with BoardUtil.crossReferenceCount 5 becomes 8 before
			// any lookup in the project's cross-reference map.
			node.setProperty("CROSS_REFERENCE", ((Integer) node.getProperty("CROSS_REFERENCE")).intValue() + BoardUtil.crossReferenceCount);
		}

		// Check if this object has to be a CR
		res = getSavedCrossReference(panel, file, node.getName(), id, ippProps, node);
		IPanel.Types panelType = panel.getPanelType();
		if (res == null) {
			// No, load it normally
			child = node.getChildAt(0);

			// The subtype comes from the first child's element name; a name with no matching
			// CSType makes valueOf throw IllegalArgumentException.
			CSType csType = CSType.valueOf(child.getName());
			newObject = null;
			
			try {
				
				switch (csType) {
				case STANDARD:
					// A P12 panel turns STANDARD into STANDARD5; a saved STANDARD5 is kept on any
					// panel, because this method has no downgrade case.
					if (panelType == IPanel.Types.P12) {
						csType = CSType.STANDARD5;
					}
					newObject = (IScreen) new StandardControlScreen(csType).load(panel, file, id, ippProps);
					break;
				case STANDARD5:
					newObject = (IScreen) new StandardControlScreen(csType).load(panel, file, id, ippProps);
					break;
				case ROOM:
					if (panelType == IPanel.Types.P12) {
						csType = CSType.ROOM5;
					}
					newObject = (IScreen) new RoomView(csType,  null, -1, false).load(panel, file, id, ippProps);
					break;
				case SWAP:
					if (panelType == IPanel.Types.P12) {
						csType = CSType.SWAP5;
					}
					newObject = (IScreen) new SwapScreen(csType,  null, -1, true, false).load(panel, file, id, ippProps);
					// After a swap screen loads, csType is read back from it so the proxy is
					// created with the subtype the loaded screen reports.
					csType = (CSType) newObject.getScreenSubType();
					break;
				case SWAP5:
					newObject = (IScreen) new SwapScreen(csType,  null, -1, true, false).load(panel, file, id, ippProps);
					csType = (CSType) newObject.getScreenSubType();
					break;
				case PLAN:
					// PLAN falls through into the PLAN5 case after the possible upgrade; both
					// delete this proxy's resource entries and load through loadFromProxy.
					if (panelType == IPanel.Types.P12) {
						csType = CSType.PLAN5;
					}
				case PLAN5:
					CPResourceManager.delete(this);
					FloorPlan plan = new FloorPlan(csType, null, false);
					plan.loadFromProxy(panel, file, id, ippProps);
					newObject = plan;
					break;
				case ROOM5:
					newObject = (IScreen) new RoomView(csType,  null, -1, false).load(panel, file, id, ippProps);
					break;
				default:
					break;
				}

			} catch (IPPObjectOperationException e) {
				// The failure is only logged; newObject can then be null and is still passed to
				// createNewProxy.
				Util.log(Status.ERROR,FAILED_INST_MESSAGE,e);
			}

			try{
				// The proxy is created with the panel as parent; the image resources of the loaded
				// screen are then registered under the new proxy's id.
				res = createNewProxy(panel, csType, newObject, uid);
				((ScreenProxy)res).updateCpResMan(newObject, true, panel);
				// Reparent the pageless screen children - i.e. the swap screen
				for (IObject child2 : res.getChildren()) {
					child2.setParent((IGenericContainer) res);
				}
			}
			catch (IPPObjectOperationException ie) {
				Util.log(Status.ERROR, FAILED_INST_SC_MESSAGE,ie);
			}
		}
		
		
		// Make sure IS_ROOT is set when the project is reloaded
		Object isRootProperty = (res.getProperty("IS_ROOT"));		
		// IS_ROOT is set to true only when absent, so a saved false stays false.
		if (isRootProperty == null) {
			res.setProperty("IS_ROOT", true);
		}
		
		return res;
	}
	
	/**
	 * Check if this object should be a CR
	 * 
	 * @return the cross reference object, or null if this object is not a CR
	 * @throws IOException
	 * @throws NotSupportedFeatureException
	 */
    private IObject getSavedCrossReference(IPanel root, ZipFile file, String type, int id, Properties ippProps, ConfigNode node)
	        throws IOException, NotSupportedFeatureException {
        int crossRefIndex = -1;
        IObject res = null;
        if (node.getProperty("CROSS_REFERENCE") != null) {
            crossRefIndex = (Integer) node.getProperty("CROSS_REFERENCE");
        }
        else if (ippProps == null) {
            // Neither source is available, so the screen is not a cross reference.
            return null;
        }
        else {
            // Get cross reference properties
            String crossReferences = ippProps.getProperty("cross.references");
            String searchPattern = null;
            if (crossReferences != null) {
                searchPattern = type + "=";
                // The contains test is a quick precheck; tokens are then compared one by one
                // because several types can share the property.
                if (crossReferences.contains(searchPattern)) {
                    StringTokenizer tokenizer = new StringTokenizer(crossReferences, ",");
                    while (tokenizer.hasMoreTokens()) {
                        String crossReference = tokenizer.nextToken();
                        if (crossReference.startsWith(searchPattern)) {
                            // Tokens have the form type=id;index. With type "T", the value
                            // "T=4;2,T=9;3" and id 9, the second token's id part parses to 9 and
                            // crossRefIndex becomes 3. There is no break, so a later matching
                            // token would overwrite it.
                            if (id == Integer.valueOf(crossReference.substring(crossReference.indexOf(type) + type.length()
                                    + 1, crossReference.indexOf(";")))) {
                                crossRefIndex = Integer.valueOf(crossReference.substring(crossReference.indexOf(";") + 1,
                                        crossReference.length()));
                            }
                        }
                    }
                }
            }
        }

        // Check if this object should be Cross Reference
        if (crossRefIndex != -1) {
            // Yes, this is CR Get the object from the Project, or create a new one and load it
            Project active = Project.getActiveProject();

            // The map is keyed by cross-reference index; each list holds every instance, and its
            // first entry carries the shared screen.
            Map<Integer, List<IObject>> map = active.getCrossReferences();
            if (map.get(crossRefIndex) != null && !map.get(crossRefIndex).isEmpty()) {
                // It was there, wrap it
                IObject temp = map.get(crossRefIndex).get(0);
                // The first instance is unwrapped if it is an IWrapper and must be a ScreenProxy;
                // the new wrapper is parented to the root panel and registered with the project.
                res = new ControlScreenWrapper((ScreenProxy) (temp instanceof IWrapper ? ((IWrapper)temp).getRealObject() : temp));
                res.setParent(root);
                active.addCrossReference(res);
                return res;
            }
            // It was not there, create a new one; load it
            ConfigNode child = node.getChildAt(0);

            // No instance exists yet, so the shared screen is built here from the saved subtype.
            CSType csType = CSType.valueOf(child.getName());
            // The panel size comes from this proxy's own P_TYPE property, not from the node being
            // loaded.
            int psize = ((Integer) getProperty(IScreen.Keys.P_TYPE.toString())).intValue();
            IPanel.Types pType = IPanel.Types.getPanelType(psize);
            IScreen newObject = null;
            Integer uid = (Integer) node.getProperty("IPP_UID");

            try {
                // A P9 panel gets the non-5 variant of each kind and every other panel gets the 5
                // variant; for example a saved SWAP5 on a P9 panel loads as a SwapScreen of type
                // SWAP. PLAN and PLAN5 have no case and leave newObject null.
                switch (csType) {
                case STANDARD:
                    if (pType == IPanel.Types.P9) {
                        newObject = (IScreen) new StandardControlScreen(csType).load(root, file, id, ippProps);
                    }
                    else {
                        newObject = (IScreen) new StandardControlScreen(CSType.STANDARD5).load(root, file, id, ippProps);
                    }
                    break;
                case STANDARD5:
                    if (pType == IPanel.Types.P9) {
                        newObject = (IScreen) new StandardControlScreen(CSType.STANDARD).load(root, file, id, ippProps);
                    }
                    else {
                        newObject = (IScreen) new StandardControlScreen(csType).load(root, file, id, ippProps);
                    }
                    break;
                case ROOM:
                    if (pType == IPanel.Types.P9) {
                        newObject = (IScreen) new RoomView(csType, null, -1, false).load(root, file, id, ippProps);
                    }
                    else {
                        newObject = (IScreen) new RoomView(CSType.ROOM5, null, -1, false).load(root, file, id, ippProps);
                    }
                    break;
                case SWAP:
                    if (pType == IPanel.Types.P9) {
                        newObject = (IScreen) new SwapScreen(csType, null, -1, true, false).load(root, file, id, ippProps);
                    }
                    else {
                        newObject = (IScreen) new SwapScreen(CSType.SWAP5, null, -1, true, false).load(root, file, id, ippProps);
                    }
                    break;
                case SWAP5:
                    if (pType == IPanel.Types.P9) {
                        newObject = (IScreen) new SwapScreen(CSType.SWAP, null, -1, true, false).load(root, file, id, ippProps);
                    }
                    else {
                        newObject = (IScreen) new SwapScreen(csType, null, -1, true, false).load(root, file, id, ippProps);
                    }
                    break;
                case ROOM5:
                    if (pType == IPanel.Types.P9) {
                        newObject = (IScreen) new RoomView(CSType.ROOM, null, -1, false).load(root, file, id, ippProps);
                    }
                    else {
                        newObject = (IScreen) new RoomView(csType, null, -1, false).load(root, file, id, ippProps);
                    }
                    break;
                default:
                    break;
                }
                // Copy the cross reference property if exists
                if (node.getProperty("CROSS_REFERENCE") != null) {
                    // The possibly offset CROSS_REFERENCE value is copied onto the new node so it
                    // is saved again.
                    newObject.getNode().setProperty("CROSS_REFERENCE", node.getProperty("CROSS_REFERENCE"));
                }
            }
            catch (IPPObjectOperationException e) {
                Util.log(Status.ERROR, FAILED_INST_MESSAGE, e);
            }

            try {
                // The shared proxy gets no parent panel of its own; its image resources are
                // registered against the root panel.
                res = createNewProxy(null, csType, newObject, uid);
                ((ScreenProxy)res).updateCpResMan(newObject, true, root);
                for (IObject child2 : res.getChildren()) {
                    child2.setParent((IGenericContainer) res);
                }
            }
            catch (IPPObjectOperationException ie) {
                Util.log(Status.ERROR, FAILED_INST_SC_MESSAGE, ie);
            }
            
            // The crossReference field is set directly on standard and room screens.
            if (newObject instanceof StandardControlScreen) {
                ((StandardControlScreen)newObject).crossReference = true;
            }
            else if (newObject instanceof RoomView) {
                ((RoomView)newObject).crossReference = true;
            }
            // The new proxy becomes the first entry of a fresh list, so later loads with the same
            // index wrap it instead of loading again; any empty list already stored under that key
            // is replaced.
            List<IObject> newCrossRefList = new ArrayList<IObject>();
            newCrossRefList.add(res);
            map.put(crossRefIndex, newCrossRefList);
            return res;
        }
        return null;
    }
	
	/**
	 * Reads a screen copied to the clipboard: the file holds XML that is parsed directly. A cross
	 * reference is resolved first; otherwise the subtype is fitted to the saved panel type in both
	 * directions (P12 to the 5 variants, P9 to the plain ones) and wrapped through createNewProxy.
	 * Null is returned when reading or building fails.
	 */
	public IObject loadFromClipboard(File file) throws NotSupportedFeatureException {
		// The stream to read from the zip file
		FileInputStream in = null;
		ScreenProxy proxy = null;
		IObject result = null;
		try {
			in = new FileInputStream(file);
			// Read the configuration data from xml
			ConfigNode node = ConfigNode.fromXML(in);
			// An early return from inside the try still runs the finally block, so the stream is
			// closed on this path too.
			result = getSavedClipboardCrossReference(file, node);
			if (result != null) {
				return result;
			}
			Integer uid = (Integer) node.getProperty("IPP_UID");
			// The panel type is read from the clipboard node itself, unlike the cross-reference
			// load from a project, which reads this proxy's property.
			int psize = (Integer) node.getProperty(IScreen.Keys.P_TYPE.toString());
			IPanel.Types ptype = IPanel.Types.getPanelType(psize);
			ConfigNode child = node.getChildAt(0);
			IScreen newObject;	
			CSType csType = CSType.valueOf(child.getName());
			
			try {
				switch (csType) {
				case STANDARD:
					if (ptype == IPanel.Types.P12) {
						csType = CSType.STANDARD5;
					}
					
					newObject = (IScreen) new StandardControlScreen(csType).loadFromClipboard(file);
					break;
				case STANDARD5:
					if (ptype == IPanel.Types.P9) {
						csType = CSType.STANDARD;
					}
					newObject = (IScreen) new StandardControlScreen(csType).loadFromClipboard(file);
					break;
				case ROOM:
					if (ptype == IPanel.Types.P12) {
						csType = CSType.ROOM5;
					}
					RoomView room = new RoomView(csType, null,-1, false);
					newObject = (IScreen) room.loadFromClipboard(file); 
					break;
				case SWAP:
					if (ptype == IPanel.Types.P12) {
						csType = CSType.SWAP5;
					}
					newObject = (IScreen) new SwapScreen(csType,  null, -1, true, false).loadFromClipboard(file);
					break;
				case SWAP5:
					if (ptype == IPanel.Types.P9) {
						csType = CSType.SWAP;
					}
					newObject = (IScreen) new SwapScreen(csType,  null, -1, true, false).loadFromClipboard(file);
					break;
				case ROOM5:
					if (ptype == IPanel.Types.P9) {
						csType = CSType.ROOM;
					}
					RoomView room5 = new RoomView(csType, null, -1, false);
					newObject = (IScreen) room5.loadFromClipboard(file); 
					break;
				default:
					newObject = null;
					break;
				}
	
				// Unlike load, this path registers no image resources and does not reparent the
				// children.
				proxy = createNewProxy(null, csType, newObject, uid);
			}
			catch (IPPObjectOperationException e) {
				Util.log(Status.ERROR,FAILED_INST_MESSAGE, e);
			}
		}
		catch (IOException ioe) {
			Util.log(Status.ERROR,"Failed to load from clipboard", ioe);
		}
		finally {
			// Runs on every exit path, including the early cross-reference return and an
			// IOException.
			MetaDataManager.tryClosing(in);
		}

		return proxy;
	}
	
	/**
	 * Only the node's CROSS_REFERENCE property is consulted here; a missing value or -1 means the
	 * screen is not a cross reference. A known index is wrapped around the shared screen without
	 * setting a parent. An unknown one is loaded, marked as a cross reference and stored as a new
	 * list.
	 */
	private IObject getSavedClipboardCrossReference(File file, ConfigNode node) {
		int crossRefIndex = -1;
		IObject res = null;
		if(node.getProperty("CROSS_REFERENCE") != null){
			crossRefIndex = ((Integer) node.getProperty("CROSS_REFERENCE")).intValue();
			if ( crossRefIndex == -1){
				return null;
			}
			else {
				Project active = Project.getActiveProject();
				Map<Integer, List<IObject>> map = active.getCrossReferences();
				if(map.get(crossRefIndex)!= null && !map.get(crossRefIndex).isEmpty()){
					IObject temp = map.get(crossRefIndex).get(0);
					res = new ControlScreenWrapper((ScreenProxy) (temp instanceof IWrapper? ((IWrapper)temp).getRealObject():temp));
					active.addCrossReference(res);
					return res;
				}
				else {
					ConfigNode child = node.getChildAt(0);

					CSType csType = CSType.valueOf(child.getName());
					Integer uid = (Integer) node.getProperty("IPP_UID");
					
					int psize = ((Integer) node.getProperty(IScreen.Keys.P_TYPE.toString())).intValue();
					IPanel.Types ptype = IPanel.Types.getPanelType(psize);
					IScreen newObject = null;
					try {
						switch (csType) {
							// The standard variants follow this proxy's current subType field
							// rather than the saved panel type; ROOM and SWAP move to their 5
							// variants on P12, while SWAP5 and ROOM5 move to the plain ones on P9.
							case STANDARD:
								if(subType == CSType.STANDARD5)
									newObject = (IScreen) new StandardControlScreen(CSType.STANDARD5).loadFromClipboard(file);
								else
									newObject = (IScreen) new StandardControlScreen(csType).loadFromClipboard(file);
							break;
							case STANDARD5:
								if(subType == CSType.STANDARD)
									newObject = (IScreen) new StandardControlScreen(CSType.STANDARD).loadFromClipboard(file);
								else
									newObject = (IScreen) new StandardControlScreen(csType).loadFromClipboard(file);
							break;
							case ROOM:
								if (ptype == IPanel.Types.P12) {
									newObject = (IScreen) new RoomView(CSType.ROOM5,  null, -1, false).loadFromClipboard(file); 
								}
								else {
									newObject = (IScreen) new RoomView(csType,  null, -1, false).loadFromClipboard(file);
								}
							break;
							case SWAP:
								if(ptype == IPanel.Types.P12) {
									newObject = (IScreen) new SwapScreen(CSType.SWAP5,  null, -1, true, false).loadFromClipboard(file);
									
								}
								else
									newObject = (IScreen) new SwapScreen(csType,  null, -1, true, false).loadFromClipboard(file);
							break;
							case SWAP5:
								if(ptype == IPanel.Types.P9)
									newObject = (IScreen) new SwapScreen(CSType.SWAP,  null, -1, true, false).loadFromClipboard(file);
								else
									newObject = (IScreen) new SwapScreen(csType,  null, -1, true, false).loadFromClipboard(file);
							break;
							case ROOM5:
								if(ptype == IPanel.Types.P9)
									newObject = (IScreen) new RoomView(CSType.ROOM,  null, -1, false).loadFromClipboard(file);
								else
									newObject = (IScreen) new RoomView(csType,  null, -1, false).loadFromClipboard(file);
							break;
							default:
								newObject = null;
							break;
						}
						// Copy the cross reference property if exists
						if (node.getProperty("CROSS_REFERENCE") != null) {
							newObject.getNode().setProperty("CROSS_REFERENCE", node.getProperty("CROSS_REFERENCE"));
						}
					} catch (NotSupportedFeatureException nsfe){
						Util.log(Status.ERROR, nsfe.getMessage(), nsfe);
					} catch (IPPObjectOperationException e) {
						Util.log(Status.ERROR, FAILED_INST_MESSAGE, e);
					}

					try{
						// As in load, the new proxy is built with no panel, its images are
						// registered and its children are reparented to it.
						res = createNewProxy(null,csType, newObject, uid);
						((ScreenProxy)res).updateCpResMan(newObject, true, null);
						// Reparent the pageless screen children - i.e. the swap screen
						for(IObject child2 : res.getChildren()){
							child2.setParent((IGenericContainer) res);
						}
					}
					catch (IPPObjectOperationException ie) {
						Util.log(Status.ERROR, FAILED_INST_SC_MESSAGE, ie);
					}
					// Any screen that is neither standard nor room is cast to FloorPlan to set its
					// flag.
					if(newObject instanceof StandardControlScreen)
						((StandardControlScreen)newObject).crossReference = true;
					else if(newObject instanceof RoomView)
						((RoomView)newObject).crossReference = true;
					else
						((FloorPlan)newObject).crossReference = true;
					// The new proxy starts a fresh list for this index, so a second paste of the
					// same index takes the wrapping path above.
					List<IObject> newCrossRefList = new ArrayList<IObject>();
					newCrossRefList.add(res);
					map.put(crossRefIndex, newCrossRefList);
					return res;
				}
			}
		}
		return null;
	}

	
	/**
	 * Creates a new proxy subclass instance around the given real object.
	 */
	protected abstract ScreenProxy createNewProxy(IScreen realObj) throws IPPObjectOperationException;
	
	/**
	 * Creates a new proxy subclass instance around the given real object.
	 * @return the new ScreenProxy subclass instance
	 */
	protected abstract ScreenProxy createNewProxy(IPanel panel, CSType csType, IScreen newObject, Integer uid) throws IPPObjectOperationException;

	// Load a control screen from a template file
	public IObject loadFromTemplate(File file) {
		// The new real object to use
		IScreen newRealObject= null;
		// Root elements named SWAP or ROOM build that kind with the subtype fitted to the
		// template's panel type (P12 gives the 5 variant). Any other kind, or a failed load, falls
		// back to the current real object's loadFromTemplate. The result is wrapped through
		// createNewProxy, and its resource id and localization properties are moved onto the new
		// proxy.
		try {
			// Load template file
			ZipFile zip = new ZipFile(file);
			ConfigNode node;
			try {
				// The template zip holds an entry named like the file itself; for "screen.tpl" the
				// screen entry is "screen.tpl" and the localization entry is "screen.tpl_props".
				ZipEntry tre = zip.getEntry(file.getName());
				// Convert it to config node
				node = ConfigNode.fromXML(zip.getInputStream(tre));
			} finally {
				// The zip is closed before the node is used; only the parsed node is needed
				// afterwards.
				zip.close();
			}
			int psize = ((Integer) node.getProperty(IScreen.Keys.P_TYPE.toString())).intValue();
			IPanel.Types ptype = IPanel.Types.getPanelType(psize);
			// csType starts from the current subtype but is overwritten by both branches that use
			// it.
			CSType csType = (CSType) getScreenSubType();
			if (node.getChildAt(0).getName().equals("SWAP")) {
				if (ptype == IPanel.Types.P12) {
					csType = CSType.SWAP5;
				}
				else {
					csType = CSType.SWAP;
				}
				newRealObject= (IScreen) new SwapScreen(csType).loadFromTemplate(file);					
			}
			else if (node.getChildAt(0).getName().equals("ROOM")) {
				if (ptype == IPanel.Types.P12) {
					csType = CSType.ROOM5;
				}
				else {
					csType = CSType.ROOM;
				}
				newRealObject= (IScreen) new RoomView(csType).loadFromTemplate(file);	
			}
		} catch (IOException e1) {
			Util.log(Status.ERROR,"IO error loading template", e1);
		} catch (IPPObjectOperationException e) {
			Util.log(Status.ERROR,"Failed to instantiate template", e);
		} catch (NotSupportedFeatureException nsfe){
			Util.log(Status.ERROR,"Failed to instantiate template", nsfe);
		}
		// Reached when the template is neither SWAP nor ROOM, or when its load failed.
		if (newRealObject == null) {
			try {
				// A NotSupportedFeatureException from the fallback is logged and null is
				// returned.
				newRealObject = (IScreen) realObject.loadFromTemplate(file);
			} catch (NotSupportedFeatureException nsfe){
				Util.log(Status.ERROR,"Failed to instantiate template", nsfe);
				return null;
			}
		}
		try {
			
			// Create a proxy around it, call the child createNewProxy method

			ScreenProxy newScreenProxy = createNewProxy(newRealObject);
			

			// set the localization properties
			ZipFile zip = new ZipFile(file);
			try {
				ZipEntry propsEntry = zip.getEntry(file.getName() + "_props");
				// Resources registered under the loaded real object's id are moved to the id of
				// the proxy that now wraps it.
				CPResourceManager.ippIdChanged(newRealObject, newRealObject.getIppInstanceId(), newScreenProxy.getIppInstanceId());
				// load the standard properties
				Util.loadLocalizationProps(newScreenProxy, zip.getInputStream(propsEntry));
			} finally {
				zip.close();
			}
            // The project is marked dirty on success and also on the failure path below.
            Project.getActiveProject().setDirty(true);
			return newScreenProxy;
			
		} catch (IPPObjectOperationException e) {
			Util.log(Status.ERROR, FAILED_INST_SC_MESSAGE, e);
		} catch (IOException e) {
			Util.log(Status.ERROR, "IO error loading localization for template", e);
		}
        // When wrapping or reading localization fails, the unwrapped real object is returned
        // instead of a proxy; it can be null.
        Project.getActiveProject().setDirty(true);
		return newRealObject;
	}

	public void prepareForPreview(IPanel panel) {
		realObject.prepareForPreview(panel);
	}

	public void movePage(int currentIndex, int step) {
		realObject.movePage(currentIndex, step);
	}
	
	public void removeIObjectChangeListener(IObjectListener l) {
		realObject.removeIObjectChangeListener(l);
	}


	/**
	 * IPP_UID is written into the real object's node before it saves, so load can restore this
	 * proxy's id from the same node.
	 */
	public void save(IPanel panel, ZipOutputStream out) throws IOException {
		ConfigNode node = realObject.getNode();
        node.setProperty("IPP_UID", ippInstanceId);
		realObject.save(panel, out);
	}
	


	public void saveAsTemplate(File file) {
		realObject.saveAsTemplate(file);
	}

	public void saveAsTemplate(File file, boolean editTemplate) {
		realObject.saveAsTemplate(file, editTemplate);
	}

	/**
	 * The same IPP_UID stamping as save, so a pasted screen can rebuild its id.
	 */
	public void saveInClipboard(ZipOutputStream out) {
		ConfigNode node = realObject.getNode();
        node.setProperty("IPP_UID", ippInstanceId);
		realObject.saveInClipboard(out);
	}

	public void setCrossReference(boolean b) {
		realObject.setCrossReference(b);		
	}
	
	public void setCrossReference(IPanel panel, boolean b) {
		realObject.setCrossReference(panel, b);		
	}

	public void setIppProperty(String key, Object value) {
		realObject.setIppProperty(key, value);
	}

	/**
	 * The proxy field and the real object are updated together, so getParent returns the same
	 * value whichever one it reads.
	 */
	public void setParent(IGenericContainer parent) {
		this.parent = parent;
		realObject.setParent(parent);
	}

	public void setProperty(String key, Object value) {
		
		// The title is matched as the bare key or prefixed with the real object's node name and a
		// dot; either form goes through setName instead of the real object's property store.
		if (IScreen.Keys.TITLE.getKey().equals(key) || (realObject.getNode().getName()+"."+IScreen.Keys.TITLE).equals(key)) {
			this.setName((String) value);
		}
		else {
			realObject.setProperty(key, value);
			
		}

	}
	
	public void setName(String name){
		// An equal name is not passed on, so renaming to the current name does nothing at all;
		// getName must not return null here.
		if(!getName().equals(name)){
			realObject.setName(name);
		}
	}

	/**
	 * Undo and redo of a rename put the localized title back without calling setName, so the name
	 * event that setName fires is fired here for them.
	 */
	public void iObjectStateChanged(MetaDataEvent evt) {
		// Three conditions must hold: the event concerns this proxy, its source is the
		// screen-title metadata descriptor, and DoManager is inside an undo or a redo.
		if (evt.getUpdated() == this
				&& evt.getSource() == MetaDataManager.get(StandardControlScreen.CS_CONFIG_NAME + "." + IScreen.Keys.TITLE.getKey())
				&& (DoManager.getInstance().isPerformingUndo() || DoManager.getInstance().isPerformingRedo())) {
			IObjectEventDispatcher.fireEvent(new IObjectEvent(null, this, IObjectEvent.Type.IOBJECT_NAME_CHANGE, -1), getListeners());
		}
	}

	/**
	 * Changes the screen kind through the matching undoable conversion when minor is given and its
	 * config name differs from the current one; major is not used. The result is the swap
	 * operations' list, or the old real object's children captured before the conversion. Pairs
	 * without a branch, such as STANDARD to SWAP5, change nothing and return null.
	 */
	public List<IObject> switchType(IScreen.Types major, CSType minor) throws IPPObjectOperationException {
		if (minor != null && subType.getConfigName() != minor.getConfigName()) {
			List<IObject> res = null;
			switch (subType) {
			case STANDARD:
				if (minor == CSType.SWAP) {
					res = convertStandardToSwap(minor);
				}
				else {
					if (minor == CSType.ROOM) {
						res = realObject.getChildren();						
						convertToRoom();
					}
					else {
						if (minor == CSType.PLAN) {
							res = realObject.getChildren();							
							convertToFloor();
						}
					}
				}
				break;
			case STANDARD5:
				if (minor == CSType.SWAP5) {
					res = convertStandardToSwap(minor);
				}
				else {
					if (minor == CSType.ROOM5) {
						res = realObject.getChildren();						
						convertToRoom();
					}
					else {
						if (minor == CSType.PLAN5) {
							res = realObject.getChildren();							
							convertToFloor();
						}
					}
				}
				break;
			case ROOM:
				// For room screens the children are captured before checking minor, so an
				// unhandled target still returns them without any conversion.
				res = realObject.getChildren();
				if (minor == CSType.STANDARD) {
					convertFromRoom(minor);
				}
				else {
					if (minor == CSType.PLAN) {
						convertRoomToFloor();
					}
				}
				break;
			case SWAP:
				if (minor == CSType.STANDARD) {
					// -1 lets the operation drop the last page.
					res = convertSwapToStandard(-1);
				}
				else {
					if (minor == CSType.ROOM) {
						res = realObject.getChildren();						
						convertToRoom();
					}
					else {
						if (minor == CSType.PLAN) {
							res = realObject.getChildren();							
							convertToFloor();
						}
					}
				}
				break;
			case SWAP5:
				if (minor == CSType.STANDARD5) {
					res = convertSwapToStandard(-1);
				}
				else {
					if (minor == CSType.ROOM5) {
						res = realObject.getChildren();						
						convertToRoom();
					}
					else {
						if (minor == CSType.PLAN5) {
							res = realObject.getChildren();
							convertToFloor();
						}
					}
				}
				break;
			case PLAN:
				if (minor == CSType.STANDARD) {
					res = realObject.getChildren();
					convertFromFloor(minor);
				}else {
					if (minor == CSType.ROOM) {
						// PLAN to ROOM converts but leaves res null, unlike the other conversions
						// that capture children.
						convertFloorToRoom();
					}
				}
				break;
			case PLAN5:
				if (minor == CSType.STANDARD5) {
					res = realObject.getChildren();
					convertFromFloor(minor);
				}else {
					if (minor == CSType.ROOM5) {
						convertFloorToRoom();
					}
				}
				break;
			case ROOM5:
				res = realObject.getChildren();
				if (minor == CSType.STANDARD5) {
					convertFromRoom(minor);
				}
				else {
					if (minor == CSType.PLAN5) {
						convertRoomToFloor();
					}
				}
				break;
			default:
			}
			return res;
		}	
		return null;
	}

	public Vector<IObject> getCurrentPageChildren() {
		return realObject.getCurrentPageChildren();
	}
	
	/**
	 * Set the listeners from the real object
	 * @param o the object receiving the listeners
	 */
	@SuppressWarnings("unchecked")
	void setListeners(IObject o) {
		// Listeners are read from the current real object, so this must run before realObject is
		// replaced; the cast needs that object to be an AbstractObject.
		CopyOnWriteArrayList<IObjectListener> oListeners = ((AbstractObject) realObject).getIObjectListeners();
		if (oListeners != null) {
			for (IObjectListener l : oListeners) {
				o.addIObjectChangeListener(l);
			}
		}		
		
		// The new object is pointed back at this proxy; an object of none of the three classes
		// only receives the listeners.
		if (o instanceof StandardControlScreen) {
			((StandardControlScreen)o).setProxy(this);
			
		} else if (o instanceof FloorPlan) {
			((FloorPlan)o).setProxy(this);
		} else if (o instanceof RoomView) {
			((RoomView)o).setProxy(this);
			
		}
		
	}
	
	private List<IObject> convertStandardToSwap(CSType swapType) throws IPPObjectOperationException {
		// Each helper wraps one conversion in an operation and runs it through DoManager, which
		// executes it and makes it undoable.
		ConvertStandardToSwapOperation operation = new ConvertStandardToSwapOperation(Messages.getString("ScreenProxy.convert.operation"),swapType, this);		//$NON-NLS-1$
		DoManager.getInstance().execute(operation);
		// Returns the operation's result, which holds the standard screen's children; it stays
		// null if the operation failed.
		return operation.getResult();
	}
	
	private List<IObject> convertSwapToStandard(int pageToRemove) throws IPPObjectOperationException {
		ConvertSwapToStandardOperation operation = new ConvertSwapToStandardOperation(Messages.getString("ScreenProxy.convert.operation"),pageToRemove, this);		//$NON-NLS-1$
		DoManager.getInstance().execute(operation);
		// Returns the elements that found no place on the new standard grid.
		return operation.getRemovedIObjects();
	}
	
	private void convertFromRoom(CSType newType) throws IPPObjectOperationException {
		ConvertFromRoomOperation operation = new ConvertFromRoomOperation(Messages.getString("ScreenProxy.convert.operation"), newType,this);		//$NON-NLS-1$
		DoManager.getInstance().execute(operation);
	}	
	
	private void convertToRoom() throws IPPObjectOperationException {
		ConvertToRoomOperation operation = new ConvertToRoomOperation(Messages.getString("ScreenProxy.convert.operation"), this);		//$NON-NLS-1$
		DoManager.getInstance().execute(operation);
	}
	
	private void convertToFloor() throws IPPObjectOperationException {
		ConvertStandardToFloorOperation operation = new ConvertStandardToFloorOperation(Messages.getString("ScreenProxy.convert.operation"), this);		//$NON-NLS-1$
		DoManager.getInstance().execute(operation);
	}	
	
	private void convertFromFloor(CSType newType) throws IPPObjectOperationException {
		ConvertFloorToStandardOperation operation = new ConvertFloorToStandardOperation(Messages.getString("ScreenProxy.convert.operation"), newType,this);		//$NON-NLS-1$
		DoManager.getInstance().execute(operation);
	}	
	
	private void convertRoomToFloor() throws IPPObjectOperationException {
		ConvertRoomToFloorOperation operation = new ConvertRoomToFloorOperation(Messages.getString("ScreenProxy.convert.operation"), this);		//$NON-NLS-1$
		DoManager.getInstance().execute(operation);
	}
	
	private void convertFloorToRoom() throws IPPObjectOperationException {
		ConvertFloorToRoomOperation operation = new ConvertFloorToRoomOperation(Messages.getString("ScreenProxy.convert.operation"), this);		//$NON-NLS-1$
		DoManager.getInstance().execute(operation);
	}

	/**
	 * Turns the standard screen into a swap screen. Elements on the last column go to the second
	 * page and all others keep their cells on the first. Undo swaps the original standard screen
	 * back in, and redo reuses the swap screen that undo set aside.
	 */
	private class ConvertStandardToSwapOperation extends AbstractOperation implements IDoManagerOperation {
		
		private CSType swapType;
		private List<IObject> res;
		private List<IObject> removedElements;
		private SwapScreen swapScreen;
		private StandardControlScreen standardScreen;
		private ScreenProxy screen;
		private List<ResourceEntry> usedResources = null;
		private Exception exception = null;
		
		public ConvertStandardToSwapOperation(String label, CSType swapType, ScreenProxy screen) {
			super(label);
			this.addContext(DoManager.getDefaultContext());
			this.swapType = swapType;
			this.screen = screen;
			// Snapshot of the used resources taken when the operation is built; undo restores it
			// after execute cleared them.
			usedResources = CPResourceManager.getUsedResources(screen);
		}
		
		public List<IObject> getResult() {
			return res;
		}
		
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				List<IObject> res = null;
				removedElements = new ArrayList<IObject>();
				
				SwapScreen newScreen = null;

				// The new screen keeps the old one's instance id and is given the old screen's
				// parent, name and user level before anything is moved.
				newScreen = new SwapScreen((CSType) realObject.getScreenSubType(), null, realObject.getInstanceID(null), true, true);
				newScreen.setParent(realObject.getParent());
				DoManager.getInstance().stopAddToHistoryState();
				try{
					newScreen.setName(realObject.getName());
				}
				finally{
					DoManager.getInstance().startAddToHistoryState();
				}
				newScreen.setProperty(IScreen.Keys.USER_LEVEL.getKey(),
						realObject.getProperty(IScreen.Keys.USER_LEVEL.getKey()));
				// Kept for undo, which puts this exact object back.
				standardScreen = (StandardControlScreen) realObject;
				res = realObject.getChildren();
				
				// First page is default
				newScreen.selectSubPage(null, 0);
				Page toUpdate = null;
				
				for(IObject e : res){
					Point p = standardScreen.getCoordinates(e);
					boolean secondPage = false;
					int columnCount = ((CSType) newScreen.getScreenSubType()).getColumnCount();
					// An element whose right edge reaches the column count goes to page 1. For
					// example, with a column count of 4, an element at x 3 with width 2 gives 3 +
					// 2 - 1 = 4 and moves.
					if(p.x+((IGridElement)e).getWidth()-1 == columnCount){
							toUpdate = newScreen.pages[1];
							secondPage = true;
					}
					else {
						toUpdate = newScreen.pages[0];
						secondPage = false;
					}
					if (secondPage) {
						// Only page-1 elements are given a new cell; page-0 elements keep the
						// coordinates they had on the standard grid.
						p = toUpdate.getGrid().findFreePosition((IGridElement) e);
					}
					if (p != null){
						toUpdate.getGrid().set(e, p.x, p.y, false);
					}
					else{
						// Elements with no free cell are left off the new screen and collected as
						// removed.
						removedElements.add(e);
					}
				}
				
				for (IObject obj : removedElements) {
					// Removed elements give up their group addresses; undo assigns them again.
					Util.releaseGroupAddrresses(obj);
				}
				
				CPResourceManager.setUsedResources(screen, null);
				convertToNewscreenAndFireEvent(newScreen, swapType, null);
				// Only the final res field is read by getResult, and only after the conversion has
				// gone through.
				this.res = res;
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Convert standard to swap failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
	
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				// Reuses the swap screen saved by undo, with its placements intact, instead of
				// building a new one.
				SwapScreen newScreen = swapScreen;
				for (IObject obj : removedElements) {
					Util.releaseGroupAddrresses(obj);
				}
				CPResourceManager.setUsedResources(screen, null);
				convertToNewscreenAndFireEvent(newScreen, swapType, null);
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Redo convert standard to swap failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
	
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				StandardControlScreen newScreen = standardScreen;
				// The current swap screen is saved for redo before it is replaced.
				swapScreen = (SwapScreen) realObject;
				CPResourceManager.setUsedResources(screen, usedResources);
				// The restored subtype follows the current swap subtype: SWAP5 goes back to
				// STANDARD5, anything else to STANDARD.
				if (realObject.getScreenSubType() == CSType.SWAP5) {
					convertToNewscreenAndFireEvent(newScreen, CSType.STANDARD5, null);
				}
				else {
					convertToNewscreenAndFireEvent(newScreen, CSType.STANDARD, null);
				}
				for (IObject obj : removedElements) {
					Util.assignGroupAddrresses(obj);
				}
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Undo convert standard to swap failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
		
		public IObject getChangedIObject() {
			return screen;
		}

		public List<IObject> getRemovedIObjects() {
			return removedElements;
		}
		
		public String toString(){
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            sb.append(screen.getNode().getName());
            sb.append(']').append('[');
            sb.append(ObjectUtil.getPath(screen, '/'));
            sb.append(']').append('[');
            sb.append("Convert Standard to Swap"); //$NON-NLS-1$
            sb.append(']');
            if (exception != null) {
                sb.append('[').append(exception).append(']');
            }
            return sb.toString();
		}
	}
	
	/**
	 * Turns a swap screen into a standard one by dropping one page. Elements of the kept page keep
	 * their cells, while those of the dropped page fill free cells or are removed. Detached
	 * cross-reference children travel with the change event.
	 */
	private class ConvertSwapToStandardOperation extends AbstractOperation implements IDoManagerOperation {
		
		private int pageToRemove;
		private List<IObject> res;
		private List<IObject> removedElements;
		private List<IObject> removedCRs = new ArrayList<IObject>();
		private CSType swapType;
		private SwapScreen swapScreen;
		private StandardControlScreen standardScreen;
		private ScreenProxy screen;
		private List<ResourceEntry> usedResources = null;
		private Exception exception = null;
		
		public ConvertSwapToStandardOperation(String label, int pageToRemove, ScreenProxy screen) {
			super(label);
			this.addContext(DoManager.getDefaultContext());
			this.pageToRemove = pageToRemove;
			this.screen = screen;
			usedResources = CPResourceManager.getUsedResources(screen);
		}
		public List<IObject> getResult() {
			return res;
		}
		
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				// -1 stands for the last page; with three pages it becomes 2.
				pageToRemove = (pageToRemove == -1)? realObject.getSubPageNames().length-1 : pageToRemove;
				CSType csType = (CSType) realObject.getScreenSubType();
				// The subtype becomes STANDARD or STANDARD5 only when the screen has exactly two
				// pages; otherwise the swap subtype is passed to the new StandardControlScreen
				// unchanged.
				if(realObject.getSubPageNames().length == 2) {
					if (csType == CSType.SWAP5) {
						csType= CSType.STANDARD5;
					}else if (csType == CSType.SWAP) {
						csType = CSType.STANDARD;
					}
				}
				StandardControlScreen newScreen = new StandardControlScreen(csType, null, realObject.getInstanceID(null), true, true);
				newScreen.setParent(realObject.getParent());
				DoManager.getInstance().stopAddToHistoryState();
				try{
					newScreen.setName(realObject.getName());
				}
				finally{
					DoManager.getInstance().startAddToHistoryState();
				}
				newScreen.setProperty(IScreen.Keys.USER_LEVEL.getKey(),
						realObject.getProperty(IScreen.Keys.USER_LEVEL.getKey()));
				// The selected page is remembered because the steps below change the selection; it
				// is restored once the elements are placed.
				int lastSelected = realObject.getSelectedSubPage();
				realObject.selectSubPage(null, pageToRemove);
				swapScreen = (SwapScreen) realObject;
				// The proxy's current subType is stored so that undo can convert back to the same
				// swap kind.
				swapType = subType;
				List<IObject> toRemove = ((SwapScreen)realObject).getPageElements(pageToRemove);
				removedElements = new ArrayList<IObject>();
				
				
				// The kept page is page 1 when page 0 is dropped, and page 0 otherwise.
				int remainIndex = (pageToRemove == 0)? 1:0;
				List<IObject> remaining = ((SwapScreen)realObject).getPageElements(remainIndex);
				if (remaining == null) {
					remaining = Collections.emptyList();
				}
				// The kept page is selected so that getCoordinates reports positions on that page.
				realObject.selectSubPage(null, remainIndex);
				
				for (IObject element : remaining) {
					Point p = realObject.getCoordinates(element);
					newScreen.grid.set(element, p.x, p.y, false);
				}
				
				for(IObject element : toRemove){
					// Elements of the dropped page take the first free cell left after the kept
					// page's elements are placed.
					Point p = newScreen.grid.findFreePosition((IGridElement) element);
					if (p != null){						
						newScreen.grid.set(element, p.x, p.y, false);
					}
					else{						
						removedElements.add(element);
					}
				}
				realObject.selectSubPage(null, lastSelected);
				
				for (IObject element : removedElements) {
					Util.releaseGroupAddrresses(element);
				}
				
				for(IObject element : removedElements) {
					// Removed cross-reference elements are detached and listed so the event
					// receivers and undo can handle them.
					if (element.isCrossReference()) {
						removedCRs.add(element);
						element.setParent(null);						
					}
				}
				CPResourceManager.setUsedResources(screen, null);
				if ((CSType) newScreen.getScreenSubType() == CSType.STANDARD5) {
					convertToNewscreenAndFireEvent(newScreen, CSType.STANDARD5, removedCRs);
				}
				else {
					convertToNewscreenAndFireEvent(newScreen, CSType.STANDARD, removedCRs);
				}
							
				// Also exposed through getRemovedIObjects, which convertSwapToStandard returns.
				res = removedElements;
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Convert swap to standard failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
	
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				// pageToRemove was already resolved by execute, so the -1 test no longer changes
				// it here.
				pageToRemove = (pageToRemove == -1)? realObject.getSubPageNames().length-1 : pageToRemove;
				// The standard screen set aside by undo is reused.
				StandardControlScreen newScreen = standardScreen;
				realObject.selectSubPage(null, pageToRemove);
							
				for (IObject element : res) {
					Util.releaseGroupAddrresses(element);
				}
				for (IObject crossRef: removedCRs){
					crossRef.setParent(null);
				}
				CPResourceManager.setUsedResources(screen, null);
				
				if (realObject.getScreenSubType() == CSType.SWAP5) {
					convertToNewscreenAndFireEvent(newScreen, CSType.STANDARD5, removedCRs);
				}
				else {
					convertToNewscreenAndFireEvent(newScreen, CSType.STANDARD, removedCRs);
				}
				
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Redo convert swap to standard failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
	
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				SwapScreen newScreen = swapScreen;
				// The dropped page is selected on the swap screen again before it is restored.
				newScreen.selectSubPage(null, pageToRemove);
				
				standardScreen = (StandardControlScreen) realObject;
				for (IObject crossRef: removedCRs){
					// Detached cross references are given the swap screen as parent again before
					// the conversion back.
					crossRef.setParent(swapScreen);
				}
				CPResourceManager.setUsedResources(screen, usedResources);
				convertToNewscreenAndFireEvent(newScreen, swapType, removedCRs);
				// Elements that were removed get their group addresses back once the swap screen
				// is active again.
				for (IObject element : res){
					Util.assignGroupAddrresses(element);
				}
			} catch (Exception e) {
				Util.log(Status.ERROR, "Undo convert swap to standard failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
		public IObject getChangedIObject() {
			return screen;
		}

		public List<IObject> getRemovedIObjects() {
			return removedElements;	
		}
		
		public String toString(){
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            sb.append(screen.getNode().getName());
            sb.append(']').append('[');
            sb.append(ObjectUtil.getPath(screen, '/'));
            sb.append(']').append('[');
            sb.append("Convert Swap to Standard"); //$NON-NLS-1$
            sb.append(']');
            if (exception != null) {
                sb.append('[').append(exception).append(']');
            }
            return sb.toString();
		}
		
	}
	
	/**
	 * Turns a room screen into a standard or swap screen of the requested type. The whole screen's
	 * group addresses are released and its cross-reference children detached. Undo restores the
	 * room and redo reuses the screen that undo set aside.
	 */
	private class ConvertFromRoomOperation extends AbstractOperation implements IDoManagerOperation {
		
		private CSType newType;
		private RoomView room;
		private IScreen iscreen;
		private ScreenProxy screen;
		private List<IObject> removedCRs = new ArrayList<IObject>();
		private List<ResourceEntry> usedResources = null;
		private Exception exception = null;
		public ConvertFromRoomOperation(String label, CSType newType, ScreenProxy screen) {
			super(label);
			this.addContext(DoManager.getDefaultContext());
			this.newType = newType;
			this.screen = screen;
			usedResources = CPResourceManager.getUsedResources(screen);
		}
		
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				
				IScreen newScreen = null;
				// Only STANDARD, STANDARD5, SWAP and SWAP5 build a screen; any other type leaves
				// newScreen null, so the next call throws and the catch returns CANCEL_STATUS.
				switch(newType){
				case STANDARD:
					newScreen = new StandardControlScreen(CSType.STANDARD, null, realObject.getInstanceID(null), true, true);
					break;
				case STANDARD5:
					newScreen = new StandardControlScreen(CSType.STANDARD5, null, realObject.getInstanceID(null), true, true);
					break;
				case SWAP:
					newScreen = new SwapScreen(CSType.SWAP, null, realObject.getInstanceID(null), true, true);
					break;
				case SWAP5:
					newScreen = new SwapScreen(CSType.SWAP5, null, realObject.getInstanceID(null), true, true);
					break;
				default:
					break;
				}
				
				newScreen.setParent(realObject.getParent());
				DoManager.getInstance().stopAddToHistoryState();
				try{
					newScreen.setName(realObject.getName());
				}
				finally{
					DoManager.getInstance().startAddToHistoryState();
				}
				newScreen.setProperty(IScreen.Keys.USER_LEVEL.getKey(),
						realObject.getProperty(IScreen.Keys.USER_LEVEL.getKey()));
				room = (RoomView) realObject;		
				
				// Addresses are released for the whole proxy before the switch; redo releases them
				// after it.
				Util.releaseGroupAddrresses(ScreenProxy.this);
				for(IObject element : room.getChildren()) {
					if (element.isCrossReference()) {
						removedCRs.add(element);	
						element.setParent(null);						
					}
				}
				CPResourceManager.setUsedResources(screen, null);
				convertToNewscreenAndFireEvent(newScreen, newType, removedCRs);
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Convert from room failed", e);
				return Status.CANCEL_STATUS;
			}
			
			return Status.OK_STATUS;
		}
	
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {			
				// The screen that undo set aside.
				IScreen newScreen = iscreen;
				for (IObject crossRef: removedCRs){
					crossRef.setParent(null);
				}
				CPResourceManager.setUsedResources(screen, null);
				convertToNewscreenAndFireEvent(newScreen, newType, removedCRs);
				Util.releaseGroupAddrresses(ScreenProxy.this);
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Redo convert from room failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
	
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				IScreen newScreen = room;
				// The current screen is saved for redo before the room comes back.
				iscreen = realObject;
				for (IObject crossRef: removedCRs){
					crossRef.setParent(room);
				}
				CPResourceManager.setUsedResources(screen, usedResources);
				// The room's own subtype is used, so it returns as ROOM or ROOM5 as it was.
				convertToNewscreenAndFireEvent(newScreen, (CSType)newScreen.getScreenSubType(), removedCRs);
				Util.assignGroupAddrresses(ScreenProxy.this);
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Undo convert from room failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
		
		public IObject getChangedIObject() {
			return screen;
		}

		public List<IObject> getRemovedIObjects() {
			return room.getChildren();
		}
		
		public String toString(){
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            sb.append(screen.getNode().getName());
            sb.append(']').append('[');
            sb.append(ObjectUtil.getPath(screen, '/'));
            sb.append(']').append('[');
            sb.append("Convert From Room"); //$NON-NLS-1$
            sb.append(']');
            if (exception != null) {
                sb.append('[').append(exception).append(']');
            }
            return sb.toString();
		}
		
	}
	
	/**
	 * Turns a standard, swap or floor-plan-free screen into a room view. The group addresses of
	 * this screen are released, or those of every instance when it is a cross reference. Undo
	 * reassigns addresses only to instances that still reach a root panel.
	 */
	private class ConvertToRoomOperation extends AbstractOperation implements IDoManagerOperation {
		private IScreen iscreen;
		private CSType iscreenType;
		private RoomView room;
		private ScreenProxy screen;
		private List<IObject> removedCRs = new ArrayList<IObject>();
		private List<ResourceEntry> usedResources = null;
		private Exception exception = null;
		
		public ConvertToRoomOperation(String label, ScreenProxy screen) {
			super(label);
			this.addContext(DoManager.getDefaultContext());
			this.screen = screen;
			usedResources = CPResourceManager.getUsedResources(screen);
		}
		
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				// STANDARD and SWAP become ROOM; every other subtype becomes ROOM5.
				CSType newType = (realObject.getScreenSubType() == CSType.STANDARD || realObject.getScreenSubType() == CSType.SWAP)?CSType.ROOM:CSType.ROOM5;
				IScreen newScreen = new RoomView(newType, null, realObject.getInstanceID(null), false);
				newScreen.setParent(realObject.getParent());
				DoManager.getInstance().stopAddToHistoryState();
				try{
					newScreen.setName(realObject.getName());
				}
				finally{
					DoManager.getInstance().startAddToHistoryState();
				}
				newScreen.setProperty(IScreen.Keys.USER_LEVEL.getKey(),
						realObject.getProperty(IScreen.Keys.USER_LEVEL.getKey()));
				// The original screen and its subtype are kept for undo.
				iscreen = realObject;
				iscreenType = subType;
				if (isCrossReference()){
					// A shared screen appears in several places, so every instance of it gives up
					// its addresses.
					List<IObject> allCrossRefs = Project.getActiveProject().getAllCrossReferencesByType(ScreenProxy.this);
					for (IObject crossRef: allCrossRefs){
						Util.releaseGroupAddrresses(crossRef);
					}
				}
				else{
					Util.releaseGroupAddrresses(ScreenProxy.this);
				}			
				for(IObject element : iscreen.getChildren()) {
					if (element.isCrossReference()) {
						removedCRs.add(element);	
						element.setParent(null);						
					}
				}
				CPResourceManager.setUsedResources(screen, null);
				// The proxy still reports the old subtype here, because realObject is replaced
				// only inside the call below.
				if (screen.getScreenSubType() == CSType.STANDARD || screen.getScreenSubType() == CSType.SWAP) {
					convertToNewscreenAndFireEvent(newScreen, CSType.ROOM, removedCRs);
				}
				else {
					convertToNewscreenAndFireEvent(newScreen, CSType.ROOM5, removedCRs);
				}
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Convert to room failed", e);
				return Status.CANCEL_STATUS;
			}
			
			return Status.OK_STATUS;
		}
	
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {			
				// The room set aside by undo is reused, and its own subtype selects the event
				// type.
				IScreen newScreen = room;
				if (isCrossReference()) {
					List<IObject> allCrossRefs = Project.getActiveProject().getAllCrossReferencesByType(ScreenProxy.this);
					for (IObject crossRef : allCrossRefs) {
						Util.releaseGroupAddrresses(crossRef);
					}
				} else {
					Util.releaseGroupAddrresses(ScreenProxy.this);
				}
				for (IObject crossRef: removedCRs){
					crossRef.setParent(null);
				}
				CPResourceManager.setUsedResources(screen, null);
				convertToNewscreenAndFireEvent(newScreen, (CSType)newScreen.getScreenSubType(), removedCRs);
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Redo convert to room failed",e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
	
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				IScreen newScreen = iscreen;
				// The current room is saved for redo before the original screen returns.
				room = (RoomView) realObject;
				for (IObject crossRef: removedCRs){
					crossRef.setParent(iscreen);
				}
				CPResourceManager.setUsedResources(screen, usedResources);
				convertToNewscreenAndFireEvent(newScreen, iscreenType, removedCRs);
				if (newScreen.isCrossReference()){
					List<IObject> allCrossRefs = Project.getActiveProject().getAllCrossReferencesByType(screen);
					for (IObject crossRefs: allCrossRefs){
						// Instances without a root panel are skipped when addresses are assigned
						// again.
						IPanel findUsingPanel = Util.getRoot(crossRefs);
						if (findUsingPanel != null) {
							Util.assignGroupAddrresses(crossRefs);
						}
					}
				}
				else {
					Util.assignGroupAddrresses(ScreenProxy.this);
				}
				
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Undo convert to room failed",e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
		
		public IObject getChangedIObject() {
			return screen;
		}

		public List<IObject> getRemovedIObjects() {
			return iscreen.getChildren();
		}
		
		public String toString(){
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            sb.append(screen.getNode().getName());
            sb.append(']').append('[');
            sb.append(ObjectUtil.getPath(screen, '/'));
            sb.append(']').append('[');
            sb.append("Convert To Room"); //$NON-NLS-1$
            sb.append(']');
            if (exception != null) {
                sb.append('[').append(exception).append(']');
            }
            return sb.toString();
		}
		
	}	
	
	/**
	 * Turns a standard or swap screen into a floor plan and handles addresses, cross-reference
	 * children and resources the same way as the conversion to a room view.
	 */
	private class ConvertStandardToFloorOperation extends AbstractOperation implements IDoManagerOperation {
		private IScreen iscreen;
		private CSType iscreenType;
		private FloorPlan plan;
		private ScreenProxy screen;
		private List<IObject> removedCRs = new ArrayList<IObject>();
		private List<ResourceEntry> usedResources = null;
		private Exception exception = null;
		
		public ConvertStandardToFloorOperation(String label, ScreenProxy screen) {
			super(label);
			this.addContext(DoManager.getDefaultContext());
			this.screen = screen;
			usedResources = CPResourceManager.getUsedResources(screen);
		}
		
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				// STANDARD and SWAP become PLAN; every other subtype becomes PLAN5.
				CSType newType = (realObject.getScreenSubType() == CSType.STANDARD || realObject.getScreenSubType() == CSType.SWAP)?CSType.PLAN:CSType.PLAN5;
				IScreen newScreen = new FloorPlan(newType, null, realObject.getInstanceID(null), true, false);
				newScreen.setParent(realObject.getParent());
				DoManager.getInstance().stopAddToHistoryState();
				try{
					newScreen.setName(realObject.getName());
				}
				finally{
					DoManager.getInstance().startAddToHistoryState();
				}
				newScreen.setProperty(IScreen.Keys.USER_LEVEL.getKey(),
						realObject.getProperty(IScreen.Keys.USER_LEVEL.getKey()));
				iscreen = realObject;
				iscreenType = subType;
				if (isCrossReference()){
					List<IObject> allCrossRefs = Project.getActiveProject().getAllCrossReferencesByType(ScreenProxy.this);
					for (IObject crossRef: allCrossRefs){
						Util.releaseGroupAddrresses(crossRef);
					}
				}
				else{
					Util.releaseGroupAddrresses(ScreenProxy.this);
				}	
				for(IObject element : iscreen.getChildren()) {
					if (element.isCrossReference()) {
						removedCRs.add(element);	
						element.setParent(null);						
					}
				}
				// The parent is set again from the proxy, which falls back to its own field when
				// the real object has none.
				newScreen.setParent(screen.getParent());
				CPResourceManager.setUsedResources(screen, null);
				if (screen.getScreenSubType() == CSType.STANDARD || screen.getScreenSubType() == CSType.SWAP) {
					convertToNewscreenAndFireEvent(newScreen, CSType.PLAN, removedCRs);
				}
				else {
					convertToNewscreenAndFireEvent(newScreen, CSType.PLAN5, removedCRs);
				}
				
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Convert to floor plan failed", e);
				return Status.CANCEL_STATUS;
			}
			
			return Status.OK_STATUS;
		}
	
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {			
				IScreen newScreen = plan;
				if (isCrossReference()){
					List<IObject> allCrossRefs = Project.getActiveProject().getAllCrossReferencesByType(ScreenProxy.this);
					for (IObject crossRef: allCrossRefs){
						Util.releaseGroupAddrresses(crossRef);
					}
				}
				else{
					Util.releaseGroupAddrresses(ScreenProxy.this);
				}				
				for (IObject crossRef: removedCRs){
					crossRef.setParent(null);
				}
				CPResourceManager.setUsedResources(screen, null);
				convertToNewscreenAndFireEvent(newScreen, (CSType)newScreen.getScreenSubType(), removedCRs);
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Redo convert to floor plan failed",e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
	
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				IScreen newScreen = iscreen;
				// The current floor plan is saved for redo before the original screen returns.
				plan = (FloorPlan) realObject;
				for (IObject crossRef: removedCRs){
					crossRef.setParent(iscreen);
				}
				CPResourceManager.setUsedResources(screen, usedResources);
				convertToNewscreenAndFireEvent(newScreen, iscreenType, removedCRs);
				if (newScreen.isCrossReference()){
					List<IObject> allCrossRefs = Project.getActiveProject().getAllCrossReferencesByType(screen);
					for (IObject crossRefs: allCrossRefs){
						IPanel findUsingPanel = Util.getRoot(crossRefs);
						if (findUsingPanel != null) {
							Util.assignGroupAddrresses(crossRefs);
						}
					}
				}
				else {
					Util.assignGroupAddrresses(ScreenProxy.this);
				}
				
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Undo convert to room failed",e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
		
		public IObject getChangedIObject() {
			return screen;
		}

		public List<IObject> getRemovedIObjects() {
			return iscreen.getChildren();
		}
		
		public String toString(){
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            sb.append(screen.getNode().getName());
            sb.append(']').append('[');
            sb.append(ObjectUtil.getPath(screen, '/'));
            sb.append(']').append('[');
            sb.append("Convert To Floor Plan"); //$NON-NLS-1$
            sb.append(']');
            if (exception != null) {
                sb.append('[').append(exception).append(']');
            }
            return sb.toString();
		}	
	}
	
	/**
	 * Turns a floor plan back into a standard screen of the requested type; only STANDARD and
	 * STANDARD5 build a screen, and any other type ends in CANCEL_STATUS through the null
	 * newScreen.
	 */
	private class ConvertFloorToStandardOperation extends AbstractOperation implements IDoManagerOperation {
		
		private CSType newType;
		private FloorPlan plan;
		private IScreen iscreen;
		private ScreenProxy screen;
		private List<IObject> removedCRs = new ArrayList<IObject>();
		private List<ResourceEntry> usedResources = null;
		private Exception exception = null;
		public ConvertFloorToStandardOperation(String label, CSType newType, ScreenProxy screen) {
			super(label);
			this.addContext(DoManager.getDefaultContext());
			this.newType = newType;
			this.screen = screen;
			usedResources = CPResourceManager.getUsedResources(screen);
		}
		
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				
				IScreen newScreen = null;
				switch(newType){
				case STANDARD:
					newScreen = new StandardControlScreen(CSType.STANDARD, null, realObject.getInstanceID(null), true, true);
					break;
				case STANDARD5:
					newScreen = new StandardControlScreen(CSType.STANDARD5, null, realObject.getInstanceID(null), true, true);
					break;
				default:
					break;
				}
				
				newScreen.setParent(realObject.getParent());
				DoManager.getInstance().stopAddToHistoryState();
				try{
					newScreen.setName(realObject.getName());
				}
				finally{
					DoManager.getInstance().startAddToHistoryState();
				}
				newScreen.setProperty(IScreen.Keys.USER_LEVEL.getKey(),
						realObject.getProperty(IScreen.Keys.USER_LEVEL.getKey()));
				plan = (FloorPlan) realObject;	
				
				// The whole proxy's addresses are released before the switch; undo assigns them
				// again after the floor plan is back.
				Util.releaseGroupAddrresses(ScreenProxy.this);
				for(IObject element : plan.getChildren()) {
					if (element.isCrossReference()) {
						removedCRs.add(element);	
						element.setParent(null);						
					}
				}
				CPResourceManager.setUsedResources(screen, null);
				convertToNewscreenAndFireEvent(newScreen, newType, removedCRs);
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Convert from room failed", e);
				return Status.CANCEL_STATUS;
			}
			
			return Status.OK_STATUS;
		}
	
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {			
				IScreen newScreen = iscreen;
				for (IObject crossRef: removedCRs){
					crossRef.setParent(null);
				}
				CPResourceManager.setUsedResources(screen, null);
				// Unlike execute, redo releases the addresses after resetting resources but still
				// before the switch.
				Util.releaseGroupAddrresses(ScreenProxy.this);
				convertToNewscreenAndFireEvent(newScreen, newType, removedCRs);
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Redo convert from floor plan failed",e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
	
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				IScreen newScreen = plan;
				iscreen = realObject;
				for (IObject crossRef: removedCRs){
					crossRef.setParent(plan);
				}
				CPResourceManager.setUsedResources(screen, usedResources);
				convertToNewscreenAndFireEvent(newScreen, (CSType)newScreen.getScreenSubType(), removedCRs);
				Util.assignGroupAddrresses(ScreenProxy.this);
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Undo convert from floor plan failed",e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IObject getChangedIObject() {
			return screen;
		}

		public List<IObject> getRemovedIObjects() {
			
			return plan.getChildren();
		}

		public String toString(){
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            sb.append(screen.getNode().getName());
            sb.append(']').append('[');
            sb.append(ObjectUtil.getPath(screen, '/'));
            sb.append(']').append('[');
            sb.append("Convert From Floor plan"); //$NON-NLS-1$
            sb.append(']');
            if (exception != null) {
                sb.append('[').append(exception).append(']');
            }
            return sb.toString();
		}
		
	}
	
	/**
	 * Turns a room view into a floor plan: ROOM gives PLAN and any other room subtype gives PLAN5.
	 * The target is stored in a field so that redo converts to the same type.
	 */
	private class ConvertRoomToFloorOperation extends AbstractOperation implements IDoManagerOperation {
		
		private CSType newType;
		private RoomView room;
		private IScreen iscreen;
		private ScreenProxy screen;
		private List<IObject> removedCRs = new ArrayList<IObject>();
		private List<ResourceEntry> usedResources = null;
		private Exception exception = null;
		public ConvertRoomToFloorOperation(String label, ScreenProxy screen) {
			super(label);
			this.addContext(DoManager.getDefaultContext());
			this.screen = screen;
			usedResources = CPResourceManager.getUsedResources(screen);
		}
		
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				newType = (realObject.getScreenSubType() == CSType.ROOM)?CSType.PLAN:CSType.PLAN5;
				IScreen newScreen = new FloorPlan(newType, null, realObject.getInstanceID(null), true, false);
				newScreen.setParent(realObject.getParent());
				DoManager.getInstance().stopAddToHistoryState();
				try{
					newScreen.setName(realObject.getName());
				}
				finally{
					DoManager.getInstance().startAddToHistoryState();
				}
				newScreen.setProperty(IScreen.Keys.USER_LEVEL.getKey(),
						realObject.getProperty(IScreen.Keys.USER_LEVEL.getKey()));
				room = (RoomView) realObject;		
				
				Util.releaseGroupAddrresses(ScreenProxy.this);
				for(IObject element : room.getChildren()) {
					if (element.isCrossReference()) {
						removedCRs.add(element);	
						element.setParent(null);						
					}
				}
				// As in the standard-to-floor conversion, the parent is taken again from the
				// proxy.
				newScreen.setParent(screen.getParent());
				CPResourceManager.setUsedResources(screen, null);
				if (screen.getScreenSubType() == CSType.ROOM) {
					convertToNewscreenAndFireEvent(newScreen, CSType.PLAN, removedCRs);
				}
				else {
					convertToNewscreenAndFireEvent(newScreen, CSType.PLAN5, removedCRs);
				}
				
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Convert from room failed", e);
				return Status.CANCEL_STATUS;
			}
			
			return Status.OK_STATUS;
		}
	
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {			
				// The screen that undo set aside, converted to the newType chosen in execute.
				IScreen newScreen = iscreen;
				for (IObject crossRef: removedCRs){
					crossRef.setParent(null);
				}
				CPResourceManager.setUsedResources(screen, null);
				convertToNewscreenAndFireEvent(newScreen, newType, removedCRs);
				Util.releaseGroupAddrresses(ScreenProxy.this);
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Redo convert from room failed",e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
	
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				IScreen newScreen = room;
				// The current floor plan is saved for redo before the room returns.
				iscreen = realObject;
				for (IObject crossRef: removedCRs){
					crossRef.setParent(room);
				}
				CPResourceManager.setUsedResources(screen, usedResources);
				convertToNewscreenAndFireEvent(newScreen, (CSType)newScreen.getScreenSubType(), removedCRs);
				Util.assignGroupAddrresses(ScreenProxy.this);
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Undo convert from room failed",e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
		
		public IObject getChangedIObject() {
			return screen;
		}

		public List<IObject> getRemovedIObjects() {
			return room.getChildren();
		}
		
		public String toString(){
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            sb.append(screen.getNode().getName());
            sb.append(']').append('[');
            sb.append(ObjectUtil.getPath(screen, '/'));
            sb.append(']').append('[');
            sb.append("Convert From Room"); //$NON-NLS-1$
            sb.append(']');
            if (exception != null) {
                sb.append('[').append(exception).append(']');
            }
            return sb.toString();
		}
	}
	
	/**
	 * Turns a floor plan into a room view: PLAN gives ROOM and any other plan subtype gives ROOM5.
	 * Addresses are handled per cross-reference instance as in the conversion to a room view.
	 */
	private class ConvertFloorToRoomOperation extends AbstractOperation implements IDoManagerOperation {
		private IScreen iscreen;
		private CSType iscreenType;
		private RoomView room;
		private ScreenProxy screen;
		private List<IObject> removedCRs = new ArrayList<IObject>();
		private List<ResourceEntry> usedResources = null;
		private Exception exception = null;
		
		public ConvertFloorToRoomOperation(String label, ScreenProxy screen) {
			super(label);
			this.addContext(DoManager.getDefaultContext());
			this.screen = screen;
			usedResources = CPResourceManager.getUsedResources(screen);
		}
		
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				CSType newType = (realObject.getScreenSubType() == CSType.PLAN)?CSType.ROOM:CSType.ROOM5;
				IScreen newScreen = new RoomView(newType, null, realObject.getInstanceID(null), false);
				newScreen.setParent(realObject.getParent());
				DoManager.getInstance().stopAddToHistoryState();
				try{
					newScreen.setName(realObject.getName());
				}
				finally{
					DoManager.getInstance().startAddToHistoryState();
				}
				newScreen.setProperty(IScreen.Keys.USER_LEVEL.getKey(),
						realObject.getProperty(IScreen.Keys.USER_LEVEL.getKey()));
				iscreen = realObject;
				// The original floor plan and its subtype are kept so undo can convert back to the
				// same kind.
				iscreenType = subType;
				if (isCrossReference()){
					List<IObject> allCrossRefs = Project.getActiveProject().getAllCrossReferencesByType(ScreenProxy.this);
					for (IObject crossRef: allCrossRefs){
						Util.releaseGroupAddrresses(crossRef);
					}
				}
				else{
					Util.releaseGroupAddrresses(ScreenProxy.this);
				}			
				for(IObject element : iscreen.getChildren()) {
					if (element.isCrossReference()) {
						removedCRs.add(element);	
						element.setParent(null);						
					}
				}
				CPResourceManager.setUsedResources(screen, null);
				if (screen.getScreenSubType() == CSType.PLAN) {
					convertToNewscreenAndFireEvent(newScreen, CSType.ROOM, removedCRs);
				}
				else {
					convertToNewscreenAndFireEvent(newScreen, CSType.ROOM5, removedCRs);
				}
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Convert to room failed", e);
				return Status.CANCEL_STATUS;
			}
			
			return Status.OK_STATUS;
		}
	
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {			
				IScreen newScreen = room;
				if (isCrossReference()) {
					List<IObject> allCrossRefs = Project.getActiveProject().getAllCrossReferencesByType(ScreenProxy.this);
					for (IObject crossRef : allCrossRefs) {
						Util.releaseGroupAddrresses(crossRef);
					}
				} else {
					Util.releaseGroupAddrresses(ScreenProxy.this);
				}
				for (IObject crossRef: removedCRs){
					crossRef.setParent(null);
				}
				CPResourceManager.setUsedResources(screen, null);
				convertToNewscreenAndFireEvent(newScreen, (CSType)newScreen.getScreenSubType(), removedCRs);
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Redo convert to room failed",e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
	
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				IScreen newScreen = iscreen;
				// The current room is saved for redo before the floor plan returns.
				room = (RoomView) realObject;
				for (IObject crossRef: removedCRs){
					crossRef.setParent(iscreen);
				}
				CPResourceManager.setUsedResources(screen, usedResources);
				convertToNewscreenAndFireEvent(newScreen, iscreenType, removedCRs);
				if (newScreen.isCrossReference()){
					List<IObject> allCrossRefs = Project.getActiveProject().getAllCrossReferencesByType(screen);
					for (IObject crossRefs: allCrossRefs){
						IPanel findUsingPanel = Util.getRoot(crossRefs);
						if (findUsingPanel != null) {
							Util.assignGroupAddrresses(crossRefs);
						}
					}
				}
				else {
					Util.assignGroupAddrresses(ScreenProxy.this);
				}
				
			} catch (Exception e) {
				exception = e;
				Util.log(Status.ERROR, "Undo convert to room failed",e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
		
		public IObject getChangedIObject() {
			return screen;
		}

		public List<IObject> getRemovedIObjects() {
			return iscreen.getChildren();
		}
		
		public String toString(){
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            sb.append(screen.getNode().getName());
            sb.append(']').append('[');
            sb.append(ObjectUtil.getPath(screen, '/'));
            sb.append(']').append('[');
            sb.append("Convert To Room"); //$NON-NLS-1$
            sb.append(']');
            if (exception != null) {
                sb.append('[').append(exception).append(']');
            }
            return sb.toString();
		}
		
	}

	public PropertyDescriptorGroup getPropertyDescriptors() {
		return realObject.getPropertyDescriptors();
	}

	public int getSelectedSubPage() {
		return realObject.getSelectedSubPage();
	}

	public String getSavePath() {
		return realObject.getSavePath();
	}

	/**
	 * Common last step of every conversion. Order matters: listeners and flags are read from the
	 * old real object before it is replaced. The event is built with the old subType before that
	 * field is updated. It is fired by the new object, which by then carries the copied listeners.
	 */
	private void convertToNewscreenAndFireEvent(IScreen newScreen,
			CSType newType, List<IObject> removedCRs) {
		setListeners(newScreen);
		if (realObject.isCrossReference()) {
			newScreen.setCrossReference(true);
		}
		if (realObject.isTemplate()) {
			newScreen.setTemplate(true);
		}

		// Only these four ipp properties move to the new screen, and only when the old one has a
		// value.
		copyIppProperty("done", realObject, newScreen); //$NON-NLS-1$
		copyIppProperty("wrapper.ipp.id", realObject, newScreen); //$NON-NLS-1$ 
		copyIppProperty(IContainer.Keys.ICON.getKey(), realObject, newScreen);
		copyIppProperty("my notes constant",realObject, newScreen); //$NON-NLS-1$
		
		realObject = newScreen;
		// The event carries the old and the new subtype; removedCRs is attached as extra data and
		// may be null.
		IObjectEvent evt = new IObjectEvent(this, null, null, subType, newType);
		evt.setAdditionalData(removedCRs);
		subType = newType;
		
		if (realObject instanceof StandardControlScreen)
			((StandardControlScreen)realObject).fireIObjectChangeEvent(evt);
		else if (realObject instanceof RoomView)
			((RoomView)realObject).fireIObjectChangeEvent(evt);
		else
			((FloorPlan)realObject).fireIObjectChangeEvent(evt);
	}
	
	/**
	 * Copy the value from the src ipp property, 
	 * to the dst value of for ipp property if not null.
	 * 
	 * @param key the ipp property key
	 * @param src the source project object
	 * @param dst the destination project object
	 */
	private void copyIppProperty(String key, IObject src, IObject dst) {
		// A null source value is skipped, so the destination keeps whatever it already had.
		Object value = src.getIppProperty(key);
		if (value != null) {
			dst.setIppProperty(key, value);
		}
	}

	public void resetConfiguration() {
		// This proxy's resource entries are deleted before the real object resets its
		// configuration.
		CPResourceManager.delete(this);
		realObject.resetConfiguration();
	}

	@SuppressWarnings("unchecked")
	public List<IObjectListener> getListeners() {
	
		// The only forwarding method here that checks for a missing real object; it returns null
		// in that case.
		return realObject == null? null : realObject.getListeners();
	}

	/**
	 * {@inheritDoc}
	 */
	public void translationTableReloaded() {
		realObject.translationTableReloaded();
	}
	
	public void setTemplate(boolean b) {

		realObject.setTemplate(b);
	}
	
	/**
	 * Registers or unregisters the image resources of the given screen in the CPResourceManager.
	 */
	private void updateCpResMan(IScreen object, boolean register, IPanel panel) {
	    CSType subType = (CSType)object.getScreenSubType();
	    switch (subType) {
        case STANDARD:
        case STANDARD5:
            // Standard screens are skipped entirely when they have no image path, on register and
            // on unregister alike.
            if (((StandardControlScreen)object).getImagePath() != null) {
                if (register) {
                    CPResourceManager.registerResource(CPResourceManager.ResourceType.IMAGE, getIppInstanceId(), ((StandardControlScreen)object).getImageProperty(), object.getImagePath(), panel);
                }
                else {
                    CPResourceManager.unregisterResource(CPResourceManager.ResourceType.IMAGE, getIppInstanceId(), ((StandardControlScreen)object).getImageProperty(), object.getImagePath(), panel);
                }
            }
            break;
        case ROOM:
        case ROOM5:
            String[] pages = object.getSubPageNames();
            int selectedPage = object.getSelectedSubPage();
            // Each page is selected in turn because getImagePath reports the selected page's
            // image. For three pages with page 1 selected, pages 0, 1 and 2 are visited and page 1
            // is selected again afterwards.
            for (int i = 0; i < pages.length; i++) {
                object.selectSubPage(null, i);
                if (register) {
                    // Registration skips pages without an image; unregistration runs for every
                    // page.
                    if (object.getImagePath() != null) {
                        CPResourceManager.registerResource(CPResourceManager.ResourceType.IMAGE, getIppInstanceId(), ((RoomView)object).getImageProperty(i), object.getImagePath(), panel);
                    }
                }
                else {
                    CPResourceManager.unregisterResource(CPResourceManager.ResourceType.IMAGE, getIppInstanceId(), ((RoomView)object).getImageProperty(i), object.getImagePath(), panel);
                }
            }
            object.selectSubPage(null, selectedPage);
            break;
        case PLAN:
        case PLAN5:
            pages = object.getSubPageNames();
            selectedPage = object.getSelectedSubPage();
            for (int i = 0; i < pages.length; i++) {
                object.selectSubPage(null, i);
                if (register) {
                    if (object.getImagePath() != null) {
                        CPResourceManager.registerResource(CPResourceManager.ResourceType.IMAGE, getIppInstanceId(), ((FloorPlan)object).getImageProperty(i), object.getImagePath(), panel);
                    }
                }
                else {
                    CPResourceManager.unregisterResource(CPResourceManager.ResourceType.IMAGE, getIppInstanceId(), ((FloorPlan)object).getImageProperty(i), object.getImagePath(), panel);
                }
            }
            object.selectSubPage(null, selectedPage);
            break;
        default:
            break;
        }
	}
	
	
	/**
	 * Builds print tables for this screen and, when asked, for its children. A standard screen
	 * that is not a floor-plan type gets a property table with a type row, and its operation
	 * children add coordinate rows to it. Other screens use their real object's tables without
	 * coordinate rows.
	 */
	public List<IPrintData> getPrintInfo(boolean printChildrenInfo, int infoToPrint) {

        
        List<IPrintData> printableTables = new ArrayList<IPrintData>();
        PrintTableData table;
        boolean addCoordinates = true;
        table = null;
        // SCREEN selects the properties information
        boolean print = (infoToPrint & IppPrintDetailsDialog.SCREEN)>0;
        if (print) {
            //All the screens use a different approach except for Standard
        	if (type != IScreen.Types.FLOOR_PLAN_SCREEN && (subType == CSType.STANDARD || subType == CSType.STANDARD5)){
                table = ObjectUtil.getPropertiesPrintTable(this);
                table.addRow(com.zennotec.ipp.core.Messages.getString("printAll.type"), getScreenType());  //$NON-NLS-1$
                
                printableTables.add(table);
            }
        	else {
                // Use the real object properties print info
                List<IPrintData> realObjTables = realObject.getPrintInfo(printChildrenInfo, infoToPrint);
                // The first returned table is kept as table, so the real object must return at
                // least one.
                table = (PrintTableData) realObjTables.get(0);
                printableTables.addAll(realObjTables);
                addCoordinates = false; 
            }
        }

        // Children are visited even when the SCREEN bit is off; table is then null and no
        // coordinate rows are added.
        if (printChildrenInfo) {
            Vector<IObject> children = getChildren();
            for (Iterator<IObject> it = children.iterator(); it.hasNext();) {
                IObject child = it.next();
                if (addCoordinates && table != null && child instanceof BasicOperation) {
                	BasicOperation operation = (BasicOperation)child;
                    // An operation at x 2 and y 3 adds a row keyed "2/3", with its displayable
                    // operation name and its name as the value.
                    table.addRow(operation.getX()+"/"+operation.getY(), operation.getDisplayableOperationName()+':'+child.getName()); //$NON-NLS-1$
                }
                // Each child is asked for its own details as well as its children's, and its
                // non-null tables are appended in order.
                List<IPrintData> childTables = child.getPrintInfo(true, infoToPrint);
                if (childTables != null) {  
                    printableTables.addAll(childTables);
                }
            }
        }
        
        return printableTables;
	}

	public String getPluginId() {
		return "com.zennotec.ipp.objects";
	}

	public boolean isPanelCompatible(IPanel panel) {
		return realObject.isPanelCompatible(panel);
	}

	public boolean isCrossReferenceSupported() {
		return realObject.isCrossReferenceSupported();
	}

	public boolean isTemplateSupported() {
		return realObject.isTemplateSupported();
	}

	public boolean isPasteboardSupported() {
		return realObject.isPasteboardSupported();
	}
	
	/**
	 * The proxy is its own proxy; setProxy below ignores its argument.
	 */
	public IScreen getProxy() {
		return this;
	}

	@Override
	public void setProxy(IScreen proxy) {

		
	}
	

	/**
	 * Re-registers the parent panel as config node listener of the real object.
	 *
	 * @param parent the new parent
	 */
	public void setParentListeners(IGenericContainer parent) {
        // The parent argument is not used; the panel is found from this proxy's current parent
        // chain and must implement ConfigNodeListener.
        IPanel panel = ObjectUtil.getParentPanel(this);
        if (panel != null  && realObject != null) {
        	// The panel is removed before it is added, so calling this more than once leaves a
        	// single registration on the node.
        	realObject.getNode().removeConfigNodeListener((ConfigNodeListener) panel);
			realObject.getNode().addConfigNodeListener((ConfigNodeListener) panel);
        }
		

	}

}
