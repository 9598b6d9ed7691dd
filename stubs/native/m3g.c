/*
 * Stand-in for the phone's native layer (a device, not rebuilt): the 3D engine behind
 * javax.microedition.m3g. Every object keeps its state in memory blocks named by handles; the
 * engine reads and writes them as the structures below. It does the math that results depend on:
 * matrices, transformable and node transforms, projections, keyframe interpolation and
 * animation, morphing, skinning, and picking of meshes and sprites. It is a renderer that draws
 * no triangles: clearing fills the bound target with the clear colour (an lcdui Graphics through
 * its drawRGB, an Image2D target in a frame buffer that releaseTarget copies into its textures),
 * and rendering leaves the target as it was. Node alignment is not in it (align changes nothing).
 */
#include "native.h"

#include <math.h>
#include <stdlib.h>
#include <string.h>

#define M3G(ret, cls, name, ...) JNIEXPORT ret JNICALL Java_javax_microedition_m3g_##cls##__1##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define M3GS(ret, cls, name, ...) JNIEXPORT ret JNICALL Java_javax_microedition_m3g_##cls##__1##name(JNIEnv *env, jclass cls_, ##__VA_ARGS__)

#define MIN_BLOCK 256
#define PI 3.14159265358979f
#define GL_BYTE 0x1400
#define GL_FLOAT 0x1406
#define TEXTURE_ITEM 312379354

/* Node flags, node kinds, animation properties and modes of the Java side. */
enum { F_RENDER = 1, F_PICK = 2, F_VISITED = 4, F_PROCESSABLE = 8 };
enum { K_LIGHT, K_GROUP, K_MESH, K_SPRITE, K_CAMERA };
enum { P_ALPHA = 256, P_MORPH_WEIGHTS = 266, P_ORIENTATION = 268, P_PICKABILITY = 269, P_SCALE = 270,
       P_TRANSLATION = 275, P_VISIBILITY = 276 };
enum { LINEAR = 176, SLERP, SPLINE, SQUAD, STEP };
enum { CONSTANT = 192, LOOP };
enum { GENERIC = 48, PARALLEL, PERSPECTIVE };
enum { CULL_BACK = 160, CULL_FRONT, CULL_NONE };
enum { WINDING_CCW = 168 };
enum { ALPHA8, LUMINANCE8, LUMINANCE_ALPHA8, RGB8, RGBA8 };

typedef struct { int size; } block;
typedef struct { int tracks, ntracks, xf, node; } obj3d_t;
typedef struct { int obj; float t[3], s[3], q[4]; int has_m; float m[16]; } xformable_t;
typedef struct { int obj, xf, flags, scope; float alpha; int parent, children, nchildren, zref, ztarget, yref, ytarget,
                 skins, nskins, kind, sub; } node_t;
typedef struct { int node, proj, type; float p[4]; } camera_t;
typedef struct { int node, vb, nsub, subs; } mesh_t;
typedef struct { int mesh, ntargets, targets, weights; } morph_t;
typedef struct { int node, app, scaled, crop[4], imgw, imgh; } sprite_t;
typedef struct { int obj, arrays[5]; float scale, bias[3], tscale[2], tbias[2][3]; int color; } vb_t;
typedef struct { int data, count, type, comps, stride; } va_t;
typedef struct { int count, data; } ib_t; /* count: of the indices, three a triangle */
typedef struct { int n, comps, interp, keys, duration, repeat, first, last; } seq_t;
typedef struct { int seq, property, controller; } track_t;
typedef struct { int start, end; float weight, speed, refseq; int refworld; } ctrl_t;
typedef struct { int culling, winding; } app_t;
typedef struct { int temp, identity, defapp, w2c, proj, iproj, ctx, camera, nlights; } g3d_t;
typedef struct { int w, h, format; unsigned char *texels; unsigned char palette[1024]; int paletted; } texture_t;
typedef struct { int id, w, h; int *pixels; } framebuffer;

/* The rendering context: one per run. */
static struct {
  int clear_color, viewport[4], scissor[4], temp, target_id, direct;
  framebuffer *fb;
  framebuffer targets[16];
  int ntargets;
  int pick_id; float pick[8];
} g_ctx;
static int g_error_block;

static void *B(int h) { block *b = handle_get(h); return b ? (void *)(b + 1) : NULL; }

static int alloc_block(int size) {
  block *b = calloc(1, sizeof(block) + (size > MIN_BLOCK ? size : MIN_BLOCK));
  b->size = size;
  return handle_new(b);
}

static void set_error(int ctx, int code) { int *e = B(ctx ? ctx : g_error_block); if (e && !*e) *e = code; }

/* ---- matrices (row-major, m[row * 4 + column]) and quaternions (x, y, z, w) ---- */

static void mat_identity(float *m) { memset(m, 0, 64); m[0] = m[5] = m[10] = m[15] = 1; }

static void mat_mul(const float *a, const float *b, float *out) {
  float r[16];
  for (int i = 0; i < 4; ++i)
    for (int j = 0; j < 4; ++j)
      r[i * 4 + j] = a[i * 4] * b[j] + a[i * 4 + 1] * b[4 + j] + a[i * 4 + 2] * b[8 + j] + a[i * 4 + 3] * b[12 + j];
  memcpy(out, r, 64);
}

static int mat_invert(float *m) {
  float inv[16], det;
  inv[0] = m[5]*m[10]*m[15] - m[5]*m[11]*m[14] - m[9]*m[6]*m[15] + m[9]*m[7]*m[14] + m[13]*m[6]*m[11] - m[13]*m[7]*m[10];
  inv[4] = -m[4]*m[10]*m[15] + m[4]*m[11]*m[14] + m[8]*m[6]*m[15] - m[8]*m[7]*m[14] - m[12]*m[6]*m[11] + m[12]*m[7]*m[10];
  inv[8] = m[4]*m[9]*m[15] - m[4]*m[11]*m[13] - m[8]*m[5]*m[15] + m[8]*m[7]*m[13] + m[12]*m[5]*m[11] - m[12]*m[7]*m[9];
  inv[12] = -m[4]*m[9]*m[14] + m[4]*m[10]*m[13] + m[8]*m[5]*m[14] - m[8]*m[6]*m[13] - m[12]*m[5]*m[10] + m[12]*m[6]*m[9];
  inv[1] = -m[1]*m[10]*m[15] + m[1]*m[11]*m[14] + m[9]*m[2]*m[15] - m[9]*m[3]*m[14] - m[13]*m[2]*m[11] + m[13]*m[3]*m[10];
  inv[5] = m[0]*m[10]*m[15] - m[0]*m[11]*m[14] - m[8]*m[2]*m[15] + m[8]*m[3]*m[14] + m[12]*m[2]*m[11] - m[12]*m[3]*m[10];
  inv[9] = -m[0]*m[9]*m[15] + m[0]*m[11]*m[13] + m[8]*m[1]*m[15] - m[8]*m[3]*m[13] - m[12]*m[1]*m[11] + m[12]*m[3]*m[9];
  inv[13] = m[0]*m[9]*m[14] - m[0]*m[10]*m[13] - m[8]*m[1]*m[14] + m[8]*m[2]*m[13] + m[12]*m[1]*m[10] - m[12]*m[2]*m[9];
  inv[2] = m[1]*m[6]*m[15] - m[1]*m[7]*m[14] - m[5]*m[2]*m[15] + m[5]*m[3]*m[14] + m[13]*m[2]*m[7] - m[13]*m[3]*m[6];
  inv[6] = -m[0]*m[6]*m[15] + m[0]*m[7]*m[14] + m[4]*m[2]*m[15] - m[4]*m[3]*m[14] - m[12]*m[2]*m[7] + m[12]*m[3]*m[6];
  inv[10] = m[0]*m[5]*m[15] - m[0]*m[7]*m[13] - m[4]*m[1]*m[15] + m[4]*m[3]*m[13] + m[12]*m[1]*m[7] - m[12]*m[3]*m[5];
  inv[14] = -m[0]*m[5]*m[14] + m[0]*m[6]*m[13] + m[4]*m[1]*m[14] - m[4]*m[2]*m[13] - m[12]*m[1]*m[6] + m[12]*m[2]*m[5];
  inv[3] = -m[1]*m[6]*m[11] + m[1]*m[7]*m[10] + m[5]*m[2]*m[11] - m[5]*m[3]*m[10] - m[9]*m[2]*m[7] + m[9]*m[3]*m[6];
  inv[7] = m[0]*m[6]*m[11] - m[0]*m[7]*m[10] - m[4]*m[2]*m[11] + m[4]*m[3]*m[10] + m[8]*m[2]*m[7] - m[8]*m[3]*m[6];
  inv[11] = -m[0]*m[5]*m[11] + m[0]*m[7]*m[9] + m[4]*m[1]*m[11] - m[4]*m[3]*m[9] - m[8]*m[1]*m[7] + m[8]*m[3]*m[5];
  inv[15] = m[0]*m[5]*m[10] - m[0]*m[6]*m[9] - m[4]*m[1]*m[10] + m[4]*m[2]*m[9] + m[8]*m[1]*m[6] - m[8]*m[2]*m[5];
  det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12];
  if (det == 0 || !isfinite(det)) return 1;
  for (int i = 0; i < 16; ++i) m[i] = inv[i] / det;
  return 0;
}

