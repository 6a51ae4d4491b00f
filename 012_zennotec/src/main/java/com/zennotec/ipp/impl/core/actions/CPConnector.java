package com.zennotec.ipp.impl.core.actions;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.rm.client.CPClient;
import com.zennotec.cp.sys.rm.client.CPConfigurationObject;
import com.zennotec.cp.sys.rm.client.CPConnection;
import com.zennotec.cp.sys.rm.client.CPException;
import com.zennotec.cp.sys.rm.client.ConfigurationManager;
import com.zennotec.cp.sys.rm.client.IPPHandler;
import com.zennotec.cp.sys.rm.client.ShellManager;
import com.zennotec.cp.sys.utils.CPZipOutputStream;
import com.zennotec.cp.sys.utils.KnxUtil;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.objects.PanelConfiguration;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.resources.CPResourceProvider;
import com.zennotec.ipp.core.resources.Skin;
import com.zennotec.ipp.core.util.BoardUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.dialogs.ProgressDialog;
import com.zennotec.ipp.impl.core.util.CoreUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * This utility class connects and controls CP via given connection to give
 * messages and update the uploaded information on CP to the IPP side.
 */
public class CPConnector implements IPPHandler {
  public static final int UPLOAD_OK = 1;
  public static final int UPLOAD_CONNECTION_TIMEOUT = 2;
  public static final int UPLOAD_FAILED = 3;
  public static final int UPLOAD_FAILED_PANEL_TYPE = 4;
  public static final int UPLOAD_FAILED_PANEL_SIZE = 5;
  
  private static final String TMP_DIR = "tmp"+"/cpc";
  private static final String PANEL_ZIP = "panel.cp";
  private static final String SIM_NODE_NAME = "CP-SIM";
  private static final String PIN_NODE_NAME = "CP-PIN";
  private static final String WEB_NODE_NAME = "CP-INTERNET";
  private static final String MOBILE_NODE_NAME = "CP-MOBILE";
  
  private static final String CP_CONNECTION_PORT_FILE_PATH = CPResourceManager.PREVIEW_PATH + "/remote.port";
  
	/** Singleton instances for host-address to CPConnector */
	private static HashMap<String, CPConnector> connections = new HashMap<String, CPConnector>();
	/** A reference to active shell */
	private static Shell shell;

	private ConfigurationManager conMan;
	private ShellManager shellMan;
	private CPConnection conn;
	/** Current panel being sent */
	private IPanel panelCopy;

  public static final int REMOTE_PORT = 2339;
	
	/**
	 * Create a new instance which creates the connection using the port read
	 * from the preview port file, or the default remote port.
	 * 
	 * @param hostAddr
	 * @param user
	 * @param pass
	 * @throws CPException
	 */
	public CPConnector(String hostAddr, String user, String pass)
			throws CPException, IOException {
	  // Any value of zero or below, including this starting value, selects REMOTE_PORT below.
	  int cpConnectionPort = -2;
	  
	  File portFile = new File(CP_CONNECTION_PORT_FILE_PATH);
	  if (portFile.exists()) {
	    FileInputStream in = new FileInputStream(portFile);
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    
	    try {
	      byte[] buff = new byte[1024];
	      int read = -1;
	      while ((read = in.read(buff)) != -1) {
	        out.write(buff, 0, read);
	      }
	    } finally {
	      MetaDataManager.tryClosing(in);
	    }
	    
	    // Decoded with the platform default charset. Integer.valueOf accepts no surrounding
	    // whitespace, so file text such as "2400\n" fails to parse and also falls back to the
	    // default port.
	    String portString = new String(out.toByteArray());
	    try {
	      cpConnectionPort = Integer.valueOf(portString);
	    } catch (NumberFormatException e) {
	      // fall back to the default port
      }
	  }
	  
	  if (cpConnectionPort <= 0) {
	    cpConnectionPort = REMOTE_PORT;
	  }
	  
    openConnection(hostAddr, cpConnectionPort, user, pass);
	}

	/**
	 * Create a new instance which creates the connection via specific port.
	 * 
	 * @param hostAddr
	 * @param port
	 * @param user
	 * @param pass
	 * @throws CPException
	 */
	public CPConnector(String hostAddr, int port, String user, String pass)
			throws CPException, IOException {
	  openConnection(hostAddr, port, user, pass);
	}
	
	private void openConnection(String hostAddr, int port, String user, String pass) throws CPException {
		 conn = CPClient.openConnection(hostAddr, port, user, pass);
		conMan = conn.getConifgurationManager();
		shellMan = conn.getShellManager();
		conn.addIPPHandler(this);
	}

