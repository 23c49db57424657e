/*
 * The native half of com.obvodex.Validator: the validation steps and their requests to the validation
 * server, the groups of two tags on one product, and the package signature. There is one Validator, so
 * the state lives in statics; Java is reached through the Validator instance each call is given.
 */
#include <jni.h>
#include <netdb.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define TEXT 512
#define BODY 4096

enum { MODE_TAG, MODE_QR };

static int initialized;
static int mode, steps;
static int last_error;
static char qr_code[TEXT];
static char tid_hex[TEXT];
static unsigned char pwd[4];
static unsigned char new_mb[16];

/* The last final reply */
static int result_code, result_state;
static char result_url[TEXT], result_group[TEXT], result_batch[TEXT], result_box[TEXT], result_curl[TEXT];
static jchar result_next;

/* Two tags on one product: the first tag's group, tid and code, kept until the second one is checked */
static int group_pending, more_tag, has_group, group_valid, group_code;
static char group_id[TEXT], group_tid[TEXT], group_url[TEXT];

/* ---- Java side ---- */

static jboolean exception_cleared(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return JNI_FALSE;
    (*env)->ExceptionClear(env);
    return JNI_TRUE;
}

static jmethodID method(JNIEnv *env, jobject thiz, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    exception_cleared(env);
    return id;
}

static jobject call_object(JNIEnv *env, jobject thiz, const char *name, const char *sig, ...)
{
    jmethodID id = method(env, thiz, name, sig);
    jobject result = NULL;
    va_list args;
    va_start(args, sig);
    if (id)
        result = (*env)->CallObjectMethodV(env, thiz, id, args);
    va_end(args);
    return exception_cleared(env) ? NULL : result;
}


static void copy_string(JNIEnv *env, jstring s, char *out, size_t size)
{
    out[0] = '\0';
    if (s == NULL)
        return;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars) {
        snprintf(out, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    (*env)->DeleteLocalRef(env, s);
}

static void call_string(JNIEnv *env, jobject thiz, const char *name, char *out, size_t size)
{
    copy_string(env, call_object(env, thiz, name, "()Ljava/lang/String;"), out, size);
}

/* A byte array as lowercase hex through Validator.bytesToHexString; 0 when the array is null. */
static int to_hex(JNIEnv *env, jobject thiz, jbyteArray bytes, char *out, size_t size)
{
    out[0] = '\0';
    if (bytes == NULL)
        return 0;
    copy_string(env, call_object(env, thiz, "bytesToHexString", "([B)Ljava/lang/String;", bytes), out, size);
    (*env)->DeleteLocalRef(env, bytes);
    return 1;
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *data, int length)
{
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) data);
    return bytes;
}

/* A Validator method that takes the bytes, such as authenticate or writeMB; false on an exception. */
static jboolean call_boolean(JNIEnv *env, jobject thiz, const char *name, const unsigned char *data, int length)
{
    jmethodID id = method(env, thiz, name, "([B)Z");
    jbyteArray arg = new_bytes(env, data, length);
    jboolean result = id ? (*env)->CallBooleanMethod(env, thiz, id, arg) : JNI_FALSE;
    (*env)->DeleteLocalRef(env, arg);
    return exception_cleared(env) ? JNI_FALSE : result;
}

static void say(JNIEnv *env, jobject thiz, const char *format, ...)
{
    char message[TEXT];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jmethodID id = method(env, thiz, "log", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, message);
    if (id)
        (*env)->CallVoidMethod(env, thiz, id, text);
    exception_cleared(env);
    (*env)->DeleteLocalRef(env, text);
}

static double gps(JNIEnv *env, const char *name)
{
    jclass cls = (*env)->FindClass(env, "com/obvodex/AndroidGPS");
    if (exception_cleared(env) || cls == NULL)
        return 0;
    jfieldID id = (*env)->GetStaticFieldID(env, cls, name, "D");
    double value = (id && !exception_cleared(env)) ? (*env)->GetStaticDoubleField(env, cls, id) : 0;
    exception_cleared(env);
    (*env)->DeleteLocalRef(env, cls);
    return value;
}

/* ---- Wire format ---- */

/* Appends "?key=value" or "&key=value" to a request, the value percent-encoded. */
static void add(char *request, size_t size, const char *key, const char *value)
{
    size_t n = strlen(request);
    n += snprintf(request + n, size - n, "%c%s=", strchr(request, '?') ? '&' : '?', key);
    for (const unsigned char *c = (const unsigned char *) value; *c && n + 4 < size; c++) {
        if ((*c >= 'a' && *c <= 'z') || (*c >= 'A' && *c <= 'Z') || (*c >= '0' && *c <= '9') || strchr("-_.~", *c))
            request[n++] = *c;
        else
            n += snprintf(request + n, size - n, "%%%02X", *c);
    }
    request[n] = '\0';
}

