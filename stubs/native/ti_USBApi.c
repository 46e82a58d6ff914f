/* Stand-in for the Windows USB driver library ti_USBApi: the device is a TCP link to the target stand-in. */
#include <jni.h>
#include "target_link.h"

#define FAILED_TO_WRITE -10001
#define FAILED_TO_READ -10002

static int fd = -1;

JNIEXPORT jint JNICALL Java_ti_usb_WindowsUSBApi_connect(JNIEnv *env, jobject self)
{
	if (fd < 0)
		fd = target_connect(0);
	return fd < 0 ? -1 : 0;
}

JNIEXPORT void JNICALL Java_ti_usb_WindowsUSBApi_disconnect(JNIEnv *env, jobject self)
{
	target_close(&fd);
}

/* A zero-length packet writes nothing and returns 0. */
JNIEXPORT jint JNICALL Java_ti_usb_WindowsUSBApi_writeN(JNIEnv *env, jobject self,
	jbyteArray data, jint offset, jint length)
{
	char b[4096];
	int f = fd;
	if (f < 0)
		return FAILED_TO_WRITE;
	if (length > (int) sizeof(b))
		length = sizeof(b);
	(*env)->GetByteArrayRegion(env, data, offset, length, (jbyte *) b);
	return target_write_all(f, b, length) < 0 ? FAILED_TO_WRITE : length;
}

/* Returns 0 after 200 ms without data, so the caller can see an interrupt. */
JNIEXPORT jint JNICALL Java_ti_usb_WindowsUSBApi_readN(JNIEnv *env, jobject self,
	jbyteArray data, jint offset, jint length)
{
	char b[4096];
	ssize_t n;
	int f = fd, rc;
	if (f < 0 || (rc = target_wait(f, 200)) < 0 || fd < 0)
		return FAILED_TO_READ;
	if (rc == 0)
		return 0;
	n = recv(f, b, length < (int) sizeof(b) ? length : (int) sizeof(b), 0);
	if (n <= 0)
		return FAILED_TO_READ;
	(*env)->SetByteArrayRegion(env, data, offset, (jsize) n, (jbyte *) b);
	return (jint) n;
}

/* Present while linked, or when the target stand-in accepts a connection. */
JNIEXPORT jboolean JNICALL Java_ti_usb_WindowsUSBApi_isDevicePresent(JNIEnv *env, jobject self)
{
	int probe;
	if (fd >= 0)
		return JNI_TRUE;
	if ((probe = target_connect(0)) < 0)
		return JNI_FALSE;
	close(probe);
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_ti_usb_WindowsUSBApi_getWritePacketSize(JNIEnv *env, jobject self)
{
	return 64;
}
