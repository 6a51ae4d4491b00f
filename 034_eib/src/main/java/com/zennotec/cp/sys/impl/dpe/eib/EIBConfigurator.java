/*
 * Keeps a KNX router and the local group-address tables in step with the configuration tree held
 * by the superclass. On each configuration change, configurationUpdated clears and refills the
 * EIBCommunicator tables (types, functions, short addresses, address and description arrays),
 * switches the group-address filter on or off, and has mapAll register a DPT per address with the
 * DPTMapper. Router settings go out as property-write frames through the DataLink on low-priority
 * background threads, with the filter stopping traffic during each write. OSGi events trigger
 * these sends, a one-shot timer re-arms itself to read the media frame repeatedly, and the
 * statistics getters read router counters and return the change since the previous call. knxLock
 * serializes router access, and the static EIBCommunicator.mObject/mFrame pair carries the reply
 * handshake.
 */
package com.zennotec.cp.sys.impl.dpe.eib;

import com.zennotec.cp.sys.config.BinCPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPFunction;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.lib.KNXRouterStat;
import com.zennotec.cp.sys.utils.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.Mgmt_cEMI;
import com.zalnoren.mbs.services.knx.dpt.BYTE3;
import com.zalnoren.mbs.services.knx.dpt.DPT;
import com.zalnoren.mbs.services.knx.dpt.DPT1BitControlled;
import com.zalnoren.mbs.services.knx.dpt.DPT2ByteFloatValue;
import com.zalnoren.mbs.services.knx.dpt.DPT2ByteSignedValue;
import com.zalnoren.mbs.services.knx.dpt.DPT2ByteUnsignedValue;
import com.zalnoren.mbs.services.knx.dpt.DPT3BitControlled;
import com.zalnoren.mbs.services.knx.dpt.DPT4ByteFloatValue;
import com.zalnoren.mbs.services.knx.dpt.DPT4ByteSignedValue;
import com.zalnoren.mbs.services.knx.dpt.DPT4ByteUnsignedValue;
import com.zalnoren.mbs.services.knx.dpt.DPT8BitSignedValue;
import com.zalnoren.mbs.services.knx.dpt.DPT8BitUnsignedValue;
import com.zalnoren.mbs.services.knx.dpt.DPTBoolean;
import com.zalnoren.mbs.services.knx.dpt.DPTDate;
import com.zalnoren.mbs.services.knx.dpt.DPTException;
import com.zalnoren.mbs.services.knx.dpt.DPTString;
import com.zalnoren.mbs.services.knx.dpt.DPTTime;
import com.zalnoren.mbs.services.knx.dpt.mapper.DPTMapper;
import com.zalnoren.mbs.services.knx.dpt.mapper.DPTMappingException;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Serves as the configurable node for its application type, the OSGi event handler for link
 * connect and disconnect, the source of router statistics, and the listener for the periodic media
 * read.
 */
