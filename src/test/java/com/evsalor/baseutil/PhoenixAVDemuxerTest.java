/*
 * Tests PhoenixAVDemuxer on a small transport stream shipped as a resource. init returns 0, the
 * stream info describes H.264 at 64x48 with sps and pps, and getNextFrame yields frames until it
 * returns null. A missing file gives a non-zero init and null from both getters. testFile copies
 * the resource under external storage, where execute reads it, and execute is checked through the
 * log Robolectric captures.
 */
package com.evsalor.baseutil;

import android.os.Environment;

import com.evsalor.baseutil.mediacodec.PhoenixAVDemuxer;
import com.evsalor.baseutil.mediacodec.PhoenixFrameBuffer;
import com.evsalor.baseutil.mediacodec.PhoenixStreamInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhoenixAVDemuxerTest {
    private static final String NAME = "00000000_v37_test.ts";

    /** The test stream, 5 H.264 frames of 64x48, where execute looks for it. */
    private static String testFile() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "ffmpegtest/" + NAME);
        // Files.copy without options throws if the target exists, so each test calls testFile only
        // once.
        file.getParentFile().mkdirs();
        try (InputStream in = PhoenixAVDemuxerTest.class.getResourceAsStream("/" + NAME)) {
            Files.copy(in, file.toPath());
        }
        return file.getPath();
    }

    @Test
    public void givesStreamInfoThenFramesUntilTheEnd() throws Exception {
        PhoenixAVDemuxer demuxer = new PhoenixAVDemuxer();
        assertEquals(0, demuxer.init(testFile()));
        PhoenixStreamInfo info = demuxer.getStreamInfo();
        // The info text doubles as the failure message, showing what was parsed when the check
        // fails.
        assertTrue(info.toString(), info.toString().contains("codec=h264, width=64, height=48, sps=67"));
        assertTrue(info.toString().contains("pps=68"));
        PhoenixFrameBuffer first = demuxer.getNextFrame();
        // The first frame returned is a key frame.
        assertTrue(first.toString().contains("key_frame=true"));
        int frames = 1;
        while (demuxer.getNextFrame() != null) {
            frames++;
        }
        // The first frame plus every further non-null one add up to 5.
        assertEquals(5, frames);
        demuxer.uninit();

        PhoenixAVDemuxer missing = new PhoenixAVDemuxer();
        // Any non-zero code counts as failure, and afterwards both getters return null rather than
        // throwing.
        assertNotEquals(0, missing.init("/no/such/file.ts"));
        assertNull(missing.getStreamInfo());
        assertNull(missing.getNextFrame());
    }

    @Test
    public void executeLogsEveryFrameOfTheTestFile() throws Exception {
        testFile();
        // With no arguments, execute uses the file testFile just copied and returns 0.
        assertEquals(0, PhoenixAVDemuxer.execute(new String[0]));
        List<String> logs = ShadowLog.getLogsForTag("PhoenixAVDemuxer").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(logs.get(0).startsWith("streamInfo: PhoenixStreamInfo{video_format=VideoFormat{codec=h264"));
        assertEquals(5, logs.stream().filter(l -> l.startsWith("frameInfo: PhoenixFrameBuffer{")).count());
        // One log line per frame, then a final "frameInfo: null" at the end of the stream.
        assertEquals("frameInfo: null", logs.get(logs.size() - 1));
    }
}
