/*
 * Stand-in for the phone's native layer (a device, not rebuilt): shared helpers of the JNI
 * library that the build makes from stubs/native. Handles are small ints into one table; native
 * callbacks are queued and run by the Java event processor thread.
 */
#ifndef MIDP_NATIVE_H
#define MIDP_NATIVE_H

#include <jni.h>

/* A new handle for p (handles start at 1); 0 when the table is full. */
int handle_new(void *p);
void *handle_get(int h);
void handle_free(int h);

/* Queues a call of method name/sig on obj (a class for a static method) with the given args;
 * object args are held by global references until the call has run. */
void post_callback(JNIEnv *env, jobject obj, int is_static, const char *name, const char *sig,
                   int nargs, const jvalue *args);

/* The string's UTF-8 bytes in a new malloc'd buffer (NULL for a null string). */
char *jstr_dup(JNIEnv *env, jstring s);

/* A phone path (backslash separators) as a path on this machine, without a trailing '/', in a
 * new malloc'd buffer. */
char *host_path(const char *phone_path);

/* A new GCF connection peer (gcf.c); its handle. */
int new_peer(void);

/* A TCP socket connected to host:port (gcf.c); a negative error code when it cannot connect. */
int tcp_connect(const char *host, int port);

#endif
