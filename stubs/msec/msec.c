/*
 * Stand-in for the native library `msec`, the SDK's crypto core, which no registry serves.
 * Written from its callers in MSecClient and CrashReporter only; OpenSSL's libcrypto does the
 * cryptography. Settings come from Java system properties:
 *   msec.hosts   comma-separated hosts whose http(s) URLs are protected (encrypted bodies,
 *                protected HTML, crash reports allowed)
 *   msec.header  name of the header that carries the request token
 *   msec.secret  the secret that keys every hash and cipher (a built-in one when unset)
 * A sealed block is "MS", a 12-byte nonce, the ChaCha20 ciphertext and a 32-byte HMAC-SHA256 tag:
 * 46 bytes over the plain bytes, one block for every started 8192 plain bytes.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <pthread.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <openssl/crypto.h>

#define BLOCK 8192
#define NONCE 12
#define TAG 32
#define OVERHEAD (2 + NONCE + TAG)
#define MARK "<!--MSEC:"
#define MAX_KN 32

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char stored_token[512];
static char ui_path[1024];
static int collection_pending;
static unsigned long header_counter;
static jobject kept_object;
static char kn_labels[MAX_KN][256];
static char kn_urls[MAX_KN][1024];
static int kn_count;

/* ---- helpers ---- */

static void setting(JNIEnv *env, const char *name, const char *fallback, char *out, size_t size)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, sys, get,
                                                            (*env)->NewStringUTF(env, name));
    const char *text = fallback;
    if (value != NULL)
        text = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(out, size, "%s", text);
    if (value != NULL)
        (*env)->ReleaseStringUTFChars(env, value, text);
}

/* A Java string as a malloc'd C string ("" for null). */
static char *cstr(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return strdup("");
    const char *t = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(t);
    (*env)->ReleaseStringUTFChars(env, s, t);
    return r;
}

/* HMAC-SHA256 of part1 and part2 under the secret and a label. */
static void keyed_hash(JNIEnv *env, const char *label, const unsigned char *part1, size_t len1,
                       const unsigned char *part2, size_t len2, unsigned char out[32])
{
    char secret[256];
    unsigned int n = 32;
    setting(env, "msec.secret", "msec-stand-in-secret", secret, sizeof secret);
    size_t labellen = strlen(label) + 1;
    unsigned char *text = malloc(labellen + len1 + len2 + 1);
    memcpy(text, label, labellen);
    memcpy(text + labellen, part1, len1);
    if (part2 != NULL)
        memcpy(text + labellen + len1, part2, len2);
    else
        len2 = 0;
    HMAC(EVP_sha256(), secret, (int) strlen(secret), text, labellen + len1 + len2, out, &n);
    free(text);
}

static void to_hex(const unsigned char *data, size_t len, char *out)
{
    for (size_t i = 0; i < len; i++)
        sprintf(out + 2 * i, "%02x", data[i]);
}

/* Offsets of the host in a URL: [*begin, *end). Returns 0 when there is no "://". */
static int host_span(const char *url, size_t *begin, size_t *end)
{
    const char *sep = strstr(url, "://");
    if (sep == NULL)
        return 0;
    size_t b = (size_t) (sep - url) + 3;
    size_t e = b + strcspn(url + b, "/?#");
    const char *at = memchr(url + b, '@', e - b);
    if (at != NULL)
        b = (size_t) (at - url) + 1;
    *begin = b;
    *end = e;
    return 1;
}

/* scheme://host[:port] of a URL, the part that keys its ciphers. */
static char *origin_of(const char *url)
{
    size_t b, e;
    if (!host_span(url, &b, &e))
        return strdup(url);
    char *r = strndup(url, e);
    return r;
}

/* http(s) URL whose host (without port) is in msec.hosts. */
static int protected_url(JNIEnv *env, const char *url)
{
    size_t b, e;
    if (strncasecmp(url, "http://", 7) != 0 && strncasecmp(url, "https://", 8) != 0)
        return 0;
    if (!host_span(url, &b, &e))
        return 0;
    size_t hostlen = e - b;
    const char *colon = memchr(url + b, ':', hostlen);
    if (url[b] == '[') {
        const char *close = memchr(url + b, ']', hostlen);
        colon = close == NULL ? NULL : memchr(close, ':', (size_t) (url + e - close));
    }
    if (colon != NULL)
        hostlen = (size_t) (colon - (url + b));
    char hosts[2048];
    setting(env, "msec.hosts", "", hosts, sizeof hosts);
    char *save = NULL;
    for (char *h = strtok_r(hosts, ",", &save); h != NULL; h = strtok_r(NULL, ",", &save)) {
        while (isspace((unsigned char) *h))
            h++;
        size_t n = strlen(h);
        while (n > 0 && isspace((unsigned char) h[n - 1]))
            n--;
        if (n == hostlen && strncasecmp(h, url + b, n) == 0)
            return 1;
    }
    return 0;
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *data, size_t len)
{
    jbyteArray r = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, r, 0, (jsize) len, (const jbyte *) data);
    return r;
}

