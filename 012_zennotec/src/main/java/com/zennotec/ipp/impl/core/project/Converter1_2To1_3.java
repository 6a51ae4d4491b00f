package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.impl.sys.lib.ConfigDefaultHandler;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.project.Converter;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.impl.core.Activator;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;
import org.eclipse.core.runtime.IStatus;

public class Converter1_2To1_3 implements Converter {
	
	/**
	 * Static, so every instance extracts into and archives from this one folder.
	 */
	private static final File TMP_DIR = Activator.getTempFile("convert");
	
	/**
	 * Unpacked panel archives appear in the temp folder as directories whose path ends with
	 * zip.uncmp, for example P.zip.uncmp.
	 */
	private static final String UNCMP_EXT = "uncmp";
	
	private static final String EIB_XML_FILE_NAME = "eib.xml";
	private static final String EIB_BIN_FILE_NAME = "eib.bin";
	
	private static final int MAJOR_VERSION = 1;
	private static final int MINOR_VERSION = 3;
	
	private static final String CP_SCN = "CP-SCN";
	
	/**
	 * Each of these directory paths sits below a panel's unpacked folder and holds that
	 * application's config.xml. Only CP-SCR lives under always_present/applications rather than
	 * singletons.
	 */
	private static final String CP_SCN_DIR = "/configuration/singletons/"+CP_SCN+"/";
	
	private static final String CP_ALCU = "CP-ALCU";
	
	private static final String CP_ALCU_DIR = "/configuration/singletons/"+CP_ALCU+"/";
	
	private static final String CP_CONTROL = "CP-CONTROL";
	
	private static final String CP_CONTROL_DIR = "/configuration/singletons/"+CP_CONTROL+"/";
	
	private static final String CP_TPRG = "CP-TPRG";
	
	private static final String CP_TPRG_DIR = "/configuration/singletons/"+CP_TPRG+"/";
	
	private static final String CP_MSGCNTR = "CP-MSGCNTR";
	
	private static final String CP_MSGCNTR_DIR = "/configuration/singletons/"+CP_MSGCNTR+"/";
	
	private static final String CP_SRTTMR = "CP-SRTTMR";
	
	private static final String CP_SRTTMR_DIR = "/configuration/singletons/"+CP_SRTTMR+"/";
	
	private static final String CP_ALARM = "CP-ALARM";
	
	private static final String CP_ALARM_DIR = "/configuration/singletons/"+CP_ALARM+"/";
	
	private static final String CP_CAL = "CP-CAL";
	
	private static final String CP_CAL_DIR = "/configuration/singletons/"+CP_CAL+"/";
	
	private static final String CP_SCR = "CP-SCR";
	
	private static final String CP_SCR_DIR = "/configuration/always_present/applications/"+CP_SCR+"/";
	
	
	/**
	 * The property name is built as $DP + number + _VALUE_FORMAT, so data point DP7 gives the
	 * application property $DP7_VALUE_FORMAT. The value is used as a plain suffix, not as a
	 * pattern.
	 */
	private static final String DPx_VALUE_FORMAT_REGEX = "_VALUE_FORMAT";
	
	private static final String DPx_START = "$DP";
	
	private static final String DATA_POINTS_NODE = "DATA_POINTS";
	
	private static final int GA_ADDRESS_BEGIN_INDEX = "knx://".length();
	
	private static final String GA_PREFIX = "knx://";
	
	/**
	 * In singleton applications only data point keys starting with $ADDR are checked;
	 * always-present applications check every key.
	 */
	private static final String ADDRESS_PREFIX = "$ADDR";
	
	
	
	/**
	 * Paths of the source archive and the target jar, set by each convert call; the File-based
	 * convert sets only newName.
	 */
	private String oldName;
	private String newName;
	
	/**
	 * Keyed by panel path without the .zip.uncmp suffix, these hold the configurations read and
	 * changed by the two process methods; processPanel writes them back.
	 */
	private Hashtable<String, List<ObjectData>> applications = new Hashtable<String, List<ObjectData>>();
	private Hashtable<String, List<ObjectData>> awlaysPresentApplications = new Hashtable<String, List<ObjectData>>();
	
	/**
	 * Group address tree read by parseProjectData; its children are looked up by address name.
	 */
	private ConfigNode eibNode;
	
	
	
