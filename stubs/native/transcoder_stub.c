/*
 * Stand-in for the native transcoder library behind
 * com.lanteza.wms.transcoder.model.TranscoderSessionNative (part 017).
 *
 * The real library (video/audio decoders, scalers and encoders) can't be had. This plain JNI stand-in
 * keeps the same calls and hands back real handles, buffers and log lines, but it does not decode or
 * encode media: it passes frames through.
 *   - Video: the decoder keeps each compressed source frame in its decoder buffer, the transfer copies it
 *     into an encoder buffer set and an H.264 encoder hands the same H.264 access unit back (with the
 *     SPS/PPS of the source's codec config put in front of key frames). Other codec pairs give no output
 *     (a warning is logged).
 *   - Audio: the decoder keeps each compressed source frame; an AAC encoder hands an AAC source frame back
 *     with an ADTS header (timecode in samples). Other codec pairs give no output (a warning is logged).
 *   - Frame grabs get a black BGRA frame of the asked size; overlays are accepted and ignored.
 *   - Codec parameters are stored per object and read back.
 *   - The licence challenge/response always refuses: no challenge is handed out and every response
 *     is rejected.
 * Build: stubs/native/build.sh BUILDDIR (gives BUILDDIR/native/libtranscoderstub.so).
 */

#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_BUFFERS 64
#define MAX_FRAMESIZES 32
#define MAX_ENCODERS 32
#define MAX_PARAMS 256
#define MAX_LOGS 256
#define MAX_PENDING 16

#define ERR_NONE 0
#define ERR_FAIL 1
#define ERR_ARG 2
#define ERR_STATE 3
#define ERR_LICENSE 0x100

#define LOG_DEBUG 0
#define LOG_INFO 1
#define LOG_WARN 2
#define LOG_ERROR 3

typedef struct
{
	unsigned char *data;
	int len;
	int64_t timecode;
	int64_t frameType;
	int filled;
} frame_buf;

typedef struct
{
	int64_t width;
	int64_t height;
	int64_t fitMode;
	int64_t fourcc;
	int64_t rect[4];
	int rectType; /* 0 none, 1 crop, 2 source rect */
} frame_size;

typedef struct
{
	int used;
	int64_t codec;
	int64_t implementation;
	int64_t profile;
	int64_t bitrate;
	int64_t width;
	int64_t height;
	double frameRate;
	int64_t keyFrameFollow;
	int64_t gpuId;
	int initialized;
	int warned;
	int count;
	unsigned char *out[MAX_PENDING];
	int outLen[MAX_PENDING];
	int64_t outTimecode[MAX_PENDING];
	int outFrameType[MAX_PENDING];
} video_encoder;

typedef struct
{
	int used;
	int64_t codec;
	int64_t sampleRate;
	int64_t channels;
	int64_t bitrate;
	double quality;
	int initialized;
	int warned;
} audio_encoder;

typedef struct
{
	int64_t object;
	int64_t settingIndex;
	int dataType;
	int count;
	int64_t *longs;
	double *doubles;
	char *str;
} param_value;

typedef struct
{
	int level;
	char context[32];
	char message[256];
} log_line;

typedef struct
{
	pthread_mutex_t mutex;

	/* video decoder */
	int videoDecoderCreated;
	int64_t videoCodec;
	int64_t videoDecoderImplementation;
	int64_t videoFourcc;
	int64_t videoGpuId;
	unsigned char *sps;
	int spsLen;
	unsigned char *pps;
	int ppsLen;
	frame_buf pending;
	int decoderBufferCount;
	frame_buf decoderBuffers[MAX_BUFFERS];

	/* video encoder buffer sets and frame sizes */
	int encoderBufferSetCount;
	frame_buf encoderBufferSets[MAX_BUFFERS];
	int frameSizeCount;
	frame_size frameSizes[MAX_FRAMESIZES];
	video_encoder videoEncoders[MAX_ENCODERS];

	/* audio decoder */
	int audioDecoderCreated;
	int64_t audioCodec;
	int64_t audioDecoderImplementation;
	int64_t sampleRate;
	int64_t channels;
	int64_t aacObjectType;
	int firstFrameDecoded;
	int audioBufferCount;
	int64_t audioBufferUnitSize;
	frame_buf audioBuffers[MAX_BUFFERS];
	audio_encoder audioEncoders[MAX_ENCODERS];

	param_value params[MAX_PARAMS];
	int paramCount;

	log_line logs[MAX_LOGS];
	int logCount;
} instance;

