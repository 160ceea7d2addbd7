/* Stub: replaced by its part. */
#include "image.h"

int rwi_decode_rgba(const unsigned char *d, size_t n, raster_t *out) { return R_UNSUPPORTED_IMAGE_TYPE; }
int rwi_sniff(const unsigned char *d, size_t n, sniff_t *s) { return R_UNSUPPORTED_IMAGE_TYPE; }
