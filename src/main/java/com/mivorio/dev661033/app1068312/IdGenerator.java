package com.mivorio.dev661033.app1068312;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, unique within the process. */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int next() {
        return lastId.incrementAndGet();
    }
}
