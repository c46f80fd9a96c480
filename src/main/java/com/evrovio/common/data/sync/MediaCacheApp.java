/*
 * Declares what an application provides for media caching: readiness, media URLs, handle401 and
 * the cache directory.
 */
package com.evrovio.common.data.sync;

import android.content.Context;

public interface MediaCacheApp {
    public boolean readyToCache();
    public String calculateMediaURL(String mediaId);
    public void handle401(Context ctx);
    public String getMediaCacheDirectory();
}
