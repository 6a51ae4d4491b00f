package com.zennotec.ipp.core;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Properties read and written as UTF-8 text (non-ASCII characters are kept as they are, not as
 * \\u escapes). The public fields identify the record in the properties database: they are
 * queried by name there, so they must keep these names.
 */
public class UTF8Properties extends Properties {

	private static final long serialVersionUID = 1L;

	/** Configuration name, e.g. "CP-SHELL". */
	public String cfgName;
	/** Locale the texts are in, e.g. "de"; null for texts without a language. */
	public String locale;
	/** Directory of the properties file, relative to the work path. */
	public String dir;
	/** Unique id of the owning object in the project. */
	public int objectUid;
	/** Id of the owning object within its panel. */
	public int objectId;
	/** Instance id of the panel the object belongs to. */
	public int panelId;

	@Override
	public synchronized void load(InputStream in) throws IOException {
		load(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	@Override
	public void store(OutputStream out, String comments) throws IOException {
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		store(writer, comments);
	}
}
