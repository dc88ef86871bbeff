/*
 * Keeps the most recent 100 output lines in arrival order while counting every line ever added,
 * with all methods synchronized on the buffer so threads can add and read concurrently.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.fork;

import java.util.ArrayDeque;
import java.util.List;

final class OutputBuffer {

    private static final int MAX_RETAINED_LINES = 100;

    private final ArrayDeque<String> retainedLines = new ArrayDeque<>();
    private int totalLines;

    synchronized void add(String line) {
        // Dropping the oldest line first holds the deque at 100; the 101st add evicts line one,
        // leaving size 100 and totalLines 101.
        if (retainedLines.size() == MAX_RETAINED_LINES) {
            retainedLines.removeFirst();
        }
        retainedLines.addLast(line);
        totalLines++;
    }

    synchronized boolean isEmpty() {
        return totalLines == 0;
    }

    synchronized List<String> getRetainedLines() {
        // Returns an unmodifiable snapshot, so callers can iterate while more lines arrive.
        return List.copyOf(retainedLines);
    }

    synchronized int getTotalLines() {
        return totalLines;
    }
}
