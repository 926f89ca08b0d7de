/*
 * Holds one person's profile as public fields and turns a Gender into display text. The
 * no-argument constructor builds a default profile whose birth date is built from the year
 * eighteen before the current one. getAge recomputes the age from dateOfBirth on each call, while
 * deviceAge is a separately stored number.
 */
package com.cynerix.goup.model;

import android.content.Context;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.util.AndUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class User {
	public enum Gender {
		MALE, FEMALE
	}

	public int userID;
	public String firstName;
	public String lastName;
	public String email;
	public String password;
	public int weight;
	public int height;
	public Gender gender;
	public Date dateOfBirth;
	public int deviceAge;
	public String picturePath;
	
	public User() {
		userID = 0;
		gender = Gender.MALE;
		deviceAge = 18;
		
		Date today = new Date();
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(today);
	    
		// With a current year of Y, the default birth date comes from year Y - 18 and the values 1
		// and 1, in the default time zone.
		dateOfBirth = AndUtils.getDateByInt(cal.get(Calendar.YEAR) - deviceAge, 1, 1, TimeZone.getDefault());
		
		height = 160;
		weight = 45;
		firstName = "";
		lastName = "";
		email = "";
		password = "";
		picturePath = "";
	}
	
	/**
	 * userID is not set here and stays 0 until the caller assigns it, as loadUser does.
	 */
	public User(String firstName, String lastName, String email, String password, 
			Date dateOfBirth, int deviceAge, int weight, int height, Gender gender, String picturePath) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.password = password;
		this.dateOfBirth = dateOfBirth;
		this.deviceAge = deviceAge;
		this.weight = weight;
		this.height = height;
		this.gender = gender;
		this.picturePath = picturePath;
	}
	
	public int getAge() {
		return AndUtils.getAge(dateOfBirth);
	}

	/**
	 * Any value other than FEMALE, including null, gives "Male"; the Context overload makes the
	 * same choice using localized resource strings.
	 */
	public static String stringFromGender(Gender gender) {
		if (gender == Gender.FEMALE)
			return "Female";
		else
			return "Male";
	}
	
	public static String stringFromGender(Gender gender, Context context) {
		String genderString = "" + context.getResources().getText(R.string.gender_male);
		
		if (gender == Gender.FEMALE)
			genderString = "" + context.getResources().getText(R.string.gender_female);
		
		return genderString;
	}
}
