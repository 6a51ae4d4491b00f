package com.zennotec.ipp.objects.applications;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IGridElement;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectEventDispatcher;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.CPResourceDescriptor;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.BoardUtil;
import com.zennotec.ipp.impl.objects.Activator;
import com.zennotec.ipp.impl.objects.IObjectManager;
import com.zennotec.ipp.impl.objects.Util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;

/**
 * This class represent basic CP/XP application.
 * 
 */
public abstract class BasicApplication extends AbstractObject implements IApplication, MetaDataListener {
	/** Path in ZIP for config file to be saved in. */
	public static final String SAVE_PATH = "configuration"; //$NON-NLS-1$

	/** Config file name to be saved under ZIP. */
	public static final String SAVE_XML = "config.xml"; //$NON-NLS-1$

	/** Key of the title string. */
	public static final String TITLE_KEY = "TITLE"; //$NON-NLS-1$

	/** PD wrapping the application's name field. */
	protected PropertyDescriptor namePD;

	/** Entry to lookup on CP for relevant entry of configuration file */
	protected String cfgName;

	/** ID of this application's generic properties. */
	protected String genericId;

	/** Base path to save this application. */
	protected String appSavePath;

	/** Save number at which this application was last saved. */
	private int savesCount;

	/** Flag indicating that this application is used in several places of a board
	 * ({@code true}) or not ({@code false}). */
	private boolean crossReference;

	/** Flag for template generators ({@code true}) when not copying or regular copies {@code false}.
	 */
	private boolean template;

	/** Hashtable storing the last save number of this app for each panel in which
	 * the app is present. */
	private Hashtable<IPanel, Integer> savesCountTable;

	/** A flag to check if we are already in name set */
	private boolean inNameSet;

	public BasicApplication(IGenericContainer parent, boolean libraryTemplate) throws IPPObjectOperationException {
		super(parent, -1);
		// A library template returns here right after super(). It skips init, parent registration,
		// link-type registration and the metadata listener, so cfgName, namePD, genericId and
		// appSavePath stay unset.
		if (libraryTemplate) {
			return;
		}
		this.parent = parent;
		// init() runs inside the constructor, so the subclass getters it calls execute before the
		// subclass's own field initializers and constructor body. They must not rely on subclass
		// instance fields.
		init();
		// Must follow init(), which is where cfgName gets its value.
		configuration.setName(cfgName);
		if (parent != null) {
			parent.add(this);
		}
		// The link type gets a "CP-" prefix unless cfgName already contains "CP-" anywhere. For
		// example, "FOO" becomes "CP-FOO" while "CP-FOO" is kept as is.
		IObjectManager.getInstance().addLinkType(cfgName.indexOf("CP-") == -1 ? "CP-" + cfgName : cfgName, //$NON-NLS-1$ //$NON-NLS-2$
				this, true);
		// Checked only when the JVM runs with assertions enabled.
		assert (namePD != null && cfgName != null && appSavePath != null && genericId != null);
		if (isCompact() && !(this instanceof IGridElement)) {
			throw new RuntimeException("Compact applications must implement IGridElement"); //$NON-NLS-1$
		}
		// Registered last, after namePD and genericId are set, because events reach
		// iObjectStateChanged from here on.
		MetaDataManager.addWeakMetaDataListener(this);
	}

	/**
	 * Not supported.
	 * 
	 * @param parent
	 *            Composite
	 */
	public void createComponent(final Composite parent) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Creates a new application from an existing one. For that it needs to be given a new parent.
	 * 
	 * @param parent
	 *            Generic container for the new application.
	 * @return New application instance, a wrapper for cross references, or <code>null</code> if
	 *         instantiation failed.
	 * @exception IPPObjectOperationException
	 *                Flags out incorrect operation.
	 * @see com.zennotec.ipp.core.objects.IApplication
	 */
	public IObject create(final IGenericContainer parent) throws IPPObjectOperationException {
		// A shared app is never copied. The caller gets a wrapper around this same instance,
		// registered with the project.
		if (isCrossReference()) {
			final ApplicationWrapper wrapper = new ApplicationWrapper(this);
			wrapper.setParent(parent);
			Project.getActiveProject().addCrossReference(wrapper);
			return wrapper;
		}
		BasicApplication app = null;
		try {
			// Needs a public no-argument constructor in the subclass; instantiation failures are
			// logged and yield null.
			app = (BasicApplication) getClass().newInstance();
			if (parent != null) {
				app.setParent(parent);
			}
		} catch (final InstantiationException e) {
			Util.log(IStatus.ERROR, "Failed to instantiate Application: " + getNode().getName(), e); //$NON-NLS-1$
			return null;
		} catch (final IllegalAccessException e) {
			Util.log(IStatus.ERROR, "Failed to instantiate Application: " + getNode().getName(), e); //$NON-NLS-1$
			return null;
		}
		// The config and resource copies are kept out of undo history. The finally block
		// re-enables history even if copying throws.
		DoManager.getInstance().stopAddToHistoryState();
		try {
			Util.copyConfigNode(configuration, app.configuration);
			CPResourceManager.copy(this, app);
		} finally {
			DoManager.getInstance().startAddToHistoryState();
		}
		if (ippProps != null) {
			// The copy gets its own Properties table, so later property changes do not show on the
			// original.
			app.ippProps = (Properties) ippProps.clone();
		}
		if (parent != null) {
			parent.add(app);
		}
		try {
			DoManager.getInstance().stopAddToHistoryState();
			// Panel wrappers are copied only when both the old and new parents are panels. The
			// copy's wrapper is looked up after parent.add(app).
			if (this.parent instanceof IPanel && parent instanceof IPanel) {
				final IContainer myWrapper = ((IPanel) this.parent).getWrappers().get(this);
				final IContainer copyWrapper = ((IPanel) parent).getWrappers().get(app);
				if (myWrapper != null && copyWrapper != null) {
					CPResourceManager.copy(myWrapper, copyWrapper);
				}
			}
		} finally {
			DoManager.getInstance().startAddToHistoryState();
		}
		return app;
	}

