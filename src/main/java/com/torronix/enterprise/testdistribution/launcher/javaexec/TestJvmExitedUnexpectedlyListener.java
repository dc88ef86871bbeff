/*
 * Receives the exit value of a test JVM that exited unasked.
 */
package com.torronix.enterprise.testdistribution.launcher.javaexec;

public interface TestJvmExitedUnexpectedlyListener {

    void onTestJvmExitedUnexpectedly(int exitValue);
}
