package com.zennotec.cp.sys.dpe;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Data points written with their own writeObject come back through the shared reader.
 */
public class DBReaderTest {

	@Test
	public void colourIsReadBack() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DPColor(255, 12, 0).writeObject(out);
		DBReader reader = DBReader.getInstance();
		reader.readObject(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(new DPColor(255, 12, 0), reader.getObject());
	}
}
