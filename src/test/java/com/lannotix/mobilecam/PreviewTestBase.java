/*
 * Shared fixture for the preview screen tests. Before each test a CameraServer starts, and its URL
 * and show_guide go into the appLocalInfo preferences, which the screen reads when opened. After
 * each test the screen goes through pause, stop and destroy unless already destroyed, then the
 * server stops. Helpers look up views, read text and visibility, poll with await, let time pass
 * with sleep, count commands with sent, dispatch touches and search the view tree.
 */
package com.lannotix.mobilecam;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannotix.mobilecam.ui.activity.NZPreviewActivity;
import com.lannotix.mobilecam.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import camera.CameraServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera stand-in on 127.0.0.1 as the camera_url setting, and the screen started against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PreviewTestBase {
    protected CameraServer camera;
    protected ActivityController<? extends NZPreviewActivity> controller;
    protected NZPreviewActivity activity;

    @Before
    public void startCamera() throws IOException {
        camera = new CameraServer();
        put("camera_url", camera.getUrl());
        // Written before any open, since the screen reads these settings when it is created.
        put("show_guide", false);
    }

    @After
    public void stopCamera() {
        // controller is null when a test never opened the screen. The isDestroyed check avoids
        // destroying a second time after a test already did.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        camera.stop();
    }

    protected void put(String key, Object value) {
        SharedPreferencesUtil.put(RuntimeEnvironment.getApplication(), "appLocalInfo", key, value);
    }

    /** Starts the screen as Android does; with a camera to reach, waits until it has answered. */
    protected void open(Class<? extends NZPreviewActivity> type, boolean waitForCamera) {
        // setup runs create, start, resume and visible in order.
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        if (waitForCamera) {
            // The battery text is empty until the first status arrives, so any text means the
            // camera has answered.
            await(() -> text(R.id.nz_battrty_state_txv).length() > 0);
        }
    }

    protected void open() {
        open(NZPreviewActivity.class, true);
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    protected static void await(BooleanSupplier condition) {
        try {
            // waitFor gives up after about 5 s, and that fails the test. Interruption is rethrown
            // as an AssertionError so callers need not declare it.
            assertTrue(StartApp.waitFor(condition));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the camera and the timers run for the time, then runs the UI thread's queue. */
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Idling after the wait applies UI work posted by background threads in the meantime.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many times the camera was sent the command. */
    protected long sent(String name) {
        // For example, sent("capture") counts "name=capture" and "name=capture&x=1" but not
        // "name=captured".
        return camera.commands().stream().filter(c -> c.equals("name=" + name) || c.startsWith("name=" + name + "&")).count();
    }

    protected static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and position matter.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** The TextView below root that shows the text, or null. */
    protected static TextView find(View root, String text) {
        // Depth-first in child order, returning the first match; null when no view shows exactly
        // that text.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
