/*
 * Stand-in for the phone's message centre (a network service, not rebuilt). A message sent to
 * sms://number:port is delivered, in memory, to the server connection open on that port in this
 * run, from the sender sms://number; the server hears it through readCompleteCallback with the
 * count of messages waiting, called in the sender's send. A message to a port that no connection
 * listens on leaves the phone and is not seen again.
 */
#include "native.h"

#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

typedef struct msg {
  int type;
  char *sender;
  long long timestamp;
  int len;
  char *data;
  struct msg *next;
} msg;

typedef struct port {
  int port;
  jobject obj;
  msg *head, *tail, *current;
  int count;
} port;

#define MAX_HANDLES 65536
static port *g_ports[MAX_HANDLES];
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static void notify(JNIEnv *env, port *p, int result) {
  jvalue v; v.i = result;
  post_callback(env, p->obj, 0, "readCompleteCallback", "(I)V", 1, &v);
}

JNIEXPORT jint JNICALL Java_com_galrara_midp_io_protocol_sms_Protocol_00024Session__1createPeer(JNIEnv *env, jobject self, jint s, jint u, jint mode) {
  return new_peer();
}

JNIEXPORT jint JNICALL Java_com_galrara_midp_io_protocol_sms_Protocol_00024ServerConnection__1listen(JNIEnv *env, jobject self, jint h, jint number) {
  pthread_mutex_lock(&g_lock);
  int r = 0;
  for (int i = 0; i < MAX_HANDLES; ++i)
    if (g_ports[i] && g_ports[i]->port == number) r = -14;   /* KErrInUse */
  if (!r) {
    port *p = calloc(1, sizeof(port));
    p->port = number;
    p->obj = (*env)->NewGlobalRef(env, self);
    g_ports[h] = p;
  }
  pthread_mutex_unlock(&g_lock);
  return r;
}

JNIEXPORT void JNICALL Java_com_galrara_midp_io_protocol_sms_Protocol_00024ServerConnection__1unlisten(JNIEnv *env, jobject self, jint h) {
  pthread_mutex_lock(&g_lock);
  port *p = g_ports[h];
  g_ports[h] = NULL;
  pthread_mutex_unlock(&g_lock);
  if (p) notify(env, p, -3);   /* KErrCancel ends a receive that waits */
}

JNIEXPORT jint JNICALL Java_com_galrara_javax_wireless_messaging_MessageClientConnectionImpl__1send(JNIEnv *env, jobject self, jint h, jstring address, jint type, jbyteArray data) {
  char *a = jstr_dup(env, address);
  char *number = strncmp(a, "sms://", 6) ? NULL : a + 6;
  char *colon = number ? strchr(number, ':') : NULL;
  if (!number || !*number || colon == number) { free(a); return -28; }   /* KErrBadName */
  int to = colon ? atoi(colon + 1) : -1;
  if (colon) *colon = 0;
  msg *m = calloc(1, sizeof(msg));
  m->type = type;
  m->sender = malloc(strlen(number) + 7);
  sprintf(m->sender, "sms://%s", number);
  struct timeval tv;
  gettimeofday(&tv, NULL);
  m->timestamp = (long long)tv.tv_sec * 1000 + tv.tv_usec / 1000;
  m->len = (*env)->GetArrayLength(env, data);
  m->data = malloc(m->len + 1);
  (*env)->GetByteArrayRegion(env, data, 0, m->len, (jbyte *)m->data);
  m->data[m->len] = 0;
  free(a);
  pthread_mutex_lock(&g_lock);
  port *p = NULL;
  for (int i = 0; i < MAX_HANDLES && !p; ++i)
    if (g_ports[i] && g_ports[i]->port == to) p = g_ports[i];
  if (p) {
    if (p->tail) p->tail->next = m; else p->head = m;
    p->tail = m;
    p->count++;
  } else {
    free(m->sender); free(m->data); free(m);
  }
  pthread_mutex_unlock(&g_lock);
  if (p) {
    /* The count is read and handed on under the server's iReadOperation monitor, which receive
     * holds while it takes a message, so the count is the one the Java side sees. */
    jclass cls = (*env)->GetObjectClass(env, p->obj);
    jobject op = (*env)->GetObjectField(env, p->obj, (*env)->GetFieldID(env, cls, "iReadOperation", "Lcom/galrara/util/BlockingOperation;"));
    (*env)->MonitorEnter(env, op);
    pthread_mutex_lock(&g_lock);
    int count = p->count;
    pthread_mutex_unlock(&g_lock);
    (*env)->CallVoidMethod(env, p->obj, (*env)->GetMethodID(env, cls, "readCompleteCallback", "(I)V"), count);
    (*env)->MonitorExit(env, op);
  }
  return 0;
}

#define MS(name) Java_com_galrara_javax_wireless_messaging_MessageServerConnectionImpl__1##name

JNIEXPORT jint JNICALL MS(retrieveMessage)(JNIEnv *env, jobject self, jint h) {
  pthread_mutex_lock(&g_lock);
  port *p = g_ports[h];
  int r = -1;   /* KErrNotFound */
  if (p && p->head) {
    msg *m = p->head;
    p->head = m->next;
    if (!p->head) p->tail = NULL;
    p->count--;
    if (p->current) { free(p->current->sender); free(p->current->data); free(p->current); }
    p->current = m;
    r = m->type;
  }
  pthread_mutex_unlock(&g_lock);
  return r;
}

JNIEXPORT jstring JNICALL MS(getRefreshedRemoteHostAddress)(JNIEnv *env, jobject self, jint h) {
  port *p = g_ports[h];
  return p && p->current ? (*env)->NewStringUTF(env, p->current->sender) : NULL;
}

JNIEXPORT jlong JNICALL MS(getTimestamp)(JNIEnv *env, jobject self, jint h) {
  port *p = g_ports[h];
  return p && p->current ? p->current->timestamp : 0;
}

JNIEXPORT jobject JNICALL MS(getData)(JNIEnv *env, jobject self, jint h) {
  port *p = g_ports[h];
  if (!p || !p->current) return NULL;
  msg *m = p->current;
  if (m->type == 0) return (*env)->NewStringUTF(env, m->data);
  jbyteArray a = (*env)->NewByteArray(env, m->len);
  (*env)->SetByteArrayRegion(env, a, 0, m->len, (jbyte *)m->data);
  return a;
}
