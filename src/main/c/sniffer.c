/*
 * ImageSniffer: recognises image data by its magic and reads its headers
 * (JPEG frame header, GIF blocks, PNG chunks, TIFF directories); the own
 * formats are sniffed by the files that define them.
 */
#include <stdlib.h>
#include <string.h>
#include "image.h"

#define FORMATS 24

static const char *const FORMAT_NAMES[FORMATS] = {
	"UNKNOWN", "JPEG", "GIF", "PNG_PALETTE", "PNG_RGB", "PNG_RGBA",
	"PNG_GRAY", "PNG_GRAY_ALPHA", "TIFF_PALETTE", "TIFF_RGB", "TIFF_RGBA",
	"TIFF_GRAY", "TIFF_GRAY_ALPHA",
	[F_RIM_DCT_IMAGE] = "RIM_DCT_IMAGE", "RIM_PALETTED_IMAGE",
	"RIM_PROGRESSIVE_IMAGE", "RIM_WAVELET_IMAGE"
};

static const struct {
	const char *magic;
	int (*sniff)(const unsigned char *d, size_t n, sniff_t *s);
} OWN[] = {
	{ RDI_MAGIC, rdi_sniff }, { RPI_MAGIC, rpi_sniff },
	{ RGI_MAGIC, rgi_sniff }, { RWI_MAGIC, rwi_sniff }
};

/* Markers up to the first scan, the frame header (SOF0..SOF15 but DHT, JPG,
 * DAC) among them; the entropy-coded data then runs to EOI */
static int sniff_jpeg(const unsigned char *d, size_t n, sniff_t *s)
{
	size_t i = 2;
	while (i + 4 <= n && d[i] == 0xFF) {
		int m = d[i + 1];
		if (m == 0xFF || m == 0x01 || (m >= 0xD0 && m <= 0xD7)) {
			i += m == 0xFF ? 1 : 2;
			continue;
		}
		if (m == 0xD9 || m == 0xDA)
			break;
		if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC
				&& i + 10 <= n) {
			s->format = F_JPEG;
			s->depth = d[i + 4] * d[i + 9];
			s->height = d[i + 5] << 8 | d[i + 6];
			s->width = d[i + 7] << 8 | d[i + 8];
			s->frames = 1;
		}
		i += 2 + (d[i + 2] << 8 | d[i + 3]);
	}
	if (s->format != F_JPEG || i + 2 > n || d[i + 1] != 0xDA)
		return R_ERROR_IN_IMAGE_DATA;
	for (; i + 1 < n; i++)
		if (d[i] == 0xFF && d[i + 1] == 0xD9)
			return R_NO_ERROR;
	return R_ERROR_IN_IMAGE_DATA;
}

/* Skips the data sub-blocks at *i up to their terminator; 0 when cut short */
static int gif_skip(const unsigned char *d, size_t n, size_t *i)
{
	while (*i < n && d[*i] != 0)
		*i += d[*i] + 1;
	return (*i)++ < n;
}

static void gif_table(int flags, sniff_t *s)
{
	if ((flags & 0x80) && s->palette < 0) {
		s->depth = (flags & 7) + 1;
		s->palette = 1 << s->depth;
	}
}

static int sniff_gif(const unsigned char *d, size_t n, sniff_t *s)
{
	size_t i = 13;
	if (n < 13)
		return R_ERROR_IN_IMAGE_DATA;
	s->width = d[6] | d[7] << 8;
	s->height = d[8] | d[9] << 8;
	gif_table(d[10], s);
	if (d[10] & 0x80)
		i += 3 << ((d[10] & 7) + 1);
	s->frames = 0;
	while (i < n) {
		if (d[i] == 0x3B && s->frames > 0) {
			s->format = F_GIF;
			return R_NO_ERROR;
		} else if (d[i] == 0x21 && i + 1 < n) {
			if (d[i + 1] == 0xF9 && i + 3 < n && (d[i + 3] & 1))
				s->transparent = 1;
			i += 2;
		} else if (d[i] == 0x2C && i + 10 < n) {
			gif_table(d[i + 9], s);
			i += 11 + ((d[i + 9] & 0x80) ? 3 << ((d[i + 9] & 7) + 1) : 0);
			s->frames++;
		} else
			break;
		if (!gif_skip(d, n, &i))
			break;
	}
	return R_ERROR_IN_IMAGE_DATA;
}

