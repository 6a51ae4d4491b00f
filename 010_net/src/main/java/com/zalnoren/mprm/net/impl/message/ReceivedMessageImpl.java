/*
 * Reads an incoming message from the part of a transport Buffer between offset and limit, through
 * a ReceiveInputStream. The constructor reads the one-byte type code first and, for code 0xff, a
 * type name after it, so size counts only the payload that follows. The output and send methods
 * throw, and both setData methods do nothing.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageReaderListener;
import com.zalnoren.mprm.net.transport.Buffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The implementation of the received message.
 */
public class ReceivedMessageImpl extends Message {

    private int size;
    protected ReceiveInputStream ris;

    public ReceivedMessageImpl(Buffer buff, int offset, int limit)
            throws IOException {
        buff.position(offset);
        ris = new ReceiveInputStream(this, buff, limit);
        inBuff = new DataInputStream(ris);
        typeCode = inBuff.read();
        if (typeCode == 0xff) {
            type = BufferUtils.readMessageType(inBuff);
        }
        // The header was read through the stream, so the position already excludes it. For
        // example, with offset 10, limit 50 and a one-byte code other than 0xff, the position is
        // 11 and size is 39.
        size = limit - buff.position();
    }

    void setPosition(int position) {
        ris.setPosition(position);
    }

    public String getType() {
        return type;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public void setData(byte[] data) {
    }

    public byte[] getData() {
        try {
            byte[] result = new byte[inBuff.available()];
            inBuff.read(result);
            return result;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
    }

    public void setData(String data) {
    }

    public String getDataAsString() {
        try {
            byte[] result = new byte[getSize()];
            // Reads at most the payload size. A count of -1 at end of stream becomes an empty
            // string through Math.max.
            int count = ris.read(result);
            return new String(result, 0, Math.max(count, 0));
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
    }

    public int getSize() {
        return size;
    }

    public DataOutputStream getOutput() {
        throw new RuntimeException("Cannot sent trough received message.");
    }

    public DataInputStream getInput() {
        return inBuff;
    }

    public void send(InputStream in) throws IOException {
        throw new RuntimeException("Cannot sent trough received message.");
    }

    public void addMessageReaderListener(MessageReaderListener listener) throws IOException {
        // The listener is called at once, and only if unread payload remains. It is not stored, so
        // it hears nothing later.
        if (ris.available() > 0) {
            listener.dataReceived(this);
        }
    }

    void finished() {
    }
}
