/*
 * Holds the app's custom permission names as string constants for code that refers to them.
 */
package com.evrovio.gallogateway.phone;

public final class Manifest
{
    public final static class permission
    {
        public static final String C2D_MESSAGE = "com.evrovio.gallogateway.phone.permission.C2D_MESSAGE";
        public static final String UA_DATA = "com.evrovio.gallogateway.phone.permission.UA_DATA";
    }
}
