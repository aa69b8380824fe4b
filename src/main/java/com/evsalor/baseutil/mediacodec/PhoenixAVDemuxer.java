/*
 * Java wrapper around a native demuxer object, which it holds as a long handle created by
 * nativeNewAVDemuxer. Callers construct it, call init with an input file, read getStreamInfo, then
 * call getNextFrame until it returns null, and call uninit when done; the native object itself is
 * freed in finalize. The native calls return metadata as JSON, which Gson parses, and they fill
 * byte arrays supplied by the caller, which are then attached to the parsed objects.
 */
package com.evsalor.baseutil.mediacodec;

import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;

public class PhoenixAVDemuxer {
    private static final String TAG = "PhoenixAVDemuxer";
    static {
        System.loadLibrary("ffmpeg");
        System.loadLibrary("Phoenix_libCodec");
    }

    private native long nativeNewAVDemuxer(boolean logEnable);
    private native int nativeInit(long pAVDemuxer, String inputFile);
    private native void nativeUnInit(long pAVDemuxer);
    private native String nativeGetStreamInfo(long pAVDemuxer, byte[] sps, byte[] pps);
    private native String nativeGetNextFrame(long pAVDemuxer, byte[] buffer);
    private native void nativeDeleteAVDemuxer(long pAVDemuxer);

    /**
     * Handle to the native demuxer, passed to every native call.
     */
    private long pAVDemuxer;

    public PhoenixAVDemuxer() {
        pAVDemuxer = nativeNewAVDemuxer(false);
    }

    public PhoenixAVDemuxer(boolean logEnable) {
        pAVDemuxer = nativeNewAVDemuxer(logEnable);
    }

    @Override
    protected void finalize() {
        nativeDeleteAVDemuxer(pAVDemuxer);
        try {
            super.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public int init(String inputFile) {
        return nativeInit(pAVDemuxer, inputFile);
    }

    public void uninit() {
        nativeUnInit(pAVDemuxer);
    }

    public PhoenixStreamInfo getStreamInfo() {
        // Fresh 24-byte arrays that the native call fills in and that are then set on
        // video_format; a null or empty JSON result returns null, and those arrays are discarded.
        byte[] sps = new byte[24];
        byte[] pps = new byte[24];
        String json = nativeGetStreamInfo(pAVDemuxer, sps, pps);
        if (json == null || json.isEmpty()) {
            return null;
        }

        PhoenixStreamInfo streamInfo = new Gson().fromJson(json, PhoenixStreamInfo.class);
        streamInfo.getVideo_format().setSps(sps);
        streamInfo.getVideo_format().setPps(pps);
        return streamInfo;
    }

    public PhoenixFrameBuffer getNextFrame() {
        // 500 * 1024 = 512,000 bytes, allocated on every call so each returned frame owns its own
        // buffer; null or empty JSON means no frame, which ends the read loop.
        byte[] data = new byte[500 * 1024];
        String jsonFrame = nativeGetNextFrame(pAVDemuxer, data);
        if (jsonFrame == null || jsonFrame.isEmpty()) {
            return null;
        }

        PhoenixFrameBuffer frameBuffer = new Gson().fromJson(jsonFrame, PhoenixFrameBuffer.class);
        frameBuffer.setBuffer(data);
        return frameBuffer;
    }

    /**
     * Runs the full sequence with native logging on against a fixed file under external storage,
     * logging each frame until getNextFrame returns null, and returns 0.
     */
    public static int execute(String[] args) {
        PhoenixAVDemuxer demuxer = new PhoenixAVDemuxer(true);
        demuxer.init(Environment.getExternalStorageDirectory().getPath() + "/ffmpegtest/00000000_v37_test.ts");

        PhoenixStreamInfo streamInfo = demuxer.getStreamInfo();
        Log.i(TAG, "streamInfo: " + streamInfo);
        PhoenixFrameBuffer frameInfo;
        do {
            frameInfo = demuxer.getNextFrame();
            Log.i(TAG, "frameInfo: " + frameInfo);
        } while (frameInfo != null);

        return 0;
    }
}
