/*
 * Shows a live camera preview and forwards button, touch and steering-wheel input to an
 * NZPreviewPresenter, which calls back through the NZPreviewView methods below to change icons,
 * text, visibility and animations. onCreate binds every view and listener. onResume asks the
 * presenter to connect to the camera and submit app info, onPause stops the preview, onStop
 * reports the app going to the background, and onDestroy releases the presenter's listeners,
 * timers and camera connection and drops the Wi-Fi link. On a launch where the stored "show_guide"
 * flag allows it, three chained guide overlays start two seconds after creation, and the flag is
 * then cleared.
 */
package com.lannotix.mobilecam.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.binioter.guideview.GuideBuilder;
import com.lannotix.mobilecam.Log.AppLog;
import com.lannotix.mobilecam.Presenter.NZPreviewPresenter;
import com.lannotix.mobilecam.R;
import com.lannotix.mobilecam.ui.Interface.NZPreviewView;
import com.lannotix.mobilecam.ui.guidecomponent.ControlComponent;
import com.lannotix.mobilecam.ui.guidecomponent.MutiComponent;
import com.lannotix.mobilecam.ui.guidecomponent.SimpleComponent;
import com.lannotix.mobilecam.utils.ClickUtils;
import com.lannotix.mobilecam.utils.SharedPreferencesUtil;
import com.lannotix.mobilecam.utils.WifiNetworkSpecifierUtil;
import com.evsalor.basecomponent.customcomponent.SteeringWheelView;
import com.tinyai.libmediacomponent.components.media.PreviewPlayerView;
import com.tinyai.libmediacomponent.engine.streaming.MediaStreamPlayer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is the presenter's view, so each NZPreviewView method here is a callback the
 * presenter invokes to update one widget.
 */
