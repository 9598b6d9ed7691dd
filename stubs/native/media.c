/*
 * Stand-in for the phone's native layer (a device, not rebuilt): the media engine. It plays no
 * sound and shows no video. It keeps each player's state and the data it is given, reads the
 * duration (and the title, author and picture size where the format has them) from WAV, AVI, Sun
 * audio and MIDI data and from tone sequences, advances media time while a player runs (at its rate
 * and tempo), and posts the events that the Java side's callbacks take: start, stop, end of media,
 * stop time, duration and volume changes, close. Its
 * microphone hears silence: a recorder records it for as long as it is told to, as 8 kHz 8-bit
 * mono WAV.
 */
#include "native.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>

#define KErrNotFound -1
#define KErrNotSupported -5
#define KErrCorrupt -20

enum { AUDIO = 1, TONE, VIDEO, RECORDER, MIDI, MIDI_TONE };

typedef struct {
  jobject obj, opener;
  int kind, playing, generation, volume, rate, pitch, tempo, base_tempo, width, height, frames;
  int dx, dy, dw, dh, visible, full, chvol[16], program[16];
  char mime[64], title[128], author[128];
  unsigned char *data;
  int len, recording, taken, size_limit;
  long long duration, pos, anchor, stop_time, frame_us, recorded, record_anchor;
  pthread_mutex_t m;
} player;

static JavaVM *g_vm;
static player *P(int h) { return (player *)handle_get(h); }

static long long now_us(void) {
  struct timespec t;
  clock_gettime(CLOCK_MONOTONIC, &t);
  return t.tv_sec * 1000000LL + t.tv_nsec / 1000;
}
/* The media time; it runs at the rate (100000 is normal speed), and at the tempo set against the
 * data's own, while the player plays. */
static long long position(player *p) {
  return p->playing ? p->pos + (now_us() - p->anchor) * p->rate / 100000 * p->tempo / p->base_tempo : p->pos;
}
static void call(JNIEnv *env, jobject obj, const char *name, const char *sig, int n, jvalue *v) {
  if (obj) post_callback(env, obj, 0, name, sig, n, v);
}
static void call_int(JNIEnv *env, jobject obj, const char *name, int i) {
  jvalue v; v.i = i;
  call(env, obj, name, "(I)V", 1, &v);
}
/* Tells the player's opener that the operation it waits for has ended with result r. */
static void completed(JNIEnv *env, player *p, int r) {
  call_int(env, p->opener, "notifyBlockingOperationCompletedCallBack", r);
}
static void set_opener(JNIEnv *env, player *p, jobject opener) {
  if (p->opener) (*env)->DeleteGlobalRef(env, p->opener);
  p->opener = (*env)->NewGlobalRef(env, opener);
}
static void long_event(JNIEnv *env, player *p, int event, long long value) {
  jvalue v[2]; v[0].i = event; v[1].j = value;
  call(env, p->obj, "notifyLongEventCallBack", "(IJ)V", 2, v);
}
/* A start or stop completes from a thread of its own: its Java caller waits holding the player,
 * and may be the callback thread itself (a restart at the end of a loop, a stop from a listener). */
static void *operation_thread(void *obj) {
  JNIEnv *env;
  (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL);
  (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "notifyOperationCompletedCallBack", "(I)V"), 0);
  (*env)->DeleteGlobalRef(env, obj);
  (*g_vm)->DetachCurrentThread(g_vm);
  return NULL;
}
static void operation_completed(JNIEnv *env, player *p) {
  pthread_t t;
  pthread_create(&t, NULL, operation_thread, (*env)->NewGlobalRef(env, p->obj));
  pthread_detach(t);
}

/* ---- media data ---- */

