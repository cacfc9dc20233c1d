/*
 * Public front end of the player: every operation is a one-line delegation to an IcomExoPlayerImpl
 * created in the constructor. The constructor hands that implementation this object, so the public
 * settings fields, logging switches and channel list are reachable from it. Callers tune those
 * fields, register any of the callback interfaces declared at the end, set a PlayerView, then
 * start playback with playVideo. Scanning and carrier-status queries go through the same
 * implementation with DvbTIngester callback types.
 */
package com.teltafen.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.ui.PlayerView;
import com.teltafen.exoplayer.channelparser.Channel;

import java.io.IOException;
import java.util.ArrayList;

public class IcomExoPlayer {

    /**
     * Fixed int codes callers can compare against the int that playVideo returns: zero and two
     * distinct negative values.
     */
    public static final int PLAY_VIDEO_OK = 0;
    public static final int PLAY_VIDEO_IGMP_PLATFORM_INCAPABLE = -1;
    public static final int PLAY_VIDEO_FAILED = -2;

    // IcomExoPlayer Implementation.

    public IcomExoPlayerImpl player;

    /***********************************************************************************************
     * Logger options
     */

    public boolean printTimelineChangedMessages = true;
    /**
     * Logging switches, all on by default.
     */
    public boolean printLoadControlMessages = true;
    public boolean printBandwidthMeterMessages = true;
    public boolean printTracksChangedMessages = true;

    /***********************************************************************************************
     * Defaults and Programmable values below
     */

    public int bandwidthMeter_slidingWindowMaxWeight = 2000;
    /**
     * Same values as FakeBandwidthMeter's DEFAULT_SLIDING_WINDOW_MAX_WEIGHT (2000) and
     * DEFAULT_INITIAL_BITRATE_ESTIMATE (1,000,000 bps).
     */
    public long bandwidthMeter_initialBitrateEstimage = 1000000;
    public boolean useFakeBandwidthMeter = false;

    /**
     * Durations in milliseconds: 10,000 ms is 10 s, and the next two are 25 s each.
     */
    public int trackSelector_minDurationForQualityIncreaseMs = 10000;
    public int trackSelector_maxDurationForQualityDecreaseMs = 25000;
    public int trackSelector_minDurationToRetainAfterDiscardMs = 25000;
    /**
     * Fractions between 0 and 1; 0.75 is three quarters.
     */
    public float trackSelector_bandwidthFraction = 0.75f;
    public float trackSelector_bufferedFractionToLiveEdgeForQualityIncrease = 0.75f;
    /**
     * 2,000 ms, that is 2 s.
     */
    public long trackSelector_minTimeBetweenBufferReevaluationMs = 2000;
    public String trackSelector_preferredAudioLanguage = null;
    public String trackSelector_preferredTextLanguage = null;
    public boolean trackSelector_selectUndeterminedTextLanguage = false;
    public boolean trackSelector_forceLowestBitrate = false;
    public boolean trackSelector_allowMixedMimeAdaptiveness = false;
    public boolean trackSelector_allowNonSeamlessAdaptiveness = true;
    /**
     * Integer.MAX_VALUE is the largest int value, the default for these size and bitrate fields.
     */
    public int trackSelector_maxVideoWidth = Integer.MAX_VALUE;
    public int trackSelector_maxVideoHeight = Integer.MAX_VALUE;
    public int trackSelector_maxVideoBitrate = Integer.MAX_VALUE;
    public boolean trackSelector_exceedVideoConstraintsIfNecessary = true;
    public int trackSelector_viewportWidth = Integer.MAX_VALUE;
    public int trackSelector_viewportHeight = Integer.MAX_VALUE;
    public boolean trackSelector_orientationMayChange = true;

    /**
     * Buffer durations in milliseconds: 15 s minimum, 50 s maximum, 2.5 s before playback and 5 s
     * after a rebuffer; -1 for target bytes equals ExoPlayer's C.LENGTH_UNSET.
     */
    public int loadControl_minBufferMs = 15000;
    public int loadControl_maxBufferMs = 50000;
    public int loadControl_bufferForPlaybackMs = 2500;
    public int loadControl_bufferForPlaybackAfterRebufferMs = 5000;
    public int loadControl_targetBufferBytes = -1;
    public boolean loadControl_prioritizeTimeOverSizeThresholds = true;

