/*
 * Runs inside the forked test JVM and connects back to the worker on the loopback port given as
 * args[0]. It then reads commands and runs each ExecuteTestsCommand on the JUnit Platform. Each
 * finished test is sent back as a TestFinishedEvent, and each batch ends with an
 * ExecutionFinishedEvent, which is the marker ResultCollector reads up to. The first message that
 * is not an ExecuteTestsCommand ends the loop, closes the socket and exits the JVM.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.enterprise.testdistribution.worker.obfuscated.messaging.MessageCodec;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.ExecuteTestsCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.ExecutionFinishedEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.Message;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.TestFinishedEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.serialization.MessageCodecs;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;

/** The test JVM's main class; args[0] is the worker's port. */
public final class LauncherMain {

    public static void main(String[] args) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]))) {
            MessageCodec codec = MessageCodecs.create();
            // The writer is built before the reader. Building an object input stream blocks until
            // the peer's stream header arrives, so this side's header is already sent while it
            // waits.
            MessageCodec.Writer<Message> writer = codec.newWriter(socket.getOutputStream());
            MessageCodec.Reader<Message> reader = codec.newReader(socket.getInputStream());
            TestExecutionListener listener = new TestExecutionListener() {
                @Override
                public void executionFinished(TestIdentifier test, TestExecutionResult result) {
                    // Containers such as the test class also finish here but are skipped, so the
                    // worker's counts are per test method.
                    if (test.isTest()) {
                        try {
                            // Failure text is the throwable's toString only for FAILED results.
                            // Passed and aborted tests, and failures without a throwable, send
                            // null, which the worker counts as a pass.
                            writer.write(TestFinishedEvent.create(test.getDisplayName(), result.getStatus() == TestExecutionResult.Status.FAILED
                                ? result.getThrowable().map(Throwable::toString).orElse(null) : null));
                        } catch (IOException e) {
                            // Wrapped because the listener method declares no checked exceptions.
                            throw new UncheckedIOException(e);
                        }
                    }
                }
            };
            // A fresh launcher serves each command. Commands are read from the same connection, so
            // one test JVM can run several batches.
            for (Message command = reader.read(); command instanceof ExecuteTestsCommand execute; command = reader.read()) {
                LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request()
                    .selectors(execute.getTestClassNames().stream().map(DiscoverySelectors::selectClass).toList())
                    .build(), listener);
                // Sent only after the launcher returns, so every TestFinishedEvent of the batch
                // comes before it on the stream.
                writer.write(ExecutionFinishedEvent.create());
            }
        }
        // Tests may leave threads running.
        System.exit(0);
    }
}
