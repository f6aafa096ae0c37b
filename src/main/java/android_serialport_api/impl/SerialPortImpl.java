/*
 * Supplies the path and baud rate given at construction to the base class's open(), leaving the
 * flag at its default of 0.
 */
package android_serialport_api.impl;

import android_serialport_api.ASerialPort;
import android_serialport_api.ISerialPortListener;

import java.util.concurrent.ExecutorService;

public class SerialPortImpl extends ASerialPort {
	private String serialportPath;
	private int baudrate;

	public SerialPortImpl(String serialportPath, int baudrate, ExecutorService executorService,
			ISerialPortListener listener) {
		super(executorService, listener);
		this.serialportPath = serialportPath;
		this.baudrate = baudrate;
	}

	@Override
	public String getDevicePath() {
		return serialportPath;
	}

	@Override
	public int getBaudrate() {
		return baudrate;
	}

	/**
	 * Returns the same value as getDevicePath().
	 */
	public String getSerialportPath() {
		return serialportPath;
	}

}
