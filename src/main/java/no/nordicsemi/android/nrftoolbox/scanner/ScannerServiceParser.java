// The app's own small replacement of the nRF Toolbox ScannerServiceParser class, written from DeviceManager's calls.
package no.nordicsemi.android.nrftoolbox.scanner;

import java.util.UUID;

/**
 * Reads an advertising record, a run of AD structures [length][type][data], and tells whether
 * one of its service UUID lists (types 0x02 to 0x07, little-endian) holds the required service.
 */
public class ScannerServiceParser {
	/**
	 * The low 64 bits of the Bluetooth base UUID, used as the fixed lsb of every expanded 16- or
	 * 32-bit UUID.
	 */
	private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

	private boolean validSensor;

	/** A new parser per advertisement, so scan callbacks on different threads share nothing. */
	public static ScannerServiceParser getParser() {
		return new ScannerServiceParser();
	}

	public void decodeDeviceAdvData(byte[] scanRecord, UUID required) {
		// Cleared first, so a parser given a second record does not keep the previous record's
		// match.
		validSensor = false;
		if (scanRecord == null || required == null)
			return;
		int i = 0;
		while (i < scanRecord.length) {
			int length = scanRecord[i] & 0xFF;
			// Structure i spans indices i to i + length, so its last byte must fall below the
			// array length. For example, at i = 28 in a 31-byte record, length 3 reaches 31, and
			// the structure is dropped.
			if (length == 0 || i + length >= scanRecord.length)
				break; // zero padding ends the significant part; a truncated structure is dropped
			int type = scanRecord[i + 1] & 0xFF;
			int size = uuidSize(type);
			int end = i + 1 + length;
			// end is one past the structure. Leftover bytes shorter than a UUID are skipped, and a
			// match does not stop the scan, so later structures are still read.
			for (int p = i + 2; size > 0 && p + size <= end; p += size) {
				if (required.equals(readUuid(scanRecord, p, size)))
					validSensor = true;
			}
			i = end;
		}
	}

	public boolean isValidSensor() {
		return validSensor;
	}

	/** Bytes per UUID in a list of this AD type, 0 for other types. */
	private static int uuidSize(int type) {
		switch (type) {
		case 0x02: // incomplete list of 16-bit UUIDs
		case 0x03: // complete list of 16-bit UUIDs
			return 2;
		case 0x04:
		case 0x05: // 32-bit
			return 4;
		case 0x06:
		case 0x07: // 128-bit
			return 16;
		default:
			return 0;
		}
	}

	/**
	 * Bytes arrive least significant first. For 128-bit UUIDs, bytes 0 to 7 form lsb and bytes 8
	 * to 15 form msb, each built from its top byte down.
	 */
	private static UUID readUuid(byte[] b, int offset, int size) {
		if (size == 16) {
			long lsb = 0, msb = 0;
			for (int k = 7; k >= 0; k--)
				lsb = (lsb << 8) | (b[offset + k] & 0xFF);
			for (int k = 15; k >= 8; k--)
				msb = (msb << 8) | (b[offset + k] & 0xFF);
			return new UUID(msb, lsb);
		}
		long value = 0;
		// For example, bytes 34 12 give 0x1234, and the msb becomes 0x0000123400001000, so the
		// UUID is 00001234-0000-1000-8000-00805F9B34FB.
		for (int k = size - 1; k >= 0; k--)
			value = (value << 8) | (b[offset + k] & 0xFF);
		// 16- and 32-bit UUIDs are short forms of 0000xxxx-0000-1000-8000-00805F9B34FB
		return new UUID((value << 32) | 0x1000L, BASE_UUID_LSB);
	}
}