/* Chunks from IHDR to IEND */
static int sniff_png(const unsigned char *d, size_t n, sniff_t *s)
{
	static const int formats[7] = { F_PNG_GRAY, 0, F_PNG_RGB, F_PNG_PALETTE,
		F_PNG_GRAY_ALPHA, 0, F_PNG_RGBA };
	static const int channels[7] = { 1, 0, 3, 1, 2, 0, 4 };
	size_t i = 8, len;
	int type = -1;

	for (; i + 12 <= n && (len = get32(d + i)) <= n - i - 12; i += len + 12) {
		const unsigned char *c = d + i + 4;
		if (type < 0) {
			if (memcmp(c, "IHDR", 4) || len < 13 || c[13] > 6
					|| !channels[c[13]])
				break;
			type = c[13];
			s->width = get32(c + 4);
			s->height = get32(c + 8);
			s->depth = c[12] * channels[type];
			s->transparent = type == 4 || type == 6;
		} else if (!memcmp(c, "PLTE", 4) && type == 3)
			s->palette = len / 3;
		else if (!memcmp(c, "tRNS", 4))
			s->transparent = 1;
		else if (!memcmp(c, "IEND", 4)) {
			s->format = formats[type];
			s->frames = 1;
			return R_NO_ERROR;
		}
	}
	return R_ERROR_IN_IMAGE_DATA;
}

/* Whether every strip (or tile) of the directory lies inside the data */
static int tiff_strips_in(TIFF *tif, size_t n)
{
	uint32_t k, count = TIFFIsTiled(tif) ? TIFFNumberOfTiles(tif)
		: TIFFNumberOfStrips(tif);
	for (k = 0; k < count; k++) {
		uint64_t off = TIFFGetStrileOffset(tif, k);
		if (off > n || TIFFGetStrileByteCount(tif, k) > n - off)
			return 0;
	}
	return 1;
}

/* The number of directories, or -1 when one of them is cut short */
static int tiff_frames(TIFF *tif, size_t n)
{
	int frames = 1;
	while (tiff_strips_in(tif, n)) {
		if (TIFFLastDirectory(tif))
			return frames;
		if (!TIFFReadDirectory(tif))
			break;
		frames++;
	}
	return -1;
}

static int sniff_tiff(const unsigned char *d, size_t n, sniff_t *s)
{
	memsrc_t src = { d, n, 0 };
	TIFF *tif = tiff_open_mem(&src);
	uint32_t w, h;
	uint16_t bits, spp, photo, extra, *info;
	int rc = R_ERROR_IN_IMAGE_DATA;

	if (tif == NULL)
		return rc;
	if (TIFFGetField(tif, TIFFTAG_IMAGEWIDTH, &w)
			&& TIFFGetField(tif, TIFFTAG_IMAGELENGTH, &h)
			&& TIFFGetField(tif, TIFFTAG_PHOTOMETRIC, &photo)) {
		TIFFGetFieldDefaulted(tif, TIFFTAG_BITSPERSAMPLE, &bits);
		TIFFGetFieldDefaulted(tif, TIFFTAG_SAMPLESPERPIXEL, &spp);
		TIFFGetFieldDefaulted(tif, TIFFTAG_EXTRASAMPLES, &extra, &info);
		s->width = w;
		s->height = h;
		s->depth = bits * spp;
		s->transparent = extra > 0;
		if (photo == PHOTOMETRIC_PALETTE && bits <= 16) {
			s->format = F_TIFF_PALETTE;
			s->palette = 1 << bits;
		} else if (photo == PHOTOMETRIC_MINISBLACK
				|| photo == PHOTOMETRIC_MINISWHITE)
			s->format = extra ? F_TIFF_GRAY_ALPHA : F_TIFF_GRAY;
		else if (photo == PHOTOMETRIC_RGB || photo == PHOTOMETRIC_YCBCR)
			s->format = extra ? F_TIFF_RGBA : F_TIFF_RGB;
		if ((s->frames = tiff_frames(tif, n)) > 0)
			rc = s->format ? R_NO_ERROR : R_UNSUPPORTED_IMAGE_TYPE;
	}
	TIFFClose(tif);
	return rc;
}

