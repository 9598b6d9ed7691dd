/*
 * Stand-in for the phone's native layer (a device, not rebuilt): the runtime core. It keeps the
 * handle table and the callback queue that SystemExtensions.dispatchCallbacks drains, and answers
 * for Runtime, SystemAMS (a system AMS that accepts every request), the AMS executor, the event
 * queues (a message sent on a queue is delivered back to that queue), native files and the
 * ISO-8859-1 and US-ASCII converters. Loaded with -agentpath; it exports an empty Agent_OnLoad.
 */
#include "native.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/sysinfo.h>

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) { return 0; }

/* ---- handles ---- */

#define MAX_HANDLES 65536
static void *g_handles[MAX_HANDLES];
static int g_next_handle = 1;
static pthread_mutex_t g_handle_lock = PTHREAD_MUTEX_INITIALIZER;

int handle_new(void *p) {
  int h = 0;
  pthread_mutex_lock(&g_handle_lock);
  for (int i = 0; i < MAX_HANDLES - 1 && !h; ++i) {
    int c = 1 + (g_next_handle - 1 + i) % (MAX_HANDLES - 1);
    if (!g_handles[c]) { g_handles[c] = p; h = c; g_next_handle = c + 1; }
  }
  pthread_mutex_unlock(&g_handle_lock);
  return h;
}

void *handle_get(int h) { return (h > 0 && h < MAX_HANDLES) ? g_handles[h] : NULL; }

void handle_free(int h) { if (h > 0 && h < MAX_HANDLES) g_handles[h] = NULL; }

