/*
 * Holds a language code of at most four characters, "enUS" by default. It converts it to four
 * space-padded bytes and to a stream form holding just a UTF string.
 */
package com.zennotec.cp.sys.dpe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DPLanguage extends DPObject {
	
	String sequence;
	
	public DPLanguage(){
		sequence = "enUS";
	}
	
	public DPLanguage( String data ){
		// Input longer than four characters is cut, so "enUSX" becomes "enUS"; shorter input is
		// kept as is.
		if( data.length() > 4 )
			data = data.substring(0, 4);
		sequence = data;
	}

	public DPLanguage( byte[] raw ){
		// Reads at most four bytes, decoded with the platform default charset; a shorter array
		// gives a shorter code.
		int len = Math.min(raw.length, 4);
		this.sequence = new String( raw, 0, len ); 
	}
	
	public byte[] getAsBytes(){
		return getAsBytes( new byte[4] );
	}
	
	public byte[] getAsBytes( byte[] raw ){
		// Each char is cast to a single byte, and the array must be at least as long as sequence.
		// The rest is filled with spaces, so "de" gives "de  ".
		for( int i=0; i<sequence.length(); i++ )
			raw[i] = (byte)sequence.charAt(i);
		for( int i=sequence.length(); i<raw.length; i++ )
			raw[i] = ' ';
		return raw;
	}

	public String getAsString(){
		return sequence;
	}
	
	public boolean equals( Object o ){
		if(o == null )
			return false;
		else if( !( o instanceof DPLanguage ) )
			return false;
		DPLanguage obj = (DPLanguage)o;
		return this.sequence.equals( obj.sequence );
	}

	public String toString(){
		return sequence;
	}
	
	public void readObject( InputStream in ) throws Exception {
		DataInputStream din = new DataInputStream(in);
		// Unlike the other subclasses, writeObject writes no type byte before the string, so this
		// reads the string directly.
		this.sequence = din.readUTF();
	}

	public void writeObject( OutputStream out ) throws Exception {
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeUTF( this.sequence );
		dos.flush();
	}

}
