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
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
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

/**
 * The Welcome Screen. It is a proxy for a standard control screen or a floor
 * plan and is saved in the configuration subdirectory.
 */
public class WelcomeScreen extends ScreenProxy implements MetaDataListener {

	/**
	 * Both the node name and a directory in SAVE_FILE, which resolves to
	 * "configuration/always_present/applications/CP-WELCOME/config.xml".
	 */
	static final String CONFIG_NAME = "CP-WELCOME";
	/** CP Resource Manager path to save the file to */
	private static final String SAVE_PATH = "always_present/applications";
	/** the filename under which this object is saved on disk */
	private static final String SAVE_FILE = "configuration/" + SAVE_PATH
			+ "/" + CONFIG_NAME + "/config.xml";
	/**
	 * Metadata id of the descriptor that holds the screen title; getName, setName and the metadata
	 * listener all go through it.
	 */
	private static final String TITLE_PD_ID = "CP-WELCOME.TITLE";
	/**
	 * Root save number at the last completed write; compared against the root's current number to
	 * skip repeat writes.
	 */
	private int savesCount;
	/**
	 * Property key whose non-empty value is carried from the old real screen to the new one on a
	 * type switch.
	 */
	static final String MY_NOTES = "my notes constant";

	/**
	 * Initialization constructor
	 * 
	 * @throws IPPObjectOperationException
	 */
	public WelcomeScreen() throws IPPObjectOperationException {
		this(null);
	}

	/**
	 * Initialization constructor in a parent container.
	 * 
	 * @param parent
	 *            the parent container
	 * @throws IPPObjectOperationException
	 */
	public WelcomeScreen(IObject parent) throws IPPObjectOperationException {
		super(null);
		this.parent = (IGenericContainer) parent;
		// prevent cfg changes caused by this call to be added to do manager
		// history
		DoManager.getInstance().stopAddToHistoryState();
		// The finally block turns history recording back on even if renaming the node throws.
		try {
			this.setRealObjectCfg(true);
		}
		finally {
			DoManager.getInstance().startAddToHistoryState();
		}
	}

