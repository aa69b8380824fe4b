/*
 * Covers NetworkPerformanceTest and its helpers. It checks a ping of loopback, the parsing of ping
 * output into NetworkReachability, byte formatting in ConvertTools, and throttled download and
 * upload speed tests against MockWebServer. Listener stores each progress line and the onStop
 * argument and opens a latch on onStop, so asynchronous tests can await it. The ping is checked
 * without awaiting because it returns its result directly.
 */
package com.evsalor.baseutil;

import com.evsalor.baseutil.convert.ConvertTools;
import com.evsalor.baseutil.network.NetworkPerformanceTest;
import com.evsalor.baseutil.network.NetworkReachability;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkTestsTest {
    private final MockWebServer server = new MockWebServer();

    /** Records the progress lines and the onStop argument ("stopped" stands for none yet). */
    static class Listener implements NetworkPerformanceTest.NetWorkTestProgressListener {
        final List<String> lines = new CopyOnWriteArrayList<>();
        final CountDownLatch stopped = new CountDownLatch(1);
        /**
         * Volatile because onStop may run on a worker thread. Starting as "stopped" rather than
         * null lets a test tell "onStop got null" apart from "onStop never ran".
         */
        volatile Object result = "stopped";

        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(String content) {
            lines.add(content);
        }

        @Override
        public void onStop(Object networkReachability) {
            result = networkReachability;
            stopped.countDown();
        }

        Listener await() throws InterruptedException {
            assertTrue(stopped.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void pingOfLoopbackReportsEachReplyAndFailedPingGivesNull() {
        Listener listener = new Listener();
        // The arguments are a 56-byte packet size and a count of 2.
        NetworkReachability reachability = new NetworkPerformanceTest().ping("127.0.0.1", 56, 2, listener);
        assertNotNull(reachability);
        assertEquals(2, reachability.getPacketReceived());
        assertEquals(0.0, reachability.getPacketLoss(), 0);
        // Each reply becomes one line numbered from 1 of the count, with size, ttl and rtt.
        assertTrue(listener.lines.get(0).startsWith("1/2 size = 56 byte, ttl = 64, rtt = "));
        assertEquals(64, reachability.getTtl());
        assertEquals(2, listener.lines.size());
        // onStop receives the same object that ping returns.
        assertEquals(reachability, listener.result);

        Listener failed = new Listener();
        // A negative size makes the ping fail. result changing from "stopped" to null shows that
        // onStop did run, with null.
        assertNull(new NetworkPerformanceTest().ping("127.0.0.1", -1, 1, failed));
        assertNull(failed.result);
    }

    @Test
    public void reachabilityParsesThePingSummary() {
        NetworkReachability r = new NetworkReachability(Arrays.asList(
                "10 packets transmitted, 9 received, 10% packet loss, time 74ms",
                "64 bytes from 10.0.0.9: icmp_seq=1 ttl=55 time=47.6 ms",
                "rtt min/avg/max/mdev = 47.633/56.788/74.230/8.889 ms"));
        // Worked example: 10 transmitted, 9 received, loss 10.0 because it is a double, time 74
        // from "74ms", and ttl 55 taken from the reply line.
        assertEquals("10 9 10.0 74 55", r.getPacketTransmitted() + " " + r.getPacketReceived() + " " + r.getPacketLoss() + " " + r.getTime() + " " + r.getTtl());
        // min, avg, max and mdev become min, avg and max RTT and the jitter, and the delay repeats
        // the average. 74.230 prints as 74.23 because it is a double.
        assertEquals("47.633 56.788 74.23 8.889 56.788", r.getMinRTT() + " " + r.getAvgRTT() + " " + r.getMaxRTT() + " " + r.getJitter() + " " + r.getDelay());
    }

    @Test
    public void speedTextIsBinaryWithOneDecimal() {
        // Units are powers of 1024 with one decimal, for example 3436354437 / 1024³ ≈ 3.2 and
        // 524288 / 1024 = 512.0. Values under 1024 stay whole bytes.
        assertEquals("3.2GB", ConvertTools.ByteConversionGBMBKB(3436354437L));
        assertEquals("1.9MB", ConvertTools.ByteConversionGBMBKB(1992294));
        assertEquals("512.0KB", ConvertTools.ByteConversionGBMBKB(524288));
        assertEquals("100B", ConvertTools.ByteConversionGBMBKB(100));
    }

    @Test
    public void downloadAndUploadTestsEndWithTheAverageSpeed() throws Exception {
        // 400 KiB are sent as 100 KiB every 250 ms, so the download takes about a second and
        // produces several progress lines.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[400 * 1024]))
                .throttleBody(100 * 1024, 250, TimeUnit.MILLISECONDS));
        Listener download = new Listener();
        new NetworkPerformanceTest().downloadTest(RuntimeEnvironment.getApplication(), server.url("/d").toString(), download);
        // The final result is a speed with one decimal, in KB/S or MB/S.
        assertTrue(String.valueOf(download.await().result).matches("\\d+\\.\\d(K|M)B/S"));
        assertTrue(download.lines.size() >= 3);
        // The summary line gives the size as 400.0KB, which is 409600 bytes / 1024.
        assertTrue(download.lines.get(download.lines.size() - 1).startsWith("Download size: 400.0KB, time: "));

        // An empty 200 response is enough to accept the upload.
        server.enqueue(new MockResponse());
        Listener upload = new Listener();
        new NetworkPerformanceTest().uploadTest(RuntimeEnvironment.getApplication(), server.url("/u").toString(), upload);
        assertTrue(String.valueOf(upload.await().result).matches("\\d+\\.\\d(K|M)B/S"));
        assertTrue(upload.lines.get(upload.lines.size() - 1).startsWith("Upload size: 400.0KB, time: "));
    }

    @Test
    public void failedDownloadTestStopsWithNull() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        Listener listener = new Listener();
        new NetworkPerformanceTest().downloadTest(RuntimeEnvironment.getApplication(), server.url("/d").toString(), listener);
        // An HTTP error ends the download test with onStop(null) rather than a speed.
        assertNull(listener.await().result);
    }
}
