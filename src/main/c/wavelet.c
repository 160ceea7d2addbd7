/*
 * WaveletImage and the RIM_WAVELET_IMAGE (.rwi) format.
 *
 * The pixels go to YCoCg-R planes (Y - 128, Co, Cg), each transformed in
 * place by the reversible 5/3 lifting wavelet (Mallat layout: the low band of
 * each level in the top left corner) for as many levels as keep the short
 * side above 16. A coefficient's resolution r is 0 in the coarsest low band,
 * then 1 .. levels for the detail bands from coarsest to finest. It is
 * quantised with a dead zone by st = step >> (levels - r) (at least 1), step
 * 1 being the full, lossless precision; q comes back as
 * sign(q) * (|q| * st + st / 2).
 *
 * Stream layout (numbers big-endian):
 *   0  magic RWI_MAGIC (4)
 *   4  version (1): 1 VERSION_1, 2 VERSION_2_QUALITY, 3 VERSION_2_RESOLUTION
 *   5  width (4), 9 height (4) (2^26 pixels at most), 13 levels (1),
 *  14  quantisation step (4)
 *  18  id length (4), then the id bytes
 *      segments of a whole save (1), first segment held (1), count held (1)
 *      versions 2 and 3: the zlib length of each segment held (4 each)
 *      the segments held, each deflated with zlib; version 1 puts the zlib
 *      length (4) in front of each
 * Segments, raw: every coefficient of the Y, Co then Cg plane, row by row.
 * Versions 1 and 2: segment s is bit plane (segments - 1 - s) of |q| << u,
 * most significant first, u being the halvings of st that the clamp to 1
 * lost (so the planes follow a coefficient's weight in the picture); one
 * byte a coefficient: 0 bit clear, 1 bit set and positive, 2 bit set and
 * negative (the sign rides with every set bit, so any run of segments
 * decodes on its own). Version 3: segment r holds the coefficients of
 * resolution r, each a 16-bit two's complement value.
 * Absent segments read as zero; when low bit planes are absent, the nonzero
 * magnitudes get half of what they miss.
 */
#include <stdlib.h>
#include <string.h>
#include <zlib.h>
#include "image.h"

typedef struct {
	int w, h, levels, step, nid;
	int *q;                     /* 3 planes of quantised coefficients */
	int *rx, *ry;               /* resolution of each column, each row */
	unsigned char *id;
} wav_t;

typedef struct {
	int ver, w, h, levels, step, nid, total, first, count, have;
	const unsigned char *id;
	size_t seg[256], len[256];  /* zlib data of the segments present */
} head_t;

static void res_map(int *r, int n, int levels)
{
	int i, k, s;
	for (i = 0; i < n; i++)
		for (r[i] = 0;; r[i]++) {
			for (s = n, k = 0; k < levels - r[i]; k++)
				s = (s + 1) / 2;
			if (i < s)
				break;
		}
}

static wav_t *wav_new(int w, int h, int levels, const unsigned char *id,
		int nid)
{
	size_t np = (size_t)w * h;
	wav_t *v = calloc(1, sizeof(*v) + (np * 3 + w + h) * sizeof(int) + nid);
	if (v == NULL)
		return NULL;
	v->w = w;
	v->h = h;
	v->levels = levels;
	v->step = 1;
	v->nid = nid;
	v->q = (int *)(v + 1);
	v->rx = v->q + np * 3;
	v->ry = v->rx + w;
	v->id = (unsigned char *)(v->ry + h);
	if (nid)
		memcpy(v->id, id, nid);
	res_map(v->rx, w, levels);
	res_map(v->ry, h, levels);
	return v;
}

static int res_at(const wav_t *v, int x, int y)
{
	return v->rx[x] > v->ry[y] ? v->rx[x] : v->ry[y];
}

static int qstep(const wav_t *v, int step, int x, int y)
{
	step >>= v->levels - res_at(v, x, y);
	return step > 1 ? step : 1;
}

/* Bit planes a coefficient moves up in the bit-plane orders */
static int up(const wav_t *v, int x, int y)
{
	int g = 0, sh = v->levels - res_at(v, x, y);
	while (v->step >> (g + 1))
		g++;
	return sh > g ? sh - g : 0;
}

