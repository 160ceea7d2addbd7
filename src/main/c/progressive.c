/*
 * ProgressiveImage and the RIM_PROGRESSIVE_IMAGE (.rgi) format: a palette
 * image whose indices are sent as bit planes, most significant plane first.
 *
 * Layout (numbers big-endian):
 *   0   "RGI\x1a"
 *   4   width (4 bytes), 8 height (4 bytes)
 *   12  palette count - 1, 13 1 if a transparent index follows else 0,
 *   14  transparent index (0 when none)
 *   15  palette: count x R, G, B
 *   then total planes (fewest bits that hold the indices 0..count-1, at
 *   least 1), first plane held (0 = most significant), planes held
 *   then each plane held: its length (4 bytes) and the zlib stream of its
 *   bits, one a pixel in raster order, most significant bit of a byte first.
 * A stream cut after any plane decodes; the bits of missing planes are zero.
 */
#include <stdlib.h>
#include <string.h>
#include <zlib.h>
#include "image.h"

typedef struct {
	pal_t p;	/* idx unused */
	int planes, first, held;
	size_t start;	/* where the first plane's length is */
} rgi_head_t;

static int planes_of(int count)
{
	int b = 1;
	while ((1 << b) < count)
		b++;
	return b;
}

static int head_read(const unsigned char *d, size_t n, rgi_head_t *h)
{
	size_t pos;
	if (n < 15 || memcmp(d, RGI_MAGIC, 4) != 0)
		return -1;
	memset(h, 0, sizeof(*h));
	h->p.w = get32(d + 4);
	h->p.h = get32(d + 8);
	h->p.count = d[12] + 1;
	h->p.transparent = d[13] ? d[14] : -1;
	pos = 15 + 3 * h->p.count;
	if (h->p.w < 1 || h->p.h < 1 || d[13] > 1
			|| h->p.transparent >= h->p.count || n < pos + 3)
		return -1;
	memcpy(h->p.pal, d + 15, 3 * h->p.count);
	h->planes = d[pos];
	h->first = d[pos + 1];
	h->held = d[pos + 2];
	h->start = pos + 3;
	return h->planes != planes_of(h->p.count) || h->first >= h->planes
			|| h->held < 1 || h->held > h->planes - h->first ? -1 : 0;
}

/* end[k] gets where plane k of the stream ends; returns the planes there
 * are, or -1 when the lengths do not fit the data */
static int walk(const unsigned char *d, size_t n, const rgi_head_t *h,
		size_t *end)
{
	size_t pos = h->start, len;
	int k = 0;
	while (pos < n) {
		if (k == h->held || n - pos < 4
				|| (len = get32(d + pos)) > n - pos - 4)
			return -1;
		pos += 4 + len;
		end[k++] = pos;
	}
	return k;
}

int rgi_sniff(const unsigned char *d, size_t n, sniff_t *s)
{
	rgi_head_t h;
	if (head_read(d, n, &h) != 0)
		return R_ERROR_IN_IMAGE_DATA;
	s->format = F_RIM_PROGRESSIVE_IMAGE;
	s->width = h.p.w;
	s->height = h.p.h;
	s->depth = h.planes;
	s->palette = h.p.count;
	s->transparent = h.p.transparent >= 0;
	s->frames = 1;
	return R_NO_ERROR;
}

int rgi_encode(const pal_t *p, int first, int count, membuf_t *out)
{
	int planes = planes_of(p->count), k, rc = R_NO_ERROR;
	size_t npx = (size_t)p->w * p->h, size = (npx + 7) / 8, i;
	uLongf zlen, bound = compressBound(size);
	unsigned char head[15], tail[3], len[4], *bits, *z;

	if (first < 0 || first >= planes || count < 1)
		return R_UNSUPPORTED_OPERATION;
	if (count > planes - first)
		count = planes - first;
	memcpy(head, RGI_MAGIC, 4);
	put32(head + 4, p->w);
	put32(head + 8, p->h);
	head[12] = p->count - 1;
	head[13] = p->transparent >= 0;
	head[14] = p->transparent >= 0 ? p->transparent : 0;
	tail[0] = planes;
	tail[1] = first;
	tail[2] = count;
	bits = malloc(size);
	z = malloc(bound);
	if (bits == NULL || z == NULL || mb_put(out, head, 15)
			|| mb_put(out, p->pal, 3 * p->count) || mb_put(out, tail, 3))
		rc = R_OUT_OF_MEMORY;
	for (k = first; rc == R_NO_ERROR && k < first + count; k++) {
		int bit = planes - 1 - k;
		memset(bits, 0, size);
		for (i = 0; i < npx; i++)
			bits[i >> 3] |= (p->idx[i] >> bit & 1) << (7 - (i & 7));
		zlen = bound;
		if (compress2(z, &zlen, bits, size, Z_BEST_COMPRESSION) != Z_OK)
			rc = R_OUT_OF_MEMORY;
		put32(len, zlen);
		if (rc == R_NO_ERROR && (mb_put(out, len, 4) || mb_put(out, z, zlen)))
			rc = R_OUT_OF_MEMORY;
	}
	free(bits);
	free(z);
	return rc;
}

