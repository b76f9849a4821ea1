package com.jalreno.carinsurance;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so PendingIntents made with them never match.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