	/**
	 * Standalone conversion: extract, parse and archive, then remove the temp folder in finally
	 * whether or not an error occurs.
	 */
	@Override
	public void convert(String project, String newProject) throws Exception {
		
		this.oldName = project;
		this.newName = newProject;
		
		ZipFile src = new ZipFile(this.oldName);
		
		try {
			//Do not parse project data when extracted to a temp location.
			ConfigDefaultHandler.parseDPs = false;
			
			//Extract the project to a tmp location for processing.
			ConverterUtil.extractToTemp(src);
			
			//Extract some data and make changes to local copiese.
			File[] files = Converter1_2To1_3.TMP_DIR.listFiles();
			this.parseProjectData(files);
			
			
			// Closed and nulled here so the finally block does not close it a second time; the zip
			// is no longer needed once it is extracted.
			src.close();
			src = null;
			
			//Perform a fresh archive of project data.
			File target = new File(this.newName);
			// A failed delete is only logged; the FileOutputStream below still truncates the file
			// if it can open it.
			if (target.exists() && target.delete() == false) {
				Activator.log(IStatus.ERROR, this.getClass().getName()+" Failed to delete existing target file before convert: "+target, null);
			}
			
			// IPP-Project-Version records the format this converter produces.
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			manifest.getMainAttributes().putValue("IPP-Project-Version", "1.3");
			JarOutputStream dst = new JarOutputStream(new FileOutputStream(target), manifest);
			
			try {
				// dst is closed in finally so the file handle is released even if archiving fails.
				ConverterUtil.archiveNewZip(dst, Converter1_2To1_3.TMP_DIR);
			}
			finally {
				dst.close();
			}
			
		}
		catch (Exception e) {
			// Errors are logged and passed on to the caller.
			Activator.log(IStatus.ERROR, this.getClass().getName()+" error converting project: "+project, e);
			throw e;
		}
		finally {
			//Clean up the resources used during parsing and the tmp folder.
			if (src != null)
				src.close();
			// Runs on success and on failure, so the temp folder is removed and the static parse
			// flag is restored for other code.
			CPResourceManager.remove(Converter1_2To1_3.TMP_DIR);
			ConfigDefaultHandler.parseDPs = true;
		}
		
		
	}

	/**
	 * Parses like the standalone variant, then either hands the temp folder on or archives and
	 * removes it itself.
	 */
	@Override
	public void convert(String project, String newProject, List<Converter> chain) throws Exception {
		
		this.oldName = project;
		this.newName = newProject;
		
		ZipFile src = new ZipFile(this.oldName);
		
		try {
			//Do not parse project data when extracted to a temp location.
			ConfigDefaultHandler.parseDPs = false;
			
			//Extract the project to a tmp location for processing.
			ConverterUtil.extractToTemp(src);
			
			//Extract some data and make changes to local copiese.
			File[] files = Converter1_2To1_3.TMP_DIR.listFiles();
			this.parseProjectData(files);
			
			src.close();
			src = null;
		}
		catch (Exception e) {
			Activator.log(IStatus.ERROR, this.getClass().getName()+" error converting project: "+project, e);
			throw e;
		}
		finally {
			if (src != null) src.close();
			ConfigDefaultHandler.parseDPs = true;
		}
		
		// The chain list is consumed as it is passed on. The next converter gets the extracted
		// folder rather than a zip, and it becomes responsible for archiving and for removing the
		// folder. Parse errors above are passed on, so the chain does not run.
		if (chain != null && !chain.isEmpty()) {
			//Pass to the next converter.
			Converter next = chain.remove(0);
			next.convert(Converter1_2To1_3.TMP_DIR, newProject, chain);
		}
		else {
			//This is the last conv - perform the archive now.
			try {
				
				File target = new File(this.newName);
				if (target.exists() && target.delete() == false) {
					Activator.log(IStatus.ERROR, this.getClass().getName()+" Failed to delete existing target file before convert: "+target, null);
				}
				Manifest manifest = new Manifest();
				manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
				manifest.getMainAttributes().putValue("IPP-Project-Version", "1.3");
				JarOutputStream dst = new JarOutputStream(new FileOutputStream(target), manifest);
				try {
					ConverterUtil.archiveNewZip(dst, Converter1_2To1_3.TMP_DIR);
				}
				finally {
					dst.close();
				}
			}
			catch (Exception e) {
				Activator.log(IStatus.ERROR, this.getClass().getName()+" error converting project: "+project, e);
				throw e;
			}
			finally {
				//Clean up the tmp folder.
				CPResourceManager.remove(Converter1_2To1_3.TMP_DIR);
			}
		}
			
		
	}