static const int AAC_RATES[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

/* handles of encoders are spread so they are not mistaken for small numbers */
#define VIDEO_ENCODER_HANDLE_BASE 1000
#define AUDIO_ENCODER_HANDLE_BASE 2000
#define VIDEO_DECODER_OBJECT 1
#define AUDIO_DECODER_OBJECT 2

static instance *inst(jlong handle)
{
	return (instance *)(intptr_t)handle;
}

static void add_log(instance *in, int level, int64_t context, const char *fmt, ...)
{
	if (in->logCount >= MAX_LOGS)
		return;
	log_line *l = &in->logs[in->logCount++];
	l->level = level;
	if (context > 0)
		snprintf(l->context, sizeof(l->context), "%lld", (long long)context);
	else
		l->context[0] = 0;
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(l->message, sizeof(l->message), fmt, ap);
	va_end(ap);
}

static void buf_set(frame_buf *b, const unsigned char *data, int len, int64_t timecode, int64_t frameType)
{
	free(b->data);
	b->data = NULL;
	b->len = 0;
	if (len > 0)
	{
		b->data = (unsigned char *)malloc(len);
		memcpy(b->data, data, len);
		b->len = len;
	}
	b->timecode = timecode;
	b->frameType = frameType;
	b->filled = 1;
}

static void buf_free(frame_buf *b)
{
	free(b->data);
	memset(b, 0, sizeof(*b));
}

static int lock(instance *in)
{
	if (in == NULL)
		return 0;
	pthread_mutex_lock(&in->mutex);
	return 1;
}

static void unlock(instance *in)
{
	pthread_mutex_unlock(&in->mutex);
}

static jbyte *get_bytes(JNIEnv *env, jbyteArray arr, jlong offset, jlong length)
{
	if (arr == NULL || offset < 0 || length < 0)
		return NULL;
	jsize size = (*env)->GetArrayLength(env, arr);
	if (offset + length > size)
		return NULL;
	return (*env)->GetByteArrayElements(env, arr, NULL);
}

static void set_long_ref(JNIEnv *env, jobject ref, jlong value)
{
	if (ref == NULL)
		return;
	jclass cls = (*env)->GetObjectClass(env, ref);
	jfieldID fid = (*env)->GetFieldID(env, cls, "value", "J");
	if (fid != NULL)
		(*env)->SetLongField(env, ref, fid, value);
}

static int list_add(JNIEnv *env, jobject list, jobject item)
{
	jclass listCls = (*env)->FindClass(env, "java/util/List");
	jmethodID add = (*env)->GetMethodID(env, listCls, "add", "(Ljava/lang/Object;)Z");
	(*env)->CallBooleanMethod(env, list, add, item);
	return (*env)->ExceptionCheck(env) ? ERR_FAIL : ERR_NONE;
}

static int add_packet(JNIEnv *env, jobject list, const unsigned char *data, int len, jlong timecode, jint frameType)
{
	jclass cls = (*env)->FindClass(env, "com/lanteza/wms/transcoder/model/TranscoderPacket");
	if (cls == NULL)
		return ERR_FAIL;
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
	jobject packet = (*env)->NewObject(env, cls, ctor);
	jbyteArray buffer = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, buffer, 0, len, (const jbyte *)data);
	(*env)->SetObjectField(env, packet, (*env)->GetFieldID(env, cls, "buffer", "[B"), buffer);
	(*env)->SetLongField(env, packet, (*env)->GetFieldID(env, cls, "len", "J"), len);
	(*env)->SetLongField(env, packet, (*env)->GetFieldID(env, cls, "timecode", "J"), timecode);
	(*env)->SetIntField(env, packet, (*env)->GetFieldID(env, cls, "frameType", "I"), frameType);
	int ret = list_add(env, list, packet);
	(*env)->DeleteLocalRef(env, buffer);
	(*env)->DeleteLocalRef(env, packet);
	return ret;
}

/* fill a TranscoderNativeVideoFrame with a black BGRA frame; its own width/height win over the defaults */
static int fill_black_frame(JNIEnv *env, jobject frame, int64_t defWidth, int64_t defHeight)
{
	if (frame == NULL)
		return ERR_ARG;
	jclass cls = (*env)->GetObjectClass(env, frame);
	jfieldID wf = (*env)->GetFieldID(env, cls, "width", "I");
	jfieldID hf = (*env)->GetFieldID(env, cls, "height", "I");
	jfieldID bf = (*env)->GetFieldID(env, cls, "bytes", "[B");
	jint w = (*env)->GetIntField(env, frame, wf);
	jint h = (*env)->GetIntField(env, frame, hf);
	if (w <= 0 || h <= 0)
	{
		w = (jint)defWidth;
		h = (jint)defHeight;
	}
	if (w <= 0 || h <= 0 || (int64_t)w * h > 8192 * 8192)
		return ERR_STATE;
	jsize size = w * h * 4;
	unsigned char *pixels = (unsigned char *)calloc(size, 1);
	for (jsize i = 3; i < size; i += 4)
		pixels[i] = 0xFF;
	jbyteArray bytes = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, bytes, 0, size, (const jbyte *)pixels);
	free(pixels);
	(*env)->SetIntField(env, frame, wf, w);
	(*env)->SetIntField(env, frame, hf, h);
	(*env)->SetObjectField(env, frame, bf, bytes);
	(*env)->DeleteLocalRef(env, bytes);
	return ERR_NONE;
}

/* ---- codec parameters ---- */

static param_value *find_param(instance *in, int64_t object, int64_t settingIndex)
{
	for (int i = 0; i < in->paramCount; i++)
		if (in->params[i].object == object && in->params[i].settingIndex == settingIndex)
			return &in->params[i];
	return NULL;
}

static jlong set_params(JNIEnv *env, instance *in, int64_t object, jobjectArray values)
{
	if (values == NULL)
		return ERR_ARG;
	jclass cls = (*env)->FindClass(env, "com/lanteza/wms/transcoder/model/TranscoderNativeParameterValue");
	jfieldID sf = (*env)->GetFieldID(env, cls, "settingIndex", "I");
	jfieldID tf = (*env)->GetFieldID(env, cls, "dataType", "I");
	jfieldID lf = (*env)->GetFieldID(env, cls, "longValues", "[J");
	jfieldID df = (*env)->GetFieldID(env, cls, "doubleValues", "[D");
	jfieldID strf = (*env)->GetFieldID(env, cls, "stringValue", "Ljava/lang/String;");
	jsize n = (*env)->GetArrayLength(env, values);
	for (jsize i = 0; i < n; i++)
	{
		jobject v = (*env)->GetObjectArrayElement(env, values, i);
		if (v == NULL)
			continue;
		int64_t index = (*env)->GetIntField(env, v, sf);
		param_value *p = find_param(in, object, index);
		if (p == NULL)
		{
			if (in->paramCount >= MAX_PARAMS)
			{
				add_log(in, LOG_WARN, 0, "parameter table full, setting %lld dropped", (long long)index);
				(*env)->DeleteLocalRef(env, v);
				continue;
			}
			p = &in->params[in->paramCount++];
			memset(p, 0, sizeof(*p));
		}
		free(p->longs);
		free(p->doubles);
		free(p->str);
		p->longs = NULL;
		p->doubles = NULL;
		p->str = NULL;
		p->object = object;
		p->settingIndex = index;
		p->dataType = (*env)->GetIntField(env, v, tf);
		p->count = 0;
		jlongArray la = (jlongArray)(*env)->GetObjectField(env, v, lf);
		jdoubleArray da = (jdoubleArray)(*env)->GetObjectField(env, v, df);
		jstring s = (jstring)(*env)->GetObjectField(env, v, strf);
		if (la != NULL)
		{
			p->count = (*env)->GetArrayLength(env, la);
			p->longs = (int64_t *)calloc(p->count + 1, sizeof(int64_t));
			(*env)->GetLongArrayRegion(env, la, 0, p->count, (jlong *)p->longs);
		}
		else if (da != NULL)
		{
			p->count = (*env)->GetArrayLength(env, da);
			p->doubles = (double *)calloc(p->count + 1, sizeof(double));
			(*env)->GetDoubleArrayRegion(env, da, 0, p->count, p->doubles);
		}
		if (s != NULL)
		{
			const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
			p->str = strdup(chars);
			(*env)->ReleaseStringUTFChars(env, s, chars);
		}
		add_log(in, LOG_DEBUG, object, "set parameter %lld", (long long)index);
		if (la != NULL)
			(*env)->DeleteLocalRef(env, la);
		if (da != NULL)
			(*env)->DeleteLocalRef(env, da);
		if (s != NULL)
			(*env)->DeleteLocalRef(env, s);
		(*env)->DeleteLocalRef(env, v);
	}
	return ERR_NONE;
}

