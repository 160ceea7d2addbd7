/* Stub: replaced by its part. */
#include "image.h"

int decode_rgba(int format, const unsigned char *d, size_t n, raster_t *out) { return R_UNSUPPORTED_IMAGE_TYPE; }
