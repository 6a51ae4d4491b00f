package com.zennotec.ipp.impl.core.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.project.Converter;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.util.CoreUtils;
import com.zennotec.ipp.impl.core.util.IPP2ZipOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;

/**
 * Project files as the tool writes them (IPP2ZipOutputStream): the checksum that refuses a corrupted
 * .ipp, and the converter chain that brings an older 3.x project to the current version.
 */
public class ProjectFileTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String PREFS = "configuration/always_present/applications/CP-SYS-PREFS/config.xml";

	@BeforeClass
	public static void bundleData() throws Exception {
		// An empty extension registry: no plug-in contributes objects here.
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, ProjectFileTest.class, ProjectFileTest.class);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		// The bundle's data area, where the converters extract a project.
		final File data = tmp.getRoot();
		Activator.bc = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, args) -> "getDataFile".equals(method.getName())
						? new File(data, (String) args[0]) : null);
	}

	@AfterClass
	public static void noBundleData() {
		Activator.bc = null;
	}

	private static byte[] panelZip() throws IOException {
		ConfigNode prefs = new ConfigNode();
		prefs.setName("CP-SYS-PREFS");
		ConfigNode dps = new ConfigNode();
		dps.setName("DATA_POINTS");
		for (String dp : new String[] { "DP3", "DP4" }) {
			ConfigNode n = new ConfigNode();
			n.setName(dp);
			dps.addChild(n);
		}
		prefs.addChild(dps);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(PREFS));
		ConfigNode.toXML(prefs, zip);
		zip.close();
		return bytes.toByteArray();
	}

	private static File writeProject(String name, String version, String tree) throws IOException {
		File f = new File(tmp.getRoot(), name);
		IPP2ZipOutputStream out = new IPP2ZipOutputStream(new FileOutputStream(f), version, "com.zennotec.ipp.core");
		out.putNextEntry(new ZipEntry("project_tree_r2.xml"));
		out.write(tree.getBytes("UTF-8"));
		out.closeEntry();
		out.putNextEntry(new ZipEntry("1.zip"));
		out.write(panelZip());
		out.closeEntry();
		out.close();
		return f;
	}

	private static void unzip(InputStream in, File dir) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(in)) {
			ZipEntry e;
			while ((e = zip.getNextEntry()) != null) {
				File f = new File(dir, e.getName());
				f.getParentFile().mkdirs();
				Files.copy(zip, f.toPath());
			}
		}
	}

	@Test
	public void changedProjectFailsTheChecksum() throws IOException {
		String tree = "<project name=\"House\"><level name=\"Ground\"/></project>";
		File saved = writeProject("house.ipp", "3.24", tree);
		assertEquals(0, CoreUtils.validateIPP2ZIP(saved.getPath()));

		// The same entries with one changed byte and the original manifest.
		File corrupted = new File(tmp.getRoot(), "corrupted.ipp");
		try (ZipFile in = new ZipFile(saved); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(corrupted))) {
			for (ZipEntry e : java.util.Collections.list(in.entries())) {
				byte[] data = in.getInputStream(e).readAllBytes();
				if (e.getName().equals("project_tree_r2.xml")) {
					data = tree.replace("House", "Houze").getBytes("UTF-8");
				}
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(data);
				out.closeEntry();
			}
		}
		assertEquals(1, CoreUtils.validateIPP2ZIP(corrupted.getPath()));
	}

	@Test
	public void olderProjectIsConvertedThroughTheChain() throws Exception {
		File old = writeProject("old.ipp", "3.22", "<project name=\"Old\"/>");
		String converted = new File(tmp.getRoot(), "old_converted.ipp").getPath();

		// Extracted as ConverterUtil.extractToTemp lays it out (panel zips unpacked beside
		// themselves), then the first converter runs with the rest of the chain.
		File dir = tmp.newFolder("extracted");
		unzip(new FileInputStream(old), dir);
		unzip(new FileInputStream(new File(dir, "1.zip")), new File(dir, "1.zip.uncmp"));
		List<Converter> rest = new ArrayList<Converter>();
		rest.add(new Converter3_23To3_24());
		new Converter3_22To3_23().convert(dir, converted, rest);

		try (JarFile result = new JarFile(converted)) {
			assertEquals("3.24", result.getManifest().getMainAttributes().getValue("IPP-Project-Version"));
			assertNotNull(result.getEntry("project_tree_r2.xml"));
			ZipInputStream panel = new ZipInputStream(result.getInputStream(result.getEntry("1.zip")));
			ZipEntry e;
			while ((e = panel.getNextEntry()) != null && !e.getName().equals(PREFS)) {
			}
			ConfigNode prefs = ConfigNode.fromXML(panel);
			assertNotNull(prefs.getChild("DATA_POINTS").getChild("DP3"));
			assertNull(prefs.getChild("DATA_POINTS").getChild("DP4"));
		}
		assertEquals(0, CoreUtils.validateIPP2ZIP(converted));
	}
}
