package com.zennotec.ipp.core.project;

import java.io.File;
import java.util.List;

/**
 * Interface for IPP converter (project version between versions)
 *
 */
public interface Converter {
    /**
     * Converts project from current version
     *
     * @param prjFile  The project file to convert
     * @param newFile  The converted file
     *
     * @throws Exception If cannot convert
     */
	void convert(String prjFile, String newFile) throws Exception;
	
	/**
	 * cnvChain holds the converters to run after this one; ProjectConverter passes an empty list
	 * for a single step.
	 */
	void convert(String prjName, String newName, List<Converter> cnvChain)
	throws Exception;

	void convert(File prjDir, String newName, List<Converter> cnvChain)
	throws Exception;
}
