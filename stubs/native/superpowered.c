/* Stands in for libSuperpoweredLibrary.so (the Superpowered SDK build behind AudioShopNative): decode, cut,
 * trim and the filters, done with Debian's libsox. Paths are absolute; start/end are milliseconds clamped to
 * the file, an empty range meaning the whole file; outputs are 16-bit PCM WAV at the input's rate and
 * channels (the decoder's at 44100 Hz stereo). Return 0 on success, -1 on failure with no output left. */
#include <jni.h>
#include <sox.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef struct { sox_sample_t *s; size_t n, pos, cap; double rate; unsigned ch; } buf_t;

static pthread_mutex_t mLock = PTHREAD_MUTEX_INITIALIZER;

static int ensure_sox(void) {
    static int ready;
    if (!ready && sox_init() == SOX_SUCCESS && sox_format_init() == SOX_SUCCESS) {
        sox_globals.verbosity = 0;
        ready = 1;
    }
    return ready ? 0 : -1;
}

static int buf_add(buf_t *b, const sox_sample_t *s, size_t n) {
    if (b->n + n > b->cap) {
        size_t cap = (b->n + n) * 2 + 4096;
        sox_sample_t *p = realloc(b->s, cap * sizeof *p);
        if (!p) return -1;
        b->s = p;
        b->cap = cap;
    }
    if (s) memcpy(b->s + b->n, s, n * sizeof *s); else memset(b->s + b->n, 0, n * sizeof *s);
    b->n += n;
    return 0;
}

static int read_all(const char *path, buf_t *b) {
    sox_format_t *ft = sox_open_read(path, NULL, NULL, NULL);
    sox_sample_t tmp[8192];
    size_t k;
    if (!ft) return -1;
    b->rate = ft->signal.rate;
    b->ch = ft->signal.channels;
    while ((k = sox_read(ft, tmp, 8192 - 8192 % b->ch)) > 0) if (buf_add(b, tmp, k)) break;
    sox_close(ft);
    return b->n >= b->ch && b->ch ? 0 : -1;
}

static int write_all(const char *path, double rate, unsigned ch, const sox_sample_t *s, size_t n) {
    sox_signalinfo_t sig = {rate, ch, 16, n, NULL};
    sox_encodinginfo_t enc = {SOX_ENCODING_SIGN2, 16, 0, sox_option_default, sox_option_default,
                              sox_option_default, sox_false};
    sox_format_t *ft;
    size_t w = 0;
    if (n == 0 || !(ft = sox_open_write(path, &sig, &enc, "wav", NULL, NULL))) return -1;
    w = sox_write(ft, s, n);
    sox_close(ft);
    if (w != n) unlink(path);
    return w == n ? 0 : -1;
}

/* Custom chain ends: the input effect plays a buffer, the output effect collects into one. */
static int mem_drain(sox_effect_t *e, sox_sample_t *obuf, size_t *osamp) {
    buf_t *b = *(buf_t **) e->priv;
    size_t k = b->n - b->pos < *osamp ? b->n - b->pos : *osamp;
    k -= k % e->out_signal.channels;
    memcpy(obuf, b->s + b->pos, k * sizeof *obuf);
    b->pos += k;
    *osamp = k;
    return k ? SOX_SUCCESS : SOX_EOF;
}

static int mem_flow(sox_effect_t *e, const sox_sample_t *ibuf, sox_sample_t *obuf, size_t *isamp, size_t *osamp) {
    (void) obuf;
    *osamp = 0;
    return buf_add(*(buf_t **) e->priv, ibuf, *isamp) ? SOX_EOF : SOX_SUCCESS;
}

static sox_effect_handler_t mem_in = {"mem_in", NULL, SOX_EFF_MCHAN, NULL, NULL, NULL, mem_drain, NULL, NULL, sizeof(buf_t *)};
static sox_effect_handler_t mem_out = {"mem_out", NULL, SOX_EFF_MCHAN, NULL, NULL, mem_flow, NULL, NULL, NULL, sizeof(buf_t *)};