public class NZPreviewActivity extends AppCompatActivity implements NZPreviewView {
    private static final String TAG = "NZPreviewActivity";
    private NZPreviewPresenter presenter;
    private LinearLayout controlLayout;
    private ImageButton captureBtn;
    private ImageButton zoomInBtn;
    private ImageButton zoomOutBtn;
    private ImageButton videoRecordBtn;
    private ImageButton videoRecordPauseBtn;
    private ImageButton lockBtn;
    private SteeringWheelView steeringWheelView;
    private PreviewPlayerView previewPlayerView;
    private LinearLayout stateLayout;
    private ImageView storageStatusImv;
    private TextView storageStatusTxv;
    private ImageView batteryStatusImv;
    private LinearLayout batteryStatusLayout;
    private TextView batteryStatusTxv;
    private TextView recordingTimeTxv;
    private TextView noSupportPreviewTxv;
    private TextView zoomRatioTxv;
    private Button testBtn;
    private EditText h_edt;
    private EditText v_edt;
    private ImageView centerImv;
    private int clickNum = 0;
    /**
     * Created only when the guide is scheduled, so it stays null otherwise; onDestroy cancels it,
     * which also drops the guide task if it has not run yet.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nz_preview_layout);
        // The presenter receives the activity twice: once as the constructor argument and once as
        // its NZPreviewView through setView.
        presenter = new NZPreviewPresenter(this);
        presenter.setView(this);

        controlLayout = findViewById(R.id.nz_control_layout);
        captureBtn = findViewById(R.id.nz_capture_btn);
        zoomInBtn = findViewById(R.id.nz_zoom_in_btn);
        zoomOutBtn = findViewById(R.id.nz_zoom_out_btn);
        videoRecordBtn = findViewById(R.id.nz_record_btn);
        videoRecordPauseBtn = findViewById(R.id.nz_record_puase_btn);
        lockBtn = findViewById(R.id.nz_lock_btn);
        steeringWheelView = findViewById(R.id.steering_wheel_view);
        previewPlayerView = findViewById(R.id.preview_player_view);
        stateLayout = findViewById(R.id.nz_state_layout);
        storageStatusImv = findViewById(R.id.nz_storage_state_imv);
        storageStatusTxv = findViewById(R.id.nz_storage_state_txv);
        batteryStatusImv = findViewById(R.id.nz_battrty_state_imv);
        batteryStatusTxv = findViewById(R.id.nz_battrty_state_txv);
        batteryStatusLayout = findViewById(R.id.nz_battrty_state_layout);
        recordingTimeTxv = findViewById(R.id.nz_record_time_txv);
        noSupportPreviewTxv = findViewById(R.id.not_support_preview_txv);
        zoomRatioTxv = findViewById(R.id.current_zoom_ratio_txv);
        // The zoom ratio label starts hidden and only appears when the presenter calls
        // setCurrentZoomRatioTxvVisibility.
        zoomRatioTxv.setVisibility(View.GONE);
        testBtn = findViewById(R.id.testBtn);
        h_edt = findViewById(R.id.h_edt);
        v_edt = findViewById(R.id.v_edt);
        testBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String h = h_edt.getText().toString();
                String v = v_edt.getText().toString();
                // Both fields must be non-empty, otherwise the click does nothing and nothing is
                // sent to the presenter.
                if(!h.isEmpty() && !v.isEmpty()){
                    int hPosition;
                    int vPosition;
                    try {
                        // Both values are parsed as base-10 integers, so input such as "12a"
                        // throws, is logged, and the click returns without calling presenter.test.
                        hPosition = Integer.valueOf(h, 10);
                        vPosition = Integer.valueOf(v, 10);
                    } catch (NumberFormatException e) {
                        AppLog.e(TAG, "not a number: " + e.getMessage());
                        return;
                    }
                    AppLog.d(TAG, "H:" + hPosition + "V:" + vPosition);
                    // Logs the same pair in hex; for example H=255 and V=16 print as
                    // "H:0xffV:0x10".
                    AppLog.d(TAG, "H:0x" + String.format("%x", hPosition) + "V:0x" + String.format("%x", vPosition));
                    presenter.test(hPosition, vPosition);
                }
            }
        });
        centerImv = findViewById(R.id.center_imv);

        // The steering wheel starts hidden, and the player starts with its bar hidden and zoom
        // off; initPreviewPlayerView sets the same two player options again when a stream is
        // attached.
        steeringWheelView.setCustomVisibility(View.GONE);
        previewPlayerView.setAlwaysHideBar(true);
        previewPlayerView.enableZoom(false);//close the zoom function
        captureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.i(TAG, "click the doCapture");
                // Taps are debounced by ClickUtils, keyed on R.id.doCapture, so a second tap that
                // counts as too fast is dropped instead of toggling capture again.
                if (!ClickUtils.isFastDoubleClick(R.id.doCapture)) {
                    presenter.startOrStopCapture();
                }
            }
        });
        // Press starts the zoom and release or cancel ends it, so the presenter sees exactly one
        // matching up call for each down.
        zoomInBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press starts the zoom and release or cancel ends it.
                // Returning false leaves the event unconsumed, so the button still gets its normal
                // touch handling.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        presenter.zoomInDown();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        presenter.zoomInUP();
                        break;
                }
                return false;
            }
        });
        // Same press-and-hold pattern as the zoom-in button: down starts zooming out and up or
        // cancel stops it, with the event left unconsumed.
        zoomOutBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        presenter.zoomOutDown();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        presenter.zoomOutUP();
                        break;
                }
                return false;
            }
        });
        videoRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.startOrStopVideoRecord();
            }
        });
        videoRecordPauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pauseOrResumeVideoRecord();
            }
        });
        lockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.lockOrUnlock();
            }
        });

        // Only the angle and distance of a wheel move reach the presenter; the status argument is
        // ignored. controlStart and controlStop bracket each drag.
        steeringWheelView.setControlMoveListener(new SteeringWheelView.ControlMoveListener() {
            @Override
            public void controlMove(float angle, float distance, int status) {
                presenter.controlMove(angle, distance);
            }

            @Override
            public void controlStart() {
                presenter.controlStart();
            }

            @Override
            public void controlStop() {
                presenter.controlStop();
            }
        });
        // A double tap on the wheel asks the presenter to return to center, and double slides up
        // or down go to their own presenter calls.
        steeringWheelView.setOnDoubleClickListener(new SteeringWheelView.OnDoubleClickListener() {
            @Override
            public void onDoubleClick() {
                presenter.setGoToCenter();
            }
        });
        steeringWheelView.setOnDoubleSlideListener(new SteeringWheelView.OnDoubleSlideListener() {
            @Override
            public void onDoubleSlideUp() {
                presenter.doubleSlideUp();
            }
            @Override
            public void onDoubleSlideDown() {
                presenter.doubleSlideDown();
            }
        });
        // Returns false, so the long press is only logged and not consumed.
        previewPlayerView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppLog.d(TAG, "onLongClick");
                return false;
            }
        });

        // a stored value that is not a Boolean counts as "show the guide"
        Object showGuide = SharedPreferencesUtil.get(this, "appLocalInfo", "show_guide", true);
        // The default passed to get is true, so when no flag has been stored yet the guide is
        // scheduled; only a stored Boolean false skips it.
        if (!(showGuide instanceof Boolean) || (Boolean) showGuide) {
            timer = new Timer();
            // The TimerTask runs on the timer's own thread, so the guide work is posted back with
            // runOnUiThread, where view operations are allowed.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showGuideView();
                            // The flag is written right after the first overlay is shown, not
                            // after the whole chain is dismissed, so leaving mid-guide still
                            // prevents it from showing again.
                            SharedPreferencesUtil.put(NZPreviewActivity.this, "appLocalInfo", "show_guide", false);
                        }
                    });
                }
            }, 2000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.d(TAG, "onResume");
        // Runs on every resume, so each return to the foreground starts a new connection attempt
        // and app-info submission, paired with the stopPreview in onPause.
        presenter.beginConnectCamera();
        presenter.submitAppInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.stopPreview();
    }

    @Override
    protected void onStop() {
        AppLog.d(TAG, "onStop");
        super.onStop();
        // Called after super.onStop so the presenter learns the activity is no longer visible.
        presenter.isAppBackground();
    }

    /**
     * Back is handed to presenter.finishActivity instead of the default finish, and both back and
     * home return true, consuming the key; every other key falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                AppLog.d("AppStart", "back");
                presenter.finishActivity();
                break;
            case KeyEvent.KEYCODE_HOME:
                AppLog.d("AppStart", "home");
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        AppLog.d(TAG, "onDestroy");
        super.onDestroy();
        // Cleanup runs in this order: unregister the activity and its event and failure listeners,
        // disconnect the camera, drop the Wi-Fi receiver, and cancel the presenter's timers.
        presenter.removeActivity();
        presenter.delEvent();
        presenter.disconnectCamera();
        presenter.delConnectFailureListener();
        presenter.unregisterWifiSSReceiver();
        presenter.cancelAllTimer();
        // timer is null when the guide was never scheduled, so the check avoids cancelling a timer
        // that was never created.
        if (timer != null) {
            timer.cancel();
        }
        // The Wi-Fi link held by the shared WifiNetworkSpecifierUtil instance is dropped when this
        // screen goes away.
        WifiNetworkSpecifierUtil.getInstance().disconnectWifi();
    }

    @Override
    public void setWifiIcon(int resId) {

    }

    @Override
    public void setStorageStatusImvIcon(int resId) {
        // A resource id of 0 or less is ignored, so the previous icon stays in place.
        if (resId > 0) {
            storageStatusImv.setImageResource(resId);
        }
    }

    @Override
    public void setStorageStatusTxv(String status) {
        // A null status is ignored, keeping the previous text; setBatteryTxv below has no such
        // check.
        if (status != null) {
            storageStatusTxv.setText(status);
        }
    }

    @Override
    public void setStorageLayoutVisibility(int visibility) {

    }

    /**
     * The presenter supplies the animation object; stopStorageIconAnimation clears whatever
     * animation is running on the same icon.
     */
    @Override
    public void startStorageIconAnimation(Animation animation) {
        storageStatusImv.startAnimation(animation);
    }

