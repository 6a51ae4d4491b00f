package com.zennotec.ipp.objects.screens;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IGridElement;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectEventDispatcher;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.NotSupportedFeatureException;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.properties.ResourceEntry;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.impl.objects.Activator;
import com.zennotec.ipp.impl.objects.IObjectManager;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.impl.objects.applications.FeedReader;
import com.zennotec.ipp.objects.containers.BasicContainer;
import com.zennotec.ipp.objects.operations.BasicOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.graphics.Point;

/**
 * Standard implementation of the {@link IScreen} interface. This screens has no
 * subpages which simplifies its implementation. It also employs an internal
 * class {@link CSGrid} which serves as both IContainer of this screen and as
 * utility class to provide basic grid functionality for the screen. The chain of
 * containment is as follows: Panel(BasicPanel) :<br>
 * Control Screen (StandardControlScreen) :<br>
 * Grid (CSGrid) : Elements (Applications, Operations)<br>
 * The only exception from this rule is compact applications which are
 * dynamically being added and removed to the panel. And of course element
 * changes (which can affect the whole chain) like removing entire application
 * from panel, etc.
 */
public class StandardControlScreen extends AbstractObject implements IScreen {

	private static final String PKG_PATH = "/com/zennotec/ipp/objects/screens";
	public static final String CS_CONFIG_NAME = "CP-CS";
	public static final String SAVE_PATH = "configuration/multiples";

	static {
		// The screen property metadata and its localized labels are loaded once per class. The
		// file names are built from the SCREEN type name and the current localization language.
		MetaDataManager.load(IObject.Type.SCREEN.toString(), StandardControlScreen.class
				.getResourceAsStream(PKG_PATH + "/" + IObject.Type.SCREEN
						+ "_properties.xml"), BasicContainer.class
				.getResourceAsStream(PKG_PATH + "/" + IObject.Type.SCREEN + '_'
						+ MetaDataManager.getLocalizationLanguage() + ".properties"));
	}

	protected String id;
	protected int instanceId;
	protected int lastCopyId;
	protected CSType type;
	protected boolean crossReference = false;
	protected boolean template = false;
	protected int userLevel;
	protected com.zennotec.ipp.objects.screens.CSGrid grid;
	protected ScreenProxy proxy;
	protected int copyCount = 0;
	private int savesCount;
	private Hashtable<IPanel, Integer> savesCountTable;
	private boolean inNameSet;
	private String imagePath;
	private ConfigNode typeChild;
	/** Name prefix of control frame nodes */
	protected static final String CF_NODE_NAME = "CF";
	/** Name prefix of compact application nodes */
	protected static final String CA_NODE_NAME = "CA";

	/**
	 * Creates a new empty screen which is not attached to any parent.
	 * 
	 * @param screenType
	 *            the type of the screen
	 * @throws IPPObjectOperationException
	 *             any exceptions ongoing from the internal operations
	 */
	public StandardControlScreen(CSType screenType) throws IPPObjectOperationException {
		this(screenType, null);

	}

	/**
	 * Creates a new empty screen and attaches it to the provided parent
	 * configuration root. The parent can be null meaning no attachment to
	 * configuration tree. The normal positioning for the newly created screen
	 * is as a child under the provided parent.
	 * 
	 * @param screenType
	 *            the type of the screen
	 * @param parent
	 *            the parent configuration root
	 * @throws IPPObjectOperationException
	 *             if the screen could not be created or attached
	 * @see #StandardControlScreen(CSType,
	 *      IGenericContainer, int, boolean, boolean)
	 */
	public StandardControlScreen(CSType screenType, IGenericContainer parent)
			throws IPPObjectOperationException {
		this(screenType, parent, -1, true, true);

	}

	/**
	 * Creates a new screen and attaches it to the root configuration and
	 * instance ID provided. This constructor is designed to be used only from
	 * copy and load methods.
	 * 
	 * @param screenType
	 *            the type of the screen
	 * @param parent
	 *            the parent of the screen
	 * @param id
	 *            the Id of the object
	 * @param initStandard
	 *            initialize standardly, see
	 *            {@link #StandardControlScreen(CSType, IGenericContainer,
	 *            int, boolean, boolean, boolean)}
	 * @param attachToParent
	 *            attach to the parent, see
	 *            {@link #StandardControlScreen(CSType, IGenericContainer,
	 *            int, boolean, boolean, boolean)}
	 * @throws IPPObjectOperationException
	 *             if the screen could not be created or attached
	 */
	protected StandardControlScreen(CSType screenType, IGenericContainer parent, int id,
			boolean initStandard, boolean attachToParent) throws IPPObjectOperationException {
		this(screenType, parent, id, initStandard, attachToParent, false);
	}

	/**
	 * Creates a new screen and attaches it to the root configuration and
	 * instance ID provided. This constructor is designed to be used only from
	 * copy and load methods.
	 * 
	 * @param screenType
	 *            the type of the screen
	 * @param parent
	 *            the parent of the screen
	 * @param id
	 *            the Id of the object
	 * @param initStandard
	 *            initialize standardly, i.e. allocate configuration and grid
	 *            instances, this is used also in load methods
	 * @param attachToParent
	 *            attach this instance to the provided parent, this is sometimes
	 *            done from above
	 * @param template
	 *            template flag (currently not used by this constructor)
	 * @throws IPPObjectOperationException
	 *             if the screen could not be created or attached
	 */
	private StandardControlScreen(CSType screenType, IGenericContainer parent, int id,
			boolean initStandard, boolean attachToParent, boolean template)
			throws IPPObjectOperationException {
		super(parent, -1);
		// Checked after the superclass constructor because super must run first. Any parent other
		// than a panel or a container is rejected, while null is allowed.
		if (parent != null && !(parent instanceof IPanel) && !(parent instanceof IContainer)) {
			throw new IllegalArgumentException(
					"Control screen can only be added to Panels or Containers");
		}

		// Configuration layout relied on later: the node named CP-CS whose first child is the type
		// node holding the grid cells. loadConfiguration, loadFromClipboard and loadFromTemplate
		// all read that first child as the grid container.
		configuration.setName(CS_CONFIG_NAME);
		this.instanceId = IObjectManager.getInstance().getNextID(this, id);

		// Every new screen starts at user level 0, stored as a byte.
		setProperty(Keys.USER_LEVEL.getKey(), (byte) 0);

		// Without initStandard the screen has no id, type, type node or grid. Such a screen must
		// be filled in by its caller before grid-based methods are used.
		if (initStandard) {
			this.id = getType().toString() + this.instanceId;
			this.type = screenType;
			setPTypeProperty();

			typeChild = new ConfigNode();
			typeChild.setName(this.type.getConfigName());
			configuration.addChild(typeChild);
			grid = new CSGrid(this, typeChild, this.type.getRowCount(), this.type.getColumnCount());
		}

		// Attach this screen to parent configuration
		if (parent != null && attachToParent) {
			parent.add(this);
		}
	}

	@Override
	public void add(IObject child) throws IPPObjectOperationException {
		final AddOperation operation = new AddOperation(
				com.zennotec.ipp.impl.objects.Messages.getString("menu.undo.addOp"), child, grid, this); //$NON-NLS-1$
		DoManager.getInstance().execute(operation);
	}

	@Override
	public void add(IObject element, int index) throws IPPObjectOperationException {
		throw new UnsupportedOperationException();

	}

	@Override
	public void add(IObject element, IObject point, int offset)
			throws IPPObjectOperationException {
		throw new UnsupportedOperationException();

	}

	@Override
	public Status addSubPage(String name, int id) {
		throw new UnsupportedOperationException(
				"Sub pages can not be added to a Control Screen, "
						+ "switch to Swap screen or Room view");
	}

	/**
	 * Matches the last segment of SAVE_PATH.
	 */
	public String getSavePath() {
		return "multiples";
	}

	public Object getScreenSubType() {
		return type;
	}

	public IScreen.Types getScreenType() {
		return IScreen.Types.CONTROL_SCREEN;
	}

	public String[] getSubPageNames() {
		return null;
	}

	public String getTitle() {
		return (String) configuration.getProperty(Keys.TITLE.getKey());
	}

	public boolean selectSubPage(String name, int index) {
		return false;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return (String) ((PropertyDescriptor) MetaDataManager.get(CS_CONFIG_NAME + "."
				+ Keys.TITLE.getKey())).getCurrentValue(proxy == null ? this : proxy);
	}

