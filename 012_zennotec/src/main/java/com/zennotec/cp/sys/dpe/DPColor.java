/*
 * Holds red, green and blue components. It converts them between "rrr-ggg-bbb" text with
 * fixed-width fields, three bytes, and a stream of the DPColor type byte followed by three ints.
 */
package com.zennotec.cp.sys.dpe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DPColor extends DPObject {

	private int r_value;
	private int g_value;
	private int b_value;
	
	public DPColor(){
		this.r_value = 0;
		this.g_value = 0;
		this.b_value = 0;
	}
	
	public DPColor(String data){
		// Reads fixed positions that match getAsString's three-character space-padded fields. For
		// example "255- 12-  0" gives 255, 12, 0; input shorter than 11 characters throws.
		this.r_value = Integer.valueOf( data.substring(0,3).trim() );
		this.g_value = Integer.valueOf( data.substring(4,7).trim() );
		this.b_value = Integer.valueOf( data.substring(8,11).trim() );
	}

	public DPColor( byte[] raw ){
		// Masking with 0xFF turns bytes above 127 into 128..255 instead of negative numbers.
		this( raw[0]&0xFF, raw[1]&0xFF, raw[2]&0xFF );
	}
	
	public DPColor( int r, int g, int b ){
		this.r_value = r;
		this.g_value = g;
		this.b_value = b;
	}
	
	public int getRed(){
		return r_value;
	}

	public int getGreen(){
		return g_value;
	}

	public int getBlue(){
		return b_value;
	}

	public String getAsString(){
		return getStringOf( r_value, 3 ) + "-" + getStringOf( g_value, 3 ) + "-" +  getStringOf( b_value, 3 );
	}
	
	private String getStringOf( int val, int len ) {
		// Left-pads with spaces up to len. Longer values stay whole, which shifts the fixed
		// positions that the String constructor reads.
		StringBuffer res = new StringBuffer( String.valueOf( val ) );
		while( res.length() < len )
			res.insert( 0, ' ' );
		return res.toString();
	}
	
	public byte[] getAsBytes(){
		byte raw[] = new byte[3];
		return getAsBytes( raw ); 
	}
	
	public byte[] getAsBytes( byte raw[] ){
		// Writes into the caller's array, which needs at least three elements. Each cast keeps
		// only the low 8 bits, so 256 becomes 0.
		raw[2] = (byte)this.b_value;
		raw[1] = (byte)this.g_value;
		raw[0] = (byte)this.r_value;
		return raw;
	}

	public boolean equals( Object o ){
		if(o == null )
			return false;
		else if( !( o instanceof DPColor ) )
			return false;
		DPColor obj = (DPColor)o;
		return this.r_value == obj.r_value && this.g_value == obj.g_value && this.b_value == obj.b_value; 
	}
	
	public String toString(){
		// Uses the same separator as getAsString but without padding, e.g. "255-12-0".
		return this.r_value +"-"+ this.g_value +"-"+ this.b_value;
	}

	public void readObject( InputStream in ) throws Exception {
		DataInputStream din = new DataInputStream(in);
		this.r_value = din.readInt();
		this.g_value = din.readInt();
		this.b_value = din.readInt();
	}

	public void writeObject( OutputStream out ) throws Exception {
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeByte(DPObject.DPColor);
		dos.writeInt(this.r_value);
		dos.writeInt(this.g_value);
		dos.writeInt(this.b_value);
		dos.flush();
	}

}
