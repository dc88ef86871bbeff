/*
 * Turns streams into typed message writers and readers. A Writer sends one message per call and a
 * Reader returns the next one per call. Both report stream problems as IOException.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.messaging;

import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface MessageCodec {

    Writer<Message> newWriter(OutputStream stream) throws IOException;

    Reader<Message> newReader(InputStream stream) throws IOException;

    interface Writer<T> {
        void write(T message) throws IOException;
    }

    interface Reader<T> {
        T read() throws IOException;
    }
}