static jlong get_params(JNIEnv *env, instance *in, int64_t object, jobjectArray values)
{
	if (values == NULL)
		return ERR_ARG;
	jclass cls = (*env)->FindClass(env, "com/lanteza/wms/transcoder/model/TranscoderNativeParameterValue");
	jfieldID sf = (*env)->GetFieldID(env, cls, "settingIndex", "I");
	jfieldID lf = (*env)->GetFieldID(env, cls, "longValues", "[J");
	jfieldID df = (*env)->GetFieldID(env, cls, "doubleValues", "[D");
	jfieldID strf = (*env)->GetFieldID(env, cls, "stringValue", "Ljava/lang/String;");
	jsize n = (*env)->GetArrayLength(env, values);
	for (jsize i = 0; i < n; i++)
	{
		jobject v = (*env)->GetObjectArrayElement(env, values, i);
		if (v == NULL)
			continue;
		param_value *p = find_param(in, object, (*env)->GetIntField(env, v, sf));
		if (p != NULL)
		{
			if (p->longs != NULL)
			{
				jlongArray la = (*env)->NewLongArray(env, p->count);
				(*env)->SetLongArrayRegion(env, la, 0, p->count, (const jlong *)p->longs);
				(*env)->SetObjectField(env, v, lf, la);
				(*env)->DeleteLocalRef(env, la);
			}
			if (p->doubles != NULL)
			{
				jdoubleArray da = (*env)->NewDoubleArray(env, p->count);
				(*env)->SetDoubleArrayRegion(env, da, 0, p->count, p->doubles);
				(*env)->SetObjectField(env, v, df, da);
				(*env)->DeleteLocalRef(env, da);
			}
			if (p->str != NULL)
			{
				jstring s = (*env)->NewStringUTF(env, p->str);
				(*env)->SetObjectField(env, v, strf, s);
				(*env)->DeleteLocalRef(env, s);
			}
		}
		(*env)->DeleteLocalRef(env, v);
	}
	return ERR_NONE;
}

/* ---- H.264 helpers ---- */

/* keep the first SPS and PPS of an avcC record */
static void parse_avcc(instance *in, const unsigned char *d, int len)
{
	free(in->sps);
	free(in->pps);
	in->sps = NULL;
	in->pps = NULL;
	in->spsLen = 0;
	in->ppsLen = 0;
	if (len < 7 || d[0] != 1)
		return;
	int pos = 5;
	int numSps = d[pos++] & 0x1F;
	for (int i = 0; i < numSps && pos + 2 <= len; i++)
	{
		int l = (d[pos] << 8) | d[pos + 1];
		pos += 2;
		if (pos + l > len)
			return;
		if (in->sps == NULL)
		{
			in->sps = (unsigned char *)malloc(l);
			memcpy(in->sps, d + pos, l);
			in->spsLen = l;
		}
		pos += l;
	}
	if (pos >= len)
		return;
	int numPps = d[pos++];
	for (int i = 0; i < numPps && pos + 2 <= len; i++)
	{
		int l = (d[pos] << 8) | d[pos + 1];
		pos += 2;
		if (pos + l > len)
			return;
		if (in->pps == NULL)
		{
			in->pps = (unsigned char *)malloc(l);
			memcpy(in->pps, d + pos, l);
			in->ppsLen = l;
		}
		pos += l;
	}
}

static void put_be32(unsigned char *p, int v)
{
	p[0] = (unsigned char)(v >> 24);
	p[1] = (unsigned char)(v >> 16);
	p[2] = (unsigned char)(v >> 8);
	p[3] = (unsigned char)v;
}

static video_encoder *video_encoder_of(instance *in, jlong handle)
{
	int64_t i = handle - VIDEO_ENCODER_HANDLE_BASE;
	if (i < 0 || i >= MAX_ENCODERS || !in->videoEncoders[i].used)
		return NULL;
	return &in->videoEncoders[i];
}

static audio_encoder *audio_encoder_of(instance *in, jlong handle)
{
	int64_t i = handle - AUDIO_ENCODER_HANDLE_BASE;
	if (i < 0 || i >= MAX_ENCODERS || !in->audioEncoders[i].used)
		return NULL;
	return &in->audioEncoders[i];
}

/* ====================================================================== */
/* JNI entry points                                                       */
/* ====================================================================== */

#define JNIFN(ret, name) JNIEXPORT ret JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_##name

JNIFN(jlong, nativeInitialize)(JNIEnv *env, jobject self)
{
	return ERR_NONE;
}

JNIFN(jlong, createInstance)(JNIEnv *env, jobject self)
{
	instance *in = (instance *)calloc(1, sizeof(instance));
	if (in == NULL)
		return 0;
	pthread_mutex_init(&in->mutex, NULL);
	in->videoCodec = -1;
	in->audioCodec = -1;
	add_log(in, LOG_INFO, 0, "transcoder stand-in instance created (pass through only)");
	return (jlong)(intptr_t)in;
}

JNIFN(jlong, destroyInstance)(JNIEnv *env, jobject self, jlong handle)
{
	instance *in = inst(handle);
	if (in == NULL)
		return ERR_ARG;
	for (int i = 0; i < MAX_BUFFERS; i++)
	{
		buf_free(&in->decoderBuffers[i]);
		buf_free(&in->encoderBufferSets[i]);
		buf_free(&in->audioBuffers[i]);
	}
	buf_free(&in->pending);
	for (int i = 0; i < MAX_ENCODERS; i++)
		for (int j = 0; j < in->videoEncoders[i].count; j++)
			free(in->videoEncoders[i].out[j]);
	for (int i = 0; i < in->paramCount; i++)
	{
		free(in->params[i].longs);
		free(in->params[i].doubles);
		free(in->params[i].str);
	}
	free(in->sps);
	free(in->pps);
	pthread_mutex_destroy(&in->mutex);
	free(in);
	return ERR_NONE;
}

