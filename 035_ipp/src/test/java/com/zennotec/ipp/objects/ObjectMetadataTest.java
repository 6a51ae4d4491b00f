package com.zennotec.ipp.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.NumberedDependencyPropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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
}
