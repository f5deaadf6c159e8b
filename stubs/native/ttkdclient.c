/*
 * Stand-in for the maker's native client library "ttkdclient", which cannot be had.
 *
 * It implements only org.dordarix.base.jniclass.getdata(terminal, json): the request JSON is
 * POSTed over plain HTTP/1.0 to http://<TTKD_SERVER>/<terminal> (TTKD_SERVER is "host:port",
 * default 127.0.0.1:8088) and the reply body comes back as a Java String decoded as UTF-8.
 * When the server cannot be reached, or answers with a status other than 200, it returns "".
 * postdata and postfile are called by nothing and are left out.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define DEFAULT_SERVER "127.0.0.1:8088"

/* Connects to host:port; returns the socket or -1. */
static int open_socket(const char *server)
{
	char host[256];
	const char *colon = strrchr(server, ':');
	const char *port = colon ? colon + 1 : "80";
	size_t len = colon ? (size_t)(colon - server) : strlen(server);
	struct addrinfo hints, *res, *ai;
	int fd = -1;

	if (len == 0 || len >= sizeof host)
		return -1;
	memcpy(host, server, len);
	host[len] = '\0';

	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &res) != 0)
		return -1;
	for (ai = res; ai != NULL; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0)
			continue;
		struct timeval tv = { 30, 0 };
		setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
			break;
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	return fd;
}

static int send_all(int fd, const char *buf, size_t len)
{
	while (len > 0) {
		ssize_t n = send(fd, buf, len, 0);
		if (n <= 0)
			return -1;
		buf += n;
		len -= (size_t)n;
	}
	return 0;
}

/*
 * POSTs body to /path on server and reads the whole reply. Returns a malloc'd copy of the reply
 * body (its length in *body_len) when the status is 200, else NULL.
 */
static char *http_post(const char *server, const char *path, const char *body, size_t body_len,
		size_t *body_len_out)
{
	char head[1024];
	char *reply = NULL, *result = NULL;
	size_t size = 0, cap = 0;
	int fd, status = 0;

	fd = open_socket(server);
	if (fd < 0)
		return NULL;
	int n = snprintf(head, sizeof head,
			"POST /%s HTTP/1.0\r\n"
			"Host: %s\r\n"
			"Content-Type: application/json; charset=utf-8\r\n"
			"Content-Length: %zu\r\n"
			"Connection: close\r\n\r\n", path, server, body_len);
	if (n < 0 || (size_t)n >= sizeof head || send_all(fd, head, (size_t)n) != 0
			|| send_all(fd, body, body_len) != 0) {
		close(fd);
		return NULL;
	}
	for (;;) {
		if (size + 4096 > cap) {
			char *bigger = realloc(reply, cap = (cap ? cap * 2 : 8192));
			if (bigger == NULL)
				goto done;
			reply = bigger;
		}
		ssize_t got = recv(fd, reply + size, cap - size - 1, 0);
		if (got < 0)
			goto done;
		if (got == 0)
			break;
		size += (size_t)got;
	}
	reply[size] = '\0';

	/* "HTTP/1.x 200 ..." then headers, a blank line and the body (read to the end). */
	char *end = strstr(reply, "\r\n\r\n");
	if (sscanf(reply, "HTTP/%*s %d", &status) != 1 || status != 200 || end == NULL)
		goto done;
	end += 4;
	*body_len_out = size - (size_t)(end - reply);
	result = malloc(*body_len_out + 1);
	if (result != NULL) {
		memcpy(result, end, *body_len_out);
		result[*body_len_out] = '\0';
	}
done:
	close(fd);
	free(reply);
	return result;
}

/* new String(bytes, "UTF-8") */
static jstring utf8_string(JNIEnv *env, const char *bytes, size_t len)
{
	jclass string_class = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
	jbyteArray array = (*env)->NewByteArray(env, (jsize)len);
	jstring charset = (*env)->NewStringUTF(env, "UTF-8");
	(*env)->SetByteArrayRegion(env, array, 0, (jsize)len, (const jbyte *)bytes);
	return (jstring)(*env)->NewObject(env, string_class, init, array, charset);
}

/* The UTF-8 bytes of s, as s.getBytes("UTF-8") gives them (malloc'd), length in *len. */
static char *utf8_bytes(JNIEnv *env, jstring s, size_t *len)
{
	jclass string_class = (*env)->FindClass(env, "java/lang/String");
	jmethodID get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
	jstring charset = (*env)->NewStringUTF(env, "UTF-8");
	jbyteArray array = (jbyteArray)(*env)->CallObjectMethod(env, s, get_bytes, charset);
	if (array == NULL || (*env)->ExceptionCheck(env))
		return NULL;
	*len = (size_t)(*env)->GetArrayLength(env, array);
	char *bytes = malloc(*len + 1);
	if (bytes != NULL) {
		(*env)->GetByteArrayRegion(env, array, 0, (jsize)*len, (jbyte *)bytes);
		bytes[*len] = '\0';
	}
	return bytes;
}

JNIEXPORT jstring JNICALL Java_org_dordarix_base_jniclass_getdata(JNIEnv *env, jobject self,
		jstring terminal, jstring json)
{
	const char *server = getenv("TTKD_SERVER");
	size_t path_len = 0, body_len = 0, reply_len = 0;
	char *path, *body, *reply = NULL;
	jstring result;

	(void)self;
	if (server == NULL || *server == '\0')
		server = DEFAULT_SERVER;
	if (terminal == NULL || json == NULL)
		return utf8_string(env, "", 0);
	path = utf8_bytes(env, terminal, &path_len);
	body = utf8_bytes(env, json, &body_len);
	if (path != NULL && body != NULL)
		reply = http_post(server, path, body, body_len, &reply_len);
	free(path);
	free(body);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	if (reply == NULL)
		return utf8_string(env, "", 0);
	result = utf8_string(env, reply, reply_len);
	free(reply);
	return result;
}
