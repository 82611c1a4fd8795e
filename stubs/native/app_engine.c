/*
 * Stand-in for the native library app_engine-lib, the app's link to its alarm panels (devices
 * that are not rebuilt here). The panels live in this library's memory, one per hwId, for as long
 * as the process lives. A command changes its panel and queues an answer; nativeRcvThread, which
 * MultiDevEngine runs on its own thread, hands the queued answers to the engine's callbacks.
 *
 * A panel has partitions 1 and 2 active (3 and 4 inactive), 16 outputs, names for its partitions
 * and for outputs 1-4 ("_OUT_UNUSED_" for the others), and a firmware version. Pairing names the
 * panel by its 9-digit pair code: the code's value is its hwId. The state's text form (rawStateClb,
 * nativeExecTlv) is 28 hex digits: 4 partition states (SA_TYPE ordinals), 4 alarm flags, 4 fault
 * flags and 16 output states.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_PANELS 64
#define QUEUE_SIZE 256
#define LINK_DELAY_US 20000
#define STATE_TEXT_LEN 28

/* SA_TYPE ordinals */
enum { SA_ERROR = 0, SA_DISARM = 1, SA_STAY_ARM = 2, SA_AWAY_ARM = 3 };
#define PARTITION_ALL 5

enum answer_kind { ANS_STATE, ANS_PART_NAME, ANS_OUT_NAME, ANS_VERSION };
enum cmd_kind { CMD_NONE, CMD_PAIR, CMD_REFRESH, CMD_ARM, CMD_STAY_ARM, CMD_DISARM, CMD_SET_OUT,
		CMD_PART_NAME, CMD_OUT_NAME, CMD_VERSION };

struct panel {
	int hwId;
	int part[4];
	int alarm[4];
	int fault[4];
	int out[16];
	int pushMask;
	char userCode[16];
	char token[3][256];
	char name[128];
};

struct answer {
	enum answer_kind kind;
	int hwId;
	int n;
};

struct cmd {
	enum cmd_kind kind;
	int hwId;
	int n;
	int value;
	char userCode[16];
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queued = PTHREAD_COND_INITIALIZER;
static struct panel panels[MAX_PANELS];
static int panelCount;
static struct answer queue[QUEUE_SIZE];
static int queueHead, queueLen;
static int shutdownFlag;
static struct cmd lastCmd;
static char appKey[128];

/* The panel of hwId, made on first use; NULL for hwId 0. Called with lock held. */
static struct panel *panel_of(int hwId)
{
	int i;
	struct panel *p;

