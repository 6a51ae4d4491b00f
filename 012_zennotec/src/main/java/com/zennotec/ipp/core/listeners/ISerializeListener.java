/*
 * Contract for components that load their state from a zip archive and save it into a zip output
 * stream.
 */
package com.zennotec.ipp.core.listeners;

import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public interface ISerializeListener {
	public void load(ZipFile f);
	public void save(ZipOutputStream ostream);
}
