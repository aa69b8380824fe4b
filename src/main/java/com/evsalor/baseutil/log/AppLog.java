/*
 * Forwards each static call to one shared Logger; subclasses reuse the same static instance.
 */
package com.evsalor.baseutil.log;

import android.content.Context;

/**
 * Static front of the one process-wide logger. Nothing is written before initLog.
 */
public class AppLog {
    /**
     * Created when the class loads, so every caller and every subclass writes through this one
     * DefaultLogger.
     */
    private static final Logger logger = new DefaultLogger();

    public static void initLog(Context context) {
        logger.initLog(context);
    }

    public static void d(String tag, String msg) {
        logger.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        logger.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        logger.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        logger.e(tag, msg);
    }
}
