/*
 * Debounces clicks with one process-wide record of the last accepted click, guarded by the class
 * lock.
 */
package com.lannotix.mobilecam.utils;

public class ClickUtils {
    private static final long MIN_CLICK_INTERVAL = 500;
    private static int lastClickId;
    private static long lastClickTime;

    /**
     * True when the same id was clicked less than 500 ms ago; such a click is not recorded.
     */
    public static synchronized boolean isFastDoubleClick(int id) {
        long time = System.currentTimeMillis();
        // Example: id 7 at 1000 ms, again at 1400 gives true, and at 1600 gives false, because the
        // rejected click did not move the record.
        if (id == lastClickId && time - lastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        lastClickId = id;
        lastClickTime = time;
        return false;
    }
}
