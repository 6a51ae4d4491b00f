/*
 * Shared base for the two value-text operation variants. It loads an operation from a project
 * archive, a template archive or a clipboard file, and it picks ValTxtPlain when the stored
 * DISPLAY_TYPE is missing or 1 and ValTxtGfx otherwise. The archive and clipboard loaders first
 * ask getSavedCrossReference whether the parsed ConfigNode belongs to a cross-reference group held
 * by the active Project, and they build a fresh object only when it does not. A fresh object gets
 * an instance id from IObjectManager, the parsed node as its configuration and, when IPP_UID is
 * stored, a derived ipp instance id. Subclasses supply fixConfiguration, which must run after any
 * swap of configuration so that the subtype child node exists.
 */
package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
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
 * Abstract super class with code common to the subclasses
 * 
 */
public abstract class ValTxt extends BasicOperation {

	/**
	 * This is the full property key. The loaders read the stored node with only the part after the
	 * first dot, so their lookup key is DISPLAY_TYPE. The ValTxtGfx constructor and
	 * getDefaultButtonImage use the full key.
	 */
	static final String DISPLAY_TYPE_PROP = "CP-VALTXT.DISPLAY_TYPE";
	static final String CONFIG_NAME = "CP-VALTXT";
	
	public ValTxt() throws IPPObjectOperationException {
		this(null, -1, true);
	}

	public ValTxt(IGenericContainer parent, int id, boolean libraryTemplate) throws IPPObjectOperationException { 
		super(parent, id, -1, libraryTemplate);
		// This runs the subclass fixConfiguration before the subclass constructor body runs, so
		// the subtype child is added to whatever configuration the super constructor left. Both
		// implementations return early when that configuration is null.
		fixConfiguration();
	}

	/**
	 * The base check accepts everything, and both subclasses override it with min/max checks.
	 */
	public Status isValid() {
		return Status.OK_STATUS;
	}

	/**
	 * Maps each button slot to its static kind. Slot 6 shows an icon, slots 1 to 3 show text, and
	 * any other slot or key yields null.
	 */
	public Object getPropertyDescriptor(IOperation.PDKeys internalKey, int buttonIndex) {
		if (buttonIndex == 6 && internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND) {
			return IOperation.PDKeys.STATIC_BUTTON_ICON;
		}
		if ((buttonIndex == 2 || buttonIndex == 3 || buttonIndex == 1) && internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND) {
			return IOperation.PDKeys.STATIC_BUTTON_TEXT;
		}
		return null;
	}

	/**
	 * Only GENERAL_NAME_PD resolves to an id, the HEADLINE_TEXT descriptor under this operation's
	 * id. Every other key leaves id null before the lookup.
	 */
	public PropertyDescriptor getPropertyDescriptor(IOperation.GeneralPDKeys generalKey) {
		String id = null;
		switch (generalKey) {
		case GENERAL_NAME_PD:
			id = getID("HEADLINE_TEXT");
			break;
		}
		return (PropertyDescriptor)MetaDataManager.get(id);
	}
	
