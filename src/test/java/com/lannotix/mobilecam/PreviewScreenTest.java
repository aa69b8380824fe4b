/*
 * Drives NZPreviewActivity against the CameraServer set up by PreviewTestBase, checking both the
 * screen and the camera's recorded state and commands. Each test opens the screen, usually waiting
 * for the first status answer. It then acts through clicks, touches, text fields, broadcasts or
 * lifecycle calls. await polls until an effect appears, while sleep followed by sent shows that no
 * further commands go out.
 */
package com.lannotix.mobilecam;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageButton;

import com.lannotix.mobilecam.ui.activity.NZPreviewActivity;
import com.tinyai.libmediacomponent.components.media.PreviewPlayerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;

import camera.CameraServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreviewScreenTest extends PreviewTestBase {

    @Test
    public void openConnectsAndShowsTheCamera() {
        open();
        assertTrue(camera.state().connected);
        // The player view's text gives stream URL, render type and state, and "started" means
        // playback began.
        assertEquals("stream rtsp://127.0.0.1:8554/live, render type 0, started", text(R.id.preview_player_view));
        // Battery and free storage come from the camera's status answer.
        assertEquals("80%", text(R.id.nz_battrty_state_txv));
        assertEquals("1.0GB", text(R.id.nz_storage_state_txv));
        assertTrue(shown(R.id.nz_control_layout) && shown(R.id.nz_state_layout) && shown(R.id.nz_lock_btn));
        assertFalse(shown(R.id.not_support_preview_txv) || shown(R.id.steering_wheel_view));
        // Once connected, the app reports its version to the camera as an appinfo command.
        await(() -> camera.commands().contains("name=appinfo&version=1.0"));
    }

    @Test
    public void unreachableCameraIsToldAndHidesTheControls() throws Exception {
        // Stopped at once, so its URL points at a port nothing listens on.
        CameraServer gone = new CameraServer();
        gone.stop();
        put("camera_url", gone.getUrl());
        // There is no waiting for a status that never comes; the failure toast is awaited instead.
        open(NZPreviewActivity.class, false);
        String failed = activity.getString(R.string.connect_failed);
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shown(R.id.nz_control_layout) || shown(R.id.nz_state_layout) || shown(R.id.nz_lock_btn));
        assertTrue(text(R.id.preview_player_view).endsWith("stopped"));
    }

    @Test
    public void captureWaitsForTheCameraAndFastTapsTakeOnePhoto() {
        open();
        // Lets the app info answer land first, so it cannot overwrite the capture's state.
        sleep(300);
        ImageButton capture = view(R.id.nz_capture_btn);
        capture.performClick();
        // The button is disabled straight after the first tap, so the second tap is ignored.
        assertFalse(capture.isEnabled());
        capture.performClick();
        await(capture::isEnabled);
        sleep(300);
        // Two taps led to one photo and one capture command.
        assertEquals(1, camera.state().photos);
        assertEquals(1, sent("capture"));
        // The free space shown falls below the 1.0GB seen at open once the camera has stored the
        // photo.
        assertEquals("1021.0MB", text(R.id.nz_storage_state_txv));
    }

    @Test
    public void zoomStepsWhileHeldAndHidesTheRatioOnRelease() {
        open();
        // Holding zoom-in keeps stepping until release; the wait needs the camera to reach at
        // least 1.3.
        touch(view(R.id.nz_zoom_in_btn), MotionEvent.ACTION_DOWN, 1, 1);
        await(() -> camera.state().zoom >= 1.3);
        // While held, the ratio label is visible and shows one decimal followed by X.
        await(() -> text(R.id.current_zoom_ratio_txv).matches("1\\.[3-9]X") && shown(R.id.current_zoom_ratio_txv));
        touch(view(R.id.nz_zoom_in_btn), MotionEvent.ACTION_UP, 1, 1);
        // Release hides the label immediately.
        assertFalse(shown(R.id.current_zoom_ratio_txv));
        double held = camera.state().zoom;
        touch(view(R.id.nz_zoom_out_btn), MotionEvent.ACTION_DOWN, 1, 1);
        await(() -> camera.state().zoom < held);
        touch(view(R.id.nz_zoom_out_btn), MotionEvent.ACTION_UP, 1, 1);
        sleep(200);
        // Counted after both releases have settled. An unchanged count half a second later shows
        // the repeating stopped.
        long zooms = sent("zoom");
        sleep(500);
        assertEquals(zooms, sent("zoom"));
    }

    @Test
    public void recordStartsCountsAndStops() {
        open();
        view(R.id.nz_record_btn).performClick();
        // The pause button and the time label appear only while recording.
        await(() -> shown(R.id.nz_record_puase_btn) && shown(R.id.nz_record_time_txv));
        assertTrue(camera.state().recording);
        // The timer shows hh:mm:ss, so reaching 00:00:02 means it has counted two seconds.
        await(() -> text(R.id.nz_record_time_txv).equals("00:00:02"));
        view(R.id.nz_record_btn).performClick();
        await(() -> !shown(R.id.nz_record_puase_btn) && !shown(R.id.nz_record_time_txv));
        assertFalse(camera.state().recording);
    }

    @Test
    public void pauseBlinksAndStopsTheTimeUntilResumed() {
        open();
        view(R.id.nz_record_btn).performClick();
        await(() -> shown(R.id.nz_record_puase_btn));
        view(R.id.nz_record_puase_btn).performClick();
        // Pausing starts an endlessly repeating animation on the pause button.
        await(() -> camera.state().paused && view(R.id.nz_record_puase_btn).getAnimation() != null
                && view(R.id.nz_record_puase_btn).getAnimation().getRepeatCount() == Animation.INFINITE);
        sleep(300);
        String time = text(R.id.nz_record_time_txv);
        sleep(1500);
        // While paused, the time text stays the same over 1.5 s.
        assertEquals(time, text(R.id.nz_record_time_txv));
        view(R.id.nz_record_puase_btn).performClick();
        // Resuming clears the animation, and the timer moves on again.
        await(() -> !camera.state().paused && view(R.id.nz_record_puase_btn).getAnimation() == null);
        await(() -> !text(R.id.nz_record_time_txv).equals(time));
    }

    @Test
    public void lockShowsTheWheelOnlyWhenUnlocked() {
        open();
        // The first press unlocks, which shows the wheel and clears the camera's locked flag. The
        // second press locks again.
        view(R.id.nz_lock_btn).performClick();
        await(() -> shown(R.id.steering_wheel_view));
        assertFalse(camera.state().locked);
        view(R.id.nz_lock_btn).performClick();
        await(() -> !shown(R.id.steering_wheel_view));
        assertTrue(camera.state().locked);
    }

    @Test
    public void testButtonSendsThePositionOnlyWithBothFields() {
        open();
        ((EditText) view(R.id.h_edt)).setText("255");
        ((EditText) view(R.id.v_edt)).setText("100");
        view(R.id.testBtn).performClick();
        await(() -> camera.state().h == 255 && camera.state().v == 100);
        // The log shows the values in hex, 255 as 0xff and 100 as 0x64.
        assertTrue(ShadowLog.getLogsForTag("AppLog").stream().anyMatch(l -> l.msg.contains("[H:0xffV:0x64]")));
        ((EditText) view(R.id.v_edt)).setText("");
        view(R.id.testBtn).performClick();
        sleep(300);
        // With V empty, no second position command goes out, so the count stays 1.
        assertEquals(1, sent("position"));
    }

    @Test
    public void lowBatteryAndFullStorageBlink() {
        // Set before open, so the very first status already carries these values.
        camera.setBattery(20);
        camera.setFree(0);
        open();
        assertEquals("20%", text(R.id.nz_battrty_state_txv));
        assertEquals("0B", text(R.id.nz_storage_state_txv));
        // Both icons blink at 20% battery and 0 free space. Raising the battery to 21% stops the
        // battery blink.
        assertNotNull(view(R.id.nz_battrty_state_imv).getAnimation());
        assertNotNull(view(R.id.nz_storage_state_imv).getAnimation());
        camera.setBattery(21);
        await(() -> text(R.id.nz_battrty_state_txv).equals("21%"));
        assertNull(view(R.id.nz_battrty_state_imv).getAnimation());
    }

    /** Records what the presenter hands to setWifiIcon, a no-op on the real screen. */
    public static class WifiIconActivity extends NZPreviewActivity {
        /**
         * Holds the last resource id passed to setWifiIcon.
         */
        int wifiIcon;

        @Override
        public void setWifiIcon(int resId) {
            wifiIcon = resId;
        }
    }

    @Test
    public void wifiSignalReachesSetWifiIcon() {
        open(WifiIconActivity.class, true);
        // Robolectric's WifiManager gives the level from this share, not from the RSSI
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -60));
        // A zero wait only runs the main looper, so the broadcast reaches the screen's receiver.
        sleep(0);
        // A half share of signal maps to wifi_1.
        assertEquals(R.drawable.wifi_1, ((WifiIconActivity) activity).wifiIcon);
    }

    @Test
    public void lifecycleRedrawsPausesStopsFinishesAndTearsDown() {
        open();
        PreviewPlayerView player = view(R.id.preview_player_view);
        // Stopping first shows the redraw: the player reads stopped right after the configuration
        // change and started again after 200 ms.
        player.stopPreview();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertTrue(player.getText().toString().endsWith("stopped"));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(player.getText().toString().endsWith("started"));

        controller.pause();
        // Pausing the screen stops the preview.
        assertTrue(player.getText().toString().endsWith("stopped"));
        controller.stop();
        sleep(300);
        // Counted after stop has settled. No new status polls over the next 2.2 s shows that
        // polling ended.
        long polls = sent("status");
        sleep(2200);
        assertEquals(polls, sent("status"));

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key finishes the activity.
        assertTrue(activity.isFinishing());
        controller.destroy();
        // Destroying sends exactly one disconnect to the camera.
        await(() -> sent("disconnect") == 1);
        Intent rssi = new Intent(WifiManager.RSSI_CHANGED_ACTION);
        // The RSSI receiver is gone after destroy.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(rssi));
    }

    @Test
    public void savedCameraWifiIsJoinedFirstAndDroppedOnDestroy() {
        // A saved SSID and password make the screen join that Wi-Fi before it talks to the camera.
        put("camera_ssid", "CAM-1234");
        put("camera_password", "12345678");
        open(NZPreviewActivity.class, false);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // One network request is pending, and no connect command goes out until the network is
        // offered.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        sleep(300);
        assertEquals(0, sent("connect"));
        Network network = ShadowNetwork.newInstance(7);
        // Plays the system offering the requested network.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(network);
        await(() -> text(R.id.nz_battrty_state_txv).equals("80%"));
        // The process is now bound to that network.
        assertEquals(network, cm.getBoundNetworkForProcess());
        controller.pause().stop().destroy();
        // Tearing down unregisters the request and clears the process binding.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertNull(cm.getBoundNetworkForProcess());
    }
}