	/**
	 * Not supported.
	 */
	public void dispose() {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IApplication#isAlwaysPresent() */
	@Override
	public boolean isAlwaysPresent() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IObject#getEnablingProperty() */
	@Override
	public String getEnablingProperty() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IObject#isEnabled(com.zennotec.ipp.core.objects.IPanel) */
	@Override
	public boolean isEnabled(final IPanel panel) {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IElement#getChildren() */
	@Override
	public Vector<IObject> getChildren() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IApplication#getID() */
	@Override
	public String getID() {
		return this.getClass().getName();
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IApplication#getPropertyDescriptors() */
	@Override
	public PropertyDescriptorGroup getPropertyDescriptors() {
		return (PropertyDescriptorGroup) MetaDataManager.get(genericId);
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IApplication#getSavePath() */
	@Override
	public String getSavePath() {
		return appSavePath == null ? "singletons" : appSavePath; //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IApplication#getSubType() */
	@Override
	public String getSubType() {
		return getName();
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IObject#getType() */
	@Override
	public IObject.Type getType() {
		return IObject.Type.APPLICATION;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IApplication#isCrossReference() */
	@Override
	public boolean isCrossReference() {
		return crossReference;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IApplication#isTemplate() */
	@Override
	public boolean isTemplate() {
		return template;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IApplication#setCrossReference(boolean) */
	@Override
	public void setCrossReference(final boolean enabled) {
		setCrossReference(Util.getRoot(this), enabled);
	}

	/* (non-Javadoc)
	 * @see
	 * com.zennotec.ipp.core.objects.IApplication#setCrossReference(com.zennotec.ipp.core.objects.IPanel,
	 * boolean) */
	@Override
	public void setCrossReference(final IPanel panel, final boolean enabled) {
		// Enabling re-registers with the project on every call, even if the app is already shared.
		if (enabled) {
			Project.getActiveProject().addCrossReference(this);
		}
		final IPanel root = panel != null ? panel : Util.getRoot(this);
		crossReference = enabled;
		// Per-panel tracking is rebuilt from scratch, seeded with the single counter for the root,
		// and entries for other panels are dropped. Going back restores the single counter from
		// the root's entry (for example 5), or 0 if there is none.
		if (crossReference || (parent != null && parent.isCrossReference())) {
			savesCountTable = new Hashtable<IPanel, Integer>();
			if (root != null) {
				savesCountTable.put(root, savesCount);
			}
		} else {
			if (savesCountTable != null && savesCountTable.containsKey(root)) {
				savesCount = savesCountTable.get(root).intValue();
			} else {
				savesCount = 0;
			}
			savesCountTable = null;
		}
		// The event is fired only when sharing is switched on.
		if (crossReference) {
			final IObjectEvent evt = new IObjectEvent(null, this, IObjectEvent.Type.CROSS_REFERENCE, 0);
			fireIObjectEvent(evt);
		}
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IObject#getInstanceID(com.zennotec.ipp.core.objects.IPanel) */
	@Override
	public int getInstanceID(final IPanel panel) {
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IApplication#save(com.zennotec.ipp.core.objects.IPanel,
	 * java.util.zip.ZipOutputStream) */
	@Override
	public void save(final IPanel panel, final ZipOutputStream out) throws IOException {
		// A save writes the entry only if the root panel's current save number is above the one
		// recorded for that root. Otherwise it records the current number and returns. For
		// example, with 4 recorded, current 4 skips and current 5 writes and records 5; with 7
		// recorded, current 3 lowers the record to 3.
		IPanel root = Util.getRoot(this);
		// A shared app is tracked per panel being saved, so it writes at most once per save number
		// into each panel's ZIP. Its entry path is fixed, and a second putNextEntry with the same
		// name throws ZipException.
		if ((this.isCrossReference() || (parent != null && parent.isCrossReference()))) {
			root = panel;
			if (savesCountTable == null) {
				savesCountTable = new Hashtable<IPanel, Integer>();
			}
			if (!savesCountTable.containsKey(root)) {
				// The first save into a panel starts from 0.
				savesCountTable.put(root, 0);
			}
		}
		int sCount = (!isCrossReference() && (parent == null || !parent.isCrossReference())) ? savesCount
				: savesCountTable.get(root).intValue();
		if (root != null && root.getCurrentSaveNumber() <= sCount) {
			sCount = root.getCurrentSaveNumber();
			if ((!isCrossReference() && !parent.isCrossReference())) {
				savesCount = sCount;
			} else {
				savesCountTable.put(root, sCount);
			}
			return;
		}
		// Example path: with appSavePath "apps" and cfgName "CP-FOO" this is
		// "configuration/apps/CP-FOO/config.xml". load() rebuilds the same path, so both must stay
		// in step.
		final ZipEntry zEntry = new ZipEntry(SAVE_PATH + '/' + appSavePath + '/' + cfgName + '/'
				+ getSaveName());
		out.putNextEntry(zEntry);
		// load() turns this id into the new instance id through getNextIppInstanceId.
		configuration.setProperty("IPP_UID", ippInstanceId); //$NON-NLS-1$
		if (isCrossReference()) {
			final Project project = Project.getActiveProject();
			final Integer index = project.getCrossReferencesIndexByType(this);
			if (index != null) {
				configuration.setProperty("CROSS_REFERENCE", index); //$NON-NLS-1$
			}
		} else {
			// Removed so that a previously stored index cannot make load() treat a non-shared app
			// as a cross reference.
			configuration.remove("CROSS_REFERENCE"); //$NON-NLS-1$
		}
		ConfigNode.toXML(configuration, out);
		out.closeEntry();
		out.flush();
		// Recorded only after the entry is written, so a failing write leaves the old number and
		// the next save retries.
		if (root != null) {
			if ((!isCrossReference() && !parent.isCrossReference())) {
				savesCount = root.getCurrentSaveNumber();
			} else {
				savesCountTable.put(root, root.getCurrentSaveNumber());
			}
		}
	}

	/* (non-Javadoc)
	 * @see
	 * com.zennotec.ipp.core.objects.IApplication#saveInClipboard(java.util.zip.ZipOutputStream) */
	@Override
	public void saveInClipboard(final ZipOutputStream out) {
		try {
			if (isCrossReference()) {
				final Project project = Project.getActiveProject();
				final Integer index = project.getCrossReferencesIndexByType(this);
				if (index != null) {
					configuration.setProperty("CROSS_REFERENCE", index); //$NON-NLS-1$
				}
			} else {
				configuration.remove("CROSS_REFERENCE"); //$NON-NLS-1$
			}
			configuration.setProperty("IPP_UID", ippInstanceId); //$NON-NLS-1$
			// Entry name is cfgName/<instance id>.xml. Writing the same app twice into one stream
			// repeats that name, which is why duplicate-entry errors are tolerated below for cross
			// references.
			final ZipEntry zEntry = new ZipEntry(cfgName + '/' + getIppInstanceId() + ".xml"); //$NON-NLS-1$
			out.putNextEntry(zEntry);
			ConfigNode.toXML(configuration, out);
			out.closeEntry();
			out.flush();
		} catch (final ZipException ze) {
			// If it is a duplicate entry exception, only log if we DON'T have a cross reference.
			if (!ze.getMessage().contains("duplicate entry") || !isCrossReference()) { //$NON-NLS-1$
				Util.log(IStatus.ERROR, "Failed to save in clipboard CF: " + getNode().getName(), ze); //$NON-NLS-1$
			}
		} catch (final IOException ioe) {
			Util.log(IStatus.ERROR, "Failed to save in clipboard App: " + getNode().getName(), ioe); //$NON-NLS-1$
		}
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IObject#setName(java.lang.String) */
	@Override
	public void setName(final String name) {
		// if name is set from the name PD, we don't want to go here.
		if (inNameSet) {
			return;
		}
		// Setting an equal name is a no-op: no undo entry and no event.
		if (getName() != null && getName().equals(name)) {
			return;
		}
		// Without namePD the new name is ignored.
		if (namePD != null) {
			inNameSet = true;
			boolean batchStarted = false;
			try {
				DoManager.getInstance().startForwardBatch();
				namePD.setValue(this, name);
				if (hasAttachedObjectListeners()) {
					final IObjectEvent evt = new IObjectEvent(null, this, IObjectEvent.Type.IOBJECT_NAME_CHANGE,
							-1);
					// Cross references dispatch the event in a batch.
					if (crossReference) {
						IObjectEventDispatcher.startEventBatch();
						batchStarted = true;
					}
					fireIObjectEvent(evt);
				}
				DoManager.getInstance().stopForwardBatch();

			} finally {
				// End the batch.
				if (batchStarted) {
					IObjectEventDispatcher.endEventBatch();
				}
				inNameSet = false;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IObject#saveAsTemplate(java.io.File) */
	@Override
	public void saveAsTemplate(final File file) {
		saveAsTemplate(file, false);
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IApplication#saveAsTemplate(java.io.File, boolean) */
	@Override
	public void saveAsTemplate(final File file, final boolean editTemplate) {
		// The template is a copy with data point addresses removed.
		final BasicApplication template = (BasicApplication) createTemplate();
		ZipOutputStream templateZip = null;
		try {
			final Manifest manifest = new Manifest();
			// Without Manifest-Version the JDK writes no main attributes at all.
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
			final String ippVersion = System.getProperty("IPP.version"); //$NON-NLS-1$
			// Fall back to a default version if IPP.version is not set
			manifest.getMainAttributes().putValue("IPP-Plugin-Version", ippVersion == null ? "3.0" : ippVersion); //$NON-NLS-1$ //$NON-NLS-2$
			Util.addPluginsInfo(manifest, Activator.bc.getBundles());
			templateZip = new JarOutputStream(new FileOutputStream(file), manifest);
			// The config entry is named after the template file itself, and loadFromTemplate looks
			// it up by file.getName(). A template therefore loads only under the file name it was
			// saved with.
			final ZipEntry configEntry = new ZipEntry(file.getName());
			templateZip.putNextEntry(configEntry);
			ConfigNode.toXML(template.getNode(), templateZip);
			templateZip.closeEntry();
			templateZip.flush();

			final ZipEntry propsEntry = new ZipEntry(file.getName() + "_props"); //$NON-NLS-1$
			templateZip.putNextEntry(propsEntry);
			Util.saveLocalizationProps(this, templateZip);
			templateZip.closeEntry();

			CPResourceManager.storeResourcesToTemplateZip(template, templateZip);
			templateZip.flush();
		} catch (final IOException e) {
			Util.log(IStatus.ERROR, "Error saving application template to: " + file, e); //$NON-NLS-1$
			return;
		} finally {
			MetaDataManager.tryClosing(templateZip);
		}

		// templatePath is set only while the template event is dispatched, so listeners can read
		// it. An IOException above returns before this point and fires no event.
		setIppProperty("templatePath", file.getPath()); //$NON-NLS-1$

		IObjectEvent evt = null;
		if (editTemplate) {
			evt = new IObjectEvent(null, this, IObjectEvent.Type.EDIT_TEMPLATE, 0);
		} else {
			evt = new IObjectEvent(null, this, IObjectEvent.Type.TEMPLATE, 0);
		}
		fireIObjectEvent(evt);
		setIppProperty("templatePath", null); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IObject#loadFromTemplate(java.io.File) */
	@Override
	public IObject loadFromTemplate(final File file) throws IllegalArgumentException {
		BasicApplication template = null;
		// crossReference is forced false during create() so a real copy is made instead of a
		// wrapper. finally restores it on every path.
		final boolean crossRef = isCrossReference();
		ZipFile zip = null;
		try {
			crossReference = false;
			template = (BasicApplication) create(null);
			// The configuration copied by create() is replaced by a fresh node filled from the
			// ZIP.
			template.configuration = new ConfigNode();
			zip = new ZipFile(file);

			final ZipEntry configEntry = zip.getEntry(file.getName());
			if (configEntry == null) {
				throw new IOException("Template configuration entry not found: " + file.getName()); //$NON-NLS-1$
			}
			Util.copyConfigNode(ConfigNode.fromXML(zip.getInputStream(configEntry)), template.getNode());

			final ZipEntry propsEntry = zip.getEntry(file.getName() + "_props"); //$NON-NLS-1$
			Util.loadLocalizationProps(template, zip.getInputStream(propsEntry));

			final PropertyDescriptorGroup root = getPropertyDescriptors();
			// Marked as template before its resources are extracted.
			template.template = true;
			if (root != null) {
				extractAndRegisterResources(template, zip, root, null);
			}
		} catch (final IOException e) {
			Util.log(IStatus.ERROR, "Error loading application template from: " + file, e); //$NON-NLS-1$
			return null;
		} catch (final IPPObjectOperationException e) {
			Util.log(IStatus.ERROR, "Error loading application template from: " + file, e); //$NON-NLS-1$
			return null;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (final IOException ioe) {
					Util.log(IStatus.ERROR, "Failed to close stream to template: " + file, ioe); //$NON-NLS-1$
				}
			}
			crossReference = crossRef;
		}
		// The project is marked dirty only when loading succeeds.
		Project.getActiveProject().setDirty(true);
		return template;
	}

	/**
	 * Recursively extracts the application CP resources from the template ZIP file and registers
	 * them with the CPResourceManager.
	 * 
	 * @param obj
	 *            IObject
	 * @param zip
	 *            ZipFile
	 * @param group
	 *            PropertyDescriptorGroup
	 * @param panel
	 *            Panel on which the resource should be registered (can be <code>null</code>)
	 */
	protected static void extractAndRegisterResources(final IObject obj, final ZipFile zip,
			final PropertyDescriptorGroup group, final IPanel panel) {
		// Visits editor subgroups, then dialog subgroups, then the group's own properties.
		// Numbered nodes are searched one level deep, one index at a time.
		List<PropertyDescriptorGroup> subGroups = group.getEditorSubGroups();
		if (subGroups != null) {
			for (final PropertyDescriptorGroup subGroup : subGroups) {
				extractAndRegisterResources(obj, zip, subGroup, panel);
			}
		}
		subGroups = group.getDialogSubGroups();
		if (subGroups != null) {
			for (final PropertyDescriptorGroup subGroup : subGroups) {
				extractAndRegisterResources(obj, zip, subGroup, panel);
			}
		}
		final List<PropertyDescriptor> props = group.getProperties();
		if (props != null) {
			for (final PropertyDescriptor pd : props) {
				if (pd instanceof CPResourceDescriptor) {
					extractAndRegisterResource(obj, zip, (CPResourceDescriptor) pd, panel);
				} else if (pd.isNumberedNode()) {
					final int nodes = pd.getNumberedNodesCount(obj);
					for (int i = 0; i < nodes; i++) {
						final List<PropertyDescriptor> subProps = pd.getSubProperties(i);
						for (final PropertyDescriptor subPd : subProps) {
							if (subPd instanceof CPResourceDescriptor) {
								extractAndRegisterResource(obj, zip, (CPResourceDescriptor) subPd, panel);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Extracts a resource file from the template file and registers it with the
	 * CPResourceManager.
	 * 
	 * @param obj
	 *            IObject
	 * @param zip
	 *            ZipFile template file
	 * @param pd
	 *            CPResourceDescriptor
	 * @param panel
	 *            Panel on which the resource should be registered (can be <code>null</code>)
	 */
	private static void extractAndRegisterResource(final IObject obj, final ZipFile zip, final CPResourceDescriptor pd,
			final IPanel panel) {
		// An empty or null resource name registers nothing.
		final String resName = (String) pd.getCurrentValue(obj);
		if (resName != null && resName.length() > 0) {
			// With no ZIP (project load) the entry is null, and the name is registered directly
			// against the panel.
			final ZipEntry entry = zip == null ? null : zip.getEntry(pd.getResourceType().dir + '/' + resName);
			if (entry != null) {
				final File workDir = new File(CPResourceManager.WORK_PATH + '/' + obj.hashCode());
				workDir.mkdirs();
				final File tmpFile = new File(workDir, resName);
				boolean ok = true;
				try {
					// Rejects names whose canonical path leaves the work folder, such as
					// "../../a.png", before any file is opened.
					if (!tmpFile.getCanonicalPath().startsWith(workDir.getCanonicalPath() + File.separator)) {
						throw new IOException("Resource name points outside the work folder: " + resName); //$NON-NLS-1$
					}
					final InputStream in = zip.getInputStream(entry);
					final FileOutputStream out = new FileOutputStream(tmpFile);
					CPResourceManager.copy(in, out, new Closeable[] {out});
				} catch (final IOException ioe) {
					ok = false;
					Util.log(IStatus.ERROR, "Failed to extract template file: " + entry, ioe); //$NON-NLS-1$
				}
				// On extraction failure the name is still registered, but with a null panel rather
				// than the given one.
				if (ok) {
					try {
						CPResourceManager.getInstance(null).addPanelResource(tmpFile, pd.getResourceType(),
								obj, pd.getId());
					} catch (final IOException ioe) {
						Util.log(IStatus.ERROR, "Failed to register resource: " + tmpFile, ioe); //$NON-NLS-1$
					}
				} else {
					CPResourceManager.registerResource(pd.getResourceType(), obj.getIppInstanceId(), pd.getId(),
							resName, null);
				}
			} else {
				CPResourceManager.registerResource(pd.getResourceType(), obj.getIppInstanceId(), pd.getId(),
						resName, panel);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IObject#createTemplate() */
	@Override
	public IObject createTemplate() {
		BasicApplication template = null;
		final boolean crossRef = isCrossReference();
		try {
			// Same trick as loadFromTemplate: create() must copy instead of wrapping.
			crossReference = false;
			template = (BasicApplication) create(null);
		} catch (final IPPObjectOperationException e) {
			Util.log(IStatus.ERROR, "Failed to create template: " + this, e); //$NON-NLS-1$
			return null;
		} finally {
			crossReference = crossRef;
		}
		// The template's node is replaced and refilled from this app's node.
		template.configuration = new ConfigNode();
		Util.copyConfigNode(getNode(), template.getNode());
		// Stripping data points from the template is kept out of undo history.
		DoManager.getInstance().stopAddToHistoryState();
		try {
			template.removeDPs();
		} finally {
			DoManager.getInstance().startAddToHistoryState();
		}
		template.template = true;
		return template;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IObject#getName() */
	@Override
	public String getName() {
		// Depends on namePD, which init() sets.
		return namePD.getCurrentValue(this).toString();
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IObject#getIppName() */
	@Override
	public String getIppName() {
		return CPResourceManager.get(this, namePD, Messages.getLocale().toString());
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IObject#getLocalizedGroup() */
	@Override
	public String getLocalizedGroup() {
		return getGroup() == null ? null : com.zennotec.ipp.impl.objects.Messages.getString(getGroup());
	}

	/* (non-Javadoc)
	 * @see
	 * com.zennotec.ipp.core.objects.IApplication#load(com.zennotec.ipp.core.objects.IPanel,
	 * java.util.zip.ZipFile) */
	@Override
	public IObject load(final IPanel panel, final ZipFile file, final int id, final Properties ippProps)
			throws
			IllegalArgumentException,
			java.io.IOException {

		final ZipEntry entry = file.getEntry(SAVE_PATH + '/' + appSavePath + '/' + cfgName + '/'
				+ getSaveName());
		if (entry == null) {
			Util.log(IStatus.ERROR, "Could not find ZIP entry for: " + cfgName + " configuration will NOT be loaded", //$NON-NLS-1$ //$NON-NLS-2$
					null);
		}
		IObject res = null;
		if (entry != null) {
			final ConfigNode cfg = ConfigNode.fromXML(file.getInputStream(entry));
			// During a panel download the saved index is shifted by BoardUtil.crossReferenceCount
			// before lookup. For example, 2 with a count of 5 becomes 7.
			if (CPResourceManager.getSaveContext() == CPResourceManager.SaveContext.PANEL_DOWNLOAD
					&& cfg.getProperty("CROSS_REFERENCE") != null) { //$NON-NLS-1$
				cfg.setProperty(
						"CROSS_REFERENCE", //$NON-NLS-1$
						((Integer) cfg.getProperty("CROSS_REFERENCE")).intValue() //$NON-NLS-1$
								+ BoardUtil.crossReferenceCount);
			}
			// The configuration's name serves as the type key matched against the job's
			// "cross.references" property.
			res = getSavedCrossReference(configuration.getName(), panel, ippProps, cfg);
		}
		if (res == null) {
			try {
				res = (IObject) getClass().newInstance();
			} catch (final IllegalAccessException e) {
				// ignore
			} catch (final InstantiationException ie) {
				// ignore
			}
			// The entry is parsed again so the new instance owns a node separate from the one
			// passed to getSavedCrossReference.
			if (entry != null) {
				final ConfigNode cfg = ConfigNode.fromXML(file.getInputStream(entry));
				((BasicApplication) res).configuration = cfg;
				if (cfg != null) {
					final Integer uid = (Integer) cfg.getProperty("IPP_UID"); //$NON-NLS-1$
					if (uid != null) {
						((BasicApplication) res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
					}
				}
				final PropertyDescriptorGroup root = getPropertyDescriptors();
				if (root != null) {
					// No ZIP is passed, so resources are registered by name against the panel.
					extractAndRegisterResources(res, null, root, panel);
				}
			}
		}
		// Additionally handle all the numbered nodes by looking up their indexes
		if (res != null) {
			initNumberedPDs(res, res.getPropertyDescriptors());
		}
		// IS_ROOT defaults to true only when the loaded config does not set it.
		final Object isRootProperty = res.getProperty("IS_ROOT"); //$NON-NLS-1$
		if (isRootProperty == null) {
			res.setProperty("IS_ROOT", true); //$NON-NLS-1$
		}
		return res;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IApplication#loadFromClipboard(java.io.File) */
	@Override
	public IObject loadFromClipboard(final File file) {
		IObject res = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			final ConfigNode cfg = ConfigNode.fromXML(in);
			// With no panel or job properties, only a CROSS_REFERENCE value inside the config can
			// match a shared app.
			res = getSavedCrossReference(configuration.getName(), null, null, cfg);
			if (res == null) {
				try {
					res = (IObject) getClass().newInstance();
				} catch (final IllegalAccessException e) {
					// ignore
				} catch (final InstantiationException ie) {
					// ignore
				}
				((BasicApplication) res).configuration = cfg;
				if (cfg != null) {
					final Integer uid = (Integer) cfg.getProperty("IPP_UID"); //$NON-NLS-1$
					if (uid != null) {
						((BasicApplication) res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
					}
				}
			}
		} catch (final IOException ioe) {
			// On an I/O failure, whatever was built so far is returned, possibly null.
			Util.log(IStatus.ERROR, "Load from clipboard failed", null); //$NON-NLS-1$
			return res;
		} finally {
			MetaDataManager.tryClosing(in);
		}
		return res;
	}

	/* (non-Javadoc)
	 * @see
	 * com.zennotec.ipp.core.properties.MetaDataListener#iObjectStateChanged(com.zennotec.ipp.core.properties
	 * .MetaDataEvent) */
	@Override
	public void iObjectStateChanged(final MetaDataEvent evt) {
		// Reacts only to property-descriptor events about this object.
		if (evt.getUpdated() == this
				&& evt.getSourceType() == MetaDataEvent.Source.PD) {
			final PropertyDescriptor src = (PropertyDescriptor) evt.getSource();
			if (src == null) {
				return;
			}
			// A name changed directly through the name PD, not through setName, still fires
			// IOBJECT_NAME_CHANGE. inNameSet stops a second event when setName is the source.
			if ((src == getNamePD() && !inNameSet)) {
				boolean batchStarted = false;
				try {
					inNameSet = true;
					if (hasAttachedObjectListeners()) {
						final IObjectEvent nameEvt = new IObjectEvent(null, this,
								IObjectEvent.Type.IOBJECT_NAME_CHANGE, -1);
						// Cross references dispatch the event in a batch.
						if (crossReference) {
							IObjectEventDispatcher.startEventBatch();
							batchStarted = true;
						}
						fireIObjectEvent(nameEvt);
					}
				} finally {
					// End the batch.
					if (batchStarted) {
						IObjectEventDispatcher.endEventBatch();
					}
					inNameSet = false;
				}
			}
		}
	}

	/**
	 * Looks up for a saved cross reference in the provided config node.
	 * 
	 * @param type
	 *            Application class name
	 * @param panel
	 *            Root panel to which the application parent is being parsed
	 * @param ippProps
	 *            IPP job properties
	 * @param cfg
	 *            Application config node
	 * @return Cross referencing object, <code>null</code> if can't be found
	 * @throws IOException
	 */
	private IObject getSavedCrossReference(final String type, final IPanel panel, final Properties ippProps,
			final ConfigNode cfg)
			throws IOException {
		int crossRefIndex = -1;
		IObject res = null;

		// A CROSS_REFERENCE value in the config takes precedence over the job properties.
		if (cfg.getProperty("CROSS_REFERENCE") != null) { //$NON-NLS-1$
			crossRefIndex = (Integer) cfg.getProperty("CROSS_REFERENCE"); //$NON-NLS-1$
		} else if (ippProps != null) { // look the index up in the job properties
			// Tokens are comma separated, and the index is the text after the first ";" in a token
			// starting with "type=". For example, "Foo=a;3,Bar=b;4" with type "Foo" gives 3. The last
			// matching token wins, and non-numeric text throws
			// NumberFormatException.
			final String crossReferences = ippProps.getProperty("cross.references"); //$NON-NLS-1$
			final String searchPattern = type + "=";//$NON-NLS-1$
			if (crossReferences != null && crossReferences.contains(searchPattern)) {
				final StringTokenizer tokenizer = new StringTokenizer(crossReferences, ",");//$NON-NLS-1$
				while (tokenizer.hasMoreTokens()) {
					final String crossReference = tokenizer.nextToken();
					if (crossReference.startsWith(searchPattern)) {
						crossRefIndex = Integer.valueOf(crossReference.substring(
								crossReference.indexOf(";") + 1, crossReference.length())); //$NON-NLS-1$
					}
				}
			}
		} else {
			return null;
		}
		// -1 means no index was found.
		if (crossRefIndex != -1) {
			final Project active = Project.getActiveProject();
			final Map<Integer, List<IObject>> map = active.getCrossReferences();
			// Every later occurrence of an index is wrapped around the real app of its first
			// registered entry, so all of them share one app.
			if (map.get(Integer.valueOf(crossRefIndex)) != null
					&& !map.get(Integer.valueOf(crossRefIndex)).isEmpty()) {
				final IObject temp = map.get(Integer.valueOf(crossRefIndex)).get(0);
				res = new ApplicationWrapper(Util.getRealApp((IApplication) temp));
				res.setParent(panel);
				active.addCrossReference(res);
				return res;
			}
			try {
				// The first occurrence of an index becomes the real shared app, and it is stored
				// below as the first entry the lookup above reuses.
				res = (IObject) getClass().newInstance();
			} catch (final IllegalAccessException e) {
				// ignore
			} catch (final InstantiationException ie) {
				// ignore
			}
			res.setParent(panel);
			((BasicApplication) res).configuration = cfg;
			((BasicApplication) res).crossReference = true;
			if (cfg != null) {
				final Integer uid = (Integer) cfg.getProperty("IPP_UID"); //$NON-NLS-1$
				if (uid != null) {
					((BasicApplication) res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
				}
			}
			final PropertyDescriptorGroup root = getPropertyDescriptors();
			if (root != null) {
				extractAndRegisterResources(res, null, root, panel);
			}
			final List<IObject> newCrossRefList = new ArrayList<IObject>();
			newCrossRefList.add(res);
			map.put(Integer.valueOf(crossRefIndex), newCrossRefList);
			return res;
		}
		return null;
	}

	/**
	 * Initialise values that have to be returned by getters that are unique to each application
	 * type.
	 */
	protected void init() {
		// cfgName is read first because the constructor uses it right after init().
		cfgName = getCfgName();
		namePD = getNamePD();
		genericId = getGenericID();
		appSavePath = getAppSavePath();
	}

	/**
	 * Mechanism to initialise the value in namePD.
	 */
	protected abstract PropertyDescriptor getNamePD();

	/**
	 * Mechanism to initialise the value of cfgName. Unique to each application.
	 */
	protected abstract String getCfgName();

	/**
	 * Mechanism to initialise the value of genericId, the ID of the application's generic
	 * properties.
	 */
	protected abstract String getGenericID();

	/**
	 * Mechanism to initialise the value in appSavePath. The path of the zip file to be saved to.
	 */
	protected abstract String getAppSavePath();

	/**
	 * Returns the current root panel of the application.
	 * 
	 * @param object
	 *            IObject, not used; the root of this application is returned.
	 * @return IPanel
	 */
	protected IPanel getRoot(final IObject object) {
		// The argument is ignored; the root is always this application's own.
		return Util.getRoot(this);
	}

	/**
	 * The name of the config file saved in the zip file for this app.
	 * 
	 * @return String relative file name (no path) to save as
	 */
	protected String getSaveName() {
		return SAVE_XML;
	}

	/**
	 * Removes all data point addresses of this application.
	 */
	protected void removeDPs() {
		final List<DataPointDescriptor> dps = getPropertyDescriptors().getDps();
		if (dps == null) {
			return;
		}
		for (final DataPointDescriptor dpd : dps) {
			final int size = dpd.getAddresses(this).size();
			// Removes from the last index down so the remaining indices stay valid, e.g. size 3
			// removes 2, 1, then 0.
			for (int i = size - 1; i >= 0; i--) {
				dpd.remove(this, i);
			}
		}
	}

	/**
	 * Helper method parsing group reference tree and collecting GUI mutators from all subgroups and
	 * group itself.
	 * 
	 * @param group
	 *            PropertyDescriptorGroup to be parsed
	 * @param list
	 *            Result list
	 */
	protected static void fillGuiMutators(final PropertyDescriptorGroup group, final List<PropertyDescriptor> list) {
		if (group != null) {
			List<PropertyDescriptorGroup> subGroups = group.getEditorSubGroups();
			if (subGroups != null) {
				for (final PropertyDescriptorGroup g : subGroups) {
					fillGuiMutators(g, list);
				}
			}
			subGroups = group.getDialogSubGroups();
			if (subGroups != null) {
				for (final PropertyDescriptorGroup g : subGroups) {
					fillGuiMutators(g, list);
				}
			}
			final List<PropertyDescriptor> props = group.getProperties();
			if (props != null) {
				for (final PropertyDescriptor pd : props) {
					// A PD reachable from several groups is added once; order is editor subgroups,
					// dialog subgroups, then own properties.
					if (pd.isGuiMutator() && !list.contains(pd)) {
						list.add(pd);
					}
				}
			}
		}
	}

	/**
	 * Recursively initialises numbered PDs for the given group.
	 * 
	 * @param app
	 *            IObject on which the numbered PDs are stored
	 * @param group
	 *            PropertyDescriptorGroup to parse.
	 */
	protected static void initNumberedPDs(final IObject app, final PropertyDescriptorGroup group) {
		if (group == null) {
			return;
		}
		final List<PropertyDescriptor> pds = group.getProperties();
		if (pds != null) {
			for (final PropertyDescriptor pd : pds) {
				if (pd.isNumberedNode()) {
					final int count = pd.getNumberedNodesCount(app);
					if (count > 0) {
						for (int i = 0; i < count; i++) {
							// The return value is discarded; calling getSubProperties for each
							// index is what initializes the numbered node.
							pd.getSubProperties(i);
						}
					}
				}
			}
		}
		List<PropertyDescriptorGroup> subs = group.getDialogSubGroups();
		if (subs != null) {
			for (final PropertyDescriptorGroup tmp : subs) {
				initNumberedPDs(app, tmp);
			}
		}
		subs = group.getEditorSubGroups();
		if (subs != null) {
			for (final PropertyDescriptorGroup tmp : subs) {
				initNumberedPDs(app, tmp);
			}
		}
	}
	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IObject#getPluginId() */
	@Override
	public String getPluginId() {
		return "com.zennotec.ipp.objects"; //$NON-NLS-1$
	}

	@Override
	public DefaultExpandComposite getParamsComposite(final Composite parent, final IObject wrapper) {
		return null;
	}

	@Override
	public boolean isCrossReferenceSupported() {
		return true;
	}

	@Override
	public boolean isTemplateSupported() {
		return true;
	}

	@Override
	public boolean isPasteboardSupported() {
		return true;
	}
}
