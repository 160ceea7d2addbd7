/*
 * Decoding of every readable format to RGBA pixels: JPEG (libjpeg), PNG
 * (libpng, any colour type and depth, interlaced or not), TIFF (libtiff),
 * GIF and the own formats (through their decoders). Like pal_to_rgba, a
 * decoder replaces *out only on success.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <setjmp.h>
#include <jpeglib.h>
#include <jerror.h>
#include <png.h>
#include "image.h"

static void set_out(raster_t *out, unsigned char *px, int w, int h)
{
	raster_free(out);
	out->w = w;
	out->h = h;
	out->n = 4;
	out->px = px;
}

struct jpeg_err {
	struct jpeg_error_mgr pub;
	jmp_buf jb;
};

static void jpeg_fail(j_common_ptr c)
{
	longjmp(((struct jpeg_err *)c->err)->jb, 1);
}

/* Quiet; data that ends early is an error, not a warning */
static void jpeg_note(j_common_ptr c, int level)
{
	if (level < 0 && c->err->msg_code == JWRN_JPEG_EOF)
		jpeg_fail(c);
}

static int jpeg_decode(const unsigned char *d, size_t n, raster_t *out)
{
	struct jpeg_decompress_struct ci;
	struct jpeg_err e;
	unsigned char *volatile px = NULL;
	size_t stride;

	ci.err = jpeg_std_error(&e.pub);
	e.pub.error_exit = jpeg_fail;
	e.pub.emit_message = jpeg_note;
	if (setjmp(e.jb)) {
		jpeg_destroy_decompress(&ci);
		free(px);
		return R_ERROR_IN_IMAGE_DATA;
	}
	jpeg_create_decompress(&ci);
	jpeg_mem_src(&ci, d, n);
	jpeg_read_header(&ci, TRUE);
	ci.out_color_space = JCS_EXT_RGBA;
	jpeg_start_decompress(&ci);
	stride = (size_t)ci.output_width * 4;
	if ((px = malloc(stride * ci.output_height)) == NULL) {
		jpeg_destroy_decompress(&ci);
		return R_OUT_OF_MEMORY;
	}
	while (ci.output_scanline < ci.output_height) {
		JSAMPROW row = px + stride * ci.output_scanline;
		jpeg_read_scanlines(&ci, &row, 1);
	}
	jpeg_finish_decompress(&ci);
	set_out(out, px, ci.output_width, ci.output_height);
	jpeg_destroy_decompress(&ci);
	return R_NO_ERROR;
}

/* libpng callbacks, shared with paletted.c */
void png_in(png_structp p, png_bytep buf, size_t len)
{
	memsrc_t *s = png_get_io_ptr(p);
	if (len > s->n - s->pos)
		png_error(p, "truncated");
	memcpy(buf, s->d + s->pos, len);
	s->pos += len;
}

void png_fail(png_structp p, png_const_charp msg)
{
	png_longjmp(p, 1);
}

void png_quiet(png_structp p, png_const_charp msg)
{
}

static int png_decode(const unsigned char *d, size_t n, raster_t *out)
{
	memsrc_t src = { d, n, 0 };
	png_structp p = png_create_read_struct(PNG_LIBPNG_VER_STRING, NULL,
			png_fail, png_quiet);
	png_infop info = p ? png_create_info_struct(p) : NULL;
	unsigned char *volatile px = NULL;
	png_uint_32 w, h, y;
	int pass;

	if (info == NULL) {
		png_destroy_read_struct(&p, NULL, NULL);
		return R_OUT_OF_MEMORY;
	}
	if (setjmp(png_jmpbuf(p))) {
		png_destroy_read_struct(&p, &info, NULL);
		free(px);
		return R_ERROR_IN_IMAGE_DATA;
	}
	png_set_read_fn(p, &src, png_in);
	png_read_info(p, info);
	png_set_expand(p);
	png_set_scale_16(p);
	png_set_gray_to_rgb(p);
	png_set_add_alpha(p, 0xff, PNG_FILLER_AFTER);
	pass = png_set_interlace_handling(p);
	png_read_update_info(p, info);
	w = png_get_image_width(p, info);
	h = png_get_image_height(p, info);
	if ((px = malloc((size_t)w * h * 4)) == NULL) {
		png_destroy_read_struct(&p, &info, NULL);
		return R_OUT_OF_MEMORY;
	}
	while (pass-- > 0)
		for (y = 0; y < h; y++)
			png_read_row(p, px + (size_t)y * w * 4, NULL);
	png_read_end(p, NULL);
	png_destroy_read_struct(&p, &info, NULL);
	set_out(out, px, w, h);
	return R_NO_ERROR;
}

