/*
 * Stand-in for the phone's native layer (a device, not rebuilt): the Generic Connection
 * Framework's peers. A file peer works on the file of its native path on this machine (the Java
 * side maps file URLs under the folder of com.galrara.midp.fileroot); a socket peer is a real
 * TCP socket; an IrDA TinyTP peer is a local socket whose server and clients meet on one name in
 * this run's abstract socket namespace. Reads of a stream run on a thread of the peer and complete through the end point's
 * readCompleteCallback; writes are done at once and complete through writeCompleteCallback. A
 * file session's fileSystemChangedCallback runs when a drive folder under the root folder
 * appears or goes.
 */
#include "native.h"

#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <fnmatch.h>
#include <netdb.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <stddef.h>
#include <sys/un.h>
#include <unistd.h>

#define PENDING 0x7fffffff
#define BUF_SIZE 512

typedef struct peer {
  jobject obj;          /* the end point, for its callbacks */
  char *path;           /* file peers: the host path */
  int rfd, wfd;         /* file peers: open for reading / writing */
  int sock;             /* socket peers */
  unsigned char buf[BUF_SIZE];
  int buflen, want_read;
  pthread_mutex_t m;
  pthread_cond_t c;
} peer;

static JavaVM *g_vm;

static int err(void) {
  switch (errno) {
    case ENOENT: return -1;   /* KErrNotFound */
    case EEXIST: return -11;  /* KErrAlreadyExists */
    case ENOTEMPTY: return -14; /* KErrInUse */
    case EACCES: case EPERM: return -21; /* KErrAccessDenied */
    case ENOSPC: return -26;  /* KErrDiskFull */
    case ECONNREFUSED: return -34; /* KErrCouldNotConnect */
    default: return -2;       /* KErrGeneral */
  }
}

static peer *P(int h) { return (peer *)handle_get(h); }

static void callback_int(JNIEnv *env, jobject obj, const char *name, int value) {
  jvalue v; v.i = value;
  post_callback(env, obj, 0, name, "(I)V", 1, &v);
}

int new_peer(void) {
  peer *p = calloc(1, sizeof(peer));
  p->rfd = p->wfd = p->sock = -1;
  pthread_mutex_init(&p->m, NULL);
  pthread_cond_init(&p->c, NULL);
  return handle_new(p);
}

/* ---- sessions ---- */

static char *g_root;
static jobject g_file_session;

static unsigned drives(void) {
  unsigned mask = 0;
  char path[4096];
  struct stat st;
  for (int i = 0; g_root && i < 26; ++i) {
    snprintf(path, sizeof path, "%s/%c", g_root, 'A' + i);
    if (!stat(path, &st) && S_ISDIR(st.st_mode)) mask |= 1u << i;
  }
  return mask;
}

static void *watch_roots(void *arg) {
  JNIEnv *env;
  (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL);
  unsigned last = drives();
  for (;;) {
    usleep(200000);
    unsigned now = drives();
    if (now != last) post_callback(env, g_file_session, 0, "fileSystemChangedCallback", "()V", 0, NULL);
    last = now;
  }
  return NULL;
}

JNIEXPORT jint JNICALL Java_com_galrara_gcf_ConnectionSessionBase__1createSession(JNIEnv *env, jobject self, jint server) {
  (*env)->GetJavaVM(env, &g_vm);
  jclass cls = (*env)->GetObjectClass(env, self);
  if ((*env)->GetMethodID(env, cls, "fileSystemChangedCallback", "()V")) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    g_root = jstr_dup(env, (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, (*env)->NewStringUTF(env, "com.galrara.midp.fileroot")));
    g_file_session = (*env)->NewGlobalRef(env, self);
    pthread_t t;
    pthread_create(&t, NULL, watch_roots, NULL);
  } else {
    (*env)->ExceptionClear(env);
  }
  return handle_new(self);
}

