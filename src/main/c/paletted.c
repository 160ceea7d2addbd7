/*
 * PalettedImage: palette images read from GIF, palette PNG, palette TIFF,
 * RPI and RGI, made from RGBA pixels by median cut, reduced to fewer colours,
 * and saved as GIF, palette PNG, RPI and RGI.
 *
 * RIM_PALETTED_IMAGE (.rpi), big-endian:
 *   0   RPI_MAGIC (4 bytes)
 *   4   width (32 bits)
 *   8   height (32 bits)
 *   12  palette count, 1..256 (16 bits)
 *   14  transparent index, 0xffff for none (16 bits)
 *   16  palette: count RGB triples
 *   ... the indices, rows packed MSB first at the fewest bits of 1, 2, 4, 8
 *       that hold the palette, each row padded to a byte, deflated by zlib
 *       to the end of the stream
 */
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <png.h>
#include <gif_lib.h>
#include <zlib.h>
#include "image.h"

#define RPI_HEADER 16

static int bits_for(int count)
{
	int b = 1;
	while ((1 << b) < count)
		b *= 2;
	return b;
}

static size_t row_bytes(int w, int bits)
{
	return ((size_t)w * bits + 7) / 8;
}

static void unpack(const unsigned char *s, int bits, int w, unsigned char *d)
{
	int x, mask = (1 << bits) - 1;
	for (x = 0; x < w; x++) {
		size_t bit = (size_t)x * bits;
		d[x] = s[bit / 8] >> (8 - bits - bit % 8) & mask;
	}
}

static void pack(const unsigned char *s, int bits, int w, unsigned char *d)
{
	int x;
	memset(d, 0, row_bytes(w, bits));
	for (x = 0; x < w; x++) {
		size_t bit = (size_t)x * bits;
		d[bit / 8] |= s[x] << (8 - bits - bit % 8);
	}
}

/* Median cut: weighted colours (r << 16 | g << 8 | b) into a palette */

typedef struct {
	unsigned rgb, key;	/* key: the palette index median_cut gives */
	size_t at;		/* where the colour came from */
	uint64_t weight;
} colour_t;

typedef struct {
	int lo, hi, ch;
	uint64_t score;
} box_t;

static int chan(unsigned rgb, int ch)
{
	return rgb >> (16 - 8 * ch) & 255;
}

static void box_measure(const colour_t *c, box_t *b)
{
	int i, ch, best = 0;
	uint64_t w = 0;
	b->ch = 0;
	for (ch = 0; ch < 3; ch++) {
		int lo = 255, hi = 0;
		for (i = b->lo; i < b->hi; i++) {
			int v = chan(c[i].rgb, ch);
			lo = v < lo ? v : lo;
			hi = v > hi ? v : hi;
		}
		if (hi - lo > best) {
			best = hi - lo;
			b->ch = ch;
		}
	}
	for (i = b->lo; i < b->hi; i++)
		w += c[i].weight;
	b->score = best * w;
}

/* Splits b at the weighted median of its widest channel into b and nb */
static void box_split(colour_t *c, box_t *b, box_t *nb)
{
	uint64_t hist[256] = { 0 }, total = 0, sum = 0;
	int i, j, v, max;
	for (i = b->lo; i < b->hi; i++) {
		hist[chan(c[i].rgb, b->ch)] += c[i].weight;
		total += c[i].weight;
	}
	for (max = 255; hist[max] == 0; max--)
		;
	for (v = 0; (sum += hist[v]) * 2 < total; v++)
		;
	if (v >= max)
		v = max - 1;
	for (i = b->lo, j = b->hi; i < j; ) {
		if (chan(c[i].rgb, b->ch) <= v) {
			i++;
		} else {
			colour_t t = c[i];
			c[i] = c[--j];
			c[j] = t;
		}
	}
	nb->lo = i;
	nb->hi = b->hi;
	b->hi = i;
	box_measure(c, b);
	box_measure(c, nb);
}

/* Returns the palette count, at most k (1..256); reorders c and sets each
 * colour's key */
