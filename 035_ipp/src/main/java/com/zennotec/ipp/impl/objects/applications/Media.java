/*
 * Configures the CP-MEDIA application. Static setup loads its property metadata, records which
 * property descriptors change the GUI, and maps each list-count property to the name prefix of its
 * numbered child nodes. The constructor and iObjectStateChanged use that map to keep child nodes
 * such as FAVORITE1 to FAVORITEn matching each count, and removeNumberedProps drops them when a
 * list is switched off. isValid reads those numbered properties and checks them against sibling
 * CP-FILE and CP-INTERNET applications on the parent panel, returning one error status that holds
 * every message.
 */
package com.zennotec.ipp.impl.objects.applications;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.objects.applications.BasicApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.eclipse.core.runtime.IStatus;

public class Media extends BasicApplication {

	/**
	 * Key under which the metadata is loaded and looked up, and the base name of the two classpath
	 * resources read in the static block.
	 */
	private static final String GENERIC_ID = "Media";

	/**
	 * Filled once in the static block by fillGuiMutators and shared by all instances; a change to
	 * any descriptor in it makes iObjectStateChanged fire a repaint request.
	 */
	private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();
	/**
	 * Maps the ID of each list-count property to the prefix of its numbered child nodes, so a
	 * count of 3 on CP-MEDIA.TV_LIST corresponds to nodes TV_STATION1 to TV_STATION3.
	 */
	private static final Map<String, String> listMap = new HashMap<String, String>();

	static {
		// Runs once per class load, before any instance exists, so the localized resource is
		// picked by the localization language current at that moment.
		MetaDataManager.load(GENERIC_ID, Media.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/" + GENERIC_ID + "_properties.xml"),
				Media.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/" + GENERIC_ID + "_" + MetaDataManager.getLocalizationLanguage()
						+ ".properties"));

		// locate mutator PDs which change GUI layout
		fillGuiMutators((PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID), guiMutators);

