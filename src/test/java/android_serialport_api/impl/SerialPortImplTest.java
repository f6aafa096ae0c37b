/*
 * Tests SerialPortImpl against a loopback child process whose first output line is the device
 * path. Each test opens the port at 115200 with a listener that records its thread name and
 * appends each chunk to a shared buffer. received polls that buffer from the test thread. Every
 * successful write comes back followed by CR LF, so expected bytes are built with frame.
 */
package android_serialport_api.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the jobs on stubs/loopback.py, which echoes what is written.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialPortImplTest {
	private static final byte[] CRLF = {'\r', '\n'};

	private Process device;
	private String path;
	/**
	 * Incremented by the thread factory, so the pool's threads are named executor-1 and
	 * executor-2.
	 */
	private int threads;
	// executor-1 reads, executor-2 hands the chunks on in order
	private ExecutorService executor = Executors.newFixedThreadPool(2, r -> new Thread(r, "executor-" + ++threads));
	private ByteArrayOutputStream received = new ByteArrayOutputStream();
	/**
	 * Volatile because the listener writes it on an executor thread and the test thread reads it.
	 */
	private volatile String listenerThread;
	private SerialPortImpl port;

	@Before
	public void setUp() throws Exception {
		device = new ProcessBuilder("python3", "stubs/loopback.py").start();
		// Blocks until the stub prints its first line, which is used as the device path.
		path = new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
		port = open(path, 115200);
	}

	@After
	public void tearDown() {
		port.close();
		device.destroy();
		executor.shutdownNow();
	}

	/**
	 * The listener locks received because it writes on an executor thread while received(int)
	 * copies the buffer on the test thread.
	 */
	private SerialPortImpl open(String path, int baudrate) {
		return new SerialPortImpl(path, baudrate, executor, data -> {
			listenerThread = Thread.currentThread().getName();
			synchronized (received) {
				received.write(data, 0, data.length);
			}
		});
	}

	private byte[] received(int length) throws InterruptedException {
		// Waits at most 100 × 50 ms = 5 s, then returns whatever has arrived even if it is short.
		for (int i = 0; i < 100 && received.size() < length; i++) {
			Thread.sleep(50);
		}
		synchronized (received) {
			return received.toByteArray();
		}
	}

	private static byte[] frame(int... bytes) {
		byte[] frame = new byte[bytes.length + 2];
		for (int i = 0; i < bytes.length; i++) {
			// The cast keeps the low byte, so 0xFF becomes -1; frame(1, 0xFF) gives {1, -1, '\r',
			// '\n'}.
			frame[i] = (byte) bytes[i];
		}
		System.arraycopy(CRLF, 0, frame, bytes.length, 2);
		return frame;
	}

	@Test
	public void openOpensOnce() {
		assertEquals(0, port.open());
		assertTrue(port.isRun());
		// A second open on a running port still reports 0.
		assertEquals(0, port.open());
	}

	@Test
	public void openFailsOnMissingDeviceOrUnknownBaudrate() {
		SerialPortImpl missing = open(path + "-missing", 115200);
		assertEquals(-1, missing.open());
		assertFalse(missing.isRun());
		// 12345 is not a supported baudrate, so the native open returns null and open reports -1.
		assertEquals(-1, open(path, 12345).open());
	}

	@Test
	public void writeHexString() throws Exception {
		port.open();
		assertEquals(0, port.write("0a1B"));
		assertArrayEquals(frame(0x0A, 0x1B), received(4));
	}

	@Test
	public void writeHexStringRules() throws Exception {
		port.open();
		// odd length gets a leading zero
		assertEquals(0, port.write("abc"));
		try {
			port.write("0G");
			throw new AssertionError("non-hex character accepted");
		} catch (IllegalArgumentException expected) {
		}
		// empty or null writes nothing
		assertEquals(-1, port.write(""));
		assertEquals(-1, port.write((String) null));
		port.write("01");
		// "abc" gives 0A BC CR LF, the rejected writes add nothing, and "01" gives 01 CR LF: 7
		// bytes.
		assertArrayEquals(frame(0x0A, 0xBC, '\r', '\n', 0x01), received(7));
	}

	@Test
	public void writeBytes() throws Exception {
		port.open();
		assertEquals(0, port.write(new byte[] {1, (byte) 0xFF}));
		assertArrayEquals(frame(1, 0xFF), received(4));
	}

	@Test
	public void writeFailsWhenNotOpen() {
		assertEquals(-1, port.write("01"));
		assertEquals(-1, port.write(new byte[] {1}));
	}

	@Test
	public void receiveDeliversEveryChunkOnTheExecutor() throws Exception {
		port.open();
		port.write(new byte[] {1});
		port.write(new byte[] {2});
		assertArrayEquals(new byte[] {1, '\r', '\n', 2, '\r', '\n'}, received(6));
		// The listener runs on the second pool thread, not on the one that reads.
		assertEquals("executor-2", listenerThread);
		// end of stream ends the port
		ExecutorService late = Executors.newSingleThreadExecutor();
		// Keeps late's only thread busy until the device exits, so anything the port submits to
		// late runs only after destroy.
		late.submit(() -> device.waitFor());
		port = new SerialPortImpl(path, 115200, late, null);
		port.open();
		device.destroy();
		// Waits up to 5 s for the port to notice end of stream and stop.
		for (int i = 0; i < 100 && port.isRun(); i++) {
			Thread.sleep(50);
		}
		assertFalse(port.isRun());
	}

	@Test
	public void closeStopsWritesAndAllowsReopen() {
		port.open();
		assertEquals(0, port.close());
		assertFalse(port.isRun());
		assertEquals(-1, port.write(new byte[] {1}));
		// After close, the same instance can open again and writes succeed.
		assertEquals(0, port.open());
		assertTrue(port.isRun());
		assertEquals(0, port.write(new byte[] {1}));
	}
}
