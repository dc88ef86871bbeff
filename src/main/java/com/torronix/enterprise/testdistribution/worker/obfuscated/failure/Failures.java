/*
 * Builds an exception of the caller's chosen type. Its message is describe applied to e's message,
 * and e is kept as the cause.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.failure;

import java.util.function.BiFunction;
import java.util.function.Function;

public final class Failures {

    public static <T> T wrap(Exception e, BiFunction<String, Throwable, T> construct, Function<String, String> describe) {
        return construct.apply(describe.apply(e.getMessage()), e);
    }
}
