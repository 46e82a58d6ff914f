/* Stand-in for the Windows UART driver library ti_UARTApi: the COM port is a TCP link to the target stand-in. */
#include <jni.h>
#include "target_link.h"

#define LL_NOT_READY -1
#define LL_READY 1

static int fd = -1;

JNIEXPORT jint JNICALL Java_ti_uart_WindowsUARTApi_connect(JNIEnv *env, jobject self,
	jint comPort, jint baudRate, jint dataBits, jint parity, jint stopBits, jint flowControl)
{
	jmethodID changeStatus;
	if (fd >= 0)
		return LL_NOT_READY;
	fd = target_connect(comPort);
	if (fd < 0)
		return LL_NOT_READY;
	/* open() waits for this callback; its monitor is reentrant, so calling it here is safe */
	changeStatus = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "changeStatus", "(Z)V");
	(*env)->CallVoidMethod(env, self, changeStatus, JNI_TRUE);
	return LL_READY;
}

JNIEXPORT void JNICALL Java_ti_uart_WindowsUARTApi_disconnect(JNIEnv *env, jobject self)
{
	target_close(&fd);
}

JNIEXPORT jint JNICALL Java_ti_uart_WindowsUARTApi_writeN(JNIEnv *env, jobject self,
	jbyteArray buf, jint offset, jint len)
{
	char b[4096];
	int done = 0;
	while (done < len) {
		int n = len - done < (int) sizeof(b) ? len - done : (int) sizeof(b);
		int f = fd;
		(*env)->GetByteArrayRegion(env, buf, offset + done, n, (jbyte *) b);
		if (f < 0 || target_write_all(f, b, n) < 0)
			return LL_NOT_READY;
		done += n;
	}
	return done;
}

/* Blocks until at least one byte has arrived; -1 once the link is closed or lost. */
JNIEXPORT jint JNICALL Java_ti_uart_WindowsUARTApi_readN(JNIEnv *env, jobject self,
	jbyteArray buf, jint offset, jint len)
{
	char b[4096];
	ssize_t n;
	int f, rc = 0;
	while (rc == 0) {
		if ((f = fd) < 0)
			return LL_NOT_READY;
		rc = target_wait(f, 200);
	}
	if (rc < 0 || fd < 0)
		return LL_NOT_READY;
	n = recv(f, b, len < (int) sizeof(b) ? len : (int) sizeof(b), 0);
	if (n <= 0)
		return LL_NOT_READY;
	(*env)->SetByteArrayRegion(env, buf, offset, (jsize) n, (jbyte *) b);
	return (jint) n;
}
