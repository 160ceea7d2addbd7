/*
 * DCTImage: a JPEG kept as its quantised DCT coefficients (held as a
 * baseline JPEG stream written with jpeg_write_coefficients), with the
 * quality factor estimated from its quantisation tables; and the
 * RIM_DCT_IMAGE (.rdi) format.
 *
 * RIM_DCT_IMAGE layout, numbers big-endian:
 *    0  4  magic RDI_MAGIC
 *    4  4  width
 *    8  4  height
 *   12  1  components (1 gray, 3 YCbCr)
 *   13  1  quality factor of the standard tables that match best (1..100)
 *   14  .. a baseline JPEG stream of the coefficients
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <setjmp.h>
#include <jpeglib.h>
#include <jerror.h>
#include "image.h"
#include "net_rim_image_DCTImage.h"

#define RDI_HEAD 14

typedef struct {
	unsigned char *jpg;
	size_t len;
	int w, h, comps, quality;
} dct_t;

typedef struct {
	struct jpeg_error_mgr pub;
	jmp_buf jb;
} err_t;

typedef struct {
	struct jpeg_destination_mgr pub;
	membuf_t mb;
	JOCTET buf[4096];
} dest_t;

static void on_error(j_common_ptr c)
{
	longjmp(((err_t *)c->err)->jb, 1);
}

/* Warnings mean corrupt or truncated data: fail on them too */
static void on_message(j_common_ptr c, int level)
{
	if (level < 0)
		on_error(c);
}

static void on_output(j_common_ptr c)
{
}

static struct jpeg_error_mgr *err_init(err_t *e)
{
	jpeg_std_error(&e->pub);
	e->pub.error_exit = on_error;
	e->pub.emit_message = on_message;
	e->pub.output_message = on_output;
	return &e->pub;
}

static int err_code(err_t *e)
{
	return e->pub.msg_code == JERR_OUT_OF_MEMORY ? R_OUT_OF_MEMORY
			: R_ERROR_IN_IMAGE_DATA;
}

/* An in-memory destination growing a membuf_t, freed by the caller even
 * after an error */
static void d_init(j_compress_ptr c)
{
	dest_t *d = (dest_t *)c->dest;
	d->pub.next_output_byte = d->buf;
	d->pub.free_in_buffer = sizeof(d->buf);
}

static void d_flush(j_compress_ptr c, size_t n)
{
	if (mb_put(&((dest_t *)c->dest)->mb, ((dest_t *)c->dest)->buf, n))
		ERREXIT1(c, JERR_OUT_OF_MEMORY, 0);
	d_init(c);
}

static boolean d_empty(j_compress_ptr c)
{
	d_flush(c, sizeof(((dest_t *)c->dest)->buf));
	return TRUE;
}

static void d_term(j_compress_ptr c)
{
	dest_t *d = (dest_t *)c->dest;
	d_flush(c, sizeof(d->buf) - d->pub.free_in_buffer);
}

static void dest_set(j_compress_ptr c, dest_t *d)
{
	d->pub.init_destination = d_init;
	d->pub.empty_output_buffer = d_empty;
	d->pub.term_destination = d_term;
	c->dest = &d->pub;
}

/* The quality factor whose standard tables are nearest the image's */
static int estimate(j_decompress_ptr in, j_compress_ptr out)
{
	int q, t, k, best = 0;
	long d, least = -1;
	for (q = 1; q <= 100; q++) {
		jpeg_set_quality(out, q, TRUE);
		for (d = 0, t = 0; t < 2; t++)
			for (k = 0; in->quant_tbl_ptrs[t] && k < DCTSIZE2; k++)
				d += labs((long)in->quant_tbl_ptrs[t]->quantval[k]
						- out->quant_tbl_ptrs[t]->quantval[k]);
		if (least < 0 || d < least) {
			least = d;
			best = q;
		}
	}
	return best;
}

/* Every coefficient requantised (rounded) to the standard tables at q */
static void requant(j_decompress_ptr in, j_compress_ptr out,
		jvirt_barray_ptr *coef, int q)
{
	int c, k;
	JDIMENSION x, y;
	jpeg_set_quality(out, q, TRUE);
	for (c = 0; c < in->num_components; c++) {
		jpeg_component_info *ci = &in->comp_info[c];
		JQUANT_TBL *from = in->quant_tbl_ptrs[ci->quant_tbl_no], *to;
		if (out->comp_info[c].quant_tbl_no > 1)
			out->comp_info[c].quant_tbl_no = 1;
		to = out->quant_tbl_ptrs[out->comp_info[c].quant_tbl_no];
		for (y = 0; y < ci->height_in_blocks; y++) {
			JBLOCKROW row = in->mem->access_virt_barray((j_common_ptr)in,
					coef[c], y, 1, TRUE)[0];
			for (x = 0; x < ci->width_in_blocks; x++)
				for (k = 0; k < DCTSIZE2; k++) {
					long v = (long)row[x][k] * from->quantval[k];
					long s = to->quantval[k];
					row[x][k] = v < 0 ? -((-v + s / 2) / s) : (v + s / 2) / s;
				}
		}
	}
}