/* libtiff gives ABGR words, their colour premultiplied unless the alpha of
 * a gray image is unassociated: made straight RGBA bytes here */
static int tiff_decode(const unsigned char *d, size_t n, raster_t *out)
{
	memsrc_t src = { d, n, 0 };
	TIFF *t = tiff_open_mem(&src);
	uint32_t w = 0, h = 0, *px = NULL;
	uint16_t photo = 0, extra = 0, *kind;
	size_t i;
	int rc = R_ERROR_IN_IMAGE_DATA, straight;

	if (t == NULL)
		return rc;
	TIFFGetField(t, TIFFTAG_PHOTOMETRIC, &photo);
	straight = photo <= PHOTOMETRIC_MINISBLACK
			&& TIFFGetField(t, TIFFTAG_EXTRASAMPLES, &extra, &kind)
			&& extra > 0 && kind[0] == EXTRASAMPLE_UNASSALPHA;
	TIFFGetField(t, TIFFTAG_IMAGEWIDTH, &w);
	TIFFGetField(t, TIFFTAG_IMAGELENGTH, &h);
	if (w > 0 && h > 0 && (px = malloc((size_t)w * h * 4)) == NULL)
		rc = R_OUT_OF_MEMORY;
	else if (px && TIFFReadRGBAImageOriented(t, w, h, px, ORIENTATION_TOPLEFT, 1)) {
		for (i = 0; i < (size_t)w * h; i++) {
			uint32_t v = px[i];
			unsigned char *q = (unsigned char *)(px + i);
			int a = TIFFGetA(v), c;
			q[0] = TIFFGetR(v);
			q[1] = TIFFGetG(v);
			q[2] = TIFFGetB(v);
			q[3] = a;
			for (c = 0; c < 3 && !straight && a > 0 && a < 255; c++)
				q[c] = q[c] >= a ? 255 : (q[c] * 255 + a / 2) / a;
		}
		set_out(out, (unsigned char *)px, w, h);
		px = NULL;
		rc = R_NO_ERROR;
	}
	free(px);
	TIFFClose(t);
	return rc;
}

int decode_rgba(int format, const unsigned char *d, size_t n, raster_t *out)
{
	pal_t p;
	int rc;

	memset(&p, 0, sizeof(p));
	p.transparent = -1;
	switch (format) {
	case F_JPEG:
		return jpeg_decode(d, n, out);
	case F_PNG_PALETTE: case F_PNG_RGB: case F_PNG_RGBA: case F_PNG_GRAY:
	case F_PNG_GRAY_ALPHA:
		return png_decode(d, n, out);
	case F_TIFF_PALETTE: case F_TIFF_RGB: case F_TIFF_RGBA: case F_TIFF_GRAY:
	case F_TIFF_GRAY_ALPHA:
		return tiff_decode(d, n, out);
	case F_RIM_DCT_IMAGE:
		return rdi_decode_rgba(d, n, out);
	case F_RIM_WAVELET_IMAGE:
		return rwi_decode_rgba(d, n, out);
	case F_GIF:
		rc = gif_decode_pal(d, n, &p);
		break;
	case F_RIM_PALETTED_IMAGE: case F_RIM_PROGRESSIVE_IMAGE:
		rc = pal_decode(format, d, n, &p);
		break;
	default:
		return R_UNSUPPORTED_IMAGE_TYPE;
	}
	if (rc == R_NO_ERROR)
		rc = pal_to_rgba(&p, out);
	pal_free(&p);
	return rc;
}
