/*
 * Unchecked failure from starting or talking to a test JVM, keeping its cause.
 */
package com.torronix.enterprise.testdistribution.launcher.javaexec;

public class ExecException extends RuntimeException {

    public ExecException(String message, Throwable cause) {
        super(message, cause);
    }
}
