/*
 * Mutable value object for one fault alarm channel, initialized from the defaults table in
 * FaultAlarmApplication. Four of the five string setters turn null into an empty string. Clone
 * builds a fresh default Channel and overwrites every field, copying the strings but sharing both
 * GroupAddress objects with the source. toString joins all fields with commas in a fixed order.
 */
package com.zennotec.ipp.impl.editors.app.fault;

import com.zennotec.ipp.core.objects.GroupAddress;

public class Channel {

	/**
	 * Sensor group address. It is null by default, and clone shares it rather than copying it.
	 */
	private GroupAddress GASensor;
	private GroupAddress GAConfirmation;
	
	private int reportType;
	private String sceneName;
	private boolean blip;
	private boolean email;
	
	/**
	 * Integer codes for acknowledge mode, data type and alarm duration, all taken from the
	 * defaults table.
	 */
	private int sendAck;
	private int dataType;
	private int alarmDuration;
	
	private boolean alarmSound;

	private String alarmName;
	private String reportText;
	private String confirmationText;
	private String emailAddress;

	public int getSendAck() {
		return sendAck;
	}

	public void setSendAck(int sendAck) {
		this.sendAck = sendAck;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getAlarmDuration() {
		return alarmDuration;
	}

	public void setAlarmDuration(int alarmDuration) {
		this.alarmDuration = alarmDuration;
	}

	public boolean isAlarmSound() {
		return alarmSound;
	}

	public void setAlarmSound(boolean alarmSound) {
		this.alarmSound = alarmSound;
	}

	public String getAlarmName() {
		return alarmName;
	}

	public void setAlarmName(String alarmName) {
		// Null becomes an empty string, which keeps clone's new String copy from failing.
		this.alarmName = alarmName == null ? "" : alarmName;
	}

	/**
	 * Each numeric and boolean default is cast and unboxed from DEFAULT_VALUES, so each of those
	 * keys must map to an Integer or Boolean of the expected kind, or construction throws.
	 */
	public Channel() {
		// Both group addresses start unset.
		this.setGASensor(null);
		this.setGAConfirmation(null);
		this.setReportType(((Integer) FaultAlarmApplication.DEFAULT_VALUES
				.get(FaultAlarmApplication.MSG_TYPE)).intValue());
		this.setSceneName("");
		this.setBlip(((Boolean) FaultAlarmApplication.DEFAULT_VALUES
				.get(FaultAlarmApplication.BLIP_ENABLE)).booleanValue());
		this.setEmail(((Boolean) FaultAlarmApplication.DEFAULT_VALUES
				.get(FaultAlarmApplication.EMAIL_ENABLE)).booleanValue());
		this.setAlarmName("");
		this.setAlarmSound(((Boolean) FaultAlarmApplication.DEFAULT_VALUES
				.get(FaultAlarmApplication.ALARM_SOUND)).booleanValue());
		
		this.setAlarmDuration(((Integer) FaultAlarmApplication.DEFAULT_VALUES
				.get(FaultAlarmApplication.ALARM_DURATION)).intValue());
		
		this.setDataType(((Integer) FaultAlarmApplication.DEFAULT_VALUES
				.get(FaultAlarmApplication.MSG_DATATYPE)).intValue());
		// Report and confirmation texts start as DEFAULT_TEXT. The email address starts empty but,
		// unlike the other strings, may later be set to null.
		this.setReportText(FaultAlarmApplication.DEFAULT_TEXT);
		this.setSendAck(((Integer) FaultAlarmApplication.DEFAULT_VALUES.get(FaultAlarmApplication.SEND_ACK)).intValue());
		this.setConfirmationText(FaultAlarmApplication.DEFAULT_TEXT);
		this.setEmailAddress("");
	}

	public GroupAddress getGASensor() {
		return GASensor;
	}

	public void setGASensor(GroupAddress sensor) {
		GASensor = sensor;
	}

	public GroupAddress getGAConfirmation() {
		return GAConfirmation;
	}

	public void setGAConfirmation(GroupAddress confirmation) {
		GAConfirmation = confirmation;
	}

	public int getReportType() {
		return reportType;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	public String getSceneName() {
		return sceneName;
	}

	public void setSceneName(String sceneName) {
		this.sceneName = (sceneName == null) ? "" : sceneName;
	}

	public boolean isBlip() {
		return blip;
	}

	public void setBlip(boolean blip) {
		this.blip = blip;
	}

	public boolean isEmail() {
		return email;
	}

	public void setEmail(boolean email) {
		this.email = email;
	}

	/**
	 * Fields appear comma-separated in this order, so a channel whose fields are zero, false and
	 * empty prints as null,null,0,,false,false,,,false,0,0,0,, with null addresses shown as null.
	 */
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(GASensor).append(',')
		  .append(GAConfirmation).append(',')
		  .append(reportType).append(',')
		  .append(sceneName).append(',')
		  .append(blip).append(',')
		  .append(email).append(',')
		  .append(emailAddress).append(',')
		  .append(alarmName).append(',')
		  .append(alarmSound).append(',')
		  .append(alarmDuration).append(',')
		  .append(dataType).append(',')
		  .append(sendAck).append(',')
		  .append(reportText).append(',')
		  .append(confirmationText);
		
		return sb.toString();
	}

	public String getReportText() {
		return reportText;
	}

	public void setReportText(String reportText) {
		this.reportText = (reportText == null) ? "" : reportText;
	}

	public String getConfirmationText() {
		return confirmationText;
	}

	public void setConfirmationText(String confirmationText) {
		this.confirmationText = confirmationText == null ? "" : confirmationText;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * Stores the value as given, including null. Clone and toString both handle a null address.
	 */
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/**
	 * Starts from new Channel(), so the defaults table is read again, and then replaces every
	 * field. Strings get new String instances, while both GroupAddress references are shared with
	 * this channel.
	 */
	public Channel clone() {

		Channel clone = new Channel();

		clone.alarmDuration = this.alarmDuration;
		clone.alarmName = new String(this.alarmName);
		clone.alarmSound = this.alarmSound;
		clone.blip = this.blip;
		clone.confirmationText = new String(this.confirmationText);
		clone.dataType = this.dataType;
		clone.email = this.email;
		clone.GAConfirmation = this.GAConfirmation;
		clone.GASensor = this.GASensor;
		clone.reportText = new String(this.reportText);
		clone.reportType = this.reportType;
		clone.sceneName = new String(this.sceneName);
		clone.sendAck = this.sendAck;
		// setEmailAddress does not guard against null
		clone.emailAddress = (this.emailAddress == null) ? null : new String(this.emailAddress);

		return clone;
	}
}
