/*
 * Holds day, hours, minutes and seconds. They can be built from a millisecond count, from
 * "dd:hh:mm:ss" or "hh:mm:ss" text, or from three packed bytes, where the day sits in the top
 * three bits of the hour byte. The stream form is the DPTime type byte followed by four ints, and
 * setters change fields after construction.
 */
package com.zennotec.cp.sys.dpe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DPTime extends DPObject {
	
	private int day;
	private int hours;
	private int minutes;
	private int seconds;
	
	public DPTime(){
		day = 0;
		hours = 0;
		minutes = 0;
		seconds = 0;
	}
	
	public void init( long millis ){
		day = 0;
		// Splits millis into hours, minutes and seconds, dropping leftover milliseconds. Day is
		// reset to 0 and hours are not wrapped, so 90000000 ms gives 25 hours.
		hours = (int) ( millis / 3600000L );
		// The long constant keeps the product in long arithmetic.
		millis -= ( hours * 3600000L );
		minutes = (int) ( millis / 60000L );
		millis -= ( minutes * 60000L );
		seconds = (int) ( millis / 1000L );
	}
	
	public long getLong(){
		// Reverses init and ignores day, so 1 h, 2 min, 3 s give 3723000.
		return seconds*1000 + minutes*60000L + hours*3600000L; 
	}
	
	public DPTime( String data ){
		if( data.indexOf(':') < 0 ){
			// Text without a colon is a millisecond count, so "3723000" gives 01:02:03 with day 0.
			init( Long.valueOf( data ) );
		} else {
			// Length 11 means "dd:hh:mm:ss". Any other length with a colon is read as "hh:mm:ss"
			// from its first eight characters.
			if( data.length() == 11 ){
				day = Integer.valueOf( data.substring(0,2) );
				hours = Integer.valueOf( data.substring(3,5) );
				minutes = Integer.valueOf( data.substring(6,8) );
				seconds = Integer.valueOf( data.substring(9,11) );
			} else {
				day = 0;
				hours = Integer.valueOf( data.substring(0,2) );
				minutes = Integer.valueOf( data.substring(3,5) );
				seconds = Integer.valueOf( data.substring(6,8) );
			}
		}
	}
	
	/**
	 * raw[2] holds day in bits 5-7 and hours in bits 0-4. The low 6 bits of raw[1] and raw[0] hold
	 * minutes and seconds.
	 */
	public DPTime( byte[] raw ){
		// For example raw {0x03, 0x02, 0x4A} gives day 2, hours 10, minutes 2 and seconds 3.
		this( (raw[2]>>5)&0x07, raw[2]&0x1F, raw[1]&0x3F, raw[0]&0x3F );
	}
	
	public DPTime( int day, int hours, int minutes, int seconds ){
		this.day = day;
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
	}
	
	public int getDay(){
		return day;
	}

	public int getHours(){
		return hours;
	}

	public int getMinutes(){
		return minutes;
	}

	public int getSeconds(){
		return seconds;
	}

	public String getAsString(){
		// Pads each field to two digits; values above 99 stay longer.
		String dd = ""+day;
		if( dd.length() == 1 ) dd = "0"+dd;
		String hh = ""+hours;
		if( hh.length() == 1 ) hh = "0"+hh;
		String mm = ""+minutes;
		if( mm.length() == 1 ) mm = "0"+mm;
		String ss = ""+seconds;
		if( ss.length() == 1 ) ss = "0"+ss;
		return dd+":"+hh+":"+mm+":"+ss;
	}
	
	public byte[] getAsBytes(){
		byte raw[] = new byte[3];
		// Minutes and seconds must stay within 0..63 and hours within 0..31 to survive the byte
		// constructor's masks.
		raw[0] = (byte)this.seconds;
		raw[1] = (byte)this.minutes;
		raw[2] = (byte)this.hours;
		// Day moves into bits 5-7 and hours keep bits 0-4.
		// E.g. day 2 and hours 10 give 0x4A.
		raw[2] = (byte)( ( this.day << 5 ) | ( raw[2] & 0x1F ) ); 
		return raw;
	}

	public boolean equals( Object o ){
		if(o == null )
			return false;
		else if( !( o instanceof DPTime ) )
			return false;
		DPTime obj = (DPTime)o;
		return ( this.day == obj.day && this.hours == obj.hours && this.minutes == obj.minutes && this.seconds == obj.seconds ); 
	}
	
	public String toString(){
		// Unlike getAsString there is no zero padding, e.g. "0:1:2:3".
		return day +":"+ hours +":"+ minutes +":"+ seconds; 
	}
	
	public void readObject( InputStream in ) throws Exception {
		DataInputStream din = new DataInputStream(in);
		// The order day, hours, minutes, seconds must match what writeObject writes after the type
		// byte.
		this.day = din.readInt();
		this.hours = din.readInt();
		this.minutes = din.readInt();
		this.seconds = din.readInt();
	}

	public void writeObject( OutputStream out ) throws Exception {
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeByte(DPObject.DPTime);
		dos.writeInt(this.day);
		dos.writeInt(this.hours);
		dos.writeInt(this.minutes);
		dos.writeInt(this.seconds);
		dos.flush();
	}

	public void setDay( int day ){
		this.day = day;
	}

	public void setHours( int hours ){
		this.hours = hours;
	}
	
	public void setMinutes( int minutes ){
		this.minutes = minutes;
	}

	public void setSeconds( int seconds ){
		this.seconds = seconds;
	}

}
