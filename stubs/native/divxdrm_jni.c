/*
 * Stand-in for the device's DivX DRM library, libdivxdrm_jni. It authorizes nothing: the device
 * is never registered, no registration or deregistration code is given, and a DivX-protected
 * file (a RIFF AVI whose hdrl header list holds a "strd" DRM chunk) is refused. Any other
 * readable file is reported as not being a DRM file.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

/* DivxLib's own codes */
#define DRM_NOT_AUTHORIZED   1
#define DRM_GENERAL_ERROR    4
#define DRM_NEVER_REGISTERED 5
#define DRM_FORMAT_ERROR     6

static long le32(const unsigned char *p)
{
    return p[0] | p[1] << 8 | p[2] << 16 | (long) p[3] << 24;
}

/* Searches the chunks up to 'end', and the lists among them, for a "strd" chunk. */
static int has_strd(FILE *f, long end)
{
    unsigned char h[12];
    while (ftell(f) + 8 <= end && fread(h, 1, 8, f) == 8) {
        long next = ftell(f) + le32(h + 4) + (h[4] & 1);
        if (memcmp(h, "strd", 4) == 0)
            return 1;
        if (memcmp(h, "LIST", 4) == 0 && fread(h + 8, 1, 4, f) == 4 && has_strd(f, next))
            return 1;
        if (fseek(f, next, SEEK_SET) != 0)
            break;
    }
    return 0;
}

/* Reads the file: DRM_NOT_AUTHORIZED when it is protected, else DRM_FORMAT_ERROR. */
static int read_file(JNIEnv *env, jstring jpath, int *protect)
{
    unsigned char h[12];
    const char *path;
    FILE *f;
    int ret = DRM_FORMAT_ERROR;

    *protect = 0;
    if (jpath == NULL)
        return DRM_GENERAL_ERROR;
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (f == NULL)
        return DRM_GENERAL_ERROR;

    if (fread(h, 1, 12, f) == 12 && memcmp(h, "RIFF", 4) == 0 && memcmp(h + 8, "AVI ", 4) == 0) {
        long end = 8 + le32(h + 4);
        while (ftell(f) + 12 <= end && fread(h, 1, 12, f) == 12) {
            long next = ftell(f) - 4 + le32(h + 4) + (h[4] & 1);
            if (memcmp(h, "LIST", 4) == 0 && memcmp(h + 8, "hdrl", 4) == 0) {
                *protect = has_strd(f, next);
                break;
            }
            if (fseek(f, next, SEEK_SET) != 0)
                break;
        }
    }
    if (ferror(f))
        ret = DRM_GENERAL_ERROR;
    else if (*protect)
        ret = DRM_NOT_AUTHORIZED;
    fclose(f);
    return ret;
}

static void set_int(JNIEnv *env, jobject obj, const char *name, jint value)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), value);
}

static void set_string(JNIEnv *env, jobject obj, const char *name, const char *value)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    (*env)->SetObjectField(env, obj, id, (*env)->NewStringUTF(env, value));
}

JNIEXPORT jint JNICALL Java_com_arcsoft_DivxLib_DivxLib_jni_1GetResigterCode(JNIEnv *env, jobject obj)
{
    set_string(env, obj, "regCode", "");
    return DRM_NOT_AUTHORIZED;
}

JNIEXPORT jint JNICALL Java_com_arcsoft_DivxLib_DivxLib_jni_1GetDeRegisterCode(JNIEnv *env, jobject obj)
{
    set_string(env, obj, "deregCode", "");
    return DRM_NOT_AUTHORIZED;
}

JNIEXPORT jint JNICALL Java_com_arcsoft_DivxLib_DivxLib_jni_1isDeviceActived(JNIEnv *env, jobject obj)
{
    return DRM_NEVER_REGISTERED;
}

JNIEXPORT jint JNICALL Java_com_arcsoft_DivxLib_DivxLib_jni_1GetDivxFileInfo(JNIEnv *env, jobject obj, jstring path)
{
    int protect;
    int ret = read_file(env, path, &protect);
    set_int(env, obj, "rentalFlag", 0);
    set_int(env, obj, "useLimit", 0);
    set_int(env, obj, "useCount", 0);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_arcsoft_DivxLib_DivxLib_jni_1isDigitalProtected(JNIEnv *env, jobject obj, jstring path)
{
    int protect;
    int ret = read_file(env, path, &protect);
    set_int(env, obj, "digitprotect", protect);
    return ret;
}