static int add_effect(sox_effects_chain_t *c, sox_signalinfo_t *sig, const sox_signalinfo_t *want, const sox_effect_handler_t *h,
                      int argc, char **argv, buf_t *mem) {
    sox_effect_t *e = h ? sox_create_effect(h) : NULL;
    int r;
    if (!e) return -1;
    if (mem) *(buf_t **) e->priv = mem;
    r = sox_effect_options(e, argc, argv) == SOX_SUCCESS && sox_add_effect(c, e, sig, want) == SOX_SUCCESS ? 0 : -1;
    free(e);
    return r;
}

/* Runs in through the effects in spec ("name arg ...; name arg ..."), converting back to rate/ch at the end. */
static int run_chain(buf_t *in, const char *spec, double rate, unsigned ch, buf_t *out) {
    sox_signalinfo_t sig = {in->rate, in->ch, 16, SOX_UNSPEC, NULL}, want = {rate, ch, 16, SOX_UNSPEC, NULL};
    sox_encodinginfo_t enc = {SOX_ENCODING_SIGN2, 16, 0, sox_option_default, sox_option_default, sox_option_default, sox_false};
    sox_effects_chain_t *c = sox_create_effects_chain(&enc, &enc);
    char copy[1024], *save = NULL, *fx, *argv[32], chs[16];
    int r = add_effect(c, &sig, &sig, &mem_in, 0, NULL, in);
    in->pos = 0;
    out->rate = rate;
    out->ch = ch;
    snprintf(copy, sizeof copy, "%s", spec);
    for (fx = strtok_r(copy, ";", &save); fx && !r; fx = strtok_r(NULL, ";", &save)) {
        int argc = 0;
        char *s2 = NULL, *a = strtok_r(fx, " ", &s2);
        for (; a && argc < 32; a = strtok_r(NULL, " ", &s2)) argv[argc++] = a;
        if (argc) r = add_effect(c, &sig, &want, sox_find_effect(argv[0]), argc - 1, argv + 1, NULL);
    }
    snprintf(chs, sizeof chs, "%u", ch);
    argv[0] = chs;
    if (!r && sig.channels != ch) r = add_effect(c, &sig, &want, sox_find_effect("channels"), 1, argv, NULL);
    if (!r && sig.rate != rate) r = add_effect(c, &sig, &want, sox_find_effect("rate"), 0, NULL, NULL);
    if (!r) r = add_effect(c, &sig, &sig, &mem_out, 0, NULL, out);
    if (!r) r = sox_flow_effects(c, NULL, NULL) == SOX_SUCCESS ? 0 : -1;
    sox_delete_effects_chain(c);
    return r;
}

static void range(const buf_t *b, jint start, jint end, size_t *f0, size_t *f1) {
    size_t frames = b->n / b->ch;
    double a = start < 0 ? 0 : start * b->rate / 1000, z = end < 0 ? 0 : end * b->rate / 1000;
    *f0 = a < frames ? (size_t) a : frames;
    *f1 = z < frames ? (size_t) z : frames;
    if (*f1 <= *f0) *f0 = 0, *f1 = frames;
}

static sox_sample_t clip(double v) {
    return v > SOX_SAMPLE_MAX ? SOX_SAMPLE_MAX : v < SOX_SAMPLE_MIN ? SOX_SAMPLE_MIN : (sox_sample_t) lrint(v);
}

static double clampd(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }

typedef struct {
    char spec[1024];     /* libsox effects applied to the range */
    int keepLength;      /* the range may change length (time stretch) */
    double dry, wet;     /* when wet > 0 or dry > 0: out = dry * input + wet * effect output */
    int op;              /* 1 beat gate, 2 clipper, done on the samples */
    double p[3];
    jint eq[5];          /* equalizer gains in dB, low to high, for the bands under the Nyquist rate */
} job_t;

