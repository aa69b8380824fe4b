/*
 * Turns preview-screen actions into named HTTP commands to the camera and renders each JSON
 * answer. send builds a GET from the stored camera URL and runs it on the shared pool. The parsed
 * CameraState reaches onAnswer on the UI thread through the current Activity. A successful connect
 * starts the stream player and a status poll every 2 s. From then on, every answer goes through
 * showState, which compares it with the last shown values to toggle blinks, the record clock and
 * the wheel. Held buttons and the wheel run repeating timers that resend zoom and move commands
 * until release.
 */
package com.lannotix.mobilecam.Presenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.evsalor.baseutil.ThreadPoolUtils;
import com.evsalor.baseutil.convert.ConvertTools;
import com.evsalor.baseutil.info.AppInfo;
import com.evsalor.baseutil.network.HttpRequestOper;
import com.evsalor.baseutil.network.OnCallback;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lannotix.mobilecam.Log.AppLog;
import com.lannotix.mobilecam.R;
import com.lannotix.mobilecam.ui.Interface.NZPreviewView;
import com.lannotix.mobilecam.utils.SharedPreferencesUtil;
import com.lannotix.mobilecam.utils.WifiNetworkSpecifierUtil;
import com.tinyai.libmediacomponent.engine.streaming.MediaStreamPlayer;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

/**
 * Drives the preview screen from the camera. Every command goes through send, on the pool; every
 * answer is the camera's whole state, and updates the screen on the UI thread.
 */
public class NZPreviewPresenter {
    private static final String TAG = "NZPreviewPresenter";
    private static final String SP_FILE = "appLocalInfo";
    /**
     * A battery percentage at or below this shows the low icon and blinks.
     */
    private static final int LOW_BATTERY = 20;
    private static final float ZOOM_STEP = 0.1f;
    /**
     * Status poll period in ms; it starts only after a connect answer.
     */
    private static final long STATUS_INTERVAL = 2000;
    /**
     * Repeat period in ms for the move and zoom timers while a control is held.
     */
    private static final long STEP_INTERVAL = 200;
    /**
     * Tick period in ms for the local recording clock, which counts on the app side rather than
     * reading the camera's time.
     */
    private static final long RECORD_TICK = 1000;
    /**
     * Indexed by calculateSignalLevel with four levels, so the index is always 0..3.
     */
    private static final int[] WIFI_ICONS = {R.drawable.wifi_0, R.drawable.wifi_1, R.drawable.wifi_2, R.drawable.wifi_3};

    /** The part of the camera's answer that the screen shows. */
    private static class CameraState {
        /**
         * Gson fills these fields by name; a key missing from the answer leaves the field at 0,
         * false or null.
         */
        int battery;
        /**
         * Free storage in bytes; zero or below is shown as full.
         */
        long free;
        boolean recording;
        boolean paused;
        float zoom;
        boolean locked;
        String codec;
        /**
         * Address handed to MediaStreamPlayer; null or empty means the camera offers no preview.
         */
        String stream;
    }

    private final Gson gson = new Gson();
    private final Context appContext;
    /**
     * Read from pool threads by runOnUi; null makes every later answer be dropped.
     */
    private volatile Activity activity;
    private NZPreviewView view;
    private OnCallback connectFailureListener;
    private BroadcastReceiver wifiSSReceiver;
    private ScheduledFuture<?> statusTimer;
    private ScheduledFuture<?> moveTimer;
    private ScheduledFuture<?> zoomTimer;
    private ScheduledFuture<?> recordTimer;
    private MediaStreamPlayer streamPlayer;
    /**
     * Kept so that redrawSurface can bind the same player again.
     */
    private boolean is264;
    private boolean previewRunning;
    // the camera's state as last shown
    private volatile boolean recording;
    private volatile boolean paused;
    /**
     * Starts locked, so an answer that says locked changes nothing and the first unlocked answer
     * shows the wheel.
     */
    private boolean locked = true;
    private boolean batteryBlinking;
    private boolean storageBlinking;
    private boolean pauseBlinking;
    /**
     * Stepped by the zoom timer on the pool and overwritten with the camera's own zoom by every
     * answer.
     */
    private volatile float zoomRatio = 1.0f;
    /**
     * moveH and moveV are written on the UI thread by controlMove and read by the move timer on
     * the pool.
     */
    private volatile int moveH;
    private volatile int moveV;
    /**
     * Incremented only on the pool by the record timer.
     */
    private volatile int recordSeconds;

