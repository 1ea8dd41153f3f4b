/*
 * Stand-in for the native lib7za library behind com.torbera.SevenZip.SevenZip.nativeExecute:
 * instead of a linked-in 7-Zip it runs the machine's 7za (Debian's p7zip-full) with the given
 * argv (slot 0 is the program name) and returns its exit code, or -1 when it could not run.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <fcntl.h>
#include <sys/wait.h>

JNIEXPORT jint JNICALL Java_com_torbera_SevenZip_SevenZip_nativeExecute(JNIEnv *env, jobject self, jobjectArray args) {
    jsize count = (*env)->GetArrayLength(env, args);
    char **argv = calloc(count + 1, sizeof(char *));
    for (jsize i = 0; i < count; i++) {
        jstring arg = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);
        argv[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, arg, chars);
    }
    int status = -1;
    pid_t pid = fork();
    if (pid == 0) {
        int devnull = open("/dev/null", O_WRONLY);
        dup2(devnull, STDOUT_FILENO);
        execvp("7za", argv);
        _exit(127);
    }
    if (pid > 0 && waitpid(pid, &status, 0) == pid && WIFEXITED(status)) {
        status = WEXITSTATUS(status);
    } else {
        status = -1;
    }
    for (jsize i = 0; i < count; i++) free(argv[i]);
    free(argv);
    return status;
}
