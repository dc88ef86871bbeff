/*
 * Runs test classes in a forked test JVM from the command line and prints their results. main
 * appends the folder in args[0] to this JVM's class path and opens one session that echoes the
 * test JVM's output. It executes the remaining arguments as class names, then prints each test's
 * outcome and a final count. Both session lifecycle callbacks do nothing.
 */
import com.torronix.enterprise.testdistribution.launcher.javaexec.ForkOptions;
import com.torronix.enterprise.testdistribution.worker.obfuscated.fork.*;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.*;

import java.io.File;
import java.util.List;

/** Usage: RunTests <test classes folder> <test class>... */
public class RunTests implements ForkedProcessListener {

    public static void main(String[] args) throws InterruptedException {
        String classpath = System.getProperty("java.class.path") + File.pathSeparator + args[0];
        try (ForkingSessionFactory factory = new ForkingSessionFactory();
             SessionFactory.Session session = factory.openSession(SessionId.create("example"), new ForkOptions(classpath, List.of(), List.of()),
                 event -> System.out.print(event.getLine()), new RunTests(), exitValue -> { })) {
            // The arguments after the folder are the test class names, so a lone folder argument
            // gives an empty list.
            TestExecutionResult result = session.execute(ExecuteTestsCommand.create(List.of(args).subList(1, args.length)),
                event -> System.out.println(event.getTestName() + " " + (event.getFailure() == null ? "passed" : event.getFailure())));
            System.out.println(result.getTestCount() + " tests, " + result.getFailureCount() + " failed");
        }
    }

    @Override
    public void onForked() {
    }

    @Override
    public void onClosing() {
    }
}
