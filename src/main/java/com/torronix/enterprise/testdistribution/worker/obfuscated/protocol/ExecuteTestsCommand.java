/*
 * Request to run a batch of test classes by class name. create stores an unmodifiable copy, so
 * later changes to the caller's list do not alter the command.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import java.util.List;

public final class ExecuteTestsCommand implements Message {

    private final List<String> testClassNames;

    private ExecuteTestsCommand(List<String> testClassNames) {
        this.testClassNames = testClassNames;
    }

    public static ExecuteTestsCommand create(List<String> testClassNames) {
        return new ExecuteTestsCommand(List.copyOf(testClassNames));
    }

    public List<String> getTestClassNames() {
        return testClassNames;
    }
}
