package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.transport.Buffer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Utility helper methods and constants.
 *
 */
public class BufferUtils {
  // Transport packet flags
  // Specifies that message is for a channel.
  public static final int CHANNEL_BIT             = 1 << 0;
  // Specifies that message is of synch communication type. 
  public static final int SYNC_BIT                = 1 << 1;
  // Specifies that message is a synch response.
  public static final int SYNC_RESPONSE_BIT       = 1 << 2;
  // Indicates that this message is "chunked", e.g. partial.
  public static final int CHUNKED_PACKET_BIT      = 1 << 3;
  // Indicates that the receiver of a chunk should confirm its reception.
  public static final int CONFIRM_CHUNK_BIT       = 1 << 4;
  // Indicates that chunked packet transfer should be terminated.
  public static final int ABORT_BITS               = CHUNKED_PACKET_BIT | CONFIRM_CHUNK_BIT;
  // Indicates that the synch response packet carries multiple messages.
  public static final int MULTI_MESSAGE_BIT       = 1 << 5;
  // Indicates that more packet chunks follow to complete this packet (multi-part messages)
  public static final int MORE_PACKETS_BIT        = 1 << 6;
  // Indicates that protocol commands are carried by a transport packet.
  public static final int PROTOCOL_BIT            = 1 << 7;

  /**
   * Puts unsigned short to a buffer.
   * @param buff - the buffer through which the data will be transmitted
   * @param s - the unsigned short which will be put
   */
  public static void putUnsignedShort(Buffer buff, int s) {
    // Writes the high byte first, then the low byte, so s is expected in 0..65535. For example,
    // 0x1234 goes out as 0x12 then 0x34.
    buff.put(s >>> 8);
    buff.put(s);
  }

  /**
   * Gets the unsigned short from the buffer.
   * @param buff - the buffer from which the unsigned short will be read
   * @return the unsigned short
   */
  public static int getUnsignedShort(Buffer buff) {
    // Java evaluates the left operand first, so the first byte read becomes the high byte. This
    // assumes get() returns 0..255.
    return buff.get() << 8 | buff.get();
  }

  /**
   * Gets the unsigned short from the buffer by using given index.
   * @param buff - the buffer from which the unsigned short will be read
   * @param i - the index from which the unsigned short will be read
   * @return the unsigned short
   */
  public static int getUnsignedShort(Buffer buff, int i) {
    // Uses the same high-then-low layout, read from positions i and i + 1.
    return buff.get(i) << 8 | buff.get(i + 1);
  }

  /**
   * Makes single message header.
   * @param sync - sync flag
   * @param syncResponse - sync response flag
   * @param chunked - chunked flag
   * @param lastChunk - last chunk flag
   * @return the header
   */
  public static int makeSingleMessageHeader(boolean sync, boolean syncResponse, boolean chunked, boolean lastChunk) {
    // PROTOCOL_BIT is always set. When sync and syncResponse are both true, only SYNC_BIT is set.
    // lastChunk is ignored unless chunked is true. For example, sync, chunked and not last gives
    // 0x80|0x02|0x08|0x40 = 0xCA.
    int header = PROTOCOL_BIT;
    if(sync) {
      header |= SYNC_BIT;
    } else if(syncResponse) {
      header |= SYNC_RESPONSE_BIT;
    }
    if(chunked) {
      header |= CHUNKED_PACKET_BIT;
      if(!lastChunk) {
        header |= MORE_PACKETS_BIT;
      }
    }
    return header;
  }

  /**
   * Makes channel chunk header. 
   * @param sync - sync flag
   * @param lastChunk - last chunk flag
   * @return the header
   */
  public static int makeChannelChunkHeader(boolean sync, boolean lastChunk) {
    // Channel chunks are always chunked, and SYNC_RESPONSE_BIT is set whenever sync is false. For
    // example, sync=false and lastChunk=true gives 0x80|0x01|0x08|0x04 = 0x8D.
    int header = PROTOCOL_BIT | CHANNEL_BIT | CHUNKED_PACKET_BIT;
    if(sync) {
      header |= SYNC_BIT;
    } else {
      header |= SYNC_RESPONSE_BIT;
    }
    if(!lastChunk) {
      header |= MORE_PACKETS_BIT;
    }
    return header;
  }

  /**
   * Makes multi message header.
   * @param sync - sync flag
   * @param syncResponse - sync response flag
   * @param chunked - chunked flag
   * @param lastChunk - last chunk flag
   * @return the header
   */
  public static int makeMultiMessageHeader(boolean sync, boolean syncResponse, boolean chunked, boolean lastChunk) {
    // Same rules as makeSingleMessageHeader, with MULTI_MESSAGE_BIT always added.
    int header = PROTOCOL_BIT | MULTI_MESSAGE_BIT;
    if(sync) {
      header |= SYNC_BIT;
    } else if(syncResponse) {
      header |= SYNC_RESPONSE_BIT;
    }
    if(chunked) {
      header |= CHUNKED_PACKET_BIT;
      if(!lastChunk) {
        header |= MORE_PACKETS_BIT;
      }
    } 
    return header;
  }
  
  /**
   * Checks whether given bit is set.
   * @param value - the value which is checked
   * @param bit - the bit which is shecked
   * @return true if the bit is set
   */
  public static boolean is(int value, int bit) {
    // Every bit in the mask must be set. For ABORT_BITS both CHUNKED_PACKET_BIT and
    // CONFIRM_CHUNK_BIT are needed, and a zero mask always returns true.
    return ((value & bit) == bit);
  }
  
  /**
   * Method transfers the msgType through the given outputStream. 
   * First it writes the length of the string representation of msgType and 
   * after that the charactes from string representation are written into an 
   * outputStream.
   * @param outputStream - the parameter that represents the streamed data.
   * @param msgType - the parameter that's value that must be sent to the stream
   * @exception - throws IOException exception if an error occurs during
   * the writing operation.
   */
  public static void writeMessageType(OutputStream outputStream, String msgType)
      throws IOException {
    // OutputStream.write(int) keeps only the low 8 bits. The length must therefore be 0..255, and
    // only chars up to 0xFF keep their value.
    outputStream.write(msgType.length());
    for(int i = 0; i < msgType.length(); i++) {
      outputStream.write(msgType.charAt(i));
    }
  }


  /**
   * Method transfers the data from the dataInputStream into the byte[] array 
   * and on the base of that array makes the String that is returned as value of 
   * method.
   * @param dataInputStream - the parameter that represents the streamed data.
   * @return - the String that is build from the bytes that are taking of 
   * dataInputStream.
   * @exception - throws IOException exception if an error occurs 
   * during the reading operation.
   */
  public static String readMessageType(DataInputStream dataInputStream)
      throws IOException {
    // The single length byte written by writeMessageType gives the array size.
    byte[] arr = new byte[dataInputStream.readUnsignedByte()];
    dataInputStream.readFully(arr);
    // Decodes using the platform default charset.
    return new String(arr);
  }

  /**
   * This method is used to dispose a data through the given structure buffer.
   * @param buff - the buffer that is used to dispose the given data.
   */
  public static void disposeBuffer(Buffer buff) {
    try {
      // Rewinds to the offset before finishing. Any exception is swallowed, so disposal never
      // throws.
      buff.position(buff.offset());
      buff.finish();
    } catch (Exception e) {}
  }

  
}
