/*
 * Exercises sessions end to end by forking real test JVMs. Each test opens sessions through one
 * factory with this class as lifecycle listener. Output goes to a buffer, and unexpected exits are
 * logged in the same events list. Each test then checks counts, messages and event order. The
 * nested fixtures run only in the forked JVM. Fixture gives one pass and one failure and prints
 * the session id. CrashingFixture prints 250 lines and exits with 3.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.fork;

import com.torronix.enterprise.testdistribution.launcher.javaexec.ForkOptions;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.ExecuteTestsCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.SessionId;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ForkingSessionFactoryTest implements ForkedProcessListener {

    /**
     * The forked JVM gets this test's own class path, which holds the fixtures.
     */
    private static final String CLASSPATH = System.getProperty("java.class.path");
    private static final ExecuteTestsCommand RUN_FIXTURE = ExecuteTestsCommand.create(List.of(Fixture.class.getName()));

    private final ForkingSessionFactory factory = new ForkingSessionFactory();
    /**
     * Synchronized buffer collecting the output lines the session reports, in arrival order.
     */
    private final StringBuffer output = new StringBuffer();
    /**
     * Records lifecycle callbacks and unexpected exits in call order, for example forked, exited
     * 3, closing.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    void runsTestsTwiceInOneSessionAndClosesOnce() throws InterruptedException {
        SessionFactory.Session session = open(CLASSPATH);
        List<String> finishedTests = new ArrayList<>();
        // Two batches on one session must each report 2 tests and 1 failure, so counts do not
        // carry over between runs.
        for (int run = 0; run < 2; run++) {
            TestExecutionResult result = session.execute(RUN_FIXTURE, event -> finishedTests.add(event.getTestName()));
            assertEquals(List.of(2, 1), List.of(result.getTestCount(), result.getFailureCount()));
        }
        // A second close must be harmless: the events must still show a single closing.
        session.close();
        session.close();

        // Sorted because the order in which the two fixture methods run is not fixed here.
        assertEquals(List.of("fails()", "fails()", "passes()", "passes()"), finishedTests.stream().sorted().toList());
        // Fixture.passes prints the system property, so this shows the session id reached the
        // child's options.
        assertTrue(output.toString().contains("session id test-session"));
        assertEquals(List.of("forked", "closing"), events);
    }

    @Test
    void forkFailureGivesHintAndStandardError() {
        // An empty class path leaves the child unable to load its main class. It exits with 1, and
        // the missing-launcher hint appears.
        String message = assertThrows(RuntimeException.class, () -> open("")).getMessage();

        // \R matches any line break because the hints start with the platform's %n. (?s) lets .+
        // span the captured standard error lines.
        assertTrue(message.matches("(?s)Failed to fork test JVM: Test JVM exited unexpectedly with exit value 1\\R"
            + "The launcher is not on the test JVM's class path\\.\\RStandard error from JVM:\\R.+"));
        assertEquals(List.of("forked", "exited 1", "closing"), events);
    }

    @Test
    void crashDuringExecuteClosesTheSession() throws InterruptedException {
        SessionFactory.Session session = open(CLASSPATH);
        ExecuteTestsCommand crash = ExecuteTestsCommand.create(List.of(CrashingFixture.class.getName()));

        // Null listener, since the crash comes before any test result. The message must give exit
        // value 3 and the tail notice "last 100 of 250 lines".
        String message = assertThrows(RuntimeException.class, () -> session.execute(crash, null)).getMessage();

        assertTrue(message.matches("(?s)Failure during test execution: Test JVM exited unexpectedly with exit value 3\\R"
            + "Standard output from JVM \\(last 100 of 250 lines\\):.+"));
        assertEquals(List.of("forked", "exited 3", "closing"), events);
        // The crash closed the session, so a further execute must throw.
        assertThrows(RuntimeException.class, () -> session.execute(RUN_FIXTURE, null));
    }

    @Test
    void closingTheFactoryEndsItsTestJvms() throws InterruptedException {
        open(CLASSPATH);
        // Closing the factory must end every test JVM it forked, leaving no live child processes.
        factory.close();

        assertTrue(ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive));
    }

    /**
     * Shared opener: session id test-session, no extra options, output to the buffer, this class
     * as lifecycle listener, and exits logged as "exited <value>".
     */
    private SessionFactory.Session open(String classpath) throws InterruptedException {
        return factory.openSession(SessionId.create("test-session"), new ForkOptions(classpath, List.of(), List.of()),
            event -> output.append(event.getLine()), this, exitValue -> events.add("exited " + exitValue));
    }

    @Override
    public void onForked() {
        events.add("forked");
    }

    @Override
    public void onClosing() {
        events.add("closing");
    }

    // Nested: only the test JVM runs these.
    static class Fixture {

        @Test
        void passes() {
            System.out.println("session id " + System.getProperty(SessionJavaOptions.SESSION_ID_PROPERTY));
        }

        @Test
        void fails() {
            throw new AssertionError();
        }
    }

    static class CrashingFixture {

        @Test
        void exits() {
            // 250 lines exceed the 100 that OutputBuffer keeps, which gives the "last 100 of 250
            // lines" heading.
            System.out.print(String.format("output%n").repeat(250));
            // Exits mid-batch, so no ExecutionFinishedEvent is ever sent.
            System.exit(3);
        }
    }
}
