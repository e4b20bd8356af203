/*
 * midisynth: the app's JNI glue between net.raltenix.fluidsynth.FluidSynthService and FluidSynth 2.3.
 * No audio driver is used: a thread of its own pulls blocks from the synth at the real-time pace of the
 * sample rate, standing in for the audio device, and while recording is on copies them (interleaved s16
 * stereo) into a ring that fillRecordingBuffer drains. nativeRender renders a MIDI file offline to WAV/Ogg.
 */
#include <jni.h>
#include <fluidsynth.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#define N(name) Java_net_raltenix_fluidsynth_FluidSynthService_##name
#define G(h) ((glue *)(intptr_t)(h))
#define S(h) (G(h)->synth)
#define STR(s) (*env)->GetStringUTFChars(env, s, NULL)
#define REL(s, c) (*env)->ReleaseStringUTFChars(env, s, c)
#define RING_BYTES (4 * 48000 * 4) /* four seconds of s16 stereo at 48 kHz */

typedef struct
{
	fluid_settings_t *settings;
	fluid_synth_t *synth;
	pthread_t thread;
	atomic_int running;
	int rate, period;
	pthread_mutex_t lock;      /* loaded fonts, forced presets */
	unsigned char forced[256]; /* channels whose preset nativeAssignPreset forced */
	pthread_mutex_t ring_lock; /* recording flag and ring */
	int recording;
	size_t ring_head, ring_len;
	char ring[RING_BYTES];
} glue;

static int default_rate = 48000, default_period = 256;

static void *audio_loop(void *arg)
{
	glue *g = arg;
	int16_t buf[2 * g->period];
	struct timespec t0, t, now;
	clock_gettime(CLOCK_MONOTONIC, &t0);
	for (long long n = 1; atomic_load(&g->running); n++)
	{
		fluid_synth_write_s16(g->synth, g->period, buf, 0, 2, buf, 1, 2);
		pthread_mutex_lock(&g->ring_lock);
		if (g->recording)
		{
			size_t len = sizeof buf < RING_BYTES - g->ring_len ? sizeof buf : RING_BYTES - g->ring_len; /* full: drop */
			for (size_t i = 0; i < len; i++)
				g->ring[(g->ring_head + g->ring_len + i) % RING_BYTES] = ((char *)buf)[i];
			g->ring_len += len;
		}
		pthread_mutex_unlock(&g->ring_lock);
		long long frames = n * g->period, ns = t0.tv_nsec + frames % g->rate * 1000000000LL / g->rate;
		t.tv_sec = t0.tv_sec + frames / g->rate + ns / 1000000000LL;
		t.tv_nsec = ns % 1000000000LL;
		clock_gettime(CLOCK_MONOTONIC, &now);
		if (now.tv_sec > t.tv_sec + 1) /* over a second late: drop the backlog, as a device would underrun */
		{
			t0 = now;
			n = 0;
		}
		clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &t, NULL);
	}
	return NULL;
}

static jobject new_preset(JNIEnv *env, fluid_preset_t *p)
{
	jclass cls = (*env)->FindClass(env, "net/raltenix/fluidsynth/Preset");
	jstring name = (*env)->NewStringUTF(env, fluid_preset_get_name(p));
	jobject o = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(IIILjava/lang/String;)V"),
			fluid_sfont_get_id(fluid_preset_get_sfont(p)), fluid_preset_get_banknum(p), fluid_preset_get_num(p), name);
	(*env)->DeleteLocalRef(env, name);
	(*env)->DeleteLocalRef(env, cls);
	return o;
}

static jobject new_soundfont(JNIEnv *env, fluid_sfont_t *sf)
{
	if (sf == NULL)
		return NULL;
	jclass cls = (*env)->FindClass(env, "net/raltenix/fluidsynth/SoundFont");
	return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V"),
			fluid_sfont_get_id(sf), (*env)->NewStringUTF(env, fluid_sfont_get_name(sf)));
}

