package com.zennotec.ipp.impl.editors.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;

import java.io.File;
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
 * Each application of plugin.xml loads its metadata in its static initialiser; the logic
 * elements load theirs from the model package beside LogicEditorApplication.
 */
public class ApplicationMetadataTest {

	@BeforeClass
	public static void emptyRegistry() throws Exception {
		// MetaDataManager asks the extension registry for resource providers; without the
		// platform an empty registry answers.
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
	}

	@Test
	public void everyApplicationLoadsItsMetadata() throws Exception {
		List<String> classes = new ArrayList<String>();
		try (InputStream in = ApplicationMetadataTest.class.getResourceAsStream("/plugin.xml")) {
			NodeList apps = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("application");
			for (int i = 0; i < apps.getLength(); i++) {
				classes.add(((Element) apps.item(i)).getAttribute("class"));
			}
		}
		assertEquals(11, classes.size());
		String[] groups = { "AccessControl", "CP-ALCU", "CalendarEditor", "FaultandAlarmMessaging",
				"FunctionEditor", "IRRemoteControl", "Mobile", "ScenesAndSequences", "SimpleWeeklyTimers",
				"WeeklyTimers", "SimulatedPresence" };
		String[] cfgs = { "CP-PIN", "CP-ALCU", "CP-CAL", "CP-MSGCNTR", "CP-LOGIC", "CP-CONTROL", "CP-MOBILE",
				"CP-SCN", "CP-SIMTPRG", "CP-TPRG", "CP-SIM" };
		for (int i = 0; i < classes.size(); i++) {
			Class.forName(classes.get(i));
			assertTrue(groups[i], MetaDataManager.get(groups[i]) instanceof PropertyDescriptorGroup);
			assertNotNull(cfgs[i], MetaDataManager.get(cfgs[i] + ".TITLE"));
			assertNotNull(cfgs[i], MetaDataManager.getLocalizedString(cfgs[i] + ".TITLE"));
			// the name reads the title where an imported translation table writes it
			assertTrue(cfgs[i], ((PropertyDescriptor) MetaDataManager.get(cfgs[i] + ".TITLE")).isLocalized());
		}
		// the alarm and fault applications read these when they are created
		assertNotNull(MetaDataManager.get("CP-ALCU.RINGTONE"));
		assertNotNull(MetaDataManager.get("CP-MSGCNTR.FAULT_BLIP"));
		// the general settings page of these editors is built from the dialog groups
		for (String group : new String[] { "AccessControl", "CP-ALCU", "CalendarEditor", "FaultandAlarmMessaging" }) {
			assertNotNull(group, group(group).getDialogSubGroups());
		}
		// the alarm editor reads DP0-DP83 and its input combos, the presence editor DP0-DP20
		assertEquals(84, group("CP-ALCU").getDps().size());
		assertEquals(2, group("CP-ALCU").findGroup("CP-ALCU.editor.properties").getProperty("CP-ALCU.IN_MON_CYC")
				.getAllowedValues(null).size());
		assertEquals(21, group("SimulatedPresence").getDps().size());
		assertNotNull(group("SimulatedPresence").findGroup("CP-SIM.dialog.properites").getProperty("CP-SIM.TIMEOUT"));
	}

	private static PropertyDescriptorGroup group(String id) {
		return (PropertyDescriptorGroup) MetaDataManager.get(id);
	}

	@Test
	public void everyLogicElementMetadataLoads() throws Exception {
		String pkg = "/com/zennotec/ipp/impl/editors/app/function/model";
		File dir = new File(ApplicationMetadataTest.class.getResource(pkg + "/ANDElement.xml").toURI())
				.getParentFile();
		int count = 0;
		for (String name : dir.list()) {
			if (!name.endsWith(".xml")) {
				continue;
			}
			String id = name.substring(0, name.length() - 4);
			// the element classes load with the same call; their icons come from the core bundle
			MetaDataManager.load(id, ApplicationMetadataTest.class.getResourceAsStream(pkg + '/' + name),
					ApplicationMetadataTest.class.getResourceAsStream(pkg + '/' + id + "_en.properties"));
			assertTrue(id, MetaDataManager.get(id) instanceof PropertyDescriptorGroup);
			// the parameters area of a selected element shows its first editor group
			assertNotNull(id, group(id).getEditorSubGroups().get(0).getProperties());
			Class.forName("com.zennotec.ipp.impl.editors.app.function.model." + id, false,
					ApplicationMetadataTest.class.getClassLoader());
			count++;
		}
		assertEquals(54, count);
		// the KNX input keeps its addresses in DP0, the outputs in DP0 and DP1
		assertEquals(1, group("INElement").getDps().size());
		assertEquals(2, group("OUTElement").getDps().size());
		assertEquals(2, group("IPOUTElement").getDps().size());
		assertEquals(Byte.valueOf((byte) 2),
				((PropertyDescriptor) MetaDataManager.get("ANDElement.INPUT_COUNT")).getDefaultValue(null));
	}
}