	public void setName(String name) {
		// Guards against re-entry. Setting the title property or firing the name event can call
		// setName again, and the nested call returns immediately.
		if (inNameSet) {
			return;
		}
		inNameSet = true;
		boolean batchStarted = false;
		try {
			this.copyCount = 0;
			// The title change and its event are grouped into one forward batch, so they undo as a
			// single step.
			DoManager.getInstance().startForwardBatch();
			((PropertyDescriptor) MetaDataManager.get(CS_CONFIG_NAME + "."
					+ Keys.TITLE.getKey()))
					.setValue(proxy == null ? this : proxy, name);

			if (hasAttachedObjectListeners()) {
				IObjectEvent evt = new IObjectEvent(
						null,
						proxy == null ? this : proxy,
						IObjectEvent.Type.IOBJECT_NAME_CHANGE, -1);
				// For cross references the name event is dispatched as a batch. The batch is
				// closed in the finally block even when firing fails.
				if (crossReference) {
					IObjectEventDispatcher.startEventBatch();
					batchStarted = true;
				}
				fireIObjectEvent(evt);
			}
			DoManager.getInstance().stopForwardBatch();
		} finally {
			if (batchStarted)
				IObjectEventDispatcher.endEventBatch();
			inNameSet = false;
		}
	}

	public String getSubType() {
		return IScreen.Types.CONTROL_SCREEN.name();
	}

	public String getLocalizedSubType() {
		return com.zennotec.ipp.core.Messages.getString("printAll.control.screen");
	}

	public IObject.Type getType() {
		return IObject.Type.SCREEN;
	}

	public boolean isCrossReference() {
		return crossReference;
	}

	public boolean isTemplate() {
		return template;
	}

	public String getImagePath() {
		return imagePath;
	}

	@Override
	public IObject remove(int index, boolean resetConfig) {
		throw new UnsupportedOperationException();

	}

	public boolean remove(IObject child, boolean resetConfig) {
		final RemoveObjectOperation operation = new RemoveObjectOperation(
				Messages.getString("menu.undo.removeOp"), child, grid, this, resetConfig); //$NON-NLS-1$
		// The removal is wrapped in a backward batch, so it undoes together with related steps
		// from the same batch.
		DoManager.getInstance().startBackwardBatch();
		DoManager.getInstance().execute(operation);
		DoManager.getInstance().stopBackwardBatch();
		return operation.getRes();
	}

	public List<IObject> removeSubPage(int index) throws IPPObjectOperationException {
		return null;
	}

	public List<IObject> removeSubPage(String name) throws IPPObjectOperationException {
		return null;
	}

	@Override
	public Status setImagePath(String path) {
		final SetImagePathOperation operation = new SetImagePathOperation(
				Messages.getString("menu.undo.setValueOp"), path, this, null); //$NON-NLS-1$
		DoManager.getInstance().execute(operation);
		return operation.getResult();
	}

	public Status setSubPage(String name, int id, int index) {
		return null;
	}

	public void movePage(int currentIndex, int step) throws IndexOutOfBoundsException {
		throw new UnsupportedOperationException();

	}

	@Override
	public IObject create(IGenericContainer parent) throws IPPObjectOperationException {
		// Outside preview saving, a cross referenced screen is not copied. A wrapper around the
		// same screen, or its proxy, is registered with the project and returned in its place.
		if (isCrossReference()
				&& !CPResourceManager.getSaveContext().equals(
						CPResourceManager.SaveContext.PREVIEW)) {
			ControlScreenWrapper wrapper = new ControlScreenWrapper(
					proxy != null
					? proxy
							: this);
			wrapper.setParent(parent);
			Project.getActiveProject().addCrossReference(wrapper);
			return wrapper;
		}

		StandardControlScreen res = null;
		final CSType type = this.type;
		res = new StandardControlScreen(type, null, -1, true, proxy == null);

		// Add all children, i.e. CFs
		final List<IObject> elements = grid.getElements();
		// The copy's parent is set to the target only while its elements are placed, so they
		// resolve against the target panel. It is then restored to the parent it had at
		// construction.
		final IGenericContainer oldParent = res.parent;
		res.setParent(parent);

		if (imagePath != null) {
			res.setImagePath(imagePath);
		}

		for (IObject element : elements) {
			IObject newElement = null;
			// Applications are never copied. The target panel's application with the same real
			// class is reused. If the panel has none, null is placed at that cell. This branch
			// requires the target parent to be an IPanel.
			if (!(element instanceof IOperation)) {
				IApplication realElement = Util.getRealApp((IApplication) element);
				// Locate application on the parent and set newElement to that
				// Otherwise element will be set to null

				final IPanel newPanel = (IPanel) parent;
				for (IApplication app : newPanel.getApplications()) {
					final IApplication realApp = Util.getRealApp(app);
					if (realApp.getClass() == realElement.getClass()) {
						newElement = app;
						break;
					}
				}
			} else {
				newElement = element.create(res);
			}
			// The newElement could be null
			Point p = getCoordinates(element);
			// Placing elements while building the copy must not add entries to the undo history.
			// The state is restored in finally even if set throws.
			DoManager.getInstance().stopAddToHistoryState();
			try {
				res.set(newElement, p.x, p.y, false);
			} finally {
				DoManager.getInstance().startAddToHistoryState();
			}
		}
		res.setParent(oldParent);

		copyCount++;
		// The copy takes its name without an undo entry; the user level is copied afterwards.
		DoManager.getInstance().stopAddToHistoryState();
		res.setName(getName());
		DoManager.getInstance().startAddToHistoryState();
		res.setProperty(Keys.USER_LEVEL.getKey(),
				getProperty(Keys.USER_LEVEL.getKey()));
		if (ippProps != null) {
			// The copy gets its own Properties instance, so later changes to either screen's ipp
			// properties do not affect the other.
			res.ippProps = (Properties) ippProps.clone();
		}
		this.lastCopyId = res.getInstanceID(null);
		removeElementGAsIfNeeded(res, parent);
		return res;
	}

	/**
	 * Removes the Gray Area nodes from the children of the copy when needed
	 * 
	 * @param copy
	 *            the copy of this screen
	 * @param copyParent
	 *            the parent of the copy
	 */
	protected void removeElementGAsIfNeeded(StandardControlScreen copy, IObject copyParent) {
		// Gray area nodes are stripped from the copy's children only when the copy stays under
		// this screen's own non-null root and there are no cross references. They are also
		// stripped when the target root matches the existing cross references. Cross referenced
		// children are always left untouched.
		final IPanel myRoot = Util.getRoot(proxy == null ? this : proxy);
		final IPanel copyRoot = Util.getRoot(copyParent);
		final List<IObject> allCrossReferences = Project
				.getActiveProject().getAllCrossReferencesByType(
						proxy == null
								? this
										: proxy);
		// Same root without CRs, or matching previous CRs
		if ((myRoot == copyRoot && myRoot != null && allCrossReferences == null)
				|| (allCrossReferences != null && Util.checkPreviousCrossReferences(
						copyRoot, allCrossReferences, true))) {
			// Dont process cross references
			for (IObject obj : copy.getChildren()) {
				if (!obj.isCrossReference()) {
					// Iterate through all children and remove GA frames from
					// all application
					Util.removeGANodes(obj.getNode(), obj, true);
				}
			}
		}
	}

	/**
	 * Operations are replaced by their own templates, while applications are placed as the same
	 * instances. Returns null if placement fails.
	 */
	public IObject createTemplate() {
		StandardControlScreen template = null;
		try {
			// create template with right type
			template = new StandardControlScreen(type);
			// copy config node
			Util.copyConfigNode(getNode(), template.getNode());
			// populate operations
			Vector<IObject> children = getChildren();
			for (IObject child : children) {
				Point point = grid.getCoordinates(child);
				DoManager.getInstance().stopAddToHistoryState();
				if (child instanceof BasicOperation) {
					template.set(child.createTemplate(), point.x, point.y, false);
				} else {
					template.set(child, point.x, point.y, false);
				}
				DoManager.getInstance().startAddToHistoryState();
			}
			template.template = true;
			return template;
		} catch (IPPObjectOperationException e) {
			Util.log(IStatus.ERROR, "Failed to create template from: " + this, e);
			return null;
		}
	}

	public Vector<IObject> getChildren() {
		// Returns a copy of the grid elements
		List<IObject> children = grid != null ? grid.getElements() : null;
		return children == null ? null : new Vector<IObject>(children);
	}

	@Override
	public Status isValid() {
		Status res = null;
		// nothing can be invalid
		res = Util.makeStatus(IStatus.OK, null, null);
		return res;
	}