	@Override
	public IObject load(IPanel panel, ZipFile zipFile, int id, Properties ippProps) throws IllegalArgumentException,IOException {
		// Each instance is stored as its own XML entry keyed by cfgName and id, so id 7 reads
		// configuration/multiples/<cfgName>/7.xml.
		String entryName = "configuration/multiples" + "/" + cfgName + "/" + id + ".xml";
		ZipEntry entry = zipFile.getEntry(entryName);
		ConfigNode res = ConfigNode.fromXML(zipFile.getInputStream(entry));
		String str = DISPLAY_TYPE_PROP;
		// The key passed here is DISPLAY_TYPE. A missing value is treated like 1 and selects
		// ValTxtPlain below.
		Byte dispType = (Byte)res.getProperty(str.substring(str.indexOf('.') + 1));
		
		// When downloading a panel, offset the stored cross reference index by the current cross reference count
		if (CPResourceManager.getSaveContext() == CPResourceManager.SaveContext.PANEL_DOWNLOAD && res.getProperty("CROSS_REFERENCE") != null) {
			// For example, a stored index of 3 with a count of 5 becomes 8.
			res.setProperty("CROSS_REFERENCE", ((Integer)res.getProperty("CROSS_REFERENCE")) + BoardUtil.crossReferenceCount);
		}
		
		//check if this refers to a previously saved cross reference
		IObject resEntry = getSavedCrossReference(configuration.getName(), panel, id, ippProps, res, dispType);
		
		//no reference saved, create the object
		if (resEntry == null) {
			try {
				// The subclass chosen here decides which fixConfiguration and which descriptors
				// apply. Any value other than null or 1 gives ValTxtGfx.
				if (dispType == null || dispType.byteValue() == (byte)1) resEntry = new ValTxtPlain();
				else resEntry = new ValTxtGfx();
			} catch (IPPObjectOperationException e) {
			}
			((ValTxt)resEntry).instanceId = IObjectManager.getInstance().getNextID(resEntry, id);
			((ValTxt)resEntry).configuration = res;
			if (res != null) {
				Integer uid = (Integer)res.getProperty("IPP_UID");
				// IPP_UID is optional, and without it ippInstanceId is left as construction set
				// it.
				if (uid != null) ((ValTxt)resEntry).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
			}
			((ValTxt)resEntry).loadResources(panel);
		}
		
		//a cross referenced entry comes in a wrapper object, extract the operation from it
		if (resEntry != null) {
			// The wrapper stays registered with the Project, while the caller receives the wrapped
			// operation itself. fixConfiguration then runs again because configuration may have
			// been replaced by a loaded node that lacks the subtype child.
			if (resEntry instanceof OperationWrapper) resEntry = ((OperationWrapper)resEntry).getRealObject();
			((ValTxt)resEntry).fixConfiguration();
		}
		
		// Archive loads mark the object as root unless IS_ROOT already has a value;
		// loadFromClipboard does not do this.
		Object isRootProperty = resEntry.getProperty("IS_ROOT");
		if (isRootProperty == null) {
			resEntry.setProperty("IS_ROOT", Boolean.valueOf(true));
		}
		return resEntry;
	}

