package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.impl.sys.lib.ConfigDefaultHandler;
import com.zennotec.ipp.core.project.Converter;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.util.IPP2ZipOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipOutputStream;
import org.eclipse.core.runtime.IStatus;

/**
 * Base class for project converter implementations. Very generic, most of the ConvertXXXToXXX converters
 * should extend this class to ensure code re-use.
 */
public abstract class AbstractConverter2 implements Converter {

    /* Temporary location for extracting and manipulating project data */
    public static final File TMP_DIR = Activator.getTempFile("convert");

    /* Extension for uncompressed resources */
    public static final String UNCMP_EXT = "uncmp";

    /* Major version of the project format */
    private static final int MAJOR_VERSION = 3;

    public static final String OUTPUTS = "OUTPUTS";
    public static final String INPUTS = "INPUTS";

    /* New project name created by the converter */
    private String newName;

    /**
     * Converts whatever is already extracted in TMP_DIR; projectName is used only in log messages.
     * Every failure is logged rather than rethrown, so callers never see an exception from this
     * method.
     */
    @Override
    public void convert(String projectName, String newName) throws Exception {
        this.newName = newName;

        try {
            // Parsing of data points is switched off for the conversion. The finally block
            // switches it back on even when a step throws.
            ConfigDefaultHandler.parseDPs = false;

            File f = TMP_DIR;
            // If TMP_DIR is missing or not a directory, listFiles gives null and the loop in
            // parseProjectData throws; the catch below logs that.
            File[] sub = f.listFiles();

            parseProjectData(sub);

            // Write everything to final archive - Zip up the working directory to produce a new project
            File dst = new File(this.newName);

            // An existing target is deleted first. If the delete fails, the exception aborts the
            // write and is logged.
            if(dst.exists()) {
                if(!dst.delete()) {
                    throw new Exception("Failed to delete existing target file before convert");
                }
            }

            // The archive carries the version "3." plus the subclass minor version; for example,
            // minor 16 gives "3.16".
            ZipOutputStream zos = new IPP2ZipOutputStream(new FileOutputStream(dst), "3." + getMinorVersion());

            try {
                ConverterUtil.archiveNewZip(zos, TMP_DIR);
            } finally {
                // Closing the stream finishes the zip archive, so the target is complete only after
                // this call.
                zos.close();
            }

        } catch(Exception e) {
            Activator.log(IStatus.ERROR, "Failed to convert project: " + projectName, e);
        } finally {
            ConfigDefaultHandler.parseDPs = true;
        }
    }

    /**
     * Chained variant. A parse failure is logged and does not stop the chain, so later steps and
     * the archive write still run.
     */
    @Override
    public void convert(String projectName, String newName, List<Converter> chain) throws Exception {
        this.newName = newName;
        try {
            ConfigDefaultHandler.parseDPs = false;

            File f = TMP_DIR;
            File[] sub = f.listFiles();
            parseProjectData(sub);

        } catch(Exception e) {
            // Log error and skip this converter step
            Activator.log(IStatus.ERROR, getClass().getName() + " error converting project: " + projectName, e);
        } finally {
            ConfigDefaultHandler.parseDPs = true;
        }

        // Only the last converter in the chain writes the archive. Earlier steps only modify
        // TMP_DIR in place.
        if(chain == null || chain.isEmpty()) {
            try {
                // Write everything to final archive - Zip up the working directory to produce a new project
                File dst = new File(this.newName);

                if(dst.exists()) {
                    if(!dst.delete()) {
                        throw new Exception("Failed to delete existing target file before convert");
                    }
                }
                ZipOutputStream zos = new IPP2ZipOutputStream(new FileOutputStream(dst), "3." + getMinorVersion());
                try {
                    ConverterUtil.archiveNewZip(zos, TMP_DIR);
                } finally {
                    zos.close();
                }
            } catch(Exception e) {
                Activator.log(IStatus.ERROR, "Failed to convert project: " + projectName, e);
            }

        } else {
            // remove(0) consumes the caller's list, so each step receives the remainder. The next
            // step runs the File overload on TMP_DIR.
            chain.remove(0).convert(TMP_DIR, newName, chain);
        }

    }
    
