/*
 * Stand-in for the phone's message queues (a device, not rebuilt): SystemEventQueue and
 * PeeredSystemEvent. A message holds its sender, recipient and typed entries; a message sent on a
 * queue is delivered, as a copy, back to that queue's eventIn on the event processor thread.
 */
#include "native.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { T_DATA = 0, T_STRING = 1, T_INT = 2 };

typedef struct entry {
  char *key;
  int type;
  char *str;
  int ival;
  jbyte *data;
  int len;
} entry;

typedef struct message {
  char *from, *to;
  int count;
  entry *entries;
} message;

typedef struct queue {
  jobject obj;
  int ms_id;
} queue;

static void free_entry(entry *e) { free(e->key); free(e->str); free(e->data); }

static void free_message(message *m) {
  for (int i = 0; i < m->count; ++i) free_entry(&m->entries[i]);
  free(m->entries); free(m->from); free(m->to); free(m);
}

/* The entry for key in message h, added empty when the message has none. */
static entry *entry_for(JNIEnv *env, int h, jstring jkey) {
  message *m = handle_get(h);
  char *key = jstr_dup(env, jkey);
  entry *e = NULL;
  for (int i = 0; i < m->count; ++i)
    if (!strcmp(m->entries[i].key, key)) { e = &m->entries[i]; free(e->str); free(e->data); e->str = NULL; e->data = NULL; }
  if (!e) {
    m->entries = realloc(m->entries, (m->count + 1) * sizeof(entry));
    e = &m->entries[m->count++];
    memset(e, 0, sizeof(entry));
    e->key = strdup(key);
  }
  free(key);
  return e;
}

#define Q(ret, name, ...) JNIEXPORT ret JNICALL Java_com_galrara_midp_runtime_SystemEventQueue__1##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
Q(jint, createQueue, jint server, jint ms) {
  queue *q = malloc(sizeof(queue));
  q->obj = (*env)->NewGlobalRef(env, self);
  q->ms_id = ms;
  return handle_new(q);
}
Q(jint, destroyQueue, jint h) {
  queue *q = handle_get(h);
  if (!q) return -1;
  (*env)->DeleteGlobalRef(env, q->obj);
  free(q);
  handle_free(h);
  return 0;
}
Q(jint, sendMessage, jint h, jint msg) {
  queue *q = handle_get(h);
  message *m = handle_get(msg);
  if (!q || !m) return -6;
  message *copy = calloc(1, sizeof(message));
  copy->from = strdup(m->from);
  copy->to = strdup(m->to);
  copy->count = m->count;
  copy->entries = calloc(m->count ? m->count : 1, sizeof(entry));
  for (int i = 0; i < m->count; ++i) {
    entry *s = &m->entries[i], *d = &copy->entries[i];
    *d = *s;
    d->key = strdup(s->key);
    d->str = s->str ? strdup(s->str) : NULL;
    if (s->data) { d->data = malloc(s->len ? s->len : 1); memcpy(d->data, s->data, s->len); }
  }
  jvalue args[2];
  args[0].i = handle_new(copy);
  args[1].i = copy->count;
  post_callback(env, q->obj, 0, "eventIn", "(II)V", 2, args);
  return 0;
}

#define P(ret, name, ...) JNIEXPORT ret JNICALL Java_com_galrara_midp_runtime_PeeredSystemEvent__1##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
P(jint, createPeer, jint qh, jstring to) {
  queue *q = handle_get(qh);
  if (!q) return -6;
  message *m = calloc(1, sizeof(message));
  char from[64];
  snprintf(from, sizeof(from), "systemevents@%djvm.java.symbian", q->ms_id);
  m->from = strdup(from);
  m->to = jstr_dup(env, to);
  return handle_new(m);
}
P(jint, setString, jint h, jstring key, jstring value) {
  entry *e = entry_for(env, h, key);
  e->type = T_STRING;
  e->str = jstr_dup(env, value);
  return 0;
}
P(jint, setInt, jint h, jstring key, jint value) {
  entry *e = entry_for(env, h, key);
  e->type = T_INT;
  e->ival = value;
  return 0;
}
P(jint, setData, jint h, jstring key, jbyteArray value) {
  entry *e = entry_for(env, h, key);
  e->type = T_DATA;
  e->len = (*env)->GetArrayLength(env, value);
  e->data = malloc(e->len ? e->len : 1);
  (*env)->GetByteArrayRegion(env, value, 0, e->len, e->data);
  return 0;
}
P(void, destroy, jint h) {
  message *m = handle_get(h);
  if (m) free_message(m);
  handle_free(h);
}
P(jstring, getFrom, jint h, jstring s) { message *m = handle_get(h); return m ? (*env)->NewStringUTF(env, m->from) : NULL; }
P(jstring, getTo, jint h, jstring s) { message *m = handle_get(h); return m ? (*env)->NewStringUTF(env, m->to) : NULL; }
P(jint, getEntryCount, jint h) { message *m = handle_get(h); return m ? m->count : -6; }
P(jstring, getKey, jint h, jint i, jstring s) { return (*env)->NewStringUTF(env, ((message *)handle_get(h))->entries[i].key); }
P(jint, getType, jint h, jint i) { return ((message *)handle_get(h))->entries[i].type; }
P(jstring, getString, jint h, jint i, jstring s) { return (*env)->NewStringUTF(env, ((message *)handle_get(h))->entries[i].str); }
P(jint, getInt, jint h, jint i, jintArray out) {
  jint v = ((message *)handle_get(h))->entries[i].ival;
  (*env)->SetIntArrayRegion(env, out, 0, 1, &v);
  return 0;
}
P(jbyteArray, getData, jint h, jint i, jbyteArray s) {
  entry *e = &((message *)handle_get(h))->entries[i];
  jbyteArray a = (*env)->NewByteArray(env, e->len);
  (*env)->SetByteArrayRegion(env, a, 0, e->len, e->data);
  return a;
}
