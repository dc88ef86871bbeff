/*
 * Receives each line of test JVM output together with its stream.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.fork;

import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.JvmOutputEvent;

public interface JvmOutputListener {

    void onJvmOutput(JvmOutputEvent event);
}
