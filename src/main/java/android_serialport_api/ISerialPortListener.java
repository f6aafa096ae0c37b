/*
 * Callback handed each chunk of bytes read from a port.
 */
package android_serialport_api;

public interface ISerialPortListener {

	void onResult(byte[] data);
}