	/**
	 * Private constructor for object creation.
	 * 
	 * @param parent
	 *            The parent container
	 * @param other
	 *            The object to create this object as copy from
	 * @throws IPPObjectOperationException
	 */
	private WelcomeScreen(IPanel parent, WelcomeScreen other)
			throws IPPObjectOperationException {
		super(null);
		this.parent = parent;
		realObject = (IScreen) other.realObject.create(parent);
		setRealObjectCfg(true);

		// Children of a control screen are re-parented to this proxy so they point at the proxy
		// and not at the inner screen.
		if (realObject.getScreenType() == IScreen.Types.CONTROL_SCREEN) {
			for (IObject element : realObject.getChildren()) {
				element.setParent(this);
			}
		}

		if (realObject instanceof StandardControlScreen) {
			((StandardControlScreen) realObject).setProxy(this);
		}
		else if (realObject instanceof FloorPlan) {
			((FloorPlan) realObject).setProxy(this);
			type = IScreen.Types.FLOOR_PLAN_SCREEN;
			// prevent cfg changes caused by this call to be added to do manager
			// history
			DoManager.getInstance().stopAddToHistoryState();
			try {
				// copy all images to cpResManager
				CPResourceManager.copy(other, this);
			}
			finally {
				DoManager.getInstance().startAddToHistoryState();
			}
			((FloorPlan) realObject).loadConfiguration(parent, this, null, realObject
					.getNode());
		}
		if (!(realObject instanceof FloorPlan)) {
			// prevent cfg changes caused by this call to be added to do manager
			// history
			DoManager.getInstance().stopAddToHistoryState();
			try {
				// copy all images to cpResManager
				CPResourceManager.copy(other, this);
			}
			finally {
				DoManager.getInstance().startAddToHistoryState();
			}
		}
		// Weak registration, so the metadata manager does not keep this screen alive; used to
		// report title changes.
		MetaDataManager.addWeakMetaDataListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.objects.screens.ScreenProxy#getSubType()
	 */
	public String getSubType() {
		return IScreen.Types.WELCOME_SCREEN.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.core.objects.AbstractObject#getLocalizedSubType()
	 */
	public String getLocalizedSubType() {
		return Messages.getString("printAll.welcome.screen");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.objects.screens.ScreenProxy#addSubPage(java.lang.String,
	 *      int)
	 */
	public Status addSubPage(String title, int index) {
		// The previous reference tells whether the call replaced the real object; a new one needs
		// its node renamed to CONFIG_NAME.
		IScreen tmp = realObject;
		Status res = super.addSubPage(title, index);
		if (tmp != realObject) {
			// realObject changed by converting from StandardControlScreen to
			// FloorPlan
			setRealObjectCfg(true);
		}
		return res;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.objects.screens.ScreenProxy#removeSubPage(int)
	 */
	public List<IObject> removeSubPage(int index) throws IPPObjectOperationException {
		// Same replacement check as addSubPage, for the conversion in the other direction.
		IScreen tmp = realObject;
		List<IObject> res = super.removeSubPage(index);
		if (tmp != realObject) {
			// realObject changed by converting from FloorPlan to
			// StandardControlScreen
			setRealObjectCfg(true);
		}
		return res;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.core.objects.AbstractObject#save(com.zennotec.ipp.core.objects.IPanel,
	 *      java.util.zip.ZipOutputStream)
	 */
	public void save(IPanel panel, ZipOutputStream out) throws IOException {
		IPanel root = Util.getRoot(this);
		// The entry name is fixed, so writing it a second time in the same save pass would add a
		// duplicate zip entry, which ZipOutputStream rejects; a save number not above savesCount
		// means this pass already wrote it.
		if (root != null && root.getCurrentSaveNumber() <= savesCount) {
			// already saved, no need to do it again
			savesCount = root.getCurrentSaveNumber();
			return;
		}
		// set my IPP/Common id in my ConfNode
		realObject.getNode().setProperty("IPP_UID", ippInstanceId);
		// Only one welcome screen can be written per archive, since the entry name is constant.
		ZipEntry zEntry = new ZipEntry(SAVE_FILE);
		out.putNextEntry(zEntry);

		if (realObject instanceof FloorPlan) {
			// the floor plan saves itself before its configuration is written
			realObject.save(panel, out);
			ConfigNode.toXML(realObject.getNode(), out);
		}
		else {
			ConfigNode.toXML(realObject.getNode(), out);
			// if there are objects inside write them too
			Vector<IObject> children = realObject.getChildren();
			if (children != null) {
				for (IObject o : children) {
					o.save(panel, out);
				}
			}
		}
		out.closeEntry();
		out.flush();
		// Without a root the save number is not tracked, so every call writes again.
		if (root != null) {
			savesCount = root.getCurrentSaveNumber();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.impl.objects.AbstractObjectBaseImpl#create(com.zennotec.ipp.core.objects.IGenericContainer)
	 */
	public IObject create(IGenericContainer parent) throws IPPObjectOperationException {
		// The parent must be an IPanel; any other container throws ClassCastException.
		return new WelcomeScreen((IPanel) parent, this);
	}

	/**
	 * Sets the configuration name of the real object's node.
	 */
	private void setRealObjectCfg(boolean setTitle) {
		// The node is renamed to CONFIG_NAME; this must run every time realObject is replaced.
		ConfigNode node = realObject.getNode();
		node.setName(CONFIG_NAME);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.objects.screens.ScreenProxy#getScreenSubType()
	 */
	public Object getScreenSubType() {
		// The inner screen's own type, control screen or floor plan, while getScreenType always
		// reports the welcome screen type.
		return realObject.getScreenType();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.objects.screens.ScreenProxy#getScreenType()
	 */
	public IScreen.Types getScreenType() {
		return IScreen.Types.WELCOME_SCREEN;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.objects.screens.ScreenProxy#switchType(com.zennotec.ipp.core.objects.IScreen.Types,
	 *      com.zennotec.ipp.core.objects.CSType)
	 */
	public List<IObject> switchType(IScreen.Types major,
			CSType minor) {
		// Runs through DoManager so the switch lands in undo history; this method always returns
		// null.
		SwitchTypeOperation operation = new SwitchTypeOperation(
				com.zennotec.ipp.impl.objects.Messages.getString("ScreenProxy.convert.operation"),
				major,
				this);
		DoManager.getInstance().execute(operation);
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.objects.screens.ScreenProxy#setName(java.lang.String)
	 */
	public void setName(String name) {
		// The title is kept as the descriptor's value, not in the node; the change event goes to
		// the real object's listeners with this proxy as source.
		PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(TITLE_PD_ID);
		pd.setValue(this, name);
		IObjectEvent evt = new IObjectEvent(null,
				this,
				IObjectEvent.Type.IOBJECT_NAME_CHANGE,
				-1);
		((AbstractObject) realObject).fireIObjectEvent(evt);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.objects.screens.ScreenProxy#getName()
	 */
	public String getName() {
		// Requires the descriptor to hold a non-null value for this object.
		return (((PropertyDescriptor) MetaDataManager.get(TITLE_PD_ID))
				.getCurrentValue(this)).toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.objects.screens.ScreenProxy#getInstanceID(com.zennotec.ipp.core.objects.IPanel)
	 */
	public int getInstanceID(IPanel panel) {
		// A welcome screen has no panel instance id.
		return -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.core.objects.IGenericContainer#add(com.zennotec.ipp.core.objects.IObject)
	 */
	public void add(IObject element) throws IPPObjectOperationException {
		// Compact applications are swapped for the matching panel application before being added.
		realObject.add(getApplicationFromPanel(element));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.core.objects.IGenericContainer#set(com.zennotec.ipp.core.objects.IObject,
	 *      int, int, boolean)
	 */
	public List<IObject> set(IObject element,
			int row,
			int col,
			boolean allowOverwrite) throws IPPObjectOperationException {
		return realObject.set(getApplicationFromPanel(element), row, col, allowOverwrite);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.impl.objects.AbstractObjectBaseImpl#load(com.zennotec.ipp.core.objects.IPanel,
	 *      java.util.zip.ZipFile, int, java.util.Properties)
	 */
	public IObject load(
			IPanel panel,
			ZipFile file,
			int id,
			Properties ippProps)
			throws IllegalArgumentException, IOException {
		// The archive must contain SAVE_FILE; a missing entry makes getInputStream fail.
		ZipEntry entry = file.getEntry(SAVE_FILE);
		ConfigNode configuration = ConfigNode.fromXML(file.getInputStream(entry));
		// set my instance id if there is one
		Integer uid = (Integer) configuration.getProperty("IPP_UID");
		if (uid != null) {
			ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
		}

		// The first child names the screen kind: the STANDARD constant's name or "PLAN".
		ConfigNode typeNode = configuration.getChildAt(0);
		String typeNodeName = typeNode.getName();
		try {
			if (typeNodeName.equals(CSType.STANDARD.toString())) {
				realObject = new StandardControlScreen();
				realObject.setParent(panel);
				// Let CS load itself and its children, but not me (we're
				// currently doing that)
				((StandardControlScreen) realObject).loadConfiguration(panel,
						file,
						configuration,
						ippProps);
				((StandardControlScreen) realObject).setProxy(this);
				type = IScreen.Types.CONTROL_SCREEN;
				subType = CSType.STANDARD;
			}
			else if (typeNodeName.equals("PLAN")) {
				// remove all images first
				CPResourceManager.delete(this);
				realObject = (IScreen) new FloorPlan(null).loadConfiguration(panel,
						null,
						file,
						configuration);
				realObject.setParent(panel);
				FloorPlan plan = (FloorPlan) realObject;
				plan.setProxy(this);
				// store CP resources for later use
				updateCpResMan(plan, true, panel);
				type = IScreen.Types.FLOOR_PLAN_SCREEN;
			}
			else {
				// Not caught by the handler below, so an unknown kind reaches the caller.
				throw new IllegalArgumentException("Unknown type: " + typeNodeName);
			}
		}
		catch (IPPObjectOperationException ex) {
			throw new IOException("Failed to load screen: " + typeNodeName, ex);
		}
		setRealObjectCfg(false);
		// Only operation children are re-parented to the proxy after a standard screen load.
		if (type == IScreen.Types.CONTROL_SCREEN) {
			for (IObject child : getChildren()) {
				if (child.getType() == IObject.Type.OPERATION) {
					child.setParent(this);
				}
			}
		}
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.impl.objects.AbstractObjectBaseImpl#getSavePath()
	 */
	public String getSavePath() {
		return SAVE_PATH;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.core.objects.IObject#saveAsTemplate(java.io.File)
	 */
	public final void saveAsTemplate(File file) {
		// not a template
		return;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.core.objects.IObject#saveAsTemplate(java.io.File,
	 *      boolean)
	 */
	public final void saveAsTemplate(File f,
			boolean instanceBasedOnTemplateList) {
		// not a template
		return;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.core.objects.IObject#isTemplate()
	 */
	public final boolean isTemplate() {
		// never a template
		return false;
	}
	
	/**
	 * Applies only to compact applications on a standard control screen whose parent is a Panel.
	 * The element is returned unchanged if the panel already lists it; otherwise the first panel
	 * application whose real app has the same class wins; with no match the element comes back
	 * unchanged.
	 */
	private IObject getApplicationFromPanel(IObject element) {
		if (element != null
				&& element instanceof IApplication
				&& ((IApplication) element).isCompact()
				&& realObject.getScreenSubType() == CSType.STANDARD) {
			// try to match the given element with a panel application. If it matches return the panel's application
			IObject parent = getParent();
			if (parent != null && parent instanceof Panel) {
				IApplication tmp = null;
				IApplication realElement = Util.getRealApp((IApplication) element);
				for (IApplication app : ((IPanel) parent).getApplications()) {
					if (app == element) {
						return element;
					}
					else {
						tmp = Util.getRealApp(app);
						if (tmp.getClass() == realElement.getClass()) {
							return app;
						}
					}
				}
			}
		}
		return element;
	}

	/**
	 * Do/Undo/Redo operation to convert the screen
	 * 
	 */
	private class SwitchTypeOperation extends AbstractOperation
			implements IDoManagerOperation {

		private IScreen.Types major;

		/** Screen to switch type */
		private WelcomeScreen screen;

		/** Old screen */
		private IScreen oldScreen;

		/** Old type before switch */
		private IScreen.Types oldType;

		/** New screen */
		private IScreen newScreen;

		/** Cross references which were moved when switching type */
		private List<IObject> removedCRs = new ArrayList<IObject>();

		/** The resources used before the do was done */
		private List<ResourceEntry> usedResources = null;

		private Exception exception = null;

		/**
		 * Constructor which sets the given arguments
		 * 
		 * @param label
		 *            The label to show
		 * @param major
		 *            The target screen type
		 * @param welcomeScreen
		 *            The welcome screen to switch type for
		 */
		public SwitchTypeOperation(String label,
				IScreen.Types major,
				WelcomeScreen welcomeScreen) {
			super(label);
			addContext(DoManager.getDefaultContext());
			this.major = major;
			this.screen = welcomeScreen;
			// Resources are captured here, before execute clears them, so that undo can restore
			// the state from before the switch.
			this.usedResources = CPResourceManager.getUsedResources(welcomeScreen);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.core.commands.operations.AbstractOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor,
				IAdaptable info) throws ExecutionException {
			try {
				// Only control screen and floor plan are valid targets; switching to the current
				// type cancels without changing anything.
				if (major == null
						|| !(major == IScreen.Types.CONTROL_SCREEN || major == IScreen.Types.FLOOR_PLAN_SCREEN)) {
					throw new IllegalArgumentException("Bad screen type: " + major);
				}
				else if (this.screen.type == major) {
					// nothing has happened so skip this at all
					return Status.CANCEL_STATUS;
				}
				IScreen newObject = null;
				if (major == IScreen.Types.CONTROL_SCREEN) {
					// create standard control screen config node
					try {
						newObject = new StandardControlScreen(null,
								realObject.getInstanceID(null),
								true,
								true);
					}
					catch (IPPObjectOperationException ex) {
						Util.log(IStatus.ERROR, "Failed to create standard CS", ex);
						return Status.CANCEL_STATUS;
					}
				}
				else {
					// create floor plan control screen config node
					try {
						newObject = new FloorPlan(null, realObject.getInstanceID(null));
						newObject.setParent(this.screen.getParent());
					}
					catch (IPPObjectOperationException ex) {
						Util.log(IStatus.ERROR, "Failed to create floor plan", ex);
						return Status.CANCEL_STATUS;
					}
				}
				// Kept so undo can put the previous screen back.
				oldScreen = realObject;
				// deregister group addresses
				Util.releaseGroupAddrresses(WelcomeScreen.this);
				setListeners(newObject);
				// remove resources from this object for switch back to control screen
				CPResourceManager.setUsedResources(screen, null);
				// The cross-reference flag carries over to the replacement.
				if (realObject.isCrossReference()) {
					newObject.setCrossReference(true);
				}
				realObject = newObject;
				setRealObjectCfg(true);
				// create event
				oldType = this.screen.type;
				this.screen.type = major;
				IObjectEvent evt = new IObjectEvent(this.screen,
						oldType,
						major,
						null,
						null);
				// Non-application children leave the tree; cross references are collected into
				// removedCRs, which travel with the event and are reused by redo and undo.
				if (oldScreen instanceof StandardControlScreen) {
					// put cross references into the removed objects list of the event to
					// delete them from panel ids
					for (IObject child : oldScreen.getChildren()) {
						if (!(child instanceof IApplication)) {
							// remove children / CRs and other stuff from the tree
							child.setParent(null);
						}
						if (child.isCrossReference()) {
							removedCRs.add(child);
						}
					}
					evt.setAdditionalData(removedCRs);
				}
				// The event is fired on the new real object, so its listeners see the switch.
				if (realObject instanceof StandardControlScreen) {
					((StandardControlScreen) realObject).fireIObjectChangeEvent(evt);
				}
				else {
					((FloorPlan) realObject).fireIObjectEvent(evt);
				}				
				
				// the properties may not have been set at all, so check for null
				if( oldScreen.getIppProperties() != null )
				{
					// If there are properties and the "MY_NOTES" property exists then we want to ensure we keep this value 
					if( oldScreen.getIppProperty(MY_NOTES) != null && !oldScreen.getIppProperty(MY_NOTES).equals("") )
					{
						realObject.setIppProperty(MY_NOTES, oldScreen.getIppProperty(MY_NOTES));
					}					
				}
				
			}
			catch (Exception ex) {
				// Kept so toString can show the failure.
				this.exception = ex;
				Util.log(IStatus.ERROR,
						"Switch type from " + oldType + " to " + major + " failed.",
						ex);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.core.commands.operations.AbstractOperation#redo(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus redo(IProgressMonitor monitor,
				IAdaptable info) throws ExecutionException {
			try {
				// newScreen is set only in undo, so redo relies on undo having run first to
				// remember the replacement screen.
				IScreen newObject = newScreen;
				setListeners(newObject);
				// remove resources from this object for switch back to control screen
				CPResourceManager.setUsedResources(this.screen, null);
				if (realObject.isCrossReference()) {
					newObject.setCrossReference(true);
				}
				// deregister group addresses
				Util.releaseGroupAddrresses(WelcomeScreen.this);
				realObject = newObject;
				this.screen.type = major;
				IObjectEvent evt = new IObjectEvent(screen,
						oldType,
						major,
						null,
						null);
				if (oldScreen instanceof StandardControlScreen) {
					// remove cross references from former standard control screen
					for (IObject child : oldScreen.getChildren()) {
						if (!(child instanceof IApplication)) {
							child.setParent(null);
						}
					}
					// remove cross references and others from panelIds map
					evt.setAdditionalData(removedCRs);
				}
				if (realObject instanceof StandardControlScreen) {
					((StandardControlScreen) realObject).fireIObjectChangeEvent(evt);
				}
				else {
					((FloorPlan) realObject).fireIObjectEvent(evt);
				}
			}
			catch (Exception ex) {
				this.exception = ex;
				Util.log(IStatus.ERROR,
						"Redo switch type from " + oldType + " to " + major + " failed.",
						ex);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.core.commands.operations.AbstractOperation#undo(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus undo(IProgressMonitor monitor,
				IAdaptable info) throws ExecutionException {
			try {
				IScreen newObject = oldScreen;
				// The current screen is remembered so redo can reinstate it.
				newScreen = realObject;
				// reassign group addresses
				Util.assignGroupAddrresses(WelcomeScreen.this);
				setListeners(newObject);
				// reinsert and assign resources
				CPResourceManager.setUsedResources(this.screen, this.usedResources);
				if (realObject.isCrossReference()) {
					newObject.setCrossReference(true);
				}
				realObject = newObject;
				this.screen.type = oldType;
				IObjectEvent evt = new IObjectEvent(screen,
						major,
						oldType,
						null,
						null);
				// reassign group addresses
				Util.assignGroupAddrresses(oldScreen);
				if (oldScreen instanceof StandardControlScreen) {
					// put back children to the former standard control screen
					for (IObject child : oldScreen.getChildren()) {
						// Children go back under the proxy screen, matching what the constructors
						// set up.
						child.setParent(this.screen);
					}
					evt.setAdditionalData(removedCRs);
				}
				if (realObject instanceof StandardControlScreen) {
					((StandardControlScreen) realObject).fireIObjectChangeEvent(evt);
				}
				else {
					((FloorPlan) realObject).fireIObjectEvent(evt);
				}
			}
			catch (Exception ex) {
				this.exception = ex;
				Util.log(IStatus.ERROR,
						"Undo Switch type from " + oldType + " to " + major + " failed.",
						ex);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getChangedIObject()
		 */
		public IObject getChangedIObject() {
			return this.screen;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getRemovedIObjects()
		 */
		public List<IObject> getRemovedIObjects() {
			// nothing was removed only created
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			// Format: [node name][path][Switch type][OLD_TYPE=CONTROL_SCREEN,
			// NEW_TYPE=FLOOR_PLAN_SCREEN], plus [exception] after a failure.
			StringBuffer sb = new StringBuffer();
			sb.append('[');
			sb.append(this.screen.getNode().getName());
			sb.append("][");
			sb.append(ObjectUtil.getPath(this.screen, '/'));
			sb.append("][");
			sb.append("Switch type");
			sb.append("][");
			sb.append("OLD_TYPE="
					+ (oldType == null ? "null" : oldType.toString())
					+ ", NEW_TYPE="
					+ (major == null ? "null" : major.toString()));
			sb.append(']');
			if (this.exception != null) {
				sb.append("[" + this.exception + "]");
			}
			return sb.toString();
		}
	}

	/* (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.core.properties.MetaDataListener#iObjectStateChanged(com.zennotec.ipp.core.properties.MetaDataEvent) */
	public void iObjectStateChanged(MetaDataEvent evt) {
		PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(TITLE_PD_ID);
		// Only changes to the title descriptor matter; every other metadata event is ignored.
		if (pd.equals(evt.getSource())) {
			IObjectEvent event = new IObjectEvent(null,
					this,
					IObjectEvent.Type.IOBJECT_NAME_CHANGE,
					-1);
			// Goes to this proxy's listeners, whereas setName notifies the real object's
			// listeners.
			IObjectEventDispatcher.fireEvent(event, getListeners());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zennotec.ipp.core.objects.AbstractObject#translationTableReloaded()
	 */
	public void translationTableReloaded() {
		// Only floor plans receive the reload.
		if (realObject instanceof FloorPlan) {
			realObject.translationTableReloaded();
		}
	}

	/**
	 * Register or un-register images for applications located at floor plan screens
	 * 
	 * @param plan
	 *            The floor plan which possible holds an top level application
	 * @param register
	 *            true if resources should be registered or false if un-register should be
	 *            performed
	 * @param panel
	 *            The parent panel
	 */
	private void updateCpResMan(FloorPlan plan, boolean register, IPanel panel) {
		// The image path comes from the selected page, so each page is selected in turn and the
		// original selection is restored afterwards. With no pages, nothing is registered.
		String[] pages = plan.getSubPageNames();
		int selectedPage = plan.getSelectedSubPage();
		for (int i = 0; i < pages.length; i++) {
			plan.selectSubPage(null, i);
			if (register) {
				// Pages without an image are skipped when registering; unregistering does not
				// check.
				if (plan.getImagePath() != null) {
					// register resource
					CPResourceManager.registerResource(CPResourceManager.ResourceType.IMAGE,
							getIppInstanceId(),
							plan.getImageProperty(i),
							plan.getImagePath(),
							panel);
				}
			}
			else {
				// un-register resource
				CPResourceManager.unregisterResource(CPResourceManager.ResourceType.IMAGE,
						getIppInstanceId(),
						plan.getImageProperty(i),
						plan.getImagePath(),
						panel);
			}
		}
		plan.selectSubPage(null, selectedPage);
	}
}
