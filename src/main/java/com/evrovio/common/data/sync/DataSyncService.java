/*
 * Bound service that periodically calls a SyncableDataSource and then tells registered listeners
 * the sync finished. A client binds, gets the service from LocalBinder, registers listeners, then
 * calls startTimer. Each tick skips the sync while the application reports uploads waiting;
 * otherwise it shows a status message, runs doSync on the timer thread, notifies listeners and
 * clears the message. The timer is static, so all instances share it and a new startTimer cancels
 * the previous schedule.
 */
package com.evrovio.common.data.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.evrovio.common.StatusManager;

import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataSyncService extends Service {
    private static Timer timer = new Timer();
    private CopyOnWriteArrayList<DataSyncListener> listeners = new CopyOnWriteArrayList<DataSyncListener>();
    private Context ctx;
    private SyncableDataSource sds;
    private CopyOnWriteArrayList<StatusManager> statusListeners = new CopyOnWriteArrayList<StatusManager>();

    public void addNotificationListener(StatusManager sm) {
        this.statusListeners.add(sm);
    }


    public void addListener(DataSyncListener dsl) {
        this.listeners.add(dsl);
    }

    public void removeListener(DataSyncListener dsl) {
        this.listeners.remove(dsl);
    }

    public class LocalBinder extends Binder {
        public DataSyncService getService() {
            // Return this instance of DataSyncService so clients can call public methods
            return DataSyncService.this;
        }
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ctx = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_REDELIVER_INTENT asks the system to restart the service and redeliver the last
        // intent if it is killed; syncing resumes only after a new startTimer call.
        return START_REDELIVER_INTENT;
    }

    public void startTimer(Long syncFrequency, SyncableDataSource sds) {
        this.sds = sds;
        if (sds != null && syncFrequency != 0) {
            stopTimer();
            // A cancelled Timer cannot be scheduled again, so a fresh one is made; the first sync
            // runs at once and then every syncFrequency milliseconds.
            timer = new Timer();
            timer.scheduleAtFixedRate(new mainTask(), 0, syncFrequency);
        } else {
            Log.e("DATASYNC", "No DataSource and/or syncFrequency found, stopping data sync");
            this.stopSelf();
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
        @Override
        public void run() {
            // The application object must implement UploadQueueManager or this cast throws on the
            // timer thread.
            UploadQueueManager app = (UploadQueueManager) ctx.getApplicationContext();
            if (!app.isAwaitingUploads()) {
                for (StatusManager status : statusListeners) {
                    status.addStatus("Data Refresh in Progress...");
                }
                Log.i("SERVICE", "Data Sync Starting");
                sds.doSync(ctx);
                Log.i("SERVICE", "Data Sync Complete");
                notifyDataChange("DATASYNCCOMPLETE");
                for (StatusManager status : statusListeners) {
                    status.removeStatus("Data Refresh in Progress...");
                }
            } else {
                Log.i("SERVICE", "Skipping Data Sync, Uploads in Queue");
            }
        }
    }

    public void notifyDataChange(final String TAG) {

        // CopyOnWriteArrayList iterates over a snapshot, so listeners added or removed during a
        // call take effect next time; an exception from one listener is swallowed so the rest
        // still run.
        synchronized (listeners) {
            final ListIterator<DataSyncListener> iterator = listeners
                    .listIterator();
            while (iterator.hasNext()) {
                try {
                    iterator.next().onSyncComplete(TAG);
                } catch (Exception ex) {
                }

            }
        }
    }

}
