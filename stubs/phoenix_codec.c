/*
 * Stand-in for the vendor's native demuxer library Phoenix_libCodec (not to be had): the six JNI
 * functions of com.evsalor.baseutil.mediacodec.PhoenixAVDemuxer over Debian's libavformat, which
 * does the demuxing. generate.sh builds it into target/native/libPhoenix_libCodec.so.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>

#define FN(name) Java_com_evsalor_baseutil_mediacodec_PhoenixAVDemuxer_##name

typedef struct {
    AVFormatContext *fmt;
    int video;
} Demuxer;

JNIEXPORT jlong JNICALL FN(nativeNewAVDemuxer)(JNIEnv *env, jobject obj, jboolean logEnable) {
    av_log_set_level(logEnable ? AV_LOG_INFO : AV_LOG_QUIET);
    return (jlong) (intptr_t) calloc(1, sizeof(Demuxer));
}

/* 0 when the file is open and has a video stream, else a negative libav error. */
JNIEXPORT jint JNICALL FN(nativeInit)(JNIEnv *env, jobject obj, jlong p, jstring inputFile) {
    Demuxer *d = (Demuxer *) (intptr_t) p;
    const char *path = (*env)->GetStringUTFChars(env, inputFile, NULL);
    int ret = avformat_open_input(&d->fmt, path, NULL, NULL);
    (*env)->ReleaseStringUTFChars(env, inputFile, path);
    if (ret < 0) return ret;
    ret = avformat_find_stream_info(d->fmt, NULL);
    if (ret >= 0) ret = d->video = av_find_best_stream(d->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    if (ret < 0) avformat_close_input(&d->fmt);
    return ret < 0 ? ret : 0;
}

JNIEXPORT void JNICALL FN(nativeUnInit)(JNIEnv *env, jobject obj, jlong p) {
    avformat_close_input(&((Demuxer *) (intptr_t) p)->fmt);
}

/* Copies the first NAL unit of the type from Annex B data into out, start code left out. */
static void copy_nal(JNIEnv *env, const uint8_t *data, int size, int type, jbyteArray out) {
    for (int i = 0; i + 3 < size; i++) {
        if (data[i] || data[i + 1] || data[i + 2] != 1 || (data[i + 3] & 0x1f) != type) continue;
        int start = i + 3, end = start + 1;
        while (end + 2 < size && (data[end] || data[end + 1] || data[end + 2] != 1)) end++;
        if (end + 2 >= size) end = size;
        while (end > start && data[end - 1] == 0) end--;
        int len = (*env)->GetArrayLength(env, out);
        (*env)->SetByteArrayRegion(env, out, 0, end - start < len ? end - start : len, (const jbyte *) data + start);
        return;
    }
}

JNIEXPORT jstring JNICALL FN(nativeGetStreamInfo)(JNIEnv *env, jobject obj, jlong p, jbyteArray sps, jbyteArray pps) {
    Demuxer *d = (Demuxer *) (intptr_t) p;
    if (!d->fmt) return NULL;
    AVCodecParameters *par = d->fmt->streams[d->video]->codecpar;
    copy_nal(env, par->extradata, par->extradata_size, 7, sps);
    copy_nal(env, par->extradata, par->extradata_size, 8, pps);
    char json[256];
    snprintf(json, sizeof json, "{\"video_format\":{\"codec\":\"%s\",\"width\":%d,\"height\":%d}}",
             avcodec_get_name(par->codec_id), par->width, par->height);
    return (*env)->NewStringUTF(env, json);
}

/* The next video packet copied into buffer (at most its length) and its JSON; NULL at the end. */
JNIEXPORT jstring JNICALL FN(nativeGetNextFrame)(JNIEnv *env, jobject obj, jlong p, jbyteArray buffer) {
    Demuxer *d = (Demuxer *) (intptr_t) p;
    AVPacket *pkt = av_packet_alloc();
    jstring result = NULL;
    while (d->fmt && !result && av_read_frame(d->fmt, pkt) >= 0) {
        if (pkt->stream_index == d->video) {
            int len = (*env)->GetArrayLength(env, buffer);
            (*env)->SetByteArrayRegion(env, buffer, 0, pkt->size < len ? pkt->size : len, (const jbyte *) pkt->data);
            char json[256];
            snprintf(json, sizeof json, "{\"stream_index\":%d,\"pts\":%lld,\"dts\":%lld,\"size\":%d,\"key_frame\":%s}",
                     pkt->stream_index, (long long) pkt->pts, (long long) pkt->dts, pkt->size,
                     (pkt->flags & AV_PKT_FLAG_KEY) ? "true" : "false");
            result = (*env)->NewStringUTF(env, json);
        }
        av_packet_unref(pkt);
    }
    av_packet_free(&pkt);
    return result;
}

JNIEXPORT void JNICALL FN(nativeDeleteAVDemuxer)(JNIEnv *env, jobject obj, jlong p) {
    Demuxer *d = (Demuxer *) (intptr_t) p;
    avformat_close_input(&d->fmt);
    free(d);
}
