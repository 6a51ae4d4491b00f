/*
 * Builds an outgoing message by writing into a SendOutputStream given through init, which must run
 * before any data, size, send or cancel call because they all use that stream. A message created
 * as single is sent on its own through the stream's connection, synchronously or not as the stream
 * reports. A message that is part of a packet can't be sent alone, and its cancel goes through the
 * packet.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The send message implementation;uses SendOutputStream .
 */
public class SendMessageImpl extends Message {

    private SendOutputStream sendStream;
    private boolean single;

    public SendMessageImpl(int typeCode, boolean single) throws IOException {
        super(typeCode);
        this.single = single;
    }

    public SendMessageImpl(String type, boolean single) throws IOException {
        super(type);
        this.single = single;
    }

    void init(SendOutputStream ss) throws IOException {
        sendStream = ss;
        // The header goes before any payload. With type code 0xff the type string follows the code
        // byte; otherwise the code alone is written.
        sendStream.write(typeCode);
        if (typeCode == 0xff) {
            BufferUtils.writeMessageType(sendStream, type);
        }
    }

    public void setData(byte[] data) {
        try {
            sendStream.write(data, 0, data.length);
        } catch (IOException ioe) {
            // Write failures are rethrown unchecked because setData declares no exception.
            throw new RuntimeException(ioe);
        }
    }

    public void setData(String data) {
        try {
            sendStream.write(data.getBytes());
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    public byte[] getData() {
        return null;
    }

    public String getDataAsString() {
        return null;
    }

    public int getSize() {
        return sendStream.getWritten();
    }

    public DataInputStream getInput() {
        return null;
    }

    public DataOutputStream getOutput() {
        return sendStream;
    }

    public void send(InputStream in) throws IOException {
        sendStream.sendFromInputStream(in);
    }

    public Message send() throws IOException {
        if (single) {
            // A sync send returns the message that sendSync returns, while an async send returns
            // null.
            if (isSync()) {
                return sendStream.getConnection().sendSync(this);
            } else {
                sendStream.getConnection().send(this);
                return null;
            }
        } else {
            throw new RuntimeException("Messages created as a part of the packet cannot be send apart from the packet.");
        }
    }

    public void cancel() {
        if (single) {
            sendStream.cancel0();
        } else {
            ((SendPacketImpl) sendStream).cancelCurrentMessage(this);
        }
    }

    void flushMessage() throws IOException {
        if (!single) {
            // Only a single message owns its stream, so only it may flush that stream directly.
            throw new IOException("Invalid message.");
        }
        sendStream.flushSendStream(true);
    }

    SendOutputStream getSendStream() {
        return sendStream;
    }

    boolean isSync() {
        return sendStream.isSync();
    }

    int getPacketId() {
        return sendStream.getPacketId();
    }
}
