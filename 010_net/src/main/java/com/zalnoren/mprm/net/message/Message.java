package com.zalnoren.mprm.net.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The base class for all messages. It provides common functionality for
 * representing input and/or output messages.
 */

public class Message {  
  /**
   * Marks a message typed by name rather than by code; it is also the largest value the single
   * type byte written by write can hold, so numeric codes must stay in 0..254.
   */
  public static final int EXT_TYPE_CODE = 255;
  protected int typeCode;
  protected String type;
  private byte data[];
  private ByteArrayOutputStream outBuff;
  protected DataInputStream inBuff;

  /**
   * Creates new message with no set data associated with it.
   */
  public Message() {
    
  }

  /**
   * Creates new message with specified type code and no data.
   */
  public Message(int type) {
    typeCode = type;
  }

  /**
   * Creates new message with specified type and no data.
   */
  public Message(String typeName) {
    typeCode = EXT_TYPE_CODE;
    this.type = typeName;
  }

  /**
   * Creates new message with specified type code and data.
   */
  public Message(int typeCode, byte[] data) {
    this.typeCode = typeCode;
    this.data = data;
  }

  /**
   * Creates new message with specified type code and data.
   */
  public Message(int typeCode, String data) {
    this.typeCode = typeCode;
    this.setData(data);    
  }
  
  /**
   * Creates new message with specified type and data.
   */
  public Message(String typeName, byte[] data) {
    typeCode = EXT_TYPE_CODE;
    this.type = typeName;
    this.data = data;
  }

  /**
   * Returns the type of this message or <code>null</code> if the type is 
   * not specified.
   *
   * @see Message#Message(String)
   */
  public String getType() {
    return type;
  }

  /**
   * Returns the type code of this message. <code>EXT_TYPE_CODE</code> if
   * this message does not have a primitive type.
   */
  public int getTypeCode() {
    return typeCode;
  }

  /**
   * Defines the data associated with this message. If this message has data
   * associated with it, its content will be overwritten. Passing 
   * <code>null</code> as a parameter will clean the data of this message.
   *
   * @see Message#getOutput()
   * @see Message#getSize()
   */
  public void setData(byte[] data) {
    this.data = data;
    // Dropping the pending output stream makes getData return this array instead of replacing it
    // with earlier getOutput writes.
    outBuff = null;
  }

  /**
   * Returns the data associated with this message as byte array. Returns 
   * a byte array with size 0 if this message does not have data associated
   * with it.
   *
   * @see Message#getInput()
   */
  public byte[] getData() {
    // Bytes written through getOutput become the data on the first read. The stream is then
    // dropped, so a later getOutput starts empty and discards these bytes.
    if (data == null && outBuff != null) {
      data = outBuff.toByteArray();
      outBuff = null;
    }
    // Never returns null; callers such as getSize and write depend on that.
    return data != null ? data : new byte[0];
  }


  /**
   * Defines the data associated with this message as a string.
   */
  public void setData(String data) {
    // Uses the platform default charset, which getDataAsString also uses, so the round trip holds
    // only on the same platform.
    setData(data.getBytes());
  }

  /**
   * Returns the data associated with this message as a string.
   * Returns "" if this message does not have data associated with it.
   */
  public String getDataAsString() {
    return new String(getData());
  }

  /**
   * Returns the size of this message. If this message does not have data 
   * associated with it, this method will return 0.
   */
  public int getSize() {
    return getData().length;
  }

  /**
   * If this message is created for sending, the method gets a data
   * output stream which can be used to write binary data associated
   * with this message. Otherwise, calling this method is an error.
   *
   */
  public DataOutputStream getOutput() {
    if (outBuff == null) {
      // Clears earlier data so getData reports only what is written through this stream.
      data = null;
      outBuff = new ByteArrayOutputStream();
    }
    // Every call wraps the same byte stream, so writes made through several returned streams
    // append in call order.
    return new DataOutputStream(outBuff);
  }

  /**
   * If this message is received, the method gets a data input stream
   * which can be used to receive binary data associated with this
   * message. Otherwise, calling this method is an error.
   *
   */
  public DataInputStream getInput() {
    // Created once from the current data array and cached; a later setData does not reset it.
    if (inBuff == null) {
      inBuff = new DataInputStream(new ByteArrayInputStream(data));
    }

    return inBuff;
  }

  /**
   * If this message is created with the Connection.createMessage() it could 
   * be sent to the recipient by calling this method. 
   *
   * @throws IOException if this message is not created by a call to 
   *                              Connection.createMessage() or an I/O error 
   *                              occur during the connection communication
   */
  public Message send() throws IOException {
    // The base class cannot send; subclasses tied to a connection override this.
    throw new IOException("Only messages created with Connection.createMesage() can be send directly");
  }

  public void send(InputStream inStream) throws IOException {
    throw new IOException("Only messages created with Connection.createMesage() or Packet.beginMessage() supports this method.");
  }

  /**
   * Adds listener that will be notified when new messages are started coming from 
   * the underlying connection. Does nothing in this class.
   */
  public void addMessageReaderListener(MessageReaderListener listener) throws IOException {
  }
  
  /**
   * Cancels the transmission of this message.
   */
  public void cancel() {
    
  }

  /**
   * Serializes this message type and its associated data into an output 
   * stream.
   *
   * Serializing more complex fields of this message into the data
   * associated with it is a responsibility of derivative message 
   * classes.
   *
   * @see Message#getOutput()
   */
  public void write(DataOutputStream out) throws IOException {
    // Frame layout: one type byte, then the UTF name only for EXT_TYPE_CODE, then a 2-byte length,
    // then the data. The length is read back unsigned, so sizes round-trip only in 0..65535.
    out.write(typeCode);
    if (typeCode == EXT_TYPE_CODE) {
      out.writeUTF(type);
    }
    out.writeShort(getSize());
    out.write(getData());
  }

  /**
   * Restores this message from an input stream.
   *
   * Deserializing more complex fields of this message from the data
   * associated with it is a responsibility of derivative message 
   * classes.
   *
   * @see Message#getInput()
   */
  public void read(DataInputStream in) throws IOException {
    typeCode = in.read();
    if (typeCode == EXT_TYPE_CODE) {
      type = in.readUTF();
    }

    // Read as unsigned so lengths 32768..65535 written by writeShort come back positive.
    int sz = in.readUnsignedShort();   
    data = new byte[sz];
    in.readFully(data);
  }
}
