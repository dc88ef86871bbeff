/*
 * Java object serialization codec for protocol messages over a pair of streams. newWriter sends
 * the stream header at once and flushes after each message, so the peer never waits on a filling
 * buffer. newReader casts each object to Message and turns a ClassNotFoundException into an
 * IOException.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.serialization;

import com.torronix.enterprise.testdistribution.worker.obfuscated.messaging.MessageCodec;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public final class MessageCodecs implements MessageCodec {

    public static MessageCodec create() {
        return new MessageCodecs();
    }

    @Override
    public Writer<Message> newWriter(OutputStream stream) throws IOException {
        ObjectOutputStream output = new ObjectOutputStream(stream);
        // The other side's reader waits for the header.
        output.flush();
        return message -> {
            output.writeObject(message);
            output.flush();
        };
    }

    @Override
    public Reader<Message> newReader(InputStream stream) throws IOException {
        // Building the object input stream blocks until the peer's stream header arrives.
        ObjectInputStream input = new ObjectInputStream(stream);
        return () -> {
            try {
                return (Message) input.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        };
    }
}