JNIEXPORT jint JNICALL Java_com_galrara_midp_io_protocol_file_FileConnectionSession__1createPeer(JNIEnv *env, jobject self, jint s, jint u, jint mode) { return new_peer(); }
JNIEXPORT jint JNICALL Java_com_galrara_midp_io_protocol_socket_SocketConnectionSession__1createPeer(JNIEnv *env, jobject self, jint s, jint u, jint mode) { return new_peer(); }
JNIEXPORT jint JNICALL Java_com_galrara_midp_io_protocol_irdaobex_IrTinyTpConnectionSession__1createPeer(JNIEnv *env, jobject self, jint s, jint u, jint mode) { return new_peer(); }

/* ---- end points ---- */

JNIEXPORT jint JNICALL Java_com_galrara_gcf_ConnectionEndPoint__1open(JNIEnv *env, jobject self, jint h) {
  (*env)->GetJavaVM(env, &g_vm);
  P(h)->obj = (*env)->NewGlobalRef(env, self);
  return 0;
}

JNIEXPORT void JNICALL Java_com_galrara_gcf_ConnectionEndPoint__1close(JNIEnv *env, jobject self, jint h) {
  peer *p = P(h);
  if (!p) return;
  if (p->rfd >= 0) close(p->rfd);
  if (p->wfd >= 0) close(p->wfd);
  if (p->sock >= 0) shutdown(p->sock, SHUT_RDWR);
  pthread_mutex_lock(&p->m);
  p->want_read = -1;
  pthread_cond_signal(&p->c);
  pthread_mutex_unlock(&p->m);
  handle_free(h);   /* the peer itself stays, a reader thread may still hold it */
}

static void *reader(void *arg) {
  peer *p = arg;
  JNIEnv *env;
  (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL);
  for (;;) {
    pthread_mutex_lock(&p->m);
    while (p->want_read == 0) pthread_cond_wait(&p->c, &p->m);
    int stop = p->want_read < 0;
    p->want_read = 0;
    pthread_mutex_unlock(&p->m);
    if (stop) break;
    int n = (int)recv(p->sock, p->buf, BUF_SIZE, 0);
    p->buflen = n > 0 ? n : 0;
    callback_int(env, p->obj, "readCompleteCallback", n > 0 ? n : (n == 0 ? -25 : err()));
    if (n <= 0) break;
  }
  return NULL;
}

JNIEXPORT void JNICALL Java_com_galrara_gcf_StreamConnectionEndPoint__1startReading(JNIEnv *env, jobject self, jint h) {
  peer *p = P(h);
  p->want_read = 1;
  pthread_t t;
  pthread_create(&t, NULL, reader, p);
  pthread_detach(t);
}

JNIEXPORT void JNICALL Java_com_galrara_gcf_StreamConnectionEndPoint__1processRead(JNIEnv *env, jobject self, jint h, jbyteArray b) {
  peer *p = P(h);
  if (!p) return;
  (*env)->SetByteArrayRegion(env, b, 0, p->buflen, (jbyte *)p->buf);
  pthread_mutex_lock(&p->m);
  if (p->want_read == 0) p->want_read = 1;
  pthread_cond_signal(&p->c);
  pthread_mutex_unlock(&p->m);
}

JNIEXPORT void JNICALL Java_com_galrara_gcf_StreamConnectionEndPoint__1cancelRead(JNIEnv *env, jobject self, jint h) {}
JNIEXPORT void JNICALL Java_com_galrara_gcf_StreamConnectionEndPoint__1cancelWrite(JNIEnv *env, jobject self, jint h) {}

JNIEXPORT jint JNICALL Java_com_galrara_gcf_StreamConnectionEndPoint__1write(JNIEnv *env, jobject self, jint h, jbyteArray b, jint off, jint len) {
  peer *p = P(h);
  if (!p) return -18;   /* KErrNotReady */
  jbyte *data = malloc(len > 0 ? len : 1);
  (*env)->GetByteArrayRegion(env, b, off, len, data);
  int n = p->sock >= 0 ? (int)send(p->sock, data, len, MSG_NOSIGNAL) : (int)write(p->wfd, data, len);
  free(data);
  callback_int(env, self, "writeCompleteCallback", n >= 0 ? n : err());
  return PENDING;
}

