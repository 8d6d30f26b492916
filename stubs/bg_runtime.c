/* Stand-in for the app's native library (libmain.so), whose background runtime keeps the watch
 * connected and is not in this repository. It only says on standard error that it started or
 * stopped. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_cloud_alvotix_BgService_nativeBgStart(JNIEnv *env, jclass cls) {
    fprintf(stderr, "native background runtime started\n");
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_cloud_alvotix_BgService_nativeBgStop(JNIEnv *env, jclass cls) {
    fprintf(stderr, "native background runtime stopped\n");
    fflush(stderr);
}
