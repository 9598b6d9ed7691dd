/*
 * Stand-in for the phone's Bluetooth radio (a device, not rebuilt). The devices in range and their
 * services are read, when the LocalDevice is made, from the data file that the system property
 * com.galrara.midp.bluetooth names; lines:
 *   device <address, 12 hex digits> <class of device, hex> <answers pages: yes|no> <friendly name>
 *   service <address> <RFCOMM channel> <service class UUIDs, hex, comma-separated> <service name>
 * Each inquiry or search call of the DiscoveryAgent gives one result through its callbacks (the
 * next device or record, or the end), run on the event thread. A record carries attributes 0
 * (handle), 1 (service class IDs), 4 (L2CAP and RFCOMM protocol descriptors) and 0x100 (name), in
 * the SDP data element encoding, once a search or populateRecord has retrieved them. The selection
 * dialog stands for a user who picks the first device offered.
 */
#include "native.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_DEVICES 32
#define MAX_UUIDS 8
#define KErrNotFound -1
#define KErrCancel -3
#define KHCIPageTimedOut -6004

typedef struct { long long addr; int cod, pages; char name[128]; } device;
typedef struct { long long addr; int channel, nuuids, retrieved; unsigned uuids[MAX_UUIDS]; char name[128]; } record;

static device g_devices[MAX_DEVICES];
static record g_records[MAX_DEVICES];
static int g_ndevices, g_nrecords;
static jobject g_agent;
static int g_inquiry_pos, g_search_pos, g_search_active, g_cancel_pending, g_selected;
static const unsigned g_attr_ids[] = { 0x0000, 0x0001, 0x0004, 0x0100 };

static void rest_of_line(char *dst, const char *src) {
  snprintf(dst, 128, "%s", src);
  dst[strcspn(dst, "\r\n")] = 0;
}

JNIEXPORT jint JNICALL Java_javax_bluetooth_LocalDevice__1initialize(JNIEnv *env, jclass c) {
  jclass sys = (*env)->FindClass(env, "java/lang/System");
  jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
  char *path = jstr_dup(env, (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, (*env)->NewStringUTF(env, "com.galrara.midp.bluetooth")));
  FILE *f = path ? fopen(path, "r") : NULL;
  free(path);
  if (!f) return KErrNotFound;
  char line[512], word[8], uuids[128];
  int n;
  while (fgets(line, sizeof line, f)) {
    device *d = &g_devices[g_ndevices];
    record *r = &g_records[g_nrecords];
    if (g_ndevices < MAX_DEVICES && sscanf(line, "device %llx %x %7s %n", &d->addr, &d->cod, word, &n) == 3) {
      d->pages = !strcmp(word, "yes");
      rest_of_line(d->name, line + n);
      ++g_ndevices;
    } else if (g_nrecords < MAX_DEVICES && sscanf(line, "service %llx %d %127s %n", &r->addr, &r->channel, uuids, &n) == 3) {
      for (char *u = strtok(uuids, ","); u && r->nuuids < MAX_UUIDS; u = strtok(NULL, ","))
        r->uuids[r->nuuids++] = (unsigned)strtoul(u, NULL, 16);
      rest_of_line(r->name, line + n);
      ++g_nrecords;
    }
  }
  fclose(f);
  return handle_new(g_devices);
}

#define DA(name) Java_javax_bluetooth_DiscoveryAgent__1##name

JNIEXPORT jint JNICALL DA(initialize)(JNIEnv *env, jobject self, jint local) {
  g_agent = (*env)->NewGlobalRef(env, self);
  return handle_new(&g_agent);
}

static void post(JNIEnv *env, const char *name, const char *sig, int nargs, jvalue *args) {
  post_callback(env, g_agent, 0, name, sig, nargs, args);
}

static device *find_device(long long addr) {
  for (int i = 0; i < g_ndevices; ++i)
    if (g_devices[i].addr == addr) return &g_devices[i];
  return NULL;
}

