/*
 * Converts a version 1.4 project archive into a 2.0 archive. It unpacks the archive into a scratch
 * directory, then repacks that directory as a jar whose manifest records project version 2.0. The
 * list-taking convert unpacks the archive and then either repacks it or hands the directory to the
 * converter at the head of the list, removing that converter from the shared list. Whichever
 * converter receives an empty or null list writes the target. The static parseDPs flag is switched
 * off during extraction and restored in finally blocks.
 */
package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.impl.sys.lib.ConfigDefaultHandler;
import com.zennotec.ipp.core.project.Converter;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.impl.core.Activator;

import org.eclipse.core.runtime.IStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

public class Converter1_4To2_0 implements Converter
{
	/**
	 * Static scratch directory shared by every call and instance; the archive step packs it and
	 * the cleanup deletes it.
	 */
	private static final File TMP_DIR = Activator.getTempFile("convert");
	private static final int MAJOR_VERSION = 2;
	private static final int MINOR_VERSION = 0;

	private String oldName;
	private String newName;

	/**
	 * Failures are only logged here, so the method returns normally. The finally block closes the
	 * source if it is still open, deletes the scratch directory and re-enables DP parsing.
	 */
	public void convert(String project, String newProject) throws Exception
	{
		oldName = project;
		newName = newProject;

		ZipFile src = new ZipFile(oldName);

		try
		{
			// DPs are not parsed while the project is being converted
			ConfigDefaultHandler.parseDPs = false;
			ConverterUtil.extractToTemp(src);
			src.close();
			// Nulling the reference tells the finally block that the zip is already closed.
			src = null;

			File target = new File(newName);
			// If the existing target cannot be deleted, the thrown exception is caught below and
			// logged, and no jar is written.
			if(target.exists())
				if(!target.delete())
					throw new Exception("Failed to delete existing target file before convert");
			Manifest m = new Manifest();
			m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			m.getMainAttributes().putValue("IPP-Project-Version", "2.0");
			// JarOutputStream writes the manifest as the first entry when it is constructed.
			JarOutputStream os = new JarOutputStream(new FileOutputStream(target), m);
			try
			{
				ConverterUtil.archiveNewZip(os, TMP_DIR);
			}
			finally
			{
				os.close();
			}
		} catch(Exception e)
		{
			Activator.log(IStatus.ERROR, "Failed to convert project: " + project, e);
		}
		finally
		{
			if(src != null) src.close();
			CPResourceManager.remove(TMP_DIR);
			ConfigDefaultHandler.parseDPs = true;
		}
	}

	/**
	 * Extraction failures are logged and rethrown after the scratch directory is deleted. Failures
	 * while writing the final jar are only logged.
	 */
	public void convert(String project, String newProject, List<Converter> converters) throws Exception
	{
		oldName = project;
		newName = newProject;

		ZipFile src = new ZipFile(oldName);

		try
		{
			// DPs are not parsed while the project is being converted
			ConfigDefaultHandler.parseDPs = false;
			ConverterUtil.extractToTemp(src);
			src.close();
			src = null;
		}
		catch(Exception e)
		{
			Activator.log(IStatus.ERROR, getClass().getName() + " error converting project: "
					+ project, e);
			CPResourceManager.remove(TMP_DIR);
			throw e;
		}
		finally
		{
			if(src != null) src.close();
			ConfigDefaultHandler.parseDPs = true;
		}

		// The list is consumed from the front. With [A, B], A is removed and called with TMP_DIR
		// and [B], leaving the caller's list as [B]. On that path this method does not delete
		// TMP_DIR.
		if((converters == null) || converters.isEmpty()) // this was the last convert
		{
			try
			{
				File target = new File(newName);
				if(target.exists())
					if(!target.delete())
						throw new Exception("Failed to delete existing target file before convert");
				Manifest m = new Manifest();
				m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
				m.getMainAttributes().putValue("IPP-Project-Version", "2.0");
				JarOutputStream os = new JarOutputStream(new FileOutputStream(target), m);
				try
				{
					ConverterUtil.archiveNewZip(os, TMP_DIR);
				}
				finally
				{
					os.close();
				}
			}
			catch(Exception e)
			{
				Activator.log(IStatus.ERROR, "Failed to convert project: " + project, e);
			}
			finally
			{
				CPResourceManager.remove(TMP_DIR);
			}
		}
		else
		{
			Converter c = converters.remove(0);
			c.convert(TMP_DIR, newProject, converters);
		}
	}

	/**
	 * Reached when an earlier converter delegates its unpacked directory. Nothing is extracted
	 * here. With an empty list, extractedProject is packed into the target and then deleted,
	 * whether or not writing succeeded.
	 */
	public void convert(File extractedProject, String newProject, List<Converter> converters) throws Exception
	{
		newName = newProject;
		if((converters == null) || converters.isEmpty()) // this was the last convert
		{
			try
			{
				File target = new File(newName);
				if(target.exists())
					if(!target.delete())
						throw new Exception("Failed to delete existing target file before convert");
				Manifest m = new Manifest();
				m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
				m.getMainAttributes().putValue("IPP-Project-Version", "2.0");
				JarOutputStream os = new JarOutputStream(new FileOutputStream(target), m);
				try
				{
					ConverterUtil.archiveNewZip(os, extractedProject);
				}
				finally
				{
					os.close();
				}
			}
			catch(Exception e)
			{
				Activator.log(IStatus.ERROR, "Failed to convert project: " + extractedProject, e);
			}
			finally
			{
				CPResourceManager.remove(extractedProject);
			}
		}
		else
		{
			Converter c = converters.remove(0);
			c.convert(extractedProject, newProject, converters);
		}
	}
}
