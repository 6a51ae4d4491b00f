/*
 * Holds a control flag and a value flag. It converts them between a "c, v" text form, one packed
 * byte, and a stream form that starts with the DP2Bit type byte.
 */
package com.zennotec.cp.sys.dpe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DP2Bit extends DPObject {
	
	private boolean c;
	private boolean v;
	
	public DP2Bit(){
		this.c = false;
		this.v = false;
	}
	
	public DP2Bit(String data){
		// The text is split at its first comma. Only an exact "true" after trimming counts as
		// true, so "TRUE" or "1" give false. Without a comma, indexOf returns -1 and substring
		// throws.
		String controlText = data.substring(0, data.indexOf(',')).trim();
		String valueText = data.substring(data.indexOf(',')+1, data.length()).trim();
		
		this.c = "true".equals(controlText);
		this.v = "true".equals(valueText);
	}

	public DP2Bit( byte[] raw ){
		// Bit 1 of raw[0] is control and bit 0 is value, so 0x03 gives both true and 0x01 gives
		// only value true. Higher bits are ignored.
		this.c = isBitSet( raw[0], 1 );
		this.v = isBitSet( raw[0], 0 );
	}
	
	public DP2Bit( boolean control, boolean value ){
		this.c = control;
		this.v = value;
	}
	
	public boolean getControl(){
		return c;
	}

	public boolean getValue(){
		return v;
	}

	public String getAsString(){
		return c +", "+ v;
	}
	
	public byte[] getAsBytes(){
		// The new array starts at zero, so only bits 0 and 1 can end up set.
		byte raw[] = new byte[1];
		raw[0] = setBit( raw[0], 0, v );
		raw[0] = setBit( raw[0], 1, c );
		return raw;
	}
	
	public boolean equals( Object o ){
		if(o == null )
			return false;
		else if( !( o instanceof DP2Bit ) )
			return false;
		DP2Bit obj = (DP2Bit)o;
		return this.c == obj.c && this.v == obj.v; 
	}

	/**
	 * Reads no type byte, because DBReader has already consumed the one that writeObject writes.
	 */
	public void readObject( InputStream in ) throws Exception {
		DataInputStream din = new DataInputStream(in);
		this.c = din.readBoolean();
		this.v = din.readBoolean();
	}

	public void writeObject( OutputStream out ) throws Exception {
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeByte(DPObject.DP2Bit);
		dos.writeBoolean(this.c);
		dos.writeBoolean(this.v);
		dos.flush();
	}

}
