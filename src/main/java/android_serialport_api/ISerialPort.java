/*
 * Declares a port that opens, writes hex text or bytes, and closes, returning int codes.
 */
package android_serialport_api;

public interface ISerialPort {

	int open();

	int write(String dataHex);

	int write(byte[] data);

	int close();
}