/* the licence exchange always refuses */
JNIFN(jlong, getLicenseChallenge)(JNIEnv *env, jobject self, jlong handle, jobject bufferSize)
{
	instance *in = inst(handle);
	set_long_ref(env, bufferSize, 0);
	if (lock(in))
	{
		add_log(in, LOG_ERROR, 0, "licence challenge refused: the stand-in has no licence");
		unlock(in);
	}
	return 0;
}

JNIFN(jlong, setLicenseResponse)(JNIEnv *env, jobject self, jlong handle, jlong responsePtr)
{
	instance *in = inst(handle);
	if (lock(in))
	{
		add_log(in, LOG_ERROR, 0, "licence response refused: the stand-in validates no licence");
		unlock(in);
	}
	return ERR_LICENSE;
}

JNIFN(jlong, getLogStatements)(JNIEnv *env, jobject self, jlong handle, jobject list)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = ERR_NONE;
	jclass cls = (*env)->FindClass(env, "com/lanteza/wms/transcoder/model/TranscoderLogStatement");
	if (cls == NULL || list == NULL)
		ret = ERR_FAIL;
	else
	{
		jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
		jfieldID lf = (*env)->GetFieldID(env, cls, "level", "I");
		jfieldID cf = (*env)->GetFieldID(env, cls, "context", "Ljava/lang/String;");
		jfieldID mf = (*env)->GetFieldID(env, cls, "message", "Ljava/lang/String;");
		for (int i = 0; i < in->logCount; i++)
		{
			jobject st = (*env)->NewObject(env, cls, ctor);
			(*env)->SetIntField(env, st, lf, in->logs[i].level);
			if (in->logs[i].context[0])
			{
				jstring c = (*env)->NewStringUTF(env, in->logs[i].context);
				(*env)->SetObjectField(env, st, cf, c);
				(*env)->DeleteLocalRef(env, c);
			}
			jstring m = (*env)->NewStringUTF(env, in->logs[i].message);
			(*env)->SetObjectField(env, st, mf, m);
			(*env)->DeleteLocalRef(env, m);
			list_add(env, list, st);
			(*env)->DeleteLocalRef(env, st);
		}
		in->logCount = 0;
	}
	unlock(in);
	return ret;
}

/* ---- video decoder ---- */

static jlong video_decoder_create(instance *in, jlong codec, jlong implementation, jlong fourcc)
{
	in->videoDecoderCreated = 1;
	in->videoCodec = codec;
	in->videoDecoderImplementation = implementation;
	in->videoFourcc = fourcc;
	add_log(in, LOG_INFO, 0, "video decoder created: codec %lld implementation %lld", (long long)codec, (long long)implementation);
	return ERR_NONE;
}

JNIFN(jlong, videoDecoderCreate__JJJJ)(JNIEnv *env, jobject self, jlong handle, jlong codec, jlong implementation, jlong fourcc)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = video_decoder_create(in, codec, implementation, fourcc);
	unlock(in);
	return ret;
}

JNIFN(jlong, videoDecoderCreate__JJJ)(JNIEnv *env, jobject self, jlong handle, jlong codec, jlong implementation)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = video_decoder_create(in, codec, implementation, 0);
	unlock(in);
	return ret;
}

JNIFN(jlong, videoDecoderSetGPUID)(JNIEnv *env, jobject self, jlong handle, jlong gpuId)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	in->videoGpuId = gpuId;
	unlock(in);
	return ERR_NONE;
}

JNIFN(jlong, videoDecoderSetParameterValues)(JNIEnv *env, jobject self, jlong handle, jobjectArray values)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = set_params(env, in, VIDEO_DECODER_OBJECT, values);
	unlock(in);
	return ret;
}

JNIFN(jlong, videoDecoderGetParameterValues)(JNIEnv *env, jobject self, jlong handle, jobjectArray values)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = get_params(env, in, VIDEO_DECODER_OBJECT, values);
	unlock(in);
	return ret;
}

JNIFN(jlong, videoDecoderInitialize)(JNIEnv *env, jobject self, jlong handle)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = in->videoDecoderCreated ? ERR_NONE : ERR_STATE;
	unlock(in);
	return ret;
}

JNIFN(jlong, videoDecoderBuffersCreate)(JNIEnv *env, jobject self, jlong handle, jlong count)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = ERR_NONE;
	if (count <= 0 || count > MAX_BUFFERS)
		ret = ERR_ARG;
	else
	{
		for (int i = 0; i < MAX_BUFFERS; i++)
			buf_free(&in->decoderBuffers[i]);
		in->decoderBufferCount = (int)count;
	}
	unlock(in);
	return ret;
}

JNIFN(jlong, videoDecoderDecodeCodecConfig)(JNIEnv *env, jobject self, jlong handle, jbyteArray data, jlong offset, jlong length)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = ERR_NONE;
	jbyte *bytes = get_bytes(env, data, offset, length);
	if (bytes == NULL)
		ret = ERR_ARG;
	else
	{
		if (in->videoCodec == 7)
			parse_avcc(in, (const unsigned char *)bytes + offset, (int)length);
		(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	}
	unlock(in);
	return ret;
}

JNIFN(jlong, videoDecoderAddFrame)(JNIEnv *env, jobject self, jlong handle, jbyteArray data, jlong offset, jlong length, jlong timecode, jlong frameType)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = ERR_NONE;
	jbyte *bytes = get_bytes(env, data, offset, length);
	if (bytes == NULL)
		ret = ERR_ARG;
	else
	{
		buf_set(&in->pending, (const unsigned char *)bytes + offset, (int)length, timecode, frameType);
		(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	}
	unlock(in);
	return ret;
}

