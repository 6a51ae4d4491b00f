/*
 * Holds one gateway device: class, UID, name and details URL as parsed, plus control unit type and
 * id cut from that URL at construction.
 */
package com.zennotec.cp.sys.mielegw;

public class BranemexAppliance {

	private int deviceClass;
	private String deviceUID;
	private String deviceName;
	private String deviceURL;
	/**
	 * Never null after construction, which keeps isMicrowave and isSteamOvenCombi from throwing.
	 */
	private String cuType;
	private String cuId;

	public BranemexAppliance( int deviceClass, String deviceUID, String deviceName, String deviceURL ) {
		this.deviceClass = deviceClass;
		this.deviceUID = deviceUID;
		this.deviceName = deviceName;
		this.deviceURL = deviceURL;
		// deviceURL must not be null, since extractCuInfo searches it at once.
		extractCuInfo();
	}

	public int getDeviceClass() {
		return deviceClass;
	}

	public String getUID() {
		return deviceUID;
	}

	public String getName() {
		return deviceName;
	}

	public String getDetailsURL() {
		return deviceURL;
	}

	public String getCuType() {
		return cuType;
	}


	public String getCuId() {
		return cuId;
	}

	/**
	 * Reads "type=" up to the next "&" or the end of deviceURL (cuType "" without it), and also
	 * "id=". Example: "...?type=OV_H5000&id=12" gives cuType "OV_H5000" and cuId "12".
	 */
	private void extractCuInfo() {
		int index = deviceURL.indexOf( "type=" );
		cuType = "";
		if ( index >= 0 ) {
			int second = deviceURL.indexOf( "&", index );
			// The offset 5 skips the text "type=".
			cuType = deviceURL.substring( index + 5, second < 0 ? deviceURL.length() : second );
		}

		index = deviceURL.indexOf( "id=" );
		cuId = deviceURL.substring( index + 3 );
	}

	@Override
	public String toString() {
		return "BranemexAppliance@" + hashCode() + ", class: " + deviceClass 
				+ ", UID: " + deviceUID
				+ ", name: " + deviceName;
	}


}
