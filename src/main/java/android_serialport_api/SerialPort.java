/*
 * Opens a device file through a native call that returns a file descriptor, then wraps that single
 * descriptor in both an input and an output stream. When the native open yields null the
 * constructor throws, so no instance exists without a descriptor. Closing is native and works on
 * the stored descriptor.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The device, opened raw at the baudrate by src/main/jni/serial_port.c. */
public class SerialPort {

	static {
		// Runs before any native method can be called, because it is in the static initializer.
		System.loadLibrary("serial_port");
	}

	// Read by the native close().
	private FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	public SerialPort(File device, int baudrate, int flags) throws IOException {
		mFd = open(device.getAbsolutePath(), baudrate, flags);
		if (mFd == null) {
			throw new IOException("Cannot open " + device + " at " + baudrate);
		}
		// Both streams share mFd, so reads and writes go to the same device.
		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	// null on an unknown baudrate or a device that fails to open or set.
	private static native FileDescriptor open(String path, int baudrate, int flags);

	public native void close();
}
