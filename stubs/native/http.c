/*
 * Stand-in for the phone's native layer (a device, not rebuilt): the phone's HTTP stack. A
 * request is a real HTTP/1.0 GET over TCP to the URL's host and port; the whole response is read
 * when the request is made and kept under its handle: the status code, the content type and
 * length (-1 when the server gives none), and the body, which the connection reads in turn.
 */
#include "native.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>

typedef struct {
  int code, len, taken;
  long long length;
  char type[128];
  unsigned char *body;
} response;

static response *R(int h) { return (response *)handle_get(h); }

/* The value of header name in the headers that end at end, or NULL. */
static const char *header(const char *head, const char *end, const char *name) {
  for (const char *l = strstr(head, "\r\n"); l && l < end; l = strstr(l + 2, "\r\n"))
    if (!strncasecmp(l + 2, name, strlen(name))) return l + 2 + strlen(name) + strspn(l + 2 + strlen(name), " \t");
  return NULL;
}

#define HC(name) Java_com_galrara_midp_io_protocol_http_HttpConnectionImpl__1##name

JNIEXPORT jint JNICALL HC(get)(JNIEnv *env, jobject self, jstring host, jint port, jstring target) {
  char *name = jstr_dup(env, host), *path = jstr_dup(env, target);
  int s = tcp_connect(name, port);
  if (s >= 0) dprintf(s, "GET %s HTTP/1.0\r\nHost: %s:%d\r\nConnection: close\r\n\r\n", path, name, port);
  free(name); free(path);
  if (s < 0) return s;
  char *buf = NULL;
  size_t len = 0, cap = 0;
  for (ssize_t n = 1; n > 0; len += n) {
    if (len + 4097 > cap) buf = realloc(buf, cap = 2 * cap + 4097);
    n = read(s, buf + len, cap - len - 1);
    if (n < 0) n = 0;
  }
  close(s);
  buf[len] = 0;
  char *end = strstr(buf, "\r\n\r\n");
  response *r = calloc(1, sizeof *r);
  if (!end || sscanf(buf, "HTTP/%*s %d", &r->code) != 1) { free(buf); free(r); return -20; }   /* KErrCorrupt */
  const char *type = header(buf, end, "Content-Type:"), *length = header(buf, end, "Content-Length:");
  if (type) snprintf(r->type, sizeof r->type, "%.*s", (int)strcspn(type, "\r;"), type);
  r->length = length ? atoll(length) : -1;
  r->len = (int)(len - (end + 4 - buf));
  r->body = malloc(r->len + 1);
  memcpy(r->body, end + 4, r->len);
  free(buf);
  return handle_new(r);
}
JNIEXPORT jint JNICALL HC(responseCode)(JNIEnv *env, jobject self, jint h) { return R(h)->code; }
JNIEXPORT jstring JNICALL HC(type)(JNIEnv *env, jobject self, jint h) { return *R(h)->type ? (*env)->NewStringUTF(env, R(h)->type) : NULL; }
JNIEXPORT jlong JNICALL HC(length)(JNIEnv *env, jobject self, jint h) { return R(h)->length; }
/* Copies the next bytes of the body to the start of b; -1 at its end. */
JNIEXPORT jint JNICALL HC(getBytes)(JNIEnv *env, jobject self, jint h, jbyteArray b, jint size) {
  response *r = R(h);
  int n = r->len - r->taken < size ? r->len - r->taken : size;
  if (n <= 0 && size > 0) return -1;
  (*env)->SetByteArrayRegion(env, b, 0, n, (jbyte *)r->body + r->taken);
  r->taken += n;
  return n;
}
JNIEXPORT jint JNICALL HC(available)(JNIEnv *env, jobject self, jint h) { return R(h)->len - R(h)->taken; }
JNIEXPORT void JNICALL HC(close)(JNIEnv *env, jobject self, jint h) {
  free(R(h)->body);
  free(R(h));
  handle_free(h);
}
