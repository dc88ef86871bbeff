/*
 * Immutable pair of counts for one batch: how many tests finished and how many of them carried
 * failure text. create adds no checks, so the values are whatever the caller counted.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.fork;

public final class TestExecutionResult {

    private final int testCount;
    private final int failureCount;

    private TestExecutionResult(int testCount, int failureCount) {
        this.testCount = testCount;
        this.failureCount = failureCount;
    }

    public static TestExecutionResult create(int testCount, int failureCount) {
        return new TestExecutionResult(testCount, failureCount);
    }

    public int getTestCount() {
        return testCount;
    }

    public int getFailureCount() {
        return failureCount;
    }
}
