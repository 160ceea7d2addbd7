/* Stub: replaced by its part. */
#include "image.h"

int rgi_encode(const pal_t *p, int first, int count, membuf_t *out) { return R_UNSUPPORTED_IMAGE_TYPE; }
int rgi_decode(const unsigned char *d, size_t n, pal_t *out) { return R_UNSUPPORTED_IMAGE_TYPE; }
int rgi_sniff(const unsigned char *d, size_t n, sniff_t *s) { return R_UNSUPPORTED_IMAGE_TYPE; }
