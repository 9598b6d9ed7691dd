/*
 * Stand-in for the phone's native layer (a device, not rebuilt): the PIM database. It holds the
 * contact, event and to-do lists of the run in memory. Items come and go in the Java side's
 * little-endian encoding (records of field, type, value count and the values with their
 * attributes; the categories as the string array field 0xFFFFFF; an event's repeat rule as its
 * fields and the except dates field 256). It searches the items, computes the dates on which a
 * repeat rule occurs, and converts items to and from vCard 2.1 and vCalendar 1.0.
 */
#include "native.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#define DAY 86400000LL
#define BUFFER_SIZE 512
#define CATEGORIES 0xFFFFFF
#define EXCEPT_DATES 256
#define KErrNotFound -1
#define KErrCorrupt -20

enum { T_BINARY, T_BOOLEAN, T_DATE, T_INT, T_STRING, T_ARRAY, T_DATES };
enum { CONTACT = 1, EVENT, TODO };

typedef struct { unsigned char *d; int len, cap; } buf;
typedef struct { int uid, type; buf rec; char **cats; int ncats; } item;
typedef struct { item **v; int n; } items;
typedef struct { int *uids, n, pos; } filter;
typedef struct { jobject obj; int type; buf in, out; int outpos; char *str; int search, initial; long long from, to; items imported; int import_pos; } list;
typedef struct { int freq, interval, count, dim, diw, diy, miy, wim, has_end, nex; long long end, start, *ex; } rule;
typedef struct { buf in; rule r; long long last; } rule_peer;

static items g_db[4];
static char **g_cats[4];
static int g_ncats[4], g_next_uid = 1;

/* ---- encoding ---- */

static void put(buf *b, const void *p, int n) {
  if (b->len + n > b->cap) { b->cap = (b->len + n) * 2 + 64; b->d = realloc(b->d, b->cap); }
  memcpy(b->d + b->len, p, n);
  b->len += n;
}
static void put_java(JNIEnv *env, buf *b, jbyteArray bytes, int n) {
  jbyte *d = (*env)->GetByteArrayElements(env, bytes, NULL);
  put(b, d, n);
  (*env)->ReleaseByteArrayElements(env, bytes, d, JNI_ABORT);
}
static void put_le(buf *b, long long v, int n) {
  for (int i = 0; i < n; ++i) { unsigned char c = (unsigned char)(v >> 8 * i); put(b, &c, 1); }
}
static int rd32(const unsigned char *p) { return (int)(p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24); }
static int rd16(const unsigned char *p) { return (short)(p[0] | p[1] << 8); }
static long long rd64(const unsigned char *p) { return (unsigned)rd32(p) | (long long)rd32(p + 4) << 32; }

static int value_len(int type, const unsigned char *p) {
  int n = 2;
  switch (type) {
    case T_BINARY: return 4 + rd32(p);
    case T_BOOLEAN: return 1;
    case T_DATE: return 8;
    case T_INT: return 4;
    case T_STRING: return 4 + 2 * rd32(p);
    case T_ARRAY: for (int i = rd16(p); i > 0; --i) n += 4 + 2 * rd32(p + n); return n;
    default: return 2 + 8 * rd16(p);
  }
}
/* The length of the record at p; each value is its attributes and then the value. */
static int record_len(const unsigned char *p) {
  int n = 7;
  for (int i = rd16(p + 5); i > 0; --i) n += 4 + value_len(p[4], p + n + 4);
  return n;
}
#define FOR_RECORDS(p, b) for (const unsigned char *p = (b)->d; (b)->len && p + 7 <= (b)->d + (b)->len && rd32(p) != -1; p += record_len(p))
/* The i-th value of a record, after its attributes. */
static const unsigned char *value_at(const unsigned char *r, int i) {
  const unsigned char *v = r + 7;
  while (i-- > 0) v += 4 + value_len(r[4], v + 4);
  return v + 4;
}

static char *utf8(const unsigned char *p, int chars) {
  char *s = malloc(chars * 3 + 1), *o = s;
  for (int i = 0; i < chars; ++i) {
    unsigned c = p[2 * i] | p[2 * i + 1] << 8;
    if (c < 0x80) *o++ = c;
    else if (c < 0x800) { *o++ = 0xC0 | c >> 6; *o++ = 0x80 | (c & 0x3F); }
    else { *o++ = 0xE0 | c >> 12; *o++ = 0x80 | (c >> 6 & 0x3F); *o++ = 0x80 | (c & 0x3F); }
  }
  *o = 0;
  return s;
}
static void put_string(buf *b, const char *s) {
  buf u = {0};
  const unsigned char *p = (const unsigned char *)s;
  int chars = 0;
  while (*p) {
    unsigned c = *p++;
    if (c >= 0xE0) { c = (c & 0x0F) << 12 | (p[0] & 0x3F) << 6 | (p[1] & 0x3F); p += 2; }
    else if (c >= 0xC0) { c = (c & 0x1F) << 6 | (p[0] & 0x3F); p++; }
    put_le(&u, c, 2);
    ++chars;
  }
  put_le(b, chars, 4);
  put(b, u.d, u.len);
  free(u.d);
}
static void put_record(buf *b, int field, int type, int count) {
  put_le(b, field, 4); put_le(b, type, 1); put_le(b, count, 2);
}
/* The strings of a string array value. */
static int strings_of(const unsigned char *v, char ***out) {
  int k = rd16(v), n = 2;
  *out = calloc(k + 1, sizeof **out);
  for (int i = 0; i < k; ++i) { (*out)[i] = utf8(v + n + 4, rd32(v + n)); n += 4 + 2 * rd32(v + n); }
  return k;
}
static void free_strings(char **s, int n) { for (int i = 0; i < n; ++i) free(s[i]); free(s); }

