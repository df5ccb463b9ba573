/*
 * Stand-in for the native navigation engine (libcldnavi), which is the maker's and is not
 * rebuilt here. It implements every native method of cld.navi so that the Java shell runs:
 * each engine message is logged through android.util.Log under the tag "CldNaviEngine" as
 * "msg=<id> p1=<param1> p2=<param2> extra=<hex bytes>" (a dialog answer as msg=-1), each fix as
 * "fix lat=.. lon=.. valid=.." and each satellite status as "satellites gps=<prns> bd=<prns>".
 * INIT succeeds, EXIT ends the engine loop, and the last fix given to it answers the position
 * service. It draws and guides nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MSG_ID_EXIT_NAVI 4
#define MSG_ID_GET_UPPOSION_PARAMS 31
#define PARAM_ID_RUID_POSITION 2
#define SCREEN_WIDTH 1024
#define SCREEN_HEIGHT 600

static struct {
    double latitude, longitude, altitude;
    float bearing, speed;
    long long time;
} last_fix;

static void log_text(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "CldNaviEngine"),
                                (*env)->NewStringUTF(env, text));
}

static void log_message(JNIEnv *env, jint msg, jint p1, jint p2, jbyteArray extra)
{
    char text[1024];
    int len = snprintf(text, sizeof(text), "msg=%d p1=%d p2=%d extra=", msg, p1, p2);
    if (extra != NULL) {
        jsize n = (*env)->GetArrayLength(env, extra);
        jbyte bytes[256];
        if (n > 256)
            n = 256;
        (*env)->GetByteArrayRegion(env, extra, 0, n, bytes);
        for (jsize i = 0; i < n && len < (int)sizeof(text) - 3; i++)
            len += snprintf(text + len, sizeof(text) - len, "%02x", (unsigned char)bytes[i]);
    }
    log_text(env, text);
}

/* "satellites gps=<prn,...> bd=<prn,...>" */
static void log_satellites(JNIEnv *env, jint gpsCount, jintArray gpsPrns, jint bdCount, jintArray bdPrns)
{
    char text[1024];
    int len = snprintf(text, sizeof(text), "satellites gps=");
    for (int kind = 0; kind < 2; kind++) {
        jint count = kind == 0 ? gpsCount : bdCount;
        jintArray prns = kind == 0 ? gpsPrns : bdPrns;
        if (kind == 1)
            len += snprintf(text + len, sizeof(text) - len, " bd=");
        for (jint i = 0; prns != NULL && i < count && i < (*env)->GetArrayLength(env, prns) && len < 1000; i++) {
            jint prn;
            (*env)->GetIntArrayRegion(env, prns, i, 1, &prn);
            len += snprintf(text + len, sizeof(text) - len, i == 0 ? "%d" : ",%d", prn);
        }
    }
    log_text(env, text);
}

static jint int_at(JNIEnv *env, jbyteArray extra, jint offset)
{
    jbyte b[4];
    if (extra == NULL || (*env)->GetArrayLength(env, extra) < offset + 4)
        return -1;
    (*env)->GetByteArrayRegion(env, extra, offset, 4, b);
    /* NaviUtils.int2byte writes the low byte first */
    return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
}

JNIEXPORT jint JNICALL Java_cld_navi_MainActivity_mainThreadEventHandler(JNIEnv *env, jobject thiz,
        jint msg, jint p1, jint p2, jbyteArray extra)
{
    log_message(env, msg, p1, p2, extra);
    if (msg == MSG_ID_EXIT_NAVI)
        return 2;
    if (msg == MSG_ID_GET_UPPOSION_PARAMS && int_at(env, extra, 4) == PARAM_ID_RUID_POSITION) {
        jclass cls = (*env)->GetObjectClass(env, thiz);
        jmethodID set = (*env)->GetMethodID(env, cls, "setRuidXY", "(IIIISSI)V");
        (*env)->CallVoidMethod(env, thiz, set, 0, (jint)(last_fix.longitude * 1000000),
                               (jint)(last_fix.latitude * 1000000), (jint)last_fix.speed,
                               (jshort)last_fix.altitude, (jshort)last_fix.bearing,
                               (jint)(last_fix.time / 1000));
    }
    return 0;
}

JNIEXPORT jstring JNICALL Java_cld_navi_MainActivity_getNaviVersion(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "engine-stand-in-1.0");
}

JNIEXPORT jboolean JNICALL Java_cld_navi_MainActivity_isTouchOnMapView(JNIEnv *env, jobject thiz, jint x, jint y)
{
    return x >= 0 && x < SCREEN_WIDTH && y >= 0 && y < SCREEN_HEIGHT;
}

