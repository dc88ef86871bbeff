/*
 * Starts a separate test JVM for each session and drives it over a socket. openSession adds
 * session-specific Java options and hands them to a ForkedSession. Its fork method launches the
 * process, copies each output line into a per-stream buffer and the caller's listener, and opens a
 * codec writer and reader on the process's socket. execute sends one command and collects the
 * results inside the launcher's execute call, and close sends a stop command, waits for exit and
 * clears the session's state. Failures in fork and execute close the session and are rethrown with
 * the buffered tail of standard output and error appended.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.fork;

import com.torronix.enterprise.testdistribution.launcher.javaexec.ExecException;
import com.torronix.enterprise.testdistribution.launcher.javaexec.ForkOptions;
import com.torronix.enterprise.testdistribution.launcher.javaexec.JavaExecLauncher;
import com.torronix.enterprise.testdistribution.launcher.javaexec.TestJvmExitedUnexpectedlyListener;
import com.torronix.enterprise.testdistribution.worker.obfuscated.failure.Failures;
import com.torronix.enterprise.testdistribution.worker.obfuscated.messaging.MessageCodec;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.ExecuteTestsCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.JvmOutput;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.JvmOutputEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.Message;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.SessionId;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.StopCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.serialization.MessageCodecs;
import com.torronix.nullability.Nullable;

import java.io.IOException;
import java.net.Socket;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class ForkingSessionFactory implements SessionFactory {

    /**
     * Shared by every session this factory opens, and closed when the factory is closed.
     */
    private final JavaExecLauncher launcher = new JavaExecLauncher();

    @Override
    public void close() {
        launcher.close();
    }

    @Override
    public Session openSession(
        SessionId sessionId,
        ForkOptions forkOptions,
        JvmOutputListener outputListener,
        ForkedProcessListener listener,
        TestJvmExitedUnexpectedlyListener testJvmExitedUnexpectedlyListener
    ) throws InterruptedException {
        // The Java options for this fork are rebuilt from the existing Java and launcher options
        // plus the session id string, so each forked JVM gets options tied to its own session.
        final ForkOptions updatedForkOptions = forkOptions.withJavaOptions(SessionJavaOptions.create(forkOptions.getJavaOptions(), forkOptions.getLauncherOptions(), sessionId.toString()));
        ForkedSession session = new ForkedSession(sessionId, listener);
        // If fork throws, the session has already been closed and is never returned to the caller.
        session.fork(updatedForkOptions, outputListener, testJvmExitedUnexpectedlyListener);
        return session;
    }

    private static void throwIfInterrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Non-static, so each session launches through the enclosing factory's launcher. The nullable
     * fields are set by fork and nulled by close, and isClosed tests only launcherSession.
     */
    class ForkedSession implements Session {

        private final SessionId sessionId;
        /**
         * Holds one buffer each for STD_OUT and STD_ERR. They fill as output arrives and are read
         * only to build failure messages.
         */
        private final Map<JvmOutputEvent.Destination, OutputBuffer> outputBuffers = newOutputBuffers();
        private final ForkedProcessListener listener;

        @Nullable
        private JavaExecLauncher.LaunchedProcess launcherSession;
        @Nullable
        private Socket socket;
        @Nullable
        private MessageCodec.Writer<? super Message> commandSender;
        @Nullable
        private MessageCodec.Reader<? extends Message> resultReader;

        ForkedSession(SessionId sessionId, ForkedProcessListener listener) {
            this.sessionId = sessionId;
            this.listener = listener;
        }

        void fork(
            ForkOptions forkOptions,
            JvmOutputListener outputListener,
            TestJvmExitedUnexpectedlyListener testJvmExitedUnexpectedlyListener
        ) throws InterruptedException {
            // Checked before launching so that an already-interrupted thread does not start a JVM.
            // The check also clears the interrupt flag.
            throwIfInterrupted();
            try {
                launcherSession = launcher.launch(forkOptions,
                    "com.torronix.enterprise.testdistribution.launcher.forked.LauncherMain",
                    (destination, line) -> appendOutput(outputBuffers.get(destination), destination, line, outputListener),
                    testJvmExitedUnexpectedlyListener);

                // Fires as soon as the process is launched, before the socket streams exist, so it
                // fires even if the stream setup below then fails.
                listener.onForked();

                socket = launcherSession.getSocket();
                final MessageCodec codec = MessageCodecs.create();
                commandSender = codec.newWriter(socket.getOutputStream());
                resultReader = codec.newReader(socket.getInputStream());
            } catch (ExecException | TimeoutException e) {
                throw closeWithFailure(
                    wrapFailure(e, RuntimeException::new, "Failed to fork test JVM")
                );
            } catch (IOException | RuntimeException e) {
                throw closeWithFailure(
                    new RuntimeException(describeFailure("Failed to fork test JVM", e), e));
            }
        }

        @Override
        public TestExecutionResult execute(
            ExecuteTestsCommand executeTestsCommand,
            TestExecutionListener testExecutionListener
        ) throws InterruptedException {
            try {
                // Both the write and the result collection run inside launcherSession.execute.
                // After close, requireNonNull throws a NullPointerException with the message
                // "Launcher session closed". The RuntimeException branch wraps it, and its close
                // call returns at once.
                return Objects.requireNonNull(launcherSession, "Launcher session closed")
                    .execute(() -> {
                        Objects.requireNonNull(commandSender).write(executeTestsCommand);
                        return new ResultCollector(testExecutionListener).collect(Objects.requireNonNull(resultReader));
                    });
            } catch (ExecException | TimeoutException e) {
                throw closeWithFailure(
                    wrapFailure(e, RuntimeException::new, "Failure during test execution")
                );
            } catch (IOException | RuntimeException e) {
                throw closeWithFailure(new RuntimeException(describeFailure("Failure during test execution", e), e));
            }
        }

        /**
         * Closes the session and returns the given exception for the caller to throw, so each
         * failure path tears down the JVM and keeps the first error. Failures from close other
         * than ExecException are attached as suppressed.
         */
        private RuntimeException closeWithFailure(RuntimeException e) {
            try {
                close();
            } catch (ExecException ex) {
                // the original failure is reported instead
            } catch (Exception c) {
                e.addSuppressed(c);
            }
            return e;
        }

        @Override
        public void close() {
            // Makes close idempotent: a second call, or a call after a failed launch, does
            // nothing.
            if (isClosed()) return;
            listener.onClosing();
            // try-with-resources closes the launched process even when the socket is missing or
            // not connected. In that case no stop command is sent and exit is not awaited.
            try (JavaExecLauncher.LaunchedProcess forkSession = Objects.requireNonNull(launcherSession)) {
                if (socket != null && socket.isConnected()) {
                    try {
                        Objects.requireNonNull(commandSender)
                            .write(StopCommand.create());
                        // Waits for the JVM to exit after the stop command. The socket is closed
                        // in finally even if the write or the wait fails.
                        forkSession.awaitExit();
                    } finally {
                        socket.close();
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of propagating it, since close declares no
                // checked exceptions.
                Thread.currentThread().interrupt();
            } catch (ExecException e) {
                throw wrapFailure(e, ExecException::new, "Failure closing session");
            } catch (Exception e) {
                throw new RuntimeException(describeFailure("Failure closing session", e), e);
            } finally {
                // Cleared in finally so the session counts as closed even when shutdown failed,
                // and later execute calls fail fast.
                resultReader = null;
                commandSender = null;
                socket = null;
                launcherSession = null;
            }
        }

        public boolean isClosed() {
            return launcherSession == null;
        }

        /**
         * Passes Failures.wrap a message function that turns a message s into "prefix: s" and then
         * runs it through describeFailure, which appends the hint and the output tails.
         */
        private <T extends Exception> T wrapFailure(
            Exception exception,
            BiFunction<String, Throwable, T> construct,
            String failureMsgPrefix
        ) {
            return Failures.wrap(
                exception, construct, s -> describeFailure(String.format("%s: %s", failureMsgPrefix, s), exception));
        }

        /**
         * Builds the message as prefix, then the hint from FailureHints, then the stdout tail and
         * the stderr tail. An empty buffer adds nothing.
         */
        private String describeFailure(String prefix, Throwable failure) {
            String stdout = formatOutputTail("Standard output", outputBuffers.get(JvmOutputEvent.Destination.STD_OUT));
            String stderr = formatOutputTail("Standard error", outputBuffers.get(JvmOutputEvent.Destination.STD_ERR));
            String hint = FailureHints.describe(prefix, stdout, stderr, failure);
            return prefix + hint + stdout + stderr;
        }
    }

    private static Map<JvmOutputEvent.Destination, OutputBuffer> newOutputBuffers() {
        final Map<JvmOutputEvent.Destination, OutputBuffer> outputBuffers = new EnumMap<>(JvmOutputEvent.Destination.class);
        outputBuffers.put(JvmOutputEvent.Destination.STD_OUT, new OutputBuffer());
        outputBuffers.put(JvmOutputEvent.Destination.STD_ERR, new OutputBuffer());
        return outputBuffers;
    }

    private static void appendOutput(
        OutputBuffer buffer,
        JvmOutputEvent.Destination destination,
        String line,
        JvmOutputListener outputListener
    ) {
        buffer.add(line);
        outputListener.onJvmOutput(JvmOutput.create(destination, line));
    }

    /**
     * For example, 3 retained lines out of 10 total give the header "Standard output from JVM
     * (last 3 of 10 lines):". When every line is retained, the count is left out. The result
     * starts with a line separator from %n.
     */
    private static String formatOutputTail(String outputType, OutputBuffer outputBuffer) {
        if (outputBuffer.isEmpty()) return "";

        int printCount = outputBuffer.getRetainedLines().size();
        int outputCount = outputBuffer.getTotalLines();

        boolean hasMore = printCount < outputCount;
        String maybeCount = hasMore ? String.format(" (last %d of %d lines)", printCount, outputCount) : "";

        // The prefix and the delimiter are both four spaces, so ["a","b"] becomes "    a    b". No
        // newline is inserted between lines.
        String formattedLines = outputBuffer.getRetainedLines().stream()
            .collect(Collectors.joining("    ", "    ", ""));

        return String.format("%n%s from JVM%s:%n%s", outputType, maybeCount, formattedLines);
    }

    /** Throws if the current thread has been interrupted, clearing its interrupt flag. */
    static void checkInterrupted() throws InterruptedException {
        throwIfInterrupted();
    }
}
