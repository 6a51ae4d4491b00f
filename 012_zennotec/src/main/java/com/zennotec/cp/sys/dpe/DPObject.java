/*
 * Base type for data points. Each subclass supplies a text form, a byte form and the
 * Externalizable stream methods, and the byte constants are the type ids that DBReader switches
 * on. Static bit helpers serve the subclasses that pack flags into bytes.
 */
package com.zennotec.cp.sys.dpe;

import com.zalnoren.util.io.Externalizable;

public abstract class DPObject implements Externalizable {
	
	// type ids written as the first byte of a serialized object
	public static final byte DP2Bit  = 0x01;
	public static final byte DPDimming = 0x02;
	public static final byte DPScene = 0x03;
	public static final byte DPTime  = 0x04;
	public static final byte DPDate  = 0x05;
	public static final byte DPLanguage = 0x06;
	public static final byte DPColor = 0x07;

	public abstract String getAsString();
	
	public abstract byte[] getAsBytes();

	public static final byte setBit( byte value, int bit, boolean set ){
		// Clears the bit first, then sets it if asked. Value 0x01 with bit 1 and set true gives
		// 0x03; with set false, 0x03 and bit 0 give 0x02.
		int mask = ( 1 << bit );
		int _val = value & ( ~ mask );
		return (byte)( set ? _val | mask : _val );  
	}

	public static final boolean isBitSet( int value, int bit ){
		int mask = ( 1 << bit );
		return ( value & mask ) != 0;
	}

	public static final Boolean isBitSetB( int value, int bit ){
		// Same test as isBitSet, but the result is boxed.
		int mask = ( 1 << bit );
		return ( value & mask ) != 0 ? Boolean.TRUE : Boolean.FALSE;
	}

}
