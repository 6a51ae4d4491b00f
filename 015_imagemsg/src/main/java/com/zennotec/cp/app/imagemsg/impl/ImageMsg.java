/*
 * Models one image message: timestamp, addressants with parallel read flags, and a body fetched on
 * demand through its IMControl.
 */
package com.zennotec.cp.app.imagemsg.impl;

import java.io.InputStream;

public class ImageMsg {
	boolean isNew = false;
	long timestamp;
	int[] addressants;
	boolean[] isRead;
	IMControl control;

	public ImageMsg(IMControl control) {
		this.control = control;
	}

	public InputStream getBody() {
		if(isNew)
			return null;
		// The control's newMsg is fetched with timestamp 0, not its own.
		if(this == control.newMsg) {
			return control.getMessageBody(0l);
		}
		return control.getMessageBody(timestamp);
	}

	public boolean isRead(int addressant) {
		// addressant 0 asks whether every addressant has read the message
		if(addressant == 0) {
			for(int i=0; i<isRead.length; i++) {
				if(!isRead[i]) {
					return false;
				}
			}
			return true;
		}else {
			for(int i=0; i<addressants.length; i++) {
				if(addressants[i] == addressant) {
					return isRead[i];
				}
			}
			// An unlisted addressant counts as having read it.
			return true;
		}
	}

	public long getTimestamp() {
		return timestamp;
	}
}