/* ---- sockets ---- */

int tcp_connect(const char *host, int port) {
  char service[16];
  snprintf(service, sizeof service, "%d", port);
  struct addrinfo hints = {0}, *ai;
  hints.ai_socktype = SOCK_STREAM;
  if (getaddrinfo(host, service, &hints, &ai)) return -1;
  int s = socket(ai->ai_family, SOCK_STREAM, 0);
  int r = connect(s, ai->ai_addr, ai->ai_addrlen) ? err() : 0;
  freeaddrinfo(ai);
  if (r) { close(s); return r; }
  return s;
}

JNIEXPORT jint JNICALL Java_com_galrara_midp_io_protocol_socket_SocketConnectionImpl__1connect(JNIEnv *env, jobject self, jint h, jstring host, jint port) {
  char *name = jstr_dup(env, host);
  int s = tcp_connect(name, port);
  free(name);
  if (s < 0) return s;
  P(h)->sock = s;
  return 0;
}

JNIEXPORT jint JNICALL Java_com_galrara_midp_io_protocol_socket_SocketServerConnectionImpl__1listen(JNIEnv *env, jobject self, jint h, jint port) {
  int s = socket(AF_INET6, SOCK_STREAM, 0), one = 1;
  setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
  struct sockaddr_in6 a = {0};
  a.sin6_family = AF_INET6;
  a.sin6_port = htons(port);
  a.sin6_addr = in6addr_any;
  if (bind(s, (struct sockaddr *)&a, sizeof a) || listen(s, 8)) { int r = err(); close(s); return r; }
  P(h)->sock = s;
  return 0;
}

static int accept_peer(jint h, jint server) {
  peer *sp = P(server);
  if (!sp) return -18;
  int s = accept(sp->sock, NULL, NULL);
  if (s < 0) return err();
  P(h)->sock = s;
  return 0;
}

JNIEXPORT jint JNICALL Java_com_galrara_midp_io_protocol_socket_SocketConnectionImpl__1accept(JNIEnv *env, jobject self, jint h, jint server) {
  return accept_peer(h, server);
}

/* ---- IrDA TinyTP ---- */

#define TTP(name) Java_com_galrara_midp_io_protocol_irdaobex_##name

static socklen_t tinytp_address(struct sockaddr_un *a) {
  memset(a, 0, sizeof *a);
  a->sun_family = AF_UNIX;
  int n = snprintf(a->sun_path + 1, sizeof a->sun_path - 1, "midp-irda-tinytp-%d", (int)getpid());
  return offsetof(struct sockaddr_un, sun_path) + 1 + n;
}

JNIEXPORT jint JNICALL TTP(IrTinyTpServerConnectionImpl__1listen)(JNIEnv *env, jobject self, jint h) {
  struct sockaddr_un a;
  socklen_t len = tinytp_address(&a);
  int s = socket(AF_UNIX, SOCK_STREAM, 0);
  if (bind(s, (struct sockaddr *)&a, len) || listen(s, 8)) { int r = err(); close(s); return r; }
  P(h)->sock = s;
  return 0;
}

JNIEXPORT jint JNICALL TTP(IrTinyTpConnectionImpl__1connect)(JNIEnv *env, jobject self, jint h) {
  struct sockaddr_un a;
  socklen_t len = tinytp_address(&a);
  int s = socket(AF_UNIX, SOCK_STREAM, 0);
  if (connect(s, (struct sockaddr *)&a, len)) { int r = err(); close(s); return r; }
  P(h)->sock = s;
  return 0;
}

JNIEXPORT jint JNICALL TTP(IrTinyTpConnectionImpl__1accept)(JNIEnv *env, jobject self, jint h, jint server) {
  return accept_peer(h, server);
}

/* The largest service data unit of the link. */
JNIEXPORT jint JNICALL TTP(IrTinyTpConnectionImpl__1getMaxPacketSize)(JNIEnv *env, jobject self, jint h) {
  return 2048;
}

