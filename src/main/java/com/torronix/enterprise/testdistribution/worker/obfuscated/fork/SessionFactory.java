/*
 * Contract for opening test JVM sessions: the factory may be shared across threads, while each
 * session is marked not thread-safe, and both are AutoCloseable.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.fork;

import com.torronix.enterprise.testdistribution.launcher.javaexec.ForkOptions;
import com.torronix.enterprise.testdistribution.launcher.javaexec.TestJvmExitedUnexpectedlyListener;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.ExecuteTestsCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.SessionId;

import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface SessionFactory extends AutoCloseable {

    /**
     * Implementations may block while opening, and they declare InterruptedException so that an
     * interrupt can abort the open.
     */
    Session openSession(
        SessionId id,
        ForkOptions forkOptions,
        JvmOutputListener outputListener,
        ForkedProcessListener listener,
        TestJvmExitedUnexpectedlyListener testJvmExitedUnexpectedlyListener
    ) throws InterruptedException;

    @NotThreadSafe
    interface Session extends AutoCloseable {

        /**
         * Runs one command and returns its result, reporting progress to the given listener.
         */
        TestExecutionResult execute(
            ExecuteTestsCommand executeTestsCommand,
            TestExecutionListener testExecutionListener
        ) throws InterruptedException;

        /**
         * Overridden so that callers of close need not handle checked exceptions.
         */
        @Override
        void close();
    }
}
