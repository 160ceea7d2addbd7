/* Stub: replaced by its part. */
#include "image.h"

int rdi_decode_rgba(const unsigned char *d, size_t n, raster_t *out) { return R_UNSUPPORTED_IMAGE_TYPE; }
int rdi_sniff(const unsigned char *d, size_t n, sniff_t *s) { return R_UNSUPPORTED_IMAGE_TYPE; }
