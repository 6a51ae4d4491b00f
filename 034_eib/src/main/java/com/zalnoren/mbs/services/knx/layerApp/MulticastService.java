package com.zalnoren.mbs.services.knx.layerApp;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

/**
 * The group (multicast) services of the KNX application layer, built as L_Data requests to a
 * group address. The source address is left 0.0.0 for the interface to fill in.
 */
public class MulticastService {

  private static final int GROUP_VALUE_READ = 0x000;
  private static final int GROUP_VALUE_WRITE = 0x080;

  /**
   * @param groupAddress the destination group address
   * @param priority 0 system, 1 normal, 2 urgent, 3 low
   * @param data a value of up to 6 bits, sent in the APCI octet
   * @param ackRequest whether the receivers are to acknowledge the frame on the medium
   */
  public static L_Data_cEMI A_GroupValue_Write(int groupAddress, int priority, int data,
      boolean ackRequest) {
    L_Data_cEMI f = request(groupAddress, priority, ackRequest, GROUP_VALUE_WRITE);
    f.setDataShort(data);
    return f;
  }

  /**
   * @param data the value octets, sent after the APCI
   * @see #A_GroupValue_Write(int, int, int, boolean)
   */
  public static L_Data_cEMI A_GroupValue_Write(int groupAddress, int priority, byte[] data,
      boolean ackRequest) {
    L_Data_cEMI f = request(groupAddress, priority, ackRequest, GROUP_VALUE_WRITE);
    f.setDataLong(data);
    return f;
  }

  /**
   * @see #A_GroupValue_Write(int, int, int, boolean)
   */
  public static L_Data_cEMI A_GroupValue_Read(int groupAddress, int priority,
      boolean ackRequest) {
    return request(groupAddress, priority, ackRequest, GROUP_VALUE_READ);
  }

  private static L_Data_cEMI request(int groupAddress, int priority, boolean ackRequest,
      int apci) {
    L_Data_cEMI f = new L_Data_cEMI(cEMI.L_DATA_REQ);
    f.setDestination(groupAddress, true);
    f.setPriority(priority);
    f.setAckRequest(ackRequest);
    f.setAPCI(apci);
    return f;
  }
}
