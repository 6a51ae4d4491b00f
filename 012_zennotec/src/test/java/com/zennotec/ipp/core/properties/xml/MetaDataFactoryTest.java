/*
 * Loads one XML document with two lists and two maps through MetaDataFactory twice, then reads
 * each id back from MetaDataManager. Each id must still hold exactly one element or one entry. The
 * class setup installs the shared empty registry and touches the manager once before any document
 * is loaded.
 */
package com.zennotec.ipp.core.properties.xml;

import static org.junit.Assert.assertEquals;

import com.zennotec.ipp.core.properties.MetaDataManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A metadata file read a second time leaves the lists and maps it registered as they were.
 */
public class MetaDataFactoryTest {

	@BeforeClass
	public static void emptyRegistry() throws Exception {
		// The helper returns at once when another class of the run has already set a provider.
		DataPointDescriptorHandlerTest.emptyRegistry();
		// the manager reads its own metadata file when first used, before these files
		MetaDataManager.contains("TEST-MDF.ROOMS");
	}

	@AfterClass
	public static void releaseRegistry() {
		DataPointDescriptorHandlerTest.releaseRegistry();
	}

	/**
	 * Parses the string as UTF-8 bytes, the way a metadata file is read from a stream.
	 */
	private static void load(String xml) throws Exception {
		new MetaDataFactory(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).load();
	}

	@Test
	public void listsAndMapsReadAgain() throws Exception {
		String xml = "<beans>"
				+ "<list id=\"TEST-MDF.ROOMS\"><entry value=\"Kitchen\"/></list>"
				+ "<list id=\"TEST-MDF.FLOORS\"><entry value=\"Ground\"/></list>"
				+ "<map id=\"TEST-MDF.SIZES\"><entry key=\"9\" value=\"small\"/></map>"
				+ "<map id=\"TEST-MDF.COLOURS\"><entry key=\"1\" value=\"red\"/></map>"
				+ "</beans>";
		// The first load registers the four ids.
		load(xml);
		// The second load of the same document is the case under test, and it must not add to the
		// objects registered by the first load.
		load(xml);
		// List.equals compares size and elements, so an appended second "Kitchen" would give size
		// 2 and fail here.
		assertEquals(Arrays.asList("Kitchen"), MetaDataManager.get("TEST-MDF.ROOMS"));
		assertEquals(Arrays.asList("Ground"), MetaDataManager.get("TEST-MDF.FLOORS"));
		// Map.equals fails if the map holds any extra key beside "9".
		assertEquals(Collections.singletonMap("9", "small"), MetaDataManager.get("TEST-MDF.SIZES"));
		assertEquals(Collections.singletonMap("1", "red"), MetaDataManager.get("TEST-MDF.COLOURS"));
	}
}
