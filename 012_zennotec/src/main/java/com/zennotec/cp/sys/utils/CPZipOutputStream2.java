/*
 * Writes a ZIP archive that, on finish or close, appends a META-INF/manifest.mf entry with a
 * Config-Checksum line and a Panel-Version line. The checksum is the sum of the CRCs of all
 * entries added earlier, XORed with NUM, or OK_CRC when CRC export is off.
 */
package com.zennotec.cp.sys.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CPZipOutputStream2 extends ZipOutputStream {

	private static final long NUM = 6879525576774035121L;
	private static final long OK_CRC = -6554500159631137264L;
	private String version;
	private boolean exportCRC;
	private boolean isFinalized = false;
	/**
	 * Holds every entry added through putNextEntry, the manifest included; calculateCrc skips the
	 * manifest by identity.
	 */
	private Vector<ZipEntry> entries = new Vector<ZipEntry>();
	
	
	public CPZipOutputStream2(OutputStream out, boolean createCrcFile, String ver) {
		super(out);
		exportCRC = createCrcFile;
		version = ver;
	}
		
	public CPZipOutputStream2(OutputStream out, String ver) {
		this (out, true, ver);
	}
	

	public void close() throws IOException {
		// super.close() calls finish(), which reaches this override, so isFinalized keeps the
		// manifest from being written twice.
		if (!isFinalized) includeChecksum();
		super.close();
	}
	
	public void finish() throws IOException {
		if (!isFinalized) includeChecksum();
		super.finish();
	}
	
	public void putNextEntry(ZipEntry e) throws IOException {
		super.putNextEntry(e);
		entries.add(e);
	}
	
	
	private void includeChecksum() throws IOException {
		ZipEntry mf = new ZipEntry("META-INF/manifest.mf");
		// Opening this entry first closes the previous one, so that entry's CRC is set before
		// calculateCrc reads it.
		putNextEntry(mf);
		flush();
		// add calculate checksum
		String mfLine = "Config-Checksum: "+calculateCrc(mf)+"\r\n";
		write(mfLine.getBytes());
		// add panel version
		mfLine = "Panel-Version: "+version+"\r\n";
		write(mfLine.getBytes());
		
		closeEntry();
		this.isFinalized  = true;
	}
	
	private long calculateCrc(ZipEntry mf) {
		if (!exportCRC) return OK_CRC;
		
		long crc = 0L;
		for (int i=0; i < entries.size(); i++) {
			ZipEntry en = entries.elementAt(i);
			if (en != mf) crc+=en.getCrc();
		}
		
		crc = crc ^ NUM;
		return crc;
	}
	
}
