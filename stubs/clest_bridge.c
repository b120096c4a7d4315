/*
 * Stand-in for the native library clest_bridge, which is not part of this repository: each JNI
 * function of st.clest.ime.NativeBridge forwards to the static method of the same name of the JVM
 * class st.clest.stub.NativeEngine (stubs/), which does the engine's work.
 * The JVM lets one class loader load this library: in one test JVM, the tests that reach the engine
 * must share one Robolectric sandbox (a test class with another @GraphicsMode gets another one).
 */
#include <jni.h>

static jclass engine(JNIEnv *env) { return (*env)->FindClass(env, "st/clest/stub/NativeEngine"); }

static jmethodID method(JNIEnv *env, jclass type, const char *name, const char *signature) {
    return type ? (*env)->GetStaticMethodID(env, type, name, signature) : NULL;
}

#define LOOKUP(name, signature) \
    jclass type = engine(env); jmethodID id = method(env, type, name, signature)

JNIEXPORT jlong JNICALL Java_st_clest_ime_NativeBridge_createPath(JNIEnv *env, jclass c, jstring path) {
    LOOKUP("createPath", "(Ljava/lang/String;)J");
    return id ? (*env)->CallStaticLongMethod(env, type, id, path) : 0;
}

JNIEXPORT jlong JNICALL Java_st_clest_ime_NativeBridge_create(JNIEnv *env, jclass c, jbyteArray data) {
    LOOKUP("create", "([B)J");
    return id ? (*env)->CallStaticLongMethod(env, type, id, data) : 0;
}

JNIEXPORT jstring JNICALL Java_st_clest_ime_NativeBridge_call(JNIEnv *env, jclass c, jlong handle, jstring request) {
    LOOKUP("call", "(JLjava/lang/String;)Ljava/lang/String;");
    return id ? (jstring) (*env)->CallStaticObjectMethod(env, type, id, handle, request) : NULL;
}

JNIEXPORT void JNICALL Java_st_clest_ime_NativeBridge_destroy(JNIEnv *env, jclass c, jlong handle) {
    LOOKUP("destroy", "(J)V");
    if (id) (*env)->CallStaticVoidMethod(env, type, id, handle);
}

JNIEXPORT jstring JNICALL Java_st_clest_ime_NativeBridge_exportPersonalSnapshot(JNIEnv *env, jclass c, jlong snapshot) {
    LOOKUP("exportPersonalSnapshot", "(J)Ljava/lang/String;");
    return id ? (jstring) (*env)->CallStaticObjectMethod(env, type, id, snapshot) : NULL;
}

JNIEXPORT void JNICALL Java_st_clest_ime_NativeBridge_releasePersonalSnapshot(JNIEnv *env, jclass c, jlong snapshot) {
    LOOKUP("releasePersonalSnapshot", "(J)V");
    if (id) (*env)->CallStaticVoidMethod(env, type, id, snapshot);
}

JNIEXPORT jlong JNICALL Java_st_clest_ime_NativeBridge_preparePredictionModel(JNIEnv *env, jclass c, jstring path) {
    LOOKUP("preparePredictionModel", "(Ljava/lang/String;)J");
    return id ? (*env)->CallStaticLongMethod(env, type, id, path) : 0;
}

JNIEXPORT jboolean JNICALL Java_st_clest_ime_NativeBridge_attachPredictionModel(JNIEnv *env, jclass c, jlong engine_handle, jlong model) {
    LOOKUP("attachPredictionModel", "(JJ)Z");
    return id ? (*env)->CallStaticBooleanMethod(env, type, id, engine_handle, model) : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_st_clest_ime_NativeBridge_releasePredictionModel(JNIEnv *env, jclass c, jlong model) {
    LOOKUP("releasePredictionModel", "(J)V");
    if (id) (*env)->CallStaticVoidMethod(env, type, id, model);
}