/* The JPEG in d rewritten from its coefficients, requantised to quality q
 * when q > 0 */
static int transcode(const unsigned char *d, size_t n, int q, dct_t *st)
{
	struct jpeg_decompress_struct in;
	struct jpeg_compress_struct out;
	jvirt_barray_ptr *coef;
	dest_t dst;
	err_t e;
	int rc = R_NO_ERROR;

	memset(&in, 0, sizeof(in));
	memset(&out, 0, sizeof(out));
	memset(&dst, 0, sizeof(dst));
	in.err = out.err = err_init(&e);
	if (setjmp(e.jb)) {
		rc = err_code(&e);
		goto done;
	}
	jpeg_create_decompress(&in);
	jpeg_create_compress(&out);
	jpeg_mem_src(&in, d, n);
	jpeg_read_header(&in, TRUE);
	coef = jpeg_read_coefficients(&in);
	st->quality = q > 0 ? q : estimate(&in, &out);
	jpeg_copy_critical_parameters(&in, &out);
	if (q > 0)
		requant(&in, &out, coef, q);
	out.optimize_coding = TRUE;
	dest_set(&out, &dst);
	jpeg_write_coefficients(&out, coef);
	jpeg_finish_compress(&out);
	st->w = in.image_width;
	st->h = in.image_height;
	st->comps = in.num_components;
	st->jpg = dst.mb.data;
	st->len = dst.mb.len;
	dst.mb.data = NULL;
done:
	jpeg_destroy_compress(&out);
	jpeg_destroy_decompress(&in);
	free(dst.mb.data);
	return rc;
}

/* RGBA pixels JPEG-compressed at quality q or, when like is given, with
 * like's components, quantisation tables and quality */
static int encode(const raster_t *r, int q, const dct_t *like, dct_t *st)
{
	struct jpeg_decompress_struct in;
	struct jpeg_compress_struct out;
	int t, x, comps = like ? like->comps : 3, rc = R_NO_ERROR;
	JSAMPROW row = malloc((size_t)r->w * comps + 1);
	dest_t dst;
	err_t e;

	if (row == NULL)
		return R_OUT_OF_MEMORY;
	memset(&in, 0, sizeof(in));
	memset(&out, 0, sizeof(out));
	memset(&dst, 0, sizeof(dst));
	in.err = out.err = err_init(&e);
	if (setjmp(e.jb)) {
		rc = err_code(&e);
		goto done;
	}
	jpeg_create_decompress(&in);
	jpeg_create_compress(&out);
	out.image_width = r->w;
	out.image_height = r->h;
	out.input_components = comps;
	out.in_color_space = comps == 1 ? JCS_GRAYSCALE : JCS_RGB;
	jpeg_set_defaults(&out);
	out.optimize_coding = TRUE;
	if (like != NULL) {
		jpeg_mem_src(&in, like->jpg, like->len);
		jpeg_read_header(&in, TRUE);
		for (t = 0; t < 2; t++)
			if (in.quant_tbl_ptrs[t] != NULL)
				*out.quant_tbl_ptrs[t] = *in.quant_tbl_ptrs[t];
	} else
		jpeg_set_quality(&out, q, TRUE);
	dest_set(&out, &dst);
	jpeg_start_compress(&out, TRUE);
	while (out.next_scanline < out.image_height) {
		const unsigned char *p = r->px + (size_t)out.next_scanline * r->w * 4;
		for (x = 0; x < r->w * comps; x++)
			row[x] = p[x / comps * 4 + x % comps];
		jpeg_write_scanlines(&out, &row, 1);
	}
	jpeg_finish_compress(&out);
	st->w = r->w;
	st->h = r->h;
	st->comps = comps;
	st->quality = like ? like->quality : q;
	st->jpg = dst.mb.data;
	st->len = dst.mb.len;
	dst.mb.data = NULL;
done:
	jpeg_destroy_compress(&out);
	jpeg_destroy_decompress(&in);
	free(dst.mb.data);
	free(row);
	return rc;
}

static void dct_free(void *p)
{
	free(((dct_t *)p)->jpg);
	free(p);
}

static dct_t *state(JNIEnv *env, jobject obj)
{
	return ctx_get(env, obj)->priv;
}

/* On success st replaces the object's coefficients */
static jobject keep(JNIEnv *env, jobject obj, int rc, dct_t *st)
{
	ctx_t *c = ctx_get(env, obj);
	dct_t *p;
	if (rc != R_NO_ERROR)
		return result(env, rc);
	if ((p = malloc(sizeof(*p))) == NULL) {
		free(st->jpg);
		return result(env, R_OUT_OF_MEMORY);
	}
	*p = *st;
	if (c->priv != NULL)
		dct_free(c->priv);
	c->priv = p;
	c->free_priv = dct_free;
	return result(env, R_NO_ERROR);
}

