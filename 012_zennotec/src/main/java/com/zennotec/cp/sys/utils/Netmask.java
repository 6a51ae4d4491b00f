package com.zennotec.cp.sys.utils;

/**
 * Specialised form of an {@link Int4Bit} which represents a netmask.
 * 
 */
public class Netmask extends Int4Bit {
	
	/**
	 * Constructs a new Netmask with the provided String as netmask 
	 * 
	 * @param s The netmask in String form
	 */
	public Netmask(String s) throws Exception {
		super(s);
	}

	/**
	 * Constructs a new Netmask with the provided integer value
	 * 
	 * @param i The netmask value
	 */
	public Netmask(int i) throws Exception {
		super(i);
	}

	/**
	 * Tests if the two IP addresses are in the same subnet using this netmask
	 * @param ip1 The 1st IP address
	 * @param ip2 The 2nd IP address
	 * 
	 * @throws Exception Thrown if the 2 IP addresses are not in the same 
	 *   subnet specified by this netmask
	 */
	public void validate(IPAddress ip1, IPAddress ip2) throws Exception {
		ip1.matchesNetmask(this);
		ip2.matchesNetmask(this);
		if( (intValue() & ip1.intValue()) != (intValue() & ip2.intValue()) )
			throw new Exception(ip1 + " and " + ip2 + " are not in the same subnet described by " + this);
	}

	/**
	 * Tests if the netmask is configured properly
	 * @throws Exception Thrown if the netmask encounters a break in the series
	 * of set bits
	 */
	public void validate() throws Exception {
		// Set bits must form one unbroken run starting at getBit(0). Any set bit after the first
		// unset one fails. An all-zero or all-one mask passes.
		boolean unsetBitFound = false;
		for( int i = 0; i < 32; i++) {
			if(getBit(i)) {
				if(unsetBitFound)
					// once an unset bit has been found, all bits following it
					// must be unset
					throw new Exception("Netmask " + toString() + " is not continuous: " + toBitString());
			} else {
				// mark when we find an unset bit
				unsetBitFound = true;
			}
		}
	}


}
