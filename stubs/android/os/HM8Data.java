/*
 * Stand-in for the set-top box firmware's android.os.HM8Data (a device API that the box's own
 * framework supplies). A device is not rebuilt here: this class answers as a device that fails
 * the device check (first byte not 0, V8 value not 128), so the check stays in force.
 */
package android.os;

/**
 * Answers with fixed values: 17 bytes led by 1, and 0.
 */
public class HM8Data {

	public static byte[] HM8AudioRPCDataNative() {
		byte[] data = new byte[17];
		data[0] = 1;
		return data;
	}

	public static int HM8V8DataNative() {
		return 0;
	}
}
