/*
 * Hands out request codes from a process-wide counter that starts at 1000, so the first call
 * returns 1001.
 */
package com.vellerio.minchawiqisarsouar;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call, so that no two of them replace each
 * other.
 */
public class RequestCodeGenerator {
    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next() {
        // incrementAndGet gives each caller a different code even when calls come from several
        // threads.
        return last.incrementAndGet();
    }
}
