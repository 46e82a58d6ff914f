/* Stand-in for the PBAPI board link library ti_pbapi_PBAPI: packets go to the target stand-in's pbapi mode over TCP, each with a 2-byte big-endian length. */
#include <jni.h>
#include "target_link.h"

#define OK -20000
#define SETUP_FAILURE -20001
#define LINK_FAILURE -20003
#define ALREADY_CONNECTED -20007
#define NOT_CONNECTED -20008
#define BAD_WRITE_PARAMETER -20010
#define MAX_PRIM_LENGTH 16391

static int fd = -1, port = 0;

JNIEXPORT jint JNICALL Java_ti_pbapi_PBAPI_config(JNIEnv *env, jclass cls, jint option, jint value)
{
	port = option;
	return OK;
}

JNIEXPORT jint JNICALL Java_ti_pbapi_PBAPI_connect(JNIEnv *env, jclass cls,
	jobjectArray as, jobjectArray ts, jboolean useReply)
{
	if (fd >= 0)
		return ALREADY_CONNECTED;
	if ((fd = target_connect(port)) < 0)
		return SETUP_FAILURE;
	return OK;
}

JNIEXPORT void JNICALL Java_ti_pbapi_PBAPI_disconnect(JNIEnv *env, jclass cls)
{
	target_close(&fd);
}

JNIEXPORT jint JNICALL Java_ti_pbapi_PBAPI_write(JNIEnv *env, jclass cls,
	jbyteArray data, jint offset, jint length, jboolean useReply)
{
	char b[2 + MAX_PRIM_LENGTH];
	int f = fd;
	if (f < 0)
		return NOT_CONNECTED;
	if (length < 0 || length > MAX_PRIM_LENGTH)
		return BAD_WRITE_PARAMETER;
	b[0] = (char) (length >> 8);
	b[1] = (char) length;
	(*env)->GetByteArrayRegion(env, data, offset, length, (jbyte *) b + 2);
	return target_write_all(f, b, 2 + length) < 0 ? LINK_FAILURE : OK;
}

static int read_all(int f, unsigned char *b, int n)
{
	while (n > 0) {
		ssize_t r = recv(f, b, n, 0);
		if (r <= 0)
			return -1;
		b += r;
		n -= r;
	}
	return 0;
}

/* One packet per call; 0 after 200 ms without data. */
JNIEXPORT jint JNICALL Java_ti_pbapi_PBAPI_read(JNIEnv *env, jclass cls,
	jobject as, jbyteArray data, jint offset, jint length)
{
	unsigned char b[MAX_PRIM_LENGTH];
	int f = fd, rc, n;
	if (f < 0)
		return NOT_CONNECTED;
	if ((rc = target_wait(f, 200)) == 0)
		return 0;
	if (rc < 0 || fd < 0 || read_all(f, b, 2) < 0
			|| (n = b[0] << 8 | b[1]) > MAX_PRIM_LENGTH || read_all(f, b, n) < 0)
		return LINK_FAILURE;
	if (n > length)
		return BAD_WRITE_PARAMETER;
	(*env)->SetByteArrayRegion(env, data, offset, n, (jbyte *) b);
	return n;
}
