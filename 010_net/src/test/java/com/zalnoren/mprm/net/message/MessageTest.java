package com.zalnoren.mprm.net.message;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

/**
 * Messages written one after another to a stream are read back from it in the same order.
 */
public class MessageTest {

    @Test
    public void messagesArrivingInPartsAreReadWhole() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        new Message(7, "first message").write(out);
        new Message("text", "second".getBytes()).write(out);
        byte[] all = bytes.toByteArray();

        // the stream delivers the first six bytes, then the rest
        DataInputStream in = new DataInputStream(new SequenceInputStream(
                new ByteArrayInputStream(all, 0, 6), new ByteArrayInputStream(all, 6, all.length - 6)));
        Message first = new Message();
        first.read(in);
        Message second = new Message();
        second.read(in);

        assertEquals(7, first.getTypeCode());
        assertEquals("first message", new String(first.getData()));
        assertEquals("text", second.getType());
        assertEquals("second", new String(second.getData()));
    }
}
