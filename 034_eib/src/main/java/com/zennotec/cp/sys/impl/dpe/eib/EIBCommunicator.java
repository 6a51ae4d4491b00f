/*
 * Passes KNX group traffic between a GroupAddressFilter and the DPProtocolListeners registered per
 * group address. Outgoing writes and responses go through gaFilter, and the sent bytes are cached
 * in groupAddressValues. Incoming OSGi events arrive at handleEvent. There, L_Data frames are
 * filtered by APCI, checked for length against the address type, cached, handed to a pending
 * synchronous read and then dispatched to the listeners of that address. Mgmt frames update the
 * static mFrame, the connection and media state through setKNXState, and the physical address in
 * the configurator. readGroupValue and handleEvent share readObject, dataRead and
 * groupAddressToWait as a wait/notify handshake.
 */
package com.zennotec.cp.sys.impl.dpe.eib;

import com.zennotec.cp.sys.config.BinCPConfigurable;
import com.zennotec.cp.sys.dpe.DPFunction;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zennotec.cp.sys.dpe.DPProtocolListener;
import com.zennotec.cp.sys.utils.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_Common;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.Mgmt_cEMI;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * The class, implementing the {@link com.zennotec.cp.sys.dpe.DPProtocolCommunicator DPProtocolCommunicator} interface
 * related to this EIB implementation.
 * 
 */
public
class	EIBCommunicator	implements DPProtocolCommunicator, EventHandler {

	// Events we can post
	private static final Event MEDIA_MISMATCH_EVENT = new Event("com/zennotec/knx/media-mismatch", (Dictionary) null);
	/**
	 * Posted only by setKNXState, and only when its event flag is true and ea is set; the mismatch
	 * event is posted directly by handleEvent.
	 */
	private static final Event KNXUP_EVENT = new Event("com/zennotec/knx/conn-up", (Dictionary) null);
	private static final Event KNXDOWN_EVENT = new Event("com/zennotec/knx/conn-down", (Dictionary) null);
	
	/**
	 * Every outbound read, write and response goes through this filter; release sets it to null.
	 */
	private GroupAddressFilter	gaFilter;
	// Maps each group address to its list of DPProtocolListeners
	private Hashtable	address_dpProtListenerList_Map;
	/**
	 * Last raw bytes per dotted address string, updated by outbound writes and responses and by
	 * inbound responses and writes; the stored arrays are the callers' own arrays.
	 */
	Hashtable		groupAddressValues;
	/**
	 * Address to type name, used by getByteLength; an address with no entry gives a null type and
	 * a length of -1.
	 */
	Hashtable		groupAddressTypes = new Hashtable(23);
	/**
	 * Addresses listed here are sent as the single byte data[0] instead of the whole array.
	 */
	HashSet			shortAddr = new HashSet(23);
	/**
	 * Returned as is by getFunctionAddresses, so callers see this same array.
	 */
	String[]				groupAddresses = new String[0];
	/**
	 * Returned as is by getFunctionNames.
	 */
	String[]				descriptions = new String[0];
	/**
	 * getFunction drops the first six characters of its key to find the group address whose value
	 * it attaches, so keys must be at least six characters long.
	 */
	Hashtable		functionList = new Hashtable(23);

	/**
	 * Static, so it is shared by all instances: it holds the last Mgmt frame received, and any
	 * thread waiting on mObject is woken when it changes.
	 */
	static Mgmt_cEMI mFrame;
	static Object mObject = new Object();

	/**
	 * Monitor on which readGroupValue waits and through which handleEvent delivers the matching
	 * frame.
	 */
	Object readObject = new Object();
	// Lets only one synchronous read use dataRead and groupAddressToWait at a time.
	private final Object readLock = new Object();
	/**
	 * Set by handleEvent only for a response or write to groupAddressToWait, and cleared by
	 * readGroupValue before and after each wait.
	 */
	byte[] dataRead;
	String groupAddressToWait = null;
	
	// We need to know the KNX media type
	String media = null;

	// Check for state changes
	boolean knxState = false;
	/**
	 * While true, a state change is not counted in knxContacts; the first setKNXState call clears
	 * it, whether or not the state changes.
	 */
	boolean boot = true;
	
