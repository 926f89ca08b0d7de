/*
 * Decodes a sleep record sent as two packets: the first gives start and end date-times, a sleep
 * sequence number and a total count, and the second gives total, deep, light and wake-up durations
 * as minute-then-hour byte pairs. The second packet also derives the slept time as deep plus light
 * sleep. Each packet is appended to the id array, which begins as 20 zero bytes.
 */
package com.cynerix.goup.ble;

import com.cynerix.goup.util.DataConversion;

import java.io.Serializable;

public class BLEData_Sleep implements Serializable {
	private static final long serialVersionUID = -7907990649072712195L;

	public byte[] id = new byte[20];

	public int tmp = 2;

	private int sleep_sequence_number = 0;
	private int total_number_of_sleep = 0;

	// Starting date time
	byte start_date_min;
	byte start_date_hour;
	byte start_date_day;
	byte start_date_month;
	byte start_date_year;
	// Ending date time
	byte end_date_min;
	byte end_date_hour;
	byte end_date_day;
	byte end_date_month;
	byte end_date_year;
	// Sleep time
	byte total_sleep_time_min;
	byte total_sleep_time_hour;
	byte deep_sleep_time_min;
	byte deep_sleep_time_hour;
	byte light_sleep_time_min;
	byte light_sleep_time_hour;
	byte wake_up_time_min;
	byte wake_up_time_hour;
	byte you_slept_time_min;
	byte you_slept_time_hour;



	byte[] concat(byte[] A, byte[] B) {
		int aLen = A.length;
		int bLen = B.length;
		byte[] C = new byte[aLen + bLen];
		System.arraycopy(A, 0, C, 				0, aLen);
		System.arraycopy(B, 0, C, aLen, bLen);
		return C;
	}

	public void Set_Data_1st_Packet(byte[] data) {
		// Times are stored minute first with no seconds byte, and the packet needs at least 13
		// bytes for the two-byte count at 11–12.
		start_date_min	= data[0];
		start_date_hour	= data[1];
		start_date_day	= data[2];
		start_date_month= data[3];
		start_date_year	= data[4];

		end_date_min	= data[5];
		end_date_hour	= data[6];
		end_date_day	= data[7];
		end_date_month	= data[8];
		end_date_year	= data[9];

		sleep_sequence_number = DataConversion.getUnsignedByte(data[10]);	//data[10]부터 sleep sequence number
		total_number_of_sleep = DataConversion.getUnsigned_Data(data[11], data[12]);

		id = concat(id, data);
	}

	public void Set_Data_2nd_Packet(byte[] data) {
		total_sleep_time_min	= data[0];
		total_sleep_time_hour	= data[1];

		deep_sleep_time_min		= data[2];
		deep_sleep_time_hour	= data[3];

		light_sleep_time_min	= data[4];
		light_sleep_time_hour	= data[5];

		wake_up_time_min		= data[6];
		wake_up_time_hour		= data[7];

        int tmp_min = 0;
        int tmp_hour = 0;

        // Slept time sums only deep and light sleep; wake-up time is left out, and the total sleep
        // bytes are not used.
        tmp_min = deep_sleep_time_min + light_sleep_time_min;
        tmp_hour = deep_sleep_time_hour + light_sleep_time_hour;

        /* min --> hour */
        while(tmp_min >= 60)
        {
            tmp_min = tmp_min - 60;
            tmp_hour++;
        }

        you_slept_time_min = (byte)tmp_min;
        you_slept_time_hour = (byte)tmp_hour;

		// id grows by the packet length and follows the first packet's bytes when the packets are
		// passed in that order.
		id = concat(id, data);
	}

	public void Set_Data_Minute_Packet(byte[] data) {
	}




	public byte Get_start_date_month() {
		return start_date_month;
	}

	public byte Get_start_date_day() {
		return start_date_day;
	}

	public byte Get_total_sleep_time_hour() {
		return total_sleep_time_hour;
	}

	public byte Get_total_sleep_time_min() {
		return total_sleep_time_min;
	}

	public byte Get_deep_sleep_time_hour() {
		return deep_sleep_time_hour;
	}
	public byte Get_deep_sleep_time_min() {
		return deep_sleep_time_min;
	}
	public byte Get_light_sleep_time_hour() {
		return light_sleep_time_hour;
	}
	public byte Get_light_sleep_time_min() {
		return light_sleep_time_min;
	}

    public byte Get_you_slept_time_hour() {
        return you_slept_time_hour;
    }

    public byte Get_you_slept_time_min() {
        return you_slept_time_min;
    }

	public byte Get_wake_up_time_hour() {
		return wake_up_time_hour;
	}

	public byte Get_wake_up_time_min() {
		return wake_up_time_min;
	}
}