int rgi_decode(const unsigned char *d, size_t n, pal_t *out)
{
	rgi_head_t h;
	size_t end[8], npx, size, i, pos;
	unsigned char *bits;
	int k, got, rc = R_NO_ERROR;

	if (head_read(d, n, &h) != 0 || (got = walk(d, n, &h, end)) < 1)
		return R_ERROR_IN_IMAGE_DATA;
	npx = (size_t)h.p.w * h.p.h;
	size = (npx + 7) / 8;
	if (size / 1032 > end[0] - h.start)	/* beyond what deflate can pack */
		return R_ERROR_IN_IMAGE_DATA;
	h.p.idx = calloc(npx, 1);
	bits = malloc(size);
	if (h.p.idx == NULL || bits == NULL)
		rc = R_OUT_OF_MEMORY;
	for (k = 0, pos = h.start; rc == R_NO_ERROR && k < got; pos = end[k++]) {
		int bit = h.planes - 1 - (h.first + k);
		uLongf len = size;
		if (uncompress(bits, &len, d + pos + 4, end[k] - pos - 4) != Z_OK
				|| len != size)
			rc = R_ERROR_IN_IMAGE_DATA;
		for (i = 0; rc == R_NO_ERROR && i < npx; i++)
			h.p.idx[i] |= (bits[i >> 3] >> (7 - (i & 7)) & 1) << bit;
	}
	for (i = 0; rc == R_NO_ERROR && i < npx; i++)
		if (h.p.idx[i] >= h.p.count)
			rc = R_ERROR_IN_IMAGE_DATA;
	free(bits);
	if (rc != R_NO_ERROR) {
		free(h.p.idx);
		return rc;
	}
	pal_free(out);
	*out = h.p;
	return R_NO_ERROR;
}

/* paletted.c */
jobject pal_read(JNIEnv *env, jobject obj, jobject format, jbyteArray data,
		jint offset, jint length);
jobject pal_read_rgb(JNIEnv *env, jobject obj, jobject rgb, jint colours);
jobject pal_reduce_colours(JNIEnv *env, jobject obj, jint colours);

JNIEXPORT jobject JNICALL
Java_net_rim_image_ProgressiveImage_read__Lnet_rim_image_ImageFormat_2_3BII(
		JNIEnv *env, jobject obj, jobject format, jbyteArray a, jint off,
		jint len)
{
	return pal_read(env, obj, format, a, off, len);
}

JNIEXPORT jobject JNICALL
Java_net_rim_image_ProgressiveImage_read__Lnet_rim_image_RGBImage_2I(
		JNIEnv *env, jobject obj, jobject rgb, jint colours)
{
	return pal_read_rgb(env, obj, rgb, colours);
}

JNIEXPORT jobject JNICALL Java_net_rim_image_ProgressiveImage_reduceColours(
		JNIEnv *env, jobject obj, jint colours)
{
	return pal_reduce_colours(env, obj, colours);
}

static jobject save(JNIEnv *env, jobject obj, jobject format, int first,
		int count)
{
	pal_t *p = &ctx_get(env, obj)->pal;
	membuf_t m = { 0 };
	jobject r;
	int rc = type_of(env, format) != F_RIM_PROGRESSIVE_IMAGE || p->idx == NULL
			? R_UNSUPPORTED_OPERATION : rgi_encode(p, first, count, &m);
	r = rc != R_NO_ERROR ? result(env, rc) : save_out(env, obj, m.data, m.len);
	free(m.data);
	return r;
}

JNIEXPORT jobject JNICALL
Java_net_rim_image_ProgressiveImage_save__Lnet_rim_image_ImageFormat_2(
		JNIEnv *env, jobject obj, jobject format)
{
	return save(env, obj, format, 0, 8);
}

JNIEXPORT jobject JNICALL
Java_net_rim_image_ProgressiveImage_save__Lnet_rim_image_ImageFormat_2II(
		JNIEnv *env, jobject obj, jobject format, jint first, jint count)
{
	return save(env, obj, format, first, count);
}

JNIEXPORT jint JNICALL Java_net_rim_image_ProgressiveImage_getNumBitPlanes__(
		JNIEnv *env, jobject obj)
{
	pal_t *p = &ctx_get(env, obj)->pal;
	return p->idx == NULL ? 0 : planes_of(p->count);
}

/* The planes of a stream in a Java array and where each ends; -1 when the
 * data is not such a stream */
static int stream_planes(JNIEnv *env, jbyteArray a, jint off, jint len,
		size_t *end)
{
	rgi_head_t h;
	unsigned char *d;
	int got = -1;
	if (bytes_in(env, a, off, len, &d) == R_NO_ERROR
			&& head_read(d, len, &h) == 0)
		got = walk(d, len, &h, end);
	free(d);
	return got;
}

JNIEXPORT jint JNICALL
Java_net_rim_image_ProgressiveImage_getNumBitPlanes___3BII(JNIEnv *env,
		jclass cls, jbyteArray a, jint off, jint len)
{
	size_t end[8];
	return stream_planes(env, a, off, len, end);
}

JNIEXPORT jobject JNICALL Java_net_rim_image_ProgressiveImage_getBitPlaneOffsets(
		JNIEnv *env, jclass cls, jbyteArray a, jint off, jint len,
		jintArray offsets, jintArray lengths)
{
	size_t end[8];
	int got = stream_planes(env, a, off, len, end), k;
	if (got < 1)
		return result(env, R_ERROR_IN_IMAGE_DATA);
	for (k = 0; k < got; k++) {
		jint start = k == 0 ? 0 : end[k - 1];
		jint o = off + start, l = end[k] - start;
		(*env)->SetIntArrayRegion(env, offsets, k, 1, &o);
		(*env)->SetIntArrayRegion(env, lengths, k, 1, &l);
	}
	return result(env, R_NO_ERROR);
}
