/*
 * Contract for a data source: full sync, an upload-queue flush that reports success, and media
 * queueing.
 */
package com.evrovio.common.data.sync;

import android.content.Context;

public interface SyncableDataSource {
    void doSync(Context ctx);
    boolean clearUploadQueue(Context ctx);
    void prepareMediaCache(MediaCacheService cacheService, Context ctx);
}