/* status bits: 1 input consumed, 2 frame ready, 4 frame has its timecode */
JNIFN(jlong, videoDecoderDecode)(JNIEnv *env, jobject self, jlong handle, jlong buffer, jobject status)
{
	instance *in = inst(handle);
	if (!lock(in))
	{
		set_long_ref(env, status, 1);
		return ERR_ARG;
	}
	jlong ret = ERR_NONE;
	jlong st = 1;
	if (in->pending.filled)
	{
		if (buffer < 0 || buffer >= in->decoderBufferCount)
			ret = ERR_ARG;
		else
		{
			frame_buf *b = &in->decoderBuffers[buffer];
			buf_free(b);
			*b = in->pending;
			memset(&in->pending, 0, sizeof(in->pending));
			st |= 2 | 4;
		}
		buf_free(&in->pending);
	}
	unlock(in);
	set_long_ref(env, status, st);
	return ret;
}

JNIFN(jlong, videoDecoderTransferFrame)(JNIEnv *env, jobject self, jlong handle, jlong decoderBuffer, jlong encoderBufferSet)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = ERR_NONE;
	if (decoderBuffer < 0 || decoderBuffer >= in->decoderBufferCount || encoderBufferSet < 0 || encoderBufferSet >= in->encoderBufferSetCount)
		ret = ERR_ARG;
	else
	{
		frame_buf *src = &in->decoderBuffers[decoderBuffer];
		buf_set(&in->encoderBufferSets[encoderBufferSet], src->data, src->len, src->timecode, src->frameType);
	}
	unlock(in);
	return ret;
}

JNIFN(jlong, videoDecoderBufferGetVideoFrame)(JNIEnv *env, jobject self, jlong handle, jlong buffer, jobject frame)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = (buffer < 0 || buffer >= in->decoderBufferCount) ? ERR_ARG : fill_black_frame(env, frame, 0, 0);
	unlock(in);
	return ret;
}

JNIFN(jlong, videoDecoderBufferSetOverlayVideoFrame)(JNIEnv *env, jobject self, jlong handle, jlong index, jobject frame)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	add_log(in, LOG_DEBUG, 0, "source overlay %lld %s (not drawn by the stand-in)", (long long)index, frame == NULL ? "cleared" : "set");
	unlock(in);
	return ERR_NONE;
}

/* ---- video encoder buffers ---- */

JNIFN(jlong, videoEncoderBufferSetsCreate)(JNIEnv *env, jobject self, jlong handle, jlong count)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = ERR_NONE;
	if (count <= 0 || count > MAX_BUFFERS)
		ret = ERR_ARG;
	else
	{
		for (int i = 0; i < MAX_BUFFERS; i++)
			buf_free(&in->encoderBufferSets[i]);
		in->encoderBufferSetCount = (int)count;
		in->frameSizeCount = 0;
	}
	unlock(in);
	return ret;
}

static jlong frame_size_add(JNIEnv *env, instance *in, jlong width, jlong height, jlong fitMode, jlong fourcc, jobject indexRef)
{
	if (in->frameSizeCount >= MAX_FRAMESIZES || width <= 0 || height <= 0)
	{
		set_long_ref(env, indexRef, -1);
		return ERR_ARG;
	}
	frame_size *fs = &in->frameSizes[in->frameSizeCount];
	memset(fs, 0, sizeof(*fs));
	fs->width = width;
	fs->height = height;
	fs->fitMode = fitMode;
	fs->fourcc = fourcc;
	set_long_ref(env, indexRef, in->frameSizeCount);
	in->frameSizeCount++;
	return ERR_NONE;
}

JNIFN(jlong, videoEncoderBufferAdd__JJJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2)(JNIEnv *env, jobject self, jlong handle, jlong width, jlong height, jlong fitMode, jlong fourcc, jobject indexRef)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = frame_size_add(env, in, width, height, fitMode, fourcc, indexRef);
	unlock(in);
	return ret;
}

JNIFN(jlong, videoEncoderBufferAdd__JJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2)(JNIEnv *env, jobject self, jlong handle, jlong width, jlong height, jlong fitMode, jobject indexRef)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = frame_size_add(env, in, width, height, fitMode, 0, indexRef);
	unlock(in);
	return ret;
}

static jlong frame_size_rect(JNIEnv *env, jlong handle, jlong index, jlongArray rect, int rectType)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = ERR_NONE;
	if (index < 0 || index >= in->frameSizeCount || rect == NULL || (*env)->GetArrayLength(env, rect) < 4)
		ret = ERR_ARG;
	else
	{
		(*env)->GetLongArrayRegion(env, rect, 0, 4, (jlong *)in->frameSizes[index].rect);
		in->frameSizes[index].rectType = rectType;
	}
	unlock(in);
	return ret;
}

JNIFN(jlong, videoEncoderBufferSetCrop)(JNIEnv *env, jobject self, jlong handle, jlong index, jlongArray crop)
{
	return frame_size_rect(env, handle, index, crop, 1);
}

JNIFN(jlong, videoEncoderBufferSetSourceRect)(JNIEnv *env, jobject self, jlong handle, jlong index, jlongArray rect)
{
	return frame_size_rect(env, handle, index, rect, 2);
}

JNIFN(jlong, videoEncoderBufferGetVideoFrame)(JNIEnv *env, jobject self, jlong handle, jlong bufferSet, jlong frameSizeIndex, jobject frame)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret;
	if (bufferSet < 0 || bufferSet >= in->encoderBufferSetCount || frameSizeIndex < 0 || frameSizeIndex >= in->frameSizeCount)
		ret = ERR_ARG;
	else
		ret = fill_black_frame(env, frame, in->frameSizes[frameSizeIndex].width, in->frameSizes[frameSizeIndex].height);
	unlock(in);
	return ret;
}

JNIFN(jlong, videoEncoderBufferSetOverlayVideoFrame)(JNIEnv *env, jobject self, jlong handle, jlong frameSizeIndex, jlong index, jobject frame)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	add_log(in, LOG_DEBUG, 0, "overlay %lld on frame size %lld %s (not drawn by the stand-in)", (long long)index, (long long)frameSizeIndex, frame == NULL ? "cleared" : "set");
	unlock(in);
	return ERR_NONE;
}

/* ---- video encoders ---- */

