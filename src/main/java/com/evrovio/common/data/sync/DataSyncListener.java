package com.evrovio.common.data.sync;

public interface DataSyncListener {
    /**
     * Called after each timed sync with TAG "DATASYNCCOMPLETE", on the timer's thread.
     */
    void onSyncComplete(String TAG);
}