	/** Return an instance of CPConnector. */
	public synchronized static CPConnector getConnection(String hostAddr,
			int port, String user, String pass) throws CPException {
		// Cached connections are keyed by host address only, so while the cached one is active, a
		// call with another port, user or password gets that existing connection.
		CPConnector res = connections.get(hostAddr);
		if (res != null && !res.conn.isActive()) {
			connections.remove(hostAddr);
			res = null;
		}
		if (res == null) {
			try {
				if (port > 0) {
					res = new CPConnector(hostAddr, port, user, pass);
				}else {
					res = new CPConnector(hostAddr, user, pass);
				}
				connections.put(hostAddr, res);
			} catch (IOException e) {
			  e.printStackTrace();
        Activator.log(Status.ERROR, "Unknown failure opening connection", e);
			}
		}
		return res;
	}

	public static void setShell(Shell shell) {
		CPConnector.shell = shell;
	}
	
	public CPConnection getCPConnection() {
	  return conn;
	}
	
	/**
	 * Send all the configuration, resources and content for given panel.
	 * 
	 * @param root
	 *            panel to send
	 */
	public void sendPanel(IPanel root) {
		// panelCopy keeps the argument as given, so it stays null when the first panel of the
		// active project is used instead; prepareForPreview then receives null.
		panelCopy = root;
		if (root == null) {
			Project p = Project.getActiveProject();
			root = p.getPanels("").get(0);
			assert (root != null);
		}
		try {
			// Refresh the EIB configuration with panel
			updateEIBConfiguration(root, false);

			shellMan.setDisplaySize(root.getPanelType().getPanelSize());

			// Everything between updateStarted and updateFinished is one update on CP; when an
			// exception reaches the catch, updateFinished is not reached.
			conMan.updateStarted();
			conMan.resetConfigurations();
			ProgressDialog.setTaskName(Messages
					.getString("progress.subtask.send.configurations")); //$NON-NLS-1$

			CPResourceManager.saveToPreview(root);
			
			conMan.localizationUpdated();
			conMan.resourcesUpdated();
			
			root.getNode(PanelConfiguration.EIB
					.getName());
			sendConfiguration(PanelConfiguration.EIB, root);
			sendConfiguration(PanelConfiguration.SYS_PREFS, root);
			sendConfiguration(PanelConfiguration.SHELL, root);

			// PIN applications are configured before the panel's own children.
			List<IApplication> apps = root.getApplications();
			for (IApplication app : apps) {
				if (PIN_NODE_NAME.equals(app.getNode().getName())) {
					sendChildrenConfig(app, true);
				}
			}
			sendChildrenConfig(root, false);
			ProgressDialog.setTaskName(Messages
					.getString("progress.subtask.send.applications")); //$NON-NLS-1$
			IApplication logicApp = null;
			// PIN apps were already sent and mobile apps are never sent here. CP-LOGIC is held
			// back until the containers and the remaining top-level configurations are on CP;
			// other apps are sent only when always present or when they are the web app.
			for (IApplication app : apps) {
				if (PIN_NODE_NAME.equals(app.getNode().getName())
						|| MOBILE_NODE_NAME.equals(app.getNode().getName())) {
					continue;
				}
				if ("CP-LOGIC".equals(app.getNode().getName())) {
					logicApp = app;
				}else if(app.isAlwaysPresent() || WEB_NODE_NAME.equals(app.getNode().getName())) {
					if (SIM_NODE_NAME.equals(app.getNode().getName())) {//Simulator is sent without creating the application
						sendChildrenConfig(app, true, false, true);
					}else {
						sendChildrenConfig(app, true);
					}
				}
			}
			ProgressDialog.setTaskName(Messages
					.getString("progress.subtask.send.welcome.screen")); //$NON-NLS-1$
			IScreen wScreen = root.getWelcomeScreen(); 
			//plan should not send files
			sendChildrenConfig(wScreen, true, true, !"PLAN".equals((((CSType)wScreen.getScreenSubType()).getConfigName())));// send welcome screen
			
			ProgressDialog.setTaskName(Messages
					.getString("progress.subtask.send.containers")); //$NON-NLS-1$
			//Send the containers themselves first to populate CP
			for (IContainer cont : root.getWrappers().values()) {
				CPConfigurationObject contCPO = new CPConfigurationObject(cont
						.getNode().getName(), cont.getInstanceID(null));
				conMan.createApplication(contCPO);
        ConfigNode nodeToSend = new ConfigNode();
        copyAndNormalize(cont.getNode(), nodeToSend);
        conMan.setConfiguration(contCPO, nodeToSend);
			}
			// Skips the configurations sent above, plus UPNP, WELCOME and those used only by IPP.
			for (PanelConfiguration cfg : PanelConfiguration.values()) {
			  if (cfg != PanelConfiguration.UPNP && cfg != PanelConfiguration.WELCOME
			      && cfg != PanelConfiguration.EIB && cfg != PanelConfiguration.SHELL 
			      && cfg != PanelConfiguration.SYS_PREFS && !cfg.isIppOnly()) {
  			// Send all other top level configurations
			  sendConfiguration(cfg, root);
			  }
			}

      if (logicApp != null){
        sendChildrenConfig(logicApp, true);	  
      }
			conMan.updateFinished();
			ProgressDialog.setProgress(ProgressDialog.PREVIEW, 400);
		} catch (Exception e) {
			Activator.log(Status.ERROR, this.getClass().getName()
					+ " sendPanel()" + root, e); //$NON-NLS-1$
		}
	}
	/** Tries to show the CP UI */
  public void showCP() throws CPException {
    shellMan.showCPFrame();
    shellMan.goToWelcomeScreen();
  }
	