    public boolean defaultAllocator_trimOnReset = true;
    /**
     * 64 × 1024 = 65,536 bytes.
     */
    public int defaultAllocator_individualAllocationSize = 64 * 1024;
    public int defaultAllocator_initialAllocationCount = 0;

    /**
     * 5,000 ms, that is 5 s.
     */
    public long renderer_allowedJoiningTimeMs = 5000;

    public String dataSourceFactory_userAgent = "com.cdn.ui";
    /**
     * Both timeouts are 6,000 ms, that is 6 s.
     */
    public int dataSourceFactory_connectTimeoutMillis = 6000;
    public int dataSourceFactory_readTimeoutMillis = 6000;
    public boolean dataSourceFactory_allowCrossProtocolRedirects = false;

    /**
     * 30,000 ms, that is 30 s.
     */
    public long dashLivePresentationDelay_ms = 30000;
    public boolean presentationDelayOverridesManifest = false;

    // unset time value
    public long ldErrBlacklistDuration_ms = C.TIME_UNSET;
    /**
     * Three retries with a 100 ms delay; in ExoPlayer's load error policy, a blacklist duration of
     * C.TIME_UNSET means the track is not blacklisted.
     */
    public int ldErrMinLoadableRetryCount = 3;
    public long ldErrRetryDelay_ms = 100;
    public String widevineLicenseUrl = "https://wvu14.license-cdn.example:1234?provider=drmvendor";


    /**
     * Null until something assigns it.
     */
    public ArrayList<Channel> channels;

    /**
     * Constructor
     */
    public IcomExoPlayer() {
        // The implementation is built with a reference back to this object, so player is set from
        // construction onward.
        player = new IcomExoPlayerImpl(this);
    }


    /**
     * Set the player view
     *
     * @param playerView The player view handler
     */
    public void setPlayerView(final PlayerView playerView) {
        player.setPlayer(playerView);
    }


    /**
     * Function to clear up the resources
     */
    public void release() {
        player.release();
    }


    /**
     * Function to play/pause video, depending upon the current player state
     */
    public void playPause() {
        player.playPause();
    }

    /**
     * Function to stop the video
     */
    public void stop() {
        player.stop();
    }


    /**
     * Function to resume the video
     */
    public void resume() {
        player.resume();
    }

    /**
     * Function to pause the video
     */
    public void pause() {
        player.pause();
    }

    /**
     * Function to perform skip forward by @sec seconds
     *
     * @param sec The no of seconds for skipping forward
     */
    public void skipFwd(long sec) {
        // Takes seconds, unlike seekTo, which takes milliseconds.
        player.skipFwd(sec);
    }

