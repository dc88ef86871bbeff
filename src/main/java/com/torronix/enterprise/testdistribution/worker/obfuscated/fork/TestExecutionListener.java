/*
 * Receives each TestFinishedEvent as the collector reads it, before the counts are returned.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.fork;

import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.TestFinishedEvent;

public interface TestExecutionListener {

    void onTestFinished(TestFinishedEvent event);
}
