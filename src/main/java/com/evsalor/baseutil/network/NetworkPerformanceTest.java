/*
 * Measures network quality in three ways and reports each through a NetWorkTestProgressListener,
 * which gets onStart, then progress text lines, then onStop. ping runs the system ping command on
 * the caller's thread. It turns each reply line into a progress string and hands the lines after
 * the statistics header to NetworkReachability for parsing. downloadTest and uploadTest start a
 * transfer through HttpRequestOper and a fixed-delay timer. The transfer callback writes the byte
 * count, and every 500 ms the timer turns it into a size and speed line. The transfer's onStop
 * cancels the timer, sends one last progress line and passes the average speed as a string. The
 * transfer tests share preTime and the byte counters as instance fields, which each test resets
 * when it starts.
 */
package com.evsalor.baseutil.network;

import android.content.Context;

import com.evsalor.baseutil.ThreadPoolUtils;
import com.evsalor.baseutil.convert.ConvertTools;
import com.evsalor.baseutil.log.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NetworkPerformanceTest {
    private static final String TAG = "NetworkPerformanceTest";

    /**
     * Example output: "2/10 size = 56 byte, ttl = 48, rtt = 309.0 ms".
     */
    public static final String PING_TEST_INFO_FORMAT = "%d/%d size = %d byte, ttl = %d, rtt = %.1f ms";
    /**
     * Single-value formats with one decimal; in the loss format %% prints a literal percent sign,
     * so 2.5 gives "2.5%".
     */
    public static final String PING_TEST_INFO_JITTER_FORMAT = "%.1f ms";
    public static final String PING_TEST_INFO_DELAY_FORMAT = "%.1f ms";
    public static final String PING_TEST_INFO_LOSS_FORMAT = "%.1f%%";

    /**
     * The %s slots take strings from ConvertTools.ByteConversionGBMBKB, the format appends "/S"
     * after the speed, and time is milliseconds since the test started.
     */
    public static final String DOWNLOAD_TEST_INFO_FORMAT = "Download size: %s, time: %d ms, speed: %s/S";
    public static final String UPLOAD_TEST_INFO_FORMAT = "Upload size: %s, time: %d ms, speed: %s/S";

    /**
     * Callback contract used below: onStart once at entry, onProgress with formatted text, and
     * onStop with the result. For ping the result is a NetworkReachability or null; for the
     * transfer tests it is an average-speed string or null.
     */
    public interface NetWorkTestProgressListener{
        void onStart();
        void onProgress(String content);
        void onStop(Object result);
    }

    /**
     * Runs the system ping command and collects the summary lines printed after the statistics header.
     *
     * @param ip    target host
     * @param size  packet size in bytes
     * @param count number of packets to send
     * @return the parsed result, or null if ping failed
     */
    public NetworkReachability ping(String ip, int size, int count, NetWorkTestProgressListener listener){
        // Blocks until the ping process ends its output and exits, so every listener call arrives
        // on the caller's thread.
        if (listener != null)
            listener.onStart();
        AppLog.d(TAG, "Ping onStart");
        String result = null;
        NetworkReachability networkReachability = null;
        List<String> statistics = new ArrayList<>();
        try {
            // Builds a command such as "ping -s 56 -c 10 host"; Runtime.exec splits this string on
            // whitespace into arguments.
            String pingCmd = String.format("ping -s %d -c %d %s", size, count, ip);
            Process p = Runtime.getRuntime().exec(pingCmd);
            AppLog.d(TAG, "Ping Cmd: " + pingCmd);
            InputStream input  = p.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            int ttlTotal = 0;
            int index = 0;
            AppLog.d(TAG, "---- ping[" + ip + "] result content ----");
            // Stderr is drained on its own thread so ping is not stalled by a full error pipe
            // while this thread reads stdout; error lines are only logged.
            final InputStream errorStream = p.getErrorStream();
            new Thread() {
                @Override
                public void run() {
                    BufferedReader error = new BufferedReader(new InputStreamReader(errorStream));
                    try {
                        String line;
                        while ((line = error.readLine()) != null) {
                            AppLog.e(TAG, "Ping onProgress error: " + line);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        AppLog.e(TAG, "Ping onProgress IOException: " + e.getMessage());
                    }
                }
            }.start();
            // lines are collected only after the statistics header has been seen
            boolean isParsing = false;
            // Reads stdout until end of stream, which comes when ping closes its output; empty
            // lines are logged and skipped.
            while (true) {
                String content = in.readLine();

                if (content != null) {
                    if (!content.isEmpty()) {
                        AppLog.d(TAG, "---- " + content + " ----");
                        // e.g. "64 bytes from <host>: icmp_seq=2 ttl=48 time=309 ms"
                        double rtt = 0;
                        int ttl = 0;
                        // Splitting a reply on spaces gives tokens such as "ttl=48" and
                        // "time=309", so for the example above ttl becomes 48 and rtt 309.0.
                        // Tokens are tested for "ttl" before "time".
                        if(content.contains("ttl")){
                            String[] items = content.split(" ");
                            for(String value : items){
                                if(value.contains("ttl")){
                                    ttl = Integer.parseInt(value.split("=")[1]);
                                }else if(value.contains("time")){
                                    rtt = Double.parseDouble(value.split("=")[1]);
                                }
                            }
                            // ttlTotal and index count only lines containing "ttl", so the TTL
                            // stored later is the integer mean of those values, e.g. 48 and 50
                            // over 2 replies give 49.
                            ttlTotal += ttl;

                            index++;
                            // index counts reply lines seen, not icmp_seq, so with lost packets
                            // the first figure runs behind the packet number.
                            String info = String.format(PING_TEST_INFO_FORMAT, index, count, size, ttl, rtt);
                            if (listener != null)
                                listener.onProgress(info);
                            AppLog.d(TAG, "Ping onProgress： " + info);
                        }

                        // This check comes before the header test, so the header line itself is
                        // not stored; only the lines after it reach NetworkReachability.
                        if(isParsing){
                            statistics.add(content);
                        }

                        if( content.contains("statistics")){
                            isParsing = true;
                        }


                    }else{
                        AppLog.e(TAG, "Ping onProgress： content.isEmpty()");
                    }
                }else{
                    break;
                }
            }

            // 返回1，说明你PING的网址是不通的。
            // 返回0，说明PING通。
            int status = p.waitFor();

            AppLog.e(TAG, "Ping p.waitFor()： " + status);// 0 success,1 failure.

            // On a zero exit status the statistics lines are parsed, and the averaged TTL from the
            // reply lines replaces any ttl the parser found.
            if (status == 0) {

                result = "success";

                networkReachability = new NetworkReachability(statistics);

                networkReachability.setTtl(ttlTotal/index);
            } else {
                // A non-zero status leaves networkReachability null.
                result = "failed";
            }

        } catch (IOException e) {
            // result only feeds the log here; the method then returns null.
            result = "IOException";
        } catch (InterruptedException e) {
            result = "InterruptedException";
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        } finally {
            // finally makes onStop fire once on every way out of the try, with null whenever
            // parsing did not complete.
            AppLog.d(TAG, "---- ping[" + ip + "] result = " + result + " ----");
            if (listener != null)
                listener.onStop(networkReachability);

            AppLog.d(TAG, "Ping onStop： " + networkReachability);
        }
        return networkReachability;
    }

    /**
     * Both transfer tests hand this same path in the external cache directory to HttpRequestOper.
     */
    private final String TEST_FILE_NAME = "networkTest.jpg";
    /**
     * Time of the last speed sample; the final sample in onStop measures its interval from here.
     */
    private long preTime;
    /**
     * Byte counts at the last sample; each speed figure is the growth since then.
     */
    private long preDownloadSize = 0;
    private long preUploadSize = 0;

    /**
     * Written by the transfer callbacks and read by the timer task on the pool thread.
     */
    private long downloadSize = 0;
    private long uploadSize = 0;
    /**
     * Timer period in ms; the timer's speed formula assumes exactly this gap between samples.
     */
    private final long SPEED_INTERVAL = 500;// 500ms

    public void downloadTest(Context context, String url, NetWorkTestProgressListener listener){
        if (listener != null)
            listener.onStart();

        // Target file for the download, in the app's external cache directory.
        final String filePath = context.getExternalCacheDir().getAbsolutePath() + "/" + TEST_FILE_NAME;

        HttpRequestOper httpRequestOper = new HttpRequestOper();

        // Counters are reset so a second test on the same instance starts from zero.
        downloadSize = 0;
        preDownloadSize = 0;

        long startTime = System.currentTimeMillis();
        preTime = startTime;

        Runnable runnable = new Runnable() {
            //每次执行定时器，都会进入run方法
            @Override
            public void run() {
                // Bytes gained since the previous tick are scaled to per second using the nominal
                // 500 ms period, e.g. 250,000 new bytes give 250000*1000/500 = 500,000 bytes/s.
                long speed = (downloadSize - preDownloadSize) * 1000 / SPEED_INTERVAL;
                String speedStr = ConvertTools.ByteConversionGBMBKB(speed);
                String sizeStr = ConvertTools.ByteConversionGBMBKB(downloadSize);
                long elapsedTime = System.currentTimeMillis() - startTime;

                // Moving the baseline here makes the next tick measure only its own interval.
                preDownloadSize = downloadSize;
                String downloadTestInfo = String.format(DOWNLOAD_TEST_INFO_FORMAT, sizeStr, elapsedTime, speedStr);
                if (listener != null)
                    listener.onProgress(downloadTestInfo);
                // Marks this sample so onStop can measure the final partial interval from it.
                preTime = System.currentTimeMillis();
                AppLog.d(TAG, "onProgress： " + downloadTestInfo);


            }
        };
        // Initial delay 0 reports right away.
        final ScheduledFuture<?> future = ThreadPoolUtils.getInstance().scheduleWithFixedDelay(runnable, 0, SPEED_INTERVAL, TimeUnit.MILLISECONDS);


        // These callbacks only record byte counts; all reporting is done by the timer and by
        // onStop.
        httpRequestOper.downloadFile(url, filePath, new HttpRequestOper.ProgressListener() {
            @Override
            public void onStart(long contentLength) {
                AppLog.d(TAG, "downloadFile onStart： " + contentLength);

            }

            @Override
            public void onProgress(long currBytes, long totalBytes) {
                // Only the running count is kept; totalBytes is not used here.
                downloadSize = currBytes;
            }

            @Override
            public void onStop(long bytes, long totalBytes) {
                AppLog.d(TAG, "downloadFile onStop： " + bytes);

                // Cancels further timer runs before the final report, so no periodic line follows
                // the summary.
                if (future != null && !future.isCancelled()) {
                    future.cancel(true);
                }
                // Only a positive total is treated as a finished transfer; otherwise the else
                // branch reports null.
                if (totalBytes > 0) {
                    downloadSize = bytes;

                    // Final partial interval measured from preTime, e.g. 120,000 bytes in 240 ms
                    // give 120000*1000/240 = 500,000 bytes/s. The extra line is skipped when no
                    // time has passed since the last tick, which also avoids dividing by zero.
                    long bytesOfSpeed = downloadSize - preDownloadSize;
                    long currTimeMillis = System.currentTimeMillis();
                    long timeOfSpeed = currTimeMillis - preTime;

                    if (timeOfSpeed > 0){
                        long elapsedTime = currTimeMillis - startTime;
                        preTime = currTimeMillis;

                        long speed = bytesOfSpeed * 1000 / timeOfSpeed;
                        String speedStr = ConvertTools.ByteConversionGBMBKB(speed);
                        String sizeStr = ConvertTools.ByteConversionGBMBKB(downloadSize);

                        preDownloadSize = downloadSize;

                        String downloadTestInfo = String.format(DOWNLOAD_TEST_INFO_FORMAT, sizeStr, elapsedTime, speedStr);
                        if (listener != null)
                            listener.onProgress(downloadTestInfo);
                        AppLog.d(TAG, "onProgress： " + downloadTestInfo);
                    }

                    // Average over the whole test, e.g. 5,000,000 bytes in 10,000 ms give 500,000
                    // bytes/s, passed to onStop as the converted string with "/S" appended.
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    long aveSpeed = downloadSize * 1000 / elapsedTime;
                    String avgSpeedStr = ConvertTools.ByteConversionGBMBKB(aveSpeed);
                    String speedStr = avgSpeedStr+"/S";

                    AppLog.d(TAG, "downloadFile onStop avgSpeed： " + speedStr);
                    if(listener != null)
                        listener.onStop(speedStr);
                }else {
                    // A non-positive total is reported as onStop(null), without a final progress
                    // line.
                    if(listener != null)
                        listener.onStop(null);
                }
            }
        });
    }

    /**
     * Mirrors downloadTest with the upload counters; the timer and final-sample arithmetic work
     * the same way.
     */
    public void uploadTest(Context context, String url, NetWorkTestProgressListener listener){
        if (listener != null)
            listener.onStart();

        final String filePath = context.getExternalCacheDir().getAbsolutePath() + "/" + TEST_FILE_NAME;

        HttpRequestOper httpRequestOper = new HttpRequestOper();

        uploadSize = 0;
        preUploadSize = 0;

        // Captured by both the timer task and the listener, so elapsed time is always measured
        // from this point.
        final long startTime = System.currentTimeMillis();
        preTime = startTime;

        Runnable runnable = new Runnable() {
            //每次执行定时器，都会进入run方法
            @Override
            public void run() {
                // Same per-second scaling over the nominal 500 ms period as in downloadTest.
                long speed = (uploadSize - preUploadSize) * 1000 / SPEED_INTERVAL;
                String speedStr = ConvertTools.ByteConversionGBMBKB(speed);
                String sizeStr = ConvertTools.ByteConversionGBMBKB(uploadSize);
                long elapsedTime = System.currentTimeMillis() - startTime;

                preUploadSize = uploadSize;
                String uploadTestInfo = String.format(UPLOAD_TEST_INFO_FORMAT, sizeStr, elapsedTime, speedStr);
                if (listener != null)
                    listener.onProgress(uploadTestInfo);
                AppLog.d(TAG, "onProgress： " + uploadTestInfo);

                preTime = System.currentTimeMillis();
            }
        };
        // Starts with no delay, so the first tick reports zero size and speed because both
        // counters were just reset.
        final ScheduledFuture<?> future = ThreadPoolUtils.getInstance().scheduleWithFixedDelay(runnable, 0, SPEED_INTERVAL, TimeUnit.MILLISECONDS);

        httpRequestOper.uploadFile(url, filePath, new HttpRequestOper.ProgressListener() {
            @Override
            public void onStart(long contentLength) {
                AppLog.d(TAG, "uploadFile onStart： " + contentLength);
            }

            @Override
            public void onProgress(long currBytes, long totalBytes) {
                // Only the running count is kept for the timer to sample.
                uploadSize = currBytes;

            }

            @Override
            public void onStop(long bytes, long totalBytes) {
                AppLog.d(TAG, "uploadFile onStop： " + bytes);

                // Stops the periodic reports before the final summary is sent.
                if (future != null && !future.isCancelled()) {
                    future.cancel(true);
                }

                // A positive total means the upload finished and gets a final line plus an
                // average.
                if (totalBytes > 0) {
                    uploadSize = bytes;
                    // Bytes sent since the last tick; divided by the time since preTime when that
                    // is positive.
                    long bytesOfSpeed = uploadSize - preUploadSize;
                    long currTimeMillis = System.currentTimeMillis();
                    long timeOfSpeed = currTimeMillis - preTime;

                    if (timeOfSpeed > 0) {
                        long elapsedTime = currTimeMillis - startTime;
                        preTime = currTimeMillis;

                        long speed = bytesOfSpeed * 1000 / timeOfSpeed;
                        String speedStr = ConvertTools.ByteConversionGBMBKB(speed);
                        String sizeStr = ConvertTools.ByteConversionGBMBKB(uploadSize);

                        preUploadSize = uploadSize;

                        String uploadTestInfo = String.format(UPLOAD_TEST_INFO_FORMAT, sizeStr, elapsedTime, speedStr);
                        if (listener != null)
                            listener.onProgress(uploadTestInfo);
                        AppLog.d(TAG, "onProgress： " + uploadTestInfo);
                    }

                    // Whole-test average in bytes per second, converted and suffixed with "/S" for
                    // onStop.
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    long aveSpeed = uploadSize * 1000/ elapsedTime;

                    String avgSpeedStr = ConvertTools.ByteConversionGBMBKB(aveSpeed);
                    String speedStr = avgSpeedStr+"/S";
                    AppLog.d(TAG, "uploadFile onStop avgSpeed： " + speedStr);
                    if(listener != null)
                        listener.onStop(speedStr);
                }else {
                    // A non-positive total reports null without a final line, matching
                    // downloadTest.
                    if(listener != null)
                        listener.onStop(null);
                }
            }
        });
    }
}
