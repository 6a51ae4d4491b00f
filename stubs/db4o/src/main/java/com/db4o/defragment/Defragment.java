package com.db4o.defragment;

import com.db4o.internal.RecordFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the db4o object database (not served by any registry): own code written from the
 * calls this program makes. It keeps the stored objects in its own file format and cannot read
 * files written by db4o itself.
 *
 * Rewrites a closed database file compactly, after copying it to its backup path.
 */
public class Defragment {

	private Defragment() {
	}

	public static void defrag(DefragmentConfig config) throws IOException {
		File file = new File(config.origPath());
		File backup = new File(config.backupPath());
		if (backup.exists()) {
			if (!config.forceBackupDelete()) {
				throw new IOException("Backup file exists: " + backup);
			}
			if (!backup.delete()) {
				throw new IOException("Cannot delete backup file: " + backup);
			}
		}
		if (!file.exists()) {
			throw new IOException("No database file: " + file);
		}
		Files.copy(file.toPath(), backup.toPath());
		RecordFile.write(file, RecordFile.read(file));
	}
}