static int uid_field(int type) { return type == CONTACT ? 117 : 108; }

/* ---- the database ---- */

static item *find_item(int type, int uid) {
  for (int i = 0; i < g_db[type].n; ++i) if (g_db[type].v[i]->uid == uid) return g_db[type].v[i];
  return NULL;
}
static void free_item(item *it) { free(it->rec.d); free_strings(it->cats, it->ncats); free(it); }

/* Takes an encoded item: its categories apart, its UID dropped (the database gives it). */
static void set_item(item *it, buf *in) {
  free(it->rec.d); free_strings(it->cats, it->ncats);
  memset(&it->rec, 0, sizeof it->rec); it->cats = NULL; it->ncats = 0;
  FOR_RECORDS(r, in) {
    if (rd32(r) == CATEGORIES) it->ncats = strings_of(value_at(r, 0), &it->cats);
    else if (rd32(r) != uid_field(it->type)) put(&it->rec, r, record_len(r));
  }
}
static void encode_item(item *it, buf *out, int with_uid) {
  char uid[16];
  out->len = 0;
  put(out, it->rec.d, it->rec.len);
  if (with_uid) {
    snprintf(uid, sizeof uid, "%d", it->uid);
    put_record(out, uid_field(it->type), T_STRING, 1); put_le(out, 0, 4); put_string(out, uid);
  }
  if (it->ncats) {
    put_record(out, CATEGORIES, T_ARRAY, 1); put_le(out, 0, 4); put_le(out, it->ncats, 2);
    for (int i = 0; i < it->ncats; ++i) put_string(out, it->cats[i]);
  }
  put_le(out, -1, 4);
}
static void add_item(items *v, item *it) {
  v->v = realloc(v->v, (v->n + 1) * sizeof *v->v);
  v->v[v->n++] = it;
}
static void remove_item(int type, int uid) {
  items *v = &g_db[type];
  for (int i = 0; i < v->n; ++i)
    if (v->v[i]->uid == uid) { free_item(v->v[i]); v->v[i] = v->v[--v->n]; return; }
}

/* ---- searches ---- */

static int contains(const char *s, const char *part) {
  for (; *s; ++s) {
    int i = 0;
    while (part[i] && tolower((unsigned char)s[i]) == tolower((unsigned char)part[i])) ++i;
    if (!part[i]) return 1;
  }
  return !*part;
}
static int has_string(item *it, const char *s) {
  FOR_RECORDS(r, &it->rec) {
    for (int i = 0; i < rd16(r + 5); ++i) {
      const unsigned char *v = value_at(r, i);
      char **a; int n = 0, hit = 0;
      if (r[4] == T_STRING) { a = calloc(1, sizeof *a); a[0] = utf8(v + 4, rd32(v)); n = 1; }
      else if (r[4] == T_ARRAY) n = strings_of(v, &a);
      else continue;
      for (int k = 0; k < n && !hit; ++k) hit = contains(a[k], s);
      free_strings(a, n);
      if (hit) return 1;
    }
  }
  return 0;
}
static int value_matches(int type, const unsigned char *have, const unsigned char *want) {
  char **h, **w;
  int nh, nw, ok = 1;
  if (type == T_STRING) {
    char *a = utf8(have + 4, rd32(have)), *b = utf8(want + 4, rd32(want));
    ok = contains(a, b);
    free(a); free(b);
    return ok;
  }
  if (type != T_ARRAY) return !memcmp(have, want, value_len(type, want));
  nh = strings_of(have, &h); nw = strings_of(want, &w);
  for (int i = 0; i < nw && ok; ++i) ok = !*w[i] || (i < nh && contains(h[i], w[i]));
  free_strings(h, nh); free_strings(w, nw);
  return ok;
}
/* Each value of the matching item's fields must match a value of the same field. */
static int item_matches(item *it, buf *want) {
  FOR_RECORDS(w, want) {
    for (int i = 0; i < rd16(w + 5); ++i) {
      int found = 0;
      FOR_RECORDS(r, &it->rec)
        for (int k = 0; k < rd16(r + 5) && !found; ++k)
          found = rd32(r) == rd32(w) && value_matches(w[4], value_at(r, k), value_at(w, i));
      if (!found) return 0;
    }
  }
  return 1;
}
static int in_category(item *it, const char *c) {
  if (!c) return it->ncats == 0;
  for (int i = 0; i < it->ncats; ++i) if (!strcmp(it->cats[i], c)) return 1;
  return 0;
}
static int first_date(item *it, int field, long long *date) {
  FOR_RECORDS(r, &it->rec) if (rd32(r) == field && r[4] == T_DATE && rd16(r + 5) > 0) { *date = rd64(value_at(r, 0)); return 1; }
  return 0;
}

/* ---- repeat rules ---- */

static long long day_of(long long t) { return t >= 0 ? t / DAY : -((-t + DAY - 1) / DAY); }

