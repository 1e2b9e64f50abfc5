/* Stands in for libmp3lame.so, the JNI wrapper of LAME behind AudioShopNative's encoder methods: encodes a
 * 16-bit PCM WAV to MP3 with Debian's LAME. bitRate is in kbps, mode is LAME's (0 stereo, 1 joint stereo,
 * 3 mono), quality 0 (best) to 9. A failed encode leaves no output. */
#include <jni.h>
#include <lame/lame.h>
#include <stdio.h>
#include <stdint.h>
#include <string.h>
#include <unistd.h>

static lame_global_flags *mLame;

JNIEXPORT void JNICALL Java_com_minezo_audioeditor_AudioShopNative_initEncoder(JNIEnv *env, jobject self, jint channels,
        jint sampleRate, jint bitRate, jint mode, jint quality) {
    if (mLame) lame_close(mLame);
    mLame = lame_init();
    if (!mLame) return;
    lame_set_num_channels(mLame, channels);
    lame_set_in_samplerate(mLame, sampleRate);
    lame_set_brate(mLame, bitRate);
    lame_set_mode(mLame, channels == 1 ? MONO : (MPEG_mode) mode);
    lame_set_quality(mLame, quality);
    if (lame_init_params(mLame) < 0) {
        lame_close(mLame);
        mLame = NULL;
    }
}

static uint32_t le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }

/* Moves f to the start of the data chunk and returns its size, or -1 when f is no 16-bit PCM WAV. */
static long find_data(FILE *f) {
    unsigned char h[12], c[8], fmt[16];
    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) return -1;
    while (fread(c, 1, 8, f) == 8) {
        uint32_t n = le32(c + 4);
        if (!memcmp(c, "data", 4)) return n;
        if (!memcmp(c, "fmt ", 4)) {
            if (n < 16 || fread(fmt, 1, 16, f) != 16 || (fmt[0] | fmt[1] << 8) != 1 || (fmt[14] | fmt[15] << 8) != 16) return -1;
            n -= 16;
        }
        if (fseek(f, n + (n & 1), SEEK_CUR)) return -1;
    }
    return -1;
}

JNIEXPORT void JNICALL Java_com_minezo_audioeditor_AudioShopNative_encodeFile(JNIEnv *env, jobject self, jstring jin, jstring jout) {
    const char *in = (*env)->GetStringUTFChars(env, jin, NULL), *out = (*env)->GetStringUTFChars(env, jout, NULL);
    FILE *fi = fopen(in, "rb"), *fo = NULL;
    short pcm[8192];
    unsigned char mp3[8192 * 5 / 4 + 7200];
    long left = fi ? find_data(fi) : -1;
    int ok = mLame && left >= 0 && (fo = fopen(out, "wb")), ch = mLame ? lame_get_num_channels(mLame) : 1, k, n;
    while (ok && left > 0 && (n = fread(pcm, 2, (left < 16384 ? left : 16384) / 2 / ch * ch, fi)) > 0) {
        left -= n * 2;
        k = ch == 2 ? lame_encode_buffer_interleaved(mLame, pcm, n / 2, mp3, sizeof mp3)
                    : lame_encode_buffer(mLame, pcm, pcm, n, mp3, sizeof mp3);
        ok = k >= 0 && fwrite(mp3, 1, k, fo) == (size_t) k;
    }
    if (ok) {
        k = lame_encode_flush(mLame, mp3, sizeof mp3);
        ok = k >= 0 && fwrite(mp3, 1, k, fo) == (size_t) k;
    }
    if (fo && fclose(fo)) ok = 0;
    if (fi) fclose(fi);
    if (!ok) unlink(out);
    (*env)->ReleaseStringUTFChars(env, jin, in);
    (*env)->ReleaseStringUTFChars(env, jout, out);
}

JNIEXPORT void JNICALL Java_com_minezo_audioeditor_AudioShopNative_destroyEncoder(JNIEnv *env, jobject self) {
    if (mLame) lame_close(mLame);
    mLame = NULL;
}