static void unload_all(fluid_synth_t *s)
{
	fluid_sfont_t *sf;
	while ((sf = fluid_synth_get_sfont(s, 0)) != NULL)
		fluid_synth_sfunload(s, fluid_sfont_get_id(sf), 1);
}

static int sfload(JNIEnv *env, fluid_synth_t *s, jstring path)
{
	const char *p = STR(path);
	int id = fluid_synth_sfload(s, p, 1);
	REL(path, p);
	return id;
}

JNIEXPORT void JNICALL N(setDefaultStreamValues)(JNIEnv *env, jclass c, jint rate, jint frames)
{
	default_rate = rate;
	default_period = frames;
}

JNIEXPORT jlong JNICALL N(initPlayback)(JNIEnv *env, jclass c, jintArray coreIDs)
{
	glue *g = calloc(1, sizeof *g);
	double rate;
	g->settings = new_fluid_settings();
	fluid_settings_setnum(g->settings, "synth.sample-rate", default_rate);
	fluid_settings_setint(g->settings, "audio.period-size", default_period);
	g->synth = new_fluid_synth(g->settings);
	if (g->synth == NULL)
	{
		delete_fluid_settings(g->settings);
		free(g);
		return 0;
	}
	fluid_settings_getnum(g->settings, "synth.sample-rate", &rate);
	fluid_settings_getint(g->settings, "audio.period-size", &g->period);
	g->rate = (int)rate;
	pthread_mutex_init(&g->lock, NULL);
	pthread_mutex_init(&g->ring_lock, NULL);
	atomic_store(&g->running, 1);
	pthread_create(&g->thread, NULL, audio_loop, g);
	return (jlong)(intptr_t)g;
}

JNIEXPORT void JNICALL N(destroyPlayback)(JNIEnv *env, jclass c, jlong h)
{
	glue *g = G(h);
	atomic_store(&g->running, 0);
	pthread_join(g->thread, NULL);
	delete_fluid_synth(g->synth);
	delete_fluid_settings(g->settings);
	pthread_mutex_destroy(&g->lock);
	pthread_mutex_destroy(&g->ring_lock);
	free(g);
}

JNIEXPORT jint JNICALL N(nativeGetSampleRate)(JNIEnv *env, jclass c, jlong h)
{
	return h != 0 ? G(h)->rate : 0; /* 0 tells the service that initPlayback failed */
}

JNIEXPORT void JNICALL N(nativeAssignPreset)(JNIEnv *env, jclass c, jlong h, jint ch, jint bank, jint prog)
{
	pthread_mutex_lock(&G(h)->lock);
	G(h)->forced[ch & 255] = !(bank == -1 && prog == -1);
	if (G(h)->forced[ch & 255])
	{
		fluid_synth_bank_select(S(h), ch, bank);
		fluid_synth_program_change(S(h), ch, prog);
	}
	else
		fluid_synth_unset_program(S(h), ch);
	pthread_mutex_unlock(&G(h)->lock);
}

JNIEXPORT void JNICALL N(sendChannelEvent)(JNIEnv *env, jclass c, jlong h, jint cmd, jint ch, jint a1, jint a2)
{
	switch (cmd & 0xF0) /* cmd arrives as a sign-extended Java byte */
	{
	case 0x80: fluid_synth_noteoff(S(h), ch, a1); break;
	case 0x90: fluid_synth_noteon(S(h), ch, a1, a2); break;
	case 0xB0: fluid_synth_cc(S(h), ch, a1, a2); break;
	case 0xC0:
		pthread_mutex_lock(&G(h)->lock);
		if (!G(h)->forced[ch & 255])
			fluid_synth_program_change(S(h), ch, a1);
		pthread_mutex_unlock(&G(h)->lock);
		break;
	case 0xD0: fluid_synth_channel_pressure(S(h), ch, a1); break;
	case 0xE0: fluid_synth_pitch_bend(S(h), ch, (a2 << 7) | a1); break;
	}
}