	// Contact properties
	int knxContacts = 0;
	/**
	 * Number of dropped frames with the wrong length, mirrored into the KNX_INVALID_EXT system
	 * property.
	 */
	int extInvalid = 0;

	/**
	 * System property names that expose the two counters.
	 */
	private static final String KNX_CONTACTS_PROP = "bje.cp.knx.contacts";		// # of transitions for KNX state
	private static final String KNX_INVALID_EXT = "bje.cp.knx.invalid.ext";		// # of invalid extension received

	// Event admin
	EventAdmin ea;
	/**
	 * handleEvent raises its ignoreEvent flag only around the setProperty call that stores the
	 * physical address.
	 */
	EIBConfigurator eibConf;	

	/**
	 * The listener map starts as null and is created on the first registration; until then
	 * handleEvent drops every L_Data frame.
	 */
	public	
	EIBCommunicator(GroupAddressFilter gaFilter)
	{
		this.gaFilter =	gaFilter;
		this.address_dpProtListenerList_Map = null;
		this.groupAddressValues = new Hashtable(11);
	}

	/**
	 * Accessor for current group address values
	 * @return Dictionary copy of current group address values
	 */
	public 
	Dictionary	getGroupAddressValues() {
		// The copy is shallow: the byte arrays are shared with the cache, so changing one changes
		// the cached value.
		Hashtable	copy = new Hashtable();

		// Make a copy of groupAddressValues
		Enumeration keys = groupAddressValues.keys();
		while(keys.hasMoreElements()) {
			Object key = keys.nextElement();

			copy.put(key, groupAddressValues.get(key));
		}
		return copy;
	}

	/**
	 * Sends first and then caches the data, so the cache is not updated if the filter throws;
	 * afterwards getFunction reports the written value even if no echo frame arrives.
	 */
	public	
	void	sendGroupValueWrite(String address, byte[] data, int prio, Object sender, Object sendInfo)
	{
		int intAddress =	KnxUtil.toAddress(address);

		if (EIBCommLog.isDebugOn(EIBCommLog.EIB_TRANSPORT_LEVEL))
			EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_TRANSPORT_LEVEL,
				"\nsendGroupValueWrite to address[" +
				address + "] with value[" +
				KnxUtil.toHex(data) + "]");

		// shortAddr is set to null only by release, so a write after release fails here instead of
		// reaching the filter.
		if (shortAddr == null)
			throw new IllegalStateException("\nsendGroupValueWrite to address[" +
				address + "] with value[" +
				KnxUtil.toHex(data) + "] fails! EIBCommunicator not initialized.");

		// is it short address ?
		if (shortAddr.contains(address))
		    gaFilter.sendGroupValueWrite(intAddress,	data[0], prio, sender, sendInfo);
		else // no, it aint
		    gaFilter.sendGroupValueWrite(intAddress,	data,	prio, sender, sendInfo);

