/*
 * Marker for protocol messages; Serializable so the object-stream codec can send them.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import java.io.Serializable;

public interface Message extends Serializable {
}
