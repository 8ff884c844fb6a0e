/*
 * Stand-in for libjdbcauth, the native library of com.mirozo.util.WindowsAuth, which asks the
 * Windows security service for a logon token. This host has no such service: the first pass
 * hands out a fixed token naming the operating-system user, and the second pass, given the
 * server's answer, is done.
 *
 * Built by stubs/host: gcc -shared -fPIC -I$JDK/include -I$JDK/include/linux
 */

#include <jni.h>
#include <pwd.h>
#include <string.h>
#include <unistd.h>

#define SEC_E_OK 0L
#define SEC_I_CONTINUE_NEEDED 590610L

JNIEXPORT jlong JNICALL
Java_com_mirozo_util_WindowsAuth_acquireWindowsAuthHandle(JNIEnv *env, jclass cls,
                                                          jlongArray parameters)
{
    jlong credential = 1;

    (*env)->SetLongArrayRegion(env, parameters, 0, 1, &credential);
    return SEC_E_OK;
}

/*
 * parameters: [0] credential, [1] context, [2] first-pass flag, [3] attributes, [4] buffer size
 * in and token size out, [5] the status of a completion step.
 */
JNIEXPORT jlong JNICALL
Java_com_mirozo_util_WindowsAuth_initializeClientSecurityContext(JNIEnv *env, jclass cls,
                                                                 jint authBufferSize,
                                                                 jbyteArray authBuffer,
                                                                 jbyteArray outBuffer,
                                                                 jlongArray parameters)
{
    jlong p[6];
    jlong status = SEC_E_OK;

    (*env)->GetLongArrayRegion(env, parameters, 0, 6, p);
    if (p[2] == 1)
    {
        struct passwd *pw = getpwuid(geteuid());
        const char *user = pw != NULL ? pw->pw_name : "";
        jsize size = (jsize) strlen(user);

        if (size > p[4])
            size = (jsize) p[4];
        (*env)->SetByteArrayRegion(env, outBuffer, 0, size, (const jbyte *) user);
        p[1] = 1;
        p[4] = size;
        status = SEC_I_CONTINUE_NEEDED;
    }
    else
        p[4] = 0;
    p[2] = 0;
    p[5] = SEC_E_OK;
    (*env)->SetLongArrayRegion(env, parameters, 0, 6, p);
    return status;
}

JNIEXPORT jlong JNICALL
Java_com_mirozo_util_WindowsAuth_freeWindowsAuthResource(JNIEnv *env, jclass cls,
                                                         jlong credHandle, jlong context)
{
    return SEC_E_OK;
}