static void vec_transform(const float *m, const float *v, float *out) {
  float r[4];
  for (int i = 0; i < 4; ++i) r[i] = m[i * 4] * v[0] + m[i * 4 + 1] * v[1] + m[i * 4 + 2] * v[2] + m[i * 4 + 3] * v[3];
  memcpy(out, r, 16);
}

static void quat_normalize(float *q) {
  float l = sqrtf(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
  if (l == 0) { q[0] = q[1] = q[2] = 0; q[3] = 1; return; }
  for (int i = 0; i < 4; ++i) q[i] /= l;
}

/* The quaternion of a rotation by angle degrees about (x, y, z); 1 for a zero axis. */
static int quat_from_axis(float angle, float x, float y, float z, float *q) {
  float l = sqrtf(x * x + y * y + z * z);
  if (l == 0) { q[0] = q[1] = q[2] = 0; q[3] = 1; return angle != 0; }
  float s = sinf(angle * PI / 360) / l;
  q[0] = x * s; q[1] = y * s; q[2] = z * s; q[3] = cosf(angle * PI / 360);
  return 0;
}

static void quat_mul(const float *a, const float *b, float *out) {
  float r[4] = { a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1], a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                 a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3], a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2] };
  memcpy(out, r, 16);
}

static void quat_matrix(const float *q, float *m) {
  float x = q[0], y = q[1], z = q[2], w = q[3];
  mat_identity(m);
  m[0] = 1 - 2 * (y * y + z * z); m[1] = 2 * (x * y - w * z); m[2] = 2 * (x * z + w * y);
  m[4] = 2 * (x * y + w * z); m[5] = 1 - 2 * (x * x + z * z); m[6] = 2 * (y * z - w * x);
  m[8] = 2 * (x * z - w * y); m[9] = 2 * (y * z + w * x); m[10] = 1 - 2 * (x * x + y * y);
}

static void slerp(const float *a, const float *b, float s, float *out) {
  float d = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3], sign = d < 0 ? -1 : 1, ka = 1 - s, kb = s * sign;
  d *= sign;
  if (d < 0.9995f) {
    float th = acosf(d);
    ka = sinf((1 - s) * th) / sinf(th);
    kb = sign * sinf(s * th) / sinf(th);
  }
  for (int i = 0; i < 4; ++i) out[i] = ka * a[i] + kb * b[i];
  quat_normalize(out);
}

/* ---- Transform ---- */

M3G(void, Transform, copy, jint h, jint src) { memcpy(B(h), B(src), 64); }
M3G(void, Transform, set, jint h, jfloatArray a) { (*env)->GetFloatArrayRegion(env, a, 0, 16, B(h)); }
M3G(void, Transform, setIdentity, jint h) { mat_identity(B(h)); }
M3G(void, Transform, getArray, jint h, jfloatArray a) { (*env)->SetFloatArrayRegion(env, a, 0, 16, B(h)); }
M3G(jint, Transform, invert, jint h) { return mat_invert(B(h)); }
M3G(void, Transform, postMultiply, jint h, jint o) { mat_mul(B(h), B(o), B(h)); }
M3G(void, Transform, preMultiply, jint h, jint o) { mat_mul(B(o), B(h), B(h)); }

M3G(void, Transform, transpose, jint h) {
  float *m = B(h), t;
  for (int i = 0; i < 4; ++i)
    for (int j = i + 1; j < 4; ++j) { t = m[i * 4 + j]; m[i * 4 + j] = m[j * 4 + i]; m[j * 4 + i] = t; }
}

static void scale_matrix(float sx, float sy, float sz, float *s) { mat_identity(s); s[0] = sx; s[5] = sy; s[10] = sz; }
static void translate_matrix(float tx, float ty, float tz, float *t) { mat_identity(t); t[3] = tx; t[7] = ty; t[11] = tz; }

M3G(void, Transform, postScale, jint h, jfloat sx, jfloat sy, jfloat sz) { float s[16]; scale_matrix(sx, sy, sz, s); mat_mul(B(h), s, B(h)); }
M3G(void, Transform, preScale, jint h, jfloat sx, jfloat sy, jfloat sz) { float s[16]; scale_matrix(sx, sy, sz, s); mat_mul(s, B(h), B(h)); }
M3G(void, Transform, postTranslate, jint h, jfloat x, jfloat y, jfloat z) { float t[16]; translate_matrix(x, y, z, t); mat_mul(B(h), t, B(h)); }
M3G(void, Transform, preTranslate, jint h, jfloat x, jfloat y, jfloat z) { float t[16]; translate_matrix(x, y, z, t); mat_mul(t, B(h), B(h)); }

M3G(jint, Transform, postRotate, jint h, jfloat angle, jfloat x, jfloat y, jfloat z) {
  float q[4], r[16];
  if (quat_from_axis(angle, x, y, z, q)) return 1;
  quat_matrix(q, r);
  mat_mul(B(h), r, B(h));
  return 0;
}

M3G(jint, Transform, postRotateQuat, jint h, jfloat x, jfloat y, jfloat z, jfloat w) {
  float q[4] = { x, y, z, w }, r[16];
  if (x == 0 && y == 0 && z == 0 && w == 0) return 1;
  quat_normalize(q);
  quat_matrix(q, r);
  mat_mul(B(h), r, B(h));
  return 0;
}

/* Maps the image crop rectangle onto normalized device coordinates, y down in the image. */
M3G(void, Transform, imageToViewport, jint h, jint cw, jint ch, jint cx, jint cy) {
  float *m = B(h);
  mat_identity(m);
  m[0] = 2.f / cw; m[3] = -2.f * cx / cw - 1;
  m[5] = -2.f / ch; m[7] = 2.f * cy / ch + 1;
}

M3G(void, Transform, setSpriteMatrix, jint h, jfloat sx, jfloat sy, jfloat tx, jfloat ty, jfloat oz, jfloat ow) {
  float *m = B(h);
  memset(m, 0, 64);
  m[0] = sx; m[3] = tx; m[5] = sy; m[7] = ty; m[11] = oz; m[15] = ow;
}

M3G(void, Transform, transformVectorArray, jint h, jfloatArray a, jint count) {
  float *v = (*env)->GetFloatArrayElements(env, a, NULL);
  for (int i = 0; i + 3 < count; i += 4) vec_transform(B(h), v + i, v + i);
  (*env)->ReleaseFloatArrayElements(env, a, v, 0);
}

/* Post-multiplies the box [min, max] of aabb as the image of the cube [-1, 1]^3. */
M3G(void, Transform, setOBB, jint h, jshortArray a) {
  jshort b[6];
  float s[16], t[16];
  (*env)->GetShortArrayRegion(env, a, 0, 6, b);
  translate_matrix((b[0] + b[3]) / 2.f, (b[1] + b[4]) / 2.f, (b[2] + b[5]) / 2.f, t);
  scale_matrix((b[3] - b[0]) / 2.f, (b[4] - b[1]) / 2.f, (b[5] - b[2]) / 2.f, s);
  mat_mul(t, s, t);
  mat_mul(B(h), t, B(h));
}

/* False only when all eight corners of the transformed cube lie outside one clip plane. */
M3G(jboolean, Transform, intersectsOBBUnitCube, jint h) {
  int outside[6] = { 0 };
  for (int c = 0; c < 8; ++c) {
    float v[4] = { c & 1 ? 1 : -1, c & 2 ? 1 : -1, c & 4 ? 1 : -1, 1 };
    vec_transform(B(h), v, v);
    for (int k = 0; k < 3; ++k) { outside[2 * k] += v[k] < -v[3]; outside[2 * k + 1] += v[k] > v[3]; }
  }
  for (int k = 0; k < 6; ++k) if (outside[k] == 8) return JNI_FALSE;
  return JNI_TRUE;
}

static int ray_hits_cube(const float *o, const float *d) {
  float t0 = -INFINITY, t1 = INFINITY;
  for (int k = 0; k < 3; ++k) {
    if (d[k] == 0) { if (o[k] < -1 || o[k] > 1) return 0; continue; }
    float a = (-1 - o[k]) / d[k], b = (1 - o[k]) / d[k];
    if (a > b) { float t = a; a = b; b = t; }
    if (a > t0) t0 = a;
    if (b < t1) t1 = b;
  }
  return t0 <= t1 && t1 >= 0;
}

M3G(jboolean, Transform, intersectsOBBRay, jint h, jfloat ox, jfloat oy, jfloat oz, jfloat dx, jfloat dy, jfloat dz) {
  float m[16], o[4] = { ox, oy, oz, 1 }, d[4] = { dx, dy, dz, 0 };
  memcpy(m, B(h), 64);
  if (mat_invert(m)) return JNI_FALSE;
  vec_transform(m, o, o);
  vec_transform(m, d, d);
  return ray_hits_cube(o, d) ? JNI_TRUE : JNI_FALSE;
}