static int parse_rule(buf *b, rule *r) {
  int found = 0;
  memset(r, 0, sizeof *r);
  FOR_RECORDS(p, b) {
    const unsigned char *v = value_at(p, 0);
    int f = rd32(p), i = p[4] == T_INT ? rd32(v) : 0;
    found |= f == 0;
    switch (f) {
      case 0: r->freq = i; break;
      case 1: r->dim = i; break;
      case 2: r->diw = i; break;
      case 4: r->diy = i; break;
      case 8: r->miy = i; break;
      case 16: r->wim = i; break;
      case 32: r->count = i; break;
      case 64: r->end = rd64(v); r->has_end = 1; break;
      case 128: r->interval = i; break;
      case EXCEPT_DATES:
        r->nex = rd16(v);
        r->ex = malloc(r->nex * sizeof *r->ex + 1);
        for (int k = 0; k < r->nex; ++k) r->ex[k] = rd64(v + 2 + 8 * k);
        break;
    }
  }
  return found;
}
static int days_in_month(int year, int mon) {
  static const int d[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
  int y = year + 1900;
  return d[mon] + (mon == 1 && ((y % 4 == 0 && y % 100) || y % 400 == 0));
}
static int day_in_month(rule *r, struct tm *a, struct tm *b, int wday) {
  if (r->dim) return a->tm_mday == r->dim;
  if (r->diw && r->wim) {
    int forward = (a->tm_mday - 1) / 7, back = (days_in_month(a->tm_year, a->tm_mon) - a->tm_mday) / 7;
    return (r->diw & wday) && ((r->wim & 1 << forward) || (r->wim & 0x20 << back));
  }
  if (r->diw) return (r->diw & wday) != 0;
  return a->tm_mday == b->tm_mday;
}
static int day_matches(rule *r, long long day, long long day0) {
  time_t s = (time_t)(day * 86400), s0 = (time_t)(day0 * 86400);
  struct tm a, b;
  gmtime_r(&s, &a); gmtime_r(&s0, &b);
  int interval = r->interval > 0 ? r->interval : 1, wday = 0x10000 >> a.tm_wday;
  switch (r->freq) {
    case 0x10: return (day - day0) % interval == 0;
    case 0x11:
      if ((day - day0 + b.tm_wday) / 7 % interval) return 0;
      return r->diw ? (r->diw & wday) != 0 : a.tm_wday == b.tm_wday;
    case 0x12:
      if (((a.tm_year - b.tm_year) * 12 + a.tm_mon - b.tm_mon) % interval) return 0;
      return day_in_month(r, &a, &b, wday);
    case 0x13:
      if ((a.tm_year - b.tm_year) % interval) return 0;
      if (r->diy) return a.tm_yday + 1 == r->diy;
      if (r->miy ? !(r->miy & 0x20000 << a.tm_mon) : a.tm_mon != b.tm_mon) return 0;
      return day_in_month(r, &a, &b, wday);
  }
  return day == day0;
}
/* The first occurrence at or after from and before to, counting from the rule's start. */
static int next_occurrence(rule *r, long long from, long long to, long long *found) {
  long long day0 = day_of(r->start), tod = r->start - day0 * DAY;
  int n = 0;
  for (long long day = day0; day - day0 < 40000; ++day) {
    long long t = day * DAY + tod;
    if (t >= to || (r->has_end && day > day_of(r->end))) return 0;
    if (!day_matches(r, day, day0)) continue;
    if (r->count > 0 && ++n > r->count) return 0;
    int excepted = 0;
    for (int i = 0; i < r->nex; ++i) excepted |= day_of(r->ex[i]) == day;
    if (!excepted && t >= from) { *found = t; return 1; }
  }
  return 0;
}

/* When an event starts, ends or occurs in [from, to]; its repeats count unless initial only. */
static int event_in_range(list *l, item *it, long long *key) {
  long long start, end;
  rule r;
  if (!first_date(it, 106, &start)) return 0;
  if (!first_date(it, 102, &end)) end = start;
  long long d = end - start, from = l->from, to = l->to + 1;
  int repeats = parse_rule(&it->rec, &r) && !l->initial, hit;
  r.start = start;
  if (l->search == 0) hit = repeats ? next_occurrence(&r, from, to, key) : (*key = start) >= from && start < to;
  else if (l->search == 1) hit = repeats ? next_occurrence(&r, from - d, to - d, key) : (*key = start, end >= from && end < to);
  else hit = repeats ? next_occurrence(&r, from - d, to, key) : (*key = start, start < to && end >= from);
  free(r.ex);
  return hit;
}

static int new_filter(list *l, int command) {
  items *db = &g_db[l->type];
  filter *f = calloc(1, sizeof *f);
  long long *keys = malloc((db->n + 1) * sizeof *keys), key = 0;
  f->uids = malloc((db->n + 1) * sizeof *f->uids);
  for (int i = 0; i < db->n; ++i) {
    item *it = db->v[i];
    int hit = command == 1 || (command == 2 && in_category(it, l->str)) || (command == 3 && item_matches(it, &l->in))
      || (command == 4 && has_string(it, l->str));
    if (command == 5 && l->type == EVENT) hit = event_in_range(l, it, &key);
    else if (command == 5) {
      FOR_RECORDS(r, &it->rec)
        for (int k = 0; k < rd16(r + 5) && !hit; ++k)
          if (rd32(r) == l->search && r[4] == T_DATE) { key = rd64(value_at(r, k)); hit = key >= l->from && key <= l->to; }
    }
    if (!hit) continue;
    int j = f->n++;   /* date searches give the items in the order of their dates */
    while (command == 5 && j > 0 && keys[j - 1] > key) { keys[j] = keys[j - 1]; f->uids[j] = f->uids[j - 1]; --j; }
    keys[j] = key; f->uids[j] = it->uid;
  }
  free(keys);
  free(l->str); l->str = NULL;
  return handle_new(f);
}

/* ---- vCard 2.1 and vCalendar 1.0 ---- */

typedef struct { int type, field; const char *name; } property;
static const property g_properties[] = {
  { CONTACT, 106, "N" }, { CONTACT, 100, "ADR" }, { CONTACT, 105, "FN" }, { CONTACT, 115, "TEL" },
  { CONTACT, 103, "EMAIL" }, { CONTACT, 109, "ORG" }, { CONTACT, 116, "TITLE" }, { CONTACT, 108, "NOTE" },
  { CONTACT, 118, "URL" }, { CONTACT, 101, "BDAY" }, { CONTACT, 114, "REV" }, { CONTACT, 113, "KEY" },
  { EVENT, 107, "SUMMARY" }, { EVENT, 103, "LOCATION" }, { EVENT, 104, "DESCRIPTION" }, { EVENT, 106, "DTSTART" },
  { EVENT, 102, "DTEND" }, { EVENT, 101, "CLASS" }, { EVENT, 100, "AALARM" }, { EVENT, 105, "LAST-MODIFIED" },
  { TODO, 107, "SUMMARY" }, { TODO, 104, "DESCRIPTION" }, { TODO, 103, "DUE" }, { TODO, 102, "COMPLETED" },
  { TODO, 101, "STATUS" }, { TODO, 105, "PRIORITY" }, { TODO, 100, "CLASS" }, { TODO, 106, "LAST-MODIFIED" },
};
static const char *g_attributes[] = { "X-ASSISTANT", "CAR", "FAX", "HOME", "CELL", "X-OTHER", "PAGER", "PREF", "MSG", "WORK" };
static const char *g_classes[] = { "CONFIDENTIAL", "PRIVATE", "PUBLIC" };
static const char *g_days[] = { "SA", "FR", "TH", "WE", "TU", "MO", "SU" };

static void text(buf *b, const char *s) { put(b, s, (int)strlen(s)); }
/* Text values as vCard 2.1 writes them, after their property's name: ';' inside a value as "\;",
 * and values with a line break in QUOTED-PRINTABLE (a line break as "=0D=0A", '=' as "=3D"). */
static void text_values(buf *b, char **a, int n) {
  int qp = 0;
  for (int k = 0; k < n; ++k) qp |= strpbrk(a[k], "\r\n") != NULL;
  text(b, qp ? ";ENCODING=QUOTED-PRINTABLE:" : ":");
  for (int k = 0; k < n; ++k) {
    if (k) text(b, ";");
    for (const char *c = a[k]; *c; ++c) {
      char e[4];
      if (*c == ';') put(b, "\\;", 2);
      else if (qp && (*c == '\r' || *c == '\n' || *c == '=')) { snprintf(e, sizeof e, "=%02X", *c); put(b, e, 3); }
      else put(b, c, 1);
    }
  }
}
/* Undoes text_values in place: QUOTED-PRINTABLE when qp, and "\;" as ';' within the parts that
 * the other ';' separate (at most max); gives the number of parts. */
static int text_parts(char *s, int qp, char **parts, int max) {
  char *w = s;
  int n = 0;
  parts[n++] = s;
  for (char *r = s; *r; ++r) {
    if (qp && r[0] == '=' && isxdigit((unsigned char)r[1]) && isxdigit((unsigned char)r[2])) {
      char h[3] = { r[1], r[2], 0 };
      *w++ = (char)strtol(h, NULL, 16);
      r += 2;
    }
    else if (r[0] == '\\' && r[1] == ';') *w++ = *++r;
    else if (*r == ';' && n < max) { *w++ = 0; parts[n++] = w; }
    else *w++ = *r;
  }
  *w = 0;
  return n;
}
static void date_text(buf *b, long long ms, int with_time) {
  char s[32];
  time_t t = (time_t)(day_of(ms) * 86400 + (ms - day_of(ms) * DAY) / 1000);
  struct tm tm;
  gmtime_r(&t, &tm);
  strftime(s, sizeof s, with_time ? "%Y%m%dT%H%M%SZ" : "%Y%m%d", &tm);
  text(b, s);
}
static long long parse_date(const char *s) {
  struct tm tm = {0};
  sscanf(s, "%4d%2d%2d", &tm.tm_year, &tm.tm_mon, &tm.tm_mday);
  if (s[8] == 'T') sscanf(s + 9, "%2d%2d%2d", &tm.tm_hour, &tm.tm_min, &tm.tm_sec);
  tm.tm_year -= 1900; tm.tm_mon -= 1;
  return (long long)timegm(&tm) * 1000;
}

static void rrule_text(buf *b, rule *r) {
  char s[32];
  int interval = r->interval > 0 ? r->interval : 1;
  const char *kind = r->freq == 0x10 ? "D" : r->freq == 0x11 ? "W" : r->freq == 0x12 ? (r->dim ? "MD" : "MP") : (r->diy ? "YD" : "YM");
  snprintf(s, sizeof s, "RRULE:%s%d", kind, interval);
  text(b, s);
  if (r->freq == 0x12 && !r->dim)
    for (int i = 0; i < 10; ++i) if (r->wim & 1 << i) { snprintf(s, sizeof s, " %d%c", i % 5 + 1, i < 5 ? '+' : '-'); text(b, s); }
  if (r->freq == 0x11 || (r->freq == 0x12 && !r->dim))
    for (int i = 6; i >= 0; --i) if (r->diw & 0x400 << i) { text(b, " "); text(b, g_days[i]); }
  int n = r->freq == 0x12 ? r->dim : r->diy;
  if (n) { snprintf(s, sizeof s, " %d", n); text(b, s); }
  for (int i = 0; r->freq == 0x13 && !r->diy && i < 12; ++i) if (r->miy & 0x20000 << i) { snprintf(s, sizeof s, " %d", i + 1); text(b, s); }
  if (r->has_end) { text(b, " "); date_text(b, r->end, 1); }
  else { snprintf(s, sizeof s, " #%d", r->count); text(b, s); }
  text(b, "\r\n");
  if (r->nex) {
    text(b, "EXDATE:");
    for (int i = 0; i < r->nex; ++i) { if (i) text(b, ";"); date_text(b, r->ex[i], 1); }
    text(b, "\r\n");
  }
}

static void export_item(item *it, buf *b) {
  const char *kind = it->type == CONTACT ? "VCARD" : it->type == EVENT ? "VEVENT" : "VTODO";
  char s[32];
  long long start = 0;
  rule r;
  b->len = 0;
  if (it->type != CONTACT) text(b, "BEGIN:VCALENDAR\r\nVERSION:1.0\r\n");
  text(b, "BEGIN:"); text(b, kind); text(b, it->type == CONTACT ? "\r\nVERSION:2.1\r\n" : "\r\n");
  first_date(it, 106, &start);
  FOR_RECORDS(p, &it->rec) {
    const property *pr = NULL;
    for (size_t i = 0; i < sizeof g_properties / sizeof *g_properties; ++i)
      if (g_properties[i].type == it->type && g_properties[i].field == rd32(p)) pr = &g_properties[i];
    for (int i = 0; pr && i < rd16(p + 5); ++i) {
      const unsigned char *v = value_at(p, i);
      int attrs = rd32(v - 4);
      text(b, pr->name);
      for (int a = 0; a < 10; ++a) if (attrs & 1 << a) { text(b, ";"); text(b, g_attributes[a]); }
      if (p[4] != T_STRING && p[4] != T_ARRAY) text(b, ":");
      if (p[4] == T_STRING) { char *u = utf8(v + 4, rd32(v)); text_values(b, &u, 1); free(u); }
      else if (p[4] == T_ARRAY) {
        char **a; int n = strings_of(v, &a);
        text_values(b, a, n);
        free_strings(a, n);
      }
      else if (p[4] == T_DATE) date_text(b, rd64(v), pr->field != 101 || it->type != CONTACT);
      else if (p[4] == T_BOOLEAN) text(b, *v ? "COMPLETED" : "NEEDS ACTION");
      else if (pr->field == 100 && it->type == EVENT) date_text(b, start - rd32(v) * 1000LL, 1);
      else if (!strcmp(pr->name, "CLASS")) text(b, g_classes[(rd32(v) - 200) % 3]);
      else { snprintf(s, sizeof s, "%d", rd32(v)); text(b, s); }
      text(b, "\r\n");
    }
  }
  if (it->type == EVENT && parse_rule(&it->rec, &r)) rrule_text(b, &r);
  if (it->type == EVENT) free(r.ex);
  if (it->ncats) {
    text(b, "CATEGORIES:");
    for (int i = 0; i < it->ncats; ++i) { if (i) text(b, ","); text(b, it->cats[i]); }
    text(b, "\r\n");
  }
  text(b, "END:"); text(b, kind); text(b, "\r\n");
  if (it->type != CONTACT) text(b, "END:VCALENDAR\r\n");
}

static void put_int_record(buf *b, int field, int value) {
  put_record(b, field, T_INT, 1); put_le(b, 0, 4); put_le(b, value, 4);
}
static void put_date_record(buf *b, int field, long long value) {
  put_record(b, field, T_DATE, 1); put_le(b, 0, 4); put_le(b, value, 8);
}
/* The parts of a value split at sep, in place. */
static int split(char *s, char sep, char **parts, int max) {
  int n = 0;
  parts[n++] = s;
  for (; *s && n < max; ++s) if (*s == sep) { *s = 0; parts[n++] = s + 1; }
  return n;
}
static void import_rrule(buf *b, char *value) {
  char *t[40];
  int n = split(value, ' ', t, 40), days = 0, weeks = 0, months = 0, number = 0, interval = 1;
  int freq = t[0][0] == 'D' ? 0x10 : t[0][0] == 'W' ? 0x11 : t[0][0] == 'M' ? 0x12 : 0x13;
  interval = atoi(t[0] + (freq == 0x10 || freq == 0x11 ? 1 : 2));
  put_int_record(b, 0, freq);
  put_int_record(b, 128, interval > 0 ? interval : 1);
  for (int i = 1; i < n; ++i) {
    char *s = t[i];
    int d = 0;
    while (d < 7 && strcmp(s, g_days[d])) ++d;
    if (d < 7) days |= 0x400 << d;
    else if (s[0] == '#') { if (atoi(s + 1)) put_int_record(b, 32, atoi(s + 1)); }
    else if (strlen(s) > 8) put_date_record(b, 64, parse_date(s));
    else if (s[strlen(s) - 1] == '+' || s[strlen(s) - 1] == '-') weeks |= (s[strlen(s) - 1] == '+' ? 1 : 0x20) << (atoi(s) - 1);
    else if (freq == 0x13 && t[0][1] == 'M') months |= 0x20000 << (atoi(s) - 1);
    else number = atoi(s);
  }
  if (days) put_int_record(b, 2, days);
  if (weeks) put_int_record(b, 16, weeks);
  if (months) put_int_record(b, 8, months);
  if (number) put_int_record(b, freq == 0x12 ? 1 : 4, number);
}

/* Reads the items of a vCard or vCalendar text into l->imported; a negative error if malformed. */
static int import_text(list *l, char *data) {
  item *it = NULL;
  buf rrule = {0};
  long long start = 0, alarm = -1;
  for (char *line = strtok(data, "\r\n"); line; line = strtok(NULL, "\r\n")) {
    char *colon = strchr(line, ':'), *params;
    if (!colon) continue;
    *colon = 0;
    char *value = colon + 1, *names[12];
    int nnames = split(line, ';', names, 12), attrs = 0, qp = 0;
    if (!strcasecmp(names[0], "BEGIN") && strcasecmp(value, "VCALENDAR")) {
      it = calloc(1, sizeof *it);
      it->type = !strcasecmp(value, "VCARD") ? CONTACT : !strcasecmp(value, "VEVENT") ? EVENT : TODO;
      start = 0; alarm = -1; rrule.len = 0;
      continue;
    }
    if (!it) continue;
    if (!strcasecmp(names[0], "END")) {
      if (alarm >= 0) put_int_record(&it->rec, 100, (int)((start - alarm) / 1000));
      put(&it->rec, rrule.d, rrule.len);
      add_item(&l->imported, it);
      it = NULL;
      continue;
    }
    if (!strcasecmp(names[0], "CATEGORIES")) {
      char *c[32];
      it->ncats = split(value, ',', c, 32);
      it->cats = calloc(it->ncats, sizeof *it->cats);
      for (int i = 0; i < it->ncats; ++i) it->cats[i] = strdup(c[i]);
      continue;
    }
    if (!strcasecmp(names[0], "RRULE")) { import_rrule(&rrule, value); continue; }
    if (!strcasecmp(names[0], "EXDATE")) {
      char *d[64];
      int n = split(value, ';', d, 64);
      put_record(&rrule, EXCEPT_DATES, T_DATES, 1); put_le(&rrule, 0, 4); put_le(&rrule, n, 2);
      for (int i = 0; i < n; ++i) put_le(&rrule, parse_date(d[i]), 8);
      continue;
    }
    const property *pr = NULL;
    for (size_t i = 0; i < sizeof g_properties / sizeof *g_properties; ++i)
      if (g_properties[i].type == it->type && !strcasecmp(g_properties[i].name, names[0])) pr = &g_properties[i];
    if (!pr) continue;
    for (int i = 1; i < nnames; ++i) {
      for (int a = 0; a < 10; ++a) if (!strcasecmp(names[i], g_attributes[a])) attrs |= 1 << a;
      qp |= !strcasecmp(names[i], "ENCODING=QUOTED-PRINTABLE");
    }
    params = value;
    if (pr->field == 100 && it->type == EVENT) { alarm = parse_date(value); continue; }
    int date = !strcmp(pr->name, "BDAY") || !strcmp(pr->name, "REV") || !strncmp(pr->name, "DT", 2)
      || !strcmp(pr->name, "DUE") || !strcmp(pr->name, "COMPLETED") || !strcmp(pr->name, "LAST-MODIFIED");
    if (date) {
      long long d = parse_date(value);
      if (pr->field == 106 && it->type == EVENT) start = d;
      put_date_record(&it->rec, pr->field, d);
      continue;
    }
    if (!strcmp(pr->name, "CLASS")) {
      int c = 0;
      while (c < 3 && strcasecmp(value, g_classes[c])) ++c;
      if (c < 3) put_int_record(&it->rec, pr->field, 200 + c);
      continue;
    }
    if (!strcmp(pr->name, "PRIORITY")) { put_int_record(&it->rec, pr->field, atoi(value)); continue; }
    if (!strcmp(pr->name, "STATUS")) {
      put_record(&it->rec, pr->field, T_BOOLEAN, 1); put_le(&it->rec, 0, 4); put_le(&it->rec, !strcasecmp(value, "COMPLETED"), 1);
      continue;
    }
    put_record(&it->rec, pr->field, pr->field == 106 || pr->field == 100 ? T_ARRAY : T_STRING, 1);
    put_le(&it->rec, attrs, 4);
    if (pr->field == 106 || pr->field == 100) {
      char *e[7] = { "", "", "", "", "", "", "" };
      int n = text_parts(params, qp, e, 7), size = pr->field == 106 ? 5 : 7;
      put_le(&it->rec, size, 2);
      for (int i = 0; i < size; ++i) put_string(&it->rec, i < n ? e[i] : "");
    }
    else { text_parts(value, qp, &params, 1); put_string(&it->rec, value); }
  }
  free(rrule.d);
  if (it) { free_item(it); return KErrCorrupt; }
  return l->imported.n ? 0 : KErrCorrupt;
}

/* ---- the plug-in and its lists ---- */

#define PIM(name) Java_com_galrara_pim_##name
static list *L(int h) { return (list *)handle_get(h); }

static void completed(JNIEnv *env, list *l, int error) {
  jvalue v; v.i = error;
  post_callback(env, l->obj, 0, "notifyOperationCompletedCallBack", "(I)V", 1, &v);
}

JNIEXPORT jint JNICALL PIM(PIMPluginManager__1createHandle)(JNIEnv *env, jclass c, jint es, jint suite) {
  return handle_new(g_db);
}

JNIEXPORT jintArray JNICALL PIM(PIMInstance__1getSupportedModes)(JNIEnv *env, jobject self, jint plugin, jintArray err) {
  jint modes[] = { 1, 2, 3 };
  jintArray a = (*env)->NewIntArray(env, 3);
  (*env)->SetIntArrayRegion(env, a, 0, 3, modes);
  return a;
}

/* Command 1: the names of the lists of a type; 2: the serial formats of its items. */
JNIEXPORT jobjectArray JNICALL PIM(PIMInstance__1getStringArray)(JNIEnv *env, jobject self, jint plugin, jint command, jint type, jintArray err) {
  static const char *names[] = { "", "Contacts", "Calendar", "To-do" };
  jobjectArray a = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), NULL);
  const char *s = command == 1 ? names[type] : type == CONTACT ? "VCARD/2.1" : "VCALENDAR/1.0";
  (*env)->SetObjectArrayElement(env, a, 0, (*env)->NewStringUTF(env, s));
  return a;
}

