package stubs.firmware;

import com.zennotec.cp.sys.firmware.FirmwareHandler;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Properties;

/**
 * Stand-in for the panel firmware's service: reports the network settings of this machine's first
 * running, non-loopback interface with an IPv4 address (IP, NETMASK, MAC), as java.net sees them.
 * java.net tells neither the gateway nor DHCP, so GW and DHCP are left out (a manual assignment).
 */
public class Firmware implements FirmwareHandler {

  public Properties getCurrentNetworkInfo() {
    Properties props = new Properties();
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!ni.isUp() || ni.isLoopback()) {
          continue;
        }
        for (InterfaceAddress a : ni.getInterfaceAddresses()) {
          if (a.getAddress() instanceof Inet4Address) {
            int mask = a.getNetworkPrefixLength() == 0 ? 0 : -1 << (32 - a.getNetworkPrefixLength());
            props.put("IP", a.getAddress().getHostAddress());
            props.put("NETMASK", (mask >>> 24) + "." + (mask >> 16 & 255) + "." + (mask >> 8 & 255) + "." + (mask & 255));
            byte[] hw = ni.getHardwareAddress();
            if (hw != null && hw.length == 6) {
              props.put("MAC", String.format("%02X:%02X:%02X:%02X:%02X:%02X", hw[0], hw[1], hw[2], hw[3], hw[4], hw[5]));
            }
            return props;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return props;
  }
}
