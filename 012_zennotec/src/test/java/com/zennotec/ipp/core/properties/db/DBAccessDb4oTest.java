/*
 * Stores property records keyed by object uid, configuration name and locale, queries and deletes
 * them, then reopens the file to check that the records, the save counter and a uid switch
 * persist.
 */
package com.zennotec.ipp.core.properties.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zennotec.ipp.core.UTF8Properties;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBAccessDb4oTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds one record: the public fields supply its keys and TITLE its content.
	 */
	private static UTF8Properties props(int uid, String cfgName, String locale, String text) {
		UTF8Properties p = new UTF8Properties();
		p.objectUid = uid;
		p.cfgName = cfgName;
		p.locale = locale;
		p.setProperty("TITLE", text);
		return p;
	}

	@Test
	public void storesQueriesDeletesAndKeepsRecordsAcrossReopen() throws Exception {
		String path = new File(tmp.getRoot(), "properties.db").getPath();
		DBAccessDb4o db = new DBAccessDb4o(path);
		db.store(props(1, "CP-SHELL", "de", "Küche"));
		db.store(props(1, "CP-SHELL", "en", "Kitchen"));
		db.store(props(2, "CP-CS", "en", "Hall"));
		db.store(props(3, "CP-CS", "en", "Cellar"));

		assertEquals(2, db.getAll(1).size());
		List<UTF8Properties> en = db.getAll("CP-CS", "en");
		assertEquals(2, en.size());

		db.deleteAllExcept(Arrays.asList(1, 3));
		assertEquals(0, db.getAll(2).size());
		db.incrementDbSaveCount();
		db.close();
		// After close, the accessor answers queries with null rather than throwing.
		assertNull(db.getAll(1));

		DBAccessDb4o reopened = new DBAccessDb4o(path);
		List<UTF8Properties> kept = reopened.getAll(1);
		assertEquals(2, kept.size());
		// The order of getAll results is not relied on, so the German record is picked by its
		// locale.
		UTF8Properties de = "de".equals(kept.get(0).locale) ? kept.get(0) : kept.get(1);
		assertEquals("Küche", de.getProperty("TITLE"));
		assertEquals("CP-SHELL", de.cfgName);
		assertEquals(1, reopened.getAll(3).size());
		assertEquals(0, reopened.getAll(2).size());
		assertEquals(1, reopened.getDbSaveCount());

		// Moves the records of uid 3 to uid 4; the reopened file must show them there.
		reopened.switchUid(3, 4);
		reopened.close();
		DBAccessDb4o again = new DBAccessDb4o(path);
		assertEquals(1, again.getAll(4).size());
		again.close();
	}
}
