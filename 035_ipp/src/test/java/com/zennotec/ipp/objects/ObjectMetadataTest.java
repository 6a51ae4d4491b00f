package com.zennotec.ipp.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.LocalizedListPropertyDescriptor;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.NumberedDependencyPropertyDescriptor;
import com.zennotec.ipp.core.properties.NumberedPropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.properties.Type;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every object class that plugin.xml registers loads its metadata in its static initialiser, so
 * a class whose metadata XML or language file is missing or malformed fails to load.
 */
public class ObjectMetadataTest {

	@BeforeClass
	public static void emptyRegistry() throws Exception {
		// MetaDataManager asks the extension registry for resource providers when it loads; the
		// test runs without the platform, so an empty registry answers.
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
	}

	private static List<String> registeredClasses() throws Exception {
		List<String> res = new ArrayList<String>();
		try (InputStream in = ObjectMetadataTest.class.getResourceAsStream("/plugin.xml")) {
			NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++) {
				String cls = ((Element) all.item(i)).getAttribute("class");
				if (cls.length() > 0) {
					res.add(cls);
				}
			}
		}
		return res;
	}

	@Test
	public void everyRegisteredClassLoadsItsMetadata() throws Exception {
		List<String> classes = registeredClasses();
		assertEquals(56, classes.size());
		// the screens the proxies stand for load the screen metadata
		classes.add("com.zennotec.ipp.objects.screens.StandardControlScreen");
		for (String cls : classes) {
			// initialising the class runs MetaDataManager.load on its XML and language file
			Class.forName(cls, true, getClass().getClassLoader());
		}
		// Panel logs its failures instead of throwing: its settings groups must be there
		for (String group : new String[] { "EIBRouter", "UserPreferences", "AdditionalApplications", "Export" }) {
			assertNotNull(group, MetaDataManager.get(group));
		}
		for (String group : new String[] { "screen", "Container", "Room", "PB1Switch", "AlarmClock", "RTC" }) {
			assertTrue(group, MetaDataManager.get(group) instanceof PropertyDescriptorGroup);
		}
		// a control without data points has an empty list: saving it as a template strips the list
		assertTrue(((PropertyDescriptorGroup) MetaDataManager.get("Page")).getDps().isEmpty());
		// every control offers "Advanced settings...": one without settings groups has an empty list
		assertTrue(((PropertyDescriptorGroup) MetaDataManager.get("Page")).getDialogSubGroups().isEmpty());
		// the texts come from the language files
		assertEquals("Container", MetaDataManager.getLocalizedString("%CP-CONT.TITLE"));
	}

	@Test
	public void numberedScenesCloneTheirTemplates() throws Exception {
		Class.forName("com.zennotec.ipp.impl.objects.operations.PB1Scene");
		NumberedDependencyPropertyDescriptor scenes = (NumberedDependencyPropertyDescriptor) MetaDataManager
				.get("CP-PB1.SCENE_COUNT");
		// the first scene's icons are declared, the others are cloned under the scene node
		assertTrue(scenes.getSubProperties(0).contains(MetaDataManager.get("CP-PB1.SCENE.SCENE1.BUTTON_ICON_INACTIVE")));
		PropertyDescriptor third = scenes.getSubProperties(2).get(0);
		assertEquals("CP-PB1.SCENE.SCENE3.BUTTON_ICON_INACTIVE", third.getId());
		assertTrue(third == MetaDataManager.get("CP-PB1.SCENE.SCENE3.BUTTON_ICON_INACTIVE"));
	}

	private static Object read(String id) {
		return ((PropertyDescriptor) MetaDataManager.get(id)).getCurrentValue(null);
	}

	/**
	 * Each descriptor has the kind its readers cast it to: the core's project save, language and
	 * consistency code, the parameter dialogs and the objects themselves.
	 */
	@Test
	public void descriptorsHaveTheKindTheirReadersExpect() throws Exception {
		for (String cls : new String[] { "objects.panels.Panel", "impl.objects.applications.Camera",
				"impl.objects.applications.EMail", "impl.objects.applications.FileBrowser",
				"impl.objects.applications.FeedReader", "impl.objects.applications.RoomTemperatureControl",
				"impl.objects.operations.Shutter", "impl.objects.operations.RGBControl",
				"objects.containers.BasicContainer", "impl.objects.applications.DataLogger",
				"impl.objects.operations.PB1Switch", "impl.objects.operations.PB2Light",
				"impl.objects.applications.Media" }) {
			Class.forName("com.zennotec.ipp." + cls);
		}
		// saving a panel tests the checksum flag as a number, 2 = on
		assertEquals(1, ((Number) read("CP-SYS-PREFS.EXPORT_CHECKSUM")).intValue());
		// on/off values read as Byte 1/2, and mode and count values read as Byte
		for (String id : new String[] { "CP-BLINDS.STATE_FEEDBACK_TRIGGERED", "CP-MAIL.SMTP_AUTH",
				"CP-FILE.STORAGE_USB_ENABLE", "CP-RGB.RGB_ON_OFF_CONTROL", "CP-SYS-PREFS.PANEL_SIZE" }) {
			assertTrue(id, read(id) instanceof Byte);
		}
		// Media reads its list counts as Byte and makes the numbered nodes itself: a numbered count
		// would make them too
		for (String id : new String[] { "CP-MEDIA.FAV_LIST", "CP-MEDIA.RADIO_LIST", "CP-MEDIA.TV_LIST" }) {
			assertTrue(id, read(id) instanceof Byte);
			assertTrue(id, !((PropertyDescriptor) MetaDataManager.get(id)).isNumberedNode());
		}
		// the data logger's consistency check reads its channel count as Byte
		assertTrue(read("CP-LOG.CHANNEL") instanceof Byte);
		assertTrue(read("CP-LOG.CHANNEL8.MAX_YAXIS_VAL") instanceof Double);
		// the consistency check measures the button texts of a new push button
		for (String id : new String[] { "CP-PB1.BUTTON_TEXT_STATE1", "CP-PB2.BUTTON_TEXT_STATE2" }) {
			assertEquals(id, "", read(id));
		}
		// values read as text
		for (String id : new String[] { "CP-EIB.SYS_ID", "CP-EIB.DEVICE_TYPE", "CP-MAIL.USER_ID", "CP-PHONE.SIP_ID" }) {
			assertEquals(id, PropertyDescriptor.DataType.STRING, ((PropertyDescriptor) MetaDataManager.get(id)).getType());
		}
		// the user language lists the tool's languages; both languages give their locale ids
		List<String> langs;
		try (Scanner in = new Scanner(getClass().getResourceAsStream(
				"/com/zennotec/ipp/impl/core/dialogs/language_properties.properties"), "UTF-8")) {
			langs = Arrays.asList(in.nextLine().trim().split(","));
		}
		assertEquals(langs, ((LocalizedListPropertyDescriptor) MetaDataManager.get("CP-SYS-PREFS.USER_LANGUAGE"))
				.getAllowedValuesIds());
		assertEquals("en", ((LocalizedListPropertyDescriptor) MetaDataManager.get("CP-SYS-PREFS.SYSTEM_LANGUAGE"))
				.getCurrentLocale(null));
		// the camera list dialog and the RTC consistency check read the first dialog sub group
		PropertyDescriptorGroup cam = (PropertyDescriptorGroup) MetaDataManager.get("Camera");
		assertTrue(cam.getDialogSubGroups().get(0).getProperty("CP-CAM.CAMERA") instanceof NumberedPropertyDescriptor);
		PropertyDescriptorGroup rtc = (PropertyDescriptorGroup) MetaDataManager.get("RTC");
		assertTrue(rtc.getDialogSubGroups().get(0).getProperty("CP-RTC.INTERNAL_RTC").getCurrentValue(null) instanceof Byte);
		// the data logger's download sync walks its channels through the numbered channel count,
		// which its settings dialog shows; a channel's limits are typed as numbers there
		PropertyDescriptor channels = ((PropertyDescriptorGroup) MetaDataManager.get("DataLogger")).getDialogSubGroups()
				.get(0).getProperty("CP-LOG.CHANNEL");
		assertTrue(channels instanceof NumberedPropertyDescriptor);
		assertTrue(channels.getSubProperties(1).contains(MetaDataManager.get("CP-LOG.CHANNEL2.VALUE_MAX")));
		assertEquals(PropertyDescriptor.PropertyEditor.RANGE_NUMBER,
				((PropertyDescriptor) MetaDataManager.get("CP-LOG.CHANNEL2.VALUE_MAX")).getEditorType(null));
		// the feed reader's row count type ends in the panel size
		assertTrue(MetaDataManager.get("CP-FEED.$ROW_COUNT_12") instanceof Type);
		assertTrue(MetaDataManager.get("CP-FEED.$ROW_COUNT_9") instanceof Type);
		// the object tree offers a push button's data point for group addresses and KNX flags
		Class.forName("com.zennotec.ipp.impl.objects.operations.PB1Switch");
		DataPointDescriptor dp = ((PropertyDescriptorGroup) MetaDataManager.get("PB1Switch")).getDps().get(0);
		assertEquals("Button", dp.getDataPointNameKey(null));
		assertEquals(Type.EIBType.UINT1, dp.getDataType(null).getEibType());
		// the switch's edge, which re-sets its icons, is set in its advanced settings as a range
		assertNotNull(((PropertyDescriptorGroup) MetaDataManager.get("PB1Switch")).getDialogSubGroups().get(0)
				.getProperty("CP-PB1.SWITCH.EDGE").getMaxValue(null));
		// container titles and the start button text are translated
		assertTrue(((PropertyDescriptor) MetaDataManager.get("CP-CONT.TITLE")).isLocalized());
		assertTrue(((PropertyDescriptor) MetaDataManager.get("CP-SHELL.BUTTON_START")).isLocalized());
	}

	/** A swap page or room names itself through the title descriptor at its node's path. */
	@Test
	public void subPagesHaveTitleDescriptors() throws Exception {
		Class.forName("com.zennotec.ipp.objects.screens.StandardControlScreen");
		for (String id : new String[] { "CP-CS.SWAP.PAGE1.TITLE", "CP-CS.SWAP.PAGE8.TITLE", "CP-CS.ROOM.ROOM1.TITLE",
				"CP-CS.ROOM.ROOM6.TITLE" }) {
			assertTrue(id, MetaDataManager.get(id) instanceof PropertyDescriptor);
		}
	}

	/** The basic settings dialog makes one tab per dialog sub group of a panel settings group. */
	@Test
	public void panelSettingsHaveDialogTabs() throws Exception {
		Class.forName("com.zennotec.ipp.objects.panels.Panel");
		for (String group : new String[] { "EIBRouter", "Network", "Screensaver", "UPnP", "UserPreferences" }) {
			List<PropertyDescriptorGroup> tabs = ((PropertyDescriptorGroup) MetaDataManager.get(group)).getDialogSubGroups();
			assertTrue(group, !tabs.get(0).getProperties().isEmpty());
		}
		// the consistency check accepts an empty gateway and DNS and reads them as text
		assertEquals("", read("CP-SYS-NET.GATEWAY"));
	}

	/**
	 * A room view link dropped onto a screen reads its frame size type for the panel size; the
	 * control frames' icon type combos store the chosen entry plus one (1 standard, 2 custom).
	 */
	@Test
	public void roomViewLinkFrameSizeAndIconTypesAreChoices() throws Exception {
		Class.forName("com.zennotec.ipp.impl.objects.operations.RoomViewLink");
		for (String size : new String[] { "9", "12" }) {
			assertTrue(size, MetaDataManager.get("CP-RVLINK.FRAME_SIZE_" + size) instanceof Type);
		}
		for (String cls : new String[] { "PB1Switch", "PB2Light", "PB3Slider", "PB4Sequences", "Dimming",
				"StepSwitch", "Shutter" }) {
			Class.forName("com.zennotec.ipp.impl.objects.operations." + cls);
		}
		for (String id : new String[] { "CP-PB1", "CP-PB2", "CP-PB3", "CP-PB4", "CP-DIM", "CP-STEPSWITCH", "CP-BLINDS" }) {
			PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(id + ".BUTTON_ICON_TYPE");
			assertTrue(id, pd.isSingle());
			assertEquals(id, Arrays.<Object> asList("Standard", "Custom"), pd.getAllowedValues(null));
		}
		// the animation chooser makes a choice per label, with the animations 021-026
		List<Object> animations = ((PropertyDescriptor) MetaDataManager.get("CP-BLINDS.BUTTON_ICON_ANIMATION")).getAllowedValuesLabels();
		assertEquals(Arrays.<Object> asList("Animation 1", "Animation 2", "Animation 3", "Animation 4", "Animation 5",
				"Animation 6"), animations);
	}
}
