/* Stand-in helper for the driver stand-ins: opens the TCP link to the target stand-in. */
#ifndef TARGET_LINK_H
#define TARGET_LINK_H

#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

/* Connects to host:port from the environment variable TARGET_ADDR, else to
   127.0.0.1:(4700 + port); returns the socket or -1. */
static int target_connect(int port)
{
	char host[256], service[16];
	const char *addr = getenv("TARGET_ADDR");
	const char *colon = addr ? strrchr(addr, ':') : NULL;
	struct addrinfo hints, *res, *ai;
	int fd = -1;

	if (colon && colon - addr < (int) sizeof(host)) {
		memcpy(host, addr, colon - addr);
		host[colon - addr] = 0;
		snprintf(service, sizeof(service), "%s", colon + 1);
	} else {
		strcpy(host, "127.0.0.1");
		snprintf(service, sizeof(service), "%d", 4700 + port);
	}
	memset(&hints, 0, sizeof(hints));
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, service, &hints, &res) != 0)
		return -1;
	for (ai = res; ai && fd < 0; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
			close(fd);
			fd = -1;
		}
	}
	freeaddrinfo(res);
	return fd;
}

/* Waits up to ms for data on fd: 1 readable, 0 timeout, -1 error. */
static int target_wait(int fd, int ms)
{
	struct pollfd p;
	int rc;
	p.fd = fd;
	p.events = POLLIN;
	rc = poll(&p, 1, ms);
	return rc < 0 ? -1 : rc;
}

/* Writes all n bytes; 0 or -1. */
static int target_write_all(int fd, const char *b, int n)
{
	while (n > 0) {
		ssize_t w = send(fd, b, n, MSG_NOSIGNAL);
		if (w <= 0)
			return -1;
		b += w;
		n -= w;
	}
	return 0;
}

/* Ends the link and wakes a reader blocked on it. */
static void target_close(int *fd)
{
	int f = *fd;
	*fd = -1;
	if (f >= 0) {
		shutdown(f, SHUT_RDWR);
		close(f);
	}
}

#endif