    public NZPreviewPresenter(Activity activity) {
        this.activity = activity;
        appContext = activity.getApplicationContext();
        // Initialises the shared logger before anything else logs.
        AppLog.initLog(activity);
        connectFailureListener = new OnCallback() {
            @Override
            public void onSuccess() {
                AppLog.i(TAG, "camera connected");
            }

            @Override
            public void onError() {
                // Reached only through onAnswer, so it already runs on the UI thread and may touch
                // the view and show a Toast.
                AppLog.e(TAG, "camera connection failed");
                Toast.makeText(appContext, R.string.connect_failed, Toast.LENGTH_SHORT).show();
                view.setStateLayoutVisibility(View.GONE);
                view.setControlLayoutVisibility(View.GONE);
                view.setLockBtnVisibility(View.GONE);
                view.setSteeringWheelViewVisibility(View.GONE);
                stopPreview();
            }
        };
        wifiSSReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives a value below any real reading, which maps to the weakest
                // icon.
                int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, Integer.MIN_VALUE);
                view.setWifiIcon(WIFI_ICONS[WifiManager.calculateSignalLevel(rssi, WIFI_ICONS.length)]);
            }
        };
        // Registered on the application context, so it lives until unregisterWifiSSReceiver is
        // called.
        appContext.registerReceiver(wifiSSReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
    }

    public void setView(NZPreviewView view) {
        this.view = view;
    }

    /**
     * Joins the saved camera Wi-Fi first, when there is one, then connects to the camera.
     */
    public void beginConnectCamera() {
        // String.valueOf also copes with a value stored under another type.
        String ssid = String.valueOf(SharedPreferencesUtil.get(appContext, SP_FILE, "camera_ssid", ""));
        // Without a saved SSID, the Wi-Fi join is skipped and connect goes straight to the camera.
        if (ssid.isEmpty()) {
            send("connect", "");
            return;
        }
        String password = String.valueOf(SharedPreferencesUtil.get(appContext, SP_FILE, "camera_password", ""));
        WifiNetworkSpecifierUtil.getInstance().connectWifi(appContext, ssid, password, new OnCallback() {
            @Override
            public void onSuccess() {
                send("connect", "");
            }

            @Override
            public void onError() {
                // The callback's thread is not known here, so failure is routed through runOnUi;
                // success calls send, which queues work on the pool.
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // A null answer to connect is treated exactly like a camera that did not
                        // answer.
                        onAnswer("connect", null);
                    }
                });
            }
        });
    }

    public void submitAppInfo() {
        send("appinfo", "&version=" + AppInfo.APP_VERSION);
    }

    public void startOrStopCapture() {
        // Disabled until the answer arrives; onAnswer enables it again even when the answer
        // failed.
        view.setCaptureBtnEnability(false);
        send("capture", "");
    }

    public void zoomInDown() {
        startZoom(ZOOM_STEP);
    }

    public void zoomInUP() {
        stopZoom();
    }

    public void zoomOutDown() {
        startZoom(-ZOOM_STEP);
    }

    public void zoomOutUP() {
        stopZoom();
    }

    public void startOrStopVideoRecord() {
        // Chooses from the last shown state, so a second tap before the answer arrives sends the
        // same command again.
        send(recording ? "record_stop" : "record_start", "");
    }

    public void pauseOrResumeVideoRecord() {
        send(paused ? "record_resume" : "record_pause", "");
    }

    public void lockOrUnlock() {
        send(locked ? "unlock" : "lock", "");
    }

    public void controlStart() {
        // Only one move loop runs at a time; values reset to 0 so any send before the first
        // controlMove asks for no motion.
        cancel(moveTimer);
        moveH = 0;
        moveV = 0;
        moveTimer = schedule(new Runnable() {
            @Override
            public void run() {
                send("move", "&h=" + moveH + "&v=" + moveV);
            }
        }, STEP_INTERVAL, STEP_INTERVAL);
    }

    /**
     * Angle in degrees, 0 to the right and 90 up; distance 0..1 of the wheel's radius.
     */
    public void controlMove(float angle, float distance) {
        double radians = Math.toRadians(angle);
        // Scales the stick to -100..100 per axis; for example, angle 90 and distance 0.5 give h=0,
        // v=50.
        moveH = (int) Math.round(Math.cos(radians) * distance * 100);
        moveV = (int) Math.round(Math.sin(radians) * distance * 100);
    }

    public void controlStop() {
        // Cancelled before stop so the timer queues no further moves.
        cancel(moveTimer);
        send("stop", "");
    }

    public void setGoToCenter() {
        send("center", "");
    }

    public void doubleSlideUp() {
        send("tilt_up", "");
    }

    public void doubleSlideDown() {
        send("tilt_down", "");
    }

    public void test(int h, int v) {
        send("position", "&h=" + h + "&v=" + v);
    }

    public void stopPreview() {
        // Cleared so that redrawSurface no longer restarts the preview.
        previewRunning = false;
        view.stopPreview();
    }

    /**
     * Stops the move, zoom and status timers but leaves the record clock running; only a new
     * connect answer restarts polling.
     */
    public void isAppBackground() {
        cancel(moveTimer);
        stopZoom();
        cancel(statusTimer);
    }

    public void finishActivity() {
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Answers that arrive after this are ignored.
     */
    public void removeActivity() {
        // onAnswer and runOnUi both check this, so work already queued drops its result.
        activity = null;
    }

    public void delEvent() {
        cancel(statusTimer);
    }

    public void disconnectCamera() {
        // The disconnect request runs on the pool, while the preview stops at once without waiting
        // for the answer.
        send("disconnect", "");
        stopPreview();
    }

    public void delConnectFailureListener() {
        connectFailureListener = null;
    }

    public void unregisterWifiSSReceiver() {
        // The null check makes a second call do nothing.
        if (wifiSSReceiver != null) {
            appContext.unregisterReceiver(wifiSSReceiver);
            wifiSSReceiver = null;
        }
    }

    public void cancelAllTimer() {
        cancel(statusTimer);
        cancel(moveTimer);
        cancel(zoomTimer);
        cancel(recordTimer);
    }

    public void redrawSurface() {
        AppLog.d(TAG, "redrawSurface " + view.getSurfaceViewWidth() + "x" + view.getSurfaceViewHeight());
        // Rebinds the player only while a preview is running, for example after the surface is
        // recreated.
        if (previewRunning) {
            view.initPreviewPlayerView(streamPlayer, is264);
            view.startPreview();
        }
    }

    private void startZoom(final float step) {
        // The first step is sent at once (initial delay 0), then every 200 ms; holding for 600 ms
        // from 1.0 sends 1.1 through 1.4, unless an answer resets the ratio in between.
        cancel(zoomTimer);
        view.setCurrentZoomRatioTxvVisibility(View.VISIBLE);
        zoomTimer = schedule(new Runnable() {
            @Override
            public void run() {
                zoomRatio += step;
                send("zoom", String.format(Locale.US, "&ratio=%.1f", zoomRatio));
            }
        }, 0, STEP_INTERVAL);
    }

    private void stopZoom() {
        cancel(zoomTimer);
        view.setCurrentZoomRatioTxvVisibility(View.GONE);
    }

    /**
     * GET {camera_url}/cmd?name=NAME{params} on the pool; the answer goes to onAnswer on the UI
     * thread, null when the camera did not answer with its state.
     */
    private void send(final String name, String params) {
        // Falls back to the resource default when no URL is stored; params must begin with "&" and
        // are not encoded.
        String cameraUrl = String.valueOf(SharedPreferencesUtil.get(appContext, SP_FILE, "camera_url",
                appContext.getString(R.string.camera_url_default)));
        final String url = cameraUrl + "/cmd?name=" + name + params;
        ThreadPoolUtils.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                CameraState state = null;
                // Blocks this pool thread until the request ends; a null response means no answer.
                Response response = HttpRequestOper.getRequestSync(url);
                if (response != null) {
                    try {
                        if (response.isSuccessful()) {
                            state = gson.fromJson(response.body().string(), CameraState.class);
                        } else {
                            AppLog.e(TAG, name + " answered " + response.code());
                        }
                    } catch (IOException | JsonParseException e) {
                        AppLog.e(TAG, name + ": " + e.getMessage());
                    } finally {
                        // Closing in finally releases the connection whether parsing succeeded or
                        // failed.
                        response.close();
                    }
                }
                final CameraState answer = state;
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        onAnswer(name, answer);
                    }
                });
            }
        });
    }

    private void runOnUi(Runnable runnable) {
        // Read once into a local so a concurrent removeActivity cannot null it between the check
        // and the call; with no Activity, the runnable is dropped.
        Activity current = activity;
        if (current != null) {
            current.runOnUiThread(runnable);
        }
    }

    private void onAnswer(String name, CameraState state) {
        // Checked again because removeActivity may run after the runnable was posted.
        if (activity == null) {
            return;
        }
        if ("capture".equals(name)) {
            view.setCaptureBtnEnability(true);
        }
        // A failed answer is reported only for connect; other commands fail silently.
        if (state == null) {
            if ("connect".equals(name) && connectFailureListener != null) {
                connectFailureListener.onError();
            }
            return;
        }
        if ("connect".equals(name)) {
            onConnected(state);
        }
        showState(state);
    }

    private void onConnected(CameraState state) {
        // A non-empty stream starts the preview; otherwise the screen shows that preview is
        // unsupported.
        boolean hasStream = state.stream != null && !state.stream.isEmpty();
        view.setSupportPreviewTxvVisibility(hasStream ? View.GONE : View.VISIBLE);
        if (hasStream) {
            streamPlayer = new MediaStreamPlayer(state.stream);
            // Any codec other than "h264", including null, counts as not H.264.
            is264 = "h264".equals(state.codec);
            view.initPreviewPlayerView(streamPlayer, is264);
            view.startPreview();
            previewRunning = true;
        }
        view.setStateLayoutVisibility(View.VISIBLE);
        view.setControlLayoutVisibility(View.VISIBLE);
        view.setLockBtnVisibility(View.VISIBLE);
        // Cancelling first keeps repeated connect answers from stacking several pollers.
        cancel(statusTimer);
        statusTimer = schedule(new Runnable() {
            @Override
            public void run() {
                send("status", "");
            }
        }, STATUS_INTERVAL, STATUS_INTERVAL);
        if (connectFailureListener != null) {
            connectFailureListener.onSuccess();
        }
    }

    private void showState(CameraState state) {
        view.setBatteryTxv(state.battery + "%");
        // Example: 61 shows the high icon, 60 mid, 21 mid, and 20 the low icon, which also blinks.
        view.setBatteryIcon(state.battery > 60 ? R.drawable.battery_high
                : state.battery > LOW_BATTERY ? R.drawable.battery_mid : R.drawable.battery_low);
        boolean lowBattery = state.battery <= LOW_BATTERY;
        // Animations change only on a transition, so the 2 s poll does not restart a running
        // blink.
        if (lowBattery != batteryBlinking) {
            if (lowBattery) {
                view.startBatteryIconAnimation(blink());
            } else {
                view.stopBatteryIconAnimation();
            }
            batteryBlinking = lowBattery;
        }

        // With free at 0, the text reads "0B" and the full icon blinks.
        boolean full = state.free <= 0;
        view.setStorageStatusTxv(ConvertTools.ByteConversionGBMBKB(state.free));
        view.setStorageStatusImvIcon(full ? R.drawable.storage_full : R.drawable.storage);
        if (full != storageBlinking) {
            if (full) {
                view.startStorageIconAnimation(blink());
            } else {
                view.stopStorageIconAnimation();
            }
            storageBlinking = full;
        }

        view.setVideoRecordBtnIcon(state.recording ? R.drawable.record_stop : R.drawable.record);
        view.setVideoRecordPauseBtnIcon(state.paused ? R.drawable.resume : R.drawable.pause);
        // Only a change in recording restarts the clock; it begins at 00:00:00 and counts only
        // while paused is false.
        if (state.recording != recording) {
            int visibility = state.recording ? View.VISIBLE : View.GONE;
            view.setVideoRecordPauseBtnVisibility(visibility);
            view.setRecordingTimeVisibility(visibility);
            cancel(recordTimer);
            if (state.recording) {
                recordSeconds = 0;
                view.setRecordingTimeTxv(formatTime(0));
                recordTimer = schedule(new Runnable() {
                    @Override
                    public void run() {
                        if (!paused) {
                            // Formatted on the pool thread, and only the text update is posted to
                            // the UI thread.
                            final String time = formatTime(++recordSeconds);
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    view.setRecordingTimeTxv(time);
                                }
                            });
                        }
                    }
                }, RECORD_TICK, RECORD_TICK);
            }
        }
        // A paused state blinks only while recording; stopping recording also stops the blink.
        boolean pauseBlink = state.recording && state.paused;
        if (pauseBlink != pauseBlinking) {
            if (pauseBlink) {
                view.startVideoRecordPauseBtnAnimation(blink());
            } else {
                view.stopVideoRecordPauseBtnAnimation();
            }
            pauseBlinking = pauseBlink;
        }
        // Assigned after the comparisons above, so those comparisons saw the previous values.
        recording = state.recording;
        paused = state.paused;

        zoomRatio = state.zoom;
        view.setCurrentZoomRatioTxv(String.format(Locale.US, "%.1f", state.zoom));

        view.setLockBtnIcon(state.locked ? R.drawable.locked : R.drawable.unlocked);
        // The wheel is shown only while unlocked and is touched only when the lock changes.
        if (state.locked != locked) {
            view.setSteeringWheelViewVisibility(state.locked ? View.GONE : View.VISIBLE);
            locked = state.locked;
        }
    }

    private static Animation blink() {
        // Fades from opaque to clear in 500 ms and back, forever; each call returns a new
        // instance.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(500);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    private static String formatTime(int seconds) {
        // Example: 3725 gives "01:02:05"; hours do not wrap, so 360000 gives "100:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static ScheduledFuture<?> schedule(Runnable runnable, long initialDelay, long period) {
        return ThreadPoolUtils.getInstance().scheduleWithFixedDelay(runnable, initialDelay, period, TimeUnit.MILLISECONDS);
    }

    private static void cancel(ScheduledFuture<?> timer) {
        if (timer != null) {
            // Passing false lets a run already in progress finish; null is ignored.
            timer.cancel(false);
        }
    }
}