static int deq(int q, int st)
{
	return q == 0 ? 0 : q > 0 ? q * st + st / 2 : q * st - st / 2;
}

static void requant(wav_t *v, int step)
{
	size_t np = (size_t)v->w * v->h;
	int k, x, y, *q;
	for (k = 0; k < 3; k++)
		for (y = 0; y < v->h; y++)
			for (x = 0; x < v->w; x++) {
				int c, st = qstep(v, step, x, y);
				q = v->q + k * np + (size_t)y * v->w + x;
				c = deq(*q, qstep(v, v->step, x, y));
				*q = c >= 0 ? c / st : -(-c / st);
			}
	v->step = step;
}

/* One level of 5/3 lifting along n values st apart; t holds n ints */
static void lift(int *p, int n, size_t st, int *t, int inv)
{
	int i, ns = (n + 1) / 2, nd = n / 2, *s = t, *d = t + ns;
	if (n < 2)
		return;
	for (i = 0; i < n; i++)
		t[inv ? i : i / 2 + (i & 1) * ns] = p[i * st];
	if (inv)
		for (i = 0; i < ns; i++)
			s[i] -= (d[i > 0 ? i - 1 : 0] + d[i < nd ? i : nd - 1] + 2) >> 2;
	for (i = 0; i < nd; i++)
		d[i] += (inv ? 1 : -1) * ((s[i] + s[i + 1 < ns ? i + 1 : i]) >> 1);
	if (!inv)
		for (i = 0; i < ns; i++)
			s[i] += (d[i > 0 ? i - 1 : 0] + d[i < nd ? i : nd - 1] + 2) >> 2;
	for (i = 0; i < n; i++)
		p[i * st] = t[inv ? i / 2 + (i & 1) * ns : i];
}

static int transform(int *p, int w, int h, int levels, int inv)
{
	int k, l, i, cw, ch, *t = malloc((w > h ? w : h) * sizeof(int));
	if (t == NULL)
		return R_OUT_OF_MEMORY;
	for (k = 0; k < levels; k++) {
		l = inv ? levels - 1 - k : k;
		for (cw = w, ch = h, i = 0; i < l; i++) {
			cw = (cw + 1) / 2;
			ch = (ch + 1) / 2;
		}
		for (i = 0; !inv && i < ch; i++)
			lift(p + (size_t)i * w, cw, 1, t, 0);
		for (i = 0; i < cw; i++)
			lift(p + i, ch, w, t, inv);
		for (i = 0; inv && i < ch; i++)
			lift(p + (size_t)i * w, cw, 1, t, 1);
	}
	free(t);
	return R_NO_ERROR;
}

static int wav_from_rgba(const raster_t *r, const unsigned char *id, int nid,
		int step, wav_t **out)
{
	size_t i, np = (size_t)r->w * r->h;
	int k, s, levels = 0;
	wav_t *v;
	for (s = r->w < r->h ? r->w : r->h; s > 16; s = (s + 1) / 2)
		levels++;
	if ((v = wav_new(r->w, r->h, levels, id, nid)) == NULL)
		return R_OUT_OF_MEMORY;
	for (i = 0; i < np; i++) {
		const unsigned char *p = r->px + i * 4;
		int co = p[0] - p[2], t = p[2] + (co >> 1), cg = p[1] - t;
		v->q[i] = t + (cg >> 1) - 128;
		v->q[np + i] = co;
		v->q[np * 2 + i] = cg;
	}
	for (k = 0; k < 3; k++)
		if (transform(v->q + k * np, r->w, r->h, levels, 0)) {
			free(v);
			return R_OUT_OF_MEMORY;
		}
	requant(v, step);
	*out = v;
	return R_NO_ERROR;
}

static unsigned char clamp(int c)
{
	return c < 0 ? 0 : c > 255 ? 255 : c;
}