JNIFN(jlong, videoEncoderAdd)(JNIEnv *env, jobject self, jlong handle, jlong codec, jlong implementation, jobject handleRef)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = ERR_FAIL;
	set_long_ref(env, handleRef, -1);
	for (int i = 0; i < MAX_ENCODERS; i++)
	{
		if (!in->videoEncoders[i].used)
		{
			video_encoder *e = &in->videoEncoders[i];
			memset(e, 0, sizeof(*e));
			e->used = 1;
			e->codec = codec;
			e->implementation = implementation;
			set_long_ref(env, handleRef, VIDEO_ENCODER_HANDLE_BASE + i);
			add_log(in, LOG_INFO, VIDEO_ENCODER_HANDLE_BASE + i, "video encoder added: codec %lld", (long long)codec);
			ret = ERR_NONE;
			break;
		}
	}
	unlock(in);
	return ret;
}

#define WITH_VIDEO_ENCODER(body) \
	instance *in = inst(handle); \
	if (!lock(in)) \
		return ERR_ARG; \
	jlong ret = ERR_NONE; \
	video_encoder *e = video_encoder_of(in, encoder); \
	if (e == NULL) \
		ret = ERR_ARG; \
	else \
	{ \
		body \
	} \
	unlock(in); \
	return ret;

JNIFN(jlong, videoEncoderSetDefaults)(JNIEnv *env, jobject self, jlong handle, jlong encoder, jlong profile, jlong startTimecode)
{
	WITH_VIDEO_ENCODER(e->profile = profile;)
}

JNIFN(jlong, videoEncoderSetBitrate)(JNIEnv *env, jobject self, jlong handle, jlong encoder, jlong bitrate)
{
	WITH_VIDEO_ENCODER(e->bitrate = bitrate;)
}

JNIFN(jlong, videoEncoderSetFrameSize)(JNIEnv *env, jobject self, jlong handle, jlong encoder, jlong width, jlong height)
{
	WITH_VIDEO_ENCODER(e->width = width; e->height = height;)
}

JNIFN(jlong, videoEncoderSetKeyFrameFollow)(JNIEnv *env, jobject self, jlong handle, jlong encoder, jlong follow)
{
	WITH_VIDEO_ENCODER(e->keyFrameFollow = follow;)
}

JNIFN(jlong, videoEncoderSetFrameRate)(JNIEnv *env, jobject self, jlong handle, jlong encoder, jdouble frameRate)
{
	WITH_VIDEO_ENCODER(e->frameRate = frameRate;)
}

JNIFN(jlong, videoEncoderSetGPUID)(JNIEnv *env, jobject self, jlong handle, jlong encoder, jlong gpuId)
{
	WITH_VIDEO_ENCODER(e->gpuId = gpuId;)
}

JNIFN(jlong, videoEncoderSetParameterValues)(JNIEnv *env, jobject self, jlong handle, jlong encoder, jobjectArray values)
{
	WITH_VIDEO_ENCODER(ret = set_params(env, in, encoder, values);)
}

JNIFN(jlong, videoEncoderGetParameterValues)(JNIEnv *env, jobject self, jlong handle, jlong encoder, jobjectArray values)
{
	WITH_VIDEO_ENCODER(ret = get_params(env, in, encoder, values);)
}

JNIFN(jlong, videoEncoderInitialize)(JNIEnv *env, jobject self, jlong handle, jlong encoder)
{
	WITH_VIDEO_ENCODER(
		e->initialized = 1;
		add_log(in, LOG_INFO, encoder, "video encoder initialized: %lldx%lld %lld bps (pass through of the source frames)", (long long)e->width, (long long)e->height, (long long)e->bitrate);
	)
}

/* keyFrameHint: 0 follow the source, 1 ask for a key frame, 2 ask for no key frame (the stand-in follows the source) */
JNIFN(jlong, videoEncoderAddFrame)(JNIEnv *env, jobject self, jlong handle, jlong encoder, jlong bufferSet, jlong frameSizeIndex, jlong keyFrameHint)
{
	WITH_VIDEO_ENCODER(
		if (!e->initialized || bufferSet < 0 || bufferSet >= in->encoderBufferSetCount || frameSizeIndex < 0 || frameSizeIndex >= in->frameSizeCount)
			ret = ERR_STATE;
		else if (e->codec != 7 || in->videoCodec != 7)
		{
			if (!e->warned)
				add_log(in, LOG_WARN, encoder, "the stand-in cannot encode video codec %lld from codec %lld: no output", (long long)e->codec, (long long)in->videoCodec);
			e->warned = 1;
		}
		else if (e->count >= MAX_PENDING)
			ret = ERR_STATE;
		else
		{
			frame_buf *b = &in->encoderBufferSets[bufferSet];
			int key = b->frameType == 1;
			int extra = (key && in->sps != NULL && in->pps != NULL) ? 8 + in->spsLen + in->ppsLen : 0;
			unsigned char *out = (unsigned char *)malloc(extra + b->len + 1);
			int pos = 0;
			if (extra > 0)
			{
				put_be32(out + pos, in->spsLen);
				memcpy(out + pos + 4, in->sps, in->spsLen);
				pos += 4 + in->spsLen;
				put_be32(out + pos, in->ppsLen);
				memcpy(out + pos + 4, in->pps, in->ppsLen);
				pos += 4 + in->ppsLen;
			}
			if (b->len > 0)
				memcpy(out + pos, b->data, b->len);
			pos += b->len;
			e->out[e->count] = out;
			e->outLen[e->count] = pos;
			e->outTimecode[e->count] = b->timecode;
			e->outFrameType[e->count] = key ? 1 : (b->frameType > 0 ? (int)b->frameType : 2);
			e->count++;
		}
	)
}

JNIFN(jlong, videoEncoderGetEncodedFrames)(JNIEnv *env, jobject self, jlong handle, jlong encoder, jobject list)
{
	WITH_VIDEO_ENCODER(
		for (int i = 0; i < e->count; i++)
		{
			if (list != NULL && ret == ERR_NONE)
				ret = add_packet(env, list, e->out[i], e->outLen[i], e->outTimecode[i], e->outFrameType[i]);
			free(e->out[i]);
			e->out[i] = NULL;
		}
		e->count = 0;
	)
}

/* ---- audio decoder ---- */

static jlong audio_decoder_create(instance *in, jlong codec, jlong implementation)
{
	in->audioDecoderCreated = 1;
	in->audioCodec = codec;
	in->audioDecoderImplementation = implementation;
	in->firstFrameDecoded = 0;
	add_log(in, LOG_INFO, 0, "audio decoder created: codec %lld implementation %lld", (long long)codec, (long long)implementation);
	return ERR_NONE;
}

