/*
 * Writes .ipp archives with IPP2ZipOutputStream, each holding a project tree entry and a panel zip
 * "1.zip" whose CP-SYS-PREFS lists data points DP3 and DP4. The tests expect validateIPP2ZIP to
 * return 0 for an untouched archive and 1 after one entry changes. Other tests run converters on
 * directories laid out as extracted projects: the whole chain, single processPanel steps, and
 * private 1.x methods called by reflection. Each then reads the stored config nodes back. Several
 * pieces of state are shared by the tests. The empty registry and the Activator.bc proxy are
 * installed once. The static ConfigDefaultHandler.parseDPs is set to false and restored in
 * finally. AbstractConverter2.TMP_DIR is created before the 2.x and 3.18 steps.
 */
package com.zennotec.ipp.impl.core.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.impl.sys.lib.ConfigDefaultHandler;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.project.Converter;
import com.zennotec.ipp.core.properties.DataTypePropertyDescriptor;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.util.CoreUtils;
import com.zennotec.ipp.impl.core.util.IPP2ZipOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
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

	/**
	 * A class rule gives all tests one folder, which is also the bundle's data area. Names passed
	 * to newFolder must differ between tests, because newFolder throws when a folder of that name
	 * already exists.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both panelZip and the converted-archive check use this path.
	 */
	private static final String PREFS = "configuration/always_present/applications/CP-SYS-PREFS/config.xml";

	@BeforeClass
	public static void bundleData() throws Exception {
		// An empty extension registry: no plug-in contributes objects here.
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, ProjectFileTest.class, ProjectFileTest.class);
		// The registry is empty, so the converters find no contributed objects.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		// The bundle's data area, where the converters extract a project.
		final File data = tmp.getRoot();
		// getDataFile resolves names inside the class folder, and every other method returns null.
		Activator.bc = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, args) -> "getDataFile".equals(method.getName())
						? new File(data, (String) args[0]) : null);
	}

	@AfterClass
	public static void noBundleData() {
		// Cleared because the folder the proxy points to is deleted after the class.
		Activator.bc = null;
	}

	/**
	 * Builds the panel zip in memory, with CP-SYS-PREFS listing the data points DP3 and DP4.
	 */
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
		// Closing the stream finishes the zip before its bytes are taken.
		zip.close();
		return bytes.toByteArray();
	}

	/**
	 * The version given to the stream is the one the converted archives' manifests are checked
	 * against, as the IPP-Project-Version attribute.
	 */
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

	/**
	 * Copies each entry to a file at the same relative path. Files.copy throws if the target file
	 * already exists, so each entry name must be unique.
	 */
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
		// An archive just written by IPP2ZipOutputStream must validate with 0.
		assertEquals(0, CoreUtils.validateIPP2ZIP(saved.getPath()));

		// The same entries with one changed byte and the original manifest.
		File corrupted = new File(tmp.getRoot(), "corrupted.ipp");
		// Every entry, the manifest included, is copied as is, except the tree.
		try (ZipFile in = new ZipFile(saved); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(corrupted))) {
			for (ZipEntry e : java.util.Collections.list(in.entries())) {
				byte[] data = in.getInputStream(e).readAllBytes();
				if (e.getName().equals("project_tree_r2.xml")) {
					// "House" and "Houze" have the same length, so only one byte of the tree
					// changes.
					data = tree.replace("House", "Houze").getBytes("UTF-8");
				}
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(data);
				out.closeEntry();
			}
		}
		// A content change under the unchanged manifest must validate with 1.
		assertEquals(1, CoreUtils.validateIPP2ZIP(corrupted.getPath()));
	}

	@Test
	public void olderProjectIsConvertedThroughTheChain() throws Exception {
		File old = writeProject("old.ipp", "3.22", "<project name=\"Old\"/>");
		String converted = new File(tmp.getRoot(), "old_converted.ipp").getPath();

		// Extracted as ConverterUtil.extractToTemp lays it out (panel zips unpacked beside
		// themselves), then the first converter runs with the rest of the chain.
		File dir = tmp.newFolder("extracted");
		// Extracts the archive into the folder, then unpacks the panel zip into "1.zip.uncmp" next
		// to it.
		unzip(new FileInputStream(old), dir);
		unzip(new FileInputStream(new File(dir, "1.zip")), new File(dir, "1.zip.uncmp"));
		// The first converter receives the remaining steps. Here that is only 3.23 to 3.24, so the
		// result should carry version 3.24.
		List<Converter> rest = new ArrayList<Converter>();
		rest.add(new Converter3_23To3_24());
		new Converter3_22To3_23().convert(dir, converted, rest);

		try (JarFile result = new JarFile(converted)) {
			assertEquals("3.24", result.getManifest().getMainAttributes().getValue("IPP-Project-Version"));
			assertNotNull(result.getEntry("project_tree_r2.xml"));
			ZipInputStream panel = new ZipInputStream(result.getInputStream(result.getEntry("1.zip")));
			ZipEntry e;
			// Skips entries until the prefs entry is reached, leaving the stream positioned at its
			// content.
			while ((e = panel.getNextEntry()) != null && !e.getName().equals(PREFS)) {
			}
			ConfigNode prefs = ConfigNode.fromXML(panel);
			// After the chain runs, DP3 is kept and DP4 is removed.
			assertNotNull(prefs.getChild("DATA_POINTS").getChild("DP3"));
			assertNull(prefs.getChild("DATA_POINTS").getChild("DP4"));
		}
		// The archive the converter wrote must pass the same check as a saved project.
		assertEquals(0, CoreUtils.validateIPP2ZIP(converted));
	}

	@Test
	public void projectConvertedFromThreeEightCarriesThreeNine() throws Exception {
		File dir = tmp.newFolder("project38");
		Files.write(new File(dir, "project_tree_r2.xml").toPath(), "<project name=\"Old\"/>".getBytes("UTF-8"));
		String converted = new File(tmp.getRoot(), "project38_converted.ipp").getPath();

		// A null chain marks 3.8 to 3.9 as the last step, so the manifest must say 3.9.
		new Converter3_8To3_9().convert(dir, converted, null);

		try (JarFile result = new JarFile(converted)) {
			assertEquals("3.9", result.getManifest().getMainAttributes().getValue("IPP-Project-Version"));
		}
	}

	@Test
	public void directoryEntriesOfAProjectAreExtractedAsDirectories() throws IOException {
		File zipped = new File(tmp.getRoot(), "withdirs.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipped))) {
			// The explicit directory entry comes before the file inside it, so extract must create
			// a directory there, not a file, for the next entry to be written.
			out.putNextEntry(new ZipEntry("configuration/"));
			out.closeEntry();
			out.putNextEntry(new ZipEntry("configuration/config.xml"));
			out.write("<node/>".getBytes("UTF-8"));
			out.closeEntry();
		}
		File dir = tmp.newFolder("withdirs");
		try (ZipFile in = new ZipFile(zipped)) {
			ConverterUtil.extract(in, dir);
		}
		assertTrue(new File(dir, "configuration/config.xml").isFile());
	}

	/**
	 * Names a node and appends the children in the order given.
	 */
	private static ConfigNode node(String name, ConfigNode... children) {
		ConfigNode n = new ConfigNode();
		n.setName(name);
		for (ConfigNode c : children) {
			n.addChild(c);
		}
		return n;
	}

	/**
	 * Creates the parent directories first, then stores the node at the relative path.
	 */
	private static File store(ConfigNode node, File dir, String path) throws IOException {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		ConverterUtil.storeConfigNode(node, f);
		return f;
	}

	@Test
	public void dataPointsWithoutTheRemovedAddressStayAsTheyAre() throws IOException {
		File project = tmp.newFolder("threelevel");
		// Both addresses are in three-level form and both have the function 1.001.
		ConfigNode eib = node("eib", node("1/2/3"), node("1/2/4"));
		for (int i = 0; i < 2; i++) {
			eib.getChildAt(i).setProperty("$FUNCTION", "1.001");
		}
		// This project keeps its addresses as binary eib.bin, written with writeExternal.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(project, "eib.bin")))) {
			eib.writeExternal(out);
		}
		// DP0 refers only to 1/2/9, which eib.bin does not list. DP1 refers to two listed
		// addresses and has a direction.
		ConfigNode gone = node("DP0");
		gone.setProperty("$ADDR0", "knx://1/2/9");
		ConfigNode kept = node("DP1");
		kept.setProperty("$ADDR0", "knx://1/2/4");
		kept.setProperty("$ADDR1", "knx://1/2/3");
		kept.setProperty("$DIR", "in");
		// These skeleton automation nodes, plus the IPP-Worksheet1 copy, give the converter the
		// nodes it looks for in a worksheet.
		ConfigNode automation = node("CP-AUTOMATION", node("CONDITIONS", node("DP_CONDITIONS")), node("RULES"),
				node("COMMANDS", node("LOGIC")));
		ConfigNode logic = node("CP-LOGIC", node("Worksheet1", node("DATA_POINTS", gone, kept), automation),
				node("IPP-Worksheet1", node("CP-AUTOMATION", node("COMMANDS", node("LOGIC")))));
		File config = store(logic, new File(project, "1.zip.uncmp"), "configuration/always_present/services/CP-LOGIC/config.xml");
		// The converter works in TMP_DIR, which must exist beforehand.
		AbstractConverter2.TMP_DIR.mkdirs();

		// Addresses are read as plain strings while the converter runs. finally restores the flag
		// for the other tests.
		ConfigDefaultHandler.parseDPs = false;
		try {
			new Converter2_3To2_4().processPanel(new File(project, "1.zip.uncmp"));
			ConfigNode dps = ConverterUtil.loadConfigNode(config).getChild("Worksheet1").getChild("DATA_POINTS");
			// DP0 is removed, while DP1 keeps its direction and its first address.
			assertNull(dps.getChild("DP0"));
			assertEquals("in", dps.getChild("DP1").getProperty("$DIR"));
			assertEquals("knx://1/2/4", dps.getChild("DP1").getProperty("$ADDR0"));
		} finally {
			ConfigDefaultHandler.parseDPs = true;
		}
	}

	@Test
	public void dataLoggerPointsEightAndNineKeepTheirSettings() throws IOException {
		ConfigNode log = node("CP-LOG");
		// The byte setting for DP8 is stored on the application node, not on the DP8 child.
		log.setProperty("$DP8_DATATYPE", (byte) 3);
		ConfigNode dps = node("DATA_POINTS");
		dps.addChild(node("DP8"));
		log.addChild(dps);
		File panel = tmp.newFolder("log.zip.uncmp");
		File config = store(log, panel, "configuration/singletons/CP-LOG/config.xml");

		new Converter3_1To3_2().processPanel(panel);

		ConfigNode converted = ConverterUtil.loadConfigNode(config);
		// The test expects 3.1 to 3.2 to move DP8's setting to DP0 with its value 3 and drop the
		// DP8 key.
		assertEquals(Byte.valueOf((byte) 3), converted.getProperty("$DP0_DATATYPE"));
		assertNull(converted.getProperty("$DP8_DATATYPE"));
	}

	@Test
	public void anAddressWithoutFunctionLeavesTheFormatsOfTheOthers() throws IOException {
		File project = tmp.newFolder("simtprg");
		ConfigNode eib = node("eib");
		// Address 1/1/1 has no $FUNCTION, which is the case the test name describes. 1/1/2 has
		// 5.010.
		eib.addChild(node("1/1/1"));
		ConfigNode counter = node("1/1/2");
		counter.setProperty("$FUNCTION", "5.010");
		eib.addChild(counter);
		// This step reads the addresses from eib.xml, where the 2.x steps use eib.bin.
		store(eib, project, "eib.xml");
		ConfigNode app = node("CP-SIMTPRG");
		app.setProperty("$DP3_DATATYPE", (byte) 5);
		ConfigNode dps = node("DATA_POINTS");
		ConfigNode dp3 = node("DP3");
		// DP3 points at the address that has a function, so its format must be set although 1/1/1
		// has none.
		dp3.setProperty("$ADDR0", "knx://1/1/2");
		dps.addChild(dp3);
		app.addChild(dps);
		File panel = new File(project, "1.zip.uncmp");
		File config = store(app, panel, "configuration/singletons/CP-SIMTPRG/config.xml");

		// As during a conversion, addresses are read as plain strings.
		ConfigDefaultHandler.parseDPs = false;
		try {
			new Converter3_22To3_23().processPanel(panel);
			// The expected value is the byte 1 written as $DP3_VALUE_FORMAT.
			assertEquals(Byte.valueOf((byte) 1), ConverterUtil.loadConfigNode(config).getProperty("$DP3_VALUE_FORMAT"));
		} finally {
			ConfigDefaultHandler.parseDPs = true;
		}
	}

	@Test
	public void logicDataPointsOfATwoLevelProjectGetTheirDatatype() throws IOException {
		File project = tmp.newFolder("twolevel");
		ConfigNode eib = node("eib");
		ConfigNode address = node("1/523");
		address.setProperty("$FUNCTION", "5.010");
		eib.addChild(address);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(project, "eib.bin")))) {
			eib.writeExternal(out);
		}
		ConfigNode logic = node("CP-LOGIC");
		ConfigNode scheme = node("Worksheet1");
		ConfigNode dps = node("DATA_POINTS");
		ConfigNode dp0 = node("DP0");
		dp0.setProperty("$ADDR0", "knx://1/2/11");
		dps.addChild(dp0);
		scheme.addChild(dps);
		logic.addChild(scheme);
		File panel = new File(project, "1.zip.uncmp");
		File config = store(logic, panel, "configuration/always_present/services/CP-LOGIC/config.xml");
		// The properties db of the extracted project, whose localized keys are trimmed too.
		AbstractConverter2.TMP_DIR.mkdirs();

		ConfigDefaultHandler.parseDPs = false;
		try {
			new Converter2_3To2_4().processPanel(panel);
			// The data type is derived from main type 5 of function 5.010, and the property is
			// expected on the worksheet node, not on DP0.
			assertEquals(Byte.valueOf(DataTypePropertyDescriptor.convertEibTypeToDataType(5)),
					ConverterUtil.loadConfigNode(config).getChild("Worksheet1").getProperty("$DP0_DATATYPE"));
		} finally {
			ConfigDefaultHandler.parseDPs = true;
		}
	}

	@Test
	public void entriesAfterARemovedDoorStationMoveUpWithoutAGap() throws IOException {
		ConfigNode des = node("CP-DES");
		des.setProperty("IPP_UID", 7);
		// The door station node has two outdoor stations, with TYPE 4 and 3.
		des.setProperty("OUTDOOR_STATION", (byte) 2);
		ConfigNode welcome = node("OUTDOOR_STATION1");
		welcome.setProperty("TYPE", (byte) 4);
		des.addChild(welcome);
		ConfigNode welcome8 = node("OUTDOOR_STATION2");
		welcome8.setProperty("TYPE", (byte) 3);
		des.addChild(welcome8);
		File panel = tmp.newFolder("2.zip.uncmp");
		// DES_FILE is the path the 3.18 to 3.19 converter reads the door station from.
		store(des, panel, Converter3_18To3_19.DES_FILE);
		ConfigNode container = node("CP-CONT");
		container.setProperty("IPP_UID", 8);
		container.setProperty("WRAPPER", Boolean.FALSE);
		for (String link : new String[] { "CP-LIGHT", "CP-DES", "CP-BLINDS", "CP-HEAT" }) {
			// Numbering from the current child count names the entries ENTRY1 to ENTRY4 in the
			// order of the array.
			ConfigNode entry = node("ENTRY" + (container.getChildrenCount() + 1));
			entry.setProperty(IContainer.Keys.LINK_TYPE.getKey(), link);
			container.addChild(entry);
		}
		// The container file is named after its IPP_UID, 8.
		File config = store(container, panel, "configuration/multiples/CP-CONT/8.xml");
		// The properties db of the extracted project, from which the door station's texts go.
		AbstractConverter2.TMP_DIR.mkdirs();

		ConfigDefaultHandler.parseDPs = false;
		try {
			new Converter3_18To3_19().processPanel(panel);
			ConfigNode converted = ConverterUtil.loadConfigNode(config);
			// The CP-DES entry is removed and the later entries move up, so ENTRY2 and ENTRY3 now
			// hold CP-BLINDS and CP-HEAT.
			assertEquals(3, converted.getChildrenCount());
			assertEquals("CP-BLINDS", converted.getChild("ENTRY2").getProperty(IContainer.Keys.LINK_TYPE.getKey()));
			assertEquals("CP-HEAT", converted.getChild("ENTRY3").getProperty(IContainer.Keys.LINK_TYPE.getKey()));
		} finally {
			ConfigDefaultHandler.parseDPs = true;
		}
	}

	/**
	 * The 1.x steps of the converter chain work on an extracted project: a panel directory
	 * "p.zip.uncmp" with its "p.properties" beside it, as ConverterUtil.extractToTemp lays it out.
	 */
	private static final String APPS = "p.zip.uncmp/configuration/always_present/applications/";

	/**
	 * Serializes a node to an XML string for storage as a value in p.properties. The String
	 * constructor decodes with the platform charset.
	 */
	private static String xml(ConfigNode n) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ConfigNode.toXML(n, out);
		return new String(out.toByteArray());
	}

	/** A 1.0 panel whose navigation bar holds container 7, listed in fixed.containers after a -1. */
	private static File panel10(File dir, ConfigNode container, String crossRefs) throws IOException {
		// p.properties carries the hard key and application nodes as XML, the fixed container
		// list, and cross references when given.
		Properties props = new Properties();
		props.setProperty("CP-HARDKEY", xml(node("CP-HARDKEY")));
		props.setProperty("CP-APP", xml(node("CP-APP")));
		props.setProperty("fixed.containers", "-1,7");
		if (crossRefs != null)
			props.setProperty("cross.references", crossRefs);
		OutputStream out = new FileOutputStream(new File(dir, "p.properties"));
		try {
			props.store(out, "");
		} finally {
			out.close();
		}
		// The shell's navigation bar entry has $ID 7, which matches the container stored as 7.xml
		// and the 7 in fixed.containers.
		store(node("CP-WELCOME", node("STANDARD")), dir, APPS + "CP-WELCOME/config.xml");
		ConfigNode entry = node("CONT1");
		entry.setProperty("$ID", 7);
		store(node("CP-SHELL", node("NAV_BAR", entry)), dir, APPS + "CP-SHELL/config.xml");
		store(container, dir, "p.zip.uncmp/configuration/multiples/CP-CONT/7.xml");
		// The localization folder exists, even though it is empty.
		new File(dir, "p.zip.uncmp/localization/multiples").mkdirs();
		return new File(dir, "p.zip.uncmp");
	}

	/**
	 * parseProjectData is private. The cast to Object passes the array as the single File[]
	 * argument instead of spreading it over varargs.
	 */
	private static void parse10(File... files) throws Exception {
		Method parse = Converter1_0To1_1.class.getDeclaredMethod("parseProjectData", File[].class);
		parse.setAccessible(true);
		parse.invoke(new Converter1_0To1_1(), (Object) files);
	}

	@Test
	public void fixedContainerAfterAnEmptySlotGetsItsNewId() throws Exception {
		File dir = tmp.newFolder();
		parse10(panel10(dir, node("CP-CONT"), null));

		Properties props = new Properties();
		InputStream in = new FileInputStream(new File(dir, "p.properties"));
		try {
			props.load(in);
		} finally {
			in.close();
		}
		// The -1 slot is dropped and container 7 is listed under its new id, 1.
		assertEquals("1,", props.getProperty("fixed.containers"));
	}

	@Test
	public void runtimePropertiesListedBeforeTheirPanelAreRenamed() throws Exception {
		File dir = tmp.newFolder();
		File panel = panel10(dir, node("CP-CONT"), null);
		File ipp = new File(dir, "p_ipp.zip.uncmp");
		ipp.mkdirs();
		// A runtime property file named after container 7 sits in the ipp folder.
		new File(ipp, "CP-CONT.7.properties").createNewFile();

		// The ipp folder is passed before the panel, and its file must still be renamed to the new
		// id 1.
		parse10(ipp, panel);

		assertTrue(new File(ipp, "CP-CONT.1.properties").isFile());
	}

	@Test
	public void sharedSwapScreenGetsItsFramesRenumbered() throws Exception {
		File dir = tmp.newFolder();
		ConfigNode container = node("CP-CONT");
		// The container links screen 5, and that screen's SWAP page holds frame CF1, which links
		// CP-CF 3.
		container.setProperty("$LINK_TYPE", "CP-CS");
		container.setProperty("$LINK_ID", 5);
		ConfigNode frame = node("CF1");
		frame.setProperty("$CF_TYPE", "CP-CF");
		frame.setProperty("$CF_ID", 3);
		ConfigNode screen = node("CP-CS", node("SWAP", node("PAGE1", frame)));
		screen.setProperty("ID", 5);
		store(screen, dir, "p.zip.uncmp/configuration/multiples/CP-CS/5.xml");
		store(node("CP-CF"), dir, "p.zip.uncmp/configuration/multiples/CP-CF/3.xml");

		// The cross reference entry ties the CP-CS screen to the ids the renumbering uses.
		parse10(panel10(dir, container, "CP-CS=5;1"));

		// The screen is expected as 1.xml, with its frame reference and the frame's file both
		// renumbered to 1.
		ConfigNode converted = ConverterUtil.loadConfigNode(new File(dir, "p.zip.uncmp/configuration/multiples/CP-CS/1.xml"));
		assertEquals(1, converted.getChild("SWAP").getChild("PAGE1").getChild("CF1").getProperty("$CF_ID"));
		assertTrue(new File(dir, "p.zip.uncmp/configuration/multiples/CP-CF/1.xml").isFile());
	}

	@Test
	public void twoContainersLinkingOneSingletonKeepItsConfiguration() throws Exception {
		File dir = tmp.newFolder();
		ConfigNode first = node("CONT1");
		first.setProperty("$ID", 1);
		ConfigNode second = node("CONT2");
		second.setProperty("$ID", 2);
		// Both navigation entries point at containers that link the same CP-SCN singleton.
		store(node("CP-SHELL", node("NAV_BAR", first, second)), dir, APPS + "CP-SHELL/config.xml");
		for (String id : new String[] { "1", "2" }) {
			ConfigNode cont = node("CP-CONT");
			cont.setProperty("$LINK_TYPE", "CP-SCN");
			store(cont, dir, "p.zip.uncmp/configuration/multiples/CP-CONT/" + id + ".xml");
		}
		ConfigNode scenes = node("CP-SCN");
		scenes.setProperty("NAME", "Evening");
		File config = store(scenes, dir, "p.zip.uncmp/configuration/singletons/CP-SCN/config.xml");

		// processPanel(String) is private, so it is called by reflection with the panel path "p",
		// given without the ".zip.uncmp" suffix.
		Method process = Converter1_1To1_2.class.getDeclaredMethod("processPanel", String.class);
		process.setAccessible(true);
		process.invoke(new Converter1_1To1_2(), new File(dir, "p").getPath());

		// The singleton's configuration must survive, with its NAME still "Evening".
		assertEquals("Evening", ConverterUtil.loadConfigNode(config).getProperty("NAME"));
	}
}