/* Labels of fields (kind 1), contact attributes (2) and the elements of NAME and ADDR (3). */
JNIEXPORT jstring JNICALL PIM(PIMInstance__1getLabel)(JNIEnv *env, jobject self, jint plugin, jint type, jint kind, jint id, jint sub, jintArray err) {
  static const char *contact[] = { "Address", "Birthday", "Class", "E-mail", "Formatted address", "Formatted name", "Name", "Nickname",
    "Note", "Organisation", "Photo", "Photo URL", "Public key", "Public key string", "Revision", "Telephone", "Title", "UID", "URL" };
  static const char *event[] = { "Alarm", "Class", "End", "Location", "Note", "Revision", "Start", "Summary", "UID" };
  static const char *todo[] = { "Class", "Completed", "Completion date", "Due", "Note", "Priority", "Revision", "Summary", "UID" };
  static const char *attrs[] = { "Assistant", "Car", "Fax", "Home", "Mobile", "Other", "Pager", "Preferred", "SMS", "Work" };
  static const char *name[] = { "Family name", "Given name", "Other name", "Prefix", "Suffix" };
  static const char *addr[] = { "PO box", "Extra", "Street", "Locality", "Region", "Postal code", "Country" };
  const char *s = NULL;
  if (kind == 1) {
    int i = id - 100;
    if (i >= 0 && i < (type == CONTACT ? 19 : 9)) s = (type == CONTACT ? contact : type == EVENT ? event : todo)[i];
  }
  else if (kind == 2) { for (int i = 0; i < 10; ++i) if (id == 1 << i) s = attrs[i]; }
  else if (id == 106 && sub >= 0 && sub < 5) s = name[sub];
  else if (id == 100 && sub >= 0 && sub < 7) s = addr[sub];
  if (!s) { jint e = KErrNotFound; (*env)->SetIntArrayRegion(env, err, 0, 1, &e); return NULL; }
  return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jint JNICALL PIM(PIMListImpl__1openPIMList)(JNIEnv *env, jobject self, jint es, jint plugin, jint type, jstring name, jstring path) {
  list *l = calloc(1, sizeof *l);
  l->type = type;
  l->obj = (*env)->NewGlobalRef(env, self);
  completed(env, l, 0);
  return handle_new(l);
}

JNIEXPORT void JNICALL PIM(PIMListImpl__1close)(JNIEnv *env, jobject self, jint h) {
  list *l = L(h);
  if (!l) return;
  handle_free(h);
  (*env)->DeleteGlobalRef(env, l->obj);
  free(l->in.d); free(l->out.d); free(l->str); free(l->imported.v);
  free(l);
}

JNIEXPORT jint JNICALL PIM(PIMListImpl__1setSearchParameters)(JNIEnv *env, jobject self, jint h, jint type, jlong from, jlong to, jboolean initial) {
  list *l = L(h);
  l->search = type; l->from = from; l->to = to; l->initial = initial;
  return 0;
}

JNIEXPORT jint JNICALL PIM(PIMListImpl__1setStringSearchParameters)(JNIEnv *env, jobject self, jint h, jstring s) {
  list *l = L(h);
  free(l->str);
  l->str = jstr_dup(env, s);
  return 0;
}

JNIEXPORT jint JNICALL PIM(PIMListImpl__1getDataTransfer)(JNIEnv *env, jobject self, jint h) { return h; }

JNIEXPORT jint JNICALL PIM(PIMItemTransfer__1sendBuffer)(JNIEnv *env, jobject self, jint h, jint th, jbyteArray b, jint len) {
  put_java(env, &L(h)->in, b, len);
  return 0;
}

JNIEXPORT jint JNICALL PIM(PIMItemTransfer__1receiveBuffer)(JNIEnv *env, jobject self, jint h, jint th, jbyteArray b, jint off, jint len) {
  list *l = L(h);
  int n = l->out.len - l->outpos < len ? l->out.len - l->outpos : len;
  (*env)->SetByteArrayRegion(env, b, off, n, (jbyte *)l->out.d + l->outpos);
  l->outpos += n;
  return n;
}

static void output(list *l) { l->outpos = 0; }

JNIEXPORT jint JNICALL PIM(PIMListImpl__1pimListCommand)(JNIEnv *env, jobject self, jint h, jint command, jint p1, jint p2, jintArray err) {
  list *l = L(h);
  item *it;
  filter *f;
  jint e = 0, result = 0;
  switch (command) {
    case 1: case 2: case 3: case 4: case 5:
      result = new_filter(l, command);
      break;
    case 6:   /* commit: 1 adds, 2 updates the item of uid p2 */
      it = p1 == 1 ? NULL : find_item(l->type, p2);
      if (!it) { it = calloc(1, sizeof *it); it->type = l->type; it->uid = p1 == 1 ? g_next_uid++ : p2; add_item(&g_db[l->type], it); }
      set_item(it, &l->in);
      encode_item(it, &l->out, 1); output(l);
      result = it->uid;
      break;
    case 7:   /* the next item of a search, or -1 */
      f = handle_get(p1);
      result = -1;
      while (f && f->pos < f->n && result == -1)
        if ((it = find_item(l->type, f->uids[f->pos++]))) { encode_item(it, &l->out, 1); output(l); result = it->uid; }
      if (result == -1 && f) { free(f->uids); free(f); handle_free(p1); }
      break;
    case 8: remove_item(l->type, p1); break;
    case 9:
      if ((f = handle_get(p1))) { free(f->uids); free(f); handle_free(p1); }
      break;
    case 10: result = BUFFER_SIZE; break;
    case 11:
      if ((it = find_item(l->type, p1))) { export_item(it, &l->out); output(l); }
      else e = KErrNotFound;
      break;
    case 12: {
      char *text = calloc(1, l->in.len + 1);
      memcpy(text, l->in.d, l->in.len);
      result = import_text(l, text);
      free(text);
      break;
    }
    case 13:   /* the type of the next imported item, or -1 */
      result = -1;
      if (l->import_pos < l->imported.n) {
        it = l->imported.v[l->import_pos++];
        encode_item(it, &l->out, 0); output(l);
        result = it->type;
        free_item(it);
      }
      break;
    case 14: l->in.len = 0; break;
  }
  (*env)->SetIntArrayRegion(env, err, 0, 1, &e);
  return result;
}

/* ---- categories ---- */

JNIEXPORT jobjectArray JNICALL PIM(PIMListImpl__1getCategories)(JNIEnv *env, jobject self, jint h, jintArray err) {
  int t = L(h)->type;
  jobjectArray a = (*env)->NewObjectArray(env, g_ncats[t], (*env)->FindClass(env, "java/lang/String"), NULL);
  for (int i = 0; i < g_ncats[t]; ++i) (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, g_cats[t][i]));
  return a;
}

