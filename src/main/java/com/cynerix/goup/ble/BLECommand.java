/*
 * Builds the band's command frames once, as static arrays. frame turns a tag into a zero-padded
 * 20-byte request, noData builds the three empty-result replies, and the link reply is written out
 * byte by byte. Every caller shares these arrays, so callers must not write into them.
 */
package com.cynerix.goup.ble;

/**
 * Fixed 20-byte frames of the band's command channel. A request is a 4-letter ASCII tag padded
 * with zeros, in the style of DeviceManager's own REGU/NAME/SDVC frames. The *_Read constants are
 * the replies the legacy sync screens (MainActivity, LoadValue) compare against.
 */
public class BLECommand {

	/** "LINK": the band answers with one packet starting EE EE (model, version, serial). */
	public static final byte[] Link_Command_Write = frame("LINK");
	/** "UNLK": the band echoes the frame and then drops the link. */
	public static final byte[] End_Connect_BLE_Write = frame("UNLK");
	/** "GSET": settings packets ending "00 0N EE EE". */
	public static final byte[] Get_Setting_Write = frame("GSET");
	/** "GDAY": daily packets ending FA, then 20 x FF. */
	public static final byte[] Get_All_Daily_Data_Write = frame("GDAY");
	/** "GSLP": sleep packets ending FC, then 20 x FF. */
	public static final byte[] Get_All_Sleep_Data_Write = frame("GSLP");
	/** "GRUN": run packets ending FB, then 20 x FF. */
	public static final byte[] Get_All_Run_Data_Write = frame("GRUN");
	/** "DELE": the band clears its records and answers 00 x 17, FF FF FD. */
	public static final byte[] Delete_All_Data_Write = frame("DELE");

	/** Start of the link reply; only bytes 0 and 1 are compared. */
	public static final byte[] Link_Command_Read = { (byte) 0xEE, (byte) 0xEE, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	/** Echo of End_Connect_BLE_Write; bytes 0 to 2 are compared. */
	public static final byte[] End_Connect_BLE_Read = frame("UNLK");
	/** "No records" replies: 00 x 17, FF FF and the data type of the request. */
	public static final byte[] Get_None_Run_Data_Read = noData(0xFB);
	/**
	 * Same layout as the run reply; only the last byte differs.
	 */
	public static final byte[] Get_None_Date_Data_Read = noData(0xFA);
	public static final byte[] Get_None_Sleep_Data_Read = noData(0xFC);

	/**
	 * Copies each character's low 8 bits to the same index and leaves the rest zero, so "LINK"
	 * fills bytes 0 to 3 and leaves 4 to 19 at 0. A tag longer than 20 characters throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static byte[] frame(String tag) {
		byte[] b = new byte[20];
		for (int i = 0; i < tag.length(); i++) {
			b[i] = (byte) tag.charAt(i);
		}
		return b;
	}

	/**
	 * Bytes 0 to 16 stay zero; the cast keeps the low 8 bits, so noData(0xFB) ends with FF FF FB.
	 */
	private static byte[] noData(int type) {
		byte[] b = new byte[20];
		b[17] = (byte) 0xFF;
		b[18] = (byte) 0xFF;
		b[19] = (byte) type;
		return b;
	}
}
