/*
 * Reads project information from XML into the active project: creation date, note,
 * consistency-check date, engineer name, customer data and history. startElement sets flags for
 * the element being entered. characters appends text into buffers chosen by those flags.
 * endElement copies the trimmed buffers into a CustomerData, or adds a HistoryData entry, and
 * clears the flags. startDocument resets all state, so one instance can parse several documents.
 * Exceptions in element handling are logged, not thrown, so parsing goes on.
 */
package com.zennotec.ipp.impl.core.util;

import com.zennotec.ipp.core.CustomerData;
import com.zennotec.ipp.core.HistoryData;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.impl.core.Activator;

import org.eclipse.core.runtime.IStatus;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProjectInfoHandler extends DefaultHandler {

	public static final String NAME_ATTRIBUTE = "name";
	
	private Project project;
	
	private boolean isCustomer = false;
	private boolean isAddress = false;
	private String currentElement = "";
	
	private CustomerData customerData;
	
	private HistoryData history;
	private String date = "";
	private String note = "";
	private boolean isHistory = false;
	private boolean isHistory_Entry = false;
	
	private boolean isHistoryDate = false;
	private boolean isHistoryNote = false;
	
	private boolean isHistoryDialog = false;
	
	private String street;
	private String number;
	private String zipcode;
	private String zipplace;
	private String info;
	private String phone;
	private String fax;
	
	private boolean hasDialog = false;
	
	public ProjectInfoHandler() {
		super();
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// The setters in startElement and endElement write to this captured project, while
		// endDocument looks up the active project again.
		project = Project.getActiveProject();
		isCustomer = false;
		isAddress = false;
		currentElement = "";
		customerData = null;
		history = null;
		date = "";
		note = "";
		isHistory = false;
		isHistory_Entry = false;
		isHistoryDate = false;
		isHistoryNote = false;
		isHistoryDialog = false;
		hasDialog = false;
		// The buffers start empty because characters appends to them with +=.
		street = "";
		number = "";
		zipcode = "";
		zipplace = "";
		info = "";
		phone = "";
		fax = "";
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// A parser may split one element's text over several calls, so the customer and history
		// fields are appended rather than assigned.
		String res = String.copyValueOf(ch, start, length);
		// Text counts only inside a customer element with a child element open. Inside address,
		// only street, number, zipcode, zipplace and info are kept; outside it, only phone and
		// fax.
		if(isCustomer && !currentElement.equals("")){
			if(isAddress){
				if(currentElement.equals("street")){
					street += res;
				}else if(currentElement.equals("number")){
					number += res;
				}else if(currentElement.equals("zipcode")){
					zipcode += res;
				}else if(currentElement.equals("zipplace")){
					zipplace += res;
				}else if(currentElement.equals("info")){
					info += res;
				}
			}else{
				if(currentElement.equals("phone")){
					phone += res;
				}else if(currentElement.equals("fax")){
					fax += res;
				}
			}
		}
		
		if(isHistory && isHistory_Entry){
			if(isHistoryDate){
				date += res;
			}
			if(isHistoryNote){
				note += res;
			}
		}
		if(isHistoryDialog){
			// Each call overwrites the flag: the text "true" in any case gives true, and any other
			// text gives false.
			hasDialog = Boolean.parseBoolean(res);
		}
	}
	
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		// If no history_entry or history_dialog element was seen, history is null here, and null
		// is passed on.
		Project.getActiveProject().setHistoryData(history);
		history = null;
	}


	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		try{
			// Each numeric attribute has its own try block, so a bad value is only logged and the
			// remaining attributes are still applied.
			if(qName.equals("project")){
					String date = attributes.getValue("creationDate");
					if(date != null) {
						try{
							project.setCreationDate(Long.parseLong(date));
						}catch(Exception e){
							Activator.log(IStatus.WARNING, getClass().getName()+" failed to set creation date: "+date, e);
						}
					}
					String projectNote = attributes.getValue("projectNote");
					if(projectNote != null) {
						project.setProjectNote(projectNote);
					}
					String lastConsistencyCheck = attributes.getValue("lastConsistencyCheckDate");
					if(lastConsistencyCheck!=null){
						try{
							project.setLastConsistencyCheck(Long.parseLong(lastConsistencyCheck));
						}catch(Exception ex){
							Activator.log(IStatus.ERROR, getClass().getName()+" failed to set last consistency check: "+lastConsistencyCheck, ex);
						}
					}
			}
			
			if(qName.equals("electrition")){
				project.setEngineerName(attributes.getValue(NAME_ATTRIBUTE));
			}else if(qName.equals("customer")){
				customerData = new CustomerData();
				customerData.setName(attributes.getValue(NAME_ATTRIBUTE));
				isCustomer = true;
			}else if(isCustomer && qName.equals("address")){
				isAddress = true;
			}else if(isCustomer){
				currentElement = qName;
			}
			// History flags are set regardless of customer state. characters uses the date and
			// note flags only while both history and history_entry are open.
			if(qName.equals("history")){
				isHistory = true;
			}
			if(qName.equals("history_entry")){
				isHistory_Entry = true;
			}
			if(qName.equals("date")){
				isHistoryDate = true;
			}
			if(qName.equals("note")){
				isHistoryNote = true;
			}
			if(qName.equals("history_dialog")){
				isHistoryDialog = true;
			}
		}catch(Exception e){
			Activator.log(IStatus.ERROR, getClass().getName()+" error parsing element: "+qName,e);
		}
	}
	
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		try{
			// This runs on every end tag while currentElement is set, before the clearing below.
			// The buffers keep their text until the next startDocument.
			if(currentElement.equals("street")){
				customerData.setStreet(street.trim());
			}else if(currentElement.equals("number")){
				customerData.setNumber(number.trim());
			}else if(currentElement.equals("zipcode")){
				customerData.setZipCode(zipcode.trim());
			}else if(currentElement.equals("zipplace")){
				customerData.setPlace(zipplace.trim());
			}else if(currentElement.equals("info")){
				customerData.setAdditionalInfo(info.trim());
			}else if(currentElement.equals("phone")){
				customerData.setTelephone(phone.trim());
			}else if(currentElement.equals("fax")){
				customerData.setFax(fax.trim());
			}
			if(qName.equals("customer")){
				isCustomer = false;
				project.setCustomerData(customerData);
				customerData = null;
			}else if(qName.equals("address")){
				isAddress = false;
			}else if(isCustomer){
				currentElement = "";
			}
			if(qName.equals("history")){
				isHistory = false;
			}
			if(qName.equals("history_entry")){
				isHistory_Entry = false;
				if(history == null){
					history = new HistoryData();
				}
				// Date text such as "42" becomes timestamp 42 for this entry's note. Non-numeric
				// text throws, and the catch below logs it.
				long l = Long.parseLong(date);
				history.addEntry(l, note);
				date = "";
				note = "";
			}
			if(qName.equals("date")){
				isHistoryDate = false;
			}
			if(qName.equals("note")){
				isHistoryNote = false;
			}
			if(qName.equals("history_dialog")){
				// history_dialog may come before any entry, so the HistoryData is created here on
				// demand as well.
				if(history == null){
					history = new HistoryData();
				}
				history.setShowHistoryDialog(hasDialog);
				isHistoryDialog = false;
			}
		}catch(Exception e){
			Activator.log(IStatus.ERROR, getClass().getName()+" error parsing element(end): "+qName,e);
		}
	}
	
	public void dispose(){
		// startDocument sets the project again before the next parse.
		project = null;
	}
}