JNIEXPORT jint JNICALL PIM(PIMListImpl__1maxCategories)(JNIEnv *env, jobject self, jint h, jintArray err) { return -1; }

JNIEXPORT jint JNICALL PIM(PIMListImpl__1addCategory)(JNIEnv *env, jobject self, jint h, jstring name) {
  list *l = L(h);
  g_cats[l->type] = realloc(g_cats[l->type], (g_ncats[l->type] + 1) * sizeof(char *));
  g_cats[l->type][g_ncats[l->type]++] = jstr_dup(env, name);
  completed(env, l, 0);
  return 0;
}

/* Renames (to != NULL) or removes a category in the list and its items; removing may delete the
 * items left with no category. */
static void change_category(list *l, const char *from, const char *to, int delete_unassigned) {
  int t = l->type;
  for (int i = 0; i < g_ncats[t]; ++i)
    if (!strcmp(g_cats[t][i], from)) {
      free(g_cats[t][i]);
      if (to) g_cats[t][i] = strdup(to); else g_cats[t][i--] = g_cats[t][--g_ncats[t]];
    }
  for (int i = 0; i < g_db[t].n; ++i) {
    item *it = g_db[t].v[i];
    if (!in_category(it, from)) continue;
    for (int k = 0; k < it->ncats; ++k)
      if (!strcmp(it->cats[k], from)) { free(it->cats[k]); if (to) it->cats[k] = strdup(to); else it->cats[k--] = it->cats[--it->ncats]; }
    if (!to && delete_unassigned && !it->ncats) remove_item(t, it->uid), --i;
  }
}

