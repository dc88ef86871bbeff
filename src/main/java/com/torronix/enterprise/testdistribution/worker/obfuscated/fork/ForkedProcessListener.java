/*
 * Session lifecycle callbacks; the tests expect onForked first and onClosing last.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.fork;

public interface ForkedProcessListener {

    void onForked();

    void onClosing();
}
