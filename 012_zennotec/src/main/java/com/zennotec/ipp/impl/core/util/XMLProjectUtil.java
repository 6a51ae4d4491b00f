package com.zennotec.ipp.impl.core.util;

import com.zennotec.cp.sys.utils.XMLUtils;
import com.zennotec.ipp.core.CustomerData;
import com.zennotec.ipp.core.HistoryData;
import com.zennotec.ipp.core.HistoryEntry;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.IPanel;
import com.zalnoren.util.xml.XmlSerializer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * Contains (static) methods and resources to handle xml project file (xml tree).<br> 
 */
public class XMLProjectUtil {
    
	public static final int BUFFER_SIZE = 2048;
	/**
	 * Keep this equal to the charset given as a literal to OutputStreamWriter in the write
	 * methods, or the XML declaration will name a different encoding from the bytes.
	 */
	public static final String ENCODING = "utf-8";
	
	public static final String CONFIG_EIB_FILE = "configuration/always_present/services/CP-EIB/config";
	public static final String EIB_FILE = "eib";
	public static final String EMPTY_GA_FILE = "empty_ga";
	// filename rev 1:
	public static final String PROJECT_TREE_FILE_R1 = "project_tree";
	// filename rev 2:
	public static final String PROJECT_TREE_FILE = "project_tree_r2.xml";
	public static final String PROJECT_INFO_FILE = "project_info.xml";
	public static final String PROJECT_IPP_PROPS_FILE = "project_ipp.properties";
	public static final String PROJECT_BRIDGES_FILE = "project_bridges.properties";
	public static final String PROJECT_TAG = "project";
	public static final String LEVEL_TAG = "level";
	public static final String PANEL_TAG = "panel";
	
	public static final String ELECTRITION_TAG = "electrition";
	public static final String CUSTOMER_TAG = "customer";
	public static final String ADDRESS_TAG = "address";
	public static final String ZIP_CODE_TAG = "zipcode";
	public static final String ZIP_PLACE_TAG = "zipplace";
	public static final String INFO_TAG = "info";
	public static final String PHONE_TAG = "phone";
	public static final String FAX_TAG = "fax";
	public static final String STREET_TAG = "street";
	public static final String NUMBER_TAG = "number";
	public static final String NAME_TAG = "name";
	
	// the sax handlers that parse the project files
	public static DefaultProjectHandler handler = new DefaultProjectHandler(); 
	/**
	 * Both handlers are static, so every parse from any thread goes through the same two
	 * instances.
	 */
	public static ProjectInfoHandler infoHandler = new ProjectInfoHandler();
	
	public static final String HISTORY_TAG = "history";
	public static final String HISTORY_ENTRY_TAG = "history_entry";
	public static final String HISTORY_DIALOG_TAG = "history_dialog";
	public static final String HISTORY_ENTRY_DATE_TAG = "date";
	public static final String HISTORY_ENTRY_NOTE_TAG = "note";
	
	public static final String EXTENDED_EIB_NAME = "resources/ipp/eib_ext";
	
	/**
	 * 
	 * @param io InputStream
	 * @throws IOException
	 */
	public static void parseXML(InputStream io) throws IOException {
		
		try {
			// The whole stream is read into memory first. An empty stream fails here with an
			// IOException before the parser runs.
			io = cacheInputStream(io);
			XMLUtils.getParser().parse(io, handler);
			// dispose() is reached only when parsing finishes without an exception.
			handler.dispose();
		} catch (SAXException se) {
			// Only the SAX message is carried over, so callers deal with IOException alone.
			throw new IOException(se.getMessage());
		}
	}
	
	public static void parseProjectInfo(InputStream io) throws IOException {
		
		try {
			io = cacheInputStream(io);
			XMLUtils.getParser().parse(io, infoHandler);
			infoHandler.dispose();
		} catch (SAXException se) {
			throw new IOException(se.getMessage());
		}
	}
	
