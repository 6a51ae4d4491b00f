package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageReaderListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides support for receiving of messages built by parts.
 */
public class ChunkedReceiveMessageImpl extends Message {
  // Input message stream.
  private ChunkedMessageInputStream is;
  // Packet related with this message.
  private ChunkedReceivePacket packet;
    
  /**
   * Builds an instance of the class with associated packet.
   * @param packet the owner of the message.
   */
  public ChunkedReceiveMessageImpl(ChunkedReceivePacket packet){
    // -1 marks that the header has not been read yet; init() tests it.
    typeCode = -1;
    this.packet = packet;
    is = new ChunkedMessageInputStream(packet, this);
  }

  /**
   * Gets the message type.
   * @return the type.
   */
  public String getType() {
    init();
    return type;
  }

  /**
   * Gets the message type code.
   * @return the type code.
   */
  public int getTypeCode() {
    init();
    return typeCode;
  }
  
  /**
   * Add data.
   * @param data - byte array.
   */
  public void setData(byte[] data) {
    // not supported.
  }

  /**
   * Gets data
   * @return byte array.
   */
  public byte[] getData() {
    init();
    // Reads the rest of the stream to the end. A second call returns only what remains, and an
    // IOException is logged and yields null.
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int len;
      byte[] ba = new byte[2048];
      while((len = inBuff.read(ba)) != -1) {
        baos.write(ba, 0, len);
      }
      return baos.toByteArray();
    } catch (IOException e) {
      packet.connection.endPoint.log.error(e.toString(), e);
    }
    return null;
  }

  /**
   * Adds data (string).
   * @param data - the string representation of data which is added.
   */
  public void setData(String data) {
    // not supported.
  }

  /**
   * Gets data (string).
   * @return the string representation of data.
   */
  public String getDataAsString() {
    init();
    // Consumes the stream like getData() and decodes with the platform default charset.
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int len;
      byte[] ba = new byte[1024];
      while((len = inBuff.read(ba)) !=-1) {
        baos.write(ba, 0, len);
      }
      return new String(baos.toByteArray());
    } catch (IOException e) {
      packet.connection.endPoint.log.error(e.toString(), e);
      return null;
    }
  }

  /**
   * Return 0, because message is not built.
   * @return size of message.
   */
  public int getSize() {
    // The body is streamed, so its size is not known.
    return 0;
  }

  /**
   * Return null, because message is not built.
   * @return buffer.
   */
  public DataOutputStream getOutput() {
    return null;
  }
  
  /**
   * Gets input stream that is used 
   * @return data input stream
   */
  public DataInputStream getInput() {
    init();
    return inBuff;
  }

  /**
   * Send the message using provided data input stream.
   * @param is - input stream
   * @throws IOException - the operation is unsupported.
   */
  public void send(InputStream is) throws IOException {
    // A RuntimeException is thrown, not an IOException.
    throw new RuntimeException("Cannot sent via received message.");
  }
  
  /**
   * Adds message reader listener which will receive notification about 
   * message delivery. 
   * @param listener - the listener.
   * @throws IOException - exception is thrown there is no provider added
   * to the connection.
   */
  public void addMessageReaderListener(MessageReaderListener listener) throws IOException {
    init();
    // init() runs first so the type header is consumed before the listener reads the body.
    packet.setMessageReaderListener(this, listener);
  }
  
  /**
   * All current buffers are discared, so every incoming buffer of 
   * that messages is discarded.
   */
  public void cancel() {
    packet.connection.endPoint.log.debug("Cancel current chunked message.");
    // invalidate(true) follows the cancel, so later reads throw MessageCanceledException instead
    // of returning -1.
    packet.cancelCurrentMessage(this);
    invalidate(true);
  }

  private void init() {
    // The header is read only once. If the stream is already at its end, read() leaves typeCode at
    // -1 and the next call retries.
    if(typeCode == -1) {
      try {
        inBuff = new DataInputStream(is);
        typeCode = inBuff.read();
        // a type code of 255 is followed by the type name
        if(typeCode == 255) {
          type = BufferUtils.readMessageType(inBuff);
        }
      } catch (IOException e) {
        packet.connection.endPoint.log.error(e.toString(), e);
        // The getters declare no IOException, so the error is rethrown unchecked after logging.
        throw new RuntimeException(e.toString());
      }
    }
  }

  /**
   * Sets the Flag whether the current message is canceled.
   * @param canceled the value.
   */
  void invalidate(boolean canceled) {
    is.invalidate(canceled);
  }
  
}