JNIFN(jlong, audioDecoderCreate__JJJJ)(JNIEnv *env, jobject self, jlong handle, jlong codec, jlong sampleRate, jlong channels)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = audio_decoder_create(in, codec, 0);
	in->sampleRate = sampleRate;
	in->channels = channels;
	unlock(in);
	return ret;
}

JNIFN(jlong, audioDecoderCreate__JJJ)(JNIEnv *env, jobject self, jlong handle, jlong codec, jlong implementation)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = audio_decoder_create(in, codec, implementation);
	unlock(in);
	return ret;
}

JNIFN(jlong, audioDecoderSetParameterValues)(JNIEnv *env, jobject self, jlong handle, jobjectArray values)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = set_params(env, in, AUDIO_DECODER_OBJECT, values);
	unlock(in);
	return ret;
}

JNIFN(jlong, audioDecoderGetParameterValues)(JNIEnv *env, jobject self, jlong handle, jobjectArray values)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = get_params(env, in, AUDIO_DECODER_OBJECT, values);
	unlock(in);
	return ret;
}

JNIFN(jlong, audioDecoderInitialize)(JNIEnv *env, jobject self, jlong handle)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = in->audioDecoderCreated ? ERR_NONE : ERR_STATE;
	unlock(in);
	return ret;
}

/* AAC AudioSpecificConfig: object type, sample rate index, channel configuration */
JNIFN(jlong, audioDecoderDecodeCodecConfig)(JNIEnv *env, jobject self, jlong handle, jbyteArray data, jlong offset, jlong length)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = ERR_NONE;
	jbyte *bytes = get_bytes(env, data, offset, length);
	if (bytes == NULL || length < 2)
		ret = ERR_ARG;
	else
	{
		const unsigned char *d = (const unsigned char *)bytes + offset;
		int objectType = d[0] >> 3;
		int rateIndex = ((d[0] & 0x07) << 1) | (d[1] >> 7);
		int channels = (d[1] >> 3) & 0x0F;
		if (rateIndex >= 13)
			ret = ERR_ARG;
		else
		{
			in->aacObjectType = objectType;
			in->sampleRate = AAC_RATES[rateIndex];
			in->channels = channels;
		}
	}
	if (bytes != NULL)
		(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	unlock(in);
	return ret;
}

JNIFN(jlong, audioDecoderIsFirstFrameDecoded)(JNIEnv *env, jobject self, jlong handle)
{
	instance *in = inst(handle);
	if (!lock(in))
		return 0;
	jlong ret = in->firstFrameDecoded;
	unlock(in);
	return ret;
}

static const int MP3_RATES[3][3] = {{44100, 48000, 32000}, {22050, 24000, 16000}, {11025, 12000, 8000}};

JNIFN(jlong, audioDecoderDecodeFirstFrame)(JNIEnv *env, jobject self, jlong handle, jbyteArray data, jlong offset, jlong length)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = ERR_NONE;
	jbyte *bytes = get_bytes(env, data, offset, length);
	if (bytes == NULL)
		ret = ERR_ARG;
	else
	{
		const unsigned char *d = (const unsigned char *)bytes + offset;
		switch (in->audioCodec)
		{
			case 7:
			case 8:
				/* 1, timescale (4 bytes), channels (4 bytes), big endian */
				if (length >= 9 && d[0] == 1)
				{
					in->sampleRate = ((int64_t)d[1] << 24) | (d[2] << 16) | (d[3] << 8) | d[4];
					in->channels = ((int64_t)d[5] << 24) | (d[6] << 16) | (d[7] << 8) | d[8];
				}
				else
					ret = ERR_ARG;
				break;
			case 2:
				/* MPEG audio frame header */
				if (length >= 4 && d[0] == 0xFF && (d[1] & 0xE0) == 0xE0)
				{
					int version = (d[1] >> 3) & 0x03;
					int rateIndex = (d[2] >> 2) & 0x03;
					int row = version == 3 ? 0 : (version == 2 ? 1 : 2);
					if (rateIndex == 3)
						ret = ERR_ARG;
					else
					{
						in->sampleRate = MP3_RATES[row][rateIndex];
						in->channels = ((d[3] >> 6) & 0x03) == 3 ? 1 : 2;
					}
				}
				else
					ret = ERR_ARG;
				break;
			case 11:
				in->sampleRate = 16000;
				in->channels = 1;
				break;
			default:
				/* AAC and the rest: rate and channels come from the codec config */
				if (in->sampleRate <= 0)
					in->sampleRate = 44100;
				if (in->channels <= 0)
					in->channels = 2;
				break;
		}
		if (ret == ERR_NONE)
			in->firstFrameDecoded = 1;
		(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	}
	unlock(in);
	return ret;
}

JNIFN(jlong, audioDecoderDecodeFrame)(JNIEnv *env, jobject self, jlong handle, jbyteArray data, jlong offset, jlong length, jlong pts, jlong buffer)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = ERR_NONE;
	jbyte *bytes = get_bytes(env, data, offset, length);
	if (bytes == NULL || buffer < 0 || buffer >= in->audioBufferCount)
		ret = ERR_ARG;
	else
		buf_set(&in->audioBuffers[buffer], (const unsigned char *)bytes + offset, (int)length, pts, 0);
	if (bytes != NULL)
		(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	unlock(in);
	return ret;
}

JNIFN(jlong, audioDecoderResetDecodedFrameState)(JNIEnv *env, jobject self, jlong handle)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	in->firstFrameDecoded = 0;
	unlock(in);
	return ERR_NONE;
}

JNIFN(jlong, audioDecoderGetSampleRate)(JNIEnv *env, jobject self, jlong handle, jobject ref)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	set_long_ref(env, ref, in->sampleRate);
	unlock(in);
	return ERR_NONE;
}

JNIFN(jlong, audioDecoderGetChannels)(JNIEnv *env, jobject self, jlong handle, jobject ref)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	set_long_ref(env, ref, in->channels);
	unlock(in);
	return ERR_NONE;
}

JNIFN(jlong, audioDecoderBuffersCreate)(JNIEnv *env, jobject self, jlong handle, jlong count)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = ERR_NONE;
	if (count <= 0 || count > MAX_BUFFERS)
		ret = ERR_ARG;
	else
	{
		for (int i = 0; i < MAX_BUFFERS; i++)
			buf_free(&in->audioBuffers[i]);
		in->audioBufferCount = (int)count;
	}
	unlock(in);
	return ret;
}

