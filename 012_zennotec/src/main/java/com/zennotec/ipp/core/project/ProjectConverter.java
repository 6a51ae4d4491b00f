package com.zennotec.ipp.core.project;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.MessageHandler;
import com.zennotec.ipp.impl.core.dialogs.ProgressDialog;
import com.zennotec.ipp.impl.core.project.AbstractConverter2;
import com.zennotec.ipp.impl.core.project.ConverterUtil;
import com.zennotec.ipp.impl.core.util.CoreUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Converts projects made with older versions of the CP to the current one. Anything greater than
 * 3.24 is considered incompatible.
 *
 */
public class ProjectConverter {
    /**
     * Converter classes are looked up by name in this package, e.g. Converter3_5To3_24.
     */
    private static final String IMPL_PACKAGE = "com.zennotec.ipp.impl.core.project";
    public static final int BIGGEST_MINOR_VERSION = 24;
    private static final int CRC_CHECK_VER_MAJOR = 3;
    private static final int CRC_CHECK_VER_MINOR = 0;

    /**
     * These defaults give version 3.0 when the manifest or its version attribute is missing.
     */
    private int oldMajor = 3;
	private int oldMinor;
	private JarFile project;
	private String prjFile;
	private String plugins;
	private Shell shell;

	/**
	 * Loads project
     *
	 * @param shell  Shell to include dialog
	 * @param prjFile  Project file
	 *
	 * @throws IOException
	 */
	public ProjectConverter(Shell shell, String prjFile) throws IOException {
		project = new JarFile(prjFile);
		this.prjFile = prjFile;
		this.shell = shell;
		Manifest manifest = project.getManifest();

		if(manifest != null) {
			String ver = manifest.getMainAttributes().getValue("IPP-Project-Version");
			plugins = manifest.getMainAttributes().getValue("IPP-Plugins-Info");

			// Get the version number
			if(ver != null)
			{
				// "3.17" gives oldMajor 3 and oldMinor 17. A parse failure keeps whatever was
				// already set, so "4" sets oldMajor to 4 and keeps oldMinor 0.
				String[] vers = ver.split("\\.");
				try {
				    oldMajor = Integer.parseInt(vers[0]);
				    oldMinor = Integer.parseInt(vers[1]);
				} catch (Exception e) {

				}
   			}
		}
	}

