/*
 * Message without data. LauncherMain ends its command loop on any message that is not an
 * ExecuteTestsCommand.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

public final class StopCommand implements Message {

    private StopCommand() {
    }

    public static StopCommand create() {
        return new StopCommand();
    }
}
