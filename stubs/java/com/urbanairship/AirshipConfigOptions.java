// Stand-in for the push service SDK: the keys and sender id an app hands to takeOff. Nothing here
// reads them, since the stand-in talks to no server.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

    public String developmentAppKey;
    public String developmentAppSecret;
    public String productionAppKey;
    public String productionAppSecret;
    public String gcmSender;
    public boolean inProduction;

    /**
     * Options with every field unset; the app fills them in.
     */
    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        // The SDK fills these from airshipconfig.properties; this stub reads nothing.
        return new AirshipConfigOptions();
    }
}
