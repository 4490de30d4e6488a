package com.dralerio.lagureggaebarat;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh ids, e.g. for PendingIntent request codes.
 */
final class IdGenerator {

    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int nextId() {
        // Ids start at 1 and are unique within this process only; after Integer.MAX_VALUE they
        // wrap to negative values.
        return next.getAndIncrement();
    }
}
