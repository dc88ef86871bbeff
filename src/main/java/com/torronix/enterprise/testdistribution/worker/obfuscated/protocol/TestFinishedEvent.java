/*
 * Result of one finished test: its display name and, only when it failed, the failure text. A null
 * failure means a pass. ResultCollector counts a failure exactly when getFailure is non-null.
 * LauncherMain sends null for passed and aborted tests.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import com.torronix.nullability.Nullable;

public final class TestFinishedEvent implements Message {

    private final String testName;
    @Nullable
    private final String failure;

    private TestFinishedEvent(String testName, @Nullable String failure) {
        this.testName = testName;
        this.failure = failure;
    }

    public static TestFinishedEvent create(String testName, @Nullable String failure) {
        return new TestFinishedEvent(testName, failure);
    }

    public String getTestName() {
        return testName;
    }

    @Nullable
    public String getFailure() {
        return failure;
    }
}
