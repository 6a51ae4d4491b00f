/*
 * Implements the serialize listener for the library with empty load and save bodies, reading and
 * writing nothing.
 */
package com.zennotec.ipp.impl.library;

import com.zennotec.ipp.core.listeners.ISerializeListener;

import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class LibrarySerializeListener implements ISerializeListener {

  @Override
	public void load(final ZipFile file) {
	}

  @Override
	public void save(final ZipOutputStream out) {
	}
}