char *jstr_dup(JNIEnv *env, jstring s) {
  if (!s) return NULL;
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  char *d = strdup(c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return d;
}

char *host_path(const char *phone_path) {
  char *p = strdup(phone_path);
  for (char *q = p; *q; ++q) if (*q == '\\') *q = '/';
  for (size_t n = strlen(p); n > 1 && p[n - 1] == '/';) p[--n] = 0;
  return p;
}

/* ---- callbacks ---- */

#define MAX_ARGS 8
typedef struct callback {
  jobject obj;
  int is_static;
  jmethodID mid;
  int nargs;
  jvalue args[MAX_ARGS];
  int is_ref[MAX_ARGS];
  struct callback *next;
} callback;

static callback *g_head, *g_tail;
static pthread_mutex_t g_cb_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cb_cond = PTHREAD_COND_INITIALIZER;

void post_callback(JNIEnv *env, jobject obj, int is_static, const char *name, const char *sig,
                   int nargs, const jvalue *args) {
  callback *cb = calloc(1, sizeof(callback));
  jclass cls = is_static ? (jclass)obj : (*env)->GetObjectClass(env, obj);
  cb->mid = is_static ? (*env)->GetStaticMethodID(env, cls, name, sig)
                      : (*env)->GetMethodID(env, cls, name, sig);
  if (!cb->mid) { free(cb); return; }
  cb->obj = (*env)->NewGlobalRef(env, obj);
  cb->is_static = is_static;
  cb->nargs = nargs;
  /* The parameter types are read from the signature, to know which args are references. */
  const char *p = strchr(sig, '(') + 1;
  for (int i = 0; i < nargs; ++i) {
    cb->args[i] = args[i];
    if (*p == 'L' || *p == '[') {
      cb->is_ref[i] = 1;
      if (args[i].l) cb->args[i].l = (*env)->NewGlobalRef(env, args[i].l);
      while (*p == '[') ++p;
      if (*p == 'L') p = strchr(p, ';');
    }
    ++p;
  }
  pthread_mutex_lock(&g_cb_lock);
  if (g_tail) g_tail->next = cb; else g_head = cb;
  g_tail = cb;
  pthread_cond_signal(&g_cb_cond);
  pthread_mutex_unlock(&g_cb_lock);
}

JNIEXPORT void JNICALL Java_com_galrara_lcdjava_lang_SystemExtensions__1open(JNIEnv *env, jclass c, jint h) {}

JNIEXPORT void JNICALL Java_com_galrara_lcdjava_lang_SystemExtensions__1runNextCallback(JNIEnv *env, jclass c, jint h) {
  pthread_mutex_lock(&g_cb_lock);
  while (!g_head) pthread_cond_wait(&g_cb_cond, &g_cb_lock);
  callback *cb = g_head;
  g_head = cb->next;
  if (!g_head) g_tail = NULL;
  pthread_mutex_unlock(&g_cb_lock);
  if (cb->is_static) (*env)->CallStaticVoidMethodA(env, (jclass)cb->obj, cb->mid, cb->args);
  else (*env)->CallVoidMethodA(env, cb->obj, cb->mid, cb->args);
  (*env)->DeleteGlobalRef(env, cb->obj);
  for (int i = 0; i < cb->nargs; ++i)
    if (cb->is_ref[i] && cb->args[i].l) (*env)->DeleteGlobalRef(env, cb->args[i].l);
  free(cb);
}

JNIEXPORT jlong JNICALL Java_com_galrara_lcdjava_lang_SystemExtensions__1getFreeRAMInKB(JNIEnv *env, jclass c) {
  struct sysinfo si;
  sysinfo(&si);
  return (jlong)si.freeram * si.mem_unit / 1024;
}

JNIEXPORT jboolean JNICALL Java_com_galrara_lcdjava_lang_SystemExtensions_isRomizingVm(JNIEnv *env, jclass c) { return JNI_FALSE; }

JNIEXPORT jint JNICALL Java_com_galrara_midp_runtime_KVMEventProcessor__1getHandle(JNIEnv *env, jclass c) { return 1; }

static char g_server_marker;
JNIEXPORT jint JNICALL Java_com_galrara_epoc_events_MIDEventServer__1createServer(JNIEnv *env, jclass c, jstring name) {
  return handle_new(&g_server_marker);
}

/* ---- Runtime ---- */

JNIEXPORT jint JNICALL Java_com_galrara_midp_runtime_Runtime__1initialize(JNIEnv *env, jclass c) { return 1; }

/* Converter handles: 1 ISO-8859-1, 2 US-ASCII. */
JNIEXPORT jint JNICALL Java_com_galrara_midp_runtime_Runtime__1getCharConverter(JNIEnv *env, jclass c, jint h, jstring name) {
  char *n = jstr_dup(env, name);
  int r = !strcmp(n, "ISO-8859-1") ? 1 : (!strcmp(n, "US-ASCII") || !strcmp(n, "ASCII")) ? 2 : -1;
  free(n);
  return r;
}

JNIEXPORT jstring JNICALL Java_com_galrara_midp_runtime_Runtime__1getDynamicProperty(JNIEnv *env, jclass c, jint h, jstring key) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_galrara_midp_runtime_Runtime__1getEncoding(JNIEnv *env, jclass c, jint h) { return (*env)->NewStringUTF(env, "ISO-8859-1"); }
JNIEXPORT jstring JNICALL Java_com_galrara_midp_runtime_Runtime__1getLocale(JNIEnv *env, jclass c, jint h) { return (*env)->NewStringUTF(env, "en-US"); }
JNIEXPORT jstring JNICALL Java_com_galrara_midp_runtime_Runtime__1getTimeZone(JNIEnv *env, jclass c, jint h) { return (*env)->NewStringUTF(env, "UTC"); }
JNIEXPORT jboolean JNICALL Java_com_galrara_midp_runtime_Runtime__1haveDynamicProperties(JNIEnv *env, jclass c, jint h) { return JNI_FALSE; }

JNIEXPORT jobjectArray JNICALL Java_com_galrara_midp_runtime_Runtime__1getProperties(JNIEnv *env, jclass c, jint h) {
  static const char *props[] = {
    "microedition.platform", "galrara-phone",
    "microedition.encoding", "ISO-8859-1",
    "microedition.locale", "en-US",
    "microedition.configuration", "CLDC-1.1",
    "audio.encodings", "encoding=pcm",
    "video.snapshot.encodings", "encoding=png",
  };
  int n = sizeof(props) / sizeof(props[0]);
  jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
  for (int i = 0; i < n; ++i) (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, props[i]));
  return a;
}

JNIEXPORT jint JNICALL Java_com_galrara_midp_runtime_Runtime__1getSystemOutput(JNIEnv *env, jclass c, jint h) { return 1; }

JNIEXPORT jint JNICALL Java_com_galrara_midp_runtime_Runtime__1getTrustedSecurityPolicy(JNIEnv *env, jclass c, jint h, jint id,
    jstring vendor, jstring name, jstring signer, jstring policy, jstring domain, jstring home, jstring jar) { return 1; }