/* ---- files ---- */

#define FC(name) Java_com_galrara_midp_io_protocol_file_FileConnectionImpl__1##name

JNIEXPORT jint JNICALL FC(setNativePath)(JNIEnv *env, jobject self, jint h, jstring path) {
  if (!path) return -28;
  peer *p = P(h);
  char *c = jstr_dup(env, path);
  free(p->path);
  p->path = host_path(c);
  free(c);
  return 0;
}

JNIEXPORT jint JNICALL FC(openFile)(JNIEnv *env, jobject self, jint h, jboolean out) {
  peer *p = P(h);
  int fd = open(p->path, out ? O_WRONLY : O_RDONLY);
  if (fd < 0) return err();
  if (out) p->wfd = fd; else p->rfd = fd;
  return 0;
}

JNIEXPORT jint JNICALL FC(closeFile)(JNIEnv *env, jobject self, jint h, jboolean out) {
  peer *p = P(h);
  int *fd = out ? &p->wfd : &p->rfd;
  int r = *fd >= 0 ? close(*fd) : 0;
  *fd = -1;
  return r ? err() : 0;
}

JNIEXPORT jint JNICALL FC(availableFileBytes)(JNIEnv *env, jobject self, jint h) {
  peer *p = P(h);
  struct stat st;
  if (fstat(p->rfd, &st)) return err();
  return (jint)(st.st_size - lseek(p->rfd, 0, SEEK_CUR));
}

JNIEXPORT jint JNICALL FC(readFileBytes)(JNIEnv *env, jobject self, jint h, jbyteArray b, jint off, jint len) {
  peer *p = P(h);
  jbyte *data = malloc(len > 0 ? len : 1);
  int n = (int)read(p->rfd, data, len);
  if (n > 0) (*env)->SetByteArrayRegion(env, b, off, n, data);
  free(data);
  return n > 0 ? n : (n == 0 ? -25 : err());
}

JNIEXPORT jint JNICALL FC(repositionWriteOffset)(JNIEnv *env, jobject self, jint h, jint off) {
  return lseek(P(h)->wfd, off, SEEK_SET) < 0 ? err() : 0;
}

static long long dir_size(const char *path, int recurse) {
  DIR *d = opendir(path);
  if (!d) return err();
  long long total = 0;
  struct dirent *e;
  char child[4096];
  struct stat st;
  while ((e = readdir(d))) {
    if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
    snprintf(child, sizeof child, "%s/%s", path, e->d_name);
    if (stat(child, &st)) continue;
    if (S_ISDIR(st.st_mode)) { if (recurse) total += dir_size(child, 1); }
    else total += st.st_size;
  }
  closedir(d);
  return total;
}

JNIEXPORT jlong JNICALL FC(getDirSize)(JNIEnv *env, jobject self, jint h, jboolean recurse) {
  return dir_size(P(h)->path, recurse);
}

JNIEXPORT jlong JNICALL FC(getProperty)(JNIEnv *env, jobject self, jint h, jint prop) {
  peer *p = P(h);
  struct stat st;
  struct statvfs vs;
  if (prop <= 3) {
    if (statvfs(p->path, &vs)) return err();
    long long total = (long long)vs.f_blocks * vs.f_frsize, avail = (long long)vs.f_bavail * vs.f_frsize;
    return prop == 1 ? total : prop == 2 ? avail : total - (long long)vs.f_bfree * vs.f_frsize;
  }
  if (stat(p->path, &st)) return err();
  return prop == 4 ? (jlong)st.st_size : (jlong)st.st_mtime * 1000;
}

static const char *base_name(const char *path) {
  const char *s = strrchr(path, '/');
  return s ? s + 1 : path;
}