static unsigned rd32(const unsigned char *b) { return b[0] | b[1] << 8 | b[2] << 16 | (unsigned)b[3] << 24; }
static unsigned rd32be(const unsigned char *b) { return (unsigned)b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3]; }
static unsigned varlen(const unsigned char **q) {
  unsigned v = 0;
  do v = v << 7 | (**q & 0x7F); while (*(*q)++ & 0x80);
  return v;
}
/* A standard MIDI file lasts as long as its longest track, at its first tempo (or in SMPTE time). */
static int parse_midi(player *p) {
  const unsigned char *t = p->data + 14, *end = p->data + p->len;
  int division = (short)(p->data[12] << 8 | p->data[13]);
  long long tempo = 500000, longest = 0;
  for (; t + 8 <= end && !memcmp(t, "MTrk", 4); t += 8 + rd32be(t + 4)) {
    const unsigned char *q = t + 8, *e = q + rd32be(t + 4) < end ? q + rd32be(t + 4) : end;
    long long ticks = 0;
    unsigned char status = 0;
    while (q < e) {
      ticks += varlen(&q);
      if (*q & 0x80) status = *q++;
      if (status == 0xFF) {
        int type = *q++, n = varlen(&q);
        if (type == 0x51 && n == 3 && tempo == 500000) tempo = q[0] << 16 | q[1] << 8 | q[2];
        q += n;
      }
      else if (status == 0xF0 || status == 0xF7) q += varlen(&q);
      else q += (status & 0xE0) == 0xC0 ? 1 : 2;
    }
    if (ticks > longest) longest = ticks;
  }
  p->duration = division < 0 ? longest * 1000000 / (-(division >> 8) * (division & 0xFF)) : longest * tempo / division;
  p->tempo = p->base_tempo = (int)(60000000000LL / tempo);
  return 0;
}
/* The RIFF chunk with the tag among the top-level chunks (each padded to an even size). */
static const unsigned char *chunk(player *p, const char *tag) {
  for (const unsigned char *c = p->data + 12; c + 8 <= p->data + p->len; c += 8 + ((rd32(c + 4) + 1) & ~1u))
    if (!memcmp(c, tag, 4)) return c;
  return NULL;
}
static const unsigned char *find(player *p, const char *tag) {
  for (int i = 0; i + 8 <= p->len; ++i) if (!memcmp(p->data + i, tag, 4)) return p->data + i;
  return NULL;
}
static void info(player *p, const char *tag, char *out) {
  const unsigned char *c = find(p, tag);
  if (c && c + 8 + rd32(c + 4) <= p->data + p->len) snprintf(out, 128, "%.*s", (int)rd32(c + 4), c + 8);
}
/* Reads what the data says of itself; KErrCorrupt when it is not what its type says. */
static int parse(player *p) {
  const unsigned char *c;
  if (p->len >= 14 && !memcmp(p->data, "MThd", 4)) return parse_midi(p);
  if (p->len >= 24 && !memcmp(p->data, ".snd", 4)) {   /* Sun audio: big-endian header, then samples */
    static const int bytes[] = { 0, 1, 1, 2, 3, 4, 4, 8 };
    unsigned offset = rd32be(p->data + 4), size = rd32be(p->data + 8), encoding = rd32be(p->data + 12);
    long long frame = (long long)rd32be(p->data + 16) * rd32be(p->data + 20) * (encoding < 8 ? bytes[encoding] : 1);
    if (size == 0xffffffffu) size = p->len > (int)offset ? p->len - offset : 0;
    if (!frame) return KErrCorrupt;
    p->duration = size * 1000000LL / frame;
    return 0;
  }
  if (p->len < 12 || memcmp(p->data, "RIFF", 4)) return KErrCorrupt;
  if (!memcmp(p->data + 8, "WAVE", 4)) {
    const unsigned char *fmt = chunk(p, "fmt "), *data = chunk(p, "data");
    if (!fmt || !data || !rd32(fmt + 16)) return KErrCorrupt;
    p->duration = rd32(data + 4) * 1000000LL / rd32(fmt + 16);
  }
  else if (!memcmp(p->data + 8, "AVI ", 4) && (c = find(p, "avih")) && c + 48 <= p->data + p->len) {
    p->frame_us = rd32(c + 8); p->frames = rd32(c + 24); p->width = rd32(c + 40); p->height = rd32(c + 44);
    p->duration = p->frame_us * p->frames;
  }
  else return KErrCorrupt;
  info(p, "INAM", p->title);
  info(p, "IART", p->author);
  return 0;
}

/* ---- the engine ---- */

JNIEXPORT jint JNICALL Java_com_galrara_mmapi_NativePeerProvider__1createHandle(JNIEnv *env, jobject self, jint server) {
  (*env)->GetJavaVM(env, &g_vm);
  return handle_new(&g_vm);
}
JNIEXPORT void JNICALL Java_com_galrara_mmapi_NativePeerProvider__1dispose(JNIEnv *env, jobject self, jint h) { handle_free(h); }

#define PF(name) Java_com_galrara_mmapi_PlayerFactory__1##name

static const char *g_types[] = { "audio/wav", "audio/x-tone-seq", "video/x-msvideo", "audio/basic", "audio/midi" };
static const char *g_extensions[] = { ".wav", ".jts", ".avi", ".au", ".mid" };

static jobjectArray strings(JNIEnv *env, const char **s, int n) {
  jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
  for (int i = 0; i < n; ++i) (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, s[i]));
  return a;
}

/* Files and http hold every type; the tone and MIDI devices play tone sequences and MIDI; the
 * microphone records WAV. */
JNIEXPORT jobjectArray JNICALL PF(getSupportedContentTypes)(JNIEnv *env, jclass c, jint h, jstring protocol) {
  const char *device[] = { g_types[1], g_types[4] };
  char *p = jstr_dup(env, protocol);
  int all = !p || !strcmp(p, "file") || !strcmp(p, "http"), dev = p && !strcmp(p, "device"), capture = p && !strcmp(p, "capture");
  free(p);
  return all ? strings(env, g_types, 5) : dev ? strings(env, device, 2) : strings(env, g_types, capture);
}
JNIEXPORT jobjectArray JNICALL PF(getSupportedProtocols)(JNIEnv *env, jclass c, jint h, jstring type) {
  const char *protocols[4] = { "file", "http", "device", "capture" };
  char *t = jstr_dup(env, type);
  int n = t ? 0 : 4;
  for (int i = 0; t && i < 5; ++i) if (!strcmp(t, g_types[i])) n = 2;
  if (n == 2 && (!strcmp(t, g_types[1]) || !strcmp(t, g_types[4]))) n = 3;
  if (n == 2 && !strcmp(t, g_types[0])) protocols[n++] = "capture";
  free(t);
  return strings(env, protocols, n);
}
JNIEXPORT jobjectArray JNICALL PF(getSupportedFileExtensions)(JNIEnv *env, jclass c, jint h) { return strings(env, g_extensions, 5); }