/* The value of "key=value" in a reply body, one pair a line; 0 when the key is missing. */
static int get(const char *body, const char *key, char *out, size_t size)
{
    size_t length = strlen(key);
    for (const char *line = body; line && *line; line = strchr(line, '\n') ? strchr(line, '\n') + 1 : NULL) {
        if (strncmp(line, key, length) == 0 && line[length] == '=') {
            const char *value = line + length + 1;
            size_t n = strcspn(value, "\r\n");
            snprintf(out, size, "%.*s", (int) (n < size ? n : size - 1), value);
            return 1;
        }
    }
    return 0;
}

static int unhex(const char *text, unsigned char *out, int length)
{
    if ((int) strlen(text) != length * 2)
        return 0;
    for (int i = 0; i < length; i++) {
        unsigned int b;
        if (sscanf(text + 2 * i, "%2x", &b) != 1)
            return 0;
        out[i] = (unsigned char) b;
    }
    return 1;
}

enum { SENT, NOT_CONNECTED, BROKEN, BAD_STATUS };

/* GET request HTTP/1.0 to Validator's _addr:_port; the reply's body goes to body. */
static int http_get(JNIEnv *env, jobject thiz, const char *request, char *body, size_t size)
{
    char host[TEXT], port[16], buffer[BODY + TEXT];
    jclass cls = (*env)->GetObjectClass(env, thiz);
    copy_string(env, (*env)->GetObjectField(env, thiz, (*env)->GetFieldID(env, cls, "_addr", "Ljava/lang/String;")),
                host, sizeof host);
    snprintf(port, sizeof port, "%u",
             (unsigned short) (*env)->GetShortField(env, thiz, (*env)->GetFieldID(env, cls, "_port", "S")));
    (*env)->DeleteLocalRef(env, cls);

    struct addrinfo hints = { 0 }, *found = NULL;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &found) != 0)
        return NOT_CONNECTED;
    int fd = -1;
    for (struct addrinfo *a = found; a && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(found);
    if (fd < 0)
        return NOT_CONNECTED;

    struct timeval timeout = { 10, 0 };
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
    int length = snprintf(buffer, sizeof buffer, "GET %s HTTP/1.0\r\nHost: %s\r\nConnection: close\r\n\r\n", request, host);
    for (int sent = 0, n; sent < length; sent += n) {
        if ((n = send(fd, buffer + sent, length - sent, MSG_NOSIGNAL)) <= 0) {
            close(fd);
            return BROKEN;
        }
    }
    size_t received = 0;
    ssize_t n;
    while (received < sizeof buffer - 1 && (n = recv(fd, buffer + received, sizeof buffer - 1 - received, 0)) > 0)
        received += n;
    close(fd);
    buffer[received] = '\0';

    int status = 0;
    char *start = strstr(buffer, "\r\n\r\n");
    if (n < 0 || start == NULL || sscanf(buffer, "HTTP/%*s %d", &status) != 1)
        return BROKEN;
    snprintf(body, size, "%s", start + 4);
    return status == 200 ? SENT : BAD_STATUS;
}

static void keep_result(const char *body)
{
    char text[TEXT];
    result_code = get(body, "code", text, sizeof text) ? atoi(text) : 0;
    result_state = get(body, "state", text, sizeof text) ? atoi(text) : 0;
    result_next = get(body, "next", text, sizeof text) ? (jchar) text[0] : 0;
    if (!get(body, "url", result_url, TEXT)) result_url[0] = '\0';
    if (!get(body, "group", result_group, TEXT)) result_group[0] = '\0';
    if (!get(body, "batch", result_batch, TEXT)) result_batch[0] = '\0';
    if (!get(body, "box", result_box, TEXT)) result_box[0] = '\0';
    if (!get(body, "curl", result_curl, TEXT)) result_curl[0] = '\0';
}

/*
 * Sends one step's request. Returns 1 with the reply in body, or 0 with last_error set: 551 when the
 * server can't be reached, the step's own code when the connection breaks or the status isn't 200, the
 * reply's err, or -1 when the reply's code says the tag or code is not genuine.
 */
static int ask(JNIEnv *env, jobject thiz, const char *request, int broken, int bad_status, char *body, size_t size)
{
    char text[TEXT];
    say(env, thiz, "GET %s", request);
    switch (http_get(env, thiz, request, body, size)) {
    case NOT_CONNECTED: last_error = 551; return 0;
    case BROKEN: last_error = broken; return 0;
    case BAD_STATUS: last_error = bad_status; return 0;
    }
    if (get(body, "err", text, sizeof text)) {
        last_error = atoi(text);
        return 0;
    }
    if (get(body, "code", text, sizeof text) && atoi(text) <= 0) {
        keep_result(body);
        last_error = -1;
        return 0;
    }
    return 1;
}

