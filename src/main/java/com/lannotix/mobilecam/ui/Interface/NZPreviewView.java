/*
 * Lists the screen operations that NZPreviewPresenter calls from the UI thread to show camera
 * state and preview.
 */
package com.lannotix.mobilecam.ui.Interface;

import android.view.animation.Animation;

import com.tinyai.libmediacomponent.engine.streaming.MediaStreamPlayer;

/**
 * What NZPreviewPresenter drives on the preview screen.
 */
public interface NZPreviewView {
    /**
     * The int parameters are drawable resource ids; the visibility parameters take View.VISIBLE,
     * View.GONE and so on.
     */
    void setWifiIcon(int resId);
    void setStorageStatusImvIcon(int resId);
    void setStorageStatusTxv(String status);
    void setStorageLayoutVisibility(int visibility);
    /**
     * The presenter passes an endless blink animation and calls the matching stop when the
     * condition ends.
     */
    void startStorageIconAnimation(Animation animation);
    void stopStorageIconAnimation();
    void setBatteryLayoutVisibility(int visibility);
    void setBatteryIcon(int resId);
    void startBatteryIconAnimation(Animation animation);
    void stopBatteryIconAnimation();
    void setBatteryTxv(String status);
    void setRecordingTimeVisibility(int visibility);
    void setSteeringWheelViewVisibility(int visibility);
    void setControlLayoutVisibility(int visibility);
    void setStateLayoutVisibility(int visibility);
    void setLockBtnVisibility(int visibility);
    void setLockBtnIcon(int resId);
    void setVideoRecordBtnIcon(int resId);
    void setVideoRecordPauseBtnIcon(int resId);
    void startVideoRecordPauseBtnAnimation(Animation animation);
    void stopVideoRecordPauseBtnAnimation();
    void setVideoRecordPauseBtnVisibility(int visibility);
    void setRecordingTimeTxv(String time);
    void setCaptureBtnEnability(boolean enable);
    void setSupportPreviewTxvVisibility(int visibility);
    void setCenterImgVisibility(int visibility);
    void setCenterImvClickAble(boolean clickAble);
    /**
     * The presenter reads the surface size only for logging in redrawSurface.
     */
    int getSurfaceViewWidth();
    int getSurfaceViewHeight();
    /**
     * is264 is true only when the camera reports the codec "h264"; startPreview follows this call.
     */
    void initPreviewPlayerView(MediaStreamPlayer previewStreamPlayer, boolean is264);
    void startPreview();
    void stopPreview();
    void setCurrentZoomRatioTxv(String zoomRatio);
    void setCurrentZoomRatioTxvVisibility(int visibility);
}
