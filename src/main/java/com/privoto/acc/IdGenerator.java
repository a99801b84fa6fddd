/*
 * Hands out request codes from one atomic counter shared across threads; the first call returns 1.
 */
package com.privoto.acc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes for PendingIntents.
 */
final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    static int next()
    {
        return lastId.incrementAndGet();
    }
}
