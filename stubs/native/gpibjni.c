/* Stand-in for the NI-488 GPIB library gpibjni: each opened device is a loopback instrument that reads back what was written to it. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define ERR (1 << 15)
#define TIMO (1 << 14)
#define END (1 << 13)
#define CMPL (1 << 8)
#define CIC (1 << 5)
#define EARG 4
#define EABO 6
#define MAX_UD 32

static int ibsta_ = 0, iberr_ = 0, ibcntl_ = 0;
static struct { int used, len; char *buf; } dev[MAX_UD];

static int fail(int err)
{
	iberr_ = err;
	return ibsta_ = ERR | CMPL;
}

static int valid(jint ud)
{
	return ud >= 0 && ud < MAX_UD && dev[ud].used;
}

JNIEXPORT jint JNICALL Java_ti_gpib_GPIBDriver_ibsta(JNIEnv *env, jobject self) { return ibsta_; }
JNIEXPORT jint JNICALL Java_ti_gpib_GPIBDriver_iberr(JNIEnv *env, jobject self) { return iberr_; }
JNIEXPORT jint JNICALL Java_ti_gpib_GPIBDriver_ibcntl(JNIEnv *env, jobject self) { return ibcntl_; }

JNIEXPORT jint JNICALL Java_ti_gpib_GPIBDriver_ibdev(JNIEnv *env, jobject self,
	jint board, jint pad, jint sad, jint tmo, jint eot, jint eos)
{
	int ud;
	if (pad < 0 || pad > 30) {
		fail(EARG);
		return -1;
	}
	for (ud = 0; ud < MAX_UD && dev[ud].used; ud++)
		;
	if (ud == MAX_UD) {
		fail(EARG);
		return -1;
	}
	dev[ud].used = 1;
	dev[ud].len = 0;
	dev[ud].buf = NULL;
	ibsta_ = CMPL;
	return ud;
}

JNIEXPORT jint JNICALL Java_ti_gpib_GPIBDriver_ibonl(JNIEnv *env, jobject self, jint ud, jint online)
{
	if (!valid(ud))
		return fail(EARG);
	if (!online) {
		free(dev[ud].buf);
		dev[ud].buf = NULL;
		dev[ud].used = 0;
	}
	return ibsta_ = CMPL;
}

JNIEXPORT jint JNICALL Java_ti_gpib_GPIBDriver_ibclr(JNIEnv *env, jobject self, jint ud)
{
	if (!valid(ud))
		return fail(EARG);
	dev[ud].len = 0;
	return ibsta_ = CMPL;
}

JNIEXPORT jint JNICALL Java_ti_gpib_GPIBDriver_ibsic(JNIEnv *env, jobject self, jint board)
{
	return ibsta_ = CMPL | CIC;
}

JNIEXPORT jint JNICALL Java_ti_gpib_GPIBDriver_ibwrt(JNIEnv *env, jobject self, jint ud, jbyteArray b, jlong count)
{
	char *nb;
	if (!valid(ud) || count < 0 || count > (*env)->GetArrayLength(env, b))
		return fail(EARG);
	if (!(nb = realloc(dev[ud].buf, dev[ud].len + count + 1)))
		return fail(EARG);
	dev[ud].buf = nb;
	(*env)->GetByteArrayRegion(env, b, 0, (jsize) count, (jbyte *) nb + dev[ud].len);
	dev[ud].len += (int) count;
	ibcntl_ = (int) count;
	return ibsta_ = CMPL;
}

/* Reads up to count bytes or through a '\n'; with nothing written it times out. */
JNIEXPORT jint JNICALL Java_ti_gpib_GPIBDriver_ibrd(JNIEnv *env, jobject self, jint ud, jbyteArray b, jlong count)
{
	int n = 0;
	if (!valid(ud) || count < 0 || count > (*env)->GetArrayLength(env, b))
		return fail(EARG);
	if (dev[ud].len == 0) {
		ibcntl_ = 0;
		iberr_ = EABO;
		return ibsta_ = ERR | TIMO | CMPL;
	}
	while (n < count && n < dev[ud].len && dev[ud].buf[n++] != '\n')
		;
	(*env)->SetByteArrayRegion(env, b, 0, n, (jbyte *) dev[ud].buf);
	ibsta_ = CMPL;
	if (n == dev[ud].len || (n > 0 && dev[ud].buf[n - 1] == '\n'))
		ibsta_ |= END;
	memmove(dev[ud].buf, dev[ud].buf + n, dev[ud].len - n);
	dev[ud].len -= n;
	ibcntl_ = n;
	return ibsta_;
}
