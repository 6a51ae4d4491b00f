package com.zennotec.ipp.core;

import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.gui.print.PrintTableData;

/**
 * The customer of a project: name, address and phone numbers, as entered when the project is
 * created and kept in project_info.xml.
 */
public class CustomerData {

	private String name;
	private String street;
	private String number;
	private String additionalInfo;
	private String zipCode;
	private String place;
	private String telephone;
	private String fax;

	public CustomerData() {
	}

	public CustomerData(String name, String street, String number, String additionalInfo, String zipCode,
			String place, String telephone, String fax) {
		this.name = name;
		this.street = street;
		this.number = number;
		this.additionalInfo = additionalInfo;
		this.zipCode = zipCode;
		this.place = place;
		this.telephone = telephone;
		this.fax = fax;
	}

	/**
	 * Adds the customer rows to the project table of a printout.
	 * @param table the table to fill
	 * @return the table
	 */
	public IPrintData getPrintInfo(PrintTableData table) {
		table.addRow(Messages.getString("project.details.customer.name"), name); //$NON-NLS-1$
		table.addRow(Messages.getString("project.details.street.number"), //$NON-NLS-1$
				(street == null ? "" : street) + ' ' + (number == null ? "" : number)); //$NON-NLS-1$ //$NON-NLS-2$
		table.addRow(Messages.getString("project.details.zipcode"), //$NON-NLS-1$
				(zipCode == null ? "" : zipCode) + ' ' + (place == null ? "" : place)); //$NON-NLS-1$ //$NON-NLS-2$
		table.addRow(Messages.getString("project.details.additional.info"), additionalInfo); //$NON-NLS-1$
		table.addRow(Messages.getString("project.details.phone"), telephone); //$NON-NLS-1$
		table.addRow(Messages.getString("project.details.fax"), fax); //$NON-NLS-1$
		return table;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}
}
