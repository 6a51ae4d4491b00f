/*
 * Wraps a zip stream so that finishing or closing it appends a META-INF/manifest.mf entry with a
 * checksum line, a panel version line and a display size line from the constructor. Each entry
 * accepted by putNextEntry is recorded, and the checksum is derived from those entries' CRCs. The
 * isFinalized flag keeps the manifest from being added twice across finish and close.
 */
package com.zennotec.cp.sys.utils;

import com.zennotec.ipp.impl.core.Activator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;
import org.eclipse.core.runtime.IStatus;

public class CPZipOutputStream extends ZipOutputStream {
	private static final String CONFIG_CHECKSUM_MF = "Config-Checksum";
	private static final String PANEL_VERSION_MF = "Panel-Version";
	private static final String DISPLAY_SIZE_MF = "Display-Size";
	
	private boolean isFinalized = false;
	private static final long SEED = 0x2848557CF9C5496AL;
	private static final long DEFAULT_CRC = 1715574034679341724L;
	/**
	 * Holds each entry accepted by putNextEntry, in order, including the manifest itself.
	 */
	private Vector entries = new Vector();
	private boolean exportCRC;
	private String version;
	private int ptype;
	
	public CPZipOutputStream(OutputStream out, boolean exportCRC, String ver, int ptype) {
		super(out);
		this.exportCRC = exportCRC;
		this.version = ver;
		this.ptype = ptype;
	}
	
	public CPZipOutputStream(OutputStream out, String ver, int ptype) {
		this(out, true, ver, ptype);
	}
	
	public void close() throws IOException {
		try {
			if (!isFinalized) {
				includeManifest();
			}
		} finally {
			isFinalized = true;
			super.close();
		}
	}
	
	public void finish() throws IOException {
		if (!isFinalized) {
			includeManifest();
		}
		
		super.finish();
	}
	
	public void putNextEntry(ZipEntry entry) throws IOException {
		try {
			super.putNextEntry(entry);
			// Recorded only after the superclass accepts the entry, so a rejected entry never
			// counts toward the checksum.
			entries.add(entry);
		} catch (ZipException exc) {
			// A duplicate entry is logged and passed on: no entry is open for its data.
			com.zennotec.ipp.impl.core.Activator.log(IStatus.ERROR, exc.getMessage(), exc);
			throw exc;
		}
	}
	
	private void includeManifest() throws IOException {
		//Include manifest -- we need to calculate the CRC and put this in the manifest
		ZipEntry mf = new ZipEntry("META-INF/manifest.mf");
		// Opening this entry closes any entry still open, so every earlier entry is closed before
		// calculateCrc reads its CRC.
		putNextEntry(mf);
		flush();
		String mfLine = CPZipOutputStream.CONFIG_CHECKSUM_MF + ": " + calculateCrc(mf) + "\r\n";
		write(mfLine.getBytes());
		String verLine = CPZipOutputStream.PANEL_VERSION_MF + ": " + version + "\r\n";
		write(verLine.getBytes());
		String sizeLine = CPZipOutputStream.DISPLAY_SIZE_MF + ": " + ptype + "\r\n";
		write(sizeLine.getBytes());
		closeEntry();
		isFinalized = true;
	}
	
	private long calculateCrc(ZipEntry mf) {
		if (!exportCRC) {
			return DEFAULT_CRC;
		}
		
		long crc = 0;
		//sum the CRCs of all the other entries
		for (int i = 0; i < entries.size(); i++) {
			ZipEntry en = (ZipEntry) entries.elementAt(i);
			
			if (en == mf) {
				continue;
			}
			
			// The long sum wraps on overflow. For example, CRCs 5 and 7 give 12, which is then
			// XORed with SEED.
			crc += en.getCrc();
		}
		
		//Xor with the seed
		crc = crc ^ SEED;
		
		return crc;
	}
}