JNIEXPORT jboolean JNICALL FC(hasProperty)(JNIEnv *env, jobject self, jint h, jint prop) {
  peer *p = P(h);
  struct stat st;
  if (stat(p->path, &st)) return JNI_FALSE;
  switch (prop) {
    case 6: return !access(p->path, R_OK);
    case 7: return !access(p->path, W_OK);
    case 8: return base_name(p->path)[0] == '.';
    case 9: return S_ISDIR(st.st_mode) ? JNI_TRUE : JNI_FALSE;
    default: return JNI_TRUE;   /* 10: exists */
  }
}

JNIEXPORT jint JNICALL FC(setProperty)(JNIEnv *env, jobject self, jint h, jint prop, jboolean value) {
  peer *p = P(h);
  struct stat st;
  if (stat(p->path, &st)) return err();
  if (prop == 8) return -5;   /* KErrNotSupported: hidden is the name's leading '.' */
  mode_t bit = prop == 6 ? S_IRUSR : S_IWUSR;
  return chmod(p->path, value ? (st.st_mode | bit) : (st.st_mode & ~bit)) ? err() : 0;
}

JNIEXPORT jint JNICALL FC(doAction)(JNIEnv *env, jobject self, jint h, jint action) {
  peer *p = P(h);
  struct stat st;
  if (action == 11) {
    int fd = open(p->path, O_CREAT | O_EXCL | O_WRONLY, 0644);
    return fd < 0 ? err() : (close(fd), 0);
  }
  if (action == 12) return mkdir(p->path, 0755) ? err() : 0;
  if (stat(p->path, &st)) return err();
  return (S_ISDIR(st.st_mode) ? rmdir(p->path) : unlink(p->path)) ? err() : 0;
}

JNIEXPORT jint JNICALL FC(rename)(JNIEnv *env, jobject self, jint h, jstring name) {
  peer *p = P(h);
  char *c = jstr_dup(env, name), *to = host_path(c);
  free(c);
  struct stat st;
  int r = !stat(to, &st) ? -11 : rename(p->path, to) ? err() : 0;
  free(to);
  return r;
}

JNIEXPORT jint JNICALL FC(truncate)(JNIEnv *env, jobject self, jint h, jint off) {
  return truncate(P(h)->path, off) ? err() : 0;
}

JNIEXPORT jboolean JNICALL FC(patternMatch)(JNIEnv *env, jobject self, jstring name, jstring filter) {
  char *n = jstr_dup(env, name), *f = jstr_dup(env, filter);
  int r = !fnmatch(f, n, 0);
  free(n); free(f);
  return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FC(includeMappedDirInList)(JNIEnv *env, jobject self, jint h, jstring path) {
  char *c = jstr_dup(env, path), *hp = host_path(c);
  struct stat st;
  int r = !stat(hp, &st) && base_name(hp)[0] != '.';
  free(c); free(hp);
  return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL FC(list)(JNIEnv *env, jobject self, jint h, jstring filter, jboolean hidden) {
  peer *p = P(h);
  char *f = jstr_dup(env, filter), child[4096];
  if (!*f) { free(f); f = strdup("*"); }
  DIR *d = opendir(p->path);
  jclass str = (*env)->FindClass(env, "java/lang/String");
  if (!d) { free(f); return (*env)->NewObjectArray(env, 0, str, NULL); }
  char **names = NULL;
  int count = 0;
  struct dirent *e;
  struct stat st;
  while ((e = readdir(d))) {
    if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
    if (!hidden && e->d_name[0] == '.') continue;
    if (fnmatch(f, e->d_name, 0)) continue;
    snprintf(child, sizeof child, "%s/%s", p->path, e->d_name);
    int dir = !stat(child, &st) && S_ISDIR(st.st_mode);
    names = realloc(names, (count + 1) * sizeof *names);
    names[count] = malloc(strlen(e->d_name) + 2);
    sprintf(names[count++], "%s%s", e->d_name, dir ? "/" : "");
  }
  closedir(d);
  free(f);
  jobjectArray a = (*env)->NewObjectArray(env, count, str, NULL);
  for (int i = 0; i < count; ++i) {
    (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, names[i]));
    free(names[i]);
  }
  free(names);
  return a;
}