static int wav_to_rgba(const wav_t *v, raster_t *out)
{
	size_t i, np = (size_t)v->w * v->h;
	int k, x, y, *c = malloc(np * 3 * sizeof(int));
	unsigned char *px = malloc(np * 4);
	if (c == NULL || px == NULL)
		goto oom;
	for (k = 0; k < 3; k++)
		for (y = 0, i = k * np; y < v->h; y++)
			for (x = 0; x < v->w; x++, i++)
				c[i] = deq(v->q[i], qstep(v, v->step, x, y));
	for (k = 0; k < 3; k++)
		if (transform(c + k * np, v->w, v->h, v->levels, 1))
			goto oom;
	for (i = 0; i < np; i++) {
		int cg = c[np * 2 + i], t = c[i] + 128 - (cg >> 1), g = cg + t;
		int b = t - (c[np + i] >> 1);
		px[i * 4] = clamp(b + c[np + i]);
		px[i * 4 + 1] = clamp(g);
		px[i * 4 + 2] = clamp(b);
		px[i * 4 + 3] = 255;
	}
	free(c);
	raster_free(out);
	out->w = v->w;
	out->h = v->h;
	out->n = 4;
	out->px = px;
	return R_NO_ERROR;
oom:
	free(c);
	free(px);
	return R_OUT_OF_MEMORY;
}

/* Segments of a whole save */
static int nseg(const wav_t *v, int ver)
{
	size_t i = 0;
	int k, x, y, m = 0, b = 1;
	if (ver == 3)
		return v->levels + 1;
	for (k = 0; k < 3; k++)
		for (y = 0; y < v->h; y++)
			for (x = 0; x < v->w; x++, i++)
				m |= abs(v->q[i]) << up(v, x, y);
	while (m >> b)
		b++;
	return b;
}

/* Writes segment s raw (dec 0) or adds it from raw (dec 1); gives its size */
static size_t seg_code(wav_t *v, int ver, int total, int s,
		unsigned char *raw, int dec)
{
	size_t n = 0, i = 0;
	int k, x, y, b;
	for (k = 0; k < 3; k++)
		for (y = 0; y < v->h; y++)
			for (x = 0; x < v->w; x++, i++) {
				int *q = v->q + i;
				if (ver != 3) {
					b = total - 1 - s - up(v, x, y);
					if (dec && raw[n] && b >= 0)
						*q += (raw[n] == 1 ? 1 : -1) * (1 << b);
					else if (!dec)
						raw[n] = b >= 0 && abs(*q) >> b & 1 ? 1 + (*q < 0) : 0;
					n++;
				} else if (res_at(v, x, y) == s) {
					if (dec)
						*q = (short)(raw[n] << 8 | raw[n + 1]);
					else {
						raw[n] = *q >> 8;
						raw[n + 1] = *q;
					}
					n += 2;
				}
			}
	return n;
}

static int rwi_encode(wav_t *v, int ver, int first, int count, membuf_t *m)
{
	size_t cap = (size_t)v->w * v->h * 6, tab;
	uLongf zl, zcap = compressBound(cap);
	unsigned char hd[22], tail[3], *raw = malloc(cap), *z = malloc(zcap);
	int s, rc = R_OUT_OF_MEMORY, total = nseg(v, ver);
	memcpy(hd, RWI_MAGIC, 4);
	hd[4] = ver;
	put32(hd + 5, v->w);
	put32(hd + 9, v->h);
	hd[13] = v->levels;
	put32(hd + 14, v->step);
	put32(hd + 18, v->nid);
	tail[0] = total;
	tail[1] = first;
	tail[2] = count;
	if (raw == NULL || z == NULL || mb_put(m, hd, 22)
			|| mb_put(m, v->id, v->nid) || mb_put(m, tail, 3))
		goto done;
	tab = m->len;
	for (s = 0; ver != 1 && s < count; s++)
		if (mb_put(m, hd + 9, 4))
			goto done;
	for (s = first; s < first + count; s++) {
		zl = zcap;
		if (compress2(z, &zl, raw, seg_code(v, ver, total, s, raw, 0),
				Z_DEFAULT_COMPRESSION) != Z_OK)
			goto done;
		put32(ver == 1 ? hd : m->data + tab + (s - first) * 4, zl);
		if ((ver == 1 && mb_put(m, hd, 4)) || mb_put(m, z, zl))
			goto done;
	}
	rc = R_NO_ERROR;
done:
	free(raw);
	free(z);
	return rc;
}

