package com.bradador.bts;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Extras are not part of a PendingIntent's identity, so each one
 * that carries its own extras needs a fresh code. The counter starts from the clock, so codes of an
 * earlier run that may still be held elsewhere are unlikely to come again.
 */
public final class IdGenerator {
    private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() / 1000) & 0x3FFFFFFF);

    private IdGenerator() {
    }

    public static int next() {
        return counter.incrementAndGet() & 0x7FFFFFFF;
    }

    public static int nextId() {
        return next();
    }
}
