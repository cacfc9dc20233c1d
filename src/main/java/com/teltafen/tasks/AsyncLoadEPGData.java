/*
 * Loads program guide data for a time window on a background thread and hands the result to a
 * callback on the main thread. doInBackground computes the window from the current hour and
 * Config, asks the DataService singleton for channels and their events, and wraps that map in an
 * EPGDataImpl; onPostExecute then passes it to the AsyncResponse given to the constructor. All
 * inputs arrive through the constructor, and as with any AsyncTask an instance can be executed
 * only once.
 */
package com.teltafen.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.teltafen.tvepg.config.Config;
import com.teltafen.tvepg.domain.EPGChannel;
import com.teltafen.tvepg.domain.EPGEvent;
import com.teltafen.tvepg.epg.EPG;
import com.teltafen.tvepg.epg.EPGData;
import com.teltafen.tvepg.misc.DataService;
import com.teltafen.tvepg.misc.EPGDataImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;

public class AsyncLoadEPGData extends AsyncTask<Void, Void, EPGData> {

    EPG epg = null;

    String serverIP = null;

    int mChannelListPos = 1;

    String uuid = null;

    Context mContext;

    /**
     * 86400000 ms is 24 hours.
     */
    long epgEndTime = 86400000;

    boolean mLoadDVBEPG = false;

    //Delegate is to support AsyncTask methods
    AsyncResponse AsyncLoadEPGdelegate = null;


    public AsyncLoadEPGData(EPG epg, String ip, int channelListPos,
                            String uuid, Context context, boolean loadDVB,AsyncResponse asyncLoadEPGdelegate) {
        this.epg = epg;
        this.serverIP = ip;
        this.mChannelListPos = channelListPos;
        this.uuid = uuid;
        this.mContext = context;
        this.mLoadDVBEPG = loadDVB;
        this.AsyncLoadEPGdelegate = asyncLoadEPGdelegate;
    }

    @Override
    protected EPGData doInBackground(Void... voids) {
        // Runs off the main thread, so this blocking database fetch does not stall the UI.
        DataService epgDataService = DataService.getInstance(uuid, serverIP);

        // start three hours before the current hour
        long startTime = getStartTime() - 10800000;

        // The end is measured from the three-hours-back start and is not recomputed when restart
        // TV moves the start below. Example at 14:25 with a 24-hour duration: start 11:00, end
        // 11:00 the next day.
        long endTime = startTime + (Config.getInstance().getEpgDuration() * 60 * 60 * 1000);

        System.out.println("EPG Has Restart TV: " + Config.getInstance().hasRestartTV());

        boolean hasRestartTV = Config.getInstance().hasRestartTV();

        if (hasRestartTV) {
            Integer restartHours = Config.getInstance().getRestartHours();
            // Restart TV widens the window backwards, e.g. 6 restart hours at 14:25 start at
            // 08:00, while the end stays where it was.
            startTime = getStartTime() - (restartHours * 60 * 60 * 1000);
        } else {
            System.out.println("No restart TV " + hasRestartTV);
        }

        System.out.println("*** EPGData Async StartTime: " + new LocalDateTime(startTime).toString("HH:mm:ss dd/MM") +
                " End Time: " + new LocalDateTime(endTime).toString("HH:mm:ss dd/MM"));

        Map<EPGChannel, List<EPGEvent>> ePGDataFromDB = epgDataService.getEPGDataFromDB(startTime, endTime, mContext);

        return new EPGDataImpl(ePGDataFromDB);
    }

    /**
     * Rounds the current time down to the hour by formatting the minute of the hour with "mm" in
     * the default time zone and subtracting that many minutes; seconds and milliseconds are kept,
     * so 14:25:37 gives 14:00:37.
     */
    public long getStartTime(){
        LocalDateTime dt = new LocalDateTime();
        int hours = dt.getHourOfDay();
        long tStart = System.currentTimeMillis();

        //Get just the minutes for current hour.
        Integer minDiff = new Integer(new SimpleDateFormat("mm").format(new java.util.Date (tStart-hours)));
        Date newdt = new Date(tStart - minDiff*60*1000);

        return newdt.getTime();
    }

    /**
     * Runs on the main thread with the background result; an exception from the delegate, or a
     * null delegate, is printed instead of propagating.
     */
    @Override
    protected void onPostExecute(EPGData epgData) {
        try
        {
            AsyncLoadEPGdelegate.RefreshEPGDataFromDBFinished(epgData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Callback the caller implements to receive the loaded data once the task finishes.
     */
    public interface AsyncResponse {
        void RefreshEPGDataFromDBFinished(EPGData epgData);
    }
}
