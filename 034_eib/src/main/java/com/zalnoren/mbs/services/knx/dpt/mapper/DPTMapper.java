package com.zalnoren.mbs.services.knx.dpt.mapper;

import com.zalnoren.mbs.services.knx.dpt.DPT;

/**
 * A service that maps group addresses to data point types, so the values of each address are
 * coded and decoded by its type.
 */
public interface DPTMapper {

  /**
   * @param name the group address, "main/middle/sub" or "0xNNNN"
   * @param priority the priority the address's frames are sent with, 0 system .. 3 low
   * @param dpt the data point type with its initial value
   * @param info the description of the address
   * @throws DPTMappingException when the address cannot be mapped
   */
  public void map(String name, int priority, DPT dpt, String info) throws DPTMappingException;

  public void unmap(String name);
}
