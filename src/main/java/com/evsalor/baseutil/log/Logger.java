/*
 * Declares the logging contract; the shown callers use only initLog and the four level methods.
 */
package com.evsalor.baseutil.log;

import android.content.Context;

/**
 * A log sink: initLog starts it, then each level writes one line.
 */
public interface Logger {
    void initLog(Context c);
    void reInitLog();
    void checkLogFileExist();
    void e(String tag, String msg);
    void i(String tag, String msg);
    void w(String tag, String msg);
    void d(String tag, String msg);
    /**
     * The file-name and reInit methods are part of the contract, but no shown caller uses them.
     */
    String getRelativeLogFileName();
    String getAbsoluteLogFileName();
}
