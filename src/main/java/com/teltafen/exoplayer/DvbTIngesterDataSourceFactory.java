package com.teltafen.exoplayer;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * Hands out one shared DvbTIngester. Every createDataSource call returns the same instance, so all
 * sources from this factory share its state.
 */
public class DvbTIngesterDataSourceFactory implements DataSource.Factory {
    private final TransferListener listener;

    public DvbTIngester dvbIngester;

    public DvbTIngesterDataSourceFactory(DvbTIngester dvbIngester) {
        this(dvbIngester, null);
    }

    public DvbTIngesterDataSourceFactory(DvbTIngester dvbIngester, TransferListener listener) {
        System.out.println("DvbTIngesterDataSourceFactory: Created");
        this.listener = listener;
        this.dvbIngester = dvbIngester;
    }

    @Override
    public DataSource createDataSource() {
        System.out.println("Returning DVB Ingester from Factory");
        // The same object each time, never a new one; null if constructed with null. It takes the
        // listener once (a listener it already has is not added again).
        if (listener != null && dvbIngester != null)
            dvbIngester.addTransferListener(listener);
        return dvbIngester;
    }

}
