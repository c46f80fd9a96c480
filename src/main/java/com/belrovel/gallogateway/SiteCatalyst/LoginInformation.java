/*
 * Keeps one shared LoginInformation, created on first call to manager(); getUsername reads the
 * last successful username from shared preferences, with an empty string as the default.
 */
package com.belrovel.gallogateway.SiteCatalyst;

import android.content.Context;

import com.evrovio.common.SharedPreferencesHelper;

public class LoginInformation {

    private String username;
    private static LoginInformation loginInformation;

    public void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * The application context is used so that whichever Context is passed, the same preferences
     * store is reached.
     */
    public String getUsername(Context context)
    {
            return SharedPreferencesHelper.getInstance(context.getApplicationContext()).getString("LAST_SUCCESSFUL_USERNAME","");
    }

    /**
     * Creation is lazy and happens only when the field is null, so every later call returns the
     * same object.
     */
    public static LoginInformation manager()
    {
        if (loginInformation == null)
        {
            loginInformation = new LoginInformation();
        }

        return loginInformation;
    }

}
