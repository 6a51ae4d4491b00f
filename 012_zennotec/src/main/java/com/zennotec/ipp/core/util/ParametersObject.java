/*
 * Carries six public, mutable fields, each starting at zero or null; the class has no methods.
 */
package com.zennotec.ipp.core.util;

import com.zennotec.ipp.core.objects.IPanel;

import java.io.File;

public class ParametersObject {

	public int seconds = 0;
	
	public IPanel panelToUpload = null;
	
	public IPanel panelToDownload = null;
	
	public String uploadPath = null;
	
	public File downloadedFromBoardTempFile = null;
	
	public String ip = null;
}
