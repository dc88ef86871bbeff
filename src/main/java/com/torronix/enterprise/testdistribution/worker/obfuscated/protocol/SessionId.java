/*
 * Wraps a session's identifier string; toString returns it unchanged, so "test-session" prints as
 * test-session.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

public final class SessionId {

    private final String id;

    private SessionId(String id) {
        this.id = id;
    }

    public static SessionId create(String id) {
        return new SessionId(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