/* ---- Object3D, Transformable ---- */

M3G(void, Object3D, init, jint h) { (void)h; }
M3G(void, Object3D, setAnimationTrackArray, jint h, jint arr, jint n) { obj3d_t *o = B(h); o->tracks = arr; o->ntracks = n; }
M3G(void, Object3D, setAnimationTrack, jint h, jint i, jint track) { ((int *)B(((obj3d_t *)B(h))->tracks))[i] = track; }
M3G(void, Object3D, cloneInto, jint h, jint o) { obj3d_t *a = B(h), *b = B(o); b->tracks = a->tracks; b->ntracks = a->ntracks; }

M3G(void, Transformable, init, jint h, jint obj) {
  xformable_t *x = B(h);
  x->obj = obj;
  x->s[0] = x->s[1] = x->s[2] = 1;
  x->q[3] = 1;
  mat_identity(x->m);
  ((obj3d_t *)B(obj))->xf = h;
}

M3G(void, Transformable, setTranslation, jint h, jfloat x, jfloat y, jfloat z) { xformable_t *t = B(h); t->t[0] = x; t->t[1] = y; t->t[2] = z; }
M3G(void, Transformable, translate, jint h, jfloat x, jfloat y, jfloat z) { xformable_t *t = B(h); t->t[0] += x; t->t[1] += y; t->t[2] += z; }
M3G(void, Transformable, getTranslation, jint h, jfloatArray a) { (*env)->SetFloatArrayRegion(env, a, 0, 3, ((xformable_t *)B(h))->t); }
M3G(void, Transformable, setScale, jint h, jfloat x, jfloat y, jfloat z) { xformable_t *t = B(h); t->s[0] = x; t->s[1] = y; t->s[2] = z; }
M3G(void, Transformable, scale, jint h, jfloat x, jfloat y, jfloat z) { xformable_t *t = B(h); t->s[0] *= x; t->s[1] *= y; t->s[2] *= z; }
M3G(void, Transformable, getScale, jint h, jfloatArray a) { (*env)->SetFloatArrayRegion(env, a, 0, 3, ((xformable_t *)B(h))->s); }
M3G(void, Transformable, setOrientation, jint h, jfloat a, jfloat x, jfloat y, jfloat z) { quat_from_axis(a, x, y, z, ((xformable_t *)B(h))->q); }

M3G(void, Transformable, preRotate, jint h, jfloat a, jfloat x, jfloat y, jfloat z) {
  float r[4], *q = ((xformable_t *)B(h))->q;
  quat_from_axis(a, x, y, z, r);
  quat_mul(r, q, q);
  quat_normalize(q);
}

M3G(void, Transformable, postRotate, jint h, jfloat a, jfloat x, jfloat y, jfloat z) {
  float r[4], *q = ((xformable_t *)B(h))->q;
  quat_from_axis(a, x, y, z, r);
  quat_mul(q, r, q);
  quat_normalize(q);
}

/* The orientation as (angle in degrees, axis); the axis of a zero rotation is (0, 0, 0). */
M3G(void, Transformable, getOrientation, jint h, jfloatArray a) {
  float *q = ((xformable_t *)B(h))->q, r[4] = { 0, 0, 0, 0 }, s = sqrtf(q[0] * q[0] + q[1] * q[1] + q[2] * q[2]);
  if (s > 0) {
    r[0] = 2 * atan2f(s, q[3]) * 180 / PI;
    for (int i = 0; i < 3; ++i) r[i + 1] = q[i] / s;
  }
  (*env)->SetFloatArrayRegion(env, a, 0, 4, r);
}

M3G(jint, Transformable, setTransform, jint h, jboolean is_node, jint xform) {
  xformable_t *t = B(h);
  float *m = xform ? B(xform) : NULL;
  if (m && is_node && (m[12] != 0 || m[13] != 0 || m[14] != 0 || m[15] != 1)) return 1;
  t->has_m = m != NULL;
  if (m) memcpy(t->m, m, 64); else mat_identity(t->m);
  return 0;
}

M3G(void, Transformable, getTransform, jint h, jint out) { memcpy(B(out), ((xformable_t *)B(h))->m, 64); }
M3G(void, Transformable, validateCompositeTransform, jint h) { (void)h; }

/* T R S M of a transformable. */
static void composite(int h, float *out) {
  xformable_t *x = B(h);
  float r[16], s[16];
  translate_matrix(x->t[0], x->t[1], x->t[2], out);
  quat_matrix(x->q, r);
  mat_mul(out, r, out);
  scale_matrix(x->s[0], x->s[1], x->s[2], s);
  mat_mul(out, s, out);
  mat_mul(out, x->m, out);
}

M3G(void, Transformable, getCompositeTransform, jint h, jint out) { composite(h, B(out)); }

M3G(void, Transformable, cloneInto, jint h, jint o) {
  xformable_t *a = B(h), *b = B(o);
  int obj = b->obj;
  *b = *a;
  b->obj = obj;
}

/* ---- Node, Group ---- */

static node_t *N(int h) { return B(h); }
static int child(node_t *n, int i) { return ((int *)B(n->children))[i]; }

M3G(void, Node, init, jint h, jint obj, jint xf) {
  node_t *n = N(h);
  n->obj = obj; n->xf = xf; n->scope = -1; n->alpha = 1;
  ((obj3d_t *)B(obj))->node = h;
}

M3G(void, Node, setFlag, jint h, jint flag, jboolean set) { if (set) N(h)->flags |= flag; else N(h)->flags &= ~flag; }
M3G(jboolean, Node, getFlag, jint h, jint flag) { return (N(h)->flags & flag) != 0; }
M3G(void, Node, setParent, jint h, jint parent) { N(h)->parent = parent; }
M3G(void, Node, setChildArray, jint h, jint arr, jint n) { N(h)->children = arr; N(h)->nchildren = n; }
M3G(void, Node, setChild, jint h, jint i, jint c) { ((int *)B(N(h)->children))[i] = c; }
M3G(void, Node, setScope, jint h, jint scope) { N(h)->scope = scope; }
M3G(jint, Node, getScope, jint h) { return N(h)->scope; }
M3G(void, Node, setAlphaFactor, jint h, jfloat a) { N(h)->alpha = a; }
M3G(jfloat, Node, getAlphaFactor, jint h) { return N(h)->alpha; }
M3G(void, Node, align, jint h, jint ref, jint ctx) { (void)h; (void)ref; (void)ctx; }

M3G(void, Node, setAlignment, jint h, jint zref, jint zt, jint yref, jint yt) {
  node_t *n = N(h);
  n->zref = zref; n->ztarget = zt; n->yref = yref; n->ytarget = yt;
}

M3G(void, Node, setAlignmentRefs, jint h, jint zref, jint yref) { N(h)->zref = zref; N(h)->yref = yref; }
M3G(void, Node, setSkinnedMeshArray, jint h, jint arr, jint n) { N(h)->skins = arr; N(h)->nskins = n; }
M3G(void, Node, setSkinnedMesh, jint h, jint i, jint m) { ((int *)B(N(h)->skins))[i] = m; }

M3G(void, Node, cloneInto, jint h, jint o) {
  node_t *a = N(h), *b = N(o);
  b->flags = a->flags; b->scope = a->scope; b->alpha = a->alpha;
  b->zref = a->zref; b->ztarget = a->ztarget; b->yref = a->yref; b->ytarget = a->ytarget;
}

/* The node's transform to its root, and the root. */
static int to_root(int h, float *m) {
  mat_identity(m);
  for (;;) {
    float c[16];
    composite(N(h)->xf, c);
    mat_mul(c, m, m);
    if (!N(h)->parent) return h;
    h = N(h)->parent;
  }
}

M3G(jboolean, Node, getTransformTo, jint h, jint target, jint out, jint ctx) {
  float a[16], b[16];
  if (to_root(h, a) != to_root(target, b)) return JNI_FALSE;
  if (mat_invert(b)) { set_error(ctx, 2); return JNI_FALSE; }
  mat_mul(b, a, B(out));
  return JNI_TRUE;
}

M3G(void, Group, init, jint h, jint node) { *(int *)B(h) = node; N(node)->kind = K_GROUP; N(node)->sub = h; }

/* ---- Camera ---- */

M3G(void, Camera, init, jint h, jint node, jint proj) {
  camera_t *c = B(h);
  c->node = node; c->proj = proj; c->type = GENERIC;
  N(node)->kind = K_CAMERA; N(node)->sub = h;
}

static void set_projection(int h, int type, float fovy, float aspect, float near, float far) {
  camera_t *c = B(h);
  c->type = type; c->p[0] = fovy; c->p[1] = aspect; c->p[2] = near; c->p[3] = far;
  float *m = B(c->proj), d = far - near;
  memset(m, 0, 64);
  if (d == 0) return;
  if (type == PERSPECTIVE) {
    float th = tanf(fovy * PI / 360);
    m[0] = 1 / (aspect * th); m[5] = 1 / th; m[10] = -(near + far) / d; m[11] = -2 * near * far / d; m[14] = -1;
  } else {
    m[0] = 2 / (aspect * fovy); m[5] = 2 / fovy; m[10] = -2 / d; m[11] = -(near + far) / d; m[15] = 1;
  }
}

