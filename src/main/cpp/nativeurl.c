#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define FN(n) Java_com_tortevik_kineflixplayer_util_NativeUrlBridge_##n

static const char *KEYS[] = {0, "KINEFLIX_VALID_DOMAIN", "KINEFLIX_UPDATE_JSON_URL", "KINEFLIX_YOUTUBE_PROXY_URL",
    "KINEFLIX_LULU_REFERER", "KINEFLIX_LULU_ORIGIN", "KINEFLIX_TERADISK_URL"};
static const char *TYPES[][2] = {{"yt", "KINEFLIX_YOUTUBE_WATCH_BASE"}, {"tb", "KINEFLIX_TERABOX_SHARE_BASE"},
    {"tu", "KINEFLIX_VIDNEST_EMBED_BASE"}, {"lu", "KINEFLIX_LULU_PAGE_BASE"}, {"be", "KINEFLIX_BETTER_PAGE_BASE"}};

/* env var NAME, else System.getProperty(NAME), else "" */
static jstring setting(JNIEnv *e, const char *name) {
    const char *v = getenv(name);
    if (v) return (*e)->NewStringUTF(e, v);
    jclass sys = (*e)->FindClass(e, "java/lang/System");
    jstring p = (*e)->CallStaticObjectMethod(e, sys, (*e)->GetStaticMethodID(e, sys, "getProperty",
        "(Ljava/lang/String;)Ljava/lang/String;"), (*e)->NewStringUTF(e, name));
    return p ? p : (*e)->NewStringUTF(e, "");
}

static jobject call(JNIEnv *e, jobject o, const char *m, const char *sig, jobject a) {
    return (*e)->CallObjectMethod(e, o, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), m, sig), a);
}

static jobjectArray strings(JNIEnv *e, int n, jstring *s) {
    jobjectArray r = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, "java/lang/String"), 0);
    for (int i = 0; i < n; i++) (*e)->SetObjectArrayElement(e, r, i, s[i]);
    return r;
}

JNIEXPORT jstring JNICALL FN(nativeGetString)(JNIEnv *e, jobject self, jint key) {
    return key > 0 && key < 7 ? setting(e, KEYS[key]) : (*e)->NewStringUTF(e, "");
}

/* http(s) URL of a Supabase storage object: .../storage/v1/object/... */
JNIEXPORT jboolean JNICALL FN(nativeIsSupabaseUrl)(JNIEnv *e, jobject self, jstring url) {
    if (!url) return JNI_FALSE;
    const char *u = (*e)->GetStringUTFChars(e, url, 0);
    jboolean r = (!strncmp(u, "https://", 8) || !strncmp(u, "http://", 7)) && strstr(u, "/storage/v1/object/");
    (*e)->ReleaseStringUTFChars(e, url, u);
    return r;
}

/* The link rules are UrlParser's: its ParsedUrl or failure message, then the service's base + id. */
JNIEXPORT jobjectArray JNICALL FN(nativeConvertUrl)(JNIEnv *e, jobject self, jstring url) {
    if (FN(nativeIsSupabaseUrl)(e, self, url)) {
        jstring sb = (*e)->NewStringUTF(e, "sb");
        return strings(e, 4, (jstring[]){(*e)->NewStringUTF(e, "ok"), sb, sb, url});
    }
    jclass pc = (*e)->FindClass(e, "com/tortevik/kineflixplayer/util/UrlParser");
    jobject parser = (*e)->GetStaticObjectField(e, pc, (*e)->GetStaticFieldID(e, pc, "INSTANCE",
        "Lcom/tortevik/kineflixplayer/util/UrlParser;"));
    jobject res = call(e, parser, "parseUrl_IoAF18A", "(Ljava/lang/String;)Ljava/lang/Object;", url);
    if ((*e)->ExceptionCheck(e)) return 0;
    jclass fc = (*e)->FindClass(e, "kotlin/Result$Failure");
    if ((*e)->IsInstanceOf(e, res, fc)) {
        jobject ex = (*e)->GetObjectField(e, res, (*e)->GetFieldID(e, fc, "exception", "Ljava/lang/Throwable;"));
        jstring msg = call(e, parser, "formatErrorMessage", "(Ljava/lang/Exception;)Ljava/lang/String;", ex);
        return strings(e, 2, (jstring[]){(*e)->NewStringUTF(e, "error"), msg});
    }
    jstring type = call(e, res, "getExtractorType", "()Ljava/lang/String;", 0);
    jstring id = call(e, res, "getVideoId", "()Ljava/lang/String;", 0);
    const char *t = (*e)->GetStringUTFChars(e, type, 0);
    jstring base = (*e)->NewStringUTF(e, "");
    for (int i = 0; i < 5; i++) if (!strcmp(t, TYPES[i][0])) base = setting(e, TYPES[i][1]);
    (*e)->ReleaseStringUTFChars(e, type, t);
    jstring service = call(e, base, "concat", "(Ljava/lang/String;)Ljava/lang/String;", id);
    return strings(e, 4, (jstring[]){(*e)->NewStringUTF(e, "ok"), type, type, service});
}

/* HMAC-SHA256 (javax.crypto.Mac) of the payload's UTF-8 bytes, keyed by KINEFLIX_PREMIUM_KEY, as lower-case hex */
JNIEXPORT jstring JNICALL FN(nativeSignPremiumPayload)(JNIEnv *e, jobject self, jstring payload) {
    jstring alg = (*e)->NewStringUTF(e, "HmacSHA256"), utf8 = (*e)->NewStringUTF(e, "UTF-8");
    const char *bs = "(Ljava/lang/String;)[B";
    jclass mc = (*e)->FindClass(e, "javax/crypto/Mac"), kc = (*e)->FindClass(e, "javax/crypto/spec/SecretKeySpec");
    jobject mac = (*e)->CallStaticObjectMethod(e, mc, (*e)->GetStaticMethodID(e, mc, "getInstance",
        "(Ljava/lang/String;)Ljavax/crypto/Mac;"), alg);
    jobject key = (*e)->NewObject(e, kc, (*e)->GetMethodID(e, kc, "<init>", "([BLjava/lang/String;)V"),
        call(e, setting(e, "KINEFLIX_PREMIUM_KEY"), "getBytes", bs, utf8), alg);
    if (!key) return 0;
    (*e)->CallVoidMethod(e, mac, (*e)->GetMethodID(e, mc, "init", "(Ljava/security/Key;)V"), key);
    jbyteArray out = call(e, mac, "doFinal", "([B)[B", call(e, payload, "getBytes", bs, utf8));
    jbyte d[32];
    char hex[65];
    (*e)->GetByteArrayRegion(e, out, 0, 32, d);
    for (int i = 0; i < 32; i++) {
        hex[2 * i] = "0123456789abcdef"[(d[i] >> 4) & 15];
        hex[2 * i + 1] = "0123456789abcdef"[d[i] & 15];
    }
    hex[64] = 0;
    return (*e)->NewStringUTF(e, hex);
}