	/**
     * Converts project
     *
     * @return  Converted project or null if conversion canceled or failed
	 */
	public JarFile convert() {
		// Exactly 3.24 needs no conversion, only the plugin check, and the open JarFile is
		// returned as is.
		if(oldMajor == 3
            && oldMinor == BIGGEST_MINOR_VERSION)
		{
			if(oldMajor >= 3) {
				String missing = IPPCore.getInstance().getMissingPlugins(plugins, Activator.bc.getBundles());
				if(!"".equals(missing)) {
					MessageDialog.openErrorDialog(shell, Messages.getString("constant.error"), Messages.getString("error.incorrect.project.plugins") + missing);
					tryClosing(project);
					return null;
				}
			}

			return project; // no conversion is needed
		}
		else if(oldMajor > 3
                || (oldMajor == 3
                && oldMinor > BIGGEST_MINOR_VERSION))
		{
			MessageDialog.openErrorDialog(shell,
			        Messages.getString("Converter.error.title"),
			        Messages.getString("Converter.error.greater.version"));
			tryClosing(project);
			return null;
		}

		if(oldMajor >= CRC_CHECK_VER_MAJOR && oldMinor >= CRC_CHECK_VER_MINOR) {
			if(!checkCrc()) {
				tryClosing(project);
				return null;
			}
		}
		{
			String missing = IPPCore.getInstance().getMissingPlugins(plugins, Activator.bc.getBundles());
			if(!"".equals(missing)) {
				MessageDialog.openErrorDialog(shell, Messages.getString("constant.error"), Messages.getString("error.incorrect.project.plugins") + missing);
				tryClosing(project);
				return null;
			}
		}

		ZipFile projectZip = null;
		try {
		    projectZip = new ZipFile(prjFile);
			// Extraction fills AbstractConverter2.TMP_DIR, which the RTC check below reads.
			ConverterUtil.extractToTemp(projectZip);
		} catch (Exception e) {
		    Activator.log(IStatus.ERROR, this.getClass().getName() + " error extracting project: " + prjFile, e);
			tryClosing(project);
			CPResourceManager.remove(AbstractConverter2.TMP_DIR);
			return null;
		} finally {
		    if (projectZip != null) {
		        try {
                    projectZip.close();
                } catch (Exception e2) {
                    // Ignore
                }
		    }
		}

		boolean rtcFound = false;
		// Only projects before 3.6 are scanned for a CP-RTC configuration; the result makes Cancel
		// the default in the dialog.
		if(oldMajor == 3 && oldMinor < 6) {
			try {
				rtcFound = checkProjectRTC(AbstractConverter2.TMP_DIR.listFiles());
			} catch(IOException io) {
				Activator.log(IStatus.ERROR, this.getClass().getName() + " error checking project for rtc: " + prjFile, io);
			}
		}

		int userInput = new ConverterDialog(shell, rtcFound).open();
		String newName = null;
		try {
			// Only YES (Convert) produces a target name; any other answer leaves newName null.
			switch (userInput) {
				case MessageDialog.YES:
					String newFileName;
					if (prjFile.indexOf(".ipp") != -1)
						newFileName = prjFile.substring(0, prjFile.lastIndexOf(".ipp")) + "_converted.ipp";
					else
						newFileName = prjFile + "_converted";

					// Names over 259 characters skip conversion, and newName stays null.
					if (newFileName.length() > 259){
						MessageHandler.openInformationDialog(
								Messages.getString("Converter.warning.title"),
								Messages.format("Converter.warning.message.long.filename",
										new Object[] {prjFile}));
						Activator.log(IStatus.WARNING, "No changes were made. Converting is skipped, because the project file name is too long: " + newFileName, null);
						break;
					}
					else
						newName = newFileName;

					newName = checkForOverwrite(newName);
					if (newName != null) {
						String taskName = Messages.getString("proress.convert.msg");
						ProgressDialog.setTaskName(taskName);
					}
					break;
			}
		}
		finally {
			// Any path that ends without a target name closes the project and returns null.
			// Because this return is inside finally, it also discards an exception thrown in the
			// switch.
			if(newName == null) {
				tryClosing(project);
				CPResourceManager.remove(AbstractConverter2.TMP_DIR);
				return null;
			}
		}

		List<Converter> chain = findConverter();
		if(chain.size() == 0) {
			MessageDialog.openErrorDialog(shell,
			        Messages.getString("Converter.error.title"),
			        Messages.getString("Converter.error.converterNotFound") + ' ' + oldMajor + '.' + oldMinor);
			tryClosing(project);
			CPResourceManager.remove(AbstractConverter2.TMP_DIR);
			return null;
		}

		try {
			// The project file is closed before the chain runs, and the result is then opened from
			// the new name.
			tryClosing(project);
			// The first converter receives the rest of the chain to run after it; a one-element
			// chain passes an empty list.
			chain.get(0).convert(prjFile, newName, chain.subList(1, chain.size()));
			project = new JarFile(newName);
		}
		catch(Exception e) {
			Activator.log(IStatus.ERROR, "Converter error: failed to convert " + prjFile, e);
			MessageDialog.openErrorDialog(shell,
			        Messages.getString("Converter.error.title"),
			        Messages.getString("Converter.error.general") + ' ' + e.getLocalizedMessage());
			tryClosing(project);
			project = null;
		} finally {
		    // The extracted temporary directory is removed whether conversion succeeded or failed.
		    CPResourceManager.remove(AbstractConverter2.TMP_DIR);
		}

		return project;
	}

	/**
	 * Checks whether the extracted project contains a non-empty CP-RTC configuration.
	 * @param files array of project files
	 * @return boolean.
	 * @throws IOException IOException
	 */
	private boolean checkProjectRTC(File[] files) throws IOException{
        String name;
        String suffix = "zip.uncmp";

        for(File f:files){
            name = f.getPath();
            if(name.endsWith(suffix) && new File(f,"configuration/always_present").isDirectory()){
                File t = new File(f, "configuration/multiples/CP-RTC");
                if(t.exists() && t.isDirectory() && t.list().length > 0)
                    return true;
            }
        }
        return false;
    }