		groupAddressValues.put(address, data);			
	}

	public	void	sendGroupValueRead(String address, int prio)
	{
		// Sends without waiting; the answer comes back later as a response frame through
		// handleEvent.
		int		intAddress =	KnxUtil.toAddress(address);

		if (EIBCommLog.isDebugOn(EIBCommLog.EIB_TRANSPORT_LEVEL))
			EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_TRANSPORT_LEVEL,
				"\nsendGroupValueRead to address[" +
				address + "]");
                gaFilter.sendGroupValueRead(intAddress, prio);
	}

	public 
	byte[]	readGroupValue(String address) {
		// Synchronous read: sends a read request and blocks until the matching response or write
		// arrives, or until 3 s pass.
		int		intAddress =	KnxUtil.toAddress(address);
		byte[]		ret;

		if (EIBCommLog.isDebugOn(EIBCommLog.EIB_TRANSPORT_LEVEL))
			EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_TRANSPORT_LEVEL,
				"\nSync readGroupValue to address[" +
				address + "]");

		long	start = System.currentTimeMillis();

		// The outer readLock serializes callers. wait() releases only readObject, so handleEvent
		// can deliver while a second reader stays blocked on readLock.
		synchronized(readLock) {
		synchronized(readObject) {
			// Both fields are set while readObject is held, before the request goes out. A fast
			// answer then cannot be handled before the wait begins, and a stale value cannot be
			// returned.
			dataRead = null;
			groupAddressToWait = address;
			// send a read
			gaFilter.sendGroupValueRead(intAddress, 0x03);
			try {
				// Returns after at most 3000 ms; if no matching frame arrived, ret is null.
				readObject.wait(3000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see it; the method then
				// returns whatever dataRead holds, usually null.
				Thread.currentThread().interrupt();
			}
			// Clearing both fields stops later frames for the address from filling a slot that no
			// reader owns.
			ret = dataRead;
			dataRead = null;
			groupAddressToWait = null;
		}
		}
		if (EIBCommLog.isDebugOn(EIBCommLog.EIB_TRANSPORT_LEVEL))	 {
			long	diff = System.currentTimeMillis() - start;
			EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_TRANSPORT_LEVEL,
				"\nSync readGroupValue lasted [" + diff + "] ms. Is result available: " + (ret != null));
		}
		return ret;
	}

	/**
	 * Same short or long choice and caching as sendGroupValueWrite, but without the shortAddr null
	 * check.
	 */
	public	void	sendGroupValueResponse(String address, byte[] data, int prio) {
		int intAddress =	KnxUtil.toAddress(address);

		if (EIBCommLog.isDebugOn(EIBCommLog.EIB_TRANSPORT_LEVEL))
			EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_TRANSPORT_LEVEL,
				"\nsendGroupValueResponse to address[" +
				address + "] with value[" +
				KnxUtil.toHex(data) + "]");
		// is it short address ?
		if (shortAddr.contains(address))
		    gaFilter.sendGroupValueResponse(intAddress, data[0], prio);
		else // no, it aint
		    gaFilter.sendGroupValueResponse(intAddress, data, prio);

		groupAddressValues.put(address, data);			
	}

	/**
	 * Retrieve initial raw data for a group address (zero-filled).
	 * @param address String
	 * @return byte[]
	 */
	public
	byte[]	getInitialRawValue(String address) {
		// Zero-filled array sized by type, for example UINT16 gives {0,0}; an unknown type gives
		// null.
		int len = getByteLength(address);

		if (len != -1)
			return new byte[len];
		return null;
	}

	private
	int	getByteLength(String address) {
		String type = getType(address);

		// All four UINT1 to UINT8 types fit in one byte.
		if ("UINT1".equals(type) || "UINT2".equals(type) || "UINT4".equals(type) || "UINT8".equals(type))
			return(1);
		if ("UINT16".equals(type))
			return(2);
		if ("BYTE3".equals(type))
			return(3);
		if ("FLOAT".equals(type))
			return(4);
		if ("MAXDATA".equals(type))
			return(14);
		// Returned for a null or unlisted type; handleEvent then drops every response and write
		// for the address.
		return(-1);
	}
	/**
	 * Returns the current raw value of a group address, initialising it if none is known yet.
	 * @param address String
	 * @return byte[]
	 */
	private
	byte[]	getCurrentGroupValue(String address) {
		// A missing value is replaced by the zero array and cached, so later calls return that
		// same array.
		byte[] res = (byte[]) groupAddressValues.get(address);
		if (res == null) {
			res = getInitialRawValue(address);
			// For an address without a known type, res is null, and Hashtable.put throws
			// NullPointerException on a null value.
			groupAddressValues.put(address, res);
		}
		return res;
	}

	/**
	 * return type of the group address
	 * @param address String
	 * @return type String
	 */

	public 
	String	getType(String address) {
		if (groupAddressTypes == null)
			throw new IllegalStateException("\nEIBCommunicator not initialized.");
		
		// Returns null for an address not in the table.
		return (String) groupAddressTypes.get(address);
	}

/**
 * Subscribe listener
 * 
 * @param   dpProtListener      reference for the listener object
 * @param   addressList         list of addresses, which events the given listener observers
 */
