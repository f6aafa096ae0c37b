/* libserial_port: the native side of android_serialport_api.SerialPort. */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static const jint rates[] = {50, 75, 110, 134, 150, 200, 300, 600, 1200, 1800, 2400, 4800, 9600,
	19200, 38400, 57600, 115200, 230400, 460800, 500000, 576000, 921600, 1000000, 1152000,
	1500000, 2000000, 2500000, 3000000, 3500000, 4000000};
static const speed_t speeds[] = {B50, B75, B110, B134, B150, B200, B300, B600, B1200, B1800, B2400,
	B4800, B9600, B19200, B38400, B57600, B115200, B230400, B460800, B500000, B576000, B921600,
	B1000000, B1152000, B1500000, B2000000, B2500000, B3000000, B3500000, B4000000};

/* java.io.FileDescriptor keeps its number in "descriptor" on Android and in "fd" on a JVM. */
static jfieldID fdField(JNIEnv *env, jclass cls) {
	jfieldID field = (*env)->GetFieldID(env, cls, "descriptor", "I");
	if (field == NULL) {
		(*env)->ExceptionClear(env);
		field = (*env)->GetFieldID(env, cls, "fd", "I");
	}
	return field;
}

JNIEXPORT jobject JNICALL Java_android_1serialport_1api_SerialPort_open(JNIEnv *env, jclass thiz,
		jstring path, jint baudrate, jint flags) {
	int i = 0, n = sizeof(rates) / sizeof(rates[0]), fd;
	const char *name;
	struct termios cfg;
	jclass cls;
	jobject fileDescriptor;

	while (i < n && rates[i] != baudrate)
		i++;
	if (i == n)
		return NULL;
	name = (*env)->GetStringUTFChars(env, path, NULL);
	fd = open(name, O_RDWR | flags);
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (fd == -1)
		return NULL;
	if (tcgetattr(fd, &cfg) != 0) {
		close(fd);
		return NULL;
	}
	cfmakeraw(&cfg);
	cfsetispeed(&cfg, speeds[i]);
	cfsetospeed(&cfg, speeds[i]);
	if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
		close(fd);
		return NULL;
	}
	cls = (*env)->FindClass(env, "java/io/FileDescriptor");
	fileDescriptor = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	(*env)->SetIntField(env, fileDescriptor, fdField(env, cls), fd);
	return fileDescriptor;
}

JNIEXPORT void JNICALL Java_android_1serialport_1api_SerialPort_close(JNIEnv *env, jobject thiz) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jobject fileDescriptor = (*env)->GetObjectField(env, thiz,
			(*env)->GetFieldID(env, cls, "mFd", "Ljava/io/FileDescriptor;"));
	close((*env)->GetIntField(env, fileDescriptor,
			fdField(env, (*env)->GetObjectClass(env, fileDescriptor))));
}