	/**
	 * Used when an earlier converter has already unpacked the project. extractedProject is
	 * processed in place; on the last link it is archived and then removed, whichever folder it
	 * is.
	 */
	@Override
	public void convert(File extractedProject, String newProject, List<Converter> chain) throws Exception {
		
		this.newName = newProject;
		
		File[] files = extractedProject.listFiles();
		
		try {
			//Do not parse project data when extracted to a temp location.
			ConfigDefaultHandler.parseDPs = false;
			
			//Extract some data and make changes to local copiese.
			
			this.parseProjectData(files);
			
		}
		catch (Exception e) {
			Activator.log(IStatus.ERROR, this.getClass().getName()+" error converting project: "+extractedProject, e);
			throw e;
		}
		finally {
			ConfigDefaultHandler.parseDPs = true;
		}
		
		if (chain != null && !chain.isEmpty()) {
			//Pass to the next converter.
			Converter next = chain.remove(0);
			next.convert(extractedProject, newProject, chain);
		}
		else {
			//This is the last conv - perform the archive now.
			try {
				
				File target = new File(this.newName);
				if (target.exists() && target.delete() == false) {
					Activator.log(IStatus.ERROR, this.getClass().getName()+" Failed to delete existing target file before convert: "+target, null);
				}
				Manifest manifest = new Manifest();
				manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
				manifest.getMainAttributes().putValue("IPP-Project-Version", "1.3");
				JarOutputStream dst = new JarOutputStream(new FileOutputStream(target), manifest);
				try {
					ConverterUtil.archiveNewZip(dst, extractedProject);
				}
				finally {
					dst.close();
				}
			}
			catch (Exception e) {
				Activator.log(IStatus.ERROR, this.getClass().getName()+" error converting project: "+extractedProject, e);
				throw e;
			}
			finally {
				//Clean up the tmp folder.
				CPResourceManager.remove(extractedProject);
			}
		}
			
		
	}
	
	

	/**
	 * Makes two passes over the top-level files. The first stops at whichever of eib.xml and
	 * eib.bin comes first in listing order, so only one is loaded. The second pass finds the panel
	 * folders, and it must run after the first because the panel steps look up addresses in
	 * eibNode.
	 */
	private void parseProjectData( File[] files ) throws Exception {
		
		//Before commencing with the rest of the parse we need to first retrieve the EIB 
		//data for reference later.
		
		for (File file : files) {
			if (Converter1_2To1_3.EIB_XML_FILE_NAME.equals(file.getName())) {
				this.eibNode = ConverterUtil.loadConfigNode(file);
				break;
			}
			else if (Converter1_2To1_3.EIB_BIN_FILE_NAME.equals(file.getName())) {
				DataInputStream dis = null;
				try {
					// In the binary form, an empty node is filled by readExternal; tryClosing in
					// finally releases the stream even if reading fails.
					this.eibNode = new ConfigNode();
					dis = new DataInputStream(new FileInputStream(file));
					this.eibNode.readExternal(dis);
				}
				finally {
					MetaDataManager.tryClosing(dis);
				}
				break;
			}
		}
		
		//Retrieve the required application configurations.
		String tmp = "zip."+Converter1_2To1_3.UNCMP_EXT;
		String name;
		for (File file : files) {
			name = file.getPath();
			// Only directories ending in zip.uncmp that contain configuration/always_present count
			// as panels; other entries are skipped.
			if (name.endsWith(tmp)) {
				if ( new File(file, "configuration/always_present").isDirectory()) {
					//Is a panel directory
					name = name.substring( 0, name.length()-tmp.length()-1);
					this.processPanel( name );
				}
			}
		}
		
	}
	