int rdi_decode_rgba(const unsigned char *d, size_t n, raster_t *out)
{
	if (n < RDI_HEAD || memcmp(d, RDI_MAGIC, 4))
		return R_ERROR_IN_IMAGE_DATA;
	return decode_rgba(F_JPEG, d + RDI_HEAD, n - RDI_HEAD, out);
}

int rdi_sniff(const unsigned char *d, size_t n, sniff_t *s)
{
	if (n < RDI_HEAD)
		return R_ERROR_IN_IMAGE_DATA;
	s->format = F_RIM_DCT_IMAGE;
	s->width = get32(d + 4);
	s->height = get32(d + 8);
	s->depth = 8 * d[12];
	s->palette = -1;
	s->transparent = 0;
	s->frames = 1;
	return R_NO_ERROR;
}

JNIEXPORT jobject JNICALL Java_net_rim_image_DCTImage_read__Lnet_rim_image_ImageFormat_2_3BII(
		JNIEnv *env, jobject obj, jobject format, jbyteArray data,
		jint offset, jint length)
{
	int f = type_of(env, format), rc;
	size_t skip = f == F_RIM_DCT_IMAGE ? RDI_HEAD : 0;
	unsigned char *d;
	dct_t st;

	if (f != F_JPEG && f != F_RIM_DCT_IMAGE)
		return result(env, R_UNSUPPORTED_IMAGE_TYPE);
	rc = bytes_in(env, data, offset, length, &d);
	if (rc == R_NO_ERROR && skip
			&& ((size_t)length < skip || memcmp(d, RDI_MAGIC, 4)))
		rc = R_ERROR_IN_IMAGE_DATA;
	if (rc == R_NO_ERROR)
		rc = transcode(d + skip, length - skip, 0, &st);
	free(d);
	return keep(env, obj, rc, &st);
}

JNIEXPORT jobject JNICALL Java_net_rim_image_DCTImage_read__Lnet_rim_image_RGBImage_2Lnet_rim_image_ImageQuality_2(
		JNIEnv *env, jobject obj, jobject rgb, jobject quality)
{
	ctx_t *c = ctx_get(env, rgb);
	int q = type_of(env, quality);
	dct_t st;

	if (c == NULL || c->img.px == NULL || q < 1 || q > 100)
		return result(env, R_UNSUPPORTED_OPERATION);
	return keep(env, obj, encode(&c->img, q, NULL, &st), &st);
}

JNIEXPORT jobject JNICALL Java_net_rim_image_DCTImage_resize(JNIEnv *env,
		jobject obj, jint w, jint h)
{
	dct_t *old = state(env, obj), st;
	raster_t px = { 0 }, sized = { 0 };
	int rc;

	if (old == NULL)
		return result(env, R_UNSUPPORTED_OPERATION);
	rc = decode_rgba(F_JPEG, old->jpg, old->len, &px);
	if (rc == R_NO_ERROR)
		rc = resample(&px, w, h, FILTER_BILINEAR, &sized);
	if (rc == R_NO_ERROR)
		rc = encode(&sized, 0, old, &st);
	raster_free(&px);
	raster_free(&sized);
	return keep(env, obj, rc, &st);
}

JNIEXPORT jobject JNICALL Java_net_rim_image_DCTImage_reduceQuality(
		JNIEnv *env, jobject obj, jobject quality)
{
	dct_t *old = state(env, obj), st;
	int q = type_of(env, quality);

	if (old == NULL || q < 1)
		return result(env, R_UNSUPPORTED_OPERATION);
	if (q > old->quality)
		return result(env, R_JPEG_QUALITY_TOO_HIGH);
	if (q == old->quality)
		return result(env, R_NO_ERROR);
	return keep(env, obj, transcode(old->jpg, old->len, q, &st), &st);
}

JNIEXPORT jobject JNICALL Java_net_rim_image_DCTImage_save(JNIEnv *env,
		jobject obj, jobject format)
{
	dct_t *st = state(env, obj);
	int f = type_of(env, format);
	unsigned char *d;
	jobject r;

	if (st == NULL || (f != F_JPEG && f != F_RIM_DCT_IMAGE))
		return result(env, R_UNSUPPORTED_OPERATION);
	if (f == F_JPEG)
		return save_out(env, obj, st->jpg, st->len);
	if ((d = malloc(RDI_HEAD + st->len)) == NULL)
		return result(env, R_OUT_OF_MEMORY);
	memcpy(d, RDI_MAGIC, 4);
	put32(d + 4, st->w);
	put32(d + 8, st->h);
	d[12] = st->comps;
	d[13] = st->quality;
	memcpy(d + RDI_HEAD, st->jpg, st->len);
	r = save_out(env, obj, d, RDI_HEAD + st->len);
	free(d);
	return r;
}