	/**
	 * Send the configuration node of given type found directly under root node
	 * 
	 * @param cfg
	 *            the configuration to send
	 * @param root
	 *            the panel to be searched
	 */
	private void sendConfiguration(PanelConfiguration cfg, IPanel root) {
    if (root.hasConfigNode(cfg.getName())) {
      ConfigNode temp = root.getNode(cfg.getName());
      // Top-level configurations are addressed with instance ID -1; a failure is logged and the
      // remaining configurations are still sent.
      CPConfigurationObject panelCPO = new CPConfigurationObject(temp.getName(), -1);
      try {
        ConfigNode nodeToSend = new ConfigNode();
        copyAndNormalize(temp, nodeToSend);
        conMan.setConfiguration(panelCPO, nodeToSend);
      } catch (Exception e) {
        Activator.log(Status.ERROR, "Failed to send child: " + temp.getName(), e);
      }
    }
	}

	/**
	 * Normalizes the object nodes properties and copies from source to target
	 *  
	 * @param source
	 * @param target
	 */
	private void copyAndNormalize(ConfigNode source, ConfigNode target) {
    if (source.getName() != null) {
    target.setName(source.getName());
    } else {
      Activator.log(IStatus.WARNING, "Configuration without name: " + source, null);
    }
    
    Hashtable<String, Object> srcProps = source.getProperties();
    if (srcProps != null) {
      for (String key : srcProps.keySet()) {
        Object value = srcProps.get(key);
        if (value instanceof GroupAddress) {
          // normalize group address properties to string
          value = KnxUtil.toString(((GroupAddress)value).getAddress());
        }
        target.setProperty(key, value);
      }
    }
    
    
    int childCount = source.getChildrenCount();
    for (int i = 0; i < childCount; i++) {
      ConfigNode child = new ConfigNode();
      // Children are appended before they are filled, so the copy keeps the source's child order.
      target.addChild(child);
      copyAndNormalize(source.getChildAt(i), child);
    }
	}
	
	/**
	 * Generate ZIP for given panel, copy it to CP filesystem and unzip it to
	 * the correct location.
	 * 
	 * @param root
	 * @return one of the UPLOAD_* result codes
	 */
	public int sendPanelAsZIP(IPanel root) 
	throws OutOfMemoryError
	{
		// Import codes other than IMPORT_OK, IMPORT_OTHER_VARIANT and IMPORT_OTHER_SIZE, a status
		// that is not OK, or an exception all leave UPLOAD_FAILED.
		int result = UPLOAD_FAILED;
		if (root == null) {
			Project p = Project.getActiveProject();
			root = p.getPanels("").get(0);
			assert (root != null);
		}
		FileInputStream fis = null;
		File tmp = Activator.getTempFile(TMP_DIR);
		try {
		  // The temporary directory is deleted before and after each upload, so no earlier archive
		  // is reused.
		  if (tmp.exists()) {
		    // remove old files
			  CPResourceManager.remove(tmp);
		  }
		  tmp.mkdirs();
			IStatus stat = writeFullPanelZip(tmp, root, PANEL_ZIP);
			// Severity 0 is IStatus.OK; a cancelled overwrite or an error status skips the upload.
			if (stat.getSeverity() == IStatus.OK){ //OK
			  // copy the file to CP
				File fileToSend = new File(tmp, PANEL_ZIP);
        long fileSize = fileToSend.length();
        long freeSpace = shellMan.getFreeSpace();
        if (fileSize > freeSpace) {
          // OutOfMemoryError is an Error, so the catch below does not take it; it reaches the
          // caller of sendPanelAsZIP, and the finally block still closes the stream and deletes
          // the temporary directory.
          throw new OutOfMemoryError();
        }
        
				fis = new FileInputStream(fileToSend);
  			int res = conMan.importProject(fis);
  			if (res == ConfigurationManager.IMPORT_OK){
				  ProgressDialog.setProgress(ProgressDialog.UPLOAD_TO_BOARD, 400);
  				result = UPLOAD_OK;
  			}else{
  			  if(res == ConfigurationManager.IMPORT_OTHER_SIZE) {
  			    //size does not match with the older size
  			    result = UPLOAD_FAILED_PANEL_SIZE;
  			  }else if(res == ConfigurationManager.IMPORT_OTHER_VARIANT){
  			    //different variant
  			    result = UPLOAD_FAILED_PANEL_TYPE;
  			  }
  			}
			}
		} catch (Exception e) {
			Activator.log(Status.ERROR, e.getMessage(), e);
		}finally{
			MetaDataManager.tryClosing(fis);//to be safe it's closed
			if (tmp.exists()) {
			  CPResourceManager.remove(tmp);
			}
		}

		return result;
	}

