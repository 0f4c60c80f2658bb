/*
 * Stand-in for outside code that no registry serves: the distributed id generator of the platform's
 * maker. Written here from its callers only.
 */
package com.weaver.common.distribution.genid;

import java.security.SecureRandom;

/**
 * Unique, increasing long ids: milliseconds since 2020-01-01 (41 bits), a node number picked at random
 * when the class loads (10 bits) and a per-millisecond sequence (12 bits).
 */
public final class IdGenerator {
    private static final long EPOCH = 1577836800000L;
    private static final long NODE = new SecureRandom().nextInt(1 << 10);
    private static long lastMillis = -1L;
    private static long sequence = 0L;

    private IdGenerator() {
    }

    public static synchronized long generate() {
        long now = System.currentTimeMillis();
        if (now < lastMillis) {
            // the clock went back: keep counting on the last millisecond so ids never repeat
            now = lastMillis;
        }
        if (now == lastMillis) {
            sequence = (sequence + 1) & 0xFFF;
            if (sequence == 0) {
                while (now <= lastMillis) {
                    now = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0L;
        }
        lastMillis = now;
        return ((now - EPOCH) << 22) | (NODE << 12) | sequence;
    }
}
