package com.zalnoren.mbs.impl.browser.core;

/**
 * This represents the Mime Object, consisting of the retrieved types from the config properties.
 */
public class MimeObject {
	
	/** * Type of the MIME type */
	private String type;
	/** * Sub-type of the MIME type */
	private String subType;
	/** * Extension of the proposed file */
	private String extension;
	/** * The location of the program to be run */
	private String programLocation;
	/** * The parameters to be passed to the program */
	private String programParameters;
	/** * The handling of this mime type */
	private int openStatus;
	
	/** Creates a new instance of MimeObject */
	public MimeObject() {
	}
	
	/**
	 * Returns the type of the MIME type key.
	 * 
	 * @return The type string or null if none.
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * Returns the subtype of the MIME type key.
	 * 
	 * @return The subtype string or null if none.
	 */
	public String getSubType() {
		return subType;
	}
	
	/**
	 * Returns the extension value of the MIME type key.
	 * 
	 * @return The extension string.
	 */
	public String getExtension() {
		return extension;
	}
	
	/**
	 * Returns the location of the program.
	 * 
	 * @return The location string of the program or "" if not specified.
	 */
	public String getProgramLocation() {
		// A null location is replaced by "" and stored, so toString shows "" after the first call.
		programLocation = (programLocation == null) ? "" : programLocation;
		return programLocation;
	}
	
	/**
	 * Returns the program parameters specified in the MIME type key in the configuration file.
	 * 
	 * @return The parameters string.
	 */
	public String getProgramParameters() {
		return programParameters;
	}
	
	/**
	 * Returns an int value with the handling information of this mime type.
	 * 
	 * @return The open status.
	 */
	public int getOpenStatus() {
		return openStatus;
	}
	
	/**
	 * Sets the open status of this MIME object.
	 * 
	 * @param status The open status.
	 */
	public void setOpenStatus(int status) {
		openStatus = status;
	}
	
	/**
	 * Sets the open status of this MIME object.
	 * 
	 * @param status The open status as a string.
	 */
	public void setOpenStatus(String status) {
		// Parses a decimal string and throws NumberFormatException for anything else, including
		// null.
		openStatus = (new Integer(status)).intValue();
	}
	
	/**
	 * Sets the type of the MIME object to be retrieved.
	 * 
	 * @param type The type of the MIME type.
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Sets the subtype of the MIME object to be retrieved.
	 * 
	 * @param subType The subtype of the MIME type.
	 */
	public void setSubType(String subType) {
		this.subType = subType;
	}
	
	/**
	 * Sets the extension of the MIME object to be retrieved.
	 * 
	 * @param extension The extension corresponding to the MIME type.
	 */
	public void setExtension(String extension) {
		this.extension = extension;
	}
	
	/**
	 * Sets the program location to be retrieved from the config file.
	 * 
	 * @param programLocation The location of the program to be called.
	 */
	public void setProgramLocation(String programLocation) {
		this.programLocation = programLocation;
	}
	
	/**
	 * Sets the parameters for the programwith which it should be called.
	 * 
	 * @param programParameters The parameters string.
	 */
	public void setProgramParameters(String programParameters) {
		this.programParameters = programParameters;
	}
	
	/** Creates a String with the MIME object values. */
	public String toString() {
		// Fields are printed as stored, so unset ones show "null". getProgramLocation's "" default
		// is not applied here.
		return "Type:" + type + "/" + subType +
				" Extension:" + extension +
				" Program Location:" + programLocation +
				" Programparameters:" + programParameters;
    }
	
    /**
    * Returns the MIME type (type & subtype).
    */
    public String getWholeType(){
        // "text" and "plain" give "text/plain". A null or empty subtype returns type alone, and
        // type must be non-null when a subtype is set.
        return (subType != null && !subType.equals("")) 
			? type.concat("/".concat(subType))
			: type;
    }
}
