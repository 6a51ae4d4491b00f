package com.zennotec.ipp.core;

/**
 * This class binds all the elements necessary to identify a panel target.
 */
public class PanelData {
	
	/**
	 * Set only by the constructor and never changed afterwards. Null values are stored and
	 * returned as given.
	 */
	private String type, name, installation;
	
	/**
	 * Constructor.
	 * @param type the target type of the panel.
	 * @param name the target name of the panel.
	 * @param installation the target installation name of the panel.
	 */
	public PanelData(String type, String name, String installation){
		this.type = type;
		this.name = name;
		this.installation = installation;
	}
	
	/**
	 * Gets installation name.
	 * @return gets installation name.
	 */
	public String getInstallation(){
		return installation;
	}
	
	/**
	 * Gets name of panel.
	 * @return gets the name of panel.
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * Gets the type of panel.
	 * @return gets the type of panel.
	 */
	public String getType(){
		return type;
	}
}
