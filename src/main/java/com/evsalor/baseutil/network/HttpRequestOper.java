/*
 * Wraps one shared OkHttpClient to provide a blocking GET, an asynchronous file download and an
 * asynchronous multipart upload, with progress reported through ProgressListener. The download
 * copies the response body into a file in 4096-byte chunks and reports onStart, onProgress and
 * onStop as it goes. The upload wraps the file in ProgressBody, whose writeTo reports progress
 * while OkHttp sends the request body. Both asynchronous callbacks run on OkHttp worker threads,
 * not on the caller's thread.
 */
package com.evsalor.baseutil.network;

import com.evsalor.baseutil.log.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class HttpRequestOper {
    private static final String TAG = "HttpRequestOper";
    /**
     * A single static client, so every call and every instance shares its connection pool and its
     * default timeouts.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Blocks the calling thread, so it cannot run on the Android main thread; returns null if
     * execute throws IOException, and the caller must close any response it gets back.
     */
    public static Response getRequestSync(String url) {
        AppLog.d(TAG,"start getRequestSync url=" + url);
        final Request request = new Request.Builder()
                .url(url)
                .build();
        Call call = okHttpClient.newCall(request);

        Response response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        AppLog.d(TAG,"end getRequestSync");
        return response;
    }

    /**
     * Returns at once; the listener is called later from an OkHttp thread.
     */
    public void downloadFile(String url, final String filePath, final ProgressListener progressListener) {
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                AppLog.e(TAG, "downloadFile: " + e.getMessage());

                // onStop(0, 0) reports a failure before any bytes arrived.
                progressListener.onStop(0, 0);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                AppLog.d(TAG, "response.headers(): " + response.headers().toString());
                AppLog.d(TAG, "response.code(): " + response.code());
                AppLog.d(TAG, "response.message(): " + response.message());
                AppLog.d(TAG, "response.isSuccessful(): " + response.isSuccessful());
                AppLog.d(TAG, "response.toString(): " + response.toString());

                if (response.isSuccessful()) {
                    AppLog.d(TAG, "response.body(): " + response.body());
                    AppLog.d(TAG, "response.body().contentLength(): " + response.body().contentLength());
                    AppLog.d(TAG, "response.body().contentType(): " + response.body().contentType());

                    InputStream is = response.body().byteStream();
                    // Opening the file without append truncates any existing file at filePath
                    // before the copy starts.
                    FileOutputStream out = new FileOutputStream(filePath);

                    // so to avoid int overflow
                    long length = 0, total = 0;
                    // OkHttp reports -1 when the length is unknown, so onStart and onProgress can
                    // receive a total of -1.
                    total = response.body().contentLength();
                    progressListener.onStart(total);

                    try {
                        byte[] bytes = new byte[4096];
                        int len = 0;
                        // Each chunk is written and flushed, and progress is cumulative: after
                        // three full 4096-byte reads, length is 12,288.
                        while ((len = is.read(bytes)) != -1) {
                            out.write(bytes, 0, len);
                            out.flush();

                            length += len;
                            if (progressListener != null) {
                                progressListener.onProgress(length, total);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.e(TAG, "downloadFile: " + e.getClass().getSimpleName() + ", " + e.getMessage());
                        // The exception is rethrown after logging so OkHttp sees the failure; the
                        // finally block still closes the file and the response and reports onStop
                        // with the partial length.
                        throw e;
                    } finally {
                        out.close();
                        response.close();
                        progressListener.onStop(length, total);
                    }
                } else {
                    // An error status ends the download with nothing received.
                    response.close();
                    progressListener.onStop(0, 0);
                }
            }
        });
    }

    /**
     * The form part is named "uploadFile" and carries the text after the last "/", so
     * "/sdcard/a/b.jpg" is sent as "b.jpg", with its media type fixed to image/jpeg and the
     * request sent with PUT.
     */
    public void uploadFile(String url, String filePath, final ProgressListener progressListener) {
        RequestBody multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("uploadFile", filePath.substring(filePath.lastIndexOf("/") + 1),
                        new ProgressBody(MediaType.parse("image/jpeg"), new File(filePath), progressListener))
                .build();
        Request request = new Request.Builder().url(url).put(multipartBody).build();

        AppLog.e(TAG, "okHttpClient connectTimeoutMillis: " + okHttpClient.connectTimeoutMillis()
                + ", writeTimeoutMillis: " + okHttpClient.writeTimeoutMillis());
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                AppLog.e(TAG, "uploadFile: " + e.getMessage() + ", " + e.getCause());

                progressListener.onStop(0, 0);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                AppLog.d(TAG, "response.headers(): " + response.headers().toString());
                AppLog.d(TAG, "response.code(): " + response.code());
                AppLog.d(TAG, "response.message(): " + response.message());
                AppLog.d(TAG, "response.isSuccessful(): " + response.isSuccessful());
                AppLog.d(TAG, "response.toString(): " + response.toString());

                if (response.isSuccessful()) {
                    AppLog.d(TAG, "response.body(): " + response.body());
                    // string() reads the whole body and closes it; on this path onStop came from
                    // ProgressBody.writeTo while the body was being sent.
                    AppLog.d(TAG, "response.body().string(): " + response.body().string());
                    AppLog.d(TAG, "response.body().contentLength(): " + response.body().contentLength());
                    AppLog.d(TAG, "response.body().contentType(): " + response.body().contentType());
                } else {
                    response.close();
                    progressListener.onStop(0, 0);
                }
            }
        });
    }

    /**
     * Inner (non-static) class, so an instance can only be created through an HttpRequestOper
     * instance.
     */
    public class ProgressBody extends RequestBody {
        public final int SEGMENT_SIZE = 4096;
        protected File file;
        protected ProgressListener listener;
        protected MediaType contentType;

        protected ProgressBody() {
        }

        public ProgressBody(MediaType contentType, File file, ProgressListener listener) {
            this.file = file;
            this.contentType = contentType;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return contentType;
        }

        @Override
        public long contentLength() {
            // Reads the file's size each time it is called.
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = 0;
            Source source = null;

            try {
                source = Okio.source(file);
                listener.onStart(contentLength());

                long read;
                // Each read moves at most SEGMENT_SIZE bytes from the file into the sink's buffer,
                // and the flush pushes them out before progress is reported; -1 marks the end of
                // the file.
                while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                    total += read;
                    sink.flush();
                    listener.onProgress(total, contentLength());
                }
            } finally {
                // Runs even if the transfer throws: the source is closed and onStop reports
                // however many bytes were sent.
                Util.closeQuietly(source);
                listener.onStop(total, contentLength());
            }
        }
    }

    /**
     * onStart comes once with the total length, onProgress carries the cumulative count, and
     * onStop carries the final count, which is (0, 0) on a failed request.
     */
    public interface ProgressListener {
        void onStart(long totalLength);
        void onProgress(long progress, long totalLength);
        void onStop(long progress, long totalLength);
    }
}