JNIEXPORT void JNICALL N(nativeCc)(JNIEnv *env, jclass c, jlong h, jint ch, jint ctl, jint val) { fluid_synth_cc(S(h), ch, ctl, val); }
JNIEXPORT jint JNICALL N(nativeGetCc)(JNIEnv *env, jclass c, jlong h, jint ch, jint ctl) { int v = 0; fluid_synth_get_cc(S(h), ch, ctl, &v); return v; }
JNIEXPORT void JNICALL N(nativeProgramSelect)(JNIEnv *env, jclass c, jlong h, jint ch, jint sfId, jint bank, jint prog) { fluid_synth_program_select(S(h), ch, sfId, bank, prog); }

JNIEXPORT jobject JNICALL N(nativeGetChannelPreset)(JNIEnv *env, jclass c, jlong h, jint ch)
{
	pthread_mutex_lock(&G(h)->lock);
	fluid_preset_t *p = fluid_synth_get_channel_preset(S(h), ch);
	jobject o = p != NULL ? new_preset(env, p) : NULL;
	pthread_mutex_unlock(&G(h)->lock);
	return o;
}

JNIEXPORT jobjectArray JNICALL N(nativeGetPresets)(JNIEnv *env, jclass c, jlong h)
{
	fluid_sfont_t *sf;
	fluid_preset_t *p;
	int i, n = 0;
	pthread_mutex_lock(&G(h)->lock);
	for (i = 0; (sf = fluid_synth_get_sfont(S(h), i)) != NULL; i++)
		for (fluid_sfont_iteration_start(sf); fluid_sfont_iteration_next(sf) != NULL; n++);
	jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "net/raltenix/fluidsynth/Preset"), NULL);
	for (i = 0, n = 0; (sf = fluid_synth_get_sfont(S(h), i)) != NULL; i++)
		for (fluid_sfont_iteration_start(sf); (p = fluid_sfont_iteration_next(sf)) != NULL; n++)
		{
			jobject o = new_preset(env, p);
			(*env)->SetObjectArrayElement(env, a, n, o);
			(*env)->DeleteLocalRef(env, o);
		}
	pthread_mutex_unlock(&G(h)->lock);
	return a;
}

JNIEXPORT jobject JNICALL N(nativeGetSoundFont)(JNIEnv *env, jclass c, jlong h, jint idx)
{
	pthread_mutex_lock(&G(h)->lock);
	jobject o = new_soundfont(env, fluid_synth_get_sfont(S(h), idx));
	pthread_mutex_unlock(&G(h)->lock);
	return o;
}

JNIEXPORT jobject JNICALL N(nativeGetSoundFontById)(JNIEnv *env, jclass c, jlong h, jint id)
{
	pthread_mutex_lock(&G(h)->lock);
	jobject o = new_soundfont(env, fluid_synth_get_sfont_by_id(S(h), id));
	pthread_mutex_unlock(&G(h)->lock);
	return o;
}

JNIEXPORT jint JNICALL N(nativeGetSoundFontCount)(JNIEnv *env, jclass c, jlong h) { return fluid_synth_sfcount(S(h)); }

JNIEXPORT jint JNICALL N(nativeLoadSoundFont)(JNIEnv *env, jclass c, jlong h, jstring path)
{
	pthread_mutex_lock(&G(h)->lock);
	unload_all(S(h));
	int id = sfload(env, S(h), path);
	pthread_mutex_unlock(&G(h)->lock);
	return id;
}

JNIEXPORT jint JNICALL N(nativeAddSoundFont)(JNIEnv *env, jclass c, jlong h, jstring path)
{
	pthread_mutex_lock(&G(h)->lock);
	int id = sfload(env, S(h), path);
	pthread_mutex_unlock(&G(h)->lock);
	return id;
}