	/**
	 * Serializes given project to given outputstream.<br>
	 * @param os myStream (will not get closed)
	 * @param project project to be serialized
	 * @throws IOException
	 */
	public static void writeProjectTreeXML(OutputStream os, Project project)
			throws IOException {
		
		// A null project writes nothing, not even the XML declaration.
		if (project == null) {
			return;
		}
		XmlSerializer xmlWriter = new XmlSerializer();
		
		// the writer encodes the written chars as "utf-8"
		Writer writer = new OutputStreamWriter(os, "utf-8");
		xmlWriter.setOutput(writer);
		
		// <?xml version="1.0" encoding="utf-8"?>:
		xmlWriter.startDocument(ENCODING, new Boolean(true));
		xmlWriter.setIndent(true);
			xmlWriter.startTag(PROJECT_TAG);
		xmlWriter.attribute(NAME_TAG, project.getName());
			// filesName data structure:
			// <project name="test_filesName" creationDate="ms_xy" lastConsistencyCheckDate="ms_z" projectNote="note_xy">
			//		<level name="OG">
			//			<panel name="LS1_2" type="4"/>
			//		</level>
			//		<level name="KG">
			//			<panel name="LS1_3" type="1"/>
			//		</level>
			//		<electrition name="e_name"/>
			//		<customer name="c_name">
			//			<address>
			//				<street>a_street</street>
			//				<number>a_nr</number>
			//				<zipcode>a_zip</zipcode>
			//				<zipplace>a_place</zipplace>
			//				<info>a_anyadditionalinfo</info>	(e.g. favorite day for calling) 
			//			</address>
			//			<phone>c_phone</phone>
			//			<fax>c_fax</fax>
			//		</customer>
			//		<history>
			//			(this tree is depeicted in method: writeHistoryData(...) )
			//		</history>
			//	</project>
		
			// write all panels to xml (filesName-tree) file:
			writePanels(xmlWriter, project);
			
			xmlWriter.endTag(PROJECT_TAG);
			xmlWriter.endDocument();
		// The writer is flushed but not closed, so os stays open for the caller.
		writer.flush();
	}
	
	private static void writePanels(XmlSerializer xmlWriter, Project project)
			throws IOException {
		
		Vector<String> levels = project.getLevels();
		if (levels != null) {
			for (int i = 0; i < levels.size(); i++) {
				String nextLevel = levels.elementAt(i);
				xmlWriter.startTag(LEVEL_TAG);
				xmlWriter.attribute(NAME_TAG, nextLevel);
					writePanelsForLevel(xmlWriter, project, nextLevel);
				xmlWriter.endTag(LEVEL_TAG);
			}
		}
	}
	
	private static void writePanelsForLevel(XmlSerializer xmlWriter, 
			Project project, String level)
			throws IOException {
		Vector<IPanel> panels = project.getPanels(level);
		if (panels != null) {
			for (int j = 0; j < panels.size(); j++) {
				IPanel panel = panels.elementAt(j);
				// A panel "LS1" with instance ID 2 is written as "LS1_2".
				String panelName = panel.getName() + '_' + panel.getInstanceID(null);
				xmlWriter.startTag(PANEL_TAG);
				xmlWriter.attribute(NAME_TAG, panelName);
				// The type attribute holds the panel size as a decimal string, for example "4".
				xmlWriter.attribute("type", Integer.toString(panel.getPanelType().getPanelSize()));
				xmlWriter.endTag(PANEL_TAG);
			}
		}
	}
	
