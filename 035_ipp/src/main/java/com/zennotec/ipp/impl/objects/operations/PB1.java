package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.BoardUtil;
import com.zennotec.ipp.impl.objects.IObjectManager;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.operations.BasicOperation;
import com.zennotec.ipp.objects.operations.OperationWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.eclipse.core.runtime.IStatus;

/**
 * Abstract super class that provides functionality that is needed in all PB1
 * operations.
 */
public abstract class PB1 extends BasicOperation {

	/**
	 * Constructs a new PB1 <code>BasicOperation</code> with the given
	 * instance id.<br>
	 * This constructor adds the size mutator PD (dropdown) for frame size/form,
	 * and should be called from all subclass constructors to enable the size
	 * dropdown.
	 * 
	 * @param parent
	 *            the parent container
	 * @param id
	 *            the instance id of the object
	 * @param libraryTemplate
	 *            <code>true</code> if this is a template in the library,
	 *            <code>false</code> otherwise.
	 */
	public PB1(IGenericContainer parent, int id, boolean libraryTemplate)
			throws IPPObjectOperationException {
		super(parent, id, -1, libraryTemplate);
		// The id equals CONFIG_NAME + "." + FRAME_SIZE from PB1Constants.
		addSizeMutator((PropertyDescriptor) MetaDataManager
				.get("CP-PB1.FRAME_SIZE"));
		// The CP-PB1 controls share one headline descriptor, so each starts with its own name.
		DoManager.getInstance().stopAddToHistoryState();
		setName(getDisplayableOperationName());
		DoManager.getInstance().startAddToHistoryState();
	}

