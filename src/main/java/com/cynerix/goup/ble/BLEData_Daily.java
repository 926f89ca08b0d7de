/*
 * Decodes one daily-summary packet into a start date, step, distance and calorie totals and a
 * daily count, which the getters expose. Each packet passed in is also appended to the growing id
 * array, which begins as 20 zero bytes.
 */
package com.cynerix.goup.ble;

import com.cynerix.goup.util.DataConversion;

import java.io.Serializable;

public class BLEData_Daily implements Serializable {
	private static final long serialVersionUID = -7907990649072712195L;

	public byte[] id = new byte[20];

	byte start_date_day;
	byte start_date_month;
	byte start_date_year;

	private long step = 0x0000;
	private long distance = 0x0000;
	private long calories = 0x0000;

	private int total_number_of_daily = 0;


	byte[] concat(byte[] A, byte[] B) {
		int aLen = A.length;
		int bLen = B.length;
		byte[] C = new byte[aLen + bLen];
		System.arraycopy(A, 0, C, 				0, aLen);
		System.arraycopy(B, 0, C, aLen, bLen);
		return C;
	}

	public void Set_Data_1st_Packet(byte[] data) {

		//실행 첫 날짜에 대한 모든 정보를 담고 있는 packet
		start_date_day = data[0];
		start_date_month = data[1];
		start_date_year = data[2];

		// Bytes 3–5, 6–8 and 9–11 each form one three-byte unsigned value, and data needs at least
		// 16 bytes because byte 15 is read below.
		step = DataConversion.getUnsigned_Data(data[3], data[4], data[5]);
		distance = DataConversion.getUnsigned_Data(data[6], data[7], data[8]);
		calories = DataConversion.getUnsigned_Data(data[9], data[10], data[11]);

		total_number_of_daily = DataConversion.getUnsignedByte(data[15]);

		// id grows by the packet length on every call, so 20 bytes become 40 after one 20-byte
		// packet.
		id = concat(id, data);
	}

	public void Set_Data_Hour_Packet(byte[] data) {
		//TODO 시간당 statistics
	}



	public byte Get_start_date_month() {
		return start_date_month;
	}

	public byte Get_start_date_day() {
		return start_date_day;
	}

	public long Get_step() {
		return step;
	}

	public long Get_distance() {
		return distance;
	}

	public long Get_calories() {
		return calories;
	}

	public int Get_total_number_of_daily() {
		return total_number_of_daily;
	}


}