static int head_read(const unsigned char *d, size_t n, head_t *h)
{
	size_t p, len;
	const unsigned char *t = NULL;
	if (n < 25 || memcmp(d, RWI_MAGIC, 4))
		return R_ERROR_IN_IMAGE_DATA;
	h->ver = d[4];
	h->w = get32(d + 5);
	h->h = get32(d + 9);
	h->levels = d[13];
	h->step = get32(d + 14);
	h->nid = get32(d + 18);
	if (get32(d + 18) > n - 25 || h->ver < 1 || h->ver > 3 || h->w < 1
			|| h->h < 1 || (double)h->w * h->h > 1 << 26 || h->levels > 16
			|| h->step < 1)
		return R_ERROR_IN_IMAGE_DATA;
	h->id = d + 22;
	p = 22 + h->nid;
	h->total = d[p];
	h->first = d[p + 1];
	h->count = d[p + 2];
	p += 3;
	if (h->first + h->count > h->total || (h->ver == 3
			? h->total != h->levels + 1 : h->total > 30))
		return R_ERROR_IN_IMAGE_DATA;
	if (h->ver != 1) {
		if (n - p < (size_t)h->count * 4)
			return R_ERROR_IN_IMAGE_DATA;
		t = d + p;
		p += h->count * 4;
	}
	for (h->have = 0; h->have < h->count; h->have++) {
		if (t == NULL && n - p < 4)
			break;
		len = t ? get32(t + h->have * 4) : get32(d + p);
		p += t ? 0 : 4;
		if (len > n - p)
			break;
		h->seg[h->have] = p;
		h->len[h->have] = len;
		p += len;
	}
	return R_NO_ERROR;
}

/* The stream's coefficients; id NULL keeps the stream's own id */
static int rwi_parse(const unsigned char *d, size_t n,
		const unsigned char *id, int nid, wav_t **out)
{
	head_t h;
	size_t i = 0, np, cap;
	unsigned char *raw = NULL;
	int rc = head_read(d, n, &h), s, b, x, y;
	wav_t *v;
	if (rc)
		return rc;
	if (id == NULL) {
		id = h.id;
		nid = h.nid;
	}
	np = (size_t)h.w * h.h;
	cap = np * 6;
	if ((v = wav_new(h.w, h.h, h.levels, id, nid)) == NULL
			|| (raw = malloc(cap)) == NULL) {
		free(v);
		return R_OUT_OF_MEMORY;
	}
	v->step = h.step;
	for (s = 0; s < h.have && rc == R_NO_ERROR; s++) {
		uLongf rn = cap;
		if (uncompress(raw, &rn, d + h.seg[s], h.len[s]) != Z_OK
				|| seg_code(v, h.ver, h.total, h.first + s, raw, 1) != rn)
			rc = R_ERROR_IN_IMAGE_DATA;
	}
	for (s = 0; h.ver != 3 && s < 3; s++)
		for (y = 0; y < h.h; y++)
			for (x = 0; x < h.w; x++, i++) {
				b = h.total - h.first - h.have - up(v, x, y);
				if (v->q[i] && b > 0)
					v->q[i] += (v->q[i] > 0 ? 1 : -1) * (1 << (b - 1));
			}
	free(raw);
	if (rc)
		free(v);
	else
		*out = v;
	return rc;
}

int rwi_decode_rgba(const unsigned char *d, size_t n, raster_t *out)
{
	wav_t *v;
	int rc = rwi_parse(d, n, NULL, 0, &v);
	if (rc)
		return rc;
	rc = wav_to_rgba(v, out);
	free(v);
	return rc;
}

int rwi_sniff(const unsigned char *d, size_t n, sniff_t *s)
{
	head_t h;
	if (head_read(d, n, &h))
		return R_ERROR_IN_IMAGE_DATA;
	s->format = F_RIM_WAVELET_IMAGE;
	s->width = h.w;
	s->height = h.h;
	s->depth = 24;
	s->palette = -1;
	s->transparent = 0;
	s->frames = 1;
	return R_NO_ERROR;
}

