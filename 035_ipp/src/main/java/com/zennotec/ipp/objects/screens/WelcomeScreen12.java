package com.zennotec.ipp.objects.screens;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectEventDispatcher;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.NotSupportedFeatureException;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.ResourceEntry;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.panels.Panel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class WelcomeScreen12 extends ScreenProxy12 implements MetaDataListener {

	static final String CONFIG_NAME = "CP-WELCOME";
	private static final String SAVE_PATH = "always_present" + "/" + "applications";
	// save file name=configName+"/config.xml"
	private static final String SAVE_FILE = "configuration" + "/" + SAVE_PATH + "/" + CONFIG_NAME + "/config.xml";
	private static final String TITLE_PD_ID = CONFIG_NAME + ".TITLE";	
	private int savesCount;
	static final String MY_NOTES = "my notes constant";
	

	/**
	 * Creates a welcome screen without a parent.
	 */
    public WelcomeScreen12() throws IPPObjectOperationException {
    	this(null);
    }

    /**
     * Creates a welcome screen attached to the given parent.
     * @throws IPPObjectOperationException
     */
    public WelcomeScreen12(IObject parent) throws IPPObjectOperationException {
		super(CSType.STANDARD5, null);
		this.parent = (IGenericContainer)parent;
		setParentListeners((IGenericContainer)parent);
		// Configuring the real object is kept out of the undo history; the finally turns recording
		// back on even if setRealObjectCfg throws.
		DoManager.getInstance().stopAddToHistoryState();
		try {
		    setRealObjectCfg(true);
		} finally {
			DoManager.getInstance().startAddToHistoryState();
		}
    }

	/**
	 * Copy constructor
	 */
	private WelcomeScreen12(IPanel parent, WelcomeScreen12 source) throws IPPObjectOperationException {
		super(CSType.STANDARD5, null);
		this.parent = parent;
		realObject = (IScreen)source.realObject.create(parent);
		setParentListeners(parent);
		setRealObjectCfg(true);
		// Move children over
		if(realObject.getScreenType() == IScreen.Types.CONTROL_SCREEN) {
			// Children of a control screen are re-parented to this proxy so that they report the
			// proxy, not the real screen, as their parent.
			for(IObject element : realObject.getChildren()) {
				element.setParent(this);
			}
		}
		if(realObject instanceof StandardControlScreen) {
			((StandardControlScreen)realObject).setProxy(this);
		} else if (realObject instanceof FloorPlan){
			((FloorPlan)realObject).setProxy(this);
			type = IScreen.Types.FLOOR_PLAN_SCREEN;			
		}
		// Keep the following changes out of the undo history.
		DoManager.getInstance().stopAddToHistoryState();
		try {
			CPResourceManager.copy(source, this);
			if (realObject instanceof FloorPlan){
				((FloorPlan)realObject).loadLocalizedConfiguration();
			}
		} finally {
			DoManager.getInstance().startAddToHistoryState();
		}		
		// Registers this copy for metadata changes so that edits to the title descriptor reach
		// iObjectStateChanged().
		MetaDataManager.addWeakMetaDataListener(this);
	}

	@Override
	public String getSubType() {
		return IScreen.Types.WELCOME_SCREEN.toString();
	}

	@Override
	public String getLocalizedSubType() {
		return Messages.getString("printAll.welcome.screen"); //$NON-NLS-1$
	}
	@Override
	public Status addSubPage(String name, int id) {
		// The base class may replace realObject when sub pages change; a new real object must get
		// the welcome config name again.
		IScreen tmp= realObject;
		Status res = super.addSubPage(name, id);
		if(tmp!=realObject) {
			setRealObjectCfg(true);
		}
		return res;
	}

	@Override
	public List<IObject> removeSubPage(int index) throws IPPObjectOperationException {
		IScreen tmp = realObject;
		List<IObject> res = super.removeSubPage(index);
		if(tmp != realObject) {
			setRealObjectCfg(true);
		}
		return res;
	}

	@Override
	public void save(IPanel panel, ZipOutputStream out) 
	throws IOException {
		IPanel root = Util.getRoot(this);
		// Each save pass has a number taken from the root panel. Once this screen has written its
		// entry for a number, later calls with the same or a lower number only record it and
		// return, so the fixed entry is written once per pass. Example: savesCount 3 and current
		// number 3 skips; current number 4 writes and then stores 4.
		if (root != null && root.getCurrentSaveNumber() <= savesCount)
		{
			savesCount = root.getCurrentSaveNumber();
			return;
		}	
		if(realObject instanceof FloorPlan) {
			realObject.getNode().setProperty("IPP_UID", ippInstanceId);
			realObject.save(panel, out);
		} else {
			// save the data to store into xml node of real object
			realObject.getNode().setProperty("IPP_UID", ippInstanceId);
			// Let's save real real object but with path of proxy
			ZipEntry zEntry = new ZipEntry(SAVE_FILE);		
			out.putNextEntry(zEntry);
			ConfigNode.toXML(realObject.getNode(), out);
			// We also have to save children
			Vector<IObject> children = realObject.getChildren();
			if(children != null) {
				for(IObject o : children) {
					o.save(panel, out);
				}
			}
		}
		out.closeEntry();
		out.flush();
		// Recording the number only after a full write means a write that throws is tried again in
		// the next call of the same pass.
		if (root != null) {
			savesCount = root.getCurrentSaveNumber();
		}
	}

	
	@Override
	public IObject create(IGenericContainer parent) throws IPPObjectOperationException {
		return new WelcomeScreen12((IPanel)parent, this);
	}
	
	/**
	 * Renames the real object's config node to CONFIG_NAME, the name under which the screen is
	 * stored and looked up.
	 */
	private void setRealObjectCfg(boolean setTitle) {
		ConfigNode n = realObject.getNode();
		n.setName(CONFIG_NAME);

	}

	@Override
	public Object getScreenSubType() {
		return realObject.getScreenSubType();
	}
	@Override
	public IScreen.Types getScreenType() {
		return IScreen.Types.WELCOME_SCREEN;
	}

	@Override
	public List<IObject> switchType(IScreen.Types major, CSType minor) {
		SwitchTypeOperation operation = new SwitchTypeOperation(
				com.zennotec.ipp.impl.objects.Messages.getString("ScreenProxy.convert.operation"), major, this); 
		DoManager.getInstance().execute(operation);
		return null;
	}
	
	@Override
	public void setName(String name) {
		// Update the corresponding pd value
		PropertyDescriptor pd = (PropertyDescriptor)MetaDataManager.get(TITLE_PD_ID);
		// The name lives in the title property descriptor; getName() reads it back from there.
		pd.setValue(this, name);
		
		// Fire the name change event at the real screen (will then be propagated).
		IObjectEvent evt = new IObjectEvent(null, this,	IObjectEvent.Type.IOBJECT_NAME_CHANGE, -1);
		((AbstractObject)realObject).fireIObjectEvent(evt);
	}

	@Override
	public String getName() {
		return ((PropertyDescriptor)MetaDataManager.get(TITLE_PD_ID)).getCurrentValue(this).toString();
	}

	@Override
	public int getInstanceID(IPanel panel) {
		return -1;
	}
	
	@Override
	public void add(IObject element) throws IPPObjectOperationException {
        realObject.add(getApplicationFromPanel(element));
	}

	@Override
	public List<IObject> set(IObject element, int x, int y, boolean allowOverwrite) throws IPPObjectOperationException {
		if(element instanceof IApplication) {
			// The parent panel listens to the application's events on behalf of the proxy.
			((IApplication)element).addIObjectChangeListener((IObjectListener)ObjectUtil.getParentPanel(this));
		}
		return realObject.set(getApplicationFromPanel(element), x, y, allowOverwrite);
	}
	@Override
	public IObject load(IPanel panel, ZipFile file, int id, 
			Properties ippProps)
		throws IllegalArgumentException, IOException, NotSupportedFeatureException {
		// The first child of the stored node names the screen kind; any name other than the
		// standard config name or "PLAN" is rejected with IllegalArgumentException.
		ZipEntry entry = file.getEntry(SAVE_FILE);
		ConfigNode configuration = ConfigNode.fromXML(file.getInputStream(entry));
	    
		// Get unique IPP id to update current IPP uid 
		Integer uid = (Integer)configuration.getProperty("IPP_UID");
	    if( uid != null) {
	    	// Advances the instance id counter from the stored uid so that ids handed out later do
	    	// not clash with loaded ones.
	    	ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
	    }
	    
	    // Load specific screen configuration
	    ConfigNode typeNode = configuration.getChildAt(0);
        String typeNodeName = typeNode.getName();
        try {
        	if(typeNodeName.equals(CSType.STANDARD.getConfigName())) {
        		realObject = new StandardControlScreen(CSType.STANDARD5);
        		realObject.setParent(panel);
        		((StandardControlScreen)realObject).loadConfiguration(panel, file, configuration, ippProps);
        		((StandardControlScreen)realObject).setProxy(this);
				type = IScreen.Types.CONTROL_SCREEN; 
				subType = CSType.STANDARD;
				String imgPath = getImagePath();
				if (imgPath != null) {
					((StandardControlScreen) realObject).updateCpResourceUsage(-1, imgPath, true, panel);
				}
	    	} else if(typeNodeName.equals("PLAN")){
				// Delete old reference in CP Resource Manager before replacing the realObject
				CPResourceManager.delete(this);
	    		FloorPlan fp = new FloorPlan(CSType.PLAN5, null, true);
				realObject = (IScreen) fp.loadConfiguration(panel, null, file, configuration);
	    		realObject.setParent(panel);
	    		FloorPlan plan = (FloorPlan)realObject;
				plan.setProxy(this);
				updateCpResMan(plan, true, panel);
	    		type = IScreen.Types.FLOOR_PLAN_SCREEN;
	    	} else {
	    		throw new IllegalArgumentException("Unknown type: " + typeNodeName);
	    	}
        } catch (IPPObjectOperationException e) {
        	throw new IOException("Failed to load welcome screen configuration", e); //$NON-NLS-1$
        } 
        setRealObjectCfg(false);
        // Set parent of the children to the Proxy 
        if(type == IScreen.Types.CONTROL_SCREEN) {
        	// Only OPERATION children are re-parented to the proxy; other children keep the parent
        	// given during loading.
        	for(IObject child : getChildren()) {
        		if(child.getType() == IObject.Type.OPERATION) {
        			child.setParent(this);
        		}
        	}
           	
        }
        Object isRootProperty = getProperty("IS_ROOT"); //$NON-NLS-1$
        // IS_ROOT defaults to true only when the loaded configuration does not already set it.
        if( isRootProperty == null) {
        	setProperty("IS_ROOT", true); //$NON-NLS-1$
        }
        return this;
	}
	@Override
	public String getSavePath() {
		return SAVE_PATH;
	}

	@Override
	public final void saveAsTemplate(File file) {
	    // Cannot save Welcome Screen as template
	}
    @Override
    public final void saveAsTemplate(File file, boolean editTemplate) {
        // Cannot save Welcome Screen as template
    }

	@Override
	public final boolean isTemplate() {
		return false;
	}

	/**
	 * Returns a (standard) CS application that corresponds to the real type of <code>element</code>
	 * (e.g. precision ligth if element is a compact precision for example).
	 * Returns <code>element</code> if:
	 * <li> <code>element</code> is not a compact application
	 * <li> this welcome screen is not a standard CS
	 * <li> the current standard CS doesn't have a copy of <code>element</code>
	 */
	public IObject getApplicationFromPanel(IObject element) {
		// Compact applications are mapped to the panel's application of the same real class. The
		// list is scanned in order and the identity check is made per entry, so an earlier entry
		// of the same class wins over the element itself placed later.
		if(element != null && element instanceof IApplication && ((IApplication)element).isCompact()) {
			if(realObject.getScreenSubType() == CSType.STANDARD || realObject.getScreenSubType() == CSType.STANDARD5) {
				IObject parent = getParent();
				if(parent != null && parent instanceof Panel) {
					IApplication tmp = null;
					IApplication realElement = Util.getRealApp((IApplication)element);
					for(IApplication app : ((IPanel)parent).getApplications())
					{
						if( app == element) return element;
						tmp = Util.getRealApp(app);
						if (tmp.getClass() == realElement.getClass()) return app;
					}
				}
				
			}
		}
		return element;
	}	
	
	/**
	 * Undoable change of the welcome screen between control screen and floor plan. The first
	 * execute builds the new real object; undo and redo then swap the two existing objects instead
	 * of building new ones.
	 */
	private class SwitchTypeOperation extends AbstractOperation implements IDoManagerOperation {
		
		private IScreen.Types major;
		private WelcomeScreen12 screen;
		private IScreen oldScreen;
		private IScreen.Types oldType;
		private IScreen newScreen;
		private List<IObject> removedCRs =new ArrayList<IObject>();
		private List<ResourceEntry> usedResources =null;
		
		private Exception exception=null;

		public SwitchTypeOperation(String label, IScreen.Types major, WelcomeScreen12 screen) {
			super(label);
			addContext(DoManager.getDefaultContext());
			this.major = major;
			this.screen = screen;
			// keep referenced resources so that we can restore the references when undoing the change
			usedResources = CPResourceManager.getUsedResources(screen);
		}

		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			try {
				// Only control screen and floor plan are valid targets; asking for the current
				// type returns CANCEL_STATUS without changing anything.
				if (major == null || (major != IScreen.Types.CONTROL_SCREEN && major != IScreen.Types.FLOOR_PLAN_SCREEN)) {
					throw new IllegalArgumentException("Bad screen type: " + major);
				}
				// If new type is same as current type ...
				if (screen.type == major) {
					return Status.CANCEL_STATUS;
				}
				IScreen newObject = null;
				// Create a new real object that holds the configuration
				if(major == IScreen.Types.CONTROL_SCREEN) {
					try {
						// When converting to screen we create a new element
						newObject = new StandardControlScreen(screen.subType, null, realObject.getInstanceID(null), true, true);
						newObject.setParent(screen.getParent());
					} catch (IPPObjectOperationException e) {
						Util.log(IStatus.ERROR, "Failed to create standard CS", e); //$NON-NLS-1$
						throw e;
					}
				} else {
					try {
						// When converting to floor plan we create a new element
						// Must keep the same instance Id in order to copy files
						// without changing their names
						newObject = new FloorPlan(CSType.PLAN5, null, realObject.getInstanceID(null), true, true);
						newObject.setParent(screen.getParent());
					} catch (IPPObjectOperationException e) {
						Util.log(IStatus.ERROR, "Failed to create floor plan", e); //$NON-NLS-1$
						throw e;
					}
				}
				
				oldScreen = realObject;
				// As the old object will not receive screen changeEvent anymore 
				// then it won't be able to remove parent group address, therefore 
				// we make sure that the group addresses here will be removed
				Util.releaseGroupAddrresses(WelcomeScreen12.this);
				// Re-assign listeners
				setListeners(newObject);
				CPResourceManager.setUsedResources(screen, null);
				// Fix the CR flag
				if (realObject.isCrossReference()) {
					newObject.setCrossReference(true);
				}
				realObject = newObject;
				setRealObjectCfg(true);
				oldType = screen.type;
				screen.type = major;
				//Inform the listeners
				IObjectEvent evt = new IObjectEvent(screen,	oldType, major, null, null);				
				// Handle the old children before firing the event
				if (oldScreen instanceof StandardControlScreen){
					for (IObject child : oldScreen.getChildren()) {
						if (!(child instanceof IApplication))
							child.setParent(null);
						if (child.isCrossReference())
							removedCRs.add(child);
	                }
					// the removed cross references are passed as additional data
					evt.setAdditionalData(removedCRs);
				}

				// The StandardControlScreen.fireIObjectChangeEvent() is needed to have group addresses added 
				// and removed to the parent
				if(realObject instanceof StandardControlScreen) {
					((StandardControlScreen)realObject).fireIObjectChangeEvent(evt);
				} else {
					((FloorPlan)realObject).fireIObjectEvent(evt);
				}
				
				// Notes carry over only when the old screen has a non-null, non-empty value.
				if (oldScreen.getIppProperties() != null)
				{
					if (oldScreen.getIppProperty(MY_NOTES) != null && !oldScreen.getIppProperty(MY_NOTES).equals(""))
					{
						realObject.setIppProperty(MY_NOTES, oldScreen.getIppProperty(MY_NOTES));						
					}
				}

			} catch (Exception e) {
				exception = e;
				Util.log(IStatus.ERROR, "Switch type from " + oldType + " to " + major + " failed.", e);	 //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			try {
				// newScreen is set by undo(), so redo always follows an undo and reuses that
				// object and the cross references collected by execute().
				IScreen newObject = newScreen;
				// Re-assign listeners
				setListeners(newObject);
				CPResourceManager.setUsedResources(screen, null);
				// Fix the CR flag
				if (realObject.isCrossReference()) {
					newObject.setCrossReference(true);
				}				
				Util.releaseGroupAddrresses(WelcomeScreen12.this);				
				realObject = newObject;
				screen.type = major;
				//Inform the listeners
				IObjectEvent evt = new IObjectEvent(screen,	oldType, major, null, null);	
				if (oldScreen instanceof StandardControlScreen){
					for (IObject child : oldScreen.getChildren()) 
						if (!(child instanceof IApplication))
							child.setParent(null);				
					evt.setAdditionalData(removedCRs);
				}

				// The StandardControlScreen.fireIObjectChangeEvent() is needed to have group addresses added 
				// and removed to the parent
				if(realObject instanceof StandardControlScreen) {
					((StandardControlScreen)realObject).fireIObjectChangeEvent(evt);
				} else {
					((FloorPlan)realObject).fireIObjectEvent(evt);
				}

			} catch (Exception e) {
				exception = e;
				Util.log(IStatus.ERROR, "Redo switch type from " + oldType + " to " + major + " failed.", e);	 //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
		
		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			try {
				IScreen newObject = oldScreen;
				// save current object, for redo operation
				newScreen = realObject;
				Util.assignGroupAddrresses(WelcomeScreen12.this);
				// Re-assign listeners
				setListeners(newObject);
				// Restores the resource usage captured when the operation was created.
				CPResourceManager.setUsedResources(screen, usedResources);
				// Fix the CR flag
				if (realObject.isCrossReference()) {
					newObject.setCrossReference(true);
				}
				realObject = newObject;
				screen.type = oldType;

				IObjectEvent evt = new IObjectEvent(screen,	major, oldType, null, null); 

				// The StandardControlScreen.fireIObjectChangeEvent() is needed to have group addresses added 
				// and removed to the panel
				Util.assignGroupAddrresses(oldScreen);
				if (oldScreen instanceof StandardControlScreen){
					// Children of the restored control screen are attached to the proxy again.
					for (IObject child : oldScreen.getChildren()) 
						child.setParent(screen);
					// the removed cross references are passed as additional data
					evt.setAdditionalData(removedCRs);
				}
				if(realObject instanceof StandardControlScreen) {
					((StandardControlScreen)realObject).fireIObjectChangeEvent(evt);
				} else {
					((FloorPlan)realObject).fireIObjectEvent(evt);
				}

			} catch (Exception e) {
				exception = e;
				Util.log(IStatus.ERROR, "Undo Switch type from " + oldType + " to " + major +  " failed.", e);	 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		@Override
		public IObject getChangedIObject() {
			return screen;
		}

		@Override
		public List<IObject> getRemovedIObjects() {
			return null;
		}
		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			// Write object name
			sb.append('[');
			sb.append(screen.getNode().getName());
			// Write object path
			sb.append("]["); //$NON-NLS-1$
			sb.append(ObjectUtil.getPath(screen, '/'));
			// Write method name
			sb.append("]["); //$NON-NLS-1$
			sb.append("Switch type"); //$NON-NLS-1$
			// Write parameters
			sb.append("]["); //$NON-NLS-1$
			sb.append("OLD_TYPE=" + (oldType == null ? "null" : oldType.toString()) + ", NEW_TYPE=" + (major == null ? "null" : major.toString())); //$NON-NLS-1$
			sb.append(']');
			if(exception != null) {
				sb.append( "[" + exception + "]"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return sb.toString();
		}
	}
	
	public void iObjectStateChanged(MetaDataEvent evt) {
		PropertyDescriptor pd = (PropertyDescriptor)MetaDataManager.get(TITLE_PD_ID);
		// Only changes to this screen's title descriptor are passed on, as a name change to the
		// proxy's listeners.
		if(pd.equals(evt.getSource())) {
			IObjectEvent event = new IObjectEvent(null, this,
					IObjectEvent.Type.IOBJECT_NAME_CHANGE, -1);
			IObjectEventDispatcher.fireEvent(event, getListeners());
		}
	}

	@Override
	public void translationTableReloaded() {
		if(realObject instanceof FloorPlan) {
			realObject.translationTableReloaded();
		}
	}
	
	/**
	 * Updates CP Resource Manager ressource usage for this welcome
	 * screen. 
	 * @param plan the plan screen that holds the file resources
	 * @param register whether the resources must be setup (true) or
	 * unregistered in CP Resource Manager.
	 * @param panel the panel in which the resources are registered or unregistered.
	 */
	private void updateCpResMan(FloorPlan plan, boolean register, IPanel panel) {
		// Each sub page is selected in turn to reach its image.
		String[]  pages = plan.getSubPageNames();
		int selectedPage = plan.getSelectedSubPage();
		for (int i = 0; i < pages.length; ++i){
			plan.selectSubPage(null, i);
			if (register) {
				// Registration skips pages without an image; unregistration is called for every
				// page.
				if(plan.getImagePath() != null) {
					CPResourceManager.registerResource(CPResourceManager.ResourceType.IMAGE, getIppInstanceId(), plan.getImageProperty(i), plan.getImagePath(), panel);
				}
			} else {
				CPResourceManager.unregisterResource(CPResourceManager.ResourceType.IMAGE, getIppInstanceId(), plan.getImageProperty(i), plan.getImagePath(), panel);
			}
		}
		//re-select the previously selected page.
		plan.selectSubPage(null, selectedPage);
	}
}