M3G(void, Camera, setParallel, jint h, jfloat fovy, jfloat aspect, jfloat near, jfloat far) { set_projection(h, PARALLEL, fovy, aspect, near, far); }
M3G(void, Camera, setPerspective, jint h, jfloat fovy, jfloat aspect, jfloat near, jfloat far) { set_projection(h, PERSPECTIVE, fovy, aspect, near, far); }
M3G(void, Camera, setGeneric, jint h, jint t) { camera_t *c = B(h); c->type = GENERIC; memcpy(B(c->proj), B(t), 64); }
M3G(jboolean, Camera, isProjectionValid, jint h) { camera_t *c = B(h); return c->type == GENERIC || c->p[2] != c->p[3]; }

M3G(jint, Camera, getProjectionTransform, jint h, jint out, jint ctx) {
  camera_t *c = B(h);
  if (out) memcpy(B(out), B(c->proj), 64);
  return c->type;
}

M3G(jint, Camera, getProjectionParams, jint h, jfloatArray a, jboolean has) {
  camera_t *c = B(h);
  if (has && c->type != GENERIC) (*env)->SetFloatArrayRegion(env, a, 0, 4, c->p);
  return c->type;
}

M3G(void, Camera, cloneInto, jint h, jint o) {
  camera_t *a = B(h), *b = B(o);
  b->type = a->type;
  memcpy(b->p, a->p, 16);
  memcpy(B(b->proj), B(a->proj), 64);
}

/* ---- vertex data ---- */

M3G(void, VertexArray, init, jint h) { (void)h; }

M3G(void, VertexArray, setData, jint h, jint data, jint count, jint type, jint comps, jint stride) {
  va_t *v = B(h);
  v->data = data; v->count = count; v->type = type; v->comps = comps; v->stride = stride;
}

/* Component c of vertex i of a vertex array. */
static float component(va_t *v, int i, int c) {
  unsigned char *p = (unsigned char *)B(v->data) + i * v->stride;
  if (v->type == GL_FLOAT) return ((float *)p)[c];
  if (v->type == GL_BYTE) return ((signed char *)p)[c];
  return ((short *)p)[c];
}

static void set_component(va_t *v, int i, int c, float x) {
  unsigned char *p = (unsigned char *)B(v->data) + i * v->stride;
  if (v->type == GL_FLOAT) ((float *)p)[c] = x;
  else if (v->type == GL_BYTE) ((signed char *)p)[c] = (signed char)lrintf(x);
  else ((short *)p)[c] = (short)lrintf(x);
}

M3G(void, VertexBuffer, init, jint h, jint obj) { vb_t *v = B(h); v->obj = obj; v->scale = 1; v->tscale[0] = v->tscale[1] = 1; v->color = -1; }
M3G(void, VertexBuffer, setScaleBias, jint h, jfloat s, jfloat x, jfloat y, jfloat z) { vb_t *v = B(h); v->scale = s; v->bias[0] = x; v->bias[1] = y; v->bias[2] = z; }

M3G(void, VertexBuffer, setTexCoordScaleBias, jint h, jint i, jfloat s, jfloat x, jfloat y, jfloat z) {
  vb_t *v = B(h);
  v->tscale[i] = s; v->tbias[i][0] = x; v->tbias[i][1] = y; v->tbias[i][2] = z;
}

M3G(void, VertexBuffer, setDefaultColor, jint h, jint c) { ((vb_t *)B(h))->color = c; }
M3G(jint, VertexBuffer, getDefaultColor, jint h) { return ((vb_t *)B(h))->color; }
M3G(void, VertexBuffer, setVertexArray, jint h, jint i, jint arr) { ((vb_t *)B(h))->arrays[i] = arr; }

M3G(void, VertexBuffer, cloneInto, jint h, jint o) {
  vb_t *a = B(h), *b = B(o);
  int obj = b->obj;
  *b = *a;
  b->obj = obj;
}

M3G(void, IndexBuffer, init, jint h) { (void)h; }
M3G(void, IndexBuffer, setData, jint h, jint count, jint data) { ib_t *b = B(h); b->count = count; b->data = data; }

/* ---- Mesh, MorphingMesh, SkinnedMesh ---- */

M3G(void, Mesh, init, jint h, jint node) { ((mesh_t *)B(h))->node = node; N(node)->kind = K_MESH; N(node)->sub = h; }
M3G(void, Mesh, setVertexBuffer, jint h, jint vb) { ((mesh_t *)B(h))->vb = vb; }
M3G(void, Mesh, setSubmeshArray, jint h, jint n, jint data) { mesh_t *m = B(h); m->nsub = n; m->subs = data; }

M3G(void, Mesh, setSubmesh, jint h, jint i, jint ib, jint app) {
  int *s = B(((mesh_t *)B(h))->subs);
  s[2 * i] = ib; s[2 * i + 1] = app;
}

M3G(void, MorphingMesh, init, jint h, jint mesh) { ((morph_t *)B(h))->mesh = mesh; }
M3G(void, MorphingMesh, setTarget, jint h, jint i, jint vb) { ((int *)B(((morph_t *)B(h))->targets))[i] = vb; }
M3G(void, MorphingMesh, setData, jint h, jint n, jint targets, jint weights) { morph_t *m = B(h); m->ntargets = n; m->targets = targets; m->weights = weights; }

M3G(void, MorphingMesh, setWeights, jint h, jfloatArray a) {
  morph_t *m = B(h);
  int n = (*env)->GetArrayLength(env, a);
  (*env)->GetFloatArrayRegion(env, a, 0, n < m->ntargets ? n : m->ntargets, B(m->weights));
}

M3G(void, MorphingMesh, getWeights, jint h, jfloatArray a) {
  morph_t *m = B(h);
  int n = (*env)->GetArrayLength(env, a);
  (*env)->SetFloatArrayRegion(env, a, 0, n < m->ntargets ? n : m->ntargets, B(m->weights));
}

M3G(jfloat, MorphingMesh, getWeight, jint h, jint i) { return ((float *)B(((morph_t *)B(h))->weights))[i]; }
M3G(void, MorphingMesh, cloneInto, jint h, jint o) { morph_t *a = B(h), *b = B(o); memcpy(B(b->weights), B(a->weights), 4 * a->ntargets); }

/* Each array that the targets carry: base + sum of weight * (target - base), into the results. */
M3G(void, MorphingMesh, morph, jint h, jint results, jint base, jint temp) {
  morph_t *m = B(h);
  int *targets = B(m->targets);
  float *w = B(m->weights);
  for (int a = 0; a < 5; ++a) {
    va_t *r = B(((vb_t *)B(results))->arrays[a]), *b = B(((vb_t *)B(base))->arrays[a]);
    if (!r || !b || !((vb_t *)B(targets[0]))->arrays[a]) continue;
    for (int i = 0; i < b->count; ++i)
      for (int c = 0; c < b->comps; ++c) {
        float x = component(b, i, c), sum = x;
        for (int t = 0; t < m->ntargets; ++t) sum += w[t] * (component(B(((vb_t *)B(targets[t]))->arrays[a]), i, c) - x);
        set_component(r, i, c, sum);
      }
  }
}

/* A bone's block holds its at-rest transform (mesh to bone) and its current transform (at-rest
 * vertex to render space); a vertex's block holds four (bone, weight) pairs of shorts, bone -1
 * where the slot is empty. */
#define BONE_SIZE 128
#define SLOTS 4
#define VERTEX_SIZE (SLOTS * 4)

/* Bone i's block of bone storage, and vertex v's (bone, weight) slots in the vertex data. */
static float *bone(int bones, int i) { return (float *)((char *)B(bones) + i * BONE_SIZE); }
static short *slots(int data, int v) { return (short *)((char *)B(data) + v * VERTEX_SIZE); }

M3G(void, SkinnedMesh, init, jint h, jint mesh) { *(int *)B(h) = mesh; }
M3G(void, SkinnedMesh, clearVertexData, jint data, jint first, jint count) { memset(slots(data, first), 0xff, count * VERTEX_SIZE); }
M3G(jint, SkinnedMesh, initTransformHash, jint h, jint data, jint n, jboolean previous) { return 0; }
M3G(void, SkinnedMesh, deinitTransformHash, jint h) { (void)h; }
M3G(jint, SkinnedMesh, nativeClone, jint target, jint source) { return 0; }

M3G(jint, SkinnedMesh, addBone, jint h, jint bones, jint index, jint rest, jint data, jint first, jint last, jint weight) {
  memcpy(bone(bones, index), B(rest), 64);
  for (int v = first; v <= last; ++v) {
    short *s = slots(data, v);
    int k = 0;
    while (k < SLOTS && s[2 * k] != -1 && s[2 * k] != index) ++k;
    if (k == SLOTS) continue;
    s[2 * k + 1] = (short)((s[2 * k] == index ? s[2 * k + 1] : 0) + (weight > 32767 ? 32767 : weight));
    s[2 * k] = (short)index;
  }
  return 0;
}