/* ---- Steps ---- */

static int fail(int error)
{
    last_error = error;
    return 0;
}

static int tag_m1(JNIEnv *env, jobject thiz)
{
    char aid[TEXT], dev[TEXT], tel[TEXT], ver[TEXT], sig[TEXT], lat[64], lon[64], request[BODY], body[BODY], text[TEXT];
    if (!to_hex(env, thiz, call_object(env, thiz, "readTID", "()[B"), tid_hex, sizeof tid_hex))
        return fail(505);
    if (!to_hex(env, thiz, call_object(env, thiz, "readAID", "()[B"), aid, sizeof aid))
        return fail(501);
    call_string(env, thiz, "getDeviceId", dev, sizeof dev);
    call_string(env, thiz, "getMobileNumber", tel, sizeof tel);
    call_string(env, thiz, "getAppVersion", ver, sizeof ver);
    call_string(env, thiz, "getAppSignature", sig, sizeof sig);
    snprintf(lat, sizeof lat, "%.6f", gps(env, "latitude"));
    snprintf(lon, sizeof lon, "%.6f", gps(env, "longitude"));
    strcpy(request, "/m1");
    add(request, sizeof request, "tid", tid_hex);
    add(request, sizeof request, "aid", aid);
    add(request, sizeof request, "dev", dev);
    add(request, sizeof request, "tel", tel);
    add(request, sizeof request, "ver", ver);
    add(request, sizeof request, "sig", sig);
    add(request, sizeof request, "lat", lat);
    add(request, sizeof request, "lon", lon);
    if (!ask(env, thiz, request, 552, 203, body, sizeof body))
        return 0;
    if (!get(body, "pwd", text, sizeof text) || !unhex(text, pwd, sizeof pwd))
        return fail(208);
    return 1;
}

static int tag_ca(JNIEnv *env, jobject thiz)
{
    char ca[TEXT], request[BODY], body[BODY], text[TEXT];
    if (!to_hex(env, thiz, call_object(env, thiz, "readCA", "()[B"), ca, sizeof ca))
        return fail(502);
    strcpy(request, "/ca");
    add(request, sizeof request, "tid", tid_hex);
    add(request, sizeof request, "ca", ca);
    if (!ask(env, thiz, request, 553, 204, body, sizeof body))
        return 0;
    return get(body, "ok", text, sizeof text) ? 1 : fail(209);
}

static int tag_vu(JNIEnv *env, jobject thiz)
{
    char mb[TEXT], request[BODY], body[BODY], text[TEXT];
    if (!call_boolean(env, thiz, "authenticate", pwd, sizeof pwd))
        return fail(212);
    if (!to_hex(env, thiz, call_object(env, thiz, "readMB", "()[B"), mb, sizeof mb))
        return fail(504);
    strcpy(request, "/vu");
    add(request, sizeof request, "tid", tid_hex);
    add(request, sizeof request, "mb", mb);
    if (!ask(env, thiz, request, 554, 205, body, sizeof body))
        return 0;
    if (!get(body, "mb", text, sizeof text) || !unhex(text, new_mb, sizeof new_mb))
        return fail(210);
    return call_boolean(env, thiz, "writeMB", new_mb, sizeof new_mb) ? 1 : fail(202);
}

static int tag_cm(JNIEnv *env, jobject thiz)
{
    char mb[TEXT], request[BODY], body[BODY], text[TEXT];
    to_hex(env, thiz, new_bytes(env, new_mb, sizeof new_mb), mb, sizeof mb);
    strcpy(request, "/cm");
    add(request, sizeof request, "tid", tid_hex);
    add(request, sizeof request, "mb", mb);
    if (!ask(env, thiz, request, 555, 206, body, sizeof body))
        return 0;
    if (!get(body, "code", text, sizeof text))
        return fail(211);
    keep_result(body);
    if (group_pending) {
        has_group = 1;
        group_valid = strcmp(result_group, group_id) == 0 && strcmp(tid_hex, group_tid) != 0;
        group_code = result_code < group_code ? result_code : group_code;
        snprintf(group_url, sizeof group_url, "%s", result_url);
    } else if (result_group[0] && result_next) {
        group_pending = more_tag = 1;
        group_code = result_code;
        snprintf(group_id, sizeof group_id, "%s", result_group);
        snprintf(group_tid, sizeof group_tid, "%s", tid_hex);
    }
    return 1;
}

static int qr_va(JNIEnv *env, jobject thiz)
{
    char request[BODY], body[BODY], text[TEXT];
    strcpy(request, "/va");
    add(request, sizeof request, "code", qr_code);
    if (!ask(env, thiz, request, 556, 301, body, sizeof body))
        return 0;
    if (!get(body, "code", text, sizeof text))
        return fail(302);
    keep_result(body);
    return 1;
}