static int median_cut(colour_t *c, int n, int k, unsigned char *pal)
{
	box_t box[256];
	int i, j, nbox = 1;
	if (n == 0)
		return 0;
	box[0].lo = 0;
	box[0].hi = n;
	box_measure(c, &box[0]);
	while (nbox < k) {
		int best = 0;
		for (i = 1; i < nbox; i++)
			if (box[i].score > box[best].score)
				best = i;
		if (box[best].score == 0)
			break;
		box_split(c, &box[best], &box[nbox++]);
	}
	for (i = 0; i < nbox; i++) {
		uint64_t s[3] = { 0, 0, 0 }, w = 0;
		for (j = box[i].lo; j < box[i].hi; j++) {
			w += c[j].weight;
			s[0] += chan(c[j].rgb, 0) * c[j].weight;
			s[1] += chan(c[j].rgb, 1) * c[j].weight;
			s[2] += chan(c[j].rgb, 2) * c[j].weight;
			c[j].key = i;
		}
		for (j = 0; j < 3; j++)
			pal[i * 3 + j] = (s[j] + w / 2) / w;
	}
	return nbox;
}

static int by_u64(const void *a, const void *b)
{
	uint64_t x = *(const uint64_t *)a, y = *(const uint64_t *)b;
	return x < y ? -1 : x > y;
}

static unsigned rgb_at(const unsigned char *p)
{
	return (unsigned)p[0] << 16 | p[1] << 8 | p[2];
}

int pal_from_rgba(const raster_t *rgba, int colours, pal_t *out)
{
	size_t i, j, np = (size_t)rgba->w * rgba->h;
	int n = 0, rc = R_OUT_OF_MEMORY, transparent = 0;
	colour_t *c = NULL;
	uint64_t *keys;		/* rgb << 32 | pixel */
	unsigned char *idx;

	if (colours < 2 || colours > 256)
		return R_UNSUPPORTED_PALETTE_SIZE;
	keys = malloc(np * sizeof(*keys) + 1);
	idx = malloc(np + 1);
	if (keys == NULL || idx == NULL)
		goto done;
	for (i = j = 0; i < np; i++) {
		if (rgba->px[i * 4 + 3] < 128)
			transparent = 1;
		else
			keys[j++] = (uint64_t)rgb_at(rgba->px + i * 4) << 32 | i;
	}
	qsort(keys, j, sizeof(*keys), by_u64);
	if ((c = malloc((j + 1) * sizeof(*c))) == NULL)
		goto done;
	for (i = 0; i < j; i++) {
		if (n == 0 || c[n - 1].rgb != keys[i] >> 32) {
			c[n].rgb = keys[i] >> 32;
			c[n].at = i;
			c[n++].weight = 0;
		}
		c[n - 1].weight++;
	}
	pal_free(out);
	out->count = median_cut(c, n, colours - transparent, out->pal);
	for (j = 0; j < (size_t)n; j++)
		for (i = c[j].at; i < c[j].at + c[j].weight; i++)
			idx[(uint32_t)keys[i]] = c[j].key;
	if (transparent) {
		out->transparent = out->count;
		memset(out->pal + out->count++ * 3, 0, 3);
		for (i = 0; i < np; i++)
			if (rgba->px[i * 4 + 3] < 128)
				idx[i] = out->transparent;
	}
	out->w = rgba->w;
	out->h = rgba->h;
	out->idx = idx;
	idx = NULL;
	rc = R_NO_ERROR;
done:
	free(keys);
	free(c);
	free(idx);
	return rc;
}

int pal_reduce(pal_t *p, int colours)
{
	uint64_t use[256] = { 0 };
	colour_t c[256];
	unsigned char pal[256 * 3], map[256] = { 0 };
	int i, n = 0, count, t = p->transparent >= 0;
	size_t k, np = (size_t)p->w * p->h;

	if (colours < 2 || colours > 256)
		return R_UNSUPPORTED_PALETTE_SIZE;
	if (colours >= p->count)
		return R_NO_ERROR;
	for (k = 0; k < np; k++)
		use[p->idx[k]]++;
	for (i = 0; i < p->count; i++)
		if (use[i] && i != p->transparent) {
			c[n].rgb = rgb_at(p->pal + i * 3);
			c[n].at = i;
			c[n++].weight = use[i];
		}
	count = median_cut(c, n, colours - t, pal);
	for (i = 0; i < n; i++)
		map[c[i].at] = c[i].key;
	if (t) {
		memcpy(pal + count * 3, p->pal + p->transparent * 3, 3);
		map[p->transparent] = count;
		p->transparent = count++;
	}
	for (k = 0; k < np; k++)
		p->idx[k] = map[p->idx[k]];
	memcpy(p->pal, pal, count * 3);
	p->count = count;
	return R_NO_ERROR;
}