static jstring address_string(JNIEnv *env, long long addr) {
  char s[16];
  snprintf(s, sizeof s, "%012llX", addr);
  return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jint JNICALL DA(startInquiry)(JNIEnv *env, jobject self, jint h, jint access_code) {
  g_selected = 0;
  jvalue v[3];
  if (g_inquiry_pos < g_ndevices) {
    device *d = &g_devices[g_inquiry_pos++];
    v[0].l = address_string(env, d->addr);
    v[1].l = (*env)->NewStringUTF(env, d->name);
    v[2].i = d->cod;
    post(env, "deviceDiscoveredCallback", "(Ljava/lang/String;Ljava/lang/String;I)V", 3, v);
  } else {
    g_inquiry_pos = 0;
    v[0].i = -25;   /* KErrHostResNoMoreResults */
    post(env, "inquiryCompletedCallback", "(I)V", 1, v);
  }
  return 0;
}

JNIEXPORT jint JNICALL DA(cancelInquiry)(JNIEnv *env, jobject self, jint h) {
  g_inquiry_pos = 0;
  return 0;
}

/* Whether record r holds every 128-bit UUID in uuids: its service classes, L2CAP and RFCOMM. */
static int holds_uuids(const record *r, const jbyte *uuids, int n) {
  static const unsigned char base[12] = { 0x00, 0x00, 0x10, 0x00, 0x80, 0x00, 0x00, 0x80, 0x5F, 0x9B, 0x34, 0xFB };
  for (int i = 0; i < n; ++i) {
    const unsigned char *u = (const unsigned char *)uuids + 16 * i;
    unsigned v = (unsigned)u[0] << 24 | u[1] << 16 | u[2] << 8 | u[3];
    int found = !memcmp(u + 4, base, 12) && (v == 0x0100 || v == 0x0003);
    for (int j = 0; j < r->nuuids && !found; ++j) found = !memcmp(u + 4, base, 12) && v == r->uuids[j];
    if (!found) return 0;
  }
  return 1;
}

static int attr_bits(JNIEnv *env, jintArray ids, int *count) {
  int n = (*env)->GetArrayLength(env, ids), bits = 0;
  jint *a = (*env)->GetIntArrayElements(env, ids, NULL);
  for (int i = 0; i < n; ++i)
    for (int b = 0; b < 4; ++b)
      if ((unsigned)a[i] == g_attr_ids[b]) { bits |= 1 << b; if (count) ++*count; }
  (*env)->ReleaseIntArrayElements(env, ids, a, JNI_ABORT);
  return bits;
}

JNIEXPORT jint JNICALL DA(searchServices)(JNIEnv *env, jobject self, jlong addr, jint h, jintArray attr_ids,
                                          jbyteArray uuids, jboolean select_mode) {
  device *d = find_device(addr);
  jvalue v[2];
  v[0].i = 0;
  if (select_mode && g_selected) return 0;   /* the user's choice, already on its way, ends the wait */
  if (!select_mode && g_cancel_pending) {
    g_cancel_pending = g_search_active = g_search_pos = 0;
    v[1].i = KErrCancel;
    post(env, "serviceSearchCompletedCallback", "(II)V", 2, v);
    return 0;
  }
  int pos = select_mode ? 0 : g_search_pos, n = (*env)->GetArrayLength(env, uuids) / 16;
  jbyte *u = (*env)->GetByteArrayElements(env, uuids, NULL);
  while (d && d->pages && pos < g_nrecords && !(g_records[pos].addr == addr && holds_uuids(&g_records[pos], u, n))) ++pos;
  (*env)->ReleaseByteArrayElements(env, uuids, u, JNI_ABORT);
  if (d && d->pages && pos < g_nrecords) {
    g_records[pos].retrieved = attr_bits(env, attr_ids, NULL);
    if (!select_mode) { g_search_pos = pos + 1; g_search_active = 1; }
    v[1].i = pos + 1;
    post(env, "serviceDiscoveredCallback", "(II)V", 2, v);
  } else {
    if (!select_mode) g_search_active = g_search_pos = 0;
    v[1].i = d && d->pages ? 0 : KHCIPageTimedOut;
    post(env, "serviceSearchCompletedCallback", "(II)V", 2, v);
  }
  return 0;
}

/* A search whose end is already on its way cannot be cancelled; else the next call ends it. */
JNIEXPORT jboolean JNICALL DA(cancelServiceSearch)(JNIEnv *env, jobject self, jint h, jint trans_id, jboolean tell_remote) {
  if (!g_search_active) return JNI_FALSE;
  g_cancel_pending = 1;
  return JNI_TRUE;
}

JNIEXPORT jint JNICALL DA(addDeviceToDialog)(JNIEnv *env, jobject self, jint h, jlong addr, jstring name) {
  if (!g_selected) {
    g_selected = 1;
    jvalue v;
    v.l = address_string(env, addr);
    post(env, "selectServiceDeviceSelectedCallback", "(Ljava/lang/String;)V", 1, &v);
  }
  return 0;
}

JNIEXPORT jint JNICALL DA(getFriendlyName)(JNIEnv *env, jobject self, jint h, jlong addr) {
  device *d = find_device(addr);
  jvalue v[2];
  v[0].i = d && d->pages ? 0 : KHCIPageTimedOut;
  v[1].l = d && d->pages ? (*env)->NewStringUTF(env, d->name) : NULL;
  post(env, "getFriendlyNameCompletedCallback", "(ILjava/lang/String;)V", 2, v);
  return 0;
}

JNIEXPORT jint JNICALL DA(populateRecord)(JNIEnv *env, jobject self, jint h, jlong addr, jint handle, jintArray attr_ids) {
  device *d = find_device(addr);
  jvalue v[2];
  v[0].i = handle;
  v[1].i = KHCIPageTimedOut;
  if (d && d->pages && handle > 0 && handle <= g_nrecords && g_records[handle - 1].addr == addr) {
    v[1].i = 0;
    g_records[handle - 1].retrieved |= attr_bits(env, attr_ids, &v[1].i);
  }
  post(env, "populateRecordCompletedCallback", "(II)V", 2, v);
  return 0;
}

JNIEXPORT jbyteArray JNICALL Java_javax_bluetooth_RemoteServiceRecord__1getAttribute(JNIEnv *env, jclass c, jint handle, jint id) {
  if (handle <= 0 || handle > g_nrecords) return NULL;
  record *r = &g_records[handle - 1];
  unsigned char b[300];
  int n = 0, bit;
  for (bit = 0; bit < 4 && g_attr_ids[bit] != (unsigned)id; ++bit) {}
  if (bit == 4 || !(r->retrieved & 1 << bit)) return NULL;
  switch (id) {
    case 0x0000:   /* U_INT_4 */
      b[n++] = 0x0A; b[n++] = 0; b[n++] = 0; b[n++] = handle >> 8; b[n++] = handle;
      break;
    case 0x0001:   /* DATSEQ of 32-bit UUIDs */
      b[n++] = 0x35; b[n++] = 5 * r->nuuids;
      for (int i = 0; i < r->nuuids; ++i) {
        b[n++] = 0x1A;
        for (int s = 24; s >= 0; s -= 8) b[n++] = r->uuids[i] >> s;
      }
      break;
    case 0x0004: { /* DATSEQ(DATSEQ(L2CAP), DATSEQ(RFCOMM, U_INT_1 channel)) */
      const unsigned char pdl[] = { 0x35, 12, 0x35, 3, 0x19, 0x01, 0x00, 0x35, 5, 0x19, 0x00, 0x03, 0x08, r->channel };
      memcpy(b, pdl, n = sizeof pdl);
      break;
    }
    default:       /* STRING */
      b[n++] = 0x25; b[n++] = strlen(r->name);
      memcpy(b + n, r->name, strlen(r->name));
      n += strlen(r->name);
  }
  jbyteArray a = (*env)->NewByteArray(env, n);
  (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)b);
  return a;
}
