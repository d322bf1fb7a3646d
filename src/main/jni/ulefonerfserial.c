/*
 * JNI side of SerialPort: a Linux tty in raw 8N1. nativeOpen returns the descriptor, or -1 on
 * failure or a speed it does not know; nativeRead waits at most about 100 ms and returns 0 when
 * nothing came, so the reader loop can see the session closed and tick the watchdog.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <poll.h>
#include <stdlib.h>
#include <termios.h>
#include <unistd.h>

#define JNI_NAME(n) Java_com_syvezo_rfhelperbridge_SerialPort_##n

static speed_t to_speed(jint baud) {
    switch (baud) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        case 460800: return B460800;
        case 921600: return B921600;
        default: return B0;
    }
}

static int set_speed(int fd, jint baud, int raw) {
    struct termios tio;
    speed_t speed = to_speed(baud);
    if (speed == B0 || tcgetattr(fd, &tio) != 0) return -1;
    if (raw) {
        cfmakeraw(&tio);
        tio.c_cflag &= ~(CSTOPB | PARENB | CRTSCTS);
        tio.c_cflag |= CS8 | CLOCAL | CREAD;
        tio.c_cc[VMIN] = 0;
        tio.c_cc[VTIME] = 0;
    }
    if (cfsetispeed(&tio, speed) != 0 || cfsetospeed(&tio, speed) != 0) return -1;
    return tcsetattr(fd, TCSANOW, &tio);
}

JNIEXPORT jint JNICALL JNI_NAME(nativeOpen)(JNIEnv *env, jclass cls, jstring path, jint baud) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return -1;
    int fd = to_speed(baud) == B0 ? -1 : open(p, O_RDWR | O_NOCTTY | O_CLOEXEC);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (fd < 0) return -1;
    if (set_speed(fd, baud, 1) != 0) {
        close(fd);
        return -1;
    }
    tcflush(fd, TCIOFLUSH);
    return fd;
}

JNIEXPORT jint JNICALL JNI_NAME(nativeSetBaud)(JNIEnv *env, jclass cls, jint fd, jint baud) {
    return set_speed(fd, baud, 0) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL JNI_NAME(nativeWrite)(JNIEnv *env, jclass cls, jint fd, jbyteArray data,
        jint len) {
    jbyte *buf = malloc(len > 0 ? len : 1);
    if (buf == NULL) return -1;
    (*env)->GetByteArrayRegion(env, data, 0, len, buf);
    jint done = 0;
    while (done < len) {
        ssize_t n = write(fd, buf + done, len - done);
        if (n < 0 && errno == EINTR) continue;
        if (n < 0) {
            done = -1;
            break;
        }
        done += n;
    }
    free(buf);
    return done;
}

JNIEXPORT jint JNICALL JNI_NAME(nativeRead)(JNIEnv *env, jclass cls, jint fd, jbyteArray buf,
        jint len) {
    struct pollfd pfd = { .fd = fd, .events = POLLIN };
    int ready = poll(&pfd, 1, 100);
    if (ready == 0 || (ready < 0 && errno == EINTR)) return 0;
    if (ready < 0 || (pfd.revents & (POLLERR | POLLNVAL))) return -1;
    jbyte tmp[4096];
    ssize_t n = read(fd, tmp, len < (jint) sizeof tmp ? len : (jint) sizeof tmp);
    if (n < 0) return errno == EAGAIN || errno == EINTR ? 0 : -1;
    (*env)->SetByteArrayRegion(env, buf, 0, (jsize) n, tmp);
    return (jint) n;
}

JNIEXPORT void JNICALL JNI_NAME(nativeClose)(JNIEnv *env, jclass cls, jint fd) {
    close(fd);
}