M3G(void, SkinnedMesh, setBoneTransform, jint bones, jint index, jint t, jfloat s, jfloat bx, jfloat by, jfloat bz) {
  float *b = bone(bones, index);
  mat_mul(B(t), b, b + 16);
}

/* Positions (scale and bias applied) and normals of the weighted vertices through their bones,
 * the others through the mesh's world transform, into the destination arrays. */
M3G(void, SkinnedMesh, skinMesh, jint h, jint bones, jint data, jint nref, jint count, jint src, jint srcn, jint dst,
    jint dstn, jint world, jfloat s, jfloat bx, jfloat by, jfloat bz) {
  float bias[3] = { bx, by, bz };
  for (int pass = 0; pass < 2; ++pass) {
    va_t *in = B(pass ? srcn : src), *out = B(pass ? dstn : dst);
    if (!in || !out) continue;
    for (int i = 0; i < count; ++i) {
      float v[4] = { 0, 0, 0, pass ? 0 : 1 }, r[4] = { 0, 0, 0, 0 }, t[4], total = 0;
      for (int c = 0; c < 3; ++c) v[c] = pass ? component(in, i, c) : s * component(in, i, c) + bias[c];
      short *slot = i < nref ? slots(data, i) : NULL;
      for (int k = 0; slot && k < SLOTS; ++k) {
        if (slot[2 * k] < 0 || slot[2 * k + 1] <= 0) continue;
        vec_transform(bone(bones, slot[2 * k]) + 16, v, t);
        for (int c = 0; c < 3; ++c) r[c] += slot[2 * k + 1] * t[c];
        total += slot[2 * k + 1];
      }
      if (total > 0) for (int c = 0; c < 3; ++c) r[c] /= total;
      else vec_transform(B(world), v, r);
      for (int c = 0; c < 3; ++c) set_component(out, i, c, r[c]);
    }
  }
}

/* ---- Sprite3D ---- */

M3G(void, Sprite3D, init, jint h, jint node, jint app) {
  sprite_t *s = B(h);
  s->node = node; s->app = app;
  N(node)->kind = K_SPRITE; N(node)->sub = h;
}

M3G(void, Sprite3D, setScaled, jint h, jboolean scaled) { ((sprite_t *)B(h))->scaled = scaled; }
M3G(jboolean, Sprite3D, isScaled, jint h) { return ((sprite_t *)B(h))->scaled; }
M3G(void, Sprite3D, setAppearance, jint h, jint app) { ((sprite_t *)B(h))->app = app; }

M3G(void, Sprite3D, setCrop, jint h, jint x, jint y, jint w, jint hh, jint iw, jint ih) {
  sprite_t *s = B(h);
  s->crop[0] = x; s->crop[1] = y; s->crop[2] = w; s->crop[3] = hh; s->imgw = iw; s->imgh = ih;
}

M3G(jint, Sprite3D, getCropX, jint h) { return ((sprite_t *)B(h))->crop[0]; }
M3G(jint, Sprite3D, getCropY, jint h) { return ((sprite_t *)B(h))->crop[1]; }
M3G(jint, Sprite3D, getCropWidth, jint h) { return ((sprite_t *)B(h))->crop[2]; }
M3G(jint, Sprite3D, getCropHeight, jint h) { return ((sprite_t *)B(h))->crop[3]; }

/* The crop as a rectangle of positive size (a negative size flips, so it starts where it ends). */
M3G(jint, Sprite3D, getImageCropX, jint h) { sprite_t *s = B(h); return s->crop[2] < 0 ? s->crop[0] + s->crop[2] : s->crop[0]; }
M3G(jint, Sprite3D, getImageCropY, jint h) { sprite_t *s = B(h); return s->crop[3] < 0 ? s->crop[1] + s->crop[3] : s->crop[1]; }
M3G(jint, Sprite3D, getImageCropWidth, jint h) { return abs(((sprite_t *)B(h))->crop[2]); }
M3G(jint, Sprite3D, getImageCropHeight, jint h) { return abs(((sprite_t *)B(h))->crop[3]); }

M3G(void, Sprite3D, cloneInto, jint h, jint o) {
  sprite_t *a = B(h), *b = B(o);
  b->app = a->app; b->scaled = a->scaled; memcpy(b->crop, a->crop, 16); b->imgw = a->imgw; b->imgh = a->imgh;
}

/* The transform from image crop coordinates (x, y) to clip space: a scaled sprite is a unit
 * square at the node's origin facing the camera, sized by the node's transformed axes; an
 * unscaled one keeps the crop's size in pixels. */
M3G(void, Sprite3D, calculateTransform, jint h, jint to_world, jint w2c, jint proj, jint vw, jint vh, jint out) {
  sprite_t *s = B(h);
  float mv[16], o[4] = { 0, 0, 0, 1 }, ax[4] = { 1, 0, 0, 0 }, ay[4] = { 0, 1, 0, 0 }, a[16], *m = B(out);
  float cx = s->crop[0], cy = s->crop[1], cw = s->crop[2] ? s->crop[2] : 1, ch = s->crop[3] ? s->crop[3] : 1;
  mat_mul(B(w2c), B(to_world), mv);
  vec_transform(mv, o, o);
  if (s->scaled) {
    vec_transform(mv, ax, ax);
    vec_transform(mv, ay, ay);
    float sx = sqrtf(ax[0] * ax[0] + ax[1] * ax[1] + ax[2] * ax[2]), sy = sqrtf(ay[0] * ay[0] + ay[1] * ay[1] + ay[2] * ay[2]);
    memset(a, 0, 64);
    a[0] = sx / cw; a[3] = o[0] - sx / 2 - sx * cx / cw;
    a[5] = -sy / ch; a[7] = o[1] + sy / 2 + sy * cy / ch;
    a[11] = o[2]; a[15] = 1;
    mat_mul(B(proj), a, m);
  } else {
    vec_transform(B(proj), o, o);
    memset(m, 0, 64);
    m[0] = 2 * o[3] / vw; m[3] = o[0] - (cx + cw / 2) * m[0];
    m[5] = -2 * o[3] / vh; m[7] = o[1] - (cy + ch / 2) * m[5];
    m[11] = o[2]; m[15] = o[3];
  }
}

/* ---- KeyframeSequence and animation ---- */

static int *key_times(seq_t *s) { return B(s->keys); }
static float *key_value(seq_t *s, int i) { return (float *)B(s->keys) + s->n + i * s->comps; }

M3G(void, KeyframeSequence, init, jint h, jint n, jint comps, jint interp, jint keys) {
  seq_t *s = B(h);
  s->n = n; s->comps = comps; s->interp = interp; s->keys = keys; s->repeat = CONSTANT; s->first = 0; s->last = n - 1;
}

M3G(void, KeyframeSequence, setKeyframe, jint h, jint i, jint ncomps, jint time, jfloatArray v, jint temp) {
  seq_t *s = B(h);
  key_times(s)[i] = time;
  (*env)->GetFloatArrayRegion(env, v, 0, s->comps, key_value(s, i));
}

M3G(void, KeyframeSequence, setKeyframes, jint h, jint i, jint count, jint ncomps, jintArray times, jfloatArray v, jint temp) {
  seq_t *s = B(h);
  (*env)->GetIntArrayRegion(env, times, 0, count, key_times(s) + i);
  (*env)->GetFloatArrayRegion(env, v, 0, count * s->comps, key_value(s, i));
}

M3G(void, KeyframeSequence, setValidRange, jint h, jint first, jint last) { seq_t *s = B(h); s->first = first; s->last = last; }
M3G(void, KeyframeSequence, setDuration, jint h, jint d) { ((seq_t *)B(h))->duration = d; }
M3G(jint, KeyframeSequence, getDuration, jint h) { return ((seq_t *)B(h))->duration; }
M3G(void, KeyframeSequence, setRepeatMode, jint h, jint m) { ((seq_t *)B(h))->repeat = m; }
M3G(jint, KeyframeSequence, getRepeatMode, jint h) { return ((seq_t *)B(h))->repeat; }
M3G(jint, KeyframeSequence, getInterpolationMode, jint h) { return ((seq_t *)B(h))->interp; }
M3G(jint, KeyframeSequence, getNumKeyframes, jint h) { return ((seq_t *)B(h))->n; }
M3G(jint, KeyframeSequence, getNumKeyframeComponents, jint h) { return ((seq_t *)B(h))->comps; }

M3G(void, KeyframeSequence, cloneInto, jint h, jint o) {
  seq_t *a = B(h), *b = B(o);
  int keys = b->keys;
  *b = *a;
  b->keys = keys;
  memcpy(B(keys), B(a->keys), a->n * 4 * (1 + a->comps));
}

/* Keyframes in the valid range: its count, and the index of its k-th keyframe. */
static int range_count(seq_t *s) { return s->last >= s->first ? s->last - s->first + 1 : s->n - s->first + s->last + 1; }
static int range_key(seq_t *s, int k) { return (s->first + k) % s->n; }

