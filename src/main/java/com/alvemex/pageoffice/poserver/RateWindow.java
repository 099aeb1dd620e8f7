package com.alvemex.pageoffice.poserver;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-session state for one epoch second: isRateLimited resets both fields when the second
 * changes, then increments the atomic count.
 */
final class RateWindow {
    volatile long windowStart; // epoch second
    AtomicInteger requestCount = new AtomicInteger(0);
}
