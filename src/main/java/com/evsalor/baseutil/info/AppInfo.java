/*
 * Holds the version strings as mutable statics that the whole process can read.
 */
package com.evsalor.baseutil.info;

public class AppInfo {
    /**
     * The app's versionName, set by DefaultLogger.initLog.
     */
    public static String APP_VERSION = "";
    /**
     * Version of this base library.
     */
    public static String SDK_VERSION = "1.0";
}
