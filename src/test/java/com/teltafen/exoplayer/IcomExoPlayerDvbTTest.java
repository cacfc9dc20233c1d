package com.teltafen.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import com.teltafen.StubServers;
import com.teltafen.exoplayer.channelparser.Channel;
import com.teltafen.exoplayer.channelparser.GuideEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * DVB-T through IcomExoPlayer against the driver stand-in (stubs/dvbt/DvbtDriver.java), which
 * broadcasts "Teltafen Uno" and "Teltafen Dos" on 474 MHz and "Teltafen Noticias" and
 * "Teltafen Deportes" on 482 MHz.
 */
@RunWith(RobolectricTestRunner.class)
public class IcomExoPlayerDvbTTest {

    // below the kernel's ephemeral range (32768-60999), so no client socket can hold them
    private static final int CONTROL_PORT = 17100;
    private static final int TRANSFER_PORT = 17101;

    private IcomExoPlayer icomExoPlayer;
    /**
     * Written by the scan callback and read by the polling test thread, so both sides lock this
     * list itself.
     */
    private final List<Double> scannedFrequencies = new ArrayList<>();
    private final AtomicReference<ArrayList<Channel>> reportedChannels = new AtomicReference<>();
    /**
     * volatile so the polling loop sees a completion set by the callback without taking any lock.
     */
    private volatile boolean scanCompleted = false;
    /** Names and first string argument of the IcomExoPlayerCallback calls. */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startDriver() throws Exception {
        // ensure only launches the driver when nothing answers on CONTROL_PORT yet, so the first
        // test starts it and later tests reuse it.
        StubServers.ensure("stubs/dvbt/DvbtDriver.java", CONTROL_PORT,
                String.valueOf(CONTROL_PORT), String.valueOf(TRANSFER_PORT));
        final Context context = RuntimeEnvironment.getApplication();
        icomExoPlayer = new IcomExoPlayer();
        // A Proxy avoids implementing every callback method: getAppContext must return the
        // application context, and each other call is only recorded.
        icomExoPlayer.setCallback((IcomExoPlayer.IcomExoPlayerCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IcomExoPlayer.IcomExoPlayerCallback.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getAppContext")) {
                        return context;
                    }
                    // The suffix is args[1] when it is a String, so a call such as loadStarted is
                    // recorded as "loadStarted <url>" and tests can match it by URL.
                    events.add(method.getName() + (args != null && args.length > 1 && args[1] instanceof String ? " " + args[1] : ""));
                    return null;
                }));
        icomExoPlayer.setScanProgressCallback(new DvbTIngester.ScanProgressCallback() {
            @Override
            public void scanProgress(int percentComplete, double frequencyMHz, ArrayList<Channel> channels) {
                synchronized (scannedFrequencies) {
                    scannedFrequencies.add(frequencyMHz);
                }
                reportedChannels.set(channels);
            }

            @Override
            public void scanComplete(ArrayList<Channel> channels) {
                scanCompleted = true;
            }
        });
    }

    @After
    public void releasePlayer() {
        // The scan is cancelled before release so that no scan keeps reporting into the next
        // test's fields.
        icomExoPlayer.cancelScan();
        icomExoPlayer.release();
        // Drains what release posted to the main looper so it runs inside this test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int scanned() {
        synchronized (scannedFrequencies) {
            return scannedFrequencies.size();
        }
    }

    /** Scans until both of the stand-in's carriers are done, then cancels the rest of the scan. */
    private void scanBothCarriers() throws Exception {
        icomExoPlayer.startScan(CONTROL_PORT, TRANSFER_PORT);
        waitFor(() -> scanned() >= 2);
        icomExoPlayer.cancelScan();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Each round moves Robolectric's main-looper clock 20 ms and also sleeps 20 ms of real
            // time, so main-thread callbacks and real threads both progress until the 30 s
            // deadline.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // The final check fails the test with this message when the deadline passed first.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private boolean seen(String event) {
        return events.contains(event);
    }

    private Channel channel(String name) {
        // Linear search by exact name; a missing name fails the test instead of returning null.
        for (Channel c : icomExoPlayer.channels) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        throw new AssertionError(name + " not among the scanned channels");
    }

    private static String eventName(GuideEntry entry) {
        return entry.descriptions.get(0).eventName;
    }

    @Test
    public void scanFillsChannelsWithServiceNamesAndGuideAndCancelStopsIt() throws Exception {
        scanBothCarriers();

        assertEquals(474.0, scannedFrequencies.get(0), 0.0);
        assertEquals(482.0, scannedFrequencies.get(1), 0.0);
        assertEquals(4, icomExoPlayer.channels.size());
        // The list handed to the progress callback should equal the player's own channels field.
        assertEquals(icomExoPlayer.channels, reportedChannels.get());

        Channel deportes = channel("Teltafen Deportes");
        // 0x0202 is 514 in decimal, the same number as pgmNumber in the tune URL below.
        assertEquals(0x0202, deportes.serviceId);
        assertEquals("Teltafen", deportes.serviceProviderName);
        // The frequency and bandwidth appear in Hz: 482 MHz becomes 482000000, and the 8 MHz
        // bandwidth becomes 8000000.
        assertEquals("dvb://dvb?frequency=482000000&bandwidth=8000000&system=DVBT&pgmNumber=514", deportes.tuneUrl);
        assertEquals("Futbol en Directo", eventName(deportes.presentGuideEntry));
        assertEquals(7200, deportes.presentGuideEntry.durationSeconds);
        assertEquals("Resumen Deportivo", eventName(deportes.followingGuideEntry));
        List<String> schedule = new ArrayList<>();
        for (GuideEntry g : deportes.scheduledGuideEntries) {
            schedule.add(eventName(g));
        }
        assertEquals("[Futbol en Directo, Resumen Deportivo, Tenis]", schedule.toString());

        Channel uno = channel("Teltafen Uno");
        assertEquals("Buenos Dias", eventName(uno.presentGuideEntry));
        assertEquals(474.0, uno.carriers.get(0).centerFrequencyMHz, 0.0);
        assertEquals("Teltafen TDT", uno.carriers.get(0).networkName);
        channel("Teltafen Dos");
        channel("Teltafen Noticias");

        // Cancelled: no further frequencies and no completion.
        int afterCancel = scanned();
        Thread.sleep(1500);
        // One more frequency is allowed because a step already under way when cancelScan ran may
        // still report.
        assertTrue(scanned() <= afterCancel + 1);
        assertFalse(scanCompleted);
    }

    @Test
    public void playingAScannedChannelServesItsProgramAndCarrierStatus() throws Exception {
        final AtomicReference<long[]> status = new AtomicReference<>();
        DvbTIngester.CarrierStatusCallback statusCallback = (snr, bitErrorRate, droppedUsbFps, rfStrengthPercentage,
                hasSignal, hasCarrier, hasSync, hasLock) -> status.set(new long[]{snr, bitErrorRate,
                droppedUsbFps, rfStrengthPercentage, hasLock ? 1 : 0});
        // No driver connection before a scan.
        assertFalse(icomExoPlayer.getCarrierStatus(statusCallback));

        scanBothCarriers();
        String tuneUrl = channel("Teltafen Noticias").tuneUrl;
        // The URL comes from the scan, so playVideo can resolve it against the scanned channels.
        assertEquals(IcomExoPlayer.PLAY_VIDEO_OK, icomExoPlayer.playVideo(tuneUrl));
        // Tracks come only from the program's PMT and audio the ingester served.
        waitFor(() -> seen("onTracksChanged"));
        assertTrue(seen("loadStarted " + tuneUrl));

        assertTrue(icomExoPlayer.getCarrierStatus(statusCallback));
        waitFor(() -> status.get() != null);
        // The 482 MHz carrier of the stand-in: snr 240, bit error rate 57, no dropped frames, 64 %, locked.
        assertEquals("[240, 57, 0, 64, 1]", java.util.Arrays.toString(status.get()));
    }

    @Test
    public void scanWithoutADriverEndsWithNoChannels() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port; closing it at once leaves a port where connections are
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Even with no driver to reach, the scan must still call scanComplete, and it must report
        // no channels.
        icomExoPlayer.startScan(closedPort, closedPort);
        waitFor(() -> scanCompleted);
        assertTrue(icomExoPlayer.channels.isEmpty());
    }

    /** A scan started again while one runs: the first ends without reporting its completion. */
    @Test
    public void restartedScanDoesNotReportTheCancelledOnesCompletion() throws Exception {
        icomExoPlayer.startScan(CONTROL_PORT, TRANSFER_PORT);
        waitFor(() -> scanned() >= 1);
        // The second startScan replaces the first scan while the first is still running.
        icomExoPlayer.startScan(CONTROL_PORT, TRANSFER_PORT);
        waitFor(() -> {
            synchronized (scannedFrequencies) {
                // A second report of 474 MHz shows the new scan has begun from the first carrier
                // again.
                return Collections.frequency(scannedFrequencies, 474.0) == 2;
            }
        });
        // By this point the cancelled scan has had time to finish, so a completion here could only
        // come from it.
        assertFalse(scanCompleted);
    }

    @Test
    public void playingADvbUrlBeforeAnyScanFails() {
        // Without a scan no channel matches this URL, so playback is refused synchronously.
        assertEquals(IcomExoPlayer.PLAY_VIDEO_FAILED,
                icomExoPlayer.playVideo("dvb://dvb?frequency=474000000&bandwidth=8000000&system=DVBT&pgmNumber=257"));
    }

    /** The factory's transfer listener hears the ingester's transfers. */
    @Test
    public void factoryListenerHearsTheIngestersOpen() {
        final List<String> heard = new ArrayList<>();
        TransferListener listener = (TransferListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TransferListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName());
                    return null;
                });
        DataSource source = new DvbTIngesterDataSourceFactory(new DvbTIngester(CONTROL_PORT, TRANSFER_PORT), listener)
                .createDataSource();
        try {
            // system=ATSC is expected to make open throw IOException. It is ignored because only
            // the listener calls matter.
            source.open(new DataSpec(Uri.parse("dvb://dvb?frequency=474000000&bandwidth=8000000&system=ATSC&pgmNumber=257")));
        } catch (IOException unknownSystem) {
        }
        // The open fails after transfer initialization, so onTransferInitializing is the only
        // listener call and onTransferStart never comes.
        assertEquals(Collections.singletonList("onTransferInitializing"), heard);
    }
}
