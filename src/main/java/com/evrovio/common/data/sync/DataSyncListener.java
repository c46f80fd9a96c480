package com.evrovio.common.data.sync;

public interface DataSyncListener {
    /**
     * Called with the tag given to DataSyncService.notifyDataChange: "DATASYNCCOMPLETE" after each
     * timed sync, on the timer's thread.
     */
    void onSyncComplete(String TAG);
}