static void cipher_keys(JNIEnv *env, const char *domain, const char *url,
                        unsigned char enc[32], unsigned char mac[32])
{
    char *origin = origin_of(url);
    keyed_hash(env, domain, (const unsigned char *) origin, strlen(origin),
               (const unsigned char *) "enc", 3, enc);
    keyed_hash(env, domain, (const unsigned char *) origin, strlen(origin),
               (const unsigned char *) "mac", 3, mac);
    free(origin);
}

static void chacha(const unsigned char key[32], const unsigned char nonce[NONCE],
                   const unsigned char *in, size_t len, unsigned char *out)
{
    unsigned char iv[16] = {0};
    int n = 0;
    memcpy(iv + 4, nonce, NONCE);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    EVP_EncryptInit_ex(ctx, EVP_chacha20(), NULL, key, iv);
    EVP_EncryptUpdate(ctx, out, &n, in, (int) len);
    EVP_CIPHER_CTX_free(ctx);
}

/* Seals data in blocks of 8192 bytes; 0 bytes give 0 bytes. */
static jbyteArray seal(JNIEnv *env, const char *domain, const char *url, jbyteArray data)
{
    if (data == NULL)
        return NULL;
    unsigned char enc[32], mac[32];
    cipher_keys(env, domain, url, enc, mac);
    size_t len = (size_t) (*env)->GetArrayLength(env, data);
    size_t blocks = (len + BLOCK - 1) / BLOCK;
    unsigned char *in = malloc(len + 1);
    unsigned char *out = malloc(len + blocks * OVERHEAD + 1);
    (*env)->GetByteArrayRegion(env, data, 0, (jsize) len, (jbyte *) in);
    size_t o = 0;
    for (size_t pos = 0; pos < len; pos += BLOCK) {
        size_t n = len - pos < BLOCK ? len - pos : BLOCK;
        unsigned char *block = out + o;
        unsigned int taglen = TAG;
        block[0] = 'M';
        block[1] = 'S';
        RAND_bytes(block + 2, NONCE);
        chacha(enc, block + 2, in + pos, n, block + 2 + NONCE);
        HMAC(EVP_sha256(), mac, 32, block, 2 + NONCE + n, block + 2 + NONCE + n, &taglen);
        o += n + OVERHEAD;
    }
    jbyteArray r = to_java(env, out, o);
    free(in);
    free(out);
    return r;
}

/* Opens sealed blocks; null when any block is cut, changed or sealed under another key. */
static jbyteArray unseal(JNIEnv *env, const char *domain, const char *url, jbyteArray data)
{
    if (data == NULL)
        return NULL;
    unsigned char enc[32], mac[32], tag[32];
    cipher_keys(env, domain, url, enc, mac);
    size_t len = (size_t) (*env)->GetArrayLength(env, data);
    unsigned char *in = malloc(len + 1);
    unsigned char *out = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, data, 0, (jsize) len, (jbyte *) in);
    size_t o = 0;
    jbyteArray r = NULL;
    for (size_t pos = 0; pos < len;) {
        size_t n = len - pos < BLOCK + OVERHEAD ? len - pos : BLOCK + OVERHEAD;
        unsigned char *block = in + pos;
        unsigned int taglen = TAG;
        if (n <= OVERHEAD || block[0] != 'M' || block[1] != 'S')
            goto done;
        n -= OVERHEAD;
        HMAC(EVP_sha256(), mac, 32, block, 2 + NONCE + n, tag, &taglen);
        if (CRYPTO_memcmp(tag, block + 2 + NONCE + n, TAG) != 0)
            goto done;
        chacha(enc, block + 2, block + 2 + NONCE, n, out + o);
        o += n;
        pos += n + OVERHEAD;
    }
    r = to_java(env, out, o);
done:
    free(in);
    free(out);
    return r;
}