/* Palette PNG through libpng, on the callbacks of decode.c and rgb.c; its
 * errors longjmp back */
void png_in(png_structp p, png_bytep buf, size_t len);
void png_fail(png_structp p, png_const_charp msg);
void png_quiet(png_structp p, png_const_charp msg);
void png_out(png_structp p, png_bytep buf, size_t len);
void png_flush(png_structp p);

static void png_palette_in(png_structp png, png_infop info, pal_t *out)
{
	png_colorp plte;
	png_bytep trns;
	int i, n, min = 128;
	if (!png_get_PLTE(png, info, &plte, &out->count))
		png_error(png, "no palette");
	for (i = 0; i < out->count; i++) {
		out->pal[i * 3] = plte[i].red;
		out->pal[i * 3 + 1] = plte[i].green;
		out->pal[i * 3 + 2] = plte[i].blue;
	}
	if (png_get_tRNS(png, info, &trns, &n, NULL))
		for (i = 0; i < n && i < out->count; i++)
			if (trns[i] < min) {
				min = trns[i];
				out->transparent = i;
			}
}

static int png_decode_pal(const unsigned char *d, size_t n, pal_t *out)
{
	memsrc_t src = { d, n, 0 };
	png_structp png = png_create_read_struct(PNG_LIBPNG_VER_STRING, NULL,
			png_fail, png_quiet);
	png_infop info = png ? png_create_info_struct(png) : NULL;
	volatile int rc = R_ERROR_IN_IMAGE_DATA;
	int y, pass, passes;
	size_t i;

	if (info == NULL) {
		png_destroy_read_struct(&png, NULL, NULL);
		return R_OUT_OF_MEMORY;
	}
	if (setjmp(png_jmpbuf(png)))
		goto done;
	png_set_read_fn(png, &src, png_in);
	png_read_info(png, info);
	if (png_get_color_type(png, info) != PNG_COLOR_TYPE_PALETTE) {
		rc = R_UNSUPPORTED_IMAGE_TYPE;
		goto done;
	}
	png_palette_in(png, info, out);
	png_set_packing(png);
	passes = png_set_interlace_handling(png);
	png_read_update_info(png, info);
	out->w = png_get_image_width(png, info);
	out->h = png_get_image_height(png, info);
	if (png_get_rowbytes(png, info) != (size_t)out->w)
		goto done;
	if ((out->idx = malloc((size_t)out->w * out->h)) == NULL) {
		rc = R_OUT_OF_MEMORY;
		goto done;
	}
	for (pass = 0; pass < passes; pass++)
		for (y = 0; y < out->h; y++)
			png_read_row(png, out->idx + (size_t)y * out->w, NULL);
	for (i = 0; i < (size_t)out->w * out->h; i++)
		if (out->idx[i] >= out->count)
			out->idx[i] = 0;
	rc = R_NO_ERROR;
done:
	png_destroy_read_struct(&png, &info, NULL);
	return rc;
}

static int png_encode_pal(const pal_t *p, membuf_t *out)
{
	png_structp png = png_create_write_struct(PNG_LIBPNG_VER_STRING, NULL,
			png_fail, png_quiet);
	png_infop info = png ? png_create_info_struct(png) : NULL;
	png_color plte[256];
	png_byte trns[256];
	int i, y;

	if (info == NULL) {
		png_destroy_write_struct(&png, NULL);
		return R_OUT_OF_MEMORY;
	}
	if (setjmp(png_jmpbuf(png))) {
		png_destroy_write_struct(&png, &info);
		return R_OUT_OF_MEMORY;
	}
	png_set_write_fn(png, out, png_out, png_flush);
	png_set_IHDR(png, info, p->w, p->h, bits_for(p->count),
			PNG_COLOR_TYPE_PALETTE, PNG_INTERLACE_NONE,
			PNG_COMPRESSION_TYPE_DEFAULT, PNG_FILTER_TYPE_DEFAULT);
	for (i = 0; i < p->count; i++) {
		plte[i].red = p->pal[i * 3];
		plte[i].green = p->pal[i * 3 + 1];
		plte[i].blue = p->pal[i * 3 + 2];
		trns[i] = i == p->transparent ? 0 : 255;
	}
	png_set_PLTE(png, info, plte, p->count);
	if (p->transparent >= 0)
		png_set_tRNS(png, info, trns, p->transparent + 1, NULL);
	png_write_info(png, info);
	png_set_packing(png);
	for (y = 0; y < p->h; y++)
		png_write_row(png, p->idx + (size_t)y * p->w);
	png_write_end(png, NULL);
	png_destroy_write_struct(&png, &info);
	return R_NO_ERROR;
}

