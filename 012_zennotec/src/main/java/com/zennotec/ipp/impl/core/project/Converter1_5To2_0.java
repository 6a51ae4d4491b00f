/*
 * Converts a version 1.5 project archive into a 2.0 archive. It unpacks the archive into a scratch
 * directory and repacks it as a jar whose manifest records project version 2.0. Before repacking,
 * the top-level files of the unpacked directory go through the parseProjectData method of a
 * Converter1_3To2_0 helper. The list-taking convert either writes the jar or passes the directory
 * to the next converter, removing that converter from the shared list. The File-taking convert
 * applies the same parse to a directory produced by an earlier converter. Extraction and writing
 * failures are logged and rethrown, so callers see them.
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

/**
 * Convert from 1.5 to 2.0 version of the project.
 */
public class Converter1_5To2_0 implements Converter
{
	private static final File TMP_DIR = Activator.getTempFile("convert");
	private static final int MAJOR_VERSION = 2;
	private static final int MINOR_VERSION = 0;

	private String oldName;
	private String newName;
	/**
	 * Created once per instance; only its parseProjectData method is used in this class.
	 */
	private Converter1_3To2_0 db4oConverter;

	public Converter1_5To2_0()
	{
		db4oConverter = new Converter1_3To2_0();
	}

	/**
	 * Failures are logged and rethrown. The finally block still closes the source if it is open,
	 * deletes the scratch directory and re-enables DP parsing.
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
			// listFiles returns only the directory's direct children, not nested contents. It
			// returns null if the directory does not exist.
			File[] dbFiles = TMP_DIR.listFiles();
			db4oConverter.parseProjectData(dbFiles);
			src.close();
			// Nulling the reference tells the finally block that the zip is already closed.
			src = null;

			File target = new File(newName);

			// If an existing target cannot be deleted, the exception reaches the catch below and
			// is logged and rethrown.
			if(target.exists())
			{
				if(!target.delete())
				{
					throw new Exception("Failed to delete existing target file before convert");
				}
			}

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
			throw e;
		}
		finally
		{
			if(src != null) src.close();
			CPResourceManager.remove(TMP_DIR);
			ConfigDefaultHandler.parseDPs = true;
		}
	}

	/**
	 * Parsing runs right after extraction, while DP parsing is still off. The finally block
	 * restores DP parsing before any jar is written or another converter is called.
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
			File[] dbFiles = TMP_DIR.listFiles();
			db4oConverter.parseProjectData(dbFiles);
			src.close();
			src = null;
		}
		catch(Exception e)
		{
			Activator.log(IStatus.ERROR, getClass().getName() + " error converting project: "
					+ project, e);
			throw e;
		}
		finally
		{
			if(src != null) src.close();
			ConfigDefaultHandler.parseDPs = true;
		}

		// The caller's list is shortened in place. For example, with [A], A is removed and called
		// with TMP_DIR and an empty list. On that path this method does not delete TMP_DIR.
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
				throw e;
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

	public void convert(File extractedProject, String newProject, List<Converter> converters) throws Exception
	{
		newName = newProject;
		// listFiles returns null when extractedProject is not an existing directory. It is read
		// before DP parsing is switched off.
		File[] dbFiles = extractedProject.listFiles();

		try
		{
			// DPs are not parsed while the project is being converted
			ConfigDefaultHandler.parseDPs = false;
			db4oConverter.parseProjectData(dbFiles);
		}
		catch(Exception e)
		{
			Activator.log(IStatus.ERROR, getClass().getName() + " error converting project: "
					+ extractedProject, e);
		}
		finally
		{
			ConfigDefaultHandler.parseDPs = true;
		}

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
				throw e;
			}
			finally
			{
				CPResourceManager.remove(extractedProject);
			}
		}
		else
		{
			// The remaining converters receive the same directory, now parsed by this converter.
			Converter c = converters.remove(0);
			c.convert(extractedProject, newProject, converters);
		}
	}
}