	@Override
	public IObject loadFromTemplate(File file) throws IllegalArgumentException {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);
			// The template archive holds the configuration under an entry named exactly like the
			// archive file, and it holds the localized texts under that name plus _props.
			ZipEntry zipEntry = zipFile.getEntry(file.getName());
			ConfigNode res = ConfigNode.fromXML(zipFile.getInputStream(zipEntry));
			String str = DISPLAY_TYPE_PROP;
			Byte dispType = (Byte)res.getProperty(str.substring(str.indexOf('.') + 1));
			IObject resEntry = null;
			if (dispType == null || dispType.byteValue() == (byte)1) resEntry = new ValTxtPlain();
			else resEntry = new ValTxtGfx();
			((ValTxt)resEntry).configuration = new ConfigNode(); 
			// The template is copied into a fresh node rather than shared. The target is the node
			// from getNode, which in ValTxtGfx first drops any PLAIN child.
			Util.copyConfigNode(res, ((ValTxt)resEntry).getNode());
			zipEntry = zipFile.getEntry(file.getName() + "_props");
			Util.loadLocalizationProps(resEntry, zipFile.getInputStream(zipEntry));
			((ValTxt)resEntry).template = true;
			// copy images & icons...
			PropertyDescriptorGroup root = getPropertyDescriptors();
			if (root != null) {
				// Images and icons named by the descriptor tree are extracted while the archive is
				// still open.
				extractAndRegisterResources((ValTxt)resEntry, zipFile, root, null);
			}
			zipFile.close();
			// Loading a template marks the active project dirty, and this is the only path that
			// returns an object.
			Project.getActiveProject().setDirty(true);
			return resEntry;
		} catch (IOException e) {
			Util.log(IStatus.ERROR, "Error loading template for ValTxt", e);
		} catch (IPPObjectOperationException e) {
			Util.log(IStatus.ERROR, "Error loading template for ValTxt", e);
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
				}
			}
		}
		// This is reached after a logged IOException or a failed construction.
		return null;
	}
	
	@Override
	public IObject loadFromClipboard(File file) {
		IObject resEntry = null;
		FileInputStream fis = null;
		ConfigNode res = null;
		try {
			fis = new FileInputStream(file);
			res = ConfigNode.fromXML(fis);
		} catch (IOException ioe) {
			Util.log(IStatus.ERROR, "Error loading from clipboard for ValTxt", ioe);
		} finally {
			// A read or parse failure leaves res null, yet the method still goes on and returns a
			// new default object.
			MetaDataManager.tryClosing(fis);
		}
		Byte dispType = null;
		if (res != null) {
			String str = DISPLAY_TYPE_PROP;
			dispType = (Byte)res.getProperty(str.substring(str.indexOf('.') + 1));
		}
		if (res != null) {
			try {
				// With no panel, id -1 and no ipp properties, only a CROSS_REFERENCE value stored
				// in the node can link the clipboard copy to a group.
				resEntry = getSavedCrossReference(configuration.getName(), null, -1, null, res, dispType);
			} catch (IOException ioe) {
				Util.log(IStatus.ERROR, "Error loading from clipboard for ValTxt", ioe);
			}
		}
		if (resEntry == null) {
			try {
				if (dispType == null || dispType.byteValue() == (byte)1) resEntry = new ValTxtPlain();
				else resEntry = new ValTxtGfx();
			} catch (IPPObjectOperationException e) {
			}
			((ValTxt)resEntry).instanceId = IObjectManager.getInstance().getNextID(resEntry, -1);
			// Without a parsed node, the new object keeps the configuration it got during
			// construction. Unlike load, this path loads no resources and does not set IS_ROOT.
			if (res != null) {
				((ValTxt)resEntry).configuration = res;
				Integer uid = (Integer)res.getProperty("IPP_UID");
				if (uid != null) ((ValTxt)resEntry).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
			}
		}
		return resEntry;
	}
	
	/**
	 * Finds the cross-reference index for a node. It returns either a wrapper around the first
	 * member of an existing group or a new real object that starts the group, and null means the
	 * node is not cross-referenced.
	 */
	private IObject getSavedCrossReference(String type, IPanel panel, int id, Properties ippProps, ConfigNode resCfg, Byte dispType) throws IOException {
		int crossRefIndex = -1;
		IObject res = null;
 		// A CROSS_REFERENCE value in the node takes precedence over the ipp properties list.
 		if (resCfg.getProperty("CROSS_REFERENCE") != null) {
			crossRefIndex = (Integer)resCfg.getProperty("CROSS_REFERENCE");
		} else {
			if (ippProps == null) return null;
			// Entries are comma-separated as <type>=<id>;<index>. With type CP-VALTXT and id 4,
			// the entry CP-VALTXT=4;2 yields index 2, and when several entries match, the last one
			// wins.
			String crossReferences = ippProps.getProperty("cross.references");
			if (crossReferences != null) {
				String searchPattern = type + "=";
				if (crossReferences.contains(searchPattern)) {
					StringTokenizer xrefProps = new StringTokenizer(crossReferences, ",");
					while (xrefProps.hasMoreTokens()) {
						String crossRef = xrefProps.nextToken();
						if (crossRef.startsWith(searchPattern)) {
							// The id is cut from after "=" up to the first ";", so a matching
							// token with no ";" or a non-numeric id throws a runtime exception.
							if (id == Integer.valueOf(crossRef.substring(crossRef.indexOf(type) + type.length() + 1, crossRef.indexOf(";")))) {
								crossRefIndex = Integer.valueOf(crossRef.substring(crossRef.indexOf(";") + 1, crossRef.length()));
							}
						}
					}
				} 
			}
		}
		if (crossRefIndex != -1) {
			Project active = Project.getActiveProject();
			Map<Integer,List<IObject>> map = active.getCrossReferences();
			// An existing non-empty group is shared: its first member, unwrapped if needed, is
			// wrapped anew and the new wrapper is added to the project.
			if (map.get(crossRefIndex) != null && !map.get(crossRefIndex).isEmpty()) {
				IObject temp = map.get(crossRefIndex).get(0);
				res = new OperationWrapper((ValTxt)(temp instanceof IWrapper ? ((IWrapper)temp).getRealObject() : temp));
				active.addCrossReference(res);
				return res;
			} else {
				try {
					// On the first occurrence of an index, a real object is built, flagged as
					// crossReference and stored as the only list entry, so later loads with the
					// same index wrap it.
					if (dispType == null || dispType.byteValue() == (byte)1) res = new ValTxtPlain();
					else res = new ValTxtGfx();
				} catch (IPPObjectOperationException e) {
				}
				((ValTxt)res).instanceId = IObjectManager.getInstance().getNextID(res, id);
				((ValTxt)res).configuration = resCfg;
				Integer uid = (Integer)resCfg.getProperty("IPP_UID");
				if (uid != null) ((ValTxt)res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
				((ValTxt)res).crossReference = true;
				((ValTxt)res).loadResources(panel);
				List<IObject> newCrossRefList = new ArrayList<IObject>();
				newCrossRefList.add(res);
				map.put(crossRefIndex, newCrossRefList);
				return res;
			}
		} else return null;
	}
	
	/**
	 * Implementations must add their own child node to configuration when it is missing and do
	 * nothing when configuration is null. It is called from the constructor and again after each
	 * load.
	 */
	abstract void fixConfiguration();

}
