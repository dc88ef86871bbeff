/*
 * Builds a test JVM's Java options in a new list: the Java options, then the launcher options,
 * then a -D system property set to the session id. The input lists are left unchanged.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.fork;

import java.util.ArrayList;
import java.util.List;

final class SessionJavaOptions {

    static final String SESSION_ID_PROPERTY = "torronix.testdistribution.sessionId";

    static List<String> create(List<String> javaOptions, List<String> launcherOptions, String sessionId) {
        List<String> options = new ArrayList<>(javaOptions);
        options.addAll(launcherOptions);
        options.add("-D" + SESSION_ID_PROPERTY + "=" + sessionId);
        return options;
    }
}