static void clear_run(void)
{
    last_error = 0;
    keep_result("");
}

/* ---- Validator's native methods ---- */

JNIEXPORT void JNICALL Java_com_obvodex_Validator_resetGroup(JNIEnv *env, jobject thiz)
{
    group_pending = more_tag = has_group = group_valid = group_code = 0;
    group_id[0] = group_tid[0] = group_url[0] = '\0';
}

JNIEXPORT void JNICALL Java_com_obvodex_Validator_initialize(JNIEnv *env, jobject thiz)
{
    initialized = 1;
    Java_com_obvodex_Validator_resetGroup(env, thiz);
}

JNIEXPORT jboolean JNICALL Java_com_obvodex_Validator_initTagValidator(JNIEnv *env, jobject thiz)
{
    if (!initialized)
        return JNI_FALSE;
    clear_run();
    more_tag = 0;
    mode = MODE_TAG;
    steps = 4;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obvodex_Validator_initQrValidator(JNIEnv *env, jobject thiz, jstring code)
{
    if (!initialized || code == NULL || (*env)->GetStringLength(env, code) == 0)
        return JNI_FALSE;
    clear_run();
    copy_string(env, code, qr_code, sizeof qr_code);
    mode = MODE_QR;
    steps = 1;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_obvodex_Validator_stepCount(JNIEnv *env, jobject thiz)
{
    return steps;
}

JNIEXPORT jboolean JNICALL Java_com_obvodex_Validator_step(JNIEnv *env, jobject thiz, jint index)
{
    static int (*const tag_steps[])(JNIEnv *, jobject) = { tag_m1, tag_ca, tag_vu, tag_cm };
    if (last_error != 0 || index < 0 || index >= steps)
        return JNI_FALSE;
    int done = mode == MODE_QR ? qr_va(env, thiz) : tag_steps[index](env, thiz);
    if (!done)
        say(env, thiz, "step %d failed: %d", index, last_error);
    return done ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_obvodex_Validator_hasError(JNIEnv *env, jobject thiz) { return last_error != 0; }
JNIEXPORT jint JNICALL Java_com_obvodex_Validator_lastError(JNIEnv *env, jobject thiz) { return last_error; }
JNIEXPORT jint JNICALL Java_com_obvodex_Validator_resultCode(JNIEnv *env, jobject thiz) { return result_code; }
JNIEXPORT jint JNICALL Java_com_obvodex_Validator_state(JNIEnv *env, jobject thiz) { return result_state; }
JNIEXPORT jchar JNICALL Java_com_obvodex_Validator_nextTagId(JNIEnv *env, jobject thiz) { return result_next; }
JNIEXPORT jstring JNICALL Java_com_obvodex_Validator_resultUrl(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, result_url); }
JNIEXPORT jstring JNICALL Java_com_obvodex_Validator_groupId(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, result_group); }
JNIEXPORT jstring JNICALL Java_com_obvodex_Validator_batchNum(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, result_batch); }
JNIEXPORT jstring JNICALL Java_com_obvodex_Validator_boxNum(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, result_box); }
JNIEXPORT jstring JNICALL Java_com_obvodex_Validator_certificateUrl(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, result_curl); }
JNIEXPORT jboolean JNICALL Java_com_obvodex_Validator_hasMoreTag(JNIEnv *env, jobject thiz) { return more_tag; }
JNIEXPORT jboolean JNICALL Java_com_obvodex_Validator_hasGroup(JNIEnv *env, jobject thiz) { return has_group; }
JNIEXPORT jboolean JNICALL Java_com_obvodex_Validator_validateGroup(JNIEnv *env, jobject thiz) { return group_valid; }
JNIEXPORT jint JNICALL Java_com_obvodex_Validator_groupResultCode(JNIEnv *env, jobject thiz) { return group_code; }
JNIEXPORT jstring JNICALL Java_com_obvodex_Validator_groupResultUrl(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, group_url); }

/* FNV-1a 64 of the file's bytes as 16 lowercase hex digits; "" when the file can't be read. */
JNIEXPORT jstring JNICALL Java_com_obvodex_Validator_signature(JNIEnv *env, jobject thiz, jstring path)
{
    char name[TEXT * 2], text[17] = "";
    copy_string(env, path, name, sizeof name);
    FILE *file = name[0] ? fopen(name, "rb") : NULL;
    if (file) {
        unsigned long long hash = 0xcbf29ce484222325ULL;
        int c;
        while ((c = fgetc(file)) != EOF)
            hash = (hash ^ (unsigned char) c) * 0x100000001b3ULL;
        if (!ferror(file))
            snprintf(text, sizeof text, "%016llx", hash);
        fclose(file);
    }
    return (*env)->NewStringUTF(env, text);
}
