package com.zennotec.ipp.impl.core.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import org.eclipse.core.internal.registry.RegistryProviderFactory;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The 1.x steps of the converter chain on an extracted project: a panel directory
 * "p.zip.uncmp" with its "p.properties" beside it, as ConverterUtil.extractToTemp lays it out.
 */
public class OldProjectConverterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String APPS = "p.zip.uncmp/configuration/always_present/applications/";

	private static boolean setRegistry;

	@BeforeClass
	public static void emptyRegistry() throws Exception {
		// MetaDataManager asks the extension registry for resource providers; without the
		// platform an empty registry answers, unless another test of this run has set one.
		if (RegistryProviderFactory.getDefault() != null)
			return;
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		setRegistry = true;
	}

	@AfterClass
	public static void releaseRegistry() {
		if (setRegistry)
			RegistryProviderFactory.releaseDefault();
	}

	private static ConfigNode node(String name, ConfigNode... children) {
		ConfigNode n = new ConfigNode();
		n.setName(name);
		for (ConfigNode c : children) {
			n.addChild(c);
		}
		return n;
	}

	private File store(ConfigNode n, String path) throws IOException {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		ConverterUtil.storeConfigNode(n, f);
		return f;
	}

	private static String xml(ConfigNode n) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ConfigNode.toXML(n, out);
		return new String(out.toByteArray());
	}

	/** A 1.0 panel whose navigation bar holds container 7, listed in fixed.containers after a -1. */
	private File panel10(ConfigNode container, String crossRefs) throws IOException {
		Properties props = new Properties();
		props.setProperty("CP-HARDKEY", xml(node("CP-HARDKEY")));
		props.setProperty("CP-APP", xml(node("CP-APP")));
		props.setProperty("fixed.containers", "-1,7");
		if (crossRefs != null)
			props.setProperty("cross.references", crossRefs);
		OutputStream out = new FileOutputStream(new File(tmp.getRoot(), "p.properties"));
		try {
			props.store(out, "");
		} finally {
			out.close();
		}
		store(node("CP-WELCOME", node("STANDARD")), APPS + "CP-WELCOME/config.xml");
		ConfigNode entry = node("CONT1");
		entry.setProperty("$ID", 7);
		store(node("CP-SHELL", node("NAV_BAR", entry)), APPS + "CP-SHELL/config.xml");
		store(container, "p.zip.uncmp/configuration/multiples/CP-CONT/7.xml");
		new File(tmp.getRoot(), "p.zip.uncmp/localization/multiples").mkdirs();
		return new File(tmp.getRoot(), "p.zip.uncmp");
	}

	private static void parse10(File... files) throws Exception {
		Method parse = Converter1_0To1_1.class.getDeclaredMethod("parseProjectData", File[].class);
		parse.setAccessible(true);
		parse.invoke(new Converter1_0To1_1(), (Object) files);
	}

	@Test
	public void fixedContainerAfterAnEmptySlotGetsItsNewId() throws Exception {
		parse10(panel10(node("CP-CONT"), null));

		Properties props = new Properties();
		InputStream in = new FileInputStream(new File(tmp.getRoot(), "p.properties"));
		try {
			props.load(in);
		} finally {
			in.close();
		}
		assertEquals("1,", props.getProperty("fixed.containers"));
	}

	@Test
	public void runtimePropertiesListedBeforeTheirPanelAreRenamed() throws Exception {
		File panel = panel10(node("CP-CONT"), null);
		File ipp = new File(tmp.getRoot(), "p_ipp.zip.uncmp");
		ipp.mkdirs();
		new File(ipp, "CP-CONT.7.properties").createNewFile();

		parse10(ipp, panel);

		assertTrue(new File(ipp, "CP-CONT.1.properties").isFile());
	}

	@Test
	public void sharedSwapScreenGetsItsFramesRenumbered() throws Exception {
		ConfigNode container = node("CP-CONT");
		container.setProperty("$LINK_TYPE", "CP-CS");
		container.setProperty("$LINK_ID", 5);
		ConfigNode frame = node("CF1");
		frame.setProperty("$CF_TYPE", "CP-CF");
		frame.setProperty("$CF_ID", 3);
		ConfigNode screen = node("CP-CS", node("SWAP", node("PAGE1", frame)));
		screen.setProperty("ID", 5);
		store(screen, "p.zip.uncmp/configuration/multiples/CP-CS/5.xml");
		store(node("CP-CF"), "p.zip.uncmp/configuration/multiples/CP-CF/3.xml");

		parse10(panel10(container, "CP-CS=5;1"));

		ConfigNode converted = ConverterUtil.loadConfigNode(new File(tmp.getRoot(), "p.zip.uncmp/configuration/multiples/CP-CS/1.xml"));
		assertEquals(1, converted.getChild("SWAP").getChild("PAGE1").getChild("CF1").getProperty("$CF_ID"));
		assertTrue(new File(tmp.getRoot(), "p.zip.uncmp/configuration/multiples/CP-CF/1.xml").isFile());
	}

	@Test
	public void twoContainersLinkingOneSingletonKeepItsConfiguration() throws Exception {
		ConfigNode first = node("CONT1");
		first.setProperty("$ID", 1);
		ConfigNode second = node("CONT2");
		second.setProperty("$ID", 2);
		store(node("CP-SHELL", node("NAV_BAR", first, second)), APPS + "CP-SHELL/config.xml");
		for (String id : new String[] { "1", "2" }) {
			ConfigNode cont = node("CP-CONT");
			cont.setProperty("$LINK_TYPE", "CP-SCN");
			store(cont, "p.zip.uncmp/configuration/multiples/CP-CONT/" + id + ".xml");
		}
		ConfigNode scenes = node("CP-SCN");
		scenes.setProperty("NAME", "Evening");
		File config = store(scenes, "p.zip.uncmp/configuration/singletons/CP-SCN/config.xml");

		Method process = Converter1_1To1_2.class.getDeclaredMethod("processPanel", String.class);
		process.setAccessible(true);
		process.invoke(new Converter1_1To1_2(), new File(tmp.getRoot(), "p").getPath());

		assertEquals("Evening", ConverterUtil.loadConfigNode(config).getProperty("NAME"));
	}
}