	/**
	 * Loads a object from a file.
	 * 
	 * @param panel
	 *            the panel this object has to be added to
	 * @param file
	 *            the zip file that contains the panel and its configurations
	 * @param id
	 *            the id of the configuration file
	 * @param ippProps
	 *            the saved properties, holding the cross references
	 * 
	 * @return the loaded object
	 * 
	 * @throws IllegalArgumentException
	 *             when the object can not be loaded
	 * @throws IOException
	 */
	@Override
	public IObject load(IPanel panel, ZipFile file, int id, Properties ippProps)
			throws IllegalArgumentException, IOException {
		// With id 7 the entry read is "configuration/multiples/CP-PB1/7.xml".
		ZipEntry entry = file.getEntry("configuration/multiples/CP-PB1/" + id + ".xml");
		ConfigNode configuration = ConfigNode.fromXML(file.getInputStream(entry));
		// The first child's name (SCENE, SWITCH or VALUE) chooses the subclass.
		String type = configuration.getChildAt(0).getName();

		// During a panel download, saved cross-reference indices are shifted by the current count,
		// e.g. index 2 with count 5 becomes 7.
		if (CPResourceManager.getSaveContext() == CPResourceManager.SaveContext.PANEL_DOWNLOAD) {
			if (configuration.getProperty("CROSS_REFERENCE") != null) {
				configuration.setProperty("CROSS_REFERENCE",
						((Integer) configuration.getProperty("CROSS_REFERENCE")).intValue()
						+ BoardUtil.crossReferenceCount);
			}
		}

		// A null result means no cross-reference index was found, so a fresh instance is built
		// here.
		IObject res = getSavedCrossReference(this.configuration.getName(), panel, id, ippProps, configuration, type);
		if (res == null) {
			try {
				// The same type dispatch appears in all four load paths. SCENE with PB_SCENE_TYPE
				// gives a scene list. SWITCH with SWITCH_IS_NEUTRAL true gives the neutral switch.
				// Keep these copies in step.
				if (type.equals("SCENE")) {
					ConfigNode sceneNode = configuration.getChildAt(0);
					if (sceneNode.getProperty("PB_SCENE_TYPE") != null) {
						res = new PB1SceneList();
					} else {
						res = new PB1Scene();
					}
				} else if (type.equals("SWITCH")) {
					if (configuration.getProperty("SWITCH_IS_NEUTRAL") != null &&
							(Boolean) configuration.getProperty("SWITCH_IS_NEUTRAL")) {
						res = new PB1SwitchNeutral();
					} else {
						res = new PB1Switch();
					}
				} else if (type.equals("VALUE")) {
					res = new PB1Value();
				}
			} catch (IPPObjectOperationException e) { /* not going to happen */}

			((PB1) res).instanceId = IObjectManager.getInstance().getNextID(res, id);
			((PB1) res).configuration = configuration;

			if (configuration != null) {
				// A saved IPP_UID seeds the next IPP instance id.
				Integer uid = (Integer) configuration.getProperty("IPP_UID");
				if (uid != null) {
					((PB1) res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
				}
				// the universal value object with datatype 6 needs a value1
				if (type.equals("VALUE")
						&& res.getProperty("CP-PB1.VALUE.DATATYPE") != null
						&& ((Number) res.getProperty("CP-PB1.VALUE.DATATYPE"))
						.byteValue() == 6
						// if we have no value saved...
						&& ((PB1Value) res).configuration.getChild("VALUE")
						.getProperty("VALUE1") == null) {
					// ...default to 0
					res.setProperty("CP-PB1.VALUE.VALUE1", 0);
				}
			}

			((PB1) res).loadResources(panel);
		}
		// IS_ROOT defaults to true when absent. This also applies to wrappers returned from a
		// cross-reference.
		Object isRootProperty = res.getProperty("IS_ROOT");

		if (isRootProperty == null) {
			res.setProperty("IS_ROOT", true);
		}

		return res;
	}

	/**
	 * Loads a object from a template file.
	 * 
	 * @param file
	 *            the <code>File</code> to load from
	 * 
	 * @return the loaded template, or <code>null</code> if loading failed
	 * 
	 * @throws IllegalArgumentException
	 *             when the object can not be loaded
	 */
	@Override
	public IObject loadFromTemplate(File file) throws IllegalArgumentException {
		IObject res = null;
		ConfigNode configuration = null;
		ZipFile zip = null;

		try {
			zip = new ZipFile(file);
			// The template zip holds the configuration under the file's own name and the
			// localization properties under that name plus "_props", e.g. "a.tpl" and
			// "a.tpl_props".
			ZipEntry configEntry = zip.getEntry(file.getName());
			configuration = ConfigNode.fromXML(zip.getInputStream(configEntry));
			String type = configuration.getChildAt(0).getName();

			if (type.equals("SCENE")) {
				ConfigNode sceneNode = configuration.getChildAt(0);
				if (sceneNode.getProperty("PB_SCENE_TYPE") != null) {
					res = new PB1SceneList();
				} else {
					res = new PB1Scene();
				}
			} else if (type.equals("SWITCH")) {
				if (configuration.getProperty("SWITCH_IS_NEUTRAL") != null &&
						(Boolean) configuration.getProperty("SWITCH_IS_NEUTRAL")) {
					res = new PB1SwitchNeutral();
				} else {
					res = new PB1Switch();
				}
			} else if (type.equals("VALUE")) {
				res = new PB1Value();
			}

			((PB1) res).configuration = new ConfigNode();
			Util.copyConfigNode(configuration, ((PB1) res).getNode());

			ZipEntry propsEntry = zip.getEntry(file.getName() + "_props");
			Util.loadLocalizationProps(res, zip.getInputStream(propsEntry));
			((PB1) res).template = true;

			// Resources are extracted using this object's descriptors, not those of the result.
			PropertyDescriptorGroup root = getPropertyDescriptors();
			if (root != null) {
				extractAndRegisterResources((PB1) res, zip, root, null);
			}

			zip.close();

			// Loading a template marks the active project dirty.
			Project.getActiveProject().setDirty(true);
			return res;
		} catch (IOException e) {
			// On failure the error is logged and null is returned.
			Util.log(IStatus.ERROR, "Error loading template for PB1", e);
		} catch (IPPObjectOperationException e) {
			Util.log(IStatus.ERROR, "Error loading template for PB1", e);
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					Util.log(IStatus.ERROR, "Error loading template for PB1", e);
				}
			}
		}

