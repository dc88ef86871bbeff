/*
 * Immutable JvmOutputEvent pairing one line of test JVM output with the stream it was read from,
 * standard output or error. create stores both values exactly as given.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

public final class JvmOutput implements JvmOutputEvent {

    private final Destination destination;
    private final String line;

    private JvmOutput(Destination destination, String line) {
        this.destination = destination;
        this.line = line;
    }

    public static JvmOutput create(Destination destination, String line) {
        return new JvmOutput(destination, line);
    }

    @Override
    public Destination getDestination() {
        return destination;
    }

    @Override
    public String getLine() {
        return line;
    }
}