public
void	registerDPComunicator(DPProtocolListener dpProtListener, String[] addressList) {

        // For each address the listener is appended only if it is not already there, so repeated
        // registration has no effect; an empty list leaves the map unchanged.
        for(int i = 0; i < addressList.length; i++) {

        	if(address_dpProtListenerList_Map == null) {
                	// Created once, sized from the first list plus ten.
                	address_dpProtListenerList_Map = new Hashtable(addressList.length + 10);
        	}
        	Vector dpProtListenerList = (Vector)address_dpProtListenerList_Map.get(addressList[i]);

        	if(dpProtListenerList == null) {
                	dpProtListenerList = new Vector(5);
                	dpProtListenerList.addElement(dpProtListener);
                	address_dpProtListenerList_Map.put(addressList[i], dpProtListenerList);
        	} else if(!dpProtListenerList.contains(dpProtListener)) {
           		dpProtListenerList.addElement(dpProtListener);
       		}
	}
        if(EIBCommLog.isDebugOn(EIBCommLog.EIB_REGISTRATION_LEVEL)) {
		EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_REGISTRATION_LEVEL,
			"\nDPCommunicator REGISTER address_dpListener configuration:\n" + address_dpProtListenerList_Map);
	}
}

	/**
	 * unregister listener
	 * @param dpProtListener DPProtocolListener
	 */
public
void	unregisterDPComunicator(DPProtocolListener dpProtListener) {
        // Removes the listener from every address; empty vectors and their keys stay in the map.
        if(address_dpProtListenerList_Map != null) {
            Enumeration enm = address_dpProtListenerList_Map.keys();
            while(enm.hasMoreElements()) {
                    String address = (String)enm.nextElement();
                    Vector dpProtListenerList = (Vector)address_dpProtListenerList_Map.get(address);
                    if(dpProtListenerList != null) {
                            dpProtListenerList.remove(dpProtListener);
                    }
            }
	}

        if(EIBCommLog.isDebugOn(EIBCommLog.EIB_REGISTRATION_LEVEL))	{
		EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_REGISTRATION_LEVEL,
			"\nDPCommunicator UNREGISTER address_dpListener configuration:\n" + address_dpProtListenerList_Map);
	}
}
    // main method for event's handling.
