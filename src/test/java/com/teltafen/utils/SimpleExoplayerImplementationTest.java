package com.teltafen.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.net.Uri;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.teltafen.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SimpleExoplayerImplementationTest {

    /** Waits up to 60 s; the player's delayed work follows Robolectric's clock, so it moves on too. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            // Advance Robolectric's clock faster than real time so the player's delayed messages
            // come due.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        }
    }

    /** Robolectric has no decoders: a pass-through MPEG audio one that outputs silence. */
    public static void addMpegAudioDecoder() {
        MediaFormat mpegAudio = new MediaFormat();
        mpegAudio.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mpeg.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mpegAudio).build())
                .build());
        // Each output buffer is filled with up to 4608 zero bytes regardless of the input.
        ShadowMediaCodec.addDecoder("test.mpeg.decoder", new ShadowMediaCodec.CodecConfig(4096, 4608,
                (in, out) -> out.put(new byte[Math.min(out.remaining(), 4608)])));
        MediaCodecUtil.clearDecoderInfoCache();  // an earlier test may have found no audio/mpeg decoder
    }

    @Test
    public void playEasAudioPlaysToTheEndAndReleases() throws Exception {
        StubServers.operator();
        addMpegAudioDecoder();
        final SimpleExoplayerImplementation eas = new SimpleExoplayerImplementation();
        Uri alert = Uri.parse("http://127.0.0.1:8089/progressive/alert.ts");

        // Returns the player its worker built and started
        final SimpleExoPlayer first = eas.playEASAudio(alert, RuntimeEnvironment.getApplication(), 0);
        assertNotNull(first);
        assertSame(first, eas.simpleExoPlayer);
        assertTrue(first.getPlayWhenReady());
        // A second alert releases the first player from this thread and plays on a new one; the first
        // one's thread ends.
        assertSame(eas.playEASAudio(alert, RuntimeEnvironment.getApplication(), 0), eas.simpleExoPlayer);
        assertNotSame(first, eas.simpleExoPlayer);
        waitFor(() -> !first.getApplicationLooper().getThread().isAlive());
        // waitFor returns at its deadline without failing, so each wait is followed by its own
        // assertion.
        assertFalse(first.getApplicationLooper().getThread().isAlive());

        // The player is released and cleared only once the alert's media has played to its end.
        waitFor(() -> eas.simpleExoPlayer == null);
        assertNull("released when the alert reached its end", eas.simpleExoPlayer);
    }
}
