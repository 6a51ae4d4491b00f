package com.zennotec.cp.sys.impl.dpe.eib;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_Common;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.Mgmt_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.MulticastService;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Filters outgoing KNX group frames by their group address and sends them
 * on the KNX bus through a queue served by its own thread.
 */
public class GroupAddressFilter
        implements DataLink, Runnable {


    //data link ...
    private DataLink dLink;

    //Event Admin:
    private EventAdmin	eventAdmin;

    //KNX sent events ...
    private static final String KNX_SEND = "com.zennotec.knxsent";
    private static final String GROUP_ADDRESS_KEY = "groupAddress";
    private static final String VALUE_EVENT_KEY = "value";
    private static final String KNXEVENT_TOPIC = "com/zennotec/knxsent";
    
    //queue:
    private Queue queue;


    //state:
    private boolean isActive = true;
    /**
     * True while the worker waits for a frame or for traffic; stopTraffic reads it to decide
     * whether to sleep.
     */
    private boolean isWaiting = false;

    //thread:
    private Thread th;

    //traffic:
    private boolean allowTraffic = false;
    //when false, the allowTraffic property is ignored:
    private boolean isKNXRouter = true;
    //lock for traffic:
    private Object waitForTraffic = new Object();
    //lock for connect:
    private Object waitForConnect = new Object();
    private boolean isConnected = false;


    public GroupAddressFilter() {
        queue = new Queue();
    }

    public synchronized boolean isActive() {
        return isActive;
    }

    public synchronized void setActive(boolean act) {
        if (isActive == act) {
            return;
        }
        isActive = act;
        if (isActive) {
            if (dLink != null) {
                isConnected = false;
                // The worker is started only when a data link is set; run() uses dLink without a
                // null check.
                th = new Thread(this, "GroupAddressFilterThread.");
                th.setPriority(Thread.MAX_PRIORITY - 1);
                th.start();
                //wait for connect:
                synchronized(waitForConnect) {
                    if (! isConnected) {
                        try {
                            waitForConnect.wait();
                        } catch (InterruptedException ex) {
                            ;//NOP
                        }
                    }
                }
            }
        } else {
            synchronized(waitForTraffic) {
                waitForTraffic.notify();
            }
            if (th != null) {
                //wake it up
                queue.enqueue(null);
                try {
                    th.join();
                } catch (InterruptedException ex) {
                    ;//NOP
                }
                th = null;
            }
            // Reset so that after reactivation a KNX router again holds frames until allowTraffic
            // is called.
            allowTraffic = false;
        }
    }

    synchronized void init(DataLink dataLink, EventAdmin eventAdmin) {
        if (dataLink != null) {
            dLink = dataLink;
        }
        this.eventAdmin	= eventAdmin;
        if (dataLink != null && isActive) {
            if (th == null) {
                th = new Thread(this, "GroupAddressFilterThread.");
                th.setPriority(Thread.MAX_PRIORITY - 1);
                th.start();
            }
        } else if (dataLink == null) {
            if (th != null) {
                // isActive is dropped only to stop the worker, then restored, so a later init with
                // a data link starts a new thread.
                isActive = false;
                synchronized(waitForTraffic) {
                    waitForTraffic.notify();
                }
                queue.enqueue(null);
                try {
                    th.join();
                } catch (InterruptedException ex) {
                    ;
                }
                isActive = true;
                th = null;
            }
            dLink = null;
        }
    }

    public void run() {
        if (! dLink.isConnected()) {
            //connect datalink
            try {
                dLink.connect();
            } catch (Exception ex) {
                if (EIBCommLog.isDebugOn(EIBCommLog.EIB_TRANSPORT_LEVEL)) {
                    EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.EIB_TRANSPORT_LEVEL, ex.getMessage(), ex);
                }
            }
        }

        // isConnected only means the connect attempt is over, and it is set even if connect
        // failed. setActive waits on this before it returns.
        synchronized(waitForConnect) {
            isConnected = true;
            waitForConnect.notify();
        }

        while(isActive) {
            try {
                //wait on Queue
                isWaiting = true;
                // The wait for the next frame is at most 60000 ms.
                cEMI frame = (cEMI)queue.dequeue(60000);
                synchronized(waitForTraffic) {
                    if (!allowTraffic && isKNXRouter && isActive) {
                        try {
                            if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) {
                                EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL,
                                        "Waiting for traffic...");
                            }
                            // The frame has already been dequeued and is held here until
                            // allowTraffic or a shutdown notify. Because this is an if, not a
                            // loop, one notify is enough to go on.
                            waitForTraffic.wait();
                        } catch (InterruptedException ex) {
                            ;//NOP
                        }
                    }
                }
                isWaiting = false;
                //write to dataLink 
                if (frame != null && dLink != null) {
                    if (EIBCommLog.isDebugOn(EIBCommLog.EIB_FRAME_LEVEL)) {
                        EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_FRAME_LEVEL,
                                "Sending frame: " + frame);
                    }
                    
                    try {
                        if (frame instanceof Mgmt_cEMI) {
                            //write request and wait for response !!!
								synchronized(EIBCommunicator.mObject) {
                                EIBCommunicator.mFrame	= null;
                                dLink.dataRequest(frame);
                                EIBCommunicator.mObject.wait(2000);
                            }
                        } else {
                            dLink.dataRequest(frame);
                        }
                    } finally {
                        //notify ...
                        synchronized(frame) {
                            frame.notify();
                        }
                    } 
                } else {
                    if (dLink != null && ! dLink.isConnected() && isActive) {
                        try {
                            //try to reconnect ...
                            dLink.connect();
                        } catch (Exception ex) {
                            if (EIBCommLog.isDebugOn(EIBCommLog.EIB_TRANSPORT_LEVEL)) {
                                EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.EIB_TRANSPORT_LEVEL, ex.getMessage(), ex);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.EIB_TRANSPORT_LEVEL, ex.getMessage(), ex);
            }
        }
        //disconnect ...
        try {
            dLink.disconnect();
        } catch(Exception ex) {
            //done ...
            EIBCommLog.error("DPE_EIBCOMM", EIBCommLog.EIB_TRANSPORT_LEVEL,
                    "Unable to disconnect (stop knxrouter process)", ex);
        }
        // Frames left in the queue are never sent. Notifying each one releases any caller still
        // blocked in sendFrame.
        emptyQueue();
        if (EIBCommLog.isDebugOn(EIBCommLog.EIB_FRAME_LEVEL)) {
            EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_FRAME_LEVEL,
                    "Queue is empty.");
        }
    }

    void emptyQueue() {
        Object elem;
        elem = queue.getNextElement();
        while (elem != null) {
            synchronized (elem) {
                elem.notify();
            }
            elem = queue.getNextElement();
        }
    }

    /**
     * Make traffic always allowed (without need to execute {@link #allowTraffic()}).
     */
    void alwaysAllowTraffic() {
        // With isKNXRouter false, run() never waits for traffic and stopTraffic does nothing.
        isKNXRouter = false;
        allowTraffic();
    }

    /**
     * Set allow traffic to true.
     */
    void allowTraffic() {
        if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) {
            EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL,
                    "Traffic allowed.");
        }
        //no need of synchronization ...
        if (allowTraffic) {
            return;
        }
        synchronized(waitForTraffic) {
            //synchronized to respect memory model ...
            allowTraffic = true;
            waitForTraffic.notify();
        }
        
    }

    /**
     * Set allow traffic to false.
     */
    void stopTraffic() {
        if (isKNXRouter && allowTraffic) {
            if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) {
                EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL,
                        "Stopping traffic...");
            }
            allowTraffic = false;
            if (! isWaiting) {
                try {
                    // 2200 ms is longer than the 2000 ms wait for a management response, so a send
                    // already under way can finish before this returns.
                    Thread.sleep(2200);
                } catch (InterruptedException ex) {
                    ;//NOP
                }
            }
            if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) {
                EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL,
                        "Traffic stopped.");
            }
        }
    }


    /**
     * Send the value of this integer address into the bus only if
     * the address is below 0x8000 and the filter is active.
     */
    public void sendGroupValueWrite(int address, int data, int prio, Object sender, Object sendInfo) {
        // No address or state check here; writeFrame applies them.
        L_Data_cEMI frame =
                MulticastService.A_GroupValue_Write(address, prio, data, true);

        writeFrame(frame, sender, sendInfo);
    }

    /**
     * Send the value of this bytes array data into the bus only if
     * the address is below 0x8000 and the filter is active.
     */
    public void sendGroupValueWrite(int address, byte[] data, int prio, Object sender, Object sendInfo) {
        //clone data so we don't have synchronization problems on data ...
        byte[] renData = new byte[data.length];
        System.arraycopy(data, 0 , renData, 0, data.length);

        L_Data_cEMI frame =
                MulticastService.A_GroupValue_Write(address, prio, renData, true);
        
        writeFrame(frame, sender, sendInfo);

    }

    /**
     * Enqueues a group value response with this int value, only if the filter
     * is active, a data link is set and the address is below 0x8000.
     */
    public void sendGroupValueResponse(int address, int data, int prio) {
        if (! isActive) {
            return;
        }
        if (dLink == null) {
            return;
        }
        // Addresses 0x8000 and above are dropped without notice.
        if (address >= 0x8000) {
            return;
        }
        L_Data_cEMI frame = MulticastService.A_GroupValue_Read(address, prio, false);
        // APCI 64 (0x040) is the KNX GroupValue_Response code, so the read frame becomes a
        // response that carries the value.
        frame.setAPCI(64);
        frame.setDataShort(data);

        if (EIBCommLog.isDebugOn(EIBCommLog.EIB_FRAME_LEVEL)) {
            EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_TRANSPORT_LEVEL,
                    "GAFilter sendGroupValueResponse: address=" + address + "data=[" + data + "]");
        }

        queue.enqueue(frame);


    }

    /**
     * Enqueues a group value response with this bytes data.<br />
     * See {@link #sendGroupValueResponse(int, int, int)} for details.
     */
    public void sendGroupValueResponse(int address, byte[] data, int prio) {
        if (! isActive) {
            return;
        }
        if (dLink == null) {
            return;
        }
        if (address >= 0x8000) {
            return;
        }
        //clone data so we don't have synchronization problems on data ...
        byte[] renData = new byte[data.length];
        System.arraycopy(data, 0 , renData, 0, data.length);

        L_Data_cEMI frame = MulticastService.A_GroupValue_Read(address, prio, false);
        frame.setAPCI(64);
        frame.setDataLong(renData);

        if (EIBCommLog.isDebugOn(EIBCommLog.EIB_FRAME_LEVEL)) {
            EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_TRANSPORT_LEVEL,
                    "GAFilter sendGroupValueResponse: address=" + address + "data="
                    + KnxUtil.toHex(data));
        }

        queue.enqueue(frame);

    }

    /**
     * Enqueues a read request with this group address as int, only if the
     * filter is active, a data link is set and the address is below 0x8000.
     */
    public void sendGroupValueRead(int address, int prio) {
        if (! isActive) {
            return;
        }
        if (dLink == null) {
            return;
        }
        if (address >= 0x8000) {
            return;
        }
        L_Data_cEMI frame = MulticastService.A_GroupValue_Read(address, prio, false);
        // A read request carries no value.
        frame.setDataShort(0);

        if (EIBCommLog.isDebugOn(EIBCommLog.EIB_FRAME_LEVEL)) {
            EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_TRANSPORT_LEVEL,
                    "GAFilter sendGroupValueRead: address=" + address);
        }

        queue.enqueue(frame);
    }

    private void writeFrame(L_Data_cEMI frame, Object sender, Object sendInfo) {

        if (EIBCommLog.isDebugOn(EIBCommLog.EIB_FRAME_LEVEL)) {
            EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_TRANSPORT_LEVEL,
                    "GAFilter sendGroupValueWrite: address=" + ((L_Data_Common)frame).getDestination() + " ...");
        }

        // Thrown before anything is queued or published.
        if (eventAdmin == null) {
			throw new IllegalStateException("Event Admin Service not available!");
		}
		
        // Frames to 0x8000 and above, or sent with no data link or while inactive, are dropped.
        // The FrameEvent below is posted in either case.
        if (((L_Data_Common)frame).getDestination() < 0x8000 && dLink != null && isActive) {
            //send this write request ...
        	sendFrame(frame);

            // Boolean.getBoolean reads the system property com.zennotec.knxsent and is true only when
            // it equals "true", ignoring case.
            if(Boolean.getBoolean(KNX_SEND) && eventAdmin != null) {
                byte[] data;
               // A frame length of 1 or less means the value is in the short data. Only its low 8
               // bits are sent as one byte, e.g. 0x01 gives {0x01}.
               if (frame.getFrameLength() > 1) {
                     data = frame.getDataLong();
                 } else {
                     data = new byte[1];
                     data[0] = (byte) (frame.getDataShort() & 0xff);
                 }
                 Hashtable props = new Hashtable(5);
                 props.put(GROUP_ADDRESS_KEY, KnxUtil.toString(((L_Data_Common)frame).getDestination(), 3, '/', true));
                 props.put(VALUE_EVENT_KEY, data);
                 Event e = new Event(KNXEVENT_TOPIC, (Dictionary) props);
                 eventAdmin.postEvent(e);
            }
        } else {
            //frame is not sent - give EIBCommunicator minimal time to process this value ...
            try {
                Thread.sleep(40);
            } catch (InterruptedException ex) {
                //NOP
            }
        }
        Hashtable properties = new Hashtable(5);
        properties.put("frame", frame);
        if (sender != null) {
            properties.put("com.zennotec.cp.sys.dpe.Sender", sender);
        }
        if (sendInfo != null) {
            properties.put("com.zennotec.cp.sys.dpe.SenderInfo", sendInfo);
        }
        Event event = new Event("com/zalnoren/mbs/services/knx/layerData/FrameEvent", (Dictionary) properties);
        if (EIBCommLog.isDebugOn(EIBCommLog.EIB_FRAME_LEVEL)) {
            EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_FRAME_LEVEL, "\nGAFilter : " + event +
                " sender: " + sender + " sendInfo: " + sendInfo);
        }
        eventAdmin.postEvent(event);
        if (EIBCommLog.isDebugOn(EIBCommLog.EIB_FRAME_LEVEL)) {
            EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_FRAME_LEVEL,
                    "GAFilter sendGroupValueWrite: address=" + ((L_Data_Common)frame).getDestination() + " Done.");
        }
    }

    /**
     * Writes this service frame into KNX ahead of the other queued frames.
     * @param frame
     */
    void writeServiceFrame(cEMI frame) {
        // Service frames are put ahead of the queued frames and are dropped while inactive.
        if (isActive) {
            //these are service to be send first:
            queue.insert(frame);
        }
    }

    /**
     * Send the frame into KNX bus. If the thread is fast, then it is just enqueued into
     * the queue and sent asynchronously.<br/>
     * Other threads wait until the frame has been sent.
     * 
     * @param frame - the frame to send
     */
    void sendFrame(Object frame) {
        // Threads judged fast only enqueue. Any other thread blocks until the worker has sent the
        // frame or the queue is emptied.
        if (isFastThread()) {
            queue.enqueue(frame);
        } else {
            // The frame is enqueued while this thread holds the frame's monitor. The worker's
            // notify in run() needs that monitor too, so it cannot fire before wait() has started
            // and released it.
            synchronized(frame) {
            	queue.enqueue(frame);
            	String origName = Thread.currentThread().getName();
                // The thread name shows the wait and is restored once the frame is sent.
                Thread.currentThread().setName(origName + " [waiting to send KNX frame...]");
            	try {
            		frame.wait();
            	} catch (InterruptedException ex) {
              		;//NOP
            	}
                Thread.currentThread().setName(origName);
            }
        }
    }

    /**
     * Return true if this is a fast thread (events, GUI), judged by its name. Otherwise
     * the thread waits until its frame has been sent.
     */
    boolean isFastThread() {
        // This is a substring match on the lower-cased name, so any name containing one of these
        // strings counts as fast.
        String thName =  Thread.currentThread().getName().toLowerCase();
        return (
            thName.indexOf("mgui") > -1 ||
            thName.indexOf("event admin") > -1 ||
            thName.indexOf("cpupdatethread") > -1 ||
            thName.indexOf("fastknx") > -1 ||
            //while stopping/starting an application:
            thName.indexOf("fw start/stop") > -1 ||
            //main thread:
            thName.indexOf("main") > -1 ||
            //console is also a control for KNX bus:
            thName.indexOf("console reader") > -1 ||
            thName.indexOf("emails thread") > -1 ||
            thName.indexOf("rss feeds") > -1
        );
    }

    public void connect() throws IOException, InterruptedException {
    }

    public boolean dataRequest(cEMI f) throws IOException, InterruptedException {
         L_Data_cEMI lframe = (L_Data_cEMI)f;
         //if this is a write, then we consider it was appropriately
         //send through gateway, thus we use writeFrame:
         if (lframe.getAPCI() == 128) {
        	 writeFrame(lframe, null, null);
         } else {
            Hashtable properties = new Hashtable(5);
            properties.put("frame", lframe);
            Event event = new Event("com/zalnoren/mbs/services/knx/layerData/FrameEvent", (Dictionary) properties);
            // sendEvent delivers synchronously, unlike the postEvent calls in writeFrame.
            eventAdmin.sendEvent(event);
         }
         // Always reports false, whatever was done with the frame.
         return false;
    }

    public void disconnect() throws IOException, InterruptedException {
    }

    /**
     * As a DataLink this object reports EMI type 0, never connected, and no group cache.
     */
    public int getEMIType() {
        return 0;
    }

    public boolean isConnected() {
        return false;
    }

    public boolean isGroupCacheEnabled() {
        return false;
    }

    public L_Data_cEMI queryGroupCache(int index) {
        return null;
    }

    public void reset() throws IOException, InterruptedException {
    }

    /**
     * This stops the worker the same way setActive(false) does, then drops the queue, data link
     * and Event Admin.
     */
    public void release() {
        isActive = false;
        synchronized(waitForTraffic) {
            waitForTraffic.notify();
        }
        if (th != null) {
            queue.enqueue(null);
            try {
                th.join();
            } catch (InterruptedException ex) {
                ;//NOP
            }
        }
        th = null;
        queue = null;
        dLink = null;
        eventAdmin = null;

        if (EIBCommLog.isDebugOn(EIBCommLog.EIB_INIT_LEVEL)) {
			EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.EIB_INIT_LEVEL,
			"\nGroupAddressFilter USED RESOURCES ARE RELEASED!");
		}
    }
}