/* JNI */

static int step_of(int quality)
{
	if (quality < 1 || quality > 100)
		return 0;
	return (quality < 50 ? 5000 / quality : 200 - 2 * quality) * 16 / 100;
}

static int version_of(JNIEnv *env, jobject obj)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	int v = type_of(env, (*env)->GetObjectField(env, obj,
			(*env)->GetFieldID(env, cls, "m_Version",
			"Lnet/rim/image/WaveletImage$Version;")));
	return v < 1 || v > 3 ? 1 : v;
}

static jobject wav_set(JNIEnv *env, jobject obj, int rc, wav_t *v)
{
	ctx_t *c = ctx_get(env, obj);
	if (rc == R_NO_ERROR) {
		if (c->priv != NULL)
			c->free_priv(c->priv);
		c->priv = v;
		c->free_priv = free;
	}
	return result(env, rc);
}

static int id_in(JNIEnv *env, jbyteArray id, unsigned char **ib, int *nid)
{
	*ib = NULL;
	*nid = id ? (*env)->GetArrayLength(env, id) : 0;
	return id ? bytes_in(env, id, 0, *nid, ib) : R_NO_ERROR;
}

static jobject read_data(JNIEnv *env, jobject obj, jobject format,
		jbyteArray a, jint off, jint len, jbyteArray id)
{
	int f = type_of(env, format), rc, nid;
	unsigned char *d = NULL, *ib;
	raster_t r = { 0 };
	wav_t *v = NULL;
	if (f != F_JPEG && f != F_RIM_WAVELET_IMAGE)
		return result(env, R_UNSUPPORTED_IMAGE_TYPE);
	if ((rc = id_in(env, id, &ib, &nid)) == R_NO_ERROR
			&& (rc = bytes_in(env, a, off, len, &d)) == R_NO_ERROR) {
		if (f == F_RIM_WAVELET_IMAGE)
			rc = rwi_parse(d, len, ib, nid, &v);
		else if ((rc = decode_rgba(f, d, len, &r)) == R_NO_ERROR)
			rc = wav_from_rgba(&r, ib, nid, 1, &v);
	}
	raster_free(&r);
	free(d);
	free(ib);
	return wav_set(env, obj, rc, v);
}

static jobject read_rgb(JNIEnv *env, jobject obj, jobject rgb,
		jobject quality, jbyteArray id)
{
	ctx_t *src = ctx_get(env, rgb);
	int step = step_of(type_of(env, quality)), rc, nid;
	unsigned char *ib;
	wav_t *v = NULL;
	if (src == NULL || src->img.px == NULL || step == 0)
		return result(env, R_UNSUPPORTED_OPERATION);
	if ((rc = id_in(env, id, &ib, &nid)) == R_NO_ERROR)
		rc = wav_from_rgba(&src->img, ib, nid, step, &v);
	free(ib);
	return wav_set(env, obj, rc, v);
}

static jobject save(JNIEnv *env, jobject obj, jobject format, int first,
		int count)
{
	wav_t *v = ctx_get(env, obj)->priv;
	membuf_t m = { 0 };
	int ver = version_of(env, obj), total, rc;
	jobject res;
	if (v == NULL || type_of(env, format) != F_RIM_WAVELET_IMAGE)
		return result(env, R_UNSUPPORTED_OPERATION);
	total = nseg(v, ver);
	if (count < 0) {
		first = 0;
		count = total;
	}
	if (first < 0 || count < 1 || first > total - count)
		return result(env, R_UNSUPPORTED_OPERATION);
	rc = rwi_encode(v, ver, first, count, &m);
	res = rc ? result(env, rc) : save_out(env, obj, m.data, m.len);
	free(m.data);
	return res;
}

JNIEXPORT jobject JNICALL
Java_net_rim_image_WaveletImage_read__Lnet_rim_image_ImageFormat_2_3BII(
		JNIEnv *env, jobject obj, jobject format, jbyteArray a, jint off,
		jint len)
{
	return read_data(env, obj, format, a, off, len, NULL);
}

