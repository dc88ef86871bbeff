/*
 * Starts test JVMs as child processes and tracks each one until it is closed. A LaunchedProcess
 * opens a loopback server socket and passes its port to the child. It pumps the child's stdout and
 * stderr lines to the output callback on two threads. Once both streams end, it closes the server
 * socket, takes the exit value and reports it to the exit listener unless that exit was expected.
 * Callers connect with getSocket, wrap socket work in execute, and finish with awaitExit or close.
 * Closing the launcher force-closes every process still listed.
 */
package com.torronix.enterprise.testdistribution.launcher.javaexec;

import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.JvmOutputEvent.Destination;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;

public class JavaExecLauncher implements AutoCloseable {

    /**
     * Bounds both the wait for the child to connect and the wait for it to exit; 30 seconds
     * becomes a 30000 ms accept timeout.
     */
    private static final int TIMEOUT_SECONDS = 30;

    /**
     * Copy-on-write because each LaunchedProcess removes itself from this list while the
     * launcher's close is iterating over it.
     */
    private final List<LaunchedProcess> processes = new CopyOnWriteArrayList<>();

    public LaunchedProcess launch(
        ForkOptions forkOptions,
        String mainClass,
        BiConsumer<Destination, String> output,
        TestJvmExitedUnexpectedlyListener exitListener
    ) throws IOException {
        return new LaunchedProcess(forkOptions, mainClass, output, exitListener);
    }

    @Override
    public void close() {
        processes.forEach(LaunchedProcess::close);
    }

    private static CompletableFuture<Void> readLines(
        BufferedReader reader, Destination destination, BiConsumer<Destination, String> output) {
        // Runs on a dedicated new thread instead of the default executor, so the blocking read
        // holds no shared pool thread. The line separator that lines() strips is added back.
        return CompletableFuture.runAsync(() -> reader.lines().forEach(line -> output.accept(destination, line + System.lineSeparator())),
            task -> new Thread(task).start());
    }

    public class LaunchedProcess implements AutoCloseable {

        private final Process process;
        /** The exit value, once all output is read. */
        private final CompletableFuture<Integer> exit;
        /**
         * Null until the first successful getSocket; later calls return the same socket.
         */
        private final ServerSocket serverSocket;
        /**
         * Volatile because close and awaitExit set it on the caller's thread, while the exit
         * handler reads it on whichever thread completes the output futures.
         */
        private volatile boolean exitExpected;
        private Socket socket;

        LaunchedProcess(
            ForkOptions forkOptions,
            String mainClass,
            BiConsumer<Destination, String> output,
            TestJvmExitedUnexpectedlyListener exitListener
        ) throws IOException {
            // Port 0 lets the OS pick a free port, and a backlog of 1 fits the single child
            // expected to connect.
            serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
            command.addAll(forkOptions.getJavaOptions());
            // Java options go before -cp and the main class, and the port is the only program
            // argument, which LauncherMain reads as args[0].
            command.addAll(List.of("-cp", forkOptions.getClasspath(), mainClass, String.valueOf(serverSocket.getLocalPort())));
            try {
                process = new ProcessBuilder(command).start();
            } catch (IOException e) {
                // Closes the server socket so that a failed start leaves no listening port.
                serverSocket.close();
                throw new ExecException(e.getMessage(), e);
            }
            // The exit future completes only after both output streams reach end of file, so every
            // output line is delivered before the exit value is known or reported.
            exit = CompletableFuture.allOf(
                    readLines(process.inputReader(), Destination.STD_OUT, output),
                    readLines(process.errorReader(), Destination.STD_ERR, output))
                .handle((ignored, failure) -> {
                    try {
                        // Makes a pending accept fail at once.
                        serverSocket.close();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    // The streams can end before the process is reaped, so this blocks until the
                    // process has actually exited.
                    int exitValue = process.onExit().join().exitValue();
                    // Crashes reach the listener. close and awaitExit set the flag first, so
                    // deliberate exits stay silent.
                    if (!exitExpected) {
                        exitListener.onTestJvmExitedUnexpectedly(exitValue);
                    }
                    return exitValue;
                });
            // Registered only after a successful start, so the launcher's close never sees a
            // half-built process.
            processes.add(this);
        }

        /**
         * The first call blocks up to 30 seconds for the child to connect, and a timeout becomes
         * TimeoutException. A SocketException means the exit handler has closed the server socket
         * after the child's output ended. It is then rethrown as ExecException carrying the exit
         * value.
         */
        public Socket getSocket() throws IOException, TimeoutException, InterruptedException {
            if (socket == null) {
                try {
                    serverSocket.setSoTimeout(TIMEOUT_SECONDS * 1000);
                    socket = serverSocket.accept();
                } catch (SocketTimeoutException e) {
                    throw new TimeoutException("Test JVM did not connect in time");
                } catch (SocketException e) {
                    throw exitedUnexpectedly(e);
                }
            }
            return socket;
        }

        /**
         * Any IOException from the interaction is taken as the child having died. It is rethrown
         * as ExecException with the exit value, waiting up to 30 seconds for the process to end.
         */
        public <T> T execute(Interaction<T> interaction) throws IOException, TimeoutException, InterruptedException {
            try {
                return interaction.run();
            } catch (IOException e) {
                throw exitedUnexpectedly(e);
            }
        }

        public void awaitExit() throws InterruptedException, TimeoutException {
            // Set before waiting, so the exit handler treats this exit as deliberate and skips the
            // listener.
            exitExpected = true;
            awaitExitValue();
        }

        private int awaitExitValue() throws InterruptedException, TimeoutException {
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new TimeoutException("Test JVM did not exit in time");
            }
            // After the process has exited, join also waits for the output readers to drain before
            // returning the value.
            return exit.join();
        }

        private ExecException exitedUnexpectedly(IOException cause) throws InterruptedException, TimeoutException {
            // For a child that called System.exit(3), the message reads "Test JVM exited
            // unexpectedly with exit value 3".
            return new ExecException("Test JVM exited unexpectedly with exit value " + awaitExitValue(), cause);
        }

        @Override
        public void close() {
            // Set first so the forced kill is not reported as unexpected.
            exitExpected = true;
            // Waits until the process is gone before deregistering it.
            process.destroyForcibly().onExit().join();
            processes.remove(this);
        }

        /**
         * Socket work that may throw IOException, passed to execute.
         */
        public interface Interaction<T> {
            T run() throws IOException;
        }
    }
}