    /**
     * projectFile is the extracted project directory. It is both parsed and archived, and TMP_DIR
     * is not used here.
     */
    @Override
    public void convert(File projectFile, String newName, List<Converter> chain) throws Exception {
    	this.newName = newName;
    	File f = projectFile;
        File[] sub = f.listFiles();   	
        try {
            ConfigDefaultHandler.parseDPs = false;
            parseProjectData(sub);

        } catch(Exception e) {
            // Log error and skip this converter step
            Activator.log(IStatus.ERROR, getClass().getName() + " error converting project: " + projectFile, e);
        } finally {
            ConfigDefaultHandler.parseDPs = true;
        }

        if(chain == null || chain.isEmpty()) {
            try {
                // Write everything to final archive - Zip up the working directory to produce a new project
                File dst = new File(this.newName);

                if(dst.exists()) {
                    if(!dst.delete()) {
                        throw new Exception("Failed to delete existing target file before convert");
                    }
                }
                ZipOutputStream zos = new IPP2ZipOutputStream(new FileOutputStream(dst), "3." + getMinorVersion());
                try {
                    ConverterUtil.archiveNewZip(zos, projectFile);
                } finally {
                    zos.close();
                }
            } catch(Exception e) {
                Activator.log(IStatus.ERROR, "Failed to convert project: " + projectFile, e);
            } finally {
            	// Runs after the final write whether or not it succeeded. It runs only at the end
            	// of the chain.
            	CPResourceManager.remove(projectFile);
            }

        } else {
            chain.remove(0).convert(projectFile, newName, chain);
        }
    }

    /**
     * Parses through the given project file list (typically from the extracted .cp project file)
     * and delegates the processing to the relevant panel/resource handlers.
     *
     * @param files project resources extracted from archive
     *
     * @throws IOException exception with underlying file system operations
     */
    protected void parseProjectData(File[] files) throws IOException {
        // Resolves to "zip.uncmp". Names ending with it are uncompressed panel directories.
        String tmp = "zip" + "." + UNCMP_EXT;

        for(File file : files) {

            String name = file.getName();
            if(name.endsWith(tmp)) {
                // Panels that have a configuration/always_present directory go to processPanel;
                // all others go to processIPPPanel.
                File test = new File(file, "configuration/always_present");

                if(test.isDirectory()) {
                    processPanel(file);
                } else {
                    processIPPPanel(file);
                }

            } else if(name.endsWith(".properties") && !name.equals("project_ipp.properties")) {
                // Checked only when the name does not end in zip.uncmp. project_ipp.properties is
                // never passed on.
                processIPPPanelProperties(file);

            } else if(name.startsWith("pb_")) {
                // Only reached for names matching neither earlier rule. Anything else is left
                // untouched.
                processPasteBoard(file);

            }

        }
    }

    /**
     * Converters implement this method to alter panel properties or resources directly. Pasteboard data changes should be
     * delegated to the {@link #processPasteBoard(File)} method.
     *
     * @param panel the {@link File} pointing to the panel resources to be modified
     *
     * @throws IOException exception with underlying file system operations
     */
    protected abstract void processPanel(File panel) throws IOException;

    /**
     * IPP panel processing is by default a no-op.
     *
     * @param panel the {@link File} pointing to the panel resources to be modified
     */
    protected void processIPPPanel(File panel) {
        // Default is no-op
    }

    /**
     * Receives every .properties file except project_ipp.properties. The default is a no-op.
     */
    protected void processIPPPanelProperties(File file) {
        // Default is no-op
    }

    /**
     * Pasteboard processing is by default a no-op.
     *
     * @param pasteboard the {@link File} pointing to the pasteboard resources to be modified
     */
    protected void processPasteBoard(File pasteboard) {
        // Default is no-op
    }

    /**
     * Returns the expected minor version of the converted project.
     *
     * @return version, as an {@code int}
     */
    protected abstract int getMinorVersion();

}
