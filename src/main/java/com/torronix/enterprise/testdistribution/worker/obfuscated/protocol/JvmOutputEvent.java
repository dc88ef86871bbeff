/*
 * One line of test JVM output, tagged with its stream.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

public interface JvmOutputEvent extends Message {

    Destination getDestination();

    String getLine();

    enum Destination { STD_OUT, STD_ERR }
}
