/*
 * Bandwidth meter that ExoPlayer can ask for a bitrate estimate, and that also receives transfer
 * events as a TransferListener. Each transfer start and end brackets a sample of bytes over
 * elapsed time. Each sample's rate goes into a SlidingPercentile weighted by the square root of
 * its bytes, and the window's median becomes the estimate once enough total time or data has
 * passed. Until then the estimate is the initial 1,000,000 bps. A hijack switch makes
 * getBitrateEstimate return a caller-set target instead. All state is shared across threads
 * through synchronized methods.
 */
package com.teltafen.exoplayer;

import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.SlidingPercentile;

public class FakeBandwidthMeter implements BandwidthMeter, TransferListener {

    /**
     * 524,288 bytes (512 KiB) of total traffic, or 2,000 ms of total sample time, lets
     * onTransferEnd start replacing the estimate with the sliding median.
     */
    private static final int BYTES_TRANSFERRED_FOR_ESTIMATE = 512 * 1024;

    private static final int ELAPSED_MILLIS_FOR_ESTIMATE = 2000;

    /**
     * The default initial bitrate estimate used when network conditions are unknown, in bits per
     * second.
     */
    public static final long DEFAULT_INITIAL_BITRATE_ESTIMATE = 1_000_000;

    /**
     * The default maximum weight for the sliding window.
     */
    public static final int DEFAULT_SLIDING_WINDOW_MAX_WEIGHT = 2000;

    /**
     * Holds weighted rate samples up to maxWeight total weight; older samples drop out as newer
     * ones push the total past it.
     */
    private final SlidingPercentile slidingPercentile;
    private final Clock clock;

    @Nullable
    private final Handler eventHandler;
    @Nullable
    private final EventListener eventListener;

    /**
     * Count of transfers open at once. Bytes from all of them go into one shared sample, whose
     * clock starts when the count leaves zero.
     */
    private int streamCount;
    private long sampleStartTimeMs;
    private long sampleBytesTransferred;

    /**
     * Lifetime totals that are never reset, so once either crosses its threshold, every later
     * sample with positive duration updates the estimate.
     */
    private long totalElapsedTimeMs;
    private long totalBytesTransferred;
    private long bitrateEstimate;


    // default initial value
    private long initialBitrateEstimate = DEFAULT_INITIAL_BITRATE_ESTIMATE;
    private int slidingWindowMaxWeight = DEFAULT_SLIDING_WINDOW_MAX_WEIGHT;
    private Double targetedBitrate;
    /**
     * When true, getBitrateEstimate returns the targeted value while the measured estimate keeps
     * updating underneath.
     */
    private boolean hijackBitrateEstimate = false;


    /**
     * A null handler and listener mean samples are still measured but notifyBandwidthSample posts
     * nothing.
     */
    public FakeBandwidthMeter(){
        this(null,null);// calls below constructor, for default no logging.
    }
    public FakeBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this(eventHandler, eventListener, DEFAULT_SLIDING_WINDOW_MAX_WEIGHT);
    }

    public FakeBandwidthMeter(Handler eventHandler, EventListener eventListener,
                              int maxWeight) {
        this(eventHandler, eventListener, maxWeight, Clock.DEFAULT);
    }

    /**
     * Field initializers run before this body, so bitrateEstimate starts at
     * initialBitrateEstimate, 1,000,000 bps.
     */
    public FakeBandwidthMeter(@Nullable Handler eventHandler,
                              @Nullable EventListener eventListener, int maxWeight, Clock clock) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.slidingPercentile = new SlidingPercentile(maxWeight);
        this.clock = clock;
        bitrateEstimate = initialBitrateEstimate;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        // Example: after setTargetedBitrate(2_000_000.0) the stored target is 2,800,000.0, and
        // this returns 2,800,000; longValue drops any fraction.
        if (hijackBitrateEstimate) {
            Log.d("Bitrate", "Returning " + targetedBitrate.longValue());
            return targetedBitrate.longValue();
        } else {
            return bitrateEstimate;
        }
    }

    @Override
    public synchronized void addEventListener(Handler eventHandler, EventListener eventListener) {
    }

    @Override
    public synchronized void removeEventListener(EventListener eventListener) {
    }

    @Override
    public synchronized TransferListener getTransferListener() {
        return null;
    }

    @Override
    public synchronized void onTransferInitializing(DataSource source, DataSpec dataSpec,
                                                    boolean isNetwork) {
    /* do nothing.*/
    }

    @Override
    public synchronized void onTransferStart(DataSource source, DataSpec dataSpec,
                                             boolean isNetwork) {
        // Only the first of overlapping transfers sets the start time, so parallel downloads are
        // timed as a single sample.
        if (streamCount == 0) {
            sampleStartTimeMs = clock.elapsedRealtime();
        }
        streamCount++;
    }

    @Override
    public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec,
                                                boolean isNetwork, int bytes) {
        // Bytes from every open transfer add to the same sample.
        sampleBytesTransferred += bytes;
    }

    @Override
    public synchronized void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        // An end with no matching start throws IllegalStateException rather than letting
        // streamCount go negative.
        Assertions.checkState(streamCount > 0);
        long nowMs = clock.elapsedRealtime();
        int sampleElapsedTimeMs = (int) (nowMs - sampleStartTimeMs);
        totalElapsedTimeMs += sampleElapsedTimeMs;
        totalBytesTransferred += sampleBytesTransferred;
        // A zero-duration sample is kept out of the percentile, but its bytes still go into the
        // totals and a notification is still sent.
        if (sampleElapsedTimeMs > 0) {
            // Bytes × 8 bits × 1000 ms/s ÷ ms gives bits per second: 250,000 bytes over 1,000 ms
            // gives 2,000,000 bps, added with weight sqrt(250,000) = 500, so larger samples count
            // more but not in proportion.
            float bitsPerSecond = sampleBytesTransferred * 8000 / sampleElapsedTimeMs;
            slidingPercentile.addSample((int) Math.sqrt(sampleBytesTransferred), bitsPerSecond);
            if (totalElapsedTimeMs >= ELAPSED_MILLIS_FOR_ESTIMATE
                    || totalBytesTransferred >= BYTES_TRANSFERRED_FOR_ESTIMATE) {
                bitrateEstimate = (long) slidingPercentile.getPercentile(0.5f);
            }
        }
        notifyBandwidthSample(sampleElapsedTimeMs, sampleBytesTransferred, bitrateEstimate);
        // If other transfers remain open, a new sample starts now for them; the byte count resets
        // either way.
        if (--streamCount > 0) {
            sampleStartTimeMs = nowMs;
        }
        sampleBytesTransferred = 0;
    }

    private void notifyBandwidthSample(final int elapsedMs, final long bytes,
                                       final long bitrate) {
        // The listener runs on the handler's thread, not the transfer thread; the final parameters
        // carry this sample's values into the posted Runnable.
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onBandwidthSample(elapsedMs, bytes, bitrate);
                }
            });
        }
    }


    public synchronized void setTargetedBitrate(Double bandwidth) {
        // Stores 1.4 times the given value; a null argument throws NullPointerException when it is
        // unboxed for the multiplication.
        this.targetedBitrate = bandwidth * 1.4;
    }

    public synchronized void setHijackBitrateEstimate(boolean choice) {
        this.hijackBitrateEstimate = choice;
    }
}