static jbyteArray seal_for(JNIEnv *env, const char *domain, jstring url, jbyteArray data)
{
    char *u = cstr(env, url);
    jbyteArray r = seal(env, domain, u, data);
    free(u);
    return r;
}

static jbyteArray unseal_for(JNIEnv *env, const char *domain, jstring url, jbyteArray data)
{
    char *u = cstr(env, url);
    jbyteArray r = unseal(env, domain, u, data);
    free(u);
    return r;
}

/* The request token: "<counter>-<flag>-<32 hex digits keyed over URL, flag and counter>". */
static void token_mac(JNIEnv *env, const char *url, unsigned long counter, int flag, char hex[33])
{
    unsigned char h[32];
    char text[64];
    int n = snprintf(text, sizeof text, "%lu-%d", counter, flag);
    keyed_hash(env, "header", (const unsigned char *) url, strlen(url),
               (const unsigned char *) text, (size_t) n, h);
    to_hex(h, 16, hex);
}

static jstring json_app_info(JNIEnv *env, const char *package, const char *label)
{
    const char *parts[2] = {package, label};
    size_t cap = 64 + 6 * (strlen(package) + strlen(label));
    char *out = malloc(cap);
    size_t o = 0;
    o += (size_t) sprintf(out + o, "{\"packageName\":\"");
    for (int p = 0; p < 2; p++) {
        for (const unsigned char *c = (const unsigned char *) parts[p]; *c; c++) {
            if (*c == '"' || *c == '\\')
                o += (size_t) sprintf(out + o, "\\%c", *c);
            else if (*c < 0x20)
                o += (size_t) sprintf(out + o, "\\u%04x", *c);
            else
                out[o++] = (char) *c;
        }
        o += (size_t) sprintf(out + o, p == 0 ? "\",\"appName\":\"" : "\"}");
    }
    out[o] = 0;
    jstring r = (*env)->NewStringUTF(env, out);
    free(out);
    return r;
}

static jobject static_field(JNIEnv *env, const char *name, const char *sig)
{
    jclass cls = (*env)->FindClass(env, "com/valvivik/MSecClient");
    return (*env)->GetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, name, sig));
}

static char *package_name(JNIEnv *env)
{
    jobject context = static_field(env, "appContext", "Landroid/content/Context;");
    if (context == NULL)
        return strdup("");
    jclass cls = (*env)->GetObjectClass(env, context);
    jmethodID get = (*env)->GetMethodID(env, cls, "getPackageName", "()Ljava/lang/String;");
    return cstr(env, (jstring) (*env)->CallObjectMethod(env, context, get));
}

/* ---- MSecClient's natives ---- */

#define FN(name) Java_com_valvivik_MSecClient__1##name

JNIEXPORT jstring JNICALL FN(ts_1getAppInfoForJs)(JNIEnv *env, jclass cls)
{
    char *package = package_name(env);
    char *label = cstr(env, (jstring) static_field(env, "appName", "Ljava/lang/String;"));
    jstring r = json_app_info(env, package, label);
    free(package);
    free(label);
    return r;
}

JNIEXPORT void JNICALL FN(ts_1updateUiData)(JNIEnv *env, jclass cls, jstring path)
{
    char *p = cstr(env, path);
    pthread_mutex_lock(&lock);
    snprintf(ui_path, sizeof ui_path, "%s", p);
    pthread_mutex_unlock(&lock);
    free(p);
}

/* getVersion */
JNIEXPORT jstring JNICALL FN(8d02b47ac756bdb500d06c0452d9b0d827)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "1.0-stand-in");
}

/* sendObject: keeps the object handed to the core. */
JNIEXPORT void JNICALL FN(590fc1933cdc95e3893429ef4c81844a23)(JNIEnv *env, jclass cls, jobject obj)
{
    jobject ref = obj == NULL ? NULL : (*env)->NewGlobalRef(env, obj);
    pthread_mutex_lock(&lock);
    jobject old = kept_object;
    kept_object = ref;
    pthread_mutex_unlock(&lock);
    if (old != NULL)
        (*env)->DeleteGlobalRef(env, old);
}

/* SDK uid: 16 hex digits keyed over the package name. */
JNIEXPORT jstring JNICALL FN(60159906802df5928b4151ebb2aee5f715)(JNIEnv *env, jclass cls)
{
    unsigned char h[32];
    char hex[65];
    char *package = package_name(env);
    keyed_hash(env, "uid", (const unsigned char *) package, strlen(package), NULL, 0, h);
    free(package);
    to_hex(h, 8, hex);
    return (*env)->NewStringUTF(env, hex);
}

