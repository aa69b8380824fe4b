/*
 * Tests HttpRequestOper against a local MockWebServer. The synchronous GET gives the Response, or
 * null once the server is down. Downloads and uploads report through ProgressListener. Recorder
 * gathers the callbacks in a thread-safe list and opens a latch on onStop, so await can block
 * until a transfer running on another thread has finished. Each test queues the server's responses
 * before issuing the matching request.
 */
package com.evsalor.baseutil;

import com.evsalor.baseutil.network.HttpRequestOper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestOperTest {
    private final MockWebServer server = new MockWebServer();

    /** Records the calls as "start N", "progress N/T", "stop N/T". */
    static class Recorder implements HttpRequestOper.ProgressListener {
        /**
         * CopyOnWriteArrayList, because callbacks arrive on the transfer thread while the test
         * thread reads the list.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        final CountDownLatch stopped = new CountDownLatch(1);

        @Override
        public void onStart(long totalLength) {
            calls.add("start " + totalLength);
        }

        @Override
        public void onProgress(long progress, long totalLength) {
            calls.add("progress " + progress + "/" + totalLength);
        }

        @Override
        public void onStop(long progress, long totalLength) {
            calls.add("stop " + progress + "/" + totalLength);
            stopped.countDown();
        }

        Recorder await() throws InterruptedException {
            // Fails the test if onStop has not come within 10 seconds, instead of hanging.
            assertTrue(stopped.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void getRequestSyncAnswersOrGivesNull() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        try (Response response = HttpRequestOper.getRequestSync(server.url("/x").toString())) {
            assertEquals("hello", response.body().string());
        }
        // With the server shut down the connection fails, and getRequestSync returns null instead
        // of throwing.
        server.shutdown();
        assertNull(HttpRequestOper.getRequestSync(server.url("/x").toString()));
    }

    @Test
    public void downloadAndUploadReportStartProgressAndStop() throws Exception {
        File file = File.createTempFile("download", ".bin");
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[10000])));
        // The instance initializer starts the download with this Recorder as the listener. The
        // chained await then waits for its onStop before the calls are read.
        List<String> calls = new Recorder() {{
            new HttpRequestOper().downloadFile(server.url("/f").toString(), file.getPath(), this);
        }}.await().calls;
        assertEquals("start 10000", calls.get(0));
        // The last progress report equals the total, 10000 of 10000, and comes just before stop.
        assertEquals("progress 10000/10000", calls.get(calls.size() - 2));
        assertEquals("stop 10000/10000", calls.get(calls.size() - 1));
        assertEquals(10000, file.length());

        server.enqueue(new MockResponse());
        calls = new Recorder() {{
            new HttpRequestOper().uploadFile(server.url("/u").toString(), file.getPath(), this);
        }}.await().calls;
        assertEquals("start 10000", calls.get(0));
        // The upload's first step is 4096 of the 10000 bytes, so it reports in steps rather than
        // once at the end.
        assertEquals("progress 4096/10000", calls.get(1));
        assertEquals("stop 10000/10000", calls.get(calls.size() - 1));
        // The first request taken is the download. The second is the upload, whose multipart body
        // names the temp file.
        server.takeRequest();
        assertTrue(server.takeRequest().getBody().readUtf8().contains("filename=\"" + file.getName() + "\""));
    }

    @Test
    public void downloadErrorStatusStops() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        Recorder recorder = new Recorder();
        new HttpRequestOper().downloadFile(server.url("/missing").toString(), File.createTempFile("missing", ".bin").getPath(), recorder);
        // A 404 yields a single stop at 0/0, with no start and no progress.
        assertEquals("[stop 0/0]", recorder.await().calls.toString());
    }
}
