/*
 * Reads one serialized data point from a stream: the first byte picks the DPObject subclass, which
 * then reads its own fields, and the result is kept for getObject. A single lazily created shared
 * instance holds it, so each readObject call replaces what the previous call left.
 */
package com.zennotec.cp.sys.dpe;

import com.zalnoren.util.io.Externalizable;

import java.io.InputStream;
import java.io.OutputStream;

public class DBReader implements Externalizable{

	private static DBReader instance = null;
	
	private DPObject dp;
	
	private DBReader(){}
	
	public static DBReader getInstance() {
		if( instance == null )
			instance = new DBReader();
		return instance;
	}
	
	public DPObject getObject(){
		return dp;
	}
	
	public void readObject( InputStream in ) throws Exception {
		// Cleared first, so a type id with no case here leaves getObject returning null. This
		// includes DPObject.DPLanguage and the -1 that read returns at end of stream.
		dp = null;
		int type = in.read();
		switch( type ) {
			case DPObject.DP2Bit:
				dp = new DP2Bit();
				dp.readObject(in);
				break;
			case DPObject.DPDimming:
				dp = new DPDimming();
				dp.readObject(in);
				break;
			case DPObject.DPScene:
				dp = new DPScene();
				dp.readObject(in);
				break;
			case DPObject.DPTime:
				dp = new DPTime();
				dp.readObject(in);
				break;
			case DPObject.DPDate:
				dp = new DPDate();
				dp.readObject(in);
				break;
			case DPObject.DPColor:
				dp = new DPColor();
				dp.readObject(in);
				break;
		}
	}

	public void writeObject( OutputStream out ) throws Exception {
		throw new UnsupportedOperationException( "This method must not be called!" );
	}

}
