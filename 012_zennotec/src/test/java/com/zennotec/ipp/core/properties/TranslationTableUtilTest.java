package com.zennotec.ipp.core.properties;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The value cells of a translation table row go to the languages of their columns.
 */
public class TranslationTableUtilTest {

	@Test
	public void cellsGoToTheirOwnLanguages() throws Exception {
		TranslationTableUtil util = new TranslationTableUtil(new File("table.txt"));
		Field langs = TranslationTableUtil.class.getDeclaredField("langs");
		langs.setAccessible(true);
		langs.set(util, new String[] { "en", "de", "fr" });
		Method parseValues = TranslationTableUtil.class.getDeclaredMethod("parseValues", String.class);
		parseValues.setAccessible(true);
		// a row that stops after the first language leaves the others unset
		assertArrayEquals(new String[] { "Kitchen", null, null }, (String[]) parseValues.invoke(util, "Kitchen"));
		assertArrayEquals(new String[] { "Kitchen", "Küche", null },
				(String[]) parseValues.invoke(util, "Kitchen\tKüche"));
		// a cell past the last language is left out, the row still loads
		assertArrayEquals(new String[] { "Kitchen", "Küche", "Cuisine" },
				(String[]) parseValues.invoke(util, "Kitchen\tKüche\tCuisine\tnote"));
	}
}