	/**
	 * Serializes given project to given outputstream.<br>
	 * @param os myStream (will not get closed)
	 * @param project project to be serialized
	 * @throws IOException
	 */
	public static void writeProjectInfoXML(OutputStream os, Project project)
			throws IOException {
		
		if (project == null) {
			return;
		}
		XmlSerializer xmlWriter = new XmlSerializer();
		
		// the writer encodes the written chars as "utf-8"
		Writer writer = new OutputStreamWriter(os, "utf-8");
		xmlWriter.setOutput(writer);
		
		// <?xml version="1.0" encoding="utf-8"?>:
		xmlWriter.startDocument(ENCODING, new Boolean(true));
		xmlWriter.setIndent(true);
		xmlWriter.startTag(PROJECT_TAG);
		xmlWriter.attribute(NAME_TAG, project.getName());
		
		// write creationDate to filesName, <Long>dateInMilliseconds</Long>
		xmlWriter.attribute("creationDate", "" + project.getCreationDateAsLong());
		
		// write project note:
		String projectNote = project.getProjectNote();
		// A null or empty note leaves out the projectNote attribute.
		if (projectNote != null && !projectNote.equals("")) {
			xmlWriter.attribute("projectNote", projectNote);
		}
		
		// write lastConsistencyCheckDate to filesName, 
		// <Long>dateInMilliseconds</Long>
		long date = project.getLastConsistencyCheckAsLong();
		// A value of 0 means no consistency check took place, and the attribute is left out.
		if (date != 0) {
			xmlWriter.attribute("lastConsistencyCheckDate", "" + date);
		}
		
		// write electrician data filesName data structure:
		writeElectritionData(xmlWriter, project.getEngineerName());
				
		// write customer data filesName data structure:
		writeCustomerData(xmlWriter, project.getCustomerData());
		
		// write history data filesName data structure:
		writeHistoryData(xmlWriter, project.getHistoryData());
			
		xmlWriter.endTag(PROJECT_TAG);
		xmlWriter.endDocument();
		writer.flush();
	}
	
	/**
	 * Writes history data to xml.
	 * @param xmlWriter
	 * @param history
	 * @throws IOException 
	 */
	private static void writeHistoryData(XmlSerializer xmlWriter, HistoryData history) throws IOException {
		// A null history makes writeProjectInfoXML fail, unlike null electrician or customer data,
		// which are skipped.
		if(xmlWriter == null || history == null) {
			throw new IllegalArgumentException(Messages.getString("XMLProjectUtil.argumentNullError")); 
		}
		
		// Indenting stays off for the rest of the document. From here the layout comes only from
		// the explicit "\r\n" and "\t" text calls.
		xmlWriter.setIndent(false);
		xmlWriter.text("\r\n");	// .setIndent() must be called first !
		        xmlWriter.startTag(HISTORY_TAG);
				xmlWriter.text("\r\n");
							
		// write history dialog settings:
		history.goToBottom();
		xmlWriter.startTag(HISTORY_DIALOG_TAG);
		xmlWriter.text(Boolean.toString(history.getShowHistoryDialog()));
		xmlWriter.endTag(HISTORY_DIALOG_TAG);
		
		// write history entries (list):
		HistoryEntry he;
		// The loop stops when getNext() returns null. With no entries, only the history_dialog
		// element is written.
		while((he = history.getNext()) != null) {
			long l = he.getDate();
			String note = he.getNote();
			
			xmlWriter.text("\t");
			        xmlWriter.startTag(HISTORY_ENTRY_TAG);
			        xmlWriter.text("\r\n");
				xmlWriter.text("\t");
				xmlWriter.text("\t");
						xmlWriter.startTag(HISTORY_ENTRY_DATE_TAG);
						// The date is written as a decimal millisecond long.
						xmlWriter.text("" + l);	// date as long
						xmlWriter.endTag(HISTORY_ENTRY_DATE_TAG);
						xmlWriter.text("\r\n");
				xmlWriter.text("\t");				
				xmlWriter.text("\t");
						xmlWriter.startTag(HISTORY_ENTRY_NOTE_TAG);
						xmlWriter.text(note);
						xmlWriter.endTag(HISTORY_ENTRY_NOTE_TAG);
				xmlWriter.text("\r\n");		
				xmlWriter.text("\t");
					xmlWriter.endTag(HISTORY_ENTRY_TAG);
					xmlWriter.text("\r\n");	
		}
		
		// The cursor advanced by getNext() is reset, so later readers of the history do not start
		// at its end.
		history.reset();
		
		xmlWriter.endTag(HISTORY_TAG);
		xmlWriter.text("\r\n");	// .setIndent() must be called first !
	}
	
