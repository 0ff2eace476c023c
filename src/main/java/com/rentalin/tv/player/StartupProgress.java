/*
 * Turns counted media transfer bytes, a resolver fraction and buffered progress into one startup
 * fraction that never moves backwards. The media source calls the TransferListener methods as data
 * arrives, and the UI then polls fraction, which mixes those counts with the values the caller
 * passes in.
 */
package com.rentalin.tv.player;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Estimates startup progress from up to 1 MiB of transferred media bytes,
 * bounded by the most recently announced byte range.
 */
public final class StartupProgress implements TransferListener {
    private static final long INITIAL_BYTES = 1024L * 1024L;

    private final AtomicLong transferredBytes = new AtomicLong();
    /**
     * Written by transfer callbacks and read by fraction; volatile so that fraction sees the
     * latest write.
     */
    private volatile long targetBytes = INITIAL_BYTES;
    /**
     * Highest value returned so far; fraction only raises it, so shown progress never goes back.
     */
    private float shownFraction;

    @Override public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        // Non-positive lengths keep the previous target; for example, a 300 KiB range makes 300
        // KiB fill the whole lower half.
        if (dataSpec.length > 0) targetBytes = Math.min(INITIAL_BYTES, dataSpec.length);
    }

    @Override public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        if (bytesTransferred > 0) transferredBytes.addAndGet(bytesTransferred);
    }

    @Override public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {}
    @Override public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {}

    public float fraction(float buffered, float resolver, boolean ready) {
        if (ready) return 1f;
        float bytes = Math.min(1f, transferredBytes.get() / (float) targetBytes);
        float bounded = Math.max(0f, Math.min(1f, resolver));
        float startup = Math.max(bytes, bounded);
        // Startup bytes or the resolver fill the lower half; buffering fills the upper half.
        float byteFraction = buffered > 0 ? 0.5f + Math.min(1f, buffered) * 0.5f : startup * 0.5f;
        // Capped at 0.99 so only ready reports completion; the max holds the value when buffered
        // drops back to 0.
        shownFraction = Math.max(shownFraction, Math.min(0.99f, byteFraction));
        return shownFraction;
    }
}