static float wrap_time(seq_t *s, float t) {
  if (s->repeat == LOOP && s->duration > 0) { t = fmodf(t, (float)s->duration); if (t < 0) t += s->duration; }
  return t;
}

M3G(jfloat, KeyframeSequence, wrapTime, jint h, jfloat t) { return wrap_time(B(h), t); }

/* The segment k of the valid range that holds time t: t lies in [time of k, time of k + 1). */
static int find_segment(seq_t *s, float t) {
  int n = range_count(s), k = 0;
  while (k + 1 < n && key_times(s)[range_key(s, k + 1)] <= t) ++k;
  return k;
}

M3G(jint, KeyframeSequence, validateSegment, jint h, jint k) { seq_t *s = B(h); return k < 0 ? 0 : k >= range_count(s) ? range_count(s) - 1 : k; }
M3G(jint, KeyframeSequence, findSegment, jint h, jfloat t) { return find_segment(B(h), t); }
M3G(jboolean, KeyframeSequence, isInSegment, jint h, jfloat t, jint k) { return find_segment(B(h), t) == k; }
M3G(jint, KeyframeSequence, getNextSegment, jint h, jint k) { seq_t *s = B(h); return k + 1 < range_count(s) ? k + 1 : s->repeat == LOOP ? 0 : k; }
M3G(jint, KeyframeSequence, getPreviousSegment, jint h, jint k) { seq_t *s = B(h); return k > 0 ? k - 1 : s->repeat == LOOP ? range_count(s) - 1 : 0; }
M3G(jboolean, KeyframeSequence, isFirstSegment, jint h, jint k) { return k == 0; }
M3G(jboolean, KeyframeSequence, isLastSegment, jint h, jint k) { return k == range_count(B(h)) - 1; }

/* The sequence's value at time t; 7, 9: the error codes of a sequence with no duration or with
 * decreasing keyframe times; 0 when sampled. */
static int sample(seq_t *s, float t, float *out) {
  int n = range_count(s), c = s->comps;
  if (s->duration <= 0) return 7;
  for (int k = 1; k < n; ++k) if (key_times(s)[range_key(s, k)] < key_times(s)[range_key(s, k - 1)]) return 9;
  t = wrap_time(s, t);
  int k = find_segment(s, t), i0 = range_key(s, k), i1 = range_key(s, k + 1 < n ? k + 1 : 0);
  float t0 = key_times(s)[i0], t1 = k + 1 < n ? key_times(s)[i1] : key_times(s)[range_key(s, 0)] + s->duration;
  float *v0 = key_value(s, i0), *v1 = key_value(s, i1);
  if (t < t0 || n == 1 || s->interp == STEP || (k + 1 == n && s->repeat != LOOP)) {
    memcpy(out, t < t0 && s->repeat != LOOP ? key_value(s, range_key(s, 0)) : v0, 4 * c);
    return 0;
  }
  float u = t1 > t0 ? (t - t0) / (t1 - t0) : 0;
  if (s->interp == SLERP || s->interp == SQUAD) { slerp(v0, v1, u, out); return 0; }
  if (s->interp == LINEAR) { for (int j = 0; j < c; ++j) out[j] = v0[j] + u * (v1[j] - v0[j]); return 0; }
  /* SPLINE: Catmull-Rom tangents from the neighbouring keyframes, zero at the ends. */
  float *vp = k > 0 || s->repeat == LOOP ? key_value(s, range_key(s, (k + n - 1) % n)) : v0;
  float *vn = k + 2 < n || s->repeat == LOOP ? key_value(s, range_key(s, (k + 2) % n)) : v1;
  float h00 = 2 * u * u * u - 3 * u * u + 1, h10 = u * u * u - 2 * u * u + u, h01 = -2 * u * u * u + 3 * u * u, h11 = u * u * u - u * u;
  for (int j = 0; j < c; ++j) out[j] = h00 * v0[j] + h10 * (v1[j] - vp[j]) / 2 + h01 * v1[j] + h11 * (vn[j] - v0[j]) / 2;
  return 0;
}

/* Applies the tracks of one object, then of its node's children. */
static int animate(int h, int time, int ctx) {
  obj3d_t *o = B(h);
  float acc[7][4], weights[7] = { 0 };
  int props[7] = { P_TRANSLATION, P_ORIENTATION, P_SCALE, P_ALPHA, P_PICKABILITY, P_VISIBILITY, P_MORPH_WEIGHTS };
  memset(acc, 0, sizeof acc);
  for (int i = 0; i < o->ntracks; ++i) {
    track_t *t = B(((int *)B(o->tracks))[i]);
    ctrl_t *c = B(t->controller);
    seq_t *s = B(t->seq);
    if (!c || c->weight == 0 || (c->start != c->end && (time < c->start || time >= c->end))) continue;
    float v[s->comps < 4 ? 4 : s->comps];
    int err = sample(s, c->refseq + c->speed * (time - c->refworld), v);
    if (err) { set_error(ctx, err); return 0; }
    for (int p = 0; p < 7; ++p)
      if (props[p] == t->property) {
        for (int j = 0; j < s->comps && j < 4; ++j) acc[p][j] += c->weight * v[j];
        if (p == 2 && s->comps == 1) acc[p][1] += c->weight * v[0], acc[p][2] += c->weight * v[0];
        weights[p] += c->weight;
      }
  }
  xformable_t *x = B(o->xf);
  node_t *n = B(o->node);
  if (x && weights[0] > 0) memcpy(x->t, acc[0], 12);
  if (x && weights[1] > 0) { memcpy(x->q, acc[1], 16); quat_normalize(x->q); }
  if (x && weights[2] > 0) memcpy(x->s, acc[2], 12);
  if (n && weights[3] > 0) n->alpha = acc[3][0] < 0 ? 0 : acc[3][0] > 1 ? 1 : acc[3][0];
  if (n && weights[4] > 0) { if (acc[4][0] >= 0.5f) n->flags |= F_PICK; else n->flags &= ~F_PICK; }
  if (n && weights[5] > 0) { if (acc[5][0] >= 0.5f) n->flags |= F_RENDER; else n->flags &= ~F_RENDER; }
  for (int i = 0; n && i < n->nchildren; ++i) animate(N(child(n, i))->obj, time, ctx);
  return 0;
}

M3G(jint, Object3D, animate, jint h, jint time, jint temp, jint ctx) { return animate(h, time, ctx); }

/* ---- Graphics3D ---- */

M3GS(jint, Graphics3D, getExceptionCode, jint ctx) { int *e = B(ctx), code = *e; *e = 0; return code; }

M3G(void, Graphics3D, init, jint h, jint temp, jint identity, jint defapp, jint w2c, jint proj, jint iproj, jint ctx) {
  g3d_t *g = B(h);
  g->temp = temp; g->identity = identity; g->defapp = defapp; g->w2c = w2c; g->proj = proj; g->iproj = iproj; g->ctx = ctx;
  g_error_block = ctx;
}

M3G(void, Graphics3D, bindTarget, jint h, jboolean depth, jboolean buffered, jint stream) { (void)h; }
M3G(void, Graphics3D, setViewport, jint h, jint x, jint y, jint w, jint hh, jint stream) { (void)h; }

M3G(void, Graphics3D, setCamera, jint h, jint camera, jint t, jint ctx) {
  g3d_t *g = B(h);
  g->camera = camera;
  if (t) { memcpy(B(g->w2c), B(t), 64); if (mat_invert(B(g->w2c))) set_error(ctx, 2); }
  else mat_identity(B(g->w2c));
}

M3G(void, Graphics3D, getProjection, jint h, jint ctx) {
  g3d_t *g = B(h);
  if (!g->camera) { mat_identity(B(g->proj)); return; }
  memcpy(B(g->proj), B(((camera_t *)B(g->camera))->proj), 64);
  memcpy(B(g->iproj), B(g->proj), 64);
  if (mat_invert(B(g->iproj))) set_error(ctx, 3);
}

M3G(void, Graphics3D, setLight, jint h, jint i, jint light, jint t, jint stream) { (void)h; }
M3G(jint, Graphics3D, addLight, jint h, jint light, jint t, jint stream) { ((g3d_t *)B(h))->nlights++; return 0; }
M3G(void, Graphics3D, resetLights, jint h, jint stream) { ((g3d_t *)B(h))->nlights = 0; }

M3G(void, Graphics3D, render, jint h, jint vb, jint ib, jint app, jint t, jint scope, jfloat alpha, jboolean screen,
    jboolean fix, jint ctx, jobject graphics, jint stream) {
  if (!((g3d_t *)B(h))->camera && !screen) set_error(ctx, 15);
}

/* Fills the scissor rectangle with the clear colour: through the Graphics' drawRGB, else in the
 * frame buffer of the bound Image2D. */