public
void	handleEvent(Event event) {

	// Sender and sendInfo are passed unchanged to each listener.
	Object		rawFrame = event.getProperty("frame");
		Object		sender    = event.getProperty("com.zennotec.cp.sys.dpe.Sender");
		Object		sendInfo  = event.getProperty("com.zennotec.cp.sys.dpe.SenderInfo");

        if(EIBCommLog.isDebugOn(EIBCommLog.EIB_TRANSPORT_LEVEL)) {
            EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_TRANSPORT_LEVEL,"\nEVENT is handled: " + event +
                " sender: " + sender + " sendInfo: " + sendInfo);

        }

	// Handle L_Data frames
	if (rawFrame instanceof L_Data_cEMI) {

		L_Data_cEMI frame = null;

		// With no registration yet, L_Data frames are dropped entirely: they are not cached and do
		// not wake a pending synchronous read.
		if(address_dpProtListenerList_Map == null) {
	                if(EIBCommLog.isDebugOn(EIBCommLog.EIB_TRANSPORT_LEVEL)) {
                    		EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_TRANSPORT_LEVEL,"EVENT HANDLER address_dpProtListenerList_Map is empty:\n" + address_dpProtListenerList_Map);
                	}
			return;
		}

			frame = (L_Data_cEMI)rawFrame;

		// Only group value read (0), response (0x40) and write (0x80) are handled
		if((frame.getAPCI() != 0) &&
			(frame.getAPCI() != 128) &&
			(frame.getAPCI() != 64))
			return;

		// The destination group address as an int, converted below to the string key used by the
		// maps.
		int address = ((L_Data_Common)frame).getDestination();
		// Longer frames carry their payload as an array. Otherwise the short value is wrapped,
		// e.g. getDataShort() 1 gives {0x01}, one byte as a UINT1 to UINT8 type expects.
		byte[] data = frame.getFrameLength() > 1 ? frame.getDataLong() :
			new byte[]{(byte)(frame.getDataShort() & 0xFF)};

		String strAddress = KnxUtil.toString(address);

		// A response or write whose size differs from the type, including one for an address
		// without a known type (-1), is counted in a system property and dropped.
		if (frame.getAPCI() != 0 && data.length != getByteLength(strAddress)) {
                	if(EIBCommLog.isDebugOn(EIBCommLog.EIB_TRANSPORT_LEVEL)) {
                    		EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_TRANSPORT_LEVEL,"EVENT HANDLER received incorrect byte length (" + data.length + ") on address: " + strAddress);
                	}
			extInvalid++;
				System.setProperty(KNX_INVALID_EXT, String.valueOf(extInvalid));
			return;
		}

        // Looked up before caching; the dispatch below uses this vector.
        Vector dpProtListenerList = (Vector) address_dpProtListenerList_Map.get(strAddress);

		// A read (APCI 0) carries no value, so it neither updates the cache nor goes through the
		// length check.
		if(frame.getAPCI() != 0)
            groupAddressValues.put(strAddress, data);            

		// deliver data read
		synchronized(readObject) {
			// Only a response or write to the address the synchronous read waits on is delivered;
			// notify wakes that single waiter.
			if (frame.getAPCI() != 0 && groupAddressToWait != null && groupAddressToWait.equals(strAddress)) {
				// The same array goes into the cache, the waiting reader and the listeners.
				dataRead = data;
				readObject.notify();
			}
		}
		if (dpProtListenerList != null) {
			// The thread name gets the address appended during dispatch and is restored once all
			// listeners are done.
			Thread t = Thread.currentThread();
			String name = t.getName();
			t.setName(name + " GA:" + strAddress);
			// A snapshot, so listeners that register or unregister during the call do not change
			// this loop.
			Object[] listeners = dpProtListenerList.toArray();
			int size = listeners.length;
			for (int i = 0; i < size; i++) {
			DPProtocolListener listener = (DPProtocolListener)listeners[i];
			try {
					// Each listener's exception is logged and the loop goes on, so one failing
					// listener does not stop the rest.
					listener.handleGroupValue(Activator.KNX_TYPE, strAddress, data, frame.getAPCI(), sender, sendInfo);
			} catch (Exception e) {
					EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.EIB_TRANSPORT_LEVEL, "Exception when notifying DPProtocolListener: " + listener, e);
			}
			}
			t.setName(name);
		        if(EIBCommLog.isDebugOn(EIBCommLog.EIB_TRANSPORT_LEVEL)) {
                		EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_TRANSPORT_LEVEL,"\nEvent is sent to '" + size + "' registered DPProtocolListeners:'" +                    "\n  for address string[" + strAddress+"] int[" + address + "]" + "\n  with value " + KnxUtil.toHex(data));
           		}
		}
			else {
		        if(EIBCommLog.isDebugOn(EIBCommLog.EIB_TRANSPORT_LEVEL)) {
                		EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_TRANSPORT_LEVEL,"\nEvent is NOT send there is NO registered DPProtocolListeners:'" +                    "\n  for address string[" + strAddress+"] int[" + address + "]" + "\n  with value " + KnxUtil.toHex(data));
           		}
		}

	// Handle MGMT cEMI
	} else if (rawFrame instanceof Mgmt_cEMI) {

		Mgmt_cEMI iframe = (Mgmt_cEMI) rawFrame;
		// Save and notify
		synchronized (mObject) {
			// Stored before the media checks, so waiters on mObject see every Mgmt frame, whatever
			// its object type.
			mFrame = iframe;
			mObject.notifyAll();
		}
		// Check for medium object
		if ((iframe.getInterfaceObjectType() == 8) &&
		    (iframe.getPropertyID() == 51) &&
		    (media != null)) {

			// Get data
			byte[] data = iframe.getData();

			if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL))
				EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL,
					"Receiving media type" +
				     KnxUtil.toHex(data));

			// Bit 0x02 of data[1] reports TP and bit 0x04 reports PN; for data[1] = 0x06 both are
			// set and the TP branch is taken.
			boolean tp = (data[1] & 0x02) == 0x02;
			boolean pn = (data[1] & 0x04) == 0x04;
			if (tp) {
				// A configured medium of "lan" matches either TP or PN.
				if (!(media.toLowerCase().equals("tp") || media.toLowerCase().equals("lan"))) {
					if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL))
						EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL,
							"Media type from config = " + media + ", router reports TP: ON. Sending KNX mismatch.");
					// A mismatch acts only while the state is down. The state goes up without the
					// UP event, the mismatch property is set and the mismatch event is posted; if
					// the state is already up, nothing happens.
					if (!knxState) {
						setKNXState(true, false);
						System.setProperty(MEDIA_MISMATCH_EVENT.getTopic(), "true");
						if (ea != null)
							ea.postEvent(MEDIA_MISMATCH_EVENT);
					}
				} else {
					if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL))
						EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL,
							"Media type from config = " + media + ", router reports TP: ON. Sending KNX established.");
					// The medium matches, so the state goes up and the UP event is posted if it
					// was down.
					setKNXState(true);
				}
			} else {
				if (pn) {
					if (!(media.toLowerCase().equals("pn") || media.toLowerCase().equals("lan"))) {
						if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL))
							EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL,
								"Media type from config = " + media + ", router reports PN: ON. Sending KNX mismatch.");
						if (!knxState) {
							setKNXState(true, false);
							System.setProperty(MEDIA_MISMATCH_EVENT.getTopic(), "true");
							if (ea != null)
								ea.postEvent(MEDIA_MISMATCH_EVENT);
						}
					} else {
						if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL))
							EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL,
								"Media type from config = " + media + ", router reports PN: ON. Sending KNX established.");
						setKNXState(true);
					}
				} else {
					if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL))
						EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL,
							"Sending KNX lost.");
					// Neither bit is set, so the connection counts as lost.
					setKNXState(false);
				}
			}
			
		// Check for monitor object
		} else if ((iframe.getInterfaceObjectType() == 11) &&
		    (iframe.getPropertyID() == 69)) {

			// Monitor frames are not processed
			
		// Check for knx individual address object
		} else if ((iframe.getInterfaceObjectType() == 11) &&
		    (iframe.getPropertyID() == 53)) {

			// Get data
			byte[] data = iframe.getData();
			
			// Format
			String addr = KnxUtil.fromPhysicalAddress(data);
			
			// Set
			eibConf.ignoreEvent = true;
			((BinCPConfigurable)eibConf).setProperty(new String[] {"CP-EIB"}, "$ADD_PHYSICAL_ADDR", addr);
			// The flag is cleared again so that later configuration changes are not skipped.
			eibConf.ignoreEvent = false;
		}
	}
}
	/**
	 * Set state of KNX.
	 * @param newState boolean
	 * @param event whether to post the state change event
	 */
	void	setKNXState(boolean newState, boolean event) {

		// Set property
		if (knxState == newState) {
			// No change: only boot is cleared. For example, if the first call is false, the next
			// change to true is counted as a contact.
			boot = false;
					return;
				}
		// The current state is mirrored as "true" or "false" in a system property.
		knxState = newState;
		System.setProperty("com/zennotec/knx", String.valueOf(knxState));
		// Check for boot
		if (!boot) {
			// Increment contacts
			knxContacts++;
			// Set property
			System.setProperty(KNX_CONTACTS_PROP, String.valueOf(knxContacts));
		}
		// Not boot
		boot = false;

		// Post event
		if (ea != null && event) {
			// Events go out only when the flag is set; the mismatch path calls this with false.
			if (knxState) {
				if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL))
					EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL,
						"Sending KNX UP event");
				ea.postEvent(KNXUP_EVENT);
				// The UP property is set to "true" here and is not cleared on the down path.
				System.setProperty(KNXUP_EVENT.getTopic(), "true");
			} else {
				if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL))
					EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL,
						"Sending KNX Down event");
				ea.postEvent(KNXDOWN_EVENT);
			}
		}
	}
	/**
	 * Set state of KNX.
	 * @param newState boolean
	 */
	void	setKNXState(boolean newState) {
		// The usual form, which always posts the state event when the state changes.
		setKNXState(newState, true);
	}

	public String[]	getFunctionNames() {
		return descriptions;
	}

	public String[]	getFunctionAddresses() {
		return groupAddresses;
	}

	public DPFunction	getFunction(String address) {
		// Returns null for an unknown key; otherwise the function is given the cached or
		// zero-filled value of the address.
		DPFunction func = (DPFunction)functionList.get(address);
			
		if (func != null)
		func.setRaw(getCurrentGroupValue(address.substring(6)));
		return func;
	}

	protected
	void	release() {
	// After release, handleEvent drops L_Data frames and sendGroupValueWrite throws
	// IllegalStateException; registerDPComunicator would create a new map.
	this.eibConf = null;
	this.gaFilter = null;
	this.shortAddr =	null;
	this.address_dpProtListenerList_Map = null;
	this.ea = null;

	if(EIBCommLog.isDebugOn(EIBCommLog.EIB_INIT_LEVEL)) {
	EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_INIT_LEVEL,	"\nALL EIBProtocolCommunicator USED RESOURCES ARE RELEASED!");
	}
}

}