	/**
	 * Checks that project's files are not corrupted.
	 *
	 * @return true if no errors, false if files are corrupted
	 */
	private boolean checkCrc() {
		// The project is closed before validation and reopened only when valid, so on false the
		// field still holds the closed file.
		boolean res = false;
		tryClosing(project);

		try {
			int crcCheck = CoreUtils.validateIPP2ZIP(prjFile);
			// A result of 1 means invalid content; every other value passes.
			if(crcCheck == 1)  {
				MessageDialog.openErrorDialog(shell,
				        Messages.getString("constant.error"),
				        Messages.getString("error.incorrect.project"));
				Activator.log(IStatus.ERROR, "The project content not valid.", null);
			}
			else
				res = true;
		} finally {
			if(res) {
				try {
					project = new JarFile(prjFile);
				} catch(IOException ioe) {
					Activator.log(IStatus.ERROR, "[cnv crc check] failed to reopen file for convert: " + prjFile, ioe);
				}
			}
		}
		return res;
	}

	/**
	 * Tries to create chain of converters to convert project from earlier version to current one
	 *
	 * @return chain of converters
	 */
	private List<Converter> findConverter() {
		String name = "Converter" + oldMajor + '_' + oldMinor + "To" + 3 + '_' + BIGGEST_MINOR_VERSION;
		Class<?> cnvClass = null;
		List<Converter> res = new ArrayList<Converter>();

		try
		{
			cnvClass = Class.forName(IMPL_PACKAGE + "." + name);
		}
		catch(ClassNotFoundException e)
		{}

		if(cnvClass != null)
		{
			try
			{
				// Instantiation errors are swallowed, leaving the list empty.
				res.add((Converter)cnvClass.newInstance());
			} catch(Exception e)
			{}
		}
		else
		{
			// Construct converters chain.
			// Search for converter from currentMajor to i.
			// Begin with i = oldMajor; currentMajor = oldMajor.
			// If found, then add converter to list, set currentVersion = i.
			// Otherwise repeat search from currentMajor to (i + 1).
			int currentMajor = oldMajor;
			int currentMinor = oldMinor;
			// Example from 3.5: finding Converter3_5To3_10 moves the start to 3.10, then
			// Converter3_10To3_j is tried for j from 11. The search stops once 3.24 is reached;
			// otherwise it returns the steps found so far, possibly none.
			for(int i = oldMajor; i <= 3; i++) {
				for(int j = 0; j <= BIGGEST_MINOR_VERSION; j++) {
					cnvClass = null;
					String className = generateClassName(currentMajor, currentMinor, i, j);

					try {
						cnvClass = Class.forName(IMPL_PACKAGE + "." + className);
					}
					catch(ClassNotFoundException e) {}

					if(cnvClass != null) {
						try {
							res.add((Converter)cnvClass.newInstance());
							currentMajor = i;
							currentMinor = j;
							if(currentMajor == 3
                                    && currentMinor == BIGGEST_MINOR_VERSION)
								return res;
						}
						catch(Exception e) {}
					}
				}
			}
		}

		return res;
	}

	/**
	 * Creates class name for Converter
	 *
	 * @param oldMajor
	 * @param oldMinor
	 * @param newMajor
	 * @param newMinor
	 * @return converter name
	 */
	private String generateClassName(int oldMajor, int oldMinor, int newMajor, int newMinor) {
		return "Converter" + oldMajor + '_' + oldMinor + "To" + newMajor + '_' + newMinor;
	}

	/**
	 * Handles file overwriting
	 *
	 * @param name Name of checked file
	 * @return new name for file;
     *         same name if file not exists or 'Yes' button pressed by user;
     *         new name, if user choose new file via file chooser;
     *         null, if 'cancel' button pressed by user
	 */
	private String checkForOverwrite(String name) {
		File f = new File(name);
		if (!f.exists())
			return name;

		while (f.exists())
		{
			int overwrite = MessageDialog.openQuestionDialog(shell,
					Messages.getString("project.overwrite.title"),
					Messages.getString("project.overwrite.msg"));

			if (overwrite == MessageDialog.YES)
				break;
			else if (overwrite == MessageDialog.NO)
			{
				FileDialog dialog = new FileDialog(shell, SWT.SAVE);
				dialog.setFilterNames(new String[] { "IPP Files", "All Files (*.*)" });
				dialog.setFilterExtensions(new String[] {"*.ipp", "*.*"});
				name = dialog.open();
			}
			else
				name = null;

			if (name == null)
				break;
			f = new File(name);
		}
		return name;
	}


	/**
	 * Closes the given file, logging any failure
	 * @param f JarFile to close
	 * */
	private void tryClosing(JarFile f)
	{
		if(f != null) {
			try {
				f.close();
			} catch(IOException ioe) {
				Activator.log(IStatus.ERROR, "[cnv crc check] failed to close file before check: " + f, ioe);
			}
		}
	}
}
