/*
 * RGBImage: RGBA pixels (ctx->img, n = 4) read from any readable format,
 * resized, saved as an RGB PNG. The PNG writer and the resize and save
 * steps serve GrayImage (n = 1) too.
 */
#include <stdlib.h>
#include <png.h>
#include "image.h"

/* libpng callbacks, shared with paletted.c */
void png_out(png_structp p, png_bytep buf, size_t len)
{
	if (mb_put(png_get_io_ptr(p), buf, len))
		png_error(p, "out of memory");
}

void png_flush(png_structp p)
{
}

int png_encode(const raster_t *r, membuf_t *out)
{
	png_structp p = png_create_write_struct(PNG_LIBPNG_VER_STRING, NULL,
			NULL, NULL);
	png_infop info = p ? png_create_info_struct(p) : NULL;
	int y;

	if (info == NULL) {
		png_destroy_write_struct(&p, &info);
		return R_OUT_OF_MEMORY;
	}
	if (setjmp(png_jmpbuf(p))) {
		png_destroy_write_struct(&p, &info);
		return R_OUT_OF_MEMORY;
	}
	png_set_write_fn(p, out, png_out, png_flush);
	png_set_IHDR(p, info, r->w, r->h, 8,
			r->n == 1 ? PNG_COLOR_TYPE_GRAY : PNG_COLOR_TYPE_RGB,
			PNG_INTERLACE_NONE, PNG_COMPRESSION_TYPE_DEFAULT,
			PNG_FILTER_TYPE_DEFAULT);
	png_write_info(p, info);
	if (r->n == 4)
		png_set_filler(p, 0, PNG_FILLER_AFTER);
	for (y = 0; y < r->h; y++)
		png_write_row(p, r->px + (size_t)y * r->w * r->n);
	png_write_end(p, info);
	png_destroy_write_struct(&p, &info);
	return R_NO_ERROR;
}

/* Shared with gray.c */
jobject raster_resize(JNIEnv *env, jobject obj, jint w, jint h, jobject filter)
{
	ctx_t *c = ctx_get(env, obj);
	if (c->img.px == NULL)
		return result(env, R_UNSUPPORTED_OPERATION);
	return result(env, resample(&c->img, w, h, type_of(env, filter), &c->img));
}

jobject raster_save(JNIEnv *env, jobject obj, jobject format, int png_format)
{
	ctx_t *c = ctx_get(env, obj);
	membuf_t m = { 0 };
	jobject res;
	int rc;

	if (c->img.px == NULL || type_of(env, format) != png_format)
		return result(env, R_UNSUPPORTED_OPERATION);
	rc = png_encode(&c->img, &m);
	res = rc == R_NO_ERROR ? save_out(env, obj, m.data, m.len) : result(env, rc);
	free(m.data);
	return res;
}

JNIEXPORT jobject JNICALL Java_net_rim_image_RGBImage_read(JNIEnv *env,
		jobject obj, jobject format, jbyteArray data, jint offset, jint length)
{
	ctx_t *c = ctx_get(env, obj);
	raster_t r = { 0 };
	unsigned char *d;
	int rc = bytes_in(env, data, offset, length, &d);
	if (rc == R_NO_ERROR)
		rc = decode_rgba(type_of(env, format), d, length, &r);
	free(d);
	if (rc == R_NO_ERROR) {
		raster_free(&c->img);
		c->img = r;
	}
	return result(env, rc);
}

JNIEXPORT jobject JNICALL Java_net_rim_image_RGBImage_resize(JNIEnv *env,
		jobject obj, jint w, jint h, jobject filter)
{
	return raster_resize(env, obj, w, h, filter);
}

JNIEXPORT jobject JNICALL Java_net_rim_image_RGBImage_save(JNIEnv *env,
		jobject obj, jobject format)
{
	return raster_save(env, obj, format, F_PNG_RGB);
}