M3G(void, Graphics3D, clear, jint h, jint mask, jobject graphics, jint stream) {
  int *s = g_ctx.scissor, w = s[2], hh = s[3];
  if (!(mask & 1) || w <= 0 || hh <= 0) return;
  if (graphics) {
    jclass c = (*env)->GetObjectClass(env, graphics);
    jmethodID draw = (*env)->GetMethodID(env, c, "drawRGB", "([IIIIIIIZ)V");
    jintArray row = (*env)->NewIntArray(env, w * hh);
    int *p = (*env)->GetIntArrayElements(env, row, NULL);
    for (int i = 0; i < w * hh; ++i) p[i] = g_ctx.clear_color;
    (*env)->ReleaseIntArrayElements(env, row, p, 0);
    (*env)->CallVoidMethod(env, graphics, draw, row, 0, w, s[0], s[1], w, hh, JNI_FALSE);
  } else if (g_ctx.fb) {
    for (int y = s[1]; y < s[1] + hh && y < g_ctx.fb->h; ++y)
      for (int x = s[0]; x < s[0] + w && x < g_ctx.fb->w; ++x)
        if (x >= 0 && y >= 0) g_ctx.fb->pixels[y * g_ctx.fb->w + x] = g_ctx.clear_color;
  }
}

/* ---- WorldRenderer: marking and mesh picking ---- */

static void mark(int h, int camera, int lights, int scope, int pick, int sprites, int enabled) {
  node_t *n = N(h);
  enabled = enabled && (n->flags & (pick ? F_PICK : F_RENDER));
  n->flags |= F_VISITED;
  int in_scope = (n->scope & scope) != 0, processable = 0;
  if (n->kind == K_CAMERA) processable = camera && n->sub == camera;
  else if (n->kind == K_MESH) processable = enabled && in_scope;
  else if (n->kind == K_SPRITE) processable = enabled && in_scope && (!pick || sprites);
  else if (n->kind == K_LIGHT) processable = enabled && lights;
  if (processable) n->flags |= F_PROCESSABLE;
  for (int i = 0; i < n->nchildren; ++i) mark(child(n, i), camera, lights, scope, pick, sprites, enabled);
}

M3G(void, WorldRenderer, markProcessable, jint h, jint node, jint camera, jboolean lights, jint scope, jboolean pick,
    jboolean sprites, jboolean enabled) {
  mark(node, camera, lights, scope, pick, sprites, enabled);
}

static void unmark(int h) {
  node_t *n = N(h);
  n->flags &= ~(F_VISITED | F_PROCESSABLE);
  for (int i = 0; i < n->nchildren; ++i) unmark(child(n, i));
}

M3G(void, WorldRenderer, unmarkNodes, jint h, jint node) { unmark(node); }

/* Keeps a hit when it is the nearest so far. */
static void offer_pick(int id, float dist, const float *values, int n) {
  if (g_ctx.pick_id != -1 && dist >= g_ctx.pick[0]) return;
  g_ctx.pick_id = id;
  g_ctx.pick[0] = dist;
  memcpy(g_ctx.pick + 1, values, 4 * n);
}

static void vertex(vb_t *vb, int a, int i, float *out) {
  va_t *v = B(vb->arrays[a]);
  out[0] = out[1] = out[2] = 0;
  for (int c = 0; c < v->comps && c < 3; ++c) out[c] = component(v, i, c);
  if (a == 0) for (int c = 0; c < 3; ++c) out[c] = vb->scale * out[c] + vb->bias[c];
  else if (a >= 3) for (int c = 0; c < 2; ++c) out[c] = vb->tscale[a - 3] * out[c] + vb->tbias[a - 3][c];
}

/* Intersects the ray (in the node's parent space, transformed into the mesh's space) with each
 * triangle that the appearance's culling lets be hit (Moller-Trumbore). */