	public IObject load(final IPanel root, final ZipFile file, final int id,
			Properties ippProps) throws IllegalArgumentException, IOException,
			NotSupportedFeatureException {
		StandardControlScreen res = null;
		try {
			// The stored id is passed on so the loaded screen keeps its saved instance id. The
			// screen is built without attaching to root.
			res = new StandardControlScreen(type, root, id, true, false);
		} catch (IPPObjectOperationException e) {
			Util.log(IStatus.ERROR, "Failed to create a new control screen for load", e);
		}
		final ZipEntry cfgEntry = new ZipEntry(SAVE_PATH
				+ "/" + CS_CONFIG_NAME + "/" + id
				+ ".xml");
		final ConfigNode resCfg = ConfigNode.fromXML(file.getInputStream(cfgEntry));
		ConfigNode standard = resCfg.getChild("STANDARD");
		Object imgProp = (String) standard
				.getProperty(Keys.ROOM_VIEW_PATH.getKey());
		// The room image is registered with the root before the configuration is loaded.
		if (imgProp != null) {
			res.updateCpResourceUsage(-1, (String) imgProp, true, root);
		}

		res.loadConfiguration(root, file, resCfg, ippProps);
		return res;
	}

	public IObject loadFromClipboard(File file) throws IllegalArgumentException,
			NotSupportedFeatureException {
		StandardControlScreen res = null;
		FileInputStream in = null;
		ConfigNode resCfg = null;
		try {
			res = new StandardControlScreen(type);
			in = new FileInputStream(file);
			resCfg = ConfigNode.fromXML(in);

			// The whole configuration is replaced by the clipboard copy, and the grid is pointed
			// at its first child, the type node.
			res.configuration = resCfg;
			res.grid.container = res.configuration.getChildAt(0);
			res.typeChild = res.grid.container;

			final int elementsCount = res.grid.container.getChildrenCount();
			for (int i = 0; i < elementsCount; i++) {
				final ConfigNode elementNode = res.grid.container.getChildAt(i);
				// Only control frame nodes are expected in clipboard and template data. Anything
				// else aborts the load.
				if (!elementNode.getName().startsWith(CF_NODE_NAME)) {
					// only control frames are expected here
					throw new RuntimeException("Bad node type: " + elementNode.getName());
				}

				String type = (String) elementNode.getProperty(Keys.CF_TYPE.getKey());
				int id = ((Integer) elementNode.getProperty(Keys.CF_ID.getKey()));
				int y = ((Integer) elementNode.getProperty(Keys.CELL_Y.getKey()));
				int x = ((Integer) elementNode.getProperty(Keys.CELL_X.getKey()));
				final int nodeId = Integer.parseInt(elementNode.getName().substring(
						CF_NODE_NAME.length()));
				// Control frame files sit beside the screen's directory in the clipboard layout.
				// For example, ".../clip/CP-CS/4.xml" with type "T" and id 9 resolves to
				// ".../clip/T/9.xml".
				final File cfFile = new File(file.getParentFile().getParentFile(), type
						+ "/"
						+ id + ".xml");
				final Class cfClass = IObjectManager.getInstance().getIObjectClass(
						type, false);
				IOperation cf = null;
				try {
					cf = (IOperation) cfClass.newInstance();
				} catch (InstantiationException ie) {
					// Should not happen
				} catch (IllegalAccessException iae) {
					// Should not happen
				}
				cf = (IOperation) cf.loadFromClipboard(cfFile);
				try {
					// Convert right away size-1 because x and y from config
					// file
					// start from 1,1
					res.grid.set(cf, --x, --y, true, nodeId);
				} catch (IPPObjectOperationException ie) {
					// We ignore this exception, we do not consider this as
					// error
				}
				cf.setParent(res);
			}

		} catch (IPPObjectOperationException e) {
			Util.log(IStatus.ERROR, "Failed to create a new control screen for load from clipboard",
					e);
		} catch (IOException e) {
			Util.log(IStatus.ERROR, "Failed to create a new control screen for load from clipboard",
					e);
		} finally {
			MetaDataManager.tryClosing(in);
		}
		return res;
	}