		// fill map for subconfigurations synchronization
		listMap.put("CP-MEDIA.FAV_LIST", "FAVORITE");
		listMap.put("CP-MEDIA.RADIO_LIST", "RADIO_STATION");
		listMap.put("CP-MEDIA.TV_LIST", "TV_STATION");
	}

	public Media() throws IPPObjectOperationException {
		this(null, false);
	}

	public Media(IGenericContainer parent, boolean libraryTemplate) throws IPPObjectOperationException {
		super(parent, libraryTemplate);

		// make sure the first subnode of each list exists
		ConfigNode typeChild;
		// Makes sure index 1 of every list exists; a node already present under that name is kept
		// as it is.
		for (String childName : listMap.values()) {
			// String concatenation, not addition: "RADIO_STATION" + 1 yields "RADIO_STATION1".
			typeChild = configuration.getChild(childName + 1);
			if (typeChild == null) {
				typeChild = new ConfigNode();
				typeChild.setName(childName + 1);
				configuration.addChild(typeChild);
			}
		}

	}

	@Override
	protected String getAppSavePath() {
		return "singletons";
	}

	@Override
	protected String getCfgName() {
		return "CP-MEDIA";
	}

	@Override
	protected String getGenericID() {
		return GENERIC_ID;
	}

	@Override
	protected PropertyDescriptor getNamePD() {
		// Looks up the TITLE descriptor under the configuration name, for example CP-MEDIA.TITLE
		// when cfgName holds CP-MEDIA.
		return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
	}

	public String getGroup() {
		return "app.group.multimedia";
	}

	public boolean hasCustomEditor() {
		return false;
	}

	public boolean isCompact() {
		return false;
	}

	@Override
	public Status isValid() {
		// Each check returns an empty string when it finds nothing, so an empty buffer means the
		// object is valid.
		StringBuffer buff = new StringBuffer();
		buff.append(validateFavouriteList());

		// Evaluated once and passed in, so the station check only has to decide whether any URL is
		// set.
		boolean isInternetAccessActive = isInternetAccessActive(ObjectUtil.getParentPanel(this));

		buff.append(validateWebRadioTVLists(isInternetAccessActive));

		String errorMessage = buff.toString();
		// An empty message means every check passed. Otherwise all messages go into one error status.
		if (!"".equals(errorMessage)) {
			return new Status(IStatus.ERROR, "dummy", errorMessage, this);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Returns true as soon as any application on the panel has a node named CP-INTERNET; a null
	 * panel yields false.
	 */
	private boolean isInternetAccessActive(IPanel p) {
		if (p != null) {
			final List<IApplication> l = p.getApplications();
			for (IApplication app : l) {
				if (app.getNode().getName().equals("CP-INTERNET")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks each favourite path against the panel's CP-FILE application. A SHARE path must name
	 * an existing child node of that application, and a USB or SD path needs its storage type
	 * enabled. Each failing index adds one line, so failures at 2 and 4 give two lines ending in 2
	 * and 4. When the panel has no CP-FILE application, no path is checked.
	 */
	private String validateFavouriteList() {
		StringBuffer errorMessage = new StringBuffer();
		IPanel p = ObjectUtil.getParentPanel(this);
		IApplication fBrowser = null;
		if (p != null) {
			List<IApplication> apps = p.getApplications();
			for (IApplication app : apps) {
				if (app.getNode().getName().equals("CP-FILE")) {
					fBrowser = app;
					break;
				}
			}
		}

		// The list count is stored as a Byte; a missing count skips the whole check.
		Object favouriteListProperty = getProperty("CP-MEDIA.FAV_LIST");
		if (favouriteListProperty != null) {
			int count = (((Byte) favouriteListProperty).byteValue());
			String mandatoryProperty = null;
			// Indices run from 1 to the count inclusive, matching the FAVORITEn node names.
			for (int i = 1; i <= count; i++) {
				mandatoryProperty = (String) getProperty("CP-MEDIA.FAVORITE" + i + ".$FAVORITE_PATH");
				// Favourites without a path are not reported.
				if (mandatoryProperty != null) {
					/* If path begins with SHARE */
					if (mandatoryProperty.startsWith("SHARE")) {
						if (fBrowser != null) {
							// The whole path string is used as the child name, so a SHARE entry
							// must match a node name of the file application exactly.
							if (fBrowser.getNode().getChild(mandatoryProperty) == null) {
								errorMessage.append(Messages.getString("consistency.check.error.invalid.favorite.path")).append(" ").append(i)
										.append(System.getProperty("line.separator"));
							}
						}
					} else if (mandatoryProperty.startsWith("USB") || mandatoryProperty.startsWith("SD")) {
						if (fBrowser != null) {
							// The storage type is taken from the prefix, so a path starting with
							// USB reads CP-FILE.STORAGE_USB_ENABLE.
							String type = (mandatoryProperty.startsWith("USB") ? "USB" : "SD");
							Object value = fBrowser.getProperty("CP-FILE.STORAGE_" + type + "_ENABLE");
							if (value != null) {
								// Either Boolean.FALSE or the string "1" marks the path invalid;
								// an unset value is accepted.
								if (value.equals(Boolean.FALSE) || value.equals("1")) {
									errorMessage.append(Messages.getString("consistency.check.error.invalid.favorite.path")).append(" ").append(i)
											.append(System.getProperty("line.separator"));
								}
							}
						}
					}

				}
			}
		}

		return errorMessage.toString();
	}

	/**
	 * Reports a missing web browser only when at least one radio or TV station has a non-empty URL
	 * and no CP-INTERNET application is on the panel. Both loops stop at the first such URL, and
	 * the TV loop does not run at all once a radio URL has been found.
	 */
	private String validateWebRadioTVLists(final boolean isInternetAccessActive) {
		StringBuffer errorMessage = new StringBuffer();

		String url = null;

		boolean atLeastOneStation = false;
		Object radioListProperty = getProperty("CP-MEDIA.RADIO_LIST");
		if (radioListProperty != null) {
			int value = (((Byte) radioListProperty).byteValue());
			for (int i = 1; i <= value && !atLeastOneStation; i++) {
				url = (String) getProperty("CP-MEDIA.RADIO_STATION" + i + ".URL");
				if (url != null && !url.equals("")) {
					atLeastOneStation = true;
				}
			}
		}
		Object tvListProperty = getProperty("CP-MEDIA.TV_LIST");
		if (tvListProperty != null) {
			int value = (((Byte) tvListProperty).byteValue());
			for (int i = 1; i <= value && !atLeastOneStation; i++) {
				url = (String) getProperty("CP-MEDIA.TV_STATION" + i + ".URL");
				if (url != null && !url.equals("")) {
					atLeastOneStation = true;
				}
			}
		}
		if (atLeastOneStation && !isInternetAccessActive) {
			errorMessage.append(Messages.getString("consistency.check.error.missing.webbrowser")).append(System.getProperty("line.separator"));
		}
		return errorMessage.toString();
	}

	/**
	 * Deletes the resources held for this application, then runs the clear as a
	 * ConfigurationUpdateOperation executed between startBackwardBatch and stopBackwardBatch of
	 * the undo manager.
	 */
	public void resetConfiguration() {
		CPResourceManager.delete(this);

		Runnable op = new Runnable() {
			public void run() {
				configuration.clearAll();
			}
		};
		DoManager.getInstance().startBackwardBatch();
		DoManager.getInstance().execute(new ConfigurationUpdateOperation(this, op, true));
		DoManager.getInstance().stopBackwardBatch();
	}

	@Override
	public void iObjectStateChanged(MetaDataEvent evt) {
		// Reacts only to property-descriptor changes on this object itself; other sources and
		// other objects are ignored.
		if ((evt.getUpdated() == this) && (evt.getSourceType() == MetaDataEvent.Source.PD)) {
			PropertyDescriptor src = (PropertyDescriptor) evt.getSource();
			if (src == null) {
				// instant exit, all the things below are not applicable w/o concrete property
				return;
			}

			// 1. check if a property is one of the PDs changing GUI
			// send IPP GUI repaint event, if needed
			if (guiMutators.contains(src)) {
				IObjectEvent evt1 = new IObjectEvent(this, IObjectEvent.Type.CF_REPAINT_REQUEST, null, null);
				fireIObjectEvent(evt1);
			}

			// 2. check if user changes - create additional subnodes in case
			// otherwise - remove subnodes, if they exist already
			if (listMap.containsKey(src.getId())) {
				// Resizes the numbered child nodes to the new count. For example, TV_LIST going
				// from 3 to 1 removes TV_STATION3 and then TV_STATION2, and going from 1 to 3 adds
				// TV_STATION2 and TV_STATION3. A null old or new value counts as 0.
				String childName = listMap.get(src.getId());
				Object oOld = evt.getOldValue();
				Object oNew = evt.getNewValue();
				int oldValue = (oOld != null) ? (((Byte) oOld).byteValue()) : 0;
				int newValue = (oNew != null) ? (((Byte) oNew).byteValue()) : 0;
				ConfigNode child;
				if (oldValue > newValue) {
					// remove elements
					for (int i = oldValue; i > newValue; i--) {
						child = configuration.getChild(childName + i);
						configuration.remove(child);
						
					}
				} else {
					// create new ones...
					for (int i = oldValue + 1; i <= newValue; i++) {
						child = new ConfigNode();
						child.setName(childName + i);
						configuration.addChild(child);
					}
				}
			}
			// Switching an enable flag off removes every numbered node of that list; all other
			// transitions leave the nodes in place.
			if ("CP-MEDIA.FAV_LIST_ENABLE".equals(src.getId())) {
				removeNumberedProps("FAVORITE", evt.getOldValue(), evt.getNewValue());

			} else if ("CP-MEDIA.RADIO_LIST_ENABLE".equals(src.getId())) {
				removeNumberedProps("RADIO_STATION", evt.getOldValue(), evt.getNewValue());

			} else if ("CP-MEDIA.TV_LIST_ENABLE".equals(src.getId())) {
				removeNumberedProps("TV_STATION", evt.getOldValue(), evt.getNewValue());

			}
		}

	}

	/**
	 * Acts only on a change from enabled to disabled, removing childName10 down to childName1
	 * wherever they exist; indices above 10 are not touched.
	 */
	private void removeNumberedProps(String childName, Object oldValueObj, Object newValueObj) {
		boolean oldValue = getBooleanValue(oldValueObj);
		boolean newValue = getBooleanValue(newValueObj);
		final int minValue = 1;
		final int maxValue = 10;
		ConfigNode child;

		if (oldValue && !newValue) {
			for (int i = maxValue; i >= minValue; i--) {
				child = configuration.getChild(childName + i);
				if (child != null) {
					configuration.remove(child);
				}
			}
		}
	}

	/**
	 * A Boolean is taken as it is, while a Byte counts as true only when it equals 2, so 0 and 1
	 * both read as false; null and any other type give false.
	 */
	private boolean getBooleanValue(Object obj) {
		boolean result = false;
		if (obj != null) {
			if (obj instanceof Boolean) {
				result = ((Boolean) obj);
			} else if (obj instanceof Byte) {
				result = (((Byte) obj).intValue() == 2);
			}
		}
		return result;
	}

	private static final String[] ADD_CFGS = { "mplayer" };

	@Override
	public List<String> getAdditionalConfigurations() {
		// Arrays.asList gives a fixed-size view backed by the shared ADD_CFGS array, so callers
		// cannot add or remove entries.
		return Arrays.asList(ADD_CFGS);
	}

}
