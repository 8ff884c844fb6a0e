/*
 * Stand-in for the server's native shared-memory client library, which can't be had here. It
 * gives com.mirozo.core.KB_Stream_Shm its connect, send, receive and close, carrying the bytes
 * over the Unix socket front.sock that stubs/ServerFront.java serves in the data folder named
 * by datadir='...' in the option string. Built by stubs/host into stubs/libjdbcshm.so.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

JNIEXPORT jlong JNICALL Java_com_mirozo_core_KB_1Stream_1Shm_shmConnect(JNIEnv *env, jclass cls,
        jstring option)
{
    const char *opt = (*env)->GetStringUTFChars(env, option, NULL);
    const char *dir = strstr(opt, "datadir='");
    const char *dirEnd = dir ? strchr(dir + 9, '\'') : NULL;
    struct sockaddr_un addr = { .sun_family = AF_UNIX };
    int fd = -1;

    if (dirEnd && snprintf(addr.sun_path, sizeof addr.sun_path, "%.*s/front.sock",
            (int) (dirEnd - dir - 9), dir + 9) < (int) sizeof addr.sun_path)
    {
        fd = socket(AF_UNIX, SOCK_STREAM, 0);
        if (fd >= 0 && connect(fd, (struct sockaddr *) &addr, sizeof addr) < 0)
        {
            close(fd);
            fd = -1;
        }
    }
    (*env)->ReleaseStringUTFChars(env, option, opt);
    return fd;
}

JNIEXPORT jint JNICALL Java_com_mirozo_core_KB_1Stream_1Shm_shmSend(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray buf, jint off, jint len)
{
    jbyte chunk[8192];
    while (len > 0)
    {
        int n = len < (jint) sizeof chunk ? len : (int) sizeof chunk;
        (*env)->GetByteArrayRegion(env, buf, off, n, chunk);
        for (int done = 0; done < n; )
        {
            ssize_t w = write((int) handle, chunk + done, n - done);
            if (w < 0)
                return -1;
            done += w;
        }
        off += n;
        len -= n;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_mirozo_core_KB_1Stream_1Shm_shmReceive(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray buf, jint off, jint len)
{
    jbyte chunk[8192];
    ssize_t n = read((int) handle, chunk, len < (jint) sizeof chunk ? len : (jint) sizeof chunk);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, buf, off, (jsize) n, chunk);
    return (jint) n;
}

JNIEXPORT void JNICALL Java_com_mirozo_core_KB_1Stream_1Shm_shmClose(JNIEnv *env, jclass cls,
        jlong handle)
{
    close((int) handle);
}
