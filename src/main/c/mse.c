/*
 * MSE's native routines: the mean, over all pixels and the three colour
 * channels, of the squared difference of two images' samples, decoded from
 * JPEG or RDI data or taken from two RGBImages.
 */
#include <stdlib.h>
#include "image.h"
#include "net_rim_image_MSE.h"

/* a against b, b resampled to a's size where they differ; -1 for no pixels */
static double mse(const raster_t *a, const raster_t *b)
{
	raster_t t = { 0 };
	const raster_t *c = b;
	size_t i, n;
	double s = 0, d;

	if (a->px == NULL || b->px == NULL || a->w < 1 || a->h < 1)
		return -1;
	if (a->w != b->w || a->h != b->h) {
		if (resample(b, a->w, a->h, FILTER_BILINEAR, &t) != R_NO_ERROR)
			return -1;
		c = &t;
	}
	n = (size_t)a->w * a->h * 4;
	for (i = 0; i < n; i++)
		if (i % 4 != 3) {
			d = (double)a->px[i] - c->px[i];
			s += d * d;
		}
	raster_free(&t);
	return s / (n / 4 * 3);
}

static double data_mse(JNIEnv *env, jbyteArray a, jint la, jbyteArray b,
		jint lb, int rdi)
{
	unsigned char *da = NULL, *db = NULL;
	raster_t ra = { 0 }, rb = { 0 };
	double r = -1;

	if (bytes_in(env, a, 0, la, &da) == R_NO_ERROR
			&& bytes_in(env, b, 0, lb, &db) == R_NO_ERROR
			&& decode_rgba(F_JPEG, da, la, &ra) == R_NO_ERROR
			&& (rdi ? rdi_decode_rgba(db, lb, &rb)
				: decode_rgba(F_JPEG, db, lb, &rb)) == R_NO_ERROR)
		r = mse(&ra, &rb);
	free(da);
	free(db);
	raster_free(&ra);
	raster_free(&rb);
	return r;
}

JNIEXPORT jdouble JNICALL Java_net_rim_image_MSE_JpegMSE___3BI_3BI(
		JNIEnv *env, jclass cls, jbyteArray a, jint la, jbyteArray b, jint lb)
{
	return data_mse(env, a, la, b, lb, 0);
}

JNIEXPORT jdouble JNICALL Java_net_rim_image_MSE_RdiJpegMSE(JNIEnv *env,
		jclass cls, jbyteArray a, jint la, jbyteArray b, jint lb)
{
	return data_mse(env, a, la, b, lb, 1);
}

JNIEXPORT jdouble JNICALL Java_net_rim_image_MSE_RgbMSE(JNIEnv *env,
		jclass cls, jobject a, jobject b)
{
	ctx_t *ca = ctx_get(env, a), *cb = ctx_get(env, b);
	return ca && cb ? mse(&ca->img, &cb->img) : -1;
}
