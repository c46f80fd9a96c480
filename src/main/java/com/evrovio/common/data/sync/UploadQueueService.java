/*
 * A bound client calls startTimer with a period in milliseconds and a data source. Each TimerTask
 * run on the timer's thread calls clearUploadQueue, reports the result to every listener, and on
 * success cancels the timer and stops the service. The first attempt runs at once, so a period of
 * 60000 tries now and then once a minute until an attempt succeeds. A null source or a zero period
 * stops the service instead.
 */
package com.evrovio.common.data.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Periodically asks the data source to clear its upload queue,
 * stopping once an attempt succeeds.
 */
public class UploadQueueService extends Service {

    /**
     * Copy-on-write, because the timer thread iterates it while clients may add to it.
     */
    private CopyOnWriteArrayList<UploadQueueListener> listeners = new CopyOnWriteArrayList<UploadQueueListener>();
    private SyncableDataSource sds;

    /**
     * Static, so all instances share one schedule; a cancelled Timer cannot schedule again, so
     * startTimer builds a new one.
     */
    private static Timer timer = new Timer();
    private Context ctx;

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder{
        public UploadQueueService getService(){
            return UploadQueueService.this;
        }
    }

    public void addListener(UploadQueueListener listener){
        listeners.add(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        this.ctx = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        return Service.START_REDELIVER_INTENT;
    }

    public void startTimer(Long uploadFrequency, SyncableDataSource sds) {
        this.sds = sds;

        if(this.sds == null || uploadFrequency == 0){
            Log.e("DATASYNC", "No DataSource and/or uploadFrequency found, stopping data upload");
            stopSelf();
        } else {
            // Cancels any previous schedule so it does not keep running beside the new one.
            stopTimer();
            timer = new Timer();
            timer.scheduleAtFixedRate(new mainTask(), 0, uploadFrequency);
        }
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimer();
    }

    private class mainTask extends TimerTask {
        public void run() {
            Log.i("SERVICE", "Upload Service Starting");
            boolean success = sds.clearUploadQueue(ctx);
            Log.i("SERVICE", "Upload Service Complete");

            for(UploadQueueListener listener : listeners)
                listener.onUploadAttemptComplete(success);

            if (success) {
                timer.cancel();
                stopSelf();
            }
        }
    }

    public interface UploadQueueListener{
        public void onUploadAttemptComplete(boolean success);
    }
}