    @Override
    public void stopStorageIconAnimation() {
        storageStatusImv.clearAnimation();
    }

    @Override
    public void setBatteryLayoutVisibility(int visibility) {
        batteryStatusLayout.setVisibility(visibility);
    }

    @Override
    public void setBatteryIcon(int resId) {
        if (resId > 0) {
            batteryStatusImv.setImageResource(resId);
        }
    }

    @Override
    public void startBatteryIconAnimation(Animation animation) {
        batteryStatusImv.startAnimation(animation);
    }

    @Override
    public void stopBatteryIconAnimation() {
        batteryStatusImv.clearAnimation();
    }

    @Override
    public void setBatteryTxv(String status) {
        batteryStatusTxv.setText(status);
    }

    @Override
    public void setRecordingTimeVisibility(int visibility) {
        recordingTimeTxv.setVisibility(visibility);
    }

    /**
     * Goes through the wheel's own setCustomVisibility instead of the plain View method, matching
     * the call made in onCreate.
     */
    @Override
    public void setSteeringWheelViewVisibility(int visibility) {
        steeringWheelView.setCustomVisibility(visibility);
    }

    @Override
    public void setControlLayoutVisibility(int visibility) {
        controlLayout.setVisibility(visibility);
    }

    @Override
    public void setStateLayoutVisibility(int visibility) {
        stateLayout.setVisibility(visibility);
    }

    @Override
    public void setLockBtnVisibility(int visibility) {
        lockBtn.setVisibility(visibility);
    }

    @Override
    public void setLockBtnIcon(int resId) {
        // The same rule as the other icon setters applies here: an id of 0 or less leaves the
        // current icon.
        if (resId > 0) {
            lockBtn.setImageResource(resId);
        }
    }

    @Override
    public void setVideoRecordBtnIcon(int resId) {
        if (resId > 0) {
            videoRecordBtn.setImageResource(resId);
        }
    }

    @Override
    public void setVideoRecordPauseBtnIcon(int resId) {
        if (resId > 0) {
            videoRecordPauseBtn.setImageResource(resId);
        }
    }

    @Override
    public void startVideoRecordPauseBtnAnimation(Animation animation) {
        videoRecordPauseBtn.startAnimation(animation);
    }

