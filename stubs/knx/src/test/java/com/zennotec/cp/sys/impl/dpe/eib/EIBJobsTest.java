package com.zennotec.cp.sys.impl.dpe.eib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zennotec.cp.sys.dpe.DPProtocolListener;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.lib.KNXRouterStat;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.Felix;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

import stubs.knx.KnxDataLink;

/**
 * The KNX jobs of the EIB communicator bundle under a framework with Event Admin, against the
 * KNX router stand-in: the router is configured from the CP-EIB tree as the link connects, and a
 * group write made meanwhile is held until the configuration is done.
 */
public class EIBJobsTest {

  private static Framework framework;
  private static Activator eib;
  private static KnxDataLink router;
  private static DPProtocolCommunicator comm;
  private static KNXRouterStat stat;
  private static final CountDownLatch knxUp = new CountDownLatch(1);
  private static final List<String> values = Collections.synchronizedList(new ArrayList<String>());
  /** Write 1 to 1/2/3, low priority. */
  private static final String HELD_WRITE = "11 00 9E E0 00 00 0A 03 01 00 81";

  @BeforeClass
  public static void start() throws Exception {
    Map<String, String> cfg = new HashMap<String, String>();
    cfg.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("knx").toString());
    cfg.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    cfg.put("felix.service.urlhandlers", "false");
    framework = new Felix(cfg);
    framework.start();
    BundleContext bc = framework.getBundleContext();
    new org.apache.felix.eventadmin.impl.Activator().start(bc);

    final Properties net = new Properties();
    net.put("IP", "127.0.0.1");
    net.put("NETMASK", "255.0.0.0");
    net.put("MAC", "00:11:22:33:44:55");
    bc.registerService(FirmwareHandler.class.getName(), (FirmwareHandler) () -> net, null);
    Hashtable<String, Object> topic = new Hashtable<String, Object>();
    topic.put(EventConstants.EVENT_TOPIC, "com/zennotec/knx/conn-up");
    bc.registerService(EventHandler.class.getName(), (EventHandler) e -> knxUp.countDown(), topic);

    new stubs.knx.Activator().start(bc);
    eib = new Activator();
    eib.start(bc);
    router = (KnxDataLink) service(bc, DataLink.class, "(driver.type=mbs.knx.datalink.weinzierl.fpid)");
    comm = (DPProtocolCommunicator) service(bc, DPProtocolCommunicator.class, "(communicator.type=knx)");
    stat = (KNXRouterStat) service(bc, KNXRouterStat.class, null);
    CPConfigurable config = (CPConfigurable) service(bc, CPConfigurable.class, "(appType=CP-EIB)");

