package com.tinyai.libmediacomponent.components.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tinyai.libmediacomponent.engine.streaming.MediaStreamPlayer;

/**
 * Stand-in for the vendor's player view (a renderer, not to be had): it renders no video, and
 * shows as text which stream it would play, with which render type, and whether it is started.
 */
public class PreviewPlayerView extends TextView {
    private MediaStreamPlayer stream;
    private int renderType;
    private boolean started;

    public PreviewPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        show();
    }

    public void setAlwaysHideBar(boolean alwaysHideBar) {
    }

    public void enableZoom(boolean enable) {
    }

    public void setRenderType(int renderType) {
        this.renderType = renderType;
        show();
    }

    public void setStream(MediaStreamPlayer stream) {
        this.stream = stream;
        started = false;
        show();
    }

    public void startPreview() {
        started = stream != null;
        show();
    }

    public void stopPreview() {
        started = false;
        show();
    }

    private void show() {
        setText("stream " + stream + ", render type " + renderType + (started ? ", started" : ", stopped"));
    }
}
