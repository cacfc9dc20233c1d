package com.teltafen.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.teltafen.exoplayer.channelparser.Channel;
import com.teltafen.exoplayer.channelparser.Pat;
import com.teltafen.exoplayer.channelparser.Pmt;
import com.teltafen.exoplayer.channelparser.TsPacketParser;
import com.teltafen.exoplayer.channelparser.TsUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Takes the transport stream from the DVB-T driver (the Android DVB-T driver started through the
 * "dtvdriver" intent). The driver listens on two local TCP ports: the control port takes requests
 * (tune, status, pid filter) and the transfer port carries the transport stream of the tuned
 * carrier, only the pids of the last pid filter.
 *
 * A request is the request number, the count of values and the values as big-endian longs; the
 * reply is the request number, the count of values, a success value (1 or 0) and the values.
 *
 * A scan tunes each UHF carrier in turn and feeds its SI tables to a TsPacketParser, which builds
 * the channel list. As a DataSource it plays a dvb:// tune URL: it tunes the carrier and serves
 * the packets of the URL's program (PAT, its PMT and its elementary streams).
 */
public class DvbTIngester extends BaseDataSource {

    public interface ScanProgressCallback {
        /**
         * Called from the scan thread after each frequency. channels is a copy of the channels
         * found so far.
         */
        void scanProgress(int percentComplete, double frequencyMHz, ArrayList<Channel> channels);

        /**
         * Called from the scan thread when every frequency has been tried or the driver has gone;
         * not called after cancelScan.
         */
        void scanComplete(ArrayList<Channel> channels);
    }

    public interface CarrierStatusCallback {
        /**
         * Called from a background thread with the driver's status of the tuned carrier.
         */
        void carrierStatus(long snr, long bitErrorRate, long droppedUsbFps, long rfStrengthPercentage,
                           boolean hasSignal, boolean hasCarrier, boolean hasSync, boolean hasLock);
    }

    // Driver requests, by their number on the control port
    private static final int REQ_TUNE = 2;
    private static final int REQ_GET_STATUS = 3;
    private static final int REQ_SET_PIDS = 4;

    // Positions in the status reply, after the success value
    private static final int STATUS_SNR = 1;
    private static final int STATUS_BIT_ERROR_RATE = 2;
    private static final int STATUS_DROPPED_USB_FPS = 3;
    private static final int STATUS_RF_STRENGTH_PERCENTAGE = 4;
    private static final int STATUS_HAS_SIGNAL = 5;
    private static final int STATUS_HAS_CARRIER = 6;
    private static final int STATUS_HAS_SYNC = 7;
    private static final int STATUS_HAS_LOCK = 8;

    // The driver's delivery systems, by their number in a tune request
    private static final String[] DELIVERY_SYSTEMS = {"DVBT", "DVBT2", "DVBC"};

    private static final int TS_PACKET_SIZE = 188;

    // UHF channels 21 to 69, 8 MHz apart
    private static final long FIRST_SCAN_FREQUENCY_HZ = 474000000L;
    private static final long LAST_SCAN_FREQUENCY_HZ = 858000000L;
    private static final long SCAN_BANDWIDTH_HZ = 8000000L;

    private static final long LOCK_POLL_MS = 100;
    // A frequency without any signal by now is skipped; one with signal gets until LOCK_WAIT_MS
    private static final long SIGNAL_WAIT_MS = 300;
    private static final long LOCK_WAIT_MS = 2000;
    // A carrier is done when its tables have not changed for CARRIER_SETTLE_MS
    private static final long CARRIER_SETTLE_MS = 1000;
    private static final long CARRIER_MAX_MS = 10000;
    private static final long TABLE_WAIT_MS = 5000;

    private static final int CONTROL_TIMEOUT_MS = 5000;
    private static final int TRANSFER_POLL_MS = 200;

    private final int controlPort;
    private final int transferPort;

    private Socket controlSocket;
    private DataInputStream controlIn;
    private OutputStream controlOut;
    private Socket transferSocket;
    private InputStream transferIn;

    // Gathers one packet from the transfer port across read timeouts
    private final byte[] partialPacket = new byte[TS_PACKET_SIZE];
    private int partialLength = 0;

    // Held by whoever drives the tuner: a scan, or a DataSource open
    private final Object tuner = new Object();

    // The current scan; a scan thread that is no longer it has been cancelled
    private volatile Thread scanThread;

