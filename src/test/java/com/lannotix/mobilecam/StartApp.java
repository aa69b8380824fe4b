/*
 * A single test that brings up the preview screen against a CameraServer, waits for the first
 * status and prints what the screen shows. It prints battery, storage, player text and the names
 * of the visible controls, then stops the server. Its waitFor is also the polling behind
 * PreviewTestBase.await.
 */
package com.lannotix.mobilecam;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lannotix.mobilecam.ui.activity.NZPreviewActivity;
import com.lannotix.mobilecam.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import camera.CameraServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as the host: the camera stand-in on 127.0.0.1,
 * its address saved as camera_url, NZPreviewActivity created, started, resumed and made visible.
 * Prints what the screen shows once the camera has answered.
 * Run: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Runs the UI thread's queue until the condition holds, for at most 5 s. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds with 20 ms sleeps make the 5 s limit. Each round runs the looper before
        // testing, so posted UI updates are seen.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The pause gives background threads time to post their answers.
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void start() throws Exception {
        CameraServer camera = new CameraServer();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferencesUtil.put(app, "appLocalInfo", "camera_url", camera.getUrl());
        final NZPreviewActivity activity = Robolectric.buildActivity(NZPreviewActivity.class)
                .create().start().resume().visible().get();
        final TextView battery = activity.findViewById(R.id.nz_battrty_state_txv);
        // No assertion here: a camera that never answers is only reported.
        boolean answered = waitFor(() -> battery.getText().length() > 0);
        System.out.println("camera " + camera.getUrl() + (answered ? " answered" : " did not answer"));
        System.out.println("battery: " + battery.getText());
        System.out.println("storage: " + ((TextView) activity.findViewById(R.id.nz_storage_state_txv)).getText());
        System.out.println("player: " + ((TextView) activity.findViewById(R.id.preview_player_view)).getText());
        int[] controls = {R.id.nz_capture_btn, R.id.nz_zoom_in_btn, R.id.nz_zoom_out_btn, R.id.nz_record_btn,
                R.id.nz_record_puase_btn, R.id.nz_lock_btn, R.id.steering_wheel_view, R.id.testBtn};
        StringBuilder shown = new StringBuilder("controls shown:");
        for (int id : controls) {
            // isShown also requires every ancestor to be visible, so controls inside a hidden
            // layout are not listed.
            if (activity.findViewById(id).isShown()) {
                // Prints the id's resource name, such as nz_capture_btn, rather than its number.
                shown.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        System.out.println(shown);
        camera.stop();
    }
}