	/**
	 * Writes electritian data into xml file (filesName).
	 * @param xmlWriter 
	 * @param name the name of the electritian.
	 */
	private static void writeElectritionData(XmlSerializer xmlWriter, String name) throws IOException {
		// Only a null name is skipped. An empty name still writes the element.
		if(name == null) {
			return;
		}
		// write electrition to filesName:
		xmlWriter.startTag(ELECTRITION_TAG);
		xmlWriter.attribute(NAME_TAG, name);
		xmlWriter.endTag(ELECTRITION_TAG);
	}
	
	/**
	 * Writes given CustomerData to given xmlWriter.
	 * (sample structure can be seen in filesName)
	 * @param xmlWriter
	 * @param data
	 * @throws IOException if an I/O problem occured.
	 */
	private static void writeCustomerData(XmlSerializer xmlWriter, CustomerData data) throws IOException {
		if (data == null) {
			return;
		}
		// write customer data:
		xmlWriter.startTag(CUSTOMER_TAG);
	    // When data is non-null, customer and address are always written, even if every field is
	    // null or empty. Empty fields get no element.
	    if (!isEmpty(data.getName())) {
	    	xmlWriter.attribute(NAME_TAG, data.getName());
	    }
	    xmlWriter.startTag(ADDRESS_TAG);
	    if (!isEmpty(data.getStreet())) {
	    	xmlWriter.startTag(STREET_TAG).text(data.getStreet()).endTag(STREET_TAG);
	    }
	    if (!isEmpty(data.getNumber())) {
	    	xmlWriter.startTag(NUMBER_TAG).text(data.getNumber()).endTag(NUMBER_TAG);
	    }
	    if (!isEmpty(data.getZipCode())) {
	    	xmlWriter.startTag(ZIP_CODE_TAG).text(data.getZipCode()).endTag(ZIP_CODE_TAG);
	    }
	    if (!isEmpty(data.getPlace())) {
	    	xmlWriter.startTag(ZIP_PLACE_TAG).text(data.getPlace()).endTag(ZIP_PLACE_TAG);
	    }
	    if (!isEmpty(data.getAdditionalInfo())) {
	    	xmlWriter.startTag(INFO_TAG).text(data.getAdditionalInfo()).endTag(INFO_TAG);
	    }
		xmlWriter.endTag(ADDRESS_TAG);
		
		if (!isEmpty(data.getTelephone())) {
			xmlWriter.startTag(PHONE_TAG).text(data.getTelephone()).endTag(PHONE_TAG);
	    }
	    if (!isEmpty(data.getFax())) {
	    	xmlWriter.startTag(FAX_TAG).text(data.getFax()).endTag(FAX_TAG);
	    }
	    
	    xmlWriter.endTag(CUSTOMER_TAG);
	}

	/**
	 * Caches given InputStream
	 * and returns a new ByteArrayInputStream based on the chached data.
	 */
	public static InputStream cacheInputStream(InputStream in) throws IOException {
		
		// The input is read to its end in 2048-byte chunks. It is not closed here.
		byte[] data = new byte[BUFFER_SIZE];
		ByteArrayOutputStream cacheOut = new ByteArrayOutputStream();
		BufferedOutputStream dest = new BufferedOutputStream(cacheOut, BUFFER_SIZE);
		int count;
		while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
		   dest.write(data, 0, count);
		}
		dest.flush();
		// Closing has no effect on the ByteArrayOutputStream, so toByteArray() still returns all
		// the buffered bytes.
		dest.close();
		
		byte[] cachedBytes = cacheOut.toByteArray();
		// A zero-length stream is rejected, so the parser is never handed an empty document.
		if(cachedBytes == null || cachedBytes.length == 0) {
			throw new IOException(Messages.getString("XMLProjectUtil.emptyStream"));
		}
		return new ByteArrayInputStream(cachedBytes);
	}
	
	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