/* data collection pending flag */
JNIEXPORT void JNICALL FN(c388aa555e1be25c3fae68bf0c9c532926)(JNIEnv *env, jclass cls, jboolean pending)
{
    collection_pending = pending ? 1 : 0;
}

/* is collection active: not while it is pending */
JNIEXPORT jboolean JNICALL FN(27bc90bc40c0cc7ce5fdbc7f6941e1ef5)(JNIEnv *env, jclass cls)
{
    return collection_pending ? JNI_FALSE : JNI_TRUE;
}

/* may the URL's traffic be encrypted */
JNIEXPORT jboolean JNICALL FN(fea1a2e326db704821a97d0c33a29e9521)(JNIEnv *env, jclass cls, jstring url)
{
    char *u = cstr(env, url);
    jboolean r = protected_url(env, u) ? JNI_TRUE : JNI_FALSE;
    free(u);
    return r;
}

/* core start: seeds the random source; true when it is ready */
JNIEXPORT jboolean JNICALL FN(94bdc9e25109b596d878ea1b9d8b9a6c0)(JNIEnv *env, jclass cls)
{
    return RAND_status() == 1 ? JNI_TRUE : JNI_FALSE;
}

/* the protectKN entry whose URL starts the given one, or -1 */
static int kn_find(const char *url)
{
    for (int i = kn_count - 1; i >= 0; i--)
        if (kn_urls[i][0] != 0 && strncmp(url, kn_urls[i], strlen(kn_urls[i])) == 0)
            return i;
    return -1;
}

/* isSpecialUrl */
JNIEXPORT jboolean JNICALL FN(4dfa44ca9b6f0b49d5104243d52bd6e119)(JNIEnv *env, jclass cls, jstring url)
{
    char *u = cstr(env, url);
    pthread_mutex_lock(&lock);
    jboolean r = kn_find(u) >= 0 ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    free(u);
    return r;
}

/* protectKN(label, url): remembers the label for URLs that start with url */
JNIEXPORT void JNICALL FN(5a8090a622a0bbf39265a8dcea4fa6f425)(JNIEnv *env, jclass cls, jstring label, jstring url)
{
    char *l = cstr(env, label);
    char *u = cstr(env, url);
    pthread_mutex_lock(&lock);
    int i = kn_find(u);
    if (i < 0 || strcmp(kn_urls[i], u) != 0)
        i = kn_count < MAX_KN ? kn_count++ : MAX_KN - 1;
    snprintf(kn_labels[i], sizeof kn_labels[i], "%s", l);
    snprintf(kn_urls[i], sizeof kn_urls[i], "%s", u);
    pthread_mutex_unlock(&lock);
    free(l);
    free(u);
}

/* the label protectKN stored for the URL, or "" */
JNIEXPORT jstring JNICALL FN(31f75d33a8bf72c8b869fdcf4d4eeba913)(JNIEnv *env, jclass cls, jstring url)
{
    char label[256] = "";
    char *u = cstr(env, url);
    pthread_mutex_lock(&lock);
    int i = kn_find(u);
    if (i >= 0)
        snprintf(label, sizeof label, "%s", kn_labels[i]);
    pthread_mutex_unlock(&lock);
    free(u);
    return (*env)->NewStringUTF(env, label);
}

/* Length of the protected-HTML mark at the start of data, 0 when it is absent or does not verify. */
static size_t html_mark(JNIEnv *env, const unsigned char *data, size_t len)
{
    size_t head = strlen(MARK) + 64 + 4;
    unsigned char h[32];
    char hex[65];
    if (len < head || memcmp(data, MARK, strlen(MARK)) != 0 || memcmp(data + head - 4, "-->\n", 4) != 0)
        return 0;
    keyed_hash(env, "html", data + head, len - head, NULL, 0, h);
    to_hex(h, 32, hex);
    return memcmp(hex, data + strlen(MARK), 64) == 0 ? head : 0;
}

static unsigned char *bytes_of(JNIEnv *env, jbyteArray data, size_t *len)
{
    *len = (size_t) (*env)->GetArrayLength(env, data);
    unsigned char *b = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, data, 0, (jsize) *len, (jbyte *) b);
    return b;
}