static int tiff_decode_pal(const unsigned char *d, size_t n, pal_t *out)
{
	memsrc_t src = { d, n, 0 };
	TIFF *t = tiff_open_mem(&src);
	uint32_t w = 0, h = 0, y;
	uint16_t bps = 0, spp = 0, photo = 0, *r, *g, *b;
	unsigned char *line = NULL;
	int i, rc = R_UNSUPPORTED_IMAGE_TYPE;

	if (t == NULL)
		return R_ERROR_IN_IMAGE_DATA;
	TIFFGetField(t, TIFFTAG_IMAGEWIDTH, &w);
	TIFFGetField(t, TIFFTAG_IMAGELENGTH, &h);
	TIFFGetFieldDefaulted(t, TIFFTAG_BITSPERSAMPLE, &bps);
	TIFFGetFieldDefaulted(t, TIFFTAG_SAMPLESPERPIXEL, &spp);
	TIFFGetField(t, TIFFTAG_PHOTOMETRIC, &photo);
	if (photo != PHOTOMETRIC_PALETTE || spp != 1 || !bps || bps > 8
			|| 8 % bps)
		goto done;
	rc = R_ERROR_IN_IMAGE_DATA;
	if (w < 1 || h < 1 || w > 0x7fffffff || h > 0x7fffffff
			|| !TIFFGetField(t, TIFFTAG_COLORMAP, &r, &g, &b))
		goto done;
	rc = R_OUT_OF_MEMORY;
	line = malloc(TIFFScanlineSize(t) + row_bytes(w, bps));
	if (line == NULL || (out->idx = malloc((size_t)w * h)) == NULL)
		goto done;
	rc = R_ERROR_IN_IMAGE_DATA;
	for (y = 0; y < h; y++) {
		if (TIFFReadScanline(t, line, y, 0) < 0)
			goto done;
		unpack(line, bps, w, out->idx + (size_t)y * w);
	}
	out->w = w;
	out->h = h;
	out->count = 1 << bps;
	for (i = 0; i < out->count; i++) {
		out->pal[i * 3] = r[i] >> 8;
		out->pal[i * 3 + 1] = g[i] >> 8;
		out->pal[i * 3 + 2] = b[i] >> 8;
	}
	rc = R_NO_ERROR;
done:
	free(line);
	TIFFClose(t);
	return rc;
}

/* RPI */

int rpi_sniff(const unsigned char *d, size_t n, sniff_t *s)
{
	unsigned w, h, count, t;
	if (n < RPI_HEADER || memcmp(d, RPI_MAGIC, 4))
		return R_ERROR_IN_IMAGE_DATA;
	w = get32(d + 4);
	h = get32(d + 8);
	count = d[12] << 8 | d[13];
	t = d[14] << 8 | d[15];
	if (w < 1 || h < 1 || w > 0x7fffffff || h > 0x7fffffff || count < 1
			|| count > 256 || (t != 0xffff && t >= count)
			|| n < RPI_HEADER + count * 3)
		return R_ERROR_IN_IMAGE_DATA;
	s->format = F_RIM_PALETTED_IMAGE;
	s->width = w;
	s->height = h;
	s->depth = bits_for(count);
	s->palette = count;
	s->transparent = t != 0xffff;
	s->frames = 1;
	return R_NO_ERROR;
}

