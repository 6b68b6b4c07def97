/* Native library "bc" for me.zallefen.go.common.BaseCoreJni: the keys (gkyd) and the
 * v2 body encoding (ged2/gdd2), a XOR with a built-in secret per index and the per-message key. */
#include <jni.h>
#include <string.h>

/* gkyd(1): the v1 XOR key; gkyd(13): AppPrefs' token key (3DES, at least 24 bytes). */
static const char *KEY_XOR = "zf1-Xk7q";
static const char *KEY_TOKEN = "zallefen.go/tkn-3des-key-0013";

/* The built-in secret of each known index (1: me.zallefen.go, see ZalleFenApplication.getAppState). */
static const char *secret_for(jint index)
{
    return index == 1 ? "zallefen.go-v2-secret" : NULL;
}

static jbyteArray new_bytes(JNIEnv *env, const char *data, jsize len)
{
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL)
        (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *)data);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_me_zallefen_go_common_BaseCoreJni_gkyd(JNIEnv *env, jclass cls, jint index)
{
    const char *key = index == 1 ? KEY_XOR : index == 13 ? KEY_TOKEN : NULL;
    if (key == NULL)
        return NULL;
    return new_bytes(env, key, (jsize)strlen(key));
}

/* XOR with the secret and the key; its own inverse. */
static jbyteArray xor_code(JNIEnv *env, jint index, jbyteArray data, jbyteArray key)
{
    const char *secret = secret_for(index);
    if (secret == NULL || data == NULL)
        return NULL;
    size_t slen = strlen(secret);
    jsize len = (*env)->GetArrayLength(env, data);
    jsize klen = key == NULL ? 0 : (*env)->GetArrayLength(env, key);
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out == NULL)
        return NULL;
    jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *k = klen > 0 ? (*env)->GetByteArrayElements(env, key, NULL) : NULL;
    jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
    for (jsize i = 0; i < len; i++)
        o[i] = (jbyte)(d[i] ^ secret[i % slen] ^ (k != NULL ? k[i % klen] : 0));
    (*env)->ReleaseByteArrayElements(env, out, o, 0);
    if (k != NULL)
        (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_me_zallefen_go_common_BaseCoreJni_ged2(JNIEnv *env, jclass cls, jint index, jbyteArray data, jbyteArray key)
{
    return xor_code(env, index, data, key);
}

JNIEXPORT jbyteArray JNICALL Java_me_zallefen_go_common_BaseCoreJni_gdd2(JNIEnv *env, jclass cls, jint index, jbyteArray data, jbyteArray key)
{
    return xor_code(env, index, data, key);
}
