package stubs.knx;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.Mgmt_cEMI;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Stand-in for the KNX IP router module of the panel behind its cEMI data link driver. It keeps
 * the last value of each group address and the properties written to it, and answers on Event
 * Admin as the driver does: connecting posts the connect event; an L_Data write comes back as
 * its confirmation; a group read of a known address is answered with a response; a property
 * write is confirmed and a property read answered with the value (the medium reads TP, the
 * statistics count the group frames taken and answered).
 */
public class KnxDataLink implements DataLink {

  private static final String TOPIC = "com/zalnoren/mbs/services/knx/layerData/";

  private final BundleContext bc;
  private volatile boolean connected;
  private final Map<Integer, L_Data_cEMI> groupValues = new HashMap<Integer, L_Data_cEMI>();
  private final Map<String, byte[]> properties = new HashMap<String, byte[]>();
  private final List<byte[]> requests = new ArrayList<byte[]>();
  private int txToKnx;
  private int txToIp;

  public KnxDataLink(BundleContext bc) {
    this.bc = bc;
  }

  public void connect() {
    connected = true;
    post("ConnectEvent", null);
  }

  public void disconnect() {
    connected = false;
    post("DisconnectEvent", null);
  }

  public synchronized void reset() {
    groupValues.clear();
    properties.clear();
  }

  public boolean isConnected() {
    return connected;
  }

  public synchronized boolean dataRequest(cEMI frame) {
    if (!connected) {
      return false;
    }
    // the frame as it went out: the sender may reuse the object
    requests.add(frame.toByteArray());
    if (frame instanceof L_Data_cEMI) {
      groupFrame((L_Data_cEMI) frame);
    } else if (frame instanceof Mgmt_cEMI) {
      propertyFrame((Mgmt_cEMI) frame);
    }
    // any other frame (the filter table) is taken without an answer
    return true;
  }

  /**
   * @return the octets of the frames taken so far, in order
   */
  public synchronized List<byte[]> getRequests() {
    return new ArrayList<byte[]>(requests);
  }

  private void groupFrame(L_Data_cEMI req) {
    txToKnx++;
    byte[] raw = req.toByteArray();
    int apci = req.getAPCI();
    if (apci == 0x80 || apci == 0x40) {
      raw[0] = (byte) cEMI.L_DATA_CON;
      L_Data_cEMI con = L_Data_cEMI.fromByteArray(raw);
      groupValues.put(req.getDestination(), con);
      if (apci == 0x80) {
        post("FrameEvent", con);
      }
    } else if (apci == 0 && groupValues.containsKey(req.getDestination())) {
      L_Data_cEMI value = groupValues.get(req.getDestination());
      raw[0] = (byte) cEMI.L_DATA_IND;
      L_Data_cEMI res = L_Data_cEMI.fromByteArray(raw);
      res.setAPCI(0x40);
      if (value.getFrameLength() > 1) {
        res.setDataLong(value.getDataLong());
      } else {
        res.setDataShort(value.getDataShort());
      }
      txToIp++;
      post("FrameEvent", res);
    }
  }

  private void propertyFrame(Mgmt_cEMI req) {
    byte[] raw = req.toByteArray();
    // object type, instance, property, elements and start index
    String key = KnxUtil.toHex(Arrays.copyOfRange(raw, 1, 7));
    if (req.getMessageCode() == cEMI.M_PROPWRITE_REQ) {
      properties.put(key, req.getData());
      raw[0] = (byte) cEMI.M_PROPWRITE_CON;
      post("FrameEvent", Mgmt_cEMI.fromByteArray(raw));
    } else if (req.getMessageCode() == cEMI.M_PROPREAD_REQ) {
      byte[] value = readProperty(req.getInterfaceObjectType(), req.getPropertyID(), key);
      raw[0] = (byte) cEMI.M_PROPREAD_CON;
      Mgmt_cEMI con = Mgmt_cEMI.fromByteArray(raw);
      if (value == null) {
        // no elements: the property does not exist (error code 7, void data point)
        con.setNumberOfElements(0);
        value = new byte[] {7};
      }
      con.setData(value);
      post("FrameEvent", con);
    }
  }

  private byte[] readProperty(int objectType, int propertyId, String key) {
    if (objectType == 8 && propertyId == 0x33) {
      // PID_MEDIUM_TYPE: bit field, 0x02 = TP1
      return new byte[] {0, 0x02};
    }
    if (objectType == 0x0B && (propertyId == 0x48 || propertyId == 0x49)) {
      // nothing is lost here
      return new byte[2];
    }
    if (objectType == 0x0B && (propertyId == 0x4A || propertyId == 0x4B)) {
      int n = propertyId == 0x4A ? txToIp : txToKnx;
      return new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }
    return properties.get(key);
  }

  private void post(String topic, cEMI frame) {
    ServiceReference ref = bc.getServiceReference(EventAdmin.class.getName());
    if (ref == null) {
      return;
    }
    EventAdmin ea = (EventAdmin) bc.getService(ref);
    Hashtable props = new Hashtable();
    if (frame != null) {
      props.put("frame", frame);
    }
    ea.postEvent(new Event(TOPIC + topic, (Dictionary) props));
    bc.ungetService(ref);
  }

  public int getEMIType() {
    return 3;
  }

  public boolean isGroupCacheEnabled() {
    return false;
  }

  public L_Data_cEMI queryGroupCache(int groupAddress) {
    return null;
  }
}