JNIEXPORT jboolean JNICALL N(nativeAddSoundFonts)(JNIEnv *env, jclass c, jlong h, jobjectArray paths)
{
	jboolean ok = JNI_TRUE;
	pthread_mutex_lock(&G(h)->lock);
	for (jsize i = 0; i < (*env)->GetArrayLength(env, paths); i++)
	{
		jstring path = (*env)->GetObjectArrayElement(env, paths, i);
		if (path != NULL && sfload(env, S(h), path) <= 0) /* null entries are skipped */
			ok = JNI_FALSE;
		(*env)->DeleteLocalRef(env, path);
	}
	pthread_mutex_unlock(&G(h)->lock);
	return ok;
}

JNIEXPORT void JNICALL N(nativeUnloadSoundFont)(JNIEnv *env, jclass c, jlong h, jint id)
{
	pthread_mutex_lock(&G(h)->lock);
	fluid_synth_sfunload(S(h), id, 1);
	pthread_mutex_unlock(&G(h)->lock);
}

JNIEXPORT void JNICALL N(nativeUnloadAllSoundFonts)(JNIEnv *env, jclass c, jlong h)
{
	pthread_mutex_lock(&G(h)->lock);
	unload_all(S(h));
	pthread_mutex_unlock(&G(h)->lock);
}

JNIEXPORT jdouble JNICALL N(nativeGetChorusDepth)(JNIEnv *env, jclass c, jlong h) { double v = 0; fluid_synth_get_chorus_group_depth(S(h), -1, &v); return v; }
JNIEXPORT jdouble JNICALL N(nativeGetChorusLevel)(JNIEnv *env, jclass c, jlong h) { double v = 0; fluid_synth_get_chorus_group_level(S(h), -1, &v); return v; }
JNIEXPORT jint JNICALL N(nativeGetChorusNr)(JNIEnv *env, jclass c, jlong h) { int v = 0; fluid_synth_get_chorus_group_nr(S(h), -1, &v); return v; }
JNIEXPORT jdouble JNICALL N(nativeGetChorusSpeed)(JNIEnv *env, jclass c, jlong h) { double v = 0; fluid_synth_get_chorus_group_speed(S(h), -1, &v); return v; }
JNIEXPORT jint JNICALL N(nativeGetChorusType)(JNIEnv *env, jclass c, jlong h) { int v = 0; fluid_synth_get_chorus_group_type(S(h), -1, &v); return v; }
JNIEXPORT jdouble JNICALL N(nativeGetReverbDamping)(JNIEnv *env, jclass c, jlong h) { double v = 0; fluid_synth_get_reverb_group_damp(S(h), -1, &v); return v; }
JNIEXPORT jdouble JNICALL N(nativeGetReverbLevel)(JNIEnv *env, jclass c, jlong h) { double v = 0; fluid_synth_get_reverb_group_level(S(h), -1, &v); return v; }
JNIEXPORT jdouble JNICALL N(nativeGetReverbRoomSize)(JNIEnv *env, jclass c, jlong h) { double v = 0; fluid_synth_get_reverb_group_roomsize(S(h), -1, &v); return v; }
JNIEXPORT jdouble JNICALL N(nativeGetReverbWidth)(JNIEnv *env, jclass c, jlong h) { double v = 0; fluid_synth_get_reverb_group_width(S(h), -1, &v); return v; }
JNIEXPORT jfloat JNICALL N(nativeGetGain)(JNIEnv *env, jclass c, jlong h) { return fluid_synth_get_gain(S(h)); }
JNIEXPORT jint JNICALL N(nativeGetPortamentoMode)(JNIEnv *env, jclass c, jlong h, jint ch) { int v = 0; fluid_synth_get_portamento_mode(S(h), ch, &v); return v; }

