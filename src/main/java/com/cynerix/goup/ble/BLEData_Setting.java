/*
 * Holds device settings with default values, and its setters clamp sex, age, height and weight
 * into fixed ranges; Set_Setting_Packet loads date, time and all settings from one packet. The
 * date and time holders are static, so every instance shares the date and time of the last packet
 * loaded.
 */
package com.cynerix.goup.ble;

import com.cynerix.goup.util.DataConversion;

public class BLEData_Setting {

	static class date{
		static byte day		= 1;
		static byte month	= 1;
		static byte year	= 0;
	}

	static class time{
		static byte hour;
		static byte min;
		static byte sec;
	}

	byte time_format = 0;
	// 0 : 24시 (default)
	// 1 : 12시

	byte display = 0;
	// 0 : 시작화면 (default)
	// 1 : 걸음수
	// 2 : 거리
	// 3 : 열량
	// 4 : 시간

	byte unit = 0;
	// 0 : meter/kg (default)
	// 1 : feet/lb

	byte sex = 0;
	// 0 : male (default)
	// 1 : female


	byte age = 18; // (default)
    // 5 - 99;

	int height = 180; // (default)
						// 60-244;

	int weight = 50; // (default)
						// 1 - 999 ;

	public byte Get_sex() {
		return sex;
	}

	public void Set_sex(byte sex) {
		if(sex==(byte)0x00) {
			this.sex = 0x00;
		}else{
			this.sex = 0x01;
		}
	}

	public byte Get_age() {
		return age;
	}

	public void Set_age(byte age) {
		// age is a signed byte, so inputs from 0x80 to 0xFF compare as negative and clamp to 5;
		// for example (byte)0xC8 is -56.
		if(age < (byte) 0x05) {
			this.age = 0x05;
		}else if(age>(byte) 0x63){
			this.age = 0x63;
		}else {
			this.age = age;
		}
	}

	public int Get_height() {
		return height;
	}

	public int Get_weight() {
		return weight;
	}

	public void Set_weight(int weight) {
		if(weight < 0x0001) {
			this.weight = 0x0001;
		}else if(weight>0x03E7){
			this.weight = 0x03E7;
		}else {
			this.weight = weight;
		}
	}

	public void Set_height(int height) {
		if(height < 0x003C) {
			this.height = 0x003C;
		}else if(height > 0x00F4){
			this.height = 0x00F4;
		}else {
			this.height = height;
		}
	}

	public void Set_Setting_Packet(byte[] data) {
		date.day = data[0];
		date.month = data[1];
		date.year = data[2];

		time.hour = data[3];
		time.min = data[4];
		time.sec = data[5];

		this.time_format	= data[6];		//data[6]부터 setting value
		this.display 	= data[7];
		this.unit 		= data[8];

		this.Set_sex(data[9]);
		this.Set_age(data[10]);

		// Unlike sex and age, height and weight are stored as decoded without going through
		// Set_height or Set_weight.
		this.height	= DataConversion.getUnsignedByte(data[11]);
		this.weight	= DataConversion.getUnsigned_Data(data[12], data[13]);


	}
}
