/*
 * Stand-in for the OSMP player SDK's native ads manager bridge: the three native methods that
 * com.telvinex.OSMPAdMgr.VOOSMPIMADAITrackingAdaptor declares. Each call is handed back to the Java
 * side (VOOSMPTrackingAdaptorBase.deliver*), which passes it to the VOOSMPAdManager stand-in that
 * the native context names. Built with gcc during the Maven build (see pom.xml).
 */
#include <jni.h>

static void call(JNIEnv *env, jobject thiz, const char *name, const char *sig, ...)
{
    va_list args;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    if (mid == NULL) {
        return; /* NoSuchMethodError is pending */
    }
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, thiz, mid, args);
    va_end(args);
}

JNIEXPORT void JNICALL
Java_com_telvinex_OSMPAdMgr_VOOSMPIMADAITrackingAdaptor_nativeSendSDKEventToAdsMgr(JNIEnv *env, jobject thiz,
        jlong ctx, jstring json)
{
    call(env, thiz, "deliverSDKEvent", "(JLjava/lang/String;)V", ctx, json);
}

JNIEXPORT void JNICALL
Java_com_telvinex_OSMPAdMgr_VOOSMPIMADAITrackingAdaptor_nativeSendAdEventToAdsMgr(JNIEnv *env, jobject thiz,
        jlong ctx, jstring name, jstring data)
{
    call(env, thiz, "deliverAdEvent", "(JLjava/lang/String;Ljava/lang/String;)V", ctx, name, data);
}

JNIEXPORT void JNICALL
Java_com_telvinex_OSMPAdMgr_VOOSMPIMADAITrackingAdaptor_nativeSetAdDetails(JNIEnv *env, jobject thiz,
        jlong ctx, jint podIndex, jint position, jboolean skippable, jint skipOffset, jstring adId,
        jstring creativeId, jstring title)
{
    call(env, thiz, "deliverAdDetails",
         "(JIIZILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
         ctx, podIndex, position, skippable, skipOffset, adId, creativeId, title);
}