JNIEXPORT void JNICALL N(nativeSetChorus)(JNIEnv *env, jclass c, jlong h, jint nr, jdouble level, jdouble speed, jdouble depth, jint type)
{
	fluid_synth_set_chorus_group_nr(S(h), -1, nr);
	fluid_synth_set_chorus_group_level(S(h), -1, level);
	fluid_synth_set_chorus_group_speed(S(h), -1, speed);
	fluid_synth_set_chorus_group_depth(S(h), -1, depth);
	fluid_synth_set_chorus_group_type(S(h), -1, type);
}

JNIEXPORT void JNICALL N(nativeSetReverb)(JNIEnv *env, jclass c, jlong h, jdouble roomSize, jdouble damping, jdouble width, jdouble level)
{
	fluid_synth_set_reverb_group_roomsize(S(h), -1, roomSize);
	fluid_synth_set_reverb_group_damp(S(h), -1, damping);
	fluid_synth_set_reverb_group_width(S(h), -1, width);
	fluid_synth_set_reverb_group_level(S(h), -1, level);
}

JNIEXPORT void JNICALL N(nativeSetChorusOn)(JNIEnv *env, jclass c, jlong h, jint on) { fluid_synth_chorus_on(S(h), -1, on); }
JNIEXPORT void JNICALL N(nativeSetGain)(JNIEnv *env, jclass c, jlong h, jfloat gain) { fluid_synth_set_gain(S(h), gain); }
JNIEXPORT void JNICALL N(nativeSetPortamentoMode)(JNIEnv *env, jclass c, jlong h, jint ch, jint mode) { fluid_synth_set_portamento_mode(S(h), ch, mode); }
JNIEXPORT void JNICALL N(nativeSetReverbDamping)(JNIEnv *env, jclass c, jlong h, jdouble v) { fluid_synth_set_reverb_group_damp(S(h), -1, v); }
JNIEXPORT void JNICALL N(nativeSetReverbLevel)(JNIEnv *env, jclass c, jlong h, jdouble v) { fluid_synth_set_reverb_group_level(S(h), -1, v); }
JNIEXPORT void JNICALL N(nativeSetReverbOn)(JNIEnv *env, jclass c, jlong h, jint on) { fluid_synth_reverb_on(S(h), -1, on); }
JNIEXPORT void JNICALL N(nativeSetReverbRoomSize)(JNIEnv *env, jclass c, jlong h, jdouble v) { fluid_synth_set_reverb_group_roomsize(S(h), -1, v); }
JNIEXPORT void JNICALL N(nativeSetReverbWidth)(JNIEnv *env, jclass c, jlong h, jdouble v) { fluid_synth_set_reverb_group_width(S(h), -1, v); }

JNIEXPORT jint JNICALL N(nativeSettingsGetInt)(JNIEnv *env, jclass c, jlong h, jstring name)
{
	const char *k = STR(name);
	int v = 0;
	fluid_settings_getint(G(h)->settings, k, &v);
	REL(name, k);
	return v;
}

JNIEXPORT jdouble JNICALL N(nativeSettingsGetNum)(JNIEnv *env, jclass c, jlong h, jstring name)
{
	const char *k = STR(name);
	double v = 0;
	fluid_settings_getnum(G(h)->settings, k, &v);
	REL(name, k);
	return v;
}

JNIEXPORT jstring JNICALL N(nativeSettingsGetStr)(JNIEnv *env, jclass c, jlong h, jstring name)
{
	const char *k = STR(name);
	char *v = NULL;
	fluid_settings_dupstr(G(h)->settings, k, &v);
	REL(name, k);
	jstring s = v != NULL ? (*env)->NewStringUTF(env, v) : NULL;
	fluid_free(v);
	return s;
}

JNIEXPORT void JNICALL N(nativeSettingsSetInt)(JNIEnv *env, jclass c, jlong h, jstring name, jint val)
{
	const char *k = STR(name);
	fluid_settings_setint(G(h)->settings, k, val);
	REL(name, k);
}