static void set_string(JNIEnv *env, jobjectArray out, const char *s) {
  (*env)->SetObjectArrayElement(env, out, 0, (*env)->NewStringUTF(env, s));
}
JNIEXPORT jint JNICALL PF(getMimeTypeFromUrl)(JNIEnv *env, jclass c, jint h, jstring url, jobjectArray out) {
  char *u = jstr_dup(env, url);
  const char *dot = strrchr(u, '.');
  if (!strcmp(u, "device://tone")) set_string(env, out, g_types[1]);
  for (int i = 0; dot && i < 5; ++i) if (!strcasecmp(dot, g_extensions[i])) set_string(env, out, g_types[i]);
  free(u);
  return 0;
}
JNIEXPORT jint JNICALL PF(getMimeTypeFromEncoding)(JNIEnv *env, jclass c, jint h, jstring encoding, jobjectArray out) {
  char *e = jstr_dup(env, encoding);
  if (!strcmp(e, "pcm")) set_string(env, out, g_types[0]);
  free(e);
  return 0;
}
JNIEXPORT jint JNICALL PF(getExtensionFromMimeType)(JNIEnv *env, jclass c, jint h, jstring type, jobjectArray out) {
  char *t = jstr_dup(env, type);
  int r = KErrNotSupported;
  for (int i = 0; t && i < 5; ++i) if (!strcmp(t, g_types[i])) { set_string(env, out, g_extensions[i]); r = 0; }
  free(t);
  return r;
}
JNIEXPORT jint JNICALL PF(getDataUtilityType)(JNIEnv *env, jclass c, jint h, jstring url, jstring type) { return 0; }
JNIEXPORT jint JNICALL PF(getPlayerType)(JNIEnv *env, jclass c, jint h, jstring url, jstring type) { return 0; }

/* A tone plays for its duration; the caller waiting on aSynchronization is told it has begun. */
JNIEXPORT jint JNICALL PF(playTone)(JNIEnv *env, jclass c, jint h, jobject sync, jint note, jint duration, jint volume) {
  call_int(env, sync, "notifyCompleted", 0);
  return 0;
}

static jint new_player(JNIEnv *env, jobject obj, jobject opener, int kind) {
  player *p = calloc(1, sizeof *p);
  p->obj = (*env)->NewGlobalRef(env, obj);
  p->opener = opener ? (*env)->NewGlobalRef(env, opener) : NULL;
  p->kind = kind; p->volume = 100; p->rate = 100000; p->tempo = p->base_tempo = 120000; p->visible = 1;
  p->duration = kind == TONE || kind == MIDI_TONE ? 0 : -1;
  p->stop_time = 0x7fffffffffffffffLL;
  for (int i = 0; i < 16; ++i) p->chvol[i] = 127;
  pthread_mutex_init(&p->m, NULL);
  return handle_new(p);
}
JNIEXPORT jint JNICALL PF(createGenericAudioPlayer)(JNIEnv *env, jclass c, jint h, jobject pl, jint es, jobject dfu, jint suite) { return new_player(env, pl, dfu, AUDIO); }
JNIEXPORT jint JNICALL PF(createVideoPlayer)(JNIEnv *env, jclass c, jint h, jobject pl, jint es, jobject dfu, jint suite) { return new_player(env, pl, dfu, VIDEO); }
JNIEXPORT jint JNICALL PF(createAudioTonePlayer)(JNIEnv *env, jclass c, jint h, jobject pl, jint es, jobject dfu, jint type) { return new_player(env, pl, dfu, TONE); }
JNIEXPORT jint JNICALL PF(createAudioRecorder)(JNIEnv *env, jclass c, jint h, jobject pl, jint es, jstring id, jint suite) { return new_player(env, pl, NULL, RECORDER); }
JNIEXPORT jint JNICALL PF(createAudioStreamingPlayer)(JNIEnv *env, jclass c, jint h, jobject pl, jint es, jobject dfu) { return new_player(env, pl, dfu, AUDIO); }
/* Type 4 is the tone device, whose tone sequences come as MIDI. */
JNIEXPORT jint JNICALL PF(createAudioMIDIPlayer)(JNIEnv *env, jclass c, jint h, jobject pl, jint es, jobject dfu, jint type, jint suite) {
  return new_player(env, pl, dfu, type == 4 ? MIDI_TONE : MIDI);
}
/* The camera and other capture devices are not in this engine. */
JNIEXPORT jint JNICALL PF(createCameraRecorder)(JNIEnv *env, jclass c, jint h, jobject pl, jint es, jstring q, jint suite) { return KErrNotSupported; }
JNIEXPORT jint JNICALL PF(createUnknownRecorder)(JNIEnv *env, jclass c, jint h, jobject pl, jint es, jstring l, jobject dfu, jint suite) { return KErrNotSupported; }

/* ---- data to a player ---- */

#define DU(name) Java_com_galrara_mmapi_GenericDataUtility__1##name
#define VDU(name) Java_com_galrara_mmapi_VideoGenericDataUtility__1##name