static int rpi_decode(const unsigned char *d, size_t n, pal_t *out)
{
	sniff_t s;
	int rc = rpi_sniff(d, n, &s);
	size_t i, rb, size, head = RPI_HEADER + s.palette * 3;
	unsigned char *packed;
	uLongf len;

	if (rc != R_NO_ERROR)
		return rc;
	rb = row_bytes(s.width, s.depth);
	size = rb * s.height;
	packed = malloc(size + 1);
	if (packed == NULL
			|| (out->idx = malloc((size_t)s.width * s.height)) == NULL) {
		free(packed);
		return R_OUT_OF_MEMORY;
	}
	len = size;
	rc = R_ERROR_IN_IMAGE_DATA;
	if (uncompress(packed, &len, d + head, n - head) != Z_OK || len != size)
		goto done;
	for (i = 0; i < (size_t)s.height; i++)
		unpack(packed + i * rb, s.depth, s.width,
				out->idx + i * s.width);
	for (i = 0; i < (size_t)s.width * s.height; i++)
		if (out->idx[i] >= s.palette)
			goto done;
	out->w = s.width;
	out->h = s.height;
	out->count = s.palette;
	out->transparent = s.transparent ? d[15] : -1;
	memcpy(out->pal, d + RPI_HEADER, s.palette * 3);
	rc = R_NO_ERROR;
done:
	free(packed);
	return rc;
}

static int rpi_encode(const pal_t *p, membuf_t *out)
{
	int bits = bits_for(p->count), t = p->transparent < 0 ? 0xffff
			: p->transparent, rc = R_OUT_OF_MEMORY;
	size_t y, rb = row_bytes(p->w, bits), size = rb * p->h;
	size_t head = RPI_HEADER + p->count * 3;
	uLongf len = compressBound(size);
	unsigned char *packed = malloc(size + 1), *z = malloc(head + len);

	if (packed == NULL || z == NULL)
		goto done;
	memcpy(z, RPI_MAGIC, 4);
	put32(z + 4, p->w);
	put32(z + 8, p->h);
	z[12] = p->count >> 8;
	z[13] = p->count;
	z[14] = t >> 8;
	z[15] = t;
	memcpy(z + RPI_HEADER, p->pal, p->count * 3);
	for (y = 0; y < (size_t)p->h; y++)
		pack(p->idx + y * p->w, bits, p->w, packed + y * rb);
	if (compress2(z + head, &len, packed, size, Z_BEST_COMPRESSION) == Z_OK
			&& mb_put(out, z, head + len) == 0)
		rc = R_NO_ERROR;
done:
	free(packed);
	free(z);
	return rc;
}

/* GIF through giflib */

static int gif_write(GifFileType *gif, const GifByteType *buf, int len)
{
	return mb_put(gif->UserData, buf, len) ? 0 : len;
}

static int gif_encode(const pal_t *p, membuf_t *out)
{
	int err, i, y, bits = 1, rc = R_OUT_OF_MEMORY;
	GifFileType *gif = EGifOpen(out, gif_write, &err);
	GifPixelType *row = malloc(p->w);
	ColorMapObject *map;

	while ((1 << bits) < p->count)
		bits++;
	map = GifMakeMapObject(1 << bits, NULL);
	if (gif == NULL || map == NULL || row == NULL)
		goto done;
	for (i = 0; i < p->count; i++) {
		map->Colors[i].Red = p->pal[i * 3];
		map->Colors[i].Green = p->pal[i * 3 + 1];
		map->Colors[i].Blue = p->pal[i * 3 + 2];
	}
	EGifSetGifVersion(gif, p->transparent >= 0);
	if (EGifPutScreenDesc(gif, p->w, p->h, bits, 0, map) == GIF_ERROR)
		goto done;
	if (p->transparent >= 0) {
		GraphicsControlBlock gcb = { .DisposalMode = DISPOSAL_UNSPECIFIED,
			.TransparentColor = p->transparent };
		GifByteType ext[4];
		EGifGCBToExtension(&gcb, ext);
		if (EGifPutExtension(gif, GRAPHICS_EXT_FUNC_CODE, 4, ext)
				== GIF_ERROR)
			goto done;
	}
	if (EGifPutImageDesc(gif, 0, 0, p->w, p->h, false, NULL) == GIF_ERROR)
		goto done;
	for (y = 0; y < p->h; y++) {
		memcpy(row, p->idx + (size_t)y * p->w, p->w);
		if (EGifPutLine(gif, row, p->w) == GIF_ERROR)
			goto done;
	}
	rc = R_NO_ERROR;
done:
	if (gif != NULL && EGifCloseFile(gif, &err) == GIF_ERROR)
		rc = R_OUT_OF_MEMORY;
	GifFreeMapObject(map);
	free(row);
	return rc;
}

