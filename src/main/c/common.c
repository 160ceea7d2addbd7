/*
 * The library's common part: native contexts, results, saved data, output
 * buffers, and the readers that several classes share (GIF to a palette
 * image, TIFF from memory).
 */
#include <stdlib.h>
#include <string.h>
#include <gif_lib.h>
#include "image.h"

static const char *RESULT_NAMES[] = {
	"NO_ERROR", "UNSUPPORTED_IMAGE_TYPE", "UNSUPPORTED_PNG_TYPE",
	"UNSUPPORTED_OPERATION", "ERROR_IN_IMAGE_DATA", "JPEG_QUALITY_TOO_HIGH",
	"UNSUPPORTED_PALETTE_SIZE", "INVALID_CROP_DIMENSIONS", "OUT_OF_MEMORY"
};

static jfieldID field(JNIEnv *env, jobject obj, const char *name,
		const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	return (*env)->GetFieldID(env, cls, name, sig);
}

ctx_t *ctx_get(JNIEnv *env, jobject obj)
{
	if (obj == NULL)
		return NULL;
	return (ctx_t *)(intptr_t)(*env)->GetLongField(env, obj,
			field(env, obj, "m_lContext", "J"));
}

static void ctx_alloc(JNIEnv *env, jobject obj)
{
	ctx_t *c = calloc(1, sizeof(ctx_t));
	if (c == NULL) {
		jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
		(*env)->ThrowNew(env, oom, "native image context");
		return;
	}
	c->pal.transparent = -1;
	(*env)->SetLongField(env, obj, field(env, obj, "m_lContext", "J"),
			(jlong)(intptr_t)c);
}

static void ctx_free(JNIEnv *env, jobject obj)
{
	ctx_t *c = ctx_get(env, obj);
	if (c == NULL)
		return;
	raster_free(&c->img);
	pal_free(&c->pal);
	if (c->priv != NULL && c->free_priv != NULL)
		c->free_priv(c->priv);
	free(c);
	(*env)->SetLongField(env, obj, field(env, obj, "m_lContext", "J"), 0);
}

#define CONTEXT_METHODS(cls) \
	JNIEXPORT void JNICALL Java_net_rim_image_##cls##_allocateContext( \
			JNIEnv *env, jobject obj) { ctx_alloc(env, obj); } \
	JNIEXPORT void JNICALL Java_net_rim_image_##cls##_freeContext( \
			JNIEnv *env, jobject obj) { ctx_free(env, obj); }

CONTEXT_METHODS(ImageSniffer)
CONTEXT_METHODS(RGBImage)
CONTEXT_METHODS(GrayImage)
CONTEXT_METHODS(PalettedImage)
CONTEXT_METHODS(ProgressiveImage)
CONTEXT_METHODS(DCTImage)
CONTEXT_METHODS(WaveletImage)

jobject result(JNIEnv *env, int code)
{
	jclass cls = (*env)->FindClass(env, "net/rim/image/ImageResult");
	jfieldID id = (*env)->GetStaticFieldID(env, cls, RESULT_NAMES[code],
			"Lnet/rim/image/ImageResult;");
	return (*env)->GetStaticObjectField(env, cls, id);
}

int type_of(JNIEnv *env, jobject enumeration)
{
	jclass cls;
	if (enumeration == NULL)
		return -1;
	cls = (*env)->GetObjectClass(env, enumeration);
	return (*env)->CallIntMethod(env, enumeration,
			(*env)->GetMethodID(env, cls, "getType", "()I"));
}

int bytes_in(JNIEnv *env, jbyteArray a, jint offset, jint length,
		unsigned char **out)
{
	*out = NULL;
	if (a == NULL || offset < 0 || length < 0
			|| offset > (*env)->GetArrayLength(env, a) - length)
		return R_ERROR_IN_IMAGE_DATA;
	*out = malloc(length > 0 ? length : 1);
	if (*out == NULL)
		return R_OUT_OF_MEMORY;
	(*env)->GetByteArrayRegion(env, a, offset, length, (jbyte *)*out);
	return R_NO_ERROR;
}

jobject save_out(JNIEnv *env, jobject obj, const unsigned char *data,
		size_t len)
{
	jbyteArray a = (*env)->NewByteArray(env, (jsize)len);
	if (a == NULL) {
		(*env)->ExceptionClear(env);
		return result(env, R_OUT_OF_MEMORY);
	}
	(*env)->SetByteArrayRegion(env, a, 0, (jsize)len, (const jbyte *)data);
	(*env)->SetObjectField(env, obj,
			field(env, obj, "m_SavedImageData", "[B"), a);
	(*env)->SetIntField(env, obj, field(env, obj, "m_SavedImageLength", "I"),
			(jint)len);
	return result(env, R_NO_ERROR);
}

int mb_put(membuf_t *m, const void *p, size_t n)
{
	if (m->len + n > m->cap) {
		size_t cap = m->cap ? m->cap : 4096;
		unsigned char *d;
		while (cap < m->len + n)
			cap *= 2;
		if ((d = realloc(m->data, cap)) == NULL)
			return -1;
		m->data = d;
		m->cap = cap;
	}
	memcpy(m->data + m->len, p, n);
	m->len += n;
	return 0;
}