  private static int overwrite = 0;
	/**
   * Create CP archive of given panel. This archive includes the panel and the resources to be uploaded
   * and used by the panel.
   * 
   * @param dir directory to use for the ZIP file
   * @param panel panel to be used
   * @param name file name of the archive, or null for the default name
   * @return status of the operation
   */
  public static IStatus writeFullPanelZip(File dir, IPanel panel, String name) {
		ZipOutputStream zos = null;
		File file = null;
		try {
			file = new File(dir, name == null ? PANEL_ZIP : name);
			if (!dir.exists()) {
				dir.mkdirs();
			} else if (file.exists()) {
        // syncExec blocks until the dialog closes on the UI thread, so overwrite is set before it
        // is read below. The static shell must have been set through setShell.
        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
          @Override
          public void run() {
            overwrite = MessageDialog.openConfirmationDialog(shell,
              Messages.getString("project.upload.overwrite.file.confirm.title"),
              Messages.getString("project.upload.overwrite.file.confirm.message"));
          }
        });
  			// Any answer other than YES cancels without writing.
  			if (overwrite != MessageDialog.YES) {//cancelled
  				return Status.CANCEL_STATUS;
  			}
			}
			PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager
					.get("CP-SYS-PREFS.EXPORT_CHECKSUM");
			Number num = (Number) pd.getCurrentValue(panel);
			// The checksum flag is on only when the EXPORT_CHECKSUM preference equals 2.
			zos = new CPZipOutputStream(new FileOutputStream(file),
					num.intValue() == 2, "R3.1", panel.getPanelType().getPanelSize());
			// Order matters: the panel is saved with the plain EIB configuration, then
			// saveExtendedEib rebuilds it with group names for its own entry.
			updateEIBConfiguration(panel, false);
			panel.save(panel, zos);
			// copy the file to upload help
			CPResourceManager.savePropertiesForUpload(panel, zos);
			saveExtendedEib(panel, zos);
			saveDBFilesFromCP(panel, zos);
			zos.flush();
		} catch (Exception e) {
			Activator.log(Status.ERROR,
					"Failed to create CP ZIP for upload", e);
			CoreUtils.saveCorruptedProjectLog();
			MetaDataManager.tryClosing(zos);
			return new com.zennotec.ipp.core.objects.Status(Status.ERROR,
					"dummy", e.getMessage(), panel, e);
		}
		List<CPResourceProvider> providers = ObjectsRegistry
				.getCpResourceProvider();
		IStatus result = com.zennotec.ipp.core.objects.Status.OK_STATUS;
		try {
      // Only image resources of each provider are added to the archive.
      for (CPResourceProvider provider : providers) {
        saveResourcesToZip(zos, provider, CPResourceManager.ResourceType.IMAGE);
      }
		} catch (Exception e) {
			Activator.log(Status.ERROR,
					"Failed to create CP ZIP for upload: store predefined resources",
					e);
			result = new com.zennotec.ipp.core.objects.Status(Status.ERROR,
					"dummy", e.getMessage(), panel, e);
		} finally {
			MetaDataManager.tryClosing(zos);
		}
		if (result == com.zennotec.ipp.core.objects.Status.OK_STATUS && file.isFile()) {
		  result = checkCrc(file);
		}
		return result;
	}
  
  /**
   * Save the resources from given provider which match the given type to ZIP.
   * 
   * @param out
   * @param provider
   * @param type
   */
  private static void saveResourcesToZip(ZipOutputStream out, CPResourceProvider provider, CPResourceManager.ResourceType type) {
    // SOUND lists the provider's sound files; every other type lists its images.
    String[] resources = type == CPResourceManager.ResourceType.SOUND ? provider.listSoundFiles() : provider.listImages(null);
    if (resources != null) {
      for (String resource : resources) {
        InputStream in = null;
        try {
          if (type == CPResourceManager.ResourceType.SOUND) {
            int sep = resource.lastIndexOf('.');
            // The extension is the text after the last dot and is matched case-insensitively; a
            // name ending in a dot has none. Example: "Bell.WAVZ" is unpacked rather than stored
            // as one file.
            if (sep != -1 && sep < resource.length() - 1) {
              String extension = resource.substring((sep + 1));
              if (extension.equalsIgnoreCase("wavz")) { //$NON-NLS-1$
                // extract the ZIP and store the files within
                extractWavzToZip(resource, out, provider);
                continue;
              }
            }
            in = provider.getSoundFile(resource);
          }else {
            in = provider.getImage(resource, null);
          }
          // A resource the provider cannot open is skipped; an IOException is logged and the loop
          // goes on with the next resource.
          if (in == null) {
            continue;
          }
          ZipEntry ze = new ZipEntry(type.dir + '/' + resource);
          out.putNextEntry(ze);
          CPResourceManager.copy(in, out, in);
          out.closeEntry();
        } catch (IOException ioe) {
          Activator.log(IStatus.ERROR,
            "Error getting resource: " + resource, ioe);
        } finally{
          MetaDataManager.tryClosing(in);
        }
      }
    }
  }
  
  /**
   * Iterates through all files in .wavz file with given name and adds them to the ZIP stream.
   * 
   * @param name
   * @param out
   * @param provider
   * @throws IOException
   */
  public static void extractWavzToZip(String name,
    ZipOutputStream out, CPResourceProvider provider) throws IOException {
    ZipInputStream in = null;
    try {
      in = new ZipInputStream(provider.getSoundFile(name));
      ZipEntry toRead = null;
      while ((toRead = in.getNextEntry()) != null) {
        if (!toRead.isDirectory()) {
          String entryName = toRead.getName();
          entryName = CPResourceManager.ResourceType.SOUND.dir + '/'
            + name + '/' + entryName;
          ZipEntry toWrite = new ZipEntry(entryName);
          out.putNextEntry(toWrite);
          CPResourceManager.copy(in, out);
        }
      }
    } finally {
      MetaDataManager.tryClosing(in);
    }
  }
  
	/**
	 * Export the files of given skin to a ZIP file.
	 * 
	 * @param skin
	 *            skin to export
	 * @param provider
	 *            provider of the skin files
	 * @param out
	 *            ZIP out stream
	 * @return status of the operation
	 */
	private static IStatus saveSkinToZip(Skin skin, CPResourceProvider provider, ZipOutputStream out) {
		List<String> files = skin.getSkinFiles();
		for (String file : files) {
			InputStream in = null;
			try {
				in = provider.getSkinFile(file, skin);
				ZipEntry ze = new ZipEntry(CPResourceManager.ResourceType.SKIN.dir + '/' + file);
				out.putNextEntry(ze);
				CPResourceManager.copy(in, out, in);
				out.closeEntry();
			} catch (IOException ioe) {
				Activator.log(Status.ERROR, CPConnector.class.getName()
						+ " save skin failed: " + skin, ioe);
				return new com.zennotec.ipp.core.objects.Status(Status.ERROR, "dummy",
						ioe.getMessage(), skin, ioe);
			} finally{
		    MetaDataManager.tryClosing(in);
			}
		}
		return com.zennotec.ipp.core.objects.Status.OK_STATUS;
	}
	

  /** Returns the skin of the panel from given provider. */
  private static Skin getSkin(IPanel panel, CPResourceProvider provider) {
    Skin result = null;
    PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager
    .get(IPanel.Keys.SKIN.getKey());
    int id = ((Number) pd.getCurrentValue(panel)).intValue();
    List<Skin> skins = provider.listSkins();
    if (skins != null) {
        for (Skin s : skins) {
          if (s.getId() == id) {
            result = s;
            break;
          }
        }
    }
    return result;
  }
	/**
	 * Check the CRC's of the file to make certain that ZIP file is properly created.
	 * @param f file to check
	 * @return iStatus
	 */
  private static com.zennotec.ipp.core.objects.Status checkCrc(File f) {
		com.zennotec.ipp.core.objects.Status res = com.zennotec.ipp.core.objects.Status.OK_STATUS;
		//check CRC values from existing file
		ZipFile file = null;
		try {
			file = new ZipFile(f);
			Enumeration<? extends ZipEntry> e = file.entries();
			CRC32 checksum = new CRC32();
			byte[] buf = new byte[4096];
			while (e.hasMoreElements()) {
				ZipEntry ze = e.nextElement();
				if (ze != null) {
					long crc = ze.getCrc();
					InputStream in = file.getInputStream(ze);
					// The same CRC32 is reused, so it must be reset before each entry.
					checksum.reset();
					CheckedInputStream chIn = new CheckedInputStream(in, checksum);
					while (chIn.read(buf) != -1) {
						//only reading stream
					}
					long calcCrc = chIn.getChecksum().getValue();
					if (crc != calcCrc) {
						 res = new com.zennotec.ipp.core.objects.Status(Status.ERROR, Messages.getString("upload.crc.check.failed")+' '+ze.getName(), null, null, null);
						 break;
					}
				}
			}
		} catch (Exception e) {
		  res = 
		  	new com.zennotec.ipp.core.objects.Status(Status.ERROR, "dummy", e.getMessage(), f.getName(), e);
      Activator.log(Status.ERROR, "Error in crc check.", e);
		}finally{
		  try {
		    file.close();
      } catch (Exception e) {
        Activator.log(Status.ERROR, "Failed to close after CRC check: "+f, e);
      }
		}
		return res;
	}
	

	private static void saveExtendedEib(IPanel panel, ZipOutputStream zos) throws Exception {
		// This rebuilds the panel's EIB node with the main and middle names added, so after
		// writeFullPanelZip the panel keeps the extended form until updateEIBConfiguration is next
		// called with false, as sendPanel does first.
		updateEIBConfiguration(panel, true);
		ZipEntry entry = new ZipEntry("resources/ipp/eib_ext.xml");//$NON-NLS-1$
		zos.putNextEntry(entry);
		BufferedOutputStream bos = new BufferedOutputStream(zos);
		DataOutputStream dout = new DataOutputStream(bos);
		ConfigNode.toXML(panel.getNode(PanelConfiguration.EIB.getName()), dout);
		// Only the buffer is flushed; closing bos or dout would also close the underlying ZIP
		// stream, which later entries still need.
		bos.flush();
		zos.closeEntry();
	}
	

	
	private static void saveDBFilesFromCP(IPanel panel, ZipOutputStream zos) throws Exception {
		// Only the bje_db directory under tmp/<panel instance ID> is added, with the panel
		// directory path passed as the base.
		File panelDir = new File(Activator.getTempFile("tmp"), Integer.toString(panel.getInstanceID(null)));
		if (panelDir.isDirectory()){
			//Only db files under bje_db-"SubDir" are stored 
			File src = new File(panelDir, "bje_db");
			if (src.isDirectory()){
				BoardUtil.addDirToZip(zos, src, panelDir.getPath());
			}
		}
	}
	
  private void saveSkinToPreview(IPanel panel) throws IOException {
    //skins
    List<CPResourceProvider> providers = ObjectsRegistry
      .getCpResourceProvider();
    Skin found = null;
    CPResourceProvider provider = null;
    // The first provider that has a skin with the panel's skin ID is used.
    for (CPResourceProvider prov : providers) {
      found = getSkin(panel, prov);
      if (found != null) {
        provider = prov;
        break;
      }
    }
    if (found != null) {
      File dir = new File(CPResourceManager.PREVIEW_PATH + '/' + CPResourceManager.ResourceType.SKIN.dir);
      dir.mkdirs();
      List<String> names = found.getSkinFiles();		
      for (String name : names) {
        File target = new File(dir, name);
        // A skin file already present is kept. A file renamed earlier with a trailing '_' is
        // restored by renaming; only otherwise is it copied from the provider.
        if (!target.exists()) {
          File possibleMatch = new File(dir, name + '_');
          if (!possibleMatch.exists()) {
            InputStream in = provider.getSkinFile(name, found);
            try {
              FileOutputStream out = new FileOutputStream(new File(dir, name));
              CPResourceManager.copy(in, out);
            } finally {
              MetaDataManager.tryClosing(in);
            }
          } else {
            //rename
            possibleMatch.renameTo(target);
          }
        }
      }
      //rename to '_' files not belonging to the current skin
      File[] otherSkinsFiles = dir.listFiles(new FileFilter() {
        
        @Override
        public boolean accept(File f) {
          boolean fromCurrentSkin = false;
          for (String name : names) {
            if (name.equals(f.getName())) {
              fromCurrentSkin = true;
              break;
            }
          }
          return !fromCurrentSkin;
        }
      });
      for (File toRename : otherSkinsFiles) {
        if (!toRename.getName().endsWith("_")) {
          toRename.renameTo(new File(dir, toRename.getName() + '_'));
        }
      }
    }
  }

	private void sendChildrenConfig(IObject root, boolean send) throws Exception {
		sendChildrenConfig(root, send, true, true);
	}
	

	
	/**
	 * Recursively sends a set of IObjects to CP
	 * 
	 * @param root
	 * @param send true to send, false just continue for recursion
	 * @param createApp true if the object and children is new
	 * @param sendChildren true to also send the children of root
	 * @throws Exception
	 */
	private void sendChildrenConfig(IObject root, boolean send, boolean createApp, boolean sendChildren) 
	throws Exception {
		Vector<IObject> elements = root.getChildren();
		if (elements != null && sendChildren) {
			for (IObject child: elements){
				if (child != null) {
					//Want to avoid sending file information twice (only for plan)
					sendChildren = child instanceof IScreen ? 
							!"PLAN".equals(((CSType)((IScreen)child).getScreenSubType()).getConfigName()) : true;
					sendChildrenConfig(child, true, true, sendChildren);
				}
			}
		}
		if (send) {
			// Must run before the node is copied, because the copy is taken from the node as it
			// stands after this call.
			root.prepareForPreview(panelCopy);
			try {
			  CPConfigurationObject rootCPO = new CPConfigurationObject(root.getNode().getName(), root.getInstanceID(null));
			  if (createApp) {
	        conMan.createApplication(rootCPO);
	      }
			  ConfigNode nodeToSend = new ConfigNode();
			  copyAndNormalize(root.getNode(), nodeToSend);
			  conMan.setConfiguration(rootCPO, nodeToSend);
			} catch (Exception e) {
				Activator.log(Status.WARNING, "Failed to send child: "+(root.getNode() == null ? root : root.getNode().getName()), e);
			}
		}
	}

  @Override
  public void showNavigationEditor() {
    // Opens the editor only while the selected panel still belongs to one of the active project's
    // levels.
    if (ViewAction.selectedPanel != null && isPanelPresent(ViewAction.selectedPanel)) {
      showEditor("navigation.editor", ViewAction.selectedPanel);
    }
  }

  @SuppressWarnings("unchecked")
  private boolean isPanelPresent(IPanel panel) {
    Vector<String> levels = Project.getActiveProject().getLevels();
    for (String level : levels) {
      Vector<IPanel> panels = Project.getActiveProject().getPanels(level);
      if (panels != null) {
        for (IPanel p : panels) {
          if (p.equals(panel)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Finds the associated screen from the object hierarchy and opens the editor.
   * 
   * @param arg0
   *            string identifier of the required screen in the format
   *            <node-name>,<screen-id>
   */
  @SuppressWarnings("unchecked")
	public void showScreenEditor(String arg0) {
	  
	  IPanel p = ViewAction.selectedPanel;
    if (p != null && isPanelPresent(p)) {
  		// arg0 is "<node-name>,<screen-id>". With no comma, or a non-numeric ID, id stays -1; only
  		// screens whose instance ID is -1 then match.
  		int index = arg0.indexOf(',');
  		String s1 = arg0;
  		int id = -1;
  		if (index > -1){
  			s1 = arg0.substring(0, index);
  			try{
  				id = Integer.parseInt(arg0.substring(index + 1));
  			}catch(NumberFormatException e){
  				// keep id -1
  			}
  		}
  		
  		// No return here: the search below still runs and may open a second editor.
  		if (s1.equals("CP-WELCOME")) {
         showEditor("page.editor", p.getWelcomeScreen());
      }
  
  		// Positions found in panelCopy's children are used to pick objects from p's children, so
  		// both lists must have the same order.
  		Vector<IObject> children = (panelCopy != null) ? panelCopy.getChildren() : p.getChildren();
  		for (int i = 0; i < children.size(); i++) {
  			IObject next = children.elementAt(i);
  			if ((next.getType()).equals(IObject.Type.SCREEN)){
  				if (next.getNode().getName().equals(s1) && next.getInstanceID(null) == id) {
  					// An active screen
  					showEditor("page.editor", p.getChildren().elementAt(i));
  					return;
  				}
  			}else if ((next.getType()).equals(IObject.Type.CONTAINER)) {
  				Vector<IObject> childrenCont = next.getChildren();
  				for (int j = 0; j < childrenCont.size(); j++) {
  					IObject next1 = childrenCont.elementAt(j);
  					if ((next1.getType()).equals(IObject.Type.SCREEN)) {
  						// Screens inside containers match by name and ID, applications by name
  						// only. break leaves only the container loop, so the outer search goes on.
  						if (next1.getNode().getName().equals(s1) && next1.getInstanceID(null) == id) {
  							// A screen
  							showEditor("page.editor", p.getChildren().elementAt(i).getChildren().elementAt(j));
  							break;
  						}
  					} else if ((next1.getType()).equals(IObject.Type.APPLICATION)) {
  						if (next1.getNode().getName().equals(s1)) {
  							showEditor("template.editor", p.getChildren().elementAt(i).getChildren().elementAt(j));
  							break;
  						}
  					}
  				}
  			} else if ((next.getType()).equals(IObject.Type.APPLICATION)) {
  				if (next.getNode().getName().equals(s1)) {
  					showEditor("template.editor", p.getChildren().elementAt(i));
  					return;
  				}
  			}
  		}
    }
	}
	
	private void showEditor(final String id, final IObject obj) {
		// Runs later on the shell's display thread; the shell is restored from minimized before
		// the editor changes.
		shell.getDisplay().asyncExec(new Runnable() {
			public void run() {
				shell.setMinimized(false);
				EditorChanger.setActiveEditor(id,
						obj);
			}
		});
	}

	
	/**
	 * Generates the EIB configuration group addresses
	 * @param addGroupInfo add extra infomation such as readable main and middle names to node properties
	 */
  private static void updateEIBConfiguration(final IPanel panel, final boolean addGroupInfo) {
    Collection<GroupAddress> allGAs = gatherUsedGAs(panel, null);
    
    for (GroupAddress ga : Project.getActiveProject().getAllGroupAddress().values()) {
      if (ga.isReleased()) {
        if (!allGAs.contains(ga)) {
          allGAs.add(ga);
        }
      }
    }
    
    
    
    ConfigNode base = panel.getNode(PanelConfiguration.EIB.getName());
    // Removing from the last index down keeps the remaining indices valid.
    for (int i = base.getChildrenCount() - 1; i >= 0 ; i--) {
      base.remove(i);
    }

    for (GroupAddress ga : allGAs) {
        // Group addresses with a null or blank type get no node.
        if (ga.getType() != null && !"".equals(ga.getType().trim())) {
          ConfigNode gaNode = new ConfigNode();
          gaNode.setName(KnxUtil.toString(ga.getAddress()));
          gaNode.setProperty("$INFO", ga.getName());
          gaNode.setProperty("$TYPE", ga.getType());
          String function = ga.getFunction();
          // $FUNCTION is written only when it differs from the default for the type; a function
          // ObjectUtil does not recognise (-1) is written as "HVAC-Status".
          if (!function.equals(GroupAddress.getDefaultFunction(ga.getType()))) {
            // this check assumes type and functions. for example in ETS there might be GA with type
            // DPT9 and function = Outside temp. that is wrong but valid ETS config
            int type = ObjectUtil.getFunctionType(function);
            gaNode.setProperty("$FUNCTION", type != -1 ? function : "HVAC-Status");  
          }
          if (ga.isReleased()) {
            gaNode.setProperty("$RELEASED", true);
          }
          if (addGroupInfo) {
            gaNode.setProperty("$MAINNAME", ga.getMainName());
            gaNode.setProperty("$MIDDLENAME", ga.getMiddleName());
          }
          base.addChild(gaNode);
        }
    }
  }

	/**
	 * Collects the group addresses used by given object to given list.
	 * TODO: take a set instead of list.
	 * 
	 * @param obj
	 * @param toFill
	 * @return the collection filled with group addresses
	 */
	private static Collection<GroupAddress> gatherUsedGAs(IObject obj, List<GroupAddress> toFill) {
		if (toFill == null) {
			toFill = new LinkedList<GroupAddress>();
		}
		  if (obj instanceof IPanel) {
		    IPanel panel = (IPanel)obj;
		    // Need to go through all the Panel & Apps, not only E(I)B configuration
		    for (ConfigNode cfgNode : panel.getConfigurations()) {
		      String name = cfgNode.getName();
		      PanelConfiguration cfg = PanelConfiguration.getConfiguration(name);
		      // The EIB configuration is skipped because it is the output being rebuilt from these
		      // addresses.
		      if (cfg != PanelConfiguration.EIB && !cfg.isIppOnly()) {
		        fillUsedGAs(cfgNode, toFill);
		      }
		    }
		    for (IApplication app : panel.getApplications()) {
		      gatherUsedGAs(app, toFill); //Node and children
		    }
		    for (IContainer wrapper : panel.getWrappers().values()) {
		      gatherUsedGAs(wrapper, toFill); //Node and children
		    }
		    // The welcome screen may also be reached through the children below; contains keeps
		    // its addresses from being added twice.
		    gatherUsedGAs(panel.getWelcomeScreen(), toFill); //Node and children
		  }else {
		    fillUsedGAs(obj.getNode(), toFill);
		  }
		
		List<IObject> children = obj.getChildren();
		if (children != null) {
  		for (IObject child : children) {
        gatherUsedGAs(child, toFill);
      }
		}
		
		return toFill;
	}
	
  /**
   * A null node is ignored. Scans the node's own properties, then each child in turn.
   */
  private static void fillUsedGAs(ConfigNode node, List<GroupAddress> toFill) {
    if (node == null) {
      return;
    }
    Map<String, Object> props = node.getProperties();
    if (props != null) {
      for (Object val : props.values()) {
        if (val instanceof GroupAddress) {
          GroupAddress ga = (GroupAddress)val;
          if (!toFill.contains(ga)) {
            toFill.add(ga);
          }
        }
      }
    }
    for (int i = 0; i < node.getChildrenCount(); i++) {
      fillUsedGAs(node.getChildAt(i), toFill);
    }
  }
}
