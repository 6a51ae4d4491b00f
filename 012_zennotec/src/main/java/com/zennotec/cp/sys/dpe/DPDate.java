/*
 * Holds day, month and year. It converts them between "yy-mm-dd" text, three bytes ordered year,
 * month, day, and a stream of the DPDate type byte followed by three ints.
 */
package com.zennotec.cp.sys.dpe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DPDate extends DPObject {

	private int day;
	private int month;
	private int year;
	
	public DPDate(){
		this.day = 0;
		this.month = 0;
		this.year = 0;
	}
	
	public DPDate(String data){
		this.year = Integer.valueOf( data.substring(0,2) );
		// Two-digit years pivot at 89: "05" becomes 2005, while "89" and "95" become 1989 and
		// 1995.
		this.year = this.year < 89 ? this.year + 2000 : this.year + 1900;
		this.month = Integer.valueOf( data.substring(3,5) );
		this.day = Integer.valueOf( data.substring(6,8) );
	}

	public DPDate( byte[] raw ){
		// raw[0] is the year, raw[1] the month and raw[2] the day, reversed into the (day, month,
		// year) constructor. The year stays 0..255, with no century added as the String
		// constructor does.
		this( raw[2]&0xFF, raw[1]&0xFF, raw[0]&0xFF );
	}
	
	public DPDate( int day, int month, int year ){
		this.day = day;
		this.month = month;
		this.year = year;
	}
	
	public int getDay(){
		return day;
	}

	public int getMonth(){
		return month;
	}

	public int getYear(){
		return year;
	}

	public String getAsString(){
		return toString();
	}
	
	public byte[] getAsBytes(){
		byte raw[] = new byte[3];
		// The cast keeps only the low 8 bits, so year 2005 is stored as 213.
		raw[0] = (byte)this.year;
		raw[1] = (byte)this.month;
		raw[2] = (byte)this.day;
		return raw;
	}

	public boolean equals( Object o ){
		if(o == null )
			return false;
		else if( !( o instanceof DPDate ) )
			return false;
		DPDate obj = (DPDate)o;
		return ( this.day == obj.day && this.month == obj.month && this.year == obj.year ); 
	}
	
	public String toString(){
		// Gives "yy-mm-dd" with two digits each, e.g. year 2005, month 7, day 3 give "05-07-03".
		return format( this.year ) + "-" + format( this.month ) + "-" +  format( this.day );
	}

	private String format( int value ){
		// Leading zeros guarantee at least two characters before the last two are taken, so 7
		// gives "07" and 2005 gives "05".
		String res = "0000"+value;
		return res.substring(res.length()-2);
	}
	
	public void readObject( InputStream in ) throws Exception {
		DataInputStream din = new DataInputStream(in);
		// The order day, month, year must match what writeObject writes after the type byte.
		this.day = din.readInt();
		this.month = din.readInt();
		this.year = din.readInt();
	}

	public void writeObject( OutputStream out ) throws Exception {
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeByte(DPObject.DPDate);
		dos.writeInt(this.day);
		dos.writeInt(this.month);
		dos.writeInt(this.year);
		dos.flush();
	}

}