public class EIBConfigurator 
         extends BinCPConfigurable
         implements EventHandler, KNXRouterStat, TimerListener 
{
  /**
   * Application type handed to the superclass constructor together with -1.
   */
  public static final String EIBCOMM_APPTYPE = "CP-EIB";

  private EIBCommunicator eibComm;
  private GroupAddressFilter gafilter;
  private DPTMapper mapper;
  /**
   * Holds each name passed to mapper.map, including names rewritten to hex form, so unmapAll can
   * undo exactly those mappings.
   */
  private Vector mappedAddresses;
  private DataLink dLink;
  /**
   * Six serial bytes, filled on the first net-configuration send from a system property and then
   * reused on every later send.
   */
  private byte[] atmel_serial;
  private BundleContext bc;
  /**
   * Serializes every router exchange: both configuration sends, the counter reads, the timer's
   * media read and replacement of the data link.
   */
  private Object knxLock = new Object();
  /**
   * System property holding the serial string that sendNetConfiguration0 parses.
   */
  private static final String SERIAL_NUM_PROP ="bje.cp.atmel.serial";

  // WHEN SET, CONFIGURATION UPDATES ARE IGNORED
  boolean ignoreEvent = false;

  /**
   * Event id used both when adding and when removing this listener on the shared timer, so the two
   * calls must keep the same value.
   */
  private static final int MEDIA_READ_EVENT = 123;
  /**
   * Milliseconds between media reads, taken from an Integer system property; 10000 (ten seconds)
   * applies when the property is absent.
   */
  private static final int MEDIA_READ_PERIOD = Integer.getInteger("bje.dpe.media.read", 10000).intValue();
  /**
   * A single read-request frame, set up in the constructor and reused for the first media read and
   * for every timer tick.
   */
  Mgmt_cEMI mediaFrame = new Mgmt_cEMI(cEMI.M_PROPREAD_REQ); // MEDIUM TYPE READ

  //********************************** counter state variables ***************************
  private int lastLostIP = 0;
  /**
   * This field and the three around it keep the last raw counter value so each getter can return a
   * difference; connect and disconnect events reset all four to zero.
   */
  private int lastLostKNX = 0;
  private int lastTxToIP = 0;
  private int lastTxToKNX = 0;

  /**
   * The back-link is set on the communicator before configurationUpdated runs; root may still be
   * null here, and isKNXActive then reports inactive, so no router traffic starts from the
   * constructor.
   */
  public EIBConfigurator(EIBCommunicator eibComm, GroupAddressFilter filter, BundleContext bx)
  {
    super(EIBCOMM_APPTYPE, -1);
    bc = bx;
    this.eibComm = eibComm;
    gafilter = filter;
    // Two-way link: the communicator gets a reference back to this configurator.
    eibComm.eibConf = this;

    // PREPARE THE PREDEFINED MEDIA-FRAME:
    mediaFrame.setObjectInstance(1);
    mediaFrame.setNumberOfElements(1);
    mediaFrame.setStartIndex(1);
    mediaFrame.setInterfaceObjectType(0x08);
    mediaFrame.setPropertyID(0x33);
    // A read request carries no payload, so the data is cleared; the remaining fields stay fixed
    // for the life of the object.
    mediaFrame.setData(null);

    // Builds the communicator tables and mappings from whatever configuration exists at
    // construction time.
    configurationUpdated();
  }

  // ************* CHANGE THE MAPED CU ID'S FOR EIBPACKET ************
  void mapCUs(DPTMapper mapper)
  {
    // Only the first mapper is taken; a second call while one is set is ignored, so unmapCUs must
    // run before a different mapper can be installed.
    if (this.mapper != null) return;
    this.mapper = mapper;
    mapAll();
  }

  // ************ UNAMP ALL CU ID's FOR EIBPACKET **********
  void unmapCUs()
  {
    // Runs before the field is cleared because unmapAll returns early when mapper is null and
    // would leave the old mappings in place.
    unmapAll();
    this.mapper = null;
  }

  private void unmapAll()
  {
    // When createCU is false, mapAll maps nothing either, so there is nothing to undo.
    if (Activator.createCU==false) return;
    if (mappedAddresses==null ||
        mapper==null) return;

    Enumeration addrs = mappedAddresses.elements();
    while (addrs.hasMoreElements())
    {
      mapper.unmap((String)addrs.nextElement());
    }
    // Clearing instead of discarding lets mapAll reuse the vector, since it only allocates one
    // when the field is null.
    mappedAddresses.clear();

    if (EIBCommLog.isDebugOn(EIBCommLog.EIB_INIT_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_INIT_LEVEL, "All mapped addresses are UNMAPED!");
  }

  /**
   * Builds one DPT per child of the configuration node from its $TYPE and $FUNCTION and registers
   * it under the address name. The outer catch also takes the IllegalArgumentException thrown for
   * a missing or unknown type, which ends the loop: earlier children stay mapped and recorded,
   * later ones are skipped.
   */
  private void mapAll()
  {
    try
    {
      ConfigNode config = getConfig();
      // Any of these three guards means no mapping at all: no configuration, CU creation switched
      // off, or no mapper installed yet.
      if (config==null) return;
      if (Activator.createCU == false) return;
      if (mapper==null) return;

      int childLen = config.getChildrenCount();
      if (mappedAddresses==null)
      {
        // Capacity only matches the first configuration seen; later calls reuse the existing
        // vector.
        mappedAddresses = new Vector(childLen);
      }

      // PREPARE DataProcessingUnits
      for (int i=0; i<childLen; i++)
      {
        ConfigNode addrConfig = config.getChildAt(i);
        String address = addrConfig.getName();
        String info = (String)addrConfig.getProperty("$INFO");
        String type = (String)addrConfig.getProperty("$TYPE");
        String function = (String)addrConfig.getProperty("$FUNCTION");
        DPT dpt = null;

        // A child without $TYPE is logged and aborts the remaining mapping through the outer
        // catch.
        if (type==null)
        {
          EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.EIB_INIT_LEVEL, "Not supported DPT type: "+type+" for GA: "+address,null);
          throw new IllegalArgumentException("Not supported DPT type: "+type+" for GA: "+address);
        }

        // The 1-, 2- and 4-bit types ignore $FUNCTION; the wider types read a main and sub number
        // from it to pick the DPT variant.
        if ("UINT1".equals(type))
        {
          // BOOLEAN
          dpt = new DPTBoolean(true);
        }
        else if ("UINT2".equals(type))
        {
          // 1 BIT CONTROLLED TYPE
          dpt = new DPT1BitControlled(true, true);
        }
        else if ("UINT4".equals(type))
        {
          // 3 BIT CONTROLLED
          dpt = new DPT3BitControlled(true, (byte)1, 7);
        }
        else if ("UINT8".equals(type))
        {
          // getFunction yields {main, sub}; main picks the variant and sub goes to the
          // constructor. For example "9.001" parses to [9, 1], though under UINT8 only 5 and 6 are
          // matched, and a missing function gives [-1, -1] and the default branch.
          int[] dtype = getFunction(function);
          switch(dtype[0])
          {
            case 5:
              // 8 BIT UNSIGNED
              dpt = new DPT8BitUnsignedValue(0, dtype[1]);
              break;
            case 6:
              // 8 BIT SIGNED
              dpt = new DPT8BitSignedValue((byte)0, dtype[1]);
              break;
            default:
              // UNSIGNED (NO UNITS)
              dpt = new DPT8BitUnsignedValue(0);
              break;
          }
        }
        else if ("UINT16".equals(type))
        {
          // Under UINT16, function "9.001" gives [9, 1] and so DPT2ByteFloatValue(0f, 1); "7.005"
          // gives DPT2ByteUnsignedValue(0, 5).
          int[] dtype = getFunction(function);
          switch(dtype[0])
          {
            case 7:
              // 16 BIT UNSIGNED
              dpt = new DPT2ByteUnsignedValue(0, dtype[1]);
              break;
            case 8:
              // 16 BIT SIGNED
              dpt = new DPT2ByteSignedValue(0, dtype[1]);
              break;
            case 9:
              // FLOAT
              dpt = new DPT2ByteFloatValue(0f, dtype[1]);
              break;
            default:
              // UNSIGNED (NO UNITS)
              dpt = new DPT2ByteUnsignedValue(0);
              break;
          }
        }
        else if ("BYTE3".equals(type))
        {
          // The time and date constructors can throw DPTException; the catch below falls back to a
          // raw three-byte value, so every BYTE3 entry still gets a DPT.
          try
          {
            int[] dtype = getFunction(function);
            switch(dtype[0])
            {
              case 10:
                // TIME
                dpt = new DPTTime(0, 0, 0, 0);
                break;
              case 11:
                // DATE
                dpt = new DPTDate(1, 1, 0);
                break;
              default:
                // Any BYTE3 function other than 10 or 11, including none, maps to three raw bytes.
                dpt = new BYTE3(new byte[3]);
                break;
            }
          }
          catch(DPTException ex)
          {
            // TODO: MAKE MORE RELEVAND ERROR CODE or HANDLE KNX EXCEPTION
            EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.EIB_INIT_LEVEL, "Unexpected exception for byte3.", ex);
            dpt = new BYTE3(new byte[3]);
          }
        }
        else if ("FLOAT".equals(type))
        {
          // The FLOAT type picks one of the 4-byte variants, with main numbers 12, 13 and 14
          // choosing unsigned, signed and float.
          int[] dtype = getFunction(function);
          switch(dtype[0])
          {
            case 12:
              // UNSIGNED 4 BYTE
              dpt = new DPT4ByteUnsignedValue(0L, dtype[1]);
              break;
            case 13:
              // SIGNED 4 BYTE
              dpt = new DPT4ByteSignedValue(0, dtype[1]);
              break;
            case 14:
              // FLOAT
              dpt = new DPT4ByteFloatValue(0f, dtype[1]);
              break;
            default:
              // UNSIGNED 4 BYTE (NO UNITS)
              dpt = new DPT4ByteUnsignedValue(0L);
              break;
          }
        }
        else if ("MAXDATA".equals(type))
        {
          // MAXDATA starts out as an empty string value.
          dpt = new DPTString("");
        }
        else
        {
          // Any other type string is logged and, through the outer catch, stops mapping of the
          // remaining children.
          EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.EIB_INIT_LEVEL, "Not supported DPT type: "+type,null);
          throw new IllegalArgumentException("Not supported DPT type: "+type);
        }

        // NOW REGISTER THE MAAPING:
        try
        {
          // Addresses whose numeric form is below 0x8000 keep their configured name; higher ones
          // are renamed to a 0x-prefixed lowercase hex string, e.g. a value of 0x8001 becomes
          // "0x8001".
          String adName = address;
          int inta = KnxUtil.toAddress(address);
          if (inta>=0x8000)
          {
            adName = Integer.toHexString(inta);
            for (int j=adName.length(); j<4; j++)
            {
              adName='0'+adName;
            }
            adName = "0x"+adName;
          }
          // The name is recorded only after map returns normally, so a failed mapping is never
          // passed to unmap later.
          mapper.map(adName, 3, dpt, info);
          mappedAddresses.addElement(adName);
        }
        catch(DPTMappingException e)
        {
          // A mapping failure is local to this address; the loop goes on with the next child.
          EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.EIB_INIT_LEVEL, e.getMessage(), e);
        }
      }
    }
    catch(Exception ex)
    {
      EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.EIB_INIT_LEVEL, "Error while mapping: "+ex.getMessage(), ex);
    }
  }

  /**
   * PRIVATE UTILITY FUNCTION TO SPLIT FUNCTION INFO TO TOKENS
   */
  private int[] getFunction(String func)
  {
    // Starts from {-1, -1} so a missing or unparsable part falls to the default branch of the
    // switch. Tokens split on dots and spaces; "5" fills type[0]=5, then the second nextToken
    // throws and the catch returns [5, -1], while "abc" returns [-1, -1].
    int[] type = {-1,-1};
    if (func==null) return type;
    try
    {
      StringTokenizer sTok = new StringTokenizer(func, ". ");
      type[0] = Integer.parseInt(sTok.nextToken());
      type[1] = Integer.parseInt(sTok.nextToken());
    }
    catch(Exception ex)
    {
      EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.EIB_INIT_LEVEL, "Unable to parse function: "+func, ex);
    }
    return type;
  }

  // ******** IMPLEMENT CONFIGURATION-HANDLING FOR MBSCP: **********************
  protected void configurationUpdated()
  {
    // Suppresses the whole rebuild: the tables, the filter state and the mappings all stay as they
    // were.
    if (ignoreEvent == true) return;
    // RESTART EIBCommunicator:
    eibComm.shortAddr.clear();
    eibComm.groupAddressTypes.clear();
    eibComm.functionList.clear();
    eibComm.groupAddressValues.clear();
    eibComm.groupAddresses = null;
    eibComm.descriptions = null;
    eibComm.boot = true;

    // Read once and used for the whole rebuild, so the filter, the sends and the tables all work
    // from the same snapshot.
    ConfigNode config = getConfig();

    if (EIBCommLog.isDebugOn(EIBCommLog.EIB_INIT_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_INIT_LEVEL, "Start UPDATEING configuration...\n"+config);

    // FIRST UNMAP ALL MAPPED ADRESSES (ready for new or empty maping)
    unmapAll();

    // START FILTERING BEFORE CHANGING THE GA IN KNX ROUTER
    boolean oldActive = gafilter.isActive();
    // Computed from the current root: the filter is switched by the new state, and the old state
    // decides below whether a send happens.
    boolean newActive = isKNXActive();

    // Turning KNX off also stops the periodic media read, since that read talks to the router.
    if (newActive == false)
    {
      Timer t = Activator.getTimer();
      if (t != null) t.removeListener(this, MEDIA_READ_EVENT);
      if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Periodical read of PID_MEDIUM_TYPE stopped.");
    }
    // Set before the null-configuration return, so the filter follows the active flag even when no
    // configuration exists.
    gafilter.setActive(newActive);

    // Without configuration the tables stay empty, nothing is mapped and nothing is sent to the
    // router.
    if (config==null) return;

    if (EIBCommLog.isDebugOn(EIBCommLog.EIB_INIT_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_INIT_LEVEL ,"Configuration Updated. Sending KNX configs to KNX router...");

    // When the active flag flips in either direction, this method sends nothing. The send runs on
    // its own thread, so it can overlap the table rebuild below.
    if (oldActive == newActive)
    {
      // PREVENT MULTIPLE sendAllConf TO OCCUR
      sendAllConfiguration();
    }

    // Both arrays are indexed by child position, so groupAddresses[i] and descriptions[i] describe
    // the same address.
    int childLen = config.getChildrenCount();
    eibComm.groupAddresses = new String[childLen];
    eibComm.descriptions = new String[childLen];

    for (int i=0; i<childLen; i++)
    {
      ConfigNode addrConfig = config.getChildAt(i);
      String address = addrConfig.getName();
      try
      {
	eibComm.groupAddresses[i] = "knx://"+address;
	eibComm.descriptions[i] = (String)addrConfig.getProperty("$INFO");
        String type = (String)addrConfig.getProperty("$TYPE");
        // A missing type here escapes through the rewrap below as an IllegalArgumentException,
        // which stops registration of later children and skips mapAll; the caller, including the
        // constructor, receives it.
        if (type==null)
        {
          EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.EIB_INIT_LEVEL, "Not supported DPT type: "+type+" for GA: "+address,null);
          throw new IllegalArgumentException("Not supported DPT type: "+type+" for GA: "+address);
        }
        // Only the 1-, 2- and 4-bit types are added to shortAddr; every type gets an entry in
        // groupAddressTypes.
        if ("UINT1".equals(type) ||
            "UINT2".equals(type) ||
            "UINT4".equals(type))
        {
          eibComm.shortAddr.add(address);
        }
        eibComm.groupAddressTypes.put(address, type);
        // CREATE THE DPFUNCTION TO GENERATE OUTPUT EVENTS ASYNCHRONOUSLY
        DPFunction func = new DPFunction(type, (String)addrConfig.getProperty("$FUNCTION"), eibComm.descriptions[i], address, eibComm);
        eibComm.functionList.put(eibComm.groupAddresses[i], func);
      }
      catch (RuntimeException t)
      {
        // Rewraps with the address, exception class and message so the failing child can be
        // identified; the original exception is not attached as the cause.
        throw new IllegalArgumentException(
          "Cannot register GroupAddress: "+address+", cause: "+t.getClass()+":"+t.getMessage()
        );
      }
    }

    // CREATE VIRTUAL CU FOR EIBPACKET
    mapAll();
  }

  public boolean isKNXActive()
  {
    // True only with a root, an ACTIVE flag that is not false (absent counts as TRUE) and a
    // non-empty PHYSICAL_ADDR; for example ACTIVE absent and PHYSICAL_ADDR "1.1.5" gives true,
    // while a missing PHYSICAL_ADDR falls back to "" and gives false.
    if (root == null) return false;
    Boolean actB = (Boolean)getProperty("ACTIVE", Boolean.TRUE);
    String physAddress = (String)getProperty("PHYSICAL_ADDR", "");
    return (actB.booleanValue() && physAddress.equals("") == false);
  }

  public void setDataLink(DataLink dataLink)
  {
    // Taking knxLock makes the swap wait for any running send or read; null is accepted, and the
    // guards in the send and read methods then stop further router traffic.
    synchronized(knxLock)
    {
      dLink = dataLink;
    }
  }

  private void sendAllConfiguration()
  {
    // Both guards are checked on the calling thread; the worker thread checks root again because
    // the KNX part needs it and the net part does not.
    if (isKNXActive() == false) return;
    if (dLink == null) return;

    final Runnable r = new Runnable()
    {
      public void run()
      {
        // Traffic stays stopped while both property sets are written; each part takes knxLock
        // itself, so the thread can block behind a counter read or a media read.
        gafilter.stopTraffic();
        if (root != null) sendKNXConfiguration0();
        sendNetConfiguration0();
        gafilter.allowTraffic();
      }
    };
    // Runs at minimum priority because the KNX part sleeps six seconds and waits up to two seconds
    // per frame.
    Thread t = new Thread(r, "BJE: sendAllConfiguration");
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }

  private void sendKNXConfiguration()
  {
    if (isKNXActive() == false) return;
    // Unlike the combined send, this one needs root up front, since it writes only the KNX part.
    if (dLink == null || root == null) return;

    final Runnable r = new Runnable()
    {
      public void run()
      {
        gafilter.stopTraffic();
        sendKNXConfiguration0();
        gafilter.allowTraffic();
      }
    };
    Thread t = new Thread(r, "BJE: sendKNXConfiguration");
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }

  private void sendNetConfiguration()
  {
    // Used by handleEvent for any topic other than connect or disconnect.
    if (isKNXActive() == false) return;
    if (dLink == null) return;

    final Runnable r = new Runnable()
    {
      public void run()
      {
        gafilter.stopTraffic();
        sendNetConfiguration0();
        gafilter.allowTraffic();
      }
    };
    Thread t = new Thread(r, "BJE: sendNetConfiguration");
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }

  //****************************EVENT HANDLING IMPL-TION *****************************
  public void handleEvent(Event ev)
  {
    // Topics are compared as exact strings; anything unmatched is treated as a network change.
    String topic = ev.getTopic();
    if (topic.equals("com/zalnoren/mbs/services/knx/layerData/ConnectEvent")) {
      // Zeroing the counters means the first statistics read after a reconnect returns the
      // router's full current count, not a difference.
      lastLostIP = 0;
      lastLostKNX = 0;
      lastTxToIP = 0;
      lastTxToKNX = 0;
      if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Received Topic CONNECT. Show message + Send all configs.");
      sendAllConfiguration();
    } else if (topic.equals("com/zalnoren/mbs/services/knx/layerData/DisconnectEvent")) {
      // On disconnect the periodic read stops and the counters reset, and no configuration is
      // sent.
      Timer t = Activator.getTimer();
      if (t != null) {
        t.removeListener(this, MEDIA_READ_EVENT);
        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Periodical read of PID_MEDIUM_TYPE stopped.");
      }
      lastLostIP = 0;
      lastLostKNX = 0;
      lastTxToIP = 0;
      lastTxToKNX = 0;
      if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Received Topic DISCONNECT. Show only message.");
      eibComm.setKNXState(false);
    } else {
      // Only the network part is resent, without stopping the media timer or touching the
      // counters.
      if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Received NETWORK changes event. Send net config.");
      sendNetConfiguration();
    }
  }

  //*********************SEND CONFIGURATION TO KNX-ROUTER*****************************
  private Object getProperty(String key, Object def)
  {
    // Reads root directly, so callers must already know root is non-null, which isKNXActive and
    // the send guards check; the default applies only when the key is absent.
    Object o = root.getProperty(key);
    if (o==null) o=def;
    return o;
  }

  /**
   * Reuses one frame for every write, changing only the fields that differ each time, so values
   * set for one write carry over into the next. That is why the element count and start index are
   * put back after the friendly-name writes. The whole run, including the six-second pause, holds
   * knxLock.
   */
  private void sendKNXConfiguration0()
  {
    synchronized(knxLock)
    {
      if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Start sendKNXConfiguration0...");

      try
      {
        Mgmt_cEMI conFrame = new Mgmt_cEMI(cEMI.M_PROPWRITE_REQ); // Mgmt_WriteProperty
        conFrame.setObjectInstance(1);
        conFrame.setNumberOfElements(1);
        conFrame.setStartIndex(1);
        conFrame.setInterfaceObjectType(0x0b);

        // NOW SEND THE PROPERTIES:

        // ******************* PHYSICAL Address: **************************
        conFrame.setPropertyID(0x34);
        try
        {
          // A PHYSICAL_ADDR that fails to parse is logged, and only this write is skipped.
          conFrame.setData(KnxUtil.fromPhysicalAddress((String)getProperty("PHYSICAL_ADDR", "1.1.0")));
          if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "PHYSICAL_ADDR WRITE: "+conFrame);
          sendAndReceive(conFrame);
        }
        catch(Exception e)
        {
          EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Error parsing physical address: "+(String)getProperty("PHYSICAL_ADDR", "1.1.0"), e);
        }

        // Read straight from root with no default; when absent, no write is made for this
        // property.
        String addPhysAddress = (String)root.getProperty("$ADD_PHYSICAL_ADDR");
        if (addPhysAddress!=null)
        {
          conFrame.setPropertyID(0x35);
          try
          {
            conFrame.setData(KnxUtil.fromPhysicalAddress(addPhysAddress));
            if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "ADD_PHYSICAL_ADDR WRITE: "+conFrame);
            sendAndReceive(conFrame);
          }
          catch(Exception e)
          {
            EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Error parsing add physical address: "+addPhysAddress, e);
          }
        }

        // *********** SYSTEM-ID: ******************************************
        String sysId = (String)getProperty("SYS_ID", "255");
        // getProperty supplies "255" when the key is absent, so this branch always runs.
        if (sysId != null)
        {
          // The interface object type changes here and stays changed for the following writes
          // until it is set again.
          conFrame.setInterfaceObjectType(0x0);
          conFrame.setPropertyID(0x46);
          try
          {
            conFrame.setData(KnxUtil.to2Bytes(sysId));
            if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "SYS_ID WRITE: "+conFrame);
            sendAndReceive(conFrame);
          }
          catch(Exception e)
          {
            EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Error parsing sys id: "+sysId, e);
          }
        }

        // *********** FILTER TABLE ****************************************
        String filterTable = (String)root.getProperty("FILTER_TABLE");
        // Only a table of exactly 8 * 1024 = 8192 characters is sent, straight over the data link
        // through FilterTab, without the reply wait; any other length or an absent table only
        // produces a debug message.
        if (filterTable != null && filterTable.length() == 8*1024)
        {
          try
          {
            // send filter table
            FilterTab.send(filterTable, dLink);
          }
          catch(Exception e)
          {
            EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Error sending filter table. ", e);
          }
        }
        else if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Filter Table not found.");

        // ************* MANUFACTURER-ID ************************************
        int manId = Integer.parseInt((String)getProperty("MANUFACTURER_ID", "07"));
        // MANUFACTURER_ID is parsed as a decimal string ("07" gives 7); a non-numeric value throws
        // outside any inner catch, so the outer catch ends the remaining writes.
        conFrame.setInterfaceObjectType(0x0);
        conFrame.setPropertyID(0xc);
        conFrame.setData(KnxUtil.to2Bytes(manId));
        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "MANUFACTURER_ID WRITE: "+conFrame);
        sendAndReceive(conFrame);

        // ****************** ORDER-INFO *************************************
        conFrame.setInterfaceObjectType(0x0);
        conFrame.setPropertyID(0xf);
        // ORDER_INFO is converted into a 10-byte payload.
        conFrame.setData(KnxUtil.stringToBytes((String)getProperty("ORDER_INFO", "8136"), 10));
        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "ORDER_INFO WRITE: "+conFrame);
        sendAndReceive(conFrame);

        // ****************** MANUFACTURER-DATA **********************************
        conFrame.setInterfaceObjectType(0x0);
        conFrame.setPropertyID(0x13);
        // MANUFACT_DATA is converted into a 4-byte payload, with an empty string when absent.
        conFrame.setData(KnxUtil.stringToBytes((String)getProperty("MANUFACT_DATA", ""), 4));
        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "MANUFACT_DATA WRITE: "+conFrame);
        sendAndReceive(conFrame);

        // *************** FRIENDLY_NAME **************************************
        conFrame.setInterfaceObjectType(0x0b);
        conFrame.setPropertyID(0x4c);
        // The name goes out in three 10-byte chunks taken from offsets 0, 10 and 20 and written at
        // start indexes 1, 11 and 21 with ten elements each, so up to 30 characters reach the
        // router.
        conFrame.setData(KnxUtil.stringToBytes((String)getProperty("FRIENDLY_NAME", "Busch-Jaeger Comfortpanel"), 0, 10));
        conFrame.setNumberOfElements(10);
        conFrame.setStartIndex(1);
        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "FRIENDLY_NAME-1 WRITE: "+conFrame);
        sendAndReceive(conFrame);

        conFrame.setData(KnxUtil.stringToBytes((String)getProperty("FRIENDLY_NAME", "Busch-Jaeger Comfortpanel"), 10, 10));
        conFrame.setNumberOfElements(10);
        conFrame.setStartIndex(11);
        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "FRIENDLY_NAME-2 WRITE: "+conFrame);
        sendAndReceive(conFrame);

        conFrame.setData(KnxUtil.stringToBytes((String)getProperty("FRIENDLY_NAME", "Busch-Jaeger Comfortpanel"), 20, 10));
        conFrame.setNumberOfElements(10);
        conFrame.setStartIndex(21);
        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "FRIENDLY_NAME-3 WRITE: "+conFrame);
        sendAndReceive(conFrame);

        // Restores single-element writes; otherwise the following properties would be sent with
        // ten elements starting at index 21.
        conFrame.setNumberOfElements(1);
        conFrame.setStartIndex(1);

        // ***************** REPEATER ******************************************
        conFrame.setInterfaceObjectType(0x0);
        conFrame.setPropertyID(0x49);
        // $REPEATER must be a Boolean when present and defaults to false.
        conFrame.setData(KnxUtil.booleanToBytes((Boolean)getProperty("$REPEATER", Boolean.FALSE)));
        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "REPEATER WRITE: "+conFrame);
        sendAndReceive(conFrame);

        // ************* LINK-LAYER CONFIG (GRP LEVEL) ********************************
        conFrame.setInterfaceObjectType(0x06);
        // One-byte payloads built bit by bit from Byte and Boolean properties; compound OR
        // assignments narrow the int results back to byte.
        byte[] PID_MAIN_LCGRPCONFIG = new byte[1]; // main
        byte[] PID_SUB_LCGRPCONFIG = new byte[1]; // sub
        byte[] PID_MAIN_LCCONFIG = new byte[1]; // main
        byte[] PID_SUB_LCCONFIG = new byte[1]; // sub
        // SAVE THE 14TH 15TH FRAME BITS (bits 2-3)
        conFrame.setPropertyID(0x36);
        // Route value in the low bits, the 14_15 value shifted left by two, and 0x10 when repeat
        // is on. With every default: 3 | (1 << 2) = 7, then | 0x10 = 0x17.
        PID_MAIN_LCGRPCONFIG[0]  = ((Byte)getProperty("MAIN_GRP_ROUTE", new Byte((byte)3))).byteValue(); // MAIN_GRP_ROUTE
        PID_MAIN_LCGRPCONFIG[0] |= (((Byte)getProperty("MAIN_GRP_14_15", new Byte((byte)1))).byteValue() << 2); // MAIN_GRP_14_15
        if (((Boolean)getProperty("MAIN_GRP_REPEAT", Boolean.TRUE)).booleanValue()) // MAIN_GRP_REPEAT
        {
          PID_MAIN_LCGRPCONFIG[0] |= 0x10;
        }
        conFrame.setData(PID_MAIN_LCGRPCONFIG);
        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "PID_MAIN_LCGRPCONFIG WRITE: "+conFrame);
        sendAndReceive(conFrame);

        conFrame.setPropertyID(0x37);
        // Same layout for the sub line; the defaults again give 0x17.
        PID_SUB_LCGRPCONFIG[0]  = ((Byte)getProperty("SUB_GRP_ROUTE", new Byte((byte)3))).byteValue(); // SUB_GRP_ROUTE
        PID_SUB_LCGRPCONFIG[0] |= (((Byte)getProperty("SUB_GRP_14_15", new Byte((byte)1))).byteValue() << 2); //SUB_GRP_14_15
        if (((Boolean)getProperty("SUB_GRP_REPEAT", Boolean.TRUE)).booleanValue()) // SUB_GRP_REPEAT
        {
          PID_SUB_LCGRPCONFIG[0] |= 0x10;
        }
        conFrame.setData(PID_SUB_LCGRPCONFIG);
        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "PID_SUB_LCGRPCONFIG WRITE: "+conFrame);
        sendAndReceive(conFrame);



        // ************** LINK LAYER ******************************************
        conFrame.setPropertyID(0x34);
        // Frame value in the low bits, 0x04 for repeat, broadcast lock minus one at bit 3, 0x10
        // for broadcast repeat, IACK rout minus one at bit 5 and PHYS_IACK unchanged at bit 6.
        // With defaults: 3 | 0x04 | 0 | 0x10 | 0 | 0x40 = 0x57.
        PID_MAIN_LCCONFIG[0]  = ((Byte)getProperty("MAIN_PHYS_FRAME", new Byte((byte)3))).byteValue(); // MAIN_PHYS_FRAME
        if (((Boolean)getProperty("MAIN_PHYS_REPEAT", Boolean.TRUE)).booleanValue()) // MAIN_PHYS_REPEAT
        {
          PID_MAIN_LCCONFIG[0] |= 0x04;
        }
        PID_MAIN_LCCONFIG[0] |= (((Byte)getProperty("MAIN_BROADCAST_LOCK", new Byte((byte)1))).byteValue()-1) << 3; // MAIN_BROADCAST_LOCK: 1-> 0, 2->1;
        if (((Boolean)getProperty("MAIN_BROADCAST_REPEAT", Boolean.TRUE)).booleanValue()) // MAIN_BROADCAST_REPEAT
        {
          PID_MAIN_LCCONFIG[0] |= 0x10;
        }
        PID_MAIN_LCCONFIG[0] |= (((Byte)getProperty("MAIN_GRP_IACK_ROUT", new Byte((byte)1))).byteValue()-1) << 5; // MAIN_GRP_IACK_ROUT: 1-> 0, 2-> 1
        PID_MAIN_LCCONFIG[0] |= (((Byte)getProperty("MAIN_PHYS_IACK", new Byte((byte)1))).byteValue()) << 6; // MAIN_PHYS_IACK
        conFrame.setData(PID_MAIN_LCCONFIG);
        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "PID_MAIN_LCCONFIG WRITE: "+conFrame);
        sendAndReceive(conFrame);

        // ************** LINK LAYER ******************************************
        conFrame.setPropertyID(0x35);
        // Same layout for the sub line, again 0x57 with all defaults.
        PID_SUB_LCCONFIG[0]  = ((Byte)getProperty("SUB_PHYS_FRAME", new Byte((byte)3))).byteValue(); // SUB_PHYS_FRAME
        if (((Boolean)getProperty("SUB_PHYS_REPEAT", Boolean.TRUE)).booleanValue()) // SUB_PHYS_REPEAT
        {
          PID_SUB_LCCONFIG[0] |= 0x04;
        }
        PID_SUB_LCCONFIG[0] |= (((Byte)getProperty("SUB_BROADCAST_LOCK", new Byte((byte)1))).byteValue()-1) << 3; // SUB_BROADCAST_LOCK: 1-> 0, 2->1;
        if (((Boolean)getProperty("SUB_BROADCAST_REPEAT", Boolean.TRUE)).booleanValue()) // SUB_BROADCAST_REPEAT
        {
          PID_SUB_LCCONFIG[0] |= 0x10;
        }
        PID_SUB_LCCONFIG[0] |= (((Byte)getProperty("SUB_GRP_IACK_ROUT", new Byte((byte)1))).byteValue()-1) << 5; // SUB_GRP_IACK_ROUT: 1-> 0, 2-> 1
        PID_SUB_LCCONFIG[0] |= (((Byte)getProperty("SUB_PHYS_IACK", new Byte((byte)1))).byteValue()) << 6; // SUB_PHYS_IACK
        conFrame.setData(PID_SUB_LCCONFIG);
        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "PID_SUB_LCCONFIG WRITE: "+conFrame);
        sendAndReceive(conFrame);

        // ************************* MULTICAST ADDRESS *******************************
        conFrame.setInterfaceObjectType(0x0b);
        conFrame.setPropertyID(0x42);
        try
        {
          // A multicast address that fails to parse is logged and only this write is skipped.
          conFrame.setData(KnxUtil.fromIPAddress((String)getProperty("ROUT_MULTICAST_ADDR", "224.0.23.12")));
          if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "ROUT_MULTICAST_ADDR WRITE: "+conFrame);
          sendAndReceive(conFrame);
        }
        catch(Exception e)
        {
          EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Error parsing route multicast address: "+(String)getProperty("ROUT_MULTICAST_ADDR", "224.0.23.12"), e);
        }

        conFrame.setInterfaceObjectType(0x0b);
        conFrame.setPropertyID(0x43);
        // TTL must be an Integer when present; it defaults to 16.
        conFrame.setData(KnxUtil.intToBytes((Integer)getProperty("TTL", new Integer(16))));
        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "TTL WRITE: "+conFrame);
        sendAndReceive(conFrame);

        // ************************* MEDIA *******************************
        eibComm.media = (String)getProperty("MEDIA", "LAN");

        // WAIT BEFORE READING THE MEDIA
        Thread.sleep(6000);

        // After the pause (knxLock is still held) one media read is sent; the reply is not
        // examined here.
        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "MEDIA READ: "+mediaFrame);
        sendAndReceive(mediaFrame);

        // START PERIODICAL MEDIA READ
        Timer t = Activator.getTimer();
        if (t != null)
        {
          // Scheduled as a one-shot after MEDIA_READ_PERIOD; timer() re-arms it each time, which
          // makes the read periodic until it is removed.
          t.addNotifyListener(this, Thread.MIN_PRIORITY, Timer.NO_REPEAT, MEDIA_READ_PERIOD, MEDIA_READ_EVENT);
          if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Periodical read of PID_MEDIUM_TYPE started.");
        }

        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "sendKNXConfiguration0 Completed.");
      }
      catch(Exception ex)
      {
        // Catches anything not handled by an inner catch, such as a failed frame send or an
        // interrupted pause, and drops the rest of the writes.
        EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Could not send complete KNX config.", ex);
      }
    }
  }

  /**
   * Writes serial, IP assignment, capabilities and the network values. Without a FirmwareHandler
   * service the properties stay empty, so only the serial, an assignment byte of 1 and the fixed
   * capability byte are written, and the IP, mask, gateway, DHCP server and MAC writes are
   * skipped.
   */
  private void sendNetConfiguration0()
  {
    synchronized(knxLock)
    {
      if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Start sendNetConfiguration0...");

      try
      {
        ServiceReference refs = bc.getServiceReference(FirmwareHandler.class.getName());
        Properties props = new Properties();

        if (refs!=null)
        {
          // The service is fetched, used once and released straight away, so no reference is held
          // between sends.
          FirmwareHandler fh = (FirmwareHandler)bc.getService(refs);
          props = fh.getCurrentNetworkInfo();
          bc.ungetService(refs);
        }

        // Allocated before parsing, so parsing is tried only once; if the property is missing or
        // malformed, later sends still write this array without parsing again.
        if (atmel_serial==null)
        {
           // FIRST TIME INIT
           atmel_serial = new byte[6];
           String ser = System.getProperty(SERIAL_NUM_PROP);
           // Expects 13 characters: two hex pairs, one skipped character at index 4, then four
           // more hex pairs, e.g. "AABB-CCDDEEFF" gives AA BB CC DD EE FF. A failure part-way
           // keeps the bytes already parsed.
           if (ser!=null && ser.length()==13)
           {
             try
             {
               atmel_serial[0] = (byte)Integer.parseInt(ser.substring(0,2), 16);
               atmel_serial[1] = (byte)Integer.parseInt(ser.substring(2,4), 16);
               atmel_serial[2] = (byte)Integer.parseInt(ser.substring(5,7), 16);
               atmel_serial[3] = (byte)Integer.parseInt(ser.substring(7,9), 16);
               atmel_serial[4] = (byte)Integer.parseInt(ser.substring(9,11), 16);
               atmel_serial[5] = (byte)Integer.parseInt(ser.substring(11,13), 16);
             }
             catch(Exception ex)
             {
               EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Wrong serial number: "+ser, ex);
             }
           }
        }

        // The MAC is read as two hex digits at offsets 0, 3, 6, 9, 12 and 15, with the separator
        // characters not checked. If a parse fails, the bytes read so far are kept and the MAC
        // write below still happens, because it only checks for null.
        String macAd = props.getProperty("MAC");
        byte[] mac = new byte[6];
        if (macAd!=null)
        {
          // parse the mac:
          try
          {
            mac[0] = (byte)Integer.parseInt(macAd.substring(0,2), 16);
            mac[1] = (byte)Integer.parseInt(macAd.substring(3,5), 16);
            mac[2] = (byte)Integer.parseInt(macAd.substring(6,8), 16);
            mac[3] = (byte)Integer.parseInt(macAd.substring(9,11), 16);
            mac[4] = (byte)Integer.parseInt(macAd.substring(12,14), 16);
            mac[5] = (byte)Integer.parseInt(macAd.substring(15,17), 16);
          }
          catch(Exception ex)
          {
            EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Wrong mac: "+macAd, ex);
          }
        }

        // A fresh frame for each send, so no field values carry over from the KNX part.
        Mgmt_cEMI conFrame = new Mgmt_cEMI(cEMI.M_PROPWRITE_REQ); // Mgmt_WriteProperty
        conFrame.setObjectInstance(1);
        conFrame.setNumberOfElements(1);
        conFrame.setStartIndex(1);

        // ************************* SERIAL NUMBER ***********************************
        if (atmel_serial!=null)
        {
          // Non-null by this point because of the lazy initialization above, so the serial is
          // written on every send.
          conFrame.setInterfaceObjectType(0);
          conFrame.setPropertyID(11);
          conFrame.setData(atmel_serial);
          if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "SERIAL WRITE: "+conFrame);
          sendAndReceive(conFrame);
        }

        // ************************* IP ASSIGNMENT **********************************
        byte[] ip_assignment = new byte[1];
        // The DHCP property holds the server address; when absent or empty the assignment is 1,
        // otherwise 4, and the same string is written later as the DHCP server address.
        String dhcp = props.getProperty("DHCP");
	if (dhcp==null || dhcp.length()==0)
        {
          // MANUAL
          ip_assignment[0] = 1;
        }
        else
        {
          ip_assignment[0] = 4;
        }

        conFrame.setInterfaceObjectType(0x0b);
        conFrame.setPropertyID(0x36);
        conFrame.setData(ip_assignment);
        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "IP assignment WRITE: "+conFrame);
        sendAndReceive(conFrame);

        // A fixed capability byte, written on every send whatever the network properties say.
        byte[] ip_cap = {2};

        conFrame.setPropertyID(0x38);
        conFrame.setData(ip_cap);
        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "IP capabilities WRITE: "+conFrame);
        sendAndReceive(conFrame);

        // ************************ IP ADDRESS ****************************************
        String ip = props.getProperty("IP");

        // Each network value is written only when present and non-empty; a value that fails to
        // parse skips just its own write.
        if (ip!=null && ip.length()>0)
        {
          conFrame.setPropertyID(0x39);
          try
          {
            conFrame.setData(KnxUtil.fromIPAddress(ip));
            if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "IP address WRITE: "+conFrame);
            sendAndReceive(conFrame);
          }
          catch(Exception e)
          {
            EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Error parsing ip address: "+ip, e);
          }
        }

        // ************************* NETMASK ******************************************
        String mask = props.getProperty("NETMASK");

        if (mask != null && mask.length()>0)
        {
          conFrame.setPropertyID(0x3a);
          try
          {
            conFrame.setData(KnxUtil.fromIPAddress(mask));
            if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "NETMASK WRITE: "+conFrame);
            sendAndReceive(conFrame);
          }
          catch(Exception e)
          {
            EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Error parsing mask: "+mask, e);
          }
        }

        // ************************ GW ADDRESS ****************************************
        String gw = props.getProperty("GW");

        if (gw != null && gw.length()>0)
        {
          conFrame.setPropertyID(0x3b);
          try
          {
            conFrame.setData(KnxUtil.fromIPAddress(gw));
            if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "GW WRITE: "+conFrame);
            sendAndReceive(conFrame);
          }
          catch(Exception e)
          {
            EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Error parsing gw: "+gw, e);
          }
        }

        // *********************** DHCP SERVER ********************************************
        if (dhcp!=null && dhcp.length() > 0)
        {
          // Written only when DHCP is in use, in the same case that set the assignment byte to 4.
          conFrame.setPropertyID(0x3f);
          try
          {
            conFrame.setData(KnxUtil.fromIPAddress(dhcp));
            if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "DHCP SERVER WRITE: "+conFrame);
            sendAndReceive(conFrame);
          }
          catch(Exception e)
          {
            EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Error parsing dhcp: "+dhcp, e);
          }
        }

        // ************************* MAC ADDRESS ****************************************
        if (macAd != null)
        {
          // Written whenever the MAC string exists, even if the parse above left some bytes at
          // zero.
          conFrame.setPropertyID(0x40);
          conFrame.setData(mac);
          if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "MAC WRITE: "+conFrame);
          sendAndReceive(conFrame);
        }

        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "sendNetConfiguration0 Completed.");
      }
      catch(Exception ex)
      {
        EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Could not send complete NET config.", ex);
      }
    }
  }

  /**
   * Clears the shared reply slot, sends and waits up to 2000 ms on the shared monitor. The request
   * goes out while the monitor is held, so a notifier cannot enter until wait releases it and a
   * reply cannot be missed between send and wait. The method returns on notify or on timeout
   * without telling which, and the reply is not read.
   */
  private void sendAndReceive(Mgmt_cEMI conFrame) throws IOException, InterruptedException
  {
    synchronized (EIBCommunicator.mObject)
    {
      EIBCommunicator.mFrame = null;
      dLink.dataRequest(conFrame);
      EIBCommunicator.mObject.wait(2000);
    }
  }

  private Mgmt_cEMI getFromRouter(Mgmt_cEMI conFrame) throws IOException, InterruptedException
  {
    // Same handshake as sendAndReceive, but the frame goes through the group-address filter and
    // the reply slot is returned: null when nothing was stored within 2000 ms.
    synchronized (EIBCommunicator.mObject)
    {
      EIBCommunicator.mFrame = null;
      gafilter.writeServiceFrame(conFrame);
      EIBCommunicator.mObject.wait(2000);
      return EIBCommunicator.mFrame;
    }
  }

  //************************KNX-ROUTER STATISTICS INTERFACE ***********************
  public int getLostIP()  // Lost Messages to IP
  {
    // Returns the change since the previous call: a stored 10 and a router value of 14 return 4
    // and store 14. A -1 is passed through without updating the stored value.
    int val = readNetIP(0x48, 2);
    if (val == -1) return -1;
    int old = lastLostIP;
    lastLostIP = val;
    return val-old;
  }

  public int getLostKNX() // Messages lost to KNX
  {
    // Two-byte counter, same difference logic as getLostIP.
    int val = readNetIP(0x49, 2);
    if (val == -1) return -1;
    int old = lastLostKNX;
    lastLostKNX = val;
    return val-old;
  }

  public int getTxToIP() // Transmitted to IP
  {
    // Four-byte counter; the first call after a reset returns the raw value because the stored
    // value is zero.
    int val = readNetIP(0x4a, 4);
    if (val == -1) return -1;
    int old = lastTxToIP;
    lastTxToIP = val;
    return val-old;
  }

  public int getTxToKNX()  // Transmitted to KNX
  {
    // Four-byte counter for the other direction, same logic.
    int val = readNetIP(0x4b, 4);
    if (val == -1) return -1;
    int old = lastTxToKNX;
    lastTxToKNX = val;
    return val-old;
  }

  /**
   * Sends a read request for the given property and decodes the reply big-endian: two bytes when
   * len is 2, otherwise four.
   */
  private int readNetIP(int propId, int len)
  {
    synchronized(knxLock)
    {
      // Returns -1 while KNX is inactive, when no data link is set, when the read throws, or when
      // no reply frame arrives within the wait.
      if (isKNXActive() == false || dLink == null) return -1;

      Mgmt_cEMI conFrame = new Mgmt_cEMI(cEMI.M_PROPREAD_REQ);
      conFrame.setObjectInstance(1);
      conFrame.setNumberOfElements(1);
      conFrame.setStartIndex(1);
      conFrame.setInterfaceObjectType(0x0b);
      conFrame.setPropertyID(propId);
      conFrame.setData(null);

      try
      {
        Mgmt_cEMI ans = getFromRouter(conFrame);
        if (ans == null) return -1;
        byte[] data = ans.getData();
        if (len == 2)
        {
          // The final mask removes sign extension from data[0]; bytes 0x01, 0xF4 give 500.
          return (data[0]<<8 | (data[1]&0xff)) & 0xffff;
        }
        // A counter with the top bit set comes back as a negative int. A reply shorter than len
        // throws ArrayIndexOutOfBoundsException, which the catch turns into -1.
        return (data[0]&0xff)<<24 | (data[1]&0xff)<<16 | (data[2]&0xff)<<8 | (data[3]&0xff);
      }
      catch(Exception ex)
      {
        EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Could not read from KNX.", ex);
      }
      return -1;
    }
  }

  //************************INTERFACE TimerListener TO IMPLEMENT ******************
  public void timer(int event)
  {
    // Runs under knxLock so the read does not interleave with a configuration send or counter
    // read; the reply is discarded.
    synchronized (knxLock)
    {
      try
      {
        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "PERIODICAL MEDIA READ... ");
        getFromRouter(mediaFrame);
      }
      catch(Exception ex)
      {
        EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Could not send meadia read.", ex);
      }
    }

    // RESTART THE MEDIA READ!
    if (eibComm==null) return;
    // Re-arms the one-shot for the next period; the eibComm check above stops the chain once
    // release has cleared it.
    Timer t = Activator.getTimer();
    if (t != null)
    {
      t.addNotifyListener(this, Thread.MIN_PRIORITY, Timer.NO_REPEAT, MEDIA_READ_PERIOD, MEDIA_READ_EVENT);
    }
  }

  //**********************RELEASE************************************************
  protected void release()
  {
    // The timer listener is removed first so no further media reads are scheduled against a
    // released object.
    Timer t = Activator.getTimer();
    if (t != null)
    {
      t.removeListener(this, MEDIA_READ_EVENT);
      if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL, "Periodical read of PID_MEDIUM_TYPE stopped.");
    }

    // Must run before mapper is cleared, because unmapAll does nothing without a mapper.
    unmapAll();
    eibComm = null;
    mapper = null;
    gafilter = null;
    dLink = null;
    bc = null;
    if(EIBCommLog.isDebugOn(EIBCommLog.EIB_INIT_LEVEL)) EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_INIT_LEVEL, "\nALL EIBProtocolCommunicator USED RESOURCES ARE RELEASED!");
    // Finishes teardown in the superclass after the references held here have been cleared.
    super.dispose();
  }
}
