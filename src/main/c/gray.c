/*
 * GrayImage: gray pixels (ctx->img, n = 1) from decoded data or from an
 * RGBImage, binarized, resized, saved as a gray PNG.
 */
#include <stdlib.h>
#include "image.h"

/* rgb.c */
jobject raster_resize(JNIEnv *env, jobject obj, jint w, jint h, jobject filter);
jobject raster_save(JNIEnv *env, jobject obj, jobject format, int png_format);

/* Equal weights, or 0.299 R + 0.587 G + 0.114 B; alpha is dropped */
static int to_gray(const raster_t *rgba, int luminance, raster_t *out)
{
	size_t i, n = (size_t)rgba->w * rgba->h;
	unsigned char *px = malloc(n + 1);
	if (px == NULL)
		return R_OUT_OF_MEMORY;
	for (i = 0; i < n; i++) {
		const unsigned char *p = rgba->px + i * 4;
		px[i] = luminance ? (299 * p[0] + 587 * p[1] + 114 * p[2] + 500) / 1000
				: (p[0] + p[1] + p[2] + 1) / 3;
	}
	raster_free(out);
	out->w = rgba->w;
	out->h = rgba->h;
	out->n = 1;
	out->px = px;
	return R_NO_ERROR;
}

JNIEXPORT jobject JNICALL
Java_net_rim_image_GrayImage_read__Lnet_rim_image_ImageFormat_2_3BII(
		JNIEnv *env, jobject obj, jobject format, jbyteArray data,
		jint offset, jint length)
{
	raster_t r = { 0 };
	unsigned char *d;
	int rc = bytes_in(env, data, offset, length, &d);
	if (rc == R_NO_ERROR)
		rc = decode_rgba(type_of(env, format), d, length, &r);
	free(d);
	if (rc == R_NO_ERROR)
		rc = to_gray(&r, 1, &ctx_get(env, obj)->img);
	raster_free(&r);
	return result(env, rc);
}

JNIEXPORT jobject JNICALL
Java_net_rim_image_GrayImage_read__Lnet_rim_image_RGBImage_2Z(JNIEnv *env,
		jobject obj, jobject rgbImage, jboolean useLuminance)
{
	ctx_t *rgb = ctx_get(env, rgbImage);
	if (rgb == NULL || rgb->img.px == NULL)
		return result(env, R_UNSUPPORTED_OPERATION);
	return result(env, to_gray(&rgb->img, useLuminance, &ctx_get(env, obj)->img));
}

JNIEXPORT jobject JNICALL Java_net_rim_image_GrayImage_binarize(JNIEnv *env,
		jobject obj)
{
	raster_t *r = &ctx_get(env, obj)->img;
	size_t i;
	if (r->px == NULL)
		return result(env, R_UNSUPPORTED_OPERATION);
	for (i = 0; i < (size_t)r->w * r->h; i++)
		r->px[i] = r->px[i] < 128 ? 0 : 255;
	return result(env, R_NO_ERROR);
}

JNIEXPORT jobject JNICALL
Java_net_rim_image_GrayImage_resize__IILnet_rim_image_ResizeFilter_2(
		JNIEnv *env, jobject obj, jint w, jint h, jobject filter)
{
	return raster_resize(env, obj, w, h, filter);
}

JNIEXPORT jobject JNICALL
Java_net_rim_image_GrayImage_resize__ILnet_rim_image_ResizeFilter_2(
		JNIEnv *env, jobject obj, jint w, jobject filter)
{
	raster_t *r = &ctx_get(env, obj)->img;
	long long h = r->px == NULL ? 1 : (long long)r->h * w / r->w;
	return raster_resize(env, obj, w, h < 1 ? 1 : (jint)h, filter);
}

JNIEXPORT jobject JNICALL Java_net_rim_image_GrayImage_save(JNIEnv *env,
		jobject obj, jobject format)
{
	return raster_save(env, obj, format, F_PNG_GRAY);
}
