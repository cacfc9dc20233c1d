package com.teltafen.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import com.google.android.exoplayer2.ui.PlayerView;
import com.teltafen.StubServers;
import com.teltafen.utils.SimpleExoplayerImplementationTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IcomExoPlayerTest {

    /** Names and first string argument of the IcomExoPlayerCallback calls, in order. */
    private final List<String> events = new ArrayList<>();
    /**
     * Kept in a field so releasePlayer can release whichever player a test created; the field
     * stays null in tests that never call newPlayer.
     */
    private IcomExoPlayer icomExoPlayer;

    private IcomExoPlayer newPlayer() {
        final Context context = RuntimeEnvironment.getApplication();
        icomExoPlayer = new IcomExoPlayer();
        icomExoPlayer.setCallback((IcomExoPlayer.IcomExoPlayerCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IcomExoPlayer.IcomExoPlayerCallback.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getAppContext")) {
                        return context;
                    }
                    // Appends args[1] only when it is a String. For example, a load callback is
                    // recorded as "loadCompleted <url>".
                    String first = args != null && args.length > 1 && args[1] instanceof String ? " " + args[1] : "";
                    // Callbacks can arrive while the test thread scans the list in seen, so writes
                    // and reads share this lock.
                    synchronized (events) {
                        events.add(method.getName() + first);
                    }
                    return null;
                }));
        return icomExoPlayer;
    }

    /**
     * Prefix match, so a test can look for an event whether or not a string suffix was appended.
     */
    private boolean seen(String prefix) {
        synchronized (events) {
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the main looper until the condition holds, at most 60 s. The player's own thread runs
     * for real, but its delayed messages (load retries) wait for Robolectric's clock, so the clock
     * moves on with the wall clock.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // idleUntil never fails by itself. The final idle runs pending main-looper work, and the
        // caller's assertions decide the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void releasePlayer() {
        if (icomExoPlayer != null) {
            icomExoPlayer.release();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void playVideoOnHlsPlaylistBuffersAndReportsItsAudioTrack() throws Exception {
        StubServers.operator();
        IcomExoPlayer player = newPlayer();
        player.setPlayerView(new PlayerView(RuntimeEnvironment.getApplication()));

        assertEquals(IcomExoPlayer.PLAY_VIDEO_OK, player.playVideo("http://127.0.0.1:8089/hls/channel1.m3u8"));
        idleUntil(() -> seen("onTracksChanged"));

        assertTrue(events.toString(), seen("playbackStateBuffering"));
        assertTrue(events.toString(), seen("loadCompleted http://127.0.0.1:8089/hls/channel1.m3u8"));
        // The stream's one MPEG-1 Layer III stream, as the TS extractor read it from the segment.
        int audioRenderer = -1;
        ArrayList<ArrayList<String>> rendererTracks = player.getRendererTracks();
        // Scans every renderer's track descriptions; the audio renderer is whichever lists the
        // stereo 44.1 kHz audio/mpeg track.
        for (int renderer = 0; renderer < rendererTracks.size(); renderer++) {
            for (String track : rendererTracks.get(renderer)) {
                if (track.startsWith("audio: ") && track.contains("mimeType=audio/mpeg")
                        && track.contains("channels=2") && track.contains("sample_rate=44100")) {
                    audioRenderer = renderer;
                }
            }
        }
        assertTrue(rendererTracks.toString(), audioRenderer >= 0);
        // The playlist has exactly one audio stream, so its renderer lists one track.
        assertEquals(1, rendererTracks.get(audioRenderer).size());
        // Selecting track 0 returns 0, and index 1 returns -1 because that renderer has only one
        // track.
        assertEquals(0, player.selectRendererTrack(audioRenderer, 0));
        assertEquals(-1, player.selectRendererTrack(audioRenderer, 1));
        assertEquals(0, player.resetRendererTrackSelection(audioRenderer));
    }

    @Test
    public void playVideoOnUnreachableUrlReportsSourceError() throws Exception {
        int closedPort;
        // Port 0 gives a free port. Closing it right away leaves a URL whose connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + closedPort + "/hls/channel1.m3u8";
        IcomExoPlayer player = newPlayer();

        // playVideo still returns OK because the failure comes later, asynchronously, as
        // loadError, playerErrorSource and then the idle state.
        assertEquals(IcomExoPlayer.PLAY_VIDEO_OK, player.playVideo(url));
        idleUntil(() -> seen("playerErrorSource"));

        assertTrue(events.toString(), seen("loadError " + url));
        assertTrue(events.toString(), seen("playerErrorSource"));
        assertTrue(events.toString(), seen("playbackStateIdle"));
    }

    @Test
    public void playVideoWithoutContextFails() {
        // No callback is set, so the player has no context to build with and refuses at once.
        assertEquals(IcomExoPlayer.PLAY_VIDEO_FAILED, new IcomExoPlayer().playVideo("http://127.0.0.1:8089/hls/channel1.m3u8"));
    }

    @Test
    public void playVideoOnMulticastGroupBecomesReady() throws Exception {
        StubServers.operator();
        SimpleExoplayerImplementationTest.addMpegAudioDecoder();
        // The sender listens on no TCP port, so launch is used instead of ensure. The finally
        // block destroys it even when an assertion fails.
        Process sender = StubServers.launch("stubs/multicast/MulticastSender.java", "239.255.42.1:5004");
        try {
            IcomExoPlayer player = newPlayer();
            assertEquals(IcomExoPlayer.PLAY_VIDEO_OK, player.playVideo("udp://239.255.42.1:5004"));
            idleUntil(() -> seen("playbackStateReady"));

            assertTrue(events.toString(), seen("playbackStateReady"));
        } finally {
            sender.destroy();
        }
    }
}