int pal_decode(int format, const unsigned char *d, size_t n, pal_t *out)
{
	pal_free(out);
	switch (format) {
	case F_GIF:
		return gif_decode_pal(d, n, out);
	case F_PNG_PALETTE:
		return png_decode_pal(d, n, out);
	case F_TIFF_PALETTE:
		return tiff_decode_pal(d, n, out);
	case F_RIM_PALETTED_IMAGE:
		return rpi_decode(d, n, out);
	case F_RIM_PROGRESSIVE_IMAGE:
		return rgi_decode(d, n, out);
	}
	return R_UNSUPPORTED_IMAGE_TYPE;
}

/* PalettedImage natives; ProgressiveImage reads and reduces through the
 * same functions */

static jobject commit(JNIEnv *env, ctx_t *c, pal_t *tmp, int rc)
{
	if (rc == R_NO_ERROR) {
		pal_free(&c->pal);
		c->pal = *tmp;
	} else {
		pal_free(tmp);
	}
	return result(env, rc);
}

jobject pal_read(JNIEnv *env, jobject obj, jobject format, jbyteArray data,
		jint offset, jint length)
{
	pal_t tmp = { .transparent = -1 };
	unsigned char *d;
	int rc = bytes_in(env, data, offset, length, &d);
	if (rc == R_NO_ERROR)
		rc = pal_decode(type_of(env, format), d, length, &tmp);
	free(d);
	return commit(env, ctx_get(env, obj), &tmp, rc);
}

jobject pal_read_rgb(JNIEnv *env, jobject obj, jobject rgb, jint colours)
{
	pal_t tmp = { .transparent = -1 };
	ctx_t *src = ctx_get(env, rgb);
	if (src == NULL || src->img.px == NULL)
		return result(env, R_UNSUPPORTED_OPERATION);
	return commit(env, ctx_get(env, obj), &tmp,
			pal_from_rgba(&src->img, colours, &tmp));
}

jobject pal_reduce_colours(JNIEnv *env, jobject obj, jint colours)
{
	ctx_t *c = ctx_get(env, obj);
	if (c->pal.idx == NULL)
		return result(env, R_UNSUPPORTED_OPERATION);
	return result(env, pal_reduce(&c->pal, colours));
}

JNIEXPORT jobject JNICALL
Java_net_rim_image_PalettedImage_read__Lnet_rim_image_ImageFormat_2_3BII(
		JNIEnv *env, jobject obj, jobject format, jbyteArray data,
		jint offset, jint length)
{
	return pal_read(env, obj, format, data, offset, length);
}

JNIEXPORT jobject JNICALL
Java_net_rim_image_PalettedImage_read__Lnet_rim_image_RGBImage_2I(
		JNIEnv *env, jobject obj, jobject rgb, jint colours)
{
	return pal_read_rgb(env, obj, rgb, colours);
}

JNIEXPORT jobject JNICALL Java_net_rim_image_PalettedImage_reduceColours(
		JNIEnv *env, jobject obj, jint colours)
{
	return pal_reduce_colours(env, obj, colours);
}

JNIEXPORT jobject JNICALL Java_net_rim_image_PalettedImage_save(
		JNIEnv *env, jobject obj, jobject format)
{
	ctx_t *c = ctx_get(env, obj);
	membuf_t m = { NULL, 0, 0 };
	jobject r;
	int rc;

	if (c->pal.idx == NULL)
		return result(env, R_UNSUPPORTED_OPERATION);
	switch (type_of(env, format)) {
	case F_GIF:
		rc = gif_encode(&c->pal, &m);
		break;
	case F_PNG_PALETTE:
		rc = png_encode_pal(&c->pal, &m);
		break;
	case F_RIM_PALETTED_IMAGE:
		rc = rpi_encode(&c->pal, &m);
		break;
	case F_RIM_PROGRESSIVE_IMAGE:
		rc = rgi_encode(&c->pal, 0, 8, &m);
		break;
	default:
		rc = R_UNSUPPORTED_OPERATION;
	}
	r = rc == R_NO_ERROR ? save_out(env, obj, m.data, m.len)
		: result(env, rc);
	free(m.data);
	return r;
}