    // Playback
    private Uri uri;
    private DataSpec openedDataSpec;
    private Set<Integer> servedPids = new HashSet<Integer>();
    private final byte[] servePacket = new byte[TS_PACKET_SIZE];
    private int servePosition = TS_PACKET_SIZE;

    public DvbTIngester(int controlPort, int transferPort) {
        // true marks this BaseDataSource as a network source.
        super(true);
        System.out.println("DvbTIngester: Created for control port " + controlPort +
                ", transfer port " + transferPort);
        this.controlPort = controlPort;
        this.transferPort = transferPort;
    }

    /***********************************************************************************************
     * Scan
     */

    public void startScan(final ScanProgressCallback scanProgressCallback) {
        // The old scan must see itself cancelled before the new thread exists. The new scan then
        // waits on the tuner lock until the old one has left it.
        cancelScan();
        final TsPacketParser parser = new TsPacketParser();
        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                scan(parser, scanProgressCallback);
            }
        }, "DvbTIngester-scan");
        scanThread.start();
    }

    public void cancelScan() {
        Thread cancelled = scanThread;
        scanThread = null;
        if (cancelled != null) {
            cancelled.interrupt();
        }
    }

    private void scan(TsPacketParser parser, ScanProgressCallback scanProgressCallback) {
        synchronized (tuner) {
            // A scan cancelled while it waited for the tuner lock leaves without touching the
            // tuner.
            if (scanCancelled())
                return;
            // (858 - 474) / 8 + 1 = 49 carriers, which are UHF channels 21 to 69.
            int carriers = (int) ((LAST_SCAN_FREQUENCY_HZ - FIRST_SCAN_FREQUENCY_HZ) / SCAN_BANDWIDTH_HZ) + 1;
            parser.startScan();
            try {
                connect();
                for (int i = 0; i < carriers && !scanCancelled(); i++) {
                    // i is widened to long before the multiply; i = 48 gives 858 MHz.
                    long frequencyHz = FIRST_SCAN_FREQUENCY_HZ + i * SCAN_BANDWIDTH_HZ;
                    scanCarrier(parser, frequencyHz, SCAN_BANDWIDTH_HZ);
                    // The first carrier reports 100 / 49 = 2 percent and the last reports 100. A
                    // cancelled scan reports nothing more.
                    if (!scanCancelled())
                        scanProgressCallback.scanProgress((i + 1) * 100 / carriers,
                                frequencyHz / 1000000.0, new ArrayList<Channel>(parser.channels));
                }
            } catch (IOException e) {
                System.out.println("DvbTIngester: scan stopped: " + e);
                // InterruptedIOException covers both the interrupt from cancelScan and socket
                // timeouts, and these keep the connection for the next user. Any other failure
                // drops it, so the next connect() opens new sockets.
                if (!(e instanceof InterruptedIOException))
                    disconnect();
            }
            // The parser's scan is closed even after a failure or a cancel, but only the current
            // scan tells the callback.
            parser.scanComplete();
            if (!scanCancelled())
                scanProgressCallback.scanComplete(new ArrayList<Channel>(parser.channels));
        }
    }

    private boolean scanCancelled() {
        // cancelScan nulls scanThread and startScan replaces it, so any scan thread that is not
        // the current one has been cancelled. Only the scan thread calls this.
        return Thread.currentThread() != scanThread;
    }

    private void scanCarrier(TsPacketParser parser, long frequencyHz, long bandwidthHz) throws IOException {
        tune(frequencyHz, bandwidthHz, 0);
        long[] status = waitForLock();
        if (status == null)
            return;
        System.out.println("DvbTIngester: lock on " + frequencyHz + " Hz");

        parser.nextCarrier();
        parser.workingCarrierFreqencyMHz = frequencyHz / 1000000.0;
        parser.workingBandwidthMHz = bandwidthHz / 1000000.0;
        parser.bitErrorRate = status[STATUS_BIT_ERROR_RATE];
        parser.droppedUsbFps = status[STATUS_DROPPED_USB_FPS];
        parser.rfStrengthPercentage = status[STATUS_RF_STRENGTH_PERCENTAGE];

        // PAT, NIT, SDT, EIT, TDT/TOT
        setPids(0x0000, 0x0010, 0x0011, 0x0012, 0x0014);
        // This comes after the new pid filter, so packets of the previous carrier or filter are
        // not parsed as this one's.
        dropReceived();

        byte[] packet = new byte[TS_PACKET_SIZE];
        long start = System.currentTimeMillis();
        while (!scanCancelled() && System.currentTimeMillis() - start < CARRIER_MAX_MS) {
            // A false return is a 200 ms poll timeout, which lets the loop recheck the clock and
            // the cancel.
            if (readPacket(packet))
                parser.parse(packet, 0);
            // A carrier is done once a PAT has been seen and the tables have been quiet for
            // CARRIER_SETTLE_MS. A carrier that never yields a PAT takes the full CARRIER_MAX_MS.
            if (parser.pat != null &&
                    System.currentTimeMillis() - parser.timeOfLastUpdate > CARRIER_SETTLE_MS)
                break;
        }
    }

    /**
     * Polls the status after a tune; returns the status reply once the carrier is locked, null if
     * it does not lock.
     */
    private long[] waitForLock() throws IOException {
        long start = System.currentTimeMillis();
        while (true) {
            try {
                // An interrupt here (cancelScan) ends the wait as an InterruptedIOException.
                Thread.sleep(LOCK_POLL_MS);
            } catch (InterruptedException e) {
                throw new InterruptedIOException("Interrupted while waiting for lock");
            }
            long[] status = request(REQ_GET_STATUS);
            if (status[STATUS_HAS_LOCK] == 1)
                return status;
            long waited = System.currentTimeMillis() - start;
            // With polls every 100 ms, a frequency with no signal gives up after about three polls
            // at 300 ms. One with signal but no lock gives up at 2 s.
            if (waited >= LOCK_WAIT_MS || (status[STATUS_HAS_SIGNAL] == 0 && waited >= SIGNAL_WAIT_MS))
                return null;
        }
    }

    /***********************************************************************************************
     * Carrier status
     */

    /**
     * Asks the driver for the tuned carrier's status; the answer goes to the callback. Returns
     * false when there is no connection to the driver (no scan or playback has connected yet).
     */
    public boolean getCarrierStatus(final CarrierStatusCallback carrierStatusCallback) {
        if (controlSocket == null)
            return false;
        // The request can block for up to CONTROL_TIMEOUT_MS, so it runs off the caller's thread.
        // request() serializes it with any scan or playback request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long[] s = request(REQ_GET_STATUS);
                    carrierStatusCallback.carrierStatus(s[STATUS_SNR], s[STATUS_BIT_ERROR_RATE],
                            s[STATUS_DROPPED_USB_FPS], s[STATUS_RF_STRENGTH_PERCENTAGE],
                            s[STATUS_HAS_SIGNAL] == 1, s[STATUS_HAS_CARRIER] == 1,
                            s[STATUS_HAS_SYNC] == 1, s[STATUS_HAS_LOCK] == 1);
                } catch (IOException e) {
                    System.out.println("DvbTIngester: status failed: " + e);
                }
            }
        }, "DvbTIngester-status").start();
        return true;
    }

    /***********************************************************************************************
     * DataSource: dvb://dvb?frequency=<Hz>&bandwidth=<Hz>&system=DVBT&pgmNumber=<program>
     */

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        System.out.println("DvbTIngester.open: " + dataSpec.uri);
        // BaseDataSource expects transferInitializing before the open work and transferStarted
        // only once the open has succeeded.
        transferInitializing(dataSpec);
        Uri u = dataSpec.uri;
        // A missing or non-numeric parameter throws NumberFormatException, not IOException.
        long frequencyHz = Long.parseLong(u.getQueryParameter("frequency"));
        long bandwidthHz = Long.parseLong(u.getQueryParameter("bandwidth"));
        // A system's index in DELIVERY_SYSTEMS is its number in the tune request (DVBT 0, DVBT2 1,
        // DVBC 2). The match is case-sensitive.
        int deliverySystem = Arrays.asList(DELIVERY_SYSTEMS).indexOf(u.getQueryParameter("system"));
        int programNumber = Integer.parseInt(u.getQueryParameter("pgmNumber"));
        if (deliverySystem < 0)
            throw new IOException("Unknown delivery system " + u.getQueryParameter("system"));

        // Playback takes the tuner from a scan; the lock below waits until the scan thread has
        // left it.
        cancelScan();
        synchronized (tuner) {
            connect();
            tune(frequencyHz, bandwidthHz, deliverySystem);
            if (waitForLock() == null)
                throw new IOException("No lock on " + frequencyHz + " Hz");

            // Find the program's PMT in the PAT, then its streams in the PMT
            TsPacketParser parser = new TsPacketParser();
            setPids(0x0000);
            dropReceived();
            byte[] packet = new byte[TS_PACKET_SIZE];
            int pmtPid = -1;
            long start = System.currentTimeMillis();
            // If the PAT lists the program more than once, the last entry wins. A program absent
            // for TABLE_WAIT_MS fails the open.
            while (pmtPid < 0) {
                if (System.currentTimeMillis() - start > TABLE_WAIT_MS)
                    throw new IOException("Program " + programNumber + " not in the PAT");
                if (readPacket(packet))
                    parser.parse(packet, 0);
                if (parser.pat != null) {
                    for (Pat.Program p : parser.pat.programs) {
                        if (p.programNumber == programNumber)
                            pmtPid = p.programPid;
                    }
                }
            }

            parser.pmtPid = pmtPid;
            setPids(0x0000, pmtPid);
            start = System.currentTimeMillis();
            // A PMT of another program on the same pid does not end the wait.
            while (parser.pmt == null || parser.pmt.program != programNumber) {
                if (System.currentTimeMillis() - start > TABLE_WAIT_MS)
                    throw new IOException("No PMT for program " + programNumber);
                if (readPacket(packet))
                    parser.parse(packet, 0);
            }

            // The set keeps each pid once, e.g. a PCR pid that is also the video pid.
            Set<Integer> pids = new HashSet<Integer>();
            pids.add(0x0000);
            pids.add(pmtPid);
            pids.add(parser.pmt.pcrPid);
            for (Pmt.Stream s : parser.pmt.streams)
                pids.add(s.pid);
            long[] pidList = new long[pids.size()];
            int i = 0;
            for (int pid : pids)
                pidList[i++] = pid;
            request(REQ_SET_PIDS, pidList);
            // read() drops packets of other pids. TS_PACKET_SIZE marks that no packet is pending.
            servedPids = pids;
            servePosition = TS_PACKET_SIZE;
        }

        uri = u;
        openedDataSpec = dataSpec;
        transferStarted(dataSpec);
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0)
            return 0;
        // A poll timeout keeps waiting; only an interrupt of the reading thread ends the wait.
        while (servePosition == TS_PACKET_SIZE) {
            if (readPacket(servePacket)) {
                if (servedPids.contains(TsUtils.getPid(servePacket, 0)))
                    servePosition = 0;
            } else if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Read interrupted");
            }
        }
        // Each call returns at most the rest of one packet: readLength 4096 returns 188 bytes, and
        // readLength 100 returns 100 and then 88.
        int count = Math.min(readLength, TS_PACKET_SIZE - servePosition);
        System.arraycopy(servePacket, servePosition, buffer, offset, count);
        servePosition += count;
        bytesTransferred(count);
        return count;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        System.out.println("DvbTIngester.close");
        uri = null;
        // A half-served packet is dropped.
        servePosition = TS_PACKET_SIZE;
        // Only an open that succeeded is ended. The driver connection stays for the next open or
        // status request.
        if (openedDataSpec != null) {
            openedDataSpec = null;
            // Nothing reads the service now: let only the PAT through
            if (controlSocket != null)
                setPids(0x0000);
            transferEnded();
        }
    }

    /***********************************************************************************************
     * Driver connection
     */

    private synchronized void connect() throws IOException {
        // When already connected, the existing connection is reused.
        if (controlSocket != null)
            return;
        Socket control = new Socket();
        Socket transfer = new Socket();
        try {
            // The driver takes the control connection first, then the transfer connection
            control.connect(new InetSocketAddress("127.0.0.1", controlPort), CONTROL_TIMEOUT_MS);
            control.setTcpNoDelay(true);
            // A driver that does not answer a request within 5 s fails it with
            // SocketTimeoutException.
            control.setSoTimeout(CONTROL_TIMEOUT_MS);
            transfer.connect(new InetSocketAddress("127.0.0.1", transferPort), CONTROL_TIMEOUT_MS);
            // The short read timeout makes readPacket return false every 200 ms when there is
            // nothing to read, so callers can check their clocks and cancels.
            transfer.setSoTimeout(TRANSFER_POLL_MS);
        } catch (IOException e) {
            // Both sockets are closed so no half-made connection is left behind.
            control.close();
            transfer.close();
            throw e;
        }
        controlIn = new DataInputStream(control.getInputStream());
        controlOut = control.getOutputStream();
        // The buffer holds 64 packets, which is 12032 bytes.
        transferIn = new BufferedInputStream(transfer.getInputStream(), 64 * TS_PACKET_SIZE);
        // controlSocket is set last because a non-null controlSocket marks the connection as
        // usable to request(), close() and getCarrierStatus.
        controlSocket = control;
        transferSocket = transfer;
        // Bytes gathered from an earlier connection must not join this stream.
        partialLength = 0;
        System.out.println("DvbTIngester: connected to the driver");
    }

    /**
     * Closes both connections; the driver ends the session when its control connection closes.
     */
    public synchronized void disconnect() {
        if (controlSocket == null)
            return;
        try {
            controlSocket.close();
            transferSocket.close();
        } catch (IOException ignored) {
        }
        // With controlSocket null, request() throws and the next connect() opens new sockets.
        controlSocket = null;
        transferSocket = null;
        System.out.println("DvbTIngester: disconnected from the driver");
    }

    private void tune(long frequencyHz, long bandwidthHz, int deliverySystem) throws IOException {
        request(REQ_TUNE, frequencyHz, bandwidthHz, deliverySystem);
    }

    private void setPids(long... pids) throws IOException {
        request(REQ_SET_PIDS, pids);
    }

    /**
     * Sends a request on the control port and returns the reply's values, the success value
     * first.
     */
    private synchronized long[] request(int request, long... values) throws IOException {
        // Synchronized, so scan, playback and status threads never interleave requests and replies
        // on the control socket.
        if (controlSocket == null)
            throw new IOException("Not connected to the driver");
        // The whole request is built first and sent in one write. For example, a tune of 474000000
        // Hz, 8000000 Hz and system 0 is 2, 3 and three 8-byte longs, 26 bytes in all.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(request);
        // The count goes out as one byte, so a request carries at most 255 values.
        out.writeByte(values.length);
        for (long v : values)
            out.writeLong(v);
        controlOut.write(bytes.toByteArray());
        controlOut.flush();

        // The whole reply is read before it is checked, so the stream stays on a reply boundary.
        int replyTo = controlIn.readUnsignedByte();
        int count = controlIn.readUnsignedByte();
        long[] reply = new long[count];
        for (int i = 0; i < count; i++)
            reply[i] = controlIn.readLong();
        // A reply without values has no success value.
        if (replyTo != request || count == 0)
            throw new IOException("Driver replied to request " + replyTo + " instead of " + request);
        if (reply[0] != 1)
            throw new IOException("Driver failed request " + request);
        return reply;
    }

    /**
     * Drops what the transfer port has already delivered, which belongs to the earlier tune or
     * pid filter.
     */
    private void dropReceived() throws IOException {
        long available;
        // available() counts only bytes already received; packets arriving after this are still
        // read.
        while ((available = transferIn.available()) > 0)
            transferIn.skip(available);
        // The dropped bytes may end mid-packet, so the part gathered so far is thrown away too.
        partialLength = 0;
    }

    /**
     * Reads one packet from the transfer port into packet; false if none arrived within the poll
     * time. Bytes before a sync byte are skipped.
     */
    private boolean readPacket(byte[] packet) throws IOException {
        InputStream in = transferIn;
        if (in == null)
            throw new IOException("Not connected to the driver");
        while (partialLength < TS_PACKET_SIZE) {
            int count;
            try {
                // At most the rest of one packet is read, so bytes of the next packet stay in the
                // stream's buffer.
                count = in.read(partialPacket, partialLength, TS_PACKET_SIZE - partialLength);
            } catch (SocketTimeoutException e) {
                // The bytes gathered so far stay in partialPacket for the next call.
                return false;
            }
            if (count < 0)
                throw new IOException("Driver closed the transfer connection");
            partialLength += count;
            // Everything before the next 0x47 sync byte is dropped, and all of it if there is
            // none. For example, 188 bytes with the sync byte at 5 keeps 183 and reads 5 more.
            if (partialPacket[0] != 0x47) {
                int sync = 1;
                while (sync < partialLength && partialPacket[sync] != 0x47)
                    sync++;
                System.arraycopy(partialPacket, sync, partialPacket, 0, partialLength - sync);
                partialLength -= sync;
            }
        }
        System.arraycopy(partialPacket, 0, packet, 0, TS_PACKET_SIZE);
        partialLength = 0;
        return true;
    }
}
