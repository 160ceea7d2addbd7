/*
 * Resampling of a raster, every channel (alpha too) alike, first along rows
 * then along columns. Each output pixel takes weighted source pixels around
 * its centre: nearest neighbour the one under it; bilinear a tent of radius
 * 1 (the two nearest along each axis); triangle a tent of radius
 * (scale + 1) / 2 when shrinking by scale, so that every source pixel counts
 * and halving averages 2x2 blocks, and of radius 1 when enlarging.
 */
#include <stdlib.h>
#include <math.h>
#include "image.h"

/* For each output position: first source index and taps weights */
typedef struct {
	int taps, *first;
	float *w;
} axis_t;

static int axis_make(int sn, int dn, int filter, axis_t *a)
{
	double scale = (double)sn / dn;
	double r = filter == FILTER_TRIANGLE && scale > 1 ? (scale + 1) / 2 : 1;
	int x, k;

	a->taps = filter == FILTER_NEAREST_NEIGHBOUR ? 1 : (int)(2 * r) + 1;
	a->first = malloc(dn * sizeof(int));
	a->w = malloc((size_t)dn * a->taps * sizeof(float));
	if (a->first == NULL || a->w == NULL)
		return -1;
	for (x = 0; x < dn; x++) {
		double c = (x + 0.5) * scale - 0.5, sum = 0;
		float *w = a->w + (size_t)x * a->taps;
		if (filter == FILTER_NEAREST_NEIGHBOUR) {
			a->first[x] = (int)((x + 0.5) * scale);
			w[0] = 1;
			continue;
		}
		a->first[x] = (int)floor(c - r) + 1;
		for (k = 0; k < a->taps; k++) {
			int i = a->first[x] + k;
			w[k] = i < 0 || i >= sn ? 0 : fmax(0, 1 - fabs(i - c) / r);
			sum += w[k];
		}
		for (k = 0; k < a->taps; k++)
			w[k] /= sum;
	}
	return 0;
}

int resample(const raster_t *src, int w, int h, int filter, raster_t *dst)
{
	axis_t ax = { 0 }, ay = { 0 };
	int n = src->n, x, y, k, c, rc = R_OUT_OF_MEMORY;
	float *tmp = NULL;
	unsigned char *px = NULL;

	if (w < 1 || h < 1 || filter < 0 || filter > FILTER_TRIANGLE)
		return R_UNSUPPORTED_OPERATION;
	if (axis_make(src->w, w, filter, &ax) || axis_make(src->h, h, filter, &ay)
			|| (tmp = malloc((size_t)src->h * w * n * sizeof(float))) == NULL
			|| (px = malloc((size_t)w * h * n)) == NULL)
		goto done;
	for (y = 0; y < src->h; y++)
		for (x = 0; x < w; x++)
			for (c = 0; c < n; c++) {
				float s = 0;
				for (k = 0; k < ax.taps; k++)
					if (ax.w[x * ax.taps + k] > 0)
						s += ax.w[x * ax.taps + k] * src->px[((size_t)y * src->w
								+ ax.first[x] + k) * n + c];
				tmp[((size_t)y * w + x) * n + c] = s;
			}
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++)
			for (c = 0; c < n; c++) {
				float s = 0;
				for (k = 0; k < ay.taps; k++)
					if (ay.w[y * ay.taps + k] > 0)
						s += ay.w[y * ay.taps + k] * tmp[((size_t)(ay.first[y] + k)
								* w + x) * n + c];
				px[((size_t)y * w + x) * n + c] = s >= 255 ? 255 : (int)(s + 0.5f);
			}
	raster_free(dst);
	dst->w = w;
	dst->h = h;
	dst->n = n;
	dst->px = px;
	px = NULL;
	rc = R_NO_ERROR;
done:
	free(ax.first);
	free(ax.w);
	free(ay.first);
	free(ay.w);
	free(tmp);
	free(px);
	return rc;
}