	public IObject loadFromTemplate(File file) throws IllegalArgumentException,
			NotSupportedFeatureException {
		StandardControlScreen template = null;
		ZipFile zip = null;
		try {
			ConfigNode node = new ConfigNode();
			zip = new ZipFile(file);
			ZipEntry configEntry = zip.getEntry(file.getName());
			Util.copyConfigNode(ConfigNode.fromXML(zip.getInputStream(configEntry)), node);

			// The stored panel size selects the grid: a twelve-key panel gets STANDARD5, and any
			// other size gets STANDARD.
			int psize = ((Integer) node.getProperty(Keys.P_TYPE.toString())).intValue();
			IPanel.Types ptype = IPanel.Types.getPanelType(psize);
			if (ptype == IPanel.Types.P12) {
				template = new StandardControlScreen(CSType.STANDARD5, null, -1, true,
						true, true);
			} else {
				template = new StandardControlScreen(CSType.STANDARD, null, -1, true,
						true, true);
			}

			// set config
			template.configuration = node;
			template.grid.container = template.configuration.getChildAt(0);
			template.typeChild = template.grid.container;

			// read properties file
			ZipEntry propsEntry = zip.getEntry(file.getName() + "_props");
			Util.loadLocalizationProps(template, zip.getInputStream(propsEntry));

			int count = template.configuration.getChildAt(0).getChildrenCount();
			for (int i = 0; i < count; i++) {
				final ConfigNode elementNode = template.configuration.getChildAt(0)
						.getChildAt(i);
				if (!elementNode.getName().startsWith(CF_NODE_NAME)) {
					// only control frames are expected here
					throw new RuntimeException("Bad node type: " + elementNode.getName());
				}

				String type = (String) elementNode.getProperty(Keys.CF_TYPE.getKey());
				int y = ((Integer) elementNode.getProperty(Keys.CELL_Y.getKey()));
				int x = ((Integer) elementNode.getProperty(Keys.CELL_X.getKey()));
				int id = ((Integer) elementNode.getProperty(Keys.CF_ID.getKey()));
				final int nodeId = Integer.parseInt(elementNode.getName().substring(
						CF_NODE_NAME.length()));
				final Class cfClass = IObjectManager.getInstance().getIObjectClass(
						type, false);
				IOperation cf = null;
				try {
					cf = (IOperation) cfClass.newInstance();
				} catch (InstantiationException ie) {
					// Should not happen
				} catch (IllegalAccessException iae) {
					// Should not happen
				}
				ZipEntry childConfigEntry = zip
						.getEntry(file.getName() + "_" + type + "_" + id);
				// Each control frame is extracted into its own temporary archive next to the
				// template file. Its entry names follow saveAsTemplate: template "room.tpl", type
				// "T", id 3 gives "room.tpl_T_3" and "room.tpl_T_3_props".
				File childFile = new File(file.getPath() + "_" + type + "_" + id);
				// The type text comes from the archive and becomes part of the extracted file's
				// name. A type with a separator would place the file outside the template's
				// directory, so any such child is rejected before anything is written.
				if (!isInDirectoryOf(childFile, file)) {
					throw new IOException("Invalid control frame type: " + type);
				}
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(childFile));
				try {
				out.putNextEntry(childConfigEntry);
				InputStream in = zip.getInputStream(childConfigEntry);
				copy(in, out);
				out.closeEntry();
				out.flush();

				// childFile's name equals the config entry name, so this resolves to the same
				// "_props" entry that saveAsTemplate wrote for the child.
				ZipEntry childPropsEntry = zip.getEntry(childFile.getName() + "_props");
				out.putNextEntry(childPropsEntry);
				in = zip.getInputStream(childPropsEntry);
				copy(in, out);
				out.closeEntry();
				out.flush();

				// Every entry whose name starts with "resources" is copied into each child
				// archive, so the child's own template loader finds the resources it refers to.
				Enumeration otherEntries = zip.entries();
				if (otherEntries != null) {
					while (otherEntries.hasMoreElements()) {
						Object next = otherEntries.nextElement();
						if (next instanceof ZipEntry) {
							if (((ZipEntry) next).getName().startsWith("resources")) {
								ZipEntry resourcesEntry = (ZipEntry) next;
								if (resourcesEntry != null) {
									out.putNextEntry(resourcesEntry);
									in = zip.getInputStream(resourcesEntry);
									copy(in, out);
									out.closeEntry();
									out.flush();
								}
							}
						}
					}
				}
				} finally {
					out.close();
				}
				cf = (IOperation) cf.loadFromTemplate(childFile);
				cf.setTemplate(false);
				// The temporary child archive is only needed while the child loads. If it cannot
				// be deleted now, it is removed when the VM exits.
				if (!childFile.delete()) {
					childFile.deleteOnExit();
				}
				try {
					// Convert right away size-1 because x and y from config
					// file
					// start from 1,1
					template.grid.set(cf, --x, --y, true, nodeId);
					cf.setParent(template);
				} catch (IPPObjectOperationException ie) {
					// We ignore this exception, we do not consider this as
					// error
				}
			}
			template.template = true;
		} catch (IOException e) {
			Util.log(IStatus.ERROR, "Failed to load template from: " + file, e);
			return null;
		} catch (IPPObjectOperationException e) {
			Util.log(IStatus.ERROR, "Failed to load template from: " + file, e);
			return null;
		} finally {
			MetaDataManager.tryClosing(zip);
		}
		// A loaded template changes the project, so it is marked dirty. Failures return null
		// before this point.
		Project.getActiveProject().setDirty(true);
		return template;
	}

	public void save(IPanel panel, ZipOutputStream out) throws IOException {
		int instanceId = isCrossReference() ? getInstanceID(panel) : this.instanceId;
		IPanel root = panel != null ? panel : Util.getRoot(this);
		if (isCrossReference()) {
			// add entry for this root otherwise there is a nullpointer thrown
			if (this.savesCountTable == null) {
				this.savesCountTable = new Hashtable<IPanel, Integer>();
			}
			if (!this.savesCountTable.containsKey(root)) {
				this.savesCountTable.put(root, 0);
			}
		}
		int sCount = isCrossReference() ? this.savesCountTable.get(root) : savesCount;
		// A screen is written at most once per save pass of a root. If the recorded count already
		// equals or exceeds the root's current save number, the entry was written in this pass.
		// The count is pulled back to that number and nothing is written. Cross references keep
		// one count per root, because the same screen is saved under several panels.
		if (root != null && root.getCurrentSaveNumber() <= sCount) {
			sCount = root.getCurrentSaveNumber();
			if (isCrossReference())
				this.savesCountTable.put(root, sCount);
			else
				savesCount = sCount;
			return;
		}
		// Entry path example: instanceId 7 gives "configuration/multiples/CP-CS/7.xml", which is
		// the path load() reads back.
		final ZipEntry zEntry = new ZipEntry(SAVE_PATH
				+ "/"
				+ CS_CONFIG_NAME
				+ "/" + instanceId + ".xml");
		out.putNextEntry(zEntry);
		if (isCrossReference()) {
			final Project project = Project.getActiveProject();
			final Integer index = project
					.getCrossReferencesIndexByType(
							proxy != null
									? proxy
									: this);
			if (index != null) {
				// The cross reference index is stored in the saved configuration so the loader can
				// match the screen to its project entry. For a plain screen it is removed, so a
				// stale index is not persisted.
				configuration.setProperty("CROSS_REFERENCE", index);
			}
		} else {
			configuration.remove("CROSS_REFERENCE");
		}
		ConfigNode.toXML(configuration, out);
		out.closeEntry();
		out.flush();

		for (IObject child : getChildren()) {
			child.save(panel, out);
		}
		// Recording the save number after the children are written marks this screen as done for
		// the pass. Later calls in the same pass then return early.
		if (root != null) {
			if (isCrossReference()) {
				this.savesCountTable.put(root, root.getCurrentSaveNumber());
			} else {
				savesCount = root.getCurrentSaveNumber();
			}
		}
	}

	public void saveAsTemplate(File file) {
		saveAsTemplate(file, false);
	}

	public void saveAsTemplate(File file, boolean editTemplate) {
		ZipOutputStream templateZip = null;

		try {
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			String ippVersion = System.getProperty("IPP.version");
			// Falls back to "3.0" when the IPP.version system property is not set.
			manifest.getMainAttributes().putValue("IPP-Plugin-Version",
					ippVersion == null
							? "3.0"
							: ippVersion);
			Util.addPluginsInfo(manifest, Activator.bc.getBundles());

			templateZip = new JarOutputStream(new FileOutputStream(file), manifest);
			ZipEntry configEntry = new ZipEntry(file.getName());
			templateZip.putNextEntry(configEntry);

			ConfigNode.toXML(getNode(), templateZip);
			templateZip.closeEntry();
			templateZip.flush();

			ZipEntry propsEntry = new ZipEntry(file.getName() + "_props");
			templateZip.putNextEntry(propsEntry);

			Util.saveLocalizationProps((proxy != null
					? proxy
					: this), templateZip);

			templateZip.closeEntry();
			templateZip.flush();

			Vector<IObject> children = getChildren();
			int i = 0;
			Vector<String> crossRefChildEntries = new Vector<String>();
			for (IObject child : children) {
				IObject childTemplate = child.createTemplate();
				CPResourceManager.storeResourcesToTemplateZip(childTemplate,
						templateZip);
				ZipEntry childConfigEntry = new ZipEntry(
						file.getName()
								+ "_"
								+ child.getNode().getName()
								+ "_"
								+ child.getInstanceID(Util.getRoot(this)));
				// A cross referenced child can appear more than once under the same entry name.
				// Only its first occurrence is written, because a zip cannot hold duplicate
				// entries.
				if (child.isCrossReference()
						&& crossRefChildEntries.contains(childConfigEntry.getName())) {
					continue;
				}
				templateZip.putNextEntry(childConfigEntry);
				crossRefChildEntries.add(childConfigEntry.getName());
				ConfigNode.toXML(childTemplate.getNode(), templateZip);
				templateZip.closeEntry();
				templateZip.flush();

				ZipEntry childPropsEntry = new ZipEntry(childConfigEntry.getName()
						+ "_props");
				templateZip.putNextEntry(childPropsEntry);

				Util.saveLocalizationProps(child, templateZip);

				templateZip.closeEntry();
				templateZip.flush();
				i++;
			}

			// store image
			CPResourceManager
					.setSaveContext(CPResourceManager.SaveContext.TEMPLATE);

			if (imagePath != null) {
				try {
					storePicture(imagePath, templateZip, this);
				} catch (IOException ex) {
					Activator
							.getDefault()
							.getLog()
							.log(
									new Status(IStatus.ERROR, "com.zennotec.ipp.objects",
											"Storing picture failed: " + imagePath, this,
											ex));
				}
			}
		} catch (IOException e) {
			Util.log(IStatus.ERROR, "Failed to save template to: " + file, e);
			return;
		} finally {
			MetaDataManager.tryClosing(templateZip);
			CPResourceManager
					.setSaveContext(CPResourceManager.SaveContext.NORMAL);
		}
		// templatePath is set only while listeners handle the template event and is cleared
		// straight after. A failed save returns earlier and fires no event.
		setIppProperty("templatePath", file.getPath());

		// notify listeners about the saved template
		IObjectEvent evt = null;

		if (editTemplate) {
			evt = new IObjectEvent(null,
					proxy == null ? this : proxy,
					IObjectEvent.Type.EDIT_TEMPLATE, 0);
		} else {
			evt = new IObjectEvent(null, proxy == null ? this : proxy,
					IObjectEvent.Type.TEMPLATE, 0);
		}
		fireIObjectEvent(evt);
		setIppProperty("templatePath", null);
	}

	private void storePicture(String path, ZipOutputStream out, IObject obj)
			throws IOException {

		final CPResourceManager resMan = CPResourceManager.getInstance(Util
				.getRoot(proxy != null ? proxy : this));
		File imageFile = new File(resMan.getResourceDirectory(
				CPResourceManager.ResourceType.IMAGE, obj), path);

		// The image is stored at the archive root under its bare file name.
		ZipEntry imageEntry = new ZipEntry(imageFile.getName());
		out.putNextEntry(imageEntry);
		FileInputStream fis = new FileInputStream(imageFile);
		try {
			copy(fis, out);
			out.closeEntry();
			out.flush();
		} finally {
			fis.close();
		}
	}

	public void saveInClipboard(ZipOutputStream out) {
		try {
			if (isCrossReference()) {
				final Project project = Project.getActiveProject();
				final Integer index = project
						.getCrossReferencesIndexByType(proxy != null
								? proxy
								: this);
				if (index != null) {
					configuration.setProperty("CROSS_REFERENCE",
							index);
				}
			} else {
				configuration.remove("CROSS_REFERENCE");
			}

			// Clipboard layout: "CP-CS/<instanceId>.xml", with the children written beside it by
			// their own saveInClipboard.
			final ZipEntry zEntry = new ZipEntry(CS_CONFIG_NAME + "/"
					+ instanceId + ".xml");
			out.putNextEntry(zEntry);
			ConfigNode.toXML(getNode(), out);
			out.closeEntry();
			out.flush();

			for (IObject child : getChildren()) {
				child.saveInClipboard(out);
			}

		} catch (ZipException ze) {
			// A cross referenced screen can be written to the same clipboard archive more than
			// once. The resulting duplicate entry error is expected and not logged. Every other
			// zip error is logged.
			if (!ze.getMessage().contains("duplicate entry") || !isCrossReference()) {
				Util.log(IStatus.ERROR, "Failed to save in clipboard CF: "
						+ getNode().getName(), ze);
			}
		} catch (IOException ioe) {
			Util.log(IStatus.ERROR, "Failed to save in clipboard CS: "
					+ getNode().getName(), ioe);
		}
	}

	public void setCrossReference(boolean b) {
		setCrossReference(Util.getRoot(proxy != null ? proxy : this), b);
	}

	public void setCrossReference(IPanel panel, boolean b) {
		if (b) {
			Project.getActiveProject().addCrossReference(
					proxy != null
							? proxy
							: this);
		}

		IPanel root = panel != null ? panel : Util.getRoot(this);
		crossReference = b;
		if (crossReference) {
			// Turning cross referencing on moves the single save count into a per-root table,
			// seeded with the current count for the screen's root. Turning it off copies that
			// root's count back, or 0 if none was kept.
			this.savesCountTable = new Hashtable<IPanel, Integer>();
			if (root != null) {
				this.savesCountTable.put(root, savesCount);
			}
			final IObjectEvent evt = new IObjectEvent(null, proxy != null
					? proxy
					: this, IObjectEvent.Type.CROSS_REFERENCE, 0);
			fireIObjectEvent(evt);
		} else {
			if (this.savesCountTable != null && this.savesCountTable.containsKey(root)) {
				savesCount = this.savesCountTable.get(root);
			} else {
				savesCount = 0;
			}
			this.savesCountTable = null;
		}
	}

	public IStatus canAdd(IObject element, IObject source,
			IGenericContainer.OperationType op) {
		IStatus result = null;
		// there are three cases we need to consider
		// 1. Compact application is not present on the panel, just create a new
		// CA
		// 2. Compact application is present on the panel but we are dragging an
		// CA obtained from panel
		// 3. Compact application is present on the panel but we are dragging a
		// new application
		if (element.getType() == IObject.Type.APPLICATION
				&& ((IApplication) element).isCompact() && proxy != null
				&& (proxy instanceof WelcomeScreen9 || proxy instanceof WelcomeScreen12)) {
			int state = 0; // 0 - not present, 1   - present but this instance is not here
							// 2 - present and this instance is here
			final IApplication realElement = Util.getRealApp((IApplication) element);
			final IPanel panel = (IPanel) proxy.getParent();
			for (IApplication app : panel.getApplications()) {
				final IApplication realApp = Util.getRealApp(app);
				if (realApp.getClass() == realElement.getClass()) {
					state = realElement == realApp ? 2 : 1;
					break;
				}
			}
			String message = null;
			int status = IStatus.OK;
			// try locating the CA on the grid. It might already be there
			final IApplication presentApp = findAppOnGrid(realElement);
			switch (state) {
			case 0:
				message = Messages.getString("ControlScreen.grid.app.not.present");
				status = IStatus.ERROR;
				break;
			case 1:
				// allow CA add from Applications module
				if (presentApp == null
						&& ObjectsRegistry.getCurrentDragComponent() == ObjectsRegistry.DRAG_COMPONENT_LIBRARY) {
					break;
				}
				message = Messages.getString("ControlScreen.grid.another.app.object");
				status = IStatus.ERROR;
				break;
			case 2:
				// if we are simply dragging the app around and we start
				// inside
				// the panel we are OK but if we drag from outside the panel
				// we
				// must not try to set the app if its already on the grid
				if (presentApp != null
						&& (op != IGenericContainer.OperationType.DROP_MOVE || (source != proxy
								&& source != panel && !(source instanceof BasicContainer)))) {
					message = Messages.getString("ControlScreen.grid.another.app.object");
					status = IStatus.ERROR;
					break;
				}
				// Even an allowed move fails if the grid has no free area for the element's size.
				status = grid.findFreePosition((IGridElement) element) != null
						? IStatus.OK
						: IStatus.ERROR;
				message = status == IStatus.OK ? null : Messages
						.getString("ControlScreen.grid.full");
				break;
			default:
				break;
			}
			result = status == IStatus.OK ? Status.OK_STATUS : new Status(status,
					"com.zennotec.ipp.objects", message, null);
			return result;
		}
		// A null result means the element is accepted. Only operations pass this check; every
		// other type gets an error status.
		if (element.getType() != IObject.Type.OPERATION) {
			result = new Status(IStatus.ERROR, "com.zennotec.ipp.objects",
					Messages.getString("ControlScreen.grid.invalid.element"), null);
		}
		return result;
	}

	/**
	 * Scans the grid column by column and compares real application classes. It returns the real
	 * application rather than the grid element, or null when none matches.
	 */
	private IApplication findAppOnGrid(IApplication app) {
		IApplication result = null;
		boolean found = false;
		for (int i = 0; i < grid.getWidth() && !found; i++) {
			for (int j = 0; j < grid.getHeight() && !found; j++) {
				IObject gridElement = grid.get(i, j);
				if (gridElement != null && gridElement instanceof IApplication) {
					result = Util.getRealApp((IApplication) gridElement);
					if (result.getClass() == app.getClass()) {
						found = true;
					} else {
						result = null;
					}
				}
			}
		}
		return result;
	}

	public boolean canResize(IObject element, PropertyDescriptor.SizeMutator mutator,
			int newSize) {
		return grid.canResize(element, mutator, newSize);
	}

	public boolean canSet(IObject element, int x, int y) {
		boolean res = true;
		try {
			// The cast sits inside the try, so an element that is not an IGridElement also yields
			// false rather than throwing.
			grid.checkRectangle(x, y, ((IGridElement) element).getWidth(),
					((IGridElement) element).getHeight());
		} catch (Exception e) {
			res = false;
		}
		return res;
	}

	@Override
	public IObject remove(int x, int y) {
		// Read before the operation runs, because the cell is empty afterwards.
		IObject toRemove = grid.get(x, y);
		RemoveOperation operation = new RemoveOperation(
				Messages.getString("menu.undo.removeOp"), x, y, grid, this); //$NON-NLS-1$
		DoManager.getInstance().execute(operation);
		return toRemove;
	}

	@Override
	public void resize(IObject element, PropertyDescriptor.SizeMutator mutator, int newSize) {
		grid.resize(element, mutator, newSize);
	}

	@Override
	public List<IObject> set(IObject element, int x, int y, boolean allowOverwrite)
			throws IPPObjectOperationException {
		SetOperation operation = new SetOperation(
				Messages.getString("add.room.operation"), element, x, y, allowOverwrite,
				grid, this); //$NON-NLS-1$
		DoManager.getInstance().execute(operation);
		return operation.getRes();
	}

	public int getInstanceID(IPanel panel) {
		return instanceId;
	}

	/**
	 * @return the last copied ID
	 */
	public int getLastCopyID() {
		return lastCopyId;
	}

	public Point getCoordinates(IObject element) {
		return grid.getCoordinates(element);
	}

	public IObject getElement(Point p) {
		return grid.get(p.x, p.y);
	}

	public void setProxy(IScreen proxy) {
		if (proxy instanceof ScreenProxy) {
			this.proxy = (ScreenProxy) proxy;
		}
	}

	@Override
	public ScreenProxy getProxy() {
		return proxy;
	}

	public List<IObject> switchType(IScreen.Types major, CSType minor)
			throws IllegalStateException, IPPObjectOperationException {
		throw new RuntimeException("This method should never be called");
	}

	public Vector<IObject> getCurrentPageChildren() {
		return getChildren();
	}

	public void fireIObjectChangeEvent(IObjectEvent evt) {
		if (proxy != null) {
			// Structural events get the proxy as their parent, and all other events get it as
			// their element. Listeners therefore always see the proxy rather than the wrapped
			// screen.
			if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE
					|| evt.getType() == IObjectEvent.Type.IOBJECT_REPOSTION
					|| evt.getType() == IObjectEvent.Type.IOBJECT_ADD) {
				evt.setParent(proxy);
			} else {
				evt.setElement(proxy);
			}

		}
		IObjectEventDispatcher.fireEvent(evt, iObjectListeners);
	}

	public PropertyDescriptorGroup getPropertyDescriptors() {
		return (PropertyDescriptorGroup) MetaDataManager
				.get(IObject.Type.SCREEN.toString());
	}

	/**
	 * This screen has no sub pages, so the selected sub page is always 0
	 */
	public int getSelectedSubPage() {
		return 0;
	}

	public void resetConfiguration() {
		// Templates and cross references keep their children and registered resources when reset.
		if (!isTemplate() && !isCrossReference()) {
			List<IObject> elements = getChildren();
			if (elements != null) {
				// getChildren returns a snapshot, so removing elements does not disturb this
				// iteration.
				for (int i = elements.size() - 1; i >= 0; i--) {
					remove(elements.get(i), true);
				}
			}
			CPResourceManager.delete(this);
		}
	}

	/**
	 * Loads the configuration of this screen from the zip archive
	 * 
	 * @param root
	 *            the root to which the load the configuration is attached to
	 * @param file
	 *            the archive to load from
	 * @param cfg
	 *            the specific configuration node that is to be used for source
	 *            for the configuration
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws NotSupportedFeatureException
	 *             if some of the objects are not supported by this panel
	 */
	void loadConfiguration(IPanel root, ZipFile file, ConfigNode cfg, Properties ippProps)
			throws IOException, NotSupportedFeatureException {
		configuration = cfg;
		typeChild = configuration.getChildAt(0);
		grid.container = configuration.getChildAt(0);
		int elementsCount = grid.container.getChildrenCount();

		for (int i = 0; i < elementsCount; i++) {
			final ConfigNode elementNode = grid.container.getChildAt(i);
			if (elementNode.getName().startsWith(CF_NODE_NAME)) {
				IObject cf = loadControlFrame(root, file, elementNode, grid, ippProps);
				cf.setParent(this);
			} else {
				loadCompactApplication(root, file, elementNode, grid);
			}
		}
		// The image path stored on the grid node is mirrored into the field and back onto the type
		// node, which the image operations update.
		Object imagePath = grid.container.getProperty(Keys.ROOM_VIEW_PATH.getKey());
		if (imagePath != null) {
			this.imagePath = (String) imagePath;
			typeChild.setProperty(Keys.ROOM_VIEW_PATH.getKey(), this.imagePath);
		}

	}

	protected int getPageNumber(Page p) {
		return -1;
	}

	/**
	 * Loads a new Control Frame object from zip file and adds it to the
	 * provided grid in the location specified by ZIP file config entry of this
	 * object
	 * 
	 * @param panel
	 *            the root for the object - used to create instances and resolve
	 *            other issues
	 * @param file
	 *            the zip file to load from
	 * @param node
	 *            the configuration node of the Control Frame
	 * @param grid
	 *            the grid to add contained element to their respective location
	 *            on the grid
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws NotSupportedFeatureException
	 *             if the object contains application that is not supported by
	 *             this panel
	 */
	protected static IOperation loadControlFrame(IPanel panel, ZipFile file,
			ConfigNode node, CSGrid grid, Properties ippProps) throws IOException,
			NotSupportedFeatureException {
		final String type = (String) node.getProperty(Keys.CF_TYPE.getKey());
		int id = ((Integer) node.getProperty(Keys.CF_ID.getKey())).intValue();
		int y = ((Integer) node.getProperty(Keys.CELL_Y.getKey())).intValue();
		int x = ((Integer) node.getProperty(Keys.CELL_X.getKey())).intValue();
		// The node id is the numeric suffix of the node name: "CF12" gives 12. A non-numeric
		// suffix throws NumberFormatException.
		final int nodeId = Integer.parseInt(node.getName().substring("CF".length()));
		final Class cfClass = IObjectManager.getInstance().getIObjectClass(type, false);
		IOperation cf = null;
		try {
			cf = (IOperation) cfClass.newInstance();
		} catch (InstantiationException ie) {
			// Should not happen
		} catch (IllegalAccessException iae) {
			// Should not happen
		}

		cf = (IOperation) cf.load(panel, file, id, ippProps);
		try {
			// Convert right away size-1 because x and y from config file
			// start from 1,1
			grid.set(cf, --x, --y, true, nodeId);
		} catch (IPPObjectOperationException ie) {
			// We ignore this exception, we do not consider this as error
		}
		return cf;
	}

	/**
	 * Loads compact application from zip file and adds it to the provided grid
	 * in the location specified by ZIP file config entry of this object
	 * 
	 * @param panel
	 *            the root for the object - used to create instances and resolve
	 *            other issues
	 * @param file
	 *            the zip file to load from
	 * @param node
	 *            the configuration node of the compact application
	 * @param grid
	 *            the grid to add contained element to their respective location
	 *            on the grid
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	protected static void loadCompactApplication(IPanel panel, ZipFile file,
			ConfigNode node, CSGrid grid) throws IOException {
		final String type = (String) node.getProperty(Keys.APP_TYPE.getKey());
		int x = ((Integer) node.getProperty(Keys.CELL_X.getKey())).intValue();
		int y = ((Integer) node.getProperty(Keys.CELL_Y.getKey())).intValue();
		// Same rule for compact applications: "CA3" gives 3.
		final int nodeId = Integer.parseInt(node.getName().substring("CA".length()));
		IApplication ca = null;
		// locate CA on panel
		for (IApplication app : panel.getApplications()) {
			if (app.getNode().getName().equals(type)) {
				ca = app;
				// A cross referenced application that is not itself a grid element is replaced by
				// a fresh instance created for the same parent before placement.
				if (ca.isCrossReference() && !(ca instanceof IGridElement)) {
					try {
						ca = (IApplication) ca.create(ca.getParent());
					} catch (IPPObjectOperationException e) {
						Util.log(IStatus.ERROR,
								"Failed to create cross reference application for: "
										+ type, e);
					}
				}
				break;
			}
		}

		assert (ca != null);
		try {
			// Convert x,y to x-1,y-1 because x and y from config file
			// start from 1,1
			grid.set(ca, x - 1, y - 1, true, nodeId);
		} catch (IPPObjectOperationException ie) {
			// We ignore this exception, we do not consider this as error
		}
	}

	/**
	 * Compares canonical parent directories, so ".." segments and symbolic links are resolved
	 * first. For example, reference "/t/a.tpl" with candidate "/t/a.tpl_x/y_3" gives parents "/t"
	 * and "/t/a.tpl_x", which differ. Both parents may be null only when both files sit at a
	 * filesystem root.
	 */
	private static boolean isInDirectoryOf(File candidate, File reference) throws IOException {
		final File expectedDir = reference.getCanonicalFile().getParentFile();
		final File actualDir = candidate.getCanonicalFile().getParentFile();
		return expectedDir == null ? actualDir == null : expectedDir.equals(actualDir);
	}

	/**
	 * Copies until end of stream in 1024-byte chunks. Neither stream is closed here; the caller
	 * owns both.
	 */
	protected void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buff = new byte[1024];
		int read = -1;
		while ((read = in.read(buff)) != -1) {
			out.write(buff, 0, read);
		}
	}

	private void internalAdd(IObject child, CSGrid grid) throws IPPObjectOperationException {
		// The free position is found before any reparenting. A full grid therefore throws without
		// changing the element.
		final Point p = grid.findFreePosition((IGridElement) child);
		if (p == null) {
			throw new IPPObjectOperationException("No free space on grid", null);
		}

		// Operations are reparented before placement, to the proxy when one is set, so they report
		// the screen the user sees.
		if (child instanceof IOperation) {
			child.setParent(proxy == null ? this : proxy);
		}

		// only applications can possibly be instantiated here and we want to
		// always use actual object from Applications (so we are sure we always
		// have latest version of the object). The only exception is undo when
		// we need to be able to bring back the application elements even if it
		// has been removed from Applications module
		if (child instanceof IApplication && !DoManager.getInstance().isPerformingUndo()) {
			IPanel panel = proxy != null && proxy.getParent() != null
					? (IPanel) proxy.getParent()
					: (IPanel) this.getParent();

			List <IApplication> apps = panel.getApplications();
			for (IApplication app: apps) {
				if (app.getNode().getName().equals(child.getNode().getName())) {
					child = app;
					break;
				}
			}
		}

		grid.set(child, p.x, p.y, false);
		if (hasAttachedObjectListeners()) {
			IObjectEvent evt = new IObjectEvent(this, child,
					IObjectEvent.Type.IOBJECT_ADD, -1);
			fireIObjectChangeEvent(evt);
		}
	}

	private void internalRemove(int x, int y, CSGrid grid) {
		IObject removed = grid.remove(x, y);
		if (hasAttachedObjectListeners()) {
			IObjectEvent evt = new IObjectEvent(this, removed,
					IObjectEvent.Type.IOBJECT_REMOVE, -1);
			fireIObjectChangeEvent(evt);
		}

	}

	private boolean internalRemove(IObject child, CSGrid grid, boolean resetConfig) {
		boolean res = grid.remove(child);
		if (res && resetConfig) {
			if (!child.isCrossReference()) {
				child.resetConfiguration();
			}
		}
		// Operations lose their parent when removed. Applications keep theirs, because the panel
		// still owns them.
		if (child instanceof IOperation) {
			child.setParent(null);
		}
		// Reset grid position of the feed reader
		if (child instanceof FeedReader) {
			((FeedReader) child).setX(-1);
			((FeedReader) child).setY(-1);
		}

		if (hasAttachedObjectListeners()) {
			IObjectEvent evt = new IObjectEvent(this, child,
					IObjectEvent.Type.IOBJECT_REMOVE, -1);
			fireIObjectChangeEvent(evt);
		}
		return res;
	}

	private List<IObject> internalSet(IObject element, int x, int y, boolean allowOverwrite,
			CSGrid grid) throws IllegalArgumentException, IPPObjectOperationException {
		if (element instanceof IOperation) {
			element.setParent(proxy == null ? this : proxy);
		}
		// only applications can possibly be instantiated here and we want to
		// always use actual object from Applications (so we are sure we always
		// have latest version of the object). The only exception is undo when
		// we need to be able to bring back the application elements even if it
		// has been removed from Applications module. A screen without a panel, such as a
		// template, keeps the element it is given.
		if (element instanceof IApplication && !DoManager.getInstance().isPerformingUndo()) {
			IPanel panel = proxy != null && proxy.getParent() != null
					? (IPanel) proxy.getParent()
					: (IPanel) this.getParent();
			List <IApplication> apps = panel != null ? panel.getApplications() : new Vector<IApplication>();
			for (IApplication app: apps) {
				if (app.getNode().getName().equals(element.getNode().getName())) {
					element = app;
					break;
				}
			}
		}

		// The list holds the elements that were overwritten. Each gets a remove event before the
		// add event for the new element.
		List<IObject> res = grid.set(element, x, y, allowOverwrite);
		if (hasAttachedObjectListeners()) {
			if (res != null && res.size() > 0) {
				for (IObject removedElement : res) {
					IObjectEvent evt = new IObjectEvent(this, removedElement,
							IObjectEvent.Type.IOBJECT_REMOVE, -1);
					fireIObjectChangeEvent(evt);
				}
			}
			IObjectEvent evt = new IObjectEvent(this, element,
					IObjectEvent.Type.IOBJECT_ADD, -1);
			fireIObjectChangeEvent(evt);
		}
		return res;
	}

	/**
	 * Operation for adding CF and CA to the screen
	 */
	private class AddOperation extends AbstractOperation implements
			IDoManagerOperation {
		private IObject child;
		private CSGrid internalGrid;
		private StandardControlScreen screen;
		private Exception exception = null;

		public AddOperation(String label, IObject child, CSGrid grid,
				StandardControlScreen screen) {
			super(label);
			addContext(DoManager.getDefaultContext());
			this.child = child;
			this.internalGrid = grid;
			this.screen = screen;
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			try {
				internalAdd(child, internalGrid);
			} catch (Exception e) {
				exception = e;
				Util.log(IStatus.ERROR, "Add CF/CA to CS failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			try {
				internalAdd(child, internalGrid);
			} catch (Exception e) {
				exception = e;
				Util.log(IStatus.ERROR, "Redo add CF/CA to CS failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			try {
				// The current coordinates are used, so undo works even if the child was moved
				// after the add.
				Point point = internalGrid.getCoordinates(child);
				internalRemove(point.x, point.y, internalGrid);
			} catch (Exception e) {
				exception = e;
				Util.log(IStatus.ERROR, "Undo add CF/CA to CS failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IObject getChangedIObject() {
			return screen;
		}

		public List<IObject> getRemovedIObjects() {
			return null;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append('[');
			sb.append(child.getNode().getName());
			sb.append("][");
			sb.append(com.zennotec.ipp.core.util.ObjectUtil.getPath(child, '/'));
			sb.append("][");
			sb.append("Add child to screen");
			sb.append("][");
			sb.append(com.zennotec.ipp.core.util.ObjectUtil.getPath(screen, '/'));
			sb.append(']');
			if (exception != null) {
				sb.append("[" + exception + "]");
			}
			return sb.toString();
		}
	}

	/**
	 * Operation for removing
	 */
	private class RemoveOperation extends AbstractOperation implements
			IDoManagerOperation {
		private int x;
		private int y;
		private IObject element;
		private CSGrid internalGrid;
		private StandardControlScreen screen;
		private Exception exception = null;

		public RemoveOperation(String label, int x, int y, CSGrid grid,
				StandardControlScreen screen) {
			super(label);
			addContext(DoManager.getDefaultContext());
			this.x = x;
			this.y = y;
			// The element is captured when the operation is built, so undo can put it back at the
			// same cell.
			this.element = grid.get(x, y);
			this.internalGrid = grid;
			this.screen = screen;
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			try {
				internalRemove(x, y, internalGrid);
			} catch (Exception e) {
				exception = e;
				Util.log(IStatus.ERROR, "Remove CF/CA from CS failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			try {
				internalRemove(x, y, internalGrid);
			} catch (Exception e) {
				exception = e;
				Util.log(IStatus.ERROR, "Redo remove CF/CA from CS failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			try {
				internalSet(element, x, y, false, internalGrid);
			} catch (Exception e) {
				exception = e;
				Util.log(IStatus.ERROR, "Undo remove CF/CA from CS failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IObject getChangedIObject() {
			return screen;
		}

		public List<IObject> getRemovedIObjects() {
			List<IObject> list = new ArrayList<IObject>();
			list.add(element);
			return list;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append('[');
			sb.append(element.getNode().getName());
			sb.append("][");
			sb.append(com.zennotec.ipp.core.util.ObjectUtil.getPath(element, '/'));
			sb.append("][");
			sb.append("Remove element from screen");
			sb.append("][");
			sb.append(com.zennotec.ipp.core.util.ObjectUtil.getPath(screen, '/'));
			sb.append(']');
			if (exception != null) {
				sb.append("[" + exception + "]");
			}
			return sb.toString();
		}
	}

	/**
	 * Operation for removing IObjects from parent
	 */
	private class RemoveObjectOperation extends AbstractOperation implements
			IDoManagerOperation {
		private IObject child;
		private int x;
		private int y;
		private boolean res;
		private CSGrid internalGrid;
		private StandardControlScreen screen;
		private boolean resetConfig;
		private Exception exception = null;

		public RemoveObjectOperation(String label, IObject child, CSGrid grid,
				StandardControlScreen screen, boolean resetConfig) {
			super(label);
			addContext(DoManager.getDefaultContext());
			this.child = child;
			// The coordinates are taken at construction, so undo restores the child to the cell it
			// had before removal. Redo does not update the stored result.
			Point point = grid.getCoordinates(child);
			this.x = point.x;
			this.y = point.y;
			this.internalGrid = grid;
			this.screen = screen;
			this.resetConfig = resetConfig;
		}

		public boolean getRes() {
			return res;
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			try {
				res = internalRemove(child, internalGrid, resetConfig);
			} catch (Exception e) {
				exception = e;
				Util.log(IStatus.ERROR, "Remove CF/CA from CS failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			try {
				internalRemove(child, internalGrid, resetConfig);
			} catch (Exception e) {
				exception = e;
				Util.log(IStatus.ERROR, "Remove CF/CA from CS failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			try {
				internalSet(child, x, y, false, internalGrid);
			} catch (Exception e) {
				exception = e;
				Util.log(IStatus.ERROR, "Remove CF/CA from CS failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IObject getChangedIObject() {
			return screen;
		}

		public List<IObject> getRemovedIObjects() {
			List<IObject> list = new ArrayList<IObject>();
			list.add(child);
			return list;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append('[');
			sb.append(child.getNode().getName());
			sb.append("][");
			sb.append(com.zennotec.ipp.core.util.ObjectUtil.getPath(child, '/'));
			sb.append("][");
			sb.append("Remove object from screen");
			sb.append("][");
			sb.append(com.zennotec.ipp.core.util.ObjectUtil.getPath(screen, '/'));
			sb.append(']');
			if (exception != null) {
				sb.append("[" + exception + "]");
			}
			return sb.toString();
		}
	}

	/**
	 * Operation for setting IObject to parent at given position
	 */
	private class SetOperation extends AbstractOperation implements
			IDoManagerOperation {
		private IObject element;
		private int x;
		private int y;
		private boolean allowOverwrite;
		private CSGrid internalGrid;
		private List<IObject> res;
		private StandardControlScreen screen;
		private Exception exception = null;

		public SetOperation(String label, IObject element, int x, int y,
				boolean allowOverwrite, CSGrid grid, StandardControlScreen screen) {
			super(label);
			addContext(DoManager.getDefaultContext());
			this.element = element;
			this.x = x;
			this.y = y;
			this.allowOverwrite = allowOverwrite;
			this.internalGrid = grid;
			this.screen = screen;
		}

		public List<IObject> getRes() {
			return res;
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			try {
				res = internalSet(element, x, y, allowOverwrite, internalGrid);
			} catch (Exception e) {
				exception = e;
				Util.log(IStatus.ERROR, "Set CF/CA to CS failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			try {
				internalSet(element, x, y, allowOverwrite, internalGrid);
			} catch (Exception e) {
				exception = e;
				Util.log(IStatus.ERROR, "Redo set CF/CA to CS failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			try {
				internalRemove(element, internalGrid, false);
			} catch (Exception e) {
				exception = e;
				Util.log(IStatus.ERROR, "Undo set CF/CA to CS failed", e);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}

		public IObject getChangedIObject() {
			return screen;
		}

		public List<IObject> getRemovedIObjects() {
			return null;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append('[');
			sb.append(element.getNode().getName());
			sb.append("][");
			sb.append(com.zennotec.ipp.core.util.ObjectUtil.getPath(element, '/'));
			sb.append("][");
			sb.append("Set element to screen");
			sb.append("][");
			sb.append(com.zennotec.ipp.core.util.ObjectUtil.getPath(screen, '/'));
			sb.append(']');
			if (exception != null) {
				sb.append("[" + exception + "]");
			}
			return sb.toString();
		}
	}

	public void translationTableReloaded() {
		// do nothing in this method
	}

	public void setTemplate(boolean b) {
		template = b;
	}

	public void setPanelType(IPanel.Types panelType) {
		setProperty(Keys.P_TYPE.getKey(), panelType
				.getPanelSize());

		// Switching between nine- and twelve-key panels maps each type to its counterpart. The
		// grid is rebuilt empty with the new type's rows and columns, on a new type node that
		// replaces the old one in the configuration. Any other combination leaves type and grid
		// unchanged.
		if (this.type.equals(CSType.STANDARD) && panelType == IPanel.Types.P12) {
			type = CSType.STANDARD5;
			typeChild = new ConfigNode();
			typeChild.setName("STANDARD");
			configuration.setChildAt(typeChild, 0);
			grid = new CSGrid(this, typeChild, this.type.getRowCount(),
					this.type.getColumnCount());
		} else if (this.type.equals(CSType.SWAP) && panelType == IPanel.Types.P12) {
			type = CSType.SWAP5;
			typeChild = new ConfigNode();
			typeChild.setName("SWAP");
			configuration.setChildAt(typeChild, 0);
			grid = new CSGrid(this, typeChild, this.type.getRowCount(),
					this.type.getColumnCount());
		} else if (this.type.equals(CSType.STANDARD5) && panelType == IPanel.Types.P9) {
			type = CSType.STANDARD;
			typeChild = new ConfigNode();
			typeChild.setName("STANDARD");
			configuration.setChildAt(typeChild, 0);
			grid = new CSGrid(this, typeChild, this.type.getRowCount(),
					this.type.getColumnCount());
		} else if (this.type.equals(CSType.SWAP5) && panelType == IPanel.Types.P9) {
			type = CSType.SWAP;
			typeChild = new ConfigNode();
			typeChild.setName("SWAP");
			configuration.setChildAt(typeChild, 0);
			grid = new CSGrid(this, typeChild, this.type.getRowCount(),
					this.type.getColumnCount());
		}
		// all other cases will do nothing
	}

	protected void setPTypeProperty() {
		// STANDARD, SWAP and ROOM are nine-key layouts; every other type is marked as twelve-key.
		if (type == CSType.STANDARD || type == CSType.SWAP || type == CSType.ROOM) {
			setProperty(Keys.P_TYPE.getKey(), IPanel.Types.P9
					.getPanelSize());
		} else {
			setProperty(Keys.P_TYPE.getKey(), IPanel.Types.P12
					.getPanelSize());
		}
	}

	public boolean isPanelCompatible(IPanel panel) {
		// A null panel is never compatible. Any panel type other than P9 is treated as twelve-key,
		// so ROOM screens are compatible with no panel.
		if (panel != null) {
			if (panel.getPanelType() == IPanel.Types.P9) {
				return getScreenSubType() == CSType.STANDARD
						|| getScreenSubType() == CSType.SWAP;
			} else {
				return getScreenSubType() == CSType.STANDARD5
						|| getScreenSubType() == CSType.SWAP5;
			}
		} else {
			return false;
		}
	}

	public boolean isCrossReferenceSupported() {
		return true;
	}

	public boolean isTemplateSupported() {
		return true;
	}

	public boolean isPasteboardSupported() {
		return true;
	}

	private class SetImagePathOperation extends AbstractOperation implements
			IDoManagerOperation {

		private String path;
		private String oldPath;
		private Status res;
		private StandardControlScreen screen;
		private IPanel resourcePanel;
		private List<ResourceEntry> usedResources = null;

		public SetImagePathOperation(String label, String path,
				StandardControlScreen screen, IPanel panel) {
			super(label);
			addContext(DoManager.getDefaultContext());
			this.path = path;
			this.screen = screen;
			resourcePanel = panel;
			// Snapshot of the resource registrations before the change. undo restores exactly this
			// set, instead of unregistering the new path.
			usedResources = CPResourceManager
					.getUsedResources(screen.proxy == null
							? screen
							: screen.proxy);
		}

		public Status getResult() {
			return res;
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// Setting the same path only refreshes listeners. getResult reports OK, while execute
			// returns CANCEL_STATUS so the operation history treats it as not executed.
			if (path != null && imagePath != null && path.equals(imagePath)) {
				res = Util.OK_STATUS;
				final IObjectEvent evt = new IObjectEvent(parent, proxy == null
						? screen
						: proxy,
						IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE, -1);
				IObjectEventDispatcher.fireEvent(evt, iObjectListeners);
				return Status.CANCEL_STATUS;
			}
			oldPath = imagePath;
			imagePath = path;
			typeChild.setProperty(Keys.ROOM_VIEW_PATH.getKey(), path);
			if (path == null) {
				updateCpResourceUsage(-1, oldPath, false, null);
			} else {
				updateCpResourceUsage(-1, path, true, resourcePanel);
			}

			final IObjectEvent evt = new IObjectEvent(parent, proxy == null
					? screen
					: proxy,
					IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE, -1);
			IObjectEventDispatcher.fireEvent(evt, iObjectListeners);
			res = Util.OK_STATUS;
			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			imagePath = path;
			typeChild.setProperty(Keys.ROOM_VIEW_PATH.getKey(), path);
			// Redo takes a fresh snapshot, because the registrations may have changed since the
			// operation was built.
			usedResources = CPResourceManager
					.getUsedResources(screen.proxy == null
							? screen
							: screen.proxy);
			if (path == null) {
				updateCpResourceUsage(-1, oldPath, false, null);
			} else {
				updateCpResourceUsage(-1, path, true, resourcePanel);
			}

			IObjectEvent evt = new IObjectEvent(parent, proxy == null
					? screen
					: proxy,
					IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE, -1);
			IObjectEventDispatcher.fireEvent(evt, iObjectListeners);
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			imagePath = oldPath;
			typeChild.setProperty(Keys.ROOM_VIEW_PATH.getKey(), oldPath);
			CPResourceManager.setUsedResources((screen.proxy == null
					? screen
					: screen.proxy), usedResources);

			IObjectEvent evt = new IObjectEvent(parent, proxy == null
					? screen
					: proxy,
					IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE, -1);
			IObjectEventDispatcher.fireEvent(evt, iObjectListeners);
			return Status.OK_STATUS;
		}

		public IObject getChangedIObject() {
			return screen;
		}

		public List<IObject> getRemovedIObjects() {
			return null;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append('[');
			sb.append(screen.getNode().getName());
			sb.append("][");
			sb.append(com.zennotec.ipp.core.util.ObjectUtil.getPath(screen, '/'));
			sb.append("][");
			sb.append("Set image path");
			sb.append("][");
			sb.append("PATH=" + path);
			sb.append(']');
			return sb.toString();
		}
	}

	protected void updateCpResourceUsage(int pageIndex, String resource,
			boolean register, IPanel panel) {
		// Templates have no panel, so the resource is registered with a null panel. Otherwise the
		// root of the proxy, or of this screen, is used.
		if (panel == null && !isTemplate()) {
			panel = Util.getRoot(proxy == null
					? this
					: proxy);
		}
		if (register) {
			// The registration is keyed by the proxy's ipp instance id when a proxy exists, so it
			// matches what the proxy reports.
			CPResourceManager.registerResource(CPResourceManager.ResourceType.IMAGE,
					proxy == null
							? getIppInstanceId()
							: proxy
									.getIppInstanceId(),
					getImageProperty(), resource, panel);
		} else {
			CPResourceManager.unregisterResource(CPResourceManager.ResourceType.IMAGE,
					proxy == null
							? getIppInstanceId()
							: proxy
									.getIppInstanceId(),
					getImageProperty(), resource, panel);
		}
	}

	/**
	 * Returns the property name under which the image resource of this screen
	 * is registered.
	 * 
	 * @return the image property name
	 */
	protected String getImageProperty() {
		StringBuilder prop = new StringBuilder();
		// The name is the same for every screen type: "CP-CS.STANDARD." followed by the room view
		// path key.
		prop.append(CS_CONFIG_NAME).append(".").append(CSType.STANDARD)
				.append(".").append(Keys.ROOM_VIEW_PATH.getKey());
		return prop.toString();
	}
}
