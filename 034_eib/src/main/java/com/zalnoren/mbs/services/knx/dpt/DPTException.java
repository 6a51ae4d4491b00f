package com.zalnoren.mbs.services.knx.dpt;

/**
 * Thrown when a value or its octets do not fit the data point type.
 */
public class DPTException extends Exception {

  public DPTException(String message) {
    super(message);
  }
}