void put32(unsigned char *p, unsigned v)
{
	p[0] = v >> 24;
	p[1] = v >> 16;
	p[2] = v >> 8;
	p[3] = v;
}

unsigned get32(const unsigned char *p)
{
	return (unsigned)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

void raster_free(raster_t *r)
{
	free(r->px);
	memset(r, 0, sizeof(*r));
}

void pal_free(pal_t *p)
{
	free(p->idx);
	memset(p, 0, sizeof(*p));
	p->transparent = -1;
}

int pal_to_rgba(const pal_t *p, raster_t *out)
{
	size_t i, n = (size_t)p->w * p->h;
	unsigned char *px = malloc(n * 4 + 1);
	if (px == NULL)
		return R_OUT_OF_MEMORY;
	for (i = 0; i < n; i++) {
		int k = p->idx[i];
		memcpy(px + i * 4, p->pal + k * 3, 3);
		px[i * 4 + 3] = k == p->transparent ? 0 : 255;
	}
	raster_free(out);
	out->w = p->w;
	out->h = p->h;
	out->n = 4;
	out->px = px;
	return R_NO_ERROR;
}

static int gif_read(GifFileType *gif, GifByteType *buf, int len)
{
	memsrc_t *src = gif->UserData;
	if ((size_t)len > src->n - src->pos)
		len = (int)(src->n - src->pos);
	memcpy(buf, src->d + src->pos, len);
	src->pos += len;
	return len;
}

int gif_decode_pal(const unsigned char *d, size_t n, pal_t *out)
{
	memsrc_t src = { d, n, 0 };
	GraphicsControlBlock gcb;
	int err, x, y, rc = R_ERROR_IN_IMAGE_DATA;
	GifFileType *gif = DGifOpen(&src, gif_read, &err);
	SavedImage *frame;
	ColorMapObject *map;

	if (gif == NULL)
		return R_ERROR_IN_IMAGE_DATA;
	if (DGifSlurp(gif) != GIF_OK)
		goto done;
	frame = &gif->SavedImages[0];
	map = frame->ImageDesc.ColorMap ? frame->ImageDesc.ColorMap : gif->SColorMap;
	if (map == NULL || frame->RasterBits == NULL || gif->SWidth < 1
			|| gif->SHeight < 1)
		goto done;
	pal_free(out);
	out->w = gif->SWidth;
	out->h = gif->SHeight;
	out->count = map->ColorCount > 256 ? 256 : map->ColorCount;
	for (x = 0; x < out->count; x++) {
		out->pal[x * 3] = map->Colors[x].Red;
		out->pal[x * 3 + 1] = map->Colors[x].Green;
		out->pal[x * 3 + 2] = map->Colors[x].Blue;
	}
	if (DGifSavedExtensionToGCB(gif, 0, &gcb) == GIF_OK
			&& gcb.TransparentColor >= 0 && gcb.TransparentColor < out->count)
		out->transparent = gcb.TransparentColor;
	rc = R_OUT_OF_MEMORY;
	if ((out->idx = malloc((size_t)out->w * out->h)) == NULL)
		goto done;
	/* The canvas outside the first frame shows the background */
	memset(out->idx, out->transparent >= 0 ? out->transparent
			: gif->SBackGroundColor < out->count ? gif->SBackGroundColor : 0,
			(size_t)out->w * out->h);
	for (y = 0; y < frame->ImageDesc.Height; y++) {
		int cy = frame->ImageDesc.Top + y;
		for (x = 0; x < frame->ImageDesc.Width; x++) {
			int cx = frame->ImageDesc.Left + x;
			int k = frame->RasterBits[(size_t)y * frame->ImageDesc.Width + x];
			if (cx < out->w && cy < out->h)
				out->idx[(size_t)cy * out->w + cx] = k < out->count ? k : 0;
		}
	}
	rc = R_NO_ERROR;
done:
	DGifCloseFile(gif, &err);
	return rc;
}

static tmsize_t tiff_read(thandle_t h, void *buf, tmsize_t len)
{
	memsrc_t *src = h;
	if (src->pos >= src->n)
		return 0;
	if ((size_t)len > src->n - src->pos)
		len = (tmsize_t)(src->n - src->pos);
	memcpy(buf, src->d + src->pos, len);
	src->pos += len;
	return len;
}

static tmsize_t tiff_write(thandle_t h, void *buf, tmsize_t len)
{
	return -1;
}

static toff_t tiff_seek(thandle_t h, toff_t off, int whence)
{
	memsrc_t *src = h;
	if (whence == SEEK_CUR)
		off += src->pos;
	else if (whence == SEEK_END)
		off += src->n;
	src->pos = off;
	return off;
}

static int tiff_close(thandle_t h)
{
	return 0;
}

static toff_t tiff_size(thandle_t h)
{
	return ((memsrc_t *)h)->n;
}

TIFF *tiff_open_mem(memsrc_t *src)
{
	return TIFFClientOpen("memory", "rm", (thandle_t)src, tiff_read,
			tiff_write, tiff_seek, tiff_close, tiff_size, NULL, NULL);
}
