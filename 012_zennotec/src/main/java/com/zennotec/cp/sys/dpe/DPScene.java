/*
 * Holds a scene number and an action, packed into one byte with the number in the low six bits and
 * the action in the top two. Text uses "n, action" with lowercase words; the stream form is the
 * DPScene type byte followed by both bytes.
 */
package com.zennotec.cp.sys.dpe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DPScene extends DPObject{

	// scene actions
	public static final byte START       = 0x00;
	/**
	 * Each action uses only bits 6-7, so OR-ing it with a scene number 0..63 never overlaps.
	 */
	public static final byte PAUSE       = 0x40;
	public static final byte SAVE        = (byte)0x80;
	public static final byte STOP        = (byte)0xc0;

	// scene containers
	public byte sc; // scene number
	public byte ac; // action constant

	public DPScene(){}

	public DPScene( String data ){
		int ind = data.indexOf(',');

		if( ind < 0 ){
			// Without a comma the whole text is the scene number and the action is START, so "12"
			// gives scene 12 with START.
			sc = Byte.valueOf( data.trim() );
			ac = START;
		} else {
			sc = Byte.valueOf( data.substring(0,ind).trim() );
			String act = data.substring( ind+1, data.length() ).trim();

			// Matching is case-sensitive. An unknown word leaves ac at its default 0, which equals
			// START.
			if( "start".equals( act ) )       ac = START;
			else if( "pause".equals( act ) )  ac = PAUSE;
			else if( "save".equals( act ) )   ac = SAVE;
			else if( "stop".equals( act ) )   ac = STOP;
		}
	}

	public DPScene( byte scene, byte action ){
		sc = scene;
		this.ac = action;
	}

	public DPScene( byte[] raw ){
		// For example 0x85 gives scene 5 and action 0x80, SAVE.
		sc = (byte)( raw[0] & 0x3F );
		ac = (byte)( raw[0] & 0xC0 );
	}

	public byte getSceneNumber(){
		return sc;
	}

	public byte getActionType(){
		return ac;
	}

	public String getAsString(){
		String action = "";
		// Any ac other than the four constants leaves the action text empty, e.g. "5, ".
		switch( ac ){
			case START : action = "start"; break;
			case PAUSE : action = "pause"; break;
			case SAVE  : action = "save";  break;
			case STOP  : action = "stop";  break;
		}
		return sc +", "+ action;
	}

	public byte[] getAsBytes(){
		byte raw[] = new byte[1];
		// Scene numbers must stay within 0..63, or they spill into the action bits. Scene 5 with
		// SAVE gives 0x85.
		raw[0] = (byte)( sc | ac );
		return raw;
	}

	public boolean equals( Object o ){
		if(o == null )
			return false;
		else if( !( o instanceof DPScene ) )
			return false;
		DPScene obj = (DPScene)o;
		return (this.sc == obj.sc && this.ac == obj.ac ); 
	}

	public String toString(){
		String action = "";
		switch( ac ){
			case START : action = "START"; break;
			case PAUSE : action = "PAUSE"; break;
			case SAVE  : action = "SAVE";  break;
			case STOP  : action = "STOP";  break;
		}
		return "Scene Number: "+ sc +" Action: "+ action;
	}

	public void readObject( InputStream in ) throws Exception {
		DataInputStream din = new DataInputStream(in);
		// Reads no type byte, because DBReader consumes the one that writeObject writes.
		sc = din.readByte();
		ac = din.readByte();
	}

	public void writeObject( OutputStream out ) throws Exception {
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeByte(DPObject.DPScene);
		dos.writeByte(sc);
		dos.writeByte(ac);
		dos.flush();
	}

}