JNIEXPORT jint JNICALL PIM(PIMListImpl__1renameCategory)(JNIEnv *env, jobject self, jint h, jstring from, jstring to) {
  char *f = jstr_dup(env, from), *n = jstr_dup(env, to);
  change_category(L(h), f, n, 0);
  free(f); free(n);
  completed(env, L(h), 0);
  return 0;
}

JNIEXPORT jint JNICALL PIM(PIMListImpl__1deleteCategory)(JNIEnv *env, jobject self, jint h, jstring name, jboolean unassigned) {
  char *c = jstr_dup(env, name);
  change_category(L(h), c, NULL, unassigned);
  free(c);
  completed(env, L(h), 0);
  return 0;
}

/* ---- the dates of a repeat rule ---- */

JNIEXPORT jint JNICALL PIM(DateEnumeration__1createRepeatRulePeer)(JNIEnv *env, jobject self, jint es, jint plugin, jstring path) {
  return handle_new(calloc(1, sizeof(rule_peer)));
}

JNIEXPORT jint JNICALL PIM(DateEnumeration__1bufferSize)(JNIEnv *env, jobject self, jint h) { return BUFFER_SIZE; }

JNIEXPORT jint JNICALL PIM(DateEnumeration__1sendBuffer)(JNIEnv *env, jobject self, jint h, jbyteArray b, jint len) {
  put_java(env, &((rule_peer *)handle_get(h))->in, b, len);
  return 0;
}

JNIEXPORT jint JNICALL PIM(DateEnumeration__1overWriteStartDate)(JNIEnv *env, jobject self, jint h, jlong start) {
  rule_peer *p = handle_get(h);
  parse_rule(&p->in, &p->r);
  p->r.start = start;
  return 0;
}

JNIEXPORT jint JNICALL PIM(DateEnumeration__1hasElementInInterval)(JNIEnv *env, jobject self, jint h, jlong from, jlong to) {
  rule_peer *p = handle_get(h);
  return next_occurrence(&p->r, from, to, &p->last);
}

JNIEXPORT jlong JNICALL PIM(DateEnumeration__1lastElementFound)(JNIEnv *env, jobject self, jint h) {
  return ((rule_peer *)handle_get(h))->last;
}

JNIEXPORT void JNICALL PIM(DateEnumeration__1dispose)(JNIEnv *env, jobject self, jint h) {
  rule_peer *p = handle_get(h);
  free(p->in.d); free(p->r.ex); free(p);
  handle_free(h);
}
