/* Stub: replaced by its part. */
#include "image.h"

int png_encode(const raster_t *r, membuf_t *out) { return R_UNSUPPORTED_IMAGE_TYPE; }