/* Parses new data; a known duration that it changes is told to the listeners. */
static int parse_told(JNIEnv *env, player *p) {
  long long before = p->duration;
  int r = parse(p);
  if (!r && before >= 0 && p->duration != before) long_event(env, p, 7, p->duration);
  return r;
}
static jint open_url(JNIEnv *env, jint h, jstring path) {
  player *p = P(h);
  char *phone = jstr_dup(env, path), *host = host_path(phone);
  FILE *f = fopen(host, "rb");
  int r = KErrNotFound;
  free(phone); free(host);
  if (f) {
    fseek(f, 0, SEEK_END);
    p->len = (int)ftell(f);
    p->data = realloc(p->data, p->len + 1);
    fseek(f, 0, SEEK_SET);
    r = fread(p->data, 1, p->len, f) == (size_t)p->len ? parse_told(env, p) : KErrCorrupt;
    fclose(f);
  }
  completed(env, p, r);
  return 0;
}
static jint open_file(JNIEnv *env, jint h) {
  player *p = P(h);
  completed(env, p, parse_told(env, p));
  return 0;
}
static jint append(JNIEnv *env, jint h, jbyteArray b, jint n) {
  player *p = P(h);
  p->data = realloc(p->data, p->len + n + 1);
  (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *)p->data + p->len);
  p->len += n;
  return 0;
}
JNIEXPORT jint JNICALL DU(openPlayerWithUrl)(JNIEnv *env, jclass c, jint h, jstring path, jboolean trusted) { return open_url(env, h, path); }
JNIEXPORT jint JNICALL DU(openPlayerWithFile)(JNIEnv *env, jclass c, jint h) { return open_file(env, h); }
JNIEXPORT jint JNICALL DU(resetAndOpenFile)(JNIEnv *env, jclass c, jint h, jstring path) { P(h)->len = 0; return 0; }
JNIEXPORT jint JNICALL DU(appendDataToFile)(JNIEnv *env, jclass c, jint h, jbyteArray b, jint n) { return append(env, h, b, n); }
JNIEXPORT jint JNICALL VDU(openPlayerWithUrl)(JNIEnv *env, jclass c, jint h, jstring path, jboolean trusted) { return open_url(env, h, path); }
JNIEXPORT jint JNICALL VDU(openPlayerWithFile)(JNIEnv *env, jclass c, jint h) { return open_file(env, h); }
JNIEXPORT jint JNICALL VDU(resetAndOpenFile)(JNIEnv *env, jclass c, jint h, jstring path) { P(h)->len = 0; return 0; }
JNIEXPORT jint JNICALL VDU(appendDataToFile)(JNIEnv *env, jclass c, jint h, jbyteArray b, jint n) { return append(env, h, b, n); }

/* Sun audio: the engine takes no stream as it comes, so the Java side downloads it whole. */
#define AU(name) Java_com_galrara_mmapi_AuStreamingDataUtility__1##name
JNIEXPORT jint JNICALL AU(openPlayerWithUrl)(JNIEnv *env, jclass c, jint h, jstring path) { return open_url(env, h, path); }
JNIEXPORT jint JNICALL AU(openPlayerWithFile)(JNIEnv *env, jclass c, jint h) { return open_file(env, h); }
JNIEXPORT jint JNICALL AU(resetAndOpenFile)(JNIEnv *env, jclass c, jint h, jstring path) { P(h)->len = 0; return 0; }
JNIEXPORT jint JNICALL AU(appendDataToFile)(JNIEnv *env, jclass c, jint h, jbyteArray b, jint n) { return append(env, h, b, n); }
JNIEXPORT jint JNICALL AU(setStreamingCallBackObject)(JNIEnv *env, jobject self, jint h) { return 0; }
JNIEXPORT jint JNICALL AU(openStreamingPlayer)(JNIEnv *env, jclass c, jint h, jint rate, jint channels, jint encoding) {
  completed(env, P(h), KErrNotSupported);
  return 0;
}
JNIEXPORT void JNICALL AU(cleanup)(JNIEnv *env, jclass c, jint h) { handle_free(h); }

JNIEXPORT jint JNICALL Java_com_galrara_mmapi_DataFetchingUtility__1setPlayerOpener(JNIEnv *env, jobject self, jint h) {
  set_opener(env, P(h), self);
  return 0;
}
/* A capture device is its own data source. */
JNIEXPORT jint JNICALL Java_com_galrara_mmapi_DataFetchingUtility__1openDataSource(JNIEnv *env, jobject self, jint h) {
  if (P(h)->kind != RECORDER) return KErrNotSupported;
  completed(env, P(h), 0);
  return 0;
}
JNIEXPORT void JNICALL Java_com_galrara_mmapi_DataFetchingUtility__1dispose(JNIEnv *env, jobject self, jint h) {}

/* A decompressed tone sequence: version, tempo, resolution and volume pairs, then notes with
 * their lengths; a note of length d lasts d / resolution of a whole note, four beats. */