JNIEXPORT jobject JNICALL
Java_net_rim_image_WaveletImage_read__Lnet_rim_image_ImageFormat_2_3BII_3B(
		JNIEnv *env, jobject obj, jobject format, jbyteArray a, jint off,
		jint len, jbyteArray id)
{
	return read_data(env, obj, format, a, off, len, id);
}

JNIEXPORT jobject JNICALL
Java_net_rim_image_WaveletImage_read__Lnet_rim_image_RGBImage_2Lnet_rim_image_ImageQuality_2(
		JNIEnv *env, jobject obj, jobject rgb, jobject quality)
{
	return read_rgb(env, obj, rgb, quality, NULL);
}

JNIEXPORT jobject JNICALL
Java_net_rim_image_WaveletImage_read__Lnet_rim_image_RGBImage_2Lnet_rim_image_ImageQuality_2_3B(
		JNIEnv *env, jobject obj, jobject rgb, jobject quality, jbyteArray id)
{
	return read_rgb(env, obj, rgb, quality, id);
}

JNIEXPORT jobject JNICALL Java_net_rim_image_WaveletImage_reduceQuality(
		JNIEnv *env, jobject obj, jobject quality)
{
	wav_t *v = ctx_get(env, obj)->priv;
	int step = step_of(type_of(env, quality));
	if (v == NULL || step == 0)
		return result(env, R_UNSUPPORTED_OPERATION);
	if (step < v->step)
		return result(env, R_JPEG_QUALITY_TOO_HIGH);
	if (step > v->step)
		requant(v, step);
	return result(env, R_NO_ERROR);
}

JNIEXPORT jobject JNICALL
Java_net_rim_image_WaveletImage_save__Lnet_rim_image_ImageFormat_2(
		JNIEnv *env, jobject obj, jobject format)
{
	return save(env, obj, format, 0, -1);
}

JNIEXPORT jobject JNICALL
Java_net_rim_image_WaveletImage_save__Lnet_rim_image_ImageFormat_2II(
		JNIEnv *env, jobject obj, jobject format, jint first, jint count)
{
	return save(env, obj, format, first, count < 0 ? 0 : count);
}

JNIEXPORT jint JNICALL Java_net_rim_image_WaveletImage_getNumBitPlanes__(
		JNIEnv *env, jobject obj)
{
	wav_t *v = ctx_get(env, obj)->priv;
	return v ? nseg(v, version_of(env, obj)) : 0;
}

JNIEXPORT jint JNICALL Java_net_rim_image_WaveletImage_getNumBitPlanes___3BII(
		JNIEnv *env, jclass cls, jbyteArray a, jint off, jint len)
{
	unsigned char *d;
	head_t h;
	int rc = bytes_in(env, a, off, len, &d);
	if (rc == R_NO_ERROR)
		rc = head_read(d, len, &h);
	free(d);
	return rc ? -1 : h.have;
}

JNIEXPORT jobject JNICALL Java_net_rim_image_WaveletImage_getBitPlaneOffsets(
		JNIEnv *env, jclass cls, jbyteArray a, jint off, jint len,
		jintArray offsets, jintArray lengths)
{
	unsigned char *d;
	head_t h;
	jint i, start = 0, end;
	int rc = bytes_in(env, a, off, len, &d);
	if (rc == R_NO_ERROR)
		rc = head_read(d, len, &h);
	free(d);
	if (rc)
		return result(env, R_ERROR_IN_IMAGE_DATA);
	for (i = 0; i < h.have && i < (*env)->GetArrayLength(env, offsets)
			&& i < (*env)->GetArrayLength(env, lengths); i++) {
		jint o = off + start;
		end = h.seg[i] + h.len[i];
		(*env)->SetIntArrayRegion(env, offsets, i, 1, &o);
		o = end - start;
		(*env)->SetIntArrayRegion(env, lengths, i, 1, &o);
		start = end;
	}
	return result(env, R_NO_ERROR);
}