/* isSpecialFile: is the data HTML in the protected form */
JNIEXPORT jboolean JNICALL FN(5189ac3000622c802913362b79675e0122)(JNIEnv *env, jclass cls, jbyteArray data)
{
    if (data == NULL)
        return JNI_FALSE;
    size_t len;
    unsigned char *b = bytes_of(env, data, &len);
    jboolean r = html_mark(env, b, len) > 0 ? JNI_TRUE : JNI_FALSE;
    free(b);
    return r;
}

/* protectHtmlData: the HTML behind a mark that holds its keyed hash; protected data stays as it is */
JNIEXPORT jbyteArray JNICALL FN(86688b0c27aa8efab34d6fa61e043bf728)(JNIEnv *env, jclass cls, jbyteArray data)
{
    size_t len;
    unsigned char *b = bytes_of(env, data, &len);
    if (html_mark(env, b, len) > 0) {
        free(b);
        return data;
    }
    size_t head = strlen(MARK) + 64 + 4;
    unsigned char h[32];
    unsigned char *out = malloc(head + len + 1);
    keyed_hash(env, "html", b, len, NULL, 0, h);
    memcpy(out, MARK, strlen(MARK));
    to_hex(h, 32, (char *) out + strlen(MARK));
    memcpy(out + head - 4, "-->\n", 4);
    memcpy(out + head, b, len);
    jbyteArray r = to_java(env, out, head + len);
    free(b);
    free(out);
    return r;
}

/* crash report header encryption */
JNIEXPORT jbyteArray JNICALL FN(17763e1ae2539125cd86916a64b6b78b16)(JNIEnv *env, jclass cls, jbyteArray data)
{
    return seal(env, "crash", "", data);
}

/* createMPassCoreHttpManager: an instance of cls, by its (Context) or its no-argument constructor */
JNIEXPORT jobject JNICALL FN(68c6cd1e8b9a8afd7692f3525e05664529)(JNIEnv *env, jclass self, jobject context, jclass cls)
{
    if (cls == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "class");
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Landroid/content/Context;)V");
    if (init != NULL)
        return (*env)->NewObject(env, cls, init, context);
    (*env)->ExceptionClear(env);
    init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    return init == NULL ? NULL : (*env)->NewObject(env, cls, init);
}

/* auth token: keyed over the token stored by _5f12a7... and the given one */
JNIEXPORT jstring JNICALL FN(8b1a37775e26e41244c425194a838bfc20)(JNIEnv *env, jclass cls, jstring token)
{
    unsigned char h[32];
    char hex[65];
    char stored[512];
    char *t = cstr(env, token);
    pthread_mutex_lock(&lock);
    snprintf(stored, sizeof stored, "%s", stored_token);
    pthread_mutex_unlock(&lock);
    keyed_hash(env, "auth", (const unsigned char *) stored, strlen(stored) + 1,
               (const unsigned char *) t, strlen(t), h);
    free(t);
    to_hex(h, 32, hex);
    return (*env)->NewStringUTF(env, hex);
}

/* header key */
JNIEXPORT jstring JNICALL FN(c42c15a23f19b6314270c25760c46d9c17)(JNIEnv *env, jclass cls)
{
    char name[256];
    setting(env, "msec.header", "", name, sizeof name);
    return (*env)->NewStringUTF(env, name);
}

/* SDK info: version, uid, package and UI data path */
JNIEXPORT jstring JNICALL FN(e0fed21d317aca617b80bb3778e93bbb18)(JNIEnv *env, jclass cls)
{
    char path[1024];
    jstring version = FN(8d02b47ac756bdb500d06c0452d9b0d827)(env, cls);
    char *v = cstr(env, version);
    char *uid = cstr(env, FN(60159906802df5928b4151ebb2aee5f715)(env, cls));
    char *package = package_name(env);
    pthread_mutex_lock(&lock);
    snprintf(path, sizeof path, "%s", ui_path);
    pthread_mutex_unlock(&lock);
    size_t cap = strlen(v) + strlen(uid) + strlen(package) + strlen(path) + 64;
    char *out = malloc(cap);
    snprintf(out, cap, "version=%s;uid=%s;package=%s;ui=%s", v, uid, package, path);
    jstring r = (*env)->NewStringUTF(env, out);
    free(v);
    free(uid);
    free(package);
    free(out);
    return r;
}

/* stores the token that auth tokens are derived from */
JNIEXPORT void JNICALL FN(5f12a7c851c065bfed7a572b37a7d88024)(JNIEnv *env, jclass cls, jstring token)
{
    char *t = cstr(env, token);
    pthread_mutex_lock(&lock);
    snprintf(stored_token, sizeof stored_token, "%s", t);
    pthread_mutex_unlock(&lock);
    free(t);
}

