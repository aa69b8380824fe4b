/*
 * Models the demuxer's stream description; only the video format is read from it, and its
 * parameter sets can be printed for logging.
 */
package com.evsalor.baseutil.mediacodec;

/**
 * Stream info read by Gson from the native demuxer's JSON; the SPS and PPS are attached after.
 */
public class PhoenixStreamInfo {
    /**
     * Null when the JSON has no video_format key.
     */
    private VideoFormat video_format;

    public VideoFormat getVideo_format() {
        return video_format;
    }

    @Override
    public String toString() {
        return "PhoenixStreamInfo{video_format=" + video_format + '}';
    }

    public static class VideoFormat {
        private String codec;
        private int width;
        private int height;
        /**
         * sps and pps stay null until their setters are called.
         */
        private byte[] sps;
        private byte[] pps;

        public void setSps(byte[] sps) {
            this.sps = sps;
        }

        public void setPps(byte[] pps) {
            this.pps = pps;
        }

        @Override
        public String toString() {
            return "VideoFormat{codec=" + codec + ", width=" + width + ", height=" + height
                    + ", sps=" + hex(sps) + ", pps=" + hex(pps) + '}';
        }

        /**
         * Renders each byte as two lowercase hex digits with no separator; for example, bytes 0x00
         * and 0xff print as "00ff", because the formatter treats a negative byte as unsigned. A
         * null array gives an empty string.
         */
        private static String hex(byte[] bytes) {
            StringBuilder builder = new StringBuilder();
            if (bytes != null) {
                for (byte b : bytes) {
                    builder.append(String.format("%02x", b));
                }
            }
            return builder.toString();
        }
    }
}
