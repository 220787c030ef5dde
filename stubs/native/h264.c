/*
 * Stand-in for the missing native library libH264, the JNI side of tw.com.ixvatia.media.CH264Decoder.
 * H.264 is decoded per channel by Debian's libavcodec (Annex-B access units in) and converted by
 * libswscale into a new ARGB_8888 Bitmap; the ADPCM audio blocks are the IMA ADPCM that
 * tw.com.ixvatia.dvr.codec.AdpcmEncoder makes.
 */
#include <jni.h>
#include <pthread.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define CHANNELS 16
#define ADPCM_HEADER 8
#define ADPCM_SAMPLES 480

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static const AVCodec *codec;
static AVCodecContext *decoders[CHANNELS];
static AVFrame *pictures[CHANNELS];          /* latest decoded picture of each channel */
static struct SwsContext *scalers[CHANNELS];

static void release_channel(int ch)
{
	avcodec_free_context(&decoders[ch]);
	av_frame_free(&pictures[ch]);
	sws_freeContext(scalers[ch]);
	scalers[ch] = NULL;
}

JNIEXPORT jint JNICALL Java_tw_com_ixvatia_media_CH264Decoder_InitialCodec(JNIEnv *env, jobject self, jint width)
{
	pthread_mutex_lock(&lock);
	codec = avcodec_find_decoder(AV_CODEC_ID_H264);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_tw_com_ixvatia_media_CH264Decoder_InitialYUVTable(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_tw_com_ixvatia_media_CH264Decoder_ReleaseYUVTable(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_tw_com_ixvatia_media_CH264Decoder_InitialDecoderChannel(JNIEnv *env, jobject self, jint ch, jint quality)
{
	int result = -1;
	if (ch < 0 || ch >= CHANNELS)
		return -1;
	pthread_mutex_lock(&lock);
	release_channel(ch);
	if (codec && (decoders[ch] = avcodec_alloc_context3(codec))) {
		/* one thread and low delay: each access unit gives its picture at once */
		decoders[ch]->thread_count = 1;
		decoders[ch]->flags |= AV_CODEC_FLAG_LOW_DELAY;
		if (avcodec_open2(decoders[ch], codec, NULL) == 0)
			result = 0;
		else
			avcodec_free_context(&decoders[ch]);
	}
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL Java_tw_com_ixvatia_media_CH264Decoder_ReleaseDecoderChannel(JNIEnv *env, jobject self, jint ch)
{
	if (ch < 0 || ch >= CHANNELS)
		return -1;
	pthread_mutex_lock(&lock);
	release_channel(ch);
	pthread_mutex_unlock(&lock);
	return 0;
}

/* Returns size when the access unit was taken (with or without a picture out), -1 on failure. */
JNIEXPORT jint JNICALL Java_tw_com_ixvatia_media_CH264Decoder_DecoderNalChannel(JNIEnv *env, jobject self, jint ch, jbyteArray data, jint size)
{
	int result = -1, err;
	AVPacket *packet;
	AVFrame *frame;
	if (ch < 0 || ch >= CHANNELS || size <= 0 || size > (*env)->GetArrayLength(env, data))
		return -1;
	packet = av_packet_alloc();
	frame = av_frame_alloc();
	if (!packet || !frame || av_new_packet(packet, size) < 0)
		goto done;
	(*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) packet->data);
	pthread_mutex_lock(&lock);
	if (decoders[ch] && avcodec_send_packet(decoders[ch], packet) == 0) {
		while ((err = avcodec_receive_frame(decoders[ch], frame)) == 0) {
			if (!pictures[ch])
				pictures[ch] = av_frame_alloc();
			av_frame_unref(pictures[ch]);
			av_frame_move_ref(pictures[ch], frame);
		}
		if (err == AVERROR(EAGAIN) || err == AVERROR_EOF)
			result = size;
	}
	pthread_mutex_unlock(&lock);
done:
	av_frame_free(&frame);
	av_packet_free(&packet);
	return result;
}

/* A new Bitmap (ARGB_8888) of the channel's latest picture at its own size, or null. */
JNIEXPORT jobject JNICALL Java_tw_com_ixvatia_media_CH264Decoder_ReadPic(JNIEnv *env, jobject self, jint ch)
{
	AVFrame *pic;
	uint8_t *argb = NULL;
	int width = 0, height = 0;
	jintArray colors;
	jclass bitmapClass, configClass;
	jobject config;

	if (ch < 0 || ch >= CHANNELS)
		return NULL;
	pthread_mutex_lock(&lock);
	pic = pictures[ch];
	if (pic && pic->width > 0 && pic->height > 0) {
		width = pic->width;
		height = pic->height;
		scalers[ch] = sws_getCachedContext(scalers[ch], width, height, pic->format,
				width, height, AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
		argb = av_malloc((size_t) width * height * 4);
		if (scalers[ch] && argb) {
			int stride = width * 4;
			sws_scale(scalers[ch], (const uint8_t * const *) pic->data, pic->linesize, 0, height, &argb, &stride);
		} else {
			av_freep(&argb);
		}
	}
	pthread_mutex_unlock(&lock);
	if (!argb)
		return NULL;

	/* AV_PIX_FMT_RGB32 read as native ints is 0xAARRGGBB, the order of Bitmap's colors */
	colors = (*env)->NewIntArray(env, width * height);
	if (colors)
		(*env)->SetIntArrayRegion(env, colors, 0, width * height, (const jint *) argb);
	av_free(argb);
	if (!colors)
		return NULL;
	bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
	configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
	if (!bitmapClass || !configClass)
		return NULL;
	config = (*env)->GetStaticObjectField(env, configClass,
			(*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
	return (*env)->CallStaticObjectMethod(env, bitmapClass,
			(*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
					"([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
			colors, width, height, config);
}

static const int index_table[16] = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
static const int step_table[89] = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34,
	37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253,
	279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411,
	1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
	7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623,
	27086, 29794, 32767};

/*
 * One block: 00 01 len 00, predictor (s16 LE) and step index before the first sample, a flag byte,
 * then 240 bytes of codes, the first sample of each pair in the low nibble. Writes 480 PCM16 LE
 * samples to out and returns the bytes written. Stateless.
 */
JNIEXPORT jint JNICALL Java_tw_com_ixvatia_media_CH264Decoder_DecodeAdpcm(JNIEnv *env, jobject self, jbyteArray inArray, jbyteArray outArray)
{
	jbyte in[ADPCM_HEADER + ADPCM_SAMPLES / 2], out[ADPCM_SAMPLES * 2];
	int predictor, index, i;
	if ((*env)->GetArrayLength(env, inArray) < (jsize) sizeof(in) || (*env)->GetArrayLength(env, outArray) < (jsize) sizeof(out))
		return 0;
	(*env)->GetByteArrayRegion(env, inArray, 0, sizeof(in), in);
	predictor = (int16_t) ((uint8_t) in[4] | (uint8_t) in[5] << 8);
	index = (uint8_t) in[6] > 88 ? 88 : (uint8_t) in[6];
	for (i = 0; i < ADPCM_SAMPLES; i++) {
		int code = ((uint8_t) in[ADPCM_HEADER + i / 2] >> (i & 1 ? 4 : 0)) & 0x0f;
		int step = step_table[index];
		int delta = step >> 3;
		if (code & 4)
			delta += step;
		if (code & 2)
			delta += step >> 1;
		if (code & 1)
			delta += step >> 2;
		predictor += code & 8 ? -delta : delta;
		predictor = predictor < -32768 ? -32768 : predictor > 32767 ? 32767 : predictor;
		index += index_table[code];
		index = index < 0 ? 0 : index > 88 ? 88 : index;
		out[2 * i] = (jbyte) (predictor & 0xff);
		out[2 * i + 1] = (jbyte) ((predictor >> 8) & 0xff);
	}
	(*env)->SetByteArrayRegion(env, outArray, 0, sizeof(out), out);
	return sizeof(out);
}