		return null;
	}

	/**
	 * Loads a object from the clipboard file.
	 * 
	 * @param file
	 *            the file that contains the clipboard data
	 * 
	 * @return the object
	 */
	@Override
	public IObject loadFromClipboard(File file) {
		IObject res = null;
		FileInputStream in = null;
		ConfigNode configuration = null;

		try {
			in = new FileInputStream(file);
			configuration = ConfigNode.fromXML(in);
		} catch (IOException ioe) {
			Util.log(IStatus.ERROR, "Error loading from clipboard for PB1", ioe);
			return null;
		} finally {
			// The stream is closed whether or not parsing succeeded.
			MetaDataManager.tryClosing(in);
		}

		// type stays null when no configuration was parsed.
		String type = (configuration != null) ? configuration.getChildAt(0).getName() : null;

		try {
			// With no panel, id -1 and no saved properties, a cross-reference is only found if the
			// configuration carries CROSS_REFERENCE.
			res = getSavedCrossReference(this.configuration.getName(), null, -1, null, configuration, type);
		} catch (IOException ioe) {
			Util.log(IStatus.ERROR, "Error loading from clipboard for PB1", ioe);
		}

		if (res == null) {
			try {
				// A null type falls into the scene branch.
				if (type == null || type.equals("SCENE")) {
					ConfigNode sceneNode = configuration.getChildAt(0);
					if (sceneNode.getProperty("PB_SCENE_TYPE") != null) {
						res = new PB1SceneList();
					} else {
						res = new PB1Scene();
					}
				} else if (type.equals("SWITCH")) {
					if (configuration.getProperty("SWITCH_IS_NEUTRAL") != null &&
							(Boolean) configuration.getProperty("SWITCH_IS_NEUTRAL")) {
						res = new PB1SwitchNeutral();
					} else {
						res = new PB1Switch();
					}
				} else if (type.equals("VALUE")) {
					res = new PB1Value();
				}
			} catch (IPPObjectOperationException e) { /* not going to happen */}

			((PB1) res).instanceId = IObjectManager.getInstance().getNextID(res, -1);

			// Unlike load, this path loads no resources and does not default IS_ROOT.
			if (configuration != null) {
				((PB1) res).configuration = configuration;

				Integer uid = (Integer) configuration.getProperty("IPP_UID");
				if (uid != null) {
					((PB1) res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
				}
			}
		}

		return res;
	}

	/**
	 * Returns a wrapper or a new cross-referenced object for this configuration's cross-reference
	 * index. Returns null when no index is found. The index comes from the CROSS_REFERENCE
	 * property, or else from "cross.references" in the saved properties.
	 */
	private IObject getSavedCrossReference(String type, IPanel panel, int id, Properties ippProps,
			ConfigNode resCfg, String resPb1Type) throws IOException {
		int crossRefIndex = -1;
		IObject res = null;

		if (resCfg.getProperty("CROSS_REFERENCE") != null) { /* We are importing an instance from other board */
			crossRefIndex = (Integer) resCfg.getProperty("CROSS_REFERENCE");
		} else {
			if (ippProps == null) { /* Not loading a saved file */
				return null;
			} else { /* this instance has been saved already, search for the cross reference */
				String crossReferences = ippProps.getProperty("cross.references");
				if (crossReferences != null) {
					// Entries are comma-separated as "<type>=<id>;<index>". For id 7, the entry
					// "<type>=7;3" yields index 3.
					String searchPattern = type + "=";

					if (crossReferences.contains(searchPattern)) {
						StringTokenizer tokenizer = new StringTokenizer(crossReferences, ",");

						while (tokenizer.hasMoreTokens()) {
							String crossReference = tokenizer.nextToken();

							if (crossReference.startsWith(searchPattern) &&
									id == Integer.valueOf(crossReference.substring
											(crossReference.indexOf(type) + type.length() + 1,
													crossReference.indexOf(";")))) {
								// If several entries match this id, the last one wins.
								crossRefIndex = Integer.valueOf(crossReference.substring
										(crossReference.indexOf(";") + 1, crossReference.length()));
							}
						}
					}
				}

			}
		}
		if (crossRefIndex != -1) {
			Project active = Project.getActiveProject();
			Map<Integer, List<IObject>> map = active.getCrossReferences();


			// The first object registered under the index is unwrapped before wrapping, so
			// wrappers never nest. The new wrapper is also registered in the project's
			// cross-references.
			if (map.get(crossRefIndex) != null && !map.get(crossRefIndex).isEmpty()) {
				/* mapping with the cross reference */
				/* Not instantiate a new one, but wrap the existing one. */
				IObject temp = map.get(crossRefIndex).get(0);
				res = new OperationWrapper((PB1)
						((temp instanceof IWrapper) ? ((IWrapper) temp).getRealObject() : temp));

				active.addCrossReference(res);
			} else { /* no object registered for this cross reference yet */
				// The first load of an index creates the real object, flags it as a
				// cross-reference and registers it as the sole entry. Later loads with the same
				// index then get wrappers of it.
				try {
					if (resPb1Type.equals("SCENE")) {
						ConfigNode sceneNode = resCfg.getChildAt(0);
						if (sceneNode.getProperty("PB_SCENE_TYPE") != null) {
							res = new PB1SceneList();
						} else {
							res = new PB1Scene();
						}
					} else if (resPb1Type.equals("SWITCH")) {
						if (resCfg.getProperty("SWITCH_IS_NEUTRAL") != null &&
								(Boolean) resCfg.getProperty("SWITCH_IS_NEUTRAL")) {
							res = new PB1SwitchNeutral();
						} else {
							res = new PB1Switch();
						}
					} else if (resPb1Type.equals("VALUE")) {
						res = new PB1Value();
					}
				} catch (IPPObjectOperationException e) { /* not gonna happen */}
				((PB1) res).instanceId = IObjectManager.getInstance().getNextID(res, id);
				((PB1) res).configuration = resCfg;
				Integer uid = (Integer) resCfg.getProperty("IPP_UID");
				if (uid != null) {
					((PB1) res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
				}
				((PB1) res).crossReference = true;
				((PB1) res).loadResources(panel);
				List<IObject> newCrossRefList = new ArrayList<IObject>(); /* create entry */
				newCrossRefList.add(res);
				map.put(crossRefIndex, newCrossRefList);
			}
		}

		return res;
	}
}
