/*
 * Wraps one lazily built SimpleExoPlayer: it turns the facade's calls into player commands and the
 * player's analytics events into the facade's callbacks. playVideo builds the player when needed,
 * picks a MediaSource by URL scheme or content type (DVB-T tune URL, UDP multicast, DASH with
 * Widevine, HLS, progressive) and starts it. release tears down the player, the multicast lock and
 * the DVB-T connection, so the next playVideo starts afresh. The player and track selector are set
 * together in buildPlayer and cleared together in release, which the track methods rely on.
 * Channel scans run on DvbTIngester's own thread and write the channels they find into the facade.
 */
package com.teltafen.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderException;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import com.teltafen.exoplayer.channelparser.Channel;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The player behind IcomExoPlayer, on ExoPlayer 2.14. The SimpleExoPlayer is built on the first
 * playVideo, from the facade's public settings at that moment and the Context of the callback's
 * getAppContext(); it lives on the looper of the thread that calls playVideo (the main thread).
 *
 * The "player tick" handed to every callback is the time in seconds since the player was built.
 */
public class IcomExoPlayerImpl {

    /**
     * The facade: every tuning value is read from its public fields, most of them once when the
     * player is built, and scanned channels are written back to its channels field.
     */
    private final IcomExoPlayer icomExoPlayer;

    /**
     * The main callback supplies the Context that buildPlayer, the HTTP sources and multicast
     * setup need, and receives logs, state changes, errors, loads and bitrate estimates; while it
     * is null the player cannot be built and those events are dropped.
     */
    private IcomExoPlayer.IcomExoPlayerCallback callback;
    /**
     * Each optional callback is read when its event fires, so setting or clearing one takes effect
     * at the next event without a rebuild; null means that group of events is ignored.
     */
    private IcomExoPlayer.IcomLoadErrorPolicyCallback loadErrorPolicyCallback;
    private IcomExoPlayer.IcomAudioCallback audioCallback;
    private IcomExoPlayer.IcomDecoderCallback decoderCallback;
    private IcomExoPlayer.IcomDrmCallback drmCallback;
    private IcomExoPlayer.IcomPlayerCallback playerCallback;
    private IcomExoPlayer.IcomTrickModeCallback trickModeCallback;

    /**
     * Null until buildPlayer succeeds and again after release; every control method checks it and
     * does nothing, or returns a default, while it is null.
     */
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    /**
     * Chosen once in buildPlayer. The source builders compare it with fakeBandwidthMeter by
     * reference to decide whether to attach the fake meter as transfer listener. It keeps its
     * value after release.
     */
    private BandwidthMeter bandwidthMeter;
    // Always present so the bitrate cap can be set before the player exists; it only feeds the
    // track selection when useFakeBandwidthMeter is set.
    private final FakeBandwidthMeter fakeBandwidthMeter;
    private PlayerView playerView;
    private WifiManager.MulticastLock multicastLock;
    /**
     * Realtime at the build, the zero of every tick; it is 0 before the first build, so a tick
     * computed then counts from device boot.
     */
    private long playerStartRealtimeMs;
    /**
     * Realtime of the last loading change, starting at the build time; onIsLoadingChanged measures
     * each loading or idle stretch from it.
     */
    private long loadingChangedRealtimeMs;
    /**
     * The wanted caption state, kept so that a toggleClosedCaptions call made before the player
     * exists is applied when buildPlayer runs.
     */
    private boolean closedCaptionsDisabled;

    // The DVB-T driver connection, made by startScan; dvb:// tune URLs play through it.
    private DvbTIngester dvbTIngester;
    /**
     * Ports of the current dvbTIngester; startScan compares them with its arguments to decide
     * whether to keep that connection.
     */
    private int dvbControlPort;
    private int dvbTransferPort;
    /**
     * Receiver of scan events. It is read at each event, so it can be set or replaced while a scan
     * runs.
     */
    private DvbTIngester.ScanProgressCallback scanProgressCallback;