JNIFN(jlong, audioDecoderBuffersAllocate)(JNIEnv *env, jobject self, jlong handle, jlong unitSize, jlong channels, jlong sampleRate)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	in->audioBufferUnitSize = unitSize;
	unlock(in);
	return ERR_NONE;
}

/* ---- audio encoders ---- */

JNIFN(jlong, audioEncoderAdd)(JNIEnv *env, jobject self, jlong handle, jlong codec, jlong implementation, jobject handleRef)
{
	instance *in = inst(handle);
	if (!lock(in))
		return ERR_ARG;
	jlong ret = ERR_FAIL;
	set_long_ref(env, handleRef, -1);
	for (int i = 0; i < MAX_ENCODERS; i++)
	{
		if (!in->audioEncoders[i].used)
		{
			audio_encoder *e = &in->audioEncoders[i];
			memset(e, 0, sizeof(*e));
			e->used = 1;
			e->codec = codec;
			set_long_ref(env, handleRef, AUDIO_ENCODER_HANDLE_BASE + i);
			add_log(in, LOG_INFO, AUDIO_ENCODER_HANDLE_BASE + i, "audio encoder added: codec %lld", (long long)codec);
			ret = ERR_NONE;
			break;
		}
	}
	unlock(in);
	return ret;
}

#define WITH_AUDIO_ENCODER(body) \
	instance *in = inst(handle); \
	if (!lock(in)) \
		return ERR_ARG; \
	jlong ret = ERR_NONE; \
	audio_encoder *e = audio_encoder_of(in, encoder); \
	if (e == NULL) \
		ret = ERR_ARG; \
	else \
	{ \
		body \
	} \
	unlock(in); \
	return ret;

JNIFN(jlong, audioEncoderSetSampleRate)(JNIEnv *env, jobject self, jlong handle, jlong encoder, jlong sampleRate)
{
	WITH_AUDIO_ENCODER(e->sampleRate = sampleRate;)
}

JNIFN(jlong, audioEncoderSetChannels)(JNIEnv *env, jobject self, jlong handle, jlong encoder, jlong channels)
{
	WITH_AUDIO_ENCODER(e->channels = channels;)
}

JNIFN(jlong, audioEncoderSetQuality)(JNIEnv *env, jobject self, jlong handle, jlong encoder, jdouble quality)
{
	WITH_AUDIO_ENCODER(e->quality = quality;)
}

JNIFN(jlong, audioEncoderSetBitrate)(JNIEnv *env, jobject self, jlong handle, jlong encoder, jlong bitrate)
{
	WITH_AUDIO_ENCODER(e->bitrate = bitrate;)
}

JNIFN(jlong, audioEncoderSetParameterValues)(JNIEnv *env, jobject self, jlong handle, jlong encoder, jobjectArray values)
{
	WITH_AUDIO_ENCODER(ret = set_params(env, in, encoder, values);)
}

JNIFN(jlong, audioEncoderGetParameterValues)(JNIEnv *env, jobject self, jlong handle, jlong encoder, jobjectArray values)
{
	WITH_AUDIO_ENCODER(ret = get_params(env, in, encoder, values);)
}

JNIFN(jlong, audioEncoderInitialize)(JNIEnv *env, jobject self, jlong handle, jlong encoder)
{
	WITH_AUDIO_ENCODER(
		e->initialized = 1;
		add_log(in, LOG_INFO, encoder, "audio encoder initialized: %lld Hz %lld channels %lld bps (pass through of the source frames)", (long long)e->sampleRate, (long long)e->channels, (long long)e->bitrate);
	)
}

/* AAC has no separate headers (the codec config comes from the ADTS header of the first frame) */
JNIFN(jlong, audioEncoderGetHeaders)(JNIEnv *env, jobject self, jlong handle, jlong encoder, jobject list)
{
	WITH_AUDIO_ENCODER(
		if (e->codec != 10 && !e->warned)
		{
			add_log(in, LOG_WARN, encoder, "the stand-in has no headers for audio codec %lld", (long long)e->codec);
			e->warned = 1;
		}
	)
}

JNIFN(jlong, audioEncoderAddSampleBuffer)(JNIEnv *env, jobject self, jlong handle, jlong encoder, jlong buffer, jobject list)
{
	WITH_AUDIO_ENCODER(
		if (!e->initialized || buffer < 0 || buffer >= in->audioBufferCount)
			ret = ERR_STATE;
		else if (e->codec != 10 || in->audioCodec != 10)
		{
			if (!e->warned)
				add_log(in, LOG_WARN, encoder, "the stand-in cannot encode audio codec %lld from codec %lld: no output", (long long)e->codec, (long long)in->audioCodec);
			e->warned = 1;
		}
		else
		{
			frame_buf *b = &in->audioBuffers[buffer];
			int rateIndex = 4;
			for (int i = 0; i < 13; i++)
				if (AAC_RATES[i] == in->sampleRate)
					rateIndex = i;
			int profile = in->aacObjectType > 0 ? (int)in->aacObjectType - 1 : 1;
			int channels = (int)in->channels;
			int frameLen = b->len + 7;
			unsigned char *out = (unsigned char *)malloc(frameLen);
			/* ADTS header, no CRC */
			out[0] = 0xFF;
			out[1] = 0xF1;
			out[2] = (unsigned char)(((profile & 0x03) << 6) | ((rateIndex & 0x0F) << 2) | ((channels >> 2) & 0x01));
			out[3] = (unsigned char)(((channels & 0x03) << 6) | ((frameLen >> 11) & 0x03));
			out[4] = (unsigned char)((frameLen >> 3) & 0xFF);
			out[5] = (unsigned char)(((frameLen & 0x07) << 5) | 0x1F);
			out[6] = 0xFC;
			if (b->len > 0)
				memcpy(out + 7, b->data, b->len);
			int64_t sampleTimecode = in->sampleRate > 0 ? (b->timecode * in->sampleRate) / 1000 : b->timecode;
			if (list != NULL)
				ret = add_packet(env, list, out, frameLen, sampleTimecode, 0);
			free(out);
		}
	)
}
