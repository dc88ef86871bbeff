/*
 * Reads messages from the test JVM until an ExecutionFinishedEvent arrives and tallies them. Each
 * TestFinishedEvent goes to the listener and counts as a test. It also counts as a failure when
 * its failure text is not null. Other message types are skipped. A batch with one passing and one
 * failing test gives counts of 2 and 1. Reader IOExceptions propagate.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.fork;

import com.torronix.enterprise.testdistribution.worker.obfuscated.messaging.MessageCodec;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.ExecutionFinishedEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.Message;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.TestFinishedEvent;

import java.io.IOException;

class ResultCollector {

    private final TestExecutionListener listener;

    ResultCollector(TestExecutionListener listener) {
        this.listener = listener;
    }

    TestExecutionResult collect(MessageCodec.Reader<? extends Message> reader) throws IOException {
        int testCount = 0;
        int failureCount = 0;
        for (Message message = reader.read(); !(message instanceof ExecutionFinishedEvent); message = reader.read()) {
            if (message instanceof TestFinishedEvent event) {
                listener.onTestFinished(event);
                testCount++;
                failureCount += event.getFailure() == null ? 0 : 1;
            }
        }
        return TestExecutionResult.create(testCount, failureCount);
    }
}