    public IcomExoPlayerImpl(IcomExoPlayer icomExoPlayer) {
        this.icomExoPlayer = icomExoPlayer;
        // The handler goes to FakeBandwidthMeter and runs on the constructing thread's looper, or
        // on the main looper when that thread has none, such as a plain background thread.
        Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        fakeBandwidthMeter = new FakeBandwidthMeter(handler, new BandwidthMeter.EventListener() {
            @Override
            public void onBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate) {
                // The sample carries no event time, so the tick is taken from the clock at the
                // moment the sample is reported.
                reportBitrateEstimate(tick(SystemClock.elapsedRealtime()), bitrateEstimate);
            }
        }, icomExoPlayer.bandwidthMeter_slidingWindowMaxWeight);
    }

    /***********************************************************************************************
     * Player construction
     */

    private boolean buildPlayer() {
        // Built once: later calls reuse the player, so facade settings changed after the first
        // playVideo apply only after release forces a new build; updateTrackSelectionParameters is
        // the exception.
        if (player != null) {
            return true;
        }
        // Without a callback and its Context nothing can be built, and playVideo then reports
        // PLAY_VIDEO_FAILED.
        if (callback == null || callback.getAppContext() == null) {
            return false;
        }
        Context context = callback.getAppContext();

        // The meter is chosen only here; switching useFakeBandwidthMeter later changes nothing
        // until the player is rebuilt.
        if (icomExoPlayer.useFakeBandwidthMeter) {
            bandwidthMeter = fakeBandwidthMeter;
        } else {
            bandwidthMeter = new DefaultBandwidthMeter.Builder(context)
                    .setSlidingWindowMaxWeight(icomExoPlayer.bandwidthMeter_slidingWindowMaxWeight)
                    .setInitialBitrateEstimate(icomExoPlayer.bandwidthMeter_initialBitrateEstimage)
                    .build();
        }

        // Adaptive timing and the bandwidth fraction come from the facade; language, size and
        // bitrate limits follow right after through updateTrackSelectionParameters, the same path
        // that later changes take.
        trackSelector = new DefaultTrackSelector(context, new AdaptiveTrackSelection.Factory(
                icomExoPlayer.trackSelector_minDurationForQualityIncreaseMs,
                icomExoPlayer.trackSelector_maxDurationForQualityDecreaseMs,
                icomExoPlayer.trackSelector_minDurationToRetainAfterDiscardMs,
                icomExoPlayer.trackSelector_bandwidthFraction,
                icomExoPlayer.trackSelector_bufferedFractionToLiveEdgeForQualityIncrease,
                Clock.DEFAULT));
        updateTrackSelectionParameters();

        // Allocator size and buffer thresholds come from the facade; a builder that rejects its
        // values throws a RuntimeException, which reaches playVideo's catch.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setAllocator(new DefaultAllocator(icomExoPlayer.defaultAllocator_trimOnReset,
                        icomExoPlayer.defaultAllocator_individualAllocationSize,
                        icomExoPlayer.defaultAllocator_initialAllocationCount))
                .setBufferDurationsMs(icomExoPlayer.loadControl_minBufferMs,
                        icomExoPlayer.loadControl_maxBufferMs,
                        icomExoPlayer.loadControl_bufferForPlaybackMs,
                        icomExoPlayer.loadControl_bufferForPlaybackAfterRebufferMs)
                .setTargetBufferBytes(icomExoPlayer.loadControl_targetBufferBytes)
                .setPrioritizeTimeOverSizeThresholds(icomExoPlayer.loadControl_prioritizeTimeOverSizeThresholds)
                .build();

        // Of the renderer settings only the video joining time is tuned; every other renderer
        // default stays.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context)
                .setAllowedVideoJoiningTimeMs(icomExoPlayer.renderer_allowedJoiningTimeMs);

        player = new SimpleExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter)
                .build();
        // The listener is attached before any source is prepared, so the first state and timeline
        // events are seen; release removes it before releasing the player.
        player.addAnalyticsListener(analyticsListener);
        // Applies a caption choice made before the player existed; the choice needs the player's
        // renderer types, which exist only from here on.
        toggleClosedCaptions(closedCaptionsDisabled);
        // Every tick counts from here, and the first loading stretch is measured from here too.
        playerStartRealtimeMs = SystemClock.elapsedRealtime();
        loadingChangedRealtimeMs = playerStartRealtimeMs;
        // A view handed to setPlayer before the build is attached now.
        if (playerView != null) {
            playerView.setPlayer(player);
        }
        return true;
    }

    /**
     * HTTP sources with the facade's user agent, timeouts and redirect setting. FakeBandwidthMeter
     * hears transfers only as their transfer listener (its getTransferListener is null).
     */
    private DataSource.Factory buildDataSourceFactory() {
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(icomExoPlayer.dataSourceFactory_userAgent)
                .setConnectTimeoutMs(icomExoPlayer.dataSourceFactory_connectTimeoutMillis)
                .setReadTimeoutMs(icomExoPlayer.dataSourceFactory_readTimeoutMillis)
                .setAllowCrossProtocolRedirects(icomExoPlayer.dataSourceFactory_allowCrossProtocolRedirects);
        // Only the fake meter is added here, and only to HTTP transfers; file, asset and content
        // URLs, which DefaultDataSource opens itself, do not pass through this listener.
        if (bandwidthMeter == fakeBandwidthMeter) {
            httpDataSourceFactory.setTransferListener(fakeBandwidthMeter);
        }
        // The HTTP factory is the fallback for every scheme that DefaultDataSource does not handle
        // itself.
        return new DefaultDataSourceFactory(callback.getAppContext(), httpDataSourceFactory);
    }

    /**
     * Retry and blacklist rules: the IcomLoadErrorPolicyCallback decides when one is set,
     * otherwise the facade's ldErr* values.
     */
    private final LoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy() {
        @Override
        public int getMinimumLoadableRetryCount(int dataType) {
            // The callback is looked up on every call, so one set after the sources were built
            // still decides their next errors.
            if (loadErrorPolicyCallback != null) {
                return loadErrorPolicyCallback.getMinimumLoadableRetryCount(dataType);
            }
            // The fallback counts and durations come straight from the facade and are the same for
            // every data type.
            return icomExoPlayer.ldErrMinLoadableRetryCount;
        }

        @Override
        public long getBlacklistDurationMsFor(LoadErrorInfo loadErrorInfo) {
            if (loadErrorPolicyCallback != null) {
                // The callback gets the fields flattened out of LoadErrorInfo: the data type, how
                // long the failed load ran, the exception and the error count of this load.
                return loadErrorPolicyCallback.getBlacklistDurationMsFor(loadErrorInfo.mediaLoadData.dataType,
                        loadErrorInfo.loadEventInfo.loadDurationMs, loadErrorInfo.exception, loadErrorInfo.errorCount);
            }
            // Under ExoPlayer's policy contract, C.TIME_UNSET as the blacklist duration means the
            // failed track is not blacklisted.
            return icomExoPlayer.ldErrBlacklistDuration_ms;
        }

        @Override
        public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
            if (loadErrorPolicyCallback != null) {
                return loadErrorPolicyCallback.getRetryDelayMsFor(loadErrorInfo.mediaLoadData.dataType,
                        loadErrorInfo.loadEventInfo.loadDurationMs, loadErrorInfo.exception, loadErrorInfo.errorCount);
            }
            // Under the same contract, C.TIME_UNSET as the retry delay means no retry, and the
            // error goes on to the player.
            return icomExoPlayer.ldErrRetryDelay_ms;
        }
    };

    /**
     * The source for a URL by its kind: udp:// multicast through IgmpDataSource, DASH (.mpd, the
     * config's mpdChannels) with the Widevine licence URL, HLS (.m3u8) and anything else as a
     * progressive file; dvb:// (a scanned channel's tune URL) through the shared DvbTIngester.
     */
    private MediaSource buildMediaSource(Uri uri) {
        // The scheme checks come first because inferContentType looks only at the path and would
        // send dvb and udp URLs to the progressive branch with HTTP sources.
        if ("dvb".equalsIgnoreCase(uri.getScheme())) {
            // The ingester serves the tuned program's packets of the carrier's transport stream.
            ExtractorsFactory tsExtractorsFactory = new ExtractorsFactory() {
                @Override
                public Extractor[] createExtractors() {
                    return new Extractor[]{new TsExtractor()};
                }
            };
            // The factory gets the one shared ingester. DvbTIngester.open cancels any running
            // scan, tunes the carrier, waits for lock and narrows the driver's pid filter to the
            // program's PAT, PMT, PCR and streams.
            return new ProgressiveMediaSource.Factory(new DvbTIngesterDataSourceFactory(dvbTIngester), tsExtractorsFactory)
                    .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                    .createMediaSource(MediaItem.fromUri(uri));
        }
        if ("udp".equalsIgnoreCase(uri.getScheme())) {
            // With the fake meter in use, each IgmpDataSource reports its bytes to it; otherwise
            // the listener passed in is null.
            final TransferListener transferListener = bandwidthMeter == fakeBandwidthMeter ? fakeBandwidthMeter : null;
            // A multicast group carries one MPEG transport stream.
            ExtractorsFactory tsExtractorsFactory = new ExtractorsFactory() {
                @Override
                public Extractor[] createExtractors() {
                    return new Extractor[]{new TsExtractor()};
                }
            };
            // A fresh IgmpDataSource for each load, each given the same listener.
            return new ProgressiveMediaSource.Factory(new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return new IgmpDataSource(transferListener);
                }
            }, tsExtractorsFactory)
                    .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                    .createMediaSource(MediaItem.fromUri(uri));
        }
        // Everything else is sorted by the path's extension through inferContentType.
        DataSource.Factory dataSourceFactory = buildDataSourceFactory();
        switch (Util.inferContentType(uri)) {
            case C.TYPE_DASH:
                // DASH sources are the only ones given a DRM configuration: Widevine with the
                // facade's licence URL. The facade's live delay replaces the manifest's own only
                // when presentationDelayOverridesManifest is set.
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory)
                        .setLivePresentationDelayMs(icomExoPlayer.dashLivePresentationDelay_ms,
                                icomExoPlayer.presentationDelayOverridesManifest)
                        .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                        .createMediaSource(new MediaItem.Builder()
                                .setUri(uri)
                                .setDrmUuid(C.WIDEVINE_UUID)
                                .setDrmLicenseUri(icomExoPlayer.widevineLicenseUrl)
                                .build());
            case C.TYPE_HLS:
                // HLS and progressive files use the same HTTP factory and error policy as DASH,
                // but carry no DRM configuration.
                return new HlsMediaSource.Factory(dataSourceFactory)
                        .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                        .createMediaSource(MediaItem.fromUri(uri));
            default:
                return new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                        .createMediaSource(MediaItem.fromUri(uri));
        }
    }

    /**
     * Multicast needs a network interface that is up and takes multicast; on Wi-Fi the radio also
     * filters multicast unless a MulticastLock is held.
     */
    private boolean prepareMulticast() {
        // Any single interface that is up and multicast-capable is enough; the loop still visits
        // every interface.
        boolean capable = false;
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && networkInterface.supportsMulticast()) {
                    capable = true;
                }
            }
        } catch (SocketException | NullPointerException e) {
            // A null enumeration would make Collections.list throw NullPointerException, caught
            // here with SocketException; both leave capable false, so playVideo returns
            // PLAY_VIDEO_IGMP_PLATFORM_INCAPABLE.
            log("IcomExoPlayer: no network interfaces: " + e);
        }
        if (!capable) {
            return false;
        }
        // The lock comes from the application context's WifiManager; when getSystemService gives
        // null, multicast goes ahead without a lock.
        WifiManager wifiManager = (WifiManager) callback.getAppContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Only one lock is held at a time; later multicast plays reuse it.
        if (wifiManager != null && multicastLock == null) {
            multicastLock = wifiManager.createMulticastLock("IcomExoPlayer");
            // Not reference counted, so the single release in releaseMulticastLock frees it
            // however often acquire was called.
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
        }
        return true;
    }

    private void releaseMulticastLock() {
        // Does nothing when no lock is held; stop, release and every non-UDP play call it.
        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }
    }

    /***********************************************************************************************
     * Calls from IcomExoPlayer
     */

    public int playVideo(String url) {
        try {
            // A null URL or a player that cannot be built fails before anything else; buildPlayer
            // runs first so every later step has a player.
            if (url == null || !buildPlayer()) {
                return IcomExoPlayer.PLAY_VIDEO_FAILED;
            }
            Uri uri = Uri.parse(url);
            // A dvb URL needs the ingester made by startScan. The scan need not finish, but
            // opening the source cancels a scan still running.
            if ("dvb".equalsIgnoreCase(uri.getScheme()) && dvbTIngester == null) {
                log("IcomExoPlayer: no DVB-T driver connection (startScan first) for " + url);
                return IcomExoPlayer.PLAY_VIDEO_FAILED;
            }
            // Multicast needs the interface check and the Wi-Fi lock; any other URL drops a lock
            // left over from an earlier multicast play.
            if ("udp".equalsIgnoreCase(uri.getScheme())) {
                if (!prepareMulticast()) {
                    return IcomExoPlayer.PLAY_VIDEO_IGMP_PLATFORM_INCAPABLE;
                }
            } else {
                releaseMulticastLock();
            }
            log("IcomExoPlayer: playing " + url);
            // setMediaSource replaces the current item, so calling playVideo while something plays
            // switches straight to the new URL.
            player.setMediaSource(buildMediaSource(uri));
            player.prepare();
            // PLAY_VIDEO_OK only means the source was set; load and playback errors arrive later
            // through the callbacks.
            player.setPlayWhenReady(true);
            return IcomExoPlayer.PLAY_VIDEO_OK;
        } catch (RuntimeException e) {
            log("IcomExoPlayer: cannot play " + url + ": " + e);
            return IcomExoPlayer.PLAY_VIDEO_FAILED;
        }
    }

    public void setPlayer(PlayerView playerView) {
        // Stored either way, so a view given before the player exists is attached by buildPlayer;
        // passing null only forgets the view and does not take the player from the old one.
        this.playerView = playerView;
        if (playerView != null && player != null) {
            playerView.setPlayer(player);
        }
    }

    public void release() {
        // The view is detached before the player is released, so it does not keep a released
        // player.
        if (playerView != null) {
            playerView.setPlayer(null);
        }
        if (player != null) {
            // Removing the listener first keeps release from producing callbacks. Nulling player
            // and trackSelector makes the next playVideo build anew with the facade's current
            // settings, and makes the track methods return empty lists or -1.
            player.removeAnalyticsListener(analyticsListener);
            player.release();
            player = null;
            trackSelector = null;
        }
        releaseMulticastLock();
        // The DVB-T connection goes too: the scan is cancelled, the driver session ends with its
        // control connection, and dvb URLs fail until startScan runs again.
        if (dvbTIngester != null) {
            dvbTIngester.cancelScan();
            dvbTIngester.disconnect();
            dvbTIngester = null;
        }
    }

    public void playPause() {
        if (player != null) {
            // Flips play-when-ready; while buffering, the new value takes effect once the player
            // is ready.
            player.setPlayWhenReady(!player.getPlayWhenReady());
        }
    }

    public void stop() {
        if (player != null) {
            // Stopped, not released: the player stays built for the next playVideo, and the
            // multicast lock is freed because nothing receives now.
            player.stop();
        }
        releaseMulticastLock();
    }

    public void resume() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public void skipFwd(long sec) {
        if (player != null) {
            // Example: at 50000 ms with sec 10 the target is 60000; with a 55000 ms duration it is
            // clamped to 55000. A stream of unknown duration (C.TIME_UNSET), such as a live one,
            // is not clamped.
            long position = player.getCurrentPosition() + sec * 1000;
            long duration = player.getDuration();
            if (duration != C.TIME_UNSET && position > duration) {
                position = duration;
            }
            player.seekTo(position);
        }
    }

    public void skipBack(long sec) {
        if (player != null) {
            // Clamped at 0: 3000 ms minus 5 s would be -2000 and becomes 0.
            player.seekTo(Math.max(0, player.getCurrentPosition() - sec * 1000));
        }
    }

    public long getCurrentPosition() {
        // 0 when no player exists.
        return player != null ? player.getCurrentPosition() : 0;
    }

    public void seekTo(long msec) {
        if (player != null) {
            player.seekTo(msec);
        }
    }

    public long getWindowStartTime() {
        // C.TIME_UNSET when there is no player or nothing is prepared; otherwise the window's
        // wall-clock start in ms, which ExoPlayer itself sets to C.TIME_UNSET when the source does
        // not declare one.
        if (player == null || player.getCurrentTimeline().isEmpty()) {
            return C.TIME_UNSET;
        }
        return player.getCurrentTimeline().getWindow(player.getCurrentWindowIndex(), new Timeline.Window()).windowStartTimeMs;
    }

    public long getBitrateEstimate() {
        // Before the first build bandwidthMeter is null, so the fake meter answers; after release
        // the last chosen meter still answers.
        return bandwidthMeter != null ? bandwidthMeter.getBitrateEstimate() : fakeBandwidthMeter.getBitrateEstimate();
    }

    /**
     * Turns every text renderer off (isDisabled true) or back on; kept for a player built later.
     */
    public void toggleClosedCaptions(boolean isDisabled) {
        closedCaptionsDisabled = isDisabled;
        if (player == null) {
            return;
        }
        // trackSelector is non-null here because it is set and cleared together with player. Only
        // text renderers are switched; building on the current parameters keeps every other
        // setting.
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
        for (int i = 0; i < player.getRendererCount(); i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                builder.setRendererDisabled(i, isDisabled);
            }
        }
        trackSelector.setParameters(builder);
    }

    /**
     * One list per renderer, in renderer order (the index is the _rendererId of
     * selectRendererTrack); each holds one line per track the renderer was offered, track groups
     * one after the other (the index is the _trackId). A line reads
     * "type: Format.toLogString", e.g. "audio: id=1/256, mimeType=audio/mpeg, ...".
     * Empty before the stream's tracks are known.
     */
    public ArrayList<ArrayList<String>> getRendererTracks() {
        ArrayList<ArrayList<String>> rendererTracks = new ArrayList<>();
        // The mapped track info belongs to the current selection, so the list is empty before the
        // tracks are known and after release.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                trackSelector != null ? trackSelector.getCurrentMappedTrackInfo() : null;
        if (mappedTrackInfo == null) {
            return rendererTracks;
        }
        for (int renderer = 0; renderer < mappedTrackInfo.getRendererCount(); renderer++) {
            ArrayList<String> tracks = new ArrayList<>();
            String type = trackTypeName(mappedTrackInfo.getRendererType(renderer));
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(renderer);
            // Groups are laid end to end in their order; selectRendererTrack reverses this
            // numbering.
            for (int group = 0; group < trackGroups.length; group++) {
                TrackGroup trackGroup = trackGroups.get(group);
                for (int track = 0; track < trackGroup.length; track++) {
                    tracks.add(type + ": " + Format.toLogString(trackGroup.getFormat(track)));
                }
            }
            rendererTracks.add(tracks);
        }
        return rendererTracks;
    }

    /**
     * Fixes the renderer on one track (indexes as in getRendererTracks). 0 on success, -1 when
     * there is no such renderer or track.
     */
    public int selectRendererTrack(int _rendererId, int _trackId) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                trackSelector != null ? trackSelector.getCurrentMappedTrackInfo() : null;
        // Only the renderer index is range-checked up front; the track index is checked by walking
        // the groups.
        if (mappedTrackInfo == null || _rendererId < 0 || _rendererId >= mappedTrackInfo.getRendererCount() || _trackId < 0) {
            return -1;
        }
        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(_rendererId);
        int trackIndex = _trackId;
        // Subtracts each group's length until the index falls inside a group. Example: groups of 2
        // and 3 tracks and _trackId 3: 3 is not below 2, so it becomes 1, which is below 3, giving
        // group 1, track 1. _trackId 5 runs past both groups and returns -1.
        for (int group = 0; group < trackGroups.length; group++) {
            if (trackIndex < trackGroups.get(group).length) {
                // The renderer is also re-enabled, since a disabled renderer, such as text after
                // toggleClosedCaptions, would not play the chosen track.
                trackSelector.setParameters(trackSelector.buildUponParameters()
                        .setRendererDisabled(_rendererId, false)
                        .setSelectionOverride(_rendererId, trackGroups,
                                new DefaultTrackSelector.SelectionOverride(group, trackIndex)));
                return 0;
            }
            trackIndex -= trackGroups.get(group).length;
        }
        return -1;
    }

    /**
     * Gives the renderer back to the automatic selection. 0 on success, -1 for no such renderer.
     */
    public int resetRendererTrackSelection(int _rendererId) {
        // Checked against the player's renderer count, so this works even before tracks are known;
        // a renderer disabled by toggleClosedCaptions stays disabled.
        if (trackSelector == null || player == null || _rendererId < 0 || _rendererId >= player.getRendererCount()) {
            return -1;
        }
        trackSelector.setParameters(trackSelector.buildUponParameters().clearSelectionOverrides(_rendererId));
        return 0;
    }

    /**
     * Applies the facade's trackSelector_* values (language, bitrate, size and viewport limits).
     */
    public void updateTrackSelectionParameters() {
        // Does nothing before the build, and buildPlayer calls it, so values set earlier still
        // apply; called again later, it applies changed facade values to the running player.
        if (trackSelector == null) {
            return;
        }
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setPreferredAudioLanguage(icomExoPlayer.trackSelector_preferredAudioLanguage)
                .setPreferredTextLanguage(icomExoPlayer.trackSelector_preferredTextLanguage)
                .setSelectUndeterminedTextLanguage(icomExoPlayer.trackSelector_selectUndeterminedTextLanguage)
                .setForceLowestBitrate(icomExoPlayer.trackSelector_forceLowestBitrate)
                .setAllowVideoMixedMimeTypeAdaptiveness(icomExoPlayer.trackSelector_allowMixedMimeAdaptiveness)
                .setAllowVideoNonSeamlessAdaptiveness(icomExoPlayer.trackSelector_allowNonSeamlessAdaptiveness)
                .setMaxVideoSize(icomExoPlayer.trackSelector_maxVideoWidth, icomExoPlayer.trackSelector_maxVideoHeight)
                .setMaxVideoBitrate(icomExoPlayer.trackSelector_maxVideoBitrate)
                .setExceedVideoConstraintsIfNecessary(icomExoPlayer.trackSelector_exceedVideoConstraintsIfNecessary)
                .setViewportSize(icomExoPlayer.trackSelector_viewportWidth, icomExoPlayer.trackSelector_viewportHeight,
                        icomExoPlayer.trackSelector_orientationMayChange));
    }

    public void setHijackBitrateEstimate(boolean choice) {
        // Both setters go straight to the fake meter, which exists from construction, so they work
        // before any player is built.
        fakeBandwidthMeter.setHijackBitrateEstimate(choice);
    }

    public void setTargetedBitrate(Double bandwidth) {
        fakeBandwidthMeter.setTargetedBitrate(bandwidth);
    }

    public void setCallback(IcomExoPlayer.IcomExoPlayerCallback icomExoPlayerCallback) {
        // Replacing the callback does not rebuild the player; the new one's Context is used by
        // later source and multicast setup.
        this.callback = icomExoPlayerCallback;
    }

    public void setLoadErrorPolicyCallback(IcomExoPlayer.IcomLoadErrorPolicyCallback icomLoadErrorPolicyCallback) {
        this.loadErrorPolicyCallback = icomLoadErrorPolicyCallback;
    }

    public void setAudioCallback(IcomExoPlayer.IcomAudioCallback icomAudioCallback) {
        this.audioCallback = icomAudioCallback;
    }

    public void setDecoderCallback(IcomExoPlayer.IcomDecoderCallback icomDecoderCallback) {
        this.decoderCallback = icomDecoderCallback;
    }

    public void setDrmCallback(IcomExoPlayer.IcomDrmCallback icomDrmCallback) {
        this.drmCallback = icomDrmCallback;
    }

    public void setPlayerCallback(IcomExoPlayer.IcomPlayerCallback icomPlayerCallback) {
        this.playerCallback = icomPlayerCallback;
    }

    public void setTrickModeCallback(IcomExoPlayer.IcomTrickModeCallback icomTrickModeCallback) {
        this.trickModeCallback = icomTrickModeCallback;
    }

    /**
     * Connects to the DVB-T driver on its two ports (a new connection when the ports change) and
     * scans; each step's channels become icomExoPlayer.channels before the scan-progress callback
     * gets them. Callbacks come from the scan thread.
     */
    public void startScan(int _controlPort, int _transferPort) {
        // A connection on the same ports is kept and a rescan reuses it; new ports cancel the old
        // scan and close its driver session before a new ingester is made.
        if (dvbTIngester == null || dvbControlPort != _controlPort || dvbTransferPort != _transferPort) {
            if (dvbTIngester != null) {
                dvbTIngester.cancelScan();
                dvbTIngester.disconnect();
            }
            dvbTIngester = new DvbTIngester(_controlPort, _transferPort);
            dvbControlPort = _controlPort;
            dvbTransferPort = _transferPort;
        }
        // Cleared at the start, so the facade never holds an earlier scan's list while this scan
        // runs.
        icomExoPlayer.channels = new ArrayList<Channel>();
        // The ingester cancels its own running scan before starting, so a second startScan
        // restarts the scan rather than running two.
        dvbTIngester.startScan(new DvbTIngester.ScanProgressCallback() {
            @Override
            public void scanProgress(int percentComplete, double frequencyMHz, ArrayList<Channel> channels) {
                // Runs on the scan thread; the list is a fresh copy made by the ingester, so later
                // scan steps do not change it.
                icomExoPlayer.channels = channels;
                if (scanProgressCallback != null) {
                    scanProgressCallback.scanProgress(percentComplete, frequencyMHz, channels);
                }
            }

            @Override
            public void scanComplete(ArrayList<Channel> channels) {
                // Also reached when the driver connection fails mid-scan, with the channels found
                // so far, but never after cancelScan.
                icomExoPlayer.channels = channels;
                if (scanProgressCallback != null) {
                    scanProgressCallback.scanComplete(channels);
                }
            }
        });
    }

    /**
     * Only stops the scan thread; the driver connection stays open for playing dvb URLs.
     */
    public void cancelScan() {
        if (dvbTIngester != null) {
            dvbTIngester.cancelScan();
        }
    }

    public void setScanProgressCallback(DvbTIngester.ScanProgressCallback _scanProgressCallback) {
        this.scanProgressCallback = _scanProgressCallback;
    }

    /**
     * False when no scan has connected to the driver yet.
     */
    public boolean getCarrierStatus(DvbTIngester.CarrierStatusCallback _carrierStatusCallback) {
        // Also false when an ingester exists but has no driver connection yet; the status itself
        // arrives later on a background thread.
        return dvbTIngester != null && dvbTIngester.getCarrierStatus(_carrierStatusCallback);
    }

    /***********************************************************************************************
     * Events
     */

    private Double tick(long realtimeMs) {
        // Example: an event 12345 ms of realtime after the build gives a tick of 12.345.
        return (realtimeMs - playerStartRealtimeMs) / 1000.0;
    }

    private void log(String message) {
        // Logs go only to the callback and are dropped while there is none.
        if (callback != null) {
            callback.log(message);
        }
    }

    private void reportBitrateEstimate(Double tick, long bitrate) {
        // Entry point for both the fake meter's samples and the player's onBandwidthEstimate; the
        // log line is written only when printBandwidthMeterMessages is set.
        if (icomExoPlayer.printBandwidthMeterMessages) {
            log("IcomExoPlayer: bitrate estimate " + bitrate);
        }
        if (callback != null) {
            callback.newBitrateEstimate(tick, bitrate);
        }
    }

    /**
     * Gives the prefix of each getRendererTracks line; any type not named here, camera motion for
     * example, reads "other".
     */
    private static String trackTypeName(int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_AUDIO:
                return "audio";
            case C.TRACK_TYPE_VIDEO:
                return "video";
            case C.TRACK_TYPE_TEXT:
                return "text";
            case C.TRACK_TYPE_METADATA:
                return "metadata";
            default:
                return "other";
        }
    }

    /**
     * Turns ExoPlayer analytics events into the facade's callbacks, each carrying the event's own
     * realtime as its tick; each callback group is checked for null at the moment its event
     * arrives.
     */
    private final AnalyticsListener analyticsListener = new AnalyticsListener() {

        @Override
        public void onPlaybackStateChanged(EventTime eventTime, int state) {
            if (callback == null) {
                return;
            }
            switch (state) {
                case Player.STATE_IDLE:
                    callback.playbackStateIdle(tick(eventTime.realtimeMs));
                    break;
                case Player.STATE_BUFFERING:
                    callback.playbackStateBuffering(tick(eventTime.realtimeMs));
                    break;
                case Player.STATE_READY:
                    callback.playbackStateReady(tick(eventTime.realtimeMs));
                    break;
                case Player.STATE_ENDED:
                    callback.playbackStateEnded(tick(eventTime.realtimeMs));
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPlayerError(EventTime eventTime, ExoPlaybackException error) {
            if (callback == null) {
                return;
            }
            Double tick = tick(eventTime.realtimeMs);
            // The message plus the cause, e.g. a message followed by ": java.io.IOException: No
            // lock on 474000000 Hz" when a DVB-T carrier would not lock.
            String errorLog = error.getMessage() + (error.getCause() != null ? ": " + error.getCause() : "");
            switch (error.type) {
                // Source errors include load failures and failed opens of the data sources, the
                // DVB-T ingester's among them.
                case ExoPlaybackException.TYPE_SOURCE:
                    callback.playerErrorSource(tick, errorLog);
                    break;
                case ExoPlaybackException.TYPE_RENDERER:
                    Throwable cause = error.getCause();
                    // Renderer errors are split: a decoder that could not start or failed while
                    // decoding goes to playerErrorDecoder, any other renderer failure to
                    // playerErrorRenderer.
                    if (cause instanceof MediaCodecRenderer.DecoderInitializationException
                            || cause instanceof DecoderException) {
                        callback.playerErrorDecoder(tick, errorLog);
                    } else {
                        callback.playerErrorRenderer(tick, errorLog);
                    }
                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    callback.playerErrorUnknown(tick, errorLog);
                    break;
                default:
                    callback.playerErrorOther(tick, errorLog);
                    break;
            }
        }

        @Override
        public void onTracksChanged(EventTime eventTime, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // The log shows every renderer's tracks as the same strings that getRendererTracks
            // returns.
            if (icomExoPlayer.printTracksChangedMessages) {
                log("IcomExoPlayer: tracks " + getRendererTracks());
            }
            if (callback != null) {
                callback.onTracksChanged(tick(eventTime.realtimeMs));
            }
        }

        @Override
        public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            if (callback != null) {
                callback.loadStarted(tick(eventTime.realtimeMs), loadEventInfo.uri.toString(), mediaLoadData.mediaStartTimeMs);
            }
        }

        @Override
        public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            if (callback != null) {
                callback.loadCompleted(tick(eventTime.realtimeMs), loadEventInfo.uri.toString(),
                        loadEventInfo.elapsedRealtimeMs, loadEventInfo.loadDurationMs, loadEventInfo.bytesLoaded);
            }
        }

        @Override
        public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            if (callback != null) {
                callback.loadCanceled(tick(eventTime.realtimeMs), loadEventInfo.uri.toString(),
                        loadEventInfo.elapsedRealtimeMs, loadEventInfo.loadDurationMs, loadEventInfo.bytesLoaded);
            }
        }

        @Override
        public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            if (callback != null) {
                callback.loadError(tick(eventTime.realtimeMs), loadEventInfo.uri.toString(),
                        loadEventInfo.elapsedRealtimeMs, loadEventInfo.loadDurationMs, loadEventInfo.bytesLoaded);
            }
        }

        /**
         * _loadTimeMs is how long the previous loading state lasted.
         */
        @Override
        public void onIsLoadingChanged(EventTime eventTime, boolean isLoading) {
            // Example: built at 1000 ms realtime, loading starts at 1200 and stops at 5200, so the
            // first call reports 200 ms and the second 4000 ms.
            long loadTimeMs = eventTime.realtimeMs - loadingChangedRealtimeMs;
            loadingChangedRealtimeMs = eventTime.realtimeMs;
            if (icomExoPlayer.printLoadControlMessages) {
                log("IcomExoPlayer: loading " + isLoading + " after " + loadTimeMs + " ms");
            }
            if (callback != null) {
                callback.loadingChanged(tick(eventTime.realtimeMs), isLoading, loadTimeMs);
            }
        }

        @Override
        public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
            reportBitrateEstimate(tick(eventTime.realtimeMs), bitrateEstimate);
        }

        @Override
        public void onTimelineChanged(EventTime eventTime, int reason) {
            if (icomExoPlayer.printTimelineChangedMessages) {
                log("IcomExoPlayer: timeline changed, reason " + reason + ", windows " + eventTime.timeline.getWindowCount());
            }
            if (playerCallback == null) {
                return;
            }
            Double tick = tick(eventTime.realtimeMs);
            // A source update means a dynamic source, such as a refreshed live manifest, changed
            // its timeline; a playlist change with content means a source was set, and an empty
            // one means the item was cleared.
            if (reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) {
                playerCallback.timelineChangedDynamic(tick);
            } else if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) {
                if (eventTime.timeline.isEmpty()) {
                    playerCallback.timelineChangedReset(tick);
                } else {
                    playerCallback.timelineChangedPrepared(tick);
                }
            } else {
                playerCallback.timelineChangedUnknown(tick);
            }
        }

        @Override
        public void onPositionDiscontinuity(EventTime eventTime, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            if (playerCallback == null) {
                return;
            }
            Double tick = tick(eventTime.realtimeMs);
            switch (reason) {
                case Player.DISCONTINUITY_REASON_AUTO_TRANSITION:
                    // An automatic transition counts as an ad insertion when either side of it
                    // lies in an ad group.
                    if (oldPosition.adGroupIndex != C.INDEX_UNSET || newPosition.adGroupIndex != C.INDEX_UNSET) {
                        playerCallback.positionDiscontinuityAdInsertion(tick);
                    } else {
                        playerCallback.positionDiscontinuityPeriodTransition(tick);
                    }
                    break;
                case Player.DISCONTINUITY_REASON_SEEK:
                    playerCallback.positionDiscontinuitySeek(tick);
                    break;
                case Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT:
                    playerCallback.positionDiscontinuitySeekAdjustment(tick);
                    break;
                case Player.DISCONTINUITY_REASON_INTERNAL:
                    playerCallback.positionDiscontinuityInternalProblem(tick);
                    break;
                default:
                    playerCallback.positionDiscontinuityUnknown(tick);
                    break;
            }
        }

        @Override
        public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
            if (playerCallback != null) {
                playerCallback.videoSizeChanged(tick(eventTime.realtimeMs), videoSize.width, videoSize.height,
                        videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
            }
        }

        @Override
        public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
            if (playerCallback != null) {
                playerCallback.droppedVideoFrames(tick(eventTime.realtimeMs), droppedFrames, elapsedMs);
            }
        }

        @Override
        public void onPlaybackParametersChanged(EventTime eventTime, PlaybackParameters playbackParameters) {
            if (playerCallback != null) {
                playerCallback.playbackParametersChanged(tick(eventTime.realtimeMs), playbackParameters);
            }
        }

        @Override
        public void onVolumeChanged(EventTime eventTime, float volume) {
            if (playerCallback != null) {
                playerCallback.volumeChanged(tick(eventTime.realtimeMs), volume);
            }
        }

        @Override
        public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
            if (playerCallback != null) {
                playerCallback.renderedFirstFrame(tick(eventTime.realtimeMs));
            }
        }

        @Override
        public void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {
            if (playerCallback != null) {
                playerCallback.surfaceSizeChanged(tick(eventTime.realtimeMs), width, height);
            }
        }

        @Override
        public void onUpstreamDiscarded(EventTime eventTime, MediaLoadData mediaLoadData) {
            if (playerCallback != null) {
                playerCallback.upstreamDiscarded(tick(eventTime.realtimeMs), mediaLoadData);
            }
        }

        @Override
        public void onMetadata(EventTime eventTime, Metadata metadata) {
            if (playerCallback != null) {
                playerCallback.metadataNow(tick(eventTime.realtimeMs), metadata);
            }
        }

        @Override
        public void onRepeatModeChanged(EventTime eventTime, int repeatMode) {
            if (playerCallback != null) {
                playerCallback.repeatModeChanged(tick(eventTime.realtimeMs), repeatMode);
            }
        }

        @Override
        public void onSeekStarted(EventTime eventTime) {
            if (trickModeCallback != null) {
                // Reported for every seek, those from seekTo, skipFwd and skipBack included.
                trickModeCallback.seekStarted(tick(eventTime.realtimeMs));
            }
        }

        @Override
        public void onSeekProcessed(EventTime eventTime) {
            if (trickModeCallback != null) {
                trickModeCallback.seekProcessed(tick(eventTime.realtimeMs));
            }
        }

        @Override
        public void onShuffleModeChanged(EventTime eventTime, boolean shuffleModeEnabled) {
            if (trickModeCallback != null) {
                trickModeCallback.shuffleModeChanged(tick(eventTime.realtimeMs), shuffleModeEnabled);
            }
        }

        @Override
        public void onDecoderEnabled(EventTime eventTime, int trackType, DecoderCounters decoderCounters) {
            if (decoderCallback == null) {
                return;
            }
            Double tick = tick(eventTime.realtimeMs);
            // Decoder events are sorted by track type: audio, video, and the Unknown variants for
            // anything else, text for example.
            if (trackType == C.TRACK_TYPE_AUDIO) {
                decoderCallback.AudioDecoderEnabled(tick, decoderCounters);
            } else if (trackType == C.TRACK_TYPE_VIDEO) {
                decoderCallback.VideoDecoderEnabled(tick, decoderCounters);
            } else {
                decoderCallback.UnknownDecoderEnabled(tick, decoderCounters);
            }
        }

        @Override
        public void onDecoderDisabled(EventTime eventTime, int trackType, DecoderCounters decoderCounters) {
            if (decoderCallback == null) {
                return;
            }
            Double tick = tick(eventTime.realtimeMs);
            if (trackType == C.TRACK_TYPE_AUDIO) {
                decoderCallback.AudioDecoderDisabled(tick, decoderCounters);
            } else if (trackType == C.TRACK_TYPE_VIDEO) {
                decoderCallback.VideoDecoderDisabled(tick, decoderCounters);
            } else {
                decoderCallback.UnknownDecoderDisabled(tick, decoderCounters);
            }
        }

        @Override
        public void onDecoderInitialized(EventTime eventTime, int trackType, String decoderName, long initializationDurationMs) {
            if (decoderCallback == null) {
                return;
            }
            Double tick = tick(eventTime.realtimeMs);
            if (trackType == C.TRACK_TYPE_AUDIO) {
                decoderCallback.AudioDecoderInitialized(tick, decoderName, eventTime.realtimeMs);
            } else if (trackType == C.TRACK_TYPE_VIDEO) {
                decoderCallback.VideoDecoderInitialized(tick, decoderName, eventTime.realtimeMs);
            } else {
                decoderCallback.UnknownDecoderInitialized(tick, decoderName, eventTime.realtimeMs);
            }
        }

        @Override
        public void onDecoderInputFormatChanged(EventTime eventTime, int trackType, Format format) {
            if (decoderCallback == null) {
                return;
            }
            Double tick = tick(eventTime.realtimeMs);
            if (trackType == C.TRACK_TYPE_AUDIO) {
                decoderCallback.AudioDecoderInputFormatChanged(tick, format);
            } else if (trackType == C.TRACK_TYPE_VIDEO) {
                decoderCallback.VideoDecoderInputFormatChanged(tick, format);
            } else {
                decoderCallback.UnknownDecoderInputFormatChanged(tick, format);
            }
        }

        @Override
        public void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData) {
            if (decoderCallback != null) {
                // Sent for every new format the sources deliver, whatever its track type.
                decoderCallback.downstreamFormatChanged(tick(eventTime.realtimeMs), mediaLoadData);
            }
        }

        @Override
        public void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {
            if (audioCallback != null) {
                audioCallback.audioSessionId(tick(eventTime.realtimeMs), audioSessionId);
            }
        }

        @Override
        public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
            if (audioCallback != null) {
                audioCallback.audioUnderrrun(tick(eventTime.realtimeMs), bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
            }
        }

        @Override
        public void onAudioAttributesChanged(EventTime eventTime, AudioAttributes audioAttributes) {
            if (audioCallback != null) {
                audioCallback.audioAttributesChanged(tick(eventTime.realtimeMs), audioAttributes);
            }
        }

        @Override
        public void onDrmKeysLoaded(EventTime eventTime) {
            // DRM events come from sources with a DRM configuration, which here are only the DASH
            // ones.
            if (drmCallback != null) {
                drmCallback.drmKeysLoaded(tick(eventTime.realtimeMs));
            }
        }

        @Override
        public void onDrmKeysRemoved(EventTime eventTime) {
            if (drmCallback != null) {
                drmCallback.drmKeysRemoved(tick(eventTime.realtimeMs));
            }
        }

        @Override
        public void onDrmKeysRestored(EventTime eventTime) {
            if (drmCallback != null) {
                drmCallback.drmKeysRestored(tick(eventTime.realtimeMs));
            }
        }

        @Override
        public void onDrmSessionAcquired(EventTime eventTime, int state) {
            if (drmCallback != null) {
                // The session state is not passed on to the callback.
                drmCallback.drmSessionAcquired(tick(eventTime.realtimeMs));
            }
        }

        @Override
        public void onDrmSessionReleased(EventTime eventTime) {
            if (drmCallback != null) {
                drmCallback.drmSessionReleased(tick(eventTime.realtimeMs));
            }
        }

        @Override
        public void onDrmSessionManagerError(EventTime eventTime, Exception error) {
            if (drmCallback != null) {
                drmCallback.drmSessionManagerError(tick(eventTime.realtimeMs), error);
            }
        }
    };
}
