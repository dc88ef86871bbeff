/*
 * Immutable settings for forking a test JVM: a class path string plus copies of the Java and
 * launcher option lists. The copies are unmodifiable and reject null elements. withJavaOptions
 * returns a new instance with only the Java options replaced and leaves this one unchanged.
 */
package com.torronix.enterprise.testdistribution.launcher.javaexec;

import java.util.List;

public final class ForkOptions {

    private final String classpath;
    private final List<String> javaOptions;
    private final List<String> launcherOptions;

    public ForkOptions(String classpath, List<String> javaOptions, List<String> launcherOptions) {
        this.classpath = classpath;
        this.javaOptions = List.copyOf(javaOptions);
        this.launcherOptions = List.copyOf(launcherOptions);
    }

    public String getClasspath() {
        return classpath;
    }

    public List<String> getJavaOptions() {
        return javaOptions;
    }

    public List<String> getLauncherOptions() {
        return launcherOptions;
    }

    public ForkOptions withJavaOptions(List<String> javaOptions) {
        return new ForkOptions(classpath, javaOptions, launcherOptions);
    }
}