JNIEXPORT jint JNICALL Java_com_galrara_midp_runtime_Runtime__1getUntrustedSecurityPolicy(JNIEnv *env, jclass c, jint h, jint id,
    jstring vendor, jstring name, jstring policy, jstring home, jstring jar) { return 2; }

JNIEXPORT jboolean JNICALL Java_com_galrara_midp_runtime_Runtime__1startMIDlet(JNIEnv *env, jclass c, jint ms, jint id,
    jstring vendor, jstring name, jstring home, jstring jar) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_galrara_midp_runtime_Runtime__1midletDestroyed(JNIEnv *env, jclass c, jint ms, jint id,
    jstring vendor, jstring name, jstring home, jstring jar) {}

/* The stand-in's policy grants every permission. */
JNIEXPORT jint JNICALL Java_com_galrara_midp_runtime_SecurityPolicy__1check(JNIEnv *env, jclass c, jint h, jint ms, jint inc,
    jstring perm, jstring action, jobjectArray args) { return 1; }

JNIEXPORT void JNICALL Java_com_galrara_midp_runtime_SystemOutput__1write(JNIEnv *env, jclass c, jint h, jbyteArray b, jint off, jint len) {
  jbyte *bytes = (*env)->GetByteArrayElements(env, b, NULL);
  fwrite(bytes + off, 1, len, stdout);
  fflush(stdout);
  (*env)->ReleaseByteArrayElements(env, b, bytes, JNI_ABORT);
}

/* ---- MIDletSuiteAMS and its executor ---- */

JNIEXPORT void JNICALL Java_com_galrara_midp_runtime_MIDletSuiteAMS__1exit(JNIEnv *env, jclass c, jint status) {
  fflush(stdout);
  fflush(stderr);
  _exit(status);
}
JNIEXPORT void JNICALL Java_com_galrara_midp_runtime_MIDletSuiteAMS__1unloadClasses(JNIEnv *env, jclass c) {}
JNIEXPORT jint JNICALL Java_com_galrara_midp_runtime_MIDletSuiteAMSExecutor__1start(JNIEnv *env, jclass c, jobject ams, jint id, jint inc) { return 1; }
JNIEXPORT void JNICALL Java_com_galrara_midp_runtime_MIDletSuiteAMSExecutor__1shutdown(JNIEnv *env, jclass c, jint h) {}

/* ---- SystemAMS: a system AMS that accepts every request at once ---- */

static void complete_future(JNIEnv *env, jint id, jlong value) {
  jclass f = (*env)->FindClass(env, "com/galrara/midp/util/Future");
  (*env)->CallStaticVoidMethod(env, f, (*env)->GetStaticMethodID(env, f, "complete", "(IJ)V"), id, value);
}

#define SAMS(ret, name, ...) JNIEXPORT ret JNICALL Java_com_galrara_midp_runtime_SystemAMS__1##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
SAMS(jint, connect, jint exec, jint id, jint inc) { return 1; }
SAMS(jstring, getSecurityPolicy, jint h) { return (*env)->NewStringUTF(env, "standard"); }
SAMS(void, notifyRunning, jint h) {}
SAMS(void, notifyStarted, jint h) {}
SAMS(void, notifyShuttingDown, jint h) {}
SAMS(void, notifyShuttingDownForRestart, jint h, jint id) {}
SAMS(void, notifyShutdown, jint h) {}
SAMS(jstring, getProtectionDomain, jint h) { return (*env)->NewStringUTF(env, ""); }
SAMS(jobjectArray, getDynamicConnections, jint h) { return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL); }
SAMS(jint, registerAlarm, jint h, jint id, jlong interval, jlong time, jint f) { complete_future(env, f, 0); return 0; }
SAMS(jint, registerConnection, jint h, jint id, jstring uri, jstring filter, jint f) { complete_future(env, f, 0); return 0; }
SAMS(jint, unregisterConnection, jint h, jstring uri, jint id, jint f) { complete_future(env, f, 1); return 0; }
static int g_subscriptions;
SAMS(jint, subscribe, jint h, jstring cat, jstring subj, jint f) { complete_future(env, f, ++g_subscriptions); return 0; }
SAMS(jint, unsubscribe, jint h, jint id, jint f) { complete_future(env, f, 0); return 0; }
SAMS(jint, publish, jint h, jstring cat, jstring subj, jint type, jbyteArray msg) { return 0; }
SAMS(jstring, findSuiteHome, jint h, jstring vendor, jstring name) { return (*env)->NewStringUTF(env, ""); }
SAMS(jstring, midletHash, jint h, jstring vendor, jstring name) { return (*env)->NewStringUTF(env, "midlethash"); }
SAMS(jint, platformRequest, jint h, jint id, jstring url, jint f) { complete_future(env, f, 0); return 0; }

