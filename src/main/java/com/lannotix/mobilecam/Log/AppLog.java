package com.lannotix.mobilecam.Log;

/**
 * The app's name for the base library's AppLog: the same process-wide logger.
 */
public class AppLog extends com.evsalor.baseutil.log.AppLog {
}