    comm.registerDPComunicator((DPProtocolListener) (protocol, address, data, apci, sender, info) ->
        values.add(apci + " " + address + " " + KnxUtil.toHex(data) + " " + sender),
        new String[] {"1/2/3", "1/2/4"});
    config.setConfig(tree());
    comm.sendGroupValueWrite("1/2/3", new byte[] {1}, 3, "test", null);
    assertTrue("KNX up", knxUp.await(20, TimeUnit.SECONDS));
    // the held write goes out once the configuration is done
    for (int i = 0; i < 100 && !frames().contains(HELD_WRITE); i++) {
      Thread.sleep(50);
    }
  }

  @AfterClass
  public static void stop() throws Exception {
    eib.stop(framework.getBundleContext());
    framework.stop();
    framework.waitForStop(5000);
  }

  private static Object service(BundleContext bc, Class<?> type, String filter) throws Exception {
    ServiceReference[] refs = bc.getServiceReferences(type.getName(), filter);
    return bc.getService(refs[0]);
  }

  private static ConfigNode node(String name, Object... keysAndValues) {
    ConfigNode n = new ConfigNode();
    n.setName(name);
    for (int i = 0; i < keysAndValues.length; i += 2) {
      n.setProperty((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return n;
  }

  private static ConfigNode tree() {
    StringBuffer table = new StringBuffer();
    for (int i = 0; i < 4096; i++) {
      table.append("FF");
    }
    ConfigNode root = node("CP-EIB", "ACTIVE", Boolean.TRUE, "PHYSICAL_ADDR", "1.1.250",
        "FRIENDLY_NAME", "Panel in the first floor", "FILTER_TABLE", table.toString());
    root.addChild(node("1/2/3", "$TYPE", "UINT1", "$INFO", "Light", "$FUNCTION", "1.001"));
    root.addChild(node("1/2/4", "$TYPE", "UINT16", "$INFO", "Temperature", "$FUNCTION", "9.001"));
    return root;
  }

  private static List<String> frames() {
    List<String> hex = new ArrayList<String>();
    for (byte[] f : router.getRequests()) {
      hex.add(KnxUtil.toHex(f));
    }
    return hex;
  }

  /** The MAC address write ends the configuration. */
  private static int lastConfigFrame() {
    return frames().indexOf("F6 00 0B 01 40 10 01 00 11 22 33 44 55");
  }

  private static void waitForFrames(int count) throws InterruptedException {
    for (int i = 0; i < 100 && router.getRequests().size() < count; i++) {
      Thread.sleep(50);
    }
  }

  @Test(timeout = 5000)
  public void routerIsConfiguredFromTheTree() {
    List<String> hex = frames();
    assertTrue(hex.contains("F6 00 0B 01 34 10 01 11 FA"));
    // the friendly name in three slices of ten
    assertTrue(hex.contains("F6 00 0B 01 4C A0 0B 68 65 20 66 69 72 73 74 20 66"));
    assertTrue(hex.contains("F6 00 0B 01 42 10 01 E0 00 17 0C"));
    assertTrue(hex.contains("F6 00 0B 01 39 10 01 7F 00 00 01"));
    // the filter table lets every group address pass
    boolean filter = false;
    for (String f : hex) {
      filter |= f.startsWith("F1 23 FF FF") && f.length() == 3 * 4098 - 1;
    }
    assertTrue(filter);
  }

  @Test(timeout = 5000)
  public void mediumReadReportsKnxUp() {
    assertTrue(frames().contains("FC 00 08 01 33 10 01"));
    assertEquals(0, knxUp.getCount());
    assertEquals("true", System.getProperty("com/zennotec/knx"));
  }

  @Test(timeout = 5000)
  public void groupWriteIsHeldUntilTheRouterIsConfigured() {
    List<String> hex = frames();
    int write = hex.indexOf(HELD_WRITE);
    assertTrue(lastConfigFrame() > 0);
    assertTrue("write at " + write, write > lastConfigFrame());
  }

  @Test(timeout = 10000)
  public void groupValuesAreWrittenAndRead() {
    assertTrue(values.contains("128 1/2/3 01 test"));
    assertArrayEquals(new byte[] {1}, comm.readGroupValue("1/2/3"));
    comm.sendGroupValueWrite("1/2/4", new byte[] {0x0C, 0x33}, 1, "test", null);
    assertArrayEquals(new byte[] {0x0C, 0x33}, comm.readGroupValue("1/2/4"));
    assertTrue(frames().contains("11 00 96 E0 00 00 0A 04 03 00 80 0C 33"));
  }

  @Test(timeout = 10000)
  public void statisticsCountSinceTheLastRead() throws InterruptedException {
    stat.getTxToKNX();
    stat.getTxToIP();
    int count = router.getRequests().size();
    // the router takes the read and answers it
    comm.sendGroupValueRead("1/2/3", 3);
    waitForFrames(count + 1);
    assertEquals(1, stat.getTxToKNX());
    assertEquals(1, stat.getTxToIP());
    assertEquals(0, stat.getLostIP());
  }

  @Test(timeout = 5000)
  public void groupReadOfATwoByteValueReachesTheListeners() throws Exception {
    // another device reads 1/2/4 (UINT16)
    Map<String, Object> props = new HashMap<String, Object>();
    props.put("frame", L_Data_cEMI.fromByteArray(
        new byte[] {0x29, 0, (byte) 0xBC, (byte) 0xE0, 0x11, 0x01, 0x0A, 0x04, 0x01, 0, 0}));
    EventAdmin ea = (EventAdmin) service(framework.getBundleContext(), EventAdmin.class, null);
    ea.sendEvent(new Event("com/zalnoren/mbs/services/knx/layerData/FrameEvent", props));
    assertTrue(values.toString(), values.contains("0 1/2/4 00 null"));
  }
}