JNIEXPORT jint JNICALL Java_com_galrara_mmapi_ToneUtilityImpl__1setSequence(JNIEnv *env, jclass c, jint h, jbyteArray seq) {
  player *p = P(h);
  int n = (*env)->GetArrayLength(env, seq), tempo = 30, resolution = 64;
  long long units = 0;
  jbyte *s = (*env)->GetByteArrayElements(env, seq, NULL);
  for (int i = 0; i + 1 < n; i += 2) {
    if (s[i] == -3) tempo = s[i + 1];
    else if (s[i] == -4) resolution = s[i + 1];
    else if (s[i] >= -1) units += s[i + 1];
  }
  (*env)->ReleaseByteArrayElements(env, seq, s, JNI_ABORT);
  long long before = p->duration;
  p->duration = units * 60000000LL / ((long long)resolution * tempo);
  if (p->duration != before) long_event(env, p, 7, p->duration);
  p->tempo = p->base_tempo = tempo * 4000;
  return 0;
}

/* ---- playing ---- */

/* Runs while the player plays, and ends it at its stop time or at the end of its media. */
static void *clock_thread(void *arg) {
  player *p = arg;
  JNIEnv *env;
  (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL);
  int generation = p->generation;
  for (;;) {
    usleep(5000);
    pthread_mutex_lock(&p->m);
    if (p->generation != generation || !p->playing) { pthread_mutex_unlock(&p->m); break; }
    long long t = position(p);
    int at_stop = t >= p->stop_time, at_end = p->duration >= 0 && t >= p->duration;
    if (at_stop || at_end) {
      p->pos = at_stop ? p->stop_time : p->duration;
      p->playing = 0;
      if (at_stop) long_event(env, p, 16, p->pos);
      else call(env, p->obj, "notifyEndOfMediaCallBack", "()V", 0, NULL);
      pthread_mutex_unlock(&p->m);
      break;
    }
    pthread_mutex_unlock(&p->m);
  }
  (*g_vm)->DetachCurrentThread(g_vm);
  return NULL;
}

#define PI(name) Java_com_galrara_mmapi_PlayerImpl__1##name

JNIEXPORT jint JNICALL PI(resume)(JNIEnv *env, jobject self, jint h) {
  player *p = P(h);
  pthread_t t;
  pthread_mutex_lock(&p->m);
  if (p->duration >= 0 && p->pos >= p->duration) p->pos = 0;   /* a player at its end starts again */
  p->anchor = now_us(); p->playing = 1; ++p->generation;
  operation_completed(env, p);
  long_event(env, p, 4, p->pos);
  pthread_create(&t, NULL, clock_thread, p);
  pthread_detach(t);
  pthread_mutex_unlock(&p->m);
  return 0;
}
JNIEXPORT void JNICALL PI(pause)(JNIEnv *env, jobject self, jint h) {
  player *p = P(h);
  pthread_mutex_lock(&p->m);
  p->pos = position(p); p->playing = 0; ++p->generation;
  operation_completed(env, p);
  long_event(env, p, 5, p->pos);
  pthread_mutex_unlock(&p->m);
}
JNIEXPORT void JNICALL PI(close)(JNIEnv *env, jobject self, jint h, jboolean from_java) {
  player *p = P(h);
  pthread_mutex_lock(&p->m);
  p->playing = 0; ++p->generation;
  call(env, p->obj, "notifyClosedCallBack", "()V", 0, NULL);
  pthread_mutex_unlock(&p->m);
}
/* The player itself stays: a clock thread may still look at it. */
JNIEXPORT void JNICALL PI(dispose)(JNIEnv *env, jobject self, jint h) {
  player *p = P(h);
  pthread_mutex_lock(&p->m);
  ++p->generation;
  free(p->data); p->data = NULL; p->len = 0;
  pthread_mutex_unlock(&p->m);
  handle_free(h);
}
JNIEXPORT jlong JNICALL PI(setPosition)(JNIEnv *env, jobject self, jint h, jlong t) {
  player *p = P(h);
  pthread_mutex_lock(&p->m);
  p->pos = p->duration >= 0 && t > p->duration ? p->duration : t;
  p->anchor = now_us();
  pthread_mutex_unlock(&p->m);
  return p->pos;
}
JNIEXPORT jlong JNICALL PI(getPosition)(JNIEnv *env, jobject self, jint h) {
  player *p = P(h);
  pthread_mutex_lock(&p->m);
  long long t = position(p);
  pthread_mutex_unlock(&p->m);
  return t;
}
JNIEXPORT jlong JNICALL PI(getDuration)(JNIEnv *env, jobject self, jint h) { return P(h)->duration; }
JNIEXPORT jint JNICALL PI(setMediaData)(JNIEnv *env, jobject self, jint h, jstring type, jstring mime) {
  char *m = jstr_dup(env, mime);
  snprintf(P(h)->mime, sizeof P(h)->mime, "%s", m ? m : "");
  free(m);
  return 0;
}
/* The controls of each kind of player, by the Java side's codes. */
JNIEXPORT jintArray JNICALL PI(getControlCodeArray)(JNIEnv *env, jobject self, jint h) {
  static const jint audio[] = { 11, 7, 5, 2 }, tone[] = { 9, 11, 7, 8, 4, 3 }, video[] = { 10, 0, 11, 7, 5, 2 },
    recorder[] = { 6, 7 }, midi[] = { 3, 8, 4, 11, 7 };
  int kind = P(h)->kind, n = kind == AUDIO ? 4 : kind == RECORDER ? 2 : kind == MIDI ? 5 : 6;
  jintArray a = (*env)->NewIntArray(env, n);
  (*env)->SetIntArrayRegion(env, a, 0, n, kind == AUDIO ? audio : kind == TONE || kind == MIDI_TONE ? tone
    : kind == VIDEO ? video : kind == RECORDER ? recorder : midi);
  return a;
}

