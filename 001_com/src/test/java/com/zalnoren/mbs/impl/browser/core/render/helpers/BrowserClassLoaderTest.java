/*
 * Writes a minimal class file into a temporary folder, loads it twice through a BrowserClassLoader
 * built for that folder's URI, and expects the same Class object both times.
 */
package com.zalnoren.mbs.impl.browser.core.render.helpers;

import static org.junit.Assert.assertSame;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BrowserClassLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A class once defined from the codebase is handed back on the next request. */
    @Test
    public void definedClassIsReturnedAgain() throws Exception {
        writeEmptyClass(new File(folder.getRoot(), "Plain.class"), "Plain");
        // The codebase is the temporary folder as a file URI, so Plain.class resolves directly
        // under it.
        BrowserClassLoader loader = BrowserClassLoader.getBrowserClassLoader("Plain",
                folder.getRoot().toURI().toString());
        try {
            Class first = loader.loadClass("Plain");
            assertSame(first, loader.loadClass("Plain"));
        } finally {
            // Disposed in finally so the loader is released even when the assertion fails.
            loader.dispose();
        }
    }

    /** Writes a class file of an empty class in the default package with no members. */
    private static void writeEmptyClass(File file, String name) throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // The writes follow the class file layout in order: magic, versions, a constant pool
            // holding the class and superclass names, access flags, this and super class indexes,
            // then four empty counts for interfaces, fields, methods and attributes. writeUTF's
            // two-byte length prefix matches the format of a UTF-8 pool entry.
            out.writeInt(0xCAFEBABE);
            out.writeShort(0);
            out.writeShort(49);
            out.writeShort(5);
            out.writeByte(1);
            out.writeUTF(name);
            out.writeByte(7);
            out.writeShort(1);
            out.writeByte(1);
            out.writeUTF("java/lang/Object");
            out.writeByte(7);
            out.writeShort(3);
            out.writeShort(0x21);
            out.writeShort(2);
            out.writeShort(4);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(0);
        }
    }
}