	if (hwId == 0)
		return NULL;
	for (i = 0; i < panelCount; i++)
		if (panels[i].hwId == hwId)
			return &panels[i];
	if (panelCount == MAX_PANELS)
		return NULL;
	p = &panels[panelCount++];
	memset(p, 0, sizeof(*p));
	p->hwId = hwId;
	p->part[0] = SA_DISARM;
	p->part[1] = SA_DISARM;
	return p;
}

static void queue_answer(enum answer_kind kind, int hwId, int n)
{
	if (queueLen == QUEUE_SIZE)
		return;
	queue[(queueHead + queueLen) % QUEUE_SIZE] = (struct answer){ kind, hwId, n };
	queueLen++;
	pthread_cond_signal(&queued);
}

/* Sets partition n (1-4, or 5 for all) of p to state, where that partition is active. */
static void set_partitions(struct panel *p, int n, int state)
{
	int i;

	for (i = 0; i < 4; i++) {
		if (p->part[i] == SA_ERROR || (n != PARTITION_ALL && n != i + 1))
			continue;
		p->part[i] = state;
		if (state == SA_DISARM)
			p->alarm[i] = 0;
	}
}

/* Carries out one command on its panel and queues the answer. Called with lock held. */
static jboolean run_cmd(const struct cmd *c)
{
	struct panel *p = panel_of(c->hwId);

	lastCmd = *c;
	if (p == NULL)
		return JNI_FALSE;
	switch (c->kind) {
	case CMD_PAIR:
		snprintf(p->userCode, sizeof(p->userCode), "%s", c->userCode);
		break;
	case CMD_ARM:
	case CMD_STAY_ARM:
	case CMD_DISARM:
		if (c->n < 1 || c->n > PARTITION_ALL)
			return JNI_FALSE;
		set_partitions(p, c->n, c->kind == CMD_ARM ? SA_AWAY_ARM
				: c->kind == CMD_STAY_ARM ? SA_STAY_ARM : SA_DISARM);
		break;
	case CMD_SET_OUT:
		if (c->n < 1 || c->n > 16)
			return JNI_FALSE;
		p->out[c->n - 1] = c->value ? 1 : 0;
		break;
	case CMD_PART_NAME:
		if (c->n < 1 || c->n > 4)
			return JNI_FALSE;
		queue_answer(ANS_PART_NAME, c->hwId, c->n);
		return JNI_TRUE;
	case CMD_OUT_NAME:
		if (c->n < 1 || c->n > 16)
			return JNI_FALSE;
		queue_answer(ANS_OUT_NAME, c->hwId, c->n);
		return JNI_TRUE;
	case CMD_VERSION:
		queue_answer(ANS_VERSION, c->hwId, 0);
		return JNI_TRUE;
	default:
		break;
	}
	queue_answer(ANS_STATE, c->hwId, 0);
	return JNI_TRUE;
}

static jboolean command(enum cmd_kind kind, int hwId, int n, int value)
{
	struct cmd c = { kind, hwId, n, value, "" };
	jboolean ok;

	pthread_mutex_lock(&lock);
	ok = run_cmd(&c);
	pthread_mutex_unlock(&lock);
	return ok;
}

/* Copies a Java string into buf (cut to its size). */
static void copy_string(JNIEnv *env, jstring s, char *buf, size_t size)
{
	const char *chars;

	buf[0] = 0;
	if (s == NULL)
		return;
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

static void state_text(const struct panel *p, char *text)
{
	int i, k = 0;

	for (i = 0; i < 4; i++)
		text[k++] = "0123456789abcdef"[p->part[i] & 15];
	for (i = 0; i < 4; i++)
		text[k++] = p->alarm[i] ? '1' : '0';
	for (i = 0; i < 4; i++)
		text[k++] = p->fault[i] ? '1' : '0';
	for (i = 0; i < 16; i++)
		text[k++] = p->out[i] ? '1' : '0';
	text[k] = 0;
}

static int hex_digit(char ch)
{
	if (ch >= '0' && ch <= '9')
		return ch - '0';
	if (ch >= 'a' && ch <= 'f')
		return ch - 'a' + 10;
	if (ch >= 'A' && ch <= 'F')
		return ch - 'A' + 10;
	return -1;
}

/* Reports and clears an exception that a callback threw; 1 if there was one. */
static int clear_exception(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionDescribe(env);
	(*env)->ExceptionClear(env);
	return 1;
}

/* Hands one answer to the engine. The panel's data is copied under the lock, the call is made
 * without it, as the callbacks may send further commands. */
static void deliver(JNIEnv *env, jobject engine, const struct answer *a)
{
	jclass cls = (*env)->GetObjectClass(env, engine);
	struct panel p;
	char text[256];
	jstring s = NULL;
	jmethodID m;

	pthread_mutex_lock(&lock);
	p = *panel_of(a->hwId);
	pthread_mutex_unlock(&lock);

	switch (a->kind) {
	case ANS_STATE:
		m = (*env)->GetMethodID(env, cls, "systemStateClb",
				"(IIIIIIIIIIIIIIIIIIIIIIIIIIIII)V");
		(*env)->CallVoidMethod(env, engine, m, p.hwId,
				p.part[0], p.part[1], p.part[2], p.part[3],
				p.alarm[0], p.alarm[1], p.alarm[2], p.alarm[3],
				p.fault[0], p.fault[1], p.fault[2], p.fault[3],
				p.out[0], p.out[1], p.out[2], p.out[3], p.out[4], p.out[5],
				p.out[6], p.out[7], p.out[8], p.out[9], p.out[10], p.out[11],
				p.out[12], p.out[13], p.out[14], p.out[15]);
		if (clear_exception(env))
			break;
		state_text(&p, text);
		m = (*env)->GetMethodID(env, cls, "rawStateClb", "(ILjava/lang/String;)V");
		s = (*env)->NewStringUTF(env, text);
		(*env)->CallVoidMethod(env, engine, m, p.hwId, s);
		break;
	case ANS_PART_NAME:
		snprintf(text, sizeof(text), "Area %d", a->n);
		m = (*env)->GetMethodID(env, cls, "partNameClb", "(IILjava/lang/String;)V");
		s = (*env)->NewStringUTF(env, text);
		(*env)->CallVoidMethod(env, engine, m, p.hwId, a->n, s);
		break;
	case ANS_OUT_NAME:
		if (a->n <= 4)
			snprintf(text, sizeof(text), "Relay %d", a->n);
		else
			snprintf(text, sizeof(text), "_OUT_UNUSED_");
		m = (*env)->GetMethodID(env, cls, "outNameClb", "(IILjava/lang/String;)V");
		s = (*env)->NewStringUTF(env, text);
		(*env)->CallVoidMethod(env, engine, m, p.hwId, a->n, s);
		break;
	case ANS_VERSION:
		m = (*env)->GetMethodID(env, cls, "systemVersionClb", "(IIILjava/lang/String;)V");
		s = (*env)->NewStringUTF(env, "1.0.0");
		(*env)->CallVoidMethod(env, engine, m, p.hwId, 1, 1, s);
		break;
	}
	clear_exception(env);
	if (s != NULL)
		(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, cls);
}

#define NATIVE(name) JNICALL Java_pl_pelmebex_PrimaGO2_MultiDevEngine_##name

/* Opens the link; answers still queued from before are lost, as nobody listened for them. */
JNIEXPORT jboolean NATIVE(nativeInit)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	shutdownFlag = 0;
	queueLen = 0;
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

JNIEXPORT jboolean NATIVE(nativeShutdown)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	shutdownFlag = 1;
	pthread_cond_broadcast(&queued);
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

/* Blocks until nativeShutdown, handing each queued answer to the engine after the link's delay. */
JNIEXPORT jboolean NATIVE(nativeRcvThread)(JNIEnv *env, jobject thiz)
{
	struct answer a;

	for (;;) {
		pthread_mutex_lock(&lock);
		while (queueLen == 0 && !shutdownFlag)
			pthread_cond_wait(&queued, &lock);
		if (shutdownFlag) {
			pthread_mutex_unlock(&lock);
			return JNI_TRUE;
		}
		pthread_mutex_unlock(&lock);
		usleep(LINK_DELAY_US);
		pthread_mutex_lock(&lock);
		if (shutdownFlag) {
			pthread_mutex_unlock(&lock);
			return JNI_TRUE;
		}
		a = queue[queueHead];
		queueHead = (queueHead + 1) % QUEUE_SIZE;
		queueLen--;
		pthread_mutex_unlock(&lock);
		deliver(env, thiz, &a);
	}
}

JNIEXPORT jboolean NATIVE(nativeSetAppKey)(JNIEnv *env, jobject thiz, jstring key)
{
	pthread_mutex_lock(&lock);
	copy_string(env, key, appKey, sizeof(appKey));
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

JNIEXPORT jboolean NATIVE(nativeAddHwId)(JNIEnv *env, jobject thiz, jint hwId)
{
	jboolean ok;

	pthread_mutex_lock(&lock);
	ok = panel_of(hwId) != NULL;
	pthread_mutex_unlock(&lock);
	return ok;
}

/* Called by MultiDevEngine.pair as nativePair(pairCode, userCode). */
JNIEXPORT jboolean NATIVE(nativePair)(JNIEnv *env, jobject thiz, jstring pairCode, jstring userCode)
{
	char code[32];
	struct cmd c = { CMD_PAIR, 0, 0, 0, "" };
	jboolean ok;

	copy_string(env, pairCode, code, sizeof(code));
	copy_string(env, userCode, c.userCode, sizeof(c.userCode));
	c.hwId = (int) strtoul(code, NULL, 10);
	pthread_mutex_lock(&lock);
	ok = run_cmd(&c);
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jboolean NATIVE(nativeRefresh)(JNIEnv *env, jobject thiz, jint hwId, jint flags)
{
	return command(CMD_REFRESH, hwId, 0, 0);
}

/* Sends the last command again, whichever panel it went to. */
JNIEXPORT jboolean NATIVE(nativeRepeatLastMsg)(JNIEnv *env, jobject thiz, jint hwId, jint flags)
{
	struct cmd c;
	jboolean ok;

	pthread_mutex_lock(&lock);
	c = lastCmd;
	ok = c.kind == CMD_NONE ? JNI_FALSE : run_cmd(&c);
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jboolean NATIVE(nativeArm)(JNIEnv *env, jobject thiz, jint hwId, jint part, jint flags)
{
	return command(CMD_ARM, hwId, part, 0);
}

JNIEXPORT jboolean NATIVE(nativeStayArm)(JNIEnv *env, jobject thiz, jint hwId, jint part, jint flags)
{
	return command(CMD_STAY_ARM, hwId, part, 0);
}

JNIEXPORT jboolean NATIVE(nativeDisarm)(JNIEnv *env, jobject thiz, jint hwId, jint part, jint flags)
{
	return command(CMD_DISARM, hwId, part, 0);
}

JNIEXPORT jboolean NATIVE(nativeSetOut)(JNIEnv *env, jobject thiz, jint hwId, jint out, jint on,
		jint flags)
{
	return command(CMD_SET_OUT, hwId, out, on);
}

JNIEXPORT jboolean NATIVE(nativeGetPartName)(JNIEnv *env, jobject thiz, jint hwId, jint part,
		jint flags)
{
	return command(CMD_PART_NAME, hwId, part, 0);
}

JNIEXPORT jboolean NATIVE(nativeGetOutName)(JNIEnv *env, jobject thiz, jint hwId, jint out,
		jint flags)
{
	return command(CMD_OUT_NAME, hwId, out, 0);
}

JNIEXPORT jboolean NATIVE(nativeGetVer)(JNIEnv *env, jobject thiz, jint hwId, jint flags)
{
	return command(CMD_VERSION, hwId, 0, 0);
}

JNIEXPORT jboolean NATIVE(nativeSetPushMask)(JNIEnv *env, jobject thiz, jint hwId, jint mask)
{
	struct panel *p;

	pthread_mutex_lock(&lock);
	p = panel_of(hwId);
	if (p != NULL)
		p->pushMask = mask;
	pthread_mutex_unlock(&lock);
	return p != NULL;
}

JNIEXPORT jboolean NATIVE(nativeSendDevToken)(JNIEnv *env, jobject thiz, jint hwId, jint type,
		jstring token)
{
	struct panel *p;

	if (type < 0 || type > 2)
		return JNI_FALSE;
	pthread_mutex_lock(&lock);
	p = panel_of(hwId);
	if (p != NULL)
		copy_string(env, token, p->token[type], sizeof(p->token[type]));
	pthread_mutex_unlock(&lock);
	return p != NULL;
}

JNIEXPORT jboolean NATIVE(nativeSendSystemName)(JNIEnv *env, jobject thiz, jint hwId, jstring name)
{
	struct panel *p;

	pthread_mutex_lock(&lock);
	p = panel_of(hwId);
	if (p != NULL)
		copy_string(env, name, p->name, sizeof(p->name));
	pthread_mutex_unlock(&lock);
	return p != NULL;
}

/* A state in text form (as rawStateClb gives it), reported by the panel hwId in a push message. */
JNIEXPORT jboolean NATIVE(nativeExecTlv)(JNIEnv *env, jobject thiz, jint hwId, jstring tlv)
{
	char text[64];
	int digits[STATE_TEXT_LEN];
	int i;
	struct panel *p;

	copy_string(env, tlv, text, sizeof(text));
	if (strlen(text) != STATE_TEXT_LEN)
		return JNI_FALSE;
	for (i = 0; i < STATE_TEXT_LEN; i++)
		if ((digits[i] = hex_digit(text[i])) < 0)
			return JNI_FALSE;
	pthread_mutex_lock(&lock);
	p = panel_of(hwId);
	if (p != NULL) {
		for (i = 0; i < 4; i++) {
			p->part[i] = digits[i];
			p->alarm[i] = digits[4 + i] != 0;
			p->fault[i] = digits[8 + i] != 0;
		}
		for (i = 0; i < 16; i++)
			p->out[i] = digits[12 + i] != 0;
		queue_answer(ANS_STATE, hwId, 0);
	}
	pthread_mutex_unlock(&lock);
	return p != NULL;
}
