/*
 * Carries one frame's metadata, with field names matching the demuxer's JSON keys, together with
 * its bytes.
 */
package com.evsalor.baseutil.mediacodec;

/**
 * One demuxed frame: the fields the native demuxer reports as JSON, and the buffer its bytes were
 * copied into (the first size bytes are the frame).
 */
public class PhoenixFrameBuffer {
    private int stream_index;
    private long pts;
    private long dts;
    /**
     * size may be smaller than buffer.length when the buffer is reused.
     */
    private int size;
    private boolean key_frame;
    private byte[] buffer;

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    /**
     * Leaves out the frame bytes, so logging a frame stays short.
     */
    @Override
    public String toString() {
        return "PhoenixFrameBuffer{stream_index=" + stream_index + ", pts=" + pts + ", dts=" + dts
                + ", size=" + size + ", key_frame=" + key_frame + '}';
    }
}
