/*
 * Holds a control flag and a byte value. In the one-byte form the flag is bit 3 and the value is
 * bits 0-2; there is also "c, v" text and a stream form.
 */
package com.zennotec.cp.sys.dpe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DPDimming extends DPObject {
	
	private boolean c;
	private byte v;
	
	public DPDimming(){
		this.c = false;
		this.v = 0;
	}
	
	public DPDimming(String data){
		String cs = data.substring(0, data.indexOf(',')).trim();
		String vs = data.substring(data.indexOf(',')+1, data.length()).trim();
		
		// Byte.valueOf accepts -128..127, and nothing here narrows that to the 0..7 the byte form
		// can hold.
		this.v = Byte.valueOf(vs);
		this.c = "true".equals(cs);
	}

	public DPDimming( byte[] raw ){
		this.c = isBitSet( raw[0], 3 );
		// For example 0x0D gives control true and value 5; bits 4-7 are dropped.
		this.v = (byte)(raw[0] & 0x07);
	}
	
	public DPDimming( boolean control, byte value ){
		this.c = control;
		this.v = value;
	}
	
	public boolean getControl(){
		return c;
	}

	public byte getValue(){
		return v;
	}

	public String getAsString(){
		return c +", "+ v;
	}
	
	public byte[] getAsBytes(){
		byte raw[] = new byte[1];
		// The value is copied whole, so any bits of v above bit 2 stay; bit 3 is then forced to
		// the control flag. Control true with value 5 gives 0x0D.
		raw[0] = v;
		raw[0] = setBit( raw[0], 3, c );
		return raw;
	}
	
	public boolean equals( Object o ){
		if(o == null )
			return false;
		else if( !( o instanceof DPDimming ) )
			return false;
		DPDimming obj = (DPDimming)o;
		return this.c == obj.c && this.v == obj.v; 
	}
	
	public String toString(){
		return "Control: "+ c +" Value: "+v;
	}

	public void readObject( InputStream in ) throws Exception {
		// Reads no type byte, because DBReader consumes the one that writeObject writes.
		DataInputStream din = new DataInputStream(in);
		this.c = din.readBoolean();
		this.v = din.readByte();
	}

	public void writeObject( OutputStream out ) throws Exception {
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeByte(DPObject.DPDimming);
		dos.writeBoolean(this.c);
		dos.writeByte(this.v);
		dos.flush();
	}

}
