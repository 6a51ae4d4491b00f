/*
 * Carries messages, packets and channels over one transport connection, in both directions.
 * Outgoing sends flush a send stream; sync sends then block until a response arrives. dataReceived
 * reads the first header byte and routes each incoming buffer by its flag bits: aborts, sync
 * responses, chunk confirmations, chunked packets, or single chunks handed to the endpoint's
 * executor. Two id-keyed tables link the directions: chunkSentPackets holds send streams awaiting
 * confirmation or a sync response, and chunkReceivedPackets holds chunked packets still being
 * assembled. Decoded messages reach handlers through dispatchMessage by type code.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.HandlerRegistrationListener;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.net.transport.Buffer;
import com.zalnoren.mprm.net.transport.TransportConnection;
import com.zalnoren.mprm.net.transport.TransportEndPoint;
import com.zalnoren.mprm.net.transport.TransportProperties;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.hash.HashIntObjS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class ConnectionImpl implements Connection {

  /**
   * Registers this object as the transport's connection context. The server starts ids at 0 and
   * the client at 1, and assignPacketId always adds 2, so one side hands out only even ids and the
   * other only odd ones.
   */
  public ConnectionImpl(TransportConnection tc, EndPointImpl ep, boolean isServer) {
    transportConn = tc;
    transportConn.setConnectionContext(this);
    endPoint = ep;
    
    lastPacketId = isServer ? 0 : 1;
  }
  
  public Message createMessage(int type, boolean sync) throws IOException  {
    // The send stream is opened in sync mode when requested, so sendSync later accepts the
    // message; the trailing 4 is passed through to SendOutputStream as given.
    SendOutputStream sos = new SendOutputStream(this, sync, 4);
    SendMessageImpl sm = new SendMessageImpl(type, true);
    sm.init(sos);

    return sm;
  } 
  
  public Message createMessage(String type, boolean sync) throws IOException  {
    SendOutputStream sos = new SendOutputStream(this, sync, 4);
    SendMessageImpl sm = new SendMessageImpl(type, true);
    sm.init(sos);
    
    return sm;
  }
  
  /**
   * Unlike the overload below, this one logs a failure to open the send stream and returns null
   * instead of throwing.
   */
  public Packet createPacket() {
    try {
      return new SendPacketImpl(this, false);
    } catch (IOException ioe) {
      endPoint.log.error(ioe.toString(), ioe);
      return null;
    }
  }

  public Packet createPacket(boolean sync) throws IOException {
    return new SendPacketImpl(this, sync);
  }

  /**
   * A sync message sent through here still waits for the reply, then feeds that reply to this
   * side's own handlers instead of returning it.
   */
  public void send(Message m) throws IOException {
    lastHitTime = System.currentTimeMillis();
    if(m instanceof SendMessageImpl) {
      SendMessageImpl smi = (SendMessageImpl)m;

      smi.flushMessage();
      if(smi.isSync()){
      	Message msg = (Message)smi.getSendStream().waitForSyncResponse();
      	if (msg != null) {
      		SendResponsePacketImpl srp = new SendResponsePacketImpl(this);
	      	dispatchMessage(msg, srp);
	      	srp.dispatchingFinished(false);  //ako nishto ne e prashtano false
	   	}
      }
    } else {
      SendOutputStream sos = new SendOutputStream(this, false, 4);
      int mtype = m.getTypeCode();
      sos.write(mtype);
      if (mtype == 255) {
        BufferUtils.writeMessageType(sos, m.getType());
      }
      sos.write(m.getData());
      sos.flushSendStream(true);
    }

  }

  public void send(Packet p) throws IOException {
    lastHitTime = System.currentTimeMillis();
    SendPacketImpl spi = (SendPacketImpl)p;
    spi.flushSendStream(true);
  	// On a sync packet, every message in the peer's response packet is dispatched locally, all
  	// sharing one response packet.
  	if(spi.isSync()){
      	Packet pSend = (Packet)spi.waitForSyncResponse();
      	if (pSend != null) {
      		SendResponsePacketImpl srp = new SendResponsePacketImpl(this);
	      	  while(pSend.hasMoreMessages()) 
	      	  	dispatchMessage(pSend.getNextMessage(), srp);
	      	srp.dispatchingFinished(false);  //ako nishto ne e prashtano false
	   	}
      }
  }

  /**
   * Returns the peer's response instead of dispatching it. Only streams opened with the sync flag
   * may be used, so a SendMessageImpl created without it is rejected before anything is sent.
   */
  public Message sendSync(Message m) throws IOException {
    lastHitTime = System.currentTimeMillis();
    if(m instanceof SendMessageImpl) {
      SendMessageImpl smi = (SendMessageImpl)m;
      if (!smi.isSync()) {
        throw new IOException("Only messages created with sync flag can be sent synchronously.");
      }
      smi.flushMessage();
      return (Message)smi.getSendStream().waitForSyncResponse();
    } else {
      SendOutputStream sos = new SendOutputStream(this, true, 4);
      int mtype = m.getTypeCode();
      sos.write(mtype);
      if (mtype == 255) {
        BufferUtils.writeMessageType(sos, m.getType());
      }
      sos.write(m.getData());
      sos.flushSendStream(true);
      return (Message)sos.waitForSyncResponse();
    }
  }

  public Packet sendSync(Packet p) throws IOException {
    lastHitTime = System.currentTimeMillis();
    SendPacketImpl spi = (SendPacketImpl)p;
    if (!spi.isSync()) {
      throw new IOException("Only packets created with sync flag can be sent synchronously.");
    }
    spi.flushSendStream(true);
    return (Packet)spi.waitForSyncResponse();
  }

  public void close() {
    try {
      ((javax.microedition.io.Connection)transportConn).close();
    } catch (IOException ioe) {
    }
  }

  /**
   * Opening is a sync round trip: the channel type name is sent, and the reply arrives as a
   * ChannelImpl whose first byte is the result code. Code 0 means accepted. Code 1 is followed by
   * a UTF error text. -1 means the stream ended before any code. On any failure the channel is
   * closed before the IOException is thrown.
   */
  public Channel createChannel(String type) throws IOException {
    lastHitTime = System.currentTimeMillis();
    ChannelOutputStream cos = new ChannelOutputStream(this);
    BufferUtils.writeMessageType(cos, type);
    cos.flush();
    ChannelImpl p = (ChannelImpl)cos.waitForSyncResponse();
    InputStream is = p.getInputStream();
    String errMsg;
    int cType = is.read();
    if (cType == 0) {
      p.setName(type);
      return p;
    } else {
      if (cType == 1) {
        try {
          errMsg = (new DataInputStream(is)).readUTF();
        } catch (Exception e) {
          errMsg = "Unknow error while opening channel";
        }
      } else if (cType == -1) {
        errMsg = "Channel creation aborted by remote peer.";
      } else {
        errMsg = "Invalid result code.";
      }
      p.close();
      throw new IOException(errMsg);
    }
  }

  public String getAddress() {
    return  transportConn.getAddress();
  }

  /**
   * Always null.
   */
  public String getId() {
    return null;
  }

  public String getPort() {
    return  ((TransportEndPoint)transportConn).getPort();
  }

  public String getTransportType() {
    return  ((TransportEndPoint)transportConn).getTransportType();
  }
  
  public String getURL() {
    return  ((TransportEndPoint)transportConn).getURL();
  }

  public boolean isClosed() {
    return  ((TransportEndPoint)transportConn).isClosed();
  }

  public void setConnectionContext(Object ctx) {
    context = ctx;
  }

  public Object getConnectionContext() {
    return context;
  }

  /**
   * The table is created lazily under this object's lock, and the lists are then changed under the
   * table's lock. A listener already registered for the type returns early, so no second request
   * goes to the peer.
   */
  public void addHandlerRegistrationListener(String type, HandlerRegistrationListener listener)
          throws IOException {
    synchronized(this) {
      if (handlerListeners == null) {
        handlerListeners = new Hashtable(7);
      }
    }
    synchronized (handlerListeners) {
      Vector ls = (Vector)handlerListeners.get(type);
      if (ls == null) {
        ls = new Vector(3);
        handlerListeners.put(type, ls);
      } else if (ls.contains(listener)) {
          return;
      }
      ls.addElement(listener);
    }
    
    // Type code 0 marks an internal message; the peer's processInternalMessage reads the PDU byte
    // and then the type name.
    Message m = createMessage(0, false);
    DataOutputStream dos = m.getOutput();
    dos.write(PDU_ADD_HANDLER_LISTENER);
    BufferUtils.writeMessageType(dos, type);
    m.send();
  }

  /**
   * Mirrors the add path: nothing is sent unless the listener was actually registered for that
   * type.
   */
  public synchronized void removeHandlerRegistrationListener(String type,
                                                             HandlerRegistrationListener listener)
          throws IOException {
    synchronized(this) {
      if (handlerListeners == null) {
        return;
      }
    }

    synchronized (handlerListeners) {
      Vector ls = (Vector)handlerListeners.get(type);
      if (ls == null) {
        return;
      } else if (!ls.contains(listener)) {
        return;
      }
      ls.removeElement(listener);
    }

    Message m = createMessage(0, false);
    DataOutputStream dos = m.getOutput();
    dos.write(PDU_REMOVE_HANDLER_LISTENER);
    BufferUtils.writeMessageType(dos, type);
    m.send();
  }

  /**
   * Every received buffer refreshes the usage timestamp. The first header byte holds the flags,
   * and they are checked in a fixed order: abort bits win over everything else, then the
   * sync-response bit. Chunked frames carry the packet id and the chunk id in the last four header
   * bytes. Unchunked sync frames carry only the packet id in the last two.
   */
  public void dataReceived(Buffer header, Buffer data) throws IOException {
      lastHitTime = System.currentTimeMillis();

      if (endPoint.log.isDebugOn()) {
        endPoint.log.debug("received buffer - pos: " + header.position() + " " + header.limit());
      }

      int headerBuffer = header.get();
      if (endPoint.log.isDebugOn()) {
        endPoint.log.debug("received buffer header " + headerBuffer);
      }

      if (BufferUtils.is(headerBuffer, BufferUtils.ABORT_BITS)) {
        abort(headerBuffer, header, data);
        return;
      } else if (BufferUtils.is(headerBuffer, BufferUtils.SYNC_RESPONSE_BIT)) {
        if (BufferUtils.is(headerBuffer, BufferUtils.CHUNKED_PACKET_BIT)) {
          int packetId = BufferUtils.getUnsignedShort(header, header.limit()-4);
          int chunkId = BufferUtils.getUnsignedShort(header, header.limit()-2);
          processSyncResponseBigPacket(header, data, headerBuffer, packetId, chunkId);
      	} else if (BufferUtils.is(headerBuffer, BufferUtils.SYNC_BIT)) {
          int packetId = BufferUtils.getUnsignedShort(header, header.limit()-2);
          processSyncResponseError(packetId);
          header.finish();
          data.finish();
        } else {
          int packetId = BufferUtils.getUnsignedShort(header, header.limit()-2);
          try {
            if (BufferUtils.is(headerBuffer, BufferUtils.MULTI_MESSAGE_BIT)) {
              processSyncResponseSmallPacket(header, packetId);
            } else {
              processSyncResponseSmallMessage(header, packetId);
            }
          } finally {
            data.finish();
          }
        }
      } else if (BufferUtils.is(headerBuffer, BufferUtils.CONFIRM_CHUNK_BIT)) {
        int packetId = BufferUtils.getUnsignedShort(header, header.limit()-4);
        int chunkId = BufferUtils.getUnsignedShort(header, header.limit()-2);
        // The confirmation needs only the two ids, so the header is released at once and the data
        // buffer is passed on.
        header.finish();
        processConfirmChunk(packetId, chunkId, data);
      } else if (BufferUtils.is(headerBuffer, BufferUtils.CHUNKED_PACKET_BIT)) {
        int packetId = BufferUtils.getUnsignedShort(header, header.limit()-4);
        int chunkId = BufferUtils.getUnsignedShort(header, header.limit()-2);
        processBigPacket(header, data, headerBuffer, packetId, chunkId);
      } else {
        // Only plain single-chunk requests are dispatched on the endpoint's executor; every other
        // kind of frame is handled on the calling thread.
        endPoint.execute(new SingleChunkDispatchJob(this, headerBuffer, header, data));
      }
  }

  /**
   * Type code 0 is internal, 255 is looked up by type name among registered handlers, and any
   * other code goes to the endpoint's control handler. It returns false only when no handler
   * exists. A handler that throws is logged and still counts as dispatched, so callers send no
   * sync error for it.
   */
  boolean dispatchMessage(Message m, Packet p) {
    int mtype = m.getTypeCode();
    if (endPoint.log.isDebugOn()) {
      endPoint.log.debug("Disptach message: " + mtype);
    }
    try {
      if (mtype == 0) {
        processInternalMessage(m, p);
      } else if (mtype == 255) {
        String mType = m.getType();
        if (endPoint.log.isDebugOn() && endPoint.log.isDebugOn()) {
          endPoint.log.debug("Disptach message: " + mType + " Size: " + m.getSize());
        }

        MessageHandler h = endPoint.getHandler(m.getType());
        if (h == null) {
          endPoint.log.debug("!!! No handler for message message type: " + mType);
          return false;  
        } else {
           h.processMessage(this, m, p);
           return true;
        }
      } else {
         if (endPoint.controlHandler == null) {
          endPoint.log.error("!!! No control handler for message type: " + mtype, null);
          return false;
        } else {
            endPoint.controlHandler.processMessage(this, m, p);
            return true;
        }
      }
    } catch (Throwable t) {
      endPoint.log.error(t.toString(), t);
      return true;
    }
    return true;
  }

  /**
   * Receiving side of createChannel: reads the requested type, then answers with byte 0 before
   * handing the channel to the handler. If no handler exists, it answers with byte 1 plus a UTF
   * reason and closes the stream. If writing that answer fails, the channel itself is closed.
   */
  void dispatchChannel(ChannelImpl ch) {
    try {
      InputStream is = ch.getInputStream();
      OutputStream os = ch.getOutputStream();
      String type = BufferUtils.readMessageType(new DataInputStream(is));
      ch.setName(type);

      endPoint.log.debug("Disptach channel: " + type);

      MessageHandler h = endPoint.getHandler(type);
      if (h == null) {
        endPoint.log.error("!!! No handler message: " + type, null);
        try {
          os.write(1);
          (new DataOutputStream(os)).writeUTF("There is no message handler for " + type);
          os.close();
        } catch (Exception e) {
          endPoint.log.error(e.toString(), e);
          ch.close();
        }
      } else {
        os.write(0);
        os.flush();
        h.openChannel(this, ch);
      }
    } catch (Throwable t) {
      endPoint.log.error(t.toString(), t);
    }
  }

  /**
   * Walks the backing value arrays of both tables directly, skipping empty slots. Every pending
   * sender and every partial receive is told the connection is gone, so blocked sync waits end.
   * This connection is then removed from peer listener lists before the endpoint's close event
   * fires.
   */
  public void closed(int reason, String message) {
    Object[] chunkSend = ((HashIntObjNS)(Object)chunkSentPackets).values;
    for(int i = 0; i < chunkSend.length ; i++) {
      SendOutputStream pi = (SendOutputStream)chunkSend[i];
      if(pi != null) pi.connectionClosed(message != null ? message : "Connection closed.");
    }

    Object[] chunkReceiv = ((HashIntObjNS)(Object)chunkReceivedPackets).values;
    for(int i = 0; i < chunkReceiv.length ; i++) {
      ChunkedReceivePacket pi = (ChunkedReceivePacket)chunkReceiv[i];
      if(pi != null) pi.connectionClosed();
    }

    clearRemoteHandlerListeners();
    endPoint.fireCloseEvent(this, reason);
  }
  
  public long getLastUsageTimestamp() {
    return lastHitTime;
  }

  /**
   * Ids advance by 2 to keep their parity and wrap at 0xFFFF. For example, a client at 65535
   * becomes 65537 and is masked to 1. Once any wrap has happened, ids still held in
   * chunkSentPackets are skipped, so a live sender is never replaced. Before the first wrap no
   * such check is made.
   */
  int assignPacketId(SendOutputStream spi) {
    synchronized (chunkSentPackets) {
      do {
        lastPacketId += 2;
        if (lastPacketId > 0xFFFF) {
          lastPacketId = lastPacketId & 0xFFFF;
          packetIdOverflow = true;
        }
      } while (packetIdOverflow && chunkSentPackets.get(lastPacketId) != null);
      chunkSentPackets.put(lastPacketId, spi);
      return lastPacketId;
    }
  }
 
  /**
   * Registers a sender under an id chosen elsewhere instead of one from assignPacketId.
   */
  void mapPacketId(SendOutputStream spi, int id) {
    chunkSentPackets.put(id, spi);
  }

  void clearSentPacket(int id) {
    chunkSentPackets.remove(id);
  }

  /**
   * With SYNC_BIT set, the last two header bytes hold the request id used to route the reply. If
   * processing fails, both buffers are disposed.
   */
  void dispatchSmallChunk(int headerBuffer, Buffer header, Buffer data) {
    try {
      int requestId = 0;
      boolean sync = BufferUtils.is(headerBuffer, BufferUtils.SYNC_BIT);
      if (sync) {
        requestId = BufferUtils.getUnsignedShort(header, header.limit()-2);
      }

      if (BufferUtils.is(headerBuffer, BufferUtils.MULTI_MESSAGE_BIT)) {
        processSmallPacket(header, data, sync, requestId);
      } else {
        processSmallMessage(header, data, sync, requestId);
      }

    } catch (IOException ioe) {
      endPoint.log.error(ioe.toString(), ioe);

      BufferUtils.disposeBuffer(header);
      BufferUtils.disposeBuffer(data);
    }
  }

  /**
   * A sync request's last two header bytes are the request id, so they are left out of the message
   * bytes. When no handler exists for a sync request, an error reply is sent instead of the normal
   * finish, so the requester stops waiting.
   */
  private void processSmallMessage(Buffer header, Buffer data, boolean sync, int requestId) throws IOException {
    endPoint.log.debug("Processing small message");
    ReceivedMessageImpl rm = new ReceivedMessageImpl(header, header.position(),
                                                     sync ? header.limit()-2 : header.limit());

    SendResponsePacketImpl srp = new SendResponsePacketImpl(this, data);  
    if(sync) srp.setSyncResponsePacketId(requestId);
    
    if (!dispatchMessage(rm, srp) && sync) {
      srp.sendSyncResponseError(); 
    }else //ako nishto ne e prashtano false
      srp.dispatchingFinished(sync);
    header.finish();
  }

  private void processSmallPacket (Buffer header, Buffer data, boolean sync, int requestId) throws IOException {
    if (endPoint.log.isDebugOn()) {
      endPoint.log.debug("Processing small packet: Sync: " + sync + " requestId: " + requestId);
    }
    // The response packet is built over the received data buffer, and the request id is set on it
    // before any handler can reply.
    SendResponsePacketImpl srp = new SendResponsePacketImpl(this, data);  
    if(sync) srp.setSyncResponsePacketId(requestId);
    
    dispatchSmallPacket(header, sync, header.position(), sync ? header.limit()-2 : header.limit(), srp);
  }
  
  /**
   * Each message in a packet is followed by its own 2-byte size, and after each message bpos skips
   * both. When a handler has started async writing and messages remain, the rest is handed to the
   * response packet along with the header and the current position. The method then returns
   * without finishing, so the header stays alive until that work resumes.
   */
  void dispatchSmallPacket(Buffer header, boolean sync, int bpos, int epos, SendResponsePacketImpl srp) 
                                                                               throws IOException {
    while(bpos < epos) {
      if (endPoint.log.isDebugOn()) {
        endPoint.log.debug("begin pos: " + bpos + " endPos: " + epos);
      }

      // message sizes are stored backwards from the end; walk them to find the first message's size
      int size = firstMessageSize(header, bpos, epos);
      if (size < 0) {
        throw new IOException("Invalid message size in packet.");
      }
      ReceivedMessageImpl rm = new ReceivedMessageImpl(header, bpos, bpos + size);
      dispatchMessage(rm, srp);
      bpos += size + 2;
      
      if(srp.isAsyncWritingActive() && bpos < epos){
        srp.continueDispatchingWhenAsyncWritingFinishes(header, bpos);
        return;
      }
	}

    srp.dispatchingFinished(sync);
  	header.finish();
  }

  /**
   * Sizes follow their messages, so the size of the first message is found only by walking back
   * from the end. For example, with bpos 0, epos 10 and two 3-byte messages, the size at 8 gives 3
   * and i becomes 5; the size at 3 gives 3 and i becomes 0, so 3 is returned. The result is -1 if
   * a size would start before bpos or the walk does not land exactly on bpos.
   */
  private int firstMessageSize(Buffer header, int bpos, int epos) {
    int size = 0;
    int i = epos;
    while (i > bpos) {
      if (i - 2 < bpos) {
        return -1;
      }
      size = BufferUtils.getUnsignedShort(header, i-2);
      endPoint.log.debug("Message size: " + size);
      i -= (size + 2);
    }
    return i == bpos ? size : -1;
  }

  /**
   * The assembler is found or created under the table lock, so two chunks of one new packet share
   * a single object; CHANNEL_BIT makes it a channel. Feeding the chunk happens outside the lock.
   */
  private void processBigPacket(Buffer header, Buffer receivedData, int headerBuffer, int packetId, int chunkId) throws IOException {

    ChunkedReceivePacket rpi;
    synchronized (chunkReceivedPackets) {
      rpi = (ChunkedReceivePacket) chunkReceivedPackets.get(packetId);
      if (rpi == null) {
        if (BufferUtils.is(headerBuffer, BufferUtils.CHANNEL_BIT)) {
          rpi = new ChannelImpl(this, packetId);
        } else {
          rpi = new ChunkedReceivePacket(this, packetId);
        }
        chunkReceivedPackets.put(packetId, rpi);
      }
    }

    rpi.chunkReceived(header, receivedData, headerBuffer, chunkId);
  }

  /**
   * A response with no waiting sender is dropped. Otherwise the wrapper depends on whether the
   * sender was a packet or a single message, and the trailing two header bytes, which hold the
   * packet id, are excluded.
   */
  private void processSyncResponseSmallMessage(Buffer header, int packetId) throws IOException {
    endPoint.log.debug("Processing small message as sync response.");
    SendOutputStream pi = (SendOutputStream) chunkSentPackets.get(packetId);

    if (pi == null) {
      endPoint.log.debug ("****** ERROR: Njama sync request za tozi message: " + packetId);
      header.finish();
    } else { 
      ReceivedMessageImpl rm;
      if (pi instanceof Packet) {
        rm = new SyncResponseSmallMessagePacket(header, header.position(), header.limit() - 2, this);
      } else {
        rm = new SyncResponseSmallMessage(header, header.position(), header.limit() - 2);
      }   
      pi.setSyncResponse(rm);
    }    
  }

  /**
   * A packet sender gets the whole response packet. A message sender gets only the first message.
   * An empty response gives it null after the header is finished, and malformed sizes give it an
   * error instead.
   */
  private void processSyncResponseSmallPacket(Buffer header, int packetId) throws IOException {
    endPoint.log.debug("Received small packet as sync response.");
    SendOutputStream pi = (SendOutputStream) chunkSentPackets.get(packetId);

    if (pi == null) {
      endPoint.log.debug ("****** ERROR: Njama sync request za tozi message: " + packetId);
      header.finish();
    } else 
    if (pi instanceof Packet) {
      pi.setSyncResponse(new SyncResponseSmallPacket(header, this));
    } else {
      SyncResponseFirstMessage rm = null;
      int bpos = header.position();
      int epos = header.limit()-2;

      if(bpos < epos) {
          int size = firstMessageSize(header, bpos, epos);
          if (size < 0) {
            header.finish();
            pi.setSyncResponseError("Invalid message size in packet.");
            return;
          }

          rm = new SyncResponseFirstMessage(this, header, bpos, bpos + size);
      } else {
        header.finish();
      }

      pi.setSyncResponse(rm);
    }
  }	


  /**
   * The first chunk of a response builds an assembler matched to the waiting sender: a packet, a
   * channel for a ChannelOutputStream (this is what createChannel waits for), or otherwise a
   * message. If no sender is waiting, both buffers are disposed.
   */
  private void processSyncResponseBigPacket(Buffer header, Buffer receivedData, int headerBuffer, int packetId, int chunkId) throws IOException {
    ChunkedReceivePacket rpi;
    synchronized (chunkReceivedPackets) {
      rpi = (ChunkedReceivePacket) chunkReceivedPackets.get(packetId);

      if (rpi == null) {
        SendOutputStream pi = (SendOutputStream) chunkSentPackets.get(packetId);
        if (pi == null) {
          endPoint.log.debug ("****** ERROR: Njama sync request za tozi message: " + packetId);
          BufferUtils.disposeBuffer(header);
          BufferUtils.disposeBuffer(receivedData);
          return;
        } else if (pi instanceof Packet) {
          rpi = new SyncResponseChunkedPacket(this, packetId, pi);
        } else if (pi instanceof ChannelOutputStream) {
          rpi = new ChannelImpl(this, (ChannelOutputStream)pi);
        } else {
          rpi = new SyncResponseChunkedMessage(this, packetId, pi);
        }
        chunkReceivedPackets.put(packetId, rpi);
      }
    }
    rpi.chunkReceived(header, receivedData, headerBuffer, chunkId);
  }

  private void processSyncResponseError(int packetId) {
    SendOutputStream pi = (SendOutputStream) chunkSentPackets.get(packetId);

    if (pi == null) {
      endPoint.log.debug ("****** ERROR: Njama sync request za tozi message: " + packetId);
    } else {
      pi.setSyncResponseError("No message handler registered for the message type.");
    }
  }

  /**
   * Removes an entry once it no longer needs incoming chunks; any later chunk with this id starts
   * a new assembly.
   */
  void cleanChunkedPacket(int packetId) {
    chunkReceivedPackets.remove(packetId);
  }

  /**
   * Chunk confirmations go to the sender still registered under the packet id; for an unknown id
   * the data buffer is only disposed.
   */
  private void processConfirmChunk(int packetId, int chunkId, Buffer data) {
    if (endPoint.log.isDebugOn()) {
      endPoint.log.debug ("----------> chunk confirmation: " + packetId + " " + chunkId);
    }

    SendOutputStream p = (SendOutputStream)chunkSentPackets.get(packetId);
    if (p != null) {
      p.packetConfirmed(chunkId, data);
    } else {
      BufferUtils.disposeBuffer(data);
    }
  }

  /**
   * Unlike the other paths, these ids are read in order from the header's current position. The
   * sender is removed from the table and failed with an abort message. A matching incoming
   * assembly still receives the frame with its abort flags.
   */
  private void abort(int headerBuffer, Buffer header, Buffer data) throws IOException {
    int packetId = BufferUtils.getUnsignedShort(header);
    int chunkId = BufferUtils.getUnsignedShort(header);

    SendOutputStream pi = (SendOutputStream)chunkSentPackets.remove(packetId);
    if (pi != null) {
      pi.connectionClosed("Aborted by peer.");
    }

    ChunkedReceivePacket rpi = (ChunkedReceivePacket) chunkReceivedPackets.get(packetId);
    if (rpi != null) {
      rpi.chunkReceived(header, data, headerBuffer, chunkId);
    } else {
      header.finish();
      data.finish();
    }
  }

  /**
   * The first byte is the internal PDU code. Add and remove requests change this peer's
   * registration with the endpoint. Registered and unregistered events reach local listeners as
   * event codes 1 and 2. Unknown codes are only logged.
   */
  private void processInternalMessage(Message m, Packet p) throws IOException {
    DataInputStream dis = m.getInput();
    int itype = dis.read();

    switch(itype) {
      case(PDU_ADD_HANDLER_LISTENER) : {
        String type = BufferUtils.readMessageType(dis);
        endPoint.addHandlerListener(type, this);
        break;
      }
      case(PDU_REMOVE_HANDLER_LISTENER) : {
        String type = BufferUtils.readMessageType(dis);
        endPoint.removeHandlerListener(type, this);
        break;
      }
      case(PDU_EVENT_HANDLER_REGISTERED) : {
        String type = BufferUtils.readMessageType(dis);
        notifyHandlerListener(type, 1);
        break;
      }
      case(PDU_EVENT_HANDLER_UNREGISTERED) : {
        String type = BufferUtils.readMessageType(dis);
        notifyHandlerListener(type, 2);
        break;
      }
      default : {
        endPoint.log.debug ("Unknown internal message - code: " + itype);
      }
    }
  }

  private void notifyHandlerListener(String type, int event) {
    if (handlerListeners == null) {
      endPoint.log.debug("No such handler listener");
      return;
    }

    Vector ls = (Vector)handlerListeners.get(type);
    if (ls == null) {
      endPoint.log.debug("No such handler listener");
      return;
    }

    // Callbacks run on a copy, so a listener may add or remove listeners for this type during the
    // event.
    Vector listeners = (Vector)ls.clone();
    for (int i = 0; i < listeners.size(); i++) {
      ((HandlerRegistrationListener)listeners.elementAt(i)).event(event, type, this);
    }
  }

  /**
   * Records each outside listener list that holds this connection, so it can remove itself when
   * closed.
   */
  void addRemoteHandlerListener(Vector listenerList) {
    synchronized(this) {
      if (remoteHandlerListeners == null) {
        remoteHandlerListeners = new Vector();
      }
    }
    remoteHandlerListeners.addElement(listenerList);
  }

  void removeRemoteHandlerListener(Vector listenerList) {
    synchronized(this) {
      if (remoteHandlerListeners == null) {
        return;
      }
    }
    remoteHandlerListeners.removeElement(listenerList);
  }

  private void clearRemoteHandlerListeners() {
    synchronized(this) {
      if (remoteHandlerListeners == null) {
        return;
      }
    }
    // Removes this connection from each recorded list, working over a copy of the record.
    Vector listeners = (Vector)remoteHandlerListeners.clone();
    for (int i = 0; i < listeners.size();i++) {
      ((Vector)listeners.elementAt(i)).removeElement(this);
    }
  }
  
  /**
   * Returns null when the transport has no connection properties or when the lookup throws.
   */
  public Object getConnectionProperty(String name) {
    try {
      return transportConn instanceof TransportProperties ? ((TransportProperties)transportConn).getConnectionProperty(name) : null;
    } catch (Throwable t) {
      return null;
    }
  }
  
  /**
   * Builds a diagnostic dump of pending outgoing and incoming packets, reading the tables' value
   * arrays the same way closed does.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("--------- Connection: " + getURL() + " --------------------\n");
    sb.append("Pending outgoing packets: " + chunkSentPackets.size() + "\n");
    
    Object[] chunkSend = ((HashIntObjNS)(Object)chunkSentPackets).values;
    for(int i = 0; i < chunkSend.length ; i++) {
      SendOutputStream pi = (SendOutputStream)chunkSend[i];
      if(pi != null) sb.append(pi.toString() + "\n");
    }
    sb.append("-----------------------------------------------------------\n");
    
    sb.append("Pending incomming packets: " + chunkReceivedPackets.size() + "\n");
    Object[] chunkReceiv = ((HashIntObjNS)(Object)chunkReceivedPackets).values;
    for(int i = 0; i < chunkReceiv.length ; i++) {
      ChunkedReceivePacket pi = (ChunkedReceivePacket)chunkReceiv[i];
      if(pi != null) sb.append(pi.toString() + "\n");
    }
    sb.append("-----------------------------------------------------------\n");
    
    return sb.toString();
  } 
  
  // Internal PDUs
  final static int PDU_ADD_HANDLER_LISTENER = 1;
  final static int PDU_REMOVE_HANDLER_LISTENER = 2;
  final static int PDU_EVENT_HANDLER_REGISTERED = 3;
  final static int PDU_EVENT_HANDLER_UNREGISTERED = 4;

  EndPointImpl endPoint;
  TransportConnection transportConn;

  private Object context;
  /**
   * Partly received chunked packets and channels, keyed by packet id; entries are added by the
   * process methods and removed through cleanChunkedPacket.
   */
  private HashIntObjS chunkReceivedPackets = new HashIntObjS(7);
  /**
   * Send streams awaiting confirmation or a sync response, keyed by packet id; this object is also
   * the lock for id assignment.
   */
  private HashIntObjS chunkSentPackets = new HashIntObjS(7);
  /**
   * The constructor sets this to 0 or 1 to fix the parity of every id this side issues.
   */
  private int lastPacketId = 1;

  private int currentChannelID = 1;

  private Hashtable handlerListeners;
  private Vector remoteHandlerListeners;

  /**
   * Set at the first id wrap and never cleared; from then on assignPacketId checks ids for reuse.
   */
  private boolean packetIdOverflow;
  /**
   * Updated on every send and every received buffer; returned by getLastUsageTimestamp.
   */
  private long lastHitTime;
}