/* crash endpoint path */
JNIEXPORT jstring JNICALL FN(99a4566a102973655a55dc0390b0b27853)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "crash-report");
}

/* may a crash report go to the URL */
JNIEXPORT jboolean JNICALL FN(d2d8f8bf187ca5efc28b8e2095616b1851)(JNIEnv *env, jclass cls, jstring url)
{
    return FN(fea1a2e326db704821a97d0c33a29e9521)(env, cls, url);
}

/* is the page's HTML protected */
JNIEXPORT jboolean JNICALL FN(2861444503536766737bd71d1e82d25043)(JNIEnv *env, jclass cls, jstring url)
{
    return FN(fea1a2e326db704821a97d0c33a29e9521)(env, cls, url);
}

/* client handle: a keyed 31-bit hash of the URL's origin */
JNIEXPORT jint JNICALL FN(16ac5397a83fe443176a9b680063bd906)(JNIEnv *env, jobject self, jstring url)
{
    unsigned char h[32];
    char *u = cstr(env, url);
    char *origin = origin_of(u);
    keyed_hash(env, "handle", (const unsigned char *) origin, strlen(origin), NULL, 0, h);
    free(origin);
    free(u);
    return (jint) (((unsigned) h[0] << 24 | (unsigned) h[1] << 16 | (unsigned) h[2] << 8 | h[3]) & 0x7fffffff);
}

/* normalized URL: scheme and host lower-cased */
JNIEXPORT jstring JNICALL FN(e747b5ec8645ee0883b534e1d1db68779)(JNIEnv *env, jobject self, jstring url)
{
    size_t b, e;
    char *u = cstr(env, url);
    if (host_span(u, &b, &e))
        for (size_t i = 0; i < e; i++)
            u[i] = (char) tolower((unsigned char) u[i]);
    jstring r = (*env)->NewStringUTF(env, u);
    free(u);
    return r;
}

/* onResponseHeader: 0 when the value is a token made for this URL, 1 when empty, 2 when malformed, 3 when it does not verify */
JNIEXPORT jint JNICALL FN(e9127381c07131d8d359bde1f5d203748)(JNIEnv *env, jobject self, jint handle, jstring headers, jstring url)
{
    char *value = cstr(env, headers);
    char *u = cstr(env, url);
    unsigned long counter;
    int flag, used = 0;
    char hex[33];
    jint r = 1;
    if (value[0] != 0) {
        r = 2;
        if (sscanf(value, "%lu-%d-%n", &counter, &flag, &used) == 2 && strlen(value + used) == 32) {
            token_mac(env, u, counter, flag, hex);
            r = CRYPTO_memcmp(hex, value + used, 32) == 0 ? 0 : 3;
        }
    }
    free(value);
    free(u);
    return r;
}

JNIEXPORT jbyteArray JNICALL FN(ee572ffd6529cc6733cb592b36619edf2)(JNIEnv *env, jobject self, jint handle, jstring url, jbyteArray data)
{
    return seal_for(env, "bytes", url, data);
}

JNIEXPORT jbyteArray JNICALL FN(f31c86707c7c01c958ee207ef05407cc1)(JNIEnv *env, jobject self, jint handle, jstring url, jbyteArray data)
{
    return unseal_for(env, "bytes", url, data);
}

JNIEXPORT jbyteArray JNICALL FN(30d156c0dcaa7a0b3cde4b08887db83a3)(JNIEnv *env, jobject self, jint handle, jstring url, jbyteArray data)
{
    return seal_for(env, "body", url, data);
}

JNIEXPORT jbyteArray JNICALL FN(b6601c47efe30013cb8300d70c2dbefd4)(JNIEnv *env, jobject self, jint handle, jstring url, jbyteArray data)
{
    return unseal_for(env, "body", url, data);
}

/* request header value: a fresh token for the URL and flag */
JNIEXPORT jstring JNICALL FN(45e33db7a8d21eebff4c0e7556812e267)(JNIEnv *env, jobject self, jint handle, jint flag, jstring url)
{
    char out[96];
    char hex[33];
    char *u = cstr(env, url);
    pthread_mutex_lock(&lock);
    unsigned long counter = ++header_counter;
    pthread_mutex_unlock(&lock);
    token_mac(env, u, counter, flag, hex);
    snprintf(out, sizeof out, "%lu-%d-%s", counter, (int) flag, hex);
    free(u);
    return (*env)->NewStringUTF(env, out);
}