/* ---- controls ---- */

#define CT(name) Java_com_galrara_mmapi_control_##name

/* A new level (a mute sets 0) is told back to the player's listeners at once, on the caller's
 * thread: the callback takes the player's lock, which a start or prefetch may hold while it waits
 * for a callback queued behind this one. */
JNIEXPORT void JNICALL CT(VolumeControlImpl__1setVolume)(JNIEnv *env, jobject self, jint h, jint level) {
  jobject obj = P(h)->obj;
  int changed = P(h)->volume != level;
  P(h)->volume = level;
  if (changed) (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "notifyVolumeChangedCallBack", "()V"));
  if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
}
JNIEXPORT jint JNICALL CT(StopTimeControlImpl__1setStopTime)(JNIEnv *env, jobject self, jint h, jlong t) { P(h)->stop_time = t; return 0; }

JNIEXPORT jint JNICALL CT(RateControlImpl__1getMaxRate)(JNIEnv *env, jobject self, jint h) { return 200000; }
JNIEXPORT jint JNICALL CT(RateControlImpl__1getMinRate)(JNIEnv *env, jobject self, jint h, jintArray err) { return 50000; }
JNIEXPORT jint JNICALL CT(RateControlImpl__1setRate)(JNIEnv *env, jobject self, jint h, jint rate, jintArray err) {
  player *p = P(h);
  pthread_mutex_lock(&p->m);
  p->pos = position(p); p->anchor = now_us(); p->rate = rate;
  pthread_mutex_unlock(&p->m);
  return rate;
}
JNIEXPORT jint JNICALL CT(TempoControlImpl__1getTempo)(JNIEnv *env, jobject self, jint h) { return P(h)->tempo; }
JNIEXPORT jint JNICALL CT(TempoControlImpl__1setTempo)(JNIEnv *env, jobject self, jint h, jint tempo) {
  player *p = P(h);
  pthread_mutex_lock(&p->m);
  p->pos = position(p); p->anchor = now_us(); p->tempo = tempo;
  pthread_mutex_unlock(&p->m);
  return tempo;
}
JNIEXPORT jint JNICALL CT(PitchControlImpl__1getMaxPitch)(JNIEnv *env, jobject self, jint h, jintArray err) { return 12000; }
JNIEXPORT jint JNICALL CT(PitchControlImpl__1getMinPitch)(JNIEnv *env, jobject self, jint h, jintArray err) { return -12000; }
JNIEXPORT jint JNICALL CT(PitchControlImpl__1setPitch)(JNIEnv *env, jobject self, jint h, jint pitch, jintArray err) { return P(h)->pitch = pitch; }

JNIEXPORT jobjectArray JNICALL CT(MetaDataControlImpl__1getKeys)(JNIEnv *env, jobject self, jint h, jintArray err) {
  static const char *keys[] = { "title", "author" };
  player *p = P(h);
  const char *found[2];
  int n = 0;
  if (*p->title) found[n++] = keys[0];
  if (*p->author) found[n++] = keys[1];
  return strings(env, found, n);
}
JNIEXPORT jstring JNICALL CT(MetaDataControlImpl__1getValue)(JNIEnv *env, jobject self, jint h, jstring key, jintArray err) {
  player *p = P(h);
  char *k = jstr_dup(env, key);
  const char *v = !strcmp(k, "title") ? p->title : !strcmp(k, "author") ? p->author : "";
  free(k);
  return *v ? (*env)->NewStringUTF(env, v) : NULL;
}

static int frame_at(player *p, int frame) { return frame < 0 ? 0 : frame >= p->frames ? p->frames - 1 : frame; }
JNIEXPORT jlong JNICALL CT(FramePositioningControlImpl__1mapFrameToTime)(JNIEnv *env, jobject self, jint h, jint frame) {
  player *p = P(h);
  return frame < 0 || frame >= p->frames ? -1 : frame * p->frame_us;
}
JNIEXPORT jint JNICALL CT(FramePositioningControlImpl__1mapTimeToFrame)(JNIEnv *env, jobject self, jint h, jlong t) {
  player *p = P(h);
  return t < 0 || (p->duration >= 0 && t > p->duration) || !p->frame_us ? -1 : (jint)(t / p->frame_us);
}
JNIEXPORT jint JNICALL CT(FramePositioningControlImpl__1seek)(JNIEnv *env, jobject self, jint h, jint frame) {
  player *p = P(h);
  pthread_mutex_lock(&p->m);
  frame = frame_at(p, frame);
  p->pos = frame * p->frame_us; p->anchor = now_us();
  pthread_mutex_unlock(&p->m);
  return frame;
}
JNIEXPORT jint JNICALL CT(FramePositioningControlImpl__1skip)(JNIEnv *env, jobject self, jint h, jint n, jintArray err) {
  player *p = P(h);
  pthread_mutex_lock(&p->m);
  int from = p->frame_us ? (int)(position(p) / p->frame_us) : 0, to = frame_at(p, from + n);
  p->pos = to * p->frame_us; p->anchor = now_us();
  pthread_mutex_unlock(&p->m);
  return to - from;
}

