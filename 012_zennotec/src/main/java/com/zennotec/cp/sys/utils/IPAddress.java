/*
 * Checks a 32-bit address value against a netmask and a first-octet range, reporting each failure
 * by throwing an Exception with a message instead of returning a result.
 */
package com.zennotec.cp.sys.utils;

public class IPAddress extends Int4Bit {
 
  public IPAddress(String s) throws Exception {
    super(s);
  }
  
  public IPAddress(int i) {
    super(i);
  }
  
  /**
   * Host bits are those where the mask is 0: with mask 0xFFFFFF00, a host part of 0 or 0xFF fails
   * unless allBitsSet() holds.
   */
  public void matchesNetmask(Netmask netmask) throws Exception {
    int hostPart = this.intValue() & ~netmask.intValue();
    
    if(hostPart == 0 && !netmask.allBitsSet()) {
      
      throw new Exception(
          "All host bits of the IP address are set to zero." +
          "\nIP address: " + this.toString() + "(" + this.toBitString() + ")" +
           "\nNetmask: " + netmask.toString() + "(" + netmask.toBitString() + ")"
          );
    }
    if(hostPart == ~netmask.intValue() && !netmask.allBitsSet()) {
      throw new Exception(
          "All host bits of the IP address are set to one." +
          "\nIP address: " + this.toString() + "(" + this.toBitString() + ")" +
           "\nNetmask: " + netmask.toString() + "(" + netmask.toBitString() + ")"
          );
    }
  }
  
  public void isValid() throws Exception {
    short firstByte = getOctet(0);  
    if(firstByte >= 1 && firstByte <= 223){
      return;  
    }
    else {
      throw new Exception("The first byte must be between 1 and 223");
    }
  }

}
