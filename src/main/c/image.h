/*
 * The native library "image": what its parts share.
 *
 * Every Java object owns a ctx_t behind its m_lContext. Nothing here keeps
 * mutable global state, so several threads may use the library at once; an
 * object's pixels change only through the object's own calls.
 */
#ifndef IMAGE_H
#define IMAGE_H

#include <jni.h>
#include <stddef.h>
#include <tiffio.h>

/* ImageResult codes, as ImageResult.getType gives them */
enum {
	R_NO_ERROR, R_UNSUPPORTED_IMAGE_TYPE, R_UNSUPPORTED_PNG_TYPE,
	R_UNSUPPORTED_OPERATION, R_ERROR_IN_IMAGE_DATA, R_JPEG_QUALITY_TOO_HIGH,
	R_UNSUPPORTED_PALETTE_SIZE, R_INVALID_CROP_DIMENSIONS, R_OUT_OF_MEMORY
};

/* ImageFormat codes, as ImageFormat.N_* */
enum {
	F_UNKNOWN, F_JPEG, F_GIF, F_PNG_PALETTE, F_PNG_RGB, F_PNG_RGBA,
	F_PNG_GRAY, F_PNG_GRAY_ALPHA, F_TIFF_PALETTE, F_TIFF_RGB, F_TIFF_RGBA,
	F_TIFF_GRAY, F_TIFF_GRAY_ALPHA,
	F_RIM_DCT_IMAGE = 20, F_RIM_PALETTED_IMAGE, F_RIM_PROGRESSIVE_IMAGE,
	F_RIM_WAVELET_IMAGE
};

/* ResizeFilter codes */
enum { FILTER_NEAREST_NEIGHBOUR, FILTER_BILINEAR, FILTER_TRIANGLE };

/* Pixels, n bytes each: 4 for RGBA (RGBImage), 1 for gray (GrayImage). */
typedef struct {
	int w, h, n;
	unsigned char *px;
} raster_t;

/* A palette image: one index a pixel; transparent is -1 when none. */
typedef struct {
	int w, h, count, transparent;
	unsigned char pal[256 * 3];
	unsigned char *idx;
} pal_t;

/* What ImageSniffer reports; -1 where a field has no value. */
typedef struct {
	int format, width, height, depth, palette, transparent, frames;
} sniff_t;

/* A growing output buffer. */
typedef struct {
	unsigned char *data;
	size_t len, cap;
} membuf_t;

/* The native context of every object. */
typedef struct {
	raster_t img;               /* RGBImage, GrayImage */
	pal_t pal;                  /* PalettedImage, ProgressiveImage */
	void *priv;                 /* DCTImage, WaveletImage: their own state */
	void (*free_priv)(void *);  /* frees priv */
} ctx_t;

/* common.c: JNI glue */
ctx_t *ctx_get(JNIEnv *env, jobject obj);
jobject result(JNIEnv *env, int code);
int type_of(JNIEnv *env, jobject enumeration); /* getType(), -1 for null */
/* Copies length bytes at offset (never writing the array); a range outside
 * the array gives R_ERROR_IN_IMAGE_DATA. Free *out with free(). */
int bytes_in(JNIEnv *env, jbyteArray a, jint offset, jint length,
		unsigned char **out);
/* Puts a new byte[] of exactly len bytes in m_SavedImageData and sets
 * m_SavedImageLength. Returns the ImageResult to hand back. */
jobject save_out(JNIEnv *env, jobject obj, const unsigned char *data,
		size_t len);

/* common.c: helpers */
int mb_put(membuf_t *m, const void *p, size_t n); /* 0, or -1 when out of memory */
void put32(unsigned char *p, unsigned v);         /* big-endian */
unsigned get32(const unsigned char *p);
void raster_free(raster_t *r);
void pal_free(pal_t *p);
int pal_to_rgba(const pal_t *p, raster_t *out);
int gif_decode_pal(const unsigned char *d, size_t n, pal_t *out); /* first frame */
/* A TIFF read from memory: src must live until TIFFClose */
typedef struct {
	const unsigned char *d;
	size_t n, pos;
} memsrc_t;
TIFF *tiff_open_mem(memsrc_t *src);

/* decode.c: any readable format to RGBA pixels (n = 4) */
int decode_rgba(int format, const unsigned char *d, size_t n, raster_t *out);
/* resize.c: dst gets new pixels of src's n at w x h */
int resample(const raster_t *src, int w, int h, int filter, raster_t *dst);
/* rgb.c: 8-bit PNG of a raster, n = 1 gray, n = 4 RGB (alpha dropped) */
int png_encode(const raster_t *r, membuf_t *out);

/* paletted.c */
int pal_decode(int format, const unsigned char *d, size_t n, pal_t *out);
int pal_from_rgba(const raster_t *rgba, int colours, pal_t *out);
int pal_reduce(pal_t *p, int colours);
int rpi_sniff(const unsigned char *d, size_t n, sniff_t *s);

/* progressive.c */
int rgi_encode(const pal_t *p, int first, int count, membuf_t *out);
int rgi_decode(const unsigned char *d, size_t n, pal_t *out);
int rgi_sniff(const unsigned char *d, size_t n, sniff_t *s);

/* dct.c */
int rdi_decode_rgba(const unsigned char *d, size_t n, raster_t *out);
int rdi_sniff(const unsigned char *d, size_t n, sniff_t *s);

/* wavelet.c */
int rwi_decode_rgba(const unsigned char *d, size_t n, raster_t *out);
int rwi_sniff(const unsigned char *d, size_t n, sniff_t *s);

/* Magic numbers of the own formats: the first 4 bytes of each stream */
#define RDI_MAGIC "RDI\x1a"
#define RPI_MAGIC "RPI\x1a"
#define RGI_MAGIC "RGI\x1a"
#define RWI_MAGIC "RWI\x1a"

#endif