static void sample_op(const job_t *j, buf_t *b) {
    size_t i;
    for (i = 0; i < b->n; i++) {
        if (j->op == 1) { /* p: wet, bpm, beats a period lasts */
            double period = j->p[2] * 60.0 / j->p[1], t = (double) (i / b->ch) / b->rate;
            int open = fmod(t, period) < period / 2;
            b->s[i] = clip(b->s[i] * (1 - j->p[0] + j->p[0] * open));
        } else if (j->op == 2) { /* p: threshold, maximum (linear, full scale = 1) */
            double x = fabs(b->s[i] / (SOX_SAMPLE_MAX + 1.0)), y;
            if (x <= j->p[0]) continue;
            y = j->p[1] > j->p[0] ? j->p[0] + (x - j->p[0]) * (1 - j->p[0]) / (j->p[1] - j->p[0]) : j->p[0];
            y = y > 1 ? 1 : y;
            b->s[i] = clip((b->s[i] < 0 ? -y : y) * (SOX_SAMPLE_MAX + 1.0));
        }
    }
}

static int filter(JNIEnv *env, jstring jin, jstring jout, jint start, jint end, jboolean preview, const job_t *j) {
    const char *in = (*env)->GetStringUTFChars(env, jin, NULL), *out = (*env)->GetStringUTFChars(env, jout, NULL);
    buf_t src = {0}, seg = {0}, res = {0}, all = {0};
    size_t f0, f1, i;
    int r = -1;
    pthread_mutex_lock(&mLock);
    unlink(out);
    if (ensure_sox() == 0 && read_all(in, &src) == 0) {
        static const int freq[] = {60, 230, 910, 3600, 14000};
        job_t k = *j;
        size_t len = strlen(k.spec);
        for (i = 0; i < 5; i++)
            if (k.eq[i] && freq[i] < src.rate / 2)
                len += snprintf(k.spec + len, sizeof k.spec - len, ";equalizer %d 1.2o %d", freq[i], k.eq[i]);
        j = &k;
        range(&src, start, end, &f0, &f1);
        seg = src;
        seg.s = src.s + f0 * src.ch;
        seg.n = (f1 - f0) * src.ch;
        r = run_chain(&seg, j->spec, src.rate, src.ch, &res);
        if (!r && j->op) sample_op(j, &res);
        if (!r && !j->keepLength) {
            if (res.n > seg.n) res.n = seg.n; else r = buf_add(&res, NULL, seg.n - res.n);
        }
        if (!r && (j->dry > 0 || j->wet > 0))
            for (i = 0; i < res.n; i++) res.s[i] = clip(j->dry * seg.s[i] + j->wet * res.s[i]);
        if (!r && !preview)
            r = buf_add(&all, src.s, f0 * src.ch) || buf_add(&all, res.s, res.n)
                || buf_add(&all, src.s + f1 * src.ch, src.n - f1 * src.ch) ? -1 : 0;
        if (!r) r = preview ? write_all(out, src.rate, src.ch, res.s, res.n) : write_all(out, src.rate, src.ch, all.s, all.n);
    }
    pthread_mutex_unlock(&mLock);
    free(src.s);
    free(res.s);
    free(all.s);
    (*env)->ReleaseStringUTFChars(env, jin, in);
    (*env)->ReleaseStringUTFChars(env, jout, out);
    return r;
}

/* Keeps [start,end] when keep is set, else removes it. */
static int edit(JNIEnv *env, jstring jin, jstring jout, jint start, jint end, int keep) {
    const char *in = (*env)->GetStringUTFChars(env, jin, NULL), *out = (*env)->GetStringUTFChars(env, jout, NULL);
    buf_t src = {0}, all = {0};
    size_t f0, f1;
    int r = -1;
    pthread_mutex_lock(&mLock);
    unlink(out);
    if (ensure_sox() == 0 && read_all(in, &src) == 0) {
        range(&src, start, end, &f0, &f1);
        r = keep ? buf_add(&all, src.s + f0 * src.ch, (f1 - f0) * src.ch)
                 : buf_add(&all, src.s, f0 * src.ch) || buf_add(&all, src.s + f1 * src.ch, src.n - f1 * src.ch) ? -1 : 0;
        if (!r) r = write_all(out, src.rate, src.ch, all.s, all.n);
    }
    pthread_mutex_unlock(&mLock);
    free(src.s);
    free(all.s);
    (*env)->ReleaseStringUTFChars(env, jin, in);
    (*env)->ReleaseStringUTFChars(env, jout, out);
    return r;
}