/* The video is shown nowhere: the control keeps where and how big it would be. */
JNIEXPORT jint JNICALL CT(VideoControlImpl__1setVideoControl)(JNIEnv *env, jobject self, jint h) { return 0; }
JNIEXPORT jint JNICALL CT(VideoControlImpl__1initDisplayMode)(JNIEnv *env, jobject self, jint h, jint container, jint mode) {
  player *p = P(h);
  p->dw = p->width; p->dh = p->height; p->visible = mode == 0;
  return 0;
}
JNIEXPORT jint JNICALL CT(VideoControlImpl__1getMinimumWidth)(JNIEnv *env, jobject self, jint h) { return 1; }
JNIEXPORT jint JNICALL CT(VideoControlImpl__1getMinimumHeight)(JNIEnv *env, jobject self, jint h) { return 1; }
JNIEXPORT jint JNICALL CT(VideoControlImpl__1setDisplayLocation)(JNIEnv *env, jobject self, jint h, jint x, jint y) { P(h)->dx = x; P(h)->dy = y; return 0; }
JNIEXPORT jint JNICALL CT(VideoControlImpl__1getDisplayX)(JNIEnv *env, jobject self, jint h) { return P(h)->dx; }
JNIEXPORT jint JNICALL CT(VideoControlImpl__1getDisplayY)(JNIEnv *env, jobject self, jint h) { return P(h)->dy; }
JNIEXPORT jint JNICALL CT(VideoControlImpl__1setDisplaySize)(JNIEnv *env, jobject self, jint h, jint w, jint ht) {
  P(h)->dw = w; P(h)->dh = ht;
  return 0;
}
JNIEXPORT jint JNICALL CT(VideoControlImpl__1getDisplayWidth)(JNIEnv *env, jobject self, jint h) { return P(h)->dw; }
JNIEXPORT jint JNICALL CT(VideoControlImpl__1getDisplayHeight)(JNIEnv *env, jobject self, jint h) { return P(h)->dh; }
JNIEXPORT jint JNICALL CT(VideoControlImpl__1getSourceWidth)(JNIEnv *env, jobject self, jint h) { return P(h)->width; }
JNIEXPORT jint JNICALL CT(VideoControlImpl__1getSourceHeight)(JNIEnv *env, jobject self, jint h) { return P(h)->height; }
JNIEXPORT jint JNICALL CT(VideoControlImpl__1setDisplayFullScreen)(JNIEnv *env, jobject self, jint h, jboolean full) { P(h)->full = full; return 0; }
JNIEXPORT jint JNICALL CT(VideoControlImpl__1setVisible)(JNIEnv *env, jobject self, jint h, jboolean visible) { P(h)->visible = visible; return 0; }
/* No frame is decoded, so there is no picture to take. */
JNIEXPORT jint JNICALL CT(VideoControlImpl__1takeSnapShot)(JNIEnv *env, jobject self, jint h, jstring type) { return KErrNotSupported; }
JNIEXPORT void JNICALL CT(VideoControlImpl__1getSnapshotData)(JNIEnv *env, jobject self, jint h, jbyteArray b, jint n) {}

/* The MIDI channels of a tone or MIDI player: one bank of 128 programs, channel volumes and programs. */
JNIEXPORT jboolean JNICALL CT(MIDIControlImpl__1supportsBankQueries)(JNIEnv *env, jobject self, jint h) { return JNI_TRUE; }
JNIEXPORT jint JNICALL CT(MIDIControlImpl__1defaultBank)(JNIEnv *env, jobject self, jint h) { return 0; }
static jintArray ints(JNIEnv *env, const jint *v, int n) {
  jintArray a = (*env)->NewIntArray(env, n);
  (*env)->SetIntArrayRegion(env, a, 0, n, v);
  return a;
}
JNIEXPORT jintArray JNICALL CT(MIDIControlImpl__1getBankList)(JNIEnv *env, jobject self, jint h, jboolean custom, jintArray err) {
  jint bank = 0;
  return ints(env, &bank, custom ? 0 : 1);
}
JNIEXPORT jintArray JNICALL CT(MIDIControlImpl__1getProgramList)(JNIEnv *env, jobject self, jint h, jint bank, jintArray err) {
  jint v[128];
  for (int i = 0; i < 128; ++i) v[i] = i;
  return ints(env, v, bank == 0 ? 128 : 0);
}
JNIEXPORT jintArray JNICALL CT(MIDIControlImpl__1getProgram)(JNIEnv *env, jobject self, jint h, jint channel, jintArray err) {
  jint v[2] = { 0, P(h)->program[channel] };
  return ints(env, v, 2);
}
JNIEXPORT jstring JNICALL CT(MIDIControlImpl__1getProgramName)(JNIEnv *env, jobject self, jint h, jint bank, jint prog) {
  char s[32];
  snprintf(s, sizeof s, bank ? "MIDIError" : "Program %d", prog);
  return (*env)->NewStringUTF(env, s);
}
JNIEXPORT jstring JNICALL CT(MIDIControlImpl__1getKeyName)(JNIEnv *env, jobject self, jint h, jint bank, jint prog, jint key) {
  return bank ? (*env)->NewStringUTF(env, "MIDIError") : NULL;
}
JNIEXPORT jint JNICALL CT(MIDIControlImpl__1getChannelVolume)(JNIEnv *env, jobject self, jint h, jint channel) { return P(h)->chvol[channel]; }
JNIEXPORT jint JNICALL CT(MIDIControlImpl__1setChannelVolume)(JNIEnv *env, jobject self, jint h, jint channel, jint volume) { P(h)->chvol[channel] = volume; return 0; }
JNIEXPORT jint JNICALL CT(MIDIControlImpl__1setProgram)(JNIEnv *env, jobject self, jint h, jint channel, jint bank, jint prog) { P(h)->program[channel] = prog; return 0; }
/* Takes control change 7 (channel volume) and program change events; gives the bytes taken. */
JNIEXPORT jint JNICALL CT(MIDIControlImpl__1longMidiEvent)(JNIEnv *env, jobject self, jint h, jbyteArray b, jint off, jint len) {
  player *p = P(h);
  jbyte *d = (*env)->GetByteArrayElements(env, b, NULL);
  for (int i = off; i < off + len; ++i) {
    int status = d[i] & 0xFF, ch = status & 15;
    if ((status & 0xF0) == 0xB0 && i + 2 < off + len && d[i + 1] == 7) p->chvol[ch] = d[i + 2];
    if ((status & 0xF0) == 0xC0 && i + 1 < off + len) p->program[ch] = d[i + 1];
  }
  (*env)->ReleaseByteArrayElements(env, b, d, JNI_ABORT);
  return len;
}

