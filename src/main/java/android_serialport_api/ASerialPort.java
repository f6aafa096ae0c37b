/*
 * Opens a serial device with the subclass's path, baud rate and flag, then reads it on an executor
 * task, handing each chunk to the listener as another task. Writes send raw or hex-decoded bytes
 * followed by CR LF. The port, the streams and isRun are shared with the reader task and guarded
 * by this object's monitor; write() sends nothing before a successful open().
 */
package android_serialport_api;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

public abstract class ASerialPort implements ISerialPort {

	private SerialPort serialport;
	private InputStream inputStream;
	private OutputStream outputStream;
	private ExecutorService executorService;
	private ISerialPortListener listener;
	/**
	 * Volatile, so the reader loop sees close() clear it without taking the lock.
	 */
	private volatile boolean isRun;

	public ASerialPort(ExecutorService executorService, ISerialPortListener listener) {
		this.executorService = executorService;
		this.listener = listener;
	}

	public abstract String getDevicePath();

	public abstract int getBaudrate();

	public int getFlag(){
		return 0;
	}

	public boolean isRun() {
		return isRun;
	}
	@Override
	public int open() {
		// Unlocked fast check; it is repeated under the lock so two concurrent calls cannot both
		// create a port.
		if (isRun) {
			Log.w("SerialPort", "No need to repeat open");
			return 0;
		}
		final InputStream in;
		synchronized (this) {
			if (isRun) {
				Log.w("SerialPort", "No need to repeat open");
				return 0;
			}
			File device = new File(getDevicePath());
			try {
				serialport = new SerialPort(device, getBaudrate(), getFlag());
				// Set only once the port is built; on failure open() returns -1 and isRun stays
				// false.
				isRun = true;
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			inputStream = serialport.getInputStream();
			outputStream = serialport.getOutputStream();
			in = inputStream;
		}
		// With no executor, no reader starts and the port can only be written.
		if (executorService != null) {
			executorService.execute(new Runnable() {

				@Override
				public void run() {
					// The buffer is reused, so each read is copied to an array of exactly len
					// bytes; a read of 5 bytes yields a 5-byte result.
					byte[] read = new byte[1024];
					try {
						Log.d("SerialPort", getDevicePath() + " SerialPort. wait to read !!!");
						while (isRun) {
							Log.d("SerialPort", "start read...");
							int len = in.read(read);
							Log.d("SerialPort", "len = " + len);
							if (len == -1) {
								break;
							}
							byte[] result = new byte[len];
							System.arraycopy(read, 0, result, 0, len);
							callbackData(result);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Keeps off a session opened since.
						synchronized (ASerialPort.this) {
							if (in == inputStream) {
								releaseIO();
								isRun = false;
							}
						}
					}
					Log.d("SerialPort", "SerialPort. End serialport while");
				}
			});
		}

		return 0;
	}

	private void callbackData(final byte[] result) {
		if (executorService != null && listener != null) {
			executorService.execute(new Runnable() {

				@Override
				public void run() {
					listener.onResult(result);
				}
			});
		}
	}

	/**
	 * Each stream is closed in its own try, so a failure on the input still lets the output be
	 * closed.
	 */
	private void releaseIO() {
		try {
			if (inputStream != null) {
				inputStream.close();
				Log.d("SerialPort", "SerialPort.inputStream.close()");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (outputStream != null) {
				outputStream.close();
				Log.d("SerialPort", "SerialPort.outputStream.close()");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int write(String dataHex) {
		// An empty or null hex string gives no bytes: nothing is written.
		byte[] data = hexString2Bytes(dataHex);
		return data == null ? -1 : write(data);
	}

	@Override
	public int write(byte[] data) {
		try {
			synchronized (this) {
				if (!isRun) {
					Log.e("SerialPort", "SerialPort. Please call open() first");
				} else {
					// Data, terminator and flush all run under the lock, so concurrent writes do
					// not interleave.
					outputStream.write(data);
					// every frame is terminated with CR LF
                    outputStream.write("\r\n".getBytes());
					outputStream.flush();
					Log.d("SerialPort", "SerialPort. write success");
					return 0;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int close() {
		synchronized (this) {
			// Cleared first so the reader loop exits at its next check.
			isRun = false;
			releaseIO();
			if (serialport != null) {
				serialport.close();
			}
		}
		return 0;
	}

	private byte[] hexString2Bytes(String hexString) {
		if (TextUtils.isEmpty(hexString))
			return null;
		int len = hexString.length();
		// An odd length gets a leading zero: "ABC" becomes "0ABC", giving {0x0A, 0xBC}.
		if (len % 2 != 0) {
			hexString = "0" + hexString;
			len = len + 1;
		}
		// Upper-casing lets lowercase digits through; any other character makes hex2Int throw
		// IllegalArgumentException, which write(String) does not catch.
		char[] hexBytes = hexString.toUpperCase().toCharArray();
		byte[] ret = new byte[len >> 1];
		for (int i = 0; i < len; i += 2) {
			// High nibble, then low: 'B','C' gives 11 << 4 | 12 = 0xBC.
			ret[i >> 1] = (byte) (hex2Int(hexBytes[i]) << 4 | hex2Int(hexBytes[i + 1]));
		}
		return ret;
	}

	private int hex2Int(char hexChar) {
		if (hexChar >= '0' && hexChar <= '9') {
			return hexChar - '0';
		} else if (hexChar >= 'A' && hexChar <= 'F') {
			return hexChar - 'A' + 10;
		} else {
			throw new IllegalArgumentException();
		}
	}

}