#define JNI(name) JNIEXPORT jint JNICALL Java_com_minezo_audioeditor_AudioShopNative_##name
#define ARGS JNIEnv *env, jclass cls, jstring in, jstring out, jint start, jint end

JNI(cutAudio)(JNIEnv *env, jobject self, jstring in, jstring out, jint start, jint end) {
    return edit(env, in, out, start, end, 0);
}

JNI(trimAudio)(JNIEnv *env, jobject self, jstring in, jstring out, jint start, jint end) {
    return edit(env, in, out, start, end, 1);
}

/* Any file libsox reads, to a 16-bit stereo 44100 Hz WAV. */
JNI(SuperPoweredWavDecder)(JNIEnv *env, jclass cls, jstring jin, jstring jout) {
    const char *in = (*env)->GetStringUTFChars(env, jin, NULL), *out = (*env)->GetStringUTFChars(env, jout, NULL);
    buf_t src = {0}, res = {0};
    int r = -1;
    pthread_mutex_lock(&mLock);
    r = ensure_sox() == 0 && read_all(in, &src) == 0 && run_chain(&src, "", 44100, 2, &res) == 0 ? 0 : -1;
    unlink(out);
    if (!r) r = write_all(out, 44100, 2, res.s, res.n);
    pthread_mutex_unlock(&mLock);
    free(src.s);
    free(res.s);
    (*env)->ReleaseStringUTFChars(env, jin, in);
    (*env)->ReleaseStringUTFChars(env, jout, out);
    return r;
}

/* Five band gains in dB, low to high. */
JNI(FilterEQ)(ARGS, jintArray bands, jboolean preview) {
    job_t j = {""};
    jsize n = bands ? (*env)->GetArrayLength(env, bands) : 0;
    if (n) (*env)->GetIntArrayRegion(env, bands, 0, n > 5 ? 5 : n, j.eq);
    return filter(env, in, out, start, end, preview, &j);
}

/* Repeats of the range every delay seconds (one beat at bpm when delay is 0), each decay times the last. */
JNI(FilterEcho)(ARGS, jfloat bpm, jfloat delay, jfloat decay, jboolean preview) {
    job_t j = {""};
    double period = delay > 0 ? delay : bpm > 0 ? 60.0 / bpm : 0, d = decay > 1 ? 1 : decay, gain = d;
    size_t len = 0;
    int k;
    if (period > 0 && d > 0) {
        len = snprintf(j.spec, sizeof j.spec, "echo 1 1");
        for (k = 1; k <= 7 && gain >= 0.02; k++, gain *= d)
            len += snprintf(j.spec + len, sizeof j.spec - len, " %g %g", period * 1000 * k, gain);
    }
    return filter(env, in, out, start, end, preview, &j);
}

JNI(FilterGain)(ARGS, jfloat gain, jboolean preview) {
    job_t j = {""};
    snprintf(j.spec, sizeof j.spec, "vol %g amplitude", gain);
    return filter(env, in, out, start, end, preview, &j);
}

/* Shift in semitones. */
JNI(FilterPitchShifting)(ARGS, jint pitch, jboolean preview) {
    job_t j = {""};
    if (pitch) snprintf(j.spec, sizeof j.spec, "pitch %d", pitch * 100);
    return filter(env, in, out, start, end, preview, &j);
}

/* All 0..1; wet and dry mix the reverb and the input. */
JNI(FilterReverb)(ARGS, jfloat roomSize, jfloat wet, jfloat dry, jfloat damping, jfloat width, jboolean preview) {
    job_t j = {""};
    if (wet > 0 || dry > 0) {
        snprintf(j.spec, sizeof j.spec, "reverb -w %g %g %g %g", clampd(roomSize * 100, 0, 100),
                 clampd(damping * 100, 0, 100), clampd(roomSize * 100, 0, 100), clampd(width * 100, 0, 100));
        j.wet = wet;
        j.dry = dry;
    }
    return filter(env, in, out, start, end, preview, &j);
}