    /**
     * Function to perform skip backward by @sec seconds
     *
     * @param sec The number of seconds for skipping backward
     */
    public void skipBack(long sec) {
        player.skipBack(sec);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * Seeks to a position (ms) in the current window.
     */
    public void seekTo(long msec) {
        player.seekTo(msec);
    }

    /**
     * Wall-clock time (ms) of the current window's start, C.TIME_UNSET when its stream dates none.
     */
    public long getWindowStartTime() {
        return player.getWindowStartTime();
    }

    public long getBitrateEstimate() {
        return player.getBitrateEstimate();
    }

    public void toggleClosedCaptions(boolean isDisabled) {
        player.toggleClosedCaptions(isDisabled);
    }


    /**
     * Returned as the implementation gives it; nothing is copied or filtered here.
     */
    public ArrayList<ArrayList<String>> getRendererTracks() {
        return player.getRendererTracks();
    }

    /**
     * Returns the implementation's int result unchanged.
     */
    public int selectRendererTrack(int _rendererId, int _trackId) {
        return player.selectRendererTrack(_rendererId, _trackId);
    }

    public int resetRendererTrackSelection(int _rendererId) {
        return player.resetRendererTrackSelection(_rendererId);
    }


    public void updateTrackSelectionParameters() {
        player.updateTrackSelectionParameters();
    }


    public void setHijackBitrateEstimate(boolean choice) {
        player.setHijackBitrateEstimate(choice);
    }

    public void setTargetedBitrate(Double bandwidth) {
        player.setTargetedBitrate(bandwidth);
    }


    /**
     * Each callback setter forwards its object to the implementation; each corresponds to one
     * interface declared below.
     */
    public void setCallback(final IcomExoPlayerCallback icomExoPlayerCallback) {
        player.setCallback(icomExoPlayerCallback);
    }

    public void setLoadErrorPolicyCallback(final IcomLoadErrorPolicyCallback icomLoadErrorPolicyCallback) {
        player.setLoadErrorPolicyCallback(icomLoadErrorPolicyCallback);
    }

    public void setAudioCallback(final IcomAudioCallback icomAudioCallback) {
        player.setAudioCallback(icomAudioCallback);
    }

    public void setDecoderCallback(final IcomDecoderCallback icomDecoderCallback) {
        player.setDecoderCallback(icomDecoderCallback);
    }

    public void setDrmCallback(final IcomDrmCallback icomDrmCallback) {
        player.setDrmCallback(icomDrmCallback);
    }

    public void setPlayerCallback(final IcomPlayerCallback icomPlayerCallback) {
        player.setPlayerCallback(icomPlayerCallback);
    }

    public void setTrickModeCallback(final IcomTrickModeCallback icomTrickModeCallback) {
        player.setTrickModeCallback(icomTrickModeCallback);
    }


    /**
     * The int comes straight from the implementation; see the PLAY_VIDEO_* codes above.
     */
    public int playVideo(String url) {
        return player.playVideo(url);
    }

    public void cancelScan() {
        player.cancelScan();
    }

    /**
     * Control and transfer port numbers are passed through unchanged.
     */
    public void startScan(int _controlPort, int _transferPort) {
        player.startScan(_controlPort, _transferPort);
    }

    public void setScanProgressCallback(DvbTIngester.ScanProgressCallback _scanProgressCallback) {
        player.setScanProgressCallback(_scanProgressCallback);
    }

    /**
     * Returns the implementation's boolean and also hands it the callback.
     */
    public boolean getCarrierStatus(DvbTIngester.CarrierStatusCallback _carrierStatusCallback) {
        return player.getCarrierStatus(_carrierStatusCallback);
    }


    /*************************************************************************/
    /*************************************************************************/

    public interface IcomLoadErrorPolicyCallback {

        /**
         * These three methods have the same parameter lists as ExoPlayer's LoadErrorHandlingPolicy
         * methods, data type first, then load duration, exception and error count.
         */
        int getMinimumLoadableRetryCount(int _dataType);

        long getBlacklistDurationMsFor(int _dataType, long _loadDurationMs, IOException _exception, int _errorCount);

        long getRetryDelayMsFor(int _dataType, long _loadDurationMs, IOException _exception, int _errorCount);

    }

    /**
     * General callback set; getAppContext is its only method that returns a value.
     */
    public interface IcomExoPlayerCallback {

        /**
         * getAppContext, log, displayLog and showMessage take no _playerTick; every other method
         * here takes it first.
         */
        Context getAppContext();

        void log(String _log);

        /**
         * The load events carry the URI as a String along with timing and byte counts.
         */
        void loadStarted(Double _playerTick, String _uri, long _mediaStartTimeMs);

        void loadError(Double _playerTick, String _uri, long _elapsedRealtimeMs, long _loadDurationMs, long _bytesLoaded);

        void loadCompleted(Double _playerTick, String _uri, long _elapsedRealtimeMs, long _loadDurationMs, long _bytesLoaded);

        void loadCanceled(Double _playerTick, String _uri, long _elapsedRealtimeMs, long _loadDurationMs, long _bytesLoaded);

        void loadingChanged(Double _playerTick, boolean _isLoading, long _loadTimeMs);

        void newBitrateEstimate(Double _playerTick, long _bitrate);

        void displayLog(String _log);

        void showMessage(String _message);

        void playbackStateIdle(Double _playerTick);

        void playbackStateBuffering(Double _playerTick);

        void playbackStateReady(Double _playerTick);

        void playbackStateEnded(Double _playerTick);

        void playerErrorUnknown(Double _playerTick, String _errorLog);

        void playerErrorDecoder(Double _playerTick, String _errorLog);

        void playerErrorSource(Double _playerTick, String _errorLog);

        void playerErrorRenderer(Double _playerTick, String _errorLog);

        void playerErrorOther(Double _playerTick, String _errorLog);

        void onTracksChanged(Double _playerTick);

    }

    /**
     * Every method takes _playerTick first; the decoder events are split into Audio, Video and
     * Unknown variants of the same four events.
     */
    public interface IcomDecoderCallback {

        void AudioDecoderDisabled(Double _playerTick, DecoderCounters _decoderCounters);

        void AudioDecoderEnabled(Double _playerTick, DecoderCounters _decoderCounters);

        void AudioDecoderInitialized(Double _playerTick, String _decoderName, long _initializedTimestampMs);

        void AudioDecoderInputFormatChanged(Double _playerTick, Format _format);

        void VideoDecoderDisabled(Double _playerTick, DecoderCounters _decoderCounters);

        void VideoDecoderEnabled(Double _playerTick, DecoderCounters _decoderCounters);

        void VideoDecoderInitialized(Double _playerTick, String _decoderName, long _initializedTimestampMs);

        void VideoDecoderInputFormatChanged(Double _playerTick, Format _format);

        void UnknownDecoderDisabled(Double _playerTick, DecoderCounters _decoderCounters);

        void UnknownDecoderEnabled(Double _playerTick, DecoderCounters _decoderCounters);

        void UnknownDecoderInitialized(Double _playerTick, String _decoderName, long _initializedTimestampMs);

        void UnknownDecoderInputFormatChanged(Double _playerTick, Format _format);

        void downstreamFormatChanged(Double _playerTick, MediaLoadData _mediaLoadData);

    }

    /**
     * Every method takes _playerTick first; only drmSessionManagerError also carries an Exception.
     */
    public interface IcomDrmCallback {

        void drmKeysLoaded(Double _playerTick);

        void drmKeysRemoved(Double _playerTick);

        void drmKeysRestored(Double _playerTick);

        void drmSessionAcquired(Double _playerTick);

        void drmSessionReleased(Double _playerTick);

        void drmSessionManagerError(Double _playerTick, Exception _error);

    }

    /**
     * Every method takes _playerTick first.
     */
    public interface IcomAudioCallback {

        void audioSessionId(Double _playerTick, int _sessionId);

        void audioUnderrrun(Double _playerTick, int _bufferSize, long _bufferSizeMs, long _elapsedSinceLastFeedMs);

        void audioAttributesChanged(Double _playerTick, AudioAttributes _audioAttributes);

    }

    /**
     * Every method takes _playerTick first; timeline changes and position discontinuities are
     * split into separate methods, one per kind.
     */
    public interface IcomPlayerCallback {

        void videoSizeChanged(Double _playerTick, int _width, int _height, int _unappliedRotationDegrees, float _pixelWidthHeightRatio);

        void timelineChangedDynamic(Double _playerTick);

        void timelineChangedPrepared(Double _playerTick);

        void timelineChangedReset(Double _playerTick);

        void timelineChangedUnknown(Double _playerTick);

        void droppedVideoFrames(Double _playerTick, int _droppedFrames, long _elapsedMs);

        void playbackParametersChanged(Double _playerTick, PlaybackParameters _playbackParameters);

        void volumeChanged(Double _playerTick, float _audioVolume);

        void renderedFirstFrame(Double _playerTick);

        void surfaceSizeChanged(Double _playerTick, int _width, int _height);

        void upstreamDiscarded(Double _playerTick, MediaLoadData _mediaLoadData);

        void mediaPeriodCreated(Double _playerTick);

        void mediaPeriodReleased(Double _playerTick);

        void readingStarted(Double _playerTick);

        void positionDiscontinuityPeriodTransition(Double _playerTick);

        void positionDiscontinuitySeek(Double _playerTick);

        void positionDiscontinuitySeekAdjustment(Double _playerTick);

        void positionDiscontinuityAdInsertion(Double _playerTick);

        void positionDiscontinuityInternalProblem(Double _playerTick);

        void positionDiscontinuityUnknown(Double _playerTick);

        void metadataNow(Double _playerTick, Metadata _metadata);

        void repeatModeChanged(Double _playerTick, int _repeatMode);

    }

    /**
     * Every method takes _playerTick first.
     */
    public interface IcomTrickModeCallback {

        void seekStarted(Double _playerTick);

        void seekProcessed(Double _playerTick);

        void shuffleModeChanged(Double _playerTick,boolean _shuffleModeEnabled);

    }


}