JNIEXPORT jint JNICALL Java_cld_navi_MainView_openJniGraphicsLib(JNIEnv *env, jobject thiz)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_cld_navi_NaviAudio_GetVolumeType(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID index = (*env)->GetStaticFieldID(env, cls, "mUsePlayStreamType", "I");
    return (*env)->GetStaticIntField(env, cls, index) == 0 ? 3 : 4;
}

JNIEXPORT void JNICALL Java_cld_navi_NaviLocation_setLocationInfor__DDDFJFIJ(JNIEnv *env, jobject thiz,
        jdouble latitude, jdouble longitude, jdouble altitude, jfloat bearing, jlong time, jfloat speed,
        jint extra, jlong buffAddr)
{
    last_fix.latitude = latitude;
    last_fix.longitude = longitude;
    last_fix.altitude = altitude;
    last_fix.bearing = bearing;
    last_fix.time = time;
    last_fix.speed = speed;
    char text[128];
    snprintf(text, sizeof(text), "fix lat=%.6f lon=%.6f valid=%d", latitude, longitude, extra);
    log_text(env, text);
}

/* the rest keep no state: they answer 0, false or nothing */
#define ANSWER_ZERO(cls, name) \
    JNIEXPORT jint JNICALL Java_cld_navi_##cls##_##name(JNIEnv *env, jobject thiz) { return 0; }
#define ANSWER_FALSE(name) \
    JNIEXPORT jboolean JNICALL Java_cld_navi_MainActivity_##name(JNIEnv *env, jobject thiz) { return JNI_FALSE; }

ANSWER_ZERO(MainActivity, InitFieldAndMethod)
ANSWER_ZERO(MainActivity, CldTaskState)
ANSWER_ZERO(MainActivity, msgFilter)
ANSWER_ZERO(MainView, InitFieldAndMethod)
ANSWER_ZERO(HandwriteView, InitFieldAndMethod)
ANSWER_ZERO(NaviAudio, InitFieldAndMethod)
ANSWER_ZERO(NaviLocation, InitFieldAndMethod)
ANSWER_ZERO(NaviPhone, InitFieldAndMethod)
ANSWER_ZERO(CldGuidanceInfoMsg, InitFieldAndMethod)
ANSWER_ZERO(NaviUtils, InitFieldAndMethod)
ANSWER_FALSE(isBrowseMode)
ANSWER_FALSE(isMapMoving)
ANSWER_FALSE(isVolumeSliderVisible)

JNIEXPORT jint JNICALL Java_cld_navi_NaviDebug_InitStaticFieldAndMethod(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_cld_navi_MainActivity_messageDialogCallback(JNIEnv *env, jobject thiz, jint result)
{
    log_message(env, -1, result, 0, NULL);
    return 0;
}

JNIEXPORT void JNICALL Java_cld_navi_MainView_doUpdate(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jlong JNICALL Java_cld_navi_NaviLocation_AddEnvToSys(JNIEnv *env, jobject thiz, jdouble longitude,
        jdouble latitude, jfloat bearing, jfloat speed)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_cld_navi_NaviLocation_loadJSysVer(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_cld_navi_NaviLocation_loadCSysVer(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT void JNICALL Java_cld_navi_NaviLocation_setLocationInfor__DJJ(JNIEnv *env, jobject thiz,
        jdouble value, jlong extra, jlong buffAddr)
{
}

JNIEXPORT void JNICALL Java_cld_navi_NaviLocation_setSatelliteStatus(JNIEnv *env, jobject thiz, jint count,
        jintArray prns, jfloatArray snrs, jfloatArray elevations, jfloatArray azimuths, jint usedMask, jint buffAddr)
{
    log_satellites(env, count, prns, 0, NULL);
}

JNIEXPORT void JNICALL Java_cld_navi_NaviLocation_setSatelliteStatusGpsBd(JNIEnv *env, jobject thiz,
        jint gpsCount, jintArray gpsPrns, jfloatArray gpsSnrs, jfloatArray gpsElevations, jfloatArray gpsAzimuths,
        jint gpsUsedMask, jint bdCount, jintArray bdPrns, jfloatArray bdSnrs, jfloatArray bdElevations,
        jfloatArray bdAzimuths, jint bdUsedMask, jint buffAddr)
{
    log_satellites(env, gpsCount, gpsPrns, bdCount, bdPrns);
}