/* wet 0..1, depth 0..1 (of 10 ms), lfo in Hz. */
JNI(FilterFlanger)(ARGS, jfloat wet, jfloat depth, jfloat lfo, jboolean preview) {
    job_t j = {""};
    if (wet > 0)
        snprintf(j.spec, sizeof j.spec, "flanger 0 %g 0 %g %g", clampd(depth * 10, 0, 10), clampd(wet * 100, 0, 100),
                 clampd(lfo, 0.1, 10));
    return filter(env, in, out, start, end, preview, &j);
}

/* The range's new length is factor times the old, at the same pitch. */
JNI(FilterTimeStretch)(ARGS, jfloat factor, jboolean preview) {
    job_t j = {""};
    j.keepLength = 1;
    if (factor > 0 && factor != 1) snprintf(j.spec, sizeof j.spec, "tempo %g", clampd(1 / factor, 0.1, 100));
    return filter(env, in, out, start, end, preview, &j);
}

/* Gains and threshold in dB, attack and release in seconds; 4:1 above the threshold, mixed by wet. */
JNI(FilterCompressor)(ARGS, jfloat inGain, jfloat outGain, jfloat wet, jfloat attack, jfloat release, jfloat threshold,
                      jboolean preview) {
    job_t j = {""};
    double knee = threshold - inGain;
    size_t len = snprintf(j.spec, sizeof j.spec, "compand %g,%g 6:-90,%g", attack > 0 ? attack : 0.001,
                          release > 0 ? release : 0.001, -90 + inGain);
    if (knee < 0 && knee > -90)
        len += snprintf(j.spec + len, sizeof j.spec - len, ",%g,%g,0,%g", knee, (double) threshold, fmin(threshold + (inGain - threshold) / 4, 0));
    else
        len += snprintf(j.spec + len, sizeof j.spec - len, ",0,%g", (double) inGain);
    snprintf(j.spec + len, sizeof j.spec - len, " %g -90", (double) outGain);
    j.wet = clampd(wet, 0, 1);
    j.dry = 1 - j.wet;
    return filter(env, in, out, start, end, preview, &j);
}

/* Ceiling and threshold in dB: the level is raised by ceiling - threshold and held under the ceiling. */
JNI(FilterLimiter)(ARGS, jfloat ceiling, jfloat threshold, jfloat release, jboolean preview) {
    job_t j = {""};
    size_t len = snprintf(j.spec, sizeof j.spec, "compand 0.001,%g -90,%g", release > 0 ? release : 0.1,
                          -90 + ceiling - threshold);
    if (threshold < 0 && threshold > -90) len += snprintf(j.spec + len, sizeof j.spec - len, ",%g,%g", (double) threshold, (double) ceiling);
    snprintf(j.spec + len, sizeof j.spec - len, ",0,%g 0 -90", (double) (threshold < 0 ? ceiling : ceiling - threshold));
    return filter(env, in, out, start, end, preview, &j);
}

/* Above threshold (dB) the level is scaled so that maximum (dB) reaches full scale, and clipped there. */
JNI(FilterClipper)(ARGS, jfloat threshold, jfloat maximum, jboolean preview) {
    job_t j = {""};
    j.op = 2;
    j.p[0] = pow(10, threshold / 20);
    j.p[1] = pow(10, maximum / 20);
    return filter(env, in, out, start, end, preview, &j);
}

/* At bpm, one period lasts beat beats: the sound passes for its first half and is cut for the second, mixed by wet. */
JNI(FilterGate)(ARGS, jfloat wet, jfloat bpm, jfloat beat, jboolean preview) {
    job_t j = {""};
    j.op = bpm > 0 && wet > 0 ? 1 : 0;
    j.p[0] = clampd(wet, 0, 1);
    j.p[1] = bpm;
    j.p[2] = beat;
    return filter(env, in, out, start, end, preview, &j);
}

JNI(FilterReverse)(ARGS, jboolean preview) {
    job_t j = {"reverse"};
    return filter(env, in, out, start, end, preview, &j);
}

/* The range passes through sampleRate (0: unchanged) and back to the file's rate. */
JNI(FilterResample)(ARGS, jint sampleRate, jboolean preview) {
    job_t j = {""};
    if (sampleRate > 0) snprintf(j.spec, sizeof j.spec, "rate %d", sampleRate);
    return filter(env, in, out, start, end, preview, &j);
}
