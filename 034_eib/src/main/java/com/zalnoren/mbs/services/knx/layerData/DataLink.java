package com.zalnoren.mbs.services.knx.layerData;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.io.IOException;

/**
 * A data link to a KNX interface, registered as a service; the property "driver.type" names the
 * driver. The link posts on Event Admin:
 * <ul>
 * <li><code>com/zalnoren/mbs/services/knx/layerData/ConnectEvent</code> once connected,</li>
 * <li><code>com/zalnoren/mbs/services/knx/layerData/DisconnectEvent</code> once the connection is
 * lost or closed,</li>
 * <li><code>com/zalnoren/mbs/services/knx/layerData/FrameEvent</code> with the property "frame"
 * (an {@link L_Data_cEMI} or a management frame) for each frame the interface delivers.</li>
 * </ul>
 */
public interface DataLink {

  public void connect() throws IOException, InterruptedException;

  public void disconnect() throws IOException, InterruptedException;

  public void reset() throws IOException, InterruptedException;

  public boolean isConnected();

  /**
   * Hands a frame to the interface.
   *
   * @return whether the interface took the frame
   */
  public boolean dataRequest(cEMI frame) throws IOException, InterruptedException;

  /**
   * @return the external message interface the link speaks: 1 EMI1, 2 EMI2, 3 cEMI
   */
  public int getEMIType();

  public boolean isGroupCacheEnabled();

  /**
   * @return the last frame the interface's group cache holds for the group address, null for
   *         none
   */
  public L_Data_cEMI queryGroupCache(int groupAddress);
}