/* ---- NativeFile ---- */

JNIEXPORT jint JNICALL Java_com_galrara_midp_runtime_NativeFile__1open(JNIEnv *env, jobject self, jstring path) {
  char *p = jstr_dup(env, path), *hp = host_path(p);
  FILE *f = fopen(hp, "rb");
  free(p); free(hp);
  return f ? handle_new(f) : 0;
}
JNIEXPORT void JNICALL Java_com_galrara_midp_runtime_NativeFile__1close(JNIEnv *env, jobject self, jint h) {
  FILE *f = handle_get(h);
  if (f) fclose(f);
  handle_free(h);
}
JNIEXPORT jint JNICALL Java_com_galrara_midp_runtime_NativeFile__1getBytes(JNIEnv *env, jobject self, jint h, jbyteArray b, jint len) {
  jbyte buf[8192];
  if (len > (jint)sizeof(buf)) len = sizeof(buf);
  size_t n = fread(buf, 1, len, (FILE *)handle_get(h));
  if (n == 0) return -1;
  (*env)->SetByteArrayRegion(env, b, 0, n, buf);
  return n;
}
JNIEXPORT jint JNICALL Java_com_galrara_midp_runtime_NativeFile__1length(JNIEnv *env, jobject self, jint h) {
  FILE *f = handle_get(h);
  long pos = ftell(f);
  fseek(f, 0, SEEK_END);
  long len = ftell(f);
  fseek(f, pos, SEEK_SET);
  return len;
}
JNIEXPORT jint JNICALL Java_com_galrara_midp_runtime_NativeFile__1seek(JNIEnv *env, jobject self, jint h, jint off, jint whence) {
  return fseek((FILE *)handle_get(h), off, whence == 0 ? SEEK_SET : whence == 1 ? SEEK_CUR : SEEK_END);
}

/* ---- NativeCharConverter: 1 ISO-8859-1, 2 US-ASCII; an unmappable char becomes '?' ---- */

JNIEXPORT jbyteArray JNICALL Java_com_galrara_midp_runtime_NativeCharConverter__1convertFromUnicode(JNIEnv *env, jclass c, jint h,
    jcharArray chars, jint off, jint len, jintArray err) {
  int max = h == 1 ? 0xff : 0x7f;
  jchar *cs = (*env)->GetCharArrayElements(env, chars, NULL);
  jbyteArray out = (*env)->NewByteArray(env, len);
  jbyte *bs = (*env)->GetByteArrayElements(env, out, NULL);
  for (int i = 0; i < len; ++i) bs[i] = cs[off + i] <= max ? (jbyte)cs[off + i] : '?';
  (*env)->ReleaseByteArrayElements(env, out, bs, 0);
  (*env)->ReleaseCharArrayElements(env, chars, cs, JNI_ABORT);
  return out;
}
JNIEXPORT jcharArray JNICALL Java_com_galrara_midp_runtime_NativeCharConverter__1convertToUnicode(JNIEnv *env, jclass c, jint h,
    jbyteArray bytes, jint off, jint len, jboolean streaming, jintArray err) {
  jbyte *bs = (*env)->GetByteArrayElements(env, bytes, NULL);
  jcharArray out = (*env)->NewCharArray(env, len);
  jchar *cs = (*env)->GetCharArrayElements(env, out, NULL);
  for (int i = 0; i < len; ++i) {
    unsigned char b = (unsigned char)bs[off + i];
    cs[i] = (h == 2 && b > 0x7f) ? 0xfffd : b;
  }
  (*env)->ReleaseCharArrayElements(env, out, cs, 0);
  (*env)->ReleaseByteArrayElements(env, bytes, bs, JNI_ABORT);
  return out;
}
JNIEXPORT void JNICALL Java_com_galrara_midp_runtime_NativeCharConverter__1finalize(JNIEnv *env, jclass c, jint h) {}
