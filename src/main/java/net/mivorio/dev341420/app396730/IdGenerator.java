/*
 * Counts up from 1 in a process-wide AtomicInteger, so concurrent callers get distinct values.
 */
package net.mivorio.dev341420.app396730;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes for PendingIntents within this process.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