JNIEXPORT void JNICALL N(nativeSettingsSetNum)(JNIEnv *env, jclass c, jlong h, jstring name, jdouble val)
{
	const char *k = STR(name);
	fluid_settings_setnum(G(h)->settings, k, val);
	REL(name, k);
}

JNIEXPORT void JNICALL N(nativeStartRecording)(JNIEnv *env, jclass c, jlong h)
{
	pthread_mutex_lock(&G(h)->ring_lock);
	G(h)->ring_head = G(h)->ring_len = 0;
	G(h)->recording = 1;
	pthread_mutex_unlock(&G(h)->ring_lock);
}

JNIEXPORT void JNICALL N(nativeStopRecording)(JNIEnv *env, jclass c, jlong h)
{
	pthread_mutex_lock(&G(h)->ring_lock);
	G(h)->recording = 0;
	pthread_mutex_unlock(&G(h)->ring_lock);
}

JNIEXPORT jint JNICALL N(fillRecordingBuffer)(JNIEnv *env, jclass c, jlong h, jobject buffer)
{
	glue *g = G(h);
	char *dst = (*env)->GetDirectBufferAddress(env, buffer);
	size_t n = (size_t)(*env)->GetDirectBufferCapacity(env, buffer) & ~(size_t)3; /* whole frames */
	pthread_mutex_lock(&g->ring_lock);
	if (n > g->ring_len)
		n = g->ring_len;
	for (size_t i = 0; i < n; i++)
		dst[i] = g->ring[(g->ring_head + i) % RING_BYTES];
	g->ring_head = (g->ring_head + n) % RING_BYTES;
	g->ring_len -= n;
	pthread_mutex_unlock(&g->ring_lock);
	return (jint)n;
}

/* Renders a MIDI file with the live synth's fonts: Ogg Vorbis for a .ogg path, WAV otherwise. settingsPath, if
 * given, is a FluidSynth command file ("set <name> <value>" lines) applied to the render's settings. */
JNIEXPORT void JNICALL N(nativeRender)(JNIEnv *env, jclass c, jlong h, jstring midiPath, jstring outPath, jstring settingsPath)
{
	const char *midi = STR(midiPath), *out = STR(outPath);
	size_t len = strlen(out);
	fluid_settings_t *st = new_fluid_settings();
	if (settingsPath != NULL)
	{
		const char *p = STR(settingsPath);
		fluid_cmd_handler_t *cmd = new_fluid_cmd_handler2(st, NULL, NULL, NULL);
		fluid_source(cmd, p);
		delete_fluid_cmd_handler(cmd);
		REL(settingsPath, p);
	}
	fluid_settings_setstr(st, "audio.file.name", out);
	fluid_settings_setstr(st, "audio.file.type", len >= 4 && strcasecmp(out + len - 4, ".ogg") == 0 ? "oga" : "wav");
	fluid_settings_setstr(st, "player.timing-source", "sample");
	fluid_synth_t *s = new_fluid_synth(st);
	pthread_mutex_lock(&G(h)->lock);
	for (int i = fluid_synth_sfcount(S(h)) - 1; i >= 0; i--) /* oldest first, so the font stack matches */
		fluid_synth_sfload(s, fluid_sfont_get_name(fluid_synth_get_sfont(S(h), i)), 1);
	pthread_mutex_unlock(&G(h)->lock);
	fluid_player_t *player = new_fluid_player(s);
	fluid_player_add(player, midi);
	fluid_player_play(player);
	fluid_file_renderer_t *r = new_fluid_file_renderer(s);
	while (r != NULL && fluid_player_get_status(player) == FLUID_PLAYER_PLAYING && fluid_file_renderer_process_block(r) == FLUID_OK);
	delete_fluid_file_renderer(r);
	delete_fluid_player(player);
	delete_fluid_synth(s);
	delete_fluid_settings(st);
	REL(midiPath, midi);
	REL(outPath, out);
}
