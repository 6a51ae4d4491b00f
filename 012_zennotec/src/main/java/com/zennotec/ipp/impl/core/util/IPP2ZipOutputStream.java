package com.zennotec.ipp.impl.core.util;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Extends ZipOutputStream with manifest file
 * which contains checksum, located to META-INF/manifest.mf file.
 * 
 */
public class IPP2ZipOutputStream extends ZipOutputStream {
	
	private boolean isFinalized=false;
	
	private static final long NUM = 6131097877888784190L;
	
	private static final long OK_CRC = 6735377207934697021L;

	private Vector<ZipEntry> entries=new Vector<ZipEntry>();
	
	private boolean exportCRC;
	
	//Project version
	private String version;
	
	private String plugins;
	
	/**
	 * Creates a new ZIP output stream.
	 *
	 * @param out the actual output stream */
	public IPP2ZipOutputStream(OutputStream out, boolean exportCRC, String ver) {
		super(out);
		this.exportCRC = exportCRC;
		this.version = ver;
	}
	
	/**
	 * Creates a new ZIP output stream.
	 *
	 * @param out the actual output stream */
	public IPP2ZipOutputStream(OutputStream out, String ver) {
		this(out, true, ver);
	}
	
	/**
	 * Creates a new ZIP output stream.
	 *
	 * @param out the actual output stream */
	public IPP2ZipOutputStream(OutputStream out, String ver, String plugins) {
		this(out, true, ver);
		this.plugins = plugins;
	}
	
	/**
	 * Closes the ZIP output stream as well as the stream being filtered.
	 * If the manifest file has not been written yet, includes it before.
	 * @throws java.io.IOException if an I/O error has occurred
	 */
	@Override
	public void close() throws IOException {
		try {
			if (!isFinalized) {
				includeChecksum();
			}
		} finally {
			isFinalized = true;
			super.close();
		}
	}
	/**
	 * Finishes writing the contents of the ZIP output stream without closing
	 * the underlying stream. Use this method when applying multiple filters in
	 * succession to the same output stream.
	 * @throws java.io.IOException if an I/O error has occurred
	 */
	@Override
	public void finish() throws IOException {
		if (!isFinalized) {
			includeChecksum();
		}
		super.finish();
	}
	
	@Override
	public void putNextEntry(ZipEntry e) throws IOException{
		super.putNextEntry(e);
		entries.add(e);
	}
	
	private void includeChecksum() throws IOException {
		ZipEntry mf = new ZipEntry("META-INF/manifest.mf");
		putNextEntry(mf);
		flush();
		String mfLine = "Config-Checksum: " + calculateCrc(mf)+"\r\n";
		write(mfLine.getBytes());
		String verLine = "IPP-Project-Version: " + this.version+"\r\n";
		write(verLine.getBytes());
		String info = plugins != null ? plugins : getUsedPlugins();
		String pluginsLine="IPP-Plugins-Info: "+info+"\r\n";
		write(pluginsLine.getBytes());
		closeEntry();
		isFinalized=true;
	}
	
	private String getUsedPlugins(){
		StringBuffer result=new StringBuffer();
		Hashtable plugins=new Hashtable<>(11);
		Project project = Project.getActiveProject();
		if(project != null){
			getPanelPlugins(plugins, project, "");
			Vector levels = project.getLevels();
			for(int i=0;i<levels.size();i++) {
				getPanelPlugins(plugins, project, (String)levels.elementAt(i));
			}
		}
		Enumeration keys=plugins.keys();
		while (keys.hasMoreElements()) {
			result.append((String)keys.nextElement());
			result.append(',');
		}
		if(result.length()>0) {
			result.deleteCharAt(result.length()-1);
		}
		if(result.length()==0) {
			result.append("com.zennotec.ipp.core");
		}
		return result.toString();
	}
	
	private void getPanelPlugins(Hashtable plugins, Project project, String level) {
		Vector panels = project.getPanels(level); 
		if(panels!=null) {
			for(int j=0;j<panels.size();j++) {
				getPlugins(plugins, (IObject)panels.elementAt(j));
			}
		}
	}
	
	private void getPlugins(Hashtable plugins, IObject obj) {
		plugins.put(obj.getPluginId(), "");
		if(obj instanceof IPanel) {
			List<IApplication> apps = ((IPanel)obj).getApplications(); 
			for(IApplication app : apps) {
				getPlugins(plugins, app);
			}
		}
		Vector children=obj.getChildren();
		if(children!=null) {
			for(int i=0;i<children.size();i++) {
				getPlugins(plugins, (IObject)children.elementAt(i));
			}
		}
	}
	
	private long calculateCrc(ZipEntry mf){
		if(!exportCRC)return OK_CRC;
		long crc = 0;
		for(int i = 0; i < entries.size(); i++){
			ZipEntry en = entries.elementAt(i);
			if(en != mf)
				crc += en.getCrc();
		}
		crc ^= NUM;
		return crc;
	}
}
