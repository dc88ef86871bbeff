/*
 * Maps known text in a test JVM's combined output to one hint line that starts with a newline.
 * When both markers match, the class-path hint wins. Output with neither marker gives an empty
 * string.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.fork;

final class FailureHints {

    static String describe(String prefix, String stdout, String stderr, Throwable failure) {
        String output = stdout + stderr;
        if (output.contains("Could not find or load main class")) {
            return String.format("%nThe launcher is not on the test JVM's class path.");
        }
        if (output.contains("OutOfMemoryError")) {
            return String.format("%nGive the test JVM more memory with -Xmx in its Java options.");
        }
        return "";
    }
}