    @Override
    public void stopVideoRecordPauseBtnAnimation() {
        videoRecordPauseBtn.clearAnimation();
    }

    @Override
    public void setVideoRecordPauseBtnVisibility(int visibility) {
        videoRecordPauseBtn.setVisibility(visibility);
        // Each time the pause button is made visible it fades in from alpha 0 to 1 over 500 ms;
        // hiding it applies no animation.
        if (visibility == ImageButton.VISIBLE) {
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);//设置动画
            animation.setDuration(500);
            videoRecordPauseBtn.startAnimation(animation);
        }
    }

    @Override
    public void setRecordingTimeTxv(String time) {
        recordingTimeTxv.setText(time);
    }

    @Override
    public void setCaptureBtnEnability(boolean enable) {
        captureBtn.setEnabled(enable);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //绘制surface
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                presenter.redrawSurface();
            }
        }, 200);
        AppLog.d(TAG, "onConfigurationChanged newConfig Orientation=" + newConfig.orientation);
    }

    @Override
    public void setSupportPreviewTxvVisibility(int visibility) {
        noSupportPreviewTxv.setVisibility(visibility);
    }

    @Override
    public void setCenterImgVisibility(int visibility) {

    }

    @Override
    public void setCenterImvClickAble(boolean clickAble) {

    }

    @Override
    public int getSurfaceViewWidth() {
        // The size comes from the player's parent view, not the player itself, and reads 0 before
        // the parent has been laid out.
        return ((View) previewPlayerView.getParent()).getWidth();
    }

    @Override
    public int getSurfaceViewHeight() {
        return ((View) previewPlayerView.getParent()).getHeight();
    }

    @Override
    public void initPreviewPlayerView(MediaStreamPlayer previewStreamPlayer, boolean is264) {
        // Every player method returns early if the view was not found, so presenter calls cannot
        // reach a null player.
        if (previewPlayerView == null) return;
        previewPlayerView.setAlwaysHideBar(true);
        // Render type 0 is used for H.264 streams and 1 for any other stream, for example is264
        // false gives 1.
        int renderType = 0;
        if (!is264) renderType = 1;
        previewPlayerView.setRenderType(renderType);
        previewPlayerView.enableZoom(false);
        // The stream is attached last, after render type and zoom are configured; startPreview is
        // a separate call.
        previewPlayerView.setStream(previewStreamPlayer);
    }

    @Override
    public void startPreview() {
        if (previewPlayerView == null) return;
        previewPlayerView.startPreview();
    }

    @Override
    public void stopPreview() {
        if (previewPlayerView == null) return;
        previewPlayerView.stopPreview();
    }

    @Override
    public void setCurrentZoomRatioTxv(String zoomRatio) {
        // The unit is appended here, so a ratio of "2.0" is shown as "2.0X".
        zoomRatioTxv.setText(zoomRatio + "X");
    }

    @Override
    public void setCurrentZoomRatioTxvVisibility(int visibility) {
        zoomRatioTxv.setVisibility(visibility);
    }

    /**
     * First of three chained guides: this one highlights the lock button, and its dismissal opens
     * showGuideView2, whose dismissal opens showGuideView3, which ends the chain.
     */
    public void showGuideView(){
        GuideBuilder builder = new GuideBuilder();
        // The highlight has alpha 150, a corner of 20 and padding 10 around the target;
        // SimpleComponent supplies the overlay content.
        builder.setTargetView(lockBtn)
                .setAlpha(150)
                .setHighTargetCorner(20)
                .setHighTargetPadding(10);
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {
                showGuideView2();
            }
        });
        SimpleComponent simpleComponent = new SimpleComponent();
        builder.addComponent(simpleComponent);
        builder.createGuide().show(NZPreviewActivity.this);
    }

    public void showGuideView2() {
        GuideBuilder builder = new GuideBuilder();
        // The second guide highlights the center image with the same alpha, corner and padding,
        // and shows ControlComponent.
        builder.setTargetView(centerImv)
                .setAlpha(150)
                .setHighTargetCorner(20)
                .setHighTargetPadding(10);
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {
                showGuideView3();
            }
        });
        ControlComponent controlComponent = new ControlComponent();
        builder.addComponent(controlComponent);
        builder.createGuide().show(NZPreviewActivity.this);
    }

    public void showGuideView3() {
        GuideBuilder builder = new GuideBuilder();
        // The third guide also targets the center image but sets overlay-target instead of a
        // corner; its empty onDismiss ends the sequence.
        builder.setTargetView(centerImv)
                .setAlpha(150)
                .setOverlayTarget(true)
                .setHighTargetPadding(10);
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {

            }
        });
        MutiComponent component = new MutiComponent();
        builder.addComponent(component);
        builder.createGuide().show(NZPreviewActivity.this);
    }
}