M3GS(void, WorldRenderer, calculateMeshPick, jint ctx, jint vbh, jint ibh, jfloatArray ray, jint th, jint apph, jint id) {
  vb_t *vb = B(vbh);
  ib_t *ib = B(ibh);
  app_t *app = B(apph);
  float r[6], m[16], o[4], d[4];
  (*env)->GetFloatArrayRegion(env, ray, 0, 6, r);
  memcpy(m, B(th), 64);
  if (mat_invert(m) || !vb->arrays[0]) return;
  o[0] = r[0]; o[1] = r[1]; o[2] = r[2]; o[3] = 1;
  d[0] = r[3]; d[1] = r[4]; d[2] = r[5]; d[3] = 0;
  vec_transform(m, o, o);
  vec_transform(m, d, d);
  unsigned short *idx = B(ib->data);
  for (int t = 0; t < ib->count / 3; ++t) {
    float p[3][3], e1[3], e2[3], pv[3], tv[3], qv[3];
    for (int k = 0; k < 3; ++k) vertex(vb, 0, idx[3 * t + k], p[k]);
    for (int c = 0; c < 3; ++c) { e1[c] = p[1][c] - p[0][c]; e2[c] = p[2][c] - p[0][c]; }
    pv[0] = d[1] * e2[2] - d[2] * e2[1]; pv[1] = d[2] * e2[0] - d[0] * e2[2]; pv[2] = d[0] * e2[1] - d[1] * e2[0];
    float det = e1[0] * pv[0] + e1[1] * pv[1] + e1[2] * pv[2];
    if (det == 0) continue;
    int front = (det > 0) == (app->winding == WINDING_CCW);
    if ((app->culling == CULL_BACK && !front) || (app->culling == CULL_FRONT && front)) continue;
    for (int c = 0; c < 3; ++c) tv[c] = o[c] - p[0][c];
    float u = (tv[0] * pv[0] + tv[1] * pv[1] + tv[2] * pv[2]) / det;
    qv[0] = tv[1] * e1[2] - tv[2] * e1[1]; qv[1] = tv[2] * e1[0] - tv[0] * e1[2]; qv[2] = tv[0] * e1[1] - tv[1] * e1[0];
    float v = (d[0] * qv[0] + d[1] * qv[1] + d[2] * qv[2]) / det, dist = (e2[0] * qv[0] + e2[1] * qv[1] + e2[2] * qv[2]) / det;
    if (u < 0 || v < 0 || u + v > 1 || dist <= 0) continue;
    float values[7] = { e1[1] * e2[2] - e1[2] * e2[1], e1[2] * e2[0] - e1[0] * e2[2], e1[0] * e2[1] - e1[1] * e2[0], 0, 0, 0, 0 };
    if (vb->arrays[2]) {
      float nrm[3][3];
      for (int k = 0; k < 3; ++k) vertex(vb, 2, idx[3 * t + k], nrm[k]);
      for (int c = 0; c < 3; ++c) values[c] = (1 - u - v) * nrm[0][c] + u * nrm[1][c] + v * nrm[2][c];
    }
    float l = sqrtf(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
    for (int c = 0; l > 0 && c < 3; ++c) values[c] /= l;
    for (int unit = 0; unit < 2; ++unit) {
      if (!vb->arrays[3 + unit]) continue;
      float tc[3][3];
      for (int k = 0; k < 3; ++k) vertex(vb, 3 + unit, idx[3 * t + k], tc[k]);
      for (int c = 0; c < 2; ++c) values[3 + 2 * unit + c] = (1 - u - v) * tc[0][c] + u * tc[1][c] + v * tc[2][c];
    }
    offer_pick(id, dist, values, 7);
  }
}

/* ---- CommandStream: context, resources, targets and the command buffer ---- */

M3GS(jint, CommandStream, initialize, jint size, jint stamp) {
  memset(&g_ctx, 0, sizeof g_ctx);
  g_ctx.pick_id = -1;
  g_ctx.temp = alloc_block(4096);
  return 1;
}

M3GS(void, CommandStream, deinitialize, jint ctx) { (void)ctx; }
M3GS(jint, CommandStream, setUIServer, jint ctx, jint server, jint graphics) { return 0; }
M3GS(jint, CommandStream, getTempDataPtr, jint ctx) { return g_ctx.temp; }

M3GS(jint, CommandStream, getProperties, jint ctx, jintArray a) {
  /* antialiasing, true colour, dithering, mipmapping, perspective correction, local camera
   * lighting, lights, viewport, texture and sprite crop dimensions, texture units, transforms
   * per vertex, bone and skinning vertex sizes */
  jint p[14] = { 0, 1, 0, 0, 1, 0, 8, 1024, 256, 256, 2, SLOTS, BONE_SIZE, VERTEX_SIZE };
  (*env)->SetIntArrayRegion(env, a, 0, 14, p);
  return 0;
}

M3GS(jint, CommandStream, allocateResource, jint ctx, jint type, jint bytes, jobject owner) {
  if (type == TEXTURE_ITEM) return handle_new(calloc(1, sizeof(texture_t)));
  return alloc_block(bytes);
}

M3GS(jint, CommandStream, getPickIntersection, jint ctx, jfloatArray a) {
  int id = g_ctx.pick_id, n = (*env)->GetArrayLength(env, a);
  if (id != -1) (*env)->SetFloatArrayRegion(env, a, 0, n < 8 ? n : 8, g_ctx.pick);
  g_ctx.pick_id = -1;
  return id;
}

M3GS(jint, CommandStream, transformVertexArray, jint ctx, jint t, jint data, jint count, jint comps, jint size, jint stride,
     jfloatArray out, jfloat w) {
  va_t v = { data, count, size == 4 ? GL_FLOAT : size == 1 ? GL_BYTE : 0, comps, stride };
  float *r = (*env)->GetFloatArrayElements(env, out, NULL);
  for (int i = 0; i < count; ++i) {
    float p[4] = { 0, 0, 0, w };
    for (int c = 0; c < comps && c < 3; ++c) p[c] = component(&v, i, c);
    vec_transform(B(t), p, r + 4 * i);
  }
  (*env)->ReleaseFloatArrayElements(env, out, r, 0);
  return 0;
}

M3GS(jint, CommandStream, computeAABB, jint ctx, jshortArray a, jint count, jint size, jint stride, jint data) {
  va_t v = { data, count, size == 1 ? GL_BYTE : 0, 3, stride };
  jshort b[6] = { 32767, 32767, 32767, -32768, -32768, -32768 };
  for (int i = 0; i < count; ++i)
    for (int c = 0; c < 3; ++c) {
      short x = (short)component(&v, i, c);
      if (x < b[c]) b[c] = x;
      if (x > b[3 + c]) b[3 + c] = x;
    }
  (*env)->SetShortArrayRegion(env, a, 0, 6, b);
  return 0;
}

/* Binds an Image2D (by its ID) to its frame buffer, kept from one bind to the next: 1 when it
 * already had one, 0 when it is new. A Graphics is drawn into directly (1). */
M3GS(jint, CommandStream, bindTarget, jint ctx, jint graphics, jint id, jint hints, jint w, jint h) {
  g_ctx.fb = NULL;
  g_ctx.direct = graphics != 0;
  if (graphics) return 1;
  for (int i = 0; i < g_ctx.ntargets; ++i)
    if (g_ctx.targets[i].id == id) { g_ctx.fb = &g_ctx.targets[i]; return 1; }
  if (g_ctx.ntargets == 16) return -2;
  framebuffer *fb = &g_ctx.targets[g_ctx.ntargets++];
  fb->id = id; fb->w = w; fb->h = h; fb->pixels = calloc(w * h, 4);
  g_ctx.fb = fb;
  return 0;
}

M3GS(jint, CommandStream, releaseTarget, jint ctx, jintArray buffer, jobject graphics) {
  if (buffer && g_ctx.fb) (*env)->SetIntArrayRegion(env, buffer, 0, g_ctx.fb->w * g_ctx.fb->h, g_ctx.fb->pixels);
  g_ctx.fb = NULL;
  return 0;
}

static const int BPP[] = { 1, 1, 2, 3, 4 };

static int texel_alpha(texture_t *t, int x, int y) {
  unsigned char *p = t->texels + (y * t->w + x) * (t->paletted ? 1 : BPP[t->format]);
  if (t->paletted) return t->palette[p[0] * 4 + 3];
  return t->format == ALPHA8 ? p[0] : t->format == LUMINANCE_ALPHA8 ? p[1] : t->format == RGBA8 ? p[3] : 255;
}

/* Rows of the Java side's texture data are padded to a multiple of four pixels. */
static void texture_rows(texture_t *t, unsigned char *data, int to_texture) {
  int bpp = t->paletted ? 1 : BPP[t->format], row = t->w * bpp, padded = ((t->w + 3) & ~3) * bpp;
  for (int y = 0; y < t->h; ++y)
    if (to_texture) memcpy(t->texels + y * row, data + y * padded, row);
    else memcpy(data + y * padded, t->texels + y * row, row);
}

static void process(JNIEnv *env, int *c) {
  int cmd = c[0] & 0xff, arg = (c[0] >> 8) & 0xff;
  float *f = (float *)c;
  switch (cmd) {
  case 3: g_ctx.clear_color = c[1]; break;
  case 16: memcpy(g_ctx.viewport, c + 1, 16); break;
  case 37: memcpy(g_ctx.scissor, c + 1, 16); break;
  case 38: free(handle_get(c[1])); handle_free(c[1]); break;
  case 39: { texture_t *t = handle_get(c[1]); if (t) free(t->texels); free(t); handle_free(c[1]); break; }
  case 48: memcpy(B(c[1]), f + 2, 64); break;
  case 18: { /* expand colours to four bytes and a fifth holding the original alpha */
    unsigned char *src = B(c[2]), *dst = B(c[3]);
    for (int i = 0; i < c[1]; ++i) {
      for (int k = 0; k < 4; ++k) dst[i * 5 + k] = k < arg ? src[i * arg + k] : 255;
      dst[i * 5 + 4] = dst[i * 5 + 3];
    }
    break;
  }
  case 25: { unsigned char *p = B(c[1]); for (int i = 0; i < c[2]; ++i) p[i * 5 + 3] = p[i * 5 + 4] * (arg & 0xff) / 255; break; }
  case 20: { /* create texture: format, width, height, texture, data, palette */
    texture_t *t = handle_get(c[3]);
    t->format = arg; t->w = c[1]; t->h = c[2]; t->paletted = c[5] != 0;
    free(t->texels);
    t->texels = malloc(t->w * t->h * (t->paletted ? 1 : BPP[arg]));
    texture_rows(t, B(c[4]), 1);
    if (t->paletted) memcpy(t->palette, B(c[5]), 1024);
    break;
  }
  case 22: { /* sub-image: format, x, y, width, height, texture, pixels */
    texture_t *t = handle_get(c[5]);
    int bpp = BPP[arg];
    for (int y = 0; y < c[4]; ++y) memcpy(t->texels + ((c[2] + y) * t->w + c[1]) * bpp, (char *)(c + 6) + y * c[3] * bpp, c[3] * bpp);
    break;
  }
  case 28: { /* frame buffer (fx, fy) into the texture at (tx, ty) */
    texture_t *t = handle_get(c[7]);
    framebuffer *fb = g_ctx.fb;
    for (int y = 0; fb && y < c[6]; ++y)
      for (int x = 0; x < c[5]; ++x) {
        int px = c[3] + x, py = c[4] + y, argb = px < fb->w && py < fb->h ? fb->pixels[py * fb->w + px] : 0;
        unsigned char *p = t->texels + ((c[2] + y) * t->w + c[1] + x) * BPP[t->format];
        p[0] = argb >> 16; p[1] = argb >> 8; p[2] = argb;
        if (t->format == RGBA8) p[3] = argb >> 24;
      }
    break;
  }
  case 41: texture_rows(handle_get(c[3]), B(c[4]), 0); break;
  case 31: { /* sprite pick: id, texture, s, t, alpha threshold, distance, texture s, t */
    texture_t *t = handle_get(c[2]);
    int x = (int)(f[3] * t->w), y = (int)(f[4] * t->h);
    float values[7] = { 0, 0, 1, f[7], f[8], 0, 0 };
    if (x >= 0 && y >= 0 && x < t->w && y < t->h && texel_alpha(t, x, y) >= f[5] * 255) offer_pick(c[1], f[6], values, 7);
    break;
  }
  }
}

/* Runs the commands of the buffer: each endCommand flushes, so a buffer holds one command and the
 * return that ends it. */
M3GS(jint, CommandStream, processBuffer, jint ctx, jintArray a, jint size) {
  int *c = (*env)->GetIntArrayElements(env, a, NULL);
  if ((c[0] & 0xff) != 0x78) process(env, c);
  (*env)->ReleaseIntArrayElements(env, a, c, JNI_ABORT);
  return 0;
}

/* ---- CommandWrapper copies (offsets and counts in elements of the array's type) ---- */

M3G(void, CommandWrapper, copyBytes, jint h, jint off, jint start, jint n, jbyteArray a) { (*env)->GetByteArrayRegion(env, a, start, n, (jbyte *)B(h) + off); }
M3G(void, CommandWrapper, copyShorts, jint h, jint off, jint start, jint n, jshortArray a) { (*env)->GetShortArrayRegion(env, a, start, n, (jshort *)B(h) + off); }
M3G(void, CommandWrapper, copyInts, jint h, jint off, jint start, jint n, jintArray a) { (*env)->GetIntArrayRegion(env, a, start, n, (jint *)B(h) + off); }
M3G(void, CommandWrapper, copyFloats, jint h, jint off, jint start, jint n, jfloatArray a) { (*env)->GetFloatArrayRegion(env, a, start, n, (jfloat *)B(h) + off); }
M3G(void, CommandWrapper, copyMemory, jint to, jint from, jint n) { memcpy(B(to), B(from), n); }

/* ---- SectionInputStream ---- */

M3GS(void, SectionInputStream, updateChecksumByteArray, jintArray checksum, jbyteArray data, jint count) {
  jint s[2];
  jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
  (*env)->GetIntArrayRegion(env, checksum, 0, 2, s);
  for (int i = 0; i < count; ++i) { s[0] = (s[0] + (d[i] & 0xff)) % 65521; s[1] = (s[1] + s[0]) % 65521; }
  (*env)->SetIntArrayRegion(env, checksum, 0, 2, s);
  (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
}
