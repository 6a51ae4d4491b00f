/*
 * Starts the bundle Activator against a proxied BundleContext. Its bundle entries are the files of
 * the built resources folder, and its data files lie in a temporary folder. The tests then use
 * CPResourceProviderImpl to check what was extracted: resource, sound and skin listings, opened
 * files, locale lookups, and configurations added afterwards beside or inside the localization
 * folder.
 */
package com.zennotec.ipp.core.cpresource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.resources.Skin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.RegistryFactory;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The bundle's resources are extracted at start and then listed and opened through the provider.
 */
public class CPResourceProviderImplTest {

	@Rule
	public TemporaryFolder dataArea = new TemporaryFolder();

	private final CPResourceProviderImpl provider = new CPResourceProviderImpl();

	/**
	 * Installs an empty registry only if none exists yet, so a registry set by an earlier test
	 * class in the same JVM is kept.
	 */
	@BeforeClass
	public static void emptyExtensionRegistry() throws Exception {
		// the core reads its extensions when the localization utilities load; here there are none
		if (RegistryFactory.getRegistry() == null) {
			Object token = new Object();
			// The provider lambda builds a new empty registry each time it is asked.
			RegistryFactory.setDefaultRegistryProvider(() -> RegistryFactory.createRegistry(null, token, token));
		}
	}

	/**
	 * Runs before every test, so each test's fresh temporary folder gets its own extraction and
	 * does not see files another test wrote.
	 */
	@Before
	public void start() throws Exception {
		new Activator().start(context());
	}

	/**
	 * A bundle context whose data area is a temporary folder and whose bundle entries are the
	 * built "resources" folder.
	 */
	private BundleContext context() throws Exception {
		Path base = Path.of(getClass().getClassLoader().getResource("resources").toURI()).getParent();
		Vector<URL> entries = new Vector<URL>();
		try (Stream<Path> files = Files.walk(base.resolve("resources"))) {
			for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList()))
				entries.add(p.toUri().toURL());
		}
		// findEntries returns a new enumeration of every collected URL on each call, whatever its
		// arguments. All other Bundle methods return null.
		Bundle bundle = (Bundle) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Bundle.class },
				(proxy, m, args) -> m.getName().equals("findEntries") ? entries.elements() : null);
		File root = dataArea.getRoot();
		// getDataFile resolves its name inside the temporary folder, and getBundle returns the
		// bundle built above.
		return (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BundleContext.class },
				(proxy, m, args) -> m.getName().equals("getBundle") ? bundle
						: m.getName().equals("getDataFile") ? new File(root, (String) args[0]) : null);
	}

	@Test
	public void listsAndOpensTheExtractedResources() throws Exception {
		// the localization files of the applications are listed beside the skin and the sound
		List<String> resources = provider.listResources();
		assertTrue(resources.containsAll(Arrays.asList("localization/singletons/CP-GFXMSG_en.properties",
				"skin/blue.ind", "sounds/beep.wav")));

		assertArrayEquals(new String[] { "beep.wav" }, provider.listSoundFiles());
		try (InputStream in = provider.getSoundFile("beep.wav")) {
			// A WAV file starts with RIFF, so reading 'R' shows that the real file content is
			// opened.
			assertEquals('R', in.read());
		}
		List<Skin> skins = provider.listSkins();
		assertEquals(1, skins.size());
		assertEquals(1, skins.get(0).getId());
		assertNotNull(provider.getSkinFile("blue.ind", skins.get(0)));
		// An unknown sound gives null rather than an exception.
		assertNull(provider.getSoundFile("missing.wav"));
	}

	@Test
	public void localeIsReadWithItsConfigurationAndFolder() {
		assertArrayEquals(new String[] { "en" }, provider.listSupportedLocales("CP-GFXMSG"));
		UTF8Properties props = provider.getLocale("en", "CP-GFXMSG");
		assertEquals("Image Messaging", props.getProperty("TITLE"));
		// The loaded properties carry their configuration name, their language and the folder they
		// came from, here singletons.
		assertEquals("CP-GFXMSG", props.cfgName);
		assertEquals("en", props.locale);
		assertEquals("singletons", props.dir);
		assertNull(provider.getLocale("de", "CP-GFXMSG"));

		List<UTF8Properties> all = provider.getAllProperties("en");
		assertTrue(all.stream().anyMatch(p -> "CP-GFXMSG".equals(p.cfgName) && "Image Messaging".equals(p.getProperty("TITLE"))));
		// With no properties in a language the result is null, not an empty list.
		assertNull(provider.getAllProperties("de"));
		assertTrue(!provider.isAlwaysPresent(props));
	}

	@Test
	public void configurationWhoseNameIsInAnotherKeepsItsOwnTextsAndLocales() throws Exception {
		// a configuration at the top of the localization folder whose name ends with CP-GFXMSG, and
		// one in a folder named after it
		Files.write(dataArea.getRoot().toPath().resolve("localization/MY-CP-GFXMSG_en.properties"), "TITLE=My Messaging".getBytes());
		// This configuration sits in a folder of its own name and holds only a German file, and
		// its locale must be found there.
		Path own = Files.createDirectories(dataArea.getRoot().toPath().resolve("localization/CP-NEW"));
		Files.write(own.resolve("CP-NEW_de.properties"), "TITLE=Neu".getBytes());

		assertEquals("Image Messaging", provider.getLocale("en", "CP-GFXMSG").getProperty("TITLE"));
		List<UTF8Properties> all = provider.getAllProperties("en");
		assertTrue(all.stream().anyMatch(p -> "CP-GFXMSG".equals(p.cfgName) && "Image Messaging".equals(p.getProperty("TITLE"))));
		assertTrue(all.stream().anyMatch(p -> "MY-CP-GFXMSG".equals(p.cfgName) && "My Messaging".equals(p.getProperty("TITLE"))));
		assertArrayEquals(new String[] { "de" }, provider.listSupportedLocales("CP-NEW"));
	}

	/**
	 * Every listed configuration needs an English TITLE; the assertion message names the one that
	 * lacks it.
	 */
	@Test
	public void paletteApplicationsHaveTheirPanelTitle() {
		// the Elements palette leaves out an application whose title the provider cannot give
		for (String cfg : new String[] { "CP-ALARM", "CP-BABY", "CP-CAM", "CP-FEED", "CP-GFXMSG", "CP-LOG", "CP-MAIL",
				"CP-MEDIA", "CP-MP3", "CP-PHONE", "CP-RADIO", "CP-SRTTMR", "CP-VOICEMSG" })
			assertNotNull(cfg, provider.getLocale("en", cfg).getProperty("TITLE"));
	}
}
