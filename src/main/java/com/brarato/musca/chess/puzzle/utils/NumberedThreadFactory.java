/*
 * Wraps the default thread factory and renames each new thread to the prefix plus a running
 * number.
 */
package com.brarato.musca.chess.puzzle.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/* Used to create threads with ordered numerical suffixes */
public class NumberedThreadFactory implements ThreadFactory {

    private final AtomicInteger threadCounter;
    private final String namePrefix;

    public NumberedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
        this.threadCounter = new AtomicInteger(-1);
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = Executors.defaultThreadFactory().newThread(r);
        // The counter starts at -1, so the first thread gets 0: prefix "worker-" yields worker-0,
        // worker-1 and so on. The atomic increment keeps numbers distinct across concurrent calls.
        int id = this.threadCounter.incrementAndGet();
        thread.setName(namePrefix + id);

        return thread;
    }
}
