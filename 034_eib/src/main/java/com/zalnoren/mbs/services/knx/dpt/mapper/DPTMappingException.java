package com.zalnoren.mbs.services.knx.dpt.mapper;

/**
 * Thrown when a group address cannot be mapped to a data point type.
 */
public class DPTMappingException extends Exception {

  public DPTMappingException(String message) {
    super(message);
  }
}