	/**
	 * Fresh lists are created first because the application steps append to them by panel name, so
	 * a panel seen twice starts empty again. Each of the nine applications is read only if its
	 * config.xml exists. Its original is deleted, and the changed node is later written to the
	 * same path.
	 */
	private void processPanel( String name ) throws IOException {
		
		this.applications.put( name, new ArrayList<ObjectData>() );
		this.awlaysPresentApplications.put( name, new ArrayList<ObjectData>() );
		
		//Load any applications which are associated with a value format.
		this.processApplication( name, name+".zip."+Converter1_2To1_3.UNCMP_EXT+Converter1_2To1_3.CP_SCN_DIR+"config.xml", Converter1_2To1_3.CP_SCN );
		this.processApplication( name, name+".zip."+Converter1_2To1_3.UNCMP_EXT+Converter1_2To1_3.CP_ALCU_DIR+"config.xml", Converter1_2To1_3.CP_ALCU );
		this.processApplication( name, name+".zip."+Converter1_2To1_3.UNCMP_EXT+Converter1_2To1_3.CP_CONTROL_DIR+"config.xml", Converter1_2To1_3.CP_CONTROL );
		this.processApplication( name, name+".zip."+Converter1_2To1_3.UNCMP_EXT+Converter1_2To1_3.CP_TPRG_DIR+"config.xml", Converter1_2To1_3.CP_TPRG );
		this.processApplication( name, name+".zip."+Converter1_2To1_3.UNCMP_EXT+Converter1_2To1_3.CP_MSGCNTR_DIR+"config.xml", Converter1_2To1_3.CP_MSGCNTR );
		this.processApplication( name, name+".zip."+Converter1_2To1_3.UNCMP_EXT+Converter1_2To1_3.CP_SRTTMR_DIR+"config.xml", Converter1_2To1_3.CP_SRTTMR );
		this.processApplication( name, name+".zip."+Converter1_2To1_3.UNCMP_EXT+Converter1_2To1_3.CP_ALARM_DIR+"config.xml", Converter1_2To1_3.CP_ALARM );
		this.processApplication( name, name+".zip."+Converter1_2To1_3.UNCMP_EXT+Converter1_2To1_3.CP_CAL_DIR+"config.xml", Converter1_2To1_3.CP_CAL );
		this.processAwlaysPresentApplication( name, name+".zip."+Converter1_2To1_3.UNCMP_EXT+Converter1_2To1_3.CP_SCR_DIR+"config.xml", Converter1_2To1_3.CP_SCR );
		
		//Now save updated applications.
		for (ObjectData application : this.applications.get(name)) {
			// This is the same path the file was read from, rebuilt from cfg; mkdirs makes sure
			// the directory exists before storing.
			File applDir = new File( name+".zip."+Converter1_2To1_3.UNCMP_EXT+"/configuration/singletons/"+application.cfg+"/");
			if (applDir.exists() == false) {
				applDir.mkdirs();
			}
			File applFile = new File( name+".zip."+Converter1_2To1_3.UNCMP_EXT+"/configuration/singletons/"+application.cfg+"/config.xml");
			ConverterUtil.storeConfigNode(application.configuration, applFile);
		}
		for (ObjectData application : this.awlaysPresentApplications.get(name)) {
			File applDir = new File( name+".zip."+Converter1_2To1_3.UNCMP_EXT+"/configuration/always_present/applications/"+application.cfg+"/");
			if (applDir.exists() == false) {
				applDir.mkdirs();
			}
			File applFile = new File( name+".zip."+Converter1_2To1_3.UNCMP_EXT+"/configuration/always_present/applications/"+application.cfg+"/config.xml");
			ConverterUtil.storeConfigNode(application.configuration, applFile);
		}
		
	}
	
	
	/**
	 * Reads one singleton application config. For each data point it adds a value format property
	 * when one of its $ADDR keys points to a group address whose $FUNCTION starts with 5.004 or
	 * 5.010. A missing file is skipped silently.
	 */
	private void processApplication( String panel, String name, String type ) {
		
		File appFile = new File(name);
		if (appFile.exists()) {
			
			ObjectData appData = new ObjectData();
			
			appData.cfg = type;
			
			ConfigNode appNode = ConverterUtil.loadConfigNode(appFile);
			
			//Now, is there a value format requirement?
			Hashtable<String, Object> props = appNode.getProperties();
			
			ConfigNode dpNode = appNode.getChild(Converter1_2To1_3.DATA_POINTS_NODE);
			if (dpNode != null) {
				
				int childrenCount = dpNode.getChildrenCount();
				ConfigNode dataPoint;
				Hashtable<String, Object> dpProps;
				for (int i=0; i<childrenCount; i++) {
					
					dataPoint = dpNode.getChildAt(i);
					
					dpProps = dataPoint.getProperties();
					
					if (dpProps != null) {
						for (String key : dpProps.keySet()) {
							
							//Only process the $ADDR key.
							Object ga = dpProps.get(key);
							if (ga instanceof String
									&& ((String)ga).startsWith(Converter1_2To1_3.GA_PREFIX)
									&& key.startsWith(Converter1_2To1_3.ADDRESS_PREFIX)) {
								
								//Process further.
								String gaName = ((String)ga).substring(Converter1_2To1_3.GA_ADDRESS_BEGIN_INDEX);
								//Now get the actual GA
								ConfigNode gaNode = this.eibNode.getChild(gaName);
								// Addresses that the EIB tree does not contain are ignored.
								if (gaNode != null) {
									
									// $FUNCTION is compared by prefix, so 5.004 and any longer id
									// starting with it both match.
									String functionProp = (String) gaNode.getProperty("$FUNCTION");
									if ( functionProp.startsWith("5.004") || functionProp.startsWith("5.010") ) {
										//Set the value format and leave the loop.
										Integer dpNumber = Integer.valueOf(dataPoint.getName().substring( 2 ));
										props.put(Converter1_2To1_3.DPx_START+dpNumber+Converter1_2To1_3.DPx_VALUE_FORMAT_REGEX, 1);
										// This leaves only the key loop, so the property is set at
										// most once per data point and the next data point is
										// still checked.
										break;
									}
								}
							}
						}
					}
					
				}
			}
			
			// The node is kept in memory with any added properties; processPanel writes it out
			// after the original file is deleted below.
			appData.configuration = appNode;
			
			this.applications.get(panel).add(appData);
			
			//Get rid of the original.
			appFile.delete();
			
		}
		
		
	}
	
	
	private void processAwlaysPresentApplication( String panel, String name, String type ) {
		
		File appFile = new File(name);
		if (appFile.exists()) {
			
			ObjectData appData = new ObjectData();
			
			appData.cfg = type;
			
			ConfigNode appNode = ConverterUtil.loadConfigNode(appFile);
			
			//Now, is there a value format requirement?
			Hashtable<String, Object> props = appNode.getProperties();
			
			ConfigNode dpNode = appNode.getChild(Converter1_2To1_3.DATA_POINTS_NODE);
			if (dpNode != null) {
				
				int childrenCount = dpNode.getChildrenCount();
				ConfigNode dataPoint;
				for (int i=0; i<childrenCount; i++) {
					
					dataPoint = dpNode.getChildAt(i);
					
					Hashtable<String, Object> dpProps = dataPoint.getProperties();
					
					if (dpProps != null) {
						for (String key : dpProps.keySet()) {
							
							Object ga = dpProps.get(key);
							if (ga instanceof String
									&& ((String)ga).startsWith(Converter1_2To1_3.GA_PREFIX)) {
								
								//Process further.
								String gaName = ((String)ga).substring(Converter1_2To1_3.GA_ADDRESS_BEGIN_INDEX);
								//Now get the actual GA
								ConfigNode gaNode = this.eibNode.getChild(gaName);
								if (gaNode != null) {
									
									String functionProp = (String) gaNode.getProperty("$FUNCTION");
									if ( functionProp.startsWith("5.004") || functionProp.startsWith("5.010") ) {
										//Set the value format and leave the loop.
										Integer dpNumber = Integer.valueOf(dataPoint.getName().substring( 2 ));
										// The property goes on the application's own properties,
										// not on the data point, just as for singleton
										// applications.
										props.put(Converter1_2To1_3.DPx_START+dpNumber+Converter1_2To1_3.DPx_VALUE_FORMAT_REGEX, 1);
										break;
									}
									
								}
							}
						}
					}
					
				}
			}
			
			appData.configuration = appNode;
			
			// processPanel writes this back under always_present/applications/CP-SCR.
			this.awlaysPresentApplications.get(panel).add(appData);
			
			//Get rid of the original.
			appFile.delete();
			
		}
		
	}

}
