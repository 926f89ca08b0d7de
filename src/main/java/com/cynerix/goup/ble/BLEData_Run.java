/*
 * Decodes a run record sent as three packets: the first carries start and end date-times and the
 * run number, the second exercise and rest durations, rest count, steps and distance, and the
 * third calories and speeds. Each Set_ method fills only its own fields, and every packet is
 * appended to the id array, so id ends as 20 zero bytes followed by the packets in the order they
 * were passed.
 */
package com.cynerix.goup.ble;

import com.cynerix.goup.util.DataConversion;

import java.io.Serializable;

public class BLEData_Run implements Serializable {
	private static final long serialVersionUID = -7907990649072712195L;

	public byte[] id = new byte[20];

	private int run_number = 0;
	private int rest_times = 0;
	// Starting date time
	byte start_date_sec;
	byte start_date_min;
	byte start_date_hour;
	byte start_date_day;
	byte start_date_month;
	byte start_date_year;
	// Ending date time
	byte end_date_sec;
	byte end_date_min;
	byte end_date_hour;
	byte end_date_day;
	byte end_date_month;
	byte end_date_year;
	// Exercise time
	byte exercise_time_sec;
	byte exercise_time_min;
	byte exercise_time_hour;
	byte exercise_time_psec;
	// Rest Time
	byte rest_time_sec;
	byte rest_time_min;
	byte rest_time_hour;
	byte rest_time_psec;
	// Result
	private long step = 0;
	private long distance = 0;
	private long calories = 0;
	private int average_speed = 0;
	private int max_speed = 0;

	byte[] concat(byte[] A, byte[] B) {
		int aLen = A.length;
		int bLen = B.length;
		byte[] C = new byte[aLen + bLen];
		System.arraycopy(A, 0, C, 				0, aLen);
		System.arraycopy(B, 0, C, aLen, bLen);
		return C;
	}

	public void Set_Data_1st_Packet(byte[] data) {
		// Start and end times are stored seconds first, the reverse of the duration fields in the
		// second packet.
		start_date_sec	= data[0];
		start_date_min	= data[1];
		start_date_hour	= data[2];
		start_date_day	= data[3];
		start_date_month= data[4];
		start_date_year	= data[5];

		end_date_sec	= data[6];
		end_date_min	= data[7];
		end_date_hour	= data[8];
		end_date_day	= data[9];
		end_date_month	= data[10];
		end_date_year	= data[11];

		// Bytes 12–16 are not read here, and data must hold at least 18 bytes.
		run_number		= data[17];	//data[17]부터 running sequence

		id = concat(id, data);
	}

	public void Set_Data_2nd_Packet(byte[] data) {
		// Durations are laid out as hour, minute, second, then a sub-second byte.
		exercise_time_hour 	= data[0];
		exercise_time_min	= data[1];
		exercise_time_sec	= data[2];
		exercise_time_psec	= data[3];

		rest_time_hour 		= data[4];
		rest_time_min		= data[5];
		rest_time_sec		= data[6];
		rest_time_psec		= data[7];

		rest_times 			= DataConversion.getUnsignedByte(data[8]);

		// Step and distance are four-byte unsigned values, so the packet needs at least 17 bytes.
		step				= DataConversion.getUnsigned_Data(data[9], data[10], data[11], data[12]);
		distance			= DataConversion.getUnsigned_Data(data[13], data[14], data[15], data[16]);

		id = concat(id, data);
	}

	public void Set_Data_3rd_Packet(byte[] data) {


		calories 			= DataConversion.getUnsigned_Data(data[0], data[1], data[2], data[3]);

		// Raw speeds are divided by 10 with integer division, so a raw 57 gives 5.
		average_speed		= DataConversion.getUnsigned_Data(data[4], data[5])/10;
		max_speed			= DataConversion.getUnsigned_Data(data[6], data[7])/10;

		id = concat(id, data);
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
	public byte Get_exercise_time_hour() {
		return exercise_time_hour;
	}
	public byte Get_exercise_time_min() {
		return exercise_time_min;
	}
	public byte Get_rest_time_hour() {
		return rest_time_hour;
	}
	public byte Get_rest_time_min() {
		return rest_time_min;
	}
	public long Get_calories() {
		return calories;
	}
}
