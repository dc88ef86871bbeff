/*
 * Carries no data; its arrival marks the end of the current batch's results.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

public final class ExecutionFinishedEvent implements Message {

    private ExecutionFinishedEvent() {
    }

    public static ExecutionFinishedEvent create() {
        return new ExecutionFinishedEvent();
    }
}
