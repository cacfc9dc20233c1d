package com.teltafen.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.Semaphore;

/**
 * Reads a UDP multicast group named by the URI's host and port. A receiver thread fills a ring of
 * MAX_PACKETS datagram-sized slots, and read() drains them. The packetsAvailable semaphore counts
 * the filled slots that have not yet been taken.
 */
public class IgmpDataSource implements DataSource {


    public static class IgmpDataSourceException extends IOException {

        public IgmpDataSourceException(IOException cause) {
            super(cause);
        }

    }

    /**
     * Runs until interrupted. The first datagram of a flow sets the slot size. After that, any
     * datagram of a different length makes the next pass size the ring again.
     */
    private class DataReceiveRunnable implements Runnable {

        private byte [] buf;
        private int receivedPacketLength;
        private boolean firstPacket = true;
        private int dropped;
        private int iterations;
        private int maxEntries;

        @Override
        public void run () {
            System.out.println("DataReceiveRunnable: Spawned");
            dropped = 0;
            iterations = 0;
            maxEntries = 0;
            while ( ! dataReceiveRunnableThread.isInterrupted()) {
                try {
                    // On each new stream, the received packet size needs to be established before
                    // buffer initialization and main acquisition loop.
                    if (firstPacket) {
                        // Permits left from the old ring would point the reader into slots of the
                        // new one, so they are dropped before the resize.
                        packetsAvailable.drainPermits();
                        // This is a probe buffer. A longer datagram is cut to 2048 bytes, so sizes
                        // above that read as 2048.
                        buf = new byte[2048];
                        DatagramPacket recv = new DatagramPacket(buf, buf.length);
                        socket.receive(recv);
                        receivedPacketLength = recv.getLength();
                        System.out.println ("DataReceiveRunnable: Received packet size " +
                                receivedPacketLength + ".");
                        // Swapped as one with the reader's take of a packet (see read)
                        synchronized (IgmpDataSource.this) {
                            dataPacketSize = receivedPacketLength;
                            // These are the leading bytes that are not whole 188-byte TS packets,
                            // and the reader skips them. For example, 1316 (7 x 188) gives 0, and
                            // 1328 gives 12.
                            tsPacketOffset = dataPacketSize % TS_PACKET_SIZE;
                            // The 20 spare bytes let a longer datagram show its real length, so a
                            // size change is detected instead of being truncated to the old size.
                            receivedDataBuffer = new byte[MAX_PACKETS][dataPacketSize+20];
                            bufferInsertIndex = bufferExtractIndex = 0;
                        }
                        firstPacket = false;
                    }

                    // Main acquisition loop
                    else {
                        // Receive into current destination array
                        buf = receivedDataBuffer[bufferInsertIndex];
                        DatagramPacket recv = new DatagramPacket(buf, buf.length);

                        // receive() does not return a status, but throws an exception if it faces
                        // an unhandled condition.
                        socket.receive(recv);
                        receivedPacketLength = recv.getLength();

                        // The odd-sized datagram is discarded, and the next pass sizes the ring
                        // again.
                        if (receivedPacketLength != dataPacketSize) {
                            firstPacket = true;
                        }

                        // A good packet was received - need to check in the new Semaphore and handle
                        // buffer overflow conditions.
                        else {

                            // Drop data if the buffer is full: the slot is then received into
                            // again, so the insert location moves on only with a new permit. Two
                            // slots stay free: the one received into and the one being read.
                            if (packetsAvailable.availablePermits() < MAX_PACKETS-2) {
                                // Increment input buffer location, roll if needed.
                                bufferInsertIndex =(bufferInsertIndex < MAX_PACKETS-1) ?
                                    (bufferInsertIndex+1) : 0;
                                // The permit is released only after the insert index has moved on,
                                // so the reader never takes the slot that is still being received
                                // into.
                                packetsAvailable.release();
                            } else {
                                dropped++;
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
                iterations++;
                if (packetsAvailable.availablePermits() > maxEntries) {
                    maxEntries = packetsAvailable.availablePermits();
                }
                // Buffer statistics are logged about once per thousand receive attempts.
                if (iterations > 1000) {
                    System.out.println("DataReceiveRunnable: Buffer Array has " +
                            packetsAvailable.availablePermits() + " entries, " + dropped +
                            " dropped, max entries " + maxEntries + ".");
                    iterations = 0;
                }
            }
        }
    }

    private static final Integer TS_PACKET_SIZE = 188;
    private static final Integer MAX_PACKETS = 256;

    private final TransferListener listener;
    private Uri uri;
    private InetAddress group;
    private MulticastSocket socket;

    // Data is not read directly from the UDP stream, but rather passed through a buffer
    // filled by the receiving thread.
    private Semaphore packetsAvailable;
    private Thread dataReceiveRunnableThread;

    // The first packet received for each flow will establish packet size.  This may change between
    // flows, but not within a flow.
    private int dataPacketSize = 0;
    private int tsPacketOffset = 0;

    // These parameters describe the currently 'active' buffer containing packets and the offset to
    // start acquiring data from it.
    private byte [] operatingPacket = null;
    private int operatingOffset = 0;
    private int operatingPacketSize = 0;

    // A replenishable buffer of UDP packets is maintained in order to act as a high latency
    // buffer while the consumer makes requests for data.  Semaphores are stored in
    // packetsAvailable.
    private byte [][] receivedDataBuffer = null;
    private int bufferInsertIndex = 0;
    private int bufferExtractIndex = 0;


    public IgmpDataSource () {
        this(null);
    }

    public IgmpDataSource(TransferListener listener) {
        System.out.println("IgmpDataSource: Created");
        this.listener = listener;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        System.out.println ("IgmpDataSource.open: host " + dataSpec.uri.getHost() +
                ", port " + dataSpec.uri.getPort());

        uri = dataSpec.uri;
        group = InetAddress.getByName(uri.getHost());
        socket = new MulticastSocket(uri.getPort());
        socket.joinGroup(group);

        ///////////////////////////////////////////////////////////////////////////////////////
        // Launch the thread that receives data from the UDP stream and places it into a
        // buffer whilst communicating availability to the read() function.

        receivedDataBuffer = null;
        // A fresh semaphore and a null ring are created per open. read() touches the ring only
        // after a permit, and a permit exists only once the first datagram has sized the ring.
        packetsAvailable = new Semaphore(0);
        dataReceiveRunnableThread = new Thread(new DataReceiveRunnable());
        dataReceiveRunnableThread.start();

        // A multicast stream has no known length.
        return C.LENGTH_UNSET;
    }

    // ((((((((((((((((((((((((((((((((((((((((((((((((((((((((((((((((((((((((
    // Here is the heart of the matter, where the actual data is gathered up at
    // the behest of whoever is calling this data source.
    // ))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))
    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // This is always the full request. read() blocks until readLength bytes are copied and
        // never returns a short count.
        int ret = readLength;
        int amountRead = 0;

        // Nothing to do...
        if (readLength <= 0) {
            ret = 0;
        }

        // Gather data for the read request, waiting for the first datagram if none came yet
        else if (packetsAvailable != null){

            // Loop until we have readLength bytes of data copied into the destination buffer.
            while (amountRead < readLength) {

                // If there is no source array selected, we need to block on the semaphore
                // and take the next ready packet. If the loader interrupts the wait (the load
                // was canceled), give up.
                if (operatingPacket == null) {
                    try {
                        packetsAvailable.acquire();
                        // The packet and its size are taken as one with a packet size change.
                        // A permit from before that change may find no packet: it is dropped.
                        synchronized (this) {
                            // Insert equals extract only after a resize. Continuing with
                            // operatingPacket still null waits for a new permit.
                            if (bufferExtractIndex == bufferInsertIndex)
                                continue;
                            operatingPacket = receivedDataBuffer[bufferExtractIndex];
                            // Increment output buffer location, roll if needed.
                            bufferExtractIndex = (bufferExtractIndex < MAX_PACKETS-1) ?
                                    (bufferExtractIndex + 1) : 0;
                            // Each datagram is read from its first whole TS packet to the size it
                            // was received with.
                            operatingOffset = tsPacketOffset;
                            operatingPacketSize = dataPacketSize;
                        }
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }

                // We should now have a data array to pull data from, however, there may not be
                // enough data to serve the request.
                else {
                    // If the array can serve the rest of the request, write the data and release
                    // the 'operating' array once it is drained.
                    if ((operatingPacketSize - operatingOffset ) >= (readLength - amountRead) ) {
                        System.arraycopy( operatingPacket, operatingOffset,
                                buffer, offset, readLength - amountRead);
                        operatingOffset += (readLength - amountRead);
                        amountRead += (readLength - amountRead);
                        if (operatingOffset == operatingPacketSize) {
                            operatingPacket = null;
                        }
                    }

                    // There's not enough data left in the array to serve the request. Write what
                    // we have and force reallocation of the operatingPacket array.
                    else {
                        System.arraycopy(operatingPacket, operatingOffset,
                                buffer, offset, operatingPacketSize - operatingOffset);
                        // The offset is advanced only here. The other branch fills the rest of the
                        // request and ends the loop.
                        offset += (operatingPacketSize - operatingOffset);
                        amountRead += (operatingPacketSize - operatingOffset);
                        operatingPacket = null;
                    }
                }
            }
        }
        else {
            // A read before open() has no semaphore and returns 0.
            ret = 0;
        }

        return ret;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        // The thread is interrupted before the socket closes. The close then unblocks receive(),
        // and the loop sees the interrupt and exits.
        socket.leaveGroup(group);
        dataReceiveRunnableThread.interrupt();
        socket.close();
    }
}
