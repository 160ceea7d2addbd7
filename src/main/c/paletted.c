/* Stub: replaced by its part. */
#include "image.h"

int pal_decode(int format, const unsigned char *d, size_t n, pal_t *out) { return R_UNSUPPORTED_IMAGE_TYPE; }
int pal_from_rgba(const raster_t *rgba, int colours, pal_t *out) { return R_UNSUPPORTED_IMAGE_TYPE; }
int pal_reduce(pal_t *p, int colours) { return R_UNSUPPORTED_IMAGE_TYPE; }
int rpi_sniff(const unsigned char *d, size_t n, sniff_t *s) { return R_UNSUPPORTED_IMAGE_TYPE; }
