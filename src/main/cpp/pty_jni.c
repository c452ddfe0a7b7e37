/*
 * pty_jni: the native side of dev.galdefen.core.linux.pty.NativePty.
 * POSIX PTY sessions (forkpty + execve), signals, waitpid, window size and raw fd I/O.
 * Calls that fail return -errno unless noted otherwise.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <pty.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/wait.h>
#include <unistd.h>

#define FN(name) Java_dev_galdefen_core_linux_pty_NativePty_##name

/* Exit codes of children reaped here, so a later waitForProcess on the same pid still gets them. */
#define REAPED_MAX 64
static struct { pid_t pid; int code; } reaped[REAPED_MAX];
static int reaped_next;
static pthread_mutex_t reaped_lock = PTHREAD_MUTEX_INITIALIZER;

static void throw_io(JNIEnv *env, const char *what) {
    char msg[256];
    snprintf(msg, sizeof msg, "%s: %s", what, strerror(errno));
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

/* A NULL-terminated copy of a Java String[]; freed with free_strings. */
static char **to_strings(JNIEnv *env, jobjectArray array) {
    jsize n = array ? (*env)->GetArrayLength(env, array) : 0;
    char **out = calloc(n + 1, sizeof(char *));
    for (jsize i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, array, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        out[i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }
    return out;
}

static void free_strings(char **strings) {
    for (char **p = strings; *p; p++) free(*p);
    free(strings);
}

JNIEXPORT jintArray JNICALL FN(createPtySession)(JNIEnv *env, jobject obj, jstring cmd, jobjectArray args,
                                                 jobjectArray envp, jstring cwd, jint rows, jint cols) {
    (void) obj;
    /* Everything the child needs is copied before fork: the child must not call into the JVM. */
    const char *cmd_c = (*env)->GetStringUTFChars(env, cmd, NULL);
    const char *cwd_c = (*env)->GetStringUTFChars(env, cwd, NULL);
    char **argv = to_strings(env, args);
    char **envv = to_strings(env, envp);
    struct winsize ws = { .ws_row = (unsigned short) rows, .ws_col = (unsigned short) cols };
    /* Signals stay blocked until the child has dropped the JVM's handlers, so none is lost to them. */
    sigset_t all, old;
    sigfillset(&all);
    pthread_sigmask(SIG_SETMASK, &all, &old);
    int master = -1;
    pid_t pid = forkpty(&master, NULL, NULL, &ws);
    if (pid == 0) {
        for (int s = 1; s < NSIG; s++) signal(s, SIG_DFL);
        sigemptyset(&all);
        sigprocmask(SIG_SETMASK, &all, NULL);
        /* The slave is on 0, 1 and 2. Any other descriptor the JVM had open at the fork, such as the pipe
         * through which another thread's ProcessBuilder.start waits for its child's exec, must not be held. */
        closefrom(STDERR_FILENO + 1);
        if (chdir(cwd_c) != 0) {
            dprintf(STDERR_FILENO, "chdir %s: %s\r\n", cwd_c, strerror(errno));
            _exit(127);
        }
        execve(cmd_c, argv, envv);
        dprintf(STDERR_FILENO, "exec %s: %s\r\n", cmd_c, strerror(errno));
        _exit(127);
    }
    int saved = errno;
    pthread_sigmask(SIG_SETMASK, &old, NULL);
    (*env)->ReleaseStringUTFChars(env, cmd, cmd_c);
    (*env)->ReleaseStringUTFChars(env, cwd, cwd_c);
    free_strings(argv);
    free_strings(envv);
    if (pid < 0) {
        errno = saved;
        throw_io(env, "forkpty");
        return NULL;
    }
    /* No program started later may inherit this master, or closing it would not hang up the shell.
     * Later sessions' children also close it themselves, before they exec. */
    fcntl(master, F_SETFD, FD_CLOEXEC);
    jint result[2] = { master, pid };
    jintArray out = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, out, 0, 2, result);
    return out;
}

JNIEXPORT jint JNICALL FN(sendSignal)(JNIEnv *env, jobject obj, jint pid, jint sig, jboolean group) {
    (void) env; (void) obj;
    /* Right after forkpty the child may not have called setsid yet, so its group does not exist. */
    int r = group ? killpg(pid, sig) : kill(pid, sig);
    if (r != 0 && group && errno == ESRCH) r = kill(pid, sig);
    return r == 0 ? 0 : -errno;
}

/* Exit code, 128 + signal number when killed by a signal, -1 while running or when unknown. */
JNIEXPORT jint JNICALL FN(waitForProcess)(JNIEnv *env, jobject obj, jint pid, jboolean nonBlocking) {
    (void) env; (void) obj;
    int status, r;
    do {
        r = waitpid(pid, &status, nonBlocking ? WNOHANG : 0);
    } while (r < 0 && errno == EINTR);
    int code = -1;
    pthread_mutex_lock(&reaped_lock);
    if (r == pid) {
        code = WIFSIGNALED(status) ? 128 + WTERMSIG(status) : WEXITSTATUS(status);
        reaped[reaped_next].pid = pid;
        reaped[reaped_next].code = code;
        reaped_next = (reaped_next + 1) % REAPED_MAX;
    } else if (r < 0 && errno == ECHILD) {
        for (int i = 0; i < REAPED_MAX; i++)
            if (reaped[i].pid == pid) code = reaped[i].code;
    }
    pthread_mutex_unlock(&reaped_lock);
    return code;
}

JNIEXPORT jint JNICALL FN(setWindowSize)(JNIEnv *env, jobject obj, jint fd, jint rows, jint cols) {
    (void) env; (void) obj;
    struct winsize ws = { .ws_row = (unsigned short) rows, .ws_col = (unsigned short) cols };
    return ioctl(fd, TIOCSWINSZ, &ws) == 0 ? 0 : -errno;
}

/* -1 at end of stream: a PTY master reports EIO once every slave fd is closed. */
JNIEXPORT jint JNICALL FN(readFd)(JNIEnv *env, jobject obj, jint fd, jbyteArray buffer, jint offset, jint length) {
    (void) obj;
    /* A plain copy, not a critical region: read may block for as long as the shell is idle. */
    jbyte *buf = malloc(length > 0 ? (size_t) length : 1);
    ssize_t n;
    do {
        n = read(fd, buf, (size_t) length);
    } while (n < 0 && errno == EINTR);
    int err = errno;
    if (n > 0) (*env)->SetByteArrayRegion(env, buffer, offset, (jsize) n, buf);
    free(buf);
    if (n == 0 || (n < 0 && err == EIO)) return -1;
    return n < 0 ? -err : (jint) n;
}

JNIEXPORT jint JNICALL FN(writeFd)(JNIEnv *env, jobject obj, jint fd, jbyteArray buffer, jint offset, jint length) {
    (void) obj;
    jbyte *buf = malloc(length > 0 ? (size_t) length : 1);
    (*env)->GetByteArrayRegion(env, buffer, offset, length, buf);
    jint done = 0;
    while (done < length) {
        ssize_t n = write(fd, buf + done, (size_t) (length - done));
        if (n < 0 && errno == EINTR) continue;
        if (n < 0) {
            done = -errno;
            break;
        }
        done += (jint) n;
    }
    free(buf);
    return done;
}

JNIEXPORT void JNICALL FN(closeFd)(JNIEnv *env, jobject obj, jint fd) {
    (void) env; (void) obj;
    close(fd);
}

/* A zombie child counts as dead; WNOWAIT leaves its exit status for waitForProcess. */
JNIEXPORT jboolean JNICALL FN(isProcessAlive)(JNIEnv *env, jobject obj, jint pid) {
    (void) env; (void) obj;
    if (pid <= 0 || (kill(pid, 0) != 0 && errno != EPERM)) return JNI_FALSE;
    siginfo_t info;
    memset(&info, 0, sizeof info);
    if (waitid(P_PID, (id_t) pid, &info, WEXITED | WNOHANG | WNOWAIT) == 0 && info.si_pid == pid)
        return JNI_FALSE;
    return JNI_TRUE;
}