/* ---- recording ---- */

#define RC(name) Java_com_galrara_mmapi_control_RecordControlImpl__1##name

JNIEXPORT jint JNICALL RC(setPlayerOpener)(JNIEnv *env, jobject self, jint h) {
  set_opener(env, P(h), self);
  return 0;
}
/* The engine writes to no location itself: the Java side writes what commit gives. */
JNIEXPORT jint JNICALL RC(openRecordLocation)(JNIEnv *env, jobject self, jint h, jstring locator) {
  completed(env, P(h), KErrNotSupported);
  return 0;
}
JNIEXPORT jstring JNICALL RC(contentType)(JNIEnv *env, jobject self, jint h) { return (*env)->NewStringUTF(env, g_types[0]); }
JNIEXPORT jint JNICALL RC(openAndResumeRecording)(JNIEnv *env, jobject self, jint h, jstring path) {
  player *p = P(h);
  p->recorded = 0; p->record_anchor = now_us(); p->recording = 1;
  completed(env, p, 0);
  return 0;
}
JNIEXPORT jint JNICALL RC(resumeRecording)(JNIEnv *env, jobject self, jint h) {
  P(h)->record_anchor = now_us(); P(h)->recording = 1;
  return 0;
}
JNIEXPORT void JNICALL RC(pauseRecording)(JNIEnv *env, jobject self, jint h) {
  player *p = P(h);
  if (p->recording) p->recorded += now_us() - p->record_anchor;
  p->recording = 0;
}
static void put32(unsigned char *b, unsigned v) { for (int i = 0; i < 4; ++i) b[i] = (unsigned char)(v >> 8 * i); }
/* Ends the recording: what was heard becomes a WAV of 8000 one-byte samples a second. */
JNIEXPORT void JNICALL RC(closeRecorder)(JNIEnv *env, jobject self, jint h) {
  player *p = P(h);
  RC(pauseRecording)(env, self, h);
  int samples = (int)(p->recorded * 8000 / 1000000);
  if (p->size_limit > 44 && samples > p->size_limit - 44) samples = p->size_limit - 44;
  p->len = 44 + samples; p->taken = 0;
  p->data = realloc(p->data, p->len);
  memcpy(p->data, "RIFF\0\0\0\0WAVEfmt \x10\0\0\0\x01\0\x01\0\0\0\0\0\0\0\0\0\x01\0\x08\0data", 40);
  put32(p->data + 4, p->len - 8); put32(p->data + 24, 8000); put32(p->data + 28, 8000); put32(p->data + 40, samples);
  memset(p->data + 44, 0x80, samples);
}
JNIEXPORT jint JNICALL RC(retrieveData)(JNIEnv *env, jobject self, jint h, jbyteArray b, jint max) {
  player *p = P(h);
  int n = p->len - p->taken < max ? p->len - p->taken : max;
  if (n <= 0) return -25;   /* KErrEof */
  (*env)->SetByteArrayRegion(env, b, 0, n, (jbyte *)p->data + p->taken);
  p->taken += n;
  return n;
}
JNIEXPORT jboolean JNICALL RC(isRecordSizeLimitSuported)(JNIEnv *env, jobject self, jint h) { return JNI_TRUE; }
JNIEXPORT jint JNICALL RC(setRecordSizeLimit)(JNIEnv *env, jobject self, jint h, jint size) { return P(h)->size_limit = size; }
JNIEXPORT void JNICALL RC(reset)(JNIEnv *env, jobject self, jint h) { P(h)->recorded = 0; P(h)->recording = 0; }
