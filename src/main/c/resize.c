/* Stub: replaced by its part. */
#include "image.h"

int resample(const raster_t *src, int w, int h, int filter, raster_t *dst) { return R_UNSUPPORTED_IMAGE_TYPE; }