static int sniff_data(const unsigned char *d, size_t n, sniff_t *s)
{
	size_t k;
	if (n >= 2 && d[0] == 0xFF && d[1] == 0xD8)
		return sniff_jpeg(d, n, s);
	if (n >= 8 && !memcmp(d, "\x89PNG\r\n\x1a\n", 8))
		return sniff_png(d, n, s);
	if (n < 4)
		return R_UNSUPPORTED_IMAGE_TYPE;
	if (!memcmp(d, "GIF8", 4))
		return sniff_gif(d, n, s);
	if (!memcmp(d, "II*\0", 4) || !memcmp(d, "MM\0*", 4))
		return sniff_tiff(d, n, s);
	for (k = 0; k < sizeof(OWN) / sizeof(OWN[0]); k++)
		if (!memcmp(d, OWN[k].magic, 4))
			return OWN[k].sniff(d, n, s);
	return R_UNSUPPORTED_IMAGE_TYPE;
}

static void set(JNIEnv *env, jobject obj, const char *name, const char *sig,
		jvalue v)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID id = (*env)->GetFieldID(env, cls, name, sig);
	if (*sig == 'I')
		(*env)->SetIntField(env, obj, id, v.i);
	else if (*sig == 'Z')
		(*env)->SetBooleanField(env, obj, id, v.z);
	else
		(*env)->SetObjectField(env, obj, id, v.l);
}

static void set_fields(JNIEnv *env, jobject obj, const sniff_t *s)
{
	static const char FORMAT_SIG[] = "Lnet/rim/image/ImageFormat;";
	jclass cls = (*env)->FindClass(env, "net/rim/image/ImageFormat");
	int f = s->format >= 0 && s->format < FORMATS
		&& FORMAT_NAMES[s->format] ? s->format : F_UNKNOWN;
	jvalue v;

	v.l = (*env)->GetStaticObjectField(env, cls,
			(*env)->GetStaticFieldID(env, cls, FORMAT_NAMES[f], FORMAT_SIG));
	set(env, obj, "m_ImageFormat", FORMAT_SIG, v);
	v.i = s->width;
	set(env, obj, "m_Width", "I", v);
	v.i = s->height;
	set(env, obj, "m_Height", "I", v);
	v.i = s->depth;
	set(env, obj, "m_BitDepth", "I", v);
	v.i = s->palette;
	set(env, obj, "m_PaletteSize", "I", v);
	v.z = s->transparent != 0;
	set(env, obj, "m_HasTransparency", "Z", v);
	v.z = s->frames > 1;
	set(env, obj, "m_IsAnimated", "Z", v);
	v.i = s->frames;
	set(env, obj, "m_FrameCount", "I", v);
}

JNIEXPORT jobject JNICALL Java_net_rim_image_ImageSniffer_sniff(JNIEnv *env,
		jobject obj, jbyteArray data, jint offset, jint length)
{
	const sniff_t none = { F_UNKNOWN, -1, -1, -1, -1, 0, -1 };
	sniff_t s = none;
	unsigned char *d;
	int rc;

	set_fields(env, obj, &none);
	rc = bytes_in(env, data, offset, length, &d);
	if (rc == R_NO_ERROR)
		rc = length > 0 ? sniff_data(d, length, &s) : R_ERROR_IN_IMAGE_DATA;
	free(d);
	if (rc == R_UNSUPPORTED_IMAGE_TYPE) {
		s = none;
		rc = R_NO_ERROR;
	}
	if (rc == R_NO_ERROR)
		set_fields(env, obj, &s);
	return result(env, rc);
}
